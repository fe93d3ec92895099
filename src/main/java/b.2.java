import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public class b extends GameCanvas implements Runnable {
	
	public static final String[] fxs = 
	{
			"prota",
			"aguila",
			"chaman",
			"mono",
			"piranya",
			"planta",
			"serpiente",
			"objetos",
			"tuto",
			"bola",
			"f"
	};
	public static boolean gameActive;
	private static int tickCount;
	private static long lastTime;
	private static long startTime;
	private static long elapsedMiliSecs;
	private static Random random;
	public static byte state;
	private static boolean[] keyStates;
	private static short[] keyTimers;
	public static boolean[] keyPressed;
	public static Graphics screenGraphics;
	private static byte currentKey;
	private static byte previousKey;
	public static byte[] gameData;
	public static final int[] lookupTable;
	private static int[] scratch;
	private static Image image;
	public static byte mode;
	// Duración de cada sonido
	private static final int[] soundDurations;
	public static boolean soundEnabled;
	private static int currentSound;
	private static long soundDuration;
	private static long soundStartTime;
	private static byte[] soundPlaying;
	public static boolean[] soundInterrupts;
	public static RecordStore record_Store;
	public static byte[] saveData;
	public static int currentMap;
	// Transformaciones de los tiles
	private static final int[] anchos;
	public static byte[] tileFlags;
	public static short[] tileGraphics;
	public static byte[] entityTypes;
	public static byte[] entityX;
	public static byte[] entityY;
	public static byte[] entityStates;
	public static byte[] savedEntityStates;
	private static byte[] drawListItems;
	private static byte[] drawListTypes;
	private static byte[] drawListDepths;
	private static int[] drawListNext;
	private static int drawListHead;
	private static int freeListHead;
	public static byte[] spriteAnimations;
	public static byte[] spriteFrames;
	public static byte[] spriteImages;
	public static int[] spriteX;
	public static int[] spriteY;
	public static byte[] spriteLayers;
	public static byte[] spriteFlags;
	private static Image[] tilesets;
	private static Object[] layers;
	private static int layerCount;
	private static int mapWidth;
	private static int mapHeight;
	public static int mapColumns;
	public static int mapRows;
	public static int mapTileSize;
	private static int backgroundColor;
	public static int tileSize;
	private static int screenX;
	private static int screenY;
	public static int viewWidth;
	public static int viewHeight;
	private static int spawnRange;
	private static int activeRange;
	private static int spriteMargin;
	private static boolean clampCamera;
	public static int cameraX;
	public static int cameraY;
	private static int targetX;
	private static int targetY;
	private static boolean fullRedraw;
	private static Image buffer;
	private static Graphics bufferGraphics;
	private static int colBufX;
	private static int colBufY;
	private static int colWidth;
	private static int colHeight;
	private static int colScreenX;
	private static boolean colDirty;
	private static int lastCameraX;
	private static int lastCameraY;
	private static boolean resetPending;
	private static boolean rowDirty;
	private static boolean row2Dirty;
	private static boolean col2Dirty;
	private static int col2BufX;
	private static int col2BufY;
	private static int col2Width;
	private static int col2Height;
	private static int col2ScreenX;
	private static int rowBufX;
	private static int rowBufY;
	private static int rowWidth;
	private static int rowHeight;
	private static int rowScreenY;
	private static int row2BufX;
	private static int row2BufY;
	private static int row2Width;
	private static int row2Height;
	private static int row2ScreenY;
	private static int bufferScrollX;
	private static int bufferScrollY;
	public static int[] anchos4;
	// Lista de los archivos de recursos
	public static final String[] rutas_archivos;
	
	
	
	/**
	 * Asking for the sound that is already playing does nothing. A sound already playing is cut
	 * only when the new one may interrupt it. State is updated only after startSound succeeds.
	 */
	public static final void playSound(int n){
	    if (!soundEnabled || n < 0 || currentSound == n) {
	      return;
	    }

	    if (currentSound != -1) {
	      // Solo se corta el sonido actual si el nuevo puede interrumpirlo
	      if (!soundInterrupts[n]) {
	        return;
	      }
	      else{
	    	  stopSound();
	      }
	      
	    }
	    if (!startSound(n)) {
	      return;
	    }
	    currentSound = n;
	    soundPlaying[n] = 1;
	    soundDuration = soundDurations[n];
	    soundStartTime = System.currentTimeMillis();
	}
	
	public static final void stopSound() {
		// currentSound is -1 when nothing is playing.
		if (currentSound < 0) { return; }
		stopSoundPlayback();
		soundPlaying[currentSound] = 0;
		currentSound = -1;
		soundDuration = (-1);
		soundStartTime = (0);
	}
	
	
	// Sistema de guardado
	private static final void openSaveStore(){
		// la variable que va a guardar
		saveData = new byte[22];
		// empieza a guardar
	    saveData[0] = (byte) 0xFF;
	    // Record 1 holds 22 bytes, with byte 0 set to 0xFF on a new store. If opening fails,
	    // record_Store stays null and later loads and writes fail without an error.
	    try { 
			// Crear RecordStore
	    	record_Store = RecordStore.openRecordStore("Livingstone", true); 
			// Contenía registros?
		    if(record_Store.getNumRecords() == 0) {
		    	record_Store.addRecord(saveData, 0, saveData.length); 
		    }
		    else {loadSaveData();}
		    
		} 
	    catch(Exception exc) {
	    	record_Store = null; 
		}
	}

	private static void closeSaveStore() {
		try {
			// Saves before closing. saveData is cleared even if either step fails.
			writeSaveData();
			record_Store.closeRecordStore(); 
		} 
		catch(Exception exc) { }
		saveData = null; 
	}

	public static final void loadSaveData() { 
		try { 
			// On failure the saveData already in memory is kept.
			saveData = record_Store.getRecord(1);
		} 
		catch(Exception exc) { }
	}

	public static final boolean writeSaveData() {
		try {
			record_Store.setRecord(1, saveData, 0, saveData.length);
			return true;
		} 
		catch(Exception exc) {
			return false; 
		}
	}
	
	
	// Archivos y recursos
	public static final byte[] readResource(String arq) {
		// Gives null if the resource cannot be opened or read.
		byte[] bytes = null;
		try {
			InputStream is = Class.forName("b").getResourceAsStream(arq);
			ByteArrayOutputStream os = new ByteArrayOutputStream(); 
			int b = is.read();
			while (b >= 0) {
				os.write(b);
				b = is.read(); 
			}
			bytes = os.toByteArray();
		}
		catch (Exception e) { }
		return bytes;
	}
	
	public static final short[] readShorts(int leng, DataInputStream stream) {
		short[] shorts = null;
		try {
			// If reading fails partway, the array is still returned and the entries not yet read
			// stay 0.
			shorts = new short[leng];
			for(int i=0;i < leng;i++) { 
				shorts[i] = stream.readShort(); 
			}
		} catch (Exception e) { }
		return shorts;
	}
	
	public static final int readInt(byte[] bytes, int startPos) {
		if (startPos < 0 || (startPos + 3) >= bytes.length) { return 0; }
		// Big-endian: bytes 00 00 01 02 give 258. Gives 0 when fewer than 4 bytes remain.
		return ((bytes[startPos] & 255) << 24) | ((bytes[startPos + 1] & 255) << 16) | ((bytes[startPos + 2] & 255) << 8) | (bytes[startPos + 3] & 255);
	}
	
	public static final void readFully(byte[] bytes, InputStream is) {
		int t = 0;
		int j = 0;
		try {
			// read can return fewer bytes than asked for, so it loops until the array is full or
			// the stream ends.
			do {
				j = is.read(bytes, t, bytes.length-t);
				t += j;
			} 
			while( t < bytes.length && j != -1);
		}
		catch(Exception e) { }
	}
	
	
	public static final void skipBytes(int n, InputStream toSkip__) {
		try {
			long j = 0;
			// skip can skip fewer bytes than asked for, so it repeats until n bytes are skipped.
			do { j += toSkip__.skip(n-j); } while (j < n);
		}
		catch(Exception e) { }
	}
	
	public static final InputStream openResource(int n) {
		InputStream stream = null;
		try {
			stream = Class.forName("b").getResourceAsStream("/"+rutas_archivos[n]);
		}
		catch(Exception e) { }
		return stream;
	}
	
	public static final byte[] loadResource(int n) {
		byte[] __bytes = null;
		__bytes = readResource("/"+rutas_archivos[n]); 
		return __bytes;
	}
	
	public static final Image loadImage(int n) {
		Image image = null;
		try{ image = Image.createImage("/"+rutas_archivos[n]); }
		catch(IOException e) { }
		return image;
	}
	
	public static final int randomInt(int nMin, int nMax) {
		// Shifting right without sign clears the sign bit, so the modulo is never negative. The
		// result runs from nMin to nMax, both included. For example, randomInt(2, 5) takes the
		// remainder by 4 and adds 2. nMax must not be less than nMin.
		return (random.nextInt() >>> 1) % ((nMax+1)-nMin) + nMin;
	}
	
	public static void initMap(){
		// -1 keeps paintMap from drawing until a map is set.
		currentMap = -1; 
		layers = new Object[16];
		layerCount = 0;
		drawListItems = new byte[34];
		drawListTypes = new byte[34];
		drawListDepths = new byte[34];
		drawListNext = new int[34];
		resetDrawList();
		spriteAnimations = new byte[32];
		spriteFrames = new byte[32];
		spriteImages = new byte[32];
		spriteX = new int[32];
		spriteY = new int[32];
		spriteLayers = new byte[32];
		spriteFlags = new byte[32];
		clampCamera = true;
		tileSize = 16;
		spawnRange = 16;
		activeRange = 16;
		spriteMargin = 0;
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		anchos4 = new int[2];
	}
	
	public static void clearSpriteFlags(){
		int n = 0;
		while (n < spriteFlags.length) { 
			spriteFlags[n] = 0; n++; }
	}
	
	public static void restoreEntityStates(boolean bool){
		int n = 0;
		// true resets every entity state through setEntityState. false copies back the snapshot
		// from saveEntityStates, which must be at least as long.
		if (bool) {
		    while (n < entityStates.length) { 
		    	setEntityState(n, false); n++; }
		} 
		else {
		    System.arraycopy(savedEntityStates, 0, entityStates, 0, entityStates.length);
		}
	}
	
	public static void saveEntityStates(){
		if (entityStates == null) { return; }
		System.arraycopy(entityStates, 0, savedEntityStates, 0, entityStates.length);
	}
	public static void setScreenOffset(int n, int n2){
		screenX = n;
		screenY = n2;
	}
	
	public static void setViewSize(int n, int n2){
		viewWidth = n;
		viewHeight = n2;
	}
	
	/**
	 * activeRange is always spawnRange plus n2. A sprite is hidden only once it is farther out
	 * than the point where it spawns.
	 */
	public static void setSpawnRange(int n, int n2){
		spawnRange = n;
		activeRange = n + n2;
	}
	
	public static void setSpriteMargin(int n){
		spriteMargin = toPixels(n);
	}
	
	public static void createBuffer(){
		// Made only once. A later setViewSize does not resize it until releaseBuffer is called.
		if (buffer != null) { return; }
		buffer = Image.createImage(viewWidth, viewHeight);
		bufferGraphics = buffer.getGraphics();
	}
	
	public static void releaseBuffer(){
		bufferGraphics = null;
		buffer = null;
	}
	
	public static void clearLayers(){
		for (int n = 0; n < 16; n++) {
			layers[n] = null;
		}
	    layerCount = 0;
	}
	
	public static void resetMap(boolean bool){
		clearSpriteFlags();
		resetObjects();
		resetState();
		resetSprites();
		resetDrawList();
	    restoreEntityStates(bool);
	}
	

	// Oculta los sprites que quedan fuera del área activa alrededor del centro de la vista
	public static void updateSpriteVisibility(){
		// Tile that holds the centre of the view. Sprites are shown or hidden by their distance
		// from it.
		int n = (-cameraX + (viewWidth >> 1)) / tileSize;
		int n2 = (-cameraY + (viewHeight >> 1)) / tileSize;
		for (int n3 = drawListHead; n3 >= 0; n3 = drawListNext[n3]) {
			if (drawListTypes[n3] == 0) {
				byte n4 = drawListItems[n3];
				// Sprite coordinates shifted right by 6 are compared directly against the centre
				// tile.
				int n5 = spriteX[n4] >> 6;
				if (n5 + activeRange < n || n5 - activeRange > n) {
					setSpriteHidden(n4, true);
				} else {
					n5 = spriteY[n4] >> 6;
					if (n5 + activeRange < n2 || n5 - activeRange > n2) { setSpriteHidden(n4, true);
					} else {setSpriteHidden(n4, false);}
				}
			}
		}
		processSprites(n, n2);
	}
	
	
	// Crea las entidades que entran en el rango de aparición
	public static void spawnEntities(){
		int n;
		int n2;
		int n5 = (-cameraX + (viewWidth >> 1)) / tileSize;
		int n7 = (-cameraY + (viewHeight >> 1)) / tileSize;
		if (entityTypes != null) {
			for (n = 0; n < entityTypes.length; n++) {
				// Only entities with bit 128 clear and zero in the low 7 bits are spawned.
				if ((entityStates[n] & 128) <= 0 && (entityStates[n] & 127) <= 0) {
					n2 = entityX[n] & 255;
					// Stopping at the first entity past the right edge of the range only works if
					// entities are stored in ascending x order.
					if (n2 - spawnRange > n5) { break; }
					int n3;
					if (n2 + spawnRange >= n5 && Math.abs((n3 = entityY[n] & 255) - n7) <= spawnRange) {
						spawnEntity(n, n2, n3);
					}
				}
			}
		}
		processEntities(n5, n7);
	}

	private static void setSpriteHidden(int n, boolean set) {
		if(set){ spriteFlags[n] |= 64; } 
		else { spriteFlags[n] &= ~64; }
	}
	
	public static boolean isSpriteHidden(int n) {
		return (spriteFlags[n] & 64) > 0;
	}
	
	public static int getTile(int n, int n2, int n3) {
		// Coordinates outside the map read as tile 0.
		if(n2 >= 0 && n3 >= 0 && n2 < mapWidth && n3 < mapHeight) {
			return ((byte[]) layers[n])[(n3 * mapWidth) + n2] & 255;
		} else { return 0; }
	}
	
	/**
	 * Centres the target in the view. With clamping on, cameraX stays between viewWidth minus the
	 * map width and 0. For a 176 px view and 20 tiles of 16 px that is -144 to 0.
	 */
	private static void updateCamera(){
		cameraX = -targetX + (viewWidth >> 1);
		cameraY = -targetY + (viewHeight >> 1);
		if (clampCamera) {
		    if (cameraX > 0) { cameraX = 0; }
		    if (cameraY > 0) { cameraY = 0; }
		    int n = viewWidth - (cameraX + mapTileSize * mapColumns);
		    if (n > 0) { cameraX += n; }
		    n = viewHeight - (cameraY + mapTileSize * mapRows);
		    if (n > 0) { cameraY += n; }
		}
	}
	
	/**
	 * A pending reset redraws the whole buffer instead of only the strips from the last move.
	 */
	private static void updateScroll(){
		if (!resetPending) {
		    computeDirtyStrips(-(cameraX - lastCameraX), -(cameraY - lastCameraY));
		    lastCameraX = cameraX;
		    lastCameraY = cameraY; 
		}
		else {
		    resetScroll();
			resetPending = false;
		}
	}
	
	// Calcula las franjas del buffer circular que hay que redibujar tras mover la cámara
	private static void computeDirtyStrips(int n, int n7){
		int n2 = Math.abs(n);
		int n4 = Math.abs(n7);
		int n5 = buffer.getWidth();
		int n6 = buffer.getHeight();
		int n8 = bufferScrollX;
		int n9 = bufferScrollY;
		colDirty = false;
		col2Dirty = false;
		rowDirty = false;
		row2Dirty = false;
		// A move of at least one full buffer width or height leaves nothing reusable, so the whole
		// buffer is marked for redraw and the wrap origin goes back to 0.
		if (n2 >= n5 || n4 >= n6) {
		    bufferScrollX = 0;
		    bufferScrollY = 0;
		    colBufY = 0;
		    colBufX = 0;
		    colWidth = n5;
		    colHeight = n6;
		    colScreenX = 0;
		    colDirty = true;
		    return;
		}
		if (n > 0) {
		    // Example with a 176 px buffer, bufferScrollX 160 and n 24. The first strip is buffer
		    // x 160, width 16, shown at screen x 152. The second is buffer x 0, width 8, shown at
		    // screen x 168. bufferScrollX then becomes 8.
		    if (n8 + n >= n5) {
		    	colBufX = n8;
		    	colBufY = 0;
		    	colWidth = n5 - n8;
		    	colHeight = n6;
		    	colScreenX = n5 - n;
		    	colDirty = true;
		    	if (n8 + n > n5) {
		    		col2BufX = 0;
		    		col2BufY = 0;
		    		col2Width = n - colWidth;
		    		col2Height = n6;
		    		col2Dirty = true;
		    		col2ScreenX = colScreenX + colWidth;
		    		bufferScrollX = col2Width;
		    	} 
		    	else {bufferScrollX = 0;}
		    } 
		    else {
		    	colBufX = n8;
		    	colBufY = 0;
		    	colWidth = n;
		    	colHeight = n6;
		    	colDirty = true;
		    	bufferScrollX = n8 + n;
		    	colScreenX = n5 - n;
		    }
		} 
		else if (n < 0) {
		    // Example with a 176 px buffer, bufferScrollX 8 and n -24. The second strip is buffer
		    // x 160, width 16, shown at screen x 0. The first is buffer x 0, width 8, shown at
		    // screen x 16. bufferScrollX then becomes 160.
		    if (n8 + n < 0) {
		    	col2Width = n2 - n8;
		    	col2BufX = n5 - col2Width;
		    	col2BufY = 0;
		    	col2Height = n6;
		    	col2ScreenX = 0;
		    	col2Dirty = true;
		    	if (n8 != 0) {
		    		colBufX = 0;
		    		colBufY = 0;
		    		colWidth = n8;
		    		colHeight = n6;
		    		colScreenX = col2Width;
		    		colDirty = true;
		      	}
		    	bufferScrollX = col2BufX;
		    } 
		    else {
		      	colBufX = (n8 + n);
		      	colBufY = 0;
		      	colWidth = n2;
		      	colHeight = n6;
		      	colDirty = true;
		      	colScreenX = 0;
		      	bufferScrollX = colBufX;
		    }
		}
		if (n7 > 0) {
		    if (n9 + n7 >= n6) {
		    	rowBufX = 0;
		    	rowBufY = n9;
		    	rowWidth = n5;
		    	rowHeight = n6 - n9;
		    	rowScreenY = n6 - n7;
		    	rowDirty = true;
		    	if (n9 + n7 > n6) {
		    		row2BufX = 0;
		    		row2BufY = 0;
		    		row2Width = n5;
		    		row2Height = n7 - rowHeight;
		    		row2ScreenY = rowScreenY + rowHeight;
		    		row2Dirty = true;
		    		bufferScrollY = row2Height;
		    	} 
		    	else {
		    		bufferScrollY = 0;
		    	}
		    } else {
		    	rowBufX = 0;
		    	rowBufY = n9;
		    	rowWidth = n5;
		    	rowHeight = n7;
		    	rowDirty = true;
		    	rowScreenY = n6 - n7;
		    	bufferScrollY = n9 + n7;
		    }
		} 
		else if (n7 < 0) {
		    if (n9 + n7 < 0) {
		    	row2BufX = 0;
		    	row2Height = n4 - n9;
		    	row2BufY = n6 - row2Height;
		    	row2Width = n5;
		    	row2ScreenY = 0;
		    	row2Dirty = true;
		    	if (n9 != 0) {
		    		rowBufX = 0;
		    		rowBufY = 0;
		    		rowWidth = n5;
		    		rowHeight = n9;
		    		rowScreenY = row2Height;
		    		rowDirty = true;
		      	}
		    	bufferScrollY = row2BufY;
		    } 
		    else {
		      	rowBufX = 0;
		      	rowBufY = (n9 + n7);
		      	rowWidth = n5;
		      	rowHeight = n4;
		      	rowDirty = true;
		      	rowScreenY = 0;
		      	bufferScrollY = rowBufY;
		    }
		}
	}
	
	private static void resetScroll(){
		colBufX = 0;
		colWidth = buffer.getWidth();
		colBufY = 0;
		colHeight = buffer.getHeight();
		colScreenX = 0;
		colDirty = true;
		bufferScrollX = 0;
		bufferScrollY = 0;
		col2Dirty = false;
		rowDirty = false;
		row2Dirty = false;
		lastCameraX = cameraX;
		lastCameraY = cameraY;
	}
	
	/**
	 * Draws nothing until a buffer exists and a map is set (currentMap >= 0). The caller's clip is
	 * saved here and restored at the end.
	 */
	public static void paintMap(Graphics g){
	    if (buffer == null) { return; }
	    if (currentMap < 0) { return; }
	    int n = g.getClipX();
	    int n2 = g.getClipY();
	    int n3 = g.getClipWidth();
	    int n4 = g.getClipHeight();
	    // Must run before the strips are drawn, because it sets the dirty flags and the new wrap
	    // origin that the strips use.
	    updateScroll();
	    if (fullRedraw) { resetScroll(); }
	    if (colDirty) {
	    	// Rows are wrapped too, so a column strip is drawn in two vertical pieces that meet at
	    	// bufferScrollY.
	    	if (bufferScrollY == 0) {
	    		drawLayers(bufferGraphics, 0, colBufX, colBufY, colScreenX, 0, colWidth, colHeight);
	    		} 
	    	else {
	    		drawLayers(bufferGraphics, 0, colBufX, bufferScrollY, colScreenX, 0, colWidth, viewHeight - bufferScrollY);
	    		drawLayers(bufferGraphics, 0, colBufX, 0, colScreenX, viewHeight - bufferScrollY, colWidth, bufferScrollY);
	    		}
    		}
	    if (col2Dirty) {
	    	if (bufferScrollY == 0) {
	    		drawLayers(bufferGraphics, 0, col2BufX, col2BufY, col2ScreenX, 0, col2Width, col2Height);
	    		} 
	    	else {
	    		drawLayers(bufferGraphics, 0, col2BufX, bufferScrollY, col2ScreenX, 0, col2Width, viewHeight - bufferScrollY);
	    		drawLayers(bufferGraphics, 0, col2BufX, 0, col2ScreenX, viewHeight - bufferScrollY, col2Width, bufferScrollY);
	    	}
	    }
	    if (rowDirty) {
	    	if (bufferScrollX == 0) {
	    		drawLayers(bufferGraphics, 0, rowBufX, rowBufY, 0, rowScreenY, rowWidth, rowHeight);
	    		}
	    	else {
	    		drawLayers(bufferGraphics, 0, bufferScrollX, rowBufY, 0, rowScreenY, viewWidth - bufferScrollX, rowHeight);
	    		drawLayers(bufferGraphics, 0, 0, rowBufY, viewWidth - bufferScrollX, rowScreenY, bufferScrollX, rowHeight);
	      	}
	    }
	    if (row2Dirty) {
	    	if (bufferScrollX == 0) {
	    		drawLayers(bufferGraphics, 0, row2BufX, row2BufY, 0, row2ScreenY, row2Width, row2Height);
	    		} 
	    	else {
	    		drawLayers(bufferGraphics, 0, bufferScrollX, row2BufY, 0, row2ScreenY, viewWidth - bufferScrollX, row2Height);
	    		drawLayers(bufferGraphics, 0, 0, row2BufY, viewWidth - bufferScrollX, row2ScreenY, bufferScrollX, row2Height);
	    	}
	    }
	    if (fullRedraw) { fullRedraw = false; }
	    g.translate(screenX, screenY);
	    g.setClip(0, 0, viewWidth, viewHeight);
	    // Shows the wrapped buffer in up to four pieces so that buffer column bufferScrollX lands
	    // at screen x 0. This assumes the buffer is still viewWidth by viewHeight. Anchor 20 is
	    // Graphics.TOP | Graphics.LEFT.
	    if (bufferScrollX == 0) {
	    	if (bufferScrollY == 0) {
	    		g.drawImage(buffer, 0, 0, 20); 
	    		}
	    	else {
	    		g.drawImage(buffer, 0, -bufferScrollY, 20);
	    		g.drawImage(buffer, 0, viewHeight - bufferScrollY, 20); 
	    	}
	  	} 
	    else {
	    	if (bufferScrollY == 0) {
	    		g.drawImage(buffer, -bufferScrollX, 0, 20);
	    		g.drawImage(buffer, viewWidth - bufferScrollX, 0, 20);
	      	} 
	    	else {
	    		g.drawImage(buffer, -bufferScrollX, -bufferScrollY, 20);
	    		g.setClip(viewWidth - bufferScrollX, 0, bufferScrollX, viewHeight - bufferScrollY);
	    		g.drawImage(buffer, viewWidth - bufferScrollX, -bufferScrollY, 20);
	    		g.setClip(0, viewHeight - bufferScrollY, viewWidth - bufferScrollX, bufferScrollY);
	    		g.drawImage(buffer, -bufferScrollX, viewHeight - bufferScrollY, 20);
	    		g.setClip(viewWidth - bufferScrollX, viewHeight - bufferScrollY, bufferScrollX, bufferScrollY);
	    		g.drawImage(buffer, viewWidth - bufferScrollX, viewHeight - bufferScrollY, 20);
	      	}
	    }
	    g.setClip(0, 0, viewWidth, viewHeight);
	    drawSprites(g, 0, viewWidth, viewHeight);
	    g.translate(-screenX, -screenY);
	    g.setClip(n, n2, n3, n4);
	}
	
	private static void drawLayers(Graphics g, int n2, int clipX, int clipY, int destX, int destY, int w, int h){
		while (n2 < layerCount) { 
			drawLayer(n2++, g, clipX, clipY, destX, destY, w, h); 
		}
	}
	/**
	 * Layer 0 is filled with backgroundColor first. Tiles are drawn in world steps of tileSize.
	 * The clip keeps them inside the strip being refreshed.
	 */
	private static void drawLayer(int n, Graphics g, int clipX, int clipY, int destX, int destY, int w, int h){
	    g.setClip(clipX, clipY, w, h);
	    if (n == 0) {
	    	g.setColor(backgroundColor);
		    g.fillRect(clipX, clipY, w, h);
		  }
	    byte[] tiles = null;
	    if ((tiles = (byte[])layers[n]) == null) { return; }
	    int c = tileSize;
	    int worldX = destX - cameraX;
	    int worldY = destY - cameraY;
	    int firstCol = worldX / c;
	    int row = worldY / c;
	    int lastCol = (worldX + w - 1) / c;
	    int lastRow = (worldY + h - 1) / c;
	    int startX = firstCol * c + cameraX - (destX - clipX);
	    int drawX = startX;
	    int drawY = row * c + cameraY - (destY - clipY);

	    while (row <= lastRow) {
	    	int col = firstCol;
	      while (col <= lastCol) {
	    	  int n6 = getTile(n, col, row);
		        if (tileGraphics[n6] != -1) {
		        	// tileGraphics packs the tileset index in bits 8-15, the source column in bits
		        	// 0-3 and the source row in bits 4-7, in tile units. A value of -1 means
		        	// nothing is drawn. The top two bits of tileFlags pick the transform from
		        	// anchos.
		        	g.drawRegion(tilesets[tileGraphics[n6] >> 8 & 0xff], (tileGraphics[n6] & 0xF) * c, (tileGraphics[n6] >> 4 & 0xF) * c, c, c, anchos[(tileFlags[n6] & 0xFF) >> 6], drawX, drawY, 20);
		        }
		        col ++;
	        drawX += c;
	      }
	        row ++;
	    drawY += c;
	    drawX = startX;
	    }
	}
	private static void drawSprites(Graphics g, int n2, int n, int n3){
		while (n2 < layerCount) { drawLayerSprites(n2++, g, n, n3, true); }
	}

	private static void drawLayerSprites(int n, Graphics g, int n2, int n3, boolean bool){
	    for (int i = drawListHead; i >= 0; i = drawListNext[i]) {
		      switch (drawListTypes[i]) {
		      case 0: drawSprite(drawListItems[i], g, n, n2, n3); break;
		      case 1: drawEffect(drawListItems[i], g, n); break;
		      default: break;
		      }
	    }
	}
	private static void drawSprite(int n, Graphics g, int n2, int n3, int n4)
	{
	    if (spriteLayers[n] != n2) { return; }
	    // Only sprites with bit 0x8 set are drawn. addSprite sets flags 9, which is in use (0x1)
	    // plus 0x8.
	    if ((spriteFlags[n] & 0x8) == 0) { return; }
	    int n5 = toPixels(spriteX[n]) + cameraX;
	    int n6 = toPixels(spriteY[n]) + cameraY;
	    // Sprites farther than spriteMargin outside the view are skipped.
	    if (n5 + spriteMargin <= 0 || n6 + spriteMargin <= 0 || n5 - spriteMargin >= n3 || n6 - spriteMargin >= n4) { return; }
	    int n7 = spriteFlags[n];
	    int n7_2 = 0;
	    // Flag bits 0x2 and 0x4 are passed to drawFrame as 0x2000 and 0x4000.
	    if ((n7 & 0x2) > 0) { n7_2 = 0x2000; }
	    if ((n7 & 0x4) > 0) { n7_2 |= 0x4000; }
	    setFrame(spriteAnimations[n], spriteFrames[n]);
	    g.setClip(0, 0, n3, n4);
	    drawFrame(n5, n6, spriteImages[n] & 0xFF, n7_2);
	}
	/**
	 * Bit 0x1 marks a slot as in use. Gives -1 when all 32 slots are taken.
	 */
	public static int findFreeSprite(){
	    for (int i = 0; i < 32; i++) {
	      if ((spriteFlags[i] & 0x1) == 0) { return i; }
	    }
	    return -1;
	}
	
	public static int addSprite(int n, int n3, int n4, int n5, int n6){
	    int n7 = findFreeSprite();
	    if (n7 < 0) { return -1; }
	    spriteAnimations[n7] = (byte)n;
	    spriteFrames[n7] = 0;
	    spriteImages[n7] = (byte)n3;
	    spriteX[n7] = n4;
	    spriteY[n7] = n5;
	    spriteLayers[n7] = 0;
	    spriteFlags[n7] = 9;
	    addToDrawList(n7, 0, n6);
	    return n7;
	}
	public static void removeSprite(int n){
    	spriteFlags[n] = 0;
	    removeFromDrawList(0, n);
	 }
	public static void setCameraTarget(int n, int n2){
	    targetX = toPixels(n);
	    targetY = toPixels(n2);
	    updateCamera();
	}
	// Encadena todos los nodos libres de la lista de dibujo
	private static void resetDrawList(){
	    // Chains every node into the free list from 33 down to 0. Next is -1 at the end, and
	    // drawListHead -1 means the draw list is empty.
	    for (int n = 33; n >= 0; n--) {
	      drawListNext[n] = (n - 1);
	    }
	    freeListHead = 33;
	    drawListHead = -1;
	}
}
