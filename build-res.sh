#!/bin/bash
# Run by Maven before compiling: puts the AARs' classes in target/classes, links all resources with Debian's
# aapt (R classes into target/generated-sources/r), tells Robolectric where they are, and makes the update
# server stand-in's key and the hosts file that point descargas.acme.example at this machine.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=()
for file in $t/aar/*.aar; do
    aar=${file%.aar}
    unzip -qo $file -d $aar
    [ -f $aar/classes.jar ] && unzip -qo $aar/classes.jar -d $t/classes
    if [ -d $aar/res ]; then
        # aapt 1 reads neither <id name=".."/> nor android:lStar, which its API 29 framework lacks.
        find $aar/res -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S $aar/res)
    fi
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml))
done
mkdir -p $t/generated-sources/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ -J $t/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$cap/assets
android_custom_package=es.selnono.bovedadnns
END
[ -f $t/update-server.p12 ] || keytool -genkeypair -alias descargas -keyalg RSA -validity 3650 \
    -dname CN=descargas.acme.example -ext SAN=dns:descargas.acme.example \
    -keystore $t/update-server.p12 -storetype PKCS12 -storepass bovedadnns
echo "127.0.0.1 descargas.acme.example localhost" > $t/hosts
