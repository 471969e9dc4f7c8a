/*
 * Checks single issue records over HTTP. It covers creation with its defaults, reading in the
 * default and the 2.0 API version, and updates with their permission checks. It also covers people
 * roles, history, duplication, the notify endpoint and the refusal of an administrator context.
 * NEW_ISSUE is the shared creation body, and create() and read() wrap the POST and GET that most
 * tests start from. Notifications are observed by attaching a handler to a java.util.logging
 * logger, only for the duration of one call.
 */
package com.lanvebex.issues;

import static com.lanvebex.issues.TestServer.json;
import static com.lanvebex.issues.TestServer.parse;
import static com.lanvebex.issues.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import jakarta.json.JsonObject;

/** Issue records: create, read, update, people, history, duplicate, notify. */
class IssueRecordsTest {

	/**
	 * Shared creation body: a High priority issue owned by login1 and assigned to login2 and a
	 * group, with both organizations set. Reads and copies in several tests check these values.
	 */
	static final String NEW_ISSUE = "{\"title\":\"Bracket cracks\",\"description\":\"Seen in test 42\",\"priority\":\"High\","
			+ "\"reportingOrganization\":\"Company Name\",\"responsibleOrganization\":\"Supplier Co\",\"owner\":{\"user\":\"login1\"},"
			+ "\"assignees\":[{\"user\":\"login2\",\"type\":\"person\"},{\"user\":\"uuid:quality-team\",\"type\":\"group\"}]}";

	/** Creates an issue as the default person and answers its id. */
	static String create(String body) throws Exception {
		return json("POST", "", body).getJsonObject("body").getString("physicalId");
	}

	/**
	 * Answers the body object of the issue's GET in the default API version.
	 */
	static JsonObject read(String id) throws Exception {
		return json("GET", "/" + id, null).getJsonObject("body");
	}

	@Test
	void anIssueIsCreatedAndReadBack() throws Exception {
		String id = create(NEW_ISSUE);
		// A physical id is 32 word characters.
		assertTrue(id.matches("\\w{32}"));
		JsonObject issue = read(id);
		assertEquals("Bracket cracks", issue.getString("title"));
		assertEquals("Seen in test 42", issue.getString("description"));
		assertEquals("High", issue.getString("priority"));
		// The new issue starts in Create with waitingOn Unassigned. Owner, assignee and
		// organization titles come back resolved from the ids given.
		assertEquals("Create", issue.getString("state"));
		assertEquals("Unassigned", issue.getString("waitingOn"));
		assertEquals("Ann Smith", issue.getJsonObject("owner").getString("fullName"));
		String assignees = issue.getJsonArray("assignees").toString();
		assertTrue(assignees.contains("Bob Jones") && assignees.contains("Quality Team"), assignees);
		assertEquals("Company Name Inc.", issue.getString("reportingOrganizationTitle"));
		assertEquals("Supplier Company", issue.getString("responsibleOrganizationTitle"));
		// The default read leaves out the image, while the 2.0 read below must carry it and an
		// icon URL ending in .png.
		assertFalse(issue.containsKey("image"));

		// The API version is chosen by the DS-API-Version header, so this request is built by hand
		// with that header.
		HttpRequest v2 = HttpRequest.newBuilder(URI.create(TestServer.base() + "/" + id)).header("DS-API-Version", "2.0").build();
		JsonObject issueV2 = parse(HttpClient.newHttpClient().send(v2, HttpResponse.BodyHandlers.ofString()).body())
				.getJsonObject("body");
		assertEquals("Issue", issueV2.getString("policy"));
		assertTrue(issueV2.containsKey("image") && issueV2.getString("iconurl").endsWith(".png"), issueV2.toString());
	}

	@Test
	void creationAndReadingRefuseBadInput() throws Exception {
		// An empty title fails with 500 and a message naming the title. An unknown id fails with
		// 500 and success false rather than 404.
		var empty = send("POST", "", "{\"title\":\"\"}");
		assertEquals(500, empty.statusCode());
		assertTrue(parse(empty.body()).getJsonObject("error").getString("message").contains("The title cannot be empty"));
		var unknown = send("GET", "/0123456789ABCDEF0123456789ABCDEF", null);
		assertEquals(500, unknown.statusCode());
		assertFalse(parse(unknown.body()).getBoolean("success"));
	}

