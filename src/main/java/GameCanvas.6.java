import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game canvas: intro, menus, unit selection, loading steps, race start,
// race update and the pause and confirm dialogs.
public final class GameCanvas extends Canvas implements Runnable {
	static int frameCounter;
	static int scrollOffset;
	static int keyCode;
	static int currentDialog;
	static final int[] keyCodes;
	static final int[] keyMasks;
	static int keyState;
	static int keyRepeat;
	static int menuIndex;
	static int subState;
	static int unitSelectStep;
	static int timerValue;
	static int[][] tileMap;
	static SpriteSheet mapSprites;
	static LevelData mapobject;
	static SpriteSheet hudSheet;
	static SpriteSheet startSheet;
	static SpriteSheet effectSheet;
	static LevelData countdownSprite;
	static LevelData resultSprite;
	static LevelData effectSprite;
	static LevelData decoSprite;
	static LevelData chalkSprite;
	static int spriteCount;
	static LevelData arrowSprite;
	static LevelData markerSprite;
	static LevelData[] carSprites;
	static LevelData icon;
	static SpriteSheet uiSheet;
	static LevelData smokeSprite;
	static LevelData sparkSprite;
	static LevelData flagSprite;
	static LevelData numberSprite;
	static LevelData[] opponentSprites;
	static LevelData[] itemSprites;
	static SpriteSheet carSheet;
	static LevelData carSprite;
	static LevelData shadowSprite;
	static SpriteSheet trackSheet;
	static LevelData iconSprite;
	static SpriteSheet iconSheet;
	static SpriteSheet[] unitSheets;
	static LevelData[] unitSprites;
	static boolean[] unlockedFlags;
	static int[] itemValues;
	static boolean paused;
	static int loadProgress;
	static int[][] layoutTable;
	static final int[] menuItemCounts;
	static final int[][] positionTable;
	static int[] levelScores;
	static int[][] unitStats;
	static int[][] unitStatus;
	static final int[] statBarX;
	static final int[] statBarY;
	static final Font font;
	static final int[] textColors;
	static int[][] teamSlots;
	static final int[][] spritePositions;
	static int selectFrame;
	static Image[] transitionImages;
	static Image banner;
	static Image tileImage;
	static SpriteSheet loadSheet;
	static LevelData overlaySprite;
	static SpriteSheet versusSheet;
	static LevelData versusSprite;
	static boolean allUnlocked;
	static Graphics graphics;
	static byte[] keyStates;
	static LevelData player;
	static int gameState;
	static int previousState;
	static boolean stateInit;
	static boolean canSkip;
	static int frameTime;
	static String splashText;
	static Image splashImage;
	static int[] dialogTimers;
	static boolean[] dialogOpen;
	static int raceOutcome;
	static boolean raceFinished;
	static int[] stats;
	static int soundOff;
	static int ammo;
	static int prizeMoney;
	static int bonusTarget;
	static int hintTimer;
	static long finishTimer;
	static int eventFlags;
	static int bonusGoal;
	static int bonusShown;
	static int bannerTimer;
	static Image bannerImage;
	static boolean dimBanner;
	static int pendingBonus;
	static int bonusTimer;
	static int respawnTimer;
	static int introTimer;
	static int slowMotionTimer;
	static boolean slowMotion;
	static int loadStep;
	static int continueIndex;
	static int cameraOffset;
	static int cameraZoom;
	static int shakeAmount;
	static int respawnLateral;
	static int cameraBlend;
	static int[] zoomTargets;
	static int[] offsetTargets;
	static int finishPosition;
	static int startTimer;
	static int startPhase;
	static int lastSection;
	static final int[] prizeTable;
	static byte[] menuCursors;
	static int leaderUnit;
	static int menuCols;
	static int menuCursor;
	static int menuFocus;
	static int menuSelected;
	static int menuHover;
	static int menuScroll;
	static int menuOffset;
	static int menuLimit;
	static byte nextTutorial;
	static int currentMissionType;
	static boolean longHelp;
	static int menuReturnStep;
	static int finishStep;
	static long lapTime;
	static long[] lapTimes;
	static long[] lapStarts;
	static long pausedTime;
	static int gameOverTimer;
	static int recordsLoaded;
	static byte tutorialFlags;
	static byte tutorialSeen;
	static short fontStyle;
	static int trackIndex;
	static int campaignStage;
	static int goalStep;
	static final int[] musicTracks;

	private static void drawVersusScreen() {
		clearScreen(versusSprite.backgroundColor);
		placeElement(versusSprite, 120, 160, false);
	}

