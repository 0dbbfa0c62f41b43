/*
 * Loads every bureau row and fills each one's parameter list, which in turn loads its options, so
 * one call builds the full three-level tree.
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class BuroC extends DB.HP {
	public int idBuro = -1;

	public String title;
	public String action;
	public String token;
	public int tipoConsulta;
	public List<BuroParam> data;

	public List<BuroC> getBuros() {
		List<BuroC> S = selectAll(1);
		for (BuroC e : S) {
			e.data = new BuroParam().getBuroParams(e.idBuro);
		}
		return S;
	}
}
