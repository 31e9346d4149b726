import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Frame and sprite tables loaded from "<name>.bin", page images from "<name><page>.png", and a
 * most-recently-used cache of alpha-blended sprite copies.
 */
public class SpriteSet
{
    /**
     * Drops the image references so they can be collected. Keys and alphas are left as they are
     * but are unreachable past cacheSize.
     */
    public void clearCache()
    {
        for(int i = 0; i < cacheSize; i++)
            cacheImages[i] = null;
        cacheSize = 0;
    }


    /**
     * Linear search that returns the first match, or -1 when the key is absent.
     */
    public int findCacheIndex( int i )
    {
        for( int j = 0; j < cacheSize; j++ )
            if( cacheKeys[j] == i )
                return j;

        return -1;
    }
    /**
     * Total pixels held by the cache. addToCache compares this with maxMemory.
     */
    public int cachedPixelCount()
    {
        int i = 0;
        for( int j = 0; j < cacheSize; j++ )
            if( cacheImages[j] != null )
                i += cacheImages[j].getWidth() * cacheImages[j].getHeight();

        return i;
    }
    /**
     * Moves entry i to slot 0 and shifts slots 0..i-1 down one, so the most recently used entry
     * comes first. For example, keys [A,B,C] with i=2 become [C,A,B].
     */
    public void moveToFront( int i )
    {
        int j = cacheKeys[i];
        byte byte0 = cacheAlphas[i];
        Image image = cacheImages[i];
        for( int k = i; k > 0; k-- )
        {
            cacheKeys[k] = cacheKeys[k - 1];
            cacheAlphas[k] = cacheAlphas[k - 1];
            cacheImages[k] = cacheImages[k - 1];
        }

        cacheKeys[0] = j;
        cacheAlphas[0] = byte0;
        cacheImages[0] = image;
    }

	public Image getSpriteImage( int i, int alpha )
    {
        // A hit counts only if the copy was built with the current defaultAlpha. A stale copy is
        // removed and rebuilt.
        int j = findCacheIndex( i );
        if( j != -1 )
            if( cacheAlphas[j] == defaultAlpha )
            {
                moveToFront( j);
                return cacheImages[0];
            } else
            {
            	removeFromCache(j);
            }
        int k = addToCache( i, alpha );
        if( k == -1 )
        {
            return null;
        } else
        {
            moveToFront(k);
            return cacheImages[0];
        }
    }

    /**
     * Sprite record layout: bytes 0,1 are the source x,y in the page; bytes 2,3 are width and
     * height; byte 4 is the page index. Returns the new tail index, or -1 if the image could not
     * be made.
     */
    public int addToCache( int i, int alpha )
    {
        int j = getFrameOffset( i );
        int k = spriteData[j] & 0xff;
        int l = spriteData[j + 1] & 0xff;
        int i1 = spriteData[j + 2] & 0xff;
        int j1 = spriteData[j + 3] & 0xff;
        int k1 = spriteData[j + 4] & 0xff;

        // Evicting the tail entry, the least recently used, keeps the cache at most maxEntries-1
        // entries.
        if( cacheSize == maxEntries - 1){
            removeFromCache(cacheSize - 1);
        }
        int l1 = cachedPixelCount();
        // With maxMemory 256000, a 100x100 sprite (10000 pixels) triggers this once the cache
        // holds more than 246000 pixels. Every entry but slot 0 is then dropped.
        if( l1 + i1 * j1 > maxMemory )
        {
            for( int i2 = cacheSize - 1; i2 > 0; i2-- )
            {
                if( cacheImages[i2] != null )
                {
                    l1 -= cacheImages[i2].getWidth() * cacheImages[i2].getHeight();
                    cacheImages[i2] = null;
                    cacheSize--;
                }
            }

        }
        Image image = GameScreen.makeAlphaImage(pageImages[k1], k, l, i1, j1, alpha);
        if( image == null )
        {
            return -1;
        } else
        {
            cacheKeys[cacheSize] = i;
            cacheAlphas[cacheSize] = (byte)alpha;
            cacheImages[cacheSize] = image;
            cacheSize++;
            return cacheSize - 1;
        }
    }

