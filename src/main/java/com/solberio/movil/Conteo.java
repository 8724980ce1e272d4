/*
 * Holds one Conteo record: the strings id, eco and fecha plus the integers total, pta and bloq.
 * They are set by the constructor and returned unchanged by the getters.
 */
package com.solberio.movil;

public class Conteo {
	
	 String id, eco, fecha;
	 int total, pta, bloq;
    
   public Conteo(String ide, String econ, String fech, int tota, int ptaa, int bloqueo){
    	
    	this.id=ide;
    	this.eco=econ;
    	this.fecha=fech;
    	this.total=tota;
    	this.pta=ptaa;
    	this.bloq=bloqueo;    	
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

	public int getTotal() {
		return this.total;
	}

	public int getPta() {
		return this.pta;
	}

	public int getBloq() {
		return this.bloq;
	}
	
	

}
