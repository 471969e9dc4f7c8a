/*
 * Gathers the string keys and lookup tables that the issue-handling code shares: camelCase JSON
 * keys used in request and response bodies, attribute and relationship names, and select
 * expressions built by joining those names into paths such as from[Rel].to.name. JSON_TO_DB is the
 * hub. It maps each JSON key to the select expression that reads that value. The
 * JSON_OUTPUT_ATTRIBUTES and JSON_INPUT_ATTRIBUTES sets list which keys go out and which are
 * accepted. All fields are static and set once at class load, and a field used by simple name in
 * another's initializer must be declared above it or the class will not compile. The sets and maps
 * are ordinary mutable collections shared by every caller, so a change made through any of them is
 * seen by all code in the JVM.
 */
package com.lanvebex.issues.utils;

import com.matrixone.apps.domain.DomainConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Class for all constants.
 */
public class Constants {

    /* GLOBAL */
    public static final String ISSUE_TYPE = "Issue";

    /**
     * CREATE, ASSIGN, ACTIVE, REVIEW and CLOSED are capitalized values rather than keys. CREATE
     * and REVIEW have the same text as ISSUE_STATE_CREATE and ISSUE_STATE_REVIEW further down, so
     * a comparison made with either name matches the same value.
     */
    public static final String CREATE = "Create";

    public static final String ASSIGN = "Assign";

    public static final String ACTIVE = "Active";

    public static final String REVIEW = "Review";

    public static final String CLOSED = "Closed";

    public static final String PRIVATE = "PRIVATE";

    public static final String RELEASED = "RELEASED";

    public static final String REVISION_FOR_ROUTE = "ENXISSU_AP";

    /* Relationship */
    /* User on which the issue is assigned and made responsible */
    public static final String RELATIONSHIP_ASSIGNEE = "Technical Assignee";

    /* User who assist assignee with commonly shared data while making the change */
    public static final String RELATIONSHIP_COOWNER = "Change Coordinator";

    /* User who just gives their feedback/review, to be notified about change from start to complete. */
    public static final String RELATIONSHIP_CONTRIBUTOR = "Change Contributor";

    /* User who can be informed about ongoing change and can be from other company or organizations */
    public static final String RELATIONSHIP_FOLLOWER = "Change Follower";

    /* Additional context items for the issue */
    public static final String RELATIONSHIP_CONTEXT = "Additional Context";

    /* Items the issue is reported against */
    public static final String RELATIONSHIP_REPORTED_AGAINST = "Issue";

    /* Resolution Item */
    public static final String RELATIONSHIP_RESOLVED_BY = "Resolved To";

    /* Link with reference Document */
    public static final String RELATIONSHIP_REFERENCE_DOCUMENT = "Reference Document";

    /* Organization from where the issue is reported */
    public static final String RELATIONSHIP_REPORTING_ORGANIZATION = "Reporting Organization";

    /* Organization which is responsible to work on the issue */
    public static final String RELATIONSHIP_RESPONSIBLE_ORGANIZATION = "Design Responsibility";

    /* interface which is created on Affected Item */
    public static final String INTERFACE_ISSUE_3D_LOCATION = "Issue 3D Location";

    /* ******************************************* */
    /* Attribute *--------------------------------- */

    /* Common and Used Attributes */
    public static final String ORGANIZATION = "organization";
    /**
     * The title keys are read through JSON_TO_DB as properties, not attributes. ORGANIZATION_TITLE
     * becomes organization.property[Title].value and COLLABORATIVE_SPACE_TITLE becomes
     * project.property[Title].value.
     */
    public static final String ORGANIZATION_TITLE = "organizationTitle";
    public static final String COLLABORATIVE_SPACE = "collaborativeSpace";
    public static final String COLLABORATIVE_SPACE_TITLE = "collaborativeSpaceTitle";
    /**
     * Maps to project.property[title].value with a lowercase property name, while
     * COLLABORATIVE_SPACE_TITLE reads property[Title]; the two keys differ only in the case of the
     * property they read.
     */
    public static final String COLLABORATIVE_SPACE_TITLE_SMALL = "collaborativeSpaceTitleSmall";

