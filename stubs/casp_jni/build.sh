#!/usr/bin/env bash
# Builds the STAND-IN native library (see casp_jni.c) into stubs/casp_jni/build/libcasp_jni.so.
# Needs gcc, a JDK (JAVA_HOME, else the one behind javac on PATH) and OpenSSL 3 (libssl-dev).
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"

if [ -n "${JAVA_HOME:-}" ] && [ -f "$JAVA_HOME/include/jni.h" ]; then
    jdk="$JAVA_HOME"
else
    jdk="$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")"
fi
if [ ! -f "$jdk/include/jni.h" ]; then
    echo "build.sh: no jni.h under $jdk/include (set JAVA_HOME to a JDK)" >&2
    exit 1
fi

mkdir -p "$here/build"
gcc -shared -fPIC -O2 -Wall -Wextra \
    -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$here/build/libcasp_jni.so" "$here/casp_jni.c" -lcrypto
echo "built $here/build/libcasp_jni.so"
