/*
 * Click handler for a grid of selectable icon cells in an Activity. It clears the highlight and
 * the "selected" tag on the other cells, highlights the clicked one, and shows its content
 * description in the R.id.cycle_hints TextView. Markers in the description are turned into icons
 * by HelperUtil.insertImagesIntoText when present. A view whose class is exactly LinearLayout is
 * treated as a two-part cell whose peers sit in two rows of its grandparent. Any other view is a
 * single icon whose peers are its parent's children. The view's context must be an Activity for
 * the hint lookup cast to succeed.
 */
package org.syvanor.android.symptofree.utils;

import android.app.Activity;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.syvanor.android.symptofree.R;

public class IconSelectClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
        // An exact class match, so LinearLayout subclasses take the single-icon branch.
        if(v.getClass().equals(LinearLayout.class)) {
            // Relies on the layout shape: the grandparent's children at indexes 3 and 4 are the
            // two rows of cells, and each cell is a ViewGroup with at least two children.
            ViewGroup linearLayoutOne = (ViewGroup)((ViewGroup)v.getParent().getParent()).getChildAt(3);
            ViewGroup linearLayoutTwo = (ViewGroup)((ViewGroup)v.getParent().getParent()).getChildAt(4);

            // Every cell in both rows is reset first, so only the clicked cell ends up highlighted
            // and tagged.
            for (int i = 0; i < linearLayoutOne.getChildCount(); i++) {
                linearLayoutOne.getChildAt(i).
                        setBackgroundColor(v.getContext().
                                getResources().getColor(R.color.transparent));
                ((ViewGroup) linearLayoutOne.getChildAt(i)).getChildAt(0).setTag("");
                ((ViewGroup) linearLayoutOne.getChildAt(i)).getChildAt(1).setTag("");
            }
            for (int i = 0; i < linearLayoutTwo.getChildCount(); i++) {
                linearLayoutTwo.getChildAt(i).
                        setBackgroundColor(v.getContext().
                                getResources().getColor(R.color.transparent));
                ((ViewGroup) linearLayoutTwo.getChildAt(i)).getChildAt(0).setTag("");
                ((ViewGroup) linearLayoutTwo.getChildAt(i)).getChildAt(1).setTag("");
            }

            ViewGroup layout = (ViewGroup)v;

            // Joins the two children's descriptions. A null description is concatenated as the
            // text "null".
            String description = "" + layout.getChildAt(0).getContentDescription()
                    + layout.getChildAt(1).getContentDescription();
            SpannableString spannedDescription = HelperUtil.insertImagesIntoText(description, v.getResources());
            if(spannedDescription != null) {
                TextView hintView = (TextView)
                        ((Activity) v.getContext()).findViewById(R.id.cycle_hints);
                hintView.setText(spannedDescription);
            } else {
                TextView hintView = (TextView)
                        ((Activity) v.getContext()).findViewById(R.id.cycle_hints);
                hintView.setText(description);
            }

            // Applied after the reset loops, so the clicked cell is not cleared again.
            v.setBackgroundResource(R.drawable.icon_selected);
            layout.getChildAt(0).setTag("selected");
            layout.getChildAt(1).setTag("selected");
        } else {
            for (int i = 0; i < ((ViewGroup)v.getParent()).getChildCount(); i++) {
                ((ViewGroup)v.getParent()).getChildAt(i).
                        setBackgroundColor(v.getContext().
                                getResources().getColor(R.color.transparent));
                ((ViewGroup)v.getParent()).getChildAt(i).setTag("");
                // The cast needs the description to be a String, not just a CharSequence. When it
                // is empty, the view is treated as a ViewGroup and its first two children's
                // descriptions are used.
                String description = (String)v.getContentDescription();
                if(null == description || "".equals(description)) {
                    ViewGroup layout = (ViewGroup)v;
                    description = "" + layout.getChildAt(0).getContentDescription()
                            + layout.getChildAt(1).getContentDescription();
                }
                SpannableString spannedDescription = HelperUtil.insertImagesIntoText(description, v.getResources());
                if(spannedDescription != null) {
                    TextView hintView = (TextView)
                            ((Activity) v.getContext()).findViewById(R.id.cycle_hints);
                    hintView.setText(spannedDescription);
                } else {
                    TextView hintView = (TextView)
                            ((Activity) v.getContext()).findViewById(R.id.cycle_hints);
                    hintView.setText(description);
                }
            }

            // Here the tag goes on the clicked view itself, whereas the two-part branch tags its
            // two children.
            v.setBackgroundResource(R.drawable.icon_selected);
            v.setTag("selected");
        }
    }
}
