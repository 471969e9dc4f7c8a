// Stand-in for the host platform's person helpers, answered from the Person objects and
// security contexts of the in-memory Store.
package com.matrixone.apps.domain.util;

import java.util.HashMap;
import java.util.Map;

import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.StringList;

public class PersonUtil {
	public PersonUtil() {
	}

	private static Store.Obj person(String userName) throws FrameworkException {
		Store.Obj person = Store.get().find("Person", userName);
		if (person == null)
			throw new FrameworkException("Person '" + userName + "' does not exist");
		return person;
	}

	public static DomainObject getPersonObject(Context context) throws Exception {
		return new DomainObject(person(context.getUser()).id);
	}

	public static String getPersonObjectID(Context context, String userName) throws FrameworkException {
		return person(userName).id;
	}

	public static String getPersonObjectPhysicalID(Context context) throws Exception {
		return person(context.getUser()).id;
	}

	/** "First Last", or the user name itself when no such person exists. */
	public static String getFullName(Context context, String userName) throws FrameworkException {
		try {
			Store.Obj obj = person(userName);
			return (obj.attributes.getOrDefault("First Name", "") + " " + obj.attributes.getOrDefault("Last Name", "")).trim();
		} catch (FrameworkException e) {
			return userName;
		}
	}

	public static String getActiveSecurityContext(Context context) throws Exception {
		return context.getRole();
	}

	/** One row per security context of the user, holding its organization. */
	@SuppressWarnings("unchecked")
	public static MapList getSecurityContexts(Context context, String userName, StringList selects) throws Exception {
		MapList result = new MapList();
		for (String[] securityContext : Store.get().securityContexts)
			if (securityContext[0].equals(userName)) {
				Map<String, String> row = new HashMap<>();
				row.put("name", securityContext[1] + "." + securityContext[2] + "." + securityContext[3]);
				row.put("from[Security Context Organization].to.name", securityContext[2]);
				row.put("from[Security Context Project].to.name", securityContext[3]);
				result.add(row);
			}
		return result;
	}
}
