/*
 * Drives the issue lifecycle routes over HTTP through TestServer. Each test either creates its own
 * issue with create, assigned to login2, or looks up a seeded one by type, name and revision. It
 * then moves the issue with promotion, demotion, closure or reopener, or starts an approval route
 * with enableApproval and decides it through approval or rejection. The helpers only build URLs
 * and JSON bodies. Every check reads the result back with issue and routes, so it goes through the
 * same GET endpoints a client uses rather than trusting the write's own answer.
 */
package com.lanvebex.issues;

import static com.lanvebex.issues.TestServer.json;
import static com.lanvebex.issues.TestServer.parse;
import static com.lanvebex.issues.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import jakarta.json.JsonObject;
import matrix.db.Store;

/** Promotion, demotion, closure, reopening, approval routes, approval and rejection. */
class LifecycleRoutesTest {

	/** A new issue of the default person, assigned to login2. */
	private static String create(String title) throws Exception {
		// The title is spliced into the JSON raw, so it must not need JSON escaping; the tests
		// pass plain titles. The new issue's physicalId is taken from the body envelope of the
		// answer.
		return json("POST", "", "{\"title\":\"" + title + "\",\"reportingOrganization\":\"Company Name\","
				+ "\"assignees\":[{\"user\":\"login2\",\"type\":\"person\"}]}").getJsonObject("body").getString("physicalId");
	}

	/**
	 * Reads the issue back through GET /{id} and unwraps the body envelope that these answers
	 * carry.
	 */
	private static JsonObject issue(String id) throws Exception {
		return json("GET", "/" + id, null).getJsonObject("body");
	}

	/**
	 * Sends PUT to /{id}/promotion or /{id}/demotion with the target state, repeating the id in
	 * the body as physicalId. It returns the raw response so callers can also check error
	 * statuses.
	 */
	private static HttpResponse<String> move(String id, String way, String state) throws Exception {
		return send("PUT", "/" + id + "/" + way, "{\"physicalId\":\"" + id + "\",\"state\":\"" + state + "\"}");
	}

	/**
	 * Sends GET /{id}/routes. As the tests read it, the body holds a current object, which is
	 * empty when no route runs, and a history array of finished routes.
	 */
	private static JsonObject routes(String id) throws Exception {
		return json("GET", "/" + id + "/routes", null).getJsonObject("body");
	}

	/**
	 * Signs in as the given user. Approving puts a comment and rejecting puts a reason; for
	 * example, approval("login2", id, false, "x") sends {"reason":"x"} to /{id}/routes/rejection.
	 */
	private static HttpResponse<String> approval(String user, String id, boolean approve, String text) throws Exception {
		return send(user, "PUT", "/" + id + "/routes/" + (approve ? "approval" : "rejection"),
				"{\"" + (approve ? "comment" : "reason") + "\":\"" + text + "\"}");
	}

	@Test
	void promotionMovesTheIssueAndFillsItsDates() throws Exception {
		String id = create("Promote me");
		// The promotion answer carries the new state in its body, and a fresh GET confirms it was
		// stored. Promoting to Assign also leaves estimatedStartDate non-empty.
		assertEquals("Assign", parse(move(id, "promotion", "Assign").body()).getJsonObject("body").getString("state"));
		assertEquals("Assign", issue(id).getString("state"));
		assertFalse(issue(id).getString("estimatedStartDate").isEmpty());
	}

	@Test
	void promotionToAStateTheIssueHasNotIsAnError() throws Exception {
		// A state the issue cannot reach answers 500 rather than a 4xx, and the message names that
		// state.
		HttpResponse<String> response = move(create("Nowhere to go"), "promotion", "Nowhere");
		assertEquals(500, response.statusCode());
		assertTrue(response.body().contains("Nowhere"), response.body());
	}

	@Test
	void demotionMovesTheIssueBack() throws Exception {
		String id = create("Demote me");
		// Promotes first so there is a state to go back from; the answer of this step is not
		// checked.
		move(id, "promotion", "Assign");
		assertEquals("Create", parse(move(id, "demotion", "Create").body()).getJsonObject("body").getString("state"));
	}

