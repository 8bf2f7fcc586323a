import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	static int counter;
	static short glyphRows[][];
	static int clipLeft;
	static int cursorIndex;
	static int gameMode;
	static final int actorY[];
	static final int[] colorTable;
	static int lives;
	static int cursorIndex2;
	static int cursorY;
	static int lastCursorY;
	static int animFrame;
	static int animCounter;
	static int[][] intGrid;
	static SpriteSheet currentScreen2;
	static SpriteSheet cursorSprites;
	static SpriteSheet glyphSprites;
	static LevelData actorList[];
	static LevelData goal;
	static SpriteSheet armorSprites;
	static LevelData focusSprite2;
	static SpriteSheet lgScreen;
	static Image frameImages[];
	static Font hudFont2;
	static long frameTicks;
	static String playerName;
	static Graphics graphics;
	static long frameStartMs;
	static byte dataBufferA[];
	static byte axisState[];
	static boolean loadingFlag;
	static long elapsedTime;
	static boolean pausedFlag;
	static int frameCounter;
	static int frameDelta;
	private static long lastFrameMs;
	static long totalPlayTime;
	private static boolean showDebugInfo;
	static int savedX;
	static int savedY;
	static int currentScreen;
	static int missCount;
	static int bonusCount2;
	static boolean needsRedraw;
	static boolean fastMode;
	static boolean clearSlots;
	static boolean dirty;
	static String currentPath;
	static int battleMode;
	static boolean battleActive;
	static int counters[];
	static boolean animLoaded;
	static boolean bossDefeated;
	static int exitCode;
	static byte flagBytes[];
	static int gridOffsets[];
	static byte gridCells[][];
	static Image[][] gridTiles;
	static int gridCols;
	static int cellY;
	static boolean bonusFlag;
	static boolean buttonEnabled;
	static int buttonFocus;
	static Image backImage;
	static Image frontImage;
	static Graphics backGraphics;
	static int[][] cache;
	static byte[] fontData;
	static short[] fontWidths;
	static short fontCount;
	static byte[] groupLengths;
	static short[] kerningTable;
	static short[] ambientShorts;
	static SpriteSheet fontBundle;
	static int fadeTimer;
	static int helpPage;

    GameCanvas() {
        setFullScreenMode(true);
        dataBufferA = new byte[15];
        axisState = new byte[15];
        setState(1);
        // -1 marks no queued state yet.
        missCount = -1;
        bonusCount2 = -1;
        needsRedraw = true;
    }
	public final void hideNotify() {
        // Remembers the screen that was hidden. The check keeps a second hide while on screen 52
        // from overwriting it.
        if(currentScreen != 52) {
            helpPage = currentScreen;
        }
		pauseGame();
		stopMusic();
	}

	public final void showNotify() {
		// Only screens outside these ranges resume directly. All others are sent to screen 52 on
		// return.
		if(currentScreen > 1 && currentScreen < 35 || currentScreen >= 40 && currentScreen != 48 && currentScreen != 49 && currentScreen != 53) {
			setState(52);
		}
		if (currentScreen == 49 || currentScreen == 38) {
			startMusic(savedX, savedY);
        }
		needsRedraw = true;
		resumeGame();
	}

    static void pauseGame() {
        accumulateTime();
        // Setting loadingFlag stops both repaint requests in run and the body of renderFrame until
        // resumeGame clears it.
        loadingFlag = true;
        clearKeys();
        stopMusic();
    }

    static void resumeGame() {
        accumulateTime();
        needsRedraw = true;
        fastMode = true;
        clearKeys();
        lastFrameMs = System.currentTimeMillis();
        loadingFlag = false;
        fadeTimer = 6;
    }

    static void markExit() {
        currentScreen = -1;
    }

	public final void run() {
        setCommandListener(null);
        setFullScreenMode(true);
        pausedFlag = true;
        // The loop ends only when currentScreen goes negative, as markExit does. No painting
        // happens while loadingFlag is set, but the 66 ms pacing continues.
        while (currentScreen >= 0) {
            frameStartMs = System.currentTimeMillis();
            if (!loadingFlag) {
                repaint();
                serviceRepaints();
                frameTicks++;
            }
            // busy-wait to hold roughly 15 frames per second
            while (System.currentTimeMillis() - frameStartMs < 66L);
        }
        KART6.app.destroyApp(true);
	}

	public final void paint(Graphics graphics) {
		renderFrame(graphics);
	}

	private static void renderFrame(Graphics target) {
		if (!pausedFlag) {
			return;
		}
		if (loadingFlag) {
            return;
        }
		elapsedTime = System.currentTimeMillis();
		// resumeGame resets lastFrameMs, so the time spent hidden is not counted in frameDelta or
		// totalPlayTime.
		frameDelta = (int)(elapsedTime - lastFrameMs);
		lastFrameMs = elapsedTime;
		totalPlayTime += frameDelta;
		frameCounter++;
        graphics = target;
		runState();
		System.currentTimeMillis();
		// A fresh press of slot 12 hides the debug line for good.
		if (dataBufferA[12] == 1) {
			showDebugInfo = false;
		}
		if (showDebugInfo) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0,0,0);
			graphics.fillRect(0, 0, 240, graphics.getFont().getHeight());
			graphics.setColor(255,255,255);
			int delta;
			// Guards the fps division. A zero frame time shows as 500.
			if ((delta = frameDelta) == 0) {
				delta = 2;
                }
			System.gc();
			graphics.drawString(new StringBuffer()
				.append("fps:").append(1000 / delta)
				.append(" mem:")
				.append(Runtime.getRuntime().freeMemory() / 1024L).toString(), 1, 0, 20);
		}
		updateKeyState();
		fastMode = false;
		// dirty, set by setState, becomes clearSlots for exactly the next frame and is then
		// cleared.
		clearSlots = dirty;dirty = false;}

	// key state: positive = frames held, negative = released
	protected final void keyPressed(int keyCode) {
		byte key = mapKeyCode(keyCode);
		if (axisState[key] > 0) {
			return;
        }
		if (axisState[key] < 0) {
			axisState[key] = (byte) 0;}
		if (axisState[key] < 126) {
			axisState[key]++;}}

	protected final void keyRepeated(int keyCode) {}

	protected final void keyReleased(int keyCode) {
		byte key = mapKeyCode(keyCode);
		if (axisState[key] > 0) {
			axisState[key] *= -1;
        }
    }
	/**
	 * Math.abs folds negative key codes onto the positive ones. Digit codes 50, 52, 54, 56 and 53
	 * share slots 1, 3, 4, 2 and 5 with codes 1 to 5. Anything unlisted lands in slot 0, and every
	 * result stays below the 15 slots.
	 */
	private static byte mapKeyCode(int keyCode) {
		int p;
		if((p = Math.abs(keyCode)) == 1)
            return 1;
        if (p == 3)
            return 3;
        if (p == 4)
            return 4;
        if (p == 2)
            return 2;
        if (p == 35)
			return 12;
		if (p == 42)
			return 11;
		if (p == 48)
			return 6;
		if (p == 49)
			return 7;
		if (p == 50)
			return 1;
		if (p == 51)
			return 8;
		if (p == 52)
			return 3;
		if (p == 53)
			return 5;
		if (p == 54)
			return 4;
		if (p == 55)
			return 9;
		if (p == 56)
			return 2;
		if (p == 57)
			return 10;
		if (p == 6)
			return 13;
		if (p == 7)
			return 14;
		if (p == 5)
			return 5;
		return 0;
	}

	/**
	 * Runs once per painted frame after the state logic. It copies axisState into dataBufferA, so
	 * isKeyDown sees 1 only on the first frame of a press, and then advances the counts. A
	 * negative (released) slot is copied once and then cleared.
	 */
	private static void updateKeyState() {
		for (int i = 0; i < 15; i++) {
			dataBufferA[i] = axisState[i];
			if (axisState[i] != 0) {
				if (axisState[i] < 0) {
					axisState[i] = 0;
                    continue;
                }
				// The cap of 126 keeps the byte count below 127, so it never wraps and its
				// negation still fits.
				if (axisState[i] < 126) {
					axisState[i]++;
					// Slots 13 and 14 are negated right after their first frame, so they report
					// one press and clear on the next frame even while still held.
					if (i >= 13)
						axisState[i] *= -1;
                }
            }
        }
    }

	static void clearKeys() {
		for (int i = 0; i < 15; i++)
			dataBufferA[i] = (axisState[i] = 0);
    }

	static final boolean isKeyDown(int key) {
		if (dataBufferA[key] == 1)
			return true;
		return false;
	}

	private static void setState(int newState) {
		// Keys are cleared on every state change, so the press that caused the change does not
		// also act in the new state.
		clearKeys();
		currentScreen = newState;
		System.out.println(new StringBuffer().append("state= ").append(newState).toString());
		needsRedraw = true;
		dirty = true;
		System.out.println(new StringBuffer().append("State:").append(currentScreen).toString());
		switch(newState) {
		case 3:
				loadSpriteSheet(3);
				break;
		case 4:
				return;
		case 7:
		case 12:
				if (null != currentPath && !currentPath.equals("/lgmm"))
					return;
                break;
		case 41:
                if (null != currentScreen2) {
                    currentScreen2.release();
                    currentScreen2 = null;
                    return;
                }
                break;
		case -1:
				exitCode = 1;
				stopMusic();
				KART6.app.destroyApp(true);
                return;
            }
        }

    static void queueState(int state, int nextState) {
        setState(state);
        // Set after setState because setState does not touch it. enterNextState later switches to
        // this value.
        bonusCount2 = nextState;
        System.out.println(new StringBuffer().append("State:").append(currentScreen).toString());
    }
	private static void enterNextState() {
		setState(bonusCount2);
	}
	private static void enterQueuedState() {
		setState(missCount);
	}
	private static void loadSplashImage() {
		backImage = null;
		try {
			byte data[];
			openDataFile("/ssp");
			data = readDataBlock(4);
			backImage = Image.createImage(data, 0, data.length);
			closeDataFile();
		} catch (Exception e) {
		}
    }
	private static void initGame() {
		buttonFocus = 0;
		syncRecords(false);
		LevelData.attackTable = (int[][])null;
		cellY = 0;
		bonusFlag = false;
		battleMode = -1;
		battleActive = false;
		gridOffsets = new int[10000];
		animLoaded = false;
		bossDefeated = true;
		flagBytes = new byte[28];
		for (int i = 0; i < flagBytes.length; i++)
			flagBytes[i] = 0;
			try {
                DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/anim.bin"));
                LevelData.partSizes = new short[46][];
                LevelData.partCoords = new short[46][];
                LevelData.partRanges = new short[46][];
                LevelData.frameStarts = new short[46][];
                LevelData.frameIds = new byte[46][];
                LevelData.frameDurations = new byte[46][];
                LevelData.frameOffsets = new byte[46][];
                while (readBlock(dis));
				dis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
        counters = new int[22];
		initTables();
		buttonEnabled = false;
        graphics.setFont(hudFont2);
        playerName = new StringBuffer().append("").append(buttonFocus).toString();
		lgScreen = new SpriteSheet();
        lgScreen.loadResource("/LG");
        lgScreen.buildFrames(0, 0);
        focusSprite2 = new LevelData(-1, 24, 0, lgScreen, true);
		loadSplashImage();
	}
	static void startCooldown(int cooldown) {
		gridCols = 2;
    }
	private static void tickCooldown() {
		// Counts down once per call and stops at -1.
		if (gridCols < 0)
			return;
		gridCols--;
	}
	// renders one or two sprite frames and builds frameCount scaled copies of the result
	private static void composeSprites(int targetTile, LevelData source1, int frame1, LevelData source2, int frame2, int frameCount) {
		int bounds[] = new int[4];
		source1.getBounds(bounds, frame1, 0, 0, 0);
		int left = bounds[0];
		int top = bounds[1];
		int width = bounds[2];
		int height = bounds[3];
		if (null != source2) {
			source2.getBounds(bounds, frame2, 0, 0, 0);
			int minLeft = Math.min(left, bounds[0]);
			int minTop = Math.min(top, bounds[1]);
			int maxWidth = Math.max(left + width - minLeft, bounds[0]
				+ bounds[2] - minLeft);
			int maxHeight = Math.max(top + height - minTop, bounds[1]
				+ bounds[3] - minTop);
			left = minLeft;
			top = minTop;
			width = maxWidth;
			height = maxHeight;
        }
		// gridOffsets is a shared scratch buffer that only grows. It must hold width*height pixels
		// before getRGB fills it.
		if (null == gridOffsets
				|| width * height > gridOffsets.length) {
			System.gc();
			gridOffsets = new int[width * height];
        }
		frontImage = Image.createImage(width, height);
		backGraphics = frontImage.getGraphics();
		int keyColor;
		// The display may round 0xff00ff to a nearby color. Pixels equal to the rounded value are
		// treated as background and written back as exact 0xff00ff.
		keyColor = backGraphics.getDisplayColor(0xff00ff) & 0xffffff;
		backGraphics.setColor(0xff00ff);
		backGraphics.setClip(0, 0, width, height);
		backGraphics.fillRect(0, 0, width, height);
		if (null != source2)
			source2.drawAt(backGraphics, -left
				+ 0, -top + 0, frame2);
		source1.clipEnabled = false;
		source1.drawAt(backGraphics, -left, -top, frame1);
		frontImage.getRGB(gridOffsets, 0, width, 0, 0, width, height);
		backGraphics = (Graphics) null;
		frontImage = (Image) null;
		System.gc();
		int scaled[] = new int[width * height];
		byte offsets[] = new byte[frameCount << 1];
		Image frames[] = new Image[frameCount];
		for (int frame = 0; frame < frameCount; frame++) {
			// 12-bit fixed point. Frame f is drawn at (f+1)/frameCount of full size, so with 4
			// frames the scales are 1024, 2048, 3072 and 4096, and the last frame is full size.
			int scale = frame + 1 << 12;
			    scale /= frameCount;
			int scaledWidth = width * scale;
			    scaledWidth >>= 12;
			scaledWidth = Math.max(scaledWidth, 1);
			int scaledHeight = height * scale;
			    scaledHeight >>= 12;
			scaledHeight = Math.max(scaledHeight, 1);
			offsets[frame << 1] = (byte) (bounds[0] * scale >> 12);
			offsets[(frame << 1) + 1] = (byte) (bounds[1] * scale >> 12);
			for (int row = 0; row < scaledHeight; row++) {
				for (int col = 0; col < scaledWidth; col++) {
					// Samples from the image centre outward and clamps to the source edges, so
					// both shrinking and enlarging stay in bounds.
					int srcX = Math.max(
						(col - (scaledWidth >> 1) << 12) / scale
							+ (width >> 1), 0);
					int srcY = Math.max(
						(row - (scaledHeight >> 1) << 12) / scale
							+ (height >> 1), 0);
					if (srcX >= width)
						srcX = width - 1;
					if (srcY >= height)
						srcY = height - 1;
					int pixel = gridOffsets[srcX + srcY * width];
					if ((pixel & 0xffffff) == keyColor)
						pixel = 0xff00ff;
					scaled[col + row * scaledWidth] = pixel;}}

			frames[frame] = Image.createRGBImage(scaled, scaledWidth, scaledHeight, true);}
			gridCells[targetTile] = offsets;
			gridTiles[targetTile] = frames;
			System.gc();
    }

	private static void cacheSprite(int targetTile, LevelData sprite, int frame) {
		int bounds[] = new int[4];
		sprite.getBounds(bounds, frame, 0, 0, 0);
		int left = bounds[0];
		int top = bounds[1];
		int width = bounds[2];
		int height = bounds[3];
		sprite.clipEnabled = false;
		cache[targetTile] = new int[width * height];
		sprite.measure(cache[targetTile], -left,
			-top, width, height, frame);
		// left, top, width and height are stored as signed bytes, so each must lie in -128..127
		// for drawScaledBitmap to read them back.
		gridCells[targetTile] = new byte[4];
		gridCells[targetTile][0] = (byte) left;
		gridCells[targetTile][1] = (byte) top;
		gridCells[targetTile][2] = (byte) width;
		gridCells[targetTile][3] = (byte) height;
		System.gc();
    }

	private static void cacheCombinedSprite(int targetTile, LevelData source1, LevelData source2, int frame1, int frame2) {
		int bounds1[] = new int[4];
		int bounds2[] = new int[4];
		source1.getBounds(bounds1, frame1, 0, 0, 0);
		source2.getBounds(bounds2, frame2, 0, 0, 0);
		int left = Math.min(bounds1[0], bounds2[0]);
		int top = Math.min(bounds1[1], bounds2[1]);
		int width = Math.max(bounds1[2], bounds2[2]);
		int height = bounds1[3] + bounds2[3];
		source1.clipEnabled = false;
		cache[targetTile] = new int[width * height];
		source1.paintRegion(cache[targetTile], -left,
			-bounds1[1], width, bounds1[1]
                - bounds2[1], frame1);
		source2.measure(cache[targetTile], -left, -top, width, height,
			frame2);
		gridCells[targetTile] = new byte[4];
		gridCells[targetTile][0] = (byte) left;
		gridCells[targetTile][1] = (byte) top;
		gridCells[targetTile][2] = (byte) width;
			gridCells[targetTile][3] = (byte) height;
		System.gc();
	}

	// scale is 12-bit fixed point; flip bit 1 mirrors horizontally, bit 2 vertically
	static void drawScaledBitmap(int tile, int scale, int x, int y, int flip, int mask) {
		boolean useMask = mask != 0;
			int pixels[];
			pixels = cache[tile];
			// Scale is capped at 8192, twice the source size. For example, scale 2048 turns a
			// 40x20 tile into 20x10.
			if(scale > 8192)
				scale = 8192;
			byte srcWidth = gridCells[tile][2];
			byte srcHeight = gridCells[tile][3];
			byte offsetX = gridCells[tile][0];
			byte offsetY = gridCells[tile][1];
			int width = (srcWidth * scale) >> 12;
			int height = (srcHeight * scale) >> 12;
			int scaledX = (offsetX * scale) >> 12;
			int scaledY = (offsetY * scale) >> 12;
			if(width < 0 || height < 0)
				return;
			if(gridOffsets.length <= width * height) {
				gridOffsets = (int []) null;
				System.gc();
				gridOffsets = new int[width * height];}
			int startX;
			int stepX;
			int startY;
			int stepY;
			// Mirroring writes the destination from the far edge backwards while sampling forward,
			// so the clamped sampling is the same either way.
			if((flip & 1) == 0) {
				startX = 0;
				stepX = 1;
			} else {
				startX = width - 1;
				stepX = -1;}
			if((flip & 2) == 0) {
				startY = 0;
				stepY = 1;
			} else {
				startY = height - 1;
				stepY = -1;}
			int row = startY;
			for(int sy = 0; sy < height; sy++) {
				int col = startX;
				for(int sx = 0; sx < width; sx++) {
					int u = (((sx - (width >> 1)) << 12) / scale) + (srcWidth >> 1);
					int v = (((sy - (height >> 1)) << 12) / scale) + (srcHeight >> 1);
					if(u < 0)
						u = 0;
					if(u >= srcWidth)
						u = srcWidth - 1;
					if(v < 0)
						v = 0;
					if(v >= srcHeight)
						v = srcHeight - 1;
					if(useMask)
						gridOffsets[col + row * width] = pixels[u + v * srcWidth] & mask;
					else
						gridOffsets[col + row * width] = pixels[u + v * srcWidth];
					col += stepX;}
				row += stepY;}

			int drawX = x + scaledX;
			int drawY = y + scaledY;
			graphics.setClip(drawX, drawY,
				width, height);
			graphics.drawRGB(gridOffsets, 0, width, drawX, drawY,
				width, height, true);
    }

	/**
	 * Picks the frame built by composeSprites for this scale. Scale must be at least 1. With 4
	 * frames, scale 4096 gives (16384-1)>>12 = 3 and scale 1024 gives 4095>>12 = 0.
	 */
	static int drawSpriteFrame(int srcTile, int scale, int x, int y) {
		Image frames[];
		int count = (frames = gridTiles[srcTile]).length;
		// The cap at 4096 keeps the index at or below count-1.
		if (scale > 4096)
			scale = 4096;
		int position = scale * count;
		position--;
		int index;
		index = position >> 12;
		byte offsetX = gridCells[srcTile][index << 1];
		byte offsetY = gridCells[srcTile][(index << 1) + 1];
		x += offsetX;
		y += offsetY;
		Image image = frames[index];
		graphics.setClip(0, 60, 240, 260);
		graphics.drawImage(image, x, y, 0);
		return index;
	}
	private static void fillClippedRect(int x, int y, int width, int height) {
		int clipX;
		int clipRight = (clipX = graphics.getClipX())
			+ graphics.getClipWidth();
		int clipY;
		int clipBottom = (clipY = graphics.getClipY())
			+ graphics.getClipHeight();
		// The rectangle is trimmed to the current clip. Nothing is drawn when it lies fully
		// outside.
		if ((x >= clipRight)
				|| (x + width < clipX)
				|| (y >= clipBottom)
				|| (y + height < clipY))
			return;
		if (x < clipX) {
			width -= clipX - x;
			x += clipX - x;}
		if (x + width >= clipRight)
			width -= x + width - clipRight;
		if (y < clipY) {
			height -= clipY - y;
			y += clipY - y;
                }
		if (y + height >= clipBottom)
			height -= y + height - clipBottom;
		graphics.fillRect(x, y, width, height);
	}

	static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
			graphics.fillTriangle((x1), y1, x2, y2, x3, y3);
	}

	private static void loadFontData() {
		fontBundle = new SpriteSheet();
        fontBundle.loadResource("/cfp");
        fontBundle.buildFrames(0, 100);
        fontBundle.setFade(-16777216, -1, 1);
		for (int i = 0; i < 64; i++) {
			fontWidths[i] = -1;
		}
		try {
            Object df = null;
            DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/cf"));
			// The first byte of /cf is skipped. available() then sizes the rest of the font data.
			dis.readByte();
			fontData = new byte[dis.available()];
			dis.readFully(fontData);
			dis.close();
            dis = new DataInputStream("".getClass().getResourceAsStream("/cfi"));
            fontCount = dis.readShort();
            groupLengths = new byte[fontCount];
            ambientShorts = new short[fontCount];
            dis.readFully(groupLengths);
			short s = 0;
			// Prefix sums give each group's start in kerningTable. Lengths 3, 2 and 4 give starts
			// 0, 3 and 5, with 9 entries in total.
			for (int j = 0; j < fontCount; j++) {
				ambientShorts[j] = s;
				s += groupLengths[j];
			}
			kerningTable = new short[s];
			for (int k = 0; k < s; k++) {
				kerningTable[k] = dis.readShort();
            }
			dis.close();
        } catch (IOException ioexception) {
        }
    }
	private static boolean rectsOverlap(
			int rx, int ry, int rw, int rh,
			int sx, int sy, int sw, int sh) {
		// Touching edges count as overlap because the comparisons are inclusive.
		if (sy + sh >= ry) {
			if (sy > ry + rh) {
				return  false;
            }
                if (sx + sw >= rx) {
    			if (sx > rx + rw) {
    				return false;
                    }
			} else {
				return false;
            }
            return true;
        } else {
			return false;
        }
    }

	// flags bit 1 centers each line horizontally, bit 2 raises the text by 6 pixels
	private static void drawGlyphLine(
			Graphics g, int idx, int cx, int cy, int wrap, int flags) {
		int clipLeft = g.getClipX();
		int clipTop = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		int glyphHeight = glyphSprites.getFrameHeight(0);
		int length = glyphRows[idx].length;
		int gx = 0;
        if ((flags & 2) != 0) {
            cy -= 6;
        }
		// A wrap of zero or less treats the whole row, up to 1024 glyphs, as one line.
		if (wrap <= 0) {
			wrap = 1024;
        }
		for (int i = 0; i < length; i++) {
			if (i % wrap == 0) {
                // Line width counts each glyph plus a 1-pixel gap, measured at the start of each
                // wrapped line so centring applies per line.
                int totalWidth = 0;
				for (int j = i; j < Math.min(length, i + wrap); j++) {
					totalWidth += glyphSprites.getFrameWidth(glyphRows[idx][j]);
					totalWidth++;
                }
				if ((flags & 1) != 0) {
					gx = cx - (totalWidth >> 1);
				} else {
					gx = cx;
                }
            }
			short glyphIndex;
			glyphIndex = glyphRows[idx][i];
			int glyphWidth = glyphSprites.getFrameWidth(glyphIndex);
			if (rectsOverlap(clipLeft, clipTop, clipWidth, clipHeight, gx, cy, glyphWidth, glyphHeight)) {
				glyphSprites.drawFrame(g, glyphIndex, gx, cy, 0);
            }
			gx += glyphWidth;
            if (wrap != 0 && (i + 1) % wrap == 0) {
				// Each wrapped line moves down 12 pixels.
				cy += 12;
            }
        }
    }

}
