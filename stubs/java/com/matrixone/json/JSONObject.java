// Stand-in for the host platform's JSON object (an ordered map whose text is valid JSON).
package com.matrixone.json;

import java.io.StringReader;
import java.util.LinkedHashMap;
import java.util.Map;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

public class JSONObject {
	private final Map<String, Object> values = new LinkedHashMap<>();

	public JSONObject() {
	}

	/** Parses JSON text; nested objects and arrays become JSONObject and JSONArray, other values text. */
	public JSONObject(String text) {
		this(Json.createReader(new StringReader(text)).readObject());
	}

	JSONObject(JsonObject json) {
		json.forEach((key, value) -> values.put(key, JSONArray.wrap(value)));
	}

	public JSONObject put(String key, Object value) {
		values.put(key, value);
		return this;
	}

	public Object get(String key) {
		return values.get(key);
	}

	public String getString(String key) {
		Object value = values.get(key);
		return value == null ? null : value.toString();
	}

	public boolean contains(String key) {
		return values.containsKey(key);
	}

	JsonValue toJson() {
		var builder = Json.createObjectBuilder();
		values.forEach((key, value) -> builder.add(key, JSONArray.unwrap(value)));
		return builder.build();
	}

	@Override
	public String toString() {
		return toJson().toString();
	}

	static Object text(JsonValue value) {
		return value instanceof JsonString ? ((JsonString) value).getString() : value.toString();
	}
}
