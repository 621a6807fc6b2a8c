/*
 * Wraps RePlugin to install plugin APKs from two places and to query, instantiate classes from,
 * and launch activities of installed plugins. Bundled plugins live in assets under "external" and
 * are copied into the app's private files directory before installing; plugins dropped into
 * "plugin_dir" under the external cache directory are installed straight from there. Both paths
 * end in installPlugin, which installs and then preloads. Bundled files follow the name_vN.apk
 * pattern that getPluginFullName builds and installPluginFromAssets parses, and a bundled plugin
 * is installed only when its file version is newer than the installed one.
 */
package com.jalrorix.tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.jalrorix.util.Logger;
import com.qihoo360.replugin.RePlugin;
import com.qihoo360.replugin.model.PluginInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class RePluginUtil {

    private static final String BUILD_OUT_FOLDER = "plugin_dir";
    private static final String BUILD_IN_FOLDER = "external";

    /**
     * Returns plugin_dir inside the external cache directory, creating it and any missing parents
     * on first use.
     */
    private static File getPluginApkDir(Context context) {
        File dir = new File(context.getExternalCacheDir(), BUILD_OUT_FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 从assets的文件拷贝到files目录
     */
    private static void copyAssetsFileToAppFiles(Context context, String oldPath, String newPath) {
        // Both streams start as null so the finally block can reach them whichever step fails.
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            // 读取assets目录下的文件，
            is = context.getAssets().open(oldPath);
            // 然后输出到应用的files目录下
            fos = context.openFileOutput(newPath, Context.MODE_PRIVATE);
            int len = -1;
            // Copies in 10 KB chunks, writing only the len bytes each read returned, so the last
            // partial chunk is not padded.
            byte[] buffer = new byte[1024 * 10];
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
                fos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void installPluginFromAssets(Context context) {
        try {
            // Each asset name is expected to look like name_vN.apk; the parsing below relies on
            // it.
            String[] files = context.getAssets().list(BUILD_IN_FOLDER);
            if (files == null) {
                return;
            }
            for (String file : files) {
                // Drops the last four characters (".apk") and splits on "_v": "p1_v2.apk" becomes
                // "p1_v2", then ["p1", "2"], giving plugin p1 at version 2.
                String name = file.substring(0, file.length() - 4);
                String[] parts = name.split("_v");
                String pluginName = parts[0];
                int pluginVersion = getPluginVersion(pluginName);
                // Skips unless the bundled version is newer: with p1 installed at version 2,
                // p1_v2.apk is skipped and p1_v3.apk is installed.
                if (Integer.parseInt(parts[1]) <= pluginVersion) {
                    Logger.e("已安装插件 " + pluginName + ", 版本: " + pluginVersion);
                    continue;
                }
                Logger.e("安装内置插件: " + file);
                String oldPath = BUILD_IN_FOLDER + File.separator + file;//得到为assets下的文件路径，如：external/p1_v2.apk
                // openFileOutput writes into getFilesDir, so this path is where the copy lands;
                // that is why the copy below gets the bare file name rather than newFile.
                String newFile = context.getFilesDir().getAbsolutePath() + File.separator + file;
                File file1 = new File(newFile);
                // Removes any earlier copy before the asset is written again.
                if (file1.exists()) {
                    file1.delete();
                }
                //将此APK拷贝到files目录下
                copyAssetsFileToAppFiles(context, oldPath, file);
                File apkFile = new File(newFile);
                installPlugin(apkFile);
            }
        } catch (Exception e) {
            // One failure stops the loop, so later assets in the list are not tried.
            Logger.e(e, "安装内置插件失败");
        }
    }

    public static void installPluginFromStorage(Context context) {
        // listFiles gives null when the directory cannot be listed, and then nothing is installed.
        File[] files = getPluginApkDir(context).listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            Logger.e("安装外置插件: " + file.getName());
            // The lookup by file name is used only for logging; unlike the assets path, every file
            // is installed with no version comparison.
            PluginInfo pluginInfo = RePlugin.getPluginInfo(file.getName());
            if (pluginInfo != null)
                Logger.e("外置插件name = " + pluginInfo.getName() + " 插件版本 = " + pluginInfo.getVersion());
            installPlugin(file);
        }
    }

    /**
     * Loads className through the plugin's own class loader, requires it to be a subtype of cls
     * and creates it with its no-argument constructor; returns null when the plugin context is
     * unavailable or any step throws.
     */
    public static <U> U asInstance(String plugin, String className, Class<U> cls) {
        Context c = RePlugin.fetchContext(plugin);
        if (c == null) {
            Logger.d("插件context为空: " + plugin);
            return null;
        }
        ClassLoader cl = RePlugin.fetchClassLoader(plugin);
        try {
            Class clz = cl.loadClass(className);
            // asSubclass throws ClassCastException when the class is not a cls subtype; the catch
            // below turns that into a null result.
            Object o = clz.asSubclass(cls).newInstance();
            return (U) o;
        } catch (Exception e) {
            Logger.e(e, "加载插件类失败");
        }
        return null;
    }

    /**
     * 插件是否已安装
     */
    public static boolean isPluginInstalled(String plugin) {
        return RePlugin.isPluginInstalled(plugin);
    }

    public static int getPluginVersion(String pluginName) {
        return RePlugin.getPluginVersion(pluginName);
    }

    /**
     * 传入的apk路径你可以自定义
     */
    public static boolean installPlugin(File apkFile) {
        // Returns true only when the file exists, install returns a PluginInfo and preloading
        // succeeds.
        if (apkFile.exists()) {
            // 安装
            PluginInfo info = RePlugin.install(apkFile.getAbsolutePath());
            if (info != null) {
                Logger.e("PluginInfo: " + info);
                //安装后预加载插件
                if (RePlugin.preload(info)) {
                    // The log asks for an app restart after a successful preload.
                    Logger.e("预加载成功，请重启app: "+RePlugin.fetchContext(info.getPackageName()));
                    return true;
                }
            }
            return false;
        } else {
            Logger.e("插件文件不存在："+ apkFile);
            return false;
        }
    }

    public static void startActivityForResult(Activity activity, String plugin, String clz, int requestCode) {
        Intent intent = RePlugin.createIntent(plugin, clz);
        // requestCode is handed to RePlugin unchanged, so the result comes back to the given
        // activity under that code.
        RePlugin.startActivityForResult(activity, intent, requestCode);
    }

    public static void startActivity(Activity activity, String pluginName, String clz) {
        Intent intent = RePlugin.createIntent(pluginName, clz);
        RePlugin.startActivity(activity, intent);
    }

    //获取插件包的存储路径，传入插件文件名即可
    public static File getPluginApkPath(Context context, String name) {
        // Builds only the path inside plugin_dir, creating the directory if needed; it does not
        // check that the file exists. Combine with getPluginFullName to get the storage path for a
        // name_vN.apk file.
        return new File(getPluginApkDir(context), name);
    }

    public static List<PluginInfo> getInstallPluginList() {
        return RePlugin.getPluginInfoList();
    }

    /**
     * 格式
     * plugin_one: 1
     * plugin_two: 2
     */
    public static String getPluginsNameVersion() {
        StringBuilder sb = new StringBuilder();
        List<PluginInfo> plugins = getInstallPluginList();
        // A null or empty plugin list yields the empty string.
        if (plugins != null && plugins.size() > 0) {
            for (PluginInfo item : plugins) {
                String name = item.getName();
                int version = item.getVersion();
                sb.append(name);
                sb.append(": ");
                sb.append(version);
                sb.append("\n");
            }
        }
        return sb.toString();
    }

    public static String getPluginFullName(String name, int version) {
        // ("p1", 2) gives "p1_v2.apk", the same format installPluginFromAssets splits apart.
        return name + "_v" + version + ".apk";
    }

}
