#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR dependencies that Maven leaves off the
# class path, compiles the app's and the AARs' resources with Debian's aapt into R classes and a
# resource APK, and tells Robolectric where that APK and the manifest are.
set -euo pipefail
base=$1; t=$base/target; app=$base/src/main
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"; mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=""; pkgs=""
for a in "$t"/aars/*.aar; do
  n=$(basename "$a" .aar); d=$t/aar/$n; mkdir -p "$d"; (cd "$d" && unzip -qo "$a")
  case $n in monitor-*|espresso-idling-resource-*) out=$t/test-classes;; *) out=$t/classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$out" && unzip -qo "$j" -x 'META-INF/*'); done
  if [ -d "$d/res" ] && [ -n "$(ls "$d/res")" ]; then
    # aapt 1 knows neither the <id> tag nor android:lStar (API 31); both are rewritten or left out.
    sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"\/>/d' "$d"/res/values/values.xml 2>/dev/null || true
    res="$res -S $d/res"
  fi
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)"
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M "$app/AndroidManifest.xml" -S "$app/res" $res \
  -I "$framework" --extra-packages "${pkgs#:}" -F "$t/resources.apk"
# The left-out android:lStar index points at the library's own lStar attribute.
find "$t/generated-sources/r" -name R.java -exec sed -i \
  's/^\(\s*\)public static final int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' {} +
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$app/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.baidu.cloud.videoplayer.demo
PROPS
