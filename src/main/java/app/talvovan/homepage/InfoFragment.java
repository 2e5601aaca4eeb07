/*
 * Shows the details of the element named in the arguments as a scrolling column of plain text
 * rows. The view is built once and cached, so later onCreateView calls detach it and hand back the
 * same view. getInfoElement turns the "type:id" argument into an element, and infoLines picks its
 * texts. onCreateView drops the empty ones and adds one TextView for each line that is left.
 */
package app.talvovan.homepage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.AppLog;
import app.animation.BundleUtils;
import app.animation.ViewUtils;
import app.element.TalvovanUser;
import model.Element;
import model.ElementFactory;

/**
 * The info tab of a user's page: name, caption, company and status of the user in the
 * "bundle_param_element" argument.
 */
public class InfoFragment extends BaseFragment {

    /** null when there is no reference. */
    public Element getInfoElement() {
        AppLog.ElementRef ref = Element.parseRef(BundleUtils.getString(getArguments(), "bundle_param_element", ""));
        // Both the type and the id must be positive. An empty or unparsable argument gives no
        // element, so the view stays an empty padded list.
        return ((ref.type > 0) && (ref.id > 0)) ? ElementFactory.get(ref.id, ref.type) : null;
    }

    /** Name, caption (when it differs from the name), company, status. */
    protected String[] infoLines(Element e) {
        String status = (e instanceof TalvovanUser) ? ((TalvovanUser) e).getStatus() : null;

        // A caption equal to the name becomes null, so it is not shown twice. The status is null
        // for anything that is not a TalvovanUser.
        return new String[]{e.getName(), e.getCaption().equals(e.getName()) ? null : e.getCaption(), e.getCompany(), status};
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getCachedView() != null) {
            detachView();
            return getCachedView();
        }
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout lines = new LinearLayout(inflater.getContext());
        lines.setOrientation(LinearLayout.VERTICAL);
        int pad = ViewUtils.dpToPx(8f, inflater.getContext());
        lines.setPadding(pad, pad, pad, pad);
        scroll.addView(lines);
        Element e = getInfoElement();
        if (e != null) {
            for (String s : infoLines(e)) {
                // Null and whitespace-only entries are skipped. For example, a user with no
                // company and no status shows only a name row.
                if ((s == null) || (s.trim().length() == 0)) continue;
                TextView tv = new TextView(inflater.getContext());
                tv.setText(s);
                lines.addView(tv);
            }
        }
        setCachedView(scroll);
        return scroll;
    }
}
