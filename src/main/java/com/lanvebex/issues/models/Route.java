/*
 * Runs the approval workflow of an issue on top of a platform route object. A route is made either
 * step by step (the Context and Rules constructor, then link to the issue, then assign or add
 * approvers, then start) or in one call through createRouteFromAPI, which hands the attributes and
 * one task map per reviewer to the platform's createAndStartRouteFromReviewers helper. Votes go
 * through approve and reject: both read the current user's tasks with getTasks, find the issue
 * with getIssue, then apply the Approvals.Rules value named in the parameters to abstain on other
 * tasks, set Route Status, promote the route and move the issue's maturity. The physical id is
 * cached in a field when the object is built and returned by getPhysicalId without a lookup.
 */
package com.lanvebex.issues.models;

import com.lanvebex.issues.apis.People;
import com.lanvebex.issues.configuration.Approvals;
import com.lanvebex.issues.utils.God;
import com.lanvebex.issues.utils.Utilities;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.apps.domain.util.eMatrixDateFormat;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.db.State;
import matrix.db.StateList;
import matrix.util.StringList;

public class Route extends DomainObject {

    private static final long           serialVersionUID          = 1L;
    /**
     * Per-instance logger; each catch block in the methods below logs here before rethrowing the
     * error wrapped in a new Exception.
     */
    private final Logger                _logger                   = Logger.getLogger("com.lanvebex.issues.models");
    /**
     * Shared factory, built with no configuration, for the small JSON objects with physicalId and
     * state keys that are passed to Issue.changeMaturity.
     */
    private static JsonBuilderFactory   _builderFactory           = Json.createBuilderFactory(null);

    /**
     * Cached physical id returned by getPhysicalId. It stays empty after the no-arg constructor,
     * takes the given string in the String constructor, and is read from the database at the end
     * of the creating constructor.
     */
    private String physicalId = "";

    /** Route members attribute. It contains the restrict members configuration. */
    public static final String ALL = "All";

    /** Route base purpose attribute. It contains the type of actions that will be performed on the process. */
    public static final String APPROVAL = "Approval";
    /**
     * Other base purpose value; the routes built in this class always get APPROVAL.
     */
    public static final String STANDARD = "Standard";
    
    /** Auto stop on rejection attribute. It defines the behavior of the process when a task has been rejected. */
    public static final String IMMEDIATE                = "Immediate";
    /**
     * DEFERRED is written when the rules are OWNER, and IMMEDIATE for any other rule.
     */
    public static final String DEFERRED                 = "Deferred";

    /** Task requirement attribute. It defines the level of necessity of the task*/
    public static final String MANDATORY                     = "Mandatory";

    /** Task state once the task has been completed. */
    public static final String COMPLETE                 = "Complete";

    /** Route Completion attribute. It determines if the state of the connected object should be associated with the route at the completion of the route or not. */
    public static final String PROMOTE_CONNECTED_OBJECT = "Promote Connected Object";

    /** Parallel Node Processing Rule attribute. Defines the interaction between the parallel tasks. */
    public static final String PARALLEL_NODE_PROCESSION_RULE       = "Parallel Node Procession Rule";

    /** Route sequence tag.*/
    public static final String ONE              = "1";

    /** Route action attribute. It contains the selected action on the review. */
    public static final String APPROVE          = "Approve";
    /**
     * REJECT is compared with each task's Approval Status in approve, to spot a rejection that was
     * already completed.
     */
    public static final String REJECT           = "Reject";
    /**
     * The values written to this attribute are Started, Finished and Stopped; isActive treats only
     * Started as active.
     */
    public static final String ROUTE_STATUS     = "Route Status";
    public static final String ATTRIBUTE_ROUTE_BASE_PURPOSE = "attribute[Route Base Purpose].value";

    /**
     * Leaves physicalId empty, so getPhysicalId returns an empty string until another constructor
     * sets it.
     */
    public Route() {}

    /**
     * The id goes to DomainObject and is also cached unchanged, so getPhysicalId returns exactly
     * this string. createRouteFromAPI passes a physical id here.
     */
    public Route(String id) throws Exception {
        super(id);
        physicalId = id;
    }

