/*
 * Lets Glide take an InputStream as its model and pass it through unchanged as the data.
 * buildLoadData keys the cache on the stream object and returns a fetcher that hands the same
 * stream straight to Glide's callback. StreamFactory is the factory registered with Glide to
 * create loaders, and handles accepts every stream.
 */
package com.jalrorix.tools;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import java.io.InputStream;

public class StreamResourceLoader implements ModelLoader<InputStream, InputStream> {
    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(InputStream inputStream, int i, int i1, Options options) {
        // The requested width, height and options are ignored. ObjectKey relies on the stream's
        // equals and hashCode, which InputStream does not override, so only the very same stream
        // object maps to the same cache key.
        return new ModelLoader.LoadData<>(new ObjectKey(inputStream), new DrawableDataFetcher(inputStream));
    }

    @Override
    public boolean handles(InputStream inputStream) {
        // Returns true for every stream, so this loader never declines a model.
        return true;
    }

    public static class DrawableDataFetcher implements DataFetcher<InputStream> {
        private InputStream data;

        public DrawableDataFetcher(InputStream data) {
            this.data = data;
        }

        @Override
        public void loadData(Priority priority, DataFetcher.DataCallback<? super InputStream> callback) {
            // Delivers the stream at once on the calling thread without reading from it.
            callback.onDataReady(data);
        }

        @Override
        public void cleanup() {
        }

        @Override
        public void cancel() {
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            // LOCAL tells Glide the data came from the device rather than from the network.
            return DataSource.LOCAL;
        }
    }

    public static class StreamFactory implements ModelLoaderFactory<InputStream, InputStream> {
        @Override
        public ModelLoader<InputStream, InputStream> build(MultiModelLoaderFactory o) {
            // The loader keeps no state, so a fresh instance per build is enough and teardown has
            // nothing to release.
            return new StreamResourceLoader();
        }

        @Override
        public void teardown() {

        }
    }

}
