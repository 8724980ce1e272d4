/*
 * Lets the user pick a vehicle and a start and end date and time, then fetches the camera captures
 * taken in that window and lists them, each with buttons to view the image, download it or open
 * its position on a map. On creation it loads the vehicle list from a server, using the user and
 * company stored in the local session table, and fills the spinner. The picker dialogs write
 * formatted strings into shared fields that the fetch button checks before starting the
 * Actualizacion task. That task adds each returned capture to datfoto, the list AdaptadorFotos
 * draws from, so datfoto changes only on the UI thread and each change is followed by
 * notifyDataSetChanged.
 */
package com.solberio.movil;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pluscam extends Activity {
	
	/**
	 * Parallel arrays filled by ObUnidades: the spinner position pos picks the label from equipos
	 * and the identifier from idents at the same index.
	 */
	String[] equipos;
	String[] idents;
	ListView LstFotos;
	
	private AdaptadorFotos adaptador;		
	/**
	 * Backs AdaptadorFotos directly: cleared in Actualizacion.onPreExecute and filled one capture
	 * at a time in onProgressUpdate.
	 */
	ArrayList<Plusfoto> datfoto;
	
	Actualizacion segundo;
	/**
	 * Inflated once in onCreate and reused: added to the list as a header while a fetch runs and
	 * removed when it ends.
	 */
	View headerView;
	LinearLayout espacio;
	
	/**
	 * Holds the activity so the anonymous click listener can pass it to Actualizacion, where this
	 * would refer to the listener.
	 */
	Pluscam este;
			
	Spinner spin;
	TabHost tabs;
	TextView result_rpluscam;
	TextView finicioPC;
	TextView ffinPC;
	TextView hinicioPC;
	TextView hfinPC;
		
	Button get_pluscams;
	
	/**
	 * An empty string means the value has not been chosen yet; the fetch button tests each one for
	 * "" before going on.
	 */
	String finicio="";
	String ffin="";
	String hinicio="";
	String hfin="";
	String selec="";
	String economico="";
	
	Calendar calendar;
	
	/**
	 * Tells ColocaFecha and ColocaHora which field the picked value goes to ("ini" or "fin"); the
	 * click handlers in Eventos set it just before opening the dialog.
	 */
	String selecF;
	String selecH;
	
	/**
	 * The moment the activity was created, used only as the starting values of the date and time
	 * pickers; picks do not update them.
	 */
	int year;
	int month;
	int day;
	int hora;
	int minuto;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pluscam);
		
		tabs=(TabHost)findViewById(android.R.id.tabhost);
	    // setup() must run before addTab when the TabHost is looked up with findViewById rather
	    // than hosted by a TabActivity.
	    tabs.setup();
	    tabs.addTab(tabs.newTabSpec("tab511").setIndicator(null, getResources().getDrawable(R.drawable.settings )).setContent(R.id.tab511));
		tabs.addTab(tabs.newTabSpec("tab522").setIndicator(null, getResources().getDrawable(R.drawable.results )).setContent(R.id.tab522));
		
		result_rpluscam=(TextView)findViewById(R.id.result_rpluscam);
		finicioPC=(TextView)findViewById(R.id.finicioPC);
		hinicioPC=(TextView)findViewById(R.id.hinicioPC);
		ffinPC=(TextView)findViewById(R.id.ffinPC);
		hfinPC=(TextView)findViewById(R.id.hfinPC);
		get_pluscams=(Button)findViewById(R.id.get_pluscams);
		
		calendar = Calendar.getInstance();
		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);
		hora = calendar.get(Calendar.HOUR_OF_DAY);
		minuto = calendar.get(Calendar.MINUTE);
		
		espacio=(LinearLayout)findViewById(R.id.encabezado);
		
		este=this;
		LstFotos=(ListView)findViewById(R.id.LstPluscams);
		datfoto = new ArrayList<Plusfoto>() ;
		
		LayoutInflater inflater=(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so it is attached only later, when Actualizacion adds it as a
		// list header.
		headerView = inflater.inflate(R.layout.header, null, false);
		
		adaptador=new AdaptadorFotos(this);
	    LstFotos.setAdapter(adaptador);
	    
		// Listeners are set before the vehicle list loads, so the fetch button already responds
		// while the spinner is still empty.
		Eventos();
		ObUnidades();
	}
		
	@Override
	protected Dialog onCreateDialog(int id) {
		// 999 and 888 are the ids Eventos passes to showDialog; the time picker uses 24-hour mode,
		// matching the HH pattern in ColocaHora.
		if (id == 999) { return new DatePickerDialog(this, myDateListener, year, month, day); }
		else if (id == 888) { return new TimePickerDialog(this, myTimeListener, hora, minuto, true); }
		return null;
	}
	 
	//	listener
	
	private DatePickerDialog.OnDateSetListener myDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override public void onDateSet(DatePicker arg0, int year, int month, int dayOfMonth) {
			// The picker gives a zero-based month, so adding 1 hands ColocaFecha months 1 to 12,
			// as the yyyy-MM-dd pattern and Tiempo expect.
			ColocaFecha(year,month+1,dayOfMonth);
		}
	};
			
	private TimePickerDialog.OnTimeSetListener myTimeListener = new TimePickerDialog.OnTimeSetListener() {
		@Override public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			ColocaHora(hourOfDay,minute);
		}
	};
	      
	private void ColocaHora(int shora, int sminuto) {
		// The parse and format round trip zero-pads the parts: hour 9 and minute 5 give "9:5:00",
		// which comes back as "09:05:00". If parsing fails the unpadded string is kept.
		String lahora=shora+":"+sminuto+":"+"00";
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
		try {
			Date date = formatter.parse(lahora);	
			lahora = formatter.format(date);
		} catch (ParseException e) {}
		if(selecH.equals("ini")){
			hinicio=lahora;
			hinicioPC.setText("Hora inicial: "+hinicio);
		}else if(selecH.equals("fin")){
			hfin=lahora;
			hfinPC.setText("Hora final: "+hfin);
		}
	}
	
	private void ColocaFecha(int year, int mes, int dia) {
		// Formatting pads month and day to two digits, so a month of 3 and day of 7 end up as 03
		// and 07 in the stored string.
		String lafecha=year+"-"+mes+"-"+dia;
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date = formatter.parse(lafecha);	
			lafecha = formatter.format(date);
		} catch (ParseException e) {}
		if(selecF.equals("fin")){
			ffin=lafecha;
			ffinPC.setText("Fecha Final: "+ffin);
		}else if(selecF.equals("ini")){
			finicio=lafecha;
			finicioPC.setText("Fecha Inicio: "+finicio);
		}
	}
		  
	public void Eventos(){
		finicioPC.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) { selecF="ini";showDialog(999); }
		});
		ffinPC.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) { selecF="fin";showDialog(999); }
		});
		hinicioPC.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) { selecH="ini";showDialog(888); }
		});
		hfinPC.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) { selecH="fin";showDialog(888); }
		});
		get_pluscams.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View arg0) { 
				// Checks run in order: a vehicle chosen, all four date and time values set, end
				// after start, and a span of at most 24 hours. Tiempo returns 0 when the end is
				// not after the start, so the difT>0 test catches both equal and reversed moments.
				// A span of exactly 24.0 passes, while 23:00 to 23:30 the next day gives 24.5 and
				// is refused.
				if(!selec.equals("")){
				   if(!(finicio.equals("")||ffin.equals("")||hinicio.equals("")||hfin.equals(""))){
					   float difT=Tiempo(finicio,hinicio,ffin,hfin);
					   if(difT>0){
						   if(difT<=24){
							    // A new task is built on every click because an AsyncTask instance
							    // can execute only once; onPreExecute disables the button until
							    // the run finishes.
							    segundo = new Actualizacion(este,getApplicationContext(),selec,finicio,ffin,hinicio,hfin);
								segundo.execute();
						   }else{
						     notificar(getApplicationContext(),"Error: Solo se permite un maximo de 24 hrs de diferencia para obtener este reporte !");
						   }
					   }else{
					     notificar(getApplicationContext(),"Error: La fecha de inicio debe ser menor a la fecha final del reporte !");
					   }
				   }else{
				     notificar(getApplicationContext(),"Error: Por favor seleccione fechas y horarios del reporte !");
				   }
				}else{
				    notificar(getApplicationContext(),"Error: No ha seleccionado ningun vehiculo !");
				}
			}
		});
	}
	
	/**
	 * Returns the hours between the two moments, with the minutes as a fraction, or 0 when the end
	 * is not after the start. For example, 150 minutes gives 2.5, and 24 h 30 min gives 24.5. The
	 * inputs must be the yyyy-MM-dd and HH:mm:ss strings built by ColocaFecha
	 * and ColocaHora, or parseInt throws.
	 */
	public float Tiempo(String f1, String h1, String f2, String h2){
	  String[] fech1=f1.split("-");
	  String[] fech2=f2.split("-");
	  String[] hor1=h1.split(":");
	  String[] hor2=h2.split(":");
	  Calendar cal1=Calendar.getInstance();
	  Calendar cal2=Calendar.getInstance();
	  // Calendar months are zero-based
	  cal1.set(Integer.parseInt(fech1[0]),Integer.parseInt(fech1[1])-1,Integer.parseInt(fech1[2]),Integer.parseInt(hor1[0]),Integer.parseInt(hor1[1]),Integer.parseInt(hor1[2]));
	  cal2.set(Integer.parseInt(fech2[0]),Integer.parseInt(fech2[1])-1,Integer.parseInt(fech2[2]),Integer.parseInt(hor2[0]),Integer.parseInt(hor2[1]),Integer.parseInt(hor2[2]));
	  long milis1 = cal1.getTimeInMillis();  
	  long milis2 = cal2.getTimeInMillis();  
	  float t=0;
	  if(milis2>milis1){
		long diff = milis2 - milis1;
		// Integer division drops the seconds; the minutes stay as a fraction of an hour.
		long diffMinutes = diff / (60 * 1000);
		t= diffMinutes / 60f;
	  }
	  return t;
	}

	/**
	 * Reads the user column of the first row of the session table, or returns null when the table
	 * is empty; the cursor and helper are closed before returning.
	 */
	private String ObUser(Context cont){
		String dis=null;
		BDsesion dbh2=new BDsesion(cont,"sesion",null,1);
		SQLiteDatabase db2 = dbh2.getReadableDatabase();
		Cursor reg2=db2.query("sesion", new String[]{"user"}, null, null, null, null, null,"1");
		if(reg2.moveToFirst()){
			dis=reg2.getString(0);
		}
		reg2.close();
		dbh2.close();
		return dis;
	}
		
	/**
	 * Works like ObUser but reads the empresa column.
	 */
	private String ObEmpresa(Context cont){
		String dis=null;
		BDsesion dbh2=new BDsesion(cont,"sesion",null,1);
		SQLiteDatabase db2 = dbh2.getReadableDatabase();
		Cursor reg2=db2.query("sesion", new String[]{"empresa"}, null, null, null, null, null,"1");
		if(reg2.moveToFirst()){
			dis=reg2.getString(0);
		}
		reg2.close();
		dbh2.close();
		return dis;
	}
	
	/**
	 * Fills the spinner with the vehicle labels. On selection, selec gets the identifier sent to
	 * the server as id, and economico gets the label that each fetched capture is tagged with.
	 */
	public void LLenadoEquipos(String[] eqs){
	  spin=(Spinner)findViewById(R.id.unidadPC);
	  ArrayAdapter <CharSequence> aa = new ArrayAdapter(this,R.layout.spinn_item, eqs);
	  aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	  spin.setAdapter(aa);
	  spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
		@Override
		public void onItemSelected(AdapterView <?> av, View v, int pos, long id) {
		  selec=idents[pos];
		  economico=equipos[pos];
		}
		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}
	  });
	}
	
