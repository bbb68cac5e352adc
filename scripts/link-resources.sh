#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aar (their classes go to
# target/classes, on the compile class path), links the app's resources with theirs by
# Debian's aapt into R for each package that imports R, and writes the test_config.properties
# through which Robolectric finds the linked resources.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t="$root/target"
mkdir -p "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=()
pkgs=com.evlevan.mvlib:com.sdappstudio.rekordboxdj
for aar in "$t"/aar/*.aar; do
  d="$t/aar-unpacked/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
# AARs only the tests need (Robolectric's androidx.test monitor) go on the test class path.
for aar in "$t"/aar-test/*.aar; do
  [ -e "$t/aar/$(basename "$aar")" ] && continue
  unzip -qo "$aar" classes.jar -d "$t/aar-test/$(basename "$aar" .aar)"
  unzip -qo "$t/aar-test/$(basename "$aar" .aar)/classes.jar" -d "$t/test-classes"
done
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" "${res[@]}" -A "$root/src/main/assets" --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.evlevan.crossdj
PROPS
