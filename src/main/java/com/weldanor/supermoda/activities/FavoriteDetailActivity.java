/*
 * Shows one favorite product passed in the launching intent, with its image, name, price and store
 * logo, and lets the user buy, share or unmark it. onCreate reads the active currency, then the
 * product parcel and list position, then wires the views, and only then fills them, because the
 * buttons and checkbox read productDetails. Toggling the checkbox writes to the favorites database
 * and updates the product's in-memory flag. On back, the activity compares that flag with the
 * value it started with and returns RESULT_OK, carrying the new flag and the list position, only
 * if the flag changed.
 */
package com.weldanor.supermoda.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;
import com.weldanor.supermoda.R;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.helpers.SupermodaSQLiteHelper;
import com.weldanor.supermoda.model.SearchResult;
import com.weldanor.supermoda.util.PriceFormat;
import com.weldanor.supermoda.util.URLEncode;

import java.util.HashMap;
import java.util.Map;

public class FavoriteDetailActivity extends ActionBarActivity 
{
	//Share button
	private Button shareButton;

	//Buy button
	private Button buyButton;

	private ImageView imageProduct;
	private TextView textName;
	private TextView textPrice;
	private ImageView productStoreImage;

	/**
	 * Favorite flag as received in the intent; onBackPressed compares against it to decide whether
	 * the caller needs a result.
	 */
	private boolean initialStateFavorite;
	/**
	 * Position of this product in the caller's list, sent back unchanged in the result intent.
	 */
	private int listPosition;
	private String currency;
	private SearchResult productDetails;

	//Checkbox Favorite
	private CheckBox checkFavorite;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		PreferencesHandler ph = PreferencesHandler.getInstance(this);
		currency = ph.getActiveCurrency();
		
