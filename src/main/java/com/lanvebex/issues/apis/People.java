/*
 * Manages the people attached to an issue: user assignees, group assignees, contributors,
 * co-owners, and user and group followers (called "informed users" here). Each add method reads
 * the issue's current membership, keeps only the requested names that are absent, and passes them
 * to the matching Issue add call. Each remove method keeps only the names that are present and
 * passes them to the matching remove call. Both return exactly the list sent to Issue, or a new
 * empty list when nothing was sent. Group variants match either the "physicalId" or the "uri"
 * entry of each group map, and the lookup helpers resolve user names to Person physical ids.
 */
package com.lanvebex.issues.apis;

import com.lanvebex.issues.models.Issue;
import com.lanvebex.issues.utils.Utilities;
import com.matrixone.apps.domain.DomainAccess;
import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.util.MapList;
import com.matrixone.apps.domain.util.PersonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import matrix.db.Context;
import matrix.util.StringList;

public class People {

    /**
     * Used only for info messages on no-op paths and one severe message before a lookup failure;
     * instances hold no other state, so a single object can serve any number of issues.
     */
    private final Logger _logger = Logger.getLogger("com.lanvebex.issues.apis");

    /**
     * The context argument is not used, and nothing is initialised here.
     */
    public People(Context context) throws Exception {

    }

    /**
     * Builds one detail map per member by calling Utilities once per entry. Person entries for
     * user assignees come first, followed by group entries, so callers cannot tell the two kinds
     * apart by position alone.
     */
    public List<Map<String, String>> getAssigneesInfo(Context context, Issue issue) throws Exception {
        List<String> assignees = issue.getAssignees(context);
        List<Map<String, String>> groupAssignees = issue.getGroupAssignees(context);
        // Returning early here skips both loops; the result is a fresh mutable list, not null.
        if (assignees.isEmpty() && groupAssignees.isEmpty()) {
            _logger.info("No assignees attached to the issue");
            return new ArrayList<>();
        }

        List<Map<String, String>> assigneesDetails = new ArrayList<>();
        for (int i = 0; i < assignees.size(); i++) {
            assigneesDetails.add(Utilities.getPersonInfo(context, assignees.get(i)));
        }

        for (int i = 0; i < groupAssignees.size(); i++) {
            assigneesDetails.add(Utilities.getGroupInfo(context, groupAssignees.get(i)));
        }

        return assigneesDetails;
    }

    /**
     * Same pattern as the assignee lookup, but for contributors only; there is no group
     * counterpart.
     */
    public List<Map<String, String>> getContributorsInfo(Context context, Issue issue) throws Exception {
        List<String> contributors = issue.getContributors(context);
        if (contributors.isEmpty()) {
            _logger.info("No contributors attached to the issue");
            return new ArrayList<>();
        }

        List<Map<String, String>> contributorsDetails = new ArrayList<>();
        for (int i = 0; i < contributors.size(); i++) {
            contributorsDetails.add(Utilities.getPersonInfo(context, contributors.get(i)));
        }

        return contributorsDetails;
    }

    /**
     * Co-owners are read through Issue, not through the private DomainAccess helpers at the end of
     * this class.
     */
    public List<Map<String, String>> getCoOwnersInfo(Context context, Issue issue) throws Exception {
        List<String> coOwners = issue.getCoOwners(context);
        if (coOwners.isEmpty()) {
            _logger.info("No co-owners attached to the issue");
            return new ArrayList<>();
        }

        List<Map<String, String>> coOwnersDetails = new ArrayList<>();
        for (int i = 0; i < coOwners.size(); i++) {
            coOwnersDetails.add(Utilities.getPersonInfo(context, coOwners.get(i)));
        }

        return coOwnersDetails;
    }

