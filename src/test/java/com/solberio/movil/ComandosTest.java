/*
 * Robolectric tests of the Comandos screen, which lists three units and lets one command be picked
 * per row with a spinner. The picks are posted to cmds_movil.php as one sent string. The tests
 * check each row's background after a pick, what is sent, the toasts, and whether the screen
 * closes on success or stays open after a refusal.
 */
package com.solberio.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ComandosTest extends PruebaFlota {

    /**
     * Calls the row spinner's selection listener directly, passing the option as both position and
     * id and no view, then returns the row holding that spinner, whose background the pick
     * changes.
     */
    private static View elige(Comandos comandos, int posicion, int opcion) {
        View fila = fila(comandos.LstEqComandos, posicion);
        Spinner spinner = (Spinner) fila.findViewById(R.id.cmdComando);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, opcion, opcion);
        return fila;
    }

    /**
     * Returns the resource id the row's background drawable was loaded from.
     */
    private static int fondo(View fila) {
        return shadowOf(fila.getBackground()).getCreatedFromResId();
    }

    /**
     * Opens Comandos directly rather than from the menu, then waits for the three units to load.
     */
    private Comandos comandos() {
        Comandos comandos = abre(Comandos.class, null);
        espera(() -> comandos.LstEqComandos.getAdapter().getCount() == 3);
        return comandos;
    }

    @Test
    public void chosenCommandsAreSentAndTheScreenCloses() {
        Opciones opciones = sesion("admin1", "clave1");
        opciones.findViewById(R.id.disponible).performClick();
        Comandos comandos = siguiente(opciones, Comandos.class);
        espera(() -> comandos.LstEqComandos.getAdapter().getCount() == 3);
        View fila = fila(comandos.LstEqComandos, 0);
        assertEquals("ECO-101 45km/h", texto(fila, R.id.cmdEco) + " " + texto(fila, R.id.cmdVel));
        assertEquals(3, ((Spinner) fila.findViewById(R.id.cmdComando)).getAdapter().getCount());
        assertEquals("desbloqueo", ((Spinner) fila.findViewById(R.id.cmdComando)).getAdapter().getItem(2));
        assertEquals(R.drawable.equipo1, fondo(fila));

        // Option 1 gives the cmd2 background, option 2 gives cmd1, and option 0 restores equipo1.
        assertEquals(R.drawable.cmd2, fondo(elige(comandos, 0, 1)));
        assertEquals(R.drawable.cmd1, fondo(elige(comandos, 1, 2)));
        assertEquals(R.drawable.equipo1, fondo(elige(comandos, 1, 0)));
        assertEquals(R.drawable.cmd1, fondo(elige(comandos, 2, 2)));
        // Row 0 on option 1 sends 101@stop, row 1 set back to option 0 sends nothing, and row 2 on
        // option 2 sends 103@resume; the picks go in row order, each ending with a comma.
        comandos.setComandos.performClick();
        assertTrue(ShadowToast.showedToast("101@stop,103@resume,"));
        assertEquals("[/rastreo/cmds_movil.php {user=admin1, emp=EMP1, sent=101@stop,103@resume,}]", peticiones("cmds_movil.php").toString());
        assertEquals("Comandos enviados: 101@stop,103@resume,", aviso());
        assertTrue(comandos.isFinishing());
    }

    @Test
    public void nothingIsSentWithoutCommandsAndARefusalKeepsTheScreen() {
        // oper1 signs in, and the server refuses this user's commands.
        shadowOf(entra("oper1", "clave2", false)).getNextStartedActivity();
        Comandos comandos = comandos();
        // With no command picked, the button sends nothing.
        comandos.setComandos.performClick();
        assertTrue(peticiones("cmds_movil.php").isEmpty());

        elige(comandos, 0, 2);
        comandos.setComandos.performClick();
        assertEquals("[/rastreo/cmds_movil.php {user=oper1, emp=EMP1, sent=101@resume,}]", peticiones("cmds_movil.php").toString());
        assertEquals("El usuario no puede enviar comandos", aviso());
        // After the refusal the screen stays open.
        assertFalse(comandos.isFinishing());
    }
}
