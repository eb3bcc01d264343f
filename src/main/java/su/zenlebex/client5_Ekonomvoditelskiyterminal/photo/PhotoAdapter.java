/*
 * Feeds a grid with the report's photos, held in a list of PhotoItem. Every change to the list, or
 * to an item's progress text, calls notifyDataSetChanged, and getView redraws the scaled image and
 * shows or hides the progress overlay.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.photo;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;

/**
 * Снимки отчёта в сетке, с ходом сохранения и отправки поверх снимка.
 */
public class PhotoAdapter extends BaseAdapter {
    private final Context context;
    private final List<PhotoItem> items = new ArrayList<PhotoItem>();

    public PhotoAdapter(Context context) {
        this.context = context;
    }

    public List<PhotoItem> getItems() {
        return items;
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * @param force добавить и файл, которого ещё нет на диске (восстановление состояния)
     */
    public void add(PhotoItem item, boolean force) {
        // Without force, an item whose file is not on disk is dropped without notice.
        if (!force && !item.file.exists()) return;
        items.add(item);
        notifyDataSetChanged();
    }

    public void replace(PhotoItem item, int position) {
        items.set(position, item);
        notifyDataSetChanged();
    }

    public void showProgress(int position) {
        setProgressText(position, "…");
    }

    public void hideProgress(int position) {
        setProgressText(position, null);
    }

    public void setProgressText(int position, String text) {
        // Positions outside the list are ignored instead of throwing; a null text hides the
        // overlay in getView.
        if (position < 0 || position >= items.size()) return;
        items.get(position).progress = text;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public PhotoItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused, so both the image and the overlay are set every time to clear
        // what the previous item left.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.photo_item, parent, false);
        PhotoItem item = items.get(position);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at one eighth of the width and height, so a 4000×3000 photo becomes 500×375. If
        // the file cannot be decoded, the bitmap is null and the cell shows no image.
        options.inSampleSize = 8;
        ((ImageView) view.findViewById(R.id.photo_item_image))
                .setImageBitmap(BitmapFactory.decodeFile(item.file.getAbsolutePath(), options));
        TextView progress = view.findViewById(R.id.photo_item_progress);
        progress.setText(item.progress);
        progress.setVisibility(item.progress == null ? View.GONE : View.VISIBLE);
        return view;
    }
}
