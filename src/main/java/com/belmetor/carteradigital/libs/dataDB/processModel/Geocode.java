/*
 * Holds a geocoding result split into address components and parses such a result from JSON. It
 * also normalizes a geocode configuration string. isValid judges a result only by whether address
 * is non-null.
 */
package com.belmetor.carteradigital.libs.dataDB.processModel;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.dataDB.conf.ConfigGeocode;
import com.google.gson.Gson;

@SuppressWarnings("UnnecessaryLocalVariable")
public class Geocode {
    public String address;
    public String latitud;
    public String longitud;
    public String country;
    public String administrative_area_level_1;
    public String administrative_area_level_2;
    public String locality;
    public String route;
    public String street_number;
    public String postal_code;

    public boolean isValid()
    {
        return (this.address!=null);
    }

    /**
     * Parses into the runtime class of this instance. If parsing throws, the receiver itself is
     * returned, so callers get the old values rather than an exception.
     */
    public Geocode newInstance(String r)
    {
        try {
            Gson gson = new Gson();
            Geocode name = gson.fromJson(r, this.getClass());
            return name;
        } catch (Exception e) {
            return this;
        }
    }
    /**
     * Accepts only text that starts with {, unescapes \" sequences, parses the result as
     * ConfigGeocode and serializes it again. Returns null if the text does not start with {, if
     * parsing fails, or if apikey is missing or empty.
     */
    public String getConfig(String c){
        try {
            //S={"apikey":"YOUR_API_KEY","param":[{"alias":"direccion","valor":"si"}]}
            if(c!=null&&c.length()>1&&c.substring(0,1).equals("{")) {
                String json=c.replace("\\\"","\"");
                Gson gson = new Gson();
                ConfigGeocode name = gson.fromJson(json, ConfigGeocode.class);
                if(name!=null&&name.apikey!=null&&!name.apikey.equals(""))
                    return gson.toJson(name);
            }
        } catch (Exception e) {
            if(Home.debug)e.printStackTrace();
            Home.Log("Error: Geocode.getConfig");
        }
        return null;
    }
}
