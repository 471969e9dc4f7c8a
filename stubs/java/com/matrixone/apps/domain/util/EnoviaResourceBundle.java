// Stand-in for the host platform's resource bundle helper: plain .properties bundles on the
// class path; a missing key answers the key itself. The host's own labels (states, attributes,
// ranges) come from the stand-in's emxFrameworkStringResource bundle.
package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import matrix.db.Context;
import matrix.util.StringList;

public final class EnoviaResourceBundle {
	private static final String FRAMEWORK = "emxFrameworkStringResource";

	private EnoviaResourceBundle() {
	}

	public static String getProperty(Context context, String bundle, Locale locale, String key) {
		try {
			return ResourceBundle.getBundle(bundle, locale == null ? Locale.ENGLISH : locale).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	public static String getStateI18NString(Context context, String policy, String state, String language)
			throws Exception {
		String key = "emxFramework.State." + policy.replace(' ', '_') + "." + state.replace(' ', '_');
		String label = getProperty(context, FRAMEWORK, new Locale(language), key);
		return label.equals(key) ? state : label;
	}

	public static String getAttributeI18NString(Context context, String attribute, String language) throws Exception {
		return getProperty(context, FRAMEWORK, new Locale(language), "emxFramework.Attribute." + attribute.replace(' ', '_'));
	}

	public static StringList getAttrRangeI18NStringList(Context context, String attribute, StringList values,
			String language) throws Exception {
		StringList labels = new StringList();
		for (String value : values)
			labels.add(getProperty(context, FRAMEWORK, new Locale(language),
					"emxFramework.Range." + attribute.replace(' ', '_') + "." + value.replace(' ', '_')));
		return labels;
	}
}
