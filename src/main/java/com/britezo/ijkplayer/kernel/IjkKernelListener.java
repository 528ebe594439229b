/*
 * Callbacks through which a kernel reports preparation, errors, completion, first rendering,
 * buffering progress and finished seeks.
 */
package com.britezo.ijkplayer.kernel;

/**
 * The player events that IjkplayerKernel passes on.
 */
public interface IjkKernelListener {

    void onPrepared();

    void onError(int what, int extra);

    void onCompletion();

    void onRenderingView();

    void onBufferStart();

    void onBufferEnd();

    void onSeekComplete();

    void onBufferingUpdate(int percent);
}
