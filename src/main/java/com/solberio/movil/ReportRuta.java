/*
 * Shows a vehicle's recorded route for a chosen time window, as a list and as markers and lines on
 * a map. On startup it loads the vehicle list from the server into a spinner. Date and time
 * pickers fill four text fields. The route button checks them and starts the Actualizacion
 * background task. That task posts each returned point into datos2, which AdaptadorPosiciones
 * lists, and when it finishes ActMapa draws the route from the same list. Tapping a list row jumps
 * to the map tab and marks that point with the single indicador marker.
 */
package com.solberio.movil;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportRuta extends FragmentActivity implements GoogleMap.OnMarkerClickListener{
	
	Button get_ruta;
	/**
	 * Reference to this activity, used inside anonymous listeners to pass the activity to
	 * Actualizacion.
	 */
	ReportRuta este;
	Spinner spin;
	TextView finicioRR, ffinRR, hinicioRR, hfinRR, result_ruta;
	/**
	 * selec is the server ident of the chosen vehicle, and "" means none is chosen yet. finicio,
	 * ffin, hinicio and hfin stay "" until a picker fills them. selecF and selecH record which
	 * field ("ini" or "fin") the shared date or time dialog should fill.
	 */
	String selec="", finicio="", ffin="", hinicio="", hfin="", selecF, selecH;
	/**
	 * Initial values for both pickers, taken from the current clock in onCreate.
	 */
	int year, month, day, hora, minuto;
	Calendar calendar;
	/**
	 * Server idents kept parallel to the spinner labels, so spinner position i maps to idents[i].
	 */
	String[] idents;
	private AdaptadorPosiciones adaptador; 
	public GoogleMap mMap;
	Actualizacion segundo;
	/**
	 * Route points with the most recently received point at index 0, because onProgressUpdate
	 * inserts at the front; both the list adapter and ActMapa read this order.
	 */
	ArrayList<Posicion> datos2; 
	/**
	 * Header shown in the list only while a request is loading; it is added in onPreExecute and
	 * removed in onPostExecute.
	 */
	View headerView;
	TabHost tabs;
	LinearLayout espacio;
	ListView LstRutas;
	/**
	 * Markers drawn by ActMapa, kept so onMarkerClick can find a tapped marker by its index.
	 */
	ArrayList<Marker> marcadores;
	/**
	 * The one marker placed by tapping a list row; it is replaced on each tap and is never added
	 * to marcadores.
	 */
	Marker indicador=null;

	@SuppressLint("InlinedApi") @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_ruta);
		// The three tabs hold the settings form, the result list and the map; the row click
		// listener relies on the map being tab index 2.
		tabs=(TabHost)findViewById(android.R.id.tabhost); //instanciar el tabhost
		tabs.setup();
		tabs.addTab(tabs.newTabSpec("tab111")
				.setIndicator(null, getResources().getDrawable(R.drawable.settings))
				.setContent(R.id.tab111));
		tabs.addTab(tabs.newTabSpec("tab222")
				.setIndicator(null, getResources().getDrawable(R.drawable.results))
				.setContent(R.id.tab222));
		tabs.addTab(tabs.newTabSpec("tab333")
				.setIndicator(null, getResources().getDrawable(R.drawable.mapan))
				.setContent(R.id.tab333));
		get_ruta = (Button)findViewById(R.id.get_ruta);
		result_ruta = (TextView)findViewById(R.id.result_ruta);
		finicioRR = (TextView)findViewById(R.id.finicioRR);
		hinicioRR = (TextView)findViewById(R.id.hinicioRR);
		ffinRR = (TextView)findViewById(R.id.ffinRR);
		hfinRR = (TextView)findViewById(R.id.hfinRR);
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hora = calendar.get(Calendar.HOUR_OF_DAY);
		minuto = calendar.get(Calendar.MINUTE);
		marcadores = new ArrayList<Marker>();
		espacio = (LinearLayout) findViewById(R.id.encabezado);
		este=this;
		LstRutas=(ListView) findViewById(R.id.LstRutas);
        datos2=new ArrayList<Posicion>(); //Inicializar lista de datos

		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView = inflater.inflate(R.layout.header, null, false);

        adaptador=new AdaptadorPosiciones(this);//Adaptador
		LstRutas.setAdapter(adaptador);
		// Listeners are wired first; ObUnidades then fetches the vehicle list synchronously before
		// the map fragment is looked up.
		Eventos();
		ObUnidades();
		CrearMapa();
	}
	
	/***************************************MAPA**********************************************************/
    private void CrearMapa(){
    	// The map is fetched only once and reused for every later draw and clear.
    	if (mMap == null){
    		mMap=((SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map_ruta)).getMap(); 			
    	}	
    }

	@Override
	public boolean onMarkerClick(Marker marker) {
// Only route markers are found here; the indicador marker gives -1, so nothing is shown for it.
final int idmark = marcadores.indexOf(marker);
		
if(idmark>-1){
		// getInfoWindow returns null, so the map keeps its default frame and fills it with the
		// title and snippet from getInfoContents.
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
			
			@Override
			public View getInfoWindow(Marker arg0) {
				return null;
			}
			
			@Override
			public View getInfoContents(Marker marker) {
				View v = getLayoutInflater().inflate(R.layout.info_window_layout, null);
				TextView tvTitulo = (TextView) v.findViewById(R.id.titulo_mark);
				TextView tvTexto = (TextView) v.findViewById(R.id.tvlng);
				tvTitulo.setText(marcadores.get(idmark).getTitle());
				tvTexto.setText(marcadores.get(idmark).getSnippet());
				return v;
			}
		});
		
	marcadores.get(idmark).showInfoWindow();

}
		
		// Returning true consumes the click, so the map's default centring and info window
		// behaviour does not run.
		return true;
	}

	/**
	 * Draws the route from datos2, newest point first.
	 */
	public void ActMapa(){
		LatLng ubicactual=null;
		int contador=0;
		
		if(mMap!=null){
		
		// datos2 está en orden inverso: el primer punto válido es el fin de la ruta
		for(int x=0; x < datos2.size(); x++){	
			// Points with a zero latitude or longitude are skipped entirely and are not joined by
			// a line.
			if(datos2.get(x).getLat() != 0 && datos2.get(x).getLon() != 0){
				// The first valid point is the newest, so it gets the end-of-route marker and the
				// camera is centred on it.
				if(contador == 0){
					
					ubicactual = new LatLng(datos2.get(x).getLat(), datos2.get(x).getLon());	
					String msjj = "Fecha: " + datos2.get(x).getFecha() + ", \n Hora: " + datos2.get(x).getHora() + 
							", \n Velocidad: " + datos2.get(x).getVel() + " km/h, \n Estacionado: " + 
							datos2.get(x).getTiempo() + " min., \n Km recorridos: " + datos2.get(x).getKm();
					Marker marka = mMap.addMarker(new MarkerOptions().position(ubicactual).
							title("Fin de ruta").snippet(msjj).draggable(false).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_final)));
					marcadores.add(marka);
					// The zoom animation is followed at once by an instant move, so the view ends
					// on this point at zoom 14.
					mMap.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ubicactual, 14) );
					
					contador=contador+1;				
					}
				else{
						
				LatLng marca = new LatLng(datos2.get(x).getLat(), datos2.get(x).getLon());	
				// Each later valid point is joined to the previous valid point by one blue
				// segment. For example, [C, B, A] gives the segments C–B and B–A.
				PolylineOptions rectOptions = new PolylineOptions().add(ubicactual)
				   .add(marca).width(9).color(Color.BLUE).geodesic(true);
				mMap.addPolyline(rectOptions);
				ubicactual=marca;
				contador=contador+1;
				
				String msjj,id_ev;
				// An event marker is added only when the event text is not "-". Its icon comes
				// from the IdEvent code E, M, V or S, and any other code gets no marker.
				if(!datos2.get(x).getEvento().equals("-")){
					
					msjj = "Fecha: " + datos2.get(x).getFecha() + ", \n  Hora: " + datos2.get(x).getHora() + 
							", \n  Velocidad: " + datos2.get(x).getVel() + " km/h, \n  Estacionado: " + 
							datos2.get(x).getTiempo() + " min., \n  Km recorridos: " + datos2.get(x).getKm();
					
					id_ev = datos2.get(x).IdEvent();
					if(id_ev.equals("E")){
						
						Marker marka = mMap.addMarker(new MarkerOptions().position(marca).
								title(datos2.get(x).getEvento()).draggable(false).snippet(msjj).
								icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_stop)));
						marcadores.add(marka);	
					}
					else if(id_ev.equals("M")){
						
						Marker marka = mMap.addMarker(new MarkerOptions().position(marca).
								title(datos2.get(x).getEvento()).draggable(false).snippet(msjj).
								icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_motor)));
						marcadores.add(marka);
					}
					else if(id_ev.equals("V")){
						
						Marker marka = mMap.addMarker(new MarkerOptions().
								position(marca).title(datos2.get(x).getEvento()).draggable(false).snippet(msjj).
								icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_vel)));
						marcadores.add(marka);
					}
					else if(id_ev.equals("S")){
						
						Marker marka = mMap.addMarker(new MarkerOptions().
								position(marca).title(datos2.get(x).getEvento()).draggable(false).snippet(msjj).
								icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_sos)));
						marcadores.add(marka);
					}
					
				}
				// The oldest point gets the start marker only if it is valid and is not also the
				// first valid point. A single valid point therefore shows only the end marker, and
				// an event at that position also gets its own marker.
				if(x==datos2.size()-1){
					
					msjj = "Fecha: " + datos2.get(x).getFecha() + ", \n  Hora: " + datos2.get(x).getHora() +
							", \n  Velocidad: " + datos2.get(x).getVel() + " km/h, \n  Estacionado: " + 
							datos2.get(x).getTiempo() + " min., \n  Km recorridos: " + datos2.get(x).getKm();
					
					Marker marka = mMap.addMarker(new MarkerOptions().position(marca).title("Inicio de ruta").
					draggable(false).snippet(msjj).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_inicio)));
					marcadores.add(marka);
					
				}
				
			}
		}
		}
		mMap.setOnMarkerClickListener(this);
	}
}
/***************************************************************************************************/
 @Override
	protected Dialog onCreateDialog(int id) {
	 // 999 builds the date picker and 888 the time picker. Both start from the clock values taken
	 // in onCreate, and each dialog is shared by the start and end fields.
	 if (id == 999) {
			return new DatePickerDialog(this, myDateListener, year, month, day);
	    }						
	 else if(id == 888){
			return new TimePickerDialog(this, myTimeListener, hora, minuto, true);
	 }
		return null;
	}



