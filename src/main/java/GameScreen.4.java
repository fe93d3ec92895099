import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public static final String[] spriteNames = new String[]{
            "prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos", "tuto", "bola", "f"
    };
    private static int elapsedTicks;
    private static long frameStartTime;
    private static long elapsedBase;
    private static boolean[] cellFlags;
    private static short[] cellValues;
    private static byte mode;
    private static byte defaultFrame;
    private static int activeSpriteCount;

    public static int stageIndex;
    private static byte[] tileBytes;
    public static byte[] levelBytes;
    public static byte[] animFrames;
    public static byte[] objectTypes;
    public static byte[] objectX;
    public static byte[] objectY;
    public static byte[] objectParams;
    private static byte[] tileAttrs;
    private static byte[] tileLayers;
    private static byte[] tileShapes;
    private static int[] entityNext;
    private static int scrollBase;
    public static int[] colorCache;
    public static int[] spriteY;
    public static byte[] spriteKinds;
    private static Object[] layerData;
    private static int cursorX;
    public static int hintCount;
    public static int mapRows;
    public static int tileSize;
    private static int cameraY3;
    public static int cellSize;
    private static int cursorY;
    private static int cacheVersion;
    public static int viewWidth;
    public static int viewHeight;
    private static int cullRadius;
    private static int blitDstY;
    private static int blitWidth;
    private static int blitSrcX;
    private static int cameraShake;
    private static int cameraOffset;
    private static boolean blinkState;
    private static int bodyPhase;
    private static int animTimer;
    private static int damageTimer;
    private static int fallTimer;
    private static int climbTimer;
    private static int lastCount;
    private static int overlayAlpha;
    private static int panelY;
    private static int bounceTimer;
    private static int cDstX;
    private static int cWidth;
    private static int cHeight;
    private static int cDstY;
    private static int bannerX;
    public static Object[] levelData;
    public static byte[] hudBytes;
    public static byte[] menuBytes;
    public static int[] collisionPoint;
    public static int[] actorSteps;
    public static byte[] actorDir;
    private static int[] actorOffsets;
    private static int cameraLimit;
    private static int landTimer;
    private static int jumpMode;
    private static int gameState;
    private static int comboTimer;
    private static int dashCount;
    private static int scrollStepY;
    private static int climbFrames;
    private static int swimTimer;
    private static int shotTimer;
    private static int bombTimer;
    private static int leftBoundX;
    private static int guardTimer;
    private static int chargeTimer;
    private static int spinTimer;
    private static int slideTimer;
    private static int healTimer;
    private static int helpY;
    private static int reloadTimer;
    private static int exitX;
    private static int loopTimer;
    private static int trapTimer;
    private static int bannerTimer;
    private static int bannerAlpha;
    private static int bannerDelay;
    private static int bannerOffset;
    private static int hudTimer;
    private static int hudFrame;
    private static int hudX;
    private static int hudY;
    private static int menuIndex;
    private static int menuOffset;
    private static int scrollX;
    private static int scrollY;
    private static int flashTimer;
    private static Object[] scriptObjects;
    private static int cursorIndex;
    private static int menuX;
    private static int jumpCounter;
    public static boolean[] invulnerable;
    private static int extraLives;
    private static boolean jumpHeld;
    private static boolean downHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean actionHeld;
    private static byte[] slotType;
    private static byte[] slotSprite;
    private static byte[] slotAnim;
    private static byte[] slotState;
    private static int[] slotX;
    private static int[] slotY;
    private static int[] slotValue;
    private static int[] slotCountdown;
    private static int[] hitboxLeft;
    private static int[] hitboxRight;
    private static int[] hitboxTop;
    private static int[] hitboxBottom;
    private static byte[] slotFlags;
    private static byte[] slotMode;
    private static Object[] slotData;
    private static int[] slotWorkX;
    private static int[] slotWorkY;
    private static int[] slotSpeedX;
    private static int[] slotSpeedY;
    private static int[] slotTargetX;
    private static int[] slotHomeX;
    private static int[] slotHomeY;
    private static int[] slotAngle;
    private static int[] slotRange;
    private static int[] trackSlot;
    private static int[] trackX;
    private static int[] trackY;
    private static int[] facingDirection;
    private static int[] trackOffsetY;
    private static int playerIndex;
    private static int ammo;
    private static int shotCooldown;
    private static int enemyCount;
    private static int flickerCount;
    private static int idleTimer;
    private static int pushDir;
    private static int hopTimer;
    private static int aimX;
    private static int aimY;
    private static int aimDir;
    private static int pathBaseX;
    private static int pathBaseY;
    private static int grabSlot;
    private static short[] heroTiles;
    private static int heroSlot;
    private static boolean ledgeFound;
    private static int ledgeX;
    private static int ledgeY;
    private static int maxDrift;
    private static int focusSlot;
    private static int hitMinX;
    private static int bottomBound;
    private static int hitMaxX;
    private static int hitMidY;
    private static int cameraX;
    private static int cameraY;
    private static int targetCol;
    private static int targetRow;
    private static int bodySlot;
    private static final int[] playerTable;
    private static final int[] dashTable;
    private static final int[] jumpTable;
    private static final int[] climbTable;
    private static final int[] diveTable;
    private static final int[] fallTable;
    private static final int[] crawlTable;
    private static final int[] kickTable;
    private static final int[] pullTable;
    private static final int[] floatTable;
    private static final int[] spinTable;
    private static final int[] hopTable;
    private static final int[] slideTable;
    private static final int[] landTable;
    private static final int[] burstTable;
    private static final int[] bounceTable;
    private static final int[] fireTable;
    private static final int[] shockTable;

    private static void initBuffers() {
        slotType = new byte[34];
        slotSprite = new byte[34];
        slotAnim = new byte[34];
        slotState = new byte[34];
        slotX = new int[34];
        slotY = new int[34];
        slotValue = new int[34];
        slotCountdown = new int[34];
        slotData = new Object[34];
        hitboxLeft = new int[34];
        hitboxRight = new int[34];
        hitboxTop = new int[34];
        hitboxBottom = new int[34];
        slotFlags = new byte[34];
        slotMode = new byte[34];
        slotWorkX = new int[34];
        slotWorkY = new int[34];
        // these tables share the same storage
        slotTargetX = slotWorkX;
        // These aliases hold no separate data. A slot can use only one of the meanings at a time,
        // and a write under any name changes all of them.
        slotSpeedX = slotWorkX;
        slotSpeedY = slotWorkY;
        slotHomeX = slotWorkX;
        slotHomeY = slotWorkY;
        slotAngle = slotWorkX;
        slotRange = slotWorkX;
        initSlots();
    }

    /**
     * The fresh arrays start with type 0, not -1, so every slot goes through the release path and
     * ends marked free.
     */
    private static void initSlots() {
        for (int i = 0; i < 34; i++) {
            releaseSlot(i);
        }
    }

    /**
     * The range is half-open, [start, end). Returns -1 when every slot in it is taken.
     */
    private static int findFreeSlot(int start, int end) {
        for (int i = start; i < end; i++) {
            if (slotType[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Releasing a free slot does nothing, so a slot can be released twice. Animation link 0 is
     * never freed here.
     */
    private static void releaseSlot(int index) {
        if (slotType[index] == -1) {
            return;
        }
        if (slotSprite[index] >= 0) {
            clearSprite(slotSprite[index]);
        }
        if (slotAnim[index] > 0) {
            freeLink(slotAnim[index]);
        }
        slotType[index] = -1;
    }

    /**
     * Unknown object types spawn nothing. Type 10 only sets the object active in game state 8.
     */
    public static void dispatchAction(int actorIndex, int spriteIndex, int actorY) {
        switch (objectTypes[actorIndex]) {
            case 1:
                spawnSpriteAt(actorIndex, spriteIndex, actorY, 1, burstTable);
                return;
            case 2:
                spawnSpriteAt(actorIndex, spriteIndex, actorY, 1, bounceTable);
                return;
            case 3:
                spawnStatic(actorIndex, spriteIndex, actorY);
                return;
            case 4:
                spawnAtPoint(actorIndex, spriteIndex, actorY, hopTable);
                return;
            case 5:
                spawnFromTable(actorIndex, spriteIndex, actorY, fallTable);
                return;
            case 6:
                spawnAtPoint(actorIndex, spriteIndex, actorY, slideTable);
                return;
            case 7:
                spawnAnimated(actorIndex, spriteIndex, actorY);
                return;
            case 8:
                spawnFromTable(actorIndex, spriteIndex, actorY, jumpTable);
                return;
            case 9:
                spawnFromTable(actorIndex, spriteIndex, actorY, crawlTable);
                return;
            case 10:
                if (gameState == 8) {
                    setActive(actorIndex, true);
                    return;
                } else {
                    spawnFromTable(actorIndex, spriteIndex, actorY, climbTable);
                    return;
                }
            case 11:
                spawnFromTable(actorIndex, spriteIndex, actorY, diveTable);
                return;
            case 12:
                spawnAtPoint(actorIndex, spriteIndex, actorY, spinTable);
                return;
            case 13:
                spawnMirrored(actorIndex, spriteIndex, actorY, 1);
                return;
            case 14:
                spawnAtPoint(actorIndex, spriteIndex, actorY, landTable);
                return;
            case 15:
                spawnFromTable(actorIndex, spriteIndex, actorY, dashTable);
                return;
            case 16:
                spawnSpriteAt(actorIndex, spriteIndex, actorY, 1, fireTable);
                return;
            case 17:
                spawnSpriteAt(actorIndex, spriteIndex, actorY, 2, fireTable);
                return;
            case 18:
                spawnSpriteAt(actorIndex, spriteIndex, actorY, 1, shockTable);
                return;
            case 19:
                spawnFromTable(actorIndex, spriteIndex, actorY, pullTable);
                return;
            case 20:
                spawnFromTable(actorIndex, spriteIndex, actorY, floatTable);
                return;
            case 21:
                spawnFromTable(actorIndex, spriteIndex, actorY, kickTable);
                return;
            case 22:
                spawnMirrored(actorIndex, spriteIndex, actorY, 2);
                return;
            default:
        }
    }

    /**
     * Positions are copied in a second pass, after every state has run, so a slot moved by another
     * slot's update is drawn where it ends up. colorCache holds each sprite's x.
     */
    private static void applyStates() {
        for (int i = 0; i < 34; i++) {
            if (slotType[i] != -1 && slotState[i] >= 0) {
                runState(i);
            }
        }
        // copy slot positions to their sprites
        for (int i = 0; i < 34; i++) {
            byte slot;
            if (slotType[i] != -1 && (slot = slotSprite[i]) >= 0) {
                colorCache[slot] = slotX[i];
                spriteY[slot] = slotY[i];
            }
        }
    }

    private static void runState(int slot) {
        switch (slotState[slot]) {
            case 0:
                updateStanding();
                return;
            case 1:
                updateJump();
                return;
            case 2:
                updateCrouch();
                return;
            case 3:
                updateFall();
                return;
            case 4:
                updatePatrol();
                return;
            case 5:
                updateAttack();
                return;
            case 6:
                updateIdle();
                return;
            case 7:
                updateDefend();
                return;
            case 8:
                updateRecover2();
                return;
            case 9:
                updateWalk2();
                return;
            case 10:
                updateFlyOrClimb();
                return;
            case 11:
                updateWalk();
                return;
            case 12:
                updateSpriteFall(slot);
                return;
            case 13:
                updateChase(slot);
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
                updateSpriteShoot(slot);
                return;
            case 18:
                updateSpriteAttackTimer(slot);
                return;
            case 19:
                updateSpriteMove(slot);
                return;
            case 20:
                updateSpriteSlide(slot);
                return;
            case 21:
                updateAlertState(slot);
                return;
            case 22:
                isEnemyAlive(slot);
                return;
            case 23:
                updateRecover();
                return;
            case 24:
                updateSpriteDrop(slot);
                return;
            case 25:
                checkSpriteAlive(slot);
                return;
            case 26:
                updateSpriteBounce(slot);
                return;
            case 27:
                updateSpriteSpin(slot);
                return;
            case 28:
                updateRetreat();
                return;
            case 29:
                updateHover();
                return;
            default:
        }
    }

    /**
     * If several type 0 objects exist, the last one sets the player start. The & 255 reads the
     * byte coordinates as 0..255.
     */
    private static void scanObjects() {
        if (objectTypes == null) {
            return;
        }
        enemyCount = 0;
        for (int i = 0; i < objectTypes.length; i++) {
            switch (objectTypes[i]) {
                case 0:
                    playerIndex = i;
                    targetCol = objectX[i] & 255;
                    targetRow = objectY[i] & 255;
                    break;
                case 11:
                    enemyCount++;
                    break;
                default:
            }
        }
        setStageCount(gameState, enemyCount);
        bannerDelay = measureNumber(enemyCount);
    }

    private static void initTracks() {
        trackSlot = new int[2];
        trackX = new int[2];
        trackY = new int[2];
        facingDirection = new int[2];
        trackOffsetY = new int[2];
        for (int i = 0; i < 2; i++) {
            trackSlot[i] = -1;
        }
    }

    /**
     * A negative track index leaves the camera target unchanged.
     */
    private static void flushTrack(int startTrack) {
        if (startTrack >= 0) {
            setCameraTarget(trackX[startTrack], trackY[startTrack]);
        }
    }

    /**
     * A negative index turns the track off. A new target restarts it on the slot's position with
     * zero offsets.
     */
    private static void setTrackTarget(int track, int spriteIndex) {
        trackSlot[track] = spriteIndex;
        if (spriteIndex < 0) {
            return;
        }
        trackX[track] = slotX[spriteIndex];
        trackY[track] = slotY[spriteIndex];
        int[] iArr = facingDirection;
        trackOffsetY[track] = 0;
        iArr[track] = 0;
    }

    private static void updateTracks() {
        for (int i = 0; i < trackSlot.length; i++) {
            if (trackSlot[i] >= 0) {
                stepTrack(i);
            }
        }
    }

    /**
     * The track closes a quarter of the larger axis gap each tick. A gap of 100 gives 25 steps,
     * and a gap under 4 leaves it in place.
     */
    private static void stepTrack(int track) {
        int targetX = slotX[trackSlot[track]] + facingDirection[track];
        int targetY = slotY[trackSlot[track]] + trackOffsetY[track];
        int steps = Math.max(Math.abs(targetX - trackX[track]), Math.abs(targetY - trackY[track]));
        if ((steps >>= 2) != 0) {
            traceLine(collisionPoint, trackX[track], trackY[track], targetX, targetY, steps);
            trackX[track] = collisionPoint[0];
            trackY[track] = collisionPoint[1];
        }
    }

    // Clamps the player's horizontal move to the map edges and to the body slot limit
    private static int clampMoveX(int dx) {
        int delta;
        if ((delta = traceMove(slotX[0] + hitMinX, slotY[0] + bottomBound, slotX[0] + hitMaxX, slotY[0] + hitMidY, dx)) < 0) {
            if (slotX[0] + hitMinX + delta < 0) {
                delta = -(slotX[0] + hitMinX);
            }
        } else if (delta > 0 && ((slotX[0] + hitMaxX + delta) >> 6) >= (hintCount << 4)) {
            // This shortens the step so the hitbox's right edge lands exactly on the map edge.
            delta = -((slotX[0] + hitMaxX) - (hintCount << 10));
        }
        // With a body slot set, the right edge may also not pass that slot's x plus cameraLimit.
        if (bodySlot >= 0 && delta >= 0 && delta > 0 && slotX[0] + hitMaxX + delta > slotX[bodySlot] + cameraLimit) {
            delta = (slotX[bodySlot] + cameraLimit) - (slotX[0] + hitMaxX);
        }
        return delta;
    }

    /**
     * The probe box spans x-32..x+32 and from 192 units above the feet down to the feet, a box 1
     * tile wide and 3 tiles tall.
     */
    private static int probeMove(int dx) {
        return sweepMove(slotX[0] + hitMinX, slotY[0] + bottomBound, slotX[0] + hitMaxX, slotY[0] + hitMidY, dx);
    }

    private static void placeAt(int tx, int ty) {
        // This gives the centre column of the tile and its bottom unit: tile (3,5) gives x 224, y
        // 383.
        int x = (tx * 64) + 32;
        int y = ((ty * 64) + 64) - 1;
        trackOffsetY[0] = -192;
        spawnSprite(x, y, playerTable);
        setFacing(2);
        hitMinX = -32;
        hitMaxX = 32;
        bottomBound = -192;
        hitMidY = 0;
        cameraX = 0;
        cameraY = 0;
        flickerCount = 0;
        focusSlot = -1;
        grabSlot = -1;
        idleTimer = 64;
    }

    /**
     * Pressing a direction while facing the other way only turns the player; movement starts on
     * the next tick.
     */
    private static void updateStanding() {
        boolean idle = false;
        if (jumpHeld && rightHeld) {
            setFacing(2);
            startJump(24, -60);
        } else if (jumpHeld && leftHeld) {
            setFacing(1);
            startJump(24, -60);
        } else if (downHeld) {
            startDuck();
        } else if (jumpHeld) {
            startJump(0, -60);
        } else if (leftHeld) {
            if (getFacing(0) != 1) {
                setFacing(1);
            } else {
                applyMove(1, -16);
            }
        } else if (rightHeld) {
            if (getFacing(0) != 2) {
                setFacing(2);
            } else {
                applyMove(2, 16);
            }
        } else if (actionHeld) {
            startAction();
        } else {
            idle = true;
            if (getSlotKind(slotAnim[0]) != 4) {
                setLink(slotAnim[0], 4, 2, true);
            }
        }
        // idleTimer falls by 2 per idle tick from 64, so 33 ticks without input end the stage. Any
        // input resets it.
        if (idle) {
            idleTimer -= 2;
            if (idleTimer < 0) {
                handleDeath(false);
                restartStage(false);
            }
        } else {
            idleTimer = 64;
            updateVertical();
            updateHorizontal();
        }
        // Only while standing on a focus slot is a drop of the hitbox top below the map bottom
        // treated as a hurt.
        if (focusSlot >= 0 && scaleToView(slotY[0] + bottomBound) > mapRows * tileSize) {
            startHurt(0, 0);
            return;
        }
        updateFlicker();
        settleBody();
    }

    /**
     * probeMove(1) > 0 means nothing is directly under the feet. On a focus slot, the fall starts
     * only once the player has drifted more than maxDrift away from it. The 1-unit nudge ensures
     * the next probe does not start on the surface.
     */
    private static void checkFallOff() {
        if (probeMove(1) > 0) {
            if (focusSlot < 0) {
                if (!hasEnemyBelow(slotY[0])) {
                    startJump(0, 0);
                }
            } else if (focusSlot >= 0 && Math.abs(slotX[0] - slotX[focusSlot]) > maxDrift) {
                slotY[0] = slotY[0] + 1;
                startJump(0, 0);
            }
        }
    }

    private static void applyMove(int dir, int dx) {
        setFacing(dir);
        slotX[0] = slotX[0] + clampMoveX(dx);
        if (getSlotKind(slotAnim[0]) != 71) {
            setLink(slotAnim[0], 71, 2, true);
        }
        checkFallOff();
    }

    /**
     * This matches a type 10 slot within maxDrift horizontally whose y lies between footY and the
     * player's current feet. Only the first such slot is stomped.
     */
    private static boolean hasEnemyBelow(int footY) {
        for (int i = 1; i < 34; i++) {
            if (slotType[i] == 10 && Math.abs(slotX[0] - slotX[i]) <= maxDrift && slotY[0] >= slotY[i] && footY <= slotY[i]) {
                stompEnemy(i);
                return true;
            }
        }
        return false;
    }

    /**
     * hopTimer starts at duration+4, so startJump(0, 0) gives 4 and the player falls at once.
     */
    private static void startJump(int pushSpeed, int duration) {
        trackOffsetY[0] = -192;
        resetJumpBounds();
        focusSlot = -1;
        hopTimer = duration + 4;
        if (getFacing(0) == 2) {
            pushDir = pushSpeed;
        } else {
            pushDir = -pushSpeed;
        }
        setLink(slotAnim[0], 34, 0, false);
        if (hopTimer >= 0) {
            setSlotTimer(slotAnim[0], 3);
        }
        slotState[0] = 1;
        selectEntry(9);
    }

    private static void updateJump() {
        updateAir();
        updateFlicker();
        settleBody();
    }

    /**
     * hopTimer doubles as vertical speed: negative rises, positive falls, and it grows by 8 each
     * tick. A jump started with -60 begins at -56, so it rises 56+48+…+8 = 224 units (3.5 tiles)
     * before falling. Any early return skips the +8 at the end.
     */
    private static void updateAir() {
        int hopCopy = hopTimer;
        if (grabSlot < 0 && actionHeld) {
            grabSlot = addPath((short[]) scriptObjects[0], slotX[0], slotY[0], 5);
            if (getFacing(0) == 2) {
                setPathFlags(grabSlot, 1);
            }
            setLink(slotAnim[0], 80, 2, false);
            setSlotTimer(slotAnim[0], 1);
            selectEntry(3);
        }
        if (grabSlot < 0) {
            if (leftHeld) {
                pushDir = -24;
                setFacing(1);
            } else if (rightHeld) {
                pushDir = 24;
                setFacing(2);
            }
            if (hopCopy <= 0) {
                if (getSlotTimer(slotAnim[0]) == 0) {
                    setSlotTimer(slotAnim[0], 1);
                } else if (hopTimer > -8) {
                    setSlotTimer(slotAnim[0], 3);
                } else if (hopTimer > -16) {
                    setSlotTimer(slotAnim[0], 2);
                }
            } else if (hopTimer > 16) {
                setSlotTimer(slotAnim[0], 5);
            } else if (hopTimer > 8) {
                setSlotTimer(slotAnim[0], 4);
            }
        }
        if (hopTimer > 0) {
            hopCopy = probeMove(hopCopy);
        }
        slotY[0] = slotY[0] + hopCopy;
        int tileX = slotX[0] >> 6;
        int tileY = slotY[0] >> 6;
        if (hopTimer > 0) {
            if (grabSlot < 0) {
                // Every tile row passed through this tick is scanned, not just the final one, so a
                // fast fall cannot skip a row.
                for (int t = (slotY[0] - hopCopy) >> 6; t <= tileY; t++) {
                    if (getLayerTile(1, tileX, t - 3) == 0) {
                        spawnAtColumn(t);
                        return;
                    }
                }
                if (hopTimer > 0) {
                    detectLedge(slotY[0] - hopCopy);
                    if (ledgeFound) {
                        startClimb();
                        return;
                    }
                }
                if (isPlatformBelow()) {
                    startStun();
                    return;
                }
            }
            // The previous foot line is passed so that an enemy crossed during one long fall step
            // is still stomped.
            if (hasEnemyBelow(slotY[0] - hopCopy)) {
                return;
            }
        }
        if (hopTimer > 0) {
            // The downward probe shortened the fall, so the feet reached ground this tick and the
            // player stands again.
            if (hopCopy < hopTimer) {
                releaseGrab();
                setSlotTimer(slotAnim[0], 6);
                slotState[0] = 0;
                selectEntry(10);
            } else if (scaleToView(slotY[0] + bottomBound) > mapRows * tileSize) {
                releaseGrab();
                startRecover();
                return;
            }
        }
        if (hopCopy != 0 && pushDir != 0) {
            slotX[0] = slotX[0] + clampMoveX(pushDir);
        }
        // While grabbing, refreshSpriteState may change the state; if it leaves state 1, nothing
        // more of the jump is run this tick.
        if (grabSlot >= 0) {
            refreshSpriteState();
            if (slotState[0] != 1) {
                return;
            }
            if (!isSlotActive(slotAnim[0])) {
                releaseGrab();
            }
        }
        hopTimer = hopTimer + 8;
    }

    private static void releaseGrab() {
        if (grabSlot >= 0) {
            freePath(grabSlot);
            grabSlot = -1;
        }
    }

    /**
     * Leaving the grapple state also frees its path so no path slot is left behind. The push is
     * opposite to the facing, so the player is thrown backwards.
     */
    private static void startHurt(int pushSpeed, int duration) {
        if (slotState[0] == 4) {
            freePath(heroSlot);
        }
        releaseGrab();
        setHidden(slotSprite[0], true);
        focusSlot = -1;
        hopTimer = duration + 4;
        if (getFacing(0) == 2) {
            pushDir = -pushSpeed;
        } else {
            pushDir = pushSpeed;
        }
        setLink(slotAnim[0], 138, 0, false);
        slotState[0] = 11;
    }

    private static void updateWalk() {
        walkStep();
    }

    /**
     * This is the hurt fall: it does no stomp, ledge or grab checks, and both landing and dropping
     * off the map lead to recovery.
     */
    private static void walkStep() {
        int hopCopy = hopTimer;
        if (hopTimer > 0) {
            hopCopy = probeMove(hopCopy);
        }
        slotY[0] = slotY[0] + hopCopy;
        if (hopCopy <= 0) {
            if (getSlotTimer(slotAnim[0]) == 0) {
                setSlotTimer(slotAnim[0], 1);
            } else if (hopTimer > -8) {
                setSlotTimer(slotAnim[0], 2);
            }
        } else if (hopTimer > 16) {
            setSlotTimer(slotAnim[0], 4);
        } else if (hopTimer > 8) {
            setSlotTimer(slotAnim[0], 3);
        }
        if (hopTimer > 0) {
            if (hopCopy < hopTimer) {
                setSlotTimer(slotAnim[0], 5);
                startRecover();
                return;
            } else if (scaleToView(slotY[0] + bottomBound) > mapRows * tileSize) {
                setSlotTimer(slotAnim[0], 5);
                startRecover();
                return;
            }
        }
        if (hopCopy != 0 && pushDir != 0) {
            slotX[0] = slotX[0] + clampMoveX(pushDir);
        }
        hopTimer = hopTimer + 8;
    }

    /**
     * The countdown of 32 drops by 2 per tick, so recovery lasts 16 ticks. While invulnerable,
     * ammo and the shot cooldown are kept.
     */
    private static void startRecover() {
        slotCountdown[0] = 32;
        slotState[0] = 23;
        if (invulnerable[0]) {
            return;
        }
        shotCooldown = 0;
        if (ammo > 0) {
            ammo--;
        }
    }

    private static void updateRecover() {
        if (slotCountdown[0] > 0) {
            slotCountdown[0] = slotCountdown[0] - 2;
            return;
        }
        // With no ammo left, jumpMode becomes 2 only once canAct allows it; otherwise the check
        // repeats next tick.
        if (ammo <= 0) {
            if (canAct()) {
                jumpMode = 2;
                return;
            }
            return;
        }
        fireShot();
        shotCooldown = 100;
        jumpMode = 1;
    }

    // Looks for a ledge the player can grab beside the leading edge of the hitbox
    private static void detectLedge(int prevBottom) {
        int facing;
        int edgeX;
        boolean nearEdge;
        if ((facing = getFacing(0)) == 1) {
            nearEdge = ((edgeX = slotX[0] + hitMinX) & 63) <= 32;
        } else {
            nearEdge = ((edgeX = slotX[0] + hitMaxX) & 63) >= 32;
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
        // The test line sits 160 units (2.5 tiles) above the feet. Rows from the previous line
        // down to the current one are checked, so a ledge passed during the fall step is not
        // missed.
        int bottomTile = ((slotY[0] - 128) - 32) >> 6;
        for (int row = ((prevBottom - 128) - 32) >> 6; row <= bottomTile; row++) {
            // A ledge is a type 2 tile with a type 3 tile above it and on the side facing the
            // player. There must also be 32 units of free drop under the hitbox.
            if (getLayerTile(1, tileX, row) == 2 && getLayerTile(1, tileX, row - 1) == 3 && probeMove(32) == 32
                    && (facing == 1 ? getLayerTile(1, tileX + 1, row) == 3 : getLayerTile(1, tileX - 1, row) == 3)) {
                ledgeFound = true;
                // ledgeY is the last unit of the row above the ledge tile. ledgeX sits 2 units
                // inside the tile edge nearest the player: for tileX 5 facing right it is 322,
                // facing left 382.
                ledgeX = tileX << 6;
                ledgeY = (row << 6) - 1;
                if (facing == 1) {
                    ledgeX += 62;
                    return;
                }
                ledgeX += 2;
                return;
            }
            // This is cleared after each row that fails, so the result only holds if some row
            // matched.
            ledgeFound = false;
        }
    }

    /**
     * The draw offset puts the body 3 units outside the hitbox edge on the facing side and 192
     * units (3 tiles) lower. It is mirrored by facing and undone by applyKick.
     */
    private static void startClimb() {
        setLink(slotAnim[0], 153, 2, true);
        slotX[0] = ledgeX;
        slotY[0] = ledgeY;
        slotState[0] = 2;
        if (getFacing(0) == 2) {
            cameraX = (-hitMaxX) - 3;
        } else {
            cameraX = (-hitMinX) + 3;
        }
        cameraY = 192;
    }

    private static void updateCrouch() {
        int facing = getFacing(0);
        if (jumpHeld) {
            // Holding jump while also pushing away from the wall jumps off it. Jump alone climbs
            // up through state 3.
            if ((facing != 2 || leftHeld) && (facing != 1 || rightHeld)) {
                applyKick(facing);
                if (leftHeld) {
                    setFacing(1);
                } else {
                    setFacing(2);
                }
                startJump(24, -60);
            } else {
                cameraX = 0;
                cameraY = 0;
                setLink(slotAnim[0], 198, 2, false);
                slotState[0] = 3;
            }
        } else if (downHeld) {
            applyKick(facing);
            startJump(0, 0);
        }
        updateFlicker();
        settleBody();
    }

    private static void applyKick(int facing) {
        // 257 units are 4 tiles plus 1, moving the feet below the ledge row. The x shift is the
        // reverse of startClimb's offset.
        slotY[0] = slotY[0] + 257;
        if (facing == 2) {
            slotX[0] = (slotX[0] - hitMaxX) - 3;
        } else {
            slotX[0] = (slotX[0] - hitMinX) + 3;
        }
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * State 3 only waits for the climb animation to finish before standing again.
     */
    private static void updateFall() {
        if (!isSlotActive(slotAnim[0])) {
            setLink(slotAnim[0], 4, 2, true);
            slotState[0] = 0;
        }
        updateFlicker();
        settleBody();
    }

    private static void startGrapple(int baseX, int baseY) {
        focusSlot = -1;
        setLink(slotAnim[0], 218, 0, false);
        pathBaseX = baseX;
        pathBaseY = baseY;
        aimX = 0;
        aimY = 2;
        if (getFacing(0) == 1) {
            aimDir = 0;
        } else {
            aimDir = 2;
        }
        // The player's offset from the path base is stored after the path is added. As shorts,
        // offsets beyond ±32767 wrap.
        heroSlot = addPath(heroTiles, pathBaseX, pathBaseY, 1);
        heroTiles[4] = (short) (slotX[0] - pathBaseX);
        heroTiles[5] = (short) (slotY[0] - pathBaseY);
        cameraX = 0;
        cameraY = 192;
        slotState[0] = 4;
        // The grapple state's update runs once now so the first frame already uses it.
        updatePatrol();
    }
}
