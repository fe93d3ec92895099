import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static and driven by the int state, which update() and render() switch on. The
 * values are 0 main menu, 1 paused, 2 playing, 3 to 7 the start-up splashes and sound prompt, 8
 * game menu, 9 loading, 10 the frame before loading, 11 map, 12 and 18 options, 13 confirm, 14
 * level complete, 15 ending and 17 the yes/no prompt.
 */
public class GameScreen extends GameCanvas implements Runnable {
    public static final String[] spriteSetNames = {"prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos",
            "tuto", "bola", "f"};
    /**
     * Indexed in step with spriteSetNames, so both arrays must keep the same length and order;
     * index 10 is the set that loadResources loads and passes to setFont.
     */
    public static final byte[] spriteSetUsers = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static Menu menu;
    private static Thread gameThread;
    private static int frameCount;
    private static long frameStartTime;
    private static long lastFrameTime;
    private static long frameDuration;
    public static byte keyCode;
    private static boolean[] keyStates;
    private static short[] soundIds;
    public static boolean[] heldKeys;
    public static boolean repaintNeeded;
    private static byte currentFontId;
    private static byte fontStyle;
    private static byte fontVariant;
    public static byte[] spriteSetLoaded;
    private static int[] fontPalette;
    public static byte language;
    public static boolean gameStarted;
    private static final int[] levelThemes;
    public static boolean soundEnabled;
    private static byte[] soundData;
    public static boolean[] unlockedLevels;
    public static boolean[] pendingTutorials;
    public static byte[] saveData;
    private static byte[] recordData;
    private static int[] tileData;
    private static final int[] fadeColors;
    public static byte[] levelScores;
    public static byte[] objectTypes;
    public static byte[] objectStates;
    public static byte[] objectFlags;
    public static byte[] objectValues;
    private static byte[] objectTimers;
    private static int[] objectPositions;
    private static Image[] images;
    private static int tileCount;
    public static int viewLimit;
    private static int mapWidth;
    private static int viewOriginX;
    private static int viewOriginY;
    private static int mapHeight;
    public static int mapColumns;
    private static int scrollMode;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static int cameraX;
    private static int cameraY;
    public static int[] cameraOffset;
    private static final int[] livesTextIds;
    private static int optionsMenuTextX;
    private static int optionsMenuTextY;
    private static int optionsMenuX;
    private static int optionsMenuY;
    private static int optionsMenuWidth;
    private static int optionsMenuHeight;
    private static int menuScroll;
    private static int menuCursor;
    private static int menuItemCount;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuFirstItem;
    private static int menuBlink;
    private static Graphics graphics;
    private static int screenWidth;
    private static int screenHeight;
    private static int screenCenterX;
    private static int screenCenterY;
    private static int viewWidth;
    private static int viewHeight;
    private static int viewX;
    private static int viewY;
    private static int viewColumns;
    private static int state;
    private static int pausedState;
    private static int levelAction;
    private static int currentLevel;
    private static int checkpointCount;
    private static int levelStage;
    private static int endingCounter;
    private static boolean messageVisible;
    private static int fadeTimer;
    private static final int[] labelTextIds;
    private static int[] labelWidths;
    private static int itemLabelWidth;
    private static Image fontImage;
    private static Image backgroundImage;
    private static int endingPage;
    private static final int[] endingTextStarts;
    private static final int[] endingTextEnds;
    private static int splashTimer;
    private static boolean yesSelected;
    private static int soundPromptX;
    private static int softkeyWidth;
    private static int titleWidth;
    private static int loadingTextX;
    private static int pressKeyTextX;
    private static int resultTextX;
    private static int retryTextX;
    private static int livesLabelWidth;
    private static int countLabelWidth;
    private static int timeLabelWidth;
    private static int pauseTitleX;
    private static int pauseHintX;
    private static int scoreLabelWidth;
    private static int bonusLabelWidth;
    private static int totalLabelWidth;
    private static int recordLabelWidth;
    private static int totalCountX;
    private static int mainMenuX;
    private static int mainMenuY;
    private static int gameMenuTextX;
    private static int gameMenuTextY;
    private static int gameMenuX;
    private static int gameMenuY;
    private static int gameMenuWidth;
    private static int gameMenuHeight;
    private static int confirmMenuTextX;
    private static int confirmMenuTextY;
    private static int confirmMenuX;
    private static int confirmMenuY;
    private static int confirmMenuWidth;
    private static int confirmMenuHeight;
    private static int lineGap;
    private static final int lineHeight;
    private static boolean resumed;
    private static short[] textOffsets;
    private static Object[] dataTables;
    private static final int[] mainMenuItems;
    private static final int[] continueMenuItems;
    private static final int[] gameMenuItems;
    private static final int[] optionsMenuItems;
    private static final int[] confirmMenuItems;
    private static int mainMenuItemCount;
    private static int menuSelection;
    public static boolean[] options;
    private static int messageStart;
    private static int messageEnd;
    private static int messageWidth;
    private static int messagePage;
    private static boolean messageHasMore;
    private static final byte[] levelSpriteSets;
    private static final int spriteLoadEnd;
    private static final int levelSetupStep;
    private static final int levelStartStep;
    private static final int loadingSteps;
    private static int loadingStep;
    private static int loadingBlink;
    private static boolean topHudAutoHide;
    private static boolean bottomHudAutoHide;
    private static int topHudSpeed;
    private static int bottomHudSpeed;
    private static int topHudOffset;
    private static int bottomHudOffset;
    private static int topHudTimer;
    private static int bottomHudTimer;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean firePressed;
    private static int[] playerPosition;
    private static int cameraShake;
    private static int playerStartIndex;
    private static int lives;
    private static int energy;
    private static int collectedCount;
    private static int totalCount;
    private static int checkpointX;
    private static int checkpointY;
    private static int startX;
    private static int startY;
    private static int levelTimer;
    private static int targetIndex;

