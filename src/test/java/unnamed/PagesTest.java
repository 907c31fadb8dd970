/*
 * Drives the page framework under Robolectric: IPagesService opens pages, PageStack holds them,
 * and PageHostActivity shows the top page's view. Each test starts from an empty stack with no
 * host and registers a page observer that logs each lifecycle event with the page URL, so the
 * whole event order can be compared. Results from finished pages and activity results reach the JS
 * side as messages posted on Ajx, which lastAjxMessage reads back. The tests cover back handling,
 * result passing, camera and gallery pages, host recreation and page entries.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.autonavi.minimap.ajx3.Ajx;
import com.bailongma.ajx3.Ajx3Page;
import com.bailongma.android.pages.PageHostActivity;
import com.bailongma.android.pages.api.IPagesService;
import com.bailongma.photograph.H5LaunchCameraAndGalleryPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private final IPagesService pages = ServiceLocator.getService(IPagesService.class);
    private final List<String> events = new ArrayList<>();

    @Before
    public void emptyStack() {
        // PageStack is static and outlives each test, so the host is cleared and pages are
        // finished from the top until none remain.
        PageStack.setHost(null);
        while (PageStack.top() != null) {
            PageStack.finish(PageStack.top());
        }
        Ajx3PageComponent.addPageObserver((bus, event) -> {
            // Each event is a PageEvent whose params hold the page under paramsKey and the
            // lifecycle name under lifecycleKey.
            Map<String, Object> params = ((Ajx3PageComponent.PageEvent) event).getParams();
            Ajx3Page page = (Ajx3Page) params.get("paramsKey");
            events.add(params.get("lifecycleKey") + " " + page.getArguments().get(Ajx3Page.URL));
        });
    }

    /**
     * Builds a single-entry argument map.
     */
    private static Map<String, Object> args(String key, Object value) {
        Map<String, Object> args = new HashMap<>();
        args.put(key, value);
        return args;
    }

    /** Opens an AJX page at the bottom of the stack and starts the host, as the system would. */
    private PageHostActivity openHostWith(String url) {
        // With no host, startPage asks the system to start PageHostActivity. The captured intent
        // is then used to build it.
        pages.startPage(Ajx3Page.class, args(Ajx3Page.URL, url));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(PageHostActivity.class, start).setup().get();
    }

    /**
     * Runs main-looper tasks that are already due, such as posted page finishes.
     */
    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Scans posted from newest to oldest and parses the payload of the latest message sent to
     * Ajx3Page.AJX_MODULE. With no such message the index drops below zero and get throws.
     */
    private static JSONObject lastAjxMessage() {
        List<String[]> posted = Ajx.getInstance().posted;
        for (int i = posted.size() - 1; ; i--) {
            if (Ajx3Page.AJX_MODULE.equals(posted.get(i)[0])) {
                return JSON.parseObject(posted.get(i)[1]);
            }
        }
    }

    @Test
    public void ajxPageLifecycleResultsAndBack() {
        PageHostActivity host = openHostWith("path://a.page.js");
        Ajx3Page first = (Ajx3Page) PageStack.top();
        // The page's ajxView becomes the host's content view and is resumed.
        assertSame(first.ajxView, shadowOf(host).getContentView());
        assertEquals("path://a.page.js", first.ajxView.getJsPath());
        assertEquals("resume", first.ajxView.state);

        // After a second load inside the same view, back is handled by the JS view, which returns
        // to a.page.js while the page stays on top.
        first.ajxView.load("path://a2.page.js");
        host.onBackPressed(); // the js page goes back itself
        assertSame(first, PageStack.top());
        assertEquals("path://a.page.js", first.ajxView.getJsPath());

        pages.startPage(Ajx3Page.class, args(Ajx3Page.URL, "path://b.page.js"));
        Ajx3Page second = (Ajx3Page) PageStack.top();
        // Opening b stops a's view.
        assertEquals("stop", first.ajxView.state);
        PageBundle data = new PageBundle();
        data.put("k", "v");
        // After onResult and finish, b is destroyed once the looper idles, a resumes, and a
        // receives a message with resultCode "OK" and the data.
        second.onResult(PageContract.ResultCode.OK, data);
        second.finish();
        idle();
        assertEquals("destroy", second.ajxView.state);
        assertEquals("resume", first.ajxView.state);
        JSONObject result = lastAjxMessage();
        assertEquals("OK", result.getString("resultCode"));
        assertEquals("v", result.getJSONObject("data").getString("k"));

        // An activity result received by the host is passed on to the page as a message carrying
        // requestCode 7.
        host.startActivityForResult(new Intent("pick"), 7);
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK, new Intent());
        assertEquals(7, lastAjxMessage().getIntValue("requestCode"));

        host.onBackPressed(); // nothing left to go back to: the page finishes, and the host
        idle();
        assertNull(PageStack.top());
        assertTrue(host.isFinishing());
        // Each show is followed by a hide, and each destroy follows its page's hide.
        assertEquals(List.of("onPageShow path://a.page.js", "onPageHide path://a.page.js",
                "onPageShow path://b.page.js", "onPageHide path://b.page.js", "onPageDestroy path://b.page.js",
                "onPageShow path://a.page.js", "onPageHide path://a.page.js", "onPageDestroy path://a.page.js"),
                events);
    }

    @Test
    public void cameraAndGalleryPagesHandBackThePictureOrCancel() {
        PageHostActivity host = openHostWith("path://a.page.js");

        // Gallery mode starts ACTION_PICK; the returned uri comes back in data.uri and the native
        // page leaves the stack.
        pages.startPage(H5LaunchCameraAndGalleryPage.class, args(H5LaunchCameraAndGalleryPage.MODE, "gallery"));
        ShadowActivity.IntentForResult asked = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/7")));
        idle();
        assertTrue(PageStack.top() instanceof Ajx3Page);
        JSONObject result = lastAjxMessage();
        assertEquals("OK", result.getString("resultCode"));
        assertEquals("content://media/7", result.getJSONObject("data").getString("uri"));

        pages.startPage(H5LaunchCameraAndGalleryPage.class, args(H5LaunchCameraAndGalleryPage.MODE, "camera"));
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE,
                shadowOf(host).getNextStartedActivityForResult().intent.getAction());
        // The host consumes back during the camera page, which then finishes with resultCode
        // CANCEL.
        assertTrue(host.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        idle();
        assertTrue(PageStack.top() instanceof Ajx3Page);
        assertEquals("CANCEL", lastAjxMessage().getString("resultCode"));

        pages.startPage(H5LaunchCameraAndGalleryPage.class, args(H5LaunchCameraAndGalleryPage.MODE, "camera"));
        asked = shadowOf(host).getNextStartedActivityForResult();
        // The bitmap in the camera result is sent as base64 image bytes in data.bitmap; decoding
        // them gives back the 3 × 2 picture.
        shadowOf(host).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888)));
        idle();
        byte[] png = Base64.getDecoder().decode(lastAjxMessage().getJSONObject("data").getString("bitmap"));
        Bitmap picture = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(3, picture.getWidth());
        assertEquals(2, picture.getHeight());
    }

    @Test
    public void aNewHostTakesThePagesOver() {
        pages.startPage(Ajx3Page.class, args(Ajx3Page.URL, "path://a.page.js"));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<PageHostActivity> rotated = Robolectric.buildActivity(PageHostActivity.class, start).setup();
        Ajx3Page page = (Ajx3Page) PageStack.top();
        // recreate builds a new host. The same view moves to it and resumes, which logs a hide and
        // then a show.
        rotated.recreate();
        assertSame(page.ajxView, shadowOf(rotated.get()).getContentView());
        assertEquals("resume", page.ajxView.state);
        assertEquals(List.of("onPageShow path://a.page.js", "onPageHide path://a.page.js",
                "onPageShow path://a.page.js"), events);

        // the last page closes; a page opened before the closing host is gone gets a host of its own
        page.finish();
        idle();
        // A page opened after the last one closed gets its own start intent even though the old
        // host is still alive.
        pages.startPage(Ajx3Page.class, args(Ajx3Page.URL, "path://b.page.js"));
        start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(start);
        rotated.pause();
        // The new host is built before the old one is destroyed, which checks that destroying the
        // old host leaves the page and the new host in place.
        PageHostActivity next = Robolectric.buildActivity(PageHostActivity.class, start).setup().get();
        rotated.stop().destroy();
        assertEquals("resume", ((Ajx3Page) PageStack.top()).ajxView.state);
        assertSame(((Ajx3Page) PageStack.top()).ajxView, shadowOf(next).getContentView());
        assertTrue(PageStack.hasHost());
    }

    @Test
    public void pageStackAndEntries() {
        openHostWith("path://a.page.js");
        // The PAGE_COUNT argument becomes entry.pageCount; a page opened without it has 0.
        pages.startPage(H5LaunchCameraAndGalleryPage.class, args("PAGE_COUNT", 3));
        assertEquals(2, PageStack.getPages().size());
        assertEquals(PageType.AJX3_PAGE, PageStack.getPage(0).getPageType());
        assertEquals(PageType.NATIVE_PAGE, PageStack.getPage(1).getPageType());
        assertEquals(3, PageStack.top().entry.pageCount);
        assertEquals(0, PageStack.getPage(0).entry.pageCount);

        // the AJX bundle manager finishes the AJX pages when it resets the engine lists
        AjxBundleManager.getInstance().resetEngineLists();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, PageStack.getPages().size());
        assertEquals(PageType.NATIVE_PAGE, PageStack.getPage(0).getPageType());

        // With flags 0b101, hasFlag holds when every bit of the argument is set. 0b100 holds, 0
        // holds trivially, and 0b110 fails on the missing 0b010 bit.
        PageEntry entry = new PageEntry(null, Ajx3Page.class, 0b101, null, null, null);
        assertEquals(0, entry.pageCount);
        assertTrue(entry.hasFlag(0b100));
        assertTrue(entry.hasFlag(0));
        assertFalse(entry.hasFlag(0b110));
    }
}
