/*
 * Tests the related-items routes of an issue: items it is reported against, with a path and a
 * position, its contexts, and the items that resolve it. issueWithRelated builds an issue with one
 * of each through PUT /{id}/related. The tests read them back through /related, the issue itself,
 * each part's where-used route and duplication. Parts are found by name through
 * PlatformJobsTest.partId, so the tests rely on the seeded PRT-0001, PRT-0002, PRT-0003 and
 * DOC-0001.
 */
package com.lanvebex.issues;

import static com.lanvebex.issues.PlatformJobsTest.partId;
import static com.lanvebex.issues.TestServer.json;
import static com.lanvebex.issues.TestServer.parse;
import static com.lanvebex.issues.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;
import matrix.db.Store;

/** Items an issue is reported against, its contexts and resolved-by items, where objects are used, domains. */
class RelatedJobsTest {
	/**
	 * The issue body is left without its closing brace, so callers either append the related
	 * arrays or close it with a lone brace.
	 */
	private static final String ISSUE = "{\"title\":\"Bracket cracks\",\"reportingOrganization\":\"Company Name\","
			+ "\"assignees\":[{\"user\":\"login2\",\"type\":\"person\"}]";

	/** A related item as the client sends it. */
	private static String item(String id, String more) {
		// more is spliced in before the closing brace and must start with a comma when it is not
		// empty; item(id, "") yields only the four fixed fields.
		return "{\"physicalId\":\"" + id + "\",\"objectType\":\"Part\",\"envId\":\"OnPremise\",\"serviceId\":\"3DSpace\"" + more
				+ "}";
	}

	/** The related items the tests add: PRT-0001 reported against at a position, PRT-0002 a context, PRT-0003 resolving. */
	private static String related() throws Exception {
		// The reportedAgainst path holds only the part itself. The position is sent as numbers,
		// which the server answers back as strings.
		String part1 = partId("PRT-0001", "A");
		return "\"reportedAgainst\":[" + item(part1, ",\"path\":[\"" + part1 + "\"],\"position\":{\"x\":1.5,\"y\":2.0,\"z\":3.25}")
				+ "],\"contexts\":[" + item(partId("PRT-0002", "A"), "") + "],\"resolvedBy\":["
				+ item(partId("PRT-0003", "B"), "") + "]";
	}

	private static String issueWithRelated() throws Exception {
		String issue = json("POST", "", ISSUE + "}").getJsonObject("body").getString("physicalId");
		// Fails the calling test at once if the PUT does not answer 200, and prints the body.
		HttpResponse<String> put = send("PUT", "/" + issue + "/related", "{" + related() + "}");
		assertEquals(200, put.statusCode(), put.body());
		return issue;
	}

	private static JsonObject relatedOf(String issue) throws Exception {
		return json("GET", "/" + issue + "/related", null).getJsonObject("body");
	}

	/**
	 * Collects the item names in list order so they can be compared with List.of(...).
	 */
	private static List<String> names(JsonArray items) {
		return items.stream().map(item -> item.asJsonObject().getString("name")).toList();
	}

	private static void assertListed(JsonObject related) throws Exception {
		assertEquals(List.of("PRT-0001"), names(related.getJsonArray("reportedAgainst")), related.toString());
		assertEquals(List.of("PRT-0002"), names(related.getJsonArray("contexts")));
		assertEquals(List.of("PRT-0003"), names(related.getJsonArray("resolvedBy")));
	}

	@Test
	void relatedItemsAreAddedAndListedWithTheIssue() throws Exception {
		String issue = issueWithRelated();
		JsonObject related = relatedOf(issue);
		assertListed(related);
		// The reported item carries PRT-0001's type, title and revision. Its position comes back
		// with strings, so 1.5 is read as "1.5".
		JsonObject reported = related.getJsonArray("reportedAgainst").getJsonObject(0);
		assertEquals(List.of("Part", "Bracket", "A"),
				List.of(reported.getString("type"), reported.getString("title"), reported.getString("revision")));
		assertEquals(parse("{\"x\":\"1.5\",\"y\":\"2.0\",\"z\":\"3.25\"}"), reported.getJsonObject("position"));
		assertEquals("Housing", related.getJsonArray("contexts").getJsonObject(0).getString("title"));

		// GET /{id} embeds the same related arrays and the same position.
		JsonObject body = json("GET", "/" + issue, null).getJsonObject("body");
		assertListed(body);
		assertEquals(reported.getJsonObject("position"), body.getJsonArray("reportedAgainst").getJsonObject(0).getJsonObject("position"));
	}

	@Test
	void aRemovedContextIsNoLongerListed() throws Exception {
		String issue = issueWithRelated();
		// Deleting needs only the physicalId. Removing the context leaves the reportedAgainst item
		// in place.
		HttpResponse<String> delete = send("DELETE", "/" + issue + "/related",
				"{\"contexts\":[{\"physicalId\":\"" + partId("PRT-0002", "A") + "\"}]}");
		assertEquals(200, delete.statusCode(), delete.body());
		JsonObject related = relatedOf(issue);
		assertEquals(0, related.getJsonArray("contexts").size());
		assertEquals(1, related.getJsonArray("reportedAgainst").size());
	}

