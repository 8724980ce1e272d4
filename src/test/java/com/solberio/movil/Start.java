package com.solberio.movil;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, against the fleet server stand-in and its sample data:
 * signs in on Login as the sample master user and saves a PNG of each screen under target/.
 * Run with: mvn -q test -Dtest=Start (mvn test leaves it out).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends PruebaFlota {

    private static void foto(Activity pantalla) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View vista = pantalla.getWindow().getDecorView();
        Bitmap imagen = Bitmap.createBitmap(vista.getWidth(), vista.getHeight(), Bitmap.Config.ARGB_8888);
        vista.draw(new Canvas(imagen));
        try (FileOutputStream salida = new FileOutputStream("target/" + pantalla.getClass().getSimpleName() + ".png")) {
            imagen.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
    }

    @Test
    public void start() throws Exception {
        Login login = abre(Login.class, null);
        foto(login);
        entra("admin1", "clave1", false);
        Opciones opciones = siguiente(login, Opciones.class);
        foto(opciones);
        System.out.println("Pantalla: " + opciones.getClass().getSimpleName());
    }
}
