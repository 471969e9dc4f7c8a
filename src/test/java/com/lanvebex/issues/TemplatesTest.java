/*
 * Exercises the issue template routes under /templates over HTTP. Each test creates a template,
 * then reads, lists, edits, promotes or reassigns it. A template body has a data part shaped like
 * an issue and a metadata part. The templateTitle and templateDescription in data become the
 * template's title and description. Issues made with IssueRecordsTest.create check that listings
 * keep templates apart from issues, and that the document deletion route removes an object.
 */
package com.lanvebex.issues;

import static com.lanvebex.issues.TestServer.json;
import static com.lanvebex.issues.TestServer.parse;
import static com.lanvebex.issues.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

/** Issue templates: create, list, read, attributes, edit, release, change owner, delete a document. */
class TemplatesTest {

	/** The template body: data (with the given title and organization) and metadata. */
	private static String template(String title, String organization) throws Exception {
		// The template reports against PRT-0002 with a path holding only that part. data.title is
		// a fixed placeholder, and the template's own title comes from templateTitle.
		String part = PlatformJobsTest.partId("PRT-0002", "A");
		return "{\"data\":{\"title\":\"x\",\"templateTitle\":\"" + title + "\",\"description\":\"x\","
				+ "\"templateDescription\":\"Paint defects on body parts\",\"priority\":\"High\",\"reportingOrganization\":\""
				+ organization + "\",\"assignees\":[{\"user\":\"login2\",\"type\":\"person\"}],\"reportedAgainst\":[{\"physicalId\":\""
				+ part + "\",\"objectType\":\"Part\",\"envId\":\"OnPremise\",\"serviceId\":\"3DSpace\",\"path\":[\"" + part + "\"]}]},"
				+ "\"metadata\":{\"title\":\"" + title + "\",\"priority\":\"High\"}}";
	}

	private static String create(String title) throws Exception {
		return json("POST", "/templates", template(title, "Company Name")).getJsonObject("body").getString("physicalId");
	}

	/** The listed templates by physical id. */
	private static Map<String, JsonObject> list(String method, String path, String body) throws Exception {
		// Collectors.toMap throws on a duplicate key, so a listing that repeated a physicalId
		// would fail the test.
		return json(method, path, body).getJsonArray("body").stream().map(JsonValue::asJsonObject)
				.collect(Collectors.toMap(t -> t.getString("physicalId"), t -> t));
	}

	@Test
	void aTemplateIsCreatedAndRead() throws Exception {
		String id = create("Paint defect");
		assertTrue(id.matches("\\w{32}"));
		JsonObject template = json("GET", "/templates/" + id, null).getJsonObject("body");
		assertEquals("Paint defect", template.getString("title"));
		assertEquals("Paint defects on body parts", template.getString("description"));
		assertEquals("High", template.getString("priority"));
		// A new template starts in PRIVATE.
		assertEquals("PRIVATE", template.getString("state"));
		assertEquals("Company Name", template.getString("reportingOrganization"));
		assertEquals("login2", template.getJsonArray("assignees").getJsonObject(0).getString("user"));
		assertEquals("PRT-0002", template.getJsonArray("reportedAgainst").getJsonObject(0).getString("name"));
		assertTrue(template.getJsonArray("attribute").toString().contains("Paint defect"));
	}

	@Test
	void anUnknownOrganizationIsRefused() throws Exception {
		// An organization that cannot be resolved answers 500, and the message names it.
		HttpResponse<String> answer = send("POST", "/templates", template("Nowhere", "No Such Org"));
		assertEquals(500, answer.statusCode());
		assertTrue(answer.body().contains("No Such Org cannot be found, or is ambiguous"), answer.body());
	}

	@Test
	void templatesAreListedApartFromIssues() throws Exception {
		String id = create("Listed template");
		String issue = IssueRecordsTest.create("{\"title\":\"Not a template\"}");
		Map<String, JsonObject> templates = list("GET", "/templates", null);
		assertFalse(templates.containsKey(issue));
		JsonObject template = templates.get(id);
		assertEquals("Listed template", template.getString("title"));
		assertEquals("Issue Template", template.getString("policy"));
		assertTrue(template.getJsonArray("attribute").toString().contains("Listed template"), template.toString());
	}

