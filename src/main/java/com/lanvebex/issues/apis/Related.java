package com.lanvebex.issues.apis;

import com.lanvebex.cv.query.fetch.CVFetch;
import com.lanvebex.enovia.changecommon.interfaces.IECMError;
import com.lanvebex.enovia.changecommon.interfaces.IECMReport;
import com.lanvebex.enovia.changecommon.interfaces.IResourceHandler;
import com.lanvebex.enovia.changecommon.utils.Coordinate3D;
import com.lanvebex.enovia.issue.factory.XIssueFactory;
import com.lanvebex.enovia.issue.interfaces.IAffectedItem;
import com.lanvebex.enovia.issue.issuepointer.IXAffectedItem;
import com.lanvebex.enovia.issue.issuepointer.IXAffectedItemBuilder;
import com.lanvebex.enovia.issue.issuepointer.IXContextItem;
import com.lanvebex.enovia.issue.issuepointer.IXContextItemBuilder;
import com.lanvebex.enovia.issue.issuepointer.IXResolution;
import com.lanvebex.enovia.issue.issuepointer.IXResolutionBuilder;
import com.lanvebex.enovia.issue.issuepointer.IXResolvedBy;
import com.lanvebex.enovia.issue.issuepointer.IXResolvedByBuilder;
import com.lanvebex.enovia.issue.modeler.IXIssue;
import com.lanvebex.enovia.issue.query.clause.XIssueAvailability;
import com.lanvebex.federated_search.exceptions.FederatedSearchException;
import com.lanvebex.federated_search.fetch_utils.FetchQueryParam;
import com.lanvebex.federated_search.search_utils.answer.JSONHit;
import com.lanvebex.i3dxdomain.registry.i3DXDomainRegistryItem;
import com.lanvebex.i3dxdomain.registry.i3DXDomainRegistryManager;
import com.lanvebex.issues.models.Issue;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Related objects management
 */
public class Related {


	private final Logger _logger = Logger.getLogger("com.lanvebex.issues.apis");
	
	/***
	 * Constructor
	 * @param ctx
	 * @throws Exception
	 */
	public Related(Context ctx) throws Exception {

	}
	
	/**
	 * From all the Linkers get a list of related objects physical ids related to an issue
	 * @param ctx Authenticated context to be used to connect to the 3dspace
	 * @param issue
	 * @return the list of physical ids
	 * @throws Exception
	 */
	public List<String> getRelated(Context ctx, DomainObject issue) throws Exception {
	    
		// Ids appear in the order contexts, reported against, resolved by. Duplicates across kinds
		// are kept and resolved items are not included. Each helper loads the issue from the
		// database on its own.
		List<String> contexts = getContexts(ctx, issue);
		List<String> reportedAgainst = getReportedAgainst(ctx, issue);
		List<String> resolvedBy = getResolvedBy(ctx, issue);
		List <List<String>> related = new ArrayList<List<String>>();
		related.add(contexts);
		related.add(reportedAgainst);
		related.add(resolvedBy);
		List <String> merger = related.stream().flatMap(List::stream).collect(Collectors.toList());
		return merger;
	}
	
	/**
	 * Retrieves useful Additionnal Infos linked to the issue
	 * @param ctx Authenticated context to be used to connect to the 3dspace
	 * @param issue
	 * @return a map with the keys contexts, reportedAgainst, resolvedBy and resolvedItems, each holding a list of info maps
	 * @throws Exception
	 */
	public Map<String, List<Map<String, Object>>> getInfo(Context ctx, DomainObject issue) throws Exception {
		
		if(getRelated(ctx, issue).isEmpty()) {
			_logger.info("No related objects attached to the issue");
			Map<String, List<Map<String, ?>>>  noInfo = new HashMap<String, List<Map<String, ?>>>();
			noInfo.put("contexts", new ArrayList<Map<String, ?>>());
			noInfo.put("reportedAgainst", new ArrayList<Map<String, ?>>());
			noInfo.put("resolvedBy", new ArrayList<Map<String, ?>>());
		}
		
		// The four keys are present in every returned map, and each list is empty when the issue
		// has no items of that kind. Every helper gets its own Issue built from the physical id.
		Map<String, List<Map<String, Object>>>  info = new HashMap<String, List<Map<String, Object>>>();
		info.put("contexts", getContextsInfo(ctx, new Issue(ctx, issue.getPhysicalId(ctx))));
		info.put("reportedAgainst", getReportedAgainstInfo(ctx, new Issue(ctx, issue.getPhysicalId(ctx))));
		info.put("resolvedBy", getResolvedByInfo(ctx, new Issue(ctx, issue.getPhysicalId(ctx))));
		info.put("resolvedItems", getResolvedItemInfo(ctx, new Issue(ctx, issue.getPhysicalId(ctx))));
		return info;
	}
	
