/*
 * Stores Item rows in the ITEM table and answers, for one message id, the list of its items.
 * AbstractDao drives it: bindValues writes the four columns in the order _id, NAME, QUANTITY,
 * MESSAGE_ID, readKey and readEntity read them back from a cursor at a given offset, and
 * updateKeyAfterInsert writes the new row id into the item. MESSAGE_ID is the one column that may
 * not be NULL, so it is bound and read without the null checks the other fields get.
 */
package com.dalrinex.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/**
 * DAO for table "ITEM".
*/
public class ItemDao extends AbstractDao<Item, Long> {

    public static final String TABLENAME = "ITEM";

    /**
     * Properties of entity Item.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Quantity = new Property(2, String.class, "quantity", false, "QUANTITY");
        public final static Property MessageId = new Property(3, String.class, "messageId", false, "MESSAGE_ID");
    }

    /**
     * Reused query behind _queryMessage_ItemList; null until the first call builds it.
     */
    private Query<Item> message_ItemListQuery;

    public ItemDao(DaoConfig config) {
        super(config);
    }
    
    public ItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // MESSAGE_ID NOT NULL makes SQLite reject any item row without a message id.
        db.execSQL("CREATE TABLE " + constraint + "\"ITEM\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"QUANTITY\" TEXT," + // 2: quantity
                "\"MESSAGE_ID\" TEXT NOT NULL);"); // 3: messageId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"ITEM\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Item entity) {
        // Resets every parameter to NULL so values from the prior item do not carry over into
        // fields that are null now.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Left unbound when null so the autoincrement key assigns one on insert.
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String quantity = entity.getQuantity();
        if (quantity != null) {
            stmt.bindString(3, quantity);
        }
        // No null check here: Android's bindString throws IllegalArgumentException for a null
        // value, so every stored item needs a message id.
        stmt.bindString(4, entity.getMessageId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Item entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Item readEntity(Cursor cursor, int offset) {
        // messageId is read without an isNull check because the column cannot hold NULL.
        Item entity = new Item(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id,
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name,
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // quantity,
            cursor.getString(offset + 3) // messageId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Item entity, int offset) {
        // Overwrites all four fields of the given item, for refreshing an item already in memory.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setQuantity(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setMessageId(cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Item entity, long rowId) {
        // For example an insert that gets row id 5 leaves the item with id 5, which getKey then
        // returns.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Item entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Item entity) {
        // A null entity throws here, while getKey returns null for it.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao update an existing item in place from a cursor row.
        return true;
    }
    
    /** Internal query to resolve the "itemList" to-many relationship of Message. */
    public List<Item> _queryMessage_ItemList(String messageId) {
        // Synchronized only around the check and build of the shared query; later calls find it
        // already built.
        synchronized (this) {
            if (message_ItemListQuery == null) {
                QueryBuilder<Item> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.MessageId.eq(null));
                message_ItemListQuery = queryBuilder.build();
            }
        }
        // Each thread works on its own copy, so setting messageId as parameter 0 is isolated from
        // concurrent calls.
        Query<Item> query = message_ItemListQuery.forCurrentThread();
        query.setParameter(0, messageId);
        // Every item whose MESSAGE_ID equals messageId, as a new list; empty if none match.
        return query.list();
    }

}
