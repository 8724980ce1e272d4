/*
 * Sends a form-encoded POST built from an alternating name/value list and parses the whole reply
 * body as one JSON object. The thread policy is loosened first so the blocking network work is
 * allowed on whichever thread calls it. The body is written before the reply is read, and the
 * connection is disconnected in the finally block whether the request succeeds or throws.
 */
package com.solberio.movil;

import android.content.Context;
import android.os.StrictMode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Post2 {

	// Envía los pares nombre/valor consecutivos como formulario y devuelve la respuesta JSON
	public JSONObject conectaPost(Context contexto, ArrayList<?> parametros, String url) throws IOException, JSONException {
		// Algunas pantallas consultan desde el hilo principal
		StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.LAX);
		StringBuilder form = new StringBuilder();
		// Entries are taken two at a time, and an odd last entry has no partner and is skipped, so
		// [user, a, emp] sends only user=a.
		for (int n = 0; n + 1 < parametros.size(); n += 2) {
			if (n > 0) {
				form.append('&');
			}
			form.append(URLEncoder.encode(String.valueOf(parametros.get(n)), "UTF-8")).append('=')
					.append(URLEncoder.encode(String.valueOf(parametros.get(n + 1)), "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// On an HTTP error status getInputStream throws IOException, so such replies reach the
			// caller as exceptions rather than JSON.
			InputStream in = con.getInputStream();
			ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int leidos; (leidos = in.read(buffer)) != -1;) {
				respuesta.write(buffer, 0, leidos);
			}
			in.close();
			return new JSONObject(respuesta.toString("UTF-8"));
		} finally {
			con.disconnect();
		}
	}
}
