/*
 * Keeps a Graphics target, a drawing origin with an anchor, and the last colour set, and declares
 * a set of drawing calls. Every drawing method here has an empty body, so on a plain BaseCanvas
 * they draw nothing. Only setColor and setOrigin change state, and they just store their arguments
 * in fields without touching the Graphics.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class BaseCanvas {
    protected Graphics graphics;

    /**
     * Stored exactly as setOrigin receives them; nothing in this class offsets coordinates by
     * them.
     */
    protected int originX, originY, anchor;

    // the colour of the last setColor, read by GfxPainter's pattern fill
    protected int red, green, blue;

    public static int depth = 0;

    /**
     * Leaves graphics null.
     */
    public BaseCanvas() {
    }

    public BaseCanvas( Graphics graphics ) {
        this.graphics = graphics;
    }

    public void fillRect( int x, int y, int width, int height ) {
    }

    public void setClip( int x, int y, int width, int height ) {
    }

    /**
     * Only records the components, with no range check, so values outside 0 to 255 are kept as
     * passed.
     */
    public void setColor( int r, int g, int b ) {
        red = r;
        green = g;
        blue = b;
    }

    public void drawRect( int x, int y, int width, int height ) {
    }

    public void drawEllipse( int x, int y, int width, int height ) {
    }

    public void fillEllipse( int x, int y, int width, int height ) {
    }

    public void fillPatternRect( int x, int y, int width, int height, int alpha ) {
    }

    public void setOrigin( int x, int y, int a ) {
        originX = x;
        originY = y;
        anchor = a;
    }

    public void drawLine( int x1, int y1, int x2, int y2 ) {
    }

    public void drawCircle( int x, int y, int width, int height ) {
    }

    public void fillArc( int x, int y, int radius, int startAngle, int arcAngle ) {
    }

    public void drawArc( int x, int y, int width, int height ) {
    }

    public void drawString( int x, int y, int align, int justify ) {
    }

    public void drawRoundRect( int x, int y, int width, int height ) {
    }

    public void drawImage( Image img, int x, int y, int flip, boolean blend ) {
    }

    public void drawRegion( Image image, int x, int y, int srcX, int srcY, int srcW, int srcH, int rot, int scaleX, int scaleY, int rx, int ry, int flip ) {
    }

    public void drawChars( Font font, char[] chars, int offset, int length, int x, int y ) {
    }
}
