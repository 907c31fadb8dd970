/*
 * Bridges page-framework callbacks to an Ajx3Page. Each lifecycle, result and back-press override
 * first runs the superclass version, then calls the matching page handler. Resume, stop and
 * destroy also publish a PageEvent on one static PageEventBus, so observers added through
 * addPageObserver hear about every page of this kind.
 */
package unnamed;

import android.content.Intent;

import com.bailongma.ajx3.Ajx3Page;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class Ajx3PageComponent extends PageComponent<Ajx3Page> {

    /**
     * Static, so a single observer list is shared by all instances of this component.
     */
    public static final PageEventBus eventBus = new PageEventBus();

    public static void addPageObserver(PageLifecycleObserver observer) {
        eventBus.subscribe(observer);
    }

    public Ajx3PageComponent(Ajx3Page page) {
        super(page);
    }

    @Override
    public void onPageMessage(int type, PageContract.ResultCode resultCode, PageBundle bundle) {
        super.onPageMessage(type, resultCode, bundle);
        page.onPageResult(type, resultCode, bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        page.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public PageContract.BackPressResult onBackPressed() {
        // A true from the page means it consumed the press, so TYPE_IGNORE is returned; otherwise
        // the superclass decides.
        return page.handleBackPressed() ? PageContract.BackPressResult.TYPE_IGNORE : super.onBackPressed();
    }

    @Override
    public void onPageCreated() {
        super.onPageCreated();
        page.handlePageCreated();
    }

    @Override
    public void onStart() {
        super.onStart();
        page.handleStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        page.resume();
        // Skips building a PageEvent when nobody is subscribed; the hide and destroy publishes use
        // the same guard.
        if (eventBus.countObservers() > 0) {
            eventBus.publish(new PageEvent("onPageShow", page));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        page.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        page.handleStop();
        if (eventBus.countObservers() > 0) {
            eventBus.publish(new PageEvent("onPageHide", page));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        page.handleDestroy();
        if (eventBus.countObservers() > 0) {
            eventBus.publish(new PageEvent("onPageDestroy", page));
        }
    }

    public static class PageEventBus extends Observable {

        public void subscribe(Observer observer) {
            addObserver(observer);
        }

        public void publish(PageEvent pageEvent) {
            // Observable.notifyObservers does nothing unless the changed flag is set, so it is set
            // before each publish.
            setChanged();
            notifyObservers(pageEvent);
        }
    }

    public static class PageEvent {

        public final HashMap<String, Object> params = new HashMap<>();

        public PageEvent(String lifecycle, Ajx3Page page) {
            // Observers read the lifecycle name under lifecycleKey and the Ajx3Page itself under
            // paramsKey.
            params.put("lifecycleKey", lifecycle);
            params.put("paramsKey", page);
        }

        public Map<String, Object> getParams() {
            return params;
        }
    }
}
