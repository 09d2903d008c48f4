/*
 * Loads the list of available languages from a remote endpoint, shows them as radio buttons inside
 * a card, and commits the chosen one when the card is tapped. onCreateView sets up the views, the
 * shared preferences, the helper and appContext, then calls loadLanguages if the device is online
 * and shows the retry dialog if it is not. The dialog's retry button calls loadLanguages again.
 * Committing a language stores its code under "lang", logs analytics events, switches the
 * application resources' locale and restarts MainActivity. When the response holds exactly one
 * language, that language is committed at once and no list is shown.
 */
package com.garrivia.chineserecipes.categories;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.utils.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageFragment extends Fragment {
    AppHelper helper;
    TextView langText;
    CardView cardView;
    ProgressWheel progressWheel;
    SharedPreferences prefs;
    /**
     * Parallel lists filled from the response: index j in languageCodes pairs with index j in
     * languageNames, and each radio button is built from one such pair.
     */
    final ArrayList<String> languageCodes = new ArrayList<>();
    final ArrayList<String> languageNames = new ArrayList<>();
    /**
     * Starts as "en" and is replaced in onCreateView by the stored "lang" preference. After a
     * commit it holds the newly chosen code.
     */
    String selectedLang = "en";
    /**
     * This field is only ever assigned false here, so the page-loaded event in onCreateView is
     * sent each time the view is created.
     */
    boolean languageLogged = false;
    /**
     * Size of the last "languages" array. It decides between showing the list (more than one) and
     * committing directly (one).
     */
    int languageCount = 0;
    int tempIndex = 0;
    int tempCount = 0;

    /**
     * Builds a dialog the user cannot dismiss without choosing. Retry reloads the language list,
     * and cancel leaves this screen.
     */
    private AlertDialog createErrorDialog(String message) {
        // Builds on appContext, so this must not run before onCreateView has assigned
        // it.
        return new AlertDialog.Builder(appContext)
                .setCancelable(false) // This blocks the 'BACK' button
                .setTitle(getString(R.string.no_connection))
                .setMessage(message)
                .setPositiveButton(getString(R.string.retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The list is reloaded only if the connectivity check passes again.
                            // Otherwise the button press just closes the dialog.
                            if (AppHelper.isOnline(getActivity(), true)) {
                                loadLanguages();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            dialog.cancel();
                            // Leaves the screen by passing a back press to the hosting activity.
                            getActivity().onBackPressed();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .create();
    }

    /**
     * Starts an asynchronous GET for the language list. The base address is decoded from Base64 on
     * each call, and the helper's link parameters and "&type=isLang" are appended. The callbacks
     * below run later, after the request ends, and update the views created in onCreateView.
     */
    public void loadLanguages() {
        String url =new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT)) + helper.getLinkParams() + "&type=isLang" ;
        helper.getHttpClient().get(url, new AsyncHttpResponseHandler() {

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                // getString throws if the fragment is no longer attached. The surrounding catch
                // absorbs that case.
                try {
                    langText.setVisibility(View.INVISIBLE);
                    progressWheel.setVisibility(View.INVISIBLE);
                    createErrorDialog(getString(R.string.no_internet)).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onStart() {
            }
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    // The body must be a JSON object with a "languages" array of objects that each
                    // have "code" and "name". A missing key throws and ends in the catch at the
                    // end of this method.
                    JSONObject obj = new JSONObject(new String(response));
                    JSONArray languages = obj.getJSONArray("languages");
                    languageCount = languages.length();
                    // With two languages, such as codes "en" and "zh", the list is shown. With a
                    // single "zh", the else branch commits "zh" directly. An empty array reaches
                    // getJSONObject(0) in the else branch, which throws, so the error dialog is
                    // shown.
                    if(languageCount >1) {
                        for (int i = 0; i < languages.length(); i++) {
                            JSONObject data = languages.getJSONObject(i);
                            languageCodes.add(data.getString("code"));
                            languageNames.add(data.getString("name"));
                        }
                        langText.setVisibility(View.INVISIBLE);
                        progressWheel.setVisibility(View.INVISIBLE);
                        cardView.setVisibility(View.VISIBLE);
                        LayoutInflater mInflater = LayoutInflater.from(getActivity());
                        // rootView is assigned in onCreateView before the request is sent, so it
                        // exists when this callback runs.
                        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup1);
                        for (int j = 0; j < languageCount; j++) {
                            // The button is inflated with no parent, so its layout params are set
                            // explicitly before it is added to the group.
                            RadioButton rdbtn = (RadioButton) mInflater.inflate(
                                    R.layout.customradio_button,
                                    null);

                            rdbtn.setLayoutParams(new ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));

                            // fill radio code and caption
                            rdbtn.setTag(languageCodes.get(j));
                            rdbtn.setText(languageNames.get(j));
                            // The font is loaded from assets again for each button.
                            rdbtn.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "Roboto-Regular.ttf"));
                            radioGroup.addView(rdbtn);
                        }
                        try {
                            // Pre-selects the button whose tag equals the current selectedLang. If
                            // no code matches, findViewWithTag returns null and getId throws. The
                            // catch then leaves every button unchecked.
                            radioGroup.check(radioGroup.findViewWithTag(selectedLang).getId());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // The choice is committed only by a tap on the card, not by selecting a
                        // radio button.
                        cardView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup1);
                                    // -1 means no button is checked. In that case the snackbar
                                    // below asks the user to pick one.
                                    if (radioGroup.getCheckedRadioButtonId() != -1) {
                                        RadioButton checked = (RadioButton) rootView.findViewById(radioGroup.getCheckedRadioButtonId());
                                        // The code goes under "lang", which onCreateView reads
                                        // back on the next visit. "firstrun" is set to false at
                                        // the same time.
                                        prefs.edit().putString("lang", checked.getTag().toString()).apply();
                                        prefs.edit().putBoolean("firstrun", false).apply();
                                        selectedLang = checked.getTag().toString();
                                        // For a selection "zh" and a country "US", the map holds
                                        // "zh", "zh_US" and "US_zh".
                                        Map<String, String> eventMap = new HashMap<>();
                                        eventMap.put("Language", selectedLang);
                                        eventMap.put("Language_Country", selectedLang + "_" + AppHelper.country);
                                        eventMap.put("Country_Language", AppHelper.country + "_" + selectedLang);
                                        try {
                                            AppHelper.trackEvent("Language Changed", selectedLang, "Country- " + AppHelper.country, false);
                                            FlurryAgent.logEvent("Change Language", eventMap);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // The comparison ignores case. Any code other than
                                            // "en" becomes the locale, and "en" restores the
                                            // device default locale instead of an explicit English
                                            // locale.
                                            if (!selectedLang.toLowerCase().equals("en")) {
                                                Locale locale = new Locale(selectedLang);
                                                Configuration config = new Configuration();
                                                config.locale = locale;
                                                // The change is applied through the application
                                                // context's resources, not through this activity,
                                                // which is finished just below.
                                                appContext.getApplicationContext().getResources().updateConfiguration(config, null);
                                            } else {
                                                Configuration config = new Configuration();
                                                config.locale = Locale.getDefault();
                                                appContext.getApplicationContext().getResources().updateConfiguration(config, null);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        try {
                                            // Resets the preference that TabbedFragment reads to
                                            // decide whether to show its videos tab.
                                            AppHelper.prefs.edit().putString("videosEnabled", "false").apply();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Restarts MainActivity with CLEAR_TOP and NEW_TASK and a
                                        // "target" of "none". The current activity is finished
                                        // just before the start.
                                        Intent i = new Intent(getActivity(), MainActivity.class);
                                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        i.putExtra("target", "none");
                                        getActivity().finish();
                                        startActivity(i);
                                    } else {
                                        Snackbar.make(rootView, R.string.Language_check_dialog, Snackbar.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    }
                    else {
                        // Commits the only language the same way a card tap does, but without the
                        // videosEnabled reset.
                        JSONObject data = languages.getJSONObject(0);
                        prefs.edit().putString("lang", data.getString("code")).apply();
                        prefs.edit().putBoolean("firstrun", false).apply();
                        selectedLang = data.getString("code");
                        Map<String, String> eventMap = new HashMap<>();
                        eventMap.put("Language", selectedLang);
                        eventMap.put("Language_Country", selectedLang + "_" + AppHelper.country);
                        eventMap.put("Country_Language", AppHelper.country + "_" + selectedLang);
                        try {
                            AppHelper.trackEvent("Language Changed", selectedLang, "Country- " + AppHelper.country, false);
                            FlurryAgent.logEvent("Change Language", eventMap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            if (!selectedLang.toLowerCase().equals("en")) {
                                Locale locale = new Locale(selectedLang);
                                Configuration config = new Configuration();
                                config.locale = locale;
                                appContext.getApplicationContext().getResources().updateConfiguration(config, null);
                            } else {
                                Configuration config = new Configuration();
                                config.locale = Locale.getDefault();
                                appContext.getApplicationContext().getResources().updateConfiguration(config, null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Intent i = new Intent(getActivity(), MainActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.putExtra("target", "none");
                        getActivity().finish();
                        startActivity(i);

                    }
                } catch (Exception ex) {
                    try {
                        langText.setVisibility(View.INVISIBLE);
                        progressWheel.setVisibility(View.INVISIBLE);
                        createErrorDialog(getString(R.string.no_internet)).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ex.printStackTrace();
                }
                // onDataLoaded runs after both success paths and after handled parse errors, but
                // not from onFailure.
                try {
                    ((MainActivity) getActivity()).onDataLoaded();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    View rootView;
    /**
     * The activity from this fragment's onCreateView.
     */
    Context appContext;
    /**
     * Registers for options-menu callbacks so that onPrepareOptionsMenu can hide the search
     * action.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setHasOptionsMenu(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A new view is inflated on every call, and all the view fields below are re-bound to it.
        rootView = inflater.inflate(R.layout.custom, container, false);
        try {
            // The hosting MainActivity's helper is reused when there is one. Otherwise, or on any
            // exception, a new helper is built for this fragment.
            if(getActivity() instanceof MainActivity){
                helper = ((MainActivity) getActivity()).appHelper;
            }else {
                helper = new AppHelper(getActivity(), null);
            }
        }catch (Exception e) {
            helper = new AppHelper(getActivity(), null);
        }
        // A private preferences file named after the package holds "lang" and "firstrun".
        prefs = getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        // Until the response arrives, the spinner and label are visible and the card stays hidden.
        progressWheel.setVisibility(View.VISIBLE);
        cardView = (CardView) rootView.findViewById(R.id.card_view);
        cardView.setVisibility(View.INVISIBLE);
        langText = (TextView) rootView.findViewById(R.id.lang_txt);
        langText.setVisibility(View.VISIBLE);
        selectedLang = prefs.getString("lang", "en");
        // Must be assigned before loadLanguages or createErrorDialog runs, because both use it to
        // build the error dialog.
        appContext = getActivity();
        if (AppHelper.isOnline(getActivity(), true)) {
            loadLanguages();
        }else {
            AlertDialog dialog = createErrorDialog(getString(R.string.no_internet));
            dialog.show();
        }
        if (!languageLogged) {
            try {
                AppHelper.trackEvent("Language Page Loaded", "Current language- " + selectedLang, "Country- " + AppHelper.country + " phoneLang- " + AppHelper.phoneLanguage, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        languageLogged = false;
        return rootView;
    }
    @Override
    public void onPause() {
        // Passes true, the opposite of the setDisplayHomeAsUpEnabled(false) call made in onResume.
        try {
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        try {
            // The catch covers menus that have no search item, where findItem returns null.
            menu.findItem(R.id.action_search).setVisible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sets up MainActivity for this screen. The toolbar is shown, the search bar is hidden, the
     * language item is checked, the title is set, the up arrow is removed and the app bar is
     * expanded without animation.
     */
    @Override
    public void onResume() {
        try {
            ((MainActivity) getActivity()).toolbar.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).searchBar.setVisibility(View.GONE);
            ((MainActivity) getActivity()).navigationView.getMenu().findItem(R.id.nav_language).setChecked(true);
            getActivity().setTitle(getString(R.string.language_title));
            ((MainActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            try {
                ((MainActivity) getActivity()).appBarLayout.setExpanded(true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The tab strip belongs to the activity and is shared with TabbedFragment, which may
            // have left it visible.
            getActivity().findViewById(R.id.tabs).setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onResume();
    }
}
