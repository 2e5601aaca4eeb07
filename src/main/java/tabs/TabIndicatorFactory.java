/*
 * Abstract factory whose createTabView hands the key to createIndicator, passing enabled as the
 * active flag.
 */
package tabs;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Builds a tab's view (indicator) by its key. TabBar takes the view through createTabView;
 * subclasses build the indicator in createIndicator.
 */
public abstract class TabIndicatorFactory {

    /** Indicator of tab, drawn inactive when active is false; null leaves the tab out. */
    public abstract LinearLayout createIndicator(String tab, boolean active);

    public View createTabView(String key, boolean enabled) {
        // Returns whatever the subclass builds, including null when it leaves the tab out.
        return createIndicator(key, enabled);
    }
}
