#!/usr/bin/env bash
# Kafka broker for the HSM client's statistics upload: org.apache.kafka:kafka_2.13 (the kafka-clients
# version of project/pom.xml, from Maven Central through pom.xml beside this file), KRaft mode, on
# 127.0.0.1:19092 with server.properties beside this file. Used by .ci/run and the README.
# usage: bash .ci/kafka/kafka.sh start|stop   (classpath, log and pid in /tmp/security-kafka-run)
set -euo pipefail
cd "$(dirname "$0")"
run=/tmp/security-kafka-run
mkdir -p "$run"
case "${1:-}" in
start)
  if [ -f "$run/pid" ] && kill -0 "$(cat "$run/pid")" 2>/dev/null; then
    echo "kafka already running (pid $(cat "$run/pid"))"; exit 0
  fi
  mvn -B -q -f pom.xml dependency:build-classpath -Dmdep.outputFile="$run/classpath"
  cp=$(cat "$run/classpath")
  # a new storage (log.dirs of server.properties) gets a cluster id and the SCRAM user that
  # com.icbc.hsm.journal.kafkaProducer logs in as; a formatted one is kept
  if [ ! -f "$(sed -n 's/^log.dirs=//p' server.properties)/meta.properties" ]; then
    java -cp "$cp" kafka.tools.StorageTool format -c server.properties \
      -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid 2>/dev/null)" \
      --add-scram 'SCRAM-SHA-512=[name=<USERNAME>,password=<PASSWORD>]' > "$run/format.log" 2>&1
  fi
  nohup java -Xms128m -Xmx512m -cp "$cp" kafka.Kafka server.properties > "$run/kafka.log" 2>&1 &
  echo $! > "$run/pid"
  for _ in $(seq 1 60); do
    if (exec 3<>/dev/tcp/127.0.0.1/19092) 2>/dev/null; then
      echo "kafka up on 127.0.0.1:19092 (pid $(cat "$run/pid"), log $run/kafka.log)"; exit 0
    fi
    kill -0 "$(cat "$run/pid")" 2>/dev/null || break
    sleep 1
  done
  echo "kafka did not start, see $run/kafka.log" >&2; tail -n 30 "$run/kafka.log" >&2; exit 1 ;;
stop)
  [ -f "$run/pid" ] || exit 0
  pid=$(cat "$run/pid")
  kill "$pid" 2>/dev/null || true
  for _ in $(seq 1 30); do kill -0 "$pid" 2>/dev/null || break; sleep 1; done
  kill -9 "$pid" 2>/dev/null || true
  rm -f "$run/pid" ;;
*)
  echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
