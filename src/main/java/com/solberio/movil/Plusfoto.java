/*
 * Holds one photo record: index, date, time, equipment label, coordinates, file reference and
 * speed. Values are set once in the constructor and read through getters.
 */
package com.solberio.movil;

public class Plusfoto {
    int id;
    String fecha;
    String hora;
    String eco;
    Double lat;
    Double lon;
    String archivo;
    float vel;
    
    public Plusfoto (int ind, String fechal, String horal, float vell,
    		Double lati, Double loni, String urll, String ecos){
    	id = ind;
    	fecha = fechal;
    	hora = horal;
    	vel = vell;
    	lat = lati;
    	lon = loni;
    	archivo = urll;
    	eco = ecos;
    }
    
    public String getFecha(){
    	return this.fecha;
    }
    
    public String getEco(){
    	return this.eco;
    }
    
    public int getIndex(){
    	return this.id;
    }
    
    public String getHora(){
    	return this.hora;
    }
    
    public String getURL(){
    	return this.archivo;
    }
    
    /**
     * lat and lon are Double objects returned as double, so a null coordinate throws
     * NullPointerException here.
     */
    public double getLat(){
    	return this.lat;
    }
    
    public double getLon(){
    	return this.lon;
    }
    
    public float getVel(){
    	return this.vel;
    }
}
