/*
 * Feeds a list with MainRowData rows, building each row from a recycled view whose child views are
 * cached in a holder. The icon comes from the row's own image id, or else from whether it is a
 * folder and from its extension, and .png and .jpg files get a 64x64 thumbnail that LoadImageTask
 * decodes off the UI thread. The rows shown are rowData, which the Filter replaces with title
 * prefix matches taken from originalData. Both fields start as the same list passed to the
 * constructor, and an empty query restores that list.
 */
package com.lanrovan.filemanager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrovan.filemanager.R;
import com.lanrovan.filemanager.cl.MainRowData;

import java.util.ArrayList;

// A custom adapter
public class MainAdapter extends BaseAdapter implements Filterable {
    private Context context;
    /**
     * The list currently shown; getCount, getItem and getItemId read it, and publishResults swaps
     * it out.
     */
    private ArrayList<MainRowData> rowData;
    /**
     * The full, unfiltered list that every filter pass searches; nothing here reassigns it after
     * construction.
     */
    private ArrayList<MainRowData> originalData;

    public MainAdapter(Context context, ArrayList<MainRowData> rowData) {
        super();
        this.context = context;
        this.rowData = rowData;
        this.originalData = rowData;
    }

    // Convert file size
    public static String humanReadableByteCount(long bytes, boolean si) {
        // With si the unit is 1000 and the prefixes are k to E, otherwise the unit is 1024 and an
        // "i" is added, giving KiB, MiB and so on.
        int unit = si ? 1000 : 1024;
        // Below one unit the raw count is returned, e.g. 999 gives "999 B" with si; this also
        // keeps exp at least 1 for the charAt below.
        if (bytes < unit) return bytes + " B";
        // exp is the largest power of unit not above bytes: for 1,500,000 with si,
        // log(1.5e6)/log(1000) is about 2.06, so exp is 2, the prefix is "M" and 1500000/1000^2
        // prints "1.5 MB".
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    // Build the row view
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only a new view is inflated and searched with findViewById; a recycled view reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listview_main_row, null);

            holder = new ViewHolder();
            holder.txtDesc = convertView.findViewById(R.id.subtitle);
            holder.txtTitle = convertView.findViewById(R.id.title);
            holder.imageView = convertView.findViewById(R.id.icon);
            holder.hasImage = false;
            holder.checkBoxImageView = convertView.findViewById(R.id.checkbox);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Positions index the current, possibly filtered, list.
        MainRowData mainRowData = (MainRowData) getItem(position);
        // The row that the view shows, for a thumbnail that comes later
        holder.imageView.setTag(mainRowData);
        // This subtitle is overwritten further down by the child count or the file size.
        holder.txtDesc.setText(mainRowData.getSubtitle());
        holder.txtTitle.setText(mainRowData.getTitle());

        // A non-zero image id set on the row takes precedence over any folder or extension icon.
        if (mainRowData.getImageId() == 0) {
            if (mainRowData.isDirectory()) {
                holder.imageView.setImageResource(R.drawable.folder);
            } else {
                if (mainRowData.getExtension() != null) {
                    // Extensions are compared exactly, with the dot and case-sensitively, so
                    // ".PDF" falls through to the generic file icon.
                    if (mainRowData.getExtension().equals(".doc") || mainRowData.getExtension().equals(".docx")) {
                        holder.imageView.setImageResource(R.drawable.doc);
                    } else if (mainRowData.getExtension().equals(".xls") || mainRowData.getExtension().equals(".xlsx")) {
                        holder.imageView.setImageResource(R.drawable.xls);
                    } else if (mainRowData.getExtension().equals(".pdf")) {
                        holder.imageView.setImageResource(R.drawable.pdf);
                    } else if (mainRowData.getExtension().equals(".txt")) {
                        holder.imageView.setImageResource(R.drawable.txt);
                    } else if (mainRowData.getExtension().equals(".rar")) {
                        holder.imageView.setImageResource(R.drawable.rar);
                    } else if (mainRowData.getExtension().equals(".zip")) {
                        holder.imageView.setImageResource(R.drawable.zip);
                    } else if (mainRowData.getExtension().equals(".html")) {
                        holder.imageView.setImageResource(R.drawable.html);
                    } else if (mainRowData.getExtension().equals(".mp3")) {
                        holder.imageView.setImageResource(R.drawable.mp3);
                    } else if (mainRowData.getExtension().equals(".png") || mainRowData.getExtension().equals(".jpg")) {
                        // The thumbnail arrives later from the background task; until then no icon
                        // is set here, so the view keeps its previous drawable.
                        if (!holder.hasImage) new LoadImageTask(mainRowData).execute(holder);
                    } else {
                        holder.imageView.setImageResource(R.drawable.file);
                    }
                } else {
                    holder.imageView.setImageResource(R.drawable.file);
                }
            }
        } else {
            holder.imageView.setImageResource(mainRowData.getImageId());
        }

