#!/usr/bin/env python3
"""Builds the game's data from the readable sources in src/main/data.

Each src/main/data/gNN.txt describes resource group NN: a line `pack FILE SLOTS`, then its
entries. An entry starts with `entry SLOT KIND ...`; slots not listed stay empty (zero length):
  entry N anim            an Animation (format in Animation.java), from the lines that follow:
    font SIZE STYLE SPACING     MIDP Font size (0 medium, 8 small, 16 large) and style (0, 1 bold)
    palette AARRGGBB ...        one line per palette, the same number of colours in each
    frame DX DY W H [cK] [xN]   N frames (default 1) boxed at DX,DY from the draw point, colour K
    box DX DY W H [cK] [xN]     the same frames, plus one animation made of them
    anim F F A-B ...            one animation of the listed frame indexes
    anims N F ...               N animations, each of the listed frame indexes
  entry N strings FILE.tsv  a string table: lines `id<TAB>label`, `\\n` for a line break
  entry N sine SCALE        256 s32 values round(SCALE * sin(2 pi i / 256))
  entry N hex BYTES...      raw bytes in hex
  entry N file PATH         raw bytes of a file in src/main/data
  entry N objects [FILE...] level object records (s8 count, count x s16 LE), one per line
                            `TYPE X Y ID PARAM [MORE...]`, from the FILEs and then the lines that follow
  entry N collision FILE    a map file's collision bytes, W x H, row-major
  entry N tiles FILE        its tile bytes (255 = no tile)
  entry N size FILE         its size: u16 LE width, u16 LE height (exactly 4 bytes)
  entry N flips FILE        its flip bits, 2 per cell, first cell in the top bits (from the legend)
    A map file holds `legend C COLLISION TILE [FLIP]` lines and the rows, each between `|`s.
  entry N script [FILE...]  level scripts, from the FILEs and then the lines that follow:
    track ID                    a track
    channel none|camera|actor ID|spawn KIND    a channel of the last track
    key TICK [CMD ARGS] [; CMD ARGS]...        a key of the last channel; ticks strictly rise
    CMD is a name of SCRIPT_CMDS (or its number): camera X Y (11), centre X Y (12), move X Y
    (21), state S (22), setflags 0 M (23), clearflags 0 M (24) (flag mask M in the upper half),
    effect A [B [C]] (37/38/39),
    actor ID EFFECT VALUE (100), sound N (102), shake N (104), prompt CHOICE FRAMES (105),
    event E ARG VALUE (106).
files.txt holds loose files: `png NAME W H RRGGBB` writes a flat PNG.
Writes src/main/resources/FILE for each pack and the tables of src/main/java/Drawable.java.
Run from the repository root: python3 tools/packs.py
"""
import glob, math, os, struct, textwrap, zlib

DATA, OUT = 'src/main/data', 'src/main/resources'


def anim_bytes(lines):
    font, palettes, frames, anims = [0, 0, 0], [], [], []
    for t in lines:
        op, args = t[0], t[1:]
        if op == 'font':
            font = [int(a) for a in args]
        elif op == 'palette':
            palettes.append([int(a, 16) for a in args])
        elif op in ('frame', 'box'):
            nums = [int(a) for a in args if a[0] not in 'cx']
            colour = int(([a[1:] for a in args if a[0] == 'c'] or ['0'])[0])
            count = int(([a[1:] for a in args if a[0] == 'x'] or ['1'])[0])
            if op == 'box':
                anims.append(list(range(len(frames), len(frames) + count)))
            frames += [nums + [colour]] * count
        elif op == 'anim':
            anims.append(indexes(args))
        elif op == 'anims':
            anims += [indexes(args[1:])] * int(args[0])
    b = bytes(font) + bytes([len(palettes), len(palettes[0])])
    b += b''.join(struct.pack('<I', c) for p in palettes for c in p)
    b += struct.pack('<H', len(frames)) + b''.join(struct.pack('<hhHHB', *f) for f in frames)
    b += bytes([len(anims)]) + b''.join(bytes([len(a)]) + struct.pack('<%dH' % len(a), *a) for a in anims)
    return b


