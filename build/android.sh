#!/usr/bin/env bash
# Android's build steps that Maven lacks: fetches Capacitor from npm, puts the classes of the AARs
# that Maven copied to target/aar on the class path, and links every resource with Debian's aapt
# into the R classes and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
[ -d node_modules/@capacitor/android ] || npm ci --ignore-scripts --legacy-peer-deps
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
mkdir -p target/classes target/generated-sources/r target/assets target/test-classes/com/android/tools
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] || continue
  # Debian's aapt reads API 29: no <id> tag, and no android:lStar (kept as a local attribute).
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
    -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' {} +
  res+=(-S "$dir/res")
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
cp -r src/main/assets/. $cap/assets/. target/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$packages" \
  -J target/generated-sources/r -F target/resources.apk
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.apk
android_custom_package=ir.caltelor.app
END
