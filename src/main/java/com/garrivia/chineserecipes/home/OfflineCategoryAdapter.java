/*
 * Shows a grid of offline categories from parallel string arrays: an upper-cased name, a subtitle
 * and a thumbnail per position, with the planner title view blanked. It reuses
 * MealPlannerAdapter's view holder on the offline_row layout. A tap builds a Category from the
 * row's name and url and swaps a CategoryGridFragment into frame_container, naming the back stack
 * entry after the category. It then records an analytics event whether or not the swap succeeded.
 */
package com.garrivia.chineserecipes.home;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.utils.AppHelper;
import com.garrivia.chineserecipes.categories.CategoryGridFragment;
import com.garrivia.chineserecipes.models.Category;
import com.garrivia.chineserecipes.data.DataSource;

/**
 * Grid adapter for the categories available offline; a tap opens the
 * category's recipe grid.
 **/
@SuppressLint({ "ViewHolder", "NewApi" })
public class OfflineCategoryAdapter extends ArrayAdapter<String> {
	ImageLoader imageLoader;
	AppHelper appHelper;
	Context context;
	Activity activity;
	// Row count supplied by the caller. The names, subtitles, imageUrls and categories arrays are
	// indexed up to this value.
	int count;
	String[] imageUrls;
	// Per-row values stored as each Category's url when its card is tapped.
	String[] categories;
	String[] names;
	String[] subtitles;
	
	MainActivity mainActivity;
	// Kept from the constructor; getView and the click handler never read it.
	DataSource dataSource;

	public Typeface extraBoldTypeface() {
		return Typeface.createFromAsset(context.getAssets(),
				"WorkSans-ExtraBold.ttf");
	}

	public Typeface lightTypeface() {
		return Typeface.createFromAsset(context.getAssets(), "Roboto-Light.ttf");
	}

	public OfflineCategoryAdapter(Context context, int row_xml_id,
			String[] categoryNames, String[] names, String[] smallImages,
			String[] images, AppHelper appHelper, int count, Activity act,
			String[] categories, String[] subtitles, String[] recipeSubtitles,
			MainActivity mainActivity,DataSource dataSource) {
		// categoryNames only feeds the superclass; getCount and getView rely on count and the
		// stored arrays.
		super(context, row_xml_id, categoryNames);
		this.appHelper = appHelper;
		this.imageUrls = smallImages;
		this.count = count;
		this.activity = act;
		this.context = context;
		this.categories = categories;
		this.names = names;
		this.subtitles = subtitles;
		this.mainActivity = mainActivity;
        this.dataSource = dataSource;
		
	}

	@Override
	public int getCount() {
		return this.count;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Borrows MealPlannerAdapter's holder class, which works because offline_row carries the
		// same view ids.
		MealPlannerAdapter.MealPlannerViewHolder holder = null;

		if (convertView == null) {
			LayoutInflater inflater = this.activity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.offline_row, null);
			holder = new MealPlannerAdapter.MealPlannerViewHolder();
			holder.plannerTitle = (TextView) convertView
					.findViewById(R.id.plannetTitle);
			holder.dishName = (TextView) convertView.findViewById(R.id.dishname);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.time_text_grid);
			holder.thumb = (ImageView) convertView.findViewById(R.id.thumb1);
			holder.timeIcon = (ImageView) convertView
					.findViewById(R.id.time_icon);
			holder.card = (CardView) convertView.findViewById(R.id.grid_card);
			// Title and name both use the extra-bold font. Each helper call loads the font from
			// assets again, once per inflated row.
			holder.plannerTitle.setTypeface(extraBoldTypeface());
			holder.dishName.setTypeface(extraBoldTypeface());
			holder.timeText.setTypeface(lightTypeface());
			convertView.setTag(holder);
		} else {
			holder = (MealPlannerAdapter.MealPlannerViewHolder) convertView.getTag();
		}
		// The planner title is always cleared, so a recycled row never shows leftover text there.
		holder.plannerTitle.setText("");
		try {
			// A short names array or a null entry is logged, and the view keeps its previous text.
			holder.dishName.setText(names[position].toUpperCase());
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		try {
			//showing number of recipes for each category
			holder.timeText.setText(subtitles[position] + " ");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		// imageUrls is read without a guard, so it must hold an entry for every position below
		// count.
		imageLoader.displayImage(imageUrls[position], holder.thumb);
		holder.card.setOnClickListener(new OnClickListener() {
			 @SuppressLint("CommitTransaction")
			@Override
			public void onClick(View v) {
				try {
					// Casts the stored activity, not the Context, to MainActivity. Any other
					// activity type throws, and the outer catch logs it.
					MainActivity mainActivity = (MainActivity) activity;
					FragmentTransaction fragmentTransaction = mainActivity
							.getSupportFragmentManager().beginTransaction();
					Fragment fragment = new CategoryGridFragment();
					try {
						fragmentTransaction.setCustomAnimations(android.R.anim.fade_in,
								android.R.anim.fade_out);
					} catch (Exception e) {
						e.printStackTrace();
					}

						// Uses the same arguments as CategoryAdapter: the Category under
						// "category" and "type" set to "category".
						Category category = new Category();
						category.setName(names[position]);
						category.setUrl(categories[position]);
						
						Bundle args = new Bundle();
						args.putSerializable("category", category);
						args.putString("type", "category");
						fragment.setArguments(args);
						
						fragmentTransaction.replace(R.id.frame_container, fragment);
						// The back stack entry is named after the category, so Back returns to
						// this grid.
						fragmentTransaction.addToBackStack(category.getName());
						fragmentTransaction.commit();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
			 
			 // Runs after the navigation try block, so the event is tracked even if opening the
			 // grid failed. Its own failures are only logged.
			 try{
			 AppHelper.trackEvent("Offline Categories", "offline cat selected from offline list", AppHelper.analyticsTracker, false);
			}catch(Exception e){
				 e.printStackTrace();
			 }

			 
			}
		});
		return convertView;

	}

}
