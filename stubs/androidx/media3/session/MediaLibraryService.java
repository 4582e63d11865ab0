// Sostituto di androidx.media3, che qui nessun registro serve (vedi README).
package androidx.media3.session;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;

import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ListenableFuture;

/** Servizio di libreria: l'auto (qui nello stesso processo) prende la sessione da onGetSession. */
public abstract class MediaLibraryService extends Service {

    public abstract MediaLibrarySession onGetSession(MediaSession.ControllerInfo controllerInfo);

    /** Nessun binder: nessuna auto fuori dal processo. */
    @Override
    public IBinder onBind(Intent intent) { return null; }

    public static final class LibraryParams {}

    public static final class MediaLibrarySession extends MediaSession {

        public interface Callback extends MediaSession.Callback {
            ListenableFuture<LibraryResult<MediaItem>> onGetLibraryRoot(
                    MediaLibrarySession session, MediaSession.ControllerInfo browser, LibraryParams params);

            ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> onGetChildren(
                    MediaLibrarySession session, MediaSession.ControllerInfo browser, String parentId,
                    int page, int pageSize, LibraryParams params);
        }

        public static final class Builder {
            private final ExoPlayer player;
            private final Callback callback;

            /**
             * The service argument is ignored here; media3 uses it as the session's context.
             */
            public Builder(MediaLibraryService service, ExoPlayer player, Callback callback) {
                this.player = player;
                this.callback = callback;
            }

            public MediaLibrarySession build() { return new MediaLibrarySession(player, callback); }
        }

        private final Callback callback;

        private MediaLibrarySession(ExoPlayer player, Callback callback) {
            super(player, callback);
            this.callback = callback;
        }

        /** L'auto chiede la radice dell'albero. */
        public ListenableFuture<LibraryResult<MediaItem>> getLibraryRoot(
                MediaSession.ControllerInfo browser, LibraryParams params) {
            // media3's session has no such public call; a browser reaches onGetLibraryRoot through
            // MediaBrowser, while here the callback runs directly in the caller.
            aperta();
            return callback.onGetLibraryRoot(this, browser, params);
        }

        /** L'auto apre una voce dell'albero. */
        public ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> getChildren(
                MediaSession.ControllerInfo browser, String parentId, int page, int pageSize, LibraryParams params) {
            aperta();
            return callback.onGetChildren(this, browser, parentId, page, pageSize, params);
        }
    }
}
