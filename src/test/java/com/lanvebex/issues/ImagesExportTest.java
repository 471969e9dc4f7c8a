/*
 * Checks the primary image of an issue, its copy when an issue is duplicated with attachments, and
 * the PowerPoint exports, all over HTTP. The image is set from a seeded document's physical id. It
 * is read back as a holder id, a file name and a download URL, and compared byte for byte with a
 * PNG test resource. Exports are fetched as raw bytes and opened with Apache POI. Their slide
 * texts are flattened into lists for exact comparison. One test reaches the platform directly
 * through a Context to add a relationship that no endpoint here creates.
 */
package com.lanvebex.issues;

import static com.lanvebex.issues.TestServer.json;
import static com.lanvebex.issues.TestServer.parse;
import static com.lanvebex.issues.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.poi.xslf.usermodel.XMLSlideShow;
import org.apache.poi.xslf.usermodel.XSLFPictureShape;
import org.apache.poi.xslf.usermodel.XSLFShape;
import org.apache.poi.xslf.usermodel.XSLFSlide;
import org.apache.poi.xslf.usermodel.XSLFTable;
import org.apache.poi.xslf.usermodel.XSLFTextShape;
import org.junit.jupiter.api.Test;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;

import jakarta.json.JsonObject;
import matrix.db.Context;

/** The issue's primary image, its copy on duplication, and the PPTX exports. */
class ImagesExportTest {

	/**
	 * Creates an issue assigned to login2 and answers its physical id. The title is spliced into
	 * the JSON unescaped, so it must hold no quotes.
	 */
	private static String create(String title) throws Exception {
		return json("POST", "", "{\"title\":\"" + title + "\",\"reportingOrganization\":\"Company Name\","
				+ "\"assignees\":[{\"user\":\"login2\",\"type\":\"person\"}]}").getJsonObject("body").getString("physicalId");
	}

	/** The seeded document with a PNG checked in under the generic format. */
	private static String document() throws Exception {
		// Resolves the document by type, name and revision to its physical id, so tests never
		// hard-code that id.
		return json("POST", "/objects/from-tnr-to-physical-id", "{\"type\":\"Document\",\"name\":\"DOC-0001\",\"revision\":\"A\"}")
				.getJsonObject("body").getString("physicalId");
	}

	/**
	 * Calls the primary-image endpoint of an issue with any verb and answers the body object of
	 * the JSON answer.
	 */
	private static JsonObject image(String method, String issue, String body) throws Exception {
		return json(method, "/" + issue + "/images/primary", body).getJsonObject("body");
	}

	/**
	 * Loads the PNG that the seeded document is expected to hold, for byte comparison with
	 * downloads and slide pictures.
	 */
	private static byte[] photo() throws Exception {
		return ImagesExportTest.class.getResourceAsStream("/standin/bracket-photo.png").readAllBytes();
	}

	/**
	 * Fetches an absolute URL, since the image endpoint answers a full one, and closes the stream
	 * after reading it whole.
	 */
	private static byte[] read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Answers the body as bytes rather than as a string like TestServer.send, because the export
	 * is a binary PPTX. A null body sends no body; the JSON content type is always set.
	 */
	private static HttpResponse<byte[]> download(String method, String path, String body) throws Exception {
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.base() + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json").build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/** The texts of each slide: its text shapes, then its table cells row by row. */
	private static List<List<String>> slides(byte[] pptx) throws Exception {
		List<List<String>> slides = new ArrayList<>();
		try (XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(pptx))) {
			for (XSLFSlide slide : show.getSlides()) {
				List<String> texts = new ArrayList<>();
				// Only text shapes and tables are read, so pictures add nothing and the lists hold
				// text only. Table cells are appended row by row, left to right, so a 2x2 table
				// gives r0c0, r0c1, r1c0, r1c1.
				for (XSLFShape shape : slide.getShapes())
					if (shape instanceof XSLFTextShape)
						texts.add(((XSLFTextShape) shape).getText());
					else if (shape instanceof XSLFTable table)
						for (int r = 0; r < table.getNumberOfRows(); r++)
							for (int c = 0; c < table.getNumberOfColumns(); c++)
								texts.add(table.getCell(r, c).getText());
				slides.add(texts);
			}
		}
		return slides;
	}

