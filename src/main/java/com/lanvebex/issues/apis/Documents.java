/*
 * Reads and adds the Reference Document connections of an issue object, identifying linked objects
 * by physicalid. addDocuments first calls getDocuments and connects only the ids that do not
 * exactly match one of the physicalid strings it returns.
 */
package com.lanvebex.issues.apis;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.DomainRelationship;
import com.matrixone.apps.domain.util.MapList;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import matrix.db.Context;
import matrix.util.StringList;

/**
 * Gets and adds documents for an Issue object
 */
public class Documents {
  private final Logger _logger = Logger.getLogger("com.lanvebex.issues.apis");
  
  public Documents(Context context) throws Exception {
  }
  
  public List<String> getDocuments(Context context, DomainObject obj) throws Exception {    
    StringList objectSelects = new StringList(1);
    objectSelects.add("physicalid");
    // Follows the relationship in both directions, one level deep, with no limit on the number of
    // objects, and selects only physicalid.
    MapList relateds = obj.getRelatedObjects(
        context, 
        "Reference Document", // relPattern 
        "*", // type pattern 
        objectSelects, // object selects 
        new StringList(), // relationship selects 
        true, // to side 
        true, // from side 
        (short) 1, // recurse level 
        "", // object where clause 
        null, // relationship where clause  
        0); // object limit
    List<String> referenceObjectsList = new ArrayList<String>();
    for(int i = 0; i < relateds.size(); i++)  {
        referenceObjectsList.add((String) ((Map)relateds.get(i)).get("physicalid"));
    }
    return referenceObjectsList;
  }
  
  public boolean addDocuments(Context context, DomainObject obj, List<String> objectIds) throws Exception {
    // Returns false without writing when nothing is given or every given id is already linked; it
    // returns true only after connect runs.
    if(objectIds.isEmpty()) {
      _logger.info("No objects to be added as document");
      return false;
    }
    List<String> alreadyConnectedObjectIds = getDocuments(context, obj);
    List<String> newObjectsToBeConnected = new ArrayList<String>();
    // Only ids that are already linked are filtered out, so an id given twice is kept twice.
    for(String objectId : objectIds) {
      if(!alreadyConnectedObjectIds.contains(objectId)) newObjectsToBeConnected.add(objectId);
    }
    if(newObjectsToBeConnected.isEmpty()) {
      _logger.info("No new objects to be added as document");
      return false;
    }
    DomainRelationship.connect(context, obj, "Reference Document", true, newObjectsToBeConnected.stream().toArray(String[]::new), false);
    return true;
  }

}
