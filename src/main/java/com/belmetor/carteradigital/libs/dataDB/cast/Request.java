/*
 * Wraps a payload and token; toString clears t, which Gson then omits, and returns the JSON as
 * single-line Base64.
 */
package com.belmetor.carteradigital.libs.dataDB.cast;

import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class Request {
	public String req;
	public String t;
	public String token;
		
	@Override
	public String toString() {
		t = null;
		return android.util.Base64.encodeToString(new Gson().toJson(this).getBytes(StandardCharsets.UTF_8),Base64.DEFAULT).replaceAll("\\n","");
	}
}
