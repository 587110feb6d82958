#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (and target/test-aars) and makes R and
# resources.ap_ with Debian's aapt: R for com.welrerio.wifi, for com.flux.wifi (the package the
# code imports) and for each AAR package that has resources. Run by pom.xml at generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/generated-sources/r"
res=(-S src/main/res)
packages=com.flux.wifi
for dir in aars test-aars; do
  out=$t/classes; [ "$dir" = test-aars ] && out=$t/test-classes
  for aar in "$t/$dir"/*.aar; do
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$t/aar/$name"
    for jar in "$t/aar/$name"/classes.jar "$t/aar/$name"/libs/*.jar; do
      # unzip says 11 for a jar that holds nothing but META-INF
      [ ! -f "$jar" ] || unzip -q -o "$jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]
    done
    if [ "$dir" = aars ] && [ -n "$(ls -A "$t/aar/$name/res" 2>/dev/null)" ]; then
      res+=(-S "$t/aar/$name/res")
      packages+=:$(grep -o 'package="[^"]*"' "$t/aar/$name/AndroidManifest.xml" | cut -d'"' -f2)
    fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_" --extra-packages "$packages"
mkdir -p "$t/test-classes/com/android/tools"
echo "android_resource_apk=$(pwd)/$t/resources.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
