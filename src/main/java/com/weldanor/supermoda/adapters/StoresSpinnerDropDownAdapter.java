/*
 * Drives a multi-select store drop-down where position 0 is an "all stores" option and the other
 * positions are single stores. One boolean per store in checkedStore records the selection;
 * getView binds each recycled row to its flag and sends clicks on either the checkbox or the whole
 * row to toggleStore, which keeps the "all" flag and the single-store flags consistent and counts
 * the checked stores. Callers read the result with getCheckedStore and reset it with
 * uncheckAllStores.
 */
package com.weldanor.supermoda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.weldanor.supermoda.R;
import com.weldanor.supermoda.model.Store;

import java.util.List;

/**
 * Adapter for use with the spinner in the search menu to select an exact store or more.
 */
public class StoresSpinnerDropDownAdapter extends ArrayAdapter<Store> {

    private final LayoutInflater mInflater;
    private List<Store> listOfStores;
    /**
     * Parallel to listOfStores; index 0 is the "all stores" flag and is true exactly when no
     * single store is chosen.
     */
    private boolean[] checkedStore;
    /**
     * Counts checked single stores; toggleStore uses it to spot when the last one is being
     * unchecked.
     */
    private int countSelectedItems = 0;

    public StoresSpinnerDropDownAdapter(Context ctx, int txtViewResourceId, List<Store> storeList) {
        super(ctx, txtViewResourceId, storeList);
        this.listOfStores = storeList;
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initCheckedStore();
    }

    private void initCheckedStore() {
        checkedStore = new boolean[listOfStores.size()];
        // Starts with only "all stores" checked; an empty store list makes this write throw
        // ArrayIndexOutOfBoundsException.
        checkedStore[0] = true;
        setToFalseAllStores();
    }

    private void setToFalseAllStores() {
        // The loop starts at 1 so the "all stores" flag at index 0 keeps whatever the caller set.
        for (int i = 1; i < checkedStore.length; i++) {
            checkedStore[i] = false;
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled row already carries its ViewHolder in its tag, so findViewById runs only when
        // a row is first inflated.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.stores_spinner_rows_dropdown, parent, false);
            holder = setupViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Picasso.with(getContext())
                .load(listOfStores.get(position).getImageUrl())
                .centerInside()
                .resizeDimen(R.dimen.spinner_image_width, R.dimen.spinner_image_height)
                .into(holder.imageStore);
        holder.textStore.setText(listOfStores.get(position).getName());
        holder.checkboxStore.setChecked(checkedStore[position]);

        // Listeners are set again on each bind because a recycled row may now stand for a
        // different position.
        holder.checkboxStore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleStore((CheckBox) v, position);
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // v is the row itself, whose tag holds the ViewHolder, so its checkbox is toggled
                // exactly as if it had been clicked.
                ViewHolder holder = (ViewHolder) v.getTag();
                toggleStore(holder.checkboxStore, position);
            }
        });

        return convertView;
    }

    /**
     * The flag is flipped first, then the case is chosen from the new value. Example: check stores
     * 2 and 5 (count 2, "all" cleared), uncheck 5 (third case, count 1), uncheck 2 (count is 1, so
     * the last case runs) and "all" is checked again. Unchecking "all" also falls into the last
     * case and turns it straight back on, so the selection is never empty.
     */
    private void toggleStore(CheckBox v, int position) {
        checkedStore[position] = !checkedStore[position];
        v.setChecked(checkedStore[position]);
        if (position == 0 && checkedStore[position]) {
            setToFalseAllStores();
            countSelectedItems = 0;
            notifyDataSetChanged();

        } else if (position != 0 && checkedStore[position]) {
            checkedStore[0] = false;
            countSelectedItems++;
            notifyDataSetChanged();

        } else if (position != 0 && countSelectedItems > 1) {
            // Only this row's checkbox changed and v.setChecked already updated it, so no full
            // redraw is needed.
            countSelectedItems--;

        } else {
            countSelectedItems = 0;
            checkedStore[0] = true;
            notifyDataSetChanged();
        }
    }

    private StoresSpinnerDropDownAdapter.ViewHolder setupViewHolder(View convertView) {
        StoresSpinnerDropDownAdapter.ViewHolder holder = new ViewHolder();
        holder.imageStore = (ImageView) convertView.findViewById(R.id.imageStore);
        holder.textStore = (TextView) convertView.findViewById(R.id.textStore);
        holder.checkboxStore = (CheckBox) convertView.findViewById(R.id.checkboxStore);
        return holder;
    }

    public String getImageUrlStore(int position) {
        return listOfStores.get(position).getImageUrl();
    }

    public String getNameStore(int position) {
        return listOfStores.get(position).getName();
    }

    public boolean[] getCheckedStore() {
        // Returns the adapter's own array, so changes by the caller alter the selection; the
        // one-element fallback reports only "all stores".
        return checkedStore != null ? checkedStore : new boolean[]{true};
    }

    /**
     * Leaves the same state as the constructor and redraws visible rows; it is only valid for a
     * non-empty store list.
     */
    public void uncheckAllStores() {
        checkedStore[0] = true;     // check all stores option.
        setToFalseAllStores();
        countSelectedItems = 0;
        notifyDataSetChanged();
    }

    private class ViewHolder {
        CheckBox checkboxStore;
        ImageView imageStore;
        TextView textStore;
    }

}
