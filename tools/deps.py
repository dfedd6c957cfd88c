#!/usr/bin/env python3
"""Prints the flat, explicit dependency list for pom.xml: the closure of the roots, resolved as Gradle would
(highest version wins), each with <type>aar</type> where its POM's packaging is aar. POMs come through mvn."""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET

REPO = os.path.expanduser("~/.m2/repository")
NS = "{http://maven.apache.org/POM/4.0.0}"
# Test deps that the Datadog POMs leak, and what Robolectric must not see
SKIP = re.compile(r"^(com\.github\.xgouchet\.Elmyr|dd-sdk-android\.tools|org\.junit|org\.mockito|org\.assertj|org\.jetbrains\.kotlin:kotlin-reflect$|androidx\.tracing:tracing$)")

def path(g, a, v):
    return os.path.join(REPO, *g.split("."), a, v, f"{a}-{v}.pom")

def fetch(coords):
    coords = [c for c in coords if not os.path.exists(path(*c))]
    if not coords:
        return
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><type>pom</type>"
                   "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
                   for g, a, v in coords)
    with tempfile.TemporaryDirectory() as d:
        open(os.path.join(d, "pom.xml"), "w").write(
            "<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion><groupId>x</groupId>"
            f"<artifactId>x</artifactId><version>1</version><packaging>pom</packaging><dependencies>{deps}</dependencies></project>")
        r = subprocess.run(["mvn", "-q", "-B", "-f", os.path.join(d, "pom.xml"), "dependency:resolve"], capture_output=True, text=True)
        if r.returncode:
            for g, a, v in coords:  # one at a time, to name the missing one
                subprocess.run(["mvn", "-q", "-B", "dependency:get", f"-Dartifact={g}:{a}:{v}:pom", "-Dtransitive=false"],
                               capture_output=True)

def text(e, tag):
    x = e.find(NS + tag)
    return x.text.strip() if x is not None and x.text else None

MODELS = {}
def model(g, a, v):
    """(packaging, dependencies, dependencyManagement) of g:a:v with parents and properties applied."""
    key = (g, a, v)
    if key in MODELS:
        return MODELS[key]
    fetch([key])
    root = ET.parse(path(g, a, v)).getroot()
    props, dm, deps = {}, {}, []
    parent = root.find(NS + "parent")
    if parent is not None:
        pg, pa, pv = text(parent, "groupId"), text(parent, "artifactId"), text(parent, "version")
        _, _, pdm, pprops = model(pg, pa, pv)
        props.update(pprops); dm.update(pdm)
    props.update({"project.groupId": g, "project.version": v, "project.artifactId": a, "pom.version": v, "version": v,
                  "groupId": g})
    pe = root.find(NS + "properties")
    if pe is not None:
        for p in pe:
            props[p.tag.replace(NS, "")] = (p.text or "").strip()
    sub = lambda s: re.sub(r"\$\{([^}]+)\}", lambda m: sub(props.get(m.group(1), m.group(0))) if m.group(1) in props else m.group(0), s) if s else s
    def read(parentEl):
        out = []
        if parentEl is None:
            return out
        for d in parentEl.findall(NS + "dependency"):
            out.append({k: sub(text(d, k)) for k in ("groupId", "artifactId", "version", "scope", "type", "optional", "classifier")})
        return out
    dme = root.find(NS + "dependencyManagement")
    for d in read(dme.find(NS + "dependencies") if dme is not None else None):
        if d["scope"] == "import":
            dm.update(model(d["groupId"], d["artifactId"], clean(d["version"]))[2])
        else:
            dm[(d["groupId"], d["artifactId"])] = d["version"]
    for d in read(root.find(NS + "dependencies")):
        if not d["version"]:
            d["version"] = dm.get((d["groupId"], d["artifactId"]))
        deps.append(d)
    MODELS[key] = (text(root, "packaging") or "jar", deps, dm, props)
    return MODELS[key]

def clean(v):
    m = re.match(r"^[\[(]?([^,\])]*)", v.strip())
    return m.group(1).strip()

def vkey(v):
    return [(0, int(p)) if p.isdigit() else (-1, p) for p in re.split(r"[.\-]", v)]

def resolve(roots, pins):
    chosen = dict(pins)
    for _ in range(20):
        req, seen, queue = {}, set(), list(roots)
        while queue:
            g, a, v = queue.pop(0)
            v = chosen.get((g, a), v)
            if (g, a) in seen:
                continue
            seen.add((g, a))
            for d in model(g, a, v)[1]:
                ga = (d["groupId"], d["artifactId"])
                if d["scope"] in ("test", "provided", "system") or d["optional"] == "true" or SKIP.match(":".join(ga)):
                    continue
                if d["classifier"] or not d["version"]:
                    continue
                dv = clean(d["version"])
                if ga not in req or vkey(dv) > vkey(req[ga]):
                    req[ga] = dv
                queue.append((ga[0], ga[1], dv))
        new = dict(pins)
        for g, a, v in roots:
            new.setdefault((g, a), v)
        for ga, v in req.items():
            if ga not in pins and (ga not in new or vkey(v) > vkey(new[ga])):
                new[ga] = v
        fetch([(g, a, v) for (g, a), v in new.items()])
        if new == chosen:
            break
        chosen = new
    return {ga: v for ga, v in chosen.items() if ga in seen}

if __name__ == "__main__":
    roots, pins = [], {}
    for line in open(sys.argv[1]):
        line = line.split("#")[0].split()
        if line:
            g, a, v = line[-1].split(":")
            (pins.__setitem__((g, a), v) if line[0] == "pin" else roots.append((g, a, v)))
    for (g, a), v in sorted(resolve(roots, pins).items()):
        pk = model(g, a, v)[0]
        t = "<type>aar</type>" if pk == "aar" else ""
        print(f"    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}"
              "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>")
