// Stand-in for the host platform's file server: a small HTTP server of the JDK, started at first use
// on localhost and a free port, serves the checked-in files; each gets an http URL of that server.
package com.matrixone.fcs.mcs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import matrix.db.BusinessObjectProxy;
import matrix.db.Context;
import matrix.db.Store;

public final class FileURL {
	private static HttpServer fileServer;

	private FileURL() {
	}

	/** One URL for each proxy that names a file checked in on its object; the server parameter is not used. */
	public static String[] getFileURLs(Context context, String server, List<BusinessObjectProxy> proxies)
			throws Exception {
		List<String> urls = new ArrayList<>();
		for (BusinessObjectProxy proxy : proxies) {
			Store.Obj obj = Store.get().object(proxy.getObjectId());
			if (obj != null && obj.files.getOrDefault(proxy.getFormat(), List.of()).contains(proxy.getFileName()))
				urls.add(new URI("http", null, "localhost", port(), "/" + obj.id + "/" + proxy.getFormat() + "/"
						+ proxy.getFileName(), null, null).toASCIIString());
		}
		return urls.toArray(new String[0]);
	}

	/** The port of the file server, started at the first call: each path is a file under Store.FILES. */
	private static synchronized int port() throws IOException {
		if (fileServer == null) {
			fileServer = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
			fileServer.createContext("/", FileURL::serve);
			fileServer.start();
		}
		return fileServer.getAddress().getPort();
	}

	private static void serve(HttpExchange exchange) throws IOException {
		Path file = Store.FILES.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		boolean found = file.startsWith(Store.FILES) && Files.isRegularFile(file);
		exchange.sendResponseHeaders(found ? 200 : 404, found ? Files.size(file) : -1);
		if (found)
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file, out);
			}
		exchange.close();
	}
}
