/*
 * Builds an about screen in code and shows it in a dialog with no title bar. A RelativeLayout root
 * holds the host app's launcher icon pinned to the right, plus a vertical column of rows: app
 * name, version, developer name, developer site link and an optional description. The rows are
 * split by thin grey lines from createViewSeparator. Text comes partly from StringUtils name
 * lookups and partly from this library's R.string resources.
 */
package com.pelmerio.globallib.app;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.util.Linkify;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.pelmerio.globallib.R;
import com.pelmerio.globallib.util.StringUtils;

import java.util.Calendar;

/**
 * The dialog to display informations about the application and it's developers.
 */
public class AboutDialog {
    public static final int DEFAULT_TEXT_COLOR = 0xFF323232;

    public static void createViewSeparator(final LinearLayout layout) {
        layout.addView(new View(layout.getContext()) {{
            setBackgroundColor(0xFFC0C0C0);
        }}, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1) {{
            setMargins(0, 10, 0, 10);
        }});
    }

    /**
     * Displays the about dialog.
     *
     * @param context Context.
     */
    public static void show(final Context context) {
        show(context, null);
    }

    /**
     * Displays the about dialog.
     *
     * @param context     Context.
     * @param description Description about the app function.
     */
    @SuppressWarnings("deprecation")
    public static void show(final Context context, final String description) {
        final LinearLayout.LayoutParams params;
        RelativeLayout root = new RelativeLayout(context);
        root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        root.setPadding(16, 16, 16, 16);
        ImageView icon = new ImageView(context);
        // The drawable is resolved by name in the calling app's package, so the icon shown belongs
        // to the host app rather than to this library.
        icon.setImageResource(context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName()));
        root.addView(icon, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT) {{
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }});
        LinearLayout llContent = new LinearLayout(context);
        llContent.setOrientation(LinearLayout.VERTICAL);
        // This one instance sets the column's size and also sizes every row: full width, height
        // wrapping the text. It is final so the anonymous row subclasses can capture it.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llContent.setLayoutParams(params);
        root.addView(llContent);
        llContent.addView(new AppCompatTextView(context) {{
            setLayoutParams(params);
            setTextSize(20);
            setTextColor(DEFAULT_TEXT_COLOR);
            setTypeface(null, Typeface.BOLD);
            setText(StringUtils.getString(context, "app_name"));
        }});
        try {
            // If the package lookup fails, the version row is left out and the stack trace is
            // printed. The rest of the dialog still builds.
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            llContent.addView(new AppCompatTextView(context) {{
                setLayoutParams(params);
                setTextSize(16);
                setTextColor(0xFF808080);
                setText(String.format(StringUtils.getString(context, "app_version"), pInfo.versionName));
            }});
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        createViewSeparator(llContent);
        llContent.addView(new AppCompatTextView(context) {{
            setLayoutParams(params);
            setTextSize(14);
            setTextColor(DEFAULT_TEXT_COLOR);
            setTypeface(null, Typeface.BOLD);
            setText(StringUtils.getString(context, "developed_by"));
        }});
        llContent.addView(new AppCompatTextView(context) {{
            setLayoutParams(params);
            setTextSize(14);
            setTextColor(DEFAULT_TEXT_COLOR);
            setText(context.getString(R.string.dev_name));
        }});
        llContent.addView(new AppCompatTextView(context) {{
            setLayoutParams(params);
            setTextSize(14);
            setLinkTextColor(0xFF4A6475);
            setHighlightColor(0);
            setAutoLinkMask(Linkify.WEB_URLS);
            setText("http://" + context.getString(R.string.dev_site));
        }});
        if (description != null) {
            createViewSeparator(llContent);
            llContent.addView(new AppCompatTextView(context) {{
                setLayoutParams(params);
                setTextSize(14);
                // replaceAll puts the current calendar year, as digits, in place of every
                // "#CURRENT_YEAR#" placeholder in the description.
                setText(description.replaceAll("#CURRENT_YEAR#", String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
            }});
        }
        final Dialog dialog = new Dialog(context);
        // This must run before setContentView, because Android rejects window features requested
        // after content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_background);
        dialog.setContentView(root);
        dialog.show();
    }
}
