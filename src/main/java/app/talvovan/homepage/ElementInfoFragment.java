package app.talvovan.homepage;

import app.animation.ElementNameFormatter;
import model.Element;

/**
 * Вкладка "Инфо" страницы элемента (группы, сообщества, организации): название, подпись и строка
 * статуса элемента (число участников или организация).
 */
public class ElementInfoFragment extends InfoFragment {

    @Override
    protected String[] infoLines(Element e) {
        return new String[]{ElementNameFormatter.format(e), e.getCaption().equals(e.getName()) ? null : e.getCaption(),
                ElementNameFormatter.getStatusText(e)};
    }
}
