/*
 * Pairs a client id with an address as a DB.HP record; idCliente stays -1 unless it is set through
 * the two-argument constructor or directly.
 */
package com.belmetor.carteradigital.libs.dataDB.sync;

import com.belmetor.carteradigital.libs.DB;

public class ClienteDireccion extends DB.HP {
    public int idCliente = -1;
    public String direccion;

    public ClienteDireccion() {
    }

    public ClienteDireccion(int idCliente, String direccion) {
        this.idCliente = idCliente;
        this.direccion = direccion;
    }
}
