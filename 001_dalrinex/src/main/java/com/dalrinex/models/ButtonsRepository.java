/*
 * Static helpers over the Button and Message tables, each getting its DAO from the DaoSession held
 * by SdkInstance for the given Context. Saving goes through insertOrReplace, one button at a time.
 * updateButtonsAfterSession looks up the messages of a session and hands each message id to
 * updateButtons, which sets the expired flag on that message's expirable buttons and saves them
 * again.
 */
package com.dalrinex.models;

import android.content.Context;

import com.dalrinex.SdkInstance;

import java.util.List;

import org.greenrobot.greendao.query.Query;

public class ButtonsRepository {
    /**
     * Insert/Update button
     */
    public static void insertOrUpdate(Context context, Button button) {
        ButtonDao buttonsDao = getButtonsDao(context);
        // insertOrReplace overwrites the row that has the same primary key; a button with a null
        // id is added as a new row.
        buttonsDao.insertOrReplace(button);
    }

    /**
     * Insert/Update list of buttons
     */
    public static void insertOrUpdateAll(Context context, List<Button> buttonsList) {
        // Each button is saved with its own call, so a failure partway through leaves the buttons
        // before it already stored.
        for (Button button : buttonsList) {
            insertOrUpdate(context, button);
        }
    }

    /**
     * Marks the expirable buttons of the given message as expired
     */
    public static void updateButtons(Context context, String messageId) {
        // Any exception in the lookup or the saves is printed and not rethrown, so callers cannot
        // tell that the update failed.
        try {
            ButtonDao buttonDao = ButtonsRepository.getButtonsDao(context);
            Query<Button> buttonQuery = buttonDao.queryBuilder().where(ButtonDao.Properties.MessageId.eq(messageId)).build();

            List<Button> buttons = buttonQuery.list();
            for (Button button : buttons) {
                // Only buttons flagged expirable change; the others keep their current state.
                if (button.getIsExpirable()) {
                    button.setIsExpired(true);
                    ButtonsRepository.insertOrUpdate(context, button);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Update buttons of all messages in the given session
     */
    public static void updateButtonsAfterSession(Context context, String sessionId) {
        try {
            MessageDao messageDao = ButtonsRepository.getMessagesDao(context);
            // Selects only the messages whose SESSION_ID equals the given id; each one is then
            // passed to updateButtons on its own.
            Query<Message> messageQuery = messageDao.queryBuilder().where(MessageDao.Properties.SessionId.eq(sessionId)).build();

            List<Message> messages = messageQuery.list();
            if (messages != null) {
                for (Message message : messages) {
                    ButtonsRepository.updateButtons(context, message.getMessageId());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Clear button table
     */
    public static void clearAllData(Context context) {
        // Deletes every row in BUTTON, whichever message or recommendation it belongs to.
        getButtonsDao(context).deleteAll();
    }

    /*
    Button DAO from the shared session
     */
    private static ButtonDao getButtonsDao(Context context) {
        // All repository calls share this one session, so they see the same identity scope and the
        // same database connection.
        SdkInstance sdkInstance = SdkInstance.getInstance(context);
        DaoSession daoSession = sdkInstance.getDaoSession();
        return daoSession.getButtonDao();
    }

    /*
    Message DAO from the shared session
     */
    private static MessageDao getMessagesDao(Context context) {
        SdkInstance sdkInstance = SdkInstance.getInstance(context);
        DaoSession daoSession = sdkInstance.getDaoSession();
        return daoSession.getMessageDao();
    }
}
