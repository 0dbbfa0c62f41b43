/*
 * Announcement record on the DB.HP base, with a title, text, link and image URLs, a date kept both
 * as a Date and as text, and sticky and empresa integers.
 */
package com.belmetor.carteradigital.libs.dataDB.processModel;

import com.belmetor.carteradigital.libs.DB;

import java.util.Date;

public class Anuncio extends DB.HP
{
    public int idAnuncio;
    public String descripcion;
    public String titulo;
    public String urlLink;
    public String urlImagen;
    public Date fecha;
    public String fechaIn;
    public int sticky;
    public int empresa;
}
