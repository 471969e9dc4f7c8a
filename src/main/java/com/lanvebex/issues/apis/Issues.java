/*
 * Creates, reads and browses Issue objects for the current user and returns them as maps or JSON.
 * Role-based listing goes through getFilteredIssues, which builds a where expression and a select
 * list, and then through getIssues_AsJson. That method runs several searches, merges their rows by
 * physicalid so each issue appears once, and normalises multi-valued fields before turning each
 * row into JSON. Reading by id goes through getIssues and then extractMultiValueList, which also
 * adds closure details to each row. Browsing starts with processJsonParam, which turns request
 * flags into a parameter map. getAllIssues then builds index and/or real-time query parameters
 * from that map and merges both result sets, preferring the real-time copy of an issue.
 */
package com.lanvebex.issues.apis;

import com.lanvebex.enovia.issue.factory.XIssueFactory;
import com.lanvebex.enovia.issue.query.IXBrowseIssue;
import com.lanvebex.enovia.issue.query.IXIssueQuery;
import com.lanvebex.enovia.issue.query.IXIssueQueryParameters;
import com.lanvebex.enovia.issue.query.clause.XIssueQuerySource;
import com.lanvebex.enovia.issue.query.clause.XIssueRoles;
import com.lanvebex.enovia.issue.query.clause.XIssueStatusClauses;
import com.lanvebex.enovia.issue.query.clause.XIssueWhereDateClauses;
import com.lanvebex.enovia.issue.service.IXIssueServices;
import com.lanvebex.enovia.unifiedchange.services.Change3DNotificationServices;
import com.lanvebex.issues.configuration.Approvals;
import com.lanvebex.issues.configuration.Filters;
import com.lanvebex.issues.models.Issue;
import com.lanvebex.issues.utils.Constants;
import com.lanvebex.issues.utils.God;
import com.lanvebex.issues.utils.IssueBrowserQuery;
import com.lanvebex.issues.utils.Parser;
import com.lanvebex.issues.utils.Responses;
import com.lanvebex.issues.utils.Utilities;
import com.matrixone.apps.domain.DomainAccess;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.apps.domain.util.VaultUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Instances hold no state of their own. The only field is a static JSON builder factory, so one
 * instance can serve any number of calls with different contexts.
 */
public class Issues {

    /**
     * A factory created with no configuration map. create and getAllIssues take their builders
     * from it, while getIssues_AsJson makes a separate factory of its own.
     */
    private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

    /**
     * The context argument is neither used nor stored, and the constructor does no work.
     */
    public Issues(Context context) throws Exception {

    }

