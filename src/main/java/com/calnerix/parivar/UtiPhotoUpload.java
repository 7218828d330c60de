/*
 * Prepares a captured photo for a contact, uploads it to the photo storage URL, and keeps a local
 * copy once the server accepts it. getImage decodes the temporary image at reduced size, puts a
 * file name based on the contact into the shared request parameters and starts
 * EncodeImageToString. That task Base64-encodes the bitmap in the background, then on the UI
 * thread adds the image and family id and calls triggerImageUpload. makeHTTPCall posts those
 * parameters; its success handler copies the temporary file into internal storage, stamps it with
 * the returned time and refreshes whichever adapter was supplied. The bitmap, temporary file,
 * parameters and uploadInProcess flag are instance state carried from step to step.
 */
package com.calnerix.parivar;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

public class UtiPhotoUpload {

    public static final String KEY_IMAGE_QUALITY = "quality";

    public static final String KEY_CROP_SHAPE = "crop_shape";
    public static final String KEY_OVERLAY_COLOR = "overlay_color";
    public static final String KEY_BORDER_COLOR = "border_color";
    public static final String KEY_DRAW_GRID = "draw_grid";
    public static final String KEY_DASHED_GRID = "dashed_grid";
    public static final String KEY_GRID_COLOR = "grid_color";
    public static final String KEY_CORNER_COLOR = "corner_color";
    public static final String KEY_ENABLE_SCALE = "enable_scale_gesture";
    public static final String KEY_ENABLE_TRANSLATE = "enable_translate_gesture";
    public static final String KEY_DYNAMIC_CROP = "dynamic_crop";
    public static final String KEY_IMAGE_FORMAT = "save_format";
    public static final String KEY_SCALE = "scale";

    /**
     * getImage divides the larger image side by this to pick the decode sample size, so decoded
     * bitmaps end up with their larger side below twice this value.
     */
    public static final int IMAGE_MAX_SIZE = 100;
    public static final String TEMP_PHOTO_FILE = "temporary_holder.jpg";
    /**
     * Static, so every constructor call replaces it for all instances. An object built with the
     * no-argument constructor relies on a context set by an earlier instance before it can reach
     * getTempFile, getTempUri or makeHTTPCall.
     */
    static Context context;
    protected AlertDialog.Builder builder;
    protected AdaPhotoAdapter photoAdapter;
    protected AdaShowTreeAdapter treeAdapter;

    /**
     * Written by EncodeImageToString.doInBackground and read in its onPostExecute, which puts it
     * into params as "image".
     */
    protected String encodedString;
    protected String fileName;
    /**
     * One parameter set per instance that collects "filename", "image" and "familyId" across
     * getImage and the encode task before the post sends it.
     */
    protected RequestParams params = new RequestParams();
    protected ProgressDialog prgDialog;
    protected Bitmap bitmap;
    protected File tempFile;
    protected EntContact ct;
    protected ArrayList<EntContact> contacts;
    protected int success = -1;
    /**
     * Set to 1 once encoding ends and the upload starts, and back to 0 by either response handler.
     */
    protected int uploadInProcess = 0;

    public UtiPhotoUpload() {
    }

    public UtiPhotoUpload(Context con, AdaPhotoAdapter pa, AdaShowTreeAdapter ta)
    {
        this();
        context = con;
        photoAdapter = pa;
        treeAdapter = ta;
        prgDialog = new ProgressDialog(context, R.style.Theme_Dialog);
        builder = new AlertDialog.Builder(context);
    }

    /**
     * Content URI for the same temporary file, using the app's FileProvider authority, so another
     * component can write the photo there.
     */
    public Uri getTempUri() {
        return FileProvider.getUriForFile(context, "com.calnerix.parivar.provider", getTempFile());
    }

