import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    static int gameState;
    static int menuState;
    static int selectedIndex;
    static int frameCounter;
    static final int[] racerFrames;
    static final int[] shadowFrames;
    static int loadStep;
    static int lastCursorY;
    static SpriteSheet menuSheet;
    static LevelData menuSprite;
    static SpriteSheet cardSprites;
    static SpriteSheet titleSheet;
    static LevelData markerSprite;
    static LevelData cameraTarget;
    static LevelData titleSprite;
    static LevelData bumpSprite;
    static LevelData arrowSprite;
    static LevelData fontBundle;
    static LevelData ball;
    static SpriteSheet effectLayer;
    static LevelData panelSprite;
    static Font hudFont;
    static int actorCount;
    static LevelData goal;
    static LevelData leftButton;
    static LevelData focusSprite;
    static LevelData[] sprites;
    static SpriteSheet uiSheet;
    static SpriteSheet backgroundSheet;
    static SpriteSheet numberSheet;
    static boolean[] keyStates;
    static int[] keyTimers;
    static final int[] offsetX;
    static int[][] exitTable;
    static long frameTicks;
    static Graphics graphics;
    static SpriteSheet playerSprites;
    static SpriteSheet gracLayerB;
    static SpriteSheet gracLayerC;
    static SpriteSheet racerSheet;
    static SpriteSheet shadowSheet;
    static LevelData playerCar;
    static LevelData crashLayer;
    static int currentScreen;
    static boolean needsRedraw;
    static Image loadingImage;
    static int battleMode;
    static boolean battleActive;
    static int scoreCount;
    static int barTarget;
    static int mapHeight;
    static int barValue;
    static Image voiceSamples;
    static byte[][] tileData;
    static Image[][] tileImages;
    static boolean bonusFlag;
    static int gcCounter;
    static int dragX;
    static int cameraHeight;
    static int cameraCurve;
    static int cameraPitch;
    static int cameraSegment;
    static int cameraZ;
    static int cameraX;
    static int cameraLift;
    static int horizonY;
    static int[] header;
    static Image skyImage;
    static Image groundImage;
    static Image[][] sceneryImages;
    static short[] sceneryIds;
    static int[] curveTable;
    static int[] heightTable;
    static byte[] segmentFlags;
    static byte[] sceneryTypes;
    static short[][][] sceneryLayouts;
    static short[][] sceneryOffsets;
    static int[] checkpointIds;
    static int[][] checkpointData;
    static byte[] checkpointFlags;
    static short[][] objectPositions;
    static short[][] objectSizes;
    static short[] objectIds;
    static short[] objectFrames;
    static byte[] objectTypes;
    static int[] segIndex;
    static int[] segX;
    static int[] segZ;
    static int[] segY;
    static int[] segDx;
    static int[] segDz;
    static int[] segDy;
    static int[] segmentScale;
    static int[] edgeLeft;
    static int[] edgeRight;
    static int[] edgeWidth;
    static short[] leftObjects;
    static short[] objectCounts;
    static LevelData[][] segmentSprites;
    static short[] rightObjects;
    static LevelData[][] roadsideSprites;
    static int[] screenX;
    static int[] screenY;
    static int[] screenWidth;
    static int[] laneOffsets;
    static short[] laneStart;
    static short[] laneEnd;
    static int[] rankOrder;
    static int[] rankTimes;
    static int[] rankLaps;
    static LevelData previewSprite;
    static LevelData shadowSprite;
    static LevelData[] actors;
    static int bonusTimer;
    static int buttonPage;
    static boolean paused;
    static int[][] collisionBoxes;
    static SpriteSheet effectSheet;
    static int blinkTimer;
    static final int[][] testCount;
    /**
     * Shake state: unitRank is the total duration, unitKills the time left, unitDeaths and
     * unitWins the x and y factors, unitDraws the strength, and unitLosses the current sign.
     * teamScore and teamKills hold the offset currently applied to graphics.
     */
    static int unitRank;
    static int unitKills;
    static int unitDeaths;
    static int unitWins;
    static int unitLosses;
    static int unitDraws;
    static int teamScore;
    static int teamKills;
    static int fadeTimer;
    static int teamWins;
    static final String[] nameTable;
    static final String[] descTable;
    static int[] posTable;
    static int posX;
    static int posY;
    static int posIndex;
    static String[] posNames;
    static boolean exitPromptShown;
    static boolean exitRequested;
    static int countdownStep;
    static int mapMode;
    static long bigTimer;
    static int activeRacers;
    static short[] sineTable;
    static int paletteOffset;

    /**
     * A value of -1 in either argument loads nothing. Actors are indexed by slot - 8. Index 5 gets
     * racerSlot slot - 2 and is never placed.
     */
    private static void createRacer(int slot, int racerIndex, int style) {
        if (racerIndex != -1 && style != -1) {
            int shadowIndex = style;
            int placement = 0;
            paletteOffset = 0;
            // Styles 0..5 choose a shadow sheet and placement. Any other style uses the style
            // itself as the sheet index, with placement 0.
            switch (shadowIndex) {
                case 0:
                    shadowIndex = 0;
                    placement = 0;
                    break;
                case 1:
                    shadowIndex = 1;
                    placement = 0;
                    break;
                case 2:
                    shadowIndex = 2;
                    placement = 1;
                    break;
                case 3:
                    shadowIndex = 2;
                    placement = 0;
                    break;
                case 4:
                    shadowIndex = 3;
                    placement = 0;
                    break;
                case 5:
                    shadowIndex = 3;
                    placement = 1;
                    break;
                default:
                    break;
            }
            racerSheet = new SpriteSheet();
            racerSheet.load(new StringBuffer().append("/rac").append(racerIndex).toString());
            racerSheet.keepData = true;
            racerSheet.prepare(paletteOffset, 0);
            shadowSheet = new SpriteSheet();
            shadowSheet.load(new StringBuffer().append("/grac").append(shadowIndex).toString());
            shadowSheet.keepData = true;
            shadowSheet.prepare(paletteOffset, 0);
            shadowSprite = new LevelData(2, -1, shadowFrames[shadowIndex], 0, shadowSheet, true);
            actors[slot - 8] = new LevelData(2, -1, racerFrames[racerIndex], 0, racerSheet, true);
            actors[slot - 8].racerSlot = slot;
            actors[slot - 8].carStyle = style;
            actors[slot - 8].motionState = 0;
            if (slot - 8 == 5) {
                actors[slot - 8].racerSlot = slot - 2;
            }
            if (slot - 8 != 5) {
                placeRacer(slot, actors[slot - 8], shadowSprite, 0, placement);
            }
            // The sheets are released only after the actor and shadow have been built and placed.
            // The actor objects themselves stay in place.
            if (actors[slot - 8] != null) {
                actors[slot - 8].sheet.frameData = (int[][]) null;
            }
            if (shadowSprite != null) {
                shadowSprite.sheet.frameData = (int[][]) null;
            }
            if (racerSheet != null) {
                racerSheet.release();
                racerSheet.pixelIndices = null;
                racerSheet = null;
            }
            if (shadowSheet != null) {
                shadowSheet.release();
                shadowSheet.pixelIndices = null;
                shadowSheet = null;
            }
            if (previewSprite != null) {
                previewSprite = null;
            }
            System.gc();
        }
    }

    /**
     * Music stops before its sounds are unloaded.
     */
    private static void releaseLevel() {
        stopMusic();
        for (int i = 1; i <= 4; i++) {
            unloadSound(i);
        }
        unloadSound(5);
        unloadSound(6);
        voiceSamples = null;
        if (null != playerSprites) {
            playerSprites.release();
            playerSprites.pixelIndices = null;
            playerSprites = null;
        }
        if (null != gracLayerB) {
            gracLayerB.release();
            gracLayerB.pixelIndices = null;
            gracLayerB = null;
        }
        if (null != gracLayerC) {
            gracLayerC.release();
            gracLayerC.pixelIndices = null;
            gracLayerC = null;
        }
        if (null != crashLayer) {
            crashLayer.release();
            crashLayer = null;
        }
        if (null != effectLayer) {
            effectLayer.release();
            effectLayer.pixelIndices = null;
            effectLayer = null;
        }
        if (null != panelSprite) {
            panelSprite.release();
            panelSprite = null;
        }
        if (null != markerSprite) {
            markerSprite.release();
            markerSprite = null;
        }
        if (null != cardSprites) {
            cardSprites.release();
            cardSprites.pixelIndices = null;
            cardSprites = null;
        }
        if (null != fontBundle) {
            fontBundle.release();
            fontBundle = null;
        }
        if (null != roadsideSprites) {
            for (int i = 0; i < roadsideSprites.length; i++) {
                for (int j = 0; j < roadsideSprites[i].length; j++) {
                    roadsideSprites[i][j] = null;
                }
                roadsideSprites[i] = null;
            }
            roadsideSprites = (LevelData[][]) null;
        }
        for (int i = 0; i < actorCount; i++) {
            if (actors[i] != null) {
                actors[i].sheet.frameData = (int[][]) null;
            }
        }
        if (null != shadowSheet) {
            shadowSheet.release();
            shadowSheet.pixelIndices = null;
            shadowSheet = null;
        }
        segIndex = null;
        segX = null;
        segZ = null;
        segY = null;
        segDx = null;
        segDz = null;
        segDy = null;
        segmentScale = null;
        edgeLeft = null;
        edgeRight = null;
        edgeWidth = null;
        leftObjects = null;
        objectCounts = null;
        rightObjects = null;
        if (segmentSprites != null) {
            for (int i = 0; i < segmentSprites.length; i++) {
                segmentSprites[i] = null;
            }
            segmentSprites = (LevelData[][]) null;
        }
        screenX = null;
        screenY = null;
        screenWidth = null;
        skyImage = null;
        groundImage = null;
        curveTable = null;
        heightTable = null;
        segmentFlags = null;
        laneOffsets = null;
        laneStart = null;
        laneEnd = null;
        sceneryIds = null;
        if (objectPositions != null) {
            for (int i = 0; i < objectPositions.length; i++) {
                objectPositions[i] = null;
            }
            objectPositions = (short[][]) null;
        }
        if (objectSizes != null) {
            for (int i = 0; i < objectSizes.length; i++) {
                objectSizes[i] = null;
            }
            objectSizes = (short[][]) null;
        }
        objectIds = null;
        objectFrames = null;
        objectTypes = null;
        if (sceneryImages != null) {
            for (int i = 0; i < sceneryImages.length; i++) {
                if (sceneryImages[i] != null) {
                    for (int j = 0; j < sceneryImages[i].length; j++) {
                        sceneryImages[i][j] = null;
                    }
                }
                sceneryImages[i] = null;
            }
            sceneryImages = (Image[][]) null;
        }
        sceneryTypes = null;
        sceneryOffsets = (short[][]) null;
        if (sceneryLayouts != null) {
            for (int i = 0; i < sceneryLayouts.length; i++) {
                if (sceneryLayouts[i] != null) {
                    for (int j = 0; j < sceneryLayouts[i].length; j++) {
                        sceneryLayouts[i][j] = null;
                    }
                    sceneryLayouts[i] = (short[][]) null;
                }
            }
            sceneryLayouts = (short[][][]) null;
        }
        rankOrder = null;
        rankTimes = null;
        rankLaps = null;
        if (null != playerCar) {
            playerCar.release();
            playerCar = null;
        }
        if (previewSprite != null) {
            previewSprite.release();
            previewSprite = null;
        }
        if (LevelData.attackTable != null) {
            for (int i = 0; i < LevelData.attackTable.length; i++) {
                LevelData.attackTable[i] = null;
            }
            LevelData.attackTable = (int[][]) null;
        }
        if (tileData != null) {
            for (int i = 0; i < tileData.length; i++) {
                tileData[i] = null;
            }
            tileData = (byte[][]) null;
        }
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = (Image[][]) null;
        }
        if (collisionBoxes != null) {
            for (int i = 0; i < collisionBoxes.length; i++) {
                collisionBoxes[i] = null;
            }
            collisionBoxes = (int[][]) null;
        }
        checkpointIds = null;
        checkpointFlags = null;
        checkpointData = (int[][]) null;
        if (null != backgroundSheet) {
            backgroundSheet.release();
            backgroundSheet.pixelIndices = null;
            backgroundSheet = null;
        }
        loadingImage = null;
        // Clears held keys and their timers so no input carries into the next screen.
        for (int i = 0; i < keyStates.length; i++) {
            keyStates[i] = false;
            keyTimers[i] = 0;
        }
        // Resets the focus and all five slot entries to -1.
        LevelData.focusIndex = -1;
        for (int i = 1; i <= 5; i++) {
            LevelData.slotOrder[i - 1] = -1;
        }
        if (null != numberSheet) {
            numberSheet.release();
            numberSheet.pixelIndices = null;
            numberSheet = null;
        }
        if (null != uiSheet) {
            uiSheet.release();
            uiSheet.pixelIndices = null;
            uiSheet = null;
        }
        if (null != effectSheet) {
            effectSheet.release();
            effectSheet = null;
        }
        System.gc();
    }

    /**
     * A new shake replaces the current one only when no shake is running or its last argument is
     * at least as large as the current strength.
     */
    static void startShake(int oxy, int oxz, int oyz, int time) {
        if (unitKills <= 0 || unitDraws <= time) {
            unitRank = oxy;
            unitDeaths = oxz;
            unitWins = oyz;
            unitDraws = time;
            unitLosses = 1;
            unitKills = oxy;
        }
    }

    /**
     * Advances the screen shake by interval. The shake is frozen while bonusFlag or paused is set.
     * unitRank is never zero here, because startShake sets unitRank and unitKills from the same
     * value and this runs only while unitKills is positive.
     */
    private static void updateShake(int interval) {
        if (bonusFlag) {
            return;
        }
        if (paused) {
            return;
        }
        if (unitKills > 0) {
            // 震动幅度随剩余时间衰减，每帧反向
            int value = (unitKills * unitDraws << 12) / unitRank;
            int x = (unitDeaths * value >> 12) * unitLosses;
            int y = (unitWins * value >> 12) * unitLosses;
            panTo(x, y);
            // The sign flips every call, so the view jitters to alternate sides instead of
            // drifting.
            unitLosses = -unitLosses;
            unitKills -= interval;
            // Once the time runs out, the view returns to the origin so no offset is left behind.
            if (unitKills <= 0) {
                panTo(0, 0);
            }
        }
    }

    /**
     * translate is relative, so only the change from the stored offset is applied. The stored
     * values let later calls undo it.
     */
    private static void panTo(int x, int y) {
        graphics.translate(x - teamScore, y - teamKills);
        teamScore = x;
        teamKills = y;
        // Clip height shrinks by the vertical offset, so the car and panel never draw past the
        // bottom of the 320-pixel screen.
        playerCar.setClipRect(0, 0, 240, 320 - graphics.getTranslateY());
        panelSprite.setClipRect(0, 0, 240, 320 - graphics.getTranslateY());
    }

    private static void resetViewClip() {
        setViewClip(0, 0, 240, 320);
    }

    /**
     * Subtracting the shake offset keeps clip rectangles in screen coordinates whatever
     * translation is active.
     */
    private static void setViewClip(int x, int y, int w, int h) {
        graphics.setClip(x - teamScore, y - teamKills, w, h);
    }

    private static void addViewClip(int x, int y, int w, int h) {
        graphics.clipRect(x - teamScore, y - teamKills, w, h);
    }

    private static void drawOverlays() {
        // The HUD is drawn without shake. The offset is applied again on the next updateShake
        // call.
        panTo(0, 0);
        setViewClip(0, 0, 240, 320);
        if (needsRedraw) {
            fadeTimer = 6;
            mapHeight = barTarget;
            barValue = mapHeight;
            needsRedraw = false;
        }
        if (buttonPage == 1 || buttonPage == 2 || mapMode == 1) {
            fadeTimer = 6;
        }
        // 整个操作面板
        drawBottomBar();
        graphics.setClip(0, 0, 240, 320);
        for (int index = 0; index < actorCount; index++) {
            if (actors[index].life <= 0) {
                placeElement(sprites[index], 120, 160, false);
            }
            if (sprites[index].finished && actors[index].active) {
                actors[index].active = false;
            }
        }
        if (!exitPromptShown && playerCar.section > 0 && playerCar.section < 4 && battleMode == -1) {
            leftButton.drawAt(graphics, 40, offsetX[activeRacers], 20 + playerCar.section - 1);
        }
        if (currentScreen == 35 || currentScreen == 49) {
            leftButton.drawAt(graphics, 182, 258, 8 - bonusTimer);
        }
        // 时间数字
        drawClockHud();
        if (currentScreen == 35 || currentScreen == 49) {
            leftButton.drawParts(graphics, 177, 288, 0, 0);
            drawNumber(leftButton, 194, 300, 11, scoreCount, 39);
        }
        if (!exitPromptShown) {
            drawBanner();
        }
        if (battleActive && blinkTimer <= 0) {
            if (battleMode == 1) {}
            placeElement(cameraTarget, 120, 160, false);
        }
        if (battleMode == -1) {
            drawNotices();// 道中消息
        }
        int speed = scaleForScreen(playerCar.velocity);
        // testCount[lastCursorY][3] must not be zero. teamWins counts frames and wraps once it
        // passes a delay that grows with speed.
        int delay = speed * 16 / testCount[lastCursorY][3];
        teamWins++;
        if (teamWins > delay) {
            teamWins = 0;
        }
        if (currentScreen == 35 && !battleActive) {
            leftButton.drawAt(graphics, -4, 320, 63);
            if (exitPromptShown) {
                bumpSprite.drawAt(graphics, 224, 311, 10);
                // Key 14 confirms the exit prompt. The state change is queued before the reset,
                // and a collection follows.
                if (isKeyDown(14)) {
                    exitRequested = true;
                    queueState(8, 12);
                    gcCounter = 0;
                    resetState();
                    System.gc();
                }
            }
        }
        if (countdownStep >= 1 && countdownStep <= 3) {
            focusSprite.drawAt(graphics, 120, 160, 171 + countdownStep);
        } else if (countdownStep >= 4) {
            placeElement(ball, 120, 160, false);
        }
        // fadeTimer is forced to 6 only for the duration of this call.
        fadeTimer = 0;
    }

    private static void drawSlotMarker(int wrf, int days, boolean current) {
        int bw;
        int bh;
        int xOffset;
        if (current) {
            bw = -14;
            bh = 14;
            // Markers sit 38 pixels apart. The current marker and markers past it get an extra
            // 44-pixel gap. Day 2 gives 44 + 38 = 82.
            xOffset = 44 + (days - 1) * 38;
            leftButton.drawAt(graphics, -16 + xOffset, 22, 109);
        } else {
            bw = -9;
            bh = 9;
            if (days > 6 - bonusTimer) {
                xOffset = 44 + (days - 1) * 38;
                leftButton.drawAt(graphics, -16 + xOffset, 22, 110);
            } else {
                xOffset = days * 38;
                leftButton.drawAt(graphics, -16 + xOffset, 22, 110);
            }
        }
        goal.drawAt(graphics, 55 + xOffset, 0, wrf);
        // 底下日期白数
        leftButton.drawAt(graphics, -16 + xOffset + bw, 22 + bh, 9 + days - 1);
    }

    private static void drawBottomBar() {
        leftButton.drawAt(graphics, 120, 160, 179);
        if (currentScreen == 35 || currentScreen == 49) {
            drawSlotMarker(13, 6 - bonusTimer, true);
            // Reads LevelData.attackTable, which releaseLevel clears. This must not run between
            // releaseLevel and the next load.
            for (int i = 0; i < exitTable[activeRacers].length; i++) {
                drawSlotMarker(13 + exitTable[activeRacers][i], 6 - LevelData.attackTable[i][2], false);
            }
        }
        // 车速圆点
        int speed;
        int index;
        // velocity >> 12 is the integer speed. Speeds 0..40 map to dots 0..10 (speed / 4). Speeds
        // up to 65, including any negative speed, use dot 11, and anything faster uses dot 12.
        if ((speed = playerCar.velocity >> 12) <= 40 && speed >= 0) {
            index = speed >> 2;
        } else if (speed <= 65) {
            index = 11;
        } else {
            index = 12;
        }
        leftButton.drawAt(graphics, 37, 300, 114 + index);
    }

    private static void drawClockHud() {
        if (playerCar.section > 1 && playerCar.segment < 5) {
            if (frameTicks % 3L == 0L) {
                return;
            }
        } else {
            // The clock is drawn only when the car is not in a section above 1 with a segment
            // below 5.
            drawClock((int) bigTimer, leftButton, 64, 112, 82, 264, 11, 9, 3);
        }
    }

    /**
     * bjm is in milliseconds and is drawn right to left as minutes:seconds:milliseconds. For
     * example, 83456 gives 1, 23 and 456.
     */
    private static void drawClock(int bjm, LevelData clockSprites, int digitBase, int separatorFrame, int xr, int yr,
            int numWidth, int jgWidth, int mhWidth) {
        // 以 分:秒:毫秒 的形式从右向左绘制
        int ms = bjm % 1000;
        int sec = bjm / 1000 % 60;
        int min = bjm / 1000 / 60;
        // Pads milliseconds to three digits and seconds and minutes to two by drawing explicit
        // zeros in front.
        if (ms < 100) {
            drawNumberAligned(clockSprites, xr - (numWidth << 1), yr, numWidth, 0, digitBase, 1);
            if (ms < 10) {
                drawNumberAligned(clockSprites, xr - numWidth, yr, numWidth, 0, digitBase, 1);
            }
        }
        drawNumberAligned(clockSprites, xr, yr, numWidth, ms, digitBase, 1);
        clockSprites.drawAt(graphics, xr - (numWidth << 1) - jgWidth, yr, separatorFrame);
        if (sec < 10) {
            drawNumberAligned(clockSprites, xr - (numWidth << 2) - 8, yr, numWidth, 0, digitBase, 1);
        }
        drawNumberAligned(clockSprites, xr - 3 * numWidth - 8, yr, numWidth, sec, digitBase, 1);
        clockSprites.drawAt(graphics, xr - 5 * numWidth - mhWidth, yr, separatorFrame);
        if (min < 10) {
            drawNumberAligned(clockSprites, xr - 7 * numWidth, yr, numWidth, 0, digitBase, 1);
        }
        drawNumberAligned(clockSprites, xr - 6 * numWidth, yr, numWidth, min, digitBase, 1);
    }

    /**
     * Rows sit 20 pixels apart from y = 180, clipped to the band from 104 to 264. posTable holds
     * each row's age. Ages 1..59 are drawn and counted up, so a notice lasts 59 frames, and any
     * other value frees the row.
     */
    private static void drawNotices() {
        graphics.setClip(0, 104, 240, 160);
        for (int i = 0; i < posTable.length; i++) {
            int yPos = 180;
            if (posTable[i] < 60 && posTable[i] > 0) {
                // Heavy-hit notices from case 4 of setPosText contain this character and are drawn
                // in red.
                int color = posNames[i].indexOf("创") != -1 ? 0xff0000 : 0x4f00b9;
                drawOutlinedText(color, 0xffffff, posNames[i], 120, yPos + i * 20, Graphics.HCENTER | Graphics.TOP);
                posTable[i]++;
            } else {
                posTable[i] = 0;
            }
        }
    }

    /**
     * Uses the first free row. When every row is busy, the last row is overwritten. Text equal to
     * the row above is written but not activated, so the same notice never shows twice in a row.
     */
    static void queueText(int index) {
        for (int i = 0; i < posTable.length; i++) {
            if (posTable[i] != 0) {
                if (i == posTable.length - 1) {
                    posTable[i] = 1;
                    setPosText(index, i);
                    break;
                }
                continue;
            }
            setPosText(index, i);
            if (i > 0) {
                if (posNames[i].equals(posNames[i - 1])) {
                    break;
                }
            }
            posTable[i] = 1;
            break;
        }
    }

    /**
     * Reads posX, posY and posIndex, so the caller must set them before queueText. A posY of 15
     * marks an attack on everyone.
     */
    private static void setPosText(int index, int i) {
        switch (index) {
        case 0:
            posNames[i] = nameTable[exitTable[activeRacers][posY]] + "到达终点";
            return;
        case 1:
            if (posY == 15) {
                String attName = descTable[posIndex];
                posNames[i] = "你用" + attName + "攻击了全体";
                return;
            } else {
                String attName = descTable[posIndex];
                attName.equals("必杀技");
                if (actors[exitTable[activeRacers][posY] - 1].guardTime <= 0) {
                    posNames[i] = nameTable[exitTable[activeRacers][posY]] + "被你的" + descTable[posIndex] + "击中了";
                } else {
                    posNames[i] = nameTable[exitTable[activeRacers][posY]] + "防御了你的攻击";
                }
            }
            return;
        case 2:
            if (playerCar.guardTime <= 0) {
                posNames[i] = "你被" + nameTable[exitTable[activeRacers][posY]] + "的" + descTable[posIndex] + "击中了";
            } else {
                posNames[i] = "你防御了" + nameTable[exitTable[activeRacers][posY]] + "的攻击";
            }
            return;
        case 3:
            posNames[i] = nameTable[exitTable[activeRacers][posY]] + "到达终点";
            return;
        case 4:
            if (actors[posY].life <= 0) {
                posTable[i] = 0;
                break;
            }
            posNames[i] = nameTable[exitTable[activeRacers][posY]] + "被" + nameTable[exitTable[activeRacers][posX]]
                    + "造成重创!";
            break;
        default:
            break;
        }
    }

    /**
     * Draws the text at four one-pixel offsets in the outline colour, then the fill on top.
     */
    private static void drawOutlinedText(int fillColor, int outlineColor, String str, int x, int y, int anchor) {
        graphics.setFont(hudFont);
        graphics.setColor(outlineColor);
        graphics.drawString(str, x - 1, y, anchor);
        graphics.drawString(str, x + 1, y, anchor);
        graphics.drawString(str, x, y - 1, anchor);
        graphics.drawString(str, x, y + 1, anchor);
        graphics.setColor(fillColor);
        graphics.drawString(str, x, y, anchor);
    }

    /**
     * Projects the eight track segments ahead of the camera. Fills index 0..8 of segX, segZ, segY,
     * screenX, screenY, screenWidth and segmentScale, so those arrays need at least nine entries.
     * Entry i holds the near edge of segment i, and entry 8 holds the far edge of the last one.
     */
    private static void projectSegments() {
        // 将前方8个地图线段投影到屏幕，得出各段中点、纵坐标与宽度
        int stepZ = 0;
        int segL = header[8] << 1;// 宽度
        int endX = 0;
        int endZ = 0;
        int endY = 0;
        int segmentIndex = cameraSegment;
        int curve = cameraCurve;
        int slope = heightTable[segmentIndex] - cameraPitch;
        int posXw = -cameraX;
        int posZw = -cameraZ;
        int baseY = -cameraHeight;
        // Because '-' binds tighter than '&', this reads sineTable[(512 - angle) & 0x7ff]. With a
        // 2048-step table, 512 is a quarter turn, so this is the cosine of the pitch difference.
        // The result is 12-bit fixed point, with 4096 meaning 1.0.
        int offY = playerCar.elevation * sineTable[512 - (heightTable[playerCar.segment] - cameraPitch) & 0x7ff] >> 12;
        if (playerCar.segment != cameraSegment) {
            // A camera on a different segment from the car adds a further cosine term scaled by
            // 1024 before the >>12, which is a quarter of the table value.
            offY += sineTable[512 - (heightTable[cameraSegment] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        int posYw = baseY - (offY + cameraLift);
        int i;
        for (i = 0; i < 8; i++) {
            leftObjects[i] = 0;
            rightObjects[i] = 0;
            objectCounts[i] = 0;
            int stepX = -sineTable[512 - curve & 0x7ff];
            stepZ = sineTable[slope & 0x7ff] * sineTable[slope & 0x7ff] >> 12;
            short stepY = sineTable[512 - slope & 0x7ff];
            segIndex[i] = segmentIndex;
            segX[i] = posXw;
            segZ[i] = posZw;
            segY[i] = posYw;
            segDx[i] = stepX;
            segDz[i] = stepZ;
            segDy[i] = stepY;
            int startX = posXw - header[8];
            int startZ = posZw;
            int startY = posYw;
            // Each segment advances the world position by a quarter of the unit step.
            posXw += stepX >> 2;
            posZw += stepZ >> 2;
            posYw += stepY >> 2;
            endX = posXw - header[8];
            endZ = posZw;
            endY = posYw;
            screenWidth[i] = 0;
            segmentScale[i] = 0;
            // 距离小于500时不可见
            if (endZ >= 500) {
                if (startZ < 500) {
                    // 将起点裁剪到可见距离处
                    startX = (endX - startX) * (500 - startZ) / (endZ - startZ) + startX;
                    startY = (endY - startY) * (500 - startZ) / (endZ - startZ) + startY;
                    startZ = 500;
                }
                // Perspective scale is dragX / z in 12-bit fixed point. Screen x is then centred
                // on 120, the middle of the 240-pixel width.
                int scale = (dragX << 12) / startZ;
                int scrY = horizonY - (startY * scale >> 12);
                int scrX = 120 + (startX * scale >> 12);
                int width;
                // Widths below 22 are widened to 22 and shifted left by half the gain, so the
                // segment stays centred. A width of 10 moves scrX by (10 - 22) >> 1 = -6.
                if ((width = segL * scale >> 12) < 22) {
                    scrX += width - 22 >> 1;
                    width = 22;
                } else if (width > 600) {
                    int excess = width - 600;
                    scrX += (excess >> 1) + excess * cameraX / (header[8] << 1);
                    width = 600;
                }
                screenX[i] = scrX;
                screenY[i] = scrY;
                screenWidth[i] = width;
                segmentScale[i] = scale;
            }
            segmentIndex++;
            // The segment index wraps at header[18], so the projection runs across the end of the
            // track without a break.
            if (segmentIndex >= header[18]) {
                segmentIndex = 0;
            }
            curve += curveTable[segmentIndex];
            slope = heightTable[segmentIndex] - cameraPitch;
        }
        screenWidth[i] = 0;
        segmentScale[i] = 0;
        // 最后一段的终点
        if (endZ >= 500 && stepZ > 0) {
            int scale = (dragX << 12) / endZ;
            int scrY = horizonY - (endY * scale >> 12);
            int scrX = 120 + (endX * scale >> 12);
            int width = segL * scale >> 12;
            segX[i] = posXw;
            segZ[i] = posZw;
            segY[i] = posYw;
            if (width < 22) {
                scrX += width - 22 >> 1;
                width = 22;
            }
            screenX[i] = scrX;
            screenY[i] = scrY;
            screenWidth[i] = width;
            segmentScale[i] = scale;
        }
    }
}
