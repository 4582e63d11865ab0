// Sostituto di androidx.media3, che qui nessun registro serve (vedi README).
package androidx.media3.common;

/** Attributi audio: senza renderer non c'e' niente da configurare. */
public final class AudioAttributes {
    public static final AudioAttributes DEFAULT = new AudioAttributes();

    private AudioAttributes() {}
}
