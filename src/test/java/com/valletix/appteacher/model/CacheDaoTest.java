/*
 * Checks the cache table through its DAO under Robolectric. An inserted entity gets its row id
 * written back and can be found again by item id. After an update it reads back with the new
 * values. A second row with the same item id is refused and leaves the table unchanged.
 */
package com.valletix.appteacher.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.database.SQLException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheDaoTest {

    private static CacheEntity entity(String itemid, String title) {
        // Each entity starts with a null id, so insert assigns one. Only the item id and title
        // differ between calls, and the speed of 1.5 is checked again after the query.
        return new CacheEntity(null, "u1", DownloadInfo.STATE_WAIT, "video", "http://x/v.mp4", null, "10M", "60",
                itemid, title, null, "p1", "parent", null, null, null, 5, 1.5f, "/f/v.mp4", "t0");
    }

    @Test
    public void insertFindUpdateAndUniqueItemId() {
        CacheEntityDao dao = CacheDaoMaster.newDevSession(RuntimeEnvironment.getApplication(), "cache.db").getCacheEntityDao();
        CacheEntity e = entity("item-1", "first");
        long id = dao.insert(e);
        assertEquals(Long.valueOf(id), e.getId());

        CacheEntity found = dao.queryBuilder().where(CacheEntityDao.Properties.Itemid.eq("item-1")).unique();
        assertNotNull(found);
        assertEquals("first", found.getTitle());
        assertEquals(1.5f, found.getSpeed(), 0f);

        found.setProgress(80);
        found.setState(DownloadInfo.STATE_SUCCESS);
        dao.update(found);
        // Without detaching, load could return the same in-memory object that was just changed,
        // and the asserts would not show that the update reached the database.
        dao.detachAll();
        CacheEntity reread = dao.load(id);
        assertEquals(80, reread.getProgress());
        assertEquals(DownloadInfo.STATE_SUCCESS, reread.getState());

        try {
            dao.insert(entity("item-1", "again"));
            fail("ITEMID is unique");
        } catch (SQLException expected) {
            // The count staying at one shows that the refused duplicate added no row.
            assertEquals(1, dao.count());
        }
    }
}
