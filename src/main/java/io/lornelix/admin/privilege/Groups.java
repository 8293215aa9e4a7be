/*
 * Looks up the group names of a user through Hadoop's UserGroupInformation, falling back to an
 * empty set whenever groups are switched off or no group is found.
 */
package io.lornelix.admin.privilege;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Groups
{
    private static final Logger LOGGER = LogManager.getLogger(Groups.class);

    /**
     * Returns the group names of the given user, or an empty set when groups are not handled,
     * the user is empty or has no group.
     */
    public static Set<String> getGroups(String user, boolean handleGroup)
    {
        // Returns before any Hadoop call when group handling is off or the user is null or empty.
        if (!handleGroup || "".equals(user) || user == null)
        {
            return Collections.EMPTY_SET;
        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debug("getGroups for user (" + user + ")");
        }

        UserGroupInformation appSubmitterUgi = UserGroupInformation.createRemoteUser(user);

        if (appSubmitterUgi != null)
        {
            if (appSubmitterUgi.getGroupNames() != null && appSubmitterUgi.getGroupNames().length > 0)
            {
                // Copies the names into a set, so a group listed twice appears once in the result.
                HashSet<String> result = new HashSet();
                for (String group : appSubmitterUgi.getGroupNames())
                {
                    result.add(group);
                }
                if (LOGGER.isDebugEnabled())
                {
                    LOGGER.debug("groups for user (" + user + ") (" + result + ")");
                }
                return result;
            }
            else
            {
                return Collections.EMPTY_SET;
            }
        }
        else
        {
            return Collections.EMPTY_SET;
        }
    }
}
