/*
 * Decides whether the current user may perform an issue action. Each Actions constant pairs a
 * Checker class with the roles allowed for that action, read from emxIssueManagement properties
 * when the enum is first loaded. isGranted builds a new checker and delegates to it, while
 * isGrantedByRoles compares the action's roles with the roles getRoles finds for the user on the
 * issue. When no role matches, the denial message lists the localized names of the allowed roles.
 */
package com.lanvebex.issues.configuration;

import com.lanvebex.issues.apis.People;
import com.lanvebex.issues.configuration.checkers.Lifecycle;
import com.lanvebex.issues.configuration.checkers.Properties;
import com.lanvebex.issues.configuration.checkers.Related;
import com.lanvebex.issues.models.Issue;
import com.lanvebex.issues.utils.God;
import com.lanvebex.issues.utils.Utilities;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.PersonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import matrix.db.Context;

public class Permissions {

    /**
     * One shared instance returned by every successful role check.
     */
    private static Permission granted = new Permission(Permission.Access.GRANTED);

    /**
     * Implementations are created through newInstance, so each one needs an accessible no-argument
     * constructor.
     */
    public interface Checker {
        public Permission check(Context ctx,Permissions.Actions action,Issue issue,List<String> args) throws Exception;
    }

    public enum Roles {
        ORIGINATOR,
        OWNER,
        CO_OWNER,
        ASSIGNEE,
        CONTRIBUTOR,
        POLICY,
        MYSELF;
    }

    /**
     * Each role list comes from a comma-separated property such as "OWNER, ASSIGNEE". An unknown
     * or empty role name makes valueOf throw while the enum is initialized, and then every action
     * fails to load.
     */
    public enum Actions {

        UPDATE(Properties.Update.class, getProperties("issue.configuration.permissions.properties.update")),
        CLOSE(Lifecycle.Close.class, getProperties("issue.configuration.permissions.lifecycle.close")),
        REOPEN(Lifecycle.Reopen.class, getProperties("issue.configuration.permissions.lifecycle.reopen")),
        ADD_RELATED(Related.Add.class, getProperties("issue.configuration.permissions.related.add")),
        REMOVE_RELATED(Related.Remove.class, getProperties("issue.configuration.permissions.related.remove"));

        private Class<? extends Checker> checker = null;
        private List<Permissions.Roles> roles = new ArrayList<Permissions.Roles>();
        
        Actions(Class<? extends Checker> checker, Permissions.Roles... roles) {
            this.checker = checker;
            this.roles = new ArrayList<Permissions.Roles>(Arrays.asList(roles));
        }

        Actions(Class<? extends Checker> checker,String... roles) {
            this.checker = checker;
         
            List<Permissions.Roles> list_roles = new ArrayList<Permissions.Roles>();
            for (String role : roles) {
                list_roles.add(Permissions.Roles.valueOf(role));
            }
            this.roles = list_roles;
        }

        /**
         * Replaces the roles of this constant; since enum constants are singletons, every later
         * check sees the new list.
         */
        public void setRoles(String... roles) {
            List<Permissions.Roles> list_roles = new ArrayList<Permissions.Roles>();
            for (String role : roles) {
                list_roles.add(Permissions.Roles.valueOf(role));
            }
            this.roles = list_roles;
        }

        public void setRoles(Permissions.Roles... roles) {
            this.roles = new ArrayList<Permissions.Roles>(Arrays.asList(roles));
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<Permissions.Roles> getRoles() {
            return this.roles;
        }

        /**
         * A new checker is made for each call; action is passed on even though it is always this
         * constant when called from the static helpers.
         */
        public Permission isGranted(Context ctx, Permissions.Actions action, Issue issue,List<String> args) throws Exception,SecurityException {
            return this.checker.newInstance().check(ctx, action, issue,args);
        }       
    }

    /**
     * The checker gets a null issue and null args and must handle both.
     */
    public static Permission isGranted(Context ctx, Permissions.Actions action) throws Exception {
        return action.isGranted(ctx,action,null,null);
    }

    public static Permission isGranted(Context ctx, Permissions.Actions action,Issue issue) throws Exception {
        return action.isGranted(ctx,action,issue,null);
    }

    public static Permission isGranted(Context ctx, Permissions.Actions action,Issue issue,List<String> args) throws Exception {
        return action.isGranted(ctx,action,issue,args);
    }

