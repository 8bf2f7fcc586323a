import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * All state lives in static fields shared by the per-frame screen handlers. Each handler runs once
 * per frame for its screen and moves on through setState.
 */
public final class GameCanvas
extends Canvas
implements Runnable {
    static int counter;
    static short[][] glyphRows;
    static int clipLeft;
    static int menuIndex;
    static int gameMode;
    static final int[] directionDeltas;
    static final int[] offsetTable;
    static int stateTimer;
    static int stateStep;
    static int subState;
    static int counter2;
    static int moveCount;
    static int[][] tileMap;
    static SpriteSheet mapSprites;
    static LevelData bombSprites;
    static SpriteSheet cdLayer;
    static LevelData cursorSprite2;
    static SpriteSheet hudSheet;
    static SpriteSheet fxSheet;
    static SpriteSheet effectSprites2;
    static SpriteSheet currentScreen2;
    static SpriteSheet buttonSprites;
    static LevelData cursorSprite3;
    static LevelData cannonSprites;
    static LevelData bumpSprite;
    static LevelData backgroundSprite;
    static Font hudFont;
    static int actorCount;
    static LevelData coinSprites;
    static LevelData bannerSprite;
    static SpriteSheet keyLayer;
    static LevelData focusSprite2;
    static SpriteSheet lgScreen;
    static SpriteSheet[] atlasPool;
    static LevelData[] npcSprites;
    static final int[] hpTable;
    static final int[][] levelTable;
    static final int[][] trackTable;
    static int[][] unitStats;
    static int[][] trackRecords;
    static final int[] speedTable;
    static final int[] accelTable;
    static final int[] brakeTable;
    static final int[][] rewardTable;
    static final int[][] pathTable;
    static final int[] gripTable;
    static final int[] weightTable;
    static final int[] priceTable;
    static final Font labelFont;
    static final int fontLineHeight;
    static final int fontCharWidth;
    static final int[] slotWidth;
    static int[][] aiStats;
    static final int[][] aiLevelMap;
    static final int[] bonusTable;
    static final int[][] rankTable;
    static int raceScore;
    static int raceTime;
    static int lapIndex;
    static int lapTotal;
    static int rankIndex;
    static Image[] frameImages;
    static Image bannerImage;
    static Image backdropImage;
    static LevelData buttonIcons;
    static String playerName;
    static Graphics graphics;
    static LevelData playerCar;
    static int currentScreen;
    static int missCount;
    static byte loadStep;
    static boolean needsRedraw;
    static boolean fastMode;
    static boolean clearSlots;
    static Image splashImage;
    static int[] cooldowns;
    static boolean[] armed;
    static int battleMode;
    static int exitCode;
    static int gcCounter;
    static int endTimer;
    static LevelData[] actors;
    static int resultTimer;
    static boolean resetResultTimer;
    static Image backImage;
    static byte[] byteTableG;
    static byte[] byteTableH;
    static short[] effectShorts;
    static boolean busy;
    static byte[] byteTable;
    static int activeUnit;
    static int menuPage;
    static int endIndex;
    static byte lockedMode;
    static boolean flagG;
    static final String[][] itemDescriptions;
    static int[] intsP;
    static int menuDirection;
    static boolean facing;
    static short fontFace;
    static boolean buttonEnabled;
    static SpriteSheet effectSprites;
    static SpriteSheet effectGroups;
    static int carIndex;
    static int activeRacers;
    static int effectIndex;
    static final int[] carIds;
    static DataInputStream dataStream;
    static short[] sineTable;

    private static void drawMainMenuMain() {
        int i;
        if (needsRedraw) {
            clipLeft = 0;
            if (clearSlots) {
                cooldowns[0] = 0;
            }
            armed[0] = true;
            needsRedraw = false;
            GameCanvas.setClipRect(0, 0, 240, 320);
        }
        GameCanvas.drawScrollingBackground();
        GameCanvas.setClipRect(0, 0, 240, 320);
        // Glyph lines above 53 are skipped.
        for (i = 0; i < 9; ++i) {
            if (44 + clipLeft * 8 + i > 53) continue;
            GameCanvas.drawGlyphLine(graphics, 44 + clipLeft * 8 + i, 120, 37 + i * 15, 99, 3);
        }
        GameCanvas.drawArrows(39, -1);
        // Key 14 reloads sheet 2 before returning to state 12.
        if (GameCanvas.isKeyDown(14)) {
            GameCanvas.loadSpriteSheet(2);
            GameCanvas.setState(12);
        }
    }

    private static void drawItemHelp() {
        int i;
        if (needsRedraw) {
            clipLeft = 0;
            if (clearSlots) {
                cooldowns[0] = 0;
            }
            armed[0] = true;
            needsRedraw = false;
            GameCanvas.setClipRect(0, 0, 240, 320);
        }
        GameCanvas.drawScrollingBackground();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16738539);
        graphics.setFont(GameCanvas.hudFont);
        if (clipLeft == 0) {
            for (i = 0; i <= 10; ++i) {
                if (12 + clipLeft * 8 + i > 22) continue;
                GameCanvas.drawGlyphLine(graphics, 12 + clipLeft * 8 + i, 120, 37 + i * 15, 99, 3);
            }
        } else if (clipLeft == 1) {
            for (i = 0; i <= 10; ++i) {
                if (23 + i > 32) continue;
                GameCanvas.drawGlyphLine(graphics, 23 + i, 120, 39 + i * 15 + 30, 99, 3);
            }
        } else if (clipLeft == 1) {
            for (i = 0; i <= 10 - 1; ++i) {
                if (23 + i > 32) continue;
                GameCanvas.drawGlyphLine(graphics, 23 + i, 120, 37 + i * 15 + 30, 99, 3);
            }
        } else if (clipLeft == 2) {
            for (i = 0; i <= 10; ++i) {
                if (33 + i > 42) continue;
                GameCanvas.drawGlyphLine(graphics, 33 + i, 120, 39 + i * 15 + 30, 99, 3);
            }
        } else {
            // Item pages show two item descriptions each
            int tutorIndex = clipLeft - 3 << 1;
            graphics.setColor(15728640);
            graphics.drawString("\u9053\u5177\u8bf4\u660e\uff1a", 120, 70, 17);
            for (int j = 0; j < itemDescriptions[0].length; ++j) {
                if (j == 0) {
                    graphics.setColor(61440);
                } else {
                    graphics.setColor(16771584);
                }
                GameCanvas.setClipRect(0, 0, 240, 320);
                graphics.drawString(itemDescriptions[tutorIndex][j], 70, 90 + j * 20, 0);
                if (tutorIndex <= itemDescriptions.length) {
                    GameCanvas.setClipRect(0, 0, 240, 320);
                    graphics.drawString(itemDescriptions[tutorIndex + 1][j], 70, 190 + j * 20, 0);
                }
            }
        }
        // The footer frame follows the page, running from frame 12 on page 0 to frame 16 on page
        // 4.
        bombSprites.drawAt(graphics, 120, 285, 12 + clipLeft);
        GameCanvas.drawArrows(39, 7);
        if (GameCanvas.isKeyDown(14)) {
            // Both help sheets are released on exit. The null checks let this run even when they
            // are already gone.
            if (null != mapSprites) {
                mapSprites.release();
                mapSprites = null;
            }
            if (null != bombSprites) {
                bombSprites.release();
                bombSprites = null;
            }
            // missCount holds the screen that opened help (set when menu slot 4 is chosen). Sheet
            // 2 is reloaded only when that screen is 12.
            if (missCount == 12) {
                GameCanvas.loadSpriteSheet(2);
            }
            GameCanvas.enterQueuedState();
        }
        if (GameCanvas.isKeyDown(13) || GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(5)) {
            // Pages cycle 0, 1, 2, 3, 4 and then back to 0.
            clipLeft = clipLeft > 3 ? 0 : ++clipLeft;
        }
    }

    private static void drawSettingsMenu() {
        graphics.setClip(0, 0, 240, 320);
        GameCanvas.drawScrollingBackground();
        GameCanvas.drawPointer(120, 160, 0);
        GameCanvas.drawArrows(39, 5);
        // The slot is saved before pollCycle so that a change can set needsRedraw.
        byte tmpSlot = byteTable[11];
        int res = GameCanvas.pollCycle(11, 2, 3, 4, 5);
        if (tmpSlot != byteTable[11]) {
            needsRedraw = true;
        }
        // The frame is 12 plus the slot.
        coinSprites.drawAt(graphics, 120, 160, 12 + byteTable[11]);
        // A negative pollCycle result confirms, the same as key 13. Slot 0 starts music and slot 1
        // stops it; both then return to state 12.
        if (res < 0 || GameCanvas.isKeyDown(13)) {
            switch (byteTable[11]) {
                case 0: {
                    exitCode = 0;
                    GameCanvas.startMusic(0);
                    GameCanvas.loadSpriteSheet(2);
                    GameCanvas.setState(12);
                    break;
                }
                case 1: {
                    exitCode = 1;
                    GameCanvas.stopMusic();
                    GameCanvas.loadSpriteSheet(2);
                    GameCanvas.setState(12);
                }
            }
        }
        if (GameCanvas.isKeyDown(14)) {
            GameCanvas.loadSpriteSheet(2);
            GameCanvas.setState(12);
        }
    }

    private static void drawResultMenu() {
        if (needsRedraw && cooldowns[1] >= 2) {
            cooldowns[1] = 0;
        }
        GameCanvas.drawScrollingBackground();
        GameCanvas.drawPointer(120, 160, 0);
        GameCanvas.drawArrows(39, 5);
        byte tmpSlot = byteTable[9];
        int res = GameCanvas.pollCycle(9, 2, 4, 3, 5);
        if (tmpSlot != byteTable[9]) {
            needsRedraw = true;
        }
        // The frame runs the other way: 11 minus the slot.
        coinSprites.drawAt(graphics, 120, 160, 11 - byteTable[9]);
        // Without a confirm only the back key acts. On confirm, slot 1 loads sheet 3 and enters
        // state 21, and any other slot returns to state 12.
        if (res >= 0 && !GameCanvas.isKeyDown(13)) {
            if (GameCanvas.isKeyDown(14)) {
                GameCanvas.loadSpriteSheet(2);
                GameCanvas.setState(12);
            }
        } else if (byteTable[9] == 1) {
            GameCanvas.loadSpriteSheet(3);
            GameCanvas.setState(21);
        } else {
            GameCanvas.loadSpriteSheet(2);
            GameCanvas.setState(12);
        }
    }

    private static void moveMainMenuSlot() {
        if (GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(4)) {
            menuDirection = 1;
            // Resetting every offset restarts the slide. Direction 1 starts at 0 so
            // drawMainMenuSlots can step it down to -32; direction -1 starts at -32 and steps back
            // up to 0.
            for (int i = 0; i < intsP.length; ++i) {
                intsP[i] = 0;
            }
            // The main menu slot stays in 0..6 and wraps at both ends, matching the seven rows
            // drawn in drawMainMenuSlots.
            if (byteTable[10] == 6) {
                byteTable[10] = 0;
            } else {
                byte[] slots = byteTable;
                slots[10] = (byte)(slots[10] + 1);
            }
            System.out.println(new StringBuffer().append("s_MenuSlot[MENU_SLOT_MAINMENU]").append(byteTable[10]).toString());
        } else if (GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(3)) {
            menuDirection = -1;
            for (int i = 0; i < intsP.length; ++i) {
                intsP[i] = -32;
            }
            if (byteTable[10] == 0) {
                byteTable[10] = 6;
            } else {
                byte[] slots = byteTable;
                slots[10] = (byte)(slots[10] - 1);
            }
            System.out.println(new StringBuffer().append("s_MenuSlot[MENU_SLOT_MAINMENU]").append(byteTable[10]).toString());
        }
    }

    private static void drawMainMenuSlots() {
        GameCanvas.fillColorRect(0, 0, 0, 240, 320);
        graphics.drawImage(backdropImage, 120, 160, 3);
        bannerSprite.setClipRect(0, 188, 240, 98);
        for (int i = 0; i < 7; ++i) {
            // Slide the slot offsets towards their resting position
            if (menuDirection > 0) {
                // The offsets move 8 pixels per frame and clamp, so a slide between 0 and -32
                // takes four frames in either direction. Moving down runs 0 to -32; moving up runs
                // -32 to 0.
                if (intsP[i] > -32) {
                    intsP[i] = intsP[i] - 8;
                } else {
                    intsP[i] = -32;
                }
            } else if (intsP[i] < 0) {
                intsP[i] = intsP[i] + 8;
            } else {
                intsP[i] = 0;
            }
            // The added 7 keeps the operand non-negative, because Java's % keeps the sign of the
            // left side. With slot 0 and menuDirection not positive, row i=1 gives (1-1+7+0)%7 = 0
            // and is the highlight, drawn at y 240 (208 + 32*1). With menuDirection positive, row
            // i=2 matches instead and is drawn at 272 (208 + 32*2).
            int newSlot = (i - 1 + 7 + byteTable[10]) % 7;
            if (menuDirection > 0) {
                newSlot = (i - 2 + 7 + byteTable[10]) % 7;
            }
            if (byteTable[10] == newSlot) {
                if (menuDirection > 0) {
                    bannerSprite.drawAt(graphics, 96, 272 + intsP[i], 21);
                    bannerSprite.drawAt(graphics, 96, 272 + intsP[i], 14 + byteTable[10]);
                    continue;
                }
                bannerSprite.drawAt(graphics, 96, 240 + intsP[i], 21);
                bannerSprite.drawAt(graphics, 96, 240 + intsP[i], 14 + byteTable[10]);
                continue;
            }
            if (menuDirection > 0) {
            }
            bannerSprite.drawAt(graphics, 72, 208 + intsP[i] + 32 * i, 22);
            bannerSprite.drawAt(graphics, 72, 208 + intsP[i] + 32 * i, 1 + newSlot);
        }
        bannerSprite.clearClipRect();
        GameCanvas.drawArrows(-1, 5);
    }

    private static void handleStoryMenu() {
        if (needsRedraw) {
            GameCanvas.updateMenuInputReset(0);
            needsRedraw = false;
            loadStep = 0;
        }
        GameCanvas.moveMainMenuSlot();
        if (GameCanvas.isKeyDown(13) || GameCanvas.isKeyDown(5)) {
            switch (byteTable[10]) {
                case 0: {
                    backImage = null;
                    gameMode = 1;
                    GameCanvas.computeLevels();
                    // Any failure reading the title block is swallowed, and the menu still goes on
                    // to state 5.
                    try {
                        GameCanvas.openDataFile("/story");
                        byte[] titles = GameCanvas.readDataBlock(0);
                        bannerImage = Image.createImage(titles, 0, titles.length);
                        GameCanvas.closeDataFile();
                    }
                    catch (Exception e) {
                    }
                    GameCanvas.loadSpriteSheet(0);
                    backgroundSprite.setFrame(2);
                    GameCanvas.setState(5);
                    // Only with flagG set does story start also pick unit 1, clear counter2 and
                    // queue the pair (9, 26).
                    if (!flagG) break;
                    activeUnit = 1;
                    counter2 = 0;
                    GameCanvas.queueState(9, 26);
                    break;
                }
                case 1: {
                    backImage = null;
                    if (flagG) {
                        missCount = currentScreen;
                        GameCanvas.setState(53);
                        break;
                    }
                    gameMode = 5;
                    // Mode 5 stays closed while story progress tileMap[1][byteTable[0]] is below
                    // 3. It sets facing, writes 4 into the mode 5 entry and shows state 53.
                    // missCount keeps the screen to return to.
                    if (tileMap[1][byteTable[0]] < 3) {
                        facing = true;
                        tileMap[gameMode][byteTable[23]] = 4;
                        missCount = currentScreen;
                        GameCanvas.setState(53);
                        break;
                    }
                    GameCanvas.computeLevels();
                    try {
                        GameCanvas.openDataFile("/story");
                        byte[] titles = GameCanvas.readDataBlock(1);
                        bannerImage = Image.createImage(titles, 0, titles.length);
                        GameCanvas.closeDataFile();
                    }
                    catch (Exception e) {
                    }
                    GameCanvas.loadSpriteSheet(0);
                    backgroundSprite.setFrame(2);
                    GameCanvas.setState(5);
                    break;
                }
                case 2: {
                    GameCanvas.setState(3);
                    break;
                }
                case 3: {
                    GameCanvas.loadSpriteSheet(0);
                    GameCanvas.loadSoundData(5);
                    GameCanvas.setState(14);
                    break;
                }
                case 4: {
                    GameCanvas.loadSpriteSheet(0);
                    mapSprites = new SpriteSheet();
                    mapSprites.loadResource("/dj");
                    mapSprites.buildFrames(0, 4);
                    // bombSprites is built on mapSprites. drawItemHelp releases both on exit.
                    bombSprites = new LevelData(-1, -1, 21, 0, mapSprites, true);
                    missCount = currentScreen;
                    GameCanvas.setState(15);
                    break;
                }
                case 5: {
                    GameCanvas.loadSpriteSheet(0);
                    GameCanvas.setState(16);
                    break;
                }
                case 6: {
                    GameCanvas.loadSpriteSheet(0);
                    GameCanvas.setState(13);
                }
            }
        }
    }

    private static void drawRaceIntro() {
        GameCanvas.fillColorRect(0, 0, 0, 240, 320);
        GameCanvas.placeElement(cursorSprite2, 120, 160, false);
        GameCanvas.setClipRect(0, 0, 240, 320);
        // The intro ends on key 13 or when its animation finishes. Records are synced before the
        // queued move to 8 and 12.
        if (GameCanvas.isKeyDown(13) || cursorSprite2.finished) {
            GameCanvas.syncRecords(true);
            GameCanvas.queueState(8, 12);
            GameCanvas.stopMusic();
            GameCanvas.advanceState(0);
        }
        GameCanvas.drawArrows(-1, 10);
    }

    private static void handleTrackSelect() {
        if (needsRedraw) {
            needsRedraw = false;
            cooldowns[0] = 0;
        }
        GameCanvas.fillColorRect(0, 0, 0, 240, 320);
        bumpSprite.drawAt(graphics, 120, 160, 43);
        // The cursor sits at y 162 for choice 0 and at 210 for choice 1. The choice is copied into
        // exitCode once the poll returns 2.
        GameCanvas.drawHudSprite(30, cooldowns[0] == 0 ? 162 : 210);
        armed[0] = false;
        int res = GameCanvas.pollRepeatKey(0, 2, 1, 2, true);
        if (res == 2) {
            exitCode = cooldowns[0];
            GameCanvas.setState(11);
            GameCanvas.loadSound(7);
            GameCanvas.startMusic(7, -1);
        }
    }

    private static void updateTitle() {
        GameCanvas.advanceState();
    }

    private static void drawLoading(int bar) {
        GameCanvas.fillColorRect(21406, 0, 0, 240, 320);
        GameCanvas.drawProgressBar(gcCounter, bar);
    }

    private static void drawCarPreview() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(-16755810);
        graphics.fillRect(0, 0, 240, 320);
        int index = 0;
        // Story mode uses images 0..2 and other modes use 3..5. Slot 1 outside story mode shows
        // image 4.
        index = gameMode == 1 ? byteTable[7] : byteTable[7] + 3;
        GameCanvas.drawScrollingBackground();
        buttonIcons.drawAt(graphics, 120, 160, 88);
        graphics.setColor(16711680);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(frameImages[index], 120, 35, 17);
    }

    private static void drawCarSelect() {
        GameCanvas.drawCarPreview();
        GameCanvas.drawSprite(backgroundSprite, 120, 235, 15, 13, -1);
        int curMode = byteTable[7] + (gameMode == 1 ? 0 : 3);
        buttonIcons.drawAt(graphics, 120, 200, 66 + curMode);
        if (buttonEnabled) {
            GameCanvas.placeElement(bumpSprite, 120, 152, false);
            GameCanvas.drawArrows(39, 5);
        }
        graphics.setClip(0, 0, 240, 320);
        GameCanvas.drawGlyphLine(graphics, 391 + (curMode << 1), 120, 216, -1, 17);
        GameCanvas.drawGlyphLine(graphics, 392 + (curMode << 1), 120, 236, -1, 17);
    }

    private static void releaseSprites() {
        for (int i = 0; i < atlasPool.length; ++i) {
            if (atlasPool[i] != null) {
                atlasPool[i].release();
                // pixelIndices is cleared after release so the pixel data is no longer held.
                // npcSprites[i] is dropped together with its atlas.
                atlasPool[i].pixelIndices = null;
                atlasPool[i] = null;
                npcSprites[i] = null;
            }
        }
        // Keep only the images of the selected car
        for (int i = 0; i < frameImages.length; ++i) {
            // If activeRacers is 2, images 2 and 8 are kept and every other image is dropped.
            if (i == activeRacers || i == activeRacers + 6 || frameImages[i] == null) continue;
            frameImages[i] = null;
        }
        buttonEnabled = false;
    }

    private static void handleStageSelect() {
        // The comparison casts gameMode to byte to match lockedMode. It sends endIndex values 1,
        // 2, 4 and 5 to state 53.
        if (endIndex != 0 && endIndex != 3 && endIndex <= 5 && (byte)gameMode == lockedMode) {
            missCount = currentScreen;
            GameCanvas.setState(53);
        }
        byte pre = byteTable[7];
        if (buttonEnabled) {
            // byteTable[7] is held in 0..2 and changes only while buttonEnabled. The bump frame is
            // 4 + slot.
            if (GameCanvas.isKeyDown(4) && byteTable[7] < 2) {
                byte[] slots = byteTable;
                slots[7] = (byte)(slots[7] + 1);
                bumpSprite.setFrame(4 + byteTable[7]);
            } else if (GameCanvas.isKeyDown(3) && byteTable[7] > 0) {
                byte[] slots = byteTable;
                slots[7] = (byte)(slots[7] - 1);
                bumpSprite.setFrame(4 + byteTable[7]);
            }
        }
        if (byteTable[7] != pre) {
            needsRedraw = true;
        }
        if (GameCanvas.isKeyDown(13) || GameCanvas.isKeyDown(5)) {
            System.out.println(new StringBuffer().append("s_curMaxTrack[MODE_STORY][s_MenuSlot[0]] = ").append(tileMap[1][byteTable[0]]).toString());
            // Story mode maps slots 0..2 to tracks 0..2, and mode 5 maps them to 3..5. In mode 5,
            // slot 1 is track 4 and needs tileMap[5][byteTable[23]] >= 4, or state 53 is shown.
            int selMode = gameMode == 5 ? byteTable[7] + 3 : byteTable[7];
            if (selMode <= tileMap[gameMode][byteTable[23]]) {
                if (gameMode == 1) {
                    activeRacers = byteTable[7];
                } else {
                    activeRacers = byteTable[7] + 3;
                }
                if (currentScreen == 54 && buttonEnabled) {
                    GameCanvas.releaseSprites();
                    buttonEnabled = false;
                } else if (buttonEnabled) {
                    GameCanvas.releaseSprites();
                }
                bumpSprite.setFrame(1);
                GameCanvas.setState(26);
                buttonEnabled = true;
            } else {
                missCount = currentScreen;
                GameCanvas.setState(53);
            }
        } else if (GameCanvas.isKeyDown(14) && buttonEnabled) {
            gcCounter = 0;
            needsRedraw = true;
            buttonEnabled = true;
            GameCanvas.resetTeamActors();
            if (currentScreen == 54) {
                GameCanvas.setState(55);
                return;
            }
            if (gameMode == 1) {
                bumpSprite.setFrame(0);
                GameCanvas.setState(5);
            } else if (gameMode == 5) {
                GameCanvas.setState(44);
            }
        }
    }

    private static void resetTeamActors() {
        activeUnit = -1;
        for (int i = 0; i < npcSprites.length; ++i) {
            npcSprites[i].setFrame(0);
        }
    }

    private static void releaseAtlases() {
        if (null != effectSprites) {
            effectSprites.release();
            effectSprites.pixelIndices = null;
            effectSprites = null;
        }
        if (null != effectGroups) {
            effectGroups.release();
            effectGroups.pixelIndices = null;
            effectGroups = null;
        }
        // gc runs once, after both atlases have been released.
        System.gc();
    }

    private static void saveRaceResult() {
        if (resetResultTimer) {
            resultTimer = 0;
        }
        // The unlocked maximum only ever rises. endIndex records a newly reached value.
        if (activeRacers > tileMap[gameMode][byteTable[23]]) {
            tileMap[gameMode][byteTable[23]] = activeRacers;
            endIndex = activeRacers;
        }
        // Each story track 0..3 has one bit in fontFace, at position activeRacers + 1. Track 2
        // sets bit 3 (value 8). menuPage is set only the first time a bit appears.
        if (activeRacers < 4 && byteTable[23] == 0 && gameMode == 1 && battleMode == 1) {
            if ((fontFace & 1 << activeRacers + 1) == 0) {
                menuPage = activeRacers + 1;
            }
            fontFace |= 1 << activeRacers + 1;
        }
        GameCanvas.syncRecords(true);
    }

    private static void drawHudSprite(int x, int y) {
        graphics.setClip(0, 0, 240, 320);
        GameCanvas.placeElement(bumpSprite, x, y, false);
    }

    private static void loadAssets() {
        if (needsRedraw) {
            splashImage = null;
            needsRedraw = false;
            cooldowns[0] = 1;
        }
        GameCanvas.fillColorRect(0, 0, 0, 240, 320);
        GameCanvas.placeElement(focusSprite2, 120, 160, false);
        // Each frame loads one resource while loadStep advances
        switch (loadStep) {
            // Step 0 waits for a key. Key 13 starts music and sets exitCode 0; key 14 sets
            // exitCode 1 and plays no music. Either key starts the loading sequence.
            case 0: {
                graphics.setClip(0, 0, 240, 320);
                if (GameCanvas.isKeyDown(13)) {
                    exitCode = 0;
                    GameCanvas.startMusic(8, 1);
                    loadStep = (byte)(loadStep + 1);
                    focusSprite2.setFrame(1);
                    break;
                }
                if (!GameCanvas.isKeyDown(14)) break;
                exitCode = 1;
                loadStep = (byte)(loadStep + 1);
                focusSprite2.setFrame(1);
                break;
            }
            case 1: {
                GameCanvas.syncRecords(false);
                break;
            }
            case 2: {
                try {
                    dataStream = new DataInputStream("".getClass().getResourceAsStream("/1_conv"));
                    if (sineTable != null) {
                        sineTable = null;
                    }
                    // 2048 shorts are read, 4096 bytes in all. dataStream is left open after this
                    // step and is closed two frames later by step 4.
                    sineTable = new short[2048];
                    for (int i = 0; i < 2048; ++i) {
                        GameCanvas.sineTable[i] = dataStream.readShort();
                    }
                    break;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 4: {
                try {
                    dataStream.close();
                    dataStream = null;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                break;
            }
            case 5: {
                try {
                    DataInputStream ins = new DataInputStream("".getClass().getResourceAsStream("/cti"));
                    // /cti layout: a short row count, then one unsigned length byte per row (& 255
                    // gives 0..255), then every row's shorts in order. Count 2 with lengths 3 and
                    // 1 takes 2 + 2 + 8 = 12 bytes.
                    GameCanvas.counter = ins.readShort();
                    GameCanvas.glyphRows = new short[GameCanvas.counter][];
                    for (int i = 0; i < GameCanvas.counter; ++i) {
                        GameCanvas.glyphRows[i] = new short[ins.readByte() & 255];
                    }
                    for (int i = 0; i < GameCanvas.counter; ++i) {
                        for (int j = 0; j < GameCanvas.glyphRows[i].length; ++j) {
                            GameCanvas.glyphRows[i][j] = ins.readShort();
                        }
                    }
                    ins.close();
                }
                catch (IOException e) {
                }
                break;
            }
            case 6: {
                buttonSprites = new SpriteSheet();
                buttonSprites.loadResource("/ct");
                buttonSprites.buildFrames(0, 60);
                buttonSprites.setFade(-16777216, -1, 1);
                break;
            }
            case 7: {
                try {
                    effectSprites2 = new SpriteSheet();
                    effectSprites2.loadResource("/dl");
                    effectSprites2.buildFrames(0, 0);
                    cannonSprites = new LevelData(0, 0, -1, effectSprites2, true);
                    cannonSprites.setClipRect(8, 0, 224, 320);
                    cannonSprites.setFrame(0);
                }
                catch (Exception e) {
                    // A load failure is kept in playerName as its message, and loading carries on.
                    playerName = e.getMessage();
                }
                break;
            }
            case 8: {
                currentScreen2 = new SpriteSheet();
                currentScreen2.loadResource("/ht");
                currentScreen2.buildFrames(0, 0);
                bumpSprite = new LevelData(0, 17, -1, currentScreen2, true);
                backgroundSprite = new LevelData(0, 17, -1, currentScreen2, true);
                break;
            }
            case 10: {
                keyLayer = new SpriteSheet();
                keyLayer.loadResource("/OP");
                try {
                    keyLayer.buildFrames(0, 0);
                }
                catch (Exception ex) {
                    playerName = ex.getMessage();
                }
                coinSprites = new LevelData(-1, 23, -1, keyLayer, true);
                bannerSprite = new LevelData(-1, 23, 1, keyLayer, true);
                new LevelData(-1, 23, 0, keyLayer, true);
                break;
            }
            case 12: {
                cdLayer = new SpriteSheet();
                cdLayer.loadResource("/kj");
                cdLayer.buildFrames(0, 0);
                cursorSprite2 = new LevelData(-1, 45, 0, cdLayer, true);
            }
        }
        // Every nonzero step up to 13 advances by one per frame, whether or not it has a case.
        // Steps 3, 9, 11 and 13 are idle frames. The count stops at 14, and from then on only the
        // finish check below runs.
        if (loadStep <= 13 && loadStep != 0) {
            loadStep = (byte)(loadStep + 1);
            return;
        }
        // Loading is complete only when the focus animation has finished on frame 1. lgScreen is
        // then released and focusSprite2 dropped.
        if (focusSprite2.finished && focusSprite2.frame == 1) {
            GameCanvas.loadSound(7);
            GameCanvas.startMusic(7, 1);
            GameCanvas.setState(11);
            lgScreen.release();
            lgScreen.pixelIndices = null;
            focusSprite2 = null;
        }
    }

    private static void updateBoot() {
        // Boot takes one frame to clear the screen and one to sync records. After that it waits
        // until busy is false before state -1.
        if (loadStep == 0) {
            GameCanvas.fillColorRect(0, 0, 0, 240, 320);
            loadStep = (byte)(loadStep + 1);
            return;
        }
        if (loadStep == 1) {
            GameCanvas.syncRecords(true);
            loadStep = (byte)(loadStep + 1);
            return;
        }
        if (!busy) {
            GameCanvas.setState(-1);
        }
    }

    private static void updateLoadScreen() {
        if (needsRedraw) {
            // In fastMode endTimer is forced to 0 on every frame, so the endTimer 0 branch runs
            // again each time.
            if (GameCanvas.fastMode) {
                endTimer = 0;
            }
            // Spread the cleanup over several frames
            if (endTimer == 0) {
                GameCanvas.clearCaches();
                System.gc();
                ++endTimer;
            }
            if (endTimer == 1) {
                ++endTimer;
                return;
            }
            if (endTimer == 2) {
                ++endTimer;
                return;
            }
            if (endTimer == 3) {
                ++endTimer;
                return;
            }
            if (endTimer == 4) {
                ++endTimer;
                return;
            }
            endTimer = 0;
            needsRedraw = false;
            gcCounter = 0;
        }
        GameCanvas.drawLoading(32);
        // Once the stage is built, flagG or any mode other than story goes to state 38, and plain
        // story goes to 4. Music is chosen by carIds[carIndex].
        if (GameCanvas.runStage()) {
            gcCounter = 0;
            if (flagG || gameMode != 1) {
                GameCanvas.setState(38);
            } else {
                GameCanvas.setState(4);
            }
            GameCanvas.startMusic(carIds[carIndex], -1);
        }
    }

    private static void loadSoundData() {
        try {
            if (needsRedraw) {
                gcCounter = 0;
                needsRedraw = false;
            }
            GameCanvas.fillColorRect(0, 0, 0, 240, 320);
            GameCanvas.drawLoading(32);
            // gcCounter chooses the work for each frame. 2 loads font data, 3 reads /ss, and 6
            // computes effectIndex and leaves for state 4. Other values only draw the loading bar.
            switch (gcCounter) {
                case 2: {
                    GameCanvas.loadFontData();
                    break;
                }
                case 3: {
                    // /ss layout: a short count, then four bytes per entry, read as a short, a
                    // byte for byteTableH and a byte for byteTableG. A count of 10 takes 2 + 40 =
                    // 42 bytes.
                    DataInputStream ins = new DataInputStream("".getClass().getResourceAsStream("/ss"));
                    short count = ins.readShort();
                    byteTableG = new byte[count];
                    byteTableH = new byte[count];
                    GameCanvas.effectShorts = new short[count];
                    for (int i = 0; i < count; ++i) {
                        GameCanvas.effectShorts[i] = ins.readShort();
                        byteTableH[i] = ins.readByte();
                        byteTableG[i] = ins.readByte();
                    }
                    ins.close();
                    break;
                }
                case 6: {
                    effectIndex = GameCanvas.findNthStepEnd(activeRacers * 1);
                    GameCanvas.setState(4);
                }
            }
            ++gcCounter;
            // playerName holds the step counter as text.
            playerName = new StringBuffer().append("").append(gcCounter).toString();
        }
        catch (IOException e) {
            return;
        }
    }

    private static void drawPromoScreen() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backdropImage, 120, 160, 3);
        graphics.setColor(0xffffff);
        graphics.setFont(GameCanvas.hudFont);
        graphics.drawString("\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", 120, 130, 17);
        graphics.drawString("\u5c3d\u5728\u6e38\u620f\u9891\u9053", 120, 160, 17);
        graphics.drawString("wap.portal.example", 120, 190, 17);
        GameCanvas.drawArrows(6, 5);
        if (GameCanvas.isKeyDown(13)) {
            try {
                ((MIDlet)KART6.instance).platformRequest("http://portal.example");
            }
            catch (Exception exception) {
            }
            // The application is closed whether or not the platform request succeeded.
            KART6.instance.destroyApp(false);
        } else if (GameCanvas.isKeyDown(14)) {
            // The exit is marked before the application is destroyed.
            GameCanvas.markExit();
            KART6.instance.destroyApp(false);
        }
    }

    private static void drawExitConfirm() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.setFont(GameCanvas.hudFont);
        graphics.drawString("\u4f60\u786e\u5b9a\u8981\u8bbf\u95ee\u6e38\u620f", 120, 140, 17);
        graphics.drawString("\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\u5417?", 120, 180, 17);
        GameCanvas.drawArrows(39, 5);
        if (GameCanvas.isKeyDown(13)) {
            try {
                // Music is stopped before the platform request. If the request or close throws,
                // notifyDestroyed ends the MIDlet instead.
                GameCanvas.stopMusic();
                ((MIDlet)KART6.instance).platformRequest("http://portal.example");
                KART6.instance.destroyApp(false);
            }
            catch (Exception arEx) {
                ((MIDlet)KART6.instance).notifyDestroyed();
            }
        } else if (GameCanvas.isKeyDown(14)) {
            GameCanvas.loadSpriteSheet(2);
            GameCanvas.setState(12);
        }
    }

    private static void initPlayerCars() {
        // The player's life comes from hpTable by activeUnit. lifeBegin records that starting
        // value.
        playerCar.life = hpTable[activeUnit];
        playerCar.lifeBegin = playerCar.life;
        // Values of activeRacers above 7 run 3 actors; all others run 5.
        if (activeRacers > 7) {
            actorCount = 3;
        } else {
            actorCount = 5;
        }
        for (int i = 0; i < actorCount; ++i) {
            GameCanvas.actors[i].life = levelTable[activeRacers][i];
            // Odd-indexed actors, 1 and 3, take life from hpTable through aiLevelMap.
            // byteTable[23] 1 halves it (600 gives 300), and 0 takes 100 away (600 gives 500).
            // Other values keep the levelTable life.
            if (i % 2 == 1) {
                if (byteTable[23] == 1) {
                    GameCanvas.actors[i].life = hpTable[aiLevelMap[activeRacers][i]] >> 1;
                } else if (byteTable[23] == 0) {
                    GameCanvas.actors[i].life = hpTable[aiLevelMap[activeRacers][i]] - 100;
                }
            }
            // flagG overrides every actor's life with 400. lifeBegin is copied only after all
            // overrides.
            if (flagG) {
                GameCanvas.actors[i].life = 400;
            }
            GameCanvas.actors[i].lifeBegin = GameCanvas.actors[i].life;
            System.out.println(new StringBuffer().append("s_actorTeammate[i].life_begin  ").append(GameCanvas.actors[i].lifeBegin).toString());
        }
        System.out.println(new StringBuffer().append("s_actorPlayerCar.m_life ").append(playerCar.life).toString());
    }
}