    /**
     * Returns the names actually sent to Issue. For example, with current assignees [a, b] and a
     * request of [b, c], only [c] is added and returned. An empty return means nothing was
     * written.
     */
    public List<String> addAssignees(Context context, Issue issue, List<String> assigneesToAdd) throws Exception {
        List<String> assignees = new ArrayList<>();
        if (assigneesToAdd.isEmpty()) {
            _logger.info("No users to be added as assignee");
            return assignees;
        }

        // The current assignees are fetched once, before the loop. Names added earlier in the same
        // loop are not added to this list, so the filter does not see them.
        List<String> oldAssignees = issue.getAssignees(context);
        List<String> newAssignees = new ArrayList<>();
        for (String assignee : assigneesToAdd) {
            // The check is only against the existing assignees. A name repeated in the request,
            // such as [c, c], is kept twice and sent twice.
            if (!oldAssignees.contains(assignee)) {
                newAssignees.add(assignee);
            }
        }

        if (newAssignees.isEmpty()) {
            _logger.info("No new users to be added as assignee");
            return assignees;
        }

        // This is reached only with a non-empty list, so Issue is never asked to add an empty set.
        issue.addUserAsAssignee(context, newAssignees);
        assignees = newAssignees;
        return assignees;
    }

    /**
     * Each requested string may be either a group physical id or a group uri. It counts as already
     * assigned if it matches either field of any current group.
     */
    public List<String> addAssigneesGroup(Context context, Issue issue, List<String> groupAssignees) throws Exception {
        List<String> assignees = new ArrayList<>();
        if (groupAssignees.isEmpty()) {
            _logger.info("No users to be added as assignee");
            return assignees;
        }

        List<Map<String, String>> oldAssignees = issue.getGroupAssignees(context);
        List<String> newAssignees = new ArrayList<>();
        // A group map without a "physicalId" entry contributes null here. The same applies to
        // "uri" on the next line, so both lists stay aligned one-to-one with the current groups.
        List<String> physicalIds = oldAssignees.stream().map(map -> map.get("physicalId")).collect(Collectors.toCollection(ArrayList::new));
        List<String> uris = oldAssignees.stream().map(map -> map.get("uri")).collect(Collectors.toCollection(ArrayList::new));

        for (String assignee : groupAssignees) {
            // Example: the current group has physicalId P1 and uri U1. A request of [U1, P2] keeps
            // only P2, because U1 matches that group's uri.
            if (!physicalIds.contains(assignee) && !uris.contains(assignee)) {
                newAssignees.add(assignee);
            }
        }

        if (newAssignees.isEmpty()) {
            _logger.info("No new users to be added as assignee");
            return assignees;
        }

        issue.addGroupsAsAssignee(context, newAssignees);
        assignees = newAssignees;
        return assignees;
    }

    /**
     * Follows the same filter-then-write steps as addAssignees, against the current contributors.
     * The second log message reuses the assignee wording.
     */
    public List<String> addContributors(Context context, Issue issue, List<String> contributorsToAdd) throws Exception {
        List<String> contributors = new ArrayList<>();
        if (contributorsToAdd.isEmpty()) {
            _logger.info("No users to be added as Contributor");
            return contributors;
        }

        List<String> oldContributors = issue.getContributors(context);
        List<String> newContributors = new ArrayList<>();

        for (String contributor : contributorsToAdd) {
            if (!oldContributors.contains(contributor)) {
                newContributors.add(contributor);
            }
        }

        if (newContributors.isEmpty()) {
            _logger.info("No new users to be added as assignee");
            return contributors;
        }

        issue.addUserAsContributor(context, newContributors);
        contributors = newContributors;
        return contributors;
    }

    /**
     * Adds user followers. The returned list holds only the names that were not already followers,
     * in request order.
     */
    public List<String> addInformedUsers(Context context, Issue issue, List<String> followers) throws Exception {
        List<String> informedUsers = new ArrayList<>();
        if (followers.isEmpty()) {
            _logger.info("No users to be added as informed users");
            return informedUsers;
        }

        List<String> oldInformedUsers = issue.getFollowers(context);
        List<String> newInformedUsers = new ArrayList<>();
        for (String e : followers) {
            if (!oldInformedUsers.contains(e)) {
                newInformedUsers.add(e);
            }
        }

        if (newInformedUsers.isEmpty()) {
            _logger.info("No new users to be added as informed users");
            return informedUsers;
        }

        issue.addUserAsFollower(context, newInformedUsers);
        informedUsers = newInformedUsers;
        return informedUsers;
    }

