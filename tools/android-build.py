#!/usr/bin/env python3
"""Build step that stands in for the Android Gradle plugin: puts each AAR's classes on the class path (main AARs into
classes/, test-only ones into test-classes/) and links the app's res/ with every AAR's res/ through Debian's aapt into
app-res.apk, the resource apk Robolectric loads, writing the libraries' R classes (the app's R.java is kept by hand).
Usage: android-build.py <build dir> <framework-res.apk>"""
import os, re, shutil, subprocess, sys, zipfile

build, framework = sys.argv[1], sys.argv[2]
main_aars = set(os.listdir(f'{build}/aar/main'))
all_dir = f'{build}/aar/all'

def unpack_classes(aar, dest):
    stamp = f'{build}/aar/unpacked/{os.path.basename(aar)}'
    if os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar):
        return
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                with zipfile.ZipFile(z.open(name)) as jar:
                    for entry in jar.namelist():
                        if entry.endswith('/') or re.match(r'META-INF/.*\.(SF|RSA|DSA|MF)$', entry):
                            continue
                        jar.extract(entry, dest)
    os.makedirs(os.path.dirname(stamp), exist_ok=True)
    open(stamp, 'w').close()

# aapt 1 reads framework-res of API 29: newer attributes, id shorthand and unnumbered format args are rewritten.
def fix_values(text, newer_attr):
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<item name="android:(\w+)"[^>]*>.*?</item>', lambda m: '' if newer_attr(m.group(1)) else m.group(0), text, flags=re.S)
    text = re.sub(r'<attr name="android:(\w+)"\s*/>', lambda m: '' if newer_attr(m.group(1)) else m.group(0), text)
    text = re.sub(r'\s(android:)(\w+)="[^"]*"', lambda m: '' if newer_attr(m.group(2)) else m.group(0), text)
    def number(m):
        s = m.group(0)
        if s.count('%s') + s.count('%d') > 1 and '$' not in s:
            n = iter(range(1, 20))
            s = re.sub(r'%([sd])', lambda f: f'%{next(n)}${f.group(1)}', s)
        return s
    return re.sub(r'<string [^>]*>.*?</string>', number, text, flags=re.S)

def framework_attrs():
    out = subprocess.run(['aapt', 'dump', 'resources', framework], capture_output=True, text=True).stdout
    return set(re.findall(r'android:attr/(\w+)', out))

def main():
    for name in sorted(os.listdir(all_dir)):
        unpack_classes(f'{all_dir}/{name}', f'{build}/classes' if name in main_aars else f'{build}/test-classes')
    manifest = 'src/main/AndroidManifest.xml'
    if not os.path.exists(manifest):
        return
    known = framework_attrs()
    newer_attr = lambda a: a not in known
    res_root = f'{build}/aar-res'
    shutil.rmtree(res_root, ignore_errors=True)
    res_dirs, packages = [], []
    for name in sorted(os.listdir(all_dir)):
        with zipfile.ZipFile(f'{all_dir}/{name}') as z:
            pkg = re.search(rb'package="([^"]+)"', z.read('AndroidManifest.xml')).group(1).decode()
            entries = [e for e in z.namelist() if e.startswith('res/') and not e.endswith('/')]
            if not entries:
                continue
            dest = f'{res_root}/{name}'
            for e in entries:
                folder = e.split('/')[1]
                v = re.search(r'-v(\d+)', folder)
                if v and int(v.group(1)) > 29:
                    continue
                target = f'{dest}/{e}'
                os.makedirs(os.path.dirname(target), exist_ok=True)
                data = z.read(e)
                if e.endswith('.xml'):
                    data = fix_values(data.decode('utf-8'), newer_attr).encode('utf-8')
                open(target, 'wb').write(data)
            res_dirs.append(f'{dest}/res')
            if pkg not in packages:
                packages.append(pkg)
    gen = f'{build}/generated-sources/r'
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '-M', manifest, '-I', framework, '-S', 'src/main/res']
    for d in res_dirs:
        cmd += ['-S', d]
    cmd += ['-F', f'{build}/app-res.apk', '-m', '-J', gen, '--custom-package', packages[0],
            '--extra-packages', ':'.join(packages[1:])]
    subprocess.run(cmd, check=True)

main()
