#!/bin/bash
# Run by Maven (exec-maven-plugin) in generate-sources: unpacks the libraries' AARs, which the
# pom copied to target/aar, puts their classes into target/classes, links the app's and the
# libraries' resources with Debian's aapt (the libraries' R classes for javac, and the resource
# apk that Robolectric reads), and makes the certificate of the stand-in site (stubs/) once.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/generated-sources/r
res=()
baliky=()
for a in $t/aar/*.aar; do
    d=$t/aar/x/$(basename "$a" .aar)
    unzip -q -o "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then unzip -q -o "$d/classes.jar" -d $t/classes; fi
    if [ -d "$d/res" ]; then
        # aapt 10 reads <item type="id" name="x"/> where newer tools write <id name="x"/>
        find "$d/res" -path '*/values*' -name '*.xml' \
            -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        baliky+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -J $t/generated-sources/r --extra-packages "$(IFS=:; echo "${baliky[*]}")" -F $t/resources.ap_
# The app's own R.java is committed; only the libraries' R classes are compiled from here.
rm -rf $t/generated-sources/r/coop/winwin

if [ ! -f $t/stub/trust.p12 ]; then
    mkdir -p $t/stub
    keytool -genkeypair -keystore $t/stub/server.p12 -storetype PKCS12 -storepass stubstub \
        -alias druzstvo -keyalg RSA -keysize 2048 -validity 3650 -dname CN=druzstvo.example \
        -ext SAN=dns:druzstvo.example 2>/dev/null
    keytool -exportcert -keystore $t/stub/server.p12 -storepass stubstub -alias druzstvo \
        -file $t/stub/server.cer 2>/dev/null
    keytool -importcert -noprompt -keystore $t/stub/trust.p12 -storetype PKCS12 \
        -storepass stubstub -alias druzstvo -file $t/stub/server.cer 2>/dev/null
fi
