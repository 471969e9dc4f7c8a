/*
 * Checks the issue list endpoints: the older list driven by query flags and the query engine list,
 * reached either through version 2.0 or the filtered POST. It also covers class ids and the batch
 * endpoint. The three shared issues are created once before all tests, so every test sees them
 * together with anything earlier tests added. Assertions mostly go through list(), which demands
 * 200 and indexes the answer by physical id. They also use listsOnlyOpenOnes(), which requires the
 * two open issues to be listed and the closed one to be left out.
 */
package com.lanvebex.issues;

import static com.lanvebex.issues.TestServer.json;
import static com.lanvebex.issues.TestServer.parse;
import static com.lanvebex.issues.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import matrix.db.Store;

/** The issue lists (older and query engine), class ids and the batch. */
class IssueListsTest {
	/** Owned by login1; login1 only assigned (directly and through quality-team); owned by login1 and closed. */
	static String owned, assigned, closed;

	/**
	 * Runs once for the class. Because the tests share these issues and add links and people to
	 * them, the checks test membership rather than exact list sizes.
	 */
	@BeforeAll
	static void createIssues() throws Exception {
		owned = create("login1", "{\"title\":\"Owned\",\"reportingOrganization\":\"Company Name\","
				+ "\"assignees\":[{\"user\":\"login2\",\"type\":\"person\"}]}");
		assigned = create("login2", "{\"title\":\"Assigned\",\"reportingOrganization\":\"Company Name\",\"assignees\":"
				+ "[{\"user\":\"login1\",\"type\":\"person\"},{\"user\":\"uuid:quality-team\",\"type\":\"group\"}]}");
		closed = create("login1", "{\"title\":\"Closed\",\"reportingOrganization\":\"Company Name\","
				+ "\"assignees\":[{\"user\":\"login2\",\"type\":\"person\"}]}");
		// Closing must answer 200; otherwise the closed issue would still be listed as open and
		// every membership check would fail.
		assertEquals(200, send("PUT", "/" + closed + "/closure", "{}").statusCode());
	}

	/**
	 * Creates the issue as the given user and answers its physical id, without checking the
	 * status.
	 */
	private static String create(String user, String body) throws Exception {
		return parse(send(user, "POST", "", body).body()).getJsonObject("body").getString("physicalId");
	}

	/** The listed issues by physical id. */
	private static Map<String, JsonObject> list(HttpResponse<String> response) {
		// The body is shown on failure. The issues come from the answer's body array and are keyed
		// by physical id, so a repeated id keeps its last entry.
		assertEquals(200, response.statusCode(), response.body());
		Map<String, JsonObject> issues = new HashMap<>();
		for (JsonObject issue : parse(response.body()).getJsonArray("body").getValuesAs(JsonObject.class))
			issues.put(issue.getString("physicalId"), issue);
		return issues;
	}

	private static boolean listsOnlyOpenOnes(Map<String, JsonObject> issues) {
		// True only when both open issues are listed and the closed one is not.
		return issues.containsKey(owned) && issues.containsKey(assigned) && !issues.containsKey(closed);
	}

	@Test
	void theOlderListFollowsItsFlags() throws Exception {
		// With no flags, both open issues are listed and the closed one is left out.
		Map<String, JsonObject> issues = list(send("GET", "", null));
		assertTrue(listsOnlyOpenOnes(issues), issues.keySet().toString());
		assertEquals("Assigned", issues.get(assigned).getString("title"));
		assertEquals("login1", issues.get(owned).getJsonObject("owner").getString("user"));
		// closed=true adds closed issues to the list.
		assertTrue(list(send("GET", "?closed=true", null)).containsKey(closed));
		// With owned and assigned off and reported on, the default user still sees both open
		// issues. login3, with the same flags, does not see the owned one.
		assertTrue(listsOnlyOpenOnes(list(send("GET", "?owned=false&assigned=false&reported=true", null))));
		assertFalse(list(send("login3", "GET", "?owned=false&assigned=false&reported=true", null)).containsKey(owned));
		// onlyids=true still lists the same set of issues.
		assertTrue(listsOnlyOpenOnes(list(send("GET", "?onlyids=true", null))));
	}

