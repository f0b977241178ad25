#!/usr/bin/env bash
# Builds each native stand-in library of this folder (lib<name>.so from <name>.c) into the folder
# given as $1, which the tests and the start command put on java.library.path.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:?output folder}
mkdir -p "$out"
jhome=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for c in "$here"/*.c; do
  [ -e "$c" ] || continue
  name=$(basename "$c" .c)
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$out/lib$name.so" "$c" -lcrypto
done
