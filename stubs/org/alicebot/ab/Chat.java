// Stand-in for Program AB's Chat, written from EmailChatPlusService's calls: a customer's
// predicates, kept in memory by the Bot for the whole run, and sentence-by-sentence answers.
package org.alicebot.ab;

import java.util.HashMap;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Chat {
	private static final Pattern GET = Pattern.compile("<get name=\"(\\w+)\"/>");

	public Bot bot;
	public Map<String, String> predicates;

	// doWrites is not used: the predicates stay in memory.
	public Chat(Bot bot, boolean doWrites, String customerId) {
		this.bot = bot;
		predicates = bot.sessions.computeIfAbsent(customerId, id -> new HashMap<String, String>(bot.defaultPredicates) {
			@Override
			public String get(Object key) {
				return getOrDefault(key, "unknown");
			}
		});
	}

	public String emailmultisentenceRespond(String text) {
		StringJoiner reply = new StringJoiner(" ");
		for (String sentence : text.split("[.!?\\r\\n]+")) {
			String input = sentence.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
			for (Map.Entry<Pattern, String> category : bot.categories.entrySet()) {
				Matcher match = category.getKey().matcher(input);
				if (match.matches()) {
					String template = category.getValue().replace("<star/>", match.groupCount() > 0 ? match.group(1) : "");
					reply.add(GET.matcher(template).replaceAll(get -> Matcher.quoteReplacement(predicates.get(get.group(1)))));
					break;
				}
			}
		}
		return reply.toString();
	}
}
