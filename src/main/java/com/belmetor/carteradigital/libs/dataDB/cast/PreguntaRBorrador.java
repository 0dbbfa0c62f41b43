/*
 * Holds one answered question of a draft: the question id, the answer as an id or as text, an
 * observation and two int flags.
 */
package com.belmetor.carteradigital.libs.dataDB.cast;

public class PreguntaRBorrador {
	public int     idPregunta;
	public Integer idRespuesta;
	public String  idRespuestaT;
	public String  observacion;
	public String  idRM;
	public String  d1;
	public int     incorrect;
	public int     readOnly;

	public String b64;
}
