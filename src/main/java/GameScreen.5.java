import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable 
{
  public static final String[] spriteSheets = {"prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos",
          "tuto", "bola", "f"};
  private static int intTimeLastKeyPressed;
  private static long longTimeLastKeyPressed;
  private static long longTimeDelayInit;
  public static byte currentKeyCode;
  private static short[] cellTypes;
  public static boolean active;
  public static Graphics backBuffer;
  private static byte screenMode;
  private static byte nextScreenMode;
  private static final String[] soundTypes;
  private static int tickCount;
  private static long lastTickTime;
  private static byte[] worldData;
  public static boolean[] menuMap;
  public static int intCurrentEntityID;
  private static byte[] spriteFrames;
  public static byte[] statisticData;
  public static byte[] skillMenu;
  public static byte[] saveData;
  private static byte[] spriteData;
  private static byte[] mobData;
  private static int hintCount;
  public static int[] statValues;
  public static int cellSize;
  public static int cursorY;
  private static int cullRadius;
  private static int cellsScrolledRight;
  private static Image backBufferImage;
  private static int blitDstY;
  private static int blitHeight;
  private static int blitSrcX;
  private static boolean redrawPending;
  private static int bodyPhase;
  private static int animTimer;
  private static boolean tutorialEnabled;
  private static int damageTimer;
  private static int fallTimer;
  private static int climbTimer;
  private static int lockTimer;
  private static int lastCount;
  private static int nextSpawnDelay;
  private static int overlayAlpha;
  private static int panelY;
  private static int bounceTimer;
  private static int pendingRespawn;
  private static int bannerY;
  private static int scrollTimer;
  private static int hudOffset;
  public static Object[] levelData;
  public static int[] objectX;
  public static int[] objectY;
  public static byte[] objectTypes;
  public static int[] collisionPoint;
  public static int[] actorX;
  public static int[] actorSteps;
  private static int[] digitWidths;
  private static int[] touchPoints;
  private static int attackCooldown;
  private static int canvasW;
  private static int anchorX;
  private static int anchorY;
  private static int anchorBaseY;
  private static int cameraLimit;
  private static boolean stageAdvanced;
  private static int jumpMode;
  private static int stageNumber;
  private static int highestUnlocked;
  private static int secretCounter;
  private static int scrollStepY;
  private static int leftBoundX;
  private static int guardTimer;
  private static int chargeTimer;
  private static int spinTimer;
  private static int healTimer;
  private static int helpY;
  private static int bannerTimer;
  private static int bannerAlpha;
  private static int bannerDelay;
  private static int bannerOffset;
  private static int boostTimer;
  private static int boostLevel;
  private static int shieldTimer;
  private static int floatTimer;
  private static int burstTimer;
  private static int burstLevel;
  private static int fadeTimer;
  private static int bubbleTimer;
  private static int pulseTimer;
  private static int exitDialogX;
  private static int exitDialogY;
  private static int exitDialogW;
  private static int blinkTimer;
  private static final int lineHeight;
  private static short[] pathPoints;
  private static Object[] frameImages;
  private static int jumpCounter;
  private static int fadeEnd;
  private static int fadeStep;
  private static boolean upHeld;
  private static boolean downHeld;
  private static boolean leftHeld;
  private static boolean rightHeld;
  private static byte[] spriteSlots;
  private static byte[] animSlots;
  private static byte[] entityStates;
  private static int[] posX;
  private static int[] posY;
  private static int[] actorIds;
  private static int[] stateTimers;
  private static int[] hitboxLeft;
  private static int[] hitboxRight;
  private static int[] hitboxTop;
  private static int[] hitboxBottom;
  private static Object[] entityDefs;
  private static int[] velX;
  private static int[] velY;
  private static int[] entityValues;
  private static int[] jumpSpeed;
  private static int[] baseY;
  private static int[] actorLinks;
  private static int[] facingDirection;
  private static int[] heightOffset;
  private static int stageScore;
  private static int enemyCount;
  private static int flickerCount;
  private static int aimX;
  private static int aimY;
  private static int aimDir;
  private static int pathBaseX;
  private static int pathBaseY;
  private static int grabSlot;
  private static int lastSpriteState;
  private static boolean spriteStateUnchanged;
  private static short[] heroTiles;
  private static int heroSlot;
  private static int focusSlot;
  private static int hitMinX;
  private static int bottomBound;
  private static int hitMaxX;
  private static int hitMidY;
  private static int cameraX;
  private static int cameraY;
  private static int spawnBudget;
  private static final int[] guardOffsets;
  private static final int[] fallOffsets;
  private static final int[] mirrorOffsets;
  private static final Object[] spawnDefs;
  
  private static void updatePatrol(){
    if(upHeld){
        cameraX = 0;
        cameraY = 0;
        freePath(heroSlot);
        startJump(24,-60);
        return;
    }
    // pathPoints holds (y, x) pairs, so aimX must stay even. For aimDir 1 or 2 the x offset is
    // negated to trace the opposite side.
    if(aimDir!=1&&aimDir!=2){
        posX[0]=pathBaseX+pathPoints[aimX + 1];
    }else{
        posX[0]=pathBaseX-pathPoints[aimX + 1];
    }
    posY[0]=pathBaseY+pathPoints[aimX];
    aimX+=aimY;
    // Past the start, restart at the second pair moving forward. aimDir wraps from 3 back to 0
    // only at this end.
    if(aimX<0){
        aimX=2;
        aimY=2;
        if(aimDir==3)aimDir=0;
        else aimDir++;
        
    }else if(aimX>=pathPoints.length){
        // Past the end, step back to the second-to-last pair and walk backwards.
        aimX=pathPoints.length - 4;
        aimY=-2;
        aimDir++;
    }
    int FRAMEDIR = 3;
    // Frame runs 0..2 across the path, e.g. a 20-entry path at aimX 10 gives (3*5)/10 = 1. Each
    // mirror below maps it to 6 - frame (4..6), so two mirrors cancel out.
    int frame = ((FRAMEDIR*(aimX >> 1)) / (pathPoints.length >> 1));
    // Mirror the frame on the return half of the swing and when facing right
    if(aimDir==1 || aimDir==2){
        frame = FRAMEDIR+FRAMEDIR - frame;
    }
    if(getFacing(0)==2){
        frame = FRAMEDIR+FRAMEDIR  - frame;
    }
    setSlotTimer(animSlots[0],frame);
    // Stores the hero's offset from the grabbed object, so heroTiles needs at least 6 entries.
    heroTiles[4]=(short)(posX[0]-objectX[heroSlot]);
    heroTiles[5]=(short)(posY[0]-objectY[heroSlot]);
    updateFlicker();
    updateFrameTimer();
  }
  
  private static void startAttack(){
    selectEntry(3);
    grabSlot=addPath((short[])frameImages[0],posX[0],posY[0],5);
    if(getFacing(0)==2){
        setPathFlags(grabSlot,1);
    }
    setLink(animSlots[0],4+112,2,false);
    entityStates[0]=5;
  }
  
  private static void updateAttack(){
    refreshSpriteState();
    if(entityStates[0]!=5){
        return;
    }
    if(isSlotActive(animSlots[0])==false){
        releaseGrab();
        setLink(animSlots[0],4,2,true);
        entityStates[0]=0;
    }
    updateFlicker();
    updateFrameTimer();
  }
  
  private static void refreshSpriteState(){
    int frame;
    if((frame=getSlotTimer(animSlots[0]))==-1){
        frame=6;
    }else if(entityStates[0]==1){
        frame++;
    }
    // Lets callers skip work when the displayed frame did not change since the last tick.
    if(frame==lastSpriteState){
        spriteStateUnchanged=true;
    }else{
        spriteStateUnchanged=false;
    }
    lastSpriteState=frame;
    int coord=posX[0];
    objectX[grabSlot]=coord;
    coord=posY[0];
    objectY[grabSlot]=coord;
    levelData[grabSlot]=(short[])frameImages[frame];
    refreshDialog();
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
    bottomBound=-63;
    hitMidY=0;
    hitboxLeft[0]=-80;
    hitboxRight[0]=80;
    hitboxTop[0]=-63;
    hitboxBottom[0]=0;
    heightOffset[0]=64;
    entityStates[0]=6;
  }
  
  private static void updateIdle(){
    if(isSlotActive(animSlots[0])==false){
        entityStates[0]=7;
    }
    updateFlicker();
    updateFrameTimer();
  }
  
  private static void updateDefend(){
    if(!downHeld){
      if(isSafeGround()){
        setLink(animSlots[0],12+228,2,false);
        resetJumpBounds();
        heightOffset[0]=-192;
        entityStates[0]=8;
      }else{
        if(leftHeld){
            dodgeSide(1);
        }else if(rightHeld){
          dodgeSide(2);
        }else{
            setLink(animSlots[0],12+228,0,false);
        }
      }
    }else{
        if(leftHeld){
            dodgeSide(1);
        }else if(rightHeld){
            dodgeSide(2);
        }
    }
    updateFlicker();
    updateFrameTimer();
  }
  
  private static void resetJumpBounds(){
      hitMinX = -32;
      hitMaxX = 32;
      bottomBound = -192;
      hitMidY = 0;
      hitboxLeft[0]=-32;
      hitboxRight[0]=32;
      hitboxTop[0]=-192;
      hitboxBottom[0]=0;
  }
  
  private static boolean isSafeGround(){
      // Additive operators bind tighter than >>, so this is (posX-32)>>6. Positions are in units
      // of 1/64 tile. Only the two rows above the feet, at both hitbox edges, are checked for tile
      // 4.
      int leftCol = posX[0] - 32 >> 6;
      int rightCol = posX[0] + 32 >> 6;
      int row = (posY[0] >> 6) - 1;
      return getTileAt2(1, leftCol, row) != 4 && getTileAt2(1, rightCol, row) != 4 && getTileAt2(1, leftCol, row-1) != 4 && getTileAt2(1, rightCol, row-1) != 4;
  }
  
  private static void dodgeSide(int dir){
        setFacing(dir);
        if(dir == 1){
            posX[0] += clampMoveX(-8);
        }else{
            posX[0] += clampMoveX(8);
        }
        if(getSlotKind(animSlots[0])!=105){
            setLink(animSlots[0],105,2,true);
        }
        tryAttack();
  }
    
  private static void updateRecover2(){
    if(isSlotActive(animSlots[0])==false){
        setLink(animSlots[0],4,2,true);
        entityStates[0]=0;
    }
    updateFlicker();
    updateFrameTimer();
  }
  
  private static boolean isPlatformBelow(){
      // midRow is the tile halfway between bottomBound and hitMidY. For example, -192 and 0 give
      // -96, a tile and a half above the feet.
      int row=posY[0]+bottomBound>>6;
      int leftCol=posX[0]+hitMinX>>6;
      int rightCol=posX[0]+hitMaxX>>6;
      int midRow=posY[0] + (bottomBound +(hitMidY - bottomBound >> 1)) >> 6;
      return (getTileAt2(1,leftCol,row)==1&&getTileAt2(1,rightCol,row)==1&&getTileAt2(1,posX[0]>>6,midRow)==1);
  }
  
  private static void startStun(){
    setLink(animSlots[0],52,2,true);
    entityStates[0]=9;
  }
  
  private static void updateWalk2(){
    // movedX and movedY start as 0/1 flags. When blocked, they are overwritten with the distance
    // actually moved.
    int movedX=(!leftHeld&&!rightHeld)?0:1;
    int movedY=(!upHeld&&!downHeld)?0:1;
    int midY=posY[0]+bottomBound+(hitMidY - bottomBound >> 1);
    if(leftHeld){
        setFacing(1);
    }
    else if(rightHeld){
        setFacing(2);
    }
    if(leftHeld){
        // Leaving tile type 1 on the left snaps the left edge to one unit inside its current tile.
        // If the edge is already at offset 1, movedX becomes 0 and counts as not moving.
        if(getTileAt2(1,posX[0]+hitMinX-8>>6,(midY>>6)-1)!=1){
            movedX=((posX[0]+hitMinX)&0x3f)-1;
            posX[0] = posX[0] - movedX;
        }else{
            posX[0]-=8;
        }
    }else if(rightHeld){
        if(getTileAt2(1,posX[0]+hitMaxX+8>>6,(midY>>6)-1)!=1){
            // Mirror of the left case. An edge at offset 63 gives movedX 0.
            movedX=64-(posX[0]+hitMaxX&0x3f)-1;
            posX[0] = posX[0] + movedX;
        }else{
            posX[0]+=8;
        }
    }
    if(upHeld){
        int topY=posY[0]+bottomBound-8;
        if(getTileAt2(1,posX[0]>>6,topY>>6)!=1){
            movedY=((posY[0]+bottomBound)&0x3f)-1;
            posY[0] = posY[0]-movedY;
        }else{
            posY[0]-=8;
        }
    }else if(downHeld){
        if(getTileAt2(1,posX[0]>>6,midY+8>>6)!=1){
            movedY=0;
        }else{
            posY[0] += 8;
        }
    }
    // Pressing up while blocked on either axis lets the hero jump off instead of climbing.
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
            // The one-unit nudge starts the drop below the current row.
            posY[0]++;
            startJump(0,0);
        }
    }
    updateFlicker();
    updateFrameTimer();
  }
  
  /**
   * A hold time of exactly 1 means the key went down on this tick, so holding a key does not
   * repeat the action. Unlisted actions are always false.
   */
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
          // Key code 20 never counts. In active mode, the key must also be on its first held tick.
          if((currentKeyCode!=20)&&(getHoldTime((int)currentKeyCode)==1)){
              return true;
          }
          return false;
      } else if(currentKeyCode!=20){
          return true;
      }
      return false;
  }
  
  private static void spawnAtColumn(int row){
    // Puts the feet on the last unit of tile row (row-3). For example, row 5 gives 2*64+63 = 191.
    posY[0]=((row-3)<<6)+64-1;
    setLink(animSlots[0],12+8,2,true);
    heightOffset[0]=192;
    cameraX = 0;
    cameraY = 192;
    entityStates[0]=10;
  }
  
  private static void updateFlyOrClimb(){
    if(upHeld){
        // Dropping two tiles before the jump moves the hero off the climbing position.
        posY[0]+=2*64;
        cameraY=0;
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
        // Three tiles plus one unit, so the following fall starts clear of the current tile.
        posY[0]+=3*64+1;
        if(!leftHeld&&!rightHeld){
            startJump(0,0);
        } else {
            startJump(24,0);
        }
        cameraY=0;
        return;
    }
    if(leftHeld||rightHeld){
        int edgeX;
        if(leftHeld){
            // Half the hitbox width (32) plus one step (12) probes the tile the next step would
            // enter.
            edgeX=posX[0]-32-12;
        }else{
            edgeX=posX[0]+32+12;
        }
        if(getTileAt2(1,edgeX>>6,posY[0]>>6)!=0){
            // A blocked side snaps the hero to the centre of its current column.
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
    updateFrameTimer();
  }
  
  private static void updateSelection(){
    jumpMode=3;
    stageAdvanced=false;
    // Stage 8 records no result and unlocks nothing.
    if(stageNumber==8){
      return;
    }
    recordStageResult(stageNumber,stageScore);
    // secretCounter can only go from 0 to 1 here, on the first finish of stage 7 while it is the
    // highest unlocked.
    if(stageNumber==highestUnlocked&&highestUnlocked==7&&secretCounter==0){
        secretCounter++;
    }
    // Evaluated before stageNumber and highestUnlocked change below.
    boolean cleared=isLevelCleared();
    // Normal progression caps at 7. Reaching 8 requires the level to be cleared.
    if(stageNumber==highestUnlocked&&highestUnlocked<7){
        stageNumber++;
        highestUnlocked++;
        stageAdvanced=true;
    }else if(highestUnlocked==7&&cleared){
        highestUnlocked++;
        stageAdvanced=true;
    }
    finishStage();
  }
  
  private static void drawMenuTop(){
        drawTextAt(chargeTimer,anchorX,811);
  }
  
  private static void updateFadeIn(){
    updateCursor(0);
    if(scrollStepY<0){
      return;
    }
    resetItems();
  }
  
  private static void drawMenuItems(){
    int lineY=(anchorBaseY+anchorY)-(lineHeight*3);
    // Stage 8 skips the score line, so the block starts one line lower and the last line stays in
    // place.
    if(stageNumber==8){
        lineY+=lineHeight;
    }
    drawTextAt(spinTimer,lineY,821);
    if(stageNumber!=8){
      lineY+=lineHeight;
      beginItems();
      addItem(1,stageScore,0);
      addItem(0,341,healTimer);
      addItem(1,enemyCount,0);
      addItem(2,0,0);
      addItem(0,336,helpY);
      drawItems(canvasW>>1,lineY,1);
    }
    lineY+=lineHeight;
    drawTextAt(guardTimer,lineY,171);
  }
  
  private static void updateFlicker(){
      if(flickerCount<=0){
          return;
      }
      // Bit 1 of an even count flips on every call, so the sprite alternates visibility each tick
      // until the count runs out.
      flickerCount-=2;
      if((flickerCount&2)>0){
          setHidden(spriteSlots[0],false);
      } else {
          setHidden(spriteSlots[0],true);
      }
  }
  
  private static void setFacing(int dir){
    setPosture(0,dir);
    // Speed is a quarter of cameraLimit, negative when facing left (dir 1).
    facingDirection[0]=(cameraLimit>>2)*(dir==1?-1:1);
  }
     
  private static boolean isEnemyAlive(int slot){
    // A hidden sprite counts as dead. Its actor is deactivated and the slot released as a side
    // effect.
    if(isSpriteHidden(spriteSlots[slot])){
        setActive(actorIds[slot],false);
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
  
  private static void spawnSpriteAt(int type,int x,int y,int dir, int[] def){
    int slot;
    setPosture(slot=spawnSpriteIndexed(type,x,y,def),dir);
    // def fields are read from index 2 onward throughout these handlers.
    if(def[2+18]==1){
        markActive(slot);
    }
    entityValues[slot]=def[2+19];
  }
  
  private static void updateSpriteShoot(int slot) {
    int[] def=(int[])entityDefs[slot];
    if(isEnemyAlive(slot)==false){
        return;
    }
    if(isSpriteReady(slot)==false){
        return;
    }
    if(def[2+18]==1){
        markActive(slot);
    }
    // The timer drops 2 per tick. At zero the sprite switches to state 18.
    stateTimers[slot]-=2;
    if(stateTimers[slot]<=0){
        if(animSlots[slot]>=0){
            setLink(animSlots[slot],def[2+11],def[2+12],false);
        }
        entityStates[slot]=18;
    }
  }
  
  private static void updateSpriteAttackTimer(int slot){
    int[] def=(int[])entityDefs[slot];
    if(animSlots[slot]>=0&&isSlotActive(animSlots[slot])==false){
        setLink(animSlots[slot],def[2+0],def[2+1],true);
        stateTimers[slot]=96;
        entityStates[slot]=17;
    }else{
        // Fires once on the def frame. Setting the timer to 1 stops a second shot until the timer
        // is reset to 96.
        if((animSlots[slot]<0||getSlotTimer(animSlots[slot])==def[2+13])&&stateTimers[slot]<=0){
            stateTimers[slot]=1;
            int offsetX=def[2+14];
            int shotY=posY[slot]-def[2+15];
            if(getFacing(slot)==2){
                spawnProjectile(posX[slot]+offsetX,shotY,2,def[2+16]);
            }else{
                spawnProjectile(posX[slot]-offsetX,shotY,1,def[2+16]);
            }
            selectEntry(def[2+17]);
        }
    }
    // Sprites without an animation slot return to state 17 on the same tick they fire.
    if(animSlots[slot]<0){
        stateTimers[slot]=96;
        entityStates[slot]=17;
    }
  }
  
  private static int spawnProjectile(int x,int y,int dir,int defIndex){
    int[] def=(int[])spawnDefs[defIndex];
    int stepX=0;
    int stepY=0;
    int slot=spawnSprite(x,y,def);
    // def[14] selects the aim. 0 aims at the hero's hitbox, 1 is horizontal (odd dir goes left),
    // and any other value goes straight up.
    if(def[14]==0){
        // Aim at the hero's hitbox
        int heroX=cameraX+posX[0];
        int targetX=extendBeyond(heroX+hitboxLeft[0],heroX+hitboxRight[0]);
        int heroY=cameraY+posY[0];
        int targetY=extendBeyond(heroY+hitboxTop[0],heroY+hitboxBottom[0]);
        traceLine(collisionPoint,x,y,targetX,targetY,def[13]);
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
        traceLine(collisionPoint,x,y,x+def[13]*stepX,y+def[13]*stepY,def[13]);
    }
    // Velocity is the offset from the start to the point traceLine wrote into collisionPoint.
    velX[slot]=collisionPoint[0]-x;
    velY[slot]=collisionPoint[1]-y;
    setPosture(slot,dir);
    return slot;
  }
  
  private static int extendBeyond(int from,int to){
    // Returns to when to >= from, otherwise reflects past from. For example, (10, 4) gives 16.
    return from+Math.abs(to-from);
  }
  
  private static void updateSpriteMove(int slot){
    int[] def=(int[])entityDefs[slot];
    if(isSpriteHidden(spriteSlots[slot])){
        releaseSlot(slot);
        return;
    }
    posX[slot]+=velX[slot];
    posY[slot]+=velY[slot];
    int tile;
    // Tiles 2 and 4 stop the projectile. The dust appears one tile above the hit point.
    if((tile=getTileAt2(1,toTileCoord(posX[slot]),toTileCoord(posY[slot])))==2||tile==4){
        selectEntry(def[15]);
        releaseSlot(slot);
        spawnDust(posX[slot],posY[slot]-64);
    }
  }
  
  private static void spawnStatic(int type,int x,int y){
    int slot;
    markActive(slot=spawnSpriteIndexed(type,x,y,guardOffsets));
  }
  
  private static void spawnFalling(int x,int y){
    int slot;
    markActive(slot=spawnSprite(x,y,guardOffsets));
    baseY[slot]=posY[slot];
    // Starts two tiles below its resting height and rises back in state 15.
    posY[slot]+=128;
    jumpSpeed[slot]=0;
    entityStates[slot]=15;
  }
  
  private static void updateSpriteFall(int slot){
    if(isEnemyAlive(slot)==false){
        return;
    }
    markActive(slot);
    stateTimers[slot]-=2;
    if(stateTimers[slot]<=0){
      entityStates[slot]=14;
      // An upward speed of -80 with +8 gravity per tick peaks after 10 ticks, 440 units higher.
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
    // Once it drops back within 32 units of baseY, the rise ends. Stage 8 removes the sprite
    // instead of repeating the cycle.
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
    // Speed decreases by 16 per tick. Once it reaches zero or below, the sprite moves to state 16.
    jumpSpeed[slot]-=16;
    posY[slot]+=jumpSpeed[slot];
    if(jumpSpeed[slot]<=0){
      entityStates[slot]=16;
    }
  }

  private static void updateLanding(int slot){
    int nextY;
    // Climbs 4 units per tick and clamps exactly to baseY before waiting 12 ticks.
    if((nextY=posY[slot]-4)<=baseY[slot]){
        posY[slot]=baseY[slot];
        stateTimers[slot]=12;
        entityStates[slot]=12;
    }else{
        posY[slot]=nextY;
    }
  }
  
  private static void spawnAnimated(int type,int x,int y){
    int slot;
    markActive(slot=spawnSpriteIndexed(type,x,y,fallOffsets));
  }
  
  private static void spawnMirrored(int type,int x,int y,int dir){
    int slot;
    setPosture(slot = spawnSpriteIndexed(type,x,y,mirrorOffsets),dir);
    if(!(dir==2)){
        return;
    }
    // Facing right: mirror the horizontal hitbox
    int left=hitboxLeft[slot];
    // Negates and swaps the edges. For example, left -10 and right 30 become -30 and 10.
    hitboxLeft[slot]=-hitboxRight[slot];
    hitboxRight[slot]=-left;
  }
  
  private static void updateChase(int slot){
    if(isEnemyAlive(slot)==false){
        return;
    }
    int[] def=(int[])entityDefs[slot];
    // The hero's hitbox is grown by two tiles (128) on every side. Hero state 23 disables the
    // alert animation.
    int left=cameraX+posX[0]+hitboxLeft[0]-128;
    int top=cameraY+posY[0]+hitboxTop[0]-128;
    int right=cameraX+posX[0]+hitboxRight[0]+128;
    int bottom=cameraY+posY[0]+hitboxBottom[0]+128;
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
        markActive(slot);
    }
  }
  
  private static void updateAlertState(int slot){
    int[] def=(int[])entityDefs[slot];
    if(isSlotActive(animSlots[slot])==false){
        setLink(animSlots[slot],def[2+0],4,true);
        entityStates[slot]=13;
        spinTimer2();
    }
  }
  
  private static void spawnAtPoint(int type,int x,int y,int[] def){
    boolean free;
    int slot=spawnSpriteIndexed(type,x,y,def);
    int polygon=findPolygon(x,y);
    // A non-zero def[15] makes the actor fixed, and such sprites start in state 24.
    free=def[2+13]==0;
    actorLinks[slot]=-1;
    if(polygon>=0){
        int vertex=polygonVertexIndex(polygon,x,y);
        actorLinks[slot]= addActor(polygon,vertex,def[14],free);
    }else{
        // actorLinks is -1 whenever no polygon contains the point.
        actorLinks[slot]=-1;
    }
    if(def[2+11]==1){
        markActive(slot);
    }
    if(!free){
        entityStates[slot]=24;
    }
  }

  private static void spawnGuard(int polygon,int vertex,int[] def){
    int slot;
    // At most 16 guards are spawned. A negative slot means no sprite was available.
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
  
  private static void setFocusState(int slot){
    int link;
    // Only sprites linked to an actor can take the focus state.
    if((link=actorLinks[slot])<0){
        return;
    }
    if(focusSlot==slot){
        entityStates[slot]=20;
    }
  }
}