    // Draws the centred message box; long texts get a scroll column with arrows.
    private static final void drawMessageBox() {
        if (messageStart == -1) {
            return;
        }
        boolean scrollable = false;
        // Takes the 10 px padding on each side and the 11 px scroll column out of messageWidth to
        // get the text width, e.g. 156 - 20 - 11 = 125.
        int boxWidth = messageWidth - 20 - 11;
        int contentHeight = textHeight(boxWidth, messageStart, messageEnd, 0);
        int boxHeight = 30;
        // Text taller than 30 px is clipped to a 30 px page and paged with arrows.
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
        // Shift binds looser than minus, so this is (176 - boxWidth) / 2. It centres on the fixed
        // 176x220 screen, not on screenWidth.
        int boxX = 176 - boxWidth >> 1;
        int boxY = 220 - boxHeight >> 1;
        drawBox(boxX, boxY, boxWidth, boxHeight);
        boxWidth -= 20;
        if (scrollable) {
            boxWidth -= 11;
        }
        boxHeight -= 20;
        boxX += 10;
        boxY += 10;
        // A false result from drawWrappedText means text remains past this page, which enables the
        // down arrow and paging.
        messageHasMore = !drawWrappedText(boxX, boxY, boxWidth, boxHeight + 5, messageStart, messageEnd, messagePage);
        if (scrollable) {
            // The arrow y values 92 and 122 are fixed. They line up only because a scrollable box
            // is always 30 + 20 = 50 high, so boxY = (220 - 50) >> 1 = 85 and the text starts at
            // 95.
            int arrowX = boxX + (boxWidth + 5);
            if (messagePage > 0) {
                drawArrow(arrowX, 92, 0);
            }
            if (messageHasMore) {
                drawArrow(arrowX, 122, 1);
            }
        }
    }

