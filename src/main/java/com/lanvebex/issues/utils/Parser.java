/*
 * Converts between the database attribute maps of issue objects and the JSON documents exchanged
 * with clients. getOutputJSONFromAttributes walks Constants.JSON_OUTPUT_ATTRIBUTES and reads each
 * value from the attribute map through the JSON_TO_DB key mapping. It expands people, groups and
 * related objects with Utilities and Related, then appends custom, specialization, template and
 * baseType sections; getOutputJSONFromAttributesV2 can add display fields to the same builder
 * afterwards. In the other direction, getInputMapFromJSON and getMapFromJSONObject turn a request
 * body into nested maps, and getJSONObjectFromMap turns maps back into JSON. Every builder comes
 * from one shared static factory.
 */
package com.lanvebex.issues.utils;

import static com.lanvebex.issues.utils.Constants.JSON_TO_DB;

import com.lanvebex.issues.apis.Custom;
import com.lanvebex.issues.apis.Related;
import com.lanvebex.issues.apis.SpecializationType;
import com.lanvebex.issues.models.Issue;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.framework.ui.UINavigatorUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonValue;
import jakarta.json.JsonValue.ValueType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import matrix.db.Context;
import matrix.util.StringList;

public class Parser {
    /**
     * A one-character string made by converting the char value 7 to text, exposed as a separator
     * constant.
     */
    public static final String MQL_SEPARATOR = (char) 7 + "";
    public static final String LINE_SEPARATOR = "\n";
    public static final String CO_OWNERS_SEPARATOR = "~";
    /**
     * Exact type name compared with the map's "type" value to decide whether specialization
     * attributes are read; any other name, even one differing only in case, is treated as a
     * subtype.
     */
    public static final String ISSUE_TYPE = "Issue";

    /**
     * Shared by every method for creating object and array builders; created once with no
     * configuration properties, so builders use the provider's defaults.
     */
    private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

