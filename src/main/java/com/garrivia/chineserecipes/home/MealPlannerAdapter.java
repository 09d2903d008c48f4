/*
 * Fills a grid of planned meals from parallel string arrays indexed by row position: dish name,
 * upper-cased meal title, cooking time and a thumbnail loaded through the shared ImageLoader.
 * Tapping a card opens a dialog with two actions. Delete removes the plan from MealPlanDatabase by
 * its meal title and, when a MainActivity was supplied, shows a confirmation and replaces the
 * screen with a new MealPlannerFragment so the list is rebuilt. The other action opens
 * RecipeDetailFragment for the row's recipe id. Both fragment swaps target frame_container and go
 * onto the back stack.
 */
package com.garrivia.chineserecipes.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.OtherFragments.MealPlannerFragment;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.utils.AppHelper;
import com.garrivia.chineserecipes.utils.MealPlanDatabase;
import com.garrivia.chineserecipes.categories.RecipeDetailFragment;
import com.garrivia.chineserecipes.models.Recipe;

/**
 * Meal planner grid adapter: shows the planned meals and offers deleting a
 * plan or opening its recipe.
 **/
@SuppressLint({ "InflateParams", "DefaultLocale" })
public class MealPlannerAdapter extends ArrayAdapter<String> {
	ImageLoader imageLoader;
	AppHelper appHelper;
	Context context;
	Activity activity;
	// Row count returned by getCount. It overrides the array given to the superclass, so every
	// array read by position needs at least this many entries, imageUrls above all because its
	// read is unguarded.
	int count;
	String[] imageUrls;
	String[] recipeIds;
	// Meal titles also serve as the key passed to deleteMealPlan.
	String[] mealTitles;
	String[] times;
	String[] recipeCategories;
	
	String[] dishNames;
	// May be null. In that case delete still removes the plan but skips the message and the screen
	// refresh.
	MainActivity mainActivity;

	// Each call loads a new Typeface from assets; getView calls these helpers only when it
	// inflates a new row.
	public Typeface extraBoldTypeface() {
		return Typeface.createFromAsset(context.getAssets(),
				"WorkSans-ExtraBold.ttf");
	}

	public Typeface lightTypeface() {
		return Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
	}

	public Typeface mediumTypeface() {
		return Typeface
				.createFromAsset(context.getAssets(), "WorkSans-Medium.ttf");
	}

	public MealPlannerAdapter(Context context, int row_xml_id,
			String[] subtitles, String[] tvTitles, String[] smallImages,
			String[] recIds, AppHelper appHelper, int count, Activity act,
			String[] recipeNames, String[] recipeTimes, String[] recipecates,
			MainActivity mainActivity) {
		// The superclass receives subtitles only for its own storage; row count and content come
		// from the fields set below.
		super(context, row_xml_id, subtitles);
		this.appHelper = appHelper;
		this.imageUrls = smallImages;
		this.recipeIds = recIds;
		this.count = count;
		this.activity = act;
		this.context = context;
		this.dishNames = recipeNames;
		this.mealTitles = tvTitles;
		this.times = recipeTimes;
		this.recipeCategories = recipecates;
		this.mainActivity = mainActivity;
	}

	// Package-private so OfflineCategoryAdapter can reuse it; any layout using it must carry the
	// same view ids.
	static class MealPlannerViewHolder {
		TextView plannerTitle;
		TextView dishName;
		TextView timeText;
		ImageView timeIcon;
		ImageView thumb;
		CardView card;
	}

