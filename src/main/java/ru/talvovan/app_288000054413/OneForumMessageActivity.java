/*
 * Screen for writing a forum message about one element, driven by a ForumMessagePresenter.
 * onCreate styles the views and reads the action type and element reference from the starting
 * intent. For action types 1 and 2 it also reads the message ids. It then builds the presenter
 * with all ids and a close callback that finishes the activity, and binds the views to it. Titles,
 * messages and activity results are forwarded to the presenter. saveState writes back only the
 * values that hold positive ids.
 */
package ru.talvovan.app_288000054413;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import app.animation.BundleUtils;
import app.animation.ViewUtils;

import app.element.ui.ForumMessagePresenter;

import model.Element;

import app.animation.AppLog;

import ru.talvovan.app_288000054413.utils.FlowLayout;

public class OneForumMessageActivity extends BaseActivity {
    /**
     * Created once in onCreate; refreshTitle and handleMessage log instead of failing if it is
     * still null.
     */
    private ForumMessagePresenter presenter;
    private int elementSerId;
    private int elementNumId;
    private int actionType;
    private int modSerId;
    private int modNumId;
    private int draftSerId;
    private int draftNumId;
    private int sourceSerId;
    private int sourceNumId;



    @Override
    public void refreshTitle() {
        super.refreshTitle();

        String caption = "";

        // With no presenter the title becomes an empty string rather than keeping the base title.
        if(presenter != null) {
            caption = presenter.getCaption();

        } else {
            AppLog.logMissing("forumMessageRepresentationController", "invalidateActionBarForActivity");
        }

        setTitleText(caption);

        updateActionBar();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class sees each message first; the presenter gets only unconsumed ones.
        if (super.handleMessage(msg)) {
            return true;
        }

        if(presenter != null) {
            return presenter.handleMessage(msg);
        }

        AppLog.logMissing("forumMessageRepresentationController", "handleMessage");

        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        View view = inflater.inflate(R.layout.activity_one_forum_message, null);
        setContentView(view);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.oneForumMessageImportantCheckBox);
        TextView captionText = (TextView) view.findViewById(R.id.oneForumMessageCaption);
        EditText subjectEdit = (EditText) view.findViewById(R.id.oneForumMessageSubjectValue);
        EditText messageEdit = (EditText) view.findViewById(R.id.oneForumMessageText);
        ScrollView attachsScrollView = (ScrollView) view.findViewById(R.id.oneForumMessageAttachmentsScrollView);
        FlowLayout attachsFlowLayout = (FlowLayout) view.findViewById(R.id.oneForumMessageAttachmentsPanel);
        TextView sendView = (TextView) view.findViewById(R.id.oneForumMessageSaveBtnTxt);

        ViewUtils.applyStyle(checkBox);
        ViewUtils.applyStyle(captionText);

        ViewUtils.applyStyle(subjectEdit);
        ViewUtils.applyStyle(messageEdit);
        ViewUtils.applyStyle(sendView);

        // These defaults, -1 for the action and -2/-1 for the element, are what the presenter
        // receives when the intent lacks the extras. Draft and source ids stay 0 because nothing
        // here reads them.
        actionType = -1;
        elementNumId = -2;
        elementSerId = -1;
        modSerId = 0;
        modNumId = 0;
        draftSerId = 0;
        draftNumId = 0;
        sourceSerId = 0;
        sourceNumId = 0;

        Intent startedBy = getIntent();

        if(startedBy != null) {
            actionType = BundleUtils.getIntExtra(startedBy, "forum_action_type", -1);

            AppLog.ElementRef element_ref = Element.parseRef(BundleUtils.getStringExtra(startedBy,
                    "bundle_param_element", ""));
            // The string extra is parsed into serial and number parts, and the presenter takes
            // them number first.
            elementNumId = element_ref.numId;
            elementSerId = element_ref.serId;

            // action types 1 and 2 work on an existing message
            if(actionType == 1
                    || actionType == 2) {
                modSerId = BundleUtils.getIntExtra(startedBy, "forum_msg_ser_id", 0);
                modNumId = BundleUtils.getIntExtra(startedBy, "forum_msg_num_id", 0);
            }
        }

        // The close callback lets the presenter end the screen, e.g. after sending, without
        // holding the activity's finish logic itself.
        presenter = new ForumMessagePresenter(this, new ForumMessagePresenter.CloseListener() {

            @Override
            public void close() {
                OneForumMessageActivity.this.finish();
            }
        }, actionType,
                elementNumId, elementSerId, modSerId, modNumId, draftSerId, draftNumId, sourceSerId,
                sourceNumId);

        presenter.bindViews(checkBox, captionText, subjectEdit, messageEdit,
                attachsScrollView, attachsFlowLayout, sendView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from activities started by the presenter are passed back to it.
        if (presenter != null) presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }

        try {
            BundleUtils.putInt(outState, "forum_action_type", actionType);

            // The reference is written only when both parts are positive, so the -2/-1 defaults
            // and partial ids are never saved.
            if(elementNumId > 0 && elementSerId > 0) {
                BundleUtils.putString(outState, "bundle_param_element",
                        Element.formatRef(elementSerId, elementNumId));
            }

            // Each message id is saved on its own, so a zero id stays unsaved while the other may
            // still be written.
            if(modSerId > 0) {
                BundleUtils.putInt(outState, "forum_msg_ser_id",
                        modSerId);
            }

            if(modNumId > 0) {
                BundleUtils.putInt(outState, "forum_msg_num_id",
                        modNumId);
            }

        } catch (Exception e) {
            // saving the state is best effort
        }
    }

    @Override
    public String describe() {
        // Lists serial before number for the element, matching the order used by Element.formatRef
        // in saveState.
        return String.format("OneForumMessageActivity>element=%d:%d;actionType=%d;tempModSerID=%d;" +
                        "tempModNumID=%d", elementSerId, elementNumId, actionType, modSerId, modNumId
        );
    }
}
