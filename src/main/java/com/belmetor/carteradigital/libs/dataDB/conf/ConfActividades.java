/*
 * Groups activity settings, holding only the collection configuration.
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

public class ConfActividades extends DB.HP {
	public ConfCobro cobro;
}
