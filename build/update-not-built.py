#!/usr/bin/env python3
"""Remakes build/not-built.txt: the sources that don't compile yet, so that all that compiles is in the build.

Usage (from the project's root): python3 build/update-not-built.py [--keep] [build dir]
Starts from the lines under '# left out' (kept as they are), adds every source that a compile reports an error in,
and every source that uses a class of one left out, until the compile passes. With --keep, it starts from the
current list instead of from the left-out lines alone (faster, but it never takes a source back in). With --exact,
only the compiler's errors decide (no adding of users by name): slower, but it keeps every source that compiles.
"""
import os, re, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
LIST = os.path.join(ROOT, 'build/not-built.txt')
ROOTS = ['src/main/java', 'stubs/lib']
HEADER = '# Sources not in the build yet, one path a line; build/update-not-built.py remakes the part below "# not yet".\n'
DECL = re.compile(r'^(?:(?:public|private|internal|protected|abstract|final|open|sealed|data|enum|annotation|inline|'
                  r'value|static|fun)\s+)*(?:class|interface|object|enum|@interface|typealias|fun|val|var|const val)\s+'
                  r'(?:<[^>]*>\s*)?(?:[\w.<>?, ]+\.)?(\w+)', re.M)
ERROR = re.compile(r'^\[ERROR\] (?:file://)?(\S+?\.(?:kt|java))(?::\[?\d+)')


def sources():
    out = {}
    for root in ROOTS:
        for d, _, fs in os.walk(os.path.join(ROOT, root)):
            for f in fs:
                if f.endswith(('.kt', '.java')):
                    p = os.path.join(d, f)
                    out[os.path.relpath(p, ROOT)] = open(p, encoding='utf-8', errors='replace').read()
    return out


def read_list():
    left, rest, part = [], [], None
    if os.path.exists(LIST):
        for line in open(LIST, encoding='utf-8'):
            if line.startswith('# left out'):
                part = left
            elif line.startswith('# not yet'):
                part = rest
            elif part is not None and line.strip() and not line.startswith('#'):
                part.append(line.rstrip('\n'))
    return left, rest


def write_list(left, rest):
    with open(LIST, 'w', encoding='utf-8') as f:
        f.write(HEADER + '# left out (each named in the README with why):\n')
        f.writelines(l + '\n' for l in left)
        f.write('# not yet (they wait on other gaps):\n')
        f.writelines(l + '\n' for l in sorted(set(rest)))


def spread(files, out):
    """Adds to out every source that uses a name declared in a source of out."""
    info = {}
    for p, s in files.items():
        m = re.search(r'^package\s+([\w.]+)', s, re.M)
        pkg = m.group(1) if m else ''
        info[p] = (pkg, set(DECL.findall(s)), set(re.findall(r'^import\s+([\w.]+)', s, re.M)), s)
    changed = True
    while changed:
        changed = False
        gone = {}
        for p in out:
            if p in info:
                pkg, names, _, _ = info[p]
                for n in names:
                    gone.setdefault(n, set()).add(pkg)
        for p, (pkg, names, imports, s) in info.items():
            if p in out:
                continue
            hit = any(i.rsplit('.', 1)[-1] in gone and i.rsplit('.', 1)[0] in gone[i.rsplit('.', 1)[-1]] for i in imports)
            if not hit:
                words = set(re.findall(r'\b[A-Za-z_]\w*\b', s))
                hit = any(pkg in gone[n] for n in words & gone.keys() if n not in names and len(n) > 2)
            if hit:
                out.add(p)
                changed = True


def drop_app_classes(build_dir):
    """Removes the classes of earlier compiles, so that a source left out is not found compiled."""
    classes = os.path.join(build_dir, 'classes')
    base_list = os.path.join(build_dir, 'base-classes.txt')
    if not os.path.exists(base_list):
        return
    base = set(open(base_list).read().split('\n'))
    for d, _, fs in os.walk(classes):
        for n in fs:
            p = os.path.join(d, n)
            if os.path.relpath(p, classes) not in base:
                os.remove(p)


def compile_errors(build_dir, tmp_list):
    drop_app_classes(build_dir)
    cmd = ['mvn', '-B', '-o', 'compile', '-DbuildDir=' + build_dir, '-DnotBuilt=' + tmp_list]
    r = subprocess.run(cmd, cwd=ROOT, capture_output=True, text=True)
    bad = set()
    for line in r.stdout.splitlines():
        m = ERROR.match(line)
        if m:
            rel = os.path.relpath(m.group(1), os.path.join(build_dir, 'gen-src'))
            for root in ROOTS:
                if os.path.exists(os.path.join(ROOT, root, rel)):
                    bad.add(os.path.join(root, rel))
    return r.returncode == 0, bad, r.stdout


def main():
    keep = '--keep' in sys.argv
    exact = '--exact' in sys.argv
    args = [a for a in sys.argv[1:] if not a.startswith('--')]
    build_dir = os.path.abspath(args[0] if args else os.path.join(ROOT, 'target'))
    left, rest = read_list()
    files = sources()
    out = set(rest) if keep else set()
    out |= set(left)
    if not exact:
        spread(files, out)
    tmp_list = os.path.join(build_dir, 'not-built.tmp')
    os.makedirs(build_dir, exist_ok=True)
    for round_ in range(1, 60):
        open(tmp_list, 'w').write('\n'.join(sorted(out)) + '\n')
        ok, bad, log = compile_errors(build_dir, tmp_list)
        print('round %d: %d out, %d with errors' % (round_, len(out), len(bad - out)), flush=True)
        write_list(left, [p for p in out if p not in left])
        if ok:
            break
        if not bad - out:
            sys.stdout.write(log[-3000:])
            sys.exit('the compile fails outside any source file')
        out |= bad
        if not exact:
            spread(files, out)
    write_list(left, [p for p in out if p not in left])
    print('%d of %d sources in the build' % (len(files) - len(out), len(files)))


if __name__ == '__main__':
    main()
