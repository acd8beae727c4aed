/*
 * Persists Favourite records in the FAVOURITE table via greenDAO's AbstractDao and lists the ones
 * belonging to one recommendation. Writes go through bindValues, which fills statement slots 1 to
 * 4; reads go through readKey and readEntity, which take cursor columns offset+0 to offset+3; both
 * follow the column order _id, TEXT, ICON, REC_ID from createTable and the Properties ordinals.
 * The key is a SQLite autoincrement row id copied into the entity after each insert, and the
 * per-recommendation query is built once and then reused with a new recId each time.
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
 * DAO for table "FAVOURITE".
*/
public class FavouriteDao extends AbstractDao<Favourite, Long> {

    public static final String TABLENAME = "FAVOURITE";

    /**
     * Properties of entity Favourite.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Text = new Property(1, String.class, "text", false, "TEXT");
        public final static Property Icon = new Property(2, String.class, "icon", false, "ICON");
        public final static Property RecId = new Property(3, String.class, "recId", false, "REC_ID");
    }

    /**
     * Lazily built shared query: creation happens under the DAO lock, execution on a per-thread
     * copy.
     */
    private Query<Favourite> recommendation_FavouriteListQuery;

    public FavouriteDao(DaoConfig config) {
        super(config);
    }
    
    public FavouriteDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // AUTOINCREMENT on _id keeps SQLite from reusing the ids of deleted rows for later
        // inserts.
        db.execSQL("CREATE TABLE " + constraint + "\"FAVOURITE\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "\"TEXT\" TEXT," + // 1: text
                "\"ICON\" TEXT," + // 2: icon
                "\"REC_ID\" TEXT);"); // 3: recId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists true the drop does not fail when the table is already gone.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"FAVOURITE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Favourite entity) {
        // Needed because the compiled statement is reused between entities; parameters skipped
        // below for null fields would otherwise keep stale values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound so SQLite assigns the next row id.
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
            // Statement indexes run one above the cursor offsets for the same column, e.g. recId
            // is bound at 4 and read at offset+3.
            stmt.bindString(4, recId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Favourite entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    @Override
    public Favourite readEntity(Cursor cursor, int offset) {
        // Each NULL column becomes a null field; other values are read as long or string according
        // to the column type.
        Favourite entity = new Favourite(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id,
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // text,
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // icon,
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3) // recId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Favourite entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setText(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setIcon(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setRecId(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
     }
    
    @Override
    protected final Long updateKeyAfterInsert(Favourite entity, long rowId) {
        // Stores the new row id in the entity and returns it as the key, e.g. row id 12 gives
        // getId() 12 and hasKey true.
        entity.setId(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(Favourite entity) {
        // A null entity yields a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Favourite entity) {
        // Throws NullPointerException for a null entity; true only once an id is present.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows refreshing an already loaded Favourite in place through the three-argument
        // readEntity.
        return true;
    }
    
    /** Internal query to resolve the "favouriteList" to-many relationship of Recommendation. */
    public List<Favourite> _queryRecommendation_FavouriteList(String recId) {
        // The lock guards only the one-time build, so concurrent first callers do not build two
        // queries.
        synchronized (this) {
            if (recommendation_FavouriteListQuery == null) {
                QueryBuilder<Favourite> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.RecId.eq(null));
                recommendation_FavouriteListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a query instance owned by this thread, so setting parameter 0
        // to recId does not change another thread's call.
        Query<Favourite> query = recommendation_FavouriteListQuery.forCurrentThread();
        query.setParameter(0, recId);
        // Lists every favourite whose REC_ID equals recId; empty when none match.
        return query.list();
    }

}
