/*
 * Started through callingIntent with an image Uri. onCreate decodes that image into picked and
 * shows it, or reports a failure and closes when it can't be read. callCrop takes a View, so it
 * can serve as a click handler. It cuts the centred square, writes it as JPEG to files/images and
 * reports the file Uri through CropIwaResultReceiver's static calls, finishing either way.
 */
package com.calnerix.parivar.crop;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.calnerix.parivar.R;
import com.calnerix.parivar.UtiPhotoUpload;
import com.calnerix.parivar.UtiUtility;
import com.steelkiwi.cropiwa.image.CropIwaResultReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Shows the picked image and, on OK, crops its centre square into UtiPhotoUpload's temp file.
 * The result goes to the registered CropIwaResultReceiver; Back leaves without a result.
 */
public class CropActivity extends Activity {

    private static final String EXTRA_URI = "extra_uri";

    protected Bitmap picked;

    public static Intent callingIntent(Context context, Uri imageUri) {
        Intent intent = new Intent(context, CropActivity.class);
        intent.putExtra(EXTRA_URI, imageUri);
        // NEW_TASK lets a non-activity Context start this screen; callers get no activity result,
        // only what CropIwaResultReceiver reports.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UtiUtility.applySharedTheme(this);
        setContentView(R.layout.crop_image);
        try {
            InputStream in = getContentResolver().openInputStream((Uri) getIntent().getParcelableExtra(EXTRA_URI));
            picked = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            picked = null;
        }
        // A thrown exception and a stream that decodeStream can't read both leave picked null. The
        // listener then hears of the failure and the activity closes before any image is set.
        if (picked == null) {
            CropIwaResultReceiver.onCropFailed(this, new IllegalArgumentException("no image"));
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.cropImage)).setImageBitmap(picked);
    }

    public void callCrop(View view) {
        // A 400x300 image gives side 300 and offsets (50, 0); odd differences round down, so
        // 301x300 gives an x offset of 0.
        int side = Math.min(picked.getWidth(), picked.getHeight());
        Bitmap square = Bitmap.createBitmap(picked, (picked.getWidth() - side) / 2, (picked.getHeight() - side) / 2, side, side);
        File folder = new File(getFilesDir(), "images");
        folder.mkdirs();
        File file = new File(folder, UtiPhotoUpload.TEMP_PHOTO_FILE);
        try {
            FileOutputStream out = new FileOutputStream(file);
            // Every crop overwrites the same temp file, at JPEG quality 90.
            square.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
            CropIwaResultReceiver.onCropCompleted(this, Uri.fromFile(file));
        } catch (Exception e) {
            CropIwaResultReceiver.onCropFailed(this, e);
        }
        finish();
    }
}
