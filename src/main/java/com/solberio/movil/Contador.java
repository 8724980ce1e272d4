/*
 * Holds one Contador record: the strings id, eco, fecha and hora and the integers abordo, total,
 * tdia and puerta. They are set once through the constructor in that order and read back unchanged
 * through getters, with no validation.
 */
package com.solberio.movil;

public class Contador {
	 
    String id, eco, fecha, hora;
    int abordo, total, tdia, puerta;
    
    public Contador(String ide, String econ, String fech, String hor, int abord, int tota, int dia,int puert){
    	
    	this.id = ide;
    	this.eco = econ;
    	this.fecha = fech;
		this.hora = hor;
		this.abordo = abord;
		this.total = tota;
		this.tdia = dia;
		this.puerta = puert;
		
	}

	public String getId() {
		return this.id;
	}

	public String getEco() {
		return this.eco;
	}

	public String getFecha() {
		return this.fecha;
	}

	public String getHora() {
		return this.hora;
	}

	public int getAbordo() {
		return this.abordo;
	}

	public int getTotal() {
		return this.total;
	}

	public int getTdia() {
		return this.tdia;
	}

	public int getPuerta() {
		return this.puerta;
	}
	
	

	
}
