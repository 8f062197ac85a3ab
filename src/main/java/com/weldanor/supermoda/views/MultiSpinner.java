package com.weldanor.supermoda.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.Spinner;

import com.weldanor.supermoda.R;
import com.weldanor.supermoda.adapters.StoresSpinnerAdapter;
import com.weldanor.supermoda.adapters.StoresSpinnerDropDownAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A spinner to pick several stores: a click opens the stores picker, and closing it shows the
 * picked stores in the closed spinner and tells the listener.
 */
public class MultiSpinner extends Spinner {

    private StoresSpinnerDropDownAdapter storesAdapter;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMultiSpinnerListener(MultiSpinnerListener listener) {
        this.listener = listener;
    }

    /**
     * An overload, not Spinner's setAdapter: the base spinner never gets this adapter, only the
     * one-row summary.
     */
    public void setAdapter(StoresSpinnerDropDownAdapter adapter) {
        storesAdapter = adapter;
        showSelectedStores();
    }

    /**
     * Needs setAdapter first; the flags belong to the adapter and are indexed like its stores.
     */
    public boolean[] getSelectedItems() {
        return storesAdapter.getCheckedStore();
    }

    /**
     * Until the stores are loaded there is nothing to pick.
     */
    @Override
    public boolean performClick() {
        if (storesAdapter == null) {
            return false;
        }
        // Accept has no handler of its own: it only closes the dialog, and every way of closing
        // runs the dismiss listener below.
        new AlertDialog.Builder(getContext())
                .setAdapter(storesAdapter, null)
                .setPositiveButton(R.string.button_accept, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showSelectedStores();
                        if (listener != null) {
                            listener.onMultiSpinnerClosed();
                        }
                    }
                })
                .show();
        return true;
    }

    /**
     * The closed spinner shows one row: the first picked store's logo and every picked name.
     */
    private void showSelectedStores() {
        boolean[] checked = storesAdapter.getCheckedStore();
        String image = null;
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) {
                // Keeps the first picked store's logo.
                image = image == null ? storesAdapter.getImageUrlStore(i) : image;
                names.add(storesAdapter.getNameStore(i));
            }
        }
        // With nothing picked the row has a null image and an empty name.
        super.setAdapter(new StoresSpinnerAdapter(getContext(), R.layout.spinner_rows_image,
                new String[]{image}, new String[]{TextUtils.join(", ", names)}));
    }

    public interface MultiSpinnerListener {
        void onMultiSpinnerClosed();
    }
}
