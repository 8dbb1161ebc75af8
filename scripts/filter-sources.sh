#!/usr/bin/env bash
# Copies src/main/java to OUT, leaving out the files (paths relative to src/main/java) that
# excluded-sources.txt lists: the files that don't compile yet. That list only shrinks.
# Usage: filter-sources.sh BASEDIR OUT [LIST]
set -euo pipefail
BASEDIR=$1 OUT=$2 LIST=${3:-$1/excluded-sources.txt}
rm -rf "$OUT"; mkdir -p "$OUT"
cp -R "$BASEDIR/src/main/java/." "$OUT/"
while IFS= read -r path; do
  case "$path" in ''|'#'*) continue ;; esac
  rm -rf "${OUT:?}/$path"
done < "$LIST"
echo "filter-sources: $(find "$OUT" -name '*.java' -o -name '*.kt' | wc -l) source files in the build"
