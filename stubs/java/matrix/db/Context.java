// Stand-in for the host platform's session context: the signed-in user, the role (security
// context), the locale and the open transactions over the in-memory Store.
package matrix.db;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Context implements AutoCloseable {
	private final String user;
	private String role;
	private final Locale locale;
	private int pushed;
	private final ClientTaskList clientTasks = new ClientTaskList();
	private final Map<String, String> customData = new HashMap<>();
	private final List<Runnable> undo = new ArrayList<>();
	private int transactionDepth;
	private boolean rollbackOnly;
	private boolean open = true;

	public Context(String user, String role, Locale locale) {
		this.user = user;
		this.role = role;
		this.locale = locale == null ? Locale.ENGLISH : locale;
	}

	public String getUser() {
		return user;
	}

	public String getRole() {
		return role;
	}

	/** The organization of the role "ctx::Role.Organization.Project". */
	public String getOrganization() {
		return role.substring(role.indexOf('.') + 1, role.lastIndexOf('.'));
	}

	/** The project (collaborative space) of the role. */
	public String getProject() {
		return role.substring(role.lastIndexOf('.') + 1);
	}

	public void resetRole(String securityContext) {
		role = securityContext.startsWith("ctx::") ? securityContext : "ctx::" + securityContext;
	}

	public Locale getLocale() {
		return locale;
	}

	public Session getSession() {
		return new Session(locale);
	}

	public String getTenant() {
		return "OnPremise";
	}

	public Vault getVault() {
		return new Vault("vault");
	}

	public ClientTaskList getClientTasks() {
		return clientTasks;
	}

	public void clearClientTasks() {
		clientTasks.clear();
	}

	public void setCustomData(String key, String value) {
		customData.put(key, value);
	}

	/** A separate context for a background job, usable until shutdown. */
	public Context getFrameContext(String name) {
		return new Context(user, role, locale);
	}

	public void shutdown() {
		open = false;
	}

	@Override
	public void close() {
		if (transactionDepth > 0) {
			transactionDepth = 1;
			abort();
		}
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	// ------------------------------------------------------------------ stand-in internals

	/** Elevates rights until the matching pop; the stand-in enforces no access, so it only counts. */
	public void push() {
		pushed++;
	}

	public void pop() {
		if (pushed > 0)
			pushed--;
	}

	public void begin() {
		transactionDepth++;
	}

	/** Closes the innermost transaction; closing the outermost one after a nested abort undoes it. */
	public void commit() {
		if (transactionDepth > 0 && --transactionDepth == 0) {
			if (rollbackOnly)
				rollBack();
			undo.clear();
			rollbackOnly = false;
		}
	}

	/**
	 * Undoes what was written since the outermost begin and closes the innermost transaction; the
	 * outer ones stay open but will be undone however they end.
	 */
	public void abort() {
		if (transactionDepth == 0)
			return;
		rollBack();
		rollbackOnly = --transactionDepth > 0;
	}

	private void rollBack() {
		synchronized (Store.get()) {
			for (int i = undo.size() - 1; i >= 0; i--)
				undo.get(i).run();
		}
		undo.clear();
	}

	void undo(Runnable action) {
		if (transactionDepth > 0)
			undo.add(action);
	}
}
