/*
 * Serves the people attached to an issue (assignees, contributors, co-owners, informed users,
 * originator and owner) as JSON for read, add, remove and clear requests. Each public method opens
 * a ContextUtil transaction on the caller's Context, builds a People helper and an Issue for the
 * given id, hands the actual reads or changes to them, and commits. Any exception is logged, the
 * transaction is aborted, and an internal-server-error response carrying the exception message is
 * returned instead. Request bodies are JSON objects whose optional arrays hold items with a "user"
 * string and, for assignees and informed users, an optional "type".
 */
package com.lanvebex.issues.services.issues;

import com.lanvebex.issues.apis.People;
import com.lanvebex.issues.models.Issue;
import com.lanvebex.issues.utils.Parser;
import com.lanvebex.issues.utils.Responses;
import com.matrixone.apps.domain.util.ContextUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonBuilderFactory;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import matrix.db.Context;

public class SERPeople {
    /**
     * Created per instance; every method logs failures to it at SEVERE together with the full
     * exception.
     */
    private final Logger _logger = Logger.getLogger("com.lanvebex.issues.services");
    /**
     * Shared by all instances and all calls; passing null asks Json for a factory with default
     * configuration.
     */
    private static JsonBuilderFactory _builderFactory = Json.createBuilderFactory(null);

    /**
     * Reads the three member lists through People and the originator and owner through Issue, and
     * combines them into one object with the keys assignees, contributors, coOwners, originator
     * and owner.
     */
    public JsonObject retrieveFromPath(Context context, String id) {
        try {
            // Started with false, where the three writing methods pass true, since this method
            // only reads.
            ContextUtil.startTransaction(context, false);
            People people = new People(context);
            Issue issue = new Issue(context, id);

            // Each row is a map of string fields, and the loops below copy fixed key names out of
            // it, so those names must match the keys in the maps returned here.
            List<Map<String, String>> assignees = people.getAssigneesInfo(context, issue);
            List<Map<String, String>> contributors = people.getContributorsInfo(context, issue);
            List<Map<String, String>> coOwners = people.getCoOwnersInfo(context, issue);          
                       
            JsonObjectBuilder aoResponse = _builderFactory.createObjectBuilder();
            
            JsonArrayBuilder rjaAssignees = _builderFactory.createArrayBuilder();
           

            
           /*************************************************** 
            *  Every assignee gets its user and type; persons
            *  additionally get their first, last and full names.
            ***************************************************/
            for(Map<String, String> values : assignees) {
                JsonObjectBuilder builder = _builderFactory.createObjectBuilder();
                String type = values.get("type");
             
                builder.add("user",values.get("user"));
                builder.add("type",values.get("type"));  
                // Only a type of exactly "person" adds the name fields; any other type yields an
                // object holding just user and type.
                if(type.equals("person")) { 
                    builder.add("firstName",values.get("firstName"));
                    builder.add("lastName",values.get("lastName"));
                    builder.add("fullName",values.get("fullName"));          	   
                }

                
                rjaAssignees.add(builder);
            }
            
            aoResponse.add("assignees",rjaAssignees);
            
            // Contributors and co-owners are always written with all four fields and no type
            // check, unlike assignees.
            JsonArrayBuilder rjaContributors = _builderFactory.createArrayBuilder();
            for(Map<String, String> values : contributors) {
                JsonObjectBuilder builder = _builderFactory.createObjectBuilder();
                builder.add("user",values.get("user"));
                builder.add("firstName",values.get("firstName"));
                builder.add("lastName",values.get("lastName"));
                builder.add("fullName",values.get("fullName"));
                rjaContributors.add(builder);
            }
            
            aoResponse.add("contributors",rjaContributors);
            
            JsonArrayBuilder rjaCoOwners = _builderFactory.createArrayBuilder();
            for(Map<String, String> values : coOwners) {
                JsonObjectBuilder builder = _builderFactory.createObjectBuilder();
                builder.add("user",values.get("user"));
                builder.add("firstName",values.get("firstName"));
                builder.add("lastName",values.get("lastName"));
                builder.add("fullName",values.get("fullName"));
                rjaCoOwners.add(builder);
            }
            
            aoResponse.add("coOwners",rjaCoOwners);            
            
           
            // Originator and owner are looked up by name through Parser.getPerson, and its result
            // becomes the value of each key; the owner comes back as an object, so its name is
            // read first.
            aoResponse.add("originator", Parser.getPerson(context, issue.getOriginator(context)));
            aoResponse.add("owner", Parser.getPerson(context, issue.getOwner(context).getName()));

            // Committed only after every lookup has run and the whole response is built; a failure
            // at any earlier step goes to the catch and aborts instead.
            ContextUtil.commitTransaction(context);

            return Responses.ok(aoResponse);
        } catch(Exception e) {
            _logger.log(Level.SEVERE, e.getMessage(), e);
            ContextUtil.abortTransaction(context);
            return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
        }
    }

