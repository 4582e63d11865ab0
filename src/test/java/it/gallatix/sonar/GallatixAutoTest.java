/*
 * Checks GallatixAuto as a car sees it, under Robolectric, against a ServerSonar started on BASE's
 * port. Before each test a fresh server gets the shared data file, the cookie "sessione=prova" is
 * set for BASE, and the service is created and its session taken; after each, the service is
 * destroyed and the server stopped. BASE is fixed once per JVM from gallatix.base, so server,
 * cookies and expected URLs share one address. The tests cover section order, dropped incomplete
 * entries, warning items for login and server failures, id resolution on add and set, the six
 * remembered lists, and which requests carry the cookie.
 */
package it.gallatix.sonar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.webkit.CookieManager;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaLibraryService.MediaLibrarySession;
import androidx.media3.session.MediaSession;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import sonar.server.ServerSonar;

/** L'auto si collega a GallatixAuto, creato come lo crea Android, col server finto di Sonar dietro BASE. */
@RunWith(RobolectricTestRunner.class)
public class GallatixAutoTest {

    /** BASE si legge una volta sola: si fissa prima che GallatixAuto sia caricato. */
    private static final String BASE = base();
    /**
     * Path relative to the working directory; tests that need other data write a temp file and
     * restart the server through server(dati).
     */
    private static final String DATI = "stubs/sonar/server/dati.json";
    /**
     * Prefix of the node URLs the service builds, e.g. NODI + "n1/content" for node n1.
     */
    private static final String NODI = BASE + "api/nebula/storage/nodes/";
    /**
     * One controller, reused as the car in every call.
     */
    private static final MediaSession.ControllerInfo AUTO = new MediaSession.ControllerInfo();

    private ServerSonar server;
    private ServiceController<GallatixAuto> servizio;
    private MediaLibrarySession sessione;

    /**
     * If gallatix.base is unset, a ServerSocket on port 0 lets the system pick a free port, and
     * closing it at once leaves that port for ServerSonar to bind later; a value already set, for
     * instance by EsempioAuto in the same JVM, is kept as is.
     */
    private static String base() {
        if (System.getProperty("gallatix.base") == null) {
            try (ServerSocket libera = new ServerSocket(0)) {
                System.setProperty("gallatix.base", "http://127.0.0.1:" + libera.getLocalPort() + "/");
            } catch (Exception e) {
                // A checked exception cannot leave a static field initializer, so it is wrapped.
                throw new IllegalStateException(e);
            }
        }
        return System.getProperty("gallatix.base");
    }

    @Before
    public void avvia() throws Exception {
        // Server first, so it is already listening when the service is created.
        server(DATI);
        // The value matches the "prova" given to ServerSonar; other values are used below to get
        // 401 and 403.
        CookieManager.getInstance().setCookie(BASE, "sessione=prova");
        servizio = Robolectric.buildService(GallatixAuto.class).create();
        sessione = servizio.get().onGetSession(AUTO);
    }

    @After
    public void ferma() {
        servizio.destroy();
        server.ferma();
    }

    private void server(String dati) throws Exception {
        // Stops the previous server so a test can restart on the same port with different data.
        if (server != null) server.ferma();
        // The port comes from BASE, so URLs the service builds on BASE reach this server.
        server = new ServerSonar(URI.create(BASE).getPort(), dati, "prova");
    }

    private List<MediaItem> apri(String id) throws Exception {
        // Page 0 with up to 100 entries, no library params.
        return sessione.getChildren(AUTO, id, 0, 100, null).get().value;
    }

    private static List<String> ids(List<MediaItem> voci) {
        List<String> out = new ArrayList<>();
        for (MediaItem v : voci) out.add(v.mediaId);
        return out;
    }