    /**
     * Builds the output JSON for one issue from its selected attribute map. The map is keyed by
     * database select expressions, looked up through JSON_TO_DB, plus fixed keys such as
     * "physicalid", "type", "coOwners" and the group lists. The builder is returned unbuilt so
     * callers can still add fields, for example through getOutputJSONFromAttributesV2.
     */
    public static JsonObjectBuilder getOutputJSONFromAttributes(Context matrix, Map<String, Object> attributes) throws Exception {
        JsonObjectBuilder builder = _builderFactory.createObjectBuilder();

        // For specializations info from type
        SpecializationType specializationType = new SpecializationType();

        // For related info
        new Issue(matrix, (String) attributes.get("physicalid"));
        // One Related helper serves the reportedAgainst, resolvedBy, resolvedItems and contexts
        // cases; each of those queries with a fresh Issue built from the same physicalid.
        Related related = new Related(matrix);

        // iterate over the JSON_OUTPUT_ATTRIBUTES
        for (String attribute : Constants.JSON_OUTPUT_ATTRIBUTES) {
            // Each case writes the JSON key named by the output attribute; names without a case
            // fall to the default, which copies plain values.
            switch (attribute) {
                case "owner":
                case "originator":
                    // A missing owner or originator becomes an empty user name, so getPerson still
                    // runs and the key is written.
                    String user = (String) attributes.get(Constants.JSON_TO_DB.get(attribute));
                    user = user == null ? "" : user;
                    builder.add(attribute, getPerson(matrix, user));
                    break;
                case "coOwners":
                    // Read under the fixed key "coOwners" rather than through JSON_TO_DB; a null
                    // or empty list still yields an empty array, so the key is written either way.
                    StringList coowners = (StringList) attributes.get("coOwners");
                    JsonArrayBuilder coownersBuilder = _builderFactory.createArrayBuilder();
                    if (coowners != null && !coowners.isEmpty()) {
                        for (String person : coowners) {
                            coownersBuilder.add(getMapToJsonObject(Utilities.getPersonInfo(matrix, person)));
                        }
                    }
                    builder.add(attribute, coownersBuilder);
                    break;
                case "informedUsers":
                    JsonArrayBuilder informedUsersBuilder = _builderFactory.createArrayBuilder();
                    StringList informedUsers = (StringList) attributes.get(Constants.JSON_TO_DB.get(attribute));
                    StringList informedUsersGroup = (StringList) attributes.get("informedUsersGroup");
                    StringList informedUsersGroupTitle = (StringList) attributes.get("informedUsersGroupTitle");
                    StringList informedUsersGroupUri = (StringList) attributes.get("informedUsersGroupUri");
                    if (informedUsers != null) {
                        for (String person : informedUsers) {
                            informedUsersBuilder.add(getMapToJsonObject(Utilities.getPersonInfo(matrix, person)));
                        }
                    }
                    // Group ids, titles and URIs are parallel lists read with the same index, and
                    // the group id list sets the count, so the title and URI lists must be at
                    // least as long. Example: groups [g1, g2] with titles [T1, T2] and two URIs
                    // give two group objects, appended after all individual users in the same
                    // array.
                    if (informedUsersGroup != null) {
                        for (int count = 0; count < informedUsersGroup.size(); count++) {
                            Map<String, String> groupDetails = new HashMap<>();
                            groupDetails.put("physicalId", informedUsersGroup.get(count));
                            groupDetails.put("title", informedUsersGroupTitle.get(count));
                            groupDetails.put("uri", informedUsersGroupUri.get(count));
                            informedUsersBuilder.add(getMapToJsonObject(Utilities.getGroupInfo(matrix, groupDetails)));
                        }
                    }
                    builder.add(attribute, informedUsersBuilder);
                    break;
                case "collaborativeSpaceTitle":
                    // Title precedence: a non-empty capitalised title wins, then a non-empty
                    // lower-case title, else the raw collaborativeSpace value. Example: capital ""
                    // and small "Design" gives "Design"; both empty gives the collaborative space
                    // value itself.
                    String csTitle = (String) attributes.get(Constants.JSON_TO_DB.get("collaborativeSpace"));
                    String csTitleCapital = (String) attributes.get(Constants.JSON_TO_DB.get("collaborativeSpaceTitle"));
                    String csTitleSmall = (String) attributes.get(Constants.JSON_TO_DB.get("collaborativeSpaceTitleSmall"));

                    if (csTitleCapital != null && !csTitleCapital.isEmpty()) {
                        csTitle = csTitleCapital;
                    } else if (csTitleSmall != null && !csTitleSmall.isEmpty()) {
                        csTitle = csTitleSmall;
                    }

                    builder.add("collaborativeSpaceTitle", csTitle);
                    break;
                case "assignees":
                    // Assignees are read through the "assigneeUsers" mapping, not "assignees", and
                    // users and groups are combined in one array exactly as for informedUsers.
                    StringList assignees = (StringList) attributes.get(Constants.JSON_TO_DB.get("assigneeUsers"));
                    StringList assigneesGroup = (StringList) attributes.get("assigneeUsersGroup");
                    StringList assigneesGroupTitle = (StringList) attributes.get("assigneeUsersGroupTitle");
                    StringList assigneesGroupUri = (StringList) attributes.get("assigneeUsersGroupUri");
                    JsonArrayBuilder assigneesBuilder = _builderFactory.createArrayBuilder();
                    if (assignees != null) {
                        for (String person : assignees) {
                            assigneesBuilder.add(getMapToJsonObject(Utilities.getPersonInfo(matrix, person)));
                        }
                    }
                    if (assigneesGroup != null) {
                        for (int count = 0; count < assigneesGroup.size(); count++) {
                            Map<String, String> groupDetails = new HashMap<>();
                            groupDetails.put("physicalId", assigneesGroup.get(count));
                            groupDetails.put("title", assigneesGroupTitle.get(count));
                            groupDetails.put("uri", assigneesGroupUri.get(count));
                            assigneesBuilder.add(getMapToJsonObject(Utilities.getGroupInfo(matrix, groupDetails)));
                        }
                    }
                    builder.add(attribute, assigneesBuilder);

                    break;
                case "contributors":
                    // Contributors hold only individual users; no group lists are read for them.
                    StringList contributors = (StringList) attributes.get(Constants.JSON_TO_DB.get("contributorUsers"));
                    JsonArrayBuilder contributorsBuilder = _builderFactory.createArrayBuilder();
                    if (contributors != null) {
                        for (String person : contributors) {
                            contributorsBuilder.add(getMapToJsonObject(Utilities.getPersonInfo(matrix, person)));
                        }
                    }
                    builder.add(attribute, contributorsBuilder);
                    break;
                case "reportedAgainst":
                    JsonArrayBuilder reportedAgainstBuilder = _builderFactory.createArrayBuilder();
                    // One map comes back per linked object; the loop keeps only maps that carry a
                    // "path" key, so entries without it are left out of the output array.
                    List<Map<String, Object>> reportedAgainstList = related.getReportedAgainstInfo(matrix,
                            new Issue(matrix, (String) attributes.get("physicalid")));

                    for (Map<String, Object> reportedAgainst : reportedAgainstList) {
                        if (reportedAgainst.containsKey("path")) {
                            JsonObjectBuilder reportedAgainstObjectBuilder = _builderFactory.createObjectBuilder();
                            JsonArrayBuilder pathBuilder = _builderFactory.createArrayBuilder();
                            reportedAgainstObjectBuilder.add("physicalId", (String) reportedAgainst.get("physicalId"));
                            reportedAgainstObjectBuilder.add("type", (String) reportedAgainst.get("type"));
                            reportedAgainstObjectBuilder.add("name", (String) reportedAgainst.get("name"));
                            reportedAgainstObjectBuilder.add("revision", (String) reportedAgainst.get("revision"));
                            reportedAgainstObjectBuilder.add("title", (String) reportedAgainst.get("title"));
                            reportedAgainstObjectBuilder.add("serviceId", (String) reportedAgainst.get("serviceId"));
                            reportedAgainstObjectBuilder.add("elementType", (String) reportedAgainst.get("elementType"));
                            // The index flag is unboxed from the map value, so each returned map
                            // is expected to hold a Boolean under "index".
                            reportedAgainstObjectBuilder.add("index", (boolean) reportedAgainst.get("index"));
                            JsonObjectBuilder objectBuilder = _builderFactory.createObjectBuilder();
                            // Position is optional: the x, y and z strings are written as a nested
                            // object only when the map has a "position" entry.
                            if (reportedAgainst.containsKey("position")) {
                                Map<String, String> positionMap = (Map<String, String>) reportedAgainst.get("position");
                                objectBuilder.add("x", positionMap.get("x"));
                                objectBuilder.add("y", positionMap.get("y"));
                                objectBuilder.add("z", positionMap.get("z"));
                                reportedAgainstObjectBuilder.add("position", objectBuilder);
                            }
                            // The JSON "path" array is filled from the "completePath" list, not
                            // from the "path" value whose presence was tested above.
                            for (String p : (List<String>) reportedAgainst.get("completePath")) {
                                pathBuilder.add(p);
                            }
                            reportedAgainstObjectBuilder.add("path", pathBuilder);
                            reportedAgainstBuilder.add(reportedAgainstObjectBuilder);
                        }
                    }
                    builder.add(attribute, reportedAgainstBuilder);
                    break;
                case "resolvedBy":
                    // resolvedBy, resolvedItems and contexts share one shape: every returned map
                    // becomes an object with the same eight fields, with no filtering.
                    List<Map<String, Object>> resolvedByList = related.getResolvedByInfo(matrix,
                            new Issue(matrix, (String) attributes.get("physicalid")));
                    JsonArrayBuilder resolvedByBuilder = _builderFactory.createArrayBuilder();
                    for (Map<String, Object> resolvedBy : resolvedByList) {
                        JsonObjectBuilder resolvedByObjectBuilder = _builderFactory.createObjectBuilder();
                        resolvedByObjectBuilder.add("physicalId", (String) resolvedBy.get("physicalId"));
                        resolvedByObjectBuilder.add("type", (String) resolvedBy.get("type"));
                        resolvedByObjectBuilder.add("name", (String) resolvedBy.get("name"));
                        resolvedByObjectBuilder.add("revision", (String) resolvedBy.get("revision"));
                        resolvedByObjectBuilder.add("title", (String) resolvedBy.get("title"));
                        resolvedByObjectBuilder.add("serviceId", (String) resolvedBy.get("serviceId"));
                        resolvedByObjectBuilder.add("elementType", (String) resolvedBy.get("elementType"));
                        resolvedByObjectBuilder.add("index", (boolean) resolvedBy.get("index"));
                        resolvedByBuilder.add(resolvedByObjectBuilder);
                    }
                    builder.add(attribute, resolvedByBuilder);
                    break;
                case "resolvedItems":
                    List<Map<String, Object>> resolvedItemsList = related.getResolvedItemInfo(matrix,
                            new Issue(matrix, (String) attributes.get("physicalid")));
                    JsonArrayBuilder resolvedItemsBuilder = _builderFactory.createArrayBuilder();
                    for (Map<String, Object> resolvedItem : resolvedItemsList) {
                        JsonObjectBuilder resolvedItemsObjectBuilder = _builderFactory.createObjectBuilder();
                        resolvedItemsObjectBuilder.add("physicalId", (String) resolvedItem.get("physicalId"));
                        resolvedItemsObjectBuilder.add("type", (String) resolvedItem.get("type"));
                        resolvedItemsObjectBuilder.add("name", (String) resolvedItem.get("name"));
                        resolvedItemsObjectBuilder.add("revision", (String) resolvedItem.get("revision"));
                        resolvedItemsObjectBuilder.add("title", (String) resolvedItem.get("title"));
                        resolvedItemsObjectBuilder.add("serviceId", (String) resolvedItem.get("serviceId"));
                        resolvedItemsObjectBuilder.add("elementType", (String) resolvedItem.get("elementType"));
                        resolvedItemsObjectBuilder.add("index", (boolean) resolvedItem.get("index"));
                        resolvedItemsBuilder.add(resolvedItemsObjectBuilder);
                    }
                    builder.add(attribute, resolvedItemsBuilder);
                    break;
                case "contexts":
                    List<Map<String, Object>> contextsList = related.getContextsInfo(matrix,
                            new Issue(matrix, (String) attributes.get("physicalid")));
                    JsonArrayBuilder contextsBuilder = _builderFactory.createArrayBuilder();
                    for (Map<String, Object> contexts : contextsList) {
                        JsonObjectBuilder contextsObjectBuilder = _builderFactory.createObjectBuilder();
                        contextsObjectBuilder.add("physicalId", (String) contexts.get("physicalId"));
                        contextsObjectBuilder.add("type", (String) contexts.get("type"));
                        contextsObjectBuilder.add("name", (String) contexts.get("name"));
                        contextsObjectBuilder.add("revision", (String) contexts.get("revision"));
                        contextsObjectBuilder.add("title", (String) contexts.get("title"));
                        contextsObjectBuilder.add("serviceId", (String) contexts.get("serviceId"));
                        contextsObjectBuilder.add("elementType", (String) contexts.get("elementType"));
                        contextsObjectBuilder.add("index", (boolean) contexts.get("index"));
                        contextsBuilder.add(contextsObjectBuilder);
                    }
                    builder.add(attribute, contextsBuilder);
                    break;
                case "resolutionDate":
                case "estimatedStartDate":
                case "estimatedEndDate":
                case "actualStartDate":
                case "actualEndDate":
                case "created":
                case "modified":
                    // All seven date outputs read the value stored under their mapped database key
                    // and pass it through Utilities.convertMQLDateToGMT before writing it.
                    String date = Utilities.convertMQLDateToGMT(matrix, (String) attributes.get(JSON_TO_DB.get(attribute)));
                    builder.add(attribute, date);
                    break;
                case "assigneeFromUsersGroup": {
                    Object responsibilities = null;
                    responsibilities = attributes.get("assigneeFromUsersGroup");

                    // The key is written only when the stored value is a StringList; a single
                    // String or a missing value leaves it out of the output.
                    if (responsibilities instanceof StringList) {
                        JsonArrayBuilder arrayBuilder = _builderFactory.createArrayBuilder();
                        StringList stringList = (StringList) responsibilities;
                        for (int count = 0; count < stringList.size(); count++) {
                            arrayBuilder.add(stringList.get(count));
                        }
                        builder.add(attribute, arrayBuilder);
                    }
                    break;
                }
                case "classification": {
                    Object obj = null;
                    obj = attributes.get(JSON_TO_DB.get(attribute));

                    // Same rule as above: classification appears as an array only for StringList
                    // values and is omitted otherwise.
                    if (obj instanceof StringList) {
                        JsonArrayBuilder arrayBuilder = _builderFactory.createArrayBuilder();
                        StringList sl = (StringList) obj;

                        for (int count = 0; count < sl.size(); count++) {
                            arrayBuilder.add(sl.get(count));
                        }
                        builder.add(attribute, arrayBuilder);
                    }
                    break;
                }
                case "type":
                    String type = (String) attributes.get(JSON_TO_DB.get(attribute));
                    builder.add(attribute, type);
                    // Besides the type name, an icon URL is derived from the type's icon property
                    // under the common/images/ prefix; if getOutputJSONFromAttributesV2 is later
                    // called on this builder, its iconurl replaces this one, since a
                    // JsonObjectBuilder keeps the last value added for a name.
                    builder.add("iconurl", "common/images/" + UINavigatorUtil.getTypeIconProperty(matrix, type));
                    break;
                default: {
                    Object value = null;
                    // Attributes without a JSON_TO_DB mapping keep a null value and are skipped;
                    // only StringList and String values are written, as an array or a string
                    // respectively.
                    if (JSON_TO_DB.containsKey(attribute)) {
                        value = attributes.get(JSON_TO_DB.get(attribute));
                    }

                    if (value instanceof StringList) {
                        JsonArrayBuilder arrayBuilder = _builderFactory.createArrayBuilder();
                        StringList sl = (StringList) value;
                        for (int count = 0; count < sl.size(); count++) {
                            arrayBuilder.add(sl.get(count));
                        }
                        builder.add(attribute, arrayBuilder);
                    } else if (value instanceof String) {
                        String val = (String) value;
                        if (value == null) {
                            val = "";
                        }
                        builder.add(attribute, val);
                    }

                    break;
                }
            }
        }

        // Custom attributes
        Custom custom = new Custom(matrix);
        JsonObjectBuilder customBuilder = _builderFactory.createObjectBuilder();
        // Custom attribute definitions are keyed by their JSON name; each value is read from the
        // map under "attribute[<path>]" and written under that JSON name inside the "custom"
        // object.
        for (Entry<String, Map<String, String>> customEntry : custom.getCustomAttributes(matrix).entrySet()) {
            Map<String, String> customAttribute = customEntry.getValue();
            String path = customAttribute.get("path");

            Object obj = attributes.get("attribute[" + path + "]");
            // Values that are neither a String nor a StringList, including missing ones, leave the
            // custom key out of the "custom" object.
            if (obj instanceof String) {
                String value = (String) attributes.get("attribute[" + path + "]");
                String range = "";
                if (value == null) value = "";
                else {
                    // get the range if it exists
                    String rangeExists = customAttribute.get("range");
                    // When the definition declares a non-empty range, the stored value is replaced
                    // by the getNLSRangeValue result; an empty result falls back to the stored
                    // value. Example: stored v whose lookup returns t is written as t, and written
                    // as v if the lookup returns "".
                    if (rangeExists != null && rangeExists.length() > 0) {
                        range = custom.getNLSRangeValue(matrix, customAttribute.get("name"), value);
                    }
                }
                if (!"".equals(range)) customBuilder.add(customEntry.getKey(), range);
                else customBuilder.add(customEntry.getKey(), value);
            } else if (obj instanceof StringList) {
                // Multi-valued custom attributes get the same range lookup for each element,
                // keeping the element order in the array.
                StringList sl = (StringList) attributes.get("attribute[" + path + "]");

                JsonArrayBuilder arrayBuilder = _builderFactory.createArrayBuilder();
                for (Iterator<String> slI = sl.iterator(); slI.hasNext(); ) {
                    String value = slI.next();
                    String range = "";
                    if (value == null) value = "";
                    else {
                        // get the range if it exists
                        String rangeExists = customAttribute.get("range");
                        if (rangeExists != null && rangeExists.length() > 0) {
                            range = custom.getNLSRangeValue(matrix, customAttribute.get("name"), value);
                        }
                    }
                    if (!"".equals(range)) arrayBuilder.add(range);
                    else arrayBuilder.add(value);
                }
                customBuilder.add(customEntry.getKey(), arrayBuilder);
            }
        }
        // add custom object to builder
        builder.add("custom", customBuilder);

        // Specializations
        // first create the Json object
        JsonObjectBuilder specializationBuilder = _builderFactory.createObjectBuilder();

        // then get the subtype
        String subType = attributes.get("type").toString();
        // Only subtypes get specialization fields; for the base type the "specialization" object
        // is still written, but empty. Each subtype attribute is read as "attribute[<name>]", and
        // a missing value becomes an empty string.
        if (!subType.equals(ISSUE_TYPE)) {
            // get all the attributes
            List<String> subTypeAttributes = specializationType.getSubTypeAttributesNames(subType);
            // then populate the builder
            subTypeAttributes.forEach(attribute -> {
                String value = (String) attributes.get("attribute[" + attribute + "]");
                if (value == null) value = "";
                specializationBuilder.add(attribute, value);
            });
        }
        // add specialization object to builder
        builder.add("specialization", specializationBuilder);

        // add "Issue Template Json Details" attribute
        JsonArrayBuilder attrArrBuilder = _builderFactory.createArrayBuilder();
        JsonObjectBuilder attributesJSON = _builderFactory.createObjectBuilder();
        // The template details value is wrapped as a one-element array under "attribute", holding
        // an object with that single field; when it is absent the "attribute" key is not written.
        Object obj = attributes.get("attribute[Issue Template Json Details]");
        if (obj != null) {
            attributesJSON.add("Issue Template Json Details", obj.toString());
            attrArrBuilder.add(attributesJSON);
            builder.add("attribute", attrArrBuilder);
        }

        //populate the baseType attribute
        builder.add("baseType", "Issue");

        // Returned unbuilt so more fields can be added; baseType is written as "Issue" whatever
        // the subtype.
        return builder;

    }

