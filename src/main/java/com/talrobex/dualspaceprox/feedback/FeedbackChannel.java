package com.talrobex.dualspaceprox.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.talrobex.dualspaceprox.R;

/**
 * One way to send feedback: an email app on this device, by its label and package.
 */
public class FeedbackChannel {
    public final String name;
    public final String packageName;

    public FeedbackChannel(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    /** A mail to the feedback address, opened in this channel's app, with message as the body. */
    public Intent buildIntent(Context context, String message) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.dlg_feedback_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dlg_feedback_subject, context.getString(R.string.app_name)));
        intent.putExtra(Intent.EXTRA_TEXT, message == null ? "" : message);
        intent.setPackage(packageName);
        return intent;
    }
}
