#!/usr/bin/env bash
# Does for Maven what the Android build would: puts the AARs' classes on the class path, packages
# the app's resources and assets with Debian's aapt (the AARs' resources beside them, so that their
# R classes exist), and tells Robolectric where the packaged app is.
set -euo pipefail
cd "$(dirname "$0")/../.."
t=$PWD/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar/x" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/assets" "$t/generated-sources/r"

# The factory code's stand-in, shipped as the app's assets/core.apk.
aapt package -f -M stubs/core/AndroidManifest.xml -I "$fw" -F "$t/assets/core.apk"

res=() packages=()
for aar in "$t"/aar/main/*.aar "$t"/aar/test/*.aar; do
  x=$t/aar/x/$(basename "$aar" .aar)
  mkdir -p "$x" && unzip -qo "$aar" -d "$x"
  case $aar in */test/*) out=$t/test-classes ;; *) out=$t/classes ;; esac
  [ -f "$x/classes.jar" ] && unzip -qo "$x/classes.jar" -d "$out"
  [ -d "$x/res" ] && [ "$out" = "$t/classes" ] || continue
  # aapt 1 knows no <id/> element, and framework-res (API 29) has no android:lStar.
  find "$x/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  res+=(-S "$x/res")
  packages+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$x/AndroidManifest.xml")")
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I "$fw" -A "$t/assets" \
  -F "$t/resources.ap_" -J "$t/generated-sources/r"
# The app's own R is the hand-written one in src/main/java.
rm "$t/generated-sources/r/com/prinovik/tools/R.java"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<CONFIG
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$t/assets
android_custom_package=com.prinovik.tools
CONFIG
