// Stand-in for the Android support library's FragmentTransaction: only the members this app
// calls. The operations are recorded and run in order by the FragmentManager after commit.
package android.support.v4.app;

import java.util.ArrayList;

public class FragmentTransaction {
    private static final int ADD = 0, REMOVE = 1, SHOW = 2, HIDE = 3;

    private static class Op {
        final int cmd;
        final Fragment fragment;
        final int containerId;

        Op(int cmd, Fragment fragment, int containerId) {
            this.cmd = cmd;
            this.fragment = fragment;
            this.containerId = containerId;
        }
    }

    private final FragmentManager manager;
    private final ArrayList<Op> ops = new ArrayList<Op>();

    FragmentTransaction(FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction add(int containerViewId, Fragment fragment) {
        ops.add(new Op(ADD, fragment, containerViewId));
        return this;
    }

    public FragmentTransaction remove(Fragment fragment) {
        ops.add(new Op(REMOVE, fragment, 0));
        return this;
    }

    public FragmentTransaction show(Fragment fragment) {
        ops.add(new Op(SHOW, fragment, 0));
        return this;
    }

    public FragmentTransaction hide(Fragment fragment) {
        ops.add(new Op(HIDE, fragment, 0));
        return this;
    }

    /**
     * Returns nothing and sets no committed flag, whereas the library's commit returns an int
     * identifier and throws IllegalStateException if the same transaction is committed twice.
     */
    public void commit() {
        manager.enqueue(this);
    }

    void run() {
        for (Op op : ops) {
            switch (op.cmd) {
                case ADD:
                    manager.add(op.fragment, op.containerId);
                    break;
                case REMOVE:
                    manager.remove(op.fragment);
                    break;
                default:
                    manager.setHidden(op.fragment, op.cmd == HIDE);
                    break;
            }
        }
    }
}
