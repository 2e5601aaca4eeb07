package app.adapter;

import android.view.View;
import android.widget.TextView;

import ru.talvovan.app_288000054413.BaseActivity;

/**
 * Состояние мигающего счетчика (баннеры напоминаний и уведомлений): мигающий view, текст числа,
 * тег регистрации и экран-владелец. Цель анимации 333 в AnimatorRegistry - сам этот объект, так что
 * при перестроении разметки достаточно подменить view.
 */
public class BlinkState {
    /** мигающий view (счетчик) */
    public View view;
    /** текст числа в счетчике */
    public TextView countView;
    /** тег мигания (для журнала) */
    public String tag;
    /** экран, на котором мигает счетчик */
    public BaseActivity host;
    /** элемент, чей счетчик мигает (вкладки сообщений и ленты) */
    public model.Element element;
}
