#!/usr/bin/env bash
# Starts the program on this machine (README, "Start"): the stand-ins of the tax agency's telematic
# service (ade_server.py) and of BigStore (bigstore.py) on free ports of localhost, then the app hosted
# by AppHost, which starts the printer stand-in (printer.py) itself. The URL settings point at the two
# servers. Arguments go on to mvn, e.g.
#   stubs/start.sh -Dstate=/tmp/device -Dinput=/tmp/input -Dseconds=120
set -euo pipefail
cd "$(dirname "$0")/.."
tmp=$(mktemp -d)
python3 stubs/ade_server.py 0 > "$tmp/ade" & ade_pid=$!
python3 stubs/bigstore.py 0 > "$tmp/bigstore" & big_pid=$!
trap 'kill $ade_pid $big_pid 2>/dev/null; rm -rf "$tmp"' EXIT
port() {
  for _ in $(seq 100); do grep -q LISTENING "$tmp/$1" && break; sleep 0.1; done
  sed -n 's/LISTENING //p' "$tmp/$1"
}
ade=https://localhost:$(port ade)/v1/dispositivi
mvn -q -B test -Dtest=AppHost \
  -DDISPOSITIVI_URL=$ade/ -DEVENTO_URL=$ade/evento/ -DCORRISPETTIVI_URL=$ade/corrispettivi/ \
  -DLOTTERIA_URL=$ade/lotteria/corrispettivi/ -DLOTTERIA_ISTANTANEA_URL=$ade/lotteria/rilascioCodici/ \
  -DBIGSTORE_URL=https://localhost:$(port bigstore) "$@"
