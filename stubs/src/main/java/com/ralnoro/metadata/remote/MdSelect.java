/*
 * Stand-in for the metadata server's search: the XMLSelect filters its clients send, read
 * and applied to the in-memory store. Understood forms:
 *   <XMLSelect search="*"/>                       every object
 *   <XMLSelect search="Tree[@Name='x']"/>          type (or *) with predicates [...]
 *   <XMLSelect search="@Name='x'"/>                a bare condition
 * A condition is a comparison @Attr OP 'value' (OP: =, !=, EQ, NE, GT, GE, LT, LE; values are
 * compared as GMT dates ddMMMyyyy:HH:mm:ss, else numbers, else text), or a path
 * Association/Type[...] that holds when an associated object matches, joined with "and" and
 * "or" and grouped with parentheses. An empty select accepts everything.
 */
package com.ralnoro.metadata.remote;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MdSelect {

	private static final Pattern SEARCH = Pattern.compile("search\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

	private interface Cond {
		boolean test(CMetadata object);
	}

	private final String text;
	private final String type;
	private final Cond cond;
	private int pos;

	private MdSelect(String text) throws MdException {
		this.text = text;
		skip();
		if (peek() == '@' || peek() == '(') {
			type = null;
			cond = orExpr();
		} else if (pos < text.length()) {
			String t = name();
			type = "*".equals(t) ? null : t;
			cond = predicates();
		} else {
			type = null;
			cond = null;
		}
		skip();
		if (pos < text.length()) {
			throw error("unexpected text");
		}
	}

	/** Reads an XMLSelect element (or a bare search expression); null or empty selects all. */
	public static MdSelect parse(String xmlSelect) throws MdException {
		if (xmlSelect == null) {
			return new MdSelect("");
		}
		String search = xmlSelect.trim();
		if (search.startsWith("<")) {
			Matcher m = SEARCH.matcher(search);
			if (!m.find()) {
				throw new MdException("XMLSelect without search attribute: " + xmlSelect);
			}
			search = unescape(m.group(1) != null ? m.group(1) : m.group(2));
		}
		return new MdSelect(search);
	}

	/** The type the select names, or null for any type. */
	public String getType() {
		return type;
	}

	public boolean matches(CMetadata object) {
		if (type != null && !type.equals(object.getType())) {
			return false;
		}
		return cond == null || cond.test(object);
	}

	private Cond predicates() throws MdException {
		final List<Cond> preds = new ArrayList<Cond>();
		skip();
		while (peek() == '[') {
			pos++;
			preds.add(orExpr());
			expect(']');
			skip();
		}
		if (preds.isEmpty()) {
			return null;
		}
		return new Cond() {
			public boolean test(CMetadata object) {
				for (Cond c : preds) {
					if (!c.test(object)) {
						return false;
					}
				}
				return true;
			}
		};
	}

	private Cond orExpr() throws MdException {
		final Cond left = andExpr();
		skip();
		if (keyword("or")) {
			final Cond right = orExpr();
			return new Cond() {
				public boolean test(CMetadata object) {
					return left.test(object) || right.test(object);
				}
			};
		}
		return left;
	}

	private Cond andExpr() throws MdException {
		final Cond left = term();
		skip();
		if (keyword("and")) {
			final Cond right = andExpr();
			return new Cond() {
				public boolean test(CMetadata object) {
					return left.test(object) && right.test(object);
				}
			};
		}
		return left;
	}

	private Cond term() throws MdException {
		skip();
		if (peek() == '(') {
			pos++;
			Cond c = orExpr();
			expect(')');
			return c;
		}
		if (peek() == '@') {
			pos++;
			final String attr = name();
			skip();
			final String op = operator();
			skip();
			final String value = literal();
			return new Cond() {
				public boolean test(CMetadata object) {
					return compare(object.getAttribute(attr), op, value);
				}
			};
		}
		final String association = name();
		final String memberType;
		skip();
		if (peek() == '/') {
			pos++;
			String t = name();
			memberType = "*".equals(t) ? null : t;
		} else {
			memberType = null;
		}
		final Cond memberCond = predicates();
		return new Cond() {
			public boolean test(CMetadata object) {
				if (!object.hasAssociation(association)) {
					return false;
				}
				for (CMetadata member : new ArrayList<CMetadata>(object.getAssociation(association))) {
					if ((memberType == null || memberType.equals(member.getType()))
							&& (memberCond == null || memberCond.test(member))) {
						return true;
					}
				}
				return false;
			}
		};
	}

	private String operator() throws MdException {
		if (text.startsWith("!=", pos)) {
			pos += 2;
			return "NE";
		}
		if (peek() == '=') {
			pos++;
			return "EQ";
		}
		for (String op : new String[] {"EQ", "NE", "GT", "GE", "LT", "LE"}) {
			if (text.regionMatches(true, pos, op, 0, 2)) {
				pos += 2;
				return op;
			}
		}
		throw error("operator expected");
	}

	private String literal() throws MdException {
		char q = peek();
		if (q == '\'' || q == '"') {
			int end = text.indexOf(q, pos + 1);
			if (end < 0) {
				throw error("unterminated literal");
			}
			String value = text.substring(pos + 1, end);
			pos = end + 1;
			return value;
		}
		return name();
	}

	static boolean compare(String actual, String op, String expected) {
		if (actual == null) {
			return "NE".equals(op);
		}
		if ("EQ".equals(op)) {
			return actual.equals(expected);
		}
		if ("NE".equals(op)) {
			return !actual.equals(expected);
		}
		int c;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(CMetadata.DATE_FORMAT, Locale.ENGLISH);
			sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
			c = sdf.parse(actual).compareTo(sdf.parse(expected));
		} catch (ParseException e) {
			try {
				c = Double.compare(Double.parseDouble(actual), Double.parseDouble(expected));
			} catch (NumberFormatException e2) {
				c = actual.compareTo(expected);
			}
		}
		if ("GT".equals(op)) {
			return c > 0;
		}
		if ("GE".equals(op)) {
			return c >= 0;
		}
		if ("LT".equals(op)) {
			return c < 0;
		}
		return c <= 0;
	}

	private boolean keyword(String word) {
		if (text.regionMatches(true, pos, word, 0, word.length())
				&& (pos + word.length() < text.length()) && !Character.isLetterOrDigit(text.charAt(pos + word.length()))) {
			pos += word.length();
			return true;
		}
		return false;
	}

	private String name() throws MdException {
		skip();
		int start = pos;
		if (peek() == '*') {
			pos++;
			return "*";
		}
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_' || text.charAt(pos) == '.')) {
			pos++;
		}
		if (start == pos) {
			throw error("name expected");
		}
		return text.substring(start, pos);
	}

	private void expect(char c) throws MdException {
		skip();
		if (peek() != c) {
			throw error("'" + c + "' expected");
		}
		pos++;
	}

	private char peek() {
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	private void skip() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private MdException error(String what) {
		return new MdException("Bad XMLSelect search \"" + text + "\" at " + pos + ": " + what);
	}

	private static String unescape(String s) {
		return s.replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}
}
