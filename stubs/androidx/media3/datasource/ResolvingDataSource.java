// Sostituto di androidx.media3, che qui nessun registro serve (vedi README).
package androidx.media3.datasource;

import java.io.IOException;

/** Passa ogni DataSpec dal Resolver prima di aprirlo con la sorgente di sotto. */
public final class ResolvingDataSource implements DataSource {

    /**
     * Only resolveDataSpec here; media3's Resolver also has resolveReportedUri, a default method
     * returning the uri unchanged.
     */
    public interface Resolver {
        DataSpec resolveDataSpec(DataSpec dataSpec) throws IOException;
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstreamFactory;
        private final Resolver resolver;

        public Factory(DataSource.Factory upstreamFactory, Resolver resolver) {
            this.upstreamFactory = upstreamFactory;
            this.resolver = resolver;
        }

        @Override
        public ResolvingDataSource createDataSource() {
            return new ResolvingDataSource(upstreamFactory.createDataSource(), resolver);
        }
    }

    private final DataSource sotto;
    private final Resolver resolver;

    private ResolvingDataSource(DataSource sotto, Resolver resolver) {
        this.sotto = sotto;
        this.resolver = resolver;
    }

    @Override public long open(DataSpec dataSpec) throws IOException { return sotto.open(resolver.resolveDataSpec(dataSpec)); }
    @Override public int read(byte[] buffer, int offset, int length) throws IOException { return sotto.read(buffer, offset, length); }
    @Override public void close() throws IOException { sotto.close(); }
}
