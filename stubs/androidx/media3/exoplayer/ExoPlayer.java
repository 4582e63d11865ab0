// Sostituto di androidx.media3, che qui nessun registro serve (vedi README).
// Nessun renderer: play() apre la voce corrente con la catena di sorgenti e ne legge i byte.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ExoPlayer {

    public static final class Builder {
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context) {}

        /**
         * Both settings are ignored here, unlike media3, where they control audio focus and
         * pausing when output becomes noisy.
         */
        public Builder setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus) { return this; }
        public Builder setHandleAudioBecomingNoisy(boolean handleAudioBecomingNoisy) { return this; }
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() { return new ExoPlayer(mediaSourceFactory); }
    }

    private final DefaultMediaSourceFactory fabbrica;
    private final List<MediaItem> voci = new ArrayList<>();
    private int corrente;
    private long posizione;
    private byte[] letti;
    private IOException errore;
    private boolean rilasciato;

    private ExoPlayer(DefaultMediaSourceFactory fabbrica) { this.fabbrica = fabbrica; }

    public synchronized void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        voci.clear();
        voci.addAll(mediaItems);
        // Stored without checks, unlike media3, which throws IllegalSeekPositionException for a
        // start index outside a non-empty list.
        corrente = startIndex;
        posizione = startPositionMs;
    }

    public synchronized void addMediaItems(List<MediaItem> mediaItems) { voci.addAll(mediaItems); }

    public synchronized int getMediaItemCount() { return voci.size(); }
    public synchronized MediaItem getMediaItemAt(int index) { return voci.get(index); }
    public synchronized int getCurrentMediaItemIndex() { return corrente; }
    public synchronized long getCurrentPosition() { return posizione; }

    /** Apre e legge la voce corrente; dopo, i byte letti o l'errore. */
    public synchronized void play() {
        if (rilasciato || corrente >= voci.size()) return;
        letti = null;
        errore = null;
        try {
            letti = fabbrica.leggi(voci.get(corrente));
        } catch (IOException e) {
            errore = e;
        }
    }

    /** Solo nel sostituto: i byte che l'ultimo play ha letto. */
    public synchronized byte[] getReadBytes() { return letti; }
    public synchronized IOException getPlayerError() { return errore; }

    public synchronized void release() {
        rilasciato = true;
        voci.clear();
    }
}
