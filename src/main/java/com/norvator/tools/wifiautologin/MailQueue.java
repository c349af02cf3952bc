/*
 * Persists outgoing report mails in the default shared preferences and sends them later. queueMail
 * stores a prefixed body under a key built from a new ID and adds the ID to a string set,
 * countQueuedMails reports that set's size, and sendQueuedMails walks the set, deleting each entry
 * it reaches. All three methods synchronize on one static object so their read-modify-write of the
 * set does not interleave. Queueing requires the anonymous-data sharing preference, and sending
 * checks it again, so with it off queued mails are removed without being sent.
 */
package com.norvator.tools.wifiautologin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.norvator.common.logging.DebugLog;
import com.norvator.common.util.MailSender;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This class deals with the queue of mails that can be sent.
 * <p>
 * Contents of the preferences used:
 * wifiautologinmailqueue holds ID's (strings) of the emails to send
 * wifiautologinmailtext+id holds matching mailtext to send. ID is a string made up of the
 * subject and time of queueing into mailqueue.
 * <p>
 * ID's in the queue are deleted once sending has been attempted, or when there is no matching mailtext.
 * </p>
 */
public class MailQueue {
    /**
     * Serves as the monitor the static methods synchronize on; because new Handler() needs a
     * Looper on the current thread, the class must first be loaded on a thread that has one.
     */
    private static Handler lock = new Handler();

    /**
     * Returns the number of queued IDs, or 0 for a null context or when no queue has been stored
     * yet.
     */
    public static int countQueuedMails(Context context) {
        synchronized (lock) {
            if (context==null) return 0;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> mailqueue = sharedPref.getStringSet("wifiautologinmailqueue", null);
            return mailqueue == null ? 0 : mailqueue.size();
        }
    }

    /**
     * Adds one mail prefixed with device details and the current date and time; nothing is queued
     * for any null argument, when sharing is off, or when three mails are already waiting.
     */
    public static void queueMail(Context context, String subject, String mailText) {
        String id, prefix;

        synchronized (lock) {
            if (context==null || subject==null || mailText==null) return;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            boolean shareanonymousdata = sharedPref.getBoolean("wifiautologin_shareanonymousdata", false);

            if (!shareanonymousdata) return;
            Set<String> mailqueue = sharedPref.getStringSet("wifiautologinmailqueue", null);

            if (mailqueue == null) mailqueue = new HashSet<String>();
            // The queue is capped at three entries, and further mails are dropped rather than
            // replacing older ones.
            if (mailqueue.size() >= 3) return;
            SharedPreferences.Editor edit = sharedPref.edit();
            // The ID is the subject plus a millisecond timestamp, e.g. subject "X" at time 12345
            // gives "X 12345"; the same subject in the same millisecond gives the same ID and the
            // second text overwrites the first.
            id = subject + " " + System.currentTimeMillis();
            prefix =  "Android version: " + Build.VERSION.SDK_INT + "\n";
            prefix += "Manufacturer: " + Build.MANUFACTURER + "\n";
            prefix += "Model: " + Build.MODEL + "\n";
            prefix += "Product: " + Build.PRODUCT + "\n";
            prefix += "Date and Time: " + DateFormat.getDateTimeInstance().format(new Date()) + "\n\n\n";
            mailText = prefix + mailText;
            mailqueue.add(id);
            // The body is stored under the text prefix plus the ID, so sendQueuedMails can find it
            // from the ID alone.
            edit.putString("wifiautologinmailtext" + id, mailText);
            edit.putStringSet("wifiautologinmailqueue", mailqueue);
            edit.apply();
        }
    }

    @SuppressLint("CommitPrefEdits")
	public static void sendQueuedMails(Context context) {
        synchronized (lock) {
            if (context==null) return;
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            Set<String> mailqueue = sharedPref.getStringSet("wifiautologinmailqueue", null);
            // An empty or absent queue returns before any editor is created.
            if (mailqueue == null || mailqueue.size() == 0) return;
            SharedPreferences.Editor edit = sharedPref.edit();

            for (Iterator<String> iter = mailqueue.iterator(); iter.hasNext(); ) {
                String subject = iter.next();
                // A null ID has no text key to look up, so it is only dropped from the set.
                if (subject == null) {
                    DebugLog.log("WifiAutoLogin", "No subject: mail deleted.");
                    iter.remove();
                } else {
                    // The ID doubles as the mail subject and as the suffix of its text key.
                    String mailText = sharedPref.getString("wifiautologinmailtext" + subject, null);
                    if (mailText == null) {
                        DebugLog.log("WifiAutoLogin", "No mailtext: mail deleted: " + subject);
                        edit.remove("wifiautologinmailtext" + subject);
                        iter.remove();
                    } else {
                        // Each attempt uses a new MailSender configured with the fixed relay host,
                        // port and addresses.
                        MailSender m = new MailSender();
                        m.setHost("mailrelay.example");
                        m.setPort(51300);
                        m.setBody(mailText);
                        m.setFrom("reports@mailrelay.example");
                        m.setSubject(subject);
                        m.setTo("reports@mailrelay.example");
                        boolean send = false;
                        // The sharing preference is read again for each mail, so turning it off
                        // after queueing leaves send false and the mail is deleted unsent.
                        boolean shareanonymousdata = sharedPref.getBoolean("wifiautologin_shareanonymousdata", false);
                        if (shareanonymousdata) try {
                            send = m.send();
                        } catch (Exception e) {
                            // Any exception from sending counts as a failed send.
                            DebugLog.log("WifiAutoLogin", "Exception during sending mail: " + e.getMessage());
                            send = false;
                        }
                        // On success the entry is removed and the loop ends; later entries wait
                        // for the next call.
                        if (send) {
                            DebugLog.log("WifiAutoLogin", "Mail succesfully sent: " + subject);
                            edit.remove("wifiautologinmailtext" + subject);
                            iter.remove();
                            break;             // Send only one mail per call
                        } else {
                            // A failed mail is removed too, not retried, and the loop continues
                            // with the next entry.
                            DebugLog.log("WifiAutoLogin", "Failed to send mail. Will also be removed: " + subject);
                            edit.remove("wifiautologinmailtext" + subject);
                            iter.remove();
                        }
                    }
                }
            }
            // Writing the set back after the loop persists all removals made through the iterator,
            // together with the text deletions, in one apply.
            edit.putStringSet("wifiautologinmailqueue", mailqueue);
            edit.apply();
        }
    }
}
