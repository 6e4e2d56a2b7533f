#!/usr/bin/env bash
# Makes the TLS files for the cloud stand-in (a local replacement of the app's cloud service,
# for tests and local runs): standin.p12 (key + self-signed certificate for the service host
# names) and truststore.p12 (that certificate only). Password "standin". Idempotent.
# Usage: make-cert.sh <output dir>
set -euo pipefail
out="${1:?usage: make-cert.sh <output dir>}"
mkdir -p "$out"
pass=standin
if [ ! -f "$out/standin.p12" ]; then
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=service.example" \
    -ext "SAN=dns:service.example,dns:apps.example,dns:downloads.example,dns:cloud.example,dns:courses.example" \
    -storetype PKCS12 -keystore "$out/standin.p12" -storepass "$pass" -keypass "$pass" >/dev/null 2>&1
  rm -f "$out/truststore.p12"
fi
if [ ! -f "$out/truststore.p12" ]; then
  keytool -exportcert -alias standin -keystore "$out/standin.p12" -storetype PKCS12 -storepass "$pass" \
    -file "$out/standin.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias standin -file "$out/standin.cer" -storetype PKCS12 \
    -keystore "$out/truststore.p12" -storepass "$pass" >/dev/null 2>&1
  rm -f "$out/standin.cer"
fi
