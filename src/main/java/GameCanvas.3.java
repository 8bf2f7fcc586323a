import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Canvas that drives the menu and race loading as step machines: each call to runMenuStage,
 * runStage or exitStage does one step and moves gcCounter on by one, so loading is spread over
 * many calls.
 */
public final class GameCanvas extends Canvas implements Runnable {
    static int displayState;
    static int menuIndex;
    static int gameMode;
    static final int[] playerCarTypes;
    static final int[] rivalCarTypes;
    static int powerupRaces;
    static int handicapRaces;
    static int selectedCar;
    static int lastCursorY;
    static int counter2;
    static int compoundState;
    static int[][] layoutTable;
    static LevelData menuSprite;
    static SpriteSheet titleSheet;
    static LevelData titleSprite;
    static SpriteSheet cdLayer;
    static SpriteSheet currentScreen2;
    static SpriteSheet hudSheet;
    static SpriteSheet effectSheet;
    static SpriteSheet iconSheet;
    static LevelData cannonSprites;
    static LevelData cameraTarget;
    static LevelData modeIndicator;
    static LevelData fireSprites;
    static LevelData dialog;
    static SpriteSheet fireSheet;
    static LevelData cursorSprite;
    static int baseIndex;
    static LevelData leftPanel;
    static LevelData pauseSprite;
    static LevelData[] actorList;
    static LevelData goalSprite;
    static SpriteSheet hdSprites;
    static LevelData goal;
    static LevelData icon;
    static LevelData focusSprite;
    static LevelData[] sprites;
    static LevelData statSprite;
    static LevelData arrowSprite;
    static LevelData confirm;
    static SpriteSheet buttonSprites;
    static SpriteSheet pinSprites;
    static LevelData coinSprite;
    static LevelData efaSpriteB;
    static LevelData efaSpriteD;
    static LevelData beaconSprites;
    static LevelData[] efaSprites;
    static LevelData[] cardGroups;
    static SpriteSheet partSpriteB;
    static LevelData optionsSprite;
    static LevelData optionsCursor;
    static SpriteSheet optionsSheet;
    static SpriteSheet[] upgradeSheets;
    static LevelData[] upgradeSprites;
    static boolean[] flagArray;
    static int[] itemLevels;
    static boolean paused;
    static int[][] baseStats;
    static int[][] trackRecords;
    static int[][] unitStats;
    static final int[][] stats;
    static int reloadDelay;
    static int gameTimer;
    static int coins;
    static int gradeA;
    static int gradeB;
    static Image[] frameImages;
    static Image bgImage;
    static SpriteSheet panelSheet;
    static SpriteSheet selectSheet;
    static LevelData selectSprite;
    static SpriteSheet vsSheet;
    static LevelData vsSprite;
    static LevelData bannerSprite;
    static LevelData[] particles;
    static SpriteSheet badgeSheet;
    static LevelData badgeSprite;
    static int bonusStart;
    static int normalStart;
    static int[] fadeColors;
    static String playerName;
    static SpriteSheet gracLayerA;
    static SpriteSheet gracLayerB;
    static SpriteSheet gracLayerC;
    static LevelData playerCar;
    static LevelData alertGroups;
    static String currentPath;
    static Image splashImage;
    static Image cannonImage;
    static int selectedItem;
    static boolean animFlag;
    static int[] counters;
    static int countA;
    static int mapHeight;
    static int comboTimer;
    static long elapsedMillis;
    static int eventFlags;
    static int barValue;
    static int barTarget;
    static int cameraY2;
    static boolean flagB;
    static int selectedCell;
    static int countdownA;
    static int cellSize;
    static int cellX;
    static int cellY;
    static boolean bonusFlag;
    /**
     * Step number shared by runMenuStage, runStage and exitStage. Their steps start at 1, and step
     * 32 returns without moving it on, so it has to be set back before another sequence can run.
     */
    static int gcCounter;
    /**
     * Wait counter for menu steps 2, 9 and 10, which repeat until it reaches 12; runStage sets it
     * to 0 in steps 6 and 16.
     */
    static int endTimer;
    static int horizonX;
    static int drawDistance;
    static int dragStart;
    static int cameraAngle;
    static int cameraHeight;
    static int posP;
    static int cameraDepth;
    static int cameraY;
    static int cameraShift;
    static int posU;
    static int posV;
    static int longPressTime;
    static int[] header;
    static int[] pixelBuffer;
    static Image[] partImages;
    static Image bgTile;
    static Image groundTile;
    static int bgScrollX;
    static int groundScrollX;
    static int roadOffset;
    static Image[][] frameGrid;
    static byte flagF;
    static short[] tileCounts;
    static int[] spriteIds;
    static int[] frameStarts;
    static int[] racerLaps;
    static int[] racerSegments;
    static int[] racerOffsets;
    static int[] racerLanes;
    static int[] racerSpeeds;
    static int[] racerTargetSpeeds;
    static int[] racerStates;
    static int[] racerPositions;
    static int[] racerTimers;
    static int[] racerScreenX;
    static int[] racerScreenY;
    static short[] racerAngles;
    static short[] racerHeights;
    static LevelData[][] racerTrails;
    static short[] racerTrailCounts;
    static LevelData[][] racerShadows;
    static int[] racerScales;
    static int[] racerDepths;
    static int[] racerOrder;
    static LevelData ball;
    static LevelData[] actors;
    static int bonusTimer;
    static int buttonCount;
    static int buttonPage;
    static boolean buttonPressed;
    static int buttonHover;
    static boolean quickStart;
    static byte[] lives;
    static byte[] controllerStructs;
    static short[] effectShorts;
    static int expPoints;
    static final int[] iconIdsA;
    static final int[] iconIdsB;
    static final int[] iconIdsC;
    static int[] posTable;
    static byte[] saveData;
    static int currentCar;
    static int raceResult;
    static boolean flagStateG;
    static int countC;
    static long bigTimer;
    static long[] netSent;
    static long[] netReceived;
    static long elapsedTime2;
    static int[] trackScores;
    static int[] trackTimes;
    static int[] trackRanks;
    /**
     * Bit i selects trackRecords[i]; menu step 1 clears the first record value of each selected
     * track.
     */
    static byte resetMask;
    static byte[] colors;
    static int effectIndex;
    static int effectCount;
    static int flagSet;
    static int bonusIndex;
    static final int[] carIds;