    /**
     * Group counterpart of addInformedUsers. It filters against both the physical ids and the uris
     * of the current group followers before calling addGroupsAsFollower.
     */
    public List<String> addInformedUsersGroup(Context context, Issue issue, List<String> followers) throws Exception {
        List<String> informedUsers = new ArrayList<>();
        if (followers.isEmpty()) {
            _logger.info("No users to be added as informed user");
            return informedUsers;
        }

        List<Map<String, String>> oldInformedUsers = issue.getGroupFollowers(context);
        List<String> newInformedUsers = new ArrayList<>();

        List<String> physicalIds = oldInformedUsers.stream().map(map -> map.get("physicalId")).collect(Collectors.toCollection(ArrayList::new));
        List<String> uris = oldInformedUsers.stream().map(map -> map.get("uri")).collect(Collectors.toCollection(ArrayList::new));
        for (String e : followers) {
            if (!physicalIds.contains(e) && !uris.contains(e)) {
                newInformedUsers.add(e);
            }
        }

        if (newInformedUsers.isEmpty()) {
            _logger.info("No new users to be added as informed user");
            return informedUsers;
        }

        issue.addGroupsAsFollower(context, newInformedUsers);
        informedUsers = newInformedUsers;
        return informedUsers;
    }

    /**
     * Same filter-then-write steps for co-owners. The write goes through Issue.addUserAsCoowner,
     * not through the private addCoOwner helper below.
     */
    public List<String> addCoOwners(Context context, Issue issue, List<String> coOwnersList) throws Exception {
        List<String> coOwners = new ArrayList<>();
        if (coOwnersList.isEmpty()) {
            _logger.info("No users to be added as co-owner");
            return coOwners;
        }

        List<String> oldCoOwners = issue.getCoOwners(context);
        List<String> newCoOwners = new ArrayList<>();
        for (String coOwner : coOwnersList) {
            if (!oldCoOwners.contains(coOwner)) {
                newCoOwners.add(coOwner);
            }
        }

        if (newCoOwners.isEmpty()) {
            _logger.info("No new users to be added as co-owner");
            return coOwners;
        }

        issue.addUserAsCoowner(context, newCoOwners);
        coOwners = newCoOwners;
        return coOwners;
    }

    /**
     * Mirror of addAssignees: it keeps only requested names that are currently assigned. For
     * example, with current [a, b] and a request of [b, x], only [b] is removed and returned.
     */
    public List<String> removeAssignees(Context context, Issue issue, List<String> assigneesToRemove) throws Exception {
        List<String> removedAssignees = new ArrayList<>();
        if (assigneesToRemove.isEmpty()) {
            _logger.info("No users to be removed from the assignees");
            return removedAssignees;
        }

        List<String> oldAssignees = issue.getAssignees(context);
        List<String> actualAssigneesToRemove = new ArrayList<>();
        for (String assignee : assigneesToRemove) {
            // Duplicates in the request survive this check. If the request is [b, b], b is passed
            // to Issue twice.
            if (oldAssignees.contains(assignee)) {
                actualAssigneesToRemove.add(assignee);
            }
        }

        if (actualAssigneesToRemove.isEmpty()) {
            _logger.info("No users to be removed as assignee");
            return removedAssignees;
        }

        issue.removeUserAsAssignee(context, actualAssigneesToRemove);
        removedAssignees = actualAssigneesToRemove;
        return removedAssignees;
    }

