#!/usr/bin/env bash
# Does the Android build's resource step for Maven: puts the classes of the AAR libraries
# (copied to target/aar-files) on the class path, makes the R classes with Debian's aapt from
# src/main/res and the libraries' res/, and tells Robolectric where the linked resources are.
set -euo pipefail
out=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/test-classes/com/android/tools"

res_args=()
packages=()
for file in "$out"/aar-files/*.aar; do
    aar="$out/aar/$(basename "$file" .aar)"
    if [ ! -d "$aar" ]; then
        mkdir -p "$aar" && unzip -qo "$file" classes.jar 'res/*' AndroidManifest.xml -d "$aar" || true
    fi
    [ -f "$aar/classes.jar" ] && (cd "$out/classes" && unzip -qo "../../$aar/classes.jar" -x 'META-INF/*')
    [ -d "$aar/res" ] || continue
    # aapt rejects <id name=".."/> in values files and android:lStar, which its framework lacks.
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/android:lStar/d' {} +
    res_args+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
done

extra=com.syrabex.gorillatracks.services
for p in "${packages[@]}"; do extra="$extra:$p"; done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" \
    -F "$out/resources.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(pwd)/$out/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.app.gorillasafety
PROPS