    // Runs one loading step of the menu per call; returns true once all steps are done.
    private static boolean runMenuStage() {
        System.gc();
        switch (gcCounter) {
            case 1:
                {
                    resetLevel();
                    syncRecords(true);
                    endTimer = 0;
                    raceResult = 0;
                    for (int index = 0; index < trackRecords.length; index++) {
                        // Bit test per track index; for example, a mask of 5 clears tracks 0 and
                        // 2.
                        if ((resetMask & 1 << index) != 0) {
                            trackRecords[index][0] = 0;
                        }
                    }
                    // saveData[7] is later used as the row into unitStats and stats in runStage
                    // step 5, so that row is 0 after this.
                    saveData[7] = 0;
                    saveData[17] = 0;
                    break;
                }
            case 2:
                if (titleSheet != null) {
                    titleSheet.release();
                    titleSheet = null;
                }
                if (titleSprite != null) {
                    titleSprite = null;
                }
                // Holds this step for 12 more calls: decrementing here cancels the increment at
                // the end, so the step runs 13 times in all before moving on.
                if (endTimer < 12) {
                    gcCounter--;
                    endTimer++;
                }
                break;
            case 3:
                loadMedia(5);
                break;
            case 4:
                effectCount = 0;
                break;
            case 5:
                stopAll();
                releaseResources();
                break;
            case 6:
                changeState(2);
                break;
            case 7:
                // Zeroed here so that step 9 waits for a full 12 calls.
                endTimer = 0;
                break;
            case 9:
                if (endTimer < 12) {
                    gcCounter--;
                    endTimer++;
                    break;
                }
                // Cleared on the way out so that step 10 also waits for a full 12 calls.
                endTimer = 0;
                break;
            case 10:
                if (endTimer < 12) {
                    gcCounter--;
                    endTimer++;
                    break;
                }
                endTimer = 0;
                break;
            case 11:
                for (int index = 0; index < fadeColors.length; index++) {
                    // Fills fadeColors from red (0xFF0000) toward white (0xFFFFFF), with the third
                    // argument starting at 128 and rising by one per entry.
                    fadeColors[index] = blendColor(16711680, 16777215, 128 + index);
                }
                break;
            case 12:
                optionsSheet = new SpriteSheet();
                optionsSheet.loadResource("/OP");
                optionsSheet.buildFrames(0, 0);
                optionsSprite = new LevelData(-1, 23, -1, optionsSheet, true);
                optionsCursor = new LevelData(-1, 23, 1, optionsSheet, true);
                new LevelData(-1, 23, 0, optionsSheet, true);
                break;
            case 13:
                selectSheet = new SpriteSheet();
                selectSheet.loadResource("/selp");
                selectSheet.buildFrames(0, 0);
                selectSprite = new LevelData(-1, -1, 15, 0, selectSheet, true);
                new LevelData(-1, -1, 15, 0, selectSheet, true);
                new LevelData(-1, -1, 15, 0, selectSheet, true);
                break;
            case 14:
                vsSheet = new SpriteSheet();
                vsSheet.loadResource("/vs");
                vsSheet.buildFrames(0, 0);
                vsSprite = new LevelData(-1, -1, 38, 0, vsSheet, true);
                break;
            case 15:
                upgradeSheets = new SpriteSheet[4];
                upgradeSprites = new LevelData[4];
                for (int index = 0; index < upgradeSprites.length; index++) {
                    upgradeSheets[index] = new SpriteSheet();
                    upgradeSheets[index].loadResource("/UC" + index);
                    upgradeSheets[index].buildFrames(0, 0);
                    upgradeSprites[index] = new LevelData(-1, -1, 32 + index, 0, upgradeSheets[index], true);
                }
                break;
            case 16:
                // Twelve slots but only the first six are filled from "/trsp". If reading fails,
                // the rest stay null and loading still moves on.
                frameImages = new Image[12];
                try {
                    openDataFile("/trsp");
                    for (int index = 0; index < 6; index++) {
                        byte[] data = readDataBlock(index);
                        frameImages[index] = Image.createImage(data, 0, data.length);
                    }
                    closeDataFile();
                    break;
                } catch (Exception e) {
                    System.out.println("123123");
                    break;
                }
            case 18:
                loadCommon();
                break;
            case 19:
                {
                    int first = 0;
                    int max;
                    int larger;
                    Math.max(larger = Math.max(max = Math.max(0, 12), 7), 16);
                    break;
                }
            case 20:
                for (int index = 0; index < 7; index++) {
                    trackScores[index] = 0;
                    trackTimes[index] = 0;
                    trackRanks[index] = 0;
                }
                break;
            case 22:
                loadSound(0);
                break;
            case 32:
                // Returns without advancing gcCounter, so further calls keep returning true.
                return true;
            default:
                break;
        }
        gcCounter++;
        // playerName holds the step number as text after each menu step.
        playerName = "" + gcCounter;
        return false;
    }