		getProductDetails();
		initializeView();
		loadInfo();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case android.R.id.home:
			// Up navigation goes through onBackPressed so the favorite-changed result is set the
			// same way as with the back key.
			onBackPressed();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * Starts the Flurry session for this activity
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, getString(R.string.flurry_id));
	}

	/**
	 * Ends the activity in the Flurry platform
	 */
	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public void onBackPressed()
	{
		// Example: opened as a favorite (true), the user unchecks and then rechecks with a
		// successful save, so the flag ends true again, no change is reported and RESULT_CANCELED
		// is returned.
		if (initialStateFavorite != productDetails.getIsFavorite()) 
		{
			Intent returnIntent = new Intent();
			returnIntent.putExtra("isFavorite",productDetails.getIsFavorite());
			returnIntent.putExtra("listPosition",listPosition);
			setResult(RESULT_OK,returnIntent);  
			finish();
		} 
		else 
		{
			setResult(RESULT_CANCELED, null);
			finish();
		}
		
	}

	/**
	 * This method shows the name, price, product image and store image
	 * of the product.
	 */
	private void loadInfo() 
	{
		// The product image URL is passed through URLEncode before loading, while the store image
		// URL below is used as given.
		String imageLoad=URLEncode.encodingURL(productDetails.getImageUrl());
		
		textName.setText(formatName());
		textPrice.setText(PriceFormat.formatPrice(productDetails.getPrice(),currency));		
		
		// The product image shows a loading drawable meanwhile and a no-image drawable if loading
		// fails; the store logo request sets neither.
		Picasso.with(this)
		.load(imageLoad)
		.centerInside()
		.resizeDimen(R.dimen.result_image_width, R.dimen.result_image_height)
		.error(R.drawable.ic_without_image)
		.placeholder(R.drawable.progress_loading)
		.into(imageProduct);
		Picasso.with(this)
		.load(productDetails.getStoreImageUrl())
		.centerInside()
		.resizeDimen(R.dimen.product_store_image_width,R.dimen.product_store_image_height)
		.into(productStoreImage);	
	}	
	
	private String formatName()
	{
		// A null name yields an empty string instead of an exception, which getArticleParams also
		// relies on.
		String name="";
		try{
			name= productDetails.getName().toUpperCase();
		}catch(NullPointerException npe)
		{}
		return name;	
	}


	/**
	 * This method gets the object with the information of an item.
	 */
	private void getProductDetails() {

		Intent intent = getIntent();
		// The caller must supply a productDetails parcel and a listPosition int as extras; a
		// missing listPosition reads as 0.
		productDetails = intent.getExtras().getParcelable("productDetails");
		initialStateFavorite = productDetails.getIsFavorite();
		
		listPosition = intent.getExtras().getInt("listPosition");
	}
	
	/**
	 * This method initialize all the objects that compose the view  
	 * object.
	 */
	private void initializeView() 
	{
		imageProduct = (ImageView) findViewById(R.id.imageBigProduct);
		textName = (TextView) findViewById(R.id.textproduct);
		textPrice = (TextView) findViewById(R.id.tprice);
		productStoreImage = (ImageView)findViewById(R.id.product_store_image);
		
		configureBuyButton();
		configureShareButton();
		configureCheckFavorite();
	}

	private void configureCheckFavorite() {

		
		checkFavorite = (CheckBox)findViewById(R.id.product_favorite);
		checkFavorite.setChecked(productDetails.getIsFavorite());
		checkFavorite.setOnClickListener(favoriteClickListener());
	}
	
	private void configureShareButton() {
		
		shareButton = (Button) findViewById(R.id.shareButtonLayout);
		// Share and buy both need the product URL, so with an empty or null URL the button is
		// hidden but keeps its place in the layout and gets no listener.
		if(TextUtils.isEmpty(productDetails.getUrl())){
			shareButton.setVisibility(View.INVISIBLE);
		}
		else{
			shareButton.setOnClickListener(shareButtonClickListener());
		}
	}

	private void configureBuyButton() {

		buyButton = (Button) findViewById(R.id.buyButtonLayout);
		if(TextUtils.isEmpty(productDetails.getUrl())){
			buyButton.setVisibility(View.INVISIBLE);
		}
		else{
			buyButton.setOnClickListener(buyButtonClickListener());
		}
	}
		
	private View.OnClickListener favoriteClickListener() {
		return new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				CheckBox favorite = (CheckBox) v;
				
				// A new helper is created on each click, and the helper is passed as an argument
				// to its own save and delete methods.
				SupermodaSQLiteHelper supermodaSQLiteHelper = new SupermodaSQLiteHelper(FavoriteDetailActivity.this, null);
				
				if (favorite.isChecked()) 
				{
					// The in-memory flag turns on only if the save succeeded; on failure the
					// checkbox is cleared again.
					if (supermodaSQLiteHelper.saveFavorite(supermodaSQLiteHelper,productDetails)) 
					{
						Toast.makeText(
								FavoriteDetailActivity.this,
								getApplicationContext().getString(R.string.save_favorite),
								Toast.LENGTH_SHORT).show();
						productDetails.setIsFavorite(true);
					}
					else
					{
						favorite.setChecked(false);
					}
				} 
				else 
				{
					// Unchecking clears the in-memory flag once the delete call returns.
					supermodaSQLiteHelper.deleteFavorite(
							supermodaSQLiteHelper, productDetails.getId());
					productDetails.setIsFavorite(false);
				}

			}
		};
	}

	private View.OnClickListener buyButtonClickListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToBuyPage();
			}
		};
	}

	private View.OnClickListener shareButtonClickListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				goToShareProduct();				
			}
		};
	}
	
	/**
	 * This method sends the URL of the product to the system in order to share it with other applications  
	 */
	public void goToShareProduct()
	{	
		// Logs the share event with name, store and URL before opening the system chooser.
		FlurryAgent.logEvent("Ficha-Favorito-Share", getArticleParams());
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, productDetails.getUrl());
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
	}
	
	/**
	 * This method takes you to the page where you can buy the product
	 */
	public void goToBuyPage()
	{
		FlurryAgent.logEvent("Ficha-Favorito-Comprar", getArticleParams());
		
		// The stored product URL is opened with ACTION_VIEW, leaving the system to pick the app
		// that handles it.
		Uri uri = Uri.parse(productDetails.getUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
	}
	
	private Map<String, String> getArticleParams() {
		 
		// Builds the analytics parameters shared by the buy and share events.
		Map<String, String> articleParams = new HashMap<String, String>();
		
		articleParams.put("product_name", formatName());
		articleParams.put("product_store", productDetails.getStoreName());
		articleParams.put("product_url", productDetails.getUrl());
		return articleParams;
	}
}
