/*
 * Runs a Camel route that reads each mail from {{mail.in}}, has EmailChatPlusService.chat answer
 * it, and sends that answer back to the sender through {{mail.out}}.
 */
package org.rt.emailchat.microservices;

import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.main.Main;
import org.rt.emailchat.microservices.services.EmailChatPlusService;

public class EmailChatPlusApplication extends RouteBuilder {
	public static void main(String[] args) throws Exception {
		Main main = new Main();
		main.configure().addRoutesBuilder(new EmailChatPlusApplication());
		main.run(args);
	}

	// Each mail in the bot's mailbox is answered by one service for the whole run.
	@Override
	public void configure() {
		// Order matters: 'to' copies 'from' before 'from' becomes the bot's address, and
		// removeHeaders drops every other incoming header except those four.
		from("{{mail.in}}")
				.convertBodyTo(String.class)
				.setHeader("emailDate", header("Date"))
				.setHeader("originalmailtextbody", body())
				.bean(new EmailChatPlusService(), "chat")
				.setBody(header("chatbotReply"))
				.removeHeaders("*", "from", "subject", "mailTags", "timezone")
				.setHeader("to", header("from"))
				.setHeader("from", simple("{{mail.address}}"))
				.setHeader("subject", simple("Re: ${header.subject}"))
				.to("{{mail.out}}");
	}
}
