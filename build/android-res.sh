#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks the AAR dependencies that
# maven-dependency-plugin copied into target/aars, puts their classes on the class path
# (target/classes), and links the app's and the libraries' resources with Debian's aapt
# against framework-res.apk (API 29). Output: target/guardian.ap_ (resources, manifest and
# lbr8/policy.json, which Robolectric loads) and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
mkdir -p $T/classes $T/generated-sources/aapt $T/lib-res
res_args=(-S src/main/res)
pkgs=()
for aar in $T/aars/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -o -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -o -q "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$d/res" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    # Resources for API 30 and up name framework entries that API 29's framework-res lacks;
    # the API 29-and-older variants stand in for them.
    find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)' -exec rm -rf {} +
    if [ -n "$(ls -A "$d/res")" ]; then
      # aapt knows attributes up to API 29 only: drop android:lStar (API 31) entries
      # (core's ColorStateListItem, material's color-v31 palette), which no API 29 code reads.
      grep -rl 'android:lStar' "$d/res" | xargs -r sed -i -e '/<attr name="android:lStar"/d' -e 's/ android:lStar="[^"]*"//g' || true
      res_args+=(-S "$d/res")
    fi
  fi
done
# aapt predates some newer forms: <id name=…/>, <macro> (inlined here), a format given on a
# framework attribute, a fraction given as a dimen, and an @id/ named before the view that declares it.
python3 - $T/aars <<'PY'
import pathlib, re, sys
files = list(pathlib.Path(sys.argv[1]).glob('*/res/**/*.xml'))
macros = {}
for f in files:
    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text()))
for f in files:
    t = f.read_text()
    n = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', t)
    n = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', n)
    n = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], n)
    n = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', n)
    n = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', n)
    if f.parent.name.split('-')[0] != 'values':
        n = n.replace('="@id/', '="@+id/')
    if n != t:
        f.write_text(n)
PY
rm -f $T/guardian.ap_
aapt package -f --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" -J $T/generated-sources/aapt -F $T/guardian.ap_
# Each library reads its own R class: the same ids under its package. The app's own R.java is
# the hand-written one in src/main/java (its ids are pinned in public.xml).
R=$T/generated-sources/aapt/R.java
# androidx.core reads android:lStar's index; with that attribute gone it reads app:lStar's.
sed -i 's/^\( *\)public static final int ColorStateListItem_lStar = \(.*\)$/&\n\1public static final int ColorStateListItem_android_lStar = \2/' $R
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  mkdir -p $T/generated-sources/aapt/${p//.//}
  sed "s/^package com.calbevex.guardian;/package $p;/" $R > $T/generated-sources/aapt/${p//.//}/R.java
done
rm -f $R
(cd src/main/resources && aapt add -f ../../../$T/guardian.ap_ lbr8/policy.json >/dev/null)
mkdir -p $T/classes/com/android/tools
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/guardian.ap_
android_custom_package=com.calbevex.guardian
PROPS
