/*
 * Shows a modal dialog that puts a contact into a contact group, either by picking an existing
 * group from a spinner or by typing a new group name, and reports the outcome through
 * ResultListener. loadGroups fills a shared static list from the contact source, sorts it and puts
 * a null placeholder at index 0. showAddToContactsDialog turns that list into spinner labels in
 * the same order, so a selected position maps straight back to a group when OK is pressed.
 * findPosition and indexOfName search the same list to choose which group or name is preselected.
 * The dialog and the selection flags are static, so each call closes the previous dialog and
 * resets the flags before building a new one.
 */
package app.animation;

import core.DialogFactory;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.element.ui.AppSettings;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import common.BackgroundUtils;

/**
 * All members are static, so every caller shares one dialog, one group list and one set of flags;
 * showing the dialog again replaces the one currently open.
 */
public class AddToContactsDialog {

    /**
     * On OK, group is non-null only when the list radio button was checked and name only when the
     * other radio button was checked; cancel, close and dismissal pass 1 with both null.
     */
    public interface ResultListener {
        /**
         *
         * @param result 0 - выбрана группа и нажата кнопка Ок
         * 1 - нажата кнопка Отмена или крестик, диалог закрыт
         * или выбрана та же группа при переносе
         * @param group указатель на группу, если был
         * выбран пункт "Выбрать из списка"
         * @param name указатель на текст из поля, если был
         * выбран пункт "Другое"
         */
        void onResult(int result, model.Element.ContactGroup group, String name);
    }

    /**
     * Reset to false on each show; the first onItemSelected callback only sets it to true and
     * returns, so the selection made while the dialog is being built does not change the radio
     * buttons.
     */
    private static boolean ignoreSelection = false;

    /**
     * Holds the open dialog; it is set back to null after OK or cancel and is dismissed before a
     * new one is built.
     */
    private static Dialog dialog = null;

    /**
     * Set when the spinner row or its arrow image opens the drop-down, and reset to false on each
     * show.
     */
    private static boolean spinnerClicked = false;

    // Размер текста диалогового окна
    private static float textSize = 0;

    /**
     * Filled by loadGroups; after loading, index 0 is always the null placeholder, so index i here
     * and spinner position i refer to the same entry.
     */
    private static ArrayList<model.Element.ContactGroup> groups = new ArrayList<model.Element.ContactGroup>();

    /*
     * Обновить список групп
     */
    public static void loadGroups() {
        // Cleared first so that repeated loads rebuild the list instead of appending to it.
        groups.clear();

        elements.ContactSource source = model.ElementFactory.getContactSource(-1);
        ArrayList<model.Element> elements = new ArrayList<model.Element>();

        source.loadInto(elements);
        // The loop skips null, invalid and hidden elements and casts each remaining one to
        // ContactGroup, so an element of another class would throw ClassCastException here.
        for (Iterator<model.Element> iter = elements.iterator(); (iter!= null && iter.hasNext() ); ) {
            model.Element el = iter.next();
            if (el != null && !el.isInvalid() && !el.isHidden()) {
                // Elements of type 1 get a fixed display name before they are added, and that name
                // is what the spinner and the name checks use.
                if (el.getType() == 1)
                    el.setName("\u041f\u0440\u043e\u0447\u0438\u0435 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b");
                groups.add((model.Element.ContactGroup) el);
            }
        }
        // The list is sorted before the null placeholder is inserted, so the comparator never sees
        // a null entry.
        Collections.sort(groups, model.Element.comparator());

        groups.add(0, null);// пустой первый элемент - подсказка "Выберите группу" в спинере
    }

    /*
     * Находит позицию переданной группы или контакта в списке найденных групп и возвращает его.
     * Если не находит - -1. Если элемент не задан или список пуст - 0.
     */
    public static int findPosition(model.Element element) {
        // A null element gives 0, which is the placeholder position.
        if (element == null)
            return 0;
        if (groups.size() == 0)
            return 0;
        int result = -1;
        for (int i = 0; i < groups.size(); i++) {
            model.Element el = groups.get(i);
            if (el != null  && el instanceof model.Element.ContactGroup) {
                model.Element.ContactGroup group = (model.Element.ContactGroup) el;
                // A group matches if its contact equals the element or if its name equals the
                // element's name; for example, with groups [null, A, B] and an element named like
                // B, the result is 2.
                if ((group.contact != null && group.contact.equals(element)) || group.getName().equals(element.getName())) {
                    result = i;
                    break;
                }
            }
        }
        // Stays -1 when no group matches, and the caller treats that as no preselection from the
        // list.
        return result;
    }

