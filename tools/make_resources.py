#!/usr/bin/env python3
"""Writes every data file the game reads from its jar into src/main/resources/.

Art is placeholder only (single-colour or transparent frames); data the code computes with
(cosine table, track geometry, animation tables) is real. Standard library only.
Run: python3 tools/make_resources.py
"""
import math
import os
import random
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def be(fmt, *values):
    return struct.pack(">" + fmt, *values)


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ------------------------------------------------------------------------------------------------
# PNG: one solid colour (r, g, b, a); colour type 2 when opaque, 6 when it has alpha.

def png(w, h, rgba):
    r, g, b, a = rgba
    if a == 255:
        ctype, pixel = 2, bytes((r, g, b))
    else:
        ctype, pixel = 6, bytes((r, g, b, a))
    raw = (b"\0" + pixel * w) * h

    def chunk(kind, body):
        return be("I", len(body)) + kind + body + be("I", zlib.crc32(kind + body) & 0xFFFFFFFF)

    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", be("IIBBBBB", w, h, 8, ctype, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw, 9))
            + chunk(b"IEND", b""))


# ------------------------------------------------------------------------------------------------
# Packed container (openDataFile/readDataBlock/seekDataBlock):
# u16 blockCount; s32 blockSize[blockCount]; blocks concatenated.

def packed(blocks):
    return (be("H", len(blocks)) + b"".join(be("i", len(b)) for b in blocks)
            + b"".join(blocks))


# ------------------------------------------------------------------------------------------------
# Sprite sheet (SpriteSheet.readStream/readHeader/decodePixels), flag 0x80000 (per-frame sizes),
# run-length pixels: byte = (run-1) << shift | colourIndex. Every frame is one colour index.
# frames: [(w, h, colourIndex)]; palettes: [[ARGB4444, ...], ...] all the same length.

def sprite_sheet(frames, palettes):
    ncol = len(palettes[0])
    shift = max(1, (ncol - 1).bit_length())
    max_run = 1 << (8 - shift)
    data = bytearray()
    sizes = []
    for w, h, c in frames:
        start = len(data)
        left = w * h
        while left > 0:
            run = min(left, max_run)
            data.append(((run - 1) << shift) | c)
            left -= run
        sizes.append(len(data) - start)
    wide = max(sizes) > 255
    flags = 0x80000 | (0x200000 if wide else 0)
    out = bytearray(be("i", flags))
    out += bytes((shift,)) + be("i", len(data)) + bytes((len(palettes), ncol))
    for pal in palettes:
        assert len(pal) == ncol
        out += b"".join(be("H", c) for c in pal)
    out += data
    out += be("H", len(frames)) + b"".join(bytes((w, h)) for w, h, _ in frames)
    out += b"".join(be("h", s) if wide else bytes((s,)) for s in sizes)
    return bytes(out)


# ------------------------------------------------------------------------------------------------
# Sheet table. T = transparent. Each sheet: images (w, h, colour); the anim.bin block for its id
# maps part-frame -> image through `show` (default image 0) and gives sequence overrides.
T = 0x0000
ANIM_FRAMES = 200        # part-frames per sheet id (largest index drawn is 179)
ANIM_SEQS = 64           # sequences per sheet id (largest index set is 36)
DEFAULT_SEQ = [(0, 8), (0, 0)]   # part-frame 0 for 8 ticks, then a zero entry: finishes
CAR_SIZE = (32, 18)

