/*
 * Shows a list of temperature readings for the user and company stored in the local session, and
 * refreshes the list about once a minute. onCreate reads both values from the sesion table. If a
 * network is up, it starts CargaTemps, which posts them to the server in a loop, parses the
 * "temps" array into temperatura objects and publishes each non-empty batch. On the UI thread each
 * batch replaces datostemp, the list the adapter reads, and the adapter redraws. onStop cancels
 * the loop and finishes the activity.
 */
package com.solberio.movil;

import android.app.Activity;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plustermo extends Activity {
	ListView LstTemps;
	/**
	 * Shared by the adapter and the loader task. The task swaps in a new list reference on the UI
	 * thread rather than changing this list's contents, so the adapter always reads the last
	 * published batch.
	 */
	ArrayList<temperatura> datostemp;
	AdaptadorTemp adaptadortemp;
	CargaTemps proc_carga;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.plustermo);
		LstTemps = (ListView)findViewById(R.id.LstTemps);
		datostemp = new ArrayList<temperatura>();
		adaptadortemp = new AdaptadorTemp(this);
		LstTemps.setAdapter(adaptadortemp);
		// With no active network no task is created and a long toast is shown instead. The list
		// then stays empty until the activity is created again.
		if(Conexion(getApplicationContext())==true)
		{proc_carga = new CargaTemps(this,getApplicationContext(),ObUser(getApplicationContext()),ObEmpresa(getApplicationContext()) );
		proc_carga.execute();}
		else
		{notificar(getApplicationContext(),
							"Error en su conexión a internet, por favor verifique que su wifi o datos moviles esten activos !" );}		
		
		
	}
	
	 @Override
	 protected void onStop() {
		 super.onStop();
		 // Without a connection the loader task is never created
		 if (proc_carga != null) {
			 // cancel(true) interrupts the worker thread, so a pending 60-second sleep ends early
			 // and the loop exits at its next isCancelled check.
			 proc_carga.cancel(true);
		 }
		 // Finishing here means a hidden screen is not kept; returning to it builds a fresh list
		 // and a new loader.
		 finish();
	 }
	 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.plustermo, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean res = false;
	    switch (item.getItemId()) {
	        case R.id.term_menu:
	        	this.finish();
	        	res = true;
	        		break;
	        default:
	            res = super.onOptionsItemSelected(item);
	            break;
	    }
	    return res;
	}
	
	/**
	 * Returns the user column of the first row of the sesion table, limited to one row by the "1"
	 * limit argument, or null when the table is empty. The cursor and the helper are closed before
	 * returning.
	 */
	private String ObUser (Context cont) { 
		String dis=null;
		BDsesion dbh2 = new BDsesion(cont, "sesion", null, 1); 
		SQLiteDatabase db2 = dbh2.getReadableDatabase(); 
		Cursor reg2 = db2.query("sesion", new String[] {"user"}, null, null, null, null, null, "1");
		if(reg2.moveToFirst()){
			dis=reg2.getString(0);
			}
		reg2.close();
		dbh2.close();
		return dis;
	}

	/**
	 * Same lookup as ObUser but for the empresa column. A null result is passed to CargaTemps
	 * unchanged.
	 */
	private String ObEmpresa (Context cont) { 
		String dis=null;
		BDsesion dbh2 = new BDsesion(cont, "sesion", null, 1); 
		SQLiteDatabase db2 = dbh2.getReadableDatabase(); 
		Cursor reg2 = db2.query("sesion", new String[] {"empresa"}, null, null, null, null, null, "1");
		if(reg2.moveToFirst()){
			dis=reg2.getString(0);
			}
		reg2.close();
		dbh2.close();
		return dis;
	}
	
	
	//Verificador de conexion a internet
	public boolean Conexion(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network gives null, which counts as offline. A network that is still
        // connecting already counts as online.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
        	return true;
        } else {
        	return false;
        }
	}

	
	public void notificar(Context contexto, String msj){
		CharSequence texto = msj;
		int duracion= Toast.LENGTH_LONG;
		Toast mensaje= Toast.makeText(contexto,texto,duracion);
		mensaje.show();
	}
	
	/**
	 * Reads the outer datostemp field on every call, so replacing that list and calling
	 * notifyDataSetChanged is enough to refresh the ListView.
	 */
	class AdaptadorTemp extends BaseAdapter{
		Activity context;
		AdaptadorTemp(Activity contexto){
			context=contexto;
		}
		@Override
		public int getCount() {
			return datostemp.size();
		}
		@Override
		public temperatura getItem(int position) {
			return datostemp.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View item=convertView;
			ViewHolder holder;
			// Rows are recycled. A new row is inflated and its views are looked up once and cached
			// in a ViewHolder stored as its tag; a recycled row reuses that holder.
			if(item==null)
			{
				LayoutInflater inflater=context.getLayoutInflater();
				item=inflater.inflate(R.layout.temperatura, null);
				holder = new ViewHolder();
				holder.eqEco=(TextView)item.findViewById(R.id.eqEcoTemp);
				holder.eqFecha=(TextView)item.findViewById(R.id.eqFechaTemp);
				holder.eqHora=(TextView)item.findViewById(R.id.eqHoraTemp);
				holder.eqTemp=(TextView)item.findViewById(R.id.eqTemp);
				holder.tem_es = (ImageView)item.findViewById(R.id.temp_es);
				item.setTag(holder);
			}
			else
			{
			holder=(ViewHolder)item.getTag();
			}
			holder.eqEco.setText(datostemp.get(position).getEco());
			holder.eqFecha.setText(datostemp.get(position).getfecha());
			holder.eqHora.setText(datostemp.get(position).gethora());
			holder.eqTemp.setText(datostemp.get(position).getTemp()+" °C");
			
			// getTemp must hold a whole number for parseInt. Both branches set an icon, so a
			// recycled row never keeps the previous row's icon. For example, temp "9" with max 8
			// gets temp_icon2, while "8" with max 8 gets temp_icon.
			if(Integer.parseInt(datostemp.get(position).getTemp())>datostemp.get(position).getMax())
			{  
				holder.tem_es.setImageResource(R.drawable.temp_icon2); 
			}
			else
			{
				holder.tem_es.setImageResource(R.drawable.temp_icon);
			}
			
	    return item;
			

	}
		class ViewHolder
		{ 
			TextView eqEco;
			TextView eqFecha;
			TextView eqHora;
			TextView eqTemp;
			ImageView tem_es;
		}
	}
	
	/**
	 * The progress type is a whole parsed batch, so each publishProgress hands one complete list
	 * to the UI thread.
	 */
	private class CargaTemps extends AsyncTask<String, ArrayList<temperatura>, Integer> {
		private Context contex;
		private Plustermo service;
		private String user;
		private String emp;
		
		public CargaTemps(Plustermo serv,Context cont,String usuario,String empresa)
		{
			service = serv;
			contex = cont;
			user = usuario;
			emp = empresa;
		}

		@Override 
		protected void onPreExecute() {
			// Runs on the UI thread before the loop starts and empties the list, so rows from an
			// earlier load do not show.
			datostemp.clear();
			service.adaptadortemp.notifyDataSetChanged();
			}
		
		@Override
		protected Integer doInBackground(String... urls) {
		while (!isCancelled())
			{
			// Alternating parameter names and values
			ArrayList parametros = new ArrayList();
			parametros.add("user");
			parametros.add(user);
			parametros.add("emp");
			parametros.add(emp);
			 try {
	        		Post2 post = new Post2();
	        		// getJSONArray throws when "temps" is missing. The catch below swallows that
	        		// and any other failure, so the loop just tries again after the next sleep.
	        		JSONObject resultado = post.conectaPost(getApplicationContext(),parametros,"http://fleet.example/rastreo/include/temps_app.php");
	        		JSONArray jt = resultado.getJSONArray("temps");
	        		// An empty array publishes nothing, so the screen keeps showing the previous
	        		// batch.
	        		if(jt.length()>0)
					{
	        			ArrayList<temperatura> temporal = new ArrayList<temperatura>();
	        		for(int n=0; n<jt.length();n++)
	        		{
	        		JSONObject dato = jt.getJSONObject(n);
		        	JSONObject dato2 = dato.getJSONObject("temp");
		        	// Each element wraps its fields in a "temp" object, with max read as an int. A
		        	// missing field throws and drops the whole batch, because temporal is
		        	// published only after every element parses.
		        	temporal.add(new temperatura(dato2.getString("ind"),dato2.getString("eco"),dato2.getString("tem"),
		        			dato2.getString("fecha"),dato2.getString("hora"),dato2.getInt("max")));
	        		}
	        		publishProgress(temporal);
					}
	        		
			} catch (JSONException ex) {} catch (Exception e) { };
			
			 try {
		        	Thread.sleep(60000);
		        } catch (InterruptedException ex) { }
			}
		return 0;
		}
		
		@Override
		protected void onProgressUpdate( ArrayList<temperatura>... valores ) { 	
			// Each cycle builds a new temporal list and never touches it after publishing, so
			// taking the reference without copying is enough.
			datostemp = valores[0];
			service.adaptadortemp.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Integer res) {
			
		}
	}
}
