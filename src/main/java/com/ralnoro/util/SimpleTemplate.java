package com.ralnoro.util;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with %Key markers, each replaced by the dictionary's value for Key. A marker whose key
 * the dictionary lacks stays as it is.
 */
public class SimpleTemplate {

	/**
	 * A key is letters, digits and underscores, so in "%name." the key is "name".
	 */
	private static final Pattern MARKER = Pattern.compile("%(\\w+)");

	private final String template;
	private final Map<String, ?> dictionary;

	public SimpleTemplate(String template, Map<String, ?> dictionary) {
		this.template = template;
		this.dictionary = dictionary;
	}

	public String format() {
		Matcher marker = MARKER.matcher(template);
		StringBuffer text = new StringBuffer();
		while (marker.find()) {
			Object value = dictionary.get(marker.group(1));
			// quoteReplacement keeps $ and \ in values literal. A missing key, or one mapped to
			// null, writes the marker back unchanged.
			marker.appendReplacement(text, Matcher.quoteReplacement(null == value ? marker.group() : value.toString()));
		}
		marker.appendTail(text);
		return text.toString();
	}
}
