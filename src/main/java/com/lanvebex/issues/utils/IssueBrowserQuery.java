/*
 * Names the extra issue attributes a browser query asks for, once for the index path and once for
 * the real-time path, and maps output key names to those attributes. The four static methods share
 * no state, and each call builds a new, mutable collection, so a caller may edit its copy without
 * affecting later calls. Both key maps use the same strings, except reportingOrganizationTitle and
 * responsibleOrganizationTitle, which only the index map has. Each instance separately carries two
 * string maps of out-of-scope selectables, which stay null until their setters are called.
 */
package com.lanvebex.issues.utils;

import com.lanvebex.enovia.issue.query.clause.XIssueAdditionalIndexSelectables;
import com.lanvebex.enovia.issue.query.clause.XIssueAdditionalRealTimeSelectables;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The static methods never read the two instance fields, and no constructor fills those fields, so
 * an instance starts with both maps null.
 */
public class IssueBrowserQuery {
    
    /**
     * Null until setOutOfScopeIndexedSelectables runs; the getter hands back whatever was last
     * stored, null included.
     */
    private Map<String, String> outOfScopeIndexedSelectables = null;
    /**
     * Real-time counterpart of the indexed map, also null until its setter is called.
     */
    private Map<String, String> outOfScopeRealTimeSelectales = null;
    
    /**
     * Returns the 29 index attributes to request. EnumSet.of iterates in the enum's declaration
     * order, not in the order written here, and a constant listed twice would be kept only once.
     */
    public static EnumSet<XIssueAdditionalIndexSelectables> indexSelectables()
    {
        // HAS_RESOLUTION, HAS_CONTEXT and HAS_RESOLVED_BY are requested here, but
        // outputKeyToIndexSelectables has no key that maps to them, so they are fetched without an
        // output name from that map.
        return EnumSet.of(
                XIssueAdditionalIndexSelectables.PRIORITY,
                XIssueAdditionalIndexSelectables.ESTIMATED_START_DATE,
                XIssueAdditionalIndexSelectables.ESTIMATED_END_DATE,
                XIssueAdditionalIndexSelectables.ACTUAL_START_DATE,
                XIssueAdditionalIndexSelectables.ACTUAL_END_DATE,
                XIssueAdditionalIndexSelectables.RESOLUTION_DATE,
                XIssueAdditionalIndexSelectables.ESCALATION_REQUIRED,
                XIssueAdditionalIndexSelectables.RESOLUTION_RECOMMENDATION,
                XIssueAdditionalIndexSelectables.RESOLUTION_STATEMENT,
                XIssueAdditionalIndexSelectables.ACTION_TAKEN,
                XIssueAdditionalIndexSelectables.REPORTING_ORGANIZATION,
                XIssueAdditionalIndexSelectables.RESPONSIBLE_ORGANIZATION,
                XIssueAdditionalIndexSelectables.REPORTING_ORGANIZATION_LABEL,
                XIssueAdditionalIndexSelectables.RESPONSIBLE_ORGANIZATION_LABEL,
                XIssueAdditionalIndexSelectables.ASSIGNEE,
                XIssueAdditionalIndexSelectables.ASSIGNEE_THROUGH_GROUP,
                XIssueAdditionalIndexSelectables.FOLLOWER,
                XIssueAdditionalIndexSelectables.FOLLOWER_THROUGH_GROUP,
                XIssueAdditionalIndexSelectables.COORDINATOR,
                XIssueAdditionalIndexSelectables.CONTRIBUTOR,
                XIssueAdditionalIndexSelectables.ASSIGNEE_GROUP_TITLE,
                XIssueAdditionalIndexSelectables.FOLLOWER_GROUP_TITLE,
                XIssueAdditionalIndexSelectables.HAS_AFFECTED,
                XIssueAdditionalIndexSelectables.HAS_RESOLUTION,
                XIssueAdditionalIndexSelectables.HAS_CONTEXT,
                XIssueAdditionalIndexSelectables.HAS_RESOLVED_BY,
                XIssueAdditionalIndexSelectables.AFFECTED_ROOT_ID,
                XIssueAdditionalIndexSelectables.RESOLUTION_ROOT_ID,
                XIssueAdditionalIndexSelectables.COMPLETION_TYPE
        ); 
    }

