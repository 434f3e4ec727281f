#!/usr/bin/env bash
# Builds a module's R.java (into the working directory) and target/resources.ap_ with aapt.
# $1: the module folder; $2: the framework-res.apk to link against; $3 (optional): more aapt
# arguments, such as another module's -S folder and --extra-packages.
set -e
module=$1
args=(-M "$module/src/main/AndroidManifest.xml")
[ -d "$module/src/main/res" ] && args+=(-S "$module/src/main/res")
aapt package -f -m --auto-add-overlay --non-constant-id "${args[@]}" $3 \
    -I "$2" -J . -F "$module/target/resources.ap_"
