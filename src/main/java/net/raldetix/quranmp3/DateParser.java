package net.raldetix.quranmp3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses feed dates: RFC 822 (with or without weekday or seconds) and the Atom/ISO forms.
 */
final class DateParser {

	private static final String[] PATTERNS = {
		"EEE, dd MMM yyyy HH:mm:ss Z",
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEE, dd MMM yyyy HH:mm Z",
		"dd MMM yyyy HH:mm:ss Z",
		"dd MMM yyyy HH:mm:ss zzz",
		"yyyy-MM-dd'T'HH:mm:ssXXX",
		"yyyy-MM-dd'T'HH:mm:ss'Z'",
		"yyyy-MM-dd",
	};

	/**
	 * Tries the patterns in order and returns the first date parsed, or null. A new formatter is
	 * made per call, because SimpleDateFormat is not thread-safe.
	 */
	static Date parse(String text) {
		if (text == null || text.length() == 0) {
			return null;
		}
		final String trimmed = text.trim();
		for (String pattern : PATTERNS) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			if (pattern.endsWith("'Z'")) {
				// A literal Z means UTC.
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
			}
			try {
				return format.parse(trimmed);
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}
}
