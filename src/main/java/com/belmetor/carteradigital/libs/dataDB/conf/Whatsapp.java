/*
 * Holds messaging texts and a culture setting; getConf reads the stored row, and isValid treats an
 * idW of -1 as unset.
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

public class Whatsapp extends DB.HP{
	public int idW = -1;

	public String CPR;
	public String COB;
	public String CFD;
	
	public String cultureInfo;
	public String infoE;
	
	public Whatsapp getConf() {
		return (Whatsapp) select();
	}

	public String getCountry(String defecto) {
		if (cultureInfo==null) return defecto;
		// Takes the part after the first hyphen, so "es-MX" gives "MX", while "es" or a null
		// cultureInfo gives defecto.
		String array[] = cultureInfo.split("-");
		return array.length>1?array[1]:defecto;
	}

	public boolean isValid() {
		return idW!=-1;
	}
}
