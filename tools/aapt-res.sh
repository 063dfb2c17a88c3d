#!/usr/bin/env bash
# Compile Android resources with Debian's aapt (v1):
#   - R.java for com.oblarel, com.oblarel.trip and every AAR package that has resources (--extra-packages)
#   - a binary resource APK (resources.ap_) that Robolectric loads via test_config.properties
# usage: aapt-res.sh <project basedir> <build dir>   (called by maven-antrun-plugin)
set -euo pipefail
base=$1; out=$2
aars=$out/aars                                 # *.aar copied by maven-dependency-plugin:copy-dependencies
gen=$out/generated-sources/r
fw=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: apt-get install -y android-framework-res" >&2; exit 1; }

# unpack each AAR into a folder of its own: target/aars/<groupId>.<artifactId>/ (test AARs: classes only)
unpack() {  # <aar> <dir>
  [ "$2" -nt "$1" ] && return 0
  rm -rf "$2"; mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}
for f in "$aars"/*.aar; do [ -e "$f" ] && unpack "$f" "${f%.aar}"; done
for f in "$out"/test-aars/*.aar; do [ -e "$f" ] && unpack "$f" "${f%.aar}"; done

res_args=(-S "$base/src/main/res")             # first -S wins on conflicts
pkgs=(com.oblarel.trip)
for d in "$aars"/*/; do                       # glob order = sorted; duplicates among 28.0.0 AARs have equal values
  [ -d "$d" ] || continue
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  # a library needs its own R class only if it has resources (non-empty R.txt)
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

rm -rf "$gen"; mkdir -p "$gen"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$fw" \
  "${res_args[@]}" "${asset_args[@]}" \
  -J "$gen" --extra-packages "$extra" \
  -F "$out/resources.ap_"
echo "aapt: $(find "$gen" -name R.java | wc -l) R.java files, $(du -h "$out/resources.ap_" | cut -f1) resources.ap_"
