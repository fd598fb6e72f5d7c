#!/bin/bash
# Starts the stand-in cloud (stubs/server) with an account and its devices, then the app from its
# launcher under Robolectric against it (tests' classpath, StartApp); prints each screen reached.
set -e
cd "$(dirname "$0")"
PHONE=${PHONE:-13800000001}
PASSWORD=${PASSWORD:-secret01}
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
: > target/cloud.log
java -cp "target/test-classes:$(cat target/cp.txt)" com.garrevan.stubs.server.CloudStandIn 0 0 0 src/main/assets \
    "$PHONE" "$PASSWORD" "lamp-1,socket,Desk lamp" "heater-1,heater,Wall heater" > target/cloud.log 2>&1 &
CLOUD=$!
trap 'kill $CLOUD' EXIT
until grep -q 'long connection' target/cloud.log; do sleep 0.2; done
head -1 target/cloud.log
HTTP=$(sed -n 's/.*http http:\/\/127.0.0.1:\([0-9]*\) .*/\1/p' target/cloud.log | head -1)
LOGIN=$(sed -n 's/.*login 127.0.0.1:\([0-9]*\),.*/\1/p' target/cloud.log | head -1)
mvn -B -q surefire:test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dcloud.ports="$HTTP,$LOGIN" -Dstart.phone="$PHONE" -Dstart.password="$PASSWORD" \
    -Dbaidu.location="${LOCATION:-31.23,121.47,Huangpu}" 2> target/start.err \
    | grep -v '^Invalid ID'
