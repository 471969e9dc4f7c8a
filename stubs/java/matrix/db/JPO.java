// Stand-in for the host platform's server-side programs: only the custom-interface look-up the
// project calls, answered from the Store's schema.
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;

public final class JPO {
	private JPO() {
	}

	public static Object invoke(Context context, String program, String[] initArgs, String method, String[] methodArgs,
			Class<?> returnType) throws MatrixException {
		if (!"emxKweTypesBL".equals(program) || !"getCustomerInterfacesForType".equals(method))
			throw new MatrixException("The platform stand-in has no program " + program + "." + method);
		Store store = Store.get();
		StringBuilder reply = new StringBuilder("0");
		for (Map.Entry<String, java.util.List<String>> entry : store.interfaceTypes.entrySet())
			for (String type : entry.getValue())
				if (store.isKindOf(methodArgs[0], type))
					reply.append('|').append(entry.getKey());
		return reply.toString();
	}
}
