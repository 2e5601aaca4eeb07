/*
 * Lets a controller hand a picked element back to its screen; both methods have defaults, and
 * onElement forwards to onAction.
 */
package callbacks;

import model.Element;

/**
 * A controller's call back to its screen: the user picked an element to open.
 */
public interface ElementCallback {

    /**
     * @param mode the number the controller passes with the element (a mode or request code)
     */
    default void onElement(Element element, int mode) {
        onAction(element, mode);
    }

    /** The same under another name: a listener overrides one of the two. */
    default void onAction(Element element, int mode) {
    }
}
