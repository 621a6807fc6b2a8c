/*
 * Sets up the process in a fixed order: it keeps a static reference to itself, initializes the API
 * layer, and registers the generated route groups with ARouter by reflection. Only then does it
 * call ARouter.init and install the plug-ins bundled in the assets.
 */
package com.valletix.appteacher;

import android.app.Application;

import com.alibaba.android.arouter.core.LogisticsCenter;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.alibaba.android.arouter.facade.template.IRouteRoot;
import com.alibaba.android.arouter.launcher.ARouter;
import com.jalrorix.commonlib.common.ApiHandler;
import com.jalrorix.tools.RePluginUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The application: the base API, the router and the built-in plug-ins are set up here before any screen starts.
 */
public class App extends Application {

    /** The root class arouter-compiler generates for this module (AROUTER_MODULE_NAME=app). */
    private static final String ROUTE_ROOT = "com.alibaba.android.arouter.routes.ARouter$$Root$$app";
    /** arouter-api's own root (its interceptor service, which every activity navigation goes through). */
    private static final String API_ROUTE_ROOT = "com.alibaba.android.arouter.routes.ARouter$$Root$$arouterapi";

    /**
     * Null until onCreate runs; volatile so that other threads see the reference once it is set.
     */
    private static volatile App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so code run by the initializers below can already reach getInstance.
        instance = this;
        ApiHandler.init(this);
        registerRoutes();
        ARouter.init(this);
        // the built-in plug-ins (assets/external/<name>_v<version>.apk: the live class's exercise screens)
        RePluginUtil.installPluginFromAssets(this);
    }

    /**
     * ARouter finds route classes by scanning the installed APK's dex files unless a build plugin
     * listed them; here the generated groups are handed to it directly. This runs before
     * ARouter.init, which looks up the interceptor service route once, at its end.
     */
    private void registerRoutes() {
        // The library's root is handled before this module's. Each root has its own map and try
        // block, so a root class that is missing does not stop the other from loading.
        for (String root : new String[]{API_ROUTE_ROOT, ROUTE_ROOT}) {
            Map<String, Class<? extends IRouteGroup>> groups = new HashMap<>();
            try {
                ((IRouteRoot) Class.forName(root).newInstance()).loadInto(groups);
                for (Map.Entry<String, Class<? extends IRouteGroup>> group : groups.entrySet()) {
                    LogisticsCenter.addRouteGroupDynamic(group.getKey(), group.getValue().newInstance());
                }
            } catch (ClassNotFoundException e) {
                // No screen of this build declares a route.
            } catch (ReflectiveOperationException e) {
                // Any other reflective failure, such as a class that cannot be instantiated, stops
                // startup with this exception. Groups added before the failure stay registered.
                throw new IllegalStateException("route registration failed", e);
            }
        }
    }
}
