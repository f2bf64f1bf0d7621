#!/usr/bin/env bash
# Android build steps Maven has no plugin for, run by the pom in generate-sources with the build
# folder as $1. It puts the classes.jar of each AAR that copy-dependencies left in aar/main (aar/test)
# on the compile (test) class path, links src/main/res with Debian's aapt into the resource apk that
# Robolectric loads, and writes the AARs' own R classes from the ids in their R.txt files.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
android=$target/android
rm -rf "$android" "$target/generated-sources/aapt"
mkdir -p "$android/res/values" "$android/jar" "$target/classes" "$target/test-classes/com/android/tools" \
  "$target/generated-sources/aapt"

ids=$android/res/values/aar_ids.xml
packages=()
for aar in "$target"/aar/main/*.aar "$target"/aar/test/*.aar; do
  case $aar in */aar/main/*) classes=$target/classes ;; *) classes=$target/test-classes ;; esac
  unzip -p "$aar" classes.jar > "$android/jar/classes.jar"
  unzip -qo "$android/jar/classes.jar" -d "$classes" -x 'META-INF/*'
  [ "$classes" = "$target/classes" ] || continue
  names=$(unzip -p "$aar" R.txt 2>/dev/null | awk '$2 == "id" { print $3 }')
  [ -n "$names" ] || continue
  packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | cut -d'"' -f2)")
  echo "$names" >> "$android/ids.txt"
done
{ echo '<resources>'; sort -u "$android/ids.txt" | sed 's|.*|  <item type="id" name="&"/>|'; echo '</resources>'; } > "$ids"

# app.setline.local.R is written by hand: aapt writes only the libraries' R classes, one at a time.
output=(-F "$android/resources.ap_")
for package in "${packages[@]}"; do
  mkdir -p "$target/generated-sources/aapt/${package//.//}"
  aapt package -f --auto-add-overlay --non-constant-id "${output[@]}" \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$android/res" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/aapt/${package//.//}" --custom-package "$package"
  output=()
done

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$android/resources.ap_
android_custom_package=app.setline.local
EOF
