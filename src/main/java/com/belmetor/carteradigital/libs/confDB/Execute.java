/*
 * Maps rows of a SQLite table onto instances of an entity class by reflection, and writes such
 * instances back. The table name is always the entity class's simple name. Each object works from
 * whichever field its constructor filled: the Class constructor serves selects, counts, exists and
 * the spinner builders; the single-item constructor serves update, getValue and getValueInteger;
 * the List constructor serves the no-argument insert. All SQL runs through the shared DB instance,
 * which supplies the database, primary key, field listings and JSON parser. Readers match each
 * cursor column to a declared field of the same name and convert it by that field's type name.
 */
package com.belmetor.carteradigital.libs.confDB;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.SpinnerM;
import com.belmetor.carteradigital.libs.adapters.SpinAdapter;
import com.belmetor.carteradigital.libs.adapters.SpnSearchAdapter;
import com.belmetor.carteradigital.libs.adapters.Typeof;
import com.belmetor.carteradigital.libs.component.SpnSearch;
import com.belmetor.carteradigital.libs.widget.Text_view;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Generic over the entity type; T needs a no-argument constructor because readers and update
 * create instances with newInstance.
 */
public class Execute<T> {
    /**
     * Entity given to the single-item constructor; update and the getValue methods read it.
     */
    private T _type;
    /**
     * Entities given to the list constructor; only insert() reads them.
     */
    private List<T> list;
    /**
     * Entity class; select, count, max and the spinners use its simple name as the table name.
     */
    private Class <T> type;

    /**
     * Copied from DB.self when constructed, so this object keeps the instance that was current at
     * that moment.
     */
    private DB self;

    public Execute(Class<T> type){
        this.type = type;
        this.self = DB.self;
    }

    public Execute(T item){
        this._type = item;
        this.self = DB.self;
    }

    public Execute(List<T> list){
        this.list = list;
        this.self = DB.self;
    }

    public T select(){
        // Reads the first row; with zeroIsNull 0, Integer fields keep a stored 0.
        return select("limit 1" , 0);
    }

    public T select(int zeroIsNull)
    {
        return select("limit 1" , zeroIsNull);
    }

    /**
     * whereMore is appended as given after the table name, so it must bring its own "where" and
     * "limit". Only the cursor's first row is read. Example: an Item class and "where id=5 limit
     * 1" give "select Item.* from Item where id=5 limit 1".
     */
    public T select(String whereMore , int zeroIsNull)
    {
        try{
            String sql = "select " +  type.getSimpleName()+".* from " + type.getSimpleName() + " " + whereMore;

            Cursor cursor = self.getDatabase(type).rawQuery(sql, null);
            cursor.moveToFirst();

            // Created before the row check, so an empty result still returns a default-filled
            // instance, not null; null comes only from a thrown error.
            T item = type.newInstance();

            if(cursor.getCount() > 0)
            {
                for(int i=0; i < cursor.getColumnCount() ; i++)
                {
                    if(cursor.getColumnName(i)!=null){
                        try{
                            // Each column is matched by exact name to a field declared on the
                            // class itself. A column with no such field, or a field that cannot be
                            // set from here, is logged and skipped, and the rest of the row is
                            // still read.
                            Field field = item.getClass().getDeclaredField(cursor.getColumnName(i));
                            String tipo = field.getType().getSimpleName().toLowerCase();
                            // Chooses the reader by the lowercased type name. int and Integer both
                            // read as int, and wrappers lowercase to the primitive names, so
                            // Double, Float, Long and Boolean are covered too. Booleans are true
                            // for any non-zero value. Any other type gets the column as a string.
                            Object data = tipo.equals("int") ? cursor.getInt(i) : tipo.equals("double") ? cursor.getDouble(i) : tipo.equals("integer") ? cursor.getInt(i) : tipo.equals("float") ? cursor.getFloat(i) : tipo.equals("long") ? cursor.getLong(i) : tipo.equals("boolean") ? cursor.getInt(i) != 0 : cursor.getString(i);
                            field.set(item, data);

                            // Only Integer wrapper fields are affected, and only when zeroIsNull
                            // is exactly 1: a stored 0 becomes null. Primitive int fields keep 0.
                            if(zeroIsNull == 1 && tipo.equals("integer") && cursor.getInt(i) == 0){
                                field.set(item, null);
                            }

                        }catch (Exception ex){
                            Home.Log("Error:select");
                            if(Home.debug)ex.printStackTrace();
                        }
                    }
                }
            }

            cursor.close();

            return item;
        }catch (Exception ex){
            Home.Log("Error:select");
            if(Home.debug)ex.printStackTrace();
            return null;
        }
    }

