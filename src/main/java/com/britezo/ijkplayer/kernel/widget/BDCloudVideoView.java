/*
 * Wraps one IjkMediaPlayer inside a FrameLayout whose only child is a TextureView, and builds a
 * fresh player from the stored fields on each load. Setters mostly record values, and setVideoPath
 * applies them in a fixed order before calling prepareAsync. The player callbacks installed there
 * update mCurrentState and the cached video size, then forward to the caller's listeners. A start
 * or pause requested during preparation is remembered in mStartWhenPrepared and honoured once the
 * player is prepared. The render Surface arrives on its own schedule from the TextureView and is
 * attached to whichever player exists at that moment, while onMeasure sizes the TextureView from
 * the video size and the chosen aspect mode.
 */
package com.britezo.ijkplayer.kernel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * The player view: a TextureView render view in a FrameLayout over one IjkMediaPlayer, made anew
 * by each setVideoPath. Listeners and settings are kept here and given to every new player.
 * Volume runs from 0 to 100 here and from 0 to 1 in the player.
 */
public class BDCloudVideoView extends FrameLayout {

    /**
     * IDLE holds after construction and release, PREPARING from setVideoPath, and PREPARED,
     * PLAYING, PAUSED, PLAYBACK_COMPLETED and ERROR come from the callbacks and controls.
     */
    public enum PlayerState {
        STATE_ERROR, STATE_IDLE, STATE_PREPARING, STATE_PREPARED, STATE_PLAYING, STATE_PAUSED,
        STATE_PLAYBACK_COMPLETED
    }

    /** Aspect ratio indexes: fit parent, fill parent, wrap content, match parent, 16:9 fit, 4:3 fit. */
    private static final int AR_ASPECT_FILL_PARENT = 1;
    /**
     * Index 0 has no constant, and neither does any index not named here; onMeasure fits both
     * inside the parent whenever a ratio is known.
     */
    private static final int AR_ASPECT_WRAP_CONTENT = 2;
    private static final int AR_MATCH_PARENT = 3;
    private static final int AR_16_9_FIT_PARENT = 4;
    private static final int AR_4_3_FIT_PARENT = 5;

    /**
     * Parallel to OPTION_CATEGORIES: the JSON group at index i is applied under the category at
     * index i, so both arrays must keep the same length and order.
     */
    private static final String[] OPTION_GROUPS = {"format", "codec", "sws", "player"};
    private static final int[] OPTION_CATEGORIES = {IjkMediaPlayer.OPT_CATEGORY_FORMAT,
            IjkMediaPlayer.OPT_CATEGORY_CODEC, IjkMediaPlayer.OPT_CATEGORY_SWS, IjkMediaPlayer.OPT_CATEGORY_PLAYER};

    private final TextureView mRenderView;
    /**
     * Non-null only between the texture's available and destroyed callbacks; setVideoPath hands
     * over whatever it holds, null included.
     */
    private Surface mSurface;
    /**
     * Null before the first setVideoPath and after release.
     */
    private IjkMediaPlayer mMediaPlayer;
    private PlayerState mCurrentState = PlayerState.STATE_IDLE;
    /**
     * Set by start, cleared by pause, release, error and completion; only the prepared callback
     * reads it.
     */
    private boolean mStartWhenPrepared;

    /**
     * Read at event time by the forwarding lambdas, so a listener may be set or replaced after the
     * player exists.
     */
    private IMediaPlayer.OnPreparedListener mOnPreparedListener;
    private IMediaPlayer.OnErrorListener mOnErrorListener;
    private IMediaPlayer.OnCompletionListener mOnCompletionListener;
    private IMediaPlayer.OnInfoListener mOnInfoListener;
    private IMediaPlayer.OnSeekCompleteListener mOnSeekCompleteListener;
    private IMediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener;

    /**
     * These take effect only at the next setVideoPath; changing them leaves a running player
     * untouched.
     */
    private boolean mPlayerLive;
    private Map<String, String> mHeaders;
    private JSONObject mOptions;
    private boolean mLocalCache;
    private String mLocalCachePath;
    /**
     * Looping, volume and speed are applied at once when a player exists, and are also reapplied
     * to every new player.
     */
    private boolean mLooping;
    /**
     * Volumes are stored as 0..100 and divided by 100 for the player, so 50 becomes 0.5; a speed
     * of 1 is normal rate.
     */
    private float mLeftVolume = 100, mRightVolume = 100, mSpeed = 1;
    /**
     * The video size is taken on prepare and survives release until the next prepare; mAspectRatio
     * starts at 0.
     */
    private int mBufferPercentage, mAspectRatio, mVideoWidth, mVideoHeight;

