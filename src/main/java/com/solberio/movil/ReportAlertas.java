/*
 * Builds an alerts report screen with three tabs. The user ticks alert types, picks a vehicle from
 * a spinner filled from the server, and picks start and end dates in a date dialog. The get button
 * checks these choices and the date span, then starts the Actualizacion background task, which
 * posts to the alerts report service. Each returned alert is put into datos3 and shown as a row;
 * tapping a row opens MapaAlerta with that alert's data. The listeners share the fields
 * seleccionadas, selec, finicio, ffin, idents, datos2 and datos3, and onCreate sets them up before
 * any listener can fire.
 */
package com.solberio.movil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class ReportAlertas extends Activity {
	Spinner spin;
	/**
	 * Identifier of the chosen vehicle, copied from idents by the spinner listener; it stays empty
	 * until a vehicle is selected, and the button then refuses to run the report.
	 */
	String selec = "";
	/**
	 * Start and end dates as "yyyy-MM-dd" strings, written by ColocaFecha and left empty until the
	 * user picks them.
	 */
	String finicio="";
	String ffin="";
	/**
	 * Set to "ini" or "fin" by whichever date label was tapped, so the one shared date dialog
	 * knows which field to fill.
	 */
	String selecF;
	TextView finicioR;
	TextView resultados;
	TextView ffinR;	
	ReportAlertas este;
	TabHost tabs;
	/**
	 * Alert types shown as checkboxes, built by LLenadoAlertas; each item's check flag is kept in
	 * step by AdaptadorAlertasOp.
	 */
	ArrayList<alertop> datos2;
	/**
	 * Type codes of the checked alerts, each held once, in the order they were checked; joined
	 * with commas, they form the "conf" parameter.
	 */
	ArrayList<String> seleccionadas;
	/**
	 * Alerts returned by the report, changed only on the UI thread by Actualizacion and read by
	 * AdaptadorAlertas.
	 */
	ArrayList<elementPublicacion> datos3;
	ListView LstOpciones;	
	ListView LstAlertas2;
	Calendar calendar;
    int year;
    int month;
    int day;
    /**
     * Vehicle identifiers in the same order as the names in the spinner, so a spinner position
     * indexes straight into this array.
     */
    String[] idents;
    /**
     * Loading header, added to the results list while a report runs and removed when it ends.
     */
    View headerView;
    Actualizacion segundo;
    Button getalertas;
    private AdaptadorAlertasOp adaptador;
    AdaptadorAlertas adaptadorAL;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reportalertas);
		este = this;
		tabs = (TabHost) findViewById(android.R.id.tabhost);
		tabs.setup();

		tabs.addTab(tabs.newTabSpec("tab12")
				.setIndicator(null,
						getResources().getDrawable(R.drawable.alerts))
				.setContent(R.id.tab12));
		tabs.addTab(tabs.newTabSpec("tab22")
				.setIndicator(null,
						getResources().getDrawable(R.drawable.settings))
				.setContent(R.id.tab22));
		tabs.addTab(tabs.newTabSpec("tab33")
				.setIndicator(null,
						getResources().getDrawable(R.drawable.results))
				.setContent(R.id.tab33));
		// Today's date is the dialog's starting date; it is read once here and never updated.
		calendar = Calendar.getInstance();
	      year  = calendar.get(Calendar.YEAR);
	      month = calendar.get(Calendar.MONTH);
	      day   = calendar.get(Calendar.DAY_OF_MONTH);
	   getalertas = (Button)findViewById(R.id.get_alertas);
	   finicioR = (TextView)findViewById(R.id.finicioR);
	   resultados = (TextView)findViewById(R.id.resultados);
	   ffinR = (TextView)findViewById(R.id.ffinR);
	   LstOpciones = (ListView)findViewById(R.id.lasAlertas3);
	   seleccionadas = new ArrayList<String>();
	   LstAlertas2 = (ListView)findViewById(R.id.LstAlertasR);
	   datos3 = new ArrayList<elementPublicacion>();
	   LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	   headerView = inflater.inflate(R.layout.header, null, false);
	   // The results adapter is bound while datos3 is still empty; Actualizacion fills it later.
	   adaptadorAL = new AdaptadorAlertas(this);
	   LstAlertas2.setAdapter(adaptadorAL);
	   // datos2 must be filled before AdaptadorAlertasOp is bound on the next lines, because
	   // getCount reads datos2 and would fail while it is null.
	   LLenadoAlertas();
	   adaptador = new  AdaptadorAlertasOp(this);
	   LstOpciones.setAdapter(adaptador);
	   ObUnidades();
	} 
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected Dialog onCreateDialog(int id) {
	   // 999 is the id used by both date labels. Android creates a managed dialog only the first
	   // time its id is shown, so both labels share one dialog.
	   if (id == 999) {
	      return new DatePickerDialog(this, myDateListener, year, month, day);
	   }
	   return null;
	}
	
	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener () {
	   @Override
	   public void onDateSet(DatePicker arg0, int year, int month, int dayOfMonth) {
	      // DatePicker gives months 0 to 11, so 1 is added to get a calendar month from 1 to 12.
	      ColocaFecha(year, month+1, dayOfMonth);
	   }
	};
	private void ColocaFecha(int year, int mes, int dia){
		    
		    // The pieces are joined without zero padding, e.g. year, 3 and 5 become "year-3-5".
		    // Parsing and formatting it again with yyyy-MM-dd gives "year-03-05". If parsing
		    // fails, the unpadded text is kept.
		    String lafecha = year + "-" + (mes) + "-" + dia;
		    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd"); 
		    try 
		    {
		         Date date = formatter.parse(lafecha); 
		         lafecha=formatter.format(date);
		    } 
		    catch (ParseException e) {} 
		    if(selecF.equals("fin")){
				ffin = lafecha;
				ffinR.setText("Fecha Final: " + ffin);
			}
			else if(selecF.equals("ini")){
				finicio=lafecha;
				finicioR.setText("Fecha Inicio: " + finicio);
			}
	}
    /**
     * Returns the whole hours from f1 to f2, both given as "y-m-d". Each Calendar keeps the time
     * of day from getInstance and has only its date replaced. The division is done on longs, so a
     * leftover part of an hour is dropped before the result becomes a float.
     */
    public float Tiempo(String f1, String f2)
    {
    	String[] fech1 = f1.split("-");
    	String[] fech2 = f2.split("-");
        float horas = 0;
        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        // el mes de la fecha va de 1 a 12, Calendar lo espera de 0 a 11
        cal1.set(Integer.parseInt(fech1[0]),Integer.parseInt(fech1[1]) - 1,Integer.parseInt(fech1[2]));
        cal2.set(Integer.parseInt(fech2[0]),Integer.parseInt(fech2[1]) - 1,Integer.parseInt(fech2[2]));
        long milis1 = cal1.getTimeInMillis();
        long milis2 = cal2.getTimeInMillis();
        /*Calcular las horas de diferencia, negativas si la fecha final es anterior*/
        if(milis2!=milis1)
        {
            long segundos2 = (milis2 - milis1)/1000;
            long minutos2 = segundos2 / 60;
            // Example: from day 1 to day 7 of one month the gap is 6 days, so 518400 seconds, 8640
            // minutes, 144 hours.
            horas = minutos2 / 60;
        }
        return horas;
    }
	
	public void LLenadoAlertas() {
		datos2 = new ArrayList<alertop>();
		// Each alertop gets a type code sent to the server, a label for its checkbox, and an
		// unchecked start state.
		datos2.add(new alertop("SOS","Alertas SOS", false));
		datos2.add(new alertop("VELOCIDAD","Alertas Exceso de Velocidad", false));
		datos2.add(new alertop("ENERGIA","Alertas Desconexión de Voltaje", false));
		datos2.add(new alertop("GEOCERCA","Alertas de Geocerca", false));
		datos2.add(new alertop("CHECKPOINT","Alertas de Checkpoint", false));
		datos2.add(new alertop("POLEA","Alertas Polea/Plataforma/Puerta", false));
		datos2.add(new alertop("TEMP","Alertas de Temperatura", false));
		datos2.add(new alertop("PARKING","Alertas de No-Parking", false));
		datos2.add(new alertop("RUTA","Alertas de Ruta", false));
		datos2.add(new alertop("COUNTER","Alertas Sensor Pluscounter", false));
	     finicioR.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View arg0) {
		          selecF="ini";
		    	  showDialog(999);
		      }	
		    });
	     ffinR.setOnClickListener(new View.OnClickListener() {
		      @Override
		      public void onClick(View arg0) {
		    	  selecF="fin";
		    	  showDialog(999);
		      }
		    });
		
		// Checks the inputs in a fixed order: alert types, then vehicle, then both dates, then
		// order of the dates, then span, then network. Only the first problem found is shown.
		getalertas.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String sentencia = "";
				if(seleccionadas.size()>0){
				 // Joins the codes with commas in check order, e.g. [SOS, TEMP] becomes
				 // "SOS,TEMP".
				 for(int cc=0;cc<seleccionadas.size();cc++){
					 if(cc==0){
						 sentencia=sentencia+seleccionadas.get(cc);
					 }
					 else{
						 sentencia=sentencia+","+seleccionadas.get(cc); 
					 }
				 }
					if(!selec.equals("")){
					if(!finicio.equals("")&&!ffin.equals("")){
						float difT = Tiempo(finicio,ffin);
						// A result of 0 means the same day is accepted; a negative result means
						// the end date comes before the start date.
						if(difT>=0){
						    // 144 hours allows at most six days. Day 1 to day 7 passes with 144;
						    // day 1 to day 8 gives 168 and is refused.
						    if(difT<=144){
						    if(Conexion(getApplicationContext()))
						    {
							// The button is disabled in onPreExecute, so a second task cannot
							// start while one is running.
							segundo = new Actualizacion(este,getApplicationContext(),sentencia,selec,finicio,ffin);
							segundo.execute();
						    }
						    else 
						    {
						        notificar(getApplicationContext(),"Error de comunicación, revise su conexion a internet !");
						    }
						    }
						    else{
						    	notificar(getApplicationContext(),"Error: Solo se permite un maximo de 6 dias en este reporte !");
						    }
						}
						else{
							notificar(getApplicationContext(),"Error: La fecha inicial debe ser menor a la fecha final del reporte !");
						}
					}
					else{
						notificar(este,"Error: No ha seleccionado la fecha de inicio o fin del reporte !");
					}
					}
					else{
						notificar(este,"Error: No ha seleccionado ningun vehiculo !");
					}
				}
				else{
					notificar(este,"Error: No ha seleccionado ningun tipo de alerta para obtener el reporte !");
				}	
			}
		});
	}
	
	public void LLenadoEquipos(String[] eqs) {
		// saca las unidades registradas para el usuario
		spin = (Spinner) findViewById(R.id.unidadR);
		// Shows the vehicle names. The listener below maps the chosen position back to the id at
		// the same index in idents.
		ArrayAdapter aa = new ArrayAdapter(this, R.layout.spinn_item, eqs);
		aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spin.setAdapter(aa);

		spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int posicion, long id) {
				selec =idents[posicion];
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
    }
	
	/**
	 * Reads the user from the first row of the local "sesion" table. It returns null when the
	 * table has no rows, and closes the cursor and helper before returning.
	 */
	private String ObUser(Context cont)
	{
		String dis=null;
		BDsesion dbh2 = new BDsesion(cont,"sesion",null,1); 
	    SQLiteDatabase db2=dbh2.getReadableDatabase();
	    Cursor reg2 = db2.query("sesion",new String []{"user"},null,null,null,null,null,"1");
	    if(reg2.moveToFirst())
	    {
	    	dis = reg2.getString(0);
	    }
	    reg2.close();
	    dbh2.close();
	    return dis;
	}
	
	/**
	 * Same as ObUser, but reads the "empresa" column.
	 */
	private String ObEmpresa(Context cont)
	{
		String dis=null;
		BDsesion dbh2 = new BDsesion(cont,"sesion",null,1); 
	    SQLiteDatabase db2=dbh2.getReadableDatabase();
	    Cursor reg2 = db2.query("sesion",new String []{"empresa"},null,null,null,null,null,"1");
	    if(reg2.moveToFirst())
	    {
	    	dis = reg2.getString(0);
	    }
	    reg2.close();
	    dbh2.close();
	    return dis;
	}
	    /**
	     * Asks the server for the user's vehicles and fills the spinner. With no network nothing
	     * happens, the spinner stays empty and selec stays "".
	     */
	    private void ObUnidades(){
	    	
	    	if(Conexion(getApplicationContext()))
			  {
				  // pares nombre/valor alternados
				  ArrayList parametros = new ArrayList();
			      parametros.add("user");
			      parametros.add(ObUser(getApplicationContext()));
			      parametros.add("emp");
			      parametros.add(ObEmpresa(getApplicationContext()));
				  
	    	try{

	    		Post2 post = new Post2();
	    		JSONObject jSon = post.conectaPost(getApplicationContext(), parametros,"http://rastreo.example/servicio/conequipos.php");	    
	    		
	    		// Each entry of "equipos" wraps an "equipo" object. Its "eco" field becomes the
	    		// spinner name and its "ind" field the id, both at index n.
	    		JSONArray arreglo = jSon.getJSONArray("equipos");
				String[] equipos = new String[arreglo.length()];
				// idents is replaced here, before the spinner is rebuilt, so both arrays always
				// have the same length.
				idents = new String[arreglo.length()];
				if(arreglo.length()>0){
					for(int n=0;n<arreglo.length();n++){
						JSONObject nodo = arreglo.getJSONObject(n);
						JSONObject dato = nodo.getJSONObject("equipo");
						equipos[n]=dato.getString("eco");
						idents[n] = dato.getString("ind");

					}
				}
				LLenadoEquipos(equipos);
				
				}catch(JSONException ex){
					notificar(getApplicationContext(),"Error: "+ex);
					
				}
	    	
	    	
	    	catch (Exception e) {
				notificar(getApplicationContext(),"Error: "+e);
			}
			  }
	    			
	    }
	    
	  public boolean Conexion(Context context){
		    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    
		    // isConnectedOrConnecting also counts a network that is still connecting as available.
		    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		    //should check null because in air plan mode it will be null
		    return (activeNetwork != null && activeNetwork.isConnectedOrConnecting());
	          
	}
	  /**
	   * Shows msj as a long toast; callers pass either this activity or the application context.
	   */
	  public void notificar(Context contexto,String msj)
	    {
		  CharSequence texto = msj;
	        int duracion = Toast.LENGTH_LONG;
	        Toast mensaje = Toast.makeText(contexto, texto, duracion);
	        
	        mensaje.show();
	    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.report_alertas, menu);
		return true;
	}
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch (item.getItemId())
        {
            // The menu item closes this screen and returns to the previous activity.
            case R.id.rale_menu:
            	finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	/**
	 * Shows one checkbox row per alert type in datos2 and keeps seleccionadas in step with the
	 * checkboxes.
	 */
	class AdaptadorAlertasOp extends BaseAdapter {

		Activity context;

		AdaptadorAlertasOp(Activity contexto) {
			context = contexto;
		}

		@Override
		public int getCount() {
			return datos2.size();
		}

		@Override
		public alertop getItem(int position) {
			return datos2.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	    class ViewHolder
	    {
	        CheckBox elcheck;
	        ImageView tipo;   
	    }
	    @Override
	    public View getView(final int position, View convertView, ViewGroup parent) {
	        // A recycled row already holds its ViewHolder in its tag, which saves looking up its
	        // views again.
	        View item=convertView;
	        ViewHolder holder;
	        
	        if(item==null)
	        {
	            LayoutInflater inflater=context.getLayoutInflater();
	            item=inflater.inflate(R.layout.alertaop,null);
	            holder=new ViewHolder();
	            holder.elcheck = (CheckBox)item.findViewById(R.id.myCheckBox);
	            holder.tipo = (ImageView)item.findViewById(R.id.tipAlerta);
	            item.setTag(holder);
	        }
	        else
	        { 
	            holder=(ViewHolder)item.getTag();
	        }         
	        
	        holder.elcheck.setText(datos2.get(position).getDesc());
	        int laimg = datos2.get(position).getIcono();
	        final  String eltipo = datos2.get(position).getTipo();
	        holder.tipo.setImageResource(laimg);
	        final CheckBox uncheck = holder.elcheck;
	        // The check state comes from the model and not from the view, so a recycled row does
	        // not keep the tick of the item it showed before.
	        holder.elcheck.setChecked(datos2.get(position).getCheck());
	        // The listener is replaced on every bind, so it always refers to this position and its
	        // type code.
	        holder.elcheck.setOnClickListener(new View.OnClickListener() {
				

				@Override
				public void onClick(View v) {
					// Stores the new state in the model first, so the row shows it again when it
					// is rebuilt after scrolling.
					datos2.get(position).ischeck = uncheck.isChecked();
					if(uncheck.isChecked()){
						// The contains checks keep each code in the list at most once, even if a
						// click is handled twice.
						if(!seleccionadas.contains(eltipo)){
							seleccionadas.add(eltipo);
						}
					}
					else{
						if(seleccionadas.contains(eltipo)){
							int indic = seleccionadas.indexOf(eltipo);
							seleccionadas.remove(indic);
						}
					}
					
				}
			});
	        return(item);
	    }
		}
	/**
	 * Shows one row per alert in datos3, with vehicle, message, date and time, and speed.
	 */
	class AdaptadorAlertas extends BaseAdapter {

		Activity context;

		AdaptadorAlertas(Activity contexto) {
			context = contexto;
		}

		@Override
		public int getCount() {
			return datos3.size();
		}

		@Override
		public elementPublicacion getItem(int position) {
			return datos3.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	    class ViewHolder
	    {
	        ImageButton alertavi;
	        TextView lblEconomico;
	        TextView lblDesc;
	        TextView lblfh;
	        TextView lblVel;
	        ImageButton elimina;
	        

	    }
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View item=convertView;
	        ViewHolder holder;
	        
	        if(item==null)
	        {
	            LayoutInflater inflater=context.getLayoutInflater();
	            item=inflater.inflate(R.layout.alerta,null);
	            holder=new ViewHolder();
	            holder.alertavi=(ImageButton) item.findViewById(R.id.imgAlerta);
	            holder.lblEconomico = (TextView)item.findViewById(R.id.tituloAlerta);
	            holder.lblDesc = (TextView)item.findViewById(R.id.descAlerta);
	            holder.lblfh = (TextView)item.findViewById(R.id.fhAlerta);
	            holder.lblVel = (TextView)item.findViewById(R.id.velAlerta);
	            holder.elimina = (ImageButton)item.findViewById(R.id.quitar);
	            item.setTag(holder);
	        }
	        else
	        { 
	            holder=(ViewHolder)item.getTag();
	        }
	        
	        int laimg = datos3.get(position).Imagen();
	        holder.alertavi.setImageResource(laimg);
	        holder.lblEconomico.setText(datos3.get(position).economico());
	        holder.lblDesc.setText(datos3.get(position).getMsj());
	        holder.lblfh.setText(datos3.get(position).getFecha() + " "+ datos3.get(position).getHora());
	        holder.lblVel.setText("Velocidad: "+datos3.get(position).getVel()+" Km/h");
	        // A final copy of the position, so the click listeners below can use it.
	        final int position2 = position;
	        holder.elimina.setImageResource(R.drawable.mapa);
	        
	        // Both the map button and the alert icon open MapaAlerta with the same seven extras
	        // for this row.
	        holder.elimina.setOnClickListener(new View.OnClickListener() {

	               @Override
	               public void onClick(View v) {
	                  Intent in = new Intent(context,MapaAlerta.class);
	                  in.putExtra("eco", datos3.get(position2).economico());
	                  in.putExtra("lat", datos3.get(position2).getLat());
	                  in.putExtra("lon", datos3.get(position2).getLon());
	                  in.putExtra("desc", datos3.get(position2).getMsj());
	                  in.putExtra("fech", datos3.get(position2).getFecha());
	                  in.putExtra("hora", datos3.get(position2).getHora());
	                  in.putExtra("vel", datos3.get(position2).getVel());
	                  startActivity(in);
	               }
	            });
	        holder.alertavi.setOnClickListener(new View.OnClickListener() {

	               @Override
	               public void onClick(View v) {
	                  Intent in = new Intent(context,MapaAlerta.class);
	                  in.putExtra("eco", datos3.get(position2).economico());
	                  in.putExtra("lat", datos3.get(position2).getLat());
	                  in.putExtra("lon", datos3.get(position2).getLon());
	                  in.putExtra("desc", datos3.get(position2).getMsj());
	                  in.putExtra("fech", datos3.get(position2).getFecha());
	                  in.putExtra("hora", datos3.get(position2).getHora());
	                  in.putExtra("vel", datos3.get(position2).getVel());
	                  startActivity(in);
	               }
	            });

	return(item);
	    }
	    }
	/**
	 * Runs the report request off the UI thread. It is a one-shot task, so the button creates a
	 * new one each time.
	 */
	private class Actualizacion extends AsyncTask<String, elementPublicacion, Integer>
	    {
	    	private String sent="";
	     	private  String id="";
	  		private String fini="";
	  		/**
	  		 * The task keeps its own copy of the dates, so changes to the activity's fields during
	  		 * a run do not affect the request.
	  		 */
	  		private String ffin="";
	  		private Context contex;
	  		private ReportAlertas service;
	  		private Exception error;
	  		public Actualizacion(ReportAlertas serv,Context cont,String sentencia, String eq, String fechaI,String fechaF) {
		  			service = serv;
		  			contex = cont;
		  			sent = sentencia;
		  			id = eq;
		  			fini = fechaI;
		  			ffin = fechaF;
		  	 	}
			@Override
			protected void onPreExecute() {
				// antes de ejecutar codigo en segundo plano
				datos3.clear();
				service.adaptadorAL.notifyDataSetChanged();
				service.getalertas.setEnabled(false);
				service.resultados.setText("Cargando ...");
				// Adds the loading header; onPostExecute removes it again.
				LstAlertas2.addHeaderView(headerView, null, false);
			}
			protected Integer doInBackground(String... urls) {
				// pares nombre/valor alternados
				ArrayList parametros = new ArrayList();
			     parametros.add("user");
			     parametros.add(ObUser(contex));
				  parametros.add("emp");
				  parametros.add(ObEmpresa(contex));
				  parametros.add("conf");
				  parametros.add(sent);
				  parametros.add("ini");
				  parametros.add(fini);
				  parametros.add("fin");
				  parametros.add(ffin);
				  parametros.add("eq");
				  parametros.add(id);
				 
		    	try{
		    		Post2 post = new Post2();
		    		JSONObject jSon = post.conectaPost(service, parametros,"http://rastreo.example/servicio/alertas_rep.php");
		    		JSONArray arreglo = jSon.getJSONArray("alertas");
		    		if(arreglo.length()>0){
		    			for(int n=0;n<arreglo.length();n++){
		    				JSONObject nodo = arreglo.getJSONObject(n);
		    				JSONObject dato = nodo.getJSONObject("alerta");
		    				// Each alert is passed to the UI thread one at a time; datos3 is not
		    				// touched on this thread, because the adapter reads it on the UI
		    				// thread.
		    				publishProgress(new elementPublicacion(dato.getString("ind"),dato.getString("eco"),dato.getString("fecha"),dato.getString("hora"),dato.getString("lat"),dato.getString("lon"),dato.getString("vel"),dato.getString("tipo"),dato.getString("msj"),service));
		    			}
	               }
	    		}
	    	catch(JSONException ex)
	       {
	    		// The failure is only stored, because a toast must be shown on the UI thread,
	    		// which onPostExecute does. Alerts already published stay in the list.
	    		error = ex;
	    	}
	    	catch (Exception e){	
	    		error = e;
	    	}
	    	// The return value is not read by onPostExecute; failures are reported through the
	    	// error field.
	    	return 0;
			}
			protected void onProgressUpdate( elementPublicacion... valores) {
				// Each alert is put at index 0, so the list shows the alerts in the reverse of the
				// server's order.
				datos3.add(0,valores[0]);
				service.adaptadorAL.notifyDataSetChanged();
			}

			protected void onPostExecute(Integer res) {
				// Runs after both success and failure: it turns the button back on, shows the
				// final count, and removes the loading header.
				service.getalertas.setEnabled(true);
				service.resultados.setText(datos3.size() + " resultados.");
				LstAlertas2.removeHeaderView(headerView);
				if(error != null) notificar(contex, "Error: " + error);
			}
			
			
	    }
}
