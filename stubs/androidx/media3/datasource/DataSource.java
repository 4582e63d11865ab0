// Sostituto di androidx.media3, che qui nessun registro serve (vedi README).
package androidx.media3.datasource;

import java.io.IOException;

public interface DataSource {
    /** Apre la sorgente; la lunghezza, o -1 se non si sa. */
    long open(DataSpec dataSpec) throws IOException;

    /** Fino a length byte; -1 alla fine. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