    /**
     * Method is responsible for creating Issue
     */
    public String create(Context context, Map<String, Object> issueMap, boolean onlyIds) throws Exception {
        // The steps run in a fixed order: build the object, read its physical id, apply the rest
        // of the map, optionally change its state, then hand over ownership. Any exception thrown
        // on the way is wrapped in a new Exception by the outer catch, so callers find the first
        // failure as the cause.
        Issue oIssuesResource = null;
        String strIssueId = "";
        try {
            try {
                // A failure to start notifications is printed and ignored, so the issue is still
                // created without them.
                Change3DNotificationServices.initializingNotificationServerForIssue(context);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Each of these values is cast to String. A missing key gives null, and a value of any
            // other type throws ClassCastException, which the outer catch then wraps.
            String strTitle = (String)issueMap.get("title");
            String strType = (String)issueMap.get("type");
            String strReportingOrg = (String)issueMap.get("reportingOrganization");
            String strResponsibleOrg = (String)issueMap.get("responsibleOrganization");
            // The title, type and both organizations are given to the constructor. The rest of the
            // map is applied afterwards through update.
            oIssuesResource = new Issue(context, strTitle, strType, strReportingOrg, strResponsibleOrg);
            // The id is read right after construction because the maturity change and the
            // ownership calls below are all addressed by it.
            strIssueId = oIssuesResource.getPhysicalId(context);           
            // update receives the whole map, including the four values the constructor already
            // used. The onlyIds flag is passed through, and the last argument is always false.
            oIssuesResource.update(context, issueMap, onlyIds, false);
            
            // The name of the person making the request. It is compared below with the requested
            // owner to decide whether ownership must move.
            String strCurrentUser= PersonUtil.getPersonObject(context).getName();

            String strStateToUpdate = (String) issueMap.get("state");
            // The state changes only when a non-empty state is requested and it differs from the
            // current one. For example, asking for the state the issue already has skips the
            // approval lookup entirely.
            if (strStateToUpdate != null && !strStateToUpdate.isEmpty() && !oIssuesResource.getState(context).equals(strStateToUpdate)) {

                // The approval route configured for Create. Its status value must match the name
                // of an Approvals.Rules constant, or valueOf throws IllegalArgumentException.
                Map approvalMap = Approvals.getRoute(context, "Create");
                
                // The change goes ahead when the issue is not waiting on anything, or when it is
                // waiting but the Create route is INACTIVE. When it is waiting and the route is
                // not INACTIVE, the requested state is left unapplied and no error is raised. The
                // route status is read only when isWaitingOn is true.
                if(oIssuesResource.isWaitingOn(context) == false || (oIssuesResource.isWaitingOn(context) && Approvals.Rules.valueOf((String) approvalMap.get("status")) == Approvals.Rules.INACTIVE)) {
                    // changeMaturity takes its input as a JSON object holding the issue's physical
                    // id and the target state.
                    JsonObjectBuilder jsonObjectBuilder = _builderFactory.createObjectBuilder();
                    jsonObjectBuilder.add("physicalId", strIssueId);
                    jsonObjectBuilder.add("state", strStateToUpdate);
                    oIssuesResource.changeMaturity(context, jsonObjectBuilder.build());
                }                           
            }
            
            // Get user's for owner
            Object ownerValue = issueMap.get("owner");
            // The owner is read only from a nested map under the key user. Any other shape, such
            // as a plain string, leaves the name empty, so ownership is not touched.
            String strOwnerUsers = "";
            if (ownerValue != null && ownerValue instanceof Map) {
            	strOwnerUsers = (String) ((Map) issueMap.get("owner")).get("user");
            }

            // Ownership changes only when a user is named who is not the current user. Naming
            // yourself, or naming no one, keeps the creator as the sole owner.
            if (strOwnerUsers!= null && !strOwnerUsers.isEmpty() && !strCurrentUser.equals(strOwnerUsers)) {     

                //add co-owner
                StringList lstLogicalNames = DomainAccess.getLogicalNames(context, strIssueId);
                // The last entry of the object's logical names is used as the access name. The
                // list must not be empty, since size minus one would then be -1 and get would
                // throw.
                String strLogicalName = lstLogicalNames.get(lstLogicalNames.size()-1);

                // Before the owner attribute changes, the named person is first given ownership
                // access on the object through DomainAccess, using that person's object id.
                DomainAccess.createObjectOwnership(context, strIssueId, PersonUtil.getPersonObjectID(context,strOwnerUsers),  strLogicalName, "Multiple Ownership For Object");

                // setOwner runs inside the try-with-resources block opened by Utilities.rise. The
                // God handle is closed when the block exits, whether setOwner succeeds or throws.
                try (God god = Utilities.rise(context)) {                   

                    oIssuesResource.setOwner(context,strOwnerUsers);

                } catch (Exception e) {
                    // Only the message of the failure is kept here. The outer catch then wraps
                    // this new exception once more.
                    throw new Exception(e.getMessage());
                }
            }
            return strIssueId;
        } catch (Exception e) {
            // Every failure leaves create through this wrap. This includes the ones already
            // rethrown by the inner catch.
            throw new Exception(e);
        }
    }

    /**
     * Collects the Issues matching the given roles and where expression as JSON.
     */
    public static JsonArrayBuilder getIssues_AsJson(final Context context, boolean bOwner, boolean bAssignee, boolean bReporter,
                                                    boolean bResponsible, boolean bContributor, boolean bClosed, String strWhereExpression, StringList objectSelects, boolean onlyIds) throws Exception {

        // Resolves the symbolic name to the schema type name. Every search and traversal below
        // filters on this type.
        String strIssueType = PropertyUtil.getSchemaProperty(context, "type_Issue");

        // Rows are added in the iteration order of the finalIssues HashMap, so the order of the
        // JSON array is not fixed between calls.
        JsonArrayBuilder jsonArrayBuilderIssues = Json.createBuilderFactory(null).createArrayBuilder();
        String personId = context.getUser();
        Organizations organizationObj = new Organizations();
        // The user's organizations together with their ancestors. Each entry is used as an object
        // id when searching for Design Responsibility links below.
        List<String> allUserOrganizationsAndAncestors = organizationObj.getOrganizations(context);

        // Rows are keyed by physicalid, so an issue found by several searches ends up as one
        // entry, holding the map from the last search that found it. Rows without a physicalid
        // value all share the null key and collapse into one.
        Map<String, Map> finalIssues = new HashMap<String, Map>();
        // Runs once per collected issue, after all searches are done. It normalises multi-valued
        // fields in place and then converts the row to JSON. If the conversion fails, the error is
        // printed and only that issue is left out of the array.
        Consumer<Map> action = new Consumer<Map>() {
            @Override
            public void accept(Map mapIssue) {
            	Issues.extractMultiValueListForIssue(context,mapIssue, onlyIds);
                try {
                    jsonArrayBuilderIssues.add(Parser.getOutputJSONFromAttributes(context, mapIssue));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };


        // With no role flag set, this is a plain search of all issues in the search vaults.
        // getFilteredIssues puts the default filter into the where expression for exactly this
        // case.
        if(!bOwner && !bAssignee && !bReporter && !bResponsible && !bContributor) {
            MapList mapListissue = DomainObject.findObjects(context, strIssueType, VaultUtil.getSearchVaultPattern(context),
                                                            strWhereExpression, objectSelects);

            for (int i = 0; i < mapListissue.size(); i++) {
                Map mapobjects = (Map) mapListissue.get(i);
                String strObjectId = (String) mapobjects.get("physicalid");
                finalIssues.put(strObjectId, mapobjects);
            }
        }
        // For owner or reporter, the same type-wide search runs. In these cases the where
        // expression carries the owner, co-owner and organization terms that getFilteredIssues
        // built.
        if (bOwner || bReporter) {
            MapList mapListissue = DomainObject.findObjects(context, strIssueType, VaultUtil.getSearchVaultPattern(context),
                    strWhereExpression, objectSelects);

            for (int i = 0; i < mapListissue.size(); i++) {
                Map mapobjects = (Map) mapListissue.get(i);
                String strObjectId = (String) mapobjects.get("physicalid");
                finalIssues.put(strObjectId, mapobjects);
            }
        }
        // Relationship-based traversals follow. Each role flag fills in a relationship name, and a
        // name left empty skips its traversal.
        if (bAssignee || bReporter || bResponsible || bContributor || bOwner) {
            String strOwnerRelName = "";
            String strAssigneeRelName = "";
            String strResponsibleRelName = "";
            String strReportingRelName = "";

            if (bOwner)
                strOwnerRelName = "Change Coordinator";
            if (bAssignee)
                strAssigneeRelName = "Technical Assignee";

            // Contributor is joined to the assignee pattern with a comma, so one traversal covers
            // both relationships. For example, setting both flags gives Technical Assignee,Change
            // Contributor.
            if (bContributor) {
                if (!("".equals(strAssigneeRelName)))
                    strAssigneeRelName += ",";
                strAssigneeRelName += "Change Contributor";
            }

            // Responsible issues are reached from the user's organizations, not from the person
            // object.
            if (bResponsible)
                strResponsibleRelName = "Design Responsibility";


            MapList relatedIssues;


            // The builder starts empty, so the only clauses it can hold are the open-state one and
            // the Issues policy one, applied to every traversal below.
            StringBuilder where = new StringBuilder();
            if (!bClosed) {
                if (where.length() != 0) {
                    where.append(" && ");
                }
                where.append("(current != " + DomainConstants.STATE_ISSUE_CLOSE + ")");
            }
            if (where.length() != 0) {
                where.append(" && ");
            }
            where.append("(Policy == " + DomainConstants.POLICY_ISSUES + ")");

            // This traversal finds Change Coordinator links whose to end is the person: the first
            // boolean, getTo, is true and getFrom is false. The issues on the from side are kept,
            // filtered by the where expression built above.
            if (!("".equals(strOwnerRelName))){
                DomainObject domainObject = PersonUtil.getPersonObject(context);
                relatedIssues = domainObject.getRelatedObjects(context, strOwnerRelName, strIssueType,
                        objectSelects, null, true, false, (short) 0,where.toString(), null, (short) 0, false, true, (short) 0, null, null, null, null);


				for (int i = 0; i < relatedIssues.size(); i++) {
					Map mapobjects = (Map) relatedIssues.get(i);
					String strObjectId = (String) mapobjects.get("physicalid");
					finalIssues.put(strObjectId, mapobjects);

				}
			}
            // Direct assignee (and contributor) links to the person are read the same way, with
            // the same where expression and the same selects.
            if (!("".equals(strAssigneeRelName))) {
            	DomainObject doAssignee = PersonUtil.getPersonObject(context);
                relatedIssues = doAssignee.getRelatedObjects(context, strAssigneeRelName, strIssueType,
                        objectSelects, null, true, false, (short) 0, where.toString(), null, (short) 0, false, true, (short) 0, null, null, null, null);



				for (int i = 0; i < relatedIssues.size(); i++) {
					Map mapobjects = (Map) relatedIssues.get(i);
					String strObjectId = (String) mapobjects.get("physicalid");
					finalIssues.put(strObjectId, mapobjects);

				}
				
				// Issues assigned to a user group the person belongs to are reached through the
				// person's Group Member link to a Group Proxy, then back to the issue. Those ids
				// are then read with the same selects, and closed ones and templates are skipped as
				// the where above skips them.
				StringList slUserGroups = doAssignee.getInfoList(context,"to[Group Member].from[Group Proxy].to["+strAssigneeRelName+"].from[Issue].id",false);
				MapList groupMemberShip = DomainObject.getInfo(context, slUserGroups.toStringArray(), objectSelects);
				for (int i = 0; i < groupMemberShip.size(); i++) {
					Map mapobjects = (Map) groupMemberShip.get(i);
					// These two checks repeat the where filters by hand for issues reached through
					// groups. A row is kept only if its policy value equals the Issues policy, so
					// objectSelects must include the current and policy selects, or every such row
					// is skipped.
					if (!bClosed && DomainConstants.STATE_ISSUE_CLOSE.equals(mapobjects.get(DomainConstants.SELECT_CURRENT))) continue;
					if (!DomainConstants.POLICY_ISSUES.equals(mapobjects.get(Constants.SELECT_POLICY))) continue;
					String strObjectId = (String) mapobjects.get("physicalid");
					finalIssues.put(strObjectId, mapobjects);
				}
			}
            // This traversal runs from each organization and its ancestors in the from direction
            // (getTo false, getFrom true), so the issues sit on the to side. An issue reached from
            // several organizations is kept once, through the shared map.
            if (!("".equals(strResponsibleRelName))) {
                Iterator orgIterator = allUserOrganizationsAndAncestors.iterator();
                while (orgIterator.hasNext()) {
                    String strOrg = (String) orgIterator.next();
                    DomainObject domainObject = new DomainObject(strOrg);
                    relatedIssues = domainObject.getRelatedObjects(context, strResponsibleRelName, strIssueType,
                            objectSelects, null, false, true, (short) 0,where.toString(), null, (short) 0, false, true, (short) 0, null, null, null, null);



					for (int i = 0; i < relatedIssues.size(); i++) {
						Map mapobjects = (Map) relatedIssues.get(i);
						String strObjectId = (String) mapobjects.get("physicalid");
						finalIssues.put(strObjectId, mapobjects);

					}
				}
			}
            if (!("".equals(strReportingRelName))) {
                Iterator orgIterator = allUserOrganizationsAndAncestors.iterator();
                while (orgIterator.hasNext()) {
                    String strOrg = (String) orgIterator.next();
                    DomainObject domainObject = new DomainObject(strOrg);
                    relatedIssues = domainObject.getRelatedObjects(context, strReportingRelName, strIssueType,
                            objectSelects, null, false, true, (short) 0, where.toString(), null, (short) 0, false, true, (short) 0, null, null, null, null);


					for (int i = 0; i < relatedIssues.size(); i++) {
						Map mapobjects = (Map) relatedIssues.get(i);
						String strObjectId = (String) mapobjects.get("physicalid");
						finalIssues.put(strObjectId, mapobjects);

					}
				}
			}
        }


        // Conversion runs only after all searches, so each distinct issue is normalised and
        // serialised exactly once.
        finalIssues.values().stream().forEach(action);
        return jsonArrayBuilderIssues;

    }

    /**
     * Builds a where expression for the requested roles, plus a select list, and hands both to
     * getIssues_AsJson. The expression is built in this order: owner terms, then reporter
     * organization terms joined to them by ||, a full replacement by the default filter when no
     * role is set, and finally the open-state and policy terms joined by &&.
     */
    public JsonArrayBuilder getFilteredIssues(final Context context, boolean bOwner, boolean bAssignee, boolean bReporter, boolean bResponsible, boolean bContributor,
                                              boolean bClosed, String filterId, boolean onlyIds) throws Exception {


        try{
            // Failures to start notifications are dropped here without being printed, unlike in
            // create.
            Change3DNotificationServices.initializingNotificationServerForIssue(context);
        }catch (Exception e1) {
        }

        // Every clause below is appended to this one builder, except when no role is set, in which
        // case the builder is replaced by the default filter.
        StringBuilder  where = new StringBuilder();

        StringList objectSelects = new StringList();

        // append owner user for role

        if (bOwner){
            // When reporter is also set, an extra parenthesis opens here and the reporter block
            // closes it, so both alternatives are grouped before the && terms. The owner term
            // matches owner equal to the user, or a co-owner attribute tested against four
            // comma-separated patterns. For user u1 the patterns are u1, *~u1~*, *~u1 and u1~*, so
            // a value such as a~u1~b matches, and so does u1 alone.
            if (bReporter)
                where.append("(");

            where.append("((owner == '").append(context.getUser()).append("') || ");
            where
                    .append(
                            "( attribute["+DomainConstants.ATTRIBUTE_CO_OWNER+"] != '' && attribute[" + DomainConstants.ATTRIBUTE_CO_OWNER + "] matchlist '")
                    .append(context.getUser()).append(",*~")
                    .append(context.getUser()).append("~*,*~")
                    .append(context.getUser()).append(",")
                    .append(context.getUser()).append("~*' ")
                    .append("',' ))");

        }

        // append user for reported by

        if (bReporter){

            Organizations organizationObj = new Organizations();
            // Organization names from getOrganizationsNames. Here they are compared with the
            // organization field of the issue, not followed as relationships.
            List<String> allUserOrganizations = organizationObj.getOrganizationsNames(context);

            // With no owner terms, a new group opens with ' ( '. After owner terms, the
            // organizations are appended as one more || alternative.
            if (where.length() == 0)
                where.append(" ( ");
            else
                where.append(" ||");

            // Each organization adds ( organization == 'o') followed by ' ||'. The delete after
            // the loop strips the final two characters, and a closing parenthesis ends the group.
            // For example, A and B give ( organization == 'A') ||( organization == 'B') ). With an
            // empty list, the delete removes the last two characters written before the loop.
            Iterator orgIterator = allUserOrganizations.iterator();
            while (orgIterator.hasNext()) {
                String strOrg = (String) orgIterator.next();
                where.append("( organization == '" + strOrg + "')");
                where.append(" ||");

            }
            where.delete(where.length()-2, where.length());
            where.append(")");


        }

        // add default filter conditions

        if(!bOwner && !bAssignee && !bReporter && !bResponsible && !bContributor) {
            where = new StringBuilder();
            where.append(Filters.computeDefaultFilterForAll(context, filterId));
        }

        // include closed or not
        if (!bClosed) {
            // Each later term is prefixed with && only when something comes before it. So if the
            // default filter is empty, the expression starts directly with the state term.
            if (where.length() != 0) {
                where.append(" && ");
            }
            where.append("(current != " + DomainConstants.STATE_ISSUE_CLOSE + ")");
        }

        // policy filter for Issues
        if (where.length() != 0){
            where.append(" && ");
        }
        where.append("(Policy == "+DomainConstants.POLICY_ISSUES+")");
        
        // Selects every database expression mapped in JSON_TO_DB, so each row carries the keys
        // that extractMultiValueListForIssue reads.
        for(String strKey : Constants.JSON_TO_DB.values()) {
            objectSelects.add(strKey);
        }
        // Custom attribute selects come from the definitions returned without any type
        // restriction, because rows of mixed issue types may be returned.
        Map<String, Map<String, String>> customMap = new Custom(context).getCustomAttributes(context);

        for (Map<String, String> customAttribute : customMap.values()) {

            objectSelects.add(customAttribute.get("attribute"));

        }

        // Flags and bClosed are passed on unchanged. getIssues_AsJson uses them to pick which
        // searches to run, while this where string filters them.
        return getIssues_AsJson(context, bOwner, bAssignee, bReporter, bResponsible, bContributor, bClosed, where.toString(), objectSelects, onlyIds);
    }

    /**
     * Returns the first row read for the id, or a new empty map when getIssues returns no rows.
     */
    public Map<String, Object> getIssue(Context context, String strIssueId) throws Exception {
        List<Map<String, Object>> listIssues = getIssues(context, new String[] { strIssueId });
        return listIssues.size() > 0 ? listIssues.get(0) : new HashMap<String, Object>();
    }

    /**
     * Reads issues by id with all JSON_TO_DB selects and custom attribute selects, then normalises
     * their multi-valued fields. For a single id the selects depend on its type: the
     * specialization attributes of that type, and custom attributes limited to it. For several
     * ids, only the custom attributes of all types are added.
     */
    public List<Map<String, Object>> getIssues(Context context, String[] strIssueIds) throws Exception {

        StringList objectSelects = new StringList();
        StringList multiVal = new StringList();

        for(String strKey : Constants.JSON_TO_DB.values()) {
            objectSelects.add(strKey);

        }
        if (strIssueIds.length == 1) {
            DomainObject doIssue = new DomainObject(strIssueIds[0]);
            // The type is read before the main query because the select list for a single issue
            // depends on it. This costs one extra database read.
            String strIssueType = doIssue.getInfo(context, "type").toString();
            SpecializationType specializationTypeObj = new SpecializationType();
            // Each attribute name returned is wrapped as attribute[name] to form a select, in the
            // order the list gives.
            List<String> attributeList = specializationTypeObj.setSpecializationType(context, strIssueType);
            attributeList.forEach(item -> {objectSelects.add("attribute["+item+"]");});
            Map<String, Map<String, String>> customMap= new Custom(context, new String[] {strIssueType}).getCustomAttributes(context);
            for (Map<String, String> customAttribute : customMap.values()) {

                objectSelects.add(customAttribute.get("attribute"));

                // Custom attributes whose valuetype is multival are recorded as attribute[path]
                // keys, and extractMultiValueList splits them. A definition without a valuetype
                // throws NullPointerException at this equals call.
                if (customAttribute.get("valuetype").equals("multival")) {
                    multiVal.add("attribute["+customAttribute.get("path")+"]");
                }
            }
        }else {
            Map<String, Map<String, String>> customMap = new Custom(context).getCustomAttributes(context);
            for (Map<String, String> customAttribute : customMap.values()) {

                objectSelects.add(customAttribute.get("attribute"));

                if (customAttribute.get("valuetype").equals("multival")) {
                    multiVal.add("attribute["+customAttribute.get("path")+"]");
                }
            }
        }


        // getInfo returns one map per id, keyed by the select strings, in the order of the ids.
        MapList mlIssues = DomainObject.getInfo(context, strIssueIds, objectSelects);
        // multiVal is empty when no custom attribute is multival. In that case only the fixed
        // fields are split.
        return extractMultiValueList(context, mlIssues,multiVal);
    }


    /**
     * Rewrites, in place, each multi-valued field of one issue row into a StringList. A value that
     * is already a StringList is put back unchanged, and any other value is cast to String and
     * split by Utilities.getMultiValueList. Co-owner and the assignee and informed group fields
     * are copied into new lists under fixed JSON names, merging two source keys for each group
     * field. This is the per-row step run by the consumer in getIssues_AsJson.
     */
    private static void extractMultiValueListForIssue(Context context,Map<String, Object> info, boolean onlyIds ) {
            
            // Stores the onlyIds flag inside the row itself, so it travels with the map into the
            // JSON conversion.
            info.put("ONLY_REPORTED_IDS", onlyIds);
            // Affected items are converted only when an ids value is present. In that case the
            // types value is converted too, and a missing one is passed on as null.
            if(info.get(Constants.JSON_TO_DB.get("affectedItemsIds")) != null) {
                Object stringListCheck     = info.get(Constants.JSON_TO_DB.get("affectedItemsIds"));     
                    // This keep-or-split test repeats for every field below: put back a StringList
                    // as it is, otherwise cast the value to String and split it.
                    if(stringListCheck instanceof StringList){
                        info.put(Constants.JSON_TO_DB.get("affectedItemsIds"), stringListCheck);
                            }else {
                                info.put(Constants.JSON_TO_DB.get("affectedItemsIds"), Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("affectedItemsIds"))));
                            }
                
                    Object stringListCheck2     = info.get(Constants.JSON_TO_DB.get("affectedItemsType"));     
                    if(stringListCheck2 instanceof StringList){
                        info.put(Constants.JSON_TO_DB.get("affectedItemsType"), stringListCheck2);
                            }else {
                        info.put(Constants.JSON_TO_DB.get("affectedItemsType"), Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("affectedItemsType"))));
                            }
            }
            
            
            
