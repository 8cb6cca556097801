/*
 * Starts the application once and drives it end to end through GreenMail. Each test builds a mail
 * to alice@localhost, sends it over SMTP, waits until both that mail and the bot's reply have
 * arrived, and checks the reply's headers and body.
 */
package org.rt.emailchat.microservices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.Message.RecipientType;
import javax.mail.Transport;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

// The service as its main starts it, against GreenMail on the ports of application.properties.
// Each test mails from its own sender, since the senders' sessions live for the whole run.
class EmailChatPlusApplicationTest {
	/**
	 * One GreenMail server serves the whole class, so the route started in start() keeps polling
	 * the same mailbox while received mail piles up across tests, which reply() counts on.
	 */
	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP_IMAP)
			.withConfiguration(GreenMailConfiguration.aConfig().withUser("alice@localhost", "alice", "alice"))
			.withPerMethodLifecycle(false);

	@BeforeAll
	static void start() {
		// main.run blocks until Camel shuts down, so it gets its own thread; being a daemon, that
		// thread lets the JVM exit after the tests.
		Thread main = new Thread(() -> {
			try {
				EmailChatPlusApplication.main(new String[0]);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		main.setDaemon(true);
		main.start();
	}

	static MimeMessage mail(String from, String subject, String date, String text) throws MessagingException {
		MimeMessage mail = new MimeMessage(greenMail.getSmtp().createSession());
		mail.setFrom(from);
		mail.setRecipients(RecipientType.TO, "alice@localhost");
		mail.setSubject(subject);
		mail.setHeader("Date", date);
		mail.setText(text);
		return mail;
	}

	static MimeMessage reply(MimeMessage mail) throws MessagingException {
		// Waits for two more mails than are there now: the one sent to alice and the bot's reply.
		// With 4 already received it waits for 6 and takes the last as the reply.
		int count = greenMail.getReceivedMessages().length + 2;
		Transport.send(mail);
		assertTrue(greenMail.waitForIncomingEmail(30000, count));
		MimeMessage[] received = greenMail.getReceivedMessages();
		return received[received.length - 1];
	}

	static String body(MimeMessage reply) {
		return GreenMailUtil.getBody(reply).trim();
	}

	@Test
	void answersEachSentenceToTheSenderFromTheBot() throws Exception {
		MimeMessage reply = reply(mail("Ann Smith <ann@localhost>", "Hi", "Thu, 17 Dec 2026 10:00:00 +0100", "Hello Alice. How are you?"));
		assertEquals("Ann Smith <ann@localhost>", reply.getHeader("To", null));
		assertEquals("alice@localhost", reply.getHeader("From", null));
		assertEquals("Re: Hi", reply.getSubject());
		assertEquals("Hi Ann, I am Alice. You said: How are you.", body(reply));

		// The empty text is replaced by a multipart/alternative body; the asserted reply is only
		// the greeting, so the html part adds no sentence.
		MimeMessage alternative = mail("Ann Smith <ann@localhost>", "Again", "Thu, 17 Dec 2026 11:00:00 +0100", "");
		MimeBodyPart plain = new MimeBodyPart();
		plain.setText("Hello there");
		MimeBodyPart html = new MimeBodyPart();
		html.setContent("<p>Bye</p>", "text/html");
		alternative.setContent(new MimeMultipart("alternative", plain, html));
		assertEquals("Hi Ann, I am Alice.", body(reply(alternative)));
		// With no display name in From, the reply greets by the bare address.
		assertEquals("Hi eve@localhost, I am Alice.", body(reply(mail("eve@localhost", "Bare", "Thu, 17 Dec 2026 12:00:00 +0100", "Hello Alice."))));
	}

	@Test
	void gathersTagsButNotNumericOrInWordOnes() throws Exception {
		MimeMessage reply = reply(mail("Bob Jones <bob@localhost>", "Tags", "Thu, 17 Dec 2026 10:00:00 +0100", "#foo-bar to @ann, not #12 nor mail#x"));
		// mailTags holds the tags space-separated; #12 is numeric and mail#x sits inside a word,
		// so neither is kept.
		assertEquals(Set.of("#foo-bar", "@ann"), Set.of(reply.getHeader("mailTags", null).trim().split(" +")));

		reply = reply(mail("Bob Jones <bob@localhost>", "Tags", "Thu, 17 Dec 2026 11:00:00 +0100", "#baz what are my tags"));
		assertEquals(Set.of("#baz"), Set.of(reply.getHeader("mailTags", null).trim().split(" +")));
		// The header holds only this mail's tag, but the body lists every tag Bob has sent so far.
		assertEquals(Set.of("#foo-bar", "@ann", "#baz"), Set.of(body(reply).replace("Your tags are:", "").trim().split(" +")));
	}

	@Test
	void keepsTheFirstTimezoneAndGivesLaterDatesInIt() throws Exception {
		MimeMessage reply = reply(mail("Cid Moss <cid@localhost>", "Zone", "Thu, 17 Dec 2026 10:00:00 -0800", "Hi"));
		assertEquals("-08:00", reply.getHeader("timezone", null));

		// 10:00 CET is 09:00 UTC, which is 01:00 in the -08:00 zone kept from the first mail.
		reply = reply(mail("Cid Moss <cid@localhost>", "Zone", "Fri, 18 Dec 2026 10:00:00 CET", "What is the date?"));
		assertEquals("-08:00", reply.getHeader("timezone", null));
		assertEquals("Your mail is dated Fri, 18 Dec 2026 01:00:00 -0800.", body(reply));
	}

	@Test
	void answersTheSubjectWhenItStartsWithTheBotsName() throws Exception {
		// The reply starts with the answer to the question after the bot's name in the subject.
		MimeMessage reply = reply(mail("Dee Lane <dee@localhost>", "alice, what are my tags?", "Thu, 17 Dec 2026 10:00:00 +0100", "Hello Alice."));
		assertTrue(body(reply).startsWith("Your tags are:"), body(reply));
	}
}
