/*
 * Holds the app-wide configuration: nested sections for counters, toolbar extensions, security,
 * map, views, management, activities, messaging, printer and bureaus. It also holds numeric flags
 * whose defaults apply on construction. getConf reads the stored instance, and getConfGoogleMap
 * serializes the separately stored map settings to JSON.
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.model.BT_Printer;
import com.google.gson.Gson;

import java.util.List;

public class ConfApp extends DB.HP {
	public List<Counter> counter;
	public List<ToolBarExt> EXT_toolbar;
	public SecurityConfApp security;
	public ConfigGeocode confGoogleMap;
	public int imgEDU 					= 1;
	public int imgPRO 					= 1;
	public int imgADM 					= 1;
	public int imgGI 					= 1;
	public int imgGG 					= 1;
	public int maxTel 					= 8;
	public int minTel 					= 8;
	public int reporteExtend 			= 0;
	public int validPromesa 			= 0;
	public int geoPic 					= 0;
	public int viewGroupAtIndividual 	= 0;
	public int cacheDayDrafts 			= 7;
	public int sizeLengthImg 			= 8192;
	public int agendadosObligatorios 	= 0;

	public String anunciosAction 		= "getAnuncios";

	public int useSwipeGeocode 			= 0;

	public RViewConfApp 	rView;
	public ConfGestion		gestion;
	public ConfActividades 	actividades;

	public Whatsapp whatsapp;

	public int    dontCheckAds = 0;

	public BT_Printer printer;

	public int    autoPayCode 	= 0;
	public String activityTo;

	public String reporteExtendAction;

	public ConfApp() {
	}

	public boolean isAutoPaycode() {
		// Only the value 1 enables it; any other number counts as off.
		return autoPayCode==1;
	}

	public int backNear;

	public List<BuroC> bc;

	public int recomendarRuta;
	public int recomendarPxP;

	public ConfApp getConf() {
		return (ConfApp) select(1);
	}

	public String getConfGoogleMap(){
		try {
			ConfigGeocode c = new ConfigGeocode().getConf();
			// An ID still at -1 after reading means no map settings exist, so the method returns
			// null instead of JSON.
			return c.ID!=-1?new Gson().toJson(c):null;
		} catch (Exception e) {
			// Any exception is logged, with a stack trace only in debug mode, and the method then
			// returns null.
			if (Home.debug) {
				e.printStackTrace();
			}
			Home.Log("Error: getConfGoogleMap");
		}
		return null;
	}
}
