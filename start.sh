#!/usr/bin/env bash
# Starts the app as a phone's launcher would, in its host (Robolectric), against the stand-in server:
# builds if needed, prints what the screen shows and saves a picture of it to target/screen.png.
# Arguments: [server port (0: a free one)] [seconds to run the screen]
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-cp.txt -Dmdep.includeScope=test
java -Djava.library.path=target/natives -Drobolectric.usePreinstrumentedJars=false \
    -Djdk.net.hosts.file=stubs/server/hosts \
    -cp "target/test-classes:target/classes:$(cat target/test-cp.txt)" com.jalberix.gps_trace_orange.AppLauncher "$@"
