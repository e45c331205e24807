/*
 * Launcher activity that hosts the BusyBox fragment in its content view.
 */
package com.elbetia.root.busybox.complete;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elbetia.root.busybox.complete.fragments.BusyBoxFragment;

/**
 * The launcher activity: shows the BusyBox screen.
 */
public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation the fragment manager restores the fragment itself, so adding it again
		// would stack a second copy.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new BusyBoxFragment()).commit();
		}
	}
}
