/*
 * Turns the custom attribute descriptions supplied by Custom into a JSON array for a client, one
 * object per attribute with a fixed set of keys. The optional comma-separated name list is split
 * and passed to Custom to limit the lookup. Each entry is normalized: missing or null values
 * become empty strings, "mandatory" defaults to "false", "path" falls back to the attribute name,
 * and an empty title is replaced by a localized label. Any exception is logged and becomes an
 * internal-server-error response.
 */
package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.apis.Custom;
import com.lanvebex.issues.utils.Responses;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

/**
 * The Class SERCustom.
 */
public class SERCustom {
	
	/** The logger. */
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");
	
	/** The builder factory. */
	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);
	
	/**
	 * Retrieve custom attributes.
	 *
	 * @param context the context
	 * @param selectAttribute the comma separated attribute names
	 * @return the json object
	 */
	public JsonObject retrieveCustomAttributes(Context context, String selectAttribute) {
		
		try {
		
			// Stays null for a null or empty selection, and that null is passed on to Custom as
			// is.
			String attributes[] = null;
			if (null != selectAttribute && !selectAttribute.isEmpty()) {
				// split keeps inner empty entries and does not trim, so "a,,b" gives three names
				// including "" and "a, b" gives " b"; trailing commas are dropped, so "a,b," gives
				// two names.
				attributes = selectAttribute.split(",");
			}
		
			Custom custom = new Custom(context, attributes);
			
			JsonArrayBuilder attributesBuilder = _builderFactory.createArrayBuilder();
			
			for (Map attribute : custom.getCustomAttributes(context, attributes).values()) {
					
				JsonObjectBuilder attributeBuilder = Json.createObjectBuilder();
				// Map values are cast to String, so a non-string value throws ClassCastException
				// and the whole call returns an error instead of a partial list.
				String name = (String) attribute.get("name");
				name = name != null ? name : "";
				attributeBuilder.add("name", name);
				String title = (String) attribute.get("title");
				title = title != null ? title : "";
				// An empty title is looked up through getNLSValue with the attribute name and
				// owner, and the result is written back into the entry map itself before being
				// read out below.
				if (title.equals(null) || "".equals(title)) {
					String owner = "";
					if (attribute.containsKey("owner")) {
						owner = (String) attribute.get("owner");
						owner = owner != null ? owner : "";
					}
					attribute.put("title", custom.getNLSValue(context, (String) attribute.get("name"), owner));
				}
				attributeBuilder.add("title", (String) attribute.get("title"));
				// Unlike most keys, type gets no empty-string default; Jakarta JSON's add rejects
				// a null String with NullPointerException, so an attribute without a type fails
				// the whole call.
				attributeBuilder.add("type", (String) attribute.get("type"));
				if (attribute.containsKey("path")) {
					String path = (String) attribute.get("path");
					path = path != null ? path : "";
					attributeBuilder.add("path", path);
				} else {
					attributeBuilder.add("path", (String) attribute.get("name"));
				}
				if (attribute.containsKey("mandatory")) {
					String mandatory = (String) attribute.get("mandatory");
					mandatory = mandatory != null ? mandatory : "";
					attributeBuilder.add("mandatory", mandatory);
				} else {
					attributeBuilder.add("mandatory", "false");
				}
				if (attribute.containsKey("uiaccess")) {
					String uiaccess = (String) attribute.get("uiaccess");
					uiaccess = uiaccess != null ? uiaccess : "";
					// The map key "uiaccess" is published under the differently cased JSON key
					// "UIAccess".
					attributeBuilder.add("UIAccess", uiaccess);
				} else {
					attributeBuilder.add("UIAccess", "");
				}			
				if (attribute.containsKey("defaults")) {
					String defaults = (String) attribute.get("defaults");
					defaults = defaults != null ? defaults : "";
					attributeBuilder.add("defaults", defaults);
				} else {
					attributeBuilder.add("defaults", "");
				}
				if (attribute.containsKey("NLSDefaults")) {			
					String defaults = (String) attribute.get("NLSDefaults");
					defaults = defaults != null ? defaults : "";
					attributeBuilder.add("NLSDefaults", defaults);
				} else {
					attributeBuilder.add("NLSDefaults", "");
				}

				if (attribute.containsKey("range")) {			
					String range = (String) attribute.get("range");
					range = range != null ? range : "";
					attributeBuilder.add("range", range);
				} else {
					attributeBuilder.add("range", "");
				}
				
	
				if (attribute.containsKey("NLSRange")) {			
					String range = (String) attribute.get("NLSRange");
					range = range != null ? range : "";
					attributeBuilder.add("NLSRange", range);
				} else {
					attributeBuilder.add("NLSRange", "");
				}
	
				if (attribute.containsKey("valuetype")) {			
					String valuetype = (String) attribute.get("valuetype");
					valuetype = valuetype != null ? valuetype : "";
					attributeBuilder.add("valuetype", valuetype);
				} else {
					attributeBuilder.add("valuetype", "");
				}
				
				if (attribute.containsKey("multiline")) {			
					String multiline = (String) attribute.get("multiline");
					multiline = multiline != null ? multiline : "";
					attributeBuilder.add("multiline", multiline);
				} else {
					attributeBuilder.add("multiline", "");
				}
				
				attributesBuilder.add(attributeBuilder);
	
			}
		
			// Entries follow the iteration order of the map returned by getCustomAttributes.
			return Responses.ok(attributesBuilder);
		
		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
	}
}
