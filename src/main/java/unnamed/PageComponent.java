package unnamed;

import android.content.Intent;
import android.view.KeyEvent;

/**
 * A part of a page that the page host drives: it gets the page's lifecycle, keys, back presses,
 * page results and activity results. The base handles none of them.
 */
public class PageComponent<T> {

    protected final T page;

    public PageComponent(T page) {
        this.page = page;
    }

    public void onPageCreated() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    /** A page opened from this one finished with resultCode and data; type is its request code. */
    public void onPageMessage(int type, PageContract.ResultCode resultCode, PageBundle data) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public PageContract.BackPressResult onBackPressed() {
        return PageContract.BackPressResult.TYPE_NORMAL;
    }

    /** True when the key was handled. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return false;
    }
}
