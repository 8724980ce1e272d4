/*
 * A record for one published event: identifier, eco, date, time, position, speed, type, message
 * and optional reg, all kept as strings. Imagen maps the type to an icon resource id with the same
 * table used for alert types.
 */
package com.solberio.movil;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.Toast;

public class elementPublicacion
{
	private String tipo, msj, id, eco, fecha, hora, lat, lon, vel, reg;
	private Drawable imagen;
	private Context contexto;
		
	public elementPublicacion(String ide, String ec, String fe, String ho, String la, String lo, String ve, String tip, String ms, String regi, Context cont)
	{
	    id=ide;
	    eco=ec;
	    fecha=fe;
	    hora=ho;
	    lat=la;
	    lon=lo;
	    vel=ve;
	    tipo=tip;
	    msj=ms;
	    imagen=null;
	    contexto=cont;
	    reg=regi;
	}
	
	/**
	 * Leaves reg null, so getReg returns null for objects built here.
	 */
	public elementPublicacion(String ide, String ec, String fe, String ho, String la, String lo, String ve, String tip, String ms, Context cont)
	{
	    id=ide;
	    eco=ec;
	    fecha=fe;
	    hora=ho;
	    lat=la;
	    lon=lo;
	    vel=ve;
	    tipo=tip;
	    msj=ms;
	    imagen=null;
	    contexto=cont;
	}
	
	public String getId() 
	{
	    return id;
	}
	
	public String economico() 
	{
	    return eco;
	}
	
	public String getFecha() 
	{
	    return fecha;
	}
	
	public String getHora() 
	{
		return hora;
	}
	
	public String getLat() 
	{
		return lat;
	}
	
	public String getLon() 
	{
		return lon;
	}
		
	public String getVel() 
	{
	    return vel;
	}
	
	public String getTipo() 
	{
		return tipo;
	}
	
	public String getMsj() 
	{
	    return msj;
	}
	
	public String getReg() 
	{
	    return reg;
	}
	
	/**
	 * Exact, case-sensitive match on tipo; unknown types return 0 and a null tipo throws
	 * NullPointerException.
	 */
	public int Imagen() 
	{
		int img=0;
	    if(tipo.equals("TEMP"))
	    {
	    	img=R.drawable.temp;
	    }
	    else if(tipo.equals("SOS"))
	    {
	    	img=R.drawable.sosalert;
	    }
	    else if(tipo.equals("POLEA"))
	    {
	    	img=R.drawable.polealert;
	    }
	    else if(tipo.equals("GEOCERCA"))
	    {
	    	img=R.drawable.geoalert;
	    }
	    else if(tipo.equals("ENERGIA"))
	    {
	    	img=R.drawable.energialert;
	    }
	    else if(tipo.equals("CHECKPOINT"))
	    {
	    	img=R.drawable.checkalert;
	    }
	    else if(tipo.equals("VELOCIDAD"))
	    {
	    	img=R.drawable.velalert;
	    }
	    else if(tipo.equals("PARKING"))
	    {
	    	img=R.drawable.noparking;
	    }
	    else if(tipo.equals("RUTA"))
	    {
	    	img=R.drawable.aruta;
	    }
	    else if(tipo.equals("COUNTER"))
	    {
	    	img=R.drawable.bloqueo;
	    }
	    return img;
	}
	    
	/**
	 * imagen is set to null in both constructors and nothing here changes it.
	 */
	public Drawable getImg() 
	{
	    return imagen;
	}
	
	public void notificar(Context contexto, String msj)
	{
		CharSequence texto = msj;
		int duracion = Toast.LENGTH_LONG;
		Toast mensaje = Toast.makeText(contexto, texto, duracion);
		mensaje.show();
	}
}
