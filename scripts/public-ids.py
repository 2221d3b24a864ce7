"""Writes values/public.xml and values/public_ids.xml into a copy of the app's res/ so that aapt gives
every resource that the older part's R.java names the same number (R.java stays out of the compile)."""
import os, re, sys
import xml.etree.ElementTree as ET

r_java, res = sys.argv[1], sys.argv[2]
ids, kind = {}, None
for line in open(r_java, encoding='utf-8'):
    m = re.search(r'class (\w+) \{', line)
    if m:
        kind = m.group(1)
    m = re.search(r'int (\w+)=0x7f([0-9a-f]+);', line)
    if m and kind != 'styleable':
        ids[(kind, m.group(1))] = '0x7f' + m.group(2)

VALUE_TYPES = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}
found = {}
for folder in sorted(os.listdir(res)):
    base = folder.split('-')[0]
    for f in sorted(os.listdir(os.path.join(res, folder))):
        path = os.path.join(res, folder, f)
        if base != 'values':
            found[(base, f.split('.')[0])] = f.split('.')[0]
        if not f.endswith('.xml') or f.startswith('public'):
            continue
        text = open(path, encoding='utf-8').read()
        found.update({('id', n): n for n in re.findall(r'@\+id/(\w+)', text)})
        if base == 'values':
            for e in ET.fromstring(text):
                t = VALUE_TYPES.get(e.tag, e.tag)
                if e.tag == 'item':
                    t = e.get('type')
                if t and e.get('name'):
                    found[(t, e.get('name').replace('.', '_'))] = e.get('name')

public = sorted((k, found[(k, n)], v) for (k, n), v in ids.items() if (k, n) in found)
os.makedirs(os.path.join(res, 'values'), exist_ok=True)
with open(os.path.join(res, 'values', 'public.xml'), 'w') as out:
    out.write('<resources>\n')
    for k, n, v in public:
        out.write(f'  <public type="{k}" name="{n}" id="{v}"/>\n')
    out.write('</resources>\n')
with open(os.path.join(res, 'values', 'public_ids.xml'), 'w') as out:
    out.write('<resources>\n')
    for k, n, v in public:
        if k == 'id':
            out.write(f'  <item type="id" name="{n}"/>\n')
    out.write('</resources>\n')
