/*
 * Backs a recipe grid in a RecyclerView whose rows are described by two parallel lists: viewTypes
 * names each row's kind and positions gives the index that row reads from recipes, topChips or
 * nativeAds. Possible rows are a category header card, a wrapped chip list, single chips, banner
 * ads, native app-install ads and recipe cards. Because every adapter position is its own view
 * type, onCreateViewHolder picks the layout from viewTypes and onBindViewHolder fills it from the
 * matching source list. The header's follow button flips the shared following flag at once and
 * calls followCategory, whose server callback either saves the state or flips it back, then
 * rebinds row 0. Chip and recipe taps replace the fragment in frame_container and push a named
 * back-stack entry.
 */
package com.garrivia.chineserecipes.home;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeAppInstallAdView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.categories.CategoryGridFragment;
import com.garrivia.chineserecipes.categories.RecipeDetailFragment;
import com.garrivia.chineserecipes.models.Category;
import com.garrivia.chineserecipes.models.Recipe;
import com.garrivia.chineserecipes.utils.AppHelper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;

/**
 * Expects viewTypes and positions to have the same length. Row 0 is treated as the header by
 * setCounts and the follow callbacks.
 */
public class RecipeGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Matches the literal two-character separator "**". Forked recipes use it to keep extra
     * details inside their duration string.
     */
    private static final Pattern ASTERISKS_PATTERN = Pattern.compile("\\*\\*");
    /**
     * Recipe rows read this list at the index taken from positions, not at their adapter position.
     */
    private final ArrayList<Recipe> recipes;
    /**
     * Each entry is an object with "name" and "category" strings, read by both chip row kinds.
     */
    private final JSONArray topChips;
    /**
     * One kind string per adapter row, for example "topCard", "topChip", "topChipList", "nativeAD"
     * or "nativeADAdvanced". Any other value is bound as a recipe card. Its size is the item
     * count.
     */
    private final ArrayList<String> viewTypes;
    /**
     * Parallel to viewTypes. For each row it holds the index into the list that row's kind reads
     * from.
     */
    private final ArrayList<Integer> positions;
    /**
     * May be null. The values "search", "favourites" and "forks" switch the header to its empty
     * layout and change how recipe cards behave. Any other value, or null, gives a normal category
     * list.
     */
    private final String listType;
    private final Typeface typeface;
    private final Typeface secondaryTypeface;
    private final FragmentManager fragmentManager;
    private final ImageLoader imageLoader;
    boolean isOnline;
    private final Typeface primaryTypeface;
    /**
     * Set on the first recipe tap in a search list, so the search event is logged and the search
     * paging counters are reset only once for each adapter.
     */
    boolean searchLogged = false;
    /**
     * Chip backgrounds cycle through the first four entries by chip index. With fewer than four
     * entries, the bad index is caught and the chip keeps its layout colour.
     */
    private int[] colors;
    private final Category category;
    MainActivity mainActivity;
    CategoryGridFragment fragment;
    ArrayList<NativeAppInstallAd> nativeAds;
    /**
     * Shown in the header's recipeCount view. A value of zero leaves that view blank rather than
     * showing 0.
     */
    private int likeCount;
    /**
     * Shown in the header's followingCount view.
     */
    private int favCount;
    // adapter positions of the advanced native ad cards, in creation order
    private ArrayList<Integer> adPositions = new ArrayList<>();
    private final AppHelper appState;

    /**
     * Stores the shared collaborators and the starting follow state. The header image is filled in
     * here, before any binding, so the first header bind already has a URL to load.
     */
    public RecipeGridAdapter(ArrayList<Recipe> recipes, JSONArray topChips,
                             ArrayList<String> viewTypes, ArrayList<Integer> positions, String listType,
                             int[] colors, Typeface typeface,
                             Typeface secondaryTypeface, Typeface primaryTypeface, FragmentManager fragmentManager, ImageLoader imageLoader,
                             CategoryGridFragment fragment, boolean isOnline,
                             MainActivity mainActivity, Category category,
                             int likeCount, int favCount, AppHelper appState,
                             boolean following, ArrayList<NativeAppInstallAd> nativeAds) {

        this.colors = colors;
        this.recipes = recipes;
        this.topChips = topChips;
        this.viewTypes = viewTypes;
        this.positions = positions;
        this.listType = listType;
        this.typeface = typeface;
        this.secondaryTypeface = secondaryTypeface;
        this.fragmentManager = fragmentManager;
        this.imageLoader = imageLoader;
        this.fragment = fragment;
        this.isOnline = isOnline;
        this.mainActivity = mainActivity;
        this.primaryTypeface = primaryTypeface;
        this.category = category;
        this.likeCount = likeCount;
        this.favCount = favCount;
        this.appState = appState;

        this.following = following;
        this.nativeAds = nativeAds;

        // With an empty recipes list, Random.nextInt(0) throws IllegalArgumentException. It is
        // caught here, and the header then keeps a blank image URL. A null category is caught the
        // same way.
        try {
            // fall back to a random recipe's image for the category header
            if (category.getImageUrl() == null || category.getImageUrl().isEmpty()) {
                int index = new Random().nextInt(recipes.size());
                Recipe recipe = recipes.get(index);
                category.setImageUrl(recipe.getImageUrl());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces both header counts and rebinds only position 0, where the header card sits, so the
     * rest of the grid is not redrawn.
     */
    public void setCounts(int likeCount, int favCount){
        try {
            this.likeCount = likeCount;
            this.favCount = favCount;
            notifyItemChanged(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebinds the ad card that belongs to the newest ad. Example: once a second ad arrives, size
     * is 2, so adPositions.get(1) gives the adapter position of the second ad card created. If no
     * card at that index exists yet, or the list is empty, the lookup throws and the swallowed
     * exception skips the refresh. That card picks up the ad when it is next bound.
     */
    public void setNativeAds(ArrayList<NativeAppInstallAd> nativeAds){
        try {
            this.nativeAds = nativeAds;
            notifyItemChanged(adPositions.get(nativeAds.size() - 1));
        } catch (Exception e) {}
    }

    /**
     * Sends the follow or unfollow request for the current category without blocking. The caller
     * has already flipped following and shown the message, so this method only confirms or undoes
     * that change once the server answers.
     */
    private void followCategory(boolean follow){
        String followS = "";
        if(follow){
            followS = "&follow=true";
        } else {
            followS = "&follow=false";
        }
        // The category key is URL-encoded before it goes into the query string. The request asks
        // for followCat with follow set to true or false, plus the app-wide parameters from
        // appState.
        String fetchURL = new String(Base64.decode("aHR0cDovL2Nvb2tib29rYXBwLmluL1JJQS9ub2xhbkFwaS5waHA=", Base64.DEFAULT)) + "?followCat&category=" + URLEncoder.encode(category.getUrl()) + followS + appState.getUrlParams();
        // The response handler runs later, so by then the header may have been rebound. Its
        // callbacks change the shared following field and rebind row 0 instead of touching the
        // views directly.
        appState.getHttpClient().get(fetchURL, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                // called before request is started
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // Any response body containing "true" in any letter case counts as
                    // confirmation. Only then are the state saved and the details reloaded; either
                    // way the header is rebound, which restores the button and hides the progress
                    // wheel.
                    if (new String(response).toLowerCase().contains("true")) {
                        // The follow store is opened and closed around the single write, so no
                        // open handle is held between requests.
                        appState.followStore.open();
                        appState.followStore.setFollowing(category.getUrl(), category.getName(), follow);
                        appState.followStore.close();

                        // Reloads the category through the owning fragment with the moreDetails
                        // flag, so counts shown elsewhere can reflect the new follow state.
                        fragment.loadCategoryDetails(new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT)) + "?type=category&page=" + URLEncoder.encode(category.getUrl()) + "&moreDetails=1" + appState.getUrlParams());

                        notifyItemChanged(0);
                    } else {
                        // A reply that does not confirm is handed to onFailure with a null
                        // Throwable, so a rejection and a network failure undo the change the same
                        // way.
                        onFailure(statusCode, headers, response, null);
                    }

                    // Runs after both a confirmed and an unconfirmed reply, so the home screen is
                    // marked for refresh either way. An exception thrown before this line skips
                    // it.
                    mainActivity.refreshHome = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Not confirmed: the earlier state comes back and the header is rebound.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // follow is the value that was requested, so negating it restores the value from
                // before the tap whatever following holds by now. Example: the user follows,
                // following becomes true, the request fails, and following goes back to false.
                following = !follow;
                notifyItemChanged(0);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    @Override
    public int getItemCount() {
        return viewTypes.size();
    }

    // each position is its own view type; onCreateViewHolder looks the kind up in viewTypes
    @Override
    public int getItemViewType(int position) {
        // Using the position as the view type means holders are never shared between rows of
        // different kinds. onCreateViewHolder then receives the position and can look up its kind.
        return position;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int loc) {
        // Converts the adapter row into an index within that row's source list. For example, a
        // recipe at row 5 might read recipes.get(3) if two header or chip rows come before it.
        final int position = positions.get(loc);
        if (viewTypes.get(loc).equals("topCard")) {

            final CategoryHeaderHolder topCardHolder = (CategoryHeaderHolder) holder;
            // The header is only filled for normal category lists. The empty header layout used
            // for search, favourites and forks is left untouched.
            if(listType == null || (!listType.equals("search") && !listType.equals("favourites") && !listType.equals("forks"))) {
                try {
                    topCardHolder.recipeCount.setTypeface(primaryTypeface);
                    topCardHolder.recipeCountLabel.setTypeface(typeface);

                    topCardHolder.followingCount.setTypeface(primaryTypeface);
                    topCardHolder.followingLabel.setTypeface(typeface);

                    topCardHolder.followButton.setTypeface(typeface);

                    try {
                        // Following is shown as white text on shaperect2, and not following as
                        // black text on shaperect3. The background drawable is only changed on API
                        // 16 and above.
                        if (following) {
                            topCardHolder.followButton.setText(mainActivity.getString(R.string.following));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                topCardHolder.followButton.setBackgroundResource(R.drawable.shaperect2);

                            }
                            // Setting a background drawable can replace a view's padding with the
                            // drawable's own, so the padding is applied again after it.
                            topCardHolder.followButton.setPadding(20, 12, 20, 12);

                            topCardHolder.followButton.setTextColor(Color.parseColor("#FFFFFF"));

                        } else {
                            topCardHolder.followButton.setText(mainActivity.getString(R.string.follow));

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                topCardHolder.followButton.setBackgroundResource(R.drawable.shaperect3);

                            }
                            topCardHolder.followButton.setPadding(20, 12, 20, 12);

                            topCardHolder.followButton.setTextColor(Color.parseColor("#000000"));

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Hiding the wheel and showing the button on every bind is what ends the
                        // loading state. The follow callbacks rely on this when they rebind row 0.
                        topCardHolder.progressWheel.setVisibility(View.INVISIBLE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    topCardHolder.followButton.setVisibility(View.VISIBLE);

                    // A new listener is attached on each bind, replacing the previous one, so only
                    // one request is sent for each tap.
                    topCardHolder.followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (AppHelper.isOnline(mainActivity, true)) {
                                try {
                                    // Blanks the label and swaps the button for the progress wheel
                                    // while the request runs. Any rebind of row 0 undoes this.
                                    topCardHolder.followButton.setText("      ");
                                    topCardHolder.followButton.setVisibility(View.INVISIBLE);
                                    topCardHolder.progressWheel.setVisibility(View.VISIBLE);

                                    try {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                            topCardHolder.followButton.setBackgroundResource(R.drawable.shaperect);

                                            topCardHolder.followButton.setTextColor(Color.parseColor("#FFFFFF"));
                                            topCardHolder.followButton.setPadding(20, 12, 20, 12);
                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    // The state is flipped and the message shown before the
                                    // request returns. If the server rejects it, followCategory
                                    // flips it back.
                                    following = !following;
                                    // Passes the value already flipped, so followCategory asks the
                                    // server for the new state.
                                    followCategory(following);

                                    String msg;

                                    if (following) {
                                        // The message is built from the new state: following puts
                                        // the localized text before the category name, and
                                        // unfollowing puts the name first.
                                        msg = mainActivity.getString(R.string.followingcategory_msg) + " " + category.getName();

                                        try{AppHelper.trackEvent("Following", "Category followed", category.getUrl(), false);}catch(Exception e){e.printStackTrace();}
                                    } else {
                                        msg = category.getName() + " " + mainActivity.getString(R.string.unfollowingcategory_msg);

                                        try{AppHelper.trackEvent("Following", "Category unfollowed", category.getUrl(), false);}catch(Exception e){e.printStackTrace();}

                                    }

                                    // Shows the confirmation right away, before the server has
                                    // answered.
                                    mainActivity.showMessage(msg, false, null, "", "");

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Offline taps change nothing and only show a notice.
                                mainActivity.showMessage(mainActivity.getString(R.string.offline_to_follow), false, null, "", "");
                            }
                        }
                    });

                    try {
                        // The second constructor count feeds the following display, and the first
                        // feeds the recipe count below.
                        topCardHolder.followingCount.setText(String.valueOf(favCount));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // Zero is shown as an empty string. Example: likeCount 0 gives "", and 12
                        // gives "12".
                        if (likeCount == 0) {
                            topCardHolder.recipeCount.setText("");
                        } else {
                            topCardHolder.recipeCount.setText(String.valueOf(likeCount));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try{
                        // The load is skipped only when the URL is exactly the empty string. The
                        // listener callbacks are all empty, so the loader alone manages the image
                        // view.
                        if(category.getImageUrl() == null || !category.getImageUrl().equals("")) {
                            imageLoader.displayImage(category.getImageUrl(), topCardHolder.categoryImage, new ImageLoadingListener() {

                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                                }

                                @Override
                                public void onLoadingCancelled(String imageUri, View view) {

                                }
                            });
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (viewTypes.get(loc).equals("topChipList")) {

            final ChipListHolder chipListHolder = (ChipListHolder) holder;

            try {
                // Clearing first stops chips from piling up when the same row is bound again.
                chipListHolder.chipFlexbox.removeAllViews();
                // One chip view is inflated into the flexbox for each topChips entry, in list
                // order. An exception while reading any entry stops the loop, leaving the chips
                // added so far.
                for (int i = 0; i < topChips.length(); i++) {
                    LayoutInflater inflater = LayoutInflater.from(mainActivity.getApplicationContext());
                    // Inflated with the flexbox as parent but not attached, so its layout params
                    // fit the flexbox. The explicit addView at the end adds it.
                    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.topchip_new_chips, chipListHolder.chipFlexbox, false);

                    TextView topChipText = (TextView) view.findViewById(R.id.topchiptext);
                    topChipText.setText(topChips.getJSONObject(i).getString("name"));
                    topChipText.setTypeface(typeface);
                    CardView topChipCard = (CardView) view.findViewById(R.id.topchipview);
                    topChipCard.setCardBackgroundColor(Color.parseColor("#e4e4e4"));
                    // A per-iteration copy of the loop index, captured by the click listener so
                    // each chip reads its own entry.
                    int finalI = i;
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                // Chip targets containing this host string open through
                                // MainActivity.openLink. Any other value is treated as a
                                // category key and opens a new CategoryGridFragment in
                                // frame_container.
                                if (topChips.getJSONObject(finalI).getString("category").contains("recipehub.example")) {
                                    // The chip name is passed with the target, and false as the
                                    // last argument, to MainActivity.openLink.
                                    MainActivity.openLink(topChips.getJSONObject(finalI).getString("category"), topChips.getJSONObject(finalI).getString("name"), fragmentManager, false);
                                } else {
                                    Fragment newFragment = new CategoryGridFragment();
                                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                                    try {
                                        transaction.setCustomAnimations(android.R.anim.fade_in,
                                                android.R.anim.fade_out);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    Bundle args = new Bundle();

                                    Category cat = new Category();
                                    // The new fragment receives a Category built only from the
                                    // chip's key and name.
                                    cat.setUrl(topChips.getJSONObject(finalI).getString("category"));
                                    cat.setName(topChips.getJSONObject(finalI).getString("name"));

                                    args.putSerializable("category", cat);
                                    args.putString("type", "category");
                                    newFragment.setArguments(args);
                                    transaction.replace(R.id.frame_container, newFragment);
                                    // The back-stack entry is named after the chip, so popping it
                                    // returns to this grid.
                                    transaction.addToBackStack(topChips.getJSONObject(finalI).getString("name"));
                                    transaction.commit();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Tracking runs in its own try after the navigation, so it is
                            // attempted even when navigation threw. The label joins the name and
                            // target with " #".
                            try{AppHelper.trackEvent("topchip category page", "Topchip clicked", topChips.getJSONObject(finalI).getString("name") + " #" + topChips.getJSONObject(finalI).getString("category"), false);}catch(Exception e){e.printStackTrace();}
                        }
                    });

                    chipListHolder.chipFlexbox.addView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (viewTypes.get(loc).equals("topChip")) {
            final ChipHolder chipHolder = (ChipHolder) holder;
            // Rows whose index is past the end of topChips are left as inflated and get no click
            // handling.
            if (topChips.length() > position) {
                try {
                    String chipText = topChips.getJSONObject(position).getString("name");
                    if (chipText != null)
                        chipText = chipText.toUpperCase();
                    chipHolder.chipText.setText(chipText);
                    chipHolder.chipText.setTypeface(typeface);

                    // The chip's target key is stored as the card's tag, next to the listener that
                    // reads it again from topChips.
                    chipHolder.chipCard.setTag(topChips.getJSONObject(position).getString("category"));
                    chipHolder.chipCard.setVisibility(View.VISIBLE);

                    try{
                        // Example: the chip at index 5 uses colors[1], and indexes 0 to 3 each get
                        // their own colour.
                        chipHolder.chipCard.setCardBackgroundColor(colors[position % 4]);
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                    chipHolder.chipCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {

                                // Same routing rule as the chip list: targets containing the host
                                // string go to openLink, and all others open a category grid.
                                if (topChips.getJSONObject(position).getString("category").contains("recipehub.example")) {
                                    try {
                                        MainActivity.openLink(topChips.getJSONObject(position).getString("category"), topChips.getJSONObject(position).getString("name"), fragmentManager, false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    try {
                                        Fragment newFragment = new CategoryGridFragment();
                                        FragmentTransaction transaction = fragmentManager.beginTransaction();

                                        try {
                                            transaction.setCustomAnimations(android.R.anim.fade_in,
                                                    android.R.anim.fade_out);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        Bundle args = new Bundle();

                                        Category cat = new Category();
                                        cat.setUrl(topChips.getJSONObject(position).getString("category"));
                                        cat.setName(topChips.getJSONObject(position).getString("name"));

                                        args.putSerializable("category", cat);
                                        args.putString("type", "category");
                                        newFragment.setArguments(args);

                                        transaction.replace(R.id.frame_container, newFragment);
                                        // Uses the name stored in cat, which is the same chip name
                                        // read from topChips.
                                        transaction.addToBackStack(cat.getName());
                                        transaction.commit();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } else if (viewTypes.get(loc).equals("nativeAD")) {
            final NativeAdHolder nativeAdHolder = (NativeAdHolder) holder;
            try {
                // A rebound row keeps the ad view it has.
                if (nativeAdHolder.adContainer.getChildCount() == 0) {
                    AdView adView = new AdView(mainActivity);
                    // Size and unit id come from the activity and resources. The AdView is built
                    // in code and added to the container.
                    adView.setAdSize(mainActivity.adSize);
                    adView.setAdUnitId(mainActivity.getString(R.string.native_admob_id));
                    nativeAdHolder.adContainer.addView(adView);

                    AdRequest adRequest = new AdRequest.Builder().build();
                    // Loading starts as soon as the view is added, so each banner row makes one
                    // request for its first bind.
                    adView.loadAd(adRequest);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (viewTypes.get(loc).equals("nativeADAdvanced")) {
            try {
                final AdvancedNativeAdHolder advancedNativeAdHolder = (AdvancedNativeAdHolder) holder;

                NativeAppInstallAd nativeAd = null;

                // position indexes nativeAds here. If that ad has not arrived yet, nativeAd stays
                // null and the card shows the placeholder image. Example: position 1 with only one
                // ad loaded shows the dummy image until setNativeAds rebinds it.
                if (nativeAds.size() > position) {
                    nativeAd = nativeAds.get(position);
                }

                if (nativeAd != null) {
                    // The holder's views are registered as the ad's asset views before any text is
                    // set, so the getters below return the same TextViews.
                    advancedNativeAdHolder.adView.setHeadlineView(advancedNativeAdHolder.titleText);
                    advancedNativeAdHolder.adView.setCallToActionView(advancedNativeAdHolder.favsText);
                    advancedNativeAdHolder.adView.setIconView(advancedNativeAdHolder.appIcon);
                    advancedNativeAdHolder.adView.setPriceView(advancedNativeAdHolder.timeText);
                    MediaView mvAppContent = (MediaView) advancedNativeAdHolder.adView.findViewById(R.id.appinstall_media);
                    advancedNativeAdHolder.adView.setMediaView(mvAppContent);

                    try {
                        ( (TextView)advancedNativeAdHolder.adView.getHeadlineView() ).setText(nativeAd.getHeadline());
                        ( (TextView)advancedNativeAdHolder.adView.getCallToActionView() ).setText(nativeAd.getCallToAction());

                        ( (TextView)advancedNativeAdHolder.adView.getHeadlineView() ).setTypeface(typeface);
                        ( (TextView)advancedNativeAdHolder.adView.getCallToActionView() ).setTypeface(typeface);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The price view is hidden with INVISIBLE, so it keeps its space in the
                        // layout when the ad has no price.
                        if (nativeAd.getPrice() == null) {
                            advancedNativeAdHolder.adView.getPriceView().setVisibility(View.INVISIBLE);
                        } else {
                            advancedNativeAdHolder.adView.getPriceView().setVisibility(View.VISIBLE);
                            ( (TextView)advancedNativeAdHolder.adView.getPriceView() ).setText(nativeAd.getPrice());
                            ( (TextView)advancedNativeAdHolder.adView.getPriceView() ).setTypeface(secondaryTypeface);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Attaching the ad after its asset views are filled and registered ties clicks
                    // and impressions to those views.
                    advancedNativeAdHolder.adView.setNativeAd(nativeAd);
                    advancedNativeAdHolder.dummyImage.setVisibility(View.GONE);
                    advancedNativeAdHolder.adView.setVisibility(View.VISIBLE);
                } else {
                    // Without an ad the whole ad view is removed from layout, and only the
                    // placeholder image shows.
                    advancedNativeAdHolder.adView.setVisibility(View.GONE);
                    advancedNativeAdHolder.dummyImage.setVisibility(View.VISIBLE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                final RecipeHolder recipeHolder = (RecipeHolder) holder;

                // A null entry in recipes leaves the card as inflated, with no image, text or
                // click handling.
                if (recipes.get(position) != null) {
                    try {
                        imageLoader.displayImage(recipes.get(position).getImageUrl(), recipeHolder.thumbImage, new ImageLoadingListener() {

                            @Override
                            public void onLoadingStarted(String imageUri, View view) {

                            }

                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {

                            }

                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        recipeHolder.nameText.setText(recipes.get(position).getName());
                        recipeHolder.nameText.setTypeface(typeface);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {

                        if (recipes.get(position).getDuration() != null) {
                            // For forks only the part after the first "**" is shown, trimmed.
                            // Example: "Serves 4 ** 30 mins" shows "30 mins". With no separator
                            // the text view keeps what it had.
                            if(listType != null && listType.equals("forks")){
                                // forked recipes carry their details after a "**" separator
                                String[] details = ASTERISKS_PATTERN.split(recipes.get(position).getDuration());

                                if(details != null && details.length > 1) {
                                    recipeHolder.timeText.setText(details[1].trim());
                                }
                            }else {
                                recipeHolder.timeText.setText(recipes.get(position).getDuration());
                            }
                            // The secondary typeface is set only when a duration exists.
                            recipeHolder.timeText.setTypeface(secondaryTypeface);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    try {
                        // The count and heart icon are shown only for a count that is non-blank
                        // and not exactly "0". Example: "15" shows both, while "0" or "  " leaves
                        // them as the layout sets them.
                        if (recipes.get(position).getFavCount() != null && !recipes.get(position).getFavCount().trim().isEmpty() && !recipes.get(position).getFavCount().equals("0")) {
                            recipeHolder.favCountText.setText(recipes.get(position).getFavCount());
                            recipeHolder.favCountText.setTypeface(secondaryTypeface);
                            recipeHolder.favCountText.setVisibility(View.VISIBLE);
                            recipeHolder.favIcon.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    recipeHolder.gridCard.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                Fragment newFragment = new RecipeDetailFragment();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();

                                try {
                                    transaction.setCustomAnimations(android.R.anim.fade_in,
                                            android.R.anim.fade_out);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                Bundle args = new Bundle();

                                // The same Recipe object from the list is changed and sent to the
                                // detail fragment.
                                Recipe recipe = recipes.get(position);

                                try{
                                    // The owning fragment's popin ad, if present, is passed along
                                    // as a string on the recipe.
                                    if(fragment.popinAd != null) {
                                        recipe.setPopinAd(fragment.popinAd.toString());
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                                if(listType != null && listType.equals("forks")){
                                    // Marks forked recipes so the detail screen receives the list
                                    // type they came from.
                                    recipe.setSourceType(listType);
                                }

                                args.putSerializable("recipe", recipe);

                                newFragment.setArguments(args);

                                transaction.replace(R.id.frame_container, newFragment);
                                // The back-stack entry is named after the recipe.
                                transaction.addToBackStack(recipes.get(position).getName());
                                transaction.commit();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                // Runs after navigation and only outside offline mode, for search
                                // lists, on the first tap. It logs one search event and sets
                                // MainActivity's static search page and offset back to 0.
                                if (!AppHelper.offlineMode && listType != null && listType.equals("search") && !searchLogged) {
                                    searchLogged = true;
                                    mainActivity.logEvent("search recipe");

                                    MainActivity.searchPage = 0;
                                    MainActivity.searchOffset = 0;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // Long-press favouriting is attached only when listType is set and is not
                    // "forks". With a null listType no long-press listener is added.
                    if(listType != null && !listType.equals("forks")) {
                        recipeHolder.gridCard.setOnLongClickListener(new View.OnLongClickListener() {
                            @Override
                            public boolean onLongClick(View v) {
                                // Returning true consumes the long press, so the normal click does
                                // not also open the recipe.
                                fragment.toggleFavourite(recipes.get(position));

                                return true;
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by the header bind, the click handler and the async callbacks, and read only on the
     * main thread through those paths. The constructor sets its starting value.
     */
    private boolean following = false;

    /**
     * viewType is the adapter position, because getItemViewType returns it, so
     * viewTypes.get(viewType) gives that row's kind directly.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder;

        if (viewTypes.get(viewType).equals("topCard")) {
            View topCard;
            // Search, favourites and forks get the empty header layout. onBindViewHolder skips
            // filling it for the same three list types.
            if(listType != null && (listType.equals("search") || listType.equals("favourites") || listType.equals("forks"))) {
                topCard = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.grid_top_card_empty, viewGroup, false);
            }else{
                topCard = LayoutInflater.from(viewGroup.getContext())
                        .inflate(R.layout.grid_top_card, viewGroup, false);
            }
            viewHolder = new CategoryHeaderHolder(topCard);
        } else if (viewTypes.get(viewType).equals("topChip")) {
            View singleCard = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.topchip_single, viewGroup, false);
            viewHolder = new ChipHolder(singleCard);
        } else if (viewTypes.get(viewType).equals("topChipList")) {
            View singleCard = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.topchip_wrap_view_grid, viewGroup, false);
            viewHolder = new ChipListHolder(singleCard);
        } else if (viewTypes.get(viewType).equals("nativeAD")) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.native_ad_grid_final, viewGroup, false);
            viewHolder = new NativeAdHolder(view);
        } else if (viewTypes.get(viewType).equals("nativeADAdvanced")) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.grid_single_nativead_card, viewGroup, false);
            viewHolder = new AdvancedNativeAdHolder(view);
            try {
                // Records the adapter position of each advanced ad card as its holder is created.
                // The contains check keeps a position from being added twice if its holder is
                // created again. The index in this list is what setNativeAds uses.
                if (!adPositions.contains(viewType)) {
                    adPositions.add(viewType);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {

            View grid = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.grid_card, viewGroup, false);
            viewHolder = new RecipeHolder(grid);
        }

        return viewHolder;
    }

    /**
     * Views of the category header: the follow and recipe counts with their labels, the follow
     * button and its progress wheel, and the header image. topLayout is looked up but not used by
     * the adapter.
     */
    public static class CategoryHeaderHolder extends RecyclerView.ViewHolder {

        final TextView followingLabel;
        final TextView followingCount;
        final TextView recipeCountLabel;
        final TextView recipeCount;
        final ImageView categoryImage;
        final LinearLayout topLayout;
        final TextView followButton;
        final ProgressWheel progressWheel;

        public CategoryHeaderHolder(View v) {
            super(v);
            followingLabel = (TextView) v.findViewById(R.id.following_label);
            followingCount = (TextView) v.findViewById(R.id.following_count);

            recipeCountLabel = (TextView) v.findViewById(R.id.recipe_count_label);
            recipeCount = (TextView) v.findViewById(R.id.recipe_count);
            topLayout = (LinearLayout) v.findViewById(R.id.topLin);
            followButton = (TextView) v.findViewById(R.id.followtextButton);
            progressWheel = (ProgressWheel) v.findViewById(R.id.progress_wheel);
            categoryImage = (ImageView) v.findViewById(R.id.catpic);

        }
    }

    /**
     * Holds the flexbox that the chip-list row fills with one inflated chip per topChips entry.
     */
    public static class ChipListHolder extends RecyclerView.ViewHolder {

        public FlexboxLayout chipFlexbox;

        public ChipListHolder(View v) {
            super(v);
            chipFlexbox = (FlexboxLayout) v.findViewById(R.id.flexibox);
        }
    }

    /**
     * A single chip: the card receives the colour, tag and click listener, and the text view shows
     * the upper-cased name.
     */
    public static class ChipHolder extends RecyclerView.ViewHolder {

        public CardView chipCard;
        public TextView chipText;

        public ChipHolder(View v) {
            super(v);
            chipCard = (CardView) v.findViewById(R.id.topchipview);
            chipText = (TextView) v.findViewById(R.id.topchiptext);
        }
    }

    /**
     * The banner-ad row. Its container starts empty, and its child count tells onBindViewHolder
     * whether an AdView has already been added.
     */
    public static class NativeAdHolder extends RecyclerView.ViewHolder {

        public LinearLayout adContainer;

        public NativeAdHolder(View v) {
            super(v);
            adContainer = (LinearLayout) v.findViewById(R.id.linNativeGrid);
        }
    }

    /**
     * Views of one recipe card. gridCard takes both the tap and the long-press listeners.
     */
    public static class RecipeHolder extends RecyclerView.ViewHolder {

        final ImageView thumbImage;
        final TextView nameText;
        final TextView timeText;
        final TextView favCountText;
        final ImageView favIcon;

        final CardView gridCard;

        public RecipeHolder(View v) {
            super(v);
            nameText = (TextView) v.findViewById(R.id.dishname);
            timeText = (TextView) v.findViewById(R.id.time_text_grid);
            favCountText = (TextView) v.findViewById(R.id.fav_global_count);
            thumbImage = (ImageView) v.findViewById(R.id.thumb1);

            favIcon = (ImageView) v.findViewById(R.id.favIcon);

            gridCard = (CardView) v.findViewById(R.id.grid_card);
        }
    }

    /**
     * The app-install ad card. Its title, call-to-action, icon and time views are registered as
     * the ad's headline, action, icon and price assets, and dummyImage stands in until an ad is
     * available.
     */
    private class AdvancedNativeAdHolder extends RecyclerView.ViewHolder {
        final TextView titleText;
        final TextView favsText;
        final NativeAppInstallAdView adView;
        final ImageView catImage;
        final ImageView dummyImage;
        final ImageView appIcon;
        final CardView cardView;
        final LinearLayout mainLayout;
        final LinearLayout adLayout;
        public TextView timeText;

        public AdvancedNativeAdHolder(View v) {
            super(v);
            titleText = (TextView) v.findViewById(R.id.cattitletext1);
            favsText = (TextView) v.findViewById(R.id.catfavstext1);
            adView = (NativeAppInstallAdView) v.findViewById(R.id.adviewNative);
            catImage = (ImageView) v.findViewById(R.id.catimageView1);
            dummyImage = (ImageView) v.findViewById(R.id.dummy_img);
            appIcon = (ImageView) v.findViewById(R.id.appinstall_app_icon);
            cardView = (CardView) v.findViewById(R.id.cardSingleList);
            mainLayout = (LinearLayout) v.findViewById(R.id.mMainLinCards);

            adLayout = (LinearLayout) v.findViewById(R.id.adviewLinear);

            timeText = (TextView) v.findViewById(R.id.time_text_grid);
        }
    }
}