SHEETS = {
    # file:   (sheet id, [(w, h, ARGB4444)], {part-frame: image}, {seq: [(part-frame, ticks)]})
    "dl":   (0,  [(8, 8, T)], {}, {}),
    "cd0":  (13, [(8, 8, T), (40, 40, 0xFE22), (40, 40, 0xFEE2), (40, 40, 0xF2D2)],
             {1: 1, 2: 2, 3: 3}, {0: [(1, 15), (2, 15), (3, 15), (0, 0)]}),
    "ui":   (14, [(8, 8, T)], {}, {}),
    "selp": (15, [(8, 8, T)], {}, {}),
    "xfc":  (16, [(8, 8, T)], {}, {}),
    "ht":   (17, [(8, 8, T)], {}, {}),
    "bn":   (18, [(16, 16, T)], {}, {}),
    "efa":  (19, [(8, 8, T)], {}, {}),
    "prop": (20, [(8, 8, T)], {}, {}),
    "dj":   (21, [(8, 8, T)], {}, {}),
    "pin":  (22, [(8, 8, T)], {}, {}),
    "OP":   (23, [(8, 8, T), (120, 26, 0xFFB3), (120, 26, 0xF468)], {21: 1, 22: 2}, {}),
    "LG":   (24, [(96, 24, 0xF48C)], {}, {}),
    "hdp":  (25, [(8, 8, T)], {}, {}),
    "UC0":  (32, [(8, 8, T)], {}, {}),
    "UC1":  (33, [(8, 8, T)], {}, {}),
    "UC2":  (34, [(8, 8, T)], {}, {}),
    "UC3":  (35, [(8, 8, T)], {}, {}),
    "vs":   (38, [(8, 8, T)], {}, {}),
    "kj":   (45, [(8, 8, T)], {}, {}),
}
# Ids not fixed in code: fed by the car tables (kart bodies / driver layers). They share the
# geometry of every /rac<N> and /grac<N> frame, anchored bottom-centre.
CAR_IDS = [i for i in range(46) if i not in {s[0] for s in SHEETS.values()}]
CAR_SHEETS = 10          # /rac0../rac9 and /grac0../grac9
CAR_PALETTES = 8
GLYPHS = {"ct": (32, 0xFCCC), "cfp": (64, 0xFBBB)}   # frames; never opaque white (fade table)


def argb4444(r, g, b):
    return 0xF000 | (r >> 4) << 8 | (g >> 4) << 4 | (b >> 4)


def car_colour(sheet, palette, dark):
    hue = (sheet * 37 + palette * 45) % 360 / 360.0
    v = 0.55 if dark else 0.95
    i = int(hue * 6)
    f = hue * 6 - i
    p, q, t = v * 0.25, v * (1 - 0.75 * f), v * (0.25 + 0.75 * f)
    r, g, b = [(v, t, p), (q, v, p), (p, v, t), (p, q, v), (t, p, v), (v, p, q)][i % 6]
    return argb4444(int(r * 255), int(g * 255), int(b * 255))


def make_sheets():
    for name, (_, images, _, _) in SHEETS.items():
        colours = [T] + sorted({c for _, _, c in images if c != T})
        if len(colours) < 2:
            colours.append(0xF888)   # unused second colour, keeps shift 1
        frames = [(w, h, colours.index(c)) for w, h, c in images]
        write(name, sprite_sheet(frames, [colours]))
    for name, (count, colour) in GLYPHS.items():
        write(name, sprite_sheet([(7, 11, 1)] * count, [[T, colour]]))
    w, h = CAR_SIZE
    for n in range(CAR_SHEETS):
        for prefix, dark in (("rac", False), ("grac", True)):
            pals = [[T, car_colour(n, p, dark)] for p in range(CAR_PALETTES)]
            write(prefix + str(n), sprite_sheet([(w, h, 1)], pals))


# ------------------------------------------------------------------------------------------------
# /anim.bin (GameCanvas.2 readBlock): per sheet id
#   u8 id; u16 nImages; s16 (srcY, srcX, w, h)[nImages]; u8 nFrames; u8 partsInFrame[nFrames];
#   s16 (image, y, x, orient)[parts]; u8 nSeq; u8 entriesInSeq[nSeq];
#   u8 frameIds[entries]; u8 frameDurations[entries]; s8 (dx, dy)[entries]
# then 0xFF. One part per part-frame.