    /**
     * From here on, the values are camelCase keys as they appear in JSON bodies. Where a database
     * read exists for a key, JSON_TO_DB gives the select expression that backs it.
     */
    public static final String ACTION_TAKEN = "actionTaken";
    public static final String ACTUAL_END_DATE = "actualEndDate";
    public static final String ACTUAL_START_DATE = "actualStartDate";
    public static final String ADD = "add";
    public static final String ASSIGNEES = "assignees";
    public static final String ASSIGNEE_GROUPS = "assigneeGroups";
    public static final String CONTRIBUTORS = "contributors";
    public static final String INFORMED_USERS = "informedUsers";
    public static final String INFORMEDUSERS_GROUPS = "informedUsersGroups";
    public static final String CONTEXTS = "contexts";
    public static final String CREATED = "created";
    public static final String CUSTOM = "custom";
    public static final String SPECIALIZATION = "specialization";
    public static final String DESCRIPTION = "description";
    public static final String ESTIMATED_END_DATE = "estimatedEndDate";
    public static final String ESTIMATED_START_DATE = "estimatedStartDate";
    public static final String FIRST_NAME = "firstName";
    public static final String FULL_NAME = "fullName";
    /**
     * Has the same text as SELECT_ID, so code using either constant produces the key "id".
     */
    public static final String ID = "id";
    public static final String LAST_NAME = "lastName";
    public static final String MODIFIED = "modified";
    public static final String NAME = "name";
    public static final String ORIGINATOR = "originator";
    public static final String OWNER = "owner";
    public static final String CO_OWNERS = "coOwners";
    /**
     * The JSON key is "physicalId" with a capital I, while the select in SELECT_PHYSICAL_ID is all
     * lowercase "physicalid". JSON_TO_DB does this translation, so a direct lookup of the JSON key
     * in query results would miss.
     */
    public static final String PHYSICAL_ID = "physicalId";
    public static final String PHYSICAL_IDS = "physicalIds";
    public static final String URI = "uri";
    public static final String POSITION = "position";
    public static final String PATH = "path";
    public static final String COMPLETE_OCC_PATH = "completePath";
    public static final String POLICY = "policy";
    public static final String PRIORITY = "priority";
    public static final String PROBLEM_TYPE = "problemType";
    public static final String REMOVE = "remove";
    public static final String REPORTED_AGAINST = "reportedAgainst";
    public static final String REPORTING_ORGANIZATION = "reportingOrganization";
    public static final String REPORTING_ORGANIZATION_ID = "reportingOrganizationId";
    public static final String REPORTING_ORGANIZATION_TITLE = "reportingOrganizationTitle";
    public static final String RESOLUTION_DATE = "resolutionDate";
    public static final String RESOLUTION_RECOMMENDATION = "resolutionRecommendation";
    public static final String RESOLUTION_STATEMENT = "resolutionStatement";
    public static final String RESOLVED_BY = "resolvedBy";
    /**
     * The value is plural, "resolvedItems". The key is in JSON_OUTPUT_ATTRIBUTES but has no entry
     * in JSON_TO_DB, so it is not read through that map.
     */
    public static final String RESOLVED_ITEM = "resolvedItems";
    public static final String RESPONSIBLE_ORGANIZATION = "responsibleOrganization";
    public static final String RESPONSIBLE_ORGANIZATION_ID = "responsibleOrganizationId";
    public static final String RESPONSIBLE_ORGANIZATION_TITLE = "responsibleOrganizationTitle";
    public static final String REVISION = "revision";
    /**
     * Maps in JSON_TO_DB to SELECT_CURRENT, "current", so a response's "state" value comes from
     * the object's current state select.
     */
    public static final String STATE = "state";
    public static final String STEPS_TO_REPRODUCE = "stepsToReproduce";
    public static final String TITLE = "title";
    public static final String TNR = "tnr";
    public static final String TYPE = "type";
    public static final String BASE_TYPE = "baseType";
    /**
     * ICON_URL is all lowercase, "iconurl", unlike the camelCase keys around it; lookups are by
     * exact text.
     */
    public static final String ICON_URL = "iconurl";
    public static final String ICON = "icon";
    public static final String IMAGE = "image";
    public static final String USER = "user";
    public static final String WAITING_ON = "waitingOn";
    /**
     * Capitalized "Unassigned", unlike the lowercase keys around it; comparisons against it must
     * match that case.
     */
    public static final String UNASSIGNED = "Unassigned";
    /**
     * Single-letter coordinate keys "x", "y", "z". The stored coordinates live in the X Axis, Y
     * Axis and Z Axis attributes of the Issue 3D Location interface, which the axis selectables
     * and the *_POSITIONS entries of JSON_TO_DB read.
     */
    public static final String X_POSITION = "x";
    public static final String Y_POSITION = "y";
    public static final String Z_POSITION = "z";
    public static final String INDEXED = "indexed";
    public static final String ATTRIBUTE = "attribute";
    public static final String PREDICATE = "predicate";
    public static final String SELECTABLE = "selectable";
    public static final String ADDITIONAL_PREDICATE = "additionalPredicate";
    public static final String LIBRARIES = "libraries";
    public static final String LIB_CLASSES = "library";
    /**
     * Lowercase "person" and "group" are distinct text from the Person and Group type names used
     * inside the selectables below.
     */
    public static final String MEMBER_PERSON = "person";
    public static final String MEMBER_GROUP = "group";
    /**
     * JSON_TO_DB maps this key to itself, "allowedClosureTypes", and does the same for
     * COMPLETION_TYPE. A caller that translates keys through the map gets back the JSON key
     * unchanged.
     */
    public static final String ALLOWED_CLOSURE = "allowedClosureTypes";
    public static final String COMPLETION_TYPE = "completionType";
    public static final String WARNING = "warning";
    public static final String ERROR = "error";
    public static final String RESET_ON_CLONE = "resetonclone";

    /**
     * Each assignee key maps in JSON_TO_DB to one column read across the Technical Assignee
     * relationship. For Person targets these are name, Last Name and First Name; for Group Proxy
     * targets they are physicalid, Title and the group URI attribute. Each select may match
     * several connected objects.
     */
    public static final String ASSIGNEE_FIRST_NAMES ="assigneeFirstNames";
    public static final String ASSIGNEE_LAST_NAMES ="assigneeLastNames";
    public static final String ASSIGNEE_USERS ="assigneeUsers";
    public static final String ASSIGNEE_USERS_GROUP = "assigneeUsersGroup";
    public static final String ASSIGNEE_USERS_GROUP_TITLE = "assigneeUsersGroupTitle";
    public static final String ASSIGNEE_USERS_GROUP_URI = "assigneeUsersGroupUri";
    /**
     * Maps to SELECTABLE_ASSIGNEES_FROM_USERGROUPS_PROXY, which goes two hops: issue to Group
     * Proxy by Technical Assignee, then Group Proxy to Person by Group Member. The result is the
     * names of people reached through an assigned group rather than assigned directly.
     */
    public static final String ASSIGNEE_FROM_USERS_GROUP = "assigneeFromUsersGroup";
    /**
     * Informed-user keys follow the same shape as the assignee keys, read across the Change
     * Follower relationship with Person and Group Proxy targets.
     */
    public static final String INFORMED_FIRST_NAMES ="informedFirstNames";
    public static final String INFORMED_LAST_NAMES ="informedLastNames";
    public static final String INFORMED_USERS_GROUP = "informedUsersGroup";
    public static final String INFORMED_USERS_GROUP_TITLE = "informedUsersGroupTitle";
    public static final String INFORMED_USERS_GROUP_URI = "informedUsersGroupUri";
    /**
     * Contributor selects go across Change Contributor as to.name, with no type filter on the
     * target. The assignee and follower selects filter with to[Person] instead.
     */
    public static final String CONTRIBUTOR_FIRST_NAMES ="contributorFirstNames";
    public static final String CONTRIBUTOR_LAST_NAMES ="contributorLastNames";
    public static final String CONTRIBUTOR_USERS ="contributorUsers";
    /**
     * Each context key reads one column of the objects linked by Additional Context, for example
     * CONTEXTS_IDS becomes from[Additional Context].to.physicalid.
     */
    public static final String CONTEXTS_IDS ="contextIds";
    public static final String CONTEXTS_NAMES ="contextNames";
    public static final String CONTEXTS_REVISIONS ="contextRevisions";
    public static final String CONTEXTS_TITLES ="contextTitles";
    public static final String CONTEXTS_TYPES ="contextTypes";

