/*
 * Replaces a Spinner's dropdown with a searchable dialog that lists the same items. setAdapter
 * keeps the spinner adapter and gives the dialog a DropdownAdapter. That adapter holds the
 * spinner's own map items, each tagged with its original index under "__position__". When a row is
 * picked in the possibly filtered dialog list, that index is read back and passed to setSelection,
 * so filtering does not change which spinner item is chosen.
 */
package com.pelmerio.globallib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.pelmerio.globallib.app.SearchableListDialog;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("AppCompatCustomView")
public class SearchableSpinner extends Spinner {
    private final SearchableListDialog dialog;

    public SearchableSpinner(final Context context) {
        this(context, null);
    }

    public SearchableSpinner(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.spinnerStyle);
    }

    public SearchableSpinner(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        dialog = new SearchableListDialog(context);
        dialog.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // parent holds the dialog's filtered rows, so the stored index, not position,
                // identifies the spinner item.
                HashMap<String, String> data = (HashMap<String, String>) parent.getItemAtPosition(position);
                setSelection(Integer.parseInt(data.get("__position__")));
                // The refresh is posted, so it runs after this click callback has returned.
                post(new Runnable() {
                    @Override
                    public void run() {
                        dialog.refresh();
                    }
                });
            }
        });
    }

    public SearchableListDialog getDialog() {
        return this.dialog;
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        super.setAdapter(adapter);
        dialog.setAdapter(new DropdownAdapter(adapter));
    }

    @Override
    public boolean performClick() {
        // Opens the search dialog instead of the standard dropdown, and does nothing if the dialog
        // is already showing.
        if (!dialog.isShowing()) {
            dialog.show();
        }

        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // An open dialog is dismissed when the spinner leaves its window, so the dialog does not
        // stay up after that window.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private static class DropdownAdapter extends SearchableAdapter {
        private final SpinnerAdapter adapter;

        private DropdownAdapter(final SpinnerAdapter adapter) {
            super(extractAdapterData(adapter));
            this.adapter = adapter;
        }

        /**
         * Every spinner item must be a HashMap<String, String>. The index key is written into
         * those same map objects, so the spinner's own items also gain the key.
         */
        private static ArrayList<HashMap<String, String>> extractAdapterData(final SpinnerAdapter adapter) {
            final ArrayList<HashMap<String, String>> dropDownData = new ArrayList<HashMap<String, String>>();
            for (int position = 0; position < adapter.getCount(); position++) {
                HashMap<String, String> data = (HashMap<String, String>) adapter.getItem(position);
                data.put("__position__", String.valueOf(position));
                dropDownData.add(data);
            }
            return dropDownData;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            // Maps the filtered row back to its original index and reuses the spinner's drop-down
            // row. For example, filtered row 0 tagged "3" shows the drop-down view of item 3.
            int adapterPosition = Integer.parseInt(filteredData.get(position).get("__position__"));
            return adapter.getDropDownView(adapterPosition, convertView, parent);
        }
    }
}
