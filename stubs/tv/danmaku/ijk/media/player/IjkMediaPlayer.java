package tv.danmaku.ijk.media.player;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

/**
 * Stand-in for ijkplayer's native ffmpeg player, which is not served here and, being a decoder
 * and renderer, is not rebuilt. It really opens the source (a file path, or http(s) with the
 * headers given) and takes the duration and meta from WAV, AU or AIFF bytes with javax.sound;
 * nothing is decoded, drawn or heard. The position runs on SystemClock.uptimeMillis() times the
 * speed while playing. Events are posted to the main looper. Honoured options: the cache form
 * "ijkio:cache:ffio:" + url with format cache_file_path, player packet-buffering (0: no
 * buffering events) and player seek-at-start (ms).
 */
public class IjkMediaPlayer implements IMediaPlayer {

    public static final int OPT_CATEGORY_FORMAT = 1;
    public static final int OPT_CATEGORY_CODEC = 2;
    public static final int OPT_CATEGORY_SWS = 3;
    public static final int OPT_CATEGORY_PLAYER = 4;

    private static final String CACHE_PREFIX = "ijkio:cache:ffio:";

    /** One audio track per source: javax.sound reads a single stream. */
    public static class TrackInfo {
        public static final int MEDIA_TRACK_TYPE_AUDIO = 2;

        public int getTrackType() {
            return MEDIA_TRACK_TYPE_AUDIO;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> options = new HashMap<>();
    private final Runnable end = this::onEnd;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;
    private OnBufferingUpdateListener onBufferingUpdateListener;
    private OnSeekCompleteListener onSeekCompleteListener;
    private OnErrorListener onErrorListener;
    private OnInfoListener onInfoListener;

    private String path;
    private Map<String, String> headers;
    private boolean prepared, playing, rendered, looping, released;
    private long duration, position, playStart, tcpSpeed;
    private float speed = 1, leftVolume = 1, rightVolume = 1;
    private Bundle meta;

    /**
     * Options are only stored here, and only the three named in the class comment are ever read;
     * ijkplayer hands every option on to ffmpeg or its native player.
     */
    public void setOption(int category, String name, long value) {
        options.put(category + ":" + name, value);
    }

    public void setOption(int category, String name, String value) {
        options.put(category + ":" + name, value);
    }

    public void setDataSource(String path, Map<String, String> headers) {
        this.path = path;
        this.headers = headers;
    }

    /** Nothing is drawn: the surface is taken and left unused. */
    public void setSurface(Surface surface) {
    }

    /** Reads the whole source on the calling thread; the events follow on the main looper. */
    public void prepareAsync() {
        // ijkplayer returns from prepareAsync at once and opens the source on its own threads;
        // here the caller waits for the whole read, so a call on the main thread blocks it.
        boolean buffering = !Long.valueOf(0).equals(options.get(OPT_CATEGORY_PLAYER + ":packet-buffering"));
        if (buffering) {
            post(() -> info(MEDIA_INFO_BUFFERING_START));
        }
        try {
            byte[] data = read();
            AudioFileFormat file = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
            AudioFormat format = file.getFormat();
            long frames = file.getFrameLength() != AudioSystem.NOT_SPECIFIED ? file.getFrameLength()
                    : data.length / Math.max(1, format.getFrameSize());
            duration = (long) (frames * 1000 / format.getFrameRate());
            meta = new Bundle();
            meta.putString("format", file.getType().toString());
            meta.putLong("duration_us", duration * 1000);
            meta.putInt("sample_rate", (int) format.getSampleRate());
            meta.putInt("channels", format.getChannels());
            meta.putInt("bits_per_sample", format.getSampleSizeInBits());
            Object seekAtStart = options.get(OPT_CATEGORY_PLAYER + ":seek-at-start");
            if (seekAtStart instanceof Long) {
                position = Math.min(duration, Math.max(0, (Long) seekAtStart));
            }
            if (buffering) {
                post(() -> info(MEDIA_INFO_BUFFERING_END));
            }
            post(() -> {
                prepared = true;
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(this);
                }
            });
        } catch (UnsupportedAudioFileException e) {
            post(() -> error(MEDIA_ERROR_UNSUPPORTED));
        } catch (IOException e) {
            post(() -> error(MEDIA_ERROR_IO));
        }
    }

