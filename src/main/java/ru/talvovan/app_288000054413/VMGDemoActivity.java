/*
 * Lists every drawable resource by name and passes the names to ImageDemoAdapter, which draws each
 * image in a ListView. The names come from the fields of the generated R.drawable class through
 * reflection. Class.getFields does not guarantee any order.
 */
package ru.talvovan.app_288000054413;

import android.os.Bundle;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;

import app.adapter.ImageDemoAdapter;

/**
 * The app's images (the drawable resources by name), each shown with its name through ImageDemoAdapter.
 */
public class VMGDemoActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ArrayList<String> names = new ArrayList<>();
        for (Field field : R.drawable.class.getFields())
            names.add(field.getName());
        ListView list = new ListView(this);
        list.setId(R.id.vmgDemoList);
        list.setAdapter(new ImageDemoAdapter(this, names));
        setContentView(list);
        setTitleText("Изображения");
    }
}
