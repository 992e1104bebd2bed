#!/usr/bin/env bash
# Prints the JAVA_HOME of a Java 8, which Elasticsearch 1.4 needs: JAVA_HOME's or the machine's own where
# it is one, else a JRE from Debian's sid unpacked under target/java8, as ../shared/JAVA8.md tells.
set -e
for j in "$JAVA_HOME" /usr/lib/jvm/*; do
    if "$j/bin/java" -version 2>&1 | grep -q '"1\.8\.'; then echo "$j"; exit; fi
done
d=$(cd "$(dirname "$0")" && pwd)/target/java8
if ! ls -d "$d"/usr/lib/jvm/java-8-openjdk-* >/dev/null 2>&1; then
    command -v patchelf > /dev/null || { echo "java8.sh needs patchelf: apt-get install patchelf" >&2; exit 1; }
    mirror=$(sed -n 's|^URIs: *\(\S*/debian\)/*$|\1|p; s|^deb \(\[.*\] \)\?\(\S*/debian\)/* .*|\2|p' \
        /etc/apt/sources.list /etc/apt/sources.list.d/* 2>/dev/null | head -1)
    mkdir -p "$d/lists/partial" "$d/cache/archives/partial"
    echo "deb [signed-by=/usr/share/keyrings/debian-archive-keyring.gpg] $mirror sid main" > "$d/sources.list"
    o=(-o "Dir::Etc::sourcelist=$d/sources.list" -o Dir::Etc::sourceparts=/nonexistent
       -o "Dir::State::Lists=$d/lists" -o "Dir::Cache=$d/cache")
    apt-get "${o[@]}" update >&2
    (cd "$d" && apt-get "${o[@]}" download openjdk-8-jre-headless libc6 >&2)
    for f in "$d"/*.deb; do dpkg -x "$f" "$d"; done
    lib=$(ls -d "$d"/usr/lib/*-linux-gnu)
    jre=$(ls -d "$d"/usr/lib/jvm/java-8-openjdk-*/jre)
    patchelf --set-interpreter "$(ls "$lib"/ld-linux-*.so.*)" --force-rpath \
        --set-rpath "$lib:\$ORIGIN/../lib/$(cd "$jre/lib" && ls -d */jli)" "$jre/bin/java"
fi
ls -d "$d"/usr/lib/jvm/java-8-openjdk-*
