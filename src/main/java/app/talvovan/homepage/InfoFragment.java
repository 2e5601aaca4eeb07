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
import model.Element;
import model.ElementFactory;

/**
 * Вкладка "Инфо" страницы пользователя: имя, подпись, организация и статус пользователя из
 * аргумента "bundle_param_element".
 */
public class InfoFragment extends BaseFragment {

    /** Элемент страницы (null - ссылки нет). */
    public Element getInfoElement() {
        AppLog.ElementRef ref = Element.parseRef(BundleUtils.getString(getArguments(), "bundle_param_element", ""));
        return ((ref.type > 0) && (ref.id > 0)) ? ElementFactory.get(ref.id, ref.type) : null;
    }

    /** Строки сведений: имя, подпись (если отлична от имени), организация, статус. */
    protected String[] infoLines(Element e) {
        String status = (e instanceof app.element.TalvovanUser) ? ((app.element.TalvovanUser) e).getStatus() : null;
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
        scroll.addView(lines);
        Element e = getInfoElement();
        if (e != null) {
            for (String s : infoLines(e)) {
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
