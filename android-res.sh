#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes) and makes R and
# target/resources.ap_ from src/main/res and the AARs' resources with Debian's aapt.
set -e
cd target
mkdir -p classes generated-sources/r aar
res= packages=
for aar in aars/*.aar; do
    dir=aar/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -J generated-sources/r \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