def indexes(args):
    out = []
    for a in args:
        lo, _, hi = a.partition('-')
        out += range(int(lo), int(hi or lo) + 1)
    return out


def strings_bytes(name):
    table = {}
    for line in open(os.path.join(DATA, name), encoding='utf-8'):
        if line.strip() and not line.startswith('#'):
            i, _, label = line.rstrip('\n').partition('\t')
            table[int(i)] = label.replace('\\n', '\n').encode('utf-8')
    n = max(table) + 1
    return struct.pack('<H', n) + b''.join(struct.pack('<H', len(table.get(i, b''))) + table.get(i, b'') for i in range(n))


def data_lines(args, lines):
    extra = [l.split('#', 1)[0].split() for a in args for l in open(os.path.join(DATA, a), encoding='utf-8')]
    return [t for t in extra if t] + lines


def objects_bytes(args, lines):
    return b''.join(bytes([len(t)]) + struct.pack('<%dh' % len(t), *map(int, t)) for t in data_lines(args, lines))


def level_map(name):
    legend, rows = {}, []
    for line in open(os.path.join(DATA, name), encoding='utf-8'):
        if line.startswith('legend'):
            t = line.split()
            legend[t[1]] = [int(v) for v in t[2:]] + [0]
        elif line.startswith('|'):
            rows.append(line.rstrip().strip('|'))
    assert len(set(map(len, rows))) == 1, 'map rows differ in length'
    return len(rows[0]), len(rows), [legend[c] for r in rows for c in r]


def map_bytes(kind, name):
    w, h, cells = level_map(name)
    if kind == 'size':
        return struct.pack('<HH', w, h)
    if kind == 'flips':
        bits = [c[2] & 3 for c in cells] + [0] * 3
        return bytes(bits[i] << 6 | bits[i + 1] << 4 | bits[i + 2] << 2 | bits[i + 3] for i in range(0, len(cells), 4))
    return bytes(c[0 if kind == 'collision' else 1] for c in cells)


# Script commands: name -> (code, operand format); 34-36 (with a link id) are left out.
SCRIPT_CMDS = {'camera': (11, 'hh'), 'centre': (12, 'hh'), 'move': (21, 'hh'), 'state': (22, 'B'),
               'setflags': (23, 'HH'), 'clearflags': (24, 'HH'), 'effect': (37, 'H'),
               'actor': (100, 'hhh'), 'sound': (102, 'h'), 'shake': (104, 'h'), 'prompt': (105, 'Bb'),
               'event': (106, 'hbB')}
CMD_FORMATS = dict(list(SCRIPT_CMDS.values()) + [(31, 'hh'), (41, 'hh'), (32, 'B'), (42, 'B'), (43, 'HH'),
                                                  (44, 'HH'), (38, 'HH'), (39, 'HHH'), (101, 'H'), (103, '')])


def script_bytes(args, lines):
    tracks = []
    for t in data_lines(args, lines):
        if t[0] == 'track':
            tracks.append((int(t[1]), []))
        elif t[0] == 'channel':
            kinds = ['none', 'camera', 'actor', 'spawn']
            tracks[-1][1].append((kinds.index(t[1]), t[2:], []))
        elif t[0] == 'key':
            keys = tracks[-1][1][-1][2]
            assert not keys or int(t[1]) > keys[-1][0], 'key ticks must strictly rise: %s' % t
            events = []
            for ev in ' '.join(t[2:]).split(';'):
                ev = ev.split()
                if ev:
                    code, fmt = SCRIPT_CMDS[ev[0]] if ev[0] in SCRIPT_CMDS else (int(ev[0]), None)
                    if ev[0] == 'effect':
                        code, fmt = 36 + len(ev) - 1, 'H' * (len(ev) - 1)
                    fmt = CMD_FORMATS[code] if fmt is None else fmt
                    assert len(fmt) == len(ev) - 1, 'operands: %s' % ev
                    events.append(bytes([code]) + struct.pack('<' + fmt, *map(int, ev[1:])))
            keys.append((int(t[1]), events))
    b = bytes([len(tracks)])
    for tid, channels in tracks:
        b += struct.pack('<HbH', tid, len(channels), 0)
        for ctype, subject, keys in channels:
            b += bytes([ctype, 0]) + (struct.pack('<H', int(subject[0])) if ctype >= 2 else b'')
            b += struct.pack('<H', len(keys)) + b''.join(struct.pack('<Hb', k, len(e)) + b''.join(e) for k, e in keys)
    return b


