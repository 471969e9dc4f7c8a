package com.lanvebex.issues.models;

import com.lanvebex.enovia.changecommon.interfaces.IChangeCommonServices;
import com.lanvebex.enovia.issue.factory.XIssueFactory;
import com.lanvebex.enovia.issue.modeler.IXIssue;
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
import com.matrixone.apps.domain.DomainAccess;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.PersonUtil;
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
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Context;
import matrix.util.StringList;

/** Represents an Template object within the system.
 * Extends DomainObject to leverage common object functionalities.
 */

public class Template extends DomainObject {

    private final Logger _logger = Logger.getLogger("com.lanvebex.issues.apis");
    private IXIssue modelerIssue = null;
    private IXIssueServices modelerIssueServices = null;
    private IChangeCommonServices modelerCommonServices = null;
    private String physicalId = "";
    protected SimpleDateFormat _mxDateFormat = new SimpleDateFormat (eMatrixDateFormat.getEMatrixDateFormat(), Locale.US);

    /**
     * Default constructor for Template.
     */
    public Template() {
        super();
    }

    /**
     * Loads an existing Template from its physical ID.
     * @param context
     * @param templateId
     * @throws Exception
     */
    public Template(Context context, String templateId) throws Exception {
        super(templateId);
        this.physicalId = templateId;
        this.modelerIssueServices = XIssueFactory.createIssueFactory();
        this.modelerIssue = modelerIssueServices.retrieveIssueFromDatabase(context, this);
    }

    /**
     * Constructor to create a new Template of the given type.
     *
     * @param templateType The type of the template, the issue type if null.
     * @throws Exception If an error occurs during creation.
     */
    @SuppressWarnings("static-access")
    public Template(Context context, String templateName, String templateType) throws Exception {
        // Instantiate the modeler
        if (templateType == null)
            templateType = PropertyUtil.getSchemaProperty(context, "type_Issue");

        this.modelerIssueServices = XIssueFactory.createIssueFactory();

        this.modelerIssue = modelerIssueServices.createIssueTemplate(context, templateType, "", "", null);
        this.setObjectId(this.modelerIssue.getPhysicalId());
        this.setOwner(context, context.getUser());
        this.physicalId = getInfo(context, "physicalid");
    }

    /**
     * Method that will plan the mature route of an object. It might change the maturity state of the object after.
     *
     * @param context
     * @param serviceInputJSONObj
     * @return
     * @throws Exception
     */
    public String changeMaturity(Context context, JsonObject serviceInputJSONObj ) throws Exception {
        // Init part
        JSONObject resultJSONObj = new JSONObject();
        JSONArray srcPhysicalIdArray = new JSONArray();
        JSONObject inputJson = null;

        String physicalId = serviceInputJSONObj.containsKey("physicalId")
                ? serviceInputJSONObj.getString("physicalId")
                : "";
        String toState = serviceInputJSONObj.containsKey("state")
                ? serviceInputJSONObj.getString("state")
                : "";
        String inputJsonStr = null;

        inputJson = new JSONObject();

        if (physicalId != null && physicalId.length() > 0 && !physicalId.isEmpty()) {
            inputJson.put("physicalid", physicalId);
        }
        if (toState != null && toState.length() > 0 && !toState.isEmpty()) {
            inputJson.put("tostate", toState);
        }
        srcPhysicalIdArray.put(inputJson);
        resultJSONObj.put("data", srcPhysicalIdArray);

        inputJsonStr = resultJSONObj.toString();

        MaturityResource maturityResource = new MaturityResource();
        JSONObject maturityResponseJSON = new JSONObject();

        try (God god = Utilities.rise(context)) {
            maturityResponseJSON = maturityResource.maturityChange_internal(context, inputJsonStr);
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        }
        // Read the resulting state and any reported error
        JSONArray resultsArray = (JSONArray) maturityResponseJSON.get("results");
        JSONArray reportArray = (JSONArray) maturityResponseJSON.get("report");
        String sFinalStateName = "";
        // Get Results to get details on the maturityResponseJSON
        if (resultsArray.length() > 0) {
            JSONObject resultJSON = resultsArray.getJSONObject(0);
            sFinalStateName = resultJSON.contains("current") ? resultJSON.getString("current") : "";
        }
        // Get Error
        if (reportArray.length() > 0) {
            JSONObject reportElement = reportArray.getJSONObject(0);
            String error = reportElement.contains("error") ? reportElement.getString("error") : "";
            if (!error.isEmpty()) {
                throw new Exception(error);
            }
        }
        return sFinalStateName;
    }

