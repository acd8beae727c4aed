package com.dalrinex;

import com.dalrinex.models.Message;

/**
 * Hands a message that arrived by push to the chat that is open. No realtime SDK is used here: the
 * open chat registers itself as the listener and the push handlers call dispatchMessage.
 */
public class NikiPubnubClient {

    private static MessageListener listener;

    public static void setListener(MessageListener listener) {
        NikiPubnubClient.listener = listener;
    }

    public static void dispatchMessage(Message message, String domain) {
        MessageListener current = listener;
        if (current != null && message != null) {
            current.onMessageReceived(message, domain);
        }
    }

    public interface MessageListener {
        void onMessageReceived(Message message, String domain);
    }
}
