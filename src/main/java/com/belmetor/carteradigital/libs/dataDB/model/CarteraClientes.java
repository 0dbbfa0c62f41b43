/*
 * Holds one client's credit-portfolio row and reaches storage through the inherited select,
 * selectAll, selectCount and update calls, building where clauses from ids. Extra client data
 * lives in result as a JSON list of InfoCliente: saveExtra writes it, getExtra parses it and
 * findValue can fall back to it. updateGEO, setValue and saveExtra change fields and then call
 * update, while setAlDia only computes flags and saves nothing.
 */
package com.belmetor.carteradigital.libs.dataDB.model;

import com.belmetor.carteradigital.Home;
import com.belmetor.carteradigital.libs.DB;
import com.belmetor.carteradigital.libs.dataDB.processModel.InfoCliente;
import com.belmetor.carteradigital.libs.dataDB.sync.GPSGEO;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CarteraClientes extends DB.HP {

    public int idCredito = -1;
    public String codigoCliente, cliente, referencia, telefono;
    public Integer DUG, idGrupoAdesco, idCliente, idOrganizacion;
    public String UG, tipoSeguimiento, fechaVencimiento,fechaCancelacion, lineaCredito, fechaVisita, ultimaFechaPago, popup, latitud, longitud, latitudNegocio, longitudNegocio, direccion, result, actividadVisita;
    public int promesas, diasPromesa, desembolso, diasDesembolso, diasCapitalMora, seguimiento, diasUltimoSeguimiento, diasDesertado, diasPorDesertar, diasVisita,
            docCliente, alDia, indexP, prioridad, enMora, porDesertar, renovacion, agendado, desertado, saneado, vencimiento, diasPrioridad, visita, visitaPopup, prioridadAgencia, diasPrioridadAgencia, cobroPreventivo, cuotaVenceHoy, gestionado,
            pendienteCasa, pendienteNegocio, titular;
    public double deudaTotal, capitalMora, pagoParaEstarAlDia, valorCuota;
    public ProspectoCredito prospectoC;
    public List<GEO_Pic> geoPic;
    public String fechaDesercion;
    public Integer etapaDesertado, etapaSeguimiento;

    public String table_ext;

    public CarteraClientes() {

    }

    public CarteraClientes getCC(Integer idCredito, int type) {
        String where = "where idCredito=" + idCredito;
        return (CarteraClientes) select(where, type);
    }

    /**
     * isCasa picks the home pair, otherwise the business pair; the other pair keeps its values and
     * the whole row is saved.
     */
    public void updateGEO(GPSGEO gpsgeo) {
        if (gpsgeo.isCasa()) {
            this.latitud = gpsgeo.latitud;
            this.longitud = gpsgeo.longitud;
        } else {
            this.latitudNegocio = gpsgeo.latitud;
            this.longitudNegocio = gpsgeo.longitud;
        }
        update();
    }

    /**
     * Yields an empty list when result is null or empty, or when parsing throws, which is logged.
     */
    public List<InfoCliente> getExtra() {
        List<InfoCliente> info = new ArrayList<>();
        if (result != null && !result.equals("")) {
            try {
                Gson gson = new Gson();
                Type listType = new TypeToken<ArrayList<InfoCliente>>() {
                }.getType();
                info = gson.fromJson(result, listType);
            } catch (Exception e) {
                Home.Log("Error:getExtra");
            }
        }
        return info;
    }

    /**
     * Scans the extra list only when getValue gives an empty string and extra is true; the first
     * matching entry wins, else the empty value comes back.
     */
    public String findValue(String campo, boolean extra) {
        String valor = getValue(campo);
        if (valor.equals("") && extra) {
            List<InfoCliente> info = getExtra();
            for (InfoCliente infoCliente : info) {
                if (infoCliente.alias.equals("name")) {
                    valor = infoCliente.valor;
                    break;
                }
            }
        }
        return valor;
    }

    public void setValue(String campo, String valor, boolean update) {
        try {
            // getDeclaredField sees only fields declared in the runtime class, so inherited or
            // unknown names end in the catch.
            Field field = getClass().getDeclaredField(campo);
            // Lowercasing lets int and Integer share a branch: setValue("diasVisita", "7", true)
            // parses 7, sets it and saves; a non-numeric value throws, leaving the field unchanged
            // and unsaved.
            String type = field.getType().getSimpleName().toLowerCase();
            Object object = valor;
            if (type.equals("int") || type.equals("integer")) {
                object = Integer.valueOf(valor);
            } else if (type.equals("double")) {
                object = Double.valueOf(valor);
            }
            field.set(this, object);
            if (update) {
                this.update();
            }
        } catch (Exception e) {
            Home.Log("Error:setValue");
        }
    }

    /**
     * Replaces result with the JSON of info, the format getExtra reads back.
     */
    public void saveExtra(List<InfoCliente> info) {
        Gson gson = new Gson();
        result = gson.toJson(info);
        update();
    }

    /**
     * enMora is only raised from 0 to 1 when diasCapitalMora is positive, never lowered here.
     * alDia is 1 only if all nine flags are 0; for example diasCapitalMora 3 gives enMora 1 and so
     * alDia 0.
     */
    public void setAlDia() {

        if (enMora == 0) {
            enMora = 0;
            if (diasCapitalMora > 0)
                enMora = 1;
        }

        if (enMora == 0 && cobroPreventivo == 0 && desembolso == 0 && porDesertar == 0 && seguimiento == 0
                && renovacion == 0 && desertado == 0 && vencimiento == 0 && saneado == 0)
            alDia = 1;
        else
            alDia = 0;
    }

    public int countByOrg(int id) {
        String where = "where idOrganizacion=" + id;
        return selectCount(where);
    }

    public int countByGru(int id) {
        String where = "where idGrupoAdesco=" + id;
        return selectCount(where);
    }

    public CarteraClientes getCarteraClientes_cliente(int id) {
        String where = "where idCliente=" + id;
        return (CarteraClientes) select(where);
    }

    public List<CarteraClientes> getCarteraClientes_G(int id) {
        String where = "where idGrupoAdesco=" + id;
        return selectAll(where);
    }

    public List<CarteraClientes> getCarteraClientes_Titular() {
        String where = "where titular=1 order by cliente";
        return selectAll(where);
    }
}
