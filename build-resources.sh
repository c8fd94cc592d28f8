#!/bin/sh
# Maven runs this in generate-sources (pom.xml), after it has copied the AARs to target/aars.
# Maven puts no AAR on a class path, so each AAR's classes.jar is unpacked into target/classes
# (target/test-classes for the test ones); Debian's aapt 1 then links src/main/res with the AARs'
# res into target/resources.ap_ and writes the libraries' R classes. The committed R.java stays
# the app's R. Usage: build-resources.sh <framework-res.apk>
set -e
cd "$(dirname "$0")/target"
rm -rf aar-res generated-sources/r
mkdir -p aar-res generated-sources/r classes test-classes
sources=""
packages=""
for aar in aars/main/*.aar aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    python3 -m zipfile -e "$aar" "aar-res/$name"
    case "$aar" in aars/test/*) classes=test-classes ;; *) classes=classes ;; esac
    python3 -m zipfile -e "aar-res/$name/classes.jar" "$classes"
    if [ -d "aar-res/$name/res" ] && [ "$classes" = classes ]; then
        # aapt 1 reads neither API 31 attributes nor the short <id name="x"/> form.
        rm -rf "aar-res/$name/res/values-v31"
        find "aar-res/$name/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        sources="$sources -S aar-res/$name/res"
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-res/$name/AndroidManifest.xml")
        packages="$packages${packages:+:}$package"
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $sources \
    -I "$1" --extra-packages "$packages" -J generated-sources/r -F resources.ap_
rm generated-sources/r/com/tallanor/app/R.java
