package me.yokeyword.fragmentation;

import android.app.Fragment;
import android.os.Bundle;

/**
 * STAND-IN for the Fragmentation library's SupportFragment (no registry here serves it); only the
 * members this app calls. A framework Fragment that calls onLazyInitView once, when its view exists
 * and it is shown for the first time (visible and not hidden), so a screen added hidden behind a tab
 * waits for its tab before loading.
 */
public class SupportFragment extends Fragment {
    private boolean lazyInitDone;
    private Bundle savedState;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        savedState = savedInstanceState;
        tryLazyInit();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        tryLazyInit();
    }

    private void tryLazyInit() {
        if (!lazyInitDone && getView() != null && !isHidden() && getUserVisibleHint()) {
            lazyInitDone = true;
            onLazyInitView(savedState);
        }
    }

    /**
     * Called once, the first time the fragment is shown with its view in place.
     */
    public void onLazyInitView(Bundle savedInstanceState) {
    }
}
