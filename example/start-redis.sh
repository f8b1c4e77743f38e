#!/usr/bin/env bash
# Starts Debian's redis-server on port 6380 with the password that RedisDao sends, when nothing answers there.
port=6380
pass='<redis-password>'
ping() { redis-cli -p "$port" -a "$pass" --no-auth-warning ping 2>/dev/null | grep -q PONG; }
ping && exit 0
redis-server --port "$port" --requirepass "$pass" --bind 127.0.0.1 --daemonize yes --save '' --appendonly no --pidfile "/tmp/redis-$port.pid" --logfile "/tmp/redis-$port.log"
for i in $(seq 50); do
	ping && exit 0
	sleep 0.1
done
echo "redis-server did not answer on port $port" >&2
exit 1
