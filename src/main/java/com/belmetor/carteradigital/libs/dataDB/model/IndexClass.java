/*
 * Holds a single row of integer fields, most named after a table or record type of the app, such
 * as FormulariosRS, Pago or HistorialR, plus Counter and CounterData. The class defines no
 * methods, so reads and writes go through the inherited DB.HP helpers.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.libs.DB;

public class IndexClass extends DB.HP {
    public int Counter;
    public int FormulariosRS;
    public int RegistroActividades;
    public int TelefonosCliente;
    public int FileActividad;
    public int PromesasPagoRegistro;
    public int CapacitacionRegistro;
    public int VoBoRegistro;
    public int AcuerdoParticipante;
    public int ConfCobro;
    public int Pago;
    public int DepositosRegistro;
    public int GrupoProspecto;
    public int DocProspecto;
    public int PreguntasRespondidas;
    public int PreguntaObservada;
    public int EncuestaRespondida;
    public int GPSGEO;
    public int DetallePago;
    public int RViewConfApp;
    public int SecurityConfApp;
    public int HistorialR;
    public int CounterData;
    public int ParamToolBar;
    public int ToolBarExt;
    public int FormularioRespondido;
}