	/**
	 * Get all Additional Context, Resolved To and Issue Linkers from an issue to get the owners of the linkers
	 * @param ctx Authenticated context to be used to connect to the 3dspace
	 * @param issue
	 * @param hop the input path. Not used
	 * @return a list of Linkers onwers
	 * @throws Exception
	 */
	public  List<String> getLinkers(Context ctx, Issue issue, List<String> hop) throws Exception {
		// The three owner selects let each row report the linker it came through. Only one of them
		// is kept per row.
		StringList objectSelects = new StringList();
		objectSelects.add("physicalid");
		objectSelects.add("from[Additional Context].owner");
		objectSelects.add("from[Issue].owner");
		objectSelects.add("from[Resolved To].owner");
		StringList relationshipSelects = new StringList();
	    String relationshipPattern = "Additional Context,Issue,Resolved To";
		// Expands in both directions (the two true flags), one level deep, over any type.
		@SuppressWarnings("deprecation")
		MapList result = issue.getRelatedObjects(ctx, 
						         relationshipPattern,
						         "*",
						         objectSelects,
						         relationshipSelects,
						         true,
						         true,
						         (short)1,
						         "",
						         null,
						         0);
		
		List<String> owners = new ArrayList<String>();

		for(int i=0; i <result.size(); i++) {
			   Map<String, String> ctxInfo = (Map<String, String>) result.get(i);
			   String addCtxInfo = ctxInfo.get("from[Additional Context].owner");
			   String issueInfo = ctxInfo.get("from[Issue].owner");
			   String resolvedToInfo = ctxInfo.get("from[Resolved To].owner");
			   // The first non-empty owner wins, in the order Additional Context, Issue, Resolved
			   // To. A row with none adds "", so the list has exactly one entry per related row.
			   owners.add(addCtxInfo != null && !addCtxInfo.isEmpty() ? addCtxInfo : issueInfo != null && !issueInfo.isEmpty() ? issueInfo : 
				   resolvedToInfo != null && !resolvedToInfo.isEmpty() ? resolvedToInfo : "");
		}
		
		return owners;
	}

	/**
	 * Add an entry to the reported against tree in an issue
	 * @param ctx Authenticated context to be used to connect to the 3dspace
	 * @param physicalId the physical id used as key of the returned messages
	 * @param position The positions of the balloon on the root and the target
	 * @param hop the path to add
	 * @return the list of all possible errors and warnings during the operation
	 * @throws Exception
	 */
	public HashMap<String, Map<String, List<String>>> addAffectedItem(Context ctx, DomainObject issue, String physicalId, Map<String, String> position, List<String> hop, String rep, String service,
			String env) throws Exception {
       IXIssue modelerIssue = XIssueFactory.createIssueFactory().retrieveIssueFromDatabase(ctx, issue);
	   
	   IXAffectedItemBuilder builder = XIssueFactory.createIssuePointerFactory().createAffectedItemBuilder();
	   List<String> newPath = new ArrayList<String>();
	   List<String> resourcesFound = new ArrayList<String>();
	   
	   // hop alternates object, relationship, object, and so on, and must hold at least one
	   // element or get(0) throws. Quotes are stripped from every element. For example, ["\"A\"",
	   // "\"r1\"", "\"B\"", "\"r2\"", "\"C\""] gives the builder resources A and C with
	   // relationships r1 and r2, while newPath becomes [A, r1, B, r2, C].
	   String firstObject = hop.get(0).replaceAll("\"", "");
	   builder.addResource(ctx, firstObject, rep, env, service);
	   newPath.add(firstObject);
	   resourcesFound.add(firstObject);
	   
	   // Odd indices are relationships and go to the builder. Intermediate objects at even indices
	   // are recorded in newPath only, as the builder and so the existing items' handlers hold none.
	   for(int i=1; i<hop.size() - 1; i++) {
			
			if(i%2 != 0) {
				String rel = hop.get(i).replaceAll("\"", "");
				builder.addRelationship(ctx, rel);
				newPath.add(rel);
				resourcesFound.add(rel);
			} else {
				String obj = hop.get(i).replaceAll("\"", "");
				newPath.add(obj);
			}	
		}
	   
	   // A one-element hop registers a single resource. Otherwise the last entry closes the path
	   // as the target resource.
	   if(hop.size() >= 2) {
		   String lastObject = hop.get(hop.size() - 1).replaceAll("\"", "");
		   builder.addResource(ctx, lastObject, rep, env, service);
		   newPath.add(lastObject);
		   resourcesFound.add(lastObject);
	   }
	   
	   // A non-empty position map must hold "x", "y" and "z" values that Double.valueOf can parse.
	   // The root balloon is pinned at the origin and only the target takes the given coordinates.
	   if(position != null && !position.isEmpty()) {
		   builder.setBalloonPositionRootReference(ctx, 0.0, 0.0, 0.0);
		   builder.setBalloonPositionTargetReference(ctx, Double.valueOf(position.get("x")), Double.valueOf(position.get("y")), Double.valueOf(position.get("z")));

	   }
	   
	   // An existing item matches only if its handler URIs equal resourcesFound element for element,
	   // in order, without intermediate objects. The size check skips building URI lists for items
	   // of another length.
	   List<IXAffectedItem> affectedItems = modelerIssue.getConnectedAffectedItemList(ctx);
	   IXAffectedItem affectedItem = null;
	   for(IXAffectedItem item: affectedItems) {
		   List<IResourceHandler> itemResources = item.getResourceHandler();
		   if(itemResources.size() == resourcesFound.size()) {
			   List<String> pathUrls = itemResources.stream().map(d-> d.getURI()).collect(Collectors.toList());
			   if(pathUrls.equals(resourcesFound)) {
				   affectedItem = item;
				   break;
			   }
		   }
	   }
	   IECMReport report = null;
	   List<String> warningMsg = new ArrayList<String>();		
	   List<String> errorMsg = new ArrayList<String>();	
	   // A matching EXIST item is not added again. At most its balloon is moved, no report is
	   // produced, and the warning and error lists come back empty.
	   if(affectedItem != null && XIssueAvailability.EXIST == affectedItem.getXAvailability() ) {
		 //Only the balloon position can be updated if the reportedAgainst already exists
		   if(position != null && !position.isEmpty()) {
			   affectedItem.setBalloonPositionTargetReference(ctx, Double.valueOf(position.get("x")), Double.valueOf(position.get("y")), Double.valueOf(position.get("z")));
			   affectedItem.setBalloonPositionRootReference(ctx, 0.0, 0.0, 0.0);
		   }
	   } else {
		  // When there is no match, the builder is submitted and the modeler's warnings and errors
		  // are copied as plain message strings.
		  report = modelerIssue.addResourcePointer(ctx,  Arrays.asList(builder));
	   
		   List<IECMError> warningList = report.getWarningList();
		   List<IECMError> errorList = report.getErrorList();
		   for ( IECMError m: warningList) { warningMsg.add(m.getMessage());}
		   for ( IECMError m: errorList) { errorMsg.add(m.getMessage());}
	   }
	   // The result has the shape { physicalId: { "warning": [...], "error": [...], "physicalId":
	   // [physicalId] } }, the same shape the other add methods return.
	   List<String> physicalIds =  new ArrayList<String>();
	   HashMap<String, List<String>> allMsg = new HashMap<String, List<String>>();
	   HashMap<String, Map<String, List<String>>> allMsgs = new HashMap<String, Map<String, List<String>>>();
        physicalIds.add(physicalId);
		allMsg.put("warning", warningMsg);
	    allMsg.put("error", errorMsg); 
	    allMsg.put("physicalId", physicalIds);
	    allMsgs.put(physicalId, allMsg);
	    return allMsgs;
	}
	
