#!/usr/bin/env bash
# Test data, run by Maven (antrun, generate-test-resources) after build/android-res.sh: real,
# signed APK files of this app for the update tests, made from target/guardian.ap_ (manifest,
# resources, lbr8/policy.json) with Debian's aapt, zipalign and apksigner and two throwaway keys.
# Output in target/apks: installed.apk (build 1, the running app) and the incoming variants.
set -euo pipefail
cd "$(dirname "$0")/../.."
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
O=target/apks
rm -rf $O && mkdir -p $O
for k in key other; do
  keytool -genkeypair -keystore $O/$k.jks -alias $k -storepass lbr8test -keypass lbr8test \
    -dname "CN=LBR8 test $k" -keyalg RSA -keysize 2048 -validity 3650 >/dev/null 2>&1
done
# variant NAME KEY VERSIONCODE POLICY-SED [MANIFEST-SED [AAPT-ARGS…]]: guardian.ap_ with its
# manifest relinked at that build (sed-edited), its policy sed-edited, signed with KEY.
# "changed" also gets one new program file.
variant() {
  local name=$1 key=$2 code=$3 psed=$4 msed=${5:-} w=$O/$1; shift $(( $# < 5 ? $# : 5 ))
  mkdir -p $w
  sed -e "s/android:versionCode=\"1\"/android:versionCode=\"$code\"/" \
      -e "s/android:versionName=\"1.0\"/android:versionName=\"$code.0\"/" -e "$msed" \
      src/main/AndroidManifest.xml > $w/AndroidManifest.xml
  aapt package -f -M $w/AndroidManifest.xml -I "$FRAMEWORK" -I target/guardian.ap_ "$@" -F $w/m.zip
  sed "$psed" src/main/resources/lbr8/policy.json > $w/policy.json
  python3 -c '
import sys, zipfile
w, name = sys.argv[1:]
new = {"AndroidManifest.xml": zipfile.ZipFile(w + "/m.zip").read("AndroidManifest.xml"),
       "lbr8/policy.json": open(w + "/policy.json", "rb").read()}
if name == "changed":
    new["assets/changed.txt"] = b"a changed program\n"
src = zipfile.ZipFile("target/guardian.ap_")
with zipfile.ZipFile(w + "/u.zip", "w") as out:
    for i in src.infolist():
        out.writestr(i, new.pop(i.filename, None) or src.read(i))
    for n, b in new.items():
        out.writestr(n, b, zipfile.ZIP_DEFLATED)
' $w $name
  zipalign -f 4 $w/u.zip $w/a.zip
  apksigner sign --ks $O/$key.jks --ks-pass pass:lbr8test --v4-signing-enabled false --out $O/$name.apk $w/a.zip
  rm -rf $w
}
variant installed key 1 ''
variant same key 2 ''
variant tighter key 2 's/"promoteDelayMinutes": 1440/"promoteDelayMinutes": 2880/'
variant weaker key 2 's/"teardownDelayMinutes": 2880/"teardownDelayMinutes": 60/'
variant changed key 2 ''
variant perms key 2 '' 's|<uses-permission android:name="android.permission.FOREGROUND_SERVICE" />|&<uses-permission android:name="android.permission.CAMERA" />|'
variant insane key 2 's/"promoteDelayMinutes": 1440/"promoteDelayMinutes": 99999/'
variant otherkey other 2 ''
variant otherapp key 2 '' '' --rename-manifest-package com.example.other
