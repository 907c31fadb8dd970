/*
 * Forwards page creation, key presses and activity results straight to an
 * H5LaunchCameraAndGalleryPage, without calling the superclass versions.
 */
package unnamed;

import android.content.Intent;
import android.view.KeyEvent;

import com.bailongma.photograph.H5LaunchCameraAndGalleryPage;

public class CameraGalleryPageListener extends PageComponent<H5LaunchCameraAndGalleryPage> {

    public CameraGalleryPageListener(H5LaunchCameraAndGalleryPage page) {
        super(page);
    }

    @Override
    public void onPageCreated() {
        page.handlePageCreated();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The page's return value decides whether the key event counts as handled.
        return page.handleKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        page.handleActivityResult(requestCode, resultCode, data);
    }
}
