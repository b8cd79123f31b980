package lish.model.admin;

import java.util.List;

import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.StringUtils;

/**
 * The Swiss company number (UID), e.g. CHE-123.456.789, also used in Liechtenstein.
 */
public class UidUtils {

	/**
	 * One weight for each of the first eight digits; the ninth digit is the check digit.
	 */
	private static final int[] WEIGHTS = { 5, 4, 3, 2, 7, 6, 5, 4 };

	private UidUtils() {
		//
	}

	/**
	 * An empty uid is accepted. Outside Switzerland and Liechtenstein any uid is accepted.
	 */
	public static void validate(Object key, String uid, boolean swissOrLiechtenstein, List<ValidationMessage> messages) {
		if (StringUtils.isEmpty(uid) || !swissOrLiechtenstein) {
			return;
		}
		if (!isValid(uid)) {
			messages.add(Validation.createInvalidValidationMessage(key));
		}
	}

	/**
	 * Separators are ignored. The last of the nine digits is the check digit (modulo 11).
	 */
	static boolean isValid(String uid) {
		// Spaces, dots and hyphens are removed, so both the stored and the shown form pass.
		String s = uid.replaceAll("[-. ]", "");
		if (!s.matches("CHE[0-9]{9}")) {
			return false;
		}
		int sum = 0;
		for (int i = 0; i < WEIGHTS.length; i++) {
			sum += (s.charAt(3 + i) - '0') * WEIGHTS[i];
		}
		// Example: digits 12345678 give 5+8+9+8+35+36+35+32 = 168, 168 % 11 = 3, check digit 11 -
		// 3 = 8, so CHE-123.456.788 passes.
		int checkDigit = 11 - sum % 11;
		// A remainder of 0 gives check digit 0.
		if (checkDigit == 11) {
			checkDigit = 0;
		} else if (checkDigit == 10) {
			return false;
		}
		return checkDigit == s.charAt(11) - '0';
	}
}
