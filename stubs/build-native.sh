#!/usr/bin/env bash
# Lays the stand-in native bundle (stubs/native, see README) into the directory $1 as the real bundle
# is laid out: its files, meta/filelist.txt (one relative path a line) and meta/contenthash.txt.
# $2 is the JDK whose JNI headers the stand-in JNI library is built with.
set -euo pipefail
src="$(cd "$(dirname "$0")/native" && pwd)"
out="$1"
rm -rf "$out"
mkdir -p "$out/meta" "$out/swiftshader"
cp "$src/standalone.sh" "$src/cef-fx.native-standalone" "$src/helper.sh" "$src/cef-fx.native-helper" "$out/"
gcc -shared -fPIC -O2 -I"$2/include" -I"$2/include/linux" -o "$out/libcef-fx.native-jni.so" "$src/cef-fx.native-jni.c" -lpthread
# The other libraries that JNICef loads on Linux are shared objects built from no code.
for lib in libEGL libGLESv2 swiftshader/libEGL swiftshader/libGLESv2 libcef libcef-fx.native-shared; do
    gcc -shared -fPIC -o "$out/$lib.so" -x c /dev/null
done
cd "$out"
find . -type f ! -path './meta/*' | sed 's|^\./||' | LC_ALL=C sort > meta/filelist.txt
# The hash covers every file and its path, so a changed stand-in is never taken from an older extraction.
xargs sha256sum < meta/filelist.txt | sha256sum | cut -c1-16 > meta/contenthash.txt
