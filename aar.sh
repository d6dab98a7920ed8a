#!/usr/bin/env bash
# Build step, run by exec-maven-plugin in generate-sources: unpacks the AARs that copy-dependencies
# put in target/aar, puts their classes on the class path (Robolectric's own test AARs on the test
# class path only) and links the app's resources with Debian's aapt into target/resources.apk,
# with the R classes of the libraries in target/generated-sources/r.
set -euo pipefail
cd target
rm -rf aar/x generated-sources/r
mkdir -p aar/x classes test-classes generated-sources/r
res=()
packages=()
for aar in aar/*.aar; do
    dir=aar/x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    case "$aar" in
        */monitor-*|*/espresso-idling-resource-*) out=test-classes ;;
        *) out=classes ;;
    esac
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then
        # aapt v1 rejects the short form <id name="x"/>.
        find "$dir/res" -name '*.xml' -path '*/values*' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f --auto-add-overlay \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/test/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F resources.apk -m -J generated-sources/r
# The app's own R is committed in src/main/java.
rm -rf generated-sources/r/de
