package com.uzmap.pkg.uzcore.uzmodule;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app engine's call context (the host program, not rebuilt here): the script's
 * parameters as JSON, and the replies handed back to script. Each reply is printed and kept in
 * replies as {"ret": ..., "err": ...}.
 */
public class UZModuleContext {

    public final BlockingQueue<JSONObject> replies = new LinkedBlockingQueue<>();
    private final JSONObject params;

    public UZModuleContext(String params) throws JSONException {
        this.params = new JSONObject(params);
    }

    public String optString(String name) {
        return params.optString(name);
    }

    public int optInt(String name, int defaultValue) {
        return params.optInt(name, defaultValue);
    }

    /**
     * Here delete is ignored and every reply is queued, so one context can take many replies. In
     * the engine, a true delete drops the script callback after this reply.
     */
    public void success(JSONObject ret, boolean delete) {
        reply(ret, null);
    }

    public void error(JSONObject ret, JSONObject err, boolean delete) {
        reply(ret, err);
    }

    private void reply(JSONObject ret, JSONObject err) {
        JSONObject reply = new JSONObject();
        try {
            reply.put("ret", ret);
            reply.put("err", err);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        System.out.println(reply);
        replies.add(reply);
    }
}
