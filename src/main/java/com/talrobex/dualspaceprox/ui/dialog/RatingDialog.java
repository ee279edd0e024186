package com.talrobex.dualspaceprox.ui.dialog;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.talrobex.dualspaceprox.R;

/**
 * Five-star rating prompt. Submit is enabled once a star is picked; it reads R.string.submit for 4
 * or 5 stars (the caller then opens the store) and dlg_rating_feedback below that (the caller
 * opens feedback). The submit listener gets that button, so its text tells which.
 */
public class RatingDialog extends BaseDialog {

    private static final int HIGH_RATING = 4;

    public RatingDialog(Context context) {
        super(context, 0, R.layout.dialog_rating);
        final TextView submit = findViewById(R.id.dlg_positive);
        RatingBar ratingBar = findViewById(R.id.dlg_rating_bar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                submit.setEnabled(rating > 0);
                submit.setText(rating >= HIGH_RATING ? R.string.submit : R.string.dlg_rating_feedback);
            }
        });
    }

    public void setSubmitListener(View.OnClickListener listener) {
        setClick(R.id.dlg_positive, listener);
    }

    /** The × in the corner. */
    public void setCloseListener(View.OnClickListener listener) {
        setClick(R.id.dlg_close, listener);
    }

    /** The "later" button. */
    public void setCancelListener(View.OnClickListener listener) {
        setClick(R.id.dlg_negative, listener);
    }
}
