/*
 * Shows a tappable list of MenuAdapter items inside an AdvancedDialog. The setters only store
 * settings, and create() reads them once to build the adapter, the ListView and the dialog, so
 * settings changed after creation do not reach the shown dialog. show() runs create() on first
 * use. A tap marks the row as selected in the adapter, then passes the matching item to
 * OnItemClickListener.
 */
package com.pelmerio.globallib.app;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelmerio.globallib.R;
import com.pelmerio.globallib.widget.MenuAdapter;

import java.util.ArrayList;

public class MenuDialog {
  private Context context;
  private MenuAdapter.MenuItem[] items = null;
  private OnItemClickListener onItemClickListener = null;
  private AdvancedDialog advancedDialog = null;
  private boolean showRadioButton = false;
  private MenuAdapter adapter;
  private boolean created = false;
  private boolean showListDivider = true;
  private String title;

  public MenuDialog(Context context) {
    this.context = context;
  }

  public MenuAdapter.MenuItem[] getItems() {
    return items;
  }

  public void setItems(MenuAdapter.MenuItem[] items) {
    this.items = items;
  }

  public void setItems(ArrayList<MenuAdapter.MenuItem> list) {
    // The list is copied into a new array of the same size, so later changes to the list do not
    // reach the menu.
    this.items = list.toArray(new MenuAdapter.MenuItem[list.size()]);
  }

  public OnItemClickListener getOnItemClickListener() {
    return onItemClickListener;
  }

  public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
    this.onItemClickListener = onItemClickListener;
  }

  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public boolean getShowRadioButton() {
    return showRadioButton;
  }

  public void setShowRadioButton(boolean showRadioButton) {
    this.showRadioButton = showRadioButton;
  }

  public boolean isShowListDivider() {
    return showListDivider;
  }

  public void setShowListDivider(boolean show) {
    this.showListDivider = show;
  }

  public MenuAdapter getAdapter() {
    return adapter;
  }

  public MenuDialog create() {
    // The adapter is built from the items array as it is now, so a later setItems call does not
    // change an already created dialog.
    adapter = new MenuAdapter(context, R.layout.menu_dialog_list_item, R.id.TVText, R.id.TVDescription, items);
    AdvancedDialog.Builder builder = new AdvancedDialog.Builder(context);
    ListView listView = new ListView(context);
    adapter.setToggleButtonResID(R.id.ToggleButton);
    // The radio-button view id is given to the adapter only when the flag is set; the toggle id
    // above is always given.
    if (showRadioButton) {
      adapter.setRadioButtonResID(R.id.RadioButton);
    }
    if (!showListDivider) {
      // A divider height of 0 hides the lines between rows.
      listView.setDividerHeight(0);
    }
    listView.setAdapter(adapter);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        adapter.setSelectedPosition(position);
        if (onItemClickListener != null) {
          // The position indexes the same items array that the adapter was built from.
          onItemClickListener.onItemClick(items[position], position, view);
          // The dialog closes only when a listener is set; without one it stays open with the new
          // selection marked.
          advancedDialog.dismiss();
        }
      }
    });
    listView.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    builder.setContentView(listView);
    builder.setTitle(title);
    // The click handler reads advancedDialog when a tap happens, so assigning it after the handler
    // is attached is enough.
    this.advancedDialog = builder.create();
    this.created = true;
    return this;
  }

  public void show() {
    // Creation happens once; calling create() directly again rebuilds the adapter and the dialog.
    if (!this.created) {
      this.create();
    }
    this.advancedDialog.show();
  }

  public void dismiss() {
    this.advancedDialog.dismiss();
  }

  public interface OnItemClickListener {
    void onItemClick(MenuAdapter.MenuItem menuItem, int position, View view);
  }
}