    /**
     * RELATIONSHIP_REPORTED_AGAINST is the text "Issue", the same as ISSUE_TYPE. So here "Issue"
     * is a relationship name, and REPORTED_AGAINST_IDS expands to from[Issue].to.physicalid.
     */
    public static final String REPORTED_AGAINST_IDS ="reportedAgainstIds";
    /**
     * IS_AFFECTED_ITEMS_IDS selects the path itself, paths[Issue.Affected Item].
     * AFFECTED_ITEMS_IDS appends .path.element[0].physicalid, so it yields the physical id of the
     * first element of each such path, and AFFECTED_ITEMS_TYPE takes the type of that same
     * element.
     */
    public static final String IS_AFFECTED_ITEMS_IDS ="isAffectedItemsIds";
    public static final String AFFECTED_ITEMS_IDS ="affectedItemsIds";
    public static final String AFFECTED_ITEMS_TYPE ="affectedItemsType";

    public static final String IS_RESOLVED_ITEMS_IDS ="resolvedItemsIds";
    public static final String RESOLVED_ITEMS_IDS ="resolvedItemsIds";
    public static final String REPORTED_AGAINST_NAMES = "reportedAgainstNames";
    public static final String REPORTED_AGAINST_REVISIONS = "reportedAgainstRevisions";
    public static final String REPORTED_AGAINST_TITLES = "reportedAgainstTitles";
    public static final String REPORTED_AGAINST_TYPES = "reportedAgainstTypes";
    /**
     * Positions are read from attributes on the reported-against relationship itself, Issue 3D
     * Location.X Axis and so on, not from the target object. Each linked item therefore carries
     * its own coordinates.
     */
    public static final String REPORTED_AGAINST_X_POSITIONS = "reportedAgainstXPositions";
    public static final String REPORTED_AGAINST_Y_POSITIONS = "reportedAgainstYPositions";
    public static final String REPORTED_AGAINST_Z_POSITIONS = "reportedAgainstZPositions";
    public static final String REPORTED_AGAINST_PATHS = "reportedAgainstpaths";
    /**
     * Resolved-by keys read the name, type, title, revision and physical id of objects linked by
     * the Resolved To relationship.
     */
    public static final String RESOLVED_BY_IDS = "resolvedByIds";
    public static final String RESOLVED_BY_NAMES = "resolvedByNames";
    public static final String RESOLVED_BY_REVISIONS = "resolvedByRevisions";
    public static final String RESOLVED_BY_TITLES = "resolvedByTitles";
    public static final String RESOLVED_BY_TYPES = "resolvedByTypes";
    /**
     * Maps to attribute[Escalation Required] through ATTRIBUTE_ESACALATION_REQUIRED, whose name is
     * used as it stands.
     */
    public static final String ESCALATION_REQUIRED = "escalationRequired";

    /**
     * CLASSIFICATION is read as to[Classified Item].from.id. The classifying object sits at the
     * from end with the issue at the to end, and it returns id, not physicalid.
     */
    public static final String RELATIONSHIP_CLASSIFIED_ITEM = "Classified Item";

    public static final String CLASSIFICATION = "classification";

    /*Types */
    public static final String TYPE_GROUP_PROXY = "Group Proxy";

    /* JSON Output Format */
    public static final String JSON_OUT_FORMAT = "output";
    /**
     * These are the output format names paired with the JSON_OUT_FORMAT key "output".
     * JSON_OUT_FORMAT_ATTRIBUTE has the same text as ATTRIBUTE, "attribute".
     */
    public static final String JSON_OUT_FORMAT_DEFAULT = "default";
    public static final String JSON_OUT_FORMAT_ATTRIBUTE = "attribute";
    public static final String JSON_OUT_FORMAT_RELATIONS = "relations";
    public static final String JSON_OUT_FORMAT_3D = "3d";

    /* Predicates */
    public static final String PREDICATES_ASSIGNEE_USERGROUPS_TITLE = "ecm_iss_assignee_group_title";
    /**
     * Both predicate names pair with selectables that read attribute[Title] of Group Proxy
     * objects. One goes over Technical Assignee and the other over Change Follower.
     */
    public static final String PREDICATES_INFORMEDUSERS_USERGROUPS_TITLE = "ecm_iss_follower_group_title";
    /* Selectables */
    public static final String SELECTABLE_ASSIGNEE_USERGROUPS_TITLE = "from["+RELATIONSHIP_ASSIGNEE+"].to["+TYPE_GROUP_PROXY+"].attribute[Title]";
    /**
     * Expands to from[Technical Assignee].to[Group].from[Group Member].to[Person].name. This
     * variant walks through type Group; the _PROXY variant below walks through Group Proxy and is
     * the one JSON_TO_DB uses.
     */
    public static final String SELECTABLE_ASSIGNEES_FROM_USERGROUPS = "from["+RELATIONSHIP_ASSIGNEE+"].to[Group].from[Group Member].to[Person].name";
    /**
     * Same two-hop walk as the line above, but through Group Proxy. JSON_TO_DB maps
     * ASSIGNEE_FROM_USERS_GROUP to this one.
     */
    public static final String SELECTABLE_ASSIGNEES_FROM_USERGROUPS_PROXY = "from["+RELATIONSHIP_ASSIGNEE+"].to["+TYPE_GROUP_PROXY+"].from[Group Member].to[Person].name";
    public static final String SELECTABLE_INFORMEDUSERS_USERGROUPS_TITLE = "from["+RELATIONSHIP_FOLLOWER+"].to["+TYPE_GROUP_PROXY+"].attribute[Title]";
    /**
     * The three predicate names for affected-item coordinates are grouped in
     * PREDICATES_AFFECTED_ITEMS_AXIS below.
     */
    public static final String PREDICATES_AFFECTED_ITEMS_XAXIS = "ECM_ISS_AFFECTED_XAxis";
    public static final String PREDICATES_AFFECTED_ITEMS_YAXIS = "ECM_ISS_AFFECTED_YAxis";
    public static final String PREDICATES_AFFECTED_ITEMS_ZAXIS = "ECM_ISS_AFFECTED_ZAxis";
    /**
     * Expands to paths[Issue.Affected Item].path.attribute[Issue 3D Location.X Axis]. It reads the
     * axis along the affected-item path, whereas REPORTED_AGAINST_X_POSITIONS reads it from the
     * direct Issue relationship.
     */
    public static final String SELECTABLE_AFFECTED_ITEMS_XAXIS = "paths["+RELATIONSHIP_REPORTED_AGAINST+".Affected Item].path.attribute["+INTERFACE_ISSUE_3D_LOCATION+".X Axis]";
    public static final String SELECTABLE_AFFECTED_ITEMS_YAXIS = "paths["+RELATIONSHIP_REPORTED_AGAINST+".Affected Item].path.attribute["+INTERFACE_ISSUE_3D_LOCATION+".Y Axis]";
    public static final String SELECTABLE_AFFECTED_ITEMS_ZAXIS = "paths["+RELATIONSHIP_REPORTED_AGAINST+".Affected Item].path.attribute["+INTERFACE_ISSUE_3D_LOCATION+".Z Axis]";