    /**
     * Builds a lookup from output key to index attribute with 28 entries. Every key is distinct,
     * so no put overwrites another. A key that is not listed yields null from get, and putting an
     * existing key again would silently keep only the last value.
     */
    public static Map<String, XIssueAdditionalIndexSelectables> outputKeyToIndexSelectables() {
        // A fresh HashMap on every call, so the caller owns the result; its iteration order
        // follows hashing and carries no meaning.
        Map<String, XIssueAdditionalIndexSelectables> selectableMap = new HashMap<>();

        selectableMap.put("priority", XIssueAdditionalIndexSelectables.PRIORITY);
        selectableMap.put("estimatedStartDate", XIssueAdditionalIndexSelectables.ESTIMATED_START_DATE);
        selectableMap.put("estimatedEndDate", XIssueAdditionalIndexSelectables.ESTIMATED_END_DATE);
        selectableMap.put("actualStartDate", XIssueAdditionalIndexSelectables.ACTUAL_START_DATE);
        selectableMap.put("actualEndDate", XIssueAdditionalIndexSelectables.ACTUAL_END_DATE);
        selectableMap.put("resolutionDate", XIssueAdditionalIndexSelectables.RESOLUTION_DATE);
        selectableMap.put("escalationRequired", XIssueAdditionalIndexSelectables.ESCALATION_REQUIRED);
        selectableMap.put("resolutionRecommendation", XIssueAdditionalIndexSelectables.RESOLUTION_RECOMMENDATION);
        selectableMap.put("resolutionStatement", XIssueAdditionalIndexSelectables.RESOLUTION_STATEMENT);
        selectableMap.put("actionTaken", XIssueAdditionalIndexSelectables.ACTION_TAKEN);
        selectableMap.put("reportingOrganization", XIssueAdditionalIndexSelectables.REPORTING_ORGANIZATION);
        selectableMap.put("responsibleOrganization", XIssueAdditionalIndexSelectables.RESPONSIBLE_ORGANIZATION);
        // The two title keys map to the LABEL constants and exist only on the index path;
        // outputKeyToRealTimeSelectables has no entry for either.
        selectableMap.put("reportingOrganizationTitle", XIssueAdditionalIndexSelectables.REPORTING_ORGANIZATION_LABEL);
        selectableMap.put("responsibleOrganizationTitle", XIssueAdditionalIndexSelectables.RESPONSIBLE_ORGANIZATION_LABEL);
        // Direct, group and title variants use separate keys. For example, assignees maps to
        // ASSIGNEE, assigneeGroups to ASSIGNEE_THROUGH_GROUP and assigneeUsersGroupTitle to
        // ASSIGNEE_GROUP_TITLE. The informedUsers keys follow the same pattern onto the FOLLOWER
        // constants.
        selectableMap.put("assignees", XIssueAdditionalIndexSelectables.ASSIGNEE);
        selectableMap.put("assigneeGroups", XIssueAdditionalIndexSelectables.ASSIGNEE_THROUGH_GROUP);
        selectableMap.put("assigneeUsersGroupTitle", XIssueAdditionalIndexSelectables.ASSIGNEE_GROUP_TITLE);
        selectableMap.put("informedUsers", XIssueAdditionalIndexSelectables.FOLLOWER);
        selectableMap.put("informedUsersGroups", XIssueAdditionalIndexSelectables.FOLLOWER_THROUGH_GROUP);
        selectableMap.put("informedUsersGroupTitle", XIssueAdditionalIndexSelectables.FOLLOWER_GROUP_TITLE);
        selectableMap.put("coOwners", XIssueAdditionalIndexSelectables.COORDINATOR);
        selectableMap.put("contributors", XIssueAdditionalIndexSelectables.CONTRIBUTOR);
        selectableMap.put("isAffectedItemsIds", XIssueAdditionalIndexSelectables.HAS_AFFECTED);
        selectableMap.put("reportedAgainst", XIssueAdditionalIndexSelectables.AFFECTED_ROOT_ID);
        // contexts and resolvedBy map to CONTEXT_ID and RESOLVED_BY_ID, which indexSelectables
        // does not include, unlike every other value in this map.
        selectableMap.put("contexts", XIssueAdditionalIndexSelectables.CONTEXT_ID);
        selectableMap.put("resolvedBy", XIssueAdditionalIndexSelectables.RESOLVED_BY_ID);
        selectableMap.put("resolvedItems", XIssueAdditionalIndexSelectables.RESOLUTION_ROOT_ID);
        selectableMap.put("completionType", XIssueAdditionalIndexSelectables.COMPLETION_TYPE);

        return selectableMap;
    }



