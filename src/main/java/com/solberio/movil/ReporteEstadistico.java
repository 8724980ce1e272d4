/*
 * A two-tab screen where the user picks a vehicle and a start and end date, downloads per-day
 * statistics from a web service, and lists them with a final totals row. On creation it reads the
 * session user and company from local SQLite and posts them to fetch the vehicle list, which fills
 * a spinner. Tapping a date label records in selecF which field the shared date dialog will fill.
 * The fetch button checks the vehicle, both dates, their order and their span before starting
 * ObEstadisticas. That task streams parsed rows into datos4, the same list the adapter draws from.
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
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReporteEstadistico extends Activity
{
	/**
	 * Rows shown by the list; filled only on the UI thread by ObEstadisticas.onProgressUpdate and
	 * read directly by AdaptadorEstadisticas.
	 */
	ArrayList<Estadistica> datos4;
	/**
	 * Parallel to the spinner labels: idents[i] is the "ind" value for the vehicle shown at
	 * spinner position i.
	 */
	String[] idents;
	Spinner spin;
	/**
	 * selec stays empty until a spinner item is chosen, and finicio and ffin stay empty until a
	 * date is picked; the fetch button tests for these empty strings. selecF is "ini" or "fin" and
	 * tells ColocaFecha which date to fill.
	 */
	String selec="", selecF, finicio="", ffin="";
	ReporteEstadistico este;
	TextView ffinRE, finicioRE, resultadosRE;
	Button get_datos;
	TabHost tabs;
	LinearLayout espacio;
	View headerView;
	ObEstadisticas segundo3;
	AdaptadorEstadisticas adaptador;
	ListView LstEstadisticas;
	//date---------------------
	int year;
	int month;
	int day;
	static final int DATE_DIALOG_ID = 999;
	Calendar calendar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reporte_estadistico);
		tabs=(TabHost)findViewById(android.R.id.tabhost);
		tabs.setup();
		TabHost.TabSpec spec1=tabs.newTabSpec("tab411");
		spec1.setIndicator(null,getResources().getDrawable(R.drawable.settings));
		spec1.setContent(R.id.tab411);
		tabs.addTab(spec1);
		TabHost.TabSpec spec2=tabs.newTabSpec("tab422");
		spec2.setIndicator(null,getResources().getDrawable(R.drawable.results));
		spec2.setContent(R.id.tab422);
		tabs.addTab(spec2);
		ffinRE = (TextView)findViewById(R.id.ffinRE);
		finicioRE = (TextView)findViewById(R.id.finicioRE);
		get_datos = (Button)findViewById(R.id.get_datosRE);
		calendar = Calendar.getInstance();
	    year = calendar.get(Calendar.YEAR);
	    month = calendar.get(Calendar.MONTH);
	    day = calendar.get(Calendar.DAY_OF_MONTH);
	    resultadosRE=(TextView)findViewById(R.id.resultadosRE);
	    espacio=(LinearLayout)findViewById(R.id.estad_head);
	    este=this;
	    LstEstadisticas = (ListView) findViewById(R.id.LstAlertasRE);
	    LayoutInflater inflaterms = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // Inflated once and reused as the non-selectable list header while a download runs.
	    headerView = inflaterms.inflate(R.layout.header, null, false);
		datos4 = new ArrayList<Estadistica>();
		adaptador = new AdaptadorEstadisticas(this);
		LstEstadisticas.setAdapter(adaptador);
		// Loads the vehicle list synchronously before listeners are attached.
		ObUnidades();
		Eventos();
	}
		
	/**
	 * Exposes datos4 to the ListView; callers must call notifyDataSetChanged after changing
	 * datos4.
	 */
	class AdaptadorEstadisticas extends BaseAdapter
	{
		Activity context;
		AdaptadorEstadisticas(Activity contexto)
		{
			super();
			this.context=contexto;
		}
		public int getCount()
		{
			return(datos4.size());
		}
		public Estadistica getItem(int position)
		{
			return(datos4.get(position));
		}
		public long getItemId(int position)
		{
			return position;
		}
		/**
		 * Reuses a recycled row when one is given, keeping its six TextViews in a ViewHolder tag
		 * so findViewById runs only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View item=convertView;
			ViewHolder holder;
			if(item==null)
			{
				LayoutInflater inflater=context.getLayoutInflater();
				item=inflater.inflate(R.layout.estadistica,null);
				holder=new ViewHolder();
				holder.efecha=(TextView)item.findViewById(R.id.efecha);
				holder.ekm=(TextView)item.findViewById(R.id.ekm);
				holder.econsumo=(TextView)item.findViewById(R.id.econsumo);
				holder.eactivo=(TextView)item.findViewById(R.id.eactivo);
				holder.einactivo=(TextView)item.findViewById(R.id.einactivo);
				holder.evel=(TextView)item.findViewById(R.id.evel);
				item.setTag(holder);
			}
			else
			{
				holder=(ViewHolder)item.getTag();
			}
			holder.efecha.setText(datos4.get(position).getFecha());
			holder.ekm.setText(""+datos4.get(position).getKm()+" km");
			holder.econsumo.setText(""+datos4.get(position).getConsumo()+" lts");
			holder.eactivo.setText(""+datos4.get(position).getActivo()+" hrs");
			holder.einactivo.setText(""+datos4.get(position).getInactivo()+" hrs");
			holder.evel.setText(""+datos4.get(position).getVel()+" km/h");
			return(item);
		}
		class ViewHolder
		{
			TextView efecha;
			TextView ekm;
			TextView econsumo;
			TextView eactivo;
			TextView einactivo;
			TextView evel;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.reporte_estadistico, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retorno;
	    switch (item.getItemId())
	    {
	        // This menu item closes the screen instead of opening anything.
	        case R.id.estad_menu:
	        	this.finish();
	        	retorno=true;
	        break;
	        	
	        default:
	        retorno=super.onOptionsItemSelected(item);
	        break;
	     }
	     return retorno;
	}
	
	//manejo de la fecha------------------------------------------
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id)
	{
		// The Activity calls this only the first time the id is shown, so the dialog opens on the
		// date held in year, month and day at startup.
		switch (id)
		{
		case DATE_DIALOG_ID:
			return new DatePickerDialog(this, myDateListener, year, month, day);
		}
		return null;
	}
	 
	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker arg0, int year, int month, int dayOfMonth)
	    {
	    	// DatePicker months run 0 to 11, so one is added to get a calendar month number.
	    	ColocaFecha(year,month+ 1,dayOfMonth);
	    }
	};
	
	private void ColocaFecha(int year, int mes, int dia)
	{
		// Built without padding, so a month of 3 and day of 5 first read as 3 and 5.
		String fe = year + "-" + mes + "-" + dia;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		Date date;
		try 
		{
			date = formatter.parse(fe);
			// Parsing and reformatting pads to two digits, turning 3 and 5 into 03 and 05; if
			// parsing fails fe keeps the unpadded form, which Tiempo still splits correctly on
			// "-".
			fe = formatter.format(date);
		}
	    catch (ParseException e) 
	    {  
	        
	    }
	    // selecF is set by the label click just before the dialog opens, so it says which label
	    // was tapped.
	    if(selecF.equals("fin")==true)
	    {
	    	ffin=fe;
	    	ffinRE.setText("Fecha Final: "+ffin);
	    }
	    else if(selecF.equals("ini")==true)
	    {
	    	finicio=fe;
	    	finicioRE.setText("Fecha Inicio: "+finicio);
	    }
	}
		
private void Eventos()
{
	finicioRE.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			selecF="ini";
			showDialog(DATE_DIALOG_ID);
		}
	});
	ffinRE.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			selecF="fin";
			showDialog(DATE_DIALOG_ID);
		}
	});
	get_datos.setOnClickListener(new View.OnClickListener()
	{
		public void onClick(View arg0)
		{
			// Checks run in order, and only the first failed check is reported: vehicle, both
			// dates, start before end, span, then network.
			if(selec.equals("") == false)
			{
				if(finicio.equals("") == false && ffin.equals("") == false)
				{
					// Whole hours from start to end, or -1 when the end is not after the start.
					float difT=Tiempo(finicio,ffin);
					if(difT>=0)
					{
						// Caps the span at 192 hours; for example, start on day 1 and end on day 9
						// of a month gives 192 and is accepted.
						if(difT<=192)
						{
							if(Conexion(getApplicationContext())==true)
							{
								// A new task per request, since an AsyncTask can run only once.
								segundo3 = new ObEstadisticas(este,getApplicationContext(),selec,finicio,ffin);
								segundo3.execute();
							}
							else 
							{
								notificar(getApplicationContext(),"Error de comunicación, revise su conexion a internet !");
							}
						}
						else
						{
							notificar(getApplicationContext(),"Error: Solo se permite un maximo de 6 dias en este reporte !");
						}
					}
					else
					{
						notificar(getApplicationContext(),"Error: La fecha inicial debe ser menor a la fecha final del reporte !");
					}
				}
				else
				{
					notificar(getApplicationContext(),"Error: No ha seleccionado la fecha de inicio o fin del reporte !");
				}
			}
			else
			{
				notificar(getApplicationContext(),"Error: No ha seleccionado ningun vehiculo !");
			}
		}
	});
}
	
/**
 * Expects year-month-day strings split on "-"; a missing part or non-numeric text throws.
 */
public float Tiempo(String f1, String f2)
{
	String[] fech1=f1.split("-");
	String[] fech2=f2.split("-");
	float res=-1;
	// getInstance keeps the current time of day, and set changes only the date fields, so both
	// calendars share nearly the same time of day and the difference is close to whole days.
	Calendar cal1=Calendar.getInstance();
	Calendar cal2=Calendar.getInstance();
	// las fechas traen el mes de 1 a 12, Calendar lo usa de 0 a 11
	cal1.set(Integer.parseInt(fech1[0]),Integer.parseInt(fech1[1])-1,Integer.parseInt(fech1[2]));
	cal2.set(Integer.parseInt(fech2[0]),Integer.parseInt(fech2[1])-1,Integer.parseInt(fech2[2]));
	long milis1=cal1.getTimeInMillis();
	long milis2=cal2.getTimeInMillis();
	// When the end is not later the result stays -1, which the caller treats as a bad order.
	if(milis2>milis1)
	{
		long diff=milis2-milis1;
		// Integer division truncates: days 1 and 3 differ by 172800000 ms, which is 2880 minutes
		// and 48 hours.
		long diff_min=diff/60000L;
		long diff_hrs=diff_min/60;
		res=diff_hrs;
	}
	return res;
}
	
		/**
		 * Returns the user column of the first row of the sesion table, or null when the table is
		 * empty; ObEmpresa does the same for the empresa column.
		 */
		private String ObUser(Context cont)
		{
			BDsesion dbh2=new BDsesion(cont, "sesion", null, 1);
			SQLiteDatabase db2=dbh2.getReadableDatabase();
			String[] campos2=new String[]{"user"};
		    // The final argument limits the query to one row.
		    Cursor reg2=db2.query("sesion",campos2,null,null,null,null,null,"1");
		    String dis=null;
		    if(reg2.moveToFirst())
		    {
		    	dis=reg2.getString(0);
		    } 
		    reg2.close();
		    dbh2.close();
		    return dis;
		}
	
		private String ObEmpresa(Context cont)
		{
			BDsesion dbh2=new BDsesion(cont, "sesion", null, 1);
			SQLiteDatabase db2=dbh2.getReadableDatabase();
			String[] campos2=new String[]{"empresa"};
		    Cursor reg2=db2.query("sesion",campos2,null,null,null,null,null,"1");
		    String dis=null;
		    if(reg2.moveToFirst())
		    {
		    	dis=reg2.getString(0);
		    } 
		    reg2.close();
		    dbh2.close();
		    return dis;
		}
	
	/**
	 * Labels come from eqs while selection reads idents, so both arrays must share order and
	 * length.
	 */
	public void LLenadoEquipos(String[] eqs)
	{
		spin=(Spinner)findViewById(R.id.unidadRE);
		ArrayAdapter aa=new ArrayAdapter<String>(this, R.layout.spinn_item,eqs);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(aa);
		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?>parent, View view, int pos, long id)
			{
				// Also fires for the initial selection once the adapter is set, so selec gets the
				// first vehicle's ident without a tap.
				selec=idents[pos];
			}
			public void onNothingSelected(AdapterView<?>parent)
			{
					
			}
		});
	}
	
	/**
	 * With no network it does nothing, leaving the spinner empty so selec stays empty and every
	 * fetch reports that no vehicle is chosen.
	 */
	private void ObUnidades() 
	{
		if(Conexion(getApplicationContext())==true)
		{
			// Entries alternate a name and its value.
			ArrayList parametros = new ArrayList();
			parametros.add("user");
			parametros.add(ObUser(getApplicationContext()));
			parametros.add("emp");
			parametros.add(ObEmpresa(getApplicationContext()));
			try 
			{
				try
				{
					Post2 post=new Post2();
					JSONObject result2 = post.conectaPost(getApplicationContext(), parametros, "http://gps-service.example/api/conequipos.php");
					JSONArray arreglo=result2.getJSONArray("equipos");
					// Both arrays are sized from the response, so an empty list gives an empty
					// spinner.
					String[] equipos = new String[arreglo.length()];
					idents = new String[arreglo.length()];
					if(arreglo.length()>0)
					{
						JSONObject dato;
						for(int n=0;n<arreglo.length();n++)
						{
							dato=arreglo.getJSONObject(n).getJSONObject("equipo");
							equipos[n]=dato.getString("eco");
							idents[n]=dato.getString("ind");
						}
					}
					// Called even for zero vehicles so the spinner adapter is always set.
					LLenadoEquipos(equipos); 
				}
				catch (JSONException e)
				{
					notificar(getApplicationContext(),"Error: "+e);
				}
			}
			catch (Exception e)
			{
				notificar(getApplicationContext(),"Error: "+e);
			}
		}
	}
		
	/**
	 * True only when an active network exists and is connected or connecting.
	 */
	public boolean Conexion(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		boolean dis = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
		return dis;
	}
		
	public void notificar(Context contexto, String msj)
	{
		CharSequence texto = msj;
		int duracion = Toast.LENGTH_LONG;
		Toast mensaje = Toast.makeText(contexto, texto, duracion);
		mensaje.show();
	}
		
	/**
	 * Runs one statistics download; service is the screen whose widgets it updates, and error
	 * carries a failure from the background thread to onPostExecute.
	 */
	private class ObEstadisticas extends AsyncTask<String,Estadistica,Integer>
	{		
		private ReporteEstadistico service;
		private Context contex;
		private String id, fini, ffin;
		private Exception error;
		public ObEstadisticas(ReporteEstadistico serv, Context cont, String eq, String fechaI, String fechaF)
		{
			this.service=serv;
			this.contex=cont;
			this.id=eq;
			this.fini=fechaI;
			this.ffin=fechaF;
		}
		@Override
		protected void onPreExecute() 
		{
			// Clears old results before the request so a failed request leaves an empty list.
			datos4.clear();
			service.adaptador.notifyDataSetChanged();
			service.get_datos.setEnabled(false);
			service.resultadosRE.setText("Cargando ...");
			LayoutInflater li=LayoutInflater.from(service);
			service.espacio.removeAllViews();
			View item=li.inflate(R.layout.estadistica_head, null);
			service.espacio.addView(item);
			// Shown only during loading and removed again in onPostExecute.
			service.LstEstadisticas.addHeaderView(headerView, null, false);
		}
		
		@Override
		protected Integer doInBackground(String... urls)
		{
			// Same name then value layout as ObUnidades, with date range and vehicle ident added.
			ArrayList parametros = new ArrayList();
			parametros.add("user");
			parametros.add(ObUser(contex));
			parametros.add("emp");
			parametros.add(ObEmpresa(contex));
			parametros.add("ini");
			parametros.add(fini);
			parametros.add("fin");
			parametros.add(ffin);
			parametros.add("eq");
			parametros.add(id);
			try
			{
				Post2 post=new Post2();
				JSONObject result2 = post.conectaPost(service, parametros, "http://gps-service.example/api/include/get_estadistics.php");
				JSONArray arreglo=result2.getJSONArray("estadistics");
				if(arreglo.length()>0)
				{
					// Running totals for the final row: sums for km, consumo, tactivo and
					// tinactivo, and the largest vel.
					float tkms=0, tcons=0, tact=0, tinac=0, tvel=0;
					JSONObject dato;
					for(int n=0;n<arreglo.length();n++)
					{
						dato=arreglo.getJSONObject(n);
						Estadistica estad;
						estad=new Estadistica(dato.getString("fecha"), Float.parseFloat(dato.getString("km")), Float.parseFloat(dato.getString("consumo")), Float.parseFloat(dato.getString("tactivo")), Float.parseFloat(dato.getString("tinactivo")), Float.parseFloat(dato.getString("vel")));
						// Hands each row to the UI thread, where onProgressUpdate appends it.
						publishProgress(estad);
						tkms+=Float.parseFloat(dato.getString("km"));
						tcons+=Float.parseFloat(dato.getString("consumo"));
						tact+=Float.parseFloat(dato.getString("tactivo"));
						tinac+=Float.parseFloat(dato.getString("tinactivo"));
						// Keeps the maximum, not a sum: rows with vel 40 and 65 give 65 in the
						// totals.
						if(Float.parseFloat(dato.getString("vel"))>tvel)
						{
							tvel=Float.parseFloat(dato.getString("vel"));
						}
					}
					// Added only when at least one row came back, so an empty response shows no
					// totals row.
					publishProgress(new Estadistica("Totales: ",tkms,tcons,tact,tinac,tvel));
				}
			}
			catch (JSONException e)
			{
				// Stored rather than shown here, because a Toast must be raised from the UI
				// thread.
				error = e;
			}
			catch (Exception e)
			{
				error = e;
			}
			// The return value is ignored; success or failure is signalled by error.
			return 0;
		}
			
		protected void onProgressUpdate(Estadistica... valores)
		{
			// Only the first value is used, since each publishProgress call passes one row.
			datos4.add(valores[0]);
			service.adaptador.notifyDataSetChanged();
		}
		
		protected void onPostExecute(Integer res)
		{
			service.get_datos.setEnabled(true);
			// The count includes the totals row, so two days of data read as 3 results.
			service.resultadosRE.setText(""+datos4.size()+" resultados.");
			service.LstEstadisticas.removeHeaderView(headerView);
			if(error != null) notificar(contex, "Error: " + error);
		}
	}
}
