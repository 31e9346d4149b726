/**
 * Rotates and scales a block of ARGB pixels into a target pixel buffer, nearest neighbour: each
 * target pixel is mapped back to its source pixel. Angles are in tenths of a degree, clockwise on
 * the screen; scales are in percent, a negative scale mirrors.
 */
class ImageRotator {
    private int[] target;
    private int targetWidth;
    private int targetHeight;
    private int[] source;
    private int sourceX;
    private int sourceY;
    private int sourceWidth;
    private int sourceHeight;
    private int sourceScan;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int width;
    private int height;

    /**
     * The size of a w by h block once scaled and rotated; read it with getWidth and getHeight.
     */
    public void measure( int w, int h, int scaleX, int scaleY, int rot ) {
        // The angle is in tenths of a degree: 900 gives a quarter turn.
        double angle = rot * Math.PI / 1800D;
        // Absolute values let one formula cover the box in every quadrant.
        double cos = Math.abs( Math.cos( angle ) );
        double sin = Math.abs( Math.sin( angle ) );
        // A mirrored size is as large as an unmirrored one.
        double sw = w * Math.abs( scaleX ) / 100D;
        double sh = h * Math.abs( scaleY ) / 100D;
        // rounded to a millionth first, so that 90 degrees gives no extra pixel
        width = (int) Math.ceil( Math.floor( (sw * cos + sh * sin) * 1e6D + 0.5D ) / 1e6D );
        height = (int) Math.ceil( Math.floor( (sw * sin + sh * cos) * 1e6D + 0.5D ) / 1e6D );
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void setTarget( int[] pixels, int w, int h ) {
        target = pixels;
        targetWidth = w;
        targetHeight = h;
    }

    /**
     * The w by h block at x, y of pixels, whose rows are scan entries apart.
     */
    public void setSource( int[] pixels, int x, int y, int w, int h, int scan ) {
        source = pixels;
        sourceX = x;
        sourceY = y;
        sourceWidth = w;
        sourceHeight = h;
        sourceScan = scan;
    }

    public void setClip( int x, int y, int w, int h ) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }

    /**
     * Draws the source so that its pixel (cx, cy) lands on (dx, dy) of the target, inside the clip.
     * Flip bit 1 mirrors the source across and bit 2 upside down, as a sprite frame's flip; 0
     * draws it as it is. Fully transparent source pixels leave the target unchanged.
     */
    public void render( int cx, int cy, int scaleX, int scaleY, int rot, int dx, int dy, int flip ) {
        // A zero scale leaves nothing to draw and would divide by zero below.
        if ( scaleX == 0 || scaleY == 0 )
            return;
        double angle = rot * Math.PI / 1800D;
        double cos = Math.cos( angle );
        double sin = Math.sin( angle );
        // the target box that the four source corners reach
        double minX = 0, maxX = 0, minY = 0, maxY = 0;
        for ( int corner = 0; corner < 4; corner++ ) {
            // Corners are taken relative to the anchor. A negative scale swaps the sides, which
            // the min and max tests absorb.
            double u = ((corner & 1) == 0 ? -cx : sourceWidth - cx) * scaleX / 100D;
            double v = ((corner & 2) == 0 ? -cy : sourceHeight - cy) * scaleY / 100D;
            // With y pointing down, a positive angle turns clockwise on the screen.
            double x = u * cos - v * sin;
            double y = u * sin + v * cos;
            if ( corner == 0 || x < minX ) minX = x;
            if ( corner == 0 || x > maxX ) maxX = x;
            if ( corner == 0 || y < minY ) minY = y;
            if ( corner == 0 || y > maxY ) maxY = y;
        }
        // The box is kept inside both the clip and the target. Floor and ceil keep partly covered
        // pixels in.
        int left = Math.max( Math.max( clipX, 0 ), dx + (int) Math.floor( minX ) );
        int top = Math.max( Math.max( clipY, 0 ), dy + (int) Math.floor( minY ) );
        int right = Math.min( Math.min( clipX + clipWidth, targetWidth ), dx + (int) Math.ceil( maxX ) );
        int bottom = Math.min( Math.min( clipY + clipHeight, targetHeight ), dy + (int) Math.ceil( maxY ) );
        for ( int ty = top; ty < bottom; ty++ ) {
            // Each target pixel is sampled at its centre.
            double y = ty + 0.5D - dy;
            for ( int tx = left; tx < right; tx++ ) {
                double x = tx + 0.5D - dx;
                // This is the inverse rotation, then the inverse scale. Floor, not a cast, sends
                // -0.5 to -1, so the pixel is skipped instead of repeating column 0.
                int sx = (int) Math.floor( (x * cos + y * sin) * 100D / scaleX + cx );
                int sy = (int) Math.floor( (y * cos - x * sin) * 100D / scaleY + cy );
                if ( sx < 0 || sy < 0 || sx >= sourceWidth || sy >= sourceHeight )
                    continue;
                // Flips mirror within the source block after mapping, not about the anchor.
                if ( (flip & 1) != 0 )
                    sx = sourceWidth - 1 - sx;
                if ( (flip & 2) != 0 )
                    sy = sourceHeight - 1 - sy;
                int pixel = source[(sourceY + sy) * sourceScan + sourceX + sx];
                // Only alpha 0 is skipped. Partly transparent pixels are copied unblended.
                if ( (pixel >>> 24) != 0 )
                    target[ty * targetWidth + tx] = pixel;
            }
        }
    }
}
