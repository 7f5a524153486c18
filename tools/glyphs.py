"""The glyphs of DejaVu Sans Bold at 10 px that the placeholder art of both games is drawn with."""
import base64, zlib

# DejaVu Sans Bold 10 px glyphs, per glyph its width then one 16-bit column mask each (zlib)
CHARSET = ''.join(chr(c) for c in range(33, 127)) + \
    '\xc0\xc1\xc2\xc4\xc7\xc8\xc9\xca\xcb\xcc\xcd\xce\xcf\xd1\xd2\xd3\xd4\xd6\xd9\xda\xdb\xdc\xdf' \
    '\xe0\xe1\xe2\xe4\xe7\xe8\xe9\xea\xeb\xec\xed\xee\xef\xf1\xf2\xf3\xf4\xf6\xf9\xfa\xfb\xfc\xa1\xbf\xab\xbb\xb0'
GLYPHS = 'eNptVa9z20oQ3tuVI9mZFwd6HhIIMDQMDHTzV6isMKDAUFNkGFhoEGAY6M4U6LHAwsIDAQIBnqBLxqDf7t1ZTuflJj59++v2dr+V\
RkQrWQnhb0R0TfG/ImppI3vasnc7qqkkavgXh/IX3zuiCdGClrTkR3dDj27JN9y6MZzcXlb8xGtpXSsdSwyHyHt3KIvCHoviUO4R\
ZHRPDQXX0L2ed2MrSNxhiTPhXmSNSiRKilbu4FJq1CAVVxxk7wDjYxBi4ghlLU+84kWES1tBHtW4ow1OVvNWQ13zNc+xeulU63GT\
CJ8sMrzX0rsVzdT40e1EQ+1iqDsOvMYKbq95NtLEzJtSHyo9q0PEGuuSTbA5WSa4ZNV6p5ZEZyr7gr5o9VBsL4uz3//MJ7r68hJN\
QbGJO1x7RzuUoRO7sd7m5IoempkVCL9RG8HeeT0jmy85A22qppM9l/wkv7NvblEQobRVYRrKdLBHWdQnxdImEI8jWFgJFjGFKJqh\
+61LgtzIYytVvqY1BdJWD/qzAO5UJ3p3F6++APGWlu/31LB0mC6Y5YQg1OJVtELQVloctwI6J3Q2UCedrKDSPUBSKW20Xje5lBWk\
CzQELTG9nmUs+wICzRj8PpSR6kWF3FuhInH+YGlhmNRRg9Q2GlVeaqYGRn2qZSMb3rBHJoAHOUjNtUKHAnfOG6z16hmoTYLmyR2P\
alThIFd0RVFzXk/qiZ/6MsdEFnoEOvoiL9rRl+lLVrbwaBBaIjwnu3d08UfXkv6GOSGfZmnqpyfwqIV4NPjiVh45I3PZOMs7SLqg\
h4f2Tk31TQSBvgs83h1jg2ijB2fxK40VjxucFZNXSL5qp2pT6wtIS+u5UY0S+lD+jP3CLaep+tqxn+iY6u1lqA+t7UQ2e//J68ns\
pXF8dT/+T/SDXj+K1PE1D22atUl1MRObnTe5PR3KW/6Uwbt8ArjNYMlqKI7e40y+w7VgesPGhAf1ZkrT8i99pm/ubZi3MU/SvB0H\
bMLjU4HCMb+fCtQmWQQE4+NMpSFjdh8FAoF8tCBmE9iYH6Sgr6DudzHSP8h2IL02assPA9zKA2A/wA1vTZtHYlJfpJF4joEwA4ly\
FijDPgYaoAUCRDY9WIRi9vIsGOFnbJXOspLPxt1Lj4GaQ5PI/owvxQd2z/lqgDAG7AeopD5+ZRB8ILbyvOJigD3aWXA/QK22QrC4\
mTbGVlydLgDOtdFWB+W+fnjO9FMUYfq6z+1z/AeXjrRI'

def glyphs():
    raw, p, g = zlib.decompress(base64.b64decode(GLYPHS)), 0, []
    for c in CHARSET:
        n = raw[p]; g.append([raw[p + 1 + 2 * i] | raw[p + 2 + 2 * i] << 8 for i in range(n)]); p += 1 + 2 * n
    return g

def write(px, text, x, y, w, ink):
    """text centred in the w columns of px (rows of pixels) from x, glyph row 0 at row y; returns px."""
    cols = [m for c in text for m in GLYPH[c]]
    x0 = x + (w - len(cols)) // 2
    for i, m in enumerate(cols):
        for j in range(13):
            if m >> j & 1:
                px[y + j][x0 + i] = ink
    return px

GLYPH = dict(zip(CHARSET, glyphs()))
