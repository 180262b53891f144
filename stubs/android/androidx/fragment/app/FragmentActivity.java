// Stand-in for androidx.fragment.app.FragmentActivity (AndroidX Fragment library), which is not
// served here. It drives the FragmentManager stand-in.
package androidx.fragment.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

/**
 * An activity that hosts fragments: they follow its lifecycle, back pops its back stack first,
 * and <fragment> tags in its layouts become fragments.
 */
public class FragmentActivity extends Activity {
	private final FragmentManager mFragments = new FragmentManager(this);
	/** The fragment that started an activity for a result, which then goes to it. */
	private Fragment mResultFragment;

	public FragmentManager getSupportFragmentManager() {
		return mFragments;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mFragments.dispatchState(Fragment.STARTED);
	}

	/** Fragments resume after the activity's own onResume is done. */
	@Override
	protected void onPostResume() {
		super.onPostResume();
		mFragments.dispatchState(Fragment.RESUMED);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mFragments.dispatchState(Fragment.STARTED);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mFragments.dispatchState(Fragment.CREATED);
	}

	/** The fragments' states are saved with the activity's; fragments are not rebuilt from them. */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mFragments.saveAllState(outState);
	}

	/** Pops the last back stack entry; only with an empty back stack does the activity go back. */
	@Override
	public void onBackPressed() {
		if (!mFragments.popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	/**
	 * Builds the fragment of a <fragment> tag; the inflater asks this of the activity for each
	 * tag.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if (!"fragment".equals(name)) return super.onCreateView(parent, name, context, attrs);
		return mFragments.inflateFragment(parent, context, attrs);
	}

	void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
		mResultFragment = fragment;
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Fragment fragment = mResultFragment;
		mResultFragment = null;
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