	@Test
	void anIssueIsUpdatedByItsPeopleOnly() throws Exception {
		String id = create(NEW_ISSUE);
		// A partial PUT changes only the fields it names.
		assertEquals(200, send("PUT", "/" + id, "{\"priority\":\"Medium\",\"description\":\"Seen twice\"}").statusCode());
		JsonObject issue = read(id);
		assertEquals("Medium", issue.getString("priority"));
		assertEquals("Seen twice", issue.getString("description"));

		// An unknown organization name fails the whole update with 500.
		var noOrganization = send("PUT", "/" + id, "{\"reportingOrganization\":\"No Such Org\"}");
		assertEquals(500, noOrganization.statusCode());
		assertTrue(noOrganization.body().contains("cannot be found, or is ambiguous"), noOrganization.body());
		// login3 has no role on this issue and is refused with 401; the priority stays as set
		// before.
		assertEquals(401, send("login3", "PUT", "/" + id, "{\"priority\":\"Low\"}").statusCode());
		assertEquals("Medium", read(id).getString("priority"));
	}

	@Test
	void peopleAreAddedListedAndRemoved() throws Exception {
		String id = create("{\"title\":\"People\",\"assignees\":[{\"user\":\"login2\",\"type\":\"person\"}]}");
		// One PUT adds to several roles at once. The group is added beside the existing assignee,
		// so there are two assignees afterward.
		assertEquals(200, send("PUT", "/" + id + "/people", "{\"coOwners\":[{\"user\":\"login3\"}],"
				+ "\"assignees\":[{\"user\":\"uuid:quality-team\",\"type\":\"group\"}],\"contributors\":[{\"user\":\"login3\"}],"
				+ "\"informedUsers\":[{\"user\":\"login2\",\"type\":\"person\"}]}").statusCode());
		JsonObject people = json("GET", "/" + id + "/people", null).getJsonObject("body");
		assertEquals("login3", people.getJsonArray("coOwners").getJsonObject(0).getString("user"));
		assertEquals("login3", people.getJsonArray("contributors").getJsonObject(0).getString("user"));
		assertEquals(2, people.getJsonArray("assignees").size());
		// The informed users are checked on the issue record itself.
		assertEquals("login2", read(id).getJsonArray("informedUsers").getJsonObject(0).getString("user"));

		// DELETE with a body removes the listed people from each role. Removing the person
		// assignee leaves the group, and the contributor, who is not named, stays.
		assertEquals(200, send("DELETE", "/" + id + "/people", "{\"coOwners\":[{\"user\":\"login3\"}],"
				+ "\"assignees\":[{\"user\":\"login2\",\"type\":\"person\"}],\"informedUsers\":[{\"user\":\"login2\",\"type\":\"person\"}]}")
				.statusCode());
		people = json("GET", "/" + id + "/people", null).getJsonObject("body");
		assertEquals(0, people.getJsonArray("coOwners").size());
		assertEquals("group", people.getJsonArray("assignees").getJsonObject(0).getString("type"));
		JsonObject issue = read(id);
		assertEquals(0, issue.getJsonArray("informedUsers").size());
		assertEquals(1, issue.getJsonArray("contributors").size());
	}

	@Test
	void historyListsCreationAndChangesWithAuthors() throws Exception {
		String id = create("{\"title\":\"History\",\"assignees\":[{\"user\":\"login2\",\"type\":\"person\"}]}");
		// login2, an assignee, may update. The last history entry records that change and names
		// login2 as author.
		send("login2", "PUT", "/" + id, "{\"priority\":\"High\"}");
		var history = json("GET", "/" + id + "/history", null).getJsonArray("body");
		JsonObject first = history.getJsonObject(0);
		assertEquals("create", first.getString("action"));
		assertEquals("Ann Smith", first.getJsonObject("author").getString("fullName"));
		JsonObject last = history.getJsonObject(history.size() - 1);
		assertEquals("login2", last.getJsonObject("author").getString("user"));
		assertTrue(last.getString("description").contains("Priority: High"), last.toString());

		// An update pairing a valid description with an unknown organization fails with 500. Its
		// description then appears nowhere in the history.
		assertEquals(500, send("PUT", "/" + id, "{\"description\":\"Undone\",\"responsibleOrganization\":\"No Such Org\"}")
				.statusCode());
		var after = json("GET", "/" + id + "/history", null).getJsonArray("body");
		assertFalse(after.toString().contains("Undone"), after.toString());
	}

