/*
 * Holds a client identifier and a secret identifier, both fixed at construction and readable only
 * through getters.
 */
package io.jenkins.plugins.model;

public class Login {
	private String clientId;
	private String secretId;

	public Login(String clientId, String secretId) {
		this.clientId = clientId;
		this.secretId = secretId;
	}

	public String getClientId() {
		return clientId;
	}

	public String getSecretId() {
		return secretId;
	}
}
