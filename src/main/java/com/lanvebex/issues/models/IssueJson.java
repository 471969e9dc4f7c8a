/*
 * Collects one issue's scalar fields, people, attributes, predicates and related-object lists
 * through setters and add methods, then renders them as a JSON object builder through getJson or
 * getTemplateJson. The constructor reads the requested output mode once and sets flags, and both
 * render methods use those flags to choose which sections to write. Collection fields stay null
 * until their first add, and the renderers treat null as empty. The id, type, element-type and
 * index lists of each relation are read by one shared position, so callers must add exactly one
 * entry to each list per related item. Rendering needs a Context, because user full names and the
 * session time zone are looked up at that point.
 */
package com.lanvebex.issues.models;

import com.matrixone.apps.domain.util.FrameworkException;
import com.matrixone.apps.domain.util.PersonUtil;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import matrix.db.Context;

public class IssueJson {
	/**
	 * Shared by all instances and by the static helpers; a null configuration map gives builders
	 * with default settings.
	 */
	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);
	/**
	 * The trailing Z is a literal and does no zone conversion, so the text is only correct because
	 * convertDateToGMT moves the value to GMT before formatting.
	 */
	private static final DateTimeFormatter dateTimeFormatterAsGMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");  

	/**
	 * The section flags all start true, and the constructor overwrites them for the three known
	 * output modes; any other mode keeps all of them true.
	 */
	private boolean _out_default = true;
	private boolean _out_attribute = true;
	private boolean _out_relations = true;
	/**
	 * When false, affected items are written in flat form, with the last path id only and no
	 * position, even if axis data was added.
	 */
	private boolean _out_3d_pos = true;	
	
	private String physicalId = "";
	private String type = "";
	private String policy = "";
	private String name = "";
	private String title = "";
	private String state = "";
	private String collaborativeSpace = "";
	private String description = "";
	private String icon = "";
	private String org = "";
	/**
	 * May stay null; the renderers then write an empty string for the date.
	 */
	private Date modified;
	private Date originated;
	private String owner = "";
	private String originator = "";
	private Boolean isIndexed = false;
	
	private ArrayList<String> assignees;
	private ArrayList<String> assigneeGroups;
	private ArrayList<String> coOwner;
	private ArrayList<String> informedUsers;
	private ArrayList<String> informedUsersGroups;
	private ArrayList<String> iuGroupTitle;
	private ArrayList<String> informedUsersGroupsTitle;
	private ArrayList<String> assigneeGroupTitle;
	private ArrayList<String> assigneeGroupsTitle;
	private ArrayList<String> contributors;
	/**
	 * Each entry is a path of ids ending with the affected object itself; the entries line up by
	 * position with affectedIdsAxis, affectedTypes, affectedElementTypes and affectedIndex.
	 */
	private ArrayList<List<String>> affectedIds;
	/**
	 * One map per affected item, holding x, y and z; it is used only when its size equals that of
	 * affectedIds.
	 */
	private ArrayList<Map<String,Double>> affectedIdsAxis; 
	private ArrayList<String> affectedTypes;
	private ArrayList<String> affectedElementTypes;
	private ArrayList<Boolean> affectedIndex;
	private ArrayList<String> contextIds;
	private ArrayList<String> contextTypes;
	private ArrayList<String> contextElementTypes;
	private ArrayList<Boolean> contextIndex;
	private ArrayList<String> resolvedByIds;
	private ArrayList<String> resolvedByTypes;
	private ArrayList<String> resolvedByElementTypes;
	private ArrayList<Boolean> resolvedByIndex;
	private ArrayList<String> resolvedItemsIds;
	private ArrayList<String> resolvedItemsTypes;
	private ArrayList<String> resolvedItemsElementTypes;
	private ArrayList<Boolean> resolvedItemsIndex;
	

	/**
	 * Written as top-level keys of the output after the fixed fields, so an attribute named like a
	 * fixed key such as "title" replaces that value in the builder.
	 */
	private Map<String,String> attributes;
	/**
	 * Rendered as an array of single-key objects under "attribute", not as top-level keys.
	 */
	private Map<String,String> otherAttributes;
	
	/**
	 * Values per key keep duplicates here and are deduplicated only while rendering.
	 */
	private Map<String, List<String>> predicates;

	/**
	 * Both "output" and "onlyids" must be present: output is read with toString and onlyids is
	 * cast to Boolean and unboxed.
	 */
	public IssueJson(Map<String,Object> paramMap) {
		String output = paramMap.get("output").toString();
		
		// Only the position flag depends on onlyids; the section flags come from output alone.
		if((Boolean)paramMap.get("onlyids")) {
			_out_3d_pos = false;
		}
		
		// Each known mode turns on a fixed set: "default" writes the default and relation
		// sections, "attribute" writes only the attribute array, and "relations" writes only
		// relations. For an unknown value such as "all" no case matches, so all three sections are
		// written.
		switch(output) {
		case "default" : {
			_out_default = true;
			_out_attribute = false;
			_out_relations = true;
			break;
		}
		case "attribute" : {
			_out_default = false;
			_out_attribute = true;
			_out_relations = false;
			break;
		}
		case "relations" : {
			_out_default = false;
			_out_attribute = false;
			_out_relations = true;
			break;
		}
		}
	}
	
	

	/**
	 * Builds a new builder on each call from the current field values and returns it unbuilt, so a
	 * caller can still add keys. The identity fields are always written and the other sections
	 * follow the flags. Each person entry costs one name lookup through the context.
	 */
	public JsonObjectBuilder getJson(Context context) {
		JsonObjectBuilder json = _builderFactory.createObjectBuilder();
		
		json.add("physicalId", physicalId);
		json.add("type", type);
		json.add("name", name);
		
		if(_out_default) {
			json.add("title", title);
			json.add("state", state);
			json.add("collaborativeSpace", collaborativeSpace);
			json.add("description", description);
			json.add("iconurl", icon);
			json.add("organization", org);
			// Null dates become empty strings; others are shown as GMT text in the form set by
			// dateTimeFormatterAsGMT.
			json.add("modified", convertDateToGMT(context, modified));
			json.add("created", convertDateToGMT(context, originated));
			json.add("owner", userJson(context, owner));
			json.add("originator", userJson(context, originator));
			json.add("indexed", isIndexed);
			json.add("baseType","Issue");

			// Written after the fixed keys, so the attribute value wins when names clash.
			if(attributes != null) {
				attributes.forEach((key, value) -> {
					json.add(key, value);
				});
			}
			// Each predicate key becomes a one-key object in the "additionalPredicate" array. The
			// HashSet removes duplicate values but does not keep their order: a key with values a,
			// a, b gives an array holding a and b in no set order.
			if(predicates != null) {
				JsonArrayBuilder additionalArray = _builderFactory.createArrayBuilder();
				predicates.forEach((key, value) -> {
					HashSet<String> uniqueValues = new HashSet<>(value);
					JsonArrayBuilder jsonArray = _builderFactory.createArrayBuilder();
					for(String v : uniqueValues) {
						jsonArray.add(v);
					}

					JsonObjectBuilder additionalObject = _builderFactory.createObjectBuilder();
					additionalObject.add(key, jsonArray);

					additionalArray.add(additionalObject);
				});
				json.add("additionalPredicate", additionalArray);
			}			
		}
		
		// The "attribute" key is always written in this mode, as an empty array when no other
		// attributes were added.
		if(_out_attribute) {
			JsonArrayBuilder otherAttributeArray = _builderFactory.createArrayBuilder();
			if(otherAttributes != null) {
				otherAttributes.forEach((key, value) -> {
					JsonObjectBuilder attributeJson = _builderFactory.createObjectBuilder();
					attributeJson.add(key, value);

					otherAttributeArray.add(attributeJson);
				});
			}
			json.add("attribute", otherAttributeArray);
		}
		
		// Each relation key is always present, as an empty array when its list was never created.
		if(_out_relations) {
			// Persons go first and groups after them in one array, told apart by the "type" field
			// that userJson and groupJson set.
			JsonArrayBuilder assigneesArray = _builderFactory.createArrayBuilder();
			if(assignees != null) {
				assignees.forEach((name) -> {
					assigneesArray.add(userJson(context, name));
				});
			}
			// Group titles are rendered here, not group names, and groupJson performs no lookup
			// for them.
			if(assigneeGroupsTitle != null) {
				assigneeGroupsTitle.forEach((name) -> {
					assigneesArray.add(groupJson(context, name));
				});
			}
			json.add("assignees", assigneesArray);

			JsonArrayBuilder coOwnersArray = _builderFactory.createArrayBuilder();
			if(coOwner != null) {
				coOwner.forEach((name) -> {
					coOwnersArray.add(userJson(context, name));
				});
			}
			json.add("coOwners", coOwnersArray);

			JsonArrayBuilder contributorsArray = _builderFactory.createArrayBuilder();
			if(contributors != null) {
				contributors.forEach((name) -> {
					contributorsArray.add(userJson(context, name));
				});
			}
			json.add("contributors", contributorsArray);

			JsonArrayBuilder informedUsersArray = _builderFactory.createArrayBuilder();
			if(informedUsers != null) {
				informedUsers.forEach((name) -> {
					informedUsersArray.add(userJson(context, name));
				});
			}
			if(informedUsersGroupsTitle != null) {
				informedUsersGroupsTitle.forEach((name) -> {
					informedUsersArray.add(groupJson(context, name));
				});
			}
			json.add("informedUsers", informedUsersArray);
			
			JsonArrayBuilder reportedAgainstArray = _builderFactory.createArrayBuilder();
			if(affectedIds != null) {
				// Positions are written only if every affected item has an axis entry. With three
				// affected paths and two axis maps the sizes differ, so all three items fall back
				// to the flat form below.
				if(_out_3d_pos && affectedIdsAxis != null && affectedIds.size() == affectedIdsAxis.size()) {
					for(int affectedIdsIndex=0; affectedIdsIndex<affectedIds.size(); ++affectedIdsIndex) {
						// The affected lists are read by the same index, so each affected item
						// needs exactly one call to each of addAffectedId, addAffectedType,
						// addAffectedElementType and addAffectedIndex. Those setters drop null,
						// and addAffectedId drops an empty path, so a dropped value shifts every
						// later item or runs past the end of the shorter list.
						reportedAgainstArray.add(relatedObjects_affectedItems(affectedIds.get(affectedIdsIndex), affectedIdsAxis.get(affectedIdsIndex), affectedTypes.get(affectedIdsIndex), affectedElementTypes.get(affectedIdsIndex), affectedIndex.get(affectedIdsIndex)));
					}
				}else {
					// Flat form: only the last id of each path is kept, and relatedObject turns it
					// into a one-element path.
					for(int affectedIdsIndex=0; affectedIdsIndex<affectedIds.size(); ++affectedIdsIndex) {
						List<String> ids = affectedIds.get(affectedIdsIndex);
						reportedAgainstArray.add(relatedObject(affectedIds.get(affectedIdsIndex).get(ids.size()-1), affectedTypes.get(affectedIdsIndex), affectedElementTypes.get(affectedIdsIndex), affectedIndex.get(affectedIdsIndex)));
					}
				}
			}
			json.add("reportedAgainst", reportedAgainstArray);

			JsonArrayBuilder contextsArray = _builderFactory.createArrayBuilder();
			// The four context lists are read by one position. contextIds drops empty strings
			// while the type, element-type and index setters drop only null, so each context needs
			// one call to each setter.
			if(contextIds != null) {
				for(int contextIdsIndex=0; contextIdsIndex<contextIds.size(); ++contextIdsIndex) {
					contextsArray.add(relatedObject(contextIds.get(contextIdsIndex), contextTypes.get(contextIdsIndex), contextElementTypes.get(contextIdsIndex), contextIndex.get(contextIdsIndex)));
				}
			}
			json.add("contexts", contextsArray);

			// Same shared-position rule as for contexts, for the resolved-by lists.
			JsonArrayBuilder resolvedByArray = _builderFactory.createArrayBuilder();
			if(resolvedByIds != null) {
				for(int resolvedByIdsIndex=0; resolvedByIdsIndex<resolvedByIds.size(); ++resolvedByIdsIndex) {
					resolvedByArray.add(relatedObject(resolvedByIds.get(resolvedByIdsIndex), resolvedByTypes.get(resolvedByIdsIndex), resolvedByElementTypes.get(resolvedByIdsIndex), resolvedByIndex.get(resolvedByIdsIndex)));
				}
			}
			json.add("resolvedBy", resolvedByArray);

			// Same shared-position rule, for the resolved-item lists.
			JsonArrayBuilder resolvedItemsArray = _builderFactory.createArrayBuilder();
			if(resolvedItemsIds != null) {
				for(int resolvedItemsIdsIndex=0; resolvedItemsIdsIndex<resolvedItemsIds.size(); ++resolvedItemsIdsIndex) {
					resolvedItemsArray.add(relatedObject(resolvedItemsIds.get(resolvedItemsIdsIndex), resolvedItemsTypes.get(resolvedItemsIdsIndex), resolvedItemsElementTypes.get(resolvedItemsIdsIndex), resolvedItemsIndex.get(resolvedItemsIdsIndex)));
				}
			}
			json.add("resolvedItems", resolvedItemsArray);
		}
		
		return json;
	}

	
	/**
	 * Works like getJson but also writes "policy", and in the default section also writes the
	 * "attribute" array. When both the default and attribute flags are set, as with an unknown
	 * output mode, "attribute" is added twice with the same content, and the second add replaces
	 * the first.
	 */
	public JsonObjectBuilder getTemplateJson(Context context) {
		JsonObjectBuilder json = _builderFactory.createObjectBuilder();
		
		json.add("physicalId", physicalId);
		json.add("type", type);
		json.add("name", name);
		// Policy is written only by this method and never by getJson.
		json.add("policy", policy);
		
		if(_out_default) {
			json.add("title", title);
			json.add("state", state);
			json.add("collaborativeSpace", collaborativeSpace);
			json.add("description", description);
			json.add("iconurl", icon);
			json.add("organization", org);
			json.add("modified", convertDateToGMT(context, modified));
			json.add("created", convertDateToGMT(context, originated));
			json.add("owner", userJson(context, owner));
			json.add("originator", userJson(context, originator));
			json.add("indexed", isIndexed);
			json.add("baseType","Issue");

			if(attributes != null) {
				attributes.forEach((key, value) -> {
					json.add(key, value);
				});
			}
			if(predicates != null) {
				JsonArrayBuilder additionalArray = _builderFactory.createArrayBuilder();
				predicates.forEach((key, value) -> {
					HashSet<String> uniqueValues = new HashSet<>(value);
					JsonArrayBuilder jsonArray = _builderFactory.createArrayBuilder();
					for(String v : uniqueValues) {
						jsonArray.add(v);
					}

					JsonObjectBuilder additionalObject = _builderFactory.createObjectBuilder();
					additionalObject.add(key, jsonArray);

					additionalArray.add(additionalObject);
				});
				json.add("additionalPredicate", additionalArray);
			}

			// Unlike getJson, the default section here also carries the other-attributes array.
			JsonArrayBuilder otherAttributeArray = _builderFactory.createArrayBuilder();
			if(otherAttributes != null) {
				otherAttributes.forEach((key, value) -> {
					JsonObjectBuilder attributeJson = _builderFactory.createObjectBuilder();
					attributeJson.add(key, value);

					otherAttributeArray.add(attributeJson);
				});
			}
			json.add("attribute", otherAttributeArray);
		}
		
		// Builds the same array as the default section from the same map, so a repeated add gives
		// the same result.
		if(_out_attribute) {
			JsonArrayBuilder otherAttributeArray = _builderFactory.createArrayBuilder();
			if(otherAttributes != null) {
				otherAttributes.forEach((key, value) -> {
					JsonObjectBuilder attributeJson = _builderFactory.createObjectBuilder();
					attributeJson.add(key, value);

					otherAttributeArray.add(attributeJson);
				});
			}
			json.add("attribute", otherAttributeArray);
		}
		
		if(_out_relations) {
			JsonArrayBuilder assigneesArray = _builderFactory.createArrayBuilder();
			if(assignees != null) {
				assignees.forEach((name) -> {
					assigneesArray.add(userJson(context, name));
				});
			}
			if(assigneeGroupsTitle != null) {
				assigneeGroupsTitle.forEach((name) -> {
					assigneesArray.add(groupJson(context, name));
				});
			}
			json.add("assignees", assigneesArray);

			JsonArrayBuilder coOwnersArray = _builderFactory.createArrayBuilder();
			if(coOwner != null) {
				coOwner.forEach((name) -> {
					coOwnersArray.add(userJson(context, name));
				});
			}
			json.add("coOwners", coOwnersArray);

			JsonArrayBuilder contributorsArray = _builderFactory.createArrayBuilder();
			if(contributors != null) {
				contributors.forEach((name) -> {
					contributorsArray.add(userJson(context, name));
				});
			}
			json.add("contributors", contributorsArray);

			JsonArrayBuilder informedUsersArray = _builderFactory.createArrayBuilder();
			if(informedUsers != null) {
				informedUsers.forEach((name) -> {
					informedUsersArray.add(userJson(context, name));
				});
			}
			if(informedUsersGroupsTitle != null) {
				informedUsersGroupsTitle.forEach((name) -> {
					informedUsersArray.add(groupJson(context, name));
				});
			}
			json.add("informedUsers", informedUsersArray);
			
			// Same rule as getJson: positions are written only when the axis list has one entry
			// per affected path.
			JsonArrayBuilder reportedAgainstArray = _builderFactory.createArrayBuilder();
			if(affectedIds != null) {
				if(_out_3d_pos && affectedIdsAxis != null && affectedIds.size() == affectedIdsAxis.size()) {
					for(int affectedIdsIndex=0; affectedIdsIndex<affectedIds.size(); ++affectedIdsIndex) {
						reportedAgainstArray.add(relatedObjects_affectedItems(affectedIds.get(affectedIdsIndex), affectedIdsAxis.get(affectedIdsIndex), affectedTypes.get(affectedIdsIndex), affectedElementTypes.get(affectedIdsIndex), affectedIndex.get(affectedIdsIndex)));
					}
				}else {
					for(int affectedIdsIndex=0; affectedIdsIndex<affectedIds.size(); ++affectedIdsIndex) {
						List<String> ids = affectedIds.get(affectedIdsIndex);
						reportedAgainstArray.add(relatedObject(affectedIds.get(affectedIdsIndex).get(ids.size()-1), affectedTypes.get(affectedIdsIndex), affectedElementTypes.get(affectedIdsIndex), affectedIndex.get(affectedIdsIndex)));
					}
				}
			}
			json.add("reportedAgainst", reportedAgainstArray);

			JsonArrayBuilder contextsArray = _builderFactory.createArrayBuilder();
			if(contextIds != null) {
				for(int contextIdsIndex=0; contextIdsIndex<contextIds.size(); ++contextIdsIndex) {
					contextsArray.add(relatedObject(contextIds.get(contextIdsIndex), contextTypes.get(contextIdsIndex), contextElementTypes.get(contextIdsIndex), contextIndex.get(contextIdsIndex)));
				}
			}
			json.add("contexts", contextsArray);

			JsonArrayBuilder resolvedByArray = _builderFactory.createArrayBuilder();
			if(resolvedByIds != null) {
				for(int resolvedByIdsIndex=0; resolvedByIdsIndex<resolvedByIds.size(); ++resolvedByIdsIndex) {
					resolvedByArray.add(relatedObject(resolvedByIds.get(resolvedByIdsIndex), resolvedByTypes.get(resolvedByIdsIndex), resolvedByElementTypes.get(resolvedByIdsIndex), resolvedByIndex.get(resolvedByIdsIndex)));
				}
			}
			json.add("resolvedBy", resolvedByArray);

			JsonArrayBuilder resolvedItemsArray = _builderFactory.createArrayBuilder();
			if(resolvedItemsIds != null) {
				for(int resolvedItemsIdsIndex=0; resolvedItemsIdsIndex<resolvedItemsIds.size(); ++resolvedItemsIdsIndex) {
					resolvedItemsArray.add(relatedObject(resolvedItemsIds.get(resolvedItemsIdsIndex), resolvedItemsTypes.get(resolvedItemsIdsIndex), resolvedItemsElementTypes.get(resolvedItemsIdsIndex), resolvedItemsIndex.get(resolvedItemsIdsIndex)));
				}
			}
			json.add("resolvedItems", resolvedItemsArray);
		}
		
		return json;
	}
	
	
	/*
	SETTERS
	 */
	public void setPhysicalId(String physicalId) { this.physicalId = (null == physicalId) ? "" : physicalId; }
	/**
	 * Each string setter turns null into an empty string, so the renderers always add a string
	 * value.
	 */
	public void setType(String type) { this.type = (null == type) ? "" : type; }
	public void setPolicy(String policy) { this.policy = (null == policy) ? "" : policy;}
	public void setName(String name) { this.name = (null == name) ? "" : name; }
	public void setTitle(String title) { this.title = (null == title) ? "" : title; }
	public void setState(String state) { this.state = (null == state) ? "" : state; }
	public void setCollaborativeSpace(String collaborativeSpace) { this.collaborativeSpace = (null == collaborativeSpace) ? "" : collaborativeSpace; }
	public void setDescription(String description) { this.description = (null == description) ? "" : description; }
	public void setIcon(String iconurl) { this.icon = (null == iconurl) ? "" : iconurl; }
	public void setOrg(String org){ this.org = (null == org) ? "" : org; }
	/**
	 * Dates are stored as given, null included; conversion happens only at render time.
	 */
	public void setModified(Date modified) { this.modified = modified; }
	public void setOriginated(Date originated) { this.originated = originated; }
	public void setOwner(String owner) { this.owner = (null == owner) ? "" : owner; }
	public void setOriginator(String originator) { this.originator = (null == originator) ? "" : originator; }
	/**
	 * Stored as given; the field starts as false.
	 */
	public void setIsIndexed(Boolean indexed) { this.isIndexed = indexed; }

	/**
	 * The argument must not be null, since isEmpty is called on it directly; empty names are
	 * ignored.
	 */
	public void addAssignees(String assignees) {
		if(assignees.isEmpty()) return ;
		if( this.assignees == null ) { 
			this.assignees = new ArrayList<String>();
			this.assignees.add(assignees); 
		}
		else { this.assignees.add(assignees); }
	} 
	/**
	 * Null or empty group names are ignored, and the list is created on the first accepted name.
	 */
	public void addAssigneeGroup(String assigneeGroups) { 
		if(null == assigneeGroups || assigneeGroups.isEmpty()) return ;
		if( this.assigneeGroups == null ) { this.assigneeGroups = new ArrayList<String>();
		this.assigneeGroups.add(assigneeGroups); }
		else { this.assigneeGroups.add(assigneeGroups); }
	}
	/**
	 * These titles, not the group names, are what the relation sections render as assignee groups.
	 */
	public void addAssigneeGroupTitles(String assigneeGroupsTitle) { 
		if(null == assigneeGroupsTitle || assigneeGroupsTitle.isEmpty()) return ;
		if( this.assigneeGroupsTitle == null ) { this.assigneeGroupsTitle = new ArrayList<String>();
		this.assigneeGroupsTitle.add(assigneeGroupsTitle); }
		else { this.assigneeGroupsTitle.add(assigneeGroupsTitle); }
	}
	public void addInformedUsersGroup(String informedUsersGroups) { 
		if(null == informedUsersGroups || informedUsersGroups.isEmpty()) return ;
		if( this.informedUsersGroups == null ) { this.informedUsersGroups = new ArrayList<String>();
		this.informedUsersGroups.add(informedUsersGroups); }
		else { this.informedUsersGroups.add(informedUsersGroups); }
	}
	/**
	 * The informed-user group titles are rendered after the informed persons in the same array.
	 */
	public void addInformedUsersGroupTitles(String informedUsersGroupsTitle) { 
		if(null == informedUsersGroupsTitle || informedUsersGroupsTitle.isEmpty()) return ;
		if( this.informedUsersGroupsTitle == null ) { this.informedUsersGroupsTitle = new ArrayList<String>();
		this.informedUsersGroupsTitle.add(informedUsersGroupsTitle); }
		else { this.informedUsersGroupsTitle.add(informedUsersGroupsTitle); }
	}
	/**
	 * Null or empty names are skipped; every other name, duplicates included, is kept and rendered
	 * once per add.
	 */
	public void addCoOwner(String coOwner) { 
		if(null == coOwner || coOwner.isEmpty()) return ;
		if( this.coOwner == null ) { this.coOwner = new ArrayList<String>();
		this.coOwner.add(coOwner); }
		else {this.coOwner.add(coOwner); }
	}
	public void addInformedUsers(String informedUsers) { 
		if(null == informedUsers || informedUsers.isEmpty()) return ;
		if( this.informedUsers == null ) { this.informedUsers = new ArrayList<String>();
		this.informedUsers.add(informedUsers); }
		else { this.informedUsers.add(informedUsers); }
	}
	public void addContributors(String contributors) { 
		if(null == contributors || contributors.isEmpty()) return ;
		if( this.contributors == null ) { this.contributors = new ArrayList<String>();
		this.contributors.add(contributors); }
		else { this.contributors.add(contributors); }
	}
	/**
	 * A null value is stored as an empty string, and a repeated key overwrites the earlier value.
	 * The HashMap does not keep insertion order, so the rendered key order is not the add order.
	 */
	public void addAttributes(String key, String value) {
		String v = (null == value) ? "" : value;
		if( attributes == null ) { 
			attributes = new HashMap<String,String>();
			attributes.put(key, v); }
		else { attributes.put(key, v); }
	}
	/**
	 * Same null and repeated-key handling as addAttributes, but the values go to the "attribute"
	 * array.
	 */
	public void addOtherAttributes(String key, String value) {
		String v = (null == value) ? "" : value;
		if( otherAttributes == null ) { 
			otherAttributes = new HashMap<String,String>();
			otherAttributes.put(key, v); }
		else { otherAttributes.put(key, v); }
	}
	/**
	 * The caller's list object itself is stored, so later changes to that list show up in the
	 * output. A null or empty path is skipped.
	 */
	public void addAffectedId(List<String> affectedId){
		if(null == affectedId || affectedId.isEmpty()) return ;
		if( this.affectedIds == null ) { this.affectedIds = new ArrayList<List<String>>();
		this.affectedIds.add(affectedId); }
		else { this.affectedIds.add(affectedId); }
	}
	/**
	 * Null maps are accepted and stored, so an item without a position still takes one slot and
	 * the size match with affectedIds holds.
	 */
	public void addAffectedIdAxis(Map<String,Double> axisMap) {
		if(this.affectedIdsAxis ==null) {
			this.affectedIdsAxis = new ArrayList<Map<String,Double>>();
			this.affectedIdsAxis.add(axisMap);
		}
		else { this.affectedIdsAxis.add(axisMap); }
	}
	/**
	 * Empty type strings are kept and only null is dropped, as in the element-type setter. This
	 * matters for the index alignment with the other affected lists.
	 */
	public void addAffectedType(String affectedTypes){
		if(null == affectedTypes) return ;
		if( this.affectedTypes == null ) { this.affectedTypes = new ArrayList<String>();
		this.affectedTypes.add(affectedTypes); }
		else { this.affectedTypes.add(affectedTypes); }
	}
	/**
	 * Like addAffectedType, only null is dropped, and an empty element type takes a slot.
	 */
	public void addAffectedElementType(String affectedElementTypes){
		if(null == affectedElementTypes) return ;
		if( this.affectedElementTypes == null ) { this.affectedElementTypes = new ArrayList<String>();
		this.affectedElementTypes.add(affectedElementTypes); }
		else { this.affectedElementTypes.add(affectedElementTypes); }
	}
	/**
	 * A null flag is dropped; a real flag takes one slot in the shared position order.
	 */
	public void addAffectedIndex(Boolean affectedIndex) { 
		if(null == affectedIndex) return ;
		if( this.affectedIndex == null ) { this.affectedIndex = new ArrayList<Boolean>();
		this.affectedIndex.add(affectedIndex); }
		else { this.affectedIndex.add(affectedIndex); }
	}
	/**
	 * Empty ids are dropped here but not by the matching type setters, so callers must skip all
	 * four calls together for an empty id.
	 */
	public void addContextId(String contextIds) { 
		if(null == contextIds || contextIds.isEmpty()) return ;
		if( this.contextIds == null ) { this.contextIds = new ArrayList<String>();
		this.contextIds.add(contextIds); }
		else { this.contextIds.add(contextIds); }
	}
	/**
	 * Only null is dropped; an empty type still takes a slot in the shared position order.
	 */
	public void addContextType(String contextTypes) { 
		if(null == contextTypes) return ;
		if( this.contextTypes == null ) { this.contextTypes = new ArrayList<String>();
		this.contextTypes.add(contextTypes); }
		else { this.contextTypes.add(contextTypes); }
	}
	public void addContextElementType(String contextElementTypes) { 
		if(null == contextElementTypes) return ;
		if( this.contextElementTypes == null ) { this.contextElementTypes = new ArrayList<String>();
		this.contextElementTypes.add(contextElementTypes); }
		else { this.contextElementTypes.add(contextElementTypes); }
	}
	public void addContextIndex(Boolean contextIndex) { 
		if(null == contextIndex) return ;
		if( this.contextIndex == null ) { this.contextIndex = new ArrayList<Boolean>();
		this.contextIndex.add(contextIndex); }
		else { this.contextIndex.add(contextIndex); }
	}
	/**
	 * Same empty-id rule as addContextId, for the resolved-by lists.
	 */
	public void addResolvedById(String resolvedByIds) { 
		if(null == resolvedByIds || resolvedByIds.isEmpty()) return ;
		if( this.resolvedByIds == null ) { this.resolvedByIds = new ArrayList<String>();
		this.resolvedByIds.add(resolvedByIds); }
		else { this.resolvedByIds.add(resolvedByIds); }
	}
	public void addResolvedByType(String resolvedByTypes) { 
		if(null == resolvedByTypes) return ;
		if( this.resolvedByTypes == null ) { this.resolvedByTypes = new ArrayList<String>();
		this.resolvedByTypes.add(resolvedByTypes); }
		else { this.resolvedByTypes.add(resolvedByTypes); }
	}
	public void addResolvedByElementType(String resolvedByElementTypes) { 
		if(null == resolvedByElementTypes) return ;
		if( this.resolvedByElementTypes == null ) { this.resolvedByElementTypes = new ArrayList<String>();
		this.resolvedByElementTypes.add(resolvedByElementTypes); }
		else { this.resolvedByElementTypes.add(resolvedByElementTypes); }
	}
	public void addResolvedByIndex(Boolean resolvedByIndex) { 
		if(null == resolvedByIndex) return;
		if( this.resolvedByIndex == null ) { this.resolvedByIndex = new ArrayList<Boolean>();
		this.resolvedByIndex.add(resolvedByIndex); }
		else { this.resolvedByIndex.add(resolvedByIndex); }
	}
	/**
	 * Same empty-id rule as addContextId, for the resolved-item lists.
	 */
	public void addResolvedItemsId(String resolvedItemsIds) { 
		if(null == resolvedItemsIds || resolvedItemsIds.isEmpty()) return ;
		if( this.resolvedItemsIds == null ) { this.resolvedItemsIds = new ArrayList<String>();
		this.resolvedItemsIds.add(resolvedItemsIds); }
		else { this.resolvedItemsIds.add(resolvedItemsIds); }
	}
	public void addResolvedItemType(String resolvedItemsTypes) { 
		if(null == resolvedItemsTypes) return; 
		if( this.resolvedItemsTypes == null ) { this.resolvedItemsTypes = new ArrayList<String>();
		this.resolvedItemsTypes.add(resolvedItemsTypes); }
		else { this.resolvedItemsTypes.add(resolvedItemsTypes); }
	}
	public void addResolvedItemElementType(String resolvedItemsElementTypes) { 
		if(null == resolvedItemsElementTypes) return ;
		if( this.resolvedItemsElementTypes == null ) { this.resolvedItemsElementTypes = new ArrayList<String>();
		this.resolvedItemsElementTypes.add(resolvedItemsElementTypes); }
		else { this.resolvedItemsElementTypes.add(resolvedItemsElementTypes); }
	}
	public void addResolvedItemIndex(Boolean resolvedItemsIndex) { 
		if(null == resolvedItemsIndex) return ;
		if( this.resolvedItemsIndex == null ) { this.resolvedItemsIndex = new ArrayList<Boolean>();
		this.resolvedItemsIndex.add(resolvedItemsIndex); }
		else { this.resolvedItemsIndex.add(resolvedItemsIndex); }
	}
	/**
	 * Values are grouped per key in add order with duplicates kept, and null is stored as an empty
	 * string. Adding ("k", "x") then ("k", null) leaves k mapped to a list of "x" and "".
	 */
	public void addPredicates(String key, String value) {
		String v = (null == value) ? "" : value;
		if(this.predicates == null) {
			this.predicates = new HashMap<String, List<String>>();
			this.predicates.put(key, new ArrayList<String>());
			this.predicates.get(key).add(v);
		} else {
			if(this.predicates.containsKey(key)) {
				this.predicates.get(key).add(v);
			} else {
				this.predicates.put(key, new ArrayList<String>());
				this.predicates.get(key).add(v);
			}
		}
	}
	
	/**
	 * Returns an empty string for null. Otherwise the value's moment is written in GMT: a session
	 * time of 14:30 in a zone one hour ahead of GMT prints 13:30 followed by the literal Z.
	 */
	private static String convertDateToGMT(Context context, Date date) {
		if(date == null) return "";
		
		// The zone id comes from the session; TimeZone.getTimeZone returns GMT for an id it does
		// not recognize.
		ZoneId sessionZone = TimeZone.getTimeZone(context.getSession().getTimezone()).toZoneId();
		ZonedDateTime sessionDateTime = LocalDateTime.ofInstant(date.toInstant(), sessionZone).atZone(sessionZone);
		   
		ZoneId gmtZone = ZoneId.of("GMT");
		// withZoneSameInstant keeps the moment and changes only the zone, so the clock fields
		// shift by the session offset.
		ZonedDateTime gmtDateTime = sessionDateTime.withZoneSameInstant(gmtZone);  
		   
		return dateTimeFormatterAsGMT.format(gmtDateTime);
	}
	  
	/**
	 * Builds a person entry from the full name found through the context. When the lookup throws
	 * FrameworkException, the error is printed and the raw user name is used as the full name
	 * instead, so rendering continues.
	 */
	private static JsonObjectBuilder userJson(Context context, String userName) {
		JsonObjectBuilder personJson = _builderFactory.createObjectBuilder();
		String fullName = userName;
		
		try {
			fullName = PersonUtil.getFullName(context, userName);
		} catch (FrameworkException e) {
			e.printStackTrace();
		}
		
		// Splits on single spaces: the last token becomes lastName and the rest are joined with a
		// trailing space into firstName. "A B C" gives firstName "A B " and lastName "C"; a single
		// token gives an empty firstName.
		String[] fullNameArr = fullName.split(" ");
		String firstName = "";
		String lastName = "";
		for(int i=0; i<fullNameArr.length;++i) {
			if(i == fullNameArr.length-1) {
				lastName = fullNameArr[fullNameArr.length-1];
			}else {
				firstName += fullNameArr[i];
				firstName += " ";
			}
		}
		
		personJson.add("fullName", fullName);
		personJson.add("firstName", firstName);
		personJson.add("lastName", lastName);
		personJson.add("user", userName);
		personJson.add("type", "person");
		
		return personJson;
	}

	/**
	 * Gives the same shape as a person entry, with empty first and last names and type "group". No
	 * lookup is done, so the given name fills both fullName and user.
	 */
	private static JsonObjectBuilder groupJson(Context context, String groupName) {
		JsonObjectBuilder groupJson = _builderFactory.createObjectBuilder();		
		groupJson.add("fullName", groupName);
		groupJson.add("firstName", "");
		groupJson.add("lastName", "");
		groupJson.add("user", groupName);
		groupJson.add("type", "group");
		return groupJson;
	}

	/**
	 * Flat form for a related object: the path holds only the object's own id.
	 */
	private static JsonObjectBuilder relatedObject(String physicalId, String type, String elementType, Boolean index) {
		JsonObjectBuilder relatedObj = _builderFactory.createObjectBuilder();
		JsonArrayBuilder pathJson = _builderFactory.createArrayBuilder();
		relatedObj.add("physicalId",physicalId);
		pathJson.add(physicalId);
		relatedObj.add("path",pathJson);
		relatedObj.add("objectType",type);
		relatedObj.add("elementType",elementType);
		relatedObj.add("index",index);
		
		return relatedObj;
	}

	/**
	 * ids is a path whose last element is the object itself and must not be empty. A null axis
	 * means no position; otherwise axis must hold "x", "y" and "z" because each value is unboxed
	 * when compared with zero.
	 */
	private static JsonObjectBuilder relatedObjects_affectedItems(List<String> ids, Map<String,Double> axis, String type, String elementType, Boolean index) {
		JsonObjectBuilder relatedObj = _builderFactory.createObjectBuilder();
		
		// The last path element is the object itself, so it is also the entry's physicalId.
		relatedObj.add("physicalId",ids.get(ids.size()-1));
		JsonArrayBuilder pathJson = _builderFactory.createArrayBuilder();
		JsonObjectBuilder positionJson = _builderFactory.createObjectBuilder();
		// The whole path is copied in order, so the first id is the outermost element.
		for(String id : ids) {
			pathJson.add(id);
		}
		relatedObj.add("path",pathJson);
		
		// a position at the origin is treated as "no position"
		if(axis != null && !(axis.get("x") == 0 && axis.get("y") == 0 && axis.get("z") == 0)) {
			relatedObj.add("position",positionJson.add("x",axis.get("x")).add("y",axis.get("y")).add("z",axis.get("z")));
		}
		// Type, element type and index are written after the optional position and are taken
		// unchanged from the parallel lists.
		relatedObj.add("objectType",type);
		relatedObj.add("elementType",elementType);
		relatedObj.add("index",index);
		
		return relatedObj;
	}
}
