/*
 * Holds numeric view settings with defaults, such as cartera 500, rutaI and rutaG 100 and cerca
 * 10, and reads the stored row through select(1).
 */
package com.belmetor.carteradigital.libs.dataDB.conf;

import com.belmetor.carteradigital.libs.DB;

public class RViewConfApp extends DB.HP {
    public int idViewCA = -1, cartera = 500;
    public int rutaI = 100, rutaG = 100;
    public int cerca = 10, cercaSoloTitular = 0;
    public int rutaGestionadaI = 0, rutaGestionadaG = 0;

    public RViewConfApp getConfRView(){
        return (RViewConfApp) select(1);
    }
}
