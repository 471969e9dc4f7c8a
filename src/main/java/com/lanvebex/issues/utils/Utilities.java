/*
 * Static helpers for the issue code. They convert dates between the MQL format, a GMT text form
 * and the session's short locale date, and they split multi-value attribute text. They also build
 * person and group maps that share the keys "fullName", "firstName", "lastName", "user" and
 * "type", with the group map adding "uri". The session time zone of the given context sets the
 * local side of each date conversion.
 */
package com.lanvebex.issues.utils;

import com.lanvebex.issues.apis.Custom;
import com.lanvebex.issues.apis.SpecializationType;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.eMatrixDateFormat;
import com.matrixone.apps.framework.ui.UIUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import matrix.db.Context;
import matrix.util.StringList;

public class Utilities {
	
	public static final String SPACE_CHARACTER = " ";
	/**
	 * Writes the offset as a literal 'Z', so it only fits values already moved to GMT, as
	 * convertMQLDateToGMT does; the formatter is immutable, so one static instance serves every
	 * call.
	 */
	private static final DateTimeFormatter dateTimeFormatterAsGMT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	public static String getCurrentFormattedDate(Context context, Locale locale) {
		TimeZone tZone = TimeZone.getTimeZone(context.getSession().getTimezone());
		Date currentDate = Calendar.getInstance().getTime();
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, locale);
		df.setTimeZone(tZone);
		// The short locale pattern may use slashes; each one becomes a dash.
		String formattedDate = df.format(currentDate).replaceAll("\\/", "-");
		return formattedDate;
	}
	
	public static StringList getMultiValueList(String multipleValues) {
		if (UIUtil.isNullOrEmpty(multipleValues)) {
			return new StringList();
		}
		final StringList values = new StringList();
		int start = 0, end = 0;
		// Values are separated by the BEL character (code 7). For "a\007b" the loop adds "a" and
		// the tail adds "b". For "a\007" the tail adds an empty string, so a trailing separator
		// gives an empty last element. Text with no separator comes back as a one-element list.
		end = multipleValues.indexOf('\007', start);
		while (end >= 0) {
			values.addElement(multipleValues.substring(start, end));
			start = end + 1;
			end = multipleValues.indexOf('\007', start);
		}
		values.addElement(start > 0 ? multipleValues.substring(start) : multipleValues);
		return values;
	}

	public static String convertMQLDateToGMT(Context context, String mqlDate) {
		String gmtDate = "";

		if (mqlDate != null && mqlDate.isEmpty() == false) {
			ZoneId tzo = TimeZone.getTimeZone(context.getSession().getTimezone()).toZoneId();
			// The parsed instant is first shown in the session zone and then moved to GMT; only
			// the GMT form is formatted.
			LocalDateTime eventLocalDate = LocalDateTime.ofInstant(eMatrixDateFormat.getJavaDate(mqlDate).toInstant(),
					tzo);
			ZonedDateTime zonedDateTimeEvent = eventLocalDate.atZone(tzo);
			ZonedDateTime datetimeInGMT = zonedDateTimeEvent.withZoneSameInstant(ZoneId.of("GMT"));

			gmtDate = Utilities.dateTimeFormatterAsGMT.format(datetimeInGMT);
		}

		return gmtDate;
	}

	public static String convertGMTDateToLocale(Context context, String gmtDate) throws ParseException {
		TimeZone tZone = TimeZone.getTimeZone(context.getSession().getTimezone());
		// Only the date is kept, because the SHORT date format drops the time. The day is the one
		// seen in the session time zone, which can differ from the GMT day of the input.
		DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, context.getLocale());
		df.setTimeZone(tZone);

		DateFormat inputDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// The 'Z' is matched as plain text, so the value is read in GMT explicitly. Text in any
		// other shape throws ParseException.
		inputDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));

		return df.format(inputDateFormat.parse(gmtDate));
	}

	public static StringList convertObjToStringList(Context context, Object argObj) throws FrameworkException {
		StringList strList = new StringList();

		try {
			if (argObj != null) {
				if (argObj instanceof StringList) {
					// The given list itself is returned, not a copy, so changes to the result
					// change the caller's list; null or any other type gives an empty list.
					strList = (StringList) argObj;
				}
				else if (argObj instanceof String) {
					strList.add((String) argObj);
				}
			}
		}
		catch (Exception e) {
			throw new FrameworkException(e.getMessage());
		}

		return strList;
	}
	
	/**
	 * Get user informations
	 * 
	 * @param context
	 * @param user user name
	 * @throws Exception If operation fails
	 */
	public static Map<String, String> getPersonInfo(Context context, String user) throws Exception {
		Map<String, String> mapPersonDetails = new HashMap<String, String>();
		if (UIUtil.isNullOrEmpty(user) == false) {
			String fullName = PersonUtil.getFullName(context, user); 
			// The last space-separated token becomes lastName and the others are joined into
			// firstName, each followed by a space: "Ann Marie Lee" gives firstName "Ann Marie "
			// and lastName "Lee", while a one-word name leaves firstName empty.
			String[] parts = fullName.split(SPACE_CHARACTER);
			String firstName = "";
			String lastName = "";
			for (int i = 0; i < parts.length; i++) {
				if (i == parts.length - 1) {
					lastName = parts[parts.length - 1];
				}
				else {
					firstName += parts[i] + SPACE_CHARACTER;
				}
			}
			mapPersonDetails.put("fullName", fullName);
			mapPersonDetails.put("firstName", firstName);
			mapPersonDetails.put("lastName", lastName);
			mapPersonDetails.put("user", user);
			mapPersonDetails.put("type", "person");
		}
		return mapPersonDetails;
	}

	/**
	 * Get group informations
	 * 
	 * @param context
	 * @param groupNode group attributes
	 * @throws Exception If operation fails
	 */
	public static Map<String, String> getGroupInfo(Context context, Map<String, String> groupNode) throws Exception {
		Map<String, String> mapPersonDetails = new HashMap<String, String>();
		// Without a non-empty physicalId the map stays empty; otherwise that id is stored under
		// "user", so callers read the same keys as for a person.
		if (groupNode.containsKey("physicalId") && UIUtil.isNullOrEmpty(groupNode.get("physicalId")) == false) {
			String fullName = groupNode.get("title");
			mapPersonDetails.put("fullName", fullName);
			mapPersonDetails.put("firstName", "");
			mapPersonDetails.put("lastName", "");
			mapPersonDetails.put("uri", groupNode.get("uri"));
			mapPersonDetails.put("user", groupNode.get("physicalId"));
			mapPersonDetails.put("type", "group");
		}
		return mapPersonDetails;
	}
	 
	/**
	 * Creates a God for the context and calls its rise.
	 * 
	 * @param context
	 * @throws Exception If operation fails
	 */
	public static God rise(Context context) throws Exception {
		God god = new God(context);
		god.rise(context);
		return god; 
	}

	/**
	 * This method clears the Custom and SpecializationType caches
	 * @param context user context
	 */
	public static void clearCache(Context context) {

		Custom.reset();
		SpecializationType.reset();
	}
}
