/*
 * Shows rows given as string maps and filters them on one field using one of five match modes. The
 * full list stays in originalData, and the list shown is filteredData. ItemFilter.performFiltering
 * builds a new list from originalData on the Filter worker thread, then publishResults swaps it in
 * and refreshes the list on the UI thread. With the layout constructor, getView binds the value
 * under each from key to the TextView with the matching to ID, and an optional OnGetViewListener
 * can adjust or replace the row. The filter settings are read when filtering runs, so set them
 * before calling filter.
 */
package com.pelmerio.globallib.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class SearchableAdapter extends BaseAdapter implements Filterable {
    /**
     * Modes for setFilterType. Only the two keyword modes strip accents and split the search text.
     */
    public static final int FT_STRING_EQUALS = 1;
    public static final int FT_STRING_CONTAINS = 2;
    public static final int FT_WHOLE_WORD = 3;
    public static final int FT_WHOLE_KEYWORDS = 4;
    public static final int FT_PARTIAL_KEYWORDS = 5;

    /**
     * Parallel arrays: the value under from[i] is shown in the view with ID to[i].
     */
    private final String[] from;
    private final int[] to;
    private final int layout;
    private OnGetViewListener onGetViewListener = null;
    private final LayoutInflater inflater;
    private final ItemFilter filter = new ItemFilter();
    /**
     * Full data set; every filter run starts from this list.
     */
    protected final ArrayList<HashMap<String, String>> originalData;
    /**
     * Starts as the same list object as originalData and is replaced by each filter result.
     */
    protected ArrayList<HashMap<String, String>> filteredData;

    /**
     * Without an inflater, getView returns convertView unchanged, so a subclass must supply the
     * row views.
     */
    public SearchableAdapter(final ArrayList<HashMap<String, String>> data) {
        super();

        originalData = data;
        filteredData = data;
        layout = 0;
        from = null;
        to = null;
        inflater = null;
    }

    public SearchableAdapter(final Context context, final ArrayList<HashMap<String, String>> data, final int layout, final String[] from, final int[] to) {
        super();

        filteredData = data;
        originalData = data;
        this.layout = layout;
        this.from = from;
        this.to = to;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public HashMap<String, String> getItem(int position) {
        return filteredData.get(position);
    }

    /**
     * Before any filter has run, filteredData is originalData, so this also removes the row from
     * the full set. After a filter, it only removes the row from the current result, and the row
     * can come back on the next filter.
     */
    public void remove(int position) {
        filteredData.remove(position);
        notifyDataSetChanged();
    }

    public void setOnGetView(final OnGetViewListener listener) {
        onGetViewListener = listener;
    }

    /**
     * Returns the list currently shown, not the full set.
     */
    public ArrayList<HashMap<String, String>> getData() {
        return filteredData;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        if (inflater == null) {
            return convertView;
        }

        View view;
        TextView[] holder;
        HashMap<String, String> map = filteredData.get(position);

        // A new row has its TextViews looked up once and stored as an array in its tag. A reused
        // row takes that array back from the tag and only resets the texts.
        if (convertView == null) {
            view = inflater.inflate(layout, null);
            holder = new TextView[from.length];
            for (int i = 0; i < from.length; i++) {
                holder[i] = view.findViewById(to[i]);
                holder[i].setText(map.get(from[i]));
            }
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (TextView[]) view.getTag();
            for (int i = 0; i < from.length; i++) {
                holder[i].setText(map.get(from[i]));
            }
        }

        // The listener receives the bound row and may return a different view, which is then the
        // one displayed.
        if (onGetViewListener != null) {
            view = onGetViewListener.onGetView(position, view, map);
        }

        return view;
    }

    @Override
    public ItemFilter getFilter() {
        return filter;
    }

    public class ItemFilter extends Filter {
        private String fieldMatch = "";
        private boolean caseSensitive = false;
        private int filterType = FT_STRING_CONTAINS;

        /**
         * Stores the field and starts filtering with the search text trimmed. The Filter base
         * class runs performFiltering off the UI thread.
         */
        public void filter(final String constraint, final String fieldMatch) {
            this.fieldMatch = fieldMatch;
            super.filter(constraint.trim());
        }

        public String getFieldMatch() {
            return fieldMatch;
        }

        /**
         * The setters return this, so calls chain, for example
         * setFilterType(FT_WHOLE_WORD).setCaseSensitive(true).
         */
        public ItemFilter setFieldMatch(String fieldMatch) {
            this.fieldMatch = fieldMatch;
            return this;
        }

        public boolean getCaseSensitive() {
            return caseSensitive;
        }

        public ItemFilter setCaseSensitive(boolean caseSensitive) {
            this.caseSensitive = caseSensitive;
            return this;
        }

        public int getFilterType() {
            return filterType;
        }

        public ItemFilter setFilterType(int filterType) {
            this.filterType = filterType;
            return this;
        }

        /**
         * NFD splits an accented letter into a base letter plus combining marks, and removing
         * non-ASCII characters then drops the marks, so "é" becomes "e". Characters with no ASCII
         * base are removed entirely. On any error the text is returned unchanged.
         */
        @SuppressLint("NewApi")
        public String normalizeString(final String text) {
            try {
                final String normalizedString = Normalizer.normalize(text, Normalizer.Form.NFD);
                return normalizedString.replaceAll("[^\\p{ASCII}]", "");
            } catch (Exception error) {
                error.printStackTrace();
            }

            return text;
        }

        @Override
        protected FilterResults performFiltering(final CharSequence constraint) {
            // Unless caseSensitive is set, both the search text and each row's text are
            // lowercased, so the case of either side does not matter.
            String nConstraint;
            if (caseSensitive) {
                nConstraint = constraint.toString();
            } else {
                nConstraint = constraint.toString().toLowerCase();
            }

            FilterResults filterResults = new FilterResults();
            final ArrayList<HashMap<String, String>> originalData = SearchableAdapter.this.originalData;
            final ArrayList<HashMap<String, String>> originalDataFiltered = new ArrayList<HashMap<String, String>>();

            String[] keywords = null;
            // Only the keyword modes strip accents, from the search text and each row's text, and they
            // split on runs of spaces. For example, "café  bar" gives the keywords "cafe" and "bar".
            if (filterType == FT_WHOLE_KEYWORDS || filterType == FT_PARTIAL_KEYWORDS) {
                nConstraint = normalizeString(nConstraint);
                keywords = nConstraint.trim().split(" +");
            }

            for (int i = 0; i < originalData.size(); i++) {
                // The compared text is the row's value under fieldMatch, which every row is
                // expected to hold.
                String text = originalData.get(i).get(fieldMatch);
                if (!caseSensitive) {
                    text = text.toLowerCase();
                }
                if (keywords != null) {
                    text = normalizeString(text);
                }
                switch (filterType) {
                    // An unknown filterType matches no row, giving an empty result.
                    case FT_STRING_EQUALS:
                        if (text.equals(nConstraint)) {
                            originalDataFiltered.add(originalData.get(i));
                        }
                        break;
                    case FT_STRING_CONTAINS:
                        if (text.contains(nConstraint)) {
                            originalDataFiltered.add(originalData.get(i));
                        }
                        break;
                    // The \b on both sides requires the search text to stand as a whole word. For
                    // example, "bar" matches "the bar is open" but not "barn".
                    case FT_WHOLE_WORD:
                        // the search text is matched literally, not as a regex
                        if (text.matches(".*?\\b(" + Pattern.quote(nConstraint) + ")\\b.*?")) {
                            originalDataFiltered.add(originalData.get(i));
                        }
                        break;
                    // Keeps a row if at least one keyword appears as a whole word. For example,
                    // "cafe bar" matches "bar open".
                    case FT_WHOLE_KEYWORDS: {
                        int wordsFound = 0;
                        for (String keyword : keywords) {
                            if (text.matches(".*?\\b(" + Pattern.quote(keyword) + ")\\b.*?")) {
                                wordsFound++;
                            }
                        }
                        if (wordsFound > 0) {
                            originalDataFiltered.add(originalData.get(i));
                        }
                    }
                    break;
                    // Keeps a row only if every keyword appears somewhere, even inside a longer
                    // word. For example, "caf ba" matches "cafe bar".
                    case FT_PARTIAL_KEYWORDS: {
                        boolean found = true;
                        for (String keyword : keywords) {
                            if (!text.contains(keyword)) {
                                found = false;
                                break;
                            }
                        }
                        if (found) {
                            originalDataFiltered.add(originalData.get(i));
                        }
                    }
                    break;
                }
            }

            filterResults.values = originalDataFiltered;
            filterResults.count = originalDataFiltered.size();

            return filterResults;
        }

        @Override
        protected void publishResults(final CharSequence constraint, final FilterResults results) {
            // The new list replaces filteredData while originalData is left as is, so a later,
            // looser filter can widen the result again.
            filteredData = (ArrayList<HashMap<String, String>>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Lets callers change each bound row; the view returned is the one displayed.
     */
    public interface OnGetViewListener {
        public View onGetView(final int position, final View convertView, final HashMap<String, String> dataItem);
    }
}
