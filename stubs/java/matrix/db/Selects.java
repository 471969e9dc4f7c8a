// Stand-in for the host platform's select expressions and where clauses, evaluated over the
// in-memory Store: basics, attributes, properties, relationship paths with type and inline
// filters, and where clauses with &&, ||, parentheses, ==, != and matchlist.
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Evaluates select expressions and where clauses on one Store.Obj: values works under the store's
 * lock and walks a select through relationships to their far ends, and where tokenizes the clause
 * and parses it by precedence, with || binding loosest, then &&, then parentheses and single
 * comparisons.
 */
public final class Selects {
	private Selects() {
	}

	/** The values of a select on an object: several values in connection order, none when it yields nothing. */
	public static List<String> values(Store store, Store.Obj obj, String select) {
		List<String> result = new ArrayList<>();
		synchronized (store) {
			evaluate(store, obj, select.trim(), result);
		}
		return result;
	}

	/** The select's values joined by the BEL separator, "" when there is none. */
	public static String joined(Store store, Store.Obj obj, String select) {
		return String.join(Store.SEPARATOR, values(store, obj, select));
	}

	/** A row of select values, each also kept under its key without inline filters. */
	public static Map<String, Object> row(Store store, Store.Obj obj, List<String> selects) {
		Map<String, Object> row = new HashMap<>();
		if (selects != null)
			for (String select : selects) {
				String value = joined(store, obj, select);
				row.put(select, value);
				row.put(select.replaceAll("\\|[^\\]]*\\]", "]"), value);
			}
		return row;
	}

	private static void evaluate(Store store, Store.Obj obj, String select, List<String> out) {
		if (obj == null)
			return;
		if (select.startsWith("from[") || select.startsWith("to[")) {
			boolean fromSide = select.startsWith("from[");
			int close = closing(select, select.indexOf('['));
			String inside = select.substring(select.indexOf('[') + 1, close);
			String condition = null;
			int bar = inside.indexOf('|');
			if (bar >= 0) {
				condition = inside.substring(bar + 1);
				inside = inside.substring(0, bar);
			}
			String rest = close + 1 < select.length() ? select.substring(close + 2) : "";
			for (Store.Rel rel : store.relationshipsOf(obj, fromSide, inside)) {
				if (condition != null && !relCondition(store, rel, condition))
					continue;
				relation(store, rel, rest, out);
			}
			return;
		}
		// Path selects give nothing in this stub, whereas the host platform returns the object's
		// paths.
		if (select.startsWith("paths["))
			return;
		if (select.startsWith("attribute[")) {
			int close = closing(select, 9);
			String name = select.substring(10, close);
			String value = obj.attributes.get(name);
			if (value != null)
				addValue(value, out);
			return;
		}
		if (select.startsWith("format[")) {
			int close = closing(select, 6);
			List<String> files = obj.files.get(select.substring(7, close));
			// Only the .file.name select of a format gives values here; the other file selects
			// that the host platform accepts give nothing.
			if (files != null && select.endsWith(".file.name"))
				out.addAll(files);
			return;
		}
		int dot = select.indexOf('.');
		String basic = (dot < 0 ? select : select.substring(0, dot)).toLowerCase();
		String value = basic(obj, basic);
		if (value == null)
			return;
		if (dot < 0) {
			out.add(value);
			return;
		}
		String rest = select.substring(dot + 1);
		if (rest.startsWith("property[")) {
			// organization.property[Title].value reads the title of the organization or space
			Store.Obj owner = store.find("Organization", value);
			if (owner == null)
				owner = store.find("Collaborative Space", value);
			if (owner != null)
				out.add(owner.attributes.getOrDefault("Title", ""));
		}
	}

	/** A step after a relationship: its attribute, its far end, or one of its basics. */
	private static void relation(Store store, Store.Rel rel, String rest, List<String> out) {
		if (rest.isEmpty() || rest.equals("id") || rest.equals("id[connection]")) {
			out.add(rel.id);
			return;
		}
		if (rest.startsWith("attribute[")) {
			String value = rel.attributes.get(rest.substring(10, closing(rest, 9)));
			if (value != null)
				addValue(value, out);
			return;
		}
		if (rest.equals("type") || rest.equals("name")) {
			out.add(rel.type);
			return;
		}
		boolean toEnd = rest.startsWith("to");
		if (!toEnd && !rest.startsWith("from"))
			return;
		int start = toEnd ? 2 : 4;
		String typeFilter = null;
		if (rest.length() > start && rest.charAt(start) == '[') {
			int close = closing(rest, start);
			typeFilter = rest.substring(start + 1, close);
			start = close + 1;
		}
		Store.Obj end = toEnd ? rel.to : rel.from;
		if (typeFilter != null && !store.typeMatches(typeFilter, end.type))
			return;
		if (start >= rest.length())
			out.add(end.id);
		else
			evaluate(store, end, rest.substring(start + 1), out);
	}

