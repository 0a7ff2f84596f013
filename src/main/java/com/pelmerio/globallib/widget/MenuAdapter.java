/*
 * Binds an array of MenuItem objects to list rows built from a caller-supplied layout. Each row
 * can also show a group divider, an optional radio button, an optional toggle, a description line
 * and an icon on the left or right. getView lets ArrayAdapter inflate the row and fill the title
 * from MenuItem.toString. It then finds the extra views once through a ViewHolder kept in the
 * row's tag and updates them for the item. Radio selection is held in the adapter as
 * selectedPosition or selectedPositions, while toggle state lives in each item's checked flag.
 */
package com.pelmerio.globallib.widget;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelmerio.globallib.R;

public class MenuAdapter extends ArrayAdapter<MenuAdapter.MenuItem> {
    /**
     * Values for setIconPosition. Any other value leaves both icon views untouched when the item
     * has an icon.
     */
    public static final int POSITION_LEFT = 1;
    public static final int POSITION_RIGHT = 2;

    private OnIconClickListener onIconClickListener;
    /**
     * View IDs inside the row layout. A zero radio or toggle ID turns that feature off in getView,
     * and the ViewHolder looks the views up with whatever IDs are set when it is built.
     */
    private int titleResID, descriptionResID, radioButtonResID, toggleButtonResID;
    /**
     * Row whose radio button is checked while selectedPositions is null.
     */
    private int selectedPosition = 0;
    /**
     * When non-null, this takes precedence over selectedPosition and checks the radio button of
     * every listed row.
     */
    private int[] selectedPositions;
    /**
     * Array given to the constructor, indexed by row position in getView and setSelectedPosition.
     */
    private MenuItem[] items;
    private Context context;
    /**
     * Applied to both title and description, and also decides where their text is ellipsized.
     */
    private boolean singleLine = false;
    private int iconPosition = POSITION_LEFT;

    /**
     * Receives the item of the row whose icon was tapped. The click handler is installed only if a
     * listener is set when the row is bound.
     */
    public interface OnIconClickListener {
        void onIconClick(final MenuItem item);
    }

    public static class MenuItem {
        public String text, description;
        public Object tag;
        public boolean showToggleButton = false, checked = false;
        /**
         * icon is a drawable resource ID and is shown only when greater than zero. Neighbouring
         * rows with different group values are separated by a divider.
         */
        public int icon, group = 0;

        public MenuItem(final String text) {
            this.text = text;
        }

        public MenuItem(final String text, final int icon) {
            this.text = text;
            this.icon = icon;
        }

        public MenuItem(final String text, final int icon, final Object tag) {
            this.text = text;
            this.icon = icon;
            this.tag = tag;
        }

        public MenuItem(final String text, final int icon, final Object tag, final int group) {
            this.text = text;
            this.icon = icon;
            this.tag = tag;
            this.group = group;
        }

        public MenuItem(final String text, final int icon, final Object tag, final String description) {
            this.text = text;
            this.icon = icon;
            this.tag = tag;
            this.description = description;
        }

        /**
         * ArrayAdapter shows this string in the title view.
         */
        @Override
        public String toString() {
            return this.text;
        }
    }

    /**
     * subtextViewResourceId is the ID of the description view inside the resource layout.
     */
    public MenuAdapter(final Context context, final int resource, int textViewResourceId, int subtextViewResourceId, final MenuItem[] objects) {
        super(context, resource, textViewResourceId, objects);

        this.context = context;
        this.titleResID = textViewResourceId;
        this.descriptionResID = subtextViewResourceId;
        this.items = objects;
    }

    public MenuAdapter(final Context context, final int resource, int textViewResourceId, final MenuItem[] objects) {
        super(context, resource, textViewResourceId, objects);

        this.context = context;
        this.titleResID = textViewResourceId;
        this.items = objects;
    }

    public OnIconClickListener getOnIconClickListener() {
        return onIconClickListener;
    }

    public void setOnIconClickListener(OnIconClickListener onIconClickListener) {
        this.onIconClickListener = onIconClickListener;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Moves the radio selection and also flips that item's checked flag, which drives its toggle
     * button. Calling it twice with the same position leaves the toggle as it was. The position
     * must be a valid index into items.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        this.items[selectedPosition].checked = !this.items[selectedPosition].checked;
        this.notifyDataSetChanged();
    }

    public int[] getSelectedPositions() {
        return selectedPositions;
    }

    /**
     * Passing null returns to single selection through selectedPosition.
     */
    public void setSelectedPositions(final int[] selectedPositions) {
        this.selectedPositions = selectedPositions;
        notifyDataSetChanged();
    }

