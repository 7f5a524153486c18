package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
 private short[] glyphX;
 private short[] glyphY;
 private int glyphCount;
 private byte[] glyphWidths;
 public String charset;
 private short letterSpacing;
 public boolean loaded;
 public int imageIndex;
 private static StringBuffer[] substitutions;
 public int cursorWidth, cursorHeight;
 public static StringBuffer scratch = new StringBuffer();
 public static int maxVisibleLines = 1;
 public int lineHeight;
 public int alignment = 4;
 public int savedAlignment;
 public String[] texts;
 public int charsetText = -1;
 public boolean[] textHasSubstitutions;
 private static int[] wrapScratch = new int[5];
 private static int[] rangeResult = new int[2];
 private static int[] probeResult = new int[6];
 private static int[] defaultRanges = new int[401];
 private static int[] lineOffsets;

 public final void restoreAlignment() {
  this.alignment = this.savedAlignment;
 }

 public final void setAlignment(final int alignment) {
  this.savedAlignment = this.alignment;
  this.alignment = alignment;
 }

 public final int[] wrap(final boolean reuse, final StringBuffer text, final int maxWidth, final int maxLines, final int startPos) {
  return this.layoutLines(reuse, text, maxWidth, maxLines, Integer.MAX_VALUE, startPos);
 }

 public final int measureWidth(final StringBuffer str) {
  final int[] result = new int[6];
  this.breakLine(result, 0, str, 0);
  return result[3];
 }

 public static void setSubstitution(final int index, final String value) {
  substitutions[index].setLength(0);
  substitutions[index].append(value);
 }

 public static void setSubstitution(final int index, final int value) {
  substitutions[index].setLength(0);
  substitutions[index].append(value);
 }

 public static void setSubstitution(final int index, final long value) {
  substitutions[index].setLength(0);
  substitutions[index].append(value);
 }

 public static void initSubstitutions() {
  substitutions = new StringBuffer[10];
  for (int i = 0; i < 10; ++i) {
   substitutions[i] = new StringBuffer();
  }
  lineOffsets = new int[400];
 }

 public final void drawText(final Graphics g, final int dstX, final int dstY, final int textIndex) {
  this.drawText(g, dstX, dstY, MahjongCanvas.screenWidth - ((this.alignment & 0x1) == 0x0 ? dstX : 0), textIndex, 0);
 }

 public final void drawText(final Graphics g, final int dstX, final int dstY, final StringBuffer text) {
  this.drawLines(g, dstX, dstY, MahjongCanvas.screenWidth - ((this.alignment & 0x1) == 0x0 ? dstX : 0), text, 0);
 }

 public final int charWidth(final char c) {
  if (!this.loaded) {
   return 0;
  }
  return this.glyphWidths[this.charset.indexOf(c)] + this.letterSpacing;
 }

 public final String getText(final int textIndex) {
  if (!this.loaded) {
   return null;
  }
  BitmapFont.scratch.setLength(0);
  BitmapFont.scratch.append(this.texts[textIndex]);
  applySubstitutions(BitmapFont.scratch);
  return BitmapFont.scratch.toString();
 }

 public final int textWidth(final int textIndex) {
  if (!this.loaded) {
   return 0;
  }
  BitmapFont.scratch.setLength(0);
  BitmapFont.scratch.append(this.texts[textIndex]);
  if (this.textHasSubstitutions[textIndex]) {
   applySubstitutions(BitmapFont.scratch);
  }
  return this.measureWidth(BitmapFont.scratch);
 }

 public final int[] wrapText(final boolean reuse, final int textIndex, final int maxWidth, final int maxLines, final int startIndex) {
  if (!this.loaded) {
   return null;
  }
  BitmapFont.scratch.setLength(0);
  BitmapFont.scratch.append(this.texts[textIndex]);
  if (this.textHasSubstitutions[textIndex]) {
   applySubstitutions(BitmapFont.scratch);
  }
  return this.layoutLines(reuse, BitmapFont.scratch, maxWidth, maxLines, Integer.MAX_VALUE, startIndex);
 }

 public final void drawText(final Graphics g, final int dstX, final int dstY, final int maxWidth, final int textIndex, final int firstLine) {
  if (!this.loaded) {
   return;
  }
  BitmapFont.scratch.setLength(0);
  BitmapFont.scratch.append(this.texts[textIndex]);
  if (this.textHasSubstitutions[textIndex]) {
   applySubstitutions(BitmapFont.scratch);
  }
  this.drawLines(g, dstX, dstY, maxWidth, BitmapFont.scratch, firstLine);
 }

 // Replaces each \u0001 + index pair with the matching substitution text; \u0002 skips two following chars
 private static boolean applySubstitutions(final StringBuffer str) {
  boolean hasSub = false;
  for (int i = 0; i < str.length(); ++i) {
   final char ch = str.charAt(i);
   if (ch == '\u0002') {
    ++i;
    ++i;
   }
   if (ch == '\u0001') {
    final int next = i + 1;
    if (next >= str.length()) {
     str.deleteCharAt(i);
     break;
    }
    final char c = str.charAt(next);
    str.delete(i, next + 1);
    if (c < 10) {
     for (int j = substitutions[c].length() - 1; j >= 0; --j) {
      str.insert(i, substitutions[c].charAt(j));
     }
     i += substitutions[c].length();
    }
    // The loop's own step must not pass over the character after the marker.
    --i;
    hasSub = true;
   }
  }
  return hasSub;
 }

 public final void loadTexts(final String filename) {
  // Index of the text holding the font's character set
  final int id = filename.equals("/loading.utf8") ? 1 : 124;
  InputStream utf8Stream = null;
  DataInputStream utf8Source = null;
  this.texts = null;
  try {
   if ((utf8Stream = this.getClass().getResourceAsStream(filename)) != null) {
    final DataInputStream din = new DataInputStream(utf8Stream);
    utf8Source = din;
    final int count = din.readShort();
    this.texts = new String[count];
    this.textHasSubstitutions = new boolean[count];
    for (int i = 0; i < count; ++i) {
     this.texts[i] = din.readUTF();
     BitmapFont.scratch.setLength(0);
     BitmapFont.scratch.append(this.texts[i]);
     this.textHasSubstitutions[i] = applySubstitutions(BitmapFont.scratch);
    }
    this.charsetText = id;
    BitmapFont.scratch.setLength(0);
    BitmapFont.scratch.append(this.texts[this.charsetText]);
    BitmapFont.scratch.append(' ');
    BitmapFont.scratch.append('\u00a0');
    BitmapFont.scratch.append('\n');
    this.charset = BitmapFont.scratch.toString();
   }
  }
  catch (IOException e) {}
  finally {
   for (int r = 0; r < 2; ++r) {
    try {
     switch (r) {
      case 0: {
       if (utf8Stream != null) {
        utf8Stream.close();
        utf8Stream = null;
        break;
       }
       break;
      }
      case 1: {
       if (utf8Source != null) {
        utf8Source.close();
        utf8Source = null;
        break;
       }
       break;
      }
     }
    }
    catch (final IOException ex) {}
   }
  }
  this.loaded = true;
 }

 public BitmapFont(int id, String path) {
  InputStream is = null;
  this.savedAlignment = 4;
  DataInputStream bmpFont = null;
  try {
   this.imageIndex = id;
   ImageCache.ensureLoaded(imageIndex);
   int imageWidth = ImageCache.images[imageIndex].getWidth();
   is = this.getClass().getResourceAsStream(path);
   if (is == null) {
    throw new IOException();
   }
   bmpFont = new DataInputStream(is);
   bmpFont.readByte();
   this.glyphCount = (bmpFont.readByte() & 0xFF);
   this.lineHeight = (bmpFont.readByte() & 0xFF);
   this.cursorWidth = bmpFont.readByte();
   this.cursorHeight = bmpFont.readByte();
   this.letterSpacing = (short) bmpFont.readByte();
   this.glyphCount += 5;
   this.glyphX = new short[this.glyphCount];
   this.glyphY = new short[this.glyphCount];
   this.glyphWidths = new byte[this.glyphCount];
   int glyph;
   for (glyph = 0; glyph < this.glyphCount - 5; ++glyph) {
    this.glyphWidths[glyph] = bmpFont.readByte();
    this.glyphX[glyph] = bmpFont.readShort();
    while (this.glyphX[glyph] >= imageWidth) {
     this.glyphX[glyph] -= (short) imageWidth;
     this.glyphY[glyph] += (short) this.lineHeight;
    }
   }
   bmpFont = null;
   for (int i = 0; i < 5; ++i) {
    this.glyphWidths[glyph + i] = 0;
    this.glyphX[glyph + i] = -1;
    this.glyphY[glyph + i] = -1;
   }
   this.glyphWidths[glyph++] = (byte) this.cursorWidth;
   this.glyphWidths[glyph++] = (byte) this.cursorHeight;
  }
  catch (IOException e) {}
  finally {
   for (int j = 0; j < 2; ++j) {
    try {
     switch (j) {
      case 0:
       if (is != null) {
        is.close();
        is = null;
        break;
       }
       break;
      case 1:
       if (bmpFont != null) {
        bmpFont.close();
        bmpFont = null;
        break;
       }
       break;
     }
    }
    catch (IOException ex) {}
   }
  }
 }

 public final void drawLines(final Graphics g, final int dstX, int dstY, final int maxWidth, final StringBuffer text, final int firstLine) {
  final int[] ranges = this.layoutLines(false, text, maxWidth, 1, Integer.MAX_VALUE, firstLine);
  final Image src = ImageCache.images[this.imageIndex];
  for (int i = 0, lineCount = ranges[0]; i < lineCount && i < BitmapFont.maxVisibleLines; ++i) {
   final int start = ranges[1 + (i << 1) + 0];
   int dX, end;
   if (i + 1 < lineCount) {
    end = ranges[1 + (i + 1 << 1) + 0];
   }
   else {
    end = text.length();
   }
   if ((this.alignment & 0x1) == 0x0) {
    if ((this.alignment & 0x8) != 0x0) {
     dX = dstX - ranges[1 + (i << 1) + 1];
    }
    else {
     dX = dstX;
    }
   }
   else {
    dX = dstX - (ranges[1 + (i << 1) + 1] >> 1);
   }
   for (int j = start; j < end; ++j) {
    final char ch = text.charAt(j);
    if (ch == '\u0002') {
     j += 2;
    }
    else {
     final int glyph = this.charset.indexOf(ch);
     if (glyph >= 0) {
      if (this.glyphWidths[glyph] <= 0 || (this.glyphX[glyph] < 0 && this.glyphY[glyph] < 0)) {
       dX += this.glyphWidths[glyph] + this.letterSpacing;
      }
      else if ("\u00ad".indexOf(text.charAt(j)) < 0 || j == end - 1) {
       ImageCache.drawClipped(g, src, dX, dstY, this.glyphWidths[glyph], this.lineHeight, this.glyphX[glyph], this.glyphY[glyph]);
       dX += this.glyphWidths[glyph] + this.letterSpacing;
      }
     }
    }
   }
   dstY += this.lineHeight;
  }
 }

 private int[] layoutLines(final boolean reuse, final StringBuffer text, int maxWidth, final int targetLines, final int maxLines, final int startPos) {
  if (maxWidth <= 0) {
   maxWidth = Integer.MAX_VALUE;
  }
  int pos = startPos;
  int[] sliceResult = null;
  int linesAdded = 0;
  lineOffsets[0] = pos;
  int outIndex = 1;
  while (targetLines > 0 && linesAdded < maxLines) {
   final int lineMaxWidth = (maxWidth > 0) ? maxWidth : Integer.MAX_VALUE;
   final int linesPerAdvance = 1 * targetLines;
   int lineIndex = 0;
   int maxLineWidth = 0;
   while (true) {
    if (pos >= text.length()) {
     BitmapFont.rangeResult[0] = -1;
     BitmapFont.rangeResult[1] = maxLineWidth;
     sliceResult = BitmapFont.rangeResult;
     break;
    }
    if (text.charAt(pos) == '\n' && targetLines > 1 && lineIndex % targetLines == 0) {
     ++pos;
    }
    if (lineIndex >= linesPerAdvance) {
     BitmapFont.rangeResult[0] = pos;
     BitmapFont.rangeResult[1] = maxLineWidth;
     sliceResult = BitmapFont.rangeResult;
     break;
    }
    this.breakLine(BitmapFont.probeResult, lineMaxWidth, text, pos);
    if (lineIndex < linesPerAdvance || targetLines == 1) {
     if (BitmapFont.probeResult[3] > maxLineWidth) {
      maxLineWidth = BitmapFont.probeResult[3];
     }
     pos = BitmapFont.probeResult[2];
    }
    ++lineIndex;
   }
   pos = sliceResult[0];
   if (pos < 0) {
    break;
   }
   ++linesAdded;
   lineOffsets[outIndex++] = sliceResult[1];
   lineOffsets[outIndex++] = pos;
  }
  final int count = outIndex + 1;
  lineOffsets[outIndex] = sliceResult[1];
  // Copy results into a new array or the shared one
  final int[] wrapResult = reuse ? new int[count + 1] : BitmapFont.defaultRanges;
  wrapResult[0] = count >> 1;
  for (int i = 0; i < count; i++) {
   wrapResult[i + 1] = lineOffsets[i];
  }
  return wrapResult;
 }

 // Break types: 0 space, 1 breakable character, 2 break after character, 4 newline, 5 end of text
 private void breakLine(final int[] lineResult, int width, final StringBuffer text, int lineStart) {
  if (width <= 0) {
   width = Integer.MAX_VALUE;
  }
  int segmentCount = 0;
  lineResult[5] = this.lineHeight;
  int breakType = -1;
  int pos = lineStart;
  int lineWidth = 0;
  int trailingSpaceWidth = 0;
  int delimiterWidth = 0;
  int prevDelimiterWidth;
  int prevBreakType;
  int fittedWidth;
  while (true) {
   prevDelimiterWidth = delimiterWidth;
   prevBreakType = breakType;
   if (pos >= text.length() || pos < 0) {
    fittedWidth = lineWidth;
    break;
   }
   final int[] segment = BitmapFont.wrapScratch;
   boolean raiseHeight = false;
   final int fitWidth = (width > 0) ? width : Integer.MAX_VALUE;
   int end = pos;
   segment[4] = this.lineHeight;
   segment[3] = 0;
   int charsSeen = 0;
   int scanWidth = 0;
   // Scan one segment up to the next break character
   while (end < text.length()) {
    segment[2] = scanWidth;
    if (charsSeen > 0) {
     scanWidth += this.letterSpacing;
    }
    final char c = text.charAt(end);
    ++charsSeen;
    if (c == '\u0002') {
     end += 3;
     continue;
    }
    final int glyph = this.charset.indexOf(c);
    if (glyph < 0) {
     ++end;
     continue;
    }
    scanWidth += this.glyphWidths[glyph];
    if (c == '\n') {
     segment[3] = 4;
    }
    else if (" \u200b".indexOf(c) >= 0) {
     segment[3] = 0;
    }
    else if ("".indexOf(c) >= 0) {
     segment[3] = 1;
    }
    else if ("".indexOf(c) >= 0) {
     segment[3] = 2;
    }
    else {
     if (scanWidth <= fitWidth) {
      segment[3] = 1;
      ++end;
      continue;
     }
     if (scanWidth <= fitWidth) {
      ++end;
      continue;
     }
     if (end > pos) {
      --end;
      scanWidth -= this.glyphWidths[glyph];
      if (charsSeen > 0) {
       scanWidth -= this.letterSpacing;
      }
     }
     else {
      segment[3] = 1;
     }
    }
    break;
   }
   segment[0] = end;
   segment[1] = scanWidth;
   if (end == text.length()) {
    segment[3] = 5;
    segment[2] = scanWidth;
   }
   final int segEnd = segment[0];
   breakType = segment[3];
   ++segmentCount;
   if (segEnd == lineStart && breakType == 0) {
    // Skip a leading space
    ++lineStart;
    ++pos;
    delimiterWidth = prevDelimiterWidth;
    breakType = prevBreakType;
    continue;
   }
   final int segWidth = segment[1];
   final int widthBeforeDelim = segment[2];
   delimiterWidth = segWidth - widthBeforeDelim;
   fittedWidth = lineWidth + widthBeforeDelim;
   int widthWithDelim = lineWidth + segWidth;
   if (lineWidth > 0) {
    widthWithDelim += this.letterSpacing;
    fittedWidth += this.letterSpacing;
   }
   if (breakType == 4) {
    if (fittedWidth <= width) {
     if (segment[4] > lineResult[5]) {
      lineResult[5] = segment[4];
     }
     pos = segEnd + 1;
     lineWidth = fittedWidth;
    }
    trailingSpaceWidth = 0;
    fittedWidth = lineWidth;
    break;
   }
   if (breakType == 0) {
    if (widthWithDelim > width) {
     if (fittedWidth > width && segmentCount != 1) {
      fittedWidth = lineWidth;
      break;
     }
     trailingSpaceWidth = 0;
     pos = segEnd + 1;
     break;
    }
    raiseHeight = true;
    if (prevBreakType == 0 && segEnd == pos) {
     trailingSpaceWidth += delimiterWidth;
    }
    else {
     trailingSpaceWidth = delimiterWidth;
    }
    pos = segEnd + 1;
   }
   else if (breakType == 1) {
    if (widthWithDelim > width && segmentCount != 1) {
     fittedWidth = lineWidth;
     break;
    }
    raiseHeight = true;
    pos = segEnd + 1;
    trailingSpaceWidth = 0;
   }
   else if (breakType == 2) {
    if (widthWithDelim > width) {
     if (fittedWidth > width && segmentCount != 1) {
      fittedWidth = lineWidth;
      break;
     }
     pos = segEnd + 1;
     trailingSpaceWidth = 0;
     break;
    }
    trailingSpaceWidth = 0;
    pos = segEnd + 1;
    raiseHeight = true;
   }
   else if (breakType == 5) {
    if (fittedWidth > width && segmentCount != 1) {
     fittedWidth = lineWidth;
     break;
    }
    trailingSpaceWidth = 0;
    pos = segEnd;
    break;
   }
   else {
    widthWithDelim = lineWidth;
   }
   lineWidth = widthWithDelim;
   if (raiseHeight && segment[4] > lineResult[5]) {
    lineResult[5] = segment[4];
   }
  }
  if (prevBreakType == 0) {
   fittedWidth -= trailingSpaceWidth;
  }
  lineResult[4] = prevBreakType;
  lineResult[0] = lineStart;
  lineResult[2] = pos;
  switch (prevBreakType) {
   case 0:
   case 4: {
    lineResult[1] = pos;
    break;
   }
   default: {
    lineResult[1] = pos;
    break;
   }
  }
  lineResult[3] = fittedWidth;
  if (prevBreakType == 3) {
   lineResult[3] += prevDelimiterWidth;
  }
 }
}
