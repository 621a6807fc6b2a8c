/*
 * Turns a JSON array of comment entries into a Danmakus collection. parse accepts only a
 * JSONSource; doParse walks the array and hands each object to _parse. _parse reads the
 * comma-separated "c" field and the "m" text, builds one item through the context's danmaku
 * factory and adds it to the shared collection. Malformed entries are skipped, so the result holds
 * only the entries that parsed.
 */
package com.jalrorix.wangxiao.danmu;

import master.flame.danmaku.danmaku.parser.BaseDanmakuParser;
import master.flame.danmaku.danmaku.model.android.Danmakus;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.parser.android.JSONSource;
import master.flame.danmaku.danmaku.util.DanmakuUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcFunDanmakuParser extends BaseDanmakuParser {

    @Override
    public Danmakus parse() {
        // Any other source type, or no source at all, gives an empty collection rather than an
        // exception.
        if (mDataSource != null && mDataSource instanceof JSONSource) {
            JSONSource jsonSource = (JSONSource) mDataSource;
            return doParse(jsonSource.data());
        } else {
            return new Danmakus();
        }
    }

    /**
     * 逐个解析json数组中的弹幕节点
     */
    private Danmakus doParse(JSONArray danmakuListNode) {
        Danmakus danmakus = new Danmakus();
        if(danmakuListNode == null || danmakuListNode.length() == 0)
            return danmakus;
        int max = danmakuListNode.length();
        for (int i = 0; i < max; i++) {
            try {
                // getJSONObject throws when the element is not an object; the catch below skips
                // only that element, and the loop goes on.
                JSONObject entry = danmakuListNode.getJSONObject(i);
                if (entry != null) {
                    danmakus = _parse(entry, danmakus);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return danmakus;
    }

    /**
     * "c"字段以逗号分隔：0=出现时间(秒)，1=弹幕颜色，2=弹幕类型，3=弹幕大小；类型7不处理。
     * "m"字段为弹幕文字
     */
    private Danmakus _parse(JSONObject jsonObject, Danmakus danmakus) {
        if (danmakus == null) {
            danmakus = new Danmakus();
        }
        if(jsonObject == null || jsonObject.length() == 0)
            return danmakus;
        int max = 1;
        // Each entry object yields at most one item, read from its "c" and "m" fields.
        for(int i = 0; i < max ; i++) {
            try {
                String content = jsonObject.getString("c");
                String[] values = content.split(",");
                // split always returns at least one element, so the check requires all four
                // fields before indexes 2 and 3 are read.
                if (values.length > 3) {
                    int type = Integer.parseInt(values[2]);
                    if (type != 7) {
                        // Seconds become milliseconds, so "12.5" gives 12500.
                        long time = (long) (Float.parseFloat(values[0]) * 1000);
                        int color = Integer.parseInt(values[1]);
                        color |= 0xFF << 24;//设置alpha为不透明
                        java.lang.String text = jsonObject.optString("m", "....");
                        float textSize = Float.parseFloat(values[3]);
                        BaseDanmaku item = mContext.mDanmakuFactory.createDanmaku(type, mContext);
                        if (item != null) {
                            item.setTime(time);
                            // Scales the size by display density minus 0.6: size 25 at density 2.0
                            // gives 25 × 1.4 = 35.
                            item.textSize = textSize * (mDispDensity - 0.6f);
                            item.textColor = color;
                            // With alpha forced to 0xFF, the colour is at least -16777216 (opaque
                            // black). So only black text gets a white (-1) shadow, and every other
                            // colour gets a black one.
                            item.textShadowColor = color <= -16777216 ? -1 : -16777216; // shadow color
                            DanmakuUtils.fillText(item, text);
                            item.index = i;//弹幕序号
                            item.setTimer(mTimer);
                            danmakus.addItem(item);
                        }
                    }
                }
            } catch (JSONException | NumberFormatException e) {
            }
        }
        return danmakus;
    }

}