	private static void updateVersusScreen() {
		if(versusSprite.animationDone) {
			decoSprite.setFrame(1);
			setState(26);
		}

	}

	// Draws the banner image as four quadrants that slide together.
	private static void splash8(int levelElapsed) {
		fillColorRect(0, 0, 0, 240, 320);
		// Anchor 17 is HCENTER|TOP, so each clip of half width and half height keeps one quarter
		// of the image. Left quarters follow menuFocus; right ones mirror it at twice the half
		// width minus menuFocus. Bottom clips start half a height below their draw y so they keep
		// the lower half.
		graphics.setClip(-(banner.getWidth() >> 1) + menuFocus, menuSelected - levelElapsed, (banner.getWidth() >> 1), (banner.getHeight() >> 1));
		graphics.drawImage(banner, menuFocus, menuSelected - levelElapsed, 17);
		graphics.setClip((banner.getWidth() >> 1 << 1) - menuFocus, menuSelected - levelElapsed, (banner.getWidth() >> 1), (banner.getHeight() >> 1));
		graphics.drawImage(banner, (banner.getWidth() >> 1 << 1) - menuFocus, menuSelected - levelElapsed, 17);
		graphics.setClip(-(banner.getWidth() >> 1) + menuFocus, (banner.getHeight() >> 1 << 1) + (banner.getHeight() >> 1) - menuSelected + 10 - levelElapsed, (banner.getWidth() >> 1), (banner.getHeight() >> 1));
		graphics.drawImage(banner, menuFocus, (banner.getHeight() >> 1 << 1) - menuSelected + 10 - levelElapsed, 17);
		graphics.setClip((banner.getWidth() >> 1 << 1) - menuFocus, (banner.getHeight() >> 1 << 1) + (banner.getHeight() >> 1) - menuSelected + 10 - levelElapsed, (banner.getWidth() >> 1), (banner.getHeight() >> 1));
		graphics.drawImage(banner, (banner.getWidth() >> 1 << 1) - menuFocus, (banner.getHeight() >> 1 << 1) - menuSelected + 10 - levelElapsed, 17);
	}

	private static void drawIntro(){
		splash8(menuHover << 1);
		decoSprite.drawFrame(graphics, 120, 0, 50);
		decoSprite.drawFrame(graphics, 120, 320, 51);
		graphics.setClip(0, 185, 240, 60);
		drawSoftKeys(-1, 10);
	}
	private static void updateIntro() {
		if(menuFocus >= 120) {
			// menuHover counts to 30 and then holds. drawIntro slides the banner up by twice its
			// value.
			menuHover = menuHover >= 30 ? 30 : ++menuHover;
			menuFocus = 120;
			menuSelected = 80;
		} else {
			++menuScroll;
			// The step grows by 3 each frame, so menuFocus reaches 135 after 9 frames and is
			// clamped to 120 on the next one.
			menuFocus += menuScroll * 3;
			menuSelected += menuScroll * 2;
		}

		if(menuHover >= 30) {
			--menuCols;
			// Once menuHover reaches 30, 120 more frames pass before menuCursor climbs by 4 per
			// frame. Reaching 255 ends the intro just as key 13 does.
			if(menuCols <= -120) {
				menuCursor += 4;
			}
		}

		if(isKeyDown(13) || menuCursor >= 255) {
			menuCols = 0;
			menuCursor = 0;
			menuFocus = 0;
			menuSelected = 0;
			menuHover = 0;
			menuScroll = 0;
			banner = null;
			loadSpriteSheet(0);
			chalkSprite.setFrame(2);
			setState(5);
		}

	}

	private static void drawUnitSelect() {
		// The splash references are dropped on the first draw so they can be collected.
		if(splashImage != null) {
			splashImage = null;
			splashText = null;
		}

		drawMenuHeader();
		drawUnitDetails();
		decoSprite.drawFrame(graphics, 14, 14, 8);

		for(int slot = 0; slot < 4; ++slot) {
			if(slot == menuCursors[17]) {
				decoSprite.drawFrame(graphics, 186, 240 + slot * 25, 46);
				if(unitStatus[menuCursors[17]][0] == 0) {
					overlaySprite.drawFrame(graphics, 252, 290 + slot * 25, 5 + slot);
				} else {
					overlaySprite.drawFrame(graphics, 252, 290 + slot * 25, 0 + slot);
				}
			} else {
				decoSprite.drawFrame(graphics, 172, 240 + slot * 25, 46);
				if(unitStatus[slot][0] == 0) {
					;
				}

				overlaySprite.drawFrame(graphics, 238, 290 + slot * 25, 0 + slot);
			}

			overlaySprite.drawFrame(graphics, 120, 160, 20 + menuCursors[17]);
		}

		drawSoftKeys(39, 5);
	}

