#!/usr/bin/env bash
# Starts or stops the stand-ins of firebase.js (Firebase database and sign-in, in memory) in the
# background on 127.0.0.1: the database on 5555 and sign-in on 5556, the ports pom.xml gives the app.
#   bash stubs/firebase.sh start|stop
set -eu
cd "$(dirname "$0")"
mkdir -p ../target
pidfile=../target/standins.pid
case "${1:-start}" in
start)
  [ -d node_modules ] || npm ci --no-audit --no-fund
  node firebase.js 5555 5556 > ../target/standins.log 2>&1 &
  echo $! > "$pidfile"
  for _ in $(seq 100); do
    if (: < /dev/tcp/127.0.0.1/5555) 2>/dev/null && (: < /dev/tcp/127.0.0.1/5556) 2>/dev/null; then
      cat ../target/standins.log; exit 0
    fi
    kill -0 "$(cat "$pidfile")" 2>/dev/null || break
    sleep 0.1
  done
  cat ../target/standins.log >&2; echo "stand-ins did not start" >&2; exit 1 ;;
stop)
  [ -f "$pidfile" ] && kill "$(cat "$pidfile")" 2>/dev/null; rm -f "$pidfile" ;;
esac
