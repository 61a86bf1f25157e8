/*
 * Collects one piece of sticker text and hands it back to the caller as an activity result.
 * onCreate fills the field with any current text, wires the done button to onTextEntered and opens
 * the keyboard; onTextEntered hides the keyboard, picks the result key by whether a text to edit
 * was passed in, and closes the screen.
 */
package com.dallavan.screenrecorder.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.EditText;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.screenrecorder.helper.KeyboardUtils;
import com.dallavan.screenrecorder.listener.TextEntryListener;

/**
 * Text entry for a text sticker. Started with "EXTRA_CURRENT_TEXT_STICKER" it edits that text and
 * returns it as "EXTRA_STATUS_TEXT_EDIT"; otherwise the new text comes back as
 * "EXTRA_TEXT_INPUTED". Back returns nothing.
 */
public class TextInputActivity extends AppCompatActivity implements TextEntryListener {

    private EditText textInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_input);
        textInput = findViewById(R.id.text_input);
        String currentText = getIntent().getStringExtra("EXTRA_CURRENT_TEXT_STICKER");
        if (currentText != null) {
            textInput.setText(currentText);
            // Puts the cursor after the last character, so typing adds to the existing text.
            textInput.setSelection(currentText.length());
        }
        findViewById(R.id.btn_text_done).setOnClickListener(v -> onTextEntered(textInput.getText().toString()));
        KeyboardUtils.showKeyboard(this, textInput);
    }

    @Override
    public void onTextEntered(String text) {
        KeyboardUtils.hideKeyboard(this, textInput);
        // The same extra decides the key here as in onCreate, so the caller can tell an edit from
        // a new sticker.
        String key = getIntent().hasExtra("EXTRA_CURRENT_TEXT_STICKER") ? "EXTRA_STATUS_TEXT_EDIT" : "EXTRA_TEXT_INPUTED";
        setResult(RESULT_OK, new Intent().putExtra(key, text));
        finish();
    }
}
