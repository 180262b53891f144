// Stand-in for androidx.fragment.app.FragmentManager (AndroidX Fragment library), which is not
// served here. Transactions and back presses take effect at once.
package androidx.fragment.app;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Keeps the fragments of one FragmentActivity, moves them along its lifecycle and keeps the back
 * stack.
 */
public class FragmentManager {
	/** Called after the back stack got an entry or lost one. */
	public interface OnBackStackChangedListener {
		void onBackStackChanged();
	}

	/**
	 * The attributes read from a <fragment> tag, in ascending id order as obtainStyledAttributes
	 * needs.
	 */
	private static final int[] FRAGMENT_ATTRS = { android.R.attr.name, android.R.attr.id };

	private final FragmentActivity mActivity;
	/** The added fragments in the order they were added. */
	private final ArrayList<Fragment> mAdded = new ArrayList<Fragment>();
	private final ArrayList<FragmentTransaction> mBackStack = new ArrayList<FragmentTransaction>();
	private final ArrayList<OnBackStackChangedListener> mListeners =
			new ArrayList<OnBackStackChangedListener>();
	/** The lifecycle state of the activity, which every added fragment is brought to. */
	private int mState = Fragment.CREATED;

	FragmentManager(FragmentActivity activity) {
		mActivity = activity;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(this);
	}

	/** The fragment added last with this container id or <fragment> tag id, or null. */
	public Fragment findFragmentById(int id) {
		for (int i = mAdded.size() - 1; i >= 0; i--) {
			if (mAdded.get(i).mFragmentId == id) return mAdded.get(i);
		}
		return null;
	}

	public int getBackStackEntryCount() {
		return mBackStack.size();
	}

	/** Flag of popBackStack: the named entry goes too; with no name, every entry goes. */
	public static final int POP_BACK_STACK_INCLUSIVE = 1;

	/**
	 * Pops the top entry, or with POP_BACK_STACK_INCLUSIVE all of them. Only unnamed pops are
	 * made in this app.
	 */
	public void popBackStack(String name, int flags) {
		while (popBackStackImmediate() && (flags & POP_BACK_STACK_INCLUSIVE) != 0) {
		}
	}

	public void addOnBackStackChangedListener(OnBackStackChangedListener listener) {
		mListeners.add(listener);
	}

	public void removeOnBackStackChangedListener(OnBackStackChangedListener listener) {
		mListeners.remove(listener);
	}

	/****************************** HOST SIDE *******************************/
	/**
	 * Attaches the fragment, creates it if it is new, puts its view into the container (none for
	 * id 0) and brings it to the activity's state.
	 */
	void addFragment(Fragment f, int containerId) {
		ViewGroup container =
				containerId != 0 ? (ViewGroup) mActivity.findViewById(containerId) : null;
		f.mFragmentId = containerId;
		createFragment(f, container);
		if (f.mView != null) container.addView(f.mView);
		moveToState(f, mState);
	}

	/**
	 * Takes the fragment out of its container. keep leaves it attached and created, as for a
	 * fragment that the back stack may bring back.
	 */
	void removeFragment(Fragment f, boolean keep) {
		moveToState(f, Fragment.CREATED);
		if (f.mView != null) ((ViewGroup) f.mView.getParent()).removeView(f.mView);
		f.mView = null;
		f.mAdded = false;
		mAdded.remove(f);
		if (!keep) {
			f.mState = Fragment.INITIALIZING;
			f.mActivity = null;
			f.mFragmentManager = null;
		}
	}

	/** The fragments added to this container, in the order they were added. */
	ArrayList<Fragment> fragmentsIn(int containerId) {
		ArrayList<Fragment> found = new ArrayList<Fragment>();
		for (Fragment f : mAdded) {
			if (f.mFragmentId == containerId) found.add(f);
		}
		return found;
	}

	void pushBackStack(FragmentTransaction transaction) {
		mBackStack.add(transaction);
		reportBackStackChanged();
	}

	/** Undoes the last back stack entry; false if there is none. */
	boolean popBackStackImmediate() {
		if (mBackStack.isEmpty()) return false;
		mBackStack.remove(mBackStack.size() - 1).undo();
		reportBackStackChanged();
		return true;
	}

	/**
	 * Builds the fragment of a <fragment> tag and returns its view for the inflater to add to
	 * parent. The view takes the tag's android:id, by which the fragment is found too.
	 */
	View inflateFragment(View parent, Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, FRAGMENT_ATTRS);
		String fname = a.getString(0);
		int id = a.getResourceId(1, View.NO_ID);
		a.recycle();
		Fragment f;
		try {
			f = (Fragment) context.getClassLoader().loadClass(fname).getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Unable to instantiate fragment " + fname, e);
		}
		f.mFragmentId = id;
		createFragment(f, (ViewGroup) parent);
		if (id != View.NO_ID) f.mView.setId(id);
		moveToState(f, mState);
		return f.mView;
	}

	/** Moves every added fragment to the activity's new lifecycle state. */
	void dispatchState(int state) {
		mState = state;
		for (Fragment f : new ArrayList<Fragment>(mAdded)) {
			if (f.mAdded) moveToState(f, state);
		}
	}

	/** Each added fragment saves its state into a bundle of its own within outState. */
	void saveAllState(Bundle outState) {
		Bundle states = new Bundle();
		for (int i = 0; i < mAdded.size(); i++) {
			Bundle state = new Bundle();
			mAdded.get(i).onSaveInstanceState(state);
			states.putBundle(Integer.toString(i), state);
		}
		outState.putBundle("android:support:fragments", states);
	}

	private void createFragment(Fragment f, ViewGroup container) {
		f.mActivity = mActivity;
		f.mFragmentManager = this;
		if (f.mState == Fragment.INITIALIZING) {
			f.onCreate(null);
			f.mState = Fragment.CREATED;
		}
		f.mView = f.onCreateView(mActivity.getLayoutInflater(), container, null);
		if (f.mView != null) f.onViewStateRestored(null);
		f.mAdded = true;
		mAdded.add(f);
	}

	/**
	 * Steps a created fragment up or down to the state. Each step is noted before its callback, so
	 * a fragment that a callback removes goes no further.
	 */
	private void moveToState(Fragment f, int state) {
		if (f.mState == Fragment.CREATED && state >= Fragment.STARTED) {
			f.mState = Fragment.STARTED;
			f.onStart();
		}
		if (f.mState == Fragment.STARTED && state == Fragment.RESUMED) {
			f.mState = Fragment.RESUMED;
			f.onResume();
		}
		if (f.mState == Fragment.RESUMED && state < Fragment.RESUMED) {
			f.mState = Fragment.STARTED;
			f.onPause();
		}
		if (f.mState == Fragment.STARTED && state < Fragment.STARTED) {
			f.mState = Fragment.CREATED;
			f.onStop();
		}
	}

	private void reportBackStackChanged() {
		for (OnBackStackChangedListener listener :
				new ArrayList<OnBackStackChangedListener>(mListeners)) {
			listener.onBackStackChanged();
		}
	}
}
