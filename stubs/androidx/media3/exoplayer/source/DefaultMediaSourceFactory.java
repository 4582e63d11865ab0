// Sostituto di androidx.media3, che qui nessun registro serve (vedi README).
package androidx.media3.exoplayer.source;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Apre le voci con la catena di sorgenti data. Niente decodifica: se ne leggono solo i byte. */
public final class DefaultMediaSourceFactory {
    private final DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /** I byte della voce, letti fino in fondo. */
    public byte[] leggi(MediaItem voce) throws IOException {
        DataSource sorgente = dataSourceFactory.createDataSource();
        try {
            sorgente.open(new DataSpec(voce.localConfiguration.uri));
            ByteArrayOutputStream letti = new ByteArrayOutputStream();
            byte[] pezzo = new byte[8192];
            for (int n; (n = sorgente.read(pezzo, 0, pezzo.length)) != -1; ) letti.write(pezzo, 0, n);
            return letti.toByteArray();
        } finally {
            sorgente.close();
        }
    }
}
