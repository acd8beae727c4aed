/*
 * Reports a request's outcome: the reply text, or an error message.
 */
package com.dalrinex.webservices;

public interface ResponseListener {

	void onSuccess(String response);
	void onError(String errorMessage);
}
