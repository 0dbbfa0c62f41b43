/*
 * Record type stored through DB.HP; Upload loads every row into its vobo list and deletes each row
 * once sent.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

import java.util.List;

public class VoBoRegistro extends DB.HP {

    public Integer idRegistroActividad;

    public int idVoBo = -1;
    public Integer idCredito;
    public Integer idTipo;
    public Integer idGrupoAdesco ;
    public int integrantes;
    public String hora;
    public double monto;
    public String fecha;

    /**
     * Looks up the row whose idRegistroActividad equals idR.
     */
    public VoBoRegistro getVoBoR(int idR){ return (VoBoRegistro) select("where idRegistroActividad="+ idR,1); }

    public List<VoBoRegistro> getAll(){ return selectAll(1); }
}
