/*
 * Wraps a MIDP Graphics in drawing helpers for a canvas base class, and adds a static pipeline
 * that draws image regions rotated and scaled. drawRegion and renderRotated both copy a source
 * region into sourcePixels. They then have the shared ImageRotator measure it and render it into
 * the cleared rotatedPixels buffer. drawRegion draws the result on screen, while renderRotated
 * turns it into an Image and stores it in imageCache under a buildCacheKey key, which drawRegion
 * then draws directly. The buffers, the rotator, the pattern image and the cache are all static,
 * so every instance shares them, and reset drops them.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class GfxPainter extends BaseCanvas
{
    public GfxPainter()
    {
    }
    
    public GfxPainter(Graphics g)
    {
        super(g);
    }

    /**
     * getGraphics only works on a mutable Image; MIDP throws IllegalStateException for an
     * immutable one.
     */
    public GfxPainter(Image img)
    {
        super(img.getGraphics());
    }

    public void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    public void setColor(int r, int g, int b)
    {
        super.setColor(r, g, b);
        graphics.setColor(r, g, b);
    }

    public void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    // Fills the area with a tiled 30x30 image of the current colour at the given alpha percentage
    public void fillPatternRect(int x, int y, int w, int h, int alpha)
    {
        // The tile is rebuilt only when the alpha or the inherited red, green or blue fields
        // differ from the values it was last built with, or when no tile exists yet.
        if(patternImage == null || lastAlpha != alpha || lastRed != red || lastGreen != green || lastBlue != blue)
        {
            int level = alpha;
            if(level < 0)
                level = 0;
            if(level > 100)
                level = 100;
            // Maps the clamped percentage to 0..255 with integer division, e.g. alpha 50 gives 50
            // * 255 / 100 = 127.
            int alphaInt = (level * 255) / 100;
            // Packs ARGB with the colour in the low 24 bits and alpha on top, e.g. red 255, green
            // 0, blue 0 at alpha 100 gives 0xFFFF0000.
            int rgbPix = ((red << 16 | green << 8 | blue) & 0xffffff) | (alphaInt << 24);
            for(int i = 0; i < 900; i++)
                patternPixels[i] = rgbPix;

            // Passing true makes createRGBImage keep the alpha byte, so the tile blends over what
            // is already drawn.
            patternImage = Image.createRGBImage(patternPixels, 30, 30, true);
            lastRed = red;
            lastGreen = green;
            lastBlue = blue;
            // Stores the raw alpha, not the clamped level, so alpha 150 and 120 still count as
            // different and each triggers a rebuild.
            lastAlpha = alpha;
        }
        int sx = x;
        int sy = y;
        // One extra tile in each direction covers any remainder, e.g. w 65 gives 3 columns
        // spanning 90 pixels, and the clip set next trims the overhang.
        int xcount = w / 30 + 1;
        int ycount = h / 30 + 1;
        // The clip is left at this rectangle after the method returns, so later drawing stays
        // confined to it until setClip is called again.
        graphics.setClip(x, y, w, h);
        for(int i = 0; i < xcount; i++)
        {
            sy = y;
            for(int j = 0; j < ycount; j++)
            {
                graphics.drawImage(patternImage, sx, sy, 0);
                sy += 30;
            }

            sx += 30;
        }

    }

    public void drawEllipse(int x, int y, int w, int h)
    {
        // A 0 to 360 degree arc over the bounding box traces the whole ellipse.
        graphics.drawArc(x, y, w, h, 0, 360);
    }

    public void fillEllipse(int x, int y, int w, int h)
    {
        graphics.fillArc(x, y, w, h, 0, 360);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Flip 0 draws the image unchanged; 1, 2 and 3 pick a mirror, mirrored 180 degree or 180
     * degree transform, and any other value draws with no transform through drawRegion.
     */
    public void drawImage(Image img, int x, int y, int flip, boolean blend)
    {
        if(flip == 0)
        {
            // Anchor 0 is treated by MIDP as TOP|LEFT, so x and y give the top-left corner.
            graphics.drawImage(img, x, y, 0);
            return;
        }
        int transform = 0;
        switch(flip)
        {
        case 1:
            transform = Sprite.TRANS_MIRROR;
            break;

        case 2:
            transform = Sprite.TRANS_MIRROR_ROT180;
            break;

        case 3:
            transform = Sprite.TRANS_ROT180;
            break;
        }
        // The whole image is passed as the region, so only the transform differs from the plain
        // draw above.
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, 0);
    }

    public void drawRGB(int data[], int offset, int scanlength, int x, int y, int width, int height)
    {
        // Alpha is always processed, so zero pixels left by clearArray come out fully transparent.
        graphics.drawRGB(data, offset, scanlength, x, y, width, height, true);
    }
    
    public void drawChars(Font font, char s[], int offset, int len, int x, int y)
    {
        // The font stays set on the Graphics after this call.
        graphics.setFont(font);
        graphics.drawChars(s, offset, len, x, y, 0);
    }
    
    
    
    /**
     * Nearest-neighbour scaling: for each output pixel, a 1x1 clip is set and the whole source is
     * drawn shifted so that the chosen source pixel lands under it, which costs one drawImage per
     * output pixel.
     */
    public static Image scaleImage(Image srcImage, int width, int height)
    {
        int iw = srcImage.getWidth();
        int ih = srcImage.getHeight();
        Image imgOut = Image.createImage(width, height);
        Graphics g = imgOut.getGraphics();
        for(int y = 0; y < height; y++)
        {
            // Picks the source row by proportion, e.g. ih 10 and height 20 map y 5 to iy 2.
            int iy = (y * ih) / height;
            for(int x = 0; x < width; x++)
            {
                int ix = (x * iw) / width;
                g.setClip(x, y, 1, 1);
                // Drawing at x - ix places source column ix exactly at x, e.g. x 5 and ix 2 put
                // the image origin at 3.
                g.drawImage(srcImage, x - ix, y - iy, 0);
            }

        }

        return imgOut;
    }
    
    /**
     * The key combines the image's string form with every parameter, and letter separators keep
     * numbers from running together, e.g. srcH 12 then rot 3 differs from srcH 1 then rot 23.
     */
    public static String buildCacheKey(Image img, int rot, int srcX, int srcY, int srcW, int srcH, int scaleX, int scaleY, int flip)
    {
        // The StringBuffer is one static buffer reused by every call; toString takes a separate
        // String so the returned key is not changed by later calls.
        keyBuilder.delete(0, keyBuilder.length());
        keyBuilder.append(img);
        keyBuilder.append('a');
        keyBuilder.append(srcH);
        keyBuilder.append('x');
        keyBuilder.append(rot);
        keyBuilder.append('y');
        keyBuilder.append(srcX);
        keyBuilder.append('w');
        keyBuilder.append(srcY);
        keyBuilder.append('h');
        keyBuilder.append(srcW);
        keyBuilder.append('X');
        keyBuilder.append(scaleX);
        keyBuilder.append('Y');
        keyBuilder.append(scaleY);
        keyBuilder.append('m');
        keyBuilder.append(flip);
        return keyBuilder.toString();
    }
    
    public static Image getCachedImage(Image img, int srcX, int srcY, int srcW, int srcH, int rot, int scaleX, int scaleY, int flip)
    {
        String key = buildCacheKey(img, rot, srcX, srcY, srcW, srcH, scaleX, scaleY, flip);
        // Returns null when no Image was stored under the key.
        return (Image)imageCache.get(key);
    }
    
    /**
     * src forms the key while out is the stored value, so later lookups by the source image and
     * parameters find the rendered result.
     */
    public static void putCachedImage(Image src, Image out, int srcX, int srcY, int srcW, int srcH, int rot, int scaleX, int scaleY, int flip)
    {
        String key = buildCacheKey(src, rot, srcX, srcY, srcW, srcH, scaleX, scaleY, flip);
        imageCache.put(key, out);
    }
    
    // Renders the rotated and scaled region once and stores the result in the image cache
    public static void renderRotated(Image img, int srcX, int srcY, int srcW, int srcH, int rot, int scaleX, int scaleY, int flip)
    {
    	// Returns early when a result already exists, so repeated calls with the same parameters
    	// render only once.
    	if(getCachedImage(img, srcX, srcY, srcW, srcH, rot, scaleX, scaleY, flip) != null)
    		return;
        try
        {
            if(img == null)
                return;
            if(rotator == null)
                rotator = new ImageRotator();
            int recSize = srcW * srcH;
            // sourcePixels only grows, so it may be longer than this region and only the first
            // srcW * srcH entries matter.
            if(sourcePixels == null || sourcePixels.length < recSize)
                sourcePixels = new int[recSize];
            img.getRGB(sourcePixels, 0, srcW, srcX, srcY, srcW, srcH);
            rotator.measure(srcW, srcH, scaleX, scaleY, rot);
            // A 20-pixel margin is added around the measured size, e.g. 50x40 becomes a 70x60
            // buffer centred at 35,30.
            int dstW = rotator.getWidth() + 20;
            int dstH = rotator.getHeight() + 20;
            int dstSize = dstW * dstH;
            if(rotatedPixels == null || rotatedPixels.length < dstSize)
            {
                rotatedPixels = null;
                rotatedPixels = new int[dstSize];
            }
            // Only the first dstSize entries are zeroed, since a larger buffer left from an
            // earlier call may hold stale pixels past that point.
            clearArray(rotatedPixels, dstSize);
            int dstHalfW = dstW >> 1;
            int dstHalfH = dstH >> 1;
            int srcHalfW = srcW >> 1;
            int srcHalfH = srcH >> 1;
            rotator.setTarget(rotatedPixels, dstW, dstH);
            rotator.setSource(sourcePixels, 0, 0, srcW, srcH, srcW);
            rotator.setClip(0, 0, dstW, dstH);
            // Maps the source centre onto the buffer centre, so the cached image is centred on the
            // rotation point.
            rotator.render(srcHalfW, srcHalfH, scaleX, scaleY, rot, dstHalfW, dstHalfH, flip);
            
            // The Image is built from the first dstW * dstH pixels of the shared buffer, which the
            // next render call overwrites.
            Image cachedImage = Image.createRGBImage(rotatedPixels, dstW, dstH, true);
            
            putCachedImage(img, cachedImage, srcX, srcY, srcW, srcH, rot, scaleX, scaleY, flip);
            
            
        }
        catch(Throwable t) { }
    }
    
    public static void reset()
    {
    	rotator = null;
		rotatedPixels = null;
		sourcePixels = null;
		zeroPixels = null;
		// A fresh Hashtable replaces the old one, so every cached rotated image is released
		// together with the buffers.
		imageCache = new Hashtable();
    }

    // Zeroes the first count entries of pixels, copying in blocks of 100
    public static void clearArray(int pixels[], int count)
    {
        if(zeroPixels == null)
            zeroPixels = new int[100];
        int offset = 0;
        do
        {
            int len = 100;
            // The last block is shortened to what remains, e.g. count 250 copies 100, 100 and then
            // 50.
            if(offset + len > count)
                len = count - offset;
            // A count of zero or less stops before any copy, and a count larger than the array
            // makes arraycopy throw.
            if(len <= 0)
                break;
            System.arraycopy(zeroPixels, 0, pixels, offset, len);
            offset += len;
        } while(true);
    }

    public void drawRegion(Image img, int x, int y, int srcX, int srcY, int srcW, int srcH, 
            int rot, int scaleX, int scaleY, int rx, int ry, int flip)
    {
        try
        {
            // A pixel budget of zero turns rotated drawing off completely.
            if(GfxPainter.maxPixels == 0)
                return;
            if(img == null)
                return;
            if(rotator == null)
                rotator = new ImageRotator();
            int recSize = srcW * srcH;
            if(sourcePixels == null || sourcePixels.length < recSize)
                sourcePixels = new int[recSize];
            boolean rearrangeSource = true;
            int dstW = GameEngine.screenWidth;
            int dstH = GameEngine.screenHeight;
            int dstSize = dstW * dstH;
            
            Image cachedImage = getCachedImage(img, srcX, srcY, srcW, srcH, rot, scaleX, scaleY, flip);
            int width, height;
            if(cachedImage != null) {
            	width = cachedImage.getWidth();
            	height = cachedImage.getHeight();
            	
            }
            else {
	            img.getRGB(sourcePixels, 0, srcW, srcX, srcY, srcW, srcH);
	            // When the budget is smaller than the screen, the buffer is capped at the budget
	            // and the full-screen path below is skipped.
	            if(GfxPainter.maxPixels < dstSize)
	            {
	                rearrangeSource = false;
	                dstSize = GfxPainter.maxPixels;
	            }
	            // The buffer is reallocated whenever its length differs from dstSize, not only
	            // when it is too small.
	            if(rotatedPixels == null || rotatedPixels.length != dstSize)
	            {
	                rotatedPixels = null;
	                rotatedPixels = new int[dstSize];
	            }
	            rotator.measure(srcW, srcH, scaleX, scaleY, rot);
	            width = rotator.getWidth() + 1;
	            height = rotator.getHeight() + 1;
            }
            
            int newSize = width * height;
            // A cached image, a capped budget, or a rotated region smaller than the screen uses
            // the small buffer; only an uncached region at least as large as the screen is
            // rendered straight into a screen-sized buffer.
            if(cachedImage != null || !rearrangeSource || newSize < dstSize)
            {
                // Render into a buffer sized to the rotated region, then place it around the rotation centre
                if(cachedImage == null && newSize > GfxPainter.maxPixels)
                {
                    // An oversized region is cut to a square that fits the budget, e.g. the
                    // default 409600 gives 640x640.
                    width = height = (int) Math.sqrt(GfxPainter.maxPixels);
                    newSize = GfxPainter.maxPixels;
                }
                int halfWidth = width >> 1;
                int halfHeight = height >> 1;
                int srcHalfW = srcW >> 1;
                int srcHalfH = srcH >> 1;
                // rot is in tenths of a degree, so 900 means 90 degrees.
                double angle = (rot / 10F * Math.PI) / 180D;
                double sin = Math.sin(angle);
                double cos = Math.cos(angle);
                if(cachedImage == null)
                {
                	clearArray(rotatedPixels, newSize);
	                rotator.setTarget(rotatedPixels, width, height);
	                rotator.setSource(sourcePixels, 0, 0, srcW, srcH, srcW);
	                rotator.setClip(0, 0, width, height);
	                rotator.render(srcHalfW, srcHalfH, scaleX, scaleY, rot, halfWidth, halfHeight, flip);
                }

                // Gives the pivot's offset from the source centre, scaled by the percentage
                // factors, e.g. rx 10 pixels right of centre at scale 100 gives 10.
                double rRX = ((rx - srcHalfW) * scaleX) / 100F;
                double rRY = ((ry - srcHalfH) * scaleY) / 100F;
                double rotX = rRX * cos - rRY * sin;
                double rotY = rRX * sin + rRY * cos;
                // Rotates the pivot offset and shifts the buffer so the pivot lands on x,y; e.g. a
                // pivot 10 pixels right of centre at rot 900 gives rotX 0 and rotY 10, which moves
                // the buffer up by 10.
                int newX = (int)(x - halfWidth - rotX);
                int newY = (int)(y - halfHeight - rotY);
                if(cachedImage == null) {
                    drawRGB(rotatedPixels, 0, width, newX, newY, width, height);
                }
                else {
                	// The cached image carries its own 20-pixel margin, but centring on its own
                	// half size still keeps it centred on the pivot.
                	drawImage(cachedImage, newX, newY, 0, true);
                }
            }
            else
            {
                // Render directly into a screen-sized buffer
                clearArray(rotatedPixels, dstSize);
                rotator.setTarget(rotatedPixels, dstW, dstH);
                rotator.setSource(sourcePixels, 0, 0, srcW, srcH, srcW);
                rotator.setClip(0, 0, dstW, dstH);
                // Here the rotator places the pivot rx,ry at x,y itself, and the whole
                // screen-sized buffer is drawn from 0,0.
                rotator.render(rx, ry, scaleX, scaleY, rot, x, y, flip);
                drawRGB(rotatedPixels, 0, dstW, 0, 0, dstW, dstH);
            }
        }
        catch(Exception e)
        {
            // Only Exception is caught here, so Errors such as running out of memory reach the
            // caller.
            System.err.println("ex " + e.toString());
        }
    }

    // the pixel budget of rotated drawing: a 640x640 screen
    public static int maxPixels = 409600;
    /**
     * The pattern fields hold the last tile built by fillPatternRect and the colour and alpha it
     * was built with.
     */
    public static Image patternImage;
    public static int lastAlpha;
    public static int lastRed;
    public static int lastGreen;
    public static int lastBlue;
    public static int patternPixels[] = new int[900];
    public static ImageRotator rotator;
    /**
     * Shared render target for drawRegion and renderRotated; each call clears it before rendering.
     */
    public static int rotatedPixels[];
    public static int sourcePixels[];
    public static int zeroPixels[];
    /**
     * Maps buildCacheKey strings to rendered Images and grows until reset replaces it.
     */
    public static Hashtable imageCache = new Hashtable();
    public static StringBuffer keyBuilder = new StringBuffer();

}
