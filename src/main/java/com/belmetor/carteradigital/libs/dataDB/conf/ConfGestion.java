/*
 * Holds management settings, with lockByCall on by default, and reads the stored row through
 * select(1).
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

public class ConfGestion extends DB.HP{
	public int    idConfGestion = -1;

	public int    lockByCall = 1;

	public ConfGestion getConfGestion(){
		return (ConfGestion) select(1);
	}
}