	@Test
	void closureAndReopening() throws Exception {
		String id = create("Close me");
		// Closure takes completionType and resolutionStatement. The answer lists state as an array
		// and carries warning and error arrays, and both are expected to be empty.
		JsonObject closed = json("PUT", "/" + id + "/closure",
				"{\"completionType\":\"Cancelled\",\"resolutionStatement\":\"Rib added\"}").getJsonObject("body");
		assertEquals("[\"Closed\"]", closed.getJsonArray("state").toString());
		assertEquals(0, closed.getJsonArray("warning").size() + closed.getJsonArray("error").size());
		assertEquals("Rib added", issue(id).getString("resolutionStatement"));
		assertEquals("Cancelled", issue(id).getString("completionType"));
		// Reopening takes a resolutionRecommendation and returns the issue to Create, not to the
		// state it held before closure.
		JsonObject reopened = json("PUT", "/" + id + "/reopener", "{\"resolutionRecommendation\":\"Check again\"}")
				.getJsonObject("body");
		assertEquals("[\"Create\"]", reopened.getJsonArray("state").toString());
		assertEquals("Create", issue(id).getString("state"));
	}

	@Test
	void closingUnderAnActiveRouteAndReopeningAnOpenIssueAreRefused() throws Exception {
		String id = create("Refuse me");
		// Reopening an issue that is still open is refused with 401.
		assertEquals(401, send("PUT", "/" + id + "/reopener", "{}").statusCode());
		// Once an approval route runs, closure answers 401 with a message about the attached
		// route.
		json("POST", "/enableApproval", "{\"id\":\"" + id + "\"}");
		HttpResponse<String> response = send("PUT", "/" + id + "/closure", "{\"resolutionStatement\":\"Done\"}");
		assertEquals(401, response.statusCode());
		assertTrue(response.body().contains("An active route is currently attached"), response.body());
	}

	@Test
	void approvalRouteStartsAndStops() throws Exception {
		String id = create("Route me");
		// enableApproval answers the issue's physicalId. The new route is inProgress with the
		// Standard purpose, and the assignee login2 is its first reviewer.
		assertEquals(id, json("POST", "/enableApproval", "{\"id\":\"" + id + "\"}").getJsonObject("body").getString("physicalId"));
		JsonObject current = routes(id).getJsonObject("current");
		assertEquals("inProgress", current.getString("status"));
		assertEquals("Standard", current.getString("basepurpose"));
		assertEquals("login2", current.getJsonArray("reviewers").getJsonObject(0).getString("user"));
		// The route also shows up in login2's list of issues to review, keyed by that login.
		assertTrue(json("GET", "/routes/login2/issues", null).getJsonObject("body").getJsonArray("login2").toString().contains(id));
		// After disableApproval the current route object is empty.
		json("POST", "/disableApproval", "{\"id\":\"" + id + "\"}");
		assertTrue(routes(id).getJsonObject("current").isEmpty());
	}

	@Test
	void approvalByTheAssigneePromotesTheIssue() throws Exception {
		String id = create("Approve me");
		json("POST", "/enableApproval", "{\"id\":\"" + id + "\"}");
		// login2, as the assignee, is the reviewer. Approving moves the route into history as
		// approved, keeps the comment on the decision, and promotes the issue from Create to
		// Assign.
		assertEquals(200, approval("login2", id, true, "Fine").statusCode());
		JsonObject route = routes(id).getJsonArray("history").getJsonObject(0);
		assertEquals("approved", route.getString("status"));
		assertEquals("Fine", route.getJsonArray("decisions").getJsonObject(0).getString("comment"));
		assertEquals("Assign", issue(id).getString("state"));
	}

	@Test
	void rejectionStopsTheRoute() throws Exception {
		String id = create("Reject me");
		json("POST", "/enableApproval", "{\"id\":\"" + id + "\"}");
		// A rejection ends the route as rejected and leaves the issue in Create; the reason text
		// is not checked.
		assertEquals(200, approval("login2", id, false, "Missing drawing").statusCode());
		JsonObject routes = routes(id);
		assertTrue(routes.getJsonObject("current").isEmpty());
		assertEquals("rejected", routes.getJsonArray("history").getJsonObject(0).getString("status"));
		assertEquals("Create", issue(id).getString("state"));
	}

	/** The seeded issue under an Approval route, with tasks for login1 and login2. */
	private static String seeded() throws Exception {
		// The seeded issue is looked up rather than created, because its Approval route and its
		// tasks for login1 and login2 come from the seeded data.
		return json("POST", "/objects/from-tnr-to-physical-id", "{\"type\":\"Issue\",\"name\":\"ISS-APPROVAL\",\"revision\":\"-\"}")
				.getJsonObject("body").getString("physicalId");
	}

