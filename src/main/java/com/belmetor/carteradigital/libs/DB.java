/*
 * Stores model objects in SQLite and posts data over HTTP, as the base of an AsyncTask. Reflection
 * turns each model class's own public fields of simple types into the columns of a table named
 * after the class. createTable, createView and createUnionView build the schema from those fields,
 * and toSql builds a parameterized insert whose bind values wait in a per-thread list until
 * sqlQuery runs them. Static state is shared by every instance and by the nested HP, adapter and
 * spinner helpers: self (the last instance built), the database handles and the count/progress
 * fields. A DB must be constructed before any HP method or view lookup runs.
 */
package com.belmetor.carteradigital.libs;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.adapters.SpinAdapter;
import com.belmetor.carteradigital.libs.adapters.SpnSearchAdapter;
import com.belmetor.carteradigital.libs.adapters.Typeof;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.belmetor.carteradigital.libs.dataDB.model.IndexClass;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;
import com.belmetor.carteradigital.libs.dataDB.sync.FileActividad;
import com.belmetor.carteradigital.libs.widget.Text_view;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Local store (SQLite, one table per HP class) and HTTP transport of Data.
 * <p>
 * Wire format, as the server reads it:
 * <ul>
 * <li>submit(url): HTTP POST of u as the body, UTF-8, Content-Type "text/plain; charset=utf-8".</li>
 * <li>submitImageByte(files, url, parcial): HTTP POST, Content-Type "application/json; charset=utf-8",
 * body {"parcial": true|false, "files": [ each FileActividad as Gson writes it, with "b64" holding
 * the image's Base64 text from getB64() ]}.</li>
 * </ul>
 * Both read the whole reply body (any HTTP status) as UTF-8 into r and set error to 0. When no
 * answer arrives, error is -1 (Data.TypeError.ServerNoFound) and r holds the failure text.
 */
public abstract class DB extends AsyncTask<Object, Object, Object> {

    /**
     * Set by each constructor, so it points to the last DB built; HP methods and find() reach the
     * database and the Activity through it.
     */
    public static DB self;
    // count pass and progress state, shared by every instance (Execute reads it through self)
    public static Listener event;
    /**
     * While true, insert() only counts rows and writes nothing.
     */
    public static boolean swCount;
    /**
     * size counts the rows written or counted in the current pass; total is the denominator
     * insert() hands to toPercent.
     */
    public static int size, total;
    /**
     * db1 holds every table and db2 is the second file; both are static, so all instances share
     * one open handle each.
     */
    private static SQLiteDatabase db1, db2;
    // bind args of the statement toSql/toSqlValues are building, one list per thread
    private static final ThreadLocal<List<Object>> args = ThreadLocal.withInitial(ArrayList::new);

    public Context context;
    public Gson gson;
    public Pref userPref;
    protected Keystore ks;
    /**
     * u is the request body that submit() sends; r receives the reply text, or the failure message
     * when no reply arrives.
     */
    protected String u, r = "";
    protected int error;
    private String dbName, dbName2;

    /**
     * Keystore keys are created before Pref receives the Keystore, and self is replaced here on
     * every construction.
     */
    protected DB(Context context, String dbName, String dbName2) {
        this.context = context;
        this.dbName = dbName;
        this.dbName2 = dbName2;
        self = this;
        gson = new Gson();
        ks = new Keystore(context);
        ks.createNewKeys();
        userPref = new Pref(context, ks);
    }

    /**
     * Transport
     */

    protected void submit(String url) {
        // Sends whatever u holds at call time, so the caller must fill u first.
        post(url, u, "text/plain; charset=utf-8");
    }

    protected void submitImageByte(List<FileActividad> files, String url, boolean parcial) {
        JsonArray list = new JsonArray();
        for (FileActividad file : files) {
            // Gson writes the file's fields, then addProperty sets "b64" from getB64(), replacing
            // any member Gson already wrote under that name.
            JsonObject item = gson.toJsonTree(file).getAsJsonObject();
            item.addProperty("b64", file.getB64());
            list.add(item);
        }
        JsonObject body = new JsonObject();
        body.addProperty("parcial", parcial);
        body.add("files", list);
        post(url, body.toString(), "application/json; charset=utf-8");
    }

    /**
     * Any exception while connecting, writing or reading sets error to -1 and r to its message (""
     * when the message is null); the connection is disconnected in every case.
     */
    private void post(String url, String body, String contentType) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            // Status below 400 reads the normal stream and anything else reads the error stream,
            // so r holds the server's text whatever the status.
            InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream may return null when the server sent no body, which becomes "".
            r = in == null ? "" : IOUtils.toString(in, StandardCharsets.UTF_8);
            error = 0;
        } catch (Exception e) {
            r = e.getMessage() == null ? "" : e.getMessage();
            error = -1;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * CSV of one record, first line the aliases and second line the values (fields may be quoted
     * with ", "" inside quotes is a quote), to the JSON array of InfoCliente {alias, valor}.
     */
    protected String csvToJSON(String csv) {
        // Limit 2 splits only at the first line break, so any later lines stay inside the value
        // line. Example: "a,b\n1,\"x,y\"" gives
        // [{"alias":"a","valor":"1"},{"alias":"b","valor":"x,y"}]. An empty csv gives one alias ""
        // with valor "".
        String[] lines = csv.split("\r?\n", 2);
        List<String> alias = csvLine(lines[0]);
        List<String> valor = lines.length > 1 ? csvLine(lines[1]) : new ArrayList<>();
        JsonArray array = new JsonArray();
        for (int i = 0; i < alias.size(); i++) {
            JsonObject item = new JsonObject();
            item.addProperty("alias", alias.get(i));
            // Missing values become ""; values beyond the alias count are dropped.
            item.addProperty("valor", i < valor.size() ? valor.get(i) : "");
            array.add(item);
        }
        return array.toString();
    }

    /**
     * Splits one CSV line using a single in-quotes flag; the quote characters themselves are not
     * kept in the field.
     */
    private List<String> csvLine(String line) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Inside quotes, a doubled quote adds one quote and skips the second, so "he said
            // ""hi""",2 gives [he said "hi", 2].
            if (c == '"' && quoted && i + 1 < line.length() && line.charAt(i + 1) == '"') {
                field.append(c);
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c == ',' && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(c);
            }
        }
        // The last field is always added, so "a," gives ["a",""] and an empty line gives [""].
        fields.add(field.toString());
        return fields;
    }

    /**
     * Count pass and progress: setCount(e) starts a pass that only counts the rows insert/update
     * would write, getCount() ends it, and toPercent advances one row of that total.
     */

    protected void setCount(Listener e) {
        // Starts the counting pass; insert() will only increment size until getCount() ends it.
        event = e;
        swCount = true;
        size = 0;
    }

    /**
     * Starts a writing pass of a known length. Progress is measured against total, starting again
     * from zero.
     */
    protected void setCount(Listener e, int total) {
        event = e;
        DB.total = total;
        swCount = false;
        size = 0;
    }

    protected int getCount() {
        // Saves the counted size into total, so a later writing pass can use it, and resets size
        // for that pass.
        total = size;
        size = 0;
        swCount = false;
        return total;
    }

    /**
     * Each call advances one row, and the integer percent is capped at 100 with a total of 0
     * treated as 1. Example: total 8, third row gives 3*100/8 = 37.
     */
    public int toPercent(int total) {
        size++;
        return Math.min(100, size * 100 / Math.max(total, 1));
    }

    /**
     * After this, insert() neither reports progress nor skips writes.
     */
    protected void removeListener() {
        event = null;
        swCount = false;
    }

    /**
     * Databases: every table lives in the first one; the second is only created and reset.
     */

    public synchronized SQLiteDatabase getDatabase(Class<?> type) {
        if (db1 == null || !db1.isOpen())
            db1 = context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null);
        return db1;
    }

    /**
     * Opens both files; only db2 is not reached through getDatabase.
     */
    protected void openOrcreateDatabase() {
        getDatabase(null);
        if (db2 == null || !db2.isOpen())
            db2 = context.openOrCreateDatabase(dbName2, Context.MODE_PRIVATE, null);
    }

    /**
     * Nulling the handles makes the next getDatabase open the file again.
     */
    protected synchronized void close() {
        if (db1 != null) db1.close();
        if (db2 != null) db2.close();
        db1 = null;
        db2 = null;
    }

    /**
     * Closes both handles but deletes only the first file; the second file stays.
     */
    public void deleteDatabase() {
        close();
        context.deleteDatabase(dbName);
    }

    /**
     * Leaves db2 open on a new empty file, dropping everything it held.
     */
    protected void resetDB2() {
        if (db2 != null) db2.close();
        db2 = null;
        context.deleteDatabase(dbName2);
        db2 = context.openOrCreateDatabase(dbName2, Context.MODE_PRIVATE, null);
    }

    public boolean isEmpty() {
        // True when Execute's selectCount over Usuario gives 0.
        return new Execute<>(Usuario.class).selectCount() == 0;
    }

    /**
     * Schema: columns are the public fields of a column type declared in the class itself; their
     * names are quoted, as some are SQL words (check).
     */

    private static String sqlType(Field field) {
        // Maps by the field type's simple name. Any other type (char, short, dates, objects) gives
        // null and so never becomes a column.
        switch (field.getType().getSimpleName()) {
            case "int": case "Integer": return "int";
            case "long": case "Long": return "bigint";
            case "double": case "Double": case "float": case "Float": return "real";
            case "boolean": case "Boolean": return "boolean";
            case "String": return "varchar";
        }
        return null;
    }

    /**
     * Only the class's own declared fields count, not inherited ones; static and synthetic fields
     * are skipped. all=true also admits non-public fields, which setAccessible makes readable.
     */
    private static List<Field> columns(Class<?> type, boolean all) {
        List<Field> list = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            int m = field.getModifiers();
            if (!Modifier.isStatic(m) && !field.isSynthetic() && (all || Modifier.isPublic(m)) && sqlType(field) != null) {
                field.setAccessible(true);
                list.add(field);
            }
        }
        return list;
    }

    /**
     * Looks only among public column fields; returns null when the class has no such column.
     */
    private static Field column(Class<?> type, String name) {
        for (Field field : columns(type, false))
            if (field.getName().equals(name)) return field;
        return null;
    }

    /**
     * index is the position in the returned list, so skipped fields leave no gaps. Example: id=3,
     * name=null, on=true gives [id "3", on "1"] for getData, and with _getData also name "".
     */
    private List<Typeof> typeof(Object row, boolean all) {
        List<Typeof> list = new ArrayList<>();
        try {
            for (Field field : columns(row.getClass(), all)) {
                Object value = field.get(row);
                if (value == null && !all) continue;
                Typeof item = new Typeof();
                item.index = list.size();
                item.name = field.getName();
                item.type = sqlType(field);
                item.value = value == null ? "" : value instanceof Boolean ? ((Boolean) value ? "1" : "0") : value.toString();
                list.add(item);
            }
        } catch (IllegalAccessException e) {
            // The items built before the failure are still returned.
            Home.Log("Error:getData");
        }
        return list;
    }

    /** Public column fields that hold a value. */
    public List<Typeof> getData(Object row) {
        return typeof(row, false);
    }

    /** Every column-type field, non-public ones included, null given as "". */
    public List<Typeof> _getData(Object row) {
        return typeof(row, true);
    }

    /** The key: the int field that a fresh instance holds at -1; null when there is none. */
    public Typeof getPrimaryKey(Object row) {
        // Needs a no-argument constructor. Only primitive int public columns qualify, not Integer,
        // and the first one whose fresh value is -1 wins. The value comes from the given row, so
        // an unsaved row gives "-1".
        try {
            Object fresh = row.getClass().newInstance();
            for (Field field : columns(row.getClass(), false))
                if (field.getType() == int.class && field.getInt(fresh) == -1) {
                    Typeof key = new Typeof();
                    key.name = field.getName();
                    key.value = String.valueOf(field.getInt(row));
                    key.type = "int";
                    return key;
                }
        } catch (Exception e) {
            Home.Log("Error:getPrimaryKey");
        }
        return null;
    }

    protected void createTable(Class<?> table, Class<?>... parents) {
        StringBuilder sql = new StringBuilder("create table if not exists ").append(table.getSimpleName()).append(" (");
        // newRow falls back to a plain Object, which has no columns, so a class that can't be
        // instantiated gets no primary key.
        Typeof key = getPrimaryKey(newRow(table));
        for (Field field : columns(table, false)) {
            // Column names are quoted; the foreign key clause below uses them unquoted.
            sql.append('"').append(field.getName()).append("\" ").append(sqlType(field));
            if (key != null && key.name.equals(field.getName())) sql.append(" primary key");
            sql.append(",");
        }
        for (Class<?> parent : parents) {
            Typeof fk = getPrimaryKey(newRow(parent));
            // A parent adds a constraint only when this table has a public column named like the
            // parent's key. Example: parent B with key idB gives foreign key(idB) references
            // B(idB).
            if (fk != null && column(table, fk.name) != null)
                sql.append("foreign key(").append(fk.name).append(") references ").append(parent.getSimpleName()).append("(").append(fk.name).append("),");
        }
        // Drops the comma left after the last column or constraint.
        sql.setLength(sql.length() - 1);
        sqlQuery(sql.append(")").toString());
    }

    /**
     * On any failure a plain Object is returned, which has no columns and no key.
     */
    private static Object newRow(Class<?> type) {
        try {
            return type.newInstance();
        } catch (Exception e) {
            return new Object();
        }
    }

    /**
     * A view over tables of the same shape: a column missing from a source is 0 (primitive), ''
     * (String) or null (boxed).
     */
    protected void createUnionView(Class<?> view, Class<?>... sources) {
        // Each source gets one select listing the view's columns in the same order, so the union
        // all columns line up. Example: view V(a String, n int), S1 with both and S2 with only a
        // gives select "a" as "a","n" as "n" from S1 union all select "a" as "a",0 as "n" from S2.
        StringBuilder sql = new StringBuilder("create view if not exists ").append(view.getSimpleName()).append(" as ");
        for (Class<?> source : sources) {
            if (source != sources[0]) sql.append(" union all ");
            sql.append("select ");
            for (Field field : columns(view, false)) {
                String value = column(source, field.getName()) != null ? "\"" + field.getName() + "\""
                        : field.getType() == String.class ? "''" : field.getType().isPrimitive() ? "0" : "null";
                sql.append(value).append(" as \"").append(field.getName()).append("\",");
            }
            // Removes the trailing comma of the select list before the from clause.
            sql.setLength(sql.length() - 1);
            sql.append(" from ").append(source.getSimpleName());
        }
        sqlQuery(sql.toString());
    }

    /**
     * A view joining tables[0] with each other table on that table's key; a key that the template
     * holds at -1 is optional (left join). Each column comes from the tables that have it, in order.
     */
    protected void createView(Object template, Class<?>... tables) {
        // The view is named after the template's class, and the template's field values choose the
        // join types.
        StringBuilder sql = new StringBuilder("create view if not exists ").append(template.getClass().getSimpleName()).append(" as select ");
        for (Field field : columns(template.getClass(), false)) {
            List<String> from = new ArrayList<>();
            for (Class<?> table : tables)
                if (column(table, field.getName()) != null) from.add(table.getSimpleName() + ".\"" + field.getName() + "\"");
            // When several tables share a column, coalesce returns the first non-null in table
            // order. A column no table has gets the same constant as in createUnionView.
            sql.append(from.size() > 1 ? "coalesce(" + String.join(",", from) + ")" : from.size() == 1 ? from.get(0)
                    : field.getType() == String.class ? "''" : field.getType().isPrimitive() ? "0" : "null");
            sql.append(" as \"").append(field.getName()).append("\",");
        }
        sql.setLength(sql.length() - 1);
        sql.append(" from ").append(tables[0].getSimpleName());
        for (int i = 1; i < tables.length; i++) {
            // Each later table joins on its own key column, compared with the column of the same
            // name in tables[0].
            String key = getPrimaryKey(newRow(tables[i])).name, name = tables[i].getSimpleName();
            Typeof mark = null;
            // getData skips null fields, so only a key the template sets to exactly -1 makes a
            // left join. Example: idB=-1 gives left join B on B.idB=A.idB; any other value gives
            // inner join.
            for (Typeof item : getData(template)) if (item.name.equals(key)) mark = item;
            sql.append(mark != null && mark.value.equals("-1") ? " left join " : " inner join ").append(name)
                    .append(" on ").append(name).append(".").append(key).append("=").append(tables[0].getSimpleName()).append(".").append(key);
        }
        sqlQuery(sql.toString());
    }

    /**
     * Rows: insert into T (columns) values (?,...), values bound per thread until sqlQuery runs; a
     * null String is stored as '', what the models' queries (api='') and Upload expect.
     */

    public String toSql(Object row) {
        // Clearing first discards bind values left by a statement that was built but never run, so
        // they can't shift this one's placeholders.
        args.get().clear();
        StringBuilder names = new StringBuilder();
        for (Field field : columns(row.getClass(), false))
            names.append(names.length() > 0 ? ",\"" : "\"").append(field.getName()).append('"');
        // Example: class P with public int id and public String n, with n null, gives insert into
        // P ("id","n") values (?,?) and pending args [id, ""].
        return "insert into " + row.getClass().getSimpleName() + " (" + names + ") values " + toSqlValues(row);
    }

    /**
     * Adds to the pending args without clearing them, so it must run after toSql's clear and
     * before sqlQuery on the same thread.
     */
    public String toSqlValues(Object row) {
        StringBuilder sql = new StringBuilder("(");
        try {
            for (Field field : columns(row.getClass(), false)) {
                // A null String is bound as ""; other nulls, such as boxed numbers, are passed on
                // as null.
                args.get().add(field.get(row) == null && field.getType() == String.class ? "" : field.get(row));
                // The first placeholder has no comma because the builder then holds only "(".
                sql.append(sql.length() > 1 ? ",?" : "?");
            }
        } catch (IllegalAccessException e) {
            Home.Log("Error:toSqlValues");
        }
        return sql.append(")").toString();
    }

    public boolean sqlQuery(String sql) {
        // The pending args are taken and cleared before executing, so the next statement starts
        // empty even if this one fails. Statements with no ? (DDL, views) need the list empty,
        // which it is after any earlier sqlQuery on this thread.
        Object[] values = args.get().toArray();
        args.get().clear();
        return exec(sql, values);
    }

    /**
     * Any SQL error is logged and returned as false rather than thrown; the stack trace is printed
     * only when Home.debug is set.
     */
    private boolean exec(String sql, Object... values) {
        try {
            getDatabase(null).execSQL(sql, values);
            return true;
        } catch (Exception e) {
            Home.Log("Error:sqlQuery");
            if (Home.debug) e.printStackTrace();
            return false;
        }
    }

    public boolean insert(Object row) {
        // In a counting pass the row is counted and reported as written, without touching the
        // database.
        if (swCount) {
            size++;
            return true;
        }
        boolean ok = sqlQuery(toSql(row));
        // Progress uses the static total set by setCount or getCount.
        if (event != null) event.onProgress(toPercent(total));
        return ok;
    }

    /**
     * The rows are written in one transaction. Because exec catches failures, the transaction is
     * still marked successful, so rows that worked are committed while the result is false.
     */
    public boolean insert(List<?> rows) {
        boolean ok = true;
        SQLiteDatabase db = getDatabase(null);
        db.beginTransaction();
        try {
            // &= does not short-circuit, so every row is still tried after a failure.
            for (Object row : rows) ok &= insert(row);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return ok;
    }

    /**
     * Helpers
     */

    public static float round(double value, int places) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so round(2.675, 2) rounds
        // HALF_UP to 2.68 before the narrowing to float.
        return BigDecimal.valueOf(value).setScale(places, RoundingMode.HALF_UP).floatValue();
    }

    /** Text of any field of row, "" when it is missing or null. */
    public static String getValueByKey(Object row, String field) {
        // Reads any field declared in the row's own class, private ones included, but not
        // inherited fields. Any failure, such as an unknown name, gives "".
        try {
            Field f = row.getClass().getDeclaredField(field);
            f.setAccessible(true);
            Object value = f.get(row);
            return value == null ? "" : value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static <V extends View> V find(View parent, int id) {
        // A null parent searches the whole screen, which needs self.context to be an Activity, or
        // the cast throws.
        return parent == null ? ((Activity) self.context).findViewById(id) : parent.findViewById(id);
    }

    /**
     * Within this class only onProgress is called, by insert(), with a percent from 0 to 100.
     */
    public interface Listener {
        void onLoad(Object msg);

        void onFinished(Object result);

        void onProgress(int percent);
    }

    /**
     * Model base: table = simple class name. The int type argument reads 0 as null for Integer
     * fields when it is 1. A row not found comes back as a fresh instance, key -1.
     */
    public static class HP implements Cloneable {

        /**
         * A new Execute is built for the row's class on every call, so nothing is cached between
         * queries.
         */
        private Execute ex() {
            return new Execute(getClass());
        }

        public <T> T select() {
            return (T) ex().select();
        }

        public <T> T select(int type) {
            return (T) ex().select(type);
        }

        public <T> T select(String where) {
            // Passing type 0 means Integer fields keep a stored 0 as 0.
            return (T) ex().select(where, 0);
        }

        public <T> T select(String where, int type) {
            return (T) ex().select(where, type);
        }

        public <T> List<T> selectAll() {
            return ex().selectAll();
        }

        public <T> List<T> selectAll(int type) {
            return ex().selectAll(type);
        }

        public <T> List<T> selectAll(String where) {
            return ex().selectAll(where, 0);
        }

        public <T> List<T> selectAll(String where, int type) {
            return ex().selectAll(where, type);
        }

        public <T> List<T> selectAll(String where, int limit, int type) {
            return ex().selectAll(where, limit, type);
        }

        public int selectCount() {
            return ex().selectCount();
        }

        public int selectCount(String where) {
            return ex().selectCount(where);
        }

        public double selectMax(String where, String column) {
            return ex().selectMax(where, column);
        }

        public boolean insert() {
            // Goes through self.insert, so counting passes and progress reporting apply to single
            // model inserts too.
            return self.insert(this);
        }

        public boolean update() {
            // Execute is built from this instance, so its current field values drive the update.
            return new Execute<>(this).update();
        }

        public boolean update(int type) {
            return new Execute<>(this).update(type);
        }

        public boolean delete() {
            // Needs a primary key; the class and key names are concatenated into the SQL, while
            // the key value is bound.
            Typeof key = self.getPrimaryKey(this);
            String name = getClass().getSimpleName();
            boolean ok = self.exec("delete from " + name + " where " + key.name + "=?", key.value);
            // the deleted id stays taken: getMax reads it back from IndexClass
            if (ok && !new Execute<>(new IndexClass()).getValue(name).equals(""))
                self.exec("update IndexClass set " + name + "=? where " + name + "<?", key.value, key.value);
            return ok;
        }

        /** The next free key: above every key in the table and every one deleted. */
        public int getMax() {
            // Gives the larger of the table's highest key + 1 and the integer IndexClass holds for
            // this class. Example: highest key 9 and stored 4 gives 10.
            int max = (int) selectMax("", self.getPrimaryKey(this).name) + 1;
            IndexClass index = new IndexClass().select();
            return Math.max(max, new Execute<>(index).getValueInteger(getClass().getSimpleName()));
        }

        public String getValue(String field) {
            return new Execute<>(this).getValue(field);
        }

        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

        public void async(AT.Listener listener) {
            // A new AT is made on each call because an AsyncTask can be executed only once.
            new AT(listener).execute();
        }

        public RCAdapter createList(String where, int recyclerViewId, int rowLayout, RCAdapter.ListenerH listener) {
            // The query runs on the calling thread before the list is bound.
            return createList(selectAll(where), recyclerViewId, rowLayout, listener);
        }

        public RCAdapter createList(String where, int recyclerViewId, int rowLayout, RCAdapter.Listener listener) {
            return setList(new RCAdapter(selectAll(where), rowLayout, listener), recyclerViewId);
        }

        public RCAdapter createList(String where, int recyclerViewId, int rowLayout, RCAdapter.Listener2 listener) {
            return setList(new RCAdapter(selectAll(where), rowLayout, listener), recyclerViewId);
        }

        public RCAdapter createList(List<?> rows, int recyclerViewId, int rowLayout, RCAdapter.ListenerH listener) {
            return setList(new RCAdapter(rows, rowLayout, listener), recyclerViewId);
        }

        private RCAdapter setList(RCAdapter adapter, int recyclerViewId) {
            // The RecyclerView is looked up on the whole screen of self.context.
            RecyclerView recyclerView = find(null, recyclerViewId);
            // A layout manager already set, from XML or an earlier call, is kept; a vertical
            // LinearLayoutManager is added only when none exists.
            if (recyclerView.getLayoutManager() == null)
                recyclerView.setLayoutManager(new LinearLayoutManager(self.context));
            recyclerView.setAdapter(adapter);
            return adapter;
        }

        public SpinAdapter createSpinner(List<?> rows, int spinnerId, int rowLayout, int dropLayout, String key, Execute.Listener listener) {
            return createSpinner(rows, null, spinnerId, rowLayout, dropLayout, key, listener);
        }

        public SpinAdapter createSpinner(List<?> rows, int spinnerId, int rowLayout, int dropLayout, Execute.Listener listener) {
            return createSpinner(rows, null, spinnerId, rowLayout, dropLayout, null, listener);
        }

        public SpinAdapter createSpinner(List<?> rows, View parent, int spinnerId, int rowLayout, int dropLayout, String key, Execute.Listener listener) {
            return ex().createSpinner(rows, key, parent, spinnerId, rowLayout, dropLayout, listener);
        }

        public SpinAdapter createSpinner(String where, int spinnerId, int rowLayout, int dropLayout, String key, Execute.Listener listener) {
            return ex().createSpinner(where, key, null, spinnerId, rowLayout, dropLayout, listener);
        }

        public SpinAdapter createSpinner(int spinnerId, int rowLayout, int dropLayout, String key, Execute.Listener listener) {
            return ex().createSpinner(key, null, spinnerId, rowLayout, dropLayout, listener);
        }

        public SpinM createSpinnerM(List<?> rows, View parent, int spinnerMId, int rowLayout, String title, String key, SpinM.ListenerSelected listener) {
            // A textViewId of 0 is passed on to Execute as the no-label case.
            return createSpinnerM(rows, parent, spinnerMId, 0, rowLayout, title, key, listener);
        }

        public SpinM createSpinnerM(List<?> rows, View parent, int spinnerMId, int textViewId, int rowLayout, String title, String key, SpinM.ListenerSelected listener) {
            return ex().createSpinnerM(rows, title, parent, spinnerMId, textViewId, rowLayout, key, listener);
        }

        public SpnSearchAdapter createSearchSpinner(String where, String key, View parent, int spnSearchId, boolean allowSearch, SpnSearchAdapter.Listener listener) {
            return createSearchSpinner(where, key, parent, spnSearchId, allowSearch, listener, null);
        }

        public SpnSearchAdapter createSearchSpinner(String where, String key, View parent, int spnSearchId, boolean allowSearch, SpnSearchAdapter.Listener listener, SpnSearchAdapter.ListenerEmpty empty) {
            return ex().createSearchSpinner(where, key, parent, spnSearchId, allowSearch, listener, empty);
        }
    }

    /**
     * Runs onStart in the background; onProgress and then onLoad run on the UI thread.
     */
    public static class AT extends AsyncTask<Void, Void, Void> {
        private Listener listener;

        public AT(Listener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // publishProgress is called before onStart, so onProgress is queued for the UI thread
            // as a start signal and may run while onStart is still working; it carries no percent.
            publishProgress();
            listener.onStart();
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            listener.onProgress();
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread only after onStart has returned.
            listener.onLoad();
        }

        public interface Listener {
            void onStart();

            void onProgress();

            void onLoad();
        }
    }

    /**
     * RecyclerView adapter over a list of rows; each row view is tagged with its Integer position.
     */
    public static class RCAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Raw list of rows, replaced by setList and clear.
         */
        private List list;
        private int rowLayout;
        private ListenerH listener;
        private RecyclerView recyclerView;

        public RCAdapter(List rows, int rowLayout, ListenerH listener) {
            this.list = rows;
            this.rowLayout = rowLayout;
            this.listener = listener;
        }

        public RCAdapter(List rows, int rowLayout, Listener listener) {
            // Wraps the two-method listener as a ListenerH that also sets a click listener on each
            // bind, capturing that row.
            this(rows, rowLayout, (row, view, position) -> {
                listener.onCreate(row, view, position);
                view.setOnClickListener(v -> listener.onclick(row, v));
            });
        }

        public RCAdapter(List rows, int rowLayout, Listener2 listener) {
            // Adapts a listener that does not need the position.
            this(rows, rowLayout, (row, view, position) -> listener.onCreate(row, view));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // ViewHolder is abstract, so an empty anonymous subclass is used; no views are cached,
            // and the listener looks them up on each bind.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The tag is set before the listener runs, so the listener can read the position from
            // the view.
            holder.itemView.setTag(position);
            listener.onCreate(list.get(position), holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            // recyclerView stays null until the adapter is attached, so setPosition and GoToTop
            // need attachment first.
            this.recyclerView = recyclerView;
        }

        public RecyclerView getReciclerView() {
            return recyclerView;
        }

        public void setList(List rows) {
            // Does not notify the view; call update() afterwards to show the new rows.
            list = rows;
        }

        public void update() {
            notifyDataSetChanged();
        }

        public void clear() {
            list = new ArrayList();
            notifyDataSetChanged();
        }

        public boolean isEmpty() {
            return list.isEmpty();
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        public void setPosition(int position) {
            recyclerView.scrollToPosition(position);
        }

        public void GoToTop() {
            setPosition(0);
        }

        public void removeItem(int position) {
            list.remove(position);
            // notifyDataSetChanged rebinds every row, so the position tags after the removed row
            // are corrected.
            notifyDataSetChanged();
        }

        public interface ListenerH {
            void onCreate(Object row, View view, int position);
        }

        public interface Listener {
            void onCreate(Object row, View view, int position);

            void onclick(Object row, View view);
        }

        public interface Listener2 {
            void onCreate(Object row, View view);
        }
    }

    /**
     * Multi-select over rows shown by their key field, driven by a SpinnerM dialog. checked holds
     * the rows ticked in the open dialog, saved the accepted ones.
     */
    public static class SpinM<T> {
        public SpinnerM spinner;
        private List<T> rows;
        private String key;
        private Text_view textView;
        /**
         * Both arrays are sized from rows at construction and indexed by row position.
         */
        private boolean[] checked, saved;

        public SpinM(Context context, Text_view textView, int rowLayout, List<T> rows, String title, Class<T> type, SpinnerM spinner, String key, ListenerSelected listener) {
            this.spinner = spinner;
            this.rows = rows;
            this.key = key;
            this.textView = textView;
            checked = new boolean[rows.size()];
            saved = new boolean[rows.size()];
            // The adapter gets the same checked array, not a copy, so ticks recorded by onCheck
            // show when rows are redrawn.
            SpinAdapterM<T> adapter = new SpinAdapterM<>(context, rowLayout, rows, key, checked);
            spinner.init(rows.size(), title, adapter, new Listener() {
                @Override
                public void onCheck(int position, boolean check) {
                    checked[position] = check;
                }

                @Override
                public void onPositiveButton(boolean[] selected) {
                    // Accepting copies the dialog's selection into both arrays, so the next dialog
                    // opens with it.
                    System.arraycopy(selected, 0, saved, 0, saved.length);
                    System.arraycopy(selected, 0, checked, 0, checked.length);
                    showSelected();
                    // The listener gets a new list, so changing it does not affect the selection.
                    if (listener != null) listener.onSelected(new ArrayList<Object>(getSelected()));
                }

                @Override
                public void onNegativeButton(boolean[] savedSelected) {
                    // Cancelling restores the ticks from the saved selection, throwing away
                    // unaccepted ticks.
                    System.arraycopy(savedSelected, 0, checked, 0, checked.length);
                }
            });
        }

        public List<T> getSelected() {
            List<T> list = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++)
                if (saved[i]) list.add(rows.get(i));
            return list;
        }

        public int getSize() {
            return getSelected().size();
        }

        public void clear() {
            // A null value list unticks every row and empties the label.
            setValues(key, null);
        }

        /** Selects the rows whose field holds one of the comma separated values, e.g. "4,9". */
        public void setValues(String key, String values) {
            // Values are split on "," and not trimmed, so in "4, 9" the second value " 9" does not
            // match a field holding "9".
            List<String> list = values == null ? new ArrayList<>() : Arrays.asList(values.split(","));
            for (int i = 0; i < rows.size(); i++)
                saved[i] = checked[i] = list.contains(getValueByKey(rows.get(i), key));
            // The spinner is told the new selection before the label is refreshed.
            spinner.setValues(saved);
            showSelected();
        }

        private void showSelected() {
            // Without a label view the selection is kept but not shown.
            if (textView == null) return;
            List<String> labels = new ArrayList<>();
            for (T row : getSelected()) labels.add(getValueByKey(row, key));
            textView.setText(String.join(", ", labels));
        }

        public interface ListenerSelected {
            void onSelected(List<Object> selected);
        }

        public interface Listener {
            void onCheck(int position, boolean checked);

            void onPositiveButton(boolean[] selected);

            void onNegativeButton(boolean[] saved);
        }

        /** Rows are CheckedTextViews (the row layout's root) showing the key field. */
        public static class SpinAdapterM<T> extends ArrayAdapter<T> {
            private int rowLayout;
            private String key;
            private boolean[] checked;

            public SpinAdapterM(Context context, int rowLayout, List<T> rows, String key, boolean[] checked) {
                super(context, rowLayout, rows);
                this.rowLayout = rowLayout;
                this.key = key;
                this.checked = checked;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses convertView when given; the row layout's root must be a CheckedTextView,
                // or the cast throws.
                CheckedTextView row = (CheckedTextView) (convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false));
                row.setText(getValueByKey(getItem(position), key));
                // Reads the shared checked array, so rows show the ticks of the open dialog, not
                // the accepted ones.
                row.setChecked(checked[position]);
                return row;
            }
        }
    }
}
