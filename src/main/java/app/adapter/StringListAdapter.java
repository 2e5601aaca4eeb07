package app.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter over a list of strings, with the platform's spinner rows.
 */
public class StringListAdapter extends ArrayAdapter<String>
{
    public StringListAdapter(Context context, List<String> items)
    {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
