#!/usr/bin/env python3
"""Build step run by Maven in generate-sources (see pom.xml).

Usage: prepare.py <build dir> <not-built list>
- passes each AAR built against the old support library through Android's Jetifier (build/jetifier);
- unpacks each AAR dependency (classes.jar and libs/*.jar into <build>/classes, test-only AARs into <build>/test-classes);
- copies each AAR's res, mended for Debian's aapt1, and runs aapt over src/main/res and them: R for the app and for
  every AAR package with resources, and the resources apk that Robolectric loads (through test_config.properties);
- copies src/main/java and stubs/lib, less the sources on the not-built list, into <build>/gen-src.
"""
import glob, hashlib, io, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
BUILD = os.path.abspath(sys.argv[1])
NOT_BUILT = sys.argv[2]
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.lorrotor.homgar'
SOURCE_ROOTS = ['src/main/java', 'stubs/lib']
# the Aliyun push SDK's R, which the app reads; the push SDK is a stand-in in stubs/lib, so its R comes from here
EXTRA_PACKAGES = ['com.taobao.accs']


def aar_paths(name):
    path = os.path.join(BUILD, name)
    text = open(path).read().strip() if os.path.exists(path) else ''
    return [p for p in text.split(os.pathsep) if p.endswith('.aar')]


def uses_support_library(aar):
    """True when the AAR's classes reference android.support classes that it does not hold itself."""
    with zipfile.ZipFile(aar) as z:
        if 'classes.jar' not in z.namelist():
            return False
        with zipfile.ZipFile(io.BytesIO(z.read('classes.jar'))) as jar:
            names = set(jar.namelist())
            return any(ref.decode() + '.class' not in names
                       for n in names if n.endswith('.class')
                       for ref in re.findall(rb'android/support/[\w/$]+', jar.read(n)))


def jetified(aars):
    """AARs built against the old support library pass through Android's Jetifier first (build/jetifier)."""
    out = []
    checked_file = os.path.join(BUILD, 'jetify-checked.txt')
    checked = dict(l.rstrip('\n').split('\t') for l in open(checked_file)) if os.path.exists(checked_file) else {}
    for aar in aars:
        if aar not in checked:
            checked[aar] = 'old' if uses_support_library(aar) else 'new'
            with open(checked_file, 'a') as f:
                f.write(aar + '\t' + checked[aar] + '\n')
        if checked[aar] == 'old':
            dst = os.path.join(BUILD, 'jetified', os.path.basename(aar))
            if not os.path.exists(dst):
                os.makedirs(os.path.dirname(dst), exist_ok=True)
                cp = os.path.join(BUILD, 'jetifier-classpath.txt')
                if not os.path.exists(cp):
                    subprocess.run(['mvn', '-B', '-q', '-f', os.path.join(ROOT, 'build/jetifier/pom.xml'),
                                    'dependency:build-classpath', '-Dmdep.outputFile=' + cp], check=True)
                subprocess.run(['java', '-cp', open(cp).read().strip(), os.path.join(ROOT, 'build/jetifier/Jetify.java'),
                                aar, dst], check=True)
            aar = dst
        out.append(aar)
    return out


def unpack(aar):
    out = os.path.join(BUILD, 'aar', os.path.basename(aar)[:-4])
    if not os.path.exists(out + '/.done'):
        shutil.rmtree(out, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(out)
        open(out + '/.done', 'w').close()
    return out


def extract_classes(aar_dir, target):
    for jar in [aar_dir + '/classes.jar'] + glob.glob(aar_dir + '/libs/*.jar'):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for n in z.namelist():
                    # Kotlin finds an AAR's top-level functions through its META-INF/*.kotlin_module
                    if (n.endswith('.class') and not n.startswith('META-INF/')) or n.endswith('.kotlin_module'):
                        z.extract(n, target)


def package_of(aar_dir):
    m = re.search(r'package="([\w.]+)"', open(aar_dir + '/AndroidManifest.xml', encoding='utf-8').read())
    return m.group(1) if m else None


PERCENT = re.compile(r'<dimen name="([\w.]+)">([\d.]+)%</dimen>')
MACRO = re.compile(r'<macro name="([\w.]+)">(.*?)</macro>', re.S)


def mend_res(src, dst, macros):
    """Copies one AAR's res/ into dst, changed where aapt1 can't read newer resources."""
    fractions = set()
    for d in os.listdir(src):
        m = re.search(r'-v(\d+)$', d)
        if m and int(m.group(1)) >= 30:
            continue
        os.makedirs(os.path.join(dst, d), exist_ok=True)
        for f in os.listdir(os.path.join(src, d)):
            s = open(os.path.join(src, d, f), 'rb').read()
            if f.endswith('.xml'):
                t = s.decode('utf-8')
                t = re.sub(r'<id name=', '<item type="id" name=', t)
                t = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r'\1/>', t)
                t = re.sub(r'<attr\b[^>]*name="android:[^>]*>', lambda m: re.sub(r'\s+format="[^"]*"', '', m.group(0)), t)
                for name, _ in PERCENT.findall(t):
                    fractions.add(name)
                t = PERCENT.sub(r'<item name="\1" type="fraction">\2%</item>', t)
                t = t.replace('android:lStar', 'android_lStar')
                t = MACRO.sub('', t)
                t = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), t)
                if d.startswith('layout'):
                    t = t.replace('"@id/', '"@+id/')
                s = t.encode('utf-8')
            open(os.path.join(dst, d, f), 'wb').write(s)
    for f in glob.glob(dst + '/*/*.xml'):
        t = open(f, encoding='utf-8').read()
        u = re.sub(r'@dimen/([\w.]+)', lambda m: '@fraction/' + m.group(1) if m.group(1) in fractions else m.group(0), t)
        if u != t:
            open(f, 'w', encoding='utf-8').write(u)


