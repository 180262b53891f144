/*
 * Shows the start layout for a new user and, on every onStart, sends an event through the
 * application's analytics tracker and prepares the hint text. If the small hint view exists,
 * images are put into its text, and it fades out over twelve seconds and then disappears.
 * Otherwise the larger text view only gets the images.
 */
package org.syvanor.android.symptofree.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.syvanor.android.symptofree.R;
import org.syvanor.android.symptofree.SASApp;
import org.syvanor.android.symptofree.utils.HelperUtil;

/**
 * Start screen for a new user.
 */

public class NewUserHomeFragment extends Fragment {
    private FragmentActivity activity;


    /**
     * Public, and overwritten on each onStart with whichever hint view the layout has, the small
     * one first.
     */
    public TextView smallTV;


    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        return inflater.inflate(R.layout.start_new_user, container, false);
    }

    @Override public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        Tracker t = ((SASApp) activity.getApplication()).getDefaultTracker();

        // Sets the screen name on the shared tracker, so later hits from it carry this name too;
        // the event also carries custom dimension 1 set to "new_user".
        t.setScreenName("CycleEntry");
        t.send(new HitBuilders.EventBuilder()
                .setCategory("ui_event")
                .setAction("show_advice")
                .setLabel("new_user_home")
                .setCustomDimension(1, "new_user")
                .build());
            smallTV = ((TextView) getView().findViewById(R.id.tV_new_user_small));

            if (smallTV != null) {
          	  // Only a plain String is processed, so text that is already styled is left
          	  // untouched.
          	  if(smallTV.getText() instanceof String)	{
	      	  	// Insert images in string  	  	
	            CharSequence withImages = HelperUtil.insertImagesIntoText((String) smallTV.getText(), getResources());
	            // A text without images stays as it is.
	            if (withImages != null) smallTV.setText(withImages);
          	  }
          	    // Fades alpha from 1 to 0 over 12,000 ms; attached with setAnimation, it begins
          	    // when the view is next drawn instead of being started here.
          	    final AlphaAnimation myAnimation = new AlphaAnimation(1, 0);
            	  myAnimation.setDuration(12000);
            	  smallTV.setAnimation(myAnimation);
            	  myAnimation.setAnimationListener(new Animation.AnimationListener() {

                      @Override
                      public void onAnimationStart(Animation animation) {

                      }

                      @Override
                      public void onAnimationRepeat(Animation animation) {

                      }

                      @Override
                      public void onAnimationEnd(Animation animation) {
                          // Hiding the view at the end keeps it from jumping back to full opacity,
                          // since the animation does not keep its final alpha.
                          smallTV.setVisibility(View.GONE);

                      }
                  });

            } else {
                // Fallback for layouts without the small hint: the larger view gets the images but
                // no fade.
                smallTV = (TextView) getView().findViewById(R.id.tV_new_user);
                if (smallTV != null)
                    if(smallTV.getText() instanceof String)	{
                        // Insert images in string
                        smallTV.setText(HelperUtil.insertImagesIntoText((String) smallTV.getText(), getResources()));
                    }
            }
        }
}
