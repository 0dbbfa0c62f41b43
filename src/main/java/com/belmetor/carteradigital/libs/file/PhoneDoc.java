/*
 * Holds a document's name, URI string and selection flag.
 */
package com.belmetor.carteradigital.libs.file;

import com.belmetor.carteradigital.libs.DB;

public class PhoneDoc extends DB.HP {
    public boolean check;
    public String docUri;
    public String name;
}