    /**
     * The result follows the stored groups, not the request order. All physicalId matches are
     * listed first, then all uri matches.
     */
    public List<String> removeAssigneesGroup(Context context, Issue issue, List<String> assigneesToRemove) throws Exception {
        List<String> removedAssignees = new ArrayList<>();
        if (assigneesToRemove.isEmpty()) {
            _logger.info("No users to be removed from the assignees");
            return removedAssignees;
        }

        List<Map<String, String>> oldAssignees = issue.getGroupAssignees(context);
        List<String> actualAssigneesToRemove = new ArrayList<>();
        // If the request holds both the physicalId and the uri of one group, that group appears
        // twice in the list: once as its physicalId and once as its uri.
        oldAssignees.stream().filter(map -> assigneesToRemove.contains(map.get("physicalId"))).forEach(map -> actualAssigneesToRemove.add(map.get("physicalId")));
        oldAssignees.stream().filter(map -> assigneesToRemove.contains(map.get("uri"))).forEach(map -> actualAssigneesToRemove.add(map.get("uri")));

        if (actualAssigneesToRemove.isEmpty()) {
            _logger.info("No users to be removed as assignee");
            return removedAssignees;
        }

        // Issue receives the same mix of physical ids and uris that the caller used, exactly as
        // matched.
        issue.removeGroupsAsAssignee(context, actualAssigneesToRemove);
        removedAssignees = actualAssigneesToRemove;
        return removedAssignees;
    }

    /**
     * Keeps only requested names that are current contributors, then removes them in one Issue
     * call.
     */
    public List<String> removeContributors(Context context, Issue issue, List<String> contributorsToRemove) throws Exception {
        List<String> removedContributors = new ArrayList<>();
        if (contributorsToRemove.isEmpty()) {
            _logger.info("No users to be removed from the contributors");
            return removedContributors;
        }

        List<String> oldContributors = issue.getContributors(context);
        List<String> actualContributorsToRemove = new ArrayList<>();
        for (String contributor : contributorsToRemove) {
            if (oldContributors.contains(contributor)) {
                actualContributorsToRemove.add(contributor);
            }
        }

        if (actualContributorsToRemove.isEmpty()) {
            _logger.info("No users to be removed as Contributor");
            return removedContributors;
        }

        issue.removeUserAsContributor(context, actualContributorsToRemove);
        removedContributors = actualContributorsToRemove;
        return removedContributors;
    }

    /**
     * Keeps only requested names that are current co-owners. Unknown names are dropped silently,
     * and the log message is the only trace of them.
     */
    public List<String> removeCoOwners(Context context, Issue issue, List<String> coOwnersToRemove) throws Exception {
        List<String> removedCoOwners = new ArrayList<>();
        if (coOwnersToRemove.isEmpty()) {
            _logger.info("No users to be removed from the co-owners");
            return removedCoOwners;
        }

        List<String> oldCoOwners = issue.getCoOwners(context);
        List<String> actualCoOwnersToRemove = new ArrayList<>();
        for (String coOwner : coOwnersToRemove) {
            if (oldCoOwners.contains(coOwner)) {
                actualCoOwnersToRemove.add(coOwner);
            }
        }

        if (actualCoOwnersToRemove.isEmpty()) {
            _logger.info("No users to be removed as co-owner");
            return removedCoOwners;
        }

        issue.removeUserAsCoowner(context, actualCoOwnersToRemove);
        removedCoOwners = actualCoOwnersToRemove;
        return removedCoOwners;
    }

    /**
     * User-follower removal. It uses the same presence filter as the other user remove methods.
     */
    public List<String> removeInformedUsers(Context context, Issue issue, List<String> followersToRemove) throws Exception {
        List<String> informedUsers = new ArrayList<>();
        if (followersToRemove.isEmpty()) {
            _logger.info("No users to be removed from the informed users");
            return informedUsers;
        }

        List<String> oldFollowers = issue.getFollowers(context);
        List<String> actualFollowersToRemove = new ArrayList<>();
        for (String follower : followersToRemove) {
            if (oldFollowers.contains(follower)) {
                actualFollowersToRemove.add(follower);
            }
        }

        if (actualFollowersToRemove.isEmpty()) {
            _logger.info("No users to be removed as informed user");
            return informedUsers;
        }

        issue.removeUserAsFollower(context, actualFollowersToRemove);
        informedUsers = actualFollowersToRemove;
        return informedUsers;
    }

