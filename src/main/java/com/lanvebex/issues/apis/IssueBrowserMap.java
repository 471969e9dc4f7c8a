/*
 * Converts one browsed issue into a Jakarta JSON object builder through an IssueJson helper. The
 * two-argument constructor supplies the issue and an indexed flag. getIssue and getTemplate copy
 * the issue's scalar fields, walk its affected-item, context, resolved-by and resolution lists,
 * keep its library tags, and add additional attributes before asking IssueJson for the result. In
 * getIssue the indexed flag chooses whether additional attributes come from index selectables or
 * real-time selectables; getTemplate always reads the real-time ones and also sets the policy.
 * With the no-argument constructor the issue stays null and both getters return null.
 */
package com.lanvebex.issues.apis;

import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;
import com.lanvebex.enovia.issue.query.IXBrowseAffectedItem;
import com.lanvebex.enovia.issue.query.IXBrowseContext;
import com.lanvebex.enovia.issue.query.IXBrowseIssue;
import com.lanvebex.enovia.issue.query.IXBrowseResolution;
import com.lanvebex.enovia.issue.query.IXBrowseResolvedBy;
import com.lanvebex.enovia.issue.query.clause.XIssueAdditionalIndexSelectables;
import com.lanvebex.enovia.issue.query.clause.XIssueAdditionalRealTimeSelectables;
import com.lanvebex.issues.models.IssueJson;
import com.lanvebex.issues.utils.IssueBrowserQuery;

import jakarta.json.Json;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObjectBuilder;

import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.Pair;
import matrix.util.StringList;

/**Maps the Native Issue objects to Issue Browser Json format, using Jakarta Json */
public class IssueBrowserMap {

