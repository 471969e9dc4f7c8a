/*
 * Wraps an issue business object as a DomainObject and pairs it with the issue modeler API. The
 * constructors do one of three things: load an existing issue by physical id, create a new issue
 * through modeler create parameters, or only obtain the change-common services that the settings
 * getters at the end use. Lifecycle methods move the object between states through the maturity
 * resource, through inherited promote and demote, or through modeler close and reopen calls whose
 * warnings and errors come back as localized strings. update applies a JSON-derived map of
 * attributes, customs, specialization values, related objects and people, and runs the people
 * updates only after every attribute write. The remaining methods read state names and
 * expressions, or forward membership and approval calls to the modeler issue.
 */
package com.lanvebex.issues.models;

import com.lanvebex.enovia.changecommon.factory.ChangeCommonFactory;
import com.lanvebex.enovia.changecommon.factory.ECMReportFactory;
import com.lanvebex.enovia.changecommon.interfaces.IChangeCommonServices;
import com.lanvebex.enovia.changecommon.interfaces.IECMError;
import com.lanvebex.enovia.changecommon.interfaces.IECMReport;
import com.lanvebex.enovia.changecommon.interfaces.IECMUserGroup;
import com.lanvebex.enovia.issue.factory.XIssueFactory;
import com.lanvebex.enovia.issue.modeler.IXIssue;
import com.lanvebex.enovia.issue.modeler.IXIssueClosureKind;
import com.lanvebex.enovia.issue.modeler.IXIssueCreateParameters;
import com.lanvebex.enovia.issue.service.IXIssueServices;
import com.lanvebex.issues.apis.Custom;
import com.lanvebex.issues.apis.Organizations;
import com.lanvebex.issues.apis.SpecializationType;
import com.lanvebex.issues.services.issues.SERPeople;
import com.lanvebex.issues.services.issues.SERRelated;
import com.lanvebex.issues.utils.Constants;
import com.lanvebex.issues.utils.God;
import com.lanvebex.issues.utils.Utilities;
import com.lanvebex.rest.service.lifecycle.MaturityResource;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PropertyUtil;
import com.matrixone.apps.domain.util.eMatrixDateFormat;
import com.matrixone.json.JSONArray;
import com.matrixone.json.JSONObject;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.db.State;
import matrix.db.StateList;
import matrix.util.StringList;

/**
 * Each instance keeps three optional modeler handles and a cached physical id, and which of them
 * are set depends on the constructor used, so callers must match the constructor to the methods
 * they plan to call.
 */
public class Issue extends DomainObject {

    private static final long serialVersionUID = 1L;
    /**
     * Set only by the load and create constructors; close, reopen, the organization branches of
     * update and every membership and approval method dereference it.
     */
    private IXIssue modelerIssue = null;
    /**
     * Set only by the load and create constructors; it performs the retrieval or creation and
     * later builds the closure kind in close.
     */
    private IXIssueServices modelerIssueServices = null;
    /**
     * Set only by the Issue(Context) constructor and read only by the three enablement getters at
     * the end of the class.
     */
    private IChangeCommonServices modelerCommonServices = null;

    // Logger
    private final Logger _logger = Logger.getLogger("com.lanvebex.issues.models");

    // Java date time formatter.
    protected SimpleDateFormat _mxDateFormat = new SimpleDateFormat(eMatrixDateFormat.getEMatrixDateFormat(),
            Locale.US);

    /**
     * Cached id returned by getPhysicalId and used as the target of related and people updates; it
     * stays empty for instances built with the no-argument or Issue(Context) constructors.
     */
    private String physicalId = "";

    /**
     * Default constructor
     */
    public Issue() {
    }

    /**
     * @param context the eMatrix <code>Context</code> object
     */
    public Issue(Context context, String physicalId) throws Exception {
        // Binding the DomainObject to the id must happen first, because the modeler retrieval
        // below receives this object and resolves the issue from it.
        super(physicalId);
        this.physicalId = physicalId;
        this.modelerIssueServices = XIssueFactory.createIssueFactory();
        this.modelerIssue = this.modelerIssueServices.retrieveIssueFromDatabase(context, this);
    }

    /**
     * Leaves the object unbound to any business object and modelerIssue null, so only the
     * enablement getters are usable on such an instance.
     */
    public Issue(Context context) throws Exception {
        this.modelerCommonServices = ChangeCommonFactory.createChangeCommonServiceFactory();
    }

    public Issue(Context context, String title, String type, String reportingOrganization, String responsibleOrganization)
            throws Exception {
        // An empty title is rejected before anything is written to the database, so no
        // half-created issue is left behind.
        if (title.isEmpty()) {
            throw new IllegalArgumentException("The title cannot be empty");
        }
        if (type == null) {
            // A null type falls back to the schema name registered for the symbolic name
            // type_Issue.
            type = PropertyUtil.getSchemaProperty(context, "type_Issue");
        }

        String defaultPolicy = getDefaultPolicy(context, type);
        String vault = context.getVault().toString();
        this.modelerIssueServices = XIssueFactory.createIssueFactory();
        IXIssueCreateParameters createParameters = this.modelerIssueServices.createIssueCreateParameters();

        createParameters.setType(type);
        createParameters.setReportingOrganization(reportingOrganization);
        createParameters.setResponsibleOrganization(responsibleOrganization);
        // The issue is persisted here; the next line rebinds this DomainObject to the new physical
        // id, which the Title and owner writes below need in order to act on the created object.
        this.modelerIssue = this.modelerIssueServices.createIssue(context, createParameters);
        this.setObjectId(this.modelerIssue.getPhysicalId());

        // Title and owner are not part of the create parameters, so they are written as a second
        // step on the already created object.
        this.setAttributeValue(context, "Title", title);
        this.setOwner(context, context.getUser());
        // The cached id is read back from the database rather than taken from the modeler, so it
        // matches what getInfo reports for the bound object.
        this.physicalId = getInfo(context, "physicalid");
    }

