/*
 * Wraps the EditText with id editor, found once inflation finishes, and watches every edit to it.
 * Each non-empty edit sends a message with what = 12 to an optional Handler. After
 * enableLengthLimit, each edit also trims the text to the current limit. getComment returns the
 * raw, untrimmed text.
 */
package com.talrobex.dualspaceprox.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.talrobex.dualspaceprox.R;
import com.talrobex.dualspaceprox.util.TextLengthUtil;

public class CommentEditorLayout extends LinearLayout {

    /**
     * The limit is static, so every instance shares it; the value set by one editor's last edit is
     * what the others see until their own next edit.
     */
    private static int maxLength = 200;
    private static final int MIN_LENGTH = 10;
    private Handler handler = null;

    private EditText editText;


    private boolean lengthLimitEnabled = false;

    public CommentEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private final TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            int length = s.toString().trim().length();
            if (handler != null) {
                // The check uses the untrimmed length, so whitespace-only text still sends the
                // message.
                if (s.toString().length() > 0) {
                    Message message = new Message();
                    message.what = 12;
                    handler.sendMessage(message);
                }
            }

            // Only after enableLengthLimit does the limit switch between 15 and 200 and cut the
            // text to it; before that it keeps its last value.
            if (lengthLimitEnabled) {
                if (TextLengthUtil.needsShortLimit(s.toString())) {
                    maxLength = 15;
                } else {
                    maxLength = 200;
                }
                if (s.length() > maxLength) {
                    // Deleting inside afterTextChanged fires the watcher again, and that second
                    // pass finds the text within the limit and stops. Example: 205 characters with
                    // a limit of 200 deletes positions 200 to 205, leaving 200.
                    s.delete(maxLength, s.length());
                }
            }
        }
    };

    public void enableLengthLimit() {
        lengthLimitEnabled = true;
    }

    public String getComment() {
        return editText.getText().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // getComment must not be called before this runs, because editText is null until inflation
        // finishes.
        editText = findViewById(R.id.editor);
        editText.addTextChangedListener(textWatcher);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

}
