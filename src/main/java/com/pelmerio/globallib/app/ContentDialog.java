/*
 * Shows a themed dialog built from the content_dialog layout, with an optional icon, title,
 * message or custom view and up to three buttons. Builder collects the settings, and create()
 * inflates the layout, hides each part left unset and wires button clicks to the caller's
 * listeners. The static show* helpers turn a BUTTON_* set into Builder buttons, translate clicks
 * into RESULT_* codes for a single OnClickListener, and show the dialog at once. showPrompt
 * instead puts an EditText in the content area and keeps the dialog open until the input is
 * accepted or cancelled.
 */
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

public class ContentDialog extends Dialog {
    /**
     * Holds dialog settings until create(). The int overloads resolve string resources through the
     * context when called, so whichever setter runs last for a field wins.
     */
    public static class Builder {
        private final Context context;
        private int icon = 0;
        private String title;
        private String message;
        private View contentView;
        private String btPositiveText;
        private String btNegativeText;
        private String btNeutralText;
        private DialogInterface.OnClickListener btPositiveOnClickListener;
        private DialogInterface.OnClickListener btNegativeOnClickListener;
        private DialogInterface.OnClickListener btNeutralOnClickListener;
        /**
         * Passed to Dialog.setCancelable in create(), so false also stops the back key from
         * closing the dialog.
         */
        private boolean cancelable = true;
        /**
         * Read from the Builder each time a button is clicked, not copied into the dialog, so
         * changing it after create() still affects that dialog's buttons.
         */
        private boolean dismissOnClick = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(int resId) {
            this.message = context.getString(resId);
            return this;
        }

        public Builder setTitle(int resId) {
            this.title = context.getString(resId);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setIcon(int resId) {
            this.icon = resId;
            return this;
        }

        public boolean getCancelable() {
            return cancelable;
        }

        /**
         * Unlike the other setters, this and setDismissOnClick return void, so they cannot be
         * chained.
         */
        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }

        public Builder setContentView(View view) {
            this.contentView = view;
            return this;
        }

        public boolean getDismissOnClick() {
            return dismissOnClick;
        }

        public void setDismissOnClick(boolean dismissOnClick) {
            this.dismissOnClick = dismissOnClick;
        }

        public Builder setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
            this.btPositiveText = context.getString(resId);
            this.btPositiveOnClickListener = listener;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.btPositiveText = text;
            this.btPositiveOnClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
            this.btNegativeText = context.getString(resId);
            this.btNegativeOnClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.btNegativeText = text;
            this.btNegativeOnClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(int resId, DialogInterface.OnClickListener listener) {
            this.btNeutralText = context.getString(resId);
            this.btNeutralOnClickListener = listener;
            return this;
        }

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            this.btNeutralText = text;
            this.btNeutralOnClickListener = listener;
            return this;
        }

