/*
 * Suggests email domains while the user types. The drop-down holds domain suffixes, filtered by
 * the typed text from "@" on. SuggestionAdapter shows each row as the typed local part plus a
 * suffix. replaceText keeps that local part and appends the chosen suffix.
 */
package com.talrobex.dualspaceprox.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

import com.talrobex.dualspaceprox.R;

/**
 * 注册和登录 邮箱自动补全
 */
public class EmailAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    private static final String TAG = "EmailAutoCompleteTextView";
    /**
     * Default suffixes, replaced through setAdapterString.
     */
    private String[] suffixes = new String[] {
            "@gmail.com",
            "@yahoo.com",
            "@hotmail.com",
    };

    public EmailAutoCompleteTextView(Context context) {
        super(context);
        initView(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public EmailAutoCompleteTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        setAdapter(new SuggestionAdapter(context, R.layout.register_auto_complete_item, suffixes));
        // One typed character is enough to show suggestions.
        setThreshold(1);
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus returns with text present, filtering runs again so matching
                // suggestions are offered; empty text is skipped.
                if (hasFocus) {
                    String currentText = getText().toString();
                    if (!TextUtils.isEmpty(currentText)) {
                        performFiltering(currentText, 0);
                    }
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDropDown();
            }
        });
    }

    /**
     * Filters the drop down list by the part of the text from "@" on, or by "@" when the text has none.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        String filterString = text.toString();
        // For "bob@ya" the filter is "@ya", which matches "@yahoo.com"; for "bob" the filter is
        // "@", which matches every suffix.
        int atIndex = filterString.indexOf("@");
        if (atIndex == -1) {
            super.performFiltering("@", keyCode);
        } else {
            super.performFiltering(filterString.substring(atIndex), keyCode);
        }
    }

    @Override
    protected void replaceText(CharSequence text) {
        String rawText = getText().toString();
        int atIndex = rawText.indexOf("@");
        String insertText = atIndex == -1 ? rawText : rawText.substring(0, atIndex);
        super.replaceText(insertText + text);
    }

    /**
     * Sets the suffixes offered for auto completion.
     */
    public void setAdapterString(String[] suffixes) {
        // Null or empty arrays are ignored and the previous list stays.
        if (suffixes != null && suffixes.length > 0) {
            this.suffixes = suffixes;
            setAdapter(new SuggestionAdapter(getContext(), R.layout.register_auto_complete_item, this.suffixes));
        }
    }

    private class SuggestionAdapter extends ArrayAdapter<String> {
        SuggestionAdapter(Context context, int resource, String[] suffixes) {
            super(context, resource, suffixes);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view when one is given.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.register_auto_complete_item, null);
            }

            TextView text = (TextView) convertView;
            // getText here is the enclosing text view's, so every row shows what the user has
            // typed so far before "@".
            String rawText = getText().toString();
            int atIndex = rawText.indexOf("@");
            String localPart = atIndex == -1 ? rawText : rawText.substring(0, atIndex);
            String showText = String.format("%s%s", localPart, getItem(position));
            text.setText(showText);
            return convertView;
        }
    }
}
