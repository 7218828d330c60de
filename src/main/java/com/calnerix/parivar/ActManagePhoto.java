/*
 * Tapping a row remembers that contact and opens a system image chooser under request code
 * MANAGE_DP. A picked image is handed to CropActivity once cropResultReceiver is registered. The
 * receiver's callback then uploads for the remembered contact, or only unregisters if the crop
 * failed. Both ways of leaving, Back and callHome, go through navigateToExit, which also
 * unregisters the receiver.
 */
package com.calnerix.parivar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnerix.parivar.crop.CropActivity;
import com.steelkiwi.cropiwa.image.CropIwaResultReceiver;

import java.util.ArrayList;

/**
 * Lists the members passed under "extra" with their photos. A tap picks an image for that member,
 * crops it and uploads it; leaving returns RESULT_OK so the tree redraws.
 */
public class ActManagePhoto extends FragmentActivity implements CropIwaResultReceiver.Listener {

	/**
	 * Request code that ties the picker's reply in onActivityResult to the chooser started on a
	 * row tap.
	 */
	private final int MANAGE_DP = 9;
	protected ArrayList<EntContact> contacts;
	/**
	 * Set on each row tap and read only in onCropSuccess; it is null until a row has been tapped.
	 */
	protected EntContact selectedContact;
	protected AdaPhotoAdapter photoAdapter;
	protected UtiPhotoUpload photoUpload;
	private CropIwaResultReceiver cropResultReceiver;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UtiUtility.applySharedTheme(this);
		setContentView(R.layout.manage_photo);

		contacts = (ArrayList<EntContact>) getIntent().getSerializableExtra("extra");
		photoAdapter = new AdaPhotoAdapter(this, contacts);
		photoUpload = new UtiPhotoUpload(this, photoAdapter, null);
		cropResultReceiver = new CropIwaResultReceiver();
		cropResultReceiver.setListener(this);

		ListView listView = (ListView) findViewById(R.id.list_photo);
		listView.setAdapter(photoAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedContact = photoAdapter.getItem(position);
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				startActivityForResult(Intent.createChooser(intent, "Open"), MANAGE_DP);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == MANAGE_DP && resultCode == RESULT_OK && data != null) {
			// The receiver is registered only once a picked image exists. CropActivity is started
			// without asking for a result, so the crop's outcome arrives only through this
			// receiver.
			cropResultReceiver.unregister(this);
			cropResultReceiver.register(this);
			startActivity(CropActivity.callingIntent(this, data.getData()));
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onCropSuccess(Uri croppedUri) {
		cropResultReceiver.unregister(this);
		// The cropped Uri is not passed on; getImage gets the tapped contact and the whole list.
		photoUpload.getImage(selectedContact, contacts);
	}

	@Override
	public void onCropFailed(Throwable e) {
		cropResultReceiver.unregister(this);
	}

	public void callHome(View view) {
		navigateToExit();
	}

	@Override
	public void onBackPressed() {
		navigateToExit();
	}

	private void navigateToExit() {
		// Unregistering here covers an exit while a crop is still pending; RESULT_OK is set even
		// when nothing was uploaded.
		cropResultReceiver.unregister(this);
		setResult(RESULT_OK, new Intent());
		finish();
	}
}
