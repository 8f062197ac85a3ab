/*
 * Binds saved favorite products to favorite_item rows with the same ViewHolder recycling, choosing
 * one of two fill paths per row by its discontinued flag. An available product gets its price,
 * detail listeners, buy and share buttons and both images. A discontinued one gets an empty price,
 * a discontinued marker, hidden buttons, no store logo and an image passed through
 * GrayScaleTransformation. Listeners capture the row position and read favoriteItems only when
 * clicked, and the favorite checkbox saves to or deletes from SQLite and updates the row flag.
 * Tapping an available product starts FavoriteDetailActivity for a result returned to the hosting
 * FavoritesGridActivity.
 */
package com.weldanor.supermoda.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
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
import com.weldanor.supermoda.activities.FavoriteDetailActivity;
import com.weldanor.supermoda.activities.FavoritesGridActivity;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.helpers.SupermodaSQLiteHelper;
import com.weldanor.supermoda.model.SearchResult;
import com.weldanor.supermoda.util.GrayScaleTransformation;
import com.weldanor.supermoda.util.PriceFormat;
import com.weldanor.supermoda.util.URLEncode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FavoritesListViewAdapter extends ArrayAdapter<SearchResult>
{
	/**
	 * favoriteDetailListener casts this to FavoritesGridActivity, so the adapter must be created
	 * with that activity as context.
	 */
	private Context 		 context;
    /**
     * The same list given to the superclass; every listener indexes into it by the captured
     * position.
     */
    private List<SearchResult> favoriteItems;
    private final LayoutInflater mInflater;
    /**
     * Read once in the constructor; prices use the currency that was active when the adapter was
     * built.
     */
    private String               currency;

    public FavoritesListViewAdapter(Context context, int resourceId, List<SearchResult> items) 
    {
        super(context, resourceId, items);
        this.context 	    = context;
        favoriteItems 	    = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        PreferencesHandler prefHandler = PreferencesHandler.getInstance(context);
        currency = prefHandler.getActiveCurrency();
    }

    /*private view holder class*/
    private class ViewHolder 
    {
    	TextView 	productPrice; 
    	TextView 	productName; 
    	ImageView 	productImage;
    	CheckBox  	productFavorite;
    	ImageButton productShare;
    	ImageButton productGoToShop;
    	/**
    	 * The discontinued marker, made visible only on the discontinued path.
    	 */
    	ImageView   favDiscontinued;
    	ImageView	productStoreImage;
    }
   
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        ViewHolder holder = null;
        SearchResult rowItem;
 
        // A row is inflated only when no recycled view is offered; otherwise its tagged holder is
        // reused.
        if (convertView == null) 
        {
            convertView = mInflater.inflate(R.layout.favorite_item, parent, false);
            holder = setupViewHolder(convertView);
            convertView.setTag(holder);
        } 
        else 
        {
            holder = (ViewHolder) convertView.getTag();
        }
        
        rowItem = favoriteItems.get(position);
        String url_image = URLEncode.encodingURL(rowItem.getImageUrl());
        
        holder.productName.setText(formatName(rowItem));
        // The checked state and the favorite listener are set before branching, so both paths get
        // them on every bind.
        holder.productFavorite.setChecked(rowItem.getIsFavorite());
        holder.productFavorite.setOnClickListener(favoriteClickListener(position));
        
        // Both branches set the price text, the marker, the button and store logo visibility, and
        // the product image, because a recycled row may last have shown the other case.
        if (!rowItem.getIsDiscontinued())
        {
        	loadDataInHolderWhenProductContinued(position, holder, rowItem, url_image);
    	}
        else
    	{
    		loadDataInHolderWhenProductDiscontinued(holder, url_image);
    	}
        return convertView;
    }

	private void loadDataInHolderWhenProductContinued(int position, ViewHolder holder,
			SearchResult rowItem, String url_image)
	{
		holder.productPrice.setText(PriceFormat.formatPrice(rowItem.getPrice(), currency));
        // setOnClickListener also makes the view clickable again, undoing setClickable(false) left
        // by the discontinued path on a recycled row.
        holder.productImage.setOnClickListener(favoriteDetailListener(position));
        holder.productName.setOnClickListener(favoriteDetailListener(position));
        holder.favDiscontinued.setVisibility(View.INVISIBLE);
		
		// Buy and share appear only for a non-empty URL; INVISIBLE keeps their space in the
		// layout.
		if (!TextUtils.isEmpty(rowItem.getUrl()))
        {
        	holder.productGoToShop.setVisibility(View.VISIBLE);
        	setupBuyButton(holder.productGoToShop, position);
        	holder.productShare.setVisibility(View.VISIBLE);
        	setupShareButton(holder.productShare, position);
        }
		else
		{
			holder.productGoToShop.setVisibility(View.INVISIBLE);
			holder.productShare.setVisibility(View.INVISIBLE);
		}
        
        Picasso.with(context).load(url_image)
				 .centerInside().resizeDimen(R.dimen.result_image_width, R.dimen.result_image_height)
				 .error(R.drawable.ic_without_image)
		    	 .placeholder(R.drawable.progress_loading)
		    	 .into(holder.productImage);
		// Made visible again because the discontinued path hides it on rows that may be recycled
		// here.
		holder.productStoreImage.setVisibility(View.VISIBLE);
		Picasso.with(context).load(rowItem.getStoreImageUrl())
		.centerInside().resizeDimen(R.dimen.store_image_width, R.dimen.store_image_height)
		.into(holder.productStoreImage);
	}
    
    private void loadDataInHolderWhenProductDiscontinued(ViewHolder holder, String url_image)
    {
    	// The price is cleared rather than formatted, so a recycled row shows no stale price.
    	holder.productPrice.setText("");
    	// Turning off clickability on the image and name keeps a discontinued product from opening
    	// the detail screen.
    	holder.productImage.setClickable(false);
        holder.productName.setClickable(false);
        holder.favDiscontinued.setVisibility(View.VISIBLE);
    	holder.productShare.setVisibility(View.INVISIBLE);
    	holder.productGoToShop.setVisibility(View.INVISIBLE);
    	
    	// GrayScaleTransformation is the last Picasso step, applied after the resize, with the
    	// same placeholder and error drawables as the available path.
    	GrayScaleTransformation transformation = new GrayScaleTransformation();
    	Picasso.with(context).load(url_image)
    	.centerInside().resizeDimen(R.dimen.result_image_width, R.dimen.result_image_height)
    	.error(R.drawable.ic_without_image)
		.placeholder(R.drawable.progress_loading)
    	.transform(transformation)
    	.into(holder.productImage);
    	holder.productStoreImage.setVisibility(View.INVISIBLE);
    }
    
    private ViewHolder setupViewHolder (View convertView)
    {
    	ViewHolder holder = new ViewHolder();
    	// The price goes into fav_itemDescription and the name into fav_itemTitle.
    	holder.productPrice 	   = (TextView) convertView.findViewById(R.id.fav_itemDescription);
        holder.productName   	   = (TextView) convertView.findViewById(R.id.fav_itemTitle);
        holder.productImage 	   = (ImageView) convertView.findViewById(R.id.fav_itemImage);
        holder.productShare 	   = (ImageButton) convertView.findViewById(R.id.fav_shareButton);
        holder.productGoToShop 	   = (ImageButton) convertView.findViewById(R.id.fav_goToBuyButton);
        holder.productFavorite	   = (CheckBox) convertView.findViewById(R.id.fav_product_favorite);
        holder.favDiscontinued     = (ImageView) convertView.findViewById(R.id.fav_discontinued);
        holder.productStoreImage   = (ImageView) convertView.findViewById(R.id.fav_store_image);
    	return holder;
    }
    
    private View.OnClickListener favoriteDetailListener(final int listPosition)
	{		
		return new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				FlurryAgent.logEvent("Listado-Favorito-Apertura-Ficha", generateFlurryDefaultParams(listPosition));
				
				Intent intent = new Intent(context, FavoriteDetailActivity.class);
				// Only the tapped product is sent, cast to Parcelable, together with its position;
				// the result comes back under FAVORITE_DETAILS_REQUEST.
				intent.putExtra("productDetails", (Parcelable) favoriteItems.get(listPosition));
				intent.putExtra("listPosition", listPosition);

				((FavoritesGridActivity) context).startActivityForResult(intent, 
						FavoritesGridActivity.FAVORITE_DETAILS_REQUEST);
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
            	// The checkbox has already toggled, so isChecked is the newly requested state.
            	CheckBox favorite = (CheckBox) v;
            	SupermodaSQLiteHelper supermodaSQLiteHelper = new SupermodaSQLiteHelper(
                		context, null);
            	
            	if (favorite.isChecked())
            	{
            		// When saveFavorite returns false, nothing else happens: no toast, and the row
            		// flag keeps its old value.
            		if (supermodaSQLiteHelper.saveFavorite(supermodaSQLiteHelper, 
    						favoriteItems.get(listPosition)))
            		{
						Toast.makeText(context, context.getString(R.string.save_favorite),
								Toast.LENGTH_SHORT).show();
						
						favoriteItems.get(listPosition).setIsFavorite(true);
            		}						
            	}
            	else
            	{
            		// Unchecking deletes by the row's id and clears the flag in the shared list.
            		supermodaSQLiteHelper.deleteFavorite(supermodaSQLiteHelper, 
            				favoriteItems.get(listPosition).getId());
            		
            		favoriteItems.get(listPosition).setIsFavorite(false);
            	} 
            }
        };
    }
    
    /**
     * Upper-cases in the default locale; a null row or name yields an empty string through the
     * caught NullPointerException.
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
	 * Name, store name and URL of the row at listPosition, attached to every analytics event from
	 * this adapter.
	 */
	private Map<String, String> generateFlurryDefaultParams(int listPosition)
	{
		Map<String, String> flurryParams = new HashMap<String, String>();
		
		flurryParams.put("product_name", favoriteItems.get(listPosition).getName());
		flurryParams.put("product_store", favoriteItems.get(listPosition).getStoreName());
		flurryParams.put("product_url", favoriteItems.get(listPosition).getUrl());
		
		return flurryParams;
	}
	
	/**
	 * Sends the row URL as plain text through a chooser titled with send_to.
	 */
	private void setupShareButton(ImageButton productShare, final int listPosition)
	{
		productShare.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{					
				FlurryAgent.logEvent("Listado-Favorito-Share",
						generateFlurryDefaultParams(listPosition));
				
				Intent sendIntent = new Intent();
				sendIntent.setAction(Intent.ACTION_SEND);
				sendIntent.putExtra(Intent.EXTRA_TEXT, favoriteItems.get(listPosition).getUrl());
				sendIntent.setType("text/plain");
				context.startActivity(Intent.createChooser(sendIntent, 
						context.getResources().getText(R.string.send_to)));
			}
		});
	}
	
	/**
	 * Opens the row URL with ACTION_VIEW; only the available path wires this, and only for a
	 * non-empty URL.
	 */
	private void setupBuyButton(ImageButton productGoToShop, final int listPosition)
	{
		productGoToShop.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				FlurryAgent.logEvent("Listado-Favorito-Comprar",
						generateFlurryDefaultParams(listPosition));
				
				Uri uri = Uri.parse(favoriteItems.get(listPosition).getUrl()); 
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				context.startActivity(intent);
			}
		});
	}
}
