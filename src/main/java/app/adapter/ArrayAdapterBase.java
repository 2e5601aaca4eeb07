package app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Общая основа адаптеров списков приложения: ArrayAdapter над объектами с разметкой строки;
 * наследники держат свои данные и сами отдают getCount/getItem/getView.
 */
public class ArrayAdapterBase extends ArrayAdapter<Object> {

    public ArrayAdapterBase(Context context, int resource) {
        super(context, resource);
    }
}
