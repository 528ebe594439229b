/*
 * Settings arrive through setters and are kept in fields until a playback begins. playUrl and
 * initVideoView pick an entry from the URL array, stop any current kernel and build a fresh one in
 * viewPublic from the stored options, headers, loop, speed and cache settings. Setters therefore
 * only reach the kernel at its next creation, except speed, which is also applied live. Both entry
 * points also store the control object. pause, start and the kernel callbacks report to it with
 * this player's index, so one of those entry points must run before any of them.
 */
package com.britezo.ijkplayer.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.britezo.ijkplayer.kernel.IjkKernelListener;
import com.britezo.ijkplayer.kernel.IjkplayerKernel;
import com.britezo.ijkplayer.kernel.IjkSnapshotListener;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Audio-only player service: it creates an IjkplayerKernel with no visible view, and most
 * UI-related interface methods are empty or return fixed defaults. Kernel events go to mControl,
 * tagged with this player's index.
 */
public class IjkMusicService implements PlayerviceInterface,IjkKernelListener {

    private PlayConfig mConfig;
    private int index = 0;
    private Context mContext;
    /**
     * Index into mUrlDatas of the entry being played; reset to 0 whenever the requested index is
     * out of range.
     */
    private Integer mKey = 0;
    private JSONArray mUrlDatas;
    private IControlPLayer mControl;
    private IjkplayerKernel musicKernel = null;

    private JSONObject defaultSpeed;
    private boolean isLocalCache = false;
    private String localCachePath;
    private boolean isAutoPlay = true;
    private boolean isLoop = true;

    private JSONObject headers;
    private JSONObject options;

    /**
     * Pending resume position, consumed by the first start call that sees it above zero.
     */
    private int mProcess = 0;
    /**
     * Kept separately so a speed set before any kernel exists is applied when one is created, and
     * is returned by getCurrentSpeed while none exists.
     */
    private float playSpeed = 1;

    public IjkMusicService(int index, PlayConfig config, Context context){
        this.index = index;
        mConfig = config;
        mContext = context;
    }

    @Override
    public PlayConfig getConfig() {
        return mConfig;
    }

    @Override
    public boolean isReplayView() {
        return false;
    }

    @Override
    public void setReplayView(boolean replayView) {

    }

    @Override
    public JSONObject getDefaultSpeed() {
        return defaultSpeed;
    }

    @Override
    public void setDefaultSpeed(JSONObject defaultSpeed) {
        this.defaultSpeed = defaultSpeed;
    }

    @Override
    public boolean isLocalCache() {
        return isLocalCache;
    }

    @Override
    public void setLocalCache(boolean localCache) {
        isLocalCache = localCache;
    }

    @Override
    public String getLocalCachePath() {
        return localCachePath;
    }

    @Override
    public void setLocalCachePath(String localCachePath) {
        this.localCachePath = localCachePath;
    }

    @Override
    public boolean isAutoPlay() {
        return isAutoPlay;
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        isAutoPlay = autoPlay;
    }

    @Override
    public boolean isLoop() {
        return isLoop;
    }

    @Override
    public void setLoop(boolean loop) {
        isLoop = loop;
    }

    @Override
    public JSONObject getHeaders() {
        return headers;
    }

    @Override
    public void setHeaders(JSONObject headers) {
        this.headers = headers;
    }

    @Override
    public JSONObject getOptions() {
        return options;
    }

    @Override
    public void setOptions(JSONObject options) {
        this.options = options;
    }

    @Override
    public int getProcess() {
        return mProcess;
    }

    @Override
    public void setProcess(int process) {
        mProcess = process;
    }

    @Override
    public void playUrl(String url, JSONArray urlData, int mKey, IControlPLayer mControl) {
        // With three entries, a key of 5 or -1 falls back to entry 0. urlData must not be null
        // because its length is read first.
        if(mKey >= 0 && mKey < urlData.length()){this.mKey = mKey;}else{this.mKey = 0;}
        this.mUrlDatas = urlData;
        this.mControl = mControl;
        // The old kernel is stopped and dropped before viewPublic builds the new one, so only one
        // plays at a time.
        if(musicKernel != null){musicKernel.stopPlayback();musicKernel = null;}
        viewPublic();
    }

    @Override
    public boolean updateUrlDatas(JSONArray urlData) {
        return false;
    }

    @Override
    public View initVideoView(String url, JSONArray urlData, int mKey, IControlPLayer mControl) {
        if(mKey >= 0 && mKey < urlData.length()){this.mKey = mKey;}else{this.mKey = 0;}
        this.mControl = mControl;
        this.mUrlDatas = urlData;
        if(musicKernel != null){musicKernel.stopPlayback();musicKernel = null;}
        viewPublic();
        // The caller receives a blank placeholder; the kernel built in viewPublic is never
        // attached to it.
        return new View(mContext);
    }

