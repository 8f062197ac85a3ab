/*
 * Shows the chosen store in the closed spinner as a row with the store's name and an image loaded
 * by Picasso, reading both from two parallel arrays by position. Only getView is overridden, so
 * drop-down rows come from ArrayAdapter's default handling with txtViewResourceId.
 */
package com.weldanor.supermoda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.weldanor.supermoda.R;

/**
 * Adapter for use with the spinner in the search menu to select an exact store.
 */
public class StoresSpinnerAdapter extends ArrayAdapter<String> {

    private final LayoutInflater mInflater;
    private String[] imageUrlStore;
    private String[] nameStore;

    public StoresSpinnerAdapter(Context ctx, int txtViewResourceId, String[] imageUrlStore, String[] nameStore) {
        // The item count comes from imageUrlStore, so nameStore needs at least as many entries or
        // getView throws ArrayIndexOutOfBoundsException for the extra positions.
        super(ctx, txtViewResourceId, imageUrlStore);
        this.imageUrlStore = imageUrlStore;
        this.nameStore = nameStore;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on each call; convertView is not reused.
        View row = mInflater.inflate(R.layout.spinner_rows_image, parent, false);

        TextView storeName = (TextView) row.findViewById(R.id.textStore);
        ImageView storeImage = (ImageView) row.findViewById(R.id.imageStore);
        storeName.setText(nameStore[position]);
        // Picasso loads the image asynchronously and scales it to fit inside the
        // spinner_image_width by spinner_image_height dimension resources.
        Picasso.with(getContext())
                .load(imageUrlStore[position])
                .centerInside()
                .resizeDimen(R.dimen.spinner_image_width, R.dimen.spinner_image_height)
                .into(storeImage);

        return row;
    }

}