    /**
     * Adds the members listed in the body to the issue, handling each optional key in this order:
     * co-owners, assignees, contributors, then informed users. The reply holds only the physicalId
     * that was passed in.
     */
    public JsonObject updateFromPath(Context context, String physicalId, JsonObject body) {
        try {
            ContextUtil.startTransaction(context, true);

            People people = new People(context);
            Issue issue = new Issue(context, physicalId);

            // Reused by several sections; each section assigns a fresh list before filling it, so
            // no names carry over from one section to the next.
            List<String> members = null;
           
          
            
            if(body.containsKey("coOwners")) {
                JsonArray rjaCoOwners = body.getJsonArray("coOwners");
                members = new ArrayList<String>();
                for(int index=0; index < rjaCoOwners.size(); index++) {
                    // Only the "user" string of each item is taken; any other field in the item is
                    // ignored.
                    members.add(rjaCoOwners.getJsonObject(index).getString("user"));
                }

                people.addCoOwners(context, issue, members);
            }
            
            List<String> persons = null;
            if(body.containsKey("assignees")) {
                JsonArray rjaAssignees = body.getJsonArray("assignees");
                persons = new ArrayList<String>();
                List<String> groups = new ArrayList<String>();
               
                for(int index=0; index < rjaAssignees.size(); index++) {
                	JsonObject item = rjaAssignees.getJsonObject(index);                	
                	// An item counts as a group only if its type is exactly "group"; a missing
                	// type or any other value puts it with persons. For example,
                	// [{user:a},{user:g,type:group}] gives persons [a] and groups [g].
                	if(item.containsKey("type") && item.getString("type").equals("group")) {                		
                        groups.add(item.getString("user"));
                	}
                	else {
                        persons.add(item.getString("user"));
                	}                
                }
                // Both calls run whenever the key is present, even if one of the two lists is
                // empty.
                people.addAssignees(context, issue, persons);
                people.addAssigneesGroup(context, issue, groups);
            }
            
            if(body.containsKey("contributors")) {
                JsonArray rjaContributors = body.getJsonArray("contributors");
                members = new ArrayList<String>();
                for(int index=0; index < rjaContributors.size(); index++) {
                    members.add(rjaContributors.getJsonObject(index).getString("user"));
                }
                 
                // With userContext set to "mentionedUser", the contributors are filtered first;
                // any other userContext value, or none at all, adds every listed member.
                if(body.containsKey("userContext")) {
                	if(body.getString("userContext").equals("mentionedUser")) {
                
                     // Current co-owners, assignees and owner are read here, after the co-owner
                     // and assignee steps above have already run for this request.
                     List<String> coOwners = issue.getCoOwners(context);
                     List<String> assignees = issue.getAssignees(context);
                     String owner= issue.getOwner(context).getName();
                     
                     
                      List<String> listUsers = new ArrayList<>();

                        for (String s : members) {
                            // A member is kept only when it is not a co-owner, not an assignee and
                            // not the owner, and the owner name is non-null and non-empty;
                            // otherwise nothing passes. Example: members [a,b,c], co-owners [a],
                            // assignees [b] and owner c give []; with owner d the result is [c].
                            if(!coOwners.contains(s) && !assignees.contains(s) && (owner!=null && !owner.isEmpty() && !s.equals(owner)))                 	   
                            	listUsers.add(s);
                        }
                    
                    people.addContributors(context, issue, listUsers);
                	}
                	else {
                		 people.addContributors(context, issue, members);
                	}
                }
                else
                	people.addContributors(context, issue, members);
                
                
            }
           
            
            
            // Informed users are split into persons and groups by the same type rule used for
            // assignees.
            if(body.containsKey("informedUsers")) {
                JsonArray rjaInformedUsers = body.getJsonArray("informedUsers");
                List<String> groups = new ArrayList<String>();
                members = new ArrayList<String>();
                
                for(int userIndex=0; userIndex < rjaInformedUsers.size(); userIndex++) {
                	JsonObject item = rjaInformedUsers.getJsonObject(userIndex);                	
                	if(item.containsKey("type") && item.getString("type").equals("group")) {
                		groups.add(rjaInformedUsers.getJsonObject(userIndex).getString("user"));
                	}
                	else {
                		members.add(rjaInformedUsers.getJsonObject(userIndex).getString("user"));
                	}                
                }
                people.addInformedUsers(context, issue, members);
                people.addInformedUsersGroup(context, issue, groups);
            }
            
            

            // All four sections commit together; an exception in any of them reaches the catch and
            // aborts the whole transaction.
            ContextUtil.commitTransaction(context);

            // The reply echoes the physicalId argument; nothing is read back from the issue for
            // it.
            JsonObjectBuilder rjoPhysicalId = _builderFactory.createObjectBuilder().add("physicalId", physicalId);
            return Responses.ok(rjoPhysicalId);
        } catch(Exception e) {
            _logger.log(Level.SEVERE, e.getMessage(), e);
            ContextUtil.abortTransaction(context);

            return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
        }
    }

