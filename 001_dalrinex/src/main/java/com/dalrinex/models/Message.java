/*
 * Holds one chat message with its session, text, type codes, timestamp, location and a listicle
 * string, and reaches its buttons, items and recommendations through lazy to-many lookups keyed by
 * messageId. Once attached, __setDaoSession supplies both the session used by those lookups and
 * the DAO behind delete, update and refresh, which throw while detached. The listicle is parsed as
 * a JSON array on each use: text entries become listicles and multi-select options, object entries
 * become quick replies, and an absent or unreadable listicle counts as an empty array.
 */
package com.dalrinex.models;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.DaoException;
import org.json.JSONArray;
import org.json.JSONObject;

public class Message implements java.io.Serializable {

    private String messageId;
    private String sessionId;
    private String message;
    /**
     * The default 0 applies only to the no-argument and id-only constructors; the full constructor
     * can set null.
     */
    private Integer type = 0;
    private Integer messageType = 0;
    private Long timeStamp;
    private String category;
    private boolean isRecommendation;
    private String listicle;
    private String tipText;
    private Double latitude;
    private Double longitude;
    private Integer listicleCount;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient MessageDao myDao;

    private List<Button> buttonList;
    private List<Item> itemList;
    private List<Recommendation> recommendationList;

    /** Options of a multi-select message, built once from the listicle so that the selection stays. */
    private transient List<MultiSelect> multiSelectList;
    private boolean listicleExpanded;
    private boolean animationEnabled;

    public Message() {
    }

    public Message(String messageId) {
        this.messageId = messageId;
    }

