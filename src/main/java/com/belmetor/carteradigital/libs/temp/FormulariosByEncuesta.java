/*
 * Holds a static list of survey-id/form-count pairs; getTotal returns the count of the first pair
 * whose id matches, or 0 if none matches.
 */
package com.belmetor.carteradigital.libs.temp;

import java.util.List;

public class FormulariosByEncuesta {
    public static class ForEnc {
        public int idEncuesta;
        public int totalFormularios;

        public ForEnc(int idEncuesta, int totalFormularios) {
            this.idEncuesta = idEncuesta;
            this.totalFormularios = totalFormularios;
        }
    }

    public static int getTotal(int idEncuesta) {
        for (ForEnc e : enc)
            if (e.idEncuesta == idEncuesta)
                return e.totalFormularios;
        return 0;
    }

    /**
     * Must be assigned before getTotal is called, because the loop reads it directly.
     */
    public static List<FormulariosByEncuesta.ForEnc> enc;
}
