/*
 * Carries either a table or a list of client records; each constructor sets only one of the two
 * fields and leaves the other null.
 */
package com.belmetor.carteradigital.libs.dataDB.cast;

import com.belmetor.carteradigital.libs.dataDB.processModel.InfoCliente;
import com.belmetor.carteradigital.libs.dataDB.processModel.Table;

import java.util.List;

public class CateVerInfo {
	public Table            tabla;
	public List<InfoCliente> li;

	public CateVerInfo(List<InfoCliente> clients)
	{
		this.li=clients;
	}

	public CateVerInfo(Table tabla)
	{
		this.tabla=tabla;
	}
}
