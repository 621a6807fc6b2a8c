// Stand-in for WsManager (com.rabtman.wsmanager.listener.WsStatusListener), which no registry
// serves: what a WsManager reports about its WebSocket, always on the main thread.
package com.rabtman.wsmanager.listener;

import okhttp3.Response;

/**
 * This stub has no onMessage(ByteString). The library's WsStatusListener declares one, and binary
 * frames reach it there rather than through onMessage(String).
 */
public abstract class WsStatusListener {

    public abstract void onOpen(Response response);

    /** A text frame (a binary frame arrives here decoded as UTF-8). */
    public abstract void onMessage(String text);

    /** A new connection attempt is starting after a failure (needReconnect on). */
    public abstract void onReconnect();

    /** The peer asked to close. */
    public abstract void onClosing(int code, String reason);

    public abstract void onClosed(int code, String reason);

    /** The connection failed or broke; response is the failed handshake's, if any. */
    public abstract void onFailure(Throwable t, Response response);
}
