package com.pelmerio.globallib.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelmerio.globallib.R;
import com.pelmerio.globallib.util.StringUtils;

/**
 * The advanced dialog that provides more functionalities than the standard Android dialog.
 */
public class AdvancedDialog extends Dialog {

    /**
     * OK button.
     */
    public static final int BUTTON_OK = 1;
    /**
     * Yes and No buttons.
     */
    public static final int BUTTON_YESNO = 2;
    /**
     * Yes, No and Cancel buttons.
     */
    public static final int BUTTON_YESNOCANCEL = 3;
    /**
     * OK and Cancel buttons.
     */
    public static final int BUTTON_OKCANCEL = 4;
    /**
     * The "No" button has been clicked.
     */
    public static final int RESULT_NO = -1;
    /**
     * The "Cancel" button has been clicked.
     */
    public static final int RESULT_CANCEL = 0;
    /**
     * The "OK" button has been clicked.
     */
    public static final int RESULT_OK = 1;
    /**
     * The "Yes" button has been clicked.
     */
    public static final int RESULT_YES = 2;

    /**
     * The click listener.
     */
    public interface OnClickListener {

        /**
         * The event called when the user clicks on any dialog button.
         *
         * @param result The button result. Possible values are: RESULT_OK, RESULT_CANCEL, RESULT_YES and RESULT_NO.
         */
        void onClick(int result);
    }

    /**
     * Uses the platform's default dialog theme, while Builder uses the themed constructor.
     */
    protected AdvancedDialog(final Context context) {
        super(context);
    }

    public AdvancedDialog(final Context context, final int theme) {
        super(context, theme);
    }

