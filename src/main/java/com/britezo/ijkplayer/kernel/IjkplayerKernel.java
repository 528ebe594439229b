/*
 * Embeds one video view that fills this layout and relays its playback events to a single listener
 * that can be attached later. The live flag, headers and options are only stored here. They are
 * pushed into the view only when startVideo runs, so they must be set before that call to affect
 * the next playback. All other controls pass straight through to the view, with a few value
 * mappings: mute becomes a volume level, and outside aspect modes become the view's ratio indexes.
 */
package com.britezo.ijkplayer.kernel;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.britezo.ijkplayer.kernel.widget.BDCloudVideoView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public class IjkplayerKernel extends RelativeLayout {

    /**
     * Created once per instance in initVideoView; every public control method delegates to it.
     */
    private BDCloudVideoView ijkPlayer;
    /**
     * Stays null until setCustomListener is called, and every relay checks it, so events raised
     * before then are dropped rather than queued.
     */
    private IjkKernelListener customListener;
    private boolean isPlayerLive;           //是否是直播视频
    /**
     * String form of the JSON set through setHeaders; null input leaves an empty map here, not
     * null.
     */
    private Map<String,String> headers;
    /**
     * Passed to the view only inside startVideo, so replacing it later does not change a playback
     * already started.
     */
    private JSONObject options;
    private boolean isMultitrack;


    public IjkplayerKernel(Context context) {
        super(context);
        initVideoView(context);
    }

    public IjkplayerKernel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initVideoView(context);
    }

    public IjkplayerKernel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initVideoView(context);
    }

    public IjkplayerKernel(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initVideoView(context);
    }

    /**
     * Every constructor ends here. The view is sized MATCH_PARENT in both directions and centred,
     * and all six relays are registered once for the life of this layout.
     */
    private void initVideoView(Context context) {
        ijkPlayer = new BDCloudVideoView(context);
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        ijkPlayer.setLayoutParams(layoutParams);
        addView(ijkPlayer);
        ijkPlayer.setOnPreparedListener(new IMediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(IMediaPlayer iMediaPlayer) {
                if(customListener != null){
                    customListener.onPrepared();
                }
            }
        });
        ijkPlayer.setOnErrorListener(new IMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
                if(customListener != null){
                    customListener.onError(what,extra);
                }
                // Returning true tells the player the error was handled here, whether or not a
                // listener is attached.
                return true;
            }
        });
        ijkPlayer.setOnCompletionListener(new IMediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(IMediaPlayer iMediaPlayer) {
                if(customListener != null){
                    customListener.onCompletion();
                }
            }
        });
        ijkPlayer.setOnInfoListener(new IMediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(IMediaPlayer iMediaPlayer, int what, int extra) {
                // Only rendering start and buffering start/end are relayed; any other info code is
                // ignored but still reported as handled.
                if(what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START){ //  视频开始渲染
                    if(customListener != null){
                        customListener.onRenderingView();
                    }
                }else if(what == IMediaPlayer.MEDIA_INFO_BUFFERING_START){ //媒体信息缓冲开始。
                    if(customListener != null){
                        customListener.onBufferStart();
                    }
                }else if(what == IMediaPlayer.MEDIA_INFO_BUFFERING_END){ //媒体信息缓冲结束。
                    if(customListener != null){
                        customListener.onBufferEnd();
                    }
                }
                return true;
            }
        });
        ijkPlayer.setOnSeekCompleteListener(new IMediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(IMediaPlayer iMediaPlayer) {
                if(customListener != null){
                    customListener.onSeekComplete();
                }
            }
        });
        ijkPlayer.setOnBufferingUpdateListener(new IMediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(IMediaPlayer iMediaPlayer, int percent) {
                if(customListener != null){
                    customListener.onBufferingUpdate(percent);
                }
            }
        });
    }

    public void setPlayerLive(boolean playerLive) {
        isPlayerLive = playerLive;
    }

    public void setHeaders(JSONObject headers) {
        // A null object gives an empty map, so the view always receives a non-null header map from
        // startVideo.
        this.headers = getMapFromJSON(headers);
    }

    public void setOptions(JSONObject options) {
        this.options = options;
    }

    public void setMultitrack(boolean multitrack) {
        isMultitrack = multitrack;
    }

    /**
     * Copies the stored live flag, headers and options plus the cache settings into the view, sets
     * the path, and then starts. Calling a setter after this only affects the next startVideo
     * call.
     */
    public void startVideo(String url,boolean isLocalCache,String localCachePath){
        ijkPlayer.setPlayerLive(isPlayerLive);
        ijkPlayer.setHeaders(headers);
        ijkPlayer.setOptions(options);
        ijkPlayer.setLocalCache(isLocalCache);
        ijkPlayer.setLocalCachePath(localCachePath);
        ijkPlayer.setVideoPath(url);
        ijkPlayer.start();
    }

    public void setLooping(boolean loop){
        ijkPlayer.setLooping(loop);
    }

    /**
     * Unmuting sets both channels to 100, not to any level passed earlier through setVolume, so a
     * previous volume is not restored.
     */
    public void setMute(boolean isMute){
        if(isMute){
            ijkPlayer.setVolume(0,0);
        }else{
            ijkPlayer.setVolume(100,100);
        }
    }

    public void setVolume(float volume){
        ijkPlayer.setVolume(volume,volume);
    }

    // 将外部传入的比例模式(2-6)映射为播放视图的比例索引，其他值使用索引2
    public void setAspectRatio(int mode){
        // For example, mode 4 maps to index 3 and mode 6 to index 5. Index 2 is reached only
        // through the final else, so modes 0, 1 or 7 all end up at index 2.
        if(mode == 2){
            ijkPlayer.setAspectRatio(0);
        }else if(mode == 3){
            ijkPlayer.setAspectRatio(1);
        }else if(mode == 4){
            ijkPlayer.setAspectRatio(3);
        }else if(mode == 5){
            ijkPlayer.setAspectRatio(4);
        }else if(mode == 6){
            ijkPlayer.setAspectRatio(5);
        }else{
            ijkPlayer.setAspectRatio(2);
        }
    }

    public void start(){
        ijkPlayer.start();
    }

    public void pause(){
        ijkPlayer.pause();
    }

    public int getDuration(){
        return ijkPlayer.getDuration();
    }

    public int getCurrentPosition(){
        return ijkPlayer.getCurrentPosition();
    }

    /**
     * Despite the name, this returns the view's buffer percentage, not a time value.
     */
    public int getPlayableDuration(){
        return ijkPlayer.getBufferPercentage();
    }

    public void setSpeed(float speed){
        ijkPlayer.setSpeed(speed);
    }

    public void seekTo(int position){
        // Any exception from the view's seek is printed and swallowed, so the caller gets no
        // signal that the seek failed.
        try{
            ijkPlayer.seekTo(position);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public long getTcpSpeed(){
        return ijkPlayer.getTcpSpeed();
    }

    public float getSpeed(){
        return ijkPlayer.getSpeed();
    }

    public boolean isPlaying(){
        return ijkPlayer.isPlaying();
    }

    /**
     * An errored player also counts as completed here, so callers cannot tell the two states apart
     * through this method.
     */
    public boolean isCompleted(){
        return ijkPlayer.getCurrentPlayerState() == BDCloudVideoView.PlayerState.STATE_ERROR || ijkPlayer.getCurrentPlayerState() == BDCloudVideoView.PlayerState.STATE_PLAYBACK_COMPLETED;
    }

    public void stopPlayback(){
        ijkPlayer.stopPlayback();
    }

    public Bundle getMediaMetaInfo(){
        return ijkPlayer.getMediaMetaInfo();
    }
    public void setAudioTrack(int track,int value){
        ijkPlayer.setAudioTrack(track,value);
    }
    public int getAudioTrack(){
        return ijkPlayer.getAudioTrack();
    }

    /**
     * Runs on the calling thread and hands the view's bitmap straight to the listener, which must
     * not be null.
     */
    public void takeSnapshot(IjkSnapshotListener ijkSnapshotListener){
        Bitmap bitmap = ijkPlayer.takeSnapshot();
        ijkSnapshotListener.getBitmap(bitmap);
    }

    public void setCustomListener(IjkKernelListener listener){
        customListener = listener;
    }


    /**
     * Every value is turned into text by string concatenation, so a number 5 becomes "5" and
     * nested objects become their JSON text. If get throws, the entries collected before the
     * failure are returned.
     */
    public Map<String, String> getMapFromJSON(JSONObject object){
        if(object == null){
            return new HashMap<>();
        }
        Iterator<String> it = object.keys();
        Map<String, String> map = new HashMap<>();
        try{
            while(it.hasNext()){
                String key = it.next();
                map.put(key , object.get(key)+"");
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return map;
    }

}
