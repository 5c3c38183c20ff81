#!/usr/bin/env python3
"""Writes the game's resource files from the readable sources beside this script.

Usage: make_resources.py OUTDIR. Run by the Maven build (generate-resources).

sheets.txt -> the packs (/p, /gl, /f, ...). A pack: u16 LE count N, N u32 LE offsets, the
entries back to back (N = entries + 1, the last offset ends the last entry). An entry, every
number a u16 LE word (dx, dy signed) except colour and pixel bytes:
    n, n x (R, G, B)                      palette
    m, m x (w, h, c)                      modules filled with colour c (0xFFFF: w*h pixel bytes follow)
    f, f x (k, k x (module, dx, dy, flags))   frames (flags 1 mirror, 2 flip)
    a, a x (s, s x frame)                 animations
    g, space advance, g x (module, advance)   glyphs: glyph i is char i of the charset
sheets.txt lines:
    pack NAME | entry | raw HEX... | colors RRGGBB...
    frame N[-M] x y w h c [; x y w h c ...]   rectangles (cut into modules of at most 64 x 32);
        c may instead be a small picture: rows of colour digits joined by '/' (one module)
    anim N f0 f1 ...
    glyphs CHARSET HEIGHT WIDTH SPACE c [NARROWCHARS NARROWWIDTH]   advance = width + 1
*.txt string sources ("INDEX TEXT" a line) -> NAME.str tables: u16 LE count, then per string
u16 LE length and Latin-1 bytes. quiz.txt -> /minigame_6.str. Also blank PNGs and silent MIDIs.
"""
import os, struct, sys, zlib

HERE = os.path.dirname(os.path.abspath(__file__))
CHARSETS = {
    "A": "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c9\u00dc\u00c4\u00d6\u00d3\u00d1\u00da\u00c8\"",
    "B": "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_\u00c1\u00c9\u00dc\u00c4\u00d6\u00d3\u00d1\u00da\u00c8",
    "C": "\u00a30123456789,P.",
}


def words(*ws):
    return b"".join(struct.pack("<H", w & 0xFFFF) for w in ws)


class Entry:
    def __init__(self):
        self.raw = None
        self.colors = []
        self.modules = []   # (w, h, c)
        self.frames = {}    # n -> [(module, dx, dy, flags)]
        self.anims = {}
        self.glyphs = None  # (space, [(module, advance)])

    def module(self, w, h, c):
        if (w, h, c) not in self.modules:
            self.modules.append((w, h, c))
        return self.modules.index((w, h, c))

    def rect(self, x, y, w, h, c):
        if "/" in c:
            return [(self.module(w, h, c), x, y, 0)]
        c = int(c)
        pieces = []
        for ty in range(0, h, 32):
            for tx in range(0, w, 64):
                m = self.module(min(64, w - tx), min(32, h - ty), c)
                pieces.append((m, x + tx, y + ty, 0))
        return pieces

    def bytes(self):
        if self.raw is not None:
            return self.raw
        out = words(len(self.colors)) + b"".join(bytes.fromhex(c) for c in self.colors)
        out += words(len(self.modules))
        for w, h, c in self.modules:
            if isinstance(c, str):
                out += words(w, h, 0xFFFF) + bytes(int(d) for d in c.replace("/", ""))
            else:
                out += words(w, h, c)
        nf = max(self.frames) + 1 if self.frames else 0
        out += words(nf)
        for i in range(nf):
            ps = self.frames.get(i, [])
            out += words(len(ps)) + b"".join(words(*p) for p in ps)
        na = max(self.anims) + 1 if self.anims else 0
        out += words(na)
        for i in range(na):
            out += words(len(self.anims.get(i, []))) + words(*self.anims.get(i, []))
        space, gl = self.glyphs or (0, [])
        out += words(len(gl), space) + b"".join(words(*g) for g in gl)
        return out


