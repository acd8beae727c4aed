/*
 * greenDAO data access object for the REC_DETAIL table, mapping RecDetail entities to three
 * columns: an autoincrement _id key, a nullable DETAIL text and a required REC_ID text. The static
 * createTable and dropTable manage the schema. The bindValues overloads write an entity into an
 * insert or update statement, and readEntity and readKey rebuild entities from a cursor at a given
 * column offset. _queryRecommendation_RecDetailList serves the recDetailList relation of
 * Recommendation by fetching all rows whose REC_ID equals that recommendation's recId.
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
import org.greenrobot.greendao.query.WhereCondition;

/**
 * DAO for table "REC_DETAIL".
*/
public class RecDetailDao extends AbstractDao<RecDetail, Long> {

    public static final String TABLENAME = "REC_DETAIL";

    /**
     * Properties of entity RecDetail.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0 marks _id as the primary key. The ordinals of the three properties match the
         * column order used by bindValues and by the cursor offsets.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Detail = new Property(1, String.class, "detail", false, "DETAIL");
        public final static Property RecId = new Property(2, String.class, "recId", false, "REC_ID");
    }

    /**
     * Built once on first use and then reused for every recId lookup; creation is guarded by
     * synchronizing on this DAO.
     */
    private Query<RecDetail> recommendation_RecDetailListQuery;

    public RecDetailDao(DaoConfig config) {
        super(config);
    }
    
    public RecDetailDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"REC_DETAIL\" (" + //
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"DETAIL\" TEXT," + // 1: detail
                "\"REC_ID\" TEXT NOT NULL );"); // 2: recId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"REC_DETAIL\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, RecDetail entity) {
        // Clearing first leaves any column not bound below as NULL. A null id therefore lets
        // SQLite assign the autoincrement key, and a null detail is stored as NULL.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String detail = entity.getDetail();
        if (detail != null) {
            stmt.bindString(2, detail);
        }
        // REC_ID is NOT NULL, so it is bound without a null check; a null recId makes bindString
        // throw IllegalArgumentException.
        stmt.bindString(3, entity.getRecId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, RecDetail entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String detail = entity.getDetail();
        if (detail != null) {
            stmt.bindString(2, detail);
        }
        stmt.bindString(3, entity.getRecId());
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public RecDetail readEntity(Cursor cursor, int offset) {
        RecDetail entity = new RecDetail( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // detail
            cursor.getString(offset + 2) // recId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, RecDetail entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDetail(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRecId(cursor.getString(offset + 2));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(RecDetail entity, long rowId) {
        // Copies the row id SQLite assigned on insert back into the entity, so after an insert
        // getId matches the stored _id.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(RecDetail entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(RecDetail entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "recDetailList" to-many relationship of Recommendation. */
    public List<RecDetail> _queryRecommendation_RecDetailList(String recId) {
        synchronized (this) {
            if (recommendation_RecDetailListQuery == null) {
                QueryBuilder<RecDetail> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter slot 0; the real recId is set on each call
                // below.
                queryBuilder.where(Properties.RecId.eq(null));
                recommendation_RecDetailListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query copy owned by the calling thread. Setting the parameter
        // here therefore does not disturb other threads using the shared query.
        Query<RecDetail> query = recommendation_RecDetailListQuery.forCurrentThread();
        query.setParameter(0, recId);
        return query.list();
    }

}
