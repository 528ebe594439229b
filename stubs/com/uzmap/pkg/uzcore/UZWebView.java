package com.uzmap.pkg.uzcore;

import android.content.Context;

/**
 * Stand-in for the app engine's web view (the host program, not rebuilt here): it only holds the
 * Context that the engine's modules are given.
 */
public class UZWebView {

    private final Context context;

    public UZWebView(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
