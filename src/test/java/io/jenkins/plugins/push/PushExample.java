/*
 * Command-line driver: args are base URL, client id, secret, view, job, then build numbers, all
 * pushed after one authorization attempt.
 */
package io.jenkins.plugins.push;

import io.jenkins.plugins.model.Data;

public class PushExample {

	public static void main(String[] args) {
		TTriagePush triagePush = new TTriagePush(args[1], args[2], args[0]);

		System.out.println("authorized: " + triagePush.authorize());

		for (int i = 5; i < args.length; i++) {
			triagePush.push(new Data(args[3], args[4], Integer.parseInt(args[i])));
		}
	}
}
