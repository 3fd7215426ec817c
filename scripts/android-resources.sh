#!/usr/bin/env bash
# Android build steps Maven has no plugin for here (no Gradle, no Android SDK), run by exec-maven-plugin:
#  1. unpack the AARs that dependency:copy-dependencies put in target/aars and target/test-aars, and merge their
#     classes.jar and libs/*.jar into target/aar-classes and target/test-aar-classes;
#  2. compile every library's res/ and the app's res/ with Debian's aapt2 and link them into one resource APK,
#     with stable ids taken from the given R.java, and fail unless each app id aapt2 gives equals R.java's;
#  3. compile the library R classes of that link into target/aar-classes (R.java stays the app's R);
#  4. write Robolectric's test_config.properties so that it loads that APK and the manifest.
# Usage: android-resources.sh TARGET_DIR
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1
app_pkg=com.jalnenia.pyomv2
app_r=$root/src/main/java/com/jalnenia/pyomv2/R.java
manifest=$root/src/main/AndroidManifest.xml
framework=$target/framework/android-framework.jar
work=$target/android
rm -rf "$work" "$target/aar-classes" "$target/test-aar-classes"
mkdir -p "$work/unpacked" "$work/compiled" "$work/gen" "$target/aar-classes" "$target/test-aar-classes"

# 1. Classes
merge_classes() { # $1 = folder of AARs, $2 = classes folder
  local aar name
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$work/unpacked/$name"
    for jar in "$work/unpacked/$name/classes.jar" "$work/unpacked/$name"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2"; fi
    done
  done
}
merge_classes "$target/aars" "$target/aar-classes"
merge_classes "$target/test-aars" "$target/test-aar-classes"

# 2. Resources
overlays=()
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/unpacked/$name
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  if grep -rlq '<macro' "$dir/res" 2>/dev/null; then
    # aapt2 10 does not know <macro>: put each macro's value in place of @macro/NAME and drop the definitions.
    python3 - "$dir/res" <<'PY'
import os, re, sys
res = sys.argv[1]
macros = {}
files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith('.xml')]
for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
        macros[name] = value.strip()
for f in files:
    text = open(f, encoding='utf-8').read()
    new = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    new = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros[m.group(1)], new)
    if new != text:
        open(f, 'w', encoding='utf-8').write(new)
PY
  fi
  aapt2 compile --dir "$dir/res" -o "$work/compiled/$name.zip"
  overlays+=(-R "$work/compiled/$name.zip")
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
aapt2 compile --dir "$root/src/main/res" -o "$work/compiled/app.zip"

# Stable ids: one line per R.java field; a style field's "_" stands for the resource name's ".".
python3 - "$app_r" "$work/stable-ids.txt" "$app_pkg" <<'PY'
import re, sys
src, out, pkg = sys.argv[1:]
lines, cls = [], None
for line in open(src, encoding='utf-8'):
    m = re.search(r'class (\w+) \{', line)
    if m: cls = m.group(1)
    m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
    if m and cls != 'R':
        name = m.group(1).replace('_', '.') if cls == 'style' else m.group(1)
        lines.append(f'{pkg}:{cls}/{name} = {m.group(2)}')
open(out, 'w').write('\n'.join(lines) + '\n')
PY

aapt2 link -I "$framework" --manifest "$manifest" --auto-add-overlay \
  "${overlays[@]}" -R "$work/compiled/app.zip" \
  --stable-ids "$work/stable-ids.txt" --java "$work/gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -o "$target/resources.ap_"

# Each resource of the app's res/ must have exactly R.java's id (the other fields aapt2 writes are the libraries').
python3 - "$app_r" "$work/gen/${app_pkg//.//}/R.java" "$root/src/main/res" <<'PY'
import os, re, sys
def fields(path):
    out, cls = {}, None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+) \{', line)
        if m: cls = m.group(1)
        m = re.search(r'int (\w+)\s*=\s*(0x[0-9a-fA-F]+);', line)
        if m: out[(cls, m.group(1))] = int(m.group(2), 16)
    return out
given, made = fields(sys.argv[1]), fields(sys.argv[2])
own, values = set(), {'color': 'color', 'string': 'string', 'style': 'style', 'string-array': 'array',
                      'dimen': 'dimen', 'bool': 'bool', 'integer': 'integer', 'item': None}
for d, _, files in os.walk(sys.argv[3]):
    kind = os.path.basename(d).split('-')[0]
    for f in files:
        text = open(os.path.join(d, f), encoding='utf-8', errors='replace').read()
        own |= {('id', n) for n in re.findall(r'@\+id/(\w+)', text)}
        if kind == 'values':
            own |= {(values[t], n.replace('.', '_')) for t, n in re.findall(r'<([\w-]+) name="([^"]+)"', text) if values.get(t)}
        else:
            own.add((kind, f.split('.')[0]))
bad = [f'{c}.{n}: aapt2 ' + (f'0x{made[(c, n)]:08x}' if (c, n) in made else 'none') + ', R.java ' +
       (f'0x{given[(c, n)]:08x}' if (c, n) in given else 'none') for c, n in sorted(own) if made.get((c, n)) != given.get((c, n)) or (c, n) not in given]
print(f'android-resources: {len(own) - len(bad)} app ids equal to R.java, {len(bad)} different')
if bad:
    print('\n'.join(bad)); sys.exit(1)
PY
rm -r "$work/gen/${app_pkg//.//}"

# 3. Library R classes
find "$work/gen" -name R.java > "$work/r-sources.txt"
javac -J-Xmx2g -nowarn -encoding UTF-8 -d "$target/aar-classes" @"$work/r-sources.txt"

# 4. Robolectric (binary resources) reads these from the test class path.
mkdir -p "$target/robolectric-config/com/android/tools"
cat > "$target/robolectric-config/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$manifest
android_custom_package=$app_pkg
EOF
