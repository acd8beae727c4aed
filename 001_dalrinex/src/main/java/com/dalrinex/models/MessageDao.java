/*
 * Maps Message objects to rows of the MESSAGE table through greenDAO's AbstractDao, keyed by a
 * String message id that the caller supplies. Writing goes through bindValues, which fills
 * statement parameters 1 to 13. Reading goes through readEntity, which takes cursor columns at
 * offset plus 0 to 12. Both follow the column order that createTable declares and that the
 * Properties ordinals give, so adding or reordering a column means changing all four places
 * together. The session passed at construction is handed to each entity that attachEntity
 * attaches.
 */
package com.dalrinex.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for table "MESSAGE".
*/
public class MessageDao extends AbstractDao<Message, String> {

    /**
     * Matches the quoted table name written literally into createTable and dropTable; that SQL
     * does not read this constant, so a rename has to change all three.
     */
    public static final String TABLENAME = "MESSAGE";

    /**
     * Properties of entity Message.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first argument is the column ordinal, which equals the cursor offset used in
         * readEntity and is one less than the bind index in bindValues. Only MessageId is flagged
         * as primary key.
         */
        public final static Property MessageId = new Property(0, String.class, "messageId", true, "MESSAGE_ID");
        public final static Property SessionId = new Property(1, String.class, "sessionId", false, "SESSION_ID");
        public final static Property Message = new Property(2, String.class, "message", false, "MESSAGE");
        public final static Property Type = new Property(3, Integer.class, "type", false, "TYPE");
        public final static Property MessageType = new Property(4, Integer.class, "messageType", false, "MESSAGE_TYPE");
        public final static Property TimeStamp = new Property(5, Long.class, "timeStamp", false, "TIME_STAMP");
        public final static Property Category = new Property(6, String.class, "category", false, "CATEGORY");
        /**
         * The only property with a primitive type, so it can never be null; this matches the NOT
         * NULL column and the bind in bindValues that has no null check.
         */
        public final static Property IsRecommendation = new Property(7, boolean.class, "isRecommendation", false, "IS_RECOMMENDATION");
        public final static Property Listicle = new Property(8, String.class, "listicle", false, "LISTICLE");
        public final static Property TipText = new Property(9, String.class, "tipText", false, "TIP_TEXT");
        public final static Property Latitude = new Property(10, Double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(11, Double.class, "longitude", false, "LONGITUDE");
        public final static Property ListicleCount = new Property(12, Integer.class, "listicleCount", false, "LISTICLE_COUNT");
    }

    /**
     * Stays null when the one-argument constructor is used, and attachEntity then hands null to
     * each entity.
     */
    private DaoSession daoSession;

    public MessageDao(DaoConfig config) {
        super(config);
    }
    
    public MessageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "MESSAGE" (...),
        // so running it against an existing table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // MESSAGE_ID is a TEXT primary key, not an INTEGER one, so SQLite does not assign it from
        // the rowid; the entity's own id is what gets stored.
        db.execSQL("CREATE TABLE " + constraint + "\"MESSAGE\" (" +
                "\"MESSAGE_ID\" TEXT PRIMARY KEY ," + // 0: messageId
                "\"SESSION_ID\" TEXT," + // 1: sessionId
                "\"MESSAGE\" TEXT," + // 2: message
                "\"TYPE\" INTEGER," + // 3: type
                "\"MESSAGE_TYPE\" INTEGER," + // 4: messageType
                "\"TIME_STAMP\" INTEGER," + // 5: timeStamp
                "\"CATEGORY\" TEXT," + // 6: category
                "\"IS_RECOMMENDATION\" INTEGER NOT NULL ," + // 7: isRecommendation
                "\"LISTICLE\" TEXT," + // 8: listicle
                "\"TIP_TEXT\" TEXT," + // 9: tipText
                "\"LATITUDE\" REAL," + // 10: latitude
                "\"LONGITUDE\" REAL," + // 11: longitude
                "\"LISTICLE_COUNT\" INTEGER);"); // 12: listicleCount
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL fail with an SQL
        // error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MESSAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Message entity) {
        // Statements are reused across entities, so clearing first makes every skipped null field
        // go in as SQL NULL. Without it, a row with a null category stored after one with category
        // "x" would also get "x".
        stmt.clearBindings();
 
