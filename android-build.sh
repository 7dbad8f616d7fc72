#!/usr/bin/env bash
# Called by the pom (generate-sources): puts the classes of the AARs that Maven copied into
# target/aar on the class path, then has aapt make R and the resource APK that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
aars=target/aar
mkdir -p target/classes target/test-classes target/generated-sources/r
for aar in "$aars"/*.aar; do
  name=${aar%.aar}
  rm -rf "$name" && unzip -qo "$aar" -d "$name"
  # androidx.test comes with Robolectric and belongs to the tests
  case $name in */androidx.test.*) out=target/test-classes ;; *) out=target/classes ;; esac
  for jar in "$name"/classes.jar "$name"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res \
  -S $aars/com.android.support.appcompat-v7/res -S $aars/com.android.support.recyclerview-v7/res \
  -S $aars/com.android.support.coordinatorlayout/res -S $aars/com.android.support.support-media-compat/res \
  -S $aars/com.android.support.support-compat/res -S $aars/com.jaredrummler.colorpicker/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.mediacompat:android.support.compat:com.jaredrummler.android.colorpicker \
  -J target/generated-sources/r -F target/resources.ap_
