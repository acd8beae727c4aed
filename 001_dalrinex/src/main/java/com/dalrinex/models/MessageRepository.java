package com.dalrinex.models;

import android.content.Context;

import com.dalrinex.SdkInstance;

public class MessageRepository {

    /**
     * Insert/Update message. A message stored again under its id replaces the old row, and the old
     * buttons, items and recommendations go with it: the caller stores the message's lists next.
     */
    public static void insertOrUpdate(Context context, Message message) {
        DaoSession daoSession = SdkInstance.getInstance(context).getDaoSession();
        if (isMessageExist(context, message)) {
            String messageId = message.getMessageId();
            daoSession.getButtonDao().queryBuilder().where(ButtonDao.Properties.MessageId.eq(messageId)).buildDelete().executeDeleteWithoutDetachingEntities();
            daoSession.getItemDao().queryBuilder().where(ItemDao.Properties.MessageId.eq(messageId)).buildDelete().executeDeleteWithoutDetachingEntities();
            for (Recommendation recommendation : daoSession.getRecommendationDao()._queryMessage_RecommendationList(messageId)) {
                daoSession.getRecDetailDao().queryBuilder().where(RecDetailDao.Properties.RecId.eq(recommendation.getRecId())).buildDelete().executeDeleteWithoutDetachingEntities();
            }
            daoSession.getRecommendationDao().queryBuilder().where(RecommendationDao.Properties.MessageId.eq(messageId)).buildDelete().executeDeleteWithoutDetachingEntities();
        }
        daoSession.getMessageDao().insertOrReplace(message);
    }

    /**
     * Whether a message with this id is stored
     */
    public static boolean isMessageExist(Context context, Message message) {
        return getMessageDao(context).queryBuilder().where(MessageDao.Properties.MessageId.eq(message.getMessageId())).count() > 0;
    }

    public static void clearAllData(Context context) {
        getMessageDao(context).deleteAll();
    }

    private static MessageDao getMessageDao(Context context) {
        return SdkInstance.getInstance(context).getDaoSession().getMessageDao();
    }
}
