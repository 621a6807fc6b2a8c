/*
 * Process-wide singleton that drives a DanmakuFlameMaster DanmakuView for scrolling comments. bind
 * must supply the view before initDanmu or the show and visibility methods are used. initDanmu
 * builds the DanmakuContext and parser and prepares the view, which starts drawing from its
 * prepared callback. showDanmu(msg, type, bold) queues a right-to-left comment slightly ahead of
 * the view's current time.
 */
package com.jalrorix.wangxiao;

import android.view.View;

import com.jalrorix.wangxiao.danmu.AcFunDanmakuParser;

import java.util.HashMap;

import master.flame.danmaku.controller.DrawHandler;
import master.flame.danmaku.danmaku.model.android.BaseCacheStuffer;
import master.flame.danmaku.danmaku.model.android.DanmakuContext;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;
import master.flame.danmaku.ui.widget.DanmakuView;

public class DanMuHelper {

    private DanmakuView mDanmakuView;
    private DanmakuContext danmakuContext;
    private AcFunDanmakuParser mParser;
    /**
     * Lock for the double-checked creation in getInstance.
     */
    private static final byte[] sInstanceLock = new byte[0];
    /**
     * Because this is a singleton, the bound view and context are shared by every caller, and each
     * bind replaces the view.
     */
    private static DanMuHelper sInstance;

    private DanMuHelper() {
    }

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
     * Must come before initDanmu, which skips preparing when no view is bound; the show and
     * visibility methods use the view directly.
     */
    public void bind(DanmakuView mDanmakuView) {
        this.mDanmakuView = mDanmakuView;
    }

    public void showDanmu() {
        mDanmakuView.setVisibility(View.VISIBLE);
    }

    public void initDanmu() {
        // 设置最大显示行数
        danmakuContext = DanmakuContext.create();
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
        // Turns off duplicate merging, doubles the scroll speed, scales text by 1.2, and draws
        // through a spanned cache stuffer whose proxy hooks do nothing.
        danmakuContext.setDanmakuStyle(2, new float[]{2}).
                setDuplicateMergingEnabled(false).setScrollSpeedFactor(2f).setScaleTextSize(1.2f).setCacheStuffer(new master.flame.danmaku.danmaku.model.android.SpannedCacheStuffer(), cacheStufferProxy).
                setMaximumLines(maxLinesPair).preventOverlapping(overlappingEnablePair);
        mParser = new AcFunDanmakuParser();
        if (mDanmakuView != null) {
            // The view is started only after it reports that it is prepared, so adding comments
            // before then does not make them draw at once.
            mDanmakuView.setCallback(new DrawHandler.Callback() {
                @Override
                public void prepared() {
                    mDanmakuView.start();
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
            mDanmakuView.prepare(mParser, danmakuContext);
            mDanmakuView.enableDanmakuDrawingCache(true);
        }
    }

    /**
     * show and hide switch danmaku drawing on and off but leave the view's visibility alone.
     */
    public void setDanmuShow(boolean isShow) {
        if (isShow) {
            mDanmakuView.show();
        } else {
            mDanmakuView.hide();
        }
    }

    /**
     * Unlike setDanmuShow, this changes the view's layout visibility, using GONE when hidden.
     */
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
        // Returns without effect if initDanmu has not run yet.
        if (msg == null || danmakuContext == null) {
            return;
        }
        BaseDanmaku danmaku = danmakuContext.mDanmakuFactory.createDanmaku(BaseDanmaku.TYPE_SCROLL_RL);
        if (danmaku == null) {
            return;
        }
        // Bold keeps msg as a CharSequence, so any spans survive, and uses no shadow; otherwise
        // toString() drops spans and an opaque black shadow is applied.
        if (bold) {
            danmaku.text = msg;
            danmaku.textShadowColor = 0;
        } else {
            danmaku.text = msg.toString();
            danmaku.textShadowColor = 0xFF000000;
        }
        danmaku.priority = 1;
        danmaku.isLive = false;
        // Scheduled 1200 ms after the view's current time.
        danmaku.setTime(mDanmakuView.getCurrentTime() + 1200);
        // A 16-unit base size multiplied by the displayer's density.
        danmaku.textSize = mParser.getDisplayer().getDensity() * 16;
        // The type parameter is used directly as the text colour.
        danmaku.textColor = type;
        danmaku.underlineColor = 0;
        mDanmakuView.addDanmaku(danmaku);
    }

}