    /**
     * Removes the members named in the body, in the order informed users, contributors, assignees,
     * co-owners. Each key is optional and uses the same item shape as updateFromPath.
     */
    public JsonObject deleteFromPath(Context context, String physicalId, JsonObject body) {
        try {
            Issue issue = new Issue(context, physicalId);
            People people = new People(context);

            // The transaction covers only the removals below; the Issue and People objects are
            // created before it starts.
            ContextUtil.startTransaction(context, true);

            // Left unassigned here; each section below gives it a new list before use.
            List<String> members;
            
            if(body.containsKey("informedUsers")) {
                JsonArray rjaInformedUsers = body.getJsonArray("informedUsers");
                 List<String> persons = new ArrayList<String>();
                 List<String> groups = new ArrayList<String>();
                
                for(int userIndex=0; userIndex < rjaInformedUsers.size(); userIndex++) {
                	JsonObject item = rjaInformedUsers.getJsonObject(userIndex);                	
                	if(item.containsKey("type") && item.getString("type").equals("group")) {
                		groups.add(rjaInformedUsers.getJsonObject(userIndex).getString("user"));
                	}
                	else {
                		persons.add(rjaInformedUsers.getJsonObject(userIndex).getString("user"));
                	}                
                }
                people.removeInformedUsers(context, issue, persons);
                people.removeInformedUsersGroup(context, issue, groups);
            }
            
            if(body.containsKey("contributors")) {
                JsonArray rjaContributors = body.getJsonArray("contributors");
                members = new ArrayList<String>();
                for(int userIndex=0; userIndex < rjaContributors.size(); userIndex++) {
                    members.add(rjaContributors.getJsonObject(userIndex).getString("user"));
                }

                // Contributors are removed exactly as given, with none of the mentionedUser
                // filtering applied when adding.
                people.removeContributors(context, issue, members);
            }
            
            if(body.containsKey("assignees")) {
                JsonArray rjaAssignees = body.getJsonArray("assignees");
                members = new ArrayList<String>();
                List<String> groups = new ArrayList<String>();
               
                for(int index=0; index < rjaAssignees.size(); index++) {
                	JsonObject item = rjaAssignees.getJsonObject(index);                	
                	if(item.containsKey("type") && item.getString("type").equals("group")) {                		
                        groups.add(item.getString("user"));
                	}
                	else {
                        members.add(item.getString("user"));
                	}                
                }
                // Persons and groups are removed by separate calls, and both run whenever the key
                // is present.
                people.removeAssignees(context, issue, members);
                people.removeAssigneesGroup(context, issue, groups);
            }
            
            
            if(body.containsKey("coOwners")) {
                JsonArray rjaCoOwners = body.getJsonArray("coOwners");
                members = new ArrayList<String>();
                for(int userIndex=0; userIndex < rjaCoOwners.size(); userIndex++) {
                    members.add(rjaCoOwners.getJsonObject(userIndex).getString("user"));
                }
                
                people.removeCoOwners(context, issue, members);
            }

            // All removals commit together; an exception in any of them aborts them all.
            ContextUtil.commitTransaction(context);

            JsonObjectBuilder rjoPhysicalId = _builderFactory.createObjectBuilder().add("physicalId", physicalId);
            return Responses.ok(rjoPhysicalId);
        } catch(Exception e) {
            _logger.log(Level.SEVERE, e.getMessage(), e);
            ContextUtil.abortTransaction(context);

            return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
        }
    }
    
    /**
     * Clears every member of the issue with a single People call inside its own update
     * transaction, then echoes the physicalId.
     */
    public JsonObject deleteAllMembers(Context context, String physicalId) {
        try {
            Issue issue = new Issue(context, physicalId);
            People people = new People(context);

            ContextUtil.startTransaction(context, true);
            
            people.removeAllMembers(context, issue);

            ContextUtil.commitTransaction(context);

            JsonObjectBuilder rjoPhysicalId = _builderFactory.createObjectBuilder().add("physicalId", physicalId);
            return Responses.ok(rjoPhysicalId);
        } catch(Exception e) {
            _logger.log(Level.SEVERE, e.getMessage(), e);
            ContextUtil.abortTransaction(context);

            return Responses.error(Responses.INTERNAL_SERVER_ERROR, e.getMessage(), "");
        }
    }
}