	private static void drawUnitDetails() {
		overlaySprite.drawFrame(graphics, 117, 69, 72);
		// Keeps the cursor inside a three-row window that starts at menuLimit. Example: cursor 5
		// with menuLimit 2 is 3 away, so menuLimit becomes 3.
		if(menuCursors[17] - menuLimit == 3) {
			menuLimit = menuCursors[17] - 2;
		} else if(menuCursors[17] > menuLimit + 2) {
			menuLimit++;
		} else if(menuCursors[17] < menuLimit) {
			menuLimit = menuCursors[17];
		}

		overlaySprite.drawFrame(graphics, 82, 259, 30);
		// Units whose bit in fontStyle is clear show frame 41 instead of their sprite and stats.
		if((fontStyle & 1 << menuCursors[17]) > 0) {

			placeElement(unitSprites[menuCursors[17]], 150, 100, false);
			int temp;
			// each stat is drawn as full pips plus an optional half pip
			for(int i = 1; i < 4; ++i) {
				// Example: a stat of 5 draws full pips at +0 and +12 and a half pip at +24.
				for(temp = 0; temp < unitStats[menuCursors[17]][i] >> 1; ++temp) {
					overlaySprite.drawFrame(graphics, statBarX[i - 1] + temp * 12, statBarY[i - 1], 55);
				}

				if(unitStats[menuCursors[17]][i] % 2 != 0) {
					overlaySprite.drawFrame(graphics, statBarX[i - 1] + (unitStats[menuCursors[17]][i] >> 1) * 12, statBarY[i - 1], 56);
				}
			}

			graphics.setClip(0, 0, 240, 320);
		} else {
			overlaySprite.drawFrame(graphics, 120, 160, 41);
		}

		if((gameState == 44 || gameState == 49) && leaderUnit != -1 && unitSprites[leaderUnit].currentFrame != 1) {
			unitSprites[leaderUnit].setFrame(1);
		}

	}

	private static void drawMenuHeader() {
		drawMenuBackground();
		drawSprite(chalkSprite, 115, 105, 15, 13, -1);
		drawNumber(overlaySprite, 158, 65, 10, ammo, 31);
	}

	private static void drawMenuBackground() {
		graphics.setColor(21406);
		graphics.fillRect(0, 0, 240, 320);
		int i = tileImage.getWidth();
		int altura = tileImage.getHeight();

		int linha;
		int coluna;
		for(linha = 0; linha < 160 / altura + 1; ++linha) {
			for(coluna = 0; coluna < 240 / i + 1; ++coluna) {
				// The anchor alternates between HCENTER|TOP and LEFT|TOP, shifting every other row
				// by half a tile width.
				graphics.drawImage(tileImage, coluna * i, linha * altura - menuOffset, linha % 2 == 0 ? 17 : 20);
			}
		}

		for(linha = 160 / altura + 1; linha < (160 / altura + 1 << 1); ++linha) {
			for(coluna = 0; coluna < 240 / i + 1; ++coluna) {
				graphics.drawImage(tileImage, coluna * i, linha * altura - menuOffset, linha % 2 == 0 ? 17 : 20);
			}
		}

		// The scroll advances 2 px per draw call, not per time step, and wraps at 160 to match the
		// band height.
		if(menuOffset < 160) {
			menuOffset += 2;
		} else {
			menuOffset = 0;
		}

		decoSprite.drawFrame(graphics, 120, 29, 50);
		decoSprite.drawFrame(graphics, 120, 320, 51);
	}

	private static boolean loadMenuStep() {
		drawLoading(10);
		System.out.println("s_load_step = " + loadStep);
		switch(loadStep) {
			case 0:
			freeResources();
			break;
			case 1:
				loadSpriteSheet(3);
				break;
			case 2:
				// Step 2 does not advance loadStep, so later calls keep returning true until
				// loadStep is reset.
				return true;
		}
		++loadStep;
		return false;
	}

