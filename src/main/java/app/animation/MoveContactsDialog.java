/*
 * Shows a dialog for a contact that lets the user delete it or move it to another contact group,
 * picked from a spinner or typed as a new name, and reports the outcome through
 * GroupChoiceListener.onGroupChosen. loadGroups fills a static, name-sorted group list whose
 * position 0 is a null placeholder. The spinner adapter mirrors that list position for position,
 * so a spinner position indexes groups directly. indexOfContact and indexOfGroupName turn the
 * current group, the contact, or the "Мои контакты" fallback into a starting position. The dialog,
 * the group list and both flags are static, so each show call resets them and only one dialog is
 * tracked.
 */
package app.animation;

import core.DialogFactory;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import elements.ContactSource;
import model.Element;
import model.ElementFactory;
import app.element.ui.AppSettings;
import text.StringUtils;
import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;
import common.BackgroundUtils;

public class MoveContactsDialog {

  /**
   * Result codes used here: 0 for delete, 1 for a move, and -1 for cancel, dismissal or a move to
   * the current group. contactGroup is set for a list pick and str for a typed name.
   */
  public interface GroupChoiceListener {
    void onGroupChosen(int result, Element.ContactGroup contactGroup, String str);
  }

  /**
   * Holds the raw app font size read on each show; used as the caption's text size.
   */
  private static float density = 0.0f;
  private static Dialog dialog = null;
  /**
   * Read by both index lookups and by the OK handler; its positions match the spinner adapter's
   * labels.
   */
  private static ArrayList<Element.ContactGroup> groups = new ArrayList<>();
  /**
   * Set when the spinner is opened through the layout or dropdown image; reset on each show.
   */
  private static boolean spinnerOpened = false;
  /**
   * Cleared on each show so the item-selected listener skips its first call.
   */
  private static boolean initialSelectionDone = false;

  /**
   * Rebuilds the static list from scratch each time it is called.
   */
  public static void loadGroups() {
    groups.clear();
    ContactSource contactSource = ElementFactory.getContactSource(-1);
    ArrayList arrayList = new ArrayList();
    contactSource.collectElements(arrayList);
    int i = 0;
    Iterator it = arrayList.iterator();
    if (it != null) {
      while (it.hasNext()) {
        Element element = (Element) it.next();
        // Skips null, hidden and deleted elements; every remaining element is cast to a contact
        // group.
        if (element != null && !element.isHidden() && !element.isDeleted()) {
          // Elements whose group type is 1 get a fixed display name before sorting, so they sort
          // under that name.
          if (element.getGroupType() == 1) {
            element.setName("Прочие контакты");
          }
          groups.add((Element.ContactGroup) element);
          i++;
        }
      }
    }
    // Example: visible groups Work and Family sort to [Family, Work] and then become [null,
    // Family, Work]. With no visible groups the list stays empty and gets no placeholder.
    Collections.sort(groups, Element.nameComparator());
    // Leading empty entry serves as the spinner placeholder
    if (i > 0) {
      groups.add(0, null);
    }
  }

  /**
   * Returns 0 for a null element or an empty list and -1 when nothing matches. Otherwise it
   * returns the first position whose linked element equals the argument or whose name equals its
   * name. Example: for [null, Family, Work] and an element named Work, it returns 2.
   */
  public static int indexOfContact(Element element) {
    if (element == null) {
      return 0;
    }
    if (groups.size() == 0) {
      return 0;
    }
    int i = -1;
    int i2 = 0;
    while (true) {
      if (i2 >= groups.size()) {
        break;
      }
      Element candidate = groups.get(i2);
      // The null placeholder is skipped, so a successful match is never position 0.
      if (candidate != null && (candidate instanceof Element.ContactGroup)) {
        Element.ContactGroup contactGroup = (Element.ContactGroup) candidate;
        if ((contactGroup.linkedElement != null && contactGroup.linkedElement.equals(element)) || contactGroup.getName().equals(element.getName())) {
          i = i2;
          break;
        }
      }
      i2++;
    }
    return i;
  }

