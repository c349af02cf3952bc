/*
 * Accepts SMTP clients one at a time on a daemon thread and answers only as much of the protocol
 * as a client needs to deliver: a greeting, 250 to each command, 354 after DATA, then the lines up
 * to a lone dot become one entry in mails. Closing the server socket makes accept throw, which
 * ends the thread.
 */
package com.norvator.tools.wifiautologin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An SMTP relay on this machine, on the port that MailQueue names; src/test/hosts points the
 * relay's name here. It keeps the data of every mail it takes.
 */
class LocalMailRelay implements Closeable {

	/**
	 * Synchronized, as the serving thread adds while the test thread reads.
	 */
	final List<String> mails = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Bound while the object is built, so the port already listens when the constructor returns.
	 */
	private final ServerSocket socket = new ServerSocket(51300, 5, InetAddress.getByName("127.0.0.1"));

	LocalMailRelay() throws IOException {
		Thread thread = new Thread(this::serve);
		// A daemon thread cannot keep the JVM alive if a relay is left open.
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		try {
			while (true) {
				try (Socket client = socket.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
					Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.UTF_8);
					reply(out, "220 relay");
					StringBuilder mail = null;
					// mail is non-null only between DATA and the closing dot.
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						if (mail != null) {
							if (line.equals(".")) {
								mails.add(mail.toString());
								mail = null;
								reply(out, "250 queued");
							} else {
								mail.append(line).append('\n');
							}
						} else if (line.startsWith("DATA")) {
							mail = new StringBuilder();
							reply(out, "354 go on");
						} else if (line.startsWith("QUIT")) {
							reply(out, "221 bye");
							break;
						} else {
							reply(out, "250 ok");
						}
					}
				}
			}
		} catch (IOException closed) {
			// The relay was closed
		}
	}

	private static void reply(Writer out, String line) throws IOException {
		out.write(line + "\r\n");
		out.flush();
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
