/*
 * Turns one camera autofocus result into a Handler message sent 1.5 seconds later.
 */
package unnamed;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

public final class AutoFocusListener implements Camera.AutoFocusCallback {

    public Handler handler;
    public int requestCode;

    public AutoFocusListener() {
    }

    public void setHandler(Handler handler, int reqCode) {
        this.handler = handler;
        this.requestCode = reqCode;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        if (handler == null) {
            return;
        }
        // The message's what is requestCode, and its obj is the boxed success flag.
        Message message = handler.obtainMessage(requestCode, success);
        handler.sendMessageDelayed(message, 1500L);
        // Clearing the handler means later callbacks send nothing until setHandler is called
        // again.
        handler = null;
    }
}
