/*
 * Exposes template operations as JSON responses: each public method wraps one call to the
 * Templates or Template model in a transaction opened with ContextUtil, commits on success and
 * returns Responses.ok with the result. Writes open the transaction with true and reads with
 * false, and reads also clear the context's client tasks after the commit. Any exception is logged
 * as SEVERE, the transaction is aborted and the caller gets Responses.error with
 * INTERNAL_SERVER_ERROR and the exception message, which create may extend.
 */
package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.apis.Templates;
import com.lanvebex.issues.models.Template;
import com.lanvebex.issues.utils.Parser;
import com.lanvebex.issues.utils.Responses;
import com.matrixone.apps.domain.util.ContextUtil;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class SERTemplates {
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");
	/**
	 * Created once with a null configuration map, so builders use default settings; every instance
	 * shares it for the physicalId and state responses.
	 */
	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

	public JsonObject create(Context context, JsonObject input) {
		try {

			JsonObject data = input.getJsonObject("data");
			JsonObject metadata = input.getJsonObject("metadata");
			// Only the data object goes through Parser; metadata is handed to the model unchanged.
			Map<String, Object> inputMap = Parser.getInputMapFromJSON(context, data);

			// Parsing runs before the transaction opens, so the transaction covers only the
			// template creation.
			ContextUtil.startTransaction(context, true);
			// Create template
			Templates template = new Templates(context);
			String tPhysicalId = template.create(context, inputMap, metadata);
			ContextUtil.commitTransaction(context);

			return Responses.ok(_builderFactory.createObjectBuilder().add("physicalId", tPhysicalId));
		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			String errMessage = e.getMessage();
			// The generic creation-error text is read in the context's locale, so the check below
			// matches only when the exception message uses that same text.
			String creationError = EnoviaResourceBundle.getProperty(context, "emxFrameworkStringResource", context.getLocale(), "emxFramework.Error.CreatingObjectType");
			if (errMessage != null && errMessage.contains(creationError)) {
				// When the message contains that text, the issue-creation hint from the English
				// bundle is appended to the end of the message with no separator; a null message
				// skips the check and is returned as is.
				errMessage += EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", new Locale("en"), "issue.error.createissue");
			}
			ContextUtil.abortTransaction(context);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, errMessage, "");
		}
	}

	public JsonObject getTemplates(Context context) {
		try {
			ContextUtil.startTransaction(context, false);
			Map<String, Object> settings = new HashMap<>();
			// Unlike getTemplatesAttributes, onlyids is false here; the other two settings match
			// that method.
			settings.put("onlyids", false);
			settings.put("indexed", "realtime");
			settings.put("output", "default");
			ArrayList<String> selectables = new ArrayList<>();
			// The two selectables fetch the template's JSON details attribute and the id of the
			// object on the from side of its incoming Classified Item connection.
			selectables.add("attribute[Issue Template Json Details]");
			selectables.add("to[Classified Item].from.id");
			settings.put("selectable", selectables);
			Templates templateService = new Templates(context);
			JsonArrayBuilder aTemplates = templateService.getTemplates(context, settings);
			ContextUtil.commitTransaction(context);
			context.clearClientTasks();
			
			return Responses.ok(aTemplates);
		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			ContextUtil.abortTransaction(context);
			
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
	}

	/**
	 * Returns ids only (onlyids true). Optional data.attribute is an array of objects, and each
	 * "selectable" name is wrapped, e.g. {"selectable":"Severity"} becomes "attribute[Severity]".
	 * Entries without the key are skipped. A non-object entry throws and comes back as a 500. A null
	 * data lists the templates without extra attributes.
	 */
	public JsonObject getTemplatesAttributes(Context context, JsonObject data) {
		try {
			ContextUtil.startTransaction(context, false);
			Map<String, Object> settings = new HashMap<>();
			settings.put("onlyids", true);
			settings.put("indexed", "realtime");
			settings.put("output", "default");

			if (data != null && data.containsKey("attribute")) {
				ArrayList<String> selectables = new ArrayList<>();
				JsonArray aSelectables = data.getJsonArray("attribute");
				for (int i = 0; i < aSelectables.size(); i++) {
					JsonObject oSelectable = aSelectables.getJsonObject(i);
					if (oSelectable.containsKey("selectable")) {
						// getString throws ClassCastException when the value is not a JSON string,
						// e.g. {"selectable":3}, and the request ends as a 500.
						selectables.add("attribute[" + oSelectable.getString("selectable") + "]");
					}
                }
				
				// An empty array, or one whose entries all lack the key, leaves selectable unset
				// instead of putting an empty list, so the call behaves like the no-data case.
				if (!selectables.isEmpty()) {
					settings.put("selectable", selectables);
				}
			}
			Templates templateService = new Templates(context);
			JsonArrayBuilder aTemplates = templateService.getTemplates(context, settings);
			ContextUtil.commitTransaction(context);
			context.clearClientTasks();
			
			return Responses.ok(aTemplates);
		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			ContextUtil.abortTransaction(context);
			
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
	}

	public JsonObject retrieve(Context context, String tPhysicalId) {
		try {
			ContextUtil.startTransaction(context, false);
			Templates template = new Templates(context);
			Map<String, Object> mTemplateAttributes = template.getTemplate(context, tPhysicalId);
			ContextUtil.commitTransaction(context);
			context.clearClientTasks();
			// The attribute map is converted to JSON only after the transaction has committed and
			// the client tasks are cleared.
			JsonObject outputJSON = Parser.getOutputJSONFromAttributes(context, mTemplateAttributes).build();
			
			return Responses.ok(outputJSON);
		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			ContextUtil.abortTransaction(context);
			
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
	}

	public JsonObject edit(Context context, String tPhysicalId, JsonObject input) {
		try {
			Template template = new Template(context, tPhysicalId);
			ContextUtil.startTransaction(context, true);

			JsonObject data = input.getJsonObject("data");
			JsonObject metadata = input.getJsonObject("metadata");
			Map<String, ?> inputMap = Parser.getInputMapFromJSON(context, data);

			// Edit Template
			String tId = template.update(context, tPhysicalId, inputMap, metadata, false);
			ContextUtil.commitTransaction(context);

			// The response carries the id returned by update, not the tPhysicalId passed in.
			return Responses.ok(_builderFactory.createObjectBuilder().add("physicalId", tId));
		} catch (Exception e) {
			_logger.log(Level.SEVERE, e.getMessage(), e);
			ContextUtil.abortTransaction(context);
			
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
	}
	
	public JsonObject promote(Context context, String tPhysicalId) {
		try {
		Template template = new Template(context, tPhysicalId);
		ContextUtil.startTransaction(context, true);
		
		JsonObjectBuilder oBuilder = _builderFactory.createObjectBuilder();
		oBuilder.add("physicalId", tPhysicalId);
		// The target state is always RELEASED whatever the template's current state; the response
		// reports the state string changeMaturity returns.
		oBuilder.add("state", "RELEASED");
		
		String tState = template.changeMaturity(context, oBuilder.build());
		ContextUtil.commitTransaction(context);
		return Responses.ok(_builderFactory.createObjectBuilder().add("state", tState));
	} catch (Exception e) {
		_logger.log(Level.SEVERE, e.getMessage(), e);
		ContextUtil.abortTransaction(context);
		
		return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
	}
	}

	public JsonObject changeOwner(Context context, String tPhysicalId, JsonObject input) {
		try {
		Template template = new Template(context, tPhysicalId);
		ContextUtil.startTransaction(context, true);
		
		// Unlike create and edit, the whole input is parsed, not an input.data member.
		Map<String, Object> inputMap = Parser.getInputMapFromJSON(context, input);
		template.changeOwner(context, tPhysicalId, inputMap);
		ContextUtil.commitTransaction(context);
		return Responses.ok(_builderFactory.createObjectBuilder().add("physicalId", tPhysicalId));
		} catch (Exception e) {
		_logger.log(Level.SEVERE, e.getMessage(), e);
		ContextUtil.abortTransaction(context);
		
		return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
	    }
    }

	public JsonObject deleteDocument(Context context, String tPhysicalId) {
		try {
		Templates templates = new Templates(context);
		ContextUtil.startTransaction(context, true);
		templates.deleteDocument(context, tPhysicalId);
		ContextUtil.commitTransaction(context);
		// The response echoes the given physicalId; nothing from the deletion itself is returned.
		return Responses.ok(_builderFactory.createObjectBuilder().add("physicalId", tPhysicalId));
		} catch (Exception e) {
		_logger.log(Level.SEVERE, e.getMessage(), e);
		ContextUtil.abortTransaction(context);
		return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
		}
	}
}