	/** An inline filter such as "from.current ==Assigned" or "from.type ==Issue". */
	private static boolean relCondition(Store store, Store.Rel rel, String condition) {
		boolean negate = condition.contains("!=");
		String[] sides = condition.split("==|!=", 2);
		String left = sides[0].trim();
		Store.Obj end = left.startsWith("to.") ? rel.to : rel.from;
		String wanted = unquote(sides[1].trim());
		return values(store, end, left.substring(left.indexOf('.') + 1)).contains(wanted) != negate;
	}

	private static void addValue(String value, List<String> out) {
		for (String v : value.split(Store.SEPARATOR, -1))
			out.add(v);
	}

	static String basic(Store.Obj obj, String basic) {
		switch (basic) {
		case "id": case "physicalid": return obj.id;
		case "name": return obj.name;
		case "type": return obj.type;
		case "revision": return obj.revision;
		case "policy": return obj.policy;
		case "owner": return obj.owner;
		case "description": return obj.description;
		case "modified": return obj.modified;
		case "originated": return obj.originated;
		case "current": return obj.current;
		case "organization": return obj.organization;
		case "project": return obj.project;
		case "vault": return obj.vault;
		// Other basics that the host platform knows, such as locked, give null here, so their
		// selects yield nothing.
		default: return null;
		}
	}

	private static int closing(String text, int open) {
		int depth = 0;
		for (int i = open; i < text.length(); i++) {
			if (text.charAt(i) == '[')
				depth++;
			else if (text.charAt(i) == ']' && --depth == 0)
				return i;
		}
		return text.length() - 1;
	}

	private static String unquote(String value) {
		if (value.length() >= 2 && (value.startsWith("'") && value.endsWith("'") || value.startsWith("\"") && value.endsWith("\"")))
			return value.substring(1, value.length() - 1);
		return value;
	}

	// ------------------------------------------------------------------ where clauses

	/** Whether the object satisfies the where clause; an empty or null clause matches every object. */
	public static boolean where(Store store, Store.Obj obj, String where) {
		if (where == null || where.trim().isEmpty())
			return true;
		Where parser = new Where(store, obj, tokens(where));
		boolean result = parser.or();
		if (parser.pos != parser.tokens.size())
			throw new IllegalArgumentException("Malformed where clause: " + where);
		return result;
	}

	private static List<String> tokens(String where) {
		List<String> tokens = new ArrayList<>();
		int i = 0;
		while (i < where.length()) {
			char c = where.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(' || c == ')') {
				tokens.add(String.valueOf(c));
				i++;
			} else if (where.startsWith("&&", i) || where.startsWith("||", i) || where.startsWith("==", i)
					|| where.startsWith("!=", i)) {
				tokens.add(where.substring(i, i + 2));
				i += 2;
			} else if (c == '\'' || c == '"') {
				int end = where.indexOf(c, i + 1);
				if (end < 0)
					throw new IllegalArgumentException("Unclosed quote in where clause: " + where);
				tokens.add(where.substring(i, end + 1));
				i = end + 1;
			} else {
				int start = i, depth = 0;
				while (i < where.length()) {
					char d = where.charAt(i);
					if (d == '[')
						depth++;
					else if (d == ']')
						depth--;
					else if (depth == 0 && (Character.isWhitespace(d) || d == '(' || d == ')' || d == '=' || d == '!'
							|| d == '&' || d == '|'))
						break;
					i++;
				}
				tokens.add(where.substring(start, i));
			}
		}
		return tokens;
	}

	private static final class Where {
		final Store store;
		final Store.Obj obj;
		final List<String> tokens;
		int pos;

		Where(Store store, Store.Obj obj, List<String> tokens) {
			this.store = store;
			this.obj = obj;
			this.tokens = tokens;
		}

		String next() {
			if (pos >= tokens.size())
				throw new IllegalArgumentException("Malformed where clause: " + tokens);
			return tokens.get(pos++);
		}

		boolean peek(String token) {
			return pos < tokens.size() && tokens.get(pos).equals(token);
		}

		boolean or() {
			boolean result = and();
			while (peek("||")) {
				pos++;
				result |= and();
			}
			return result;
		}

		boolean and() {
			boolean result = unary();
			while (peek("&&")) {
				pos++;
				result &= unary();
			}
			return result;
		}

		boolean unary() {
			if (peek("(")) {
				pos++;
				boolean result = or();
				if (!next().equals(")"))
					throw new IllegalArgumentException("Malformed where clause: " + tokens);
				return result;
			}
			String select = next();
			String lower = select.toLowerCase();
			List<String> values = values(store, obj, basic(obj, lower) != null ? lower : select);
			String value = String.join(Store.SEPARATOR, values);
			String op = next();
			if (op.equalsIgnoreCase("matchlist")) {
				String patterns = unquote(next());
				String separator = unquote(next());
				for (String pattern : patterns.split(java.util.regex.Pattern.quote(separator)))
					if (Store.glob(pattern, value))
						return true;
				return false;
			}
			String wanted = unquote(next());
			if (op.equals("=="))
				return value.equals(wanted);
			if (op.equals("!="))
				return !value.equals(wanted);
			// Other operators that the host platform accepts in where clauses, such as ~~, < or >,
			// throw IllegalArgumentException here.
			throw new IllegalArgumentException("Unknown operator in where clause: " + op);
		}
	}
}