    /**
     * These are HashSets built from Arrays.asList. Membership tests work, but iteration order is
     * not fixed, so any output built by looping over them has no set order.
     */
    public static final Set<String> PREDICATES_AFFECTED_ITEMS_AXIS = new HashSet<String>(Arrays.asList(PREDICATES_AFFECTED_ITEMS_XAXIS,PREDICATES_AFFECTED_ITEMS_YAXIS,PREDICATES_AFFECTED_ITEMS_ZAXIS));
    /**
     * Holds the three affected-item axis selectables, one per coordinate, as built on the lines
     * above.
     */
    public static final Set<String> SELECTABLE_AFFECTED_ITEMS_AXIS = new HashSet<String>(Arrays.asList(SELECTABLE_AFFECTED_ITEMS_XAXIS,SELECTABLE_AFFECTED_ITEMS_YAXIS,SELECTABLE_AFFECTED_ITEMS_ZAXIS));
    public static final Set<String> AFFECTED_ITEMS_AXIS = new HashSet<String>(Arrays.asList(PREDICATES_AFFECTED_ITEMS_XAXIS,PREDICATES_AFFECTED_ITEMS_YAXIS,PREDICATES_AFFECTED_ITEMS_ZAXIS));

    /* Attributes returned in JSON output */
    public static final Set<String> JSON_OUTPUT_ATTRIBUTES = new TreeSet<String>(Arrays.asList(ACTION_TAKEN, ACTUAL_END_DATE, ACTUAL_START_DATE, ASSIGNEES, CONTRIBUTORS, CONTEXTS, CREATED, DESCRIPTION, ESTIMATED_END_DATE, ESTIMATED_START_DATE,
            MODIFIED, NAME, ORIGINATOR, OWNER, CO_OWNERS, PHYSICAL_ID, ORGANIZATION, ORGANIZATION_TITLE, COLLABORATIVE_SPACE, COLLABORATIVE_SPACE_TITLE, PRIORITY, PROBLEM_TYPE,
            REPORTED_AGAINST, REPORTING_ORGANIZATION, RESOLUTION_DATE, RESOLUTION_RECOMMENDATION, RESOLUTION_STATEMENT, RESOLVED_BY, RESOLVED_ITEM, RESPONSIBLE_ORGANIZATION_TITLE, RESPONSIBLE_ORGANIZATION,
            REPORTING_ORGANIZATION_TITLE, REVISION, STATE, STEPS_TO_REPRODUCE, TITLE, TYPE, WAITING_ON, CLASSIFICATION, ESCALATION_REQUIRED, INFORMED_USERS,
            ASSIGNEE_FROM_USERS_GROUP,POLICY, ALLOWED_CLOSURE, COMPLETION_TYPE));

    /**
     * A TreeSet, so it iterates in String natural order: assignees, coOwners, contributors,
     * organization, owner, physicalId, reportingOrganization, responsibleOrganization, state.
     * Every entry is also in JSON_OUTPUT_ATTRIBUTES. JSON_INPUT_ATTRIBUTES below leaves out keys
     * the output set has, such as name, type, state, created, modified, owner, originator,
     * physicalId, revision and policy, so those are not accepted from input. Several output keys,
     * among them assignees, contributors, contexts, reportedAgainst and resolvedBy, have no direct
     * JSON_TO_DB entry.
     */
    public static final Set<String> JSON_OUTPUT_ATTRIBUTES_ID = new TreeSet<String>(Arrays.asList(ASSIGNEES, CONTRIBUTORS, OWNER, CO_OWNERS, PHYSICAL_ID, ORGANIZATION,
            REPORTING_ORGANIZATION,RESPONSIBLE_ORGANIZATION, STATE));

    /* Attributes accepted as JSON input */
    public static final Set<String> JSON_INPUT_ATTRIBUTES = new TreeSet<String>(Arrays.asList(ACTION_TAKEN, ACTUAL_END_DATE, ACTUAL_START_DATE, ASSIGNEES, CONTRIBUTORS, CO_OWNERS, CONTEXTS, DESCRIPTION,
            ESTIMATED_END_DATE, ESTIMATED_START_DATE, PRIORITY, PROBLEM_TYPE, REPORTED_AGAINST, RESOLUTION_DATE, RESOLUTION_RECOMMENDATION,
            RESOLUTION_STATEMENT, RESOLVED_BY,  REPORTING_ORGANIZATION, RESPONSIBLE_ORGANIZATION, STEPS_TO_REPRODUCE, TITLE, WAITING_ON, ESCALATION_REQUIRED, INFORMED_USERS));

