/*
 * Describes a toolbar extension whose key, extra and response lists ParamToolBar.complete fills;
 * getToolBarExt returns all stored rows.
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class ToolBarExt extends DB.HP {
	public int idToolBar = -1;
	public String name;
	public String type;

	public List<ParamToolBar> key, extra, response;

	public List<ToolBarExt> getToolBarExt(){

		return selectAll(1);
	}
}
