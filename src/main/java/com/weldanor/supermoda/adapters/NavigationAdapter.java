/*
 * Feeds a navigation menu from a mixed list of objects, choosing one of three row layouts by the
 * runtime type of each item. NavigationItem entries become icon-and-label rows, and
 * CollectionNavigationItem entries become rows whose icon is loaded through Picasso. Anything else
 * is a separator whose label is the item cast to String. getViewTypeCount and getItemViewType make
 * the list recycle a view only into a row of the same type, which getView relies on when it reuses
 * convertView without checking its layout.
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
import com.weldanor.supermoda.model.CollectionNavigationItem;
import com.weldanor.supermoda.model.NavigationItem;
import com.weldanor.supermoda.util.RoundCornerTransformation;

import java.util.List;

public class NavigationAdapter extends ArrayAdapter<Object>
{
	/**
	 * Must equal the number of distinct values getItemViewType returns: 0, 1 and 2.
	 */
	private static final int ITEM_VIEW_TYPE_COUNT = 3;
	public static final int ITEM_VIEW_TYPE_MENUITEM = 0;
	public static final int ITEM_VIEW_TYPE_SEPARATOR = 1;
	public static final int ITEM_VIEW_TYPE_COLLECTIONITEM = 2;
	
	/**
	 * The superclass was given no items; getCount and getItem are overridden to serve this list
	 * instead.
	 */
	private List<Object> menuItems;
	
	public NavigationAdapter(Context context, List<Object> objects)
	{
		super(context, 0);
		menuItems = objects;
	}
	
	@Override
	public int getCount() 
	{
		return menuItems.size();
	}
	
	@Override
	public Object getItem(int position) 
	{
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		// The id is just the position, so it changes whenever the list is reordered.
		return position;
	}
	
	@Override
	public int getViewTypeCount() 
	{
		return ITEM_VIEW_TYPE_COUNT;
	}
	
	@Override
	public int getItemViewType(int position) 
	{
		int itemViewType = 0;
		
		// Any item that is neither navigation type falls through to separator, and getView then
		// casts it to String, so separators must be Strings.
		if (menuItems.get(position) instanceof NavigationItem)
		{
			itemViewType = ITEM_VIEW_TYPE_MENUITEM;
		}
		else if (menuItems.get(position) instanceof CollectionNavigationItem)
		{
			itemViewType = ITEM_VIEW_TYPE_COLLECTIONITEM;
		}
		else
		{
			itemViewType = ITEM_VIEW_TYPE_SEPARATOR;
		}

		return itemViewType;
	}
	
	@Override
	public boolean isEnabled(int position) 
	{
		// Separators report disabled, so the list does not let them be clicked or selected.
		return getItemViewType(position) != ITEM_VIEW_TYPE_SEPARATOR;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{	
		int type = getItemViewType(position);
		
		if (convertView == null)
		{
			// The layout is chosen by view type and inflated only when no recycled view is
			// offered; a recycled view already has the matching layout.
			int layout = 0;
			
			if (type == ITEM_VIEW_TYPE_SEPARATOR)
			{
				layout = R.layout.navigation_menu_separator;
			}
			else if (type == ITEM_VIEW_TYPE_COLLECTIONITEM)
			{
				layout = R.layout.navigation_menu_collection_item;
			}
			else
			{
				layout = R.layout.navigation_menu_element;
			}
			convertView = LayoutInflater.from(getContext()).inflate(layout, parent, false);
		}
		
		if (type == ITEM_VIEW_TYPE_SEPARATOR)
		{
			TextView label = (TextView) convertView.findViewById(R.id.navigation_menu_label);
			label.setText((String)getItem(position));
		}
		else if (type == ITEM_VIEW_TYPE_MENUITEM)
		{
			// Menu items take their icon from a drawable resource id, set synchronously.
			NavigationItem item = (NavigationItem) getItem(position);
		
			ImageView icon = (ImageView) convertView.findViewById(R.id.navigation_menu_icon);
			icon.setImageResource(item.getIcon());
			
			TextView label = (TextView) convertView.findViewById(R.id.navigation_menu_label);
			label.setText(item.getTag());
		}
		else
		{
			CollectionNavigationItem item = (CollectionNavigationItem) getItem(position);
			
			ImageView image = (ImageView) convertView.findViewById(R.id.navigation_menu_icon);
			// A new RoundCornerTransformation is applied to each collection icon after it is
			// scaled inside the navigation item dimensions.
			RoundCornerTransformation transformation = new RoundCornerTransformation();
			Picasso.with(getContext()).load(item.getIcon())
	    	.centerInside().resizeDimen(R.dimen.icon_collection_navigation_item_width,
	    			R.dimen.icon_collection_navigation_item_height)
	    	.transform(transformation)
			.into(image);
			
			TextView label = (TextView) convertView.findViewById(R.id.navigation_menu_label);
			label.setText(item.getTag());
			// The label is marked selected on every bind.
			label.setSelected(true);
		}
		
		return convertView;
	}

}
