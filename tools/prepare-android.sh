#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, compiles the app's resources with aapt into
# R.java and resources.ap_, tells Robolectric where they are, and makes the stand-in servers' keystore.
set -euo pipefail
cd "$(dirname "$0")/.."
password="$1"
target=target
mkdir -p "$target/aar" "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
    fi
    # androidx.test parts come with Robolectric and belong to the tests only.
    case "$name" in androidx.test*) classes="$target/test-classes" ;; *) classes="$target/classes" ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
mkdir -p src/main/assets
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"

top=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$target/resources.ap_
android_merged_assets=$top/src/main/assets
android_custom_package=ir.valdevex.app.customer
PROPS

if [ ! -f "$target/stubs.jks" ]; then
    keytool -genkeypair -keystore "$target/stubs.jks" -storepass "$password" -keypass "$password" \
        -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=panel.server-one.example" \
        -ext "SAN=dns:panel.server-one.example,dns:panel.server-two.example,dns:panel.server-three.example,dns:panel.server-four.example,dns:api.neshan.org" \
        >/dev/null 2>&1
fi