    private byte[] read() throws IOException {
        String source = path;
        File cache = null;
        if (source.startsWith(CACHE_PREFIX)) {
            source = source.substring(CACHE_PREFIX.length());
            Object cachePath = options.get(OPT_CATEGORY_FORMAT + ":cache_file_path");
            cache = cachePath == null ? null : new File(cachePath.toString());
            if (cache != null && cache.isFile()) {
                source = cache.getPath();
                cache = null;
            }
        }
        InputStream in;
        long length;
        if (source.startsWith("http://") || source.startsWith("https://")) {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (connection.getResponseCode() >= 400) {
                throw new FileNotFoundException(source + ": HTTP " + connection.getResponseCode());
            }
            in = connection.getInputStream();
            length = connection.getContentLengthLong();
        } else {
            File file = new File(source.startsWith("file://") ? source.substring(7) : source);
            in = new FileInputStream(file);
            length = file.length();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        long begin = System.nanoTime();
        try (InputStream stream = in) {
            byte[] buffer = new byte[8192];
            int n, percent = -1;
            while ((n = stream.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                int now = length > 0 ? (int) Math.min(100, out.size() * 100L / length) : 0;
                if (now != percent) {
                    percent = now;
                    post(() -> bufferingUpdate(now));
                }
            }
            if (percent != 100) {
                post(() -> bufferingUpdate(100));
            }
        }
        tcpSpeed = out.size() * 1000000000L / Math.max(1, System.nanoTime() - begin);
        byte[] data = out.toByteArray();
        if (cache != null) {
            cache.getParentFile().mkdirs();
            Files.write(cache.toPath(), data);
        }
        return data;
    }

    public void start() {
        if (!prepared || playing) {
            return;
        }
        if (position >= duration) {
            position = 0;
        }
        playing = true;
        playStart = SystemClock.uptimeMillis();
        schedule();
        if (!rendered) {
            rendered = true;
            post(() -> info(MEDIA_INFO_VIDEO_RENDERING_START));
        }
    }

    public void pause() {
        position = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(end);
    }

    public void seekTo(long msec) {
        position = Math.max(0, Math.min(duration, msec));
        playStart = SystemClock.uptimeMillis();
        schedule();
        post(() -> {
            if (onSeekCompleteListener != null) {
                onSeekCompleteListener.onSeekComplete(this);
            }
        });
    }

    public void setSpeed(float speed) {
        position = getCurrentPosition();
        playStart = SystemClock.uptimeMillis();
        this.speed = speed;
        schedule();
    }

    public long getCurrentPosition() {
        if (!playing) {
            return position;
        }
        return Math.min(duration, position + (long) ((SystemClock.uptimeMillis() - playStart) * speed));
    }

    public long getDuration() {
        return duration;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    /** Nothing is heard: the volume, 0 to 1, is only kept. */
    public void setVolume(float leftVolume, float rightVolume) {
        // ijkplayer applies these to its audio output; here they change nothing.
        this.leftVolume = leftVolume;
        this.rightVolume = rightVolume;
    }

    public long getTcpSpeed() {
        // Fixed after prepare as the average bytes per second of the one full read, where
        // ijkplayer reports the ongoing download speed.
        return tcpSpeed;
    }

    public Bundle getMediaMeta() {
        return meta;
    }

    /** Audio only: no video stream, so no video size. */
    public int getVideoWidth() {
        // ijkplayer returns the width of the decoded video, so callers sizing a view from it get 0
        // here.
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public TrackInfo[] getTrackInfo() {
        // ijkplayer lists each stream found in the media with its own type; here one audio entry
        // is given once prepared, and none before.
        return prepared ? new TrackInfo[] {new TrackInfo()} : new TrackInfo[0];
    }

    public void selectTrack(int track) {
        // Only the index is checked; ijkplayer switches playback to the chosen stream.
        if (track < 0 || track >= getTrackInfo().length) {
            throw new IllegalArgumentException("no track " + track);
        }
    }

    public void release() {
        // ijkplayer also frees its native player; here pending events are dropped and any posted
        // later are skipped by post.
        released = true;
        playing = false;
        handler.removeCallbacksAndMessages(null);
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        onBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        onSeekCompleteListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        onInfoListener = listener;
    }

    private void schedule() {
        handler.removeCallbacks(end);
        if (playing) {
            handler.postAtTime(end, playStart + (long) Math.ceil((duration - position) / speed));
        }
    }

    private void onEnd() {
        if (looping) {
            position = 0;
            playStart = SystemClock.uptimeMillis();
            schedule();
            return;
        }
        position = duration;
        playing = false;
        if (onCompletionListener != null) {
            onCompletionListener.onCompletion(this);
        }
    }

    private void post(Runnable event) {
        handler.post(() -> {
            if (!released) {
                event.run();
            }
        });
    }

    private void info(int what) {
        if (onInfoListener != null) {
            onInfoListener.onInfo(this, what, 0);
        }
    }

    private void bufferingUpdate(int percent) {
        if (onBufferingUpdateListener != null) {
            onBufferingUpdateListener.onBufferingUpdate(this, percent);
        }
    }

    private void error(int extra) {
        if (onErrorListener != null) {
            onErrorListener.onError(this, MEDIA_ERROR_UNKNOWN, extra);
        }
    }
}
