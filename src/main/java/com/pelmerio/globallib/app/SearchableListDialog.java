/*
 * Shows a search field above a list fed by a SearchableAdapter that the caller supplies. On the
 * first show(), create() inflates the layout, applies the hint, the icon and the no-results text,
 * and wires two listeners. Every text edit refilters the adapter by partial keywords with
 * fieldMatch, and a row tap is forwarded before the dialog closes. Each show() clears the field
 * and refilters, so a reopened dialog does not keep the last search. The hint, icon and no-results
 * values are read only in create(), so they must be set before the first show().
 */
package com.pelmerio.globallib.app;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmerio.globallib.R;
import com.pelmerio.globallib.widget.SearchableAdapter;

public class SearchableListDialog {
  private final Context context;
  private AdvancedDialog dialog;
  private ListView listView;
  private EditText editText;
  private SearchableAdapter adapter;
  private AdapterView.OnItemClickListener onItemClickListener;
  private boolean created = false;
  private String fieldMatch = "";
  private int searchFieldHint;
  private int noResultsText;
  private int searchFieldIcon;

  public SearchableListDialog(Context context) {
    this.context = context;
  }

  public void setAdapter(SearchableAdapter adapter) {
    this.adapter = adapter;
    // Once the view exists the new adapter is pushed into the list directly; before that, create()
    // picks it up.
    if (this.created) {
      this.listView.setAdapter(adapter);
    }
  }

  public void refresh() {
    if (this.adapter != null) {
      this.adapter.notifyDataSetChanged();
    }
  }

  public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
  }

  public void setFieldMatch(String fieldMatch) {
    this.fieldMatch = fieldMatch;
  }

  public void setSearchFieldHint(int stringResID) {
    this.searchFieldHint = stringResID;
  }

  public void setSearchFieldIcon(int iconResID) {
    this.searchFieldIcon = iconResID;
  }

  public void setNoResultsText(int stringResID) {
    this.noResultsText = stringResID;
  }

  public boolean isShowing() {
    // Checking created first avoids reading the dialog field before it is built.
    return this.created && this.dialog.isShowing();
  }

  private void create() {
    AdvancedDialog.Builder builder = new AdvancedDialog.Builder(context);
    View view = LayoutInflater.from(context).inflate(R.layout.searchable_list_dialog, null);
    this.listView = view.findViewById(R.id.ListView);
    this.listView.setAdapter(this.adapter);
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (onItemClickListener != null) {
          onItemClickListener.onItemClick(adapterView, view, position, id);
        }
        // The dialog closes after every tap, even when no listener is set.
        dismiss();
      }
    });
    this.editText = view.findViewById(R.id.EditText);
    this.editText.setHint(this.searchFieldHint);
    // The icon is placed on the left of the field; a resource id of 0, the default, means no
    // drawable.
    this.editText.setCompoundDrawablesWithIntrinsicBounds(this.searchFieldIcon, 0, 0, 0);
    TextView tvNoResults = view.findViewById(R.id.TextView);
    tvNoResults.setText(noResultsText);
    // The no-results text view is shown in place of the list whenever the adapter reports no rows,
    // for example when a filter matches nothing.
    this.listView.setEmptyView(tvNoResults);
    editText.addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Every text change refilters on fieldMatch with the adapter's FT_PARTIAL_KEYWORDS filter.
        adapter.getFilter()
                .setFilterType(SearchableAdapter.FT_PARTIAL_KEYWORDS)
                .filter(s.toString(), fieldMatch);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    builder.setContentView(view);
    this.dialog = builder.create();
    this.created = true;
  }

  public void show() {
    if (!this.created) {
      this.create();
    }
    // Clearing the text also fires onTextChanged; the explicit empty-query filter below then makes
    // sure the list matches the cleared field.
    this.editText.setText("");
    adapter.getFilter()
            .setFilterType(SearchableAdapter.FT_PARTIAL_KEYWORDS)
            .filter("", this.fieldMatch);
    this.dialog.show();
  }

  public void dismiss() {
    // Before creation there is no dialog, so dismiss() does nothing.
    if (this.created) {
      this.dialog.dismiss();
    }
  }
}
