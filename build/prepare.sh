#!/usr/bin/env bash
# Opens the AAR and apklib archives Maven copied into target/deps, pins R.java's ids and runs aapt.
set -euo pipefail
target=$1
deps=$target/deps
ptr=$target/pulltorefresh
mkdir -p "$ptr" "$target/classes" "$target/generated-sources/aapt" "$deps/x"
[ -d "$ptr/src" ] || (cd "$ptr" && jar xf "$deps/pulltorefresh.apklib")
(cd "$deps/x" && jar xf ../photoview.aar classes.jar && cd "$target/classes" && jar xf "$deps/x/classes.jar")
for a in monitor idling; do
  (cd "$deps/x" && jar xf "../$a.aar" classes.jar && mv classes.jar "../$a.jar")
done
python3 build/pin_ids.py src/main/java/com/baidu/weipai/R.java src/main/res "$ptr/res"
aapt package -f -m --auto-add-overlay --custom-package com.handmark.pulltorefresh.library \
  -J "$target/generated-sources/aapt" -M src/main/AndroidManifest.xml -S src/main/res -S "$ptr/res" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
