/*
 * Owns one WebView shown inside a given FrameLayout and lets other threads drive it. Every view
 * operation, including creation, is posted as a Runnable to the main looper, so calls return at
 * once and take effect later in the order they were queued. Each task checks for a null view, so
 * calls made after a failed creation or after destruction do nothing. Page state (URL, title,
 * loading, back and forward availability) is written by the WebViewClient callbacks on the main
 * thread and read by the getters, and one ReentrantLock guards both sides as well as the view
 * reference.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

class WebViewWrapper {
    /**
     * Starts at -1 so the first wrapper gets id 0 and the next gets 1; incrementAndGet keeps ids
     * unique across threads.
     */
    private static AtomicInteger instanceCounter = new AtomicInteger(-1);

    private Activity activity = null;
    private WebView webView = null;

    /**
     * Set once in the constructor and never changed, so getInstanceId reads it without the lock.
     */
    private int instanceId = -1;
    private String pageTitle;
    private String pageUrl;
    private boolean canGoForward;
    private boolean canGoBack;
    private boolean loading;

    /**
     * Guards webView and the page-state fields; each getter copies a field under it so that a
     * value written on the main thread is seen by the calling thread.
     */
    private ReentrantLock lock = null;


    public WebViewWrapper(Activity activity, FrameLayout parentLayout) {
        this.activity = activity;
        this.lock = new ReentrantLock();
        // The id is assigned at once, while the view itself exists only after the posted task
        // below has run.
        instanceId = instanceCounter.incrementAndGet();

        // WebViews can only be created on the UI 'main' thread only.
        class CreateWebViewTask implements Runnable {
            FrameLayout layout;

            CreateWebViewTask(FrameLayout layout) {
                this.layout = layout;
            }

            @Override
            public void run() {
                createWebView(layout);
            }
        }

        CreateWebViewTask task = new CreateWebViewTask(parentLayout);
        // Tasks queued later on the main looper run after this one, so they find the view already
        // built unless creation failed.
        Handler mainHandler = new Handler(activity.getApplicationContext().getMainLooper());
        mainHandler.post(task);
    }

    private WebViewClient createWebViewClient()
    {
        return new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favIcon) {
                // Runs on the main thread when navigation starts; the URL is recorded and loading
                // is set before the title is known.
                lock.lock();
                pageUrl = url;
                loading = true;
                lock.unlock();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                lock.lock();
                // Title and history flags are refreshed only when a page finishes, so during a
                // load the getters return the previous page's values next to the new URL.
                pageTitle = view.getTitle();
                canGoForward = view.canGoForward();
                canGoBack = view.canGoBack();
                loading = false;
                lock.unlock();
            }
        };
    }

    public void stopLoading() {
        class StopLoadingTask implements Runnable {
            @Override
            public void run() {
                lock.lock();
                // The view is null after a failed creation or after destroyWebView, and then the
                // request is dropped.
                if (webView == null) {
                    lock.unlock();
                    return;
                }
                webView.stopLoading();
                lock.unlock();
            }
        }

        StopLoadingTask task = new StopLoadingTask();
        // Each call builds a new Handler on the main looper, and posts from all of them land in
        // the same queue.
        Handler mainHandler = new Handler(activity.getApplicationContext().getMainLooper());
        mainHandler.post(task);
    }

    public boolean isCanGoBack() {
        lock.lock();
        // Reflects the last finished page, not a load still in progress.
        boolean backSafe = canGoBack;
        lock.unlock();
        return backSafe;
    }

    public boolean isCanGoForward() {
        lock.lock();
        boolean forwardSafe = canGoForward;
        lock.unlock();
        return forwardSafe;
    }

    /**
     * Must run on the main thread, which the constructor arranges by posting it. The application
     * context is used rather than the activity.
     */
    public void createWebView(FrameLayout parentLayout) {
        lock.lock();
        try {
            // Create the web view.
            webView = new WebView(NuoHelpers.getApplicationContext());

            // Enable javascript by default.
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);

            // Add web view to the specified layout with a zero size.
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(0, 0);
            // Nothing shows until setSize replaces these zero layout params.
            webView.setLayoutParams(layoutParams);
            // Installing this client is what keeps the page-state fields up to date; without it
            // the getters would never change from their initial values.
            webView.setWebViewClient(createWebViewClient());
            parentLayout.addView(webView);
        }
        catch (RuntimeException exception) {
            // Creation failures are ignored.
        }
        // The lock is released whether or not creation threw, since the catch swallows the
        // exception.
        lock.unlock();
    }

    public void destroyWebView(FrameLayout parentLayout) {
        // WebViews can only be destroyed on the UI 'main' thread only.
        class DestroyWebViewTask implements Runnable {
            FrameLayout layout;

            DestroyWebViewTask(FrameLayout layout) {
                this.layout = layout;
            }

            @Override
            public void run() {

                // Remove web view from the specified layout.
                lock.lock();
                // After a failed creation or an earlier destroy, there is nothing to remove.
                if (webView == null) {
                    lock.unlock();
                    return;
                }
                // The view is detached from the layout before it is destroyed, and the reference
                // is then cleared so later tasks skip it.
                layout.removeView(webView);
                webView.freeMemory();
                webView.destroy();
                webView = null;
                lock.unlock();
            }
        }

        DestroyWebViewTask task = new DestroyWebViewTask(parentLayout);
        Handler mainHandler = new Handler(activity.getApplicationContext().getMainLooper());
        // Destruction is queued behind any tasks already posted, so those still run against the
        // live view.
        mainHandler.post(task);
    }

    public int getInstanceId() {
        return instanceId;
    }

    public String getPageTitle() {
        lock.lock();
        // Null until the first page finishes loading.
        String titleSafe = pageTitle;
        lock.unlock();
        return titleSafe;
    }

    public String getPageUrl() {
        lock.lock();
        // Null until the first page starts loading.
        String urlSafe = pageUrl;
        lock.unlock();
        return urlSafe;
    }

    public void goBack() {
        class GoBackTask implements Runnable {
            @Override
            public void run() {
                lock.lock();
                if (webView == null) {
                    lock.unlock();
                    return;
                }
                webView.goBack();
                lock.unlock();
            }
        }

        GoBackTask task = new GoBackTask();
        Handler mainHandler = new Handler(activity.getApplicationContext().getMainLooper());
        mainHandler.post(task);
    }

    public void goForward() {
        class GoForwardTask implements Runnable {
            @Override
            public void run() {
                lock.lock();
                if (webView == null) {
                    lock.unlock();
                    return;
                }
                webView.goForward();
                lock.unlock();
            }
        }

        GoForwardTask task = new GoForwardTask();
        Handler mainHandler = new Handler(activity.getApplicationContext().getMainLooper());
        mainHandler.post(task);
    }

    public boolean isLoading() {
        boolean loadingSafe;
        lock.lock();
        // True from onPageStarted until onPageFinished; false before any page has started.
        loadingSafe = loading;
        lock.unlock();
        return loadingSafe;
    }

    public void reload() {
        class ReloadTask implements Runnable {
            @Override
            public void run() {
                lock.lock();
                if (webView == null) {
                    lock.unlock();
                    return;
                }
                webView.reload();
                lock.unlock();
            }
        }

        ReloadTask task = new ReloadTask();
        Handler mainHandler = new Handler(activity.getApplicationContext().getMainLooper());
        mainHandler.post(task);
    }

    public void setAlpha(final float alpha) {
        class SetAlphaTask implements Runnable {
            final float alpha;

            SetAlphaTask(float alpha) {
                this.alpha = alpha;
            }

            @Override
            public void run() {
                lock.lock();
                if (webView == null) {
                    lock.unlock();
                    return;
                }
                webView.setAlpha(alpha);
                lock.unlock();
            }
        }

        SetAlphaTask task = new SetAlphaTask(alpha);
        Handler mainHandler = new Handler(activity.getApplicationContext().getMainLooper());
        mainHandler.post(task);
    }

    /**
     * Change the size of the webview.
     * @param width The web view's new width, divided by the content scale before use.
     * @param height The web view's new height, divided by the content scale before use.
     */
    public void setSize(final int width, final int height) {
        class SetSizeTask implements Runnable {
            @Override
            public void run() {
                lock.lock();
                if (webView == null) {
                    lock.unlock();
                    return;
                }
                // The layout params set in createWebView are reused, so only the width and height
                // change.
                ViewGroup.LayoutParams layoutParams = webView.getLayoutParams();
                if (layoutParams == null)
                    return;
                // With a content scale of 2.0, a width of 801 becomes 400.5 and the int cast
                // truncates it to 400.
                float inverseContentScale = 1.0f / NuoApplicationJNI.getContentScale();
                layoutParams.width = (int)(width * inverseContentScale);
                layoutParams.height = (int)(height * inverseContentScale);
                webView.setLayoutParams(layoutParams);
                lock.unlock();
            }

            private int width;
            private int height;

            SetSizeTask(int width, int height) {
                this.width = width;
                this.height = height;
            }
        }

        SetSizeTask task = new SetSizeTask(width, height);
        Handler mainHandler = new Handler(activity.getApplicationContext().getMainLooper());
        mainHandler.post(task);
    }

    public void setTranslation(final int x, final int y) {
        class SetTranslationTask implements Runnable {
            @Override
            public void run() {
                lock.lock();
                if (webView == null) {
                    lock.unlock();
                    return;
                }

                // Uses the same scale division as setSize but keeps fractional pixels, since the
                // translation setters take floats; with a scale of 2.0, x = 5 moves the view by
                // 2.5.
                float inverseContentScale = 1.0f / NuoApplicationJNI.getContentScale();
                webView.setTranslationX(x * inverseContentScale);
                webView.setTranslationY(y * inverseContentScale);
                lock.unlock();
            }

            private int x;
            private int y;

            SetTranslationTask(int x, int y) {
                this.x = x;
                this.y = y;
            }
        }

        SetTranslationTask task = new SetTranslationTask(x, y);
        Handler mainHandler = new Handler(activity.getApplicationContext().getMainLooper());
        mainHandler.post(task);
    }

    public void loadUrl(String url)
    {
        class LoadUrlTask implements Runnable {

            @Override
            public void run() {
                lock.lock();
                // A URL is dropped if the view was never created or has already been destroyed.
                if (webView != null)
                    webView.loadUrl(url);
                lock.unlock();
            }

            LoadUrlTask(String url) {
                this.url = url;
            }

            private String url;
        }

        LoadUrlTask task = new LoadUrlTask(url);
        Handler mainHandler = new Handler(activity.getApplicationContext().getMainLooper());
        mainHandler.post(task);
    }

    public void setVisible(final boolean visible) {
        class SetVisibleTask implements Runnable {
            @Override
            public void run() {
                lock.lock();
                if (webView == null) {
                    lock.unlock();
                    return;
                }
                // INVISIBLE keeps the view's layout space, so hiding it does not move the other
                // children of the layout.
                if (visible)
                    webView.setVisibility(View.VISIBLE);
                else
                    webView.setVisibility(View.INVISIBLE);
                lock.unlock();
            }

            SetVisibleTask(boolean visible) {
                this.visible = visible;
            }

            final boolean visible;
        }

        SetVisibleTask task = new SetVisibleTask(visible);
        Handler mainHandler = new Handler(activity.getApplicationContext().getMainLooper());
        mainHandler.post(task);
    }

    public int[] getDimensions() {
        return null;
    }
}
