/*
 * Stand-in for the mail sender of the maker's common library, which no registry serves. It sends
 * one plain-text mail by SMTP through javax.mail.
 */
package com.norvator.common.util;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class MailSender {

	private String host;
	private int port = 25;
	private String from;
	private String to;
	private String subject;
	private String body;

	public void setHost(String host) { this.host = host; }

	public void setPort(int port) { this.port = port; }

	public void setFrom(String from) { this.from = from; }

	public void setTo(String to) { this.to = to; }

	public void setSubject(String subject) { this.subject = subject; }

	public void setBody(String body) { this.body = body; }

	/**
	 * @return whether the relay took the mail
	 */
	public boolean send() {
		Properties properties = new Properties();
		properties.put("mail.smtp.host", host);
		properties.put("mail.smtp.port", String.valueOf(port));
		properties.put("mail.smtp.connectiontimeout", "10000");
		properties.put("mail.smtp.timeout", "10000");
		try {
			MimeMessage message = new MimeMessage(Session.getInstance(properties));
			message.setFrom(new InternetAddress(from));
			message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
			message.setSubject(subject);
			message.setText(body);
			Transport.send(message);
			return true;
		} catch (MessagingException e) {
			return false;
		}
	}
}
