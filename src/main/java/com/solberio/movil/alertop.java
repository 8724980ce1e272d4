/*
 * A value holder for an alert type, its description and a checked flag, with getIcono mapping the
 * type string to an icon resource.
 */
package com.solberio.movil;

public class alertop 
{
	boolean ischeck;
	String tipo, desc;
	int icono;
	
	public alertop(String ti, String des, boolean ische)
	{
		this.tipo=ti;
		this.desc=des;
		this.ischeck=ische;
	}
	
	public String getTipo()
	{
		return tipo;
	}
	
	public String getDesc()
	{
		return desc;
	}
	
	public boolean getCheck()
	{
		return ischeck;
	}
	
	/**
	 * Matches type strings exactly; any other type returns 0, and a null tipo throws
	 * NullPointerException.
	 */
	public int getIcono()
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
}
