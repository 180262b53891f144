// Stand-in for androidx.fragment.app.FragmentTransaction (AndroidX Fragment library), which is
// not served here. A commit carries out the operations at once.
package androidx.fragment.app;

import java.util.ArrayList;

/**
 * A list of add and replace operations for one FragmentManager. Put on the back stack, it is
 * undone by the next back press.
 */
public class FragmentTransaction {
	/** One add or replace; replaced holds what a replace took out of the container. */
	private static class Op {
		final int containerId;
		final Fragment fragment;
		final boolean replace;
		ArrayList<Fragment> replaced = new ArrayList<Fragment>();

		Op(int containerId, Fragment fragment, boolean replace) {
			this.containerId = containerId;
			this.fragment = fragment;
			this.replace = replace;
		}
	}

	private final FragmentManager mManager;
	private final ArrayList<Op> mOps = new ArrayList<Op>();
	private boolean mAddToBackStack;

	FragmentTransaction(FragmentManager manager) {
		mManager = manager;
	}

	public FragmentTransaction add(int containerViewId, Fragment fragment) {
		mOps.add(new Op(containerViewId, fragment, false));
		return this;
	}

	/** The tag is not kept: nothing looks fragments up by tag. */
	public FragmentTransaction add(int containerViewId, Fragment fragment, String tag) {
		return add(containerViewId, fragment);
	}

	/** Takes every fragment out of the container, then adds this one. */
	public FragmentTransaction replace(int containerViewId, Fragment fragment) {
		mOps.add(new Op(containerViewId, fragment, true));
		return this;
	}

	public FragmentTransaction replace(int containerViewId, Fragment fragment, String tag) {
		return replace(containerViewId, fragment);
	}

	/** The name is not kept: entries are popped one at a time, or all at once. */
	public FragmentTransaction addToBackStack(String name) {
		mAddToBackStack = true;
		return this;
	}

	/**
	 * Carries out the operations now. Returns the back stack index of this transaction, or -1 if
	 * it is not on the back stack.
	 */
	public int commit() {
		for (Op op : mOps) {
			if (op.replace) {
				op.replaced = mManager.fragmentsIn(op.containerId);
				for (Fragment f : op.replaced) {
					mManager.removeFragment(f, mAddToBackStack);
				}
			}
			mManager.addFragment(op.fragment, op.containerId);
		}
		if (!mAddToBackStack) return -1;
		mManager.pushBackStack(this);
		return mManager.getBackStackEntryCount() - 1;
	}

	/** The same as commit: this host does not refuse commits after the state was saved. */
	public int commitAllowingStateLoss() {
		return commit();
	}

	/** Called when the back stack pops this transaction: the operations are reversed. */
	void undo() {
		for (int i = mOps.size() - 1; i >= 0; i--) {
			Op op = mOps.get(i);
			mManager.removeFragment(op.fragment, false);
			for (Fragment f : op.replaced) {
				mManager.addFragment(f, op.containerId);
			}
		}
	}
}
