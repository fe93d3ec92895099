import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All state here is static, so only one stage, one level and one set of actors and links exist at
 * a time.
 */
public class b extends GameCanvas implements Runnable {

    public static final String[] characterNames = new String[]{"prota","aguila","chaman","mono","piranya","planta","serpiente","objetos","tuto","bola","f"};

    private static int frameCount;
    private static long frameStartTime;
    private static long elapsedBase;
    private static Random random;
    public static byte currentKeyCode;
    private static boolean[] flagsArray;
    private static byte direction;
    private static byte animState;
    private static byte defaultFrame;

    public static final int[] frameIndexes;
    public static final int[] keyCodesB;

    private static int[] cellLinks;
    public static SpriteSet[] layers;
    public static byte currentSprite;
    public static boolean hasBorder;

    private static final String[] soundFiles;
    private static final String[] soundTypes;

    private static final int[] delays2;

    public static boolean active2;
    private static long lastKeyTime;
    public static boolean[] activeFlags;
    private static Player[] players;
    public static RecordStore recordStore;
    public static byte[] saveData;
    public static int stageIndex;

    private static byte[] bytesD;
    private static int[] intsC;
    private static final int[] flipTable;

    public static byte[] bytesE;
    public static byte[] animFrames;
    public static short[] shortsA;
    public static byte[] objectTypes;
    public static byte[] bytesH;
    public static byte[] objectX;
    public static byte[] objectY;
    public static byte[] bytesK;
    public static byte[] bytesL;
    private static byte[] bytesM;
    private static byte[] bytesN;
    private static byte[] bytesO;
    private static int[] entityNext;
    private static int countA;
    private static int countB;

    public static byte[] bytesS;
    public static byte[] bytesT;
    private static Image[] tileImages;
    private static Object[] layerData;

    private static int indexA;
    private static int indexB;
    private static int cursorX;
    public static int hintCount;
    public static int mapRows;
    public static int tileSize;
    private static int cameraY3;
    public static int cellSize;
    private static int cacheVersion;
    public static int viewWidth;
    public static int viewHeight;
    private static int cullRadius;

    private static int indexH;
    public static int cameraX2;
    public static int cameraY2;
    private static boolean flagF;
    private static boolean flagH;
    private static int lastCount;
    private static int nextSpawnDelay;

    public static Object[] levelData;
    public static int[] intsG;
    public static int[] intsH;
    public static byte[] bytesU;
    public static byte[] bytesV;
    public static int[] collisionPoint;
    private static Object[] objectsC;
    private static Object[] objectsD;
    private static Object[] objectsE;
    public static boolean[] flagsC;
    private static byte[] actorPoly;
    public static int[] actorX;
    public static int[] actorY;
    private static byte[] actorVertex;
    public static int[] actorSteps;
    private static byte[] actorFlags;
    public static byte[] actorDir;

    private static byte[] animTable;
    private static short[] shortsB;
    private static short[] shortsC;
    private static byte[] bytesAb;
    private static byte[] bytesAc;
    private static byte[] bytesAd;
    private static boolean[] slotLocked;

    /**
     * Nodes move from the free list headed by countB into the list headed by countA, which stays
     * in ascending priority order. When no node is free the item is dropped without notice. item,
     * kind and priority are each stored as a byte.
     */
    private static void heapInsert(int item, int kind, int priority) {
        if(countB < 0)
            return;

        bytesM[countB] = (byte)item;
        int node = countB;
        countB = entityNext[node];
        bytesN[node] = (byte)kind;
        bytesO[node] = (byte)priority;

        // Keep the list sorted by priority: find the last node whose
        // priority is not above the new one and insert after it.
        int prev = -1;
        // Using <= lets a new node go after existing nodes of equal priority, so equal priorities
        // keep their insertion order.
        for(int cur = countA; cur >= 0 && bytesO[cur] <= priority; cur = entityNext[cur]) {
            prev = cur;
        }

        if(prev < 0) {
            entityNext[node] = countA;
            countA = node;
            return;
        }

        entityNext[node] = entityNext[prev];
        entityNext[prev] = node;
    }