    /**
     * Returns the 27 real-time attributes: the same list as indexSelectables without the two
     * organization LABEL constants. The result is again a new, mutable EnumSet that iterates in
     * declaration order.
     */
    public static EnumSet<XIssueAdditionalRealTimeSelectables> realtimeSelectables()
    {
        // As on the index path, the HAS_RESOLUTION, HAS_CONTEXT and HAS_RESOLVED_BY flags are
        // requested here, but no output key in outputKeyToRealTimeSelectables points to them.
        return EnumSet.of(
                XIssueAdditionalRealTimeSelectables.PRIORITY,
                XIssueAdditionalRealTimeSelectables.ESTIMATED_START_DATE,
                XIssueAdditionalRealTimeSelectables.ESTIMATED_END_DATE,
                XIssueAdditionalRealTimeSelectables.ACTUAL_START_DATE,
                XIssueAdditionalRealTimeSelectables.ACTUAL_END_DATE,
                XIssueAdditionalRealTimeSelectables.RESOLUTION_DATE,
                XIssueAdditionalRealTimeSelectables.ESCALATION_REQUIRED,
                XIssueAdditionalRealTimeSelectables.RESOLUTION_RECOMMENDATION,
                XIssueAdditionalRealTimeSelectables.RESOLUTION_STATEMENT,
                XIssueAdditionalRealTimeSelectables.ACTION_TAKEN,
                XIssueAdditionalRealTimeSelectables.REPORTING_ORGANIZATION,
                XIssueAdditionalRealTimeSelectables.RESPONSIBLE_ORGANIZATION,
                XIssueAdditionalRealTimeSelectables.ASSIGNEE,
                XIssueAdditionalRealTimeSelectables.ASSIGNEE_THROUGH_GROUP,
                XIssueAdditionalRealTimeSelectables.FOLLOWER,
                XIssueAdditionalRealTimeSelectables.FOLLOWER_THROUGH_GROUP,
                XIssueAdditionalRealTimeSelectables.COORDINATOR,
                XIssueAdditionalRealTimeSelectables.CONTRIBUTOR,
                XIssueAdditionalRealTimeSelectables.ASSIGNEE_GROUP_TITLE,
                XIssueAdditionalRealTimeSelectables.FOLLOWER_GROUP_TITLE,
                XIssueAdditionalRealTimeSelectables.HAS_AFFECTED,
                XIssueAdditionalRealTimeSelectables.HAS_RESOLUTION,
                XIssueAdditionalRealTimeSelectables.HAS_CONTEXT,
                XIssueAdditionalRealTimeSelectables.HAS_RESOLVED_BY,
                XIssueAdditionalRealTimeSelectables.AFFECTED_ROOT_ID,
                XIssueAdditionalRealTimeSelectables.RESOLUTION_ROOT_ID,
                XIssueAdditionalRealTimeSelectables.COMPLETION_TYPE
        ); 
    }

