/*
 * Persists one message, received as a serializable "message" extra, on the IntentService worker
 * thread. It writes the message first, then its buttons and items, and, when the message is
 * flagged as a recommendation, its recommendation list. Each child list is written only when
 * non-empty, and any exception is printed and ends that request.
 */
package com.dalrinex.webservices;

import android.app.IntentService;
import android.content.Intent;

import com.dalrinex.models.ButtonsRepository;
import com.dalrinex.models.ItemsRepository;
import com.dalrinex.models.Message;
import com.dalrinex.models.MessageRepository;
import com.dalrinex.models.RecommendationRepository;

public class MessageDbService extends IntentService {

	public MessageDbService() {
		super(MessageDbService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Message message = (Message) intent.getSerializableExtra("message");
			if (message != null) {
				
				MessageRepository.insertOrUpdate(
						getApplicationContext(), message);
				
				if (message.getButtonList() != null
						&& message.getButtonList().size() > 0) {
					ButtonsRepository.insertOrUpdateAll(
							getApplicationContext(),
							message.getButtonList());
				}

				if (message.getItemList() != null
						&& message.getItemList().size() > 0) {
					ItemsRepository.insertOrUpdateAll(getApplicationContext(),
							message.getItemList());
				}
				
				// The flag is checked first, so non-recommendation messages skip this step even
				// when they carry a list.
				if(message.getIsRecommendation() && message.getRecommendationList() != null && message.getRecommendationList().size() > 0) {
					RecommendationRepository.insertOrUpdateAll(getApplicationContext(), message.getRecommendationList());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
