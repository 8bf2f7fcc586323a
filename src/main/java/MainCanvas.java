import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

	static int stepCount;
	static int selection;
	static int loadProgress;
	static int lapCount;
	static final int[] primaryTable;
	static final int[] secondaryTable;
	static int keyState;
	static int lastKey;
	static GameObject cursorSprite;
	static GameObject menuFont;
	static GameObject ball;
	static GameSupport support;
	static GameObject titleSprite;
	static Font font;
	static int actorCount;
	static GameObject hudSprite;
	static GameObject gaugeSprite;
	static GameObject[] digitSprites;
	static GameObject logoSprite;
	static GameObject dialog;
	static GameObject icon;
	static GameObject focusSprite;
	static GameObject itemPanel;
	static GameObject arrowSprite;
	static GameObject confirm;
	static boolean[] flagArray;
	static int[] itemLevels;
	static boolean paused;
	static int confirmIndex;
	static int menuIndex;
	static int gameTimer;
	static int raceResult;
	static GameObject[] sceneSprites;
	static Graphics graphics;
	static byte[] dataBufferA;
	static byte[] axisState;
	static int frameCounter;
	static GameObject playerCar;
	static int currentScreen;
	static Image cannonImage;
	static int battleMode;
	static boolean bonusFlag;
	static int cameraDepth;
	static int[] trackInfo;
	static Image bgTile;
	static Image groundTile;
	static int bgScrollX;
	static int groundScrollX;
	static int bobOffset;
	static short[] itemTypes;
	static int[] baseColumn;
	static short[] objectCounts;
	static GameObject[][] layoutY;
	static int clipLimit;
	static GameObject[] actors;
	static boolean buttonPressed;
	static int[][] buttonGrid;
	static int buttonRow;
	static int[] palette2;
	static int[] hintIds;
	static byte[] byteTable;
	static int distance;
	static int helpIndex;
	static long startTime;
	static int activeUnit;
	static boolean hudHidden;
	static int netRetries;
	static long elapsedTime2;
	static boolean netReady;
	static int currentCourse;
	static short[] sineTable;

	static int[][] hintGroups;

	static int countC;

	private static void fillTrapezoid(int x1, int y1, int x2, int y2, int y3, int y4, int l, int r, int rgb, int frame) {
		int yCut = y3;
		int xEnd;
		int xStart;
		int yEnd;
		if (y1 < x1) {
			if (x1 > r) {
				// Clips the slanted edge at r and moves the triangle's cut point along the edge by
				// linear interpolation. With y4=100, y3=200, y1=50, x1=250 and r=240: 100 +
				// 100*190/200 + 1 = 196.
				yCut = y4 + (y3 - y4) * (r - y1) / (x1 - y1) + 1;
				x1 = r;
			}
			xEnd = x1;
			xStart = y1;
			yEnd = y4;
		} else {
			if (y1 > r) {
				y1 = r;
			}
			xEnd = y1;
			xStart = x1;
			yEnd = y3;
		}
		int temp;
		// Nothing is drawn unless min(x2, y2) lies left of r.
		if ((temp = Math.min(x2, y2)) < r) {
			if (temp < xStart) {
				graphics.setColor(rgb);
				if (temp < l) {
					temp = l;
				}
				graphics.fillRect(temp, y4, xEnd - temp, y3 - y4);
			}
			graphics.setColor(frame);
			if (xStart < r) {
				graphics.fillTriangle(x1, yCut, y1, y4, xEnd, yEnd);
			}
			if (xEnd < r) {
				graphics.fillRect(xEnd, y4, r - xEnd, y3 - y4);
			}
		}
	}

	static int[] hintOffsets;
	
	private static void drawBackground() {



		// Two copies 240 apart cover the screen, so the scroll offsets must stay within 0..240.
		// Anchors are LEFT|TOP for the sky and LEFT|BOTTOM for the ground, which ends at
		// clipLimit.
		int bgX = bgScrollX;
		int gndX = groundScrollX;
			fillColorRect(palette2[currentCourse], 0, 0, 240, clipLimit );
			
			// 背景
			graphics.drawImage(bgTile , bgX, 0, 0x4 | 0x10);
			graphics.drawImage(bgTile, bgX - 240, 0, 0x4 | 0x10);
			// 地面
			graphics.drawImage(groundTile, gndX, clipLimit, 0x4 | 0x20);
			graphics.drawImage(groundTile, gndX - 240, clipLimit, 0x4 | 0x20);

	}

	private static void renderFrame() {
		drawSky();
		drawTrack();
		drawRoadSegments();
		drawBackground();
		// Scene and actor sprites must be queued before drawSprites. The player goes in last, so
		// it sorts after others of equal depth.
		if (!buttonPressed) {
			for (int i = 0; i < 32; i++) {
				insertSorted(sceneSprites[i]);
			}
		}
		
		
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].lane >= 0) {
				insertSorted(actors[i]);
			}
		}
		insertSorted(playerCar);
		drawSprites();
		// Boost effects draw when boosting or when boostLevel is above 1. The streaks below need a
		// level above 2.
		if (!playerCar.boosting && playerCar.boostLevel <= 1) {
			// 何もしない
		} else {
			drawTrack();
			drawFrameRect(1, 1, 238, 318);
			int rx, ry, x, y, yy, i;
			for (i = 0; i < 5; i++) {
				// sineTable has 2048 steps per turn. Reading it at 512 minus the angle gives the
				// cosine.
				rx = sineTable[(512 - buttonGrid[i][0])
						& 2047] << 4;
				ry = sineTable[buttonGrid[i][0] & 2047] << 4;
				y = (60 - bobOffset + buttonGrid[i][1]) / 10;
				if (buttonGrid[i][0] >= 624 && buttonGrid[i][0] <= 1416) {
					graphics.setColor(palette2[7]);
				} else {
					graphics.setColor(palette2[8]);
				}
				graphics.drawLine(120 + (rx * 20 >> 12),
						170 + bobOffset + (ry * 20 >> 12),
						120 + buttonRow + (rx * y >> 12), 170 + bobOffset + (ry * y >> 12));
			}
			int j;
			initParticles();
			if (playerCar.boostLevel > 2) {
				// Picks one of 8 groups and changes every second frame, so hintGroups needs at
				// least 8 entries. hintOffsets holds triples indexed by group value * 3.
				j = frameCounter >> 1 & 7;
				int group[] = hintGroups[j];
				int n = 0;
				while (n < group.length) {
					j = group[n] * 3;
					x = hintOffsets[j] + playerCar.offsetX - playerCar.steering * 15;
					y = hintOffsets[j + 1] + playerCar.offsetY;
					yy = 320 - hintOffsets[j + 2];
					// Avoids a division by zero in 125 - y. Otherwise (rx, yy) lies on the line
					// through (120, 125) and (x, y), so each streak points away from that centre.
					if (y == 120 + 5) {
						rx = x;
					} else {
						rx = 120 - ((120 - x << 12) / (125 - y) * (125 - yy) >> 12);
					}
					graphics.setColor(14600869);
					graphics.drawLine(x, y, rx, yy);
					n++;
				}
			}
		}
		int x = 0;
		int y = -13;
		if (currentCourse == 2) {
			x += 4;
			y++;
		} else if (currentCourse == 3) {
			x--;
			y -= 2;
		} else if (currentCourse == 5) {
			y += 2;
		}
		// The map icons use index 0 for the player and e+1 for actors. drawActor adds this to
		// frame 155.
		if (!hudHidden && currentScreen == 35) {
			if (playerCar.section != 0 && battleMode == -1) {
				graphics.drawImage(cannonImage, 10 + x, 80 + y, 0x4 | 0x10);
				for (int e = 0; e < actorCount; e++) {
					if (actors[e].visible) {
						moveSprite(actors[e], e + 1);
					}
				}
				moveSprite(playerCar, 0);
			}

		}
		drawPanels();
		if (currentScreen == 35) {
			if (!bonusFlag) {
				if (battleMode == -1) {
					drawMenu();
				}
			}
		}
	}

	private static void drawPanels() {
		int i;
		// Resets the clip to the full 240x320 screen, since the earlier drawing may leave a
		// smaller one.
		graphics.setClip(0, 0, 240 , 320 );
		graphics.setColor(0x0FFFFFFF);
		if (!paused) {
			if (playerCar.pendingHint == -1 || dialog.finished) {
			} else {
				placeElement(dialog, 240 / 2, 320 - 70 - 58, true);
			}
			// Flags at most one new item per frame and moves the menu cursor back to the first
			// slot.
			if (dialog.finished) {
				for (i = 0; i < gameTimer; i++) {
					if (itemLevels[i] != 0) {
						if (!flagArray[i]) {
							flagArray[i] = true;
							menuIndex = 0;
							break;
						}
					}
				}
			}
		}
		// confirmIndex is cleared only after the confirm element reports finished.
		if (confirmIndex != -1) {
			if (!paused) {
			} else {
				return;
			}
			if (!dialog.finished) {
			} else {
				placeElement(confirm, 240 / 2, 320 - 70 - 58, true);
				if (confirm.finished) {
					confirmIndex = -1;
				} else {
					return;
				}
			}
		} else {
			return;
		}
	}

	private static void drawMenu() {
		int i;
		itemPanel.drawAt(graphics, 316, 160, 70);
		for (i = 0; i < itemLevels.length; i++) {
			if (i >= gameTimer) {
				itemPanel.drawAt(graphics, 217, 57 + (itemLevels.length - i) * 34, 72);
			} else {
				itemPanel.drawParts(graphics, 217, 57 + (itemLevels.length - i) * 34, 71, 7);
			}
		}
		for (i = 0; i < gameTimer; i++) {
			graphics.setClip(0, 0, 240 , 320 );
			if (!flagArray[i]) {
				continue;
			}
			if (!hudHidden) {
				activateItem(i);
			}
			// Runs after activateItem, so a level-7 item is handled as level 8 from the next frame
			// on.
			if (itemLevels[i] == 7) {
				itemLevels[i] = 8;
			}
			// Level 15 shows frame 39 for units 2, 3 and 4, in place of frame 35.
			if ((activeUnit == 2 || activeUnit == 4 || activeUnit == 3)
					&& itemLevels[i] == 15) {
				itemPanel.drawAt(graphics, 217, 165 - i * 37, 39);
			} else {
				itemPanel.drawAt(graphics, 217, 165 - i * 37, 20 + itemLevels[i]);
			}
		}
		// menuIndex must be -1 or a valid index into itemLevels.
		if (menuIndex != -1 && itemLevels[menuIndex] != 0) {
			placeElement(arrowSprite, 217, 165 - menuIndex * 37, false);
			if ((distance & (1 << 20)) == 0) {
				if (focusSprite.animation != 1) {
					focusSprite.setFrame(1);
				}
			}
		}
		if (dialog.finished) {
			if (!flagArray[0]) {
				playerCar.pendingHint = -1;
			}
		}
	}

	private static void moveSprite(GameObject lb, int index) {
		int p = 0;
		// Courses above 7 reuse the maps of courses 0 onward, so 8 becomes 0.
		int course = currentCourse;
		if (currentCourse > 7) {
			course = currentCourse - 7 - 1;
		}
		p = directionFor(course, lb);
		switch(p) 
		{
		case 1:
			drawActor(lb, index, -1, 0);
			break;
		case 2:
			drawActor(lb, index, 1, 0);
			break;
		case 3:
			drawActor(lb, index, 0, 1);
			break;
		case 4:
			drawActor(lb, index, 0, -1);
			break;
		case 5:
			drawActor(lb, index, -1, 1);
			break;
		case 6:
			drawActor(lb, index, 1, -1);
			break;
		case 7:
			drawActor(lb, index, 1, 1);
			break;
		case 8:
			drawActor(lb, index, -1, -1);
			break;
		default:
			break;
		}
	}

	/**
	 * Maps a segment 0..199 of each course map to a direction code 1..8, whose offsets are listed
	 * in moveSprite. It returns 0 when no range matches, and then no icon is drawn.
	 */
	private static int directionFor(int i, GameObject lb) {
		int p = 0;
		switch(i)
		{
		case 0:
			if ((lb.segment < 35 && lb.segment >= 0) || (lb.segment < 193 && lb.segment >= 178)) {
				p = 1;
			} else if ((lb.segment < 117 && lb.segment >= 88) || (lb.segment < 153 && lb.segment >= 138)) {
				p = 2;
			} else if (lb.segment < 78 && lb.segment >= 35) {
				p = 3;
			} else if ((lb.segment < 138 && lb.segment >= 130) || (lb.segment < 167 && lb.segment >= 153)) {
				p = 4;
			} else if (lb.segment < 130 && lb.segment >= 117) {
				p = 6;
			} else if (lb.segment < 88 && lb.segment >= 78) {
				p = 7;
			} else if ((lb.segment < 200 && lb.segment >= 193) || (lb.segment < 178 && lb.segment >= 167)) {
				p = 8;
			}
			break;
		case 1:
			if (lb.segment < 47 && lb.segment >= 0) {
				p = 1;
			} else if ((lb.segment < 111 && lb.segment >= 89) || (lb.segment < 129 && lb.segment >= 121)) {
				p = 2;
			} else if ((lb.segment < 51 && lb.segment >= 47) || (lb.segment < 89 && lb.segment >= 82)
					|| (lb.segment < 148 && lb.segment >= 129)) {
				p = 3;
			} else if ((lb.segment < 121 && lb.segment >= 114)
					|| (lb.segment < 181 && lb.segment >= 170)) {
				p = 4;
			} else if ((lb.segment < 63 && lb.segment >= 51) || (lb.segment < 82 && lb.segment >= 72)) {
				p = 5;
			} else if ((lb.segment < 114 && lb.segment >= 111)
					|| (lb.segment < 170 && lb.segment >= 148)
					|| (lb.segment < 192 && lb.segment >= 181)) {
				p = 6;
			} else if (lb.segment < 72 && lb.segment >= 63) {
				p = 7;
			} else if (lb.segment < 200 && lb.segment >= 192) {
				p = 8;
			}
			break;
		case 2:
			if ((lb.segment < 29 && lb.segment >= 0) || (lb.segment < 96 && lb.segment >= 79)) {
				p = 1;
			} else if (lb.segment < 133 && lb.segment >= 117) {
				p = 2;
			} else if (lb.segment < 67 && lb.segment >= 29) {
				p = 3;
			} else if (lb.segment < 200 && lb.segment >= 157) {
				p = 4;
			} else if (lb.segment < 79 && lb.segment >= 67) {
				p = 5;
			} else if (lb.segment < 157 && lb.segment >= 133) {
				p = 6;
			} else if (lb.segment < 117 && lb.segment >= 96) {
				p = 7;
			}
			break;
		case 3:
			if (lb.segment < 11 && lb.segment >= 0) {
				p = 1;
			} else if ((lb.segment < 43 && lb.segment >= 31) || (lb.segment < 101 && lb.segment >= 91)
					|| (lb.segment < 120 && lb.segment >= 111)) {
				p = 2;
			} else if (lb.segment < 91 && lb.segment >= 49) {
				p = 3;
			} else if (lb.segment < 171 && lb.segment >= 120) {
				p = 4;
			} else if (lb.segment < 25 && lb.segment >= 11) {
				p = 5;
			} else if (lb.segment < 157 && lb.segment >= 133) {
				p = 6;
			} else if ((lb.segment < 49 && lb.segment >= 43) || (lb.segment < 31 && lb.segment >= 25)
					|| (lb.segment < 111 && lb.segment >= 101)) {
				p = 7;
			} else if (lb.segment < 200 && lb.segment >= 171) {
				p = 8;
			}
			break;
		case 4:
			if ((lb.segment < 24 && lb.segment >= 0) || (lb.segment < 194 && lb.segment >= 185)) {
				p = 1;
			} else if ((lb.segment < 58 && lb.segment >= 52) || (lb.segment < 100 && lb.segment >= 92)
					|| (lb.segment < 145 && lb.segment >= 113)) {
				p = 2;
			} else if (lb.segment < 52 && lb.segment >= 36) {
				p = 3;
			} else if ((lb.segment < 113 && lb.segment >= 100) || (lb.segment < 157 && lb.segment >= 145)) {
				p = 4;
			} else if (lb.segment < 36 && lb.segment >= 24) {
				p = 5;
			} else if (lb.segment < 92 && lb.segment >= 58) {
				p = 7;
			} else if ((lb.segment < 200 && lb.segment >= 194) || (lb.segment < 185 && lb.segment >= 157)) {
				p = 8;
			}
			break;
		case 5:
			if ((lb.segment < 37 && lb.segment >= 0) || (lb.segment < 160 && lb.segment >= 154)) {
				p = 1;
			} else if (lb.segment < 113 && lb.segment >= 87) {
				p = 2;
			} else if (lb.segment < 76 && lb.segment >= 46) {
				p = 3;
			} else if ((lb.segment < 154 && lb.segment >= 128) || (lb.segment < 172 && lb.segment >= 166)) {
				p = 4;
			} else if (lb.segment < 46 && lb.segment >= 37) {
				p = 5;
			} else if (lb.segment < 187 && lb.segment >= 172) {
				p = 6;
			} else if ((lb.segment < 87 && lb.segment >= 76) || (lb.segment < 128 && lb.segment >= 113)) {
				p = 7;
			} else if ((lb.segment < 200 && lb.segment >= 187) || (lb.segment < 166 && lb.segment >= 160)) {
				p = 8;
			}
			break;
		default:
			break;
		}
		return p;
	}

	private static void drawActor(GameObject lb, int index, int x, int y) {
		int dir = currentCourse;
		if (currentCourse > 7) {
			dir = currentCourse - 7 - 1;
		}
		// Segments 0 to 2 reset the icon to the course's base point, shifted left by the segment
		// number. After that, the position builds up across frames.
		if (lb.segment == 0) {
			lb.screenX = hintIds[dir * 2];
			lb.screenY = hintIds[dir * 2 + 1];
		} else if (lb.segment == 1) {
			lb.screenX = hintIds[dir * 2] - 1;
			lb.screenY = hintIds[dir * 2 + 1];
		} else if (lb.segment == 2) {
			lb.screenX = hintIds[dir * 2] - 2;
			lb.screenY = hintIds[dir * 2 + 1];
		}
		// Moves the icon one pixel in the given direction each time the segment passes the highest
		// one seen. For example, going from 5 to 6 with x=1 adds 1 to screenX.
		if (x > 0 && lb.lastSegment < lb.segment) {
			lb.screenX++;
		} else if (x < 0 && lb.lastSegment < lb.segment) {
			lb.screenX--;
		}
		if (y > 0 && lb.lastSegment < lb.segment) {
			lb.screenY++;
		} else if (y < 0 && lb.lastSegment < lb.segment) {
			lb.screenY--;
		}
		// Clears the high-water mark at the lap start. Without this, the last lap's value would
		// block every step.
		if (lb.segment == 0) {
			lb.lastSegment = -1;
		}
		if (x != 0 || y != 0) {
			if (lb.lastSegment < lb.segment) {
				lb.lastSegment = lb.segment;
			}
		}
		icon.drawAt(graphics, lb.screenX - 4, lb.screenY + 31 - 15, 155 + index);
	}

	private static void activateItem(int i) {
		if (currentScreen != 35) {
			return;
		}
		// Each help entry is marked by its own bit in distance, so it shows only once, and the bit
		// is saved through syncRecords before the screen changes.
		switch(itemLevels[i])
		{
		case 8:
			if ((distance & 1) != 0) {
				return;
			}
			distance |= 1;
			syncRecords(true);
			helpIndex = -1 + 244;
			break;
		case 9:
			if ((distance & 2) != 0) {
				return;
			}
			distance |= 2;
			syncRecords(true);
			helpIndex = -1 + 264;
			break;
		case 11:
			if ((distance & 8) != 0) {
				return;
			}
			distance |= 8;
			syncRecords(true);
			helpIndex = -1 + 269;
			break;
		case 12:
			if ((distance & 16) != 0) {
				return;
			}
			distance |= 16;
			syncRecords(true);
			helpIndex = -1 + 249;
			break;
		case 13:
		case 15:
			switch(activeUnit)
			{
			case 0:
			case 1:
				if ((distance & (1 << 12)) != 0) {
					return;
				}
				distance |= (1 << 12);
				syncRecords(true);
				helpIndex = -1 + 239 ;
				break;
			case 2:
			case 4:
				if ((distance & (1 << 13)) != 0) {
					return;
				}
				distance |= (1 << 13);
				syncRecords(true);
				helpIndex = -1 + 234;
				break;
			default:
				break;
			
			}
			break;
		case 14:
			if ((distance & (1 << 18)) != 0) {
				return;
			}
			distance |= (1 << 18);
			syncRecords(true);
			helpIndex = -1 + 259;
			break;
		case 16:
			if ((distance & (1 << 19)) != 0) {
				return;
			}
			distance |= (1 << 19);
			syncRecords(true);
			helpIndex = -1 + 254;
			break;
		case 17:
			switch(activeUnit)
			{
			case 3:
				if ((distance & (1 << 16)) != 0) {
					return;
				}
				distance |= (1 << 16);
				syncRecords(true);
				helpIndex = -1 + 274;
				break;
			default:
				break;	
			}
			break;
		case 18:
			if ((distance & 4) != 0) {
				return;
			}
			distance |= 4;
			syncRecords(true);
			helpIndex = -1 + 284;
			break;
		default:
			break;
		}
		// helpIndex is not cleared in this method, so a value left from earlier also leads to
		// state 49.
		if (helpIndex != 0) {
			setState(49);
			accumulateTime();
		}
	}

	static void handleKey(int key) {

		switch (key) {
		case 3:
			if ((distance & (1 << 8)) != 0) {
				return;
			}
			distance |= (1 << 8);
			startTime = System.currentTimeMillis();
			syncRecords(true);
			helpIndex = -1 + 289 ;
			break;
		case 37:
			if ((distance & (1 << 9)) != 0) {
				return;
			}
			distance |= (1 << 9);
			syncRecords(true);
			helpIndex = -1 + 289 ;
			break;
		case 11:
			if ((distance & (1 << 10)) != 0) {
				return;
			}
			distance |= (1 << 10);
			startTime = System.currentTimeMillis();
			syncRecords(true);
			helpIndex = -1 + 289;
			break;
		case 100:
			helpIndex = -1 + 342;
			countC++;
			break;
			
		case 101:
			if (dataBufferA[3] > 0) {
				countC++;
			} else {
				System.out.println("画左箭头");
			}
			break;
			
		case 102:
			if (dataBufferA[4] > 0) {
				countC++;
			} else {
				System.out.println("画右箭头");
			}
			break;
			
		case 103:
			if (dataBufferA[2] > 0) {
				countC++;
				startTime = System.currentTimeMillis();
				ball.setFrame(11);
				// For example, section 2 with segment 15 gives 400 + 35 = 435.
				netRetries = 200 * playerCar.section ;
				netRetries += playerCar.segment + 20 ;
				// playerCar.segment plus the offset must stay inside itemTypes.
				itemTypes[playerCar.segment + 4] = 4;
			} else {
				System.out.println("画下箭头");
			}
			break;
		case 105:
			helpIndex = -1 + 347;
			countC++;
			break;
		case 106:
			countC--;
			netRetries = 200 * playerCar.section ;
			netRetries +=  playerCar.segment + 20 ;
			itemTypes[playerCar.segment + 1] = 4;
			break;
			case 107:
				helpIndex = -1 + 352;
				countC++;
				break;
		case 108:
			ball.setFrame(11);
			itemTypes[playerCar.segment + 1] = 4;
			netRetries = 200 * playerCar.section ;
			netRetries +=  playerCar.segment + 10 ;
			countC++;
			break;
		case 109:
			itemTypes[playerCar.segment + 1] = 4;
			break;
		case 110:
			helpIndex= -1 + 357;
			countC++;
			break;
		case 111:
			helpIndex = -1 +362;
			break;
		case 112:
			ball.setFrame(12);
			actors[4].timer = 0;
			netRetries = 200 * playerCar.section ;
			netRetries +=  playerCar.segment + 20 ;
			// Sets the counter to 13 directly instead of stepping it.
			countC = 13;
			break;
		case 113:
			helpIndex = -1 + 362;
			countC++;
			break;
		case 114:
			ball.setFrame(12);
			netRetries = 200 * playerCar.section ;
			netRetries +=  playerCar.segment + 4 ;
			countC++;
			break;
			case 115:
			helpIndex = -1 + 367;
			countC++;
			break;
		// Only an unlisted key clears helpIndex. Cases that leave it untouched keep its earlier
		// value for the check below.
		default:
			helpIndex = 0;
			break;
		}
		if (helpIndex != 0) {
			setState(49);
			accumulateTime();
		}

	}

	private static void accumulateTime() {
		if (netReady) {
			if (currentScreen <= 2) {
				return;
			}
			if (currentScreen == 49) {
			} else {
				// Turns a start timestamp into an elapsed time, so elapsedTime2 must hold a start
				// time on entry.
				elapsedTime2 = System.currentTimeMillis() - elapsedTime2;
			}
		}
	}
	
	/**
	 * Buckets an object into one of the 8 stripes ahead of baseColumn[0], wrapping around the
	 * track length in trackInfo[18]. For example, segment 3 with base 198 and length 200 gives
	 * stripe 5. Stripe 7 takes only objects nearer than cameraDepth. Each stripe stays sorted by
	 * falling depth.
	 */
	private static void insertSorted(GameObject lb) {
		if (!lb.visible) return;
		int stripe = lb.segment - baseColumn[0];
		if (stripe < 0)
			stripe += trackInfo[18];
		if (stripe < 7 || (stripe == 7 && lb.depth < cameraDepth)) {
			if (!lb.isInStripe(stripe))
				return;
			int count = objectCounts[stripe];
			GameObject[] strip = layoutY[stripe];
			// When a stripe is full, the object is silently not drawn this frame. The shift below
			// writes strip[count], which this check keeps in range.
			if (count < strip.length) {
				int i;
				for (i = 0; i < count; i++) {
					// The scan stops at the first strictly smaller depth, so a newcomer lands
					// after any entries of equal depth, and insertion order breaks ties.
					if (strip[i].depth < lb.depth)
						break;
				}
				for (int j = count; j > i; j--)
					strip[j] = strip[j - 1];
				strip[i] = lb;
				objectCounts[stripe]++;
			}
		}
	}

	private static void initTables() {
		startIndex = new int[10];
		cursorRow = new boolean[10];
		cursorVisible = true;
	}

	/**
	 * Clears every slot, whatever slot is passed.
	 */
	private static void resetTables(int slot) {

		for (int i = 0; i < 10; i++) {
			startIndex[i] = 0;
			cursorRow[i] = false;
		}
		cursorVisible = true;

	}

	
	static int startIndex[];
	static boolean cursorRow[];

	/**
	 * Steps byteTable[i] around 0..size-1. Adding size-1 instead of subtracting 1 keeps the value
	 * non-negative, so 0 stepped back with size 4 becomes 3. Pressing both directions in one poll
	 * cancels out. The stored value is cast to byte, so size must fit in a byte.
	 */
	private static int pollCycle(int i, int size, int next, int prev, int active) {
		if (axisState[next] < 0)
			byteTable[i] = (byte) ((byteTable[i] + 1) % size);
		if (axisState[prev] < 0)
			byteTable[i] = (byte) ((byteTable[i] + size - 1) % size);
		// Movement is applied before this check, so a press of the active key still moves the
		// cursor, but the caller gets -1.
		if (axisState[active] < 0)
			return -1;
		return ((int) byteTable[i]);
		
	}
	
	static boolean cursorVisible;

	/**
	 * Only one direction applies per poll, and next wins over prev. Without preserve, the index
	 * stops at 0 and size-1. With it, the index wraps. Returns -1 when neither key is down.
	 */
	private static int pollRepeatKey(int slot, int size, int next, int prev, boolean preserve) {
		if (cursorVisible && (dataBufferA[5] < 0 || dataBufferA[13] < 0)) {
			return size;
		}
		if (dataBufferA[next] < 0) {
			if (startIndex[slot] == 0) {
				if (preserve)
					startIndex[slot] = size - 1;
			} else {
				startIndex[slot]--;
			}
			cursorRow[slot] = true;
			return startIndex[slot];
		}
		if (dataBufferA[prev] < 0) {
			if (startIndex[slot] == size - 1) {
				if (preserve)
					startIndex[slot] = 0;
			} else {
				startIndex[slot]++;
			}
			cursorRow[slot] = true;
			return startIndex[slot];
		}
		return -1;
	}
	
	/**
	 * size is drawn at the left and active at the right. A negative value skips that side.
	 */
	private static void drawArrows(int active, int size) {
		int top = size;
		int bottom = active;
		if (top >= 0)
			menuFont.drawAt(graphics, 20, 320 - 10 - 4, top);
		if (bottom >= 0)
			menuFont.drawAt(graphics, 240 - 20, 320 - 10 - 4,
					bottom);
	}

	private static void fillColorRect(int rgb, int leftX, int topY,
			int width, int height) {
		graphics.setColor(rgb);
		setClip(leftX, topY, width, height);
		graphics.fillRect(leftX, topY, width, height);
	}
	
}
