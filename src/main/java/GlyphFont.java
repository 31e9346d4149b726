import javax.microedition.lcdui.Font;

/**
 * The engine's text font: a system font in one colour, drawn glyph by glyph with one pixel of
 * spacing after each glyph. Text comes in the engine's one-byte encoding (GameEngine.encodeText).
 */
class GlyphFont {
    private Font font;
    private int red, green, blue;
    // the glyphs' centre line, on which drawMarkupText centres each line
    public int baseline;
    // set by command 21
    public short offsetX;
    public short offsetY;

    public GlyphFont( Font font, int color ) {
        this.font = font;
        // Unpacks 0xRRGGBB; for example, 0x336699 gives 51, 102 and 153.
        red = color >> 16 & 0xff;
        green = color >> 8 & 0xff;
        blue = color & 0xff;
        // A font 13 pixels high gives a baseline of 6.
        baseline = font.getHeight() >> 1;
    }

    /**
     * The system font in the current text style: GameEngine.textStyle holds Font style bits.
     */
    private Font styled() {
        if ( GameEngine.textStyle == 0 )
            return font;
        // Only the low three bits, bold, italic and underlined in Font, are added to the font's
        // own style.
        return Font.getFont( font.getFace(), font.getStyle() | GameEngine.textStyle & 7, font.getSize() );
    }

    private static char decode( int c ) {
        // Each byte is decoded on its own through the engine's text decoding.
        return GameEngine.decodeText( String.valueOf( (char) c ) ).charAt( 0 );
    }

    public int getHeight() {
        return font.getHeight();
    }

    public int spacing( int c ) {
        return 1;
    }

    public int charWidth( int c ) {
        return styled().charWidth( decode( c ) ) + spacing( c );
    }

    /**
     * A len of -1 measures to the end of the bytes.
     */
    public int stringWidth( byte[] text, int off, int len ) {
        if ( len == -1 )
            len = text.length - off;
        int width = 0;
        for ( int i = 0; i < len; i++ )
            width += charWidth( text[off + i] & 0xff );
        return width;
    }

    /**
     * Draws the glyphs with their top left at x, y, clipped to the command clip rect, and returns
     * the x after the text. With fixed, every glyph takes the width of '0', as number fields are
     * measured.
     */
    public int drawChars( BaseCanvas canvas, byte[] text, int off, int len, int x, int y, boolean fixed ) {
        if ( len <= 0 )
            return x;
        // With fixed, the width is len times the width of code '0', spacing included.
        int width = fixed ? len * charWidth( '0' ) : stringWidth( text, off, len );
        // The offset moves only the drawing. The returned x ignores it.
        int gx = x + offsetX;
        // When nothing is visible, no glyph is drawn, but x still advances by the full width, so
        // the layout does not change.
        if ( SpriteSet.clipToViewport( canvas, gx, y + offsetY, width, getHeight() ) ) {
            Font f = styled();
            // A single one-char buffer is reused for every glyph.
            char[] glyph = new char[1];
            canvas.setColor( red, green, blue );
            for ( int i = 0; i < len; i++ ) {
                int c = text[off + i] & 0xff;
                glyph[0] = decode( c );
                canvas.drawChars( f, glyph, 0, 1, gx, y + offsetY );
                gx += fixed ? charWidth( '0' ) : charWidth( c );
            }
        }
        return x + width;
    }
}
