#!/usr/bin/env bash
# Builds the JNI stand-ins for the three native engines that HICRecognizer and MRZRecognizer load
# (liblept, libtess and the recognizers' own engine library) with gcc, for the machine the build
# runs on.
# Usage: build.sh <java.home> <output directory>
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
jdk=$1 out=$2
mkdir -p "$out"
flags=(-shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux")
gcc "${flags[@]}" -o "$out/liblept.so" "$here/engine_library.c"
gcc "${flags[@]}" -o "$out/libtess.so" "$here/engine_library.c"
gcc "${flags[@]}" -o "$out/libscanbotsdk.so" "$here/recognizers.c"
