/*
 * Session for the cache database. It hands out one CacheEntityDao built from a cloned config, so
 * the DAO's identity scope belongs to this session alone.
 */
package com.valletix.appteacher.model;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

public class CacheSession extends AbstractDaoSession {

    private final DaoConfig cacheEntityDaoConfig;

    private final CacheEntityDao cacheEntityDao;

    public CacheSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);

        // Cloning leaves the master's shared config untouched. If CacheEntityDao was never
        // registered, get returns null and clone throws here.
        cacheEntityDaoConfig = daoConfigMap.get(CacheEntityDao.class).clone();
        cacheEntityDaoConfig.initIdentityScope(type);

        cacheEntityDao = new CacheEntityDao(cacheEntityDaoConfig, this);

        registerDao(CacheEntity.class, cacheEntityDao);
    }
    
    /**
     * Empties only the in-memory identity cache; rows in the database are kept.
     */
    public void clear() {
        cacheEntityDaoConfig.clearIdentityScope();
    }

    public CacheEntityDao getCacheEntityDao() {
        return cacheEntityDao;
    }

}