	/**
	 * Add an entry to the contexts tree in an issue
	 * @param ctx Authenticated context to be used to connect to the 3dspace
	 * @param physicalId the physical id of the object to add
	 * @return the list of all possible errors and warnings during the operation
	 * @throws Exception
	 */
	public HashMap<String, Map<String, List<String>>> addContext(Context ctx, DomainObject issue, String physicalId, String rep, String service, String env) throws Exception {
      // No existing context item is checked here. Whatever the modeler reports on adding comes
      // back as warnings and errors, keyed by physicalId as in addAffectedItem.
      IXIssue modelerIssue = XIssueFactory.createIssueFactory().retrieveIssueFromDatabase(ctx, issue);
	   
	   IXContextItemBuilder builder = XIssueFactory.createIssuePointerFactory().createContextItemBuilder();
	   builder.addResource(ctx, physicalId, rep, env, service);
	   
	   
	   List<String> warningMsg = new ArrayList<String>();		
	   List<String> errorMsg = new ArrayList<String>();	
	   
	   IECMReport report = modelerIssue.addResourcePointer(ctx,  Arrays.asList(builder));
	   List<IECMError> warningList = report.getWarningList();
	   List<IECMError> errorList = report.getErrorList();
	   for ( IECMError m: warningList) { warningMsg.add(m.getMessage());}
	   for ( IECMError m: errorList) { errorMsg.add(m.getMessage());}
	   List<String> physicalIds =  new ArrayList<String>();
	   HashMap<String, List<String>> allMsg = new HashMap<String, List<String>>();
	   HashMap<String, Map<String, List<String>>> allMsgs = new HashMap<String, Map<String, List<String>>>();
       physicalIds.add(physicalId);
       allMsg.put("warning", warningMsg);
       allMsg.put("error", errorMsg); 
       allMsg.put("physicalId", physicalIds);
       allMsgs.put(physicalId, allMsg);
	   return allMsgs;
	}
	
	/**
	 * Add an entry to the resolved by tree  in an issue
	 * @param ctx Authenticated context to be used to connect to the 3dspace
	 * @param physicalId the physical id of the object to add
	 * @return the list of all possible errors and warnings during the operation
	 * @throws Exception
	 */
	public HashMap<String, Map<String, List<String>>> addResolvedBy(Context ctx, DomainObject issue, String physicalId, String rep, String service, String env) throws Exception {
      // Same flow and result shape as addContext, through a resolved-by builder.
      IXIssue modelerIssue = XIssueFactory.createIssueFactory().retrieveIssueFromDatabase(ctx, issue);
	   
	   IXResolvedByBuilder builder = XIssueFactory.createIssuePointerFactory().createResolvedByBuilder();
	   builder.addResource(ctx, physicalId, rep, env, service);
	   
	   List<String> warningMsg = new ArrayList<String>();		
	   List<String> errorMsg = new ArrayList<String>();		
	   IECMReport report = modelerIssue.addResourcePointer(ctx,  Arrays.asList(builder));
	   
	   List<IECMError> warningList = report.getWarningList();
	   List<IECMError> errorList = report.getErrorList();
	   for ( IECMError m: warningList) { warningMsg.add(m.getMessage());}
	   for ( IECMError m: errorList) { errorMsg.add(m.getMessage());}
	   List<String> physicalIds =  new ArrayList<String>();
	   HashMap<String, List<String>> allMsg = new HashMap<String, List<String>>();
	   HashMap<String, Map<String, List<String>>> allMsgs = new HashMap<String, Map<String, List<String>>>();
       physicalIds.add(physicalId);
       allMsg.put("warning", warningMsg);
       allMsg.put("error", errorMsg); 
       allMsg.put("physicalId", physicalIds);
       allMsgs.put(physicalId, allMsg);
	   return allMsgs;

	}
	
