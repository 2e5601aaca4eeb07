/*
 * Gives the list adapters a common ArrayAdapter of Object, so heirs can hold any row type and cast
 * items back in getView.
 */
package app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Base of the app's list adapters: an ArrayAdapter of objects; heirs give getView.
 */
public class ArrayAdapterBase extends ArrayAdapter<Object> {

    public ArrayAdapterBase(Context context, int resource) {
        super(context, resource);
    }

    /**
     * Holds items by reference for getCount/getItem/getItemId, so a caller may change the list
     * and call notifyDataSetChanged; the heir gives getView.
     */
    @SuppressWarnings("unchecked")
    public ArrayAdapterBase(Context context, int resource, List<?> items) {
        // The unchecked cast only widens the element type; the same list object is passed on to
        // ArrayAdapter.
        super(context, resource, (List<Object>) items);
    }
}
