/*
 * Static helpers: a popup shown under an anchor view, a main-thread check, the app's version code,
 * and a registry of activity-result launchers. The registry is a shared static map from "<activity
 * local class name>-<key>" to a launcher and a pending callback. registerActivityResultLaunchers
 * must add a key before startActivityForResult can use it. Each result goes once to the callback
 * set by the latest launch.
 */
package com.pelmerio.globallib.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;

public abstract class AppUtils {
    // Activity Result Launchers
    public interface Callback<T> {
        void call(T data);
    }
    /**
     * Static, so entries outlive the activity that registered them until
     * unregisterActivityResultLaunchers removes them.
     */
    private static final ArrayMap<String, ActivityResultLauncherInfo> launchers = new ArrayMap<>();

    public static PopupWindow showPopupWindow(View anchor, View contentView) {
        return showPopupWindow(anchor, contentView, 0, 0);
    }

    /**
     * width and height are in dp. If both are 0, the content is measured without limits and its
     * pixel size is used; if only one is 0, that side wraps its content. For example, (200, 0)
     * gives a popup 200 dp wide whose height wraps.
     */
    public static PopupWindow showPopupWindow(View anchor, View contentView, int width, int height) {
        Context context = anchor.getContext();
        PopupWindow popupMenu = new PopupWindow(context);
        popupMenu.setElevation(5);
        boolean sizeUndefined = width == 0 && height == 0;
        if (sizeUndefined) {
            contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            popupMenu.setWidth(contentView.getMeasuredWidth());
            popupMenu.setHeight(contentView.getMeasuredHeight());
        } else {
            if (width > 0) {
                popupMenu.setWidth((int) UnitUtils.dpToPx(width));
            } else {
                popupMenu.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            if (height > 0) {
                popupMenu.setHeight((int) UnitUtils.dpToPx(height));
            } else {
                popupMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
        popupMenu.setContentView(contentView);
        popupMenu.setFocusable(false);
        popupMenu.setOutsideTouchable(true);
        popupMenu.update();
        popupMenu.showAsDropDown(anchor);
        popupMenu.setFocusable(true);
        popupMenu.update();
        return popupMenu;
    }

    public static boolean isUiThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Returns 0 when the package lookup fails, so callers cannot tell that apart from a real
     * version code of 0.
     */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * AndroidX allows registering for results only before the activity reaches STARTED, so this
     * belongs in early setup such as onCreate. It first drops every earlier entry whose name
     * starts with this activity's class name, so each stored launcher for it comes from the
     * current instance.
     */
    public static void registerActivityResultLaunchers(AppCompatActivity activity, String... keys) {

        AppUtils.unregisterActivityResultLaunchers(activity, keys);
        String activityClassName = activity.getLocalClassName();
        for (String key : keys) {
            String componentName = activityClassName + "-" + key;
            if (!AppUtils.launchers.containsKey(componentName)) {
                AppUtils.ActivityResultLauncherInfo info = new AppUtils.ActivityResultLauncherInfo();
                // A result code other than RESULT_OK reaches the callback as null data. The
                // callback is cleared after one call, so a later result with no new launch is
                // dropped.
                info.launcher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                    if (info.callback != null) {
                        boolean isResultOk = result.getResultCode() == Activity.RESULT_OK;
                        info.callback.call(isResultOk ? result.getData() : null);
                        info.callback = null;
                    }
                });
                AppUtils.launchers.put(componentName, info);
            }
        }

    }

    /**
     * Unregisters the launchers for the given keys, then also removes from the map every remaining
     * entry whose name starts with the activity's class name.
     */
    public static void unregisterActivityResultLaunchers(AppCompatActivity activity, String... keys) {
        if (AppUtils.launchers.isEmpty()) return;
        String activityClassName = activity.getLocalClassName();
        for (String key : keys) {
            String componentName = activityClassName + "-" + key;
            ActivityResultLauncherInfo info = AppUtils.launchers.get(componentName);
            if (info != null) {
                info.launcher.unregister();
                info.callback = null;
                AppUtils.launchers.remove(componentName);
            }
        }
        // Walks backwards so removeAt does not shift the indexes still to be checked.
        for (int i = AppUtils.launchers.size() - 1; i >= 0; i--) {
            if (AppUtils.launchers.keyAt(i).startsWith(activityClassName)) {
                launchers.removeAt(i);
            }
        }
    }

    /**
     * Does nothing if the key was not registered for this activity. A second launch before the
     * first result replaces the pending callback.
     */
    public static void startActivityForResult(AppCompatActivity activity, String key, Intent intent, Callback<Intent> callback) {
        String componentName = activity.getLocalClassName() + "-" + key;
        AppUtils.ActivityResultLauncherInfo info = AppUtils.launchers.get(componentName);
        if (info != null) {
            info.callback = callback;
            info.launcher.launch(intent);
        }
    }

    private static class ActivityResultLauncherInfo {
        private ActivityResultLauncher<Intent> launcher;
        private Callback<Intent> callback;
    }
}
