/*
 * Plain holder of a file's id, name, path and numeric type.
 */
package com.belmetor.carteradigital.libs.file;

public class InfoFile {
    public int idF;
    public String name;
    public String path;
    public int tipo;
}
