#!/usr/bin/env python3
# Input tools/text/<lang>.txt (UTF-8): one line per string, "NNN<TAB>text", text verbatim to the end of the line (keep trailing spaces); "\" breaks a line, "}" right-aligns.
"""Writes src/main/resources/huffman_data_<lang>.dat and text_global_<lang>.dat (docs: TEXT.md)."""
import heapq
import os
import sys

LANGS = ["eng", "spa", "fra", "ger", "czh", "ita", "por"]
E = 162
NAMES = range(147, 162)  # default high-score names: ASCII letters, at most 8
ROOT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..")
FONT = set(map(chr, range(32, 127))) | set(
    "¡¿©«»°·ÁÉÍÓÚáéíóúÀÈÌÒÙàèìòùÂÊÎÔÛâêîôûÃÕãõÄËÏÖÜäëïöüßÇçÑñŒœČčĎďĚěŇňŘřŠšŤťŮůÝýŽž")


class BitWriter:
    def __init__(self):
        self.bits = []

    def put(self, value, width):
        assert 0 <= value < 1 << width, (value, width)
        self.bits += [(value >> i) & 1 for i in range(width - 1, -1, -1)]

    def data(self):
        bits = self.bits + [0] * (-len(self.bits) % 8)
        out = bytes(int("".join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))
        return out + b"\0"  # BitReader reads one byte past a field ending on a byte boundary


def read_strings(path):
    strings = [""] * E
    with open(path, encoding="utf-8") as f:
        for line in f:
            line = line.rstrip("\n").rstrip("\r")
            if line:
                index, _, text = line.partition("\t")
                i = int(index)
                bad = set(text) - FONT
                if not 0 <= i < E or bad or (i in NAMES and not (text.isalpha() and text.isascii() and len(text) <= 8)):
                    sys.exit("%s: bad string %d %r %s" % (path, i, text, "".join(sorted(bad))))
                strings[i] = text
    return strings


def size(node):  # nodes in a subtree; a leaf is an int (character code), an inner node a pair
    return 1 if isinstance(node, int) else 1 + size(node[0]) + size(node[1])


def build(strings):
    freq = {0: len(strings)}  # every string ends with code 0
    for c in "".join(strings):
        freq[ord(c)] = freq.get(ord(c), 0) + 1
    heap = [(n, c, c) for c, n in sorted(freq.items())]
    heapq.heapify(heap)
    order = 1 << 20
    while len(heap) > 1:
        n0, _, a = heapq.heappop(heap)
        n1, _, b = heapq.heappop(heap)
        order += 1
        heapq.heappush(heap, (n0 + n1, order, (a, b)))
    return heap[0][2]


def write_tree(out, node, w, codes, prefix=""):
    if isinstance(node, int):
        out.put(1, 1)
        out.put(node, w)
        codes[node] = prefix
    else:
        out.put(0, 1)
        out.put(size(node[0]), w)
        write_tree(out, node[0], w, codes, prefix + "0")
        write_tree(out, node[1], w, codes, prefix + "1")


def inner_counts(node):
    return [] if isinstance(node, int) else [size(node[0])] + inner_counts(node[0]) + inner_counts(node[1])


def make(lang):
    strings = read_strings(os.path.join(ROOT, "tools", "text", lang + ".txt"))
    tree = build(strings)
    w = max(max(ord(c) for c in "".join(strings)), max(inner_counts(tree))).bit_length()
    huff, codes = BitWriter(), {}
    huff.put(w, 10)
    write_tree(huff, tree, w, codes)
    bits = ["".join(codes[ord(c)] for c in s) + codes[0] for s in strings]
    ob = max(len(b) for b in bits).bit_length()
    lb = max(1, max(len(s) for s in strings).bit_length())
    text = BitWriter()
    for value in (E, ob, lb):
        text.put(value, 16)
    for s, b in zip(strings, bits):
        text.put(len(s), lb)
        text.put(len(b), ob)
    for b in bits:
        text.bits += [int(x) for x in b]
    res = os.path.join(ROOT, "src", "main", "resources")
    os.makedirs(res, exist_ok=True)
    for name, out in (("huffman_data_", huff), ("text_global_", text)):
        with open(os.path.join(res, name + lang + ".dat"), "wb") as f:
            f.write(out.data())
    print(lang, "W=%d OB=%d LB=%d" % (w, ob, lb), len(huff.data()), len(text.data()))


if __name__ == "__main__":
    for lang in sys.argv[1:] or LANGS:
        make(lang)