    /**
     * Real-time lookup with 26 entries, built fresh on each call. Its keys are those of
     * outputKeyToIndexSelectables without the two organization title keys, so looking up
     * reportingOrganizationTitle here returns null.
     */
    public static Map<String, XIssueAdditionalRealTimeSelectables> outputKeyToRealTimeSelectables(){
        Map<String, XIssueAdditionalRealTimeSelectables> selectableMap = new HashMap<>();
        selectableMap.put("priority", XIssueAdditionalRealTimeSelectables.PRIORITY);
        selectableMap.put("estimatedStartDate", XIssueAdditionalRealTimeSelectables.ESTIMATED_START_DATE);
        selectableMap.put("estimatedEndDate", XIssueAdditionalRealTimeSelectables.ESTIMATED_END_DATE);
        selectableMap.put("actualStartDate", XIssueAdditionalRealTimeSelectables.ACTUAL_START_DATE);
        selectableMap.put("actualEndDate", XIssueAdditionalRealTimeSelectables.ACTUAL_END_DATE);
        selectableMap.put("resolutionDate", XIssueAdditionalRealTimeSelectables.RESOLUTION_DATE);
        selectableMap.put("escalationRequired", XIssueAdditionalRealTimeSelectables.ESCALATION_REQUIRED);
        selectableMap.put("resolutionRecommendation", XIssueAdditionalRealTimeSelectables.RESOLUTION_RECOMMENDATION);
        selectableMap.put("resolutionStatement", XIssueAdditionalRealTimeSelectables.RESOLUTION_STATEMENT);
        selectableMap.put("actionTaken", XIssueAdditionalRealTimeSelectables.ACTION_TAKEN);
        selectableMap.put("reportingOrganization", XIssueAdditionalRealTimeSelectables.REPORTING_ORGANIZATION);
        selectableMap.put("responsibleOrganization", XIssueAdditionalRealTimeSelectables.RESPONSIBLE_ORGANIZATION);
        selectableMap.put("assignees", XIssueAdditionalRealTimeSelectables.ASSIGNEE);
        selectableMap.put("assigneeGroups", XIssueAdditionalRealTimeSelectables.ASSIGNEE_THROUGH_GROUP);
        selectableMap.put("assigneeUsersGroupTitle", XIssueAdditionalRealTimeSelectables.ASSIGNEE_GROUP_TITLE);
        selectableMap.put("informedUsers", XIssueAdditionalRealTimeSelectables.FOLLOWER);
        selectableMap.put("informedUsersGroups", XIssueAdditionalRealTimeSelectables.FOLLOWER_THROUGH_GROUP);
        selectableMap.put("informedUsersGroupTitle", XIssueAdditionalRealTimeSelectables.FOLLOWER_GROUP_TITLE);
        selectableMap.put("coOwners", XIssueAdditionalRealTimeSelectables.COORDINATOR);
        selectableMap.put("contributors", XIssueAdditionalRealTimeSelectables.CONTRIBUTOR);
        selectableMap.put("isAffectedItemsIds", XIssueAdditionalRealTimeSelectables.HAS_AFFECTED);
        selectableMap.put("reportedAgainst", XIssueAdditionalRealTimeSelectables.AFFECTED_ROOT_ID);
        // As on the index path, contexts and resolvedBy point to CONTEXT_ID and RESOLVED_BY_ID,
        // which realtimeSelectables does not contain.
        selectableMap.put("contexts", XIssueAdditionalRealTimeSelectables.CONTEXT_ID);
        selectableMap.put("resolvedBy", XIssueAdditionalRealTimeSelectables.RESOLVED_BY_ID);
        selectableMap.put("resolvedItems", XIssueAdditionalRealTimeSelectables.RESOLUTION_ROOT_ID);
        selectableMap.put("completionType", XIssueAdditionalRealTimeSelectables.COMPLETION_TYPE);
        return selectableMap;
    }

    /**
     * Returns the stored map itself rather than a copy, so changes made through it are seen by
     * every holder of that reference.
     */
    public Map<String, String> getOutOfScopeIndexedSelectables() {
        return outOfScopeIndexedSelectables;
    }

    /**
     * Stores the reference as passed, without copying, and accepts null. Later edits the caller
     * makes to the same map show through the getter.
     */
    public void setOutOfScopeIndexedSelectables(Map<String, String> outOfScopeIndexedSelectables) {
        this.outOfScopeIndexedSelectables = outOfScopeIndexedSelectables;
    }

    /**
     * Real-time counterpart of getOutOfScopeIndexedSelectables; it returns the stored reference,
     * or null if the setter has never been called.
     */
    public Map<String, String> getOutOfScopeRealTimeSelectales() {
        return outOfScopeRealTimeSelectales;
    }

    /**
     * Keeps the given map by reference and replaces any earlier value; passing null returns the
     * field to its default.
     */
    public void setOutOfScopeRealTimeSelectales(Map<String, String> outOfScopeRealTimeSelectales) {
        this.outOfScopeRealTimeSelectales = outOfScopeRealTimeSelectales;
    }


}
