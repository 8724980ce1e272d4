/*
 * Lets the user choose which alert types are enabled, starting from a comma-separated list read
 * from the config column of the local sesion table and writing the chosen list back after
 * confirmation. onCreate loads that list into seleccionadas, builds ten fixed option rows that are
 * checked when their code is in the list, and binds them to the adapter. Checkbox clicks add or
 * remove codes in seleccionadas, and the save button joins them back with commas. onCreate also
 * posts the stored user and company to the equipment service and keeps the returned ind values in
 * idents.
 */
package com.solberio.movil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Configuracion extends Activity {
	
	ListView LstOpciones;
	private AdaptadorAlertasOp adaptador;
	ArrayList<alertop> datos2;		
	/**
	 * Codes currently enabled. This is the one piece of state shared by the stored config, the
	 * checkboxes and the save action.
	 */
	ArrayList<String> seleccionadas;
	/**
	 * Identifiers from the last successful lookup in ObUnidades. It stays null when there is no
	 * network or the request fails early.
	 */
	String[] idents;
	Button guardaCambios;
	/**
	 * Activity reference used as the dialog context inside the anonymous click listener, where
	 * this means the listener.
	 */
	Configuracion este;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.configuracion);
		
		este=this;
		
		LstOpciones=(ListView)findViewById(R.id.lasAlertas2);
		
		
		// Must exist before ObAlertas, which appends to it and reads it through Revisa.
		seleccionadas=new ArrayList<String>();
		ObAlertas();
		// The adapter reads datos2, so ObAlertas must already have filled it.
		adaptador=new AdaptadorAlertasOp(this);
		LstOpciones.setAdapter(adaptador);
		
		guardaCambios=(Button)findViewById(R.id.guardaCambios);
		
		ObUnidades();
		// Guardar no depende de la lista de unidades
		Eventos(idents);
	}
	
	/**
	 * Splits the stored config on commas into seleccionadas, then builds the fixed list of
	 * options. Example: a stored "SOS,TEMP" checks only the SOS and temperature rows and leaves
	 * the other eight unchecked.
	 */
	private void ObAlertas(){
	
		String[] actis=ObConfig().split(",");
		for(int ac=0;ac<actis.length;ac++){
			seleccionadas.add(actis[ac]);
			
		}
		
		datos2=new ArrayList<alertop>();
		datos2.add(new alertop("SOS","Alertas SOS",Revisa("SOS")));
		datos2.add(new alertop("VELOCIDAD","Alertas Exceso de Velocidad",Revisa("VELOCIDAD")));
		datos2.add(new alertop("ENERGIA","Alertas Desconexión de Voltaje",Revisa("ENERGIA")));
		datos2.add(new alertop("GEOCERCA","Alertas de Geocerca",Revisa("GEOCERCA")));
		datos2.add(new alertop("CHECKPOINT","Alertas de Checkpoint",Revisa("CHECKPOINT")));
		datos2.add(new alertop("POLEA","Alertas Polea/Plataforma/Puerta",Revisa("POLEA")));
		datos2.add(new alertop("TEMP","Alertas de Temperatura",Revisa("TEMP")));
		datos2.add(new alertop("PARKING","Alertas de No-Parking",Revisa("PARKING")));
		datos2.add(new alertop("RUTA","Alertas de Ruta",Revisa("RUTA")));
		datos2.add(new alertop("COUNTER","Alertas Sensor Pluscounter",Revisa("COUNTER")));
	
	}
	
	
	
	/**
	 * Exact, case-sensitive match against seleccionadas, so a stored "sos" would leave the SOS row
	 * unchecked.
	 */
	private boolean Revisa(String al){
		boolean ee;
		
		
		if(seleccionadas.contains(al)){
			ee=true;
		}else{
			ee=false;
		}
		
		
		return ee;
	}
	
	/**
	 * The UPDATE has no WHERE clause, so it sets config on every row of sesion.
	 */
	private void GuardaAlertas(String sent){
		
		
		BDalertas dbh2 = new BDalertas(getApplicationContext(), "sesion", null, 1);
        SQLiteDatabase db2 = dbh2.getWritableDatabase();
		        
        db2.execSQL("UPDATE sesion SET config=?", new Object[] { sent });
        dbh2.close();
     
	}
	
	
	
	/**
	 * Takes config from the first row only and returns null when the table has no rows.
	 */
	private String ObConfig(){
		String dis=null;
		
		BDsesion dbh2 = new BDsesion(getApplicationContext(), "sesion", null, 1);
        SQLiteDatabase db2 = dbh2.getReadableDatabase();
		        	
        Cursor reg2 = db2.query("sesion", new String[] { "config" }, null, null, null, null,null, "1");
                
        if (reg2.moveToFirst()) {
        	dis=reg2.getString(0);              	        	     
        }
		
		reg2.close();
		dbh2.close();
		return dis;
	}
	
	
	/**
	 * Confirmation is asked only when at least one code is selected. With none selected, a toast
	 * is shown and nothing is saved.
	 */
	private void Eventos(String[] eqs){
		
		guardaCambios.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
			
				if(seleccionadas.size()>0){
					
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(este);
					  
						// set title
						alertDialogBuilder.setTitle("Configuración Flotamovil");
	 
						// set dialog message
						alertDialogBuilder
								.setMessage("¿Desea guardar los cambios de Alertas en tiempo real ?")
								.setCancelable(false)								
								.setPositiveButton("Si",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										
										//Se guardan los cambios
										String sentencia="";
										// Joins with commas and no trailing separator, so [SOS,
										// RUTA] gives "SOS,RUTA", the same format ObAlertas
										// splits.
										for(int cc=0;cc<seleccionadas.size();cc++){
											if(cc==0){
												sentencia=sentencia+seleccionadas.get(cc);
											}else{
												sentencia=sentencia+","+seleccionadas.get(cc);
											}
										}
										
										
										GuardaAlertas(sentencia);
										notificar("Se guardaron los cambios correctamente !");
										
									}
								  })
								.setNegativeButton("No",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
									}
								});
		
								// create alert dialog
								AlertDialog alertDialog = alertDialogBuilder.create();
		 
								// show it
								alertDialog.show();
					
				}else{
					notificar("Por favor seleccione uno o varios tipos de alertas para generar el reporte !");
				}
				
				
			}
		});
		
	}
	
	
	
	/**
	 * Same first-row read as ObConfig, but for the user column. Returns null when sesion is empty.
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
	 * First-row read of the empresa column. Returns null when sesion is empty.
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
	
	
	
	/**
	 * Runs only when a network is active. Both arrays are sized to the response, so an empty
	 * "equipos" list gives zero-length arrays. Any failure, such as a missing key, is reported as
	 * a toast with the exception text.
	 */
	private void ObUnidades() {
		
		
		if (Conexion(getApplicationContext())) {
			
			// Parámetros en pares nombre/valor consecutivos
			ArrayList parametros = new ArrayList();
			
			parametros.add("user");
			parametros.add(ObUser(getApplicationContext()));
			parametros.add("emp");
			parametros.add(ObEmpresa(getApplicationContext()));

			// getting JSON string from URL
			try{
				
				try{
					Post2 post=new Post2();
					JSONObject json = post.conectaPost(getApplicationContext(),parametros,"http://flota.example/flota/conequipos.php");
				    
					JSONArray arreglo=json.getJSONArray("equipos");
					String[] equipos=new String[arreglo.length()];
					idents=new String[arreglo.length()];
					
					if(arreglo.length()>0){
						JSONObject dato;
						
						 // Each element wraps its fields in an inner "equipo" object, so that
						 // level is unwrapped first.
						 for (int n = 0; n < arreglo.length(); n++) {
							 dato = arreglo.getJSONObject(n).getJSONObject("equipo");
							 
							 equipos[n]=dato.getString("eco");
							 idents[n]=dato.getString("ind");							 						 
						 }

					}
					
				}catch(JSONException e){
					notificar("Error: "+e);
				}
				
		    }catch(Exception e){
		    	notificar("Error: "+e);
		    }
			
		}

	}
	
	
	
	 /**
	  * Presents datos2 to the list, using the row position as the item id.
	  */
	 class AdaptadorAlertasOp extends BaseAdapter {
		 
		 Activity context;

	        AdaptadorAlertasOp(Activity contexto) {
	        	
	        	 context = contexto;

	        }

	        public int getCount() {
	            return datos2.size();
	        }

	        public alertop getItem(int position) {
	            return datos2.get(position);
	        }

	        public long getItemId(int position) {
	            return position;
	        }
	        
	      
	        public View getView(final int position, View convertView, ViewGroup parent) {
	        	
	        
	            View item = convertView;
	            ViewHolder holder;

	            // Views are looked up only for freshly inflated rows. Recycled rows get the cached
	            // holder from their tag.
	            if (item == null) {
	                LayoutInflater inflater = context.getLayoutInflater();
	                item = inflater.inflate(R.layout.alertaop, null);

	                holder = new ViewHolder();
	                
	                holder.elcheck=(CheckBox)item.findViewById(R.id.myCheckBox);
					holder.tipo=(ImageView)item.findViewById(R.id.tipAlerta);
					
	               	
					
	                
	                item.setTag(holder);
	            } else {
	                holder = (ViewHolder) item.getTag();
	            }

	          	
				holder.elcheck.setText(datos2.get(position).getDesc());
				int laimg=datos2.get(position).getIcono();
				final String eltipo=datos2.get(position).getTipo();
				
				holder.tipo.setImageResource(laimg);
	            
	            //Checkbox 2
				final CheckBox uncheck=holder.elcheck;
				// The check state and listener are reapplied on every bind, because a recycled row
				// still carries the previous row's state.
				holder.elcheck.setChecked(datos2.get(position).getCheck());
				holder.elcheck.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Stores the state on the model so it survives scrolling. Then it adds the
						// code only if it is absent, or removes its first occurrence if it is
						// present.
						datos2.get(position).ischeck = uncheck.isChecked();
						if(uncheck.isChecked()){
							
							if(!(seleccionadas.contains(eltipo))){
								seleccionadas.add(eltipo);
							}
							
						}else{
							
							if(seleccionadas.contains(eltipo)){
								int indic=seleccionadas.indexOf(eltipo);
								seleccionadas.remove(indic);
								
							}
							
							
						}
					}
				});
			
				
	            return (item);
	        }

	        class ViewHolder {	
	        	
	        	CheckBox elcheck;
				ImageView tipo;
				
	        }
	    }
	
	
	
	
	
	
	/**
	 * True only when an active network exists and is connected or connecting.
	 */
	public boolean Conexion(Context context){

	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    return activeNetwork != null &&
	       activeNetwork.isConnectedOrConnecting();
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ralertas, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// This menu item just closes the screen without saving.
		case R.id.conf_menu:
			finish();
			return true;
			
		default:
			return super.onOptionsItemSelected(item);

		}

	}
	
	//Método para notificar al usuario
	public void notificar(String msj){
				
			// Toasts use the application context and long duration.
			CharSequence texto = msj;
		    int duracion = Toast.LENGTH_LONG;

		    Toast mensaje = Toast.makeText(getApplicationContext(), texto, duracion);		    				
		    		    
		    mensaje.show();
	}
	
	
	

}
