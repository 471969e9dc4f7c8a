// Stand-in for the host platform's database: one in-memory store of business objects and
// connections, shared by every Context of the running server. Its schema and population load at
// first use from stubs/resources/standin/platform.txt.
package matrix.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Store {
	public static final String SEPARATOR = "\u0007";
	public static final String DATE_FORMAT = "MM/dd/yyyy hh:mm:ss a";
	/** The folder where checked-in files are kept: one folder per object, in it one per format. */
	public static final Path FILES = Path.of(System.getProperty("java.io.tmpdir"), "issues-standin-files");
	private static Store instance;

	/** A business object. */
	public static final class Obj {
		public String id, type, name, revision, policy, current, owner, organization, project, vault = "vault",
				originated, modified, description = "";
		public final Map<String, String> attributes = new LinkedHashMap<>();
		public final Set<String> interfaces = new LinkedHashSet<>();
		public final Map<String, List<String>> files = new LinkedHashMap<>();
		public final List<String[]> history = new ArrayList<>();
		public boolean locked;
	}

	/** A connection between two business objects. */
	public static final class Rel {
		public String id, type;
		public Obj from, to;
		public final Map<String, String> attributes = new LinkedHashMap<>();
	}

	// schema
	public final Map<String, String> typeParents = new HashMap<>();
	public final Map<String, List<String>> typeAttributes = new HashMap<>();
	public final Map<String, String> attributeDefaults = new HashMap<>();
	public final Map<String, List<String>> attributeRanges = new HashMap<>();
	public final Map<String, String> attributeTypes = new HashMap<>();
	public final Set<String> multiValueAttributes = new HashSet<>();
	public final Map<String, List<String>> policies = new LinkedHashMap<>();
	public final Map<String, String> defaultPolicies = new HashMap<>();
	public final Map<String, List<String>> relationshipAttributes = new HashMap<>();
	public final Map<String, List<String>> interfaceAttributes = new LinkedHashMap<>();
	public final Map<String, List<String>> interfaceTypes = new HashMap<>();
	public final Map<String, String> pages = new LinkedHashMap<>();
	public final Map<String, String> expressions = new LinkedHashMap<>();
	/** Security contexts: {person, role, organization, project, "default" or ""}. */
	public final List<String[]> securityContexts = new ArrayList<>();
	public final Map<String, String> settings = new HashMap<>();

	// data
	public final Map<String, Obj> objects = new LinkedHashMap<>();
	public final Map<String, Rel> relationships = new LinkedHashMap<>();

	public static synchronized Store get() {
		if (instance == null) {
			instance = new Store();
			instance.load("/standin/platform.txt");
		}
		return instance;
	}

	// ------------------------------------------------------------------ loading

	private void load(String resource) {
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(Store.class.getResourceAsStream(resource), StandardCharsets.UTF_8))) {
			String line;
			Obj last = null;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.isEmpty() || line.startsWith("#"))
					continue;
				String[] parts = line.split("\\s*\\|\\s*", -1);
				int space = parts[0].indexOf(' ');
				String keyword = space < 0 ? parts[0] : parts[0].substring(0, space);
				String name = space < 0 ? "" : parts[0].substring(space + 1).trim();
				Map<String, String> fields = new LinkedHashMap<>();
				for (int i = 1; i < parts.length; i++) {
					int colon = parts[i].indexOf(':');
					fields.put(parts[i].substring(0, colon).trim(), parts[i].substring(colon + 1).trim());
				}
				switch (keyword) {
				case "type":
					typeParents.put(name, fields.getOrDefault("parent", ""));
					typeAttributes.put(name, list(fields.get("attributes")));
					if (fields.containsKey("policy"))
						defaultPolicies.put(name, fields.get("policy"));
					break;
				case "attribute":
					attributeDefaults.put(name, fields.getOrDefault("default", ""));
					attributeTypes.put(name, fields.getOrDefault("type", "string"));
					if (fields.containsKey("range"))
						attributeRanges.put(name, list(fields.get("range")));
					if (fields.containsKey("multivalue"))
						multiValueAttributes.add(name);
					break;
				case "policy":
					policies.put(name, list(fields.get("states")));
					break;
				case "relationship":
					relationshipAttributes.put(name, list(fields.get("attributes")));
					break;
				case "interface":
					interfaceAttributes.put(name, list(fields.get("attributes")));
					interfaceTypes.put(name, list(fields.get("types")));
					break;
				case "page":
					pages.put(name, fields.getOrDefault("content", ""));
					break;
				case "expression":
					expressions.put(name, fields.getOrDefault("value", ""));
					break;
				case "setting":
					settings.put(name, fields.getOrDefault("value", ""));
					break;
				case "context":
					securityContexts.add(new String[] { name, fields.get("role"), fields.get("organization"),
							fields.get("project"), fields.containsKey("default") ? "default" : "" });
					break;
				case "object": {
					String[] tnr = name.split("\\s*/\\s*");
					last = create(null, tnr[0], tnr[1], tnr.length > 2 ? tnr[2] : "-", null,
							fields.remove("owner"), fields.remove("organization"), fields.remove("project"));
					if (fields.containsKey("current"))
						last.current = fields.remove("current");
					if (fields.containsKey("description"))
						last.description = fields.remove("description");
					if (fields.containsKey("file")) { // "format/name" of a file shipped beside this one
						String[] file = fields.remove("file").split("/");
						try (InputStream in = Store.class.getResourceAsStream("/standin/" + file[1])) {
							checkin(null, last, file[0], file[1], in, true);
						}
					}
					last.attributes.putAll(fields);
					break;
				}
				case "connect": {
					String[] ends = name.split("\\s*->\\s*");
					Obj from = findByTypeName(ends[0]);
					Obj to = findByTypeName(ends[1]);
					String relType = fields.remove("relationship");
					Rel rel = connect(null, relType, from, to);
					rel.attributes.putAll(fields);
					break;
				}
				default:
					throw new IllegalStateException("Unknown line in " + resource + ": " + line);
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("The platform stand-in cannot load " + resource + ": " + e.getMessage(), e);
		}
	}

	private static List<String> list(String text) {
		List<String> result = new ArrayList<>();
		if (text != null)
			for (String item : text.split(","))
				if (!item.trim().isEmpty())
					result.add(item.trim());
		return result;
	}

	/** Finds a loaded object by "Type/name" (the first match). */
	public synchronized Obj findByTypeName(String typeAndName) {
		String[] tn = typeAndName.split("\\s*/\\s*");
		Obj obj = find(tn[0], tn[1]);
		if (obj == null)
			throw new IllegalStateException("No object " + typeAndName);
		return obj;
	}

	/** The first object of the type, or of one of its sub-types, with that name; null when there is none. */
	public synchronized Obj find(String type, String name) {
		for (Obj obj : objects.values())
			if (obj.name.equals(name) && isKindOf(obj.type, type))
				return obj;
		return null;
	}

	// ------------------------------------------------------------------ schema

	public boolean isKindOf(String type, String ancestor) {
		for (String t = type; t != null && !t.isEmpty(); t = typeParents.get(t))
			if (t.equals(ancestor))
				return true;
		return false;
	}

	/** Every attribute of a type, its own and those of its parents, in declaration order. */
	public List<String> attributesOf(String type, boolean immediate) {
		List<String> result = new ArrayList<>();
		for (String t = type; t != null && !t.isEmpty(); t = immediate ? null : typeParents.get(t))
			result.addAll(0, typeAttributes.getOrDefault(t, List.of()));
		return result;
	}

	public String defaultPolicy(String type) {
		for (String t = type; t != null && !t.isEmpty(); t = typeParents.get(t))
			if (defaultPolicies.containsKey(t))
				return defaultPolicies.get(t);
		return type;
	}

	/** The last state of the object's policy: an issue there is closed, a task complete. */
	public String lastState(Obj obj) {
		List<String> states = policies.get(obj.policy);
		return states.get(states.size() - 1);
	}

	// ------------------------------------------------------------------ writing

	public static String now() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}

	public static String newId(String seed) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(seed.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02X", b));
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String user(Context ctx) {
		return ctx == null ? "User Agent" : ctx.getUser();
	}

	public synchronized Obj create(Context ctx, String type, String name, String revision, String policy, String owner,
			String organization, String project) {
		Obj obj = new Obj();
		// Loaded objects get ids from their type and name, so they keep them across restarts.
		obj.id = newId(ctx == null ? type + "/" + name + "/" + revision : UUID.randomUUID().toString());
		obj.type = type;
		obj.name = name == null || name.isEmpty() ? type.replace(" ", "-") + "-" + obj.id.substring(0, 8) : name;
		obj.revision = revision == null ? "" : revision;
		obj.policy = policy == null || policy.isEmpty() ? defaultPolicy(type) : policy;
		List<String> states = policies.getOrDefault(obj.policy, List.of(""));
		obj.current = states.get(0);
		obj.owner = owner != null ? owner : user(ctx);
		obj.organization = organization != null ? organization : ctx == null ? "" : ctx.getOrganization();
		obj.project = project != null ? project : ctx == null ? "" : ctx.getProject();
		obj.originated = now();
		obj.modified = obj.originated;
		for (String attribute : attributesOf(type, false))
			obj.attributes.put(attribute, attributeDefaults.getOrDefault(attribute, ""));
		objects.put(obj.id, obj);
		audit(ctx, obj, "create", "");
		if (ctx != null)
			ctx.undo(() -> objects.remove(obj.id));
		return obj;
	}

	public synchronized void delete(Context ctx, Obj obj) {
		for (Rel rel : new ArrayList<>(relationships.values()))
			if (rel.from == obj || rel.to == obj)
				disconnect(ctx, rel);
		objects.remove(obj.id);
		if (ctx != null)
			ctx.undo(() -> objects.put(obj.id, obj));
	}

	public synchronized Rel connect(Context ctx, String type, Obj from, Obj to) {
		Rel rel = new Rel();
		rel.id = newId(UUID.randomUUID().toString());
		rel.type = type;
		rel.from = from;
		rel.to = to;
		for (String attribute : relationshipAttributes.getOrDefault(type, List.of()))
			rel.attributes.put(attribute, attributeDefaults.getOrDefault(attribute, ""));
		relationships.put(rel.id, rel);
		audit(ctx, from, "connect", type + " to " + to.type + " " + to.name + " " + to.revision);
		audit(ctx, to, "connect", type + " from " + from.type + " " + from.name + " " + from.revision);
		if (ctx != null)
			ctx.undo(() -> relationships.remove(rel.id));
		return rel;
	}

	public synchronized void disconnect(Context ctx, Rel rel) {
		if (relationships.remove(rel.id) == null)
			return;
		audit(ctx, rel.from, "disconnect", rel.type + " to " + rel.to.type + " " + rel.to.name + " " + rel.to.revision);
		if (ctx != null)
			ctx.undo(() -> relationships.put(rel.id, rel));
	}

	/** Copies the stream in as a file of the object's format; append keeps the format's other files. */
	public synchronized void checkin(Context ctx, Obj obj, String format, String name, InputStream in, boolean append)
			throws IOException {
		Path folder = FILES.resolve(obj.id).resolve(format);
		Files.createDirectories(folder);
		Files.copy(in, folder.resolve(name), StandardCopyOption.REPLACE_EXISTING);
		List<String> files = obj.files.computeIfAbsent(format, f -> new ArrayList<>());
		undoFiles(ctx, obj);
		if (!append)
			files.clear();
		if (!files.contains(name))
			files.add(name);
	}

	/** Removes the named files, in every format, from the object; their copies stay on disk for an undo. */
	public synchronized void removeFiles(Context ctx, Obj obj, Collection<String> names) {
		undoFiles(ctx, obj);
		for (List<String> files : obj.files.values())
			files.removeAll(names);
	}

	/** An abort of the open transaction gives the object back the files it has now. */
	private void undoFiles(Context ctx, Obj obj) {
		Map<String, List<String>> old = new LinkedHashMap<>();
		obj.files.forEach((format, files) -> old.put(format, new ArrayList<>(files)));
		if (ctx != null)
			ctx.undo(() -> {
				obj.files.clear();
				obj.files.putAll(old);
			});
	}

	public synchronized void lock(Context ctx, Obj obj, boolean locked) {
		boolean old = obj.locked;
		obj.locked = locked;
		if (ctx != null)
			ctx.undo(() -> obj.locked = old);
	}

	/** Sets a basic (name, owner, current, description, ...) or, for "attribute[X]", an attribute. */
	public synchronized void set(Context ctx, Obj obj, String field, String value) {
		String old = read(obj, field), oldModified = obj.modified;
		write(obj, field, value);
		obj.modified = now();
		if (field.startsWith("attribute["))
			audit(ctx, obj, "modify", field.substring(10, field.length() - 1) + ": " + value + " was: " + old);
		else
			audit(ctx, obj, "current".equals(field) ? "change" : "modify", field + ": " + value + " was: " + old);
		if (ctx != null)
			ctx.undo(() -> {
				write(obj, field, old);
				obj.modified = oldModified;
			});
	}

	public synchronized void setRelAttribute(Context ctx, Rel rel, String attribute, String value) {
		String old = rel.attributes.get(attribute);
		rel.attributes.put(attribute, value);
		if (ctx != null)
			ctx.undo(() -> rel.attributes.put(attribute, old));
	}

	private static String read(Obj obj, String field) {
		switch (field) {
		case "name": return obj.name;
		case "owner": return obj.owner;
		case "current": return obj.current;
		case "description": return obj.description;
		case "organization": return obj.organization;
		case "project": return obj.project;
		default: return obj.attributes.get(field.substring(10, field.length() - 1));
		}
	}

	private static void write(Obj obj, String field, String value) {
		switch (field) {
		case "name": obj.name = value; break;
		case "owner": obj.owner = value; break;
		case "current": obj.current = value; break;
		case "description": obj.description = value == null ? "" : value; break;
		case "organization": obj.organization = value; break;
		case "project": obj.project = value; break;
		default:
			if (value == null)
				obj.attributes.remove(field.substring(10, field.length() - 1));
			else
				obj.attributes.put(field.substring(10, field.length() - 1), value);
		}
	}

	/** The audit trail that the host's history reads: time, user, action, state, description; an abort undoes the entry. */
	private void audit(Context ctx, Obj obj, String action, String description) {
		String[] entry = { now(), user(ctx), action, obj.current, description };
		obj.history.add(entry);
		if (ctx != null)
			ctx.undo(() -> obj.history.remove(entry));
	}

	// ------------------------------------------------------------------ reading

	public synchronized Obj object(String id) {
		return id == null ? null : objects.get(id);
	}

	public synchronized Rel relationship(String id) {
		return id == null ? null : relationships.get(id);
	}

	public synchronized List<Rel> relationshipsOf(Obj obj, boolean fromSide, String pattern) {
		List<Rel> result = new ArrayList<>();
		for (Rel rel : relationships.values())
			if ((fromSide ? rel.from : rel.to) == obj && matches(pattern, rel.type))
				result.add(rel);
		return result;
	}

	/** A comma list of names, each of which may be "*" or hold "*" wildcards. */
	public static boolean matches(String pattern, String value) {
		if (pattern == null || pattern.isEmpty())
			return true;
		for (String item : pattern.split(","))
			if (glob(item.trim(), value))
				return true;
		return false;
	}

	public static boolean glob(String pattern, String value) {
		StringBuilder regex = new StringBuilder();
		String[] pieces = pattern.split("\\*", -1);
		for (int i = 0; i < pieces.length; i++)
			regex.append(i > 0 ? ".*" : "").append(java.util.regex.Pattern.quote(pieces[i]));
		return value != null && value.matches(regex.toString());
	}

	public boolean typeMatches(String pattern, String type) {
		if (pattern == null || pattern.isEmpty())
			return true;
		for (String item : pattern.split(","))
			if (glob(item.trim(), type) || isKindOf(type, item.trim()))
				return true;
		return false;
	}
}