	/**
	 * Add an entry to the resolved items tree  in an issue
	 * @param ctx Authenticated context to be used to connect to the 3dspace
	 * @param physicalId the physical id of the object to add
	 * @return the list of all possible errors and warnings during the operation
	 * @throws Exception
	 */
	public HashMap<String, Map<String, List<String>>> addResolvedItem(Context ctx, DomainObject issue, String physicalId, String rep, String service, String env) throws Exception {
      // Same flow and result shape as addContext, through a resolution builder.
      IXIssue modelerIssue = XIssueFactory.createIssueFactory().retrieveIssueFromDatabase(ctx, issue);
	   
	   IXResolutionBuilder builder = XIssueFactory.createIssuePointerFactory().createResolutionBuilder();
	   builder.addResource(ctx, physicalId, rep, env, service);
	   
	   
	   List<String> warningMsg = new ArrayList<String>();		
	   List<String> errorMsg = new ArrayList<String>();	
	   
	   IECMReport report = modelerIssue.addResourcePointer(ctx,  Arrays.asList(builder));
	   List<IECMError> warningList = report.getWarningList();
	   List<IECMError> errorList = report.getErrorList();
	   for ( IECMError m: warningList) { warningMsg.add(m.getMessage());}
	   for ( IECMError m: errorList) { errorMsg.add(m.getMessage());}
	   List<String> physicalIds =  new ArrayList<String>();
       HashMap<String, List<String>> allMsg = new HashMap<String, List<String>>();
       HashMap<String, Map<String, List<String>>> allMsgs = new HashMap<String, Map<String, List<String>>>();
       physicalIds.add(physicalId);
	   
	   allMsg.put("warning", warningMsg);
	   allMsg.put("error", errorMsg); 
	   allMsg.put("physicalId", physicalIds);
	   allMsgs.put(physicalId, allMsg);
	   return allMsgs;
	}
	
	/**
	 * Get the list of physical ids of reported against paths in an issue
	 * @param ctx Authenticated context to be used to connect to the 3dspace
	 * @param issue
	 * @return A list of physical ids related to reported against
	 * @throws Exception
	 */
	public  List<String> getReportedAgainst(Context ctx, DomainObject issue) throws Exception {
		IXIssue modelerIssue = XIssueFactory.createIssueFactory().retrieveIssueFromDatabase(ctx, issue);
		List <IXAffectedItem> affectedItems = modelerIssue.getConnectedAffectedItemList(ctx);
		List<String> uris = new ArrayList<String>();
			
		// Only the last handler of each affected item is reported, which is the target end of its
		// path. An item with no handlers would make the index -1 and throw.
		for(IXAffectedItem affectedItem : affectedItems) {
			  List<IResourceHandler> resources = affectedItem.getResourceHandler();
			  IResourceHandler resource = resources.get(resources.size() - 1);
			  uris.add(resource.getURI());
		}
		
		return uris;
	}
	
	
	/**
	 * Get all needed information from the reported against tree linked to an issue
	 * @param ctx Authenticated context to be used to connect to the 3dspace
	 * @param issue
	 * @return a list of maps with the useful informations filled
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public  List<Map<String, Object>> getReportedAgainstInfo(Context ctx, Issue issue) throws Exception {
		// Items whose availability is not EXIST are skipped entirely.
		IXIssue modelerIssue = issue.getModelerIssue();
		List <IXAffectedItem> affectedItems = modelerIssue.getConnectedAffectedItemList(ctx);
		List<Map<String, Object>>  result = new ArrayList<Map<String, Object>>();

		if(affectedItems.size() > 0) {
			for(IXAffectedItem affectedItem : affectedItems) {
				if(XIssueAvailability.EXIST == affectedItem.getXAvailability()) {
					Map<String, Object>  retour = new HashMap<String, Object>();
					List<IResourceHandler> resources = affectedItem.getResourceHandler();
					String envId = "";
					
					List<String> paths = new  ArrayList<String>();
					// Paths with more than one handler are expanded through getCompletedPhysicalId
					// on the IAffectedItem view. A single handler uses its URI directly.
					if(resources != null && resources.size() > 1 ) {
						paths = ((IAffectedItem) affectedItem).getCompletedPhysicalId(ctx);
					} else {
						paths = resources.stream().map(d-> d.getURI()).collect(Collectors.toList());
					}
					// The reported physical id is the last entry of paths. Type, environment,
					// service and element type come from the last handler.
					int end = resources.size();
					String physicalId = paths.get(paths.size() - 1);
					String type = resources.get(end - 1).getType(); 
					envId = resources.get(end - 1).getEnvironment(); 
					String serviceId = resources.get(end - 1).getService(); 
					String elementType = resources.get(end - 1).getPointedElementType().toString(); 
					retour.put("physicalId", physicalId);
					retour.put("envId", envId);
					retour.put("serviceId", serviceId);
					retour.put("elementType", elementType);
					// Only LEGACY_3DSPACE elements are looked up in the database, and
					// indexedEles.get(0) requires the physical id to resolve to an object. A
					// missing title or revision becomes "". Other element types get index false
					// and empty descriptive fields.
					if("LEGACY_3DSPACE".equals(elementType)) {
						retour.put("index", true);
						StringList busSelects = new StringList();
						busSelects.add("physicalid");
						busSelects.add("type");
						busSelects.add("name");
						busSelects.add("attribute[Title]");
						busSelects.add("revision");
						 
						 MapList indexedEles = DomainObject.getInfo(ctx, new String[] {physicalId}, busSelects);
						 
						 Map<String, String> valuesMap= (Map<String, String>) indexedEles.get(0);
						 retour.put("type", valuesMap.get("type"));
						 retour.put("name", valuesMap.get("name"));
						 String title = valuesMap.get("attribute[Title]");
				         if(title == null || title.isEmpty()) title = "";
				         retour.put("title", title);
						 String revision = valuesMap.get("revision");
				         if(revision == null || revision.isEmpty()) revision = "";
				         retour.put("revision", revision);
					} else {
						retour.put("index", false);
						retour.put("type", "");
						retour.put("name", "");
						retour.put("title", "");
						retour.put("revision", "");
					}
					
					// Path entries carry only the physical id. Type and title are left as empty
					// strings.
					List <Map<String, String>> result_ = new ArrayList<Map<String, String>>();
					for (int i = 0; i < paths.size(); i++) {
						Map<String, String> item = new HashMap<String, String>();
						item.put("physicalId", paths.get(i));
						item.put("type", "");
						item.put("title", "");
						result_.add(item);
					}
					
					retour.put("completePath", paths);
					retour.put("path", result_);
					Map<String, String> position = new HashMap<String, String>();
					Coordinate3D targetPosition = affectedItem.getBalloonPositionTargetReference();
					  // A position is emitted only when every coordinate is non-zero. A target at
					  // (5.0, 0.0, 2.0) therefore produces no "position" key, because all three x,
					  // y and z entries must be filled before it is added.
					  if (targetPosition != null && targetPosition.xPos != 0.0 && targetPosition.yPos != 0.0 &&  targetPosition.zPos != 0.0) {  
						String posX = Double.toString(targetPosition.xPos);  
					 if(posX != null) position.put("x", posX); 
					String posY = Double.toString(targetPosition.yPos);  
					 if(posX != null) position.put("y", posY);
					 String posZ = Double.toString(targetPosition.zPos);  
					 if(posX != null) position.put("z", posZ);
				}
				if(position.size() == 3)  retour.put("position", position);
					result.add(retour);
				}
			}
		}
			
		return result;
	}
	
	/**
	 * Get the list of physical ids of Contexts paths in an issue
	 * @param ctx Authenticated context to be used to connect to the 3dspace
	 * @param issue
	 * @return A list of physical ids related to Contexts
	 * @throws Exception
	 */
	public  List<String> getContexts(Context ctx, DomainObject issue) throws Exception {
		IXIssue modelerIssue = XIssueFactory.createIssueFactory().retrieveIssueFromDatabase(ctx, issue);
		List <IXContextItem> contextItems = modelerIssue.getConnectedContextItemList(ctx);
		List<String> uris = new ArrayList<String>();
			
		for(IXContextItem contextItem : contextItems) {
			  IResourceHandler resource = contextItem.getResourceHandler();
			  uris.add(resource.getURI());
		}
		
		return uris;
	}
	
