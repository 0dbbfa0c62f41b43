/*
 * Reply to a session request: an error code and message starting at ServidorNoResponde, plus the
 * session id, a token and the token id.
 */
package com.belmetor.carteradigital.libs.dataDB.responses;

import com.belmetor.carteradigital.libs.Data;

public class ResponseSession {
    public int error = Data.TypeError.ServidorNoResponde.getValue();
    public String message = Data.TypeError.ServidorNoResponde.getMsg();
    public String sessionid;
    public String token;
    public int idToken;
}