	@Override
	public int getCount() {
		return this.count;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		MealPlannerViewHolder holder = null;

		// A new row looks up its views and sets its fonts once, then stores the holder in the tag;
		// a recycled row takes the holder back from the tag.
		if (convertView == null) {
			LayoutInflater inflater = this.activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.mealplanner_row, null);
			holder = new MealPlannerViewHolder();
			holder.plannerTitle = (TextView) convertView
					.findViewById(R.id.plannetTitle);
			holder.dishName = (TextView) convertView.findViewById(R.id.dishname);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.time_text_grid);
			holder.thumb = (ImageView) convertView.findViewById(R.id.thumb1);
			holder.timeIcon = (ImageView) convertView
					.findViewById(R.id.time_icon);
			holder.card = (CardView) convertView.findViewById(R.id.grid_card);
			holder.plannerTitle.setTypeface(extraBoldTypeface());
			holder.dishName.setTypeface(mediumTypeface());
			holder.timeText.setTypeface(lightTypeface());
			convertView.setTag(holder);
		} else {
			holder = (MealPlannerViewHolder) convertView.getTag();
		}
		// Each text field has its own try. A short array or a null entry for one field is logged
		// without stopping the others, and that view keeps its previous text.
		try {
			holder.dishName.setText(dishNames[position]);
		} catch (Exception e2) {
				e2.printStackTrace();
		}
		try {
			// toUpperCase without a locale argument uses the device's default locale.
			holder.plannerTitle.setText(mealTitles[position].toUpperCase());
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		try {
			// Four trailing spaces pad the time text.
			holder.timeText.setText(times[position]+"    ");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Fetched lazily, once per adapter. getInstance returns the library singleton, which must
		// already be configured before displayImage is called.
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		
		
		imageLoader.displayImage(imageUrls[position], holder.thumb);
		// The listener captures the position, so both dialog actions read this row's entries.
		holder.card.setOnClickListener(new OnClickListener() {
			 
			@Override
			public void onClick(View v) {
				final Dialog dialog = new Dialog(activity);
				dialog.setCancelable(true);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				dialog.setContentView(R.layout.meal_planner_options);

				// The dialog is shown after setContentView, so the findViewById lookups below find
				// the option views.
				dialog.show();
				
				TextView deleteTV = (TextView) dialog.findViewById(R.id.delete_recipe);
				TextView editImportTV = (TextView) dialog.findViewById(R.id.edit_import);
				
				deleteTV.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						try{
							dialog.dismiss();
							// The database is opened, used and closed within each delete.
							MealPlanDatabase database = new MealPlanDatabase(context);
							database.open();
							database.deleteMealPlan(mealTitles[position]);
							database.close();
							if(mainActivity!=null){
								mainActivity.showMessage(context.getString(R.string.mealplan_deleted), false, null, "", "");
								// Swapping in a fresh MealPlannerFragment rebuilds the list
								// without the deleted plan. executePendingTransactions runs any
								// earlier queued transactions before this one is committed.
								FragmentTransaction fragmentTransaction=mainActivity.getSupportFragmentManager().beginTransaction();
								MealPlannerFragment fragment = new MealPlannerFragment();
								fragmentTransaction.replace(R.id.frame_container, fragment);
								mainActivity.getSupportFragmentManager().executePendingTransactions();
								fragmentTransaction.addToBackStack(mainActivity.getString(R.string.mealplanner_title));
								fragmentTransaction.commit();
								
							}
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				});
				
				editImportTV.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						
						try {
							// Relies on the adapter's Context being a MainActivity. Any other
							// context throws ClassCastException, which is logged, and nothing
							// opens.
							MainActivity mainActivity = (MainActivity) getContext();
							FragmentTransaction fragmentTransaction = mainActivity
									.getSupportFragmentManager().beginTransaction();
							Fragment fragment = new RecipeDetailFragment();
							try {
								fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
										android.R.anim.fade_out);
							} catch (Exception e) {
								e.printStackTrace();
							}
							Bundle args = new Bundle();
							// Only the id is set on this Recipe, and RecipeDetailFragment receives
							// it under "recipe".
							Recipe recipe = new Recipe();
							recipe.setId(recipeIds[position]);
							args.putSerializable("recipe", recipe);
							fragment.setArguments(args);

							// The navigation controller may be null; back navigation is enabled
							// only when it exists.
							if (((MainActivity) getContext()).getNavigationController() != null) {
								((MainActivity) getContext()).getNavigationController()
										.setBackEnabled(true);
							}
							fragmentTransaction.replace(R.id.frame_container, fragment);
							// The back stack entry is named by the recipe id.
							fragmentTransaction.addToBackStack(recipeIds[position]);
							fragmentTransaction.commit();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
				});
				
			}
		});
		
		return convertView;
	}


}
