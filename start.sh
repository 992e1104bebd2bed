#!/usr/bin/env bash
# Builds the plug-in, unpacks Elasticsearch 1.4.5 under target/, installs the plug-in there with its own
# bin/plugin and runs the node in the foreground on Java 8, on 127.0.0.1 only, with no multicast.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests org.apache.maven.plugins:maven-dependency-plugin:3.6.1:unpack \
    -Dartifact=org.elasticsearch:elasticsearch:1.4.5:tar.gz -DoutputDirectory=target
JAVA_HOME=$(./java8.sh)
export JAVA_HOME
cd target/elasticsearch-1.4.5
bash bin/plugin --remove geocluster-aggs > /dev/null
bash bin/plugin --url "file://$PWD/../geocluster-aggs.jar" --install geocluster-aggs
exec bash bin/elasticsearch -Des.network.host=127.0.0.1 -Des.discovery.zen.ping.multicast.enabled=false
