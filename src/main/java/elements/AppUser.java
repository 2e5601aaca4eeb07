package elements;

import model.Element;

/**
 * A service: a (group, application) pair of the service catalog with a web app start link.
 */
public class AppUser extends Element {

    public AppUser(int groupId, int appId) {
        super(groupId, appId);
    }
}
