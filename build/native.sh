#!/bin/sh
# Builds the app's JNI library libjson-client.so from src/main/c with gcc.
# Usage: native.sh <output dir>
set -e
OUT=$1
BASE=$(cd "$(dirname "$0")/.." && pwd)
JDK=$JAVA_HOME; [ -f "$JDK/include/jni.h" ] || JDK=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -Wall -I"$JDK/include" -I"$JDK/include/linux" \
  -o "$OUT/libjson-client.so" "$BASE"/src/main/c/*.c -lpthread
