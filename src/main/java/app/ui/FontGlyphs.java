package app.ui;

import javax.microedition.lcdui.Image;

/**
 * One bitmap font, filled by MainCanvas.loadFont: the glyph image, the character ranges as
 * triples (first, end, glyph offset), the line height, one width per glyph and each glyph's
 * position in the image.
 */
final class FontGlyphs {
    Image image;
    short[] ranges;
    int lineHeight;
    byte[] widths;
    int[] xOffsets;
    int[] yOffsets;
}
