// Sostituto di androidx.media3, che qui nessun registro serve (vedi README).
package androidx.media3.datasource;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Cosa aprire: l'uri e le intestazioni HTTP da mandare. */
public final class DataSpec {
    public final Uri uri;
    public final Map<String, String> httpRequestHeaders;

    public DataSpec(Uri uri) { this(uri, Collections.emptyMap()); }

    private DataSpec(Uri uri, Map<String, String> httpRequestHeaders) {
        this.uri = uri;
        this.httpRequestHeaders = Collections.unmodifiableMap(httpRequestHeaders);
    }

    public DataSpec withUri(Uri uri) { return new DataSpec(uri, httpRequestHeaders); }

    public DataSpec withAdditionalHeaders(Map<String, String> additionalHttpRequestHeaders) {
        Map<String, String> tutte = new HashMap<>(httpRequestHeaders);
        tutte.putAll(additionalHttpRequestHeaders);
        return new DataSpec(uri, tutte);
    }
}
