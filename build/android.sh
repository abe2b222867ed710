#!/bin/sh
# Unpacks the AARs that Maven copied, links the app's resources with Debian's aapt (making R),
# puts the AARs' classes into the build and writes Robolectric's test_config.properties.
# Usage: android.sh <target dir>
set -e
T=$1
BASE=$(cd "$(dirname "$0")/.." && pwd)
AAR=$T/aar
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
resdirs=""
packages=""
for f in "$AAR"/files/*.aar; do
  name=$(basename "$f" .aar)
  dir=$AAR/$name
  if [ ! -d "$dir" ] || [ "$f" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$f" -d "$dir"
  fi
  case "$name" in
    androidx.test.*) dest=$T/test-classes ;;
    *) dest=$T/classes ;;
  esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  done
  case "$name" in
    androidx.*) continue ;;
  esac
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs="$resdirs -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    packages="$packages${packages:+:}$pkg"
  fi
done
assets=""
[ -d "$BASE/src/main/assets" ] && assets="-A $BASE/src/main/assets"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" $resdirs $assets \
  --extra-packages "$packages" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=us.bridanix.lighting
PROPS
