#!/bin/bash
# Run by the pom: puts the classes of the AARs that Maven copied on the class paths (target/aar for
# the app, target/aar-test for the tests) and compiles the manifest and resources with Debian's aapt
# into R.java and target/res.apk, the resource package that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
res="-S ../src/main/res" packages=""
for aar in aar/*.aar aar-test/*.aar; do
  dir=${aar%.aar} classes=classes
  [[ $aar == aar-test/* ]] && classes=test-classes
  mkdir -p "$dir" "$classes"
  (cd "$dir" && jar xf "../../$aar")
  [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "../$dir/classes.jar")
  if [ -d "$dir/res" ] && [ $classes = classes ]; then
    res="$res -S $dir/res"
    packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
  fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M ../src/main/AndroidManifest.xml $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F res.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/res.apk" dev.kansas.freddyvideocallfivenight \
  > test-classes/com/android/tools/test_config.properties