	private static String today() {
		// Today's date in the short style of the default locale, with any slashes turned into
		// dashes. This matches the date carried in the export's file name.
		return DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date()).replace("/", "-");
	}

	@Test
	void thePrimaryImageIsSetReadAndRemoved() throws Exception {
		String issue = create("Image of a cracked bracket");
		String doc = document();
		// With lock false, a later PUT may replace the image. The answer names the file after the
		// document id with a .png suffix.
		JsonObject set = image("PUT", issue, "{\"document\":\"" + doc + "\",\"lock\":false}");
		assertEquals(doc + ".png", set.getString("fileName"));
		assertEquals(false, set.getBoolean("lock"));

		JsonObject got = image("GET", issue, null);
		// The holder answered on setting equals the one read back, and it has the 32-character id
		// form.
		assertEquals(set.getString("holder"), got.getString("holder"));
		assertTrue(got.getString("holder").matches("\\w{32}"));
		assertEquals(doc + ".png", got.getString("fileName"));
		assertTrue(got.getString("url").startsWith("http://localhost:"), got.getString("url"));
		// The URL points at the local server and serves exactly the PNG held by the document.
		assertArrayEquals(photo(), read(got.getString("url")));

		assertEquals(issue, image("DELETE", issue, null).getString("physicalId"));
		got = image("GET", issue, null);
		// After DELETE the three fields are still present; the concatenation check requires each
		// of them to be empty.
		assertEquals("", got.getString("holder") + got.getString("fileName") + got.getString("url"));
	}

	@Test
	void aLockedGalleryKeepsItsImage() throws Exception {
		String issue = create("Locked image");
		String doc = document();
		// Lock true fixes the image. The second PUT, naming a part and lock false, neither
		// replaces the file nor clears the lock, and its answer shows the kept state.
		assertEquals(true, image("PUT", issue, "{\"document\":\"" + doc + "\",\"lock\":true}").getBoolean("lock"));
		JsonObject kept = image("PUT", issue, "{\"document\":\"" + PlatformJobsTest.partId("PRT-0001", "A") + "\",\"lock\":false}");
		assertEquals(true, kept.getBoolean("lock"));
		assertEquals(doc + ".png", kept.getString("fileName"));
		assertEquals(true, image("GET", issue, null).getBoolean("lock"));
	}

	@Test
	void aCopyWithAttachmentsGetsTheImageAndDocuments() throws Exception {
		String issue = create("Original with attachments");
		String doc = document();
		image("PUT", issue, "{\"document\":\"" + doc + "\",\"lock\":false}");
		// No job of the project links a reference document, so the test links one through the host API.
		try (Context context = new Context("login1", "ctx::VPLMProjectLeader.Company Name.Common Space", Locale.ENGLISH)) {
			// Links the document to the issue as a reference document; the duplicate is then
			// expected to carry the same link.
			DomainRelationship.connect(context, new DomainObject(issue), "Reference Document", true, new String[] { doc }, false);
			// The duplication runs inside the try, so the context is still open for the
			// getInfoList check on the copy.
			String copy = json("POST", "/" + issue + "/duplication", "{\"attachments\":true}").getJsonObject("body")
					.getString("physicalId");
			JsonObject image = image("GET", copy, null);
			assertEquals(doc + ".png", image.getString("fileName"));
			// The copy has the same file name but its own holder, so duplication creates a new
			// holder rather than sharing the source's.
			assertNotEquals(image("GET", issue, null).getString("holder"), image.getString("holder"));
			// The copy's reference documents, selected by physical id, are exactly the seeded
			// document.
			assertEquals(List.of(doc), new DomainObject(copy).getInfoList(context, "from[Reference Document].to.physicalid"));
		}
	}

	@Test
	void anIssueIsExportedToOneSlide() throws Exception {
		String issue = create("Bracket cracks under load");
		String part = PlatformJobsTest.partId("PRT-0001", "A");
		// Reports the issue against the part, so the slide carries a line for that part.
		json("PUT", "/" + issue + "/related", "{\"reportedAgainst\":[{\"physicalId\":\"" + part
				+ "\",\"objectType\":\"Part\",\"envId\":\"OnPremise\",\"serviceId\":\"3DSpace\",\"path\":[\"" + part + "\"]}]}");
		image("PUT", issue, "{\"document\":\"" + document() + "\",\"lock\":false}");
		JsonObject body = json("GET", "/" + issue, null).getJsonObject("body");
		HttpResponse<byte[]> response = download("GET", "/" + issue + "/export/pptx", null);
		assertEquals(200, response.statusCode());
		// The Content-Disposition file name embeds today's date in the dashed form that today()
		// builds.
		assertEquals("attachment;filename=\"IM-" + today() + ".pptx\"",
				response.headers().firstValue("Content-Disposition").orElse(""));
		// The creation date is the ISO instant from the issue's JSON in the short default-locale
		// style, with its separators kept, unlike in the file name.
		String created = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
				.format(Date.from(Instant.parse(body.getString("created"))));
		// A single slide whose texts, shapes first and then table cells row by row, must equal
		// this list exactly. Any added shape or reordered cell breaks the comparison.
		assertEquals(List.of(List.of("Issue", "Bracket cracks under load", "Create", "Low", "Ann Smith", created, "Bob Jones",
				"Bracket (PRT-0001) A", "Owner", "Ann Smith", "Assignees", "Bob Jones", today())), slides(response.body()));
		try (XMLSlideShow show = new XMLSlideShow(new ByteArrayInputStream(response.body()))) {
			// The first picture shape on the slide must hold the PNG bytes that were set as the
			// primary image.
			XSLFPictureShape picture = (XSLFPictureShape) show.getSlides().get(0).getShapes().stream()
					.filter(XSLFPictureShape.class::isInstance).findFirst().orElseThrow();
			assertArrayEquals(photo(), picture.getPictureData().getData());
		}
	}

	@Test
	void aBatchExportsOneSlidePerIssue() throws Exception {
		String first = create("First of a batch");
		String second = create("Second of a batch");
		// Each sub-request is a GET of one issue resource. The export yields one slide per
		// request, in request order.
		String request = "{\"method\":\"GET\",\"url\":\"/resources/issues/%s\"}";
		HttpResponse<byte[]> response = download("POST", "/export/batch",
				"{\"requests\":[" + String.format(request, first) + "," + String.format(request, second) + "]}");
		List<List<String>> slides = slides(response.body());
		assertEquals(2, slides.size());
		// Index 1 of each slide's texts is the title, as in the single-issue export.
		assertEquals("First of a batch", slides.get(0).get(1));
		assertEquals("Second of a batch", slides.get(1).get(1));
	}

	@Test
	void moreThanAHundredIssuesAreRefused() throws Exception {
		List<String> requests = new ArrayList<>();
		// 101 sub-requests, one over the limit of 100. All of them name the same id, since only
		// the count refusal is checked.
		for (int i = 0; i < 101; i++)
			requests.add("{\"method\":\"GET\",\"url\":\"/resources/issues/" + "0".repeat(32) + "\"}");
		var response = send("POST", "/export/batch", "{\"requests\":[" + String.join(",", requests) + "]}");
		// The refusal answers 429, with an internal message and a shorter user-facing message.
		assertEquals(429, response.statusCode());
		JsonObject error = parse(response.body()).getJsonObject("error");
		assertEquals("You cannot export more than 100 issues in one PPTX", error.getString("internal"));
		assertEquals("Too many issues to export", error.getString("message"));
	}
}