    public BDCloudVideoView(Context context) {
        super(context);
        mRenderView = new TextureView(context);
        mRenderView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
                // A Surface is built from the texture and given to a player that already exists,
                // which covers setVideoPath running before the view had a texture.
                mSurface = new Surface(texture);
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(mSurface);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
                // The player is detached first so that it stops drawing into the surface that is
                // about to be released.
                if (mMediaPlayer != null) {
                    mMediaPlayer.setSurface(null);
                }
                mSurface.release();
                mSurface = null;
                // Returning true lets the TextureView release the SurfaceTexture itself.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture texture) {
            }
        });
        // onMeasure later replaces this size with exact measure specs.
        addView(mRenderView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    public void setOnSeekCompleteListener(IMediaPlayer.OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnBufferingUpdateListener(IMediaPlayer.OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setPlayerLive(boolean playerLive) {
        mPlayerLive = playerLive;
    }

    public void setHeaders(Map<String, String> headers) {
        mHeaders = headers;
    }

    public void setOptions(JSONObject options) {
        mOptions = options;
    }

    public void setLocalCache(boolean localCache) {
        mLocalCache = localCache;
    }

    public void setLocalCachePath(String localCachePath) {
        mLocalCachePath = localCachePath;
    }

    /**
     * Releases any earlier player and prepares a new one with the options, the live flag, the
     * local cache, the headers, looping, volume and speed set here.
     */
    public void setVideoPath(String path) {
        // Release resets the state, the pending start and the buffer percentage, so a start made
        // before this call is forgotten and start must follow setVideoPath.
        release();
        mMediaPlayer = new IjkMediaPlayer();
        // For example, {"player": {"seek-at-start": 600}} sets seek-at-start under
        // OPT_CATEGORY_PLAYER; groups with other names are ignored.
        if (mOptions != null) {
            for (int i = 0; i < OPTION_GROUPS.length; i++) {
                JSONObject group = mOptions.optJSONObject(OPTION_GROUPS[i]);
                if (group == null) {
                    continue;
                }
                for (Iterator<String> it = group.keys(); it.hasNext(); ) {
                    String name = it.next();
                    Object value = group.opt(name);
                    // Numbers are sent as long, so 1.5 becomes 1; any other value, booleans
                    // included, is sent in its string form.
                    if (value instanceof Number) {
                        mMediaPlayer.setOption(OPTION_CATEGORIES[i], name, ((Number) value).longValue());
                    } else {
                        mMediaPlayer.setOption(OPTION_CATEGORIES[i], name, String.valueOf(value));
                    }
                }
            }
        }
        // Set after the caller's options, these values turn off packet buffering and enable
        // infinite buffering, frame dropping and the nobuffer format flag.
        if (mPlayerLive) {
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "packet-buffering", 0);
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "infbuf", 1);
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "framedrop", 1);
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "fflags", "nobuffer");
        }
        if (mLocalCache && !TextUtils.isEmpty(mLocalCachePath)) {
            // The file name is the path's hash in hex, so the same URL always maps to the same
            // pair of files; a hash of -1 gives ffffffff.cache and ffffffff.map.
            String name = Integer.toHexString(path.hashCode());
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "cache_file_path", new File(mLocalCachePath, name + ".cache").getPath());
            mMediaPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_FORMAT, "cache_map_path", new File(mLocalCachePath, name + ".map").getPath());
            // The ijkio cache prefix routes reads through the two files set above, and is added
            // only when the flag is on and the folder is non-empty.
            path = "ijkio:cache:ffio:" + path;
        }
        mMediaPlayer.setOnPreparedListener(mp -> {
            mCurrentState = PlayerState.STATE_PREPARED;
            // The size is read before any listener runs, so the requestLayout below measures with
            // the real dimensions.
            mVideoWidth = mMediaPlayer.getVideoWidth();
            mVideoHeight = mMediaPlayer.getVideoHeight();
            requestLayout();
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mp);
            }
            // This check comes after the caller's listener, so a pause made inside onPrepared
            // cancels the auto-start.
            if (mStartWhenPrepared) {
                start();
            }
        });
        mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
            mCurrentState = PlayerState.STATE_ERROR;
            mStartWhenPrepared = false;
            // The caller's answer, or false when no listener is set, tells the player whether the
            // error was handled.
            return mOnErrorListener != null && mOnErrorListener.onError(mp, what, extra);
        });
        mMediaPlayer.setOnCompletionListener(mp -> {
            // PLAYBACK_COMPLETED still counts as a playback state, so a later start resumes
            // through the player.
            mCurrentState = PlayerState.STATE_PLAYBACK_COMPLETED;
            mStartWhenPrepared = false;
            if (mOnCompletionListener != null) {
                mOnCompletionListener.onCompletion(mp);
            }
        });
        // Passed through unchanged; no state is kept from info events.
        mMediaPlayer.setOnInfoListener((mp, what, extra) -> mOnInfoListener != null && mOnInfoListener.onInfo(mp, what, extra));
        mMediaPlayer.setOnSeekCompleteListener(mp -> {
            if (mOnSeekCompleteListener != null) {
                mOnSeekCompleteListener.onSeekComplete(mp);
            }
        });
        mMediaPlayer.setOnBufferingUpdateListener((mp, percent) -> {
            // Stored even without a listener, so getBufferPercentage can still report it.
            mBufferPercentage = percent;
            if (mOnBufferingUpdateListener != null) {
                mOnBufferingUpdateListener.onBufferingUpdate(mp, percent);
            }
        });
        mMediaPlayer.setDataSource(path, mHeaders);
        // This may still be null if the texture is not available yet; the texture callback
        // attaches it later.
        mMediaPlayer.setSurface(mSurface);
        mMediaPlayer.setLooping(mLooping);
        mMediaPlayer.setVolume(mLeftVolume / 100, mRightVolume / 100);
        mMediaPlayer.setSpeed(mSpeed);
        mCurrentState = PlayerState.STATE_PREPARING;
        // prepareAsync comes last, so every option and setting above is on the player before
        // preparation begins.
        mMediaPlayer.prepareAsync();
    }

    /**
     * True from PREPARED until an error or a release, so PREPARED, PLAYING, PAUSED and
     * PLAYBACK_COMPLETED all allow player calls.
     */
    private boolean isInPlaybackState() {
        return mMediaPlayer != null && mCurrentState != PlayerState.STATE_ERROR
                && mCurrentState != PlayerState.STATE_IDLE && mCurrentState != PlayerState.STATE_PREPARING;
    }

    /** Before the player is prepared, playback starts once it is, unless pause comes first. */
    public void start() {
        if (isInPlaybackState()) {
            mMediaPlayer.start();
            mCurrentState = PlayerState.STATE_PLAYING;
        }
        // Set in every state, but it matters only while PREPARING, because release clears it and
        // the prepared callback is its only reader.
        mStartWhenPrepared = true;
    }

    public void pause() {
        // State changes only when the player is actually playing; clearing the flag below also
        // cancels a start requested during preparation.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = PlayerState.STATE_PAUSED;
        }
        mStartWhenPrepared = false;
    }

    public void seekTo(int msec) {
        // A seek requested during preparation is dropped, not queued.
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
        }
    }

    public int getDuration() {
        // -1 means there is no duration yet; the long is cast to int, so values above
        // Integer.MAX_VALUE ms (about 24.8 days) wrap.
        return isInPlaybackState() ? (int) mMediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        // Returns 0 outside playback states, which is the same value as a real position at the
        // start.
        return isInPlaybackState() ? (int) mMediaPlayer.getCurrentPosition() : 0;
    }

    public int getBufferPercentage() {
        // Reports the last update while a player exists, during preparation too; release sets it
        // back to 0.
        return mMediaPlayer != null ? mBufferPercentage : 0;
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mMediaPlayer.isPlaying();
    }

    public PlayerState getCurrentPlayerState() {
        return mCurrentState;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mLeftVolume = leftVolume;
        mRightVolume = rightVolume;
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(leftVolume / 100, rightVolume / 100);
        }
    }

    public void setSpeed(float speed) {
        mSpeed = speed;
        if (mMediaPlayer != null) {
            mMediaPlayer.setSpeed(speed);
        }
    }

    public float getSpeed() {
        return mSpeed;
    }

    public long getTcpSpeed() {
        return mMediaPlayer != null ? mMediaPlayer.getTcpSpeed() : 0;
    }

    public Bundle getMediaMetaInfo() {
        return mMediaPlayer != null ? mMediaPlayer.getMediaMeta() : null;
    }

    public void setAspectRatio(int aspectRatio) {
        mAspectRatio = aspectRatio;
        // The stored mode is applied in the measure pass that requestLayout schedules.
        requestLayout();
    }

    /** The number of audio tracks. */
    public int getAudioTrack() {
        // Counts audio entries among all tracks, so one video track and two audio tracks give 2.
        if (mMediaPlayer == null) {
            return 0;
        }
        int count = 0;
        for (IjkMediaPlayer.TrackInfo info : mMediaPlayer.getTrackInfo()) {
            if (info.getTrackType() == IjkMediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                count++;
            }
        }
        return count;
    }

    /** Selects the track-th audio track (from 1) and seeks to msec so that it takes effect. */
    public void setAudioTrack(int track, int msec) {
        IjkMediaPlayer.TrackInfo[] infos = mMediaPlayer.getTrackInfo();
        for (int i = 0; i < infos.length; i++) {
            // track is decremented on each audio entry, so with [video, audio, audio] and track 2
            // it reaches 0 at index 2 and selectTrack(2) runs; a track of 0 or one above the count
            // matches nothing, and nothing changes.
            if (infos[i].getTrackType() == IjkMediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO && --track == 0) {
                mMediaPlayer.selectTrack(i);
                // Goes through seekTo, so the seek is skipped outside playback states.
                seekTo(msec);
                return;
            }
        }
    }

    /** The render view's current frame at the view's size; null before the view is laid out. */
    public Bitmap takeSnapshot() {
        // Bitmap.createBitmap rejects a width or height of zero.
        if (getWidth() <= 0 || getHeight() <= 0) {
            return null;
        }
        // The bitmap has the container's size, so the frame is scaled to fill it.
        return mRenderView.getBitmap(Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888));
    }

    public void stopPlayback() {
        release();
    }

    /**
     * Keeps the settings, the listeners, the video size and mSurface, which belongs to the view
     * and not to the player.
     */
    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mCurrentState = PlayerState.STATE_IDLE;
        mStartWhenPrepared = false;
        mBufferPercentage = 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The child is measured again below with exact specs, which overrides what super computed
        // for it.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        // The two fixed ratios apply even before there is a video; the other modes need the video
        // size or they keep the full measured size.
        boolean video = mVideoWidth > 0 && mVideoHeight > 0;
        float ratio = mAspectRatio == AR_16_9_FIT_PARENT ? 16f / 9 : mAspectRatio == AR_4_3_FIT_PARENT ? 4f / 3
                : video ? (float) mVideoWidth / mVideoHeight : 0;
        // Wrap content uses the video's own size only when it fits both ways; a larger video falls
        // through to fit scaling.
        if (mAspectRatio == AR_ASPECT_WRAP_CONTENT && video && mVideoWidth <= width && mVideoHeight <= height) {
            width = mVideoWidth;
            height = mVideoHeight;
        } else if (ratio > 0 && mAspectRatio != AR_MATCH_PARENT && height > 0) {
            // Match parent and an unknown ratio keep the full size; the height check guards the
            // width / height division.
            boolean wider = ratio > (float) width / height;
            // Fit mode scales to the width when the target is wider than the view, and fill mode
            // does the opposite. At 320x320 with 16:9, fit gives round(320 / 1.78) = 180, so
            // 320x180, and fill gives round(320 * 1.78) = 569, so 569x320.
            if (wider != (mAspectRatio == AR_ASPECT_FILL_PARENT)) {
                height = Math.round(width / ratio);
            } else {
                width = Math.round(height * ratio);
            }
        }
        // Exact specs force the computed size; the centred LayoutParams place the child, and any
        // overflow in fill mode extends past the parent's bounds.
        mRenderView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }
}