    /**
     * Adds display fields to a builder supplied by the caller and returns that same builder. Small
     * and large icon paths are built from the type's icon properties under the snresources small
     * and large icon folders, and the policy is read through JSON_TO_DB; an iconurl already in the
     * builder is replaced.
     */
    public static JsonObjectBuilder getOutputJSONFromAttributesV2(Context matrix, Map<String, Object> attributes, JsonObjectBuilder builder) throws Exception {

        // attributes used to display in the user interface
        String type = (String)attributes.get(JSON_TO_DB.get("type"));
        String iconurl = "snresources/images/icons/small/"+UINavigatorUtil.getTypeIconProperty(matrix, type);
        String image = "snresources/images/icons/large/"+UINavigatorUtil.getTypeIconProperty(matrix, type, "large");
        String policy = (String)attributes.get(JSON_TO_DB.get("policy"));
        builder.add("iconurl", iconurl);
        builder.add("image", image);
        builder.add("policy", policy);

        return builder;
    }

    /**
     * Rebuilds a request-shaped object from a previously produced output object. The three
     * relationship arrays are copied only when present, but every scalar field is read with
     * getString and "custom" with getJsonObject, so a missing field, or one of another JSON type,
     * makes the call throw.
     */
    public static JsonObject getInputJSONFromOutputJSON(Context matrix, JsonObject output) {
        JsonObjectBuilder builder =  _builderFactory.createObjectBuilder();
        if(output.containsKey("contexts")){
            builder.add("contexts", output.getJsonArray("contexts"));
        }
        if(output.containsKey("reportedAgainst")){
            builder.add("reportedAgainst", output.getJsonArray("reportedAgainst"));
        }
        if(output.containsKey("resolvedBy")){
            builder.add("resolvedBy", output.getJsonArray("resolvedBy"));
        }
        builder.add("resolutionDate", output.getString("resolutionDate"));
        builder.add("description", output.getString("description"));
        builder.add("estimatedEndDate", output.getString("estimatedEndDate"));
        builder.add("title", output.getString("title"));
        builder.add("resolutionRecommendation", output.getString("resolutionRecommendation"));
        builder.add("resolutionStatement", output.getString("resolutionStatement"));
        builder.add("estimatedStartDate", output.getString("estimatedStartDate"));
        builder.add("priority", output.getString("priority"));
        builder.add("stepsToReproduce", output.getString("stepsToReproduce"));
        builder.add("actionTaken", output.getString("actionTaken"));
        builder.add("custom", output.getJsonObject("custom"));

        return builder.build();
    }

