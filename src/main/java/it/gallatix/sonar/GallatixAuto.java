package it.gallatix.sonar;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.session.LibraryResult;
import androidx.media3.session.MediaLibraryService;
import androidx.media3.session.MediaSession;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Servizio di libreria multimediale per l'auto.
 *
 * Le sezioni arrivano tutte da res/xml/auto_sezioni.xml via Resources:
 * endpoint, campi da leggere, nomi delle voci, l'ordine.
 *
 * Le cattive notizie si dicono in auto (cartella-messaggio).
 */
public class GallatixAuto extends MediaLibraryService {

    private static final String TAG = "GallatixAuto";
    private static final String BASE = System.getProperty("gallatix.base", "https://ascolto.example/");

    /** Radice dell'albero. */
    private static final String RADICE = "gallatix_radice";

    /** Numero massimo di voci chieste per ogni lista. */
    private static final int MASSIMO = 100;

    private ExoPlayer lettore;
    private MediaLibrarySession sessione;
    private Albero albero;

    @Override
    public void onCreate() {
        super.onCreate();
        // The true flag makes the player manage audio focus.
        lettore = new ExoPlayer.Builder(this)
                .setAudioAttributes(AudioAttributes.DEFAULT, true)
                // Quando l'uscita audio si stacca la musica si ferma.
                .setHandleAudioBecomingNoisy(true)
                // Le tracce si aprono con i biscotti della sessione dell'app.
                .setMediaSourceFactory(new DefaultMediaSourceFactory(
                        sorgenteAutenticata()))
                .build();
        albero = new Albero(getResources());
        // The session needs both the player and the tree, so they are built first.
        sessione = new MediaLibrarySession.Builder(this, lettore, albero).build();

        // Una volta sola, all'avvio: si verifica che il cookie store sia disponibile.
        try {
            // getInstance can throw when the system WebView is not available. The same call in the
            // data source and in biscottiOppureNulla can then fail too; the latter turns that
            // failure into a cookie-less request.
            CookieManager.getInstance();
            Log.i(TAG, "cookie store pronto");
        } catch (Throwable ignorato) {
            Log.w(TAG, "cookie store NON disponibile: le liste diranno il motivo", ignorato);
        }
        Log.i(TAG, "organo auto pronto — base " + BASE);
    }

    @Override
    public MediaLibrarySession onGetSession(
            MediaSession.ControllerInfo controllerInfo) {
        return sessione;
    }

    @Override
    public void onDestroy() {
        // The session is released before the player it wraps. shutdown lets reads already queued
        // finish, but accepts no new ones.
        if (sessione != null) { sessione.release(); sessione = null; }
        if (lettore != null) { lettore.release(); lettore = null; }
        if (albero != null) { albero.chiudi(); albero = null; }
        super.onDestroy();
    }

    /**
     * Sorgente HTTP per le tracce: porta con sé i biscotti della sessione
     * dell'app, se ci sono, solo verso BASE.
     */
    private DataSource.Factory sorgenteAutenticata() {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(8_000)
                .setReadTimeoutMs(12_000)
                .setUserAgent("GallatixAuto");
        // Cookies are added to the request only for URIs on BASE. Media on other hosts is opened
        // without them, and so is a redirect from BASE to another host: redirects from BASE are
        // followed here, and the player gets the first URI off BASE, with no cookies.
        return new ResolvingDataSource.Factory(http, dataSpec -> {
            if (!versoBase(dataSpec.uri)) return dataSpec;
            String biscotti = CookieManager.getInstance().getCookie(BASE);
            if (biscotti != null && !biscotti.isEmpty()) {
                URL dove = new URL(dataSpec.uri.toString());
                for (int salti = 0; salti < 20; salti++) {
                    HttpURLConnection prova = (HttpURLConnection) dove.openConnection();
                    prova.setInstanceFollowRedirects(false);
                    prova.setConnectTimeout(8_000);
                    prova.setReadTimeout(12_000);
                    prova.setRequestProperty("Cookie", biscotti);
                    String rinvio = prova.getResponseCode() / 100 == 3 ? prova.getHeaderField("Location") : null;
                    prova.disconnect();
                    if (rinvio == null) break;
                    dove = new URL(dove, rinvio);
                    if (!versoBase(Uri.parse(dove.toString()))) return dataSpec.withUri(Uri.parse(dove.toString()));
                }
                Map<String, String> intestazioni = new HashMap<>();
                intestazioni.put("Cookie", biscotti);
                return dataSpec.withAdditionalHeaders(intestazioni);
            }
            return dataSpec;
        });
    }

