// Stand-in for DanmakuFlameMaster (master.flame.danmaku.danmaku.model.android.Danmakus), which no
// registry serves: the collection a parser returns, ordered by start time.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class Danmakus {

    private final List<BaseDanmaku> items = new ArrayList<>();

    /** Inserts the item after every item that starts no later than it. */
    public boolean addItem(BaseDanmaku item) {
        if (item == null) {
            return false;
        }
        int i = items.size();
        while (i > 0 && items.get(i - 1).getTime() > item.getTime()) {
            i--;
        }
        items.add(i, item);
        return true;
    }

    public List<BaseDanmaku> getCollection() {
        return Collections.unmodifiableList(items);
    }

    public int size() {
        return items.size();
    }
}
