#!/usr/bin/env python3
"""Writes the mahjong game's data files (unnamed/*.java reads them) into src/main/resources:
seq.bin, en/fr/it/de/es.utf8 (from tools/mahjong-text/*.txt), langs.utf8, mainfont.font,
res.inf, images.bin + palettes.bin (placeholder images, all in pack group 0 of
LanguageLoader), positions.bin and silent sounds snd0.mid..snd17.mid (SoundManager.resourceNames).
Run: python3 tools/mahjong-data.py"""
import os, re, struct, sys, zlib
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from glyphs import CHARSET, glyphs, write

ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')
TEXT = os.path.join(ROOT, 'tools', 'mahjong-text')

def put(name, data):
    open(os.path.join(OUT, name), 'wb').write(data)

# ---- font: the glyphs of tools/glyphs.py
LINE, FONTW = 14, 128  # line height (13 glyph rows + 1 outline row), glyph image width

def font():
    gl = glyphs()
    xs, x = [], 0
    for cols in gl:  # along a strip that wraps at FONTW
        if x % FONTW + len(cols) > FONTW:
            x += FONTW - x % FONTW
        xs.append(x); x += len(cols)
    h = (x // FONTW + 1) * LINE
    px = [[0] * FONTW for _ in range(h)]
    for cols, gx in zip(gl, xs):
        ox, oy = gx % FONTW, gx // FONTW * LINE
        for i, m in enumerate(cols):
            for y in range(13):
                if m >> y & 1:  # white, outlined in black
                    px[oy + y][ox + i] = 2
                    for u, v in ((u, v) for u in (-1, 0, 1) for v in (-1, 0, 1) if 0 <= i + u < len(cols) and y + v >= 0):
                        if px[oy + y + v][ox + i + u] == 0:
                            px[oy + y + v][ox + i + u] = 1
    f = struct.pack('>bBBbbb', 0, len(CHARSET), LINE, 4, 4, 0)
    for cols, gx in zip(gl, xs):
        f += struct.pack('>bh', len(cols), gx)
    put('mainfont.font', f)
    return FONTW, h, [(255, 0, 255), (0, 0, 0), (255, 255, 255)], px

# ---- images 0..101: plain fills with a border; index 0 of every palette is transparent
def box(w, h, fill, edge=None, cells=1, mark=None):
    pal = [(255, 0, 255), fill, edge or tuple(c // 2 for c in fill)]
    cw = w // cells
    px = [[2 if x % cw in (0, cw - 1) or y in (0, h - 1) else 1 for x in range(w)] for y in range(h)]
    if mark:  # a coloured square in each cell
        for k in range(cells):
            pal.append(mark(k))
            for y in range(h // 3, h - h // 3):
                for x in range(k * cw + cw // 3, k * cw + cw - cw // 3):
                    px[y][x] = 3 + k
    return w, h, pal, px

def arrows(w, h, dirs, colours):
    """Triangles pointing r/l/u/d, one per cell; row r of cells has colour r + 1."""
    pal = [(255, 0, 255)] + colours
    cw, ch = w // len(dirs[0]), h // len(dirs)
    px = [[0] * w for _ in range(h)]
    for r, row in enumerate(dirs):
        for c, d in enumerate(row):
            for y in range(ch):
                for x in range(cw):
                    if d in 'ud':
                        t = y if d == 'u' else ch - 1 - y
                        on = abs(x - (cw - 1) / 2) <= t * cw / (2 * ch)
                    else:
                        t = x if d == 'l' else cw - 1 - x
                        on = abs(y - (ch - 1) / 2) <= t * ch / (2 * cw)
                    if on:
                        px[r * ch + y][c * cw + x] = 1 + r
    return w, h, pal, px

def faces():
    pal = [(255, 0, 255), (200, 30, 30), (30, 130, 30), (30, 60, 200), (20, 20, 20), (190, 140, 0), (140, 40, 160),
           (220, 110, 0)]
    px = [[0] * 272 for _ in range(100)]
    for i in range(1, 72):  # the face's number in the colour of its group
        k = next(j for j, top in enumerate((9, 18, 27, 34, 38, 42, 99)) if i <= top) + 1
        write(px, str(i), i % 17 * 16, i // 17 * 20 + 1, 16, k)
    return 272, 100, pal, px

HUE = [(200, 60, 60), (60, 160, 60), (60, 90, 200), (200, 160, 40), (150, 60, 180), (40, 160, 170),
       (200, 110, 40), (110, 110, 110), (220, 200, 120)]
def images(font_img):
    im = {i: box(16, 16, (128, 128, 128)) for i in range(102)}
    im[0] = font_img
    im[1] = arrows(9, 5, ['d'], [(255, 255, 255)])
    im[2] = arrows(9, 5, ['u'], [(255, 255, 255)])
    im[4] = arrows(16, 16, ['rl', 'rl'], [(255, 255, 255), (120, 120, 120)])
    w, h, pal, px = box(272, 20, (240, 232, 205), (70, 55, 40), 17)  # 17 cells of 16x20
    pal.append((220, 30, 30))  # cell 0 tile body, cell 1 flag mark, the rest unused
    im[5] = (w, h, pal, [[v if x < 16 else 3 if x < 16 + 6 - y and y < 6 else 0 for x, v in enumerate(r)] for y, r in enumerate(px)])
    im[6] = faces()  # face id i in cell (i % 17, i / 17)
    im[15] = box(108, 48, (240, 232, 205), (70, 55, 40), 3, lambda k: HUE[k])  # 3 cards of 36x48
    for i in range(16, 20):
        im[i] = box(12, 12, (200, 200, 200))  # soft-key icons (kept out of the keep lists)
    im[23] = box(24, 14, (90, 50, 30))  # footer
    im[25] = box(24, 16, (90, 50, 30))  # header
    w, h, pal, px = box(160, 24, (0, 0, 0), None, 8)  # 8 frames of 20x24: 5 hint, 6 selected, 7 cursor
    pal += [(40, 200, 40), (230, 40, 40), (250, 220, 40)]
    im[32] = (w, h, pal, [[(x // 20 - 2 if x // 20 > 4 and (x % 20 in (0, 1, 18, 19) or y in (0, 1, 22, 23)) else 0)
                           for x in range(w)] for y in range(h)])
    im[51] = box(240, 320, (30, 90, 50))  # map
    im[52] = box(12, 12, (220, 180, 40))  # block markers
    im[53] = box(12, 12, (190, 190, 210))
    im[54] = box(10, 10, (220, 40, 40))  # level marker
    im[55] = box(240, 320, (20, 40, 80))  # panel background
    for i in range(56, 64):
        im[i] = box(240, 96, HUE[i - 56])  # chapter pictures 56-62, final picture 63
    im[65] = box(160, 120, (170, 40, 40))  # splash
    im[67] = box(240, 320, (40, 30, 70))  # menu background
    im[68] = box(160, 90, (20, 20, 40), (200, 180, 120))  # menu frame
    w, h, pal, px = box(52, 52, (0, 0, 0), (230, 230, 230))  # lock: border and a cross on a clear field
    im[69] = (w, h, pal, [[2 if v == 2 or x == y or x == 51 - y else 0 for x, v in enumerate(r)] for y, r in enumerate(px)])
    for i in range(71, 101):
        im[i] = box(52, 52, HUE[(i - 71) // 5])  # stage thumbnails, one colour per chapter
    w, h, pal, px = box(16, 4, (255, 255, 255), None, 4)  # progress bar: 4 pieces of 4x4, top row only
    im[101] = (w, h, pal, [r if y == 0 else [0] * w for y, r in enumerate(px)])
    inf, pix, pals = struct.pack('>H', 102), [], []
    for i in range(102):
        w, h, pal, px = im[i]
        z = zlib.compress(b''.join(b'\0' + bytes(r) for r in px), 9)
        assert len(z) <= (w + 1) * h + 11
        inf += struct.pack('>ii', 0x10, w << 16 | h)  # packed (zlib) 8-bit pixels
        pix.append(z); pals.append(b''.join(bytes(c) for c in pal))
    put('res.inf', inf)
    for name, chunks in (('images.bin', pix), ('palettes.bin', pals)):
        d = struct.pack('>ii', len(chunks), 0)
        d += b''.join(struct.pack('>i', 0) for _ in chunks)
        d += b''.join(struct.pack('>i', len(c)) + c for c in chunks)
        put(name, d)

# ---- sequences: (type, title, left soft key, right soft key, start row, timer ms, entries)
# entry = (text id, command, argument, condition); keep lists 49-53 are plain image id lists;
# a name field under a type 6 label is (input mode, max length, 0, 0), as ResponseBuffers.update reads it
SEQ = {
    0: (0, 7, 21, -1, 0, 0, [(8, 4, 0, 0), (9, 3, 0, 0), (10, 13, 0, 0), (11, 23, 0, 6), (48, 0, 1, 3), (67, 0, 1, 5),
                             (73, 0, 1, 4), (12, 0, 2, 0), (14, 0, 3, 0), (15, 51, 4, 0), (16, 6, 0, 37), (18, 1, 0, 0)]),
    1: (0, 67, 21, 22, 0, 0, [(35, 23, 0, 0), (36, 8, 0, 7), (37, 0, 5, 8), (17, 6, 49, 44), (39, 0, 23, 0)]),
    2: (0, 12, 21, 22, 0, 0, [(23, 9, 0, 9), (24, 9, 0, 10), (13, 0, 6, 2), (38, 0, 48, 0), (27, 53, 0, 0)]),
    3: (0, 14, 21, 22, 0, 0, [(47, 0, 41, 0), (49, 0, 42, 0), (55, 0, 43, 0), (27, 53, 0, 0)]),
    4: (2, 15, 21, 22, 0, 0, [(29, 2, 1, 0)]),
    5: (0, 264, 21, 22, 0, 0, [(30 + i, 11, 1 + i, 0) for i in range(5)]),
    6: (0, 13, 21, 22, 0, 0, []),
    9: (50, 10, 21, 22, 0, 0, [(98, 5, 0, 0), (148, 14, 0, 0)]),
    10: (4, -1, 21, -1, 0, 0, [(0, 15, 0, 0)]),
    11: (51, -1, 21, -1, 0, 0, [(0, 14, 0, 0)]),
    14: (1, 102, -1, 22, 0, 0, [(100, 2, 1, 0)] + [(99, 2, 1, 0)] * 6),
    15: (2, 255, 21, -1, 0, 0, [(235, 55, 0, 0)]),
    19: (0, 91, 21, -1, 0, 0, [(83, 24, 20, 13), (82, 0, 23, 0), (84, 28, 0, 14)]),
    20: (3, 254, 166, 172, 0, 5000, [(6, -1, 0, 0), (166, 27, 1, 0), (172, 27, 0, 0)]),
    23: (6, 85, 21, 22, 0, 0, [(86, 25, 0, 0), (0, 12, 0, 0), (87, 25, 0, 0), (2, 12, 0, 0)]),
    24: (3, -1, 21, -1, 0, 0, [(2, -1, 0, 0), (21, 24, 1, 0), (22, 24, 1, 0)]),
    25: (3, -1, -1, 28, 0, 0, [(26, -1, 0, 0), (28, 35, 0, 0)]),
    26: (0, 41, 21, 22, 0, 0, [(42 + s, 39, a, c) for s in range(3) for a, c in ((1 + s, 21 + s), (4 + s, 24 + s), (4 + s, 27 + s))]),
    27: (6, 57, 21, 22, 0, 0, [(58, 38, 0, 0), (0, 10, 0, 0)]),
    28: (5, 65, -1, -1, 0, 2500, [(0, 32, 0, 0)]),
    29: (5, 65, -1, -1, 0, 0, [(0, 24, 0, 0)]),
    31: (6, 59, 21, 22, 0, 0, [(60, 38, 0, 0), (0, 10, 0, 0), (61, 39, 0, 0), (0, 0, 0, 0)]),
    32: (2, 62, 21, -1, 0, 0, [(63, 2, 1, 0)]),
    33: (3, 64, 21, 22, 0, 0, [(65, -1, 0, 0), (21, 50, 0, 0), (22, 37, 0, 0)]),
    34: (53, -1, 21, -1, 0, 0, [(66, 43, 0, 0), (68, 42, 0, 0), (70, 50, 0, 0), (12, 37, 2, 0), (14, 37, 3, 0), (80, 45, 0, 0)]),
    35: (3, 80, 166, 172, 0, 0, [(78, -1, 0, 0), (166, 37, 0, 0), (172, 21, 0, 0)]),
    36: (52, -1, 21, -1, 0, 0, [(240, 19, 0, 0)]),
    37: (55, -1, 21, -1, 0, 0, [(0, 46, 0, 0)]),
    38: (56, -1, 21, -1, 0, 0, [(0, 46, 0, 0)]),
    40: (2, -1, 21, -1, 0, 0, [(40, 2, 1, 0)]),
    41: (2, 47, 21, 22, 0, 0, [(103, 2, 1, 0)]),
    42: (2, 49, 21, 22, 0, 0, [(114, 2, 1, 0)]),
    43: (2, 55, 21, 22, 0, 0, [(115, 2, 1, 0)]),
    45: (3, 256, 21, 22, 0, 0, [(233, -1, 0, 0), (21, 29, 0, 0), (22, 59, 0, 0)]),
    47: (2, -1, 21, -1, 0, 0, [(116, 37, 0, 0)]),
    48: (3, 38, 166, 172, 0, 0, [(93, -1, 0, 0), (166, 57, 0, 0), (172, 2, 1, 0)]),
}
MENU = [1, 2, 4, 15, 23, 25, 55, 65, 67, 68, 69] + list(range(71, 102))
KEEP = {49: [1, 2, 15, 23, 25, 55, 65, 101],  # start-up (state 6)
        50: MENU,  # menus (state 1)
        51: MENU,  # not opened by the code
        52: [1, 2, 23, 25, 51, 52, 53, 54, 55, 56, 101, 56],  # intros (state 4); first 56 = chapter picture, last 56 becomes 63
        53: [1, 2, 4, 5, 6, 7, 15, 23, 25, 32, 55, 101]}  # game and results (states 2, 5)

def seqs():
    blocks = []
    for i in range(54):
        if i in KEEP:
            v = KEEP[i]
        else:
            t, title, l, r, start, timer, ent = SEQ.get(i, (2, -1, 21, -1, 0, 0, [(2, 2, 1, 0)]))
            v = [i, t, title, l, r, len(ent), start, timer] + [x for e in ent for x in e]
        blocks.append(struct.pack('>i', 2 * len(v)) + struct.pack('<%dh' % len(v), *v))
    d, pos = struct.pack('>i', len(blocks)), 4 + 4 * len(blocks)
    for i, b in enumerate(blocks):
        d += struct.pack('>i', pos - (8 + 4 * i)); pos += len(b)
    put('seq.bin', d + b''.join(blocks))

# ---- texts
def utf(s):  # DataOutputStream.writeUTF
    b = bytearray()
    for ch in s:
        c = ord(ch)
        if 0 < c < 0x80: b.append(c)
        elif c < 0x800: b += bytes([0xC0 | c >> 6, 0x80 | c & 63])
        else: b += bytes([0xE0 | c >> 12, 0x80 | c >> 6 & 63, 0x80 | c & 63])
    return struct.pack('>H', len(b)) + b

def texts():
    for lang in ('en', 'fr', 'it', 'de', 'es'):
        t = [''] * 265
        for line in open(os.path.join(TEXT, lang + '.txt'), encoding='utf-8').read().split('\n'):
            m = re.match(r'(\d+)\t(.*)$', line)
            if m:
                s = re.sub(r'%(\d)', lambda k: '\x01' + chr(int(k.group(1))), m.group(2).replace('\\n', '\n'))
                bad = [c for c in s if c not in CHARSET + ' \n' and ord(c) > 9]
                assert not bad, (lang, m.group(1), bad)
                t[int(m.group(1))] = s
        t[124] = CHARSET  # the glyph order of mainfont.font
        put(lang + '.utf8', struct.pack('>h', len(t)) + b''.join(utf(s) for s in t))
    # read byte by byte as chars, so the names are written in ISO 8859-1
    put('langs.utf8', 'English,en,Fran\xe7ais,fr,Italiano,it,Deutsch,de,Espa\xf1ol,es'.encode('latin-1'))

# ---- map positions: 30 level markers (x, y) in six rows, then 6 chapter markers
def positions():
    p = []
    for r in range(6):
        for c in range(5):
            p += [20 + 26 * (c if r % 2 == 0 else 4 - c), 36 + 28 * r]
    for r in range(6):
        p += [150, 35 + 28 * r]
    put('positions.bin', struct.pack('>h%dh' % len(p), len(p), *p))

# ---- silent sounds: a MIDI file with a tempo event and, 4 s later, the end of its track
def sounds():
    trk = b'\x00\xff\x51\x03\x07\xa1\x20' + b'\x86\x00\xff\x2f\x00'
    mid = b'MThd' + struct.pack('>ihhh', 6, 0, 1, 96) + b'MTrk' + struct.pack('>i', len(trk)) + trk
    for i in range(18):
        put('snd%d.mid' % i, mid)

os.makedirs(OUT, exist_ok=True)
images(font())
seqs()
texts()
positions()
sounds()
