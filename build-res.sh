#!/usr/bin/env bash
# Does what the Android build would do for this app, with Debian's aapt: unpacks each AAR that
# pom.xml copied to target/aar (its classes onto the class path), links src/main/res with the AARs'
# res into R sources and target/zcai.ap_, and tells Robolectric where these are.
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x
mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  case "$aar" in
    */monitor-*|*/espresso-idling-*) unzip -q -o "$d/classes.jar" -d $t/test-classes; continue ;;
    *) unzip -q -o "$d/classes.jar" -d $t/classes ;;
  esac
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then
    # aapt 1 reads neither <id name="x"/> nor a format on an android: attr that a styleable declares again.
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e \
      's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    res+=(-S "$d/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $t/generated-sources/r -F $t/zcai.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/zcai.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.example.zcai
END
