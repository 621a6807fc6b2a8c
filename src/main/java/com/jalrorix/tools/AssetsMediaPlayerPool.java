/*
 * Holds one MediaPlayer per asset path in an insertion-ordered map, so several asset sounds can
 * play together. play opens the asset and prepares it asynchronously. The Track's own listeners
 * then start it, replay it for the remaining repeats, and ask the pool to remove it when the
 * repeats run out or an error comes. Every removal goes through remove, which takes the track out
 * of the map and releases its player.
 */
package com.jalrorix.tools;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.jalrorix.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays asset sound files (e.g. background music "wx_bg_music/xxx.mp3"), one MediaPlayer per
 * file, several at once. A file is named either by its asset path or by the part after the last
 * "/" (stop("xxx.mp3") stops "wx_bg_music/xxx.mp3"). Call from the main thread.
 */
public class AssetsMediaPlayerPool {

    private static final String TAG = "AssetsMediaPlayerPool";

    /**
     * Keyed by the exact path given to play. A track is in here from a successful prepareAsync
     * until remove, and that presence is what isPlaying reports.
     */
    private final Map<String, Track> tracks = new LinkedHashMap<>();

    private static class Track implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener {
        final String path;
        final MediaPlayer player = new MediaPlayer();
        /** Plays left after the current one; -1 = without end. */
        int repeatsLeft;
        float volume;
        /**
         * The pool calls the player's setVolume and setLooping only once this is set. Until then
         * they are only stored, and onPrepared applies them.
         */
        boolean prepared;
        AssetsMediaPlayerPool pool;

        Track(AssetsMediaPlayerPool pool, String path) {
            this.pool = pool;
            this.path = path;
        }

        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            mp.setVolume(volume, volume);
            mp.setLooping(repeatsLeft < 0);
            mp.start();
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            // With loop 2, completions take repeatsLeft from 2 to 1 and from 1 to 0 with a replay
            // each, and the third completion removes the track, so the file plays three times.
            // With -1 the player loops itself and this does nothing.
            if (repeatsLeft > 0) {
                repeatsLeft--;
                mp.seekTo(0);
                mp.start();
            } else if (repeatsLeft == 0) {
                pool.remove(this);
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Logger.e(TAG, "play " + path + ": error " + what + "/" + extra);
            pool.remove(this);
            // True marks the error as handled, so MediaPlayer does not follow it with
            // onCompletion.
            return true;
        }
    }

    /**
     * Plays the asset file at assetPath: loop is the number of repeats after the first play, -1
     * for without end (as with SoundPool); volume 0..1. A file that is playing already keeps
     * playing with the new loop and volume.
     */
    public void play(Context context, String assetPath, int loop, float volume) {
        Track track = tracks.get(assetPath);
        // Only an exact-path match finds the running player; only its repeats and volume change.
        // Looping switches at once only when prepared; otherwise onPrepared reads the new
        // repeatsLeft.
        if (track != null) {
            track.repeatsLeft = loop;
            setTrackVolume(track, volume);
            if (track.prepared) {
                track.player.setLooping(loop < 0);
            }
            return;
        }
        track = new Track(this, assetPath);
        track.repeatsLeft = loop;
        track.volume = clamp(volume);
        AssetFileDescriptor afd = null;
        try {
            afd = context.getAssets().openFd(assetPath);
            track.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            track.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            track.player.setOnPreparedListener(track);
            track.player.setOnCompletionListener(track);
            track.player.setOnErrorListener(track);
            track.player.prepareAsync();
            // Stored only after every setup call succeeded. On failure the player is released and
            // nothing is kept, so a later play tries again.
            tracks.put(assetPath, track);
        } catch (IOException | RuntimeException e) {
            Logger.e(TAG, e, "play " + assetPath);
            track.player.release();
        } finally {
            if (afd != null) {
                try {
                    afd.close();
                } catch (IOException e) {
                    Logger.w(TAG, "close " + assetPath + ": " + e);
                }
            }
        }
    }

    /** Stops and frees the file named name (asset path or file name). */
    public void stop(String name) {
        for (Track track : find(name)) {
            remove(track);
        }
    }

    public void stopAll() {
        // Iterates over a copy because remove deletes from the map being walked.
        for (Track track : new ArrayList<>(tracks.values())) {
            remove(track);
        }
    }

    /** Volume 0..1 of the file named name (asset path or file name). */
    public void setVolume(String name, float volume) {
        for (Track track : find(name)) {
            setTrackVolume(track, volume);
        }
    }

    public void setVolumeAll(float volume) {
        for (Track track : tracks.values()) {
            setTrackVolume(track, volume);
        }
    }

    /** Stops everything; the pool can still be used afterwards. */
    public void release() {
        stopAll();
    }

    /** True while the file named name is loaded or playing. */
    public boolean isPlaying(String name) {
        return !find(name).isEmpty();
    }

    /**
     * Matches the full path or a suffix starting right after a "/". So "xxx.mp3" finds
     * "wx_bg_music/xxx.mp3", but "bg_music/xxx.mp3" does not, and one name can match several
     * tracks. Returns a fresh list, so callers may remove while looping; null gives an empty list.
     */
    private List<Track> find(String name) {
        List<Track> found = new ArrayList<>();
        if (name == null) {
            return found;
        }
        for (Track track : tracks.values()) {
            if (track.path.equals(name) || track.path.endsWith("/" + name)) {
                found.add(track);
            }
        }
        return found;
    }

    private void setTrackVolume(Track track, float volume) {
        track.volume = clamp(volume);
        if (track.prepared) {
            try {
                track.player.setVolume(track.volume, track.volume);
            } catch (IllegalStateException e) {
                Logger.w(TAG, "volume " + track.path + ": " + e);
            }
        }
    }

    private void remove(Track track) {
        // Removes by identity across all entries rather than by key, so the track goes whatever
        // key it was stored under.
        Iterator<Map.Entry<String, Track>> it = tracks.entrySet().iterator();
        while (it.hasNext()) {
            if (it.next().getValue() == track) {
                it.remove();
            }
        }
        try {
            // stop is tried only on a prepared, playing player, while release always runs.
            // Clearing prepared keeps setTrackVolume from touching the released player.
            if (track.prepared && track.player.isPlaying()) {
                track.player.stop();
            }
        } catch (IllegalStateException e) {
            Logger.w(TAG, "stop " + track.path + ": " + e);
        }
        track.player.release();
        track.prepared = false;
    }

    /**
     * Keeps the volume in 0..1: 1.5 becomes 1 and -0.2 becomes 0.
     */
    private static float clamp(float volume) {
        return Math.max(0f, Math.min(1f, volume));
    }
}