    /** Vero se l'uri punta allo stesso schema, host e porta di BASE. */
    private static boolean versoBase(Uri uri) {
        if (uri == null) return false;
        Uri base = Uri.parse(BASE);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort();
    }

    // =========================================================================
    // L'albero.
    // =========================================================================

    /** Una voce di primo livello, cosi' come la dichiara auto_sezioni.xml: dati, niente codice. */
    private static final class Sezione {
        String id;
        String titolo;
        String endpoint;
        /** "cartella" (si apre), "brano" o "stazione" (si suonano). */
        String tipo;
        String campoId, campoTitolo, campoSottotitolo, campoCopertina, campoMedia,
               campoConteggio;
        /** Come costruire l'url di riproduzione. Senza, vince il default
         *  (il link cosi' com'e' per le stazioni, il nucleo per i brani). */
        String mediaVia;
        /** Come costruire l'url della copertina ('{}' diventa il valore).
         *  Senza, si passa dal nucleo. */
        String copertinaVia;
        /** La sezione che si apre sotto ogni voce. */
        Sezione figli;
        /** Il parametro con cui la voce scelta filtra i figli. */
        String filtro;

        boolean haEndpoint() { return endpoint != null && !endpoint.isEmpty(); }
        /**
         * Describes the items this section produces, not the section itself.
         */
        boolean figliRiproducibili() { return "brano".equals(tipo) || "stazione".equals(tipo); }

        /** Si apre in cartelle con un proprio endpoint. */
        boolean siApre() { return figli != null && figli.haEndpoint(); }
    }

    private static final class Albero implements MediaLibrarySession.Callback {

        /** Le letture di rete girano fuori dal main thread. */
        private final ListeningExecutorService fuoriDalMainThread =
                MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(2));

        /** Voce già consegnata all'auto → come riprodurla. */
        private final Map<String, MediaItem> ricordo = new ConcurrentHashMap<>();

        /** Lista → sue voci, in ordine (e lista in cui ogni voce è finita).
         *  Si tengono solo le liste usate più di recente. */
        private final LinkedHashMap<String, List<MediaItem>> liste =
                new LinkedHashMap<String, List<MediaItem>>(8, 0.75f, true) {
                    // The map is built in access order (the true flag), so a get also counts as
                    // use. When a seventh list arrives, the least recently used one is dropped.
                    // Because get reorders the map, reads lock it just like writes.
                    @Override protected boolean removeEldestEntry(Map.Entry<String, List<MediaItem>> orfana) {
                        return size() > LISTE_TENUTE;
                    }
                };
        private final Map<String, String> listaDelBrano = new ConcurrentHashMap<>();

        private void ricordaLista(String endpoint, List<MediaItem> tracce) {
            synchronized (liste) { liste.put(endpoint, tracce); }
            // A track found in several lists points to the one read last.
            for (MediaItem t : tracce) listaDelBrano.put(t.mediaId, endpoint);
        }
        /**
         * listaDelBrano is never trimmed. It can still name a list that liste has already evicted;
         * the result is then null and the caller falls back to resolving items one by one.
         */
        private List<MediaItem> listaDi(String idBrano) {
            if (idBrano == null) return null;
            String endpoint = listaDelBrano.get(idBrano);
            if (endpoint == null) return null;
            synchronized (liste) { return liste.get(endpoint); }
        }

        private static final int LISTE_TENUTE = 6;

        /** Le sezioni, in ordine di xml. Vuoto se l'xml non si legge:
         *  l'auto mostra radice vuota, non esplode. */
        private final List<Sezione> sezioni = new ArrayList<>();

        Albero(Resources resources) {
            leggiSezioni(resources);
        }

        /** Chiude la coda di lavoro. */
        void chiudi() { fuoriDalMainThread.shutdown(); }