def run_aapt(aar_dirs):
    res_dirs, packages, macros = [], list(EXTRA_PACKAGES), {}
    for a in aar_dirs:
        for v in glob.glob(a + '/res/values*/*.xml'):
            for name, body in MACRO.findall(open(v, encoding='utf-8').read()):
                macros[name] = body.strip()
    for a in aar_dirs:
        if os.path.isdir(a + '/res') and os.listdir(a + '/res'):
            dst = a + '/res-aapt'
            if not os.path.exists(dst + '.done'):
                shutil.rmtree(dst, ignore_errors=True)
                mend_res(a + '/res', dst, macros)
                open(dst + '.done', 'w').close()
            res_dirs.append(dst)
            p = package_of(a)
            if p and p != APP_PACKAGE and p not in packages:
                packages.append(p)
    extra = os.path.join(BUILD, 'aapt-extra/values')
    os.makedirs(extra, exist_ok=True)
    open(extra + '/attrs.xml', 'w').write(
        '<resources>\n  <attr name="android_lStar" format="float"/>\n</resources>\n')
    gen = os.path.join(BUILD, 'r-src')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', os.path.join(ROOT, 'src/main/AndroidManifest.xml')]
    if os.path.isdir(os.path.join(ROOT, 'src/main/res')):
        cmd += ['-S', os.path.join(ROOT, 'src/main/res')]
    for d in res_dirs + [os.path.dirname(extra)]:
        cmd += ['-S', d]
    if os.path.isdir(os.path.join(ROOT, 'src/main/assets')):
        cmd += ['-A', os.path.join(ROOT, 'src/main/assets')]
    cmd += ['-I', FRAMEWORK, '--custom-package', APP_PACKAGE, '--extra-packages', ':'.join(packages),
            '-J', gen, '-F', os.path.join(BUILD, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    digest = hashlib.sha1(b'classes and kotlin_module files')
    for f in sorted(glob.glob(gen + '/**/R.java', recursive=True)):
        t = re.sub(r'/\*.*?\*/', '', open(f, encoding='utf-8').read(), flags=re.S)
        t = re.sub(r'\n\s*\n', '\n', t)
        open(f, 'w', encoding='utf-8').write(t)
        digest.update(t.encode())
    return gen, digest.hexdigest()


def copy_sources():
    skip = set()
    if os.path.exists(NOT_BUILT):
        for line in open(NOT_BUILT, encoding='utf-8'):
            line = line.split('#', 1)[0].strip()
            if line:
                skip.add(line)
    out = os.path.join(BUILD, 'gen-src')
    # Only what changed is written again, so the compilers' change checks see the rest as it was.
    wanted = set()
    for root in SOURCE_ROOTS:
        base = os.path.join(ROOT, root)
        for d, _, files in os.walk(base):
            for f in files:
                rel = os.path.relpath(os.path.join(d, f), ROOT)
                if f.endswith(('.java', '.kt')) and rel not in skip:
                    dst = os.path.join(out, os.path.relpath(os.path.join(d, f), base))
                    wanted.add(dst)
                    data = open(os.path.join(d, f), 'rb').read()
                    if not os.path.exists(dst) or open(dst, 'rb').read() != data:
                        os.makedirs(os.path.dirname(dst), exist_ok=True)
                        open(dst, 'wb').write(data)
    for d, _, files in os.walk(out):
        for f in files:
            if os.path.join(d, f) not in wanted:
                os.remove(os.path.join(d, f))


def main():
    main_aars = aar_paths('aars-main.txt')
    test_aars = jetified([a for a in aar_paths('aars-test.txt') if a not in main_aars])
    main_aars = jetified(main_aars)
    main_dirs = [unpack(a) for a in main_aars]
    test_dirs = [unpack(a) for a in test_aars]
    gen, digest = run_aapt(main_dirs)
    digest += hashlib.sha1('\n'.join(main_dirs).encode()).hexdigest()
    classes = os.path.join(BUILD, 'classes')
    stamp = os.path.join(BUILD, 'r.sha1')
    if not os.path.exists(stamp) or open(stamp).read() != digest:
        # R ids are inlined into the classes that read them: a new R means compiling everything again.
        shutil.rmtree(classes, ignore_errors=True)
        os.makedirs(classes)
        for a in main_dirs:
            extract_classes(a, classes)
        rfiles = glob.glob(gen + '/**/R.java', recursive=True)
        subprocess.run(['javac', '-nowarn', '-d', classes, '-J-Xmx2g'] + rfiles, check=True)
        # What the libraries and R put here; update-not-built.py removes all else between its compiles.
        with open(os.path.join(BUILD, 'base-classes.txt'), 'w') as f:
            for d, _, fs in os.walk(classes):
                f.writelines(os.path.relpath(os.path.join(d, n), classes) + '\n' for n in fs)
        open(stamp, 'w').write(digest)
    tests = os.path.join(BUILD, 'test-classes')
    for a in test_dirs:
        extract_classes(a, tests)
    config = os.path.join(tests, 'com/android/tools')
    os.makedirs(config, exist_ok=True)
    assets = os.path.join(ROOT, 'src/main/assets')
    open(config + '/test_config.properties', 'w').write(
        'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n' % (
            os.path.join(BUILD, 'resources.ap_'), os.path.join(ROOT, 'src/main/AndroidManifest.xml'),
            assets if os.path.isdir(assets) else os.path.join(BUILD, 'assets'), APP_PACKAGE))
    os.makedirs(os.path.join(BUILD, 'assets'), exist_ok=True)
    copy_sources()


if __name__ == '__main__':
    main()
