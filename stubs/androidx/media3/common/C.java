// Sostituto di androidx.media3, che qui nessun registro serve (vedi README).
package androidx.media3.common;

public final class C {
    /** Tempo non impostato. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** Indice non impostato. */
    public static final int INDEX_UNSET = -1;

    private C() {}
}
