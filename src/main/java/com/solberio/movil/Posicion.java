/*
 * Plain value holder for one recorded position: an index, date and time strings, an event text and
 * id, coordinates, and float readings. All of them are set once by the constructor and read back
 * through getters.
 */
package com.solberio.movil;

public class Posicion {
	int indice;
	String fecha;
	String hora;
	String evento;
	/**
	 * Stored boxed. The constructor autoboxes the double arguments and getLat and getLon unbox
	 * them.
	 */
	Double lat;
	Double lon;
	float vel;
	float km;
	float consumo;
	float tiempo;
	String idev;
	

	public Posicion(int idn,String fech,String hor,String ev,double la,double lo,float ve,float kms,float cons,float tiem, String id_ev)
	{
		this.indice=idn;
		this.fecha=fech;
		this.hora=hor;
		this.evento=ev;
		this.lat=la;
		this.lon=lo;
		this.vel=ve;
		this.km=kms;
		this.consumo=cons;
		this.tiempo=tiem;
		this.idev=id_ev;
		
	}
	public int getIndice(){
		return indice;
	}
	public String getFecha(){
		return fecha;
	}
	public String getHora(){
		return hora;
	}
	public String getEvento(){
		return evento;
	}
	public double getLat(){
		return lat;
	}
	public double getLon(){
		return lon;
	}
	public float getVel(){
		return vel;
	}
	public float getKm(){
		return km;
	}
	public float getConsumo(){
		return consumo;
	}
	public float getTiempo(){
		return tiempo;
	}
	public String IdEvent(){
		return idev;
	}
}