    public Message(String messageId, String sessionId, String message, Integer type, Integer messageType, Long timeStamp, String category, boolean isRecommendation, String listicle, String tipText, Double latitude, Double longitude, Integer listicleCount) {
        this.messageId = messageId;
        this.sessionId = sessionId;
        this.message = message;
        this.type = type;
        this.messageType = messageType;
        this.timeStamp = timeStamp;
        this.category = category;
        this.isRecommendation = isRecommendation;
        this.listicle = listicle;
        this.tipText = tipText;
        this.latitude = latitude;
        this.longitude = longitude;
        this.listicleCount = listicleCount;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Attaching with a null session also clears myDao, so delete, update and refresh throw
        // afterwards.
        myDao = daoSession != null ? daoSession.getMessageDao() : null;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getMessageType() {
        return messageType;
    }

    public void setMessageType(Integer messageType) {
        this.messageType = messageType;
    }

    public Long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean getIsRecommendation() {
        return isRecommendation;
    }

    public void setIsRecommendation(boolean isRecommendation) {
        this.isRecommendation = isRecommendation;
    }

    public String getListicle() {
        return listicle;
    }

    public void setListicle(String listicle) {
        this.listicle = listicle;
        // Dropping the cached options makes getMultiSelectList rebuild them from the new listicle,
        // losing any state held by the old MultiSelect objects.
        multiSelectList = null;
    }

    public String getTipText() {
        return tipText;
    }

    public void setTipText(String tipText) {
        this.tipText = tipText;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /** The number of listicles shown before "show more"; all of them when the server gave no count. */
    public Integer getListicleCount() {
        // Example: with listicleCount null and listicle ["A","B",{"value":"C"}] this returns 2,
        // since only text entries count; a null listicle gives 0.
        return listicleCount != null ? listicleCount : getListicles().size();
    }

    public void setListicleCount(Integer listicleCount) {
        this.listicleCount = listicleCount;
    }

    /** To-many relationship, resolved on first access while attached to a session. */
    public List<Button> getButtonList() {
        // Queries only while unloaded and attached; a detached message returns what was set,
        // possibly null.
        if (buttonList == null && daoSession != null) {
            List<Button> buttonListNew = daoSession.getButtonDao()._queryMessage_ButtonList(messageId);
            // Loaded outside the lock, so concurrent first calls may both query, but only the
            // first result is kept.
            synchronized (this) {
                if (buttonList == null) {
                    buttonList = buttonListNew;
                }
            }
        }
        return buttonList;
    }

    public void setButtonList(List<Button> buttonList) {
        this.buttonList = buttonList;
    }

    /** To-many relationship, resolved on first access while attached to a session. */
    public List<Item> getItemList() {
        if (itemList == null && daoSession != null) {
            // Items come from ItemDao rows whose MESSAGE_ID equals this messageId.
            List<Item> itemListNew = daoSession.getItemDao()._queryMessage_ItemList(messageId);
            synchronized (this) {
                if (itemList == null) {
                    itemList = itemListNew;
                }
            }
        }
        return itemList;
    }

    /**
     * Setting null makes the next getItemList call load again when attached.
     */
    public void setItemList(List<Item> itemList) {
        this.itemList = itemList;
    }

    /** To-many relationship, resolved on first access while attached to a session. */
    public List<Recommendation> getRecommendationList() {
        if (recommendationList == null && daoSession != null) {
            // Recommendations are looked up by this messageId and cached like the other lists.
            List<Recommendation> recommendationListNew = daoSession.getRecommendationDao()._queryMessage_RecommendationList(messageId);
            synchronized (this) {
                if (recommendationList == null) {
                    recommendationList = recommendationListNew;
                }
            }
        }
        return recommendationList;
    }

    public void setRecommendationList(List<Recommendation> recommendationList) {
        this.recommendationList = recommendationList;
    }

    /** Convenient call for {@link org.greenrobot.greendao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // Throws DaoException when no DAO is attached, before myDao is used.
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

    private void __throwIfDetached() {
        // myDao is set only by __setDaoSession with a non-null session, so a message never
        // attached stays detached.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
    }

    /** The listicle JSON array: its text entries are the listicles and multi-select options. */
    public List<String> getListicles() {
        // Builds a new list on every call, so callers may change it; getListicleSingleLine relies
        // on that when it appends button values.
        List<String> listicles = new ArrayList<>();
        JSONArray array = getListicleArray();
        for (int i = 0; i < array.length(); i++) {
            // Every entry except a JSON object is kept as text; optString turns numbers or nested
            // arrays into their string form.
            if (!(array.opt(i) instanceof JSONObject)) {
                listicles.add(array.optString(i));
            }
        }
        return listicles;
    }

    /** One column when an option is too long for half the row (listicles, else the buttons). */
    public boolean getListicleSingleLine() {
        List<String> options = getListicles();
        // Buttons are consulted only when there are no text listicles; getButtonList may query the
        // database on first use.
        if (options.isEmpty() && getButtonList() != null) {
            for (Button button : getButtonList()) {
                options.add(button.getValue());
            }
        }
        for (String option : options) {
            // Example: options "Yes" (3 characters) and "Show me all offers" (18) return true,
            // since 18 > 15; options of exactly 15 characters keep two columns, and null entries
            // are skipped.
            if (option != null && option.length() > 15) {
                return true;
            }
        }
        return false;
    }

    public List<MultiSelect> getMultiSelectList() {
        // Built once and cached so selection state in the MultiSelect objects survives repeated
        // calls; only setListicle resets it.
        if (multiSelectList == null) {
            multiSelectList = new ArrayList<>();
            for (String option : getListicles()) {
                multiSelectList.add(new MultiSelect(option));
            }
        }
        return multiSelectList;
    }

    /** The listicle JSON array's object entries {value, action, meta} are quick replies. */
    public List<QuickReply> getQuickReply() {
        List<QuickReply> quickReplies = new ArrayList<>();
        JSONArray array = getListicleArray();
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject returns null for entries that are not objects, and those are skipped
            // here.
            JSONObject reply = array.optJSONObject(i);
            if (reply != null) {
                // Missing keys give null rather than an empty string because of the explicit null
                // fallback; e.g. {"value":"Yes"} becomes a reply with value "Yes" and null action
                // and meta.
                quickReplies.add(new QuickReply(reply.optString("value", null), reply.optString("action", null), reply.optString("meta", null)));
            }
        }
        return quickReplies;
    }

    private JSONArray getListicleArray() {
        if (listicle != null) {
            try {
                // Parsed afresh on every call; a listicle that is malformed JSON or not an array
                // throws here.
                return new JSONArray(listicle);
            } catch (Exception e) {
                // Parse failures are only printed; callers then see an empty array, the same as
                // for a null listicle.
                e.printStackTrace();
            }
        }
        return new JSONArray();
    }

    public String getTooltip() {
        // Returns the same field as getTipText.
        return tipText;
    }

    public boolean isListicleExpanded() {
        return listicleExpanded;
    }

    public void setListicleExpanded(boolean listicleExpanded) {
        this.listicleExpanded = listicleExpanded;
    }

    public boolean isAnimationEnabled() {
        return animationEnabled;
    }

    public void setAnimationEnabled(boolean animationEnabled) {
        this.animationEnabled = animationEnabled;
    }
}