    /**
     * Turns a request body into a map for creation. Defaults from
     * Constants.DEFAULT_VALUES_FOR_CREATION are added only for keys absent from the input, so any
     * key the client sends wins, even a JSON null: {"priority": null} stores JsonValue.NULL, not
     * the default. Strings are unwrapped, nested objects become nested maps, and arrays, numbers,
     * booleans and nulls stay JsonValue instances for the caller to handle.
     */
    public static Map<String, Object> getInputMapFromJSON(Context matrix, JsonObject input) throws Exception {
        Map<String,Object> map = new HashMap<String,Object>();

        //put the default values for the keys missing from the input
        for ( Map.Entry<String,String> entryValue : Constants.DEFAULT_VALUES_FOR_CREATION.entrySet()) {
            String key = entryValue.getKey();
            if (!input.containsKey(key)) {
                String value = entryValue.getValue();
                map.put(key, value);
            }
        }

        //from the JsonObject, get every value, and if it's a String value put it in the map, if it's an object then do a recursive treatment
        for (String key : input.keySet()) {
            // Type + Value can be get from here :
            JsonValue jsonValue = input.get(key);
            if (jsonValue.getValueType() == ValueType.STRING) {
                String value = input.getString(key);
                map.put(key, value);
            } else if (jsonValue.getValueType() == ValueType.OBJECT) {
                map.put(key, getMapFromJSONObject(matrix, input.getJsonObject(key)));
            } else {
                map.put(key, jsonValue);
            }
        }

        return map;
    }

