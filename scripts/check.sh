#!/usr/bin/env bash
# Developer check, apart from Maven's target/: makes R into DIR and compiles every source file (or the files
# given after DIR) into DIR/classes, writing javac's errors to DIR/errors.txt. Needs one `mvn generate-sources`
# run first (for target/aar and target/classpath.txt).
set -uo pipefail
cd "$(dirname "$0")/.."
out=$(readlink -f "${1:?usage: scripts/check.sh DIR [files...]}"); shift
mkdir -p "$out"
[ -e "$out/aar" ] || ln -s "$PWD/target/aar" "$out/aar"
bash scripts/prepare-android.sh "$out" > "$out/aapt.txt" 2>&1 || { cat "$out/aapt.txt"; exit 1; }
if [ $# -gt 0 ]; then printf '%s\n' "$@" > "$out/files"; else
  find src/main/java stubs/java -name '*.java' ! -name '*.2.java' > "$out/files"; fi
find "$out/generated-sources/r" -name R.java >> "$out/files"
rm -rf "$out/classes" && mkdir -p "$out/classes"
javac -nowarn -Xmaxerrs 100000 -proc:none -encoding UTF-8 -d "$out/classes" \
  -cp "$(cat target/classpath.txt):$out/aar-classes" -sourcepath "src/main/java:stubs/java:$out/generated-sources/r" \
  @"$out/files" > "$out/errors.txt" 2>&1
echo "errors: $(grep -c ': error:' "$out/errors.txt")"
