/*
 * Covers unit tracking. Dashboard loads the company's units from the server and shows each unit's
 * last report, state icon and the totals. Choosing a row cancels the dashboard's refresh task and
 * hands the unit id to Principal. Principal fetches that unit's position off the main thread and
 * places a truck marker on the map; tapping the marker fills an info window with the address from
 * the Geocoder. The tests also cover the street-view screen that Principal's menu opens.
 */
package com.solberio.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class SeguimientoTest extends PruebaFlota {

    /**
     * Signs in, opens tracking from Opciones and waits for the asynchronous load of the three
     * sample units before returning.
     */
    private Dashboard dashboard() {
        Opciones opciones = sesion("admin1", "clave1");
        opciones.findViewById(R.id.irseguimiento).performClick();
        Dashboard dashboard = siguiente(opciones, Dashboard.class);
        espera(() -> dashboard.LstEquipos.getAdapter().getCount() == 3);
        return dashboard;
    }

    @Test
    public void dashboardListsTheUnitsWithTheirTotals() {
        Dashboard dashboard = dashboard();
        assertEquals("[/flota/conequipos.php {user=admin1, emp=EMP1}]", peticiones("conequipos.php").toString());
        View fila = fila(dashboard.LstEquipos, 0);
        assertEquals("ECO-101 2026-12-01 10:15:00 45 km/h Encendido", texto(fila, R.id.eqEco) + " " + texto(fila, R.id.eqFecha) + " "
                + texto(fila, R.id.eqHora) + " " + texto(fila, R.id.eqVel) + " " + texto(fila, R.id.eqEstado));
        // The state icons differ per unit: rows 0 to 2 show the on, off and sign drawables.
        int[] iconos = {R.drawable.encendido, R.drawable.apagado, R.drawable.signo};
        for (int n = 0; n < 3; n++) {
            assertEquals(iconos[n], icono(fila(dashboard.LstEquipos, n), R.id.imgEstatus));
        }
        // The totals read 3 units, 2 active and 1 inactive.
        assertEquals("3 2 1", dashboard.eqTotal.getText() + " " + dashboard.eqActivos.getText() + " " + dashboard.eqInactivos.getText());

        // Picking a unit cancels the dashboard's repeating task segundo2, closes the dashboard and
        // passes ident 102 of the second row on to the next screen.
        fila(dashboard.LstEquipos, 1).performClick();
        assertTrue(((android.os.AsyncTask<?, ?, ?>) (Object) dashboard.segundo2).isCancelled());
        assertTrue(dashboard.isFinishing());
        assertEquals("102", shadowOf(dashboard).getNextStartedActivity().getStringExtra("ident"));
    }

    /** The device's Geocoder, answering with the address the test gives. */
    @Implements(Geocoder.class)
    public static class GeocoderFijo {
        /**
         * Static, so the test can set the answer before the click that triggers the lookup. The
         * value stays set for any later test that installs this shadow.
         */
        static List<Address> direcciones;

        @Implementation
        protected List<Address> getFromLocation(double latitud, double longitud, int maximo) {
            return direcciones;
        }
    }

    @Test
    @Config(shadows = GeocoderFijo.class)
    public void principalShowsTheUnitOnTheMapAndItsAddress() {
        Dashboard dashboard = dashboard();
        fila(dashboard.LstEquipos, 0).performClick();
        Principal principal = siguiente(dashboard, Principal.class);
        View pantalla = principal.getWindow().getDecorView();
        // Principal fills its fields after an asynchronous request, so the test waits for the unit
        // name to appear.
        espera(() -> !texto(pantalla, R.id.econ).isEmpty());
        assertEquals("[/rastreo/regposmovil.php {id=101, usercode=usuario1, user=usuario1}]", peticiones("regposmovil.php").toString());
        // enHiloPrincipal holds the request paths served on the main thread, and this request must
        // not be among them.
        assertFalse(enHiloPrincipal.contains("/rastreo/regposmovil.php"));
        assertEquals("ECO-101 Placas: ABC-1010 2026-12-01 10:15:00 45 Km/h Encendido", texto(pantalla, R.id.econ) + " " + texto(pantalla, R.id.plac) + " "
                + texto(pantalla, R.id.ufecha) + " " + texto(pantalla, R.id.uhora) + " " + texto(pantalla, R.id.uvel) + " " + texto(pantalla, R.id.uestado));
        assertEquals(R.drawable.encendido, icono(pantalla, R.id.imgEstatus2));

        GoogleMap mapa = ((SupportMapFragment) principal.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        Marker camion = mapa.markers.get(0);
        assertEquals(1, mapa.markers.size());
        // The single marker is the truck at the unit's last position, and the camera is centred on
        // that position.
        assertEquals(R.drawable.truck, camion.icon.resourceId);
        assertEquals(19.2853, camion.getPosition().latitude, 1e-9);
        assertEquals(-98.4336, mapa.cameraTarget.longitude, 1e-9);
        assertEquals(1, mapa.polylines.size());

        Address direccion = new Address(Locale.getDefault());
        direccion.setAddressLine(0, "Av. Libertad 12");
        direccion.setLocality("San Martín Texmelucan");
        direccion.setCountryName("México");
        // The address has to be set before the marker is clicked, because the click looks it up
        // through the Geocoder. The info window appears asynchronously, hence the wait.
        GeocoderFijo.direcciones = Arrays.asList(direccion);
        mapa.markerClickListener.onMarkerClick(camion);
        espera(() -> mapa.view.getChildCount() > 0);
        View ventana = mapa.view.getChildAt(0);
        assertEquals("Económico: ECO-101", texto(ventana, R.id.titulo_mark));
        // The window joins address line, locality and country with ", " after the "Dirección Aprox
        // :" label.
        assertEquals("Dirección Aprox :Av. Libertad 12, San Martín Texmelucan, México", texto(ventana, R.id.tvlng));

        shadowOf(principal).clickMenuItem(R.id.streetview);
        Intent calle = shadowOf(principal).getNextStartedActivity();
        assertEquals(VistaCalle.class.getName(), calle.getComponent().getClassName());
        // Street view receives the title "Flotilla" and the unit's coordinates as double extras.
        assertEquals("Flotilla 19.2853 -98.4336", calle.getStringExtra("eco") + " " + calle.getDoubleExtra("lat", 0) + " " + calle.getDoubleExtra("lon", 0));
        shadowOf(principal).clickMenuItem(R.id.atras_vista);
        assertTrue(principal.isFinishing());
    }

    @Test
    public void vistaCalleShowsThePanoramaAtItsPoint() {
        // Starts VistaCalle directly with the three extras it reads, without going through
        // Principal.
        Intent intent = new Intent().putExtra("eco", "Flotilla").putExtra("lat", 19.2853).putExtra("lon", -98.4336);
        VistaCalle calle = abre(VistaCalle.class, intent);
        assertEquals("Flotilla", calle.getTitle());
        assertEquals(19.2853, calle.panorama.getPosition().latitude, 1e-9);
        assertEquals(-98.4336, calle.panorama.getPosition().longitude, 1e-9);
    }
}
