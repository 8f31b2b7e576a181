#!/bin/bash
# Runs a command with the server stand-in (stubs/server.py) up on 127.0.0.1:80 and :8010, fresh each time;
# stops it afterwards and exits with the command's exit code. Usage: stubs/with-server.sh <command...>
for port in 80 8010; do
    if (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null; then
        echo "with-server.sh: something already listens on 127.0.0.1:$port; stop it first" >&2
        exit 1
    fi
done
python3 "$(dirname "$0")/server.py" &
server=$!
trap 'kill $server 2>/dev/null; wait $server 2>/dev/null' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; do
    kill -0 $server 2>/dev/null || { echo "with-server.sh: the server did not start" >&2; exit 1; }
    sleep 0.1
done
"$@"