        private void leggiSezioni(Resources resources) {
            try (XmlResourceParser xml = resources.getXml(R.xml.auto_sezioni)) {
                Sezione corrente = null;
                for (int evento = xml.getEventType(); evento != XmlPullParser.END_DOCUMENT;
                     evento = xml.next()) {
                    if (evento == XmlPullParser.START_TAG && "sezione".equals(xml.getName())) {
                        corrente = leggiUna(xml);
                        // A section without id or titolo is left out of sezioni, but corrente
                        // still points to it. A following figli tag is therefore attached to the
                        // dropped section, not to the previous one.
                        if (corrente.id != null && corrente.titolo != null) sezioni.add(corrente);
                    } else if (evento == XmlPullParser.START_TAG && "figli".equals(xml.getName()) && corrente != null) {
                        corrente.figli = leggiUna(xml);
                        corrente.filtro = xml.getAttributeValue(null, "filtro");
                        // Child items and their list key are built from this id, so they carry the
                        // parent's prefix. This holds even though the figli element declares its
                        // own endpoint and fields.
                        corrente.figli.id = corrente.id; // il prefisso resta la cartella da cui uno è arrivato
                    }
                }
                Log.i(TAG, "sezioni dichiarate: " + sezioni.size());
            } catch (Exception e) {
                Log.w(TAG, "auto_sezioni.xml non leggibile: albero vuoto", e);
            }
        }

        private static Sezione leggiUna(XmlResourceParser xml) {
            Sezione s = new Sezione();
            s.id = xml.getAttributeValue(null, "id");
            s.titolo = xml.getAttributeValue(null, "titolo");
            s.endpoint = xml.getAttributeValue(null, "endpoint");
            s.tipo = valore(xml, "tipo", "cartella");
            s.campoId = xml.getAttributeValue(null, "campo_id");
            s.campoTitolo = xml.getAttributeValue(null, "campo_titolo");
            s.campoSottotitolo = xml.getAttributeValue(null, "campo_sottotitolo");
            s.campoCopertina = xml.getAttributeValue(null, "campo_copertina");
            s.campoMedia = xml.getAttributeValue(null, "campo_media");
            s.campoConteggio = xml.getAttributeValue(null, "campo_conteggio");
            s.mediaVia = xml.getAttributeValue(null, "media_via");
            s.copertinaVia = xml.getAttributeValue(null, "copertina_via");
            return s;
        }

        private static String valore(XmlResourceParser xml, String attributo, String predefinito) {
            String v = xml.getAttributeValue(null, attributo);
            return v == null || v.isEmpty() ? predefinito : v;
        }