def read_sheets(path):
    packs = {}
    entry = None
    for line in open(path, encoding="utf-8"):
        line = line.split("#")[0].strip()
        if not line:
            continue
        cmd, _, rest = line.partition(" ")
        a = rest.split()
        if cmd == "pack":
            packs[a[0]] = pack = []
        elif cmd == "entry":
            entry = Entry()
            pack.append(entry)
        elif cmd == "raw":
            entry.raw = bytes.fromhex("".join(a))
        elif cmd == "colors":
            entry.colors = a
        elif cmd == "frame":
            lo, _, hi = a[0].partition("-")
            pieces = []
            for r in rest.split(None, 1)[1].split(";"):
                v = r.split()
                pieces += entry.rect(int(v[0]), int(v[1]), int(v[2]), int(v[3]), v[4])
            for n in range(int(lo), int(hi or lo) + 1):
                entry.frames[n] = pieces
        elif cmd == "anim":
            entry.anims[int(a[0])] = [int(v) for v in a[1:]]
        elif cmd == "glyphs":
            chars, h, w, space, c = CHARSETS[a[0]], int(a[1]), int(a[2]), int(a[3]), int(a[4])
            narrow, nw = (a[5], int(a[6])) if len(a) > 5 else ("", w)
            gl = []
            for ch in chars:
                gw = nw if ch in narrow else w
                gl.append((entry.module(gw, h, c), gw + 1))
            entry.glyphs = (space, gl)
    return packs


def write_pack(path, entries):
    blobs = [e.bytes() for e in entries]
    offs, o = [], 0
    for b in blobs + [b""]:
        offs.append(o)
        o += len(b)
    with open(path, "wb") as f:
        f.write(struct.pack("<H", len(offs)) + b"".join(struct.pack("<I", v) for v in offs) + b"".join(blobs))


def read_texts(path):
    table = {}
    for line in open(path, encoding="utf-8"):
        line = line.rstrip("\n")
        if line and not line.startswith("#"):
            i, _, text = line.partition(" ")
            table[int(i)] = text
    return table


def write_table(path, table):
    n = max(table) + 1
    with open(path, "wb") as f:
        f.write(struct.pack("<H", n))
        for i in range(n):
            b = table.get(i, "").encode("latin-1")
            f.write(struct.pack("<H", len(b)) + b)


def quiz_table(path):
    """quiz.txt: 'Q TEXT|A1|A2|A3|A4|RIGHT' lines (25 per block, 8 blocks), then 1200..1220."""
    table, r = {}, 0
    for line in open(path, encoding="utf-8"):
        line = line.rstrip("\n")
        if not line or line.startswith("#"):
            continue
        if line.startswith("Q "):
            q, a1, a2, a3, a4, right = line[2:].split("|")
            block, k = divmod(r, 25)
            base = block * 150
            table[base + k] = q
            for j, s in enumerate((a1, a2, a3, a4, right)):
                table[base + 25 + 5 * k + j] = s
            r += 1
        else:
            i, _, text = line.partition(" ")
            table[int(i)] = text
    return table


def png(w, h, rgb):
    def chunk(tag, data):
        return struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    rows = b"".join(b"\0" + bytes(rgb) * w for _ in range(h))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


# A MIDI file of one track that only ends: valid and silent.
MIDI = b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96) + b"MTrk" + struct.pack(">I", 4) + b"\x00\xff\x2f\x00"


def main(out):
    os.makedirs(out, exist_ok=True)
    for name, entries in read_sheets(os.path.join(HERE, "sheets.txt")).items():
        write_pack(os.path.join(out, name.lstrip("/")), entries)
    for name in ("strings_6", "aboutmaster_6", "aboutport_6", "introminigame_6"):
        write_table(os.path.join(out, name + ".str"), read_texts(os.path.join(HERE, name + ".txt")))
    write_table(os.path.join(out, "minigame_6.str"), quiz_table(os.path.join(HERE, "quiz.txt")))
    with open(os.path.join(out, "endemol.png"), "wb") as f:
        f.write(png(128, 128, (96, 96, 96)))
    with open(os.path.join(out, "tick.png"), "wb") as f:
        f.write(png(8, 6, (0, 200, 0)))
    for track in (1, 3, 4, 5, 7, 8, 9, 11, 12):
        with open(os.path.join(out, str(track)), "wb") as f:
            f.write(MIDI)


if __name__ == "__main__":
    main(sys.argv[1])
