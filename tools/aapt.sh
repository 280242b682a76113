#!/usr/bin/env bash
# Runs before compiling: Debian's aapt turns src/main/res and the aars' res into R classes (one for
# the app, one for each library package) and into the resource apk that Robolectric reads.
# The aars' classes.jar go onto the classpath through target/classes (test-only aars: target/test-classes).
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# Each aar is unzipped into a folder of its own name
for aar in "$target"/aars/*.aar "$target"/test-aars/*.aar; do
    [ -d "${aar%.aar}" ] || unzip -qo "$aar" -d "${aar%.aar}"
done

res_args=()
packages=()
for aar in "$target"/aars/*/; do
    [ -f "$aar/classes.jar" ] && (cd "$target/classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*' 2>/dev/null)
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # aapt 1 rejects <id name="x"/> in values: it wants <item type="id" name="x"/>
        find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/test-aars/*/; do
    name="$(basename "$aar")"
    [ -d "$target/aars/$name" ] || [ ! -f "$aar/classes.jar" ] || (cd "$target/test-classes" && unzip -qo "$aar/classes.jar" -x 'META-INF/*' 2>/dev/null)
done

extra="$(IFS=:; echo "${packages[*]}")"
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    --extra-packages "$extra" \
    -I "$framework" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.zenvono
PROPS
