/*
 * Renders a spinner list of Gender or Category objects, inflating a new row for both the closed
 * spinner and the drop-down and writing the element's name into its text view. The type of every
 * row is decided from the class of the first list entry, so the list must not be empty and must
 * hold only one of the two types, or the cast fails with a ClassCastException.
 */
package com.weldanor.supermoda.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldanor.supermoda.R;
import com.weldanor.supermoda.model.Category;
import com.weldanor.supermoda.model.Gender;

import java.util.List;

/**
 * Adapter for use with the spinner in the search menu to select categories or genders.
 */
public class SearchSpinnerAdapter extends ArrayAdapter<Object> {

    private List<Object> listOfElements;

    /**
     * The objects argument is cast to a raw List both for the superclass and for the lookup list,
     * so passing anything other than a List fails here at construction.
     */
    public SearchSpinnerAdapter(Context ctx, int txtViewResourceId, Object objects) {
        super(ctx, txtViewResourceId, (List) objects);
        listOfElements = (List) objects;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, parent);
    }

    /**
     * convertView is ignored, so a new row is inflated on every call for both the closed view and
     * the drop-down.
     */
    public View getCustomView(int position, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mySpinner = inflater.inflate(R.layout.spinner_rows_text, parent, false);

        String text;
        // Only the first element's class name is compared with Gender; any other type is cast to
        // Category.
        if (listOfElements.get(0).getClass().getName().equals(Gender.class.getName())) {
            text = ((Gender) listOfElements.get(position)).getName();
        } else {
            text = ((Category) listOfElements.get(position)).getName();
        }

        TextView textMainSeen = (TextView) mySpinner.findViewById(R.id.text_main_seen);
        textMainSeen.setText(text);

        return mySpinner;
    }
}
