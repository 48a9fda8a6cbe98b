#!/usr/bin/env python3
"""Works out which source files compile, and keeps the build's exclusion list to the rest.

  python3 build/excludes.py            rewrite pom.xml's EXCLUDES list: every file of src/main/java
                                       that does not compile once the failing files are left out
  python3 build/excludes.py --errors [PATH_PREFIX ...]
                                       print javac's errors with every file included (for one part:
                                       give its folders), without touching pom.xml

Needs `mvn generate-sources` first (support classes in target/classes, R in target/generated-sources).
"""
import os, re, subprocess, sys, tempfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
SRC = os.path.join(ROOT, "src/main/java")
ERR = re.compile(r"^(/[^:]+\.java):\d+: error:")

def classpath():
    out = os.path.join(ROOT, "target/cp.txt")
    subprocess.run(["mvn", "-q", "-o", "dependency:build-classpath", "-Dmdep.outputFile=" + out,
                    "-Dmdep.includeScope=compile"], cwd=ROOT, check=True, stdout=subprocess.DEVNULL)
    with open(out) as f:
        cp = [p for p in f.read().strip().split(":") if not p.endswith(".aar")]
    return ":".join(cp + [os.path.join(ROOT, "target/classes")])

def sources(folder):
    for d, _, files in os.walk(folder):
        for n in files:
            if n.endswith(".java"):
                yield os.path.join(d, n)

def javac(files, cp):
    with tempfile.TemporaryDirectory() as tmp:
        lst = os.path.join(tmp, "files")
        with open(lst, "w") as f:
            f.write("\n".join(files))
        r = subprocess.run(["javac", "-d", tmp, "-cp", cp, "-sourcepath", tmp, "-encoding", "UTF-8",
                            "-proc:none", "-nowarn", "-Xmaxerrs", "100000", "--release", "11",
                            "-XDshould-stop.ifError=FLOW", "-XDshould-stop.ifNoError=FLOW", "@" + lst],
                           capture_output=True, text=True)
    return r.stdout + r.stderr

def main():
    cp = classpath()
    base = list(sources(os.path.join(ROOT, "stubs"))) + list(sources(os.path.join(ROOT, "target/generated-sources/r")))
    own = sorted(sources(SRC))
    if len(sys.argv) > 1 and sys.argv[1] == "--errors":
        prefixes = [os.path.abspath(p) for p in sys.argv[2:]] or [ROOT]
        out, keep = javac(base + own, cp), False
        for line in out.splitlines():
            m = ERR.match(line)
            if m:
                keep = any(m.group(1).startswith(p) for p in prefixes)
            if keep:
                print(line)
        return
    included = set(own)
    while True:
        out = javac(base + sorted(included), cp)
        bad = {m.group(1) for m in map(ERR.match, out.splitlines()) if m}
        if not bad:
            break
        outside = bad - included
        if outside:
            sys.exit("errors outside src/main/java:\n" + "\n".join(l for l in out.splitlines() if any(b in l for b in outside)))
        included -= bad
        print(f"{len(bad)} failing, {len(included)} left", file=sys.stderr)
    excluded = sorted(os.path.relpath(p, SRC) for p in set(own) - included)
    pom = os.path.join(ROOT, "pom.xml")
    with open(pom) as f:
        text = f.read()
    start, end = "<!-- EXCLUDES: files that do not compile yet; this list only shrinks -->", "<!-- END EXCLUDES -->"
    i, j = text.index(start) + len(start), text.index(end)
    indent = " " * 24
    body = "".join(f"\n{indent}<exclude>{p}</exclude>" for p in excluded)
    with open(pom, "w") as f:
        f.write(text[:i] + body + "\n" + indent + text[j:])
    print(f"{len(included)} of {len(own)} files compile; {len(excluded)} excluded")

if __name__ == "__main__":
    main()
