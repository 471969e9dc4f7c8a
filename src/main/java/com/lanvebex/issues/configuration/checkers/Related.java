/*
 * Supplies checkers for adding and removing related links on an issue. Adding relies only on the
 * role-based decision. Removing starts from that same decision. When it is DENIED and the action
 * lists the MYSELF role, the checker looks up the linkers for the targeted links and grants access
 * if the current person is the only one.
 */
package com.lanvebex.issues.configuration.checkers;

import com.lanvebex.issues.configuration.Permission;
import com.lanvebex.issues.configuration.Permissions;
import com.lanvebex.issues.models.Issue;
import com.matrixone.apps.domain.util.PersonUtil;

import java.util.List;
import java.util.stream.Collectors;

import matrix.db.Context;

public class Related {
    public static class Add implements Permissions.Checker {
        @Override
        public Permission check(Context context, Permissions.Actions actions, Issue issue, List<String> args) throws Exception {
            return Permissions.isGrantedByRoles(context, actions, issue);
        }
    }

    public static class Remove implements Permissions.Checker {
        @Override
        public Permission check(Context context, Permissions.Actions actions, Issue issue, List<String> args) throws Exception {
            Permission byRoles = Permissions.isGrantedByRoles(context, actions, issue);
            if (byRoles.getAccess() == Permission.Access.DENIED) {
                // A user acting as MYSELF may remove a link only if he is its sole linker
                if (actions.getRoles().indexOf(Permissions.Roles.MYSELF) != -1) {
                    String me = PersonUtil.getPersonObject(context).getName();
                    com.lanvebex.issues.apis.Related related = new com.lanvebex.issues.apis.Related(context);
                    // Duplicates are dropped so a person who appears several times counts once;
                    // for example [u1, u1] becomes [u1] and passes if u1 is the current user.
                    List<String> linkers = related.getLinkers(context, issue, args)
                            .stream()
                            .distinct()
                            .collect(Collectors.toList());
                    // An empty linker list fails this test, so the original DENIED result is
                    // returned.
                    if (linkers.size() == 1 && linkers.get(linkers.size() - 1).equals(me)) {
                        return new Permission(Permission.Access.GRANTED);
                    }
                }
            }
            return byRoles;
        }
    }


}
