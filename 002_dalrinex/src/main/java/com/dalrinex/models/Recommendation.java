/*
 * Serializable entity for one recommendation, keyed by the string recId, holding display fields
 * plus four to-many relations (DecisiveInfo, Favourite, Button and RecDetail) that are loaded
 * lazily from their DAOs. Once __setDaoSession attaches a DaoSession, each relation getter queries
 * its DAO by recId on first call and caches the list until the matching reset method clears it.
 * The plain list setters replace the cached list directly without touching the database. delete,
 * update and refresh forward to the RecommendationDao and need the entity to be attached first.
 * Helper methods derive display values: two lines of time slots parsed from the JSON array in
 * timeSlots, and a merchant name and a color split out of the comma-separated poweredBy.
 */
package com.dalrinex.models;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.DaoException;
import org.json.JSONArray;

public class Recommendation implements java.io.Serializable {

    private String recId;
    private String header;
    private String title;
    private String imageUrl;
    private Long startDate;
    private Long endDate;
    private String tariff;
    private String distance;
    private String timeSlots;
    private String offerSaving;
    private String video;
    private String poweredBy;
    private String messageId;
    private String action;
    private String meta;
    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient RecommendationDao myDao;

    public Recommendation() {
    }

    public Recommendation(String recId) {
        this.recId = recId;
    }

    /**
     * Does not set action or meta; those two stay null unless set through their setters.
     */
    public Recommendation(String recId, String header, String title, String imageUrl, Long startDate, Long endDate, String tariff, String distance, String timeSlots, String offerSaving, String video, String poweredBy, String messageId) {
        this.recId = recId;
        this.header = header;
        this.title = title;
        this.imageUrl = imageUrl;
        this.startDate = startDate;
        this.endDate = endDate;
        this.tariff = tariff;
        this.distance = distance;
        this.timeSlots = timeSlots;
        this.offerSaving = offerSaving;
        this.video = video;
        this.poweredBy = poweredBy;
        this.messageId = messageId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // A null session detaches the entity by making myDao null, so delete, update and refresh
        // throw until a session is set again.
        myDao = daoSession != null ? daoSession.getRecommendationDao() : null;
    }

    public String getRecId() {
        return recId;
    }