    /**
     * Creates the dialog but does not show it. An icon of 0 or less means no icon. A buttons value
     * other than the four BUTTON_ constants adds no buttons, which hides the footer. With a null
     * listener every button still dismisses the dialog, because Builder dismisses on click by
     * default. Closing with the back key calls no listener, since the dialog is cancelable and no
     * cancel listener is set.
     */
    private static AdvancedDialog build(final Context context, final String title, final int icon,
                                        final String message, final int buttons,
                                        final OnClickListener listener) {
        final Builder builder = new Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (icon > 0) {
            builder.setIcon(icon);
        }

        // OK always takes the positive slot, and with BUTTON_OKCANCEL the Cancel button takes the
        // negative slot.
        if (buttons == BUTTON_OK || buttons == BUTTON_OKCANCEL) {
            builder.setPositiveButton(StringUtils.getString(context, "ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (listener != null) {
                        listener.onClick(RESULT_OK);
                    }
                }
            });
            if (buttons == BUTTON_OKCANCEL) {
                builder.setNegativeButton(StringUtils.getString(context, "cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (listener != null) {
                            listener.onClick(RESULT_CANCEL);
                        }
                    }
                });
            }
        }
        if (buttons == BUTTON_YESNO || buttons == BUTTON_YESNOCANCEL) {
            builder.setPositiveButton(StringUtils.getString(context, "yes"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (listener != null) {
                        listener.onClick(RESULT_YES);
                    }
                }
            });
            builder.setNegativeButton(StringUtils.getString(context, "no"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    if (listener != null) {
                        listener.onClick(RESULT_NO);
                    }
                }
            });
            // No already holds the negative slot, so Cancel goes to the neutral one. Both Cancel
            // variants report RESULT_CANCEL.
            if (buttons == BUTTON_YESNOCANCEL) {
                builder.setNeutralButton(StringUtils.getString(context, "cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        if (listener != null) {
                            listener.onClick(RESULT_CANCEL);
                        }
                    }
                });
            }
        }

        return builder.create();
    }

    /**
     * Shows a custom dialog message box with a message and some buttons.
     *
     * @param context  The activity context.
     * @param title    The title to display.
     * @param message  The message to display.
     * @param buttons  The buttons to display.
     * @param listener The listener to return the selected button or null to this method hide it self.
     */
    public static void show(final Context context, final String title, final String message,
                            final int buttons, final OnClickListener listener) {
        // An icon of 0 makes build leave the icon out.
        final AdvancedDialog dialog = build(context, title, 0, message, buttons, listener);
        dialog.show();
    }

    /**
     * Shows a custom dialog message box with a message and an OK button.
     *
     * @param context The activity context.
     * @param title   The title to display.
     * @param message The message to display.
     */
    public static void show(final Context context, final String title, final String message) {
        AdvancedDialog.show(context, title, message, BUTTON_OK, null);
    }

    /**
     * Shows a custom dialog informational message box with a message and some buttons.
     *
     * @param context  The activity context.
     * @param title    The title to display.
     * @param message  The message to display.
     * @param buttons  The buttons to display.
     * @param listener The listener to return the selected button or null to this method hide it self.
     */
    public static void showInformation(final Context context, final String title,
                                       final String message, final int buttons,
                                       final OnClickListener listener) {
        final AdvancedDialog dialog = build(context, title, R.drawable.icon_dg_info, message, buttons, listener);
        dialog.show();
    }

    /**
     * Shows a custom dialog informational message with an OK button.
     *
     * @param context The activity context.
     * @param title   The title to display.
     * @param message The message to display.
     */
    public static void showInformation(final Context context, final String title, final String message) {
        AdvancedDialog.showInformation(context, title, message, BUTTON_OK, null);
    }

    /**
     * Shows a custom dialog warning message box with a message and some buttons.
     *
     * @param context  The activity context.
     * @param title    The title to display.
     * @param message  The message to display.
     * @param buttons  The buttons to display.
     * @param listener The listener to return the selected button or null to this method hide it self.
     */
    public static void showWarning(final Context context, final String title,
                                   final String message, final int buttons,
                                   final OnClickListener listener) {
        final AdvancedDialog dialog = build(context, title, R.drawable.icon_dg_warning, message, buttons, listener);
        dialog.show();
    }

    /**
     * Shows a custom dialog warning message box with a message and an OK button.
     *
     * @param context The activity context.
     * @param title   The title to display.
     * @param message The message to display.
     */
    public static void showWarning(final Context context, final String title, final String message) {
        AdvancedDialog.showWarning(context, title, message, BUTTON_OK, null);
    }

    /**
     * Shows a custom dialog error message box with a message and some buttons.
     *
     * @param context  The activity context.
     * @param title    The title to display.
     * @param message  The message to display.
     * @param buttons  The buttons to display.
     * @param listener The listener to return the selected button or null to this method hide it self.
     */
    public static void showError(final Context context, final String title,
                                 final String message, final int buttons,
                                 final OnClickListener listener) {
        final AdvancedDialog dialog = build(context, title, R.drawable.icon_dg_error, message, buttons, listener);
        dialog.show();
    }

    /**
     * Shows a custom dialog error message box with a message and an OK button.
     *
     * @param context The activity context.
     * @param title   The title to display.
     * @param message The message to display.
     */
    public static void showError(final Context context, final String title, final String message) {
        AdvancedDialog.showError(context, title, message, BUTTON_OK, null);
    }

    /**
     * Shows a custom dialog question message box with a message and some buttons.
     *
     * @param context  The activity context.
     * @param title    The title to display.
     * @param message  The message to display.
     * @param buttons  The buttons to display.
     * @param listener The listener to return the selected button or null to this method hide it self.
     */
    public static void showQuestion(final Context context, final String title,
                                    final String message, final int buttons,
                                    final OnClickListener listener) {
        final AdvancedDialog dialog = build(context, title, R.drawable.icon_dg_question, message, buttons, listener);
        dialog.show();
    }

    /**
     * The prompt listener.
     */
    public interface OnPromptListener {
        /**
         * Called by the prompt dialog to confirm the action.
         *
         * @param text     The text entered by the user.
         * @param editText The EditText used to enter the text.
         * @return True to close the dialog or false to keep open.
         */
        boolean onConfirm(String text, EditText editText);
    }

    /**
     * Shows a prompt dialog.
     *
     * @param context     The activity context.
     * @param dialogTitle Title of the prompt window.
     * @param text        The initial text to be displayed.
     * @param listener    The listener to return the user response.
     * @return The EditText used to enter the text.
     */
    public static EditText showPrompt(final Context context, final String dialogTitle,
                                      final String text, final OnPromptListener listener) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final Builder builder = new Builder(context);
        builder.setTitle(dialogTitle);
        // Buttons do not close the prompt by themselves, so OK can reject input and each handler
        // below decides whether to dismiss.
        builder.setDismissOnClick(false);
        LinearLayout llContent = new LinearLayout(context);
        llContent.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(15, 15, 15, 10);
        llContent.setLayoutParams(params);
        final EditText editText = new EditText(context);
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (text != null) {
            editText.setText(text);
        }
        llContent.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        builder.setContentView(llContent);
        builder.setPositiveButton(StringUtils.getString(context, "ok"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // With a null listener OK does nothing, so only Cancel or the back key closes the
                // prompt.
                if (listener != null) {
                    // The text is trimmed first, so input made only of spaces counts as empty and
                    // OK is ignored with the dialog left open. The listener gets the trimmed text,
                    // while editText keeps what was typed.
                    final String text = editText.getText().toString().trim();
                    if (text.equals("")) {
                        return;
                    }
                    if (listener.onConfirm(text, editText)) {
                        // The keyboard was forced open in showPrompt, so it is hidden before
                        // dismissing; otherwise it would stay on screen.
                        if (imm != null) {
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        }
                        dialog.dismiss();
                    }
                }
            }
        });
        builder.setNegativeButton(StringUtils.getString(context, "cancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                dialog.dismiss();
            }
        });
        final AdvancedDialog dialog = builder.create();
        dialog.show();
        if (imm != null) {
            // This runs after show() so the keyboard opens for the visible prompt. SHOW_FORCED
            // keeps the keyboard up until it is hidden explicitly, which is why both button
            // handlers hide it.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        // Only the EditText is returned, so the caller has no reference to the dialog itself.
        return editText;
    }

    /**
     * Shows a prompt dialog.
     *
     * @param context     The activity context.
     * @param dialogTitle Title of the prompt window.
     * @param listener    The listener to return the user response.
     * @return The EditText used to enter the text.
     */
    public static EditText showPrompt(final Context context, final String dialogTitle, final OnPromptListener listener) {
        return AdvancedDialog.showPrompt(context, dialogTitle, null, listener);
    }

    /**
     * Collects dialog settings, and nothing is inflated until create(). setCancelable and
     * setDismissOnClick return void and cannot be chained.
     */
    public static class Builder {

        private Context context;
        private String title;
        private String message;
        private int icon = 0;
        private boolean cancelable = true;
        private String btPositiveText;
        private String btNegativeText;
        private String btNeutralText;
        private View contentView;
        private DialogInterface.OnClickListener btPositiveOnClickListener;
        private DialogInterface.OnClickListener btNegativeOnClickListener;
        private DialogInterface.OnClickListener btNeutralOnClickListener;
        /**
         * When true, a button click runs its listener and then dismisses the dialog.
         */
        private boolean dismissOnClick = true;

        public Builder(final Context context) {
            this.context = context;
        }

        public Builder setMessage(final String message) {
            this.message = message;
            return this;
        }

        /**
         * Resource strings are resolved at once with the builder's context, not when the dialog is
         * created.
         */
        public Builder setMessage(final int resId) {
            message = context.getString(resId);
            return this;
        }

        public Builder setTitle(final int resId) {
            title = context.getString(resId);
            return this;
        }

        public Builder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public Builder setIcon(final int icon) {
            this.icon = icon;
            return this;
        }

        public boolean getCancelable() {
            return cancelable;
        }

        public void setCancelable(final boolean cancelable) {
            this.cancelable = cancelable;
        }

        public Builder setContentView(final View contentView) {
            this.contentView = contentView;
            return this;
        }

        public boolean getDismissOnClick() {
            return dismissOnClick;
        }

        public void setDismissOnClick(final boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
        }

        public Builder setPositiveButton(final int resId, final DialogInterface.OnClickListener btPositiveOnClickListener) {
            btPositiveText = context.getString(resId);
            this.btPositiveOnClickListener = btPositiveOnClickListener;
            return this;
        }

        public Builder setPositiveButton(final String btPositiveText, final DialogInterface.OnClickListener btPositiveOnClickListener) {
            this.btPositiveText = btPositiveText;
            this.btPositiveOnClickListener = btPositiveOnClickListener;
            return this;
        }

        public Builder setNegativeButton(final int resId, final DialogInterface.OnClickListener btNegativeOnClickListener) {
            btNegativeText = context.getString(resId);
            this.btNegativeOnClickListener = btNegativeOnClickListener;
            return this;
        }

        public Builder setNegativeButton(final String btNegativeText, final DialogInterface.OnClickListener btNegativeOnClickListener) {
            this.btNegativeText = btNegativeText;
            this.btNegativeOnClickListener = btNegativeOnClickListener;
            return this;
        }

        public Builder setNeutralButton(final int resId, final DialogInterface.OnClickListener btNeutralOnClickListener) {
            btNeutralText = context.getString(resId);
            this.btNeutralOnClickListener = btNeutralOnClickListener;
            return this;
        }

        public Builder setNeutralButton(final String btNeutralText, final DialogInterface.OnClickListener btNeutralOnClickListener) {
            this.btNeutralText = btNeutralText;
            this.btNeutralOnClickListener = btNeutralOnClickListener;
            return this;
        }

        public AdvancedDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final AdvancedDialog dialog = new AdvancedDialog(context, R.style.AdvancedDialog);
            // cancelable governs the back key, and a cancelled dialog calls none of the button
            // listeners.
            dialog.setCancelable(cancelable);
            final View view = inflater.inflate(R.layout.advanced_dialog, null);
            dialog.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The icon is set as the view's background, not its image. A value of 0 hides the icon
            // view entirely.
            if (icon > 0) {
                view.findViewById(R.id.IVIcon).setBackgroundResource(icon);
            } else {
                view.findViewById(R.id.IVIcon).setVisibility(View.GONE);
            }
            // A null or empty title hides the whole header, not just the title text.
            if (title == null || title.equals("")) {
                view.findViewById(R.id.LLHeader).setVisibility(View.GONE);
            } else {
                ((TextView) view.findViewById(R.id.TVTitle)).setText(title);
            }
            // A button is shown only when its text is set. Its listener may be null, and the click
            // still dismisses when dismissOnClick is true. The footer is hidden only when all
            // three texts are null.
            boolean buttonsVisible = false;
            final Button btPositive = view.findViewById(R.id.BTPositive);
            if (btPositiveText != null) {
                buttonsVisible = true;
                btPositive.setText(btPositiveText);
                btPositive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener runs before dismiss, so it still sees the dialog showing.
                        // It receives this dialog together with the platform's BUTTON_POSITIVE
                        // constant.
                        if (btPositiveOnClickListener != null) {
                            btPositiveOnClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                        }
                        if (dismissOnClick) {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                btPositive.setVisibility(View.GONE);
            }
            final Button btNegative = view.findViewById(R.id.BTNegative);
            if (btNegativeText != null) {
                buttonsVisible = true;
                btNegative.setText(btNegativeText);
                btNegative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (btNegativeOnClickListener != null) {
                            btNegativeOnClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                        }
                        if (dismissOnClick) {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                btNegative.setVisibility(View.GONE);
            }
            final Button btNeutral = view.findViewById(R.id.BTNeutral);
            if (btNeutralText != null) {
                buttonsVisible = true;
                btNeutral.setText(btNeutralText);
                btNeutral.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (btNeutralOnClickListener != null) {
                            btNeutralOnClickListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                        }
                        if (dismissOnClick) {
                            dialog.dismiss();
                        }
                    }
                });
            } else {
                btNeutral.setVisibility(View.GONE);
            }
            if (!buttonsVisible) {
                view.findViewById(R.id.LLFooter).setVisibility(View.GONE);
            }
            // A non-null message means contentView is ignored. A content view replaces every child
            // that LLContent had in the layout.
            if (message != null) {
                ((TextView) view.findViewById(R.id.TVMessage)).setText(message);
            } else if (contentView != null) {
                LinearLayout llContent = view.findViewById(R.id.LLContent);
                llContent.removeAllViews();
                llContent.addView(contentView);
            }
            dialog.setContentView(view);
            return dialog;
        }
    }
}
