/*
 * Holds one item of a counter, with a code, a name and a due-today value, and selects the items
 * whose idCounter matches the given id.
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class CounterData extends DB.HP {
	public int idCD = -1;

	public Integer idCounter;
	public String codigo;
	public Integer venceHoy;
	public String name;

	public List<CounterData> getCounterData(int idCounter){
		return selectAll("where idCounter="+idCounter,1);
	}
}
