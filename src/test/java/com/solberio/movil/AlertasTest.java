/*
 * Robolectric tests for the alert flow, run against the fleet server reached through the shared
 * proxy setup. They cover the alert list screen and its stored rows, the alert map, the boot alarm
 * that starts the Alertas service, and the notification that service posts. They also check that
 * the service stays silent while the list is open or before anyone signs in, and that the
 * alert-type settings are sent as conf with every fetch. Rows are seeded and read back through
 * BDalertas and BDsesion, and each refresh is awaited by polling until its button is enabled
 * again.
 */
package com.solberio.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class AlertasTest extends PruebaFlota {
    /**
     * Every MediaPlayer the app creates is collected here, so a test can count the sounds started
     * and check whether one is playing.
     */
    private final List<MediaPlayer> sonidos = new ArrayList<MediaPlayer>();

    @Before
    public void registraSonido() {
        // The alert sound's resource URI is registered with a 100 ms length and no preparation
        // delay, and the create listener feeds sonidos.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.solberio.movil/" + R.raw.alert),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowMediaPlayer.setCreateListener((reproductor, sombra) -> sonidos.add(reproductor));
    }

    /**
     * Reads the first column of every row through a BDsesion opened on the named file and joins
     * the values with commas in row order; no rows give an empty string.
     */
    private static String consulta(Context contexto, String base, String sql) {
        Cursor fila = new BDsesion(contexto, base, null, 1).getReadableDatabase().rawQuery(sql, null);
        StringBuilder texto = new StringBuilder();
        while (fila.moveToNext()) {
            texto.append(texto.length() > 0 ? "," : "").append(fila.getString(0));
        }
        return texto.toString();
    }

    /**
     * Lists the reg of each adapter item in display order, separated by spaces, for example 4000
     * 5001.
     */
    private static String regs(ListView lista) {
        StringBuilder texto = new StringBuilder();
        for (int n = 0; n < lista.getAdapter().getCount(); n++) {
            texto.append(((elementPublicacion) lista.getAdapter().getItem(n)).getReg()).append(' ');
        }
        return texto.toString().trim();
    }

    /**
     * Signs in the sample user admin1 and follows the iralertas button to the alert list.
     */
    private Lista_alertas abreLista() {
        Opciones opciones = sesion("admin1", "clave1");
        opciones.findViewById(R.id.iralertas).performClick();
        return siguiente(opciones, Lista_alertas.class);
    }

    /**
     * The helper treats the refresh button becoming enabled again as the end of the fetch.
     */
    private static void actualiza(Lista_alertas lista) {
        lista.actalertas.performClick();
        espera(() -> lista.actalertas.isEnabled());
    }

    @Test
    public void theListRefreshesStoresDeletesAndOpensTheMap() {
        Context contexto = RuntimeEnvironment.getApplication();
        // Two alerts are stored before the screen opens, 5001 first and then 4000.
        for (String reg : new String[] {"5001", "4000"}) {
            new BDalertas(contexto, "alertas", null, 1).getWritableDatabase().execSQL("INSERT INTO alertas VALUES (?,?,?,?,?,?,?,?,?,?)",
                    new Object[] {"101", "ECO-101", "2026-11-30", "07:00:00", "19.28", "-98.43", "0", "SOS", "Botón de pánico", reg});
        }
        Lista_alertas lista = abreLista();
        // The list shows stored rows in reverse storage order rather than sorted by reg, so 4000
        // comes before 5001.
        assertEquals("4000 5001", regs(lista.LstAlertas));
        // While the list is open, the sesion row's tr value reads activo.
        assertEquals("activo", consulta(lista, "sesion", "SELECT tr FROM sesion"));

        actualiza(lista);
        // The fetch carries the signed-in user and its company, with an empty conf because no
        // alert types were saved.
        assertEquals("[/servicio/alertas_real.php {user=admin1, emp=EMP1, conf=}]", peticiones("alertas_real.php").toString());
        // New alerts 5002 and 5003 go to the top, reversed like the stored ones, while in the
        // table they are appended after the seeded rows.
        assertEquals("5003 5002 4000 5001", regs(lista.LstAlertas));
        assertEquals("5001,4000,5002,5003", consulta(lista, "alertas", "SELECT reg FROM alertas"));
        // Arriving alerts vibrate for 800 ms and start the alert sound.
        assertEquals(800, shadowOf(lista.getSystemService(Vibrator.class)).getMilliseconds());
        assertTrue(shadowOf(sonidos.get(0)).isReallyPlaying());

        // A second refresh still asks the server, but the same regs are not added twice and no new
        // player is created, so no sound plays.
        actualiza(lista);
        assertEquals(2, peticiones("alertas_real.php").size());
        assertEquals("5003 5002 4000 5001", regs(lista.LstAlertas));
        assertEquals(1, sonidos.size());

        View primera = fila(lista.LstAlertas, 0);
        assertEquals("ECO-102 Salida de geocerca 2026-12-02 11:45:00 Velocidad: 30 Km/h", texto(primera, R.id.tituloAlerta) + " "
                + texto(primera, R.id.descAlerta) + " " + texto(primera, R.id.fhAlerta) + " " + texto(primera, R.id.velAlerta));
        // Removing a row deletes it from both the list and the alertas table, leaving the other
        // rows in place.
        primera.findViewById(R.id.quitar).performClick();
        assertEquals("5002 4000 5001", regs(lista.LstAlertas));
        assertEquals("5001,4000,5002", consulta(lista, "alertas", "SELECT reg FROM alertas"));

        // After the removal, row 0 is alert 5002; tapping its image opens MapaAlerta with the
        // alert's fields as string extras.
        fila(lista.LstAlertas, 0).findViewById(R.id.imgAlerta).performClick();
        Intent mapa = shadowOf(lista).getNextStartedActivity();
        assertEquals(MapaAlerta.class.getName(), mapa.getComponent().getClassName());
        assertEquals("ECO-101 19.2901 -98.4370 Exceso de velocidad 2026-12-01 09:10:00 112", mapa.getStringExtra("eco") + " " + mapa.getStringExtra("lat") + " "
                + mapa.getStringExtra("lon") + " " + mapa.getStringExtra("desc") + " " + mapa.getStringExtra("fech") + " "
                + mapa.getStringExtra("hora") + " " + mapa.getStringExtra("vel"));

        // Deleting everything asks for confirmation, and the positive button empties both the list
        // and the table.
        lista.delalertas.performClick();
        responde(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Se eliminaron correctamente todas alertas temporales !", aviso());
        assertEquals(0, lista.LstAlertas.getAdapter().getCount());
        assertEquals("", consulta(lista, "alertas", "SELECT reg FROM alertas"));

        // Once the list is stopped, no tr text is left in sesion.
        lista.onStop();
        assertEquals("", consulta(lista, "sesion", "SELECT tr FROM sesion"));
    }

    @Test
    public void mapaAlertaShowsTheAlertAndItsMarker() {
        // Every extra is a string, including lat, lon and vel.
        Intent intent = new Intent().putExtra("eco", "ECO-101").putExtra("lat", "19.2901").putExtra("lon", "-98.4370")
                .putExtra("desc", "Exceso de velocidad").putExtra("fech", "2026-12-01").putExtra("hora", "09:10:00").putExtra("vel", "112");
        MapaAlerta mapa = abre(MapaAlerta.class, intent);
        View pantalla = mapa.getWindow().getDecorView();
        // The speed is shown with a km/h suffix appended.
        assertEquals("ECO-101 Exceso de velocidad 2026-12-01 09:10:00 112km/h", texto(pantalla, R.id.econA) + " " + texto(pantalla, R.id.uestadoA) + " "
                + texto(pantalla, R.id.ufechaA) + " " + texto(pantalla, R.id.uhoraA) + " " + texto(pantalla, R.id.uvelA));
        GoogleMap google = ((SupportMapFragment) mapa.getSupportFragmentManager().findFragmentById(R.id.map2)).getMap();
        // Exactly one marker is placed, using the alert icon at the alert's latitude, and the
        // camera is centred on the alert's longitude.
        assertEquals(1, google.markers.size());
        assertEquals(R.drawable.ic_alert, google.markers.get(0).icon.resourceId);
        assertEquals(19.2901, google.markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(-98.4370, google.cameraTarget.longitude, 1e-9);
    }

    @Test
    public void afterBootTheAlarmStartsTheServiceThatNotifiesNewAlerts() throws Exception {
        // Signing in makes the later service request carry this user; the Opciones start that
        // sign-in triggers is consumed and not used.
        shadowOf(entra("admin1", "clave1", false)).getNextStartedActivity();
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarmas = shadowOf(app.getSystemService(AlarmManager.class));
        // Dividing by 1000 in whole seconds absorbs the few milliseconds between taking ahora and
        // scheduling the alarm, so 30012 ms still gives 30.
        long ahora = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarma = alarmas.peekNextScheduledAlarm();
        assertEquals(30, (alarma.triggerAtTime - ahora) / 1000);
        // The boot broadcast alone starts no service; only the alarm does.
        assertNull(shadowOf(app).getNextStartedService());

        ahora = System.currentTimeMillis();
        // Firing the alarm's PendingIntent starts Alertas and schedules the next alarm 60 s after
        // the firing.
        alarma.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent servicio = shadowOf(app).getNextStartedService();
        assertEquals(Alertas.class.getName(), servicio.getComponent().getClassName());
        assertEquals(60, (alarmas.peekNextScheduledAlarm().triggerAtTime - ahora) / 1000);

        // The service is built from the started intent and run by hand; its request uses the
        // /rastreo path, unlike the list's /servicio path.
        Robolectric.buildService(Alertas.class, servicio).create().startCommand(0, 1);
        assertEquals("[/rastreo/alertas_real.php {user=admin1, emp=EMP1, conf=}]", peticiones("alertas_real.php").toString());
        // New alerts are announced in notification id 1, with the count in the text, the noti
        // sound and a tap that opens Lista_alertas.
        Notification aviso = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals("Tecnovatrack", shadowOf(aviso).getContentTitle());
        assertEquals("Tienes 3 nuevas alertas !", shadowOf(aviso).getContentText());
        assertEquals("android.resource://com.solberio.movil/" + R.raw.noti, aviso.sound.toString());
        assertEquals(Lista_alertas.class.getName(), shadowOf(aviso.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void whileTheListIsOpenTheServiceFetchesNothing() {
        // While the list screen is open, a service run neither requests alerts nor posts
        // notification 1.
        abreLista();
        Robolectric.buildService(Alertas.class).create().startCommand(0, 1);
        assertTrue(peticiones("alertas_real.php").isEmpty());
        Application app = RuntimeEnvironment.getApplication();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
    }

    @Test
    public void beforeAnySignInTheServiceNotifiesNothing() {
        // No one has signed in during this test, and the service posts no notification.
        Robolectric.buildService(Alertas.class).create().startCommand(0, 1);
        Application app = RuntimeEnvironment.getApplication();
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));
    }

    /**
     * Follows Opciones' irconfig button to Configuracion.
     */
    private Configuracion abreConfiguracion(Opciones opciones) {
        opciones.findViewById(R.id.irconfig).performClick();
        return siguiente(opciones, Configuracion.class);
    }

    /**
     * Builds the row through the adapter and returns its checkbox, whose tick shows the current
     * selection.
     */
    private static CheckBox casilla(Configuracion configuracion, int posicion) {
        return (CheckBox) fila(configuracion.LstOpciones, posicion).findViewById(R.id.myCheckBox);
    }

    @Test
    public void configuracionStoresTheTickedTypesThatTheFetchesSend() {
        Opciones opciones = sesion("admin1", "clave1");
        Configuracion configuracion = abreConfiguracion(opciones);
        // Ten alert types are offered; the first is SOS, with its own icon.
        assertEquals(10, configuracion.LstOpciones.getAdapter().getCount());
        View primera = fila(configuracion.LstOpciones, 0);
        assertEquals("Alertas SOS", texto(primera, R.id.myCheckBox));
        assertEquals(R.drawable.sosalert, icono(primera, R.id.tipAlerta));
        casilla(configuracion, 0).performClick();
        casilla(configuracion, 3).performClick();
        assertTrue(casilla(configuracion, 0).isChecked());
        CheckBox velocidad = casilla(configuracion, 1);
        // Ticking position 1 twice leaves it unticked, so it must not be saved.
        velocidad.performClick();
        velocidad.performClick();
        configuracion.guardaCambios.performClick();
        responde(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Se guardaron los cambios correctamente !", aviso());
        String config = consulta(configuracion, "sesion", "SELECT config FROM sesion");
        // A leading comma is stripped before comparing; the ticks at positions 0 and 3 are saved
        // in list order.
        assertEquals("SOS,GEOCERCA", config.replaceFirst("^,", ""));

        // A fresh Configuracion reads the saved text back, with only positions 0 and 3 ticked.
        Configuracion otra = abreConfiguracion(opciones);
        for (int n = 0; n < 10; n++) {
            assertEquals(n == 0 || n == 3, casilla(otra, n).isChecked());
        }
        opciones.findViewById(R.id.iralertas).performClick();
        actualiza(siguiente(opciones, Lista_alertas.class));
        // The list's fetch sends the stored text unchanged as conf, including any leading comma.
        assertTrue(peticiones("alertas_real.php").get(0).endsWith("conf=" + config + "}"));
        assertFalse(config.contains("VELOCIDAD"));
    }

    @Test
    public void configuracionSavesWithoutTheServerOrTheNetwork() throws Exception {
        Opciones opciones = sesion("admin1", "clave1");
        // From here on the proxy points at a closed port, so every request is refused.
        sinServidor();
        Configuracion configuracion = abreConfiguracion(opciones);
        // Opening Configuracion tries the server and shows the connection error, yet saving still
        // works.
        assertTrue(aviso().startsWith("Error: java.net.ConnectException"));
        casilla(configuracion, 0).performClick();
        configuracion.guardaCambios.performClick();
        responde(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Se guardaron los cambios correctamente !", aviso());

        // With no active network, the next screen still starts with the saved SOS tick; adding
        // position 1 and saving yields SOS,VELOCIDAD.
        shadowOf(configuracion.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Configuracion sinRed = abreConfiguracion(opciones);
        casilla(sinRed, 1).performClick();
        sinRed.guardaCambios.performClick();
        responde(DialogInterface.BUTTON_POSITIVE);
        assertEquals("SOS,VELOCIDAD", consulta(sinRed, "sesion", "SELECT config FROM sesion").replaceFirst("^,", ""));
    }
}