    public void setRecId(String recId) {
        this.recId = recId;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Long getStartDate() {
        return startDate;
    }

    public void setStartDate(Long startDate) {
        this.startDate = startDate;
    }

    public Long getEndDate() {
        return endDate;
    }

    public void setEndDate(Long endDate) {
        this.endDate = endDate;
    }

    public String getTariff() {
        return tariff;
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public String getDistance() {
        return distance;
    }

    public void setDistance(String distance) {
        this.distance = distance;
    }

    public String getTimeSlots() {
        return timeSlots;
    }

    public void setTimeSlots(String timeSlots) {
        this.timeSlots = timeSlots;
    }

    public String getOfferSaving() {
        return offerSaving;
    }

    public void setOfferSaving(String offerSaving) {
        this.offerSaving = offerSaving;
    }

    public String getVideo() {
        return video;
    }

    public void setVideo(String video) {
        this.video = video;
    }

    public String getPoweredBy() {
        return poweredBy;
    }

    public void setPoweredBy(String poweredBy) {
        this.poweredBy = poweredBy;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    /** To-many relationship, resolved on first access (and after reset) while attached to a session. */
    public List<DecisiveInfo> getDecisiveInfoList() {
        // Without a session the list stays null, or keeps whatever a setter placed there. With a
        // session, the query runs outside the lock, and the synchronized re-check keeps the first
        // result if two threads race, so all later callers see the same list.
        if (decisiveInfoList == null && daoSession != null) {
            DecisiveInfoDao targetDao = daoSession.getDecisiveInfoDao();
            List<DecisiveInfo> decisiveInfoListNew = targetDao._queryRecommendation_DecisiveInfoList(recId);
            synchronized (this) {
                if(decisiveInfoList == null) {
                    decisiveInfoList = decisiveInfoListNew;
                }
            }
        }
        return decisiveInfoList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetDecisiveInfoList() {
        // Only drops the cached list; the next getter call with a session attached runs the query
        // again.
        decisiveInfoList = null;
    }

    /** To-many relationship, resolved on first access (and after reset) while attached to a session. */
    public List<Favourite> getFavouriteList() {
        if (favouriteList == null && daoSession != null) {
            FavouriteDao targetDao = daoSession.getFavouriteDao();
            List<Favourite> favouriteListNew = targetDao._queryRecommendation_FavouriteList(recId);
            synchronized (this) {
                if(favouriteList == null) {
                    favouriteList = favouriteListNew;
                }
            }
        }
        return favouriteList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetFavouriteList() {
        favouriteList = null;
    }

    /** To-many relationship, resolved on first access (and after reset) while attached to a session. */
    public List<Button> getButtonList() {
        if (buttonList == null && daoSession != null) {
            ButtonDao targetDao = daoSession.getButtonDao();
            List<Button> buttonListNew = targetDao._queryRecommendation_ButtonList(recId);
            synchronized (this) {
                if(buttonList == null) {
                    buttonList = buttonListNew;
                }
            }
        }
        return buttonList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetButtonList() {
        buttonList = null;
    }

    /** To-many relationship, resolved on first access (and after reset) while attached to a session. */
    public List<RecDetail> getRecDetailList() {
        // Uses RecDetailDao's per-thread parameterized query, returning every RecDetail whose
        // REC_ID equals this recId.
        if (recDetailList == null && daoSession != null) {
            RecDetailDao targetDao = daoSession.getRecDetailDao();
            List<RecDetail> recDetailListNew = targetDao._queryRecommendation_RecDetailList(recId);
            synchronized (this) {
                if(recDetailList == null) {
                    recDetailList = recDetailListNew;
                }
            }
        }
        return recDetailList;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetRecDetailList() {
        recDetailList = null;
    }

    /**
     * Cached relation lists. Null means not yet loaded or reset, which is what triggers the lazy
     * query in the matching getter.
     */
    private List<DecisiveInfo> decisiveInfoList;
    private List<Favourite> favouriteList;
    private List<Button> buttonList;
    private List<RecDetail> recDetailList;

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        __throwIfDetached();
        myDao.delete(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        __throwIfDetached();
        myDao.update(this);
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        __throwIfDetached();
        myDao.refresh(this);
    }

    /**
     * Guard shared by delete, update and refresh. myDao is null until a non-null session is
     * attached, and in that case DaoException is thrown instead of a NullPointerException.
     */
    private void __throwIfDetached() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    /**
     * Sets the cached list directly. A non-null list stops getRecDetailList from querying until
     * resetRecDetailList is called.
     */
    public void setRecDetailList(List<RecDetail> recDetailList) {
        this.recDetailList = recDetailList;
    }

    public void setButtonList(List<Button> buttonList) {
        this.buttonList = buttonList;
    }

    public void setDecisiveInfoList(List<DecisiveInfo> decisiveInfoList) {
        this.decisiveInfoList = decisiveInfoList;
    }

    public void setFavouriteList(List<Favourite> favouriteList) {
        this.favouriteList = favouriteList;
    }

    /**
     * Returns the first four entries (indices 0 to 3) of the JSON array in timeSlots; for a
     * 10-entry array it returns entries 0, 1, 2 and 3. A null timeSlots or an empty array yields
     * null. Text that does not parse as a JSON array also yields null, after the stack trace is
     * printed.
     */
    public List<String> getTimeSlotsLine1() {
        if (timeSlots != null) {
            try {
                List<String> times = new ArrayList<>();
                JSONArray array = new JSONArray(timeSlots);
                if(null !=  array && array.length() > 0){
                    for (int i = 0; i < array.length(); i++) {

                        String time = array.getString(i);
                        times.add(time);
                        // Stopping at index 3 caps this line at four items; the remaining entries
                        // are returned by getTimeSlotsLine2.
                        if (i == 3) {
                            return times;
                        }

                    }
                }else{
                    return null;
                }

                return times;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns entries from index 4 on. It returns null when the array has 4 or fewer entries, when
     * timeSlots is null or when parsing fails. With more than 8 entries the list stops after index
     * 6 and gets a trailing "& more": a 10-entry array yields entries 4, 5 and 6 plus "& more".
     * With 5 to 8 entries every entry from index 4 to the end is returned, so an 8-entry array
     * gives entries 4 to 7.
     */
    public List<String> getTimeSlotsLine2() {
        if (timeSlots != null) {
            try {
                List<String> times = new ArrayList<>();
                JSONArray array = new JSONArray(timeSlots);
                if(null !=  array && array.length() > 4){
                    for (int i = 4; i < array.length(); i++) {
                        String time = array.getString(i);
                        times.add(time);
                        if (i == 6 && array.length() > 8) {
                            times.add("& more");
                            return times;
                        }
                    }
                }else{
                    return null;
                }


                return times;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the text before the first comma of poweredBy, untrimmed; a value without a comma is
     * returned whole.
     */
    public String getPoweredByMerchant() {
        if(poweredBy != null)
            return poweredBy.split(",")[0];
        else
            return null;
    }

    /**
     * Returns the text between the first and second comma, trimmed; for "Shop, red" it returns
     * "red". poweredBy needs a comma followed by more text. With no comma, or nothing after the
     * only comma, split leaves no index 1 and ArrayIndexOutOfBoundsException is thrown.
     */
    public String getPoweredByColor() {
        if(poweredBy != null)
            return poweredBy.split(",")[1].trim();
        else
            return null;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getMeta() {
        return meta;
    }

    public void setMeta(String meta) {
        this.meta = meta;
    }
}