	@Test
	void aDuplicateCarriesTheSourceValuesAndPeople() throws Exception {
		String id = create(NEW_ISSUE);
		// A co-owner is added before copying, so the copy's co-owners show that people are carried
		// over.
		send("PUT", "/" + id + "/people", "{\"coOwners\":[{\"user\":\"login3\"}]}");
		// With related and attachments false, values and people are copied. The title is replaced,
		// while the description, organization and both assignees come from the source.
		String copy = json("POST", "/" + id + "/duplication", "{\"title\":\"Copy\",\"related\":false,\"attachments\":false}")
				.getJsonObject("body").getString("physicalId");
		JsonObject issue = read(copy);
		assertEquals("Copy", issue.getString("title"));
		assertEquals("Seen in test 42", issue.getString("description"));
		assertEquals("Supplier Co", issue.getString("responsibleOrganization"));
		assertEquals(2, issue.getJsonArray("assignees").size());
		assertEquals("login3", issue.getJsonArray("coOwners").getJsonObject(0).getString("user"));
	}

	@Test
	void notifyRecordsTheCommentAndTheMentions() throws Exception {
		String id = create(NEW_ISSUE);
		List<String> logged = new ArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				logged.add(record.getMessage());
			}

			public void flush() {
			}

			public void close() {
			}
		};
		Logger logger = Logger.getLogger("com.lanvebex.enovia.unifiedchange.services");
		// The handler is attached only around the notify call and removed in finally, even if the
		// call fails.
		logger.addHandler(handler);
		try {
			JsonObject answer = json("POST", "/notify", "{\"issue\":\"" + id + "\",\"users\":\"login1,login3\"}");
			assertEquals("ok", answer.getJsonObject("body").getString("Notify"));
		} finally {
			logger.removeHandler(handler);
		}
		// The captured messages show the assignee login2 getting the comment notice and login3
		// getting the mention; login1's notices are not checked.
		assertTrue(logged.contains("notification IssueCommentMade for issue " + id + " to [login2]"), logged.toString());
		assertTrue(logged.contains("notification IssueMentionedIn for issue " + id + " to [login3]"), logged.toString());
	}

	@Test
	void anAdministratorMayNotDuplicateAnIssueSinceHeMayNotCreateOne() throws Exception {
		String id = create(NEW_ISSUE);
		// The administrator security context is passed as a URL-encoded query parameter.
		String admin = "?securityContext=VPLMAdmin.Company%20Name.Common%20Space";
		HttpResponse<String> created = send("POST", admin, NEW_ISSUE);
		HttpResponse<String> copied = send("POST", "/" + id + "/duplication" + admin, "{\"related\":false,\"attachments\":false}");
		assertEquals(401, created.statusCode());
		assertEquals(401, copied.statusCode(), copied.body());
		// Duplication is refused with exactly the same 401 body as creation, matching the rule
		// that a user who may not create may not duplicate.
		assertEquals(created.body(), copied.body());
	}

	@Test
	void anIssueOfASubtypeWithoutAttributesOfItsOwnHasAnEmptySpecialization() throws Exception {
		// An issue of the Defect subtype reads back with that type and an empty specialization
		// object.
		JsonObject issue = read(create("{\"title\":\"Loose rivet\",\"type\":\"Defect\",\"reportingOrganization\":\"Company Name\"}"));
		assertEquals("Defect", issue.getString("type"));
		assertEquals(0, issue.getJsonObject("specialization").size(), issue.toString());
	}
}
