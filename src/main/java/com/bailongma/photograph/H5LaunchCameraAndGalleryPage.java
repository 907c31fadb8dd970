/*
 * Starts the system camera or the system picture picker as soon as the page is created, then turns
 * the result Intent that comes back into this page's result and closes the page. handlePageCreated
 * picks the Intent from the "mode" argument. handleActivityResult and the back key each end the
 * page with finish().
 */
package com.bailongma.photograph;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;

import unnamed.CameraGalleryPageListener;
import unnamed.PageBundle;
import unnamed.PageContract;
import unnamed.PageInstance;

/**
 * Asks the system for a photo ("mode": "camera") or a picture from the gallery (any other mode)
 * and hands it back as the page's result: the camera's thumbnail under "bitmap" (PNG bytes as
 * Base64 text), the picked picture's uri under "uri". Back, or no picture, cancels.
 */
public class H5LaunchCameraAndGalleryPage extends PageInstance {

    public static final String MODE = "mode";
    public static final String CAMERA = "camera";
    /**
     * handleActivityResult ignores any other request code, so results meant for other requests
     * leave this page open.
     */
    public static final int REQUEST_CODE = 0x5a1;

    public H5LaunchCameraAndGalleryPage() {
        components.add(new CameraGalleryPageListener(this));
    }

    @Override
    public View createView(Activity activity) {
        // The page draws nothing itself; an empty FrameLayout is its view.
        return new FrameLayout(activity);
    }

    public void handlePageCreated() {
        // CAMERA.equals(...) is true only for "camera", so a missing or null mode opens the
        // gallery picker.
        Intent intent = CAMERA.equals(getArguments().get(MODE))
                ? new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                : new Intent(Intent.ACTION_PICK).setType("image/*");
        // The request is started from the hosting activity, so its result comes back through
        // handleActivityResult with REQUEST_CODE.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Back ends the page with CANCEL and no bundle, so the caller still gets an answer;
        // returning true consumes the key.
        onResult(PageContract.ResultCode.CANCEL, null);
        finish();
        return true;
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null) {
            PageBundle bundle = new PageBundle();
            // A picked picture comes as a content uri in getData; ACTION_IMAGE_CAPTURE with no
            // output file gives a small Bitmap in the "data" extra.
            if (data.getData() != null) {
                bundle.put("uri", data.getData().toString());
            } else if (data.getExtras() != null) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ((Bitmap) data.getExtras().get("data")).compress(Bitmap.CompressFormat.PNG, 100, png);
                bundle.put("bitmap", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            }
            // If data holds neither a uri nor extras, the result is still OK, with an empty
            // bundle.
            onResult(PageContract.ResultCode.OK, bundle);
        } else {
            onResult(PageContract.ResultCode.CANCEL, null);
        }
        finish();
    }
}