        // Bind indexes are 1-based and run one above the Properties ordinal: messageId is ordinal
        // 0 and index 1, and listicleCount is ordinal 12 and index 13.
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(1, messageId);
        }
 
        String sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindString(2, sessionId);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(4, type);
        }
 
        Integer messageType = entity.getMessageType();
        if (messageType != null) {
            stmt.bindLong(5, messageType);
        }
 
        Long timeStamp = entity.getTimeStamp();
        if (timeStamp != null) {
            stmt.bindLong(6, timeStamp);
        }
 
        String category = entity.getCategory();
        if (category != null) {
            stmt.bindString(7, category);
        }
        // Bound with no null check because the getter returns a primitive. True is stored as 1 and
        // false as 0, and readEntity turns them back with != 0.
        stmt.bindLong(8, entity.getIsRecommendation() ? 1L: 0L);
 
        String listicle = entity.getListicle();
        if (listicle != null) {
            stmt.bindString(9, listicle);
        }
 
        String tipText = entity.getTipText();
        if (tipText != null) {
            stmt.bindString(10, tipText);
        }
 
        Double latitude = entity.getLatitude();
        if (latitude != null) {
            stmt.bindDouble(11, latitude);
        }
 
        Double longitude = entity.getLongitude();
        if (longitude != null) {
            stmt.bindDouble(12, longitude);
        }
 
        Integer listicleCount = entity.getListicleCount();
        if (listicleCount != null) {
            stmt.bindLong(13, listicleCount);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Message entity) {
        // Wraps the platform statement so both overloads share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected final void attachEntity(Message entity) {
        // The superclass step runs first, then this DAO's session is set on the entity.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Reads only the MESSAGE_ID column. The offset is the cursor index where this table's
        // columns begin, so rows whose columns do not start at index 0 read the same way.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Message readEntity(Cursor cursor, int offset) {
        // Each nullable column is tested with isNull first, so a NULL yields a null field rather
        // than whatever number the getter returns for it. IS_RECOMMENDATION alone is read without
        // that test, since the column is NOT NULL; any nonzero value reads as true.
        Message entity = new Message(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // messageId,
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // sessionId,
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // message,
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // type,
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // messageType,
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // timeStamp,
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // category,
            cursor.getShort(offset + 7) != 0, // isRecommendation,
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // listicle,
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // tipText,
            cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10), // latitude,
            cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11), // longitude,
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12) // listicleCount
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Message entity, int offset) {
        // Refills an existing instance in place with the same column mapping as the constructor
        // form above, so the two must be changed together.
        entity.setMessageId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setSessionId(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMessage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setType(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setMessageType(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setTimeStamp(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setCategory(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        // Same rule as in the constructor form: no null test, and a stored 0 gives false while 1
        // gives true.
        entity.setIsRecommendation(cursor.getShort(offset + 7) != 0);
        entity.setListicle(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setTipText(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setLatitude(cursor.isNull(offset + 10) ? null : cursor.getDouble(offset + 10));
        entity.setLongitude(cursor.isNull(offset + 11) ? null : cursor.getDouble(offset + 11));
        entity.setListicleCount(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
     }
    
    @Override
    protected final String updateKeyAfterInsert(Message entity, long rowId) {
        // Ignores rowId, because the key is the caller's text id and inserting never changes it.
        // NotificationDao, by contrast, copies the rowid into its entity.
        return entity.getMessageId();
    }
    
    @Override
    public String getKey(Message entity) {
        // Returns null for a null entity, while hasKey below dereferences its argument and throws
        // NullPointerException on null.
        if(entity != null) {
            return entity.getMessageId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Message entity) {
        // A message whose id is null counts as having no key.
        return entity.getMessageId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets stored messages be changed through the DAO's update calls.
        return true;
    }

}
