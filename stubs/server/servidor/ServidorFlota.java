// Stand-in for the fleet server, which signs users in and commands vehicles and can't be had here.
// It answers each .php address by its file name from the fleet data file (flota.json beside it), with
// the JSON shape the app reads, and serves the photos in fotos/. The app reaches it through the JVM's
// proxy settings (http.proxyHost / http.proxyPort), so its own addresses stay as they are.
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorFlota {
    /** For each address: the data file's list, the reply's key and the name each record is wrapped in. */
    private static final String[][] LISTAS = {
        {"conequipos.php", "equipos", "equipos", "equipo"},
        {"alertas_real.php", "alertas", "alertas", "alerta"},
        {"alertas_rep.php", "alertas", "alertas", "alerta"},
        {"getRepApp.php", "recos", "recos", null},
        {"get_estadistics.php", "estadistics", "estadistics", null},
        {"getFotosCam.php", "fotos", "fotos", "foto"},
        {"temps_app.php", "temps", "temps", "temp"},
    };

    private final File carpeta;
    private final JSONObject datos;
    private final HttpServer servidor;
    /** One line a request: the path and its fields, as printed. */
    public final List<String> peticiones = new ArrayList<String>();

    public ServidorFlota(File archivo) throws IOException, JSONException {
        carpeta = archivo.getParentFile();
        datos = new JSONObject(new String(Files.readAllBytes(archivo.toPath()), StandardCharsets.UTF_8));
        servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servidor.createContext("/", this::atiende);
        servidor.start();
    }

    /** Sends every http request of this JVM to this server. */
    public void usarComoProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servidor.getAddress().getPort()));
    }

    private void atiende(HttpExchange intercambio) throws IOException {
        String ruta = intercambio.getRequestURI().getPath();
        String nombre = ruta.substring(ruta.lastIndexOf('/') + 1);
        Map<String, String> campos = campos(intercambio.getRequestBody());
        String linea = ruta + " " + campos;
        System.out.println("[servidor] " + linea);
        synchronized (peticiones) {
            peticiones.add(linea);
        }
        byte[] cuerpo;
        String tipo = "application/json; charset=utf-8";
        int estado = 200;
        try {
            if (nombre.endsWith(".jpg")) {
                cuerpo = Files.readAllBytes(new File(carpeta, "fotos/" + nombre).toPath());
                tipo = "image/jpeg";
            } else {
                cuerpo = responde(nombre, campos).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            cuerpo = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            estado = 404;
        }
        intercambio.getResponseHeaders().set("Content-Type", tipo);
        intercambio.sendResponseHeaders(estado, cuerpo.length);
        OutputStream salida = intercambio.getResponseBody();
        salida.write(cuerpo);
        salida.close();
    }

    private static Map<String, String> campos(InputStream entrada) throws IOException {
        ByteArrayOutputStream leido = new ByteArrayOutputStream();
        entrada.transferTo(leido);
        Map<String, String> campos = new LinkedHashMap<String, String>();
        for (String par : leido.toString("UTF-8").split("&")) {
            int igual = par.indexOf('=');
            if (igual > 0) {
                campos.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
            }
        }
        return campos;
    }

    private JSONObject responde(String nombre, Map<String, String> campos) throws JSONException {
        switch (nombre) {
            case "alogin.php":
                return new JSONObject().put("sesion", acceso(campos));
            case "cmds_movil.php":
                return new JSONObject().put("resp", comandos(campos));
            case "regposmovil.php":
                return new JSONObject().put("posicion", filtra("equipos", campos).getJSONObject(0));
            case "get_pasajeros.php":
                // oper real: the live counters; oper estadistico: the count report of a unit
                if ("real".equals(campos.get("oper"))) {
                    return new JSONObject().put("equipos", filtra("contadores", campos));
                }
                return new JSONObject().put("estadistics", filtra("conteos", campos));
            default:
                for (String[] lista : LISTAS) {
                    if (lista[0].equals(nombre)) {
                        JSONArray registros = filtra(lista[1], campos);
                        JSONArray respuesta = new JSONArray();
                        for (int n = 0; n < registros.length(); n++) {
                            respuesta.put(lista[3] == null ? registros.get(n) : new JSONObject().put(lista[3], registros.get(n)));
                        }
                        return new JSONObject().put("conta", respuesta.length()).put(lista[2], respuesta);
                    }
                }
                throw new JSONException("Sin servicio: " + nombre);
        }
    }

    private JSONObject usuario(String user) throws JSONException {
        JSONArray usuarios = datos.getJSONArray("usuarios");
        for (int n = 0; n < usuarios.length(); n++) {
            if (usuarios.getJSONObject(n).getString("user").equals(user)) {
                return usuarios.getJSONObject(n);
            }
        }
        return null;
    }

    private JSONObject acceso(Map<String, String> campos) throws JSONException {
        JSONObject usuario = usuario(campos.get("user"));
        if (usuario == null || !usuario.getString("passwd").equals(campos.get("passwd"))) {
            return new JSONObject().put("state", "ERROR").put("msj", "Usuario o contraseña incorrectos");
        }
        return new JSONObject().put("state", "OK").put("empresa", usuario.getString("empresa"))
                .put("tipo", usuario.getString("tipo")).put("msj", "Bienvenido " + usuario.getString("user"));
    }

    private JSONObject comandos(Map<String, String> campos) throws JSONException {
        JSONObject usuario = usuario(campos.get("user"));
        String tipo = usuario == null ? "" : usuario.getString("tipo");
        if (!tipo.equals("master") && !tipo.equals("admin")) {
            return new JSONObject().put("estado", "ERROR").put("msj", "El usuario no puede enviar comandos");
        }
        return new JSONObject().put("estado", "OK").put("msj", "Comandos enviados: " + campos.get("sent"));
    }

    /** The list's records of the request's empresa, unit, dates and hours, and alert types, where it carries them. */
    private JSONArray filtra(String lista, Map<String, String> campos) throws JSONException {
        String unidad = primero(campos, "id", "eq", "ide");
        String inicio = primero(campos, "ini", "fini");
        String fin = primero(campos, "fin", "ffin");
        String tipos = campos.get("conf");
        JSONArray registros = datos.getJSONArray(lista);
        JSONArray elegidos = new JSONArray();
        for (int n = 0; n < registros.length(); n++) {
            JSONObject registro = registros.getJSONObject(n);
            String cuando = registro.optString("fecha") + (campos.containsKey("hini") ? " " + registro.optString("hora") : "");
            if ((campos.containsKey("emp") && !campos.get("emp").equals(empresa(registro)))
                    || (unidad != null && !unidad.equals(registro.optString("ind")))
                    || (inicio != null && cuando.compareTo(inicio + (campos.containsKey("hini") ? " " + campos.get("hini") : "")) < 0)
                    || (fin != null && cuando.compareTo(fin + (campos.containsKey("hfin") ? " " + campos.get("hfin") : "")) > 0)
                    || (tipos != null && !tipos.isEmpty() && !Arrays.asList(tipos.split(",")).contains(registro.optString("tipo")))) {
                continue;
            }
            elegidos.put(registro);
        }
        return elegidos;
    }

    /** A record's own empresa, or that of its unit. */
    private String empresa(JSONObject registro) throws JSONException {
        if (registro.has("empresa")) {
            return registro.getString("empresa");
        }
        JSONArray equipos = datos.getJSONArray("equipos");
        for (int n = 0; n < equipos.length(); n++) {
            if (equipos.getJSONObject(n).getString("ind").equals(registro.optString("ind"))) {
                return equipos.getJSONObject(n).getString("empresa");
            }
        }
        return null;
    }

    private static String primero(Map<String, String> campos, String... nombres) {
        for (String nombre : nombres) {
            if (campos.containsKey(nombre)) {
                return campos.get(nombre);
            }
        }
        return null;
    }
}
