/*
 * Reads every saved meal plan from MealPlanDatabase when the view is built. It splits the rows
 * into parallel column arrays and hands them to MealPlannerAdapter together with the activity and
 * its AppHelper. With no plans it shows the empty text instead. The list is loaded again only when
 * the view is built again.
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
import com.garrivia.chineserecipes.home.MealPlannerAdapter;
import com.garrivia.chineserecipes.utils.MealPlanDatabase;

import java.util.ArrayList;

/**
 * The saved meal plans, newest first; each row offers deleting the plan or opening its recipe.
 */
public class MealPlannerFragment extends Fragment {

    public MealPlannerFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_list, container, false);
        ListView listView = (ListView) rootView.findViewById(R.id.list_view);
        TextView emptyText = (TextView) rootView.findViewById(R.id.empty_text);
        try {
            MealPlanDatabase db = new MealPlanDatabase(getActivity());
            // The database is closed right after the read; the adapter receives only the copied
            // strings.
            db.open();
            ArrayList<String[]> plans = db.getMealPlans();
            db.close();
            // A null or empty result shows the empty message and skips the adapter.
            if (plans == null || plans.isEmpty()) {
                emptyText.setText(R.string.mealplanner_empty);
                emptyText.setVisibility(View.VISIBLE);
                return rootView;
            }
            emptyText.setVisibility(View.GONE);
            int count = plans.size();
            // each plan is {title, recipeId, recipeName, image, time, category}
            String[] titles = new String[count];
            String[] ids = new String[count];
            String[] names = new String[count];
            String[] images = new String[count];
            String[] times = new String[count];
            String[] categories = new String[count];
            // Position i in every array belongs to the same plan, so the adapter can index them
            // all by row. A row with fewer than six fields throws, and the catch leaves the list
            // empty.
            for (int i = 0; i < count; i++) {
                String[] plan = plans.get(i);
                titles[i] = plan[0];
                ids[i] = plan[1];
                names[i] = plan[2];
                images[i] = plan[3];
                times[i] = plan[4];
                categories[i] = plan[5];
            }
            listView.setAdapter(new MealPlannerAdapter(getActivity(), R.layout.mealplanner_row, titles, titles, images, ids,
                    ((MainActivity) getActivity()).appHelper, count, getActivity(), names, times, categories, (MainActivity) getActivity()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Set on every resume, so coming back from a pushed page restores this title.
            getActivity().setTitle(getString(R.string.mealplanner_title));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
