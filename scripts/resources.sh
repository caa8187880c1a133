#!/usr/bin/env bash
# Android build steps that Maven lacks (see shared/BUILD-NOTES.md): explodes the AARs that Maven copied
# into target/aar, cleans their resources for Debian's aapt, makes R and target/app.ap_ (read by Robolectric)
# and puts the AARs' classes on the main and test class paths.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/exploded $t/generated-sources/r
mkdir -p $t/aar/exploded $t/classes $t/test-classes $t/generated-sources/r
res=()
for scope in main test; do
    out=$t/classes; [ $scope = test ] && out=$t/test-classes
    for a in $t/aar/$scope/*.aar; do
        d=$t/aar/exploded/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then unzip -qo "$j" -d "$out"; fi
        done
        if [ $scope = main ] && [ -d "$d/res" ]; then
            # aapt v10 reads no <id/> tag and no attribute newer than its API-29 framework.
            find "$d/res" -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                -e '/android:lStar|android:clipToOutline|@android:color\/system_|@android:dimen\/system_/d' {} +
            res+=(-S "$d/res")
        fi
    done
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/app.ap_ -m -J $t/generated-sources/r \
    --custom-package app \
    --extra-packages androidx.core:androidx.core.remoteviews:androidx.glance:androidx.glance.appwidget:androidx.lifecycle.runtime:com.google.android.gms.common:androidx.startup:androidx.work
# androidx.core reads the dropped android:lStar entry; it falls back to the app attribute's index.
sed -i -E 's#^(\s*)public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' \
    $t/generated-sources/r/androidx/core/R.java
javac -nowarn -encoding UTF-8 -d $t/classes $(find $t/generated-sources/r -name R.java)
