/*
 * Reads the photo URIs and the album name from the starting intent and shows them in a grid. On
 * the button's tap it builds a multiple-send intent aimed only at the Facebook app. The activity
 * finishes once that intent starts; otherwise it stays open and shows a toast.
 */
package ixnofen.camera.photo.gallery.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import ixnofen.camera.photo.gallery.R;
import ixnofen.camera.photo.gallery.adapter.SharePhotoGridAdapter;

/**
 * Shows the photos handed over for Facebook (EXTRA_STREAM) under their album name ("album_name")
 * and sends them, with the album name, to the Facebook app.
 */
public class ShareFacebook extends Activity {
    static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private ArrayList<Uri> uris;
    private String albumName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_facebook);

        // A missing extra becomes an empty list, so both the grid adapter and share always get a
        // list.
        uris = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (uris == null) {
            uris = new ArrayList<>();
        }
        // The album name may be null when the extra is absent; the title and the subject then
        // carry null.
        albumName = getIntent().getStringExtra("album_name");

        ((TextView) findViewById(R.id.share_facebook_album)).setText(albumName);
        ((GridView) findViewById(R.id.share_facebook_grid)).setAdapter(new SharePhotoGridAdapter(this, uris));
        ((Button) findViewById(R.id.share_facebook_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                share();
            }
        });
    }

    private void share() {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // setPackage limits delivery to the Facebook app alone, with no chooser.
        intent.setPackage(FACEBOOK_PACKAGE);
        intent.setType("image/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        intent.putExtra(Intent.EXTRA_SUBJECT, albumName);
        // The flag lets the receiving app read the content URIs it is given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
            // finish is reached only after startActivity succeeds, so on failure the user stays
            // here and can try again.
            finish();
        } catch (ActivityNotFoundException e) {
            // The app name fills the placeholder in the intent_not_found string.
            Toast.makeText(this, String.format(getString(R.string.intent_not_found), "Facebook"), Toast.LENGTH_SHORT).show();
        }
    }
}