    /**
     * POLICY in the allowed list grants access at once, without reading the issue. Otherwise
     * access needs at least one role in common. For example, allowed [OWNER, ASSIGNEE] and user
     * roles [CONTRIBUTOR] give a denial naming the owner and assignee labels.
     */
    public static Permission isGrantedByRoles(Context ctx,Permissions.Actions action,Issue issue) throws Exception {       
        List<Roles> authorized =action.getRoles();
        if(authorized.indexOf(Roles.POLICY)!=-1) {
            return granted;
        }
        List<Roles> roles = getRoles(ctx, issue);

        Set<Roles> intersection = authorized.stream()
        .distinct()
        .filter(roles::contains)
        .collect(Collectors.toSet());

        if (intersection.size() == 0) {
            
            String rolesOriginator= EnoviaResourceBundle.getProperty(ctx, "emxIssueManagementStringResource",ctx.getLocale(),
                    "issue.roles.originator");
            String rolesOwner = EnoviaResourceBundle.getProperty(ctx, "emxIssueManagementStringResource",ctx.getLocale(),
                    "issue.roles.owner");
            String rolesCoOwner = EnoviaResourceBundle.getProperty(ctx, "emxIssueManagementStringResource",ctx.getLocale(),
                    "issue.roles.coOwner");
            String rolesAssignee = EnoviaResourceBundle.getProperty(ctx, "emxIssueManagementStringResource",ctx.getLocale(),
                    "issue.roles.assignee");
            String rolesContributor = EnoviaResourceBundle.getProperty(ctx, "emxIssueManagementStringResource",ctx.getLocale(),
                    "issue.roles.contributor");    
            
            List<String> rolesList = new ArrayList<String>();
            // POLICY and MYSELF have no label and are left out of the message; a role listed twice
            // in the properties appears twice.
            for (int i = 0; i< authorized.size(); i++) {
                    if (authorized.get(i) == Roles.ORIGINATOR) {
                        rolesList.add(rolesOriginator);
                    } else if (authorized.get(i) == Roles.OWNER) {
                        rolesList.add(rolesOwner);
                    } else if ( authorized.get(i) == Roles.CO_OWNER) {
                        rolesList.add(rolesCoOwner);
                    } else if (authorized.get(i) == Roles.ASSIGNEE) {
                        rolesList.add(rolesAssignee);
                    } else if (authorized.get(i) == Roles.CONTRIBUTOR) {
                        rolesList.add(rolesContributor);
                    }
            }
             
            String rolesMessage = EnoviaResourceBundle.getProperty(ctx, "emxIssueManagementStringResource",ctx.getLocale(),
                                        "issue.permissions.rolesenhanced");
            // The resource text must contain the {roles} placeholder, or the role names don't
            // appear.
            String message = rolesMessage.replace("{roles}", String.join(", ", rolesList));

            return new Permission(Permission.Access.DENIED,"You do not have the permissions to perform this action",message);
        }
        return granted;
    }

    /**
     * Issue data is read while the God object from Utilities.rise is open; try-with-resources
     * closes it when the reads end, even on error. Any failure is rethrown wrapped in a plain
     * Exception.
     */
    public static List<Permissions.Roles> getRoles(Context ctx, Issue issue) throws Exception {

        List<Permissions.Roles> roles =  new ArrayList<Permissions.Roles>();
        String myUser = PersonUtil.getPersonObject(ctx).getName();
        new People(ctx);
        String _originator = "";
        String _owner = "";
        List<String> _assignees = new ArrayList<String>();
        List<String> _coowners = new ArrayList<String>();
        List<String> _contributors = new ArrayList<String>();
        try(God god = Utilities.rise(ctx)) {
            _originator= issue.getOriginator(ctx);
            _owner = issue.getOwner(ctx).getName();
            _coowners = issue.getCoOwners(ctx);           
            _assignees = issue.getAssignees(ctx);
            _contributors = issue.getContributors(ctx);                       
        }catch(Exception e) {
            throw new Exception(e);
        }       
        // Compares the person name exactly; a user can hold several roles at once, and MYSELF and
        // POLICY are never added here.
        if(_originator.equals(myUser))roles.add(Permissions.Roles.ORIGINATOR);
        if(_owner.equals(myUser))roles.add(Permissions.Roles.OWNER);
        if(_coowners.indexOf(myUser)!= -1)roles.add(Permissions.Roles.CO_OWNER);
        if(_assignees.indexOf(myUser)!= -1)roles.add(Permissions.Roles.ASSIGNEE);
        if(_contributors.indexOf(myUser)!= -1)roles.add(Permissions.Roles.CONTRIBUTOR);

        return roles;
    }

    /**
     * Reads with a null context and English locale, then trims each comma-separated part, e.g.
     * "OWNER, ASSIGNEE" gives ["OWNER","ASSIGNEE"].
     */
    private static String[] getProperties(String key) {        
            return Arrays.stream(EnoviaResourceBundle.getProperty(null, "emxIssueManagement", new Locale("en"), key)
            .split(","))
            .map(String::trim)
            .toArray(String[]::new);
        }
}
