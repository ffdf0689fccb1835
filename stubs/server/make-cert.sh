#!/bin/sh
# Makes the stub web server's key and certificate with keytool, unless they exist already.
#
#   sh stubs/server/make-cert.sh [OUTPUT_DIR]      (OUTPUT_DIR defaults to <checkout>/target)
#
# OUTPUT_DIR/stub-server.p12      server key + self-signed certificate (PKCS12, password changeit),
#                                 CN=webhost.example, SAN webhost.example and cdn.media-host.example
# OUTPUT_DIR/stub-truststore.p12  just that certificate (PKCS12, password changeit), for
#                                 -Djavax.net.ssl.trustStore
# OUTPUT_DIR/stub-cert.pem        the certificate as PEM (for curl --cacert)
set -e

HERE=$(cd "$(dirname "$0")" && pwd)
ROOT=$(cd "$HERE/../.." && pwd)
OUT=${1:-$ROOT/target}
PASS=changeit
ALIAS=stub-server

if [ -n "$JAVA_HOME" ] && [ -x "$JAVA_HOME/bin/keytool" ]; then
  KEYTOOL="$JAVA_HOME/bin/keytool"
else
  KEYTOOL=keytool
fi

mkdir -p "$OUT"
KS="$OUT/stub-server.p12"
TS="$OUT/stub-truststore.p12"
PEM="$OUT/stub-cert.pem"

if [ ! -f "$KS" ]; then
  # a new key makes the exported copies stale
  rm -f "$TS" "$PEM"
  "$KEYTOOL" -genkeypair -alias "$ALIAS" -keyalg RSA -keysize 2048 \
    -dname "CN=webhost.example" \
    -ext "SAN=dns:webhost.example,dns:cdn.media-host.example" \
    -validity 3650 \
    -storetype PKCS12 -keystore "$KS" -storepass "$PASS" -keypass "$PASS"
fi

if [ ! -f "$PEM" ]; then
  "$KEYTOOL" -exportcert -rfc -alias "$ALIAS" \
    -storetype PKCS12 -keystore "$KS" -storepass "$PASS" -file "$PEM"
fi

if [ ! -f "$TS" ]; then
  "$KEYTOOL" -importcert -noprompt -alias "$ALIAS" -file "$PEM" \
    -storetype PKCS12 -keystore "$TS" -storepass "$PASS"
fi
