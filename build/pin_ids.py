#!/usr/bin/env python3
"""Writes res/values/ids.xml (every id of R.java) and res/values/public.xml (R.java's number for every
resource the res folders define), so that aapt gives each resource the id the first commit's R.java holds."""
import os, re, sys
import xml.etree.ElementTree as ET

r_java, res, *more = sys.argv[1:]
ids = {}
kind = None
for line in open(r_java, encoding='utf-8'):
    m = re.search(r'static final class (\w+)', line)
    if m:
        kind = m.group(1)
    m = re.search(r'static final int (\w+) = (-?\d+);', line)
    if m and kind != 'styleable':
        ids[(kind, m.group(1))] = int(m.group(2))

VALUE_TAGS = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': None}
defined = {}
for folder in [res] + more:
    for sub in sorted(os.listdir(folder)):
        kind = sub.split('-')[0]
        for f in sorted(os.listdir(os.path.join(folder, sub))):
            if kind != 'values':
                defined[(kind, f.split('.')[0])] = f.split('.')[0]
                continue
            if f in ('public.xml', 'ids.xml'):
                continue
            for e in ET.parse(os.path.join(folder, sub, f)).getroot().iter():
                t = e.get('type') if e.tag == 'item' else VALUE_TAGS.get(e.tag, e.tag)
                if t and e.get('name') and not e.get('name').startswith('android:'):
                    defined[(t, e.get('name').replace('.', '_'))] = e.get('name')

values = os.path.join(res, 'values')
os.makedirs(values, exist_ok=True)
with open(os.path.join(values, 'ids.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (kind, name) in sorted(ids):
        if kind == 'id':
            out.write(f'    <item type="id" name="{name}"/>\n')
            defined[('id', name)] = name
    out.write('</resources>\n')
with open(os.path.join(values, 'public.xml'), 'w') as out:
    out.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for (kind, name), number in sorted(ids.items(), key=lambda i: i[1]):
        if (kind, name) in defined:
            out.write(f'    <public type="{kind}" name="{defined[(kind, name)]}" id="0x{number:08x}"/>\n')
    out.write('</resources>\n')
