// Sostituto di androidx.media3, che qui nessun registro serve (vedi README).
package androidx.media3.session;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.List;

/** La sessione: passa le richieste di un'auto alla Callback e le voci risolte al lettore. */
public class MediaSession {

    /** Chi si collega (qui, l'auto). */
    public static final class ControllerInfo {}

    public static final class MediaItemsWithStartPosition {
        public final ImmutableList<MediaItem> mediaItems;
        public final int startIndex;
        public final long startPositionMs;

        public MediaItemsWithStartPosition(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
            this.mediaItems = ImmutableList.copyOf(mediaItems);
            this.startIndex = startIndex;
            this.startPositionMs = startPositionMs;
        }
    }

    public interface Callback {
        ListenableFuture<List<MediaItem>> onAddMediaItems(
                MediaSession mediaSession, ControllerInfo controller, List<MediaItem> mediaItems);

        ListenableFuture<MediaItemsWithStartPosition> onSetMediaItems(
                MediaSession mediaSession, ControllerInfo controller, List<MediaItem> mediaItems,
                int startIndex, long startPositionMs);
    }

    private final ExoPlayer player;
    private final Callback callback;
    private volatile boolean rilasciata;

    MediaSession(ExoPlayer player, Callback callback) {
        this.player = player;
        this.callback = callback;
    }

    public ExoPlayer getPlayer() { return player; }

    public void release() { rilasciata = true; }

    /** Un'auto aggiunge voci: la Callback le risolve, il lettore le accoda. */
    public ListenableFuture<List<MediaItem>> addMediaItems(ControllerInfo controller, List<MediaItem> mediaItems) {
        aperta();
        return Futures.transform(callback.onAddMediaItems(this, controller, mediaItems), risolte -> {
            player.addMediaItems(risolte);
            return risolte;
        }, MoreExecutors.directExecutor());
    }

    /** Un'auto imposta le voci da suonare: la Callback le risolve, il lettore le prende al posto delle sue. */
    public ListenableFuture<MediaItemsWithStartPosition> setMediaItems(
            ControllerInfo controller, List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        aperta();
        return Futures.transform(
                callback.onSetMediaItems(this, controller, mediaItems, startIndex, startPositionMs), risolte -> {
                    player.setMediaItems(risolte.mediaItems, risolte.startIndex, risolte.startPositionMs);
                    return risolte;
                }, MoreExecutors.directExecutor());
    }

    /** Una sessione rilasciata non accetta piu' richieste. */
    void aperta() {
        if (rilasciata) throw new IllegalStateException("sessione rilasciata");
    }
}
