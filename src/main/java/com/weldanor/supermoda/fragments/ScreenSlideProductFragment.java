/*
 * Shows one product's details inside a sliding page. create packs the position, product and
 * currency into the arguments, onCreate unpacks them and reads the web-preload preference, and
 * onCreateView uses that preference to pick one of two layouts, then binds the views and fills
 * them. With preload on, the layout holds a hidden WebView panel: startLoadingProductInWebLayout
 * fills it once, the buy button slides it into view, and the host activity can query it, close it
 * or go to the browser instead through the public methods. With preload off, buying opens the
 * product URL in another app. Favorite clicks go to the host through
 * OnFragmentInteractionListener, and the buy, share and browser actions are logged as analytics
 * events with the same product parameters.
 */
package com.weldanor.supermoda.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;
import com.weldanor.supermoda.R;
import com.weldanor.supermoda.handlers.PreferencesHandler;
import com.weldanor.supermoda.model.SearchResult;
import com.weldanor.supermoda.util.PriceFormat;
import com.weldanor.supermoda.util.URLEncode;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.util.HashMap;
import java.util.Map;

/**
 * Handles most of the responsibility of showing product details
 */
public class ScreenSlideProductFragment extends Fragment {

    /**
     * View references are bound by initializeView on each onCreateView, before loadInfo writes
     * into them.
     */
    private ImageView imageProduct;
    private TextView textName;
    private TextView textPrice;
    private ImageView productStoreImage;
    private CheckBox checkFavorite;
    private Button buyButton;
    private Button shareButton;
    /**
     * The web panel, its WebView and its progress bar are only bound when preload is active, so
     * otherwise they stay null.
     */
    private RelativeLayout webLayout;
    private WebView webProduct;
    /**
     * Set once startLoadingProductInWebLayout has started a load, so later calls do not reload the
     * page.
     */
    private boolean isProductWebLoad = false;
    private SmoothProgressBar progressBar;

    /**
     * Index of this product in the host's result list, handed back in the favorite callback so the
     * host can find the item.
     */
    private int position;
    private SearchResult product;
    private String currency;
    /**
     * Read once in onCreate; it chooses the layout, whether the web panel is bound, and what the
     * buy button does.
     */
    private boolean isPreloadWebProductActivated;

    private OnFragmentInteractionListener mListener;

    /**
     * An empty public constructor lets the framework recreate the fragment, and its state then
     * comes back from the arguments bundle rather than from constructor parameters.
     */
    public ScreenSlideProductFragment() {}

    /**
     * Factory method to create a new fragment
     *
     * @param position the position of the item in the data set of results
     * @param product the product to be shown
     * @param currency the currency to be used to format the price
     * @return a fragment to show the {@link SearchResult} involved
     */
    public static ScreenSlideProductFragment create(int position, SearchResult product, String currency) {
        ScreenSlideProductFragment fragment = new ScreenSlideProductFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putParcelable("product", product);
        args.putString("currency", currency);
        // The arguments survive fragment recreation, which is why the values travel in the bundle
        // rather than being set straight into fields.
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt("position");
            product = getArguments().getParcelable("product");
            currency = getArguments().getString("currency");

            // The preference defaults to true when it was never saved, so preload is on unless the
            // user turned it off.
            isPreloadWebProductActivated
                    = PreferencesHandler.getInstance(getActivity()).getPreloadWebProduct();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView;

        // This relies on onCreate having run, since the flag decides which layout is inflated, and
        // only one of the two layouts contains the web panel.
        if (isPreloadWebProductActivated)
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_product_detail, container, false);
        else
            rootView = (ViewGroup) inflater.inflate(R.layout.fragment_product_detail_without_preload_web, container, false);

        // Views are bound before loadInfo because loadInfo writes straight into those fields.
        rootView = initializeView(rootView);
        loadInfo();

