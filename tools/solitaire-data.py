# Generator of the placeholder art, .uspac packs, string tables and silent sounds for the
# solitaire. Usage: python3 tools/solitaire-data.py src/main/resources --cards
import os, struct, sys, zlib
sys.path.insert(0, os.path.dirname(__file__))
import solitaire_texts as texts
from glyphs import write

OUT = sys.argv[1]

def png(name, w, h, rgba=(0, 0, 0, 0), art=()):
    """A w by h image of one colour, with art, a list of (x, y, rows of RGBA tuples), pasted on."""
    px = [[tuple(rgba)] * w for _ in range(h)]
    for x, y, rows in art:
        for j, row in enumerate(rows):
            px[y + j][x:x + len(row)] = row
    raw = b''.join(b'\0' + b''.join(bytes(p) for p in row) for row in px)
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0)) \
        + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')
    open(os.path.join(OUT, name.lstrip('/')), 'wb').write(data)

def sheet(pack, images, read_modules=None, n_modules=0, frames=(), anims=(), colours=None, art=None):
    """read_modules: {index: (w, h)} of modules the code reads by index; frames: list of
    (x, y, w, h) or (x, y, w, h, image); anims: list of [(frame, ticks), ...]; art: {frame: rows
    of RGBA tuples}, cut from their own place in the frame's image, beside the spot that every
    other module is cut from."""
    read_modules, art = read_modules or {}, art or {}
    mods = []
    for i in range(n_modules):
        w, h = read_modules.get(i, (1, 1))
        mods.append((0, 0, 0, w, h))
    plain = [(f[4] if len(f) > 4 else 0, f[2], f[3]) for j, f in enumerate(frames) if j not in art]
    placed, pasted, shelf, at = {}, {}, {}, {}
    for j, rows in sorted(art.items()):
        img = frames[j][4] if len(frames[j]) > 4 else 0
        key = (img, tuple(map(tuple, rows)))
        if key not in placed:                     # shelves of up to 480 pixels right of that spot
            x0 = max([m[3] for m in mods if m[0] == img] + [w for i, w, h in plain if i == img] + [0])
            x, y, tall = shelf.get(img, (x0, 0, 0))
            if x > x0 and x + len(rows[0]) > x0 + 480:
                x, y, tall = x0, y + tall, 0
            placed[key] = (x, y)
            pasted.setdefault(img, []).append((x, y, rows))
            shelf[img] = (x + len(rows[0]), y, max(tall, len(rows)))
        at[j] = placed[key]
    pieces, frs = [], []
    for j, f in enumerate(frames):
        x, y, w, h = f[:4]
        img = f[4] if len(f) > 4 else 0
        mods.append((img,) + at.get(j, (0, 0)) + (w, h))
        pieces.append((len(mods) - 1, x, y))
        frs.append((x, y, w, h, len(pieces) - 1, 1, 0))
    steps, ans = [], []
    for a in anims:
        ans.append((len(steps), len(a)))
        steps.extend(a)
    out = b''
    for sec in (mods, pieces, frs, steps, ans):
        out += struct.pack('>h', len(sec))
        for rec in sec:
            out += struct.pack('>%dh' % len(rec), *rec)
    open(os.path.join(OUT, pack.lstrip('/')), 'wb').write(out)
    names = images.split(',')
    for k, name in enumerate(names):
        ws = [m[1] + m[3] for m in mods if m[0] == k] or [1]
        hs = [m[2] + m[4] for m in mods if m[0] == k] or [1]
        png(name, max(ws), max(hs), (colours or {}).get(k, (0, 0, 0, 0)), pasted.get(k, ()))

def corners(size, tl, br, tr, bl, frames):
    frames[tl] = (0, 0, size, size)
    frames[br] = (-size, -size, size, size)
    frames[tr] = (-size, 0, size, size)
    frames[bl] = (0, -size, size, size)

# Placeholder art: plain cards and squares, labels in the glyphs of tools/glyphs.py.
BLACK, WHITE, YELLOW = (0, 0, 0, 255), (255, 255, 255, 255), (255, 220, 0, 255)
BACK, WILD, CELL, GOLD = (40, 70, 160, 255), (250, 225, 120, 255), (50, 50, 70, 255), (210, 170, 40, 255)
SUITS = [(200, 0, 0, 255), BLACK, (0, 60, 220, 255), (0, 140, 0, 255), (230, 120, 0, 255), (140, 0, 180, 255),
         (0, 150, 160, 255), (120, 70, 20, 255), (230, 0, 160, 255), (120, 120, 120, 255)]
