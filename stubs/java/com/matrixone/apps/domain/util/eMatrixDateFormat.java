// Stand-in for the host platform's date formats: the stored format, plus lenient parsing of
// date-only, ISO-8601 and epoch-millisecond input.
package com.matrixone.apps.domain.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

import matrix.db.Store;

public final class eMatrixDateFormat {
	private eMatrixDateFormat() {
	}

	public static String getEMatrixDateFormat() {
		return Store.DATE_FORMAT;
	}

	public static String getInputDateFormat() throws Exception {
		return Store.DATE_FORMAT;
	}

	public static Date getJavaDate(String text) {
		String value = text.trim();
		for (String pattern : new String[] { Store.DATE_FORMAT, "MM/dd/yyyy" }) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(value);
			} catch (ParseException e) {
				// try the next form
			}
		}
		try {
			return Date.from(Instant.parse(value));
		} catch (RuntimeException e) {
			return new Date(Long.parseLong(value));
		}
	}
}
