/*
 * Holds map settings such as the API key, zoom and control toggles; ConfApp treats an ID of -1 as
 * no stored settings.
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

public class ConfigGeocode extends DB.HP{
	public int ID = -1;

	public String apikey;
	public int zoom;

	public boolean streetViewControl;
	public boolean mapTypeControl;
	public boolean zoomControl;

	public ConfigGeocode getConf() {
		return (ConfigGeocode) select(1);
	}
}
