/*
 * Covers sign-in, the remembered session and sign-out. Login sends the user and password to the
 * server. On success it stores the session in the local sesion table and opens Opciones, which
 * offers every other screen. The recordar column decides whether a later launch of Login signs in
 * again by itself. Several tests clear servidor.peticiones between launches so that only the
 * requests of the next launch are counted.
 */
package com.solberio.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;

import org.junit.Test;

public class SesionTest extends PruebaFlota {

    /**
     * Reads the stored session through BDsesion. It fails if the table has no row, and otherwise
     * returns user, password, company, user type and the remember flag as strings, in that order.
     */
    private static String[] sesion(Activity activity) {
        Cursor fila = new BDsesion(activity, "sesion", null, 1).getReadableDatabase()
                .rawQuery("SELECT user, passwd, empresa, tipou, recordar FROM sesion", null);
        assertTrue(fila.moveToFirst());
        return new String[] {fila.getString(0), fila.getString(1), fila.getString(2), fila.getString(3), fila.getString(4)};
    }

    @Test
    public void anEmptyFieldAsksForTheDataAndSendsNothing() {
        // The empty password is caught on the device: a prompt is shown, no screen opens and no
        // request is sent.
        Login login = entra("admin1", "", false);
        assertEquals("Por favor introduzca sus datos de acceso ...", aviso());
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(peticiones("alogin.php").isEmpty());
    }

    @Test
    public void signingInOpensOpcionesAndStoresTheSession() {
        Login login = entra("admin1", "clave1", true);
        assertEquals("[/servicio/alogin.php {user=admin1, passwd=clave1}]", peticiones("alogin.php").toString());
        assertEquals("Bienvenido admin1", aviso());
        assertTrue(login.isFinishing());
        siguiente(login, Opciones.class);
        // The stored row holds the company EMP1 and type master received from the server, and true
        // because remember was ticked.
        assertEquals("[admin1, clave1, EMP1, master, true]", java.util.Arrays.toString(sesion(login)));
    }

    @Test
    public void aWrongPasswordShowsTheRefusalAndStays() {
        Login login = entra("admin1", "mala", false);
        assertEquals("Usuario o contraseña incorrectos", aviso());
        assertFalse(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aRememberedSessionSignsInByItself() {
        // Consumes the Opciones intent from the first sign-in, so the next check sees only what
        // the new Login starts.
        shadowOf(entra("oper1", "clave2", true)).getNextStartedActivity();
        servidor.peticiones.clear();
        Login otra = abre(Login.class, null);
        // The remembered credentials are sent again when Login opens, with no typing.
        assertEquals("[/servicio/alogin.php {user=oper1, passwd=clave2}]", peticiones("alogin.php").toString());
        siguiente(otra, Opciones.class);
        servidor.peticiones.clear();
        Login tercera = abre(Login.class, null);
        // A third launch still signs in exactly once, so the session stays remembered after
        // automatic sign-ins.
        assertEquals(1, peticiones("alogin.php").size());
        siguiente(tercera, Opciones.class);
    }

    @Test
    public void withoutRememberTheNextLoginWaits() {
        shadowOf(entra("oper1", "clave2", false)).getNextStartedActivity();
        servidor.peticiones.clear();
        Login otra = abre(Login.class, null);
        // With remember off, a new Login sends nothing and stays on screen.
        assertTrue(peticiones("alogin.php").isEmpty());
        assertNull(shadowOf(otra).getNextStartedActivity());
    }

    @Test
    public void signingOutForgetsTheSessionOnlyOnSi() {
        Opciones opciones = siguiente(entra("admin1", "clave1", true), Opciones.class);
        shadowOf(opciones).clickMenuItem(R.id.cerrar_sesion);
        // Answering no to the sign-out dialog leaves the remember flag at true and keeps Opciones
        // open.
        responde(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("true", sesion(opciones)[4]);
        assertFalse(opciones.isFinishing());

        shadowOf(opciones).clickMenuItem(R.id.cerrar_sesion);
        // Answering yes sets the flag to false and closes Opciones, so the next Login no longer
        // signs in by itself.
        responde(DialogInterface.BUTTON_POSITIVE);
        assertEquals("false", sesion(opciones)[4]);
        assertTrue(opciones.isFinishing());
        servidor.peticiones.clear();
        abre(Login.class, null);
        assertTrue(peticiones("alogin.php").isEmpty());
    }

    @Test
    public void opcionesOpensEachScreen() {
        Opciones opciones = sesion("admin1", "clave1");
        // Buttons and expected screens are paired by index, so both arrays must keep the same
        // order.
        int[] botones = {R.id.irseguimiento, R.id.iralertas, R.id.irreporte, R.id.iralertas_reporte, R.id.irconfig, R.id.disponible};
        Class<?>[] pantallas = {Dashboard.class, Lista_alertas.class, ReportRuta.class, ReportAlertas.class, Configuracion.class, Comandos.class};
        for (int n = 0; n < botones.length; n++) {
            opciones.findViewById(botones[n]).performClick();
            assertEquals(pantallas[n].getName(), shadowOf(opciones).getNextStartedActivity().getComponent().getClassName());
        }
        int[] menu = {R.id.pluscam, R.id.pluscounter, R.id.plustermo, R.id.estadistico};
        Class<?>[] otras = {Pluscam.class, Pluscounter.class, Plustermo.class, ReporteEstadistico.class};
        for (int n = 0; n < menu.length; n++) {
            shadowOf(opciones).clickMenuItem(menu[n]);
            assertEquals(otras[n].getName(), shadowOf(opciones).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void comandosIsRefusedToAPlainUser() {
        // oper1 is a plain user, so Comandos is refused with a toast and no screen is started.
        Opciones opciones = sesion("oper1", "clave2");
        opciones.findViewById(R.id.disponible).performClick();
        assertEquals("Error: El usuario no cuenta con sufucientes permisos para ejecutar esta acción.", aviso());
        assertNull(shadowOf(opciones).getNextStartedActivity());
    }
}
