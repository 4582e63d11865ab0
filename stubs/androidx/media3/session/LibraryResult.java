// Sostituto di androidx.media3, che qui nessun registro serve (vedi README).
package androidx.media3.session;

import androidx.media3.common.MediaItem;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Has no resultCode, unlike media3's LibraryResult, which also reports success or an error code.
 */
public final class LibraryResult<V> {
    public final V value;
    public final MediaLibraryService.LibraryParams params;

    private LibraryResult(V value, MediaLibraryService.LibraryParams params) {
        this.value = value;
        this.params = params;
    }

    public static LibraryResult<MediaItem> ofItem(MediaItem item, MediaLibraryService.LibraryParams params) {
        return new LibraryResult<>(item, params);
    }

    public static LibraryResult<ImmutableList<MediaItem>> ofItemList(
            List<MediaItem> items, MediaLibraryService.LibraryParams params) {
        return new LibraryResult<>(ImmutableList.copyOf(items), params);
    }
}