	private static boolean loadSelectStep() {
		switch(loadStep) {
			case 0:
				// Records are synced here only on the first pass.
				if(recordsLoaded == 0) {
					recordsLoaded = 1;
					System.out.println("ff");
					syncRecords(true);
				}

				freeResources();
				System.gc();
				break;
			case 1:
				loadSheet = new SpriteSheet();
				loadSheet.loadResource("/selp");
				loadSheet.buildFrames(0, 0);
				overlaySprite = new LevelData(-1, -1, 15, 0, loadSheet, true);
				new LevelData(-1, -1, 15, 0, loadSheet, true);
				new LevelData(-1, -1, 15, 0, loadSheet, true);
				new LevelData(-1, -1, 15, 0, loadSheet, true);
				break;
			case 2:
			case 3:
			case 5:
			case 6:
			case 7:
			case 8:
			case 10:
			case 12:
			case 13:
			default:
				break;
			case 4:
				transitionImages = new Image[12];

				try {
					// A failed read is only logged and leaves the remaining slots null. Only the
					// first six of the twelve slots are filled here.
					openDataFile("/trsp");

					for(int index = 0; index < 6; ++index) {
						byte[] data = readDataBlock(index);
						transitionImages[index] = Image.createImage(data, 0, data.length);
					}

					closeDataFile();
				} catch (Exception ex) {
					System.out.println("123123");
				}

				buildGradient(6);
				System.gc();
				break;
			case 9:
				unitSheets = new SpriteSheet[4];
				unitSprites = new LevelData[4];

				for(int unit = 0; unit < unitSprites.length; ++unit) {
					unitSheets[unit] = new SpriteSheet();
					unitSheets[unit].loadResource("/UC" + unit);
					unitSheets[unit].buildFrames(0, 0);
					unitSprites[unit] = new LevelData(-1, -1, 32 + unit, 0, unitSheets[unit], true);
				}

				// campaignStage advances after a win or with allUnlocked, and never past 9.
				if((raceOutcome == 1 || allUnlocked) && campaignStage < 9) {
					++campaignStage;
					if(currentDialog == 5) {
						nextTutorial = 5;
					} else if(currentDialog == 1) {
						nextTutorial = 1;
					}
				}

				syncRecords(true);
				saveRaceResult();
				break;
			case 11:
				loadSpriteSheet(0);
				chalkSprite.setFrame(3);
				break;
			case 14:
				versusSheet = new SpriteSheet();
				versusSheet.loadResource("/vs");
				versusSheet.buildFrames(0, 0);
				versusSprite = new LevelData(-1, -1, 38, 0, versusSheet, true);
		}

		++loadStep;
		// Runs one step per call. Steps without a case only advance the counter, so this returns
		// true on the 32nd call.
		return loadStep >= 32;
	}

	private static void updateModeMenu() {
		int optionNum;
		if(stateInit) {
			syncRecords(false);
			stateInit = false;
			startMusic(0, -1);
		}

		if(currentDialog == 5 && currentMissionType == 1 && menuCursors[23] == 0 && tileMap[5][0] == 6) {
			previousState = gameState;
			setState(53);
		} else if(currentDialog == 1 && currentMissionType == 0 && menuCursors[23] == 0 && tileMap[1][0] == 3) {
			previousState = gameState;
			setState(53);
		}

		if(raceOutcome == 1 && campaignStage < 6 && (tutorialSeen & 1 << campaignStage) == 0) {
			if(campaignStage == 1) {
				tutorialFlags |= 2;
			}

			syncRecords(true);
		}

		optionNum = pollCycle(14, 3, 2, 1, 5);
		// Keys 1 and 2 replace the poll result with the cursor, so they only move it. A result of
		// -1 or key 13 confirms.
		if(isKeyDown(1) || isKeyDown(2)){
			optionNum=menuCursors[14];
		}
		if(optionNum == -1 || isKeyDown(13)) {
			switch(menuCursors[14]) {
				case 0:
					prepareCarSelect();
					leaderUnit = -1;
					setState(42);
					return;
				case 1:
					resetTeamActors();
					setState(55);
					return;
				case 2:
					stateInit = true;
					setState(60);
					break;
			}
		}

	}

	private static void drawModeMenu() {
		drawMenuBackground();
		graphics.setClip(0, 0, 240, 320);
		drawSprite(chalkSprite, 120, 160, 15, 13, -1);
		drawHudSprite(-9, 133 + 26 * menuCursors[14]);
		overlaySprite.drawFrame(graphics, 105, 160, 63);
		drawSoftKeys(-1, 5);
	}