    public IXIssue getModelerIssue() {
        return this.modelerIssue;
    }

    /**
     * Sends one maturity change request for the id given in the JSON, not for this object's id,
     * and returns the state name that the maturity resource reports. For example,
     * {"physicalId":"X","state":"S"} becomes {"data":[{"physicalid":"X","tostate":"S"}]}.
     */
    public String changeMaturity(Context context, JsonObject json) throws Exception {
        JSONObject request = new JSONObject();
        JSONArray data = new JSONArray();

        // get values from parameters
        String physicalId = json.containsKey("physicalId") ? json.getString("physicalId") : "";
        String state = json.containsKey("state") ? json.getString("state") : "";

        JSONObject item = new JSONObject();
        // A missing key yields an empty string, and the field is then left out of the item; an
        // item with neither field is still sent.
        if (physicalId != null && physicalId.length() > 0 && !physicalId.isEmpty()) {
            item.put("physicalid", physicalId);
        }
        if (state != null && state.length() > 0 && !state.isEmpty()) {
            item.put("tostate", state);
        }
        data.put(item);
        request.put("data", data);

        String params = request.toString();
        JSONObject maturity = new MaturityResource().maturityChange_internal(context, params);

        JSONArray results = (JSONArray) maturity.get("results");
        JSONArray reports = (JSONArray) maturity.get("report");
        String current = "";
        // Only the first result is read; current stays empty when the results array is empty.
        if (results.length() > 0) {
            JSONObject result = results.getJSONObject(0);
            current = (result.contains("current")) ? result.getString("current") : "";
        }
        // The error check runs after current has been read, so an error in the first report throws
        // even when a state name was returned.
        if (reports.length() > 0) {
            JSONObject result = reports.getJSONObject(0);
            String error = (result.contains("error")) ? result.getString("error") : "";
            if (!error.isEmpty()) {
                throw new Exception(error);
            }
        }
        return current;
    }

    /**
     * Calls the inherited no-argument promote, then scans the state list and returns the first
     * state flagged as current, or an empty string if none is flagged.
     */
    public String promote(Context context, String type) throws Exception {
        promote(context);
        StateList states = this.getStates(context);
        for (Iterator iterator = states.iterator(); iterator.hasNext();) {
            State object = (State) iterator.next();
            if (object.isCurrent()) {
                return object.getName();
            }
        }
        return "";
    }

    /**
     * Mirrors promote: the inherited demote runs first, then the first state flagged as current is
     * returned, or an empty string if none is flagged.
     */
    public String demote(Context context, String type) throws Exception {
        demote(context);
        StateList states = this.getStates(context);
        for (Iterator iterator = states.iterator(); iterator.hasNext();) {
            State object = (State) iterator.next();
            if (object.isCurrent()) {
                return object.getName();
            }
        }
        return "";
    }

