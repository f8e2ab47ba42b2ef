#!/usr/bin/env bash
# Собирает JVoice, запускает заглушку речевого сервиса (stubs/SpeechService.java)
# и окно MicroEmulator с мидлетом; без дисплея окно открывается на Xvfb :99.
set -euo pipefail
cd "$(dirname "$0")"
PORT=${SPEECH_PORT:-8089}
mvn -q -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
# карта памяти: корень SDCard с папкой Music
mkdir -p card/.microemulator/filesystem/SDCard/Music
java stubs/SpeechService.java "$PORT" &
SERVICE=$!
trap 'kill $SERVICE ${XVFB:-} 2>/dev/null' EXIT
if [ -z "${DISPLAY:-}" ]; then
	Xvfb :99 -screen 0 800x600x24 &
	XVFB=$!
	export DISPLAY=:99
	echo "Xvfb: DISPLAY=:99"
fi
until (echo > "/dev/tcp/127.0.0.1/$PORT") 2>/dev/null; do sleep 0.2; done
XDG_CONFIG_HOME="$PWD/stubs" java -Duser.home="$PWD/card" \
	-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
	-cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
	--impl org.microemu.cldc.file.FileSystem --appclassloader system --quit \
	--propertiesjad JVoice.jad JVoice