	/**
	 * Get all needed information from the Contexts tree linked to an issue
	 * @param ctx Authenticated context to be used to connect to the 3dspace
	 * @param issue
	 * @return a list of maps with the useful informations filled
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public  List<Map<String, Object>> getContextsInfo(Context ctx, Issue issue) throws Exception {
		IXIssue modelerIssue = issue.getModelerIssue();
		List <IXContextItem> contextItems = modelerIssue.getConnectedContextItemList(ctx);
		List<Map<String, Object>>  result = new ArrayList<Map<String, Object>>();

		if(contextItems.size() > 0) {
			for(IXContextItem contextItem : contextItems) {
				Map<String, Object>  retour = new HashMap<String, Object>();
				// Each context item has a single handler, so each one yields exactly one map.
				IResourceHandler resource = contextItem.getResourceHandler();
				retour.put("envId", resource.getEnvironment());
				String physicalId = resource.getURI();
				retour.put("physicalId", resource.getURI());
				retour.put("serviceId", resource.getService());
				retour.put("elementType", resource.getPointedElementType().toString());
				if("LEGACY_3DSPACE".equals(resource.getPointedElementType().toString())) {
					retour.put("index", true);
					StringList busSelects = new StringList();
					busSelects.add("physicalid");
					busSelects.add("type");
					busSelects.add("name");
					busSelects.add("attribute[Title]");
					busSelects.add("revision");
					
					// The lookup requires the URI to resolve to an object, since get(0) is read
					// unconditionally.
					MapList indexedEles = DomainObject.getInfo(ctx, new String[] {physicalId}, busSelects);
					
					Map<String, String> valuesMap= (Map<String, String>) indexedEles.get(0);
					retour.put("type", valuesMap.get("type"));
					retour.put("name", valuesMap.get("name"));
					 String title = valuesMap.get("attribute[Title]");
			         if(title == null || title.isEmpty()) title = "";
			         retour.put("title", title);
					 String revision = valuesMap.get("revision");
			         if(revision == null || revision.isEmpty()) revision = "";
			         retour.put("revision", revision);
				} else {
					retour.put("index", false);
					retour.put("type", "");
					retour.put("name", "");
					retour.put("title", "");
					retour.put("revision", "");
				}
				result.add(retour);
			}
		}
			
		return result;
	}
	
	/**
	 * Get the list of physical ids of Resolved By paths in an issue
	 * @param ctx Authenticated context to be used to connect to the 3dspace
	 * @param issue
	 * @return A list of physical ids related to Resolved By
	 * @throws Exception
	 */
	public  List<String> getResolvedBy(Context ctx, DomainObject issue) throws Exception {
		// Each resolved-by item contributes one URI, in the order the modeler lists them.
		IXIssue modelerIssue = XIssueFactory.createIssueFactory().retrieveIssueFromDatabase(ctx, issue);
		List <IXResolvedBy> resolvedByItems = modelerIssue.getConnectedResolvedByList(ctx);
		List<String> uris = new ArrayList<String>();
			
		for(IXResolvedBy resolvedByItem : resolvedByItems) {
			IResourceHandler resource = resolvedByItem.getResourceHandler();
			uris.add(resource.getURI());
		}
		
		return uris;
	}

