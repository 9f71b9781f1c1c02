package com.dalnovex.tiaohuo.helper;

import java.util.regex.Pattern;

/**
 * Checks on input text.
 */
public class ValidateHelper {

	/** Mainland mobile number: 11 digits starting with 1 and 3-9. */
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
	private static final Pattern CHINESE = Pattern.compile("^[\\u4e00-\\u9fa5]+$");

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isMobilePhone(String s) {
		return s != null && MOBILE.matcher(s.trim()).matches();
	}

	public static boolean isEmail(String s) {
		return s != null && EMAIL.matcher(s.trim()).matches();
	}

	/**
	 * True when the text is not empty and every character is a Chinese (CJK) character.
	 */
	public static boolean isChineseString(String s) {
		return s != null && CHINESE.matcher(s).matches();
	}
}
