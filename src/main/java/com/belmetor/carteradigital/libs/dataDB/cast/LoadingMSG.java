/*
 * Holds loading messages read from an Android string-array resource, with optional progress
 * counters and a flag for percentage display.
 */
package com.belmetor.carteradigital.libs.dataDB.cast;

import android.content.Context;

public class LoadingMSG {
	public String[]	msgs;
	public Integer  i;
	public Integer  n;	
	public boolean 	percentage;
	
	public LoadingMSG() {
	}

	public LoadingMSG(Context ctx, int msg) {
		msgs = ctx.getResources().getStringArray(msg);
		percentage = false;
	}

	public LoadingMSG(Context ctx, int msg, boolean Percentage) {
		msgs = ctx.getResources().getStringArray(msg);
		percentage = Percentage;
	}

	/**
	 * Passing current and total always turns percentage on, for example 3 of 10; the other
	 * constructors leave i and n null.
	 */
	public LoadingMSG(Context ctx, int msg, Integer current, Integer total) {
		msgs = ctx.getResources().getStringArray(msg);

		this.i 	= current;
		this.n 		= total;
		percentage 		= true;
	}
}
