/*
 * Binds FileInfo entries to list rows, choosing the icon and the description text by entry type.
 * Plain files get icons or thumbnails from FileImageLoader, which runs in the background and
 * stores its task in the image view's tag; getView cancels that task whenever a row is reused.
 * When an entry carries a tag, each occurrence of the tag in the lower-cased name is highlighted
 * and the parent folder is shown. setData, addItem and clear change the list and refresh the view.
 */
package com.pelmerio.wifiarchive.filemanager;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmerio.wifiarchive.R;
import com.pelmerio.wifiarchive.view.UsedSpaceBar;

import java.io.File;
import java.util.ArrayList;

public class FileAdapter extends BaseAdapter {
    private ArrayList<FileInfo> data = new ArrayList<>();

    private LayoutInflater inflater;

    /**
     * Suffix for item counts: a space followed by the localised "items" string, appended to a
     * number.
     */
    private String itemsTextConcat = "";

    public FileAdapter(Context context) {
        itemsTextConcat = " " + context.getString(R.string.items);

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public FileInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.file_list_item, null);
            // The holder caches the row's child views so that recycled rows skip repeated
            // findViewById calls.
            holder = new ViewHolder();
            holder.tvName = view.findViewById(R.id.TVName);
            holder.tvDescription = view.findViewById(R.id.TVDescription);
            holder.tvPath = view.findViewById(R.id.TVPath);
            holder.tvSize = view.findViewById(R.id.TVSize);
            holder.imageView = view.findViewById(R.id.ImageView);
            holder.usedSpaceBar = view.findViewById(R.id.UsedSpaceBar);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        FileInfo fileInfo = data.get(position);

        // Rows are recycled, so the optional size, path and space-bar views are hidden first and
        // only the current type turns them back on.
        holder.usedSpaceBar.setVisibility(View.GONE);

        holder.tvSize.setVisibility(View.GONE);
        holder.tvPath.setVisibility(View.GONE);

        // A recycled row may still have a thumbnail task from its previous entry; cancelling it
        // stops an old bitmap from landing on the wrong row.
        if (holder.imageView.getTag() != null) {
            FileImageLoader.BitmapWorkerTask bitmapWorkerTask = (FileImageLoader.BitmapWorkerTask) holder.imageView.getTag();
            bitmapWorkerTask.cancel(true);
        }

        String description = "";
        // An entry type not listed here keeps the empty description and whatever image the
        // recycled row already had.
        switch (fileInfo.getType()) {
            case FileInfo.T_FILE:
                description = fileInfo.getFormattedModifiedDate();
                holder.tvSize.setText(fileInfo.getFormattedSize());
                holder.tvSize.setVisibility(View.VISIBLE);

                // FileImageLoader sets a placeholder or label icon at once and may start a
                // thumbnail task.
                FileImageLoader.load(holder.imageView, fileInfo);
                break;
            case FileInfo.T_DIRECTORY:
                description = fileInfo.getFormattedModifiedDate();
                holder.tvSize.setText(fileInfo.getCount() + itemsTextConcat);
                holder.tvSize.setVisibility(View.VISIBLE);

                holder.imageView.setImageResource(R.drawable.icon_folder);
                break;
            case FileInfo.T_DIRECTORY_VIDEO:
                description = fileInfo.getCount() + itemsTextConcat;

                holder.imageView.setImageResource(R.drawable.icon_folder_video);
                break;
            case FileInfo.T_DIRECTORY_MUSIC:
                description = fileInfo.getCount() + itemsTextConcat;

                holder.imageView.setImageResource(R.drawable.icon_folder_music);
                break;
            case FileInfo.T_DIRECTORY_IMAGE:
                description = fileInfo.getCount() + itemsTextConcat;

                holder.imageView.setImageResource(R.drawable.icon_folder_image);
                break;
            case FileInfo.T_APPLICATION:
                description = fileInfo.getCount() + itemsTextConcat;

                holder.imageView.setImageResource(R.drawable.icon_folder_application);
                break;
            case FileInfo.T_DIRECTORY_FAVORITE:
                description = fileInfo.getCount() + itemsTextConcat;

                holder.imageView.setImageResource(R.drawable.icon_folder_favorite);
                break;
            case FileInfo.T_STORAGE_UNIT:
                // Storage units show free space over total size and feed both numbers to the bar.
                description = fileInfo.getFormattedFreeSpace() + " / " + fileInfo.getFormattedSize();
                holder.usedSpaceBar.setFreeSpace(fileInfo.getFreeSpace());
                holder.usedSpaceBar.setTotalSize(fileInfo.getSize());
                holder.usedSpaceBar.setVisibility(View.VISIBLE);
                holder.usedSpaceBar.invalidate();

                holder.imageView.setImageResource(R.drawable.icon_folder);
                break;
        }
        holder.tvDescription.setText(description);

        // A tagged entry shows its parent folder and highlights the tag inside its name.
        if (fileInfo.getTag() != null) {
            String tag = fileInfo.getTag().toString();

            File file = new File(fileInfo.getPath());
            holder.tvPath.setText(file.getParent());
            holder.tvPath.setVisibility(View.VISIBLE);

            String currentName = fileInfo.getName().toLowerCase();
            SpannableString spannableString = new SpannableString(fileInfo.getName());

            int tagLength = tag.length();

            // The search runs on the lower-cased name, while the spans go on the original text at
            // the same indexes.
            int tagStart = currentName.indexOf(tag);
            while (tagStart != -1) {
                spannableString.setSpan(new BackgroundColorSpan(0xFFFDFDB0), tagStart, tagStart + tagLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Starting the next search one character on finds overlapping matches: for the
                // name "aaa" and tag "aa", spans cover 0–2 and 1–3.
                tagStart = currentName.indexOf(tag, tagStart + 1);
            }

            holder.tvName.setText(spannableString);
        } else {
            holder.tvName.setText(fileInfo.getName());
        }

        return view;
    }

    public void setData(ArrayList<FileInfo> data) {
        // The given list itself becomes the backing list, so addItem later appends to the caller's
        // list.
        this.data = data;
        notifyDataSetChanged();
    }

    public void addItem(FileInfo fileInfo) {
        data.add(fileInfo);
        notifyDataSetChanged();
    }

    public void clear() {
        // A new list replaces the old one, so a list given to setData is not emptied.
        data = new ArrayList<>();
        notifyDataSetChanged();
    }

    private static class ViewHolder {
        public TextView tvName, tvDescription, tvPath, tvSize;
        public ImageView imageView;
        public UsedSpaceBar usedSpaceBar;
    }
}