JEWELS = [(220, 30, 30, 255), (30, 180, 30, 255), (40, 80, 230, 255), (240, 220, 0, 255), (160, 50, 200, 255),
          (0, 200, 220, 255), (250, 140, 0, 255), (240, 240, 240, 255), (250, 120, 190, 255), (140, 90, 40, 255)]

def card(w, h, fill, edge=BLACK):
    return [[edge if x in (0, w - 1) or y in (0, h - 1) else fill for x in range(w)] for y in range(h)]

def ring(w, h, *colours):
    """Outlines from the edge inwards, one per colour; clear inside."""
    return [[colours[min(x, y, w - 1 - x, h - 1 - y)] if min(x, y, w - 1 - x, h - 1 - y) < len(colours)
             else (0, 0, 0, 0) for x in range(w)] for y in range(h)]

os.makedirs(OUT, exist_ok=True)

# TitleAnim: frame 0 is the title (its height is the title height), 1-3 lead up to it.
sheet('/TitleAnim.uspac', '/TitleAnim.png,/title.png',
      frames=[(-80, 0, 160, 40, 1), (-80, 0, 160, 40), (-80, 0, 160, 40), (-80, 0, 160, 40)],
      anims=[[(1, 4), (2, 4), (3, 4), (0, 4)]])

# Parchment: corners 0-3 (TL, BR, TR, BL), tile 4 from ParchmentTile.png.
f = [None] * 5
corners(8, 0, 1, 2, 3, f)
f[4] = (0, 0, 16, 16, 1)
sheet('/Parchment.uspac', '/Parchment.png,/ParchmentTile.png', frames=f, colours={1: (144, 112, 80, 255)})

# Menu_selector: the selection arrow, anim 0 blinks it.
sheet('/Menu_selector.uspac', '/Menu_selector.png', frames=[(0, 0, 8, 8), (0, 0, 8, 8)], anims=[[(0, 5), (1, 5)]])

# MenuElements: modules read by index: 4 h panel border, 8 w border/list x, 9 h menu top space,
# 10 w margin x, 14 h margin y, 30 h and 31 w the completed-level margins.
f = [(0, 0, 1, 1)] * 36
f[1] = f[2] = f[3] = f[4] = (0, 0, 8, 10)        # level preview tiles (cell size = frame 1): card, locked
                                                  # card, pile, locked pile
f[5] = (0, 0, 64, 18)                             # soft-key button
f[6] = (0, 0, 6, 14)                              # highlight end caps
for k in range(9, 17):
    f[k] = (0, 0, 8, 8)                           # card-table frame: corners 9-12, edges 13-16
f[10] = (0, 0, 6, 8)                              # its width is the button gap
corners(16, 17, 18, 19, 20, f)                    # page corners
f[21] = (0, 0, 200, 200, 1)                       # jewel board backdrop (its width centres the board)
corners(16, 34, 35, 23, 24, f)                    # page corners, completed level
f[30] = (0, -8, 10, 16)                           # level arrows left / right
f[31] = (0, -8, 10, 16)
f[32] = (0, 0, 10, 8)                             # scroll arrows down / up
f[33] = (0, 0, 10, 8)
sheet('/MenuElements.uspac', '/MenuElements.png,/jewelBoardBack.png', n_modules=32,
      read_modules={4: (1, 8), 8: (12, 1), 9: (1, 4), 10: (10, 1), 14: (1, 10), 30: (1, 14), 31: (14, 1)}, frames=f,
      art={1: card(8, 10, WHITE), 2: card(8, 10, (170, 170, 170, 255)), 3: card(8, 10, BACK), 4: card(8, 10, CELL)})

