/*
 * Holds collection settings, currency and installment payment, and reads the stored row through
 * select(1).
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

public class ConfCobro extends DB.HP {
	public int    idCobro = -1;

	public String moneda;
	public String pagoCuota;

	public ConfCobro getConfCobro(){
		return (ConfCobro) select(1);
	}
}
