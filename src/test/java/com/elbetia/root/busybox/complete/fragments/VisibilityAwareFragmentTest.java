/*
 * Checks that VisibilityAwareFragment reports each visibility change exactly once, whether it
 * comes from the user-visible hint or from the host's pause and resume.
 */
package com.elbetia.root.busybox.complete.fragments;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class VisibilityAwareFragmentTest {

	/**
	 * Counts each callback so the test can assert exact call numbers.
	 */
	public static class Counting extends VisibilityAwareFragment {
		int visible;
		int hidden;

		@Override
		protected void onBecomeVisible() {
			visible++;
		}

		@Override
		protected void onBecomeHidden() {
			hidden++;
		}
	}

	@Test
	public void tellsOnceWhenShownAndOnceWhenHidden() {
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		Counting fragment = new Counting();
		host.get().getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
		assertEquals(1, fragment.visible);

		fragment.setUserVisibleHint(false);
		assertEquals(1, fragment.hidden);
		// Pausing a fragment that is already hidden must not report hiding a second time.
		host.pause();
		assertEquals(1, fragment.hidden);

		fragment.setUserVisibleHint(true);
		assertEquals(1, fragment.visible);
		// Setting the hint back while paused reports nothing; resuming is what makes the fragment
		// visible again.
		host.resume();
		assertEquals(2, fragment.visible);
	}
}
