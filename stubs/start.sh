#!/bin/sh
# Starts MobileAccessor in MicroEmulator's phone window with the stand-ins of stubs/: the camera
# (its picture is the file given as the first argument), the tone device and the tag service.
#   stubs/start.sh PICTURE [PHONE_DIR]
# PHONE_DIR (default target/phone) holds the phone's record stores and its file system (root1/).
# TAG_SERVICE_PORT sets the tag service's port (default 8642), ENCODINGS the camera's snapshot
# encodings (set it empty for a phone without camera support), MAIN=org.microemu.app.Headless
# runs the phone without a window.
set -e
cd "$(dirname "$0")/.."
[ -f target/MobileAccessor.jad ] && [ -f target/MobileAccessor-stubs.jar ] || mvn -q -DskipTests package
picture=$(readlink -f "$1")
phone=${2:-target/phone}
mkdir -p "$phone/.microemulator/filesystem/root1"
phone=$(readlink -f "$phone")
port=${TAG_SERVICE_PORT:-8642}
java -cp target/MobileAccessor-stubs.jar tagservice.TagService "$port" stubs/tags.txt &
service=$!
trap 'kill $service' EXIT
java -cp target/MobileAccessor-stubs.jar:target/lib/microemulator-2.0.4.jar:target/lib/microemu-jsr-75-2.0.4.jar \
    -Duser.home="$phone" -Dcamera.picture="$picture" \
    -Dvideo.snapshot.encodings="${ENCODINGS-encoding=png&width=320&height=240}" \
    -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
    "${MAIN:-org.microemu.app.Main}" --impl org.microemu.cldc.file.FileSystem \
    --propertiesjad target/MobileAccessor.jad --appclasspath target/MobileAccessor.jar com.ixbemex.MobileAccessor