	@Test
	void wherePartsAreUsed() throws Exception {
		// The id is wrapped as a JsonString so that contains can compare it with the array's
		// elements.
		JsonString issue = parse("{\"id\":\"" + issueWithRelated() + "\"}").getJsonString("id");
		// Each part's where-used answer lists the issue under the role in which the part was
		// added.
		assertTrue(json("GET", "/objects/" + partId("PRT-0001", "A") + "/where", null).getJsonObject("body")
				.getJsonArray("reportedAgainst").contains(issue));
		assertTrue(json("GET", "/objects/" + partId("PRT-0002", "A") + "/where", null).getJsonObject("body")
				.getJsonArray("contexts").contains(issue));
		assertTrue(json("GET", "/objects/" + partId("PRT-0003", "B") + "/where", null).getJsonObject("body")
				.getJsonArray("resolvedBy").contains(issue));
	}

	@Test
	void domainOfTwoObjectsAndOfNone() throws Exception {
		String part = partId("PRT-0003", "B");
		String doc = json("POST", "/objects/from-tnr-to-physical-id", "{\"type\":\"Document\",\"name\":\"DOC-0001\",\"revision\":\"A\"}")
				.getJsonObject("body").getString("physicalId");
		// Of the three ids sent, only the part and the document come back, grouped in one entry
		// with domain OnPremise, service 3DSpace and path /. An empty body answers an empty data
		// array.
		JsonObject mapping = json("POST", "/related/domain", "{\"uri\":[\"" + part + "\",\"" + doc + "\",\"" + "0".repeat(32)
				+ "\"]}").getJsonObject("body");
		assertEquals(parse("{\"data\":[{\"uri\":[\"" + part + "\",\"" + doc + "\"],\"domain\":\"OnPremise\",\"service\":\"3DSpace\","
				+ "\"path\":\"/\"}]}"), mapping);
		assertEquals(parse("{\"data\":[]}"), json("POST", "/related/domain", "{}").getJsonObject("body"));
	}

	@Test
	void aDuplicateTakesTheContextsAndReportedAgainstItems() throws Exception {
		String source = issueWithRelated();
		// Duplicating with related set to true copies the reportedAgainst item with its position
		// and copies the context; the resolvedBy item is not checked.
		JsonObject copy = json("POST", "/" + source + "/duplication", "{\"title\":\"Copy\",\"related\":true}");
		JsonObject related = relatedOf(copy.getJsonObject("body").getString("physicalId"));
		assertEquals(List.of("PRT-0001"), names(related.getJsonArray("reportedAgainst")), copy.toString());
		assertEquals(parse("{\"x\":\"1.5\",\"y\":\"2.0\",\"z\":\"3.25\"}"),
				related.getJsonArray("reportedAgainst").getJsonObject(0).getJsonObject("position"));
		assertEquals(List.of("PRT-0002"), names(related.getJsonArray("contexts")));
	}

	@Test
	void anIssueIsCreatedWithItsRelatedItems() throws Exception {
		// The related arrays can also be sent in the creating POST itself.
		JsonObject created = json("POST", "", ISSUE + "," + related() + "}");
		assertListed(relatedOf(created.getJsonObject("body").getString("physicalId")));
	}

	@Test
	void aReportedAgainstItemNeedsAPath() throws Exception {
		String issue = json("POST", "", ISSUE + "}").getJsonObject("body").getString("physicalId");
		// A reportedAgainst item without a path is refused with 500, the internal error text is
		// pinned, and nothing is stored.
		HttpResponse<String> put = send("PUT", "/" + issue + "/related",
				"{\"reportedAgainst\":[" + item(partId("PRT-0001", "A"), "") + "]}");
		assertEquals(500, put.statusCode());
		assertEquals("Index 0 out of bounds for length 0", parse(put.body()).getJsonObject("error").getString("internal"));
		assertEquals(0, relatedOf(issue).getJsonArray("reportedAgainst").size());
	}

	@Test
	void onlyTheConfiguredRolesAddRelatedItems() throws Exception {
		String issue = json("POST", "", ISSUE + "}").getJsonObject("body").getString("physicalId");
		// login3 is not among the roles allowed to add related items, so the PUT answers 401 and
		// no context is stored.
		HttpResponse<String> put = send("login3", "PUT", "/" + issue + "/related",
				"{\"contexts\":[" + item(partId("PRT-0002", "A"), "") + "]}");
		assertEquals(401, put.statusCode(), put.body());
		assertEquals(0, relatedOf(issue).getJsonArray("contexts").size());
	}

	@Test
	void aReportedAgainstPathThroughAnAssemblyIsAddedOnce() throws Exception {
		Store store = Store.get();
		Store.Obj top = store.object(partId("PRT-0001", "A")), middle = store.object(partId("PRT-0002", "A")),
				leaf = store.object(partId("PRT-0003", "B"));
		// The path alternates objects and relationships: top, EBOM link, middle, EBOM link, leaf,
		// with the link ids taken from Store.connect. Sending the same path twice still leaves a
		// single PRT-0003 entry.
		String path = "[\"" + String.join("\",\"", top.id, store.connect(null, "EBOM", top, middle).id, middle.id,
				store.connect(null, "EBOM", middle, leaf).id, leaf.id) + "\"]";
		String issue = json("POST", "", ISSUE + "}").getJsonObject("body").getString("physicalId");
		for (int i = 0; i < 2; i++)
			assertEquals(200, send("PUT", "/" + issue + "/related", "{\"reportedAgainst\":[" + item(leaf.id, ",\"path\":" + path)
					+ "]}").statusCode());
		assertEquals(List.of("PRT-0003"), names(relatedOf(issue).getJsonArray("reportedAgainst")));
	}
}
