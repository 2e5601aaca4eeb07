/*
 * Answers organization questions from one value, the root group that FeatureFlags gives. Every
 * method reads it again on each call; nothing is cached here.
 */
package app.model;

import config.FeatureFlags;
import model.Element;

/**
 * Rules of the organization's groups (corporate and inner-organization modes).
 */
public class GroupRules
{
    /**
     * The group the user works in: the organization's root group from the server flags, null
     * when there is none.
     */
    public static Element getCurrentGroup()
    {
        return FeatureFlags.getRootGroup();
    }

    /** The element is the organization's root group. */
    public static boolean isRoot(Element element)
    {
        Element root = getCurrentGroup();
        // Both type and id must match the root's, so an element with the root's id but another
        // type is not the root. A null element, or no root, gives false.
        return (element != null) && (root != null) && (root.getType() == element.getType()) && (root.getId() == element.getId());
    }

    /** The element (type, id) stands for the organization itself: an organization (type 1) or its root group. */
    public static boolean isOrgElement(int type, int id)
    {
        Element root = getCurrentGroup();
        // Type 1 counts whatever the id and even without a root. Other types match only the root
        // group's type and id.
        return (type == 1) || ((root != null) && (root.getType() == type) && (root.getId() == id));
    }

    /**
     * The user's access level to the organization's groups (Element.hasAccess): 1, a member, when the
     * user works in an organization (there is a root group), 0 otherwise.
     */
    public static int getAccessLevel()
    {
        // Any root group present gives 1, whichever group it is.
        return (getCurrentGroup() != null) ? 1 : 0;
    }
}
