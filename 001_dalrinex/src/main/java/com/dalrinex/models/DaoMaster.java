/*
 * Root of the greenDAO schema at version 3. It creates and drops the tables for all ten entity
 * DAOs and registers their configurations for the sessions it hands out. Its OpenHelper creates
 * the tables on a new database and then adds a trigger that keeps only the most recent messages
 * and their child rows. DevOpenHelper handles any version change by dropping every table and
 * recreating it, which loses all stored data.
 */
package com.dalrinex.models;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

/**
 * Master of DAO (schema version 3): knows all DAOs.
*/
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper; a database created with a different version makes
     * DevOpenHelper.onUpgrade wipe it and rebuild the tables.
     */
    public static final int SCHEMA_VERSION = 3;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(Database db, boolean ifNotExists) {
        // Tables are created one after another with the same ifNotExists flag, so when it is false
        // a table that already exists makes execSQL fail.
        MessageDao.createTable(db, ifNotExists);
        ItemDao.createTable(db, ifNotExists);
        ButtonDao.createTable(db, ifNotExists);
        DecisiveInfoDao.createTable(db, ifNotExists);
        FavouriteDao.createTable(db, ifNotExists);
        RecommendationDao.createTable(db, ifNotExists);
        RecDetailDao.createTable(db, ifNotExists);
        NotificationDao.createTable(db, ifNotExists);
        DomainDao.createTable(db, ifNotExists);
        SuggestionDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
        MessageDao.dropTable(db, ifExists);
        ItemDao.dropTable(db, ifExists);
        ButtonDao.dropTable(db, ifExists);
        DecisiveInfoDao.dropTable(db, ifExists);
        FavouriteDao.dropTable(db, ifExists);
        RecommendationDao.dropTable(db, ifExists);
        RecDetailDao.dropTable(db, ifExists);
        NotificationDao.dropTable(db, ifExists);
        DomainDao.dropTable(db, ifExists);
        SuggestionDao.dropTable(db, ifExists);
    }
    
    /** Drops and recreates all tables on upgrade. */
    public static class DevOpenHelper extends OpenHelper {
        public DevOpenHelper(Context context, String name) {
            super(context, name);
        }
        public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Drops with IF EXISTS so a table missing from the old schema does not stop the
            // upgrade, then rebuilds through onCreate, which also recreates the trigger.
            dropAllTables(db, true);
            onCreate(db);
        }
    }
    
    public static abstract class OpenHelper extends DatabaseOpenHelper {
        public OpenHelper(Context context, String name) {
            super(context, name, SCHEMA_VERSION);
        }

        public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // ifNotExists is false here, because onCreate runs only on a database that has no
            // tables yet.
            createAllTables(db, false);
            // After each insert into Message, the trigger takes the timestamp of the 101st newest
            // message (LIMIT 100,1 skips 100 rows and returns one) and deletes every row older
            // than it. With 105 messages that have distinct timestamps, the four oldest go, along
            // with their Button, REC_DETAIL, Recommendation and Item rows. With 101 or fewer
            // messages nothing is strictly older, or the subquery yields NULL and the comparison
            // is never true, so nothing is deleted. Message rows are deleted last because the
            // earlier deletes find their targets by selecting from Message.
            String TRIGGER_DELETE_MESSAGE = "CREATE TRIGGER IF NOT EXISTS delete_trigger " +
                    "AFTER INSERT ON Message " +
                    "BEGIN " +
                    "DELETE FROM Button where MESSAGE_ID in (SELECT MESSAGE_ID FROM Message WHERE TIME_STAMP <(SELECT TIME_STAMP FROM Message ORDER BY TIME_STAMP DESC LIMIT 100,1));" +
                    "DELETE FROM REC_DETAIL where REC_ID in (SELECT MESSAGE_ID FROM Message WHERE TIME_STAMP <(SELECT TIME_STAMP FROM Message ORDER BY TIME_STAMP DESC LIMIT 100,1));" +
                    "DELETE FROM REC_DETAIL where REC_ID in (SELECT REC_ID FROM Recommendation WHERE MESSAGE_ID in (SELECT MESSAGE_ID FROM Message WHERE TIME_STAMP <(SELECT TIME_STAMP FROM Message ORDER BY TIME_STAMP DESC LIMIT 100,1)));" +
                    "DELETE FROM Recommendation where MESSAGE_ID in (SELECT MESSAGE_ID FROM Message WHERE TIME_STAMP <(SELECT TIME_STAMP FROM Message ORDER BY TIME_STAMP DESC LIMIT 100,1));" +
                    "DELETE FROM Item where MESSAGE_ID in (SELECT MESSAGE_ID FROM Message WHERE TIME_STAMP <(SELECT TIME_STAMP FROM Message ORDER BY TIME_STAMP DESC LIMIT 100,1));" +
                    "DELETE FROM Message where MESSAGE_ID in (SELECT MESSAGE_ID FROM Message WHERE TIME_STAMP <(SELECT TIME_STAMP FROM Message ORDER BY TIME_STAMP DESC LIMIT 100,1));" +
                    " END;";
            // If the trigger cannot be created the error is only printed; the tables stay and old
            // messages are then never pruned.
            try {
                db.execSQL(TRIGGER_DELETE_MESSAGE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /** Creates a session on a database opened with DevOpenHelper. */
    public static DaoSession newDevSession(Context context, String name) {
        // Opens the database for writing, creating or upgrading it through DevOpenHelper first,
        // and wraps it in a session that uses the default identity scope.
        Database db = new DevOpenHelper(context, name).getWritableDb();
        DaoMaster daoMaster = new DaoMaster(db);
        return daoMaster.newSession();
    }
    
    public DaoMaster(SQLiteDatabase db) {
        // Wraps the raw Android database in greenDAO's Database interface and then runs the
        // registration in the other constructor.
        this(new StandardDatabase(db));
    }
    
    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // Each registerDaoClass adds a DaoConfig for that DAO to daoConfigMap, which every
        // DaoSession constructor reads back; a DAO left out here makes that lookup fail.
        registerDaoClass(MessageDao.class);
        registerDaoClass(ItemDao.class);
        registerDaoClass(ButtonDao.class);
        registerDaoClass(DecisiveInfoDao.class);
        registerDaoClass(FavouriteDao.class);
        registerDaoClass(RecommendationDao.class);
        registerDaoClass(RecDetailDao.class);
        registerDaoClass(NotificationDao.class);
        registerDaoClass(DomainDao.class);
        registerDaoClass(SuggestionDao.class);
    }
    
    public DaoSession newSession() {
        // IdentityScopeType.Session caches loaded entities per session, so loading the same key
        // twice returns the same object.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
