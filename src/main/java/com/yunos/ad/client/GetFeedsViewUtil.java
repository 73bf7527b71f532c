/*
 * Fetches a feeds ad and turns it into an Android View by loading a layout plugin APK from
 * external storage with a DexClassLoader and reflectively calling its view-building method.
 * getFeedsView first checks that the plugin file exists; if it is missing, it fails at once and
 * starts a plugin update. Otherwise it queries the ad through AdClient, and the internal callback
 * moves to the main thread before bindViewFromPlugin builds the view. The built view is tagged
 * with the ad's "backforapp" JSON and reports a display event once, the first time it is laid out
 * while shown. Plugin errors whose message contains RENDER_MODE_ERROR also start a plugin update.
 */
package com.yunos.ad.client;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class GetFeedsViewUtil {

    /**
     * Marker looked for in a plugin exception's message; when it is present, bindViewFromPlugin
     * starts a plugin update.
     */
    public static final String RENDER_MODE_ERROR = "RenderModeError";

    private static boolean checkApkIsExist(String pluginApkLocalPath) {
        File f = new File(pluginApkLocalPath);
        return f.exists();
    }

    /**
     * Hands an UpdateAdPluginTask to TaskManager and returns the task's id; the callers in this
     * class ignore the id.
     */
    private static long updateAdPlugin(Context context) {
        UpdateAdPluginTask task = new UpdateAdPluginTask(context);
        TaskManager.runTask(task, context);
        return task.getId();
    }

    /**
     * Loads the plugin's view class by name and invokes its method with parameters (Context,
     * String, String, String, ClassLoader), passing the APK path, the dex output name, the ad JSON
     * and the plugin loader itself. Reflection failures propagate as the declared exceptions, and
     * an exception thrown inside the plugin arrives wrapped in InvocationTargetException.
     */
    private static View getViewFromPlugin(final Context context, ClassLoader pluginClassLoader, PluginInfo pluginInfo, String feedsjson)
            throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException {
        Class loadClass = pluginClassLoader.loadClass(pluginInfo.genViewClassPath);
        Method method = loadClass.getMethod(pluginInfo.getViewMethod, Context.class, String.class, String.class, String.class, ClassLoader.class);
        return (View) method.invoke(loadClass, context, pluginInfo.apkLocalPath, pluginInfo.dexOptPath, feedsjson, pluginClassLoader);
    }

    // Extracts the "backforapp" object used for reporting, or "" if absent
    private static String getBackData(String feeds) {

        if (TextUtils.isEmpty(feeds)) {
            return "";
        }
        JSONObject feedsjson = null;

        try {
            JSONObject obj = new JSONObject(feeds);
            // A backforapp value that is not an object makes getJSONObject throw, and that case
            // also ends in the empty string. For example, {"backforapp":{"id":1}} yields {"id":1}.
            if (obj != null && obj.has("backforapp"))
                feedsjson = obj.getJSONObject("backforapp");
            if (feedsjson != null)
                return feedsjson.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The callback may be null, but bindViewFromPlugin returns early without a callback, so a null
     * callback means no view is ever built.
     */
    public static void getFeedsView(final Context context, String adspotId, final String cellstyle, final FeedsViewGetCallback callback) {
        if (context == null) {
            if (callback != null)
                callback.onFail("Fail: Input View is null or context is invalid !");
            return;
        }

        // Without the APK nothing can be rendered, so the caller gets onFail immediately and an
        // update is started to help a later call.
        if (!checkApkIsExist(PluginInfo.getDefaultPluginInfo().apkLocalPath)) {
            if (callback != null) {
                callback.onFail("Fail: YunOS Layout Plugin APK file is not exist in SD card");
            }
            updateAdPlugin(context.getApplicationContext());
            return;
        }

        AdCallback internalcallback = new AdCallback() {

            // Returns false on both paths; the view is built asynchronously, so the result reaches
            // the caller only through callback.
            @Override
            public boolean consume(final String feedsjson) {
                Log.d("AdClient", "feedsjson:" + feedsjson);

                if (context == null)
                    return false;

                // Build the view on the main thread
                Handler handler = new Handler(context.getMainLooper());
                // Posts to the main looper because Android views must be created and attached on
                // the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        bindViewFromPlugin(context, feedsjson, PluginInfo.getDefaultPluginInfo(), callback);
                    }
                });
                return false;
            }

            @Override
            public void onFail(final String cause) {
                // Query failures are reposted to the main thread too, so both outcomes of the
                // query reach callback there.
                if (context != null) {
                    Handler handler = new Handler(context.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onFail(cause);
                            }
                        }
                    });
                }
            }

        };

        // The application context is used for the query, while the original context is kept for
        // building the view and for its main looper.
        AdClient.queryFeedsAd(context.getApplicationContext(), adspotId, cellstyle, internalcallback);
    }

    /**
     * Returns true only when the plugin produced a non-null view and onSuccessForView was called.
     * Each call creates a new DexClassLoader over the APK. Its optimized dex goes to a private app
     * directory named by dexOptPath, which getDir creates if it is missing. The loader's parent is
     * the system class loader, not the app's loader.
     */
    static boolean bindViewFromPlugin(final Context context, final String feedsjson, final PluginInfo pluginInfo, final FeedsViewGetCallback callback) {
        if (callback == null) {
            Log.w("AdClient", "bindViewsFromPlugin failed, callback is null");
            return false;
        }
        File dexOutputDir = context.getDir(pluginInfo.dexOptPath, Context.MODE_PRIVATE);
        DexClassLoader pluginClassLoader = new DexClassLoader(pluginInfo.apkLocalPath, dexOutputDir.getAbsolutePath(), null, ClassLoader.getSystemClassLoader());

        try {

            Log.d("AdClient", "bindViewsFromPlugin feeds= " + feedsjson);
            View feedsView = getViewFromPlugin(context, pluginClassLoader, pluginInfo, feedsjson);

            if (feedsView != null) {
                String backdata = getBackData(feedsjson);
                // The tag holds the backforapp JSON, or an empty string, and the same string is
                // captured for the display report.
                feedsView.setTag(backdata);

                // Report the display once the view is actually shown
                ViewTreeObserver vto = feedsView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Global layout fires on every layout pass. The event is reported only on
                        // the first pass where the view and all its ancestors are visible and
                        // attached, and then the listener removes itself, so the report happens
                        // once.
                        if (feedsView.isShown()) {
                            AdClient.reportEvent(context, "displayFeedAds", backdata, "");
                            feedsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                });

                // The listener is registered before the view is handed over, so a layout caused by
                // the caller attaching it is not missed.
                callback.onSuccessForView(feedsView);
                return true;

            } else {
                callback.onFail("Fail: FeedsView is generated null from plugin");
            }
        } catch (Exception e) {
            String errMsg = "";
            // Prefers the cause's message because reflective invocation wraps the plugin's
            // exception in InvocationTargetException. For example, a plugin exception whose
            // message contains RenderModeError yields that text here. If neither message exists,
            // errMsg stays null and the caller sees "Fail: null".
            if (e.getCause() == null || e.getCause().getMessage() == null) {
                errMsg = e.getMessage();
            } else {
                errMsg = e.getCause().getMessage();
            }
            if (callback != null) {
                callback.onFail("Fail: " + errMsg);
            }
            // The update call is guarded so that its own failure cannot escape after onFail has
            // already been delivered.
            if (errMsg != null && errMsg.contains(RENDER_MODE_ERROR)) {
                try {
                    updateAdPlugin(context.getApplicationContext());
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            Log.d("AdClient", e.getMessage(), e);
        }
        return false;
    }

}