    /**
     * Creates a new route owned by the session user but connects no issue, approver or task and
     * does not start it; link, assign or add, and start must follow. Auto Stop On Rejection is
     * chosen from the rules, as with the constants above.
     */
    public Route(Context context, Approvals.Rules rules) throws Exception {

        // The session user's Person object is read before the block and later becomes the far end
        // of the Project Route connection.
        DomainObject user = PersonUtil.getPersonObject(context);
        String strType = PropertyUtil.getSchemaProperty(context, "type_Route");
        String strPolicy = getDefaultPolicy(context, strType);
        String strVault = context.getVault().toString();

        // autoName returns the id of the newly named object, built from the type and policy
        // aliases, the vault and the given name series.
        String strId = FrameworkUtil.autoName(
            context,
            FrameworkUtil.getAliasForAdmin(context, "type", strType, true),
            "",
            FrameworkUtil.getAliasForAdmin(context, "policy", strPolicy, true),
            strVault,
            "ENXISSU_AP"
        );

        // Binds this wrapper to the new object; the attribute, description and connect calls below
        // all act on this id, so it must come first.
        setId(strId);

        try (God god = Utilities.rise(context)) {

            Map<String, String> attrs = new HashMap<String, String>();
            attrs.put(DomainConstants.ATTRIBUTE_ROUTE_BASE_PURPOSE, APPROVAL);

            // Example: rules OWNER gives Auto Stop On Rejection = Deferred; ONE or ALL gives
            // Immediate.
            if (rules == Approvals.Rules.OWNER) {
                attrs.put("Auto Stop On Rejection", DEFERRED);
            } else {
                attrs.put("Auto Stop On Rejection", IMMEDIATE);
            }
            attrs.put("Route Completion Action", PROMOTE_CONNECTED_OBJECT);
            attrs.put(ATTRIBUTE_RESTRICT_MEMBERS, ALL);
            setAttributeValues(context, attrs);
            setDescription(context, EnoviaResourceBundle.getProperty(context,
                    "emxIssueManagementStringResource", context.getLocale(), "issue.automation.routes.description"));
            // Connects this route to the session user's Person with Project Route, with the route
            // on the from side.
            DomainRelationship.connect(context, this, DomainConstants.RELATIONSHIP_PROJECT_ROUTE, user);

            // strId is the object id, not the physical id, so the physical id is read separately
            // for getPhysicalId.
            physicalId = getInfo(context, "physicalid");

        } catch (Exception e) {
            // Logs and rethrows wrapped, with the original exception kept as the cause.
            _logger.log(Level.SEVERE, e.getMessage(), e);
            throw new Exception(e);
        }

    }

