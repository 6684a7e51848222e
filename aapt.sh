#!/bin/bash
# Run by Maven (generate-sources): puts the classes of the AARs in target/aar on the class path (target/classes),
# and has aapt compile the app's resources and theirs into target/res.apk, the libraries' R classes into target/r.
set -e
cd target
rm -rf r && mkdir -p r classes
for aar in aar/*.aar; do
    dir=${aar%.aar}
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"
    [ ! -d "$dir/res" ] || res="$res -S $dir/res"
done
# aapt1 takes ids in values only as items
grep -rls '<id name=' aar/*/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -A ../src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F res.apk -m -J r \
    --custom-package androidx.appcompat --extra-packages "${packages#:}"