    /**
     * Entries carrying only an id, as a car sends them for the service to resolve.
     */
    private static List<MediaItem> chiesti(String... ids) {
        List<MediaItem> out = new ArrayList<>();
        for (String id : ids) out.add(new MediaItem.Builder().setMediaId(id).build());
        return out;
    }

    private static List<String> coda(ExoPlayer lettore) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lettore.getMediaItemCount(); i++) out.add(lettore.getMediaItemAt(i).mediaId);
        return out;
    }

    /**
     * Fails unless the list has exactly one entry, and returns its "title | subtitle", e.g. "Apri
     * Sonar sul telefono per accedere | HTTP 401".
     */
    private static String avviso(List<MediaItem> voci) {
        assertEquals(1, voci.size());
        return voci.get(0).mediaMetadata.title + " | " + voci.get(0).mediaMetadata.subtitle;
    }

    @Test
    public void avvioConsegnaLaSessioneEChiusuraLaRilascia() throws Exception {
        assertTrue(sessione.getPlayer() != null);
        assertEquals("Sonar", sessione.getLibraryRoot(AUTO, null).get().value.mediaMetadata.title);
        // After this destroy, getChildren must throw IllegalStateException and onGetSession must
        // give null.
        servizio.destroy();
        try {
            apri("brani");
            fail("la sessione doveva essere rilasciata");
        } catch (IllegalStateException atteso) {
            assertNull(servizio.get().onGetSession(AUTO));
        }
    }

    @Test
    public void radiceESezioniInOrdine() throws Exception {
        MediaItem radice = sessione.getLibraryRoot(AUTO, null).get().value;
        assertTrue(radice.mediaMetadata.isBrowsable);
        List<MediaItem> sezioni = apri(radice.mediaId);
        // Sections must come in this fixed order.
        assertEquals(List.of("brani", "album", "radio"), ids(sezioni));
        assertEquals("Album", sezioni.get(1).mediaMetadata.title);
    }

    @Test
    public void sezioneSaltaLeVociVuoteEDaUrlReali() throws Exception {
        // b4 senza titolo, b5 senza media; l'album a3 ha zero brani.
        List<MediaItem> brani = apri("brani");
        assertEquals(List.of("brani/b1", "brani/b2", "brani/b3"), ids(brani));
        MediaItem b1 = brani.get(0);
        assertEquals("Alba sul lago", b1.mediaMetadata.title);
        assertEquals("Coro Alpino", b1.mediaMetadata.subtitle);
        assertEquals("Coro Alpino", b1.mediaMetadata.artist);
        assertTrue(b1.mediaMetadata.isPlayable);
        // Media and cover URLs are built from node ids under NODI: node n1 gives NODI +
        // "n1/content", cover c1 gives NODI + "c1/content".
        assertEquals(NODI + "n1/content", b1.localConfiguration.uri.toString());
        assertEquals(NODI + "c1/content", b1.mediaMetadata.artworkUri.toString());
        // b3 has no cover, so its artwork stays null.
        assertNull(brani.get(2).mediaMetadata.artworkUri);

        List<MediaItem> album = apri("album");
        assertEquals(List.of("album/a1", "album/a2"), ids(album));
        assertTrue(album.get(0).mediaMetadata.isBrowsable);
        // Albums are folders: browsable, without a uri, with a cover under BASE +
        // "api/album/<id>/copertina".
        assertNull(album.get(0).localConfiguration);
        assertEquals(BASE + "api/album/a1/copertina", album.get(0).mediaMetadata.artworkUri.toString());

        List<MediaItem> radio = apri("radio");
        String altro = "http://localhost:" + server.porta() + "/";
        assertEquals(altro + "radio/r1", radio.get(0).localConfiguration.uri.toString());
        assertEquals(altro + "loghi/r1.png", radio.get(0).mediaMetadata.artworkUri.toString());
    }

    @Test
    public void cartellaApreISuoiFigliFiltrati() throws Exception {
        List<MediaItem> tracce = apri("album/a1");
        // Tracks inside a folder get ids "album~" plus the track id, unlike the "album/" prefix of
        // folders, and take the album's cover.
        assertEquals(List.of("album~b1", "album~b2"), ids(tracce));
        assertEquals(BASE + "api/brani/ascolta/b1", tracce.get(0).localConfiguration.uri.toString());
        assertEquals(BASE + "api/album/a1/copertina", tracce.get(0).mediaMetadata.artworkUri.toString());
        // An album with no tracks and an unknown id both give an empty list, not a warning.
        assertEquals(List.of(), apri("album/nessuno"));
        assertEquals(List.of(), apri("ignota"));
    }

    @Test
    public void cattiveNotizieInAuto() throws Exception {
        // No cookie gives the login warning with HTTP 401; a wrong session value gives HTTP 403.
        CookieManager.getInstance().removeAllCookies(null);
        assertEquals("Apri Sonar sul telefono per accedere | HTTP 401", avviso(apri("brani")));
        CookieManager.getInstance().setCookie(BASE, "sessione=scaduta");
        assertEquals("Apri Sonar sul telefono per accedere | HTTP 403", avviso(apri("album/a1")));

        CookieManager.getInstance().setCookie(BASE, "sessione=prova");
        File guasti = File.createTempFile("guasti", ".json");
        // Malformed JSON for /api/brani gives a JSONException warning, /api/album, absent from
        // this data, gives HTTP 404, and a stopped server gives ConnectException; each subtitle
        // starts with the exception's simple name.
        Files.write(guasti.toPath(), "{\"/api/brani\": \"non json\"}".getBytes(StandardCharsets.UTF_8));
        server(guasti.getPath());
        assertTrue(avviso(apri("brani")).startsWith("Contenuto non raggiungibile | JSONException"));
        assertEquals("Contenuto non raggiungibile | IllegalStateException: HTTP 404", avviso(apri("album")));
        server.ferma();
        assertTrue(avviso(apri("radio")).startsWith("Contenuto non raggiungibile | ConnectException"));
    }

    @Test
    public void aggiuntaRisolveOgniId() throws Exception {
        // Reading album/a1 first is what lets "album~b2" be resolved from memory.
        apri("album/a1");
        List<MediaItem> risolte = sessione.addMediaItems(AUTO,
                chiesti("album~b2", "brani/b3", "album/a2", "sconosciuta", "brani/b9")).get();
        // ricordata, riletta dalla sua sezione, i brani di una cartella; le ignote non danno nulla
        assertEquals(List.of("album~b2", "brani/b3", "album~b3"), ids(risolte));
        // b3, re-read from its section, gets the URL of its node n3.
        assertEquals(NODI + "n3/content", risolte.get(1).localConfiguration.uri.toString());
        // The player starts empty, so its queue equals the resolved list.
        assertEquals(ids(risolte), coda(sessione.getPlayer()));
    }

    @Test
    public void unaVoceDiUnaListaLettaSuonaLaListaIntera() throws Exception {
        apri("brani");
        ExoPlayer lettore = sessione.getPlayer();
        // One id from a list already read expands to that whole list, with the index moved to the
        // id's position 1 and no start position.
        sessione.setMediaItems(AUTO, chiesti("brani/b2"), 0, 0).get();
        assertEquals(List.of("brani/b1", "brani/b2", "brani/b3"), coda(lettore));
        assertEquals(1, lettore.getCurrentMediaItemIndex());
        assertEquals(C.TIME_UNSET, lettore.getCurrentPosition());

        // When every requested id resolves, list, index and position are kept as sent.
        sessione.setMediaItems(AUTO, chiesti("brani/b1", "brani/b3"), 1, 5_000).get();
        assertEquals(List.of("brani/b1", "brani/b3"), coda(lettore));
        assertEquals(1, lettore.getCurrentMediaItemIndex());
        assertEquals(5_000, lettore.getCurrentPosition());

        // una voce persa: indice e posizione non valgono piu'
        sessione.setMediaItems(AUTO, chiesti("brani/b1", "nulla", "brani/b3"), 2, 5_000).get();
        assertEquals(List.of("brani/b1", "brani/b3"), coda(lettore));
        // Index falls back to 0 and position to TIME_UNSET.
        assertEquals(0, lettore.getCurrentMediaItemIndex());
        assertEquals(C.TIME_UNSET, lettore.getCurrentPosition());
    }

    @Test
    public void siTengonoSoloLeSeiListePiuRecenti() throws Exception {
        List<String> brani = new ArrayList<>();
        // Seven albums a1..a7, each with two tracks xN and yN.
        for (int i = 1; i <= 7; i++) {
            brani.add(String.format("{\"id\":\"x%d\",\"titolo\":\"X\",\"album\":\"a%d\"},"
                    + "{\"id\":\"y%d\",\"titolo\":\"Y\",\"album\":\"a%d\"}", i, i, i, i));
        }
        File dati = File.createTempFile("liste", ".json");
        Files.write(dati.toPath(), ("{\"/api/brani\": [" + String.join(",", brani) + "]}").getBytes(StandardCharsets.UTF_8));
        server(dati.getPath());
        // Opening all seven pushes a1's list out of the six kept.
        for (int i = 1; i <= 7; i++) apri("album/a" + i);
        ExoPlayer lettore = sessione.getPlayer();
        sessione.setMediaItems(AUTO, chiesti("album~y7"), 0, 0).get();
        // y7 comes from a7's list, still kept, so that whole list is queued.
        assertEquals(List.of("album~x7", "album~y7"), coda(lettore));
        // la lista del primo album e' uscita: resta la voce sola, ricordata
        sessione.setMediaItems(AUTO, chiesti("album~y1"), 0, 0).get();
        assertEquals(List.of("album~y1"), coda(lettore));
    }

    @Test
    public void ilLettorePortaIBiscottiSoloVersoBase() throws Exception {
        // Reading radio first makes radio/r1 resolvable.
        apri("radio");
        ExoPlayer lettore = sessione.getPlayer();
        sessione.setMediaItems(AUTO, chiesti("brani/b1", "radio/r1"), 0, 0).get();
        lettore.play();
        // With the stub player, play reads the current item at once; the fake server answers with
        // text naming the item.
        assertEquals("audio: Alba sul lago", new String(lettore.getReadBytes(), StandardCharsets.UTF_8));
        // server.richieste records each request and whether the cookie went with it.
        assertTrue(server.richieste.contains("GET /api/nebula/storage/nodes/n1/content con biscotto"));

        // BASE rinvia il brano a un altro host: il biscotto resta a BASE
        sessione.setMediaItems(AUTO, chiesti("brani/b3"), 0, 0).get();
        lettore.play();
        assertEquals("audio: Tramonto in piazza", new String(lettore.getReadBytes(), StandardCharsets.UTF_8));
        assertTrue(server.richieste.contains("GET /deposito/n3 senza biscotto"));

        sessione.setMediaItems(AUTO, chiesti("brani/b1", "radio/r1"), 1, 0).get();
        lettore.play();
        // Index 1 starts on the radio entry, whose host is not BASE's, so no cookie goes with it.
        assertEquals("flusso: Radio Valle", new String(lettore.getReadBytes(), StandardCharsets.UTF_8));
        assertTrue(server.richieste.contains("GET /radio/r1 senza biscotto"));

        CookieManager.getInstance().removeAllCookies(null);
        sessione.setMediaItems(AUTO, chiesti("brani/b1"), 0, 0).get();
        lettore.play();
        // Without cookies the node URL answers 401, surfaced as the data source's "Response code"
        // error.
        assertTrue(lettore.getPlayerError().getMessage().startsWith("Response code: 401"));
    }
}