	@Test
	void templatesAreListedWithTheAttributesAsked() throws Exception {
		String id = create("Attributes");
		JsonArray asked = list("POST", "/templates/attributes", "{\"attribute\":[{\"selectable\":\"Priority\"}]}").get(id)
				.getJsonArray("attribute");
		// Asking for Priority adds {"Priority":"High"} to each template's attribute array. Without
		// a body, Priority is absent, and an array body instead of an object answers 400.
		assertTrue(asked.toString().contains("{\"Priority\":\"High\"}"), asked.toString());
		assertFalse(list("POST", "/templates/attributes", null).get(id).toString().contains("\"Priority\":"));
		assertEquals(400, send("POST", "/templates/attributes", "[]").statusCode());
	}

	@Test
	void aTemplateIsEdited() throws Exception {
		String id = create("Before");
		// The edit's answer is not checked; a later GET shows the new title and priority.
		send("PUT", "/templates/" + id, "{\"data\":{\"title\":\"x\",\"templateTitle\":\"After\",\"priority\":\"Medium\"},"
				+ "\"metadata\":{\"title\":\"After\"}}");
		JsonObject template = json("GET", "/templates/" + id, null).getJsonObject("body");
		assertEquals("After", template.getString("title"));
		assertEquals("Medium", template.getString("priority"));
	}

	@Test
	void aTemplateIsReleasedOnce() throws Exception {
		String id = create("Released");
		// Promotion moves the template from PRIVATE to RELEASED. A second promotion answers 500
		// with a non-empty message.
		assertEquals("RELEASED", json("PUT", "/templates/" + id + "/promote", "{}").getJsonObject("body").getString("state"));
		HttpResponse<String> again = send("PUT", "/templates/" + id + "/promote", "{}");
		assertEquals(500, again.statusCode());
		assertFalse(parse(again.body()).getJsonObject("error").getString("message").isEmpty());
	}

	@Test
	void theOwnerChangesOnlyToAnotherUser() throws Exception {
		String id = create("Owned");
		// An empty user is sent first and its effect is not checked. After that, the owner follows
		// the given login each time.
		send("PUT", "/templates/" + id + "/changeowner", "{\"user\":\"\"}");
		send("PUT", "/templates/" + id + "/changeowner", "{\"user\":\"login1\"}");
		assertEquals("login1", json("GET", "/templates/" + id, null).getJsonObject("body").getJsonObject("owner").getString("user"));
		send("PUT", "/templates/" + id + "/changeowner", "{\"user\":\"login2\"}");
		assertEquals("login2", json("GET", "/templates/" + id, null).getJsonObject("body").getJsonObject("owner").getString("user"));
	}

	@Test
	void aDocumentIsDeleted() throws Exception {
		String issue = IssueRecordsTest.create("{\"title\":\"Holds a document\"}");
		// The document route deletes the object with the given id, here an issue, and answers its
		// physicalId. Reading the issue afterwards gives 500.
		assertEquals(issue, json("DELETE", "/templates/document/" + issue, null).getJsonObject("body").getString("physicalId"));
		assertEquals(500, send("GET", "/" + issue, null).statusCode());
	}

	@Test
	void anEditWithoutMembersKeepsThem() throws Exception {
		String id = create("Members kept");
		// The edit body carries no assignees, and the template keeps its single login2 assignee.
		send("PUT", "/templates/" + id, "{\"data\":{\"title\":\"x\",\"templateTitle\":\"Members kept\",\"priority\":\"Medium\"},"
				+ "\"metadata\":{\"title\":\"Members kept\"}}");
		JsonArray assignees = json("GET", "/templates/" + id, null).getJsonObject("body").getJsonArray("assignees");
		assertEquals(1, assignees.size(), assignees.toString());
		assertEquals("login2", assignees.getJsonObject(0).getString("user"));
	}
}
