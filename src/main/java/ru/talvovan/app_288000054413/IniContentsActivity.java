/*
 * Shows everything IniStorage holds as read-only INI-style text, a "[section]" line followed by
 * "key=value" lines, inside a scroll view built in code.
 */
package ru.talvovan.app_288000054413;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Map;

import app.animation.IniStorage;

/**
 * What IniStorage holds: each section with its keys and values.
 */
public class IniContentsActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        StringBuilder sb = new StringBuilder();
        // Values are appended in their string form, so a null value prints as "null".
        for (Map.Entry<String, Map<String, ?>> section : IniStorage.getContents().entrySet())
        {
            sb.append('[').append(section.getKey()).append("]\n");
            for (Map.Entry<String, ?> value : section.getValue().entrySet())
                sb.append(value.getKey()).append('=').append(value.getValue()).append('\n');
        }
        TextView text = new TextView(this);
        // The text view built in code gets a fixed id so it can be looked up as
        // R.id.iniContentsText.
        text.setId(R.id.iniContentsText);
        text.setText(sb.toString());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
        setTitleText("INI");
    }
}
