/*
 * Supplies InfoFragment with an element's three lines: formatted name, caption and status text.
 */
package app.talvovan.homepage;

import app.animation.ElementNameFormatter;
import model.Element;

/**
 * Info tab of an element's page (group, community, organization): name, caption and the element's status
 * line (member count or organization).
 */
public class ElementInfoFragment extends InfoFragment {

    @Override
    protected String[] infoLines(Element e) {
        // The caption becomes null when it equals the name, so the name is not shown twice.
        return new String[]{ElementNameFormatter.format(e), e.getCaption().equals(e.getName()) ? null : e.getCaption(),
                ElementNameFormatter.getStatusText(e)};
    }
}