        /**
         * Every part of the layout starts visible; this fills the parts that were set and hides
         * the rest with GONE so they take no space. A button appears only when its text was given,
         * and a button with text but no listener still shows and, with dismissOnClick, just closes
         * the dialog.
         */
        public ContentDialog create() {
            final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ContentDialog dialog = new ContentDialog(this.context, R.style.ContentDialog);
            dialog.setCancelable(cancelable);
            View layout = inflater.inflate(R.layout.content_dialog, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Resource ids are positive, so the default 0 means no icon and the icon view is
            // removed from the layout.
            if (icon > 0) {
                layout.findViewById(R.id.IVIcon).setBackgroundResource(icon);
            } else {
                layout.findViewById(R.id.IVIcon).setVisibility(View.GONE);
            }
            // A null or empty title hides the whole header, not only the title text.
            if (this.title == null || this.title.equals("")) {
                layout.findViewById(R.id.LLHeader).setVisibility(View.GONE);
            } else {
                ((TextView) layout.findViewById(R.id.TVTitle)).setText(this.title);
            }
            boolean hasButton = false;
            Button bt = layout.findViewById(R.id.BTPositive);
            if (this.btPositiveText != null) {
                hasButton = true;
                bt.setText(this.btPositiveText);
                // BUTTON_POSITIVE and its siblings are DialogInterface constants inherited through
                // Dialog, so listeners get the standard which values (-1, -2, -3), not the
                // RESULT_* codes below.
                bt.setOnClickListener(view -> {
                    if (btPositiveOnClickListener != null) {
                        btPositiveOnClickListener.onClick(dialog, BUTTON_POSITIVE);
                    }
                    if (dismissOnClick) {
                        dialog.dismiss();
                    }
                });
            } else {
                bt.setVisibility(View.GONE);
            }
            bt = layout.findViewById(R.id.BTNegative);
            if (this.btNegativeText != null) {
                hasButton = true;
                bt.setText(this.btNegativeText);
                bt.setOnClickListener(view -> {
                    if (btNegativeOnClickListener != null) {
                        btNegativeOnClickListener.onClick(dialog, BUTTON_NEGATIVE);
                    }
                    if (dismissOnClick) {
                        dialog.dismiss();
                    }
                });
            } else {
                bt.setVisibility(View.GONE);
            }
            bt = layout.findViewById(R.id.BTNeutral);
            if (this.btNeutralText != null) {
                hasButton = true;
                bt.setText(this.btNeutralText);
                bt.setOnClickListener(view -> {
                    if (btNeutralOnClickListener != null) {
                        btNeutralOnClickListener.onClick(dialog, BUTTON_NEUTRAL);
                    }
                    if (dismissOnClick) {
                        dialog.dismiss();
                    }
                });
            } else {
                bt.setVisibility(View.GONE);
            }
            // With no button text set at all, the footer bar is hidden too, leaving only
            // cancelling (when allowed) to close the dialog.
            if (!hasButton) {
                layout.findViewById(R.id.LLFooter).setVisibility(View.GONE);
            }
            // A message takes precedence: when both are set, the custom view is never added. The
            // custom view replaces whatever LLContent held from the layout.
            if (this.message != null) {
                ((TextView) layout.findViewById(R.id.TVMessage)).setText(this.message);
            } else if (this.contentView != null) {
                LinearLayout content = layout.findViewById(R.id.LLContent);
                content.removeAllViews();
                content.addView(this.contentView);
            }
            dialog.setContentView(layout);
            return dialog;
        }
    }

    /**
     * RESULT_* are the values handed to OnClickListener.onClick, and BUTTON_* pick the button set
     * in the show* helpers. The groups share numbers (RESULT_OK and BUTTON_OK are both 1) but are
     * not interchangeable.
     */
    public static final int RESULT_OK = 1;
    public static final int RESULT_YES = 2;
    public static final int RESULT_NO = -1;
    public static final int RESULT_CANCEL = 0;
    public static final int BUTTON_OK = 1;
    public static final int BUTTON_YESNO = 2;
    public static final int BUTTON_YESNOCANCEL = 3;
    public static final int BUTTON_OKCANCEL = 4;

    /**
     * Receives one RESULT_* code per button click; the show* helpers call it before the dialog is
     * dismissed.
     */
    public interface OnClickListener {
        void onClick(int button);
    }

    /**
     * Called by showPrompt with the trimmed, non-empty text. Returning true closes the dialog and
     * hides the keyboard; false leaves it open with the text as typed.
     */
    public interface OnPromptListener {
        boolean onConfirm(String text, EditText widget);
    }

    protected ContentDialog(Context context) {
        super(context);
    }

    public ContentDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * BUTTON_OK gives OK, and BUTTON_OKCANCEL adds Cancel as the negative button. BUTTON_YESNO
     * gives Yes and No, and BUTTON_YESNOCANCEL adds Cancel as the neutral button. Any other value
     * adds no button, so the footer is hidden. Labels come from StringUtils.getString by key. With
     * a null listener the buttons still close the dialog but report nothing.
     */
    private static ContentDialog build(Context context, String title, int icon, String message, int buttons, final OnClickListener listener) {
        Builder builder = new Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        if (icon > 0) {
            builder.setIcon(icon);
        }
        // Cancelling with the back key runs none of these handlers, so the listener only hears
        // about button clicks.
        if (buttons == BUTTON_OK || buttons == BUTTON_OKCANCEL) {
            builder.setPositiveButton(StringUtils.getString(context, "ok"), (dlg, btn) -> {
                if (listener != null) {
                    listener.onClick(RESULT_OK);
                }
            });
            if (buttons == BUTTON_OKCANCEL) {
                builder.setNegativeButton(StringUtils.getString(context, "cancel"), (dlg, btn) -> {
                    if (listener != null) {
                        listener.onClick(RESULT_CANCEL);
                    }
                });
            }
        }
        if (buttons == BUTTON_YESNO || buttons == BUTTON_YESNOCANCEL) {
            builder.setPositiveButton(StringUtils.getString(context, "yes"), (dlg, btn) -> {
                if (listener != null) {
                    listener.onClick(RESULT_YES);
                }
            });
            builder.setNegativeButton(StringUtils.getString(context, "no"), (dlg, btn) -> {
                if (listener != null) {
                    listener.onClick(RESULT_NO);
                }
            });
            if (buttons == BUTTON_YESNOCANCEL) {
                builder.setNeutralButton(StringUtils.getString(context, "cancel"), (dlg, btn) -> {
                    if (listener != null) {
                        listener.onClick(RESULT_CANCEL);
                    }
                });
            }
        }
        return builder.create();
    }

