package com.jalberix.gps_trace_orange.ui.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalberix.gps_trace_orange.R;

/**
 * A text field with a label above it, an error line below it and a button that empties it. The
 * field is the EditText with id R.id.text; the label shows the field's name once the field holds
 * text, the error line is shown by the caller after a failed check and hidden again as soon as
 * the text changes.
 */
public class ClearableEditText extends LinearLayout {

    private EditText mEditText;
    private TextView mHintView;
    private TextView mErrorView;
    private View mClearButton;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.clearable_edit_text, this, true);

        mEditText = (EditText) findViewById(R.id.text);
        mHintView = (TextView) findViewById(R.id.hint);
        mErrorView = (TextView) findViewById(R.id.error);
        mClearButton = findViewById(R.id.clear);

        // Every field of a screen has an inner EditText with the same id, so their saved states
        // would overwrite each other on restore. The screens keep the texts themselves (in their
        // arguments), so the inner field saves nothing.
        mEditText.setSaveEnabled(false);

        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit clears a shown error: the user is correcting the field.
                mErrorView.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateState();
            }
        });

        mClearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditText.setText("");
                mEditText.requestFocus();
            }
        });

        mErrorView.setVisibility(View.GONE);
        updateState();
    }

    /**
     * The label and the clear button are shown only while the field holds text. The label is
     * INVISIBLE rather than GONE, so the field does not move when it appears.
     */
    private void updateState() {
        boolean isEmpty = TextUtils.isEmpty(mEditText.getText());
        mHintView.setVisibility(isEmpty ? View.INVISIBLE : View.VISIBLE);
        mClearButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * The label above the field; callers set the field's name on it.
     */
    public TextView getCustomHint() {
        return mHintView;
    }

    /**
     * The error line below the field; callers make it visible and set the message.
     */
    public TextView getErrorView() {
        return mErrorView;
    }
}
