// Stand-in for androidx.fragment.app.Fragment (AndroidX Fragment library), which is not served
// here. It is driven by the FragmentManager stand-in of its FragmentActivity.
package androidx.fragment.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A screen part with its own view and lifecycle, hosted by a FragmentActivity. It cannot extend
 * android.app.Fragment, whose getActivity and getFragmentManager are final with other types.
 */
public class Fragment {
	static final int INITIALIZING = 0;
	static final int CREATED = 1;
	static final int STARTED = 2;
	static final int RESUMED = 3;

	/** How far the fragment's lifecycle has gone; CREATED also while it waits on the back stack. */
	int mState = INITIALIZING;
	/** Set while attached: from the first add until it is removed for good. */
	FragmentActivity mActivity;
	FragmentManager mFragmentManager;
	/** True while it is in its manager's list of added fragments. */
	boolean mAdded;
	/** The container id it was added to, or the android:id of its <fragment> tag. */
	int mFragmentId;
	View mView;
	private Bundle mArguments;
	private boolean mUserVisibleHint = true;

	public Fragment() {
	}

	public final FragmentActivity getActivity() {
		return mActivity;
	}

	public final FragmentManager getFragmentManager() {
		return mFragmentManager;
	}

	/**
	 * The view onCreateView returned; null before that and after the fragment left its
	 * container.
	 */
	public View getView() {
		return mView;
	}

	public void setArguments(Bundle args) {
		mArguments = args;
	}

	public final Bundle getArguments() {
		return mArguments;
	}

	public final Resources getResources() {
		return mActivity.getResources();
	}

	public final String getString(int resId) {
		return getResources().getString(resId);
	}

	public LayoutInflater getLayoutInflater(Bundle savedFragmentState) {
		return mActivity.getLayoutInflater();
	}

	public final boolean isAdded() {
		return mActivity != null && mAdded;
	}

	/** Added, and its view is attached to a window and shown. */
	public final boolean isVisible() {
		return isAdded() && mView != null && mView.getWindowToken() != null
				&& mView.getVisibility() == View.VISIBLE;
	}

	public void setUserVisibleHint(boolean isVisibleToUser) {
		mUserVisibleHint = isVisibleToUser;
	}

	public boolean getUserVisibleHint() {
		return mUserVisibleHint;
	}

	/**
	 * This host rebuilds no fragments when its activity is recreated, so there is nothing to
	 * retain.
	 */
	public void setRetainInstance(boolean retain) {
	}

	public void startActivity(Intent intent) {
		mActivity.startActivity(intent);
	}

	/** The result comes back to this fragment's onActivityResult. */
	public void startActivityForResult(Intent intent, int requestCode) {
		mActivity.startActivityFromFragment(this, intent, requestCode);
	}

	/****************************** LIFECYCLE (called by FragmentManager) ********************/
	public void onCreate(Bundle savedInstanceState) {
	}

	/**
	 * Returns the fragment's view; its manager puts it straight into the container. Null means no
	 * view.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}

	public void onViewStateRestored(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
