#!/bin/bash
# Starts one phone: MicroEmulator's window running the example MIDlet, on BlueCove's emulated
# stack through the shared emulator server on localhost:8090, which is started first when none
# listens there. Run it again for a second phone. Stop the server: kill $(cat target/emuserver.pid)
set -e
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
if ! (exec 3<>/dev/tcp/localhost/8090) 2>/dev/null; then
   # target/test-classes holds bluecove.emulator.properties: a device inquiry then takes a second.
   nohup java -cp "$CP" com.intel.bluetooth.emu.EmuServer --port 8090 > target/emuserver.log 2>&1 &
   echo $! > target/emuserver.pid
   sleep 3
fi
RUN=java
if [ -z "$DISPLAY" ]; then RUN="xvfb-run -a java"; fi
exec $RUN -Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=8090 \
   -cp "$CP" org.microemu.app.Main --appclassloader system net.sf.jalbebex.example.ConnectorExample
