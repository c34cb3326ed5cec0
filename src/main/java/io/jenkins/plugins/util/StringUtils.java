/*
 * Null and zero-length strings count as empty; a string of spaces does not.
 */
package io.jenkins.plugins.util;

public class StringUtils {

	public static boolean isEmpty(String value) {

		return value == null || value.isEmpty();
	}
}
