package com.solberio.movil;

/**
 * Holds one unit's latest report as seven strings: id, eco, fecha, hora, ev, estado and vel. They
 * are set by the constructor in that order and returned unchanged, with ev and vel never parsed
 * into numbers.
 */
public class Equipo {
	
	String id, eco, fecha, hora,ev,estado,vel;
	
	public Equipo(String ide, String econ, String fech, String hor, String eve,String est, String velo){
		this.id=ide;
		this.eco=econ;
		this.fecha=fech;
		this.hora=hor;
		this.ev=eve;
		this.estado=est;
		this.vel=velo;
		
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

	public String getEve() {
		return this.ev;
	}

	public String getEstado() {
		return this.estado;
	}

	public String getVel() {
		return this.vel;
	}


}
