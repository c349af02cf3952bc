/*
 * Checks MailQueue and CrashHandler against the data-sharing opt-in: nothing queues without it,
 * the queue keeps at most three mails, a send delivers one mail to LocalMailRelay and removes it
 * from the queue, and an uncaught exception becomes a queued crash report that still reaches the
 * previous handler.
 */
package com.norvator.tools.wifiautologin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MailTest extends AppTest {

	@Test
	public void queuedMailIsSentToRelayAndLeavesQueue() throws Exception {
		prefs.edit().putBoolean("wifiautologin_shareanonymousdata", true).commit();
		// Four mails for a queue that keeps three.
		for (int i = 1; i <= 4; i++) {
			MailQueue.queueMail(app, "[REPORT] " + i, "report " + i);
		}
		// At most 3 wait
		assertEquals(3, MailQueue.countQueuedMails(app));
		try (LocalMailRelay relay = new LocalMailRelay()) {
			MailQueue.sendQueuedMails(app);
			assertEquals(1, relay.mails.size());
			assertTrue(relay.mails.get(0).contains("To: reports@mailrelay.example"));
			assertTrue(relay.mails.get(0).contains("Subject: [REPORT] "));
			assertTrue(relay.mails.get(0).contains("\nreport "));
		}
		// One mail went out, so three became two.
		assertEquals(2, MailQueue.countQueuedMails(app));
	}

	@Test
	public void nothingQueuedWithoutOptInAndFailedSendLeavesQueue() {
		MailQueue.queueMail(app, "[REPORT]", "report");
		assertEquals(0, MailQueue.countQueuedMails(app));
		prefs.edit().putBoolean("wifiautologin_shareanonymousdata", true).commit();
		MailQueue.queueMail(app, "[REPORT]", "report");
		// No relay listens: the mail fails and is dropped all the same
		MailQueue.sendQueuedMails(app);
		assertEquals(0, MailQueue.countQueuedMails(app));
	}

	@Test
	public void uncaughtExceptionIsQueuedAsCrashReport() throws Exception {
		prefs.edit().putBoolean("wifiautologin_shareanonymousdata", true).commit();
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] passedOn = new Throwable[1];
		// A recording handler installed first stands in for the system's, so the crash
		// CrashHandler passes on ends up in passedOn instead of ending the test.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn[0] = ex);
		try {
			new CrashHandler(app);
			RuntimeException crash = new RuntimeException("boom");
			// The exception is thrown on its own thread so it goes uncaught there; join waits for
			// the handler to finish.
			Thread thread = new Thread(() -> { throw crash; });
			thread.start();
			thread.join();
			assertSame(crash, passedOn[0]);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
		// The queue is a set of ids, and each id keys its mail text under wifiautologinmailtext
		// followed by the id.
		String id = prefs.getStringSet("wifiautologinmailqueue", null).iterator().next();
		assertTrue(id.startsWith("[Wifi AutoLogin 2.9.1] [CRASH]"));
		assertTrue(prefs.getString("wifiautologinmailtext" + id, "").contains("java.lang.RuntimeException: boom"));
	}
}