    private static void releaseResources() {
        if (null != buttonSprites) {
            buttonSprites.release();
            buttonSprites.pixelIndices = null;
            buttonSprites = null;
        }
        if (null != partSpriteB) {
            partSpriteB.release();
            partSpriteB.pixelIndices = null;
            partSpriteB = null;
        }
        if (null != panelSheet) {
            panelSheet.release();
            panelSheet.pixelIndices = null;
            panelSheet = null;
        }
        if (null != selectSheet) {
            selectSheet.release();
            selectSheet.pixelIndices = null;
            selectSheet = null;
        }
        if (null != statSprite) {
            statSprite = null;
        }
        if (null != confirm) {
            confirm = null;
        }
        if (null != coinSprite) {
            coinSprite = null;
        }
        if (null != efaSpriteB) {
            efaSpriteB = null;
        }
        if (null != efaSpriteD) {
            efaSpriteD = null;
        }
        if (null != bannerSprite) {
            // bannerSprite itself stays set; only its sheet's pixel data is dropped.
            bannerSprite.sheet.pixelIndices = null;
        }
        if (null != beaconSprites) {
            beaconSprites = null;
        }
        if (null != beaconSprites) {
            beaconSprites = null;
        }
        if (null != beaconSprites) {
            beaconSprites = null;
        }
        // particles.length bounds the loop. The other arrays are checked against their own length,
        // so entries past particles.length in them are left as they are.
        for (int index = 0; index < particles.length; index++) {
            if (null != particles[index]) {
                particles[index] = null;
            }
            if (index < actors.length && null != actors[index]) {
                actors[index] = null;
            }
            if (index < sprites.length && null != sprites[index]) {
                sprites[index] = null;
            }
            if (index < cardGroups.length && null != cardGroups[index]) {
                cardGroups[index] = null;
            }
            if (index < efaSprites.length && null != efaSprites[index]) {
                efaSprites[index] = null;
            }
            if (index < actorList.length && null != actorList[index]) {
                actorList[index] = null;
            }
        }
    }