    public String update(Context context, String physicalId, Map<String, ?> payload, JsonObject data, boolean resetCustomAttributes) throws Exception {
        List<String> allowedData = new ArrayList<String>(Constants.JSON_INPUT_ATTRIBUTES);

        // Get Specialization type (if coming from a Specialization)
        final String issueType = this.getInfo(context, "type");
        final String specializationType = (issueType.equalsIgnoreCase(PropertyUtil.getSchemaProperty(context, "type_Issue")))
                ? null
                : issueType;

        // Get the custom attributes ready from Utility
        Map<String, Map<String, String>> customAttributesMap = new Custom(context).getCustomAttributes(context);
        Set<String> customAttributeName = customAttributesMap.keySet();
        allowedData.add("custom");

        // Get the Specialization attributes name ready to make sure we only set the ones that are editable on the object
        SpecializationType specTypes = new SpecializationType();
        specTypes.setSpecializationType(context, specializationType);
        ArrayList<String> specializationAttributes = specTypes.getSubTypeAllAttributesNames(specializationType);
        allowedData.add("specialization");

        // Init of classes
        Organizations organization = new Organizations();
        SERRelated related = new SERRelated();
        SERPeople people = new SERPeople();

        // Buidlers to handle array members
        ArrayList<JsonObjectBuilder> memberToAdd = new ArrayList();

        // Loop through all payload entries
        Iterator<? extends Map.Entry<String, ?>> iterator = payload.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, ?> entry = iterator.next();
            // Get first JSON Key
            String payloadData = entry.getKey();
            // Only handle keys from the allowed list
            if (allowedData.contains(payloadData)) {
                switch (payloadData) {
                    // Handle the title specificaly as it's a classic attribute but the
                    // value in JSON is call title on the CREATE and templateTitle on the UPDATE
                    case "title":
                        setAttributeValue(context, "Title", (String) payload.get("templateTitle"));
                        break;

                    // Resolve the organization identifier from the given value
                    case "reportingOrganization":
                        String rptOrganizationIdentifier = organization.getOrganizationId(context, (String) entry.getValue());
                        this.modelerIssue.setReportingOrganizationFromIdentifier(context, rptOrganizationIdentifier);
                        break;

                    // Resolve the organization identifier from the given value
                    case "responsibleOrganization":
                        String resOrganizationIdentifier = organization.getOrganizationId(context, (String) entry.getValue());
                        this.modelerIssue.setResponsibleOrganizationFromIdentifier(context, resOrganizationIdentifier);
                        break;

                    // Handle description differently as the setDescription method is different from the setAttributeValue
                    case "description":
                        this.setDescription(context, (String) payload.get("templateDescription"));
                        break;

                    // Build JSON Objects for members and add them to memberToAdd (will be processed at the end)
                    case "assignees":
                    case "contributors":
                    case "coOwners":
                    case "informedUsers":
                        if(entry.getValue() instanceof JsonArray) {
                            JsonObjectBuilder memberJsonObj = Json.createObjectBuilder();
                            memberJsonObj.add(payloadData, (JsonArray) entry.getValue());
                            memberToAdd.add(memberJsonObj);
                        }
                        break;

                    // Replace the related content directly
                    case "reportedAgainst":
                    case "resolvedBy":
                    case "contexts":
                        if(entry.getValue() instanceof JsonArray) {
                            JsonObjectBuilder simpleJsonObj = Json.createObjectBuilder();
                            simpleJsonObj.add(payloadData, (JsonArray) entry.getValue());
                            related.deleteAllContent(context, physicalId, payloadData);
                            related.updateFromPath(context, physicalId, simpleJsonObj.build());
                        }
                        break;

                    case "escalationRequired":
                        setAttributeValue(context, "Escalation Required", (String) entry.getValue());
                        break;

                    case "custom":
                        Map<String, ?> cMap = (Map<String, ?>) payload.get(payloadData);
                        for (Map.Entry<String, ?> customAttribute : cMap.entrySet()) {
                            String attribute = customAttribute.getKey();
                            // Remove attribute[] label if present
                            if(attribute.indexOf("attribute[") > -1)
                                attribute = attribute.replace("attribute[", "").replace("]", "");
                            // If the attribute is part of custom attributes
                            // Set the value to the object
                            if(customAttributeName.contains(attribute)) {
                                // Get information on the attribute from the Map
                                Map<String, String> attrInfo = customAttributesMap.get(attribute);
                                // When resetting on clone, skip attributes that are reset on clone
                                if (resetCustomAttributes == true && !attrInfo.get("resetonclone").equalsIgnoreCase("FALSE"))
                                    continue;
                                Object attributeValue = customAttribute.getValue();
                                StringList attributeValues = null;
                                String[] sStringValue = null;
                                // Into an array if it's a string (1 input)
                                // or just keep it how it is for multiinput
                                if(attributeValue instanceof String) {
                                    String attributeValueString = (String) attributeValue;
                                    sStringValue = attributeValueString.split(",");
                                    attributeValues = new StringList(sStringValue);
                                } else {
                                    attributeValues = (StringList) attributeValue;
                                }
                                // Set the attribute to the object instance
                                AttributeList attributeList = new AttributeList();
                                AttributeType attributeType = new AttributeType(attribute);
                                attributeList.add(new Attribute(attributeType, attributeValues));
                                setAttributeValues(context, attributeList);
                            }
                        }
                        break;

                    case "specialization":

                        Map<String, ?> sMap = (Map<String, ?>) payload.get(payloadData);
                        for (Map.Entry<String, ?> specializationAttribute : sMap.entrySet()) {
                            String attribute = specializationAttribute.getKey();
                            if(attribute.indexOf("attribute[") > -1)
                                attribute = attribute.replace("attribute[", "").replace("]", "");
                            if(specializationAttributes.contains(attribute)) {
                                setAttributeValue(context, attribute, ((String) specializationAttribute.getValue()).toString());
                            }
                        }
                        break;

                    // Others which can be less specific
                    // Unmapped keys are wrapped with try catch
                    default:
                        String attribute = Constants.JSON_TO_DB.get(payloadData);
                        if(attribute != null && attribute instanceof String && !attribute.isEmpty()) {
                            // Remove attribute[] label if present
                            if(attribute.indexOf("attribute[") > -1)
                                attribute = attribute.replace("attribute[", "").replace("]", "");

                            // Dates needs to be formatted at this point
                            if(payloadData.equalsIgnoreCase("estimatedStartDate") || payloadData.equalsIgnoreCase("estimatedEndDate") || payloadData.equalsIgnoreCase("resolutionDate")) {
                                String epochDate = (String) entry.getValue();
                                if(epochDate != null && !epochDate.isEmpty() && epochDate instanceof String) {
                                    Date javaDate = eMatrixDateFormat.getJavaDate(epochDate);
                                    this.setAttributeValue(context, attribute, _mxDateFormat.format(javaDate));
                                }
                            } else {
                                this.setAttributeValue(context, attribute, (String) entry.getValue());
                            }
                        } else {
                            try {
                                this.setAttributeValue(context, payloadData, (String) entry.getValue());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                }
            }
        }

        // Delete all the members of the Template to bring the new list, when the payload gives one
        if (!memberToAdd.isEmpty())
            people.deleteAllMembers(context, physicalId);
        //Process & add each member from the previous flow
        for(JsonObjectBuilder member : memberToAdd) {
            JsonObject response = people.updateFromPath(context, physicalId, member.build());
            if(response.containsKey("success") && response.getBoolean("success") == false) {
                String errorMessage = "At least one of the given user cannot be found";
                if(response.containsKey("error") && response.getJsonObject("error").containsKey("message"))
                    errorMessage = response.getJsonObject("error").getString("message") + " " + EnoviaResourceBundle.getProperty(context, "emxIssueManagementStringResource", new Locale("en"), "issue.error.memberissue");

                throw new Exception(errorMessage);
            }
        }

        this.setAttributeValue(context, "Issue Template Json Details", data.toString());

        return physicalId;
    }

    public String changeOwner(Context context, String physicalId, Map<String, Object> data) throws Exception {
        String futureOwner = (String) data.get("user");
        String currentUser = PersonUtil.getPersonObject(context).getName();

        // Change the owner only if there are no issues
        if(futureOwner != null && !futureOwner.isEmpty() && !currentUser.equals(futureOwner)) {
            // Make sure to create the ownership from the correct previous owner without using contexts
            StringList logicalNames = DomainAccess.getLogicalNames(context, physicalId);
            String owner = logicalNames.get(logicalNames.size() - 1);
            DomainAccess.createObjectOwnership(context, physicalId, PersonUtil.getPersonObjectID(context, futureOwner), owner, "Multiple Ownership For Object");

            // Then set the new owner with raised privileges
            try(God god = Utilities.rise(context)) {
                this.setOwner(context, futureOwner);
            } catch (Exception e) {
                throw new Exception(e.getMessage());
            }
        }

        return physicalId;
    }
}
