#!/bin/sh
# Android build steps that Maven has no plugin for, run by pom.xml:
#   aar-classes <aar-dir> <classes-dir>   unpack each AAR's classes.jar into <classes-dir>
#   aapt <aar-dir> <gen-dir> <apk> <work-dir>
#        Debian's aapt over src/main (manifest, res, assets) plus every AAR's res: writes R.java for
#        the app and for each AAR's package (their classes read their own R) and the resource apk
#        that Robolectric loads.
set -e
cmd=$1; aars=$(cd "$2" && pwd)
case "$cmd" in
aar-classes)
  out=$3; mkdir -p "$out"; cd "$out"
  for a in "$aars"/*.aar; do
    [ -e "$a" ] || continue
    jar xf "$a" classes.jar && jar xf classes.jar && rm -f classes.jar
  done
  rm -rf META-INF ;;
aapt)
  gen=$3; apk=$4; work=$5; base=$(pwd)
  rm -rf "$work"; mkdir -p "$gen" "$work"
  res_args="-S $base/src/main/res"; pkgs=""
  for a in "$aars"/*.aar; do
    [ -e "$a" ] || continue
    d="$work/$(basename "$a" .aar)"; mkdir -p "$d"
    (cd "$d" && jar xf "$a" AndroidManifest.xml R.txt && { unzip -qo "$a" 'res/*' 2>/dev/null || true; })
    [ -d "$d/res" ] && res_args="$res_args -S $d/res"
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      pkgs="$pkgs${pkgs:+:}$p"
    fi
  done
  assets=""; [ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
  aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" $res_args $assets \
    -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
    --extra-packages "com.zhy.autolayout${pkgs:+:}$pkgs" -F "$apk" ;;
*) echo "usage: $0 aar-classes|aapt ..." >&2; exit 2 ;;
esac
