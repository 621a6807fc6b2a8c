package com.jalrorix.wangxiao;

import android.view.View;

import com.jalrorix.wangxiao.danmu.AcFunDanmakuParser;

import java.util.HashMap;

import master.flame.danmaku.a.c;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * Process-wide singleton. Only one DanmakuView is bound at a time, and bind() replaces the
 * previous one.
 */
public class DanMuHelper {

    private DanmakuView mDanmakuView;
    private DanmakuContext danmakuContext;
    private AcFunDanmakuParser mParser;
    private static final byte[] sInstanceLock = new byte[0];
    private static DanMuHelper sInstance;

    private DanMuHelper() {
    }

    /**
     * Double-checked creation under sInstanceLock.
     */
    public static DanMuHelper getInstance() {
        if (sInstance == null) {
            synchronized (sInstanceLock) {
                if (sInstance == null) {
                    sInstance = new DanMuHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * Must be called before initDanmu(); otherwise no callback or parser is attached to the view.
     * showDanmu() and setDanmuShow() also need a bound view.
     */
    public void bind(DanmakuView mDanmakuView) {
        this.mDanmakuView = mDanmakuView;
    }

    public void showDanmu() {
        mDanmakuView.setVisibility(View.VISIBLE);
    }

    public void initDanmu() {
        // 设置最大显示行数
        danmakuContext = DanmakuContext.a();
        HashMap<Integer, Integer> maxLinesPair = new HashMap<>();
        maxLinesPair.put(1, 5); // 滚动弹幕最大显示5行
        // 设置是否禁止重叠
        HashMap<Integer, Boolean> overlappingEnablePair = new HashMap<>();
        overlappingEnablePair.put(1, true);
        overlappingEnablePair.put(5, true);
        BaseCacheStuffer.Proxy cacheStufferProxy = new BaseCacheStuffer.Proxy() {
            @Override
            public void prepareDrawing(BaseDanmaku baseDanmaku, boolean fromWorkerThread) {
            }

            @Override
            public void releaseResource(BaseDanmaku baseDanmaku) {
            }
        };
        danmakuContext.a(2, new float[]{2}).
                a(false).b(2f).a(1.2f).a(new master.flame.danmaku.danmaku.model.android.j(), cacheStufferProxy).
                a(maxLinesPair).b(overlappingEnablePair);
        mParser = new AcFunDanmakuParser();
        // Without a bound view, the context and parser are still built but the view is never
        // prepared.
        if (mDanmakuView != null) {
            mDanmakuView.setCallback(new c.a_2() {
                @Override
                public void prepared() {
                    mDanmakuView.f();
                }

                @Override
                public void updateTimer(DanmakuTimer timer) {
                }

                @Override
                public void danmakuShown(BaseDanmaku danmaku) {
                }

                @Override
                public void drawingFinished() {

                }
            });
            mDanmakuView.a(mParser, danmakuContext);
            mDanmakuView.a(true);
        }
    }

    public void setDanmuShow(boolean isShow) {
        if (isShow) {
            mDanmakuView.g();
        } else {
            mDanmakuView.h();
        }
    }

    public void setDanmuVisible(boolean visible) {
        if (visible) {
            mDanmakuView.setVisibility(View.VISIBLE);
        } else {
            mDanmakuView.setVisibility(View.GONE);
        }
    }

    /**
     * 弹幕显示
     */
    public void showDanmu(CharSequence msg, int type, boolean bold) {
        // Messages are silently dropped until initDanmu() has created the context.
        if (msg == null || danmakuContext == null) {
            return;
        }
        BaseDanmaku danmaku = danmakuContext.t.a(1);
        if (danmaku == null) {
            return;
        }
        if (bold) {
            // Bold keeps the CharSequence as given, so any spans survive. Otherwise it is
            // flattened to a plain String.
            danmaku.b = msg;
            danmaku.i = 0;
        } else {
            danmaku.b = msg.toString();
            danmaku.i = 0xFF000000;
        }
        danmaku.n = 1;
        danmaku.x = false;
        // Scheduled 1200 ms after the view's current time, so it appears slightly later than it is
        // sent.
        danmaku.d(mDanmakuView.getCurrentTime() + 1200);
        danmaku.k = mParser.getDisplayer().g() * 16;
        danmaku.f = type;
        danmaku.j = 0;
        mDanmakuView.a(danmaku);
    }

}