    /* Selectables - all */
    public static final String SELECT_CURRENT = "current";
    /**
     * Select keys for built-in fields. Most share text with the JSON keys, so JSON_TO_DB maps name
     * to "name" unchanged. The key text changes only where they differ: created becomes
     * originated, state becomes current, physicalId becomes physicalid.
     */
    public static final String SELECT_DESCRIPTION = "description";
    public static final String SELECT_ID = "id";
    public static final String SELECT_MODIFIED = "modified";
    public static final String SELECT_NAME = "name";
    public static final String SELECT_ORIGINATED = "originated";
    public static final String SELECT_OWNER = "owner";
    public static final String SELECT_PHYSICAL_ID = "physicalid";
    public static final String SELECT_POLICY = "policy";
    public static final String SELECT_REVISION = "revision";
    public static final String SELECT_TYPE = "type";
    public static final String SELECT_ORGANIZATION = "organization";
    public static final String SELECT_ORGANIZATION_TITLE = "organizationTitle";
    /**
     * COLLABORATIVE_SPACE maps to "project". The collaborative-space title entries in JSON_TO_DB
     * build on it, for example project.property[Title].value.
     */
    public static final String SELECT_PROJECT = "project";

    /* Selectables Attribute */
    public static final String ATTRIBUTE_ACTION_TAKEN = "Action Taken";
    /**
     * These are attribute names as stored. JSON_TO_DB wraps most of them as "attribute[" + name +
     * "]", so ATTRIBUTE_PRIORITY produces attribute[Priority].
     */
    public static final String ATTRIBUTE_ACTUAL_END_DATE = "Actual End Date";
    public static final String ATTRIBUTE_ACTUAL_START_DATE = "Actual Start Date";
    public static final String ATTRIBUTE_ESTIMATED_END_DATE = "Estimated End Date";
    public static final String ATTRIBUTE_ESTIMATED_START_DATE = "Estimated Start Date";
    public static final String ATTRIBUTE_FIRST_NAME = "First Name";
    public static final String ATTRIBUTE_LAST_NAME = "Last Name";
    public static final String ATTRIBUTE_ORIGINATOR = "Originator";
    public static final String ATTRIBUTE_PRIORITY = "Priority";
    public static final String ATTRIBUTE_PROBLEM_TYPE = "Problem Type";
    public static final String ATTRIBUTE_RESOLUTION_DATE = "Resolution Date";
    public static final String ATTRIBUTE_RESOLUTION_RECOMMENDATION = "Resolution Recommendation";
    public static final String ATTRIBUTE_RESOLUTION_STATEMENT = "ResolutionStatement";
    public static final String ATTRIBUTE_STEPS_TO_REPRODUCE = "Steps To Reproduce";
    public static final String ATTRIBUTE_TITLE = "Title";
    /**
     * The lowercase form is used only for COLLABORATIVE_SPACE_TITLE_SMALL, giving
     * project.property[title].value.
     */
    public static final String ATTRIBUTE_TITLE_SMALL = "title";
    public static final String ATTRIBUTE_WAITING_ON = "Waiting On";
    public static final String ATTRIBUTE_ESACALATION_REQUIRED = "Escalation Required";
    /**
     * Bare axis attribute names. The selectables in this class write the same names with the
     * interface prefix, as Issue 3D Location.X Axis.
     */
    public static final String ATTRIBUTE_X_AXIS = "X Axis";
    public static final String ATTRIBUTE_Y_AXIS = "Y Axis";
    public static final String ATTRIBUTE_Z_AXIS = "Z Axis";
    /**
     * A full select expression on the generic format's file names, not an attribute name, although
     * it sits in this group.
     */
    public static final String FORMAT_GENERIC_FILE_NAME = "format[generic].file.name";

    /**
     * Route attribute names. STATUS is the lowercase JSON key, while ATTRIBUTE_ROUTE_STATUS is the
     * stored attribute whose values appear in the ROUTE_STATUS_* constants below.
     */
    public static final String ATTRIBUTE_AUTO_STOP_ON_REJECTION = "Auto Stop On Rejection";
    public static final String ATTRIBUTE_ROUTE_COMPLETION_ACTION = "Route Completion Action";
    public static final String ATTRIBUTE_ROUTE_STATUS = "Route Status";
    public static final String STATUS = "status";

    /**
     * JSON_TO_DB maps ISSUE_TEMPLATE_JSON to this bare attribute name, not to an attribute[...]
     * expression.
     */
    public static final String ATTRIBUTE_ISSUE_TEMPLATE_JSON = "Issue Template Json Details";

    public static final String ISSUE_TEMPLATE_JSON = "issueTemplateJson";

    /**
     * Possible Route Status values: Started, Stopped, Finished. ROUTE_STATE_COMPLETE is a separate
     * value for the Complete state.
     */
    public static final String ROUTE_STATUS_STARTED = "Started";
    public static final String ROUTE_STATUS_STOPPED = "Stopped";
    public static final String ROUTE_STATUS_FINISHED = "Finished";
    public static final String ROUTE_STATE_COMPLETE = "Complete";
    /**
     * Same text as CREATE and REVIEW at the top of the class.
     */
    public static final String ISSUE_STATE_CREATE = "Create";
    public static final String ISSUE_STATE_REVIEW = "Review";

    /* User Attribute keys */
    public final static String strKeyFirstName = "firstName";
    /**
     * The strKey constants have the same text as FIRST_NAME, LAST_NAME, FULL_NAME and USER, so
     * maps filled with either set of names share keys.
     */
    public final static String strKeyLastName = "lastName";
    public final static String strKeyFullName = "fullName";
    public final static String strKeyUser = "user";