        //Multi Valued Attributes
        String keyReportedAgainstIds          = Constants.JSON_TO_DB.get("reportedAgainstIds");
        String keyReportedAgainstTypes        = Constants.JSON_TO_DB.get("reportedAgainstTypes");
        String keyReportedAgainstNames        = Constants.JSON_TO_DB.get("reportedAgainstNames");
        String keyReportedAgainstTitles       = Constants.JSON_TO_DB.get("reportedAgainstTitles");
        String keyReportedAgainstRevisions    = Constants.JSON_TO_DB.get("reportedAgainstRevisions");
        String keyReportedAgainstXPositions   = Constants.JSON_TO_DB.get("reportedAgainstXPositions");
        String keyReportedAgainstYPositions   = Constants.JSON_TO_DB.get("reportedAgainstYPositions");
        String keyReportedAgainstZPositions   = Constants.JSON_TO_DB.get("reportedAgainstZPositions");
        
        // Reported-against ids, types, names, titles, revisions and X, Y and Z positions each get
        // the same keep-or-split rule. A field absent from the row is passed to getMultiValueList
        // as null.
        if(keyReportedAgainstIds != null) {
            Object stringListCheck     = info.get(keyReportedAgainstIds);     
            if(stringListCheck instanceof StringList){

                info.put(keyReportedAgainstIds, stringListCheck);
            }else{
                info.put(keyReportedAgainstIds, Utilities.getMultiValueList((String)stringListCheck));
            }
        }
        
        if(keyReportedAgainstTypes != null) {
            Object stringListCheck     = info.get(keyReportedAgainstTypes);     
            if(stringListCheck instanceof StringList){

                info.put(keyReportedAgainstTypes, stringListCheck);
            }else{
                info.put(keyReportedAgainstTypes, Utilities.getMultiValueList((String)stringListCheck));
            }
        }
        
        if(keyReportedAgainstNames != null) {
            Object stringListCheck     = info.get(keyReportedAgainstNames);     
            if(stringListCheck instanceof StringList){

                info.put(keyReportedAgainstNames, stringListCheck);
            }else{
                info.put(keyReportedAgainstNames, Utilities.getMultiValueList((String)stringListCheck));
            }
        }
        
        if(!"".equals(keyReportedAgainstTitles)) {
             Object stringListCheck     = info.get(keyReportedAgainstTitles);     
             if(stringListCheck instanceof StringList){

                 info.put(keyReportedAgainstTitles, stringListCheck);
             }else{
                 info.put(keyReportedAgainstTitles, Utilities.getMultiValueList((String)stringListCheck));
             }
         }   
        
        if(!"".equals(keyReportedAgainstRevisions)) {
            Object stringListCheck     = info.get(keyReportedAgainstRevisions);
            if(stringListCheck instanceof StringList){

                info.put(keyReportedAgainstRevisions, stringListCheck);
            }else{
                info.put(keyReportedAgainstRevisions, Utilities.getMultiValueList((String)stringListCheck));
            }
        }  
        
        if(!"".equals(keyReportedAgainstXPositions)) {
            Object stringListCheck     = info.get(keyReportedAgainstXPositions);
            if(stringListCheck instanceof StringList){

                info.put(keyReportedAgainstXPositions, stringListCheck);
            }else{
                info.put(keyReportedAgainstXPositions, Utilities.getMultiValueList((String)stringListCheck));
            }
        }  
        
        if(!"".equals(keyReportedAgainstYPositions)) {
            Object stringListCheck     = info.get(keyReportedAgainstYPositions);   
            if(stringListCheck instanceof StringList){

                info.put(keyReportedAgainstYPositions, stringListCheck);
            }else{
                info.put(keyReportedAgainstYPositions, Utilities.getMultiValueList((String)stringListCheck));
            }
        }  
        
        if(!"".equals(keyReportedAgainstZPositions)) {
            Object stringListCheck     = info.get(keyReportedAgainstZPositions);
            if(stringListCheck instanceof StringList){

                info.put(keyReportedAgainstZPositions, stringListCheck);
            }else{
                info.put(keyReportedAgainstZPositions, Utilities.getMultiValueList((String)stringListCheck));
            }
        } 
        String keyResolvedByIds      	      = Constants.JSON_TO_DB.get("resolvedByIds");
        String keyResolvedByTypes    	      = Constants.JSON_TO_DB.get("resolvedByTypes");
        String keyResolvedByNames    	      = Constants.JSON_TO_DB.get("resolvedByNames");
        String keyResolvedByTitles   	      = Constants.JSON_TO_DB.get("resolvedByTitles");
        String keyResolvedByRevisions	      = Constants.JSON_TO_DB.get("resolvedByRevisions");

