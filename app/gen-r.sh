#!/bin/bash
# gen-r.sh TOP TARGET: link src/main/res with the res/ of every unpacked AAR using Debian's aapt against
# Android 10's framework-res.apk; write R.java for the app package and every other R package the code or
# a library reads (--extra-packages), and TARGET/resources.ap_ for Robolectric.
set -euo pipefail
top=$1; target=$2
aars="${AARS:-$top/android-libs/target/aars}"
out="$target/generated-sources/r"
rm -rf "$out"; mkdir -p "$out"
sargs=(-S "$top/src/main/res")
pkgs=(${EXTRA_R_PACKAGES:-})
for d in "$aars"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then sargs+=(-S "${d%/}/res"); fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets")
exec aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${sargs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out" --extra-packages "$extra" \
  -F "$target/resources.ap_"
