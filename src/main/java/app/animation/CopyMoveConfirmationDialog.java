/*
 * Shows one confirmation dialog for a copy or move operation, with a caption, an info text and
 * three choices, and reports the choice as an integer to a ChoiceListener. show() first closes any
 * dialog still held in the static currentDialog. It then inflates the layout, gives its four
 * panels nine-patch backgrounds and its three buttons recoloured copies of their shape
 * backgrounds, and wires the click handlers. Each handler reports 0, 1 or -1, then closes the
 * dialog and clears currentDialog; dismiss() lets callers close it from outside. Because the
 * reference is static, all callers share it and only one dialog is tracked at a time.
 */
package app.animation;

import core.DialogFactory;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000054413.BaseActivity;
import ru.talvovan.app_288000054413.R;

public class CopyMoveConfirmationDialog {
    /**
     * The dialog this class is currently showing, or null when none is open; show() replaces it
     * and every close path resets it to null.
     */
    private static Dialog currentDialog;

    //-----------интерфейс для передачи результатов выбора-------------
    public interface ChoiceListener {
        //--кнока(с индексом) вызвана(нажата)(-1 если кнока отмены действия)
        void onChoice(int buttonIndex);
    }
    //-----------интерфейс для передачи результатов выбора-------------


    public static void dismiss() {
        // Closes the tracked dialog and forgets it. show() calls this first, so two confirmations
        // never stack.
        BaseActivity.dismissDialog(currentDialog);
        currentDialog = null;
    }

    /**
     * Builds and shows the dialog for the given activity. A null activity leaves nothing on
     * screen, because the old dialog is closed before the null check. A null listener is allowed:
     * the buttons then only close the dialog.
     */
    public static void show(
            final BaseActivity activity,
            String caption_str,
            String info_str,
            final ChoiceListener listener) {
        //закрыть диалог, если он еше не закрыт
        dismiss();

        if (activity == null) {
            return;
        }
        LayoutInflater layoutInfalter = BaseActivity.getInflater(activity);
        //зачитываем из ресурсного XML-файла
        View dialogLayout = layoutInfalter.inflate(
                R.layout.copy_move_confirmation_dialog_layout, null);
        // The new dialog becomes current right after creation, so every handler below and any
        // later dismiss() act on this instance.
        Dialog dialog = DialogFactory.create(activity, dialogLayout);
        currentDialog = dialog;
        // A touch outside closes the dialog through the dismiss listener alone, so in that case no
        // choice reaches the listener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int unitPadding;

        LinearLayout topContentLayout =
                dialogLayout.findViewById(R.id.copyMoveConfirmationDialogTopLay);
        // The top, caption, middle and bottom panels each get their own nine-patch background from
        // mipmap resources. Each cast requires the loaded resource to be a nine-patch.
        NinePatchDrawable ndTopContent = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top);
        ViewUtils.setBackground(topContentLayout, ndTopContent);

