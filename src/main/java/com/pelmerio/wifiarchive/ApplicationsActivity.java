/*
 * Shows the user-installed applications (those without the system flag), largest first, and opens
 * a detail dialog when one is tapped. getInstalledApplications builds the list once in onCreate:
 * for each app it adds the APK size to the size of any matching folder under a fixed obb root,
 * then sorts by total size. AppAdapter binds that list to rows. The dialog's buttons launch the
 * app, open its system settings page through showAppDetails, or close the dialog. getCount applies
 * the same system-flag filter but only counts.
 */
package com.pelmerio.wifiarchive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmerio.globallib.app.AdvancedDialog;
import com.pelmerio.globallib.util.AdsBuilder;
import com.pelmerio.globallib.util.FileTools;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ApplicationsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.applications);

        new AdsBuilder(this, R.id.LLAdMob, getString(R.string.admob_unit_id)).load();

        ListView lv = findViewById(R.id.ListView);
        // With no user apps the adapter reports zero items and the list shows this empty view
        // instead.
        lv.setEmptyView(findViewById(R.id.TVEmptyListView));

        final Activity activity = this;
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter is an AppAdapter whose getItem returns AppData, so this cast holds
                // for every row.
                final AppData appData = (AppData) parent.getItemAtPosition(position);

                AdvancedDialog.Builder builder = new AdvancedDialog.Builder(ApplicationsActivity.this);
                builder.setTitle(R.string.application_detail);

                // A new detail layout is inflated on each tap and assigned to the view parameter,
                // so the list row itself is never changed.
                view = LayoutInflater.from(activity).inflate(R.layout.application_detail, null);
                ((TextView) view.findViewById(R.id.TVName)).setText(appData.name);
                ((TextView) view.findViewById(R.id.TVVersion)).setText(String.format(getString(R.string.app_version), appData.version));
                ((ImageView) view.findViewById(R.id.ImageView)).setImageDrawable(appData.icon);
                ((TextView) view.findViewById(R.id.TVSize)).setText(FileTools.formatBytes(appData.size));
                ((TextView) view.findViewById(R.id.TVPackage)).setText(appData.packageName);

                view.findViewById(R.id.BTOpen).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(appData.packageName);
                        // Apps without a launcher activity have no launch intent
                        if (launchIntent != null) {
                            startActivity(launchIntent);
                        }
                    }
                });
                view.findViewById(R.id.BTAppDetails).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showAppDetails(appData.packageName);
                    }
                });

                builder.setContentView(view);
                // The dialog is created before the cancel button is wired because that listener
                // has to close this exact instance.
                final AdvancedDialog dialog = builder.create();
                dialog.show();

                view.findViewById(R.id.BTCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        });

        // The list is computed once, here; apps installed or removed while the screen is open
        // appear only after the activity is recreated.
        lv.setAdapter(new AppAdapter(getInstalledApplications(this)));
    }

    public void showAppDetails(String packageName) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" URI selects this package's page on the system app-details screen.
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no activity handles the per-app details action, the general list of installed
            // apps is opened instead.
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    /**
     * Binds the sorted AppData list to rows showing name, formatted size, version and icon.
     */
    private class AppAdapter extends BaseAdapter {
        private ArrayList<AppData> data = new ArrayList<>();

        private LayoutInflater inflater;

        public AppAdapter(ArrayList<AppData> data) {
            // The list from getInstalledApplications replaces the empty list from the field
            // initializer.
            this.data = data;
            inflater = LayoutInflater.from(ApplicationsActivity.this);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public AppData getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as is; the four fields below are all rewritten, so no value
            // from an earlier row remains.
            if (view == null) {
                view = inflater.inflate(R.layout.application_list_item, null);
            }
            AppData appData = data.get(position);
            ((TextView) view.findViewById(R.id.TVName)).setText(appData.name);
            ((TextView) view.findViewById(R.id.TVSize)).setText(FileTools.formatBytes(appData.size));
            ((TextView) view.findViewById(R.id.TVVersion)).setText(String.format(getString(R.string.app_version), appData.version));
            ((ImageView) view.findViewById(R.id.ImageView)).setImageDrawable(appData.icon);
            return view;
        }
    }

    /**
     * Returns one AppData per non-system application, sorted by total size with the largest first.
     */
    public static ArrayList<AppData> getInstalledApplications(Context context) {
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        ArrayList<AppData> result = new ArrayList<>();
        // Extra data folders are looked up only under this fixed obb root, one folder per package
        // name.
        File obbDir = new File("/storage/sdcard0/Android/obb/");
        String obbPath = obbDir.getPath() + File.separator;
        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo applicationInfo = packages.get(i);
            // Same system-flag test as getCount, so the count and this list cover the same apps.
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                AppData appData = new AppData();
                File apkFile = new File(applicationInfo.sourceDir);
                // File.length gives 0 when sourceDir can't be read, so such an app starts at size
                // 0.
                appData.size = apkFile.length();
                // Checkar se há pasta de dados.
                File externalDataDir = new File(obbPath + applicationInfo.packageName);
                if (externalDataDir.isDirectory()) {
                    appData.externalDataDir = externalDataDir.getPath() + File.separator;
                    // For example, a 20,000,000-byte APK with a 300,000,000-byte obb folder gets a
                    // size of 320,000,000.
                    appData.size += FileTools.getSize(externalDataDir);
                }
                PackageManager packageManager = context.getPackageManager();
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 0);
                    // If the package can't be found, version stays null and the name, icon and
                    // package are still filled in.
                    appData.version = packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                appData.name = applicationInfo.loadLabel(packageManager).toString();
                appData.packageName = applicationInfo.packageName;
                appData.icon = applicationInfo.loadIcon(packageManager);
                result.add(appData);
            }
        }
        Collections.sort(result, new Comparator<AppData>() {
            @Override
            public int compare(AppData o1, AppData o2) {
                // Descending order: sizes 5, 20 and 12 sort as 20, 12, 5; equal sizes return 0,
                // and Collections.sort keeps them in their original order.
                return o1.size > o2.size ? -1 : o1.size < o2.size ? 1 : 0;
            }
        });
        return result;
    }

    /**
     * Counts non-system apps without loading labels, icons or sizes.
     */
    public static int getCount(Context context) {
        List<ApplicationInfo> packages = context.getPackageManager().getInstalledApplications(0);
        int count = 0;
        for (int i = 0; i < packages.size(); i++) {
            ApplicationInfo applicationInfo = packages.get(i);
            if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                count++;
            }
        }
        return count;
    }

    public void onBTBackClick(View view) {
        onBackPressed();
    }

    /**
     * One row's data; size holds the APK bytes plus any obb folder bytes.
     */
    public static class AppData {
        public String name = "";
        public String packageName = "";
        public Drawable icon;
        public String version;
        /**
         * Stays null when the package has no folder under the obb root; otherwise it holds that
         * path with a trailing separator.
         */
        public String externalDataDir = null;
        public long size = 0;
    }
}
