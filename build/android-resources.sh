#!/usr/bin/env bash
# Unpacks the support-library AARs onto the class path and makes R and the resource apk with aapt.
# Runs at Maven's generate-sources; outputs are replaced atomically so parallel builds can share target/.
set -euo pipefail
base="$1"; target="$2"
aars="$target/aars"; out="$target/aar-unpacked"
mkdir -p "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r"
exec 9>"$target/.android-resources.lock"
flock 9
res_args=(); packages=()
for aar in $(find "$aars" -name '*.aar' | sort); do
  scope=$(basename "$(dirname "$aar")")
  dir="$out/$(basename "$aar" .aar)"
  dest="$target/classes"; [ "$scope" = test ] && dest="$target/test-aar-classes"
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"; (cd "$dir" && unzip -qo "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$dest" && unzip -qo "$jar" -x 'META-INF/*' || [ $? -eq 11 ])
    done
    touch "$dir/.unpacked"
  fi
  if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
tmp=$(mktemp -d "$target/aapt.XXXXXX"); mkdir -p "$tmp/r"
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  "${extra[@]}" -0 wav -0 mp3 -J "$tmp/r" -F "$tmp/app.apk"
mv -f "$tmp/app.apk" "$target/app.apk"
(cd "$tmp/r" && find . -name '*.java') | while read -r f; do
  mkdir -p "$target/generated-sources/r/$(dirname "$f")"
  cmp -s "$tmp/r/$f" "$target/generated-sources/r/$f" || cp "$tmp/r/$f" "$target/generated-sources/r/$f"
done
rm -rf "$tmp"