    /**
     * These group selects target DomainConstants.TYPE_GROUP. The JSON_TO_DB entries for the
     * matching keys target TYPE_GROUP_PROXY instead, so the two sets can read different objects.
     */
    public final static String ASSIGNEE_USERS_GROUP_S = "from["+RELATIONSHIP_ASSIGNEE+"].to["+DomainConstants.TYPE_GROUP+"].physicalid";
    /**
     * DomainConstants.SELECT_ATTRIBUTE_TITLE is appended after a dot rather than wrapped in
     * attribute[...], so it must already be a complete select expression.
     */
    public final static String ASSIGNEE_USERS_GROUP_TITLE_S = "from["+RELATIONSHIP_ASSIGNEE+"].to["+DomainConstants.TYPE_GROUP+"]."+DomainConstants.SELECT_ATTRIBUTE_TITLE;
    public final static String ASSIGNEE_USERS_GROUP_URI_S = "from["+RELATIONSHIP_ASSIGNEE+"].to["+DomainConstants.TYPE_GROUP+"].attribute["+DomainConstants.ATTRIBUTE_GROUPURI+"]";
    public final static String INFORMED_USERS_GROUP_S = "from["+RELATIONSHIP_FOLLOWER+"].to["+DomainConstants.TYPE_GROUP+"].physicalid";
    public final static String INFORMED_USERS_GROUP_TITLE_S = "from["+RELATIONSHIP_FOLLOWER+"].to["+DomainConstants.TYPE_GROUP+"]."+DomainConstants.SELECT_ATTRIBUTE_TITLE;
    public final static String INFORMED_USERS_GROUP_URI_S = "from["+RELATIONSHIP_FOLLOWER+"].to["+DomainConstants.TYPE_GROUP+"].attribute["+DomainConstants.ATTRIBUTE_GROUPURI+"]";


