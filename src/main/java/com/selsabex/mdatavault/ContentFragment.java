/*
 * Builds the home list of saved item titles from the storedItems string set in default
 * SharedPreferences, or an empty-state layout when that set is missing or empty. Titles are sorted
 * in String natural order, which is case-sensitive, so "Zoo" lands before "apple". Tapping a title
 * writes it to the static HomeActivity.navFlag and swaps ViewItemFragment into content_layout with
 * a back-stack entry. applyUserTheme then themes whichever root layout was looked up.
 */
package com.selsabex.mdatavault;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

public class ContentFragment extends Fragment {
	
	private SharedPreferences prefs;
	ThemeManager themeManager;
	LinearLayout listLayout = null;
	RelativeLayout emptyListLayout = null;
	ArrayAdapter<String> adapter;
	
	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = null;
		
		ArrayList<String> itemList = new ArrayList<String>();
		
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		
		Set<String> storedItems = prefs.getStringSet("storedItems", null);
		
		themeManager = new ThemeManager(getActivity());
		
		// A null set, meaning the key was never written, and an empty set both take the empty-list
		// branch.
		if ((storedItems != null) && (storedItems.size() > 0)) {
		
			view = inflater.inflate(R.layout.fragment_custom_list, container, false);
											
			ListView listView = (ListView) view.findViewById(R.id.customListView);
			listLayout = (LinearLayout) view.findViewById(R.id.customListLayout);
			
			// The set from getStringSet is copied into a list so it can be sorted without touching
			// the preferences' own set.
			for (String item : storedItems) {
				itemList.add(item);
			}
			
			Collections.sort(itemList);
			
			adapter = new ArrayAdapter<String>(inflater.getContext(), R.layout.custom_list_item, itemList);

			listView.setAdapter (adapter);
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent,
						View view, int position, long id) {
					
					FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
					
					ViewItemFragment viewItemFragment = new ViewItemFragment();
										
					// The selected title is handed over through HomeActivity's static navFlag
					// field rather than through fragment arguments.
					HomeActivity.navFlag = ((TextView)view).getText().toString();
					
					FragmentTransaction transaction = fragmentManager.beginTransaction();

                    transaction.replace(R.id.content_layout, viewItemFragment);
                    transaction.addToBackStack("viewItemFragment");

                    transaction.commit();			
					
				}
	        });
		} else {
			
			view = inflater.inflate(R.layout.fragment_empty_list, container, false);
			emptyListLayout = (RelativeLayout) view.findViewById(R.id.emptyListLayout);
      	
		}
		
		applyUserTheme();
		return view;
	}

	@Override
	public void onDestroy(){
        super.onDestroy();
        
    }
	
	private void applyUserTheme() {
		
		ArrayList<Object> controls = new ArrayList<Object>();
		
		// The null checks keep a layout that was never looked up out of the controls passed to
		// ThemeManager.
		if (listLayout != null) {
			controls.add(listLayout);
		}
		
		if (emptyListLayout != null) {
			controls.add(emptyListLayout);
		}
		
		themeManager.applyTheme(controls);
		
	}
}