    static void resetState() {
        splashImage = null;
        currentPath = null;
        showPage(0);
    }

    private static void exitStage() {
        switch (gcCounter) {
            case 1:
                storeRecords();
                break;
            case 28:
                // Stored as a byte, so a car index above 127 would wrap.
                saveData[2] = (byte) selectedCar;
                setScreen(44);
                break;
            default:
                break;
        }
        gcCounter++;
    }

    private static void releaseFrameImages() {
        for (int index = 0; index < frameImages.length; index++) {
            if (frameImages[index] != null) {
                frameImages[index] = null;
            }
        }
        System.gc();
    }

    private static void releaseSprites2() {
        if (null != vsSprite) {
            vsSprite.dispose();
            vsSprite = null;
        }
        if (null != vsSheet) {
            vsSheet.release();
            vsSheet = null;
        }
    }

    // Loads one race resource step per call; returns true once all steps are done.
    static boolean runStage() {
        int start = 0;
        int stageIndex;
        // In modes other than 1 and 5, the stage index is effectCount modulo 13, so 0 to 12 for a
        // non-negative count.
        if (gameMode != 1 && gameMode != 5) {
            stageIndex = effectCount % 13;
        } else {
            stageIndex = flagSet;
            // When flagStateG is set, stage 6 is forced and the mode indicator shows frame 1.
            if (flagStateG) {
                modeIndicator.setFrame(1);
                stageIndex = 6;
            } else if (stageIndex > 5) {
                // Only one fold: flagSet 8 gives 2, but flagSet 12 still gives 6.
                stageIndex -= 6;
            }
        }

        playerName = "" + gcCounter;
        switch (gcCounter) {
            case 1:
                {
                    for (int index = 0; index < spriteIds.length; index++) {
                        if (index < frameStarts.length) {
                            // -2 marks an empty entry; step 4 skips entries that still hold it.
                            frameStarts[index] = -2;
                        }
                        spriteIds[index] = -2;
                    }
                    animFlag = false;
                    for (int index = 0; index < flagArray.length; index++) {
                        flagArray[index] = false;
                        // itemLevels is indexed with flagArray's bounds, so it must be at least as
                        // long.
                        itemLevels[index] = 0;
                    }
                    LevelData.lastTarget = -1;
                    for (int index = 1; index <= 5; index++) {
                        // Clears targetHit[0] to targetHit[4]; the loop counts from 1.
                        LevelData.targetHit[index - 1] = -1;
                    }
                    countC = 0;
                    countA = 0;
                    coins = 0;
                    gradeA = 0;
                    gradeB = 0;
                    expPoints = 3;
                    bigTimer = 0L;
                    elapsedTime2 = 0L;
                    // Indexes 0 to 5, so netSent and netReceived need at least six entries.
                    for (int index = 0; index <= 5; index++) {
                        netSent[index] = 0L;
                        netReceived[index] = 0L;
                    }
                    for (int index = 0; index < posTable.length; index++) {
                        posTable[index] = 0;
                    }
                    LevelData.dodging = false;
                    paused = false;
                    resetState();
                    bgImage = null;
                    // Menu sheets and sprites are freed before any race resources are loaded in
                    // the later steps.
                    releaseResources();
                    releaseFrameImages();
                    resetLevel();
                    if (null != optionsSheet) {
                        optionsSheet.release();
                        optionsSheet.pixelIndices = null;
                        optionsSheet = null;
                    }
                    for (int index = 0; index < upgradeSheets.length; index++) {
                        if (upgradeSheets[index] != null) {
                            upgradeSheets[index].release();
                            upgradeSheets[index].pixelIndices = null;
                            upgradeSheets[index] = null;
                            upgradeSprites[index] = null;
                        }
                    }
                    releaseSprites2();
                    System.gc();
                    if (gameMode != 1 && gameMode != 5) {
                        // lastCursorY picks the "/grac" and "/rac" resources and the car type;
                        // compoundState is the palette and frame set used for them.
                        lastCursorY = selectedCar;
                        compoundState = colors[selectedCar];
                    } else {
                        lastCursorY = currentCar;
                        compoundState = 0;
                        gameTimer = 0;
                    }
                    // Half the car's third base stat; for example, 30 gives a reload delay of 15.
                    reloadDelay = baseStats[currentCar][2] >> 1;
                    syncRecords(true);
                    cellY = 0;
                    bonusFlag = false;
                    break;
                }

            case 2:
                // Some racer arrays have 9 entries and others 8, so index 8 is valid only in the
                // 9-entry ones.
                racerLaps = new int[8];
                racerSegments = new int[9];
                racerOffsets = new int[9];
                racerLanes = new int[9];
                racerSpeeds = new int[8];
                racerTargetSpeeds = new int[8];
                racerStates = new int[8];
                racerPositions = new int[9];
                racerTimers = new int[8];
                racerScreenX = new int[9];
                racerScreenY = new int[9];
                racerAngles = new short[8];
                racerHeights = new short[8];
                racerTrails = new LevelData[8][10];
                racerTrailCounts = new short[8];
                racerShadows = new LevelData[8][10];
                racerScales = new int[9];
                racerDepths = new int[9];
                racerOrder = new int[9];
                // Powerup and handicap race counts go down by one per race loaded and stop at 0.
                if (powerupRaces > 0) {
                    powerupRaces--;
                }
                if (handicapRaces > 0) {
                    handicapRaces--;
                }
                horizonX = 120;
                drawDistance = 1460;
                roadOffset = 0;
                selectedItem = -1;
                break;

            case 3:
                loadLevel(stageIndex);
                break;

            case 4:
                badgeSheet = new SpriteSheet();
                badgeSheet.loadResource("/bn");
                badgeSheet.buildFrames(0, 0);
                // The badge sheet is built into slots from 18 upward by buildLayer and released at
                // the end of this step, so only what buildLayer stored survives.
                badgeSheet.retainData = true;
                badgeSprite = new LevelData(-1, 18, -1, badgeSheet, true);
                for (int index = 0; index < frameStarts.length; index++) {
                    if (frameStarts[index] != -2) {
                        // Entries of frameStarts are shifted by -8 before use as a badge frame.
                        buildLayer(badgeSprite, -8 + frameStarts[index]);
                    }
                }
                for (int index = 0; index < spriteIds.length; index++) {
                    if (spriteIds[index] != -2) {
                        buildLayer(badgeSprite, spriteIds[index]);
                    }
                }
                buildLayer(badgeSprite, 11);
                if (flagStateG) {
                    buildLayer(badgeSprite, 4);
                }
                // Needs particles to hold at least 32 entries.
                for (int index = 0; index < 32; index++) {
                    particles[index] = new LevelData(5, -1, 18, 0, null, true);
                }
                if (badgeSheet != null) {
                    badgeSheet.release();
                    badgeSheet = null;
                    badgeSprite = null;
                }
                loadMedia(6);
                break;

            case 5:
                if (gameMode != 1 && gameMode != 5) {
                    // saveData[7] selects the row of unitStats and stats here; modes 1 and 5 use
                    // flagSet instead. Slots are numbered from 8.
                    for (int index = 0; index < baseIndex; index++) {
                        int value = unitStats[saveData[7]][index];
                        setSlot(8 + index, stats[saveData[7]][index], value);
                    }
                    break;
                }
                for (int index = 0; index < baseIndex; index++) {
                    setSlot(8 + index, stats[flagSet][index], unitStats[flagSet][index]);
                }
                break;

            case 6:
                {
                    int tileSet = stageIndex;
                    // Stage indexes 7 to 12 (possible only outside modes 1 and 5) use tile set 0,
                    // and flagStateG uses tile set 4.
                    if (stageIndex > 6) {
                        tileSet = 0;
                    } else if (flagStateG) {
                        tileSet = 4;
                    }

                    try {
                        openDataFile("/rbp");
                        byte[] bgData;
                        bgTile = Image.createImage(bgData = readDataBlock(iconIdsB[tileSet]), 0, bgData.length);
                        closeDataFile();
                        bgTile.getHeight();

                        openDataFile("/rsp");
                        byte[] groundData;
                        groundTile = Image.createImage(groundData = readDataBlock(iconIdsA[tileSet]), 0, groundData.length);
                        groundTile.getHeight();
                        closeDataFile();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    // Allocated here and dropped in step 9, so steps 7 and 8 can use it.
                    pixelBuffer = new int[1408];
                    partImages = new Image[2];
                    frameGrid = new Image[2][73];
                    endTimer = 0;
                    break;
                }

            case 7:
                openDataFile("/rp");
                for (int index = 0; index < 2; index++) {
                    // Each stage owns two consecutive blocks; for example, an iconIdsC entry of 3
                    // reads blocks 6 and 7.
                    byte[] data = readDataBlock(iconIdsC[stageIndex] * 2 + index);
                    partImages[index] = Image.createImage(data, 0, data.length);
                    System.gc();
                }
                closeDataFile();
                break;

            case 8:
                buildPreviews();
                break;

            case 9:
                tileCounts = new short[73];
                for (int index = 0; index < 73; index++) {
                    if (frameGrid[0][index] != null) {
                        // Width of each frame in units of flagF; for example, width 64 and flagF
                        // 16 give 4. Only row 0 is measured, and missing frames stay 0. A zero
                        // flagF would throw.
                        tileCounts[index] = (short) (frameGrid[0][index].getWidth() / flagF);
                    }
                }

                pixelBuffer = null;
                System.gc();
                break;

            case 10:
                try {
                    openDataFile("/trprv");
                    byte[] data;
                    int preview;
                    // flagSet 0 to 7 maps directly to a preview block; above 7 it shifts down by
                    // 8, so 8 gives 0 and 9 gives 1.
                    if (flagSet > 7) {
                        preview = flagSet - 7 - 1;
                    } else {
                        preview = flagSet;
                    }

                    cannonImage = Image.createImage(data = readDataBlock(preview), 0, data.length);
                    closeDataFile();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                buttonSprites = new SpriteSheet();
                buttonSprites.loadResource("/prop");
                buttonSprites.buildFrames(0, 0);

                leftPanel = new LevelData(-1, -1, 20, 0, buttonSprites, true);
                pauseSprite = new LevelData(-1, -1, 20, 9, buttonSprites, true);
                for (int index = 0; index < baseIndex; index++) {
                    actorList[index] = new LevelData(-1, -1, 20, 0, buttonSprites, true);
                }

                goal = new LevelData(-1, -1, 20, 0, buttonSprites, true);
                statSprite = new LevelData(-1, -1, 20, 0, buttonSprites, true);
                confirm = new LevelData(-1, -1, 20, 0, buttonSprites, true);
                arrowSprite = new LevelData(-1, -1, 20, 20, buttonSprites, true);
                partSpriteB = new SpriteSheet();
                partSpriteB.loadResource("/efa");
                partSpriteB.buildFrames(0, 0);

                coinSprite = new LevelData(-1, -1, 19, -1, partSpriteB, true);
                beaconSprites = new LevelData(-1, -1, 19, -1, partSpriteB, true);
                efaSpriteD = new LevelData(-1, -1, 19, -1, partSpriteB, true);
                efaSpriteB = new LevelData(-1, -1, 19, -1, partSpriteB, true);
                for (int index = 0; index < baseIndex; index++) {
                    efaSprites[index] = new LevelData(-1, -1, 19, -1, partSpriteB, true);
                    cardGroups[index] = new LevelData(-1, -1, 19, -1, partSpriteB, true);
                }

                break;

            case 11:
                cdLayer = new SpriteSheet();
                cdLayer.loadResource("/cd0");
                cdLayer.buildFrames(0, 0);

                currentScreen2 = new SpriteSheet();
                currentScreen2.loadResource("/ui");
                currentScreen2.buildFrames(0, 0);
                cameraTarget = new LevelData(-1, 14, 0, currentScreen2, true);
                cannonSprites = new LevelData(-1, 13, 0, cdLayer, false);
                cannonSprites.setPosition(120, 160);
                break;

            case 12:
                {
                    fireSheet = new SpriteSheet();
                    fireSheet.loadResource("/xfc");
                    fireSheet.buildFrames(0, 0);

                    cursorSprite = new LevelData(-1, -1, 16, -1, fireSheet, true);
                    fireSprites = new LevelData(-1, -1, 16, -1, fireSheet, true);
                    int spriteCount = 0;
                    break;
                }

            case 13:
                gracLayerC = new SpriteSheet();
                gracLayerC.loadResource("/grac" + lastCursorY);
                gracLayerC.selectPalette(compoundState);
                gracLayerB = new SpriteSheet();
                gracLayerB.loadResource("/grac" + counter2);
                gracLayerB.buildFrames(gameTimer, 0);
                break;

            case 14:
                gracLayerA = new SpriteSheet();
                gracLayerA.loadResource("/rac" + lastCursorY);
                // Offsets and useOffsets are set before buildFrames so they are in place when it
                // runs.
                gracLayerA.frameOffsets = new int[]{0, 0, 0, 0, 0};
                gracLayerA.useOffsets = true;
                gracLayerA.buildFrames(compoundState, 0);
                break;

            case 15:
                // gracLayerC is only loaded and given its palette in step 13, never built, and is
                // dropped here.
                if (gracLayerC != null) {
                    gracLayerC.release();
                    gracLayerC.pixelIndices = null;
                    gracLayerC = null;
                }

                playerCar = new LevelData(1, -1, playerCarTypes[lastCursorY], 0, gracLayerA, true);
                alertGroups = new LevelData(1, -1, rivalCarTypes[counter2], 1, gracLayerB, true);
                initSprite(lastCursorY, playerCar);
                // header[18] is the segment count used for wrapping in step 26. The car starts
                // four segments before that point at offset 1023, the last value below the 1024
                // that step 26 wraps on.
                playerCar.segment = header[18] - 4;
                playerCar.offset = 1023;
                playerCar.section = 0;
                // The previous position starts equal to the current one.
                playerCar.prevSegment = playerCar.segment;
                playerCar.prevOffset = playerCar.offset;
                playerCar.prevSection = playerCar.section;
                playerCar.state = 0;
                LevelData.hitIndex = 1;
                playerCar.active = true;
                break;

            case 16:
                // The ball and every actor copy the player car, then stat 9 is halved. For
                // example, 40 becomes 20.
                ball = new LevelData(2, -1, playerCarTypes[lastCursorY], 0, gracLayerA, true);
                ball.copyFrom(playerCar);
                ball.stats[9] >>= 1;
                for (int index = 0; index < baseIndex; index++) {
                    // actors[0] to actors[baseIndex - 1] must already exist; this step does not
                    // create them.
                    actors[index].copyFrom(playerCar);
                    actors[index].stats[9] >>= 1;
                }

                System.gc();
                endTimer = 0;
                break;

            case 17:
                initParticles();
                break;

            case 18:
                try {
                    openDataFile("/hd");
                    byte[] data;
                    Image.createImage(data = readDataBlock(currentCar), 0, data.length);
                    closeDataFile();
                    break;
                } catch (Exception exception) {
                    System.out.println("123123");
                    break;
                }

            case 19:
                hdSprites = new SpriteSheet();
                hdSprites.loadResource("/hdp");
                hdSprites.buildFrames(0, 0);
                goalSprite = new LevelData(-1, -1, 25, -1, hdSprites, true);
                break;

            case 21:
                pinSprites = new SpriteSheet();
                pinSprites.loadResource("/pin");
                pinSprites.buildFrames(0, 100);
                break;

            case 23:
                icon = new LevelData(-1, -1, 22, -1, pinSprites, true);
                new LevelData(-1, -1, 22, 2, pinSprites, true);
                focusSprite = new LevelData(-1, -1, 22, 1, pinSprites, true);
                for (int index = 0; index < baseIndex; index++) {
                    sprites[index] = new LevelData(-1, -1, 22, 6 + index, pinSprites, true);
                }
                break;

            case 24:
                dialog = new LevelData(-1, -1, 22, 11, pinSprites, true);
                break;

            case 25:
                System.gc();
                break;

            case 26:
                {
                    cameraAngle = 0;
                    cameraHeight = 0;
                    posP = playerCar.segment;
                    // Places the camera 600 units behind the car. A negative result borrows one
                    // segment: offset 200 gives -400, then 624 in the previous segment. Segment 0
                    // wraps to header[18] - 1. One borrow is enough because 600 is less than 1024.
                    cameraDepth = playerCar.offset - 600;
                    cameraY = playerCar.lateral;
                    cameraShift = 0;
                    posU = 0;
                    posV = 0;
                    if (cameraDepth < 0) {
                        cameraDepth += 1024;
                        posP--;
                        if (posP < 0) {
                            posP += header[18];
                        }
                    }

                    bgScrollX = 0;
                    groundScrollX = 0;
                    longPressTime = 160;
                    bonusTimer = 0;
                    // mapHeight comes from bonusStart while powerup races remain, otherwise from
                    // normalStart. Step 27 starts the bar from it.
                    mapHeight = powerupRaces > 0 ? bonusStart : normalStart;
                    buttonCount = 0;
                    buttonPage = 0;
                    buttonPressed = false;
                    cameraY = playerCar.lateral;
                    comboTimer = 0;
                    LevelData.resetAll();
                    resetCamera();
                    elapsedMillis = 0L;
                    // A quick start begins with buttonHover 0 instead of 3.
                    buttonHover = quickStart ? 0 : 3;
                    for (int index = 0; index < counters.length; index++) {
                        counters[index] = 0;
                    }

                    flagB = false;
                    cameraY2 = 0;
                    selectedCell = -1;
                    countdownA = 0;
                    cellSize = 0;
                    break;
                }

            case 27:
                bgScrollX = 0;
                groundScrollX = 0;
                LevelData.clearSchedule();
                cellX = 0;
                cellY = 0;
                eventFlags = 0;
                barValue = mapHeight;
                barTarget = barValue;
                dragStart = 0;
                break;

            case 28:
                loadFontData();
                break;

            case 29:
                try {
                    // "/ss" holds a short count followed by count records, each a short, then a
                    // byte, then a byte, read in that order.
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/ss"));
                    short count = stream.readShort();
                    lives = new byte[count];
                    controllerStructs = new byte[count];
                    effectShorts = new short[count];
                    for (int index = 0; index < count; index++) {
                        effectShorts[index] = stream.readShort();
                        controllerStructs[index] = stream.readByte();
                        lives[index] = stream.readByte();
                    }

                    stream.close();
                    break;
                } catch (Exception e) {
                    break;
                }

            case 30:
                bonusIndex = findNthStepEnd(flagSet * 1);
                // stageIndex can reach 12 outside modes 1 and 5, so carIds needs 13 entries there.
                // Sounds 5 and 6 load for every stage.
                loadSound(carIds[stageIndex]);
                loadSound(5);
                loadSound(6);
                break;

            case 31:
                effectIndex = stageIndex;
                break;

            case 32:
                return true;

            default:
                break;
        }

        gcCounter++;
        return false;
    }

    private static void buildLayer(LevelData levelData, int frame) {
        levelData.setFrame(frame);
        short firstStart = LevelData.frameStarts[levelData.sheetIndex][0];
        int slotOffset = LevelData.frameStarts[levelData.sheetIndex][levelData.frame] - firstStart;
        short frameStart = LevelData.frameStarts[levelData.sheetIndex][levelData.frame];
        int partCount = LevelData.frameStarts[levelData.sheetIndex][levelData.frame + 1] - frameStart;
        for (int index = 0; index < partCount; index++) {
            // Masked to 0 to 255 so a negative byte becomes a positive id.
            levelData.frameId = LevelData.frameIds[levelData.sheetIndex][frameStart + index] & 0xff;
            // The badge sprite goes through composeSprites; every other sprite goes through
            // cacheSprite.
            if (levelData == badgeSprite) {
                composeSprites(18 + slotOffset + index, levelData, levelData.frameId, null, 0, 5);
            } else {
                cacheSprite(18 + slotOffset + index, levelData, levelData.frameId);
            }
        }
    }
}