    /**
     * Closes the gap and keeps the order. i must be below cacheSize.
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

    private boolean loadObjSet( String s, boolean flag )
    {
        int ai[] = null;
        int j = 0;

        try
		{
            baseName = s;
            InputStream inputstream = GameEngine.openResource( s + ".bin");
            if(inputstream == null)
            {
                return false;
            }
            else
            {
                // Header: a zero byte, then format version 5 or 6. Version 6 widens sprite records
                // to 7 bytes and frame records to 6.
                int j1 = inputstream.read() & 255;
                GameEngine.formatVersion = (short) (inputstream.read() & 255);
                useNewFormat = GameEngine.formatVersion == 6 ? true : false;
                if( j1 != 0 || GameEngine.formatVersion < 5 )
                {
                    GameEngine.stopWithError( "Unsupported objset. Maybe too old version?" );
                }

                spriteCount = GameEngine.readUnsignedShort(inputstream);
                frameCount = GameEngine.readUnsignedShort(inputstream);
                pageCount = inputstream.read() & 255;
                spriteIds = new int[pageCount];
                inputstream.read();
                int i1;

                for( i1 = 0; i1 < pageCount; i1++ )
                {
                    int k1 = GameEngine.readUnsignedShort(inputstream);
                    spriteIds[i1] = k1;
                }

                // Only the low 7 bits give the object id count.
                j = inputstream.read() & 127;
                if( j != 0 )
                {
                    ai = new int[j];
                    for( i1 = 0; i1 < j; i1++ )
                        ai[i1] = GameEngine.readUnsignedShort(inputstream);

                }
                int j4 = 5;
                int l4 = 4;
                if( useNewFormat )
                {
                    j4 = 7;
                    l4 = 6;
                }
                spriteData = new byte[spriteCount * j4];
                frameData = new byte[frameCount * l4];
                i1 = frameCount;
                if( spriteCount > i1 )
                    i1 = spriteCount;
                // One buffer sized for the larger table is reused for every column.
                byte abyte0[] = new byte[i1];
                // The file stores tables column by column. With 3 sprites it holds x0 x1 x2 y0 y1
                // y2 …, which is regrouped here into records x0 y0 w0 h0 p0 x1 ….
                for(int i2 = 0; i2 < j4; i2++){

                    GameEngine.readFully(inputstream, abyte0, 0, spriteCount);
                    for(int j3 = 0; j3 < spriteCount; j3++)
                        spriteData[j3 * j4 + i2] = abyte0[j3];

                }
                for(int j2 = 0; j2 < l4; j2++)
                {
                    GameEngine.readFully(inputstream, abyte0, 0, frameCount);
                    for(int k3 = 0; k3 < frameCount; k3++)
                        frameData[k3 * l4 + j2] = abyte0[k3];

                }
                inputstream.close();
                if(!flag)
                {
                    GameEngine.resetTileCache();
                    // Keeps entries still in use in the 32-slot table and fills the free slots
                    // with new ids. Ids that find no free slot are not added.
                    if(GameEngine.reuseEntries){

                        if(GameEngine.objectEntries == null)
                            GameEngine.objectEntries = new ObjectSetEntry[32];
                        for(int k2 = 0; k2 < 32; k2++)
                            if(GameEngine.objectEntries[k2] != null && GameEngine.objectEntries[k2].inUse == false)
                                GameEngine.objectEntries[k2] = null;

                        for(int l3 = 0; l3 < j; l3++)
                        {
                            for(int k4 = 0; k4 < 32; k4++)
                                if(GameEngine.objectEntries[k4] == null)
                                {
                                    GameEngine.objectEntries[k4] = new ObjectSetEntry(this, ai[l3]);
                                    break;
                                }

                        }

                    } else
                    {
                        GameEngine.objectEntries = null;
                        GameEngine.objectEntries = new ObjectSetEntry[j];
                        for(int i3 = 0; i3 < j; i3++)
                            GameEngine.objectEntries[i3] = new ObjectSetEntry(this, ai[i3]);

                    }
                }
                return true;
            }

        }
        catch( Exception exception )
        {
            GameEngine.stopWithError( "Unable to load objset: " + s + ".bin " + exception.toString() );
            return false;
        }
    }

    /**
     * Page arrays are created only when the .bin loaded. On failure loaded stays false.
     */
    public SpriteSet( String s, boolean flag)
    {
        Platform.loading = true;
        loaded = true;
        if( !loadObjSet( s, flag ) )
        {
            loaded = false;
            Platform.loading = false;
        } else
        {
            pageImages = new Image[pageCount];
            pageLoaded = new boolean[pageCount];
            loadPageImages();
            Platform.loading = false;
        }
    }

