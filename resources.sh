#!/bin/sh
# Build step run by Maven at generate-sources: unpacks the AARs, puts their classes beside the
# app's, and has aapt make the R classes and the resource table that Robolectric loads.
set -e
cd "$(dirname "$0")/target"
top=$(pwd)
res=""
for aar in aar/*.aar test-aar/*.aar; do
    dir=unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$top/$aar")
    case "$aar" in
        aar/*) classes=classes; [ -d "$dir/res" ] && res="$res -S $dir/res" ;;
        *) classes=test-classes ;;
    esac
    mkdir -p "$classes"
    [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$top/$dir/classes.jar")
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    -S ../src/main/res $res --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.coordinatorlayout:androidx.core:androidx.recyclerview:androidx.transition:androidx.viewpager2:com.google.android.material
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/../src/main/AndroidManifest.xml
android_resource_apk=$top/resources.ap_
android_custom_package=marla.calculator
PROPS
