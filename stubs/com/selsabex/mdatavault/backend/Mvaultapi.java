/*
 * Stand-in for the client of the app maker's cloud sign-in service, which can't be had here. It
 * does not reach a server: it keeps its users in memory, in this process, and answers each call
 * from them. Mail that the service would send is printed instead.
 */
package com.selsabex.mdatavault.backend;

import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.selsabex.mdatavault.backend.model.UserInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Mvaultapi {

	/** Registered users by email. */
	private static final Map<String, UserInfo> USERS = new HashMap<String, UserInfo>();

	public static class Builder {

		public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
		}

		public Mvaultapi build() {
			return new Mvaultapi();
		}
	}

	/**
	 * op 1 registers email and pin, 2 changes the pin of email, 4 looks email up (null when
	 * unknown), 5 mails the user's pin to email.
	 */
	public CallService callService(int op, String email, String pin, String code) {
		return new CallService(op, email, pin);
	}

	public static class CallService {

		private final int op;
		private final String email;
		private final String pin;

		CallService(int op, String email, String pin) {
			this.op = op;
			this.email = email;
			this.pin = pin;
		}

		public UserInfo execute() throws IOException {
			synchronized (USERS) {
				UserInfo user = USERS.get(email);
				switch (op) {
				case 1:
					user = new UserInfo(pin, UUID.randomUUID().toString());
					USERS.put(email, user);
					return user;
				case 4:
					return user;
				case 2:
				case 5:
					if (user == null) {
						throw new IOException("Unknown email: " + email);
					}
					if (op == 2) {
						user.setSecretPin(pin);
					} else {
						System.out.println("Mail to " + email + ": your mDataVault secret pin is " + user.getSecretPin());
					}
					return user;
				default:
					throw new IOException("Unknown operation: " + op);
				}
			}
		}
	}
}
