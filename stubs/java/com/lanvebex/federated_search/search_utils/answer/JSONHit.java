// Stand-in for the host platform's federated-search hit (one fetched resource); the real one cannot be had.
package com.lanvebex.federated_search.search_utils.answer;

import java.util.ArrayList;
import java.util.List;

/**
 * One fetched resource: its attributes as (name, value, format) triples.
 */
public class JSONHit {

	public List<HitAttribute> attributes = new ArrayList<>();

	/**
	 * One attribute of a hit. Name, value and format are never null.
	 */
	public static class HitAttribute {

		private final String name;
		private final String value;
		private final String format;

		public HitAttribute(String name, String value, String format) {
			this.name = name;
			this.value = value;
			this.format = format;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public String getFormat() {
			return format;
		}
	}
}
