/*
 * Acts as the car against a fake Sonar server and prints what it sees, asserting nothing. It
 * starts ServerSonar with port 0 and the data file from the gallatix.dati property, reads the
 * actual port back with porta(), and publishes that address in gallatix.base and sets the session
 * cookie there, all before the service is created. It then builds GallatixAuto through
 * Robolectric, takes its session, and walks the root, each section and the first browsable
 * non-"avviso" item of each, printing every entry. Last, it asks the session to play one entry and
 * prints the resulting queue plus the bytes read or the player error.
 */
package it.gallatix.sonar;

import android.webkit.CookieManager;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaLibraryService.MediaLibrarySession;
import androidx.media3.session.MediaSession;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import sonar.server.ServerSonar;

/**
 * L'esempio: fa la parte dell'auto e basta. Server finto sul file di dati (-Dgallatix.dati, di
 * default quello in stubs/), biscotto della sessione come lo lascia l'accesso dell'app, poi il
 * servizio creato come lo crea Android: radice, sezioni, la prima cartella di ognuna, e un brano.
 * Si avvia con: mvn -q test -Dtest=EsempioAuto [-Dgallatix.dati=percorso]
 */
@RunWith(RobolectricTestRunner.class)
public class EsempioAuto {

    private static final MediaSession.ControllerInfo AUTO = new MediaSession.ControllerInfo();

    @Test
    public void auto() throws Exception {
        ServerSonar server = new ServerSonar(0, System.getProperty("gallatix.dati", "stubs/sonar/server/dati.json"), "esempio");
        String base = "http://127.0.0.1:" + server.porta() + "/";
        System.setProperty("gallatix.base", base);
        CookieManager.getInstance().setCookie(base, "sessione=esempio");

        ServiceController<GallatixAuto> servizio = Robolectric.buildService(GallatixAuto.class).create();
        MediaLibrarySession sessione = servizio.get().onGetSession(AUTO);
        MediaItem radice = sessione.getLibraryRoot(AUTO, null).get().value;
        stampa("", radice);
        // La lista da cui suonare: la prima con una voce che si suona.
        List<MediaItem> daSuonare = null;
        for (MediaItem sezione : apri(sessione, radice, "  ")) {
            List<MediaItem> voci = apri(sessione, sezione, "    ");
            // Picks the section's first browsable entry other than the one with id "avviso"; null
            // when there is none, and then nothing deeper is opened.
            MediaItem cartella = voci.stream().filter(v -> v.mediaMetadata.isBrowsable && !"avviso".equals(v.mediaId))
                    .findFirst().orElse(null);
            // Tries the section's own list before the folder's; with no folder the same list is
            // just checked twice, which changes nothing. Opening the folder also prints its
            // children.
            for (List<MediaItem> lista : List.of(voci, cartella == null ? voci : apri(sessione, cartella, "      "))) {
                // A list qualifies when any entry carries a uri; the null check keeps the first
                // qualifying list across all sections, so later ones never replace it.
                if (daSuonare == null && lista.stream().anyMatch(v -> v.localConfiguration != null)) daSuonare = lista;
            }
        }
        if (daSuonare != null) {
            // The last entry, e.g. index 2 in a list of three.
            MediaItem scelta = daSuonare.get(daSuonare.size() - 1);
            System.out.println("suona " + scelta.mediaId);
            // Only the id is sent, as a car does; the service resolves it, so the queue printed
            // below may hold more than this one item.
            sessione.setMediaItems(AUTO, List.of(new MediaItem.Builder().setMediaId(scelta.mediaId).build()), 0, 0).get();
            ExoPlayer lettore = sessione.getPlayer();
            // With the stub player, play reads the current item at once, so bytes or error are
            // ready right after.
            lettore.play();
            System.out.println("indice corrente " + lettore.getCurrentMediaItemIndex());
            for (int i = 0; i < lettore.getMediaItemCount(); i++) {
                stampa(i == lettore.getCurrentMediaItemIndex() ? "> " : "  ", lettore.getMediaItemAt(i));
            }
            System.out.println(lettore.getPlayerError() != null ? "errore: " + lettore.getPlayerError().getMessage()
                    : "letti: " + new String(lettore.getReadBytes(), StandardCharsets.UTF_8));
        }
        servizio.destroy();
        server.ferma();
    }

    private static List<MediaItem> apri(MediaLibrarySession sessione, MediaItem cartella, String rientro) throws Exception {
        // Page 0 of size 100, with no library params.
        List<MediaItem> voci = sessione.getChildren(AUTO, cartella.mediaId, 0, 100, null).get().value;
        for (MediaItem v : voci) stampa(rientro, v);
        return voci;
    }

    private static void stampa(String rientro, MediaItem v) {
        // Prints "-" for an entry without a uri; a missing title, subtitle or artwork shows as
        // null.
        System.out.println(rientro + v.mediaId + " | " + v.mediaMetadata.title + " | " + v.mediaMetadata.subtitle
                + " | media " + (v.localConfiguration == null ? "-" : v.localConfiguration.uri)
                + " | copertina " + v.mediaMetadata.artworkUri);
    }
}
