/*
 * Stand-in for the model class of the app maker's cloud sign-in service client, which can't be
 * had here: a user as the service answers it (see Mvaultapi in this folder).
 */
package com.selsabex.mdatavault.backend.model;

public class UserInfo {

	private String secretPin;
	private final String token;

	public UserInfo(String secretPin, String token) {
		this.secretPin = secretPin;
		this.token = token;
	}

	public String getSecretPin() {
		return secretPin;
	}

	public void setSecretPin(String secretPin) {
		this.secretPin = secretPin;
	}

	public String getToken() {
		return token;
	}
}
