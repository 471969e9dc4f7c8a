package com.lanvebex.issues.apis;

import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MapList;

import jakarta.json.JsonArray;
import jakarta.json.JsonString;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.util.Pattern;
import matrix.util.StringList;

/** A group of methods for retrieving Object information. */
public class Objects {

	public Objects(Context context) {

	}

  /**
   * Retrieves the information for related Issues for a given Object
   *
   * @param context
   *        the eMatrix <code>Context</code> object.
   * @param apiArgs
   *        - the object given as a physical id, or as type, name and revision
   * @return the physical ids of the related objects, keyed by relationship kind
   * @throws Exception
   *         If the operation fails.
   */


	@SuppressWarnings("unused")
	public Map<String,StringList> getRelatedIssues(Context context,Object apiArgs) throws Exception {

	  String partId = null;
	  // A JSON array is read as type, name and revision. The last matching row is used, and no
	  // match is an error naming the object.
	  if (apiArgs instanceof JsonArray jsonArray) {
	    StringList selects = new StringList(1);
	    selects.add("physicalid");
	    MapList parts = DomainObject.findObjects(context,
	        jsonArray.getString(0), jsonArray.getString(1),
	        jsonArray.getString(2), null, null, null, false, selects);
	    if (parts.isEmpty()) throw new Exception("No object " + jsonArray.getString(0) + " " + jsonArray.getString(1) + " " + jsonArray.getString(2) + " was found");
	    Map part = (Map) parts.get(parts.size()-1);
	    partId = (String)part.get("physicalid");
	  } else if (apiArgs instanceof JsonString ) {
	    // A JSON string is taken directly as the physical id.
	    partId = ((JsonString) apiArgs).getString();
	  } else /* String */{
	    // Any other argument must be a String physical id, or the cast throws ClassCastException.
	    partId = (String) apiArgs;
		  }

	  DomainObject object = DomainObject.newInstance(context);
	  object.setId(partId);
	  

		StringList objectselects=new StringList(1);
		objectselects.add("physicalid");
		objectselects.add("type");
		objectselects.add("name");
		objectselects.add("attribute[Title]");
		

     // All three relationship names are queried in one traversal. The name in each result row then
     // picks the output bucket.
     Pattern relationshipPattern = new Pattern("Issue");
     relationshipPattern.addPattern("Resolved To");
     relationshipPattern.addPattern("Additional Context");     
     
     StringList relationshipSelects=null;
     Pattern typePattern = new Pattern("*");
     MapList issues=null;
     // Only one level is followed, toward this object, so only objects directly connected to it
     // are returned.
     issues=object.getRelatedObjects(context,
                                           relationshipPattern.getPattern(),          // relationship pattern
                                           typePattern.getPattern(),                  // object pattern
                                           objectselects,                             // object selects
                                           relationshipSelects,                       // relationship selects
                                           true,                                      // to direction
                                           false,                                     // from direction
                                           (short) 1,                                 // recursion level
                                           null,                                      // object where clause
                                           "",0);
  
	int totalObjs = 0;
	Map<String, StringList> retMap = new HashMap<String, StringList>();
	StringList reportedAgainstList = new StringList();
	StringList resolvedByList = new StringList();
	StringList AddContextList = new StringList();
	if(issues!=null)
		totalObjs = issues.size();
	for(int k=0;k<totalObjs;k++) {
		Map map = (Map)issues.get(k);
		String relationship = (String)map.get("relationship");
		// Rows whose relationship is not one of the three names are skipped.
		switch(relationship) {
		case "Issue":
			reportedAgainstList.add((String)map.get("physicalid"));
			break;
		case "Resolved To":
			resolvedByList.add((String)map.get("physicalid"));
			break;	
		case "Additional Context":
		  AddContextList.add((String)map.get("physicalid"));
			break;
		}
	}
	// All three keys are always present, with empty lists when nothing is connected.
	retMap.put("reportedAgainst", reportedAgainstList);
	retMap.put("resolvedBy", resolvedByList);
	retMap.put("contexts", AddContextList);
	return retMap;
	}

}