	private static void updateMissionScreen() {
		drawMenuBackground();
		drawSprite(chalkSprite, 149, 230, 20, 14, -1);
		drawSprite(chalkSprite, 149, 156, 20, 14, -1);
		decoSprite.drawFrame(graphics, 120, 160, 32);
		overlaySprite.drawFrame(graphics, 120, 160, 47);
		overlaySprite.drawFrame(graphics, 120, 160, currentDialog == 5 ? 48 : 49);
		overlaySprite.drawFrame(graphics, 120, 160, 50);
		overlaySprite.drawFrame(graphics, 120, 160, 51);
		int state = pollCycle(23, 2, 2, 1, 5);
		if(menuCursors[23] == 0) {
			overlaySprite.drawFrame(graphics, 120, 160, 52);
		} else {
			overlaySprite.drawFrame(graphics, 120, 160, 53);
		}

		drawHudSprite(50, menuCursors[23] == 0 ? 128 : 198);
		int limitandroidgrade2 = currentDialog == 5 ? 6 : 3;
		// The second entry stays locked until tileMap[currentDialog][0] reaches 6 for dialog 5, or
		// 3 otherwise. Confirming it while locked only logs.
		if(tileMap[currentDialog][0] < limitandroidgrade2) {
			overlaySprite.drawFrame(graphics, 120, 160, 54);
		}
		if(state >= 0 && !isKeyDown(13)) {
			if(isKeyDown(14)) {
				loadSpriteSheet(2);
				loadSplashImage();
				menuOffset = 0;
				setState(12);
			}
		} else {
			if(menuCursors[23] == 1 && tileMap[currentDialog][0] < limitandroidgrade2) {
				System.out.println("没开启!");
			} else {
				resetTeamActors();
				loadSpriteSheet(0);
				if(currentDialog == 1) {
					handleUnitSelect();
					setState(34);
				} else if(currentDialog == 5) {
					setState(44);
				}
			}
		}
		drawSoftKeys(39, 5);
	}

	private static void handleUnitSelect() {
		// The first pick becomes leader only if its status is 0. Later picks fill slot 1, then
		// slot 3, skipping units already chosen, and filling slot 3 queues the state change.
		if(leaderUnit == -1 && unitStatus[menuCursors[17]][0] == 0) {
			leaderUnit = menuCursors[17];
			unitSelectStep = 0;
			selectFrame = 0;
			decoSprite.setFrame(4);
			decoSprite.setFrame(4 + menuCursors[7]);
			drawCarSelect();
			setState(34);
		} else if(leaderUnit != -1 && (teamSlots[campaignStage][1] == -1 || teamSlots[campaignStage][3] == -1)) {
			if(teamSlots[campaignStage][1] == -1) {
				if(menuCursors[17] != leaderUnit) {
					teamSlots[campaignStage][1] = menuCursors[17];
				}
			} else if(menuCursors[17] != leaderUnit && menuCursors[17] != teamSlots[campaignStage][1]) {
				teamSlots[campaignStage][3] = menuCursors[17];
				queueState(9, 34);
			}
		}
	}