    /**
     * Returns null when external storage is not mounted, even though the file itself lives under
     * the app's internal files directory. createNewFile leaves an existing file alone, and an
     * IOException is ignored, so the File object is still returned.
     */
    public File getTempFile() {
        File mediaFile = null;

        // The temporary file is only provided while external storage is mounted
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            File imagesFolder = new File(context.getFilesDir(), "images");
            if (!imagesFolder.exists()) {
                imagesFolder.mkdir();
            }

            try {
                mediaFile = new File(imagesFolder, TEMP_PHOTO_FILE);
                mediaFile.createNewFile();
            } catch (IOException e) {
            }
        }
        return mediaFile;
    }

    /**
     * Expects the temporary file to already hold an image, for example one written through
     * getTempUri. Any failure, including a null temporary file or an undecodable image, is caught
     * and shown in a dialog prefixed "ERROR1".
     */
    public void getImage(EntContact contact, ArrayList<EntContact> cts) {
        ct = contact;
        contacts = cts;
        try {
            tempFile = getTempFile();
            String fileLoc=tempFile.getPath();
            // First pass only reads the image bounds
            BitmapFactory.Options options=new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream fs=new FileInputStream(fileLoc);
            BitmapFactory.decodeStream(fs, null, options);
            fs.close();

            // Fresh options drop inJustDecodeBounds. The bounds read above set the sampling, so
            // the larger side comes down to less than twice IMAGE_MAX_SIZE.
            int sample = Math.max(1, Integer.highestOneBit(Math.max(options.outWidth, options.outHeight) / IMAGE_MAX_SIZE));
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;

            fs=new FileInputStream(fileLoc);
            bitmap = BitmapFactory.decodeStream(fs,null,options);
            fs.close();
            // decodeStream returns null for data it cannot decode, and this throw routes that case
            // to the error dialog with the file path as the message.
            if (bitmap == null) throw new IOException(fileLoc);

            // The server-side name and the later local copy share this contact-based name, so a
            // new upload for the same contact replaces the earlier copy.
            fileName = ct.getID() + ".jpg";
            params.put("filename", fileName);

            // Convert image to String using Base64
            new EncodeImageToString().execute();
        } catch (Exception e) {
            builder.setMessage("ERROR1: " + e.getMessage())
                    .show();
        }
    }

    public void triggerImageUpload() {
        makeHTTPCall();
    }

    // Posts the prepared parameters to the photo storage and stores the uploaded file locally on success
    public void makeHTTPCall() {
        prgDialog.setMessage(context.getString(R.string.add_progress));
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(
                UtiUtility.extURLPhotoStorage,
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        // A zero response means nothing is stored locally; any other value is used
                        // as the modification time of the local copy.
                        long fileTime = Long.parseLong(response);
                        prgDialog.hide();
                        if (fileTime != 0) {
                            try {
                                File toBeStored = new File(UtiUtility.internalStorage + "/" + fileName);
                                // The full temporary file is copied, not the downsampled bitmap
                                // that was sent, so the local copy keeps the original resolution.
                                FileUtils.copyFile(tempFile, toBeStored);
                                toBeStored.setLastModified(fileTime);

                                // Only one adapter is refreshed; the photo adapter wins when both
                                // were supplied.
                                if (photoAdapter != null) {
                                    photoAdapter.update(context, contacts);
                                    photoAdapter.notifyDataSetChanged();
                                } else if (treeAdapter != null) {
                                    treeAdapter.update(context, contacts);
                                    treeAdapter.notifyDataSetChanged();
                                }

                                builder.setMessage(context.getString(R.string.add_success))
                                        .show();
                            } catch (IOException e) {
                                builder.setMessage("Error2:" + e.getMessage()).show();
                            }
                        }
                        // The temporary file is removed whether or not the copy was made, so the
                        // next capture starts with a fresh file.
                        if (tempFile.exists()) {
                            tempFile.delete();
                        }
                        uploadInProcess = 0;
                    }

                    @Override
                    public void onFailure(int statusCode, Throwable error,
                                          String content) {
                        prgDialog.hide();
                        // Every status code currently leads to the same internet error message.
                        if (statusCode == 404) {
                            builder.setMessage(context.getString(R.string.internet_error)).show();
                        }
                        else if (statusCode == 500) {
                            builder.setMessage(context.getString(R.string.internet_error)).show();
                        }
                        else {
                            builder.setMessage(context.getString(R.string.internet_error)).show();
                        }
                        uploadInProcess = 0;
                    }
                });
    }

    // AsyncTask - To convert Image to String
    class EncodeImageToString extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... params) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 50 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 50, stream);

            byte[] byte_arr = stream.toByteArray();
            // Base64.DEFAULT pads and inserts line breaks.
            encodedString = Base64.encodeToString(byte_arr, Base64.DEFAULT);
            return "";
        }

        @Override
        protected void onPostExecute(String msg) {
            prgDialog.setMessage(context.getString(R.string.add_progress));
            params.put("image", encodedString);
            params.put("familyId", ct.getFamilyId() + "");
            uploadInProcess = 1;
            triggerImageUpload();
        }
    }
}
