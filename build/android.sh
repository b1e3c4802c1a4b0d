#!/bin/bash
# Android steps of the Maven build (pom.xml runs it in generate-sources):
#  1. unpacks each AAR of target/aar-files and puts its classes into target/classes;
#  2. links AndroidManifest.xml and the resources (the app's and the AARs') with Debian's aapt
#     into target/resources.ap_, and writes R for the AARs' packages (the app's own R.java stays);
#  3. tells Robolectric where the manifest and the linked resources are;
#  4. compiles the native library infoct for this machine into target/native.
# Usage: build/android.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
mkdir -p "$1" && target=$(cd "$1" && pwd)
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
classes=$target/classes
gen=$target/generated-sources/r
mkdir -p "$aars" "$classes" "$gen"

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$classes" && jar xf "$jar" && rm -rf META-INF); fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # Debian's aapt is older than the AARs' build tools: it takes <id> only as an item,
        # one entry of an attribute per styleable, no format on a framework attribute, and framework-res of API 29, which lacks
        # android:lStar (API 31).
        python3 - "$dir/res" <<'PY'
import pathlib, re, sys
for f in pathlib.Path(sys.argv[1]).rglob("*.xml"):
    text = f.read_text(encoding="utf-8")
    new = re.sub(r"<id name=", '<item type="id" name=', text)
    new = re.sub(r"[^\n]*android:lStar[^\n]*\n", "", new)
    new = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', new)
    def dedupe(m):
        seen = set()
        def keep(a):
            if a.group(1) in seen:
                return ""
            seen.add(a.group(1))
            return a.group(0)
        return re.sub(r'<attr (?:format="[^"]*" )?name="([^"]+)"\s*/>', keep, m.group(0))
    new = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe, new, flags=re.S)
    if new != text:
        f.write_text(new, encoding="utf-8")
PY
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

# The same API 29 limit applies to the app manifest's android:dataExtractionRules (API 31):
# aapt links a copy without it; Robolectric reads the manifest itself.
mkdir -p "$target/aapt"
sed '/android:dataExtractionRules/d' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$target/aapt/AndroidManifest.xml" "${res_args[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$target/resources.ap_"
rm -f "$gen/com/galnolix/devicetrace/R.java"

mkdir -p "$classes/com/android/tools"
cat > "$classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.galnolix.devicetrace
EOF

mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
    -o "$target/native/libinfoct.so" "$base/src/main/c/infoct.c"
