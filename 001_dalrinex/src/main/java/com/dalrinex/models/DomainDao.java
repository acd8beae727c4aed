/*
 * Maps Domain objects to the DOMAIN table, whose primary key is the caller-supplied text ID rather
 * than a SQLite row id. AbstractDao calls bindValues to write a domain and readKey and readEntity
 * to read one back, all in the column order ID, NAME, LOGO. It also calls attachEntity whenever a
 * domain enters the session, which is how each domain gets the session it needs to fetch its
 * suggestions.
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
 * DAO for table "DOMAIN".
*/
public class DomainDao extends AbstractDao<Domain, String> {

    public static final String TABLENAME = "DOMAIN";

    /**
     * Properties of entity Domain.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, String.class, "id", true, "ID");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Logo = new Property(2, String.class, "logo", false, "LOGO");
    }

    /**
     * Kept only so attachEntity can hand it to each domain; it is null when the single-argument
     * constructor is used, and then domains stay detached and never load their suggestion lists.
     */
    private DaoSession daoSession;

    public DomainDao(DaoConfig config) {
        super(config);
    }
    
    public DomainDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // ID is a TEXT primary key without autoincrement, so every domain must carry its own id
        // before it is stored.
        db.execSQL("CREATE TABLE " + constraint + "\"DOMAIN\" (" +
                "\"ID\" TEXT PRIMARY KEY ," + // 0: id
                "\"NAME\" TEXT," + // 1: name
                "\"LOGO\" TEXT);"); // 2: logo
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"DOMAIN\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Domain entity) {
        // Clearing first makes fields skipped below for being null bind as NULL rather than
        // keeping the previous domain's values.
        stmt.clearBindings();
 
        String id = entity.getId();
        if (id != null) {
            stmt.bindString(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String logo = entity.getLogo();
        if (logo != null) {
            stmt.bindString(3, logo);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Domain entity) {
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected final void attachEntity(Domain entity) {
        // Runs for each domain AbstractDao loads or stores; handing it the session is what lets
        // getSuggestionList query suggestions.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // Key is the first column at the given offset; NULL gives a null String.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Domain readEntity(Cursor cursor, int offset) {
        Domain entity = new Domain(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // id,
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name,
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2) // logo
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Domain entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setLogo(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
     }
    
    @Override
    protected final String updateKeyAfterInsert(Domain entity, long rowId) {
        // The SQLite row id is ignored because the key is the string id the caller set; for a
        // domain with id "a1", the key stays "a1" and the entity is left unchanged.
        return entity.getId();
    }
    
    @Override
    public String getKey(Domain entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Domain entity) {
        // A null entity throws here, while a domain whose id is null simply counts as having no
        // key.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true allows an existing Domain to be refreshed in place with the
        // three-argument readEntity.
        return true;
    }

}
