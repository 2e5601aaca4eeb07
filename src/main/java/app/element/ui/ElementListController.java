/*
 * Shows the files in the device's downloads folder as a list sorted by name. Tapping an entry
 * opens that file in another app, and the delete-all row removes the folder's files. The list is
 * reread on start, on resume and when a folder-changed message names the downloads folder.
 * `bindViews` wires the views to the `names` list that `refresh` refills.
 */
package app.element.ui;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import files.FileUtils;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.WebDavSettings;

/**
 * Files downloaded to the device from public files (WebDavSettings.getDownloadsDir): list by name, open
 * a file, delete all.
 */
public class ElementListController {
    private final BaseActivity activity;
    /**
     * Backing list of the adapter; `refresh` clears and refills this same object, so the adapter
     * created in `bindViews` keeps showing it.
     */
    private final ArrayList<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private LinearLayout deleteAllFilesLayout, noItemsLayout;
    private TextView noItemsCaptionText;

    public ElementListController(BaseActivity activity) {
        this.activity = activity;
    }

    public void bindViews(LinearLayout totalLayout, LinearLayout listViewLayout, LinearLayout deleteAllFilesLayout,
                          TextView deleteAllFilesCaption, ListView listView, LinearLayout noItemsLayout,
                          LinearLayout noItemsCaptionLayout, TextView noItemsCaptionText) {
        this.deleteAllFilesLayout = deleteAllFilesLayout;
        this.noItemsLayout = noItemsLayout;
        this.noItemsCaptionText = noItemsCaptionText;
        adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        // The file is looked up by position in `names` when tapped, so it matches the sorted list
        // from the last refresh; read permission is granted on the content URI.
        listView.setOnItemClickListener((parent, view, position, id) -> BaseActivity.startActivitySafely(activity,
                new Intent(Intent.ACTION_VIEW).setDataAndType(FileUtils.getUriForFile(new File(dir(), names.get(position)), activity), "*/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "downloaded file " + names.get(position)));
        deleteAllFilesLayout.setOnClickListener(v -> deleteAll());
    }

    private File dir() {
        return WebDavSettings.getDownloadsDir(activity);
    }

    private void deleteAll() {
        File[] files = dir().listFiles();
        // `listFiles` returns null when the folder doesn't exist; then nothing is deleted and only
        // the list is reread.
        if (files != null) for (File f : files) f.delete();
        refresh();
    }

    public void refresh() {
        names.clear();
        String[] files = dir().list();
        // A missing folder gives null and leaves the list empty, which shows the empty caption.
        if (files != null) names.addAll(Arrays.asList(files));
        Collections.sort(names);
        // Until `bindViews` runs, the adapter and layouts are null and `refresh` only fills
        // `names`.
        if (adapter != null) adapter.notifyDataSetChanged();
        boolean empty = names.isEmpty();
        if (noItemsLayout != null) noItemsLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        if (noItemsCaptionText != null) noItemsCaptionText.setText("Скачанных файлов нет");
        if (deleteAllFilesLayout != null) deleteAllFilesLayout.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    public void onStart() {
        refresh();
    }

    public void onResume() {
        refresh();
    }

    /** A new download (a message about the downloads folder) rereads the list. */
    public boolean handleMessage(Message msg) {
        // Only a folder-changed message whose obj equals the downloads folder path is taken;
        // `download` in the presenter sends the downloaded file's parent path.
        if ((msg.what != OtherUserPublicFilesPresenter.MSG_FOLDER_CHANGED) || !dir().getPath().equals(msg.obj)) return false;
        refresh();
        return true;
    }
}