  /**
   * Follows the same return rules as indexOfContact but matches exact group names only. For [null,
   * Family, Мои контакты] and "Мои контакты" it returns 2.
   */
  public static int indexOfGroupName(String str) {
    if (str == null) {
      return 0;
    }
    if (groups.size() == 0) {
      return 0;
    }
    int i = -1;
    int i2 = 0;
    while (true) {
      if (i2 >= groups.size()) {
        break;
      }
      Element candidate = groups.get(i2);
      if (candidate != null && (candidate instanceof Element.ContactGroup) && ((Element.ContactGroup) candidate).getName().equals(str)) {
        i = i2;
        break;
      }
      i2++;
    }
    return i;
  }

  /** Closes the dialog if it is open (its callers do so once a removal is done). */
  public static void dismiss() {
    BaseActivity.dismissDialog(dialog);
    dialog = null;
  }

  /**
   * Measures the row layout without constraints and gives that height to the name field and both
   * radio buttons, so the list row and the typed-name row line up. Any null argument makes it a
   * no-op.
   */
  public static void matchHeights(
      LinearLayout linearLayout,
      EditText editText,
      RadioButton radioButton,
      RadioButton radioButton2) {
    if (linearLayout == null
        || editText == null
        || radioButton == null
        || radioButton2 == null) {
      return;
    }
    linearLayout.measure(
        View.MeasureSpec.makeMeasureSpec(0, 0),
        View.MeasureSpec.makeMeasureSpec(0, 0));
    int measuredHeight = linearLayout.getMeasuredHeight();
    radioButton2.setHeight(measuredHeight);
    radioButton.setHeight(measuredHeight);
    editText.setHeight(measuredHeight);
  }

  /**
   * Toggles cursor, focus and clickability together. The dialog locks the name field after a
   * spinner pick and unlocks it on touch or click.
   */
  public static void setEditEnabled(EditText editText, boolean z) {
    if (editText == null) {
      return;
    }
    editText.setCursorVisible(z);
    editText.setFocusable(z);
    editText.setFocusableInTouchMode(z);
    editText.setClickable(z);
  }

