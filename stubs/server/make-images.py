# Writes the PNG data files of the stub web server (pixel.png is exactly 128 bytes).
# Usage: python3 stubs/server/make-images.py stubs/server/data
import struct, zlib, sys
def chunk(t, d):
    return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
def png(w, h, pixel_fn, text=None, total=None):
    raw = b"".join(b"\x00" + b"".join(bytes(pixel_fn(x, y)) for x in range(w)) for y in range(h))
    ihdr = struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0)
    parts = [b"\x89PNG\r\n\x1a\n", chunk(b"IHDR", ihdr), chunk(b"IDAT", zlib.compress(raw, 9))]
    end = chunk(b"IEND", b"")
    if total is not None:
        base = sum(len(p) for p in parts) + len(end)
        pad = total - base - 12 - len(b"Comment\x00")
        assert pad >= 0, pad
        parts.append(chunk(b"tEXt", b"Comment\x00" + (b"presto up check pixel" + b"." * 200)[:pad]))
    elif text:
        parts.append(chunk(b"tEXt", b"Comment\x00" + text.encode()))
    data = b"".join(parts) + end
    if total is not None:
        assert len(data) == total, len(data)
    return data
D = sys.argv[1]
open(D + "/www/images/pixel.png", "wb").write(png(1, 1, lambda x, y: (255, 255, 255), total=128))
open(D + "/www/images/logo.png", "wb").write(png(16, 16, lambda x, y: (30, 90 + 8 * x, 160 + 5 * y), text="presto logo"))
open(D + "/www/images/bg.png", "wb").write(png(8, 8, lambda x, y: (240, 240, 230 + (x + y) % 2 * 10), text="scaffold background"))
open(D + "/www/images/survey-header.png", "wb").write(png(12, 4, lambda x, y: (200, 40 + 10 * x, 40), text="survey 5 header"))
open(D + "/media/m4101.png", "wb").write(png(10, 10, lambda x, y: (10 * x, 10 * y, 120), text="media m4101: Downtown Store front"))
open(D + "/media/m4102.png", "wb").write(png(10, 10, lambda x, y: (120, 10 * x, 10 * y), text="media m4102: Old Port Kiosk"))
open(D + "/media/m4103.png", "wb").write(png(10, 10, lambda x, y: (10 * y, 120, 10 * x), text="media m4103: Tienda Centro"))
