/*
 * Covers two pieces. AutoFocusListener forwards the first camera focus result to a Handler after a
 * delay. IMcsSdkService delivers Bundles to McsSdkService both through Stub.asInterface and
 * through a Proxy built directly on the binder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.mcs.aidl.McsSdkService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoFocusAndMcsTest {

    @Test
    public void focusResultReachesHandlerOnceAfterDelay() {
        List<Message> got = new ArrayList<>();
        // Message.obtain(msg) copies the message, since the looper recycles the original after
        // dispatch.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> got.add(Message.obtain(msg)));
        AutoFocusListener listener = new AutoFocusListener();
        // 42 becomes the what of the delivered message.
        listener.setHandler(handler, 42);
        Camera camera = Camera.open();
        camera.autoFocus(listener);
        shadowOf(camera).invokeAutoFocusCallback(true, camera);
        // a second focus result after the first is dropped
        camera.autoFocus(listener);
        shadowOf(camera).invokeAutoFocusCallback(false, camera);

        // Nothing has arrived at 1499 ms, and one more millisecond delivers it, so the delay is
        // 1500 ms; obj carries TRUE from the first result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1499));
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, got.size());
        assertEquals(42, got.get(0).what);
        assertEquals(Boolean.TRUE, got.get(0).obj);
    }

    @Test
    public void bundlesReachTheServiceThroughBinderAndProxy() throws Exception {
        McsSdkService service = Robolectric.buildService(McsSdkService.class).create().get();
        IBinder binder = service.onBind(null);
        Bundle bundle = new Bundle();
        bundle.putString("k", "v");

        // asInterface may hand back the local stub, while a Proxy marshals the call through the
        // binder. Both paths are used, plus a null Bundle, which arrives as null.
        IMcsSdkService.Stub.asInterface(binder).sendBundle(bundle);
        new IMcsSdkService.Stub.Proxy(binder).sendBundle(bundle);
        new IMcsSdkService.Stub.Proxy(binder).sendBundle(null);

        assertEquals(3, service.received.size());
        assertEquals("v", service.received.get(0).getString("k"));
        assertEquals("v", service.received.get(1).getString("k"));
        assertNull(service.received.get(2));
    }
}
