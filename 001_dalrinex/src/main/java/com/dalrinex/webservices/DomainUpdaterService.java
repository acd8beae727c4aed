/*
 * Runs on an IntentService worker thread, so requests queue and are handled one at a time. Each
 * request posts the intent's "data" string to the domains endpoint and applies the JSON reply.
 * Scalar keys (feature flags, credits, offer link and idle time) are copied into Preferences, each
 * only when present. The domains array is parsed into Domain objects with their default
 * suggestions, then written through DomainsRepository, domains first and suggestions after. Any
 * exception is printed and the remaining steps of that request are skipped.
 */
package com.dalrinex.webservices;

import android.app.IntentService;
import android.content.Intent;

import com.dalrinex.models.Domain;
import com.dalrinex.models.DomainsRepository;
import com.dalrinex.models.Suggestion;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainUpdaterService extends IntentService {

	public DomainUpdaterService() {
		super(DomainUpdaterService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			// The extra is sent as the raw request body; a missing extra gives null here, which is
			// passed on to the post call as is.
			String data = intent.getStringExtra("data");

			Logger.debug("DomainService", data);
			String response = ApiClient.post(ApiEndpoints.DOMAINS_URL, data);
			if (response != null) {
				List<Domain> domains = new ArrayList<Domain>();

				Logger.debug("Domain service", response);
				JSONObject jsonObject = new JSONObject(response);
				if (jsonObject != null) {

					// Each setting is written as soon as it is read, so if a later key has the
					// wrong type, the earlier settings stay saved while the rest, domains
					// included, are not applied.
					if (jsonObject.has("notification")) {
						Preferences.getInstance(DomainUpdaterService.this)
								.putBoolean("notification-center",
										jsonObject.getBoolean("notification"));
					}
					if (jsonObject.has("credits")) {
						Preferences
								.getInstance(DomainUpdaterService.this)
								.putString("niki-sdk-current_niki_credits",
										jsonObject.getString("credits"));
					}
					if (jsonObject.has("offerUrl")) {
						Preferences
								.getInstance(DomainUpdaterService.this)
								.putString("niki-sdk-merchant-offer",
										jsonObject.getString("offerUrl"));
					}

					if (jsonObject.has("promocodes")) {
						Preferences
								.getInstance(DomainUpdaterService.this)
								.putBoolean(
										"niki-sdk-merchant-promocodes",
										jsonObject.getBoolean("promocodes"));
					}

					if (jsonObject.has("improveMyExperience")) {
						Preferences
								.getInstance(DomainUpdaterService.this)
								.putBoolean(
										"niki-sdk-merchant-iye-enabled",
										jsonObject.getBoolean("improveMyExperience"));
					}

					if (jsonObject.has("reachSupport")) {
						Preferences
								.getInstance(DomainUpdaterService.this)
								.putBoolean(
										"niki-sdk-merchant-reach-support-enabled",
										jsonObject.getBoolean("reachSupport"));
					}

					if (jsonObject.has("menuEnabled")) {
						Preferences
								.getInstance(DomainUpdaterService.this)
								.putBoolean(
										"niki-sdk-merchant-menu-enabled",
										jsonObject.getBoolean("menuEnabled"));
					}

					if (jsonObject.has("orders")) {
						Preferences
								.getInstance(DomainUpdaterService.this)
								.putBoolean("niki-sdk-merchant-my-orders",
										jsonObject.getBoolean("orders"));
					}

					if (jsonObject.has("userIdleTime")) {
						Preferences
								.getInstance(DomainUpdaterService.this)
								.putLong("niki-sdk-userIdleTime",
										jsonObject.getLong("userIdleTime"));
					}
					
					if (jsonObject.has("domains")) {
						JSONArray domainsArray = jsonObject.getJSONArray("domains");

						if (domainsArray != null) {
							for (int i = 0; i < domainsArray.length(); i++) {
								JSONObject domainItem = domainsArray
										.getJSONObject(i);
								if (domainItem != null) {
									Domain domain = new Domain();

									if (domainItem.has("name")) {
										domain.setName(domainItem
												.getString("name"));
									}
									if (domainItem.has("id")) {
										domain.setId(domainItem
												.getString("id"));
									}

									if (domainItem.has("logo")) {
										domain.setLogo(domainItem
												.getString("logo"));
									}

									// Suggestions are only built when this key exists, so a domain
									// without it keeps whatever suggestion list a new Domain
									// starts with.
									if (domainItem
											.has("defaultSuggestions")) {
										List<Suggestion> suggestions = new ArrayList<>();
										JSONArray suggestionsArray = domainItem
												.getJSONArray("defaultSuggestions");
										if (suggestionsArray != null) {
											for (int j = 0; j < suggestionsArray
													.length(); j++) {
												Suggestion suggestion = new Suggestion();
												// Array elements are turned into text with toString,
												// so numbers or nested objects are stored in their
												// JSON text form.
												suggestion
														.setSuggestion(suggestionsArray
																.get(j)
																.toString());
												// Suggestions take their domain's id, which is read
												// just above; the "id" step must stay before this
												// loop for the link to hold.
												suggestion.setId(domain
														.getId());
												suggestions.add(suggestion);
											}
										}
										domain.setSuggestionList(suggestions);
									}
									domains.add(domain);
								}
							}
						}

						// Nothing is written until the whole array has parsed, so a failure on any
						// item stores none of the domains.
						if (domains != null && domains.size() > 0) {
							DomainsRepository.insertAllDomains(
									getApplicationContext(), domains);
							// Suggestions are inserted per domain, after all the domains are
							// already in the repository.
							for (int i = 0; i < domains.size(); i++) {
								DomainsRepository.insertAllSuggestions(
										getApplicationContext(),
										domains.get(i).getSuggestionList());
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
