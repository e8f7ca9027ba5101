#!/usr/bin/env bash
# Run by Maven before compiling. Puts the AARs' classes (copied into target/aar) on the class path,
# and links the app's resources with Capacitor's and the AARs' into target/zchat.ap_ with Debian's
# aapt, writing R for Capacitor and each library. The app's own R is the committed R.java.
set -euo pipefail
[ -d node_modules/@capacitor/android ] || npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res)
packages=
for file in target/aar/*.aar; do
  aar=${file%.aar}
  unzip -qo $file -d $aar
  [ -f $aar/classes.jar ] && unzip -qo $aar/classes.jar -d target/classes
  [ -d $aar/res ] && res+=(-S $aar/res)
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml)
done
# aapt 10 reads <id> only as an <item>.
sed -i 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' target/aar/*/res/values/values.xml
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J target/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${packages#:}" \
  -F target/zchat.ap_
