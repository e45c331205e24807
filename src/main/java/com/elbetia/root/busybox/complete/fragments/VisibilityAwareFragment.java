/*
 * Merges the pager's user-visible hint with resume and pause into one pair of callbacks:
 * onBecomeVisible fires when the fragment is both resumed and marked visible, onBecomeHidden when
 * either stops being true. Subclasses implement only those two, since the three overrides are
 * final.
 */
package com.elbetia.root.busybox.complete.fragments;

import android.support.v4.app.Fragment;

public abstract class VisibilityAwareFragment extends Fragment {
    private boolean resumed;

    @Override
    public final void setUserVisibleHint(boolean isVisibleToUser) {
        // If it's the same, avoid doing anything to prevent duplicate calls
        boolean visibilityChanged = resumed && isVisibleToUser != getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (visibilityChanged) {
            if (isVisibleToUser) {
                onBecomeVisible();
            } else {
                onBecomeHidden();
            }
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        resumed = true;
        if (getUserVisibleHint()) {
            onBecomeVisible();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        resumed = false;
        if (getUserVisibleHint()) {
            onBecomeHidden();
        }
    }

    protected abstract void onBecomeVisible();
    protected abstract void onBecomeHidden();
}
