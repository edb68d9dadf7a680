#!/bin/sh
# Settings for the stand-in server (stubs/server), which replaces the app's own API server, Facebook
# Graph, Instagram and Odnoklassniki, which can't be had here. Makes, in OUTDIR:
#   hosts       for -Djdk.net.hosts.file: every host the app calls, mapped to 127.0.0.1
#   server.p12  PKCS12 key store (password below) with a self-signed certificate naming those hosts;
#               the server's key store and the client's trust store:
#               -Djavax.net.ssl.trustStore=OUTDIR/server.p12 -Djavax.net.ssl.trustStorePassword=changeit
#   server.pem  the same certificate as PEM (for curl --cacert)
# Idempotent: files are remade only when the host list changed.
# Usage: make-settings.sh OUTDIR
set -e
OUT=${1:?usage: make-settings.sh OUTDIR}
PASSWORD=changeit

# The one host list.
HOSTS="api.example fenririx.mobi service.example sandbox.service.example photos.example photocards.example storage.example graph.facebook.com api.instagram.com instagram.com www.odnoklassniki.ru api.odnoklassniki.ru"

mkdir -p "$OUT"
if [ -f "$OUT/server.p12" ] && [ -f "$OUT/server.pem" ] && [ -f "$OUT/hosts.list" ] && [ "$(cat "$OUT/hosts.list")" = "$HOSTS" ]; then
	exit 0
fi

rm -f "$OUT/hosts" "$OUT/server.p12" "$OUT/server.pem" "$OUT/hosts.list"
SAN=""
for h in $HOSTS; do
	echo "127.0.0.1 $h" >> "$OUT/hosts"
	SAN="${SAN:+$SAN,}dns:$h"
done
echo "127.0.0.1 localhost" >> "$OUT/hosts"
SAN="$SAN,dns:localhost,ip:127.0.0.1"

keytool -genkeypair -noprompt -alias server -keyalg RSA -keysize 2048 -validity 3650 \
	-dname "CN=api.example" -ext "SAN=$SAN" -ext "BC=ca:true" \
	-storetype PKCS12 -keystore "$OUT/server.p12" -storepass "$PASSWORD" -keypass "$PASSWORD" >/dev/null 2>&1
keytool -exportcert -rfc -alias server -keystore "$OUT/server.p12" -storepass "$PASSWORD" -file "$OUT/server.pem" >/dev/null 2>&1
printf '%s' "$HOSTS" > "$OUT/hosts.list"
