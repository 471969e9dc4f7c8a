// Stand-in for the host platform's issue modeler service: creates, retrieves and queries issues and
// templates as objects of the in-memory Store (matrix.db.Store).
package com.lanvebex.enovia.issue.service;

import java.util.Map;

import com.lanvebex.enovia.issue.modeler.ClosureKind;
import com.lanvebex.enovia.issue.modeler.IXIssue;
import com.lanvebex.enovia.issue.modeler.IXIssueClosureKind;
import com.lanvebex.enovia.issue.modeler.IXIssueCreateParameters;
import com.lanvebex.enovia.issue.modeler.XIssue;
import com.lanvebex.enovia.issue.query.IXIssueQuery;
import com.lanvebex.enovia.issue.query.IXIssueQueryParameters;
import com.lanvebex.enovia.issue.query.IssueQuery;
import com.lanvebex.enovia.issue.query.IssueQueryParameters;
import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;
import matrix.db.Store;

public class IssueServices implements IXIssueServices {

	/** The issue or template of that object; an unknown id, or an object of another type, fails. */
	public IXIssue retrieveIssueFromDatabase(Context context, DomainObject issue) throws Exception {
		Store store = Store.get();
		Store.Obj obj = store.object(issue.getId(context));
		if (!store.isKindOf(obj.type, "Issue"))
			throw new Exception("The object " + obj.id + " is not an issue");
		return new XIssue(obj);
	}

	public IXIssueCreateParameters createIssueCreateParameters() {
		return new CreateParameters();
	}

	/** Creates the issue in its first state, owned and originated by the user, in the role's organization and project. */
	public IXIssue createIssue(Context context, IXIssueCreateParameters parameters) throws Exception {
		CreateParameters create = (CreateParameters) parameters;
		Store store = Store.get();
		if (!store.isKindOf(create.type, "Issue"))
			throw new Exception("Error creating object of type " + create.type + ": not an issue type");
		Store.Obj issue = store.create(context, create.type, null, "-", "Issue", context.getUser(),
				context.getOrganization(), context.getProject());
		store.set(context, issue, "attribute[Originator]", context.getUser());
		String reporting = create.reportingOrganization == null || create.reportingOrganization.isEmpty()
				? context.getOrganization() : create.reportingOrganization;
		store.connect(context, "Reporting Organization", organization(store, reporting), issue);
		if (create.responsibleOrganization != null && !create.responsibleOrganization.isEmpty())
			store.connect(context, "Design Responsibility", organization(store, create.responsibleOrganization), issue);
		return new XIssue(issue);
	}

	private static Store.Obj organization(Store store, String name) throws Exception {
		Store.Obj organization = store.find("Organization", name);
		if (organization == null)
			throw new Exception("Organization '" + name + "' cannot be found");
		return organization;
	}

	/** Creates an issue template: an object of the type under the template policy, owned by the user. */
	public IXIssue createIssueTemplate(Context context, String type, String title, String description,
			Map<String, String> attributes) throws Exception {
		Store store = Store.get();
		if (!store.isKindOf(type, "Issue"))
			throw new Exception("Error creating object of type " + type + ": not an issue type");
		Store.Obj template = store.create(context, type, null, "-", "Issue Template", context.getUser(),
				context.getOrganization(), context.getProject());
		store.set(context, template, "attribute[Originator]", context.getUser());
		return new XIssue(template);
	}

	public IXIssueClosureKind createIssueClosureKind(Context context, String closureType) throws Exception {
		return new ClosureKind(closureType == null ? "" : closureType);
	}

	public IXIssueQueryParameters createIssueQueryParameters() {
		return new IssueQueryParameters();
	}

	/** Runs the query over the store: issues only, or templates only with setIssueTemplateQuery(true). */
	public IXIssueQuery createIssueQuery(Context context, IXIssueQueryParameters parameters) throws Exception {
		return new IssueQuery(context, (IssueQueryParameters) parameters);
	}

	/** The parameters of a new issue: its type and organization names. */
	static final class CreateParameters implements IXIssueCreateParameters {
		String type, reportingOrganization, responsibleOrganization;

		public void setType(String type) {
			this.type = type;
		}

		public void setReportingOrganization(String organization) {
			this.reportingOrganization = organization;
		}

		public void setResponsibleOrganization(String organization) {
			this.responsibleOrganization = organization;
		}
	}
}