	private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);
	/**
	 * Set only by the two-argument constructor; while it is null, getIssue and getTemplate return
	 * null without building anything.
	 */
	private IXBrowseIssue _browseIssue =null;
	/**
	 * Defaults to true. It is copied into the JSON as the isIndexed flag and, in getIssue, picks
	 * which additional-attribute source is read.
	 */
	private boolean _isIndexed = true;
	private static final DateTimeFormatter dateTimeFormatterAsGMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	public IssueBrowserMap(IXBrowseIssue browseObj,boolean isIndexed) {
		_browseIssue =browseObj;
		_isIndexed=isIndexed;
	}
	
	/**
	 * Leaves _browseIssue null, so either getter called on this instance returns null.
	 */
	public IssueBrowserMap() {		
	}


	/**
	 * Gets the issue.
	 *
	 * @param context the context
	 * @param pref the pref
	 * @return the issue
	 * @throws Exception the exception
	 */
	public JsonObjectBuilder getIssue(final Context context, final Map<String, Object> pref) throws Exception {
		if(null==_browseIssue)
			return null;

		// The preferences map goes straight to IssueJson; every setter and adder below writes into
		// this one builder, which getJson turns into the output.
		IssueJson issueJsonBuilder = new IssueJson(pref);

		//Map the supported attributes


		issueJsonBuilder.setPhysicalId(_browseIssue.getPhysicalId());
		issueJsonBuilder.setType(_browseIssue.getType());
		issueJsonBuilder.setTitle(_browseIssue.getTitle());
		issueJsonBuilder.setDescription(_browseIssue.getDescription());
		issueJsonBuilder.setName(_browseIssue.getName());
		issueJsonBuilder.setOwner(_browseIssue.getOwner());
		issueJsonBuilder.setCollaborativeSpace(_browseIssue.getProject());
		issueJsonBuilder.setState(_browseIssue.getCurrent());
		issueJsonBuilder.setIcon( _browseIssue.getTypeIconUrl());
		issueJsonBuilder.setOriginated( _browseIssue.getOriginatedDate());
		issueJsonBuilder.setModified(_browseIssue.getModifiedDate());
		issueJsonBuilder.setOriginator(_browseIssue.getOriginator());
		issueJsonBuilder.setOrg(_browseIssue.getOrganization());
		issueJsonBuilder.setIsIndexed(_isIndexed);

		//process affected items
		processAffectedItems(context, _browseIssue.getAffectedItemsList(), issueJsonBuilder);
		// process context
		processContexts(context, _browseIssue.getContextList(), issueJsonBuilder);
		//process resolution by
		processResolvedBy(context, _browseIssue.getResolvedByList(), issueJsonBuilder);
		//process Resolution
		processResolvedItems(context, _browseIssue.getResolutionList(), issueJsonBuilder);

		// Runs after the four relation lists so that predicates are added to the same builder
		// before the attribute passes.
		processDs6wTags(_browseIssue.getDs6wTagFacet(), issueJsonBuilder);

		// Index and real-time selectables come from different maps on the issue and use different
		// key enums, so each source is paired with the matching output-key map from
		// IssueBrowserQuery.
		if(_isIndexed) {
			processAdditionalIndexAttributes(_browseIssue.getIndexAdditionalSelectablesAsListItem(),IssueBrowserQuery.outputKeyToIndexSelectables(),issueJsonBuilder);
		}
		else {
			processAdditionalRealTimeAttributes(_browseIssue.getRealTimeAdditionalSelectablesList(),IssueBrowserQuery.outputKeyToRealTimeSelectables(),issueJsonBuilder);
		}

		// The same flag chooses the source for the free-form "other" attributes, so both attribute
		// passes always read from one source.
		if(_isIndexed) {

			processOtherAdditionalIndexAttributes(_browseIssue.getIndexOtherAdditionalSelectablesAsList(),issueJsonBuilder);
		}
		else {

			processOtherAdditionalRealTimeAttributes(_browseIssue.getRealTimeOtherAdditionalSelectables(),issueJsonBuilder);
		}
		
		// The builder is complete only at this point; the context is passed on to getJson.
		return issueJsonBuilder.getJson(context);

	}


	/**
	 * Gets the template.
	 *
	 * @param context the context
	 * @param pref the pref
	 * @return the template
	 * @throws Exception the exception
	 */
	public JsonObjectBuilder getTemplate(final Context context, final Map<String, Object> pref) throws Exception {
		if(null==_browseIssue)
			return null;
		IssueJson issueJsonBuilder = new IssueJson(pref);

		issueJsonBuilder.setPhysicalId(_browseIssue.getPhysicalId());
		issueJsonBuilder.setType(_browseIssue.getType());
		// The policy is set only in the template path; getIssue never writes it.
		issueJsonBuilder.setPolicy(_browseIssue.getPolicy());
		issueJsonBuilder.setTitle(_browseIssue.getTitle());
		issueJsonBuilder.setDescription(_browseIssue.getDescription());
		issueJsonBuilder.setName(_browseIssue.getName());
		issueJsonBuilder.setOwner(_browseIssue.getOwner());
		issueJsonBuilder.setCollaborativeSpace(_browseIssue.getProject());
		issueJsonBuilder.setState(_browseIssue.getCurrent());
		issueJsonBuilder.setIcon( _browseIssue.getTypeIconUrl());
		issueJsonBuilder.setOriginated( _browseIssue.getOriginatedDate());
		issueJsonBuilder.setModified(_browseIssue.getModifiedDate());
		issueJsonBuilder.setOriginator(_browseIssue.getOriginator());
		issueJsonBuilder.setOrg(_browseIssue.getOrganization());
		issueJsonBuilder.setIsIndexed(_isIndexed);

		//process affected items
		processAffectedItems(context, _browseIssue.getAffectedItemsList(), issueJsonBuilder);
		// process context
		processContexts(context, _browseIssue.getContextList(), issueJsonBuilder);
		//process resolution by
		processResolvedBy(context, _browseIssue.getResolvedByList(), issueJsonBuilder);
		//process Resolution
		processResolvedItems(context, _browseIssue.getResolutionList(), issueJsonBuilder);

		processDs6wTags(_browseIssue.getDs6wTagFacet(), issueJsonBuilder);
		//process additional atttribute
		processAdditionalRealTimeAttributes(_browseIssue.getRealTimeAdditionalSelectablesList(),IssueBrowserQuery.outputKeyToRealTimeSelectables(),issueJsonBuilder);

		// The template ignores _isIndexed for attribute sources and always reads real-time
		// selectables, although the flag itself is still written above.
		processOtherAdditionalRealTimeAttributes(_browseIssue.getRealTimeOtherAdditionalSelectables(),issueJsonBuilder);

		
		// getTemplateJson is used here instead of getJson, so the template and issue outputs are
		// shaped by different IssueJson methods.
		return issueJsonBuilder.getTemplateJson(context);


	}



	/**
	 * Process  predicates.
	 *
	 * @param tags the tags
	 * @param json the json
	 */
	private void processDs6wTags (List<Pair<String, String>> tags ,IssueJson json) {


		// A null tag list adds no predicates.
		if(null!=tags) {
			for (Pair<String, String> pair : tags) {
				// Both tests are needed because "libraries" does not contain "library". A key
				// containing "libraries" passes the first test, and one containing "library"
				// passes the second. Tags with other keys are dropped.
				if(pair.getKey().contains("libraries") || pair.getKey().contains("library")) {
					json.addPredicates(pair.getKey(), pair.getValue());
				}

			}
		}

	}



	/**
	 * Process additional attributes.
	 *
	 * @param attributeList the attribute values by selectable
	 * @param attributes the selectables by output key
	 * @param json the json
	 */
	private void processAdditionalIndexAttributes(Map<XIssueAdditionalIndexSelectables, StringList> attributeList,
			Map<String, XIssueAdditionalIndexSelectables> attributes, IssueJson json) {

		// Walks the output-key map, not the value map, so only selectables listed there are
		// emitted. A selectable with no values becomes an empty list, so its case runs but adds
		// nothing.
		attributes.forEach((key,value)->{

			StringList temp =attributeList.get(value);
			if(null==temp) {
				temp = new StringList();
			}

			// Named output keys go to dedicated IssueJson adders. Any other key goes to
			// addAttributes with one call per value; for example, values ["a","b"] under key K
			// give addAttributes(K,"a") then addAttributes(K,"b").
			switch (key) {
			case "assignees":
				for(String t : temp.toStringArray()) {
					json.addAssignees(t);
				}
				break;
			case "assigneeUsersGroupTitle":
				if(null==temp) {
					break;
				}
				for(String t : temp.toStringArray()) {
					json.addAssigneeGroupTitles(t);
				}
				break;
			case "assigneeGroups":
				for(String t : temp.toStringArray()) {
					json.addAssigneeGroup(t);
				}
				break;

			case "coOwners":
				for(String t : temp.toStringArray()) {
					json.addCoOwner(t);
				}
				break;
			case "contributors":
				for(String t : temp.toStringArray()) {
					json.addContributors(t);
				}
				break;

			case "informedUsers":
				for(String t : temp.toStringArray()) {
					json.addInformedUsers(t);
				}
				break;
			case "informedUsersGroups":
				for(String t : temp.toStringArray()) {
					json.addInformedUsersGroup(t);
				}
				break;
			case "informedUsersGroupTitle":
				if(null==temp) {
					break;
				}
				for(String t : temp.toStringArray()) {
					json.addInformedUsersGroupTitles(t);
				}
				break;

			default:
				for(String t : temp) {
					json.addAttributes(key,t);
				}

				break;
			}

		});

	}

	/**
	 * Process additional attributes.
	 *
	 * @param attributeList the attribute values by selectable
	 * @param attributes the selectables by output key
	 * @param json the json
	 */
	private void processAdditionalRealTimeAttributes(Map<XIssueAdditionalRealTimeSelectables, StringList> attributeList,
			Map<String, XIssueAdditionalRealTimeSelectables> attributes, IssueJson json) {

		// Mirrors the index version case for case but reads real-time selectables; a change to one
		// switch should be made to the other so that both sources produce the same JSON keys.
		attributes.forEach((key,value)->{

			StringList temp =attributeList.get(value);
			if(null==temp) {
				temp = new StringList();
			}

			// Output keys are matched exactly and case-sensitively; a key that differs only in
			// case falls through to addAttributes.
			switch (key) {
			case "assignees":
				for(String t : temp.toStringArray()) {
					json.addAssignees(t);
				}
				break;
			case "assigneeUsersGroupTitle":
				if(null==temp) {
					break;
				}
				for(String t : temp.toStringArray()) {
					json.addAssigneeGroupTitles(t);
				}
				break;
			case "assigneeGroups":
				for(String t : temp.toStringArray()) {
					json.addAssigneeGroup(t);
				}
				break;

			case "coOwners":
				for(String t : temp.toStringArray()) {
					json.addCoOwner(t);
				}
				break;
			case "contributors":
				for(String t : temp.toStringArray()) {
					json.addContributors(t);
				}
				break;

			case "informedUsers":
				for(String t : temp.toStringArray()) {
					json.addInformedUsers(t);
				}
				break;
			case "informedUsersGroups":
				for(String t : temp.toStringArray()) {
					json.addInformedUsersGroup(t);
				}
				break;
			case "informedUsersGroupTitle":
				if(null==temp) {
					break;
				}
				for(String t : temp.toStringArray()) {
					json.addInformedUsersGroupTitles(t);
				}
				break;

			default:
				for(String t : temp) {
					json.addAttributes(key,t);
				}

				break;
			}

		});

	}



	/**
	 * Process other additional attributes.
	 *
	 * @param attributelList the attribute values by key
	 * @param json the json
	 */
	private void processOtherAdditionalIndexAttributes(Map<String, StringList> attributelList,  IssueJson json) {

		// Every entry in the map produces exactly one addOtherAttributes call, whatever number of
		// values it holds.
		attributelList.forEach((key,value)->{
			StringList temp =null;


			switch (key) {
			default:
				temp = value;
				if(null==temp) {
					temp = new StringList();
				}

				String curKey =  key;

				// Strips the "attribute[" prefix and every "]" in the key; for example,
				// "attribute[Title]" becomes "Title". Keys without the prefix are used unchanged.
				if(key.startsWith("attribute[")) {
					curKey = curKey.replace("attribute[", "").replace("]", "");
				}
				// No values (or null) become an empty string, a single value is passed as is, and
				// two or more values are passed as the list's toString form in one string.
				if(temp.isEmpty()) {
					json.addOtherAttributes(curKey, "");
				}
				else if(temp.size()==1)
					json.addOtherAttributes(curKey, temp.get(0));
				else {
					json.addOtherAttributes(curKey, temp.toString());			
				}
				break;
			}

		});
	}	

	/**
	 * Process other additional attributes.
	 *
	 * @param attributelList the attribute values by key
	 * @param json the json
	 */
	private void processOtherAdditionalRealTimeAttributes(Map<String, StringList> attributelList,  IssueJson json) {


		// Same handling as the index variant: one addOtherAttributes call per key, with the
		// "attribute[...]" wrapper removed.
		attributelList.forEach((key,value)->{
			StringList temp =null;


			switch (key) {
			default:
				temp = value;
				if(null==temp) {
					temp = new StringList();
				}

				String curKey =  key;

				if(key.startsWith("attribute[")) {
					curKey = curKey.replace("attribute[", "").replace("]", "");
				}
				if(temp.isEmpty()) {
					json.addOtherAttributes(curKey, "");
				}
				else if(temp.size()==1)
					json.addOtherAttributes(curKey, temp.get(0));
				else {
					json.addOtherAttributes(curKey, temp.toString());			
				}
				break;
			}

		});
	}

	/**
	 * Process resolvedItems.
	 *
	 * @param context the context
	 * @param resolvedItems the resolved items
	 * @param json the json
	 */
	private void processResolvedItems (Context context, List<IXBrowseResolution> resolvedItems,IssueJson json ) throws Exception {

		// Each resolution contributes one entry to each of the four resolved-item adders.
		for (int i = 0; i < resolvedItems.size(); i++) {
			IXBrowseResolution bro = resolvedItems.get(i);
			List<IResourceHandler>  resItem = bro.getResourceHandler();
			List<String> ResId = resItem.stream().map(IResourceHandler::getURI).collect(Collectors.toList());
			// Only the last resource handler is used, for both the id and the element type. With
			// three handlers rSize is 2, so the third URI and the third element type are taken.
			// This assumes each resolution has at least one handler.
			int rSize = ResId.size()-1;
			json.addResolvedItemsId(ResId.get(rSize));
			json.addResolvedItemElementType(resItem.get(rSize).getPointedElementType().toString());
			// The type is always written as an empty string and the index flag as false, whatever
			// the handler is.
			json.addResolvedItemType("");
			json.addResolvedItemIndex(false);
		}

	}


	/**
	 * Process affected items.
	 *
	 * @param context the context
	 * @param affecteditems the affecteditems
	 * @param json the json
	 */
	private void processAffectedItems (Context context, List<IXBrowseAffectedItem> affecteditems,IssueJson json ) throws Exception {

		// Unlike resolutions, each affected item passes its whole URI list to addAffectedId, while
		// the element type still comes from the last handler only.
		for(int i=0;i<affecteditems.size();i++) {
			IXBrowseAffectedItem bro = affecteditems.get(i);
			List<IResourceHandler>  affectedItem = bro.getResourceHandler();
			List<String> affectedUri = affectedItem.stream().map(IResourceHandler::getURI).collect(Collectors.toList());
			int rSize = affectedUri.size()-1;
			json.addAffectedId(affectedUri);

			// A new map is built for each item so that items do not share coordinates; each axis
			// is boxed as a Double under the keys x, y and z.
			Map<String, Double> xyz = new HashMap<>();
			xyz.put("x", Double.valueOf(bro.getXAxis()));
			xyz.put("y", Double.valueOf(bro.getYAxis()));
			xyz.put("z", Double.valueOf(bro.getZAxis()));

			json.addAffectedIdAxis(xyz);
			// This uses the same last-handler index as the URI list, so it needs at least one
			// handler per affected item.
			json.addAffectedElementType(affectedItem.get(rSize).getPointedElementType().toString());
			json.addAffectedType("");
			json.addAffectedIndex(false);		

		}	

	}

	/**
	 * Process contexts.
	 *
	 * @param context the context
	 * @param newcontexts the contexts
	 * @param json the json
	 */
	private void processContexts (Context context, List<IXBrowseContext> newcontexts,IssueJson json ) throws Exception {
		// Each context has a single resource handler, so its URI and element type are written
		// directly, with an empty type and a false index flag.
		for(int i=0;i<newcontexts.size();i++) {
			IXBrowseContext bro = newcontexts.get(i);
			IResourceHandler  resource = bro.getResourceHandler();

			json.addContextId(resource.getURI());
			json.addContextElementType(resource.getPointedElementType().toString());
			json.addContextType("");
			json.addContextIndex(false);		

		}	

	}

	/**
	 * Process resolved by.
	 *
	 * @param context the context
	 * @param resolveByItems the resolved by items
	 * @param json the json
	 */
	private void processResolvedBy (Context context, List<IXBrowseResolvedBy> resolveByItems, IssueJson json)throws Exception {

		// Resolved-by entries follow the same one-handler pattern as contexts, with one call to
		// each of the four adders per entry.
		for (int i = 0; i < resolveByItems.size(); i++) {
			IXBrowseResolvedBy bro = resolveByItems.get(i);
			IResourceHandler  resolvedItem = bro.getResourceHandler();
			json.addResolvedById(resolvedItem.getURI());
			json.addResolvedByElementType(resolvedItem.getPointedElementType().toString());
			json.addResolvedByType("");
			json.addResolvedByIndex(false);
		}


	}

}
