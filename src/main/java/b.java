import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class b extends GameCanvas implements Runnable
{
    public static final String[] spriteNames = {"prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos", "tuto", "bola", "f"};
    public static final byte[] emptyBytes = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static Menu engine;
    private static Thread gameThread;
    public static boolean running;
    private static int elapsedTicks;
    private static long keyTimeA;
    private static long frameStartTime;
    private static long elapsedBase;
    private static Random random;
    public static byte currentKeyCode;
    private static boolean[] cellFlags;
    private static short[] cellValues;
    public static boolean[] keyDown;
    public static boolean active;
    public static Graphics backBuffer;
    private static byte direction;
    private static byte mode;
    private static byte animState;
    private static byte defaultFrame;
    public static byte[] bytesA;
    public static final int[] frameIndexes;
    public static final int[] keyCodesB;
    /**
     * Scratch for the current draw: 0 and 1 are the target x and y, 2 and 3 the source x and y, 4
     * and 5 the width and height, 6 and 7 the offset, and 8 the transform.
     */
    private static int[] cellLinks;
    private static Image currentImage;
    public static SpriteSet[] layers;
    public static byte currentSprite;
    public static byte currentFrameIndex;
    public static boolean hasBorder;
    public static byte[] primaryBytes;
    public static byte[] secondaryBytes;
    public static byte[] tertiaryBytes;
    private static byte[] bufferBytes;
    private static byte[] scratchBytes;
    private static byte[] workBytes;
    private static int[] intTable;
    private static int counterValue;
    private static int offsetValue;
    private static int limitValue;
    private static int startValue;
    private static int endValue;
    private static int stepValue;
    private static int markValue;
    private static int spanValue;
    public static final int[] delays;

    // Maps a raw key code to the game's key index (20 means no key)
    private final int keyToAction(int keyCode)
    {
        if (keyCode == -6)
        {
            return 17;
        }
        else if (keyCode == -7)
        {
            return 18;
        }
        else
        {
            // Game actions UP, LEFT, RIGHT, DOWN and FIRE are checked first. Only keys without one
            // fall through to the digit, star and pound codes.
            switch (((Canvas)this).getGameAction(keyCode))
            {
            case 1:
                return 0;

            case 2:
                return 2;

            case 5:
                return 3;

            case 6:
                return 1;

            case 8:
                return 4;

            default:
                switch (keyCode)
                {
                case 35:
                    return 16;

                case 42:
                    return 15;

                case 48:
                    return 14;

                case 49:
                    return 5;

                case 50:
                    return 0;

                case 51:
                    return 7;

                case 52:
                    return 2;

                case 53:
                    return 4;

                case 54:
                    return 3;

                case 55:
                    return 11;

                case 56:
                    return 1;

                case 57:
                    return 13;

                default:
                    return 20;
                }
            }
        }
    }
    /**
     * Keys 0 to 14 report how many polls they have been held. Other keys below 20 report 1 once
     * for a pending press. Index 20 and above reports 0.
     */
    public static final int getHoldTime(int key)
    {
        if (key >= 20)
        {
            return 0;
        }
        else if (key <= 14 && keyDown[key])
        {
            return cellValues[key];
        }
        else
        {
            return cellFlags[key] ? 1 : 0;
        }
    }
    public static final void setActive(boolean value)
    {
        active = value;

        // Deactivating drops all held keys and counts, so nothing stays pressed when input
        // resumes.
        if (!active)
        {
            for (int index = 0; index <= 14; ++index)
            {
                keyDown[index] = false;
                cellValues[index] = 0;
                currentKeyCode = 20;
            }
        }
    }
    private static final void pollKeyPress()
    {
        currentKeyCode = 20;

        for (short key = 0; key <= 14; ++key)
        {
            if (active)
            {
                // The hold count stops at 32000 so the short never overflows.
                if (keyDown[key] && cellValues[key] < 32000)
                {
                    ++cellValues[key];
                }
            }
            else
            {
                keyDown[key] = false;
            }
        }

        // Only one key is reported per poll. A pending press wins over a held key at the same
        // index, and the lowest index wins overall.
        for (byte index = 0; index < 20; ++index)
        {
            if (cellFlags[index])
            {
                currentKeyCode = index;
                cellFlags[index] = false;
                return;
            }
            else if (index <= 14 && keyDown[index])
            {
                currentKeyCode = index;
                cellFlags[index] = false;
                return;
            }
        }
    }
    private static final void drawPart()
    {
        // Anchor 20 is TOP | LEFT. The offset is subtracted so the sprite's hot spot lands on the
        // target point.
        backBuffer.drawRegion(currentImage, cellLinks[2], cellLinks[3], cellLinks[4], cellLinks[5], cellLinks[8], cellLinks[0] - cellLinks[6], cellLinks[1] - cellLinks[7], 20);
        currentImage = null;
    }
    private static final void loadCurrentFrame()
    {
        SpriteSet sprite = layers[currentSprite];
        currentImage = layers[currentSprite].images[sprite.frameIndex];
    }
    private static final void applyFlipBits(int frameIndex)
    {
        boolean flag = false;

        int transformBits;
        // A 90 degree rotation turns the offset (ox, oy) into (height - oy, ox). Width and height
        // are swapped so the flips below mirror against the rotated size, then swapped back
        // because drawRegion takes the unrotated source size.
        if ((frameIndexes[frameIndex] & 511) == 90)
        {
            transformBits = cellLinks[6];
            cellLinks[6] = cellLinks[5] - cellLinks[7];
            cellLinks[7] = transformBits;
            transformBits = cellLinks[4];
            cellLinks[4] = cellLinks[5];
            cellLinks[5] = transformBits;
            flag = true;
        }

        transformBits = frameIndexes[frameIndex];

        if ((transformBits & 16384) == 16384)
        {
            cellLinks[7] = cellLinks[5] - cellLinks[7];
        }

        if ((transformBits & 8192) == 8192)
        {
            cellLinks[6] = cellLinks[4] - cellLinks[6];
        }

        if (flag)
        {
            transformBits = cellLinks[4];
            cellLinks[4] = cellLinks[5];
            cellLinks[5] = transformBits;
        }
    }
    private static final int findTransformIndex(int transform)
    {
        // Angles above 90 are folded, since a 180 degree turn equals flipping both axes. Example:
        // 270 with no flips becomes 90 with both flip bits set. If the result is not in
        // frameIndexes, index 0 is returned.
        if ((transform & 511) > 90)
        {
            transform ^= 16384;
            transform ^= 8192;
            transform = (transform & 24576) | ((transform & 511) - 180);
        }

        for (int index = 0; index < frameIndexes.length; ++index)
        {
            if (transform == frameIndexes[index])
            {
                return index;
            }
        }

        return 0;
    }
    private void initSprites()
    {
        layers = new SpriteSet[spriteNames.length];

        for (int index = 0; index < spriteNames.length; ++index)
        {
            layers[index] = new SpriteSet();
        }
    }
//FrameHandler
    static class SpriteSet
    {
        public SpriteSet()
        {

        }
        public Image[] images;
        public byte frameIndex;
        public byte imageCount;
        public boolean loaded;
        public short flags;
        public short[] srcX;
        public short[] srcY;
        public short[] srcWidth;
        public short[] srcHeight;
        public short[] offsetX;
        public short[] offsetY;
        public short[] partStart;
        public short[] partCount;
        public short[] slotCount;
        public short[] slotStart;
        public short[] slotData;
        public short segmentCount;
        public short[] segmentSizes;
        public short[] segmentData;
    }
    public static final void loadSprite(byte spriteIndex)
    {
        SpriteSet sprite = layers[spriteIndex];

        if (sprite.loaded)
        {
            return;
        }

        if (sprite.images == null)
        {
            // Slot 0 holds the base image. Later slots hold palette variants that are built on
            // demand.
            sprite.images = new Image[emptyBytes[spriteIndex] + 1];
            sprite.imageCount = 0;
        }

        sprite.images[0] = buildImage(spriteIndex, (byte) 0);
        ++sprite.imageCount;

        if (sprite.loaded)
        {
            return;
        }

        try
        {
            InputStream stream = openResourceStream(delays[spriteIndex] + 1);
            DataInputStream dataStream = new DataInputStream(stream);
            short countA = dataStream.readShort();
            short countB = dataStream.readShort();
            short countC = dataStream.readShort();
            sprite.flags = dataStream.readShort();
            short offsetBytes = 0;

            // When bit 32768 is set, an extra count and one array per frame are read only to skip
            // them. The reads must stay in this exact order to match the file.
            if ((sprite.flags & 32768) > 0)
            {
                offsetBytes = (short) (dataStream.readShort() << 1);
            }

            if ((sprite.flags & 1) > 0)
            {
                sprite.srcX = readShortArray(countA, dataStream);
            }

            if ((sprite.flags & 2) > 0)
            {
                sprite.srcY = readShortArray(countA, dataStream);
            }

            if ((sprite.flags & 4) > 0)
            {
                sprite.srcWidth = readShortArray(countA, dataStream);
            }

            if ((sprite.flags & 8) > 0)
            {
                sprite.srcHeight = readShortArray(countA, dataStream);
            }

            if ((sprite.flags & 16) > 0)
            {
                sprite.offsetX = readShortArray(countA, dataStream);
            }

            if ((sprite.flags & 32) > 0)
            {
                sprite.offsetY = readShortArray(countA, dataStream);
            }

            if ((sprite.flags & 32768) > 0)
            {
                readShortArray(countA, dataStream);
            }

            if ((sprite.flags & 64) > 0)
            {
                sprite.partStart = readShortArray(countB, dataStream);
            }

            if ((sprite.flags & 128) > 0)
            {
                sprite.partCount = readShortArray(countB, dataStream);
            }

            if ((sprite.flags & 256) > 0)
            {
                sprite.slotCount = readShortArray(countB, dataStream);
            }

            if ((sprite.flags & 512) > 0)
            {
                sprite.slotStart = readShortArray(countB, dataStream);
            }

            if (countC > 0)
            {
                sprite.slotData = readShortArray(countC, dataStream);
            }

            if (offsetBytes > 0)
            {
                readShortArray(offsetBytes, dataStream);
            }

            dataStream.close();
            // A read failure leaves loaded false, so the next call tries again.
            sprite.loaded = true;
        }
        catch (Exception ex)
        {
            return;
        }
    }
    public static final void unloadSprite(int spriteIndex)
    {
        SpriteSet sprite = layers[spriteIndex];

        if (!sprite.loaded)
        {
            return;
        }

        for (int index = 0; index < sprite.images.length; ++index)
        {
            sprite.images[index] = null;
        }

        sprite.imageCount = 0;
        sprite.images = null;

        // Clearing currentSprite keeps later draws from reaching into the arrays nulled below.
        if (currentSprite == spriteIndex)
        {
            currentSprite = -1;
            currentFrameIndex = 0;
        }

        sprite.srcX = null;
        sprite.srcY = null;
        sprite.srcWidth = null;
        sprite.srcHeight = null;
        sprite.offsetX = null;
        sprite.offsetY = null;
        sprite.partStart = null;
        sprite.partCount = null;
        sprite.slotCount = null;
        sprite.slotStart = null;
        sprite.slotData = null;
        sprite.segmentCount = 0;
        sprite.segmentSizes = null;
        sprite.segmentData = null;
        sprite.loaded = false;
    }
    public static final void setFrame(byte spriteIndex, byte frame)
    {
        SpriteSet sprite = layers[spriteIndex];

        if (!sprite.loaded)
        {
            currentSprite = -1;
            return;
        }

        if (sprite.images[frame] == null)
        {
            loadFrameImage(frame, spriteIndex);

            // A variant that cannot be built falls back to the base image, so the slot is never
            // null after this.
            if (sprite.images[frame] == null)
            {
                sprite.images[frame] = sprite.images[0];
            }
        }

        currentSprite = spriteIndex;
        sprite.frameIndex = frame;
    }
    private static final Image buildImage(int spriteIndex, byte frame)
    {
        Image image = null;
        byte[] source;
        byte[] palette;

        if (frame == 0)
        {
            Image firstImage = loadResourceImage(delays[spriteIndex]);
            System.gc();
            return firstImage;
        }

        byte paletteIndex = (byte) (frame - 1);
        source = loadResourceBytes(delays[spriteIndex]);
        palette = readResourceBytes(new StringBuffer().append("/").append(spriteNames[spriteIndex]).append(".pal").toString());

        // The .pal layout is: byte 0 is the palette count, the int at 1 is the patch size, the int
        // at 5 is the patch position in the image bytes, and one source offset per palette starts
        // at 9. Example: palette 2 is read at 9 + 8 = 17.
        if (paletteIndex >= palette[0])
        {
            return null;
        }

        int paletteSize = readIntAt(palette, 1);
        int paletteOffset = readIntAt(palette, 5);
        int paletteSource = readIntAt(palette, 9 + paletteIndex * 4);

        // Patch the image's palette chunk with the chosen alternative palette
        for (int index = 0; index < paletteSize; ++index)
        {
            source[paletteOffset + index] = palette[paletteSource + index];
        }

        try
        {
            // A failed decode leaves image null. setFrame then substitutes the base image.
            image = Image.createImage(source, 0, source.length);
        }
        catch (Exception ex)
        {
            ;
        }

        System.gc();
        return image;
    }
    public static final void loadFrameImage(byte frame, byte spriteIndex)
    {
        SpriteSet sprite = layers[spriteIndex];

        if (sprite == null)
        {
            return;
        }

        // images must already exist, which holds only after loadSprite has run.
        if (sprite.images[frame] != null)
        {
            return;
        }

        sprite.images[frame] = buildImage(spriteIndex, frame);
        ++sprite.imageCount;
    }
    public static final void drawSpriteParts(int x, int y, int[] parts)
    {
        if (backBuffer == null)
        {
            return;
        }

        SpriteSet sprite = layers[currentSprite];
        // Without partCount every animation has only frame 0. partStart must be present either
        // way.
        short limit = sprite.partCount != null ? sprite.partCount[parts[0]] : (short) 1;

        if (parts[1] >= limit)
        {
            return;
        }

        int frame = sprite.partStart[parts[0]] + parts[1];
        cellLinks[0] = x;
        cellLinks[1] = y;
        int flags = parts.length >= 3 ? parts[2] : 0;
        drawFrame(frame, flags);

        if (parts.length <= 3)
        {
            return;
        }

        short slotCount;
        slotCount = sprite.slotCount != null ? sprite.slotCount[parts[0]] : (short)0;

        if (slotCount >= 1 && parts[3] != -1)
        {
            int count;
            count = (parts.length - 3) / 3;

            // At most slotCount attachment triples (slot, frame, transform) are used. A slot of -1
            // ends the list, and a slot outside the range is skipped.
            if (count > slotCount)
            {
                count = slotCount;
            }

            int end = count * 3 + 3;
            short slotStart = sprite.slotStart[parts[0]];
            // cellLinks still holds the main frame's offset, width and height after its flips, so
            // attachments are placed from its drawn top-left corner and mirrored against its size.
            int baseX = cellLinks[0] - cellLinks[6];
            int baseY = cellLinks[1] - cellLinks[7];
            int savedX = cellLinks[4];
            int savedY = cellLinks[5];

            for (int p = 3; p < end; p += 3)
            {
                if (parts[p] == -1)
                {
                    return;
                }
                else if (parts[p] >= slotCount)
                {
                    continue;
                }

                int partFrame = sprite.partStart[sprite.slotData[slotStart + parts[p]]] + parts[p + 1];
                // slotData starts with slotCount entries giving the animation each slot draws,
                // followed by one (dx, dy) pair per slot for every frame. Example: with 3 slots,
                // frame 1 and slot 2 the pair sits at slotStart + 3 + 6 + 4 = slotStart + 13.
                int slotIndex = slotStart + sprite.slotCount[parts[0]] + sprite.slotCount[parts[0]] * parts[1] * 2 + parts[p] * 2;

                // A dx of -1 marks a slot that is not shown on this frame.
                if (sprite.slotData[slotIndex] == -1)
                {
                    continue;
                }

                cellLinks[0] = baseX;
                cellLinks[1] = baseY;
                int dx = sprite.slotData[slotIndex];
                int dy = sprite.slotData[slotIndex + 1];

                if (flags != 0)
                {
                    if ((flags & 8192) == 8192)
                    {
                        dx = savedX - dx;
                    }

                    if ((flags & 16384) == 16384)
                    {
                        dy = savedY - dy;
                    }
                }

                cellLinks[0] += dx;
                cellLinks[1] += dy;
                drawFrame(partFrame, parts[p + 2]);
            }
        }
    }
    private static final void drawFrame(int frame, int flags)
    {
        SpriteSet sprite = layers[currentSprite];
        cellLinks[2] = sprite.srcX[frame];
        cellLinks[3] = sprite.srcY[frame];
        cellLinks[4] = sprite.srcWidth[frame];
        cellLinks[5] = sprite.srcHeight[frame];
        cellLinks[6] = sprite.offsetX[frame];
        cellLinks[7] = sprite.offsetY[frame];
        cellLinks[8] = flags;
        loadCurrentFrame();
        int scratch = 0;

        if (cellLinks[8] != 0)
        {
            int p1 = findTransformIndex(cellLinks[8]);
            applyFlipBits(p1);
            cellLinks[8] = keyCodesB[p1];
        }

        drawPart();
    }
    public static final int getFrameValue(int part, int offset)
    {
        if (currentSprite < 0)
        {
            return -1;
        }
        else
        {
            SpriteSet sprite = layers[currentSprite];
            // Frame width doubles as the glyph advance in text layout. It returns 0 when widths
            // are not loaded and -1 with no current sprite.
            return sprite.srcWidth != null ? sprite.srcWidth[sprite.partStart[part] + offset] : 0;
        }
    }
    public static final boolean loadSegments(byte spriteIndex)
    {
        SpriteSet sprite = layers[spriteIndex];

        if (!sprite.loaded)
        {
            return false;
        }

        // Returns false both when the sprite is not loaded and when segments are already present.
        if (sprite.segmentData != null)
        {
            return false;
        }

        try
        {
            Class c = Class.forName("b");
        }
        catch (Exception classException)
        {
            return false;
        }

        try
        {
            InputStream stream = openResourceStream(delays[spriteIndex] + 2);
            DataInputStream dataStream = new DataInputStream(stream);
            // The layout is a count, then each segment's tile count, then three shorts per tile.
            sprite.segmentCount = dataStream.readShort();
            sprite.segmentSizes = new short[sprite.segmentCount];
            int total = 0;

            for (int index = 0; index < sprite.segmentCount; ++index)
            {
                sprite.segmentSizes[index] = dataStream.readShort();
                total += sprite.segmentSizes[index];
            }

            sprite.segmentData = readShortArray(total * 3, dataStream);
            dataStream.close();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    public static final void unloadSegments(byte spriteIndex)
    {
        SpriteSet sprite = layers[spriteIndex];
        sprite.segmentCount = 0;
        sprite.segmentSizes = null;
        sprite.segmentData = null;
    }
    public static final void drawSegment(int x, int y, int frame, int transform)
    {
        SpriteSet sprite = layers[currentSprite];

        // Frames past segmentCount draw nothing.
        if (frame >= sprite.segmentCount)
        {
            return;
        }

        int offset = 0;

        // A segment starts after three shorts for every tile of the earlier segments. Example:
        // sizes 4 and 2 put segment 2 at 18.
        for (int index = 0; index < frame; ++index)
        {
            offset += sprite.segmentSizes[index] * 3;
        }

        drawTiles(x, y, transform, sprite.segmentData, offset, sprite.segmentSizes[frame]);
    }
    // Each tile takes three shorts: frame index with 3 transform bits on top, then x and y
    public static final void drawTiles(int x, int y, int transform, short[] data, int start, int count)
    {
        SpriteSet sprite = layers[currentSprite];
        int scratch = 0;
        int scratch2 = 0;

        for (int n = 0; n < count; ++n)
        {
            // The low 13 bits select the frame. The top 3 bits are a frameIndexes index for the
            // tile's own transform.
            int index = data[start] & 8191;
            int flip = (data[start] & 57344) >> 13;
            cellLinks[0] = data[start + 1] - 44;
            cellLinks[1] = data[start + 2] - 66;
            cellLinks[2] = sprite.srcX[index];
            cellLinks[3] = sprite.srcY[index];
            cellLinks[4] = sprite.srcWidth[index];
            cellLinks[5] = sprite.srcHeight[index];
            // Tiles carry no offset, so each one is drawn with its top-left corner at the stored
            // position.
            cellLinks[6] = 0;
            cellLinks[7] = 0;
            cellLinks[8] = transform;
            loadCurrentFrame();

            if (transform != 0 || flip != 0)
            {
                int p1 = findTransformIndex(transform);

                // The tile's position is turned with the whole segment: 90 degrees maps (x, y) to
                // (-y, x), and each flip negates one axis. The tile's own flip is only combined
                // into the image transform.
                if ((frameIndexes[p1] & 511) == 90)
                {
                    int swap = cellLinks[1];
                    cellLinks[1] = cellLinks[0];
                    cellLinks[0] = -swap;
                }

                if ((frameIndexes[p1] & 16384) > 0)
                {
                    cellLinks[1] = -cellLinks[1];
                }

                if ((frameIndexes[p1] & 8192) > 0)
                {
                    cellLinks[0] = -cellLinks[0];
                }

                p1 = combineTransforms(p1, flip);
                applyFlipBits(p1);
                cellLinks[8] = keyCodesB[p1];
            }

            cellLinks[0] += x;
            cellLinks[1] += y;
            drawPart();
            start += 3;
        }
    }
    private static final int combineTransforms(int first, int second)
    {
        // Index 0 is treated as no transform and leaves the first one unchanged.
        if (second == 0)
        {
            return first;
        }

        int transformA = frameIndexes[first];
        int transformB = frameIndexes[second];

        // Adds the two angles. A sum above 90 gives the same fold as findTransformIndex, so 90 +
        // 90 becomes 0 with both flips toggled. The second transform's own flips are then applied
        // on top.
        if ((transformA & 511) + (transformB & 511) > 90)
        {
            transformA ^= 16384;
            transformA ^= 8192;
            transformA = (transformA & 24576) | ((transformA & 511) + (transformB & 511) - 180);
        }
        else
        {
            transformA = (transformA & 24576) | ((transformA & 511) + (transformB & 511));
        }

        if ((transformB & 16384) > 0)
        {
            transformA ^= 16384;
        }

        if ((transformB & 8192) > 0)
        {
            transformA ^= 8192;
        }

        return findTransformIndex(transformA);
    }
    public static final void setDefaultFrame(byte anim, byte frame)
    {
        animState = anim;
        defaultFrame = frame;
    }
//  FrameHandler
//############################### Text Handler
    public static final void drawText(byte[] data, int x, int y, int start, int end)
    {
        int[] parts = new int[] { 0, 0, 0 };
        pushFrame();

        if (hasBorder)
        {
            y += 8;
        }

        // With end -1 the loop runs until a -2 byte. A -1 byte adds 5 pixels of space. Any other
        // byte is a glyph animation index, and glyphs overlap by one pixel.
        for (int index = start; index <= end || end == -1; ++index)
        {
            if (data[index] == -1)
            {
                x += 5;
            }
            else if (data[index] == -2)
            {
                break;
            }
            else
            {
                parts[0] = data[index];
                drawSpriteParts(x, y, parts);
                x += getFrameValue(parts[0], 0) - 1;
            }
        }

        popFrame();
    }
    public static final void drawTextAt(int x, int y, int start)
    {
        drawText(bytesA, x, y, start, -1);
    }
    public static final boolean fitsText(int x, int y, int width, int height, int start, int end, int maxLines)
    {
        return layoutText(x, y, width, height, start, end, maxLines, true) <= height;
    }
    public static final int getTextWidth(int maxWidth, int start, int end, int maxLines)
    {
        // The value is the height from layoutText plus 10.
        return layoutText(0, 0, maxWidth, 1000, start, end, maxLines, false) + 10;
    }
    // Word-wraps the text (-1 separates words, -2 breaks lines), skipping the first lines while maxLines is positive
    public static final int layoutText(int x, int y, int maxWidth, int height, int start, int end, int maxLines, boolean draw)
    {
        int scratch = 0;
        int lineY = y;
        int lineWidth = 0;
        int pos = start;
        int segStart = start;

        while (true)
        {
            // bytesA[pos] is read before pos is checked against end, so bytesA[end] must exist.
            if (bytesA[pos] == -1 || pos >= end || bytesA[pos] == -2)
            {
                int width = measureRange(segStart, pos);
                int lineX;

                if (lineWidth + width > maxWidth)
                {
                    // While maxLines is positive, lines are counted as skipped. They are measured,
                    // but they are not drawn and do not move lineY down.
                    --maxLines;

                    if (maxLines < 0)
                    {
                        lineY += 10;
                    }

                    lineX = x;
                    lineWidth = width + 5;
                }
                else
                {
                    lineX = lineWidth + x;
                    lineWidth += width + 5;
                }

                // Returns height + 1 as soon as a line would reach the bottom edge, so fitsText
                // reports false.
                if (y + height <= lineY + 10)
                {
                    return height + 1;
                }

                if (maxLines <= 0 && draw)
                {
                    drawText(bytesA, lineX, lineY, segStart, pos);
                }

                if (bytesA[pos] == -2)
                {
                    while (bytesA[pos] == -2)
                    {
                        --maxLines;

                        if (maxLines < 0)
                        {
                            lineY += 10;
                        }

                        ++pos;
                    }

                    lineWidth = 0;
                    segStart = pos;
                }
                else
                {
                    segStart = pos + 1;
                }

                if (pos >= end)
                {
                    // The result is the height used, counted from y in steps of 10 per line.
                    return lineY - y;
                }
            }

            ++pos;
        }
    }
    public static final void loadTextData(int index)
    {
        bytesA = loadResourceBytes(index);
    }
    public static final int measureRange(int start, int end)
    {
        pushFrame();
        int total = 0;

        for (int index = start; index < end; ++index)
        {
            total += getFrameValue(bytesA[index], 0) - 1;
        }

        popFrame();
        return total;
    }
    public static final int measureLine(int start)
    {
        pushFrame();
        int total = 0;

        // Needs a -2 terminator, otherwise it reads past the line.
        for (int index = start; bytesA[index] != -2; ++index)
        {
            if (bytesA[index] == -1)
            {
                total += 5;
            }
            else
            {
                total += getFrameValue(bytesA[index], 0) - 1;
            }
        }

        popFrame();
        return total;
    }
    public static final int maxLineWidth(int[] lines)
    {
        int max = 0;

        for (int index = 0; index < lines.length; ++index)
        {
            int width = measureLine(lines[index]);

            if (width > max)
            {
                max = width;
            }
        }

        return max;
    }
    public static final void pushFrame()
    {
        // Only one saved state exists. A push made while the font frame is already set returns
        // early and leaves the saved state in place, so inner calls such as measureRange do not
        // overwrite it.
        if (currentSprite == animState && layers[currentSprite].frameIndex == defaultFrame)
        {
            return;
        }

        direction = currentSprite;
        mode = currentFrameIndex;
        setFrame(animState, defaultFrame);
    }
    public static final void popFrame()
    {
        // Nothing is restored if no sprite was saved or the saved sprite is still current.
        if (direction == currentSprite || direction == -1)
        {
            return;
        }

        setFrame(direction, mode);
    }
//  Text Handler
//############################### Sound Handler
    private static final String[] soundFiles;
    private static final String[] soundTypes;
    private static final int[] widths;
    private static Player[] players;
    private static final int[] spriteOffsets;
    public static boolean active2;
    private static int activeSpriteCount;
    private static long musicTimeLeft;
    private static long lastKeyTime;
    private static byte[] animFrames2;
    public static boolean[] flagsA;
    public static boolean[] activeFlags;
    private static final void initPlayers()
    {
        players = new Player[soundFiles.length];
    }
    private static final boolean loadSound(int index)
    {
        if (index < 0)
        {
            return false;
        }

        if (players[index] != null)
        {
            return true;
        }

        try
        {
            InputStream resourceAsStream = Class.forName("b").getResourceAsStream(soundFiles[index]);
            players[index] = Manager.createPlayer(resourceAsStream, soundTypes[index]);
            players[index].realize();
            ((VolumeControl)((Controllable)players[index]).getControl("VolumeControl")).setLevel(100);
        }
        catch (Exception exception)
        {
            // Any failure leaves the slot null, so a later call retries the load.
            players[index] = null;
        }

        if (players[index] != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    private static final void releaseSound(int index)
    {
        // activeSpriteCount holds the index of the playing track, or -1. Releasing that track
        // stops the music first.
        if (activeSpriteCount == index)
        {
            stopMusic();
        }

        if (players[index] == null)
        {
            return;
        }

        try
        {
            players[index].deallocate();
            players[index].close();
        }
        catch (Exception exception)
        {
            ;
        }

        players[index] = null;
    }
    private static final boolean playSound(int index)
    {
        try
        {
            players[index].prefetch();
            // A loop count of -1 makes the player repeat until stopped.
            players[index].setLoopCount(flagsA[index] ? -1 : 1);
            players[index].start();
            return true;
        }
        catch (Exception exception)
        {
            return false;
        }
    }
    private static final void stopCurrentSound()
    {
        try
        {
            players[activeSpriteCount].stop();
            players[activeSpriteCount].deallocate();
        }
        catch (Exception exception)
        {
            ;
        }
    }
    private static final void initSound()
    {
        flagsA = new boolean[soundFiles.length];
        activeFlags = new boolean[soundFiles.length];
        animFrames2 = new byte[soundFiles.length];
        active2 = true;
        activeSpriteCount = -1;
        initPlayers();
    }
    // Counts down the play time of a non-looping track and stops it when it runs out
    private static final void updateMusicTimer()
    {
        if (active2 && activeSpriteCount >= 0 && !flagsA[activeSpriteCount])
        {
            // Only tracks marked 1 in animFrames2 are timed. The time since the last check is
            // subtracted on each call.
            if (animFrames2[activeSpriteCount] == 1)
            {
                musicTimeLeft -= ((long) System.currentTimeMillis() - lastKeyTime);

                if (musicTimeLeft <= 0L)
                {
                    stopMusic();
                    return;
                }

                lastKeyTime = (long)System.currentTimeMillis();
            }
        }
        else
        {
            return;
        }
    }
    private static final void releaseAllSounds()
    {
        for (int index = 0; index < soundFiles.length; ++index)
        {
            releaseSound(index);
        }

        // After this, initSound must run again before any sound call, because the arrays are null.
        players = null;
        animFrames2 = null;
        flagsA = null;
        activeFlags = null;
    }
//  Sound Handler
}
