/*
 * Maps Button entities to rows of the BUTTON table through greenDAO's AbstractDao, with the long
 * primary key held in the id field. The static createTable and dropTable methods manage the
 * table's schema. The bindValues pair writes an entity's fields into an insert or update
 * statement, and the readEntity pair rebuilds an entity from a cursor row, both using the same
 * column order. The two _query methods each build a filtered query once and cache it in a field,
 * then reuse it to list every button for one message or one recommendation.
 */
package com.dalrinex.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "BUTTON".
*/
public class ButtonDao extends AbstractDao<Button, Long> {

    /**
     * Table name that greenDAO uses in the SQL it generates; it must match the name in createTable
     * and dropTable.
     */
    public static final String TABLENAME = "BUTTON";

    /**
     * Properties of entity Button.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The first Property argument is the column's position: bindValues binds it at that
         * position + 1, and readEntity reads it at offset + that position.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Value = new Property(1, String.class, "value", false, "VALUE");
        public final static Property Action = new Property(2, String.class, "action", false, "ACTION");
        public final static Property Meta = new Property(3, String.class, "meta", false, "META");
        public final static Property IsExpirable = new Property(4, Boolean.class, "isExpirable", false, "IS_EXPIRABLE");
        public final static Property IsExpired = new Property(5, Boolean.class, "isExpired", false, "IS_EXPIRED");
        public final static Property MessageId = new Property(6, String.class, "messageId", false, "MESSAGE_ID");
        public final static Property RecId = new Property(7, String.class, "recId", false, "REC_ID");
    }

    /**
     * Built on first use by the matching _query method and reused afterwards; null until then.
     */
    private Query<Button> message_ButtonListQuery;
    private Query<Button> recommendation_ButtonListQuery;

    public ButtonDao(DaoConfig config) {
        super(config);
    }
    
    public ButtonDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // MESSAGE_ID and REC_ID are NOT NULL, so every button row needs both, even when the button
        // belongs to only one parent.
        db.execSQL("CREATE TABLE " + constraint + "\"BUTTON\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"VALUE\" TEXT," + // 1: value
                "\"ACTION\" TEXT," + // 2: action
                "\"META\" TEXT," + // 3: meta
                "\"IS_EXPIRABLE\" INTEGER," + // 4: isExpirable
                "\"IS_EXPIRED\" INTEGER," + // 5: isExpired
                "\"MESSAGE_ID\" TEXT NOT NULL ," + // 6: messageId
                "\"REC_ID\" TEXT NOT NULL );"); // 7: recId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"BUTTON\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Button entity) {
        // Clearing first means a field that is null and skipped below ends up bound as SQL NULL,
        // not left holding a value from the last entity this reused statement handled.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(2, value);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(3, action);
        }
 
        String meta = entity.getMeta();
        if (meta != null) {
            stmt.bindString(4, meta);
        }
 
        Boolean isExpirable = entity.getIsExpirable();
        if (isExpirable != null) {
            // Booleans are stored as INTEGER 1 or 0, e.g. true becomes 1L; readEntity turns any
            // non-zero value back into true.
            stmt.bindLong(5, isExpirable ? 1L: 0L);
        }
 
        Boolean isExpired = entity.getIsExpired();
        if (isExpired != null) {
            stmt.bindLong(6, isExpired ? 1L: 0L);
        }
        // Bound with no null check, so messageId and recId must be set before insert or update, as
        // the NOT NULL columns also require.
        stmt.bindString(7, entity.getMessageId());
        stmt.bindString(8, entity.getRecId());
    }

    /**
     * Same bindings as the DatabaseStatement overload above, for the plain Android statement type;
     * any column change has to be made in both.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Button entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String value = entity.getValue();
        if (value != null) {
            stmt.bindString(2, value);
        }
 
        String action = entity.getAction();
        if (action != null) {
            stmt.bindString(3, action);
        }
 
        String meta = entity.getMeta();
        if (meta != null) {
            stmt.bindString(4, meta);
        }
 
        Boolean isExpirable = entity.getIsExpirable();
        if (isExpirable != null) {
            stmt.bindLong(5, isExpirable ? 1L: 0L);
        }
 
        Boolean isExpired = entity.getIsExpired();
        if (isExpired != null) {
            stmt.bindLong(6, isExpired ? 1L: 0L);
        }
        stmt.bindString(7, entity.getMessageId());
        stmt.bindString(8, entity.getRecId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Column 0 holds _id; a NULL there becomes a null key, not 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Button readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's field order; the two nullable booleans stay null when
        // the column is NULL, e.g. a stored 0 gives false and NULL gives null.
        Button entity = new Button(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // value
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // action
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // meta
            cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0, // isExpirable
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // isExpired
            cursor.getString(offset + 6), // messageId
            cursor.getString(offset + 7) // recId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Button entity, int offset) {
        // Overwrites every field of an existing entity in place, so it matches the row even where
        // columns are NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setValue(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setAction(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMeta(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setIsExpirable(cursor.isNull(offset + 4) ? null : cursor.getShort(offset + 4) != 0);
        entity.setIsExpired(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setMessageId(cursor.getString(offset + 6));
        entity.setRecId(cursor.getString(offset + 7));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Button entity, long rowId) {
        // Copies the row id SQLite assigned into the entity, so a button inserted with a null id
        // gets its key and is then seen by hasKey.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Button entity) {
        // Returns null for a null entity instead of failing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Button entity) {
        // Unlike getKey, this needs a non-null entity; a null id means the button has not been
        // stored yet.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets greenDAO run UPDATE statements for Button rows.
        return true;
    }
    
    /** Internal query to resolve the "buttonList" to-many relationship of Message. */
    public List<Button> _queryMessage_ButtonList(String messageId) {
        // The synchronized block makes sure the shared query is built only once even when several
        // threads call this method for the first time together.
        synchronized (this) {
            if (message_ButtonListQuery == null) {
                QueryBuilder<Button> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slot 0; the real message id is set on each call
                // below.
                queryBuilder.where(Properties.MessageId.eq(null));
                message_ButtonListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query copy owned by this thread, so setting the parameter
        // here cannot change what another thread's call is running.
        Query<Button> query = message_ButtonListQuery.forCurrentThread();
        query.setParameter(0, messageId);
        return query.list();
    }

    /** Internal query to resolve the "buttonList" to-many relationship of Recommendation. */
    public List<Button> _queryRecommendation_ButtonList(String recId) {
        synchronized (this) {
            if (recommendation_ButtonListQuery == null) {
                QueryBuilder<Button> queryBuilder = queryBuilder();
                // Same lazy build as for messages, filtering on REC_ID through parameter slot 0.
                queryBuilder.where(Properties.RecId.eq(null));
                recommendation_ButtonListQuery = queryBuilder.build();
            }
        }
        Query<Button> query = recommendation_ButtonListQuery.forCurrentThread();
        query.setParameter(0, recId);
        return query.list();
    }

}
