#!/bin/bash
# Unpacks the AAR dependencies copied to $1/aars: their classes go to $1/classes,
# their resources are linked with the app's by aapt, which writes R for the app and each library.
set -euo pipefail
t=$(realpath -m "${1:-target}")
mkdir -p $t/classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aars/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "$a")
  [ -f "$d/classes.jar" ] && (cd $t/classes && jar xf "$d/classes.jar")
  [ -d "$d/res" ] && find "$d/res" -name "*.xml" -path "*values*" -exec sed -i -e "s/<id name=/<item type=\"id\" name=/g" -e "/android:lStar/d" {} +
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<CFG
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.elvalio.mobiledialer.pk_connects.pk_connects_36806
CFG
