/*
 * Serializes itself to Gson JSON and then to single-line Base64; toString first replaces a and b
 * with Base64 of slices of b, while toString2 encodes the fields as they stand.
 */
package com.belmetor.carteradigital.libs.dataDB.cast;

import android.util.Base64;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class ReqEmpresa {
	public String a, b, c;

	@Override
	public String toString() {
		// Requires b to have at least ten characters, so b "ABCDEFGHIJK" gives a "QUI=" from "AB"
		// and b "Sg==" from "J". Because b then holds only four characters, toString works once
		// per instance.
		a = android.util.Base64.encodeToString(b.substring(0, 2).getBytes(StandardCharsets.UTF_8),Base64.DEFAULT).replaceAll("\\n","");
		b = android.util.Base64.encodeToString(b.substring(9, 10).getBytes(StandardCharsets.UTF_8),Base64.DEFAULT).replaceAll("\\n","");

		return android.util.Base64.encodeToString(new Gson().toJson(this).getBytes(StandardCharsets.UTF_8),Base64.DEFAULT).replaceAll("\\n","");
	}

	public String toString2() {
		return android.util.Base64.encodeToString(new Gson().toJson(this).getBytes(StandardCharsets.UTF_8),Base64.DEFAULT).replaceAll("\\n","");
	}
}
