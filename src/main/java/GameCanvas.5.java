import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {

	static int counter;
	static int clipLeft;
	static int cursorIndex;
	static int gameMode;
	static final int[] frameDelays2;
	static final int[] colorTable;
	static int lives;
	static int cursorIndex2;
	static int lastCursorY;
	static int counter2;
	static int animFrame;
	static int[][] tileMap;
	static LevelData bombSprites;
	static SpriteSheet bgLayer;
	static LevelData cursorSprite2;
	static SpriteSheet cdLayer;
	static SpriteSheet effectSprites2;
	static SpriteSheet cursorSprites;
	static LevelData cameraTarget;
	static LevelData bumpSprite;
	static LevelData interfaceSprite;
	static LevelData backgroundSprite;
	static int actorCount;
	static LevelData pauseSprite;
	static LevelData[] actorList;
	static SpriteSheet armorSprites;
	static LevelData dialog;
	static LevelData icon;
	static LevelData focusSprite;
	static LevelData[] sprites;
	static LevelData markerSprite;
	static LevelData arrowSprite;
	static LevelData confirm;
	static SpriteSheet buildingSprites;
	static SpriteSheet hintLayer;
	static LevelData coinSprite;
	static LevelData efaSpriteB;
	static LevelData beaconSprites;
	static LevelData efaSpriteD;
	static LevelData[] efaSprites;
	static LevelData[] cardGroups;
	static SpriteSheet cardSprites;
	static LevelData coinSprites;
	static LevelData bannerSprite;
	static SpriteSheet keyLayer;
	static LevelData focusSprite2;
	static SpriteSheet lgScreen;
	static SpriteSheet[] atlasPool;
	static LevelData[] npcSprites;
	static boolean[] flagArray;
	static boolean paused;
	static int confirmIndex;
	static int[][] sceneTable;
	static final int[] hpTable;
	static final int[][] levelTable;
	static int[] progress;
	static final int[][] baseLevels;
	static int[][] currentStats;
	static int[][] unitStats;
	static final int[] costTable;
	static final int[] distances;
	static final int[][] animFrames;
	static final int[][] frameTable;
	static final int[] offsetX;
	static final int[] offsetY;
	static final Font labelFont;
	static final int fontLineHeight;
	static final int fontCharWidth;
	static final int[] directionDeltas;
	static int[][] exitTable;
	static final int[] rewardTable;
	static final int[][] dropTable;
	static int menuIndex;
	static int gameTimer;
	static int bonusCount;
	static int moveCount;
	static int coins;
	static int reloadDelay;
	static Image backdropImage;
	static LevelData buttonIcons;
	static LevelData vsSprite;
	static LevelData dialogFooters;
	static int[] colorBuffer;
	static Graphics graphics;
	static long[] stateTimes;
	static int elapsedMillis;
	static int resumeStage;
	static int resumeEntry;
	static int state;
	static int returnState;
	static int savedState;
	static byte loadPhase;
	static boolean stateEntered;
	static boolean interrupted;
	static int frameStep;
	static int[] layerOffsets;
	static boolean[] layerDirty;
	static int battleResult;
	static int money;
	static int stageScore;
	static boolean cacheRequested;
	static Image statusCache;
	static boolean cacheDrawn;
	static int loadCounter;
	static int hitsTaken;
	static int eventMode;
	static Image overlayImage;
	static byte[] menuCursors;
	static boolean resourcesLoaded;
	static boolean confirmChoice;
	static int resumeState;
	static int storyTextId;
	static long storyTimer;
	static boolean yesSelected;
	static int menuIndex2;
	static int activeUnit;
	static int menuPage;
	static int endIndex;
	static int[] gradient;
	static int endingStage;
	static boolean flagG;
	static boolean exitRequest;
	static int countC;
	static int mapMode;
	static long bigTimer;
	static boolean facing;
	static int gcDone;
	static byte fontSize;
	static short fontFace;
	static int activeRacers;
	static byte[][] dataChunks;

	// Per-frame dispatch on the current state.
	private static void updateState() {
		if (interrupted) {
			// After an interruption a fixed step is used instead of the measured gap.
			frameStep = 273;
		} else {
			// Elapsed time becomes seconds with 12 fractional bits: 50 ms gives (50 << 12) / 1000
			// = 204.
			frameStep = (elapsedMillis << 12) / 1000;
		}
		// Gameplay states (35..39) can be paused unless an event or the map mode blocks it.
		if (state >= 35 && state < 40 && eventMode != 1 && mapMode != 1) {
			int unused = 0;
			if (interrupted || isKeyPressed(13)) {
				stateEntered = true;
				releaseInput();
				// savedState records which gameplay state the pause menu returns to.
				savedState = state;
				setState(28);
				resetInput();
			}
		}
		if (state != -1) {
			// state indexes stateTimes and colorBuffer, so it must stay within their length.
			stateTimes[state] += (long) elapsedMillis;
			if (stateEntered) {}
			colorBuffer[state] = 16777215;
			graphics.setColor(colorBuffer[state]);
		}
		switch (state) {
			case 0:
				updateLogo();
				return;
			case 1:
				// Loading is spread over two frames: the first prepares and loads common data, the
				// next loads chunk 8 and moves to the title.
				if (!resourcesLoaded) {
					prepareLoading();
					loadCommonData();
					resourcesLoaded = true;
					return;
				}
				loadDataChunk(8);
				setState(2);
				loadPhase = 0;
				return;
			case 2:
				updateTitle();
				return;
			case 3:
				updateMainMenu();
				return;
			case 4:
				updateHelp();
				return;
			case 5:
				updateMap();
				return;
			case 6:
				updateSettings();
				return;
			case 8:
				if (exitRequest) {
					flagG = false;
					if (gcDone == 0) {
						gcDone = 1;
					}
					saveGame(true);
				}
				// stateEntered makes the free and gc run once on entry; later frames only draw and
				// poll isLoadFinished.
				if (stateEntered) {
					freeResources();
					System.gc();
					loadCounter = 0;
					stateEntered = false;
				}
				fillArea(0, 0, 0, 240, 320);
				drawFooter(32);
				if (isLoadFinished()) {
					resetInput();
					savedState = 12;
					bannerSprite.setAnimation(1);
					startLoading();
					startTrack(0);
					return;
				}
				break;
			case 9:
				cursorIndex = 40;
				freeResources();
				startLoading();
				return;
			case 10:
				updateRanking();
				return;
			case 11:
				updateAbout();
				return;
			case 12:
				fillArea(0, 0, 0, 240, 320);
				graphics.drawImage(backdropImage, 120, 160, 3);
				graphics.drawImage(overlayImage, 0, 0, 0);
				if (bannerSprite.finished) {
					drawTitleMenu();
					handleTitleMenu();
				} else {
					drawAnimated(bannerSprite, 120, 160, true);
				}
				// The title screen repaints the full area every frame except while the banner is
				// on animation 1.
				if (bannerSprite.animation != 1) {
					flushRegion(0, 0, 240, 320);
					return;
				}
				break;
			case 13:
				updateGallery();
				return;
			case 14:
				updateInstructions();
				return;
			case 15:
				updateCredits();
				return;
			case 16:
				updateQuitPrompt();
				return;
			case 17:
				return;
			case 21:
				updateEvent();
				return;
			case 23:
				return;
			case 25:
				updateEquipment();
				return;
			case 26:
				updateShop();
				return;
			case 27:
				drawFooter(32);
				if (isFadeDone()) {
					setState(47);
					return;
				}
				break;
			case 28:
				updatePauseMenu();
				return;
			case 29:
				updateExitConfirm();
				return;
			case 33:
				drawInventory();
				drawFooter(28);
				return;
			case 34:
			case 54:
				drawTeam();
				updateTeam();
				return;
			case 35:
				updateGameplay();
				return;
			case 36:
				return;
			case 37:
				{
					// Render the status bar once into its cached image.
					Graphics previous = graphics;
					graphics.setColor(16777215);
					graphics.setClip(0, 0, 240, 320);
					paintRegion(0, 0, 240, 320);
					graphics = statusCache.getGraphics();
					// The cache image sits bottom-centred on the 240x320 screen, so drawing is
					// shifted to make screen coordinates land inside it; with a 200x40 image this
					// is translate(-20, -280).
					graphics.translate(-(120 - (statusCache.getWidth() >> 1)), -(320 - statusCache.getHeight()));
					drawStatusBar();
					// This undoes the shift before the screen Graphics is put back; every draw
					// helper uses the static graphics, so leaving it redirected would send later
					// frames into the cache.
					graphics.translate(120 - (statusCache.getWidth() >> 1), 320 - statusCache.getHeight());
					graphics = previous;
					cacheDrawn = false;
					cacheRequested = false;
					setState(35);
					return;
				}
			case 38:
				updateVictory();
				return;
			case 39:
				updateDefeat();
				return;
			case 41:
				updateStageMenu();
				drawStageMenu();
				return;
			case 42:
				updateUpgradeMenu();
				drawUpgradeMenu();
				return;
			case 44:
			case 55:
				updateUnitSelect();
				drawUnitSelect();
				return;
			case 45:
				updateOptionMenu();
				drawOptionMenu();
				return;
			case 47:
				updateResult();
				return;
			case 48:
				drawStatusBar();
				drawPlayfield();
				drawDimOverlay();
				layerOffsets[0] = 0;
				layerDirty[0] = true;
				drawEffect(1638, 1, 2, 4);
				graphics.setClip(0, 0, 240, 320);
				drawAnimated(pauseSprite, 120, 160, true);
				// When the pause animation finishes it is reset to animation 9 and gameplay is
				// re-entered with its entry flag set.
				if (pauseSprite.finished) {
					pauseSprite.setAnimation(9);
					setState(35);
					stateEntered = true;
					return;
				}
				break;
			case 49:
				updateStoryText();
				if (!isKeyPressed(6) && !isKeyPressed(13)) {
					break;
				}
				releaseInput();
				setState(35);
				storyTextId = 0;
				// A nonzero storyTimer is turned from a stored time into the milliseconds since
				// that time.
				if (storyTimer != 0L) {
					storyTimer = System.currentTimeMillis() - storyTimer;
					return;
				}
				break;
			case 51:
				drawStatusBar();
				drawPlayfield();
				drawDimOverlay();
				layerOffsets[0] = 0;
				layerDirty[0] = true;
				drawAnimated(efaSpriteD, 120, 160, true);
				if (efaSpriteD.finished) {
					setState(35);
					return;
				}
				break;
			case 52:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				drawTextLine(16777215, 255, "\u63095\u952e\u6216\u4e2d\u952e\u8fd4\u56de\u6e38\u620f", 120, 160, 17);
				// Only key 5 returns from this screen.
				if (!isKeyPressed(5) && !isKeyPressed(5)) {
					break;
				}
				setState(resumeState);
				// The stage is re-entered unless the message was raised over the pause menu.
				if (returnState != 28) {
					enterStage(resumeStage, resumeEntry);
					return;
				}
				break;
			case 53:
				updateMessage();
				break;
			case 57:
				updateEnding();
				drawEnding();
				return;
			case 58:
				updateEpilogue();
				drawEpilogue();
				return;
			case 59:
				if (advanceTransition()) {
					setState(21);
					return;
				}
				break;
			case 60:
				updateTutorial();
				return;
			default:
				break;
		}
	}

	// Message box shown over the state stored in returnState.
	private static void updateMessage() {
		// The backdrop and panel are drawn only on the first frame; later frames redraw just the
		// text and arrows over them.
		if (stateEntered) {
			drawDimOverlay();
			if (returnState == 42) {
				drawUpgradeMenu();
			} else if (returnState == 34) {
				drawTeam();
			}
			drawPanel(120, 160, 1);
			drawArrows(-1, 5);
			stateEntered = false;
		}
		graphics.setClip(0, 0, 240, 320);
		switch (returnState) {
			case 12:
				if (facing) {
					int unused = 0;
					drawTextById(graphics, 388, 120, 160 - fontLineHeight, 99, 3);
					drawTextById(graphics, 389, 120, 160, 99, 3);
				} else {
					int unused = 0;
					drawTextById(graphics, 385, 120, 160 - fontLineHeight, 99, 3);
					drawTextById(graphics, 386, 120, 160, 99, 3);
				}
				if (!isKeyPressed(5) && !isKeyPressed(13)) {
					break;
				}
				restoreAfterMessage();
				setState(returnState);
				break;
			case 34:
			case 54:
				if (endIndex != 0) {
					for (int line = 0; line < 3; line++) {
						drawTextById(graphics, 379 + line, 120, 160 - fontLineHeight + line * fontLineHeight, 99, 3);
					}
				} else {
					int unused = 0;
					drawTextById(graphics, 75, 120, 160, 99, 3);
				}
				if (isKeyPressed(5) || isKeyPressed(13) || isKeyPressed(14)) {
					endIndex = 0;
					setState(returnState);
				}
				drawArrows(-1, 5);
				return;
			case 41:
				if (gameMode == 5) {
					int unused = 0;
					drawTextById(graphics, 84, 120, 160, 99, 3);
				} else {
					int unused = 0;
					drawTextById(graphics, 83, 120, 160, 99, 3);
				}
				drawArrows(-1, 5);
				if (isKeyPressed(13)) {
					// The ending stage only moves forward one step: 0 to 1 in mode 1, 1 to 2 in
					// mode 5, and it is saved before the stage menu returns.
					if (gameMode == 5 && endingStage == 1) {
						endingStage = 2;
					} else if (gameMode == 1 && endingStage == 0) {
						endingStage = 1;
					}
					saveGame(true);
					setState(41);
					return;
				}
				break;
			case 42:
				// Checks run in a fixed order and the first match picks the message: page 1..3,
				// unit not unlocked, too little money, unit not yet bought, then the default text.
				if (menuPage <= 3 && menuPage > 0) {
					int unused = 0;
					drawTextById(graphics, 72, 120, 160, 99, 3);
					if (isKeyPressed(5) || isKeyPressed(13)) {
						setState(returnState);
						menuPage = 0;
					}
					drawArrows(-1, 5);
				} else if ((fontFace & 1 << menuCursors[17]) == 0) {
					int unused = 0;
					drawTextById(graphics, 74, 120, 160, 99, 3);
					if (isKeyPressed(5) || isKeyPressed(13)) {
						setState(returnState);
					}
				} else if (money < costTable[progress[activeUnit] / 10]) {
					int unused = 0;
					drawTextById(graphics, 70, 120, 160, 99, 3);
					if (isKeyPressed(5) || isKeyPressed(13)) {
						setState(returnState);
					}
				} else if (unitStats[menuCursors[17]][0] != 0) {
					int unused = 0;
					drawTextById(graphics, 85, 120, 160, 99, 3);
					if (isKeyPressed(5) || isKeyPressed(13)) {
						setState(returnState);
					}
				} else {
					int unused = 0;
					drawTextById(graphics, 76, 120, 160, 99, 3);
					if (isKeyPressed(5) || isKeyPressed(13)) {
						setState(returnState);
					}
				}
				drawArrows(-1, 5);
				return;
			case 44:
			case 55:
				{
					if (menuPage != 0) {
						int unused = 0;
						drawTextById(graphics, 72, 120, 160, 99, 3);
						if (isKeyPressed(5) || isKeyPressed(13)) {
							setState(returnState);
							menuPage = 0;
						}
						drawArrows(-1, 5);
						return;
					}
					if ((fontFace & 1 << menuCursors[17]) == 0) {
						int unused = 0;
						drawTextById(graphics, 74, 120, 160, 99, 3);
						if (isKeyPressed(5) || isKeyPressed(13)) {
							setState(returnState);
						}
						drawArrows(-1, 5);
						return;
					}
					if (money < unitStats[menuCursors[17]][0]) {
						int unused = 0;
						drawTextById(graphics, 70, 120, 160, 99, 3);
						if (isKeyPressed(5) || isKeyPressed(13)) {
							setState(returnState);
						}
						drawArrows(-1, 5);
						return;
					}
					if (unitStats[menuCursors[17]][0] != 0) {
						// Offer to pay the unit's price.
						drawPanel(120, 160, 1);
						drawArrows(39, 5);
						graphics.setClip(0, 0, 240, 320);
						int unused = 0;
						drawTextById(graphics, 73, 120, 160, 99, 3);
						buttonIcons.drawFrame(graphics, 120, 160, confirmChoice ? 64 : 65);
						// Keys 3 and 4 toggle the choice; confirming only spends money when
						// confirmChoice is set.
						if (!isKeyPressed(3) && !isKeyPressed(4)) {
							if (isKeyPressed(5) || isKeyPressed(13)) {
								setState(returnState);
								if (confirmChoice) {
									// Buying clears the price, so the unitStats[..][0] != 0 checks
									// treat the unit as owned from then on, and sets its bit in
									// fontSize.
									money -= unitStats[menuCursors[17]][0];
									unitStats[menuCursors[17]][0] = 0;
									fontSize |= 1 << menuCursors[17];
									saveGame(true);
								}
							}
						} else {
							confirmChoice = !confirmChoice;
						}
						drawArrows(-1, 5);
						return;
					}
					// A -1 in slot 1 means the team is not filled yet, so the message asks for
					// more members instead of offering to start.
					if (exitTable[activeRacers][1] == -1) {
						int unused = 0;
						drawTextById(graphics, 67, 120, 160, 99, 3);
						if (isKeyPressed(5) || isKeyPressed(13)) {
							setState(returnState);
						}
						drawArrows(-1, 5);
						return;
					}
					int unused = 0;
					drawTextById(graphics, 68, 120, 160 - fontLineHeight, 99, 3);
					drawTextById(graphics, 69, 120, 160 + fontLineHeight, 99, 3);
					if (isKeyPressed(13)) {
						if (returnState == 44) {
							vsSprite.setAnimation(2);
							loadThenEnter(9, 34);
						} else {
							vsSprite.setAnimation(2);
							interfaceSprite.setAnimation(4 + menuCursors[7]);
							setState(54);
						}
					} else if (isKeyPressed(14)) {
						// Backing out here empties the chosen team slots.
						clearTeamSlots();
						setState(returnState);
					}
					drawArrows(39, 5);
					return;
				}
			default:
				break;
		}
	}

	private static void drawPanel(int x, int y, int style) {
		graphics.setColor(0);
		// Style 0 draws the panel without dimming the screen first and uses frame 26; any other
		// style dims and uses frame 44.
		if (style == 0) {
			drawLayered(backgroundSprite, x, y, 15, 13, -1);
		} else {
			drawDimOverlay();
			drawLayered(backgroundSprite, x, y, 15, 13, -1);
		}
		interfaceSprite.drawFrame(graphics, x, y, style == 0 ? 26 : 44);
	}

	private static void updateStoryText() {
		if (stateEntered) {
			drawStatusBar();
			drawPlayfield();
			stateEntered = false;
		}
		drawStoryBackground();
		graphics.setClip(0, 0, 240, 320);
		// Story counts 7, 10 and 12 use the alternate layout for the panel, cursor and text
		// position.
		if (countC != 7 && countC != 10 && countC != 12) {
			drawLayered(interfaceSprite, 120, 150, 23, 22, -1);
		} else {
			drawLayered(cameraTarget, 110, 140, countC == 12 ? 91 : 90, countC == 12 ? 89 : 88, -1);
		}
		if (focusSprite.animation != 0) {
			focusSprite.setAnimation(0);
		}
		// Portrait frame for the current text block.
		int portrait = -1;
		// Story blocks are five lines long, so their ids step by 5; ids with no entry here show no
		// portrait.
		switch (storyTextId) {
			case 233:
				portrait = 11;
				break;
			case 238:
				portrait = 7;
				break;
			case 243:
				portrait = 0;
				break;
			case 248:
				portrait = 4;
				break;
			case 253:
				portrait = 8;
				break;
			case 258:
				portrait = 6;
				break;
			case 263:
				portrait = 1;
				break;
			case 268:
				portrait = 3;
				break;
			case 273:
				portrait = 12;
				break;
			case 278:
				portrait = 5;
				break;
			case 283:
				portrait = 10;
				break;
			default:
				break;
		}
		if (portrait != -1) {
			int unused = 0;
			markerSprite.drawFrame(graphics, 20, 135, 28 + portrait);
		}
		if (countC != 7 && countC != 10 && countC != 12) {
			drawAnimated(focusSprite, 220, 185, false);
		} else {
			drawAnimated(focusSprite, 175, 160, false);
		}
		graphics.setClip(0, 0, 240, 320);
		// Lines storyTextId to storyTextId + 4 are drawn 15 pixels apart.
		for (int line = 0; line < 5; line++) {
			if (countC != 7 && countC != 10 && countC != 12) {
				drawTextById(graphics, storyTextId + line, 112, 135 + line * 15, 99, 3);
			} else {
				drawTextById(graphics, storyTextId + line, 120, 85 + line * 15, 99, 3);
			}
		}
	}

	private static void updateResult() {
		drawResultBackground();
		if (battleResult != 1 && cameraTarget.animation != 1) {
			cameraTarget.setAnimation(1);
		} else if (battleResult == 1 && cameraTarget.animation != 0) {
			cameraTarget.setAnimation(0);
		}
		drawLayered(backgroundSprite, 120, 160, 16, 12, -1);
		drawAnimated(cameraTarget, 120, 160, false);
		if (cameraTarget.finished) {
			cameraTarget.drawFrame(graphics, 120, 200, 2);
			drawNumber(buttonIcons, 150, 130, 13, stageScore, 31);
			// The second figure is 6 minus hitsTaken.
			drawNumber(buttonIcons, 150, 158, 13, 6 - hitsTaken, 31);
			drawTime((int) bigTimer, buttonIcons, 78, 77, 195, 182, 13, 8, 2);
		}
		if (isKeyPressed(13) || isKeyPressed(5)) {
			savedState = state;
			// Only modes 1 and 5 with fewer than 7 racers go on to the stage menu; otherwise the
			// game loads back to the title menu.
			if (gameMode != 1 && gameMode != 5) {
				loadThenEnter(8, 12);
			} else if (activeRacers < 7) {
				backgroundSprite.setAnimation(1);
				try {
					openResource("/ssp");
					byte[] data;
					backdropImage = Image.createImage(data = readResource(0), 0, data.length);
				} catch (Exception ignored) {}
				setState(41);
				// Chunk 0 is loaded only if it is not already in memory.
				if (dataChunks[0] == null) {
					loadDataChunk(0);
				}
				enterStage(0, -1);
			} else {
				loadThenEnter(8, 12);
			}
			resetInput();
		}
		drawArrows(-1, 5);
	}

	// Draws a back frame (optionally transformed) and then a front frame at the same spot.
	private static void drawLayered(LevelData sprite, int x, int y, int backFrame, int frontFrame, int transform) {
		// Only transforms 1..7 are applied to the back frame; -1 or any other value draws it
		// untransformed.
		if (transform >= 1 && transform <= 7) {
			sprite.drawFrameTransformed(graphics, x, y, backFrame, transform);
		} else {
			sprite.drawFrame(graphics, x, y, backFrame);
		}
		sprite.drawFrame(graphics, x, y, frontFrame);
	}

	private static void updateOptionMenu() {
		int choice;
		// On a pick, yesSelected records whether the first option was chosen before returning.
		if ((choice = handleListMenu(18, 2, 2, 1, 5)) == -1) {
			yesSelected = menuCursors[18] == 0;
			setState(returnState);
			return;
		}
		if (isKeyPressed(14)) {
			setState(returnState);
		}
	}

	private static void drawOptionMenu() {
		graphics.setColor(187, 102, 170);
		graphics.setClip(41, 81, 177, 150);
		graphics.fillRect(41, 81, 177, 150);
		// The cursor sits at y 162 for option 0 and at 210 for option 1.
		drawAnimated(dialogFooters, 30, menuCursors[18] == 0 ? 162 : 210, false);
	}

	// Darkens the whole screen with the translucent rows in gradient.
	private static void drawDimOverlay() {
		graphics.setClip(0, 0, 240, 320);
		// Ten bands of 32 rows cover the 320-pixel height; the same 240x32 buffer is reused for
		// each.
		for (int row = 0; row < 10; row++) {
			graphics.drawRGB(gradient, 0, 240, 0, row * 32, 240, 32, true);
		}
	}

	private static void updateUpgradeMenu() {
		int unused = 0;
		if (menuPage != 0) {
			returnState = state;
			if (menuPage != 0 && menuPage <= 3) {
				setState(53);
			}
		}
		// menuIndex2 of -1 is list mode; 0 is the buy confirmation for the unit under the cursor.
		if (menuIndex2 == -1) {
			int choice = handleListMenu(17, 4, 2, 1, 5);
			activeUnit = menuCursors[17];
			// A -1 result from handleListMenu is treated like key 13 as a pick.
			if (choice != -1 && !isKeyPressed(13)) {
				if (isKeyPressed(14)) {
					savedState = state;
					setState(41);
					if (dataChunks[0] == null) {
						loadDataChunk(0);
					}
					enterStage(0, -1);
					resetInput();
				}
			} else if ((fontFace & 1 << menuCursors[17]) == 0) {
				returnState = state;
				setState(53);
			} else {
				menuIndex2 = 0;
			}
		} else if (!isKeyPressed(3) && !isKeyPressed(4)) {
			if (!isKeyPressed(5) && !isKeyPressed(13)) {
				if (isKeyPressed(14)) {
					menuIndex2 = -1;
				}
			} else {
				if (yesSelected) {
					resetInput();
					menuIndex2 = -1;
					// A unit whose stat 3 is already 6 cannot be upgraded; the message state
					// explains why.
					if (currentStats[activeUnit][3] >= 6) {
						returnState = state;
						setState(53);
						return;
					}
					if (money < costTable[progress[activeUnit] / 10]) {
						returnState = state;
						setState(53);
						return;
					}
					if (unitStats[menuCursors[17]][0] != 0) {
						returnState = state;
						setState(53);
					} else {
						money -= costTable[progress[activeUnit] / 10];
						progress[activeUnit] += 10;
						// The level (tens digit) is capped at 6.
						if (progress[activeUnit] / 10 > 6) {
							int remainder = progress[activeUnit] % 10;
							progress[activeUnit] = 60 + remainder;
						}
					}
				} else {
					menuIndex2 = -1;
					resetInput();
				}
				// Saves after any confirm, whether or not a purchase went through.
				saveGame(true);
			}
		} else if (yesSelected) {
			yesSelected = false;
		} else {
			yesSelected = true;
		}
		// Stats 1..3 are base level plus upgrade level, clamped at 6: base 3 with progress 45
		// gives 3 + 4 = 7, stored as 6.
		for (int stat = 1; stat < 4; stat++) {
			currentStats[activeUnit][stat] = baseLevels[activeUnit][stat] + progress[activeUnit] / 10;
			if (currentStats[activeUnit][stat] > 6) {
				currentStats[activeUnit][stat] = 6;
			}
		}
		if (currentStats[activeUnit][2] > 6) {
			currentStats[activeUnit][2] = 6;
		}
		// Stat 4 is not recomputed here, only clamped.
		if (currentStats[activeUnit][4] > 6) {
			currentStats[activeUnit][4] = 6;
		}
	}

	private static void drawUpgradeMenu() {
		drawUpgradeBackground();
		drawUpgradeStats();
		interfaceSprite.drawFrame(graphics, 14, 220, 8);
		for (int slot = 0; slot < 4; slot++) {
			if (slot == menuCursors[17]) {
				interfaceSprite.drawFrame(graphics, 186, 240 + slot * 25, 46);
				if (unitStats[menuCursors[17]][0] == 0) {
					buttonIcons.drawFrame(graphics, 252, 290 + slot * 25, 5 + slot);
				} else {
					buttonIcons.drawFrame(graphics, 252, 290 + slot * 25, 0 + slot);
				}
			} else {
				interfaceSprite.drawFrame(graphics, 172, 240 + slot * 25, 46);
				if (unitStats[slot][0] == 0) {}
				buttonIcons.drawFrame(graphics, 238, 290 + slot * 25, 0 + slot);
			}
		}
		if ((fontFace & 1 << menuCursors[17]) > 0) {
			if (menuIndex2 == -1) {
				buttonIcons.drawFrame(graphics, 120, 160, 10 + menuCursors[17]);
			} else {
				buttonIcons.drawFrame(graphics, 120, 160, 10 + menuCursors[17]);
				interfaceSprite.drawFrame(graphics, 120, 135, 41);
				buttonIcons.drawFrame(graphics, 95, 137, 42);
				drawNumber(buttonIcons, 95, 150, 13, costTable[progress[activeUnit] / 10], 31);
				if (!yesSelected) {
					buttonIcons.drawFrame(graphics, 95, 150, 44);
				} else {
					buttonIcons.drawFrame(graphics, 95, 150, 43);
				}
			}
		} else {
			buttonIcons.drawFrame(graphics, 120, 160, 41);
		}
		drawArrows(39, 40);
	}

	// Fills gradient with one translucent black shade (level 0..7).
	private static void buildShade(int level) {
		gradient = null;
		gradient = new int[7680];
		int[] shades = {0, 117440512, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064};
		for (int index = 0; index < gradient.length; index++) {
			gradient[index] = shades[level];
		}
	}

	private static void updateUnitSelect() {
		handleListMenu(17, 4, 2, 1, 5);
		if (menuPage != 0 && menuPage <= 3) {
			returnState = state;
			setState(53);
		}
		for (int unit = 0; unit < 6; unit++) {
			for (int stat = 1; stat < 4; stat++) {
				currentStats[unit][stat] = baseLevels[unit][stat] + progress[unit] / 10;
				if (currentStats[unit][stat] > 6) {
					currentStats[unit][stat] = 6;
				}
			}
		}
		if (!isKeyPressed(5) && !isKeyPressed(13)) {
			if (isKeyPressed(14)) {
				interfaceSprite.setAnimation(1);
				if (state == 55) {
					setState(41);
					return;
				}
				for (int index = 0; index < npcSprites.length; index++) {
					npcSprites[index].setAnimation(0);
				}
				setMapCursor(0);
				backgroundSprite.setAnimation(2);
				setState(5);
			}
		} else {
			if ((fontFace & 1 << menuCursors[17]) == 0) {
				returnState = state;
				setState(53);
				return;
			}
			if (money < unitStats[menuCursors[17]][0]) {
				returnState = state;
				setState(53);
				return;
			}
			if (unitStats[menuCursors[17]][0] != 0) {
				returnState = state;
				setState(53);
				return;
			}
			// The first pick becomes the leader; picks must be affordable and owned, or a message
			// is shown.
			if (activeUnit == -1 && unitStats[menuCursors[17]][0] == 0) {
				activeUnit = menuCursors[17];
				counter2 = 0;
				moveCount = 0;
				interfaceSprite.setAnimation(4);
				interfaceSprite.setAnimation(4 + menuCursors[7]);
				if (state == 55) {
					setState(54);
					return;
				}
				setState(34);
				return;
			}
			// Fill the remaining team slots with units other than the leader.
			if (activeUnit != -1 && (exitTable[activeRacers][1] == -1 || exitTable[activeRacers][3] == -1)) {
				if (exitTable[activeRacers][1] == -1) {
					if (menuCursors[17] != activeUnit) {
						exitTable[activeRacers][1] = menuCursors[17];
						return;
					}
				} else if (menuCursors[17] != activeUnit && menuCursors[17] != exitTable[activeRacers][1]) {
					exitTable[activeRacers][3] = menuCursors[17];
					loadThenEnter(9, 34);
					return;
				}
			}
		}
	}

	// Sky and ground backdrop; the horizon shifts with level up to 4, fixed from 7 on.
	private static void drawSkyBackground(int level) {
		int clamped;
		int skyOffset = ((clamped = level > 4 ? 4 : level) + 1) * 44 - 200;
		int groundOffset = 215 - (clamped + 1) * 41;
		if (level >= 7) {
			skyOffset = 5;
			groundOffset = -5;
		}
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(32445);
		graphics.fillRect(0, 0, 240, 90 + skyOffset);
		graphics.fillTriangle(0, 200 + skyOffset, 0, 90 + skyOffset, 240, 90 + skyOffset);
		graphics.setColor(11869184);
		graphics.fillRect(0, 215 + groundOffset, 240, 215 + groundOffset);
		graphics.fillTriangle(0, 215 + groundOffset, 240, 108 + groundOffset, 240, 215 + groundOffset);
		// The stripe lines are drawn only for levels 0..4.
		if (level <= 4) {
			graphics.setColor(1655371);
			for (int line = 0; line < 5; line++) {
				graphics.drawLine(0, 200 + line + skyOffset, 240, 90 + line + skyOffset);
			}
			graphics.setColor(1191990);
			for (int line = 5; line < 18; line++) {
				graphics.drawLine(0, 200 + line + skyOffset, 240, 90 + line + skyOffset);
			}
		}
	}

}
