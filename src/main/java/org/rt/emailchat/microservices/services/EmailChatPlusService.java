package org.rt.emailchat.microservices.services;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import org.alicebot.ab.Bot;
import org.alicebot.ab.Chat;
import org.apache.camel.Exchange;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;

public class EmailChatPlusService {
	String botname = "alice3";
 	String path = ".";
 	Bot bot = new Bot(botname, path);
 	
	public void chat(Exchange exchange) throws MessagingException, IOException, JSONException {
		String mailTextBody = "No body in Mail message";
		// Incoming headers are copied so the out message keeps from, to and subject.
		exchange.getOut().setHeaders(exchange.getIn().getHeaders());
		// The mailTextBody may contain hash-tags preceded with "#" or "@".
		mailTextBody = (String) exchange.getIn().getBody();
		String from = (String) exchange.getIn().getHeader("from");
		String date = (String) exchange.getIn().getHeader("emailDate");
		String to = (String) exchange.getIn().getHeader("to");
		String subject = (String) exchange.getIn().getHeader("subject");
		String originalmailtextbody = (String) exchange.getIn().getHeader("originalmailtextbody");

		String chatbotReply;

		// Only the bare address, cut at any space, is passed to the session.
		Chat chatSession = new Chat(bot, false, new InternetAddress(from).getAddress().split(" ")[0]);

		// Parse the email date header
		DateTimeFormatter dtf = DateTimeFormat.forPattern("EEE, dd MMM yyyy HH:mm:ss Z");
		// setting a map of tz abbreviation to full time offset
		Map<String, String> timezoneMapping = new HashMap<String, String>();

		// Add mappings for various time zone abbreviations
		timezoneMapping.put("PST", "-08:00"); // Pacific Standard Time
		timezoneMapping.put("PDT", "-07:00"); // Pacific Daylight Time
		timezoneMapping.put("MST", "-07:00"); // Mountain Standard Time
		timezoneMapping.put("MDT", "-06:00"); // Mountain Daylight Time
		timezoneMapping.put("CST", "-06:00"); // Central Standard Time
		timezoneMapping.put("CDT", "-05:00"); // Central Daylight Time
		timezoneMapping.put("EST", "-05:00"); // Eastern Standard Time
		timezoneMapping.put("EDT", "-04:00"); // Eastern Daylight Time
		timezoneMapping.put("GMT", "+00:00"); // Greenwich Mean Time
		timezoneMapping.put("BST", "+01:00"); // British Summer Time
		timezoneMapping.put("CET", "+01:00"); // Central European Time
		timezoneMapping.put("CEST", "+02:00"); // Central European Summer Time
		timezoneMapping.put("EET", "+02:00"); // Eastern European Time
		timezoneMapping.put("EEST", "+03:00"); // Eastern European Summer Time
		timezoneMapping.put("IST", "+05:30"); // Indian Standard Time
		timezoneMapping.put("JST", "+09:00"); // Japan Standard Time
		timezoneMapping.put("AEST", "+10:00"); // Australian Eastern Standard Time
		timezoneMapping.put("AEDT", "+11:00"); // Australian Eastern Daylight Time
		timezoneMapping.put("NZST", "+12:00"); // New Zealand Standard Time
		timezoneMapping.put("NZDT", "+13:00"); // New Zealand Daylight Time

		// The abbreviation is the last space-separated token of the date
		String timeZoneAbbreviation = date.substring(date.lastIndexOf(' ') + 1);
		String timeZoneOffset = timezoneMapping.get(timeZoneAbbreviation);
		if (timeZoneOffset != null)
			date = date.replace(timeZoneAbbreviation, timeZoneOffset);

		// withOffsetParsed keeps the mail's own offset as the zone, so getID yields a fixed-offset
		// id such as "-08:00" that DateTimeZone.forID can read back.
		DateTime instant = dtf.withOffsetParsed().parseDateTime(date);
		DateTimeZone dtZone = instant.getZone();
		// "unknown" marks a session with no timezone yet. Otherwise the stored value must be
		// non-null, or the comparison below throws.
		if ("unknown".equals(chatSession.predicates.get("timezone"))) {
			// First known timezone of this sender is remembered
			chatSession.predicates.put("timezone", dtZone.getID());
		}
		// else if it is different than what is known, do the conversion
		else if (!chatSession.predicates.get("timezone").equals(dtZone.getID())) {
			DateTimeZone dtz = DateTimeZone.forID(chatSession.predicates.get("timezone"));
			date = dtf.withOffsetParsed().print(instant.withZone(dtz));
		}

		chatSession.predicates.put("from", from);
		chatSession.predicates.put("date", date);
		chatSession.predicates.put("to", to);
		chatSession.predicates.put("subject", subject);
		chatSession.predicates.put("originalmailtextbody", originalmailtextbody);

		String text = mailTextBody;
		// Drop numeric hashtags such as #12 or #12-3
		text = text.replaceAll("[#]\\d+(?:-\\d)*", " ");

		String regex =
				"(^| )+" +
						"([@#]\\w+(?:-\\w+)*)";

		// A tag must start the text or follow a space, so "a#b" is skipped; "hi #foo-bar @ann"
		// gives "#foo-bar" and "@ann". Numeric tags were removed first because \w also matches
		// digits.
		Matcher matcher = Pattern.compile(regex).matcher(text);

		// Extract hashtags from  text
		Set<String> mailSet = new HashSet<String>();
		JSONArray mailTagArray = new JSONArray();
		String totalTags= "";
		String mailTags = "";
		while (matcher.find()) {
			mailSet.add(matcher.group(2));
		}
		//Now, replace the hashtags/ mentions found from text
		text = text.replaceAll(
				"(^| )+" +
						"([@#]\\w+(?:-\\w+)*)",
				" ");

		//Convert the mailSet to a string and store in mailTags
		StringBuilder builder = new StringBuilder();
		for (String tag : mailSet) {
			builder.append(tag).append(" ");
		}
		mailTags = builder.toString();

		Iterator<String> itr = mailSet.iterator();
		while (itr.hasNext()) {
			mailTagArray.put(itr.next());
		}
		// Merge the tags of this mail into the tags known for the session
		totalTags = chatSession.predicates.get("tags");
		// Assumes the "tags" predicate is set; an empty value splits into one empty entry.
		Set<String> totalSet = new HashSet<String>(Arrays.asList(totalTags.split(" +")));
		for (int i = 0; i < mailTagArray.length(); i++) {
			totalSet.add(mailTagArray.getString(i));
		}
		StringBuilder builder2 = new StringBuilder();
		for (String tag : totalSet) {
			builder2.append(tag).append(" ");
		}
		totalTags = builder2.toString();
		chatSession.predicates.put("tags", totalTags);
		chatSession.predicates.put("mailtags", mailTags);
 
		// "First Last <x@y>" stores "First"; a From with no display name stores its address.
		InternetAddress sender = new InternetAddress(from);
		chatSession.predicates.put("name", Objects.requireNonNullElse(sender.getPersonal(), sender.getAddress()).split(" ")[0]);

		// A subject starting with the bot's name is answered instead of the body
		if (subject.matches("(?i)^" + chatSession.bot.properties.get("name") + ".*")) {
			chatbotReply = chatSession.emailmultisentenceRespond(subject);
		} else {
			chatbotReply = chatSession.emailmultisentenceRespond(text);
		}
		//Set the output body and headers
		exchange.getOut().setBody(mailTextBody);
		exchange.getOut().setHeader("mailTags",mailTags);
		exchange.getOut().setHeader("mailTextBody",mailTextBody);
		exchange.getOut().setHeader("timezone", chatSession.predicates.get("timezone"));
		//The output of the chatbot is also set
		exchange.getOut().setHeader("chatbotReply",chatbotReply);
	}
}
