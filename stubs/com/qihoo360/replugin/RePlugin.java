// Stand-in for the RePlugin host SDK (com.qihoo360.replugin:replugin-host-lib 2.3.x, which no registry serves).
// The real host loads plug-in APKs into their own class loaders; that cannot be done here, so this is a plain
// registry: install(path) records a plug-in read from the APK's file name "<name>_v<version>.apk", and an
// installed plug-in's classes, context and activities are the host's own (classes the host holds load by name).
package com.qihoo360.replugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RePlugin {

    private static final Map<String, PluginInfo> INSTALLED = new LinkedHashMap<>();

    private RePlugin() {
    }

    /**
     * Installs the APK at path. Returns null when the file is missing, its name is not
     * "<name>_v<version>.apk", or a plug-in of that name is already installed at a higher version.
     */
    public static PluginInfo install(String path) {
        File apk = new File(path);
        String file = apk.getName();
        int v = file.lastIndexOf("_v");
        if (!apk.isFile() || v <= 0 || !file.endsWith(".apk")) {
            return null;
        }
        String name = file.substring(0, v);
        int version;
        try {
            version = Integer.parseInt(file.substring(v + 2, file.length() - 4));
        } catch (NumberFormatException e) {
            return null;
        }
        String packageName = name;
        Context host = hostContext();
        if (host != null) {
            try {
                PackageInfo pi = host.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
                if (pi != null && pi.packageName != null) {
                    packageName = pi.packageName;
                }
            } catch (RuntimeException e) {
                // not a readable APK: the plug-in keeps its name as package name
            }
        }
        synchronized (INSTALLED) {
            PluginInfo old = INSTALLED.get(name);
            if (old != null && old.getVersion() > version) {
                return null;
            }
            PluginInfo info = new PluginInfo(name, version, packageName, apk.getAbsolutePath());
            INSTALLED.put(name, info);
            return info;
        }
    }

    /** Whether the plug-in can be used now: here, whether it is installed. */
    public static boolean preload(PluginInfo info) {
        return info != null && getPluginInfo(info.getName()) != null;
    }

    /** The plug-in, looked up by name or by package name; null when not installed. */
    public static PluginInfo getPluginInfo(String plugin) {
        if (plugin == null) {
            return null;
        }
        synchronized (INSTALLED) {
            PluginInfo info = INSTALLED.get(plugin);
            if (info != null) {
                return info;
            }
            for (PluginInfo item : INSTALLED.values()) {
                if (plugin.equals(item.getPackageName())) {
                    return item;
                }
            }
            return null;
        }
    }

    public static boolean isPluginInstalled(String plugin) {
        return getPluginInfo(plugin) != null;
    }

    /** The installed version, or -1 when not installed. */
    public static int getPluginVersion(String plugin) {
        PluginInfo info = getPluginInfo(plugin);
        return info == null ? -1 : info.getVersion();
    }

    public static List<PluginInfo> getPluginInfoList() {
        synchronized (INSTALLED) {
            return new ArrayList<>(INSTALLED.values());
        }
    }

    /** The plug-in's context (the host's application context here); null when not installed. */
    public static Context fetchContext(String plugin) {
        return isPluginInstalled(plugin) ? hostContext() : null;
    }

    /** The plug-in's class loader (the host's here); null when not installed. */
    public static ClassLoader fetchClassLoader(String plugin) {
        return isPluginInstalled(plugin) ? RePlugin.class.getClassLoader() : null;
    }

    /** An intent for activity class cls of the plug-in. */
    public static Intent createIntent(String plugin, String cls) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(plugin, cls));
        return intent;
    }

    public static boolean startActivity(Context context, Intent intent) {
        Intent target = toHost(context, intent);
        if (target == null) {
            return false;
        }
        if (!(context instanceof Activity)) {
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(target);
        return true;
    }

    public static boolean startActivityForResult(Activity activity, Intent intent, int requestCode) {
        Intent target = toHost(activity, intent);
        if (target == null) {
            return false;
        }
        activity.startActivityForResult(target, requestCode);
        return true;
    }

    /** The intent aimed at the host's own class of that name, or null when the plug-in or class is missing. */
    private static Intent toHost(Context context, Intent intent) {
        ComponentName cn = intent == null ? null : intent.getComponent();
        if (context == null || cn == null || !isPluginInstalled(cn.getPackageName())) {
            return null;
        }
        try {
            Class.forName(cn.getClassName(), false, RePlugin.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        Intent target = new Intent(intent);
        target.setComponent(new ComponentName(context.getPackageName(), cn.getClassName()));
        return target;
    }

    /** The running application (the real host is handed it in Application.attachBaseContext). */
    private static Context hostContext() {
        try {
            Class<?> at = Class.forName("android.app.ActivityThread");
            return (Context) at.getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