    /**
     * Recursive form of the same conversion for nested objects: strings become String, objects
     * recurse, and every other JSON value is stored unchanged. The Context argument is only passed
     * along to the recursive call.
     */
    public static Map<String, ?> getMapFromJSONObject(Context matrix, JsonObject object) throws Exception {
        Map<String,Object> map = new HashMap<String,Object>();

        for (String key : object.keySet()) {
            // Type + Value can be get from here :
            JsonValue value = object.get(key);
            if (value.getValueType() == ValueType.STRING) {
                map.put(key, object.getString(key));
            } else if (value.getValueType() == ValueType.OBJECT) {
                map.put(key, getMapFromJSONObject(matrix, object.getJsonObject(key)));
            } else {
                map.put(key, value);
            }
        }

        return map;
    }

    /**
     * Inverse conversion for String and Map values only; any other value, including null and the
     * JsonValue entries produced by the methods above, is skipped, so a round trip through
     * getInputMapFromJSON drops arrays, numbers and booleans.
     */
    public static JsonObject getJSONObjectFromMap(Context matrix, Map<String, ?> map) throws Exception {
        JsonObjectBuilder builder =  _builderFactory.createObjectBuilder();

        for (String key : map.keySet()) {
            // Type + Value can be get from here :
            Object o = map.get(key);
            if(o instanceof String) {
                String value = (String) o;
                builder.add(key, value);
            } else if(o instanceof Map) {
                builder.add(key, getJSONObjectFromMap(matrix, (Map<String, ?>) o));
            }
        }

        return builder.build();
    }

