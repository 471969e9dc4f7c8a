package com.lanvebex.issues;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.servlet.ServletContainer;

import jakarta.json.Json;
import jakarta.json.JsonObject;

/**
 * Serves the application's Config with Jersey in an embedded Jetty on a free localhost port,
 * once for all tests, and sends requests to it as a client would.
 */
public final class TestServer {
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private static String base;

	private TestServer() {
	}

	public static synchronized String base() throws Exception {
		if (base == null) {
			Server server = new Server(0);
			ServletContextHandler handler = new ServletContextHandler();
			handler.setContextPath("/");
			handler.setResourceBase("src/main/webapp");
			handler.addServlet(new ServletHolder(new ServletContainer(ResourceConfig.forApplicationClass(Config.class))),
					"/resources/issues/*");
			server.setHandler(handler);
			server.start();
			base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/resources/issues";
		}
		return base;
	}

	/** Sends a request as the given user (null: the default person), with an optional JSON body. */
	public static HttpResponse<String> send(String user, String method, String path, String body) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base() + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
				.header("Content-Type", "application/json");
		if (user != null)
			request.header("Authorization",
					"Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
		return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	public static HttpResponse<String> send(String method, String path, String body) throws Exception {
		return send(null, method, path, body);
	}

	/** Sends the request and answers the JSON object it gets back. */
	public static JsonObject json(String method, String path, String body) throws Exception {
		return parse(send(method, path, body).body());
	}

	public static JsonObject parse(String text) {
		return Json.createReader(new StringReader(text)).readObject();
	}
}
