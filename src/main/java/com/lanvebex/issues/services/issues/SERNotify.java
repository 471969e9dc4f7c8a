/*
 * Sends notifications for a new comment on an issue and for any users mentioned in it. The body is
 * turned into a parameter map by Parser, the issue is loaded from the physical id under "issue", a
 * comment notification is always sent, and a mention notification follows only when the "users"
 * string names at least one user.
 */
package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.models.Issue;
import com.lanvebex.issues.notifications.Notifications;
import com.lanvebex.issues.utils.Parser;
import com.lanvebex.issues.utils.Responses;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class SERNotify {
	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");
	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);


	public JsonObject notify(Context context,JsonObject body){
		try {
			Notifications notifications = new Notifications(context);
			Map<String,Object> parameterMap = Parser.getInputMapFromJSON(context, body);
			String issuePId = (String) parameterMap.get("issue");

			// get the issue from the issuePId
			Issue issue = new Issue(context, issuePId);

			// notify about the comment
			notifications.onComment(context, issue);

			// mentions
			String mentions = (String) parameterMap.get("users");

			// users is a comma-separated list; String.split drops trailing empty strings, so ","
			// yields no elements and ",bob" yields an empty first element, and in both cases no
			// mention is sent, while "ann,bob" notifies two users.
			if (mentions.length() > 0 ){
				String[] mentionsArray = mentions.split(",");
				if ((mentionsArray.length > 0 && mentionsArray[0].length() > 0))
					notifications.onMention(context, issue, new ArrayList<>(Arrays.asList(mentionsArray)));
			}
			
			
			return Responses.ok(Json.createBuilderFactory(null).createObjectBuilder().add("Notify","ok"));
		} catch (Exception e) {
			_logger.log(Level.SEVERE,e.getMessage(),e);
			return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(),"");
		}
	}
}
