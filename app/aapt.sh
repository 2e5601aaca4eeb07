#!/usr/bin/env bash
# Links the app's resources with the AARs' ones through Debian's aapt: R.java for the app and each library
# package, the resource APK, and the test_config.properties that points Robolectric at them.
set -euo pipefail
main=$1; aars=$2; target=$3
gen="$target/generated-sources/r"; rm -rf "$gen"; mkdir -p "$gen" "$target/test-config/com/android/tools" "$main/assets"
args=(); pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$main/AndroidManifest.xml" -S "$main/res" "${args[@]}" \
  -A "$main/assets" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" --extra-packages "$extra" -F "$target/app.ap_"
cat > "$target/test-config/com/android/tools/test_config.properties" <<EOP
android_resource_apk=$target/app.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=ru.talvovan.app_288000054413
EOP
