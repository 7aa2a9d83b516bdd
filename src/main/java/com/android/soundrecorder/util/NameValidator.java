/*
 * Static checks a record name must pass: no forbidden characters, at most 60 characters, and not
 * blank.
 */
package com.android.soundrecorder.util;

import java.util.regex.Pattern;

public class NameValidator {
	public NameValidator() {
	}

	public static boolean containsInvalidChars(String name) {
		return Pattern.matches(".*[\\\\/:*?\"<>\'|]+.*", name);
	}

	public static boolean containsInvalidPathChars(String name) {
		// Same check minus the colon and asterisk, so a full path may still contain them.
		return Pattern.matches(".*[\\\\/?\"<>\'|]+.*", name);
	}

	public static boolean isLengthValid(String name) {
		return name != null && name.length() <= 60;
	}

	public static boolean isBlank(String name) {
		return name == null || name.trim().length() == 0;
	}
}
