package com.solberio.movil;

/**
 * Holds one Estadistica record: a fecha string plus the floats km, consumo, tactivo, tinactivo and
 * vel. The constructor takes km before consumo, and getActivo and getInactivo return tactivo and
 * tinactivo.
 */
public class Estadistica {
	
	String fecha;
    float consumo, tactivo,tinactivo,km,vel;
    
    public Estadistica(String fech, float kms,float consum,float tact,float tinac, float velo){
    	
    	this.fecha=fech;
    	this.km=kms;
    	this.consumo=consum;
    	this.tactivo=tact;
    	this.tinactivo=tinac;
    	this.vel=velo;
    	
	}

	public String getFecha() {
		return this.fecha;
	}

	public float getKm() {
		return this.km;
	}

	public float getConsumo() {
		return this.consumo;
	}

	public float getActivo() {
		return this.tactivo;
	}

	public float getInactivo() {
		return this.tinactivo;
	}

	public float getVel() {
		return this.vel;
	}

	
}