	@Test
	void theQueryEngineListsTheSameIssues() throws Exception {
		// version=2.0 selects the query engine, which must list the same open issues and carry the
		// fields checked below.
		Map<String, JsonObject> issues = list(send("GET", "?version=2.0", null));
		assertTrue(listsOnlyOpenOnes(issues), issues.keySet().toString());
		JsonObject issue = issues.get(assigned);
		assertEquals("Assigned", issue.getString("title"));
		assertEquals("Create", issue.getString("state"));
		assertEquals("login2", issue.getJsonObject("owner").getString("user"));
		assertEquals("Low", issue.getString("priority"));
		assertEquals("Company Name", issue.getString("reportingOrganization"));
		// Assignees come back in assignment order: the person by login and the group by its title.
		assertEquals("[login1, Quality Team]", issue.getJsonArray("assignees").getValuesAs(JsonObject.class).stream()
				.map(a -> a.getString("user")).toList().toString());
		// modified is a UTC instant with exactly three fraction digits and a trailing Z.
		assertTrue(issue.getString("modified").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
		// A filtered POST with no body lists the same open issues as the unfiltered list.
		assertTrue(listsOnlyOpenOnes(list(send("POST", "/filtered", null))));

		// physicalIds narrows the answer to that one issue, and the issue answers indexed false.
		Map<String, JsonObject> one = list(send("POST", "/filtered", "{\"physicalIds\":[\"" + assigned + "\"],\"indexed\":false}"));
		assertEquals(1, one.size());
		assertFalse(one.get(assigned).getBoolean("indexed"));

		// Attribute output with the Priority selectable trims each issue to four keys: attribute,
		// name, physicalId and type.
		issue = list(send("POST", "/filtered", "{\"output\":\"attribute\",\"attribute\":[{\"selectable\":\"Priority\"}]}"))
				.get(owned);
		assertEquals("[attribute, name, physicalId, type]", issue.keySet().stream().sorted().toList().toString());
	}

	@Test
	void aMalformedFilterAnswers400() throws Exception {
		// The body stops mid-object, so it cannot be parsed. The answer is 400, with code given as
		// the string "400".
		HttpResponse<String> response = send("POST", "/filtered", "{\"indexed\":");
		assertEquals(400, response.statusCode());
		assertEquals("400", parse(response.body()).getString("code"));
	}

	@Test
	void classIdsAreListedWithTheIssues() throws Exception {
		// Classifies the owned issue directly in the store. The issue's to[Classified
		// Item].from.id selectable must then give that class's id.
		Store store = Store.get();
		Store.Obj quality = store.findByTypeName("General Class / Quality Class");
		store.connect(null, "Classified Item", quality, store.object(owned));
		Map<String, JsonObject> issues = list(send("GET", "/classification/getclassids", null));
		assertTrue(listsOnlyOpenOnes(issues), issues.keySet().toString());
		assertEquals("[{\"to[Classified Item].from.id\":\"" + quality.id + "\"}]",
				issues.get(owned).getJsonArray("attribute").toString());
		// An unclassified issue still answers one attribute entry, with an empty value.
		assertEquals("", issues.get(assigned).getJsonArray("attribute").getJsonObject(0).getString("to[Classified Item].from.id"));
	}

	@Test
	void aBatchAnswersEveryResultAndAppliesTheChanges() throws Exception {
		// Two sub-requests: a read of the owned issue and a people change adding login3 as
		// contributor. Both results report success, and the change is still there afterward.
		HttpResponse<String> response = send("POST", "/batch", "{\"requests\":[{\"method\":\"GET\",\"url\":\"resources/issues/"
				+ owned + "\"},{\"method\":\"PUT\",\"url\":\"resources/issues/" + owned
				+ "/people\",\"body\":{\"contributors\":[{\"user\":\"login3\"}]}}]}");
		assertEquals(200, response.statusCode(), response.body());
		JsonArray results = parse(response.body()).getJsonArray("results");
		assertTrue(results.getJsonObject(0).getBoolean("success") && results.getJsonObject(1).getBoolean("success"));
		assertEquals("Owned", results.getJsonObject(0).getJsonObject("body").getString("title"));
		assertEquals("login3", json("GET", "/" + owned + "/people", null).getJsonObject("body").getJsonArray("contributors")
				.getJsonObject(0).getString("user"));
	}

	@Test
	void aFailedBatchUndoesTheOtherChanges() throws Exception {
		// Runs twice, once with the change before a failing read and once after it. This checks
		// the undo both when the failure comes last and when it comes first.
		for (String order : new String[] { "%1$s,%2$s", "%2$s,%1$s" }) {
			String change = "{\"method\":\"PUT\",\"url\":\"resources/issues/" + assigned
					+ "/people\",\"body\":{\"coOwners\":[{\"user\":\"login3\"}]}}";
			String failure = "{\"method\":\"GET\",\"url\":\"resources/issues/00000000000000000000000000000000/people\"}";
			// The positional %1$s and %2$s arguments let the order string swap the two
			// sub-requests.
			HttpResponse<String> response = send("POST", "/batch", "{\"requests\":[" + String.format(order, change, failure) + "]}");
			assertEquals(500, response.statusCode(), response.body());
			JsonObject answer = parse(response.body());
			assertFalse(answer.getBoolean("success"));
			JsonArray results = answer.getJsonArray("results");
			// The change's result is at index 0 when it came first and at 1 otherwise. It reports
			// success even though the whole batch answers 500 with success false.
			assertTrue(results.getJsonObject(order.startsWith("%1") ? 0 : 1).getBoolean("success"));
			assertFalse(results.getJsonObject(order.startsWith("%1") ? 1 : 0).getBoolean("success"));
			// The co-owner added by the change is undone, so the list is empty after each round.
			assertEquals(0, json("GET", "/" + assigned + "/people", null).getJsonObject("body").getJsonArray("coOwners").size());
		}
	}

	@Test
	void aBatchSkipsASubRequestItHasNoRouteFor() throws Exception {
		// The first URL has no route. It is left out of the results instead of being reported as a
		// failure, so the read's result is the only one.
		HttpResponse<String> response = send("POST", "/batch", "{\"requests\":[{\"method\":\"GET\",\"url\":\"resources/issues/"
				+ owned + "/where\"},{\"method\":\"GET\",\"url\":\"resources/issues/" + owned + "\"}]}");
		assertEquals(200, response.statusCode(), response.body());
		JsonArray results = parse(response.body()).getJsonArray("results");
		assertEquals(1, results.size());
		assertEquals("Owned", results.getJsonObject(0).getJsonObject("body").getString("title"));
	}

	@Test
	void aClosedIssueOfTheUsersGroupIsListedOnlyWithTheClosedOnes() throws Exception {
		// login2 creates an issue assigned only to the group and closes it.
		String groupClosed = create("login2", "{\"title\":\"Group closed\",\"reportingOrganization\":\"Company Name\","
				+ "\"assignees\":[{\"user\":\"uuid:quality-team\",\"type\":\"group\"}]}");
		assertEquals(200, send("login2", "PUT", "/" + groupClosed + "/closure", "{}").statusCode());
		// For the default user, this closed group issue is listed under assigned only once
		// closed=true is added.
		assertFalse(list(send("GET", "?owned=false&assigned=true", null)).containsKey(groupClosed));
		assertTrue(list(send("GET", "?owned=false&assigned=true&closed=true", null)).containsKey(groupClosed));
	}

	@Test
	void aTemplateAssignedToTheUserIsNotListedAsAnIssue() throws Exception {
		// A template created through the templates endpoint, with login2 and the group as
		// assignees.
		String template = parse(send("POST", "/templates", "{\"data\":{\"title\":\"x\",\"templateTitle\":\"Assigned template\","
				+ "\"reportingOrganization\":\"Company Name\",\"assignees\":[{\"user\":\"login2\",\"type\":\"person\"},"
				+ "{\"user\":\"uuid:quality-team\",\"type\":\"group\"}]},\"metadata\":{\"title\":\"Assigned template\"}}").body())
				.getJsonObject("body").getString("physicalId");
		// The template is listed as an assigned issue neither for login2, a direct assignee, nor
		// for login1.
		assertFalse(list(send("login2", "GET", "?owned=false&assigned=true", null)).containsKey(template));
		assertFalse(list(send("login1", "GET", "?owned=false&assigned=true", null)).containsKey(template));
	}
}
