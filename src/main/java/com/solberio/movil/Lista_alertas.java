/*
 * Shows the alerts stored in the local alertas table, newest first, and keeps them in step with a
 * remote alert service. On create it marks the session as active, loads the table into the shared
 * datos list that the adapter reads, and starts a background loop that requests a refresh every
 * sixty seconds. The refresh button can also request one by hand. Each refresh posts the session
 * user, company and config, keeps only alerts whose reg value is not already stored, saves those,
 * and vibrates and plays a sound if any were new. The loading flag keeps a second refresh from
 * starting while one runs, and onStop stops the loop, clears the session state and closes the
 * screen.
 */
package com.solberio.movil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lista_alertas extends Activity{
	Button delalertas,actalertas;
	ListView LstAlertas;
	/**
	 * Backing list for the adapter; index 0 holds the newest alert, both after the backwards read
	 * in ConsultaAlertas and after downloaded alerts are inserted at the front.
	 */
	ArrayList<elementPublicacion> datos;
	private AdaptadorAlertas adaptador;
	private View headerView;
	/**
	 * Set true by CargaDatos2 in onPreExecute and false in onPostExecute. Both the timer and the
	 * button check it on the UI thread, and execute() runs onPreExecute at once, so two downloads
	 * cannot overlap.
	 */
	boolean loading=false;
	Actualizacion segundo;
	Lista_alertas este;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lista_alertas);
		// Writes "activo" into the tr column of the session table; onStop writes an empty string
		// back, so the column follows whether this screen is open.
		cambiaEstado("activo");
		este=this;
		delalertas=(Button)findViewById(R.id.delalertas);
		actalertas=(Button)findViewById(R.id.actalertas);
		LstAlertas=(ListView)findViewById(R.id.LstAlertas);
		//consulta las alertas
		ConsultaAlertas(Lista_alertas.this);
		// This header is shown above the list only while a download runs: CargaDatos2 adds it in
		// onPreExecute and removes it in onPostExecute.
		headerView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.header, null, false);
        adaptador = new AdaptadorAlertas(this);
        LstAlertas.setAdapter(adaptador);
        LstAlertas.removeHeaderView(headerView);
        Eventos();
        //Inicia el hilo para la actualizacion de información
        segundo = new Actualizacion(this,getApplicationContext());
	    // The timer loop never ends on its own, so it runs on the thread pool. On the default
	    // serial executor, the CargaDatos2 tasks started with execute() would queue behind it and
	    // never run.
	    segundo.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	protected void onStop() {
        super.onStop();
        // cancel(true) interrupts the sleeping thread, and the loop's isCancelled check then ends
        // it; finish means the next visit builds a new screen and a new loop.
        segundo.cancel(true);
        cambiaEstado("");
        finish();
	}
	
	private void Eventos(){
		delalertas.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(este);
				alertDialogBuilder.setTitle("Notificación de Alertas");
				// establecer mensaje
				alertDialogBuilder
					.setMessage("¿Deseas marcar como vistas todas las alertas ?")
					.setCancelable(false)
					.setPositiveButton("Si",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							//si borra todas las alertas
							BDalertas dbh = new BDalertas(este,"alertas",null,1);
							SQLiteDatabase db =dbh.getWritableDatabase();
							// Emptying both the table and datos keeps the stored alerts and the
							// visible list identical.
							db.execSQL("DELETE FROM alertas");
							datos.clear();
							adaptador.notifyDataSetChanged();
							notificar(este,"Se eliminaron correctamente todas alertas temporales !");
						}
					})
					.setNegativeButton("No",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
				 
					// crear alert dialog
					AlertDialog alertDialog = alertDialogBuilder.create();
					// mostrar alert
					alertDialog.show();
			}
		});
		actalertas.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Skipped while a download is already running.
				if(loading==false){
					CargaDatos2 consultaS = new CargaDatos2(este,getApplicationContext(),ObUser(getApplicationContext()),ObEmpresa(getApplicationContext()),ObConfig(getApplicationContext()));
			        consultaS.execute();
				}
			}
		});
	}
	
	/**
	 * The UPDATE has no WHERE clause, so it sets tr on every session row; with an empty session
	 * table it changes nothing.
	 */
	private void cambiaEstado(String est){
		BDsesion dbh2 = new BDsesion(this,"sesion",null, 1);
		SQLiteDatabase db2 =dbh2.getWritableDatabase();
		db2.execSQL("UPDATE sesion SET tr=?",new Object[]{est});
	}
	
	/**
	 * Reads every row and walks the cursor backwards, so the most recently inserted alert ends up
	 * at index 0; an empty table leaves datos empty. Columns 0 to 9 are passed in table order,
	 * which matches the order GuardaAlerta inserts in.
	 */
	private void ConsultaAlertas(Context contexto){
		datos = new ArrayList<elementPublicacion>();
		BDalertas dbh = new BDalertas(this,"alertas",null, 1);
		SQLiteDatabase db =dbh.getReadableDatabase();
		//realiza la consulta
		Cursor reg = db.rawQuery("SELECT * FROM alertas",null);
		if (reg.moveToLast()){ 
			do{
				datos.add(new elementPublicacion(reg.getString(0),reg.getString(1),reg.getString(2),reg.getString(3),reg.getString(4),reg.getString(5),reg.getString(6),reg.getString(7),reg.getString(8),reg.getString(9),contexto));
			}
			while(reg.moveToPrevious()); 
		}
	}
	
	/**
	 * Deletes every row that matches the vehicle number, date, time and type together, so
	 * duplicate rows with those four values go at once.
	 */
	public void EliminaAlerta(Context c,String eco,String fech,String hor,String tip){
		BDalertas dbh = new BDalertas(this,"alertas",null, 1);
		SQLiteDatabase db =dbh.getWritableDatabase();
		db.execSQL("DELETE FROM alertas WHERE economico=? AND fecha=? AND hora=? AND tipo=?",new Object[]{eco,fech,hor,tip});
	}
	
	/**
	 * Timer task: the background thread sleeps sixty seconds per turn and then calls
	 * publishProgress. The resulting onProgressUpdate runs on the UI thread and starts a
	 * CargaDatos2 unless one is already loading.
	 */
	private class Actualizacion extends AsyncTask<String,Integer,Integer>{
		private Lista_alertas service;
		private Context contex;
		
		public Actualizacion(Lista_alertas serv,Context cont){
			service = serv;
            contex=cont;
        }
		
        @Override
		protected void onPreExecute() {
        	
        }
        
        @Override
        protected Integer doInBackground(String... urls) {
        	while(!isCancelled()) {
                try {
                    // An interrupt from cancel(true) ends the sleep early and is swallowed; the
                    // while condition then stops the loop.
                    Thread.sleep(60*1000);
                    } 
                    catch (InterruptedException e) {
                    }
                    //la siguiente instrucción manda llamar el método onProgressUpdate
                    publishProgress(0);
            	}
        	return 0;
        }
        
        @Override
        protected void onProgressUpdate(Integer... valores) {
        	if(service.loading==false){
        		CargaDatos2 consultaS = new CargaDatos2(service,contex,service.ObUser(contex),service.ObEmpresa(contex),service.ObConfig(contex));
                consultaS.execute();
        	}
        }
        
        @Override
        protected void onPostExecute(Integer res) {
        }
	}
	
	/**
	 * One download pass. onPreExecute and onPostExecute bracket it with the loading header, the
	 * disabled button and the loading flag. doInBackground posts the session values and hands each
	 * parsed alert to onProgressUpdate, which updates datos and the database on the UI thread.
	 */
	private class CargaDatos2 extends AsyncTask<String,elementPublicacion,Integer>{
		private Lista_alertas service;
		private Context contex;
		private String user;
		private String emp;
		private String confi;
		/**
		 * Becomes true once any new alert is stored in this pass, so the sound plays only on
		 * passes that added something.
		 */
		private boolean haydatos;
		
		public CargaDatos2(Lista_alertas serv,Context cont,String usuario,String empresa,String conf){
			service = serv;
            contex=cont;
            user=usuario;
            emp=empresa;
            confi=conf;
            haydatos=false;
        }
		
        @Override
		protected void onPreExecute() {
        	service.LstAlertas.addHeaderView(headerView, null, false);
        	service.actalertas.setEnabled(false);
        	loading=true;
        }
        
        @Override
        protected Integer doInBackground(String... urls) {
        	// The list alternates names and values: user, its value, emp, its value, conf, its
        	// value.
        	ArrayList<String> parametros = new ArrayList<String>();
    		parametros.add("user");
    		parametros.add(user);
    		parametros.add("emp");
    		parametros.add(emp);
    		parametros.add("conf");
    		parametros.add(confi);
    		// Any failure here, whether network, parsing, a null reply or a missing key, is
    		// dropped silently. Alerts already published before the failure stay added, and
    		// onPostExecute still resets the screen.
    		try {
    			try {
    				Post2 post = new Post2();
    				JSONObject json = post.conectaPost(contex,parametros, "http://flota.example/servicio/alertas_real.php");
    				// Expects a reply shaped like
    				// {"alertas":[{"alerta":{"ind":...,"eco":...,"reg":...}}]}, with each array
    				// item wrapping its fields in an alerta object.
    				JSONArray arreglo= json.getJSONArray("alertas");
    				if (arreglo.length()>0){
    					for (int n=0;n<arreglo.length();n++){
    						JSONObject nodo = arreglo.getJSONObject(n);
    						JSONObject dato = nodo.getJSONObject("alerta");
    						publishProgress(new elementPublicacion(dato.getString("ind"),dato.getString("eco"),dato.getString("fecha"),dato.getString("hora"),dato.getString("lat"),dato.getString("lon"),dato.getString("vel"),dato.getString("tipo"),dato.getString("msj"),dato.getString("reg"),contex));
    					}
        			}
    			} 
    			catch (JSONException e) {
    			}
    		}
    		catch (Exception e) {
    		}
        	return 0;
        }
        
        @Override
        protected void onProgressUpdate(elementPublicacion... valores) {
        	// The reg value is the duplicate key: an alert already in the table is ignored, so
        	// repeated downloads of the same alerts add nothing.
        	if(service.Existe(valores[0].getReg(),contex)==false){
        		//no existe la alerta en la bd
        		datos.add(0,valores[0]); 
		        //guarda la alerta
		        service.GuardaAlerta(valores[0].getId(),valores[0].economico(), valores[0].getFecha(), valores[0].getHora(),valores[0].getLat(), valores[0].getLon(),valores[0].getVel(),valores[0].getTipo(),valores[0].getMsj(),valores[0].getReg());
		        adaptador.notifyDataSetChanged();
		        haydatos=true;
        	}
        }
        
        @Override
        protected void onPostExecute(Integer res) {
        	service.LstAlertas.removeHeaderView(headerView);
        	// Vibration and sound happen once per pass that found new alerts, not once per alert.
        	// The sound plays on the music stream, so that stream's volume is first set to the
        	// current notification volume.
        	if(haydatos==true){
        		Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        		// vibra 800 ms
                v.vibrate(800);
                AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                int original = mAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,original, 0);
                MediaPlayer mp1 = MediaPlayer.create(este,R.raw.alert);
                mp1.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp1.start();
        	}
        	// Runs whether or not the download failed, so the button and the flag always come back
        	// for the next refresh.
        	service.actalertas.setEnabled(true);
        	loading=false;
        }
	}
	
    /**
     * Reads datos directly, so every change to that list must be followed by notifyDataSetChanged,
     * as the delete and download paths do.
     */
    class AdaptadorAlertas extends BaseAdapter{
 	    Activity context;
 	    AdaptadorAlertas(Activity contexto){
 	    	context = contexto; 
 	    }
 	    @Override
 	    public int getCount(){ 
 	      return datos.size();  
 	    }
 	    @Override
 	    public elementPublicacion getItem(int position) { 
 	      return datos.get(position);
 	    }
 	    @Override
 	    public long getItemId(int position) {
 	      return position;
 	    } 
 	    @Override
 	    public View getView(final int position, View convertView, ViewGroup parent){
 	      View item =convertView; 
 	      ViewHolder holder;
 	      // Rows are recycled. Only when convertView is null is a new row inflated and its views
 	      // cached in a ViewHolder tag; otherwise the cached views are reused.
 	      if(item==null) //view en null
 	      {
 	    	item = context.getLayoutInflater().inflate(R.layout.alerta, null);
 	        //obtiene las referencias de cada elemento
 	        holder = new ViewHolder();
 	        holder.alertavi = (ImageButton)item.findViewById(R.id.imgAlerta);
 	        holder.lblEconomico=(TextView)item.findViewById(R.id.tituloAlerta);
 	        holder.lblDesc=(TextView)item.findViewById(R.id.descAlerta);
 	        holder.lblfh=(TextView)item.findViewById(R.id.fhAlerta);
 	        holder.lblVel=(TextView)item.findViewById(R.id.velAlerta);
 	        holder.elimina =(ImageButton)item.findViewById(R.id.quitar);
 	        item.setTag(holder);
 	       }
 	      else //si no es null
 	       { 
 		        holder =(ViewHolder) item.getTag(); //recupera los controles previos
 	       }
 	      	int laimg = datos.get(position).Imagen();
		    holder.alertavi.setImageResource(laimg);
 	        holder.lblEconomico.setText(datos.get(position).economico());
 	        holder.lblDesc.setText(datos.get(position).getMsj());
 	        holder.lblfh.setText(datos.get(position).getFecha()+" "+datos.get(position).getHora());
 	        holder.lblVel.setText("Velocidad: "+datos.get(position).getVel()+" Km/h");
 	        // Listeners are set again on every bind so they capture this row's position, and a
 	        // recycled view never keeps the position of an earlier row.
 	        holder.elimina.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Removes the stored row by its four key fields first, then the list entry, so
					// the table and the list stay matched.
					EliminaAlerta(context,datos.get(position).economico(),datos.get(position).getFecha(),datos.get(position).getHora(),datos.get(position).getTipo());
					datos.remove(datos.get(position)); 
   		        	adaptador.notifyDataSetChanged();
				}
			});
 	        holder.alertavi.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View arg0) {
					// Opens MapaAlerta with the alert's vehicle, coordinates, message, date, time
					// and speed as extras.
					Intent in = new Intent(context,MapaAlerta.class);
 	            	in.putExtra("eco", datos.get(position).economico());
 	            	in.putExtra("lat", datos.get(position).getLat());
 	            	in.putExtra("lon", datos.get(position).getLon());
 	            	in.putExtra("desc", datos.get(position).getMsj());
 	            	in.putExtra("fech", datos.get(position).getFecha());
 	            	in.putExtra("hora", datos.get(position).getHora());
 	            	in.putExtra("vel", datos.get(position).getVel());
 					startActivity(in);
				}
 	        });
 	      return item; 
 	    }
 	    class ViewHolder { 
 	      TextView lblEconomico; 
 	      ImageButton alertavi; 
 	      ImageButton elimina;
 	      TextView lblDesc;
 	      TextView lblfh;
 	      TextView lblVel;
 	    } 
 	}
    
    /**
     * Inserts positionally, so the argument order must match the column order of the alertas
     * table; ConsultaAlertas reads the columns back in this same order.
     */
    public void GuardaAlerta(String ide,String eco,String fecha,String hora,String lat,String lon,String vel,String tip,String msj,String regi){
		BDalertas dbh = new BDalertas(getApplicationContext(),"alertas",null, 1);
		SQLiteDatabase db =dbh.getWritableDatabase();
		db.execSQL("INSERT INTO alertas VALUES (?,?,?,?,?,?,?,?,?,?)",new Object[]{ide,eco,fecha,hora,lat,lon,vel,tip,msj,regi});
	}
	
	/**
	 * Reads the user column of the first session row, or returns null when the table is empty;
	 * ObEmpresa and ObConfig do the same for the empresa and config columns.
	 */
	private String ObUser(Context cont){
    	String dis=null;
		BDsesion dbh2 = new BDsesion(cont,"sesion",null, 1);
		SQLiteDatabase db2 =dbh2.getReadableDatabase();
		Cursor reg2 = db2.query("sesion", new String [] {"user"},null,null,null,null,null,"1");
		if (reg2.moveToFirst()){
			dis = reg2.getString(0);
		} 
		return dis;
    }
	
	private String ObEmpresa(Context cont){
    	String dis=null;
		BDsesion dbh2 = new BDsesion(cont,"sesion",null, 1);
		SQLiteDatabase db2 =dbh2.getReadableDatabase();
		Cursor reg2 = db2.query("sesion", new String [] {"empresa"},null,null,null,null,null,"1");
		if (reg2.moveToFirst()){
			dis = reg2.getString(0);
		} 
		return dis;
    }
	
	private String ObConfig(Context cont){
    	String dis=null;
		BDsesion dbh2 = new BDsesion(cont,"sesion",null, 1);
		SQLiteDatabase db2 =dbh2.getReadableDatabase();
		Cursor reg2 = db2.query("sesion", new String [] {"config"},null,null,null,null,null,"1");
		if (reg2.moveToFirst()){
			dis = reg2.getString(0);
		} 
		return dis;
    }
	
	/**
	 * True when at least one stored alert has the given reg value.
	 */
	private boolean Existe(String regis,Context contexto){
		boolean existe=false;
		BDalertas dbh = new BDalertas(contexto,"alertas",null, 1);
		SQLiteDatabase db =dbh.getReadableDatabase();
		Cursor reg = db.rawQuery("SELECT * FROM alertas WHERE reg=?",new String[]{String.valueOf(regis)});
		if (reg.moveToLast()){
			existe=true;
		}
		return existe;
	}
	
	/**
	 * True only when an active network exists and is connected or connecting; false when no
	 * network is active.
	 */
	public boolean Conexion(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&  activeNetwork.isConnectedOrConnecting();
		if (isConnected) return true;
		else return false;
	}
	
	/**
	 * Shows msj as a long toast.
	 */
	public void notificar(Context contexto,String msj){
		CharSequence texto=msj;
		int duracion = Toast.LENGTH_LONG;
		Toast mensaje = Toast.makeText(contexto,texto,duracion);
		mensaje.show();
	}
}
