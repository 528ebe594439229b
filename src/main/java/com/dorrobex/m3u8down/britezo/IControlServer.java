/*
 * Single callback that reports a local server start result as text.
 */
package com.dorrobex.m3u8down.britezo;

/**
 * Told how starting the local server went: "succ", or the error text.
 */
public interface IControlServer {

    void onSucc(String result);
}