    /* Map with JSON attribute to database key */
    public static final Map<String, String> JSON_TO_DB = new HashMap<String, String>() {

        // The map is an anonymous HashMap subclass filled in its instance initializer. HashMap is
        // Serializable, so the subclass declares its own serialVersionUID.
        private static final long serialVersionUID = 1L;
        {
            /* Once added/removed/updated please make sure you added into appropriate Json Output Set */

            /* Global Attribute used for both Input and Output */
            put(PHYSICAL_ID, SELECT_PHYSICAL_ID);
            // A later put with a key already in the map replaces the earlier value, so each JSON
            // key ends up with exactly one select. The first group maps to built-in selects; every
            // later entry reads an attribute or goes across a relationship.
            put(NAME, SELECT_NAME);
            put(TYPE, SELECT_TYPE);
            put(REVISION, SELECT_REVISION);
            put(POLICY, SELECT_POLICY);
            put(OWNER, SELECT_OWNER);
            put(DESCRIPTION, SELECT_DESCRIPTION);
            put(MODIFIED, SELECT_MODIFIED);
            put(CREATED, SELECT_ORIGINATED);
            put(STATE, SELECT_CURRENT);
            put(ORGANIZATION, SELECT_ORGANIZATION);
            // Expands to organization.property[Title].value, which reads a property of the
            // organization rather than an attribute.
            put(ORGANIZATION_TITLE, SELECT_ORGANIZATION+".property["+ATTRIBUTE_TITLE+"].value");
            put(COLLABORATIVE_SPACE, SELECT_PROJECT);
            put(COLLABORATIVE_SPACE_TITLE, SELECT_PROJECT+".property["+ATTRIBUTE_TITLE+"].value");
            put(COLLABORATIVE_SPACE_TITLE_SMALL, SELECT_PROJECT+".property["+ATTRIBUTE_TITLE_SMALL+"].value");
            // These two map to themselves, so a caller that translates keys through this map gets
            // the JSON key back unchanged.
            put(ALLOWED_CLOSURE, ALLOWED_CLOSURE);
            put(COMPLETION_TYPE, COMPLETION_TYPE);

            /* Attribute used for both Input and Output */
            put(TITLE, "attribute[" + ATTRIBUTE_TITLE + "]");
            // Attribute entries wrap the stored name, for example TITLE becomes attribute[Title]
            // and ORIGINATOR becomes attribute[Originator].
            put(ORIGINATOR, "attribute[" + ATTRIBUTE_ORIGINATOR + "]");
            put(ACTION_TAKEN, "attribute[" + ATTRIBUTE_ACTION_TAKEN + "]");
            put(ESTIMATED_END_DATE, "attribute[" + ATTRIBUTE_ESTIMATED_END_DATE + "]");
            put(ESTIMATED_START_DATE, "attribute[" + ATTRIBUTE_ESTIMATED_START_DATE + "]");
            put(ACTUAL_START_DATE, "attribute[" + ATTRIBUTE_ACTUAL_START_DATE + "]");
            put(ACTUAL_END_DATE, "attribute[" + ATTRIBUTE_ACTUAL_END_DATE + "]");
            put(PRIORITY, "attribute[" + ATTRIBUTE_PRIORITY + "]");
            put(PROBLEM_TYPE, "attribute[" + ATTRIBUTE_PROBLEM_TYPE + "]");
            put(RESOLUTION_DATE, "attribute[" + ATTRIBUTE_RESOLUTION_DATE + "]");
            put(RESOLUTION_RECOMMENDATION, "attribute[" + ATTRIBUTE_RESOLUTION_RECOMMENDATION + "]");
            put(RESOLUTION_STATEMENT, "attribute[" + ATTRIBUTE_RESOLUTION_STATEMENT + "]");
            put(STEPS_TO_REPRODUCE, "attribute[" + ATTRIBUTE_STEPS_TO_REPRODUCE + "]");
            put(WAITING_ON, "attribute[" + ATTRIBUTE_WAITING_ON + "]");
            // The organization is at the from end of a relationship pointing at the issue, so the
            // path starts with to[...]. REPORTING_ORGANIZATION expands to to[Reporting
            // Organization].from.name, and the TITLE and ID variants read attribute[Title] and
            // physicalid.
            put(REPORTING_ORGANIZATION, "to[" + RELATIONSHIP_REPORTING_ORGANIZATION + "].from.name");
            put(REPORTING_ORGANIZATION_TITLE, "to[" + RELATIONSHIP_REPORTING_ORGANIZATION + "].from.attribute[" + ATTRIBUTE_TITLE + "]");
            put(REPORTING_ORGANIZATION_ID, "to[" + RELATIONSHIP_REPORTING_ORGANIZATION + "].from.physicalid");
            // Same shape as the reporting entries, over the Design Responsibility relationship.
            put(RESPONSIBLE_ORGANIZATION, "to[" + RELATIONSHIP_RESPONSIBLE_ORGANIZATION + "].from.name");
            put(RESPONSIBLE_ORGANIZATION_TITLE, "to[" + RELATIONSHIP_RESPONSIBLE_ORGANIZATION + "].from.attribute[" + ATTRIBUTE_TITLE + "]");
            put(RESPONSIBLE_ORGANIZATION_ID, "to[" + RELATIONSHIP_RESPONSIBLE_ORGANIZATION + "].from.physicalid");
            // The issue is the from end here, so the paths start with from[Issue].to and read
            // physicalid, type, name, Title and revision of each reported-against item.
            put(REPORTED_AGAINST_IDS, "from[" + RELATIONSHIP_REPORTED_AGAINST + "].to.physicalid");
            put(REPORTED_AGAINST_TYPES, "from[" + RELATIONSHIP_REPORTED_AGAINST + "].to.type");
            put(REPORTED_AGAINST_NAMES, "from[" + RELATIONSHIP_REPORTED_AGAINST + "].to.name");
            put(REPORTED_AGAINST_TITLES, "from[" + RELATIONSHIP_REPORTED_AGAINST + "].to.attribute[" + ATTRIBUTE_TITLE + "]");
            put(REPORTED_AGAINST_REVISIONS, "from[" + RELATIONSHIP_REPORTED_AGAINST + "].to.revision");
            // The interface attribute name is written out as literal text here. It matches what
            // INTERFACE_ISSUE_3D_LOCATION and ATTRIBUTE_X_AXIS would build.
            put(REPORTED_AGAINST_X_POSITIONS, "from[" + RELATIONSHIP_REPORTED_AGAINST + "].attribute[Issue 3D Location.X Axis]");
            put(REPORTED_AGAINST_Y_POSITIONS, "from[" + RELATIONSHIP_REPORTED_AGAINST + "].attribute[Issue 3D Location.Y Axis]");
            put(REPORTED_AGAINST_Z_POSITIONS, "from[" + RELATIONSHIP_REPORTED_AGAINST + "].attribute[Issue 3D Location.Z Axis]");
            put(IS_AFFECTED_ITEMS_IDS, "paths[" + RELATIONSHIP_REPORTED_AGAINST + ".Affected Item]");
            // element[0] selects the first object on each Affected Item path. For a path that runs
            // from an assembly into its parts, only that first object's physical id is returned.
            put(AFFECTED_ITEMS_IDS, "paths[" + RELATIONSHIP_REPORTED_AGAINST + ".Affected Item]." + PATH + ".element[0].physicalid");
            put(AFFECTED_ITEMS_TYPE, "paths[" + RELATIONSHIP_REPORTED_AGAINST + ".Affected Item]." + PATH + ".element[0].type");
            put(IS_RESOLVED_ITEMS_IDS, "paths[" + RELATIONSHIP_REPORTED_AGAINST + ".Resolution Item]");
            // Co-owners are the names of objects linked by Change Coordinator, with no type filter
            // on the target.
            put(CO_OWNERS, "from[" + RELATIONSHIP_COOWNER + "].to.name");
            // Only Person targets of Technical Assignee count here, filtered with
            // DomainConstants.TYPE_PERSON. Group targets are read separately through the
            // ASSIGNEE_USERS_GROUP entries.
            put(ASSIGNEE_USERS,"from["+RELATIONSHIP_ASSIGNEE+"].to["+DomainConstants.TYPE_PERSON+"].name");
            put(ASSIGNEE_USERS,"from["+RELATIONSHIP_ASSIGNEE+"].to["+DomainConstants.TYPE_PERSON+"].name");
            put(ASSIGNEE_LAST_NAMES,"from["+RELATIONSHIP_ASSIGNEE+"].to["+DomainConstants.TYPE_PERSON+"].attribute[Last Name]");
            put(ASSIGNEE_FIRST_NAMES,"from["+RELATIONSHIP_ASSIGNEE+"].to["+DomainConstants.TYPE_PERSON+"].attribute[First Name]");
            // Group Proxy targets of Technical Assignee give the group's physical id, its title
            // through DomainConstants.SELECT_ATTRIBUTE_TITLE, and its URI attribute.
            put(ASSIGNEE_USERS_GROUP,"from["+RELATIONSHIP_ASSIGNEE+"].to["+TYPE_GROUP_PROXY+"].physicalid");
            put(ASSIGNEE_USERS_GROUP_TITLE,"from["+RELATIONSHIP_ASSIGNEE+"].to["+TYPE_GROUP_PROXY+"]."+DomainConstants.SELECT_ATTRIBUTE_TITLE);
            put(ASSIGNEE_USERS_GROUP_URI, "from["+RELATIONSHIP_ASSIGNEE+"].to["+TYPE_GROUP_PROXY+"].attribute["+DomainConstants.ATTRIBUTE_GROUPURI+"]");
            // Reuses the two-hop selectable, so this key returns person names reached through
            // assigned groups.
            put(ASSIGNEE_FROM_USERS_GROUP,SELECTABLE_ASSIGNEES_FROM_USERGROUPS_PROXY);
            // Person targets of Change Follower, in the same layout as the assignee entries above.
            put(INFORMED_USERS, "from["+RELATIONSHIP_FOLLOWER+"].to["+DomainConstants.TYPE_PERSON+"].name");
            put(INFORMED_USERS, "from["+RELATIONSHIP_FOLLOWER+"].to["+DomainConstants.TYPE_PERSON+"].name");
            put(INFORMED_LAST_NAMES, "from["+RELATIONSHIP_FOLLOWER+"].to["+DomainConstants.TYPE_PERSON+"].attribute[Last Name]");
            put(INFORMED_FIRST_NAMES, "from["+RELATIONSHIP_FOLLOWER+"].to["+DomainConstants.TYPE_PERSON+"].attribute[First Name]");
            // Group Proxy targets of Change Follower give the id, title and URI, in the same form
            // as the assignee group entries.
            put(INFORMED_USERS_GROUP, "from["+RELATIONSHIP_FOLLOWER+"].to["+TYPE_GROUP_PROXY+"].physicalid");
            put(INFORMED_USERS_GROUP_TITLE, "from["+RELATIONSHIP_FOLLOWER+"].to["+TYPE_GROUP_PROXY+"]."+DomainConstants.SELECT_ATTRIBUTE_TITLE);
            put(INFORMED_USERS_GROUP_URI, "from["+RELATIONSHIP_FOLLOWER+"].to["+TYPE_GROUP_PROXY+"].attribute["+DomainConstants.ATTRIBUTE_GROUPURI+"]");
            // Contributor names and name attributes come from any target of Change Contributor.
            put(CONTRIBUTOR_USERS, "from[" + RELATIONSHIP_CONTRIBUTOR + "].to.name");
            put(CONTRIBUTOR_LAST_NAMES, "from[" + RELATIONSHIP_CONTRIBUTOR + "].to.attribute[Last Name]");
            put(CONTRIBUTOR_FIRST_NAMES, "from[" + RELATIONSHIP_CONTRIBUTOR + "].to.attribute[First Name]");
            // Resolved-by entries read across Resolved To with the same five columns as the
            // reported-against entries.
            put(RESOLVED_BY_IDS, "from[" + RELATIONSHIP_RESOLVED_BY + "].to.physicalid");
            put(RESOLVED_BY_TYPES, "from[" + RELATIONSHIP_RESOLVED_BY + "].to.type");
            put(RESOLVED_BY_NAMES, "from[" + RELATIONSHIP_RESOLVED_BY + "].to.name");
            put(RESOLVED_BY_TITLES, "from[" + RELATIONSHIP_RESOLVED_BY + "].to.attribute[" + ATTRIBUTE_TITLE + "]");
            put(RESOLVED_BY_REVISIONS, "from[" + RELATIONSHIP_RESOLVED_BY + "].to.revision");
            // Context entries read across Additional Context with the same five columns.
            put(CONTEXTS_IDS, "from[" + RELATIONSHIP_CONTEXT + "].to.physicalid");
            put(CONTEXTS_TYPES, "from[" + RELATIONSHIP_CONTEXT + "].to.type");
            put(CONTEXTS_NAMES, "from[" + RELATIONSHIP_CONTEXT + "].to.name");
            put(CONTEXTS_TITLES, "from[" + RELATIONSHIP_CONTEXT + "].to.attribute[" + ATTRIBUTE_TITLE + "]");
            put(CONTEXTS_REVISIONS, "from[" + RELATIONSHIP_CONTEXT + "].to.revision");
            // Returns the id of the object linked as the from end of Classified Item.
            put(CLASSIFICATION, "to[" + RELATIONSHIP_CLASSIFIED_ITEM + "].from.id");
            put(ESCALATION_REQUIRED, "attribute[" + ATTRIBUTE_ESACALATION_REQUIRED + "]");
            // The value is the attribute name alone, so reading this entry gives "Issue Template
            // Json Details" rather than an attribute[...] select.
            put(ISSUE_TEMPLATE_JSON,ATTRIBUTE_ISSUE_TEMPLATE_JSON);
        }
    };