        //----задание отступа(padding'а) нижней границы заголовка------------------
        unitPadding = ViewUtils.dpToPx(15.0f, activity);
        //эллемент с заголвоком
        LinearLayout captionLayout = (LinearLayout) dialogLayout.findViewById(R.id.copyMoveConfirmationDialogCaptionLay);
        NinePatchDrawable ndTopCaptionContent = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_top_content);
        ViewUtils.setBackground(captionLayout, ndTopCaptionContent);
        // setPadding runs after setBackground because a nine-patch background can replace the
        // view's padding with its own. Only the bottom gets 15 dp in pixels; left, top and right
        // become 0.
        captionLayout.setPadding(0, 0, 0, unitPadding);

        //эллемент с текстом заголовка
        TextView captionTextView = (TextView) dialogLayout.findViewById(R.id.copyMoveConfirmationDialogCaptionText);
        captionTextView.setText(caption_str);
        ViewUtils.adjustText(captionTextView);

        //-----информация по операции, которую нужно подтвеждить--------
        //текст(извещение)
        TextView infoTextView = (TextView) dialogLayout.findViewById(R.id.copyMoveConfirmationInfoText);
        infoTextView.setText(info_str);
        ViewUtils.adjustText(infoTextView);

        int defaultSideRightPaddingInBtn = ViewUtils.dpToPx(10.0f, activity);
        //фон панели с кнопками действий
        LinearLayout midContentLayout =
                (LinearLayout) dialogLayout.findViewById(R.id.copyMoveConfirmationMiddleLay);
        NinePatchDrawable ndMidContent = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom_content);
        ViewUtils.setBackground(midContentLayout, ndMidContent);
        //задание отступа панели с кнопками справа и слева
        midContentLayout.setPadding(defaultSideRightPaddingInBtn, 0, defaultSideRightPaddingInBtn, 0);

        LinearLayout bottomContentLayout = (LinearLayout) dialogLayout.findViewById(R.id.copyMoveConfirmationDialogBottomLay);
        NinePatchDrawable ndBottomContent = (NinePatchDrawable) DrawableUtils.getDrawable(activity, R.mipmap.login_bottom);
        ViewUtils.setBackground(bottomContentLayout, ndBottomContent);

        int buttonPaddingTB = ViewUtils.dpToPx(11.5f, activity);
        //задание отступа(padding'а) кнопок
        //кнока "выполнить в любом случае"
        LinearLayout doAnywayButtonLayout = (LinearLayout) dialogLayout.findViewById(R.id.copyMoveConfirmationDoAnywayLayout);
        // The shape background from the layout is copied through its constant state and mutated,
        // so recolouring changes only this button and not other views that share the same drawable
        // state. The cast requires the XML background to be a GradientDrawable.
        GradientDrawable gdDoAnywayButtonLayout = (GradientDrawable) doAnywayButtonLayout.getBackground().getConstantState().newDrawable().mutate();
        gdDoAnywayButtonLayout.setColor(Color.parseColor("#FC0000"));
        ViewUtils.setBackground(doAnywayButtonLayout, gdDoAnywayButtonLayout);
        // All three buttons share the same vertical padding of 11.5 dp converted to pixels, with
        // zero horizontal padding.
        doAnywayButtonLayout.setPadding(0, buttonPaddingTB, 0, buttonPaddingTB);

        TextView doAnywayTextView = (TextView) dialogLayout.findViewById(R.id.copyMoveConfirmationDoAnywayText);
        ViewUtils.adjustText(doAnywayTextView);

        // The button layout and its text share this handler, so a tap on either reports 0.
        View.OnClickListener onClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener is told first; the dialog is closed afterwards, through the
                        // shared currentDialog reference.
                        if (listener != null)
                            listener.onChoice(0);

                        BaseActivity.dismissDialog(currentDialog);
                        currentDialog = null;
                    }
                };

        doAnywayButtonLayout.setOnClickListener(onClickListener);
        doAnywayTextView.setOnClickListener(onClickListener);
        //кнока "выполнить в любом случае"

        //кнока "сменить имя"
        LinearLayout changeNameButtonLayout = (LinearLayout) dialogLayout.findViewById(R.id.copyMoveConfirmationChangeNameLayout);
        GradientDrawable gdChangeNameButtonLayout = (GradientDrawable) changeNameButtonLayout.getBackground().getConstantState().newDrawable().mutate();
        gdChangeNameButtonLayout.setColor(Color.parseColor("#00B955"));
        ViewUtils.setBackground(changeNameButtonLayout, gdChangeNameButtonLayout);
        changeNameButtonLayout.setPadding(0, buttonPaddingTB, 0, buttonPaddingTB);

        TextView changeNameTextView = (TextView) dialogLayout.findViewById(R.id.copyMoveConfirmationChangeNameText);
        ViewUtils.adjustText(changeNameTextView);

        // The variable is reused for a second handler; the change-name button and its text report
        // 1.
        onClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onChoice(1);

                        BaseActivity.dismissDialog(currentDialog);
                        currentDialog = null;
                    }
                };

        changeNameButtonLayout.setOnClickListener(onClickListener);
        changeNameTextView.setOnClickListener(onClickListener);
        //кнока "сменить имя"

        //кнока "отмена"
        LinearLayout cancelButtonLayout = (LinearLayout) dialogLayout.findViewById(R.id.copyMoveConfirmationCancelLayout);
        GradientDrawable gdCancelButtonLayout = (GradientDrawable) cancelButtonLayout.getBackground().getConstantState().newDrawable().mutate();
        gdCancelButtonLayout.setColor(Color.parseColor("#A9A9A9"));
        ViewUtils.setBackground(cancelButtonLayout, gdCancelButtonLayout);
        cancelButtonLayout.setPadding(0, buttonPaddingTB, 0, buttonPaddingTB);

        TextView cancelTextView = (TextView) dialogLayout.findViewById(R.id.copyMoveConfirmationCancelText);
        ViewUtils.adjustText(cancelTextView);

        // Cancel reports -1. The same instance also goes to the close button in the caption, so
        // both cancel paths report the same value.
        onClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null)
                            listener.onChoice(-1);

                        BaseActivity.dismissDialog(currentDialog);
                        currentDialog = null;
                    }
                };

        cancelButtonLayout.setOnClickListener(onClickListener);
        cancelTextView.setOnClickListener(onClickListener);
        //кнока "отмена"

        //кнопка закрытия в заголовке -- действует как "отмена"
        ImageButton captionCancelButton = dialogLayout.findViewById(R.id.copyMoveConfirmationDialogCaptionBtnClose);
        captionCancelButton.setOnClickListener(onClickListener);

        //обработка закрытия диалоговое окна
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs however the dialog goes away, including an outside touch or the back key.
                // It only clears the stored reference and never calls the listener.
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        });
        //обработка закрытия диалоговое окна

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        // Just before showing, the window background becomes fully transparent (colour 0), so only
        // the panels' own backgrounds are visible.
        dialog.show();
    }
}
