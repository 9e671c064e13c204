/*
 * Keeps WebViewWrapper instances keyed by the id each wrapper reports, behind static calls that
 * take that id. startup stores the activity and the FrameLayout the views are added to,
 * createWebView adds a wrapper and hands back its id, and the other calls look the id up and
 * forward to that wrapper. A lookup that finds no manager or no wrapper does nothing or returns a
 * neutral value such as false or null. shutdown destroys every remaining wrapper and drops the
 * manager, after which the calls behave as before startup.
 */
package com.ralrovan.nuogameentry;

import android.app.Activity;
import android.widget.FrameLayout;

import java.util.HashMap;

public class NuoWebViewManager {
	
	// Statics
	private static NuoWebViewManager SINGLETON = null;

	// Locals
	private Activity mActivity;
	private FrameLayout mMainView;
	/**
	 * Map from wrapper id to wrapper; destructor sets it to null, which is why every static call
	 * checks it as well as SINGLETON.
	 */
	private HashMap<Integer, WebViewWrapper> mWebViews;
	
	// Methods
	public NuoWebViewManager(Activity activity, FrameLayout mainView) {
		this.mWebViews = new HashMap<Integer, WebViewWrapper>();

        this.mActivity = activity;
        this.mMainView = mainView;
	}
	
	/**
	 * False for an unknown id or an unstarted manager, the same answer as a wrapper that cannot go
	 * back.
	 */
	public static boolean canBack(int id) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				return wrapper.isCanGoBack();
			}
		}
		
		return false;
	}
	
	public static boolean canForward(int id) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				return wrapper.isCanGoForward();
			}
		}
		
		return false;
	}
	
	/**
	 * Returns -1 before startup or after shutdown, otherwise the new wrapper's id, the key every
	 * other call takes; put replaces any entry already stored under that id.
	 */
	public static int createWebView() {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper instance = new WebViewWrapper(SINGLETON.mActivity, SINGLETON.mMainView);
			SINGLETON.mWebViews.put(instance.getInstanceId(), instance);
			return instance.getInstanceId();
		}
		
		return -1;
	}
	
	/**
	 * The wrapper removes its view from the main layout before the map entry is dropped; an
	 * unknown id is ignored, so destroying twice does nothing the second time.
	 */
	public static void destroyWebView(int id) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				wrapper.destroyWebView(SINGLETON.mMainView);
				SINGLETON.mWebViews.remove(id);
			}
		}
	}
	
	/**
	 * Returns the wrapper's array as it comes, or null when there is no wrapper, so callers must
	 * handle null.
	 */
	public static int[] getDimensions(int id) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				return wrapper.getDimensions();
			}
		}
		
		return null;
	}
	
	public static String getTitle(int id) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				return wrapper.getPageTitle();
			}
		}
		
		return null;
	}
	
	public static String getURL(int id) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				return wrapper.getPageUrl();
			}
		}
		
		return null;
	}
	
	public static void goBack(int id) {
		if (SINGLETON != null  && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				wrapper.goBack();
			}
		}
	}
	
	public static void goForward(int id) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				wrapper.goForward();
			}
		}
	}
	
	public static boolean isLoading(int id) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				return wrapper.isLoading();
			}
		}
		
		return false;
	}
	
	public static void refresh(int id) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				wrapper.reload();
			}
		}
	}
	
	public static void setAlpha(int id, float alpha) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				wrapper.setAlpha(alpha);
			}
		}
	}
	
	/**
	 * Width, height and offsets go to the wrapper unchanged; no bounds are checked here.
	 */
	public static void setSize(int id, int width, int height) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				wrapper.setSize(width, height);
			}
		}
	}
	
	public static void setTranslation(int id, int x, int y) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				wrapper.setTranslation(x, y);
			}
		}
	}
	
	public static void setURL(int id, String url) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				wrapper.loadUrl(url);
			}
		}
	}
	
	public static void setVisible(int id, boolean visible) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				wrapper.setVisible(visible);
			}
		}
	}
	
	/**
	 * Expects startup to have run, since SINGLETON is used without a check.
	 */
	public static void shutdown() {
		SINGLETON.destructor();
		SINGLETON = null;
	}
	
	public static void startup(Activity activity, FrameLayout mainView) {
		SINGLETON = new NuoWebViewManager(activity, mainView);
	}
	
	public static void stop(int id) {
		if (SINGLETON != null && SINGLETON.mWebViews != null) {
			WebViewWrapper wrapper = SINGLETON.mWebViews.get(id);
			if (wrapper != null) {
				wrapper.stopLoading();
			}
		}
	}

	/**
	 * Destroys each wrapper against the main view but leaves it in the map, which is then dropped
	 * whole along with the main view reference.
	 */
	public void destructor() {
		for(int i:mWebViews.keySet()) {
			WebViewWrapper wrapper = mWebViews.get(i);
			if(wrapper != null) {
				wrapper.destroyWebView(mMainView);
			}
		}

		mWebViews = null;
		mMainView = null;
	}
}
