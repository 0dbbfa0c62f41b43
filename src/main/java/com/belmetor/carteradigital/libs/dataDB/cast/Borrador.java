/*
 * Holds a draft form's identifiers, header, date and answered questions, as a subclass of DB.HP.
 */
package com.belmetor.carteradigital.libs.dataDB.cast;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class Borrador extends DB.HP {
	public Integer idFormulario;
	public String  encabezado;
	public String  fecharBorrador;
	public Integer idProspecto;
	public Integer idCredito;
	public Integer idEncuesta;
	public List<PreguntaRBorrador> preguntas;
	public String title;
	public String d1,d2,d3;

	public int _new;

	public String getTitle() {
		// With title null, encabezado "Visita" and fecharBorrador "X" give "Visita-(X)", and a
		// null part prints as "null".
		return title==null?encabezado+"-("+fecharBorrador+")":title;
	}
}
