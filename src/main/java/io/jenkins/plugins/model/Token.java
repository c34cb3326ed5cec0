/*
 * Read-only access token and token type; nothing in this class assigns either field.
 */
package io.jenkins.plugins.model;

public class Token {
	private String accessToken;
	private String tokenType;

	public String getAccessToken() {
		return accessToken;
	}

	public String getTokenType() {
		return tokenType;
	}
}