        @Override
        public ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                MediaLibrarySession session, MediaSession.ControllerInfo browser,
                MediaLibraryService.LibraryParams params) {
            return Futures.immediateFuture(
                    LibraryResult.ofItem(cartella(RADICE, "Sonar", null, null), params));
        }

        @Override
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                MediaLibrarySession session, MediaSession.ControllerInfo browser,
                String parentId, int page, int pageSize,
                MediaLibraryService.LibraryParams params) {
            if (RADICE.equals(parentId)) {
                List<MediaItem> out = new ArrayList<>();
                for (Sezione s : sezioni) {
                    out.add(cartella(s.id, s.titolo, null, null));
                }
                return Futures.immediateFuture(
                        LibraryResult.ofItemList(ImmutableList.copyOf(out), params));
            }
            // 'sezione' apre la sezione; 'sezione/valore' apre i suoi figli,
            // filtrati col valore.
            int slash = parentId.indexOf('/');
            Sezione radice = trova(slash < 0 ? parentId : parentId.substring(0, slash));
            String percorso = slash < 0 ? null : parentId.substring(slash + 1);
            Sezione sezione = percorso == null ? radice : (radice == null ? null : radice.figli);
            String filtro = percorso == null ? null : (radice == null ? null : radice.filtro);
            if (sezione == null || !sezione.haEndpoint()) {
                return Futures.immediateFuture(
                        LibraryResult.ofItemList(ImmutableList.of(), params));
            }
            // The network read returns a future, so the callback does not block the session's
            // thread.
            return fuoriDalMainThread.submit(() -> {
                try {
                    return LibraryResult.ofItemList(
                            ImmutableList.copyOf(leggi(sezione, filtro, percorso)), params);
                } catch (PonteChiuso pc) {
                    Log.i(TAG, "ponte chiuso: " + pc.getMessage());
                    return LibraryResult.ofItemList(ImmutableList.of(
                            avviso("Apri Sonar sul telefono per accedere", pc.getMessage())), params);
                } catch (Throwable t) {
                    // Non solo IOException: anche un JSON guasto diventa un avviso in auto.
                    Log.w(TAG, "sezione '" + sezione.id + "' non leggibile", t);
                    return LibraryResult.ofItemList(ImmutableList.of(
                            avviso("Contenuto non raggiungibile", motivo(t))), params);
                }
            });
        }

        private Sezione trova(String id) {
            // Every section in the list has a non-null id, checked on load, so equals cannot fail
            // here.
            for (Sezione s : sezioni) if (s.id.equals(id)) return s;
            return null;
        }

        @Override
        public ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession session, MediaSession.ControllerInfo browser,
                List<MediaItem> items) {
            return fuoriDalMainThread.submit(() -> risolviTutte(items));
        }

        @Override
        public ListenableFuture<MediaSession.MediaItemsWithStartPosition> onSetMediaItems(
                MediaSession session, MediaSession.ControllerInfo browser,
                List<MediaItem> items, int avvio, long posizione) {
            return fuoriDalMainThread.submit(() -> {
                // Elemento solo di una lista già letta: si suona la lista intera,
                // partendo da lui.
                if (items.size() == 1) {
                    String mediaId = items.get(0).mediaId;
                    List<MediaItem> lista = listaDi(mediaId);
                    if (lista != null) {
                        int avvioLista = 0;
                        for (int k = 0; k < lista.size(); k++) {
                            if (lista.get(k).mediaId.equals(mediaId)) { avvioLista = k; break; }
                        }
                        return new MediaSession.MediaItemsWithStartPosition(
                                lista, avvioLista, C.TIME_UNSET);
                    }
                }
                List<MediaItem> risolti = risolviTutte(items);
                // Se qualche voce si è persa, indice e posizione non valgono più.
                boolean intatta = risolti.size() == items.size();
                // With an unset or no longer valid index, playback starts at the first item.
                int nuovoAvvio = intatta && avvio != C.INDEX_UNSET ? avvio : 0;
                long nuovaPosizione = intatta ? posizione
                        : C.TIME_UNSET;
                return new MediaSession.MediaItemsWithStartPosition(risolti, nuovoAvvio, nuovaPosizione);
            });
        }

        private List<MediaItem> risolviTutte(List<MediaItem> items) {
            List<MediaItem> out = new ArrayList<>();
            for (MediaItem richiesto : items) {
                // Gia' risolto da chi ci ha chiamati.
                if (richiesto.localConfiguration != null) out.add(richiesto);
                else out.addAll(risolvi(richiesto.mediaId));
            }
            return out;
        }

        /** Id di foglia → gli item giusti con l'url reale. */
        private List<MediaItem> risolvi(String id) {
            List<MediaItem> out = new ArrayList<>();
            if (id == null || id.isEmpty()) return out;
            MediaItem visto = ricordo.get(id);
            if (visto != null) { out.add(visto); return out; }
            int i = id.indexOf('/');
            // Also rejects an id that starts with '/', which would give an empty section prefix.
            if (i <= 0) {
                Log.w(TAG, "voce '" + id + "' sconosciuta: niente da suonare");
                return out;
            }
            Sezione sezione = trova(id.substring(0, i));
            String valore = id.substring(i + 1);
            try {
                // The whole section is read again without a filter just to fill ricordo. This only
                // finds ids built with '/', since those are the ones this read produces.
                if (sezione != null && sezione.figliRiproducibili()) {
                    leggi(sezione, null, null);
                    MediaItem fatto = ricordo.get(id);
                    if (fatto != null) { out.add(fatto); return out; }
                } else if (sezione != null && sezione.siApre()) {
                    // Cartella: si suonano i suoi figli riproducibili.
                    for (MediaItem figlio : leggi(sezione.figli, sezione.filtro, valore)) {
                        // Only items built by brano have a URI. Subfolders have no
                        // localConfiguration and are left out.
                        if (figlio.localConfiguration != null) out.add(figlio);
                    }
                    return out;
                }
            } catch (Exception e) {
                Log.w(TAG, "voce '" + id + "' non risolta: " + e.getMessage());
                return out;
            }
            Log.w(TAG, "voce '" + id + "' sconosciuta: niente da suonare");
            return out;
        }

        private List<MediaItem> leggi(Sezione sezione, String filtro, String valore) throws Exception {
            String base = BASE.replaceAll("/$", "");
            StringBuilder url = new StringBuilder(base)
                    .append(sezione.endpoint)
                    .append(sezione.endpoint.contains("?") ? "&" : "?")
                    .append("limit=").append(MASSIMO);
            if (filtro != null && !filtro.isEmpty() && valore != null) {
                url.append('&').append(filtro).append('=')
                        .append(URLEncoder.encode(valore, "UTF-8"));
            }
            JSONObject risposta = new JSONObject(chiedi(url.toString()));

            JSONArray voci = risposta.optJSONArray("data");

            List<MediaItem> out = new ArrayList<>();
            if (voci == null) return out;
            // Items of an unfiltered list get ids like "sezione/42", which onGetChildren and
            // risolvi split at the first '/'. Items of a filtered list get "sezione~42" instead.
            // That id has no '/', so risolvi can only play it from ricordo, and onGetChildren
            // finds no section for it.
            String separatore = valore == null ? "/" : "~";
            for (int i = 0; i < voci.length(); i++) {
                JSONObject voce = voci.optJSONObject(i);
                if (voce == null) continue;
                String idVoce = testo(voce, sezione.campoId);
                String titolo = testo(voce, sezione.campoTitolo);
                if (titolo == null) continue;
                // Voci con conteggio zero si saltano.
                if (sezione.campoConteggio != null
                        && "0".equals(numero(voce, sezione.campoConteggio))) continue;
                String sottotitolo = testo(voce, sezione.campoSottotitolo);
                String copertina = immagine(sezione, testo(voce, sezione.campoCopertina));
                String id = sezione.id + separatore + idVoce;
                MediaItem item;
                if (sezione.figliRiproducibili()) {
                    String media = testo(voce, sezione.campoMedia);
                    if (media == null) continue; // senza media non c'è niente da suonare
                    item = brano(id, titolo, sottotitolo, copertina,
                            sorgente(sezione, media));
                    ricordo.put(id, item);
                } else {
                    item = cartella(id, titolo, sottotitolo, copertina);
                }
                out.add(item);
            }
            // Si ricorda la lista per poterla suonare intera.
            if (sezione.figliRiproducibili() && !out.isEmpty()) {
                // The key is the section id, a '/', and the filter value, or nothing when there is
                // none. For example, "brani/" for the whole section and "album/7" for album 7.
                ricordaLista(sezione.id + "/" + (valore == null ? "" : valore), out);
            }
            Log.i(TAG, "sezione '" + sezione.id + (valore != null ? "/" + valore : "")
                    + "': " + out.size() + " voci");
            return out;
        }

        private String chiedi(String url) throws Exception {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try {
                con.setConnectTimeout(8_000);
                con.setReadTimeout(12_000);
                con.setRequestProperty("Accept", "application/json");
                // L'autenticazione sta nei biscotti: si riprendono dal cookie
                // store condiviso e si portano a mano.
                String biscotti = biscottiOppureNulla();
                if (biscotti != null) con.setRequestProperty("Cookie", biscotti);
                int stato = con.getResponseCode();
                // 401 and 403 become PonteChiuso. The car then shows a message asking to open the
                // app, not the technical reason.
                if (stato == 401 || stato == 403) {
                    // La sessione è scaduta (o non c'è mai stata).
                    throw new PonteChiuso("HTTP " + stato);
                }
                if (stato != 200) {
                    throw new IllegalStateException("HTTP " + stato);
                }
                StringBuilder sb = new StringBuilder();
                try (BufferedReader r = new BufferedReader(
                        new InputStreamReader(con.getInputStream()))) {
                    String riga;
                    while ((riga = r.readLine()) != null) sb.append(riga);
                }
                return sb.toString();
            } finally {
                con.disconnect();
            }
        }

        /** Url di riproduzione: via mediaVia se dichiarata, il link cosi'
         *  com'e' per le stazioni, altrimenti il contenuto dal nucleo. */
        private static String sorgente(Sezione sezione, String id) throws Exception {
            if (sezione.mediaVia != null && !sezione.mediaVia.isEmpty()) {
                String base = BASE.replaceAll("/$", "");
                return base + sezione.mediaVia + URLEncoder.encode(id, "UTF-8");
            }
            if ("stazione".equals(sezione.tipo)) return id;
            return byteDelNodo(id);
        }

        private static String biscottiOppureNulla() {
            try {
                return CookieManager.getInstance().getCookie(BASE);
            } catch (Throwable t) {
                Log.w(TAG, "cookie non leggibili, chiedo senza credenziale: " + motivo(t));
                return null;
            }
        }

        private static String byteDelNodo(String id) {
            // Contenuto di un nodo, dal nucleo.
            return BASE.replaceAll("/$", "") + "/api/nebula/storage/nodes/" + id + "/content";
        }

        /** Il link così com'è se è già un url; altrimenti via copertinaVia
         *  o dal nucleo. Niente valore → niente copertina. */
        private static String immagine(Sezione sezione, String valore) {
            if (valore == null || valore.isEmpty()) return null;
            if (valore.startsWith("http")) return valore;
            // '{}' nel modello sostituito col valore.
            if (sezione.copertinaVia == null || sezione.copertinaVia.isEmpty()) return byteDelNodo(valore);
            String base = BASE.replaceAll("/$", "");
            return base + sezione.copertinaVia.replace("{}", valore);
        }

        private static String numero(JSONObject voce, String campo) {
            return String.valueOf(voce.optInt(campo, -1));
        }

        private static String testo(JSONObject voce, String campo) {
            if (campo == null || campo.isEmpty()) return null;
            String v = voce.optString(campo, "");
            // optString returns the text "null" for a JSON null. It is treated like a missing
            // field.
            return v.isEmpty() || "null".equals(v) ? null : v;
        }

        private static final class PonteChiuso extends Exception {
            PonteChiuso(String msg) { super(msg); }
        }

        /** Voce-messaggio mostrata in auto al posto della lista. */
        private static MediaItem avviso(String testa, String sotto) {
            MediaMetadata.Builder m = new MediaMetadata.Builder()
                    .setTitle(testa)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED);
            if (sotto != null && !sotto.isEmpty()) m.setSubtitle(sotto);
            return new MediaItem.Builder().setMediaId("avviso").setMediaMetadata(m.build()).build();
        }

        /**
         * Il colpevole sta in fondo alla catena dei cause, non nel
         * ruggito in cima.
         */
        private static String motivo(Throwable t) {
            Throwable fondo = t;
            while (fondo.getCause() != null && fondo.getCause() != fondo) fondo = fondo.getCause();
            String nome = fondo.getClass().getSimpleName();
            String msg = fondo.getMessage();
            return msg == null || msg.isEmpty() ? nome : nome + ": " + msg;
        }

        private static MediaItem cartella(String id, String titolo, String sottotitolo, String copertina) {
            MediaMetadata.Builder m = new MediaMetadata.Builder()
                    .setTitle(titolo)
                    .setIsBrowsable(true)
                    .setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED);
            if (sottotitolo != null) m.setSubtitle(sottotitolo);
            if (copertina != null) m.setArtworkUri(Uri.parse(copertina));
            return new MediaItem.Builder().setMediaId(id).setMediaMetadata(m.build()).build();
        }

        private static MediaItem brano(String id, String titolo, String sottotitolo, String copertina, String media) {
            MediaMetadata.Builder m = new MediaMetadata.Builder()
                    .setTitle(titolo)
                    .setIsBrowsable(false)
                    .setIsPlayable(true)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_MUSIC);
            if (sottotitolo != null) {
                // The same text also serves as the artist, for displays that show only that field.
                m.setSubtitle(sottotitolo);
                m.setArtist(sottotitolo);
            }
            if (copertina != null) m.setArtworkUri(Uri.parse(copertina));
            return new MediaItem.Builder().setMediaId(id).setUri(media).setMediaMetadata(m.build()).build();
        }
    }
}
