/*
 * Exercises the comment proxy of an issue over HTTP. Each test first creates a fresh issue through
 * the issues endpoint. It then posts and reads comments under a proxy path built from that issue's
 * physical id. Replies, edits, moderation, deletion, paging and per-user contribution counts are
 * checked through the JSON answers. Notifications are observed by capturing messages on a
 * java.util.logging logger, only for the duration of one post.
 */
package com.lanvebex.issues;

import static com.lanvebex.issues.TestServer.json;
import static com.lanvebex.issues.TestServer.parse;
import static com.lanvebex.issues.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

/** Comments on an issue through the comment proxy: add, list, one comment's verbs, contributions. */
class CommentsTest {

	/**
	 * Creates an issue assigned to login3 and answers its physical id. Having login3 as assignee
	 * is what makes login3 the expected receiver of the comment notice in the first test.
	 */
	private static String issue() throws Exception {
		return json("POST", "", "{\"title\":\"Commented\",\"reportingOrganization\":\"Company Name\","
				+ "\"assignees\":[{\"user\":\"login3\",\"type\":\"person\"}]}").getJsonObject("body").getString("physicalId");
	}

	/**
	 * Builds the comment collection path for an issue. A comment id appended after a slash
	 * addresses one comment, and a POST there adds a reply to it.
	 */
	private static String comments(String issue) {
		return "/commentproxy/subjects/pid:" + issue + "/comments";
	}

	/**
	 * Posts a rich message as the given user and insists on 201 before answering the new comment's
	 * id. The text is spliced into the JSON unescaped, so any quote in it must already be escaped,
	 * as it is in the mention markup below.
	 */
	private static String post(String user, String path, String text) throws Exception {
		HttpResponse<String> response = send(user, "POST", path, "{\"richMessage\":\"" + text + "\"}");
		assertEquals(201, response.statusCode(), response.body());
		return parse(response.body()).getString("id");
	}

	@Test
	void aNewCommentIsNotifiedAndMakesTheMentionedUserAContributor() throws Exception {
		String issue = issue();
		// A CopyOnWriteArrayList, so records added from another thread cannot corrupt the list
		// while the test thread later reads it.
		List<String> log = new CopyOnWriteArrayList<>();
		Handler handler = new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		};
		Logger logger = Logger.getLogger("com.lanvebex.enovia.unifiedchange.services");
		// The handler is attached only around the post and removed in finally, so a failed post
		// does not leave it collecting records for other tests.
		logger.addHandler(handler);
		String id;
		try {
			// The backslashes put an escaped quote into the JSON string, so the stored message
			// carries data-login="login2" as the mention.
			id = post(null, comments(issue), "<p>See <span data-login=\\\"login2\\\">@x</span></p>");
		} finally {
			logger.removeHandler(handler);
		}
		assertTrue(id.matches("\\w{32}"), id);
		// The assignee login3 gets the comment notice and the mentioned login2 gets a mention
		// notice; the captured list is printed on failure.
		assertTrue(log.contains("notification IssueCommentMade for issue " + issue + " to [login3]"), log.toString());
		assertTrue(log.contains("notification IssueMentionedIn for issue " + issue + " to [login2]"), log.toString());
		// Being mentioned also makes login2 a contributor of the issue.
		JsonArray contributors = json("GET", "/" + issue + "/people", null).getJsonObject("body").getJsonArray("contributors");
		assertTrue(contributors.toString().contains("\"login2\""), contributors.toString());
	}

	@Test
	void commentsAreListedInOrderAndPaged() throws Exception {
		String issue = issue();
		// Three comments are posted in order. With page_size 2 and oldest first, page one holds
		// the first two, and total_pages is 2 because three comments fill two pages.
		String first = post(null, comments(issue), "one"), second = post(null, comments(issue), "two");
		post(null, comments(issue), "three");
		JsonObject oldest = json("GET", comments(issue) + "?order_by=oldest&page_size=2", null);
		assertEquals(List.of(first, second), ids(oldest.getJsonArray("comments")));
		assertEquals(2, oldest.getInt("total_pages"));
		// Without order_by, the second page of size 2 holds only the first comment. So the default
		// order is newest first: three and two on page one, then one on page two.
		JsonObject newestLast = json("GET", comments(issue) + "?page_number=2&page_size=2", null);
		assertEquals(List.of(first), ids(newestLast.getJsonArray("comments")));
	}

	@Test
	void aCommentIsRepliedToEditedModeratedAndDeleted() throws Exception {
		String path = comments(issue());
		String id = post(null, path, "first");
		String one = path + "/" + id;
		// The reply is posted by login2 to the comment's own path and must appear in that
		// comment's replies.
		String reply = post("login2", one, "a reply");
		assertEquals(List.of(reply), ids(json("GET", one, null).getJsonArray("replies")));
		// PUT replaces the rich message and PATCH with no body sets the moderated flag. Both
		// answers echo the comment, and the GET after them shows both changes were kept.
		assertEquals("edited", parse(send("PUT", one, "{\"richMessage\":\"edited\"}").body()).getString("richMessage"));
		assertTrue(parse(send("PATCH", one, null).body()).getBoolean("moderated"));
		JsonObject read = json("GET", one, null);
		assertEquals("edited", read.getString("richMessage"));
		assertTrue(read.getBoolean("moderated"));
		// Deleting the comment answers 204 and takes its reply with it, so both now answer 404.
		assertEquals(204, send("DELETE", one, null).statusCode());
		assertEquals(404, send("GET", one, null).statusCode());
		assertEquals(404, send("GET", path + "/" + reply, null).statusCode());
	}

	@Test
	void contributionsCountTheCommentsOfEachUser() throws Exception {
		String path = comments(issue());
		// Two top-level comments by the default user and one reply by login2. The expected counts,
		// 2 and 1, show that a reply counts as a comment; the counts sit on a sibling path of the
		// collection.
		String id = post(null, path, "one");
		post(null, path, "two");
		post("login2", path + "/" + id, "a reply");
		JsonArray contributions = json("GET", path.replace("/comments", "/contributions") + "?order_by=oldest", null)
				.getJsonArray("contributions");
		assertEquals("[{\"user\":\"login1\",\"count\":2},{\"user\":\"login2\",\"count\":1}]", contributions.toString());
	}

	@Test
	void aSubjectOutsideTheStoreHasNoCommentAccess() throws Exception {
		// For an id not in the store, the proxy answers 500 with its internal error text rather
		// than 404.
		HttpResponse<String> response = send("GET", comments("0123456789ABCDEF0123456789ABCDEF"), null);
		assertEquals(500, response.statusCode());
		assertEquals("No comment access on this object", parse(response.body()).getJsonObject("error").getString("internal"));
	}

	/**
	 * Collects the id field of each comment object, keeping the array's order.
	 */
	private static List<String> ids(JsonArray comments) {
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < comments.size(); i++)
			ids.add(comments.getJsonObject(i).getString("id"));
		return ids;
	}
}
