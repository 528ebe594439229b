/*
 * Contract of a player service: stored settings, loading an entry of a URL list, playback controls
 * and readings, UI switches, danmu sending, VR selection, audio track choice and snapshots. Most
 * settings are plain getter and setter pairs. playUrl and initVideoView load an entry of urlData
 * and report its events to the given IControlPLayer.
 */
package com.britezo.ijkplayer.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.britezo.ijkplayer.kernel.IjkSnapshotListener;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a player service offers its caller.
 */
public interface PlayerviceInterface {

    PlayConfig getConfig();

    boolean isReplayView();

    void setReplayView(boolean replayView);

    JSONObject getDefaultSpeed();

    void setDefaultSpeed(JSONObject defaultSpeed);

    boolean isLocalCache();

    void setLocalCache(boolean localCache);

    String getLocalCachePath();

    void setLocalCachePath(String localCachePath);

    boolean isAutoPlay();

    void setAutoPlay(boolean autoPlay);

    boolean isLoop();

    void setLoop(boolean loop);

    JSONObject getHeaders();

    void setHeaders(JSONObject headers);

    JSONObject getOptions();

    void setOptions(JSONObject options);

    /**
     * A start position in ms; IjkMusicService seeks to it once after loading, and a later pause
     * and start do not seek again.
     */
    int getProcess();

    void setProcess(int process);

    /**
     * mKey picks an entry of urlData, each an object with a "url"; IjkMusicService plays entry 0
     * when mKey is out of range and reports events to mControl.
     */
    void playUrl(String url, JSONArray urlData, int mKey, IControlPLayer mControl);

    boolean updateUrlDatas(JSONArray urlData);

    /**
     * Returns the view that holds the player; in IjkMusicService it also loads the entry, and with
     * auto play off it pauses and reports a pause click.
     */
    View initVideoView(String url, JSONArray urlData, int mKey, IControlPLayer mControl);

    void pause();

    void start();

    void onResume();

    void onPause();

    /**
     * IjkMusicService sends positions below 0 or past the duration to 0.
     */
    void seekTo(int position);

    void syncScreenFullState(boolean isFull, boolean isSameSp);

    void setScalingMode(int mode);

    int getScalingMode();

    /**
     * In IjkMusicService the speed carries over to later loads and survives onDestroy.
     */
    void setSpeed(float speed);

    void setNetworkSpeed(boolean ns);

    void setIsMuteOff(boolean mu);

    float getCurrentSpeed();

    boolean isScreenFull();

    boolean isOpenGesture();

    void setOpenGesture(boolean is);

    boolean isSmallOpenGesture();

    void setSmallOpenGesture(boolean is);

    void setTopView(boolean is);

    boolean isTopView();

    boolean isUiLive();

    void setUiLive(boolean is);

    void setShowXuanji(boolean is);

    void setShowSpeed(boolean is);

    boolean isMute();

    void setMute(boolean is);

    void setShowMore(boolean is);

    void setShowTouping(boolean is);

    void setShowPre(boolean is);

    void setShowNext(boolean is);

    void setOpenDanmu(boolean is);

    void setShowFenxiang(boolean is);

    long getCurrentPosition();

    /**
     * IjkMusicService reports 0 after onDestroy.
     */
    long getDuration();

    boolean isBackBtn();

    void setBackBtn(boolean isBackBtn);

    boolean isDefaultBtn();

    void setDefaultBtn(boolean isDefaultBtn);

    boolean isFullBtn();

    void setFullBtn(boolean isFullBtn);

    boolean isNoDefaultBtnTouch();

    void setNoDefaultBtnTouch(boolean isNoDefaultBtnTouch);

    boolean isShowDanmu();

    void setShowDanmu(boolean isShowDanmu);

    boolean isLongShowCtrol();

    void setLongShowCtrol(boolean isLong);

    void setLongShowBackBtn(boolean is);

    void setShowLockUI(boolean is);

    boolean isShowSpeed();

    boolean isShowProcessView();

    void setShowProcessView(boolean is);

    FrameLayout getRootView();

    void addRootViewByChildview(View childview);

    void setShowTimeLable(boolean timeLabelShow);

    boolean isShowTimeLable();

    void sendDanmu(boolean first, boolean danmuIsOpenPingMu, List<HashMap<String, String>> hashMapList);

    void sendDanmu(String content, String isPingMu);

    void setSmallShowSpeed(boolean is);

    boolean isSmallShowSpeed();

    void setSmallShowQxd(boolean is);

    boolean isSmallShowQxd();

    void setSmallShowMore(boolean is);

    void setSmallShowFenxiang(boolean is);

    void setSmallShowTouping(boolean is);

    void onDestroy();

    JSONArray getSpeedDatas();

    void setSpeedDatas(JSONArray speedDatas);

    void selectVrView(int x, IControlPLayer vrBack);

    void selectVrView(IControlPLayer vrBack);

    long getCurrentTime();

    Bundle getMediaMetaInfo();

    int getAudioTrack();

    /**
     * Returns whether the switch was made; IjkMusicService refuses it when only one audio track
     * exists.
     */
    boolean setAudioTrack(int track, int value);

    /**
     * The frame is handed to the listener rather than returned.
     */
    void takeSnapshot(IjkSnapshotListener ijkSnapshotListener);
}
