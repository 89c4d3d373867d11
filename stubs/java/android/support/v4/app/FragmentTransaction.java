// Stands in for android.support.v4.app.FragmentTransaction of the Android support library.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    static final int OP_ADD = 1;
    static final int OP_REPLACE = 2;
    static final int OP_HIDE = 3;
    static final int OP_SHOW = 4;

    static class Op {
        final int cmd;
        final int containerId;
        final Fragment fragment;
        final String tag;

        Op(int cmd, int containerId, Fragment fragment, String tag) {
            this.cmd = cmd;
            this.containerId = containerId;
            this.fragment = fragment;
            this.tag = tag;
        }
    }

    final List<Op> mOps = new ArrayList<>();
    private final FragmentManager mManager;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
        mOps.add(new Op(OP_ADD, containerViewId, fragment, tag));
        return this;
    }

    public FragmentTransaction replace(int containerViewId, Fragment fragment) {
        mOps.add(new Op(OP_REPLACE, containerViewId, fragment, null));
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        mOps.add(new Op(OP_HIDE, 0, fragment, null));
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        mOps.add(new Op(OP_SHOW, 0, fragment, null));
        return this;
    }

    /**
     * This returns nothing and can queue the same transaction twice, while the library's commit
     * returns an int and throws when commit was already called.
     */
    public void commit() {
        mManager.enqueue(this);
    }
}