    public static final void startNewGame() {
        gameStarted = true;
        unlockedLevels[0] = true;
        loadAnimations(0);
        for (int i = 0; i < pendingTutorials.length; i++) {
            pendingTutorials[i] = true;
        }
        // State 3 restarts the start-up sequence on the next update.
        state = 3;
    }

    private static void beginLoading() {
        stopMusic();
        backgroundImage = loadImage(42);
        loadingStep = 0;
        loadingBlink = 0;
        // State 10 shows one black frame, and the next update moves to 9, where loading steps
        // begin.
        state = 10;
    }

    // Performs one loading step per frame; waits for a key once all steps are done.
    private static void updateLoading() {
        if (loadingStep == loadingSteps) {
            // Toggles between 0 and 1 each frame once all steps are done.
            loadingBlink = ++loadingBlink % 2;
            if (anyKeyPressed()) {
                setPlaying(true);
                state = 2;
            }
            return;
        }
        if (loadingStep == 0) {
            // Step 0 drops the background image and collects before any sprite set is loaded, so
            // both are not held at once.
            backgroundImage = null;
            System.gc();
        } else if (loadingStep < spriteLoadEnd) {
            // Steps 1 to spriteLoadEnd - 1 map to levelSpriteSets[0] onward, so spriteLoadEnd - 1
            // must not exceed that array's length.
            int index = loadingStep - 1;
            loadSpriteSet(levelSpriteSets[index]);
            prepareSpriteSet(levelSpriteSets[index]);
        } else if (loadingStep == spriteLoadEnd) {
            loadAnimations(3);
            loadAnimations(4);
            loadAnimations(9);
            loadAnimations(1);
            loadAnimations(5);
            loadAnimations(2);
            loadAnimations(10);
            loadAnimations(6);
            loadAnimations(7);
            loadAnimations(8);
        } else if (loadingStep == levelSetupStep) {
            setViewSize(viewWidth, viewHeight);
            setViewOrigin(viewX, viewY);
            setTileSize(8, 8);
            setScrollStep(128);
            loadLevel(currentLevel);
            initLevelObjects();
            // Clears keys so a key held during loading does not act on the first playing frame.
            clearKeys();
        } else if (loadingStep == levelStartStep) {
            levelAction = 0;
            resetView();
            // This runs on the last counted step; the next frame sits at loadingSteps and waits
            // for a key.
            startLevel(true);
        }
        loadingStep++;
    }

    private static void drawLoading() {
        int x = screenCenterX - 44;
        int y = screenHeight - 10 - lineHeight;
        graphics.setColor(0);
        graphics.fillRect(x, y, 88, 10 + lineHeight);
        if (loadingStep == loadingSteps) {
            drawText(pressKeyTextX, y, 171);
        } else {
            drawText(loadingTextX, y, 159);
        }
        // The bar fills by steps done, e.g. step 3 of 6 gives 3 * 85 / 6 = 42 px.
        drawProgressBar(x, y + lineHeight, 88, loadingStep, loadingSteps);
    }

    private static void drawProgressBar(int x, int y, int width, int value, int max) {
        graphics.setColor(0);
        graphics.fillRect(x, y, width, 6);
        graphics.setColor(16777215);
        graphics.drawRect(x, y, width, 6);
        graphics.setColor(16776960);
        // The fill is inset 2 px and spans value * (width - 3) / max, e.g. energy 50 on a 32 px
        // bar gives 50 * 29 / 100 = 14 px. A max of 0 would divide by zero.
        graphics.fillRect(x + 2, y + 2, value * (width - 3) / max, 2);
    }

    private static void startLevel(boolean showIntro) {
        prepareLevel();
        resetLevel(true, showIntro);
    }

