#!/usr/bin/env bash
# Copies src/main/java to OUT and src/test/java to OUT-test... leaving out the files that LIST
# (excluded-sources.txt) names: the files that don't compile yet. Paths are relative to src/main/java,
# or to src/test/java when they start with "test/". That list only shrinks.
# Usage: filter-sources.sh BASEDIR OUT [LIST [TEST_OUT]]
set -euo pipefail
BASEDIR=$1 OUT=$2 LIST=${3:-$1/excluded-sources.txt} TEST_OUT=${4:-$2/../src-test}
rm -rf "$OUT" "$TEST_OUT"; mkdir -p "$OUT" "$TEST_OUT"
cp -R "$BASEDIR/src/main/java/." "$OUT/"
[ -d "$BASEDIR/src/test/java" ] && cp -R "$BASEDIR/src/test/java/." "$TEST_OUT/"
while IFS= read -r path; do
  case "$path" in
    ''|'#'*) continue ;;
    test/*) rm -rf "${TEST_OUT:?}/${path#test/}" ;;
    *) rm -rf "${OUT:?}/$path" ;;
  esac
done < "$LIST"
echo "filter-sources: $(find "$OUT" -name '*.java' -o -name '*.kt' | wc -l) source files and $(find "$TEST_OUT" -name '*.java' -o -name '*.kt' | wc -l) test files in the build"
