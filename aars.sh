#!/bin/bash
# generate-sources step, after maven-dependency-plugin copied every .aar dependency to target/aar/:
# explode each aar, unpack its classes.jar (+ libs/*.jar) into target/classes, compile app + library
# resources with aapt v1 (R.java for the app and every library package), write Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=target; RES=(); PKGS=()
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
shopt -s nullglob
for aar in $T/aar/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -q -o "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -q -o "$j" -d $T/classes; done
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  [ -d "$d/res" ] || continue
  # aapt v1 fixes: android:lStar (API 31, androidx.core) is unknown to the API-29 framework-res.apk -> drop it;
  # aapt2-only shorthand <id name="x"/> -> <item type="id" name="x"/>
  find "$d/res" -path '*/values*.xml' -exec sed -i -e '/android:lStar/d' -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' {} +
  RES+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)" \
  -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.talretec.tresdpm
P
