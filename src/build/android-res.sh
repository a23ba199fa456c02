#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied
# every AAR dependency (transitive ones too) to target/aar/*.aar.
#  1. puts each AAR's classes.jar on the class path by extracting it into target/classes
#  2. runs Debian's aapt (v1) over src/main/res + every AAR's res/: R.java for io.gallero.sdk and
#     for every AndroidX package that has resources, and target/resources.ap_ for Robolectric
# Usage: android-res.sh <project basedir> <project build directory>
set -euo pipefail
base=$1 out=$2
framework=/usr/share/android-framework-res/framework-res.apk
rdir=$out/generated-sources/r
mkdir -p "$out/classes" "$out/native" "$rdir"

res=(-S "$base/src/main/res")   # the first -S wins on conflicts: app resources first
pkgs=()
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -qo "$dir/classes.jar" -d "$out/classes"; fi
  if [ -d "$dir/res" ]; then
    # two aapt2-isms that aapt v1 rejects: the <id name=".."/> shorthand (lifecycle 2.3,
    # savedstate 1.1) and a format= on an android: attr re-declared in a <declare-styleable>
    # (constraintlayout 2.1/2.2: "Attribute android:translationX has already been defined")
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")

aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
  --extra-packages "$extra" -J "$rdir" -F "$out/resources.ap_"
echo "aapt: R.java for io.gallero.sdk + ${#pkgs[@]} library packages ($extra); $out/resources.ap_"
