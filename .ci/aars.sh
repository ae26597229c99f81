#!/bin/bash
# unpack aar dependencies copied to $t/aar (t = the build directory, default target): classes into $t/classes, res dirs listed for aapt
set -e
cd "$(dirname "$0")/.."
t=$(realpath -m "${1:-target}")
mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
res=(-S src/main/res); pkgs=(com.alvavex.svenbenny.mibkit com.alvavex.fulfillmentkit com.alvavex.svenbenny.applib com.alvavex.svenbenny.mibkit.views com.alvavex.svenbenny.whitelabelapplication android.support.design)
for a in $t/aar/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n; rm -rf "$d"; mkdir -p "$d"; unzip -o -q -d "$d" "$a"
  if [ "$n" = androidx.test.monitor ]; then continue; fi
  [ -f "$d/classes.jar" ] && unzip -o -q -d $t/classes "$d/classes.jar"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -o -q -d $t/classes "$j"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets -F $t/resources.ap_ ${extra:+--extra-packages $extra}
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
