/*
 * Login screen that checks a user name and password against a remote login service. On success it
 * opens the Opciones screen and saves the session locally. If the stored session has recordar set
 * to "true", the saved user and password are submitted as soon as the screen is created, with the
 * box already checked. ValidarDatos sends the request on the thread that calls it, which here is
 * the UI thread, and only when a network is available; every failure is shown as a toast.
 */
package com.solberio.movil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends Activity {
	Button acceso;
	EditText passwd;
	EditText user;
	CheckBox recordar;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		acceso=(Button)findViewById(R.id.acceso);
		passwd=(EditText)findViewById(R.id.passwd);
		user=(EditText)findViewById(R.id.user);
		recordar = (CheckBox)findViewById(R.id.recordar);
		Eventos();
	}
	
	private void Eventos(){
		acceso.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Both fields must be non-empty before anything is sent.
				if(user.getText().toString().length()>0 && passwd.getText().toString().length()>0){
					ValidarDatos(user.getText().toString(),passwd.getText().toString());
				}
				else{
					notificar(getApplicationContext(),"Por favor introduzca sus datos de acceso ...");
				}
			}
		});
		//consultar si ya existe un registro previo en la bd
		if(getRecord(Login.this).equals("true")){
			recordar.setChecked(true);
			ValidarDatos(getUser(this),getPasswd(this));
		}
	}
	
	private void ValidarDatos(String us, String pas){
		if(Conexion(this.getApplicationContext())){
			ArrayList<String> parametros = new ArrayList<String>();
            parametros.add("user");
            parametros.add(us);
            parametros.add("passwd");
            parametros.add(pas);
            try {
           	 try {
         			Post2 post = new Post2();
         	        JSONObject json = post.conectaPost(getApplicationContext(),parametros, "http://flota.example/servicio/alogin.php");
         	        JSONObject userDetails = json.getJSONObject("sesion");
         	        // verifica que el acceso sea correcto
         	        if(userDetails.getString("state").equals("OK")){
         	        	Intent soporte = new Intent(getApplicationContext(),Opciones.class);
     	   				startActivity(soporte);
     	   				// startActivity only queues the launch, so the session is saved before
     	   				// Opciones is created.
     	   				GuardaSesion(us, pas,userDetails.getString("empresa"),userDetails.getString("tipo"), this.getApplicationContext());
     	   				notificar(getApplicationContext(),userDetails.getString("msj"));
     	   				// Closing the login keeps Back from Opciones from returning to it.
     	   				this.finish();
         	        }
         	        else{
         	        	notificar(getApplicationContext(),userDetails.getString("msj"));
         	        }
               } 
           	 catch (JSONException e) {
             		notificar(getApplicationContext(),"Error: "+e);
             }
            } 
             catch (Exception e) {
             	notificar(getApplicationContext(),"Error: "+e);
               }
		}
		else{
			notificar(getApplicationContext(),"Error en la conexión de datos de su equipo !");
		}
	}
	
	public boolean Conexion(Context context) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null &&  activeNetwork.isConnectedOrConnecting();
		if (isConnected) return true;
		else return false;
	}
	
	/**
	 * Counts session rows and returns 0 if the query throws; GuardaSesion then inserts instead of
	 * updating.
	 */
	public int Contando(){
		int contador=0;
		try{
			BDsesion dbh2 = new BDsesion(this,"sesion",null, 1);
			SQLiteDatabase db2s =dbh2.getReadableDatabase();
			Cursor mCount= db2s.rawQuery("SELECT count(*) FROM sesion",null);
	        mCount.moveToFirst();
	        contador= mCount.getInt(0);
		}
		catch(Exception e){}
        return contador;
	}
	
	/**
	 * Stores recordar as the text "true" or "false", which is what Eventos compares against. With
	 * existing rows, the UPDATE has no WHERE clause, so it overwrites every row and clears tr.
	 * Otherwise it inserts one row positionally, with three empty strings, so the argument order
	 * must follow the table's columns.
	 */
	public void GuardaSesion(String usuario,String passwd,String empresa,String tipou,Context cont){
    	boolean estrecord=recordar.isChecked();
    	if(Contando()>0){
			BDsesion dbh2 = new BDsesion(cont,"sesion",null, 1);
			SQLiteDatabase db2 =dbh2.getWritableDatabase();
			db2.execSQL("UPDATE sesion SET user=?, passwd=?, empresa=?, tr='', recordar=?,tipou=?",new Object[]{usuario,passwd,empresa,String.valueOf(estrecord),tipou});
    	}
    	else{
    		BDsesion dbh2 = new BDsesion(cont,"sesion",null, 1);
			SQLiteDatabase db2 =dbh2.getWritableDatabase();
			db2.execSQL("INSERT INTO sesion VALUES (?,?,?,'','','',?,?)",new Object[]{usuario,passwd,empresa,String.valueOf(estrecord),tipou});
    	}
	}
	
	/**
	 * Returns the first session row's user, or null when the table is empty; getPasswd works the
	 * same way for passwd.
	 */
	private String getUser(Context cont){
    	String dis=null;
		BDsesion dbh2 = new BDsesion(cont,"sesion",null, 1);
		SQLiteDatabase db2 =dbh2.getReadableDatabase();
		Cursor reg2 = db2.query("sesion", new String [] {"user"},null,null,null,null,null,"1");
		if (reg2.moveToFirst()){
			dis = reg2.getString(0);
		} 
		return dis;
    }
	
	private String getPasswd(Context cont){
    	String dis=null;
		BDsesion dbh2 = new BDsesion(cont,"sesion",null, 1);
		SQLiteDatabase db2 =dbh2.getReadableDatabase();
		Cursor reg2 = db2.query("sesion", new String [] {"passwd"},null,null,null,null,null,"1");
		if (reg2.moveToFirst()){
			dis = reg2.getString(0);
		} 
		return dis;
    }
	
	private String getRecord(Context cont){
    	String dis="";
		try{
			BDsesion dbhs = new BDsesion(cont,"sesion",null, 1);
			SQLiteDatabase db2s =dbhs.getReadableDatabase();
			Cursor reg2 = db2s.query("sesion", new String [] {"recordar"},null,null,null,null,null,"1");
			if (reg2.moveToFirst()){
				dis = reg2.getString(0);
			}
		} 
		catch(Exception e){}
		return dis;
    }
	
	public void notificar(Context contexto,String msj){
		CharSequence texto=msj;
		int duracion = Toast.LENGTH_LONG;
		Toast mensaje = Toast.makeText(contexto,texto,duracion);
		mensaje.show();
	}
}
