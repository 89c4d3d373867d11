// Stands in for android.support.v4.app.FragmentActivity of the Android support library.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

public class FragmentActivity extends Activity {
    private final FragmentManager mFragments = new FragmentManager(this, null);
    private final Map<Integer, Fragment> mResultFragments = new HashMap<>();
    private final Map<View, Fragment> mContextMenuFragments = new HashMap<>();
    private boolean mResumed;

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.executePending(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        mFragments.dispatchResume();
    }

    @Override
    protected void onPause() {
        mFragments.dispatchPause();
        mResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mFragments.destroyAll();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = mResultFragments.remove(requestCode);
        if (fragment == null) {
            // A result with no registered fragment goes to every added fragment here, while the
            // library hands such a result to the activity alone.
            mFragments.dispatchActivityResult(requestCode, resultCode, data);
        } else if (fragment.isAdded()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every fragment, nested ones included, gets the permission result here, while the library
        // delivers it only to the fragment that made the request.
        mFragments.dispatchRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Fragment fragment = mContextMenuFragments.get(v);
        if (fragment != null && fragment.isAdded()) {
            fragment.onCreateContextMenu(menu, v, menuInfo);
        } else {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return mFragments.dispatchContextItemSelected(item) || super.onContextItemSelected(item);
    }

    boolean isHostResumed() {
        return mResumed;
    }

    void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        mResultFragments.put(requestCode, fragment);
        startActivityForResult(intent, requestCode);
    }

    void registerForContextMenu(Fragment fragment, View view) {
        mContextMenuFragments.put(view, fragment);
        registerForContextMenu(view);
    }
}
