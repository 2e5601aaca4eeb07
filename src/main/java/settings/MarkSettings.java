/*
 * Single-method interface through which the mark panel asks its host for a size, given as a Point.
 */
package settings;

import android.graphics.Point;

/**
 * Screen size for the mark panel; the host activity gives its window size.
 */
public interface MarkSettings {
    Point getSize();
}
