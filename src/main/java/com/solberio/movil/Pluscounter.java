/*
 * Shows two tabs: a live list of equipment counters refreshed from a server, and a statistics
 * report for one chosen piece of equipment over a date range. When a network is available at
 * creation, CargaDatos polls the server every minute with the session user and company read from
 * the local database, replacing datosc, which AdaptadorCounter renders. Tapping a counter row
 * stores its id in idselec, and the two date labels share one date picker whose result goes to
 * finicio or ffin according to selecF. The report button then runs ObReporte, which fills conteos
 * for AdaptadorConteos and appends a totals row. Stopping the activity cancels the polling task
 * and finishes it.
 */
package com.solberio.movil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pluscounter extends Activity {
	TabHost tabs;  
	TextView selEqCont;
	ListView LstCounters;
	ListView LstConteos;
	ArrayList<Contador> datosc;
	ArrayList<Conteo> conteos;
	AdaptadorCounter adaptador;
	AdaptadorConteos adap_conteos;
	CargaDatos segundo3 ;
	/**
	 * Id of the counter row last tapped; stays null until a row is tapped, which keeps the report
	 * button from running.
	 */
	String idselec = null;
	TextView finicioRcont;
	TextView ffinRcont;
	int year;
	int month;
	int day;
	/**
	 * Set to "ini" or "fin" by the date label that opened the picker, so ColocaFecha knows which
	 * field to fill.
	 */
	String selecF;
	/**
	 * Both dates start empty and are filled by ColocaFecha in yyyy-MM-dd form.
	 */
	String finicio = "";
	String ffin = "";
	Calendar calendar;
	Button getConteos;
	/**
	 * Reference to the activity itself, for use inside anonymous listeners where this would name
	 * the listener.
	 */
	Pluscounter este;
	/**
	 * Container for the report header, refilled by ObReporte before each request.
	 */
	LinearLayout espacio;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.pluscounter);
        este = this;
        
        tabs=(TabHost)findViewById(android.R.id.tabhost);
        // setup() must come before addTab, because the TabHost is found by id rather than hosted
        // by a TabActivity.
        tabs.setup();
        
        tabs.addTab(tabs.newTabSpec("tab311")
			.setIndicator(null, getResources().getDrawable(R.drawable.persona))
			.setContent(R.id.tab311));
        tabs.addTab(tabs.newTabSpec("tab322")
				.setIndicator(null, getResources().getDrawable(R.drawable.results))
				.setContent(R.id.tab322));
		
		selEqCont = (TextView) findViewById(R.id.selEqCont);
		LstCounters = (ListView) findViewById(R.id.LstContadores);
		LstConteos =  (ListView) findViewById(R.id.LstConteos);
		
		datosc = new ArrayList<Contador>();
		conteos =  new ArrayList<Conteo>();
		
		adaptador= new AdaptadorCounter(this);
		adap_conteos = new AdaptadorConteos(this);
		
		LstCounters.setAdapter(adaptador);
		LstConteos.setAdapter(adap_conteos);
		
		finicioRcont = (TextView) findViewById(R.id.finicioRcont);
		ffinRcont = (TextView) findViewById(R.id.ffinRcont);
		
		// Fecha
        calendar = Calendar.getInstance();
        // These values only set where the date picker opens; they are read once here and never
        // updated by later picks.
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);
		
		getConteos = (Button) findViewById(R.id.get_conteos);
		espacio = (LinearLayout)findViewById(R.id.conta_head);
		
		// Listeners are attached before the polling task starts, so the date and report controls
		// work even when there is no connection.
		Eventos();
		if(Conexion(getApplicationContext())){
       		segundo3 = new CargaDatos(Pluscounter.this, getApplicationContext(), ObUser(getApplicationContext()), ObEmpresa(getApplicationContext()));
       		// The thread-pool executor lets this endless polling task run alongside ObReporte,
       		// which uses the default serial execute() and would otherwise wait behind it.
       		segundo3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
       	}else{
       		notificar(getApplicationContext(), "Error en su conexión a internet, por favor verifique que su wifi o datos moviles esten activos !");
       	}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// La tarea no existe si no hubo conexion al crear la actividad
		if (segundo3 != null) {
			// cancel(true) interrupts the sleep in doInBackground, so the loop reaches its
			// isCancelled check at once rather than after up to a minute.
			segundo3.cancel(true);
		}
		// Finishing here means leaving the screen closes it, so returning always goes through
		// onCreate and starts a fresh task.
		finish();
	}
	
	//Variables Fecha
	@Override
	protected Dialog onCreateDialog(int id) {
	    // 999 is the id passed to showDialog by both date labels in Eventos.
	    if (id == 999) {
	        return new DatePickerDialog(this, myDateListener, year, month,day);
	    }
	    return null;
	}
	
	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
	    @Override
	    public void onDateSet(DatePicker arg0, int year, int month, int dayOfMonth) {
	        // DatePicker months run from 0, so one is added to give the calendar month number used
	        // in the text date.
	        ColocaFecha(year, month+1, dayOfMonth);
	    }
	};
	
	@SuppressWarnings("deprecation")
	private void ColocaFecha(int year2, int mes, int dia) {
	        // Unpadded numbers such as month 3 and day 5 are parsed and formatted again to become
	        // 03 and 05; if parsing fails, the unpadded text is kept.
	        String lafecha = year2+"-"+mes+"-"+dia;
	        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
	        try {
				Date date = formatter.parse(lafecha);
			    lafecha = formatter.format(date);
			} catch (ParseException e1) {
			}
	         
	        // selecF is set by whichever date label was tapped, so the picked date lands in the
	        // matching field and label.
	        if(selecF.equals("fin")){
	        	ffin = lafecha;
	   	        ffinRcont.setText("Fecha Final: "+ffin);
	        }else if(selecF.equals("ini")){
	        	finicio = lafecha;
	   	        finicioRcont.setText("Fecha Inicio: "+finicio);
	        }
	}
	
	/**
	 * Returns the whole hours from f1 to f2, both yyyy-MM-dd strings, or 0 when f2 is not later.
	 * Each Calendar keeps the current time of day and only the date is replaced, so two dates one
	 * day apart give 86400000 ms and 24.0 hours.
	 */
	public float Tiempo(String f1,String f2) {
	    String fech1[] = f1.split("-");
	    String fech2[] = f2.split("-");
	    
	    Calendar cal1 = Calendar.getInstance();
	    Calendar cal2 = Calendar.getInstance();
	    
	    // Calendar cuenta los meses desde 0
	    cal1.set(Integer.parseInt(fech1[0]),
	             Integer.parseInt(fech1[1]) - 1,
	             Integer.parseInt(fech1[2]));
	    
	    cal2.set(Integer.parseInt(fech2[0]),
	             Integer.parseInt(fech2[1]) - 1,
	             Integer.parseInt(fech2[2]));
	    
	    long milis1 = cal1.getTimeInMillis();
	    long milis2 = cal2.getTimeInMillis();
	    
	    long diff = 0;
	    float horas = 0.0f;
	    if (milis2 > milis1){
	    	diff = milis2 - milis1;
	    	// The division is done in long arithmetic before the float conversion, so any part of
	    	// an hour is dropped: 90 minutes gives 1.0.
	    	horas = diff/(60 * 1000)/60;
	    }else{
	    	diff = 0;
	    	horas = 0.0f;
	    }
	    return horas;  
	}
	
	private void Eventos() {
	finicioRcont.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				selecF = "ini";
				showDialog(999);
			}
		  });
		
		ffinRcont.setOnClickListener(new View.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {

				selecF = "fin";
				showDialog(999);
			}
		  });
		
		getConteos.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// A report needs a selected counter and both dates; otherwise a toast is shown.
				if(idselec != null && finicio != "" && ffin != ""){
					if(Conexion(getApplicationContext())){
						// The selected id is passed both as the identifier sent to the server and
						// as the label stored in each report row.
						ObReporte nreport = new ObReporte(este, getApplicationContext(), ObUser(getApplicationContext()), ObEmpresa(getApplicationContext()), idselec, idselec, finicio, ffin);
						nreport.execute();
					}else{
						notificar(getApplicationContext(), "Error en su conexión a internet, por favor verifique que su wifi o datos moviles esten activos !");
					}
		       	}else{
		       		notificar(getApplicationContext(), "Error: Verfique que este seleecionado la fecha de inicio y fin, asi como tambien asegurese de haber selecconado");
		       	}
			}
		  });
	}
	
	// Menus
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pluscounter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
	    // Only coun_menu is handled here, by closing the activity; other items go to the
	    // superclass.
	    switch (item.getItemId()) {
	        case R.id.coun_menu:
	        	finish();
	        result = true;
	            break;
	        default:
	            result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	// Fin menus
		
	// Notificador
	public void notificar(Context contexto, String msj){
		CharSequence texto = msj;
		int duracion = Toast.LENGTH_LONG;
		Toast mensaje = Toast.makeText(contexto, texto, duracion);
		mensaje.show();
	}
	//fin notificador
			
	// Base de datos
	private String ObUser(Context cont){
		// Returns the user of the first row in the sesion table, or null when the table is empty.
		String dis = null;
		BDsesion dbh2 = new BDsesion(cont, "sesion", null, 1);
		SQLiteDatabase db2 = dbh2.getReadableDatabase();
		Cursor reg2 = db2.query("sesion", new String [] {"user"}, null, null, null, null, null , "1");
		if(reg2.moveToFirst()){
			dis = reg2.getString(0);
		} 
		// The cursor and helper are closed on each call, so every lookup opens the database again.
		reg2.close();
		dbh2.close();
		return dis;
	}
	
	private String ObEmpresa(Context cont){
		// Same lookup as ObUser, for the empresa column.
		String dis = null;
		BDsesion dbh2 = new BDsesion(cont, "sesion", null, 1);
		SQLiteDatabase db2 = dbh2.getReadableDatabase();
		Cursor reg2 = db2.query("sesion", new String [] {"empresa"}, null, null, null, null, null, "1");
		if(reg2.moveToFirst()){
			dis = reg2.getString(0);
		}
		reg2.close();
		dbh2.close();
		return dis;
	}
	// Fin base de datos
	
	// Comprobación de conexión a internet
   	public boolean Conexion(Context context) {
   		// Returns true when the active network is connected or still connecting, and false when
   		// there is none.
   		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
   	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
   	    
   	    if((activeNetwork != null) && (activeNetwork.isConnectedOrConnecting()))
   	    {
   	    	return true;
   	    }else{
   	    	return false;        
   	    }
   	}
   	// Fin conexión
    
    // Consulta continua
  	private class CargaDatos extends AsyncTask<String,ArrayList<Contador>,Integer> {
  		private Context contex ;
  		private String user;
  		private String emp;
  		
  		private Pluscounter service ;
  		
  		public CargaDatos (Pluscounter serv , Context cont, String usuario, String empresa){
  			service = serv;
  			contex = cont;
  			user = usuario;
  			emp = empresa;
  		}
  		
  		protected void onPreExecute(){
  			// Runs on the UI thread before polling begins, so the list shows empty until the first
  			// response arrives.
  			datosc.clear();
  			service.adaptador.notifyDataSetChanged();
  		}
  		
  		protected Integer doInBackground(String... params) {
  			// Each pass posts the request, publishes any equipment it gets, then waits 60 seconds;
  			// only cancellation ends the loop.
  			while(true){
  				// Checked at the top of each pass, so an interrupt from cancel(true) during the
  				// sleep ends the loop on the next pass.
  				if (isCancelled()) break;
  				// Pares nombre/valor consecutivos
  				ArrayList<String> parametros= new ArrayList<String>();
  				parametros.add("user");
  				parametros.add(user);
  				parametros.add("emp");
  				parametros.add(emp);
  				parametros.add("oper");
  				parametros.add("real");
  				try{
  					Post2 post = new Post2();
  					JSONObject js = post.conectaPost(getApplicationContext(), parametros, "http://server.example/track/include/get_pasajeros.php");                                                                                                                                                                                                                          
  					JSONArray arreglo = js.getJSONArray("equipos");            
  			        // An empty equipos array publishes nothing, so the rows already shown stay on
  			        // screen.
  			        if (arreglo.length() > 0){
  			        	ArrayList<Contador> temporal = new ArrayList<Contador>();
  	  			        for(int n=0; n < arreglo.length(); n++){
  							JSONObject nodo = arreglo.getJSONObject(n);
  							
  							temporal.add(new Contador(nodo.getString("id"),nodo.getString("eco"),nodo.getString("fecha"),nodo.getString("hora"),nodo.getInt("abordo"),nodo.getInt("total"),nodo.getInt("tdia"),nodo.getInt("tpta")));
  		  		       }
  	  			       publishProgress(temporal);
  			       }
  					} catch (JSONException e) {
  					}catch(Exception ex){
  					}
  				try{
  					Thread.sleep(60000);
  				}catch(InterruptedException ex){
  				}
  			}
  				return 0 ;
  			
  		}
  		
  		protected void onProgressUpdate(ArrayList<Contador>... valores){
  			// The whole list is replaced rather than copied; the adapter reads the datosc field on
  			// each call, so it picks up the new list.
  			datosc = valores[0];
  			service.adaptador.notifyDataSetChanged();
  		}
  		
  		protected void onPostExecute(Integer res){
  		}
  	}
  	// Fin consulta
  	
  	// Adaptador para lista contadores
  	class AdaptadorCounter extends BaseAdapter{
  		Activity context;
  		
  		class ViewHolder {
  			TextView conEco;
  			TextView conFecha;
  			TextView conHora;
  			TextView conAbord;
  			TextView conTotal;
  			TextView conPuert;
  			TextView conTdia;
  		}
  		
  		AdaptadorCounter(Activity contexto){
  			context = contexto;
  		}
  		
  		public int getCount(){
  			return datosc.size();
  		}
  		
  		public Contador getItem(int position){
  			return datosc.get(position);
  		}
  		
  		public long getItemId(int position){
  			return position;
  		}
  		
  		/**
  		 * Reuses convertView when given, with the looked-up TextViews cached in a ViewHolder tag,
  		 * so findViewById runs only when a row is first inflated.
  		 */
  		public View getView(final int position, View convertView, ViewGroup parent){
  			View item = convertView;
  			ViewHolder holder;
  			
  			if (item == null) {
  				LayoutInflater inflater = context.getLayoutInflater();
  				item = inflater.inflate(R.layout.contador, null);
  				holder = new ViewHolder();
  				holder.conEco = (TextView) item.findViewById(R.id.idCounter);
  				holder.conFecha = (TextView) item.findViewById(R.id.countFecha);
  				holder.conHora = (TextView) item.findViewById(R.id.countHora);
  				holder.conAbord = (TextView) item.findViewById(R.id.countAbordo);
  				holder.conTotal = (TextView) item.findViewById(R.id.countTotal);
  				holder.conPuert = (TextView) item.findViewById(R.id.countPuerta);
  				holder.conTdia = (TextView) item.findViewById(R.id.imgCounter);
  				
  				item.setTag(holder);
  			} else {
  				holder = (ViewHolder) item.getTag();
  			}
  			
  			holder.conEco.setText(datosc.get(position).getEco());
  			holder.conFecha.setText("Fecha:  "+datosc.get(position).getFecha());
  			holder.conHora.setText("Hora:  "+datosc.get(position).getHora());
  			holder.conAbord.setText("Bloqueos:  "+datosc.get(position).getAbordo());
  			holder.conTotal.setText("General:  "+datosc.get(position).getTotal());
  			holder.conPuert.setText("Puerta2:  "+datosc.get(position).getPuerta());
  			holder.conTdia.setText(""+datosc.get(position).getTdia());
  			
  			// The listener is set again on each bind so that it captures the current position of a
  			// reused row.
  			item.setOnClickListener(new View.OnClickListener() {
  				public void onClick(View v) {
  					// Read from datosc when tapped, so a poll that replaces the list between bind
  					// and tap can change which entry is read.
  					idselec = datosc.get(position).getId();
  					final String econc =  datosc.get(position).getEco();
  					notificar(getApplicationContext(), "Equipo "+econc+" seleccionado !");
  					selEqCont.setText("Equipo: "+econc);
  				}
  				});
  			
  			return(item);
  		}
  	}
  	// Fin adatador listado
  	
  	// Post conteos
  	private class ObReporte extends AsyncTask<String,ArrayList<Conteo>,Integer> {
		private Context contex ;
		private String user;
		private String emp;
		private String imei;
		private String fechari;
		private String fecharf;
		private String eco;
		/**
		 * Holds any failure from doInBackground so it can be shown on the UI thread in
		 * onPostExecute.
		 */
		private Exception error;
		
		private Pluscounter service ;
		
		public ObReporte (Pluscounter serv , Context cont, String usuario, String empresa , String ident, String econ, String rfechai , String rfechaf){
			service = serv;
			contex = cont;
			user = usuario;
			emp = empresa;
			imei = ident;
			fechari = rfechai;
			fecharf = rfechaf;
			eco = econ;
		}
		
		protected void onPreExecute(){
			conteos.clear();
  			service.adap_conteos.notifyDataSetChanged();
  			
  			LayoutInflater li = LayoutInflater.from(service);
  			// The header is removed and inflated again each run, so repeated reports never stack
  			// more than one header.
  			service.espacio.removeAllViews();
  			View item = li.inflate(R.layout.conteo_head, null);
  			service.espacio.addView(item);
		}
		
		protected Integer doInBackground(String... params) {
			// Pares nombre/valor consecutivos
			ArrayList<String> parametros= new ArrayList<String>();
			
			parametros.add("user");
			parametros.add(user);
			parametros.add("emp");
			parametros.add(emp);
			parametros.add("oper");
			parametros.add("estadistico");
			parametros.add("ini");
			parametros.add(fechari);
	        parametros.add("fin");
	        parametros.add(fecharf);
	        parametros.add("ide");
	        parametros.add(imei);
			
			try{
				Post2 post = new Post2();
				JSONObject js = post.conectaPost(getApplicationContext(), parametros, "http://server.example/track/include/get_pasajeros.php");
				// Reads the estadistics array; an empty array leaves the list empty and shows no
				// message.
				JSONArray arreglo = js.getJSONArray("estadistics");            
		        if (arreglo.length() > 0){
		        	ArrayList<Conteo> temporal = new ArrayList<Conteo>();
		        	// Running sums of each column across all returned rows, added as the last row.
		        	int ttotal = 0;
		        	int tpta = 0;
		        	int tbloq = 0;
		        	for(int n=0; n < arreglo.length(); n++){
						JSONObject nodo = arreglo.getJSONObject(n);
						temporal.add(new Conteo(nodo.getString("eco"), eco , nodo.getString("fecha"), nodo.getInt("total"),nodo.getInt("pta"),nodo.getInt("bloq")));
						ttotal = ttotal + nodo.getInt("total");
						tpta = tpta + nodo.getInt("pta");
						tbloq = tbloq + nodo.getInt("bloq");
			       }
		        	// The totals row has empty labels and Totales: in the date column; for two
		        	// rows with totals 3 and 5 it shows 8.
		        	temporal.add(new Conteo("","", "Totales: ",ttotal,tpta,tbloq));
		        	publishProgress(temporal);
		        }
				} catch (JSONException e) {
					error = e;
				}catch(Exception ex){
					error = ex;
				}
			return 0 ;	
		}
		
		protected void onProgressUpdate(ArrayList<Conteo>... valores){
			conteos = valores[0];
			service.adap_conteos.notifyDataSetChanged();
		}
		
		/**
		 * Runs on the UI thread, so a stored error can be shown as a toast.
		 */
		protected void onPostExecute(Integer res){
			if(error != null){
				notificar(contex, "Error: " + error);
			}
		}
  	}  	
  	// Fin post report
  	
  	// Adaptador para listado de conteos
  	class AdaptadorConteos extends BaseAdapter {
  		Activity context;

  		class ViewHolder {
  			TextView contEco;
  			TextView contFecha;
  			TextView contTotal;
  			TextView contPuert;
  			TextView contBloq;
  		}
  		
  		AdaptadorConteos(Activity contexto){
  		context = contexto;
  		}
  		
  		public int getCount(){
  			return conteos.size();
  		}
  		
  		public Conteo getItem(int position){
  			return conteos.get(position);
  		}
  		
  		public long getItemId(int position){
  			return position;
  		}
  		
  		public View getView(int position, View convertView, ViewGroup parent){
  			View item = convertView;	
  			ViewHolder holder;
  			
  			if (item == null) {
  				LayoutInflater inflater = context.getLayoutInflater();
  				item = inflater.inflate(R.layout.conteo, null);
  				
  				holder = new ViewHolder();
  				holder.contEco = (TextView) item.findViewById(R.id.cEco);
  				holder.contFecha = (TextView) item.findViewById(R.id.cFecha);
  				holder.contTotal = (TextView) item.findViewById(R.id.cTotal);
  				holder.contPuert = (TextView) item.findViewById(R.id.cPuerta);
  				holder.contBloq = (TextView) item.findViewById(R.id.cBloqueo);
  				
  				item.setTag(holder);
  			} else {
  				holder = (ViewHolder) item.getTag();
  			}
  			
  			holder.contEco.setText(conteos.get(position).getEco());
  			holder.contFecha.setText(conteos.get(position).getFecha());
  			holder.contTotal.setText(""+conteos.get(position).getTotal());
  			holder.contPuert.setText(""+conteos.get(position).getPta());
  			holder.contBloq.setText(""+conteos.get(position).getBloq());
  			
  			return(item);
  		}
  	}
  	// Fin adaptador lista conteos
}
