/*
 * Reads and writes the configuration and host settings routes over HTTP, reads the maturity
 * graphs, and checks the error statuses for an unknown path and for a body that is not JSON.
 */
package com.lanvebex.issues;

import static com.lanvebex.issues.TestServer.json;
import static com.lanvebex.issues.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import jakarta.json.JsonObject;

/** The jobs that need only the bundles and the host's settings. */
class SettingsTest {

	@Test
	void configurationIsReadAndChanged() throws Exception {
		JsonObject routes = json("GET", "/configuration", null).getJsonObject("body").getJsonObject("routes");
		// Five route states are configured, and Create starts as INACTIVE.
		assertEquals(5, routes.size());
		assertEquals("INACTIVE", routes.getJsonObject("Create").getString("status"));
		assertEquals("OWNER", routes.getJsonObject("Review").getString("suffrage"));

		// An unknown field and an unknown state are ignored rather than refused: the answer
		// succeeds, Create becomes ACTIVE, and the count stays at five.
		JsonObject answer = json("PUT", "/configuration",
				"{\"routes\":{\"Create\":{\"status\":\"ACTIVE\",\"unknown\":\"x\"},\"Nowhere\":{\"status\":\"ACTIVE\"}}}");
		assertTrue(answer.getBoolean("success"));
		routes = json("GET", "/configuration", null).getJsonObject("body").getJsonObject("routes");
		assertEquals("ACTIVE", routes.getJsonObject("Create").getString("status"));
		assertEquals(5, routes.size());
		// Puts Create back to INACTIVE so that other tests and reruns see the starting value; this
		// step is skipped if an assertion above fails.
		json("PUT", "/configuration", "{\"routes\":{\"Create\":{\"status\":\"INACTIVE\"}}}");
	}

	@Test
	void maturityGraphsListTheStatesWithTheirLabels() throws Exception {
		JsonObject body = json("GET", "/maturityGraph", null).getJsonObject("body");
		// The graphs are checked as text, so only the presence of the state names counts, not
		// their order.
		String issues = body.get("maturityGraph").toString();
		for (String state : new String[] { "Create", "Assign", "Active", "In Review", "Closed" })
			assertTrue(issues.contains("\"" + state + "\""), issues);
		String templates = body.get("templateMaturityGraph").toString();
		assertTrue(templates.contains("PRIVATE") && templates.contains("Released"), templates);
	}

	@Test
	void settingsComeFromTheHost() throws Exception {
		assertEquals("Enabled", json("GET", "/getIssueApproval", null).getJsonObject("body").getString("ApprovalProcess"));
		JsonObject settings = json("GET", "/getServerSettings", null).getJsonObject("body");
		assertTrue(settings.getBoolean("IssueCreationByPLMNew"));
		assertTrue(settings.getBoolean("IssueNewTemplate"));
	}

	@Test
	void unknownPathsAndBadBodiesAreRefused() throws Exception {
		assertEquals(404, send("GET", "/no/such/path/here", null).statusCode());
		// A body that is not JSON answers 400, and the error body repeats the code as a string.
		var answer = send("PUT", "/configuration", "not json");
		assertEquals(400, answer.statusCode());
		assertEquals("400", TestServer.parse(answer.body()).getString("code"));
	}
}
