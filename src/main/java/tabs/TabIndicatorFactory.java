package tabs;

import android.view.View;
import android.widget.LinearLayout;

/**
 * Строит вид вкладки (индикатор) по её ключу. TabBar берёт вид через createTabView,
 * наследники описывают сам индикатор в createIndicator.
 */
public abstract class TabIndicatorFactory {

    /** Индикатор вкладки tab; active == false рисует её неактивной. null - вкладку не добавлять. */
    public abstract LinearLayout createIndicator(String tab, boolean active);

    public View createTabView(String key, boolean enabled) {
        return createIndicator(key, enabled);
    }
}
