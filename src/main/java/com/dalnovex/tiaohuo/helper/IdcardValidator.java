/*
 * Validates ID numbers by length: isValidatedAllIdcard trims the input, sends 15-character strings
 * to the 15-digit check and everything else to the 18-character check. Both checks first match a
 * digit pattern, then test the first two digits against PROVINCES, then the embedded birth date
 * through isBirthDate. Only the 18-character form also compares its last character with the
 * checksum.
 */
package com.dalnovex.tiaohuo.helper;

import java.util.Calendar;

/**
 * Checks a mainland resident ID number: 15 digits (old form, year 19yy), or 17 digits plus a
 * check character (0-9 or X) computed with the ISO 7064 MOD 11-2 weights. Both forms need a
 * known province code and a real birth date not in the future.
 */
public class IdcardValidator {

	private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
	private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
	private static final int[] PROVINCES = {11, 12, 13, 14, 15, 21, 22, 23, 31, 32, 33, 34, 35, 36, 37,
			41, 42, 43, 44, 45, 46, 50, 51, 52, 53, 54, 61, 62, 63, 64, 65, 71, 81, 82, 91};

	public boolean isValidatedAllIdcard(String idcard) {
		if (idcard == null) {
			return false;
		}
		idcard = idcard.trim();
		if (idcard.length() == 15) {
			return isValidate15Idcard(idcard);
		}
		return isValidate18Idcard(idcard);
	}

	public boolean isValidate18Idcard(String idcard) {
		// The pattern runs first so the parseInt calls below only ever see digits; a lower-case x
		// passes here and is upper-cased before the final comparison.
		if (idcard == null || !idcard.matches("\\d{17}[0-9Xx]")) {
			return false;
		}
		if (!isProvince(idcard.substring(0, 2))) {
			return false;
		}
		if (!isBirthDate(Integer.parseInt(idcard.substring(6, 10)), Integer.parseInt(idcard.substring(10, 12)),
				Integer.parseInt(idcard.substring(12, 14)))) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (idcard.charAt(i) - '0') * WEIGHTS[i];
		}
		// The weighted sum modulo 11 picks the check character: a remainder of 2 requires 'X', a
		// remainder of 0 requires '1'.
		return Character.toUpperCase(idcard.charAt(17)) == CHECK_CODES[sum % 11];
	}

	public boolean isValidate15Idcard(String idcard) {
		if (idcard == null || !idcard.matches("\\d{15}")) {
			return false;
		}
		if (!isProvince(idcard.substring(0, 2))) {
			return false;
		}
		// The 15-digit form holds a two-digit year read as 1900 plus that value, so "05" means
		// 1905.
		return isBirthDate(1900 + Integer.parseInt(idcard.substring(6, 8)), Integer.parseInt(idcard.substring(8, 10)),
				Integer.parseInt(idcard.substring(10, 12)));
	}

	private boolean isProvince(String code) {
		int p = Integer.parseInt(code);
		for (int v : PROVINCES) {
			if (v == p) {
				return true;
			}
		}
		return false;
	}

	private boolean isBirthDate(int year, int month, int day) {
		if (year < 1900 || month < 1 || month > 12 || day < 1) {
			return false;
		}
		Calendar c = Calendar.getInstance();
		// clear() drops the current time fields so only year and month decide the month length;
		// February 1900 has 28 days, so day 29 fails.
		c.clear();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month - 1);
		if (day > c.getActualMaximum(Calendar.DAY_OF_MONTH)) {
			return false;
		}
		c.set(Calendar.DAY_OF_MONTH, day);
		// A birth date later than now is rejected; today's date passes.
		return !c.after(Calendar.getInstance());
	}
}