    public void loadPageImages()
    {
        clearCache();
        boolean flag = false;
        for( int i = 0; i < pageCount; i++ )
        {
            int j = spriteIds[i];
            // A page is kept only if its id's bit is set in GameEngine.clipColor. Id 65535 is always
            // kept.
            if( (GameEngine.clipColor & 1 << j) == 0 && j != 65535 )
                pageImages[i] = null;
            else if( pageImages[i] == null )
                flag = true;
        }
        boolean flag1 = false;
        if(!GameEngine.progressStarted)
        {
            GameEngine.progressStarted = true;
            flag1 = true;
        }
        for( int k = 0; k < pageCount; k++ )
        {
            int l = spriteIds[k];
            if( (GameEngine.clipColor & 1 << l) == 0 && l != 65535 )
                continue;
            String s = baseName + k + ".png";
            int i1;
            // When this call starts the progress display it covers 0–99%, otherwise 20–39%. With
            // pageCount 5 and k=2 that gives 40 or 28. Progress is reported only if some kept page
            // still needs loading.
            if(flag1)
                i1 = 100 * k / pageCount;
            else
                i1 = 20 + (20 * k) / pageCount;
            if(flag)
                GameEngine.setLoadProgress(i1);
            if(pageImages[k] == null)
            {
                pageImages[k] = GameEngine.loadImage(s, null);
                pageLoaded[k] = GameScreen.hasTransparency(pageImages[k]);
                if( pageImages[k] == null )
                    GameEngine.stopWithError( "Failed to load objset gfx: " + s );
            }
        }
        if(flag1)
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
        int j = i * (useNewFormat ? 6 : 4);
        i = frameData[j + 2] & 0xff | (frameData[j + 3] << 8);
        i &= 0xfff;
        return i * (useNewFormat ? 7 : 5);
    }

    /**
     * Byte 3 bit 0x40 sign-extends byte 0. With the bit set, 0xFB reads as -5 and 5 is returned.
     * Without it, 251 reads as 251 and -251 is returned.
     */
    public int getOffsetX( int i )
    {
        int j = i * (useNewFormat ? 6 : 4);
        i = frameData[j] & 0xff;
        if( (frameData[j + 3] & 0x40) != 0 )
            i |= 0xffffff00;
        return -i;
    }

    /**
     * Same as getOffsetX, using byte 1 and sign bit 0x80.
     */
    public int getOffsetY( int i )
    {
        int j = i * (useNewFormat ? 6 : 4);
        i = frameData[j + 1] & 0xff;
        if( (frameData[j + 3] & 0x80) != 0 )
            i |= 0xffffff00;
        return -i;
    }