    /**
     * fullReset also resets the player stats; showIntro only matters on level 8.
     */
    private static void resetLevel(boolean fullReset, boolean showIntro) {
        resetMap();
        resetEffects();
        resetObjects(fullReset);
        if (fullReset) {
            resetPlayerStats();
        }
        if (objectTypes != null) {
            for (int i = 0; i < objectTypes.length; i++) {
                byte type = objectTypes[i];
                // Object types 0, 11, 8 and 5 keep their current state across a reset.
                if (type != 0 && type != 11 && type != 8 && type != 5) {
                    resetObject(i, false);
                }
            }
        }
        // After a checkpoint the player restarts there instead of at the level start.
        if (checkpointCount > 0) {
            placePlayer(checkpointX, checkpointY);
        } else {
            placePlayer(startX, startY);
        }
        resetObject(playerStartIndex, true);
        setScroll(0, 0);
        updateCamera(0);
        cameraShake = 0;
        targetIndex = -1;
        if (currentLevel == 3) {
            setScrollMode(1);
            // Reads playerPosition only after placePlayer, so the scroll follows the new position.
            scrollTo(320, playerPosition[0] - 768);
        }
        if (currentLevel == 8) {
            setupBossLevel();
            // Level 8 always gives exactly one life, whatever the stats reset set.
            lives = 1;
        }
        if (currentLevel == 8 && showIntro) {
            messageVisible = true;
            showMessage(365, 446, 156);
        } else {
            messageVisible = false;
        }
        levelTimer = 0;
        updateVisibleObjects();
        showHud();
        // Cleared last, so the action that caused this reset is not applied again on the next
        // frame.
        levelAction = 0;
    }

    private static void returnToMap() {
        unloadLevel();
        showMap();
    }

    private static void openGameMenu() {
        openMenu(gameMenuItems, 0, gameMenuTextX, gameMenuTextY, gameMenuItems.length);
        state = 8;
    }

    private static void returnToMainMenu() {
        unloadLevel();
        showMainMenu();
    }

    private static void unloadLevel() {
        freeObjects();
        freeMap();
        freeTiles();
        releaseLevelSprites();
        System.gc();
    }

    private static void showMap() {
        // Progress is saved on every return to the map.
        saveProgress();
        clearKeys();
        setupMapScreen(currentLevel, levelStage);
        setPlaying(false);
        state = 11;
    }

    private static void showMainMenu() {
        setPlaying(false);
        backgroundImage = loadImage(43);
        // A first save byte of -1 selects the continue menu, which is drawn half a line lower and
        // 20 px higher. Its length is the full continue list only when every main item is shown.
        if (saveData[0] == -1) {
            openMenu(continueMenuItems, 0, mainMenuX, mainMenuY + (lineHeight >> 1) - 20,
                    mainMenuItemCount == mainMenuItems.length ? continueMenuItems.length : mainMenuItemCount);
        } else {
            openMenu(mainMenuItems, 0, mainMenuX, mainMenuY, mainMenuItemCount);
        }
        playMusic(0);
        state = 0;
    }

    private static void releaseLevelSprites() {
        for (int i = 0; i < levelSpriteSets.length; i++) {
            unloadSpriteSet(levelSpriteSets[i]);
            freeSpriteSet(levelSpriteSets[i]);
        }
    }

