/*
 * Runs a whole game on a 176x220 GameCanvas. A thread loop updates, renders and flushes at most
 * about 16 frames a second. The state field drives a scene machine: start-up pictures and a sound
 * prompt, menus, a world map, a step-by-step loading screen, stage play and an ending. Key events
 * feed pendingPresses and keysDown, pollKeyPress picks one pressedKey per frame, updateLogic
 * advances the current scene and render draws it through auxGraphics. Stage play runs 34 entity
 * slots that drive map sprites, animation links, polygon-walking actors and two line-path slots
 * over a tile map, which is drawn through a wrapping off-screen buffer. All state is static and
 * the constructor must run first, because it builds the sprite sets, key arrays, sound tables and
 * save record that every later call reads.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public class GameScreen extends GameCanvas implements Runnable {
    /**
     * Base names of the eleven sprite sets. Position i here is the sprite index shared by
     * spriteSets, paletteCounts and spriteResourceIndices, and buildImage appends ".pal" to the
     * name to find set i's palette file.
     */
    public static final String[] spriteNames = {"prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos",
            "tuto", "bola", "f"};
    /**
     * Indexed in step with spriteNames, so both arrays must keep the same length and order;
     * index 10 is the set that loadResources loads and passes to setFontSprite.
     */
    public static final byte[] paletteCounts = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * The Menu given to the constructor. run calls its quit method once the loop has ended.
     */
    private static Menu owner;
    /**
     * Thread that executes run. The constructor creates and starts it only after every table the
     * loop reads has been built.
     */
    private static Thread gameThread;
    /**
     * Loop flag for run. The constructor sets it before the thread starts, and menu entry 38
     * clears it, which ends the loop after the current pass.
     */
    public static boolean running;
    /**
     * Frames counted since fpsTimer was last moved; run zeroes it once a second.
     */
    private static int frameCount;
    /**
     * Clock time in milliseconds when frameCount was last zeroed.
     */
    private static long fpsTimer;
    /**
     * Milliseconds from lastFrameStart to the end of this pass's flush. run sleeps for whatever is
     * left of 62 ms, so a 20 ms pass sleeps 42 ms.
     */
    private static long frameTime;
    /**
     * Taken after the sleep, so the next frameTime covers update, render and flush only.
     */
    private static long lastFrameStart;
    /**
     * Seeded from the clock in the constructor and read only through randomInt.
     */
    private static Random random;
    /**
     * Key index picked by pollKeyPress for the current frame: 0 to 19 from keyToAction, or 20 for
     * no key. Menus, the map and the cheat code each react to it once per frame.
     */
    public static byte pressedKey;
    /**
     * One flag per key index 0 to 19. keyPressed sets it, and both keyReleased and pollKeyPress
     * clear it, so each press is reported from this array at most once.
     */
    private static boolean[] pendingPresses;
    /**
     * Frames each of keys 0 to 14 has been held while input is active, counted by pollKeyPress and
     * capped just below 32000. A value of 1 marks the first frame of a press, which canAct and
     * isTriggered look for.
     */
    private static short[] keyHoldTimes;
    /**
     * Held state of keys 0 to 14, kept by the key events and cleared for every key when input is
     * switched off.
     */
    public static boolean[] keysDown;
    /**
     * Whether play input is on. When false, pollKeyPress clears keysDown every frame and canAct
     * accepts any reported key rather than only a fresh press.
     */
    public static boolean active;
    /**
     * Graphics of the frame in progress. renderFrame sets it only while render runs and skips a
     * frame while it is still set; drawSpriteParts draws nothing while it is null.
     */
    public static Graphics graphics;
    /**
     * Sprite set and palette to restore in popFontSprite; -1 means nothing was saved.
     */
    private static byte savedSprite;
    private static byte savedPalette;
    /**
     * Sprite set and palette used for text. pushFontSprite selects them around every text draw or
     * measurement.
     */
    private static byte fontSprite;
    private static byte fontPalette;
    /**
     * Bytes of resource 0. Each byte is an animation index in the font sprite, -1 is a word gap
     * and -2 ends a line; every text id in this class is an offset into this array.
     */
    public static byte[] textData;
    /**
     * Transform codes: the rotation angle sits in the low 9 bits, 8192 flips horizontally and
     * 16384 vertically, as applyFlipBits shows. The position of a code here is the transform index
     * that spriteTransforms maps to a drawRegion transform.
     */
    public static final int[] directGraphicsTransforms;
    /**
     * The javax.microedition.lcdui.game.Sprite transform for each transform index of
     * directGraphicsTransforms; drawFrame and drawTiles translate through it after
     * findTransformIndex.
     */
    public static final int[] spriteTransforms;
    /**
     * Scratch values for one blit: [0] and [1] the anchor, [2] and [3] the source corner, [4] and
     * [5] the size, [6] and [7] the offset from anchor to top-left corner, [8] the transform.
     * drawPart reads all nine.
     */
    private static int[] drawParams;
    /**
     * Image of the selected set and palette, set by loadCurrentImage right before each blit and
     * cleared again by drawPart.
     */
    private static Image currentImage;
    /**
     * One SpriteSet per entry of spriteNames, created by initSprites and filled on demand by
     * loadSprite and loadSegments.
     */
    public static SpriteSet[] spriteSets;
    /**
     * Index of the selected sprite set, or -1 when none is selected or the selected set was
     * unloaded.
     */
    public static byte currentSprite;
    public static byte currentPalette;
    public static boolean gameStarted;
    /**
     * Class-path sound file for each sound index; soundMimeTypes and soundLengths use the same
     * index.
     */
    private static final String[] soundFiles;
    private static final String[] soundMimeTypes;
    // Duración de cada sonido
    private static final int[] soundLengths;
    /**
     * Master sound switch, set by the start-up prompt and toggled by menu entry 85. playSound does
     * nothing while it is false.
     */
    public static boolean soundEnabled;
    /**
     * Index of the sound now playing, or -1. playSound compares against it, so the same index is
     * never restarted while it plays.
     */
    private static int currentSound;
    /**
     * Play time left in milliseconds for currentSound, loaded from soundLengths by playSound and
     * set to -1 by stopSound. updateMusicTimer stops a non-looping sound when it runs out.
     */
    private static long musicTimeLeft;
    /**
     * Time of the last updateMusicTimer check, so each check subtracts only the time since the one
     * before.
     */
    private static long soundStartTime;
    /**
     * 1 while the sound at that index was started by playSound, 0 once stopped.
     */
    private static byte[] soundPlaying;
    /**
     * Sounds started with an endless loop count; updateMusicTimer does not time them. startNewGame
     * marks sound 0.
     */
    public static boolean[] soundLoops;
    /**
     * Whether each sound may cut off the one playing; startNewGame sets every entry true.
     */
    public static boolean[] soundInterrupts;
    /**
     * Realized Player for each sound index, or null when not loaded or already released.
     */
    private static Player[] soundPlayers;
    /**
     * Store holding record 1, or null if opening failed; load and write calls then fail quietly
     * inside their try blocks.
     */
    public static RecordStore recordStore;
    /**
     * Progress record of 22 bytes: [0] -1 when empty, else 1; [1] stage; [2] highest unlocked
     * stage; [3] lives; [4] ending state; [5] best wave; then collected and total counts of stages
     * 0 to 7 in pairs.
     */
    public static byte[] saveData; //save
    /**
     * Stage file table loaded by loadStage, -1 before that. loadLevel and paintMap do nothing
     * while it is -1.
     */
    public static int currentMap;
    /**
     * Level ids and their byte offsets in the stage file, read by loadStage; loadLevel looks up
     * the id and skips that many bytes.
     */
    private static byte[] levelIds;
    private static int[] levelOffsets;
    // Transformaciones de los tiles
    private static final int[] tileTransforms;
    /**
     * Per-tile flags, collision types and drawing data, indexed by the byte values stored in the
     * layers. Entry 0 is added in code and always empty, and the top two bits of a flag pick an
     * entry of tileTransforms.
     */
    public static byte[] tileFlags;
    public static byte[] tileTypes;
    public static short[] tileGraphics;
    /**
     * Map objects of the current level in file order: type, state, tile column, tile row and
     * parameters. All stay null when the level has no objects.
     */
    public static byte[] objectTypes;
    public static byte[] objectStates;
    public static byte[] objectX;
    public static byte[] objectY;
    /**
     * Bit 7 marks an object as active, meaning spawned or used up, and the low seven bits hold its
     * polygon plus one; see setActive and getCellTarget.
     */
    public static byte[] objectParams;
    /**
     * Copy of objectParams taken by saveObjectParams and copied back by restoreObjectParams(false)
     * after a death.
     */
    public static byte[] savedObjectParams;
    /**
     * Nodes of the draw list: item index, kind (0 sprite, 1 path), priority and next node. The 34
     * nodes are shared between the used list and the free list.
     */
    private static byte[] drawListItems;
    private static byte[] drawListTypes;
    private static byte[] drawListDepths;
    private static int[] drawListNext;
    /**
     * First node of the draw list, -1 when empty; nodes follow drawListNext in ascending priority.
     */
    private static int drawListHead;
    /**
     * First node of the free list, -1 when every node is taken.
     */
    private static int freeListHead;
    /**
     * Data of up to 32 map sprites: sprite set, palette, segment, position in map units, layer and
     * flags.
     */
    public static byte[] spriteSetIds;
    public static byte[] spritePalettes;
    public static byte[] spriteSegments;
    public static int[] spriteX;
    public static int[] spriteY;
    public static byte[] spriteLayers;
    /**
     * Sprite flag bits: 1 in use, 2 mirrored, 4 flipped vertically, 8 visible, 64 hidden for being
     * out of range. addSprite starts a sprite at 9, in use and visible.
     */
    public static byte[] spriteFlags;
    /**
     * Tile set images, loaded and released by reloadTileImages from the mask in the level data.
     */
    private static Image[] tileImages;
    /**
     * Up to 16 tile layers, each a byte array of mapWidth times mapHeight tile values, or null for
     * a layer not present.
     */
    private static Object[] layerData;
    private static int layerCount;
    /**
     * Map size in tiles: 16 tiles for each block counted in mapBlocksWide and mapBlocksHigh.
     */
    private static int mapWidth;
    private static int mapHeight;
    public static int mapBlocksWide;
    public static int mapBlocksHigh;
    /**
     * Screen size in pixels of one 16-tile block, cellSize times 16.
     */
    public static int blockSize;
    private static int backgroundColor;
    /**
     * Screen pixels per tile. Positions are kept in map units of 64 per tile, so scaleToView
     * multiplies by cellSize and divides by 64.
     */
    public static int cellSize;
    /**
     * Screen position where paintMap draws the view.
     */
    private static int screenX;
    private static int screenY;
    /**
     * Size of the map view in pixels, which is also the size of its off-screen buffer.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Distances in tiles from the view centre: objects and polygons start within spawnRange, while
     * sprites stay shown and polygons stay on within activeRange.
     */
    private static int spawnRange;
    private static int activeRange;
    /**
     * Margin in pixels that lets a sprite anchored just outside the view still be drawn;
     * setSpriteMargin converts it from map units.
     */
    private static int spriteMargin;
    /**
     * When true, updateCamera keeps the view inside the map.
     */
    private static boolean clampCamera;
    /**
     * Offset added to map pixel positions to get view positions; while clamped it stays at or
     * below 0.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Map pixel point the camera centres on, set by setCameraTarget.
     */
    private static int cameraTargetX;
    private static int cameraTargetY;
    /**
     * When set, paintMap refills the whole buffer once and then clears it.
     */
    private static boolean fullRedraw;
    /**
     * Off-screen copy of the view used as a ring buffer that wraps at bufferScrollX and
     * bufferScrollY, so each frame only newly exposed strips need drawing.
     */
    private static Image bufferImage;
    private static Graphics bufferGraphics;
    /**
     * Column strip to redraw this frame: its buffer corner, its size and the view x whose map
     * content it receives. col2 is the second piece when the strip wraps past the buffer's edge.
     */
    private static int colBufX;
    private static int colBufY;
    private static int colWidth;
    private static int colHeight;
    private static int colScreenX;
    private static boolean colDirty;
    /**
     * Camera position when the strips were last computed; updateScroll turns the difference into
     * the scroll amount.
     */
    private static int lastCameraX;
    private static int lastCameraY;
    /**
     * Set by loadLevel so the next paintMap redraws the whole buffer instead of computing strips.
     */
    private static boolean resetPending;
    /**
     * Row strips to redraw this frame, the vertical counterparts of colDirty and col2Dirty.
     */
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
    /**
     * Buffer column and row that hold view column 0 and row 0; paintMap blits the buffer in up to
     * four pieces around this point.
     */
    private static int bufferScrollX;
    private static int bufferScrollY;
    /**
     * Two path slots drawn as line shapes: shape array (null when free), origin in map units,
     * flags (bit 1 mirrors x) and layer.
     */
    public static Object[] pathShapes;
    public static int[] pathOriginX;
    public static int[] pathOriginY;
    public static byte[] pathFlags;
    public static byte[] pathLayers;
    /**
     * Output point for traceLine, shared by the tracks, projectiles and actors.
     */
    public static int[] tracePoint;
    /**
     * Polygons of the current level: vertex columns and rows in tiles, bounding box, and whether
     * the polygon is switched on.
     */
    private static Object[] polygonXs;
    private static Object[] polygonYs;
    private static Object[] polygonBoxes;
    public static boolean[] polygonVisible;
    /**
     * Actors walking the polygons: polygon (-1 when free), position in map units, last vertex
     * reached, steps per tick (0 when stopped), flags and direction bits.
     */
    private static byte[] actorPoly;
    public static int[] actorX;
    public static int[] actorY;
    private static byte[] actorVertex;
    public static int[] actorSteps;
    /**
     * Actor flags: 1 walks towards higher vertex indexes, 2 keeps going at an end instead of
     * stopping.
     */
    private static byte[] actorFlags;
    /**
     * Direction of the last move: bits 1 and 2 for left and right, 4 and 8 for up and down.
     */
    public static byte[] actorDir;
    // Lista de los archivos de recursos
    public static final String[] resourceFiles;
    // Animation data: frame counts and frame values.
    private static byte[] animTable;
    // Animation slots: target index in spriteSegments, animation kind, current entry,
    // frame delay and remaining delay.
    private static short[] animSlotSprite;
    /**
     * Offset into animTable of each slot's animation, or -1 for a free slot. animTable[kind - 1]
     * holds the frame count and animTable[kind + n] the value of entry n.
     */
    private static short[] animSlotKind;
    private static byte[] animSlotFrame;
    private static byte[] animSlotDelay;
    private static byte[] animSlotDelayLeft;
    // Whether a slot is kept after its animation has wrapped around.
    private static boolean[] slotLocked;
    /**
     * Text ids of the glyphs for digits 0 to 9, drawn by drawNumber.
     */
    private static final int[] digitGlyphs;
    /**
     * Width in pixels of each digit, measured once by computeDigitWidths.
     */
    private static int[] digitWidths;
    // Items of the current text line: kind, value and width.
    private static int[] itemKinds;
    /**
     * Item kinds are 0 for a text id, 1 for a number and 2 for a five-pixel gap.
     */
    private static int[] itemValues;
    private static int[] itemWidths;
    /**
     * Number of items in the current line; resetItems sets it to 0 without clearing the arrays.
     */
    private static int itemTotal;
    // Map node positions.
    public static final short[] mapPathX;
    /**
     * Node rows of the world map path, one per node of mapPathX.
     */
    public static final short[] mapPathY;
    /**
     * First node of each map level 0 to 9; a walk to a level ends at that node.
     */
    public static final byte[] mapPathStarts;
    /**
     * Layout of the map menu, computed by measureTexts.
     */
    private static int mapMenuTextX;
    private static int mapMenuTextY;
    private static int mapMenuX;
    private static int mapMenuY;
    private static int mapMenuWidth;
    private static int mapMenuHeight;
    /**
     * Highest level the figure may walk to; enterMap takes it from highestUnlocked.
     */
    private static int maxLevel;
    /**
     * Map level the figure stands at or walks to; 9 is the extra level that loads stage 8.
     */
    private static int currentLevel;
    /**
     * Level restored when a mapMode 4 walk arrives, else -1.
     */
    private static int savedLevel;
    /**
     * Map phase: 0 waiting, 1 walking back, 2 walking forward, 3 walking to the newest level, 4
     * walking to the extra node, 5 map menu open.
     */
    private static byte mapMode;
    /**
     * Node where the current walk began, which is where canMoveBetween measures from.
     */
    private static int nodeIndex;
    /**
     * Map point the view centres on, moved to the target by canMoveBetween.
     */
    private static int mapFocusX;
    private static int mapFocusY;
    /**
     * Node the figure is drawn at and the node before it, which decides which way the figure
     * faces.
     */
    private static int pathIndex;
    private static int prevPathIndex;
    private static int walkFrame;
    /**
     * Steps canMoveBetween may trace this frame; it grows by 10 each moving frame until the target
     * is in reach.
     */
    private static int moveBudget;
    /**
     * True once highestUnlocked is 8, which shows the extra branch of the path.
     */
    private static boolean atLastLevel;
    /**
     * Graphics used by the drawing helpers, set by render for one frame and cleared after it.
     */
    private static Graphics auxGraphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenCenterX;
    private static int screenCenterY;
    /**
     * Size and position of the game view on the screen, computed by loadGameData.
     */
    private static int viewAreaWidth;
    private static int viewAreaHeight;
    private static int viewX;
    private static int viewY;
    /**
     * View width converted to map units, used to lead the camera and to limit how far the player
     * may run ahead of the body slot.
     */
    private static int cameraLimit;
    /**
     * Current scene, read by both updateLogic and render: 0 main menu, 1 paused, 2 play, 3 to 7
     * start-up screens, 8 game menu, 9 and 10 loading, 11 world map, 12 and 18 text pages, 13
     * cheat menu, 14 stage end, 15 ending, 17 new game confirmation.
     */
    private static int state;
    /**
     * State to return to after a pause; 1 while none has been saved.
     */
    private static int pausedState;
    /**
     * Set by completeStage when a new level opened, so enterMap plays the walk to it.
     */
    private static boolean stageAdvanced;
    /**
     * Request raised during play and carried out after that frame's updates: 1 restart from the
     * last checkpoint, 2 restart the level, 3 end the stage.
     */
    private static int levelAction;
    /**
     * Stage being played. It is also the map level entered next, and stage 8 is the wave stage.
     */
    private static int stageNumber;
    /**
     * 1 once a checkpoint has been touched this session, else 0.
     */
    private static int checkpointCount;
    /**
     * Highest stage unlocked so far, up to 8.
     */
    private static int highestUnlocked;
    /**
     * Progress towards the ending: 0 none, 1 ready to show, 2 or more already shown.
     */
    private static int endingState;
    /**
     * True while the stage's opening message is on screen; play waits until fire is pressed.
     */
    private static boolean messageVisible;
    /**
     * Countdown before the stage-end screen accepts a key; it falls by 2 a frame.
     */
    private static int levelEndDelay;
    /**
     * Title text id of each map level; entry 8 is -1 and is neither measured nor drawn.
     */
    private static final int[] labelTextIds;
    private static int[] labelWidths;
    private static int nextMarkWidth;
    /**
     * Image with the 16 by 13 cursor at its left edge and the small arrows starting 16 pixels in.
     */
    private static Image arrowImage;
    /**
     * Full-screen picture of the current scene, or the world map picture while state is 11.
     */
    private static Image backgroundImage;
    /**
     * Ending page shown, -1 before the first fire press.
     */
    private static int endingPage;
    private static final int[] endingTextStarts;
    private static final int[] endingTextEnds;
    /**
     * Frame counter for the timed screens, reused as an every-other-frame toggle on the map and as
     * a more-pages flag by the text pages.
     */
    private static int frameCounter;
    /**
     * Current choice of the yes or no selector.
     */
    private static boolean yesSelected;
    /**
     * Positions and widths of texts, measured once by loadResources and measureTexts so the
     * drawing code need not measure each frame.
     */
    private static int soundPromptX;
    private static int noLabelWidth;
    private static int soundLabelWidth;
    private static int loadingTextX;
    private static int pressKeyTextX;
    private static int resultTextX;
    private static int retryTextX;
    private static int livesLabelWidth;
    private static int countLabelWidth;
    private static int countSuffixWidth;
    private static int noRecordTextX;
    private static int extraLevelTextX;
    private static int remainingLabelWidth;
    private static int waveLabelWidth;
    private static int bestLabelWidth;
    private static int recordLabelWidth;
    private static int totalCountWidth;
    /**
     * Layout of each menu, computed by measureTexts from its widest entry.
     */
    private static int mainMenuX;
    private static int mainMenuY;
    private static int gameMenuTextX;
    private static int gameMenuTextY;
    private static int gameMenuX;
    private static int gameMenuY;
    private static int gameMenuWidth;
    private static int gameMenuHeight;
    private static int cheatMenuTextX;
    private static int cheatMenuTextY;
    private static int cheatMenuX;
    private static int cheatMenuY;
    private static int cheatMenuWidth;
    private static int cheatMenuHeight;
    /**
     * Pixels between text lines; lineHeight and bannerHeight are built from it.
     */
    private static int lineGap;
    private static final int lineHeight;
    /**
     * Height of the map's top banner, two lines plus a gap: 32 pixels.
     */
    public static final int bannerHeight;
    /**
     * Set when a text page must be redrawn; drawTextPages draws only while it is set.
     */
    private static boolean textPageDirty;
    /**
     * Swing path as (y, x) pairs in map units relative to the pivot, read from resource 2.
     */
    private static short[] swingPoints;
    /**
     * Whip shapes read from resource 3, one path shape per attack frame.
     */
    private static Object[] attackShapes;
    /**
     * Text ids of each menu's entries; handleAction switches on these ids.
     */
    private static final int[] mainMenuItems;
    private static final int[] noSaveMenuItems;
    private static final int[] gameMenuItems;
    private static final int[] mapMenuItems;
    private static final int[] cheatMenuItems;
    /**
     * Entries shown at once in the main menu, also used to centre it vertically.
     */
    private static int mainMenuItemCount;
    // Index of the current selected element.
    private static int cursorIndex;
    // Items of the current menu.
    private static int[] currentMenu;
    // Drawing offset for the menu items.
    private static int menuX;
    /**
     * Top of the first visible menu entry; menuX is its left edge.
     */
    private static int menuY;
    // Number of items displayed at once.
    private static int visibleMenuItems;
    /**
     * Cheat options: [0] makes the player take no damage and lose nothing on death, [2] lets key
     * 15 open the cheat menu during play.
     */
    public static boolean[] options;
    /**
     * Number of cheatKeys matched so far.
     */
    private static byte cheatProgress;
    /**
     * Key indices that must be pressed in this order to toggle options[2].
     */
    public static final byte[] cheatKeys;
    /**
     * Text range and box width of the shown message, with -1 as start when none; messageScroll
     * counts lines skipped.
     */
    private static int messageStart;
    private static int messageEnd;
    private static int messageWidth;
    private static int messageScroll;
    /**
     * Whether the last drawMessageBox left text below the visible part.
     */
    private static boolean messageHasMore;
    /**
     * Sprite sets loaded one per loading step.
     */
    private static final byte[] levelSpriteSets;
    private static final int spriteLoadEnd;
    private static final int levelSetupStep;
    private static final int levelStartStep;
    private static final int loadingSteps;
    /**
     * Loading steps done so far, from 0 to loadingSteps.
     */
    private static int loadingStep;
    private static int loadingBlink;
    /**
     * HUD bars: whether each hides by itself, its slide speed, its offset (-10 means fully hidden)
     * and its auto-hide countdown.
     */
    private static boolean topHudAutoHide;
    private static boolean bottomHudAutoHide;
    private static int topHudSpeed;
    private static int bottomHudSpeed;
    private static int topHudOffset;
    private static int bottomHudOffset;
    private static int topHudTimer;
    private static int bottomHudTimer;
    /**
     * Direction and fire flags for this frame, set by readKeys.
     */
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean firePressed;
    /**
     * Entity slots, 34 in all, with slot 0 as the player. slotType holds the kind from
     * spriteDef[0], -1 when free.
     */
    private static byte[] slotType;
    /**
     * Map sprite of each slot, or -1 when the slot has no image.
     */
    private static byte[] slotSprite;
    /**
     * Animation link of each slot, or -1 when its segment is fixed.
     */
    private static byte[] animSlots;
    /**
     * State number run by runState each tick; negative values are skipped.
     */
    private static byte[] entityStates;
    /**
     * Slot positions in map units of 64 per tile; posY is the bottom of the slot.
     */
    private static int[] posX;
    private static int[] posY;
    /**
     * Map object that spawned each slot, -1 for slots spawned in code.
     */
    private static int[] slotOwners;
    private static int[] stateTimers;
    /**
     * Hitbox edges relative to the slot position.
     */
    private static int[] hitboxLeft;
    private static int[] hitboxRight;
    private static int[] hitboxTop;
    private static int[] hitboxBottom;
    /**
     * Reaction when the player touches the slot, a case of handleContact.
     */
    private static byte[] slotContact;
    /**
     * Reaction to the whip, a case of applyAttack.
     */
    private static byte[] slotAttack;
    /**
     * Definition array each slot was spawned from.
     */
    private static Object[] entityDefs;
    /**
     * Two work values per slot, read under the names set up in initBuffers.
     */
    private static int[] slotWorkX;
    private static int[] slotWorkY;
    private static int[] velX;
    private static int[] velY;
    private static int[] hitsLeft;
    private static int[] jumpSpeed;
    private static int[] baseY;
    private static int[] actorLinks;
    private static int[] fallSpeed;
    /**
     * Track that drives the camera: 0 follows the player, 1 the body slot.
     */
    private static int cameraTrack;
    private static int[] trackSlot;
    private static int[] trackX;
    private static int[] trackY;
    private static int[] trackOffsetX;
    private static int[] trackOffsetY;
    private static int playerIndex;
    private static int lives;
    private static int health;
    private static int stageScore;
    private static int totalCount;
    private static int flickerCount;
    private static int idleTimer;
    private static int airSpeedX;
    private static int airSpeedY;
    private static int swingIndex;
    private static int swingStep;
    private static int swingPhase;
    private static int pathBaseX;
    private static int pathBaseY;
    private static int attackPath;
    private static int lastAttackFrame;
    private static boolean attackFrameUnchanged;
    private static short[] ropeShape;
    private static int ropePath;
    private static boolean ledgeFound;
    private static int ledgeX;
    private static int ledgeY;
    private static int maxDrift;
    private static int platformSlot;
    private static int hitMinX;
    private static int hitMinY;
    private static int hitMaxX;
    private static int hitMaxY;
    private static int bodyOffsetX;
    private static int bodyOffsetY;
    private static int checkpointX;
    private static int checkpointY;
    private static int startX;
    private static int startY;
    private static int spawnBudget;
    private static int bodySlot;
    private static int waveControllerSlot;
    private static int waveTarget;
    private static int waveKills;
    private static int waveBannerTimer;
    private static int waveBannerMode;
    private static int waveNumber;
    private static int bestWave;
    private static int waveBannerY;
    private static int waveRespawnDelay;
    private static int waveRespawnTimer;
    private static final int[] spinSequence;
    private static int[] hopSequence;
    private static int leaperTimer;
    private static final int[] playerTable;
    private static final int[] waveControllerDef;
    private static final int[] hookDef;
    private static final int[] bodyDef;
    private static final int[] leaperDef;
    private static final int[] catcherDef;
    private static final int[] mirroredCatcherDef;
    private static final int[] extraLifeDef;
    private static final int[] healDef;
    private static final int[] bonusDef;
    private static final int[] checkpointDef;
    private static final int[] exitDef;
    private static final int[] kickTable;
    private static final int[] pullTable;
    private static final int[] floatTable;
    private static final int[] effectDef;
    private static final int[] spinTable;
    private static final int[] hopTable;
    private static final int[] slideTable;
    private static final int[] landTable;
    private static final int[] projectileDef0;
    private static final int[] projectileDef1;
    private static final int[] projectileDef2;
    private static final int[] projectileDef3;
    private static final Object[] projectileDefs;
    private static final int[] burstTable;
    private static final int[] bounceTable;
    private static final int[] fireTable;
    private static final int[] shockTable;
    // Index of each sprite's .png entry in resourceFiles
    public static final int[] spriteResourceIndices;

    static {
        running = false;
        frameCount = 0;
        fpsTimer = 0L;
        frameTime = 0L;
        lastFrameStart = 0L;
        pressedKey = 20;
        active = false;
        savedSprite = -1;
        savedPalette = -1;
        fontPalette = 0;
        directGraphicsTransforms = new int[]{0, 90, 24576, 24666, 8192, 16474, 16384, 8282};
        spriteTransforms = new int[]{0, 5, 3, 6, 2, 7, 1, 4};
        drawParams = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0};
        currentSprite = -1;
        currentPalette = 0;
        gameStarted = true;
        soundFiles = new String[]{"/s0.bin", "/s1.bin", "/s2.bin", "/s3.bin", "/s4.bin", "/s5.bin", "/s6.bin", "/s7.bin",
                "/s8.bin", "/s9.bin", "/s10.bin"};
        soundMimeTypes = new String[]{"audio/midi", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr", "audio/amr",
                "audio/amr", "audio/amr", "audio/amr", "audio/amr"};
        soundLengths = new int[]{500, 1500, 500, 800, 500, 1000, 1000, 1000, 500, 1000, 500};
        tileTransforms = new int[]{0, 2, 1, 3};
        resourceFiles = new String[]{"textosa.tx", "anims.bin", "arcps.bin", "whipps.bin", "prota.png", "prota.bin", "prota.flh",
                "aguila.png", "aguila.bin", "aguila.flh", "chaman.png", "chaman.bin", "chaman.flh", "mono.png",
                "mono.bin", "mono.flh", "piranya.png", "piranya.bin", "piranya.flh", "planta.png", "planta.bin",
                "planta.flh", "serpiente.png", "serpiente.bin", "serpiente.flh", "objetos.png", "objetos.bin",
                "objetos.flh", "tuto.png", "tuto.bin", "tuto.flh", "bola.png", "bola.bin", "bola.flh", "f.png", "f.bin",
                "mapa.png", "selva.png", "logow4u.png", "logop2m.png", "logocom.png", "portada.png", "loading.png",
                "menu.png", "mano.png", "final.png", "fondo.png"};
        digitGlyphs = new int[]{343, 345, 347, 349, 351, 353, 355, 357, 359, 361};
        mapPathX = new short[]{100, 113, 119, 124, 127, 130, 135, 144, 152, 160, 169, 177, 184, 190, 205, 217, 226, 233,
                243, 254, 264, 274, 283, 293, 303, 312, 319, 327, 334, 343, 353, 365, 381, 390, 398, 404, 406, 403, 399,
                396, 395, 403, 411, 417, 416, 403, 394, 383, 373, 368, 361, 355, 345, 335, 325, 307, 296, 288, 280, 274,
                270, 268, 266, 264, 260, 252, 243, 234, 219, 221, 224, 224, 224, 222, 217, 212, 205, 200, 191, 183, 173,
                164, 154, 144, 134, 118, 109, 107, 103, 94, 84, 75, 68, 65, 70, 80, 89, 98, 108, 115, 116, 107, 118,
                122, 122, 121, 118, 113, 106, 98, 89, 79, 61};
        mapPathY = new short[]{291, 285, 278, 269, 259, 250, 242, 234, 230, 224, 220, 216, 209, 201, 197, 201, 205, 210,
                213, 213, 212, 212, 211, 210, 212, 215, 223, 230, 236, 240, 242, 241, 235, 231, 226, 218, 209, 199, 190,
                182, 171, 163, 158, 151, 136, 131, 133, 135, 133, 126, 118, 111, 107, 106, 106, 106, 107, 102, 96, 88,
                78, 69, 60, 50, 41, 34, 31, 36, 46, 56, 66, 76, 86, 95, 104, 113, 120, 128, 133, 138, 140, 143, 145,
                146, 146, 144, 134, 124, 115, 112, 111, 107, 101, 91, 82, 79, 77, 76, 75, 68, 58, 41, 144, 158, 169,
                179, 188, 196, 204, 210, 213, 215, 214};
        mapPathStarts = new byte[]{0, 14, 31, 44, 55, 67, 85, 101, 102, 112};
        savedLevel = -1;
        atLastLevel = false;
        pausedState = 1;
        labelTextIds = new int[]{261, 268, 275, 282, 289, 296, 303, 310, -1, 317};
        endingTextStarts = new int[]{486, 514, 535, 625, 683};
        endingTextEnds = new int[]{512, 533, 623, 681, 809};
        lineGap = 4;
        // lineGap must already hold 4 here, so lineHeight is 14. Reordering these static
        // assignments changes the constants.
        lineHeight = 10 + lineGap;
        bannerHeight = (lineHeight << 1) + lineGap;
        textPageDirty = true;
        mainMenuItems = new int[]{72, 22, 85, 28, 33, 38};
        noSaveMenuItems = new int[]{22, 85, 28, 33, 38};
        gameMenuItems = new int[]{94, 101, 115, 85, 126};
        mapMenuItems = new int[]{94, 139, 85, 126};
        cheatMenuItems = new int[]{899, 908, 917, 926, 94};
        // Taken from the table's length, so it is 6. It must come after mainMenuItems is built.
        mainMenuItemCount = mainMenuItems.length;
        options = new boolean[]{false, false, false};
        cheatKeys = new byte[]{2, 11, 7, 3, 7};
        messageStart = -1;
        messageEnd = -1;
        levelSpriteSets = new byte[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
        // levelSpriteSets has 10 entries, so spriteLoadEnd..loadingSteps are 11, 12, 13 and 14. The table
        // must be assigned first.
        spriteLoadEnd = 1 + levelSpriteSets.length;
        levelSetupStep = spriteLoadEnd + 1;
        levelStartStep = levelSetupStep + 1;
        loadingSteps = levelStartStep + 1;
        ropeShape = new short[]{3, 206, -31706, 0, 0, 0};
        maxDrift = 128;
        waveRespawnDelay = 32;
        spinSequence = new int[]{0, 0, 0, 48, 0, 4};
        hopSequence = new int[]{0, 5, 0, 80, 5, 5};
        playerTable = new int[]{0, 0, 4, 2, -32, 32, -192, 0, 0, 0, 0, 0, 4};
        waveControllerDef = new int[]{25, -1, -1, -1, 0, 0, 0, 0, 28, 0, 0, 0, 0};
        hookDef = new int[]{20, 7, -1, 1, -32, 64, -64, 32, 22, 0, 12, 1, 2};
        bodyDef = new int[]{23, 9, 170, 0, -128, 128, -256, 0, 26, 9, 13, 1, 3};
        leaperDef = new int[]{7, 4, 87, 0, -32, 32, -32, 0, 12, 1, 10, 1, 6};
        catcherDef = new int[]{6, 5, 213, 4, -56, 56, -128, 0, 13, 3, 13, 1, 0, 195, 188, 1};
        mirroredCatcherDef = new int[]{24, 5, 243, 4, -160, -64, -96, 0, 13, 3, 13, 1, 0, 180, 173, 0};
        extraLifeDef = new int[]{11, 7, -1, 7, -32, 32, -64, 0, 22, 4, 0, 1, 0};
        healDef = new int[]{12, 7, -1, 8, -32, 32, -64, 0, 22, 5, 0, 1, 0};
        bonusDef = new int[]{13, 7, -1, 6, -32, 32, -64, 0, 22, 6, 0, 1, 0};
        checkpointDef = new int[]{14, 7, -1, 9, -32, 32, -384, 0, 22, 7, 0, 1, 0};
        exitDef = new int[]{15, 7, -1, 9, -16, 16, -192, 0, 22, 8, 0, 1, 0};
        kickTable = new int[]{21, 8, 97, 2, -32, 32, -64, 0, 22, 0, 0, 1, 0};
        pullTable = new int[]{21, 8, 65, 2, -32, 32, -64, 0, 22, 0, 0, 1, 0};
        floatTable = new int[]{21, 8, 47, 2, -32, 32, -64, 0, 22, 0, 0, 1, 0};
        effectDef = new int[]{22, 7, 145, 2, 0, 0, 0, 0, 25, 0, 0, 1, 3};
        spinTable = new int[]{4, 1, 183, 2, -64, 64, -64, 16, 20, 1, 11, 1, 3, 2, 8, 0, 1};
        hopTable = new int[]{3, 6, 17, 2, -32, 32, -64, 0, 20, 1, 11, 1, 3, 2, 8, 0, 1};
        // The bounds -128 and 128 copy maxDrift at class load. Changing maxDrift later does
        // not alter slideTable or landTable.
        slideTable = new int[]{10, 7, -1, 0, -maxDrift, maxDrift, 0, 0, 20, 0, 0, 1, 3, 0, 8, 0, 0};
        landTable = new int[]{10, 7, -1, 0, -maxDrift, maxDrift, 0, 0, 20, 0, 0, 1, 3, 0, 8, 1, 0};
        projectileDef0 = new int[]{8, 3, 133, 0, -16, 16, -16, 16, 19, 2, 0, 1, 3, 16, 0, -1};
        projectileDef1 = new int[]{9, 2, 68, 2, -16, 16, -16, 16, 19, 2, 0, 1, 3, 16, 1, 7};
        projectileDef2 = new int[]{18, 7, -1, 4, -16, 16, -16, 16, 19, 2, 0, 1, 3, 32, 1, -1};
        projectileDef3 = new int[]{19, 7, -1, 5, -16, 16, -16, 16, 19, 2, 0, 1, 3, 32, 2, -1};
        // Holds references to projectileDef0 to projectileDef3, so it must be built after them or its
        // entries would be null.
        projectileDefs = new Object[]{projectileDef0, projectileDef1, projectileDef2, projectileDef3};
        burstTable = new int[]{2, 2, 1, 2, -64, 64, -128, 0, 17, 1, 14, 1, 3, 89, 2, 2, 140, 96, 1, 6, 1, 2};
        bounceTable = new int[]{1, 3, 42, 4, -64, 64, -128, 0, 17, 1, 14, 1, 3, 226, 2, 2, 100, 128, 0, 8, 1, 1};
        fireTable = new int[]{16, 7, -1, 2, -64, 64, -128, 0, 17, 0, 13, 1, 3, -1, 0, 0, 32, 108, 2, 8, 0, 0};
        shockTable = new int[]{17, 7, -1, 3, -64, 64, -128, 0, 17, 0, 13, 1, 3, -1, 0, 0, 0, 184, 3, 8, 0, 0};
        spriteResourceIndices = new int[]{4, 7, 10, 13, 16, 19, 22, 25, 28, 31, 34};
    }

    public GameScreen(Menu menu) {
        super(false);
        setFullScreenMode(true);
        owner = menu;
        initSprites();
        pendingPresses = new boolean[20];
        keyHoldTimes = new short[15];
        keysDown = new boolean[15];
        random = new Random(System.currentTimeMillis());
        initSound();
        openSaveStore();
        startNewGame();
        fpsTimer = System.currentTimeMillis();
        System.gc();
        gameThread = new Thread(this);
        if (gameThread != null) {
            running = true;
            gameThread.start();
        }
    }

    public final void hideNotify() {
        handlePause((byte) 0);
        for (int index = 0; index < 20; index++) {
            pendingPresses[index] = false;
            if (index < 15) {
                keyHoldTimes[index] = 0;
                keysDown[index] = false;
            }
        }
    }

    public final void showNotify() {
        handlePause((byte) 1);
    }

    public final void run() {
        while (running) {
            renderFrame();
            flushGraphics();
            if (System.currentTimeMillis() - fpsTimer > 1000L) {
                fpsTimer = System.currentTimeMillis();
                frameCount = 0;
            } else {
                frameCount++;
            }
            frameTime = System.currentTimeMillis() - lastFrameStart;
            // Cap the loop at roughly 16 frames per second
            if (frameTime < 62L) {
                try {
                    Thread.sleep(62L - frameTime);
                } catch (InterruptedException interrupted) {}
            }
            lastFrameStart = System.currentTimeMillis();
        }
        owner.quit();
    }

    private static final void update() {
        pollKeyPress();
        updateLogic();
        updateMusicTimer();
    }

    private final void renderFrame() {
        // Skip the frame while a previous one still holds the graphics context
        if (graphics != null) {
            return;
        }
        update();
        // update() runs before the context is taken, so render draws the state just computed.
        // Clearing graphics afterwards marks the frame as finished for the guard above.
        graphics = getGraphics();
        graphics.setClip(0, 0, 176, 220);
        render(graphics);
        graphics = null;
    }

    public static final void shutdown() {
        closeSaveStore();
        releaseAllSounds();
    }

    /**
     * keyToAction must return 0..20. pendingPresses has 20 slots, so 20 itself is never stored there.
     * keysDown and keyHoldTimes have 15 slots (0..14), so codes 15 to 19 are tracked only in
     * pendingPresses, and an unmapped 20 fails the key <= 14 test.
     */
    public final void keyPressed(int keyCode) {
        int key;
        // 20 marks a key code with no game mapping
        if ((key = keyToAction(keyCode)) != 20) {
            pendingPresses[key] = true;
        }
        if (key <= 14) {
            keysDown[key] = true;
        }
    }

    public final void keyReleased(int keyCode) {
        int key;
        if ((key = keyToAction(keyCode)) != 20) {
            pendingPresses[key] = false;
        }
        if (key <= 14) {
            keysDown[key] = false;
            keyHoldTimes[key] = 0;
        }
    }

	/**
	 * Advances the slot's animation by one tick. An entry changes only when the remaining delay
	 * has run out and the frame delay in animSlotDelay is positive. With a delay of 0 the entry never
	 * moves, which is why isSlotActive treats such a slot as inactive.
	 */
	public static final void updateSlot(int slot) {
		if (animSlotKind[slot] == -1) {
			return; // Empty slot, nothing to do.
		}

		byte entry = animSlotFrame[slot];
		short type = animSlotKind[slot];
		byte frameDelay = animSlotDelay[slot];
		int delayLeft = animSlotDelayLeft[slot];
		if (delayLeft > 0) {
			delayLeft--;
		}

		if (delayLeft <= 0 && frameDelay > 0) {
			// Next entry (mod frame-count).
			int nextIndex = (entry + 1) % animTable[type - 1];

			// Remove the slot if necessary.
			if (nextIndex == 0 && !slotLocked[slot]) {
				// Freeing the slot skips updateSlotSegment, so spriteSegments keeps the last value written.
				animSlotKind[slot] = -1;
			} else {
				// Set the values for the next entry.
				animSlotDelayLeft[slot] = animSlotDelay[slot];
				// The delay is reloaded from animSlotDelay before the entry changes, so each entry lasts
				// animSlotDelay ticks.
				animSlotFrame[slot] = (byte) nextIndex;
				updateSlotSegment(slot);
			}
		} else {
			// The delay is still running, or the slot has no frame delay. The entry stays and
			// spriteSegments is rewritten.
			animSlotDelayLeft[slot] = (byte) delayLeft;
			animSlotFrame[slot] = entry;
			updateSlotSegment(slot);
		}
	}

	/**
	 * Sets whether the given slot is kept after its animation wrapped around.
	 * 
	 * @param slot
	 *            The slot to lock or unlock.
	 * @param setLocked
	 *            Whether to lock it, pass <code>false</code> to
	 *            allow removal.
	 */
	public static final void setSlotLocked(int slot, boolean setLocked) {
		slotLocked[slot] = setLocked;
	}

	public static final boolean isSlotActive(int slot) {
		if (animSlotKind[slot] == -1) {
			return false;
		}

		// The slot is inactive if it has no frame delay.
		if (animSlotDelay[slot] == 0) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the current entry of the given slot.
	 * 
	 * @param slot
	 *            The slot where the active entry is queried.
	 * @return The active entry, or <code>-1</code> if the slot is free.
	 */
	public static final int getSlotFrame(int slot) {
		if (animSlotKind[slot] == -1) {
			return -1;
		}
		return animSlotFrame[slot];
	}

	/**
	 * Sets the active entry of the given slot to <code>frame</code>, reduced
	 * modulo the length of the animation. If the given slot is free nothing
	 * happens.
	 * 
	 * @param slot
	 * @param frame
	 */
	public static final void setSlotFrame(int slot, int frame) {
		short type = animSlotKind[slot];
		if (type == -1) {
			return;
		}
		// With a frame count of 4, frame 6 gives entry 2.
		animSlotFrame[slot] = (byte) (frame % animTable[type - 1]);
		updateSlotSegment(slot);
	}

	/**
	 * Returns the value of the current active entry in the given slot.
	 * 
	 * @param slot
	 *            The slot containing the desired active entry.
	 * @return The value of the active entry, or -1 if the
	 *         slot is not occupied.
	 */
	public static final int getSlotValue(int slot) {
		short type = animSlotKind[slot];

		if (type == -1) {
			return -1;
		}

		return animTable[animSlotKind[slot] + animSlotFrame[slot]];
	}

	/**
	 * Returns the kind of the given slot, i.e. the offset in
	 * <code>animTable</code> where its data is located.
	 * 
	 * @param slot
	 *            The slot to be queried.
	 * @return The kind of the given slot or <code>-1</code> if it is free.
	 */
	public static final int getSlotKind(int slot) {
		return animSlotKind[slot];
	}

	/**
	 * Writes the current value of the given slot into <code>spriteSegments</code>.
	 * 
	 * @param slot
	 */
	public static final void updateSlotSegment(int slot) {
		spriteSegments[animSlotSprite[slot]] = (byte) getSlotValue(slot);
	}

	public static final void updateAllSlots() {
		// Slots whose target index in animSlotSprite is -1 are skipped. updateSlot also skips slots that
		// are free in animSlotKind.
		for (int s = 0; s < animSlotSprite.length; s++) {
			short target = animSlotSprite[s];
			if (target != -1) {
				updateSlot(s);
			}
		}
	}

	// Create the arrays used to lay out text lines.
	private static void initItemArrays() {
		itemKinds = new int[8];
		itemValues = new int[8];
		itemWidths = new int[8];
		digitWidths = new int[10];
	}

	// Compute for each digit the rendering width.
	private static void computeDigitWidths() {
		for (int i = 0; i < 10; ++i) {
			digitWidths[i] = measureLine(digitGlyphs[i]);
		}
	}

	// Clear the items of the current line.
	private static void resetItems() {
		itemTotal = 0;
	}

	// Add a single item to the current line, growing the arrays if needed.
	private static void addItem(int type, int value, int width) {
		// The three item arrays always grow together, so checking itemKinds alone is enough. A null
		// itemKinds gives all three 16 entries.
		if (itemKinds == null || itemTotal == itemKinds.length) {
			itemKinds = growArray(itemKinds);
			itemValues = growArray(itemValues);
			itemWidths = growArray(itemWidths);
		}
		itemKinds[itemTotal] = type;
		itemValues[itemTotal] = value;
		itemWidths[itemTotal] = width;
		++itemTotal;
	}

	// Increase the capacity of the given array by half.
	private static int[] growArray(int[] array) {
		if (array == null) {
			return new int[16];
		}

		final int size = array.length;
		int[] tmp = new int[size + (size >> 1)];
		System.arraycopy(array, 0, tmp, 0, size);
		return tmp;
	}

	// Draw the items of the current line. The mode gives the alignment:
	// 0 left, 1 centered, 2 right.
	private static void drawItems(int x, int y, int align) {
		if (itemTotal == 0) {
			return;
		}

		final int linewidth = measureItems();
		if (align == 1) {
			x -= linewidth >> 1;
		} else if (align == 2) {
			x -= linewidth;
		}

		for (int i = 0; i < itemTotal; ++i) {
			switch (itemKinds[i]) {
			case 0:
				drawTextAt(x, y, itemValues[i]);
				break;
			case 1:
				drawNumber(itemValues[i], x + itemWidths[i], y);
				break;
			default:
				break;
			}
			x += itemWidths[i];
		}
	}

	// Compute the width of the current line, caching item widths not yet known.
	private static int measureItems() {
		if (itemTotal == 0) {
			return 0;
		}

		int total = 0;

		for (int i = 0; i < itemTotal; ++i) {
			if (itemWidths[i] <= 0) {
				switch (itemKinds[i]) {
				case 0:
					itemWidths[i] = measureLine(itemValues[i]);
					break;
				case 1:
					itemWidths[i] = measureNumber(itemValues[i]);
					break;
				case 2:
					itemWidths[i] = 5;
					break;
				default:
					break;
				}
			}
			total += itemWidths[i];
		}
		return total;
	}

	// Width of the given number when drawn.
	private static int measureNumber(int number) {
		if (number == 0) {
			return digitWidths[0];
		} else {
			int width = 0;
			do {
				int digit = number % 10; // Get latest digit.
				width += digitWidths[digit];
			} while ((number /= 10) != 0);
			return width;
		}
	}

	// Draw the number right-aligned at the given position, from the last
	// digit to the first.
	private static void drawNumber(int number, int rightX, int y) {
		if (number == 0) {
			drawTextAt(rightX - digitWidths[0], y, digitGlyphs[0]);
		}
		do {
			int digit = number % 10; // Get latest digit.
			drawTextAt(rightX -= digitWidths[digit], y, digitGlyphs[digit]);
			} while ((number /= 10) != 0);
	}

	/**
	* Enters the world map at the given level.
	*
	* @param current The level the player is at.
	* @param nextLevel The highest level that can be chosen.
	*/
	private static void enterMap(int current ,int nextLevel) {
		backgroundImage = loadImage(36);
		loadSprite((byte) 0);
		loadSegments((byte) 0);
		mapMode = 0;
		currentLevel = current;
		maxLevel = nextLevel;
		atLastLevel = highestUnlocked == 8;
		// On a return from a stage, the player walks to the newest level. Without the last level
		// it steps back one level and walks forward with mapMode 3. With it, the current level is
		// kept in savedLevel and the walk to node mapPathStarts[9] runs with mapMode 4.
		if (stageAdvanced) {
			if (!atLastLevel) {
				--currentLevel;
				mapMode = 3;
			} else {
				savedLevel = currentLevel;
				currentLevel = 8;
				mapMode = 4;
			}
			moveBudget = 1;
			walkFrame = 0;
			stageAdvanced = false;
		}
		// Level 8 is kept only for the mapMode 4 walk; otherwise it becomes 9.
		if (currentLevel == 8 && mapMode != 4) {
			++currentLevel;
		}

		nodeIndex = mapPathStarts[currentLevel];
		pathIndex = nodeIndex;
		prevPathIndex = nodeIndex;
		mapFocusX = mapPathX[nodeIndex];
		mapFocusY = mapPathY[nodeIndex];
		playSound(0);

		frameCounter = 0;
	}

	/**
	* Releases the map image.
	*/
	private static void releaseMapImage() {
		backgroundImage = null;
		System.gc();
	}

	private static final void resetPath() {
		mapFocusX = mapPathX[nodeIndex];
		mapFocusY = mapPathY[nodeIndex];
		walkFrame = 0;
		mapMode = 0;
	}

	/**
	* Handles input on the world map and moves the player between levels.
	*/
	private static void updateMap() {
		if (mapMode == 0) {
			if (pressedKey == 20) {
				return;
			}

			int delta = 0;
			int direction = leftHeld ? 2 : rightHeld ? 3 : 20;

			// From the fourth level on, the directions are swapped.
			if (currentLevel >= 3) {
				if (direction == 3) {
					direction = 2;
				} else if (direction == 2) {
					direction = 3;
				}
			}

			// Decide between a move back (0), forward (1) or no move at all.
			int moveAction = -1;
			if ((direction == 2 &&
					currentLevel > 0) ||
					(downHeld && (currentLevel == 3 ||
							currentLevel == 7))) {
				moveAction = 0;
			} else if ((direction == 3 &&
					currentLevel < maxLevel) ||
					(upHeld && (currentLevel == 2 ||
							currentLevel == 6))) {
				moveAction = 1;
			}

			if (moveAction == 1) {
				if (currentLevel < 7) {
					++currentLevel;
					moveBudget = 1;
					walkFrame = 0;
					mapMode = 2;
					return;
				}
			} else {
				if (moveAction == 0 && currentLevel > 0) {
					--currentLevel;
					moveBudget = 1;
					walkFrame = 0;
					mapMode = 1;
					return;
				}
				if (upHeld && currentLevel == 9) {
					currentLevel = 8;
					moveBudget = 1;
					walkFrame = 0;
					mapMode = 1;
					return;
				}
				if (downHeld && currentLevel == 6 && atLastLevel) {
					// Walk to the extra level.
					nodeIndex = mapPathStarts[8];
					pathIndex = nodeIndex;
					currentLevel = 9;
					moveBudget = 1;
					walkFrame = 0;
					mapMode = 2;
					return;
				}
				if (firePressed) {
					stageNumber = currentLevel;
					if (stageNumber == 9) {
						stageNumber--;
					}
					releaseMapImage();
					beginLoading();
					return;
				}
				if (pressedKey == 17 || pressedKey == 18) {
					startMenu(mapMenuItems, 0, mapMenuTextX, mapMenuTextY, mapMenuItems.length);
					mapMode = 5;
					return;
				}
			}
		} else if (mapMode == 1 || mapMode == 2 || mapMode == 3 || mapMode == 4) {
			// Move only every second frame.
			if (frameCounter == 1) {
				frameCounter = 0;
				return;
			}
			++frameCounter;

			// A mapMode 3 walk ends at the node of maxLevel, a mapMode 4 walk at node mapPathStarts[9], and
			// the others at the node of currentLevel.
			byte targetNode = (mapMode != 3 ? mapPathStarts[currentLevel] : mapPathStarts[maxLevel]);
			if (mapMode == 4) {
				targetNode = mapPathStarts[9];
			}

			boolean canPath = canMoveBetween(nodeIndex, targetNode);

			if (pathIndex != targetNode) {
				prevPathIndex = pathIndex;
				if (mapMode == 1) {
					--pathIndex;
				} else {
					++pathIndex;
				}

				// Advance the walking animation.
				++walkFrame;
				if (walkFrame >= animTable[70]) {
					walkFrame = 0;
				}
			}

			if (canPath && targetNode == pathIndex) {
				if (mapMode == 3) {
					++currentLevel;
				}
				else if (currentLevel == 8) {
					currentLevel = 6;
				}
				// savedLevel must stay -1 except during a mapMode 4 walk. Otherwise every arrival
				// jumps to it.
				if (savedLevel != -1) {
					currentLevel = savedLevel;
					savedLevel = -1;
				}

				nodeIndex = mapPathStarts[currentLevel];
				pathIndex = nodeIndex;
				resetPath();
			}
		} else if (mapMode == 5) { //main menu
			moveMenuCursor();
		}
	}

	// Draw the world map, its nodes, the player and the level information.
	private static void drawMap() {
		if (mapMode == 5) {
			drawRoundBox(mapMenuX, mapMenuY, mapMenuWidth, mapMenuHeight);
			drawMenuList();
			return;
		}

		// Height of the map area below the banner.
		final int mapAreaHeight = 220 - bannerHeight;

		int gy = lineGap;
		int clipTop = bannerHeight;
		if (backgroundImage.getHeight() < mapAreaHeight) {
			// A short map leaves a black area above it; the text is centred in it.
			gy = ((clipTop = 220 - backgroundImage.getHeight()) >> 1) - lineHeight;
		}

		// Top left corner of the visible part of the map.
		int sx = mapFocusX - (88);
		int sy = mapFocusY - (mapAreaHeight >> 1);
		
		if (sx < 0) {
			sx = 0;
		}

		int ww2 = (backgroundImage.getWidth()) - sx;
		if (ww2 < 176) {
			sx -= 176 - ww2;
		}

		if (sy < 0) {
			sy = 0;
		}
		int hh2 = (backgroundImage.getHeight()) - sy;
		if (hh2 < mapAreaHeight) {
			sy -= mapAreaHeight - hh2;
		}

		auxGraphics.setColor(0x000000);
		auxGraphics.fillRect(0, 0, 176, clipTop);
		auxGraphics.setClip(0, bannerHeight, 176, mapAreaHeight);
		auxGraphics.drawImage(backgroundImage, -sx, bannerHeight - sy, Graphics.TOP | Graphics.LEFT);	

		// Draw the nodes up to the last one that can be reached.
		int drawnTo;
		if (mapMode == 3 || mapMode == 4) {
			drawnTo = pathIndex;
		}
		else if (atLastLevel) {
			drawnTo = mapPathX.length - 1;
		} else {
			drawnTo = mapPathStarts[maxLevel];
		}
		final int nodeWidth = 6;

		for (int i = 0; i <= drawnTo; i++) {
			int x = mapPathX[i] - sx;
			int y = mapPathY[i] - sy + bannerHeight;
			if (x >= 0 && y >= bannerHeight) {
				x -= (nodeWidth >> 1);
				y -= (nodeWidth >> 1);
				auxGraphics.setColor(0x554030);
				auxGraphics.fillArc(x, y, nodeWidth, nodeWidth, 0, 360);
				auxGraphics.setColor(0x735B3E);
				auxGraphics.drawArc(x, y, nodeWidth, nodeWidth, 0, 360);
			}
		}

		if (mapMode == 4) {
			return;
		}

		// Player frame: standing, or walking while moving.
		byte playerFrame = animTable[4];

		if (mapMode != 0) {
			playerFrame = animTable[71 + walkFrame];
		}

		// Mirror the player unless walking to the left.
		int flip = 8192;

		if (mapPathX[pathIndex] < mapPathX[prevPathIndex]) {
			flip = 0;
		}

		int dxFinal = mapPathX[pathIndex] - sx;
		int dyFinal = mapPathY[pathIndex] - sy + bannerHeight;
		selectSprite((byte) 0, (byte) 0);
		drawSegment(dxFinal, dyFinal, playerFrame, flip);

		int xStat = screenCenterX;
		int yStat = gy;

		// Level whose information is shown.
		int lvl = currentLevel;

		if (mapMode == 1 || mapMode == 2) {
			if (atLastLevel && lvl == 9) {
				lvl = 6;
			} else if (atLastLevel && lvl == 8) {
				lvl = 9;
			} else if (mapMode == 1) {
				lvl++;
			} else if (mapMode == 2) {
				lvl--;
			}
		}

		auxGraphics.setClip(0, 0, 176, 220);
		int y = yStat;
		if (lvl > 0) {
			drawTextAt(xStat - 40, y, 332);
		}
		// Half of labelWidths[lvl] is subtracted to centre labelTextIds[lvl] on xStat.
		drawTextAt(xStat - (labelWidths[lvl] >> 1), y, labelTextIds[lvl]);
		if (lvl < maxLevel || (lvl == maxLevel && atLastLevel)) {
			drawTextAt(xStat + 40 - nextMarkWidth, y, 334);
		}
		y += lineHeight;

		if (lvl == 9) {
			drawTextAt(extraLevelTextX, y, 217);
		} else {
			if (getStageTotal(lvl) == 0) {
				drawTextAt(noRecordTextX, y, 201);
			} else {
				if (lvl == currentLevel) {
					resetItems();

					addItem(1, getCollected(lvl), 0);
					addItem(0, 341, countLabelWidth);
					addItem(1, getStageTotal(lvl), 0);
					addItem(2, 0, 0);
					addItem(0, 336, countSuffixWidth);
				}
				drawItems(screenWidth >> 1, y, 1);
			}
		}
	}

	/**
	 * Moves the player along the line between the given nodes.
	 * 
	 * @param fromNode
	 *            Node to start from.
	 * @param toNode
	 *            Target node.
	 * @return <code>true</code> if the target is reached within the
	 *         current move budget.
	 */
	private static final boolean canMoveBetween(int fromNode, int toNode) {
		// traceLine writes the point reached into reachedPoint.
		int[] reachedPoint = new int[] { 0, 0 };
		int cDistance = traceLine(reachedPoint, mapPathX[fromNode], mapPathY[fromNode], mapPathX[toNode],
				mapPathY[toNode], moveBudget);
		if (cDistance < moveBudget) {
			mapFocusX = reachedPoint[0];
			mapFocusY = reachedPoint[1];
			return true;
		}
		moveBudget += 10;
		return false;
	}

	// Move the menu cursor, or run the selected entry.
	private static void moveMenuCursor() {
		if (pressedKey == 1) {
			cursorIndex++;
			if (cursorIndex >= currentMenu.length) {
				cursorIndex = 0;
				return;
			}
		} else if (pressedKey == 0) {
			cursorIndex--;
			if (cursorIndex < 0) {
				cursorIndex = currentMenu.length - 1;
				return;
			}
		} else if ((pressedKey == 4 ||
				pressedKey == 17 ||
				pressedKey == 18)) {
			handleAction();
		}
	}

	// Draw the visible part of the current menu and the cursor.
	private static void drawMenuList() {
		int dy = menuY;
		int textOffset = 16 + 4;
		int dx = menuX + textOffset;
		int start = 0;
		int end;

		// Keep the selected entry in the middle of the visible entries.
		if (visibleMenuItems < currentMenu.length) {
			start = cursorIndex - (visibleMenuItems >> 1);
			if (start < 0) {
				start = 0;
			}
		}
		end = start + visibleMenuItems - 1;
		if (end >= currentMenu.length) {
			--start;
			--end;
		}
		for (int i = start; i <= end; ++i) {
			// Entry 85 shows label 79 with text 0 or 4 depending on soundEnabled.
			if (currentMenu[i] == 85) {
				drawTextAt(dx, dy, 79);
				if (soundEnabled) {
					drawTextAt(dx + 5 + soundLabelWidth, dy, 0);
				} else {
					drawTextAt(dx + 5 + soundLabelWidth, dy, 4);
				}
			} else {
				drawTextAt(dx, dy, currentMenu[i]);
			}
			if (currentMenu[i] == 899) {
				drawTextAt(dx + 10 + measureLine(899), dy,
						options[i] ? 0 : 4);
			}
			dy += lineHeight;
		}

		// Show arrows if not all entries are visible.
		if (currentMenu == mainMenuItems || currentMenu == noSaveMenuItems) {
			if (start > 0) {
				drawSmallArrow(82, menuY - lineGap - 7, 0);
			}
			if (end < currentMenu.length - 1) {
				drawSmallArrow(82, dy + lineGap, 1);
			}
		}

		// Draw the cursor in front of the selected entry.
		dy = menuY + ((cursorIndex) - start) * (lineHeight);
		drawArrow(menuX, dy);
	}

	// Run the selected menu entry.
	private static void handleAction() {
		switch (currentMenu[cursorIndex]) {
		case 22:
			if (saveData[0] != -1) {
				state = 17;
				yesSelected = false;
				frameCounter = 0;
				backgroundImage = null;
				System.gc();
				return;
			}
			break;
		case 28:
			cursorIndex = 0;
			state = 12;
			textPageDirty = true;
			return;
		case 33:
			cursorIndex = 0;
			state = 18;
			textPageDirty = true;
			return;
		case 38:
			running = false;
			return;
		case 72:
			break;
		case 85:
			toggleSound();
			return;
		case 94:
			if (currentMenu != mapMenuItems) {
				setActive(true);
				state = 2; //game
				return;
			}
			resetPath();
			state = 11;
			return;
		case 101:
			startLevel(false);
			setActive(true);
			state = 2; //game
			return;
		case 115:
			returnToMap();
			return;
		case 126:
			if (state == 11) {
				releaseMapImage();
				showMainMenu();
				return;
			}
			returnToMainMenu();
			return;
		case 139:
			stageNumber = currentLevel;
			if (stageNumber == 9) {
				stageNumber--;
			}
			releaseMapImage();
			beginLoading();
			return;
		case 899:
			options[cursorIndex] = !options[cursorIndex];
			return;
		case 908:
			unlockStages(0, 8);
			return;
		case 917:
			unlockStages(0, 7);
			return;
		case 926:
			unlockAllStages();
		default:
			return;
		}
		// Entry 72, or entry 22 without a save.
		backgroundImage = null;
		System.gc();
		showMap();
	}

	private static void startMenu(int[] ids, int current, int xOffset,
			int yOffset, int entriesToDraw) {
		currentMenu = ids;
		cursorIndex = current;
		menuX = xOffset;
		menuY = yOffset;
		visibleMenuItems = entriesToDraw;
		setActive(false);
	}

	private static void updateMainMenu() {
		moveMenuCursor();
	}

	private static void drawMainMenu() {
		fillScreen(0x000000);
		drawMenuList();
	}

	private static void updateGameMenu() {
		moveMenuCursor();
	}

	private static void drawGameMenu() {
		drawRoundBox(gameMenuX, gameMenuY, gameMenuWidth, gameMenuHeight);
		drawMenuList();
	}

	private static void updateCheatMenu() {
		if (pressedKey == 15) {
			setActive(true);
			state = 2; //game screen
			return;
		}
		moveMenuCursor();
	}

	private static void drawCheatMenu() {
		drawRoundBox(cheatMenuX, cheatMenuY, cheatMenuWidth, cheatMenuHeight);
		drawMenuList();
	}

	// Scroll the text pages, or leave them.
	private static final void updateTextPages() {
		// frameCounter is 1 only while drawTextPages found more text after the page shown.
		if (pressedKey == 1 && frameCounter == 1) {
			cursorIndex++;
			textPageDirty = true;
			return;
		}
		if (pressedKey == 0 && cursorIndex > 0) {
			cursorIndex--;
			textPageDirty = true;
			return;
		}
		if (pressedKey == 4 || pressedKey == 17 ||
				pressedKey == 18) {
			state = 0;
			cursorIndex = 0;
		}
	}

	// Redraw the text page if needed.
	private static final void drawTextPages() {
		if (!textPageDirty) {
			return;
		}

		drawRoundBox(10, 10, 156, 200);

		int textStart = 1075;
		int textEnd = 1523;

		if (state == 18) {
			textStart = 939;
			textEnd = 1073;
		}
		setFontSprite((byte) 10, (byte) 0);
		// frameCounter is reused here as a flag for more pages: 0 when fitsText returns
		// true, else 1.
		frameCounter = fitsText(20, 27, 136, 166,
				textStart, textEnd, cursorIndex) ? 0 : 1;

		if (cursorIndex > 0) {
			drawSmallArrow(82, 13, 0);
		}
		if (frameCounter == 1) {
			drawSmallArrow(82, 200, 1);
		}
		textPageDirty = false;
}

	private static final void drawRoundBox(int x, int y, int w, int h) {
		auxGraphics.setColor(0x000000);
		auxGraphics.fillRoundRect(x, y, w, h, 16, 16);
		auxGraphics.setColor(0xD3C564);
		auxGraphics.drawRoundRect(x, y, w, h, 16, 16);
	}

	private static void toggleSound() {
		if (soundEnabled) {
			soundEnabled = false;
			stopSound();
		} else {
			soundEnabled = true;
			// The music starts again only in scenes 0 and 11.
			if (state == 0 || state == 11) {
				playSound(0);
			}
		}
	}

	private static void fillScreen(int color) {
		auxGraphics.setColor(color);
		auxGraphics.fillRect(0, 0, screenWidth, screenHeight);

		if (backgroundImage == null) {
			return;
		}

		auxGraphics.drawImage(backgroundImage, screenCenterX, screenCenterY,
				Graphics.VCENTER | Graphics.HCENTER);
	}

	// Draw an on/off choice with the cursor in front of the selected option.
	private static void drawSelector(int borderLeft, int borderRight, int y) {
		final int optionOffset = 4;
		final int arrowWidth = 16;

		drawTextAt(borderLeft + optionOffset + arrowWidth, y, 0);
		drawTextAt(borderRight, y, 4);
		int cursorArrowX;
		if (yesSelected) {
			cursorArrowX = borderLeft;
		} else {
			cursorArrowX = borderRight - arrowWidth - optionOffset;
		}
		drawArrow(cursorArrowX, y);
	}

	private static void drawArrow(int x, int y) {
		auxGraphics.setClip(x, y, 16, 13);
		auxGraphics.drawImage(arrowImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Draw the small up (0) or down arrow.
	private static final void drawSmallArrow(int x, int y, int type) {
		auxGraphics.setClip(x, y, 11, 7);
		// The small arrows sit 16 pixels into arrowImage, after the 16 wide cursor. The down arrow
		// is 6 rows lower.
		auxGraphics.drawImage(arrowImage, x - 16, y - ((type == 0) ? 0 : 6),
				Graphics.TOP | Graphics.LEFT);
		auxGraphics.setClip(0, 0, 176, 220);
	}

	// Track the key sequence in cheatKeys; when completed, toggle entry 2.
	private static final void checkCheatCode() {
		if (pressedKey == 20) {
			return;
		}

		// cheatProgress counts the keys matched so far. A wrong key restarts the sequence without being
		// matched against its first entry.
		if (cheatKeys[cheatProgress] == pressedKey) {
			if (++cheatProgress == cheatKeys.length) {
				options[2] = !options[2];
			} else {
				return;
			}
		}
		cheatProgress = 0;
	}

	private static final void showMessage(int from, int to, int duration) {
		messageStart = from;
		messageEnd = to;
		messageWidth = duration;
		messageScroll = 0;
	}

	private static final void scrollMessage(int amount) {
		// messageScroll never drops below 0. It grows only while messageHasMore is set, with no upper
		// limit.
		if (amount == 0 && messageScroll > 0) {
			--messageScroll;
		} else if (amount == 1 && messageHasMore) {
			++messageScroll;
		}
	}

    // Draws the centred message box; long texts get a scroll column with arrows.
    private static final void drawMessageBox() {
        if (messageStart == -1) {
            return;
        }
        boolean scrollable = false;
        int boxWidth = messageWidth - 20 - 11;
        int contentHeight = getTextHeight(boxWidth, messageStart, messageEnd, 0);
        int boxHeight = 30;
        if (contentHeight > 30) {
            scrollable = true;
        }
        if (!scrollable) {
            boxHeight = contentHeight;
        }
        boxHeight += 20;
        boxWidth += 20;
        if (scrollable) {
            boxWidth += 11;
        }
        int boxX = 176 - boxWidth >> 1;
        int boxY = 220 - boxHeight >> 1;
        drawRoundBox(boxX, boxY, boxWidth, boxHeight);
        boxWidth -= 20;
        if (scrollable) {
            boxWidth -= 11;
        }
        boxHeight -= 20;
        boxX += 10;
        boxY += 10;
        // A false result from fitsText means text remains past this page, which enables the
        // down arrow and paging.
        messageHasMore = !fitsText(boxX, boxY, boxWidth, boxHeight + 5, messageStart, messageEnd, messageScroll);
        if (scrollable) {
            int arrowX = boxX + (boxWidth + 5);
            if (messageScroll > 0) {
                drawSmallArrow(arrowX, 92, 0);
            }
            if (messageHasMore) {
                drawSmallArrow(arrowX, 122, 1);
            }
        }
    }

    public static final void startNewGame() {
        gameStarted = true;
        soundLoops[0] = true;
        loadSound(0);
        for (int i = 0; i < soundInterrupts.length; i++) {
            soundInterrupts[i] = true;
        }
        state = 3;
    }

    private static void beginLoading() {
        stopSound();
        backgroundImage = loadImage(42);
        loadingStep = 0;
        loadingBlink = 0;
        state = 10;
    }

    // Performs one loading step per frame; waits for a key once all steps are done.
    private static void updateLoading() {
        if (loadingStep == loadingSteps) {
            loadingBlink = ++loadingBlink % 2;
            if (canAct()) {
                setActive(true);
                state = 2;
            }
            return;
        }
        if (loadingStep == 0) {
            backgroundImage = null;
            System.gc();
        } else if (loadingStep < spriteLoadEnd) {
            int index = loadingStep - 1;
            loadSprite(levelSpriteSets[index]);
            loadSegments(levelSpriteSets[index]);
        } else if (loadingStep == spriteLoadEnd) {
            loadSound(3);
            loadSound(4);
            loadSound(9);
            loadSound(1);
            loadSound(5);
            loadSound(2);
            loadSound(10);
            loadSound(6);
            loadSound(7);
            loadSound(8);
        } else if (loadingStep == levelSetupStep) {
            setViewSize(viewAreaWidth, viewAreaHeight);
            setScreenOffset(viewX, viewY);
            setSpawnRange(8, 8);
            setSpriteMargin(128);
            loadLevel(stageNumber);
            scanObjects();
            // Snapshots the object states that a restart after a death restores.
            saveObjectParams();
        } else if (loadingStep == levelStartStep) {
            levelAction = 0;
            createBuffer();
            startLevel(true);
        }
        loadingStep++;
    }

    private static void drawLoading() {
        int x = screenCenterX - 44;
        int y = screenHeight - 10 - lineHeight;
        auxGraphics.setColor(0);
        auxGraphics.fillRect(x, y, 88, 10 + lineHeight);
        if (loadingStep == loadingSteps) {
            drawTextAt(pressKeyTextX, y, 171);
        } else {
            drawTextAt(loadingTextX, y, 159);
        }
        drawProgressBar(x, y + lineHeight, 88, loadingStep, loadingSteps);
    }

    private static void drawProgressBar(int x, int y, int width, int value, int max) {
        auxGraphics.setColor(0);
        auxGraphics.fillRect(x, y, width, 6);
        auxGraphics.setColor(16777215);
        auxGraphics.drawRect(x, y, width, 6);
        auxGraphics.setColor(16776960);
        auxGraphics.fillRect(x + 2, y + 2, value * (width - 3) / max, 2);
    }

    private static void startLevel(boolean showIntro) {
        resetPolygonVisibility();
        resetLevel(true, showIntro);
    }

    private static void resetLevel(boolean fullReset, boolean showIntro) {
        initSlots();
        resetLinks();
        resetMap(fullReset);
        if (fullReset) {
            resetSession();
        }
        if (objectTypes != null) {
            for (int i = 0; i < objectTypes.length; i++) {
                byte type = objectTypes[i];
                if (type != 0 && type != 11 && type != 8 && type != 5) {
                    setActive(i, false);
                }
            }
        }
        if (checkpointCount > 0) {
            placeAt(checkpointX, checkpointY);
        } else {
            placeAt(startX, startY);
        }
        setActive(playerIndex, true);
        setTrackTarget(0, 0);
        flushTrack(0);
        cameraTrack = 0;
        bodySlot = -1;
        if (stageNumber == 3) {
            setFacing(1);
            // Reads posX only after placeAt, so the scroll follows the new position.
            spawnBody(320, posX[0] - 768);
        }
        if (stageNumber == 8) {
            initWaves();
            lives = 1;
        }
        if (stageNumber == 8 && showIntro) {
            messageVisible = true;
            showMessage(365, 446, 156);
        } else {
            messageVisible = false;
        }
        spawnBudget = 0;
        spawnEntities();
        showHud();
        levelAction = 0;
    }

    private static void returnToMap() {
        unloadLevel();
        showMap();
    }

    private static void openGameMenu() {
        startMenu(gameMenuItems, 0, gameMenuTextX, gameMenuTextY, gameMenuItems.length);
        state = 8;
    }

    private static void returnToMainMenu() {
        unloadLevel();
        showMainMenu();
    }

    private static void unloadLevel() {
        releaseBuffer();
        clearLayers();
        unloadAllTiles();
        releaseLevelSprites();
        System.gc();
    }

    private static void showMap() {
        // Every return to the map reloads the save; an empty one (-1) becomes fresh progress.
        loadSave();
        saveObjectParams();
        enterMap(stageNumber, highestUnlocked);
        setActive(false);
        state = 11;
    }

    private static void showMainMenu() {
        setActive(false);
        backgroundImage = loadImage(43);
        if (saveData[0] == -1) {
            startMenu(noSaveMenuItems, 0, mainMenuX, mainMenuY + (lineHeight >> 1) - 20,
                    mainMenuItemCount == mainMenuItems.length ? noSaveMenuItems.length : mainMenuItemCount);
        } else {
            startMenu(mainMenuItems, 0, mainMenuX, mainMenuY, mainMenuItemCount);
        }
        playSound(0);
        state = 0;
    }

    private static void releaseLevelSprites() {
        for (int i = 0; i < levelSpriteSets.length; i++) {
            unloadSprite(levelSpriteSets[i]);
            unloadSegments(levelSpriteSets[i]);
        }
    }

    public static final void updateLogic() {
        try {
            readKeys();
            checkCheatCode();
            // The confirm menu opens here, and the switch below then runs updateCheatMenu in the
            // same frame.
            if (options[2] && pressedKey == 15 && state == 2) {
                startMenu(cheatMenuItems, 0, cheatMenuTextX, cheatMenuTextY, cheatMenuItems.length);
                state = 13;
            }
            switch (state) {
                case 0:
                    updateMainMenu();
                    return;
                case 2:
                    if (pressedKey != 17 && pressedKey != 18) {
                        if (messageVisible) {
                            scrollMessage(pressedKey);
                            if (!firePressed) {
                                break;
                            }
                            messageVisible = false;
                        }
                        updateAllSlots();
                        applyStates();
                        updateTracks();
                        updateHud();
                        flushTrack(cameraTrack);
                        updateSpriteVisibility();
                        spawnEntities();
                        switch (levelAction) {
                            case 1:
                                resetLevel(false, false);
                                return;
                            case 2:
                                startLevel(false);
                                return;
                            case 3:
                                levelEndDelay = 32;
                                state = 14;
                                return;
                            default:
                                return;
                        }
                    }
                    openGameMenu();
                    return;
                case 3:
                    screenWidth = 176;
                    screenHeight = 220;
                    screenCenterX = 88;
                    screenCenterY = 110;
                    backgroundImage = loadImage(39);
                    state = 4;
                    return;
                case 4:
                    frameCounter++;
                    if (frameCounter <= 48 && !canAct()) {
                        return;
                    }
                    backgroundImage = null;
                    System.gc();
                    loadResources();
                    backgroundImage = loadImage(40);
                    frameCounter = 0;
                    state = 5;
                    return;
                case 5:
                    frameCounter++;
                    if (frameCounter <= 48 && !canAct()) {
                        return;
                    }
                    backgroundImage = null;
                    System.gc();
                    measureTexts();
                    yesSelected = true;
                    state = 7;
                    return;
                case 6:
                    frameCounter++;
                    if (frameCounter <= 48 && !canAct()) {
                        return;
                    }
                    mainMenuY = 20 + (125 - (mainMenuItemCount * lineHeight - lineGap) >> 1) + (220 - backgroundImage.getHeight() >> 1);
                    backgroundImage = null;
                    System.gc();
                    loadGameData();
                    showMainMenu();
                    return;
                case 7:
                    if (!leftHeld && !rightHeld) {
                        if (firePressed) {
                            applySoundChoice();
                            return;
                        }
                        if (pressedKey == 17) {
                            yesSelected = true;
                            applySoundChoice();
                            return;
                        }
                        if (pressedKey == 18) {
                            yesSelected = false;
                            applySoundChoice();
                            return;
                        }
                        return;
                    }
                    yesSelected = !yesSelected;
                    return;
                case 8:
                    updateGameMenu();
                    return;
                case 9:
                    updateLoading();
                    return;
                case 10:
                    state = 9;
                    return;
                case 11:
                    updateMap();
                    return;
                case 12:
                case 18:
                    updateTextPages();
                    return;
                case 13:
                    updateCheatMenu();
                    return;
                case 14:
                    updateHud();
                    if (levelEndDelay > 0) {
                        levelEndDelay -= 2;
                        return;
                    }
                    if (canAct()) {
                        // Only the first completion with endingState at 1 leads to the ending.
                        // The increment sends later completions back to the map.
                        if (endingState == 1) {
                            endingState++;
                            unloadLevel();
                            backgroundImage = loadImage(45);
                            endingPage = -1;
                            state = 15;
                            setActive(false);
                            return;
                        }
                        returnToMap();
                        return;
                    }
                    return;
                case 15:
                    scrollMessage(pressedKey);
                    if (firePressed) {
                        endingPage++;
                        if (endingPage >= endingTextStarts.length) {
                            backgroundImage = null;
                            showMap();
                            return;
                        }
                        showMessage(endingTextStarts[endingPage], endingTextEnds[endingPage], 156);
                        return;
                    }
                    return;
                case 17: {
                    int choice = 0;
                    if (!leftHeld && !rightHeld) {
                        if (pressedKey == 17) {
                            choice = 1;
                        } else if (pressedKey != 18) {
                            if (firePressed) {
                                choice = yesSelected ? 1 : 2;
                            }
                        } else {
                            choice = 2;
                        }
                    } else {
                        yesSelected = !yesSelected;
                    }
                    if (choice > 0) {
                        if (choice == 1) {
                            saveData[0] = -1;
                            showMap();
                            return;
                        }
                        showMainMenu();
                    }
                    return;
                }
                default:
                    return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void loadResources() {
        arrowImage = loadImage(44);
        loadTextData(0);
        loadSprite((byte) 10);
        setFontSprite((byte) 10, (byte) 0);
        initItemArrays();
        computeDigitWidths();
        soundPromptX = screenWidth - measureLine(7) >> 1;
        noLabelWidth = measureLine(4);
    }

    // Measures the texts once and lays out the menus and labels.
    private static void measureTexts() {
        soundLabelWidth = measureLine(79);
        loadingTextX = screenWidth - measureLine(159) >> 1;
        pressKeyTextX = screenWidth - measureLine(171) >> 1;
        noRecordTextX = screenWidth - measureLine(201) >> 1;
        extraLevelTextX = screenWidth - measureLine(217) >> 1;
        measureLine(189);
        mainMenuX = screenWidth - (20 + maxLineWidth(mainMenuItems)) >> 1;
        gameMenuWidth = 20 + maxLineWidth(gameMenuItems) + 16;
        gameMenuHeight = gameMenuItems.length * lineHeight - lineGap + 10;
        gameMenuX = screenWidth - gameMenuWidth >> 1;
        gameMenuY = screenHeight - gameMenuHeight >> 1;
        gameMenuTextX = gameMenuX + 8;
        gameMenuTextY = gameMenuY + 5;
        mapMenuWidth = 20 + maxLineWidth(mapMenuItems) + 16;
        mapMenuHeight = mapMenuItems.length * lineHeight - lineGap + 10;
        mapMenuX = screenWidth - mapMenuWidth >> 1;
        mapMenuY = screenHeight - mapMenuHeight >> 1;
        mapMenuTextX = mapMenuX + 8;
        mapMenuTextY = mapMenuY + 5;
        cheatMenuWidth = 20 + measureLine(899) + 10 + noLabelWidth + 16;
        cheatMenuHeight = cheatMenuItems.length * lineHeight - lineGap + 10;
        cheatMenuX = screenWidth - cheatMenuWidth >> 1;
        cheatMenuY = screenHeight - cheatMenuHeight >> 1;
        cheatMenuTextX = cheatMenuX + 8;
        cheatMenuTextY = cheatMenuY + 5;
        labelWidths = new int[10];
        for (int i = 0; i < 8; i++) {
            labelWidths[i] = measureLine(labelTextIds[i]);
        }
        labelWidths[9] = measureLine(labelTextIds[9]);
        measureLine(332);
        nextMarkWidth = measureLine(334);
        countSuffixWidth = measureLine(336);
        resultTextX = screenWidth - measureLine(811) >> 1;
        retryTextX = screenWidth - measureLine(821) >> 1;
        livesLabelWidth = measureLine(363);
        countLabelWidth = measureLine(341);
        measureLine(154);
        remainingLabelWidth = measureLine(448);
        waveLabelWidth = measureLine(461);
        bestLabelWidth = measureLine(467);
        recordLabelWidth = measureLine(474);
    }

    private static void loadGameData() {
        tracePoint = new int[2];
        loadSwingPoints();
        loadAttackShapes();
        initMap();
        initBuffers();
        initActors(34);
        loadStage(0);
        initLinks(34);
        initTracks();
        initPaths();
        // The view is capped at blockSize on each axis and centred. On 176x220 with a limit of 176
        // this gives viewX 0 and viewY 22.
        viewAreaWidth = Math.min(screenWidth, blockSize);
        viewAreaHeight = Math.min(screenHeight, blockSize);
        viewX = screenWidth - viewAreaWidth >> 1;
        viewY = screenHeight - viewAreaHeight >> 1;
        cameraLimit = scaleFromView(viewAreaWidth);
    }

    private static void applySoundChoice() {
        soundEnabled = yesSelected;
        backgroundImage = loadImage(41);
        frameCounter = 0;
        state = 6;
        playSound(0);
    }

    public static final void render(Graphics g) {
        try {
            auxGraphics = g;
            switch (state) {
                case 0:
                    drawMainMenu();
                    break;
                case 2:
                    paintMap(g);
                    drawHud(g);
                    drawStatus();
                    if (lives <= 0) {
                        drawResultText();
                    }
                    if (messageVisible) {
                        drawMessageBox();
                    }
                    drawBorders(g);
                    break;
                case 4:
                case 5:
                case 19:
                    fillScreen(16777215);
                    break;
                case 6:
                case 10:
                    fillScreen(0);
                    break;
                case 7:
                    fillScreen(0);
                    setFontSprite((byte) 10, (byte) 0);
                    drawTextAt(soundPromptX, screenHeight - 10 >> 1, 7);
                    drawSelector(10, screenWidth - (10 + noLabelWidth), screenHeight - 10 - 5);
                    break;
                case 8:
                    drawGameMenu();
                    break;
                case 9:
                    drawLoading();
                    break;
                case 11:
                    drawMap();
                    break;
                case 12:
                case 18:
                    drawTextPages();
                    break;
                case 13:
                    drawCheatMenu();
                    break;
                case 14:
                    paintMap(g);
                    drawStageResult();
                    drawBorders(g);
                    break;
                case 15:
                    drawEndingPage();
                    break;
                case 17:
                    auxGraphics.setColor(0);
                    auxGraphics.fillRect(0, 0, 176, 220);
                    drawTextAt(176 - measureLine(229) >> 1, 95, 229);
                    drawTextAt(176 - measureLine(251) >> 1, 115, 251);
                    drawSelector(10, screenWidth - (10 + noLabelWidth), screenHeight - 10 - 5);
                    break;
                default:
                    break;
            }
            auxGraphics = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Blacks out the screen area outside the game view.
    private static void drawBorders(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        if (viewX != 0) {
            g.fillRect(0, viewY, viewX, viewAreaHeight);
            g.fillRect(viewX + viewAreaWidth, viewY, viewX, viewAreaHeight);
        }
        if (viewY != 0) {
            g.fillRect(0, 0, screenWidth, viewY);
            g.fillRect(0, viewY + viewAreaHeight, screenWidth, viewY);
        }
    }

    private static void updateMusic(boolean resuming) {
        if (state == 0 || state == 12 || state == 18 || state == 6 || state == 16 || state == 11 || state == 15) {
            if (resuming) {
                if (soundEnabled) {
                    playSound(0);
                    return;
                }
            } else {
                stopSound();
            }
        }
    }

    // 0 pauses the game, any other value resumes the state saved on pause.
    public static void handlePause(byte shown) {
        if (shown == 0) {
            if (state == 2) {
                openGameMenu();
            }
            updateMusic(false);
            pausedState = state;
            state = 1;
            return;
        }
        if (pausedState == 1) {
            return;
        }
        textPageDirty = true;
        state = pausedState;
        updateMusic(true);
    }

    private static void showHud() {
        topHudOffset = -10;
        showTopHud(true);
        bottomHudOffset = -10;
        showBottomHud(true);
    }

    private static void showTopHud(boolean autoHide) {
        topHudSpeed = 2;
        topHudTimer = 64;
        topHudAutoHide = autoHide;
    }

    private static void hideTopHud() {
        if (topHudAutoHide) {
            return;
        }
        topHudSpeed = -2;
    }

    private static void showBottomHud(boolean autoHide) {
        bottomHudSpeed = 2;
        bottomHudTimer = 64;
        bottomHudAutoHide = autoHide;
    }

    private static void hideBottomHud() {
        if (bottomHudAutoHide) {
            return;
        }
        bottomHudSpeed = -2;
    }

    // Slides the HUD bars in and out; auto-hiding bars retract after their timer runs out.
    private static void updateHud() {
        topHudOffset += topHudSpeed;
        if (topHudOffset > 10) {
            topHudOffset = 10;
        } else if (topHudOffset < -10) {
            topHudOffset = -10;
        }
        if (topHudAutoHide) {
            topHudTimer -= 2;
            if (topHudTimer < 0) {
                topHudSpeed = -2;
            }
        }
        bottomHudOffset += bottomHudSpeed;
        if (bottomHudOffset > 17) {
            bottomHudOffset = 17;
        } else if (bottomHudOffset < -10) {
            bottomHudOffset = -10;
        }
        if (bottomHudAutoHide) {
            bottomHudTimer -= 2;
            if (bottomHudTimer < 0) {
                bottomHudSpeed = -2;
            }
        }
    }

    private static final void drawHud(Graphics g) {
        g.translate(0, viewY);
        if (topHudOffset != -10) {
            int iconX = viewX + 2 + 9;
            int top = topHudOffset - 10;
            selectSprite((byte) 7, (byte) 0);
            drawSegment(iconX, top + 23, 7, 0);
            int barX = viewX + 4 + 19;
            drawProgressBar(barX, top + 3, 32, health, 100);
            if (stageNumber != 8) {
                int y = topHudOffset;
                drawTextAt(barX, y, 363);
                // Assumes lives is a valid index into digitGlyphs.
                drawTextAt(barX + livesLabelWidth, y, digitGlyphs[lives]);
            }
        }
        if (bottomHudOffset != -10 && stageNumber != 8) {
            int y = bottomHudOffset;
            int x = screenWidth - viewX - 21;
            resetItems();
            addItem(1, stageScore, 0);
            addItem(0, 341, countLabelWidth);
            addItem(1, totalCount, totalCountWidth);
            drawItems(x - 4, y - 8, 2);
            selectSprite((byte) 7, (byte) 0);
            drawSegment(x + 10, y, 6, 0);
        }
        g.translate(0, -viewY);
    }

    // Maps held keys and the last key code to direction and fire flags.
    private static void readKeys() {
        firePressed = false;
        rightHeld = false;
        leftHeld = false;
        downHeld = false;
        upHeld = false;
        if (keysDown[0]) {
            upHeld = true;
        } else if (keysDown[1]) {
            downHeld = true;
        }
        if (upHeld || downHeld) {
            if (keysDown[2]) {
                leftHeld = true;
            } else if (keysDown[3]) {
                rightHeld = true;
            }
        }
        // Single key codes set one direction or fire, while 5, 7, 11 and 13 set a diagonal pair.
        // Fire comes only from pressedKey, never from held keys.
        switch (pressedKey) {
            case 0:
                upHeld = true;
                return;
            case 1:
                downHeld = true;
                return;
            case 2:
                leftHeld = true;
                return;
            case 3:
                rightHeld = true;
                return;
            case 4:
                firePressed = true;
                return;
            case 5:
                leftHeld = true;
                upHeld = true;
                return;
            case 7:
                rightHeld = true;
                upHeld = true;
                return;
            case 11:
                leftHeld = true;
                downHeld = true;
                return;
            case 13:
                rightHeld = true;
                downHeld = true;
                return;
            default:
                return;
        }
    }

    private static void loadSwingPoints() {
        try {
            DataInputStream stream = new DataInputStream(openResource(2));
            byte count = stream.readByte();
            swingPoints = readShorts(count, stream);
            stream.close();
        } catch (Exception e) {
            // a missing resource leaves the table unset
        }
    }

    private static void loadAttackShapes() {
        try {
            DataInputStream stream = new DataInputStream(openResource(3));
            byte count = stream.readByte();
            attackShapes = new Object[count];
            for (int i = 0; i < count; i++) {
                short length = stream.readShort();
                attackShapes[i] = readShorts(length, stream);
            }
            stream.close();
        } catch (Exception e) {
            // a missing resource leaves the tables unset
        }
    }

    private static void initBuffers() {
        slotType = new byte[34];
        slotSprite = new byte[34];
        animSlots = new byte[34];
        entityStates = new byte[34];
        posX = new int[34];
        posY = new int[34];
        slotOwners = new int[34];
        stateTimers = new int[34];
        entityDefs = new Object[34];
        hitboxLeft = new int[34];
        hitboxRight = new int[34];
        hitboxTop = new int[34];
        hitboxBottom = new int[34];
        slotContact = new byte[34];
        slotAttack = new byte[34];
        slotWorkX = new int[34];
        slotWorkY = new int[34];
        // these tables share the same storage
        hitsLeft = slotWorkX;
        velX = slotWorkX;
        velY = slotWorkY;
        jumpSpeed = slotWorkX;
        baseY = slotWorkY;
        actorLinks = slotWorkX;
        fallSpeed = slotWorkX;
        initSlots();
    }

    private static void initSlots() {
        for (int i = 0; i < 34; i++) {
            releaseSlot(i);
        }
    }

    private static int findFreeSlot(int start, int end) {
        for (int i = start; i < end; i++) {
            if (slotType[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    private static void releaseSlot(int index) {
        if (slotType[index] == -1) {
            return;
        }
        if (slotSprite[index] >= 0) {
            removeSprite(slotSprite[index]);
        }
        if (animSlots[index] > 0) {
            freeLink(animSlots[index]);
        }
        slotType[index] = -1;
    }

    /**
     * Unknown object types spawn nothing. Type 10 only sets the object active on stage 8.
     */
    public static void spawnObject(int objectIndex, int x, int y) {
        switch (objectTypes[objectIndex]) {
            case 1:
                spawnSpriteAt(objectIndex, x, y, 1, burstTable);
                return;
            case 2:
                spawnSpriteAt(objectIndex, x, y, 1, bounceTable);
                return;
            case 3:
                spawnLeaper(objectIndex, x, y);
                return;
            case 4:
                spawnAtPoint(objectIndex, x, y, hopTable);
                return;
            case 5:
                spawnOwned(objectIndex, x, y, checkpointDef);
                return;
            case 6:
                spawnAtPoint(objectIndex, x, y, slideTable);
                return;
            case 7:
                spawnCatcher(objectIndex, x, y);
                return;
            case 8:
                spawnOwned(objectIndex, x, y, extraLifeDef);
                return;
            case 9:
                spawnOwned(objectIndex, x, y, exitDef);
                return;
            case 10:
                if (stageNumber == 8) {
                    setActive(objectIndex, true);
                    return;
                } else {
                    spawnOwned(objectIndex, x, y, healDef);
                    return;
                }
            case 11:
                spawnOwned(objectIndex, x, y, bonusDef);
                return;
            case 12:
                spawnAtPoint(objectIndex, x, y, spinTable);
                return;
            case 13:
                spawnMirroredCatcher(objectIndex, x, y, 1);
                return;
            case 14:
                spawnAtPoint(objectIndex, x, y, landTable);
                return;
            case 15:
                spawnOwned(objectIndex, x, y, hookDef);
                return;
            case 16:
                spawnSpriteAt(objectIndex, x, y, 1, fireTable);
                return;
            case 17:
                spawnSpriteAt(objectIndex, x, y, 2, fireTable);
                return;
            case 18:
                spawnSpriteAt(objectIndex, x, y, 1, shockTable);
                return;
            case 19:
                spawnOwned(objectIndex, x, y, pullTable);
                return;
            case 20:
                spawnOwned(objectIndex, x, y, floatTable);
                return;
            case 21:
                spawnOwned(objectIndex, x, y, kickTable);
                return;
            case 22:
                spawnMirroredCatcher(objectIndex, x, y, 2);
                return;
            default:
        }
    }

    /**
     * Positions are copied in a second pass, after every state has run, so a slot moved by another
     * slot's update is drawn where it ends up. spriteX holds each sprite's x.
     */
    private static void applyStates() {
        for (int i = 0; i < 34; i++) {
            if (slotType[i] != -1 && entityStates[i] >= 0) {
                runState(i);
            }
        }
        // copy slot positions to their sprites
        for (int i = 0; i < 34; i++) {
            byte sprite;
            if (slotType[i] != -1 && (sprite = slotSprite[i]) >= 0) {
                spriteX[sprite] = posX[i];
                spriteY[sprite] = posY[i];
            }
        }
    }

    private static void runState(int slot) {
        switch (entityStates[slot]) {
            case 0:
                updateStanding();
                return;
            case 1:
                updateJump();
                return;
            case 2:
                updateLedgeHang();
                return;
            case 3:
                updateClimbUp();
                return;
            case 4:
                updateGrapple();
                return;
            case 5:
                updateAttack();
                return;
            case 6:
                updateCrouchDown();
                return;
            case 7:
                updateCrouched();
                return;
            case 8:
                updateStandUp();
                return;
            case 9:
                updateClimbing();
                return;
            case 10:
                updateHanging();
                return;
            case 11:
                updateHurt();
                return;
            case 12:
                waitToLeap(slot);
                return;
            case 13:
                updateCatcher(slot);
                return;
            case 14:
                updateSpriteRise(slot);
                return;
            case 15:
                updateSinking(slot);
                return;
            case 16:
                updateLanding(slot);
                return;
            case 17:
                waitToShoot(slot);
                return;
            case 18:
                updateShooting(slot);
                return;
            case 19:
                updateSpriteMove(slot);
                return;
            case 20:
                followActorPath(slot);
                return;
            case 21:
                finishCatch(slot);
                return;
            case 22:
                checkInRange(slot);
                return;
            case 23:
                updateDeath();
                return;
            case 24:
                waitForRider(slot);
                return;
            case 25:
                checkSpriteAlive(slot);
                return;
            case 26:
                stepBodyFall(slot);
                return;
            case 27:
                checkOverlaps(slot);
                return;
            case 28:
                updateTimers();
                return;
            case 29:
                updateWaveRespawn();
                return;
            default:
        }
    }

    private static void scanObjects() {
        if (objectTypes == null) {
            return;
        }
        totalCount = 0;
        for (int i = 0; i < objectTypes.length; i++) {
            switch (objectTypes[i]) {
                case 0:
                    playerIndex = i;
                    startX = objectX[i] & 255;
                    startY = objectY[i] & 255;
                    break;
                case 11:
                    totalCount++;
                    break;
                default:
            }
        }
        setStageTotal(stageNumber, totalCount);
        totalCountWidth = measureNumber(totalCount);
    }

    private static void initTracks() {
        trackSlot = new int[2];
        trackX = new int[2];
        trackY = new int[2];
        trackOffsetX = new int[2];
        trackOffsetY = new int[2];
        for (int i = 0; i < 2; i++) {
            trackSlot[i] = -1;
        }
    }

    private static void flushTrack(int track) {
        if (track >= 0) {
            setCameraTarget(trackX[track], trackY[track]);
        }
    }

    private static void setTrackTarget(int track, int slot) {
        trackSlot[track] = slot;
        if (slot < 0) {
            return;
        }
        trackX[track] = posX[slot];
        trackY[track] = posY[slot];
        trackOffsetY[track] = 0;
        trackOffsetX[track] = 0;
    }

    private static void updateTracks() {
        for (int i = 0; i < trackSlot.length; i++) {
            if (trackSlot[i] >= 0) {
                stepTrack(i);
            }
        }
    }

    private static void stepTrack(int track) {
        int targetX = posX[trackSlot[track]] + trackOffsetX[track];
        int targetY = posY[trackSlot[track]] + trackOffsetY[track];
        int steps = Math.max(Math.abs(targetX - trackX[track]), Math.abs(targetY - trackY[track]));
        if ((steps >>= 2) != 0) {
            traceLine(tracePoint, trackX[track], trackY[track], targetX, targetY, steps);
            trackX[track] = tracePoint[0];
            trackY[track] = tracePoint[1];
        }
    }

    // Clamps the player's horizontal move to the map edges and to the body slot limit
    private static int clampMoveX(int dx) {
        int delta;
        if ((delta = scanHorizontal(posX[0] + hitMinX, posY[0] + hitMinY, posX[0] + hitMaxX, posY[0] + hitMaxY, dx)) < 0) {
            if (posX[0] + hitMinX + delta < 0) {
                delta = -(posX[0] + hitMinX);
            }
        } else if (delta > 0 && ((posX[0] + hitMaxX + delta) >> 6) >= (mapBlocksWide << 4)) {
            delta = -((posX[0] + hitMaxX) - (mapBlocksWide << 10));
        }
        if (bodySlot >= 0 && delta >= 0 && delta > 0 && posX[0] + hitMaxX + delta > posX[bodySlot] + cameraLimit) {
            delta = (posX[bodySlot] + cameraLimit) - (posX[0] + hitMaxX);
        }
        return delta;
    }

    private static int probeMove(int dy) {
        return scanVertical(posX[0] + hitMinX, posY[0] + hitMinY, posX[0] + hitMaxX, posY[0] + hitMaxY, dy);
    }

    private static void placeAt(int tx, int ty) {
        int x = (tx * 64) + 32;
        int y = ((ty * 64) + 64) - 1;
        trackOffsetY[0] = -192;
        spawnSprite(x, y, playerTable);
        setFacing(2);
        hitMinX = -32;
        hitMaxX = 32;
        hitMinY = -192;
        hitMaxY = 0;
        bodyOffsetX = 0;
        bodyOffsetY = 0;
        flickerCount = 0;
        platformSlot = -1;
        attackPath = -1;
        idleTimer = 64;
    }

    private static void updateStanding() {
        boolean idle = false;
        if (upHeld && rightHeld) {
            setFacing(2);
            startJump(24, -60);
        } else if (upHeld && leftHeld) {
            setFacing(1);
            startJump(24, -60);
        } else if (downHeld) {
            startCrouch();
        } else if (upHeld) {
            startJump(0, -60);
        } else if (leftHeld) {
            if (facingOf(0) != 1) {
                setFacing(1);
            } else {
                applyMove(1, -16);
            }
        } else if (rightHeld) {
            if (facingOf(0) != 2) {
                setFacing(2);
            } else {
                applyMove(2, 16);
            }
        } else if (firePressed) {
            startAttack();
        } else {
            idle = true;
            if (getSlotKind(animSlots[0]) != 4) {
                setLink(animSlots[0], 4, 2, true);
            }
        }
        // idleTimer falls by 2 per idle tick from 64, so 33 ticks without input show the HUD bars. Any
        // input resets it.
        if (idle) {
            idleTimer -= 2;
            if (idleTimer < 0) {
                showTopHud(false);
                showBottomHud(false);
            }
        } else {
            idleTimer = 64;
            hideTopHud();
            hideBottomHud();
        }
        // Only while standing on a platform slot is a drop of the hitbox top below the map bottom
        // treated as a hurt.
        if (platformSlot >= 0 && scaleToView(posY[0] + hitMinY) > mapBlocksHigh * blockSize) {
            startHurt(0, 0);
            return;
        }
        updateFlicker();
        checkPlayerHit();
    }

    /**
     * probeMove(1) > 0 means nothing is directly under the feet. On a platform slot, the fall
     * starts only once the player has drifted more than maxDrift away from it. The 1-unit nudge
     * ensures the next probe does not start on the surface.
     */
    private static void checkFallOff() {
        if (probeMove(1) > 0) {
            if (platformSlot < 0) {
                if (!landOnPlatformBelow(posY[0])) {
                    startJump(0, 0);
                }
            } else if (platformSlot >= 0 && Math.abs(posX[0] - posX[platformSlot]) > maxDrift) {
                posY[0] = posY[0] + 1;
                startJump(0, 0);
            }
        }
    }

    private static void applyMove(int dir, int dx) {
        setFacing(dir);
        posX[0] = posX[0] + clampMoveX(dx);
        if (getSlotKind(animSlots[0]) != 71) {
            setLink(animSlots[0], 71, 2, true);
        }
        checkFallOff();
    }

    /**
     * This matches a type 10 slot within maxDrift horizontally whose y lies between footY and the
     * player's current feet. Only the first such slot is landed on.
     */
    private static boolean landOnPlatformBelow(int footY) {
        for (int i = 1; i < 34; i++) {
            if (slotType[i] == 10 && Math.abs(posX[0] - posX[i]) <= maxDrift && posY[0] >= posY[i] && footY <= posY[i]) {
                landOnPlatform(i);
                return true;
            }
        }
        return false;
    }

    /**
     * airSpeedY starts at speedY+4, so startJump(0, 0) gives 4 and the player falls at once.
     */
    private static void startJump(int pushSpeed, int speedY) {
        trackOffsetY[0] = -192;
        setStandHitbox();
        platformSlot = -1;
        airSpeedY = speedY + 4;
        if (facingOf(0) == 2) {
            airSpeedX = pushSpeed;
        } else {
            airSpeedX = -pushSpeed;
        }
        setLink(animSlots[0], 34, 0, false);
        if (airSpeedY >= 0) {
            setSlotFrame(animSlots[0], 3);
        }
        entityStates[0] = 1;
        playSound(9);
    }

    private static void updateJump() {
        updateAir();
        updateFlicker();
        checkPlayerHit();
    }

    /**
     * airSpeedY doubles as vertical speed: negative rises, positive falls, and it grows by 8 each
     * tick. A jump started with -60 begins at -56, so it rises 56+48+…+8 = 224 units (3.5 tiles)
     * before falling. Any early return skips the +8 at the end.
     */
    private static void updateAir() {
        int dy = airSpeedY;
        if (attackPath < 0 && firePressed) {
            attackPath = addPath((short[]) attackShapes[0], posX[0], posY[0], 5);
            if (facingOf(0) == 2) {
                setPathFlags(attackPath, 1);
            }
            setLink(animSlots[0], 80, 2, false);
            setSlotFrame(animSlots[0], 1);
            playSound(3);
        }
        if (attackPath < 0) {
            if (leftHeld) {
                airSpeedX = -24;
                setFacing(1);
            } else if (rightHeld) {
                airSpeedX = 24;
                setFacing(2);
            }
            if (dy <= 0) {
                if (getSlotFrame(animSlots[0]) == 0) {
                    setSlotFrame(animSlots[0], 1);
                } else if (airSpeedY > -8) {
                    setSlotFrame(animSlots[0], 3);
                } else if (airSpeedY > -16) {
                    setSlotFrame(animSlots[0], 2);
                }
            } else if (airSpeedY > 16) {
                setSlotFrame(animSlots[0], 5);
            } else if (airSpeedY > 8) {
                setSlotFrame(animSlots[0], 4);
            }
        }
        if (airSpeedY > 0) {
            dy = probeMove(dy);
        }
        posY[0] = posY[0] + dy;
        int tileX = posX[0] >> 6;
        int tileY = posY[0] >> 6;
        if (airSpeedY > 0) {
            if (attackPath < 0) {
                for (int t = (posY[0] - dy) >> 6; t <= tileY; t++) {
                    if (getTileTypeAt(1, tileX, t - 3) == 0) {
                        startHanging(t);
                        return;
                    }
                }
                if (airSpeedY > 0) {
                    detectLedge(posY[0] - dy);
                    if (ledgeFound) {
                        startLedgeHang();
                        return;
                    }
                }
                if (isOnClimbable()) {
                    startClimbing();
                    return;
                }
            }
            // The previous foot line is passed so that a platform crossed during one long fall step
            // is still landed on.
            if (landOnPlatformBelow(posY[0] - dy)) {
                return;
            }
        }
        if (airSpeedY > 0) {
            if (dy < airSpeedY) {
                freeAttackPath();
                setSlotFrame(animSlots[0], 6);
                entityStates[0] = 0;
                playSound(10);
            } else if (scaleToView(posY[0] + hitMinY) > mapBlocksHigh * blockSize) {
                freeAttackPath();
                startDeath();
                return;
            }
        }
        if (dy != 0 && airSpeedX != 0) {
            posX[0] = posX[0] + clampMoveX(airSpeedX);
        }
        // While attacking, updateAttackPath may change the state; if it leaves state 1, nothing
        // more of the jump is run this tick.
        if (attackPath >= 0) {
            updateAttackPath();
            if (entityStates[0] != 1) {
                return;
            }
            if (!isSlotActive(animSlots[0])) {
                freeAttackPath();
            }
        }
        airSpeedY = airSpeedY + 8;
    }

    private static void freeAttackPath() {
        if (attackPath >= 0) {
            freePath(attackPath);
            attackPath = -1;
        }
    }

    private static void startHurt(int pushSpeed, int speedY) {
        if (entityStates[0] == 4) {
            freePath(ropePath);
        }
        freeAttackPath();
        setSpriteVisible(slotSprite[0], true);
        platformSlot = -1;
        airSpeedY = speedY + 4;
        if (facingOf(0) == 2) {
            airSpeedX = -pushSpeed;
        } else {
            airSpeedX = pushSpeed;
        }
        setLink(animSlots[0], 138, 0, false);
        entityStates[0] = 11;
    }

    private static void updateHurt() {
        hurtFallStep();
    }

    /**
     * This is the hurt fall: it does no stomp, ledge or grab checks, and both landing and dropping
     * off the map lead to startDeath.
     */
    private static void hurtFallStep() {
        int dy = airSpeedY;
        if (airSpeedY > 0) {
            dy = probeMove(dy);
        }
        posY[0] = posY[0] + dy;
        if (dy <= 0) {
            if (getSlotFrame(animSlots[0]) == 0) {
                setSlotFrame(animSlots[0], 1);
            } else if (airSpeedY > -8) {
                setSlotFrame(animSlots[0], 2);
            }
        } else if (airSpeedY > 16) {
            setSlotFrame(animSlots[0], 4);
        } else if (airSpeedY > 8) {
            setSlotFrame(animSlots[0], 3);
        }
        if (airSpeedY > 0) {
            if (dy < airSpeedY) {
                setSlotFrame(animSlots[0], 5);
                startDeath();
                return;
            } else if (scaleToView(posY[0] + hitMinY) > mapBlocksHigh * blockSize) {
                setSlotFrame(animSlots[0], 5);
                startDeath();
                return;
            }
        }
        if (dy != 0 && airSpeedX != 0) {
            posX[0] = posX[0] + clampMoveX(airSpeedX);
        }
        airSpeedY = airSpeedY + 8;
    }

    /**
     * The countdown of 32 drops by 2 per tick, so the death lasts 16 ticks. While invulnerable,
     * lives and health are kept.
     */
    private static void startDeath() {
        stateTimers[0] = 32;
        entityStates[0] = 23;
        if (options[0]) {
            return;
        }
        health = 0;
        if (lives > 0) {
            lives--;
        }
    }

    private static void updateDeath() {
        if (stateTimers[0] > 0) {
            stateTimers[0] = stateTimers[0] - 2;
            return;
        }
        // With no lives left, levelAction becomes 2 only once canAct allows it; otherwise the check
        // repeats next tick.
        if (lives <= 0) {
            if (canAct()) {
                levelAction = 2;
                return;
            }
            return;
        }
        storeSave();
        health = 100;
        levelAction = 1;
    }

    // Looks for a ledge the player can grab beside the leading edge of the hitbox
    private static void detectLedge(int prevBottom) {
        int facing;
        int edgeX;
        boolean nearEdge;
        if ((facing = facingOf(0)) == 1) {
            nearEdge = ((edgeX = posX[0] + hitMinX) & 63) <= 32;
        } else {
            nearEdge = ((edgeX = posX[0] + hitMaxX) & 63) >= 32;
        }
        if (!nearEdge) {
            ledgeFound = false;
            return;
        }
        int tileX = edgeX >> 6;
        if (facing == 1) {
            tileX--;
        } else {
            tileX++;
        }
        int bottomTile = ((posY[0] - 128) - 32) >> 6;
        for (int row = ((prevBottom - 128) - 32) >> 6; row <= bottomTile; row++) {
            if (getTileTypeAt(1, tileX, row) == 2 && getTileTypeAt(1, tileX, row - 1) == 3 && probeMove(32) == 32
                    && (facing == 1 ? getTileTypeAt(1, tileX + 1, row) == 3 : getTileTypeAt(1, tileX - 1, row) == 3)) {
                ledgeFound = true;
                ledgeX = tileX << 6;
                ledgeY = (row << 6) - 1;
                if (facing == 1) {
                    ledgeX += 62;
                    return;
                }
                ledgeX += 2;
                return;
            }
            ledgeFound = false;
        }
    }

    /**
     * The body offset puts the body 3 units outside the hitbox edge on the facing side and 192
     * units (3 tiles) lower. It is mirrored by facing and undone by leaveLedge.
     */
    private static void startLedgeHang() {
        setLink(animSlots[0], 153, 2, true);
        posX[0] = ledgeX;
        posY[0] = ledgeY;
        entityStates[0] = 2;
        if (facingOf(0) == 2) {
            bodyOffsetX = (-hitMaxX) - 3;
        } else {
            bodyOffsetX = (-hitMinX) + 3;
        }
        bodyOffsetY = 192;
    }

    private static void updateLedgeHang() {
        int facing = facingOf(0);
        if (upHeld) {
            if ((facing != 2 || leftHeld) && (facing != 1 || rightHeld)) {
                leaveLedge(facing);
                if (leftHeld) {
                    setFacing(1);
                } else {
                    setFacing(2);
                }
                startJump(24, -60);
            } else {
                bodyOffsetX = 0;
                bodyOffsetY = 0;
                setLink(animSlots[0], 198, 2, false);
                entityStates[0] = 3;
            }
        } else if (downHeld) {
            leaveLedge(facing);
            startJump(0, 0);
        }
        updateFlicker();
        checkPlayerHit();
    }

    private static void leaveLedge(int facing) {
        // 257 units are 4 tiles plus 1, moving the feet below the ledge row. The x shift is the
        // reverse of startLedgeHang's offset.
        posY[0] = posY[0] + 257;
        if (facing == 2) {
            posX[0] = (posX[0] - hitMaxX) - 3;
        } else {
            posX[0] = (posX[0] - hitMinX) + 3;
        }
        bodyOffsetX = 0;
        bodyOffsetY = 0;
    }

    private static void updateClimbUp() {
        if (!isSlotActive(animSlots[0])) {
            setLink(animSlots[0], 4, 2, true);
            entityStates[0] = 0;
        }
        updateFlicker();
        checkPlayerHit();
    }

    private static void startGrapple(int pivotX, int pivotY) {
        platformSlot = -1;
        setLink(animSlots[0], 218, 0, false);
        pathBaseX = pivotX;
        pathBaseY = pivotY;
        swingIndex = 0;
        swingStep = 2;
        if (facingOf(0) == 1) {
            swingPhase = 0;
        } else {
            swingPhase = 2;
        }
        ropePath = addPath(ropeShape, pathBaseX, pathBaseY, 1);
        ropeShape[4] = (short) (posX[0] - pathBaseX);
        ropeShape[5] = (short) (posY[0] - pathBaseY);
        bodyOffsetX = 0;
        bodyOffsetY = 192;
        entityStates[0] = 4;
        updateGrapple();
    }

  private static void updateGrapple(){
    if(upHeld){
        bodyOffsetX = 0;
        bodyOffsetY = 0;
        freePath(ropePath);
        startJump(24,-60);
        return;
    }
    // swingPoints holds (y, x) pairs, so swingIndex must stay even. For swingPhase 1 or 2 the x offset is
    // negated to trace the opposite side.
    if(swingPhase!=1&&swingPhase!=2){
        posX[0]=pathBaseX+swingPoints[swingIndex + 1];
    }else{
        posX[0]=pathBaseX-swingPoints[swingIndex + 1];
    }
    posY[0]=pathBaseY+swingPoints[swingIndex];
    swingIndex+=swingStep;
    // Past the start, restart at the second pair moving forward. swingPhase wraps from 3 back to 0
    // only at this end.
    if(swingIndex<0){
        swingIndex=2;
        swingStep=2;
        if(swingPhase==3)swingPhase=0;
        else swingPhase++;
        
    }else if(swingIndex>=swingPoints.length){
        swingIndex=swingPoints.length - 4;
        swingStep=-2;
        swingPhase++;
    }
    int midFrame = 3;
    // Frame runs 0..2 across the path, e.g. a 20-entry path at swingIndex 10 gives (3*5)/10 = 1. Each
    // mirror below maps it to 6 - frame (4..6), so two mirrors cancel out.
    int frame = ((midFrame*(swingIndex >> 1)) / (swingPoints.length >> 1));
    // Mirror the frame on the return half of the swing and when facing right
    if(swingPhase==1 || swingPhase==2){
        frame = midFrame+midFrame - frame;
    }
    if(facingOf(0)==2){
        frame = midFrame+midFrame  - frame;
    }
    setSlotFrame(animSlots[0],frame);
    // Stores the hero's offset from the grabbed object, so ropeShape needs at least 6 entries.
    ropeShape[4]=(short)(posX[0]-pathOriginX[ropePath]);
    ropeShape[5]=(short)(posY[0]-pathOriginY[ropePath]);
    updateFlicker();
    checkPlayerHit();
  }
  
  private static void startAttack(){
    playSound(3);
    attackPath=addPath((short[])attackShapes[0],posX[0],posY[0],5);
    if(facingOf(0)==2){
        setPathFlags(attackPath,1);
    }
    setLink(animSlots[0],4+112,2,false);
    entityStates[0]=5;
  }
  
  private static void updateAttack(){
    updateAttackPath();
    if(entityStates[0]!=5){
        return;
    }
    if(isSlotActive(animSlots[0])==false){
        freeAttackPath();
        setLink(animSlots[0],4,2,true);
        entityStates[0]=0;
    }
    updateFlicker();
    checkPlayerHit();
  }
  
  private static void updateAttackPath(){
    int frame;
    if((frame=getSlotFrame(animSlots[0]))==-1){
        frame=6;
    }else if(entityStates[0]==1){
        frame++;
    }
    if(frame==lastAttackFrame){
        attackFrameUnchanged=true;
    }else{
        attackFrameUnchanged=false;
    }
    lastAttackFrame=frame;
    pathOriginX[attackPath]=posX[0];
    pathOriginY[attackPath]=posY[0];
    pathShapes[attackPath]=attackShapes[frame];
    attackNear();
  }
  
  private static void startCrouch(){  
    if(leftHeld){
        setFacing(1);
    }
    else if(rightHeld){
        setFacing(2);
    }
     
    setLink(animSlots[0],7+128,2,false);
    hitMinX=-80;
    hitMaxX=80;
    hitMinY=-63;
    hitMaxY=0;
    hitboxLeft[0]=-80;
    hitboxRight[0]=80;
    hitboxTop[0]=-63;
    hitboxBottom[0]=0;
    trackOffsetY[0]=64;
    entityStates[0]=6;
  }
  
  private static void updateCrouchDown(){
    if(isSlotActive(animSlots[0])==false){
        entityStates[0]=7;
    }
    updateFlicker();
    checkPlayerHit();
  }
  
  private static void updateCrouched(){
    if(!downHeld){
      if(canStandUp()){
        setLink(animSlots[0],12+228,2,false);
        setStandHitbox();
        trackOffsetY[0]=-192;
        entityStates[0]=8;
      }else{
        if(leftHeld){
            crawl(1);
        }else if(rightHeld){
          crawl(2);
        }else{
            setLink(animSlots[0],12+228,0,false);
        }
      }
    }else{
        if(leftHeld){
            crawl(1);
        }else if(rightHeld){
            crawl(2);
        }
    }
    updateFlicker();
    checkPlayerHit();
  }
  
  private static void setStandHitbox(){
      hitMinX = -32;
      hitMaxX = 32;
      hitMinY = -192;
      hitMaxY = 0;
      hitboxLeft[0]=-32;
      hitboxRight[0]=32;
      hitboxTop[0]=-192;
      hitboxBottom[0]=0;
  }
  
  private static boolean canStandUp(){
      int leftCol = posX[0] - 32 >> 6;
      int rightCol = posX[0] + 32 >> 6;
      int row = (posY[0] >> 6) - 1;
      return getTileTypeAt(1, leftCol, row) != 4 && getTileTypeAt(1, rightCol, row) != 4 && getTileTypeAt(1, leftCol, row-1) != 4 && getTileTypeAt(1, rightCol, row-1) != 4;
  }
  
  private static void crawl(int dir){
        setFacing(dir);
        if(dir == 1){
            posX[0] += clampMoveX(-8);
        }else{
            posX[0] += clampMoveX(8);
        }
        if(getSlotKind(animSlots[0])!=105){
            setLink(animSlots[0],105,2,true);
        }
        checkFallOff();
  }
    
  private static void updateStandUp(){
    if(isSlotActive(animSlots[0])==false){
        setLink(animSlots[0],4,2,true);
        entityStates[0]=0;
    }
    updateFlicker();
    checkPlayerHit();
  }
  
  private static boolean isOnClimbable(){
      // midRow is the tile halfway between hitMinY and hitMaxY. For example, -192 and 0 give
      // -96, a tile and a half above the feet.
      int row=posY[0]+hitMinY>>6;
      int leftCol=posX[0]+hitMinX>>6;
      int rightCol=posX[0]+hitMaxX>>6;
      int midRow=posY[0] + (hitMinY +(hitMaxY - hitMinY >> 1)) >> 6;
      return (getTileTypeAt(1,leftCol,row)==1&&getTileTypeAt(1,rightCol,row)==1&&getTileTypeAt(1,posX[0]>>6,midRow)==1);
  }
  
  private static void startClimbing(){
    setLink(animSlots[0],52,2,true);
    entityStates[0]=9;
  }
  
  private static void updateClimbing(){
    int movedX=(!leftHeld&&!rightHeld)?0:1;
    int movedY=(!upHeld&&!downHeld)?0:1;
    int midY=posY[0]+hitMinY+(hitMaxY - hitMinY >> 1);
    if(leftHeld){
        setFacing(1);
    }
    else if(rightHeld){
        setFacing(2);
    }
    if(leftHeld){
        if(getTileTypeAt(1,posX[0]+hitMinX-8>>6,(midY>>6)-1)!=1){
            movedX=((posX[0]+hitMinX)&0x3f)-1;
            posX[0] = posX[0] - movedX;
        }else{
            posX[0]-=8;
        }
    }else if(rightHeld){
        if(getTileTypeAt(1,posX[0]+hitMaxX+8>>6,(midY>>6)-1)!=1){
            movedX=64-(posX[0]+hitMaxX&0x3f)-1;
            posX[0] = posX[0] + movedX;
        }else{
            posX[0]+=8;
        }
    }
    if(upHeld){
        int topY=posY[0]+hitMinY-8;
        if(getTileTypeAt(1,posX[0]>>6,topY>>6)!=1){
            movedY=((posY[0]+hitMinY)&0x3f)-1;
            posY[0] = posY[0]-movedY;
        }else{
            posY[0]-=8;
        }
    }else if(downHeld){
        if(getTileTypeAt(1,posX[0]>>6,midY+8>>6)!=1){
            movedY=0;
        }else{
            posY[0] += 8;
        }
    }
    if(upHeld&&(movedY==0||movedX==0)){
        if(isTriggered(5)||isTriggered(9)){
          startJump(24,-60);
          return;
        }else if(isTriggered(1)&&movedY==0){
          startJump(0,-60);
          return;
        }
    }
    if(movedY!=0){
        if(getSlotKind(animSlots[0])!=233){
            setLink(animSlots[0],233,2,true);
        }
    }else if(movedX!=0){
        if(getSlotKind(animSlots[0])!=207){
            setLink(animSlots[0],207,2,true);
        }
    }else{
        if(getSlotKind(animSlots[0])!=52){
            setLink(animSlots[0],52,2,true);
        }
        if(downHeld&&isTriggered(2)){
            posY[0]++;
            startJump(0,0);
        }
    }
    updateFlicker();
    checkPlayerHit();
  }
  
  private static boolean isTriggered(int action){
      if(action==5){
        if((getHoldTime(0)==1&&getHoldTime(2)==1)||getHoldTime(5)==1){
          return true;
        }
        return false;
      }
      if(action==9){
        if((getHoldTime(0)==1&&getHoldTime(3)==1)||getHoldTime(7)==1){
          return true;
        }
        return false;
      }else if(action==1){
        if(getHoldTime(0)==1){
          return true;
        }
        return false;
      }else if(action==2){
        if(getHoldTime(1)==1){
          return true;
        }
        return false;
      }
      return false; 
  }
  
  private static boolean canAct(){
      if(active){
          if((pressedKey!=20)&&(getHoldTime(pressedKey)==1)){
              return true;
          }
          return false;
      } else if(pressedKey!=20){
          return true;
      }
      return false;
  }
  
  private static void startHanging(int row){
    posY[0]=((row-3)<<6)+64-1;
    setLink(animSlots[0],12+8,2,true);
    trackOffsetY[0]=192;
    bodyOffsetX = 0;
    bodyOffsetY = 192;
    entityStates[0]=10;
  }
  
  private static void updateHanging(){
    if(upHeld){
        posY[0]+=2*64;
        bodyOffsetY=0;
        if(!leftHeld&&!rightHeld){
            startJump(0,-60);
            return;
        }
        startJump(24,-60);
        return;
    }
    if(leftHeld){
        setFacing(1);
    }
    else if(rightHeld){
        setFacing(2);
    }
    if(downHeld){
        posY[0]+=3*64+1;
        if(!leftHeld&&!rightHeld){
            startJump(0,0);
        } else {
            startJump(24,0);
        }
        bodyOffsetY=0;
        return;
    }
    if(leftHeld||rightHeld){
        int edgeX;
        if(leftHeld){
            edgeX=posX[0]-32-12;
        }else{
            edgeX=posX[0]+32+12;
        }
        if(getTileTypeAt(1,edgeX>>6,posY[0]>>6)!=0){
            posX[0]=((posX[0]>>6)<<6)+32;
            if(getSlotKind(animSlots[0])!=12+8){
                setLink(animSlots[0],12+8,2,true);
            }
        }else{
            if(leftHeld){
                posX[0]-=12;
            }else{
                posX[0]+=12;
            }
            if(getSlotKind(animSlots[0])!=62+62){
                setLink(animSlots[0],62+62,2,true);
            }
        }
    }else{
        if(getSlotKind(animSlots[0])!=12+8){
            setLink(animSlots[0],12+8,2,true);
        }
    }
    updateFlicker();
    checkPlayerHit();
  }
  
  private static void completeStage(){
    levelAction=3;
    stageAdvanced=false;
    if(stageNumber==8){
      return;
    }
    setCollected(stageNumber,stageScore);
    // endingState can only go from 0 to 1 here, on the first finish of stage 7 while it is the
    // highest unlocked.
    if(stageNumber==highestUnlocked&&highestUnlocked==7&&endingState==0){
        endingState++;
    }
    boolean cleared=allCollected();
    if(stageNumber==highestUnlocked&&highestUnlocked<7){
        stageNumber++;
        highestUnlocked++;
        stageAdvanced=true;
    }else if(highestUnlocked==7&&cleared){
        highestUnlocked++;
        stageAdvanced=true;
    }
    storeSave();
  }
  
  private static void drawResultText(){
        drawTextAt(resultTextX,screenCenterY,811);
  }
  
  private static void drawEndingPage(){
    fillScreen(0);
    if(endingPage<0){
      return;
    }
    drawMessageBox();
  }
  
  private static void drawStageResult(){
    int lineY=(viewY+viewAreaHeight)-(lineHeight*3);
    if(stageNumber==8){
        lineY+=lineHeight;
    }
    drawTextAt(retryTextX,lineY,821);
    if(stageNumber!=8){
      lineY+=lineHeight;
      resetItems();
      addItem(1,stageScore,0);
      addItem(0,341,countLabelWidth);
      addItem(1,totalCount,0);
      addItem(2,0,0);
      addItem(0,336,countSuffixWidth);
      drawItems(screenWidth>>1,lineY,1);
    }
    lineY+=lineHeight;
    drawTextAt(pressKeyTextX,lineY,171);
  }
  
  private static void updateFlicker(){
      if(flickerCount<=0){
          return;
      }
      flickerCount-=2;
      if((flickerCount&2)>0){
          setSpriteVisible(slotSprite[0],false);
      } else {
          setSpriteVisible(slotSprite[0],true);
      }
  }
  
  private static void setFacing(int dir){
    setFacingMode(0,dir);
    trackOffsetX[0]=(cameraLimit>>2)*(dir==1?-1:1);
  }
     
  private static boolean checkInRange(int slot){
    // A sprite outside the active range counts as dead. Its actor is deactivated and the slot
    // released as a side effect.
    if(isSpriteHidden(slotSprite[slot])){
        setActive(slotOwners[slot],false);
        releaseSlot(slot);
        return false;
    }
    return true;
  }
  
  private static void checkSpriteAlive(int slot){
    if(isSlotActive(animSlots[slot])==false){
        releaseSlot(slot);
    }
  }
  
  private static void spawnSpriteAt(int objectIndex,int x,int y,int dir, int[] def){
    int slot;
    setFacingMode(slot=spawnOwned(objectIndex,x,y,def),dir);
    if(def[2+18]==1){
        faceTarget(slot);
    }
    hitsLeft[slot]=def[2+19];
  }
  
  private static void waitToShoot(int slot) {
    int[] def=(int[])entityDefs[slot];
    if(checkInRange(slot)==false){
        return;
    }
    if(isOnScreen(slot)==false){
        return;
    }
    if(def[2+18]==1){
        faceTarget(slot);
    }
    stateTimers[slot]-=2;
    if(stateTimers[slot]<=0){
        if(animSlots[slot]>=0){
            setLink(animSlots[slot],def[2+11],def[2+12],false);
        }
        entityStates[slot]=18;
    }
  }
  
  private static void updateShooting(int slot){
    int[] def=(int[])entityDefs[slot];
    if(animSlots[slot]>=0&&isSlotActive(animSlots[slot])==false){
        setLink(animSlots[slot],def[2+0],def[2+1],true);
        stateTimers[slot]=96;
        entityStates[slot]=17;
    }else{
        if((animSlots[slot]<0||getSlotFrame(animSlots[slot])==def[2+13])&&stateTimers[slot]<=0){
            stateTimers[slot]=1;
            int offsetX=def[2+14];
            int shotY=posY[slot]-def[2+15];
            if(facingOf(slot)==2){
                spawnProjectile(posX[slot]+offsetX,shotY,2,def[2+16]);
            }else{
                spawnProjectile(posX[slot]-offsetX,shotY,1,def[2+16]);
            }
            playSound(def[2+17]);
        }
    }
    if(animSlots[slot]<0){
        stateTimers[slot]=96;
        entityStates[slot]=17;
    }
  }
  
  private static int spawnProjectile(int x,int y,int dir,int defIndex){
    int[] def=(int[])projectileDefs[defIndex];
    int stepX=0;
    int stepY=0;
    int slot=spawnSprite(x,y,def);
    if(def[14]==0){
        // Aim at the hero's hitbox
        int heroX=bodyOffsetX+posX[0];
        int targetX=extendBeyond(heroX+hitboxLeft[0],heroX+hitboxRight[0]);
        int heroY=bodyOffsetY+posY[0];
        int targetY=extendBeyond(heroY+hitboxTop[0],heroY+hitboxBottom[0]);
        traceLine(tracePoint,x,y,targetX,targetY,def[13]);
    }else{
        if(def[14]==1){
            if((dir&1)>0){
                stepX=-1;
            }else{
                stepX=1;
            }
        }else{
            stepY=-1;
        }
        traceLine(tracePoint,x,y,x+def[13]*stepX,y+def[13]*stepY,def[13]);
    }
    // Velocity is the offset from the start to the point traceLine wrote into tracePoint.
    velX[slot]=tracePoint[0]-x;
    velY[slot]=tracePoint[1]-y;
    setFacingMode(slot,dir);
    return slot;
  }
  
  private static int extendBeyond(int from,int to){
    return from+Math.abs(to-from);
  }
  
  private static void updateSpriteMove(int slot){
    int[] def=(int[])entityDefs[slot];
    if(isSpriteHidden(slotSprite[slot])){
        releaseSlot(slot);
        return;
    }
    posX[slot]+=velX[slot];
    posY[slot]+=velY[slot];
    int tile;
    if((tile=getTileTypeAt(1,toTileCoord(posX[slot]),toTileCoord(posY[slot])))==2||tile==4){
        playSound(def[15]);
        releaseSlot(slot);
        spawnEffect(posX[slot],posY[slot]-64);
    }
  }
  
  private static void spawnLeaper(int objectIndex,int x,int y){
    faceTarget(spawnOwned(objectIndex,x,y,leaperDef));
  }
  
  private static void spawnRisingLeaper(int x,int y){
    int slot;
    faceTarget(slot=spawnSprite(x,y,leaperDef));
    baseY[slot]=posY[slot];
    posY[slot]+=128;
    jumpSpeed[slot]=0;
    entityStates[slot]=15;
  }
  
  private static void waitToLeap(int slot){
    if(checkInRange(slot)==false){
        return;
    }
    faceTarget(slot);
    stateTimers[slot]-=2;
    if(stateTimers[slot]<=0){
      entityStates[slot]=14;
      jumpSpeed[slot]= -80;
      baseY[slot]=posY[slot];
    }
  }
  
  private static void updateSpriteRise(int slot){
    updateRise(slot);
  }
  
  private static void updateRise(int slot){
    jumpSpeed[slot]+=8;
    posY[slot]+=jumpSpeed[slot];
    if(jumpSpeed[slot]>=0&&isSlotActive(animSlots[slot])==false){
        setLink(animSlots[slot],4+98,2,true);
    }
    if(posY[slot]>(baseY[slot]-32)){
      if(stageNumber==8){
          releaseSlot(slot);
          return;
      }
      setLink(animSlots[slot],12+75,0,false);
      entityStates[slot]=15;
    }
  }
  
  private static void updateSinking(int slot){
    updateSink(slot);
  }
  
  private static void updateSink(int slot){
    jumpSpeed[slot]-=16;
    posY[slot]+=jumpSpeed[slot];
    if(jumpSpeed[slot]<=0){
      entityStates[slot]=16;
    }
  }

  private static void updateLanding(int slot){
    int nextY;
    if((nextY=posY[slot]-4)<=baseY[slot]){
        posY[slot]=baseY[slot];
        stateTimers[slot]=12;
        entityStates[slot]=12;
    }else{
        posY[slot]=nextY;
    }
  }
  
  private static void spawnCatcher(int objectIndex,int x,int y){
    faceTarget(spawnOwned(objectIndex,x,y,catcherDef));
  }
  
  private static void spawnMirroredCatcher(int objectIndex,int x,int y,int dir){
    int slot;
    setFacingMode(slot = spawnOwned(objectIndex,x,y,mirroredCatcherDef),dir);
    if(!(dir==2)){
        return;
    }
    // Facing right: mirror the horizontal hitbox
    int left=hitboxLeft[slot];
    hitboxLeft[slot]=-hitboxRight[slot];
    hitboxRight[slot]=-left;
  }
  
  private static void updateCatcher(int slot){
    if(checkInRange(slot)==false){
        return;
    }
    int[] def=(int[])entityDefs[slot];
    int left=bodyOffsetX+posX[0]+hitboxLeft[0]-128;
    int top=bodyOffsetY+posY[0]+hitboxTop[0]-128;
    int right=bodyOffsetX+posX[0]+hitboxRight[0]+128;
    int bottom=bodyOffsetY+posY[0]+hitboxBottom[0]+128;
    if(entityStates[0]!=23&&overlaps(slot,left,top,right,bottom)){
        if(getSlotKind(animSlots[slot])!=def[2+11]){
            setLink(animSlots[slot],def[2+11],2,true);
        }
    }else{
        if(getSlotKind(animSlots[slot])!=def[2+0]){
            setLink(animSlots[slot],def[2+0],4,true);
        }
    }
    if(def[2+13]==1){
        faceTarget(slot);
    }
  }
  
  private static void finishCatch(int slot){
    int[] def=(int[])entityDefs[slot];
    if(isSlotActive(animSlots[slot])==false){
        setLink(animSlots[slot],def[2+0],4,true);
        entityStates[slot]=13;
        loseLife();
    }
  }
  
  private static void spawnAtPoint(int objectIndex,int x,int y,int[] def){
    boolean free;
    int slot=spawnOwned(objectIndex,x,y,def);
    int polygon=findPolygon(x,y);
    free=def[2+13]==0;
    actorLinks[slot]=-1;
    if(polygon>=0){
        int vertex=polygonVertexIndex(polygon,x,y);
        actorLinks[slot]= addActor(polygon,vertex,def[14],free);
    }else{
        actorLinks[slot]=-1;
    }
    if(def[2+11]==1){
        faceTarget(slot);
    }
    if(!free){
        entityStates[slot]=24;
    }
  }

  private static void spawnGuard(int polygon,int vertex,int[] def){
    int slot;
    if(spawnBudget>=16){
        return;
    }
    if((slot=spawnSprite(0,0,def))<0){
        return;
    }
    actorLinks[slot]=addActor(polygon,vertex,def[14],false);
    if(vertex>0){
        clearActorFlag(actorLinks[slot],1);
    }
  }
  
  private static void waitForRider(int slot){
    // Only sprites linked to an actor can wait for a rider.
    if(actorLinks[slot]<0){
        return;
    }
    if(platformSlot==slot){
        entityStates[slot]=20;
    }
  }

    private static void followActorPath(int i)
    {
        int[] spriteDef = (int[])entityDefs[i];

        int actor;

        if((actor = actorLinks[i]) < 0)
        {
            return;
        }

        if(!isActorVisible(actor))
        {
            // Every slot that owns an actor decrements spawnBudget and frees the actor before the
            // slot is released. The same order is kept in checkOverlaps, dropAll and
            // destroyActorByAttack.
            spawnBudget--;
            setActive(slotOwners[i], false);
            freeActor(actor);
            releaseSlot(i);
            return;
        }

        if(actorSteps[actor] == 0 && spriteDef[16] == 1)
        {
            spawnBudget--;
            freeActor(actor);
            releaseSlot(i);
            return;
        }

        moveActor(actor);

        int dx = actorX[actor] - posX[i];
        posX[i] = actorX[actor];
        int oldY = posY[i];
        posY[i] = actorY[actor];
        posY[i] += 31;

        if(spriteDef[13] == 1)
        {
            faceTarget(i);
        }
        else if(spriteDef[13] == 2)
        {
            setFacingMode(i, actorDir[actor] & 3);
        }

        if(platformSlot == i)
        {
            posY[0] = posY[i];
            posX[0] += clampMoveX(dx);
            checkFallOff();
            return;
        }

        if(slotType[i] == 10 && platformSlot < 0 && entityStates[0] == 1
           && airSpeedY > 0 && oldY > posY[i] && posY[0] < oldY
           && posY[0] > posY[i]
           && Math.abs(posX[0] - posX[i]) <= maxDrift)
        {
            landOnPlatform(i);
        }
    }

    private static void landOnPlatform(int i)
    {
        freeAttackPath();
        posY[0] = posY[i];
        platformSlot = i;

        // Only a player in state 1 leaves that state when it lands on a platform.
        if(entityStates[0] == 1)
        {
            setSlotFrame(animSlots[0], 6);
            entityStates[0] = 0;
            playSound(10);
        }
    }

    private static void spawnBody(int x, int y)
    {
        bodySlot = spawnSprite(x, y, bodyDef);
        fallSpeed[bodySlot] = 0;
    }

    private static void stepBodyFall(int i)
    {
        fallSpeed[i] += 8;
        int moved = scanVertical(posX[i], posY[i], posX[i], posY[i], fallSpeed[i]);
        posY[i] += moved;

        if(moved < fallSpeed[i])
        {
            setTrackTarget(1, bodySlot);
            trackX[1] = trackX[0];
            trackY[1] = trackY[0];
            cameraTrack = 1;
            trackOffsetY[1] = -128;
            trackOffsetX[1] = cameraLimit >> 1;
            setLink(animSlots[i], 170, 2, true);
            entityStates[i] = 27;
        }
    }

    private static void checkOverlaps(int i)
    {
        posX[i] += 8;

        for(int j = 0; j < 34; j++)
        {
            if((slotType[j] == 3 || slotType[j] == 2)
               && overlaps(i, posX[j] + hitboxLeft[j], posY[j] + hitboxTop[j],
                           posX[j] + hitboxRight[j], posY[j] + hitboxBottom[j]))
            {
                boolean spawn = false;

                switch(slotType[j])
                {
                    case 2:
                        spawn = true;
                        break;

                    case 3:
                        spawn = true;
                        spawnBudget--;
                        freeActor(actorLinks[j]);
                        break;
                }

                if(spawn)
                {
                    releaseSlot(j);
                    spawnEffect(posX[j], posY[j] - 64);
                }
            }
        }
    }

    private static void initWaves()
    {
        // The first target is 20 counts, and a leaper rises every 160 ticks.
        waveControllerSlot = spawnSprite(0, 0, waveControllerDef);
        leaperTimer = 160;
        waveKills = 0;
        waveBannerY = viewY + 10 + 8;
        waveTarget = 20;
        waveNumber = 1;
        waveBannerMode = 1;
        waveBannerTimer = 16;
        layoutWaveBanner();
    }

    private static void layoutWaveBanner()
    {
        resetItems();

        if(waveBannerMode == 0)
        {
            addItem(0, 474, recordLabelWidth);
            return;
        }

        if(waveBannerMode == 1)
        {
            addItem(0, 461, waveLabelWidth);
            addItem(2, 0, 0);
            addItem(1, waveNumber, 0);
            return;
        }

        addItem(0, 448, remainingLabelWidth);
        addItem(2, 0, 0);
        addItem(1, waveTarget - waveKills, 0);
    }

    private static void advanceCounter(int x, int y)
    {
        // Counting only runs on stage 8, the same stage drawStatus draws on.
        if(stageNumber != 8)
        {
            return;
        }

        waveKills++;

        if(waveKills > waveTarget)
        {
            waveKills = waveTarget;
        }

        if(waveKills == waveTarget)
        {
            dropAll();
            waveKills = 0;
            waveTarget += 20;
            health = 100;
            showTopHud(true);
            waveNumber++;

            if(waveNumber > 255)
            {
                waveNumber = 1;
            }

            // A new best wave is saved at once and the record banner (mode 0) is shown. Otherwise
            // mode 1 shows the reached wave.
            if(waveNumber > bestWave)
            {
                bestWave = waveNumber;
                storeBestWave();
                waveBannerMode = 0;
            }
            else
            {
                waveBannerMode = 1;
            }

            waveBannerTimer = 16;
            layoutWaveBanner();
            waveRespawnTimer = waveRespawnDelay;
            entityStates[waveControllerSlot] = 29;
        }
        else
        {
            waveBannerMode = 2;
            waveBannerTimer = 0;
            layoutWaveBanner();

            // The mask is applied to waveKills - 1, so this is true when waveKills is a multiple of
            // 16. A bonus spawns on the 16th, 32nd, ... count.
            if((waveKills - 1 & 0xf) == 15)
            {
                spawnSprite(x, y, healDef);
            }
        }
    }

    private static void dropAll()
    {
        for(int i = 0; i < 34; i++)
        {
            if(slotType[i] != -1 && slotType[i] != 25 && slotType[i] != 0
               && slotType[i] != 22)
            {
                if(slotType[i] == 3 || slotType[i] == 4)
                {
                    spawnBudget--;
                    freeActor(actorLinks[i]);
                }

                releaseSlot(i);
                spawnEffect(posX[i], posY[i] - 64);
            }
        }
    }

    /**
     * Layout of timers: [0] countdown, [1] current polygon, [2] end toggle (0 first vertex, 1 last),
     * [3] reload period, [4] first polygon, [5] last polygon. Each firing alternates the end and moves
     * to the next polygon, wrapping from [5] back to [4].
     */
    private static void tickSequence(int[] timers, int[] table)
    {
        if(--timers[0] <= 0)
        {
            int polygon = timers[1];

            if(timers[2] == 0)
            {
                spawnGuard(polygon, 0, table);
            }
            else
            {
                spawnGuard(polygon, getPolygonSize(polygon) - 1, table);
            }

            if(polygon == timers[5])
            {
                timers[1] = timers[4];
            }
            else
            {
                polygon++;
                timers[1] = polygon;
            }

            timers[2] ^= 1;
            timers[0] = timers[3];
        }
    }

    private static void updateTimers()
    {
        if(waveBannerTimer > 0 && --waveBannerTimer == 0)
        {
            if(waveBannerMode == 0)
            {
                waveBannerMode = 1;
                waveBannerTimer = 16;
            }
            else
            {
                waveBannerMode = 2;
            }

            layoutWaveBanner();
        }

        tickSequence(spinSequence, spinTable);
        tickSequence(hopSequence, hopTable);

        if(--leaperTimer <= 0)
        {
            int roll = randomInt(0, 10);
            int offset = 0;

            // A roll above 5 puts the leaper 128 pixels right of the player, below 5 128 pixels
            // left, and exactly 5 directly above.
            if(roll > 5)
            {
                offset = 128;
            }
            else if(roll < 5)
            {
                offset = -128;
            }

            spawnRisingLeaper(posX[0] + offset, 1023);
            leaperTimer = 160;
        }
    }

    private static void updateWaveRespawn()
    {
        if(--waveRespawnTimer <= 0)
        {
            spawnSpriteAt(1, objectX[1], objectY[1], 1, bounceTable);
            spawnSpriteAt(3, objectX[3], objectY[3], 1, bounceTable);
            entityStates[waveControllerSlot] = 28;
        }
    }

    private static void drawStatus()
    {
        if(stageNumber != 8)
        {
            return;
        }

        drawTextAt(viewX + viewAreaWidth - bestLabelWidth - 1, 0, 467);
        drawNumber(bestWave, viewX + viewAreaWidth - 1, viewY + 8);
        drawItems(screenCenterX, waveBannerY, 1);
    }

    private static void spawnEffect(int x, int y)
    {
        int slot = spawnSprite(x, y, effectDef);
        setSlotLocked(animSlots[slot], false);
    }

    private static void faceTarget(int i)
    {
        if(posX[i] - posX[0] >= 0)
        {
            setFacingMode(i, 1);
            return;
        }

        setFacingMode(i, 2);
    }

    /**
     * Layout of spriteDef: [0] kind, [1] image (negative for none), [2] animation link (negative
     * for a fixed frame [3]), [4..7] hitbox left/right/top/bottom relative to the position, [8]
     * state, [9] contact behaviour, [10] attack behaviour, [11] slot search key, [13] facing mode,
     * [14] catch animation, [16] remove when steps run out. It returns -1 when no slot is free.
     */
    private static int spawnSprite(int x, int y, int[] spriteDef)
    {
        int i;

        if((i = findFreeSlot(spriteDef[11], 34)) < 0)
        {
            return -1;
        }

        slotType[i] = (byte)spriteDef[0];
        posX[i] = x;
        posY[i] = y;

        if(spriteDef[1] >= 0)
        {
            slotSprite[i] = (byte)addSprite(spriteDef[1], 0, x, y, spriteDef[12]);
            spriteX[slotSprite[i]] = x;
            spriteY[slotSprite[i]] = y;

            if(spriteDef[2] >= 0)
            {
                animSlots[i] = (byte)allocLink(slotSprite[i]);
                setLink(animSlots[i], spriteDef[2], spriteDef[3], true);
            }
            else
            {
                spriteSegments[slotSprite[i]] = (byte)spriteDef[3];
                animSlots[i] = -1;
            }
        }
        else
        {
            slotSprite[i] = -1;
            animSlots[i] = -1;
        }

        entityStates[i] = (byte)spriteDef[8];
        slotOwners[i] = -1;
        stateTimers[i] = 0;
        hitboxLeft[i] = spriteDef[4];
        hitboxRight[i] = spriteDef[5];
        hitboxTop[i] = spriteDef[6];
        hitboxBottom[i] = spriteDef[7];
        slotContact[i] = (byte)spriteDef[9];
        slotAttack[i] = (byte)spriteDef[10];
        entityDefs[i] = spriteDef;
        return i;
    }

    private static int spawnOwned(int objectIndex, int x, int y, int[] spriteDef)
    {
        setActive(objectIndex, true);
        int i = spawnSprite(x * 64 + 64 / 2, y * 64 + 64 - 1, spriteDef);
        slotOwners[i] = objectIndex;
        return i;
    }

    private static void checkPlayerHit()
    {
        if(options[0])
        {
            return;
        }

        int left = bodyOffsetX + posX[0] + hitboxLeft[0];
        int top = bodyOffsetY + posY[0] + hitboxTop[0];
        int right = bodyOffsetX + posX[0] + hitboxRight[0];
        int bottom = bodyOffsetY + posY[0] + hitboxBottom[0];

        for(int i = 1; i < 34; i++)
        {
            if(slotType[i] != -1 && overlaps(i, left, top, right, bottom) && !handleContact(i))
            {
                return;
            }
        }
    }

    private static boolean overlaps(int i, int left, int top, int right, int bottom)
    {
        return posX[i] + hitboxRight[i] >= left
               && posX[i] + hitboxLeft[i] <= right
               && posY[i] + hitboxBottom[i] >= top
               && posY[i] + hitboxTop[i] <= bottom;
    }

    private static boolean handleContact(int i)
    {
        switch(slotContact[i])
        {
            case 1:
                return damagePlayer();

            case 2:
                return hitPlayer(i);

            case 3:
                return catchPlayer(i);

            case 4:
                return collectExtraLife(i);

            case 5:
                return collectHeal(i);

            case 6:
                return collectBonus(i);

            case 7:
                return triggerCheckpoint(i);

            case 8:
                return reachExit();

            case 9:
                return loseLife();
        }

        return true;
    }

    private static boolean damagePlayer()
    {
        if(flickerCount > 0)
        {
            return true;
        }

        showTopHud(true);

        if(!options[0])
        {
            health -= 20;
        }

        if(health == 0)
        {
            startHurt(24, -60);
            playSound(1);
            return false;
        }

        if(entityStates[0] == 4)
        {
            bodyOffsetX = 0;
            bodyOffsetY = 0;
            freePath(ropePath);
            startJump(0, 0);
        }

        flickerCount = 48;
        playSound(2);
        return true;
    }

    private static boolean loseLife()
    {
        setFacing(1);
        startHurt(24, -60);
        trackSlot[1] = -1;
        return false;
    }

    private static boolean hitPlayer(int i)
    {
        releaseSlot(i);
        spawnEffect(posX[i], posY[i]);
        return damagePlayer();
    }

    private static boolean collectExtraLife(int i)
    {
        releaseSlot(i);
        lives++;

        // Lives are capped at 9.
        if(lives > 9)
        {
            lives = 9;
        }

        health = 100;
        showTopHud(true);
        playSound(4);
        return true;
    }

    private static boolean collectHeal(int i)
    {
        releaseSlot(i);
        health += 20;

        if(health > 100)
        {
            health = 100;
        }

        showTopHud(true);
        playSound(4);
        return true;
    }

    private static boolean collectBonus(int i)
    {
        releaseSlot(i);
        stageScore++;
        showBottomHud(true);
        playSound(4);
        return true;
    }

    private static boolean reachExit()
    {
        playSound(0);
        completeStage();
        return false;
    }

    private static boolean triggerCheckpoint(int i)
    {
        if(checkpointCount > 0)
        {
            return true;
        }

        checkpointX = posX[i] >> 6;
        checkpointY = posY[i] >> 6;
        checkpointCount = 1;
        refreshActors();
        playSound(5);
        return true;
    }

    private static void refreshActors()
    {
        for(int i = 0; i < 34; i++)
        {
            if(slotType[i] != -1 && slotOwners[i] >= 0)
            {
                setActive(slotOwners[i], false);
            }
        }

        saveObjectParams();

        for(int i = 0; i < 34; i++)
        {
            if(slotType[i] != -1 && slotOwners[i] >= 0)
            {
                setActive(slotOwners[i], true);
            }
        }
    }

    private static boolean catchPlayer(int i)
    {
        freeAttackPath();
        setSpriteVisible(slotSprite[0], false);
        entityStates[0] = -1;
        platformSlot = -1;
        int[] spriteDef = (int[])entityDefs[i];
        setLink(animSlots[i], spriteDef[14], 4, false);
        entityStates[i] = 21;
        return false;
    }

    private static void attackNear()
    {
        int left;
        int right;

        if(facingOf(0) == 1)
        {
            left = posX[0] - 384;
            right = posX[0];
        }
        else
        {
            left = posX[0];
            right = posX[0] + 384;
        }

        int top = posY[0] - 128;
        int bottom = posY[0] - 64;

        for(int i = 1; i < 34; i++)
        {
            if(slotType[i] != -1 && overlaps(i, left, top, right, bottom))
            {
                applyAttack(i);
            }
        }
    }

    private static void applyAttack(int i)
    {
        switch(slotAttack[i])
        {
            case 11:
                destroyActorByAttack(i);
                return;

            case 13:
                blockAttack(i);
                return;

            case 14:
                damageByAttack(i);
                return;

            case 10:
                destroyByAttack(i);
                return;

            case 12:
                grabHook(i);
                return;
        }
    }

    private static void destroyByAttack(int i)
    {
        if(lastAttackFrame != 3)
        {
            return;
        }

        releaseSlot(i);
        spawnEffect(posX[i], posY[i] - 64);
        advanceCounter(posX[i], posY[i] - 64);
    }

    private static void destroyActorByAttack(int i)
    {
        if(lastAttackFrame != 3)
        {
            return;
        }

        // The actor is freed here, then destroyByAttack releases the slot and scores it.
        spawnBudget--;
        freeActor(actorLinks[i]);
        destroyByAttack(i);
    }

    private static void grabHook(int i)
    {
        freeAttackPath();
        startGrapple((posX[i] >> 6 << 6) + 32, (posY[i] >> 6 << 6) + 32);
    }

    private static void blockAttack(int i)
    {
        if(lastAttackFrame != 3 || attackFrameUnchanged)
        {
            return;
        }

        if(posX[0] > posX[i])
        {
            spawnEffect(posX[i] + (hitboxRight[i] >> 1), posY[0] - 64);
        }
        else
        {
            spawnEffect(posX[i] + (hitboxLeft[i] >> 1), posY[0] - 64);
        }
    }

    private static void damageByAttack(int i)
    {
        if(lastAttackFrame != 3 || attackFrameUnchanged)
        {
            return;
        }

        // hitsLeft counts remaining hits. The last hit still spawns an effect and advances the
        // counter.
        if(--hitsLeft[i] <= 0)
        {
            releaseSlot(i);
        }

        spawnEffect(posX[i], posY[i] - 64);
        advanceCounter(posX[i], posY[i] - 64);
    }

    private static boolean isOnScreen(int i)
    {
        return isRectVisible(posX[i] + hitboxLeft[i], posY[i] + hitboxTop[i],
                             posX[i] + hitboxRight[i], posY[i] + hitboxBottom[i]);
    }

    // Moves a box horizontally by up to dist pixels, one 64-pixel tile at a time,
    // and returns the signed distance that can be travelled before a solid tile.
    private static int scanHorizontal(int x1, int y1, int x2, int y2, int dist)
    {
        int sign = 1;
        boolean left = dist < 0;

        if(dist < 0)
        {
            sign = -1;
            dist = -dist;
        }

        int travelled = 0;
        int tileY1 = y1 >> 6;
        int tileY2 = y2 >> 6;

        do
        {
            travelled = travelled + 64 > dist ? dist : travelled + 64;
            int probe = left ? x1 - travelled : x2 + travelled;
            int col = probe >> 6;

            for(int row = tileY2; row >= tileY1; row--)
            {
                if(!isSolid(col, row))
                {
                    continue;
                }

                int offset = probe - (col << 6);

                if(left)
                {
                    return sign * (travelled - 64 + offset - 1);
                }

                return sign * (travelled - offset - 1);
            }

        } while(travelled < dist);

        return sign * dist;
    }

    // Vertical counterpart of scanHorizontal; only floor tiles stop downward movement.
    private static int scanVertical(int x1, int y1, int x2, int y2, int dist)
    {
        int sign = 1;
        boolean up = dist < 0;

        if(dist < 0)
        {
            sign = -1;
            dist = -dist;
        }

        int travelled = 0;
        int tileX1 = x1 >> 6;
        int tileX2 = x2 >> 6;

        do
        {
            travelled = travelled + 64 > dist ? dist : travelled + 64;
            int probe = up ? y1 - travelled : y2 + travelled;
            int row = probe >> 6;

            for(int col = tileX2; col >= tileX1; col--)
            {
                if(!isFloor(col, row, up))
                {
                    continue;
                }

                int offset = probe - (row << 6);

                if(up)
                {
                    return sign * (travelled - 64 + offset - 1);
                }

                return sign * (travelled - offset - 1);
            }

        } while(travelled < dist);

        return sign * dist;
    }

    private static boolean isFloor(int x, int y, boolean up)
    {
        if(up)
        {
            return false;
        }


        if(getTileTypeAt(1, x, y) == 2)
        {
            return true;
        }

        return false;
    }

    private static boolean isSolid(int x, int y)
    {
        int tile;

        if((tile = getTileTypeAt(1, x, y)) != 4 && tile != 2)
        {
            return false;
        }

        return true;
    }

    private static void setFacingMode(int i, int mode)
    {
        if(mode == 1)
        {
            setMirrored(slotSprite[i], false);
            return;
        }

        setMirrored(slotSprite[i], true);
    }

    private static int facingOf(int i)
    {
        if(isMirrored(slotSprite[i]))
        {
            return 2;
        }

        return 1;
    }

    private static void storeSave()
    {
        saveData[0] = 1;
        saveData[1] = (byte)stageNumber;
        saveData[2] = (byte)highestUnlocked;
        saveData[3] = (byte)lives;
        saveData[4] = (byte)(endingState == 0 ? 0 : endingState + 1);
        saveData[5] = (byte)bestWave;
        writeSaveData();
    }

    private static void storeBestWave()
    {
        saveData[5] = (byte)bestWave;
        writeSaveData();
    }

    private static void resetSession()
    {
        health = 100;
        lives = saveData[3];
        stageScore = 0;
        checkpointCount = 0;
    }

    private static void loadSave()
    {
        // A first byte of -1 marks an empty record. All 22 bytes are cleared (flag, five fields,
        // then eight collected/total pairs in bytes 6 to 21) and lives 3 and best wave 1 become
        // the defaults.
        if(saveData[0] == -1)
        {
            int i;

            for(i = 0; i < 22; i++)
            {
                saveData[i] = 0;
            }

            saveData[3] = 3;
            saveData[5] = 1;
        }
        else
        {
            loadSaveData();
        }

        stageNumber = saveData[1];
        highestUnlocked = saveData[2];
        lives = saveData[3];
        endingState = saveData[4];
        // Masking reads the byte as unsigned, so counts up to 255 survive the byte store. waveNumber
        // wraps past 255 for the same reason.
        bestWave = saveData[5] & 255;
    }

    private static void setCollected(int index, int value)
    {
        if(index >= 8)
        {
            return;
        }

        // Stats are stored in pairs: index n puts the collected count at byte 6 + 2n and the total
        // at 7 + 2n. Index 3 gives bytes 12 and 13. Indexes 8 and above are ignored, and negative
        // ones are not checked.
        saveData[6 + (index << 1)] = (byte)value;
    }

    private static int getCollected(int index)
    {
        if(index >= 8)
        {
            return 0;
        }

        return saveData[6 + (index << 1)];
    }

    private static void setStageTotal(int index, int value)
    {
        if(index >= 8)
        {
            return;
        }

        saveData[6 + (index << 1) + 1] = (byte)value;
    }

    private static int getStageTotal(int index)
    {
        if(index >= 8)
        {
            return 0;
        }

        return saveData[6 + (index << 1) + 1];
    }

    private static void unlockStages(int from, int to)
    {
        lives = 3;
        stageNumber = to - 1;
        highestUnlocked = to;

        for(int i = from; i < to; i++)
        {
            setStageTotal(i, 1);
            setCollected(i, 1);
        }

        // The record is written here. unlockAllStages then changes highestUnlocked, stageScore and
        // endingState and saves them again through completeStage.
        storeSave();
    }

    private static void unlockAllStages()
    {
        unlockStages(0, 8);
        highestUnlocked = 7;
        stageScore = 1;
        endingState = 0;
        completeStage();
    }

    private static boolean allCollected()
    {
        boolean match = true;

        for(int i = 0; i < 8; i++)
        {
            // A zero total counts as a mismatch, even when the collected count is zero too.
            if(getStageTotal(i) == 0 || getCollected(i) != getStageTotal(i))
            {
                match = false;
                break;
            }
        }

        return match;
    }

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
            switch (getGameAction(keyCode))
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
    public static final int getHoldTime(int key)
    {
        if (key >= 20)
        {
            return 0;
        }
        else if (key <= 14 && keysDown[key])
        {
            return keyHoldTimes[key];
        }
        else
        {
            return pendingPresses[key] ? 1 : 0;
        }
    }
    public static final void setActive(boolean value)
    {
        active = value;

        if (!active)
        {
            for (int index = 0; index <= 14; ++index)
            {
                keysDown[index] = false;
                keyHoldTimes[index] = 0;
                pressedKey = 20;
            }
        }
    }
    private static final void pollKeyPress()
    {
        pressedKey = 20;

        for (short key = 0; key <= 14; ++key)
        {
            if (active)
            {
                if (keysDown[key] && keyHoldTimes[key] < 32000)
                {
                    ++keyHoldTimes[key];
                }
            }
            else
            {
                keysDown[key] = false;
            }
        }

        for (byte index = 0; index < 20; ++index)
        {
            if (pendingPresses[index])
            {
                pressedKey = index;
                pendingPresses[index] = false;
                return;
            }
            else if (index <= 14 && keysDown[index])
            {
                pressedKey = index;
                pendingPresses[index] = false;
                return;
            }
        }
    }
    private static final void drawPart()
    {
        graphics.drawRegion(currentImage, drawParams[2], drawParams[3], drawParams[4], drawParams[5], drawParams[8], drawParams[0] - drawParams[6], drawParams[1] - drawParams[7], 20);
        currentImage = null;
    }
    private static final void loadCurrentImage()
    {
        SpriteSet sprite = spriteSets[currentSprite];
        currentImage = spriteSets[currentSprite].images[sprite.palette];
    }
    private static final void applyFlipBits(int transformIndex)
    {
        boolean rotated = false;

        int transformBits;
        if ((directGraphicsTransforms[transformIndex] & 511) == 90)
        {
            transformBits = drawParams[6];
            drawParams[6] = drawParams[5] - drawParams[7];
            drawParams[7] = transformBits;
            transformBits = drawParams[4];
            drawParams[4] = drawParams[5];
            drawParams[5] = transformBits;
            rotated = true;
        }

        transformBits = directGraphicsTransforms[transformIndex];

        if ((transformBits & 16384) == 16384)
        {
            drawParams[7] = drawParams[5] - drawParams[7];
        }

        if ((transformBits & 8192) == 8192)
        {
            drawParams[6] = drawParams[4] - drawParams[6];
        }

        if (rotated)
        {
            transformBits = drawParams[4];
            drawParams[4] = drawParams[5];
            drawParams[5] = transformBits;
        }
    }
    private static final int findTransformIndex(int transform)
    {
        // Angles above 90 are folded, since a 180 degree turn equals flipping both axes. Example:
        // 270 with no flips becomes 90 with both flip bits set. If the result is not in
        // directGraphicsTransforms, index 0 is returned.
        if ((transform & 511) > 90)
        {
            transform ^= 16384;
            transform ^= 8192;
            transform = (transform & 24576) | ((transform & 511) - 180);
        }

        for (int index = 0; index < directGraphicsTransforms.length; ++index)
        {
            if (transform == directGraphicsTransforms[index])
            {
                return index;
            }
        }

        return 0;
    }
    private void initSprites()
    {
        spriteSets = new SpriteSet[spriteNames.length];

        for (int index = 0; index < spriteNames.length; ++index)
        {
            spriteSets[index] = new SpriteSet();
        }
    }
//FrameHandler
    static class SpriteSet
    {
        public SpriteSet()
        {

        }
        public Image[] images;
        public byte palette;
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
        SpriteSet sprite = spriteSets[spriteIndex];

        if (sprite.loaded)
        {
            return;
        }

        if (sprite.images == null)
        {
            sprite.images = new Image[paletteCounts[spriteIndex] + 1];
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
            DataInputStream dataStream = new DataInputStream(openResource(spriteResourceIndices[spriteIndex] + 1));
            short frameTotal = dataStream.readShort();
            short animTotal = dataStream.readShort();
            short slotDataLength = dataStream.readShort();
            sprite.flags = dataStream.readShort();
            short extraShortCount = 0;

            if ((sprite.flags & 32768) > 0)
            {
                extraShortCount = (short) (dataStream.readShort() << 1);
            }

            if ((sprite.flags & 1) > 0)
            {
                sprite.srcX = readShorts(frameTotal, dataStream);
            }

            if ((sprite.flags & 2) > 0)
            {
                sprite.srcY = readShorts(frameTotal, dataStream);
            }

            if ((sprite.flags & 4) > 0)
            {
                sprite.srcWidth = readShorts(frameTotal, dataStream);
            }

            if ((sprite.flags & 8) > 0)
            {
                sprite.srcHeight = readShorts(frameTotal, dataStream);
            }

            if ((sprite.flags & 16) > 0)
            {
                sprite.offsetX = readShorts(frameTotal, dataStream);
            }

            if ((sprite.flags & 32) > 0)
            {
                sprite.offsetY = readShorts(frameTotal, dataStream);
            }

            if ((sprite.flags & 32768) > 0)
            {
                readShorts(frameTotal, dataStream);
            }

            if ((sprite.flags & 64) > 0)
            {
                sprite.partStart = readShorts(animTotal, dataStream);
            }

            if ((sprite.flags & 128) > 0)
            {
                sprite.partCount = readShorts(animTotal, dataStream);
            }

            if ((sprite.flags & 256) > 0)
            {
                sprite.slotCount = readShorts(animTotal, dataStream);
            }

            if ((sprite.flags & 512) > 0)
            {
                sprite.slotStart = readShorts(animTotal, dataStream);
            }

            if (slotDataLength > 0)
            {
                sprite.slotData = readShorts(slotDataLength, dataStream);
            }

            if (extraShortCount > 0)
            {
                readShorts(extraShortCount, dataStream);
            }

            dataStream.close();
            sprite.loaded = true;
        }
        catch (Exception ex)
        {
            return;
        }
    }
    public static final void unloadSprite(int spriteIndex)
    {
        SpriteSet sprite = spriteSets[spriteIndex];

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

        if (currentSprite == spriteIndex)
        {
            currentSprite = -1;
            currentPalette = 0;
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
    public static final void selectSprite(byte spriteIndex, byte paletteSlot)
    {
        SpriteSet sprite = spriteSets[spriteIndex];

        if (!sprite.loaded)
        {
            currentSprite = -1;
            return;
        }

        if (sprite.images[paletteSlot] == null)
        {
            loadPaletteImage(paletteSlot, spriteIndex);

            if (sprite.images[paletteSlot] == null)
            {
                sprite.images[paletteSlot] = sprite.images[0];
            }
        }

        currentSprite = spriteIndex;
        currentPalette = paletteSlot;
        sprite.palette = paletteSlot;
    }
    private static final Image buildImage(int spriteIndex, byte paletteSlot)
    {
        Image image = null;
        byte[] source;
        byte[] palette;

        if (paletteSlot == 0)
        {
            Image firstImage = loadImage(spriteResourceIndices[spriteIndex]);
            System.gc();
            return firstImage;
        }

        byte paletteIndex = (byte) (paletteSlot - 1);
        source = loadResource(spriteResourceIndices[spriteIndex]);
        palette = readResource(new StringBuffer().append("/").append(spriteNames[spriteIndex]).append(".pal").toString());

        if (paletteIndex >= palette[0])
        {
            return null;
        }

        int paletteSize = readInt(palette, 1);
        int paletteOffset = readInt(palette, 5);
        int paletteSource = readInt(palette, 9 + paletteIndex * 4);

        // Patch the image's palette chunk with the chosen alternative palette
        for (int index = 0; index < paletteSize; ++index)
        {
            source[paletteOffset + index] = palette[paletteSource + index];
        }

        try
        {
            // A failed decode leaves image null. selectSprite then substitutes the base image.
            image = Image.createImage(source, 0, source.length);
        }
        catch (Exception ex)
        {
            ;
        }

        System.gc();
        return image;
    }
    public static final void loadPaletteImage(byte paletteSlot, byte spriteIndex)
    {
        SpriteSet sprite = spriteSets[spriteIndex];

        if (sprite == null)
        {
            return;
        }

        if (sprite.images[paletteSlot] != null)
        {
            return;
        }

        sprite.images[paletteSlot] = buildImage(spriteIndex, paletteSlot);
        ++sprite.imageCount;
    }
    public static final void drawSpriteParts(int x, int y, int[] parts)
    {
        if (graphics == null)
        {
            return;
        }

        SpriteSet sprite = spriteSets[currentSprite];
        short limit = sprite.partCount != null ? sprite.partCount[parts[0]] : 1;

        if (parts[1] >= limit)
        {
            return;
        }

        int frame = sprite.partStart[parts[0]] + parts[1];
        drawParams[0] = x;
        drawParams[1] = y;
        int flags = parts.length >= 3 ? parts[2] : 0;
        drawFrame(frame, flags);

        if (parts.length <= 3)
        {
            return;
        }

        short slotCount;
        slotCount = sprite.slotCount != null ? sprite.slotCount[parts[0]] : 0;

        if (slotCount >= 1 && parts[3] != -1)
        {
            int count;
            count = (parts.length - 3) / 3;

            if (count > slotCount)
            {
                count = slotCount;
            }

            int end = count * 3 + 3;
            short slotStart = sprite.slotStart[parts[0]];
            // drawParams still holds the main frame's offset, width and height after its flips, so
            // attachments are placed from its drawn top-left corner and mirrored against its size.
            int baseX = drawParams[0] - drawParams[6];
            int baseY = drawParams[1] - drawParams[7];
            int mainWidth = drawParams[4];
            int mainHeight = drawParams[5];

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
                int slotIndex = slotStart + sprite.slotCount[parts[0]] + sprite.slotCount[parts[0]] * parts[1] * 2 + parts[p] * 2;

                if (sprite.slotData[slotIndex] == -1)
                {
                    continue;
                }

                drawParams[0] = baseX;
                drawParams[1] = baseY;
                int dx = sprite.slotData[slotIndex];
                int dy = sprite.slotData[slotIndex + 1];

                if (flags != 0)
                {
                    if ((flags & 8192) == 8192)
                    {
                        dx = mainWidth - dx;
                    }

                    if ((flags & 16384) == 16384)
                    {
                        dy = mainHeight - dy;
                    }
                }

                drawParams[0] += dx;
                drawParams[1] += dy;
                drawFrame(partFrame, parts[p + 2]);
            }
        }
    }
    private static final void drawFrame(int frame, int flags)
    {
        SpriteSet sprite = spriteSets[currentSprite];
        drawParams[2] = sprite.srcX[frame];
        drawParams[3] = sprite.srcY[frame];
        drawParams[4] = sprite.srcWidth[frame];
        drawParams[5] = sprite.srcHeight[frame];
        drawParams[6] = sprite.offsetX[frame];
        drawParams[7] = sprite.offsetY[frame];
        drawParams[8] = flags;
        loadCurrentImage();

        if (drawParams[8] != 0)
        {
            int transformIndex = findTransformIndex(drawParams[8]);
            applyFlipBits(transformIndex);
            drawParams[8] = spriteTransforms[transformIndex];
        }

        drawPart();
    }
    public static final int getFrameWidth(int anim, int frame)
    {
        if (currentSprite < 0)
        {
            return -1;
        }
        else
        {
            SpriteSet sprite = spriteSets[currentSprite];
            return sprite.srcWidth != null ? sprite.srcWidth[sprite.partStart[anim] + frame] : 0;
        }
    }
    public static final boolean loadSegments(byte spriteIndex)
    {
        SpriteSet sprite = spriteSets[spriteIndex];

        if (!sprite.loaded)
        {
            return false;
        }

        if (sprite.segmentData != null)
        {
            return false;
        }

        try
        {
            Class.forName("GameScreen");
        }
        catch (Exception classException)
        {
            return false;
        }

        try
        {
            DataInputStream dataStream = new DataInputStream(openResource(spriteResourceIndices[spriteIndex] + 2));
            sprite.segmentCount = dataStream.readShort();
            sprite.segmentSizes = new short[sprite.segmentCount];
            int total = 0;

            for (int index = 0; index < sprite.segmentCount; ++index)
            {
                sprite.segmentSizes[index] = dataStream.readShort();
                total += sprite.segmentSizes[index];
            }

            sprite.segmentData = readShorts(total * 3, dataStream);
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
        SpriteSet sprite = spriteSets[spriteIndex];
        sprite.segmentCount = 0;
        sprite.segmentSizes = null;
        sprite.segmentData = null;
    }
    public static final void drawSegment(int x, int y, int segment, int transform)
    {
        SpriteSet sprite = spriteSets[currentSprite];

        if (segment >= sprite.segmentCount)
        {
            return;
        }

        int offset = 0;

        for (int index = 0; index < segment; ++index)
        {
            offset += sprite.segmentSizes[index] * 3;
        }

        drawTiles(x, y, transform, sprite.segmentData, offset, sprite.segmentSizes[segment]);
    }
    // Each tile takes three shorts: frame index with 3 transform bits on top, then x and y
    public static final void drawTiles(int x, int y, int transform, short[] data, int start, int count)
    {
        SpriteSet sprite = spriteSets[currentSprite];

        for (int n = 0; n < count; ++n)
        {
            // The low 13 bits select the frame. The top 3 bits are a directGraphicsTransforms index
            // for the tile's own transform.
            int tileFrame = data[start] & 8191;
            int tileTransform = (data[start] & 57344) >> 13;
            drawParams[0] = data[start + 1] - 44;
            drawParams[1] = data[start + 2] - 66;
            drawParams[2] = sprite.srcX[tileFrame];
            drawParams[3] = sprite.srcY[tileFrame];
            drawParams[4] = sprite.srcWidth[tileFrame];
            drawParams[5] = sprite.srcHeight[tileFrame];
            drawParams[6] = 0;
            drawParams[7] = 0;
            drawParams[8] = transform;
            loadCurrentImage();

            if (transform != 0 || tileTransform != 0)
            {
                int transformIndex = findTransformIndex(transform);

                if ((directGraphicsTransforms[transformIndex] & 511) == 90)
                {
                    int swap = drawParams[1];
                    drawParams[1] = drawParams[0];
                    drawParams[0] = -swap;
                }

                if ((directGraphicsTransforms[transformIndex] & 16384) > 0)
                {
                    drawParams[1] = -drawParams[1];
                }

                if ((directGraphicsTransforms[transformIndex] & 8192) > 0)
                {
                    drawParams[0] = -drawParams[0];
                }

                transformIndex = combineTransforms(transformIndex, tileTransform);
                applyFlipBits(transformIndex);
                drawParams[8] = spriteTransforms[transformIndex];
            }

            drawParams[0] += x;
            drawParams[1] += y;
            drawPart();
            start += 3;
        }
    }
    private static final int combineTransforms(int first, int second)
    {
        if (second == 0)
        {
            return first;
        }

        int transformA = directGraphicsTransforms[first];
        int transformB = directGraphicsTransforms[second];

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
    public static final void setFontSprite(byte spriteIndex, byte paletteSlot)
    {
        fontSprite = spriteIndex;
        fontPalette = paletteSlot;
    }
//  FrameHandler
//############################### Text Handler
    public static final void drawText(byte[] data, int x, int y, int start, int end)
    {
        int[] parts = new int[] { 0, 0, 0 };
        pushFontSprite();

        if (gameStarted)
        {
            y += 8;
        }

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
                x += getFrameWidth(parts[0], 0) - 1;
            }
        }

        popFontSprite();
    }
    public static final void drawTextAt(int x, int y, int start)
    {
        drawText(textData, x, y, start, -1);
    }
    public static final boolean fitsText(int x, int y, int width, int height, int start, int end, int skipLines)
    {
        return layoutText(x, y, width, height, start, end, skipLines, true) <= height;
    }
    public static final int getTextHeight(int maxWidth, int start, int end, int skipLines)
    {
        return layoutText(0, 0, maxWidth, 1000, start, end, skipLines, false) + 10;
    }
    // Word-wraps the text (-1 separates words, -2 breaks lines), skipping the first lines while skipLines is positive
    public static final int layoutText(int x, int y, int maxWidth, int height, int start, int end, int skipLines, boolean draw)
    {
        int lineY = y;
        int lineWidth = 0;
        int pos = start;
        int segStart = start;

        while (true)
        {
            // textData[pos] is read before pos is checked against end, so textData[end] must exist.
            if (textData[pos] == -1 || pos >= end || textData[pos] == -2)
            {
                int width = measureRange(segStart, pos);
                int lineX;

                if (lineWidth + width > maxWidth)
                {
                    // While skipLines is positive, lines are counted as skipped. They are measured,
                    // but they are not drawn and do not move lineY down.
                    --skipLines;

                    if (skipLines < 0)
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

                if (y + height <= lineY + 10)
                {
                    return height + 1;
                }

                if (skipLines <= 0 && draw)
                {
                    drawText(textData, lineX, lineY, segStart, pos);
                }

                if (textData[pos] == -2)
                {
                    while (textData[pos] == -2)
                    {
                        --skipLines;

                        if (skipLines < 0)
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
                    return lineY - y;
                }
            }

            ++pos;
        }
    }
    public static final void loadTextData(int index)
    {
        textData = loadResource(index);
    }
    public static final int measureRange(int start, int end)
    {
        pushFontSprite();
        int total = 0;

        for (int index = start; index < end; ++index)
        {
            total += getFrameWidth(textData[index], 0) - 1;
        }

        popFontSprite();
        return total;
    }
    public static final int measureLine(int start)
    {
        pushFontSprite();
        int total = 0;

        for (int index = start; textData[index] != -2; ++index)
        {
            if (textData[index] == -1)
            {
                total += 5;
            }
            else
            {
                total += getFrameWidth(textData[index], 0) - 1;
            }
        }

        popFontSprite();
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
    public static final void pushFontSprite()
    {
        if (currentSprite == fontSprite && spriteSets[currentSprite].palette == fontPalette)
        {
            return;
        }

        savedSprite = currentSprite;
        savedPalette = currentPalette;
        selectSprite(fontSprite, fontPalette);
    }
    public static final void popFontSprite()
    {
        if (savedSprite == currentSprite || savedSprite == -1)
        {
            return;
        }

        selectSprite(savedSprite, savedPalette);
    }
//  Text Handler
//############################### Sound Handler
    private static final void initPlayers()
    {
        soundPlayers = new Player[soundFiles.length];
    }
    private static final boolean loadSound(int index)
    {
        if (index < 0)
        {
            return false;
        }

        if (soundPlayers[index] != null)
        {
            return true;
        }

        try
        {
            InputStream resourceAsStream = Class.forName("GameScreen").getResourceAsStream(soundFiles[index]);
            soundPlayers[index] = Manager.createPlayer(resourceAsStream, soundMimeTypes[index]);
            soundPlayers[index].realize();
            ((VolumeControl)soundPlayers[index].getControl("VolumeControl")).setLevel(100);
        }
        catch (Exception exception)
        {
            releaseSound(index);
        }

        if (soundPlayers[index] != null)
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
        // currentSound holds the index of the playing track, or -1. Releasing that track
        // stops the music first.
        if (currentSound == index)
        {
            stopSound();
        }

        if (soundPlayers[index] == null)
        {
            return;
        }

        try
        {
            soundPlayers[index].deallocate();
            soundPlayers[index].close();
        }
        catch (Exception exception)
        {
            ;
        }

        soundPlayers[index] = null;
    }
    private static final boolean startSound(int index)
    {
        try
        {
            soundPlayers[index].prefetch();
            soundPlayers[index].setLoopCount(soundLoops[index] ? -1 : 1);
            soundPlayers[index].start();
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
            soundPlayers[currentSound].stop();
            soundPlayers[currentSound].deallocate();
        }
        catch (Exception exception)
        {
            ;
        }
    }
    private static final void initSound()
    {
        soundLoops = new boolean[soundFiles.length];
        soundInterrupts = new boolean[soundFiles.length];
        soundPlaying = new byte[soundFiles.length];
        soundEnabled = true;
        currentSound = -1;
        initPlayers();
    }
    // Counts down the play time of a non-looping track and stops it when it runs out
    private static final void updateMusicTimer()
    {
        if (soundEnabled && currentSound >= 0 && !soundLoops[currentSound])
        {
            // Only tracks marked 1 in soundPlaying are timed. The time since the last check is
            // subtracted on each call.
            if (soundPlaying[currentSound] == 1)
            {
                musicTimeLeft -= (System.currentTimeMillis() - soundStartTime);

                if (musicTimeLeft <= 0L)
                {
                    stopSound();
                    return;
                }

                soundStartTime = System.currentTimeMillis();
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

        soundPlayers = null;
        soundPlaying = null;
        soundLoops = null;
        soundInterrupts = null;
    }
//  Sound Handler

	public static final void playSound(int index){
	    if (!soundEnabled || index < 0 || currentSound == index) {
	      return;
	    }

	    if (currentSound != -1) {
	      // Solo se corta el sonido actual si el nuevo puede interrumpirlo
	      if (!soundInterrupts[index]) {
	        return;
	      }
	      else{
	    	  stopSound();
	      }
	      
	    }
	    if (!startSound(index)) {
	      return;
	    }
	    currentSound = index;
	    soundPlaying[index] = 1;
	    musicTimeLeft = soundLengths[index];
	    soundStartTime = System.currentTimeMillis();
	}
	
	public static final void stopSound() {
		if (currentSound < 0) { return; }
		stopCurrentSound();
		soundPlaying[currentSound] = 0;
		currentSound = -1;
		musicTimeLeft = (-1);
		soundStartTime = (0);
	}

	// Sistema de guardado
	private static final void openSaveStore(){
		// la variable que va a guardar
		saveData = new byte[22];
		// empieza a guardar
	    saveData[0] = (byte) 0xFF;
	    // Record 1 holds 22 bytes, with byte 0 set to 0xFF on a new store. If opening fails,
	    // recordStore stays null and later loads and writes fail without an error.
	    try { 
			// Crear RecordStore
	    	recordStore = RecordStore.openRecordStore("Livingstone", true); 
			// Contenía registros?
		    if(recordStore.getNumRecords() == 0) {
		    	recordStore.addRecord(saveData, 0, saveData.length); 
		    }
		    else {loadSaveData();}
		    
		} 
	    catch(Exception exc) {
	    	recordStore = null; 
		}
	}

	private static void closeSaveStore() {
		try {
			writeSaveData();
			recordStore.closeRecordStore(); 
		} 
		catch(Exception exc) { }
		saveData = null; 
	}

	public static final void loadSaveData() { 
		try { 
			saveData = recordStore.getRecord(1);
		} 
		catch(Exception exc) { }
	}

	public static final boolean writeSaveData() {
		try {
			recordStore.setRecord(1, saveData, 0, saveData.length);
			return true;
		} 
		catch(Exception exc) {
			return false; 
		}
	}

	// Archivos y recursos
	public static final byte[] readResource(String path) {
		byte[] bytes = null;
		try {
			InputStream is = Class.forName("GameScreen").getResourceAsStream(path);
			ByteArrayOutputStream os = new ByteArrayOutputStream(); 
			int b = is.read();
			while (b >= 0) {
				os.write(b);
				b = is.read(); 
			}
			is.close();
			bytes = os.toByteArray();
		}
		catch (Exception e) { }
		return bytes;
	}
	
	public static final short[] readShorts(int length, DataInputStream stream) {
		short[] shorts = null;
		try {
			shorts = new short[length];
			for(int i=0;i < length;i++) { 
				shorts[i] = stream.readShort(); 
			}
		} catch (Exception e) { }
		return shorts;
	}
	
	public static final int readInt(byte[] bytes, int startPos) {
		if (startPos < 0 || (startPos + 3) >= bytes.length) { return 0; }
		return ((bytes[startPos] & 255) << 24) | ((bytes[startPos + 1] & 255) << 16) | ((bytes[startPos + 2] & 255) << 8) | (bytes[startPos + 3] & 255);
	}
	
	public static final void readFully(byte[] bytes, InputStream is) {
		int t = 0;
		int j = 0;
		try {
			do {
				j = is.read(bytes, t, bytes.length-t);
				t += j;
			} 
			while( t < bytes.length && j != -1);
		}
		catch(Exception e) { }
	}

	public static final void skipBytes(int n, InputStream stream) {
		try {
			long j = 0;
			do { j += stream.skip(n-j); } while (j < n);
		}
		catch(Exception e) { }
	}
	
	public static final InputStream openResource(int n) {
		InputStream stream = null;
		try {
			stream = Class.forName("GameScreen").getResourceAsStream("/"+resourceFiles[n]);
		}
		catch(Exception e) { }
		return stream;
	}
	
	public static final byte[] loadResource(int n) {
		return readResource("/"+resourceFiles[n]);
	}
	
	public static final Image loadImage(int n) {
		Image image = null;
		try{ image = Image.createImage("/"+resourceFiles[n]); }
		catch(IOException e) { }
		return image;
	}
	
	public static final int randomInt(int nMin, int nMax) {
		return (random.nextInt() >>> 1) % ((nMax+1)-nMin) + nMin;
	}
	
	public static void initMap(){
		currentMap = -1; 
		layerData = new Object[16];
		layerCount = 0;
		drawListItems = new byte[34];
		drawListTypes = new byte[34];
		drawListDepths = new byte[34];
		drawListNext = new int[34];
		resetDrawList();
		spriteSetIds = new byte[32];
		spritePalettes = new byte[32];
		spriteSegments = new byte[32];
		spriteX = new int[32];
		spriteY = new int[32];
		spriteLayers = new byte[32];
		spriteFlags = new byte[32];
		clampCamera = true;
		cellSize = 16;
		spawnRange = 16;
		activeRange = 16;
		spriteMargin = 0;
		lastCameraX = cameraX;
		lastCameraY = cameraY;
		tracePoint = new int[2];
	}
	
	public static void clearSpriteFlags(){
		int n = 0;
		while (n < spriteFlags.length) { 
			spriteFlags[n] = 0; n++; }
	}
	
	public static void restoreObjectParams(boolean fullReset){
		int n = 0;
		// true resets every entity state through setActive. false copies back the snapshot
		// from saveObjectParams, which must be at least as long.
		if (fullReset) {
		    while (n < objectParams.length) { 
		    	setActive(n, false); n++; }
		} 
		else {
		    System.arraycopy(savedObjectParams, 0, objectParams, 0, objectParams.length);
		}
	}
	
	public static void saveObjectParams(){
		if (objectParams == null) { return; }
		System.arraycopy(objectParams, 0, savedObjectParams, 0, objectParams.length);
	}
	public static void setScreenOffset(int x, int y){
		screenX = x;
		screenY = y;
	}
	
	public static void setViewSize(int width, int height){
		viewWidth = width;
		viewHeight = height;
	}
	
	public static void setSpawnRange(int range, int extra){
		spawnRange = range;
		activeRange = range + extra;
	}
	
	public static void setSpriteMargin(int margin){
		spriteMargin = scaleToView(margin);
	}
	
	public static void createBuffer(){
		if (bufferImage != null) { return; }
		bufferImage = Image.createImage(viewWidth, viewHeight);
		bufferGraphics = bufferImage.getGraphics();
	}
	
	public static void releaseBuffer(){
		bufferGraphics = null;
		bufferImage = null;
	}
	
	public static void clearLayers(){
		for (int n = 0; n < 16; n++) {
			layerData[n] = null;
		}
	    layerCount = 0;
	}
	
	public static void resetMap(boolean fullReset){
		clearSpriteFlags();
		resetActors();
		resetPolygonVisibility();
		clearPaths();
		resetDrawList();
	    restoreObjectParams(fullReset);
	}

	// Oculta los sprites que quedan fuera del área activa alrededor del centro de la vista
	public static void updateSpriteVisibility(){
		int centreCol = (-cameraX + (viewWidth >> 1)) / cellSize;
		int centreRow = (-cameraY + (viewHeight >> 1)) / cellSize;
		for (int node = drawListHead; node >= 0; node = drawListNext[node]) {
			if (drawListTypes[node] == 0) {
				byte sprite = drawListItems[node];
				int spriteTile = spriteX[sprite] >> 6;
				if (spriteTile + activeRange < centreCol || spriteTile - activeRange > centreCol) {
					setSpriteHidden(sprite, true);
				} else {
					spriteTile = spriteY[sprite] >> 6;
					if (spriteTile + activeRange < centreRow || spriteTile - activeRange > centreRow) { setSpriteHidden(sprite, true);
					} else {setSpriteHidden(sprite, false);}
				}
			}
		}
		releasePolygonVisibility(centreCol, centreRow);
	}

	// Crea las entidades que entran en el rango de aparición
	public static void spawnEntities(){
		int i;
		int objectCol;
		int centreCol = (-cameraX + (viewWidth >> 1)) / cellSize;
		int centreRow = (-cameraY + (viewHeight >> 1)) / cellSize;
		if (objectTypes != null) {
			for (i = 0; i < objectTypes.length; i++) {
				if ((objectParams[i] & 128) <= 0 && (objectParams[i] & 127) <= 0) {
					objectCol = objectX[i] & 255;
					if (objectCol - spawnRange > centreCol) { break; }
					int objectRow;
					if (objectCol + spawnRange >= centreCol && Math.abs((objectRow = objectY[i] & 255) - centreRow) <= spawnRange) {
						spawnObject(i, objectCol, objectRow);
					}
				}
			}
		}
		updatePolygonVisibility(centreCol, centreRow);
	}

	private static void setSpriteHidden(int sprite, boolean hidden) {
		if(hidden){ spriteFlags[sprite] |= 64; } 
		else { spriteFlags[sprite] &= ~64; }
	}
	
	public static boolean isSpriteHidden(int sprite) {
		return (spriteFlags[sprite] & 64) > 0;
	}
	
	public static int getTile(int layer, int col, int row) {
		if(col >= 0 && row >= 0 && col < mapWidth && row < mapHeight) {
			return ((byte[]) layerData[layer])[(row * mapWidth) + col] & 255;
		} else { return 0; }
	}
	
	private static void updateCamera(){
		cameraX = -cameraTargetX + (viewWidth >> 1);
		cameraY = -cameraTargetY + (viewHeight >> 1);
		if (clampCamera) {
		    if (cameraX > 0) { cameraX = 0; }
		    if (cameraY > 0) { cameraY = 0; }
		    int n = viewWidth - (cameraX + blockSize * mapBlocksWide);
		    if (n > 0) { cameraX += n; }
		    n = viewHeight - (cameraY + blockSize * mapBlocksHigh);
		    if (n > 0) { cameraY += n; }
		}
	}
	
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
	private static void computeDirtyStrips(int dx, int dy){
		int absDx = Math.abs(dx);
		int absDy = Math.abs(dy);
		int bufWidth = bufferImage.getWidth();
		int bufHeight = bufferImage.getHeight();
		int oldScrollX = bufferScrollX;
		int oldScrollY = bufferScrollY;
		colDirty = false;
		col2Dirty = false;
		rowDirty = false;
		row2Dirty = false;
		if (absDx >= bufWidth || absDy >= bufHeight) {
		    bufferScrollX = 0;
		    bufferScrollY = 0;
		    colBufY = 0;
		    colBufX = 0;
		    colWidth = bufWidth;
		    colHeight = bufHeight;
		    colScreenX = 0;
		    colDirty = true;
		    return;
		}
		if (dx > 0) {
		    // Example with a 176 px buffer, bufferScrollX 160 and dx 24. The first strip is buffer
		    // x 160, width 16, shown at screen x 152. The second is buffer x 0, width 8, shown at
		    // screen x 168. bufferScrollX then becomes 8.
		    if (oldScrollX + dx >= bufWidth) {
		    	colBufX = oldScrollX;
		    	colBufY = 0;
		    	colWidth = bufWidth - oldScrollX;
		    	colHeight = bufHeight;
		    	colScreenX = bufWidth - dx;
		    	colDirty = true;
		    	if (oldScrollX + dx > bufWidth) {
		    		col2BufX = 0;
		    		col2BufY = 0;
		    		col2Width = dx - colWidth;
		    		col2Height = bufHeight;
		    		col2Dirty = true;
		    		col2ScreenX = colScreenX + colWidth;
		    		bufferScrollX = col2Width;
		    	} 
		    	else {bufferScrollX = 0;}
		    } 
		    else {
		    	colBufX = oldScrollX;
		    	colBufY = 0;
		    	colWidth = dx;
		    	colHeight = bufHeight;
		    	colDirty = true;
		    	bufferScrollX = oldScrollX + dx;
		    	colScreenX = bufWidth - dx;
		    }
		} 
		else if (dx < 0) {
		    // Example with a 176 px buffer, bufferScrollX 8 and dx -24. The second strip is buffer
		    // x 160, width 16, shown at screen x 0. The first is buffer x 0, width 8, shown at
		    // screen x 16. bufferScrollX then becomes 160.
		    if (oldScrollX + dx < 0) {
		    	col2Width = absDx - oldScrollX;
		    	col2BufX = bufWidth - col2Width;
		    	col2BufY = 0;
		    	col2Height = bufHeight;
		    	col2ScreenX = 0;
		    	col2Dirty = true;
		    	if (oldScrollX != 0) {
		    		colBufX = 0;
		    		colBufY = 0;
		    		colWidth = oldScrollX;
		    		colHeight = bufHeight;
		    		colScreenX = col2Width;
		    		colDirty = true;
		      	}
		    	bufferScrollX = col2BufX;
		    } 
		    else {
		      	colBufX = (oldScrollX + dx);
		      	colBufY = 0;
		      	colWidth = absDx;
		      	colHeight = bufHeight;
		      	colDirty = true;
		      	colScreenX = 0;
		      	bufferScrollX = colBufX;
		    }
		}
		if (dy > 0) {
		    if (oldScrollY + dy >= bufHeight) {
		    	rowBufX = 0;
		    	rowBufY = oldScrollY;
		    	rowWidth = bufWidth;
		    	rowHeight = bufHeight - oldScrollY;
		    	rowScreenY = bufHeight - dy;
		    	rowDirty = true;
		    	if (oldScrollY + dy > bufHeight) {
		    		row2BufX = 0;
		    		row2BufY = 0;
		    		row2Width = bufWidth;
		    		row2Height = dy - rowHeight;
		    		row2ScreenY = rowScreenY + rowHeight;
		    		row2Dirty = true;
		    		bufferScrollY = row2Height;
		    	} 
		    	else {
		    		bufferScrollY = 0;
		    	}
		    } else {
		    	rowBufX = 0;
		    	rowBufY = oldScrollY;
		    	rowWidth = bufWidth;
		    	rowHeight = dy;
		    	rowDirty = true;
		    	rowScreenY = bufHeight - dy;
		    	bufferScrollY = oldScrollY + dy;
		    }
		} 
		else if (dy < 0) {
		    if (oldScrollY + dy < 0) {
		    	row2BufX = 0;
		    	row2Height = absDy - oldScrollY;
		    	row2BufY = bufHeight - row2Height;
		    	row2Width = bufWidth;
		    	row2ScreenY = 0;
		    	row2Dirty = true;
		    	if (oldScrollY != 0) {
		    		rowBufX = 0;
		    		rowBufY = 0;
		    		rowWidth = bufWidth;
		    		rowHeight = oldScrollY;
		    		rowScreenY = row2Height;
		    		rowDirty = true;
		      	}
		    	bufferScrollY = row2BufY;
		    } 
		    else {
		      	rowBufX = 0;
		      	rowBufY = (oldScrollY + dy);
		      	rowWidth = bufWidth;
		      	rowHeight = absDy;
		      	rowDirty = true;
		      	rowScreenY = 0;
		      	bufferScrollY = rowBufY;
		    }
		}
	}
	
	private static void resetScroll(){
		colBufX = 0;
		colWidth = bufferImage.getWidth();
		colBufY = 0;
		colHeight = bufferImage.getHeight();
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
	
	public static void paintMap(Graphics g){
	    if (bufferImage == null) { return; }
	    if (currentMap < 0) { return; }
	    int clipX = g.getClipX();
	    int clipY = g.getClipY();
	    int clipWidth = g.getClipWidth();
	    int clipHeight = g.getClipHeight();
	    updateScroll();
	    if (fullRedraw) { resetScroll(); }
	    if (colDirty) {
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
	    if (bufferScrollX == 0) {
	    	if (bufferScrollY == 0) {
	    		g.drawImage(bufferImage, 0, 0, 20); 
	    		}
	    	else {
	    		g.drawImage(bufferImage, 0, -bufferScrollY, 20);
	    		g.drawImage(bufferImage, 0, viewHeight - bufferScrollY, 20); 
	    	}
	  	} 
	    else {
	    	if (bufferScrollY == 0) {
	    		g.drawImage(bufferImage, -bufferScrollX, 0, 20);
	    		g.drawImage(bufferImage, viewWidth - bufferScrollX, 0, 20);
	      	} 
	    	else {
	    		g.drawImage(bufferImage, -bufferScrollX, -bufferScrollY, 20);
	    		g.setClip(viewWidth - bufferScrollX, 0, bufferScrollX, viewHeight - bufferScrollY);
	    		g.drawImage(bufferImage, viewWidth - bufferScrollX, -bufferScrollY, 20);
	    		g.setClip(0, viewHeight - bufferScrollY, viewWidth - bufferScrollX, bufferScrollY);
	    		g.drawImage(bufferImage, -bufferScrollX, viewHeight - bufferScrollY, 20);
	    		g.setClip(viewWidth - bufferScrollX, viewHeight - bufferScrollY, bufferScrollX, bufferScrollY);
	    		g.drawImage(bufferImage, viewWidth - bufferScrollX, viewHeight - bufferScrollY, 20);
	      	}
	    }
	    g.setClip(0, 0, viewWidth, viewHeight);
	    drawSprites(g, 0, viewWidth, viewHeight);
	    g.translate(-screenX, -screenY);
	    g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
	
	private static void drawLayers(Graphics g, int firstLayer, int clipX, int clipY, int destX, int destY, int w, int h){
		while (firstLayer < layerCount) { 
			drawLayer(firstLayer++, g, clipX, clipY, destX, destY, w, h); 
		}
	}
	/**
	 * Layer 0 is filled with backgroundColor first. Tiles are drawn in world steps of cellSize.
	 * The clip keeps them inside the strip being refreshed.
	 */
	private static void drawLayer(int layer, Graphics g, int clipX, int clipY, int destX, int destY, int w, int h){
	    g.setClip(clipX, clipY, w, h);
	    if (layer == 0) {
	    	g.setColor(backgroundColor);
		    g.fillRect(clipX, clipY, w, h);
		  }
	    if (layerData[layer] == null) { return; }
	    int c = cellSize;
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
	    	  int tile = getTile(layer, col, row);
		        if (tileGraphics[tile] != -1) {
		        	// tileGraphics packs the tileset index in bits 8-15, the source column in bits
		        	// 0-3 and the source row in bits 4-7, in tile units. A value of -1 means
		        	// nothing is drawn. The top two bits of tileFlags pick the transform from
		        	// tileTransforms.
		        	g.drawRegion(tileImages[tileGraphics[tile] >> 8 & 0xff], (tileGraphics[tile] & 0xF) * c, (tileGraphics[tile] >> 4 & 0xF) * c, c, c, tileTransforms[(tileFlags[tile] & 0xFF) >> 6], drawX, drawY, 20);
		        }
		        col ++;
	        drawX += c;
	      }
	        row ++;
	    drawY += c;
	    drawX = startX;
	    }
	}
	private static void drawSprites(Graphics g, int firstLayer, int width, int height){
		while (firstLayer < layerCount) { drawLayerSprites(firstLayer++, g, width, height, true); }
	}

	private static void drawLayerSprites(int layer, Graphics g, int width, int height, boolean bool){
	    for (int i = drawListHead; i >= 0; i = drawListNext[i]) {
		      switch (drawListTypes[i]) {
		      case 0: drawSprite(drawListItems[i], g, layer, width, height); break;
		      case 1: drawPath(drawListItems[i], g, layer); break;
		      default: break;
		      }
	    }
	}
	private static void drawSprite(int sprite, Graphics g, int layer, int width, int height)
	{
	    if (spriteLayers[sprite] != layer) { return; }
	    if ((spriteFlags[sprite] & 0x8) == 0) { return; }
	    int drawX = scaleToView(spriteX[sprite]) + cameraX;
	    int drawY = scaleToView(spriteY[sprite]) + cameraY;
	    if (drawX + spriteMargin <= 0 || drawY + spriteMargin <= 0 || drawX - spriteMargin >= width || drawY - spriteMargin >= height) { return; }
	    int flags = spriteFlags[sprite];
	    int transform = 0;
	    // Flag bits 0x2 and 0x4 are passed to drawSegment as 0x2000 and 0x4000.
	    if ((flags & 0x2) > 0) { transform = 0x2000; }
	    if ((flags & 0x4) > 0) { transform |= 0x4000; }
	    selectSprite(spriteSetIds[sprite], spritePalettes[sprite]);
	    g.setClip(0, 0, width, height);
	    drawSegment(drawX, drawY, spriteSegments[sprite] & 0xFF, transform);
	}
	public static int findFreeSprite(){
	    for (int i = 0; i < 32; i++) {
	      if ((spriteFlags[i] & 0x1) == 0) { return i; }
	    }
	    return -1;
	}
	
	public static int addSprite(int spriteSet, int segment, int x, int y, int priority){
	    int sprite = findFreeSprite();
	    if (sprite < 0) { return -1; }
	    spriteSetIds[sprite] = (byte)spriteSet;
	    spritePalettes[sprite] = 0;
	    spriteSegments[sprite] = (byte)segment;
	    spriteX[sprite] = x;
	    spriteY[sprite] = y;
	    spriteLayers[sprite] = 0;
	    spriteFlags[sprite] = 9;
	    drawListInsert(sprite, 0, priority);
	    return sprite;
	}
	public static void removeSprite(int sprite){
    	spriteFlags[sprite] = 0;
	    drawListRemove(0, sprite);
	 }
	public static void setCameraTarget(int x, int y){
	    cameraTargetX = scaleToView(x);
	    cameraTargetY = scaleToView(y);
	    updateCamera();
	}
	// Encadena todos los nodos libres de la lista de dibujo
	private static void resetDrawList(){
	    for (int n = 33; n >= 0; n--) {
	      drawListNext[n] = (n - 1);
	    }
	    freeListHead = 33;
	    drawListHead = -1;
	}

    /**
     * Nodes move from the free list headed by freeListHead into the list headed by drawListHead,
     * which stays in ascending priority order. When no node is free the item is dropped without
     * notice. item, kind and priority are each stored as a byte.
     */
    private static void drawListInsert(int item, int kind, int priority) {
        if(freeListHead < 0)
            return;

        drawListItems[freeListHead] = (byte)item;
        int node = freeListHead;
        freeListHead = drawListNext[node];
        drawListTypes[node] = (byte)kind;
        drawListDepths[node] = (byte)priority;

        // Keep the list sorted by priority: find the last node whose
        // priority is not above the new one and insert after it.
        int prev = -1;
        for(int cur = drawListHead; cur >= 0 && drawListDepths[cur] <= priority; cur = drawListNext[cur]) {
            prev = cur;
        }

        if(prev < 0) {
            drawListNext[node] = drawListHead;
            drawListHead = node;
            return;
        }

        drawListNext[node] = drawListNext[prev];
        drawListNext[prev] = node;
    }

    private static void drawListRemove(int kind, int item) {
        int prev = -1;
        for(int cur = drawListHead; cur >= 0; cur = drawListNext[cur]) {
            if(drawListTypes[cur] == kind && drawListItems[cur] == item) {
                if(prev < 0) {
                    drawListHead = drawListNext[cur];
                } else {
                    drawListNext[prev] = drawListNext[cur];
                }
                drawListNext[cur] = freeListHead;
                freeListHead = cur;
                return;
            }
            prev = cur;
        }
    }

	private static DataInputStream openTmapStream() {
		DataInputStream stream = null;
		try {
			stream = new DataInputStream(Class.forName("GameScreen").getResourceAsStream("/tmap.bin"));
		}catch(Exception e) {
			
		}
		return stream;
	}
	
    /**
     * The file begins with an int giving the offset of the stage header. Four is subtracted
     * because reading that int already used four bytes. Any read failure is swallowed, and
     * currentMap is set before anything is read.
     */
    public static void loadStage(int index) {
        try{
            DataInputStream stream = openTmapStream();
            currentMap = index;
            skipBytes(stream.readInt() - 4, stream);
            int count;
            levelIds = new byte[count = stream.read()];
            levelOffsets = new int[count];
            count--;
            for(; count >= 0; count--){
                levelIds[count] = stream.readByte();
                levelOffsets[count] = stream.readInt();
            }
            cellSize = stream.read();
            backgroundColor = stream.readInt();
            // Example: cellSize 12 gives blockSize 192.
            blockSize = cellSize << 4;
            tileImages = new Image[stream.read()];
            int frames;
            // One extra entry is reserved at index 0 and filled in code, with tileGraphics -1 and
            // tileTypes 3. Entries read from the file start at index 1.
            tileFlags = new byte[frames = stream.read() + 1];
            tileTypes = new byte[frames];
            tileGraphics = new short[frames];
            tileGraphics[0] = -1;
            tileTypes[0] = 3;
            for(int i = 1; i < frames; i++) {
                tileFlags[i] = stream.readByte();
                tileTypes[i] = stream.readByte();
                tileGraphics[i] = stream.readShort();
            }
            stream.close();
            return;
        }
        catch(Exception e) {}
    }

    public static void loadTileImage(int index) {
        if(tileImages[index] == null)
            tileImages[index] = loadImage(37 + index);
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
        for(int i = tileImages.length - 1; i >= 0; i--)
            if((mask & (1 << i)) == 0)
                unloadTileImage(i);

        System.gc();

        for(int i = tileImages.length - 1; i >= 0; i--)
            if((mask & (1 << i)) > 0)
                loadTileImage(i);
    }

    public static void loadLevel(int level) {
        if(currentMap == -1)
            return;

        int slot;
        // Takes the last table entry whose id equals level. That entry's offset in levelOffsets is then
        // used to seek in the file.
        for(slot = levelIds.length - 1; slot >= 0 && levelIds[slot] != level; slot--)
            ;

        // Release leftovers from the previous level before reading the new one
        clearPolygons();
        objectTypes = null;
        objectStates = null;
        objectX = null;
        objectY = null;
        objectParams = null;
        savedObjectParams = null;

        for(int i = 0; i < 16; i++)
            layerData[i] = null;

        try{
            DataInputStream stream = openTmapStream();

            int objectCount;
            skipBytes(levelOffsets[slot], stream);

            if((objectCount = stream.read()) > 0) {
                objectTypes = new byte[objectCount];
                objectStates = new byte[objectCount];
                objectX = new byte[objectCount];
                objectY = new byte[objectCount];
                objectParams = new byte[objectCount];
                savedObjectParams = new byte[objectCount];
            }

            for(int i = 0; i < objectCount; i++){
                objectTypes[i] = (byte)stream.read();
                objectStates[i] = (byte)stream.read();
                objectX[i] = (byte)stream.read();
                objectY[i] = (byte)stream.read();
                objectParams[i] = (byte)stream.read();
            };

            loadPolygons(stream);

            // tileImageMask is the tile-image mask passed to reloadTileImages, so only bits 0 to 7 can be
            // set.
            int tileImageMask = stream.read();
            int mapSize;
            // Each nibble holds a size minus one. Example: mapSize 0x3F gives mapBlocksWide 16 and
            // mapBlocksHigh 4, so mapWidth is 256, mapHeight is 64, and each layer is 16384 bytes.
            mapBlocksWide = ((mapSize = stream.read()) & 15) + 1;
            mapBlocksHigh = ((mapSize >> 4) & 15) + 1;
            mapWidth = mapBlocksWide * 16;
            mapHeight = mapBlocksHigh * 16;
            layerCount = stream.read();

            int layerMask = stream.readShort();
            for(int i = 0; i < 16; i++){
                layerData[i] = null;
                if((layerMask & 1) > 0){
                    layerData[i] = new byte[mapWidth * mapHeight];
                    readFully((byte[])layerData[i], stream);
                }
                layerMask >>= 1;
            }

            stream.close();

            reloadTileImages(tileImageMask);
            resetPending = true;

            return;
        }
        catch(Exception e) {}
    }

    /**
     * Bit 7 of objectParams is the active flag. The low seven bits hold the cell target plus one.
     */
    public static void setActive(int index, boolean active) {
        if(active)
            objectParams[index] |= 0x80;
        else
            objectParams[index] &= ~0x80;
    }

    public static boolean isActive(int index) {
        if((objectParams[index] & 0x80) > 0)
            return true;
        return false;
    }

    public static int getCellTarget(int index) {
        return (objectParams[index] & 0x7F) - 1;
    }

    /**
     * Bit 1 of spriteFlags mirrors the sprite and bit 3 makes it drawn. Other bits are left as
     * they are.
     */
    public static void setMirrored(int index, boolean mirrored) {
        if(mirrored)
            spriteFlags[index] |= 2;
        else
            spriteFlags[index] &= ~2;
    }

    public static boolean isMirrored(int index) {
        if((spriteFlags[index] & 2) > 0)
            return true;
        return false;
    }

    public static void setSpriteVisible(int index, boolean visible) {
        if(visible)
            spriteFlags[index] |= 8;
        else
            spriteFlags[index] &= ~8;
    }

    public static int getTileType(int index) {
        return tileTypes[index];
    }

    public static int getTileTypeAt(int layer, int col, int row) {
        return getTileType(getTile(layer, col, row));
    }

    public static int toTileCoord(int value) {
        return value >> 6;
    }

    public static int toTileCenter(int value) {
        return (value << 6) + 32;
    }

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
        if((left = (scaleToView(x1) + cameraX)) > viewWidth)
            return false;

        int top;
        if((top = (scaleToView(y1) + cameraY)) > viewHeight)
            return false;

        int right;
        if((right = (scaleToView(x2) + cameraX)) < 0)
            return false;

        int bottom;
        if((bottom = (scaleToView(y2) + cameraY)) < 0)
            return false;

        return true;
    }

    public static void initPaths() {
        pathShapes = new Object[2];
        pathOriginX = new int[2];
        pathOriginY = new int[2];
        pathFlags = new byte[2];
        pathLayers = new byte[2];
        for(int i = 0; i < 2; i++)
            pathShapes[i] = null;
    }

    /**
     * Only two path slots exist. A null entry in pathShapes marks a free slot.
     */
    public static int findFreePath() {
        for(int i = 0; i < 2; i++)
            if(pathShapes[i] == null)
                return i;
        return -1;
    }

    public static int addPath(short[] points, int x, int y, int priority) {
        int path;
        if((path = findFreePath()) < 0)
            return path;

        pathShapes[path] = points;
        pathOriginX[path] = x;
        pathOriginY[path] = y;
        pathFlags[path] = 0;
        pathLayers[path] = 0;

        drawListInsert(path, 1, priority);
        return path;
    }

    public static void clearPaths() {
        for(int i = 0; i < 2; i++)
            freePath(i);
    }

    public static void freePath(int path) {
        pathShapes[path] = null;
        drawListRemove(1, path);
    }

    public static void setPathFlags(int path, int flags) {
        pathFlags[path] = (byte)flags;
    }

    /**
     * Draws only when pathLayers matches layer. addPath sets pathLayers to 0.
     */
    private static void drawPath(int path, Graphics graphics, int layer) {
        if(pathLayers[path] != layer)
            return;

        int step = 1;
        if((pathFlags[path] & 1) > 0)
            step = -1;

        int x = pathOriginX[path];
        int y = pathOriginY[path];
        short[] points = (short[])pathShapes[path];

        int px = scaleToView(x);
        int py = scaleToView(y);

        graphics.translate(cameraX, cameraY);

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
                graphics.setColor((points[i] << 16) + points[i + 1]);
                i += 2;
                continue;
            }
            }
        }

        graphics.translate(-cameraX, -cameraY);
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
        int straightStepX = sx;
        int straightStepY = 0;
        int majorDelta = Math.abs(dx);
        int minorDelta = Math.abs(dy);

        out[0] = x1;
        out[1] = y1;

        // Make the longer axis the major one
        if(majorDelta <= minorDelta) {
            straightStepX = 0;
            straightStepY = sy;
            majorDelta = minorDelta;
            minorDelta = Math.abs(dx);
        }

        // Limit the search
        if(majorDelta < maxSteps)
            maxSteps = majorDelta;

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
                x1 += straightStepX;
                y1 += straightStepY;
            }
        }
        return maxSteps;
    }

    /**
     * With a count of zero the polygon arrays stay empty.
     */
    private static void loadPolygons(DataInputStream stream) throws IOException {
        clearPolygons();

        int count;
        if((count = stream.read()) == 0)
            return;

        // Offsets added to every point of the polygons
        int xOffset = -(stream.read() & 0xFF);
        int yOffset = -(stream.read() & 0xFF);

        polygonXs = new Object[count];
        polygonYs = new Object[count];
        polygonBoxes = new Object[count];
        polygonVisible = new boolean[count];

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

            box[0] += xOffset;
            box[1] += yOffset;
            box[2] += xOffset;
            box[3] += yOffset;

            polygonXs[i] = xs;
            polygonYs[i] = ys;
            polygonBoxes[i] = box;
            polygonVisible[i] = false;
        }
    }

    private static void clearPolygons() {
        polygonXs = new Object[0];
        polygonYs = new Object[0];
        polygonBoxes = new Object[0];
        polygonVisible = new boolean[0];
    }

    private static void resetPolygonVisibility() {
        for(int i = 0; i < polygonVisible.length; i++)
            polygonVisible[i] = false;
    }

    public static int getPolygonSize(int index) {
        return ((short[])polygonXs[index]).length;
    }

    public static void initActors(int count) {
        actorPoly = new byte[count];
        actorX = new int[count];
        actorY = new int[count];
        actorVertex = new byte[count];
        actorSteps = new int[count];
        actorFlags = new byte[count];
        actorDir = new byte[count];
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
        for(int i = 0; i < polygonXs.length; i++)
            if(polygonVertexIndex(i, x, y) >= 0)
                return i;
        return -1;
    }

    /**
     * Search for which point of a polygon coincides with (x,y),
     * returns its index. If not found returns -1.
     */
    public static int polygonVertexIndex(int polygon, int x, int y) {
        short[] xs = (short[])polygonXs[polygon];
        short[] ys = (short[])polygonYs[polygon];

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
        int v = vertex % ((short[])polygonXs[polygon]).length;

        // Actor position and displacement
        actorPoly[actor] = (byte)polygon;
        actorVertex[actor] = (byte)v;
        actorX[actor] = toTileCenter(((short[])polygonXs[polygon])[v]);
        actorY[actor] = toTileCenter(((short[])polygonYs[polygon])[v]);
        actorSteps[actor] = steps + 1;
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
        actorPoly[actor] = -1;
    }

    public static void moveActor(int actor) {
        if(actorSteps[actor] == 0)
            return;

        // Move towards the next vertex of the polygon
        byte polygon;
        int v = nextVertexIndex(polygon = actorPoly[actor], actorVertex[actor], hasActorFlag(actor, 1));
        int targetX = toTileCenter(((short[])polygonXs[polygon])[v]);
        int targetY = toTileCenter(((short[])polygonYs[polygon])[v]);
        if(traceLine(tracePoint, actorX[actor], actorY[actor], targetX, targetY, actorSteps[actor]) < actorSteps[actor]) {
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
        if((dx = tracePoint[0] - actorX[actor]) != 0) {
            actorDir[actor] &= 0xFC;
            if(dx > 0)
                actorDir[actor] |= 2;
            else
                actorDir[actor] |= 1;
        }
        int dy;
        if((dy = tracePoint[1] - actorY[actor]) != 0) {
            actorDir[actor] &= 0xF3;
            if(dy > 0)
                actorDir[actor] |= 8;
            else
                actorDir[actor] |= 4;
        }

        actorX[actor] = tracePoint[0];
        actorY[actor] = tracePoint[1];
    }

    private static int nextVertexIndex(int polygon, int vertex, boolean forward) {
        short[] xs = (short[])polygonXs[polygon];
        short[] ys = (short[])polygonYs[polygon];
        int last = xs.length - 1;
        int step = 1;

        if(!forward) {
            last = 0;
            step = -1;
        }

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
        for(int i = polygonBoxes.length - 1; i >= 0; i--) {
            if(!polygonVisible[i]) {
                short[] box;
                if((box = (short[])polygonBoxes[i])[0] - spawnRange <= x && box[1] - spawnRange <= y &&
                    box[2] + spawnRange >= x && box[3] + spawnRange >= y) {
                    polygonVisible[i] = true;
                    // Start the polygon's objects that are not active yet
                    for(int j = objectParams.length - 1; j >= 0; j--)
                        if(getCellTarget(j) == i && !isActive(j))
                            spawnObject(j, objectX[j] & 255, objectY[j] & 255);
                }
            }
        }
    }

    /**
     * Uses activeRange as the margin, separate from the spawnRange used to switch a polygon on.
     */
    public static void releasePolygonVisibility(int x, int y) {
        // Clear polygons whose bounding box the point has left
        for(int i = polygonBoxes.length - 1; i >= 0; i--) {
            short[] box;
            if(polygonVisible[i]
                 && ((box = (short[])polygonBoxes[i])[0] - activeRange > x || box[1] - activeRange > y ||
                    box[2] + activeRange < x || box[3] + activeRange < y)) {
                polygonVisible[i] = false;
            }
        }
    }

    public static boolean isActorVisible(int actor) {
        byte polygon;
        if((polygon = actorPoly[actor]) < 0)
            return false;
        return polygonVisible[polygon];
    }

    public static final void initLinks(int count) {
        animTable = loadResource(1);
        animSlotSprite = new short[count];
        animSlotKind = new short[count];
        animSlotFrame = new byte[count];
        animSlotDelay = new byte[count];
        animSlotDelayLeft = new byte[count];
        slotLocked = new boolean[count];
        // -1 in animSlotSprite marks a free slot, so every slot starts free.
        for(count--; count >= 0; count--)
            animSlotSprite[count] = -1;
    }

    public static final void resetLinks() {
        for(int i = animSlotSprite.length - 1; i >= 0; i--)
            animSlotSprite[i] = -1;
    }

    public static final int allocLink(int sprite) {
        for(int i = 0; i < animSlotSprite.length; i++) {
            if(animSlotSprite[i] == -1) {
                animSlotSprite[i] = (short)sprite;
                animSlotKind[i] = -1;
                animSlotFrame[i] = 0;
                animSlotDelay[i] = 0;
                animSlotDelayLeft[i] = 0;
                slotLocked[i] = false;
                return i;
            }
        }
        return -1;
    }

    public static final void freeLink(int link) {
        animSlotSprite[link] = -1;
    }

    /**
     * animSlotDelay and animSlotDelayLeft both start at value and animSlotFrame is reset. updateSlotSegment runs after all
     * fields are set.
     */
    public static final void setLink(int link, int kind, int delay, boolean locked) {
        animSlotKind[link] = (short)kind;
        animSlotFrame[link] = 0;
        animSlotDelay[link] = (byte)delay;
        animSlotDelayLeft[link] = (byte)delay;
        slotLocked[link] = locked;
        updateSlotSegment(link);
    }

}
