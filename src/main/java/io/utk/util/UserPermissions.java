/*
 * Filters the activity's loggedInUsers list, read fresh on every call, either by rank or by uid;
 * the list itself is not changed.
 */
package io.utk.util;

import java.util.ArrayList;

import io.utk.model.LoggedInUser;
import io.utk.ui.activity.UTKActivity;

/**
 * Permissions of the signed-in users by rank (8 moderates, 9 may also edit others' content).
 */
public class UserPermissions {

    /** The signed-in users whose rank is at least level; never null. */
    public static ArrayList<LoggedInUser> getUsersWithPermission(UTKActivity activity, int level) {
        ArrayList<LoggedInUser> users = new ArrayList<LoggedInUser>();
        for (LoggedInUser user : activity.loggedInUsers) {
            // The threshold is inclusive: level 8 returns users of rank 8 and 9.
            if (user.getRank() >= level) users.add(user);
        }
        return users;
    }

    /** The signed-in user with that uid, or null. */
    public static LoggedInUser getUserWithUid(UTKActivity activity, long uid) {
        for (LoggedInUser user : activity.loggedInUsers) {
            // If a uid appears twice, the first match wins.
            if (user.getUid() == uid) return user;
        }
        return null;
    }
}