    /**
     * Group-follower removal. It builds the list the same way as removeAssigneesGroup, so
     * physicalId matches come before uri matches.
     */
    public List<String> removeInformedUsersGroup(Context context, Issue issue, List<String> followersToRemove) throws Exception {
        List<String> informedUsers = new ArrayList<>();
        if (followersToRemove.isEmpty()) {
            _logger.info("No users to be removed from the informed user");
            return informedUsers;
        }

        List<Map<String, String>> oldFollowers = issue.getGroupFollowers(context);
        List<String> actualFollowersToRemove = new ArrayList<>();
        oldFollowers.stream().filter(map -> followersToRemove.contains(map.get("physicalId"))).forEach(map -> actualFollowersToRemove.add(map.get("physicalId")));
        oldFollowers.stream().filter(map -> followersToRemove.contains(map.get("uri"))).forEach(map -> actualFollowersToRemove.add(map.get("uri")));

        if (actualFollowersToRemove.isEmpty()) {
            _logger.info("No users to be removed as informed user");
            return informedUsers;
        }

        issue.removeGroupsAsFollower(context, actualFollowersToRemove);
        informedUsers = actualFollowersToRemove;
        return informedUsers;
    }

    /**
     * Clears every membership kind in a fixed order: user assignees, group assignees,
     * contributors, co-owners, user followers, group followers. Unlike the other methods, it does
     * not skip empty lists, so each Issue remove call runs even with nothing to remove. It returns
     * true whenever no call throws.
     */
    public boolean removeAllMembers(Context context, Issue issue) throws Exception {
        // The current assignees are read and passed straight back in one step, so the set removed
        // is whatever is stored at that moment.
        issue.removeUserAsAssignee(context, issue.getAssignees(context));

        List<Map<String, String>> groupAssignees = issue.getGroupAssignees(context);
        List<String> groupAssigneesToRemove = new ArrayList<>();
        groupAssignees.forEach(map -> {
            // Both identifiers of each group are sent, so two groups give four entries, such as
            // [P1, U1, P2, U2]. A missing key adds null in that slot.
            groupAssigneesToRemove.add(map.get("physicalId"));
            groupAssigneesToRemove.add(map.get("uri"));
        });
        issue.removeGroupsAsAssignee(context, groupAssigneesToRemove);

        issue.removeUserAsContributor(context, issue.getContributors(context));

        issue.removeUserAsCoowner(context, issue.getCoOwners(context));

        issue.removeUserAsFollower(context, issue.getFollowers(context));

        List<Map<String, String>> groupFollowers = issue.getGroupFollowers(context);
        List<String> groupFollowersToRemove = new ArrayList<>();
        groupFollowers.forEach(map -> {
            groupFollowersToRemove.add(map.get("physicalId"));
            groupFollowersToRemove.add(map.get("uri"));
        });
        issue.removeGroupsAsFollower(context, groupFollowersToRemove);
        // The only outcome that is not true is an exception; a failure part way through leaves the
        // earlier removals in place.
        return true;
    }

    /**
     * Resolves user names to Person physical ids with one query, and fails unless every name
     * yields exactly one match.
     */
    public String[] getPhysicalIdsFromUsers(Context context, List<String> userList) throws Exception {
        // Joins the names with commas and no spaces. For example, [alice, bob] becomes
        // "alice,bob", which is passed as the name argument of the query.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < userList.size(); i++) {
            buffer.append(userList.get(i));
            if (i < userList.size() - 1) {
                buffer.append(",");
            }
        }

        StringList selectables = new StringList(1);
        selectables.add("physicalid");
        // Matches Person objects by name with revision "*" and asks only for the "physicalid"
        // selectable, so each result map carries that key.
        MapList persons = Issue.findObjects(context, DomainConstants.TYPE_PERSON, buffer.toString(), "*", null, null, null, false, selectables);

        // A count mismatch in either direction throws. Example: two names but one match, or one
        // name matching two objects. The severe log lists both the input and what was found.
        if (persons.size() != userList.size()) {
            _logger.severe("From the users " + userList.toString() + " we found only " + persons.toString());
            throw new Exception("At least one of the given user cannot be found");
        }

