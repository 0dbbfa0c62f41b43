/*
 * Describes one input parameter of a bureau, required by default; getBuroParams selects the rows
 * whose idBuro matches and attaches each row's options by idParam.
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class BuroParam extends DB.HP {
	public int idParam = -1;

	public Integer idBuro;
	public String name;
	public String alias;

	public int required = 1;
	public String type;

	public String format;
	public List<BuroParamOption> options;

	public List<BuroParam> getBuroParams(int buro) {
		List<BuroParam> S = selectAll("where idBuro="+buro,1);
		for (BuroParam e : S) {
			// This runs one options query per parameter.
			e.options = new BuroParamOption().getBuroParamOption(e.idParam);
		}
		return S;
	}
}
