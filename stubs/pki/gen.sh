#!/bin/sh
# Regenerates the test PKI of the stand-ins (openssl CLI). Run in stubs/pki; the files are committed.
#   ca.crt/ca.key              test CA: signs the AdE server, the AdE receipt signer and the device
#   ade-server.crt/.key        HTTPS certificate of ade_server.py (localhost, 127.0.0.1)
#   ade-sign.crt/.key          key the AdE stand-in signs its receipts with
#   bigstore.crt/.key          HTTPS certificate of bigstore.py (self-signed, localhost, 127.0.0.1);
#                              copied to src/main/assets/ssl/update-server.example.crt
#   device.crt/.key, device.p12  the printer's device certificate (CN = serial number) and the
#                              PKCS12 keystore (empty password, chain device + CA) the printer hands out
set -e
DAYS=7300
SERIAL=${DEVICE_SERIAL:-72MU0123456}
openssl req -x509 -newkey rsa:2048 -nodes -keyout ca.key -out ca.crt -days $DAYS -sha256 \
  -subj "/C=IT/O=Test PKI/CN=Test CA" -addext "basicConstraints=critical,CA:TRUE" \
  -addext "keyUsage=critical,keyCertSign,cRLSign"
leaf() { # name subject extensions
  openssl req -newkey rsa:2048 -nodes -keyout $1.key -out $1.csr -subj "$2"
  printf "%s\n" "$3" > $1.ext
  openssl x509 -req -in $1.csr -CA ca.crt -CAkey ca.key -CAcreateserial -out $1.crt -days $DAYS -sha256 -extfile $1.ext
  rm -f $1.csr $1.ext
}
leaf ade-server "/C=IT/O=Test AdE/CN=localhost" "subjectAltName=DNS:localhost,IP:127.0.0.1
extendedKeyUsage=serverAuth"
leaf ade-sign "/C=IT/O=Test AdE/CN=Ricevute" "keyUsage=critical,digitalSignature"
leaf device "/C=IT/O=Test RT/CN=$SERIAL" "extendedKeyUsage=clientAuth
keyUsage=critical,digitalSignature,keyEncipherment"
openssl req -x509 -newkey rsa:2048 -nodes -keyout bigstore.key -out bigstore.crt -days $DAYS -sha256 \
  -subj "/C=IT/O=Test BigStore/CN=localhost" -addext "subjectAltName=DNS:localhost,IP:127.0.0.1" \
  -addext "basicConstraints=critical,CA:TRUE"
openssl pkcs12 -export -inkey device.key -in device.crt -certfile ca.crt -name device -passout pass: -out device.p12
rm -f ca.srl
cp bigstore.crt ../../src/main/assets/ssl/update-server.example.crt
