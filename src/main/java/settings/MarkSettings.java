package settings;

import android.graphics.Point;

/**
 * Размеры экрана для панели пометки; хост-активность отдает свой размер окна.
 */
public interface MarkSettings {
    Point getSize();
}