def entry_bytes(kind, args, lines):
    if kind == 'objects':
        return objects_bytes(args, lines)
    if kind in ('collision', 'tiles', 'size', 'flips'):
        return map_bytes(kind, args[0])
    if kind == 'script':
        return script_bytes(args, lines)
    if kind == 'anim':
        return anim_bytes(lines)
    if kind == 'strings':
        return strings_bytes(args[0])
    if kind == 'sine':
        return b''.join(struct.pack('<i', round(int(args[0]) * math.sin(2 * math.pi * i / 256))) for i in range(256))
    if kind == 'hex':
        return bytes.fromhex(''.join(args))
    if kind == 'file':
        return open(os.path.join(DATA, args[0]), 'rb').read()
    return b''


def group(path):
    pack, slots, entries, cur = None, 0, {}, None
    for line in open(path, encoding='utf-8'):
        t = line.split('#', 1)[0].split()
        if not t:
            continue
        if t[0] == 'pack':
            pack, slots = t[1], int(t[2])
        elif t[0] == 'entry':
            cur = entries[int(t[1])] = [t[2], t[3:], []]
        else:
            cur[2].append(t)
    blobs = [entry_bytes(*entries[i]) if i in entries else b'' for i in range(slots)]
    ends, pos = [], 1 + 4 * slots
    for b in blobs:
        pos += len(b)
        ends.append(pos)
    open(os.path.join(OUT, pack), 'wb').write(bytes([slots]) + b''.join(struct.pack('>I', e) for e in ends) + b''.join(blobs))
    return pack, slots


def png(name, w, h, rgb):
    row = b'\0' + bytes.fromhex(rgb) * w
    chunk = lambda tag, d: struct.pack('>I', len(d)) + tag + d + struct.pack('>I', zlib.crc32(tag + d))
    open(os.path.join(OUT, name), 'wb').write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                                             + chunk(b'IDAT', zlib.compress(row * h, 9)) + chunk(b'IEND', b''))


def main():
    os.makedirs(OUT, exist_ok=True)
    paths, index, segments, files = [], [], [], sorted(glob.glob(os.path.join(DATA, 'g[0-9][0-9].txt')))
    for n, path in enumerate(files):
        assert os.path.basename(path) == 'g%02d.txt' % n, 'groups must be numbered 0, 1, 2, ...'
        pack, slots = group(path)
        index.append(len(segments) // 2)
        segments += [x for s in range(slots) for x in (len(paths), s)]
        paths.append(pack)
    for line in open(os.path.join(DATA, 'files.txt')):
        t = line.split()
        if t and t[0] == 'png':
            png(t[1], int(t[2]), int(t[3]), t[4])
    table = lambda items: '{\n' + textwrap.indent(textwrap.fill(', '.join(items), 92), ' ' * 8) + '\n    }'
    open('src/main/java/Drawable.java', 'w').write(JAVA % (table(map(str, index)), table(map(str, segments)),
                                                          table('"%s"' % p for p in paths)))


JAVA = '''// The pack tables: where each resource group's entries are stored. Written by tools/packs.py.
interface Drawable
{
    // First global entry number of each resource group.
    int[] fileIndex = %s;
    // Per global entry: pack id (an index into resourcePaths; negative means no data) and slot.
    int[] segmentTable = %s;
    // Pack file names, read from the root of the archive.
    String[] resourcePaths = %s;
}
'''


main()