    /* Issue Filtering Const */
    public static final String FILTER_ISSUES_ALL_BY = "defaultFilterForAll";
    /**
     * Values for the FILTER_ISSUES_ALL_BY key. FILTER_ISSUES_ALL_BY_ORGANIZATION and
     * FILTER_ISSUES_ALL_BY_PROJECT have the same text as SELECT_ORGANIZATION and SELECT_PROJECT.
     */
    public static final String FILTER_ISSUES_ALL_BY_ORGANIZATION_AND_PROJECT = "organization-project";
    public static final String FILTER_ISSUES_ALL_BY_ORGANIZATION = "organization";
    public static final String FILTER_ISSUES_ALL_BY_PROJECT = "project";
    /**
     * Filter names are matched by exact lowercase text; for example, assigned and responsible are
     * different strings from the JSON keys for assignees and responsibleOrganization.
     */
    public static final String FILTER_ISSUES_OWNED_BY_ME = "owned";
    public static final String FILTER_ISSUES_ASSIGNED_TO_ME = "assigned";
    public static final String FILTER_ISSUES_ASSIGNED_TO_MY_ORGANIZATION = "responsible";
    public static final String FILTER_ISSUES_OWNED_BY_MY_ORGANIZATION = "reported";
    public static final String FILTER_ISSUES_CONTRIBUTED_BY_ME = "contributed";
    public static final String FILTER_ISSUES_CLOSED = "closed";
    public static final String FILTER_ISSUES_AFFECTEDITEM = "affectedItem";
    public static final String FILTER_ISSUES_RESOLVEDITEM = "resolvedItem";
    public static final String FILTER_ISSUES_CONTEXT = "context";
    public static final String FILTER_ISSUES_SELECTEDCONTEXT = "selectedContext";

    /**
     * An output option value, "onlyids", kept apart from the filter names above.
     */
    public static final String FILTER_OUTPUT_ONLYIDS="onlyids";

    /* Default values for creating new Issue */
    public static final Map<String, String> DEFAULT_VALUES_FOR_CREATION = new HashMap<String, String>() {

        // Same anonymous-subclass pattern as JSON_TO_DB, which is why it also carries a
        // serialVersionUID.
        private static final long serialVersionUID = 1L;
        {
            // The keys are JSON keys and the values are attribute values. Only priority and
            // problemType get defaults; other fields start empty unless given.
            put(PRIORITY, "Low");
            put(PROBLEM_TYPE, "Not Determined");
        }
    };

    /* Input keys structures */
    public static final String OBJECT_TYPE = "objectType";
    /**
     * Keys expected in input structures, separate from the issue field keys above.
     */
    public static final String ENV_ID = "envId";
    public static final String SERVICE_ID = "serviceId";
    public static final String ELEMENT_TYPE = "elementType";
    public static final String INDEX = "index";

    /* Fetched objects special Keys */
    public static final String FETCH_TYPE = "ds6w:type";
    /**
     * Fetched objects carry prefixed keys in place of the camelCase keys, so results must be read
     * with these exact strings.
     */
    public static final String FETCH_NAME = "ds6w:identifier";
    public static final String FETCH_TITLE = "ds6w:label";
    public static final String FETCH_REVISION = "ds6wg:revision";

    /* UI Assistance */
    public static final String TEMPLATE_TITLE = "templateTitle";
    /**
     * Template title and description keys for the user interface, apart from the issue's own title
     * and description.
     */
    public static final String TEMPLATE_DESCRIPTION = "templateDescription";
}
