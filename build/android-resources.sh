#!/usr/bin/env bash
# Builds what Gradle's Android plugin would: the AARs' classes on the class path, the resource
# apk and the R classes (Debian's aapt against framework-res.apk), and Robolectric's test config.
# Run by Maven (generate-sources) from the project root, after the AARs are copied to target/aar.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f $framework ]; then
  apt-get update -q && apt-get install -y -q aapt android-framework-res unzip
fi
rm -rf $t/aar-x $t/res-libs $t/manifest $t/assets $t/generated-sources/r
mkdir -p $t/aar-x $t/classes $t/res-libs $t/manifest $t/assets $t/generated-sources/r $t/test-classes/com/android/tools

res_args=(-S src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  x=$t/aar-x/$name
  unzip -q -o "$aar" -d "$x"
  # Maven puts no AAR on a class path: its classes join the app's own output.
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
  done
  if [ -d "$x/res" ] && [ -s "$x/R.txt" ]; then
    # aapt v1 knows neither API 31's android:lStar nor aapt2's short <id name="x"/>.
    cp -r "$x/res" $t/res-libs/$name
    find $t/res-libs/$name -name '*.xml' -path '*/values*' -exec sed -i \
      -e '/android:lStar/d' -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S $t/res-libs/$name)
    packages+=:$(grep -o 'package="[^"]*"' "$x/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  fi
done

# Debian's framework-res.apk is API 29's, which has no "microphone" service type (API 30): aapt
# links a copy of the manifest without it. Robolectric reads the manifest itself (test config below).
sed 's/android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml > $t/manifest/AndroidManifest.xml
cp -r $cap/assets/. $t/assets/
cp -r src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M $t/manifest/AndroidManifest.xml \
  -I $framework "${res_args[@]}" -A $t/assets \
  -J $t/generated-sources/r --extra-packages "$packages" -F $t/resources.ap_
# The app's own R.java (src/main/java) is kept; its ids are pinned in res/values/public.xml.
rm $t/generated-sources/r/gr/velvetec/app/R.java

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=gr.velvetec.app
PROPS
