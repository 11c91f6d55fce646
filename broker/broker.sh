#!/usr/bin/env bash
# Starts or stops a single Kafka broker on localhost:9092, or runs a command while one is up:
#   broker/broker.sh start | stop | run COMMAND...
set -e
cd "$(dirname "$0")/.."
pid=target/kafka.pid

start() {
	mkdir -p target
	mvn -q -B -Pbroker dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/broker.cp
	local cp
	cp=$(cat target/broker.cp)
	# Each start begins with an empty log directory.
	rm -rf target/kafka-logs
	java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" \
		-c broker/server.properties >/dev/null
	java -cp "$cp" kafka.Kafka broker/server.properties >target/kafka.log 2>&1 &
	echo $! >"$pid"
	for _ in $(seq 60); do
		(exec 3<>/dev/tcp/localhost/9092) 2>/dev/null && return 0
		sleep 1
	done
	echo "Kafka did not start; see target/kafka.log" >&2
	stop
	return 1
}

stop() {
	if [ -f "$pid" ]; then
		kill "$(cat "$pid")" 2>/dev/null || true
		while kill -0 "$(cat "$pid")" 2>/dev/null; do sleep 1; done
		rm -f "$pid"
	fi
}

case "$1" in
start) start ;;
stop) stop ;;
run)
	shift
	start
	trap stop EXIT
	"$@"
	;;
*) echo "usage: $0 start | stop | run COMMAND..." >&2; exit 2 ;;
esac
