/*
 * Callbacks for clicks, preparation, completion, buffering and errors, so that one caller can tell
 * several services apart by their index.
 */
package com.britezo.ijkplayer.ui;

/**
 * The caller's side of a player service: each call carries the service's index.
 */
public interface IControlPLayer {

    void clickPauseBtn(int index);

    void clickPlayBtn(int index);

    void onPrepared(int index);

    void playerCompletion(int index);

    void bufferingStart(int index);

    void bufferingEnd(int index);

    void playerErrorEnd(int index, int what);
}
