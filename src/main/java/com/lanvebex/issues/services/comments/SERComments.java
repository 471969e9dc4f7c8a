/*
 * Pulls user login names out of comment markup by collecting the value of each data-login="..."
 * attribute, in order of appearance.
 */
package com.lanvebex.issues.services.comments;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SERComments {

    public List<String> getMentionedUsers(String content) {
        Pattern mentionPattern = Pattern.compile("data-login=\"[^\"]*\"");
        Matcher mentionMatcher = mentionPattern.matcher(content);
        List<String> userNames = new ArrayList<>();

        while(mentionMatcher.find()) {
            // The match holds the whole attribute, so the prefix and the closing quote are
            // stripped: data-login="jdoe" gives jdoe.
            String userName = mentionMatcher.group().replace("data-login=\"", "").replace("\"", "");
            // An empty attribute, data-login="", is skipped, while a repeated login is added again
            // each time.
            if (!userName.isEmpty()) {
                userNames.add(userName);
            }
        }

        return userNames;
    }

}
