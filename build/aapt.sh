#!/usr/bin/env bash
# Compiles src/main/res over the unpacked AARs' resources (aapt2, from Debian's aapt package) into
# target/resources.ap_ with R.java for the app and each library package; puts the AARs' classes on
# the class path (target/classes); tells Robolectric where the manifest and resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
mkdir -p target; exec 9>target/.aapt.lock; flock 9   # one resource link at a time
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
out=target; mkdir -p $out/res $out/generated-sources/r $out/classes $out/test-classes/com/android/tools
libs=(); pkgs=(com.jalrorix.wangxiao com.jalrorix.commonlib com.google.android.exoplayer.lib)
for a in $out/aar/*.aar; do
  d=$out/aar/$(basename "$a" .aar); [ -d "$d" ] || unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && { unzip -qo "$d/classes.jar" -d $out/classes -x 'META-INF/*' || [ $? -eq 11 ]; }
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ -f "$d.flat.zip" ] || $aapt2 compile --dir "$d/res" -o "$d.flat.zip"
    libs+=(-R "$d.flat.zip"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
$aapt2 compile --dir src/main/res -o $out/res/app.flat.zip
$aapt2 link -o $out/resources.ap_ -I /usr/share/android-framework-res/framework-res.apk \
  --manifest src/main/AndroidManifest.xml -A src/main/assets --auto-add-overlay "${libs[@]}" -R $out/res/app.flat.zip \
  --java $out/generated-sources/r --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
cat > $out/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.valletix.appteacher
P
