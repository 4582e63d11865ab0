// Sostituto del server di Sonar, che qui non si raggiunge (vedi README). Risponde da un file di dati JSON:
// percorso -> lista ({"data":[...]}, filtrata coi parametri della query, al massimo limit voci), contenuto
// o rinvio ({"rinvio": url}: 302 verso url).
package sonar.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerSonar {

    private final HttpServer http;
    private final JSONObject dati;
    private final String sessione;
    /** Una riga per richiesta: il percorso e se portava il biscotto della sessione. */
    public final List<String> richieste = new CopyOnWriteArrayList<>();

    /** Parte sulla porta data (0: una libera); "{porta}" nel file di dati diventa la sua porta. */
    public ServerSonar(int porta, String fileDati, String sessione) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        String testo = new String(Files.readAllBytes(Paths.get(fileDati)), StandardCharsets.UTF_8);
        try {
            dati = new JSONObject(testo.replace("{porta}", String.valueOf(porta())));
        } catch (JSONException e) {
            throw new IOException(fileDati + ": " + e.getMessage(), e);
        }
        this.sessione = sessione;
        http.createContext("/", scambio -> {
            try {
                rispondi(scambio);
            } catch (RuntimeException | JSONException e) {
                manda(scambio, 500, String.valueOf(e));
            }
        });
        http.start();
    }

    public int porta() { return http.getAddress().getPort(); }

    public void ferma() { http.stop(0); }

    private void rispondi(HttpExchange scambio) throws IOException, JSONException {
        String biscotto = null;
        for (String b : String.valueOf(scambio.getRequestHeaders().getFirst("Cookie")).split(";")) {
            if (b.trim().startsWith("sessione=")) biscotto = b.trim().substring("sessione=".length());
        }
        String riga = scambio.getRequestMethod() + " " + scambio.getRequestURI()
                + (biscotto == null ? " senza biscotto" : " con biscotto");
        richieste.add(riga);
        System.out.println("[server] " + riga);
        // Sotto /api/ serve la sessione: 401 senza biscotto, 403 se sbagliato.
        String percorso = scambio.getRequestURI().getPath();
        Object voce = dati.opt(percorso);
        if (percorso.startsWith("/api/") && !sessione.equals(biscotto)) {
            manda(scambio, biscotto == null ? 401 : 403, "");
        } else if (voce == null) {
            manda(scambio, 404, "");
        } else if (voce instanceof JSONObject) {
            scambio.getResponseHeaders().set("Location", ((JSONObject) voce).getString("rinvio"));
            manda(scambio, 302, "");
        } else if (voce instanceof JSONArray) {
            manda(scambio, 200, lista((JSONArray) voce, scambio.getRequestURI().getRawQuery()).toString());
        } else {
            manda(scambio, 200, voce.toString());
        }
    }

    /** Le voci il cui campo vale ogni parametro della query (tranne limit), al massimo limit. */
    private static JSONObject lista(JSONArray tutte, String query) throws JSONException {
        JSONObject filtri = new JSONObject();
        int limite = Integer.MAX_VALUE;
        for (String coppia : query == null ? new String[0] : query.split("&")) {
            String[] kv = coppia.split("=", 2);
            String valore = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
            if ("limit".equals(kv[0])) limite = Integer.parseInt(valore);
            else filtri.put(kv[0], valore);
        }
        JSONArray scelte = new JSONArray();
        for (int i = 0; i < tutte.length() && scelte.length() < limite; i++) {
            JSONObject v = tutte.getJSONObject(i);
            boolean passa = true;
            for (Iterator<String> c = filtri.keys(); c.hasNext(); ) {
                String campo = c.next();
                passa &= filtri.getString(campo).equals(String.valueOf(v.opt(campo)));
            }
            if (passa) scelte.put(v);
        }
        return new JSONObject().put("data", scelte);
    }

    private static void manda(HttpExchange scambio, int stato, String corpo) throws IOException {
        byte[] corpoInByte = corpo.getBytes(StandardCharsets.UTF_8);
        scambio.sendResponseHeaders(stato, corpoInByte.length == 0 ? -1 : corpoInByte.length);
        try (OutputStream out = scambio.getResponseBody()) {
            out.write(corpoInByte);
        }
    }

    /** Da solo: porta, file di dati, valore della sessione. */
    public static void main(String[] argomenti) throws IOException {
        ServerSonar server = new ServerSonar(Integer.parseInt(argomenti[0]), argomenti[1], argomenti[2]);
        System.out.println("[server] in ascolto su http://127.0.0.1:" + server.porta() + "/");
    }
}