    /*
     * Находит позицию переданной группы с данным именем в списке найденных групп и возвращает его.
     * Если не находит - -1. Если имя не задано или список пуст - 0.
     */
    public static int indexOfName(String name) {
        // A null name gives 0, the placeholder position, the same as findPosition does for a null
        // element.
        if (name == null)
            return 0;
        if (groups.size() == 0)
            return 0;
        int result = -1;
        for (int i = 0; i < groups.size(); i++) {
            model.Element el = groups.get(i);
            if (el != null  && el instanceof model.Element.ContactGroup) {
                model.Element.ContactGroup group = (model.Element.ContactGroup) el;
                // Names are compared exactly and case-sensitively, and the first match wins; a
                // name not found among the groups leaves the result at -1.
                if (group.getName().equals(name)) {
                    result = i;
                    break;
                }
            }
        }
        return result;
    }

    /*
     * Приводит к одной высоте части элементов диалогового окна:
     * радиокнопки и поле ввода для названия группы подгоняются под высоту слоя со спинером
     */
    public static void matchHeights(LinearLayout spinnerLayout, EditText nameEdit, RadioButton button, RadioButton otherButton) {
        // Does nothing unless all four views are given.
        if (spinnerLayout != null && nameEdit != null && button != null && otherButton != null) {
            // Measuring with UNSPECIFIED in both directions gives the layout's natural content
            // height, independent of its parent, and that height is then given to the two radio
            // buttons and the edit field.
            spinnerLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int height = spinnerLayout.getMeasuredHeight(); // вычисляем высоту слоя
            otherButton.setHeight(height);
            button.setHeight(height);
            nameEdit.setHeight(height);
        }
    }

    /**
     * Делает EditText доступным для редактирования или нет
     * @param et Указатель на EditText
     * @param editable true - делаем доступным, false - делаем недоступным
     */
    public static void setEditable(EditText et, boolean editable) {
        // A null view is ignored.
        if (et == null)
            return;
        // Turning off focus and clicks keeps the text visible but stops keyboard input; the touch
        // and click listeners on the field turn editing back on.
        et.setCursorVisible(editable); // Сам курсор показывать или нет
        et.setFocusable(editable); // Разрешить или запретить фокусироваться на этом элементе
        et.setFocusableInTouchMode(editable); // То же самое, только при нажатии на него
        et.setClickable(editable); // Кликабельный или нет
    }

