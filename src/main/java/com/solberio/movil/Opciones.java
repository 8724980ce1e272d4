/*
 * Main menu screen. Each of six image buttons opens another screen, but the button leading to
 * Comandos works only when the session's stored user type is "master" or "admin". The options menu
 * offers a logout that, after confirmation, marks the saved session as not remembered and closes
 * this activity. It also has entries that open four other screens. The user type is read from the
 * local "sesion" SQLite table on every press of that button.
 */
package com.solberio.movil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

public class Opciones extends Activity {
ImageButton irseguimiento,iralertas,irreporte,iralertas_reporte,configuracion,disponible;
/**
 * Holds this activity so the anonymous listeners, where this means the listener, can still pass it
 * as a Context to the dialog builder and the database helper.
 */
Opciones este;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opciones);
		irseguimiento=(ImageButton) findViewById(R.id.irseguimiento);
		iralertas=(ImageButton) findViewById(R.id.iralertas);
		irreporte=(ImageButton) findViewById(R.id.irreporte);
		iralertas_reporte=(ImageButton) findViewById(R.id.iralertas_reporte);
		configuracion=(ImageButton)findViewById(R.id.irconfig);
		disponible=(ImageButton)findViewById(R.id.disponible);
		este=this;
		Eventos();
		
	}

	/**
	 * Attaches one click listener per button; it must run after the findViewById calls in
	 * onCreate, because each field is null until then.
	 */
	private void Eventos(){
		
		irseguimiento.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent seguir = new Intent(getApplicationContext(), Dashboard.class);
				startActivity(seguir);
			}
		});
		
		iralertas.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent alertas = new Intent(getApplicationContext(), Lista_alertas.class);
				startActivity(alertas);
				
			}
		});
		
		irreporte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent reporte = new Intent(getApplicationContext(), ReportRuta.class);
				startActivity(reporte);
				
			}		
		});
		
		iralertas_reporte.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent alertasr = new Intent(getApplicationContext(),ReportAlertas.class);
				startActivity(alertasr);
				
			}		
		});
		
		configuracion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent con = new Intent(getApplicationContext(),Configuracion.class);
				startActivity(con);
				
			}		
		});
		
		disponible.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Read from the database on every tap, so a change to the session row takes effect
				// without restarting this screen.
				String tipUser=getTipo(getApplicationContext());
				
				// getTipo returns "" when there is no session row or the read fails, and that
				// value falls through to the permission error here.
				if(tipUser.equals("master") || tipUser.equals("admin")){
					Intent comand=new Intent(getApplicationContext(),Comandos.class);			
					startActivity(comand);
				}else{
					notificar(getApplicationContext(),"Error: El usuario no cuenta con sufucientes permisos para ejecutar esta acción.");

				}
			}
		});
	}
	
	public void notificar(Context contexto,String msj){
		CharSequence text = msj;
		int duration = Toast.LENGTH_LONG;

		Toast mensaje = Toast.makeText(contexto, text, duration);
		mensaje.show(); 
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.opciones, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// true means the item was handled here; ids not listed below return whatever the
		// superclass gives.
		boolean resultado=true;
		switch (item.getItemId()) {
			 case R.id.cerrar_sesion:
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(este);
				
				alertDialogBuilder.setTitle("Notificación Tecnovatrack");
				alertDialogBuilder.setMessage("Desea cerrar su sesión y salir de la aplicación ?").setCancelable(false).setPositiveButton("Si",
				new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int id) {
						  // Opens the "sesion" database, version 1, through the BDalertas helper.
						  BDalertas dbh2 = new BDalertas(este,"sesion", null, 1);
						  SQLiteDatabase db2=dbh2.getWritableDatabase();
						  // The UPDATE has no WHERE clause, so recordar becomes 'false' on every
						  // row before this activity closes.
						  db2.execSQL("UPDATE sesion SET recordar='false'");
						  Opciones.this.finish();
					} }).setNegativeButton("No", new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int id) {
							         // setCancelable(false) means the back key cannot dismiss the
							         // dialog, so the user must choose one of the two buttons.
							         dialog.cancel();	
							   }
					 });

				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				break;
			 case R.id.pluscam:
		        Intent cam=new Intent(getApplicationContext(),Pluscam.class);
		        startActivity(cam);
			    break;
			 case R.id.pluscounter:
		        Intent con=new Intent(getApplicationContext(),Pluscounter.class);
		        startActivity(con);
			    break;
			 case R.id.plustermo:
			    Intent term=new Intent(getApplicationContext(),Plustermo.class);
			    startActivity(term);
		    break;
			 case R.id.estadistico:
			    Intent esta=new Intent(getApplicationContext(),ReporteEstadistico.class);
			    startActivity(esta);
			    break;
			default:
				resultado= super.onOptionsItemSelected(item);
				break;
		}
			return resultado;
	}
	
	/**
	 * Returns the tipou column of the first sesion row, as the query is limited to "1". It returns
	 * "" when the table is empty or any exception occurs, because the catch block swallows the
	 * exception and the initial value is returned.
	 */
	private String getTipo(Context cont) {
        String tipo = "";
        try {
            BDsesion dbhs = new BDsesion(cont, "sesion", null, 1);
            SQLiteDatabase db2s = dbhs.getReadableDatabase();
            String[] campos2 = new String[]{"tipou"};
            Cursor reg2 = db2s.query("sesion", campos2, null, null, null, null, null, "1");

            if (reg2.moveToFirst()) {
                tipo = reg2.getString(0);
            }
        } catch (Exception q) {
        }
        return tipo;
    }
	
	
	
}
