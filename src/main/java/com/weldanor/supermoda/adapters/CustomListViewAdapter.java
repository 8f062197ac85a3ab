/*
 * Binds SearchResult rows to list_item views for a product results list, reusing each row's child
 * views through a ViewHolder stored as the view's tag. getView fills the name, price, favorite
 * state and images, then attaches click listeners. Each listener captures the row position and
 * reads rowItems only when clicked, so this list, shared with the ArrayAdapter superclass, is the
 * state they all depend on. Tapping the image or name opens ProductDetailActivity with the whole
 * list. The buy and share buttons hand the row URL to other apps, and the favorite checkbox writes
 * to SQLite and updates the row's favorite flag.
 */
package com.weldanor.supermoda.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;
import com.weldanor.supermoda.R;
import com.weldanor.supermoda.activities.MainActivity;
import com.weldanor.supermoda.activities.ProductDetailActivity;
import com.weldanor.supermoda.activities.SearchProductResultsGridActivity;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.helpers.SupermodaSQLiteHelper;
import com.weldanor.supermoda.model.SearchResult;
import com.weldanor.supermoda.util.PriceFormat;
import com.weldanor.supermoda.util.URLEncode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomListViewAdapter extends ArrayAdapter<SearchResult>
{
	private static final String TAG = CustomListViewAdapter.class.getSimpleName();
	
    /**
     * Needed by Picasso, toasts and intents; productDetailListener also casts it to the hosting
     * activity.
     */
    private Context 		 context;
    /**
     * The same list given to the superclass; listeners look items up by position, so they see flag
     * changes made after binding.
     */
    private List<SearchResult> rowItems;
    /**
     * Passed on unchanged to ProductDetailActivity as the filterQuery extra; countProducts on the
     * next line goes the same way.
     */
    private String  	 	 filterQuery;
    private int		 		 countProducts;
    private final LayoutInflater mInflater;
    /**
     * Read once in the constructor, so a currency change in preferences only shows in an adapter
     * created afterwards.
     */
    private String 			 currency;

    public CustomListViewAdapter(Context context, int resourceId, List<SearchResult> rowItems, 
    		String filterQuery, int countProducts) 
    {
        super(context, resourceId, rowItems);
        this.context 	 	= context;
        this.rowItems 	    = rowItems;
        this.filterQuery    = filterQuery;
        this.countProducts  = countProducts;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PreferencesHandler prefHandler = PreferencesHandler.getInstance(context);
        currency = prefHandler.getActiveCurrency();
    }

    /*private view holder class*/
    private class ViewHolder 
    {
    	/**
    	 * Child views found once per inflated row by setupViewHolder, so recycled rows skip
    	 * findViewById.
    	 */
    	TextView 	productPrice; 
    	TextView 	productName; 
    	ImageView 	productImage;
    	CheckBox  	productFavorite;
    	ImageButton productShare;
    	ImageButton productGoToShop;
    	ImageView	productStoreImage;
    }
   
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        ViewHolder holder = null;
        SearchResult rowItem;
 
        // A row is inflated and given a holder tag only when no recycled view is offered;
        // otherwise the holder from that view's first inflation is reused.
        if (convertView == null) 
        {
            convertView = mInflater.inflate(R.layout.list_item, parent, false);
            holder = setupViewHolder(convertView);
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        rowItem = rowItems.get(position);
        // Only the product image URL is encoded before loading; the store logo URL below is passed
        // to Picasso as is.
        String url_image = URLEncode.encodingURL(rowItem.getImageUrl());
        
        holder.productName.setText(formatName(rowItem));
        holder.productPrice.setText(PriceFormat.formatPrice(rowItem.getPrice(), currency));
        holder.productFavorite.setChecked(rowItem.getIsFavorite());
        // Listeners are set again on every bind because a recycled view still carries those of the
        // row it showed before. setChecked only sets the state and does not fire the click
        // listener.
        holder.productFavorite.setOnClickListener(favoriteClickListener(position));
        holder.productImage.setOnClickListener(productDetailListener(position));
        holder.productName.setOnClickListener(productDetailListener(position));
        
        // Buy and share appear only for a non-empty URL. INVISIBLE keeps their layout space, so
        // every row keeps the same shape.
        if (!TextUtils.isEmpty(rowItem.getUrl()))
        {
        	setupBuyButton(holder.productGoToShop, position);
        	holder.productGoToShop.setVisibility(View.VISIBLE);
        	setupShareButton(holder.productShare, position);
        	holder.productShare.setVisibility(View.VISIBLE);
        }
		else
		{
			holder.productGoToShop.setVisibility(View.INVISIBLE);
			holder.productShare.setVisibility(View.INVISIBLE);
		}
        
        // Shows progress_loading while loading and ic_without_image if loading fails, scaled
        // inside the result_image dimensions.
        Picasso.with(context).load(url_image)
				 .centerInside().resizeDimen(R.dimen.result_image_width, R.dimen.result_image_height)
				 .error(R.drawable.ic_without_image)
		    	 .placeholder(R.drawable.progress_loading)
		    	 .into(holder.productImage);
		
		// The store logo has no placeholder or error drawable, so nothing is shown while it loads
		// or if it fails.
		Picasso.with(context).load(rowItem.getStoreImageUrl())
		 .centerInside().resizeDimen(R.dimen.store_image_width, R.dimen.store_image_height)
		 .into(holder.productStoreImage);
        
        return convertView;
    }
    
    private ViewHolder setupViewHolder (View convertView)
    {
    	ViewHolder holder = new ViewHolder();
    	// The price goes into the view with id itemDescription and the name into itemTitle.
    	holder.productPrice		  = (TextView) convertView.findViewById(R.id.itemDescription);
        holder.productName 		  = (TextView) convertView.findViewById(R.id.itemTitle);
        holder.productImage 	  = (ImageView) convertView.findViewById(R.id.itemImage);
        holder.productShare 	  = (ImageButton) convertView.findViewById(R.id.shareButton);
        holder.productGoToShop 	  = (ImageButton) convertView.findViewById(R.id.goToBuyButton);
        holder.productFavorite	  = (CheckBox) convertView.findViewById(R.id.grid_product_favorite);
        holder.productStoreImage  = (ImageView) convertView.findViewById(R.id.store_image);
    	return holder;
    }
    
    private View.OnClickListener productDetailListener(final int listPosition)
	{
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FlurryAgent.logEvent("Listado-Apertura-Ficha", generateFlurryDefaultParams(listPosition));
				
				Intent intent = new Intent(context, ProductDetailActivity.class);
				intent.putExtra("listPosition", listPosition);
				// The cast requires the constructor's list to be an ArrayList. The detail screen
				// receives the whole list together with the tapped index.
				intent.putParcelableArrayListExtra("productsList", (ArrayList<SearchResult>) rowItems);
				intent.putExtra("filterQuery", filterQuery);
				intent.putExtra("countProducts", countProducts);
				
				// The request code depends on the host. A SearchProductResultsGridActivity gets
				// PRODUCT_DETAILS_REQUEST; any other context is cast to MainActivity and gets
				// PROMOTED_DETAILS_REQUEST. The adapter must therefore be created with one of
				// these two activities.
				if (context instanceof SearchProductResultsGridActivity)
				{
					((SearchProductResultsGridActivity) context).startActivityForResult(intent,
							SearchProductResultsGridActivity.PRODUCT_DETAILS_REQUEST);
					Log.i(TAG, "Starting from SearchActivity -> " 
							+ context.getClass().getSimpleName());
				}
				else
				{
					((MainActivity) context).startActivityForResult(intent,
							MainActivity.PROMOTED_DETAILS_REQUEST);
					Log.i(TAG, "Starting from MainActivity -> " 
							+ context.getClass().getSimpleName());
				}
			}
		};
	}
    
    private View.OnClickListener favoriteClickListener(final int listPosition)
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// The checkbox has already toggled when onClick runs, so isChecked gives the state
            	// the user has just chosen.
            	CheckBox favorite = (CheckBox) v;
            	SupermodaSQLiteHelper supermodaSQLiteHelper = new SupermodaSQLiteHelper(
                		context, null);
            	
            	if (favorite.isChecked())
            	{
            		// The item is marked favorite only when the save reports success; on failure
            		// the checkbox is cleared again.
            		if (supermodaSQLiteHelper.saveFavorite(supermodaSQLiteHelper, 
    						rowItems.get(listPosition)))
            		{
                		Toast.makeText(context, context.getString(R.string.save_favorite), 
                				Toast.LENGTH_SHORT).show();
                		
						rowItems.get(listPosition).setIsFavorite(true);
						
						FlurryAgent.logEvent("Producto-Marcado-Favorito",
								generateFlurryDefaultParams(listPosition));
            		}
            		else
            		{
            			// A failed save clears the checkbox again and leaves the row flag, the
            			// toast and the analytics event untouched.
            			favorite.setChecked(false);
            		}
            	}
            	else
            	{
            		// Unchecking deletes the stored favorite by the row's id and clears the row
            		// flag, so a later rebind of this row shows it unchecked.
            		supermodaSQLiteHelper.deleteFavorite(supermodaSQLiteHelper, rowItems.get(listPosition).getId());
    						
            		rowItems.get(listPosition).setIsFavorite(false);
            	} 
            }
        };
    }
    
    /**
     * Returns the name upper-cased in the default locale. If the row or its name is null, the
     * NullPointerException is swallowed and an empty string is returned.
     */
    private String formatName(SearchResult rowItem)
	{
		String auxName = "";				
		try
		{
			auxName = rowItem.getName().toUpperCase();
		}
		catch(NullPointerException e)
		{
			
		}
		return auxName;
	}
    
	/**
	 * Builds the parameters shared by every analytics event here: the name, store name and URL of
	 * the row at listPosition, read when the event fires.
	 */
	private Map<String, String> generateFlurryDefaultParams(int listPosition)
	{
		Map<String, String> articleParams = new HashMap<String, String>();
		
		articleParams.put("product_name", rowItems.get(listPosition).getName());
		articleParams.put("product_store", rowItems.get(listPosition).getStoreName());
		articleParams.put("product_url", rowItems.get(listPosition).getUrl());
		
		return articleParams;
	}
	
	/**
	 * Shares the row URL as plain text through a system chooser titled with the send_to string.
	 */
	private void setupShareButton(ImageButton productShare, final int listPosition)
	{
		productShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				FlurryAgent.logEvent("Listado-Producto-Share",
						generateFlurryDefaultParams(listPosition));
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, rowItems.get(listPosition).getUrl());
				sendIntent.setType("text/plain");
				context.startActivity(Intent.createChooser(sendIntent, 
						context.getResources().getText(R.string.send_to)));
			}
		});
	}
	
	/**
	 * Opens the row URL with ACTION_VIEW. getView wires this button only when the URL is
	 * non-empty, so parse gets a non-empty string.
	 */
	private void setupBuyButton(ImageButton productGoToShop, final int listPosition)
	{
		productGoToShop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				FlurryAgent.logEvent("Listado-Producto-Comprar",
						generateFlurryDefaultParams(listPosition));
				
				Uri uri = Uri.parse(rowItems.get(listPosition).getUrl()); 
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
		});
	}
}