        // Ids are copied in the order the query returns them. Nothing maps them back to positions
        // in userList, so callers should not assume index i belongs to userList.get(i).
        int personCount = persons != null ? persons.size() : 0;
        String[] personIds = new String[personCount];
        for (int i = 0; i < personCount; i++) {
            Map<String, String> person = (Map<String, String>) persons.get(i);
            personIds[i] = person.get("physicalid");
        }

        return personIds;
    }

    /**
     * Single-name wrapper: wraps the name in a one-element list and delegates the lookup.
     */
    public String getPhysicalIdsFromUser(Context context, String user) throws Exception {
        List<String> userList = new ArrayList<>();
        userList.add(user);
        String[] personID = getPhysicalIdsFromUsers(context, userList);
        // With one element, personID[personID.length - 1] is index 0, the only id.
        if (personID.length == 1) {
            return personID[personID.length - 1];
        }

        return null;
    }

    /**
     * Grants ownership directly through DomainAccess. It reuses the last logical name already on
     * the issue, so the issue must have at least one ownership, or the get call fails.
     */
    private void addCoOwner(Context context, Issue issue, String coOwnerToAdd) throws Exception {
        String issueID = issue.getObjectId(context);
        StringList existingOwnerships = DomainAccess.getLogicalNames(context, issueID);
        // Example: for logical names [n0, n1, n2], this picks n2.
        String newOwnershipLogicalName = existingOwnerships.get(existingOwnerships.size() - 1);
        // The user name is turned into a Person object id before the grant, and the grant is
        // recorded with the "Granting Access For Object" comment.
        DomainAccess.createObjectOwnership(context, issueID, PersonUtil.getPersonObjectID(context, coOwnerToAdd), newOwnershipLogicalName, "Granting Access For Object");
        List<String> newCoOwnersList = issue.getCoOwners(context);
        newCoOwnersList.add(coOwnerToAdd);
    }

    /**
     * Revokes the person's ownership under up to three comment values, each deleted only if
     * present. If the person is still an assignee, ownership is then re-granted under "Access
     * Granted Through".
     */
    private void removeCoOwner(Context context, Issue issue, String coOwnerToRemove) throws Exception {
        String issueID = issue.getObjectId(context);
        List<String> coOwners = issue.getCoOwners(context);
        // Assignees are read before any deletion, so the check further down sees the membership as
        // it was on entry.
        List<String> assignees = issue.getAssignees(context);

        // The three checks are independent, so any subset of the three ownership kinds may exist
        // and be deleted. Each delete is guarded by its own check.
        if (DomainAccess.hasObjectOwnership(context, issueID, "", coOwnerToRemove + "_PRJ", "Access Granted Through")) {
            DomainAccess.deleteObjectOwnership(context, issueID, "", coOwnerToRemove + "_PRJ", "Access Granted Through", true);
        }
        if (DomainAccess.hasObjectOwnership(context, issueID, "", coOwnerToRemove + "_PRJ", "Multiple Ownership For Object")) {
            DomainAccess.deleteObjectOwnership(context, issueID, "", coOwnerToRemove + "_PRJ", "Multiple Ownership For Object", true);
        }
        if (DomainAccess.hasObjectOwnership(context, issueID, "", coOwnerToRemove + "_PRJ", "Granting Access For Object")) {
            DomainAccess.deleteObjectOwnership(context, issueID, "", coOwnerToRemove + "_PRJ", "Granting Access For Object", true);
        }
        coOwners.remove(coOwnerToRemove);

        // Re-granting only for assignees means that removing a co-owner who is also assigned keeps
        // that person's access, now under a different comment.
        if (assignees.contains(coOwnerToRemove)) {
            StringList existingOwnerships = DomainAccess.getLogicalNames(context, issueID);
            // This takes the logical name at index 3, so the issue must hold at least four logical
            // names here.
            String newOwnershipLogicalName = existingOwnerships.get(3);
            DomainAccess.createObjectOwnership(context, issueID, PersonUtil.getPersonObjectID(context, coOwnerToRemove), newOwnershipLogicalName, "Access Granted Through");
        }
    }
}
