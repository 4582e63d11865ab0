// Sostituto di androidx.media3, che qui nessun registro serve (vedi README).
package androidx.media3.common;

import android.net.Uri;

/**
 * Keeps only a few of media3's fields and, unlike the library class, does not override equals or
 * hashCode.
 */
public final class MediaMetadata {
    public static final int MEDIA_TYPE_MUSIC = 1;
    public static final int MEDIA_TYPE_FOLDER_MIXED = 20;

    public final CharSequence title;
    public final CharSequence subtitle;
    public final CharSequence artist;
    public final Uri artworkUri;
    public final Boolean isBrowsable;
    public final Boolean isPlayable;
    public final Integer mediaType;

    private MediaMetadata(Builder b) {
        title = b.title;
        subtitle = b.subtitle;
        artist = b.artist;
        artworkUri = b.artworkUri;
        isBrowsable = b.isBrowsable;
        isPlayable = b.isPlayable;
        mediaType = b.mediaType;
    }

    public static final class Builder {
        private CharSequence title, subtitle, artist;
        private Uri artworkUri;
        private Boolean isBrowsable, isPlayable;
        private Integer mediaType;

        public Builder setTitle(CharSequence title) { this.title = title; return this; }
        public Builder setSubtitle(CharSequence subtitle) { this.subtitle = subtitle; return this; }
        public Builder setArtist(CharSequence artist) { this.artist = artist; return this; }
        public Builder setArtworkUri(Uri artworkUri) { this.artworkUri = artworkUri; return this; }
        public Builder setIsBrowsable(Boolean isBrowsable) { this.isBrowsable = isBrowsable; return this; }
        public Builder setIsPlayable(Boolean isPlayable) { this.isPlayable = isPlayable; return this; }
        public Builder setMediaType(Integer mediaType) { this.mediaType = mediaType; return this; }

        public MediaMetadata build() { return new MediaMetadata(this); }
    }
}
