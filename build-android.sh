#!/usr/bin/env bash
# Run by Maven in generate-sources: installs Capacitor with npm, unpacks the AARs that
# maven-dependency-plugin copied to target/aar, and builds the resources with Debian's aapt into
# target/resources.ap_ and the R classes of Capacitor and the AARs. Robolectric finds the resource
# apk through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
npm ci --no-audit --no-fund --silent
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target
res=(-S src/main/res -S $capacitor/res)
packages=com.getcapacitor.android
for aar in $out/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d $out/classes
    for jar in "$dir"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d $out/classes; done
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # This aapt knows neither the <id name=".."/> shorthand nor API 31's android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    fi
done
rm -rf $out/generated-sources/r && mkdir -p $out/generated-sources/r $out/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" --extra-packages $packages \
    -A src/main/assets -A $capacitor/assets -J $out/generated-sources/r -F $out/resources.ap_
# The app's R is src/main/java/com/sydarex/ensk/R.java, whose ids public.xml pins.
rm $out/generated-sources/r/com/sydarex/ensk/R.java
sed -i 's/\(.*\)ColorStateListItem_lStar\(=.*\)/&\n\1ColorStateListItem_android_lStar\2/' \
    $out/generated-sources/r/androidx/core/R.java
cat > $out/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$out/resources.ap_
android_custom_package=com.sydarex.ensk
EOF
