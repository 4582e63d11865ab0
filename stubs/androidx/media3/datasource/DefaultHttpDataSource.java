// Sostituto di androidx.media3, che qui nessun registro serve (vedi README).
package androidx.media3.datasource;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** GET HTTP vero, con le intestazioni del DataSpec, lo user agent e i tempi della Factory. */
public final class DefaultHttpDataSource implements DataSource {

    public static final class Factory implements DataSource.Factory {
        private boolean allowCrossProtocolRedirects;
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;
        private String userAgent;

        public Factory setAllowCrossProtocolRedirects(boolean allow) { allowCrossProtocolRedirects = allow; return this; }
        public Factory setConnectTimeoutMs(int ms) { connectTimeoutMs = ms; return this; }
        public Factory setReadTimeoutMs(int ms) { readTimeoutMs = ms; return this; }
        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }

        @Override
        public DefaultHttpDataSource createDataSource() { return new DefaultHttpDataSource(this); }
    }

    private final Factory impostazioni;
    private HttpURLConnection connessione;
    private InputStream flusso;

    private DefaultHttpDataSource(Factory impostazioni) { this.impostazioni = impostazioni; }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        URL url = new URL(dataSpec.uri.toString());
        for (int salti = 0; ; salti++) {
            connessione = (HttpURLConnection) url.openConnection();
            connessione.setConnectTimeout(impostazioni.connectTimeoutMs);
            connessione.setReadTimeout(impostazioni.readTimeoutMs);
            if (impostazioni.userAgent != null) connessione.setRequestProperty("User-Agent", impostazioni.userAgent);
            dataSpec.httpRequestHeaders.forEach(connessione::setRequestProperty);
            // Coi rinvii tra protocolli permessi si seguono tutti qui, ognuno con le intestazioni del DataSpec;
            // senza, li segue HttpURLConnection, solo nello stesso protocollo.
            connessione.setInstanceFollowRedirects(!impostazioni.allowCrossProtocolRedirects);
            int stato = connessione.getResponseCode();
            String dove = connessione.getHeaderField("Location");
            if (stato / 100 == 3 && dove != null && impostazioni.allowCrossProtocolRedirects && salti < 20) {
                connessione.disconnect();
                url = new URL(url, dove);
                continue;
            }
            if (stato / 100 != 2) {
                close();
                // A plain IOException here, with the URL appended; media3 throws
                // HttpDataSource.InvalidResponseCodeException, whose message is just "Response
                // code: " plus the code.
                throw new IOException("Response code: " + stato + " (" + url + ")");
            }
            flusso = connessione.getInputStream();
            return connessione.getContentLengthLong();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        return flusso.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        try {
            if (flusso != null) flusso.close();
        } finally {
            if (connessione != null) connessione.disconnect();
            flusso = null;
            connessione = null;
        }
    }
}
