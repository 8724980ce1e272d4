/*
 * Runs a background poll that pulls new alerts from a server, stores them locally and raises a
 * notification. Each start first reads the session table: a tr value of "activo" skips the poll.
 * Anything else, including no session row at all, posts the stored user, empresa and config values
 * to the alerts endpoint. Each returned alert is inserted into the alertas table unless a row with
 * the same reg already exists. A notification is posted only when at least one insert happened.
 */
package com.solberio.movil;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alertas extends Service {

	@Override
	public void onCreate() {
		
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Context contexto = getApplicationContext();

			// dis is null when the session table has no row, and a null value also falls into the
			// polling branch.
			String disp = Dispon(contexto);
			if("activo".equals(disp)){
				
			}else{
				ConsultAlertas(contexto);
			}
		    
	}

	public boolean Conexion(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Returns 1 when a row was written and 0 when reg was already stored, so callers can sum the
	 * results to count fresh alerts. The ten values go in positional column order, with reg last.
	 */
	public int GuardaAlerta(String ide, String eco, String fecha, String hora,
			String lat, String lon, String vel, String tip, String msj,
			String reg, Context cont) {
		int segu = 0;
		if (!Existe(reg, cont)) {
			BDalertas dbh = new BDalertas(cont, "alertas", null, 1);
			SQLiteDatabase db = dbh.getWritableDatabase();

			db.execSQL("INSERT INTO alertas VALUES (?,?,?,?,?,?,?,?,?,?)",
					new Object[] { ide, eco, fecha, hora, lat, lon, vel, tip,
							msj, reg });
			dbh.close();
			segu = 1;
		}
		return segu;
	}

	/**
	 * The duplicate check is keyed on reg alone. Any number of matching rows makes moveToLast
	 * succeed and returns true; an empty result returns false.
	 */
	private boolean Existe(String regis, Context contexto) {
		boolean existe = false;
		BDalertas dbh = new BDalertas(contexto, "alertas", null, 1);
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor reg = db.rawQuery("SELECT * FROM alertas WHERE reg=?",
				new String[] { String.valueOf(regis) });
		if (reg.moveToLast()) {
			existe = true;
		}
		reg.close();
		dbh.close();
		return existe;
	}

	/**
	 * Reads the tr column of the first session row only. The user, empresa and config readers
	 * below repeat this pattern for their own column, and each returns null when there is no
	 * session row.
	 */
	private String Dispon(Context cont) {
		String dis = null;
		BDsesion dbh2 = new BDsesion(cont, "sesion", null, 1);
		SQLiteDatabase db2 = dbh2.getReadableDatabase();
		Cursor reg2 = db2.query("sesion", new String[] { "tr" }, null, null,
				null, null, null, "1");
		if (reg2.moveToFirst()) {
			dis = reg2.getString(0);
		}
		reg2.close();
		dbh2.close();
		return dis;
	}
	
	private String ObUser(Context cont) {
		String dis = null;
		BDsesion dbh2 = new BDsesion(cont, "sesion", null, 1);
		SQLiteDatabase db2 = dbh2.getReadableDatabase();
		Cursor reg2 = db2.query("sesion", new String[] { "user" }, null, null,
				null, null, null, "1");
		if (reg2.moveToFirst()) {
			dis = reg2.getString(0);
		}
		reg2.close();
		dbh2.close();
		return dis;

	}
	
	private String ObEmpresa(Context cont) {
		String dis = null;
		BDsesion dbh2 = new BDsesion(cont, "sesion", null, 1);
		SQLiteDatabase db2 = dbh2.getReadableDatabase();
		Cursor reg2 = db2.query("sesion", new String[] { "empresa" }, null, null,
				null, null, null, "1");
		if (reg2.moveToFirst()) {
			dis = reg2.getString(0);
		}
		reg2.close();
		dbh2.close();
		return dis;
	}
	
	private String ObConfig(Context cont) {
		String dis = null;
		BDsesion dbh2 = new BDsesion(cont, "sesion", null, 1);
		SQLiteDatabase db2 = dbh2.getReadableDatabase();
		Cursor reg2 = db2.query("sesion", new String[] { "config" }, null, null,
				null, null, null, "1");
		if (reg2.moveToFirst()) {
			dis = reg2.getString(0);
		}
		reg2.close();
		dbh2.close();
		return dis;

	}
	

	
	/**
	 * Builds a notification that uses the app's own raw sound plus default lights and vibration.
	 * It clears itself when tapped and opens Lista_alertas, clearing any activities above an
	 * existing copy.
	 */
	@SuppressWarnings("deprecation")
	private void Nnotificacion(Context contexto) {
		NotificationManager notificador = (NotificationManager) contexto
				.getSystemService(NOTIFICATION_SERVICE);
		Notification notifica = new Notification(R.drawable.icotecnova,
				"Tecnovatrack", System.currentTimeMillis());
		notifica.sound = Uri.parse("android.resource://"
				+ contexto.getPackageName() + "/" + R.raw.noti);
		notifica.defaults |= Notification.DEFAULT_LIGHTS;
		notifica.flags |= Notification.FLAG_AUTO_CANCEL;
		notifica.defaults |= Notification.DEFAULT_VIBRATE;

		Intent in = new Intent(contexto, Lista_alertas.class);
		in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent penIntent = PendingIntent.getActivity(contexto, 0, in,
				Intent.FLAG_ACTIVITY_NEW_TASK);
		// The count is every row in alertas, not only those inserted by this poll.
		notifica.setLatestEventInfo(contexto, "Tecnovatrack", "Tienes "
				+ CuentaAlertas() + " nuevas alertas !", penIntent);

		// The fixed id 1 makes each new notification replace the previous one instead of stacking.
		notificador.notify(1, notifica);
	}

	/**
	 * Any exception while querying is swallowed and the count is reported as 0.
	 */
	public int CuentaAlertas() {
		int contador = 0;
		try {
			BDalertas dbh = new BDalertas(this, "alertas", null, 1);
			SQLiteDatabase mDb = dbh.getReadableDatabase();
			Cursor mCount = mDb.rawQuery("SELECT count(*) FROM alertas", null);
			mCount.moveToFirst();
			contador = mCount.getInt(0);
			mCount.close();
			dbh.close();
		} catch (Exception e) {
		}
		return contador;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	
	public void notificar(Context contexto, String msj) {
		CharSequence texto = msj;
		int duracion = Toast.LENGTH_LONG;

		Toast mensaje = Toast.makeText(contexto, texto, duracion);
		mensaje.show();
	}
	
	private void ConsultAlertas(Context contexto) {
        // Without an active or connecting network nothing is fetched or stored this cycle.
        if (Conexion(contexto)) {
            // The parameters alternate name and value. Each value comes from the session table and
            // may be null.
            ArrayList<Object> parametros = new ArrayList<Object>();
            parametros.add("user");
            parametros.add(ObUser(contexto));
            parametros.add("emp");
            parametros.add(ObEmpresa(contexto));
            parametros.add("conf");
            parametros.add(ObConfig(contexto));
            // Every failure from the request or from parsing is silently dropped. Alerts stored
            // before the failure stay stored, and no notification is raised for them in this
            // cycle.
            try {
                try {
                    Post2 post = new Post2();
                    JSONObject userDetails = post.conectaPost(contexto,parametros, "http://servidor.example/rastreo/alertas_real.php");
                    // conta is checked first; a zero count skips reading the alertas array.
                    int conteo = userDetails.getInt("conta");
                    if(conteo>0){
                        JSONArray arreglo = userDetails.getJSONArray("alertas");
                        if (arreglo.length() > 0) {

                            int seguard = 0;
                            for (int n = 0; n < arreglo.length(); n++) {
                                JSONObject nodo = arreglo.getJSONObject(n);
                                JSONObject dato = nodo.getJSONObject("alerta");
                                // seguard ends as the number of alerts not already stored. For
                                // example, three alerts where one reg is already present give 2.
                                seguard += GuardaAlerta(dato.getString("ind"), dato.getString("eco"), dato.getString("fecha"), dato.getString("hora"), dato.getString("lat"), dato.getString("lon"), dato.getString("vel"), dato.getString("tipo"), dato.getString("msj"), dato.getString("reg"),contexto);
                            }
                            if(seguard > 0){
                                Nnotificacion(contexto);
                            }
                        }
                    }

                } catch (JSONException e) {
                } catch (Exception e) {
                }

            } catch (Exception et) {
             	
            }
		}
	}


}
