/*
 * Holds one label and value choice for a bureau parameter, and selects all options whose idParam
 * matches the given id.
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class BuroParamOption extends DB.HP {
	public int idBPO = -1;

	public Integer idParam;
	public String label;
	public String value;

	public List<BuroParamOption> getBuroParamOption(int idParam) {
		return selectAll("where idParam="+idParam,1);
	}
}
