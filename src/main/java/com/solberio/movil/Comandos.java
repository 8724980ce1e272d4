/*
 * Provides a screen for sending stop or resume commands to the user's devices. On creation it
 * checks connectivity and starts CargaDatosCmd, which clears the list and posts user and empresa
 * to the equipment endpoint off the UI thread. The task then hands the parsed Equipo list back to
 * replace datacmd. Each row's spinner writes its choice into that Equipo's estado. The button
 * joins every row whose estado is not "ninguno" into one command string, and EnviarDatos posts
 * that string to the command endpoint.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Comandos extends Activity {

	/**
	 * Shared by the adapter, the spinner listeners and the send button. The loader replaces the
	 * whole list object rather than filling it, and the adapter sees the new list because it reads
	 * this field on every call.
	 */
	ArrayList<Equipo> datacmd;

	CargaDatosCmd segundoCmd;

	ListView LstEqComandos;
	AdaptadorEquiposCmd adaptadorcmd;

	Button setComandos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comandos);

		setComandos = (Button) findViewById(R.id.setComandos);
		LstEqComandos = (ListView) findViewById(R.id.LstEqComandos);

		datacmd = new ArrayList<Equipo>();
		adaptadorcmd = new AdaptadorEquiposCmd(this);
		LstEqComandos.setAdapter(adaptadorcmd);

		// Without a network the list stays empty and only a toast is shown. The button is still
		// wired, but with no rows it builds an empty string and sends nothing.
		if (Conexion(getApplicationContext())) {
			segundoCmd = new CargaDatosCmd(this,
					getApplicationContext(),
					ObUser(getApplicationContext()),
					ObEmpresa(getApplicationContext()));
			segundoCmd.execute();
		} else {
			notificar(
					getApplicationContext(),
					"Error en su conexión a internet, por favor verifique que su wifi o datos moviles esten activos !");
		}

		Eventos();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.comandos, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.coma_menu:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void Eventos() {
		setComandos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String sentencia = "";
				// Builds id@estado pairs, each followed by a comma, for rows whose estado is not
				// "ninguno". For example, device 5 set to stop and device 7 to resume give
				// "5@stop,7@resume,".
				for (int x = 0; x < datacmd.size(); x++) {
					if (!datacmd.get(x).getEstado().equals("ninguno")) {
						sentencia += datacmd.get(x).getId() + "@"
								+ datacmd.get(x).getEstado() + ",";
					}
				}
				// The raw command string is shown as a toast before any send, even when it is
				// empty.
				notificar(getApplicationContext(), sentencia);
				// An empty string means no row was given a command, so nothing is posted.
				if (sentencia.length() > 1) {
					EnviarDatos(ObUser(getApplicationContext()),
							ObEmpresa(getApplicationContext()), sentencia);
				}
			}
		});

	}

	// OBTENER LOS DATOS DE LA BASE DE DATOS
	private String ObUser(Context cont) {
		// Only the first session row's user column is read, giving null when the table is empty;
		// ObEmpresa does the same for empresa.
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
		Cursor reg2 = db2.query("sesion", new String[] { "empresa" }, null,
				null, null, null, null, "1");
		if (reg2.moveToFirst()) {
			dis = reg2.getString(0);
		}
		reg2.close();
		dbh2.close();
		return dis;
	}

	// VERIFICAR CONEXION
	public boolean Conexion(Context context) {
		// A network that is still connecting already counts as available.
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	// NOTIFICACION
	public void notificar(Context contexto, String msj) {
		CharSequence texto = msj;
		int duracion = Toast.LENGTH_LONG;

		Toast mensaje = Toast.makeText(contexto, texto, duracion);
		mensaje.show();
	}

	// ENVIAR LOS COMANDOS AL SERVIDOR
	private void EnviarDatos(String us, String emp, String sent) {
		if (Conexion(getApplicationContext())) {
			ArrayList<Object> parametros = new ArrayList<Object>();
			parametros.add("user");
			parametros.add(us);
			parametros.add("emp");
			parametros.add(emp);
			parametros.add("sent");
			parametros.add(sent);

			try {
				try {
					Post2 post = new Post2();
					JSONObject userDetails = post
							.conectaPost(getApplicationContext(), parametros,
									"http://servidor.example/rastreo/cmds_movil.php");
					// The reply must wrap estado and msj inside a resp object. A missing key
					// raises JSONException, which is shown as an error toast.
					userDetails = userDetails.getJSONObject("resp");
					if (userDetails.getString("estado").equals("OK")) {
						notificar(getApplicationContext(),
								userDetails.getString("msj"));
						// Only an OK answer closes the screen. Any other estado leaves the
						// selections in place so the user can send again.
						finish();
					} else {
						notificar(getApplicationContext(),
								userDetails.getString("msj"));
					}

				} catch (JSONException e) {
					notificar(
							getApplicationContext(),
							"Error: "
									+ e);
				}

			} catch (Exception et) {
				notificar(
						getApplicationContext(),
						"Error: "
								+ et);
			}

		} else {
			notificar(getApplicationContext(),
					"Error en la conexión de datos de su equipo !");
		}
	}

	// CARGA EQUIPOS DEL USUARIO SEGUN EMPRESA
	private class CargaDatosCmd extends
			AsyncTask<String, ArrayList<Equipo>, Integer> {

		/**
		 * service gives the task access to the activity's adapter; contex is used for the error
		 * toast.
		 */
		private Comandos service;
		private Context contex;
		private String user, emp;
		private Exception error;

		public CargaDatosCmd(Comandos serv, Context cont, String usuario,
				String empresa) {
			service = serv;
			contex = cont;
			user = usuario;
			emp = empresa;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the fetch, so the list shows empty while the request is
			// in flight.
			datacmd.clear();
			service.adaptadorcmd.notifyDataSetChanged();
		}

		@Override
		protected Integer doInBackground(String... urls) {
			// The returned count stays 0 on every path; onPostExecute looks only at error.
			int resultados = 0;
			ArrayList<Object> parametros = new ArrayList<Object>();
			parametros.add("user");
			parametros.add(user);
			parametros.add("emp");
			parametros.add(emp);
			try {
				Post2 post = new Post2();
				JSONObject userDetails = post
						.conectaPost(getApplicationContext(), parametros,
								"http://servidor2.example/rastreo/conequipos.php");
				JSONArray arreglo = userDetails.getJSONArray("equipos");

				if (arreglo.length() > 0) {
					ArrayList<Equipo> temporal = new ArrayList<Equipo>();
					for (int n = 0; n < arreglo.length(); n++) {
						JSONObject nodo = arreglo.getJSONObject(n);
						JSONObject dato = nodo.getJSONObject("equipo");
						// Every device starts with estado "ninguno", so nothing is sent until the
						// user changes that row's spinner.
						temporal.add(new Equipo(dato.getString("ind"), dato
								.getString("eco"), dato.getString("fecha"), dato
								.getString("hora"), dato.getString("ev"),
								"ninguno", dato.getString("vel")));
					}
					// An empty equipos array publishes nothing, which leaves the cleared list
					// empty.
					publishProgress(temporal);
				}

			} catch (JSONException e) {
				error = e;
			} catch (Exception et) {
				error = et;
			}
			return resultados;
		}

		@Override
		protected void onProgressUpdate(ArrayList<Equipo>... valores) {
			// Runs on the UI thread, so the adapter already sees the new list reference when it is
			// told to refresh.
			datacmd = valores[0];
			service.adaptadorcmd.notifyDataSetChanged();
		}

		@Override
		protected void onPostExecute(Integer res) {
			// error is set in the background and reported here on the UI thread once the task
			// ends.
			if (error != null) {
				notificar(contex, "Error: " + error);
			}
		}
	}

	// CLASE PARA EQUIPOS
	class AdaptadorEquiposCmd extends BaseAdapter {
		Activity context;

		AdaptadorEquiposCmd(Activity contexto) {
			context = contexto;
		}

		public int getCount() {
			return datacmd.size();
		}

		public Equipo getItem(int position) {
			return datacmd.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		class ViewHolder {

			TextView eqEco;
			TextView eqVel;
			Spinner spin;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View item = convertView;
			final AdaptadorEquiposCmd.ViewHolder holder;
			// Rows are recycled. A view is inflated and its children cached in a ViewHolder only
			// when convertView is null; otherwise the cached holder is reused.
			if (item == null) {
				LayoutInflater inflater = context.getLayoutInflater();
				item = inflater.inflate(R.layout.cmds_head, null);

				holder = new AdaptadorEquiposCmd.ViewHolder();

				holder.eqEco = (TextView) item.findViewById(R.id.cmdEco);
				holder.eqVel = (TextView) item.findViewById(R.id.cmdVel);

				holder.spin = (Spinner) item.findViewById(R.id.cmdComando);

				item.setTag(holder);
			} else {
				holder = (AdaptadorEquiposCmd.ViewHolder) item.getTag();
			}

			holder.eqEco.setText(datacmd.get(position).getEco());
			holder.eqVel.setText(datacmd.get(position).getVel() + "km/h");
			// Spinner positions 0, 1 and 2 map to the stored estado values "ninguno", "stop" and
			// "resume", which differ from the labels shown.
			String[] opcions = new String[] { "ninguno", "bloqueo", "desbloqueo" };
			ArrayAdapter<String> aa = new ArrayAdapter<String>(
					getApplicationContext(), R.layout.spinn_item, opcions);
			aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			holder.spin.setAdapter(aa);
			final View item_aux = item;
			// Restores the saved choice and background when a row is redrawn, so scrolling keeps
			// selections. An estado outside these three values leaves whatever background the
			// recycled row had.
			if (datacmd.get(position).estado.equals("ninguno")) {
				item_aux.setBackgroundResource(R.drawable.equipo1);
				holder.spin.setSelection(0);
			} else if (datacmd.get(position).estado.equals("stop")) {
				item_aux.setBackgroundResource(R.drawable.cmd2);
				holder.spin.setSelection(1);
			} else if (datacmd.get(position).estado.equals("resume")) {
				item_aux.setBackgroundResource(R.drawable.cmd1);
				holder.spin.setSelection(2);
			}
			// A new listener is attached on every bind. It captures this position and row view, so
			// each choice is written to the right Equipo.
			holder.spin
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> av, View v,
								int pos, long id) {
							if (pos == 0) {
								datacmd.get(position).estado = "ninguno";
								item_aux.setBackgroundResource(R.drawable.equipo1);
							}
							if (pos == 1) {
								datacmd.get(position).estado = "stop";
								item_aux.setBackgroundResource(R.drawable.cmd2);
							}
							if (pos == 2) {
								datacmd.get(position).estado = "resume";
								item_aux.setBackgroundResource(R.drawable.cmd1);
							}

						}

						@Override
						public void onNothingSelected(AdapterView<?> av) {

						}
					});

			return (item);
		}
	}
}
