package com.lanvebex.issues.apis;

import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.MqlUtil;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.util.StringList;

/** A group of APIs for retrieving Organization information. */
public class Organizations {

  public Organizations() {

	}

  /**
   * Returns the organization part of the context role
   * @param context the eMatrix <code>Context</code> object
   * @return organization 
   * @throws Exception if operation fails.
   */

  public String getOrganization(final Context context) throws Exception{
      String role =context.getRole();
      // The role is expected as "prefix.org.project". For example, "Leader.Org1.Space1" gives
      // "Org1", and "A.B.C.D" gives "B.C". A role without a dot makes substring throw.
      String org =role.substring(role.indexOf(".")+1, role.lastIndexOf("."));
      
      return org;
  }
  
/**
 * Returns the project (collaborative space) part of the context role
 */
  public String getProject(final Context context) throws Exception{
      String role =context.getRole();
      // The text after the last dot is returned, e.g. "Leader.Org1.Space1" gives "Space1". A role
      // without a dot is returned whole.
      String project =role.substring(role.lastIndexOf(".")+1, role.length());
      return project;
  }
  
  /**
   * Get the Organizations for selected user
   * @param context the eMatrix <code>Context</code> object
   * @throws Exception if the operation fails
   */
  
  public List<String> getOrganizations(final Context context) throws Exception{
      String myIdPerson = PersonUtil.getPersonObjectPhysicalID(context);
      // The $1..$3 placeholders are filled from the array. The BEL control character is used as
      // the dump separator so values containing ordinary separators are not split.
      String queryString = "print bus $1 select $2 dump $3";
      // Follows the Member relationship from its to side to find the organizations the person
      // belongs to.
      String retStr = MqlUtil.mqlCommand(context, queryString, new String[]{myIdPerson, "to[Member].from.physicalid", "\007"});
      List<String> retVal = FrameworkUtil.splitString(retStr, "\007");
        
      return retVal;
  }
  
  
  /**
   * Get the Organization Names for the selected user
   * @param context the eMatrix <code>Context</code> object
   * @throws Exception if the operation fails
   */
  
  public List<String> getOrganizationsNames(final Context context) throws Exception{
      String myIdPerson = PersonUtil.getPersonObjectPhysicalID(context);
      String queryString = "print bus $1 select $2 dump $3";
      String retStr = MqlUtil.mqlCommand(context, queryString, new String[]{myIdPerson, "to[Member].from.name", "\007"});
      List<String> retVal = FrameworkUtil.splitString(retStr, "\007");
        
      return retVal;
  }
  
  
  	/**
	 * Gets the users org names.
	 *
	 * @param context the context
	 * @return the users org names
	 * @throws Exception the exception
	 */
  	public List<String> getUsersOrganizationNames(final Context context) throws Exception {
  		
  		MapList results = PersonUtil.getSecurityContexts(context, context.getUser(), null);
  		// The select key is built from the schema name of the relationship, so it matches the keys
  		// in each security-context row.
  		String slOrgaBus = "from[" + PropertyUtil.getSchemaProperty(context, "relationship_SecurityContextOrganization") + "].to.name";
  		StringList orgsList = new StringList();
  		if(results != null && !results.isEmpty())
  		{
	  		Iterator itr = results.iterator();
	  		while(itr.hasNext())
	  		{
	  			Map record = (Map) itr.next();
		  		String org = (String) record.get(slOrgaBus);
		  		// The same organization can appear in several security contexts. Each name is kept
		  		// once, in first-seen order.
		  		if(!orgsList.contains(org))
		  		{
		  			orgsList.add(org);
		  		}
	  		}			
  		}
  		return orgsList;
  	}
  /**
   * Get the Organization Id for the input organization
   * @param context the eMatrix <code>Context</code> object
   * @param orgName the organization name, the context organization if empty
   * @throws Exception if the operation fails
   */
  public String getOrganizationId(final Context context , String orgName) throws Exception
  {

	    // The context organization is read first, even when orgName is given, so a role without a
	    // dot throws here.
	    String sDefaultOrg = getOrganization(context);
	    if (orgName == null || orgName.isEmpty())
	    {
	    	orgName=sDefaultOrg;

	    }
	    // Search for all the organizations with the name that was passed in
	    // There should be only one
		StringList objsel = new StringList();
		objsel.add("physicalid");
		objsel.add("name");

	    // Every Organization object is fetched and filtered in Java by an exact, case-sensitive
	    // name match.
	    MapList objList = DomainObject.findObjects(context, 
					                                 DomainConstants.TYPE_ORGANIZATION, 
					                                 "*", // object name
					                                 "", 
					                                 objsel);

	    // Get the number of rows in the list
	    int rows = (objList != null) ? objList.size() : 0;

	    // There should be only one ..
	    List<String> sResult = new ArrayList<>();
	    for (int i=0 ; i < rows ; i++)
	    {
	      Map map = (Map) objList.get(i);
	      if (orgName.equals(map.get("name")))
	      {
	        sResult.add((String) map.get("physicalid"));
	      }
	    }

	    // If no rows or more than one rows throw Generic Exception
	    if (sResult.size() != 1)
	    {
	      // This means the org name passed is not valid
	        throw new Exception("The responsible organization "+orgName+" cannot be found, or is ambiguous");
	    }
  // Reached only when exactly one organization matched. Zero or several matches throw above.
  return sResult.get(0);

  }
	
}