    /**
     * Writes only keys listed in Constants.JSON_INPUT_ATTRIBUTES, plus the nested custom and
     * specialization maps; other keys are skipped silently. With isClone true, a custom is written
     * only when its definition marks resetonclone as FALSE. canRemoteConnection controls whether
     * organization changes reach the modeler. Returns the cached physical id.
     */
    public String update(Context context, Map<String, ?> jsonRequest, boolean isClone, boolean canRemoteConnection)
            throws Exception {
        // Extract all the accepted JSON attribute names from the constants class
        List<String> attributesEnoviaNames = new ArrayList<>(Constants.JSON_INPUT_ATTRIBUTES);
        // This local copy of the cached id targets the related and people updates; it is empty
        // unless the object was loaded or created through a constructor that sets it.
        String physicalId = this.physicalId;
        String specializationType = getInfo(context, "type");
        String defaultType = PropertyUtil.getSchemaProperty(context, "type_Issue");
        // The base issue type counts as no specialization, so null is passed to the custom and
        // subtype attribute lookups below.
        if (specializationType.equalsIgnoreCase(defaultType)) {
            specializationType = null;
        }

        // continue with customs
        Custom customAttributes = new Custom(context);
        // Maps every custom attribute name to its definition map; the custom branch reads the
        // resetonclone entry from that definition.
        Map<String, ?> objectAllCustomsNames = customAttributes.getCustomAttributes(context);
        Set<String> objectAllCustomsNamesSet = objectAllCustomsNames.keySet();
        // Holds only the customs that apply to the specialization type; the specialization branch
        // falls back to this set when a name is not a subtype attribute.
        Set<String> objectSpecializedCustomsNamesSet = customAttributes.getCustomAttributes(context,
                new String[] { specializationType }).keySet();
        // The nested keys are added to a copy of the constant list, which is why the shared list
        // itself stays unchanged.
        attributesEnoviaNames.add("custom");

        // continue with specialisations
        SpecializationType specializations = new SpecializationType();
        specializations.setSpecializationType(context, specializationType);
        ArrayList<String> objectSpecializedAttributesNames = specializations
                .getSubTypeAllAttributesNames(specializationType);
        attributesEnoviaNames.add("specialization");

        // Instantiate all the needed classes to manage the SER objects
        Organizations organizations = new Organizations();
        SERRelated related = new SERRelated();
        SERPeople people = new SERPeople();
        // People changes are collected here and applied after the loop, so a people failure cannot
        // interrupt the attribute writes.
        List<JsonObjectBuilder> listOfPeopleObjects = new ArrayList<JsonObjectBuilder>();

        // iterate through all the json request attribute names
        for (Map.Entry<String, ?> entry : jsonRequest.entrySet()) {

            String jsonAttributeName = entry.getKey();

            // If the attribute is not in the constant list of attributes, skip this one
            if (!attributesEnoviaNames.contains(jsonAttributeName)) {
                continue;
            }

            // Treat the custom attributes separately from the regular ones
            switch (jsonAttributeName) {
            // The value under custom must be a map from attribute name to value; any other shape
            // fails on the cast.
            case "custom":

                @SuppressWarnings("unchecked")
                Map<String, Object> customAttributesMap = (Map<String, Object>) jsonRequest.get(jsonAttributeName);

                // Iterate through all the custom attributes
                for (Map.Entry<String, Object> customEntry : customAttributesMap.entrySet()) {
                    String customAttributeName = customEntry.getKey();

                    // Cut out the JSON attribute[ and ] characters of the custom attributes coming
                    if (customAttributeName.indexOf("attribute[") > -1) {
                        customAttributeName = customAttributeName.replace("attribute[", "").replace("]", "");
                    }

                    // continue only if the custom is stated as customized for the object
                    if (objectAllCustomsNamesSet.contains(customAttributeName)) {
                        // get the attribute definition
                        @SuppressWarnings("unchecked")
                        Map<String, String> customAttributeDefinition = (Map<String, String>) objectAllCustomsNames
                                .get(customAttributeName);

                        String resetOnClone = customAttributeDefinition.get("resetonclone");
                        // The comparison ignores case, so a resetonclone of false or FALSE lets
                        // the value be copied on clone, while any other value skips the write.
                        if (isClone && !resetOnClone.equalsIgnoreCase("FALSE")) {
                            continue;
                        }

                        // Grab the value to update
                        Object customAttributeValue = customEntry.getValue();

                        StringList customAttributeUpdateValue = null;

                        // If the custom is a string, convert to StringList
                        if (customAttributeValue instanceof String) {
                            String newAttributeValue = (String) customAttributeValue;
                            String[] list = newAttributeValue.split(",");
                            customAttributeUpdateValue = new StringList(list);
                        } else {
                            customAttributeUpdateValue = (StringList) customAttributeValue;
                        }

                        // Send a multi attribute update
                        AttributeList listAttributesToUpdate = new AttributeList();
                        AttributeType attribute = new AttributeType(customAttributeName);
                        listAttributesToUpdate.add(new Attribute(attribute, customAttributeUpdateValue));

                        // Update all custom attriutes
                        this.setAttributeValues(context, listAttributesToUpdate);
                    }
                }
                break;
            // Each name is stripped the same way as customs and matched first against the subtype
            // attributes, then against the specialization's customs; unmatched names are ignored.
            // Values must be strings.
            case "specialization":

                @SuppressWarnings("unchecked")
                Map<String, Object> specializationAttributesMap = (Map<String, Object>) jsonRequest
                        .get(jsonAttributeName);

                // Iterate through all the specialization attributes
                for (Map.Entry<String, Object> specializationEntry : specializationAttributesMap.entrySet()) {
                    String specializationAttributeName = specializationEntry.getKey();

                    // Cut out the JSON attribute[ and ] characters of the specialization attributes coming
                    if (specializationAttributeName.indexOf("attribute[") > -1) {
                        specializationAttributeName = specializationAttributeName.replace("attribute[", "").replace("]",
                                "");
                    }
                    if (objectSpecializedAttributesNames.contains(specializationAttributeName)) {
                        Object specializationAttributeValue = specializationEntry.getValue();
                        this.setAttributeValue(context, specializationAttributeName,
                                ((String) specializationAttributeValue).toString());
                    } else if (objectSpecializedCustomsNamesSet.contains(specializationAttributeName)) {
                        Object specializationAttributeValue = specializationEntry.getValue();
                        this.setAttributeValue(context, specializationAttributeName,
                                ((String) specializationAttributeValue).toString());
                    }
                }
                break;
            // Treats specific attributes managed by custom methods to set the value
            case "title":
                // The JSON title is written to the Title attribute, the same attribute the create
                // constructor sets.
                String value = (String) jsonRequest.get(jsonAttributeName);
                this.setAttributeValue(context, "Title", value);
                break;
            // The organization name is always resolved to an id, but the modeler write happens
            // only when canRemoteConnection is true.
            case "reportingOrganization":
                value = (String) jsonRequest.get(jsonAttributeName);
                String reportingOrgPid = organizations.getOrganizationId(context, value);
                if (canRemoteConnection) {
                    this.modelerIssue.setReportingOrganizationFromIdentifier(context, reportingOrgPid);
                }
                break;
            case "responsibleOrganization":
                value = (String) jsonRequest.get(jsonAttributeName);

                String responsibleOrgPId = organizations.getOrganizationId(context, value);
                if (canRemoteConnection) {
                    this.modelerIssue.setResponsibleOrganizationFromIdentifier(context, responsibleOrgPId);
                }
                break;
            case "description":
                value = (String) jsonRequest.get(jsonAttributeName);

                // The description is written through setDescription rather than through the
                // attribute map.
                this.setDescription(context, value);
                break;
            // For the four people keys, each JsonArray value is wrapped as {key: array} and queued
            // for after the loop; a value that is not a JsonArray is ignored.
            case "assignees":
            case "contributors":
            case "coOwners":
            case "informedUsers":

                if (jsonRequest.get(jsonAttributeName) instanceof JsonArray) {
                    JsonObjectBuilder builder = Json.createObjectBuilder();
                    builder.add(jsonAttributeName, (JsonArray) entry.getValue());
                    listOfPeopleObjects.add(builder);
                }

                break;
            // Related-object keys are applied immediately through SERRelated with this issue's id,
            // using the same {key: array} wrapping; a value that is not an array is ignored.
            case "contexts":
            case "reportedAgainst":
            case "resolvedBy":

                if (jsonRequest.get(jsonAttributeName) instanceof JsonArray) {
                    JsonObjectBuilder builder = Json.createObjectBuilder();
                    builder.add(jsonAttributeName, (JsonArray) entry.getValue());
                    JsonObject relatedJsonObject = builder.build();
                    related.updateFromPath(context, physicalId, relatedJsonObject);
                }

                break;

            // The value is written as given, so callers must send the string form the attribute
            // expects.
            case "escalationRequired":
                this.setAttributeValue(context, "Escalation Required", (String) entry.getValue());
                break;
            // Other allowed keys are translated through Constants.JSON_TO_DB; a key with no
            // non-empty mapping is treated as a raw attribute name further down.
            default:
                // attributes use the JSON name of them
                // query the attribute map for links
                String attibuteMapReference = Constants.JSON_TO_DB.get(jsonAttributeName);
                // Check that the attribute in the DB has an attribute name to update
                if (attibuteMapReference != null && attibuteMapReference instanceof String
                        && !attibuteMapReference.isEmpty()) {

                    // Cut out the attribute[ and ] characters of the mapped attribute name
                    if (attibuteMapReference.indexOf("attribute[") > -1) {
                        attibuteMapReference = attibuteMapReference.replace("attribute[", "").replace("]", "");
                    }

                    // The three date keys are parsed by eMatrixDateFormat and written back with
                    // _mxDateFormat in the US locale. A null or empty value clears the attribute,
                    // and the break skips the generic string write below.
                    if (jsonAttributeName.equalsIgnoreCase("estimatedStartDate")
                            || jsonAttributeName.equalsIgnoreCase("estimatedEndDate")
                            || jsonAttributeName.equalsIgnoreCase("resolutionDate")) {

                        String dateValue = (String) entry.getValue();

                        if (dateValue == null || dateValue.isEmpty() || !(dateValue instanceof String)) {
                            this.setAttributeValue(context, attibuteMapReference, "");
                        } else {
                            Date issueDate = eMatrixDateFormat.getJavaDate(dateValue);
                            this.setAttributeValue(context, attibuteMapReference, _mxDateFormat.format(issueDate));
                        }

                        break;
                    }
                    // Non-date mapped keys are written as plain strings; a value that is not a
                    // string fails on the cast.
                    this.setAttributeValue(context, attibuteMapReference, (String) entry.getValue());
                } else {
                    // An unmapped key is used directly as the attribute name; a failing write is
                    // printed and ignored, so the loop continues with the next key.
                    String issueTypeAttributeValue;
                    try {
                        issueTypeAttributeValue = (String) jsonRequest.get(jsonAttributeName);
                        this.setAttributeValue(context, jsonAttributeName, issueTypeAttributeValue);
                    } catch (Exception e) {
                        // Ignore wrong setAttributeValue
                        e.printStackTrace();
                    }
                }
            }
        }

        // do people operations outside of the attribute iterator loop
        for (JsonObjectBuilder peopleBuilder : listOfPeopleObjects) {
            // Queued people groups are applied in request order. The first reply with success
            // false throws, so later groups are not applied, while the attribute writes above are
            // already done.
            JsonObject result = people.updateFromPath(context, physicalId, peopleBuilder.build());
            // A reply without a success key counts as success.
            if (result.containsKey("success") && result.getBoolean("success") == false) {
                String errorMessage = "At least one of the given user cannot be found";
                if (result.containsKey("error") && result.getJsonObject("error").containsKey("message")) {
                    errorMessage = result.getJsonObject("error").getString("message");
                    // When the reply has an error message, the English resource text for
                    // issue.error.memberissue is appended to it; otherwise the generic default
                    // message is used.
                    errorMessage = errorMessage + " " + EnoviaResourceBundle.getProperty(context,
                            "emxIssueManagementStringResource", new Locale("en"), "issue.error.memberissue");
                }
                throw new Exception(errorMessage);
            }
        }

        return physicalId;
    }

