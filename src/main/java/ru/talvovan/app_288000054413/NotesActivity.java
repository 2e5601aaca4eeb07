/*
 * Notes list screen that hands most of its work to a NotesController. onCreate builds the
 * controller with callbacks into this activity, then binds the tab, desktop list, dots and
 * vertical pager views to it. Configuration changes, resume and unhandled messages are forwarded
 * to it as well. A selected note either opens in OneNoteActivity, launches its link through an
 * ACTION_VIEW intent, or produces a toast when its format is unsupported. The tab name is kept in
 * saved state.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.Toast;

import androidx.viewpager2.widget.ViewPager2;

import app.adapter.NoteEntry;

import app.element.ui.NotesController;

import app.animation.BundleUtils;
import app.animation.ErrorReporter;

import model.Element;

import callbacks.ElementCallback;
import settings.MarkSettings;

import app.animation.AppLog;

import text.StringUtils;

import ru.talvovan.app_288000054413.utils.VerticalViewPager;

/**
 * controller is created in onCreate; until then the forwarding methods only log that it is
 * missing.
 */
public class NotesActivity extends BaseActivity implements View.OnClickListener {
    private NotesController controller;
    private String tabName;

    /**
     * Static so that other screens can name this tab without an instance; getTabName returns the
     * same value.
     */
    public static String getAllNotesTabName() {
        return "all_notes";
    }

    /**
     * A null note does nothing. Errors collect in error_msg and are shown as one long toast, and a
     * link that opens returns early so no toast follows. For example, an unsupported format
     * appends only the format message, and the toast shows it.
     */
    private void openNote(NoteEntry note) {
        StringBuilder error_msg = new StringBuilder();

        if (note != null) {
            if (!NoteEntry.isSupported(note.format, note.kind)) {
                error_msg.append("Формат ").append(NoteEntry.formatName(note.format)).append(" не поддерживается");
            } else {
                // Non-link notes open in their own screen by id; link notes are turned into a URL
                // and handed to whatever handles ACTION_VIEW.
                if (!NoteEntry.isLink(note.format, note.kind)) {
                    openOneNote(note.id);
                } else {
                    try {
                        // Any failure while building the URL or starting the activity is reported
                        // and turned into a toast that quotes the raw link.
                        final String url = StringUtils.toUrl(StringUtils.normalize(NoteEntry.getLink(note.id)));
						
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));						
						
						startLogged(this, i, "na:note_url>"+url);
						
                        return;

                    } catch(Exception e) {
                        ErrorReporter.report(e);
                        error_msg.append("Не удалось открыть ссылку \"")
                            .append(NoteEntry.getLink(note.id)).append("\"");
                    }
                }
            }

            if (error_msg.length() > 0) {
                Toast.makeText(this, error_msg.toString(), Toast.LENGTH_LONG)
                        .show();
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Negative ids are ignored, so a note without a valid id opens nothing.
     */
    public void openOneNote(int noteId) {
        if(noteId >= 0) {
            Intent intent = new Intent(this, OneNoteActivity.class);

            // The id travels as the "note_id" extra of the started activity.
            BundleUtils.putExtra(intent, "note_id", noteId);

			startLogged(this, intent, "na:showOneNote>"+noteId);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class handles messages first; the controller gets only what the base class
        // leaves, and with no controller the message is logged and left unhandled.
        if (super.handleMessage(msg)) {
            return true;
        }

        if(controller != null) {
            return controller.handleMessage(msg);
        }

        AppLog.logMissing("oldNotesRepresentationController", "handleMessage");

        return false;
    }

    @Override
    public void refreshTitle() {
        super.refreshTitle();

        setTitleText(
                StringUtils.getString(this, R.string.action_notes_name));

        updateActionBar();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(controller != null) {
            controller.onConfigurationChanged(newConfig);

        } else {
            AppLog.logMissing("oldNotesRepresentationController", "onConfigurationChanged");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        View view = inflater.inflate(R.layout.activity_noteslist, null);
        setContentView(view);

        Bundle data = restoreState(savedInstanceState);

        if (data != null) {
            // tabName stays null when no state was restored; saveState turns that case into "".
            tabName = BundleUtils.getString(data, "tab_name", "");

        }

        // The size callback calls getScreenSize on every request, so the controller sees the
        // current size after rotation rather than a cached one.
        controller = new NotesController(this, new MarkSettings() {
            @Override
            public Point getSize() {
                return getScreenSize();
            }
        }, new NotesController.OnNoteSelectedListener() {

            @Override
            public void onNoteSelected(NoteEntry note) {
                openNote(note);
            }
        }, new NotesController.OnNoteOpenListener() {

            @Override
            public void onNoteOpen(int noteID) {
                openOneNote(noteID);
            }
        }, new ElementCallback() {
            @Override
            public void onElement(Element elem, int elemNum) {
                openElement(elem, elemNum);
            }
        });

        HorizontalScrollView hsv = (HorizontalScrollView) view.findViewById(R.id.horizontalScrollViewForNoteDesktopTabs);

        TabHost tabsWidget = (TabHost) view.findViewById(R.id.notesTabHost);

        LinearLayout listViewDesktopTabsLayout = (LinearLayout) view.findViewById(R.id.noteDesktopsTabsLayout);
        HorizontalScrollView listViewDesktopTabsScrollView =
                (HorizontalScrollView) view.findViewById(R.id.noteDesktopsTabsScrollView);
        ListView desktopListView = (ListView) view.findViewById(R.id.notesDesktopListView);
        LinearLayout desktopWidget = (LinearLayout) view.findViewById(R.id.notesDesktopLayout);
        LinearLayout dotsLayout = (LinearLayout) view.findViewById(R.id.notesDesktopDotsLayout);
        ViewPager2 sectorsViewPager = (ViewPager2) view.findViewById(R.id.sectorsViewPager);
        // Made vertical before bindViews, so the controller receives the pager already configured.
        VerticalViewPager.makeVertical(sectorsViewPager);
        // bindViews needs the controller built above, so the order of these two steps cannot be
        // swapped.
        controller.bindViews(tabsWidget,
                listViewDesktopTabsLayout, listViewDesktopTabsScrollView, desktopListView,
                hsv, sectorsViewPager, desktopWidget, dotsLayout);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void saveState(Bundle data) {
        if (data == null) {
            return;
        }

        try {
            // valueOr is given "" as the fallback for tabName; exceptions are swallowed so a save
            // failure cannot crash the lifecycle call.
            BundleUtils.putString(data, "tab_name", StringUtils.valueOr(tabName, ""));

        } catch (Exception e) {
            // saving the state is best effort
        }
    }

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public String describe() {
        return "NotesActivity";
    }

    @Override
    public String getTabName() {
        // Returns the fixed all-notes name no matter what tabName holds.
        return NotesActivity.getAllNotesTabName();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if(controller != null) {
            // Resume is forwarded so the controller can refresh; with no controller the call is
            // only logged.
            controller.onResume();

        } else {
            AppLog.logMissing("oldNotesRepresentationController", "onResume");
        }
    }
}
