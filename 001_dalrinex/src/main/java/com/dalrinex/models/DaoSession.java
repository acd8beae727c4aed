/*
 * One unit of work over the schema: it builds one instance of each of the ten DAOs, each from a
 * private copy of the DaoConfig that DaoMaster registered. The constructor clones each config,
 * sets up its identity scope, creates the DAO with a reference back to this session, and registers
 * it by entity class so AbstractDaoSession's generic methods can find it. clear empties every
 * identity scope, while the getters return the same DAO instances for the whole life of the
 * session.
 */
package com.dalrinex.models;

import java.util.Map;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * {@inheritDoc}
 * 
 * @see org.greenrobot.greendao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * Per-session copies, so the entity caches and settings here are not shared with other
     * sessions made from the same DaoMaster.
     */
    private final DaoConfig messageDaoConfig;
    private final DaoConfig itemDaoConfig;
    private final DaoConfig buttonDaoConfig;
    private final DaoConfig decisiveInfoDaoConfig;
    private final DaoConfig favouriteDaoConfig;
    private final DaoConfig recommendationDaoConfig;
    private final DaoConfig recDetailDaoConfig;
    private final DaoConfig notificationDaoConfig;
    private final DaoConfig domainDaoConfig;
    private final DaoConfig suggestionDaoConfig;

    /**
     * Created once in the constructor and returned by the getters, so all callers of a session use
     * the same DAO objects.
     */
    private final MessageDao messageDao;
    private final ItemDao itemDao;
    private final ButtonDao buttonDao;
    private final DecisiveInfoDao decisiveInfoDao;
    private final FavouriteDao favouriteDao;
    private final RecommendationDao recommendationDao;
    private final RecDetailDao recDetailDao;
    private final NotificationDao notificationDao;
    private final DomainDao domainDao;
    private final SuggestionDao suggestionDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // The map must hold an entry for each DAO class, as DaoMaster's constructor provides; a
        // missing entry makes get return null and the clone call throw.
        messageDaoConfig = daoConfigMap.get(MessageDao.class).clone();
        // Sets up the entity cache for this copy according to type, for example a per-session
        // cache when type is IdentityScopeType.Session.
        messageDaoConfig.initIdentityScope(type);

        itemDaoConfig = daoConfigMap.get(ItemDao.class).clone();
        itemDaoConfig.initIdentityScope(type);

        buttonDaoConfig = daoConfigMap.get(ButtonDao.class).clone();
        buttonDaoConfig.initIdentityScope(type);

        decisiveInfoDaoConfig = daoConfigMap.get(DecisiveInfoDao.class).clone();
        decisiveInfoDaoConfig.initIdentityScope(type);

        favouriteDaoConfig = daoConfigMap.get(FavouriteDao.class).clone();
        favouriteDaoConfig.initIdentityScope(type);

        recommendationDaoConfig = daoConfigMap.get(RecommendationDao.class).clone();
        recommendationDaoConfig.initIdentityScope(type);

        recDetailDaoConfig = daoConfigMap.get(RecDetailDao.class).clone();
        recDetailDaoConfig.initIdentityScope(type);

        notificationDaoConfig = daoConfigMap.get(NotificationDao.class).clone();
        notificationDaoConfig.initIdentityScope(type);

        domainDaoConfig = daoConfigMap.get(DomainDao.class).clone();
        domainDaoConfig.initIdentityScope(type);

        suggestionDaoConfig = daoConfigMap.get(SuggestionDao.class).clone();
        suggestionDaoConfig.initIdentityScope(type);

        // Each DAO gets this session so it can reach the other DAOs, such as the Button lookups
        // that the Message and Recommendation relations use.
        messageDao = new MessageDao(messageDaoConfig, this);
        itemDao = new ItemDao(itemDaoConfig, this);
        buttonDao = new ButtonDao(buttonDaoConfig, this);
        decisiveInfoDao = new DecisiveInfoDao(decisiveInfoDaoConfig, this);
        favouriteDao = new FavouriteDao(favouriteDaoConfig, this);
        recommendationDao = new RecommendationDao(recommendationDaoConfig, this);
        recDetailDao = new RecDetailDao(recDetailDaoConfig, this);
        notificationDao = new NotificationDao(notificationDaoConfig, this);
        domainDao = new DomainDao(domainDaoConfig, this);
        suggestionDao = new SuggestionDao(suggestionDaoConfig, this);

        // Links each entity class to its DAO, so session-level calls that take an entity find the
        // right DAO from the entity's class.
        registerDao(Message.class, messageDao);
        registerDao(Item.class, itemDao);
        registerDao(Button.class, buttonDao);
        registerDao(DecisiveInfo.class, decisiveInfoDao);
        registerDao(Favourite.class, favouriteDao);
        registerDao(Recommendation.class, recommendationDao);
        registerDao(RecDetail.class, recDetailDao);
        registerDao(Notification.class, notificationDao);
        registerDao(Domain.class, domainDao);
        registerDao(Suggestion.class, suggestionDao);
    }
    
    /**
     * Only the cached entities are dropped; database rows stay, and later loads read fresh objects
     * from the tables.
     */
    public void clear() {
        messageDaoConfig.clearIdentityScope();
        itemDaoConfig.clearIdentityScope();
        buttonDaoConfig.clearIdentityScope();
        decisiveInfoDaoConfig.clearIdentityScope();
        favouriteDaoConfig.clearIdentityScope();
        recommendationDaoConfig.clearIdentityScope();
        recDetailDaoConfig.clearIdentityScope();
        notificationDaoConfig.clearIdentityScope();
        domainDaoConfig.clearIdentityScope();
        suggestionDaoConfig.clearIdentityScope();
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public ItemDao getItemDao() {
        return itemDao;
    }

    /**
     * ButtonsRepository takes its ButtonDao from here on every call.
     */
    public ButtonDao getButtonDao() {
        return buttonDao;
    }

    public DecisiveInfoDao getDecisiveInfoDao() {
        return decisiveInfoDao;
    }

    public FavouriteDao getFavouriteDao() {
        return favouriteDao;
    }

    public RecommendationDao getRecommendationDao() {
        return recommendationDao;
    }

    public RecDetailDao getRecDetailDao() {
        return recDetailDao;
    }

    public NotificationDao getNotificationDao() {
        return notificationDao;
    }

    public DomainDao getDomainDao() {
        return domainDao;
    }

    public SuggestionDao getSuggestionDao() {
        return suggestionDao;
    }

}
