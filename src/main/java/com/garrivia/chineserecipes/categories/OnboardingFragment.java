/*
 * Runs the first-run flow inside MainActivity as a paged screen. There is an intro page, a page
 * for picking at least five categories, and a sign-in page; only the sign-in page is shown when
 * the "signUp" argument is "true". A LoadChipsTask requests the category groups from the server,
 * stores them in topChips and records the outcome in state. Tapping the intro card starts
 * advanceOnboarding, which polls state every half second to open the chip page, finish, offer a
 * retry or keep waiting. Chip taps update selectedChips and call followCategory, which rolls the
 * selection back when the request fails. Both adapters rebuild every page on notifyDataSetChanged,
 * and finishOnboarding ends the flow.
 */
package com.garrivia.chineserecipes.categories;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.widget.LoginButton;
import com.google.android.flexbox.FlexboxLayout;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.utils.AppHelper;
import com.garrivia.chineserecipes.models.CategoryItem;
import com.garrivia.chineserecipes.models.Category;
import com.garrivia.chineserecipes.util.CustomViewPager;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingFragment extends Fragment {
    /**
     * Swiping is turned off in onCreateView, so the page only changes through setCurrentItem calls
     * in goBack, advanceOnboarding and the next card on the chip page.
     */
    public CustomViewPager viewPager;
    /**
     * Inflated once. onCreateView returns this same view on later calls, so everything set up
     * there, including the chip request, runs once per fragment instance.
     */
    View rootView;
    /**
     * Taken from ImageLoader.getInstance() on the first view creation; pages 0 and 2 use it to
     * load their large pictures from the server.
     */
    ImageLoader imageLoader;
    OnboardingPagerAdapter onboardingAdapter;
    SignupPagerAdapter signupAdapter;
    DisplayImageOptions imageOptions;
    /**
     * The helper shared by MainActivity when one exists; it supplies the URL parameters, the HTTP
     * client, the follow store and the login flags used throughout this fragment.
     */
    AppHelper appHelper;
    /**
     * 0 = chips not loaded yet, 1 = at least one chip group parsed, 2 = response lacked the chip
     * data, 3 = the request failed.
     */
    int state=0;
    boolean pending=false;
    /**
     * Makes onSignupPageShown fire at most once per fragment instance; the page listener of the
     * onboarding pager and the sign-up pager both check and set it.
     */
    boolean welcomeShown = false;
    /**
     * Stays null until a reply with chip groups is parsed, and page 1 shows its progress wheel
     * while this is null or empty. A new reply that has a "topChips" array replaces the list
     * rather than adding to it.
     */
    ArrayList<CategoryItem> topChips = null;
    /**
     * True only when the "signUp" argument is the string "true". In that mode only the sign-in
     * page is shown, no chips are loaded and finishOnboarding just goes back.
     */
    public boolean fromSignUp=false;
    /**
     * Category keys the user has selected on page 1; five or more unlock the next step. Kept on
     * the fragment so page rebuilds redraw each chip in its selected colours.
     */
    ArrayList<String> selectedChips=new ArrayList<String>();
    /**
     * Indefinite wait message. advanceOnboarding shows it while state is 0 and dismisses it when
     * any other result is seen.
     */
    Snackbar snackbar;
    /**
     * Sends the chip request from a pool thread. The client's get returns at once and its
     * callbacks fire later, so doInBackground ends and onPostExecute runs before the reply is
     * parsed. The state field is what tells advanceOnboarding that the reply has come.
     */
    public class LoadChipsTask extends AsyncTask<Void,Void,Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String url=new String(
                        Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT));
                String payload="?page=home&type=onboard";
                try {
                    // If building the extra parameters throws, the request still goes out with
                    // only the page and type parameters.
                    payload += appHelper.getUrlParams();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reset before each request, so a retry from buildConnectionRetryDialog makes the
                // polling wait for the new reply instead of acting on the earlier failure.
                state=0;
                appHelper.getHttpClient().get(getActivity(), url + payload,
                        new AsyncHttpResponseHandler() {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers,
                                          byte[] response) {
                        try {
                            String s = new String(response);
                            // Expected shape: an object "home" holding an array "topChips"; each
                            // entry has a "name" and a "children" array whose entries each have a
                            // "name" and a "category".
                            JSONObject jsonObject = new JSONObject(s);
                            JSONArray jsonArray;

                            try {
                                // This lookup either yields the array or throws, so the catch for
                                // JSONException below handles a missing "home" or "topChips".
                                jsonArray = jsonObject.getJSONObject("home").getJSONArray("topChips");
                                // Assigned before any group is parsed, so an empty "topChips"
                                // array leaves an empty list and ends with state 2.
                                topChips=new ArrayList<CategoryItem>();
                                if(jsonArray!=null) {
                                    try {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // Example: with three groups where the second has a
                                            // child lacking "category", groups one and three are
                                            // added, topChips holds two items and state ends at 1.
                                            try{
                                                CategoryItem item=new CategoryItem();
                                                JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                                item.setName(jsonObject1.getString("name"));
                                                ArrayList<Category> categories = new ArrayList<Category>();
                                                JSONArray jsonArray1 = jsonObject1.getJSONArray("children");
                                                for (int j = 0; j < jsonArray1.length(); j++) {
                                                    Category cat = new Category();
                                                    cat.setName(jsonArray1.getJSONObject(j).getString("name"));
                                                    // The category key goes into the url field.
                                                    // selectedChips, followCategory and the chip colours
                                                    // all work with this key, not the display name.
                                                    cat.setUrl(jsonArray1.getJSONObject(j).getString("category"));
                                                    categories.add(cat);
                                                }
                                                item.setCategories(categories);
                                                topChips.add(item);
                                                // Set once per group that parsed fully. A group
                                                // with a bad child is dropped whole while earlier
                                                // groups are kept.
                                                state=1;
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // No group parsed: the reply lacked the chip data.
                                        if (topChips.isEmpty())
                                            state=2;
                                    } catch (Exception e) {
                                        try {
                                            e.printStackTrace();
                                        }catch (Exception ex){ex.printStackTrace();}
                                    }
                                }
                            } catch (JSONException e) {
                                // Only a missing or mistyped "home" or "topChips" lands here, and
                                // topChips keeps its previous value. Errors inside a single group
                                // are caught per group above.
                                state=2;
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            // A body that is not JSON at all is caught here and leaves state at 0,
                            // so advanceOnboarding keeps showing the wait message and polling.
                            e.printStackTrace();
                        }
                    }

                    // A failed request sets state 3: advanceOnboarding offers the retry dialog.
                    @Override
                    public void onFailure(int statusCode, Header[] headers,
                                          byte[] errorResponse, Throwable e) {
                        state=3;
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            onChipsLoaded(aVoid);
        }
        /**
         * Rebuilds the pages on the main thread. When the reply has not been parsed yet, this
         * rebuild leaves page 1 showing its progress wheel; advanceOnboarding rebuilds again once
         * state is 1.
         */
        protected void onChipsLoaded(Void aVoid){
            try{
                onboardingAdapter.notifyDataSetChanged();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * flag true follows and false unfollows the category. The local follow store is
     * updated only when the server reply contains "true", compared case-insensitively; any other
     * reply changes nothing locally, and a failure shows the chip as it was before the tap.
     */
    private void followCategory(boolean flag, final String category, final String catName) {
        try {
            // The same encoded base address is used for the image requests on pages 0 and 2; only
            // the query part differs.
            String base = new String(Base64.decode("aHR0cDovL2Nvb2tib29rYXBwLmluL1JJQS9ub2xhbkFwaS5waHA=", Base64.DEFAULT));
            // Example: following key k gives the base, then "?followCat&category=" with k
            // URL-encoded, then "&follow=true", then the helper's parameters. Unfollowing sends
            // "&follow=false" instead.
            String url = base + "?followCat&category=" + URLEncoder.encode(category) +
                    (flag ? "&follow=true" : "&follow=false") + appHelper.getUrlParams();
            // When offline nothing is sent and the tap's change to selectedChips stays in place.
            // The dialog resends the same follow or unfollow once the user retries.
            if (!AppHelper.isOnline(getContext(),true)) {
                buildFollowRetryDialog(flag,category,catName).show();
            } else {
                appHelper.getHttpClient().get(url, new AsyncHttpResponseHandler() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                        try {
                            String rp = new String(response);
                            // Any reply whose lower-cased text contains "true" counts as success,
                            // so a reply of "TRUE" passes as well.
                            if (rp.toLowerCase().contains("true")) {
                                try {
                                    // The store is opened before and closed after each single
                                    // write, so no open handle is kept between taps.
                                    appHelper.followStore.open();
                                    appHelper.followStore.setFollowing(category, catName, flag);
                                    appHelper.followStore.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
                                          Throwable error) {
                        // Example: a failed follow of key k removes k again. A failed unfollow
                        // puts k back only if it is absent, so the list never holds k twice.
                        if (flag) selectedChips.remove(category);
                        else if (!selectedChips.contains(category)) selectedChips.add(category);
                        // The rebuild redraws every chip from selectedChips, which is how the chip
                        // colour flips back; it also resets the counter text under the list.
                        onboardingAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onRetry(int retryNo) {
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * The dialog is cancelable, so the back key or a tap outside fires the cancel listener and
     * passes the back press to the activity instead of retrying.
     */
    public AlertDialog buildFollowRetryDialog(final boolean flag, final String category, final String catName){
        return new AlertDialog.Builder(this.getActivity()).setCancelable(true).setTitle(this.getString(R.string.no_connection)).setMessage(this
                .getString(R.string
                        .no_internet)).setPositiveButton
                (this.getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try {
                                    if (!AppHelper.isOnline(OnboardingFragment.this.getActivity(), true)) {
                                        // Still offline: the same prompt again, for this follow.
                                        buildFollowRetryDialog(flag,category,catName).show();
                                    } else {
                                        // Back online: resend with the original arguments.
                                        // followCategory checks connectivity again itself and can
                                        // show this dialog once more.
                                        followCategory(flag,category,catName);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton
                (this.getString(R.string.exit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Exit finishes the whole activity, not only this fragment.
                                OnboardingFragment.this.getActivity().finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                try {
                    OnboardingFragment.this.getActivity().onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).create();
    }
    /**
     * Prompt for the chip load when offline or when it failed, with the same Exit and cancel
     * behaviour as the follow dialog.
     */
    public AlertDialog buildConnectionRetryDialog(){
        return new AlertDialog.Builder(this.getActivity()).setCancelable(true).setTitle(this.getString(R.string.no_connection)).setMessage(this
                .getString(R.string
                        .no_internet)).setPositiveButton
                (this.getString(R.string.retry),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                try {
                                    if (!AppHelper.isOnline(OnboardingFragment.this.getActivity(), true)) {
                                        buildConnectionRetryDialog().show();
                                    } else {
                                        // A new task object is needed because an AsyncTask
                                        // instance runs only once, and it sets state back to 0.
                                        // The polling chain that showed this dialog has already
                                        // stopped, so the intro card must be tapped again to move
                                        // on.
                                        new LoadChipsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton
                (this.getString(R.string.exit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                OnboardingFragment.this.getActivity().finish();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                try {
                    OnboardingFragment.this.getActivity().onBackPressed();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).create();
    }
    /**
     * Steps back one page. On the first page, or if the pager throws, the back press goes to the
     * activity instead.
     */
    public void goBack(){
        try{
            if(viewPager.getCurrentItem()>0) {
                viewPager.setCurrentItem(viewPager.getCurrentItem() -1);
            } else {
                getActivity().onBackPressed();
            }
        }catch (Exception e){
            e.printStackTrace();
            getActivity().onBackPressed();
        }
    }
    /**
     * Each font getter loads a new Typeface from the app's assets on every call; the page builders
     * call them once per text view they style.
     */
    public Typeface getRobotoFont(){
        return Typeface.createFromAsset(getActivity().getAssets(),"Roboto-Regular.ttf");
    }
    public Typeface getMediumFont(){
        return Typeface.createFromAsset(getActivity().getAssets(),"WorkSans-Medium.ttf");
    }
    public Typeface getBoldFont(){
        return Typeface.createFromAsset(getActivity().getAssets(),"WorkSans-Bold.ttf");
    }
    public Typeface getExtraBoldFont(){
        return Typeface.createFromAsset(getActivity().getAssets(),"WorkSans-ExtraBold.ttf");
    }
    public Typeface getCondensedBoldFont(){
        return Typeface.createFromAsset(getActivity().getAssets(),"RobotoCondensed_Bold.ttf");
    }
    /**
     * signupAdapter is only set in sign-up mode, hence the guard. The rebuild redraws the sign-in
     * buttons from the helper's current login flags.
     */
    public void refreshSignupAdapter(){
        try {
            if(fromSignUp){
                signupAdapter.notifyDataSetChanged();
            }
        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * result true means the flow is done; result false means the user asked to skip. In sign-up
     * mode both just go back. Outside it, true marks onboarding finished and restarts
     * MainActivity, while false asks for confirmation first. returnBack only decides whether the
     * completion events are sent on the true path.
     */
    public void finishOnboarding(boolean result, final boolean returnBack){

        // Move on to the next screen
        try {
            // Runs first in every case so an open sign-in page is redrawn with the current login
            // state before anything else happens.
            refreshSignupAdapter();
        }catch (Exception e){e.printStackTrace();}
        try {
            if (result) {
                try {
                    if (fromSignUp) {
                        try {
                            getActivity().onBackPressed();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // The "onboarding" preference is set to true before the restart; apply
                            // writes it to storage asynchronously.
                            AppHelper.prefs.edit().putBoolean("onboarding", true).apply();
                            Intent intent = new Intent(getActivity(), MainActivity.class);
                            // Example of the calls made: when state is 2, (true, false) restarts
                            // without events. A signed-in user pressing next with five chips sends
                            // (true, true), which restarts and records "completed" and "signup
                            // completed".
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("target", "none");
                            getActivity().finish();
                            startActivity(intent);
                            if(returnBack){
                                try{
                                    AppHelper.trackEvent("On boarding", "completed", AppHelper.eventLabel, false);
                                    AppHelper.trackEvent("On boarding", "signup completed", AppHelper.eventLabel, false);
                                }catch (Exception e){e.printStackTrace();}
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    if (fromSignUp) {
                        try {
                            getActivity().onBackPressed();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Outside sign-up mode, skipping needs confirmation. Skip does the same as
                        // the true path and records "signup skipped". The other button only closes
                        // the dialog and leaves the user on the sign-in page.
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.skip_signup)
                                .setPositiveButton(R.string.skip, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            AppHelper.prefs.edit().putBoolean("onboarding", true).apply();
                                            Intent intent = new Intent(getActivity(), MainActivity.class);
                                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                            intent.putExtra("target", "none");
                                            getActivity().finish();
                                            startActivity(intent);
                                            try {
                                                AppHelper.trackEvent("On boarding", "completed", AppHelper.eventLabel, false);
                                                AppHelper.trackEvent("On boarding", "signup skipped", AppHelper.eventLabel, false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.signup2, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * Polls state every 500 ms after the first-page card is tapped: 1 opens the chip page, 2
     * finishes onboarding at once, 3 offers the retry dialog, 0 shows the wait message and
     * re-arms. Each tap starts its own timer chain.
     */
    void advanceOnboarding(){
        try{
            // Example: a tap at 0 ms with the reply parsed at 1200 ms. The checks at about 500 ms
            // and 1000 ms find state 0 and show the wait message; the check at about 1500 ms finds
            // 1 and opens page 1.
            CountDownTimer timer=new CountDownTimer(500, 500) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    try {
                        if (state == 1) {
                            try {
                                snackbar.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // The chips came after onPostExecute rebuilt the pages: rebuild them now.
                                onboardingAdapter.notifyDataSetChanged();
                                // This is the only forward move from page 0, and it happens only
                                // after at least one chip group has parsed.
                                viewPager.setCurrentItem(1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                AppHelper.trackEvent("On boarding", "get started clicked", AppHelper.eventLabel, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (state == 2) {
                            try {
                                snackbar.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // No chips to choose from, so both the chip page and the sign-in page
                            // are skipped and onboarding finishes without sending completion
                            // events.
                            finishOnboarding(true,false);
                        } else if (state == 3) {
                            try {
                                snackbar.dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The chain stops here, and state stays 3 until the dialog's retry
                            // starts a new request.
                            buildConnectionRetryDialog().show();
                        }else if (state == 0) {
                            // chips not loaded yet: show the wait message and check again
                            try {
                                snackbar.show();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Re-arms with a new 500 ms timer, so the chain keeps polling for as
                            // long as state stays 0.
                            advanceOnboarding();
                        }
                    }catch (Exception e){e.printStackTrace();}
                }
            };
            timer.start();
        }catch (Exception e){e.printStackTrace();}
    }
    /**
     * Everything inside the rootView check runs only on the first call; later calls reuse the
     * view, listeners, adapters and request already set up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(rootView==null) {
            rootView = inflater.inflate(
                    R.layout.onboarding_viewpager, container, false);
            try{
                if(imageLoader==null){
                    imageLoader=ImageLoader.getInstance();
                }
            }catch (Exception e){e.printStackTrace();}
            try{
                // The wait message is attached to MainActivity's root layout. If the cast fails,
                // snackbar stays null and its later show and dismiss calls throw into their own
                // catch blocks.
                snackbar=Snackbar
                        .make(((MainActivity)getActivity()).rootLayout, R.string.pls_wait_recomendations,
                                Snackbar.LENGTH_INDEFINITE);
            }catch (Exception e){e.printStackTrace();}
            try {
                // Prefers the activity's shared helper. A new one is built only when that is null
                // or the activity is not a MainActivity.
                appHelper = ((MainActivity) getActivity()).appHelper;
                if (appHelper == null) {
                    appHelper = new AppHelper(getActivity(), null);
                }
            } catch (Exception e) {
                appHelper = new AppHelper(getActivity(), null);
            }
            try {
                // Images are cached in memory and on disk and fade in over 800 ms. Each image view
                // is cleared before its load starts, so a rebuilt page does not keep showing the
                // previous bitmap.
                imageOptions = new DisplayImageOptions.Builder()
                        .cacheOnDisk(true).cacheInMemory(true)
                        .displayer(new FadeInBitmapDisplayer(800, true, false, false))
                        .resetViewBeforeLoading(true).build();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                // With no arguments getArguments() is null, and the exception leaves fromSignUp
                // false, so the full three-page flow is shown.
                if(getArguments().containsKey("signUp")&&getArguments().getString("signUp")!=null&&
                        getArguments().getString("signUp").equals("true")){
                    fromSignUp=true;
                }
            }catch (Exception e){e.printStackTrace();}
            // The chip request starts while the intro page is showing, giving it time to finish
            // before the card is tapped.
            if(!fromSignUp) {
                try {

                    if (!AppHelper.isOnline(getContext(), true)) {
                        buildConnectionRetryDialog().show();
                    } else {
                        try {
                            new LoadChipsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Built in both modes, because sign-up mode falls back to it if setting up the sign-up
            // pager fails.
            onboardingAdapter = new OnboardingPagerAdapter(getContext());
            try{AppHelper.trackEvent("On boarding", "On boarding page shown", AppHelper.eventLabel, true);}catch (Exception e){e.printStackTrace();}
            viewPager=(CustomViewPager) rootView.findViewById(R.id.viewpager);
            if(!fromSignUp){
                viewPager.setAdapter(onboardingAdapter);
                // Inside this listener the parameter named state is the scroll state; it hides the
                // field of the same name.
                viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        try {
                            // Page 2 is the sign-in page. The welcome callback fires the first
                            // time it is selected by a user who is not signed in.
                            if (position == 2 && !welcomeShown && !AppHelper.signedIn) {
                                ((MainActivity) getActivity()).onSignupPageShown();
                                welcomeShown = true;
                            }
                        } catch (Exception e) {e.printStackTrace();}
                    }
                });
            } else {
                try {
                    signupAdapter = new SignupPagerAdapter(getContext());
                    viewPager.setAdapter(signupAdapter);
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }

                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                        }

                        @Override
                        public void onPageSelected(int position) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    viewPager.setAdapter(onboardingAdapter);
                }
            }
            // With paging off, only setCurrentItem calls move between pages, so the five-chip
            // minimum cannot be skipped by swiping.
            try{viewPager.setPagingEnabled(false);}catch (Exception e){e.printStackTrace();}
        }
        return rootView;
    }
    @Override
    public void onPause() {
        // Unlocking releases the drawer lock set in onResume; the drawer's header shows again.
        super.onPause();
        // Only the drawer lock and the header are put back here. The footer, tabs, menu check and
        // up button stay as onResume left them.
        try {
            ((MainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            ((MainActivity) getActivity()).headerView.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        try {
            // keep the drawer closed while onboarding is shown
            ((MainActivity) getActivity()).drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Hides the header and footer, marks Home in the navigation menu, collapses the app bar
        // without animation and hides the up button. A failure stops the rest of this block,
        // except for the app bar step, which has its own catch.
        try {
            ((MainActivity) getActivity()).headerView.setVisibility(View.GONE);
            ((MainActivity) getActivity()).footerView.setVisibility(View.GONE);
            ((MainActivity) getActivity()).navigationView.getMenu().findItem(R.id.nav_home).setChecked(true);
            try {
                ((MainActivity) getActivity()).appBarLayout.setExpanded(false, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The tab strip is looked up on the activity and hidden in its own try, so a missing
            // tab view does not affect the steps above.
            getActivity().findViewById(R.id.tabs).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Three pages: 0 is the intro with the start card, 1 is chip selection and 2 is sign-in.
     * instantiateItem builds each page in full from the fragment's fields and returns the page
     * view itself, which is why isViewFromObject compares by identity.
     */
    private class OnboardingPagerAdapter extends PagerAdapter {

        private Context context;

        public OnboardingPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemPosition(Object object) {

            // POSITION_NONE makes ViewPager destroy and rebuild every live page on each
            // notifyDataSetChanged. This is how new chips, rolled-back selections and the counter
            // text get redrawn.
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            // Fixed at three even before chips load; page 1 then shows only its spinner.
            return 3;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup layout = null;
            switch (position) {
                case 0:
                    try {
                        LayoutInflater inflater = LayoutInflater
                                .from(context);
                        // Each case inflates its layout and adds it to the container itself before
                        // filling it in; the added view is what gets returned and later removed in
                        // destroyItem.
                        layout = (ViewGroup) inflater.inflate(R.layout.onbarding_layout0,
                                container, false);
                        container.addView(layout);
                        try {
                            String base = new String(Base64.decode("aHR0cDovL2Nvb2tib29rYXBwLmluL1JJQS9ub2xhbkFwaS5waHA=", Base64.DEFAULT));
                            // The intro picture is loaded from the server with the query
                            // "onboarding=home" plus the helper's parameters.
                            imageLoader.displayImage(base+"?onboarding=home"+appHelper.getUrlParams(),
                                    (ImageView) layout.findViewById(R.id.largeImg),
                                    imageOptions);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            TextView ourText = (TextView) layout.findViewById(R.id.our_newTxt);
                            TextView cookText = (TextView) layout.findViewById(R.id.cookbooktxt);
                            TextView textSmall1 = (TextView) layout.findViewById(R.id.textSmall1);
                            TextView textSmall11 = (TextView) layout.findViewById(R.id.textSmall11);
                            TextView textSmall12 = (TextView) layout.findViewById(R.id.textSmall12);
                            TextView textSmall2 = (TextView) layout.findViewById(R.id.textSmall2);
                            cookText.setTypeface(getCondensedBoldFont());
                            ourText.setTypeface(getCondensedBoldFont());
                            textSmall1.setTypeface(getRobotoFont());
                            textSmall11.setTypeface(getRobotoFont());
                            textSmall12.setTypeface(getRobotoFont());
                            textSmall2.setTypeface(getRobotoFont());
                            // The heading is replaced by the app name in every package except
                            // com.garrivia.cookbook.
                            if(!getContext().getPackageName().equals("com.garrivia.cookbook")){
                                cookText.setText(getContext().getString(R.string.app_name));
                            }
                            textSmall1.setPaintFlags(textSmall12.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            textSmall12.setPaintFlags(textSmall12.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            textSmall1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        String title = getString(R.string.termsofuse);
                                        // The terms and privacy links get the helper's link
                                        // parameters, are wrapped in the open-url address and are
                                        // handed to MainActivity.openLink with the page title and
                                        // the activity's fragment manager.
                                        String link="http://app.example/terms.php" + appHelper.getLinkParams();
                                        MainActivity.openLink("http://app.example/openurl/"+link , title,
                                                getActivity().getSupportFragmentManager(), false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try{AppHelper.trackEvent("On boarding", "terms of use clicked", AppHelper.eventLabel, false);}catch (Exception e){e.printStackTrace();}
                                }
                            });
                            textSmall12.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        String title = getString(R.string.privacy_policy);
                                        String link = "http://app.example/privacy.php" + appHelper.getLinkParams();
                                        MainActivity.openLink("http://app.example/openurl/"+link,
                                                 title,
                                                getActivity().getSupportFragmentManager(), false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    try{AppHelper.trackEvent("On boarding", "privacy policy clicked", AppHelper.eventLabel, false);}catch (Exception e){e.printStackTrace();}
                                }
                            });
                        }catch (Exception e){e.printStackTrace();}
                        try{
                            TextView txt=(TextView) layout.findViewById(R.id.cattitletext1);
                            txt.setTypeface(getCondensedBoldFont());
                            CardView cardView=(CardView) layout.findViewById(R.id.cardSingleList);
                            // The start card does not move the pager itself; advanceOnboarding
                            // decides what happens from the value of state.
                            cardView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        advanceOnboarding();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                        }catch (Exception e){e.printStackTrace();}
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        final LayoutInflater inflater = LayoutInflater
                                .from(context);
                        layout = (ViewGroup) inflater.inflate(R.layout.onbarding_layout1,
                                container, false);
                        // The scroll view and the single-list block are final so the chip
                        // listeners can use them: the first selection scrolls the list by the
                        // block's height.
                        final ScrollView chipsScroll=(ScrollView)layout.findViewById(R.id.scrollViewChips);
                        // Each chip group's wrapper is appended here in the order the server sent
                        // it.
                        LinearLayout bannerLayout=(LinearLayout)layout.findViewById(R.id.banner_rel_main);
                        final LinearLayout singleListLayout=(LinearLayout)layout.findViewById(R.id.linSingleList);
                        container.addView(layout);
                        try{
                        TextView allText = (TextView) layout.findViewById(R.id.our_newTxt);
                        final TextView subheader = (TextView) layout.findViewById(R.id.cattitletext1);
                        final TextView subheader1 = (TextView) layout.findViewById(R.id.subheader1);
                        TextView subheadNew = (TextView) layout.findViewById(
                                R.id.subheadNew);
                        final CardView instaList = (CardView) layout.findViewById(R.id.cardSingleList);
                        allText.setTypeface(getExtraBoldFont());
                            subheader.setTypeface(getCondensedBoldFont());
                        subheader1.setTypeface(getMediumFont());
                        subheadNew.setTypeface(getMediumFont());
                            // Example: with 2 chips selected mSelect is 3, so the text asks for 3
                            // more and the header is grey. With 5 or more the text is cleared and
                            // the header turns red. With none the text asks for at least 5.
                            final int mSelect = 5 - selectedChips.size();
                            if (selectedChips.size() == 0) {
                                subheader1.setText(getString(R.string.select_atleast)+" 5 "+getString(R.string.collections_from_above));
                                subheader.setBackgroundColor(Color.parseColor("#999999"));
                            } else if (selectedChips.size() > 4) {
                                subheader1.setText("");
                                subheader.setBackgroundColor(Color.parseColor("#FD525A"));
                            } else {
                                subheader1.setText(getString(R.string.please_sel) + " " + mSelect + " " + getString(R.string.more_txt));
                                subheader.setBackgroundColor(Color.parseColor("#999999"));
                            }
                            // The next card works out mSelect again at tap time from
                            // selectedChips, so it reflects chip taps made after the page was
                            // built.
                            instaList
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                View view) {
                                            try {
                                                int mSelect = 5 - selectedChips.size();
                                                // Example: 4 selected gives 1 and a toast asking for
                                                // 1 more. 5 or 6 give 0 or less, and after 500 ms
                                                // the pager goes to page 2 for a user who is not
                                                // signed in, or finishOnboarding(true, true) runs
                                                // for one who is.
                                                if (mSelect <= 0) {
                                                    CountDownTimer timer = new CountDownTimer(500, 500) {
                                                        @Override
                                                        public void onTick(long millisUntilFinished) {

                                                        }

                                                        @Override
                                                        public void onFinish() {
                                                            if (!AppHelper.signedIn) {

                                                                try {
                                                                    viewPager.setCurrentItem(2);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                try {
                                                                    AppHelper.trackEvent("On boarding", "next clicked", AppHelper.eventLabel, false);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } else {
                                                                try {
                                                                    finishOnboarding(true, true);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    };
                                                    timer.start();
                                                } else {
                                                    Toast.makeText(getContext(), getString(R.string.please_sel) + " " + mSelect + " " + getString(R.string.more_txt), Toast.LENGTH_SHORT).show();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                        // Chips are drawn only once a reply has filled topChips; otherwise the
                        // progress wheel stays visible until a later rebuild.
                        if(topChips!=null&&topChips.size()>0) {
                            try {
                                for (int i = 0; i < topChips.size(); i++) {
                                    try {
                                        // One wrapper per group holds its title and a flexbox of
                                        // chips. It is added to the banner only after all of its
                                        // chips are in place.
                                        ViewGroup topChipWrapWindow = (ViewGroup) inflater.inflate(R.layout.onboard_topchip_wrap_view, layout, false);
                                        final CategoryItem cat = topChips.get(i);
                                        try {
                                            TextView collectionTitle = (TextView) topChipWrapWindow.findViewById(R.id.our_newTxt);
                                            collectionTitle.setText(cat.getName());
                                            collectionTitle.setTypeface(getBoldFont());
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try{
                                            FlexboxLayout flexboxLayout=(FlexboxLayout) topChipWrapWindow.findViewById(R.id.flexibox);
                                            for(int j=0;j<cat.getCategories().size(); j++){
                                                final Category category=cat.getCategories().get(j);
                                                final ViewGroup topChipWindow = (ViewGroup) inflater.inflate(R.layout.onboard_topchip_new_chips, flexboxLayout, false);
                                                final TextView txt = (TextView) topChipWindow.findViewById(R.id.topchiptext);
                                                txt.setText(category.getName());
                                                txt.setTypeface(getCondensedBoldFont());
                                                // selectedChips holds category keys from
                                                // getUrl(), not display names. This is how a
                                                // rebuilt page knows which chips to show as
                                                // selected.
                                                if (selectedChips.contains(category.getUrl())) {
                                                    txt.setBackgroundColor(Color.parseColor("#FD525A"));
                                                    txt.setTextColor(Color.parseColor("#FFFFFF"));
                                                }
                                                final CardView chipCard = (CardView) topChipWindow.findViewById(R.id.topchipview);
                                                chipCard.setCardBackgroundColor(Color.parseColor("#e4e4e4"));
                                                // Toggles the chip. The key's presence in
                                                // selectedChips decides the direction, the colours
                                                // are set to match, and followCategory sends the
                                                // matching follow or unfollow.
                                                topChipWindow.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        try {
                                                            if (!selectedChips.contains(category.getUrl())) {
                                                                selectedChips.add(category.getUrl());
                                                                txt.setBackgroundColor(Color.parseColor("#FD525A"));
                                                                txt.setTextColor(Color.parseColor("#FFFFFF"));
                                                                followCategory(true, category.getUrl(),category.getName());
                                                                try {
                                                                    AppHelper.trackEvent("On boarding", "top chip selected", AppHelper.eventLabel, false);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                try {
                                                                    // Only the first selection, when the list goes from
                                                                    // empty to one key, scrolls the list by the
                                                                    // single-list block's height, and only when the
                                                                    // helper's autoScroll flag is on.
                                                                    if(selectedChips.size()==1){
                                                                        if(AppHelper.autoScroll){
                                                                            chipsScroll.smoothScrollBy(0,singleListLayout.getHeight());
                                                                        }
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            } else {
                                                                selectedChips.remove(category.getUrl());
                                                                txt.setBackgroundColor(Color.parseColor("#DDDDDD"));
                                                                txt.setTextColor(Color.parseColor("#5A5A5A"));
                                                                followCategory(false, category.getUrl(),category.getName());
                                                                try {
                                                                    AppHelper.trackEvent("On boarding", "top chip removed", AppHelper.eventLabel, false);
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                            // Same counter rules as when the page was built; the
                                                            // two blocks must be kept in step when either
                                                            // changes.
                                                            final int mSelect = 5 - selectedChips.size();
                                                            if (selectedChips.size() == 0) {
                                                                subheader1.setText(getString(R.string.select_atleast)+" 5 "+getString(R.string.collections_from_above));
                                                                subheader.setBackgroundColor(Color.parseColor("#999999"));
                                                            } else if (selectedChips.size() > 4) {
                                                                subheader1.setText("");
                                                                subheader.setBackgroundColor(Color.parseColor("#FD525A"));
                                                            } else {
                                                                subheader1.setText(getString(R.string.please_sel) + " " + mSelect + " " + getString(R.string.more_txt));
                                                                subheader.setBackgroundColor(Color.parseColor("#999999"));
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                                flexboxLayout.addView(topChipWindow);
                                            }
                                            bannerLayout.addView(topChipWrapWindow);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                try {
                                    // All groups are drawn, so the spinner is hidden.
                                    ProgressWheel pw = (ProgressWheel) layout.findViewById(R.id.progress_wheel);
                                    pw.setVisibility(View.INVISIBLE);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        else{
                            try {
                                ProgressWheel pw = (ProgressWheel) layout.findViewById(R.id.progress_wheel);
                                pw.setVisibility(View.VISIBLE);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                    LayoutInflater inflater = LayoutInflater
                            .from(context);
                    // Sign-in page. It uses the same layout as the sign-up pager's single page,
                    // and its picture comes from the query "onboarding=signup".
                    layout = (ViewGroup) inflater.inflate(R.layout.onbarding_layout2,
                            container, false);
                    container.addView(layout);
                    try {
                        String base = new String(Base64.decode("aHR0cDovL2Nvb2tib29rYXBwLmluL1JJQS9ub2xhbkFwaS5waHA=", Base64.DEFAULT));
                        imageLoader.displayImage(base+"?onboarding=signup"+appHelper.getUrlParams(), (ImageView) layout
                                        .findViewById(R.id.largeImg),
                                imageOptions);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        TextView ourText = (TextView) layout.findViewById(R.id.our_newTxt);
                        TextView cookText = (TextView) layout.findViewById(R.id.cookbooktxt);
                        TextView textSmall1 = (TextView) layout.findViewById(R.id.textSmall1);
                        TextView textSmall11 = (TextView) layout.findViewById(R.id.textSmall11);
                        TextView textSmall12 = (TextView) layout.findViewById(R.id.textSmall12);
                        TextView textSmall2 = (TextView) layout.findViewById(R.id.textSmall2);
                        cookText.setTypeface(getExtraBoldFont());
                        ourText.setTypeface(getCondensedBoldFont());
                        textSmall1.setTypeface(getRobotoFont());
                        textSmall11.setTypeface(getRobotoFont());
                        textSmall12.setTypeface(getRobotoFont());
                        textSmall2.setTypeface(getMediumFont());
                        // Skip calls finishOnboarding(false, true). Outside sign-up mode that
                        // shows the confirmation dialog before leaving.
                        textSmall2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try{
                                    finishOnboarding(false,true);
                                    AppHelper.trackEvent("On boarding", "skip clicked", AppHelper.eventLabel, false);
                                }catch (Exception e){e.printStackTrace();}
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try{
                        TextView btnTxt = (TextView) layout.findViewById(R.id.fbTxt);
                        btnTxt.setTypeface(getCondensedBoldFont());
                        // The visible card forwards its click to the LoginButton in the layout,
                        // which starts the Facebook login with the read permissions set on it.
                        final CardView authButton = (CardView) layout.findViewById(R.id.cardFacebook);
                        final LoginButton fbButton=(LoginButton)layout.findViewById(R.id.authButton);
                        try {
                            fbButton.setReadPermissions("email");
                            fbButton.setReadPermissions("user_friends");
                            fbButton.setReadPermissions("public_profile");
                            fbButton.setReadPermissions("user_birthday");
                            fbButton.setReadPermissions("user_location");
                        }catch (Exception e){e.printStackTrace();}
                        fbButton.setReadPermissions(Arrays.asList("public_profile", "user_friends", "email", "user_location","user_birthday"));
                        authButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try{
                                    fbButton.performClick();
                                    try {
                                        AppHelper.trackEvent("On boarding", "fb signin clicked", AppHelper.eventLabel, false);
                                    }catch (Exception e){e.printStackTrace();}
                                }catch (Exception e){e.printStackTrace();}
                            }
                        });
                    }catch (Exception e){e.printStackTrace();}
                    try{
                        TextView btnTxt = (TextView) layout.findViewById(R.id.googleTxt);
                        btnTxt.setTypeface(getCondensedBoldFont());
                        final CardView authButton = (CardView) layout.findViewById(R.id.cardGoogle);
                        authButton.performClick();
                        // The Google card hands sign-in to MainActivity. This page has no sign-out
                        // branch, unlike the sign-up pager.
                        authButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try{
                                    ((MainActivity)getActivity()).signInWithGoogle();
                                    try {
                                        AppHelper.trackEvent("On boarding", "google sign in clicked", AppHelper.eventLabel, false);
                                    }catch (Exception e){e.printStackTrace();}
                                }catch (Exception e){e.printStackTrace();}
                            }
                        });
                    }catch (Exception e){e.printStackTrace();}
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return layout;
        }

    }
    /**
     * One page only: the sign-in page used when fromSignUp is true. Unlike page 2 of the
     * onboarding pager, it shows logged-in states and toggles Google sign-in, and it is redrawn
     * through refreshSignupAdapter.
     */
    private class SignupPagerAdapter extends PagerAdapter {

        private Context context;

        public SignupPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            container.removeView((View) object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup layout = null;
            switch (position) {
                case 0:
                    try {
                        try {
                            // Building the page counts as showing it. The welcome callback fires
                            // on the first build for a user who is not signed in, and welcomeShown
                            // keeps later rebuilds from firing it again.
                            if (!welcomeShown && !AppHelper.signedIn) {
                                ((MainActivity) getActivity()).onSignupPageShown();
                                welcomeShown = true;
                            }
                        } catch (Exception e) {e.printStackTrace();}
                        LayoutInflater inflater = LayoutInflater
                                .from(context);
                        layout = (ViewGroup) inflater.inflate(R.layout.onbarding_layout2,
                                container, false);
                        container.addView(layout);
                        try {
                            String base = new String(Base64.decode("aHR0cDovL2Nvb2tib29rYXBwLmluL1JJQS9ub2xhbkFwaS5waHA=", Base64.DEFAULT));
                            imageLoader.displayImage(base+"?onboarding=signup"+appHelper.getUrlParams(), (ImageView) layout
                                            .findViewById(R.id.largeImg),
                                    imageOptions);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            TextView ourText = (TextView) layout.findViewById(R.id.our_newTxt);
                            TextView cookText = (TextView) layout.findViewById(R.id.cookbooktxt);
                            TextView textSmall1 = (TextView) layout.findViewById(R.id.textSmall1);
                            TextView textSmall11 = (TextView) layout.findViewById(R.id.textSmall11);
                            TextView textSmall12 = (TextView) layout.findViewById(R.id.textSmall12);
                            TextView textSmall2 = (TextView) layout.findViewById(R.id.textSmall2);
                            cookText.setTypeface(getExtraBoldFont());
                            ourText.setTypeface(getCondensedBoldFont());
                            textSmall1.setTypeface(getRobotoFont());
                            textSmall11.setTypeface(getRobotoFont());
                            textSmall12.setTypeface(getRobotoFont());
                            textSmall2.setTypeface(getMediumFont());
                            textSmall2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try{
                                        finishOnboarding(false,true);
                                        // Events from this pager use the "Sign in page" category
                                        // instead of "On boarding".
                                        AppHelper.trackEvent("Sign in page", "skip clicked", AppHelper.eventLabel, false);
                                    }catch (Exception e){e.printStackTrace();}
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try{
                            TextView btnTxt = (TextView) layout.findViewById(R.id.fbTxt);
                            btnTxt.setTypeface(getCondensedBoldFont());
                            final CardView authButton = (CardView) layout.findViewById(R.id.cardFacebook);
                            final LoginButton fbButton=(LoginButton)layout.findViewById(R.id.authButton);
                            try {
                                fbButton.setReadPermissions("email");
                                fbButton.setReadPermissions("user_friends");
                                fbButton.setReadPermissions("public_profile");
                                fbButton.setReadPermissions("user_birthday");
                                fbButton.setReadPermissions("user_location");
                            }catch (Exception e){e.printStackTrace();}
                            fbButton.setReadPermissions(Arrays.asList("public_profile", "user_friends", "email", "user_location","user_birthday"));
                            authButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try{
                                        fbButton.performClick();
                                        try {
                                            AppHelper.trackEvent("Sign in page", "fb signin clicked", AppHelper.eventLabel, false);
                                        }catch (Exception e){e.printStackTrace();}
                                    }catch (Exception e){e.printStackTrace();}
                                }
                            });
                        }catch (Exception e){e.printStackTrace();}
                        try{
                            TextView btnTxt = (TextView) layout.findViewById(R.id.googleTxt);
                            btnTxt.setTypeface(getCondensedBoldFont());
                            final CardView authButton = (CardView) layout.findViewById(R.id.cardGoogle);
                            authButton.performClick();
                            authButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try{
                                        // Acts on the helper's Google flag at tap time: it signs
                                        // in when that flag is false and signs out when it is
                                        // true.
                                        if(!appHelper.googleLoggedIn) {
                                            ((MainActivity) getActivity()).signInWithGoogle();
                                        } else {
                                            ((MainActivity) getActivity()).signOutFromGoogle();
                                        }
                                        try {
                                            AppHelper.trackEvent("Sign in page", "google sign in clicked", AppHelper.eventLabel, false);
                                        }catch (Exception e){e.printStackTrace();}
                                    }catch (Exception e){e.printStackTrace();}
                                }
                            });
                        }catch (Exception e){e.printStackTrace();}

                        try {
                            TextView googleTxt = (TextView) layout.findViewById(R.id.googleTxt);
                            TextView fbTxt = (TextView) layout.findViewById(R.id.fbTxt);
                            CardView cardFacebook = (CardView) layout.findViewById(R.id.cardFacebook);
                            CardView cardGoogle = (CardView) layout.findViewById(R.id.cardGoogle);
                            // Facebook is checked first, so if both flags are true the Facebook
                            // branch wins. INVISIBLE keeps the hidden card's space, so the other
                            // card does not move.
                            if(!appHelper.googleLoggedIn && !appHelper.facebookLoggedIn) {
                                cardFacebook.setVisibility(View.VISIBLE);
                                cardGoogle.setVisibility(View.VISIBLE);
                            } else if(appHelper.facebookLoggedIn){
                                // Example: with facebookLoggedIn true only the Facebook card is
                                // shown, relabelled with the logout text. With only googleLoggedIn
                                // true, the Google card is shown alone with that same string.
                                cardFacebook.setVisibility(View.VISIBLE);
                                cardGoogle.setVisibility(View.INVISIBLE);
                                fbTxt.setText(R.string.logout_fb);
                            } else if(appHelper.googleLoggedIn){
                                cardFacebook.setVisibility(View.INVISIBLE);
                                cardGoogle.setVisibility(View.VISIBLE);
                                googleTxt.setText(R.string.logout_fb);
                            }
                        }catch (Exception e){e.printStackTrace();}
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
            return layout;
        }
    }
}