	private static void updateRace() {
		raceFinished = player.section > lastSection;
		frameTime = 350;
		if(slowMotionTimer > 0) {
			slowMotionTimer -= frameTime;
			if(slowMotionTimer <= 0) {
				stateInit = true;
				slowMotion = false;
			} else {
				// Slow motion runs every timer at a quarter of the normal rate: 350 / 4 = 87 with
				// integer division.
				frameTime /= 4;
				slowMotion = true;
			}
		}

		if(introTimer > 0) {
			introTimer -= frameTime;
			if(introTimer <= 0) {
				stateInit = true;
			}
		}

		tickCooldown();
		if(bonusTimer > 0) {
			bonusTimer -= frameTime;
			if(bonusTimer <= 0) {
				int t=0;
				int dt=0;
				// Picks the first prizeTable entry that is not below pendingBonus, stopping at the
				// last entry, so a bonus above every entry pays the last one. Example with entries
				// 100, 500 and 1000 and a pendingBonus of 300: t ends at 1, 500 is paid and
				// stats[13] gains 200. The bound is tested second, but t never passes the last
				// index; an empty table would throw.
				while(pendingBonus > prizeTable[t] && t < prizeTable.length - 1){
					t++;
				}
				prizeMoney += prizeTable[t];
				stats[13] += prizeTable[t] - pendingBonus;
				eventFlags |= 64;
				pendingBonus = 0;
			}
		}

		if(!slowMotion && hintTimer > 0) {
			hintTimer -= frameTime;
		}

		if(shakeAmount > 0) {
			// Decay scales with frameTime: 200 * 350 >> 12 = 17 per normal frame, 4 in slow
			// motion, floored at 0.
			shakeAmount -= 200 * frameTime >> 12;
			shakeAmount = Math.max(shakeAmount, 0);
		}

		updateCamera(frameTime);
		if(dimBanner) {
			dimImage(bannerImage, 4096);
			dimBanner = false;
		}
		renderFrame();
		if(bannerTimer > 0) {
			bannerTimer -= frameTime;
			resetClip();
			int slideX = 0;
			int slideY = 0;
			// In the last 4096 units the banner slides right by up to 142 px. Above 12288 it drops
			// in from up to 102 px higher. Example: bannerTimer 2048 gives slideX 71.
			if(bannerTimer < 4096) {
				slideX = (4096 - bannerTimer) * 142 / 4096;
			} else if(bannerTimer > 12288) {
				slideY = (bannerTimer - 12288) * 102 / 4096;
			}

			graphics.setColor(16777215);
			fillClippedRect(98 + slideX, 38 - slideY, bannerImage.getWidth() + 4, 64);
			fillClippedRect(98 + slideX, 38 - slideY + 64, 74, 12);
		}

		if(cameraBlend > 0) {
			cameraBlend -= frameTime;
			if(cameraBlend < 0) {
				cameraBlend = 0;
			}

			int zoomTarget = zoomTargets[player.state];
			// Each step keeps the share of the gap given by cameraBlend out of 6144, recomputed
			// from the already blended value, so the approach eases out. Example: zoom 1000,
			// target 660 and cameraBlend 3072 give 660 + 340 * 3072 / 6144 = 830. At 0 the value
			// lands on the target.
			cameraZoom = zoomTarget + (cameraZoom - zoomTarget) * cameraBlend / 6144;
			int offsetTarget = offsetTargets[player.state];
			cameraOffset = offsetTarget + (cameraOffset - offsetTarget) * cameraBlend / 6144;
		}

		if(raceFinished) {
			// A raceOutcome of -1 means undecided, so the result, music and fade are set only
			// once.
			if(raceOutcome == -1) {
				raceOutcome = finishPosition == 5 ? 1 : 0;
				startMusic(raceOutcome == 1 ? 6 : 5, 1);
				resultSprite.setFrame(raceOutcome == 1 ? 2 : 3);
				if(raceOutcome == 1) {
					startFade();
				}
			}

			resetClip();
			graphics.setColor(0);
			if(player.velocity == 0 && resultSprite.animationDone) {
				// The finish sequence waits until the player has stopped, the result animation is
				// done and finishTimer passes 12288. finishTimer only grows while the first two
				// conditions hold.
				if(finishTimer > 12288L || finishTimer > 32768L) {
					switch(finishStep) {
						// Step 1, the overlay with the goal, only follows a win when currentDialog
						// is 11. Otherwise the sequence jumps straight to the payout.
						case 0:
							if(currentDialog == 11 && raceOutcome == 1) {
								goalStep = findNthStepEnd(campaignStage * 3 + 2);
								++finishStep;
								return;
							}
							finishStep += 2;
							return;
						case 1:
							drawOverlay();
							return;
						case 2:
							if(raceOutcome == 1) {
								stats[16] = prizeMoney;
							}
							ammo += prizeMoney;
							setState(27);
							loadStep = 0;
							break;
					}
					return;
				}
				finishTimer += (long)frameTime;
			}
		}
		recordElapsedTime();
		loadPanicValue(0, 0);
		if(introTimer <= 0) {
			if(slowMotion) {
				setClipRect(0, 0, 240, 320);
				fillColorRect(0, 0, 0, 240, 30);
				fillColorRect(0, 0, 290, 240, 30);
			} else {
				drawOverlay();
			}
		}

		if(slowMotion && introTimer <= 0) {
			bonusGoal = bonusTarget;
			int spd;
			if((spd = bonusGoal - bonusShown) > 0) {
				// Speeds up the shown bonus so it reaches bonusGoal roughly when slowMotionTimer
				// runs out. Example: 100 left, frameTime 87 and timer 870 add 10. Any overshoot is
				// clamped below.
				bonusShown += frameTime * spd / slowMotionTimer;
			}

			if(bonusShown > bonusGoal) {
				bonusShown = bonusGoal;
			}
		}
		stateInit = false;
	}

	private static void recordElapsedTime() {
		long var1;
		if(player.section <= lastSection) {
			var1 = System.currentTimeMillis();
			// A lap start is stamped once, on the first frame at segment 0 of a section, and 0
			// marks an unset start. Section 0 never records a lap time.
			if(player.segment == 0 && lapStarts[player.section] == 0L) {
				lapStarts[player.section] = var1 - pausedTime;
			}

			if(player.section > 0) {
				lapTime = var1 - lapStarts[player.section] - pausedTime;
				lapTimes[player.section] = var1 - lapStarts[player.section] - pausedTime;
			}
		}

	}