        return rootView;
    }

    /**
     * Fills in the name, price, product image and store logo, then sets up the buttons and the
     * favorite box from the product's URL and favorite flag.
     */
    private void loadInfo() {
        //Reduce in number the codification of spaces and others special characters in Url
        String imageLoad = URLEncode.encodingURL(product.getImageUrl());

        //Fill Information View
        textName.setText(formatName());
        // The price is formatted with the currency that was passed to create.
        textPrice.setText(PriceFormat.formatPrice(product.getPrice(), currency));
        // Picasso loads asynchronously. The placeholder shows until the image arrives and the
        // fallback drawable shows if the load fails, while centerInside scales the picture to fit
        // the dimension resources and keeps its aspect ratio.
        Picasso.with(getActivity())
                .load(imageLoad)
                .centerInside()
                .resizeDimen(R.dimen.result_image_width, R.dimen.result_image_height)
                .error(R.drawable.ic_without_image)
                .placeholder(R.drawable.progress_loading)
                .into(imageProduct);

        // The store logo has no placeholder or error image, so its view stays empty until the load
        // succeeds, or for good if it fails.
        Picasso.with(getActivity())
                .load(product.getStoreImageUrl())
                .centerInside()
                .resizeDimen(R.dimen.product_store_image_width, R.dimen.product_store_image_height)
                .into(productStoreImage);

        //Configure de buttons
        configureBuyButton();
        configureShareButton();
        configureCheckFavorite();
    }

    /**
     * Starts loading the url in the Webview, only once and only when preloading is activated
     */
    public void startLoadingProductInWebLayout() {
        // The preload check also matters because webProduct is only bound when preload is active.
        if (!isProductWebLoad && isPreloadWebProductActivated) {
            webProduct.loadUrl(product.getUrl());
            isProductWebLoad = true;
        }
    }

    /**
     * Upper-cases the name using the default locale; if the name is null, the caught exception
     * leaves the empty string as the result.
     */
    private String formatName() {
        String name = "";
        try {
            name = product.getName().toUpperCase();
        } catch (NullPointerException e) {}

        return name;
    }

    private ViewGroup initializeView(ViewGroup rootView) {
        imageProduct = (ImageView) rootView.findViewById(R.id.imageBigProduct);
        textName = (TextView) rootView.findViewById(R.id.textproduct);
        textPrice = (TextView) rootView.findViewById(R.id.tprice);
        productStoreImage = (ImageView) rootView.findViewById(R.id.product_store_image);
        checkFavorite = (CheckBox) rootView.findViewById(R.id.product_favorite);
        shareButton = (Button) rootView.findViewById(R.id.shareButtonLayout);
        buyButton = (Button) rootView.findViewById(R.id.buyButtonLayout);

        // Web panel views are only looked up when the preload layout was inflated, since the other
        // layout lacks them.
        if (isPreloadWebProductActivated)
            initializeWebProductLayout(rootView);

        return rootView;
    }

    private void initializeWebProductLayout(ViewGroup viewGroup) {
        webLayout = (RelativeLayout) viewGroup.findViewById(R.id.fpd_web_layout);
        progressBar = (SmoothProgressBar) viewGroup.findViewById(R.id.fpd_loading_bar);
        webProduct = (WebView) viewGroup.findViewById(R.id.fpd_web_product);
        // Starts the progress bar each time a page starts loading in the panel.
        webProduct.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.progressiveStart();
            }
        });
        webProduct.setWebChromeClient(new WebChromeClient() {
            // Stops the bar once the reported progress reaches 100, pairing with the start in
            // onPageStarted.
            public void onProgressChanged(WebView view, int progress) {
                if (progress == 100)
                    progressBar.progressiveStop();
            }
        });
        WebSettings webSettings = webProduct.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        // setDisplayZoomControls exists only from Honeycomb on, so older versions skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webSettings.setDisplayZoomControls(true);
        // A wide viewport with overview mode lays the page out at its own width and zooms out to
        // fit the screen.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    }

    private void configureCheckFavorite() {
        // The saved favorite state is set before the listener is attached, and an OnClickListener
        // fires only on user clicks, not on setChecked.
        checkFavorite.setChecked(product.getIsFavorite());
        checkFavorite.setOnClickListener(favoriteClickListener());
    }

    private void configureShareButton() {
        // TextUtils.isEmpty covers both null and empty URLs, and INVISIBLE hides the button while
        // keeping its space in the layout.
        if (TextUtils.isEmpty(product.getUrl())) {
            shareButton.setVisibility(View.INVISIBLE);
        } else {
            shareButton.setOnClickListener(shareButtonClickListener());
            shareButton.setVisibility(View.VISIBLE);
        }
    }

    private void configureBuyButton() {
        // Follows the same rule as the share button: with no URL there is nothing to open, so the
        // button is hidden.
        if (TextUtils.isEmpty(product.getUrl())) {
            buyButton.setVisibility(View.INVISIBLE);
        } else {
            buyButton.setOnClickListener(buyButtonClickListener());
            buyButton.setVisibility(View.VISIBLE);
        }
    }

    private View.OnClickListener favoriteClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                // Clicks after onDetach are ignored, because the listener is cleared there.
                if (mListener != null) {
                    CheckBox favorite = (CheckBox) v;
                    // A CheckBox toggles itself before running its click listener, so isChecked
                    // already holds the new state.
                    mListener.onFavoriteCheckPressed(position, favorite.isChecked(), getArticleParams());
                }
            }
        };
    }

    private View.OnClickListener buyButtonClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                goToBuyPage();
            }
        };
    }

    private View.OnClickListener shareButtonClickListener() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                goToShareProduct();
            }
        };
    }

    /**
     * Logs the share event, then sends the product URL as plain text through a chooser titled with
     * the send_to string, which appears even when a default app exists.
     */
    private void goToShareProduct() {
        FlurryAgent.logEvent("Ficha-Producto-Share", getArticleParams());

        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, product.getUrl());
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.send_to)));
    }

    private void goToBuyPage() {
        FlurryAgent.logEvent("Ficha-Producto-Comprar", getArticleParams());
        // With preload on, the web panel slides up over the details instead of leaving the app.
        if (isPreloadWebProductActivated) {
            // Prepare the show animation from bottom to top
            Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.show_from_bot_to_top);
            webLayout.setVisibility(View.VISIBLE);
            webLayout.startAnimation(animation);
            // Rebuilding the menu lets the host's options reflect the panel's new visibility.
            getActivity().supportInvalidateOptionsMenu(); //Need invalidate the option menu
        } else { //open url
            // Without preload, the URL opens in whichever app handles ACTION_VIEW for it.
            Uri uri = Uri.parse(product.getUrl());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }

    /**
     * Open the product url in a browser
     */
    public void openProductInBrowser() {
        // Unlike goToBuyPage, this always leaves for an external app, whatever the preload
        // setting.
        FlurryAgent.logEvent("Ficha-Producto-Open-Browser", getArticleParams());

        Uri uri = Uri.parse(product.getUrl());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Meant for preload mode, the only mode in which webLayout is bound; the same holds for
     * isWebLayoutProductShown.
     */
    public void closeProductWebView() {
        // Prepare the hide animation from top to bottom
        Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.hide_from_top_to_bot);
        webLayout.setVisibility(View.INVISIBLE);
        webLayout.startAnimation(animation);
        getActivity().supportInvalidateOptionsMenu(); //Need invalidate the option menu
    }

    public boolean isWebLayoutProductShown() {
        return webLayout.getVisibility() == View.VISIBLE;
    }

    /**
     * Builds a new map on each call holding the upper-cased name, the store name and the URL; it
     * serves as the analytics event parameters and as the payload of the favorite callback.
     */
    private Map<String, String> getArticleParams() {
        Map<String, String> articleParams = new HashMap<String, String>();

        articleParams.put("product_name", formatName());
        articleParams.put("product_store", product.getStoreName());
        articleParams.put("product_url", product.getUrl());

        return articleParams;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here at attach time, with a
            // message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the detached activity, and
        // favorite clicks are ignored from then on.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this fragment to allow an
     * interaction in this fragment to be communicated to the activity and potentially other
     * fragments contained in that activity.
     *
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the list position, the box's new checked state and the product parameters from
         * getArticleParams.
         */
        void onFavoriteCheckPressed(int position, boolean isFavorite,
                                    Map<String, String> articleParams);
    }

}
