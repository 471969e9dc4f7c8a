// Stand-in for the host platform's session information: time zone and language.
package matrix.db;

import java.util.Locale;
import java.util.TimeZone;

public class Session {
	private final Locale locale;

	Session(Locale locale) {
		this.locale = locale;
	}

	public String getTimezone() {
		return TimeZone.getDefault().getID();
	}

	public Locale getLocale() {
		return locale;
	}

	public String getLanguage() {
		return locale.getLanguage();
	}
}
