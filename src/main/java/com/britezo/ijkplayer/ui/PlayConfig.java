package com.britezo.ijkplayer.ui;

/**
 * A player service's configuration, handed in by its caller and handed back by getConfig.
 */
public class PlayConfig {

}