	/**
	 * Get all needed information from the Resolved By tree linked to an issue
	 * @param ctx Authenticated context to be used to connect to the 3dspace
	 * @param issue
	 * @return a list of maps with the useful informations filled
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public  List<Map<String, Object>> getResolvedByInfo(Context ctx, Issue issue) throws Exception {
		IXIssue modelerIssue = issue.getModelerIssue();
		List <IXResolvedBy> resolvedByItems = modelerIssue.getConnectedResolvedByList(ctx);
		List<Map<String, Object>>  result = new ArrayList<Map<String, Object>>();

		if(resolvedByItems.size() > 0) {
			for(IXResolvedBy resolvedByItem : resolvedByItems) {
				Map<String, Object>  retour = new HashMap<String, Object>();
				IResourceHandler resource = resolvedByItem.getResourceHandler();
				retour.put("physicalId", resource.getURI());
				retour.put("serviceId", resource.getService());
				retour.put("envId", resource.getEnvironment());
				retour.put("elementType", resource.getPointedElementType().toString());
				if("LEGACY_3DSPACE".equals(resource.getPointedElementType().toString())) {
					retour.put("index", true);
					StringList busSelects = new StringList();
					busSelects.add("physicalid");
					busSelects.add("type");
					busSelects.add("name");
					busSelects.add("attribute[Title]");
					busSelects.add("revision");
					String physicalId = resource.getURI();
					// The lookup requires the URI to resolve to an object, since get(0) is read
					// unconditionally.
					MapList indexedEles = DomainObject.getInfo(ctx, new String[] {physicalId}, busSelects);
					
					Map<String, String> valuesMap= (Map<String, String>) indexedEles.get(0);
					retour.put("type", valuesMap.get("type"));
					retour.put("name", valuesMap.get("name"));
					 String title = valuesMap.get("attribute[Title]");
			         if(title == null || title.isEmpty()) title = "";
			         retour.put("title", title);
					 String revision = valuesMap.get("revision");
			         if(revision == null || revision.isEmpty()) revision = "";
			         retour.put("revision", revision);
				} else {
					retour.put("index", false);
					retour.put("type", "");
					retour.put("name", "");
					retour.put("title", "");
					retour.put("revision", "");
				}
				result.add(retour);
			}
		}
			
		return result;
	}


 /**
  * Get all needed information from the Resolved Items tree linked to an issue
  * @param ctx Authenticated context to be used to connect to the 3dspace
  * @param issue 
  * @return a list of maps with the useful informations filled
  * @throws Exception
  */
@SuppressWarnings("unchecked")
public  List<Map<String, Object>> getResolvedItemInfo(Context ctx, Issue issue) throws Exception {
	IXIssue modelerIssue = issue.getModelerIssue();
	List <IXResolution> resolvedItems = modelerIssue.getConnectedResolutionList(ctx);
	List<Map<String, Object>>  toReturn = new ArrayList<Map<String, Object>>();
	Set<String> uris = new HashSet<String>();

	if(resolvedItems.size() > 0) {
		for(IXResolution resolution : resolvedItems) {
			uris.addAll(resolution.getResourceHandler().stream().map(d-> d.getURI()).collect(Collectors.toList()));
		}
		
		for(IXResolution resolution : resolvedItems) {
			Map<String, Object>  values = new HashMap<String, Object>();
			// Entries use the same keys as the other info lists, filled from each resource handler
			// of the resolution.
			for( IResourceHandler resource : resolution.getResourceHandler()) {
				values.put("physicalId", resource.getURI());
				values.put("envId", resource.getEnvironment());
				values.put("serviceId", resource.getService());
				values.put("elementType", resource.getPointedElementType().toString());
				if("LEGACY_3DSPACE".equals(resource.getPointedElementType().toString())) {
					values.put("index", true);
					StringList busSelects = new StringList();
					busSelects.add("physicalid");
					busSelects.add("type");
					busSelects.add("name");
					busSelects.add("attribute[Title]");
					busSelects.add("revision");
					String physicalId = resource.getURI();
					 
					 // The lookup requires the URI to resolve to an object, since get(0) is read
					 // unconditionally.
					 MapList indexedEles = DomainObject.getInfo(ctx, new String[] {physicalId}, busSelects);
					 Map<String, String> valuesMap= (Map<String, String>) indexedEles.get(0);
					 values.put("type", valuesMap.get("type"));
					 values.put("name", valuesMap.get("name"));
					 String title = valuesMap.get("attribute[Title]");
			         if(title == null || title.isEmpty()) title = "";
			         values.put("title", title);
					 String revision = valuesMap.get("revision");
			        if(revision == null || revision.isEmpty()) revision = "";
			         values.put("revision", revision);
				} else {
					values.put("index", false);
					values.put("type", "");
					values.put("name", "");
					values.put("title", "");
					values.put("revision", "");
				}
			}
			toReturn.add(values);
		}
	}
		
	return toReturn;
	}
	
	
    /**
     * Call your hosted search engine CV Fetch route thanks to the FetchQueryParam
     * @param ctx Authenticated context to be used to connect to the 3dspace
     * @param label the label of the fetch query
     * @param resourceIds the resource ids to fetch
     * @return a map of each fetched resource id to its attribute values
     * @throws FederatedSearchException
     * @throws IOException
     */
	public static Map getFetchResult(Context ctx, String label, Set<String> resourceIds) throws FederatedSearchException, IOException {
	        // The maps are raw. Callers get resource id keys mapped to attribute name/value maps.
	        Map outputValue=new HashMap<>();
	        List<String> predicates = new ArrayList<>();
	        // These four predicates are requested for every resource, and the tenant is taken from
	        // the context.
	        predicates.add("ds6w:identifier");
	        predicates.add("ds6w:label");
	        predicates.add("ds6wg:revision");
	        predicates.add("ds6w:type");
	        CVFetch fetch = new CVFetch(ctx);
	        FetchQueryParam fetchQueryParam = new FetchQueryParam();
	        fetchQueryParam.setLabel(label);
	        fetchQueryParam.setResourceID(resourceIds);
	        fetchQueryParam.setSelectPredicate(predicates);
	        fetchQueryParam.setTenant(ctx.getTenant());
	        /** execute fetch **/
	        List<JSONHit> fetchHits = (List<JSONHit>) fetch.run(fetchQueryParam).results;
	        /**loop on the response **/
	        for(JSONHit hit:fetchHits){
	            String fetchResourceID=null;
	            Map outputAttrMap=new HashMap();
	            /**For each json hit, loop on the each hit attributes**/
	            for(JSONHit.HitAttribute attribute:hit.attributes){
	                // The hit's key comes from its "resourceid" attribute. A hit without it is
	                // stored under a null key, and hits sharing an id overwrite each other, the
	                // later one winning.
	                if(attribute.getName().equals("resourceid")){
	                	fetchResourceID= attribute.getValue();
	                }
	                // Only attributes whose format is "attribute" are copied into the per-hit
	                // value map.
	                if (attribute.getFormat().equals("attribute")) {
	                    outputAttrMap.put(attribute.getName(), attribute.getValue());
	                }

	            }
	            outputValue.put(fetchResourceID,outputAttrMap);
	        }
	        return outputValue;
	    }

	   
	   /**
	    * Remove all objects from the reported against tree in an issue with a list of paths to remove
	    * @param ctx Authenticated context to be used to connect to the 3dspace
	    * @param issue
	    * @param paths
	    * @return true if at least one item was removed, false otherwise
	    * @throws Exception
	    */
	   @SuppressWarnings("unchecked")
	public boolean removeReportedAgainst(Context ctx, DomainObject issue, List<Map<String, Object>> paths) throws Exception{
		   // Each entry of paths holds a "path" key with the ordered list of ids, which may be
		   // quoted.
		   if(paths.isEmpty()) {
			   _logger.info("No objects to be removed from reported against");  
			   return false;
		   }
		   IXIssue modelerIssue = XIssueFactory.createIssueFactory().retrieveIssueFromDatabase(ctx, issue);
		   List <IXAffectedItem> affectedItems = modelerIssue.getConnectedAffectedItemList(ctx);
		   int nbItemsRemoved = 0;
		   for(int i=0; i<paths.size(); i++) {
			   List<String> toRemove = (List<String>) paths.get(i).get("path");
			   for(int j=0; j< affectedItems.size(); j++) {
				   IXAffectedItem affectedItem = affectedItems.get(j);
				   List<IResourceHandler> resources = affectedItem.getResourceHandler();
				   List<String> objects = new  ArrayList<String>();
				   // Paths with more than one handler are expanded the same way
				   // getReportedAgainstInfo expands them, so requests built from its
				   // "completePath" compare element for element.
				   if(resources != null && resources.size() > 1 ) {
						objects = ((IAffectedItem) affectedItem).getCompletedPhysicalId(ctx);
					} else {
						objects = resources.stream().map(d-> d.getURI()).collect(Collectors.toList());
					}
				   int nbMismatches = 0;
				   // A stored item is deleted only when its expanded path has the same length and
				   // every element equals the requested one, after quotes are stripped from the
				   // request. For example, [A, r1, B] never matches a stored [A, r1, B, r2, C].
				   // nbMismatches stays 0 only on a full match.
				   if(toRemove.size() == objects.size())  {
					   for(int k = 0; k < toRemove.size(); k++) {
						   String p =  toRemove.get(k);
						   String a = objects.get(k);
						   if(!p.replaceAll("\"", "").equals(a)) {
							   nbMismatches += 1;
							   break;
						   }
					   }
				   } else {
					   nbMismatches = 1;
				   }
				   if(nbMismatches == 0) {
					   affectedItem.delete(ctx);
					   nbItemsRemoved++;
				   }
			   }
		   }
		   // Returns true when at least one affected item was deleted across all requested paths.
		   if(nbItemsRemoved == 0 ) {
			   return false;
		   } else {
			   return true;
		   }
	   }
	   
