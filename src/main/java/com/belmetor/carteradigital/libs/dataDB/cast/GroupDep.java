/*
 * Groups question dependencies under an index with a check flag; both constructors create an empty
 * list, and the second also stores the index and adds a first dependency.
 */
package com.belmetor.carteradigital.libs.dataDB.cast;

import com.belmetor.carteradigital.libs.dataDB.model.DependeciaPregunta;

import java.util.ArrayList;
import java.util.List;

public class GroupDep {

	public List<DependeciaPregunta> ls;
	public int                      indexG;
	public boolean                  check;

	public GroupDep() {
		ls = new ArrayList<>();
	}

	public GroupDep(int indexG, DependeciaPregunta dep) {
		ls = new ArrayList<>();
		this.indexG = indexG;
		ls.add(dep);
	}
}
