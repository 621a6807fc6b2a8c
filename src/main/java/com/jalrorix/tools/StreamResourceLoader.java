package com.jalrorix.tools;

import com.bumptech.glide.Priority;
import com.bumptech.glide.d.c;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.a.b;
import com.bumptech.glide.load.b.m;
import com.bumptech.glide.load.b.n;
import com.bumptech.glide.load.b.q;
import com.bumptech.glide.load.f;

import java.io.InputStream;

public class StreamResourceLoader implements m<InputStream, InputStream> {
    @Override
    public m.a_2<InputStream> buildLoadData(InputStream inputStream, int i, int i1, f options) {
        return new m.a_2<>(new c(inputStream), new DrawableDataFetcher(inputStream));
    }

    @Override
    public boolean handles(InputStream inputStream) {
        return true;
    }

    public static class DrawableDataFetcher implements b<InputStream> {
        private InputStream data;

        public DrawableDataFetcher(InputStream data) {
            this.data = data;
        }

        @Override
        public void loadData(Priority priority, b.a_2<? super InputStream> callback) {
            callback.a(data);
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
            return DataSource.LOCAL;
        }
    }

    public static class StreamFactory implements n<InputStream, InputStream> {
        @Override
        public m<InputStream, InputStream> build(q o) {
            return new StreamResourceLoader();
        }

        @Override
        public void teardown() {

        }
    }

}