//	Obtiene los equipos disponibles....
	
	private void ObUnidades(){
		// Without a network nothing is requested, the spinner stays empty and selec stays "", so
		// the fetch button reports that no vehicle is chosen.
		if(Conexion(getApplicationContext())){
		  ArrayList<String> parametros = new ArrayList<String>();
		  parametros.add("user");
		  parametros.add(ObUser(getApplicationContext()));
		  parametros.add("emp");
		  parametros.add(ObEmpresa(getApplicationContext()));
		
		  try{
		  try{
			  Post2 post = new Post2();
			  // parametros alternates names and values: user, its value, emp, its value. The reply
			  // must hold an equipos array whose items each wrap an equipo object with eco and ind
			  // strings.
			  JSONObject respuestaJSON = post.conectaPost(getApplicationContext(),parametros, "http://geoflota.example/app/conequipos.php");
			  JSONArray arreglo =respuestaJSON.getJSONArray("equipos");
			  equipos = new String[arreglo.length()];
			  idents = new String[arreglo.length()];
			  // An empty array still yields zero-length arrays, which are passed on to
			  // LLenadoEquipos.
			  if (arreglo.length()>0){
				  for (int n=0; n<arreglo.length(); n++){
					  JSONObject dato = arreglo.getJSONObject(n).getJSONObject("equipo");
					  equipos[n]=dato.getString("eco");
					  idents[n]=dato.getString("ind");
				  }
			  }
			  LLenadoEquipos(equipos);
		  	}catch(JSONException e){
		  		notificar(getApplicationContext(), "Error: "+e);
		  	}
		  }catch(Exception ex){}
		}
	}
	
	public boolean Conexion(Context context) {
		boolean bConectado;
		ConnectivityManager connec = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
		// A connection still being set up counts as connected.
		bConectado = activeNetwork != null && activeNetwork.isConnectedOrConnecting();		
		return bConectado;
	}
	
	public void notificar(Context contexto, String msj){
	    CharSequence texto = msj;
	    int duracion = Toast.LENGTH_LONG;
	    Toast mensaje = Toast.makeText(contexto, texto, duracion);
	    mensaje.show();
	 }
	
	/**
	 * Reads the outer activity's datfoto directly, so its count and rows always reflect that list;
	 * an item's id is just its position.
	 */
	class AdaptadorFotos extends BaseAdapter{
		Activity context;
		
		AdaptadorFotos(Activity contexto) {
		    context=contexto;
		}

		public int getCount() {
		    return datfoto.size();
		}

		public Plusfoto getItem(int position) {
		    return datfoto.get(position);
		}

		public long getItemId(int position) {
		    return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			  View item=convertView;
			  ViewHolder holder;
			   // Recycled rows keep their ViewHolder in the tag, so the findViewById lookups run
			   // only when a row is first inflated.
			   if(item==null) {
				  LayoutInflater inflater = context.getLayoutInflater();
				  item = inflater.inflate(R.layout.plusfoto, null);
				  holder = new ViewHolder();
				  holder.Pfecha = (TextView)item.findViewById(R.id.fotFecha);
				  holder.Phora = (TextView)item.findViewById(R.id.fotHora);
				  holder.Pvel = (TextView)item.findViewById(R.id.fotVel);
				  holder.Pid = (TextView)item.findViewById(R.id.fotID);
				  holder.gfoto = (Button)item.findViewById(R.id.btnFoto);
				  holder.gubica= (Button)item.findViewById(R.id.btnUbica);
				  item.setTag(holder);
			   }
			   else {
				  holder = (ViewHolder)item.getTag();
			   }
			   holder.Pfecha.setText(datfoto.get(position).getFecha());
			   holder.Phora.setText(datfoto.get(position).getHora());
			   holder.Pvel.setText(String.valueOf(datfoto.get(position).getVel()));
			   holder.Pid.setText(String.valueOf(datfoto.get(position).getIndex()));
			   // Listeners are set again on every call because a recycled row would otherwise keep
			   // the listener bound to the position it showed before.
			   holder.gfoto.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View arg0) {
						showImage(datfoto.get(position).getURL(),datfoto.get(position).getFecha(),datfoto.get(position).getHora());
					}
			   });
			   holder.gubica.setOnClickListener(new View.OnClickListener() {
					@Override public void onClick(View arg0){
						// Every extra is passed as a string, so the numeric latitude, longitude
						// and speed are converted with String.valueOf.
						Intent in=new Intent(context,MapaAlerta.class);
						in.putExtra("eco", datfoto.get(position).getEco());
						in.putExtra("lat", String.valueOf(datfoto.get(position).getLat()));
						in.putExtra("lon", String.valueOf(datfoto.get(position).getLon()));
						in.putExtra("desc", "Captura de SnapShot");
						in.putExtra("fech", datfoto.get(position).getFecha());
						in.putExtra("hora", datfoto.get(position).getHora());
						in.putExtra("vel", String.valueOf(datfoto.get(position).getVel()));
						startActivity(in);
					}
			   });
			   
			   return item;
		}
		
		class ViewHolder {
			TextView Pfecha;
			TextView Phora;
			TextView Pvel;
			TextView Pid;
			Button gfoto;
			Button gubica;
	    }	
	}
	
	/**
	 * Fetches the captures for the chosen vehicle and time window off the UI thread. Each capture
	 * is handed back through publishProgress. Any exception is kept in error and reported in
	 * onPostExecute, and the Integer result is always 0.
	 */
	private class Actualizacion extends AsyncTask<String, Plusfoto, Integer> {
	  	   	  
	  private String id2;
	  private String fini2;
	  private String ffin2;
	  private String hini2;
	  private String hfin2;
	  private Context contex;
	  private Pluscam service;
	  private Exception error;
	  
	  public Actualizacion(Pluscam serv, Context cont, String eq, String fechaI, String fechaF, String horaI, String horaF){
	    service=serv;
	     contex=cont;
	     id2=eq;
	     fini2=fechaI;
	     ffin2=fechaF;
	     hini2=horaI;
	     hfin2=horaF;
	  }
	    	
	  @Override protected void onPreExecute() {
	    // Clearing before the fetch removes the previous results, and notifying at once keeps the
	    // adapter's count in line with the list.
	    datfoto.clear();
	    service.adaptador.notifyDataSetChanged();
		service.get_pluscams.setEnabled(false);
		service.result_rpluscam.setText("Cargando ...");
		// Replaces whatever is in the heading area with the column titles of the capture list.
		View item=LayoutInflater.from(service).inflate(R.layout.fotosheader, null);
		service.espacio.removeAllViews();
		service.espacio.addView(item);
		service.LstFotos.addHeaderView(headerView, null, false);
	  }
	    
	  @Override protected Integer doInBackground(String... urls) {
	    int result = 0;
	    ArrayList<String> parametros = new ArrayList<String>();
	    parametros.add("user");
	    // The session values are read from the database on the background thread, along with the
	    // four window strings and the vehicle identifier.
	    parametros.add(ObUser(contex));
	    parametros.add("emp");
	    parametros.add(ObEmpresa(contex));
	    parametros.add("fini");
	    parametros.add(fini2);
	    parametros.add("ffin");
	    parametros.add(ffin2);
	    parametros.add("id");
	    parametros.add(id2);
	    parametros.add("hini");
	    parametros.add(hini2);
	    parametros.add("hfin");
	    parametros.add(hfin2);
	   					
		try{
		  try {
			Post2 post = new Post2();
			JSONObject respuestaJSON = post.conectaPost(service,parametros, "http://geoflota.example/app/getFotosCam.php");
			JSONArray arreglo =respuestaJSON.getJSONArray("fotos");
			if (arreglo.length()>0){
				for (int n=0; n<arreglo.length(); n++){
					JSONObject dato = arreglo.getJSONObject(n).getJSONObject("foto");
					// Each capture gets the number n+1 in server order. Speed, latitude and
					// longitude arrive as strings and are parsed here; a malformed number throws
					// and is caught by the outer catch, which ends the loop. economico is read
					// from the activity as each capture is built.
					publishProgress(new Plusfoto(n+1,dato.getString("fecha"), dato.getString("hora"),Float.parseFloat(dato.getString("vel")),Double.parseDouble(dato.getString("lat")),Double.parseDouble(dato.getString("lon")),dato.getString("url"),economico));
				}
			}
		  } catch (JSONException e) {
			error = e;
		  }
		}catch (Exception e){error = e;}    
		return result;
		}
	  
		@Override protected void onProgressUpdate(Plusfoto... valores) {
		  // Inserting at index 0 reverses the server order: with three captures the list shows
		  // numbers 3, 2, 1 from the top.
		  datfoto.add(0,valores[0]);
		  service.adaptador.notifyDataSetChanged();
		}
		    
		@Override protected void onPostExecute(Integer res) {
		  service.get_pluscams.setEnabled(true);
		  // The count is the number of rows actually added, so it still shows a partial result
		  // when an error stopped the loop.
		  service.result_rpluscam.setText(datfoto.size()+" resultados.");
		  service.LstFotos.removeHeaderView(headerView);
		  if (error != null) {
			  notificar(contex, "Error: " + error);
		  }
		}
	}
	
	/**
	 * Opens a dialog that loads the image in the background and offers close and download buttons;
	 * the download uses the same URL and a name built from the capture's date and time.
	 */
	public void showImage(String laurl, String lfecha, String lhora) {
		final Dialog dialog = new Dialog(Pluscam.this);
		dialog.setContentView(R.layout.img_dialog);
		dialog.setTitle("PlusCam");
		final DownloadImageTask task=new DownloadImageTask((ImageView) dialog.findViewById(R.id.imageDialog));
			task.execute(new String[] { laurl });
			Button cerrar = (Button) dialog.findViewById(R.id.buttonOK);
			Button descarga = (Button) dialog.findViewById(R.id.buttonDW);
			cerrar.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { dialog.dismiss(); }
		    });
			final String urldw=laurl;
			final String llfecha=lfecha;
			final String llhora=lhora;
			descarga.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { 
					// Dashes and colons are removed so only digits remain; a time of 14:05:09
					// becomes the part _140509 before .jpg.
					String nnombre="Pluscam"+llfecha.replace("-","")+"_"+llhora.replace(":","")+".jpg"; 
					downloadFile(urldw,nnombre);
				}
			});
			dialog.show();
	}
		
	//	descargas
	
	public void downloadFile(String uRl, String nfile) {
		// Creates the folder under the external storage root that has the same name as the
		// download destination passed to the request below.
		File direct = new File(Environment.getExternalStorageDirectory() + "/Geoflota");
		if(!direct.exists()) {
			direct.mkdirs();
		}
		DownloadManager mgr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		Uri downloadUri = Uri.parse(uRl);
		DownloadManager.Request request = new DownloadManager.Request(downloadUri);
		// Downloads may use Wi-Fi or mobile data but not roaming; DownloadManager then fetches and
		// saves the file outside this activity.
		request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
			.setAllowedOverRoaming(false).setTitle("PlusCam")
			.setDescription("Captura pluscam Geoflota!")
			.setDestinationInExternalPublicDir("/Geoflota", nfile);
		mgr.enqueue(request);
	}
	
	/**
	 * Loads one bitmap from a URL on a background thread and shows it in the given ImageView.
	 */
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
			ImageView bmImage;
			Exception error;
			public DownloadImageTask(ImageView bmImage) {
			  this.bmImage = bmImage;	
			}
			  
			protected Bitmap doInBackground(String... urls) {
				    String urldisplay = urls[0];
				    Bitmap imagen = null;
				    try {
				      // BitmapFactory.decodeStream returns null, without throwing, when the data
				      // cannot be decoded, so a bad image also ends up as an empty view.
				      InputStream in = new URL(urldisplay).openStream();
				      imagen = BitmapFactory.decodeStream(in);
				      in.close();
				    } catch (Exception e) {
				    	error = e;
				    }
			    return imagen;
			}
				  
			protected void onPostExecute(Bitmap result) {
			  // On failure result is null, which leaves the image empty, and the error is shown here on
			  // the UI thread.
			  bmImage.setImageBitmap(result);
			  if (error != null) {
				  notificar(getApplicationContext(), error.getMessage());
			  }
			}
	}
	
}
