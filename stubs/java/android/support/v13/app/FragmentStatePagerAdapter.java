// Stand-in for support-v13's FragmentStatePagerAdapter (support-v13 is not served here): a
// PagerAdapter for the support-v4 ViewPager whose pages are android.app.Fragments.
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Each page is a fragment made by getItem when the pager needs the page and removed when the
 * pager lets the page go, so only the pages around the current one exist. The pager's changes are
 * committed together in finishUpdate. The fragments' own state is not kept for later; when the
 * activity is recreated, the page fragments the FragmentManager brings back are removed and the
 * pager builds its pages afresh.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private final ArrayList<Fragment> mFragments = new ArrayList<>();
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        mFragments.remove(fragment);
        getTransaction().remove(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitAllowingStateLoss();
            mCurTransaction = null;
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = getItem(position);
        // Only the primary page shows its options menu.
        fragment.setMenuVisibility(false);
        getTransaction().add(container.getId(), fragment);
        mFragments.add(fragment);
        return fragment;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    /**
     * Removes the page fragments saved by saveState, which the FragmentManager has brought back.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }

        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        for (String key : bundle.keySet()) {
            Fragment fragment = mFragmentManager.getFragment(bundle, key);
            if (fragment != null) {
                getTransaction().remove(fragment);
            }
        }
    }

    /**
     * Saves references to the current page fragments, for restoreState.
     */
    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        for (int i = 0; i < mFragments.size(); i++) {
            mFragmentManager.putFragment(state, "f" + i, mFragments.get(i));
        }
        return state;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
            }
            if (fragment != null) {
                fragment.setMenuVisibility(true);
            }
            mCurrentPrimaryItem = fragment;
        }
    }

    private FragmentTransaction getTransaction() {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        return mCurTransaction;
    }
}
