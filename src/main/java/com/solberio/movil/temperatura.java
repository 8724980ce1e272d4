/*
 * Holds one temperature reading: id, eco, temperature, date and time as strings, plus the integer
 * max, all set once by the constructor and read through getters.
 */
package com.solberio.movil;

public class temperatura
{
	String id, eco, temp, fecha, hora;
	int max;
	
	public temperatura(String ide, String econ, String tempe, String fech, String hor, int maxx)
	{
		this.id=ide;
		this.eco=econ;
		this.temp=tempe;
		this.fecha=fech;
		this.hora=hor;
		this.max=maxx;
	}
	
	public String getId()
	{
		return id;
	}
	
	public String getEco()
	{
		return eco;
	}
	
	public String getTemp()
	{
		return temp;
	}
	
	public String getfecha()
	{
		return fecha;
	}
	
	public String gethora()
	{
		return hora;
	}
	
	public int getMax()
	{
		return max;
	}
}
