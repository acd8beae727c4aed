/*
 * Static helpers that read and change stored notifications through the NotificationDao taken from
 * the DaoSession of the SdkInstance for the given context. Each call fetches the DAO afresh, so
 * this class keeps no state of its own. Every write of a changed entity goes through
 * insertOrUpdate, which replaces any row with the same key.
 */
package com.dalrinex.models;

import android.content.Context;

import com.dalrinex.SdkInstance;

import java.util.List;

import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.query.QueryBuilder;

public class NotificationRepository {

    /**
     * insertOrReplaceInTx writes inside its own transaction, and a notification whose key already
     * exists overwrites that row instead of adding a second one.
     */
    public static void insertOrUpdate(final Context appContext, Notification notification) {
        NotificationDao notificationDao = getNotificationsDao(appContext);
        notificationDao.insertOrReplaceInTx(notification);
    }

    public static List<Notification> getAllNotifications(final Context appContext) {
        NotificationDao notificationsDao = getNotificationsDao(appContext);
        QueryBuilder<Notification> builder = notificationsDao.queryBuilder();
        // Descending id order puts the row with the highest id first.
        builder.orderDesc(NotificationDao.Properties.Id);
        return builder.build().list();
    }

    public static void deleteNotification(final Context appContext,Notification notification){

        NotificationDao notificationsDao = getNotificationsDao(appContext);

        notificationsDao.delete(notification);


    }
    /**
     * Counts by loading every row and taking the list size. An empty table, a null DAO or any
     * exception thrown on the way all yield 0.
     */
    public static  int getNotificationCount(final Context appContext){

        try {
            NotificationDao notificationsDao = getNotificationsDao(appContext);

            if(null != notificationsDao){

             List<Notification> notificationList = notificationsDao.loadAll();

             if(null != notificationList && notificationList.size() > 0){

                 return notificationList.size();

             }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        return  0;

    }

    /**
     * Marks every stored notification as read. Each one is saved with its own insertOrUpdate call,
     * so each row is written in a separate transaction rather than in one batch.
     */
    public static void updateReadStatus(final Context appContext){

        NotificationDao notificationsDao = getNotificationsDao(appContext);

        List<Notification> notificationList = notificationsDao.loadAll();

        if(null != notificationList){

            for(Notification notification :notificationList){

                if(null != notification){
                    notification.setIsRead(true);
                    insertOrUpdate(appContext,notification);
                }

            }


        }

    }

    /**
     * When no row matches the id, load returns null and the method does nothing. Otherwise both
     * flags are set and saved in one write.
     */
    public static void updateActionAndReadStatus(final Context appContext,Long id){

        NotificationDao notificationsDao = getNotificationsDao(appContext);

        Notification notification = notificationsDao.load(id);

        if(null != notification){

            notification.setActionTaken(true);
            notification.setIsRead(true);

            insertOrUpdate(appContext,notification);

        }

    }

    /**
     * Uses the same lookup as updateActionAndReadStatus but sets only the action flag, so the read
     * flag keeps its stored value.
     */
    public static void updateActionStatus(final Context appContext,Long id){

        NotificationDao notificationsDao = getNotificationsDao(appContext);

        Notification notification = notificationsDao.load(id);

        if(null != notification){

            notification.setActionTaken(true);

            insertOrUpdate(appContext,notification);

        }

    }

    public static void deleteAllNotification(final Context appContext){
        getNotificationsDao(appContext).deleteAll();
    }

    private static NotificationDao getNotificationsDao(Context context) {
        DaoSession daoSession = SdkInstance.getInstance(context).getDaoSession();
        return daoSession.getNotificationDao();
    }
}
