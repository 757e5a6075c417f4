#!/bin/bash
# Makes the stand-in server's key store (target/server.jks) and the trust store the app's JVM uses
# (target/truststore.jks), both JKS with password changeit. The certificate's SAN lists every host of
# the hosts file and IP:127.0.0.1. Does nothing when both exist and are newer than the hosts file.
set -e
HOSTS="$1"; OUT="$2"; IP="${3:-127.0.0.1}"
mkdir -p "$OUT"
KS="$OUT/server.jks"; TS="$OUT/truststore.jks"; CRT="$OUT/server.crt"
# target/hosts: the same names on the address the server listens on (-Dstub.ip, default 127.0.0.1), plus
# this machine's name, for a JVM that calls InetAddress.getLocalHost()
{ sed "s/^127\.0\.0\.1 /$IP /" "$HOSTS"; echo "$IP $(hostname)"; } > "$OUT/hosts"
if [ -f "$KS" ] && [ -f "$TS" ] && [ "$KS" -nt "$HOSTS" ]; then exit 0; fi
rm -f "$KS" "$TS" "$CRT"
SAN=$(grep -v '^#' "$HOSTS" | tr -s ' \t' '\n' | grep -v '^127\.0\.0\.1$' | grep -v '^$' | sort -u | sed 's/^/DNS:/' | paste -sd, -)
SAN="$SAN,IP:127.0.0.1"
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in server" \
  -ext "SAN=$SAN" -keystore "$KS" -storetype JKS -storepass changeit -keypass changeit -noprompt >/dev/null 2>&1
keytool -exportcert -alias stub -keystore "$KS" -storepass changeit -rfc -file "$CRT" >/dev/null 2>&1
keytool -importcert -alias stub -file "$CRT" -keystore "$TS" -storetype JKS -storepass changeit -noprompt >/dev/null 2>&1
echo "stub-server: key store and trust store written to $OUT"
