#!/bin/bash
# Puts the unpacked AARs' classes into target/classes and makes the resource apk and every R class
# with Debian's aapt, then writes the class-path file that points Robolectric at them.
set -e
base="$1"; target="$2"
classes="$target/classes"; gen="$target/generated-sources/r"
mkdir -p "$classes" "$gen" "$classes/com/android/tools"
res_args=(-S "$base/src/main/res")
packages="com.melletra.mobile.android_sdk"
for aar in "$target"/aar-files/*/*.aar; do
  dir="$target/aars/$(basename "$(dirname "$aar")")/$(basename "$aar" .aar)"
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"; }
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$classes" && unzip -qo "$jar" -x 'META-INF/*')
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  case "$dir" in "$target"/aars/res/*) [ -d "$dir/res" ] && res_args+=(-S "$dir/res") ;; esac
done
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$gen" \
  -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/resources.apk"
cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.renvorio.android.arziroqrplus
PROPS
