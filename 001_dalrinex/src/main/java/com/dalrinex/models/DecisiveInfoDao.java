/*
 * Maps DecisiveInfo objects to rows of the DECISIVE_INFO table through greenDAO's AbstractDao,
 * which calls bindValues on insert and update and readKey or readEntity when loading. Column
 * positions are fixed: the Properties ordinals 0 to 3, the cursor offsets and the statement
 * indexes 1 to 4 all follow the order _id, TEXT, ICON, REC_ID given in createTable, so a column
 * added or moved must change all of them together. The id is an autoincrement long written back
 * into the entity after each insert, and a cached query lists the rows whose REC_ID matches one
 * recommendation id.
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
 * DAO for table "DECISIVE_INFO".
*/
public class DecisiveInfoDao extends AbstractDao<DecisiveInfo, Long> {

    public static final String TABLENAME = "DECISIVE_INFO";

    /**
     * Properties of entity DecisiveInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        public final static Property Icon = new Property(2, String.class, "icon", false, "ICON");
        public final static Property RecId = new Property(3, String.class, "recId", false, "REC_ID");
    }

    /**
     * Built on the first call to _queryRecommendation_DecisiveInfoList and reused afterwards; its
     * creation is guarded by this DAO's monitor.
     */
    private Query<DecisiveInfo> recommendation_DecisiveInfoListQuery;

    public DecisiveInfoDao(DaoConfig config) {
        super(config);
    }
    
    public DecisiveInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so running it
        // against an existing schema does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"DECISIVE_INFO\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TEXT\" TEXT," + // 1: text
                "\"ICON\" TEXT," + // 2: icon
                "\"REC_ID\" TEXT);"); // 3: recId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DECISIVE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DecisiveInfo entity) {
        // Cleared first because the statement is reused: a field that is null now is skipped
        // below, and without clearing it would keep the value bound for the previous entity
        // instead of NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves parameter 1 unbound, so the autoincrement primary key assigns the row
        // id on insert.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String text = entity.getText();
        if (text != null) {
            stmt.bindString(2, text);
        }
 
        String icon = entity.getIcon();
        if (icon != null) {
            stmt.bindString(3, icon);
        }
 
        String recId = entity.getRecId();
        if (recId != null) {
            stmt.bindString(4, recId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DecisiveInfo entity) {
        // Wraps the platform statement so both overloads share one binding path.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The offset is where this entity's columns start in the cursor, so the key is the first
        // of them; a NULL column comes back as a null Long.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public DecisiveInfo readEntity(Cursor cursor, int offset) {
        // Creates a new instance from the four columns in order; each NULL column becomes a null
        // field.
        DecisiveInfo entity = new DecisiveInfo(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id,
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // text,
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // icon,
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // recId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, DecisiveInfo entity, int offset) {
        // Overwrites every field of an existing object, including setting fields to null for NULL
        // columns, so the object matches the row exactly.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIcon(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRecId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(DecisiveInfo entity, long rowId) {
        // Copies the SQLite row id into the entity so that hasKey is true and getKey returns it
        // afterwards; for example an insert that yields row id 7 leaves getId() equal to 7.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(DecisiveInfo entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(DecisiveInfo entity) {
        // Unlike getKey, a null entity here throws NullPointerException.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets AbstractDao refresh an already loaded entity in place through the
        // three-argument readEntity.
        return true;
    }
    
    /** Internal query to resolve the "decisiveInfoList" to-many relationship of Recommendation. */
    public List<DecisiveInfo> _queryRecommendation_DecisiveInfoList(String recId) {
        // Only creation of the shared query is synchronized; forCurrentThread below gives each
        // thread its own instance, so setting the parameter does not race with other threads.
        synchronized (this) {
            if (recommendation_DecisiveInfoListQuery == null) {
                QueryBuilder<DecisiveInfo> queryBuilder = queryBuilder();
                // The value given at build time is not kept; it becomes parameter 0, which each
                // call sets to recId before listing.
                queryBuilder.where(Properties.RecId.eq(null));
                recommendation_DecisiveInfoListQuery = queryBuilder.build();
            }
        }
        Query<DecisiveInfo> query = recommendation_DecisiveInfoListQuery.forCurrentThread();
        query.setParameter(0, recId);
        // Returns a new list on each call; a recId with no matching rows gives an empty list.
        return query.list();
    }

}
