#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes onto the class path, res for aapt),
# then links every resource with Debian's aapt into target/app.ap_ and the library R classes,
# and tells Robolectric where the result is.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
capacitor=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r" "$target/merged-assets"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" \
  "$target/generated-sources/r" "$target/merged-assets"

res_args=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    # unzip answers 11 when a jar has no META-INF to leave out.
    [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$target/classes" -x "META-INF/*" >/dev/null 2>&1 || [ $? = 11 ]
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither aapt2's <id name=".."/> nor android:lStar (newer than its framework).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done

cp -r src/main/assets/. "$target/merged-assets/"
cp "$capacitor/assets/native-bridge.js" "$target/merged-assets/"

aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$target/merged-assets" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/app.ap_" \
  --extra-packages "$packages"
# The app's own R.java is hand-written (src/main/java/com/zalvitro/cn/R.java) and keeps its ids.
rm -f "$target/generated-sources/r/com/zalvitro/cn/R.java"
# androidx core's ColorStateListInflaterCompat reads this attribute index, which aapt v1 drops.
core_r="$target/generated-sources/r/androidx/core/R.java"
grep -q ColorStateListItem_android_lStar "$core_r" ||
  sed -i 's/\(public static final int ColorStateListItem_android_alpha=[^;]*;\)/\1\n        public static final int ColorStateListItem_android_lStar=-1;/' "$core_r"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_merged_assets=$target/merged-assets
android_custom_package=com.zalvitro.cn
PROPS
