// Stands in for android.support.v4.app.FragmentManager of the Android support library.
package android.support.v4.app;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity mActivity;
    private final Fragment mParent;
    private final List<Fragment> mAdded = new ArrayList<>();
    private final List<FragmentTransaction> mPending = new ArrayList<>();

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    public Fragment findFragmentById(int id) {
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment fragment = mAdded.get(i);
            if (fragment.getId() == id) {
                return fragment;
            }
        }
        return null;
    }

    public Fragment findFragmentByTag(String tag) {
        if (tag == null) {
            return null;
        }
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            Fragment fragment = mAdded.get(i);
            if (tag.equals(fragment.getTag())) {
                return fragment;
            }
        }
        return null;
    }

    FragmentActivity getActivity() {
        return mParent != null ? mParent.getActivity() : mActivity;
    }

    Fragment getParent() {
        return mParent;
    }

    void enqueue(FragmentTransaction transaction) {
        mPending.add(transaction);
        // The transaction runs at once here when its containers exist, whereas the library's
        // commit only schedules it to run later on the main thread.
        executePending(mParent != null && mParent.getView() != null);
    }

    /**
     * Runs the waiting transactions whose containers exist; when strict, a missing container is an error.
     */
    void executePending(boolean strict) {
        while (!mPending.isEmpty()) {
            FragmentTransaction transaction = mPending.get(0);
            for (FragmentTransaction.Op op : transaction.mOps) {
                if ((op.cmd == FragmentTransaction.OP_ADD || op.cmd == FragmentTransaction.OP_REPLACE)
                        && findContainer(op.containerId) == null) {
                    if (strict) {
                        throw new IllegalArgumentException("No view found for id 0x"
                                + Integer.toHexString(op.containerId) + " for fragment " + op.fragment);
                    }
                    return;
                }
            }
            mPending.remove(0);
            for (FragmentTransaction.Op op : transaction.mOps) {
                run(op);
            }
        }
    }

    private ViewGroup findContainer(int id) {
        View view = null;
        if (mParent == null) {
            view = mActivity.findViewById(id);
        } else if (mParent.getView() != null) {
            view = mParent.getView().findViewById(id);
        }
        return view instanceof ViewGroup ? (ViewGroup) view : null;
    }

    private void run(FragmentTransaction.Op op) {
        switch (op.cmd) {
            case FragmentTransaction.OP_REPLACE:
                for (Fragment fragment : new ArrayList<>(mAdded)) {
                    if (fragment.mContainerId == op.containerId) {
                        removeFragment(fragment);
                    }
                }
                addFragment(op.fragment, op.containerId, op.tag);
                break;
            case FragmentTransaction.OP_ADD:
                addFragment(op.fragment, op.containerId, op.tag);
                break;
            default:
                Fragment fragment = op.fragment;
                // Hiding or showing changes only the flag and the view's visibility, while the
                // library also calls onHiddenChanged on the fragment.
                fragment.mHidden = op.cmd == FragmentTransaction.OP_HIDE;
                if (fragment.mView != null) {
                    fragment.mView.setVisibility(fragment.mHidden ? View.GONE : View.VISIBLE);
                }
                break;
        }
    }

    private void addFragment(Fragment fragment, int containerId, String tag) {
        if (fragment.mAdded) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        FragmentActivity activity = getActivity();
        ViewGroup container = findContainer(containerId);
        fragment.mManager = this;
        fragment.mContainerId = containerId;
        fragment.mTag = tag;
        fragment.mAdded = true;
        mAdded.add(fragment);

        // The saved state is always null, and onAttach, onActivityCreated and onStart are never
        // called, though the library calls them during the fragment lifecycle.
        fragment.onCreate(null);
        View view = fragment.onCreateView(activity.getLayoutInflater(), container, null);
        fragment.mView = view;
        if (view != null) {
            if (fragment.mHidden) {
                view.setVisibility(View.GONE);
            }
            if (view.getParent() == null) {
                // The view is added at match-parent size in both directions, which replaces its
                // own layout params, while the library adds it with the params it already has.
                container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
            }
            if (fragment.mChildManager != null) {
                fragment.mChildManager.executePending(true);
            }
            fragment.onViewCreated(view, null);
        }
        if (mParent == null ? activity.isHostResumed() : mParent.mResumed) {
            fragment.performResume();
        }
    }

    private void removeFragment(Fragment fragment) {
        mAdded.remove(fragment);
        fragment.performPause();
        if (fragment.mChildManager != null) {
            fragment.mChildManager.destroyAll();
            fragment.mChildManager = null;
        }
        // Removal runs only onPause and onDestroyView, while the library also calls onStop,
        // onDestroy and onDetach.
        fragment.onDestroyView();
        View view = fragment.mView;
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        fragment.mView = null;
        fragment.mAdded = false;
        fragment.mManager = null;
    }

    void dispatchResume() {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            fragment.performResume();
        }
    }

    void dispatchPause() {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            fragment.performPause();
        }
    }

    void destroyAll() {
        mPending.clear();
        for (int i = mAdded.size() - 1; i >= 0; i--) {
            removeFragment(mAdded.get(i));
        }
    }

    void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    void dispatchRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (fragment.mChildManager != null) {
                fragment.mChildManager.dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    boolean dispatchContextItemSelected(MenuItem item) {
        for (Fragment fragment : new ArrayList<>(mAdded)) {
            if (!fragment.mHidden) {
                if (fragment.onContextItemSelected(item)) {
                    return true;
                }
                if (fragment.mChildManager != null && fragment.mChildManager.dispatchContextItemSelected(item)) {
                    return true;
                }
            }
        }
        return false;
    }
}