	@Test
	void approvalOnTheSeededRouteFollowsTheProjectRules() throws Exception {
		String id = seeded();
		// login1 approves, and the comment is appended to actionTaken; endsWith allows text before
		// it. login1's decision becomes approved and login2's abstained, while the route is still
		// read as current with the Approval purpose.
		assertEquals(200, approval("login1", id, true, "Looks good").statusCode());
		assertTrue(issue(id).getString("actionTaken").endsWith("Looks good"));
		JsonObject current = routes(id).getJsonObject("current");
		assertEquals("Approval", current.getString("basepurpose"));
		assertEquals("approved", current.getJsonArray("decisions").getJsonObject(0).getString("status"));
		assertEquals("abstained", current.getJsonArray("decisions").getJsonObject(1).getString("status"));
	}

	@Test
	void aPersonWithoutAnOpenTaskCannotDecide() throws Exception {
		String id = seeded();
		// login3 has no task on the route, so both decisions are refused. Approval answers 500
		// with a message naming approve, and rejection gives a matching message naming reject; its
		// status is not checked.
		HttpResponse<String> approve = approval("login3", id, true, "Me too");
		HttpResponse<String> reject = approval("login3", id, false, "Not me");
		assertEquals(500, approve.statusCode());
		assertTrue(approve.body().contains("The current user doesn't have any valid task to approve"), approve.body());
		assertTrue(reject.body().contains("The current user doesn't have any valid task to reject"), reject.body());
	}

	@Test
	void aBatchThatReadsRoutesKeepsItsWrites() throws Exception {
		String id = create("Batch me");
		String url = "resources/issues/" + id;
		// One batch mixes a routes GET with a promotion PUT, using URLs relative to the server
		// root. The later GET of the issue shows that the promotion was kept despite the routes
		// read in the same batch.
		json("POST", "/batch", "{\"requests\":[{\"method\":\"GET\",\"url\":\"" + url + "/routes\"},{\"method\":\"PUT\",\"url\":\""
				+ url + "/promotion\",\"body\":{\"physicalId\":\"" + id + "\",\"state\":\"Assign\"}}]}");
		assertEquals("Assign", issue(id).getString("state"));
	}

	@Test
	void aRejectionOnTheSeededRouteIsUndoneWithItsFailedBatch() throws Exception {
		// ISS-REJECTION is a seeded issue in Active whose route has an open decision for login2.
		String id = json("POST", "/objects/from-tnr-to-physical-id", "{\"type\":\"Issue\",\"name\":\"ISS-REJECTION\",\"revision\":\"-\"}")
				.getJsonObject("body").getString("physicalId");
		// The batch sends the rejection as login2 and then a second request. The batch answers 500
		// even though the rejection's own result reports success. The decision is still inProgress
		// and the issue still Active, which shows the rejection was undone with the batch.
		HttpResponse<String> batch = send("login2", "POST", "/batch", "{\"requests\":[{\"method\":\"PUT\",\"url\":\"resources/issues/" + id
				+ "/routes/rejection\",\"body\":{\"reason\":\"No drawing\"}},"
				+ "{\"method\":\"GET\",\"url\":\"resources/issues/00000000000000000000000000000000/people\"}]}");
		assertEquals(500, batch.statusCode());
		assertTrue(parse(batch.body()).getJsonArray("results").getJsonObject(0).getBoolean("success"), batch.body());
		assertEquals("inProgress", routes(id).getJsonObject("current").getJsonArray("decisions").getJsonObject(0).getString("status"));
		assertEquals("Active", issue(id).getString("state"));
	}

	@Test
	void aGroupAmongTheRouteReviewersIsListed() throws Exception {
		String id = create("Review by a group");
		json("POST", "/enableApproval", "{\"id\":\"" + id + "\"}");
		// Builds a group reviewer directly in Store, outside HTTP. It creates a Group object with
		// a Title and links it to the current route's object with a Route Node relationship.
		Store store = Store.get();
		Store.Obj group = store.create(null, "Group", "design-reviewers", "-", null, null, "Company Name", null);
		store.set(null, group, "attribute[Title]", "Design Reviewers");
		store.connect(null, "Route Node", store.object(routes(id).getJsonObject("current").getString("physicalId")), group);
		// The group is listed second, after login2 from enableApproval, with its name as user, its
		// Title as fullName and the type group.
		JsonObject reviewer = routes(id).getJsonObject("current").getJsonArray("reviewers").getJsonObject(1);
		assertEquals("design-reviewers", reviewer.getString("user"));
		assertEquals("Design Reviewers", reviewer.getString("fullName"));
		assertEquals("group", reviewer.getString("type"));
	}
}