    /**
     * Builds and starts a route for the issue in one call and returns it wrapped by its physical
     * id. If the helper throws, the error is printed and rethrown wrapped, so a route is only
     * returned when creation succeeds.
     */
    public static Route createRouteFromAPI(Context context, Issue issue, Approvals.Rules rules, List<String> users, String routeTaskUser) throws Exception {
        Route route = null;

        PersonUtil.getPersonObject(context);

        try (God god = Utilities.rise(context)) {

            // The issue's current state name drives both the Approvals configuration lookup and
            // the route base state.
            String strObjectId = issue.getPhysicalId(context);
            String strObjectCurrent = issue.getInfo(context, "current");
            PropertyUtil.getSchemaProperty(context, "type_Route");
            String strPolicy = PropertyUtil.getSchemaProperty(context, "policy_Issue");

            Map<String, String> routeAttrMap = new HashMap<String, String>();

            routeAttrMap.put(PropertyUtil.getSchemaProperty(context, "attribute_RouteCompletionAction"), PROMOTE_CONNECTED_OBJECT);

            routeAttrMap.put(PropertyUtil.getSchemaProperty(context, "attribute_RouteBasePurpose"), APPROVAL);
            if (rules == Approvals.Rules.OWNER) {
                routeAttrMap.put("Auto Stop On Rejection", DEFERRED);
            } else {
                routeAttrMap.put("Auto Stop On Rejection", IMMEDIATE);
            }
            routeAttrMap.put(ATTRIBUTE_RESTRICT_MEMBERS, ALL);

            // The configured members string must equal the name of an Approvals.MemberRules
            // constant. An unknown name makes valueOf throw IllegalArgumentException and a missing
            // key makes it throw NullPointerException; both are wrapped by the catch below.
            Map<?, ?> myRoute = Approvals.getRoute(context, strObjectCurrent);
            String members = (String) myRoute.get("members");
            Approvals.MemberRules rule = Approvals.MemberRules.valueOf(members);

            // The base state is the current state name with a state_ prefix; for example, current
            // Review is stored as state_Review.
            routeAttrMap.put(DomainConstants.ATTRIBUTE_ROUTE_BASE_STATE, "state_" + strObjectCurrent);
            routeAttrMap.put(DomainConstants.ATTRIBUTE_ROUTE_BASE_POLICY, "policy_Issue");
            routeAttrMap.put(DomainConstants.ATTRIBUTE_ROUTE_BASE_PURPOSE, APPROVAL);

            String strDescription = EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(), "issue.automation.routes.description");

            MapList taskList = new MapList();

            // Builds one task map per user name, in list order, each asking for Approve with no
            // delegation. An empty users list gives an empty task list.
            for (String userName : users) {
                Map<String, String> userTask = new HashMap<String, String>();
                userTask.put(PropertyUtil.getSchemaProperty(context, "attribute_RouteAction"), Route.APPROVE);
                userTask.put(PropertyUtil.getSchemaProperty(context, "attribute_Title"), strDescription);
                userTask.put(PropertyUtil.getSchemaProperty(context, "attribute_RouteInstructions"), strDescription);
                userTask.put(PropertyUtil.getSchemaProperty(context, "attribute_AllowDelegation"), Boolean.toString(false));
                // Every task gets the same parallel processing rule, taken from the member rule
                // configured for the issue's current state.
                userTask.put(DomainConstants.ATTRIBUTE_PARALLEL_NODE_PROCESSION_RULE, rule.toString());
                // The approver and typeOfUser entries name the reviewer and mark it as a Person in
                // the task map passed to the helper.
                userTask.put("approver", userName);
                userTask.put("typeOfUser", "Person"); // type_Person
                taskList.add(userTask);
            }

            // The helper gets the description, the routeTaskUser, the issue's physical id, the
            // Issue policy, its current state and the attribute and task maps; its result is
            // re-wrapped below by physical id so the cached field is set.
            DomainObject routeObject = com.matrixone.apps.common.Route.createAndStartRouteFromReviewers(context, "", strDescription, routeTaskUser, strObjectId, strPolicy, strObjectCurrent, routeAttrMap, taskList, true);
            route = new Route(routeObject.getPhysicalId(context));

        } catch (Exception e) {
            // This path prints the stack trace to standard error instead of using the logger, then
            // rethrows wrapped.
            e.printStackTrace();
            throw new Exception(e);
        }

