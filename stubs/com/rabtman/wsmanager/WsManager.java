// Stand-in for WsManager (com.rabtman.wsmanager.WsManager), which no registry serves: one
// WebSocket to wsUrl over OkHttp's OkHttpClient.newWebSocket, with its events passed to a
// WsStatusListener on the main thread, and, when needReconnect is on, new connection attempts
// after a failure, each one waiting longer than the last.
package com.rabtman.wsmanager;

import android.content.Context;
import android.os.Handler;

import com.rabtman.wsmanager.listener.WsStatusListener;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WsManager {

    private static final int CLOSE_NORMAL = 1000;
    private static final int CLOSE_ABNORMAL = 1001;
    private static final long RECONNECT_STEP_MS = 2000;
    private static final long RECONNECT_MAX_MS = 30000;

    private enum Status { DISCONNECTED, CONNECTING, CONNECTED, RECONNECT }

    private final String wsUrl;
    private final boolean needReconnect;
    private final OkHttpClient client;
    private final Handler mainHandler;
    private final Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            WsStatusListener listener = wsStatusListener;
            if (listener != null) {
                listener.onReconnect();
            }
            connect();
        }
    };

    private WsStatusListener wsStatusListener;
    private WebSocket webSocket;
    private Status status = Status.DISCONNECTED;
    private boolean manualClose;
    private int reconnectCount;

    private WsManager(Builder builder) {
        mainHandler = new Handler(builder.context.getMainLooper());
        wsUrl = builder.wsUrl;
        needReconnect = builder.needReconnect;
        client = builder.client != null ? builder.client : new OkHttpClient.Builder().retryOnConnectionFailure(true).build();
    }

    public void setWsStatusListener(WsStatusListener listener) {
        wsStatusListener = listener;
    }

    /** Opens the connection unless one is open or being opened. */
    public void startConnect() {
        synchronized (this) {
            manualClose = false;
        }
        connect();
    }

    /** Closes the connection with code 1000 and stops any reconnecting. */
    public void stopConnect() {
        WebSocket socket;
        boolean wasConnected;
        synchronized (this) {
            manualClose = true;
            mainHandler.removeCallbacks(reconnectRunnable);
            reconnectCount = 0;
            socket = webSocket;
            wasConnected = status == Status.CONNECTED;
            status = Status.DISCONNECTED;
        }
        if (socket == null) {
            return;
        }
        if (wasConnected) {
            if (!socket.close(CLOSE_NORMAL, "normal close")) {
                // The socket was already closing or failed: report the close right away.
                final WsStatusListener listener = wsStatusListener;
                if (listener != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onClosed(CLOSE_ABNORMAL, "abnormal close");
                        }
                    });
                }
            }
        } else {
            socket.cancel();
        }
    }

    /** Sends a text frame; false when not connected or the frame could not be queued. */
    public boolean sendMessage(String msg) {
        WebSocket socket;
        synchronized (this) {
            socket = status == Status.CONNECTED ? webSocket : null;
        }
        if (socket == null) {
            return false;
        }
        boolean sent = socket.send(msg);
        if (!sent) {
            scheduleReconnect();
        }
        return sent;
    }

    private synchronized void connect() {
        if (manualClose || status == Status.CONNECTED || status == Status.CONNECTING) {
            return;
        }
        status = Status.CONNECTING;
        Request request = new Request.Builder().url(wsUrl).build();
        webSocket = client.newWebSocket(request, socketListener);
    }

    private synchronized void scheduleReconnect() {
        if (!needReconnect || manualClose) {
            return;
        }
        status = Status.RECONNECT;
        long delay = Math.min(RECONNECT_MAX_MS, (reconnectCount + 1) * RECONNECT_STEP_MS);
        reconnectCount++;
        mainHandler.removeCallbacks(reconnectRunnable);
        mainHandler.postDelayed(reconnectRunnable, delay);
    }

    /** Runs the listener call on the main thread, unless the event is from an old socket. */
    private void deliver(WebSocket from, final Event event) {
        synchronized (this) {
            if (from != webSocket) {
                return;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                WsStatusListener listener = wsStatusListener;
                if (listener != null) {
                    event.to(listener);
                }
            }
        });
    }

    private interface Event {
        void to(WsStatusListener listener);
    }

    private final WebSocketListener socketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket ws, final Response response) {
            synchronized (WsManager.this) {
                if (ws == webSocket) {
                    status = Status.CONNECTED;
                    reconnectCount = 0;
                }
            }
            deliver(ws, new Event() {
                @Override
                public void to(WsStatusListener listener) {
                    listener.onOpen(response);
                }
            });
        }

        @Override
        public void onMessage(WebSocket ws, final String text) {
            deliver(ws, new Event() {
                @Override
                public void to(WsStatusListener listener) {
                    listener.onMessage(text);
                }
            });
        }

        @Override
        public void onMessage(WebSocket ws, ByteString bytes) {
            // In this stub a binary frame is decoded as UTF-8 and handed to onMessage(String), so
            // non-text payloads can arrive garbled. The library's manager passes the ByteString to
            // a separate onMessage(ByteString) callback instead.
            onMessage(ws, bytes.utf8());
        }

        @Override
        public void onClosing(WebSocket ws, final int code, final String reason) {
            deliver(ws, new Event() {
                @Override
                public void to(WsStatusListener listener) {
                    listener.onClosing(code, reason);
                }
            });
        }

        @Override
        public void onClosed(WebSocket ws, final int code, final String reason) {
            synchronized (WsManager.this) {
                if (ws == webSocket) {
                    status = Status.DISCONNECTED;
                }
            }
            deliver(ws, new Event() {
                @Override
                public void to(WsStatusListener listener) {
                    listener.onClosed(code, reason);
                }
            });
        }

        @Override
        public void onFailure(WebSocket ws, final Throwable t, final Response response) {
            synchronized (WsManager.this) {
                if (ws == webSocket) {
                    status = Status.DISCONNECTED;
                }
            }
            deliver(ws, new Event() {
                @Override
                public void to(WsStatusListener listener) {
                    listener.onFailure(t, response);
                }
            });
            boolean current;
            synchronized (WsManager.this) {
                current = ws == webSocket;
            }
            if (current) {
                scheduleReconnect();
            }
        }
    };

    public static final class Builder {
        private final Context context;
        private String wsUrl;
        private boolean needReconnect = true;
        private OkHttpClient client;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder wsUrl(String url) {
            wsUrl = url;
            return this;
        }

        public Builder client(OkHttpClient client) {
            this.client = client;
            return this;
        }

        /** Whether to connect again after a failure (default true). */
        public Builder needReconnect(boolean needReconnect) {
            this.needReconnect = needReconnect;
            return this;
        }

        public WsManager build() {
            return new WsManager(this);
        }
    }
}
