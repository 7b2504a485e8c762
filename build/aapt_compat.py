#!/usr/bin/env python3
"""Build helper for Debian's aapt (aapt1).

prepare AARDIR MAINDIR: copies each AAR's res/ into AARDIR/res/NAME with the rewrites aapt1
needs (the downloaded files stay as they are) and lists the copies in AARDIR/res-dirs.txt.
rclasses AARDIR MAINDIR RTXT GENDIR: writes an R class for each library package, holding the
names of that AAR's R.txt with the values of the app's R.txt (0 where aapt made none).
"""
import os, re, shutil, sys

MAX_API = 29


def aar_names(maindir):
    return sorted(f[:-4] for f in os.listdir(maindir) if f.endswith(".aar"))


def inline_macros(text, macros):
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    return re.sub(r"@macro/([A-Za-z0-9_.]+)", lambda m: macros[m.group(1)], text)


def rewrite_values(text):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
    text = re.sub(r'<attr format="[^"]*" (name="android:[^"]+")', r"<attr \1", text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
    return text


def prepare(aardir, maindir):
    out = os.path.join(aardir, "res")
    shutil.rmtree(out, ignore_errors=True)
    dirs = []
    for n in aar_names(maindir):
        src = os.path.join(aardir, "x", n, "res")
        if not os.path.isdir(src):
            continue
        dst = os.path.join(out, n)
        macros = {}
        for folder in os.listdir(src):
            if folder.startswith("values"):
                for f in os.listdir(os.path.join(src, folder)):
                    text = open(os.path.join(src, folder, f), encoding="utf-8").read()
                    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
        for folder in sorted(os.listdir(src)):
            m = re.search(r"-v(\d+)$", folder)
            if m and int(m.group(1)) > MAX_API:
                continue
            os.makedirs(os.path.join(dst, folder), exist_ok=True)
            for f in os.listdir(os.path.join(src, folder)):
                p = os.path.join(src, folder, f)
                q = os.path.join(dst, folder, f)
                if not f.endswith(".xml"):
                    shutil.copyfile(p, q)
                    continue
                text = inline_macros(open(p, encoding="utf-8").read(), macros)
                if folder.startswith("values"):
                    text = rewrite_values(text)
                else:
                    text = text.replace('"@id/', '"@+id/')
                    text = re.sub(r'\s+android:lStar="[^"]*"', "", text)
                open(q, "w", encoding="utf-8").write(text)
        dirs.append(dst)
    open(os.path.join(aardir, "res-dirs.txt"), "w").write("".join(d + "\n" for d in dirs))


def read_symbols(path):
    values = {}
    for line in open(path, encoding="utf-8"):
        parts = line.strip().split(" ", 3)
        if len(parts) == 4:
            values[(parts[1], parts[2])] = (parts[0], parts[3])
    return values


def rclasses(aardir, maindir, rtxt, gendir):
    app = read_symbols(rtxt)
    packages = {}
    for n in aar_names(maindir):
        d = os.path.join(aardir, "x", n)
        r = os.path.join(d, "R.txt")
        if not os.path.isfile(r):
            continue
        manifest = open(os.path.join(d, "AndroidManifest.xml"), encoding="utf-8").read()
        pkg = re.search(r'package="([^"]+)"', manifest).group(1)
        packages.setdefault(pkg, {}).update(read_symbols(r))
    for pkg, names in packages.items():
        types = {}
        for (typ, name), (jtype, _) in names.items():
            jt, val = app.get((typ, name), (jtype, "{ }" if jtype == "int[]" else "0"))
            types.setdefault(typ, []).append("    public static %s %s = %s;\n" % (jt, name, val))
        body = "".join("  public static final class %s {\n%s  }\n" % (t, "".join(sorted(v)))
                       for t, v in sorted(types.items()))
        folder = os.path.join(gendir, *pkg.split("."))
        os.makedirs(folder, exist_ok=True)
        open(os.path.join(folder, "R.java"), "w").write(
            "package %s;\n\npublic final class R {\n%s}\n" % (pkg, body))


if __name__ == "__main__":
    {"prepare": prepare, "rclasses": rclasses}[sys.argv[1]](*sys.argv[2:])
