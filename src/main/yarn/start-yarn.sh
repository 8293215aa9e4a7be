#!/usr/bin/env bash
# Starts the YARN launcher (io.lornelix.yarn.GaYarnLauncher) from the deploy folder: lib/ the jars,
# conf/ the settings (lornelix.conf, the Hadoop site files), both ahead of the settings in the jar.
# Without --master it submits the application, on the queue given as argument (default "default");
# with --master (as YARN starts it in the application master's container) it runs the application master.
cd "$(dirname "$0")" || exit 1
exec java -cp "conf:lib/*" io.lornelix.yarn.GaYarnLauncher "$@"