def anim_block(sheet_id, images, show, seqs, bottom):
    out = bytearray(bytes((sheet_id,)) + be("H", len(images)))
    for w, h in images:
        out += be("4h", 0, 0, w, h)
    out += bytes((ANIM_FRAMES,)) + bytes([1] * ANIM_FRAMES)
    for f in range(ANIM_FRAMES):
        k = show.get(f, 0)
        w, h = images[k]
        out += be("4h", k, -h if bottom else -(h // 2), -(w // 2), 0)
    seq_list = [seqs.get(s, DEFAULT_SEQ) for s in range(ANIM_SEQS)]
    entries = [e for s in seq_list for e in s]
    out += bytes((ANIM_SEQS,)) + bytes(len(s) for s in seq_list)
    out += bytes(f for f, _ in entries) + bytes(d for _, d in entries) + bytes(2 * len(entries))
    return bytes(out)


def make_anim():
    blocks = {}
    for sheet_id, images, show, seqs in SHEETS.values():
        blocks[sheet_id] = anim_block(sheet_id, [(w, h) for w, h, _ in images], show, seqs, False)
    for sheet_id in CAR_IDS:
        blocks[sheet_id] = anim_block(sheet_id, [CAR_SIZE], {}, {}, True)
    assert sorted(blocks) == list(range(46))
    write("anim.bin", b"".join(blocks[i] for i in range(46)) + b"\xff")


# ------------------------------------------------------------------------------------------------
# /trp: 13 tracks (GameCanvas.2 loadLevel). 18 RGB colours, 28 s16 header, 200 segments.
SEGMENTS = 200
GAP = range(4, 12)      # left lane closed (kind bits 2-3): off the road there is a fall
ITEM_BOXES = (30, 80, 130, 180)  # a row of three item boxes (kind 4) appears 20 segments further on
COINS = (60, 110, 160)  # a coin (kind 0) on the right lane, also 20 segments further on
TRACKS = 13
THEMES = [  # ground stripe A, stripe B, far ground
    ((70, 160, 60), (58, 140, 50), (120, 170, 120)),
    ((90, 150, 50), (76, 130, 42), (140, 170, 110)),
    ((60, 140, 80), (50, 122, 68), (115, 160, 130)),
    ((110, 150, 60), (95, 132, 50), (150, 170, 120)),
]


def track_palette(level):
    a, b, far = THEMES[level % len(THEMES)]
    sky = (100, 170, 240)
    return [sky, sky, (128, 128, 128), far, (190, 210, 230), a, b,
            (250, 250, 250), (250, 220, 60), sky, sky,
            (90, 90, 100), (70, 70, 80), (110, 110, 120), (95, 95, 105), (60, 60, 70),
            (200, 40, 40), (235, 235, 235)]


def track_header():
    h = [0] * 28
    h[4] = 50       # road texture row period (divisor)
    h[5] = 0        # no tint below this width
    h[6] = 1000     # no tint above this width (widths only reach 600)
    h[7] = 6000     # fog start depth
    h[8] = 1200     # half road width
    h[10] = 1000    # facade divisor (no facades)
    h[18] = SEGMENTS
    h[23] = 88      # sky scroll: (angle << 7) / 128 = angle
    h[24] = 88      # ground-strip scroll
    return h


def track_curves(rnd, level):
    """Heading change per segment (2048 = full turn), eased in and out, straight start/finish."""
    curve = [0] * SEGMENTS
    peak = 8 + (level % 5) * 2
    seg = 18 + rnd.randint(0, 6)
    while True:
        length = rnd.randint(14, 32)
        if seg + length > 182:
            break
        value = rnd.choice((-1, 1)) * rnd.randint(peak // 2, peak)
        for i in range(length):
            curve[seg + i] = round(value * min(i + 1, length - i, 4) / 4)
        seg += length + rnd.randint(6, 18)
    return curve


def track_heights(rnd):
    """Slope per segment (angle units): gentle hills, never a drop > 22 between segments."""
    amp = rnd.randint(8, 20)
    waves = rnd.choice((2, 4))
    height = [0] * SEGMENTS
    for i in range(16, 184):
        height[i] = round(amp * math.sin(math.pi * waves * (i - 16) / 168))
    return height


def track_block(level):
    rnd = random.Random(4211 + level)
    out = bytearray()
    for rgb in track_palette(level):
        out += bytes(rgb)
    out += be("28h", *track_header())
    out += be("%dh" % SEGMENTS, *track_curves(rnd, level))
    out += be("%dh" % SEGMENTS, *track_heights(rnd))
    out += bytes(4 if i in GAP else 0 for i in range(SEGMENTS))  # kinds: no walls; the gap
    out += be("%dh" % SEGMENTS, *[-1] * SEGMENTS)   # decorations: none
    out += bytes(SEGMENTS)                          # path bytes: plain road
    out += be("%dh" % SEGMENTS, *[-1] * SEGMENTS)   # buildings: none (header[14] = 0)
    out += b"".join(be("bh", 4, 0) if i in ITEM_BOXES else be("bh", 0, 700) if i in COINS else be("bh", -1, 0)
                    for i in range(SEGMENTS))       # items: boxes and coins
    out += be("bhbh", -1, 250, -1, -250) * SEGMENTS  # side items: none (offsets store 0)
    return bytes(out)


def make_tracks():
    write("trp", packed([track_block(i) for i in range(TRACKS)]))


# ------------------------------------------------------------------------------------------------
# Packed pictures.
CLEAR = (0, 0, 0, 0)


def make_pictures():
    write("ssp", packed([png(240, 320, (30, 50, 110, 255)),     # 0 menu tile
                         png(240, 320, (40, 40, 40, 255)),      # 1 unused slot
                         png(240, 320, (20, 80, 100, 255)),     # 2 title backdrop
                         png(240, 320, (60, 40, 90, 255)),      # 3 backdrop
                         png(240, 320, CLEAR)]))                # 4 title overlay
    write("trsp", packed([png(120, 80, (80 + 25 * i, 60, 160 - 15 * i, 255)) for i in range(6)]))
    write("story", packed([png(200, 120, (150, 90, 40, 255)), png(200, 120, (40, 110, 150, 255))]))
    write("rbp", packed([png(240, 260, (100 + i, 170, 240, 255)) for i in range(13)]))
    write("rsp", packed([png(240, 24, (40, 100 + i, 50, 255)) for i in range(13)]))
    write("rp", packed([png(64, 22, (128, 128, 128, 255) if i % 2 == 0 else (112, 112, 112, 255))
                        for i in range(26)]))
    write("trprv", packed([png(60, 60, (0, 0, 0, 96)) for _ in range(8)]))
    write("hd", packed([png(16, 16, CLEAR) for _ in range(13)]))


# ------------------------------------------------------------------------------------------------
# /1_conv: 2048 s16, t[i] = round(4096 cos(2 pi i / 2048)).

def make_cos():
    write("1_conv", b"".join(be("h", round(4096 * math.cos(2 * math.pi * i / 2048)))
                             for i in range(2048)))


# ------------------------------------------------------------------------------------------------
# /cti: s16 rowCount; u8 rowLength[rowCount]; s16 glyph indices row by row. Placeholder rows:
# short runs of small glyph indices (into /ct), no text.
CTI_ROWS = 410


def make_cti():
    rows = [[(r + 3 * j) % 10 for j in range(3 + r % 6)] for r in range(CTI_ROWS)]
    out = be("h", len(rows)) + bytes(len(r) for r in rows)
    out += b"".join(be("h", g) for r in rows for g in r)
    write("cti", out)


# ------------------------------------------------------------------------------------------------
# /cf: one skipped byte, then data (a 64-entry identity glyph map). /cfi: s16 0 (no groups).

def make_font():
    write("cf", b"\0" + bytes(range(64)))
    write("cfi", be("h", 0))


# ------------------------------------------------------------------------------------------------
# /ss: s16 count; {s16 value; s8 a; s8 b}[count]. Scripts of steps, each script closed by an end
# marker (value -1). Extend SS_SCRIPTS when the story scene is defined.
SS_END = (-1, 0, 0)
SS_SCRIPTS = [[(0, 0, 0)] for _ in range(32)]


def make_ss():
    entries = [e for script in SS_SCRIPTS for e in script + [SS_END]]
    write("ss", be("h", len(entries)) + b"".join(be("hbb", *e) for e in entries))


# ------------------------------------------------------------------------------------------------
# /snd0.wav../snd8.wav: 8 kHz 8-bit unsigned mono PCM, 0.2 s of silence.

def wav(samples):
    data = b"\x80" * samples
    fmt = struct.pack("<HHIIHH", 1, 1, 8000, 8000, 1, 8)
    return (b"RIFF" + struct.pack("<I", 36 + len(data)) + b"WAVE"
            + b"fmt " + struct.pack("<I", len(fmt)) + fmt
            + b"data" + struct.pack("<I", len(data)) + data)


def make_sounds():
    for n in range(9):
        write("snd%d.wav" % n, wav(1600))


def main():
    os.makedirs(OUT, exist_ok=True)
    make_sheets()
    make_anim()
    make_tracks()
    make_pictures()
    make_cos()
    make_cti()
    make_font()
    make_ss()
    make_sounds()


if __name__ == "__main__":
    main()
