package unnamed;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A page shown by the page host: it makes its view and its components; the host drives them.
 */
public abstract class PageInstance implements IPage {

    public PageEntry entry;
    public Activity activity;
    public final List<PageComponent<?>> components = new ArrayList<>();
    public PageContract.ResultCode resultCode = PageContract.ResultCode.NONE;
    public PageBundle resultData;

    /** The page's view, shown while it is on top. */
    public abstract View createView(Activity activity);

    public Map<String, Object> getArguments() {
        Map<String, Object> arguments = entry == null || entry.config == null ? null : entry.config.arguments;
        return arguments == null ? Collections.emptyMap() : arguments;
    }

    @Override
    public PageType getPageType() {
        return PageType.NATIVE_PAGE;
    }

    @Override
    public void onResult(PageContract.ResultCode resultCode, PageBundle data) {
        this.resultCode = resultCode;
        this.resultData = data;
    }

    /** The page leaves the stack once the main thread is done with what it is doing, as an activity does. */
    @Override
    public void finish() {
        new Handler(Looper.getMainLooper()).post(() -> PageStack.finish(this));
    }
}
