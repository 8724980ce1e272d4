/*
 * Shows the selected unit's latest reported position on a Google map and refreshes it every 40
 * seconds. onCreate reads the unit id from the "ident" extra and gets the map; once the map exists
 * it calls ObtPosicion. ObtPosicion posts the id to the server in a background task, then on the
 * UI thread fills the header views, picks a status icon and passes the coordinates to setUpMap.
 * setUpMap extends a blue trail from the previous point, replaces the single truck marker and
 * moves the camera to it. Actualizacion only sleeps and calls ObtPosicion again, and tapping the
 * marker starts a reverse-geocoding task whose address fills the marker's info window.
 */
package com.solberio.movil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Principal extends FragmentActivity implements GoogleMap.OnMarkerClickListener{

    public Context contexto;
    /**
     * Note that this may be null if the Google Play services APK is not available.
     */
    public GoogleMap mMap;
    private TextView eco;
    private TextView placa;
    private TextView fecha;
    private TextView hora;
    private TextView esta;
    private TextView velo;
    private Actualizacion actus;
    public Principal este;
    /**
     * Last known coordinates, starting at fixed defaults. ObtPosicion overwrites them on each
     * successful reply, and the Street View menu item sends them.
     */
    double llat = 19.28527;
    double llon = -98.43361;
    /**
     * Previous marker position. It is null until the first fix, which makes setUpMap draw a
     * zero-length first segment.
     */
    private LatLng inilatlon = null;
    private LatLng texmelucan = new LatLng(llat, llon);
    /**
     * The one truck marker on the map. setUpMap replaces it on each update, and the info window
     * and the geocoding task read it.
     */
    Marker ubica=null;
    ImageView imgEstatus2;
    Marker miubicacion;     
    /**
     * Marker title, set from the reply's eco field before setUpMap runs.
     */
    String eco_selec;
    String seleccionado ;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b=getIntent().getExtras();
		// The launching intent must carry extras with an "ident" string; getExtras returns null
		// otherwise and this line throws.
		seleccionado=b.getString("ident");
        setContentView(R.layout.activity_principal);
        este=this;
        contexto = this.getApplicationContext();
        eco=(TextView)findViewById(R.id.econ);
        placa =(TextView)findViewById(R.id.plac);
        fecha=(TextView)findViewById(R.id.ufecha);
        hora=(TextView)findViewById(R.id.uhora);
        velo=(TextView)findViewById(R.id.uvel);
  	  	esta=(TextView)findViewById(R.id.uestado);
  	  	imgEstatus2 =(ImageView)findViewById(R.id.imgEstatus2);
  		setUpMapIfNeeded();
  		actus = new Actualizacion(este,contexto);
        // Runs on the thread pool rather than with execute(). This task runs until cancelled, and
        // on the default serial executor it would hold back ReverseGeocodingTask, which is started
        // with execute().
        actus.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // cancel(true) interrupts the 40-second sleep so the refresh loop ends, and finish()
        // closes the screen instead of leaving it stopped.
        actus.cancel(true);
        finish();
    }
    
    
    /**
     * Obtains the map from the SupportMapFragment if it has not been obtained yet and,
     * when successful, loads the current position of the selected unit.
     */
    private void setUpMapIfNeeded() {
        // Do a null check to confirm that we have not already instantiated the map.
        if (mMap == null) {
            // Try to obtain the map from the SupportMapFragment.
            mMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
                    .getMap();
            // Check if we were successful in obtaining the map.
            if (mMap != null) {
            	ObtPosicion();
            }
        }
    }

    public void setUpMap(LatLng marca) {
    	
    	// On the first fix the segment runs from the point to itself, so nothing visible is drawn.
    	// Each later fix adds one segment from the previous point, so fixes A, B, C give segments
    	// A-A, A-B, B-C.
    	if(inilatlon==null)
    	{
    		inilatlon=marca;
    		PolylineOptions rectOptions = new PolylineOptions()
    	     .add(inilatlon).add(inilatlon)
    	     .width(15)
    	     .color(Color.BLUE)
    	     .geodesic(true );
    	 mMap.addPolyline(rectOptions);
    	   
    	}
    	else
    	{
    		PolylineOptions rectOptions = new PolylineOptions()
   	     .add(inilatlon).add(marca)
  	     .width(15)
  	     .color(Color.BLUE)
  	     .geodesic(true );
    	    	 
    	 mMap.addPolyline(rectOptions);
    	}
    	// Saved after drawing so the next call starts its segment here.
    	inilatlon=marca;
    	// Only one truck marker is kept, so the old one is removed before the new one is added.
    	if(ubica!=null){
        	ubica.remove();
        }
    	ubica = mMap.addMarker(new MarkerOptions().position(marca).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.truck)));
    	mMap.setOnMarkerClickListener(this);
    	 ubica.setTitle(eco_selec);
    	 // A null getInfoWindow keeps the default frame, and getInfoContents fills it. The
    	 // contents always read ubica, the current marker, rather than the marker passed in.
    	 mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
    		    @Override
    		    public View getInfoWindow(Marker marker) {
    		        return null;
    		    }
    	 @Override
    		    public View getInfoContents(Marker marker) {

    		        View v = getLayoutInflater().inflate(R.layout.info_window_layout, null);

    		        TextView tvTitulo = (TextView) v.findViewById(R.id.titulo_mark);
    		        TextView tvTexto = (TextView) v.findViewById(R.id.tvlng);
    		        
    		        tvTitulo.setText(ubica.getTitle());
    		        // The snippet holds the address set by ReverseGeocodingTask just before it
    		        // opens this window.
    		        tvTexto.setText("Dirección Aprox :"+ubica.getSnippet());
    		        return v;
    		    }
    		});
        mMap.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
    	mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(marca, 18));
         
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.principal, menu);
		return true;
	}
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean res = false;
	    switch (item.getItemId()) {
	        case R.id.streetview:
	        // Sends the last fetched coordinates, or the defaults if no reply has arrived yet,
	        // with a fixed "Flotilla" as the eco extra.
	        Intent esta= new Intent(getApplicationContext(),VistaCalle.class);
	        esta.putExtra("eco", "Flotilla");
	        esta.putExtra("lat", llat);
	        esta.putExtra("lon", llon);
		    
			startActivity(esta);
        	res = true;
	        	break;
	        case R.id.atras_vista:
	        	// There is no break after finish(), so control continues into default and the
	        	// result comes from the superclass.
	        	finish();
        default:
            res = super.onOptionsItemSelected(item);
            break;
	    }
	    return res;
	}
    
    @Override
    public boolean onMarkerClick(Marker marker) {

    		if (marker.equals(ubica)) {
    		// Reverse geocoding is long-running and synchronous. 
    		// Run it on a background thread to prevent blocking the main UI thread.
    		new ReverseGeocodingTask(getBaseContext()).execute(ubica.getPosition());
    		}
    		
    // Returning true consumes the click, so the map's default centring and info window do not
    // happen. The window opens later, when the address task finishes.
    return true;
    }
    
    public void notificar(Context contexto, String msj){
		CharSequence texto = msj;
		int duracion= Toast.LENGTH_LONG;
		Toast mensaje= Toast.makeText(contexto,texto,duracion);
		mensaje.show();
	}
    
    private void ObtPosicion()
    {
    	// Without a network only a toast is shown. The 40-second loop calls this again and repeats
    	// the toast until a network is available.
    	if(Conexion(contexto)==true)
		{
		// Alternating parameter names and values
		final ArrayList parametros = new ArrayList();
		parametros.add("id");
		parametros.add(seleccionado);
		parametros.add("usercode");
		parametros.add("usuario1");
		parametros.add("user");
		parametros.add("usuario1");
 	
		
		// La consulta va en segundo plano; la respuesta se muestra en el hilo principal
		new AsyncTask<Void, Void, Object>() {
			// Any exception, including failures inside Post2, is returned as the result, so it can
			// be reported on the UI thread.
			protected Object doInBackground(Void... nada) {
				try {
					Post2 post = new Post2();
					return post.conectaPost(contexto,parametros,"http://fleet.example/rastreo/regposmovil.php");
				} catch (Exception e) { return e; }
			}
			protected void onPostExecute(Object resultado) {
         try {
         		// A returned exception is rethrown so background failures and parse failures reach
         		// the same toast below.
         		if (resultado instanceof Exception) throw (Exception) resultado;
         		// A missing field stops processing at that point. Views set before it keep their
         		// new text, and the map and stored coordinates stay unchanged.
         		JSONObject posicion = ((JSONObject) resultado).getJSONObject("posicion");
        		eco.setText(posicion.getString("eco"));
        		eco_selec="Económico: "+posicion.getString("eco");
        		placa.setText("Placas: "+posicion.getString("placa"));
        		fecha.setText(posicion.getString("fecha"));
        		hora.setText(posicion.getString("hora"));
        		velo.setText(posicion.getString("vel")+" Km/h");
        		
        		esta.setText(posicion.getString("estado"));
         
        		// The icon depends only on ev as a string: "8" gives apagado, "7" gives encendido,
        		// and anything else gives signo.
        		if(posicion.getString("ev").equals("8"))
				{imgEstatus2.setImageResource(R.drawable.apagado);}
        		else
        		{
        			if(posicion.getString("ev").equals("7"))
    				{imgEstatus2.setImageResource(R.drawable.encendido);}
        			else
        			{ imgEstatus2.setImageResource(R.drawable.signo);}
        		}
        		
        		llat = posicion.getDouble("latitud");
        		llon = posicion.getDouble("longitud");
        		LatLng posic = new LatLng(posicion.getDouble("latitud"), posicion.getDouble("longitud"));
         		setUpMap(posic);
 			} catch (JSONException ex) {notificar(contexto, "Error: " + ex);} catch (Exception e) {notificar(contexto, "Error: " + e);};
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		 }
		 else
		 {notificar(contexto, "Error de comunicación, verifique su conexión de internet !");}
    }
    
    //Verificador de conexion a internet
	public boolean Conexion(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // Same rule as in Plustermo: no network counts as offline, and a network that is still
        // connecting counts as online.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
        	return true;
        } else {
        	return false;
        }
	}
	
	private class ReverseGeocodingTask extends AsyncTask<LatLng, Void, String> {
		
		Context mContext;

		public ReverseGeocodingTask(Context context) {
		super();
		mContext = context;
		}

		// Finding address using reverse geocoding
		@Override
		protected String doInBackground(LatLng... params) {
		Geocoder geocoder = new Geocoder(mContext);
		double latitude = params[0].latitude;
		double longitude = params[0].longitude;
			
		List<Address> addresses = null;
		String addressText="";
			
		try {
		// Asks for at most one address. An empty list or an IOException leaves addressText empty,
		// so the window shows only the label.
		addresses = geocoder.getFromLocation(latitude, longitude, 1);
		Thread.sleep(500);
		if (null != addresses && addresses.size() > 0) {
		Address address = addresses.get(0);
		// Joins the first address line (empty if the address has none), the locality and the
		// country, so L, C, P becomes "L, C, P". A null locality or country is printed as the text
		// null.
		addressText = String.format("%s, %s, %s",
		address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "",
		address.getLocality(),
		address.getCountryName());
		}
		} catch (IOException e) {
		e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
			
		return addressText;
		}

		@Override
		protected void onPostExecute(String addressText) {
			// Runs on the UI thread and uses whichever marker is current, which is the newer one
			// if setUpMap replaced the tapped marker meanwhile.
			ubica.setSnippet(addressText);
			ubica.showInfoWindow();
		}
	}
	
	/**
	 * Works as a timer: its progress values carry no data and only tell the UI thread to fetch
	 * again.
	 */
	private class Actualizacion extends AsyncTask<String, Integer, Integer> {
		private Context contex;
		private Principal service;
		
		public Actualizacion(Principal serv,Context cont)
		{
			service = serv;
			contex = cont;
		}

		protected void onPreExecute() {
			}
		
		@Override
		protected Integer doInBackground(String... urls) {
		while (!isCancelled())
			{
			 try {
		        	// An interrupt from cancel(true) ends the sleep early, and the loop then stops
		        	// at its isCancelled check.
		        	Thread.sleep(40000);
		        } catch (InterruptedException ex) { }
			 publishProgress(0);
			}
		return 0;
		}
		@Override
	    protected void onProgressUpdate( Integer... valores ) { 
	    	// Runs on the UI thread, so ObtPosicion can start its own AsyncTask and later update
	    	// the views.
	    	aviso();
	    } 

		protected void onPostExecute(Integer res) {
			
		}
		
		private void aviso() { 
	    	service.ObtPosicion();
	    }
	}
    
}
