/*
 * Holds one parameter of a toolbar extension, where type 1, 2 or 3 files it as key, extra or
 * response. complete fills the three lists of a ToolBarExt, running one query per type filtered by
 * that toolbar's idToolBar.
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class ParamToolBar extends DB.HP {
	public int idParam = -1;
	public int idToolBar;
	public String alias;
	public String name;
	public int type;
	public String path;
	public String value;

	/*
	1 key
	2 extra
	3 response
	 */

	public void complete(ToolBarExt toolBarExt) {
		toolBarExt.key = getKey(toolBarExt.idToolBar);
		toolBarExt.extra = getExtra(toolBarExt.idToolBar);
		toolBarExt.response = getResponse(toolBarExt.idToolBar);
	}
	private List<ParamToolBar> getKey(int idToolBar){
		// Rows with a type other than 1 to 3 end up in none of the lists.
		return selectAll("where type=1 and idToolBar="+idToolBar, 1);
	}
	private List<ParamToolBar> getExtra(int idToolBar){
		return selectAll("where type=2 and idToolBar="+idToolBar, 1);
	}
	private List<ParamToolBar> getResponse(int idToolBar){
		return selectAll("where type=3 and idToolBar="+idToolBar, 1);
	}
}
