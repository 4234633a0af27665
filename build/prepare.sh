#!/usr/bin/env bash
# Android part of the Maven build (called by pom.xml in generate-sources):
# unpacks each AAR's classes.jar onto the class path (test-only AARs onto the test class path),
# links src/main/res with every AAR's res/ through Debian's aapt against framework-res.apk,
# writes the R classes of the app, its modules and each AAR package, the resource APK,
# and the test_config.properties that Robolectric's binary resource mode reads.
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
APP_PACKAGES="com.galvolix.fmpegmediaconverter:com.galvolix.mediapicker:com.galvolix.audiovideoconfig:com.galvolix.directoryexplorer:com.galvolix.envideoview:com.galvolix.savefiledialog:com.galvolix.videotrimmer:com.galvolix.appspromoad"

rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
packages=$APP_PACKAGES
res_args=()
unpack() { # aar, classes destination
  local dir="$T/aar/$(basename "$1" .aar)"
  [ -d "$dir" ] && return 0
  unzip -qo "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  local pkg
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  return 0
}
for aar in "$T"/aars/main/*.aar; do [ -e "$aar" ] && unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do [ -e "$aar" ] && unpack "$aar" "$T/test-classes"; done

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res_args[@]}" \
  -I "$FW" --extra-packages "$packages" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_merged_resources=$B/src/main/res
android_merged_assets=$B/src/main/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.galvolix.videotogif
PROPS
