// Stand-in for the host platform's schema name constants.
package com.matrixone.apps.domain;

public interface DomainConstants {
	String ATTRIBUTE_ACTUAL_COMPLETION_DATE = "Actual Completion Date";
	String ATTRIBUTE_APPROVAL_STATUS = "Approval Status";
	String ATTRIBUTE_COMMENTS = "Comments";
	String ATTRIBUTE_CO_OWNER = "Co-Owners";
	String ATTRIBUTE_GROUPURI = "GroupURI";
	String ATTRIBUTE_ORIGINATOR = "Originator";
	String ATTRIBUTE_PARALLEL_NODE_PROCESSION_RULE = "Parallel Node Procession Rule";
	String ATTRIBUTE_RESTRICT_MEMBERS = "Restrict Members";
	String ATTRIBUTE_ROUTE_ACTION = "Route Action";
	String ATTRIBUTE_ROUTE_BASE_POLICY = "Route Base Policy";
	String ATTRIBUTE_ROUTE_BASE_PURPOSE = "Route Base Purpose";
	String ATTRIBUTE_ROUTE_BASE_STATE = "Route Base State";
	String ATTRIBUTE_ROUTE_INSTRUCTIONS = "Route Instructions";
	String ATTRIBUTE_ROUTE_NODE_ID = "Route Node ID";
	String ATTRIBUTE_ROUTE_SEQUENCE = "Route Sequence";
	String ATTRIBUTE_ROUTE_STATUS = "Route Status";
	String ATTRIBUTE_SCHEDULED_COMPLETION_DATE = "Scheduled Completion Date";
	String ATTRIBUTE_TASK_REQUIREMENT = "Task Requirement";
	String ATTRIBUTE_TITLE = "Title";
	String POLICY_ISSUES = "Issue";
	String QUERY_WILDCARD = "*";
	String RELATIONSHIP_OBJECT_ROUTE = "Object Route";
	String RELATIONSHIP_PROJECT_ROUTE = "Project Route";
	String RELATIONSHIP_PROJECT_TASK = "Project Task";
	String RELATIONSHIP_ROUTE_NODE = "Route Node";
	String RELATIONSHIP_ROUTE_TASK = "Route Task";
	String SELECT_ATTRIBUTE_TITLE = "attribute[Title]";
	String SELECT_CURRENT = "current";
	String SELECT_MODIFIED = "modified";
	String SELECT_PHYSICAL_ID = "physicalid";
	String SELECT_REVISION = "revision";
	String STATE_ISSUE_ACTIVE = "Active";
	String STATE_ISSUE_ASSIGN = "Assign";
	String STATE_ISSUE_CLOSE = "Closed";
	String TYPE_GROUP = "Group";
	String TYPE_ORGANIZATION = "Organization";
	String TYPE_PERSON = "Person";
	String TYPE_ROUTE = "Route";
}