  /**
   * element is the contact and currentGroup its present group, which may be null. userId is
   * checked against a picked group; when it is negative, the element-name fallback for the
   * starting position is skipped.
   */
  public static void showMoveFromContactsDialog(
      final BaseActivity activity,
      final int userId,
      final Element element,
      final Element currentGroup,
      final GroupChoiceListener groupChoiceListener) {
    // Closes any earlier dialog and resets both flags before anything new is built.
    BaseActivity.dismissDialog(dialog);
    dialog = null;
    spinnerOpened = false;
    initialSelectionDone = false;
    RelativeLayout relativeLayout =
        (RelativeLayout) BaseActivity.getInflater(activity).inflate(
            R.layout.move_from_contacts_dialog_layout,
            null);
    Dialog dialog2 = DialogFactory.createDialog(activity, relativeLayout);
    dialog = dialog2;
    dialog2.requestWindowFeature(1);
    Window window = dialog.getWindow();
    window.setBackgroundDrawable(new ColorDrawable(0));
    float density2 = AppSettings.getFontSize();
    density = density2;
    // The adjusted size applies to list rows, the name field and the adapter views; only the
    // caption uses the raw value.
    final int listTextSize = ViewUtils.adjustTextSize((int) density2);
    BackgroundUtils.setBackground(
        (LinearLayout) relativeLayout.findViewById(R.id.moveFromContactsDialogTopPart),
        (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top));
    final int captionPadding = ViewUtils.dpToPx(15.0f, activity);
    LinearLayout captionLayout = (LinearLayout) relativeLayout.findViewById(R.id.moveFromContactsDialogCaptionLayout);
    BackgroundUtils.setBackground(captionLayout, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content));
    captionLayout.setPadding(0, 0, 0, captionPadding);
    final int sidePadding = ViewUtils.dpToPx(10.0f, activity);
    LinearLayout middleLayout = (LinearLayout) relativeLayout.findViewById(R.id.moveFromContactsDialogMiddlePart);
    BackgroundUtils.setBackground(middleLayout, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content));
    middleLayout.setPadding(sidePadding, 0, sidePadding, 0);
    BackgroundUtils.setBackground(
        (LinearLayout) relativeLayout.findViewById(R.id.moveFromContactsDialogBottomPart),
        (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom));
    final TextView captionText = (TextView) relativeLayout.findViewById(R.id.moveFromContactsDialogCaptionText);
    ViewUtils.applyFont(captionText, activity);
    ViewUtils.setTextSize(captionText, density);
    // Reloads groups, then builds labels position for position: the null placeholder becomes "",
    // so label i always names groups.get(i).
    loadGroups();
    final ArrayList arrayList = new ArrayList();
    for (int index = 0; index < groups.size(); index++) {
      Element.ContactGroup contactGroup = groups.get(index);
      arrayList.add(contactGroup != null ? contactGroup.getName() : "");
    }
    // With no groups, the hint text is the only label and sits at position 0, like a placeholder.
    boolean noGroups = groups.size() == 0;
    if (noGroups) {
      arrayList.add("Выберите группу");
    }
    final int itemPadding = ViewUtils.dpToPx(5.0f, activity);
    final BaseActivity adapterContext = activity;
    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
        activity,
        17367048,
        arrayList) {
      @Override
      public View getDropDownView(int i, View view, ViewGroup viewGroup) {
        TextView textView2;
        // Position 0 in the open list becomes a fresh, zero-height, invisible view, so the
        // placeholder cannot be picked. Other rows are built without reusing the convert view and
        // then styled.
        if (i == 0) {
          view = new TextView(getContext());
          textView2 = (TextView) view;
          textView2.setVisibility(8);
          textView2.setHeight(0);
          textView2.setVisibility(8);
        } else {
          view = super.getDropDownView(i, null, viewGroup);
          textView2 = (TextView) view;
          view.setBackgroundColor(-1);
          ViewUtils.applyFont(textView2, adapterContext);
          textView2.setPadding(itemPadding, itemPadding, textView2.getPaddingRight(), itemPadding);
          ViewUtils.setTextSize(textView2, listTextSize);
        }
        return view;
      }

      @Override
      public View getView(int i, View view, ViewGroup viewGroup) {
        View superView = super.getView(i, view, viewGroup);
        if (superView == null) {
          View view2 = view;
          return view2;
        }
        boolean isPlaceholder = i == 0;
        TextView textView2 = (TextView) superView;
        superView.setBackgroundColor(-1);
        ViewUtils.applyFont(textView2, activity);
        textView2.setPadding(itemPadding, itemPadding, textView2.getPaddingRight(), itemPadding);
        ViewUtils.setTextSize(textView2, listTextSize);
        textView2.setTextColor(Color.parseColor(isPlaceholder ? "#60000000" : "#000000"));
        if (isPlaceholder) {
          textView2.setText("Выберите группу");
        }
        return superView;
      }
    };
    LinearLayout chooseGroupLayout = (LinearLayout) relativeLayout.findViewById(R.id.moveFromContactsDialogChooseGroupLayout);
    // The group chooser starts hidden, matching the delete option that is checked just below.
    chooseGroupLayout.setVisibility(8);
    RadioButton fromListButton = (RadioButton) relativeLayout.findViewById(R.id.moveFromContactsDialogRbFromList);
    final RadioButton otherNameButton = (RadioButton) relativeLayout.findViewById(R.id.moveFromContactsDialogRbOther);
    otherNameButton.setText(StringUtils.getString(activity, R.string.add_to_contacts_dialog_new_group_chooser_caption));
    RadioButton deleteButton = (RadioButton) relativeLayout.findViewById(R.id.moveFromContactsDialogActionDeleteRb);
    deleteButton.setChecked(true);
    final RadioButton moveButton = (RadioButton) relativeLayout.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb);
    final RadioButton deleteOption = deleteButton;
    final LinearLayout chooseGroupPanel = chooseGroupLayout;
    // Shared by both action radios: the chooser panel's visibility follows whether delete is
    // checked, so it appears for a move.
    View.OnClickListener actionClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        chooseGroupPanel.setVisibility((deleteOption != null && deleteOption.isChecked()) ? 8 : 0);
      }
    };
    deleteOption.setOnClickListener(actionClickListener);
    moveButton.setOnClickListener(actionClickListener);
    final EditText editText = (EditText) relativeLayout.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
    ViewUtils.applyFont(editText, activity);
    ViewUtils.setTextSize(editText, listTextSize);
    // Touching the name field switches the source to the typed-name option and re-enables editing.
    // Returning false lets the touch still reach the field.
    editText.setOnTouchListener(new View.OnTouchListener() {

      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        RadioButton button = otherNameButton;
        if (button != null && !button.isChecked()) {
          otherNameButton.setChecked(true);
        }
        MoveContactsDialog.setEditEnabled(editText, true);
        return false;
      }
    });
    editText.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        MoveContactsDialog.setEditEnabled(editText, true);
      }
    });
    final BaseActivity toastContext = activity;
    final GroupChoiceListener listenerRef = groupChoiceListener;
    // Cancel and caption close report -1 and hide the keyboard before dismissing.
    View.OnClickListener cancelClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        GroupChoiceListener listener = listenerRef;
        if (listener != null) {
          listener.onGroupChosen(-1, null, null);
        }
        if (editText != null) {
          BaseActivity.hideKeyboard(toastContext, editText);
        }
        BaseActivity.dismissDialog(dialog);
        dialog = null;
      }
    };
    ((ImageButton) relativeLayout.findViewById(R.id.moveFromContactsDialogBtnCancel)).setOnClickListener(cancelClickListener);
    ((ImageButton) relativeLayout.findViewById(R.id.moveFromContactsDialogCaptionBtnClose)).setOnClickListener(cancelClickListener);
    LinearLayout spinnerLayout = (LinearLayout) relativeLayout.findViewById(R.id.moveFromContactsDialogSpinnerLayout);
    final Spinner spinner = (Spinner) relativeLayout.findViewById(R.id.moveFromContactsDialogGroupSpinner);
    spinner.setAdapter(arrayAdapter);
    // The spinner opens from its surrounding layout and its dropdown image, and either one sets
    // spinnerOpened.
    View.OnClickListener spinnerClickListener = new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        if (spinner != null) {
          spinner.performClick();
          spinnerOpened = true;
        }
      }
    };
    ImageView imageView = (ImageView) relativeLayout.findViewById(R.id.moveFromContactsDialogGroupSpinnerDropdownImage);
    if (imageView != null) {
      imageView.setOnClickListener(spinnerClickListener);
    }
    if (spinnerLayout != null) {
      spinnerLayout.setOnClickListener(spinnerClickListener);
    }
    // Start position: currentGroup's position if found. Otherwise, when userId is 0 or more and
    // element is set, the element's position, with its name kept as groupName. If still nothing,
    // the "Мои контакты" group. Example: [null, Friends, Мои контакты], no currentGroup and userId
    // -1 give position 2 and groupName "Мои контакты".
    int selectedIndex = -1;
    boolean currentGroupFound = false;
    if (currentGroup != null) {
      selectedIndex = indexOfContact(currentGroup);
      currentGroupFound = selectedIndex >= 0;
    }
    String groupName = null;
    if (!currentGroupFound && userId >= 0 && element != null) {
      groupName = element.getName();
      selectedIndex = indexOfContact(element);
    }
    if (selectedIndex < 0 && groupName == null) {
      selectedIndex = indexOfGroupName("Мои контакты");
      groupName = "Мои контакты";
    }
    int initialSelection = 0;
    // With groups present, the spinner is moved to selectedIndex and then to position 1; with none
    // it stays at 0. selectedIndex is applied again just before showing.
    if (!noGroups) {
      spinner.setSelection(selectedIndex);
      initialSelection = 1;
    }
    spinner.setSelection(initialSelection);
    final String initialGroupName = groupName;
    final RadioButton fromListOption = fromListButton;
    AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

      @Override  // android.widget.AdapterView.OnItemSelectedListener
      public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
        // The first callback comes from the initial selection, not from the user
        if (!initialSelectionDone) {
          initialSelectionDone = true;
        } else {
          // User picks select the list option, hide the keyboard and lock the name field, so only
          // one source looks active.
          if (i >= 0) {
            if (fromListOption != null && !fromListOption.isChecked()) {
              fromListOption.setChecked(true);
            }
            if (editText != null) {
              BaseActivity.hideKeyboard(activity, editText);
              setEditEnabled(editText, false);
            }
          }
        }
      }

      @Override  // android.widget.AdapterView.OnItemSelectedListener
      public void onNothingSelected(AdapterView<?> adapterView) {}
    };
    spinner.setOnItemSelectedListener(itemSelectedListener);
    // A matched list position checks the list option and focuses the spinner. Otherwise the name
    // field is prefilled and the typed-name option is checked. Both radio changes are posted to
    // run after this setup code.
    if (selectedIndex > 0) {
      fromListOption.post(new Runnable() {

        @Override
        public void run() {
          RadioButton button = fromListOption;
          if (button != null) {
            button.setChecked(true);
          }
          if (spinner != null) {
            spinner.requestFocus();
          }
        }
      });
    } else {
      // Prefills the fallback name only when it is not already a spinner label; otherwise "Мои
      // контакты". The caret is then placed at the end.
      if (initialGroupName != null && !arrayList.contains(initialGroupName)) {
        editText.setText(initialGroupName);
      } else {
        editText.setText("Мои контакты");
      }
      editText.setSelection(editText.getText().length());
      otherNameButton.post(new Runnable() {

        @Override
        public void run() {
          otherNameButton.setChecked(true);
        }
      });
    }
    final AdapterView adapterView = spinner;
    ImageButton imageButton = (ImageButton) relativeLayout.findViewById(R.id.moveFromContactsDialogBtnOk);
    final RadioButton deleteChoice = deleteButton;
    final RadioButton fromListChoice = fromListButton;
    final RadioButton moveChoice = moveButton;
    imageButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        GroupChoiceListener listener = groupChoiceListener;
        // When a listener is set, delete reports 0 and returns without reaching the dismiss below:
        // the caller closes the dialog (dismiss) once the removal is done.
        if (deleteChoice.isChecked()) {
          if (listener != null) {
            listener.onGroupChosen(0, null, null);
            return;
          }
        } else if (moveChoice.isChecked()) {
          Element.ContactGroup chosenGroup = null;
          String name = null;
          // A list pick needs a position above 0, because 0 is the placeholder. A typed pick needs
          // a non-empty name. Each failure shows a toast and returns with the dialog still open.
          if (fromListChoice != null && fromListChoice.isChecked()) {
            int selectedItemPosition = adapterView.getSelectedItemPosition();
            if (selectedItemPosition > 0) {
              chosenGroup = groups.get(selectedItemPosition);
            }
            if (chosenGroup == null) {
              Toast.makeText(toastContext, "Необходимо выбрать группу", Toast.LENGTH_LONG).show();
              return;
            }
          } else if (otherNameButton != null && otherNameButton.isChecked()) {
            name = editText != null ? editText.getText().toString() : null;
            if (StringUtils.isEmpty(name)) {
              Toast.makeText(toastContext, "Необходимо ввести название группы", Toast.LENGTH_LONG).show();
              return;
            }
          }
          // Rejects a typed name equal to any existing label, and a picked group that already
          // contains userId.
          if (name != null && arrayList.contains(name)) {
            Toast.makeText(toastContext, "Это название уже занято", Toast.LENGTH_LONG).show();
            return;
          }
          if (chosenGroup != null && chosenGroup.containsUser(userId)) {
            Toast.makeText(toastContext, "Пользователь уже в группе", Toast.LENGTH_LONG).show();
            return;
          }
          // -1 when the chosen group is the current one
          int result = 1;
          // Example: currentGroup is a hidden group named Archive, so it is not a label. Typing
          // Archive passes the duplicate check, matches currentGroup's name and reports -1.
          if (currentGroup != null && (currentGroup.equals(chosenGroup) || currentGroup.getName().equals(name))) {
            result = -1;
          }
          if (listener != null) {
            listener.onGroupChosen(result, chosenGroup, name);
          }
        }
        // Reached after a move, or after delete when no listener is set; hides the keyboard and
        // closes the dialog.
        if (editText != null) {
          BaseActivity.hideKeyboard(toastContext, editText);
        }
        BaseActivity.dismissDialog(dialog);
        dialog = null;
      }
    });
    // Any dismissal reports -1, hides the keyboard and clears the static reference, so the next
    // show starts from null.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialogInterface) {
        GroupChoiceListener listener = listenerRef;
        if (listener != null) {
          listener.onGroupChosen(-1, null, null);
        }
        if (editText != null) {
          BaseActivity.hideKeyboard(activity, editText);
        }
        dialog = null;
      }
    });
    // Heights are matched before showing, so both source rows share the measured layout height.
    matchHeights(spinnerLayout, editText, fromListButton, otherNameButton);
    if (!noGroups) {
      // Applied after the item listener is attached, so the listener's call for this initial
      // position is absorbed by initialSelectionDone.
      adapterView.setSelection(selectedIndex);
    }
    dialog.show();
  }
}