        // Visibility is set both ways because a recycled view may still show the checkbox of a
        // previously selected row.
        if (mainRowData.isSelected()) {
            holder.checkBoxImageView.setVisibility(View.VISIBLE);
        } else {
            holder.checkBoxImageView.setVisibility(View.GONE);
        }

        if (mainRowData.isDirectory()) {
            long fileCount = 0;
            try {
                // listFiles returns null for a folder that cannot be read; the resulting exception
                // is caught and the count stays 0.
                fileCount = mainRowData.getAbsoluteFile().listFiles().length;
            } catch (Exception ex) { }
            holder.txtDesc.setText(context.getResources().getString(R.string.row_sub_files, fileCount));
        } else {
            // Files show their size in SI units, e.g. 2048 bytes gives "2.0 kB".
            holder.txtDesc.setText(humanReadableByteCount(mainRowData.getAbsoluteFile().length(), true));
        }

        return convertView;
    }

    /**
     * Child views of one row, kept as the row view's tag so they are looked up once per inflated
     * view.
     */
    private class ViewHolder {
        TextView txtDesc, txtTitle;
        ImageView imageView, checkBoxImageView;
        Boolean hasImage;
    }

    @Override
    public int getCount() {
        return rowData.size();
    }

    @Override
    public Object getItem(int i) {
        return rowData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // indexOf returns the first matching position, so the id equals i unless an equal row
        // appears earlier in the list.
        return rowData.indexOf(getItem(i));
    }

    // Filter
    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                // Runs on the UI thread after filtering and replaces the shown list before the
                // view is redrawn.
                rowData = (ArrayList<MainRowData>) filterResults.values;
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                // A null or empty query returns originalData itself, which undoes any earlier
                // filter.
                if (charSequence != null && charSequence.length() != 0) {
                    ArrayList<MainRowData> filterList = new ArrayList<>();
                    String filterPattern = charSequence.toString().toLowerCase();
                    for (int i = 0; i < originalData.size(); i++) {
                        MainRowData data = originalData.get(i);
                        // The match is a case-insensitive prefix test on the title: the query "Do"
                        // keeps "docs" and "Download" but not "My docs".
                        if (data.getTitle().toLowerCase().startsWith(filterPattern)) {
                            filterList.add(data);
                        }
                    }
                    filterResults.count = filterList.size();
                    filterResults.values = filterList;
                } else {
                    filterResults.values = originalData;
                    filterResults.count = originalData.size();
                }
                return filterResults;
            }
        };
    }

    // Image loader
    public class LoadImageTask extends AsyncTask<ViewHolder, Void, Bitmap> {

        private MainRowData rowItem;
        private ViewHolder viewHolder;

        public LoadImageTask(MainRowData rowItem) {
            this.rowItem = rowItem;
        }
        @Override
        protected Bitmap doInBackground(ViewHolder... viewHolders) {
            viewHolder = viewHolders[0];
            // The whole image is decoded at full size before it is scaled down.
            Bitmap bitmap = BitmapFactory.decodeFile(rowItem.getAbsoluteFile().getAbsolutePath());
            // extractThumbnail center-crops and scales the bitmap to exactly 64x64.
            return ThumbnailUtils.extractThumbnail(bitmap, 64, 64);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A reused view that shows another row by now keeps that row's icon.
            if (viewHolder.imageView.getTag() == rowItem) viewHolder.imageView.setImageBitmap(bitmap);
        }
    }
}
