#!/usr/bin/env python3
"""Run by Maven (generate-sources) from the project root.

Unpacks the AARs listed by dependency:build-classpath (target/aar-main.txt, target/aar-test.txt)
into target/aapt/aar, and their classes into target/classes or target/test-classes. Then aapt 1
builds target/app.ap_ from src/main/res and the AARs' res, the library R classes go to
target/generated-sources/r (test-only AARs: target/generated-test-sources/r), and the build
fails if the hand-written app R.java disagrees with aapt's R.txt.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

T = "target"
A = f"{T}/aapt"
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_R = "src/main/java/com/telvelin/sleepnumber/R.java"


def aapt(*args):
    out = subprocess.run(("aapt", "package") + args, stderr=subprocess.PIPE, text=True)
    # two "android" packages (stub + framework) make aapt warn ("ResourceType W ..."): not shown
    sys.stderr.write("".join(l for l in out.stderr.splitlines(True) if not l.startswith("ResourceType W")))
    if out.returncode:
        sys.exit("aapt failed")


def aars(listing):
    return [p for p in open(listing).read().strip().split(os.pathsep) if p]


shutil.rmtree(A, ignore_errors=True)
for d in ("generated-sources/r", "generated-test-sources/r"):
    shutil.rmtree(f"{T}/{d}", ignore_errors=True)

res_dirs, packages, activities = [], {}, []
for kind, classes, rdir in (("main", "classes", "generated-sources/r"),
                            ("test", "test-classes", "generated-test-sources/r")):
    for aar in aars(f"{T}/aar-{kind}.txt"):
        name = os.path.basename(aar)[:-4]
        d = f"{A}/aar/{name}"
        zipfile.ZipFile(aar).extractall(d)
        for jar in [f"{d}/classes.jar"] + glob.glob(f"{d}/libs/*.jar"):
            if os.path.exists(jar):
                zipfile.ZipFile(jar).extractall(f"{T}/{classes}")
        manifest = open(f"{d}/AndroidManifest.xml").read()
        pkg = re.search(r'package="([^"]+)"', manifest).group(1)
        if os.path.exists(f"{d}/R.txt") and os.path.getsize(f"{d}/R.txt"):
            packages[pkg] = rdir
        if kind == "test":  # e.g. ui-test-manifest's ComponentActivity, for createComposeRule()
            activities += re.findall(r"<activity\b[^>]*?/>|<activity\b.*?</activity>", manifest, re.S)
        if os.path.isdir(f"{d}/res"):
            # aapt 1 does not know aapt2's <id name="x"/>
            for xml in glob.glob(f"{d}/res/values*/*.xml"):
                s = open(xml, encoding="utf-8").read()
                s2 = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
                if s2 != s:
                    open(xml, "w", encoding="utf-8").write(s2)
            res_dirs.append(f"{d}/res")

# The API-29 framework-res lacks API-31 attributes used here: a stub "android" package holds them.
stub = f"{A}/stub"
os.makedirs(f"{stub}/res/values")
open(f"{stub}/AndroidManifest.xml", "w").write('<manifest package="android"/>\n')
open(f"{stub}/res/values/attrs.xml", "w").write("""<resources>
    <attr name="usesPermissionFlags"><flag name="neverForLocation" value="0x10000"/></attr>
    <attr name="lStar" format="float"/>
    <public type="attr" name="usesPermissionFlags" id="0x01010644"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
""")
aapt("-f", "-x", "-M", f"{stub}/AndroidManifest.xml", "-S", f"{stub}/res", "-I", FRAMEWORK,
     "-F", f"{stub}/stub.apk")

# The manifest Robolectric and aapt see: the app's, plus the test-only AARs' activities.
manifest = open("src/main/AndroidManifest.xml").read()
manifest = manifest.replace("</application>", "".join(a + "\n" for a in activities) + "</application>")
open(f"{A}/AndroidManifest.xml", "w").write(manifest)

os.makedirs(f"{A}/gen")
args = ["-f", "-m", "--auto-add-overlay", "-M", f"{A}/AndroidManifest.xml", "-S", "src/main/res"]
for d in res_dirs:
    args += ["-S", d]
aapt(*args, "-I", f"{stub}/stub.apk", "-I", FRAMEWORK, "--extra-packages", ":".join(packages),
     "-J", f"{A}/gen", "--output-text-symbols", A, "-F", f"{T}/app.ap_")

for pkg, rdir in packages.items():
    path = pkg.replace(".", "/") + "/R.java"
    os.makedirs(os.path.dirname(f"{T}/{rdir}/{path}"), exist_ok=True)
    shutil.copy(f"{A}/gen/{path}", f"{T}/{rdir}/{path}")

# The app's R.java is hand-written: its ids must be the ones aapt gave (pinned by public.xml).
symbols = set(re.findall(r"^int (\w+) (\w+) (0x[0-9a-f]+)$", open(f"{A}/R.txt").read(), re.M))
wrong = []
for block in re.finditer(r"static final class (\w+) \{(.*?)\n    \}", open(APP_R).read(), re.S):
    for name, value in re.findall(r"int\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+)", block.group(2)):
        if (block.group(1), name, value.lower()) not in symbols:
            wrong.append(f"R.{block.group(1)}.{name} = {value}")
if wrong:
    sys.exit(f"{APP_R} disagrees with aapt's {A}/R.txt (fix res/values/public.xml): " + ", ".join(wrong))
