/*
 * Wraps either a Gson JsonObject or a JsonArray and gives typed getters that catch every lookup or
 * conversion failure and return a default: "", 0, an empty object or an empty array. Callers can
 * read nested responses without null checks. createSpinner turns an array of objects under a key
 * into spinner items holding an id, a label and the source object, then passes them to the
 * inherited spinner builder.
 */
package com.belmetor.carteradigital.libs;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.R;
import com.belmetor.carteradigital.libs.adapters.SpinAdapter;
import com.belmetor.carteradigital.libs.confDB.Execute;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class gson_Object {
    private JsonObject jsonObject;
    private JsonArray jsonArray;

    /**
     * With nothing wrapped, jsonObject is null, so every getter falls back to its default.
     */
    public gson_Object(){

    }

    public gson_Object(JsonObject data){
        jsonObject = data;
    }

    public gson_Object(Object data){
        jsonObject = (JsonObject)data;
    }

    public gson_Object(JsonArray data){
        jsonArray = data;
    }

    public void print(){
        Gson gson = new Gson();
        Home.Print(gson.toJson(jsonObject != null ? jsonObject : jsonArray));
    }

    /**
     * A missing key makes get return null, and the exception that follows is caught, so the result
     * is "".
     */
    public String getString(String key){
        try {
            return this.jsonObject.get(key).getAsString();
        }catch (Exception e){
            return "";
        }
    }

    public int getInt(String key){
        try {
            return this.jsonObject.get(key).getAsInt();
        }catch (Exception e){
            return 0;
        }
    }

    public double getDouble(String key){
        try {
            return this.jsonObject.get(key).getAsDouble();
        }catch (Exception e){
            return 0;
        }
    }

    public JsonObject getObject(String key){
        try {
            return this.jsonObject.get(key).getAsJsonObject();
        }catch (Exception e){
            return new JsonObject();
        }
    }


    public gson_Object getGObject(String key){
        try {
            return new gson_Object(this.jsonObject.get(key).getAsJsonObject());
        }catch (Exception e){
            return new gson_Object();
        }
    }

    /**
     * A missing key can come back as null rather than throwing, which is why createSpinner checks
     * for null.
     */
    public JsonArray getArray(String key){
        try {
            return this.jsonObject.getAsJsonArray(key);
        }catch (Exception e){
            return new JsonArray();
        }
    }

    public JsonArray getArray(String key,String key2){
        try {
            return this.jsonObject.get(key).getAsJsonObject().getAsJsonArray(key2);
        }catch (Exception e){
            return new JsonArray();
        }
    }


    /**
     * Serializes the object if one is wrapped, otherwise the array.
     */
    @Override
    public String toString(){
        Gson gson = new Gson();
        return gson.toJson(jsonObject != null ? jsonObject : jsonArray);
    }

    /**
     * Each array element must be a JSON object, because that conversion is not caught here. A
     * missing id field becomes 0 and a missing label becomes "". The string "label" passed below
     * names the item field shown in the spinner.
     */
    public SpinAdapter createSpinner(int idSpinner,String array,String id,String label,String prompt, Execute.Listener selected){
        JsonArray array_data = this.getArray(array);
        if (array_data == null){
            array_data = new JsonArray();
        }
        List lists = new ArrayList<>();
        for (int a=0;a < array_data.size();a++){
            gson_spinner gs = new gson_spinner();
            gs.obj = new gson_Object(array_data.get(a).getAsJsonObject());
            gs.id = gs.obj.getInt(id);
            gs.label = gs.obj.getString(label);
            lists.add(gs);
        }

        SpinAdapter spinListSpin = new gson_spinner().createSpinner(lists,idSpinner,R.layout.spinner_cuota,R.layout.default_drop_down,"label",selected);
        return spinListSpin.setPrompt(prompt).setHint(prompt);
    }


    /**
     * One spinner row. It extends DB.HP so that its createSpinner can be called on these items.
     */
    private static class gson_spinner extends DB.HP{
        gson_Object obj;
        int id;
        String label;
    }
}