    /**
     * Unlinks only the first node matching both kind and item and pushes it back onto the free
     * list. If nothing matches, nothing changes.
     */
    private static void heapRemove(int kind, int item) {
        int prev = -1;
        for(int cur = countA; cur >= 0; cur = entityNext[cur]) {
            if(bytesN[cur] == kind && bytesM[cur] == item) {
                if(prev < 0) {
                    countA = entityNext[cur];
                } else {
                    entityNext[prev] = entityNext[cur];
                }
                entityNext[cur] = countB;
                countB = cur;
                return;
            }
            prev = cur;
        }
    }

	/**
	 * Returns null if the resource cannot be opened. Callers then throw on their first read and
	 * end in their own catch.
	 */
	private static DataInputStream openTmapStream() {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(Class.forName("b").getResourceAsStream("/tmap.bin"));
		}catch(Exception e) {
			
		}
		return stream;
	}
	
    /**
     * The file begins with an int giving the offset of the stage header. Four is subtracted
     * because reading that int already used four bytes. Any read failure is swallowed, and
     * stageIndex is set before anything is read.
     */
    public static void loadStage(int index) {
        try{
            DataInputStream stream = openTmapStream();
            stageIndex = index;
            int readInt;
            skipBytes((readInt = stream.readInt()) - 4, (InputStream)stream);
            int count;
            bytesD = new byte[count = stream.read()];
            intsC = new int[count];
            count--;
            // Entries are filled from the last index down, so the file stores the table in reverse
            // order.
            for(; count >= 0; count--){
                bytesD[count] = stream.readByte();
                intsC[count] = stream.readInt();
            }
            cellSize = stream.read();
            cameraY3 = stream.readInt();
            // Example: cellSize 12 gives tileSize 192.
            tileSize = cellSize << 4;
            int imageCount;
            tileImages = new Image[imageCount = stream.read()];
            int frames;
            // One extra entry is reserved at index 0 and filled in code, with shortsA -1 and
            // animFrames 3. Entries read from the file start at index 1.
            bytesE = new byte[frames = stream.read() + 1];
            animFrames = new byte[frames];
            shortsA = new short[frames];
            shortsA[0] = (short)-1;
            animFrames[0] = 3;
            for(int i = 1; i < frames; i++) {
                bytesE[i] = stream.readByte();
                animFrames[i] = stream.readByte();
                shortsA[i] = stream.readShort();
            }
            stream.close();
            return;
        }
        catch(Exception e) {}
    }

    /**
     * Loads only when the slot is empty, so asking again for a loaded image costs nothing. Image i
     * comes from resource 37 + i.
     */
    public static void loadTileImage(int index) {
        if(tileImages[index] == null)
            tileImages[index] = loadResourceImage(37 + index);
    }

    public static void unloadTileImage(int index) {
        tileImages[index] = null;
    }

    public static void unloadAllTiles() {
        for(int i = tileImages.length - 1; i >= 0; i--)
            unloadTileImage(i);
    }

    /**
     * Release tile images whose bit is not set in mask, then load the missing ones.
     */
    private static void reloadTileImages(int mask) {
        // Everything outside the mask is unloaded and the collector is run before any new image is
        // loaded. This way the old and new images are not held in memory together.
        for(int i = tileImages.length - 1; i >= 0; i--)
            if((mask & (1 << i)) == 0)
                unloadTileImage(i);

        System.gc();

        for(int i = tileImages.length - 1; i >= 0; i--)
            if((mask & (1 << i)) > 0)
                loadTileImage(i);
    }

    public static void loadLevel(int level) {
        if(stageIndex == -1)
            return;

        int slot;
        // Takes the last table entry whose id equals level. That entry's offset in intsC is then
        // used to seek in the file.
        for(slot = bytesD.length - 1; slot >= 0 && bytesD[slot] != level; slot--)
            ;

        // Release leftovers from the previous level before reading the new one
        clearPolygons();
        objectTypes = null;
        bytesH = null;
        objectX = null;
        objectY = null;
        bytesK = null;
        bytesL = null;

        // The old layers are dropped before the new data is read, so a failed read leaves no layer
        // from the previous level.
        for(int i = 0; i < 16; i++)
            layerData[i] = null;

        try{
            DataInputStream stream = openTmapStream();

            int read;
            skipBytes(intsC[slot], (InputStream)stream);

            // With zero objects the object arrays stay null. updatePolygonVisibility tests
            // objectTypes for this.
            if((read = stream.read()) > 0) {
                objectTypes = new byte[read];
                bytesH = new byte[read];
                objectX = new byte[read];
                objectY = new byte[read];
                bytesK = new byte[read];
                bytesL = new byte[read];
            }

            for(int i = 0; i < read; i++){
                objectTypes[i] = (byte)stream.read();
                bytesH[i] = (byte)stream.read();
                objectX[i] = (byte)stream.read();
                objectY[i] = (byte)stream.read();
                bytesK[i] = (byte)stream.read();
            };

            loadPolygons(stream);

            // read1 is the tile-image mask passed to reloadTileImages, so only bits 0 to 7 can be
            // set.
            int read1 = stream.read();
            int read2;
            // Each nibble holds a size minus one. Example: read2 0x3F gives hintCount 16 and
            // mapRows 4, so indexB is 256, cursorX is 64, and each layer is 16384 bytes.
            hintCount = ((read2 = stream.read()) & 15) + 1;
            mapRows = ((read2 >> 4) & 15) + 1;
            indexB = hintCount * 16;
            cursorX = mapRows * 16;
            indexA = stream.read();

            // Bit i of this mask says whether layer i is in the file. Only the low 16 bits are
            // tested, so sign extension of the short does not matter.
            int readShort = stream.readShort();
            for(int i = 0; i < 16; i++){
                layerData[i] = null;
                if((readShort & 1) > 0){
                    layerData[i] = new byte[indexB * cursorX];
                    readFully((byte[])layerData[i], stream);
                }
                readShort >>= 1;
            }

            stream.close();

            reloadTileImages(read1);
            flagF = true;

            return;
        }
        catch(Exception e) {}
    }

    /**
     * Bit 7 of bytesK is the active flag. The low seven bits hold the cell target plus one.
     */
    public static void setActive(int index, boolean active) {
        if(active)
            bytesK[index] |= 0x80;
        else
            bytesK[index] &= ~0x80;
    }

    public static boolean isActive(int index) {
        if((bytesK[index] & 0x80) > 0)
            return true;
        return false;
    }

    /**
     * A stored 0 yields -1 (no target). Example: 0x83 is an active object with target 2.
     */
    public static int getCellTarget(int index) {
        return (bytesK[index] & 0x7F) - 1;
    }

    /**
     * Bit 1 of bytesT marks solid and bit 3 marks hidden. Other bits are left as they are.
     */
    public static void setSolid(int index, boolean solid) {
        if(solid)
            bytesT[index] |= 2;
        else
            bytesT[index] &= ~2;
    }

    public static boolean isSolid(int index) {
        if((bytesT[index] & 2) > 0)
            return true;
        return false;
    }

    public static void setHidden(int index, boolean hidden) {
        if(hidden)
            bytesT[index] |= 8;
        else
            bytesT[index] &= ~8;
    }

    public static int getTileFlags(int index) {
        return animFrames[index];
    }

    public static int getTileAt2(int x, int y, int layer) {
        return getTileFlags(getTileAt(x, y, layer));
    }

    /**
     * Map units are 64 per tile. Example: 200 gives tile 3.
     */
    public static int toTileCoord(int value) {
        return value >> 6;
    }

    /**
     * Example: tile 3 gives 224, the centre of the 64-unit tile.
     */
    public static int toTileCenter(int value) {
        return (value << 6) + 32;
    }

    /**
     * Converts map units to pixels at cellSize pixels per tile. Example: cellSize 16 and value 128
     * give 32.
     */
    public static int scaleToView(int value) {
        return (value * cellSize) >> 6;
    }

    public static int scaleFromView(int value) {
        return (value << 6) / cellSize;
    }

    /**
     * Coordinates come in map units; convert these to view coordinates and
     * return true if the region overlaps the view.
     */
    public static boolean isRectVisible(int x1, int y1, int x2, int y2) {
        int left;
        if((left = (scaleToView(x1) + cameraX2)) > viewWidth)
            return false;

        int top;
        if((top = (scaleToView(y1) + cameraY2)) > viewHeight)
            return false;

        int right;
        if((right = (scaleToView(x2) + cameraX2)) < 0)
            return false;

        int bottom;
        if((bottom = (scaleToView(y2) + cameraY2)) < 0)
            return false;

        return true;
    }

    public static void initPaths() {
        levelData = new Object[2];
        intsG = new int[2];
        intsH = new int[2];
        bytesU = new byte[2];
        bytesV = new byte[2];
        for(int i = 0; i < 2; i++)
            levelData[i] = null;
    }

    /**
     * Only two path slots exist. A null entry in levelData marks a free slot.
     */
    public static int findFreePath() {
        for(int i = 0; i < 2; i++)
            if(levelData[i] == null)
                return i;
        return -1;
    }

    /**
     * Returns -1 without storing anything when both slots are taken. Otherwise the path joins the
     * priority list as kind 1.
     */
    public static int addPath(short[] points, int x, int y, int priority) {
        int path;
        if((path = findFreePath()) < 0)
            return path;

        levelData[path] = points;
        intsG[path] = x;
        intsH[path] = y;
        bytesU[path] = (byte)0;
        bytesV[path] = (byte)0;

        heapInsert(path, 1, priority);
        return path;
    }

    public static void clearPaths() {
        for(int i = 0; i < 2; i++)
            freePath(i);
    }

    /**
     * The slot must also leave the priority list. Otherwise a stale node would keep pointing at
     * it.
     */
    public static void freePath(int path) {
        levelData[path] = null;
        heapRemove(1, path);
    }

    public static void setPathFlags(int path, int flags) {
        bytesU[path] = (byte)flags;
    }

    /**
     * Draws only when bytesV matches phase. addPath sets bytesV to 0.
     */
    private static void drawPath(int path, Graphics graphics, int phase) {
        if(bytesV[path] != phase)
            return;

        int step = 1;
        // Bit 0 of the path flags mirrors the path horizontally by negating every x offset.
        if((bytesU[path] & 1) > 0)
            step = -1;

        int x = intsG[path];
        int y = intsH[path];
        short[] points = (short[])levelData[path];

        // Positions build up in map units and are scaled again at each point, so rounding errors
        // do not add up along the path.
        int px = scaleToView(x);
        int py = scaleToView(y);

        graphics.translate(cameraX2, cameraY2);

        int i = 0;
        while(i < points.length) {
            switch(points[i++]) {
            // MOVETO by a relative offset
            case 2: {
                x += points[i++] * step;
                y += points[i++];
                px = scaleToView(x);
                py = scaleToView(y);
                continue;
            }
            // LINETO by a relative offset
            case 0: {
                x += points[i++] * step;
                y += points[i++];
                int nx = scaleToView(x);
                int ny = scaleToView(y);
                graphics.drawLine(px, py, nx, ny);
                px = nx;
                py = ny;
                continue;
            }
            // POLYLINE of relative offsets
            case 1: {
                int n = points[i++];
                while(n > 0) {
                    x += points[i++] * step;
                    y += points[i++];
                    int nx = scaleToView(x);
                    int ny = scaleToView(y);
                    graphics.drawLine(px, py, nx, ny);
                    px = nx;
                    py = ny;
                    n--;
                }
                continue;
            }
            // SETCOLOR
            case 3: {
                // Both halves are signed shorts, so a low half with its top bit set borrows one
                // from the high half.
                graphics.setColor((points[i] << 16) + points[i + 1]);
                i += 2;
                continue;
            }
            }
        }

        // Undoes the translate above so later drawing is not shifted.
        graphics.translate(-cameraX2, -cameraY2);
    }

    public static int sign(int value) {
        if(value > 0)
            return 1;
        if(value < 0)
            return -1;
        return 0;
    }

    /**
     * Line tracing: walks along the line from (x1,y1) to (x2,y2) for at most
     * maxSteps steps, storing the last visited point in out; returns the
     * number of steps taken.
     */
    public static int traceLine(int[] out, int x1, int y1, int x2, int y2, int maxSteps) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int sx = sign(dx);
        int sy = sign(dy);
        int majorStep = sx;
        int minorStep = 0;
        int majorDelta = Math.abs(dx);
        int minorDelta = Math.abs(dy);

        out[0] = x1;
        out[1] = y1;

        // Make the longer axis the major one
        if(majorDelta <= minorDelta) {
            majorStep = 0;
            minorStep = sy;
            majorDelta = minorDelta;
            minorDelta = Math.abs(dx);
        }

        // Limit the search
        if(majorDelta < maxSteps)
            maxSteps = majorDelta;

        // Starting the error at half the major delta centres the diagonal steps along the line.
        int err = majorDelta >> 1;

        for(int i = 0; i < maxSteps; i++) {
            out[0] = x1;
            out[1] = y1;

            // Diagonal step or straight step along the major axis
            if((err += minorDelta) >= majorDelta) {
                err -= majorDelta;
                x1 += sx;
                y1 += sy;
            } else {
                x1 += majorStep;
                y1 += minorStep;
            }
        }
        return maxSteps;
    }

    /**
     * With a count of zero the polygon arrays stay null.
     */
    private static void loadPolygons(DataInputStream stream) throws IOException {
        clearPolygons();

        int count;
        if((count = stream.read()) == 0)
            return;

        // Offsets added to every point of the polygons
        int xOffset = -(stream.read() & 0xFF);
        int yOffset = -(stream.read() & 0xFF);

        objectsC = new Object[count];
        objectsD = new Object[count];
        objectsE = new Object[count];
        flagsC = new boolean[count];

        for(int i = 0; i < count; i++) {
            short[] xs = new short[stream.read()];
            short[] ys = new short[xs.length];
            short[] box = new short[4];

            for(int j = 0; j < xs.length; j++) {
                xs[j] = (short)((stream.read() & 0xFF) + xOffset);
                ys[j] = (short)((stream.read() & 0xFF) + yOffset);
            }

            for(int j = 0; j < 4; j++)
                box[j] = (short)(stream.read() & 0xFF);

            // The box is minX, minY, maxX, maxY, the order the visibility tests expect.
            box[0] += xOffset;
            box[1] += yOffset;
            box[2] += xOffset;
            box[3] += yOffset;

            objectsC[i] = xs;
            objectsD[i] = ys;
            objectsE[i] = box;
            flagsC[i] = false;
        }
    }

    private static void clearPolygons() {
        objectsC = null;
        objectsD = null;
        objectsE = null;
        flagsC = null;
    }

    private static void resetPolygonVisibility() {
        for(int i = 0; i < flagsC.length; i++)
            flagsC[i] = false;
    }

    public static int getPolygonSize(int index) {
        return ((short[])objectsC[index]).length;
    }

    public static void initActors(int count) {
        actorPoly = new byte[count];
        actorX = new int[count];
        actorY = new int[count];
        actorVertex = new byte[count];
        actorSteps = new int[count];
        actorFlags = new byte[count];
        actorDir = new byte[count];
        // New arrays are zero-filled, which would read as polygon 0 in use. Freeing marks every
        // actor empty.
        resetActors();
    }

    public static void resetActors() {
        for(int i = 0; i < actorPoly.length; i++)
            freeActor(i);
    }

    /**
     * Search for the polygon which has a vertex at (x,y),
     * returns its index. If not found returns -1.
     */
    public static int findPolygon(int x, int y) {
        for(int i = 0; i < objectsC.length; i++)
            if(polygonVertexIndex(i, x, y) >= 0)
                return i;
        return -1;
    }

    /**
     * Search for which point of a polygon coincides with (x,y),
     * returns its index. If not found returns -1.
     */
    public static int polygonVertexIndex(int polygon, int x, int y) {
        short[] xs = (short[])objectsC[polygon];
        short[] ys = (short[])objectsD[polygon];

        for(int i = 0; i < xs.length; i++)
            if(x == xs[i] && y == ys[i])
                return i;
        return -1;
    }

    private static int findFreeActor() {
        for(int i = 0; i < actorPoly.length; i++)
            if(actorPoly[i] < 0)
                return i;
        return -1;
    }

    /**
     * Add an actor into a position of a polygon specifying the number of moves per turn.
     */
    public static int addActor(int polygon, int vertex, int steps, boolean noFlag) {
        int actor = findFreeActor();
        // vertex wraps around the polygon's point count.
        int v = vertex % ((short[])objectsC[polygon]).length;

        // Actor position and displacement
        actorPoly[actor] = (byte)polygon;
        actorVertex[actor] = (byte)v;
        actorX[actor] = toTileCenter(((short[])objectsC[polygon])[v]);
        actorY[actor] = toTileCenter(((short[])objectsD[polygon])[v]);
        // The extra step makes up for traceLine leaving out one step behind, so the actor moves
        // exactly steps per turn.
        actorSteps[actor] = steps + 1;
        // Bit 0 means moving forward and bit 1 means keep going at an end. Unless noFlag is true,
        // bit 1 is cleared, so the actor stops at an end of its polygon.
        actorFlags[actor] = 3;
        if(!noFlag)
            clearActorFlag(actor, 2);
        return actor;
    }

    public static void setActorFlag(int actor, int flag) {
        actorFlags[actor] |= flag;
    }

    public static void clearActorFlag(int actor, int flag) {
        actorFlags[actor] &= ~flag;
    }

    public static boolean hasActorFlag(int actor, int flag) {
        if((actorFlags[actor] & flag) > 0)
            return true;
        return false;
    }

    public static void freeActor(int actor) {
        actorPoly[actor] = (byte)-1;
    }

    public static void moveActor(int actor) {
        // Zero steps means the actor has stopped for good.
        if(actorSteps[actor] == 0)
            return;

        // Move towards the next vertex of the polygon
        byte polygon;
        int v = nextVertexIndex(polygon = actorPoly[actor], actorVertex[actor], hasActorFlag(actor, 1));
        int targetX = toTileCenter(((short[])objectsC[polygon])[v]);
        int targetY = toTileCenter(((short[])objectsD[polygon])[v]);
        int dist;
        // A result below the step budget means the next vertex lies within this move.
        if((dist = traceLine(collisionPoint, actorX[actor], actorY[actor], targetX, targetY, actorSteps[actor])) < actorSteps[actor]) {
            actorVertex[actor] = (byte)v;

            // Vertex reached: decide where to go next
            int next;
            if((next = nextVertexIndex(polygon, actorVertex[actor], hasActorFlag(actor, 1))) == 0 && actorVertex[actor] > 1) {
                // Wrapped around a closed polygon
                if(!hasActorFlag(actor, 2))
                    actorSteps[actor] = 0;
            } else if(next < actorVertex[actor]) {
                if(!hasActorFlag(actor, 2) && hasActorFlag(actor, 1))
                    actorSteps[actor] = 0;
                clearActorFlag(actor, 1);
            } else if(next > 0 && actorVertex[actor] == 0) {
                if(!hasActorFlag(actor, 2) && !hasActorFlag(actor, 1))
                    actorSteps[actor] = 0;
                setActorFlag(actor, 1);
            } else {
                setActorFlag(actor, 1);
            }
        }

        int dx;
        // Bits 0 and 1 hold the horizontal direction (1 negative, 2 positive). An axis with no
        // movement keeps its previous bits.
        if((dx = collisionPoint[0] - actorX[actor]) != 0) {
            actorDir[actor] &= 0xFC;
            if(dx > 0)
                actorDir[actor] |= 2;
            else
                actorDir[actor] |= 1;
        }
        int dy;
        // Bits 2 and 3 hold the vertical direction (4 negative, 8 positive).
        if((dy = collisionPoint[1] - actorY[actor]) != 0) {
            actorDir[actor] &= 0xF3;
            if(dy > 0)
                actorDir[actor] |= 8;
            else
                actorDir[actor] |= 4;
        }

        actorX[actor] = collisionPoint[0];
        actorY[actor] = collisionPoint[1];
    }

    private static int nextVertexIndex(int polygon, int vertex, boolean forward) {
        short[] xs = (short[])objectsC[polygon];
        short[] ys = (short[])objectsD[polygon];
        int last = xs.length - 1;
        int step = 1;

        if(!forward) {
            last = 0;
            step = -1;
        }

        // At the end in the current direction, a closed polygon (first point equals last) goes to
        // 0. An open one bounces back one vertex, and a single point stays put.
        if(vertex == last) {
            if(xs[0] == xs[xs.length - 1]
                 && ys[0] == ys[xs.length - 1])
                return 0;
            if(xs.length > 1)
                return vertex - step;
            return vertex;
        }

        return vertex + step;
    }

    public static void updatePolygonVisibility(int x, int y) {
        if(objectTypes == null)
            return;

        // Check if the point is near the bounding box of a polygon
        for(int i = objectsE.length - 1; i >= 0; i--) {
            // Once flagged, a polygon is not tested again until releasePolygonVisibility clears
            // it.
            if(!flagsC[i]) {
                short[] box;
                if((box = (short[])objectsE[i])[0] - cullRadius <= x && box[1] - cullRadius <= y &&
                    box[2] + cullRadius >= x && box[3] + cullRadius >= y) {
                    flagsC[i] = true;
                    // Start the polygon's objects that are not active yet
                    for(int j = bytesK.length - 1; j >= 0; j--)
                        if(getCellTarget(j) == i && !isActive(j))
                            dispatchAction(j, objectX[j] & 255, objectY[j] & 255);
                }
            }
        }
    }

    /**
     * Uses indexH as the margin, separate from the cullRadius used to switch a polygon on.
     */
    public static void releasePolygonVisibility(int x, int y) {
        // Clear polygons whose bounding box the point has left
        for(int i = objectsE.length - 1; i >= 0; i--) {
            short[] box;
            if(flagsC[i]
                 && ((box = (short[])objectsE[i])[0] - indexH > x || box[1] - indexH > y ||
                    box[2] + indexH < x || box[3] + indexH < y)) {
                flagsC[i] = false;
            }
        }
    }

    public static boolean isActorVisible(int actor) {
        byte polygon;
        // A free actor (polygon -1) is never visible.
        if((polygon = actorPoly[actor]) < 0)
            return false;
        return flagsC[polygon];
    }

    public static final void initLinks(int count) {
        animTable = loadResourceBytes(1);
        shortsB = new short[count];
        shortsC = new short[count];
        bytesAb = new byte[count];
        bytesAc = new byte[count];
        bytesAd = new byte[count];
        slotLocked = new boolean[count];
        // -1 in shortsB marks a free slot, so every slot starts free.
        for(count--; count >= 0; count--)
            shortsB[count] = (short)-1;
    }

    public static final void resetLinks() {
        for(int i = shortsB.length - 1; i >= 0; i--)
            shortsB[i] = (short)-1;
    }

    /**
     * Returns -1 when every slot is in use. value is truncated to a short.
     */
    public static final int allocLink(int value) {
        for(int i = 0; i < shortsB.length; i++) {
            if(shortsB[i] == (short)-1) {
                shortsB[i] = (short)value;
                shortsC[i] = (short)-1;
                bytesAb[i] = 0;
                bytesAc[i] = 0;
                bytesAd[i] = 0;
                slotLocked[i] = false;
                return i;
            }
        }
        return -1;
    }

    public static final void freeLink(int link) {
        shortsB[link] = (short)-1;
    }

    /**
     * bytesAc and bytesAd both start at value and bytesAb is reset. updateSlotDigit runs after all
     * fields are set.
     */
    public static final void setLink(int link, int target, int value, boolean locked) {
        shortsC[link] = (short)target;
        bytesAb[link] = 0;
        bytesAc[link] = (byte)value;
        bytesAd[link] = (byte)value;
        slotLocked[link] = locked;
        updateSlotDigit(link);
    }


}
