#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes on the class path, makes the
# resources aapt1 can read, runs Debian's aapt for R and the resources package, and writes
# an R class for each library package from its R.txt with the app's ids.
set -euo pipefail
base="$(cd "$(dirname "$0")/.." && pwd)"
t="$base/target"
gen="$t/generated-sources/r"
aar="$t/aars"
mkdir -p "$t/classes" "$t/test-classes" "$gen" "$aar/x"

unpack() { # dir classes-dest
  for f in "$aar/$1"/*.aar; do
    [ -e "$f" ] || continue
    n="$(basename "$f" .aar)"
    d="$aar/x/$n"
    if [ ! -d "$d" ]; then
      mkdir -p "$d" && unzip -q -o "$f" -d "$d"
    fi
    if [ ! -e "$d/.classes-$1" ]; then
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -e "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*'
      done
      touch "$d/.classes-$1"
    fi
  done
}
unpack main "$t/classes"
for f in "$aar/test"/*.aar; do
  [ -e "$aar/main/$(basename "$f")" ] && rm -f "$f"
done
unpack test "$t/test-classes"

python3 "$base/build/aapt_compat.py" prepare "$aar" "$aar/main"
ress=(-S "$base/src/main/res")
while read -r r; do ress+=(-S "$r"); done < "$aar/res-dirs.txt"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
mkdir -p "$t/symbols"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${ress[@]}" "${assets[@]}" -J "$gen" --output-text-symbols "$t/symbols" \
  -F "$t/resources.ap_"
python3 "$base/build/aapt_compat.py" rclasses "$aar" "$aar/main" "$t/symbols/R.txt" "$gen"
