#!/usr/bin/env python3
"""Android build steps that Maven has no plugin for (see README): fetches Capacitor's Android sources from npm, puts each
AAR's classes on the class path, and links the app's and the libraries' resources with Debian's aapt into
target/resources.ap_ with the R classes, for Robolectric (com/android/tools/test_config.properties).
Arguments: the android-all jar, the Capacitor version."""
import glob, os, re, shutil, subprocess, sys, zipfile

android_all, capacitor_version = sys.argv[1:3]
T = "target"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
ANDROID = "http://schemas.android.com/apk/res/android"


def run(cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    if r.returncode:
        sys.exit(f"failed: {' '.join(cmd)}\n{r.stdout[-3000:]}\n{r.stderr[-6000:]}")
    return r.stdout


def fresh(d):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)
    return d


# Capacitor's Android sources, res and assets from npm.
cap = f"{T}/capacitor"
if not os.path.isdir(f"{cap}/package"):
    fresh(cap)
    run(["npm", "pack", "--silent", f"@capacitor/android@{capacitor_version}", "--pack-destination", cap])
    run(["tar", "xzf", glob.glob(f"{cap}/*.tgz")[0], "-C", cap])
cap_main = f"{cap}/package/capacitor/src/main"

# Each AAR: classes onto the class path, res (rewritten where aapt v1 can't read it) and assets gathered.
libs = fresh(f"{T}/aar-res")
assets = fresh(f"{T}/merged-assets")
shutil.copytree("src/main/assets", assets, dirs_exist_ok=True)
shutil.copytree(f"{cap_main}/assets", assets, dirs_exist_ok=True)
os.makedirs(f"{T}/classes", exist_ok=True)
res_dirs, packages = [], ["com.getcapacitor.android", "com.dorrifen.menuwhite"]
for aar in sorted(glob.glob(f"{T}/aar/*.aar")):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        package = re.search(r'package="([^"]+)"', z.read("AndroidManifest.xml").decode()).group(1)
        uses_r = False
        for jar in [n for n in z.namelist() if n == "classes.jar" or re.match(r"libs/[^/]+\.jar$", n)]:
            with zipfile.ZipFile(z.open(jar)) as cz:
                for n in cz.namelist():
                    if n.endswith(".class") and not n.startswith("META-INF/") or n.endswith(".kotlin_module"):
                        data = cz.read(n)
                        uses_r = uses_r or (package.replace(".", "/") + "/R$").encode() in data
                        out = f"{T}/classes/{n}"
                        os.makedirs(os.path.dirname(out), exist_ok=True)
                        with open(out, "wb") as f:
                            f.write(data)
        if uses_r:
            packages.append(package)
        for n in z.namelist():
            if n.startswith("assets/") and not n.endswith("/"):
                out = f"{assets}/{n[7:]}"
                os.makedirs(os.path.dirname(out), exist_ok=True)
                with open(out, "wb") as f:
                    f.write(z.read(n))
        if any(n.startswith("res/") and not n.endswith("/") for n in z.namelist()):
            z.extractall(f"{libs}/{name}", [n for n in z.namelist() if n.startswith("res/")])
            res_dirs.append(f"{libs}/{name}/res")
cap_res = f"{libs}/capacitor/res"
shutil.copytree(f"{cap_main}/res", cap_res)
res_dirs.insert(0, cap_res)


def rewrite(res):
    """The library res forms that aapt v1 rejects, in forms it takes."""
    macros = {}
    for f in glob.glob(f"{res}/values*/*.xml"):
        s = open(f, encoding="utf-8").read()
        for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', s):
            macros[m.group(1)] = m.group(2).strip()
    for f in glob.glob(f"{res}/*/*.xml"):
        s = o = open(f, encoding="utf-8").read()
        s = re.sub(r"@macro/([\w.]+)", lambda m: macros.get(m.group(1), m.group(0)), s)
        if "/values" in f:
            s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", s)
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', "", m.group(0)), s)
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', s)
            s = re.sub(r'<dimen name="([^"]+)">\s*([-\d.]+)\s*</dimen>', r'<item type="dimen" format="float" name="\1">\2</item>', s)
        else:
            s = s.replace('"@id/', '"@+id/')
        if s != o:
            open(f, "w", encoding="utf-8").write(s)


for r in res_dirs:
    rewrite(r)

# The android resources newer than API 29 that the libraries name, declared at their real ids in a small extension APK.
framework = {}
for line in run(["aapt", "dump", "resources", FRAMEWORK]).splitlines():
    m = re.search(r"spec resource 0x01\w+ android:(\w+)/(\w+)", line)
    if m:
        framework.setdefault(m.group(1), set()).add(m.group(2))