private DatePickerDialog.OnDateSetListener myDateListener = 
new DatePickerDialog.OnDateSetListener() {

	@Override
	public void onDateSet(DatePicker arg0, int year, int month, int dayOfMonth) { 
		
		// DatePicker months start at 0, so one is added before formatting; for example, March
		// arrives as 2 and becomes 3.
		ColocaFecha(year, month+1, dayOfMonth);
	}
};

private TimePickerDialog.OnTimeSetListener myTimeListener = 
	      new TimePickerDialog.OnTimeSetListener() {

@Override
public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	ColocaHora(hourOfDay, minute);
	
}
};
/**
 * Stores a picked time as zero-padded HH:mm:ss in the start or end field, as chosen by selecH.
 */
private void ColocaHora(int shora, int sminuto) {
		
		// Builds an unpadded string such as "9:5:00"; the parse and format round trip turns it
		// into "09:05:00", which is the form Tiempo splits.
		String lahora = shora + ":" + sminuto + ":" + "00";
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		Date date;
		try {
			date = formatter.parse(lahora);
			lahora = formatter.format(date);
		} catch (ParseException e) {
		}
	if(selecH.equals("ini")){
		hinicio=lahora;
		hinicioRR.setText("Hora inicial: " + hinicio);
	}
	else if(selecH.equals("fin")){
		hfin=lahora;
		hfinRR.setText("Hora final: " + hfin);
	}
	}
	
	/**
	 * Same as ColocaHora for dates. Month 3, day 7 becomes "-03-07", and selecF picks the field.
	 */
	private void ColocaFecha(int year, int month, int day) {
		
		String lafecha = year + "-" + month + "-" + day;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date;
		try {
			date = formatter.parse(lafecha);
			lafecha = formatter.format(date);
		} catch (ParseException e) {
		}
	if(selecF.equals("fin")){
		ffin=lafecha;
		ffinRR.setText("Fecha Final: " + ffin);
	}
	else if(selecF.equals("ini")){
		finicio=lafecha;
		finicioRR.setText("Fecha Inicio: " + finicio);
	}
	}
	
	/**
	 * Each field sets selecF or selecH before opening the shared dialog, so the picked value goes
	 * to the field that was tapped.
	 */
	public void Eventos(){
		
		finicioRR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				selecF = "ini";
				showDialog(999);
			}
		});
		
		ffinRR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecF = "fin";
				showDialog(999); 
			}
		});
		
		hinicioRR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecH = "ini";
				showDialog(888); 
			}
		});
		
		hfinRR.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selecH = "fin";
				showDialog(888); 
			}
		});
		
		get_ruta.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: vehicle chosen, all four values set, end after start, and a
				// window of 24 hours or less. The first check that fails produces a toast.
				if(!selec.equals("")){
					
					if(!finicio.equals("") && !ffin.equals("") && !hinicio.equals("") && !hfin.equals("")){
					
					float difT = Tiempo(finicio, hinicio, ffin, hfin);
					if(difT > 0){
						if(difT <= 24){
							// Old markers and lines are cleared only when markers exist, so a map
							// that was never drawn is left alone.
							if(marcadores.size()>0){
								
								marcadores.clear(); 
								mMap.clear();
							}
							// A new task is built for each request, since an AsyncTask can run
							// only once.
							segundo = new Actualizacion(este,getApplicationContext(),selec,finicio,ffin,hinicio,hfin);
							segundo.execute();
						}
						else{
							notificar(getApplicationContext(), "Error: Solo se permite un maximo de 24 hrs de diferencia para obtener este reporte !");
						}
					}
					else{
						notificar(getApplicationContext(), "Error: La fecha de inicio debe ser menor a la fecha final del reporte !");
					}
					}
					else{
						notificar(getApplicationContext(), "Error: Por favor seleccione fechas y horarios del reporte !");
					}
				}
				else{
					notificar(getApplicationContext(), "Error: No ha seleccionado ningun vehiculo !");
				}
			}
				
			});
	}
    
	/**
	 * Fills the vehicle spinner with the labels; selecting position i stores the matching ident
	 * from idents.
	 */
	public void LLenadoEquipos(String[] eqs){
    	
		spin=(Spinner)findViewById(R.id.unidadRR);
    	ArrayAdapter<String> aa = new ArrayAdapter<String>(this, R.layout.spinn_item, eqs);  
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(aa);
        spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> av, View view, int i, long l) {
               selec=idents[i];
                }
            public void onNothingSelected(AdapterView<?> arg0) {
            	}     
        });  
    }
	/*********************************************************************************************/
	public float Tiempo(String f1, String h1, String f2, String h2){
		
		// Returns the hours from start to end, keeping minutes as a fraction, or 0 when the end is
		// not after the start.
		float diferencia;
		// fechas en formato yyyy-MM-dd y horas en formato HH:mm:ss
		String[] fech1 = f1.split("-");
		String[] fech2 = f2.split("-");
		String[] hor1 = h1.split(":");
		String[] hor2 = h2.split(":");
		// Both calendars come from the current time, and set() overwrites every field except
		// milliseconds.
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		// Calendar usa meses desde 0
		cal1.set(Integer.parseInt(fech1[0]), Integer.parseInt(fech1[1]) - 1, Integer.parseInt(fech1[2]), Integer.parseInt(hor1[0]), Integer.parseInt(hor1[1]), Integer.parseInt(hor1[2]));
		cal2.set(Integer.parseInt(fech2[0]), Integer.parseInt(fech2[1]) - 1, Integer.parseInt(fech2[2]), Integer.parseInt(hor2[0]), Integer.parseInt(hor2[1]), Integer.parseInt(hor2[2]));
		
		long milis1 = cal1.getTimeInMillis();
		long milis2 = cal2.getTimeInMillis();
		
		if(milis2 > milis1){
			long diff = milis2 - milis1;
			// Obtener la diferencia en minutos
			long diffMinutes = diff / (60 * 1000) ;
			// Obtenemos la diferencia en horas, con los minutos como fracción
			diferencia=diffMinutes / 60f;
		}
		else{
			diferencia=0;
		}
		
		return diferencia;
		
	}
	
	/*******************************************************************************************/
    private String ObUser(Context cont){
		
		// Reads the user from the first row of the local session table, or returns null if the
		// table is empty.
		String dis=null;
		BDsesion dbh2=new BDsesion(cont,"sesion",null,1);
		SQLiteDatabase db2=dbh2.getReadableDatabase();
		Cursor reg2=db2.query("sesion",new String[]{"user"},null,null,null,null,null, "1");
		
		if(reg2.moveToFirst()){
			
			dis=reg2.getString(0);
			
		}
		reg2.close();
		dbh2.close();
		return dis;
		
	}
    
    private String ObEmpresa(Context cont){
		
		// Same as ObUser, but reads the company column.
		String dis=null;
		BDsesion dbh2=new BDsesion(cont,"sesion",null,1);
		SQLiteDatabase db2=dbh2.getReadableDatabase();
		Cursor reg2=db2.query("sesion",new String[]{"empresa"},null,null,null,null,null, "1");
		
		if(reg2.moveToFirst()){
			
			dis=reg2.getString(0);
			
		}
		reg2.close();
		dbh2.close();
		return dis;
		
	}
    /*******************************************************************************************/
    private void ObUnidades(){
    	
		// Without an active or connecting network, nothing is fetched and the spinner stays unset,
		// so selec stays "".
		if(Conexion(getApplicationContext())){
		
		// parámetros en pares nombre, valor
		ArrayList<String> parametros=new ArrayList<String>();
		// Request parameters go as a flat list of alternating names and values.
		parametros.add("user");
		parametros.add(ObUser(getApplicationContext()));
		parametros.add("emp");
		parametros.add(ObEmpresa(getApplicationContext()));
		
		try{
			
		try {
			JSONArray arreglo;
			Post2 post= new Post2();
			arreglo = post.conectaPost(getApplicationContext(), parametros,
			"http://rastreo.example/app/conequipos.php").getJSONArray("equipos");
			
			// Labels and idents are filled in parallel from each element's "equipo" object ("eco"
			// for the label, "ind" for the ident). An empty array gives an empty spinner.
			String[] equipos = new String[arreglo.length()];
			idents = new String[arreglo.length()];
			JSONObject dato;
			JSONObject json;
			
			if(arreglo.length() > 0){
				
				for(int n=0; n < arreglo.length(); n++){	
					
					dato = arreglo.getJSONObject(n);
					json=dato.getJSONObject("equipo");
					equipos[n]=json.getString("eco");
					idents[n]=json.getString("ind");
					
				}	
			}
			
			LLenadoEquipos(equipos);
		} catch (JSONException e) {
			// JSON errors and any other exception are both shown as a toast, and no spinner
			// adapter is set.
			notificar(getApplicationContext(), "Error: " + e);
		}	
	}catch(Exception e){notificar(getApplicationContext(), "Error: " + e);}
		
		}	
    }
	
	/************************************************TESTEAR SI HAY RED*******************************************************/
	public boolean Conexion(Context context) {
	    // True when an active network exists and is connected or connecting.
	    boolean connected = false;
	    ConnectivityManager cm = (ConnectivityManager) context.
	    		getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	     
	    connected = activeNetwork != null && 
	    			 activeNetwork.isConnectedOrConnecting();
	    
	    return connected;
	    
	}
	/*******************************************************************************************/
	public void notificar(Context contexto, String msj){

		CharSequence texto = msj;
		int duracion = Toast.LENGTH_LONG;
		Toast mensaje = Toast.makeText(contexto, texto, duracion);
		mensaje.show();
		
	}
	
	/*******************************************************************************************/
	private class Actualizacion extends AsyncTask<String,Posicion,Integer>{
    	
    	/**
    	 * Activity whose list, button and map this task updates; it also serves as the request
    	 * context.
    	 */
    	private ReportRuta service;
    	private Context contex;
    	private String id2,fini2,ffin2,hini2,hfin2;
    	/**
    	 * The first failure from doInBackground; it is reported only after the partial results are
    	 * shown.
    	 */
    	private Exception error;
    	
    	public Actualizacion(ReportRuta serv,Context cont,String eq,String fechaI,String fechaF,String horaI,String horaF){
    		
    		service=serv;
    		contex=cont;
    		id2=eq;
    		fini2=fechaI;
    		ffin2=fechaF;
    		hini2=horaI;
    		hfin2=horaF;
    		
    	}

    	@Override
		protected void onPreExecute() {

    		// Clearing first ensures points from an earlier request are not mixed into this one.
    		datos2.clear(); 
    		service.adaptador.notifyDataSetChanged();
    		service.get_ruta.setEnabled(false);
    		service.result_ruta.setText("Cargando ...");
 
    		View item = LayoutInflater.from(service).inflate(R.layout.encabezados,null);
    		espacio.removeAllViews();
    		espacio.addView(item);
    		
    		// The header is not selectable; onPostExecute removes it again.
    		LstRutas.addHeaderView(headerView, null, false);
    		
		}
    	
    	@Override
		protected Integer doInBackground(String... urls) {
    		
    		// Sends session user and company plus the chosen vehicle and window as name/value
    		// pairs.
    		ArrayList<String> parametros=new ArrayList<String>();
    		parametros.add("user");
    		parametros.add(ObUser(contex));
    		parametros.add("emp");
    		parametros.add(ObEmpresa(contex));
    		parametros.add("fini");
    		parametros.add(fini2);
    		parametros.add("ffin");
    		parametros.add(ffin2);
    		parametros.add("id");
    		parametros.add(id2);
    		parametros.add("hini");
    		parametros.add(hini2);
    		parametros.add("hfin");
    		parametros.add(hfin2);
    		
    		try {
    			
    			Post2 post= new Post2();
    			JSONObject json = post.conectaPost(service, parametros, 
    					"http://rastreo.example/app/getRepApp.php");
				JSONArray arreglo = json.getJSONArray("recos");
				
				JSONObject nodo; 
	    		if(arreglo.length() > 0){
				
					// Each node becomes a Posicion numbered from 1 in server order. Numeric fields
					// arrive as strings and are parsed here, so a bad number stops the loop, but
					// points already published stay in the list.
					for(int n=0; n < arreglo.length(); n++){

				    	nodo = arreglo.getJSONObject(n);
				    	
				    	publishProgress(new Posicion(n+1,
				    			nodo.getString("fecha"),
				    			nodo.getString("hora"),
				    			nodo.getString("msj"),
				    			Double.parseDouble(nodo.getString("lat")),
				    			Double.parseDouble(nodo.getString("lon")),
				    			Float.parseFloat(nodo.getString("vel")),
				    			Float.parseFloat(nodo.getString("km")),
				    			Float.parseFloat(nodo.getString("fuel")),
				    			Float.parseFloat(nodo.getString("tiempo")),
				    			nodo.getString("evento")));

					}
				}
				
			} catch (JSONException e) {
				error = e;
			} catch(Exception e){error = e;}
			
			// The result is always 0; failure is passed through the error field instead.
			return 0;
		
		}
    	
    	@Override
		protected void onProgressUpdate(Posicion...valores) { 		
    		
    		// Inserting at index 0 reverses the server order, which is why ActMapa treats the
    		// first valid point as the end of the route.
    		datos2.add(0,valores[0]);
    		service.adaptador.notifyDataSetChanged();
    		
		}
    	
    	@Override
		protected void onPostExecute(Integer res) {
    		
    		// Progress updates are delivered before this result, so datos2 is complete when the
    		// map is drawn.
    		service.get_ruta.setEnabled(true);
    		service.result_ruta.setText(datos2.size() + " resultados.");
    		LstRutas.removeHeaderView(headerView);
    		service.ActMapa();
    		if(error!=null){
    			notificar(contex, "Error: " + error);
    		}
		}
    	
	}    
		
	/**
	 * Binds datos2 to the result list, one row per point.
	 */
	class AdaptadorPosiciones extends BaseAdapter {
		
		Activity context;

		AdaptadorPosiciones(Activity contexto){
				
				context=contexto;
				
		}
		
		@Override
		public int getCount() {
			return datos2.size();
		}

		@Override
		public Posicion getItem(int position) {
			return datos2.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, because points carry no stable key here.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			
			View item=convertView;
			ViewHolder holder;
			
			// A new row is inflated only when none is recycled; the ViewHolder saves repeated
			// findViewById lookups on reused rows.
			if(item==null){
				
				LayoutInflater inflater=context.getLayoutInflater();
				item=inflater.inflate(R.layout.posicion, null); //crear nuevo objeto
				holder= new ViewHolder();
				
				holder.Pfecha=(TextView) item.findViewById(R.id.posFecha);
				holder.Phora=(TextView) item.findViewById(R.id.posHora);
				holder.Pevento=(TextView) item.findViewById(R.id.posEvent);
				holder.Pvel=(TextView) item.findViewById(R.id.posVel);
				holder.Pkm=(TextView) item.findViewById(R.id.posKm);
				holder.Pcons=(TextView) item.findViewById(R.id.posConsumo);
				holder.Ptiempo=(TextView) item.findViewById(R.id.posTiempo);
				
				item.setTag(holder);
				
			}else{
				
				holder=(ViewHolder)item.getTag();  //viejo objeto reciclado
			}
			
			holder.Pfecha.setText(datos2.get(position).getFecha());
			holder.Phora.setText(datos2.get(position).getHora());
			holder.Pevento.setText(datos2.get(position).getEvento());
			holder.Pvel.setText(String.valueOf(datos2.get(position).getVel()));
			holder.Pkm.setText(String.valueOf(datos2.get(position).getKm()));
			holder.Pcons.setText(String.valueOf(datos2.get(position).getConsumo()));
			holder.Ptiempo.setText(String.valueOf(datos2.get(position).getTiempo()));
			// The location and text are captured per row so the click listener shows this row's
			// point even after the row view is reused.
			final LatLng ubicat = new LatLng(datos2.get(position).getLat(), datos2.get(position).getLon());
			final String msjj = "Fecha: " + datos2.get(position).getFecha() + ", \n  Hora: " + datos2.get(position).getHora() + 
					", \n  Velocidad: " + datos2.get(position).getVel() + " km/h, \n  Estacionado: " + 
					datos2.get(position).getTiempo() + " min., \n  Km recorridos: " + datos2.get(position).getKm();	
			
			item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Switches to the map tab, index 2, before placing the marker.
					tabs.setCurrentTab(2);
					// Only one row marker exists at a time: the previous one is removed before the
					// new one is added.
					if(indicador!=null){
						indicador.remove();
						}
					indicador=mMap.addMarker(new MarkerOptions().position(ubicat)
							.snippet(msjj).title("Ubicación"));
// This replaces the adapter set by onMarkerClick, and it always reads indicador, until a route
// marker is tapped again.
mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
						
						@Override
						public View getInfoWindow(Marker arg0) {
							return null;
						}
						
						@Override
						public View getInfoContents(Marker marker) {
							View v = getLayoutInflater().inflate(R.layout.info_window_layout, null);
							TextView tvTitulo = (TextView) v.findViewById(R.id.titulo_mark);
							TextView tvTexto = (TextView) v.findViewById(R.id.tvlng);
							tvTitulo.setText(indicador.getTitle());
							tvTexto.setText(indicador.getSnippet());
							return v;
						}
					});
					
				indicador.showInfoWindow();
					
					// The view ends on the row's point at street-level zoom 18.
					mMap.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ubicat, 18) );  
				}
			});
			
			
			return item;
		
		}
		
		class ViewHolder{
			
			TextView   Pfecha;
			TextView   Phora;
			TextView   Pevento;
			TextView   Pvel;
			TextView   Pkm;
			TextView   Pcons;
			TextView   Ptiempo;
				
		}
			
	}
/************************************************Menú de opciones*******************************************************/
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_ruta, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
	    // The menu's exit item closes this activity; any other item goes to the default handling.
	    switch (item.getItemId()) {
	        
	        case R.id.rrut_menu:
	            finish();
	            // Opcion Salir
	            return true;
	       
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    
	}
/************************************************************************************************************/
}