	   /**
	    * Remove all objects from the contexts tree in an issue with a list of paths to remove
	    * @param ctx Authenticated context to be used to connect to the 3dspace
	    * @param issue
	    * @param paths
	    * @return false if there is nothing to remove, true otherwise
	    * @throws Exception
	    */
	   public boolean removeContext(Context ctx, DomainObject issue, List<String> paths) throws Exception{
		   if(paths.isEmpty()) {
			   _logger.info("No objects to be removed from Contexts");  
			   return false;
		   }
		   IXIssue modelerIssue = XIssueFactory.createIssueFactory().retrieveIssueFromDatabase(ctx, issue);
		   List <IXContextItem> contexts = modelerIssue.getConnectedContextItemList(ctx);
		   for(int i=0; i<contexts.size(); i++) {
			   IXContextItem context = contexts.get(i);
			   IResourceHandler resource = context.getResourceHandler();
					
			   // Matching is exact on the handler URI, and quotes are not stripped here as they
			   // are for reported-against removal.
			   if(paths.contains(resource.getURI())){
				   context.delete(ctx);
			   }
		   }
		   
		   // Returns true for any non-empty request, even if nothing matched.
		   return true;
	   }

	   /**
	    * Remove all objects from the resolved by tree in an issue with a list of paths to remove
	    * @param ctx Authenticated context to be used to connect to the 3dspace
	    * @param issue
	    * @param paths
	    * @return false if there is nothing to remove, true otherwise
	    * @throws Exception
	    */
	   public boolean removeResolvedBy(Context ctx, DomainObject issue, List<String> paths) throws Exception{
		   if(paths.isEmpty()) {
			   _logger.info("No objects to be removed from resolved by");  
			   return false;
		   }
		   IXIssue modelerIssue = XIssueFactory.createIssueFactory().retrieveIssueFromDatabase(ctx, issue);
		   List <IXResolvedBy> resolvedBys = modelerIssue.getConnectedResolvedByList(ctx);
		   for(int i=0; i<resolvedBys.size(); i++) {
			   IXResolvedBy resolvedBy = resolvedBys.get(i);
			   IResourceHandler resource = resolvedBy.getResourceHandler();

			   // Matching is exact on the handler URI. The method returns true for any non-empty
			   // request, matched or not.
			   if(paths.contains(resource.getURI())){
				   resolvedBy.delete(ctx);
			   }
		   }
		   
		   return true;
	   }
	   
