// Stand-in for androidx.fragment.app.DialogFragment (AndroidX Fragment library), which is not
// served here.
package androidx.fragment.app;

import android.app.Dialog;
import android.os.Bundle;

/**
 * A fragment without a container that shows the dialog onCreateDialog builds.
 */
public class DialogFragment extends Fragment {

	/** Adds this fragment to the manager, then builds its dialog and shows it. */
	public void show(FragmentManager manager, String tag) {
		manager.beginTransaction().add(0, this, tag).commit();
		onCreateDialog(null).show();
	}

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new Dialog(getActivity());
	}
}
