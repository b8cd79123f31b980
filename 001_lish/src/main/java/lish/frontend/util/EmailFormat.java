package lish.frontend.util;

import java.util.regex.Pattern;

import org.minimalj.util.StringUtils;

/**
 * Checks the form of e-mail addresses. A person may hold several addresses separated by commas.
 */
public class EmailFormat {

	private static final Pattern EMAIL = Pattern.compile("[^@\\s,;]+@[^@\\s,;]+\\.[^@\\s,;.]+");

	private EmailFormat() {
	}

	public static boolean isValid(String email, boolean multiple) {
		if (StringUtils.isEmpty(email)) {
			return false;
		}
		if (multiple) {
			for (String single : email.split(",")) {
				if (!EMAIL.matcher(single.trim()).matches()) {
					return false;
				}
			}
			return true;
		} else {
			return EMAIL.matcher(email.trim()).matches();
		}
	}

}
