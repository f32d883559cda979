#!/usr/bin/env bash
# Build step (called by the pom): unpacks the support library AARs, puts their classes.jar on the
# class path (unpacked into target/classes), and makes R for the app and the AARs in one aapt run.
set -euo pipefail
target=$1
out=$target/generated-sources/r
mkdir -p "$target/aar" "$target/classes" "$target/test-aar-classes" "$out" "$target/test-classes/com/android/tools"
res_args=() packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    # An AAR whose classes.jar holds nothing but its manifest makes unzip answer 11.
    unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes" || [ $? = 11 ]
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in "$target"/test-aars/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar/$(basename "$aar" .aar)
    [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/test-aar-classes"
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
    $( [ -d src/main/assets ] && echo -A src/main/assets) -J "$out" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.mivorio.dev666623.app848985
PROPS
