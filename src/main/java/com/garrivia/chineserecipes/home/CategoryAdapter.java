/*
 * Shows a list of category cards built from a JSON array. Each object supplies a "name" for the
 * card label and a "category" string, which is stored as the card tag and used as the click
 * target. On a tap, a "category" value containing the "recipehub.example" marker goes to
 * MainActivity.openLink together with the name. Any other value is wrapped in a Category, and a
 * CategoryGridFragment replaces the frame container through the shared FragmentManager, with the
 * change added to the back stack.
 */
package com.garrivia.chineserecipes.home;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garrivia.chineserecipes.Activities.MainActivity;
import com.garrivia.chineserecipes.R;
import com.garrivia.chineserecipes.categories.CategoryGridFragment;
import com.garrivia.chineserecipes.models.Category;

import java.util.regex.Pattern;

import org.json.JSONArray;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private static final Pattern ASTERISKS_PATTERN = Pattern
			.compile("\\*\\*");
	/**
	 * Row source. Each element must be an object with string "name" and "category" keys; otherwise
	 * binding throws, the exception is logged, and the card keeps whatever it showed before.
	 */
	private final JSONArray categories;
    /**
     * Supplied by the host screen; every transaction started from a card click goes through it.
     */
    private final FragmentManager fragmentManager;
	private final Typeface nameTypeface;
	private final Typeface secondaryTypeface;

	public CategoryAdapter(JSONArray categories, Typeface nameTypeface,
			Typeface secondaryTypeface, FragmentManager fragmentManager) {
		this.categories = categories;
        this.fragmentManager = fragmentManager;
		this.nameTypeface = nameTypeface;
		this.secondaryTypeface = secondaryTypeface;
	}

	@Override
	public int getItemCount() {
		// The row count is read from the array on each call, so it follows the array's current
		// length.
		return categories.length();
	}

	@Override
	public int getItemViewType(int position) {
		// Returning the position gives every row its own view type, so RecyclerView only reuses a
		// holder for the same position and never moves one between rows.
		return position;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
		// This cast holds because onCreateViewHolder only ever returns CategoryViewHolder
		// instances.
		CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;

		try {
			final String name = categories.getJSONObject(position).getString(
					"name");
            categoryViewHolder.title.setText(name);
            categoryViewHolder.title.setTypeface(nameTypeface);
            categoryViewHolder.card.setTag(categories.getJSONObject(position)
                    .getString("category"));
            categoryViewHolder.card.setVisibility(View.VISIBLE);
            // The listener captures the position and rereads the array on every tap, so it acts on
            // whatever object sits at that index when the card is clicked.
            categoryViewHolder.card.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try {
						// web categories are opened as links, the rest as a category grid
						if (categories.getJSONObject(position)
								.getString("category").contains("recipehub.example")) {
							try {
								// Passes the "category" value as the link and the name as the
								// title; the meaning of the trailing false is set by openLink.
								MainActivity.openLink(
										categories.getJSONObject(
												position).getString("category"),
											 categories.getJSONObject(
												position).getString("name"),
												fragmentManager, false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Category category;
							try {
								Fragment fragment = new CategoryGridFragment();
								FragmentTransaction fragmentTransaction=fragmentManager
										.beginTransaction();
								// Animation setup is wrapped in its own try, so a failure there is
								// logged and the fragment replacement still goes ahead.
								try {
									fragmentTransaction
											.setCustomAnimations(android.R.anim.fade_in,
													android.R.anim.fade_out);
								} catch (Exception e) {
									e.printStackTrace();
								}
								category = new Category();
								category.setUrl(categories.getJSONObject(
										position).getString("category"));
								category.setName(
										categories.getJSONObject(position).getString("name"));

								// The Category travels under the key "category" with "type" set to
								// "category", the same keys OfflineCategoryAdapter uses for this
								// fragment.
								Bundle args = new Bundle();
								args.putSerializable("category",
										category);
								args.putString("type", "category");
								fragment.setArguments(args);

								fragmentTransaction.replace(R.id.frame_container,
										fragment);
								// The back stack entry is named after the category, so Back
								// returns to this list.
								fragmentTransaction.addToBackStack(category.getName());
								fragmentTransaction.commit();
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        // Every row inflates catlist_single, whatever viewType is.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.catlist_single, parent, false);
        return new CategoryViewHolder(v);
	}

    public static class CategoryViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public CardView card;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            // The layout must contain topchipview and topchiptext; binding uses both without null
            // checks.
            card = (CardView)itemView.findViewById(R.id.topchipview);
            title = (TextView) itemView.findViewById(R.id.topchiptext);
        }

    }
}
