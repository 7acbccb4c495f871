#!/usr/bin/env bash
# Stands in for Android's Gradle plugin: unpacks the AARs that Maven copied to target/aar into the
# class folders, then makes R and target/resources.ap_ with Debian's aapt (see README).
set -euo pipefail
capacitor="$1"
[ -d "$capacitor" ] || npm ci --prefix "$(dirname "$0")"
cd "$(dirname "$0")/target"
rm -rf aar-unpacked assets && mkdir -p aar-unpacked assets generated-sources/aapt classes test-classes
resources=() packages=com.getcapacitor.android
for aar in aar/main/*.aar aar/test/*.aar; do
  name=$(basename "$aar" .aar) classes=classes
  if [[ $aar == aar/test/* ]]; then
    [ -f "aar/main/$name.aar" ] && continue
    classes=test-classes
  fi
  dir=aar-unpacked/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  [ $classes = test-classes ] && continue
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
  [ "$package" != androidx.viewpager ] && packages+=":$package"
  if [ -d "$dir/res" ]; then
    # aapt v1 does not read <id name="x"/> in values files.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"[^>]*/>|<item type="id" name="\1"/>|g' {} +
    resources+=(-S "$dir/res")
  fi
done
cp -r ../src/main/assets/. "$capacitor/assets/." assets/
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I framework-res \
  -S ../src/main/res -S "$capacitor/res" "${resources[@]}" -A assets --extra-packages "$packages" \
  -J generated-sources/aapt -F resources.ap_
