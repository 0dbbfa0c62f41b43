/*
 * Holds security settings, a single clearRam value, and reads the stored row through select(1).
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

public class SecurityConfApp extends DB.HP {
	public int idSecurityCA = -1;

	public int clearRam;

	public SecurityConfApp(){
	}
	
	public SecurityConfApp getConfSecurity() {
		return (SecurityConfApp) select(1);
	}
}
