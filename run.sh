#!/bin/bash
# Starts the billing stand-in on 127.0.0.1:18172 (fighter.jad's Order-URL), then the game in
# MicroEmulator's window, stand-ins first on the class path, sent SMS appended to sms-outbox.txt.
# With no display it runs under Xvfb :99 (to look: DISPLAY=:99 import -window root shot.png).
set -e
cd "$(dirname "$0")"
need=""
if [ -z "$DISPLAY" ] && ! command -v Xvfb >/dev/null; then need="xvfb"; fi
if [ -z "$(fc-list :lang=zh 2>/dev/null)" ]; then need="$need fonts-wqy-microhei"; fi
if [ -n "$need" ]; then apt-get update -q && apt-get install -y -q $need; fi
mvn -B -q compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
java -cp target/classes billing.BillingServer 18172 &
pids=$!
if [ -z "$DISPLAY" ]; then
	Xvfb :99 -screen 0 800x600x24 &
	pids="$pids $!"
	export DISPLAY=:99
fi
trap 'kill $pids' EXIT
java -Dsms.out="$PWD/sms-outbox.txt" -cp "target/classes:$(cat target/classpath.txt)" \
	org.microemu.app.Main Main --propertiesjad fighter.jad
