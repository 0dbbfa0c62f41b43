/*
 * Gathers the locally stored records that are waiting to be sent into one object, which Gson turns
 * into the upload JSON, and afterwards clears or resets those records. confInfoTransaction builds
 * the user identity first, which also repacks survey forms into activity records through confD4.
 * It then loads each kind of record, setting empty lists to null so that Gson leaves them out by
 * default. deleteR works on the same lists, so it must follow confInfoTransaction on the same
 * instance: it copies coordinates onto file rows, deletes sent rows and writes a history row for
 * each activity.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.Data;
import com.belmetor.carteradigital.libs.dataDB.conf.GE_D4;
import com.belmetor.carteradigital.libs.dataDB.model.CarteraClientes;
import com.belmetor.carteradigital.libs.dataDB.model.Fiador;
import com.belmetor.carteradigital.libs.dataDB.model.FormulariosRS;
import com.belmetor.carteradigital.libs.dataDB.model.GruposEncuesta;
import com.belmetor.carteradigital.libs.dataDB.model.HistorialR;
import com.belmetor.carteradigital.libs.dataDB.model.PreguntaObservada;
import com.belmetor.carteradigital.libs.dataDB.model.Prospecto;
import com.belmetor.carteradigital.libs.dataDB.model.Usuario;
import com.belmetor.carteradigital.libs.dataDB.processModel.UsuarioAPP;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class Upload {
    /**
     * Each list holds the rows read by confInfoTransaction, or null when there were none.
     */
    private List<TelefonosCliente> telefonosCliente;
    private List<Fiador> fiadores;
    private List<RegistroActividades> registroActividades;
    private List<GrupoProspecto> gruposProspecto;
    private List<GrupoFinalizar> gruposAdesco;
    private List<ProspectosRechazados> rechazados;
    private List<GPSGEO> gpsgeo;
    private List<GrupoGEO> gruposGEO;
    private List<ClienteDireccion> direcciones;
    private List<FormularioRespondido> formularios;
    private List<PreguntasRespondidas> respuestas;
    private List<PreguntaObservada> observaciones;
    private List<EncuestaRespondida> encuestas;
    private List<FileActividad> imagenes;
    private List<Pago> pagos;
    private List<VoBoRegistro> vobo;
    private List<DepositosRegistro> depositos;
    private List<DetallePago> detallePagos;
    private List<PromesasPagoRegistro> promesas;
    private List<CapacitacionRegistro> capacitaciones;
    /**
     * Filled by getPreguntasOR(true), while observaciones uses false; the two lists are prepared
     * the same way.
     */
    private List<PreguntaObservada> respuestasApi;
    private List<AcuerdoParticipante> acuerdos;
    /**
     * Built by confUsuario from the stored user and the device values in Data.
     */
    private UsuarioAPP usuario;
    /**
     * Stays false unless confInfoSocket sets it.
     */
    public boolean parcial;
    // Serialized by Gson under these exact field names
    public boolean G;
    public boolean I;

    /**
     * When sinImagenes is true, file records are added with their b64 blanked; when false,
     * imagenes keeps whatever it held before, which is null on a new instance.
     */
    public void confInfoTransaction(Data data, boolean sinImagenes){
        // Must run first: confUsuario calls confD4, which may delete answered forms and surveys
        // and rewrite activity d4 data before the lists below are read.
        confUsuario(data);

        TelefonosCliente telefonosCliente = new TelefonosCliente();
        this.telefonosCliente = telefonosCliente.getAll();
        // An empty list becomes null, so Gson omits the key and isEmpty treats this kind of record
        // as absent.
        if(this.telefonosCliente.size() == 0) this.telefonosCliente = null;

        GrupoProspecto gruposProspecto = new GrupoProspecto();
        this.gruposProspecto = gruposProspecto.getAll();
        if(this.gruposProspecto.size() == 0) this.gruposProspecto = null;

        RegistroActividades registroActividades = new RegistroActividades();
        // Reloaded here because confD4 ends by setting this field to null.
        this.registroActividades = registroActividades.getAll();
        if(this.registroActividades.size() == 0) this.registroActividades = null;

        GrupoFinalizar gruposFinalizar = new GrupoFinalizar();
        this.gruposAdesco = gruposFinalizar.getAll();
        if(this.gruposAdesco.size() == 0) this.gruposAdesco = null;

        ProspectosRechazados pr = new ProspectosRechazados();
        this.rechazados = pr.getAll();
        if(this.rechazados.size() == 0) this.rechazados = null;

        Fiador f = new Fiador();
        this.fiadores = f.getAllChange();
        if(this.fiadores.size() == 0) this.fiadores = null;

        GrupoGEO gpg = new GrupoGEO();
        this.gruposGEO = gpg.getAll();
        if(this.gruposGEO.size() == 0) this.gruposGEO = null;

        PromesasPagoRegistro ppr = new PromesasPagoRegistro();
        this.promesas = ppr.getAll();
        if(this.promesas.size() == 0) this.promesas = null;

        DetallePago dp = new DetallePago();
        this.detallePagos = dp.getAll();
        if(this.detallePagos.size() == 0) this.detallePagos = null;

        Pago p = new Pago();
        this.pagos = p.getAll();
        if(this.pagos.size() == 0) this.pagos = null;

        CapacitacionRegistro cap = new CapacitacionRegistro();
        this.capacitaciones = cap.getAll();
        if(this.capacitaciones.size() == 0) this.capacitaciones = null;

        VoBoRegistro vob = new VoBoRegistro();
        this.vobo = vob.getAll();
        if(this.vobo.size() == 0) this.vobo = null;

        DepositosRegistro dr = new DepositosRegistro();
        this.depositos = dr.getAll();
        if(this.depositos.size() == 0) this.depositos = null;

        EncuestaRespondida encuestaRespondida = new EncuestaRespondida();
        encuestas = encuestaRespondida.getAll();
        if(encuestas.size() == 0) {
            encuestas = null;
        }

        AcuerdoParticipante ap = new AcuerdoParticipante();
        acuerdos = ap.getAll();
        if(acuerdos.size() == 0) acuerdos = null;

        GPSGEO gpsg = new GPSGEO();
        this.gpsgeo = gpsg.getAll();
        if(this.gpsgeo.size() == 0) this.gpsgeo = null;

        FormularioRespondido fr = new FormularioRespondido();
        this.formularios = fr.getAll();
        // Each form read here is set to enviado = 1 and saved at once, when the data is gathered
        // rather than in deleteR.
        if(this.formularios.size()==0) {
            this.formularios = null;
        }else{
            for(FormularioRespondido f_ : this.formularios){
                f_.enviado = 1;
                f_.update();
            }
        }

        if(sinImagenes){
            FileActividad m = new FileActividad();
            this.imagenes = m.getAll();
            // Only the in-memory copies are blanked, since update is not called, so the payload
            // carries the file details without their content.
            for(FileActividad f_ : imagenes) f_.b64 = "";
            if(this.imagenes.size() == 0) this.imagenes = null;
        }

        PreguntasRespondidas pr_ = new PreguntasRespondidas();
        respuestas = pr_.getAll();
        // A blank api becomes null, so Gson drops that field for the answer.
        for(PreguntasRespondidas r : respuestas) r.api = r.api.equals("") ? null : r.api;
        if(respuestas.size() == 0){
            respuestas = null;
        }

        PreguntaObservada po = new PreguntaObservada();
        this.observaciones = po.getPreguntasOR(false);
        for(PreguntaObservada r : this.observaciones){
            // _api is cleared so it is left out of the JSON, and a blank api becomes null as with
            // the answers above.
            r._api = null;
            r.api = r.api.equals("") ? null : r.api;
        }
        if(this.observaciones.size() == 0) this.observaciones = null;

        PreguntaObservada po_ = new PreguntaObservada();
        this.respuestasApi = po_.getPreguntasOR(true);
        for(PreguntaObservada r : this.respuestasApi){
            r._api = null;
            r.api = r.api.equals("") ? null : r.api;
        }
        if(this.respuestasApi.size() == 0) this.respuestasApi = null;
    }

    /**
     * Gathers the same data as confInfoTransaction but never includes file records, and flags the
     * payload as partial.
     */
    public void confInfoSocket(Data data){
        parcial = true;

        confInfoTransaction(data, false);
    }

    /**
     * For each activity that has surveys, it parses the stored d4 JSON and copies survey values
     * into it. For each survey group, answered forms matching the group's form ids are moved into
     * frDelete. When a group is only partly answered, those forms and their answers are deleted
     * from the database and kept inside d4.formularios instead. Surveys left with no forms are
     * deleted, and d4 is saved only when forms were moved.
     */
    private void confD4(){
        RegistroActividades rr = new RegistroActividades();
        registroActividades = rr.getAll_Encuestas();
        if(registroActividades.size() == 0){
            registroActividades = null;
            return;
        }
        for(RegistroActividades ra : registroActividades){
            GE_D4 d4 = null;
            // Unreadable JSON is ignored and handled like missing data, so a new GE_D4 is started
            // for the activity's survey.
            try{ d4 = new Gson().fromJson(ra.d4, GE_D4.class);}catch(Exception ignored){}
            if(d4 == null){
                d4 = new GE_D4();
                d4.idEncuesta = ra.idEncuesta;
            }
            if(d4.formularios == null) d4.formularios = new ArrayList<>();
            EncuestaRespondida er = new EncuestaRespondida();
            ra.encuestas = er.getAll("where idRegistroActividad=" + ra.idRegistroActividad);
            for(EncuestaRespondida e : ra.encuestas){
                // These values are overwritten for each survey, so the last survey of the activity
                // decides them.
                d4.codigo = e.codigo;
                d4.latitud = e.latitud;
                d4.longitud = e.longitud;
                d4.puntosP = e.puntosP;
                d4.prospecto = e.prospecto;
                d4.rechazado = e.rechazado;
                e.formularios = (new FormularioRespondido()).getFormulariosR_ER(e.idEncuestaR, 1);
                GruposEncuesta ge = new GruposEncuesta();
                List<GruposEncuesta> grupos = ge.getGruposEncuestaByEncuesta(e.idEncuesta);
                // A survey with no groups is skipped, and its deletion check with it; the
                // remaining surveys of this activity are still processed.
                if(grupos.size() == 0) continue;
                for(GruposEncuesta g : grupos){
                    g.setConfN();
                    for(Integer idFormulario : g.formulario) {
                        for(FormularioRespondido f : e.formularios){
                            if(f.idFormulario.equals(idFormulario)){
                                // Removing from the list inside the for-each is followed by an
                                // immediate break, so iteration never resumes on the changed list;
                                // each form id claims at most one form.
                                e.formularios.remove(f);
                                g.frDelete.add(f);
                                break;
                            }
                        }
                    }
                    // For example, a group with form ids [3, 5, 7] where only forms 3 and 5 were
                    // answered gives 2 < 3, so both move into d4; if all three were answered,
                    // nothing moves.
                    if(g.frDelete.size() < g.formulario.size()) {
                        for(FormularioRespondido f : g.frDelete){
                            f.respuestas = (new PreguntasRespondidas()).getPreguntasR_FR(f.idFormularioR,1);
                            for(PreguntasRespondidas pr: f.respuestas){
                                pr.delete();
                                // The database rows are deleted, but the objects stay in d4 with
                                // ids reset to -1 and parent links set to null, and the answers
                                // stay attached through f.respuestas.
                                pr.idPreguntaR = -1;
                                pr.idFormularioR = null;
                            }
                            f.delete();
                            f.idFormularioR = -1;
                            f.idEncuestaR = null;
                            d4.formularios.add(f);
                        }
                    }
                }
                // Counted after the deletions above, so a survey whose forms all moved into d4 is
                // deleted as well.
                if((new FormularioRespondido()).count(e.idEncuestaR) == 0){
                    e.delete();
                }
            }
            // Otherwise ra.d4 is left as stored.
            if(d4.formularios.size() > 0){
                ra.d4 = new Gson().toJson(d4);
                ra.update();
            }
        }
        // Cleared so that only the full activity list loaded later by confInfoTransaction is sent
        // and later deleted.
        registroActividades = null;
    }

    /**
     * Takes idGestor from the stored user and IMEI and serial from Data, then runs confD4, so
     * every confInfoTransaction call repacks survey forms.
     */
    private void confUsuario(Data data){
        usuario = new UsuarioAPP();
        Usuario u = new Usuario();
        u = u.getUsuario();

        usuario.idGestor = u.idGestor;
        usuario.IMEI = data.getIMEI();
        usuario.UID = data.getSerial();
        confD4();
    }

    /**
     * Looks at these eight lists only, so a payload holding only payments, surveys, forms or other
     * lists still counts as empty.
     */
    public boolean isEmpty(){
        return telefonosCliente == null &&
                fiadores == null && registroActividades == null &&
                gruposProspecto == null && gruposAdesco == null &&
                rechazados == null && gruposGEO == null &&
                direcciones == null;
    }

    /**
     * Coordinates from the GPS, group and guarantor lists are copied onto their file records
     * before those entries are removed. Guarantors are kept, but their change flag is reset. Every
     * other loaded list is deleted row by row, and each activity then moves into history.
     */
    public void deleteR(){
        if(telefonosCliente != null) for(TelefonosCliente l : telefonosCliente) l.delete();
        if(gpsgeo != null) {
            for(GPSGEO l : gpsgeo) {
                // GPS entries with no client only have their own row deleted.
                if(l.idCliente!=null){
                    FileActividad fa = new FileActividad();
                    List<FileActividad> fas = fa.getFile(l.idCliente,l.casa);
                    for(FileActividad fa2 : fas){
                        fa2.latitud = l.latitud;
                        fa2.longitud = l.longitud;
                        fa2.update();
                    }
                }
                l.delete();
            }
        }
        if(gruposGEO != null) {
            for(GrupoGEO l : gruposGEO) {
                FileActividad fa = new FileActividad();
                List<FileActividad> fas = fa.getFileG(l.idGrupoAdesco);
                for(FileActividad fa2 : fas){
                    fa2.latitud = l.latitud;
                    fa2.longitud = l.longitud;
                    fa2.update();
                }
                l.delete();
            }
        }
        if(fiadores != null) {
            for(Fiador l : fiadores) {
                FileActividad fa = new FileActividad();
                List<FileActividad> fas = fa.getFileF(l.idFiador);
                for(FileActividad fa2 : fas){
                    fa2.latitud = l.latitud;
                    fa2.longitud = l.longitud;
                    fa2.update();
                }
                // Guarantors are kept; setting change to 0 takes them out of the next
                // getAllChange.
                l.change = 0; l.update();
            }
        }
        if(gruposProspecto != null) for(GrupoProspecto l : gruposProspecto) l.delete();
        if(gruposAdesco != null) for(GrupoFinalizar l : gruposAdesco) l.delete();
        if(rechazados != null) for(ProspectosRechazados l : rechazados) l.delete();
        if(promesas != null) for(PromesasPagoRegistro l : promesas) l.delete();
        if(detallePagos != null) for(DetallePago l : detallePagos) l.delete();
        if(pagos != null) for(Pago l : pagos) l.delete();
        if(capacitaciones != null) for(CapacitacionRegistro l : capacitaciones) l.delete();
        if(vobo != null) for(VoBoRegistro l : vobo) l.delete();
        if(depositos != null) for(DepositosRegistro l : depositos) l.delete();
        if(respuestas != null) for(PreguntasRespondidas l : respuestas) l.delete();
        if(formularios != null) for(FormularioRespondido l : formularios) l.delete();
        if(encuestas != null) for(EncuestaRespondida l : encuestas) l.delete();
        if(observaciones != null) for(PreguntaObservada l : observaciones) l.delete();
        if(respuestasApi != null) for(PreguntaObservada l : respuestasApi) l.delete();
        if(acuerdos != null) for(AcuerdoParticipante l : acuerdos) l.delete();

        // One HistorialR object is reused for every activity; each field is reassigned on each
        // pass, with cliente and codigo set on both branches, so no value carries over.
        HistorialR h = new HistorialR();
        if(registroActividades != null) for(RegistroActividades l : registroActividades) {
            Prospecto p = new Prospecto(); p = p.getP(l.idProspecto, 0);
            // A result of -1 means no prospect row was found; otherwise its FormulariosRS rows are
            // deleted before the prospect itself.
            if (p.idProspecto != -1) {
                FormulariosRS fr = new FormulariosRS();
                List<FormulariosRS> formulariosRS = fr.getFormulariosRS(p.idProspecto);
                for(FormulariosRS f  : formulariosRS){ f.delete(); }
                p.delete();
            }

            h.idHR = h.getMax();
            h.idActividad = l.idActividad;
            h.idReaccion = l.idReaccion;
            h.idCredito = l.idCredito;
            h.idCliente = l.idCliente;
            h.idClienteP = l.idClienteP;
            h.idSolicitud = l.idSolicitud;
            h.idGrupo = l.idGrupo;
            h.idProspecto = l.idProspecto;
            h.venceHoy = l.venceHoy;
            h.fechaGestion = l.fechaGestion;

            // With a credit id, the client name and code are read from CarteraClientes; without
            // one they are cleared.
            if(l.idCredito!=null){
                CarteraClientes cc = new CarteraClientes(); cc = cc.getCC(l.idCredito,0);
                h.cliente = cc.cliente;
                h.codigo = cc.codigoCliente;
            }else{
                h.cliente = null;
                h.codigo = null;
            }

            h.insert();
            l.delete();
        }
    }

    @Override
    public String toString() {
        // Produces the upload JSON, in which null lists and null fields are omitted.
        return new Gson().toJson(this);
    }
}
