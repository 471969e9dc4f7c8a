// Stand-in for the host platform's command language: only the command forms the project sends,
// answered from the in-memory Store and its schema. Any other command is refused.
package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;

/**
 * Matches each command, with runs of whitespace collapsed to one space, against a fixed set of
 * forms and answers it from the in-memory Store under its lock; unlike the host platform, every
 * other form throws MatrixException, as does any type select except attribute.name and
 * immediateattribute.name.
 */
public final class Mql {
	private Mql() {
	}

	public static String execute(Context context, String command, String... args) throws MatrixException {
		Store store = Store.get();
		String form = command.trim().replaceAll("\\s+", " ");
		synchronized (store) {
			if (form.equals("list expression $1"))
				return store.expressions.containsKey(args[0]) ? args[0] : "";
			if (form.equals("print expression $1 select value dump"))
				return expression(store, args[0]);
			if (form.equals("list page $1"))
				return store.pages.containsKey(args[0]) ? args[0] : "";
			if (form.equals("print page $1 select content dump")) {
				if (!store.pages.containsKey(args[0]))
					throw new MatrixException("Page '" + args[0] + "' does not exist");
				return store.pages.get(args[0]);
			}
			if (form.equals("add page $1 content $2")) {
				if (store.pages.containsKey(args[0]))
					throw new MatrixException("Page '" + args[0] + "' already exists");
				store.pages.put(args[0], args[1]);
				return "";
			}
			if (form.equals("modify page $1 content $2")) {
				if (!store.pages.containsKey(args[0]))
					throw new MatrixException("Page '" + args[0] + "' does not exist");
				store.pages.put(args[0], args[1]);
				return "";
			}
			if (form.equals("print type $1 select $2 dump $3")) {
				if (!store.typeParents.containsKey(args[0]))
					throw new MatrixException("Type '" + args[0] + "' does not exist");
				boolean immediate = args[1].equals("immediateattribute.name");
				if (!immediate && !args[1].equals("attribute.name"))
					throw new MatrixException("Unsupported select: " + args[1]);
				return String.join(args[2], store.attributesOf(args[0], immediate));
			}
			if (form.equals("print bus $1 select $2 dump $3")) {
				Store.Obj obj = store.object(args[0]);
				if (obj == null)
					throw new MatrixException("Business object '" + args[0] + "' does not exist");
				return String.join(args[2], Selects.values(store, obj, args[1]));
			}
			if (form.startsWith("print interface $1 select "))
				return printInterface(store, args);
		}
		throw new MatrixException("The platform stand-in does not support the command: " + command);
	}

	private static String expression(Store store, String name) throws MatrixException {
		if (!store.expressions.containsKey(name))
			throw new MatrixException("Expression '" + name + "' does not exist");
		return store.expressions.get(name);
	}

	/** One line "    attribute[Name].select = value" per attribute, select and value. */
	private static String printInterface(Store store, String[] args) throws MatrixException {
		List<String> attributes = store.interfaceAttributes.get(args[0]);
		if (attributes == null)
			throw new MatrixException("Interface '" + args[0] + "' does not exist");
		List<String> lines = new ArrayList<>();
		lines.add("interface " + args[0]);
		for (String attribute : attributes)
			for (int i = 1; i < args.length; i++) {
				String select = args[i].substring("attribute.".length());
				for (String value : attributeProperty(store, attribute, select))
					lines.add("    attribute[" + attribute + "]." + select.replace(".value", "") + " = " + value);
			}
		return String.join("\n", lines);
	}

	private static List<String> attributeProperty(Store store, String attribute, String select) {
		switch (select) {
		case "name": return List.of(attribute);
		case "type": return List.of(store.attributeTypes.getOrDefault(attribute, "string"));
		// Owner, resetonclone, multiline and the two properties give fixed values here, whereas
		// the host platform reports each attribute's own definition.
		case "owner": return List.of("");
		case "default": return List.of(store.attributeDefaults.getOrDefault(attribute, ""));
		case "range": return store.attributeRanges.getOrDefault(attribute, List.of());
		case "resetonclone": return List.of("FALSE");
		case "valuetype": return List.of(store.multiValueAttributes.contains(attribute) ? "multival" : "single");
		case "multiline": return List.of("FALSE");
		case "property[Mandatory].value": return List.of("false");
		case "property[IPML.CustoUserAccess].value": return List.of("ReadWrite");
		default: return List.of();
		}
	}
}
