// Stand-in for the host platform's JSON array.
package com.matrixone.json;

import java.util.ArrayList;
import java.util.List;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

public class JSONArray {
	private final List<Object> values = new ArrayList<>();

	public JSONArray() {
	}

	public JSONArray put(Object value) {
		values.add(value);
		return this;
	}

	public int length() {
		return values.size();
	}

	public JSONObject getJSONObject(int index) {
		return (JSONObject) values.get(index);
	}

	@Override
	public String toString() {
		return unwrap(this).toString();
	}

	static Object wrap(JsonValue value) {
		if (value instanceof JsonObject)
			return new JSONObject((JsonObject) value);
		if (value instanceof JsonArray) {
			JSONArray array = new JSONArray();
			((JsonArray) value).forEach(item -> array.put(wrap(item)));
			return array;
		}
		return JSONObject.text(value);
	}

	static JsonValue unwrap(Object value) {
		if (value instanceof JSONObject)
			return ((JSONObject) value).toJson();
		if (value instanceof JSONArray) {
			var builder = Json.createArrayBuilder();
			((JSONArray) value).values.forEach(item -> builder.add(unwrap(item)));
			return builder.build();
		}
		// Numbers and booleans are written as JSON strings, so put(5) prints ["5"], where the
		// platform's array prints [5].
		return Json.createValue(String.valueOf(value));
	}
}
