#!/bin/sh
# Makes the server stand-in's self-signed certificate for the host names in stubs/server/hosts:
# <dir>/toyserver.p12 (key, used by the stand-in) and <dir>/toyserver-trust.p12 (the trust store
# the app's JVM is given). Password "changeit". The build runs it with target/; kept while newer
# than the hosts file.
set -e
dir=${1:-target}
hosts=$(dirname "$0")/hosts
[ "$dir/toyserver-trust.p12" -nt "$hosts" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/toyserver.p12" "$dir/toyserver.cer" "$dir/toyserver-trust.p12"
san=$(grep -v '^#' "$hosts" | awk '{ for (i = 2; i <= NF; i++) printf "dns:%s,", $i }')ip:127.0.0.1
keytool -genkeypair -noprompt -alias toyserver -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=www.toyserver.example -ext "SAN=$san" \
    -keystore "$dir/toyserver.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -alias toyserver -keystore "$dir/toyserver.p12" -storepass changeit \
    -file "$dir/toyserver.cer"
keytool -importcert -noprompt -alias toyserver -file "$dir/toyserver.cer" \
    -keystore "$dir/toyserver-trust.p12" -storetype PKCS12 -storepass changeit
