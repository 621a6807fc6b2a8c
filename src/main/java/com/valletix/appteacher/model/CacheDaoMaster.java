/*
 * greenDAO master for a cache database at schema version 8 with one entity table, CacheEntity. Its
 * constructors register CacheEntityDao, and newSession passes that registration to a CacheSession.
 * CacheOpenHelperBase creates the table when the database is first opened. CacheOpenHelper handles
 * any version change by dropping and recreating the table, which erases all cached rows;
 * newDevSession opens a writable database through that helper.
 */
package com.valletix.appteacher.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master object that provides access to SQLite database and sessions.
 * It holds a database to use and offers methods to create new sessions.
 */
public class CacheDaoMaster extends AbstractDaoMaster {
    /**
     * Raising this number sends an existing database through onUpgrade the next time it is opened,
     * and with CacheOpenHelper that empties the table.
     */
    public static final int SCHEMA_VERSION = 8;

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // With ifNotExists true, the call succeeds on a database that already has the table.
        CacheEntityDao.createTable(db, ifNotExists);
    }

    /**
     * Drops underlying database table using DAOs.
     */
    public static void dropAllTables(Database db, boolean ifExists) {
        CacheEntityDao.dropTable(db, ifExists);
    }

    /**
     * WARNING: Drops all table on Upgrade! Use only during development.
     * Convenience method using a {@link CacheOpenHelper}.
     */
    public static com.valletix.appteacher.model.CacheSession newDevSession(Context context, String name) {
        Database db = new CacheOpenHelper(context, name).getWritableDb();
        CacheDaoMaster daoMaster = new CacheDaoMaster(db);
        return daoMaster.newSession();
    }

    public CacheDaoMaster(SQLiteDatabase db) {
        // Wraps a raw Android SQLiteDatabase in greenDAO's StandardDatabase, so both constructors
        // end up in the Database one.
        this(new StandardDatabase(db));
    }

    public CacheDaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Registration stores CacheEntityDao's config in daoConfigMap, and each CacheSession
        // clones that config.
        registerDaoClass(CacheEntityDao.class);
    }

    @Override
    public com.valletix.appteacher.model.CacheSession newSession() {
        // A Session identity scope keeps one entity object per key for the life of that session.
        return new com.valletix.appteacher.model.CacheSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public com.valletix.appteacher.model.CacheSession newSession(IdentityScopeType type) {
        return new com.valletix.appteacher.model.CacheSession(db, type, daoConfigMap);
    }

    /**
     * WARNING: Drops all table on Upgrade! Use only during development.
     */
    public static class CacheOpenHelper extends CacheOpenHelperBase {
        public CacheOpenHelper(Context context, String name) {
            super(context, name);
        }

        public CacheOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public static abstract class CacheOpenHelperBase extends DatabaseOpenHelper {
        public CacheOpenHelperBase(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public CacheOpenHelperBase(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // The flag is false because onCreate runs only for a new database, where the table
            // cannot exist yet.
            createAllTables(db, false);
        }
    }
}
