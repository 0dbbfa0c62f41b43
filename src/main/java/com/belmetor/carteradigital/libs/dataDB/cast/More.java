/*
 * Bundles a code and name with either a phone list or a toolbar extension; each constructor fills
 * only the fields it takes and leaves the rest null, and the empty one leaves all of them null.
 */
package com.belmetor.carteradigital.libs.dataDB.cast;

import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.conf.ToolBarExt;
import com.belmetor.carteradigital.libs.dataDB.sync.TelefonosCliente;

import java.util.List;

public class More extends DB.HP {
	public String cod;
	public String	 name;
	public List<TelefonosCliente> tels;
	public ToolBarExt 			  toolbar;

	public More() {
	}

	public More(String cod, String name) {
		this.cod  = cod;
		this.name = name;
	}

	public More(String cod, String name, List<TelefonosCliente> tels) {
		this.cod  = cod;
		this.name = name;
		this.tels = tels;
	}

	public More(String cod, String name, ToolBarExt toolbar) {
		this.cod  = cod;
		this.name = name;
		this.toolbar = toolbar;
	}
}
