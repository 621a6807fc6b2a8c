// Stand-in for RePlugin's PluginInfo (com.qihoo360.replugin:replugin-host-lib 2.3.x, which no registry serves):
// what the host knows about one installed plug-in — its name, version, package and APK path.
package com.qihoo360.replugin.model;

public class PluginInfo {

    private final String name;
    private final int version;
    private final String packageName;
    private final String path;

    public PluginInfo(String name, int version, String packageName, String path) {
        this.name = name;
        this.version = version;
        this.packageName = packageName;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public int getVersion() {
        return version;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "PluginInfo{name=" + name + ", version=" + version + ", package=" + packageName + ", path=" + path + "}";
    }
}