    /**
     * Builds a person object from the full name returned by PersonUtil.getFullName, split on
     * single spaces: the last token is the last name, and all earlier tokens, each followed by a
     * space, form the first name. Example: "A B C" gives firstName "A B " and lastName "C"; a
     * one-word name gives an empty firstName.
     */
    public static JsonObject getPerson(Context matrix, String person) throws Exception {
        JsonObjectBuilder builder =  _builderFactory.createObjectBuilder();

        String fullName = PersonUtil.getFullName(matrix, person);
        String[] fullNameArray = fullName.split(" ");
        String firstName = "";
        String lastName = "";
        for(int i = 0; i < fullNameArray.length; i++) {
            if(i == fullNameArray.length - 1) lastName = fullNameArray[fullNameArray.length - 1];
            else firstName = firstName + fullNameArray[i] + " ";
        }
        builder.add("user", person);
        builder.add("firstName", firstName);
        builder.add("lastName", lastName);
        builder.add("fullName", fullName);


        return builder.build();
    }

    /**
     * Copies every entry of a string map into a new JSON object; a null or empty map yields an
     * empty object rather than an error, so the people and group arrays above get an object for
     * every element.
     */
    public static JsonObject getMapToJsonObject(Map<String, String> map) {
        JsonObjectBuilder builder =  _builderFactory.createObjectBuilder();
        if(null != map && !map.isEmpty()) {
            map.keySet().forEach(key -> builder.add(key, map.get(key)));
        	return builder.build();
        }
        return builder.build();
    }
}
