/*
 * Builds its screen in code: a top-aligned text field above a Send button. Tapping Send puts the
 * typed text into an email intent, offers a chooser and finishes the activity.
 */
package ixnofen.camera.photo.gallery.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ixnofen.camera.photo.gallery.R;

/**
 * Takes the user's feedback in a text field and hands it to an email app.
 */
public class FeedbackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final EditText feedbackText = new EditText(this);
        feedbackText.setHint("Tell us what you think");
        feedbackText.setGravity(Gravity.TOP);

        Button sendButton = new Button(this);
        sendButton.setText("Send");
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a bare "mailto:" URI limits the choice to apps that handle
                // mailto links, and no recipient is filled in. The subject is the app name
                // followed by " feedback".
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                email.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " feedback");
                // The text is read at the moment of the tap.
                email.putExtra(Intent.EXTRA_TEXT, feedbackText.getText().toString());
                startActivity(Intent.createChooser(email, "Send feedback"));
                // finish runs right after the chooser starts, so returning from the email app does
                // not come back to this screen, and the typed text is not kept.
                finish();
            }
        });

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A height of 0 with a weight of 1 lets the text field take all the height the button
        // leaves free.
        layout.addView(feedbackText, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        layout.addView(sendButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
    }
}