used = {}
for r in res_dirs + ["src/main/res"]:
    for f in glob.glob(f"{r}/*/*.xml"):
        s = open(f, encoding="utf-8").read()
        for m in re.finditer(r'android:([A-Za-z_][\w]*)\s*=|name="android:(\w+)"', s):
            used.setdefault("attr", set()).add(m.group(1) or m.group(2))
        for m in re.finditer(r"[@?]android:(?:(\w+)/)?(\w+)", s):
            used.setdefault(m.group(1) or "attr", set()).add(m.group(2))
ext_values, publics = [], []
VALUE = {"color": "#000", "drawable": "#000", "dimen": "0dp", "bool": "false", "string": ""}
for rtype, names in sorted(used.items()):
    missing = names - framework.get(rtype, set())
    if not missing:
        continue
    ids = {}
    try:
        for line in run(["javap", "-constants", "-cp", android_all, f"android.R${rtype}"]).splitlines():
            m = re.search(r"public static final int (\w+) = (-?\d+);", line)
            if m:
                ids[m.group(1)] = int(m.group(2)) & 0xFFFFFFFF
    except SystemExit:
        continue
    for n in sorted(missing):
        field = n.replace(".", "_")
        if field in ids:
            ext_values.append({"attr": f'<attr name="{n}"/>', "style": f'<style name="{n}"/>', "id": f'<item type="id" name="{n}"/>'}
                              .get(rtype, f'<item type="{rtype}" name="{n}">{VALUE.get(rtype, "0")}</item>'))
            publics.append(f'<public type="{rtype}" name="{n}" id="0x{ids[field]:08x}"/>')
ext = fresh(f"{T}/framework-ext")
os.makedirs(f"{ext}/res/values")
open(f"{ext}/AndroidManifest.xml", "w").write('<manifest xmlns:android="%s" package="android"/>' % ANDROID)
open(f"{ext}/res/values/values.xml", "w").write("<resources>\n" + "\n".join(ext_values) + "\n</resources>\n")
open(f"{ext}/res/values/public.xml", "w").write("<resources>\n" + "\n".join(publics) + "\n</resources>\n")
run(["aapt", "package", "-f", "-x", "-M", f"{ext}/AndroidManifest.xml", "-S", f"{ext}/res", "-I", FRAMEWORK,
     "-F", f"{ext}/ext.apk"])

# One link of everything; the first -S wins.
gen = fresh(f"{T}/generated-sources/r")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
for r in res_dirs:
    cmd += ["-S", r]
cmd += ["-A", assets, "-I", FRAMEWORK, "-I", f"{ext}/ext.apk", "-J", gen, "--extra-packages",
        ":".join(sorted(set(packages))), "-F", f"{T}/resources.ap_"]
with open(f"{T}/aapt.log", "w") as log:
    r = subprocess.run(cmd, stdout=log, stderr=subprocess.STDOUT)
if r.returncode:
    errors = [l for l in open(f"{T}/aapt.log") if "entryCount" not in l]
    sys.exit("aapt failed (target/aapt.log):\n" + "".join(errors[-60:]))

# The committed R of the app keeps its ids: check them against the link, then drop the generated copy.
generated = f"{gen}/rbi/android/app/R.java"
linked = dict(re.findall(r"int (\w+)=(0x[0-9a-f]+);", open(generated).read()))
for field, value in re.findall(r"int (\w+) = (0x[0-9a-f]+);", open("src/main/java/rbi/android/app/R.java").read()):
    if linked.get(field) != value:
        sys.exit(f"R.java: {field} is {value} in the committed R, {linked.get(field)} in the link")
os.remove(generated)

# Every R holds the same ids: one full copy (Capacitor's), and the libraries' R classes extend its nested classes,
# since their bytecode finds a static field through the superclass.
BASE = "com.getcapacitor.android"
for f in glob.glob(f"{gen}/**/R.java", recursive=True):
    src = re.sub(r"/\*.*?\*/", "", open(f).read(), flags=re.S)
    package = re.search(r"package ([\w.]+);", src).group(1)
    if package == BASE:
        src = src.replace("public static final class", "public static class")
    elif not package.startswith("com.dorrifen"):
        src = f"package {package};\npublic final class R {{\n" + "".join(
            f"    public static final class {c} extends {BASE}.R.{c} {{}}\n"
            for c in re.findall(r"public static final class (\w+)", src)) + "}\n"
    open(f, "w").write(src)

config = f"{T}/test-classes/com/android/tools"
os.makedirs(config, exist_ok=True)
with open(f"{config}/test_config.properties", "w") as f:
    here = os.getcwd()
    f.write(f"android_resource_apk={here}/{T}/resources.ap_\nandroid_merged_manifest={here}/src/main/AndroidManifest.xml\n"
            f"android_merged_assets={here}/{assets}\nandroid_custom_package=rbi.android.app\n")
