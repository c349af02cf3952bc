/*
 * Answers every request on both servers with one handler whose outcome hangs on static state:
 * requests for the probe host are redirected with a 302 to the portal until loggedIn is set, the
 * login paths record the submitted form and set loggedIn from it, the logout path records its form
 * and clears loggedIn, and everything else gets a page holding one login form.
 */
package com.norvator.tools.wifiautologin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A hotspot portal on this machine, on ports 80 and 443, for the host names that src/test/hosts
 * points here: until a login with the right password, the probe of www.google.com is redirected to
 * the portal.
 */
class LocalPortal {

	/**
	 * Volatile, as server threads write it and the test thread reads it.
	 */
	static volatile boolean loggedIn;
	/** The form data of the last login or logout request, decoded */
	static volatile String lastRequest;
	private static boolean started;

	/**
	 * Resets the state on every call but binds the servers only once per JVM, as binding the same
	 * ports again would fail; synchronized keeps two calls from both binding.
	 */
	static synchronized void start(boolean loggedInAlready) throws Exception {
		loggedIn = loggedInAlready;
		lastRequest = "";
		if (started) return;
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", LocalPortal::answer);
		http.start();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream("target/test-portal.p12")) {
			keys.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and random source take the platform defaults.
		ssl.init(keyManagers.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", LocalPortal::answer);
		https.start();
		started = true;
	}

	private static void answer(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		// The query is appended right after the body; for a GET the body is empty, so form is just
		// the query.
		if (exchange.getRequestURI().getRawQuery() != null) form += exchange.getRequestURI().getRawQuery();
		form = URLDecoder.decode(form, StandardCharsets.ISO_8859_1);
		String page = "<html><form method=\"post\" action=\"https://wifiportal.telenet.be/homespot/login.html\"></form></html>";
		// startsWith, since the Host header may carry a port.
		if (host.startsWith("www.google.com")) {
			if (!loggedIn) {
				exchange.getResponseHeaders().add("Location", "http://wifiportal.telenet.be/homespot/");
				send(exchange, 302, "");
				return;
			}
			page = "google";
		} else if (path.endsWith("login.html") || path.equals("/custom/login")) {
			lastRequest = form;
			// Either the hotspot form's field or the custom form's field, with its right value,
			// logs in.
			loggedIn = form.contains("passWord=secret") || form.contains("pass=pw");
			page = loggedIn ? "You are logged in!" : "Wrong password";
		} else if (path.equals("/custom/logout")) {
			lastRequest = form;
			loggedIn = false;
		}
		send(exchange, 200, page);
	}

	private static void send(HttpExchange exchange, int status, String page) throws IOException {
		byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
		// -1 tells the server there is no body; 0 would mean a chunked one.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