    /**
     * Bits 4–5 of byte 3, giving 0..3.
     */
    public int getFlip( int i )
    {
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
     * When all four clip bounds are zero no clipping applies. Otherwise the rectangle is trimmed:
     * clipLeft 10, x 4, w 20 gives x 10, w 14. An empty result returns false and nothing is set on
     * the canvas.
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

    public void drawFrame(BaseCanvas canvas, int sprite, int i, int j, boolean flag){
        if(sprite < 0 || sprite >= frameCount)
            return;
        if(sprite > frameCount)
            GameEngine.stopWithError( "Spritenumber too large." );
        int k;
        int l;
        if(!useAltViewport)
        {
            k = GameEngine.viewWidth;
            l = GameEngine.viewHeight;
        } else
        {
            k = GameEngine.screenWidth;
            l = GameEngine.screenHeight;
        }
        k = getFrameOffset( sprite);
        l = spriteData[k + 2] & 0xff;
        int i1 = spriteData[k + 3] & 0xff;
        int j1 = getFlip( sprite);
        int k1 = l;
        int l1 = i1;
        int i2 = getOffsetX( sprite) ;
        int j2 = getOffsetY( sprite);
        int k2 = spriteData[k + 4] & 0xff;
        Image image = pageImages[k2];
        if(image == null)
            return;
        int l2 = i + i2;
        int i3 = j + j2;
        int j3;
        int k3;
        int l3 = l2;
        int i4 = i3;
        if(l > 0 && i1 > 0)
        {
            if(!useAltViewport)
            {
                l2 += GameEngine.clipLeftPx;
                i3 += GameEngine.clipTopPx;
                l3 += GameEngine.clipLeftPx;
                i4 += GameEngine.clipTopPx;
            }
            if(!clipToViewport( canvas, l3, i4, l, i1))
                return;
            j3 = spriteData[k] & 0xff;
            k3 = spriteData[k + 1] & 0xff;
            // At alpha below 100, pages without their own transparency draw a blended cached copy.
            // That copy starts at 0,0, so the source offsets are reset.
            if(defaultAlpha != 100 && !pageLoaded[k2])
            {
                Image image1 = getSpriteImage( sprite, defaultAlpha);
                if(image1 != null)
                {
                    image = image1;
                    j3 = 0;
                    k3 = 0;
                }
            }
            boolean flag1 = GameEngine.paintLeft == 0 && GameEngine.paintRight == 0 && GameEngine.paintTop == 0 && GameEngine.paintBottom == 0;
            short word0 = GameEngine.paintLeft;
            short word1 = GameEngine.paintRight;
            short word2 = GameEngine.paintTop;
            short word3 = GameEngine.paintBottom;
            int j4 = l3;
            int k4 = i4;
            int l4 = l3 + l;
            int i5 = i4 + i1;
            if(GameEngine.fadeMode != 0)
                word0 = word1 = word2 = word3 = 0;
            int j5 = 0;
            int k5 = 0;
            // Flips 1 and 3 align x against the image's right edge; flips 2 and 3 align y against
            // its bottom edge.
            switch(j1)
            {
            default:
                break;

            case 0: // '\0'
                j5 = l2 - j3;
                k5 = i3 - k3;
                break;

            case 1: // '\001'
                j5 = l2 + (k1 - image.getWidth()) + j3;
                k5 = i3 - k3;
                break;

            case 2: // '\002'
                j5 = l2 - j3;
                k5 = i3 + (l1 - image.getHeight()) + k3;
                break;

            case 3: // '\003'
                j5 = l2 + (k1 - image.getWidth()) + j3;
                k5 = i3 + (l1 - image.getHeight()) + k3;
                break;
            }
            // Sprites entirely outside the cull rectangle are drawn once.
            if(flag1 || l4 <= word0 || j4 >= word1 || i5 <= word2 || k4 >= word3)
            {
                if(clipToViewport( canvas, l3, i4, l, i1))
                    canvas.drawImage(image, j5, k5, j1, true);
            }
            else
            {
                if(i5 > word2 && k4 < word2 && clipToViewport( canvas, j4, k4, l4 - j4, word2 - k4))
                    canvas.drawImage(image, j5, k5, j1, true);
                if(k4 < word3 && i5 > word3 && clipToViewport( canvas, j4, word3, l4 - j4, i5 - word3))
                    canvas.drawImage(image, j5, k5, j1, true);
                if(l4 > word0 && j4 < word0 && clipToViewport( canvas, j4, k4, word0 - j4, i5 - k4))
                    canvas.drawImage(image, j5, k5, j1, true);
                if(j4 < word1 && l4 > word1 && clipToViewport( canvas, word1, k4, l4 - word1, i5 - k4))
                    canvas.drawImage(image, j5, k5, j1, true);
            }
            return;
        }
        else
        {
            return;
        }
    }

    /**
     * Exceptions are swallowed, so a bad index or page draws nothing. The anchor is shifted by the
     * frame's offset.
     */
    public void drawSprite( BaseCanvas canvas, int j, int x, int y, int clipX, int clipY, int clipW, int ax, int ay, boolean flag )
    {
        try
        {
            if( j < 0 || j >= frameCount)
                return;
            int k;
            k = getFrameOffset( j);
            int l = spriteData[k] & 0xff;
            int i1 = spriteData[k + 1] & 0xff;
            int j1 = spriteData[k + 2] & 0xff;
            int k1 = spriteData[k + 3] & 0xff;
            int l1 = getFlip( j);
            if( j1 <= 0 || k1 <= 0 )
                return;
            int i2 = j1;
            int j2 = k1;
            int k2 = getOffsetX( j) ;
            int l2 = getOffsetY( j);
            int i3 = spriteData[k + 4] & 0xff;
            if( pageImages[i3] == null )
                return;
            ax += -k2;
            ay += -l2;
            canvas.drawRegion( pageImages[i3], x, y, l, i1, i2, j2, clipX, clipY, clipW, ax, ay, l1 );
        }
        catch( Exception exception )
        {
        }
        return;
    }

    public void drawSpriteBlit( int i, int j, int k, int l )
    {
        try
        {
            if( i < 0 || i >= frameCount )
                return;
            int i1 = getFrameOffset( i );
            int j1 = spriteData[i1] & 0xff;
            int k1 = spriteData[i1 + 1] & 0xff;
            int l1 = spriteData[i1 + 2] & 0xff;
            int i2 = spriteData[i1 + 3] & 0xff;
            int j2 = getFlip( i );
            if( l1 <= 0 || i2 <= 0 )
                return;
            int k2 = l1;
            int l2 = i2;
            int i3 = getOffsetX( i );
            int j3 = getOffsetY( i );
            int k3 = spriteData[i1 + 4] & 0xff;
            if( pageImages[k3] == null )
                return;
            GfxPainter.renderRotated( pageImages[k3], j1, k1, k2, l2, j, k, l, j2);
        }
        catch( Exception exception )
        {
        }
        return;
    }

    private byte spriteData[];
    private byte frameData[];
    public boolean useNewFormat;
    int spriteCount;
    int frameCount;
    /**
     * 100 means opaque; drawFrame skips the blended path at that value.
     */
    public static byte defaultAlpha = 100;
    /**
     * The cache arrays are sized from this once, at construction. Later changes do not resize
     * them.
     */
    public static int maxEntries = 300;
    public static int maxMemory = 256000;
    public int cacheSize = 0;
    public int cacheKeys[];
    public byte cacheAlphas[];
    public Image cacheImages[];
    public Image pageImages[];
    public boolean pageLoaded[];
    private String baseName;
    private int spriteIds[];
    private int pageCount;
    public static boolean useAltViewport = false;
    public boolean loaded;

    {
        useNewFormat = false;
        cacheKeys = new int[maxEntries];
        cacheAlphas = new byte[maxEntries];
        cacheImages = new Image[maxEntries];
    }
}