	   /**
	    * Remove all objects from the resolved items tree in an issue with a list of paths to remove
	    * @param ctx Authenticated context to be used to connect to the 3dspace
	    * @param issue
	    * @param paths
	    * @return false if there is nothing to remove, true otherwise
	    * @throws Exception
	    */
	   public boolean removeResolvedItem(Context ctx, DomainObject issue, List<String> paths) throws Exception{
		   if(paths.isEmpty()) {
			   _logger.info("No objects to be removed from resolved item");  
			   return false;
		   }
		   IXIssue modelerIssue = XIssueFactory.createIssueFactory().retrieveIssueFromDatabase(ctx, issue);
		   List <IXResolution> resolutions = modelerIssue.getConnectedResolutionList(ctx);
		   for(int i=0; i<resolutions.size(); i++) {
			   IXResolution resolution = resolutions.get(i); 
			   List<IResourceHandler> resourcesHandler = resolution.getResourceHandler();
			   for(IResourceHandler resource: resourcesHandler ) {
				   // A resolution is deleted as soon as any one of its handler URIs is in paths, and
				   // only once.
				   if(paths.contains(resource.getURI())){
					   resolution.delete(ctx);
					   break;
					}
			   }
		   }
		   
     // Returns true for any non-empty request, matched or not.
     return true;
	   }
	   
	   /**
	    * Deletes every affected item of the issue unconditionally, and returns true even when
	    * there were none.
	    */
	   public boolean removeAllAffectedItems(Context ctx, DomainObject issue) throws Exception {
		   IXIssue modelerIssue = XIssueFactory.createIssueFactory().retrieveIssueFromDatabase(ctx, issue);
		   List <IXAffectedItem> affectedItems = modelerIssue.getConnectedAffectedItemList(ctx);
		   for(int j=0; j< affectedItems.size(); j++) {
			   IXAffectedItem affectedItem = affectedItems.get(j);
			   affectedItem.delete(ctx);
		   }
		   return true;
	   }
		   
		   /**
		    * Deletes every context item of the issue unconditionally, and returns true even when
		    * there were none.
		    */
		   public boolean removeAllContextItems(Context ctx, DomainObject issue) throws Exception{
			   IXIssue modelerIssue = XIssueFactory.createIssueFactory().retrieveIssueFromDatabase(ctx, issue);
			   List <IXContextItem> contexts = modelerIssue.getConnectedContextItemList(ctx);
			   for(int i=0; i<contexts.size(); i++) {
			   IXContextItem context = contexts.get(i);
			   context.delete(ctx);
			}
			return true;
		 
	   }
	  
	   public Map<String, List<String>> getDomainMapping(Context ctx, String[] uris) throws Exception {
		   Map<String, List<String>> info =  new HashMap<String, List<String>>();
		   try {
			 // Probing the registry class first makes its absence raise ClassNotFoundException,
			 // which is caught below and leaves the mapping empty.
			 Class.forName("com.lanvebex.i3dxdomain.registry.i3DXDomainRegistryManager");
			 
			 Map<i3DXDomainRegistryItem, List<String>> result = i3DXDomainRegistryManager.getInstance().getDomainRegistryItemsFromURIs(uris); 
			 // Each entry replaces the four keys, so the returned map reflects a single registry
			 // item. Null service, domain or path values become "".
			 for (Map.Entry<i3DXDomainRegistryItem, List<String>> entry : result.entrySet()) {
				 i3DXDomainRegistryItem registryItem = entry.getKey();
				 String service = registryItem.getService() != null ? registryItem.getService() : "";
				 String domain = registryItem.getDomain() != null ? registryItem.getDomain() : "";
				 String relativePath = registryItem.getRelativePath() != null ? registryItem.getRelativePath() : "";
				 List<String> physicalIds = entry.getValue();
				 List<String> services =  new ArrayList<String>();
				 services.add(service);
				 List<String> domains =  new ArrayList<String>();
				 domains.add(domain);
				 List<String> relativePaths =  new ArrayList<String>();
				 relativePaths.add(relativePath);
				 info.put("uri", physicalIds);
				 info.put("domain", domains);
				 info.put("service", services);
				 info.put("path", relativePaths);
			 	}
		  } catch(ClassNotFoundException e) {
			 // domain registry not available: return an empty mapping
		  }	  	
		return info;
	  }
}
