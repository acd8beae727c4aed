/*
 * Saves a batch of messages on a background thread, skipping any that MessageRepository already
 * holds, and writes each new message's buttons, items and recommendation list after the message
 * itself. The callback fires once, from the background thread rather than the main thread, and
 * only if at least one message was new.
 */
package com.dalrinex.webservices;

import android.content.Context;
import android.os.AsyncTask;

import com.dalrinex.models.ButtonsRepository;
import com.dalrinex.models.ItemsRepository;
import com.dalrinex.models.Message;
import com.dalrinex.models.MessageRepository;
import com.dalrinex.models.RecommendationRepository;

import java.util.List;

public class MessageSaveTask extends AsyncTask<Void, Void, Void> {

	private List<Message> messages;
	private Context context;
	private SaveCallback callback;

	public MessageSaveTask(Context context, List<Message> messages, SaveCallback callback) {
		this.messages = messages;
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			if (messages != null) {
				// Stays false when every message already exists, so a batch of duplicates causes
				// no callback.
				boolean shouldUpdate = false;
				for (Message message : messages) {

						// Existing messages are skipped entirely, so changes to them or to their
						// children are not written by this task.
						if (!MessageRepository.isMessageExist(context, message)) {
							shouldUpdate = true;
							MessageRepository.insertOrUpdate(context, message);

							if (message.getButtonList() != null && message.getButtonList().size() > 0) {
								ButtonsRepository.insertOrUpdateAll(context, message.getButtonList());
							}

							if (message.getItemList() != null && message.getItemList().size() > 0) {
								ItemsRepository.insertOrUpdateAll(context, message.getItemList());
							}
							
							if(message.getIsRecommendation() && message.getRecommendationList() != null && message.getRecommendationList().size() > 0) {
					            RecommendationRepository.insertOrUpdateAll(context, message.getRecommendationList());
					        }
						}
				}

				if (shouldUpdate) {
					callback.onMessagesSaved();
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public interface SaveCallback {
		void onMessagesSaved();
	}
}
