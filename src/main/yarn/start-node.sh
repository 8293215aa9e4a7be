#!/usr/bin/env bash
# Starts a node (io.lornelix.Base) from the deploy folder: lib/ the jars, conf/ the settings.
# The YARN application starts it in each container as: start-node.sh --yarn --host H --attach M
# (H the container's host, M the primary's), which a node uses when no node is configured (dynamic mode).
cd "$(dirname "$0")" || exit 1
exec java -cp "conf:lib/*" io.lornelix.Base "$@"