    public static final void update() {
        try {
            readKeys();
            updateTimers();
            // The confirm menu opens here, and the switch below then runs updateConfirmMenu in the
            // same frame.
            if (options[2] && keyCode == 15 && state == 2) {
                openMenu(confirmMenuItems, 0, confirmMenuTextX, confirmMenuTextY, confirmMenuItems.length);
                state = 13;
            }
            switch (state) {
                case 0:
                    updateMainMenu();
                    return;
                case 2:
                    // Key codes 17 and 18 open the game menu instead of updating the level.
                    if (keyCode != 17 && keyCode != 18) {
                        if (messageVisible) {
                            handleMessageKey(keyCode);
                            // The world stays frozen while a message is up. The frame that
                            // dismisses it with fire also runs the full update.
                            if (!firePressed) {
                                break;
                            }
                            messageVisible = false;
                        }
                        updateScroll();
                        updatePlayer();
                        updateEnemies();
                        updateHud();
                        updateCamera(cameraShake);
                        updateParticles();
                        updateVisibleObjects();
                        switch (levelAction) {
                            case 1:
                                // Action 1 restarts the level while keeping the stats, action 2
                                // does a full restart, and action 3 starts a 16-frame fade (32 in
                                // steps of 2) into the level-complete state.
                                resetLevel(false, false);
                                return;
                            case 2:
                                startLevel(false);
                                return;
                            case 3:
                                fadeTimer = 32;
                                state = 14;
                                return;
                            default:
                                return;
                        }
                    }
                    openGameMenu();
                    return;
                case 3:
                    // The fixed 176x220 size matches the hard-coded sizes in drawMessageBox and
                    // state 17.
                    screenWidth = 176;
                    screenHeight = 220;
                    screenCenterX = 88;
                    screenCenterY = 110;
                    backgroundImage = loadImage(39);
                    state = 4;
                    return;
                case 4:
                    splashTimer++;
                    // Each splash stays until more than 48 frames pass or a key is pressed.
                    if (splashTimer <= 48 && !anyKeyPressed()) {
                        return;
                    }
                    backgroundImage = null;
                    System.gc();
                    // Loads the font and texts, which measureTexts in state 5 depends on.
                    loadResources();
                    backgroundImage = loadImage(40);
                    splashTimer = 0;
                    state = 5;
                    return;
                case 5:
                    splashTimer++;
                    if (splashTimer <= 48 && !anyKeyPressed()) {
                        return;
                    }
                    backgroundImage = null;
                    System.gc();
                    measureTexts();
                    yesSelected = true;
                    state = 7;
                    return;
                case 6:
                    splashTimer++;
                    if (splashTimer <= 48 && !anyKeyPressed()) {
                        return;
                    }
                    // Needs the splash height, so it must run before the image is dropped. For
                    // example, 4 items with lineHeight 14 and lineGap 2 on a 220 px image give 20
                    // + ((125 - 54) >> 1) + 0 = 55.
                    mainMenuY = 20 + (125 - (mainMenuItemCount * lineHeight - lineGap) >> 1) + (220 - backgroundImage.getHeight() >> 1);
                    backgroundImage = null;
                    System.gc();
                    loadGameData();
                    showMainMenu();
                    return;
                case 7:
                    // Left or right toggles the choice. Fire confirms it, while 17 forces yes and
                    // 18 forces no before confirming.
                    if (!leftPressed && !rightPressed) {
                        if (firePressed) {
                            applySoundChoice();
                            return;
                        }
                        if (keyCode == 17) {
                            yesSelected = true;
                            applySoundChoice();
                            return;
                        }
                        if (keyCode == 18) {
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
                    updateMapScreen();
                    return;
                case 12:
                case 18:
                    updateOptionsMenu();
                    return;
                case 13:
                    updateConfirmMenu();
                    return;
                case 14:
                    updateHud();
                    if (fadeTimer > 0) {
                        fadeTimer -= 2;
                        return;
                    }
                    if (anyKeyPressed()) {
                        // Only the first completion with endingCounter at 1 leads to the ending.
                        // The increment sends later completions back to the map.
                        if (endingCounter == 1) {
                            endingCounter++;
                            unloadLevel();
                            backgroundImage = loadImage(45);
                            // Starts at -1, so the first fire shows page 0, and a fire after the
                            // last page returns to the map.
                            endingPage = -1;
                            state = 15;
                            setPlaying(false);
                            return;
                        }
                        returnToMap();
                        return;
                    }
                    return;
                case 15:
                    handleMessageKey(keyCode);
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
                // choice 0 means undecided, 1 means yes and 2 means no. Yes sets the first save
                // byte to -1, the value showMainMenu tests to offer continue.
                case 17: {
                    int choice = 0;
                    if (!leftPressed && !rightPressed) {
                        if (keyCode == 17) {
                            choice = 1;
                        } else if (keyCode != 18) {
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
        fontImage = loadImage(44);
        initTexts(0);
        loadSpriteSet((byte) 10);
        setFont((byte) 10, (byte) 0);
        loadTexts();
        loadMenuTexts();
        soundPromptX = screenWidth - textWidth(7) >> 1;
        softkeyWidth = textWidth(4);
    }

    // Measures the texts once and lays out the menus and labels.
    private static void measureTexts() {
        titleWidth = textWidth(79);
        loadingTextX = screenWidth - textWidth(159) >> 1;
        pressKeyTextX = screenWidth - textWidth(171) >> 1;
        pauseTitleX = screenWidth - textWidth(201) >> 1;
        pauseHintX = screenWidth - textWidth(217) >> 1;
        textWidth(189);
        // The pattern screenWidth - w >> 1 centres a text, e.g. (176 - 100) >> 1 = 38. Menus add
        // 20 px plus 16 px of frame to the widest item.
        mainMenuX = screenWidth - (20 + maxTextWidth(mainMenuItems)) >> 1;
        gameMenuWidth = 20 + maxTextWidth(gameMenuItems) + 16;
        // n items take n lines minus the gap after the last, plus 5 px padding top and bottom.
        gameMenuHeight = gameMenuItems.length * lineHeight - lineGap + 10;
        gameMenuX = screenWidth - gameMenuWidth >> 1;
        gameMenuY = screenHeight - gameMenuHeight >> 1;
        gameMenuTextX = gameMenuX + 8;
        gameMenuTextY = gameMenuY + 5;
        optionsMenuWidth = 20 + maxTextWidth(optionsMenuItems) + 16;
        optionsMenuHeight = optionsMenuItems.length * lineHeight - lineGap + 10;
        optionsMenuX = screenWidth - optionsMenuWidth >> 1;
        optionsMenuY = screenHeight - optionsMenuHeight >> 1;
        optionsMenuTextX = optionsMenuX + 8;
        optionsMenuTextY = optionsMenuY + 5;
        confirmMenuWidth = 20 + textWidth(899) + 10 + softkeyWidth + 16;
        confirmMenuHeight = confirmMenuItems.length * lineHeight - lineGap + 10;
        confirmMenuX = screenWidth - confirmMenuWidth >> 1;
        confirmMenuY = screenHeight - confirmMenuHeight >> 1;
        confirmMenuTextX = confirmMenuX + 8;
        confirmMenuTextY = confirmMenuY + 5;
        labelWidths = new int[10];
        // labelWidths[8] is never measured and stays 0.
        for (int i = 0; i < 8; i++) {
            labelWidths[i] = textWidth(labelTextIds[i]);
        }
        labelWidths[9] = textWidth(labelTextIds[9]);
        textWidth(332);
        itemLabelWidth = textWidth(334);
        timeLabelWidth = textWidth(336);
        resultTextX = screenWidth - textWidth(811) >> 1;
        retryTextX = screenWidth - textWidth(821) >> 1;
        livesLabelWidth = textWidth(363);
        countLabelWidth = textWidth(341);
        textWidth(154);
        scoreLabelWidth = textWidth(448);
        bonusLabelWidth = textWidth(461);
        totalLabelWidth = textWidth(467);
        recordLabelWidth = textWidth(474);
    }

    private static void loadGameData() {
        cameraOffset = new int[2];
        loadTextOffsets();
        loadDataTables();
        initTiles();
        initObjects();
        createObjectPool(34);
        setObjectCount(0);
        createEffectPool(34);
        initPlayer();
        initEnemies();
        // The view is capped at viewLimit on each axis and centred. On 176x220 with a limit of 176
        // this gives viewX 0 and viewY 22.
        viewWidth = Math.min(screenWidth, viewLimit);
        viewHeight = Math.min(screenHeight, viewLimit);
        viewX = screenWidth - viewWidth >> 1;
        viewY = screenHeight - viewHeight >> 1;
        viewColumns = columnsFor(viewWidth);
    }

    private static void applySoundChoice() {
        soundEnabled = yesSelected;
        backgroundImage = loadImage(41);
        splashTimer = 0;
        state = 6;
        playMusic(0);
    }

    public static final void render(Graphics g) {
        try {
            // The draw helpers read the static graphics, so it is set only for the length of this
            // call.
            graphics = g;
            switch (state) {
                case 0:
                    drawMainMenu();
                    break;
                case 2:
                    drawWorld(g);
                    drawHud(g);
                    drawEffects();
                    if (lives <= 0) {
                        drawGameOver();
                    }
                    if (messageVisible) {
                        drawMessageBox();
                    }
                    // Drawn last so nothing from the world, HUD or message shows outside the view.
                    drawBorders(g);
                    break;
                case 4:
                case 5:
                case 19:
                    clearScreen(16777215);
                    break;
                case 6:
                case 10:
                    clearScreen(0);
                    break;
                case 7:
                    clearScreen(0);
                    setFont((byte) 10, (byte) 0);
                    drawText(soundPromptX, screenHeight - 10 >> 1, 7);
                    drawSoftkeys(10, screenWidth - (10 + softkeyWidth), screenHeight - 10 - 5);
                    break;
                case 8:
                    drawGameMenu();
                    break;
                case 9:
                    drawLoading();
                    break;
                case 11:
                    drawMapScreen();
                    break;
                case 12:
                case 18:
                    drawOptionsMenu();
                    break;
                case 13:
                    drawConfirmMenu();
                    break;
                case 14:
                    drawWorld(g);
                    drawLevelComplete();
                    drawBorders(g);
                    break;
                case 15:
                    drawEnding();
                    break;
                case 17:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    drawText(176 - textWidth(229) >> 1, 95, 229);
                    drawText(176 - textWidth(251) >> 1, 115, 251);
                    drawSoftkeys(10, screenWidth - (10 + softkeyWidth), screenHeight - 10 - 5);
                    break;
                default:
                    break;
            }
            graphics = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Blacks out the screen area outside the game view.
    private static void drawBorders(Graphics g) {
        // Resets the clip to the full screen, since the world drawing may have narrowed it.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0);
        if (viewX != 0) {
            g.fillRect(0, viewY, viewX, viewHeight);
            // The right strip reuses viewX as its width because the view is centred. For example,
            // a 160 px view on 176 gives strips 0 to 8 and 168 to 176.
            g.fillRect(viewX + viewWidth, viewY, viewX, viewHeight);
        }
        if (viewY != 0) {
            g.fillRect(0, 0, screenWidth, viewY);
            g.fillRect(0, viewY + viewHeight, screenWidth, viewY);
        }
    }

    private static void updateMusic(boolean resuming) {
        // Only these states own the menu music. Pausing stops it, and resuming restarts track 0
        // only when sound is on.
        if (state == 0 || state == 12 || state == 18 || state == 6 || state == 16 || state == 11 || state == 15) {
            if (resuming) {
                if (soundEnabled) {
                    playMusic(0);
                    return;
                }
            } else {
                stopMusic();
            }
        }
    }

    // 0 pauses the game, any other value resumes the state saved on pause.
    public static void handlePause(byte shown) {
        if (shown == 0) {
            if (state == 2) {
                // Switching to the game menu first means a resume from play lands in the menu, not
                // straight into action.
                openGameMenu();
            }
            updateMusic(false);
            pausedState = state;
            state = 1;
            return;
        }
        // A resume does nothing when the saved state is the paused state 1 itself.
        if (pausedState == 1) {
            return;
        }
        resumed = true;
        state = pausedState;
        updateMusic(true);
    }

    private static void showHud() {
        // -10 is fully hidden. At 2 px per frame a bar takes 10 frames to reach the top limit of
        // 10.
        topHudOffset = -10;
        showTopHud(true);
        bottomHudOffset = -10;
        showBottomHud(true);
    }

    private static void showTopHud(boolean autoHide) {
        topHudSpeed = 2;
        // 64 ticks down by 2 per frame, so an auto-hiding bar starts retracting after 33 frames.
        topHudTimer = 64;
        topHudAutoHide = autoHide;
    }

    private static void hideTopHud() {
        // Auto-hiding bars retract on their own timer, so an explicit hide applies only to bars
        // shown with autoHide false.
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
        // The top bar rests at 10 and the bottom bar at 17, and both retract to -10.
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
        // The HUD is placed relative to the view top; the translate is undone at the end.
        g.translate(0, viewY);
        if (topHudOffset != -10) {
            int iconX = viewX + 2 + 9;
            int top = topHudOffset - 10;
            selectSprite((byte) 7, (byte) 0);
            drawSprite(iconX, top + 23, 7, 0);
            int barX = viewX + 4 + 19;
            drawProgressBar(barX, top + 3, 32, energy, 100);
            if (currentLevel != 8) {
                int y = topHudOffset;
                drawText(barX, y, 363);
                // Assumes lives is a valid index into livesTextIds.
                drawText(barX + livesLabelWidth, y, livesTextIds[lives]);
            }
        }
        // Level 8 shows no bottom bar and no lives text.
        if (bottomHudOffset != -10 && currentLevel != 8) {
            int y = bottomHudOffset;
            int x = screenWidth - viewX - 21;
            setHudFont();
            drawHudItem(1, collectedCount, 0);
            drawHudItem(0, 341, countLabelWidth);
            drawHudItem(1, totalCount, totalCountX);
            drawHudIcon(x - 4, y - 8, 2);
            selectSprite((byte) 7, (byte) 0);
            drawSprite(x + 10, y, 6, 0);
        }
        g.translate(0, -viewY);
    }

    // Maps held keys and the last key code to direction and fire flags.
    private static void readKeys() {
        firePressed = false;
        rightPressed = false;
        leftPressed = false;
        downPressed = false;
        upPressed = false;
        // Held keys count only for diagonals. Left or right registers only while up or down is
        // held; up wins over down and left wins over right.
        if (heldKeys[0]) {
            upPressed = true;
        } else if (heldKeys[1]) {
            downPressed = true;
        }
        if (upPressed || downPressed) {
            if (heldKeys[2]) {
                leftPressed = true;
            } else if (heldKeys[3]) {
                rightPressed = true;
            }
        }
        // Single key codes set one direction or fire, while 5, 7, 11 and 13 set a diagonal pair.
        // Fire comes only from keyCode, never from held keys.
        switch (keyCode) {
            case 0:
                upPressed = true;
                return;
            case 1:
                downPressed = true;
                return;
            case 2:
                leftPressed = true;
                return;
            case 3:
                rightPressed = true;
                return;
            case 4:
                firePressed = true;
                return;
            case 5:
                leftPressed = true;
                upPressed = true;
                return;
            case 7:
                rightPressed = true;
                upPressed = true;
                return;
            case 11:
                leftPressed = true;
                downPressed = true;
                return;
            case 13:
                rightPressed = true;
                downPressed = true;
                return;
            default:
                return;
        }
    }

    private static void loadTextOffsets() {
        try {
            DataInputStream stream = new DataInputStream(openResource(2));
            // The layout is a one-byte count followed by the values. The byte is signed, so it can
            // describe at most 127 entries.
            byte count = stream.readByte();
            textOffsets = readShorts(count, stream);
            stream.close();
        } catch (Exception e) {
            // a missing resource leaves the table unset
        }
    }

    private static void loadDataTables() {
        try {
            DataInputStream stream = new DataInputStream(openResource(3));
            byte count = stream.readByte();
            dataTables = new Object[count];
            for (int i = 0; i < count; i++) {
                // Each table starts with a signed short length.
                short length = stream.readShort();
                dataTables[i] = readShorts(length, stream);
            }
            stream.close();
        } catch (Exception e) {
            // a missing resource leaves the tables unset
        }
    }
}
