/*
 * Shows one dialog at a time, kept in the static field, to rename a contact group or create a new
 * one; each show closes the previous dialog. Ok trims the typed name, refuses an empty one and
 * closes the dialog. If the name changed and no other group has it, it saves through
 * ContactActions. A taken name goes to CopyMoveConfirmationDialog, which can save anyway or reopen
 * this dialog with the typed text. onRenamed is handed to ContactActions, which runs it when done.
 */
package app.animation;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import core.DialogFactory;
import model.ContactActions;
import model.Element;
import text.StringUtils;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

/**
 * Dialog renaming a contact group: name field, Ok and Cancel. Another group's name is asked about
 * (CopyMoveConfirmationDialog): rename anyway, change the name or cancel. Without a group the
 * dialog creates a new group with that name.
 */
public class GroupRenameDialog {

    /**
     * At most one dialog is kept here; it is set back to null after every close.
     */
    private static Dialog dialog = null;

    /**
     * Shows the dialog for the group (null: a new group).
     *
     * @param onRenamed run after the server renamed it, or null
     */
    public static void show(BaseActivity activity, Element group, Runnable onRenamed) {
        // A new group starts with an empty field.
        show(activity, group, group != null ? group.getName() : "", onRenamed);
    }

    private static void show(final BaseActivity activity, final Element group, String text, final Runnable onRenamed) {
        // Any dialog still open from an earlier call is closed before the new one is built.
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        if (activity == null) {
            return;
        }
        View layout = BaseActivity.getInflater(activity).inflate(R.layout.group_rename_dialog_layout, null);
        dialog = DialogFactory.create(activity, layout);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        TextView caption = layout.findViewById(R.id.groupRenameDialogCaptionText);
        ViewUtils.applyCaption(caption, activity);
        caption.setText(group != null ? StringUtils.getString(activity, R.string.action_rename_contact_group_name)
                : "Новая группа контактов");

        final EditText nameEdit = layout.findViewById(R.id.groupRenameDialogNameEdit);
        ViewUtils.applyFont(nameEdit, activity);
        nameEdit.setText(text);
        // Puts the cursor at the end of the prefilled text.
        nameEdit.setSelection(nameEdit.getText().length());

        ((ImageButton) layout.findViewById(R.id.groupRenameDialogBtnOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String name = nameEdit.getText().toString().trim();
                // A name of only spaces trims to "" and keeps the dialog open with a hint.
                if (name.length() == 0) {
                    Toast.makeText(activity, "Необходимо ввести название группы", Toast.LENGTH_LONG).show();
                    return;
                }
                BaseActivity.hideKeyboard(activity, nameEdit);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
                // Keeping the same name closes the dialog without any request; for a new group
                // this check is skipped.
                if (group != null && name.equals(group.getName())) {
                    return;
                }
                // Group names are reloaded before the lookup so it sees the current list.
                MoveContactsDialog.loadGroups();
                // Only an index above 0 counts as a name already in use.
                if (MoveContactsDialog.indexOfGroupName(name) > 0) {
                    CopyMoveConfirmationDialog.show(activity, "Переименование группы",
                            String.format("Группа «%s» уже есть", name),
                            new CopyMoveConfirmationDialog.ChoiceListener() {
                                @Override
                                public void onChoice(int buttonIndex) {
                                    // Button 0 saves anyway and 1 reopens this dialog with the
                                    // typed name for editing; any other choice drops the change.
                                    if (buttonIndex == 0) {
                                        save(group, name, onRenamed);
                                    } else if (buttonIndex == 1) {
                                        show(activity, group, name, onRenamed);
                                    }
                                }
                            });
                    return;
                }
                save(group, name, onRenamed);
            }
        });
        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.hideKeyboard(activity, nameEdit);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };
        ((ImageButton) layout.findViewById(R.id.groupRenameDialogBtnCancel)).setOnClickListener(cancel);
        dialog.show();
    }

    /**
     * A null group means create; otherwise the given group is renamed.
     */
    private static void save(Element group, String name, Runnable onDone) {
        if (group == null) {
            ContactActions.createGroup(name, null, onDone);
        } else {
            ContactActions.renameGroup(group, name, null, onDone);
        }
    }
}