    public int selectCount()
    {
        return selectCount("");
    }

    /**
     * query follows the table name, e.g. "where estado=1" gives "select count(1) from Item where
     * estado=1".
     */
    public int selectCount(String query) //para contar "select count(1) from category"
    {
        try{

            // When the DB's swCount flag is set, no query runs and 0 is returned. selectMax and
            // exists do the same, and update counts the call instead of writing.
            if(self.swCount)return 0;

            String sql = "select count(1) from " + type.getSimpleName() +" "+ query;

            Cursor cursor = self.getDatabase(type).rawQuery(sql, null);
            cursor.moveToFirst();

            // count(1) always yields one row, so column 0 of the first row always exists.
            int i = cursor.getInt(0);

            cursor.close();

            return i;
        }catch (Exception ex){
            Home.Log("Error:selectCount");
            if(Home.debug)ex.printStackTrace();
            return 0;
        }
    }

    public double selectMax(String query,String item) //para obtener el máximo "select max(idContrato) from contrato"
    {
        try{

            if(self.swCount)return 0;

            // item is placed inside max() as given, so it can be a column name or an expression.
            String sql = "select max("+item+") from " + type.getSimpleName() +" "+ query;

            Cursor cursor = self.getDatabase(type).rawQuery(sql, null);
            cursor.moveToFirst();

            double i = cursor.getDouble(0);

            cursor.close();

            return i;
        }catch (Exception ex){
            Home.Log("Error:selectMax");
            if(Home.debug)ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Reads the key name and value from obj, but counts in the table of this object's class, so it
     * needs the Class constructor. The value is inserted unquoted. Example: key id = 7 runs
     * selectCount("where id=7").
     */
    public boolean exists(Object obj){

        if(self.swCount)return false;

        Typeof key = self.getPrimaryKey(obj);

        if(key!=null){
            if(selectCount("where "+ key.name + "=" + key.value) > 0){
                return true;
            }
        }

        return false;
    }

    public List<T> selectAll() {
        return selectAll("",0);
    }

    public List<T> selectAll(int zeroIsNull) {
        return selectAll("",zeroIsNull);
    }

    /**
     * Builds one new instance per row. An empty result gives an empty list. If the query or an
     * instantiation fails, the rows read so far are still returned.
     */
    public List<T> selectAll(String whereMore , int zeroIsNull)
    {
        List<T> values = new ArrayList<T>();

        try{
            String sql = "select *from " + type.getSimpleName() + " " + whereMore;

            Cursor cursor = self.getDatabase(type).rawQuery(sql, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                int total = cursor.getColumnCount();
                T item = type.newInstance();

                for( int i=0; i < total ; i++ ){
                    if(cursor.getColumnName(i)!=null){
                        try{

                            Field field = item.getClass().getDeclaredField(cursor.getColumnName(i));
                            String tipo = field.getType().getSimpleName().toLowerCase();
                            Object data = tipo.equals("int") ? cursor.getInt(i) : tipo.equals("double") ? cursor.getDouble(i) : tipo.equals("integer") ? cursor.getInt(i) : tipo.equals("float") ? cursor.getFloat(i) : tipo.equals("long") ? cursor.getLong(i) : tipo.equals("boolean") ? cursor.getInt(i) != 0 : cursor.getString(i);
                            field.set(item, data);

                            if(zeroIsNull == 1 && tipo.equals("integer") && cursor.getInt(i) == 0){
                                field.set(item, null);
                            }

                        }catch (Exception ex){
                            Home.Log("Error:selectAll");
                            if(Home.debug)ex.printStackTrace();
                        }
                    }
                }

                values.add(item);
                cursor.moveToNext();
            }

            cursor.close();

        }catch (Exception ex){
            Home.Log("Error:selectAll");
            if(Home.debug)ex.printStackTrace();
        }

        return values;
    }

    /**
     * A limit above zero appends " limit n"; zero or less means no limit. Example: "where a=1"
     * with limit 10 ends in "where a=1 limit 10".
     */
    public List<T> selectAll(String whereMore , int limit, int zeroIsNull)
    {
        List<T> values = new ArrayList<T>();

        try{
            String sql = "select *from " + type.getSimpleName() + " " + whereMore+ ((limit > 0) ? " limit " + limit : "");

            Cursor cursor = self.getDatabase(type).rawQuery(sql, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                int total = cursor.getColumnCount();
                T item = type.newInstance();

                for( int i=0; i < total ; i++ ){
                    if(cursor.getColumnName(i)!=null){
                        try{

                            Field field = item.getClass().getDeclaredField(cursor.getColumnName(i));
                            String tipo = field.getType().getSimpleName().toLowerCase();
                            Object data = tipo.equals("int") ? cursor.getInt(i) : tipo.equals("double") ? cursor.getDouble(i) : tipo.equals("integer") ? cursor.getInt(i) : tipo.equals("float") ? cursor.getFloat(i) : tipo.equals("long") ? cursor.getLong(i) : tipo.equals("boolean") ? cursor.getInt(i) != 0 : cursor.getString(i);
                            field.set(item, data);

                            if(zeroIsNull == 1 && tipo.equals("integer") && cursor.getInt(i) == 0){
                                field.set(item, null);
                            }

                        }catch (Exception ex){
                            Home.Log("Error:selectAll");
                            if(Home.debug)ex.printStackTrace();
                        }
                    }
                }

                values.add(item);
                cursor.moveToNext();
            }

            cursor.close();

        }catch (Exception ex){
            Home.Log("Error: createTable");
            if(Home.debug)ex.printStackTrace();
        }

        return values;
    }

    /**
     * Runs sql exactly as given and maps its columns onto this class. Columns are not wrapped one
     * by one here, so a column with no matching field ends the whole read, returning the rows
     * built before it. No zeroIsNull handling applies.
     */
    public List<T> selectViewAll(String sql) // obtiene datos de una consulta o vista
    {
        List<T> values = new ArrayList<T>();
        Cursor cursor = null;

        try{
            cursor = self.getDatabase(type).rawQuery(sql, null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) 
            {
                int total = cursor.getColumnCount();
                T item = type.newInstance();

                for( int i=0; i < total ; i++ ) 
                {
                    if(cursor.getColumnName(i)!=null)
                    {
                        Field field = item.getClass().getDeclaredField(cursor.getColumnName(i));
                        String tipo = field.getType().getSimpleName().toLowerCase();
                        Object data = tipo.equals("int") ? cursor.getInt(i) : tipo.equals("double") ? cursor.getDouble(i) : tipo.equals("integer") ? cursor.getInt(i) : tipo.equals("float") ? cursor.getFloat(i) : tipo.equals("long") ? cursor.getLong(i) : tipo.equals("boolean") ? cursor.getInt(i) != 0 : cursor.getString(i);
                        field.set(item, data);
                    }
                }

                values.add(item);
                cursor.moveToNext();
            }

            cursor.close();

        }catch (Exception ex){
            Home.Log("Error: selectViewAll");
            if(Home.debug)ex.printStackTrace();
            // Closes the cursor on the error path too, since the close above is skipped when an
            // exception is thrown.
            if(cursor != null && !cursor.isClosed())cursor.close();
        }

        return values;
    }

    public boolean update() {
        return update(0);
    }

    /**
     * Builds e.g. update Item set "a"=?,"b"=? where id=?. The key is the int field whose value on
     * a freshly constructed instance is -1. With a non-zero zeroIsNull, the field values come from
     * _getData instead of getData.
     */
    public boolean update(int zeroIsNull)
    {
        try {

            if(self.swCount){
                // Counting mode: bumps the DB's size counter and reports success without writing.
                self.size++;
                return true;
            }

            StringBuilder sql = new StringBuilder();
            StringBuilder where = new StringBuilder();
            List<Object> bindArgs = new ArrayList<Object>();
            List<Object> whereArgs = new ArrayList<Object>();

            // a fresh instance: int fields defaulting to -1 mark the key column
            T other = (T)_type.getClass().newInstance();

            List<Typeof> listF = zeroIsNull != 0 ? self._getData(_type) : self.getData(_type);

            sql.append("update ");
            sql.append(_type.getClass().getSimpleName());
            sql.append(" set ");
            where.append(" where ");

            boolean selector = false;

            for(Typeof values : listF)
            {
                boolean isId = false;
                boolean notice = false;

                // Only entries whose type is "int" are checked as key candidates or as null
                // targets.
                if(values.type.toLowerCase().equals("int"))
                {
                    Field field = other.getClass().getDeclaredField(values.name);

                    if(field.get(other)!=null)
                    {
                        if(field.get(other).toString().equals("-1"))
                        {
                            where.append(values.name);
                            where.append("=?");
                            whereArgs.add(String.valueOf(values.value));
                            selector = true;
                            isId = true;
                        }
                    }else{
                        // With zeroIsNull set, a value of "0" or "" on a column whose lowercased
                        // name contains "id" before its end is written as SQL null. Example:
                        // "idCliente" splits into ["", "cliente"], length 2, so it qualifies.
                        // "pagoid" splits into ["pago"], length 1, so it does not.
                        if(zeroIsNull!=0 && (values.value.equals("0") || values.value.equals(""))){
                            if(values.name.toLowerCase().split("id").length > 1){
                                notice = true;
                            }
                        }
                    }
                }

                if(isId == false)
                {
                    sql.append('"' + values.name + '"');
                    sql.append("=");
                    sql.append(notice ? "null" : "?");
                    if(!notice){
                        bindArgs.add(String.valueOf(values.value));
                    }
                    // The separator uses index as the entry's position in listF. With three
                    // entries at 0, 1 and 2, commas follow the first two and a space follows the
                    // last.
                    sql.append(((values.index + 1) < listF.size()) ? "," : " ");
                }else{
                    // When the key is the last entry, the comma left after the previous column is
                    // removed. Example: a, b, id gives set "a"=?,"b"=?, and then the comma is
                    // trimmed before " where".
                    if (values.index + 1 == listF.size()){
                        sql.setLength(sql.length() - 1);
                    }
                }
            }

            String query = sql.toString()+where.toString();

            // Progress is reported before the statement runs, from the DB's total.
            if(self.event!=null)self.event.onProgress(self.toPercent(self.total));

            if(selector){
                // Set values come first and key values last, matching the order of the ? marks in
                // the query.
                bindArgs.addAll(whereArgs);
                self.getDatabase(_type.getClass()).execSQL(query, bindArgs.toArray());
                return true;
            }else{
                // With no key column found, nothing runs and the method returns false.
                Home.Log("Imposible actualizar. Referencia desconocida");
            }

        } catch (Exception ex) {
            Home.Log("Error: update");
            if(Home.debug)ex.printStackTrace();
            return false;
        }

        return false;
    }

    /**
     * type is the full list type, such as a Gson TypeToken type, that the JSON array is decoded
     * into. Each element goes to DB.insert in turn. A failure stops the loop and returns false,
     * while earlier rows stay inserted.
     */
    public boolean insert(String json , Type type)
    {
        try{

            List<T> list = self.gson.fromJson(json , type);

            for(T obj : list)
            {
                self.insert(obj);
            }

        }catch (Exception ex){
            Home.Log("Error: insert");
            if(Home.debug)ex.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean insert(String json){
        try{
            // Decodes one object into this object's class, so it needs the Class constructor.
            T obj = (T)self.gson.fromJson(json , this.type);
            self.insert(obj);
        }catch (Exception ex){
            Home.Log("Error: insert");
            if(Home.debug)ex.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Builds a single string: the first entity goes through toSql and the rest through
     * toSqlValues, joined by commas. The whole string runs once through sqlQuery, and the method
     * returns true whatever happens.
     */
    public boolean insert()
    {
        int number = 0;

        StringBuilder sql = new StringBuilder();

        for(T values : list)
        {
            number ++;
            boolean more = number < list.size();

            if(number == 1){
                sql.append(self.toSql(values)+(more ? ",":""));
            }else{
                sql.append(self.toSqlValues(values)+(more ? ",":""));
            }
        }

        self.sqlQuery(sql.toString());

        return true;
    }

    /**
     * Searches public fields only, inherited ones included. It returns "" when the field is
     * missing, holds null, or reading it fails.
     */
    public String getValue(String field)
    {
        try{
            for (Field f : _type.getClass().getFields()) {
                if(f.getName().equals(field)){
                    String value = f.get(_type)!=null ? f.get(_type).toString(): "";
                    return value;
                }
            }
        }catch (Exception ex){

        }

        return "";
    }

    /**
     * Returns the stored number plus one, e.g. 41 gives 42. It returns 1 when the field holds
     * null, is missing, or is not numeric.
     */
    public int getValueInteger(String field)
    {
        try{
            for (Field f : _type.getClass().getFields()) {
                if(f.getName().equals(field)){
                    int value = f.get(_type)!=null ? Integer.valueOf(f.get(_type).toString())+1 : 1;
                    return value;
                }
            }
        }catch (Exception ex){

        }

        return 1;
    }

    public SpinAdapter createSpinner(String labelName , View view,int Spinner_id, int Layout, int Eyout , final Listener listener){
        // Fills the spinner from every row of the table; the next overload filters rows with a
        // where clause.
        return createSpinner(selectAll() , labelName , view, Spinner_id, Layout, Eyout , listener);
    }

    public SpinAdapter createSpinner(String Where , String labelName , View view,int Spinner_id, int Layout, int Eyout , final Listener listener)
    {
        return createSpinner(selectAll(Where , 0) , labelName , view, Spinner_id, Layout, Eyout , listener);
    }

    public SpinAdapter createSpinner(List<T> list , String labelName , View view, int Spinner_id, int layoutRow, int layoutDrop , final Listener listener)
    {
        // With no view given, the spinner is looked up in the DB's context, which must then be an
        // Activity.
        final Spinner spinner = (Spinner)(view == null ? ((Activity)self.context).findViewById(Spinner_id) : view.findViewById(Spinner_id));

            SpinAdapter spinAdapter =  new SpinAdapter<>(self , layoutRow , list , labelName , type , spinner ) ;

            spinAdapter.setDropDownViewResource(layoutDrop) ;

            spinner.setAdapter(spinAdapter) ;

            // Final copy so the anonymous listener below can use the adapter.
            final SpinAdapter spinAdapter1 = spinAdapter ;

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                    // Choosing the item at position 0 never reaches the listener.
                    if(position != 0)
                    {
                        listener.onChange(spinAdapter1.getItem(position));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

        return spinAdapter ;
    }

    public DB.SpinM createSpinnerM(String labelName , View view,int Spinner_id,int Text_view_id, int Layout, String Tablekey , DB.SpinM.ListenerSelected StringsIds)
    {
        return createSpinnerM(selectAll() , labelName , view, Spinner_id, Text_view_id, Layout, Tablekey , StringsIds);
    }

    public DB.SpinM createSpinnerM(String Where , String labelName , View view,int Spinner_id, int Text_view_id, int Layout, String Tablekey , DB.SpinM.ListenerSelected StringsIds)
    {
        return createSpinnerM(selectAll(Where , 0) , labelName , view, Spinner_id, Text_view_id, Layout, Tablekey , StringsIds);
    }

    /**
     * Looks up the views the same way as createSpinner. A Text_view_id of 0 means no text view,
     * and SpinM gets null for it.
     */
    public DB.SpinM createSpinnerM(List<T> list , String labelName , View view,int Spinner_id, int Text_view_id, int Layout, String Tablekey , DB.SpinM.ListenerSelected StringsIds)
    {
        final SpinnerM spinner = (SpinnerM)(view == null ? ((Activity)self.context).findViewById(Spinner_id) : view.findViewById(Spinner_id));

        Text_view textView = null;

        if(Text_view_id!=0){
            textView = (Text_view) (view == null ? ((Activity)self.context).findViewById(Text_view_id) : view.findViewById(Text_view_id));

        }

        DB.SpinM spinM = new DB.SpinM<>(self.context, textView, Layout, list, labelName, type, spinner, Tablekey, StringsIds);

        return spinM;
    }

    /**
     * Configures the adapter already held by the SpnSearch view with this object's class, then
     * returns that adapter.
     */
    public SpnSearchAdapter createSearchSpinner(String labelName , String tableKey , View view, int view_id , boolean multiselected, SpnSearchAdapter.Listener listener , SpnSearchAdapter.ListenerEmpty listenerEmpty)
    {
        SpnSearch spnSearch = (SpnSearch)(view == null ? ((Activity)self.context).findViewById(view_id) : view.findViewById(view_id));

        spnSearch.adapter.conf(labelName, tableKey , multiselected , type , listener , listenerEmpty);

        return spnSearch.adapter;
    }

    /**
     * Receives the adapter item at the chosen position.
     */
    public interface Listener{
        public void onChange(Object obj);
    }
}
