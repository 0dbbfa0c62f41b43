/*
 * Builds an image request in two steps: prepare encrypts the ImageSend with AES under a key
 * derived from sid and clears the source fields. toString then adjusts b64 and encodes the object
 * as Gson JSON in Base64, so prepare must run first.
 */
package com.belmetor.carteradigital.libs.dataDB.cast;

import android.util.Base64;

import com.belmetor.carteradigital.libs.AES;
import com.belmetor.carteradigital.libs.dataDB.processModel.ImageSend;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;

public class ReqImg {
	public String       sid,t,token;
	public int          n;
	public String       b64;
	public String       req;
	public ImageSend    u;

	/** Repeats the sid until it fills a 32-character key. */
	private String SID() {
		String r = "";
		// For example, sid "abc123" repeats six times to 36 characters and is cut to 32; an empty
		// sid never lengthens r.
		while (r.length()<32)
			r=r+sid;

		return r.substring(0,32);
	}

	
	public void prepare() {
		req	= AES.encryptE(u.toString(),this.SID());
		// Gson leaves out null fields, so u, sid and t do not reach the JSON.
		u = null;
		sid = null;
		t = null;
	}

	@Override
	public String toString() {
		// Each call appends the first five characters again, so "ABCDEFG" becomes "ABCDEFGABCDE".
		if (b64.length()>5)
			b64 = b64 + b64.substring(0,5);

		// Unlike the other requests, this keeps the line breaks that Base64.DEFAULT inserts.
		return android.util.Base64.encodeToString(new Gson().toJson(this).getBytes(StandardCharsets.UTF_8),Base64.DEFAULT);
	}
}