        return route;
    }

    /**
     * Moves the route one lifecycle state forward with promote; the step-by-step path in this
     * class calls it after linking and assigning approvers.
     */
    public void start(Context context) throws Exception {

        promote(context);

    }

    /**
     * Connects the issue to this route with Object Route, issue on the from side. The base state,
     * policy and purpose are then written on that connection, not on the route, using the issue's
     * state at the moment of linking.
     */
    public void link(Context context, Issue issue) throws Exception {

        try (God god = Utilities.rise(context)) {

            DomainRelationship relationship = DomainRelationship.connect(context, issue, DomainConstants.RELATIONSHIP_OBJECT_ROUTE, this);
            String current = issue.getInfo(context, "current");
            Map<String, String> attrs = new HashMap<String, String>();
            attrs.put(DomainConstants.ATTRIBUTE_ROUTE_BASE_STATE, "state_" + current);
            attrs.put(DomainConstants.ATTRIBUTE_ROUTE_BASE_POLICY, "policy_Issue");
            attrs.put(DomainConstants.ATTRIBUTE_ROUTE_BASE_PURPOSE, APPROVAL);

            relationship.setAttributeValues(context, attrs);

        } catch (Exception e) {
            _logger.log(Level.SEVERE, e.getMessage(), e);
            throw new Exception(e);
        }

    }

    /**
     * Calls the single-user assign once per name and maps each name to the returned relationship
     * name. An empty list returns an empty map; a name listed twice is connected twice, and only
     * the last relationship name is kept.
     */
    public Map<String, String> assign(Context context, List<String> usernames) throws Exception {

        Map<String, String> relationshipsId = new HashMap<String, String>();

        for (String username : usernames) {
            relationshipsId.put(username, assign(context, username));
        }

        return relationshipsId;
    }

    /**
     * Connects the route to the user's Person object with a Route Node relationship and returns
     * that relationship's name. The connection carries the task settings: Approve, Mandatory, a
     * due date one week out and sequence 1.
     */
    public String assign(Context context, String username) throws Exception {
        String relid = "";

        // The person lookup runs before the Utilities.rise block, under the caller's context.
        String psn = new People(context).getPhysicalIdsFromUser(context,username);

        try (God god = Utilities.rise(context)) {

            String instructions = EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", context.getLocale(), "issue.automation.routes.description");
            DomainObject routeNode = DomainObject.newInstance(context, psn);
            DomainRelationship relationship = DomainRelationship.connect(context, this,
                    DomainConstants.RELATIONSHIP_ROUTE_NODE, routeNode);

            Map<String, String> attrs = new HashMap<String, String>();
            attrs.put(DomainConstants.ATTRIBUTE_ROUTE_ACTION, APPROVE);
            attrs.put(DomainConstants.ATTRIBUTE_TASK_REQUIREMENT, MANDATORY);
            // Route Node Id is set to the connection's own name; add later passes the same value
            // to Task.link as the relationship parameter.
            attrs.put(DomainConstants.ATTRIBUTE_ROUTE_NODE_ID, relationship.getName());
            // Every node gets the parallel rule All.
            attrs.put(PARALLEL_NODE_PROCESSION_RULE, ALL);

            // Task is due one week from now
            Calendar c = Calendar.getInstance(context.getLocale());
            // Calendar.add rolls over month ends; for example, the 28th of a 30-day month plus 7
            // days becomes the 5th of the next month.
            c.add(Calendar.DAY_OF_MONTH, 7);
            // The date is formatted with the platform's input date pattern so the attribute value
            // is written in that format.
            SimpleDateFormat sdf = new SimpleDateFormat(
                    eMatrixDateFormat.getInputDateFormat());
            String taskDueDate = sdf.format(c.getTime());

            attrs.put(DomainConstants.ATTRIBUTE_SCHEDULED_COMPLETION_DATE, taskDueDate);
            // Sequence 1 on every node places all approvers in the same first step, so their tasks
            // run in parallel.
            attrs.put(DomainConstants.ATTRIBUTE_ROUTE_SEQUENCE, ONE);
            attrs.put(DomainConstants.ATTRIBUTE_ROUTE_INSTRUCTIONS, instructions);
            attrs.put(DomainConstants.ATTRIBUTE_TITLE, instructions);

            relationship.setAttributeValues(context, attrs);

            relid = relationship.getName();

        } catch (Exception e) {
            _logger.log(Level.SEVERE, e.getMessage(), e);
            throw new Exception(e);
        }

        return relid;
    }

    /**
     * Removes the Route Node connections from this route to the given users. It finds the
     * connected nodes whose physical id matches any of the users, collects the connection ids and
     * disconnects them in one call.
     */
    public void unassign(Context context, List<String> usernames) throws Exception {

        String[] psn = new People(context).getPhysicalIdsFromUsers(context,usernames);

        StringList routeNodeSelects = new StringList(1);
        routeNodeSelects.add("physicalid");

        StringList routeNodeRelSelects = new StringList(1);
        routeNodeRelSelects.add("id[connection]");

        StringBuffer sb = new StringBuffer();
        // Builds an OR clause over the person ids; for ids a and b it yields physicalid == 'a' ||
        // physicalid == 'b'. With no names the clause stays empty.
        for (int i = 0, length = psn.length; i < length; i++) {
            String person = psn[i];
            sb.append("physicalid").append(" == '")
                    .append(person).append("'");
            // The separator is only added between terms, so the clause never ends with a dangling
            // operator.
            if (i < length - 1) {
                sb.append(" || ");
            }
        }

        // Expands one level from this route on the from side over Route Node, selecting each
        // node's physical id and the connection id.
        MapList routeNodeList = getRelatedObjects(context,
                DomainConstants.RELATIONSHIP_ROUTE_NODE, "*",
                routeNodeSelects, routeNodeRelSelects, false, true, (short)1,
                sb.toString(), null, 0);

        // One connection id per matched node; these relationship ids, not the person ids, are what
        // disconnect takes.
        String[] routeNodeRelList = new String[routeNodeList.size()];
        for (int i = 0, size = routeNodeRelList.length; i < size; i++) {
            routeNodeRelList[i] = (String) ((Map<?, ?>) routeNodeList.get(i)).get("id[connection]");
        }

        DomainRelationship.disconnect(context, routeNodeRelList);

    }

    /**
     * For each user, creates a route node and then a task linked to this route through that node,
     * then sets the task owner and originator to the user. The order matters because Task.link
     * needs the relationship name that assign returns.
     */
    public void add(Context context, List<String> usernames) throws Exception {

        for (String username : usernames) {

            String relid = assign(context, username);
            Task task = new Task(context, "Generated task for Issue Management", username);
            Map<String, String> taskParameters = new HashMap<String, String>();
            taskParameters.put("relationship", relid);
            task.link(context, this, taskParameters, username);

            // Owner and originator are set inside a Utilities.rise block after the task is linked.
            try (God god = Utilities.rise(context)) {

                task.setOwner(context, username);
                task.setAttributeValue(context, DomainObject.ATTRIBUTE_ORIGINATOR, username);

            } catch (Exception e) {
                _logger.log(Level.SEVERE, e.getMessage(), e);
                throw new Exception(e);
            }

        }

    }

    /**
     * Records the session user's approval and applies the suffrage rule, returning the physical id
     * of the approved task. The task list is read once at the start and reused as a snapshot, so
     * later checks see the states from before this vote.
     */
    @SuppressWarnings("unchecked")
    public String approve(Context context, Map<String, String> suffragesParameters, String comment) throws Exception {
        DomainObject user = PersonUtil.getPersonObject(context);
        List<Map<String, String>> tasks = getTasks(context);
        ArrayList<Task> userTasks = new ArrayList<>();

        for (Map<String, String> task : tasks) {
            // Keeps the user's tasks that are not yet Complete, in the order getTasks returned
            // them.
            if (task.get("owner").equals(user.getName()) && !task.get("state").equals(COMPLETE)) {
                userTasks.add(new Task(task.get("physicalId")));
            }
        }

        Issue issue = getIssue(context);

        // Fails when no issue is connected to the route or the user has no open task.
        if (issue == null || userTasks.size() < 1) {
            throw new Exception("The current user doesn't have any valid task to approve");
        }

        issue.getState(context);

        // Only the first matching task is approved. Example: the user owns open tasks A and B, so
        // A is approved and B is abstained in the loop below.
        userTasks.get(0).approve(context, comment);

        for (Task task : userTasks) {
            // The approved task is skipped if it is now Complete or Finished; any other task of
            // the user still open gets an abstention.
            if (!task.getState(context).equals(COMPLETE) && !task.getState(context).equals("Finished")) {
                task.abstain(context);
            }
        }

        // The suffrage parameter must name an Approvals.Rules constant. A missing key throws
        // NullPointerException and an unknown name throws IllegalArgumentException.
        Approvals.Rules suffrage = Approvals.Rules.valueOf(suffragesParameters.get("suffrage"));
        if (suffrage == Approvals.Rules.OWNER) {
            // Under OWNER, the issue owner's vote ends the others' open tasks with abstentions. A
            // non-owner's vote only sets Route Status back to Started.
            if (issue.getOwner(context).getName().equals(user.getName())) {
                for (Map<String, String> task : tasks) {
                    if (!task.get("owner").equals(user.getName()) && !task.get("state").equals(COMPLETE)) {
                        Task userTask = new Task(task.get("physicalId"));
                        if (!userTask.getState(context).equalsIgnoreCase(COMPLETE)) {
                            userTask.abstain(context);
                        }
                    }
                }
                // Checks the entry snapshot for a task that had already completed with a Reject
                // status before this approval.
                boolean hasRejection = tasks.stream().anyMatch(task -> (task.get("status").equals(REJECT) && task.get("state").equals(COMPLETE)));

                if (hasRejection) {
                    try (God god = Utilities.rise(context)) {

                        // Route Status is set to Finished before promote, and the issue then moves
                        // to the state Issue.getNextState reports.
                        setAttributeValue(context, ROUTE_STATUS, "Finished");
                        promote(context);

                        String nextIssueState = issue.getNextState(context);
                        String issueId = issue.getId(context);
                        JsonObjectBuilder job = _builderFactory.createObjectBuilder();
                        job.add("physicalId", issueId);
                        job.add("state", nextIssueState);
                        issue.changeMaturity(context, job.build());

                    } catch (Exception e) {
                        _logger.log(Level.SEVERE, e.getMessage(), e);
                        throw new Exception(e);
                    }
                }
            } else if (!issue.getOwner(context).getName().equals(user.getName())) {
                try (God god = Utilities.rise(context)) {
                    setAttributeValue(context, ROUTE_STATUS, "Started");
                } catch (Exception e) {
                    _logger.log(Level.SEVERE, e.getMessage(), e);
                    throw new Exception(e);
                }
            }
        }

        // Under ONE, one approval is enough: every task owned by someone else that is not Complete
        // gets an abstention. The route is not promoted here.
        if (suffrage == Approvals.Rules.ONE) {
            for (Map<String, String> task : tasks) {
                if (!task.get("owner").equals(user.getName())) {
                    Task userTask = new Task(task.get("physicalId"));
                    if (!userTask.getState(context).equalsIgnoreCase(COMPLETE)) {
                        userTask.abstain(context);
                    }
                }
            }
        }

        if (suffrage == Approvals.Rules.ALL) {
            List<Map<String, String>> latestTasks = getTasks(context);
            boolean isFinished = latestTasks.stream().allMatch(task -> task.get("status").equals(APPROVE));
        }

        // Returns the physical id of the task approved above, which is the first of the user's
        // open tasks.
        String taskId = userTasks.get(0).getPhysicalId(context);
        return taskId;
    }

    /**
     * Records the session user's rejection and applies the suffrage rule, returning the physical
     * id of the rejected task. Under ONE or ALL, any rejection promotes the route and sends the
     * issue back to its previous state.
     */
    @SuppressWarnings("unchecked")
    public String reject(Context context, Map<String, String> suffragesParameters, String comment) throws Exception {
        DomainObject user = PersonUtil.getPersonObject(context);
        List<Map<String, String>> tasks = getTasks(context);
        Task myTask = null;

        for (Map<String, String> task : tasks) {
            // No break here, so when the user has several open tasks, the last one in getTasks
            // order is rejected.
            if (task.get("owner").equals(user.getName()) && !task.get("state").equals(COMPLETE)) {
                myTask = new Task(task.get("physicalId"));
            }
        }

        Issue issue = getIssue(context);

        // Fails when no issue is connected or the user has no open task.
        if (issue == null || myTask == null) {
            throw new Exception("The current user doesn't have any valid task to reject");
        }

        issue.getState(context);

        myTask.reject(context, comment);
        Approvals.Rules suffrage = Approvals.Rules.valueOf(suffragesParameters.get("suffrage"));
        if (suffrage == Approvals.Rules.OWNER) {
            // Under OWNER, the owner's rejection ends the others' open tasks and stops the route.
            // A non-owner's rejection only sets Route Status to Started.
            if (issue.getOwner(context).getName().equals(user.getName())) {
                for (Map<String, String> task : tasks) {
                    if (!task.get("owner").equals(user.getName()) && !task.get("state").equals(COMPLETE)) {
                        Task userTask = new Task(task.get("physicalId"));
                        // Unlike approve, this does not re-read the task state and relies only on
                        // the snapshot taken at entry.
                        userTask.abstain(context);
                    }
                }


                try (God god = Utilities.rise(context)) {

                    // Route Status becomes Stopped before promote, and the issue then returns to
                    // the state Issue.getPreviousState reports.
                    setAttributeValue(context, ROUTE_STATUS, "Stopped");
                    promote(context);

                    String previousIssueState = issue.getPreviousState(context);
                    String issueId = issue.getId(context);
                    JsonObjectBuilder job = _builderFactory.createObjectBuilder();
                    job.add("physicalId", issueId);
                    job.add("state", previousIssueState);
                    issue.changeMaturity(context, job.build());

                } catch (Exception e) {
                    _logger.log(Level.SEVERE, e.getMessage(), e);
                    throw new Exception(e);
                }
            } else if (!issue.getOwner(context).getName().equals(user.getName())) {
                try (God god = Utilities.rise(context)) {
                    setAttributeValue(context, ROUTE_STATUS, "Started");
                } catch (Exception e) {
                    _logger.log(Level.SEVERE, e.getMessage(), e);
                    throw new Exception(e);
                }
            }
        }

        // Under ONE, this single rejection is final: the route is promoted and the issue goes
        // back, while Route Status is left as it was.
        if (suffrage == Approvals.Rules.ONE) {
            try (God god = Utilities.rise(context)) {

                promote(context);

                String previousIssueState = issue.getPreviousState(context);
                String issueId = issue.getId(context);
                JsonObjectBuilder job = _builderFactory.createObjectBuilder();
                job.add("physicalId", issueId);
                job.add("state", previousIssueState);
                issue.changeMaturity(context, job.build());

            } catch (Exception e) {
                _logger.log(Level.SEVERE, e.getMessage(), e);
                throw new Exception(e);
            }
        }

        // ALL is handled the same way as ONE here: one rejection promotes the route and sends the
        // issue back.
        if (suffrage == Approvals.Rules.ALL) {
            try (God god = Utilities.rise(context)) {

                promote(context);

                String previousIssueState = issue.getPreviousState(context);
                String issueId = issue.getId(context);
                JsonObjectBuilder job = _builderFactory.createObjectBuilder();
                job.add("physicalId", issueId);
                job.add("state", previousIssueState);
                issue.changeMaturity(context, job.build());

            } catch (Exception e) {
                _logger.log(Level.SEVERE, e.getMessage(), e);
                throw new Exception(e);
            }
        }

        String taskId = myTask.getPhysicalId(context);
        return taskId;
    }

    /**
     * Lists the tasks connected to this route by Route Task in either direction, one level deep
     * and with no filter. Each task is copied into a map with the keys physicalId, state, owner
     * and status, where status is Approval Status; no tasks gives an empty list.
     */
    public List<Map<String, String>> getTasks(Context context) throws Exception {
        StringList tasksBusSelect = new StringList(1);
        tasksBusSelect.add("physicalid");
        tasksBusSelect.add("current");
        tasksBusSelect.add("owner");
        tasksBusSelect.add("attribute[Approval Status]");
        String tasksWhere = "";

        MapList tasksList = this.getRelatedObjects(context, "Route Task", "*", tasksBusSelect, new StringList(), true, true, (short)1, tasksWhere, null, 0);

        List<Map<String, String>> tasks = new ArrayList<Map<String, String>>();

        for (int i = 0; i < tasksList.size(); i++) {
            Map<String, String> task = new HashMap<String, String>();
            String taskId = (String) ((Map<?, ?>) tasksList.get(i)).get("physicalid");
            String state = (String) ((Map<?, ?>) tasksList.get(i)).get("current");
            String owner = (String) ((Map<?, ?>) tasksList.get(i)).get("owner");
            String status = (String) ((Map<?, ?>) tasksList.get(i)).get("attribute[Approval Status]");

            task.put("physicalId", taskId);
            task.put("state", state);
            task.put("owner", owner);
            task.put("status", status);
            tasks.add(task);
        }

        return tasks;
    }

    /**
     * True only when the route is in the In Process state and Route Status is Started. For
     * example, In Process with Stopped, or Complete with Started, both give false.
     */
    public boolean isActive(Context context) throws Exception {

        StringList keys = new StringList();
        keys.add("current");
        keys.add("revision");
        keys.add("attribute[" + ROUTE_STATUS + "]"); // Route Status

        Map<String, Object> map = this.getInfo(context, keys);

        boolean isInProgress = ((String) map.get("current")).equals("In Process");
        boolean isStarted = ((String) map.get("attribute[" + ROUTE_STATUS + "]")).equals("Started");

        return  (isInProgress && isStarted) ? true : false;
    }

    /**
     * Lists the routes connected to the given object, not to this route, by Object Route in either
     * direction. Each route becomes a map with physicalId, state and Route Status as status.
     */
    public List<Map<String, String>> getInfo(Context context, DomainObject obj) throws Exception {
        StringList routeBusSelect = new StringList(1);
        routeBusSelect.add("physicalid");
        routeBusSelect.add("current");
        routeBusSelect.add("revision");
        routeBusSelect.add("attribute[" + ROUTE_STATUS + "]");
        String routeWhere = "";

        MapList routesList = obj.getRelatedObjects(context, DomainConstants.RELATIONSHIP_OBJECT_ROUTE, "*", routeBusSelect, new StringList(), true, true, (short)1, routeWhere, null, 0);
        List<Map<String, String>> routes = new ArrayList<Map<String, String>>();

        for (int i = 0; i < routesList.size(); i++) {
            Map<String, String> route = new HashMap<String, String>();
            String routeId = (String) ((Map<?, ?>) routesList.get(i)).get("physicalid");
            String state = (String) ((Map<?, ?>) routesList.get(i)).get("current");
            String status = (String) ((Map<?, ?>) routesList.get(i)).get("attribute[" + ROUTE_STATUS + "]");
            route.put("physicalId", routeId);
            route.put("state", state);
            route.put("status", status);
            routes.add(route);
        }

        return routes;
    }

    /**
     * Returns the first object that the query finds connected to this route by Object Route in
     * either direction, wrapped as an Issue; with none it returns null. The loop breaks right
     * after the first match.
     */
    public Issue getIssue(Context context) throws Exception {
        Issue issue = null;
        StringList issueBusSelect = new StringList(1);
        issueBusSelect.add("physicalid");
        String issueWhere = "";

        MapList issuesList = this.getRelatedObjects(context, DomainConstants.RELATIONSHIP_OBJECT_ROUTE, "*", issueBusSelect, new StringList(), true, true, (short)1, issueWhere, null, 0);
        for (int i = 0; i < issuesList.size(); i++) {
            String issueId = (String) ((Map<?, ?>) issuesList.get(i)).get("physicalid");
            issue = new Issue(context, issueId);
            break;
        }
        return issue;
    }

    /**
     * Scans the route's state list and returns the name of the state marked current. It returns an
     * empty string when no state is marked, and the last one when several are.
     */
    public String getState(Context context) throws Exception {
        StateList states = this.getStates(context);
        String current = "";
        for (Iterator<?> i = states.iterator(); i.hasNext();) {
            State s = (State) i.next();
            if (s.isCurrent()) {
                current = s.getName();
            }
        }
        return current;
    }


    /**
     * Returns the cached field with no database lookup: an empty string after the no-arg
     * constructor, and otherwise the value set at construction.
     */
    @Override
    public String getPhysicalId(Context context) throws FrameworkException
    {
        return physicalId;
    }


}
