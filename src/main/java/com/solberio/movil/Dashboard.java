/*
 * Shows the user's units with counters for total, active and inactive, refreshed from the
 * equipment service once a minute. onCreate binds an empty list and, if a network is up, starts
 * CargaDatos with the stored user and company. That task polls in the background and hands each
 * parsed batch to the UI thread, which replaces datos3, refreshes the list and recalculates the
 * counters through Estatus. Tapping a row stops polling and opens Principal for that unit. Hiding
 * the screen cancels the task and finishes the activity.
 */
package com.solberio.movil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

public class Dashboard extends Activity {
	
	TextView eqTotal,eqActivos,eqInactivos;
	/**
	 * Replaced wholesale by each poll. The adapter and Estatus read this field on every call, so
	 * they pick up the new list without a copy.
	 */
	ArrayList<Equipo> datos3;
	ListView LstEquipos;
	AdaptadorEquipos adaptador;	
	/**
	 * Stays null when no network was available in onCreate.
	 */
	CargaDatos segundo2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard);
		
		eqTotal=(TextView)findViewById(R.id.eqTotal);
		eqActivos=(TextView)findViewById(R.id.eqActivos);
		eqInactivos=(TextView)findViewById(R.id.eqInactivos);
		LstEquipos=(ListView)findViewById(R.id.LstEquipos);
		
		datos3=new ArrayList<Equipo>();
		adaptador=new AdaptadorEquipos(this);
		LstEquipos.setAdapter(adaptador);
		
		if(Conexion(getApplicationContext())){
			
			segundo2=new CargaDatos(this,getApplicationContext(),ObUser(getApplicationContext()),ObEmpresa(getApplicationContext()));
			segundo2.execute();
			
		}else{
			
			notificar(getApplicationContext(),"Error en su conexión a internet, por favor verifique que su wifi o datos moviles esten activos !");
		}
	}
	
	
	
	/**
	 * cancel(true) interrupts the background sleep so the loop ends promptly. finish then keeps
	 * this screen from being resumed later.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(segundo2!=null){
			segundo2.cancel(true);
		}
		finish();
	}
	
	
	
    /**
     * First-row read of the user column from sesion. Returns null when the table is empty.
     */
    private String ObUser(Context cont){
    	
		String dis=null;
		
		BDsesion dbh2 = new BDsesion(cont, "sesion", null, 1);
        SQLiteDatabase db2 = dbh2.getReadableDatabase();
		        	
        Cursor reg2 = db2.query("sesion", new String[] { "user" }, null, null, null, null,null, "1");
                
        if (reg2.moveToFirst()) {
        	dis=reg2.getString(0);              	        	     
        }
		
		reg2.close();
		dbh2.close();
		return dis;
	}
	
	
	/**
	 * First-row read of the empresa column. Returns null when the table is empty.
	 */
	private String ObEmpresa(Context cont){
		String dis=null;
		
		BDsesion dbh2 = new BDsesion(cont, "sesion", null, 1);
        SQLiteDatabase db2 = dbh2.getReadableDatabase();
		        	
        Cursor reg2 = db2.query("sesion", new String[] { "empresa" }, null, null, null, null,null, "1");
                
        if (reg2.moveToFirst()) {
        	dis=reg2.getString(0);              	        	     
        }
		
		reg2.close();
		dbh2.close();
		return dis;
	}
	
	
	public boolean Conexion(Context context){

	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    return activeNetwork != null &&
	       activeNetwork.isConnectedOrConnecting();
	}
	

	//Método estatus
	public void Estatus(){
		
		eqTotal.setText(String.valueOf(datos3.size()));
		int totalina=0;
		
		 for(int x=0;x<datos3.size();x++){
			 if(datos3.get(x).getEve().equals("8")){
				 totalina=totalina+1;
			 }
		 }	
    		
		 eqInactivos.setText(String.valueOf(totalina));	
		 
		 int totalact=datos3.size()-totalina; 
		 eqActivos.setText(String.valueOf(totalact));
	}
	
	
	
	//Método para notificar al usuario
	public void notificar(Context contexto, String msj){
				
			CharSequence texto = msj;
		    int duracion = Toast.LENGTH_LONG;

		    Toast mensaje = Toast.makeText(contexto, texto, duracion);		    				
		    		    
		    mensaje.show();
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dashboard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.dash_menu:
			finish();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);

		}

	}
	
	
	 class AdaptadorEquipos extends BaseAdapter {
		 
		 Activity context;

	        AdaptadorEquipos(Activity contexto) {
	        	
	        	 context = contexto;

	        }

	        public int getCount() {
	            return datos3.size();
	        }

	        public Equipo getItem(int position) {
	            return datos3.get(position);
	        }

	        public long getItemId(int position) {
	            return position;
	        }
	        
	      
	        public View getView(int position, View convertView, ViewGroup parent) {
	        	
	        
	            View item = convertView;
	            ViewHolder holder;

	            if (item == null) {
	                LayoutInflater inflater = context.getLayoutInflater();
	                item = inflater.inflate(R.layout.equipo, null);

	                holder = new ViewHolder();
	                
	                holder.eqEco=(TextView)item.findViewById(R.id.eqEco);
	                holder.eqFecha=(TextView)item.findViewById(R.id.eqFecha);
	                holder.eqHora=(TextView)item.findViewById(R.id.eqHora);
					holder.eqVel=(TextView)item.findViewById(R.id.eqVel);
					holder.eqEstado=(TextView)item.findViewById(R.id.eqEstado);
					holder.imgEstatus=(ImageView)item.findViewById(R.id.imgEstatus);
					
					
	                
	                item.setTag(holder);
	            } else {
	                holder = (ViewHolder) item.getTag();
	            }

	        
	            holder.eqEco.setText(datos3.get(position).getEco());
	            holder.eqFecha.setText(datos3.get(position).getFecha());
	            holder.eqHora.setText(datos3.get(position).getHora());
				holder.eqVel.setText(datos3.get(position).getVel()+" km/h");
				holder.eqEstado.setText(datos3.get(position).getEstado());
				
				// Only "8" and "7" have their own icons. Every other event value gets the signo
				// image.
				if(datos3.get(position).getEve().equals("8")){
					holder.imgEstatus.setImageResource(R.drawable.apagado);
				}else if(datos3.get(position).getEve().equals("7")){
					holder.imgEstatus.setImageResource(R.drawable.encendido);
				}else{
					holder.imgEstatus.setImageResource(R.drawable.signo);
				}
				
				
				// The listener needs a final copy of the position.
				final int position2= position;
				
				item.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						
						// Stops polling before leaving. Principal receives the unit's ind value as
						// "ident", and this screen is finished.
						segundo2.cancel(true);
						
						Intent i = new Intent(getApplicationContext(), Principal.class );
		            	i.putExtra("ident", datos3.get(position2).getId());
			    		startActivity(i);
			    		finish();
					}
				});
				
	            return (item);
	        }

	        class ViewHolder {	
	        	
	        	TextView eqEco, eqFecha, eqHora, eqVel, eqEstado;
				ImageView imgEstatus;
			
				
	        }
	    }
	 
	 
	 
	 
	 /**
	  * Polls until cancelled. Only the progress type carries data: each update is one complete
	  * list of units.
	  */
	 private class CargaDatos extends AsyncTask<String, ArrayList<Equipo>, Integer>{
		    
			private Context contex;
			private String user,emp;
			private Dashboard service;
			
			public CargaDatos(Dashboard serv,Context cont,String usuario,String empresa) {
				this.service=serv;
				this.contex=cont;
				this.user=usuario;
				this.emp=empresa;
			}
		 
			@Override
			protected void onPreExecute() {
				// Runs on the UI thread before the first fetch, so the list starts empty.
				datos3.clear();
				service.adaptador.notifyDataSetChanged();			
			}  
		     
		 
			@Override
			protected Integer doInBackground(String ... urls) {							
		        			
				 // Each pass rebuilds the parameters and fetches. It publishes only when the list
				 // is non-empty, so an empty reply leaves the previous list on screen.
				 while(!isCancelled()){
					
					 
						// Parámetros en pares nombre/valor consecutivos
						ArrayList parametros = new ArrayList();
						
						parametros.add("user");
						parametros.add(user);
						parametros.add("emp");
						parametros.add(emp);

						// getting JSON string from URL
						try{
									
											Post2 post=new Post2();
										
											JSONObject json = post.conectaPost(getApplicationContext(),parametros,"http://flota.example/flota/conequipos.php");
										    
											JSONArray arreglo=json.getJSONArray("equipos");
											
											if(arreglo.length()>0){
											
												JSONObject dato;											
												ArrayList<Equipo> temporal = new ArrayList<Equipo>();
												
													
												 for (int n = 0; n < arreglo.length(); n++) {
													 dato = arreglo.getJSONObject(n).getJSONObject("equipo");
													
															
													temporal.add(new Equipo(dato.getString("ind"),dato.getString("eco"),dato.getString("fecha"), dato.getString("hora"),dato.getString("ev"), dato.getString("estado"), dato.getString("vel")));
													
	
												 }
												 //Se notifica al hilo principal sobre los nuevos valores de equipos
												 publishProgress(temporal);
											}
											
										
						    }catch(JSONException e){
						    	
						    }catch(Exception e){
						    	
						    }
													        					 						
	                //Tiempo espera para el siguiente hilo (1 minuto)
					try {Thread.sleep(60000);} catch (InterruptedException e) {}
				 
				 }
				 
		        
				return 0;
			} 
			
		 
			@Override
			protected void onProgressUpdate(ArrayList<Equipo>... valores) {
			
				  // Runs on the UI thread, so swapping the list and updating the views here is
				  // safe with respect to the adapter.
				  datos3=valores[0];		
				  service.adaptador.notifyDataSetChanged();
				  service.Estatus();				
			}
		
		 
			@Override
			protected void onPostExecute(Integer res) {
		   
			}	
		}
	 	
}