	private static void updateRetryTimer() {
		if(soundOff > 0) {
			if(stateInit && canSkip) {
				stateInit = false;
				gameOverTimer = 2048;
			}
		} else {
			// With soundOff at 0 the timer is set to one frame, so the next line expires it at
			// once and the state change is queued on the same call.
			gameOverTimer = frameTime;
		}

		gameOverTimer -= frameTime;
		if(gameOverTimer <= 0) {
			continueIndex = 0;
			queueState(9, 26);
		}

	}

	private static void updateRespawn() {
		graphics.setColor(0);
		setClipRect(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		respawnTimer -= frameTime;
		// The screen stays black until respawnTimer goes negative. The player is then put back at
		// its section, segment and offset, and the shared LevelData timers and schedule are
		// cleared before leaving.
		if(respawnTimer < 0) {
			player.reset(player.section, player.segment, player.offset, 0);
			respawnLateral = player.lateral;
			player.hitLocked = false;
			player.grounded = false;
			player.fallTimer = 0;
			LevelData.flyTimer = 0;
			LevelData.pendingEffect = -1;
			LevelData.clearSchedule();
			enterNextState();
		}

	}

	private static void updateRaceStart() {
		if(startPhase != 1) {
			startTimer += frameTime;
		}

		LevelData.advanceTimer(frameTime);
		int stepX = 0;
		int stepY = 0;
		switch(startPhase) {
			case 0:
				// camera zooms in from far out to its start distance
				cameraZoom = 660;
				// The ease factor falls from 4096 to 0 over 6144 timer units and is squared, so
				// the zoom starts at 660 + 800 = 1460 and slows as it nears 660. Example:
				// startTimer 3072 gives ease 2048, squared 1024, zoom 660 + 200 = 860.
				int ease = 4096 - (startTimer << 12) / 6144;
				int var10 = ease * ease >> 12;
				cameraZoom += 800 * var10 >> 12;
				cameraZoom = Math.max(660, cameraZoom);
				player.state = 0;
				if(startTimer > 6144) {
					++startPhase;
					break;
				}
				if(startTimer > 6144) {
					startPhase += 2;
				}
				break;
			case 1:
				cameraZoom = 660;
				startTimer = 0;
				break;
			case 2:
				cameraZoom = 660;
				if(startTimer > 6144) {
					startTimer = 0;
					++startPhase;
				}
				break;
			case 3:
				cameraZoom = 660;
				if(startTimer > 2457) {
					startTimer = 0;
					++startPhase;
				}
				break;
			case 4:
				cameraZoom = 660;
				if(startTimer > 2457) {
					startTimer = 0;
					++startPhase;
				}
				break;
			case 5:
				cameraZoom = 660;
				// Phase 5 also waits for the countdown animation to finish.
				if(startTimer > 2457 && countdownSprite.animationDone) {
					startTimer = 0;
					++startPhase;
				}
				break;
			case 6:
				player.state = 1;
				if(startTimer > 2457) {
					startTimer = 0;
					++startPhase;
				}
				break;
			case 7:
				player.velocity = 0;
				LevelData.resetHits();
				setState(35);
				eventFlags |= 262144;
				break;
		}

		renderFrame();
		drawOverlay();
		int spd = 0;
		// Phase 1 holds startTimer still and waits for key 13 or 5.
		if(startPhase == 1) {
			drawSprite(chalkSprite, 110, 160, 16, 12, -1);
			graphics.setClip(0, 0, 240, 320);
			if(longHelp) {
				for(int line = 0; line < 4; ++line) {
					drawGlyphLine(graphics, 336 + line, 112, 135 + line * 15, 99, 3);
				}
			} else {
				drawGlyphLine(graphics, 298, 120, 150, 99, 3);
				drawGlyphLine(graphics, 301, 120, 185, 99, 3);
				if(!longHelp) {
					icon.drawFrame(graphics, 120, 160, 57);
				}
			}

			if(isKeyDown(13) || isKeyDown(5)) {
				++startPhase;
			}

			drawSoftKeys(-1, 5);
		}

		if(startPhase > 1) {
			resetClip();
			countdownSprite.update();
			countdownSprite.draw(graphics);
			if(35 == gameState) {
				startSheet.releaseImages();
			}
		}

		int var9 = player.velocity;
		int jumpTableArr1 = player.jumpTable[1];
		int var7;
		if(keyStates[5] <= 0 && keyStates[1] <= 0) {
			// The blend weight is frameTime * 3 out of 4096, capped at 4096 so it cannot
			// overshoot. At frameTime 350 velocity covers 1050/4096 of the gap to 0 each frame,
			// about a quarter.
			var7 = Math.min(Math.max(frameTime * 3, 0), 4096);
			player.velocity += var7 * -player.velocity >> 12;
		} else {
			if(keyStates[5] == 1 || keyStates[1] == 1) {
				LevelData.schedule(14, 4096, false, 10);
			}

			player.tickTimer(frameTime);
			var7 = Math.min(Math.max(frameTime * 3, 0), 4096);
			// While key 5 or 1 is held the target is 150% of jumpTable[1], so velocity rises past
			// that threshold. Crossing it in either direction sets the flags below.
			player.velocity += var7 * (jumpTableArr1 * 150 / 100 - player.velocity) >> 12;
		}

		if(var9 < jumpTableArr1 && player.velocity >= jumpTableArr1) {
			eventFlags |= 131072;
		} else if(var9 >= jumpTableArr1 && player.velocity < jumpTableArr1) {
			eventFlags |= 262144;
		}

	}

	private static void updateQuitConfirm() {
		// The scene is drawn only once on entry; later frames draw the dialog over it.
		if(stateInit) {
			renderFrame();
			drawOverlay();
			dialogTimers[1] = 0;
			dialogOpen[1] = true;
			stateInit = false;
		}

		decoSprite.drawFrame(graphics, 120, 160, 17);
		dialogOpen[1] = false;
		int var1;
		if((var1 = pollCycle(13, 2, 3, 4, 5)) < 0 || isKeyDown(13)) {
			// Entry 1 leads where the pause entry in menuCursors[12] points. Pause entries other
			// than 1, 4 and 5 leave this dialog open.
			switch(menuCursors[13]) {
				case 0:
					setState(28);
					break;
				case 1:
					switch(menuCursors[12]) {
						case 1:
							setState(26);
							menuReturnStep = 0;
							break;
						case 4:
							setState(27);
							loadStep = 0;
							break;
						case 5:
							setState(59);
					}
			}
		}

		drawHudSprite(60 - menuCursors[13] * 60, 164);
		drawSoftKeys(-1, 5);
	}

	private static void updateMenuExitConfirm() {
		if(stateInit) {
			drawModeMenu();
			stateInit = false;
		}

		decoSprite.drawFrame(graphics, 120, 160, 17);
		dialogOpen[1] = false;
		int var1;
		if((var1 = pollCycle(13, 2, 3, 4, 5)) < 0 || isKeyDown(13)) {
			switch(menuCursors[13]) {
				case 0:
					setState(41);
					break;
				case 1:
					queueState(8, 26);
					break;
			}
		}

		drawHudSprite(60 - menuCursors[13] * 60, 165);
		drawSoftKeys(-1, 5);
	}

	private static void updatePauseMenu() {
		if(stateInit) {
			renderFrame();
			drawOverlay();
			dialogTimers[0] = 0;
			dialogOpen[0] = true;
			stateInit = false;
			scrollOffset = 0;
			stateInit = false;
			stopMusic();
		}

		drawSprite(chalkSprite, 120, 170, 19, 18, -1);
		icon.drawFrame(graphics, 120, 160, 49);
		if(soundOff == 1) {
			icon.drawFrame(graphics, 120, 160, 56);
		} else {
			icon.drawFrame(graphics, 120, 160, 53);
		}

		int var6;
		if((var6 = pollCycle(12, 6, 2, 1, 5)) < 0 || isKeyDown(13)) {
			int i=0;
			switch(menuCursors[12]) {
				case 0:
					enterNextState();
					clearKeys();
					if(currentDialog != 1 && currentDialog != 5){
						i = trackIndex;
					}else{
						// Campaign stages above 7 reuse earlier tracks: stage 9 plays
						// musicTracks[2].
						if(campaignStage > 7) {
							i = campaignStage - 7;
						} else {
							i = campaignStage;
						}
					}
					prepareRestart();
					startMusic(musicTracks[i], -1);
					break;
				case 1:
					setState(29);
					break;
				case 2:
					// Toggles soundOff between 0 and 1.
					soundOff = (soundOff+1)%2;
					if(soundOff == 1) {
						stopMusic();
					}
					break;
				case 3:
					loadSpriteSheet(0);
					mapSprites = new SpriteSheet();
					mapSprites.loadResource("/dj");
					mapSprites.buildFrames(0, 4);
					mapobject = new LevelData(-1, -1, 21, 0, mapSprites, true);
					previousState = gameState;
					setState(15);
					break;
				case 4:
					setState(29);
					break;
				case 5:
					setState(29);
					break;
			}
		}

		drawHudSprite(0, 127 + menuCursors[12] * 21);
		drawSoftKeys(-1, 5);
	}
}
