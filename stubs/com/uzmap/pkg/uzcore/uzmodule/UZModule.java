package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

/**
 * Stand-in for the app engine's module base class (the host program, not rebuilt here): the
 * module's Context and the engine's "fs://" paths, which stand for the app's files folder.
 */
public class UZModule {

    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Context context() {
        return webView.getContext();
    }

    public String makeRealPath(String path) {
        if (path != null && path.startsWith("fs://")) {
            return context().getFilesDir().getPath() + "/" + path.substring("fs://".length());
        }
        return path;
    }
}
