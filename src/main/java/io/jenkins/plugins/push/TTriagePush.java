/*
 * Sends build data as JSON to a remote service, authenticating with an access token first. A
 * caller must call authorize, which posts the client and secret ids to the login path and stores
 * the returned token. Only then will push post the data with an Authorization header built from
 * that token. Both public entry points log IOExceptions and do not rethrow them. One HTTP client
 * and one JSON mapper serve every request made by an instance.
 */
package io.jenkins.plugins.push;

import io.jenkins.plugins.model.Data;
import io.jenkins.plugins.model.Login;
import io.jenkins.plugins.model.Token;
import io.jenkins.plugins.util.StringUtils;

import java.io.IOException;
import java.util.logging.Logger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class TTriagePush {
	private static final Logger LOGGER = Logger.getLogger(TTriagePush.class.getName());

	private static final String LOGIN_API_PATH = "/auth/token";
	private static final String PUSH_API_PATH = "/v1/build/push";

	private final HttpClient httpClient = HttpClientBuilder.create().build();
	private final ObjectMapper mapper = new ObjectMapper();

	private String clientId;
	private String secretId;
	private String url;

	/**
	 * Null until authorize stores a result; it is kept and reused for every push until the next
	 * authorize call replaces it.
	 */
	private Token token = null;

	public TTriagePush(String clientId, String secretId, String url) {
		this.clientId = clientId;
		this.secretId = secretId;
		this.url = url;
	}

	public void push(Data data) {

		// Without a prior successful authorize, push only logs and sends nothing.
		if (!isAuthorized()) {

			LOGGER.info("Not Authorized to push data. Please, validate your credentials");

			return;
		}

		try {

			pushData(this.url, this.token, data);

		} catch (IOException e) {

			LOGGER.severe("Error pushing data: " + e.getMessage());
		}
	}

	public boolean isAuthorized() {

		return this.token != null && !StringUtils.isEmpty(this.token.getAccessToken());
	}

	public boolean authorize() {

		try {

			this.token = getAccessToken(clientId, secretId, url);

		} catch (IOException e) {

			LOGGER.severe("Error Authorization " + e.getMessage());

			return false;
		}

		// False both when the request fails and when the reply parses to a token whose access
		// token is empty.
		return  this.token != null && !StringUtils.isEmpty(this.token.getAccessToken());
	}

	private Token getAccessToken(final String clientId, final String secretId, final String url) throws IOException {
		LOGGER.info("Trying to get token for: " + clientId + " in: " + url);

		HttpPost httpPost = new HttpPost(url + LOGIN_API_PATH);

		HttpEntity httpEntity = null;

		Token token = null;

		String value = mapper.writeValueAsString(new Login(clientId, secretId));
		StringEntity params = new StringEntity(value);

		try {
			setDefaultHeaders(httpPost);

			httpPost.setEntity(params);

			HttpResponse response = httpClient.execute(httpPost);

			httpEntity = response.getEntity();

			String content = EntityUtils.toString(httpEntity);

			// Any exception in this block, including a reply body that is not valid token JSON, is
			// caught below and yields null, so authorize reports false.
			token = mapper.readValue(content, Token.class);

		} catch (Exception e) {

			LOGGER.severe("Error getting token: " + e.getMessage());

			return token;

		} finally {

			// Releases the response body so the shared client's connection can be reused.
			EntityUtils.consume(httpEntity);
		}

		return token;
	}

	private void pushData(String pushURL, Token token, final Data data) throws IOException {
		LOGGER.info("Starting pushing data to: " + pushURL);
		HttpPost httpPost = new HttpPost(pushURL + PUSH_API_PATH);

		httpPost.setHeader("Content-Type", "application/json;charset=UTF-8");
		httpPost.setHeader("Access-Type", "PUSH");

		setAuthorizationHeader(token, httpPost);

		String value = mapper.writeValueAsString(data);
		StringEntity params = new StringEntity(value, "UTF-8");

		setDefaultHeaders(httpPost);

		httpPost.setEntity(params);

		HttpResponse response = httpClient.execute(httpPost);

		// The body is consumed before the status check, so the connection is released even when
		// the push is refused.
		EntityUtils.consume(response.getEntity());

		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			throw new IOException("Push refused: " + response.getStatusLine());
		}

		LOGGER.info(
				"Data pushed: [View: " + data.getViewName() + "Jobs " + data.getJobName() + " Build: " + data.getBuildNumber() + "]");
	}

	private void setAuthorizationHeader(final Token token, HttpPost httpPost) {
		// Joins type and value with a space, e.g. type "Bearer" and token "abc" give "Bearer abc".
		httpPost.addHeader("Authorization", token.getTokenType() + " " + token.getAccessToken());
	}

	private void setDefaultHeaders(HttpPost httpPost) {
		httpPost.addHeader("content-type", "application/json");
		httpPost.addHeader("accept", "application/json");
	}
}