    /**
     * Closes through the modeler with closureType and the description stored as
     * ResolutionStatement. The map holds warning and error lists of message keys localized to the
     * context locale, plus a state list containing the name of the last state in the object's
     * state list.
     */
    public HashMap<String, List<String>> close(Context context, String closureType, String description)
            throws Exception {
        AttributeList attributes = new AttributeList();

        AttributeType attributeTypeName = new AttributeType("ResolutionStatement");
        attributes.add(new Attribute(attributeTypeName, description));

        IECMReport report = ECMReportFactory.CreateECMReport();
        // Requires modelerIssueServices, which only the load and create constructors set.
        IXIssueClosureKind closureKind = this.modelerIssueServices.createIssueClosureKind(context, closureType);
        closureKind.setAttributes(attributes);

        this.modelerIssue.closeIssue(context, report, closureKind);

        // The report is filled in by closeIssue, so it is read only after that call returns.
        List<IECMError> warnings = report.getWarningList();
        List<IECMError> errors = report.getErrorList();

        List<String> warningList = new ArrayList();
        List<String> errorList = new ArrayList();
        for (IECMError warning : warnings) {
            warningList.add(EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource",
                    context.getLocale(), warning.getMessage()));
        }
        for (IECMError error : errors) {
            errorList.add(EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource",
                    context.getLocale(), error.getMessage()));
        }

        HashMap<String, List<String>> returnMap = new HashMap<String, List<String>>();
        returnMap.put("warning", warningList);
        returnMap.put("error", errorList);
        StateList allStates = this.getStates(context);
        // The returned state is taken from the end of the state list and is not checked against
        // the error list.
        State lastState = (State) allStates.get(allStates.size() - 1);
        List<String> statesList = new ArrayList<>();
        statesList.add(lastState.getName());
        returnMap.put("state", statesList);
        return returnMap;
    }

    /**
     * Reopens through the modeler, passing the comment as the Resolution Recommendation attribute,
     * and returns warnings and errors localized like close does.
     */
    public HashMap<String, List<String>> reopen(Context context, String comment) throws Exception {
        AttributeList attributes = new AttributeList();

        AttributeType attributeTypeName = new AttributeType("Resolution Recommendation");
        attributes.add(new Attribute(attributeTypeName, comment));

        IECMReport report = ECMReportFactory.CreateECMReport();
        this.modelerIssue.reopenIssue(context, report, attributes);

        List<IECMError> warnings = report.getWarningList();
        List<IECMError> errors = report.getErrorList();

        List<String> warningList = new ArrayList();
        List<String> errorList = new ArrayList();
        List<String> finalState = new ArrayList();

        for (IECMError warning : warnings) {
            warningList.add(EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource",
                    context.getLocale(), warning.getMessage()));
        }
        for (IECMError error : errors) {
            errorList.add(EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource",
                    context.getLocale(), error.getMessage()));
        }

        // The reported state is the fixed name Create, not a value read back from the object.
        finalState.add("Create");

        HashMap<String, List<String>> returnMap = new HashMap<String, List<String>>();
        returnMap.put("warning", warningList);
        returnMap.put("error", errorList);
        returnMap.put("state", finalState);
        return returnMap;

    }

    /**
     * When the ISU_AUTO_DATES expression value is exactly "true", this fills only empty fields for
     * the named transition. Today and today plus seven days are computed in the session time zone
     * as MM/dd/yyyy, and Calendar.add rolls the seven days across month and year ends. Other
     * transition names do nothing.
     */
    public void prepare(Context context, String transition) throws Exception {

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        TimeZone timeZone = TimeZone.getTimeZone(context.getSession().getTimezone());
        dateFormat.setTimeZone(timeZone);
        String startDate = dateFormat.format(Calendar.getInstance(timeZone).getTime()).replaceAll("-", "/");

        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.add(Calendar.DAY_OF_YEAR, 7);
        String endDate = dateFormat.format(calendar.getTime()).replaceAll("-", "/");

        String autoDatesSetting = "false";
        // getExpressionValue returns an empty string when the expression does not exist, which
        // leaves automatic dates off.
        String setting = getExpressionValue(context, "ISU_AUTO_DATES");
        switch (transition) {
        // On assignment, an empty Resolution Date and Estimated End Date both get today plus seven
        // days, and an empty Estimated Start Date gets today.
        case "assignement":
            if (setting.equals("true")) {
                StringList selects = new StringList();
                selects.add(Constants.JSON_TO_DB.get("resolutionDate"));
                selects.add(Constants.JSON_TO_DB.get("estimatedStartDate"));
                selects.add(Constants.JSON_TO_DB.get("estimatedEndDate"));

                // The result map is keyed by the select strings, so the same JSON_TO_DB lookups
                // are used to read values back, while the writes use attribute names.
                Map<String, String> queryResult = getInfo(context, selects);

                String resolutionDateResult = (String) queryResult
                        .get(Constants.JSON_TO_DB.get("resolutionDate"));
                String startDateResult = (String) queryResult.get(Constants.JSON_TO_DB.get("estimatedStartDate"));
                String endDateResult = (String) queryResult.get(Constants.JSON_TO_DB.get("estimatedEndDate"));

                Map<String, String> updateMethod = new HashMap<>();
                if (resolutionDateResult == null || resolutionDateResult.isEmpty()) {
                    updateMethod.put("Resolution Date", endDate);
                }
                if (startDateResult == null || startDateResult.isEmpty()) {
                    updateMethod.put("Estimated Start Date", startDate);
                }
                if (endDateResult == null || endDateResult.isEmpty()) {
                    updateMethod.put("Estimated End Date", endDate);
                }
                if (!updateMethod.isEmpty()) {
                    // The write happens inside the try-with-resources scope returned by
                    // Utilities.rise, which is closed afterwards; any failure is logged as SEVERE
                    // and rethrown wrapped.
                    try (God god = Utilities.rise(context)) {
                        setAttributeValues(context, updateMethod);
                    } catch (Exception e) {
                        _logger.log(Level.SEVERE, e.getMessage(), e);
                        throw new Exception(e);
                    }
                }
            }
            break;
        // On closure, empty Action Taken and ResolutionStatement get localized default texts, and
        // all three empty dates get today.
        case "closure":
            if (setting.equals("true")) {
                StringList selects = new StringList();
                selects.add(Constants.JSON_TO_DB.get("actionTaken"));
                selects.add(Constants.JSON_TO_DB.get("resolutionStatement"));
                selects.add(Constants.JSON_TO_DB.get("resolutionDate"));
                selects.add(Constants.JSON_TO_DB.get("estimatedStartDate"));
                selects.add(Constants.JSON_TO_DB.get("estimatedEndDate"));

                Map<String, String> queryResult = getInfo(context, selects);

                String actionTakenResult = (String) queryResult
                        .get(Constants.JSON_TO_DB.get("actionTaken"));
                String resolutionStatementResult = (String) queryResult
                        .get(Constants.JSON_TO_DB.get("resolutionStatement"));
                String resolutionDateResult = (String) queryResult.get(Constants.JSON_TO_DB.get("resolutionDate"));
                String startDateResult = (String) queryResult.get(Constants.JSON_TO_DB.get("estimatedStartDate"));
                String endDateResult = (String) queryResult.get(Constants.JSON_TO_DB.get("estimatedEndDate"));

                Map<String, String> updateMethod = new HashMap<>();
                if (actionTakenResult == null || actionTakenResult.isEmpty()) {
                    updateMethod.put("Action Taken",
                            EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource",
                                    context.getLocale(), "issue.automation.closure.actionTaken"));
                }
                if (resolutionStatementResult == null || resolutionStatementResult.isEmpty()) {
                    updateMethod.put("ResolutionStatement",
                            EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource",
                                    context.getLocale(), "issue.automation.closure.resolutionStatement"));
                }
                if (resolutionDateResult == null || resolutionDateResult.isEmpty()) {
                    updateMethod.put("Resolution Date", startDate);
                }
                if (startDateResult == null || startDateResult.isEmpty()) {
                    updateMethod.put("Estimated Start Date", startDate);
                }
                if (endDateResult == null || endDateResult.isEmpty()) {
                    updateMethod.put("Estimated End Date", startDate);
                }
                if (!updateMethod.isEmpty()) {
                    try (God god = Utilities.rise(context)) {
                        setAttributeValues(context, updateMethod);
                    } catch (Exception e) {
                        _logger.log(Level.SEVERE, e.getMessage(), e);
                        throw new Exception(e);
                    }
                }
            }
            break;

        }

    }

    /**
     * Returns true for any value other than exactly Unassigned, including an empty value.
     */
    public boolean isWaitingOn(Context context)
            throws Exception {
        String waitingOn = getInfo(context, "attribute[Waiting On]");
        return !waitingOn.equals("Unassigned");
    }

    /**
     * Searches routes linked through the object route relationship in both directions, one level
     * deep, and returns the first one whose isActive is true; it returns null when there is none.
     */
    public Route getRoute(Context context) throws Exception {
        // Get the route related to this issue
        StringList busSelects = new StringList(1);
        busSelects.add("physicalid");
        busSelects.add("revision");
        MapList routes = this.getRelatedObjects(context, DomainConstants.RELATIONSHIP_OBJECT_ROUTE, "*", busSelects,
                new StringList(), true, true, (short) 1, "", null, 0);

        Map<String, String> routeInfo = null;
        for (int i = 0; i < routes.size(); i++) {
            routeInfo = (Map<String, String>) routes.get(i);
            String physicalid = routeInfo.get("physicalid");

            Route newRoute = new Route(physicalid);
            // return the first active route
            if (newRoute.isActive(context)) {
                return newRoute;
            }
        }

        return null;
    }

    /**
     * Unlike promote and demote, the whole list is scanned, so if several states were flagged
     * current the last one would win; the result is empty when none is flagged.
     */
    public String getState(Context context) throws Exception {
        StateList states = this.getStates(context);
        String result = "";
        for (Iterator iterator = states.iterator(); iterator.hasNext();) {
            State object = (State) iterator.next();
            if (object.isCurrent()) {
                result = object.getName();
            }
        }
        return result;
    }

    /**
     * @return true if the issue is in a closed state else false
     */
    public boolean isClosed(Context context) throws Exception {
        // Closed means that the current state is the last state in the object's state list.
        StateList states = this.getStates(context);
        State closedState = (State) states.get(states.size() - 1);
        String closedStateName = closedState.getName();
        String state = getState(context);
        return state.equals(closedStateName);
    }

    /**
     * This method gets the next state of an Issue.
     * It utilizes the matrix.db.StateList and retrieves the next state based on current state on Issue
     *
     * @param context the eMatrix <code>Context</code> object
     * @return String
     * @throws Exception
     */
    public String getNextState(Context context)
            throws Exception {

        // Get allowed States on Issue
        StateList states = this.getStates(context);

        final int STATES_SIZE = states.size();
        String ISSUE_NEXT_STATE = "";
        int NEXT_STATE_INDEX = -1;

        // Moves one step forward but stays at the last index. For states A, B, C: current B gives
        // C, current C gives C, and no current state gives an empty string.
        for (int i = 0; i < STATES_SIZE; i++) {
            if (((State) states.get(i)).isCurrent()) {
                NEXT_STATE_INDEX = (i + 1 < STATES_SIZE) ? (i + 1) : i;
            }
        }

        if ((NEXT_STATE_INDEX >= 0 && NEXT_STATE_INDEX < STATES_SIZE)) {
            ISSUE_NEXT_STATE = ((State) states.get(NEXT_STATE_INDEX)).getName();
        }

        return ISSUE_NEXT_STATE;
    }

    public String getPreviousState(Context context)
            throws Exception {
        // Get allowed States on object
        StateList states = this.getStates(context);

        final int STATES_SIZE = states.size();
        String ISSUE_PREVIOUS_STATE = "";
        int PREVIOUS_STATE_INDEX = -1;

        // Moves one step back but stays at index zero. For states A, B, C: current B gives A,
        // current A gives A.
        for (int i = 0; i < STATES_SIZE; i++) {
            if (((State) states.get(i)).isCurrent()) {
                PREVIOUS_STATE_INDEX = (i - 1 >= 0) ? (i - 1) : i;
            }
        }

        if ((PREVIOUS_STATE_INDEX >= 0 && PREVIOUS_STATE_INDEX < STATES_SIZE)) {
            ISSUE_PREVIOUS_STATE = ((State) states.get(PREVIOUS_STATE_INDEX)).getName();
        }

        return ISSUE_PREVIOUS_STATE;
    }

    public String getOriginator(Context context) throws Exception {
        // Reads the originator attribute through the constant inherited from the DomainObject
        // hierarchy.
        return this.getInfo(context, "attribute[" + Issue.ATTRIBUTE_ORIGINATOR + "]");
    }

    /**
     * Returns the cached id without querying the database, so the result is empty for instances
     * that never set it.
     */
    @Override
    public String getPhysicalId(Context context) {
        return this.physicalId;
    }

    public StringList getClassificationAttributeValue(Context context, String attributeName) throws Exception {
        // getInfoList returns every value of a multi-value attribute rather than only the first
        // one.
        StringList attributeValues = this.getInfoList(context, "attribute[" + attributeName + "]");
        return attributeValues;
    }

    /**
     * Runs list expression first so that a missing expression yields an empty string rather than a
     * print failure. The name is passed as a $1 parameter, and any MQL error is printed and also
     * yields an empty string.
     */
    public static String getExpressionValue(Context context, String expressionName) {
        String value = new String();
        try {
            String query = "list expression $1";
            String expression = MqlUtil.mqlCommand(context, query, new String[] { expressionName });
            if (null != expression && !expression.isEmpty()) {
                query = "print expression $1 select value dump";
                value = MqlUtil.mqlCommand(context, query, new String[] { expressionName });
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return value;
    }

    /**
     * This and the following membership methods forward to modelerIssue, so they need an instance
     * built by the load or create constructor.
     */
    public List<String> getCoOwners(Context context) throws Exception {
        return this.modelerIssue.getCoOwners(context);
    }

    public void addUserAsCoowner(Context context, List<String> jsonRequestAsCoowners) throws Exception {
        this.modelerIssue.addUserAsCoowner(context, jsonRequestAsCoowners);
    }

    public void removeUserAsCoowner(Context context, List<String> jsonRequestAsCoowners) throws Exception {
        this.modelerIssue.removeUserAsCoowner(context, jsonRequestAsCoowners);
    }

    public List<String> getAssignees(Context context) throws Exception {
        return this.modelerIssue.getAssignees(context);
    }

    public void addUserAsAssignee(Context context, List<String> userIDAsAssignees) throws Exception {
        this.modelerIssue.addUserAsAssignee(context, userIDAsAssignees);
    }

    public void removeUserAsAssignee(Context context, List<String> userIDAsAssignees) throws Exception {
        this.modelerIssue.removeUserAsAssignee(context, userIDAsAssignees);
    }

    /**
     * Converts each modeler user group into a map with physicalId, title and uri keys; the list is
     * empty when there are no groups.
     */
    public List<Map<String, String>> getGroupAssignees(Context context) throws Exception {
        List<Map<String, String>> groupAssigneesList = new ArrayList<Map<String, String>>();

        List<IECMUserGroup> groups = this.modelerIssue.getGroupAssigneesList(context);

        groups.forEach(iecmUserGroup -> {
            Map<String, String> mapEntry = new HashMap<String, String>();
            mapEntry.put("physicalId", iecmUserGroup.getPid());
            mapEntry.put("title", iecmUserGroup.getTitle());
            mapEntry.put("uri", iecmUserGroup.getUri());
            groupAssigneesList.add(mapEntry);
        });

        return groupAssigneesList;
    }

    public void addGroupsAsAssignee(Context context, List<String> groupIDAsAssignees) throws Exception {
        this.modelerIssue.addGroupsAsAssignee(context, groupIDAsAssignees);
    }

    public void removeGroupsAsAssignee(Context context, List<String> groupIDAsAssignees) throws Exception {
        this.modelerIssue.removeGroupsAsAssignee(context, groupIDAsAssignees);
    }

    public List<String> getContributors(Context context) throws Exception {
        return this.modelerIssue.getContributors(context);
    }

    public void addUserAsContributor(Context context, List<String> userIDAsContributors) throws Exception {
        this.modelerIssue.addUserAsContributor(context, userIDAsContributors);
    }

    /**
     * Returns the modeler group objects as they are, unlike getGroupAssignees and
     * getGroupFollowers, which convert them to maps.
     */
    public List<IECMUserGroup> getGroupContributors(Context context) throws Exception {
        return this.modelerIssue.getGroupContributorsList(context);
    }

    public void removeUserAsContributor(Context context, List<String> userIDAsContributors) throws Exception {
        this.modelerIssue.removeUserAsContributor(context, userIDAsContributors);
    }

    public void removeGroupsAsContributor(Context context, List<String> groupIDAsContributors) throws Exception {
        this.modelerIssue.removeGroupsAsContributor(context, groupIDAsContributors);
    }

    public List<String> getFollowers(Context context) throws Exception {
        return this.modelerIssue.getFollowers(context);
    }

    /**
     * Builds the same physicalId, title and uri maps as getGroupAssignees, here from the follower
     * groups.
     */
    public List<Map<String, String>> getGroupFollowers(Context context) throws Exception {
        List<Map<String, String>> groupFollowers = new ArrayList<Map<String, String>>();
        List<IECMUserGroup> followerInfordGroups = this.modelerIssue.getGroupFollowerList(context);
        followerInfordGroups.forEach(iecmGroup -> {
            Map<String, String> mapEntry = new HashMap<String, String>();
            mapEntry.put("physicalId", iecmGroup.getPid());
            mapEntry.put("title", iecmGroup.getTitle());
            mapEntry.put("uri", iecmGroup.getUri());
            groupFollowers.add(mapEntry);
        });

        return groupFollowers;
    }

    public void addUserAsFollower(Context context, List<String> addFollowers) throws Exception {
        this.modelerIssue.addUserAsFollower(context, addFollowers);
    }

    public void addGroupsAsFollower(Context context, List<String> addFollowers) throws Exception {
        this.modelerIssue.addGroupsAsFollower(context, addFollowers);
    }

    public void removeUserAsFollower(Context context, List<String> followers) throws Exception {
        this.modelerIssue.removeUserAsFollower(context, followers);
    }

    public void removeGroupsAsFollower(Context context, List<String> followers) throws Exception {
        this.modelerIssue.removeGroupsAsFollower(context, followers);
    }

    /**
     * Approve and reject pass the given attribute value straight to the modeler's approval
     * operations.
     */
    public void approveIssue(Context context, String attributeValue) throws Exception {
        this.modelerIssue.approveIssue(context, attributeValue);
    }

    public void rejectIssue(Context context, String attributeValue) throws Exception {
        this.modelerIssue.rejectIssue(context, attributeValue);
    }

    /**
     * The modeler restricts the returned tasks to those of the context user.
     */
    public Set<String> retrieveTasksToAcceptOrAssess(Context context) throws Exception {
        return this.modelerIssue.retrieveTasksToAcceptOrAssessForContextUser(context);
    }

    public void enableApproval(Context context) throws Exception {
        this.modelerIssue.enableApproval(context);
    }

    public void disableApproval(Context context) throws Exception {
        this.modelerIssue.disableApproval(context);
    }

    /**
     * These three getters use modelerCommonServices, so they need an instance built with the
     * Issue(Context) constructor.
     */
    public String getIssueApproval(Context context) throws Exception {
        return this.modelerCommonServices.getIssueApprovalEnablement(context);
    }

    public boolean getIssueCreationByPLMNew(Context context) throws Exception {
        return this.modelerCommonServices.getIssueGenericNewEnablement(context);
    }

    public boolean getIssueNewTemplateEnablement(Context context) throws Exception {
        return this.modelerCommonServices.getIssueNewTemplateEnablement(context);
    }

}
