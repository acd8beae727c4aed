/*
 * Maps Notification objects to the NOTIFICATION table through greenDAO's AbstractDao, with a Long
 * key in the _id column that SQLite fills on insert. bindValues writes fields to statement
 * parameters 1 to 15, and readEntity reads cursor columns at offset plus 0 to 14. Both follow the
 * order createTable declares and the Properties ordinals give, so a column change must touch all
 * of them. After an insert, updateKeyAfterInsert writes the new row id back into the entity, so an
 * object inserted with a null id comes back with its key set.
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
 * DAO for table "NOTIFICATION".
*/
public class NotificationDao extends AbstractDao<Notification, Long> {

    /**
     * Matches the table name written literally into createTable and dropTable; that SQL does not
     * read this constant.
     */
    public static final String TABLENAME = "NOTIFICATION";

    /**
     * Properties of entity Notification.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 and the only property flagged as primary key. Its column name _id is the only
         * one that is not the upper-cased field name.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property Message = new Property(2, String.class, "message", false, "MESSAGE");
        public final static Property Action = new Property(3, String.class, "action", false, "ACTION");
        public final static Property Image = new Property(4, String.class, "image", false, "IMAGE");
        public final static Property Url = new Property(5, String.class, "url", false, "URL");
        public final static Property SessionId = new Property(6, String.class, "sessionId", false, "SESSION_ID");
        public final static Property Type = new Property(7, String.class, "type", false, "TYPE");
        public final static Property StatusCode = new Property(8, String.class, "statusCode", false, "STATUS_CODE");
        public final static Property Domain = new Property(9, String.class, "domain", false, "DOMAIN");
        /**
         * Uses Boolean.class, unlike IS_RECOMMENDATION in MessageDao, so the column allows NULL
         * and readEntity tests isNull before reading it.
         */
        public final static Property IsRead = new Property(10, Boolean.class, "isRead", false, "IS_READ");
        public final static Property NotificationTime = new Property(11, Long.class, "notificationTime", false, "NOTIFICATION_TIME");
        public final static Property ActionTaken = new Property(12, Boolean.class, "actionTaken", false, "ACTION_TAKEN");
        public final static Property OfferValidity = new Property(13, Long.class, "offerValidity", false, "OFFER_VALIDITY");
        public final static Property TicketId = new Property(14, String.class, "ticketId", false, "TICKET_ID");
    }

    public NotificationDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Unlike MessageDao, the session is passed only to the superclass and is never set on
     * entities.
     */
    public NotificationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, running this against an existing table does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on the INTEGER primary key makes SQLite assign each new id above any id
        // used before, so ids of deleted rows are not handed out again.
        db.execSQL("CREATE TABLE " + constraint + "\"NOTIFICATION\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TITLE\" TEXT," + // 1: title
                "\"MESSAGE\" TEXT," + // 2: message
                "\"ACTION\" TEXT," + // 3: action
                "\"IMAGE\" TEXT," + // 4: image
                "\"URL\" TEXT," + // 5: url
                "\"SESSION_ID\" TEXT," + // 6: sessionId
                "\"TYPE\" TEXT," + // 7: type
                "\"STATUS_CODE\" TEXT," + // 8: statusCode
                "\"DOMAIN\" TEXT," + // 9: domain
                "\"IS_READ\" INTEGER," + // 10: isRead
                "\"NOTIFICATION_TIME\" INTEGER," + // 11: notificationTime
                "\"ACTION_TAKEN\" INTEGER," + // 12: actionTaken
                "\"OFFER_VALIDITY\" INTEGER," + // 13: offerValidity
                "\"TICKET_ID\" TEXT);"); // 14: ticketId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL fail.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"NOTIFICATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Notification entity) {
        // Clearing first is what turns every skipped null field into SQL NULL, because the
        // statement may still hold the previous entity's values.
        stmt.clearBindings();
 
        // A null id leaves parameter 1 unbound, so it goes in as NULL and SQLite assigns the next
        // id. A set id is written as given.
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(2, title);
        }
 
        String message = entity.getMessage();
        if (message != null) {
            stmt.bindString(3, message);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(4, action);
        }
 
        String image = entity.getImage();
        if (image != null) {
            stmt.bindString(5, image);
        }
 
        String url = entity.getUrl();
        if (url != null) {
            stmt.bindString(6, url);
        }
 
        String sessionId = entity.getSessionId();
        if (sessionId != null) {
            stmt.bindString(7, sessionId);
        }
 
        String type = entity.getType();
        if (type != null) {
            stmt.bindString(8, type);
        }
 
        String statusCode = entity.getStatusCode();
        if (statusCode != null) {
            stmt.bindString(9, statusCode);
        }
 
        String domain = entity.getDomain();
        if (domain != null) {
            stmt.bindString(10, domain);
        }
 
        Boolean isRead = entity.getIsRead();
        if (isRead != null) {
            // Three states reach the column: true as 1, false as 0, and null as NULL thanks to the
            // clearBindings above.
            stmt.bindLong(11, isRead ? 1L: 0L);
        }
 
        Long notificationTime = entity.getNotificationTime();
        if (notificationTime != null) {
            stmt.bindLong(12, notificationTime);
        }
 
        Boolean actionTaken = entity.getActionTaken();
        if (actionTaken != null) {
            // Same 1, 0 or NULL mapping as isRead.
            stmt.bindLong(13, actionTaken ? 1L: 0L);
        }
 
        Long offerValidity = entity.getOfferValidity();
        if (offerValidity != null) {
            stmt.bindLong(14, offerValidity);
        }
 
        String ticketId = entity.getTicketId();
        if (ticketId != null) {
            stmt.bindString(15, ticketId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Notification entity) {
        // Wraps the platform statement so both overloads share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the _id column at the given offset; a NULL there gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Notification readEntity(Cursor cursor, int offset) {
        // Every column is tested with isNull first, including the two Boolean ones. For IS_READ,
        // NULL gives null, 0 gives false and 1 gives true, so all three states survive a round
        // trip through bindValues.
        Notification entity = new Notification(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id,
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // title,
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // message,
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // action,
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // image,
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // url,
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // sessionId,
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // type,
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // statusCode,
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // domain,
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // isRead,
            cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11), // notificationTime,
            cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0, // actionTaken,
            cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13), // offerValidity,
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // ticketId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Notification entity, int offset) {
        // Refills an existing instance with the same mapping as the constructor form above, so the
        // two must change together.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setTitle(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setMessage(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setAction(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setImage(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setUrl(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setSessionId(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setType(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setStatusCode(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setDomain(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setIsRead(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setNotificationTime(cursor.isNull(offset + 11) ? null : cursor.getLong(offset + 11));
        entity.setActionTaken(cursor.isNull(offset + 12) ? null : cursor.getShort(offset + 12) != 0);
        entity.setOfferValidity(cursor.isNull(offset + 13) ? null : cursor.getLong(offset + 13));
        entity.setTicketId(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Notification entity, long rowId) {
        // Copies the SQLite row id into the entity. If SQLite assigns 42, getId() then returns 42
        // and hasKey turns true, so later DAO calls find the row by that key.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Notification entity) {
        // Returns null for a null entity, whereas hasKey below would throw NullPointerException on
        // one.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Notification entity) {
        // An unsaved notification whose id is still null counts as having no key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Lets stored notifications be changed through the DAO's update calls.
        return true;
    }

}
