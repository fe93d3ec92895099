import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements Runnable
{
    public static final String[] characterNames = {"prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos", "tuto", "bola", "f"};
    public static boolean running;
    private static long frameStartTime;
    private static long elapsedBase;
    private static boolean[] cellFlags;
    private static short[] cellValues;
    private static byte mode;
    private static byte defaultFrame;
    private static int[] cellLinks;
    private static final String[] soundFiles;
    private static final int[] delays2;
    public static boolean active2;
    private static byte[] animFrames2;
    private static Player[] players;
    public static byte[] saveData;
    public static int stageIndex;
    private static byte[] bytesD;
    public static byte[] objectX;
    public static byte[] objectY;
    public static byte[] bytesK;
    public static byte[] bytesL;
    private static byte[] bytesM;
    private static byte[] bytesN;
    private static byte[] bytesO;
    private static int[] entityNext;
    public static byte[] bytesP;
    public static byte[] bytesQ;
    public static byte[] bytesR;
    public static int[] colorCache;
    public static int[] intsF;
    private static int indexA;
    private static int indexB;
    public static int mapRows;
    private static int cursorY;
    private static int cacheVersion;
    public static int viewWidth;
    private static int cullRadius;
    private static int indexH;
    private static boolean clampView;
    private static boolean flagD;
    private static int blitDstY;
    private static int blitWidth;
    private static int blitHeight;
    private static int cameraShake;
    private static boolean flagH;
    private static boolean flagI;
    private static int bounceTimer;
    private static int cWidth;
    private static int cHeight;
    private static int cDstY;
    private static int bannerX;
    private static int bannerY;

    public static Object[] levelData;
    public static byte[] bytesV;

    public static int[] collisionPoint;

    public static int[] actorX;
    public static int[] actorY;
    public static int[] actorSteps;
    public static byte[] actorDir;
    private static final int[] digitGlyphs;
    private static int[] digitWidths;
    private static int[] intsO;
    private static int[] intsP;
    private static int itemTotal;
    private static int menuLeft;
    private static int menuTop;
    private static int dialogX;
    private static int dialogY;
    private static int dialogW;
    private static int camX;
    private static int valueAs;
    private static int valueAu;
    private static int anchorBaseY;
    private static int cameraLimit;
    private static int gameState;
    private static int valueAB;
    private static int highestUnlocked;
    private static int secretCounter;
    private static int leftBoundX;
    private static int spinTimer;
    private static int loopTimer;
    private static int trapTimer;
    private static int bannerTimer;
    private static int bannerAlpha;
    private static int pulseTimer;
    private static int mapOffsetY;
    private static final int lineHeight;
    private static int thresholdCount;
    private static int cursorIndex;
    private static int menuX;
    private static int menuY;
    private static int jumpCounter;
    public static boolean[] flagsE;
    private static int extraLives;
    private static int fadeEnd;
    private static int fadeStep;
    private static int fadeTick;
    private static final int sizeA;
    private static final int sizeB;
    private static final int finalLevel;
    private static byte[] bytesAh;
    private static byte[] bytesAi;
    private static byte[] bytesAj;
    private static byte[] bytesAk;
    private static int[] intsS;
    private static int[] intsT;
    private static int[] intsU;
    private static int[] intsV;
    private static int[] hitboxLeft;
    private static int[] hitboxRight;
    private static int[] hitboxTop;
    private static int[] hitboxBottom;
    private static byte[] bytesAl;
    private static byte[] bytesAm;
    private static Object[] objectsG;
    private static int[] intsAe;
    private static int[] intsAh;
    private static int[] intsAi;
    private static int valueBK;
    private static int[] intsAj;
    private static int[] intsAk;
    private static int[] intsAl;
    private static int[] facingDirection;
    private static int[] intsAn;
    private static int ammo;
    private static int health;
    private static int valueBO;
    private static int flickerCount;
    private static int hopTimer;
    private static int lastSpriteState;
    private static boolean flagW;
    private static int heroSlot;
    private static int maxDrift;
    private static int focusSlot;
    private static int cameraX;
    private static int cameraY;
    private static int camX1;
    private static int camY1;
    private static int spawnBudget;
    private static int bodySlot;
    private static int valueCs;
    private static int valueCt;
    private static int valueCu;
    private static int valueCv;
    private static int valueCw;
    private static int valueCx;
    private static int valueCy;
    private static int valueCz;
    private static int valueCA;
    private static int valueCB;
    private static final int[] statsA;
    private static int[] statsB;
    private static int valueCC;
    private static final int[] spriteDefs;
    private static final int[] bodyDef;
    private static final int[] bonusDef;
    private static final int[] statsR;
    private static final int[] spinTable;
    private static final int[] hopTable;
    private static final int[] bounceTable;

    private static void updateSpriteSlot(int i)
    {
        int[] spriteDef = (int[])objectsG[i];

        int owner;

        if((owner = intsAh[i]) < 0)
        {
            return;
        }

        if(!isActorVisible(owner))
        {
            // Every slot that owns an actor decrements spawnBudget and frees the actor before the
            // slot is released. The same order is kept in checkOverlaps, dropAll and
            // updateCarrier.
            spawnBudget--;
            setActive(intsU[i], false);
            freeActor(owner);
            releaseSlot(i);
            return;
        }

        // Slots with spriteDef[16] == 1 are removed once their actor has no steps left.
        if(actorSteps[owner] == 0 && spriteDef[16] == 1)
        {
            spawnBudget--;
            freeActor(owner);
            releaseSlot(i);
            return;
        }

        moveActor(owner);

        // dx is the carrier's horizontal move this tick, and the slot is placed 31 pixels below
        // the actor's y.
        int dx = actorX[owner] - intsS[i];
        intsS[i] = actorX[owner];
        int oldY = intsT[i];
        intsT[i] = actorY[owner];
        intsT[i] += 31;

        if(spriteDef[13] == 1)
        {
            faceTarget(i);
        }
        else if(spriteDef[13] == 2)
        {
            setFacingMode(i, actorDir[owner] & 3);
        }

        if(focusSlot == i)
        {
            // While the player rides this slot it copies the slot's y and follows its horizontal
            // move, limited by clampMoveX.
            intsT[0] = intsT[i];
            intsS[0] += clampMoveX(dx);
            tryAttack();
            return;
        }

        // The player lands on a rising kind-10 slot when it passes upward through the player's y
        // during a hop, within maxDrift pixels horizontally, and nothing else is focused.
        if(bytesAh[i] == 10 && focusSlot < 0 && bytesAk[0] == 1
           && hopTimer > 0 && oldY > intsT[i] && intsT[0] < oldY
           && intsT[0] > intsT[i]
           && Math.abs(intsS[0] - intsS[i]) <= maxDrift)
        {
            setFocus(i);
        }
    }

    private static void setFocus(int i)
    {
        releaseGrab();
        intsT[0] = intsT[i];
        focusSlot = i;

        // Only a player in state 1 leaves that state when it gets a focus.
        if(bytesAk[0] == 1)
        {
            setSlotTimer(bytesAj[0], 6);
            bytesAk[0] = 0;
            selectEntry(10);
        }
    }

    private static void spawnBody(int x, int y)
    {
        bodySlot = spawnSprite(x, y, bodyDef);
        intsAi[bodySlot] = 0;
    }

    private static void stepArc(int i)
    {
        // Fall speed grows by 8 each tick. A shorter actual move than the speed means it hit a
        // floor.
        intsAi[i] += 8;
        int remaining = scanVertical(intsS[i], intsT[i], intsS[i], intsT[i], intsAi[i]);
        intsT[i] += remaining;

        if(remaining < intsAi[i])
        {
            setTrackTarget(1, bodySlot);
            intsAk[1] = intsAk[0];
            intsAl[1] = intsAl[0];
            valueBK = 1;
            intsAn[1] = -128;
            facingDirection[1] = cameraLimit >> 1;
            setLink(bytesAj[i], 170, 2, true);
            bytesAk[i] = 27;
        }
    }

    private static void checkOverlaps(int i)
    {
        // Each call shifts the slot 8 pixels right before testing.
        intsS[i] += 8;

        for(int j = 0; j < 34; j++)
        {
            if((bytesAh[j] == 3 || bytesAh[j] == 2)
               && overlaps(i, intsS[j] + hitboxLeft[j], intsT[j] + hitboxTop[j],
                           intsS[j] + hitboxRight[j], intsT[j] + hitboxBottom[j]))
            {
                boolean spawn = false;

                switch(bytesAh[j])
                {
                    case 2:
                        spawn = true;
                        break;

                    case 3:
                        spawn = true;
                        spawnBudget--;
                        freeActor(intsAh[j]);
                        break;
                }

                if(spawn)
                {
                    releaseSlot(j);
                    spawnEffect(intsS[j], intsT[j] - 64);
                }
            }
        }
    }

    private static void initHud()
    {
        // The first target is 20 counts, and a falling object drops every 160 ticks.
        valueCs = spawnSprite(0, 0, spriteDefs);
        valueCC = 160;
        valueCu = 0;
        valueCz = anchorBaseY + 10 + 8;
        valueCt = 20;
        valueCx = 1;
        valueCw = 1;
        valueCv = 16;
        drawHud();
    }

    private static void drawHud()
    {
        clearItems();

        if(valueCw == 0)
        {
            addItem(0, 474, bannerAlpha);
            return;
        }

        if(valueCw == 1)
        {
            addItem(0, 461, trapTimer);
            addItem(2, 0, 0);
            addItem(1, valueCx, 0);
            return;
        }

        addItem(0, 448, loopTimer);
        addItem(2, 0, 0);
        addItem(1, valueCt - valueCu, 0);
    }

    private static void advanceCounter(int x, int y)
    {
        // Counting only runs in game state 8, the same state drawStatus draws in.
        if(gameState != 8)
        {
            return;
        }

        valueCu++;

        if(valueCu > valueCt)
        {
            valueCu = valueCt;
        }

        // Reaching the target clears the field, raises the next target by 20 (20, 40, 60, ...) and
        // restores full health.
        if(valueCu == valueCt)
        {
            dropAll();
            valueCu = 0;
            valueCt += 20;
            health = 100;
            refreshHud(true);
            valueCx++;

            if(valueCx > 255)
            {
                valueCx = 1;
            }

            // A new best count is saved at once and the record banner (mode 0) is shown. Otherwise
            // mode 1 shows the reached count.
            if(valueCx > valueCy)
            {
                valueCy = valueCx;
                storeCount();
                valueCw = 0;
            }
            else
            {
                valueCw = 1;
            }

            valueCv = 16;
            drawHud();
            valueCB = valueCA;
            bytesAk[valueCs] = 29;
        }
        else
        {
            valueCw = 2;
            valueCv = 0;
            drawHud();

            // The mask is applied to valueCu - 1, so this is true when valueCu is a multiple of
            // 16. A bonus spawns on the 16th, 32nd, ... count.
            if((valueCu - 1 & 0xf) == 15)
            {
                spawnSprite(x, y, bonusDef);
            }
        }
    }

    private static void dropAll()
    {
        for(int i = 0; i < 34; i++)
        {
            // Free slots (-1), the player (0) and kinds 22 and 25 survive the clear.
            if(bytesAh[i] != -1 && bytesAh[i] != 25 && bytesAh[i] != 0
               && bytesAh[i] != 22)
            {
                if(bytesAh[i] == 3 || bytesAh[i] == 4)
                {
                    spawnBudget--;
                    freeActor(intsAh[i]);
                }

                releaseSlot(i);
                spawnEffect(intsS[i], intsT[i] - 64);
            }
        }
    }

    /**
     * Layout of timers: [0] countdown, [1] current slot, [2] end toggle (0 first vertex, 1 last),
     * [3] reload period, [4] first slot, [5] last slot. Each firing alternates the end and moves
     * to the next slot, wrapping from [5] back to [4].
     */
    private static void tickSequence(int[] timers, int[] table)
    {
        if(--timers[0] <= 0)
        {
            int slot = timers[1];

            if(timers[2] == 0)
            {
                spawnGuard(slot, 0, table);
            }
            else
            {
                spawnGuard(slot, getPolygonSize(slot) - 1, table);
            }

            if(slot == timers[5])
            {
                timers[1] = timers[4];
            }
            else
            {
                slot++;
                timers[1] = slot;
            }

            timers[2] ^= 1;
            timers[0] = timers[3];
        }
    }

    private static void updateTimers()
    {
        // The banner changes every 16 ticks: mode 0 goes to 1 for another 16 ticks, then mode 2
        // stays.
        if(valueCv > 0 && --valueCv == 0)
        {
            if(valueCw == 0)
            {
                valueCw = 1;
                valueCv = 16;
            }
            else
            {
                valueCw = 2;
            }

            drawHud();
        }

        tickSequence(statsA, spinTable);
        tickSequence(statsB, hopTable);

        if(--valueCC <= 0)
        {
            int roll = randomInRange(0, 10);
            int offset = 0;

            // A roll above 5 drops the object 128 pixels right of the player, below 5 128 pixels
            // left, and exactly 5 directly above.
            if(roll > 5)
            {
                offset = 128;
            }
            else if(roll < 5)
            {
                offset = -128;
            }

            spawnFalling(intsS[0] + offset, 1023);
            valueCC = 160;
        }
    }

    private static void updateBlink()
    {
        if(--valueCB <= 0)
        {
            spawnActorAt(1, objectX[1], objectY[1], 1, bounceTable);
            spawnActorAt(3, objectX[3], objectY[3], 1, bounceTable);
            bytesAk[valueCs] = 28;
        }
    }

    private static void drawStatus()
    {
        if(gameState != 8)
        {
            return;
        }

        drawTextAt(valueAu + valueAs - bannerTimer - 1, 0, 467);
        drawNumber(valueCy, valueAu + valueAs - 1, anchorBaseY + 8);
        drawItems(camX, valueCz, 1);
    }

    private static void spawnEffect(int x, int y)
    {
        int slot = spawnSprite(x, y, statsR);
        setAnimFlag(bytesAj[slot], false);
    }

    /**
     * Turns slot i toward the player: facing 1 when the player is to its left or level, otherwise
     * 2.
     */
    private static void faceTarget(int i)
    {
        if(intsS[i] - intsS[0] >= 0)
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
     * [14] teleport animation, [16] remove when steps run out. It returns -1 when no slot is free.
     */
    private static int spawnSprite(int x, int y, int[] spriteDef)
    {
        int i;

        if((i = findFreeSlot(spriteDef[11], 34)) < 0)
        {
            return -1;
        }

        bytesAh[i] = (byte)spriteDef[0];
        intsS[i] = x;
        intsT[i] = y;

        if(spriteDef[1] >= 0)
        {
            bytesAi[i] = (byte)createSprite(spriteDef[1], 0, x, y, spriteDef[12]);
            colorCache[bytesAi[i]] = x;
            intsF[bytesAi[i]] = y;

            if(spriteDef[2] >= 0)
            {
                bytesAj[i] = (byte)allocLink(bytesAi[i]);
                setLink(bytesAj[i], spriteDef[2], spriteDef[3], true);
            }
            else
            {
                bytesR[bytesAi[i]] = (byte)spriteDef[3];
                bytesAj[i] = -1;
            }
        }
        else
        {
            bytesAi[i] = -1;
            bytesAj[i] = -1;
        }

        bytesAk[i] = (byte)spriteDef[8];
        intsU[i] = -1;
        intsV[i] = 0;
        hitboxLeft[i] = spriteDef[4];
        hitboxRight[i] = spriteDef[5];
        hitboxTop[i] = spriteDef[6];
        hitboxBottom[i] = spriteDef[7];
        bytesAl[i] = (byte)spriteDef[9];
        bytesAm[i] = (byte)spriteDef[10];
        objectsG[i] = spriteDef;
        return i;
    }

    private static int spawnAtPoint(int owner, int x, int y, int[] spriteDef)
    {
        setActive(owner, true);
        // Converts tile coordinates to pixels: x is the tile's centre and y its bottom pixel row.
        // Tile (3, 2) gives (224, 191).
        int i = spawnSprite(x * 64 + 64 / 2, y * 64 + 64 - 1, spriteDef);
        intsU[i] = owner;
        return i;
    }

    private static void checkPlayerHit()
    {
        if(flagsE[0])
        {
            return;
        }

        int left = cameraX + intsS[0] + hitboxLeft[0];
        int top = cameraY + intsT[0] + hitboxTop[0];
        int right = cameraX + intsS[0] + hitboxRight[0];
        int bottom = cameraY + intsT[0] + hitboxBottom[0];

        for(int i = 1; i < 34; i++)
        {
            // Slot 0 is the player and is skipped. The scan stops at the first contact whose
            // handler returns false, so later overlaps are not processed this call.
            if(bytesAh[i] != -1 && overlaps(i, left, top, right, bottom) && !canHit(i))
            {
                return;
            }
        }
    }

    private static boolean overlaps(int i, int left, int top, int right, int bottom)
    {
        return intsS[i] + hitboxRight[i] >= left
               && intsS[i] + hitboxLeft[i] <= right
               && intsT[i] + hitboxBottom[i] >= top
               && intsT[i] + hitboxTop[i] <= bottom;
    }

    private static boolean canHit(int i)
    {
        switch(bytesAl[i])
        {
            case 1:
                return damagePlayer();

            case 2:
                return hitPlayer(i);

            case 3:
                return triggerTeleport(i);

            case 4:
                return collectAmmo(i);

            case 5:
                return collectHeal(i);

            case 6:
                return collectBonus(i);

            case 7:
                return triggerCheckpoint(i);

            case 8:
                return collectKey();

            case 9:
                return loseLife();
        }

        // Slots with no contact behaviour (spriteDef[9]) leave the scan going.
        return true;
    }

    private static boolean damagePlayer()
    {
        if(flickerCount > 0)
        {
            return true;
        }

        refreshHud(true);

        if(!flagsE[0])
        {
            health -= 20;
        }

        // The exact test works because health only changes in steps of 20, capped at 100, so five
        // unshielded hits from 100 reach exactly 0.
        if(health == 0)
        {
            startHurt(24, -60);
            selectEntry(1);
            return false;
        }

        if(bytesAk[0] == 4)
        {
            cameraX = 0;
            cameraY = 0;
            playSound(heroSlot);
            startJump(0, 0);
        }

        // The player is immune for 48 calls of checkPlayerHit while flickerCount is above zero.
        flickerCount = 48;
        selectEntry(2);
        return true;
    }

    private static boolean loseLife()
    {
        triggerEvent(1);
        startHurt(24, -60);
        intsAj[1] = -1;
        return false;
    }

    private static boolean hitPlayer(int i)
    {
        releaseSlot(i);
        spawnEffect(intsS[i], intsT[i]);
        return damagePlayer();
    }

    private static boolean collectAmmo(int i)
    {
        releaseSlot(i);
        ammo++;

        // Ammo is capped at 9.
        if(ammo > 9)
        {
            ammo = 9;
        }

        health = 100;
        refreshHud(true);
        selectEntry(4);
        return true;
    }

    private static boolean collectHeal(int i)
    {
        releaseSlot(i);
        health += 20;

        // Healing is capped at 100.
        if(health > 100)
        {
            health = 100;
        }

        refreshHud(true);
        selectEntry(4);
        return true;
    }

    private static boolean collectBonus(int i)
    {
        releaseSlot(i);
        valueBO++;
        refreshAmmo(true);
        selectEntry(4);
        return true;
    }

    private static boolean collectKey()
    {
        selectEntry(0);
        updateSelection();
        return false;
    }

    private static boolean triggerCheckpoint(int i)
    {
        if(valueAB > 0)
        {
            return true;
        }

        // Shifting by 6 turns pixel coordinates into 64-pixel tile indices.
        camX1 = intsS[i] >> 6;
        camY1 = intsT[i] >> 6;
        valueAB = 1;
        refreshActors();
        selectEntry(5);
        return true;
    }

    private static void refreshActors()
    {
        for(int i = 0; i < 34; i++)
        {
            if(bytesAh[i] != -1 && intsU[i] >= 0)
            {
                setActive(intsU[i], false);
            }
        }

        // Owned actors are switched off only for the snapshot, so the backup holds them inactive
        // while the live state keeps them active.
        backupObjectState();

        for(int i = 0; i < 34; i++)
        {
            if(bytesAh[i] != -1 && intsU[i] >= 0)
            {
                setActive(intsU[i], true);
            }
        }
    }

    private static boolean triggerTeleport(int i)
    {
        releaseGrab();
        setSpriteVisible(bytesAi[0], false);
        bytesAk[0] = -1;
        focusSlot = -1;
        int[] spriteDef = (int[])objectsG[i];
        setLink(bytesAj[i], spriteDef[14], 4, false);
        bytesAk[i] = 21;
        return false;
    }

    private static void attackNear()
    {
        int left;
        int right;

        // Facing 1 is the unflipped sprite, which faceTarget uses for facing left. The attack box
        // reaches 384 pixels that way and spans 128 to 64 pixels above the feet.
        if(facingOf(0) == 1)
        {
            left = intsS[0] - 384;
            right = intsS[0];
        }
        else
        {
            left = intsS[0];
            right = intsS[0] + 384;
        }

        int top = intsT[0] - 128;
        int bottom = intsT[0] - 64;

        for(int i = 1; i < 34; i++)
        {
            if(bytesAh[i] != -1 && overlaps(i, left, top, right, bottom))
            {
                dispatchActor(i);
            }
        }
    }

    private static void dispatchActor(int i)
    {
        switch(bytesAm[i])
        {
            case 11:
                updateCarrier(i);
                return;

            case 13:
                updateSwooper(i);
                return;

            case 14:
                updateSpinner(i);
                return;

            case 10:
                updateShooter(i);
                return;

            case 12:
                updateMine(i);
                return;
        }
    }

    private static void updateShooter(int i)
    {
        if(lastSpriteState != 3)
        {
            return;
        }

        releaseSlot(i);
        spawnEffect(intsS[i], intsT[i] - 64);
        advanceCounter(intsS[i], intsT[i] - 64);
    }

    private static void updateCarrier(int i)
    {
        if(lastSpriteState != 3)
        {
            return;
        }

        // The actor is freed here, then updateShooter releases the slot and scores it.
        spawnBudget--;
        freeActor(intsAh[i]);
        updateShooter(i);
    }

    private static void updateMine(int i)
    {
        releaseGrab();
        // Snaps the position to the centre of its 64-pixel tile, so x = 200 gives 192 + 32 = 224.
        spawnSpriteAt((intsS[i] >> 6 << 6) + 32, (intsT[i] >> 6 << 6) + 32);
    }

    private static void updateSwooper(int i)
    {
        if(lastSpriteState != 3 || flagW)
        {
            return;
        }

        if(intsS[0] > intsS[i])
        {
            spawnEffect(intsS[i] + (hitboxRight[i] >> 1), intsT[0] - 64);
        }
        else
        {
            spawnEffect(intsS[i] + (hitboxLeft[i] >> 1), intsT[0] - 64);
        }
    }

    private static void updateSpinner(int i)
    {
        if(lastSpriteState != 3 || flagW)
        {
            return;
        }

        // intsAe counts remaining hits. The last hit still spawns an effect and advances the
        // counter.
        if(--intsAe[i] <= 0)
        {
            releaseSlot(i);
        }

        spawnEffect(intsS[i], intsT[i] - 64);
        advanceCounter(intsS[i], intsT[i] - 64);
    }

    private static boolean isOnScreen(int i)
    {
        return isRectVisible(intsS[i] + hitboxLeft[i], intsT[i] + hitboxTop[i],
                             intsS[i] + hitboxRight[i], intsT[i] + hitboxBottom[i]);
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

            // Probes advance a full tile at a time, so with 64-pixel tiles no column is skipped.
            // Every row the box spans is tested, bottom row first.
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
                // isFloor is always false when moving up, so upward movement is never blocked and
                // floor tiles (type 2) only stop a box falling onto them.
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

        int tile;

        if((tile = tileAt(1, x, y)) == 2)
        {
            return true;
        }

        return false;
    }

    private static boolean isSolid(int x, int y)
    {
        int tile;

        // Tile types 4 and 2 block sideways movement, while only type 2 stops vertical movement in
        // scanVertical.
        if((tile = tileAt(1, x, y)) != 4 && tile != 2)
        {
            return false;
        }

        return true;
    }

    private static void setFacingMode(int i, int mode)
    {
        if(mode == 1)
        {
            setFlipped(bytesAi[i], false);
            return;
        }

        setFlipped(bytesAi[i], true);
    }

    private static int facingOf(int i)
    {
        if(isFlipped(bytesAi[i]))
        {
            return 2;
        }

        return 1;
    }

    private static void storeSave()
    {
        saveData[0] = 1;
        saveData[1] = (byte)gameState;
        saveData[2] = (byte)highestUnlocked;
        saveData[3] = (byte)ammo;
        // Zero is stored as is and any other value is stored one higher. loadSave reads the byte
        // back without undoing this.
        saveData[4] = (byte)(secretCounter == 0 ? 0 : secretCounter + 1);
        saveData[5] = (byte)valueCy;
        saveRecord();
    }

    private static void storeCount()
    {
        saveData[5] = (byte)valueCy;
        saveRecord();
    }

    private static void resetSession()
    {
        health = 100;
        ammo = saveData[3];
        valueBO = 0;
        valueAB = 0;
    }

    private static void loadSave()
    {
        // A first byte of -1 marks an empty record. All 22 bytes are cleared (flag, five fields,
        // then eight A/B pairs in bytes 6 to 21) and ammo 3 and best count 1 become the defaults.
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
            loadRecord();
        }

        gameState = saveData[1];
        highestUnlocked = saveData[2];
        ammo = saveData[3];
        secretCounter = saveData[4];
        // Masking reads the byte as unsigned, so counts up to 255 survive the byte store. valueCx
        // wraps past 255 for the same reason.
        valueCy = saveData[5] & 255;
    }

    private static void setStatA(int index, int value)
    {
        if(index >= 8)
        {
            return;
        }

        // Stats are stored in pairs: index n puts A at byte 6 + 2n and B at 7 + 2n. Index 3 gives
        // bytes 12 and 13. Indexes 8 and above are ignored, and negative ones are not checked.
        saveData[6 + (index << 1)] = (byte)value;
    }

    private static int getStatA(int index)
    {
        if(index >= 8)
        {
            return 0;
        }

        return saveData[6 + (index << 1)];
    }

    private static void setStatB(int index, int value)
    {
        if(index >= 8)
        {
            return;
        }

        saveData[6 + (index << 1) + 1] = (byte)value;
    }

    private static int getStatB(int index)
    {
        if(index >= 8)
        {
            return 0;
        }

        return saveData[6 + (index << 1) + 1];
    }

    private static void resetRange(int from, int to)
    {
        ammo = 3;
        gameState = to - 1;
        highestUnlocked = to;

        for(int i = from; i < to; i++)
        {
            setStatB(i, 1);
            setStatA(i, 1);
        }

        // The record is written here, so resetSlots' later changes to highestUnlocked, valueBO and
        // secretCounter stay in memory only until the next save.
        storeSave();
    }

    private static void resetSlots()
    {
        resetRange(0, 8);
        highestUnlocked = 7;
        valueBO = 1;
        secretCounter = 0;
        updateSelection();
    }

    private static boolean allStatsMatch()
    {
        boolean match = true;

        for(int i = 0; i < 8; i++)
        {
            // A zero B stat counts as a mismatch, even when A is zero too.
            if(getStatB(i) == 0 || getStatA(i) != getStatB(i))
            {
                match = false;
                break;
            }
        }

        return match;
    }
}
