/*
 * Loads a sprite set and draws its frames. The constructor reads a .bin table file through
 * loadObjSet, then loads the numbered PNG pages that GameEngine.enabledMask allows. A frame record
 * holds a drawing offset, flip bits and a sprite index. The sprite record it points to holds the
 * source rectangle and page, so every draw goes from frame to sprite to page image. Alpha-blended
 * sprite copies live in a most-recently-used cache of three parallel arrays, with index 0 the
 * newest, bounded by maxEntries and by a total pixel count.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class SpriteSet
{
    /**
     * Only the images are dropped so they can be collected; stale keys and alphas past cacheSize
     * are ignored by the lookups.
     */
    public void clearCache()
    {
        for(int i = 0; i < cacheSize; i++)
            cacheImages[i] = null;
        cacheSize = 0;
    }


    public int findCacheIndex( int key )
    {
        for( int j = 0; j < cacheSize; j++ )
            if( cacheKeys[j] == key )
                return j;

        return -1;
    }
    /**
     * Sums width times height over the cached images; two 32x32 images give 2048. maxMemory is
     * compared against this sum, so that limit is in pixels.
     */
    public int cachedPixelCount()
    {
        int pixels = 0;
        for( int j = 0; j < cacheSize; j++ )
            if( cacheImages[j] != null )
                pixels += cacheImages[j].getWidth() * cacheImages[j].getHeight();

        return pixels;
    }
    /**
     * Rotates entry i to index 0 and shifts entries 0..i-1 up one, moving all three arrays
     * together; order A,B,C with i=2 becomes C,A,B.
     */
    public void moveToFront( int i )
    {
        int key = cacheKeys[i];
        byte alpha = cacheAlphas[i];
        Image image = cacheImages[i];
        for( int k = i; k > 0; k-- )
        {
            cacheKeys[k] = cacheKeys[k - 1];
            cacheAlphas[k] = cacheAlphas[k - 1];
            cacheImages[k] = cacheImages[k - 1];
        }

        cacheKeys[0] = key;
        cacheAlphas[0] = alpha;
        cacheImages[0] = image;
    }

	/**
	 * A cached entry is reused only when its stored alpha equals defaultAlpha; otherwise it is
	 * dropped and rebuilt with the given alpha. The result ends at index 0, or the method returns
	 * null if building failed. The image holds just the sprite's pixels, so callers draw it from
	 * source 0,0.
	 */
	public Image getSpriteImage( int sprite, int alpha )
    {
        int index = findCacheIndex( sprite );
        if( index != -1 )
            if( cacheAlphas[index] == defaultAlpha )
            {
                moveToFront( index);
                return cacheImages[0];
            } else
            {
            	removeFromCache(index);
            }
        index = addToCache( sprite, alpha );
        if( index == -1 )
        {
            return null;
        } else
        {
            moveToFront(index);
            return cacheImages[0];
        }
    }

    /**
     * Takes a frame index, resolves its sprite record, builds a cropped alpha copy with
     * GameScreen.makeAlphaImage and appends it. Returns the new index, or -1 when no image could
     * be built.
     */
    public int addToCache( int sprite, int alpha )
    {
        int offset = getFrameOffset( sprite );
        int srcX = spriteData[offset] & 0xff;
        int srcY = spriteData[offset + 1] & 0xff;
        int width = spriteData[offset + 2] & 0xff;
        int height = spriteData[offset + 3] & 0xff;
        int page = spriteData[offset + 4] & 0xff;

        // Reaching maxEntries-1 entries (299 by default) drops the last one before appending, so
        // the count never goes past that.
        if( cacheSize == maxEntries - 1){
            removeFromCache(cacheSize - 1);
        }
        int pixels = cachedPixelCount();
        // When the new image would push the total past maxMemory, entries are cleared from the
        // tail down to index 1, leaving only the front one. For example, with 253000 pixels
        // cached, a 64x64 sprite makes 257096, which exceeds 256000.
        if( pixels + width * height > maxMemory )
        {
            for( int i = cacheSize - 1; i > 0; i-- )
            {
                if( cacheImages[i] != null )
                {
                    pixels -= cacheImages[i].getWidth() * cacheImages[i].getHeight();
                    cacheImages[i] = null;
                    cacheSize--;
                }
            }

        }
        Image image = GameScreen.makeAlphaImage(pageImages[page], srcX, srcY, width, height, alpha);
        if( image == null )
        {
            return -1;
        } else
        {
            cacheKeys[cacheSize] = sprite;
            cacheAlphas[cacheSize] = (byte)alpha;
            cacheImages[cacheSize] = image;
            cacheSize++;
            return cacheSize - 1;
        }
    }

    /**
     * Closes the gap at i by shifting the later entries down one place; i must be below cacheSize.
     */
    public void removeFromCache( int i )
    {
        cacheImages[i] = null;
        for( int j = i; j < cacheSize - 1; j++ )
        {
            cacheKeys[j] = cacheKeys[j + 1];
            cacheAlphas[j] = cacheAlphas[j + 1];
            cacheImages[j] = cacheImages[j + 1];
        }

        cacheSize--;
    }

    /**
     * The .bin file holds a zero byte, a format version of at least 5, the sprite and frame
     * counts, and a page count. Then come one skipped byte, the page ids, an object count with its
     * ids, and the sprite and frame tables. Version 6 uses 7-byte sprite records and 6-byte frame
     * records instead of 5 and 4. Returns false when the file is missing or reading throws.
     */
    private boolean loadObjSet( String name, boolean keepEntries )
    {
        int objectIds[] = null;
        int objectCount = 0;

        try
		{
            baseName = name;
            InputStream inputstream = GameEngine.openResource( name + ".bin");
            if(inputstream == null)
            {
                return false;
            }
            else
            {
                int zero = inputstream.read() & 255;
                GameEngine.formatVersion = (short) (inputstream.read() & 255);
                useNewFormat = GameEngine.formatVersion == 6;
                if( zero != 0 || GameEngine.formatVersion < 5 )
                {
                    GameEngine.stopWithError( "Unsupported objset. Maybe too old version?" );
                }

                spriteCount = GameEngine.readUnsignedShort(inputstream);
                frameCount = GameEngine.readUnsignedShort(inputstream);
                pageCount = inputstream.read() & 255;
                pageIds = new int[pageCount];
                inputstream.read();
                int i1;

                for( i1 = 0; i1 < pageCount; i1++ )
                {
                    pageIds[i1] = GameEngine.readUnsignedShort(inputstream);
                }

                // Only the low 7 bits count, so there are at most 127 objects.
                objectCount = inputstream.read() & 127;
                if( objectCount != 0 )
                {
                    objectIds = new int[objectCount];
                    for( i1 = 0; i1 < objectCount; i1++ )
                        objectIds[i1] = GameEngine.readUnsignedShort(inputstream);

                }
                int spriteRecordSize = 5;
                int frameRecordSize = 4;
                if( useNewFormat )
                {
                    spriteRecordSize = 7;
                    frameRecordSize = 6;
                }
                spriteData = new byte[spriteCount * spriteRecordSize];
                frameData = new byte[frameCount * frameRecordSize];
                i1 = frameCount;
                if( spriteCount > i1 )
                    i1 = spriteCount;
                // One buffer, sized to the larger count, serves both tables.
                byte column[] = new byte[i1];
                // The tables are stored column by column: byte 0 of every sprite, then byte 1, and
                // so on. This loop transposes them so sprite i's record starts at
                // i*spriteRecordSize. With 3 sprites of 5 bytes, the first column lands at offsets
                // 0, 5 and 10.
                for(int field = 0; field < spriteRecordSize; field++){

                    GameEngine.readFully(inputstream, column, 0, spriteCount);
                    for(int i = 0; i < spriteCount; i++)
                        spriteData[i * spriteRecordSize + field] = column[i];

                }
                for(int field = 0; field < frameRecordSize; field++)
                {
                    GameEngine.readFully(inputstream, column, 0, frameCount);
                    for(int i = 0; i < frameCount; i++)
                        frameData[i * frameRecordSize + field] = column[i];

                }
                inputstream.close();
                if(!keepEntries)
                {
                    GameEngine.resetTileCache();
                    if(GameEngine.reuseEntries){

                        // Reuse mode works on 32 slots. Entries not marked inUse are cleared, then
                        // each object id takes the first empty slot; an id that finds no free slot
                        // gets no entry.
                        if(GameEngine.objectEntries == null)
                            GameEngine.objectEntries = new ObjectSetEntry[32];
                        for(int i = 0; i < 32; i++)
                            if(GameEngine.objectEntries[i] != null && !GameEngine.objectEntries[i].inUse)
                                GameEngine.objectEntries[i] = null;

                        for(int i = 0; i < objectCount; i++)
                        {
                            for(int slot = 0; slot < 32; slot++)
                                if(GameEngine.objectEntries[slot] == null)
                                {
                                    GameEngine.objectEntries[slot] = new ObjectSetEntry(this, objectIds[i]);
                                    break;
                                }

                        }

                    } else
                    {
                        GameEngine.objectEntries = null;
                        GameEngine.objectEntries = new ObjectSetEntry[objectCount];
                        for(int i = 0; i < objectCount; i++)
                            GameEngine.objectEntries[i] = new ObjectSetEntry(this, objectIds[i]);

                    }
                }
                return true;
            }

        }
        catch( Exception exception )
        {
            GameEngine.stopWithError( "Unable to load objset: " + name + ".bin " + exception.toString() );
            return false;
        }
    }

    public SpriteSet( String name, boolean keepEntries)
    {
        // Platform.loading stays true while the tables and pages load, and loaded reports whether
        // the .bin was read.
        Platform.loading = true;
        loaded = true;
        if( !loadObjSet( name, keepEntries ) )
        {
            loaded = false;
            Platform.loading = false;
        } else
        {
            pageImages = new Image[pageCount];
            pageTransparent = new boolean[pageCount];
            loadPageImages();
            Platform.loading = false;
        }
    }

    public void loadPageImages()
    {
        // Cached blended copies are cut from the page images, so they are discarded before the
        // pages change.
        clearCache();
        // The first pass drops pages that are now disabled and notes whether any enabled page
        // still needs loading; progress is reported only in that case.
        boolean pagesMissing = false;
        for( int i = 0; i < pageCount; i++ )
        {
            int id = pageIds[i];
            // A page is kept only if its id's bit is set in GameEngine.enabledMask. Id 65535 is always
            // kept.
            if( (GameEngine.enabledMask & 1 << id) == 0 && id != 65535 )
                pageImages[i] = null;
            else if( pageImages[i] == null )
                pagesMissing = true;
        }
        // The call that first sets progressStarted owns the progress display. The owner reports 0
        // to 99 and resets the three progress flags at the end, while a nested load maps into 20
        // to 39. With 4 pages and k=2, that is 50 or 30.
        boolean ownsProgress = false;
        if(!GameEngine.progressStarted)
        {
            GameEngine.progressStarted = true;
            ownsProgress = true;
        }
        for( int k = 0; k < pageCount; k++ )
        {
            int id = pageIds[k];
            // The shift is an int shift, so Java uses only the low 5 bits of id, and id 33 tests
            // the same bit as id 1.
            if( (GameEngine.enabledMask & 1 << id) == 0 && id != 65535 )
                continue;
            // Files are named by page position, not by page id: base "hero" with k=2 loads
            // "hero2.png".
            String fileName = baseName + k + ".png";
            int progress;
            if(ownsProgress)
                progress = 100 * k / pageCount;
            else
                progress = 20 + (20 * k) / pageCount;
            if(pagesMissing)
                GameEngine.setLoadProgress(progress);
            if(pageImages[k] == null)
            {
                pageImages[k] = GameEngine.loadImage(fileName, null);
                // pageTransparent later decides whether drawFrame may swap in blended copies for
                // this page.
                pageTransparent[k] = GameScreen.hasTransparency(pageImages[k]);
                if( pageImages[k] == null )
                    GameEngine.stopWithError( "Failed to load objset gfx: " + fileName );
            }
        }
        if(ownsProgress)
        {
            GameEngine.progressStarted = false;
            GameEngine.progressShown = false;
            GameEngine.progressDrawn = false;
        }
    }

    /**
     * Frame record layout: byte 0 is the x offset and byte 1 the y offset. Bytes 2–3 are
     * little-endian, and their low 12 bits are the sprite index. Bytes 0x34,0x12 give 0x234 = 564,
     * so the byte offset is 2820. Version 6 records are 6 bytes, and sprite records 7.
     */
    int getFrameOffset( int i )
    {
        int offset = i * (useNewFormat ? 6 : 4);
        i = frameData[offset + 2] & 0xff | (frameData[offset + 3] << 8);
        // The mask removes byte 3's upper nibble, which carries the flip bits (4 and 5) and the x
        // and y sign bits (6 and 7), along with any sign extension from the shift.
        i &= 0xfff;
        return i * (useNewFormat ? 7 : 5);
    }

    /**
     * Byte 0 is made negative when bit 6 of byte 3 is set, then negated. Byte 0xFB with that bit
     * gives -5 and a result of 5; without the bit it gives 251 and a result of -251.
     */
    public int getOffsetX( int i )
    {
        int offset = i * (useNewFormat ? 6 : 4);
        i = frameData[offset] & 0xff;
        if( (frameData[offset + 3] & 0x40) != 0 )
            i |= 0xffffff00;
        return -i;
    }

    /**
     * Works like getOffsetX, using byte 1 and bit 7 of byte 3.
     */
    public int getOffsetY( int i )
    {
        int offset = i * (useNewFormat ? 6 : 4);
        i = frameData[offset + 1] & 0xff;
        if( (frameData[offset + 3] & 0x80) != 0 )
            i |= 0xffffff00;
        return -i;
    }

    public int getFlip( int i )
    {
        // Shifting the signed byte can bring in sign bits, but the &3 keeps just bits 4 and 5,
        // giving a value from 0 to 3.
        return frameData[i * (useNewFormat ? 6 : 4) + 3] >> 4 & 3;
    }

    public int getSpriteWidth( int i )
    {
        i = getFrameOffset( i );
        return spriteData[i + 2] & 0xff;
    }

    public int getSpriteHeight( int i )
    {
        i = getFrameOffset( i );
        return spriteData[i + 3] & 0xff;
    }

    /**
     * If any of the four GameEngine clip bounds is non-zero, the rectangle is shrunk to fit inside
     * them; all four at zero means no limit. For example, clipX1=10, x=4, w=20 gives x=10, w=14.
     * Returns false without touching the canvas when nothing is left, and otherwise sets the
     * canvas clip.
     */
    public static boolean clipToViewport( BaseCanvas canvas, int x, int y, int w, int h )
    {
        if(canvas == null)
            return false;
        if( GameEngine.clipX1 != 0 || GameEngine.clipX2 != 0 || GameEngine.clipY1 != 0 || GameEngine.clipY2 != 0 )
        {
            if( GameEngine.clipX1 > x )
            {
                w -= GameEngine.clipX1 - x;
                x = GameEngine.clipX1;
            }
            if( GameEngine.clipY1 > y )
            {
                h -= GameEngine.clipY1 - y;
                y = GameEngine.clipY1;
            }
            if( GameEngine.clipX2 < x + w )
                w = GameEngine.clipX2 - x;
            if( GameEngine.clipY2 < y + h )
                h = GameEngine.clipY2 - y;
            if( w <= 0 || h <= 0 )
                return false;
        }
        canvas.setClip(x, y, w, h);

        return true;
    }

    /**
     * Draws one frame at x,y. The frame offset moves the sprite away from its anchor, and unless
     * useAltViewport is set, clipLeftPx and clipTopPx are added. Out-of-range frames, missing
     * pages and empty sprites draw nothing.
     */
    public void drawFrame(BaseCanvas canvas, int sprite, int x, int y, boolean flag){
        if(sprite < 0 || sprite >= frameCount)
            return;
        if(sprite > frameCount)
            GameEngine.stopWithError( "Spritenumber too large." );
        int offset = getFrameOffset( sprite);
        int width = spriteData[offset + 2] & 0xff;
        int height = spriteData[offset + 3] & 0xff;
        int flip = getFlip( sprite);
        int offsetX = getOffsetX( sprite) ;
        int offsetY = getOffsetY( sprite);
        int page = spriteData[offset + 4] & 0xff;
        Image image = pageImages[page];
        if(image == null)
            return;
        int left = x + offsetX;
        int top = y + offsetY;
        int srcX;
        int srcY;
        if(width > 0 && height > 0)
        {
            if(!useAltViewport)
            {
                left += GameEngine.clipLeftPx;
                top += GameEngine.clipTopPx;
            }
            if(!clipToViewport( canvas, left, top, width, height))
                return;
            srcX = spriteData[offset] & 0xff;
            srcY = spriteData[offset + 1] & 0xff;
            // A blended copy replaces the page when defaultAlpha is not 100 and the page has no
            // transparency; its pixels start at 0,0.
            if(defaultAlpha != 100 && !pageTransparent[page])
            {
                Image blended = getSpriteImage( sprite, defaultAlpha);
                if(blended != null)
                {
                    image = blended;
                    srcX = 0;
                    srcY = 0;
                }
            }
            // The paint rectangle is skipped when all four bounds are zero. A non-zero fadeMode
            // zeroes the bounds afterwards, so a sprite whose left edge is at 0 or more passes the
            // full-draw test below.
            boolean noCull = GameEngine.paintLeft == 0 && GameEngine.paintRight == 0 && GameEngine.paintTop == 0 && GameEngine.paintBottom == 0;
            short cullLeft = GameEngine.paintLeft;
            short cullRight = GameEngine.paintRight;
            short cullTop = GameEngine.paintTop;
            short cullBottom = GameEngine.paintBottom;
            int right = left + width;
            int bottom = top + height;
            if(GameEngine.fadeMode != 0)
                cullLeft = cullRight = cullTop = cullBottom = 0;
            int imageX = 0;
            int imageY = 0;
            // The whole page is drawn so that the source rectangle lands at left,top, and the clip
            // cuts it down to the sprite; the mirrored flips measure from the far edge. With a
            // 128-wide page, srcX 16, width 32 and left 100, flip 0 places the page at 84 and flip
            // 1 at 20.
            switch(flip)
            {
            default:
                break;

            case 0:
                imageX = left - srcX;
                imageY = top - srcY;
                break;

            case 1:
                imageX = left + (width - image.getWidth()) + srcX;
                imageY = top - srcY;
                break;

            case 2:
                imageX = left - srcX;
                imageY = top + (height - image.getHeight()) + srcY;
                break;

            case 3:
                imageX = left + (width - image.getWidth()) + srcX;
                imageY = top + (height - image.getHeight()) + srcY;
                break;
            }
            // A sprite clear of the paint rectangle is drawn whole. One that overlaps it is
            // redrawn only in the strips above, below, left and right of that rectangle, each
            // clipped separately.
            if(noCull || right <= cullLeft || left >= cullRight || bottom <= cullTop || top >= cullBottom)
            {
                if(clipToViewport( canvas, left, top, width, height))
                    canvas.drawImage(image, imageX, imageY, flip, true);
            }
            else
            {
                if(bottom > cullTop && top < cullTop && clipToViewport( canvas, left, top, right - left, cullTop - top))
                    canvas.drawImage(image, imageX, imageY, flip, true);
                if(top < cullBottom && bottom > cullBottom && clipToViewport( canvas, left, cullBottom, right - left, bottom - cullBottom))
                    canvas.drawImage(image, imageX, imageY, flip, true);
                if(right > cullLeft && left < cullLeft && clipToViewport( canvas, left, top, cullLeft - left, bottom - top))
                    canvas.drawImage(image, imageX, imageY, flip, true);
                if(left < cullRight && right > cullRight && clipToViewport( canvas, cullRight, top, right - cullRight, bottom - top))
                    canvas.drawImage(image, imageX, imageY, flip, true);
            }
            return;
        }
        else
        {
            return;
        }
    }

    /**
     * Hands the sprite's source rectangle to BaseCanvas.drawRegion with rotation and scale.
     * Subtracting the negated frame offset adds the raw offset to the anchor ax,ay. Any exception
     * is swallowed, so a failed draw leaves nothing on screen.
     */
    public void drawSprite( BaseCanvas canvas, int j, int x, int y, int angle, int scaleX, int scaleY, int ax, int ay, boolean flag )
    {
        try
        {
            if( j < 0 || j >= frameCount)
                return;
            int offset = getFrameOffset( j);
            int srcX = spriteData[offset] & 0xff;
            int srcY = spriteData[offset + 1] & 0xff;
            int width = spriteData[offset + 2] & 0xff;
            int height = spriteData[offset + 3] & 0xff;
            int flip = getFlip( j);
            if( width <= 0 || height <= 0 )
                return;
            int offsetX = getOffsetX( j) ;
            int offsetY = getOffsetY( j);
            int page = spriteData[offset + 4] & 0xff;
            if( pageImages[page] == null )
                return;
            ax -= offsetX;
            ay -= offsetY;
            canvas.drawRegion( pageImages[page], x, y, srcX, srcY, width, height, angle, scaleX, scaleY, ax, ay, flip );
        }
        catch( Exception exception )
        {
        }
        return;
    }

    /**
     * Does the same lookup as drawSprite, but passes the region to GfxPainter.renderRotated with
     * no position and no frame offset.
     */
    public void drawSpriteBlit( int i, int angle, int scaleX, int scaleY )
    {
        try
        {
            if( i < 0 || i >= frameCount )
                return;
            int offset = getFrameOffset( i );
            int srcX = spriteData[offset] & 0xff;
            int srcY = spriteData[offset + 1] & 0xff;
            int width = spriteData[offset + 2] & 0xff;
            int height = spriteData[offset + 3] & 0xff;
            int flip = getFlip( i );
            if( width <= 0 || height <= 0 )
                return;
            int page = spriteData[offset + 4] & 0xff;
            if( pageImages[page] == null )
                return;
            GfxPainter.renderRotated( pageImages[page], srcX, srcY, width, height, angle, scaleX, scaleY, flip);
        }
        catch( Exception exception )
        {
        }
        return;
    }

    /**
     * Holds the sprite records, row-major after loading: srcX, srcY, width, height and page, plus
     * two more bytes in version 6.
     */
    private byte spriteData[];
    private byte frameData[];
    public boolean useNewFormat;
    int spriteCount;
    int frameCount;
    /**
     * A value of 100 means opaque; drawFrame uses blended copies only for other values.
     */
    public static byte defaultAlpha = 100;
    /**
     * Sizes the cache arrays when each set is created; changing it later does not resize existing
     * sets.
     */
    public static int maxEntries = 300;
    /**
     * Measured as a total pixel count, not bytes.
     */
    public static int maxMemory = 256000;
    public int cacheSize = 0;
    public int cacheKeys[];
    public byte cacheAlphas[];
    public Image cacheImages[];
    public Image pageImages[];
    public boolean pageTransparent[];
    private String baseName;
    private int pageIds[];
    private int pageCount;
    public static boolean useAltViewport = false;
    public boolean loaded;

    {
        // The instance initializer runs before the constructor body, so the cache arrays exist
        // before loading starts.
        useNewFormat = false;
        cacheKeys = new int[maxEntries];
        cacheAlphas = new byte[maxEntries];
        cacheImages = new Image[maxEntries];
    }
}
