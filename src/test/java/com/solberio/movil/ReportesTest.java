/*
 * Exercises the three report screens (ReportRuta, ReportAlertas and ReporteEstadistico) the way a
 * user would. Each test signs in or opens a screen, fills the unit spinner and date or time
 * pickers through the helpers it inherits from PruebaFlota, and presses the report button. It then
 * checks three things: the exact request recorded by peticiones, the rows the list shows, and, for
 * the route report, what was put on the GoogleMap. The refusal tests check the order in which the
 * screens validate their input, and that a refused try sends no request at all. The last shared
 * test cuts the server off and expects every request path to report the connection error as a
 * toast.
 */
package com.solberio.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ReportesTest extends PruebaFlota {

    /**
     * Signs in as the sample master user, presses the route-report button on Opciones and returns
     * the ReportRuta that this started.
     */
    private ReportRuta ruta() {
        Opciones opciones = sesion("admin1", "clave1");
        opciones.findViewById(R.id.irreporte).performClick();
        return siguiente(opciones, ReportRuta.class);
    }


    /**
     * Lists the map's markers in the order they were added, each as title/icon resource id,
     * separated by spaces. A marker without an icon shows 0 in place of an id, so "Inicio/0" would
     * mean no icon was set.
     */
    private static String marcas(GoogleMap mapa) {
        StringBuilder texto = new StringBuilder();
        for (Marker marca : mapa.markers) {
            texto.append(marca.getTitle()).append('/').append(marca.icon == null ? 0 : marca.icon.resourceId).append(' ');
        }
        return texto.toString().trim();
    }

    @Test
    public void reportRutaListsThePointsAndDrawsTheRoute() {
        ReportRuta ruta = ruta();
        // The spinner holds the three units of the signed-in company, with ECO-101 first.
        assertEquals(3, ruta.spin.getAdapter().getCount());
        assertEquals("ECO-101", ruta.spin.getAdapter().getItem(0));
        unidad(ruta.spin, 0);
        // With day 1 and hours 8 to 10, the request below carries fini=ffin=2026-12-01,
        // hini=08:00:00 and hfin=10:00:00.
        periodo(ruta.finicioRR, ruta.hinicioRR, ruta.ffinRR, ruta.hfinRR, 1, 8, 10);
        ruta.get_ruta.performClick();
        // The button is re-enabled only once the request has been answered, so waiting on it keeps
        // the asserts below from running too early.
        espera(() -> ruta.get_ruta.isEnabled());
        // The user and emp values come from the stored session, and id=101 is the unit picked in
        // the spinner.
        assertEquals("[/app/getRepApp.php {user=admin1, emp=EMP1, fini=2026-12-01, ffin=2026-12-01, id=101, hini=08:00:00, hfin=10:00:00}]",
                peticiones("getRepApp.php").toString());
        assertEquals("6 resultados.", ruta.result_ruta.getText().toString());
        View primera = fila(ruta.LstRutas, 0);
        assertEquals("2026-12-01 09:40:00 Posición 40.0 15.2 2.1 0.0", texto(primera, R.id.posFecha) + " " + texto(primera, R.id.posHora) + " "
                + texto(primera, R.id.posEvent) + " " + texto(primera, R.id.posVel) + " " + texto(primera, R.id.posKm) + " "
                + texto(primera, R.id.posConsumo) + " " + texto(primera, R.id.posTiempo));

        // The map is the one held by SupportMapFragment, so the test reads what the screen added
        // to it rather than anything drawn.
        GoogleMap mapa = ((SupportMapFragment) ruta.getSupportFragmentManager().findFragmentById(R.id.map_ruta)).getMap();
        // Six route points give six markers, each with the icon of its event type, in the order
        // the screen adds them: the end of the route comes first and the start last.
        assertEquals("Fin de ruta/" + R.drawable.ic_final + " Botón de pánico/" + R.drawable.ic_sos + " Estacionado/" + R.drawable.ic_stop
                + " Exceso de velocidad/" + R.drawable.ic_vel + " Encendido/" + R.drawable.ic_motor + " Inicio de ruta/" + R.drawable.ic_inicio, marcas(mapa));
        // Five polylines join the six points pairwise (6 points, 5 segments); the first is drawn
        // in blue.
        assertEquals(5, mapa.polylines.size());
        assertEquals(Color.BLUE, mapa.polylines.get(0).color);
        assertEquals(19.2853, mapa.cameraTarget.latitude, 1e-9);

        // Tapping the third row switches to tab 2 and adds a "Ubicación" marker at that point
        // (latitude 19.2810). Its info window is the first child of the map view.
        fila(ruta.LstRutas, 2).performClick();
        assertEquals(2, ruta.tabs.getCurrentTab());
        Marker ubicacion = mapa.markers.get(mapa.markers.size() - 1);
        assertEquals("Ubicación", ubicacion.getTitle());
        assertEquals(19.2810, ubicacion.getPosition().latitude, 1e-9);
        assertEquals("Ubicación", texto(mapa.view.getChildAt(0), R.id.titulo_mark));
        assertTrue(texto(mapa.view.getChildAt(0), R.id.tvlng).startsWith("Fecha: 2026-12-01, \n  Hora: 09:00:00"));

        // Clicking a route marker replaces the info window with that marker's title.
        mapa.markerClickListener.onMarkerClick(mapa.markers.get(0));
        assertEquals("Fin de ruta", texto(mapa.view.getChildAt(0), R.id.titulo_mark));

        // Running the report again must not pile up. The count is back to six markers (the
        // "Ubicación" marker is gone) and five lines, and espacio keeps a single child.
        ruta.get_ruta.performClick();
        espera(() -> ruta.get_ruta.isEnabled());
        assertEquals(6, mapa.markers.size());
        assertEquals(5, mapa.polylines.size());
        assertEquals(1, ruta.espacio.getChildCount());
    }

    @Test
    public void reportRutaRefusesMissingOrWrongPeriods() {
        ReportRuta ruta = ruta();
        unidad(ruta.spin, 0);
        fecha(ruta.finicioRR, 2026, 12, 1);
        ruta.get_ruta.performClick();
        // With only the start date set, the missing-data check fires first.
        assertEquals("Error: Por favor seleccione fechas y horarios del reporte !", aviso());
        // Start and end both at 08:00 on day 1 is refused, because the start must be strictly
        // earlier than the end.
        periodo(ruta.finicioRR, ruta.hinicioRR, ruta.ffinRR, ruta.hfinRR, 1, 8, 8);
        ruta.get_ruta.performClick();
        assertEquals("Error: La fecha de inicio debe ser menor a la fecha final del reporte !", aviso());
        // An end on day 2 at 09:00 against a start of 08:00 on day 1 spans 25 hours, which is over
        // the 24-hour limit.
        periodo(ruta.finicioRR, ruta.hinicioRR, ruta.ffinRR, ruta.hfinRR, 2, 8, 9);
        ruta.get_ruta.performClick();
        assertEquals("Error: Solo se permite un maximo de 24 hrs de diferencia para obtener este reporte !", aviso());
        // Clearing the toasts makes sure the next aviso() reflects the next click and not the
        // identical message already shown.
        ShadowToast.reset();
        // 08:00 on day 1 to 08:30 on day 2 is still 24.5 hours, so it is refused as well.
        hora(ruta.hfinRR, 8, 30);
        ruta.get_ruta.performClick();
        assertEquals("Error: Solo se permite un maximo de 24 hrs de diferencia para obtener este reporte !", aviso());
        // None of the refused attempts reached the server.
        assertTrue(peticiones("getRepApp.php").isEmpty());
        // half an hour, from 08:00 to 08:30 of the 1st, goes out
        fecha(ruta.ffinRR, 2026, 12, 1);
        ruta.get_ruta.performClick();
        espera(() -> ruta.get_ruta.isEnabled());
        assertEquals("[/app/getRepApp.php {user=admin1, emp=EMP1, fini=2026-12-01, ffin=2026-12-01, id=101, hini=08:00:00, hfin=08:30:00}]",
                peticiones("getRepApp.php").toString());
    }

    /**
     * Signs in and opens the alerts report from Opciones' alerts-report button.
     */
    private ReportAlertas alertas() {
        Opciones opciones = sesion("admin1", "clave1");
        opciones.findViewById(R.id.iralertas_reporte).performClick();
        return siguiente(opciones, ReportAlertas.class);
    }

    /**
     * Ticks the alert type in the given row of the options list by clicking its checkbox.
     */
    private static void tipo(ReportAlertas alertas, int posicion) {
        ((CheckBox) fila(alertas.LstOpciones, posicion).findViewById(R.id.myCheckBox)).performClick();
    }

    @Test
    public void reportAlertasListsTheChosenTypesOfTheUnit() {
        ReportAlertas alertas = alertas();
        // Rows 0 and 1 are sent as conf=SOS,VELOCIDAD, joined by a comma in row order.
        tipo(alertas, 0);
        tipo(alertas, 1);
        assertTrue(((CheckBox) fila(alertas.LstOpciones, 0).findViewById(R.id.myCheckBox)).isChecked());
        // Unit and dates are chosen on the second tab, after the types on the first.
        alertas.tabs.setCurrentTab(1);
        unidad(alertas.spin, 0);
        fecha(alertas.finicioR, 2026, 12, 1);
        fecha(alertas.ffinR, 2026, 12, 1);
        alertas.getalertas.performClick();
        espera(() -> alertas.getalertas.isEnabled());
        assertEquals("[/servicio/alertas_rep.php {user=admin1, emp=EMP1, conf=SOS,VELOCIDAD, ini=2026-12-01, fin=2026-12-01, eq=101}]",
                peticiones("alertas_rep.php").toString());
        assertEquals("2 resultados.", alertas.resultados.getText().toString());
        View primera = fila(alertas.LstAlertas2, 0);
        assertEquals("ECO-101 Exceso de velocidad 2026-12-01 09:10:00", texto(primera, R.id.tituloAlerta) + " " + texto(primera, R.id.descAlerta)
                + " " + texto(primera, R.id.fhAlerta));
        // Both the alert image and the quitar button of row 1 open MapaAlerta with that alert's
        // description and latitude.
        for (int boton : new int[] {R.id.imgAlerta, R.id.quitar}) {
            fila(alertas.LstAlertas2, 1).findViewById(boton).performClick();
            // getNextStartedActivity takes the intent off the queue, so each pass of the loop
            // checks the intent its own click started.
            Intent mapa = shadowOf(alertas).getNextStartedActivity();
            assertEquals(MapaAlerta.class.getName(), mapa.getComponent().getClassName());
            assertEquals("Botón de pánico 19.2853", mapa.getStringExtra("desc") + " " + mapa.getStringExtra("lat"));
        }
    }

    @Test
    public void reportAlertasRefusesMissingChoicesAndLongPeriods() {
        ReportAlertas alertas = alertas();
        // The checks run in a fixed order: at least one type first, then both dates, then start
        // before end, then the length of the period.
        alertas.getalertas.performClick();
        assertEquals("Error: No ha seleccionado ningun tipo de alerta para obtener el reporte !", aviso());
        tipo(alertas, 0);
        alertas.tabs.setCurrentTab(1);
        unidad(alertas.spin, 0);
        alertas.getalertas.performClick();
        assertEquals("Error: No ha seleccionado la fecha de inicio o fin del reporte !", aviso());
        fecha(alertas.finicioR, 2026, 12, 5);
        fecha(alertas.ffinR, 2026, 12, 1);
        alertas.getalertas.performClick();
        assertEquals("Error: La fecha inicial debe ser menor a la fecha final del reporte !", aviso());
        fecha(alertas.finicioR, 2026, 12, 1);
        fecha(alertas.ffinR, 2026, 12, 8);
        alertas.getalertas.performClick();
        // December 1 to 8 spans 7 days, one more than the 6 allowed.
        assertEquals("Error: Solo se permite un maximo de 6 dias en este reporte !", aviso());
        assertTrue(peticiones("alertas_rep.php").isEmpty());
    }

    @Test
    public void reportsTellWhenTheServerCantBeReached() throws Exception {
        ReportAlertas alertas = alertas();
        tipo(alertas, 0);
        alertas.tabs.setCurrentTab(1);
        unidad(alertas.spin, 0);
        fecha(alertas.finicioR, 2026, 12, 1);
        fecha(alertas.ffinR, 2026, 12, 1);
        ReporteEstadistico estadistico = abre(ReporteEstadistico.class, null);
        unidad(estadistico.spin, 0);
        fecha(estadistico.finicioRE, 2026, 12, 1);
        fecha(estadistico.ffinRE, 2026, 12, 5);
        sinServidor();

        alertas.getalertas.performClick();
        espera(() -> alertas.getalertas.isEnabled());
        assertTrue(aviso().startsWith("Error: java.net.ConnectException"));
        ShadowToast.reset();
        estadistico.get_datos.performClick();
        espera(() -> estadistico.get_datos.isEnabled());
        assertTrue(aviso().startsWith("Error: java.net.ConnectException"));
        ShadowToast.reset();
        // Opening each screen anew also contacts the server, so the failure shows up without any
        // click.
        abre(ReportAlertas.class, null);
        assertTrue(aviso().startsWith("Error: java.net.ConnectException"));
        ShadowToast.reset();
        abre(ReporteEstadistico.class, null);
        assertTrue(aviso().startsWith("Error: java.net.ConnectException"));
    }

    /**
     * Opens the statistics report from the options menu and selects the first unit.
     */
    private ReporteEstadistico estadistico() {
        ReporteEstadistico estadistico = desdeMenu(R.id.estadistico, ReporteEstadistico.class);
        unidad(estadistico.spin, 0);
        return estadistico;
    }

    @Test
    public void reporteEstadisticoListsTheDaysAndTheirTotals() {
        ReporteEstadistico estadistico = estadistico();
        fecha(estadistico.finicioRE, 2026, 12, 1);
        fecha(estadistico.ffinRE, 2026, 12, 5);
        estadistico.get_datos.performClick();
        espera(() -> estadistico.get_datos.isEnabled());
        // This report uses a different server path from the other two, with the dates as ini and
        // fin.
        assertEquals("[/api/include/get_estadistics.php {user=admin1, emp=EMP1, ini=2026-12-01, fin=2026-12-05, eq=101}]",
                peticiones("get_estadistics.php").toString());
        // Three days with data plus a totals row make four rows. Days with no data, such as
        // December 3 and 4, get no row.
        assertEquals("4 resultados.", estadistico.resultadosRE.getText().toString());
        // The totals row adds up the km (120.5+80.0+50.0=250.5), litres (30.0), active hours
        // (12.5) and inactive hours (59.5). The speed column takes the highest value, 110.0,
        // rather than a sum.
        String[] filas = {"2026-12-01 120.5 km 14.2 lts 6.5 hrs 17.5 hrs 95.0 km/h", "2026-12-02 80.0 km 9.8 lts 4.0 hrs 20.0 hrs 110.0 km/h",
            "2026-12-05 50.0 km 6.0 lts 2.0 hrs 22.0 hrs 70.0 km/h", "Totales:  250.5 km 30.0 lts 12.5 hrs 59.5 hrs 110.0 km/h"};
        for (int n = 0; n < filas.length; n++) {
            View fila = fila(estadistico.LstEstadisticas, n);
            assertEquals(filas[n], texto(fila, R.id.efecha) + " " + texto(fila, R.id.ekm) + " " + texto(fila, R.id.econsumo) + " "
                    + texto(fila, R.id.eactivo) + " " + texto(fila, R.id.einactivo) + " " + texto(fila, R.id.evel));
        }
    }

    @Test
    public void reporteEstadisticoRefusesMissingOrWrongDates() {
        ReporteEstadistico estadistico = estadistico();
        estadistico.get_datos.performClick();
        assertEquals("Error: No ha seleccionado la fecha de inicio o fin del reporte !", aviso());
        fecha(estadistico.finicioRE, 2026, 12, 5);
        fecha(estadistico.ffinRE, 2026, 12, 1);
        estadistico.get_datos.performClick();
        assertEquals("Error: La fecha inicial debe ser menor a la fecha final del reporte !", aviso());
        // With the start still on the 5th, an end on the 14th spans 9 days, over the 6-day limit.
        fecha(estadistico.ffinRE, 2026, 12, 14);
        estadistico.get_datos.performClick();
        assertEquals("Error: Solo se permite un maximo de 6 dias en este reporte !", aviso());
        assertTrue(peticiones("get_estadistics.php").isEmpty());
    }
}
