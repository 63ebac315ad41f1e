/*
 * Builds the top bar with an add icon and a settings icon, then colours the bar from the THEME
 * preference. The add icon calls HomeActivity.handleAddItem, so the fragment needs HomeActivity as
 * its host, which the cast in onCreateView also requires. The settings icon swaps SettingsFragment
 * into content_layout.
 */
package com.selsabex.mdatavault;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class HeadingFragment extends Fragment {

	private HomeActivity context;
	SharedPreferences prefs;
	ThemeManager themeManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The cast throws ClassCastException under any other host activity.
		context = (HomeActivity) getActivity();

		View view = inflater.inflate(R.layout.fragment_heading, container,
				false);

		themeManager = new ThemeManager(getActivity());

		ImageView plusImage = (ImageView) view.findViewById(R.id.plus);
		ImageView settingsImage = (ImageView) view.findViewById(R.id.settings);

		plusImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				context.handleAddItem(view);
			}
		});

		settingsImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				FragmentManager fragmentManager = getActivity()
						.getSupportFragmentManager();

				// Popping any earlier settingsFragment entry, together with everything above it,
				// before adding a new one keeps repeated taps from stacking several settings
				// screens.
				getFragmentManager().popBackStack("settingsFragment",
						FragmentManager.POP_BACK_STACK_INCLUSIVE);

				SettingsFragment settingsFragment = new SettingsFragment();

				FragmentTransaction transaction = fragmentManager
						.beginTransaction();

				transaction.replace(R.id.content_layout, settingsFragment);
				transaction.addToBackStack("settingsFragment");

				transaction.commit();

			}
		});

		applyUserTheme(view);
		return view;

	}

	private void applyUserTheme(View v) {

		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.headingLayout);

		// THEME defaults to 6 (grey) when unset. Values 1 to 9 pick a colour, 6 and 9 both give
		// grey, and any other value leaves the layout's own background.
		int theme = prefs.getInt("THEME", 6);

		switch (theme) {

		case 1:
			layout.setBackgroundColor(context.getResources().getColor(
					R.color.black));
			break;

		case 2:
			layout.setBackgroundColor(context.getResources().getColor(
					R.color.blue));
			break;

		case 3:
			layout.setBackgroundColor(context.getResources().getColor(
					R.color.red));
			break;

		case 4:
			layout.setBackgroundColor(context.getResources().getColor(
					R.color.green));
			break;

		case 5:
			layout.setBackgroundColor(context.getResources().getColor(
					R.color.cyan));
			break;

		case 6:
			layout.setBackgroundColor(context.getResources().getColor(
					R.color.grey));
			break;

		case 7:
			layout.setBackgroundColor(context.getResources().getColor(
					R.color.pink));
			break;

		case 8:
			layout.setBackgroundColor(context.getResources().getColor(
					R.color.saffron));
			break;

		case 9:
			layout.setBackgroundColor(context.getResources().getColor(
					R.color.grey));
			break;
		}

	}

}
