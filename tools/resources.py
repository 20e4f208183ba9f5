#!/usr/bin/env python3
"""Writes the game's resource file from its readable source.

Usage: resources.py SOURCE TARGET

The source is a list of sections. "section ID" starts one; each line after it is "INDEX OBJECT".
An object is written as its keyword and its values (listed at the top of the source); a line
starting with "#" is a comment; "sounds ID..." writes a silent placeholder ID.wav beside it. The binary holds two header ints (where the sections start and where the file
ends), then the index (two sizes, a 16-bit count, an int offset per section), then the sections.
"""
import os
import re
import struct
import sys

TOKEN = re.compile(r'"(?:[^"\\]|\\.)*"|[^\s]+')
RECT = 'x y w h tag group visible'.split()


class Reader:
    def __init__(self, tokens):
        self.tokens = tokens
        self.pos = 0

    def next(self):
        self.pos += 1
        return self.tokens[self.pos - 1]

    def num(self):
        return int(self.next(), 0)


def u8(v):
    return struct.pack('>B', v & 0xff)


def u16(v):
    return struct.pack('>H', v & 0xffff)


def i32(v):
    return struct.pack('>i', v)


def rect(r):
    out = b''.join(u16(r.num()) for _ in range(4))
    return out + u8(r.num()) + u8(r.num()) + u8(r.num())


def listed(r, end=';'):
    values = []
    while r.tokens[r.pos] != end:
        values.append(r.num())
    r.pos += 1
    return values


def children(r):
    assert r.next() == '['
    items = []
    while r.tokens[r.pos] != ']':
        items.append(obj(r))
    r.pos += 1
    return u16(len(items)) + b''.join(items)


def obj(r):
    word = r.next()
    if word == 'null':
        return u8(0)
    if word == 'text':
        data = bytes(r.next()[1:-1].encode('latin-1').decode('unicode_escape'), 'latin-1')
        return u8(1) + u16(len(data)) + data
    if word == 'ints':
        values = listed(r)
        return u8(2) + u16(len(values)) + b''.join(i32(v) for v in values)
    if word == 'shorts':
        values = listed(r)
        return u8(3) + u16(len(values)) + b''.join(u16(v) for v in values)
    if word == 'cells':
        return u8(4) + u8(r.num()) + i32(r.num())
    if word == 'picture':
        return u8(5) + u16(r.num()) + u16(r.num())
    if word == 'sheet':
        return u8(6) + obj(r) + obj(r)
    if word == 'ticker':
        return u8(7) + i32(r.num())
    if word == 'actor':
        return u8(8) + u8(r.num()) + obj(r)
    if word == 'sprite':
        return u8(9) + b''.join(u16(r.num()) for _ in range(4)) + u8(r.num()) + u8(r.num()) + u8(r.num())
    if word == 'ref':
        return u8(21) + u16(r.num())
    if word in ('box', 'layout'):
        kind = r.num() if word == 'box' else 10
        head = rect(r) + u16(r.num()) + u16(r.num()) + u8(r.num()) + u8(r.num())
        return u8(10 + kind) + head + children(r)
    if word == 'label':
        head = rect(r)
        return u8(16) + head + obj(r) + obj(r) + u8(r.num()) + u16(0) + u8(r.num())
    if word == 'image':
        head = rect(r)
        body = obj(r)
        return u8(18) + head + body + u8(r.num()) + head[-1:] + u8(0) + u8(0) + u16(0)
    if word == 'frames':
        kind = r.num()
        return u8(10 + kind) + rect(r) + obj(r) + u8(r.num())
    raise SystemExit('unknown object: ' + word)


def silent(path):
    """A silent placeholder sound: a tenth of a second of 8 kHz, 8-bit mono."""
    samples = b'\x80' * 800
    with open(path, 'wb') as out:
        out.write(b'RIFF' + struct.pack('<I', 36 + len(samples)) + b'WAVEfmt '
                  + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
                  + b'data' + struct.pack('<I', len(samples)) + samples)


def main(source, target):
    sections = {}
    current = None
    for line in open(source, encoding='utf-8'):
        tokens = TOKEN.findall(line)
        if not tokens or tokens[0].startswith('#'):
            continue
        if tokens[0] == 'sounds':
            for name in tokens[1:]:
                silent(os.path.join(os.path.dirname(target), name + '.wav'))
            continue
        if tokens[0] == 'section':
            current = sections.setdefault(int(tokens[1]), [])
            continue
        r = Reader(tokens)
        index = r.num()
        current.append(u16(index) + obj(r))
        current.append(index)
    count = max(sections) + 1
    index_size = 4 + 4 + 2 + 4 * count
    body = b''
    offsets = []
    for section in range(count):
        entries = sections.get(section, [])
        data, indices = entries[0::2], entries[1::2]
        offsets.append(index_size + len(body))
        body += u16(max(indices) + 1 if indices else 0) + u16(len(data)) + b''.join(data)
    index = i32(index_size) + i32(len(body)) + u16(count) + b''.join(i32(o) for o in offsets)
    with open(target, 'wb') as out:
        out.write(i32(8) + i32(8 + len(index) + len(body)) + index + body)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
