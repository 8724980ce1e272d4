/*
 * Shows one alert on a map. onCreate reads the vehicle code, coordinates, description, date, time
 * and speed from the launching intent's extras and writes them into the header text views. It then
 * gets the map from the layout's map fragment and places a single alert marker at the parsed
 * coordinates, with the camera centred on it. The map is set up only after the layout is inflated,
 * because the map fragment lives in that layout.
 */
package com.solberio.movil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapaAlerta extends FragmentActivity {
	/**
	 * Stays null until the map fragment returns a map; setUpMapIfNeeded uses that null to decide
	 * whether to set the map up.
	 */
	public GoogleMap mMap;
	/**
	 * Holds the alert marker now on the map; setUpMap removes it before adding a new one, so at
	 * most one alert marker is shown.
	 */
	Marker ubica = null;
	/**
	 * These start values are replaced in onCreate by the "lat" and "lon" extras.
	 */
	double llat=19.28527;
	double llon=-98.43361;
    /**
     * Built from llat and llon in onCreate, and must be set before setUpMapIfNeeded runs, because
     * setUpMap places the marker there.
     */
    private LatLng inilatlon = null;
    
    String econ,fecha,hora,vel,descrip,seleccionado;
    TextView econA,ufechaA,uhoraA,uestadoA,uvelA;
    
    Marker miubicacion; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle datos = this.getIntent().getExtras();
		econ = datos.getString("eco");
		// lat and lon arrive as strings; a missing or non-numeric extra makes parseDouble throw,
		// so onCreate does not complete.
		llat = Double.parseDouble(datos.getString("lat"));
		llon =Double.parseDouble(datos.getString("lon"));
		descrip =datos.getString("desc");
		fecha = datos.getString("fech");
		hora=datos.getString("hora");
		vel = datos.getString("vel");
			
		inilatlon = new LatLng(llat, llon);
 	       
		// The findViewById calls below only work after this, since they search the inflated
		// layout.
		setContentView(R.layout.mapa_alerta);
		
		econA = (TextView) findViewById(R.id.econA);
		econA.setText(econ);
		
	    uestadoA = (TextView) findViewById(R.id.uestadoA);
	    uestadoA.setText(descrip);
	    
	    ufechaA= (TextView) findViewById(R.id.ufechaA);
	    ufechaA.setText(fecha);
	    
	    uhoraA = (TextView) findViewById(R.id.uhoraA);
	    uhoraA.setText(hora);
	    
	    uestadoA = (TextView) findViewById(R.id.uestadoA);
	    uestadoA.setText(descrip);
	  
	    uvelA = (TextView) findViewById(R.id.uvelA);
	    // The unit is appended with no space, so a "60" extra is shown as "60km/h".
	    uvelA.setText(vel+"km/h");
	
		setUpMapIfNeeded();
		
	}
	

	@Override 
    protected void onStop() { 
        super.onStop(); 
    }

	
	/**
	 * Asks the fragment for its map once; if getMap returns null, nothing is drawn and mMap stays
	 * null.
	 */
	private void setUpMapIfNeeded() {
		if (mMap == null) {
			mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
					R.id.map2)).getMap();
			if (mMap != null) {
				setUpMap(inilatlon);
			}
		}
	}

    /**
     * Replaces any earlier alert marker with a non-draggable one at marca; its info snippet joins
     * the date, the time and the description.
     */
    public void setUpMap(LatLng marca) {
    	if(ubica!=null){
    		ubica.remove();		
    	}
    
		ubica=  mMap.addMarker(new MarkerOptions().position(marca)
    	    .title("Ubicación Alerta").draggable(false)
    	    .snippet(fecha+" "+ hora +", \n "+ descrip)
    	    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_alert)));
    	  
    	
    	mMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
			@Override
			public void onMarkerDragStart(Marker arg0) {
		
			}		
			@Override
			public void onMarkerDragEnd(Marker arg0) {
				
			}
			@Override
			public void onMarkerDrag(Marker arg0) {
				
			}
		});
    	    
    	// Starts a 2000 ms zoom animation to level 10, then the next line moves the camera to
    	// marca at zoom 18.
    	mMap.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
   
    	mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marca, 18));
    }
    
    
   
	public void notificar(Context contexto,String msj){
		CharSequence text = msj;
		int duration = Toast.LENGTH_LONG;

		Toast mensaje = Toast.makeText(contexto, text, duration);
		mensaje.show(); 
	}
	
    /**
     * Returns true only when an active network exists and reports connected or connecting; with no
     * active network, getActiveNetworkInfo gives null and the result is false.
     */
    public boolean Conexion(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null
                && activeNetworkInfo.isConnectedOrConnecting();                                 //caso de que tenga el internet encendido
    }
}
