#!/usr/bin/env python3
"""Takes the AARs (target/aar-files) apart, their classes into target/classes, and runs aapt over the app's
resources and theirs: R.java for the app, for com.example.yinleme.imgzh and for each library package, the
resource apk, and Robolectric's test_config.properties."""
import glob, io, os, re, subprocess, sys, zipfile

target, framework = sys.argv[1], sys.argv[2]
base, classes = os.path.dirname(target), os.path.join(target, "classes")
packages, res = ["com.example.yinleme.imgzh"], []
for aar in sorted(glob.glob(os.path.join(target, "aar-files", "*.aar"))):
    folder = os.path.join(target, "aars", os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as archive:
        archive.extractall(folder)
        if "classes.jar" in archive.namelist():
            jar = zipfile.ZipFile(io.BytesIO(archive.read("classes.jar")))
            jar.extractall(classes, [name for name in jar.namelist() if name.endswith(".class")])
    manifest = open(os.path.join(folder, "AndroidManifest.xml"), encoding="utf-8").read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    # utilcode's styles need AppCompat, which is left out (not served); its code that this app calls reads none
    if "utilcode" not in folder and os.path.isdir(os.path.join(folder, "res")) and os.listdir(os.path.join(folder, "res")):
        res += ["-S", os.path.join(folder, "res")]
apk, rdir = os.path.join(target, "resources.ap_"), os.path.join(target, "generated-sources/r")
manifest = os.path.join(base, "src/main/AndroidManifest.xml")
os.makedirs(rdir, exist_ok=True)
subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", manifest, "-S", os.path.join(base, "src/main/res"),
                *res, "-I", framework, "-J", rdir, "-F", apk, "--extra-packages", ":".join(dict.fromkeys(packages))], check=True)
config = os.path.join(classes, "com/android/tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
    out.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\n"
              "android_custom_package=com.example.yinleme.zhuanzhuandashi\n")