    /**
     * An icon of 0 leaves the dialog without an icon. The showInformation, showWarning, showError
     * and showQuestion variants differ only in the drawable passed to build().
     */
    public static void show(Context context, String title, String message, int buttons, OnClickListener listener) {
        build(context, title, 0, message, buttons, listener).show();
    }

    /**
     * Plain one-button notice: OK closes it and nothing is reported.
     */
    public static void show(Context context, String title, String message) {
        show(context, title, message, BUTTON_OK, null);
    }

    public static void showInformation(Context context, String title, String message, int buttons, OnClickListener listener) {
        build(context, title, R.drawable.icon_dg_info, message, buttons, listener).show();
    }

    public static void showInformation(Context context, String title, String message) {
        showInformation(context, title, message, BUTTON_OK, null);
    }

    public static void showWarning(Context context, String title, String message, int buttons, OnClickListener listener) {
        build(context, title, R.drawable.icon_dg_warning, message, buttons, listener).show();
    }

    public static void showWarning(Context context, String title, String message) {
        showWarning(context, title, message, BUTTON_OK, null);
    }

    public static void showError(Context context, String title, String message, int buttons, OnClickListener listener) {
        build(context, title, R.drawable.icon_dg_error, message, buttons, listener).show();
    }

    public static void showError(Context context, String title, String message) {
        showError(context, title, message, BUTTON_OK, null);
    }

    public static void showQuestion(Context context, String title, String message, int buttons, OnClickListener listener) {
        build(context, title, R.drawable.icon_dg_question, message, buttons, listener).show();
    }

    /**
     * dismissOnClick is turned off, so each button decides when to close: OK only after the
     * listener accepts, Cancel always. Returns the EditText so the caller can still adjust it
     * after the dialog is shown.
     */
    public static EditText showPrompt(Context context, String title, String value, final OnPromptListener listener) {
        final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        Builder builder = new Builder(context);
        builder.setTitle(title);
        builder.setDismissOnClick(false);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so these gaps vary in size with screen density.
        params.setMargins(15, 15, 15, 10);
        layout.setLayoutParams(params);
        final EditText editText = new EditText(context);
        // Without the multi-line flag the field stays single-line; the first letter of each
        // sentence is capitalized.
        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        if (value != null) {
            editText.setText(value);
        }
        layout.addView(editText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        builder.setContentView(layout);
        // Empty or whitespace-only input is ignored and the dialog stays open. With a null
        // listener OK never closes it, leaving Cancel as the only way out.
        builder.setPositiveButton(StringUtils.getString(context, "ok"), (dialog, which) -> {
            if (listener != null) {
                String text = editText.getText().toString().trim();
                if (text.equals("")) return;
                if (listener.onConfirm(text, editText)) {
                    // The keyboard was forced open after show(), so it is hidden explicitly before
                    // the dialog goes.
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(StringUtils.getString(context, "cancel"), (dialog, which) -> {
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            dialog.dismiss();
        });
        builder.create().show();
        // The keyboard is requested only after show(), once the dialog window exists. SHOW_FORCED
        // keeps it up until it is hidden explicitly, which is why both buttons hide it.
        if (inputMethodManager != null) {
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        return editText;
    }

    public static EditText showPrompt(Context context, String title, OnPromptListener listener) {
        return showPrompt(context, title, null, listener);
    }
}
