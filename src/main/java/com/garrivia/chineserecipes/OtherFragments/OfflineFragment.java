/*
 * Lists the pages kept in AppHelper's recipeStore. Each saved Category supplies a name, an image,
 * a key url and a subtitle counting its stored recipes; these go into parallel arrays for
 * OfflineCategoryAdapter, along with the follow store. A missing or empty store shows the empty
 * text instead.
 */
package com.garrivia.chineserecipes.OtherFragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.home.OfflineCategoryAdapter;
import com.garrivia.chineserecipes.models.Category;
import com.garrivia.chineserecipes.utils.AppHelper;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * The category pages saved for offline use; a tap opens the page's grid.
 */
public class OfflineFragment extends Fragment {

    public OfflineFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.list_view);
        TextView emptyText = (TextView) rootView.findViewById(R.id.empty_text);
        try {
            AppHelper appHelper = ((MainActivity) getActivity()).appHelper;
            // Read on the main thread when the view is built.
            ArrayList<Category> pages = appHelper.recipeStore.getAll();
            if (pages == null || pages.isEmpty()) {
                emptyText.setText(R.string.offline_empty);
                emptyText.setVisibility(View.VISIBLE);
                return rootView;
            }
            emptyText.setVisibility(View.GONE);
            int count = pages.size();
            String[] names = new String[count];
            String[] images = new String[count];
            String[] keys = new String[count];
            String[] subtitles = new String[count];
            for (int i = 0; i < count; i++) {
                Category page = pages.get(i);
                names[i] = page.getName();
                images[i] = page.getImageUrl();
                keys[i] = page.getUrl();
                int recipes = 0;
                try {
                    // The stored recipe data is parsed as a JSON array and its length is the
                    // count, so two entries give a subtitle formatted with 2. Data that does not
                    // parse leaves 0, and the page is still listed.
                    recipes = new JSONArray(page.getRecipeData()).length();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                subtitles[i] = getString(R.string.recipes_count, recipes);
            }
            listView.setAdapter(new OfflineCategoryAdapter(getActivity(), R.layout.offline_row, names, names, images, images,
                    appHelper, count, getActivity(), keys, subtitles, subtitles, (MainActivity) getActivity(), appHelper.followStore));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Set on each resume, so the title returns after a pushed page is popped.
            getActivity().setTitle(getString(R.string.offline_title));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
