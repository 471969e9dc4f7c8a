/*
 * Checks the platform-facing jobs. Over HTTP it covers organizations per signed-in user, lookup of
 * objects by type, name and revision, and the custom attributes of the Issue type. The parameter
 * deployment plug-ins are called directly with a matrix.db Context, and the result is read with an
 * MQL print of IssueManagementPage. The two deployment tests both touch that page in Store, and
 * one of them removes it first.
 */
package com.lanvebex.issues;

import static com.lanvebex.issues.TestServer.json;
import static com.lanvebex.issues.TestServer.parse;
import static com.lanvebex.issues.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.lanvebex.issues.configuration.Parameterization;
import com.lanvebex.issues.configuration.param.ENOIssuePropertiesConfigurer;
import com.lanvebex.ootbConfiguration.deployment.itf.IOtbParameterArgs;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.db.Store;

/** Organizations, objects by name, custom attributes and the host-called plug-ins. */
class PlatformJobsTest {

	/** The physical id of a seeded part. */
	static String partId(String name, String revision) throws Exception {
		// Also used by RelatedJobsTest and TemplatesTest. It answers an empty string when no
		// object matches.
		return json("POST", "/objects/from-tnr-to-physical-id",
				"{\"type\":\"Part\",\"name\":\"" + name + "\",\"revision\":\"" + revision + "\"}").getJsonObject("body")
				.getString("physicalId");
	}

	@Test
	void organizationsFollowTheSignedInPerson() throws Exception {
		// The default request sends no Authorization header, while login3 signs in with Basic
		// auth. Each sees exactly one organization, and the two differ.
		JsonArray mine = parse(send("GET", "/organizations", null).body()).getJsonArray("body");
		JsonArray theirs = parse(send("login3", "GET", "/organizations", null).body()).getJsonArray("body");
		assertEquals(1, mine.size());
		assertEquals(1, theirs.size());
		// A physical id is 32 word characters.
		assertTrue(mine.getJsonObject(0).getString("physicalId").matches("\\w{32}"));
		assertNotEquals(mine, theirs);
	}

	@Test
	void aPartIsFoundByTypeNameAndRevision() throws Exception {
		assertTrue(partId("PRT-0001", "A").matches("\\w{32}"));
		assertNotEquals(partId("PRT-0001", "A"), partId("PRT-0002", "A"));
		// An unknown revision or name answers an empty physicalId rather than an error status.
		assertEquals("", partId("PRT-0001", "Z"));
		assertEquals("", partId("NO-SUCH-PART", "A"));
	}

	@Test
	void customAttributesOfTheIssueType() throws Exception {
		// The Issue type has two custom attributes in no fixed order, so Severity is picked by its
		// name. Asking for the Part subtype gives none.
		JsonArray attributes = json("GET", "/custom/attributes", null).getJsonArray("body");
		assertEquals(2, attributes.size(), attributes.toString());
		JsonObject severity = attributes.getJsonObject(0).getString("name").equals("Severity") ? attributes.getJsonObject(0)
				: attributes.getJsonObject(1);
		assertEquals("Severity", severity.getString("title"));
		assertEquals("string", severity.getString("type"));
		assertEquals("Minor,Major,Critical", severity.getString("range"));
		assertEquals(0, json("GET", "/custom/attributes?subType=Part", null).getJsonArray("body").size());
	}

	@Test
	void deployedParametersStayInThePage() throws Exception {
		// deployParameter answers 0 on success. Each call adds its key=value line to the page
		// content without dropping the line added before.
		try (Context context = new Context("login1", "ctx::VPLMAdmin.Company Name.Common Space", Locale.ENGLISH)) {
			assertEquals(0, new Parameterization().deployParameter(context, args("issue.first", "on")));
			assertEquals(0, new Parameterization().deployParameter(context, args("issue.second", "off")));
			MQLCommand command = new MQLCommand();
			command.executeCommand(context, "print page $1 select content dump", "IssueManagementPage");
			assertTrue(command.getResult().contains("issue.first=on"), command.getResult());
			assertTrue(command.getResult().contains("issue.second=off"), command.getResult());
			// With a null argument and an empty map, checkAttributesForRead answers null.
			assertNull(new ENOIssuePropertiesConfigurer().checkAttributesForRead(context, null, Map.of()));
		}
	}

	/**
	 * Gives one argument name, value. getArgument answers the same value whatever name is asked.
	 */
	private static IOtbParameterArgs args(String id, String value) {
		return new IOtbParameterArgs() {
			public String[] getArgumentsNames() {
				return new String[] { "value" };
			}

			public String getParameterID() {
				return id;
			}

			public String getArgument(String name) {
				return value;
			}
		};
	}

	@Test
	void aFirstDeploymentCreatesThePage() throws Exception {
		Store store = Store.get();
		// Removes the page under the Store lock so that the deployment below starts with no page.
		// The content is then exactly the one deployed line.
		synchronized (store) {
			store.pages.remove("IssueManagementPage");
		}
		try (Context context = new Context("login1", "ctx::VPLMAdmin.Company Name.Common Space", Locale.ENGLISH)) {
			assertEquals(0, new Parameterization().deployParameter(context, args("issue.first", "on")));
			MQLCommand command = new MQLCommand();
			command.executeCommand(context, "print page $1 select content dump", "IssueManagementPage");
			assertEquals("issue.first=on", command.getResult());
		}
	}
}
