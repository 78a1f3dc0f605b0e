/*
 * Part of the stand-in for Google Play in-app billing (see IabHelper): the
 * outcome of one billing call, 0 being success.
 */
package com.android.vending.billing.util;

public class IabResult {

	private final int response;
	private final String message;

	public IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// Shows only the response number, where the Play helper's text adds its description.
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
