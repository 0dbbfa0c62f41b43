/*
 * Plain holder for a survey submission: survey and prospect ids, a code, coordinates as text, a
 * score, a rejection value and the answered forms.
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.dataDB.sync.FormularioRespondido;

import java.util.List;

public class GE_D4 {
	public int                     idEncuesta, prospecto;
	public String                  codigo, latitud, longitud;
	public double                  puntosP								;
	public Integer                 rechazado;
	public List<FormularioRespondido> formularios;

	public GE_D4(){}
}
