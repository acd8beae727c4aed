/*
 * Maps Suggestion entities to the SUGGESTION table through greenDAO: it creates and drops the
 * table, binds an entity's two String columns into statements, and rebuilds entities from cursor
 * rows. The table has no primary key, so the key type is Void and every key hook returns null or
 * false. Lookups by ID use one query that is built once, shared, and copied per thread before its
 * parameter is set.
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
 * DAO for table "SUGGESTION".
 */
public class SuggestionDao extends AbstractDao<Suggestion, Void> {
    public static final String TABLENAME = "SUGGESTION";
    /**
     * Built lazily on the first lookup and reused after that, with synchronization on this DAO
     * guarding the build.
     */
    private Query<Suggestion> domain_SuggestionListQuery;

    /**
     * Properties corresponding to the fields within an entity.
     */
    public static class Properties {
        /**
         * Ordinals 0 and 1 must match the column order used by bindValues (positions 1 and 2) and
         * readEntity (offset + 0 and offset + 1).
         */
        public final static Property Suggestion = new Property(0, String.class, "suggestion", false, "SUGGESTION");
        public final static Property Id = new Property(1, String.class, "id", false, "ID");
    }

    public SuggestionDao(DaoConfig config) {
        super(config);
    }

    public SuggestionDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /**
     * Creates the underlying database table.
     */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // ID is NOT NULL but is not a key or unique, so several rows may share one ID.
        db.execSQL("CREATE TABLE " + constraint + "\"SUGGESTION\" (" + //
                "\"SUGGESTION\" TEXT," + // 0: suggestion
                "\"ID\" TEXT NOT NULL );"); // 1: id
    }

    /**
     * Drops the underlying database table.
     */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"SUGGESTION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Suggestion entity) {
        // Clearing first means a null suggestion leaves position 1 unbound, which SQLite stores as
        // NULL rather than a value left over from an earlier entity.
        stmt.clearBindings();

        String suggestion = entity.getSuggestion();
        if (suggestion != null) {
            stmt.bindString(1, suggestion);
        }
        // getId is bound without a null check, so the entity must carry an ID, as the NOT NULL
        // column requires.
        stmt.bindString(2, entity.getId());
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Suggestion entity) {
        stmt.clearBindings();

        String suggestion = entity.getSuggestion();
        if (suggestion != null) {
            stmt.bindString(1, suggestion);
        }
        stmt.bindString(2, entity.getId());
    }

    @Override
    public Void readKey(Cursor cursor, int offset) {
        return null;
    }

    @Override
    public Suggestion readEntity(Cursor cursor, int offset) {
        Suggestion entity = new Suggestion( //
                cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // suggestion
                cursor.getString(offset + 1) // id
        );
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, Suggestion entity, int offset) {
        entity.setSuggestion(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setId(cursor.getString(offset + 1));
    }

    /**
     * With no key, the SQLite rowId from the insert is never written back to the entity.
     */
    @Override
    protected final Void updateKeyAfterInsert(Suggestion entity, long rowId) {
        // Unsupported or missing PK type
        return null;
    }

    @Override
    public Void getKey(Suggestion entity) {
        return null;
    }

    @Override
    public boolean hasKey(Suggestion entity) {
        return false;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }

    /**
     * Internal query to resolve the "Suggestion" of Domain.
     */
    public List<Suggestion> _queryDomain_SuggestionList(String id) {
        synchronized (this) {
            if (domain_SuggestionListQuery == null) {
                QueryBuilder<Suggestion> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real id is supplied on each call below.
                queryBuilder.where(Properties.Id.eq(null), new WhereCondition[0]);
                domain_SuggestionListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy, so setting the parameter does not race
        // with other threads; for example, id "a" lists every row whose ID is "a".
        Query<Suggestion> query = domain_SuggestionListQuery.forCurrentThread();
        query.setParameter(0, id);
        return query.list();
    }

}
