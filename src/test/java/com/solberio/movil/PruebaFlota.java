package com.solberio.movil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorFlota;

/** Shared by the tests: the fleet server stand-in as proxy, sign-in, screens opened and closed, waits. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaFlota {
    static ServidorFlota servidor;
    /** The paths requested from the main thread, where a request freezes the screen. */
    static final List<String> enHiloPrincipal = new ArrayList<String>();
    private final List<ActivityController<?>> abiertas = new ArrayList<ActivityController<?>>();

    @Before
    public void arrancaServidor() throws Exception {
        if (servidor == null) {
            servidor = new ServidorFlota(new File("stubs/server/flota.json"));
        }
        servidor.usarComoProxy();
        synchronized (servidor.peticiones) {
            servidor.peticiones.clear();
        }
        enHiloPrincipal.clear();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    enHiloPrincipal.add(uri.getPath());
                }
                return Arrays.asList(new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(System.getProperty("http.proxyHost"), Integer.getInteger("http.proxyPort"))));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress direccion, IOException error) {
            }
        });
    }

    /** Points every request at a closed port, as when the fleet server can't be reached. */
    static void sinServidor() throws IOException {
        try (ServerSocket cerrado = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("http.proxyPort", String.valueOf(cerrado.getLocalPort()));
        }
    }

    /** Stops every screen opened, so that no refresh loop outlives its test. */
    @After
    public void cierraPantallas() {
        for (ActivityController<?> pantalla : abiertas) {
            if (!pantalla.get().isDestroyed()) {
                pantalla.pause().stop().destroy();
            }
        }
    }

    <T extends Activity> T abre(Class<T> clase, Intent intent) {
        ActivityController<T> pantalla = Robolectric.buildActivity(clase, intent);
        abiertas.add(pantalla);
        return pantalla.setup().get();
    }

    /** Opens the screen that the given one started last, checking its class. */
    <T extends Activity> T siguiente(Activity desde, Class<T> clase) {
        Intent intent = shadowOf(desde).getNextStartedActivity();
        assertEquals(clase.getName(), intent.getComponent().getClassName());
        return abre(clase, intent);
    }

    Login entra(String user, String passwd, boolean recordar) {
        Login login = abre(Login.class, null);
        ((EditText) login.findViewById(R.id.user)).setText(user);
        ((EditText) login.findViewById(R.id.passwd)).setText(passwd);
        ((CheckBox) login.findViewById(R.id.recordar)).setChecked(recordar);
        login.findViewById(R.id.acceso).performClick();
        return login;
    }

    Opciones sesion(String user, String passwd) {
        return siguiente(entra(user, passwd, false), Opciones.class);
    }

    /** Signs in the sample master user and opens a screen from Opciones' menu. */
    <T extends Activity> T desdeMenu(int item, Class<T> clase) {
        Opciones opciones = sesion("admin1", "clave1");
        shadowOf(opciones).clickMenuItem(item);
        return siguiente(opciones, clase);
    }

    static void espera(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the dialog shown last. */
    static void responde(int boton) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a date in the dialog that the given field opens. */
    static void fecha(View campo, int anio, int mes, int dia) {
        campo.performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(anio, mes - 1, dia);
        responde(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks an hour in the dialog that the given field opens. */
    static void hora(View campo, int horas, int minutos) {
        campo.performClick();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(horas, minutos);
        responde(DialogInterface.BUTTON_POSITIVE);
    }

    /** Picks a period of December 2026: from the 1st at one hour to another day at another hour. */
    static void periodo(View fechaInicio, View horaInicio, View fechaFin, View horaFin, int diaFin, int desde, int hasta) {
        fecha(fechaInicio, 2026, 12, 1);
        hora(horaInicio, desde, 0);
        fecha(fechaFin, 2026, 12, diaFin);
        hora(horaFin, hasta, 0);
    }

    static String aviso() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The requests to the given address so far, each as the server printed it. */
    static List<String> peticiones(String archivo) {
        List<String> hechas = new ArrayList<String>();
        synchronized (servidor.peticiones) {
            for (String peticion : servidor.peticiones) {
                if (peticion.contains("/" + archivo + " ")) {
                    hechas.add(peticion);
                }
            }
        }
        return hechas;
    }

    static View fila(ListView lista, int posicion) {
        return lista.getAdapter().getView(posicion, null, lista);
    }

    static int icono(View vista, int id) {
        return shadowOf(((ImageView) vista.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static void unidad(Spinner spinner, int posicion) {
        spinner.setSelection(posicion);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String texto(View vista, int id) {
        return ((TextView) vista.findViewById(id)).getText().toString();
    }
}
