/*
 * Robolectric tests for the Pluscam photo search, the Pluscounter passenger counters and the
 * Plustermo temperatures, each opened from the Opciones menu after the admin1 sign-in. The Pluscam
 * tests pick a unit and a period through the date and time dialogs. They then check the request,
 * the result rows, the photo dialog and its download, and the map link. A shadow of
 * DownloadManager.Request places public-folder downloads under external storage, so the
 * destination path can be compared.
 */
package com.solberio.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class PlusTest extends PruebaFlota {

    /** The public folder as a targetSdk-19 device makes it: under the external storage. */
    @Implements(DownloadManager.Request.class)
    public static class CarpetaPublica extends ShadowDownloadManager.ShadowRequest {
        /**
         * Robolectric injects the request being shadowed, and returning it keeps the builder chain
         * working.
         */
        @RealObject
        DownloadManager.Request peticion;

        @Implementation
        protected DownloadManager.Request setDestinationInExternalPublicDir(String carpeta, String archivo) {
            // The destination is recorded as folder plus file under the external storage root, and
            // getDestination returns it later.
            setDestinationFromBase(new File(Environment.getExternalStorageDirectory(), carpeta), archivo);
            return peticion;
        }
    }

    /**
     * Opens Pluscam from the menu and selects the first unit, which is 101 in the requests below.
     */
    private Pluscam pluscam() {
        Pluscam pluscam = desdeMenu(R.id.pluscam, Pluscam.class);
        unidad(pluscam.spin, 0);
        return pluscam;
    }


    @Test
    @Config(shadows = CarpetaPublica.class)
    public void pluscamListsShowsDownloadsAndPlacesThePhotos() {
        Pluscam pluscam = pluscam();
        // Picks 08:00 to 10:00 on the first day of the month.
        periodo(pluscam.finicioPC, pluscam.hinicioPC, pluscam.ffinPC, pluscam.hfinPC, 1, 8, 10);
        pluscam.get_pluscams.performClick();
        espera(() -> pluscam.get_pluscams.isEnabled());
        // Dates and hours go out as separate fields, the hours with seconds, together with the
        // chosen unit id.
        assertEquals("[/app/getFotosCam.php {user=admin1, emp=EMP1, fini=2026-12-01, ffin=2026-12-01, id=101, hini=08:00:00, hfin=10:00:00}]",
                peticiones("getFotosCam.php").toString());
        assertEquals("2 resultados.", pluscam.result_rpluscam.getText().toString());
        View fila = fila(pluscam.LstFotos, 1);
        assertEquals("1 2026-12-01 08:45:00 35.0", texto(fila, R.id.fotID) + " " + texto(fila, R.id.fotFecha) + " "
                + texto(fila, R.id.fotHora) + " " + texto(fila, R.id.fotVel));

        // The photo loads in the background, and the wait ends once the image view holds a
        // drawable, after one request for foto1.jpg.
        fila.findViewById(R.id.btnFoto).performClick();
        Dialog dialogo = ShadowDialog.getLatestDialog();
        ImageView foto = (ImageView) dialogo.findViewById(R.id.imageDialog);
        espera(() -> foto.getDrawable() != null);
        assertEquals(1, peticiones("foto1.jpg").size());
        // The download is queued through DownloadManager to a Geoflota folder, with the file named
        // Pluscam followed by the photo's date and time digits.
        dialogo.findViewById(R.id.buttonDW).performClick();
        DownloadManager.Request descarga = shadowOf(pluscam.getSystemService(DownloadManager.class)).getRequest(0);
        CarpetaPublica sombra = Shadow.extract(descarga);
        assertEquals("http://fotos.example/pluscam/foto1.jpg", sombra.getUri().toString());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Geoflota/Pluscam20261201_084500.jpg").getPath(), sombra.getDestination().getPath());
        dialogo.findViewById(R.id.buttonOK).performClick();
        assertFalse(dialogo.isShowing());
        // Resetting the toasts lets the wait below tell a new toast from an old one.
        ShadowToast.reset();
        // A photo that cannot be loaded is reported by a toast showing its own address.
        pluscam.showImage("http://fotos.example/pluscam/falta.jpg", "2026-12-01", "08:45:00");
        espera(() -> aviso() != null);
        assertEquals("http://fotos.example/pluscam/falta.jpg", aviso());

        // The location button opens MapaAlerta with the photo's unit, position and hour, described
        // as a snapshot capture.
        fila.findViewById(R.id.btnUbica).performClick();
        Intent mapa = shadowOf(pluscam).getNextStartedActivity();
        assertEquals(MapaAlerta.class.getName(), mapa.getComponent().getClassName());
        assertEquals("ECO-101 19.279 -98.427 Captura de SnapShot 08:45:00", mapa.getStringExtra("eco") + " " + mapa.getStringExtra("lat") + " "
                + mapa.getStringExtra("lon") + " " + mapa.getStringExtra("desc") + " " + mapa.getStringExtra("hora"));

        // A second search leaves one child in espacio rather than adding another.
        pluscam.get_pluscams.performClick();
        espera(() -> pluscam.get_pluscams.isEnabled());
        assertEquals(1, pluscam.espacio.getChildCount());
    }

    @Test
    public void pluscamRefusesMissingOrWrongPeriods() {
        Pluscam pluscam = pluscam();
        // With no period chosen, the search is refused.
        pluscam.get_pluscams.performClick();
        assertEquals("Error: Por favor seleccione fechas y horarios del reporte !", aviso());
        // The same day from 09:00 to 09:00 is refused because the start is not before the end.
        periodo(pluscam.finicioPC, pluscam.hinicioPC, pluscam.ffinPC, pluscam.hfinPC, 1, 9, 9);
        pluscam.get_pluscams.performClick();
        assertEquals("Error: La fecha de inicio debe ser menor a la fecha final del reporte !", aviso());
        // From 08:00 on the 1st to 09:00 on the 2nd is 25 hours, over the 24-hour limit.
        periodo(pluscam.finicioPC, pluscam.hinicioPC, pluscam.ffinPC, pluscam.hfinPC, 2, 8, 9);
        pluscam.get_pluscams.performClick();
        assertEquals("Error: Solo se permite un maximo de 24 hrs de diferencia para obtener este reporte !", aviso());
        // Resetting here means the same message appearing again proves a new refusal rather than
        // the last toast.
        ShadowToast.reset();
        // From 08:00 to 08:30 the next day is 24.5 hours, which is still refused.
        hora(pluscam.hfinPC, 8, 30);
        pluscam.get_pluscams.performClick();
        assertEquals("Error: Solo se permite un maximo de 24 hrs de diferencia para obtener este reporte !", aviso());
        assertTrue(peticiones("getFotosCam.php").isEmpty());
        // half an hour, from 08:00 to 08:30 of the 1st, goes out
        fecha(pluscam.ffinPC, 2026, 12, 1);
        pluscam.get_pluscams.performClick();
        espera(() -> pluscam.get_pluscams.isEnabled());
        assertEquals("[/app/getFotosCam.php {user=admin1, emp=EMP1, fini=2026-12-01, ffin=2026-12-01, id=101, hini=08:00:00, hfin=08:30:00}]",
                peticiones("getFotosCam.php").toString());
    }

    @Test
    public void pluscounterShowsTheCountersAndTheCountReport() {
        // The counters load as soon as the screen opens, requested with oper=real.
        Pluscounter contador = desdeMenu(R.id.pluscounter, Pluscounter.class);
        espera(() -> contador.LstCounters.getAdapter().getCount() == 2);
        assertEquals("[/track/include/get_pasajeros.php {user=admin1, emp=EMP1, oper=real}]", peticiones("get_pasajeros.php").toString());
        View fila = fila(contador.LstCounters, 0);
        assertEquals("ECO-101 Fecha:  2026-12-01 Hora:  10:10:00 Bloqueos:  2 General:  340 Puerta2:  20 55", texto(fila, R.id.idCounter) + " "
                + texto(fila, R.id.countFecha) + " " + texto(fila, R.id.countHora) + " " + texto(fila, R.id.countAbordo) + " "
                + texto(fila, R.id.countTotal) + " " + texto(fila, R.id.countPuerta) + " " + texto(fila, R.id.imgCounter));

        // Without start and end dates the report is refused, both before and after a unit is
        // chosen, and no request is sent.
        contador.getConteos.performClick();
        assertTrue(aviso().startsWith("Error: Verfique que este seleecionado la fecha de inicio y fin"));
        // Tapping a counter row selects its unit for the report.
        fila.performClick();
        assertEquals("Equipo ECO-101 seleccionado !", aviso());
        assertEquals("Equipo: ECO-101", contador.selEqCont.getText().toString());
        contador.getConteos.performClick();
        assertTrue(aviso().startsWith("Error: Verfique"));
        assertEquals(1, peticiones("get_pasajeros.php").size());

        // The report tab takes the dates, and its request sends oper=estadistico with those dates
        // and the selected unit as ide.
        contador.tabs.setCurrentTab(1);
        fecha(contador.finicioRcont, 2026, 12, 1);
        fecha(contador.ffinRcont, 2026, 12, 2);
        contador.getConteos.performClick();
        espera(() -> contador.LstConteos.getAdapter().getCount() == 3);
        assertEquals("/track/include/get_pasajeros.php {user=admin1, emp=EMP1, oper=estadistico, ini=2026-12-01, fin=2026-12-02, ide=101}",
                peticiones("get_pasajeros.php").get(1));
        // Two daily rows are followed by a totals row that sums them: 120+150=270, 30+40=70 and
        // 2+1=3.
        String[] filas = {"101 2026-12-01 120 30 2", "101 2026-12-02 150 40 1", " Totales:  270 70 3"};
        for (int n = 0; n < filas.length; n++) {
            View conteo = fila(contador.LstConteos, n);
            assertEquals(filas[n], texto(conteo, R.id.cEco) + " " + texto(conteo, R.id.cFecha) + " " + texto(conteo, R.id.cTotal) + " "
                    + texto(conteo, R.id.cPuerta) + " " + texto(conteo, R.id.cBloqueo));
        }
    }

    @Test
    public void plustermoShowsTheTemperaturesAgainstTheirMax() {
        // The temperatures load as soon as the screen opens.
        Plustermo termo = desdeMenu(R.id.plustermo, Plustermo.class);
        espera(() -> termo.LstTemps.getAdapter().getCount() == 2);
        assertEquals("[/rastreo/include/temps_app.php {user=admin1, emp=EMP1}]", peticiones("temps_app.php").toString());
        View alta = fila(termo.LstTemps, 0);
        assertEquals("ECO-101 2026-12-01 10:12:00 7 °C", texto(alta, R.id.eqEcoTemp) + " " + texto(alta, R.id.eqFechaTemp) + " "
                + texto(alta, R.id.eqHoraTemp) + " " + texto(alta, R.id.eqTemp));
        // The two rows get different icons: temp_icon2 for the first and temp_icon for the second.
        assertEquals(R.drawable.temp_icon2, icono(alta, R.id.temp_es));
        assertEquals(R.drawable.temp_icon, icono(fila(termo.LstTemps, 1), R.id.temp_es));
    }
}
