/*
 * Posts the request parameters to the user-preferences endpoint on a background thread and
 * flattens the JSON reply into one ordered list of AccountDetail rows for display. Along the way
 * it fills a side IYEDetails object and writes a few values to Preferences. Sections are read in a
 * fixed order (cabs, reminders, payment, social accounts, then addresses and score), whatever
 * order the keys have in the JSON. Rows use type codes: 1 section header, 2 reminder, 3 show-all
 * link, 4 create-reminder link, 5 wallet; merchant rows keep the default type. onPostExecute hands
 * the list and the details to the callback on the main thread, or reports failure when the list is
 * empty.
 */
package com.dalrinex.webservices;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dalrinex.models.AccountDetail;
import com.dalrinex.models.Address;
import com.dalrinex.models.IYEDetails;
import com.dalrinex.models.Merchant;
import com.dalrinex.models.Reminder;
import com.dalrinex.models.Wallet;
import com.dalrinex.util.Logger;
import com.dalrinex.util.Preferences;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountDetailsTask extends AsyncTask<Void, Void, List<AccountDetail>> {

	private HashMap<String, String> params;
	private Context context;
	private AccountDetailsCallback callback;
	/**
	 * Built in the constructor, filled in doInBackground and read in onPostExecute; AsyncTask runs
	 * these in that order, so values set in the background are visible to the callback.
	 */
	private IYEDetails details;

	public AccountDetailsTask(Context context,
			HashMap<String, String> params, AccountDetailsCallback callback) {
		this.context = context;
		this.params = params;
		this.callback = callback;
		details = new IYEDetails();
	}

	@Override
	protected List<AccountDetail> doInBackground(Void... paramsVoid) {
		// Any exception is caught below and this list is returned as built so far, so a reply that
		// fails mid-way still yields its earlier rows. A null response, or a failure before the
		// first row, gives an empty list and therefore onDetailsFailed.
		List<AccountDetail> detailList = new ArrayList<>();
		try {
			String response = ApiClient.post(ApiEndpoints.USER_PREFS_URL, params);

			if (response != null) {

				Logger.debug("IYEDetails", response);
				JSONObject jsonObject = new JSONObject(response);

				if (jsonObject != null) {

					// Only this flag, the reminders, the address list and the score reach details;
					// everything else appears only as rows.
					if (jsonObject.has("addressEnabled")) {
						details.setAddressEnabled(jsonObject
								.getBoolean("addressEnabled"));
					}

					if (jsonObject.has("cabs")) {
						JSONObject cabsObject = jsonObject.getJSONObject("cabs");

						if (cabsObject != null) {

							AccountDetail detail = new AccountDetail();
							// Header row for the cabs section; its merchants follow directly
							// beneath it as untyped rows.
							detail.setType(1);
							if (cabsObject.has("infoString")) {
								detail.setInfoString(cabsObject
										.getString("infoString"));
							}
							detail.setSectionTitle("Link Your Accounts");
							detailList.add(detail);

							if (cabsObject.has("merchants")) {
								JSONArray cabMerchants = cabsObject
										.getJSONArray("merchants");
								if (cabMerchants != null) {
									for (int i = 0; i < cabMerchants.length(); i++) {
										Merchant merchant = new Merchant();
										JSONObject merchantItem = cabMerchants
												.getJSONObject(i);
										AccountDetail detailItem = new AccountDetail();

										if (merchantItem.has("isLinked")) {
											merchant.setLinked(merchantItem
													.getBoolean("isLinked"));
										}
										if (merchantItem.has("loginLink")) {
											merchant.setLoginLink(merchantItem
													.getString("loginLink"));
										}
										if (merchantItem.has("icon")) {
											merchant.setIcon(merchantItem
													.getString("icon"));
										}
										if (merchantItem.has("merchant")) {
											merchant.setMerchant(merchantItem
													.getString("merchant"));
										}
										if (merchantItem.has("details")) {
											merchant.setDetails(merchantItem
													.getString("details"));
										}
										// Each merchant row wraps one Merchant, and keys missing
										// from the item leave that Merchant's fields unset.
										detailItem.setMerchants(merchant);
										detailList.add(detailItem);
									}
								}
							}
						}
					}

					if (jsonObject.has("reminders")) {
						JSONObject remindersObject = jsonObject
								.getJSONObject("reminders");

						AccountDetail detail = new AccountDetail();
						detail.setType(1);
						detail.setSectionTitle("My reminders");
						// Unlike the other sections, infoString is read here without a has check,
						// so a reminders object without it throws and every section after this
						// point is skipped.
						detail.setInfoString(remindersObject
								.getString("infoString"));
						detailList.add(detail);

						// The create-reminder link always follows the reminders header, even when
						// there are no reminders.
						AccountDetail createReminder = new AccountDetail();
						createReminder.setType(4);
						createReminder.setSectionTitle("+ CREATE A NEW REMINDER");
						createReminder.setInfoString("hi");
						detailList.add(createReminder);

						// Counts reminders across the loop; it stays 0 when reminderList is
						// absent, which also suppresses the show-all row.
						int i = 0;
						if (remindersObject.has("reminderList")) {
							List<Reminder> reminderList = new ArrayList<>();
							JSONArray reminderArray = remindersObject
									.getJSONArray("reminderList");
							if (reminderArray != null) {
								for (int j = 0; j < reminderArray.length(); j++) {
									i++;
									JSONObject reminderItem = reminderArray
											.getJSONObject(j);
									Reminder reminder = new Reminder();
									AccountDetail reminderDetail = new AccountDetail();
									reminderDetail
											.setType(2);
									if (reminderItem != null) {
										if (reminderItem
												.has("scheduleTime")) {
											reminder.setScheduleTime(reminderItem
													.getLong("scheduleTime"));
										}

										if (reminderItem
												.has("repeatFrequency")) {
											reminder.setRepeatFrequency(reminderItem
													.getString("repeatFrequency"));
										}

										if (reminderItem.has("reminderId")) {
											reminder.setReminderId(reminderItem
													.getString("reminderId"));
										}

										if (reminderItem.has("domain")) {
											reminder.setDomain(reminderItem
													.getString("domain"));
										}

										if (reminderItem
												.has("daysOfReminder")) {
											reminder.setDaysOfReminder(reminderItem
													.getString("daysOfReminder"));
										}

										if (reminderItem.has("subdomain")) {
											reminder.setSubdomain(reminderItem
													.getString("subdomain"));
										}

										if (reminderItem.has("title")) {
											reminder.setTitle(reminderItem
													.getString("title"));
										}

										if (reminderItem.has("isActive")) {
											reminder.setActive(reminderItem
													.getBoolean("isActive"));
										}
									}

									// Every reminder reaches details through reminderList,
									// independently of the row limit below.
									reminderList.add(reminder);

									// only the first two reminders are listed directly
									if (i <= 2) {
										reminderDetail.setReminder(reminder);
										detailList.add(reminderDetail);
									}
								}
							}
							details.setReminders(reminderList);
						}

						// With five reminders, rows are added for the first two and then one SHOW
						// ALL row; with exactly two, no link appears.
						if (i > 2) {
							AccountDetail showAll = new AccountDetail();
							showAll.setType(3);
							showAll.setSectionTitle("SHOW ALL");
							showAll.setInfoString("hi");
							detailList.add(showAll);
						}

						if (remindersObject.has("subDomainList")) {
							JSONArray subDomainArray = remindersObject
									.getJSONArray("subDomainList");
							// An empty array writes nothing, so any subdomain list stored earlier
							// stays in place.
							if (subDomainArray != null
									&& subDomainArray.length() > 0) {
								Preferences.getInstance(context).putString(
										"niki-sdk-reminder_subdomain_list",
										subDomainArray.toString());
							}
						}
					}

					if (jsonObject.has("payment")) {
						JSONObject paymentObject = jsonObject
								.getJSONObject("payment");
						if (paymentObject != null) {
							AccountDetail detail = new AccountDetail();

							detail.setType(1);

							detail.setSectionTitle("LINK MY WALLETS ");
							if (paymentObject.has("infoString")) {
								detail.setInfoString(paymentObject
										.getString("infoString"));
							}

							detailList.add(detail);

							if (paymentObject.has("wallets")) {
								JSONArray walletsArray = paymentObject
										.getJSONArray("wallets");
								if (walletsArray != null) {
									// Each wallet becomes a type-5 row placed after the payment
									// header, carrying only the phone number and merchant.
									for (int i = 0; i < walletsArray.length(); i++) {

										AccountDetail walletDetail = new AccountDetail();
										walletDetail
												.setType(5);

										Wallet wallet = new Wallet();
										JSONObject walletItem = walletsArray
												.getJSONObject(i);

										if (walletItem
												.has("phoneNumber")) {
											wallet.setPhoneNumber(walletItem
													.getString("phoneNumber"));
										}
										if (walletItem.has("merchant")) {
											wallet.setMerchant(walletItem
													.getString("merchant"));
										}

										walletDetail.setWallet(wallet);
										detailList.add(walletDetail);
									}
								}
							}
						}
					}

					if (jsonObject.has("socialAccounts")) {
						JSONObject socialObject = jsonObject
								.getJSONObject("socialAccounts");
						if (socialObject != null) {

							AccountDetail detail = new AccountDetail();
							detail.setType(1);
							detail.setSectionTitle("Let's get social");
							if (socialObject.has("infoString")) {
								detail.setInfoString(socialObject
										.getString("infoString"));
							}
							detailList.add(detail);

							// Same merchant parsing as the cabs section, so a change to the
							// merchant keys must be made in both places.
							if (socialObject.has("merchants")) {
								JSONArray socialMerchants = socialObject
										.getJSONArray("merchants");
								if (socialMerchants != null) {
									for (int i = 0; i < socialMerchants
											.length(); i++) {
										AccountDetail detailItem = new AccountDetail();
										Merchant merchant = new Merchant();
										JSONObject merchantItem = socialMerchants
												.getJSONObject(i);
										if (merchantItem
												.has("isLinked")) {
											merchant.setLinked(merchantItem
													.getBoolean("isLinked"));
										}
										if (merchantItem
												.has("loginLink")) {
											merchant.setLoginLink(merchantItem
													.getString("loginLink"));
										}
										if (merchantItem.has("icon")) {
											merchant.setIcon(merchantItem
													.getString("icon"));
										}
										if (merchantItem.has("merchant")) {
											merchant.setMerchant(merchantItem
													.getString("merchant"));
										}
										if (merchantItem.has("details")) {
											merchant.setDetails(merchantItem
													.getString("details"));
										}
										detailItem.setMerchants(merchant);
										detailList.add(detailItem);
									}
								}
							}
						}
					}

					if (jsonObject.has("addresses")) {

						JSONArray addressArray = jsonObject
								.getJSONArray("addresses");

						if (addressArray != null) {
							// Addresses are mapped by Gson straight onto Address fields rather
							// than key by key, and they produce no rows; they reach the callback
							// only through details.
							Gson gson = new Gson();
							Type type = new TypeToken<List<Address>>() {
							}.getType();
							List<Address> addressList = gson.fromJson(
									addressArray.toString(), type);

							details.setAddressList(addressList);
						}
					}

					// A score in the reply is both kept on details and persisted; without one,
					// details gets 40 and the stored score is left unchanged.
					if (jsonObject.has("score")) {
						details.setScore(jsonObject.getInt("score"));

						Preferences
								.getInstance(context)
								.putInt("niki-sdk-profile-score",
										jsonObject.getInt("score"));
					} else {
						details.setScore(40);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return detailList;
	}

	@Override
	protected void onPostExecute(List<AccountDetail> result) {
		super.onPostExecute(result);

		// doInBackground never returns null, so failure here means the list is empty; for example,
		// a reply with only addresses and score still fails, because it adds no rows.
		if (result != null && result.size() > 0) {
			// Runs on the main thread; the callback is called without a null check, so callers
			// must pass one.
			callback.onDetailsLoaded(result, details);
		} else {
			callback.onDetailsFailed();
		}

	}

	public interface AccountDetailsCallback {

		void onDetailsLoaded(List<AccountDetail> appPreferenceList,
                             IYEDetails details);
		void onDetailsFailed();
	}
}
