/*
 * Shows a progress dialog in one of two modes, chosen by the indeterminate flag when create()
 * runs. The dialog is built lazily by show() or setProgress(), so the title, the mode and the
 * cancel-button settings must be set before either call. Determinate mode binds counter, percent
 * and progress-bar views that setCounter and setProgress update. Indeterminate mode binds none of
 * them, so those updates return early. The static makeAndShow and destroy methods manage one
 * shared indeterminate instance.
 */
package com.pelmerio.globallib.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelmerio.globallib.R;
import com.pelmerio.globallib.util.StringUtils;

public class PreloaderDialog {
  /**
   * The shared instance is used only by makeAndShow and destroy; instances made with the
   * constructor are not tracked here.
   */
  private static PreloaderDialog preloaderDialog;
  private Context context = null;
  private AdvancedDialog dialog = null;
  private TextView tvPercent;
  private ProgressBar progressBar;
  private TextView tvCounter;
  private boolean indeterminate = false;
  private boolean created = false;
  private String title = "";
  private OnCancelListener onCancelListener;
  private boolean showCancelButton = false;

  public PreloaderDialog(Context context) {
    this.context = context;
  }

  private void create() {
    AdvancedDialog.Builder builder = new AdvancedDialog.Builder(this.context);
    // Because the dialog is not cancelable, back presses and outside taps leave it open; only the
    // optional button or close() dismisses it.
    builder.setCancelable(false);

    if (showCancelButton) {
      builder.setPositiveButton(StringUtils.getString(this.context, "cancel"), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          // The dialog is closed first, and then the listener is told, receiving that same dialog.
          close();
          if (onCancelListener != null) {
            onCancelListener.onCancel(dialog);
          }
        }
      });
    }

    View contentView;
    // In indeterminate mode the title goes into the layout's own text view; otherwise it becomes
    // the dialog header and the three progress views are bound.
    if (this.indeterminate) {
      contentView = LayoutInflater.from(context).inflate(R.layout.preloader_dialog_indeterminate, null);
      TextView tvTitle = contentView.findViewById(R.id.TVTitle);
      tvTitle.setText(this.title);
    } else {
      builder.setTitle(this.title);
      contentView = LayoutInflater.from(context).inflate(R.layout.preloader_dialog, null);
      this.tvCounter = contentView.findViewById(R.id.TVCounter);
      this.tvPercent = contentView.findViewById(R.id.TVPercent);
      this.progressBar = contentView.findViewById(R.id.ProgressBar);
    }
    builder.setContentView(contentView);
    this.dialog = builder.create();
    this.created = true;
  }

  /**
   * Nothing is created here, so in determinate mode this needs show() or setProgress() to have run
   * first, since those bind tvCounter.
   */
  public void setCounter(String counter) {
    if (this.indeterminate) {
      return;
    }
    this.tvCounter.setText(counter);
  }

  public void setProgress(long current, long max) {
    if (!this.created) {
      this.create();
    }

    if (this.indeterminate) {
      return;
    }
    // Float division keeps the fraction: current 3 and max 8 give 0.375 × 100 = 37.5, which the
    // int cast truncates to 37.
    int percent = (int) (((float) current / (float) max) * 100);
    tvPercent.setText(percent + "%");
    progressBar.setProgress(percent);
  }

  public boolean getIndeterminate() {
    return indeterminate;
  }

  public void setIndeterminate(boolean indeterminate) {
    this.indeterminate = indeterminate;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public void show() {
    if (!this.created) {
      this.create();
    }
    this.dialog.show();
  }

  public void close() {
    try {
      // The isShowing check makes close() do nothing when the dialog was never created or is
      // already dismissed; any exception from dismiss is printed and swallowed.
      if ((this.dialog != null) && (this.dialog.isShowing())) {
        this.dialog.dismiss();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public OnCancelListener getOnCancelListener() {
    return onCancelListener;
  }

  public void setOnCancelListener(OnCancelListener onCancelListener) {
    this.onCancelListener = onCancelListener;
  }

  public boolean getShowCancelButton() {
    return showCancelButton;
  }

  public void setShowCancelButton(boolean showCancelButton) {
    this.showCancelButton = showCancelButton;
  }

  public static PreloaderDialog makeAndShow(Context context) {
    // Any earlier shared preloader is closed first, so this slot holds at most one instance.
    destroy();
    PreloaderDialog.preloaderDialog = new PreloaderDialog(context);
    // The shared preloader is always indeterminate, with its title looked up by the key "loading".
    PreloaderDialog.preloaderDialog.setIndeterminate(true);
    PreloaderDialog.preloaderDialog.setTitle(StringUtils.getString(context, "loading"));
    PreloaderDialog.preloaderDialog.show();
    return PreloaderDialog.preloaderDialog;
  }

  public static void destroy() {
    if (PreloaderDialog.preloaderDialog != null) {
      PreloaderDialog.preloaderDialog.close();
      // Clearing the reference makes a second destroy() call do nothing.
      PreloaderDialog.preloaderDialog = null;
    }
  }

  public interface OnCancelListener {
    void onCancel(AdvancedDialog dialog);
  }
}
