#!/usr/bin/env bash
# Called by the pom in generate-sources: unpacks each AAR's classes into target/classes, compiles
# the app's and the libraries' resources with Debian's aapt (R classes and target/resources.ap_),
# and tells Robolectric where the manifest and the resources are.
set -e
T=$1; R=$2; A=$T/aars
rm -rf "$A" "$R"; mkdir -p "$A" "$R" "$T/classes" "$T/test-classes/com/android/tools"
res=(); pkgs=""
for f in "$T"/aar-deps/*.aar; do
  d=$A/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  if [ -d "$d/assets" ]; then res+=(-A "$d/assets"); fi
  if [ -d "$d/res/values" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([a-zA-Z0-9_.]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$R" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lorvirix.schemes\n' \
  "$PWD/src/main/AndroidManifest.xml" "$T/resources.ap_" > "$T/test-classes/com/android/tools/test_config.properties"
