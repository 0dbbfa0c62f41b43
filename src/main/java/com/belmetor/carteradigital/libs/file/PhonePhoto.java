/*
 * Holds a photo's name, URI string and selection flag.
 */
package com.belmetor.carteradigital.libs.file;

import com.belmetor.carteradigital.libs.DB;

public class PhonePhoto extends DB.HP {
    public boolean check;
    public String name;
    public String photoUri;
}
