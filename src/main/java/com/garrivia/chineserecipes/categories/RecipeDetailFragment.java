/*
 * Shows one recipe and lets the user save it to a meal plan. onCreateView first shows whatever the
 * argument already holds. When ingredients are missing, it looks up the full recipe in
 * recipeStore, or else fetches it from the grid endpoint with type=recipes. Fetched recipes are
 * saved to the store and the one with the matching id is shown. showRecipe replaces the recipe
 * field, so the meal-plan dialog always saves the version shown last.
 */
package com.garrivia.chineserecipes.categories;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.models.Recipe;
import com.garrivia.chineserecipes.utils.AppHelper;
import com.garrivia.chineserecipes.utils.MealPlanDatabase;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * One recipe. The "recipe" argument may carry only its id (meal planner) or no ingredients (grid
 * cards); the full recipe then comes from the RecipeStore, else from the server.
 */
public class RecipeDetailFragment extends Fragment {
    View rootView;
    ProgressWheel progressWheel;
    AppHelper appHelper;
    Recipe recipe;

    public RecipeDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated anew on each onCreateView, unlike the grid, which keeps its view.
        rootView = inflater.inflate(R.layout.fragment_recipe_detail, container, false);
        progressWheel = (ProgressWheel) rootView.findViewById(R.id.progress_wheel);
        appHelper = ((MainActivity) getActivity()).appHelper;
        try {
            recipe = (Recipe) getArguments().getSerializable("recipe");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing argument gives an empty Recipe with a null id, so neither the display nor the
        // lookup below runs and the layout stays as inflated.
        if (recipe == null) {
            recipe = new Recipe();
        }
        progressWheel.setVisibility(View.GONE);
        // A name alone is enough to show the card straight away; the stored or fetched recipe
        // below may then overwrite it.
        if (!CategoryGridFragment.isEmpty(recipe.getName())) {
            showRecipe(recipe);
        }
        // An id-only recipe from the meal planner has no name, so nothing is shown until the store
        // or the server supplies it.
        if (CategoryGridFragment.isEmpty(recipe.getIngredients()) && recipe.getId() != null) {
            Recipe stored = appHelper.recipeStore.getRecipe(recipe.getId());
            if (stored != null) {
                showRecipe(stored);
            } else {
                fetchRecipe(recipe.getId());
            }
        }
        rootView.findViewById(R.id.add_mealplan_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMealPlanDialog();
            }
        });
        return rootView;
    }

    private void fetchRecipe(final String id) {
        progressWheel.setVisibility(View.VISIBLE);
        // Uses the same base endpoint as the grid, with type=recipes and the id as the page.
        String url = new String(Base64.decode("aHR0cHM6Ly9jb29rYm9va2FwcC5pbi9SSUEvZ3JpZC5waHA=", Base64.DEFAULT)) + "?type=recipes&page=" + id + appHelper.getUrlParams();
        appHelper.getHttpClient().get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                try {
                    progressWheel.setVisibility(View.GONE);
                    // Every recipe in the reply is saved, not only the requested one. If none
                    // matches the id, the wheel hides and the display stays as it was.
                    ArrayList<Recipe> list = CategoryGridFragment.parseRecipes(new JSONObject(new String(response)).getJSONArray("recipes"));
                    appHelper.recipeStore.saveRecipes(list);
                    for (Recipe r : list) {
                        if (id.equals(r.getId())) {
                            showRecipe(r);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                try {
                    progressWheel.setVisibility(View.GONE);
                    // On failure only a message appears, and whatever was already shown stays.
                    showMessage(R.string.no_internet);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }

    private void showRecipe(Recipe r) {
        // The field is replaced before displaying, so the dialog saves this recipe even if a view
        // update throws.
        recipe = r;
        try {
            setText(R.id.recipe_name, "", r.getName());
            setText(R.id.recipe_time, getString(R.string.time) + ": ", r.getDuration());
            setText(R.id.recipe_serves, getString(R.string.serves) + ": ", r.getServes());
            setText(R.id.recipe_calories, getString(R.string.calories) + ": ", r.getCalorie());
            setText(R.id.recipe_ingredients, getString(R.string.ingredients) + "\n", r.getIngredients());
            setText(R.id.recipe_directions, getString(R.string.directions) + "\n", r.getDirections());
            // ImageLoader loads the image asynchronously into the view.
            ImageLoader.getInstance().displayImage(r.getImageUrl(), (ImageView) rootView.findViewById(R.id.recipe_image));
            getActivity().setTitle(r.getName());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showMealPlanDialog() {
        try {
            // Inflated with no parent because the dialog owns this view.
            final View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_mealplan_title, null);
            new AlertDialog.Builder(getActivity())
                    .setTitle(getString(R.string.add_to_mealplanner))
                    .setView(dialogView)
                    .setPositiveButton(getString(R.string.save), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                String title = ((EditText) dialogView.findViewById(R.id.mealplan_title)).getText().toString().trim();
                                // A blank title (after trimming) only shows a message; the
                                // positive button still closes the dialog.
                                if (title.isEmpty()) {
                                    showMessage(R.string.mealplan_title_empty);
                                    return;
                                }
                                // The meal-plan database is opened and closed around each save.
                                MealPlanDatabase db = new MealPlanDatabase(getActivity());
                                db.open();
                                // a recipe carries no category, so the plan's category stays empty
                                db.addMealPlan(title, recipe.getId(), recipe.getName(), recipe.getImageUrl(), recipe.getDuration(), "");
                                db.close();
                                showMessage(R.string.mealplan_saved);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins label and value with no separator of its own, and a null value leaves only the label.
     */
    private void setText(int id, String label, String value) {
        ((TextView) rootView.findViewById(id)).setText(label + (value == null ? "" : value));
    }

    /**
     * Assumes a MainActivity host and uses the same message call as the grid fragment.
     */
    private void showMessage(int message) {
        ((MainActivity) getActivity()).showMessage(getString(message), false, null, "", "");
    }
}
