/*
 * Maps Recommendation objects to rows of the RECOMMENDATION table through greenDAO's AbstractDao,
 * keyed by the text column REC_ID. bindValues copies each non-null getter into a numbered
 * statement slot, and readKey and the two readEntity forms read the same columns back by offset,
 * keeping SQL NULL as Java null. The Properties ordinals, the column order in createTable, the
 * bind slots and the cursor offsets all follow one order, so adding or moving a column means
 * changing all of them together. The lookup by messageId builds one query and reuses it on later
 * calls.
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
 * DAO for table "RECOMMENDATION".
*/
public class RecommendationDao extends AbstractDao<Recommendation, String> {

    public static final String TABLENAME = "RECOMMENDATION";

    /**
     * Properties of entity Recommendation.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinal 0, with the primary-key flag true, makes recId the key. Each ordinal equals the
         * column's position, so cursor offset plus ordinal reads a property and ordinal plus one
         * is its 1-based bind slot: MessageId reads at offset + 12 and binds at slot 13.
         */
        public final static Property RecId = new Property(0, String.class, "recId", true, "REC_ID");
        public final static Property Header = new Property(1, String.class, "header", false, "HEADER");
        public final static Property Title = new Property(2, String.class, "title", false, "TITLE");
        public final static Property ImageUrl = new Property(3, String.class, "imageUrl", false, "IMAGE_URL");
        /**
         * The dates are Long values stored in INTEGER columns, so a missing date can stay null
         * instead of becoming 0.
         */
        public final static Property StartDate = new Property(4, Long.class, "startDate", false, "START_DATE");
        public final static Property EndDate = new Property(5, Long.class, "endDate", false, "END_DATE");
        public final static Property Tariff = new Property(6, String.class, "tariff", false, "TARIFF");
        public final static Property Distance = new Property(7, String.class, "distance", false, "DISTANCE");
        public final static Property TimeSlots = new Property(8, String.class, "timeSlots", false, "TIME_SLOTS");
        public final static Property OfferSaving = new Property(9, String.class, "offerSaving", false, "OFFER_SAVING");
        public final static Property Video = new Property(10, String.class, "video", false, "VIDEO");
        public final static Property PoweredBy = new Property(11, String.class, "poweredBy", false, "POWERED_BY");
        public final static Property MessageId = new Property(12, String.class, "messageId", false, "MESSAGE_ID");
    }

    /**
     * Set only by the two-argument constructor; with the one-argument constructor it stays null,
     * and attachEntity then hands null to each entity.
     */
    private DaoSession daoSession;

    /**
     * Built on the first relation lookup and reused afterwards; the synchronized block in that
     * method keeps two threads from building it at the same time.
     */
    private Query<Recommendation> message_RecommendationListQuery;

    public RecommendationDao(DaoConfig config) {
        super(config);
    }
    
    public RecommendationDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement reads CREATE TABLE IF NOT EXISTS, so running it on a
        // database that already has the table does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"RECOMMENDATION\" (" +
                "\"REC_ID\" TEXT PRIMARY KEY ," + // 0: recId
                "\"HEADER\" TEXT," + // 1: header
                "\"TITLE\" TEXT," + // 2: title
                "\"IMAGE_URL\" TEXT," + // 3: imageUrl
                "\"START_DATE\" INTEGER," + // 4: startDate
                "\"END_DATE\" INTEGER," + // 5: endDate
                "\"TARIFF\" TEXT," + // 6: tariff
                "\"DISTANCE\" TEXT," + // 7: distance
                "\"TIME_SLOTS\" TEXT," + // 8: timeSlots
                "\"OFFER_SAVING\" TEXT," + // 9: offerSaving
                "\"VIDEO\" TEXT," + // 10: video
                "\"POWERED_BY\" TEXT," + // 11: poweredBy
                "\"MESSAGE_ID\" TEXT);"); // 12: messageId
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that is not there makes execSQL fail; true turns
        // that case into a no-op.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"RECOMMENDATION\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, Recommendation entity) {
        // The statement is reused across rows, so its bindings are cleared first. A field that is
        // null on this entity is then simply left unbound and stored as SQL NULL, instead of
        // keeping the previous row's value.
        stmt.clearBindings();
 
        String recId = entity.getRecId();
        if (recId != null) {
            stmt.bindString(1, recId);
        }
 
        String header = entity.getHeader();
        if (header != null) {
            stmt.bindString(2, header);
        }
 
        String title = entity.getTitle();
        if (title != null) {
            stmt.bindString(3, title);
        }
 
        String imageUrl = entity.getImageUrl();
        if (imageUrl != null) {
            stmt.bindString(4, imageUrl);
        }
 
        Long startDate = entity.getStartDate();
        if (startDate != null) {
            // bindLong takes a primitive, so the Long is unboxed here, which is why the null check
            // has to come first.
            stmt.bindLong(5, startDate);
        }
 
        Long endDate = entity.getEndDate();
        if (endDate != null) {
            stmt.bindLong(6, endDate);
        }
 
        String tariff = entity.getTariff();
        if (tariff != null) {
            stmt.bindString(7, tariff);
        }
 
        String distance = entity.getDistance();
        if (distance != null) {
            stmt.bindString(8, distance);
        }
 
        String timeSlots = entity.getTimeSlots();
        if (timeSlots != null) {
            stmt.bindString(9, timeSlots);
        }
 
        String offerSaving = entity.getOfferSaving();
        if (offerSaving != null) {
            stmt.bindString(10, offerSaving);
        }
 
        String video = entity.getVideo();
        if (video != null) {
            stmt.bindString(11, video);
        }
 
        String poweredBy = entity.getPoweredBy();
        if (poweredBy != null) {
            stmt.bindString(12, poweredBy);
        }
 
        String messageId = entity.getMessageId();
        if (messageId != null) {
            stmt.bindString(13, messageId);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, Recommendation entity) {
        // Wraps the Android statement so that both overloads share the one binding routine above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    protected final void attachEntity(Recommendation entity) {
        // After the base class has registered the entity, the session this DAO was built with is
        // handed to the entity.
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column 0 of the row's block; offset lets that block start further along in a
        // cursor that has other columns before it.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }    

    @Override
    public Recommendation readEntity(Cursor cursor, int offset) {
        // Each column is checked with isNull first, because getLong on a NULL column returns 0;
        // this keeps a missing date null. The arguments follow the constructor's order, which must
        // match the column order.
        Recommendation entity = new Recommendation(
            cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0), // recId,
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // header,
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // title,
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // imageUrl,
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4), // startDate,
            cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5), // endDate,
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // tariff,
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // distance,
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // timeSlots,
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // offerSaving,
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // video,
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // poweredBy,
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12) // messageId
        );
        return entity;
    }
     
    @Override
    public void readEntity(Cursor cursor, Recommendation entity, int offset) {
        // Refills an existing entity in place from the same columns, overwriting every field, with
        // null wherever the column is NULL.
        entity.setRecId(cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0));
        entity.setHeader(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setTitle(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setImageUrl(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setStartDate(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
        entity.setEndDate(cursor.isNull(offset + 5) ? null : cursor.getLong(offset + 5));
        entity.setTariff(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setDistance(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setTimeSlots(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setOfferSaving(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setVideo(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setPoweredBy(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setMessageId(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
     }
    
    @Override
    protected final String updateKeyAfterInsert(Recommendation entity, long rowId) {
        // The key is the text REC_ID, not SQLite's rowid, so rowId is ignored and the key already
        // on the entity is returned.
        return entity.getRecId();
    }
    
    @Override
    public String getKey(Recommendation entity) {
        if(entity != null) {
            return entity.getRecId();
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(Recommendation entity) {
        return entity.getRecId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "recommendationList" to-many relationship of Message. */
    public List<Recommendation> _queryMessage_RecommendationList(String messageId) {
        // The lock covers only the one-time build; the per-call work below runs outside it.
        synchronized (this) {
            if (message_RecommendationListQuery == null) {
                QueryBuilder<Recommendation> queryBuilder = queryBuilder();
                // eq(null) leaves a placeholder parameter; the real messageId is filled in on each
                // call through setParameter(0, ...).
                queryBuilder.where(Properties.MessageId.eq(null));
                message_RecommendationListQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own copy of the shared query, so setting the
        // parameter here does not change the value another thread is using.
        Query<Recommendation> query = message_RecommendationListQuery.forCurrentThread();
        // A null messageId matches no rows, since an SQL equality test against NULL is never true.
        query.setParameter(0, messageId);
        return query.list();
    }

}
