package com.lanvebex.issues.models;

import com.lanvebex.issues.apis.People;
import com.lanvebex.issues.utils.God;
import com.lanvebex.issues.utils.Utilities;
import com.matrixone.apps.domain.DomainAccess;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.db.State;
import matrix.db.StateList;
import matrix.util.StringList;

/**
 * Represents a task object within the system.
 * Extends DomainObject to leverage common object functionalities.
 */
public class Task extends DomainObject {

    /**
     * Serial version UID for serialization.
     */
    private static final long serialVersionUID = 1L;

    private final Logger _logger = Logger.getLogger("com.lanvebex.issues.models");

    /**
     * Physical ID of the task.
     */
    private String physicalId = "";

    /**
     * Constant representing the route node ID attribute.
     */
    public static final String ROUTE_NODE_ID = "Route Node ID";
    /**
     * Constant representing the approval status attribute.
     */
    public static final String APPROVAL_STATUS = "Approval Status";
    /**
     * Constant representing the route action attribute.
     */
    public static final String ROUTE_ACTION = "Route Action";
    /**
     * Constant representing the reviewers comments attribute.
     */
    public static final String REVIEWERS_COMMENTS = "Reviewers Comments";
    /**
     * Constant representing the none state.
     */
    public static final String NONE = "None";
    /**
     * Constant representing the approve state.
     */
    public static final String APPROVE = "Approve";
    /**
     * Constant representing the reject state.
     */
    public static final String REJECT = "Reject";
    /**
     * Constant representing the abstain state.
     */
    public static final String ABSTAIN = "Abstain";

    /**
     * Default constructor for Task.
     */
    public Task() {
    }

    /**
     * Constructor to create a Task with a physical ID.
     *
     * @param physicalId The physical ID of the task.
     * @throws Exception If an error occurs during initialization.
     */
    public Task(String physicalId) throws Exception {
        super(physicalId);
        this.physicalId = physicalId;
    }

    /**
     * Creates a new inbox task with the given title.
     */
    public Task(Context context, String title, String type) throws Exception {
        if (title.isEmpty())
            throw new IllegalArgumentException("The title of a task cannot be empty");
        type = PropertyUtil.getSchemaProperty(context, "type_InboxTask");
        final String policy = getDefaultPolicy(context, type);
        final String vault = context.getVault().toString();
        setId(FrameworkUtil.autoName(
                context,
                FrameworkUtil.getAliasForAdmin(context, "type", type, true),
                "", // name
                FrameworkUtil.getAliasForAdmin(context, "policy", policy, true),
                vault,
                "", // revision
                false,
                false));
        this.setAttributeValue(context, "Title", title);
        this.physicalId = getInfo(context, "physicalid");
    }

    /**
     * Approves the task.
     *
     * @param context The context in which the approval is performed.
     * @param comment The reviewers' comments.
     * @throws Exception If an error occurs during the approval process.
     */
    public void approve(final Context context, final String comment)
            throws Exception {
        final Map<String, String> attributeMap = new HashMap<String, String>();
        attributeMap.put(DomainConstants.ATTRIBUTE_COMMENTS, comment);
        attributeMap.put(REVIEWERS_COMMENTS, comment);
        attributeMap.put(APPROVAL_STATUS, APPROVE);
        setAttributeValues(context, attributeMap);
        promote(context);
    }

    /**
     * Rejects the task.
     *
     * @param context The context in which the rejection is performed.
     * @param comment The reviewers' comments.
     * @throws Exception If an error occurs during the rejection process.
     */
    public void reject(final Context context, final String comment)
            throws Exception {
        final Map<String, String> attributeMap = new HashMap<String, String>();
        attributeMap.put(DomainConstants.ATTRIBUTE_COMMENTS, comment);
        attributeMap.put(REVIEWERS_COMMENTS, comment);
        attributeMap.put(APPROVAL_STATUS, REJECT);
        setAttributeValues(context, attributeMap);
        promote(context);
    }

    /**
     * Marks the task as abstained.
     *
     * @param context The context in which the abstain action is performed.
     * @throws Exception If an error occurs during the abstain process.
     */
    public void abstain(final Context context)
            throws Exception {
        try (God god = Utilities.rise(context)) {
            Map<String, String> attributeMap = new HashMap<String, String>();
            String msg = EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(), "issue.automation.routes.abstain");
            attributeMap.put(DomainConstants.ATTRIBUTE_COMMENTS, msg);
            attributeMap.put(REVIEWERS_COMMENTS, msg);
            attributeMap.put(APPROVAL_STATUS, ABSTAIN);
            setAttributeValues(context, attributeMap);
            promote(context);
        } catch (Exception e) {
            this._logger.log(Level.SEVERE, e.getMessage(), e);
            throw new Exception(e);
        }
    }

    /**
     * Links the task to a route and assigns it to a user.
     *
     * @param context   The context in which the linking is performed.
     * @param route     The route to which the task is linked.
     * @param task      A map containing task-specific attributes.
     * @param assignee The username of the assignee.
     * @throws Exception If an error occurs during the linking process.
     */
    public void link(final Context context, final Route route, final Map<String, String> task, final String assignee) throws Exception {
        final String owner = route.getInfo(context, "owner");
        DomainAccess.createObjectOwnership(context, this.physicalId, route.getPhysicalId(context), "Multiple Ownership For Object");
        final StringList logicalNames = DomainAccess.getLogicalNames(context, this.physicalId);
        final String logicalName = logicalNames.get(logicalNames.size() - 1);
        DomainAccess.createObjectOwnership(context, this.physicalId, null, owner + "_PRJ", logicalName, "Multiple Ownership For Object", false);
        DomainRelationship.connect(
                context,
                this,
                PropertyUtil.getSchemaProperty(context, "relationship_RouteTask"),
                route);
        People people = new People(context);
        final String assigneeId = people.getPhysicalIdsFromUser(context, assignee);
        final DomainObject peopleObj = DomainObject.newInstance(context, assigneeId);
        DomainRelationship.connect(
                context,
                this,
                PropertyUtil.getSchemaProperty(context, "relationship_ProjectTask"),
                peopleObj);
        final Map<String, String> attributeMap = new HashMap<String, String>();
        attributeMap.put(ROUTE_NODE_ID, task.get("relationship"));
        attributeMap.put(APPROVAL_STATUS, NONE);
        attributeMap.put(ROUTE_ACTION, APPROVE);
        setAttributeValues(context, attributeMap);
    }

    /**
     * Gets the current state of the task.
     *
     * @param pContext The context in which the state retrieval is performed.
     * @return The current state of the task.
     * @throws Exception If an error occurs during state retrieval.
     */
    public String getState(Context pContext) throws Exception {
        StateList allStates = this.getStates(pContext);
        String current = "";
        for (Iterator iStateItr = allStates.iterator(); iStateItr.hasNext();) {
            State state = (State) iStateItr.next();
            if (state.isCurrent()) {
                current = state.getName();
            }
        }
        return current;
    }

    /**
     * Gets the physical ID of the task.
     *
     * @param context The context in which the operation is performed.
     * @return The physical ID of the task.
     * @throws FrameworkException If an error occurs during ID retrieval.
     */
    @Override
    public String getPhysicalId(final Context context) throws FrameworkException {
        return this.physicalId;
    }
}
