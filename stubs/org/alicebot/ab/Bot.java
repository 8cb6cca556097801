// Stand-in for Program AB's Bot (an AIML chatbot interpreter that no reachable registry serves),
// written from EmailChatPlusService's calls: the bot's properties, its categories and the
// predicates of each customer it has talked to.
package org.alicebot.ab;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Bot {
	private static final Pattern CATEGORY = Pattern.compile(
			"<category>\\s*<pattern>(.*?)</pattern>\\s*<template>(.*?)</template>\\s*</category>", Pattern.DOTALL);

	public final Map<String, String> properties;
	final Map<String, String> defaultPredicates;
	// pattern -> template, in the order of the aiml files
	final Map<Pattern, String> categories = new LinkedHashMap<Pattern, String>();
	final Map<String, Map<String, String>> sessions = new HashMap<String, Map<String, String>>();

	public Bot(String name, String path) {
		Path dir = Path.of(path, "bots", name);
		properties = read(dir.resolve("config/properties.txt"));
		defaultPredicates = read(dir.resolve("config/predicates.txt"));
		try (DirectoryStream<Path> files = Files.newDirectoryStream(dir.resolve("aiml"), "*.aiml")) {
			for (Path file : files) {
				Matcher category = CATEGORY.matcher(Files.readString(file));
				while (category.find()) {
					String regex = Pattern.quote(category.group(1).trim()).replace("*", "\\E(.+)\\Q");
					categories.put(Pattern.compile(regex, Pattern.CASE_INSENSITIVE), category.group(2).trim());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// Lines of key:value
	private static Map<String, String> read(Path file) {
		Map<String, String> map = new HashMap<String, String>();
		try {
			for (String line : Files.readAllLines(file)) {
				int colon = line.indexOf(':');
				if (colon > 0)
					map.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return map;
	}
}
