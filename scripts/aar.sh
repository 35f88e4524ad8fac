#!/usr/bin/env bash
# Unpacks the support-library AARs that Maven copied to target/aars: their classes go into
# target/classes (compile and test class path), their res/ into aapt, which writes R.java for
# the app and each library package and the resources .ap_ that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
gen=$target/generated-sources/r
rm -rf "$target/aar-unpacked" "$gen"
mkdir -p "$target/aar-unpacked" "$target/classes" "$gen"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir=$target/aar-unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" '*.class' -d "$target/classes" 2>/dev/null || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" -A src/main/assets --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/app.ap_"
config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.ralsator.souratalkahfsheikhalijaber
PROPS
