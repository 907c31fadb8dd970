/*
 * Acts as the single window for the page stack. It registers itself as the stack's host, shows the
 * top page's view, and calls that page's components for each lifecycle step, key, back press and
 * activity result. When a page is pushed, the covered page is paused and stopped before the new
 * one is shown, started and resumed. When the top page finishes, it is paused, stopped and
 * destroyed, and the page below receives its result, then is shown and resumed. When no page is
 * left, the host removes itself and closes.
 */
package com.bailongma.android.pages;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import unnamed.PageComponent;
import unnamed.PageContract;
import unnamed.PageInstance;
import unnamed.PageStack;

/**
 * Shows the top page of the page stack and forwards its own lifecycle, keys, back presses and
 * activity results to that page's components. It closes when the last page finishes.
 */
public class PageHostActivity extends Activity implements PageStack.Host {

    private interface Call {
        void on(PageComponent<?> component);
    }

    /**
     * Skips a null page, so callers can pass ownTop() or PageStack.top() without checking.
     */
    private static void each(PageInstance page, Call call) {
        if (page != null) {
            for (PageComponent<?> component : page.components) {
                call.on(component);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PageStack.setHost(this);
        // A host opened with an empty stack closes at once.
        if (PageStack.top() == null) {
            finish();
        } else {
            show(PageStack.top());
        }
    }

    private void show(PageInstance page) {
        page.activity = this;
        // The view is created once and kept on the page entry, so onPageCreated fires only the
        // first time, even when a later host shows the same page.
        if (page.entry.view == null) {
            page.entry.view = page.createView(this);
            each(page, PageComponent::onPageCreated);
        } else if (page.entry.view.getParent() instanceof ViewGroup) {
            // still in the window of an earlier host (a rotation, or a host closed with pages left)
            ((ViewGroup) page.entry.view.getParent()).removeView(page.entry.view);
        }
        // Must follow the removal above, since a view that already has a parent cannot be added to
        // this window.
        setContentView(page.entry.view);
    }

    @Override
    public void onPushed(PageInstance covered, PageInstance page) {
        each(covered, PageComponent::onPause);
        each(covered, PageComponent::onStop);
        show(page);
        each(page, PageComponent::onStart);
        each(page, PageComponent::onResume);
    }

    @Override
    public void onFinished(PageInstance page, boolean wasTop, PageInstance uncovered) {
        if (wasTop) {
            each(page, PageComponent::onPause);
            each(page, PageComponent::onStop);
        }
        each(page, PageComponent::onDestroy);
        if (!wasTop) {
            return;
        }
        // The last page is gone, so the host takes itself off the stack before it finishes.
        if (uncovered == null) {
            PageStack.removeHost(this);
            finish();
            return;
        }
        // The uncovered page receives the finished page's result as message type 0 before it is
        // shown and started again.
        each(uncovered, c -> c.onPageMessage(0, page.resultCode, page.resultData));
        show(uncovered);
        each(uncovered, PageComponent::onStart);
        each(uncovered, PageComponent::onResume);
    }

    /** The top page, or none once this host is finishing: what is on the stack then is the next host's. */
    private PageInstance ownTop() {
        return isFinishing() ? null : PageStack.top();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Only the top page follows the activity's own lifecycle; covered pages stay stopped.
        each(ownTop(), PageComponent::onStart);
    }

    @Override
    protected void onResume() {
        super.onResume();
        each(ownTop(), PageComponent::onResume);
    }

    @Override
    protected void onPause() {
        super.onPause();
        each(ownTop(), PageComponent::onPause);
    }

    @Override
    protected void onStop() {
        super.onStop();
        each(ownTop(), PageComponent::onStop);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the host on every destroy, including a rotation, where a new instance sets itself
        // again in onCreate.
        PageStack.removeHost(this);
    }

    @Override
    public void onBackPressed() {
        PageInstance page = PageStack.top();
        if (page == null) {
            super.onBackPressed();
            return;
        }
        // The first component that answers TYPE_IGNORE cancels the back press; if none does, the
        // page is finished.
        for (PageComponent<?> component : page.components) {
            if (component.onBackPressed() == PageContract.BackPressResult.TYPE_IGNORE) {
                return;
            }
        }
        page.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        PageInstance page = PageStack.top();
        if (page != null) {
            for (PageComponent<?> component : page.components) {
                // The first component that returns true consumes the key, and the components after
                // it never see it.
                if (component.onKeyDown(keyCode, event)) {
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Uses PageStack.top() rather than ownTop(), so a result arriving while finishing still
        // reaches the current top page.
        each(PageStack.top(), c -> c.onActivityResult(requestCode, resultCode, data));
    }
}