        // Resolved-by ids, types, names, titles and revisions follow the same keep-or-split rule
        // as the reported-against fields.
        if (!"".equals(keyResolvedByIds)) {
            
            Object stringListCheck     = info.get(keyResolvedByIds); 
            if(stringListCheck instanceof StringList){

                info.put(keyResolvedByIds, stringListCheck);
            }else{


                info.put(keyResolvedByIds,Utilities.getMultiValueList((String)stringListCheck));
            }            
        }
        if (!"".equals(keyResolvedByTypes)) {
            Object stringListCheck     = info.get(keyResolvedByTypes);  
            if(stringListCheck instanceof StringList){

                info.put(keyResolvedByTypes, stringListCheck);
            }else{


                info.put(keyResolvedByTypes,Utilities.getMultiValueList((String)stringListCheck));
            }              
        }
        if (!"".equals(keyResolvedByNames)) {
           Object stringListCheck     = info.get(keyResolvedByNames);
           if(stringListCheck instanceof StringList){

               info.put(keyResolvedByNames, stringListCheck);
           }else{


               info.put(keyResolvedByNames,Utilities.getMultiValueList((String)stringListCheck));
           }             
        }
        if (!"".equals(keyResolvedByTitles)) {
            Object stringListCheck     = info.get(keyResolvedByTitles);
            if(stringListCheck instanceof StringList){

                info.put(keyResolvedByTitles, stringListCheck);
            }else{


                info.put(keyResolvedByTitles,Utilities.getMultiValueList((String)stringListCheck));
            }                
        } 
        if (!"".equals(keyResolvedByRevisions)) {
            Object stringListCheck     = info.get(keyResolvedByRevisions);
            if(stringListCheck instanceof StringList){

                info.put(keyResolvedByRevisions, stringListCheck);
            }else{


                info.put(keyResolvedByRevisions,Utilities.getMultiValueList((String)stringListCheck));
            }                
        } 
        // Co-owners are gathered into a new list stored under the literal key coOwners, whatever
        // key JSON_TO_DB maps them from. The key is therefore always present, holding an empty
        // list when nothing was selected.
        StringList lstCoOwner = new StringList();
        if( info.get(Constants.JSON_TO_DB.get("coOwners")) != null) {
            Object stringListCheck        = info.get(Constants.JSON_TO_DB.get("coOwners"));
            if(stringListCheck instanceof StringList){

                lstCoOwner.addAll((StringList)stringListCheck);
            }else {
                lstCoOwner.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("coOwners"))));
            }
        }
        info.put("coOwners", lstCoOwner);  
        
        // Context ids, types, names, titles and revisions are converted the same way, each in
        // place under its database key.
        String keyContextIds          = Constants.JSON_TO_DB.get("contextIds");
        String keyContextTypes        = Constants.JSON_TO_DB.get("contextTypes");
        String keyContextNames        = Constants.JSON_TO_DB.get("contextNames");
        String keyContextTitles       = Constants.JSON_TO_DB.get("contextTitles");
        String keyContextRevisions    = Constants.JSON_TO_DB.get("contextRevisions");
        if(!"".equals(keyContextIds)) {
             Object stringListCheck     = info.get(keyContextIds);    
             if(stringListCheck instanceof StringList){

                 info.put(keyContextIds, stringListCheck);
             }else{
                 info.put(keyContextIds, Utilities.getMultiValueList((String)stringListCheck));
             }            
         }
        if(!"".equals(keyContextTypes)) {
            Object stringListCheck     = info.get(keyContextTypes);    
            if(stringListCheck instanceof StringList){

                info.put(keyContextTypes, stringListCheck);
            }else{
                info.put(keyContextTypes, Utilities.getMultiValueList((String)stringListCheck));
            }            
        }
        if(!"".equals(keyContextNames)) {
            Object stringListCheck     = info.get(keyContextNames);    
            if(stringListCheck instanceof StringList){

                info.put(keyContextNames, stringListCheck);
            }else{
                info.put(keyContextNames, Utilities.getMultiValueList((String)stringListCheck));
            }            
        }

        if(!"".equals(keyContextTitles)) {
             Object stringListCheck     = info.get(keyContextTitles);    
             if(stringListCheck instanceof StringList){

                 info.put(keyContextTitles, stringListCheck);
             }else{
                 info.put(keyContextTitles, Utilities.getMultiValueList((String)stringListCheck));
             }            
        }

        if(!"".equals(keyContextRevisions)) {
             Object stringListCheck     = info.get(keyContextRevisions);    
             if(stringListCheck instanceof StringList){

                 info.put(keyContextRevisions, stringListCheck);
             }else{
                 info.put(keyContextRevisions, Utilities.getMultiValueList((String)stringListCheck));
             }            
        }
        
        

        // The assignee user, last-name and first-name fields are converted under their own keys.
        // The three lists line up only as far as the database returns them in the same order.
        String keyAssigneeUsers      = Constants.JSON_TO_DB.get("assigneeUsers");
        String keyAssigneeLastNames      = Constants.JSON_TO_DB.get("assigneeLastNames");
        String keyAssigneeFirstNames    = Constants.JSON_TO_DB.get("assigneeFirstNames");

        if (!"".equals(keyAssigneeUsers)) {   
             Object stringListCheck     = info.get(keyAssigneeUsers);    
             if(stringListCheck instanceof StringList){

                 info.put(keyAssigneeUsers, stringListCheck);
             }else{
                 info.put(keyAssigneeUsers, Utilities.getMultiValueList((String)stringListCheck));
             }            
        }
        if (!"".equals(keyAssigneeLastNames)) { 
             Object stringListCheck     = info.get(keyAssigneeLastNames);    
             if(stringListCheck instanceof StringList){

                 info.put(keyAssigneeLastNames, stringListCheck);
             }else{
                 info.put(keyAssigneeLastNames, Utilities.getMultiValueList((String)stringListCheck));
             }             
        }
        if (!"".equals(keyAssigneeFirstNames)) { 
             Object stringListCheck     = info.get(keyAssigneeFirstNames);    
             if(stringListCheck instanceof StringList){

                 info.put(keyAssigneeFirstNames, stringListCheck);
             }else{
                 info.put(keyAssigneeFirstNames, Utilities.getMultiValueList((String)stringListCheck));
             }             
        }  
        // userGroup
        StringList lstAssigneeUserGroup = new StringList();
        // Assignee groups merge two sources, the JSON_TO_DB select and ASSIGNEE_USERS_GROUP_S,
        // appended in that order without removing duplicates. For example, [g1] and [g1, g2] give
        // [g1, g1, g2].
        if( info.get(Constants.JSON_TO_DB.get("assigneeUsersGroup")) != null) {
            Object stringListCheck     = info.get(Constants.JSON_TO_DB.get("assigneeUsersGroup"));     
            if(stringListCheck instanceof StringList){

                lstAssigneeUserGroup.addAll((StringList)stringListCheck);
            }else {
                lstAssigneeUserGroup.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("assigneeUsersGroup"))));
            }
        }
        if( info.get(Constants.ASSIGNEE_USERS_GROUP_S) != null) {
            Object stringListCheck     = info.get(Constants.ASSIGNEE_USERS_GROUP_S);     
            if(stringListCheck instanceof StringList){

                lstAssigneeUserGroup.addAll((StringList)stringListCheck);
            }else {
                lstAssigneeUserGroup.addAll(Utilities.getMultiValueList((String)info.get(Constants.ASSIGNEE_USERS_GROUP_S)));
            }
        }    
        info.put("assigneeUsersGroup", lstAssigneeUserGroup);
        
        // userGroup title
        StringList lstAssigneeUserGroupTitle = new StringList();
        // Group titles merge the same two kinds of source in the same order, so they line up with
        // the group list only when both sources return values in matching order.
        if( info.get(Constants.JSON_TO_DB.get("assigneeUsersGroupTitle")) != null) {
            Object stringListCheck     = info.get(Constants.JSON_TO_DB.get("assigneeUsersGroupTitle"));     
            if(stringListCheck instanceof StringList){

                lstAssigneeUserGroupTitle.addAll((StringList)stringListCheck);
            }else {
                lstAssigneeUserGroupTitle.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("assigneeUsersGroupTitle"))));
            }
        }
        if( info.get(Constants.ASSIGNEE_USERS_GROUP_TITLE_S) != null) {
            Object stringListCheck     = info.get(Constants.ASSIGNEE_USERS_GROUP_TITLE_S);     
            if(stringListCheck instanceof StringList){

                lstAssigneeUserGroupTitle.addAll((StringList)stringListCheck);
            }else {
                lstAssigneeUserGroupTitle.addAll(Utilities.getMultiValueList((String)info.get(Constants.ASSIGNEE_USERS_GROUP_TITLE_S)));
            }
        }
        info.put("assigneeUsersGroupTitle", lstAssigneeUserGroupTitle);
        
        // userGroup URI
        StringList lstAssigneeUserGroupUri = new StringList();
        // Group URIs are merged the same way and stored under the fixed key assigneeUsersGroupUri.
        if( info.get(Constants.JSON_TO_DB.get("assigneeUsersGroupUri")) != null) {
            Object stringListCheck     = info.get(Constants.JSON_TO_DB.get("assigneeUsersGroupUri"));     
            if(stringListCheck instanceof StringList){

                lstAssigneeUserGroupUri.addAll((StringList)stringListCheck);
            }else {
                lstAssigneeUserGroupUri.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("assigneeUsersGroupUri"))));
            }
        }
        if( info.get(Constants.ASSIGNEE_USERS_GROUP_URI_S) != null) {
            Object stringListCheck     = info.get(Constants.ASSIGNEE_USERS_GROUP_URI_S);     
            if(stringListCheck instanceof StringList){

                lstAssigneeUserGroupUri.addAll((StringList)stringListCheck);
            }else {
                lstAssigneeUserGroupUri.addAll(Utilities.getMultiValueList((String)info.get(Constants.ASSIGNEE_USERS_GROUP_URI_S)));
            }
        }
        info.put("assigneeUsersGroupUri", lstAssigneeUserGroupUri);  
        
        String keyContributorUsers          = Constants.JSON_TO_DB.get("contributorUsers");
        String keyContributorLastNames   	= Constants.JSON_TO_DB.get("contributorLastNames");
        String keyContributorFirstNames 	= Constants.JSON_TO_DB.get("contributorFirstNames");

        // Contributor users and their first and last names each follow the keep-or-split rule.
        if(!"".equals(keyContributorUsers)) {
            Object stringListCheck     = info.get(keyContributorUsers);    
            if(stringListCheck instanceof StringList){

                info.put(keyContributorUsers, stringListCheck);
            }else{
                info.put(keyContributorUsers, Utilities.getMultiValueList((String)stringListCheck));
            }            
         }
        if(!"".equals(keyContributorFirstNames)) {
            Object stringListCheck     = info.get(keyContributorFirstNames);    
            if(stringListCheck instanceof StringList){

                info.put(keyContributorFirstNames, stringListCheck);
            }else{
                info.put(keyContributorFirstNames, Utilities.getMultiValueList((String)stringListCheck));
            }            
         }
        if(!"".equals(keyContributorLastNames)) {
            Object stringListCheck     = info.get(keyContributorLastNames);    
            if(stringListCheck instanceof StringList){

                info.put(keyContributorLastNames, stringListCheck);
            }else{
                info.put(keyContributorLastNames, Utilities.getMultiValueList((String)stringListCheck));
            }            
         }
        
        
        String keyInformedUsers 			= Constants.JSON_TO_DB.get("informedUsers");
        String keyInformedLastNames 		= Constants.JSON_TO_DB.get("informedLastNames");
        String keyInformedFirstNames 		= Constants.JSON_TO_DB.get("informedFirstNames");

        // Informed fields are converted only when a value is present. An absent field stays absent
        // instead of being stored as the result of splitting null.
        if (info.get(keyInformedUsers) != null) {  
            Object stringListCheck     = info.get(keyInformedUsers);    
            if(stringListCheck instanceof StringList){

                info.put(keyInformedUsers, stringListCheck);
            }else{
                info.put(keyInformedUsers, Utilities.getMultiValueList((String)info.get(keyInformedUsers)));
            } 
        }
        if (info.get(keyInformedLastNames) != null) {  
            Object stringListCheck     = info.get(keyInformedLastNames);    
            if(stringListCheck instanceof StringList){

                info.put(keyInformedLastNames, stringListCheck);
            }else{
                info.put(keyInformedLastNames, Utilities.getMultiValueList((String)info.get(keyInformedLastNames)));
            } 
        }
        if (info.get(keyInformedFirstNames) != null) {  
            Object stringListCheck     = info.get(keyInformedFirstNames);    
            if(stringListCheck instanceof StringList){

                info.put(keyInformedFirstNames, stringListCheck);
            }else{
                info.put(keyInformedFirstNames, Utilities.getMultiValueList((String)info.get(keyInformedFirstNames)));
            } 
        }       
        
        // userGroup
        StringList lstInformedUserGroup = new StringList();
        // Informed groups merge the JSON_TO_DB select and INFORMED_USERS_GROUP_S, in that order
        // and without removing duplicates.
        if (info.get(Constants.JSON_TO_DB.get("informedUsersGroup")) != null) {
            Object stringListCheck     = info.get(Constants.JSON_TO_DB.get("informedUsersGroup"));     
            if(stringListCheck instanceof StringList){

                lstInformedUserGroup.addAll((StringList)stringListCheck);
            }else {
                lstInformedUserGroup.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("informedUsersGroup"))));
            }
        }
        if( info.get(Constants.INFORMED_USERS_GROUP_S) != null) {
            Object stringListCheck     = info.get(Constants.INFORMED_USERS_GROUP_S); 
            if(stringListCheck instanceof StringList){

                lstInformedUserGroup.addAll((StringList)stringListCheck);
            }else {
                lstInformedUserGroup.addAll(Utilities.getMultiValueList((String)info.get(Constants.INFORMED_USERS_GROUP_S)));
            }
        }    
        info.put("informedUsersGroup", lstInformedUserGroup);
        
        // userGroup title
        StringList lstInformedUserGroupTitle = new StringList();
        // Informed group titles are merged from their two sources in the same order as the groups.
        if (info.get(Constants.JSON_TO_DB.get("informedUsersGroupTitle")) != null) {
            Object stringListCheck     = info.get(Constants.JSON_TO_DB.get("informedUsersGroupTitle"));     
            if(stringListCheck instanceof StringList){

                lstInformedUserGroupTitle.addAll((StringList)stringListCheck);
            }else {
                lstInformedUserGroupTitle.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("informedUsersGroupTitle"))));
            }
        }
        if( info.get(Constants.INFORMED_USERS_GROUP_TITLE_S) != null) {
            Object stringListCheck     = info.get(Constants.INFORMED_USERS_GROUP_TITLE_S); 
            if(stringListCheck instanceof StringList){

                lstInformedUserGroupTitle.addAll((StringList)stringListCheck);
            }else {
                lstInformedUserGroupTitle.addAll(Utilities.getMultiValueList((String)info.get(Constants.INFORMED_USERS_GROUP_TITLE_S)));
            }
        }    
        info.put("informedUsersGroupTitle", lstInformedUserGroupTitle);
        
        // userGroup URI
        StringList lstInformedUserGroupUri = new StringList();
        // Informed group URIs are merged the same way and stored under informedUsersGroupUri.
        if (info.get(Constants.JSON_TO_DB.get("informedUsersGroupUri")) != null) {
            Object stringListCheck     = info.get(Constants.JSON_TO_DB.get("informedUsersGroupUri"));     
            if(stringListCheck instanceof StringList){

                lstInformedUserGroupUri.addAll((StringList)stringListCheck);
            }else {
                lstInformedUserGroupUri.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("informedUsersGroupUri"))));
            }
        }
        if( info.get(Constants.INFORMED_USERS_GROUP_URI_S) != null) {
            Object stringListCheck     = info.get(Constants.INFORMED_USERS_GROUP_URI_S); 
            if(stringListCheck instanceof StringList){

                lstInformedUserGroupUri.addAll((StringList)stringListCheck);
            }else {
                lstInformedUserGroupUri.addAll(Utilities.getMultiValueList((String)info.get(Constants.INFORMED_USERS_GROUP_URI_S)));
            }
        }    
        info.put("informedUsersGroupUri", lstInformedUserGroupUri);
        
        String keyClassification = Constants.JSON_TO_DB.get("classification");
        if (!"".equals(keyClassification) || keyClassification != null) {
            // Classification is handled with the same keep-or-split rule as the fields above.
            Object stringListCheck     = info.get(keyClassification);
            if(stringListCheck instanceof StringList){

                info.put(keyClassification, stringListCheck);
            }else{
                info.put(keyClassification,Utilities.getMultiValueList((String)stringListCheck));
            }
        }      
    }
    
    
    /**
     * Normalises every row from getIssues in place and returns the same list. Besides splitting
     * multi-valued fields, it opens each issue to add allowedClosureTypes and completionType. Most
     * fields here are cast straight to String with no StringList check, so these selects must
     * return single strings on this path.
     */
    private List<Map<String, Object>> extractMultiValueList(Context context, MapList mlIssues,  StringList multiVal) {

        // A null list is treated as empty. The loop is then skipped and null is returned.
        int size = mlIssues != null ? mlIssues.size() : 0;
        for (int iLoop = 0; iLoop < size; iLoop++) {
            Map<String, Object> info = (Map<String, Object>) mlIssues.get(iLoop);
            // The physical id must be among the selects, because the Issue below is opened by it.
            // JSON_TO_DB supplies the key.
            String strIssueId = (String) info.get(Constants.JSON_TO_DB.get("physicalId"));
            StringList slAllowedClosure = new StringList();
            
            
            // Closure details need the modeler issue. Any failure is printed and the loop goes on,
            // so the row may lack allowedClosureTypes or completionType.
            try {
            	Issue oIssue = new Issue(context,strIssueId);
            	// Collects the interface name of every closure the issue allows. The result is an
            	// empty list when none are allowed.
            	oIssue.getModelerIssue().getAllowedIssueClosure(context).forEach(closure-> slAllowedClosure.add(closure.getInterfaceName()));
            	info.put("allowedClosureTypes", slAllowedClosure);
            	boolean isResolvedClosure =  oIssue.getModelerIssue().isResolvedClosure();
            	boolean isCancelledClosure =  oIssue.getModelerIssue().isCancelledClosure();
            	// Resolved is checked first, then Cancelled, and Open is used when neither is set.
            	// For example, an issue reporting both resolved and cancelled is labelled
            	// Resolved.
            	if(isResolvedClosure ) {
            		info.put("completionType", "Resolved");
            	}else if(isCancelledClosure) {
            		info.put("completionType", "Cancelled");
            	}else {
            		info.put("completionType", "Open");
            	}
            	
            } catch (Exception e) {
				e.printStackTrace();
			}
            
            // Custom multival attributes noted in getIssues are split here, each under its
            // attribute[path] key.
            if (multiVal.size()>0) {
            	for (int i =0; i< multiVal.size(); i++) {
                	 info.put(multiVal.get(i), Utilities.getMultiValueList((String) info.get(multiVal.get(i))));
                }
            }
            
            //Multi Valued Attributes
            String keyReportedAgainstIds          = Constants.JSON_TO_DB.get("reportedAgainstIds");
            String keyReportedAgainstTypes        = Constants.JSON_TO_DB.get("reportedAgainstTypes");
            String keyReportedAgainstNames        = Constants.JSON_TO_DB.get("reportedAgainstNames");
            String keyReportedAgainstTitles       = Constants.JSON_TO_DB.get("reportedAgainstTitles");
            String keyReportedAgainstRevisions    = Constants.JSON_TO_DB.get("reportedAgainstRevisions");
            String keyReportedAgainstXPositions   = Constants.JSON_TO_DB.get("reportedAgainstXPositions");
            String keyReportedAgainstYPositions   = Constants.JSON_TO_DB.get("reportedAgainstYPositions");
            String keyReportedAgainstZPositions   = Constants.JSON_TO_DB.get("reportedAgainstZPositions");
            
            
            // Each reported-against value is split without a presence check. A missing value is
            // passed as null, and whatever getMultiValueList returns is stored.
            info.put(keyReportedAgainstIds, Utilities.getMultiValueList((String)info.get(keyReportedAgainstIds)));
            info.put(keyReportedAgainstTypes, Utilities.getMultiValueList((String)info.get(keyReportedAgainstTypes)));
            info.put(keyReportedAgainstNames, Utilities.getMultiValueList((String)info.get(keyReportedAgainstNames)));
            info.put(keyReportedAgainstTitles, Utilities.getMultiValueList((String)info.get(keyReportedAgainstTitles)));
            info.put(keyReportedAgainstRevisions, Utilities.getMultiValueList((String)info.get(keyReportedAgainstRevisions)));
            info.put(keyReportedAgainstXPositions, Utilities.getMultiValueList((String)info.get(keyReportedAgainstXPositions)));
            info.put(keyReportedAgainstYPositions, Utilities.getMultiValueList((String)info.get(keyReportedAgainstYPositions)));
            info.put(keyReportedAgainstZPositions, Utilities.getMultiValueList((String)info.get(keyReportedAgainstZPositions)));
            
            String keyResolvedByIds      	      = Constants.JSON_TO_DB.get("resolvedByIds");
            String keyResolvedByTypes    	      = Constants.JSON_TO_DB.get("resolvedByTypes");
            String keyResolvedByNames    	      = Constants.JSON_TO_DB.get("resolvedByNames");
            String keyResolvedByTitles   	      = Constants.JSON_TO_DB.get("resolvedByTitles");
            String keyResolvedByRevisions	      = Constants.JSON_TO_DB.get("resolvedByRevisions");
            
            // Resolved-by fields are split in place the same way, one database key each.
            info.put(keyResolvedByIds,Utilities.getMultiValueList((String)info.get(keyResolvedByIds)));
            info.put(keyResolvedByTypes,Utilities.getMultiValueList((String)info.get(keyResolvedByTypes)));
            info.put(keyResolvedByNames,Utilities.getMultiValueList((String)info.get(keyResolvedByNames)));
            info.put(keyResolvedByTitles,Utilities.getMultiValueList((String)info.get(keyResolvedByTitles)));
            info.put(keyResolvedByRevisions,Utilities.getMultiValueList((String)info.get(keyResolvedByRevisions)));
            
            
            String keyContextIds          = Constants.JSON_TO_DB.get("contextIds");
            String keyContextTypes        = Constants.JSON_TO_DB.get("contextTypes");
            String keyContextNames        = Constants.JSON_TO_DB.get("contextNames");
            String keyContextTitles       = Constants.JSON_TO_DB.get("contextTitles");
            String keyContextRevisions    = Constants.JSON_TO_DB.get("contextRevisions");
            
            // Context fields are split in place, with no StringList check.
            info.put(keyContextIds, Utilities.getMultiValueList((String)info.get(keyContextIds)));
            info.put(keyContextTypes, Utilities.getMultiValueList((String)info.get(keyContextTypes)));
            info.put(keyContextNames, Utilities.getMultiValueList((String)info.get(keyContextNames)));
            info.put(keyContextTitles, Utilities.getMultiValueList((String)info.get(keyContextTitles)));
            info.put(keyContextRevisions, Utilities.getMultiValueList((String)info.get(keyContextRevisions)));
            
            // Co-owners still get the StringList check and are always stored under the literal key
            // coOwners.
            StringList lstCoOwner = new StringList();
            if( info.get(Constants.JSON_TO_DB.get("coOwners")) != null) {
                Object stringListCheck        = info.get(Constants.JSON_TO_DB.get("coOwners"));
                if(stringListCheck instanceof StringList){

                    lstCoOwner.addAll((StringList)stringListCheck);
                }else {
                    lstCoOwner.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("coOwners"))));
                }
            }
            info.put("coOwners", lstCoOwner); 
            
            String keyAssigneeUsers      = Constants.JSON_TO_DB.get("assigneeUsers");
            String keyAssigneeLastNames      = Constants.JSON_TO_DB.get("assigneeLastNames");
            String keyAssigneeFirstNames    = Constants.JSON_TO_DB.get("assigneeFirstNames");
            
            // Assignee names are split in place, under their database keys.
            info.put(keyAssigneeUsers, Utilities.getMultiValueList((String)info.get(keyAssigneeUsers)));
            info.put(keyAssigneeLastNames, Utilities.getMultiValueList((String)info.get(keyAssigneeLastNames)));
            info.put(keyAssigneeFirstNames, Utilities.getMultiValueList((String)info.get(keyAssigneeFirstNames)));
            
            // userGroup
            StringList lstAssigneeUserGroup = new StringList();
            // Assignee groups merge two sources in a fixed order and keep duplicates. Unlike the
            // per-issue variant, both values are cast to String here.
            if( info.get(Constants.JSON_TO_DB.get("assigneeUsersGroup")) != null) {
                lstAssigneeUserGroup.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("assigneeUsersGroup"))));
            }
            if( info.get(Constants.ASSIGNEE_USERS_GROUP_S) != null) {
                lstAssigneeUserGroup.addAll(Utilities.getMultiValueList((String)info.get(Constants.ASSIGNEE_USERS_GROUP_S)));
            }     
            info.put("assigneeUsersGroup", lstAssigneeUserGroup);
            
            // persons reached through an assigned user group
            StringList lstAssigneeFromUserGroup = new StringList();
            // The JSON_TO_DB value is merged with the literal path from Technical Assignee through
            // Group and Group Member to Person names, and stored under assigneeFromUsersGroup.
            if( info.get(Constants.JSON_TO_DB.get("assigneeFromUsersGroup")) != null) {
            	lstAssigneeFromUserGroup.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("assigneeFromUsersGroup"))));
            }
            if( info.get("from[Technical Assignee].to[Group].from[Group Member].to[Person].name") != null) {
            	lstAssigneeFromUserGroup.addAll(Utilities.getMultiValueList((String)info.get("from[Technical Assignee].to[Group].from[Group Member].to[Person].name")));
            }     
            info.put("assigneeFromUsersGroup", lstAssigneeFromUserGroup);
            
            // userGroup title
            StringList lstAssigneeUserGroupTitle = new StringList();
            // Assignee group titles are merged from their two sources, in the same order as the
            // groups.
            if( info.get(Constants.JSON_TO_DB.get("assigneeUsersGroupTitle")) != null) {
            	lstAssigneeUserGroupTitle.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("assigneeUsersGroupTitle"))));
            }
            if( info.get(Constants.ASSIGNEE_USERS_GROUP_TITLE_S) != null) {
                lstAssigneeUserGroupTitle.addAll(Utilities.getMultiValueList((String)info.get(Constants.ASSIGNEE_USERS_GROUP_TITLE_S)));
            }     
            info.put("assigneeUsersGroupTitle", lstAssigneeUserGroupTitle);
            
            // userGroup URI
            StringList lstAssigneeUserGroupUri = new StringList();
            // Assignee group URIs are merged the same way.
            if( info.get(Constants.JSON_TO_DB.get("assigneeUsersGroupUri")) != null) {
            	lstAssigneeUserGroupUri.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("assigneeUsersGroupUri"))));
            }
            if( info.get(Constants.ASSIGNEE_USERS_GROUP_URI_S) != null) {
            	lstAssigneeUserGroupUri.addAll(Utilities.getMultiValueList((String)info.get(Constants.ASSIGNEE_USERS_GROUP_URI_S)));
            }     
            info.put("assigneeUsersGroupUri", lstAssigneeUserGroupUri);
            
            String keyInformedUsers 			= Constants.JSON_TO_DB.get("informedUsers");
            String keyInformedLastNames 		= Constants.JSON_TO_DB.get("informedLastNames");
            String keyInformedFirstNames 		= Constants.JSON_TO_DB.get("informedFirstNames");
            
            // Informed names are split without a presence check, unlike the per-issue variant,
            // which skips absent ones.
            info.put(keyInformedUsers, Utilities.getMultiValueList((String)info.get(keyInformedUsers)));
            info.put(keyInformedLastNames, Utilities.getMultiValueList((String)info.get(keyInformedLastNames)));
            info.put(keyInformedFirstNames, Utilities.getMultiValueList((String)info.get(keyInformedFirstNames)));
            
         // userGroup
            StringList lstInformedUserGroup = new StringList();
            // Informed groups, titles and URIs below each merge two sources in a fixed order into
            // new lists under fixed JSON names.
            if (info.get(Constants.JSON_TO_DB.get("informedUsersGroup")) != null) {
            	lstInformedUserGroup.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("informedUsersGroup"))));
            }
            if( info.get(Constants.INFORMED_USERS_GROUP_S) != null) {
            	lstInformedUserGroup.addAll(Utilities.getMultiValueList((String)info.get(Constants.INFORMED_USERS_GROUP_S)));
            }    
            info.put("informedUsersGroup", lstInformedUserGroup);
            
            // userGroup title
            StringList lstInformedUserGroupTitle = new StringList();
            if (info.get(Constants.JSON_TO_DB.get("informedUsersGroupTitle")) != null) {
            	lstInformedUserGroupTitle.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("informedUsersGroupTitle"))));
            }
            if( info.get(Constants.INFORMED_USERS_GROUP_TITLE_S) != null) {
            	lstInformedUserGroupTitle.addAll(Utilities.getMultiValueList((String)info.get(Constants.INFORMED_USERS_GROUP_TITLE_S)));
            }    
            info.put("informedUsersGroupTitle", lstInformedUserGroupTitle);
            
            // userGroup URI
            StringList lstInformedUserGroupUri = new StringList();
            if (info.get(Constants.JSON_TO_DB.get("informedUsersGroupUri")) != null) {
            	lstInformedUserGroupUri.addAll(Utilities.getMultiValueList((String)info.get(Constants.JSON_TO_DB.get("informedUsersGroupUri"))));
            }
            if( info.get(Constants.INFORMED_USERS_GROUP_URI_S) != null) {
            	lstInformedUserGroupUri.addAll(Utilities.getMultiValueList((String)info.get(Constants.INFORMED_USERS_GROUP_URI_S)));
            }    
            info.put("informedUsersGroupUri", lstInformedUserGroupUri);
            
            
            String keyContributorUsers          = Constants.JSON_TO_DB.get("contributorUsers");
            String keyContributorLastNames   	= Constants.JSON_TO_DB.get("contributorLastNames");
            String keyContributorFirstNames 	= Constants.JSON_TO_DB.get("contributorFirstNames");
            
            // Contributor fields are split in place, with no StringList check.
            info.put(keyContributorUsers, Utilities.getMultiValueList((String)info.get(keyContributorUsers)));
            info.put(keyContributorLastNames, Utilities.getMultiValueList((String)info.get(keyContributorLastNames)));
            info.put(keyContributorFirstNames, Utilities.getMultiValueList((String)info.get(keyContributorFirstNames)));
            
            
            
            String keyClassification = Constants.JSON_TO_DB.get("classification");
            if (!"".equals(keyClassification) || keyClassification != null) {
                Object stringListCheck     = info.get(keyClassification);
                // Classification keeps the StringList check on this path as well.
                if(stringListCheck instanceof StringList){

                    info.put(keyClassification, stringListCheck);
                }else{
                    info.put(keyClassification,Utilities.getMultiValueList((String)stringListCheck));
                }
            }
        }
        // The same MapList object is returned, used as a List of maps, now holding the normalised
        // rows.
        return mlIssues;

    }


    /**
     * Maps five symbolic Issue policy states to their labels in the session language: Create,
     * Assign, Active, Review and Closed. The symbolic names are the keys, and the HashMap carries
     * no order, so callers look labels up by name.
     */
    public Map getIssueMaturityGraph(Context context) throws Exception {
        Map<String, String> map = new HashMap<String, String>();

        String languageStr = context.getSession().getLanguage();
         
        // Resolves the schema policy name that the resource bundle lookup needs.
        String strPolicyIssue = PropertyUtil.getSchemaProperty(context, "policy_Issue");
         
        StringList symbolicStates = new StringList();
        symbolicStates.add("Create");
        symbolicStates.add("Assign");
        symbolicStates.add("Active");
        symbolicStates.add("Review");
        symbolicStates.add("Closed");
        for (int i = 0; i < symbolicStates.size(); i++) {
            String sState = symbolicStates.get(i);
            // Each label is looked up separately, using the policy, the symbolic state name and
            // the session language.
            String sLabel = EnoviaResourceBundle.getStateI18NString(context, strPolicyIssue, sState, languageStr);
            map.put(sState, sLabel);
             
        }
        return map;
    }
    
    
    
    /**
     * Does the same as getIssueMaturityGraph for the template policy, with two states, PRIVATE and
     * RELEASED, each mapped to its label.
     */
    public Map getTemplateMaturityGraph(Context context) throws Exception {
        Map<String, String> map = new HashMap<String, String>();

        String languageStr = context.getSession().getLanguage();
         
        String strPolicyIssueTemplate = PropertyUtil.getSchemaProperty(context, "policy_IssueTemplate");
         
        StringList symbolicStates = new StringList();
        symbolicStates.add("PRIVATE");
        symbolicStates.add("RELEASED");
        for (int i = 0; i < symbolicStates.size(); i++) {
            String sState = symbolicStates.get(i);
            String sLabel = EnoviaResourceBundle.getStateI18NString(context, strPolicyIssueTemplate, sState, languageStr);
            map.put(sState, sLabel);
             
        }
        return map;
    }
    
    /**
     * Browses issues through an index query, a real-time query, or both, as chosen by
     * params.indexed, then merges the results. The real-time copy replaces the indexed copy for
     * the same physical id, and real-time issues missing from the index are appended afterwards.
     * Expects the map built by processJsonParam, in which indexed, closed and selectedContext are
     * always set.
     */
    public JsonArrayBuilder getAllIssues(final Context context, Map<String, Object> params) throws Exception {
        final JsonArrayBuilder arrayBuilder  =  _builderFactory.createArrayBuilder();
        
        final IXIssueServices servicesFactory = XIssueFactory.createIssueFactory();
        IXIssueQueryParameters indexParams = null;
        IXIssueQueryParameters realtimeParams = null;
        
        Date timeStamp = null;
        final List<IssueBrowserMap> allIssues = new ArrayList<>();
        final Map<String, IXBrowseIssue> allRealtimeIssues = new HashMap<String, IXBrowseIssue>();
        
        // index runs only the index query and realtime only the real-time one. Any other value,
        // such as both, builds parameters for both queries.
        if(params.get("indexed").toString().equals("index")){
            indexParams = getIndexQueryParam(context,params);
        }else if(params.get("indexed").toString().equals("realtime")){
            realtimeParams = getRealTimeQueryParam(context,params);
        }else{
            indexParams = getIndexQueryParam(context,params);
            realtimeParams = getRealTimeQueryParam(context,params);
        }
        
        IXIssueQuery myIndexQuery = null;
        if(null != indexParams){
            myIndexQuery = servicesFactory.createIssueQuery(context, indexParams);
            // getLastIndexedDate is scaled by 1000 to milliseconds for Date, so 1,000 becomes
            // 1,000,000 ms. The result is used as the real-time cut-off below.
            timeStamp = new Date(myIndexQuery.getLastIndexedDate()*1000L);
        }
        
        // String.valueOf turns a null selectedContext into the text null, which has length 4. So
        // the real-time query runs only when the value is an empty string.
        String context_objectid = String.valueOf(params.get("selectedContext"));

        // Real-time results are gathered only without a selected context. With one, only the index
        // results, filtered by that context, are used.
        if(null != realtimeParams && context_objectid.length() <= 0) {  
            
            if(null != timeStamp) {
                // Limits the real-time query to issues modified after the last indexing. Without
                // an index query there is no cut-off.
                realtimeParams.addWhereDateClause(XIssueWhereDateClauses.MODIFIEDAFTER, timeStamp);
            }
            
            final IXIssueQuery myRealtimeQuery = servicesFactory.createIssueQuery(context, realtimeParams);
            
            // Pages are numbered from 1 to getNumberOfPages inclusive. Results are keyed by
            // physical id, so an issue seen twice keeps the copy from its later page.
            for (int i = 1; i <= myRealtimeQuery.getNumberOfPages(); i++) {
                final List<IXBrowseIssue> pageIssues = myRealtimeQuery.getPageContent(context, i);
                
                pageIssues.forEach(issue -> {
                    final String current = issue.getCurrent();
                    System.out.println(current);
                    allRealtimeIssues.put(issue.getPhysicalId(), issue);
                });
            }
        }
        
        if(null != myIndexQuery) {
            for (int i = 1; i <= myIndexQuery.getNumberOfPages(); i++) {
                final List<IXBrowseIssue> pageIssues = myIndexQuery.getPageContent(context, i);
                pageIssues.forEach(issue -> {
                    
                    // An indexed issue also found in real time is replaced by the real-time copy.
                    // The exception is when closed issues are excluded and its real-time state is
                    // closed, in which case it is dropped. Either way it is removed from the
                    // real-time map, so the final step does not add it again.
                    if(!allRealtimeIssues.isEmpty() && allRealtimeIssues.containsKey(issue.getPhysicalId())) {
                        
                        final String current = allRealtimeIssues.get(issue.getPhysicalId()).getCurrent();
                        
                        if((Boolean) params.get("closed") == false && "closed".equalsIgnoreCase(current)) {
                            allRealtimeIssues.remove(issue.getPhysicalId());
                        }else {
                            // IssueBrowserMap is given true only for entries taken from the index,
                            // and false for real-time copies.
                            allIssues.add(new IssueBrowserMap(allRealtimeIssues.get(issue.getPhysicalId()),false));
                            allRealtimeIssues.remove(issue.getPhysicalId());
                        }
                    }else {
                        // With no real-time match, the indexed entry is kept as it is. Its state
                        // is not rechecked here.
                        allIssues.add(new IssueBrowserMap(issue,true));
                    }
                });
            }
        }
        
        // Real-time issues not found in the index are appended in HashMap order. Closed ones,
        // compared without regard to case, are added only when closed issues were requested.
        if(!allRealtimeIssues.isEmpty()) {
            allRealtimeIssues.forEach((Id, miscIssue) -> {
                final String current = miscIssue.getCurrent();
                if((Boolean) params.get("closed") == true) {
                    allIssues.add(new IssueBrowserMap(miscIssue,false));
                }else if(! "closed".equalsIgnoreCase(current)) {
                    allIssues.add(new IssueBrowserMap(miscIssue,false));
                }
            });
        }
        
        // Every entry is rendered with the same params, so the output option chosen in
        // processJsonParam applies to the whole array.
        for (IssueBrowserMap entry : allIssues) {
            arrayBuilder.add(entry.getIssue(context, params));
        }
        
        return arrayBuilder;
    }

    /**
     * Turns request flags and an optional JSON body into the parameter map read by getAllIssues
     * and both query builders. Flags map to fixed keys, for example bExcludeImpactedItem to
     * affectedItem and bRelatedContext to context. Without a body, indexed is set to both and
     * output to default.
     */
    public Map<String, Object> processJsonParam(boolean bOwner, boolean bAssignee, boolean bReported, boolean bResponsible, boolean bContributor, boolean bClosed,  boolean onlyIds, String queryStr, boolean bExcludeImpactedItem, boolean bExcludeBeingResolved, boolean bRelatedContext, String selectedContext, JsonObject jsonParam) {
        Map<String, Object> returnMap = new HashMap<String, Object>();
        returnMap.put("owned", bOwner);
        returnMap.put("assigned", bAssignee);
        returnMap.put("reported", bReported);
        returnMap.put("responsible", bResponsible);
        returnMap.put("contributed", bContributor);
        returnMap.put("closed", bClosed);
        returnMap.put("affectedItem", bExcludeImpactedItem);
        returnMap.put("resolvedItem", bExcludeBeingResolved);
        returnMap.put("context", bRelatedContext);
        returnMap.put("selectedContext", selectedContext);
        returnMap.put("onlyids", onlyIds);
        if(null != jsonParam) {
            
            // Each physicalIds element must be a JSON string, since getString throws for any other
            // value type.
            if(jsonParam.containsKey("physicalIds")) {
                ArrayList<String> physicalIds = new ArrayList();
                JsonArray jsonArray = jsonParam.getJsonArray("physicalIds");
                for(int i=0;i <jsonArray.size(); i++) {
                    physicalIds.add(jsonArray.getString(i));
                }
                returnMap.put("physicalIds", physicalIds);
            }
            
            
            
            // indexed true gives index, false gives realtime, and an absent key gives both.
            // getAllIssues reads both as a request to run both queries.
            if(jsonParam.containsKey("indexed")) {
                if(jsonParam.getBoolean("indexed")) {
                    returnMap.put("indexed", "index");
                }else {
                    returnMap.put("indexed", "realtime");
                }
            }else {
                returnMap.put("indexed", "both");
            }
            // Each attribute entry may carry a predicate, passed unchanged to the index query, and
            // a selectable, wrapped for the real-time query. For example, selectable X becomes
            // attribute[X]. Empty lists are not stored, so the builders skip them.
            if(jsonParam.containsKey("attribute")) {

                ArrayList<String> predicate = new ArrayList();
                ArrayList<String> selectable = new ArrayList();
                JsonArray jsonArray = jsonParam.getJsonArray("attribute");
                for(int i=0;i <jsonArray.size(); i++) {
                    JsonObject attributeDetails = jsonArray.getJsonObject(i);
                    if(attributeDetails.containsKey("predicate")) {
                        predicate.add(attributeDetails.getString("predicate"));
                    }
                    if(attributeDetails.containsKey("selectable")) {
                        selectable.add("attribute["+attributeDetails.getString("selectable")+"]");
                    }
                }
                if(!predicate.isEmpty()) {
                    returnMap.put("predicate", predicate);
                }
                if(!selectable.isEmpty()) {
                    returnMap.put("selectable", selectable);
                }
            }
            
            // output starts as default, and only the exact values 3d and attribute replace it. Any
            // other value keeps default.
            returnMap.put("output", "default");
            if(jsonParam.containsKey("output")) {
                String output = jsonParam.getString("output");
                if(output.equals("3d")) {
                    returnMap.put("output", "3d");
                }
                if(output.equals("attribute")) {
                    returnMap.put("output", "attribute");
                }
            }
            
            
            
        }else {
            returnMap.put("indexed", "both");
            returnMap.put("output", "default");
        }
        return returnMap;
    }

    /**
     * Builds INDEX query parameters from the map. owned adds both the OWNER and COOWNER roles, and
     * closed adds INACTIVE beside ACTIVE. reported and responsible both use the names from
     * getUsersOrganizationNames. The context filters apply only when selectedContext has text.
     */
    private IXIssueQueryParameters getIndexQueryParam(Context context, Map<String, Object> params) throws Exception {
        final IXIssueServices services = XIssueFactory.createIssueFactory();
        IXIssueQueryParameters query = services.createIssueQueryParameters();
        query.setSource(XIssueQuerySource.INDEX);
        
        
        if(params.containsKey("physicalIds")) {
            query.addPhysicalIds((List<String>) params.get("physicalIds"));
        }
        
        // Each flag is cast to Boolean and unboxed, so owned, assigned, contributed, closed,
        // reported, responsible and onlyids must be present. processJsonParam sets all of them.
        if((Boolean) params.get("owned") == true) {
            query.addRole(XIssueRoles.OWNER);
            query.addRole(XIssueRoles.COOWNER);
        }
        if((Boolean) params.get("assigned") == true) {
            query.addRole(XIssueRoles.ASSIGNEE);
        }
        if((Boolean) params.get("contributed") == true) {
            
            query.addRole(XIssueRoles.CONTRIBUTOR);
        }
        
        // Without closed, only ACTIVE issues come back from the index.
        if((Boolean) params.get("closed") == true) {
            
            query.addStatus(XIssueStatusClauses.INACTIVE);
            query.addStatus(XIssueStatusClauses.ACTIVE);
        }else {
            query.addStatus(XIssueStatusClauses.ACTIVE);
        }
        
        if((Boolean) params.get("reported") == true) {
            List<String> allUserOrganizations = new Organizations().getUsersOrganizationNames(context);
            query.setOrganizationsClause(allUserOrganizations);
        }
        
        if((Boolean) params.get("responsible") == true) {
            List<String> allResponsibleOrganizations = new Organizations().getUsersOrganizationNames(context);
            query.setResponsibleOrganizationsClause(allResponsibleOrganizations);
        }
        
        final String selectedContext = String.valueOf(params.get("selectedContext"));
        
        // A selected context narrows results to issues that use it as an affected item, a
        // resolution object or a context, for each flag that is set. All these filters share the
        // same one-element list.
        if(selectedContext.length() > 0) {
            final List<String> selectedContextList = new ArrayList<>();
            selectedContextList.add(selectedContext);
            
            if((Boolean) params.get("affectedItem") == true) {
                query.setFilteringObjectsForAffectedItems(selectedContextList);
            }
            
            if((Boolean) params.get("resolvedItem") == true) {
                query.setFilteringObjectsForResolution(selectedContextList);
            }
            
            if((Boolean) params.get("context") == true) {
                query.setFilteringObjectsForContexts(selectedContextList);
            }
        }
        
        // Index selectables come from IssueBrowserQuery. Predicates from the request are added as
        // extra out-of-scope selectables only when there are any.
        query.addSelectablesListForIndex(IssueBrowserQuery.indexSelectables());
        
        final ArrayList<String> predicates = new ArrayList<>();
        
        if(params.containsKey("predicate")) {
            predicates.addAll((ArrayList<String>) params.get("predicate"));
        }
        
        if(!predicates.isEmpty()) {
            query.addOutOfScopeSelectables(predicates);
        }
        
        // Without onlyids, the query also fetches complete affected items, context items,
        // resolution and resolved-by data. With onlyids, all four are turned off.
        if((Boolean) params.get("onlyids") == false) {
            
            query.setRetrieveCompleteAffectedItems(true);
            query.setRetrieveContextItem(true);
            query.setRetrieveResolution(true);
            query.setRetrieveResolvedBy(true);
        }else {
            query.setRetrieveCompleteAffectedItems(false);
            query.setRetrieveContextItem(false);
            query.setRetrieveResolution(false);
            query.setRetrieveResolvedBy(false);
        }
        
        return query;
    }
    
    /**
     * Builds REALTIME parameters with the same id, role and onlyids handling as the index builder.
     * It differs in three ways: organizations come from getOrganizationsNames, no selected-context
     * filters are set, and the request's selectable entries, not its predicates, become
     * out-of-scope selectables.
     */
    private IXIssueQueryParameters getRealTimeQueryParam(Context context, Map<String, Object> params) throws Exception {
        
        final IXIssueServices servicesFactory = XIssueFactory.createIssueFactory();
        IXIssueQueryParameters realtimeParams = servicesFactory.createIssueQueryParameters();
        realtimeParams.setSource(XIssueQuerySource.REALTIME);
        
        if(params.containsKey("physicalIds")) {
            realtimeParams.addPhysicalIds((List<String>) params.get("physicalIds"));
        }
        
        if((Boolean) params.get("owned") == true) {
            
            realtimeParams.addRole(XIssueRoles.OWNER);
            realtimeParams.addRole(XIssueRoles.COOWNER);
        }
        if((Boolean) params.get("assigned") == true) {
            
            realtimeParams.addRole(XIssueRoles.ASSIGNEE);
        }
        if((Boolean) params.get("contributed") == true) {
            
            realtimeParams.addRole(XIssueRoles.CONTRIBUTOR);
        }

        // Both branches add ACTIVE and INACTIVE, so the real-time query also returns closed
        // issues. getAllIssues then drops them by state when closed is false.
        if((Boolean) params.get("closed") == true) {
            
            realtimeParams.addStatus(XIssueStatusClauses.INACTIVE);
            realtimeParams.addStatus(XIssueStatusClauses.ACTIVE);  
        }else {
            realtimeParams.addStatus(XIssueStatusClauses.ACTIVE);
            realtimeParams.addStatus(XIssueStatusClauses.INACTIVE);
        }
        
        if((Boolean) params.get("reported") == true) {
            
            List<String> allUserOrganizations = new Organizations().getOrganizationsNames(context);
            realtimeParams.setOrganizationsClause(allUserOrganizations);
        }
        
        if((Boolean) params.get("responsible") == true) {
            List<String> allResponsibleOrganizations = new Organizations().getOrganizationsNames(context);
            realtimeParams.setResponsibleOrganizationsClause(allResponsibleOrganizations);
        }
        
        // Real-time selectables come from IssueBrowserQuery. The request's attribute selectables
        // are added after them.
        realtimeParams.addSelectablesListForRealTime(IssueBrowserQuery.realtimeSelectables());

        final ArrayList<String> predicates = new ArrayList<>();
        
        if(params.containsKey("selectable")) {
            predicates.addAll((ArrayList<String>) params.get("selectable"));
        }
        
        if(!predicates.isEmpty()) {
            realtimeParams.addOutOfScopeSelectables(predicates);
        }
        
        // The same four retrieval switches as the index query, set together by onlyids.
        if((Boolean) params.get("onlyids") == false) {
            
            realtimeParams.setRetrieveCompleteAffectedItems(true);
            realtimeParams.setRetrieveContextItem(true);
            realtimeParams.setRetrieveResolution(true);
            realtimeParams.setRetrieveResolvedBy(true);
        }else {
            realtimeParams.setRetrieveCompleteAffectedItems(false);
            realtimeParams.setRetrieveContextItem(false);
            realtimeParams.setRetrieveResolution(false);
            realtimeParams.setRetrieveResolvedBy(false);
        }
        
        return realtimeParams;
    }
}
