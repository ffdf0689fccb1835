#!/bin/sh
# Starts the stub web server by itself (no Maven needed), from any directory:
#
#   sh stubs/server/run.sh [JAVA_OPTIONS...]
#
# e.g. sh stubs/server/run.sh -Dpresto.stub.port=8443
# It makes the certificate (target/stub-server.p12) if missing, compiles the server into
# target/stub-server-classes and runs it in the foreground from the checkout's root, so the
# default data folder stubs/server/data is used. Port 443 needs root (or CAP_NET_BIND_SERVICE).
set -e

HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
cd "$ROOT"

sh "$HERE/make-cert.sh" "$ROOT/target"

if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/javac" ]; then
  JAVAC="$JAVA_HOME/bin/javac"; JAVA="$JAVA_HOME/bin/java"
else
  JAVAC=javac; JAVA=java
fi

CLASSES="$ROOT/target/stub-server-classes"
mkdir -p "$CLASSES"
"$JAVAC" -d "$CLASSES" $(find "$HERE/java" -name '*.java')

exec "$JAVA" "$@" -cp "$CLASSES" com.bravivik.presto.stubserver.WebServer