# WildCardElements: the special cards (frames 1-52), 53 zoomed back, 54 wild-card background. Each
# language's set (frames 1, 21, 32 or 43 on) numbers its ten cards 1-10.
f = [(0, 0, 24, 32)] * 55
f[53] = (0, 0, 30, 40)
art = {53: card(30, 40, WILD), 54: card(24, 32, WILD)}
for first in (1, 21, 32, 43):
    for n in range(10):
        art[first + n] = write(card(24, 32, WILD), str(n + 1), 0, 9, 24, BLACK)
sheet('/WildCardElements.uspac', '/wildCardElements.png', frames=f, art=art)

# Story_pictures: 0-3 loading pictures, 5 the level-menu title, 0-9 the page headers.
sheet('/Story_pictures.uspac', '/Story_pictures.png', frames=[(0, 0, 120, 40)] * 10)

# pageTurn: the sweep, drawn at (0, screen height); anim 0 forward, anim 1 backward.
f = [(i * 240 // 7 - 15, -40, 30, 40) for i in range(8)]
sheet('/pageTurn.uspac', '/pageTurn.png', frames=f, anims=[[(i, 1) for i in range(8)], [(7 - i, 1) for i in range(8)]])

if '--cards' in sys.argv:
    # CardElements: card 0 (under every face), suits 0-9 x 18 from 1, 181 back (face-down cards and
    # the deck), 182 selection, 183 jewel cursor, jewels 184+, mini board 194-207, tiles 211/213,
    # effects 214/225, card cursor 240, zoomed card 258; module 54 is the jewel cell stride. Anim 9
    # is the outline of the hinted card or deck.
    # The cards: frame 2 + 18 * suit + k shows rank k of A K Q J 10-2, then the French R D V and the
    # German B (drawCard picks by face and language); the suit is the colour of the rank and pip.
    f = [(0, 0, 24, 32)] * 259
    art = {0: card(24, 32, WHITE), 181: card(24, 32, BACK), 182: ring(24, 32, BLACK, YELLOW, YELLOW, BLACK)}
    for s, ink in enumerate(SUITS):
        for k, rank in enumerate(['A', 'K', 'Q', 'J', '10', '9', '8', '7', '6', '5', '4', '3', '2', 'R', 'D', 'V', 'B']):
            art[2 + 18 * s + k] = write(card(24, 32, WHITE), rank, 0, 1, 24, ink)
            for y in range(16, 26):
                art[2 + 18 * s + k][y][7:17] = [ink] * 10
    for k in (183, 240):
        f[k] = (0, 0, 12, 12)                     # cursors, drawn from a cell's or a card's centre
        art[k] = ring(12, 12, BLACK, WHITE, BLACK)
    for k in range(184, 194):
        f[k] = (0, 0, 16, 16)                     # jewels
        art[k] = card(16, 16, JEWELS[k - 184])
    for k in range(194, 198):
        f[k] = (0, 0, 8, 8)                       # mini-board cells
    art[194], art[196] = card(8, 8, CELL, CELL), card(8, 8, GOLD, GOLD)
    for k in range(198, 208):
        f[k] = (0, 0, 4, 4)                       # mini jewels
        art[k] = card(4, 4, JEWELS[k - 198], JEWELS[k - 198])
    for k in range(211, 215):
        f[k] = (0, 0, 22, 22)                     # jewel-board cells and match effect
    art[211], art[213] = card(22, 22, GOLD, GOLD), card(22, 22, CELL, CELL)
    f[258] = (0, 0, 30, 40)                       # zoomed back: a focused card grows to its height
    art[258] = card(30, 40, WHITE)
    sheet('/CardElements.uspac', '/CardElements.png,/cardFlip.png,/Cards.png', n_modules=55,
          read_modules={54: (22, 22)}, frames=f, art=art,
          anims=[[(0, 2)], [(214, 2), (214, 2), (214, 2)], [(225, 2), (225, 2)], [(0, 2)], [(0, 2)], [(0, 2)],
                 [(0, 2)], [(240, 2), (240, 2)], [(0, 2)], [(182, 3)]])
    # HudElements: theme frames 0-14, HUD pieces after them.
    sheet('/HudElements.uspac', '/HudElements.png', frames=[(0, 0, 16, 16)] * 32, anims=[[(15, 3), (16, 3)]])
    for i in range(1, 6):
        png('/bg_%d.png' % i, 240, 320, (40 + 20 * i, 90, 60, 255))

    # /layout.dat: byte count, int total (cards + starting piles), then per level: byte id, byte 0,
    # byte starting piles, byte[10] cards per suit, byte[10] special cards per face 13-22, short
    # cards, cards x (x, y), byte width, byte height, byte piles, piles x (x, y), byte deck x,
    # byte deck y, int jewel mask rows 0-3, int jewel mask rows 4-7. Board units: a card is 8 wide
    # and 11 high and covers what lies within 7 by 10 before it. 32 levels (4 stages of 8).
    levels, total = [], 0
    for k in range(32):
        stage, rnd = k // 8, k % 8
        rows, base = 3 + stage, 6 + rnd % 3
        cards = []
        for r in range(rows):                     # a wall: each row covers the row before it
            n = max(base - r, 1)
            x0 = (64 - (n - 1) * 8) // 2
            cards += [(x0 + i * 8, r * 6) for i in range(n)]
        grids = 1 + (rnd >= 4) + (stage >= 2)
        special = [0] * 10                        # faces 13-22, introduced level by level
        for face, first in ((13, 1), (14, 3), (15, 5), (16, 6), (17, 7), (18, 9), (19, 11), (20, 13), (21, 15), (22, 17)):
            if k >= first:
                special[face - 13] = 1
        nsuits = 3 + stage
        regular = len(cards) + grids + 16 + 2 * stage - sum(special)
        suits = [regular // nsuits + (s < regular % nsuits) if s < nsuits else 0 for s in range(10)]
        piles = grids + special[5]                # one more slot for each face-18 card
        pile_y = (rows - 1) * 6 + 14
        pos = [(28 + 9 * i, pile_y) for i in range(piles)]
        jr, jc = 3 + stage, 4 + rnd // 3          # jewel board rows x columns, centred on 8 x 8
        mask = 0                                  # (both halves must be used: hasJewelBoard)
        for r in range(jr):
            for c in range(jc):
                mask |= 1 << ((r + (8 - jr) // 2) * 8 + (8 - jc) // 2 + c)
        rec = struct.pack('>bbb', k, 0, grids) + bytes(suits) + bytes(special)
        rec += struct.pack('>h', len(cards)) + b''.join(struct.pack('>bb', x, y) for x, y in cards)
        rec += struct.pack('>bbb', 64, pile_y, piles) + b''.join(struct.pack('>bb', x, y) for x, y in pos)
        rec += struct.pack('>bbII', 16, pile_y, mask & 0xffffffff, mask >> 32)
        levels.append(rec)
        total += len(cards) + grids
    open(os.path.join(OUT, 'layout.dat'), 'wb').write(struct.pack('>bi', len(levels), total) + b''.join(levels))

# Images the code loads directly.
png('/splash.png', 240, 320, (64, 96, 160, 255))      # menu background
png('/iwin.png', 96, 96, (255, 255, 255, 255))        # emblem on the blue title page
png('/iplay.png', 120, 60, (128, 128, 128, 255))      # publisher splash

# String tables: short section count, (int start, int end) per section, then every text as UTF.
for lang in ('EN', 'FR', 'IT', 'DE', 'ES'):
    out = struct.pack('>h', len(texts.SECTIONS))
    for a, b in texts.SECTIONS:
        out += struct.pack('>ii', a, b)
    for i in range(texts.SECTIONS[-1][1]):
        s = texts.text(i)
        if lang != 'EN':
            s = '[%s] %s' % (lang, s)
        u = s.encode('utf-8')
        out += struct.pack('>H', len(u)) + u
    open(os.path.join(OUT, lang + '.jutf8'), 'wb').write(out)

# Silent sounds: a MIDI file with one program change and an end after 480 ticks, and AMR files
# of NO_DATA frames.
trk = b'\x00\xc0\x00\x83\x60\xff\x2f\x00'
midi = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk
for name in ('menu.mid', 'study.mid'):
    open(os.path.join(OUT, name), 'wb').write(midi)
for name in ('win1', 'losthand', 'mismatch', 'moveback', 'deal', 'gemclick', 'match2', 'gemland', 'click_together'):
    open(os.path.join(OUT, name + '.amr'), 'wb').write(b'#!AMR\n' + b'\x7c' * 10)