    public int getRadioButtonResID() {
        return radioButtonResID;
    }

    public void setRadioButtonResID(int radioButtonResID) {
        this.radioButtonResID = radioButtonResID;
    }

    public int getToggleButtonResID() {
        return toggleButtonResID;
    }

    public void setToggleButtonResID(int toggleButtonResID) {
        this.toggleButtonResID = toggleButtonResID;
    }

    public boolean getSingleLine() {
        return singleLine;
    }

    public void setSingleLine(boolean singleLine) {
        this.singleLine = singleLine;
        this.notifyDataSetChanged();
    }

    public int getIconPosition() {
        return iconPosition;
    }

    /**
     * Unlike setSingleLine, this does not refresh the list, so visible rows change only when they
     * are next bound.
     */
    public void setIconPosition(int iconPosition) {
        this.iconPosition = iconPosition;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // ArrayAdapter inflates or reuses the row and fills the title with item.toString().
        View view = super.getView(position, convertView, parent);
        final MenuItem item = this.items[position];
        ViewHolder holder;

        // A reused row already carries its holder, so the findViewById lookups run once per
        // inflated row.
        if (view.getTag() == null) {
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // The divider marks the first row of a new group. With groups 0, 0, 1 it shows only on the
        // third row.
        if (position > 0 && item.group != this.items[position - 1].group) {
            holder.divider.setVisibility(View.VISIBLE);
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        if (radioButtonResID > 0) {
            holder.radioButton.setVisibility(View.VISIBLE);
            // With selectedPositions {1, 3}, rows 1 and 3 are checked. Every row is unchecked
            // first because a reused row may still be checked from an earlier item.
            if (selectedPositions != null) {
                holder.radioButton.setChecked(false);
                for (final int selectedPosition : this.selectedPositions) {
                    if (position == selectedPosition) {
                        holder.radioButton.setChecked(true);
                        break;
                    }
                }
            } else {
                holder.radioButton.setChecked(position == this.selectedPosition);
            }
        }

        // The toggle reflects the item's own checked flag, not the adapter's radio selection.
        if (toggleButtonResID > 0) {
            if (item.showToggleButton) {
                holder.toggleButton.setVisibility(View.VISIBLE);
                holder.toggleButton.setChecked(item.checked);
            } else {
                holder.toggleButton.setVisibility(View.GONE);
            }
        }

        if (holder.description != null) {
            // A null or empty description hides the view, so the row shows only the title.
            if (item.description == null || item.description.equals("")) {
                holder.description.setVisibility(View.GONE);
            } else {
                holder.description.setText(item.description);
                holder.description.setSingleLine(singleLine);
                // In single-line mode the end of the text is cut; otherwise the middle is replaced
                // with an ellipsis.
                holder.description.setEllipsize(singleLine ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MIDDLE);
                holder.description.setVisibility(View.VISIBLE);
            }
        }

        holder.title.setSingleLine(singleLine);
        holder.title.setEllipsize(singleLine ? TextUtils.TruncateAt.END : TextUtils.TruncateAt.MIDDLE);

        if (item.icon > 0) {
            ImageView ivIcon = null;
            switch (iconPosition) {
                case POSITION_LEFT:
                    ivIcon = holder.iconLeft;
                    break;
                case POSITION_RIGHT:
                    ivIcon = holder.iconRight;
                    break;
            }

            if (ivIcon != null) {
                // Rows are reused, so the previous item's click handler is removed first. Without
                // a listener the icon gets no click handler here.
                ivIcon.setOnClickListener(null);
                if (onIconClickListener != null) {
                    ivIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onIconClickListener.onIconClick(item);
                        }
                    });
                }
                ivIcon.setImageDrawable(ContextCompat.getDrawable(context, item.icon));
                ivIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // With no icon, the icon views on both sides are hidden.
            holder.iconLeft.setVisibility(View.GONE);
            holder.iconRight.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Holds the row's subviews, found with the resource IDs that are current when the holder is
     * created.
     */
    private class ViewHolder {
        public final View divider;
        public final TextView title, description;
        public final RadioButton radioButton;
        public final ToggleButton toggleButton;
        public final ImageView iconLeft, iconRight;

        private ViewHolder(final View view) {
            divider = view.findViewById(R.id.VDivider);
            radioButton = view.findViewById(radioButtonResID);
            toggleButton = view.findViewById(toggleButtonResID);
            title = view.findViewById(titleResID);
            description = view.findViewById(descriptionResID);
            iconLeft = view.findViewById(R.id.IVIconLeft);
            iconRight = view.findViewById(R.id.IVIconRight);
        }
    }
}
