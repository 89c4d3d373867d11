#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes) and makes com.prisalor.layout.R and the resource apk with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
for a in "$T"/aar/*.aar; do
  d="${a%.aar}"
  [ -f "$d/classes.jar" ] || { mkdir -p "$d" && unzip -qo "$a" -d "$d"; }
  # the libraries' classes go where javac and the tests find them; monitor is added by surefire
  [ "${d##*/}" = monitor ] || unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
done
mkdir -p "$T/generated-sources/r" "$T/res-apk" "$T/test-config/com/android/tools"
res=()
for d in "$T"/aar/*/res; do res+=(-S "$d"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages com.jaredrummler.materialspinner:com.github.siyamed.shapeimageview:net.yslibrary.android.keyboardvisibilityevent \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/res-apk/resources.ap_"
cat > "$T/test-config/com/android/tools/test_config.properties" <<P
android_resource_apk=$PWD/$T/res-apk/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.prisalor.layout
P
