#!/usr/bin/env bash
# Unpacks the copied AARs and jars: classes into target/classes, resources into target/aars/NAME.
set -euo pipefail
target=$1
mkdir -p "$target/classes" "$target/aars"
for f in "$target"/deps/*.jar; do unzip -qo "$f" -x 'META-INF/*' -d "$target/classes"; done
for f in "$target"/deps/*.aar; do
  name=$(basename "$f" .aar); dir="$target/aars/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -qo "$f" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$target/classes"
  # aapt 10 reads no <id name="x"/>: write it as <item type="id" name="x"/>
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  fi
done