    /*
     * Отображает диалог добавления в группу контактов
     */
    public static void showAddToContactsDialog(final BaseActivity activity, final int userId, final model.Element contact, final model.Element current, final ResultListener listener, final int dialogType) {
        // Any previous dialog is closed and both flags are reset, so the new spinner's first
        // selection event is skipped again.
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        spinnerClicked = false;
        ignoreSelection = false;

        LayoutInflater inflater = BaseActivity.getInflater(activity);
        final RelativeLayout dialogView = (RelativeLayout)inflater.inflate(R.layout.add_to_contacts_dialog_layout, null);
        dialog = DialogFactory.create(activity, dialogView); // Создаем диалоговое окно
        // The title feature is requested before the dialog is shown, and the window background is
        // made transparent so that the nine-patch drawables set below form the visible frame.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Размер текста диалогового окна
        final int textSizeInt = ViewUtils.scaleSize((int)(textSize = AppSettings.getTextSize()));

        // Установка фона диалогового окна
        BackgroundUtils.setBackground((LinearLayout)dialogView.findViewById(R.id.addToContactsDialogTopPart), (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top));
        int h15dp = ViewUtils.dpToPx(15, activity);
        LinearLayout captionLayout = (LinearLayout)dialogView.findViewById(R.id.addToContactsDialogCaptionLayout);
        BackgroundUtils.setBackground(captionLayout, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content));
        captionLayout.setPadding(0, 0, 0, h15dp);
        int h10dp = ViewUtils.dpToPx(10, activity);
        LinearLayout middlePart = (LinearLayout)dialogView.findViewById(R.id.addToContactsDialogMiddlePart);
        BackgroundUtils.setBackground(middlePart, (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        middlePart.setPadding(h10dp, 0, h10dp, 0);
        BackgroundUtils.setBackground((LinearLayout)dialogView.findViewById(R.id.addToContactsDialogBottomPart), (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom));

        // Устанавливаем шрифт и размер заголовка
        TextView captionText = (TextView)dialogView.findViewById(R.id.addToContactsDialogCaptionText);
        ViewUtils.applyFont(captionText, activity);
        ViewUtils.setTextSize(captionText, textSize);
        // dialogType 0 selects the caption for adding, and any other value selects the caption for
        // moving.
        captionText.setText((dialogType == 0 ? "\u0414\u043e\u0431\u0430\u0432\u0438\u0442\u044c \u0432 \u0433\u0440\u0443\u043f\u043f\u0443 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043e\u0432"
                : "\u041f\u0435\u0440\u0435\u043c\u0435\u0441\u0442\u0438\u0442\u044c \u0432 \u0433\u0440\u0443\u043f\u043f\u0443 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u043e\u0432"));

        // Формируем список групп контактов для показа в спинере
        loadGroups();
        // Labels are built parallel to groups, and the null placeholder becomes an empty label.
        final ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < groups.size(); i ++) {
            model.Element group = groups.get(i);
            names.add((group != null ? group.getName() : ""));
        }
        // When the group list is empty, a hint label is added and this flag makes the spinner
        // select position 0 instead of the computed position.
        boolean needToShowChoiseGroup = false;
        if (groups.size() == 0) {
            names.add("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0433\u0440\u0443\u043f\u043f\u0443");
            needToShowChoiseGroup = true;
        }
        final int padding = ViewUtils.dpToPx(5, activity);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                activity, android.R.layout.simple_spinner_item, names)
        {
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // Position 0 returns a zero-height, GONE TextView, so the placeholder cannot be
                // picked from the drop-down.
                boolean isFirstItem = (position == 0);
                View view;
                if (isFirstItem) {
                    TextView tw = new TextView(this.getContext());
                    view = tw;
                    view.setVisibility(View.GONE);
                    tw.setHeight(0);
                    view.setVisibility(View.GONE);
                } else {
                    // convertView is replaced by null so that a real row is always inflated fresh
                    // and never reuses the hidden placeholder view.
                    view = super.getDropDownView(position, null, parent);
                    TextView tw = (TextView) view;
                    view.setBackgroundColor(Color.WHITE);
                    ViewUtils.applyFont(tw, activity);
                    tw.setPadding(padding, padding, tw.getPaddingRight(), padding);
                    ViewUtils.setTextSize(tw, textSizeInt);
                }
                return view;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The closed spinner shows position 0 as a grey hint instead of its empty label,
                // and every other position in black.
                View view = super.getView(position, convertView, parent);
                if (view == null)
                    return convertView;
                TextView tw = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                ViewUtils.applyFont(tw, activity);
                tw.setPadding(padding, padding, tw.getPaddingRight(), padding);
                ViewUtils.setTextSize(tw, textSizeInt);
                boolean isFirstItem = (position == 0);
                String color = "#000000"; // black
                if (isFirstItem) {
                    // The leading 60 is the alpha byte, so the hint is drawn as partly transparent
                    // black.
                    color = "#60000000"; // serovatiy
                    tw.setText("\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0433\u0440\u0443\u043f\u043f\u0443");
                }
                tw.setTextColor(Color.parseColor(color));

                return tw;
            }
        };

        // Радиокнопки: выбор группы из списка или ввод другого названия
        final RadioButton button = (RadioButton)dialogView.findViewById(R.id.addToContactsDialogRbFromList);
        final RadioButton otherButton = (RadioButton)dialogView.findViewById(R.id.addToContactsDialogRbOther);

        // Заголовок с текстом ошибки
        final LinearLayout errorLayout = (LinearLayout)dialogView.findViewById(R.id.addToContactsDialogErrorLayout);
        final TextView errorCaption = (TextView) dialogView.findViewById(R.id.addToContactsDialogErrorCaption);
        ViewUtils.applyFont(errorCaption, activity);
        ViewUtils.setTextSize(errorCaption, (float)textSizeInt);
        // The error row starts hidden and appears only after a failed OK check.
        errorLayout.setVisibility(View.GONE);

        // Поле ввода для названия группы
        final EditText groupNameEdit = (EditText) dialogView.findViewById(R.id.addToContactsDialogGroupNameEdit);
        ViewUtils.applyFont(groupNameEdit, activity);
        ViewUtils.setTextSize(groupNameEdit, (float)textSizeInt);
        // Touching the field checks the other radio button and clears the error; returning false
        // lets the field still handle the touch itself, placing the cursor and opening the
        // keyboard.
        groupNameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                if (otherButton != null && !otherButton.isChecked()) {
                    showError(false, errorLayout, errorCaption, ""); // убираем ошибку
                    otherButton.setChecked(true);
                }
                setEditable(groupNameEdit, true); // можно редактировать
                return false;
            }
        });
        // Repeats the touch handling for clicks, so the field switches modes even when no touch
        // listener is involved.
        groupNameEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (otherButton != null && !otherButton.isChecked()) { // если радиокнопка не нажата
                    showError(false, errorLayout, errorCaption, ""); // убираем ошибку
                    otherButton.setChecked(true); // устанавливаем ее
                }
                setEditable(groupNameEdit, true); // можно редактировать
            }
        });
        groupNameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit clears the error shown by the previous OK attempt.
                showError(false, errorLayout, errorCaption, ""); // убираем ошибку
            }
        });

        // Слой со спинером
        final LinearLayout spinnerLayout = (LinearLayout)dialogView.findViewById(R.id.addToContactsDialogSpinnerLayout);
        final Spinner groupSpinner = (Spinner)dialogView.findViewById(R.id.addToContactsDialogGroupSpinner);
        groupSpinner.setAdapter(adapter);
        // The spinner's row layout and arrow image open the drop-down through performClick, so the
        // whole row acts as the spinner.
        View.OnClickListener spinnerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (groupSpinner != null) {
                    groupSpinner.performClick();
                    spinnerClicked = true;
                }
            }
        };
        ImageView imageView = (ImageView)dialogView.findViewById(R.id.addToContactsDialogGroupSpinnerDropdownImage);
        if (imageView != null)
            imageView.setOnClickListener(spinnerClickListener);
        if (spinnerLayout != null) {
            spinnerLayout.setOnClickListener(spinnerClickListener);
        }

        ((ImageButton)dialogView.findViewById(R.id.addToContactsDialogBtnOk)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                model.Element.ContactGroup method = null;
                String name = null;
                int result = 0;

                if (button != null && button.isChecked()) { // выбираем группу контактов из выплывающего списка
                    // Position 0 is the placeholder, so only positions above 0 give a group; for
                    // example, position 2 gives groups.get(2), and position 0 shows the error that
                    // a group must be chosen.
                    int selectedPos = groupSpinner.getSelectedItemPosition();
                    if (selectedPos > 0) {
                        method = (selectedPos > 0 ? (model.Element.ContactGroup) groups.get(selectedPos) : null);
                    }
                    if (method == null) {
                        showError(true, errorLayout, errorCaption, "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u044b\u0431\u0440\u0430\u0442\u044c \u0433\u0440\u0443\u043f\u043f\u0443"); // выводим ошибку
                        return;
                    }
                } else if (otherButton != null && otherButton.isChecked()) { // вводим имя группы в поле
                    EditText et = groupNameEdit;
                    // An empty name shows the error that a name must be entered, and the dialog
                    // stays open.
                    name = (et != null ? et.getText().toString() : null);
                    if (StringUtils.isEmpty(name)) {
                        showError(true, errorLayout, errorCaption, "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0432\u0432\u0435\u0441\u0442\u0438 \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0433\u0440\u0443\u043f\u043f\u044b"); // выводим ошибку
                        return;
                    }
                }

                // Only when adding is a typed name rejected if it exactly equals an existing
                // spinner label; the empty placeholder label never matches because the name must
                // be non-empty.
                if (dialogType == 0 && name != null && name.length() > 0 && names.contains(name)) {
                    // при добавлении в группу контактов нельзя повторять названия
                    showError(true, errorLayout, errorCaption, "\u042d\u0442\u043e \u043d\u0430\u0437\u0432\u0430\u043d\u0438\u0435 \u0443\u0436\u0435 \u0437\u0430\u043d\u044f\u0442\u043e");
                    return;
                }

                // In both modes, a chosen group that already contains userId is rejected with an
                // error.
                if (method != null && method.hasMember(userId)) {
                    // нельзя добавлять в ту же группу, что уже имеем
                    showError(true, errorLayout, errorCaption, "\u041f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044c \u0443\u0436\u0435 \u0432 \u0433\u0440\u0443\u043f\u043f\u0435"); // выводим ошибку
                    return;
                }

                // Проверка перевода в ту же группу, в которой этот userId
                if (dialogType == 1) {
                    if (current != null && (current.equals(method) || current.getName().equals(name)))
                        result = 1;
                }
                // The listener is called first, then the keyboard is hidden and the dialog is
                // dismissed and cleared.
                if (listener != null) listener.onResult(result, method, name);
                EditText et = groupNameEdit;
                if (et != null)
                    BaseActivity.hideKeyboard(activity, et);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        // Если нет ни одной группы, то выбор из списка недоступен
        if (groups.size() > 0 == false) {
            button.setEnabled(false);
            groupSpinner.setEnabled(false);
        }

        // Обработчик отмены и закрытия диалога
        final View.OnClickListener onCancelClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                if (listener != null) listener.onResult(1, null, null);
                EditText et = groupNameEdit;
                if (et != null)
                    BaseActivity.hideKeyboard(activity, et);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };
        ((ImageButton)dialogView.findViewById(R.id.addToContactsDialogBtnCancel)).setOnClickListener(onCancelClickListener);
        ((ImageButton)dialogView.findViewById(R.id.addToContactsDialogCaptionBtnClose)).setOnClickListener(onCancelClickListener);

        String groupName = null;
        int pos = -1;
        // При добавлении сначала ищем текущую группу
        boolean currentFound = dialogType == 0 && current != null && (pos = findPosition(current)) >= 0;
        // Falls back to the contact's group. groupName takes the contact's name even when no group
        // matches it.
        if (!currentFound && userId >= 0 && contact != null) {
            groupName = contact.getName();
            pos = findPosition(contact);
        }
        // With no group found and no contact name, a fixed default name is used and looked up
        // among the groups; for example, dialogType 1 with a null contact ends here.
        if (pos < 0 && groupName == null) {
            groupName = "\u041c\u043e\u0438 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b";
            pos = indexOfName(groupName);
        }
        if (needToShowChoiseGroup)
            groupSpinner.setSelection(0);
        else {
            groupSpinner.setSelection(pos);
            groupSpinner.setSelection(1);
        }
        // The listener is installed after the first selections; after the skipped first callback,
        // any selection checks the list radio button, hides the keyboard and locks the name field.
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long l) {
                // По выбору нужно выбрать радиокнопку

                if (!ignoreSelection) { // первый раз, когда это происходит в момент создания - на него забиваем
                    ignoreSelection = true;
                    return;
                }
                showError(false, errorLayout, errorCaption, ""); // убираем ошибку

                if (pos >= 0) {
                    if (button != null && !button.isChecked()) {
                        showError(false, errorLayout, errorCaption, ""); // убираем ошибку
                        button.setChecked(true);
                    }
                    EditText et = groupNameEdit;
                    if (et != null) {
                        BaseActivity.hideKeyboard(activity, groupNameEdit);
                        setEditable(groupNameEdit, false); // нельзя редактировать
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                showError(false, errorLayout, errorCaption, ""); // убираем ошибку
            }
        });

        // A position above 0 means a real group was found, so the list radio button is checked and
        // the spinner is focused; this is posted so it runs on a later pass of the UI thread
        // rather than while the dialog is being built.
        if (pos > 0) {
            final Spinner spinnerCopy = groupSpinner;
            button.post(new Runnable() {
                @Override
                public void run() {
                    if (button != null)
                        button.setChecked(true);
                    if (spinnerCopy != null)
                        spinnerCopy.requestFocus();
                }
            });
        } else {
            // Otherwise the field is prefilled with the contact name when that name is not already
            // a label, or else with the fixed default name, and the other radio button is checked
            // by a posted call.
            if (groupName != null && !names.contains(groupName))
                groupNameEdit.setText(groupName);
            else
                groupNameEdit.setText("\u041c\u043e\u0438 \u043a\u043e\u043d\u0442\u0430\u043a\u0442\u044b");
            groupNameEdit.setSelection(groupNameEdit.getText().length()); // курсор в конец
            final RadioButton other = otherButton;
            other.post(new Runnable() {
                @Override
                public void run() {
                    other.setChecked(true);
                }
            });
        }

        //при закрытии диалога (onBackPressed)
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null)
                    listener.onResult(1, null, null);
                EditText et = groupNameEdit;
                if (et != null)
                    BaseActivity.hideKeyboard(activity, groupNameEdit); // скрываем клавиатуру
            }
        });

        // Heights are matched before showing, using the measured height of the spinner layout.
        matchHeights(spinnerLayout, groupNameEdit, button, otherButton);
        // The computed position is selected last, after setSelection(1), so the spinner ends on
        // the group chosen above.
        if (!needToShowChoiseGroup)
            groupSpinner.setSelection(pos);
        dialog.show(); // Показываем диалоговое окно
    }

    /**
     * Показывает или скрывает лейаут и ставит текст заголовка
     * @param show true - показать лейаут, false - скрыть
     * @param layout лейаут с ошибкой
     * @param text заголовок с текстом ошибки
     * @param error текст ошибки
     */
    public static void showError(boolean show, LinearLayout layout, TextView text, String error) {
        // Does nothing if any argument is null, which is why hide calls pass an empty string
        // rather than null; the text is replaced even when the row is being hidden.
        if (layout == null || text == null || error == null)
            return;
        text.setText(error);
        layout.setVisibility(show ? View.VISIBLE : View.GONE );
    }
}
