// Stands in for android.support.v4.app.Fragment of the Android support library (a small fragment host of its own).
package android.support.v4.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentManager mManager;
    FragmentManager mChildManager;
    View mView;
    int mContainerId;
    String mTag;
    boolean mAdded;
    boolean mHidden;
    boolean mResumed;
    private Bundle mArguments;

    public void onCreate(Bundle savedInstanceState) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroyView() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    }

    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    public View getView() {
        return mView;
    }

    public boolean isAdded() {
        return mAdded;
    }

    public String getTag() {
        return mTag;
    }

    public int getId() {
        return mContainerId;
    }

    public FragmentManager getChildFragmentManager() {
        if (mChildManager == null) {
            mChildManager = new FragmentManager(null, this);
        }
        return mChildManager;
    }

    public Fragment getParentFragment() {
        return mManager != null ? mManager.getParent() : null;
    }

    public FragmentActivity getActivity() {
        return mManager != null ? mManager.getActivity() : null;
    }

    public Context getContext() {
        return getActivity();
    }

    public Resources getResources() {
        return host().getResources();
    }

    public String getString(int resId) {
        return getResources().getString(resId);
    }

    public Bundle getArguments() {
        return mArguments;
    }

    /**
     * Arguments can be replaced at any time here, while the support library's setArguments throws
     * IllegalStateException once the fragment is active.
     */
    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public void startActivity(Intent intent) {
        host().startActivity(intent);
    }

    /**
     * Any request code is accepted here, while the support library throws IllegalArgumentException
     * for codes that use more than the lower 16 bits.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        host().startActivityFromFragment(this, intent, requestCode);
    }

    public void registerForContextMenu(View view) {
        host().registerForContextMenu(this, view);
    }

    void performResume() {
        if (!mResumed) {
            // There is no check that the override called through to super, unlike the library,
            // which throws SuperNotCalledException.
            onResume();
            mResumed = true;
        }
        if (mChildManager != null) {
            mChildManager.dispatchResume();
        }
    }

    void performPause() {
        if (mChildManager != null) {
            mChildManager.dispatchPause();
        }
        if (mResumed) {
            mResumed = false;
            onPause();
        }
    }

    private FragmentActivity host() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            throw new IllegalStateException("Fragment " + this + " not attached to an activity");
        }
        return activity;
    }
}
