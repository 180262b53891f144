/*
 * Builds alert dialogs whose title and message come from the app's own layouts: the constructor
 * inflates both views, installs them as the custom title and content view, and keeps references to
 * their text and icon widgets. The title, message and icon setters are overridden to write into
 * those widgets and return this builder, so calls can still be chained.
 */
package org.syvanor.android.symptofree.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.syvanor.android.symptofree.R;

public class CustomAlertDialogBuilder extends AlertDialog.Builder {

    private final Context mContext;

    private TextView mTitle;

    private ImageView mIcon;

    private TextView mMessage;

    public CustomAlertDialogBuilder(final Context context) {
        super(context);

        mContext = context;

        // Views are inflated without a parent because they are handed to the builder below rather
        // than added to a parent here.
        View titleView = View.inflate(mContext, R.layout.alert_dialog_title, null);
        mTitle = (TextView) titleView.findViewById(R.id.alertTitle);
        mIcon = (ImageView) titleView.findViewById(R.id.icon);
        super.setCustomTitle(titleView);

        View messageView = View.inflate(mContext, R.layout.alert_dialog_message, null);
        mMessage = (TextView) messageView.findViewById(R.id.message);
        super.setView(messageView);
    }

    @Override
    public CustomAlertDialogBuilder setTitle(final int textResId) {
        mTitle.setText(textResId);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setTitle(final CharSequence title) {
        mTitle.setText(title);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(final int textResId) {
        mMessage.setText(textResId);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setMessage(final CharSequence message) {
        mMessage.setText(message);
        return this;
    }

    /**
     * Both icon setters change the ImageView inside the custom title, not the builder's built-in
     * icon.
     */
    @Override
    public CustomAlertDialogBuilder setIcon(final int resId) {
        mIcon.setImageResource(resId);
        return this;
    }

    @Override
    public CustomAlertDialogBuilder setIcon(final Drawable icon) {
        mIcon.setImageDrawable(icon);
        return this;
    }

}
