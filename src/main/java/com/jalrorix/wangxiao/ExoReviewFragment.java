package com.jalrorix.wangxiao;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.exoplayer.lib.ExoPlayerFragment;
import com.google.android.exoplayer.lib.PlayControlView;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.jalrorix.util.Logger;
import com.jalrorix.util.network.NetWorkHelper;
import com.jalrorix.videocache.VideoCacheListener;
import com.jalrorix.videocache.VideoCacheProxy;
import com.jalrorix.videocache.VideoCacheUtils;

import java.io.File;

/**
 * ExoPlayer fragment for ReviewActivity that can play through a local video cache proxy. It
 * filters user seeks against the activity's state. newInstance stores the uri, title and seek time
 * in the fragment arguments. buildMediaSource uses the proxy URL while a proxy is present, and a
 * player error releases the proxy so that later builds fall back to the original URL.
 */
public class ExoReviewFragment extends ExoPlayerFragment {
    /**
     * Cast in onCreate, so the host must be a ReviewActivity or a ClassCastException is thrown.
     */
    ReviewActivity activity;
    private VideoCacheProxy proxy;
    private VideoCacheListener cacheListener;

    public static ExoPlayerFragment newInstance(Uri uri, String title, int seekTime) {
        ExoReviewFragment fragment = new ExoReviewFragment();
        Bundle args = new Bundle();
        args.putString("uri", uri.toString());
        args.putString("title", title);
        args.putInt("seekTime", seekTime);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (ReviewActivity) getActivity();
        // Obtained once per fragment; it becomes null after a player error.
        proxy = VideoCacheUtils.getProxy(activity);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        simpleExoPlayerView.getController().setSeekListener(new PlayControlView.SeekListener() {
            @Override
            public void seekTo(long seekTime) {
                // A seek is dropped while the activity reports one already in progress, or while
                // it is in the stage named by this string.
                if (activity.isSeeking) {
                    return;
                }
                if (activity.isCurrentStage("中断答题中")) {
                    return;
                }
                // The activity is marked as seeking before the player moves.
                activity.setIsSeeking();
                doSeek(seekTime);
            }
        });
    }

    private void doSeek(long seekTime) {
        Logger.d("尝试seekTo: " + seekTime);
        player.seekTo(seekTime);
    }

    @Override
    protected MediaSource buildMediaSource() {
        String url;
        // Plays through the caching proxy when there is one. The listener from an earlier build is
        // unregistered before a new one is registered for the source URL.
        if (proxy != null) {
            url = proxy.getProxyUrl(uri.toString());
            unregisterCacheListener();
            cacheListener = new VideoCacheListener() {
                @Override
                public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
                    Logger.d("percentsAvailable: " + percentsAvailable);
                }

                @Override
                public void onContentLength(long contentLength) {

                }
            };
            proxy.registerCacheListener(cacheListener, uri.toString());
        } else {
            url = uri.toString();
        }
        // HTTP source using the app's user agent, the shared bandwidth meter and default timeouts;
        // the final true allows redirects across protocols.
        DataSource.Factory mediaDataSourceFactory = new DefaultHttpDataSourceFactory(NetWorkHelper.getInstance().getUa(),
                bandwidthMeter,
                DefaultHttpDataSource.DEFAULT_CONNECT_TIMEOUT_MILLIS,
                DefaultHttpDataSource.DEFAULT_READ_TIMEOUT_MILLIS, true);
        // The default factory wraps the HTTP factory, so non-network URIs can be opened as well as
        // the proxy or remote URL.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(activity, null, mediaDataSourceFactory);
        return new ExtractorMediaSource(Uri.parse(url), dataSourceFactory, new DefaultExtractorsFactory(),
                mainHandler, eventLogger);
    }

    /**
     * The listener is unregistered before the proxy is set to null, because
     * unregisterCacheListener needs the proxy; with proxy null, the next buildMediaSource plays
     * the URI directly.
     */
    @Override
    public void onPlayerError(ExoPlaybackException e) {
        super.onPlayerError(e);
        Logger.e(e, "onPlayerError");
        unregisterCacheListener();
        VideoCacheUtils.releaseProxy();
        proxy = null;
    }

    @Override
    public void onDestroy() {
        // The listener is removed before the base class tears down the player.
        unregisterCacheListener();
        super.onDestroy();
    }

    /**
     * The field is cleared even when there is no proxy, so a stale listener is never unregistered
     * twice.
     */
    private void unregisterCacheListener() {
        if (proxy != null && cacheListener != null) {
            proxy.unregisterCacheListener(cacheListener);
        }
        cacheListener = null;
    }
}
