/*
 * Keeps key/value settings in a map that is mirrored to a database page named IssueManagementPage
 * through MQL commands, stored as "key=value;key=value" text. Constructing with a context loads
 * the existing page. Deployment calls deployParameter, which reads the page, adds one parameter,
 * and writes the whole map back. Readers fetch single values, comma-split lists or a copy of every
 * entry.
 */
package com.lanvebex.issues.configuration;

import com.lanvebex.ootbConfiguration.deployment.itf.IOtbParameter;
import com.lanvebex.ootbConfiguration.deployment.itf.IOtbParameterArgs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class Parameterization implements IOtbParameter {

	private static final String PAGE_NAME = "IssueManagementPage";

	/**
	 * Never null after construction; every read and write of the page passes through this map.
	 */
	private HashMap<String, String> rout_status = null;

	public Parameterization() {
		rout_status = new HashMap<String, String>();
	}

	public static boolean hasParametrization() {
		return false;
	}

	/**
	 * Errors while checking or loading the page are swallowed, leaving the map empty or holding
	 * whatever was parsed.
	 */
	public  Parameterization(Context context) {
		this();
		try {
			if (isPageExists(context)) {
				loadPage(context);
			}
		} catch (Exception e) {
		}
	}

	public HashMap<String, String> getAllConfigurationValues() {
		return (rout_status != null) ? new HashMap<String, String>(rout_status) : null;
	}
	
	public String getConfigurationValue(String key) {
		return (rout_status == null) ? null : rout_status.get(key);
	}

	/**
	 * StringTokenizer skips empty tokens, so "a,,b" gives ["a","b"]; an empty value or one of only
	 * commas gives null, as does a missing key.
	 */
	public String[] getConfigurationValues(String key) {
		if(rout_status == null)
			return null;
		
		String[] returnValue = null;
		String value = rout_status.get(key);
		if (value != null) {
			ArrayList<String> tokens = new ArrayList<String>(5);
			StringTokenizer stringTokenizer = new StringTokenizer(value, ",");
			while (stringTokenizer.hasMoreTokens()) {
				tokens.add(stringTokenizer.nextToken());
			}
			int length = tokens.size();
			if (length > 0)
				returnValue = tokens.toArray(new String[length]);
		}
		return returnValue;
	}

	public boolean isParameterizationEnabled() {
		return (rout_status != null) && rout_status.size() > 0;
	}

	@Override
	public int initParameter(Context context, IOtbParameterArgs args) throws MatrixException {
		return deployParameter(context, args);
	}

	@Override
	public int deployParameter(Context context, IOtbParameterArgs args) throws MatrixException {
		boolean pageExists = isPageExists(context);
		if (pageExists)
			loadPage(context);
		updateStates(args);
		if (pageExists)
			updatePage(context);
		else
			addPage(context);
		return 0;
	}

	private String getPageName() {
		return PAGE_NAME;
	}

	private void updateStates(IOtbParameterArgs args) {
		// Only the first argument's value is stored, under the parameter ID; with no arguments
		// nothing changes.
		String[] argNames = args.getArgumentsNames();
		if (argNames.length > 0) {
			String key = args.getParameterID();
			String value =  args.getArgument(argNames[0]);
			rout_status.put(key, value);
		}

	}

	/**
	 * Joins entries with ";" and no trailing separator, e.g. {a=1, b=2} gives "a=1;b=2", in
	 * HashMap iteration order.
	 */
	private String statesToString() {
		Set<String> keyentrySet = rout_status.keySet();
		int nbParam = rout_status.size();
		int nb = 0;
		StringBuilder stringBuffer = new StringBuilder();
		for (String key : keyentrySet) {
			nb++;
			stringBuffer.append(key);
			stringBuffer.append("=");
			stringBuffer.append(rout_status.get(key));
			if(nb < nbParam)
			stringBuffer.append(";");
		}
		return stringBuffer.toString();
	}

	/**
	 * Merges into the existing map without clearing it. An entry that doesn't split into exactly
	 * two parts on "=" is skipped, so "a=" and "a=b=c" are both dropped.
	 */
	void updateLocalState(String content) {
		if (content != null) {
			StringTokenizer tokenizer = new StringTokenizer(content, ";");
			while (tokenizer.hasMoreTokens()) {
				String entry = tokenizer.nextToken();
				StringTokenizer entryTokenizer = new StringTokenizer(entry, "=");
				if (entryTokenizer.countTokens() == 2) {
					String key = entryTokenizer.nextToken();
					String val = entryTokenizer.nextToken();
					rout_status.put(key, val);
				}
			}
		}
	}

	void loadPage(Context context) throws MatrixException {
		if (context == null)
			throw new MatrixException("Context is null");
		String mql = "print page $1 select content dump";
		// executeMQL returns null only for a null context, which the check above already rules
		// out.
		String content = executeMQL(context, mql, getPageName()).trim();
		updateLocalState(content);
	}

	private void addPage(Context context) throws MatrixException {
		if (context == null)
			throw new MatrixException("Context is null");
		String mql = "add page $1 content $2";
		String content = statesToString();
		executeMQL(context, mql, getPageName(), content);
	}

	private void updatePage(Context context) throws MatrixException {
		if (context == null)
			throw new MatrixException("Context is null");
		String mql = "modify page $1 content $2";
		String content = statesToString();
		executeMQL(context, mql, getPageName(), content);
	}

	private boolean isPageExists(Context context) throws MatrixException {
		String pageName = getPageName();
		// Exists when the command output equals the page name, ignoring case; a null context gives
		// null output and so false.
		String result = executeMQL(context, "list page $1", pageName);
		if (null != result && pageName.equalsIgnoreCase(result.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * Returns trimmed command output, or null when the context or command is null. A failing
	 * command throws.
	 */
	private String executeMQL(Context context, String mqlCommand, String... args) throws MatrixException {
		String output = null;
		if (context != null && mqlCommand != null) {
			try {
				MQLCommand mql = new MQLCommand();
				mql.executeCommand(context, mqlCommand, args);
				output = mql.getResult().trim();
			} catch (Exception e) {
				// Only the message is kept; the original exception and its stack trace are not
				// passed on.
				throw new MatrixException(e.getMessage());
			}
		}
		return output;
	}
	
	/**
	 * Stores the given values and writes them to the parameterization page,
	 * creating the page if it does not exist yet.
	 * @param context
	 * @param values
	 * @throws MatrixException
	 */
	void initParameters(Context context, HashMap<String, String> values) throws MatrixException {
		// Does not load the page first, so if the map wasn't loaded, an existing page is rewritten
		// with just these entries.
		for(String key : values.keySet())
		{
			rout_status.put(key, values.get(key));
		}
		if(isPageExists(context))
			updatePage(context);
		else
			addPage(context);
	}

}
