package com.selsabex.mdatavault;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

/**
 * The screen after login: HeadingFragment above content_layout, which starts with the item list
 * and takes every later screen.
 */
public class HomeActivity extends FragmentActivity {

	/**
	 * Title of the item that the view and edit screens show.
	 */
	public static String navFlag;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.content_layout, new ContentFragment()).commit();
		}
	}

	public void handleAddItem(View view) {

		FragmentManager fragmentManager = getSupportFragmentManager();

		fragmentManager.popBackStack("addItemFragment",
				FragmentManager.POP_BACK_STACK_INCLUSIVE);

		FragmentTransaction transaction = fragmentManager.beginTransaction();

		transaction.replace(R.id.content_layout, new AddItemFragment());
		transaction.addToBackStack("addItemFragment");

		transaction.commit();

	}
}