    /**
     * The entry at mKey must be a JSON object holding the address under "url", and mUrlDatas and
     * mKey must already be set by playUrl or initVideoView.
     */
    public void viewPublic(){
        String uri = mUrlDatas.optJSONObject(mKey).optString("url");
        musicKernel = new IjkplayerKernel(mContext);
        musicKernel.setCustomListener(this);
        musicKernel.setOptions(options);
        musicKernel.setHeaders(headers);
        musicKernel.setLooping(isLoop);
        musicKernel.setSpeed(playSpeed);
        // Playback starts immediately. The autoplay choice is applied afterwards in onPrepared,
        // which either restarts after a delay or pauses.
        musicKernel.startVideo(uri,isLocalCache,localCachePath);
    }

    @Override
    public void pause() {
        if(musicKernel == null){return;}
        musicKernel.pause();
        // mControl is used without a check, which is safe only once playUrl or initVideoView has
        // stored it.
        mControl.clickPauseBtn(index);
    }

    @Override
    public void start() {
        if(musicKernel == null){return;}
        musicKernel.start();
        mControl.clickPlayBtn(index);
        // For example, after setProcess(30000), the first start seeks to 30000 and clears the
        // value, so later starts do not seek again.
        if(mProcess > 0){
            seekTo(mProcess);
            mProcess = 0;
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void seekTo(int position) {
        if(musicKernel == null){return;}
        // Out-of-range targets restart from the beginning. With a duration of 90000, a request for
        // 120000 seeks to 0, as does any negative value.
        if(position > musicKernel.getDuration()){
            position = 0;
        }
        if(position < 0){
            position = 0;
        }
        musicKernel.seekTo(position);
    }

    @Override
    public void syncScreenFullState(boolean isFull, boolean isSameSp) {

    }

    @Override
    public void setScalingMode(int mode) {

    }

    @Override
    public int getScalingMode() {
        return 0;
    }

    @Override
    public void setSpeed(float speed) {
        // Stored before the null check so that the next kernel created in viewPublic also uses it.
        playSpeed = speed;
        if(musicKernel == null){return;}
        musicKernel.setSpeed(speed);
    }

    @Override
    public void setNetworkSpeed(boolean ns) {

    }

    /**
     * The flag goes straight to the kernel, while setMute and isMute in this class do nothing and
     * always report false.
     */
    @Override
    public void setIsMuteOff(boolean mute) {
        if(musicKernel == null){return;}
        musicKernel.setMute(mute);
    }

    @Override
    public float getCurrentSpeed() {
        if(musicKernel == null){return playSpeed;}
        return musicKernel.getSpeed();
    }

    @Override
    public boolean isScreenFull() {
        return false;
    }

    @Override
    public boolean isOpenGesture() {
        return false;
    }

    @Override
    public void setOpenGesture(boolean is) {

    }

    @Override
    public boolean isSmallOpenGesture() {
        return false;
    }

    @Override
    public void setSmallOpenGesture(boolean is) {

    }

    @Override
    public void setTopView(boolean is) {

    }

    @Override
    public boolean isTopView() {
        return false;
    }

    @Override
    public boolean isUiLive() {
        return false;
    }

    @Override
    public void setUiLive(boolean is) {

    }

    @Override
    public void setShowXuanji(boolean is) {

    }

    @Override
    public void setShowSpeed(boolean is) {

    }

    @Override
    public boolean isMute() {
        return false;
    }

    @Override
    public void setMute(boolean is) {

    }

    @Override
    public void setShowMore(boolean is) {

    }

    @Override
    public void setShowTouping(boolean is) {

    }

    @Override
    public void setShowPre(boolean is) {

    }

    @Override
    public void setShowNext(boolean is) {

    }

    @Override
    public void setOpenDanmu(boolean is) {

    }

    @Override
    public void setShowFenxiang(boolean is) {

    }

    @Override
    public long getCurrentPosition() {
        if(musicKernel == null){return 0;}
        return musicKernel.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        if(musicKernel == null){return 0;}
        return musicKernel.getDuration();
    }

    @Override
    public boolean isBackBtn() {
        return false;
    }

    @Override
    public void setBackBtn(boolean isBackBtn) {

    }

    @Override
    public boolean isDefaultBtn() {
        return false;
    }

    @Override
    public void setDefaultBtn(boolean isDefaultBtn) {

    }

    @Override
    public boolean isFullBtn() {
        return false;
    }

    @Override
    public void setFullBtn(boolean isFullBtn) {

    }

    @Override
    public boolean isNoDefaultBtnTouch() {
        return false;
    }

    @Override
    public void setNoDefaultBtnTouch(boolean isNoDefaultBtnTouch) {

    }

    @Override
    public boolean isShowDanmu() {
        return false;
    }

    @Override
    public void setShowDanmu(boolean isShowDanmu) {

    }

    @Override
    public boolean isLongShowCtrol() {
        return false;
    }

    @Override
    public void setLongShowCtrol(boolean isLong) {

    }

    @Override
    public void setLongShowBackBtn(boolean is) {

    }

    @Override
    public void setShowLockUI(boolean is) {

    }

    @Override
    public boolean isShowSpeed() {
        return false;
    }

    @Override
    public boolean isShowProcessView() {
        return false;
    }

    @Override
    public void setShowProcessView(boolean is) {

    }

    @Override
    public FrameLayout getRootView() {
        // Each call returns a new, empty FrameLayout that is not tied to playback.
        return new FrameLayout(mContext);
    }

    @Override
    public void addRootViewByChildview(View childview) {

    }

    @Override
    public void setShowTimeLable(boolean timeLabelShow) {

    }

    @Override
    public boolean isShowTimeLable() {
        return false;
    }

    @Override
    public void sendDanmu(boolean first, boolean danmuIsOpenPingMu, List<HashMap<String, String>> hashMapList) {

    }

    @Override
    public void sendDanmu(String content, String isPingMu) {

    }

    @Override
    public void setSmallShowSpeed(boolean is) {

    }

    @Override
    public boolean isSmallShowSpeed() {
        return false;
    }

    @Override
    public void setSmallShowQxd(boolean is) {

    }

    @Override
    public boolean isSmallShowQxd() {
        return false;
    }

    @Override
    public void setSmallShowMore(boolean is) {

    }

    @Override
    public void setSmallShowFenxiang(boolean is) {

    }

    @Override
    public void setSmallShowTouping(boolean is) {

    }

    @Override
    public void onDestroy() {
        // After this, most kernel-backed methods return early or return defaults through their
        // null checks.
        if(musicKernel != null){musicKernel.stopPlayback();musicKernel = null;}
    }

    @Override
    public JSONArray getSpeedDatas() {
        return null;
    }

    @Override
    public void setSpeedDatas(JSONArray speedDatas) {

    }

    @Override
    public void selectVrView(int x, IControlPLayer vrBack) {

    }

    @Override
    public void selectVrView(IControlPLayer vrBack) {

    }

    @Override
    public long getCurrentTime() {
        return 0;
    }

    @Override
    public Bundle getMediaMetaInfo() {
        return null;
    }

    @Override
    public int getAudioTrack() {
        if(musicKernel == null){return 0;}
        return musicKernel.getAudioTrack();
    }

    @Override
    public boolean setAudioTrack(int track, int value) {
        // The kernel's getAudioTrack value is treated as a track count. A count of 0 or 1 refuses
        // the switch. With a count of 3, only tracks 1 to 3 are accepted. A count above 1 implies
        // the kernel exists, so the call below cannot hit a null kernel.
        int trackCount = getAudioTrack();
        if(trackCount <= 1){return false;}
        if(track > 0 && track <= trackCount){
            musicKernel.setAudioTrack(track,value);
            return true;
        }
        return false;
    }

    @Override
    public void takeSnapshot(IjkSnapshotListener ijkSnapshotListener) {

    }

    @Override
    public void onPrepared() {
        // The control is notified before playback is resumed or held.
        mControl.onPrepared(index);
        if(isAutoPlay){
            // new Handler() binds to the calling thread's Looper. If onDestroy runs within the 300
            // ms, start returns early because the kernel is null. If a new URL was loaded in
            // between, start acts on the new kernel.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    // Going through start rather than the kernel also reports the play click and
                    // applies any pending resume position.
                    start();
                }
            },300);
        }else{
            pause();
        }
    }

    @Override
    public void onRenderingView() {

    }

    @Override
    public void onCompletion() {
        mControl.playerCompletion(index);
    }

    @Override
    public void onBufferStart() {
        mControl.bufferingStart(index);
    }

    @Override
    public void onBufferEnd() {
        mControl.bufferingEnd(index);
    }

    @Override
    public void onSeekComplete() {

    }

    @Override
    public void onError(int what, int extra) {
        // Only the what code is passed on; extra is dropped.
        mControl.playerErrorEnd(index,what);
    }

    @Override
    public void onBufferingUpdate(int percent) {

    }
}
