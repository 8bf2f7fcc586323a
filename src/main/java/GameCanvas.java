/*
 * Runs a full-screen MIDP kart racing game as one large state machine held in static fields. The
 * run thread repaints about every 66 ms. Each paint calls renderFrame, which measures the frame
 * time, dispatches on currentScreen in updateState, and then advances the key counters for the
 * next frame. setState switches screens and clears input. The loaders (runMenuStage, runStage,
 * loadSelectStep, loadAssets) each do one step per frame, counting with gcCounter or loadStep.
 * During a race the code projects eight road segments ahead of the camera, draws the road, the
 * backdrop, the scenery and the depth-sorted sprites, and then the HUD. Progress is saved to, and
 * loaded from, a single record by syncRecords.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Number of glyph rows read from /cti in boot step 5. glyphRows has exactly this many entries.
	 */
	static int counter;
	/**
	 * Each row lists frame indexes into glyphSprites. drawGlyphLine draws row idx glyph by glyph,
	 * so every on-screen text line is addressed by its row number (for example 298 or 385).
	 */
	static short glyphRows[][];
	/**
	 * The help screens 15 and 16 use this as their page number, not as a clip coordinate.
	 * drawItemHelp cycles it through 0..4.
	 */
	static int clipLeft;
	/**
	 * State 9 sets this to 40. loadLevel scales every attackTable row by it, as (30 or 20) *
	 * cursorIndex >> 7.
	 */
	static int cursorIndex;
	/**
	 * 1 when the race mode comes from main menu slot 0, and 5 when it comes from slot 1. runStage,
	 * the pause menu and the result screen take the course from activeRacers only in these two
	 * modes.
	 */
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
	/**
	 * The Graphics of the paint in progress. renderFrame sets it every frame, and state 37 briefly
	 * swaps it for the status cache's Graphics. Any drawing method must therefore run inside a
	 * paint.
	 */
	static Graphics graphics;
	static long frameStartMs;
	/**
	 * Per-frame copy of axisState, taken by updateKeyState. It reads 1 on the first frame of a
	 * press, 2..126 while the key is held, and a negative value for one frame after a release.
	 */
	static byte keyStates[];
	/**
	 * Live key counters. keyPressed and keyReleased write them between frames, and updateKeyState
	 * advances them once per frame.
	 */
	static byte axisState[];
	/**
	 * True while the canvas is hidden. While it is set, run stops repainting and renderFrame
	 * returns at once.
	 */
	static boolean loadingFlag;
	static long elapsedTime;
	/**
	 * Set when run starts. Until then, renderFrame draws nothing.
	 */
	static boolean pausedFlag;
	static int frameCounter;
	/**
	 * Milliseconds between the last two painted frames. updateState turns this into the 12-bit
	 * step frameStep.
	 */
	static int frameDelta;
	private static long lastFrameMs;
	static long totalPlayTime;
	private static boolean showDebugInfo;
	static int savedX;
	static int savedY;
	/**
	 * The state number that updateState dispatches on. A negative value ends run's loop.
	 */
	static int currentScreen;
	/**
	 * The state that a message box (53), a help screen or the option menu returns to when it
	 * closes.
	 */
	static int returnState;
	/**
	 * The target of enterNextState. queueState and the in-race pause logic fill it.
	 */
	static int savedState;
	/**
	 * Raised by every setState, by resumeGame and by some screens. Screens use it to do one-time
	 * work on their first frame, then clear it.
	 */
	static boolean needsRedraw;
	/**
	 * True for exactly one painted frame after resumeGame, because renderFrame clears it at the
	 * end of the frame. During that frame updateState uses a fixed step of 273 and sends race
	 * states to the pause menu.
	 */
	static boolean fastMode;
	/**
	 * clearSlots is true during the first full frame of a new state. setState sets dirty, and the
	 * end of renderFrame moves dirty into clearSlots and clears dirty. The help screens use it to
	 * reset their cursor once.
	 */
	static boolean clearSlots;
	static boolean dirty;
	/**
	 * Read only by setState for states 7 and 12, and cleared by resetState.
	 */
	static String currentPath;
	/**
	 * -1 while a race runs. At the finish, updateRace sets it to 1 for first place and 0
	 * otherwise. That value selects the finish music, the result frames and how the prize is
	 * handled.
	 */
	static int battleMode;
	/**
	 * Recomputed every race frame as playerCar.section > lastSection. It stays true once the car
	 * has finished its last section.
	 */
	static boolean battleActive;
	/**
	 * 22 race counters, zeroed at race load step 26. updateRace writes the prize rounding into
	 * entry 13 and the winner's prize into entry 16.
	 */
	static int counters[];
	static boolean animLoaded;
	static boolean bossDefeated;
	/**
	 * 1 turns music off: startMusic still records the track but plays nothing. The pause menu
	 * toggles it between 0 and 1, and the settings screen sets it directly.
	 */
	static int soundOff;
	static byte flagBytes[];
	/**
	 * Shared ARGB scratch buffer, reused by composeSprites, drawScaledBitmap and
	 * buildGradientImages. Each of them replaces it with a larger array when a request does not
	 * fit.
	 */
	static int gridOffsets[];
	/**
	 * Metadata per cached tile. A prescaled tile stores two signed bytes (x, y offset) per scale
	 * step. A raw tile stores its left, top, width and height.
	 */
	static byte gridCells[][];
	/**
	 * For each tile, the prescaled images built by composeSprites and picked by drawSpriteFrame.
	 */
	static Image[][] gridTiles;
	/**
	 * Countdown set by startCooldown. tickCooldown lowers it by one per race frame until it
	 * reaches -1.
	 */
	static int gridCols;
	/**
	 * cellY and bonusFlag mirror the slow-motion timer and flag. While bonusFlag is set,
	 * updateShake does nothing and renderFrame skips the item panel.
	 */
	static int cellY;
	static boolean bonusFlag;
	static boolean buttonEnabled;
	static int buttonFocus;
	/**
	 * Title overlay read from block 4 of /ssp by loadSplashImage, and drawn over the main menu in
	 * state 12.
	 */
	static Image backImage;
	/**
	 * Exists only inside composeSprites, which sets both frontImage and backGraphics and nulls
	 * them again before it returns.
	 */
	static Image frontImage;
	static Graphics backGraphics;
	/**
	 * Raw ARGB pixels per tile, used by drawScaledBitmap. cacheSprite and cacheCombinedSprite fill
	 * them.
	 */
	static int[][] cache;
	/**
	 * loadFontData fills the font fields from /cf and /cfi. fontData holds the raw bytes,
	 * groupLengths the entry count of each group, and ambientShorts the start of each group in
	 * kerningTable.
	 */
	static byte[] fontData;
	static short[] fontWidths;
	static short fontCount;
	static byte[] groupLengths;
	static short[] kerningTable;
	static short[] ambientShorts;
	static SpriteSheet fontBundle;
	/**
	 * Set to 6 on resume and whenever drawOverlays handles needsRedraw. drawOverlays resets it to
	 * 0 at its end.
	 */
	static int fadeTimer;
	/**
	 * The screen that the resume prompt (state 52) goes back to. hideNotify and restoreState set
	 * it.
	 */
	static int resumeState;

    /**
     * Enters full-screen mode, creates the two 15-slot key arrays, then enters state 1; the first
     * painted frame of state 1 runs initGame. setState has no case for 1, so calling it before any
     * Graphics exists only records the state. The value -1 in returnState and savedState means
     * nothing is pending.
     */
    GameCanvas() {
        setFullScreenMode(true);
        keyStates = new byte[15];
        axisState = new byte[15];
        setState(1);
        returnState = -1;
        savedState = -1;
        needsRedraw = true;
    }
	public final void hideNotify() {
        // Skipping state 52 keeps a second hide from replacing the real screen with the prompt
        // itself.
        if(currentScreen != 52) {
            resumeState = currentScreen;
        }
		pauseGame();
		stopMusic();
	}

	public final void showNotify() {
		// States 2..34, and 40 or above except 48, 49 and 53, are replaced by the resume prompt
		// 52. States 0, 1 and the race states 35..39 stay as they are. The race states are instead
		// sent to the pause menu on the next frame, because resumeGame sets fastMode.
		if(currentScreen > 1 && currentScreen < 35 || currentScreen >= 40 && currentScreen != 48 && currentScreen != 49 && currentScreen != 53) {
			setState(52);
		}
		// hideNotify stopped the music. These two screens restart it from the track and loop count
		// that startMusic saved in savedX and savedY.
		if (currentScreen == 49 || currentScreen == 38) {
			startMusic(savedX, savedY);
        }
		needsRedraw = true;
		resumeGame();
	}

    /**
     * Adds the elapsed time, then blocks both repaint in run and drawing in renderFrame until
     * resumeGame clears loadingFlag. The keys are cleared so that nothing pressed while hidden is
     * acted on.
     */
    static void pauseGame() {
        accumulateTime();
        loadingFlag = true;
        clearKeys();
        stopMusic();
    }

    static void resumeGame() {
        accumulateTime();
        needsRedraw = true;
        fastMode = true;
        clearKeys();
        // Resetting lastFrameMs keeps the first frameDelta after a resume from including the whole
        // time the canvas was hidden.
        lastFrameMs = System.currentTimeMillis();
        loadingFlag = false;
        fadeTimer = 6;
    }

    static void markExit() {
        // Any negative state makes run leave its loop and destroy the app.
        currentScreen = -1;
    }

	/**
	 * The game loop thread. serviceRepaints finishes paint before the loop waits out the rest of
	 * the 66 ms slot. A frame that takes longer than 66 ms gets no wait at all. While loadingFlag
	 * is set, no repaint happens, but the loop keeps spinning.
	 */
	public final void run() {
        setCommandListener(null);
        setFullScreenMode(true);
        pausedFlag = true;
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
        // Reached only after currentScreen goes negative, through markExit or shutdown.
        KART6.instance.destroyApp(true);
	}

	public final void paint(Graphics graphics) {
		renderFrame(graphics);
	}

	/**
	 * The per-frame entry point. frameDelta is the number of milliseconds since the previous
	 * painted frame. updateState runs before updateKeyState, so a key pressed between frames N and
	 * N+1 first shows in keyStates at the end of frame N+1. isKeyDown then returns true throughout
	 * frame N+2 and false from frame N+3 on.
	 */
	private static void renderFrame(Graphics target) {
		if (!pausedFlag) {
			return;
		}
		if (loadingFlag) {
            return;
        }
		elapsedTime = System.currentTimeMillis();
		// At a steady 66 ms per frame, updateState turns this into frameStep = (66 << 12) / 1000 =
		// 270.
		frameDelta = (int)(elapsedTime - lastFrameMs);
		lastFrameMs = elapsedTime;
		totalPlayTime += frameDelta;
		frameCounter++;
        graphics = target;
		updateState();
		System.currentTimeMillis();
		if (keyStates[12] == 1) {
			showDebugInfo = false;
		}
		if (showDebugInfo) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0,0,0);
			graphics.fillRect(0, 0, 240, graphics.getFont().getHeight());
			graphics.setColor(255,255,255);
			int delta;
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
		// fastMode lasts for exactly this one frame after a resume.
		fastMode = false;
		// Hands the state-entry flag to clearSlots for the next frame, then clears it so
		// clearSlots is true for only one frame.
		clearSlots = dirty;dirty = false;}

	// key state: positive = frames held, negative = released
	protected final void keyPressed(int keyCode) {
		// A positive count means the key is already held, so platform repeats are ignored. A
		// negative value (released, but not yet seen by updateKeyState) is reset to 0 and then
		// raised to 1. A press and release and press again between two frames therefore still
		// counts as a fresh press.
		byte key = mapKeyCode(keyCode);
		if (axisState[key] > 0) {
			return;
        }
		if (axisState[key] < 0) {
			axisState[key] = (byte) 0;}
		// Counts stop at 126 so that they stay inside a byte.
		if (axisState[key] < 126) {
			axisState[key]++;}}

	protected final void keyRepeated(int keyCode) {}

	protected final void keyReleased(int keyCode) {
		byte key = mapKeyCode(keyCode);
		// Negating keeps the held count and marks the release. updateKeyState copies the negative
		// value into keyStates once, then clears it. pollCycle reads it directly from axisState
		// during the frame in between.
		if (axisState[key] > 0) {
			axisState[key] *= -1;
        }
    }
	/**
	 * Maps key codes to the 15 slots by absolute value. Digits 2, 8, 4, 6 and 5 give the same
	 * slots as codes 1, 2, 3, 4 and 5. Digit 0 gives 6, and 1, 3, 7, 9 give 7..10. '*' gives 11
	 * and '#' gives 12. Codes 6 and 7 give 13 and 14, which the screens treat as accept and back.
	 * Every other code falls into slot 0.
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
	 * Runs once per painted frame after the state logic. It copies axisState into keyStates, so
	 * isKeyDown sees 1 only on the first frame of a press, and then advances the counts. A
	 * negative (released) slot is copied once and then cleared.
	 */
	private static void updateKeyState() {
		for (int i = 0; i < 15; i++) {
			keyStates[i] = axisState[i];
			if (axisState[i] != 0) {
				if (axisState[i] < 0) {
					axisState[i] = 0;
                    continue;
                }
				if (axisState[i] < 126) {
					axisState[i]++;
					// Slots 13 and 14 are made negative after one frame even while the key is
					// still down. They read as a press on one frame and a release on the next, so
					// holding one never repeats.
					if (i >= 13)
						axisState[i] *= -1;
                }
            }
        }
    }

	/**
	 * Every state change calls this, so the key that opened a screen cannot also act on it.
	 */
	static void clearKeys() {
		for (int i = 0; i < 15; i++)
			keyStates[i] = (axisState[i] = 0);
    }

	/**
	 * True only while the count is exactly 1, which is the first frame after a press. Held counts
	 * (2..126) and releases (negative) both return false.
	 */
	static final boolean isKeyDown(int key) {
		if (keyStates[key] == 1)
			return true;
		return false;
	}

	/**
	 * Clears input, records the state, and raises needsRedraw and dirty so the new screen does its
	 * first-frame work. Only a few states have side effects here. 3 loads backdrop block 3. 41
	 * releases and nulls whatever sheet currentScreen2 holds (/ht from boot or /ui from race load
	 * step 11). -1 silences sound and destroys the app.
	 */
	private static void setState(int newState) {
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
				soundOff = 1;
				stopMusic();
				KART6.instance.destroyApp(true);
                return;
            }
        }

    /**
     * Enters state now and leaves nextState for a later enterNextState. For example, queueState(9,
     * 34) shows state 9, which releases the race data and then calls enterNextState to reach 34.
     */
    static void queueState(int state, int nextState) {
        setState(state);
        savedState = nextState;
        System.out.println(new StringBuffer().append("State:").append(currentScreen).toString());
    }
	private static void enterNextState() {
		setState(savedState);
	}
	private static void enterQueuedState() {
		setState(returnState);
	}
	/**
	 * Reads block 4 of /ssp and decodes it as an image. If anything fails, backImage stays null
	 * and the catch skips closeDataFile, so the stream remains open until the next seek closes it.
	 */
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
	/**
	 * One-time setup, run on the first frame of state 1. It loads the saved record, reads
	 * /anim.bin into LevelData's tables for 46 animation sheets, creates the counters and menu
	 * tables, sets the HUD font, and builds the /LG boot sprite and the title overlay. It calls
	 * graphics.setFont, so it must run inside a paint, after renderFrame has set graphics.
	 */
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
		buttonEnabled = true; // only the track select reads it: browsing and back are on from the start
        graphics.setFont(hudFont2);
        playerName = new StringBuffer().append("").append(buttonFocus).toString();
		lgScreen = new SpriteSheet();
        lgScreen.loadResource("/LG");
        lgScreen.buildFrames(0, 0);
        // focusSprite2 is the boot animation that loadAssets plays; loadAssets releases /LG and
        // nulls the sprite once it finishes.
        focusSprite2 = new LevelData(-1, 24, 0, lgScreen, true);
		loadSplashImage();
	}
	static void startCooldown(int cooldown) {
		// gridCols then counts down one per race frame through tickCooldown, and stops at -1.
		gridCols = cooldown;
    }
	private static void tickCooldown() {
		if (gridCols < 0)
			return;
		gridCols--;
	}
	// renders one or two sprite frames and builds frameCount scaled copies of the result
	private static void composeSprites(int targetTile, LevelData source1, int frame1, LevelData source2, int frame2, int frameCount) {
		// The bounds arrays hold left, top, width and height, relative to the sprite's anchor.
		int bounds[] = new int[4];
		source1.getBounds(bounds, frame1, 0, 0, 0);
		int left = bounds[0];
		int top = bounds[1];
		int width = bounds[2];
		int height = bounds[3];
		// With a second source, the box becomes the union of both frames. For example, (-10, -20,
		// 20, 30) and (-5, -30, 30, 20) give left -10, top -30, width 35 and height 40.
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
		if (null == gridOffsets
				|| width * height > gridOffsets.length) {
			System.gc();
			gridOffsets = new int[width * height];
        }
		// The image is filled with the key colour first. Pixels that no frame covers keep that
		// colour and become transparent below.
		frontImage = Image.createImage(width, height);
		backGraphics = frontImage.getGraphics();
		int keyColor;
		keyColor = 0xff00ff; // the host's image Graphics has no getDisplayColor
		backGraphics.setColor(0xff00ff);
		backGraphics.setClip(0, 0, width, height);
		backGraphics.fillRect(0, 0, width, height);
		if (null != source2)
			source2.drawAt(backGraphics, -left
				+ 0, -top + 0, frame2);
		source1.clipEnabled = false;
		source1.drawAt(backGraphics, -left, -top, frame1);
		// Copies the composed pixels into the scratch buffer so the image can be dropped before
		// the frames are allocated.
		frontImage.getRGB(gridOffsets, 0, width, 0, 0, width, height);
		backGraphics = (Graphics) null;
		frontImage = (Image) null;
		System.gc();
		int scaled[] = new int[width * height];
		byte offsets[] = new byte[frameCount << 1];
		Image frames[] = new Image[frameCount];
		for (int frame = 0; frame < frameCount; frame++) {
			// The scale of frame f is ((f + 1) << 12) / frameCount. With 5 frames this gives 819,
			// 1638, 2457, 3276 and 4096, which is about 20% to 100% of full size. A 40-pixel-wide
			// box is 40 * 819 >> 12 = 7 pixels wide at the first step.
			int scale = frame + 1 << 12;
			    scale /= frameCount;
			int scaledWidth = width * scale;
			    scaledWidth >>= 12;
			scaledWidth = Math.max(scaledWidth, 1);
			int scaledHeight = height * scale;
			    scaledHeight >>= 12;
			scaledHeight = Math.max(scaledHeight, 1);
			// The anchor offsets shrink with the frame, so each copy stays centred on the same
			// anchor. The bytes must stay within -128..127.
			offsets[frame << 1] = (byte) (left * scale >> 12);
			offsets[(frame << 1) + 1] = (byte) (top * scale >> 12);
			for (int row = 0; row < scaledHeight; row++) {
				for (int col = 0; col < scaledWidth; col++) {
					// Nearest-neighbour sampling taken from the centre outwards, with the result
					// clamped into the source box.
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
					// The fill comes back from getRGB with full alpha. It is replaced by 0xff00ff,
					// whose alpha byte is 0, so createRGBImage with processAlpha set makes those
					// pixels transparent.
					if ((pixel & 0xffffff) == keyColor)
						pixel = 0xff00ff;
					scaled[col + row * scaledWidth] = pixel;}}

			frames[frame] = Image.createRGBImage(scaled, scaledWidth, scaledHeight, true);}
			gridCells[targetTile] = offsets;
			gridTiles[targetTile] = frames;
			System.gc();
    }

	/**
	 * Stores one frame's raw pixels in cache[targetTile], filled through measure, and its box in
	 * gridCells, for drawScaledBitmap to use. All four box values are kept as signed bytes, so
	 * they must lie in -128..127.
	 */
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
		gridCells[targetTile] = new byte[4];
		gridCells[targetTile][0] = (byte) left;
		gridCells[targetTile][1] = (byte) top;
		gridCells[targetTile][2] = (byte) width;
		gridCells[targetTile][3] = (byte) height;
		System.gc();
    }

	/**
	 * Builds one pixel block for two frames: as wide as the wider frame and as tall as both
	 * heights together. source1 fills it through paintRegion and source2 through measure. The
	 * union's left and top, and the block's size, go into gridCells in the same layout as
	 * cacheSprite uses.
	 */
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
			// Output is capped at twice the cached size.
			if(scale > 8192)
				scale = 8192;
			byte srcWidth = gridCells[tile][2];
			byte srcHeight = gridCells[tile][3];
			byte offsetX = gridCells[tile][0];
			byte offsetY = gridCells[tile][1];
			// For example, a 20x10 tile at scale 2048 gives a 10x5 output, and an offset of -10
			// becomes -5.
			int width = (srcWidth * scale) >> 12;
			int height = (srcHeight * scale) >> 12;
			int scaledX = (offsetX * scale) >> 12;
			int scaledY = (offsetY * scale) >> 12;
			if(width < 0 || height < 0)
				return;
			// Grows the shared scratch buffer when the output does not fit. It is nulled first so
			// the old array can be collected before the new one is allocated.
			if(gridOffsets.length <= width * height) {
				gridOffsets = (int []) null;
				System.gc();
				gridOffsets = new int[width * height];}
			int startX;
			int stepX;
			int startY;
			int stepY;
			// Flipping only changes which end of the output row or column each sample is written
			// to. The sampling is always the same.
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
					// The inverse of the scale, taken from the centre. Each output pixel maps back
					// to source (dx << 12) / scale plus half the source size, and is clamped to
					// the tile's edges.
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
					// A non-zero mask is ANDed into every pixel, so it can clear alpha or colour
					// bits for the whole sprite at once.
					if(useMask)
						gridOffsets[col + row * width] = pixels[u + v * srcWidth] & mask;
					else
						gridOffsets[col + row * width] = pixels[u + v * srcWidth];
					col += stepX;}
				row += stepY;}

			int drawX = x + scaledX;
			int drawY = y + scaledY;
			// The clip is narrowed to exactly the drawn rectangle and left there, so callers must
			// set their own clip before drawing again.
			graphics.setClip(drawX, drawY,
				width, height);
			graphics.drawRGB(gridOffsets, 0, width, drawX, drawY,
				width, height, true);
    }

	/**
	 * Picks one of the prescaled copies that composeSprites built for srcTile, draws it offset by
	 * that copy's anchor bytes, and returns the copy's index. scale is 12-bit and capped at 4096.
	 */
	static int drawSpriteFrame(int srcTile, int scale, int x, int y) {
		Image frames[];
		int count = (frames = gridTiles[srcTile]).length;
		if (scale > 4096)
			scale = 4096;
		// The index is (scale * count - 1) >> 12. With 5 copies, scale 4096 gives 20479 >> 12 = 4
		// (full size) and scale 2048 gives 10239 >> 12 = 2. Scale 0 would give -1, so scale must
		// be positive.
		int position = scale * count;
		position--;
		int index;
		index = position >> 12;
		byte offsetX = gridCells[srcTile][index << 1];
		byte offsetY = gridCells[srcTile][(index << 1) + 1];
		x += offsetX;
		y += offsetY;
		Image image = frames[index];
		// Drawing is limited to screen rows 60..319.
		graphics.setClip(0, 60, 240, 260);
		graphics.drawImage(image, x, y, 0);
		return index;
	}
	/**
	 * Intersects the rectangle with the current clip before calling fillRect, and returns early if
	 * they do not meet. For example, with a clip of 0,0,240,320, a rectangle at x -10 with width
	 * 30 becomes x 0 with width 20.
	 */
	private static void fillClippedRect(int x, int y, int width, int height) {
		int clipX;
		int clipRight = (clipX = graphics.getClipX())
			+ graphics.getClipWidth();
		int clipY;
		int clipBottom = (clipY = graphics.getClipY())
			+ graphics.getClipHeight();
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

	/**
	 * Loads the font resources. It builds the /cfp sheet, marks all 64 width slots unknown with
	 * -1, and reads /cf after its first byte into fontData. It then reads /cfi: a count, one
	 * length byte per group, and then every group's shorts in sequence. An IOException part way
	 * through leaves whatever was already read.
	 */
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
			dis.readByte();
			fontData = new byte[dis.available()];
			dis.readFully(fontData);
			dis.close();
            dis = new DataInputStream("".getClass().getResourceAsStream("/cfi"));
            fontCount = dis.readShort();
            groupLengths = new byte[fontCount];
            ambientShorts = new short[fontCount];
            dis.readFully(groupLengths);
			// Group offsets are prefix sums of the lengths. For example, lengths 3, 2, 4 give
			// offsets 0, 3, 5 and a total of 9 shorts.
			short s = 0;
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
	/**
	 * Edges count as inclusive, so rectangles that only touch are treated as overlapping. The
	 * vertical extent is tested first, then the horizontal one.
	 */
	private static boolean rectsOverlap(
			int rx, int ry, int rw, int rh,
			int sx, int sy, int sw, int sh) {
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
		if (wrap <= 0) {
			wrap = 1024;
        }
		for (int i = 0; i < length; i++) {
			// At the start of each line, the width of that line is summed to centre it. The sum
			// counts one extra pixel per glyph, which the pen itself does not advance by. For
			// example, 10 glyphs 8 pixels wide measure 90, so centring on 120 starts at 75.
			if (i % wrap == 0) {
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
				glyphSprites.draw(g, glyphIndex, gx, cy, 0);
            }
			gx += glyphWidth;
            if (wrap != 0 && (i + 1) % wrap == 0) {
				cy += 12;
            }
        }
    }

	// Scratch rows for picking the n-th closest rival: gap per racer and its sorted copy.
	static int[] buttonStates = new int[6];
	static int[] buttonTimers = new int[6];
	static int posCount;
	static int netPort;
	static int poseOffset;
	static int elapsedMax;
	static int savedSubState;
	// The 2-D camera that drawSprite subtracts; this game never moves it.
	static int cameraX;
	static int cameraY;
	static int cameraYOffset;
	static String dataName;
	static int[] blockSizes;
	static Player musicPlayer;
	static Random random = new Random();

	/**
	 * Returns a value in low..high-1. The unsigned shift makes the random int non-negative before
	 * %, so the result never falls below low. high must be greater than low.
	 */
	static int randomRange(int low, int high) {
		return low + (random.nextInt() >>> 1) % (high - low);
	}

	// Table values with 8 fraction bits become the 12-bit fixed point used everywhere.
	static int scaleValue(int value, int bits) {
		// For example, 128 with 8 fraction bits becomes 128 << 4 = 2048.
		return value << (12 - bits);
	}

	static int scaleForScreen(int value) {
		// Drops the 12 fraction bits, so 8192 becomes 2 and any value below 4096 becomes 0.
		return value >> 12;
	}

	/**
	 * An in-place insertion sort, ascending. updateCamera calls it on six race distances, where
	 * this is cheap.
	 */
	static void sortAscending(int[] values) {
		for (int i = 1; i < values.length; i++) {
			int v = values[i];
			int j = i - 1;
			for (; j >= 0 && values[j] > v; j--) {
				values[j + 1] = values[j];
			}
			values[j + 1] = v;
		}
	}

	// Positions, draws and advances one frame of an animated sprite.
	static void placeElement(LevelData sprite, int x, int y, boolean screenSpace) {
		sprite.setPosition(x, y);
		sprite.drawSprite(graphics, screenSpace);
		sprite.tick();
	}

	// Digit d is frame base + d, w apart; align 1 puts the last digit at x.
	static void drawNumberAligned(LevelData sprite, int x, int y, int w, int value, int base, int align) {
		// For example, value 305 with w 11, align 1 and x 100 draws digits at 78, 89 and 100,
		// using frames base+3, base+0 and base+5.
		String digits = String.valueOf(value);
		if (align == 1) {
			x -= (digits.length() - 1) * w;
		}
		for (int i = 0; i < digits.length(); i++) {
			sprite.drawAt(graphics, x + i * w, y, base + digits.charAt(i) - '0');
		}
	}

	static void drawNumber(LevelData sprite, int x, int y, int w, int value, int base) {
		drawNumberAligned(sprite, x, y, w, value, base, 0);
	}

	/**
	 * Draws a 200-pixel bar near the bottom of the screen. Step 16 of 32 fills 100 pixels, and
	 * steps past the end are capped. steps must be positive.
	 */
	static void drawProgressBar(int step, int steps) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0xffffff);
		graphics.drawRect(19, 299, 201, 7);
		graphics.fillRect(20, 300, 200 * Math.min(step, steps) / steps, 6);
	}

	/**
	 * Also resets the clip to the full screen through fillColorRect.
	 */
	static void clearScreen(int rgb) {
		fillColorRect(rgb, 0, 0, 240, 320);
	}

	// Packed data file: u16 block count, s32 size per block, then the blocks in order. It is
	// opened by the seek that every read starts with.
	static void openDataFile(String name) {
		dataName = name;
	}

	// Leaves dataStream at the start of block b.
	static void seekDataBlock(int b) {
		closeDataFile();
		try {
			dataStream = new DataInputStream("".getClass().getResourceAsStream(dataName));
			blockSizes = new int[dataStream.readUnsignedShort()];
			for (int i = 0; i < blockSizes.length; i++) {
				blockSizes[i] = dataStream.readInt();
			}
			for (int i = 0; i < b; i++) {
				dataStream.skipBytes(blockSizes[i]);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Each call reopens the file and rereads its block table, so reading blocks 0..5 in a row
	 * costs six reopens and skips. b must be below the file's block count. If readFully fails, the
	 * rest of the array stays zero.
	 */
	static byte[] readDataBlock(int b) {
		seekDataBlock(b);
		byte[] data = new byte[blockSizes[b]];
		try {
			dataStream.readFully(data);
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Can be called repeatedly. After the first call, dataStream is null and nothing happens.
	 */
	static void closeDataFile() {
		try {
			if (dataStream != null) {
				dataStream.close();
			}
		} catch (Exception e) {
		}
		dataStream = null;
	}

	// Sound track n is the resource /snd<n>.wav, kept in dataChunks[n] once loaded.
	static void loadSound(int track) {
		if (dataChunks[track] != null) {
			return;
		}
		try {
			InputStream in = "".getClass().getResourceAsStream("/snd" + track + ".wav");
			// available() is used as the length, so the whole resource must be available at once.
			// On any error the slot stays null, and a later startMusic for that track ends in its
			// catch with no player.
			byte[] data = new byte[in.available()];
			new DataInputStream(in).readFully(data);
			in.close();
			dataChunks[track] = data;
		} catch (Exception e) {
		}
	}

	static void unloadSound(int track) {
		dataChunks[track] = null;
	}

	// loops: -1 repeats for ever. savedX and savedY keep what plays so showNotify can restart it.
	static void startMusic(int track, int loops) {
		// The previous player is always closed first, so only one track plays at a time.
		stopMusic();
		savedX = track;
		savedY = loops;
		if (soundOff == 1) {
			return;
		}
		loadSound(track);
		try {
			musicPlayer = Manager.createPlayer(new ByteArrayInputStream(dataChunks[track]), "audio/x-wav");
			musicPlayer.setLoopCount(loops);
			musicPlayer.start();
		} catch (Exception e) {
			// A failed start leaves no player, so stopMusic has nothing to close.
			musicPlayer = null;
		}
	}

	static void startMusic(int track) {
		startMusic(track, -1);
	}

	/**
	 * Does nothing when no player exists, and closing errors are ignored, so the pause and exit
	 * paths can call it freely.
	 */
	static void stopMusic() {
		if (musicPlayer != null) {
			try {
				musicPlayer.close();
			} catch (Exception e) {
			}
			musicPlayer = null;
		}
	}

	/**
	 * Stops playback and drops all 9 cached sound tracks.
	 */
	static void stopAll() {
		stopMusic();
		for (int i = 0; i < dataChunks.length; i++) {
			unloadSound(i);
		}
	}

	static void saveState() {
		// The screen to come back to (from 52, the one it returns to). A race's pause screens (28,
		// its confirm 29, its help 15) leave in savedState the race state that resume returns to;
		// restoreState then comes back to 28.
		int screen = currentScreen == 52 ? resumeState : currentScreen;
		if (screen != 28 && screen != 29 && (screen != 15 || returnState != 28)) {
			savedState = screen;
		}
		savedSubState = gcCounter;
	}

	/**
	 * Brings back a saved loader step and screen. States 35..39 resume in the pause menu. Any
	 * other state above 1 goes through the resume prompt 52, which returns to it. States 0 and 1
	 * leave currentScreen as it is.
	 */
	static void restoreState(int state, int subState) {
		gcCounter = subState;
		if (state >= 35 && state < 40) {
			setState(28);
		} else if (state > 1) {
			resumeState = state;
			setState(52);
		}
	}

	/**
	 * Stops playback, then ends run's loop, which destroys the app.
	 */
	static void shutdown() {
		stopMusic();
		markExit();
	}

	// The upgrade screen opens on its kart list, not on a buy confirmation.
	static void prepareCarSelect() {
		menuIndex2 = -1;
	}

	// Backing out of the unit select empties the chosen team slots.
	static void clearTeamSlots() {
		activeUnit = -1;
		exitTable[activeRacers][1] = -1;
		exitTable[activeRacers][3] = -1;
	}

	// Race tables that LevelData reads: bonus per upgrade level, points per event, voice per
	// rival, and [from, to] item swaps per unit (row 4 is the rivals' default: none).
	static final int[] enemyHealth = {0, 0, 0, 0, 0, 0, 0};
	static final int[] expTable = {0, 50, 0, 0, 20, 0, 10};
	static final int[][] voiceTable = new int[10][6];
	static final int[][] attackSwaps = {{}, {}, {}, {}, {}};
	static final int[][] bonusSwaps = {{}, {}, {}, {}};

	// Script step n starts right after the n-th end marker (-1) in effectShorts.
	static int findNthStepEnd(int n) {
		// For example, with effectShorts {5, 6, -1, 7, -1, 8}, n = 2 returns 5 and n = 0 returns
		// 0. If there are fewer markers than n, it returns the array length.
		int i = 0;
		for (; n > 0 && i < effectShorts.length; i++) {
			if (effectShorts[i] == -1) {
				n--;
			}
		}
		return i;
	}

	// Story scene before a race: one script entry a page, 5 or 13 turns it, and the end of the
	// track's step starts the race.
	static void updateHelp() {
		// Reaching the end of the script, or its step marker, hands over to race start state 38.
		if (effectIndex >= effectShorts.length || effectShorts[effectIndex] == -1) {
			setState(38);
			return;
		}
		fillColorRect(0, 0, 0, 240, 320);
		// Each script entry is a glyph row number, drawn centred at the middle of the screen.
		drawGlyphLine(graphics, effectShorts[effectIndex], 120, 160, 99, 3);
		drawArrows(-1, 5);
		if (isKeyDown(5) || isKeyDown(13)) {
			effectIndex++;
		}
	}

/**
 * 游戏画布类。
 */






	static int[][] tileMap;
	static SpriteSheet mapSprites;
	static LevelData bombSprites;
	static SpriteSheet bgLayer;
	static LevelData bumpSprite;
	static LevelData ball;
	static SpriteSheet menuSprites;
	static LevelData cursorSprite;
	static Font hudFont;
	/** Number of opponents in {@link #actors}. */
	static int actorCount;
	static LevelData icon;
	static LevelData focusSprite;
	static LevelData sprites[];
	/**
	 * Upgrade progress per unit. The tens digit is the level added to baseLevels, and saves store
	 * one byte per unit at record bytes 26..31.
	 */
	static int[] progress;
	static final int[][] baseLevels;
	static int[][] currentStats;
	static final int distances[];
	/**
	 * Saved at record bytes 12..15 and capped at 9999 on load.
	 */
	static int coins;
	static Image backdropImage;
	static boolean dialogOpen;
	static int dialogCount;
	static int dialogIndex;
	/**
	 * initSprite reads lookup[3] as an index into levelScale, which has a single entry, so
	 * lookup[3] must stay 0.
	 */
	static byte lookup[];
	static final int[] levelScale;
	static int baseScale;
	static int accel;
	/**
	 * The player's balance. Upgrades and unit purchases subtract from it, and the race prize is
	 * added at the finish. It is stored at record bytes 6..9 and clamped to 0..999999 on load.
	 */
	static int ammo;
	/**
	 * The 28-short course header read by loadLevel. Entry 18 is the segment count that every
	 * segment index wraps at, and 8 is half the road width. Entry 7 is the depth where fog starts,
	 * 15 the number of shape sets, and 14 the number of building types. Entries 20 and 23..27 size
	 * the tile caches and set the parallax and building shading.
	 */
	static int header[];
	static int pixelBuffer[];
	static Image partImages[];
	static Image frameGrid[][];
	/**
	 * The number of lanes across the road, fixed at 3 by loadLevel. drawRoadSegments divides each
	 * row's width by it.
	 */
	static byte layers;
	static int pitch;
	static int layerCount;
	static int layerMask;
	/**
	 * Per segment: the curve added to the camera angle when passing into it (curveTable), the
	 * slope angle (heightTable), and the closed lanes (kinds bits 2-3 on the left, 4-5 on the
	 * right).
	 */
	static int curveTable[];
	static int heightTable[];
	static byte kinds[];
	static int cursor;
	static int layerIndex;
	static boolean layerVisible;
	static byte counts[];
	/**
	 * Per shape set: a list of commands. Type 0 sets an RGB colour from three bytes, 1 is a
	 * rectangle, 2 a triangle and 3 a line. drawSprites replays them for segments whose
	 * segmentParams name the set.
	 */
	static short frameData[][][];
	static short boxes[][];
	static int bandWidths[];
	static int layerMap[][];
	static byte bandFlags[];
	static short layerShorts[][];
	static short layerGrid[][];
	static short linkA[];
	static short offsetA[];
	static short linkB[];
	static short offsetB[];
	static short objectLateral[];
	/**
	 * Per segment object id, where -1 means none. handleKey writes id 4 into segments just ahead
	 * of the player during the tutorial.
	 */
	static short itemTypes[];
	/**
	 * Lists of the distinct ids that loadLevel finds, with -2 marking free slots. Race load step 4
	 * caches the tiles for every listed id.
	 */
	static int spriteIds[];
	static int pathDirs[];
	static byte pathBytes[];
	/**
	 * segmentParams holds each segment's decoration: 0xffff means none, bit 15 mirrors it, and the
	 * low 15 bits name a shape set. segmentExtras holds the building type with the same mirror
	 * bit, or -1.
	 */
	static short segmentParams[];
	static short segmentExtras[];
	/**
	 * Per building type: the colour, the width (paletteX) and the height (paletteY). These stay
	 * null when the course header lists no building types.
	 */
	static int palette[];
	static short paletteX[];
	static short paletteY[];
	static int laneX[];
	static int laneY[];
	static int laneDelay[];
	static LevelData actors[];
	/**
	 * True while syncRecords is working with the record store. updateBoot waits for it to go false
	 * before it exits.
	 */
	static boolean busy;
	/**
	 * drawBanner shows its icon while this is non-negative and lowers it each time it does, so
	 * with a value of 0 the icon shows on every other frame.
	 */
	static int blinkTimer;
	/**
	 * Set to 3 at race load. drawBanner shows frame 162 for 2 and 163 for 1.
	 */
	static int expPoints;
	/**
	 * Per kart: {0, 88, 108, 124}. initSprite builds moveTable from these, and drawOverlays
	 * divides the speed by entry 3.
	 */
	static final int[][] angles;
	static final int[] baseFrames;
	static final int[] speedLevels;
	static final int[] sellPrices;
	static final int[] buyPrices;
	static final int[] insurePrices;
	static final int[] armorValues;
	static final int[] stats5Table;
	static final int[] ammoValues;
	static final int[] stats7Table;
	static final int[] stats8Table;
	static final int[] stats9Table;

	/**
	 * 18 course colours read at the start of each /trp block. The sky, gradient tints, fog (4),
	 * ground bands (5, 6), walls (16, 17), overhead faces (11..15) and speed lines (7, 8) all
	 * index into it.
	 */
	static int[] palette2;
	/**
	 * Bit flags for help pages already shown. activateItem and handleKey set a page's bit and save
	 * before showing it, so each page appears once per save. It is stored at record bytes 16..19.
	 */
	static int distance;

	/**
	 * The chosen lead unit, or -1 when none is chosen. Backing out of the unit screens resets it.
	 */
	static int activeUnit;
	/**
	 * Progress of the ending messages: 0, then 1 after the mode 1 message, then 2 after the mode 5
	 * message. updateMessage advances it and saves.
	 */
	static int endingStage;

	static boolean keepRacers;
	static int startCounter;
	/**
	 * 0 until the tutorial race has been quit once. The main menu's story entry runs the tutorial
	 * while it is 0. It is saved at record byte 34.
	 */
	static int gcDone;
	static byte fontStyle;
	static byte fontSize;
	static short fontFace;
	static byte slotBytes[];
	/**
	 * The chosen course or stage index, 0..9. Courses 8 and 9 run with 3 opponents and are folded
	 * back onto the lower image and music sets.
	 */
	static int activeRacers;

	/**
	 * The single stream shared by the packed data files and by boot step 2. Opening a new data
	 * file closes whatever it holds.
	 */
	static DataInputStream dataStream;

	/**
	 * 记录存档：保存或读取
	 * 
	 * @param save
	 *            true 保存，false 读取
	 * @return 是否保存成功或者读取成功
	 */
	private static boolean syncRecords(boolean save) {
		// Every path leaves through finally, which destroys the enumeration, closes the store, and
		// clears busy, including the early return when the store could not be opened.
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		busy = true;

		// Record layout, 42 bytes. Byte 1 is fontStyle and byte 3 fontSize. Bytes 4-5 hold
		// fontFace, 6-9 ammo, 12-15 coins and 16-19 distance, each little-endian. Byte 10 is
		// activeRacers, 11 dialogOpen and 20 cursorY. Bytes 22-25 hold tileMap, 26-31 progress, 33
		// endingStage, 34 gcDone, 35 keepRacers and 36-41 slotBytes.
		byte[] data = new byte[42];
		try {
			// The store is created if it is missing. When opening fails, enumeration stays null
			// and the next block returns false.
			store = RecordStore.openRecordStore("KART6", true);
			enumeration = store.enumerateRecords(null, null,
					false);
		} catch (Exception openError) {
			Exception error = openError;
			error.printStackTrace();
		}
		try {
			if (enumeration == null) {
				return false;
			}
			if (save) {
				System.out.println("存档");
				data[1] = fontStyle;
				data[3] = fontSize;
				for (int i = 0; i < 2; i++) {
					data[(4 + i)] = ((byte) (fontFace >> i * 8 & 0xFF));
				}
				for (int i = 0; i < 4; i++) {
					// Little-endian. For example, ammo 1000 (0x3E8) is stored as bytes E8, 03, 00,
					// 00.
					data[(6 + i)] = ((byte) (ammo >> i * 8 & 0xFF));
				}
				for (int i = 0; i < 4; i++) {
					data[(12 + i)] = ((byte) (coins >> i * 8 & 0xFF));
				}
				for (int i = 0; i < 4; i++) {
					data[(16 + i)] = ((byte) (distance >> i * 8 & 0xFF));
				}
				data[20] = ((byte) cursorY);
				for (int i = 0; i < 6; i++) {
					data[(36 + i)] = slotBytes[i];
				}
				data[11] = ((byte) (dialogOpen ? 1 : 0));
				data[10] = ((byte) activeRacers);
				data[22] = ((byte) tileMap[1][0]);
				data[23] = ((byte) tileMap[1][1]);
				data[24] = ((byte) tileMap[5][0]);
				data[25] = ((byte) tileMap[5][1]);
				for (int i = 0; i < progress.length; i++) {
					data[(25 + i + 1)] = ((byte) progress[i]);
				}
				data[33] = ((byte) endingStage);
				data[35] = ((byte) (keepRacers ? 1 : 0));
				data[34] = ((byte) gcDone);
				// Only one record is kept: the first enumerated record is overwritten, or a new
				// one is added when the store is empty.
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration
							.nextRecordId(), data, 0, data.length);
				} else {
					store.addRecord(data, 0,
							data.length);
				}
			} else {
				System.out.println("读档");
				byte[] record;
				fontStyle = (record = store
						.getRecord(enumeration.nextRecordId()))[1];
				fontSize = record[3];
				// A zero read as 1 keeps bit 0 set, so unit 0 stays bought and the first style bit
				// stays on.
				if (fontStyle == 0) {
					fontStyle = 1;
				}
				if (fontSize == 0) {
					fontSize = 1;
				}
				// A bought unit has its bit in fontSize and no price left.
				for (int i = 0; i < unitStats.length; i++) {
					if ((fontSize & 1 << i) != 0) {
						unitStats[i][0] = 0;
					}
				}
				fontFace = 0;
				for (int i = 0; i < 2; i++) {
					// The bytes are read from high to low address and each is shifted in, which
					// rebuilds the little-endian value. For example, bytes E8, 03 give 0x03E8 =
					// 1000.
					fontFace <<= 8;
					fontFace += (record[5 - i] & 0xFF);
				}
				ammo = 0;
				for (int i = 0; i < 4; i++) {
					ammo <<= 8;
					ammo += (record[9 - i] & 0xFF);
				}
				if (ammo < 0) {
					ammo = 0;
				}
				if (ammo > 999999) {
					ammo = 999999;
				}
				for (int i = 0; i < 4; i++) {
					// coins is not zeroed first. Four shifts of 8 push all 32 old bits out, so the
					// result holds only the record's value.
					coins <<= 8;
					coins += (record[15 - i] & 0xFF);
				}
				if (coins > 9999) {
					coins = 9999;
				}
				for (int i = 0; i < 4; i++) {
					distance <<= 8;
					distance += (record[19 - i] & 0xFF);
				}
				cursorY = record[20];
				// The bounds check lets a shorter record load, leaving the slots it lacks
				// unchanged.
				for (int i = 0; i < 6 && 36 + i < record.length; i++) {
					slotBytes[i] = record[(36 + i)];
				}
				// The in-memory keepRacers decides this, and it is overwritten from byte 35 only
				// further down, so a keepRacers saved as set keeps the current course on the next
				// load.
				if (!keepRacers) {
					activeRacers = record[10];
				}
				dialogOpen = record[11] == 1;
				tileMap[1][0] = record[22];
				tileMap[1][1] = record[23];
				tileMap[5][0] = record[24];
				tileMap[5][1] = record[25];
				for (int i = 0; i < progress.length; i++) {
					progress[i] = record[(25 + i + 1)];
				}
				endingStage = record[33];
				keepRacers = record[35] == 1;
				gcDone = record[34];
			}
		} catch (RecordStoreException storeError) {
			return false;
		} finally {
			if (enumeration != null) {
				enumeration.destroy();
			}
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (RecordStoreException closeError) {
				}
			}
			System.gc();
			busy = false;
		}
		return true;
	}

	/**
	 * 开始渐变
	 */
	static void startFade() {
		// 12288 of slow motion. With updateRace's fixed step of 350, this lasts 36 frames.
		cellY = 12288;
		bonusFlag = true;
		slowMotionTimer = cellY; slowMotion = bonusFlag; // the race reads the fade's slow motion under these names
		// A shake of length 2457 with x weight 1, y weight 2 and priority 4.
		startShake(12288 / 5, 1, 2, 4);
	}

	/**
	 * 有未完成的角色时绘制提示图标，并递减闪烁计时
	 */
	private static void drawBanner() {
		int banner = -1;
		// Picks the first opponent whose life is 0 and whose marker animation in sprites has not
		// finished.
		for (int index = 0; index < actorCount; ++index) {
			LevelData sprite = actors[index];
			if (sprite.life == 0 && !sprites[index].finished) {
				banner = index;
				break;
			}
		}
		if (blinkTimer >= 0 && banner != -1) {
			bumpSprite.drawParts(graphics, 120, 160, 12, 6);
			if (expPoints == 2) {
				icon.drawAt(graphics, 120, 160, 162);
			} else if (expPoints == 1) {
				icon.drawAt(graphics, 120, 160, 163);
			} else if (battleMode == 1) {
				icon.drawAt(graphics, 120, 160, 164);
			} else {
				icon.drawAt(graphics, 120, 160, 161);
			}
			// Going from 0 to -1 here makes the next frame take the else branch and reset to 0, so
			// the icon blinks on every other frame.
			--blinkTimer;
		} else {
			blinkTimer = 0;
		}
	}

	/**
	 * 按类型初始化精灵参数
	 */
	private static void initSprite(int index, LevelData sprite) {
		try {
			sprite.reset(0, 0, 0, 0);
			// With the table values, friction is 20 << 12 = 81920 and speed is 128 with 8 fraction
			// bits, which is 2048.
			sprite.friction = baseFrames[index] << 12;
			sprite.speed = scaleValue(speedLevels[index], 8);
			int distance;
			for (distance = 0; distance < 4; ++distance) {
				int value;
				if (distance == 0) {
					value = angles[index][0];
				} else {
					// Entries 1..3 add the bonus for the unit's level in column 3. For example,
					// level 2 adds distances[2] = 4, giving (88 + 4) << 11. The level must be 0..6
					// to index distances.
					value = angles[index][distance]
							+ distances[currentStats[activeUnit][3]];
				}
				sprite.moveTable[distance] = value << 11;
			}
			sprite.jumpTable = new int[8];
			sprite.jumpTable[0] = 0;
			for (distance = 0; distance < 7; ++distance) {
				// Entry k is (k * 50 << 12) * 10 / 36. For example, entry 1 is 2048000 / 36 =
				// 56888, which updateRaceStart uses as its rev threshold.
				sprite.jumpTable[distance + 1] = ((distance + 1) * 50 << 12) * 10 / 36;
			}
			sprite.stats = new short[12];
			sprite.stats[0] = (short) (sellPrices[index] * 10 << 0);
			sprite.stats[1] = (short) (buyPrices[index] * 10 << 0);
			sprite.stats[2] = (short) (insurePrices[index] * 100);
			// maxSpeed repeats stats[2], which is 28 * 100 = 2800 with the table values.
			sprite.maxSpeed = sprite.stats[2];
			sprite.stats[4] = (short) armorValues[index];
			sprite.stats[5] = (short) stats5Table[index];
			sprite.stats[6] = (short) ammoValues[index];
			sprite.stats[7] = (short) stats7Table[index];
			sprite.stats[8] = (short) stats8Table[index];
			sprite.stats[9] = (short) stats9Table[index];
			sprite.stats[10] = 0;
			sprite.stats[11] = 0;
			// levelScale has one entry, so this always gives 1024 and accel 256.
			baseScale = levelScale[lookup[3]];
			accel = baseScale / 4;
		} catch (Exception e) {
			;
		}
	}

	/**
	 * 加载关卡数据
	 */
	private static void loadLevel(int level) {
		int tmpX = 0;
		int tmpY = 0;
		int tmpZ = 0;
		try {
			openDataFile("/trp");
			seekDataBlock(level);
			for (int index = 0; index < palette2.length; ++index) {
				palette2[index] = 0xFF000000
						| dataStream.readUnsignedByte() << 16
						| dataStream.readUnsignedByte() << 8
						| dataStream.readUnsignedByte();
			}
			for (int index = 0; index < header.length; ++index) {
				header[index] = dataStream.readShort();
			}
			layers = 3;
			layerMask = 3;
			// With 3 layers and a half-width of 1000, pitch is 2000 / 3 = 666. layerMask 3 counts
			// 2 of the 3 layers.
			pitch = header[8] * 2 / layers;
			layerCount = 0;
			for (int index = 0; index < layers; ++index) {
				if ((layerMask >> index & 0x1) == 1) {
					++layerCount;
				}
			}
			cursor = 0;
			if (cursor == 255) {
				cursor = -1;
			}
			int index;
			if (header[20] > 0) {
				layerShorts = new short[header[20]][];
				layerGrid = new short[header[20]][];
				for (index = 0; index < header[20]; ++index) {
					layerShorts[index] = new short[2];
					layerShorts[index][0] = 0;
					layerShorts[index][1] = 0;
					layerGrid[index] = new short[3];
					layerGrid[index][0] = 0;
					layerGrid[index][1] = 0;
					layerGrid[index][2] = 0;
				}
			}
			// Shape sets: an optional box list (length byte, then length * 2 shorts), then a
			// command count, then commands whose first byte gives their type and size.
			if (header[15] > 0) {
				counts = new byte[header[15]];
				frameData = new short[header[15]][][];
				boxes = new short[header[15]][];
				byte len;
				for (index = 0; index < header[15]; ++index) {
					if ((len = dataStream.readByte()) > 0) {
						boxes[index] = new short[len * 2];
						for (int j = 0; j < boxes[index].length; ++j) {
							boxes[index][j] = dataStream.readShort();
						}
					}
					counts[index] = dataStream.readByte();
					frameData[index] = new short[counts[index]][];
					for (int f = 0; f < counts[index]; ++f) {
						byte type;
						if ((type = dataStream.readByte()) == 0) {
							frameData[index][f] = new short[4];
							frameData[index][f][0] = (short) type;
							frameData[index][f][1] = (short) dataStream
									.readByte();
							frameData[index][f][2] = (short) dataStream
									.readByte();
							frameData[index][f][3] = (short) dataStream
									.readByte();
						} else if (type == 1) {
							frameData[index][f] = new short[5];
							frameData[index][f][0] = (short) type;
							frameData[index][f][1] = dataStream.readShort();
							frameData[index][f][2] = dataStream.readShort();
							frameData[index][f][3] = dataStream.readShort();
							frameData[index][f][4] = dataStream.readShort();
						} else if (type == 2) {
							frameData[index][f] = new short[7];
							frameData[index][f][0] = (short) type;
							frameData[index][f][1] = dataStream.readShort();
							frameData[index][f][2] = dataStream.readShort();
							frameData[index][f][3] = dataStream.readShort();
							frameData[index][f][4] = dataStream.readShort();
							frameData[index][f][5] = dataStream.readShort();
							frameData[index][f][6] = dataStream.readShort();
						} else if (type == 3) {
							frameData[index][f] = new short[5];
							frameData[index][f][0] = (short) type;
							frameData[index][f][1] = dataStream.readShort();
							frameData[index][f][2] = dataStream.readShort();
							frameData[index][f][3] = dataStream.readShort();
							frameData[index][f][4] = dataStream.readShort();
						}
					}
				}
			}
			if (header[16] > 0) {
				// These arrays are sized by the shape-set count (header[15]), while band indexes
				// come from the low 4 bits of pathBytes.
				bandWidths = new int[header[15]];
				bandFlags = new byte[header[15]];
				layerMap = new int[header[15]][2];
			}
			objectLateral = new short[header[18]];
			layerIndex = actorCount;
			LevelData.attackTable = new int[layerIndex + 1][];
			for (index = 0; index < layerIndex + 1; ++index) {
				LevelData.attackTable[index] = new int[3];
			}
			for (index = 0; index < layerIndex + 1; index++) 
			{
				// For example, with cursorIndex 40, rows 0..2 get 30 * 40 >> 7 = 9 and the later
				// rows get 6. Column 2 starts as the row's own index and later holds its rank.
				LevelData.attackTable[index][1] = (index < 3 ? 30 : 20) * cursorIndex >> 7;
				LevelData.attackTable[index][0] = LevelData.attackTable[index][1];
				LevelData.attackTable[index][2] = index;
			}
			curveTable = new int[header[18]];
			heightTable = new int[header[18]];
			kinds = new byte[header[18]];
			for (index = 0; index < header[18]; ++index) {
				curveTable[index] = dataStream.readShort();
			}
			for (index = 0; index < header[18]; ++index) {
				heightTable[index] = dataStream.readShort();
			}
			for (index = 0; index < header[18]; ++index) {
				kinds[index] = dataStream.readByte();
			}
			itemTypes = new short[header[18]];
			segmentParams = new short[header[18]];
			segmentExtras = new short[header[18]];
			for (index = 0; index < header[18]; ++index) {
				segmentParams[index] = dataStream.readShort();
			}
			pathBytes = new byte[header[18]];
			for (index = 0; index < header[18]; ++index) {
				pathBytes[index] = dataStream.readByte();
			}
			if (header[14] != 0) {
				palette = new int[header[14]];
				paletteX = new short[header[14]];
				paletteY = new short[header[14]];
				// The first colour byte is read signed. A negative value sign-extends only into
				// the alpha byte, which the OR already sets to 0xFF, so the colour matches an
				// unsigned read.
				for (index = 0; index < header[14]; ++index) {
					palette[index] = (0xFF000000 | dataStream.readByte() << 16
							| (dataStream.readByte() & 0xFF) << 8 | dataStream
							.readByte() & 0xFF);
					paletteX[index] = dataStream.readShort();
					paletteY[index] = dataStream.readShort();
				}
			} else {
				palette = null;
				paletteX = null;
				paletteY = null;
			}
			for (index = 0; index < header[18]; ++index) {
				segmentExtras[index] = dataStream.readShort();
			}
			for (index = 0; index < header[18]; ++index) {
				itemTypes[index] = ((short) dataStream.readByte());
				objectLateral[index] = dataStream.readShort();
				if (itemTypes[index] == -1) {
					continue;
				}
				// 登记到第一个空位（-2），已存在则跳过
				for (int i2 = 0; i2 < spriteIds.length; ++i2) {
					if (spriteIds[i2] == itemTypes[index]) {
						break;
					}
					if (spriteIds[i2] == -2) {
						spriteIds[i2] = itemTypes[index];
						break;
					}
				}
			}
			linkA = new short[header[18]];
			offsetA = new short[header[18]];
			linkB = new short[header[18]];
			offsetB = new short[header[18]];
			for (index = 0; index < header[18]; ++index) {
				linkA[index] = ((short) dataStream.readByte());
				// The link offsets are shifted by 250 outward, in opposite directions for A and B,
				// as they are read.
				offsetA[index] = ((short) (dataStream.readShort() - 250));
				linkB[index] = ((short) dataStream.readByte());
				offsetB[index] = ((short) (dataStream.readShort() + 250));
				if (linkA[index] != -1) {
					for (int i3 = 0; i3 < pathDirs.length; ++i3) {
						if (pathDirs[i3] == linkA[index]) {
							break;
						}
						if (pathDirs[i3] == -2) {
							pathDirs[i3] = linkA[index];
							break;
						}
					}
				}
				if (linkB[index] != -1) {
					for (int i4 = 0; i4 < pathDirs.length; ++i4) {
						if (pathDirs[i4] == linkB[index]) {
							break;
						}
						if (pathDirs[i4] == -2) {
							pathDirs[i4] = linkB[index];
							break;
						}
					}
				}
			}
			// Tile slots 0..99 plus one per extra entry of header[20]. buildLayer and createRacer
			// store into these three arrays by tile number.
			gridTiles = new Image[100 + header[20]][];
			cache = new int[100 + header[20]][];
			gridCells = new byte[100 + header[20]][];
			layerVisible = true;
			dialogCount = 0;
			dialogIndex = 0;
			laneX = new int[4];
			laneX[0] = 660;
			laneX[1] = 660;
			laneX[2] = 655;
			laneX[3] = 650;
			laneY = new int[4];
			laneY[0] = 120;
			laneY[1] = 120;
			laneY[2] = 130;
			laneY[3] = 130;
			laneDelay = new int[4];
			laneDelay[0] = 0;
			laneDelay[1] = 0;
			laneDelay[2] = 10;
			laneDelay[3] = 20;
			// Reached only if every read succeeded. After an error the stream stays open until the
			// next seek.
			closeDataFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把两张部件图转换成渐变行图像
	 */
	private static void buildPreviews() {
		// Each of the two course part images is 64x22 pixels (1408, the size of pixelBuffer). The
		// image is read into the buffer and freed, and then its 73 road-row images are built.
		for (int level = 0; level < 2; level++) {
			partImages[level].getRGB(pixelBuffer, 0, 64, 0, 0, 64, 22);
			partImages[level] = null;
			System.gc();
			buildGradientImages(pixelBuffer, frameGrid[level], 22, 600,
					palette2[2], palette2[3], header[5],
					header[6], header[4]);
		}
	}

	/**
	 * 按宽度逐行生成带颜色渐变的单行图像
	 */
	private static void buildGradientImages(int[] srcRgb, Image rowImages[],
			int from, int to, int colorA, int colorB, int lowEdge, int highEdge,
			int period) {
		int idx = 0;
		for (int width = from; width <= to; width += 8) {
			int blend = 0;
			int tint = 0;
			if (width >= highEdge) 
			{
				// Widths from highEdge up blend toward colorA, and widths at or below lowEdge
				// toward colorB, in proportion to how far they sit toward the end of the range
				// (0..256). Widths in between get no tint.
				blend = (width - highEdge << 8) / (to - highEdge);
				tint = colorA;
			} else if (width <= lowEdge) {
				blend = (width - lowEdge << 8) / (from - lowEdge);
				tint = colorB;
			}
			int step;
			// Narrower rows are farther away, so the texture row advances as 256000 / width and
			// wraps every 22 rows, which makes the stripes scroll with depth.
			int row = (step = 256000 / width) * (64 - 43) / period;
			row %= 64 - 42;
			shadeRow(srcRgb, gridOffsets, width, row, 1, tint, blend);
			rowImages[idx++] = Image.createRGBImage(gridOffsets, width,
					1, false);
		}
	}

	/**
	 * 把源图的行缩放到指定宽度（左右对称），并混入色调
	 */
	private static void shadeRow(int[] src, int dst[], int width, int row,
			int length, int tint, int blend) {
		int step = 128 << 8;
		step /= width;
		for (int y = 0; y < length; ++y) {
			int rowInt;
			int pos = 64 * ((rowInt = row + y) % (64 - 42)) << 8;
			int idx = y * width;
			for (int x = 0; x < width >> 1; ++x) {
				int c = src[pos >> 8];
				int npos;
				// Neighbouring source pixels are blended by the fraction pos & 0xFF, except at the
				// last column of a source row.
				if (((pos >> 8) + 1) % 64 != 0) {
					c = blendColor(src[(npos = (pos >> 8) + 1)], c, pos & 0xFF);
				}
				c = blendColor(tint, c, blend);
				dst[idx + x] = c;
				dst[idx + (width - x - 1)] = c;
				pos += step;
			}
		}
	}

	/**
	 * @param s1
	 *            色彩
	 * @param s2
	 *            色彩2
	 * @param l
	 *            混合比例（0-256）
	 * @return 返回色彩级别混合
	 */
	private static int blendColor(int s1, int s2, int l) {
		// Mixes each channel as s1 * l + s2 * (256 - l) >> 8 and forces alpha to 0xFF. For
		// example, blending 0xFF0000 with 0x0000FF at 128 gives 0xFF7F007F.
		int mask = 16711680;
		int result = -16777216;
		if (l <= 0) {
			return s2;
		}
		if (l >= 256) {
			return s1;
		}
		for (int i = 0; i < 3; ++i) {
			// For red, the sum can pass the int range and turn negative. The arithmetic shift then
			// fills the top bits with ones, and the mask removes them, so the red byte still comes
			// out right.
			result |= (s1 & mask) * l + (s2 & mask) * (256 - l) >> 8 & mask;
			mask >>= 8;
		}
		return result;
	}

	/**
	 * @return 返回数据
	 */
	private static int readValue(DataInputStream in, int length) {
		// Format codes: 0 is a signed byte, 1 a short, 2 an int, 3 an unsigned byte, and anything
		// else an unsigned short. Errors return 0.
		try {
			if (length == 0) {
				return in.readByte();
			}
			if (length == 1) {
				return in.readShort();
			}
			if (length == 2) {
				return in.readInt();
			}
			if (length == 3) {
				return in.readUnsignedByte();
			}
			return in.readUnsignedShort();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * @return 返回Byte缓存
	 */
	private static byte[] readBytes(DataInputStream in, int length) {
		byte[] buffer = new byte[length];
		try {
			// read may fill fewer bytes than asked, and any bytes it does not fill stay 0.
			in.read(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer;
	}

	/**
	 * @return 返回Short缓存
	 */
	private static short[] readShorts(DataInputStream in, int length) {
		short[] values = new short[length];
		try {
			// If an error occurs, the shorts not yet read stay 0.
			for (int i = 0; i < length; ++i) {
				values[i] = in.readShort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return values;
	}

	/**
	 * 读取一个数据块
	 */
	private static boolean readBlock(DataInputStream in) {
		try {
			if (in.available() <= 0) {
				return false;
			}
			int id;
			if ((id = readValue(in, 3)) == 255) {
				return false;
			}
			int i = 0;
			LevelData.partSizes[id] = readShorts(in,
					readValue(in, 4) << 2);
			LevelData.partRanges[id] = new short[readValue(in, 3) + 1];
			i = 0;
			for (int j = 1; j <= LevelData.partRanges[id].length - 1; ++j) {
				// For example, range counts 2 and 3 give partRanges {0, 8, 20}, and 20 coordinate
				// shorts follow.
				LevelData.partRanges[id][j] = ((short) (i += readValue(in, 3) * 4));
			}
			LevelData.partCoords[id] = readShorts(in, i);
			System.gc();
			LevelData.frameStarts[id] = new short[readValue(in, 3) + 1];
			i = 0;
			for (int j = 1; j <= LevelData.frameStarts[id].length - 1; ++j) {
				LevelData.frameStarts[id][j] = ((short) (i += readValue(in, 3)));
			}
			LevelData.frameIds[id] = readBytes(in, i);
			LevelData.frameDurations[id] = readBytes(in, i);
			LevelData.frameOffsets[id] = readBytes(in, i << 1);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 根据进度计算当前属性等级，上限为 6
	 */
	private static void computeLevels() {
		// Columns 1..3 of each unit's stats are base + progress / 10, capped at 6. For example,
		// base 2 with progress 35 gives 5.
		for (int row = 0; row < 6; row++) {
			for (int col = 1; col < 4; col++) {
				currentStats[row][col] = baseLevels[row][col]
						+ progress[row] / 10;
				if (currentStats[row][col] > 6) {
					currentStats[row][col] = 6;
				}
			}
		}
	}

	/**
	 * 加载背景图像
	 */
	private static void loadSpriteSheet(int index) {
		backdropImage = null;
		try {
			openDataFile("/ssp");
			byte[] buffer;
			backdropImage = Image.createImage(buffer = readDataBlock(index), 0,
					buffer.length);
			closeDataFile();
		} catch (Exception e) {
			return;
		}
	}

    static int displayState;
    static int menuIndex;
    static final int[] playerCarTypes;
    static final int[] rivalCarTypes;
    /**
     * Both are counted down once per race load. While powerupRaces is positive, the race starts
     * its bar at bonusStart instead of normalStart.
     */
    static int powerupRaces;
    static int handicapRaces;
    /**
     * Index of the rival kart sheet (/grac) for the player's race.
     */
    static int counter2;
    /**
     * The palette chosen for the player's kart: colors[cursorY] outside the two race modes, and 0
     * inside them.
     */
    static int compoundState;
    static int[][] layoutTable;
    static LevelData menuSprite;
    static SpriteSheet titleSheet;
    static LevelData titleSprite;
    static SpriteSheet cdLayer;
    static SpriteSheet hudSheet;
    static SpriteSheet effectSheet;
    static SpriteSheet iconSheet;
    static LevelData cannonSprites;
    static LevelData cameraTarget;
    static LevelData modeIndicator;
    static LevelData fireSprites;
    static LevelData dialog;
    static SpriteSheet fireSheet;
    static LevelData leftPanel;
    static LevelData pauseSprite;
    static LevelData goalSprite;
    static SpriteSheet hdSprites;
    static LevelData hudSprite;
    static LevelData arrowSprite;
    static LevelData confirm;
    static SpriteSheet buttonSprites;
    static SpriteSheet pinSprites;
    static LevelData coinSprite;
    static LevelData statusSprite;
    static LevelData efaSpriteD;
    static LevelData beaconSprites;
    static LevelData[] efaSprites;
    static LevelData[] cardGroups;
    static SpriteSheet partSpriteB;
    static LevelData optionsSprite;
    static LevelData optionsCursor;
    static SpriteSheet optionsSheet;
    static SpriteSheet[] upgradeSheets;
    static LevelData[] npcSprites;
    /**
     * Three item slots. itemLevels holds each slot's item, and flagArray says whether drawPanels
     * has already put it on show.
     */
    static boolean[] flagArray;
    static int[] itemLevels;
    static boolean paused;
    static int[][] baseStats;
    static int[][] trackRecords;
    static int[][] racerStyles;
    static final int[][] stats;
    static int reloadDelay;
    static int gameTimer;
    static Image bgImage;
    static SpriteSheet panelSheet;
    static SpriteSheet selectSheet;
    static LevelData overlaySprite;
    static SpriteSheet vsSheet;
    static LevelData vsSprite;
    static LevelData bannerSprite;
    static LevelData[] trackItems;
    static SpriteSheet badgeSheet;
    static LevelData badgeSprite;
    static int bonusStart;
    static int normalStart;
    static int[] fadeColors;
    static SpriteSheet gracLayerA;
    static SpriteSheet gracLayerB;
    static SpriteSheet gracLayerC;
    static LevelData playerCar;
    static LevelData alertGroups;
    static Image splashImage;
    static Image cannonImage;
    static int countA;
    static int mapHeight;
    static int comboTimer;
    static long finishTimer;
    static int eventFlags;
    static int barValue;
    static int barTarget;
    static int cameraY2;
    static boolean flagB;
    static int selectedCell;
    static int countdownA;
    static int cellSize;
    static int cellX;
    /**
     * The step counter shared by every multi-frame loader and by the exit stage. Each loader
     * expects it zeroed before its first call and advances it once per call.
     */
    static int gcCounter;
    /**
     * The wait counter used by the loaders' pauses and by updateLoadScreen's cleanup frames.
     */
    static int endTimer;
    /**
     * The projection's focal length. A point at depth z is scaled by (dragX << 12) / z, so 120 at
     * depth 1000 gives 491.
     */
    static int dragX;
    static int drawDistance;
    static int dragStart;
    static int cameraAngle;
    static int cameraPitch;
    static int cameraSegment;
    static int cameraDepth;
    static int cameraLateral;
    static int cameraShift;
    static int curveBase;
    static int posV;
    /** Screen Y from which scenery heights are drawn upwards. */
    static int horizonY;
    static Image bgTile;
    static Image groundTile;
    static int bgScrollX;
    static int groundScrollX;
    static int roadOffset;
    /**
     * For each road-row image, the width of one lane's share (image width / layers).
     * drawRoadSegments skips that many source pixels per closed lane.
     */
    static short[] spriteStepX;
    /**
     * Projection results for the nine row edges in front of the camera (entries 0..8). These are
     * camera-space start points, per-segment steps, screen position, width and scale, plus the
     * per-row clip window that drawRoadSegments fills and drawSprites reads.
     */
    static int[] baseColumn;
    static int[] rowX;
    static int[] segZ;
    static int[] rowY;
    static int[] segDx;
    static int[] segDz;
    static int[] segDy;
    static int[] rowScale;
    static int[] clipBottoms;
    static int[] clipTops;
    static int[] clipHeights;
    static short[] leftObjects;
    static short[] objectCounts;
    static LevelData[][] segmentSprites;
    static short[] rightObjects;
    static LevelData[][] roadsideSprites;
    static int[] segScreenX;
    static int[] segScreenY;
    static int[] segScreenWidth;
    /**
     * The player's rank index from the sorted distances, where 5 is first. The HUD shows 6 -
     * bonusTimer as the place.
     */
    static int bonusTimer;
    static int buttonCount;
    static int buttonPage;
    static boolean buttonPressed;
    static int buttonHover;
    static boolean quickStart;
    static byte[] byteTableG;
    static byte[] byteTableH;
    /**
     * The /ss story script. Each entry is a glyph row number, and -1 ends a course's step.
     */
    static short[] effectShorts;
    static final int[] iconIdsA;
    static final int[] iconIdsB;
    static final int[] iconIdsC;
    static int[] posTable;
    static byte[] menuCursors;
    static int raceResult;
    static boolean tutorialMode;
    /**
     * Tutorial progress, advanced by the script events in handleKey. drawOverlays shows countdown
     * frames for 1..3 and the ball animation from 4 on.
     */
    static int countC;
    /**
     * The lap clock in milliseconds, shown by drawClock on the HUD and on the result screen.
     */
    static long bigTimer;
    static long[] netSent;
    static long[] netReceived;
    static long elapsedTime2;
    static int[] trackScores;
    static int[] trackTimes;
    static int[] trackRanks;
    static byte resetMask;
    static byte[] colors;
    /**
     * The course whose music the loader starts (carIds[trackIndex]).
     */
    static int trackIndex;
    static int effectCount;
    static int effectIndex;
    static final int[] carIds;

    // Runs one loading step of the menu per call; returns true once all steps are done.
    private static boolean runMenuStage() {
        System.gc();
        switch (gcCounter) {
            case 1:
                {
                    releaseLevel();
                    syncRecords(true);
                    endTimer = 0;
                    raceResult = 0;
                    for (int index = 0; index < trackRecords.length; index++) {
                        // Each set bit of resetMask clears that track's record.
                        if ((resetMask & 1 << index) != 0) {
                            trackRecords[index][0] = 0;
                        }
                    }
                    menuCursors[7] = 0;
                    menuCursors[17] = 0;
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
                // Stepping gcCounter back means the same step runs again on the next frame. The
                // break then restores the count, so this step runs 13 times in total.
                if (endTimer < 12) {
                    gcCounter--;
                    endTimer++;
                }
                break;
            case 3:
                break;
            case 4:
                effectCount = 0;
                break;
            case 5:
                stopAll();
                releaseResources();
                break;
            case 6:
                loadSpriteSheet(2);
                break;
            case 7:
                endTimer = 0;
                break;
            case 9:
                if (endTimer < 12) {
                    gcCounter--;
                    endTimer++;
                    break;
                }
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
                    // Entry i mixes red into white at 128 + i out of 256, from an even mix at i =
                    // 0 to 143/256 red at i = 15.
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
                overlaySprite = new LevelData(-1, -1, 15, 0, selectSheet, true);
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
                npcSprites = new LevelData[4];
                for (int index = 0; index < npcSprites.length; index++) {
                    upgradeSheets[index] = new SpriteSheet();
                    upgradeSheets[index].loadResource("/UC" + index);
                    upgradeSheets[index].buildFrames(0, 0);
                    npcSprites[index] = new LevelData(-1, -1, 32 + index, 0, upgradeSheets[index], true);
                }
                break;
            case 16:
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
                buildShade(6); // the dim rows that 49/53 draw, as the after-race loader builds them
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
                return true;
            default:
                break;
        }
        gcCounter++;
        playerName = "" + gcCounter;
        return false;
    }

    /**
     * Drops the menu and race HUD assets. Sheets are released and their pixel indices nulled,
     * while sprite objects are only dereferenced. The loop runs over the 32 track items and checks
     * each shorter array's length before clearing it.
     */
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
        if (null != hudSprite) {
            hudSprite = null;
        }
        if (null != confirm) {
            confirm = null;
        }
        if (null != coinSprite) {
            coinSprite = null;
        }
        if (null != statusSprite) {
            statusSprite = null;
        }
        if (null != efaSpriteD) {
            efaSpriteD = null;
        }
        if (null != bannerSprite) {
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
        for (int index = 0; index < trackItems.length; index++) {
            if (null != trackItems[index]) {
                trackItems[index] = null;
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
    }

    private static void exitStage() {
        // Runs one step per call. Step 1 saves, and step 28 stores cursorY in menu slot 2 and
        // opens the team screen 44.
        switch (gcCounter) {
            case 1:
                syncRecords(true);
                break;
            case 28:
                menuCursors[2] = (byte) cursorY;
                setState(44);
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
            vsSprite.release();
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
        if (gameMode != 1 && gameMode != 5) {
            // Outside the two race modes, the stage is effectCount % 13. Inside them it is the
            // course, with tutorial stage 6, and courses 6..9 folded onto 0..3 (for example 8
            // becomes 2).
            stageIndex = effectCount % 13;
        } else {
            stageIndex = activeRacers;
            if (tutorialMode) {
                modeIndicator.setFrame(1);
                stageIndex = 6;
            } else if (stageIndex > 5) {
                stageIndex -= 6;
            }
        }

        playerName = "" + gcCounter;
        // Steps depend on each other's results. Step 3 needs actorCount, and step 4 caches tiles
        // for the ids that step 3 registered. Steps 6..9 build the road-row images, 15 creates
        // playerCar, 16 copies it into the ball and the opponents, 17 sets their lives, and 26
        // places the camera behind playerCar.
        switch (gcCounter) {
            case 1:
                {
                    // Marks every id slot free (-2) before loadLevel registers the course's ids.
                    for (int index = 0; index < spriteIds.length; index++) {
                        if (index < pathDirs.length) {
                            pathDirs[index] = -2;
                        }
                        spriteIds[index] = -2;
                    }
                    battleActive = false;
                    for (int index = 0; index < flagArray.length; index++) {
                        flagArray[index] = false;
                        itemLevels[index] = 0;
                    }
                    LevelData.lastTarget = -1;
                    for (int index = 1; index <= 5; index++) {
                        LevelData.targetHit[index - 1] = -1;
                    }
                    countC = 0;
                    countA = 0;
                    coins = 0;
                    startTimer = 0;
                    startPhase = 0;
                    expPoints = 3;
                    bigTimer = 0L;
                    elapsedTime2 = 0L;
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
                    releaseResources();
                    releaseFrameImages();
                    releaseLevel();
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
                            npcSprites[index] = null;
                        }
                    }
                    releaseSprites2();
                    System.gc();
                    if (gameMode != 1 && gameMode != 5) {
                        lastCursorY = cursorY;
                        compoundState = colors[cursorY];
                    } else {
                        lastCursorY = activeUnit;
                        compoundState = 0;
                        gameTimer = 0;
                    }
                    // The reload delay starts at half of column 2 of the unit's base stats.
                    reloadDelay = baseStats[activeUnit][2] >> 1;
                    syncRecords(true);
                    cellY = 0;
                    bonusFlag = false;
                    break;
                }

            case 2:
                baseColumn = new int[8];
                rowX = new int[9];
                segZ = new int[9];
                rowY = new int[9];
                segDx = new int[8];
                segDz = new int[8];
                segDy = new int[8];
                rowScale = new int[9];
                clipBottoms = new int[8];
                clipTops = new int[9];
                clipHeights = new int[9];
                leftObjects = new short[8];
                objectCounts = new short[8];
                segmentSprites = new LevelData[8][10];
                rightObjects = new short[8];
                roadsideSprites = new LevelData[8][10];
                segScreenX = new int[9];
                segScreenY = new int[9];
                segScreenWidth = new int[9];
                if (powerupRaces > 0) {
                    powerupRaces--;
                }
                if (handicapRaces > 0) {
                    handicapRaces--;
                }
                dragX = 120;
                drawDistance = 1460;
                roadOffset = 0;
                battleMode = -1;
                break;

            case 3:
                actorCount = activeRacers > 7 ? 3 : 5; // as initPlayerCars (step 17) sets it; steps 3..16 need it
                loadLevel(stageIndex);
                break;

            case 4:
                badgeSheet = new SpriteSheet();
                badgeSheet.loadResource("/bn");
                badgeSheet.buildFrames(0, 0);
                badgeSheet.keepCopies = true;
                badgeSprite = new LevelData(-1, 18, -1, badgeSheet, true);
                for (int index = 0; index < pathDirs.length; index++) {
                    if (pathDirs[index] != -2) {
                        // Path ids are cached as frame id - 8, while sprite ids are cached as
                        // their own frame numbers.
                        buildLayer(badgeSprite, -8 + pathDirs[index]);
                    }
                }
                for (int index = 0; index < spriteIds.length; index++) {
                    if (spriteIds[index] != -2) {
                        buildLayer(badgeSprite, spriteIds[index]);
                    }
                }
                buildLayer(badgeSprite, 11);
                if (tutorialMode) {
                    buildLayer(badgeSprite, 4);
                }
                for (int index = 0; index < 32; index++) {
                    trackItems[index] = new LevelData(5, -1, 18, 0, null, true);
                }
                // The badge sheet is released right after its frames are cached, so track items
                // can only be drawn from the cached tiles.
                if (badgeSheet != null) {
                    badgeSheet.release();
                    badgeSheet = null;
                    badgeSprite = null;
                }
                break;

            case 5:
                if (gameMode != 1 && gameMode != 5) {
                    for (int index = 0; index < actorCount; index++) {
                        int value = racerStyles[menuCursors[7]][index];
                        // Outside the race modes, the opponents' kart and style rows come from
                        // menu slot 7. Inside them they come from the course.
                        createRacer(8 + index, stats[menuCursors[7]][index], value);
                    }
                    break;
                }
                for (int index = 0; index < actorCount; index++) {
                    createRacer(8 + index, stats[activeRacers][index], racerStyles[activeRacers][index]);
                }
                break;

            case 6:
                {
                    int tileSet = stageIndex;
                    // Stages above 6 use tile set 0, and the tutorial uses set 4.
                    if (stageIndex > 6) {
                        tileSet = 0;
                    } else if (tutorialMode) {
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

                    pixelBuffer = new int[1408];
                    partImages = new Image[2];
                    frameGrid = new Image[2][73];
                    endTimer = 0;
                    break;
                }

            case 7:
                openDataFile("/rp");
                for (int index = 0; index < 2; index++) {
                    // /rp keeps two part images per stage, in blocks 2 * id and 2 * id + 1.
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
                spriteStepX = new short[73];
                for (int index = 0; index < 73; index++) {
                    if (frameGrid[0][index] != null) {
                        // The lane share for each road width. Rows that never got an image keep 0.
                        spriteStepX[index] = (short) (frameGrid[0][index].getWidth() / layers);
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
                    // Courses 8 and 9 use preview blocks 0 and 1.
                    if (activeRacers > 7) {
                        preview = activeRacers - 7 - 1;
                    } else {
                        preview = activeRacers;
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
                for (int index = 0; index < actorCount; index++) {
                    actorList[index] = new LevelData(-1, -1, 20, 0, buttonSprites, true);
                }

                goal = new LevelData(-1, -1, 20, 0, buttonSprites, true);
                hudSprite = new LevelData(-1, -1, 20, 0, buttonSprites, true);
                // One /prop sprite, read as itemPanel (item slots) and markerSprite (hint portraits,
                // frame 28 + n is item 8 + n): one /prop sprite
                itemPanel = markerSprite = new LevelData(-1, -1, 20, 0, buttonSprites, true);
                confirm = new LevelData(-1, -1, 20, 0, buttonSprites, true);
                arrowSprite = new LevelData(-1, -1, 20, 20, buttonSprites, true);
                partSpriteB = new SpriteSheet();
                partSpriteB.loadResource("/efa");
                partSpriteB.buildFrames(0, 0);

                coinSprite = new LevelData(-1, -1, 19, -1, partSpriteB, true);
                beaconSprites = new LevelData(-1, -1, 19, -1, partSpriteB, true);
                efaSpriteD = new LevelData(-1, -1, 19, -1, partSpriteB, true);
                statusSprite = new LevelData(-1, -1, 19, -1, partSpriteB, true);
                for (int index = 0; index < actorCount; index++) {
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
                gracLayerA.partSelection = new int[]{0, 0, 0, 0, 0};
                gracLayerA.overlayEnabled = true;
                gracLayerA.buildFrames(compoundState, 0);
                break;

            case 15:
                if (gracLayerC != null) {
                    gracLayerC.release();
                    gracLayerC.pixelIndices = null;
                    gracLayerC = null;
                }

                playerCar = new LevelData(1, -1, playerCarTypes[lastCursorY], 0, gracLayerA, true);
                alertGroups = new LevelData(1, -1, rivalCarTypes[counter2], 1, gracLayerB, true);
                initSprite(lastCursorY, playerCar);
                // The player starts four segments before the end of the track, at offset 1023, the
                // last position of a 1024-long segment, in section 0.
                playerCar.segment = header[18] - 4;
                playerCar.offset = 1023;
                playerCar.section = 0;
                playerCar.prevSegment = playerCar.segment;
                playerCar.prevOffset = playerCar.offset;
                playerCar.prevSection = playerCar.section;
                playerCar.state = 0;
                LevelData.hitIndex = 1;
                playerCar.active = true;
                break;

            case 16:
                ball = new LevelData(2, -1, playerCarTypes[lastCursorY], 0, gracLayerA, true);
                ball.copyFrom(playerCar);
                // The ball and every opponent copy the player's setup, with stats[9] halved (400
                // becomes 200 with the table values).
                ball.stats[9] >>= 1;
                for (int index = 0; index < actorCount; index++) {
                    actors[index].copyFrom(playerCar);
                    actors[index].stats[9] >>= 1;
                }

                System.gc();
                endTimer = 0;
                break;

            case 17:
                gameTimer = flagArray.length; // the race's item slots
                initPlayerCars();
                break;

            case 18:
                try {
                    openDataFile("/hd");
                    byte[] data;
                    Image.createImage(data = readDataBlock(activeUnit), 0, data.length);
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
                for (int index = 0; index < actorCount; index++) {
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
                    cameraPitch = 0;
                    cameraSegment = playerCar.segment;
                    // The camera sits 600 behind the car. For example, offset 200 gives -400,
                    // which becomes 624 in the previous segment; segment 0 wraps to the last one.
                    cameraDepth = playerCar.offset - 600;
                    cameraLateral = playerCar.lateral;
                    cameraShift = 0;
                    curveBase = 0;
                    posV = 0;
                    if (cameraDepth < 0) {
                        cameraDepth += 1024;
                        cameraSegment--;
                        if (cameraSegment < 0) {
                            cameraSegment += header[18];
                        }
                    }

                    bgScrollX = 0;
                    groundScrollX = 0;
                    horizonY = 160;
                    bonusTimer = 0;
                    // Selects the starting bar value. barValue and barTarget copy it at step 27.
                    mapHeight = powerupRaces > 0 ? bonusStart : normalStart;
                    buttonCount = 0;
                    buttonPage = 0;
                    buttonPressed = false;
                    cameraLateral = playerCar.lateral;
                    comboTimer = 0;
                    LevelData.resetAll();
                    finishTimer = 0L;
                    prizeMoney = 0; // this race's prize (updateRace adds it to ammo at the finish)
                    // quickStart starts buttonHover at 0, and otherwise it starts at 3.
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
                    DataInputStream stream = new DataInputStream("".getClass().getResourceAsStream("/ss"));
                    short count = stream.readShort();
                    byteTableG = new byte[count];
                    byteTableH = new byte[count];
                    effectShorts = new short[count];
                    for (int index = 0; index < count; index++) {
                        effectShorts[index] = stream.readShort();
                        byteTableH[index] = stream.readByte();
                        byteTableG[index] = stream.readByte();
                    }

                    stream.close();
                    break;
                } catch (Exception e) {
                    break;
                }

            case 30:
                // The script position for this course (one step per course), which updateHelp
                // pages through before the race.
                effectIndex = findNthStepEnd(activeRacers * 1);
                // Loads the course music and tracks 5 and 6, which updateRace plays for a
                // non-first and a first-place finish.
                loadSound(carIds[stageIndex]);
                loadSound(5);
                loadSound(6);
                break;

            case 31:
                trackIndex = stageIndex;
                break;

            case 32:
                return true;

            default:
                break;
        }

        gcCounter++;
        return false;
    }

    /**
     * Caches every part of one frame of levelData's animation. Parts go to tiles 18 + (the frame's
     * first part - the sheet's first part) + k, so the parts of different frames land in different
     * slots. For example, frameStarts {0, 3, 5} put frame 1's parts in tiles 21 and 22. The badge
     * sheet gets 5 prescaled copies and any other sprite gets raw pixels.
     */
    private static void buildLayer(LevelData levelData, int frame) {
        levelData.setFrame(frame);
        short firstStart = LevelData.frameStarts[levelData.sheetIndex][0];
        int slotOffset = LevelData.frameStarts[levelData.sheetIndex][levelData.frame] - firstStart;
        short frameStart = LevelData.frameStarts[levelData.sheetIndex][levelData.frame];
        int partCount = LevelData.frameStarts[levelData.sheetIndex][levelData.frame + 1] - frameStart;
        for (int index = 0; index < partCount; index++) {
            levelData.frameId = LevelData.frameIds[levelData.sheetIndex][frameStart + index] & 0xff;
            if (levelData == badgeSprite) {
                composeSprites(18 + slotOffset + index, levelData, levelData.frameId, null, 0, 5);
            } else {
                cacheSprite(18 + slotOffset + index, levelData, levelData.frameId);
            }
        }
    }

    static int gameState;
    static int menuState;
    static int selectedIndex;
    static SpriteSheet menuSheet;
    static SpriteSheet cardSprites;
    static LevelData markerSprite;
    static SpriteSheet uiSheet;
    static SpriteSheet backgroundSheet;
    static SpriteSheet numberSheet;
    /**
     * Ten menu slots read by pollRepeatKey: startIndex is the slot's cursor, and cursorRow marks
     * that it moved.
     */
    static boolean[] cursorRow;
    static int[] startIndex;
    /**
     * The HUD y of the lap marker for each course.
     */
    static final int[] directionDeltas;
    /**
     * The team list for each course (4 or 5 unit ids). Entries 1 and 3 also hold the two chosen
     * teammates, with -1 while unset.
     */
    static int[][] exitTable;
    static SpriteSheet racerSheet;
    static SpriteSheet shadowSheet;
    static int scoreCount;
    static Image voiceSamples;
    static int cameraHeight;
    static int cameraLift;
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
    static int[] laneOffsets;
    static short[] laneStart;
    static short[] laneEnd;
    static int[] rankOrder;
    static int[] rankTimes;
    static int[] rankLaps;
    static LevelData previewSprite;
    static LevelData shadowSprite;
    static int unitRank;
    static int unitKills;
    static int unitDeaths;
    static int unitWins;
    static int unitLosses;
    static int unitDraws;
    static int teamScore;
    static int teamKills;
    static int teamWins;
    static final String[] nameTable;
    static final String[] descTable;
    static int posX;
    static int posY;
    static int posIndex;
    static String[] posNames;
    static boolean exitRequest;
    static int mapMode;
    /**
     * 2048 shorts loaded at boot, where 4096 stands for 1. Indexes are masked with 0x7ff, so
     * angles wrap at 2048. The code reads sineTable[512 - a] for the x component and sineTable[a]
     * for the y component.
     */
    static short[] sineTable;
    static int paletteOffset;

    /**
     * Builds opponent slot - 8 from kart sheet /rac<racerIndex> and the shadow sheet picked by
     * style. Styles 0..5 map to shadow and placement pairs (0,0), (1,0), (2,1), (2,0), (3,0),
     * (3,1). The pair is cached as one tile at number slot, and then both sheets are released, so
     * the actor keeps only that cached tile. An index or style of -1 creates nothing.
     */
    private static void createRacer(int slot, int racerIndex, int style) {
        if (racerIndex != -1 && style != -1) {
            int shadowIndex = style;
            int placement = 0;
            paletteOffset = 0;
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
            racerSheet.loadResource(new StringBuffer().append("/rac").append(racerIndex).toString());
            racerSheet.keepCopies = true;
            racerSheet.buildFrames(paletteOffset, 0);
            shadowSheet = new SpriteSheet();
            shadowSheet.loadResource(new StringBuffer().append("/grac").append(shadowIndex).toString());
            shadowSheet.keepCopies = true;
            shadowSheet.buildFrames(paletteOffset, 0);
            shadowSprite = new LevelData(2, -1, rivalCarTypes[shadowIndex], 0, shadowSheet, true);
            actors[slot - 8] = new LevelData(2, -1, playerCarTypes[racerIndex], 0, racerSheet, true);
            actors[slot - 8].spriteBase = slot;
            actors[slot - 8].carStyle = style;
            actors[slot - 8].motionState = 0;
            if (slot - 8 == 5) {
                actors[slot - 8].spriteBase = slot - 2;
            }
            if (slot - 8 != 5) {
                cacheCombinedSprite(slot, actors[slot - 8], shadowSprite, 0, placement);
            }
            if (actors[slot - 8] != null) {
                actors[slot - 8].sheet.frameBuffers = null;
            }
            if (shadowSprite != null) {
                shadowSprite.sheet.frameBuffers = null;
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
     * Frees everything a race loaded: sound tracks 1..6, the kart sheets, the HUD sheets, the
     * projection arrays, the level tables, the tile caches and the attack table. It also resets
     * the menu cursor rows and LevelData's target list. Every loader calls it before it builds.
     */
    private static void releaseLevel() {
        stopMusic();
        for (int i = 1; i <= 4; i++) {
            unloadSound(i);
        }
        unloadSound(5);
        unloadSound(6);
        voiceSamples = null;
        if (null != gracLayerA) {
            gracLayerA.release();
            gracLayerA.pixelIndices = null;
            gracLayerA = null;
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
        if (null != alertGroups) {
            alertGroups.release();
            alertGroups = null;
        }
        if (null != fireSheet) {
            fireSheet.release();
            fireSheet.pixelIndices = null;
            fireSheet = null;
        }
        if (null != cursorSprite) {
            cursorSprite.release();
            cursorSprite = null;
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
        if (null != fireSprites) {
            fireSprites.release();
            fireSprites = null;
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
                actors[i].sheet.frameBuffers = null;
            }
        }
        if (null != shadowSheet) {
            shadowSheet.release();
            shadowSheet.pixelIndices = null;
            shadowSheet = null;
        }
        baseColumn = null;
        rowX = null;
        segZ = null;
        rowY = null;
        segDx = null;
        segDz = null;
        segDy = null;
        rowScale = null;
        clipBottoms = null;
        clipTops = null;
        clipHeights = null;
        leftObjects = null;
        objectCounts = null;
        rightObjects = null;
        if (segmentSprites != null) {
            for (int i = 0; i < segmentSprites.length; i++) {
                segmentSprites[i] = null;
            }
            segmentSprites = (LevelData[][]) null;
        }
        segScreenX = null;
        segScreenY = null;
        segScreenWidth = null;
        bgTile = null;
        groundTile = null;
        curveTable = null;
        heightTable = null;
        segmentFlags = null;
        laneOffsets = null;
        laneStart = null;
        laneEnd = null;
        spriteStepX = null;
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
        if (frameGrid != null) {
            for (int i = 0; i < frameGrid.length; i++) {
                if (frameGrid[i] != null) {
                    for (int j = 0; j < frameGrid[i].length; j++) {
                        frameGrid[i][j] = null;
                    }
                }
                frameGrid[i] = null;
            }
            frameGrid = null;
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
            LevelData.attackTable = null;
        }
        if (gridCells != null) {
            for (int i = 0; i < gridCells.length; i++) {
                gridCells[i] = null;
            }
            gridCells = null;
        }
        if (gridTiles != null) {
            for (int i = 0; i < gridTiles.length; i++) {
                gridTiles[i] = null;
            }
            gridTiles = null;
        }
        if (cache != null) {
            for (int i = 0; i < cache.length; i++) {
                cache[i] = null;
            }
            cache = null;
        }
        checkpointIds = null;
        checkpointFlags = null;
        checkpointData = (int[][]) null;
        if (null != backgroundSheet) {
            backgroundSheet.release();
            backgroundSheet.pixelIndices = null;
            backgroundSheet = null;
        }
        splashImage = null;
        for (int i = 0; i < cursorRow.length; i++) {
            cursorRow[i] = false;
            startIndex[i] = 0;
        }
        LevelData.lastTarget = -1;
        for (int i = 1; i <= 5; i++) {
            LevelData.targetHit[i - 1] = -1;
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
     * Fields reused as shake state. unitRank is the total length, unitKills the time left,
     * unitDeaths and unitWins the x and y weights, unitDraws the priority, and unitLosses the
     * sign. A new shake replaces the running one only when none is running or its priority is at
     * least as high.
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
            unitLosses = -unitLosses;
            unitKills -= interval;
            if (unitKills <= 0) {
                panTo(0, 0);
            }
        }
    }

    private static void panTo(int x, int y) {
        // Translates only by the change from the current pan, so repeated calls do not add up.
        // teamScore and teamKills hold the pan in effect.
        graphics.translate(x - teamScore, y - teamKills);
        teamScore = x;
        teamKills = y;
        playerCar.setClipRect(0, 0, 240, 320 - graphics.getTranslateY());
        cursorSprite.setClipRect(0, 0, 240, 320 - graphics.getTranslateY());
    }

    private static void resetViewClip() {
        setViewClip(0, 0, 240, 320);
    }

    private static void setViewClip(int x, int y, int w, int h) {
        // The pan is subtracted so the clip stays fixed on the screen while the drawing is shaken.
        graphics.setClip(x - teamScore, y - teamKills, w, h);
    }

    private static void addViewClip(int x, int y, int w, int h) {
        graphics.clipRect(x - teamScore, y - teamKills, w, h);
    }

    /**
     * Draws the race HUD in screen space, with the pan reset. It draws the bottom bar, the markers
     * of finished opponents, the lap and place indicators, the clock, the result banner, the
     * in-race notices and the tutorial exit. On a redraw it resets the bar to its target.
     */
    private static void drawOverlays() {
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
            // Once an opponent's marker animation has finished, the opponent is taken out of the
            // race.
            if (sprites[index].finished && actors[index].active) {
                actors[index].active = false;
            }
        }
        if (!tutorialMode && playerCar.section > 0 && playerCar.section < 4 && battleMode == -1) {
            // Sections 1..3 show lap frames 20..22, at the course's HUD height.
            hudSprite.drawAt(graphics, 40, directionDeltas[activeRacers], 20 + playerCar.section - 1);
        }
        if (currentScreen == 35 || currentScreen == 49) {
            hudSprite.drawAt(graphics, 182, 258, 8 - bonusTimer);
        }
        // 时间数字
        drawClockHud();
        if (currentScreen == 35 || currentScreen == 49) {
            hudSprite.drawParts(graphics, 177, 288, 0, 0);
            drawNumber(hudSprite, 194, 300, 11, scoreCount, 39);
        }
        if (!tutorialMode) {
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
        // teamWins cycles faster at higher speed. For example, speed 40 with 124 gives 640 / 124 =
        // 5, so it counts 0..5.
        int delay = speed * 16 / angles[lastCursorY][3];
        teamWins++;
        if (teamWins > delay) {
            teamWins = 0;
        }
        if (currentScreen == 35 && !battleActive) {
            hudSprite.drawAt(graphics, -4, 320, 63);
            if (tutorialMode) {
                bumpSprite.drawAt(graphics, 224, 311, 10);
                if (isKeyDown(14)) {
                    exitRequest = true;
                    queueState(8, 12);
                    gcCounter = 0;
                    resetState();
                    System.gc();
                }
            }
        }
        // Tutorial steps 1..3 show frames 172..174, and later steps play the ball animation.
        if (countC >= 1 && countC <= 3) {
            focusSprite.drawAt(graphics, 120, 160, 171 + countC);
        } else if (countC >= 4) {
            placeElement(ball, 120, 160, false);
        }
        fadeTimer = 0;
    }

    /**
     * Places one racer's marker in the top row. The current racer gets the larger frame 109 at 44
     * + (place - 1) * 38, so place 3 is at x 120. Other racers use frame 110, and their goal digit
     * and place number are drawn next to them.
     */
    private static void drawSlotMarker(int wrf, int days, boolean current) {
        int bw;
        int bh;
        int xOffset;
        if (current) {
            bw = -14;
            bh = 14;
            xOffset = 44 + (days - 1) * 38;
            hudSprite.drawAt(graphics, -16 + xOffset, 22, 109);
        } else {
            bw = -9;
            bh = 9;
            if (days > 6 - bonusTimer) {
                xOffset = 44 + (days - 1) * 38;
                hudSprite.drawAt(graphics, -16 + xOffset, 22, 110);
            } else {
                xOffset = days * 38;
                hudSprite.drawAt(graphics, -16 + xOffset, 22, 110);
            }
        }
        goal.drawAt(graphics, 55 + xOffset, 0, wrf);
        // 底下日期白数
        hudSprite.drawAt(graphics, -16 + xOffset + bw, 22 + bh, 9 + days - 1);
    }

    private static void drawBottomBar() {
        hudSprite.drawAt(graphics, 120, 160, 179);
        if (currentScreen == 35 || currentScreen == 49) {
            drawSlotMarker(13, 6 - bonusTimer, true);
            for (int i = 0; i < exitTable[activeRacers].length; i++) {
                drawSlotMarker(13 + exitTable[activeRacers][i], 6 - LevelData.attackTable[i][2], false);
            }
        }
        // 车速圆点
        int speed;
        int index;
        // Speed dots: speeds 0..40 give index speed / 4 (0..10), and everything else up to 65,
        // negative speeds included, gives 11. For example, speed 27 shows frame 120.
        if ((speed = playerCar.velocity >> 12) <= 40 && speed >= 0) {
            index = speed >> 2;
        } else if (speed <= 65) {
            index = 11;
        } else {
            index = 12;
        }
        hudSprite.drawAt(graphics, 37, 300, 114 + index);
    }

    private static void drawClockHud() {
        if (playerCar.section > 1 && playerCar.segment < 5) {
            if (frameTicks % 3L == 0L) {
                return;
            }
        }
        // In a section above 1 with a segment below 5 the clock blinks, hidden every third frame.
        drawClock((int) bigTimer, hudSprite, 64, 112, 82, 264, 11, 9, 3);
    }

    private static void drawClock(int bjm, LevelData clockSprites, int digitBase, int separatorFrame, int xr, int yr,
            int numWidth, int jgWidth, int mhWidth) {
        // 以 分:秒:毫秒 的形式从右向左绘制
        int ms = bjm % 1000;
        int sec = bjm / 1000 % 60;
        int min = bjm / 1000 / 60;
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

    private static void drawNotices() {
        graphics.setClip(0, 104, 240, 160);
        // Each notice shows while its counter runs from 1 to 59, one step per frame, and its slot
        // frees at 60. Slot i draws 20 pixels below slot i - 1.
        for (int i = 0; i < posTable.length; i++) {
            int yPos = 180;
            if (posTable[i] < 60 && posTable[i] > 0) {
                int color = posNames[i].indexOf("创") != -1 ? 0xff0000 : 0x4f00b9;
                drawOutlinedText(color, 0xffffff, posNames[i], 120, yPos + i * 20, Graphics.HCENTER | Graphics.TOP);
                posTable[i]++;
            } else {
                posTable[i] = 0;
            }
        }
    }

    /**
     * Puts a notice in the first free slot. When all slots are busy, the last slot is overwritten.
     * A notice placed in a free slot that repeats the text of the slot just above it is dropped.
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
            posTable[i] = 1;
            setPosText(index, i);
            if (i > 0 && posTable[i] != 0) {
                if (posNames[i].equals(posNames[i - 1])) {
                    posTable[i] = 0;
                }
            }
            break;
        }
    }

    /**
     * Builds the notice text from nameTable and descTable, using the posX, posY and posIndex that
     * the caller set. Kinds 1 and 2 choose their text by whether the target's guardTime is
     * running. Kind 4 frees the slot instead when the target is already out.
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
     * Draws the text four times offset by one pixel in the outline colour, then once on top in the
     * fill colour.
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

    private static void projectSegments() {
        // The race start and updateRace move the camera as cameraZoom (height, 1460 down to 660)
        // and cameraOffset (trail); the projection reads it as cameraHeight and dragStart.
        cameraHeight = cameraZoom; dragStart = cameraOffset;
        // 将前方8个地图线段投影到屏幕，得出各段中点、纵坐标与宽度
        int stepZ = 0;
        // The road's full width in world units. Each projected row scales it.
        int segL = header[8] << 1;// 宽度
        int endX = 0;
        int endZ = 0;
        int endY = 0;
        int segmentIndex = cameraSegment;
        int curve = cameraAngle;
        int slope = heightTable[segmentIndex] - cameraPitch;
        int posXw = -cameraLateral;
        int posZw = -cameraDepth;
        int baseY = -cameraHeight;
        int offY = playerCar.airTime * sineTable[512 - (heightTable[playerCar.segment] - cameraPitch) & 0x7ff] >> 12;
        if (playerCar.segment != cameraSegment) {
            offY += sineTable[512 - (heightTable[cameraSegment] - cameraPitch) & 0x7ff] << 10 >> 12;
        }
        int posYw = baseY - (offY + cameraLift);
        int i;
        // Walks eight segments from the camera. Each row stores its camera-space start point and
        // step, then advances by a quarter of the unit step, so a full 4096 step covers 1024 world
        // units.
        for (i = 0; i < 8; i++) {
            leftObjects[i] = 0;
            rightObjects[i] = 0;
            objectCounts[i] = 0;
            int stepX = -sineTable[512 - curve & 0x7ff];
            stepZ = sineTable[slope & 0x7ff] * sineTable[slope & 0x7ff] >> 12;
            short stepY = sineTable[512 - slope & 0x7ff];
            baseColumn[i] = segmentIndex;
            rowX[i] = posXw;
            segZ[i] = posZw;
            rowY[i] = posYw;
            segDx[i] = stepX;
            segDz[i] = stepZ;
            segDy[i] = stepY;
            int startX = posXw - header[8];
            int startZ = posZw;
            int startY = posYw;
            posXw += stepX >> 2;
            posZw += stepZ >> 2;
            posYw += stepY >> 2;
            endX = posXw - header[8];
            endZ = posZw;
            endY = posYw;
            segScreenWidth[i] = 0;
            rowScale[i] = 0;
            // 距离小于500时不可见
            if (endZ >= 500) {
                // A row that starts in front of z = 500 is cut there by linear interpolation
                // between its ends, so the projection never divides by a depth below 500.
                if (startZ < 500) {
                    // 将起点裁剪到可见距离处
                    startX = (endX - startX) * (500 - startZ) / (endZ - startZ) + startX;
                    startY = (endY - startY) * (500 - startZ) / (endZ - startZ) + startY;
                    startZ = 500;
                }
                // For example, z = 1000 gives scale (120 << 12) / 1000 = 491. A point 1000 below
                // the camera lands at 160 - (-491000 >> 12) = 280, and a 2000-wide road is 239
                // pixels.
                int scale = (dragX << 12) / startZ;
                int scrY = horizonY - (startY * scale >> 12);
                int scrX = 120 + (startX * scale >> 12);
                int width;
                // Widths below 22 are widened around their centre, because 22 is the narrowest
                // road-row image. Widths above 600 are narrowed to 600, shifted by half the excess
                // plus a share set by the camera's lateral offset.
                if ((width = segL * scale >> 12) < 22) {
                    scrX += width - 22 >> 1;
                    width = 22;
                } else if (width > 600) {
                    int excess = width - 600;
                    scrX += (excess >> 1) + excess * cameraLateral / (header[8] << 1);
                    width = 600;
                }
                segScreenX[i] = scrX;
                segScreenY[i] = scrY;
                segScreenWidth[i] = width;
                rowScale[i] = scale;
            }
            segmentIndex++;
            // Segment indexes wrap at the track's segment count, header[18].
            if (segmentIndex >= header[18]) {
                segmentIndex = 0;
            }
            curve += curveTable[segmentIndex];
            slope = heightTable[segmentIndex] - cameraPitch;
        }
        // After the loop i is 8, the far edge of the last row. That edge gets its own projection
        // below only if it is in front of z = 500 and the slope still moves forward.
        segScreenWidth[i] = 0;
        rowScale[i] = 0;
        // 最后一段的终点
        if (endZ >= 500 && stepZ > 0) {
            int scale = (dragX << 12) / endZ;
            int scrY = horizonY - (endY * scale >> 12);
            int scrX = 120 + (endX * scale >> 12);
            int width = segL * scale >> 12;
            rowX[i] = posXw;
            segZ[i] = posZw;
            rowY[i] = posYw;
            if (width < 22) {
                scrX += width - 22 >> 1;
                width = 22;
            }
            segScreenX[i] = scrX;
            segScreenY[i] = scrY;
            segScreenWidth[i] = width;
            rowScale[i] = scale;
        }
    }


	static final int[] frameDelays2;
	static LevelData cursorSprite2;
	static SpriteSheet effectSprites2;
	static LevelData decoSprite;
	static LevelData backgroundSprite;
	static SpriteSheet buildingSprites;
	static SpriteSheet hintLayer;
	static LevelData coinSprites;
	static SpriteSheet keyLayer;
	static int confirmIndex;
	static int[][] sceneTable;
	static final int[] hpTable;
	static final int[][] levelTable;
	static int[][] unitStats;
	static final int[] costTable;
	static final int[][] animFrames;
	static final int[][] frameTable;
	static final int[] offsetX;
	static final int[] offsetY;
	static final Font labelFont;
	/**
	 * 12, the same as drawGlyphLine's line spacing, so the message boxes stack their rows with it.
	 */
	static final int fontLineHeight;
	static final int fontCharWidth;
	static final int[] rewardTable;
	static final int[][] dropTable;
	static int bonusCount;
	static int moveCount;
	static LevelData dialogFooters;
	static int[] colorBuffer;
	/**
	 * Milliseconds spent in each of the 61 states, summed by updateState.
	 */
	static long[] stateTimes;
	/**
	 * The boot loader's step, advanced by loadAssets.
	 */
	static byte loadStep;
	/**
	 * The frame time in 12-bit seconds: (ms << 12) / 1000. 66 ms gives 270, and fastMode forces
	 * 273.
	 */
	static int frameStep;
	static int prizeMoney;
	static boolean cacheRequested;
	static Image statusCache;
	static boolean cacheDrawn;
	/**
	 * While this is 1, the race cannot be paused with the accept key.
	 */
	static int eventMode;
	static Image overlayImage;
	static boolean resourcesLoaded;
	static boolean confirmChoice;
	/**
	 * The first glyph row of the five-line help text that state 49 shows. 0 means no page is
	 * pending.
	 */
	static int helpIndex;
	static long startTime;
	static boolean yesSelected;
	static int menuIndex2;
	static int menuPage;
	static int endIndex;
	/**
	 * 240x32 translucent pixels, tiled ten times over the screen by drawDimOverlay. buildShade
	 * must fill it first.
	 */
	static int[] gradient;
	static boolean facing;
	/**
	 * Nine sound slots (/snd0.wav to /snd8.wav), filled on demand by loadSound.
	 */
	static byte[][] dataChunks = new byte[9][];

	// Per-frame dispatch on the current state.
	private static void updateState() {
		if (fastMode) {
			frameStep = 273;
		} else {
			// For example, 66 ms gives (66 << 12) / 1000 = 270.
			frameStep = (frameDelta << 12) / 1000;
		}
		frameTime = frameStep; // the race screens read the step under this name (updateRace then fixes it at 350)
		// Gameplay states (35..39) can be paused unless an event or the map mode blocks it.
		if (currentScreen >= 35 && currentScreen < 40 && eventMode != 1 && mapMode != 1) {
			int unused = 0;
			// Saves the race state so the pause menu's continue, through enterNextState, returns
			// to it.
			if (fastMode || isKeyDown(13)) {
				needsRedraw = true;
				clearKeys();
				savedState = currentScreen;
				setState(28);
				clearKeys();
			}
		}
		if (currentScreen != -1) {
			stateTimes[currentScreen] += frameDelta;
			// The colour entry is always reset to white, so every screen starts its frame with
			// white as the drawing colour.
			colorBuffer[currentScreen] = 16777215;
			graphics.setColor(colorBuffer[currentScreen]);
		}
		switch (currentScreen) {
			case 0:
				return;
			case 1:
				// State 1 takes two frames. The first runs initGame, and the second loads title
				// sound 8 and opens title state 2.
				if (!resourcesLoaded) {
					initGame();
					resourcesLoaded = true;
					return;
				}
				loadSound(8);
				setState(2);
				loadStep = 0;
				return;
			case 2:
				updateTitle();
				return;
			case 3:
				drawExitConfirm();
				return;
			case 4:
				updateHelp();
				return;
			case 5:
				updateMissionScreen();
				return;
			case 6:
				return;
			case 8:
				// Quitting the tutorial marks it done (gcDone 1) and saves, so the story entry no
				// longer starts it.
				if (exitRequest) {
					tutorialMode = false;
					if (gcDone == 0) {
						gcDone = 1;
					}
					syncRecords(true);
				}
				if (needsRedraw) {
					releaseLevel();
					System.gc();
					gcCounter = 0;
					needsRedraw = false;
				}
				fillColorRect(0, 0, 0, 240, 320);
				drawLoading(32);
				// When the menu loader finishes, the main menu 12 is always the next state, with
				// the title overlay and the title music.
				if (runMenuStage()) {
					clearKeys();
					savedState = 12;
					loadSplashImage(); // the title overlay, dropped when a race was chosen
					bannerSprite.setFrame(1);
					enterNextState();
					startMusic(0);
					return;
				}
				break;
			case 9:
				// A pass-through state that frees the race data and then goes to the queued state,
				// leaving cursorIndex at 40 for the next loadLevel.
				cursorIndex = 40;
				releaseLevel();
				enterNextState();
				return;
			case 10:
				return;
			case 11:
				drawRaceIntro();
				return;
			case 12:
				fillColorRect(0, 0, 0, 240, 320);
				graphics.drawImage(backdropImage, 120, 160, 3);
				graphics.drawImage(backImage, 0, 0, 0);
				// The banner animation plays first. Only after it has finished does the menu
				// accept input.
				if (bannerSprite.finished) {
					drawMainMenuSlots();
					handleStoryMenu();
				} else {
					placeElement(bannerSprite, 120, 160, true);
				}
				if (bannerSprite.frame != 1) {
					return;
				}
				break;
			case 13:
				drawResultMenu();
				return;
			case 14:
				drawSettingsMenu();
				return;
			case 15:
				drawItemHelp();
				return;
			case 16:
				drawMainMenuMain();
				return;
			case 17:
				return;
			case 21:
				drawPromoScreen();
				return;
			case 23:
				return;
			case 25:
				return;
			case 26:
				updateLoadScreen();
				return;
			case 27:
				drawLoading(32);
				// The after-race loader. When its 32 steps are done, the result screen 47 opens.
				if (loadSelectStep()) {
					setState(47);
					return;
				}
				break;
			case 28:
				updatePauseMenu();
				return;
			case 29:
				updateQuitConfirm();
				return;
			case 33:
				drawLoading(28);
				return;
			case 34:
			case 54:
				drawCarSelect();
				handleStageSelect();
				return;
			case 35:
				updateRace();
				return;
			case 36:
				return;
			case 37:
				{
					// Render the status bar once into its cached image.
					Graphics previous = graphics;
					graphics.setColor(16777215);
					graphics.setClip(0, 0, 240, 320);
					fillClippedRect(0, 0, 240, 320);
					graphics = statusCache.getGraphics();
					graphics.translate(-(120 - (statusCache.getWidth() >> 1)), -(320 - statusCache.getHeight()));
					drawOverlays();
					graphics.translate(120 - (statusCache.getWidth() >> 1), 320 - statusCache.getHeight());
					graphics = previous;
					cacheDrawn = false;
					cacheRequested = false;
					setState(35);
					return;
				}
			case 38:
				updateRaceStart();
				return;
			case 39:
				updateRespawn();
				return;
			case 41:
				updateModeMenu();
				drawModeMenu();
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
				drawOverlays();
				// The race scene is drawn under the dim layer and the animation. The race resumes
				// when the animation finishes.
				renderFrame();
				drawDimOverlay();
				startIndex[0] = 0;
				cursorRow[0] = true;
				startShake(1638, 1, 2, 4);
				graphics.setClip(0, 0, 240, 320);
				placeElement(pauseSprite, 120, 160, true);
				if (pauseSprite.finished) {
					pauseSprite.setFrame(9);
					setState(35);
					needsRedraw = true;
					return;
				}
				break;
			case 49:
				updateStoryText();
				if (!isKeyDown(6) && !isKeyDown(13)) {
					break;
				}
				clearKeys();
				setState(35);
				helpIndex = 0;
				// A non-zero startTime stamp becomes the time spent on this page.
				if (startTime != 0L) {
					startTime = System.currentTimeMillis() - startTime;
					return;
				}
				break;
			case 51:
				drawOverlays();
				renderFrame();
				drawDimOverlay();
				startIndex[0] = 0;
				cursorRow[0] = true;
				placeElement(efaSpriteD, 120, 160, true);
				if (efaSpriteD.finished) {
					setState(35);
					return;
				}
				break;
			case 52:
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(0);
				graphics.fillRect(0, 0, 240, 320);
				drawOutlinedText(16777215, 255, "\u63095\u952e\u6216\u4e2d\u952e\u8fd4\u56de\u6e38\u620f", 120, 160, 17);
				// Key 5 or 13 returns from this screen.
				if (!isKeyDown(5) && !isKeyDown(13)) {
					break;
				}
				// Key 5 or 13 goes back to the remembered screen. Music is restarted unless the
				// return target is the pause menu.
				setState(resumeState);
				if (returnState != 28) {
					startMusic(savedX, savedY);
					return;
				}
				break;
			case 53:
				updateMessage();
				break;
			case 57:
				return;
			case 58:
				return;
			case 59:
				// Three frames of loading, then the promotion screen 21.
				if (loadMenuStep()) {
					setState(21);
					return;
				}
				break;
			case 60:
				updateMenuExitConfirm();
				return;
			default:
				break;
		}
	}

	// Message box shown over the state stored in returnState.
	private static void updateMessage() {
		// The background screen, dim layer and panel are drawn only on the first frame. Later
		// frames redraw just the text and arrows on top.
		if (needsRedraw) {
			drawDimOverlay();
			if (returnState == 42) {
				drawUpgradeMenu();
			} else if (returnState == 34) {
				drawCarSelect();
			}
			drawPanel(120, 160, 1);
			drawArrows(-1, 5);
			needsRedraw = false;
		}
		graphics.setClip(0, 0, 240, 320);
		switch (returnState) {
			case 12:
				// The main-menu message shows rows 388 and 389 when facing is set, and 385 and 386
				// otherwise. Closing it reloads the title overlay before returning to 12.
				if (facing) {
					int unused = 0;
					drawGlyphLine(graphics, 388, 120, 160 - fontLineHeight, 99, 3);
					drawGlyphLine(graphics, 389, 120, 160, 99, 3);
				} else {
					int unused = 0;
					drawGlyphLine(graphics, 385, 120, 160 - fontLineHeight, 99, 3);
					drawGlyphLine(graphics, 386, 120, 160, 99, 3);
				}
				if (!isKeyDown(5) && !isKeyDown(13)) {
					break;
				}
				loadSplashImage(); // the title overlay (backImage) for the main menu
				setState(returnState);
				break;
			case 34:
			case 54:
				// A new unlock (endIndex non-zero) shows three rows starting at 379. Closing with
				// 5, 13 or 14 clears endIndex.
				if (endIndex != 0) {
					for (int line = 0; line < 3; line++) {
						drawGlyphLine(graphics, 379 + line, 120, 160 - fontLineHeight + line * fontLineHeight, 99, 3);
					}
				} else {
					int unused = 0;
					drawGlyphLine(graphics, 75, 120, 160, 99, 3);
				}
				if (isKeyDown(5) || isKeyDown(13) || isKeyDown(14)) {
					endIndex = 0;
					setState(returnState);
				}
				drawArrows(-1, 5);
				return;
			case 41:
				if (gameMode == 5) {
					int unused = 0;
					drawGlyphLine(graphics, 84, 120, 160, 99, 3);
				} else {
					int unused = 0;
					drawGlyphLine(graphics, 83, 120, 160, 99, 3);
				}
				drawArrows(-1, 5);
				// Closing with key 13 advances endingStage once (0 to 1 in mode 1, 1 to 2 in mode
				// 5) and saves, so updateModeMenu does not show the same message again.
				if (isKeyDown(13)) {
					if (gameMode == 5 && endingStage == 1) {
						endingStage = 2;
					} else if (gameMode == 1 && endingStage == 0) {
						endingStage = 1;
					}
					syncRecords(true);
					setState(41);
					return;
				}
				break;
			case 42:
				// The upgrade screen's messages, checked in this order: a new unit unlock
				// (menuPage 1..3), a locked unit, a balance below the next level's cost, a unit
				// that is not bought, and finally row 76.
				if (menuPage <= 3 && menuPage > 0) {
					int unused = 0;
					drawGlyphLine(graphics, 72, 120, 160, 99, 3);
					if (isKeyDown(5) || isKeyDown(13)) {
						setState(returnState);
						menuPage = 0;
					}
					drawArrows(-1, 5);
				} else if ((fontFace & 1 << menuCursors[17]) == 0) {
					int unused = 0;
					drawGlyphLine(graphics, 74, 120, 160, 99, 3);
					if (isKeyDown(5) || isKeyDown(13)) {
						setState(returnState);
					}
				} else if (ammo < costTable[progress[activeUnit] / 10]) {
					int unused = 0;
					drawGlyphLine(graphics, 70, 120, 160, 99, 3);
					if (isKeyDown(5) || isKeyDown(13)) {
						setState(returnState);
					}
				} else if (unitStats[menuCursors[17]][0] != 0) {
					int unused = 0;
					drawGlyphLine(graphics, 85, 120, 160, 99, 3);
					if (isKeyDown(5) || isKeyDown(13)) {
						setState(returnState);
					}
				} else {
					int unused = 0;
					drawGlyphLine(graphics, 76, 120, 160, 99, 3);
					if (isKeyDown(5) || isKeyDown(13)) {
						setState(returnState);
					}
				}
				drawArrows(-1, 5);
				return;
			case 44:
			case 55:
				{
					// The team screen's messages, checked in this order: a new unlock, a locked
					// unit, a balance below the price, the buy offer, a missing teammate, and
					// finally the team confirmation.
					if (menuPage != 0) {
						int unused = 0;
						drawGlyphLine(graphics, 72, 120, 160, 99, 3);
						if (isKeyDown(5) || isKeyDown(13)) {
							setState(returnState);
							menuPage = 0;
						}
						drawArrows(-1, 5);
						return;
					}
					if ((fontFace & 1 << menuCursors[17]) == 0) {
						int unused = 0;
						drawGlyphLine(graphics, 74, 120, 160, 99, 3);
						if (isKeyDown(5) || isKeyDown(13)) {
							setState(returnState);
						}
						drawArrows(-1, 5);
						return;
					}
					if (ammo < unitStats[menuCursors[17]][0]) {
						int unused = 0;
						drawGlyphLine(graphics, 70, 120, 160, 99, 3);
						if (isKeyDown(5) || isKeyDown(13)) {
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
						drawGlyphLine(graphics, 73, 120, 160, 99, 3);
						overlaySprite.drawAt(graphics, 120, 160, confirmChoice ? 64 : 65);
						// Left or right toggles between yes and no. Accept closes the box, and on
						// yes pays the price, zeroes it, sets the bought bit and saves. The
						// balance was already checked against the price, so it cannot go below
						// zero.
						if (!isKeyDown(3) && !isKeyDown(4)) {
							if (isKeyDown(5) || isKeyDown(13)) {
								setState(returnState);
								if (confirmChoice) {
									ammo -= unitStats[menuCursors[17]][0];
									unitStats[menuCursors[17]][0] = 0;
									fontSize |= 1 << menuCursors[17];
									syncRecords(true);
								}
							}
						} else {
							confirmChoice = !confirmChoice;
						}
						drawArrows(-1, 5);
						return;
					}
					if (exitTable[activeRacers][1] == -1) {
						int unused = 0;
						drawGlyphLine(graphics, 67, 120, 160, 99, 3);
						if (isKeyDown(5) || isKeyDown(13)) {
							setState(returnState);
						}
						drawArrows(-1, 5);
						return;
					}
					int unused = 0;
					drawGlyphLine(graphics, 68, 120, 160 - fontLineHeight, 99, 3);
					drawGlyphLine(graphics, 69, 120, 160 + fontLineHeight, 99, 3);
					// Confirming the team from screen 44 goes through state 9, which frees race
					// data, to the stage select 34. From 55 it goes straight to 54. Back clears
					// both teammate slots.
					if (isKeyDown(13)) {
						if (returnState == 44) {
							vsSprite.setFrame(2);
							queueState(9, 34);
						} else {
							vsSprite.setFrame(2);
							decoSprite.setFrame(4 + menuCursors[7]);
							setState(54);
						}
					} else if (isKeyDown(14)) {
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

	/**
	 * Style 0 draws the plain panel. Any other style dims the screen first and uses panel frame 44
	 * instead of 26.
	 */
	private static void drawPanel(int x, int y, int style) {
		graphics.setColor(0);
		if (style == 0) {
			drawLayered(backgroundSprite, x, y, 15, 13, -1);
		} else {
			drawDimOverlay();
			drawLayered(backgroundSprite, x, y, 15, 13, -1);
		}
		decoSprite.drawAt(graphics, x, y, style == 0 ? 26 : 44);
	}

	/**
	 * The help page over the race. The first frame draws the race and the HUD once, and every
	 * frame dims, draws the panel, an optional portrait, the pointer and five rows from helpIndex.
	 * Tutorial steps 7, 10 and 12 use a different panel and layout.
	 */
	private static void updateStoryText() {
		if (needsRedraw) {
			drawOverlays();
			renderFrame();
			needsRedraw = false;
		}
		drawDimOverlay();
		graphics.setClip(0, 0, 240, 320);
		if (countC != 7 && countC != 10 && countC != 12) {
			drawLayered(decoSprite, 120, 150, 23, 22, -1);
		} else {
			drawLayered(cameraTarget, 110, 140, countC == 12 ? 91 : 90, countC == 12 ? 89 : 88, -1);
		}
		if (focusSprite.frame != 0) {
			focusSprite.setFrame(0);
		}
		// Portrait frame for the current text block.
		int portrait = -1;
		// Start rows 233..283 (the ones activateItem sets) each show a fixed portrait; for
		// example, 243 shows portrait 0 as marker frame 28.
		switch (helpIndex) {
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
			markerSprite.drawAt(graphics, 20, 135, 28 + portrait);
		}
		if (countC != 7 && countC != 10 && countC != 12) {
			placeElement(focusSprite, 220, 185, false);
		} else {
			placeElement(focusSprite, 175, 160, false);
		}
		graphics.setClip(0, 0, 240, 320);
		for (int line = 0; line < 5; line++) {
			if (countC != 7 && countC != 10 && countC != 12) {
				drawGlyphLine(graphics, helpIndex + line, 112, 135 + line * 15, 99, 3);
			} else {
				drawGlyphLine(graphics, helpIndex + line, 120, 85 + line * 15, 99, 3);
			}
		}
	}

	private static void updateResult() {
		drawMenuBackground();
		// A first-place finish (battleMode 1) shows result frame 0, and any other finish shows
		// frame 1.
		if (battleMode != 1 && cameraTarget.frame != 1) {
			cameraTarget.setFrame(1);
		} else if (battleMode == 1 && cameraTarget.frame != 0) {
			cameraTarget.setFrame(0);
		}
		drawLayered(backgroundSprite, 120, 160, 16, 12, -1);
		placeElement(cameraTarget, 120, 160, false);
		if (cameraTarget.finished) {
			cameraTarget.drawAt(graphics, 120, 200, 2);
			// After the animation this shows the prize, the place (6 - bonusTimer) and the lap
			// clock.
			drawNumber(overlaySprite, 150, 130, 13, prizeMoney, 31);
			drawNumber(overlaySprite, 150, 158, 13, 6 - bonusTimer, 31);
			drawClock((int) bigTimer, overlaySprite, 78, 77, 195, 182, 13, 8, 2);
		}
		if (isKeyDown(13) || isKeyDown(5)) {
			savedState = currentScreen;
			// Outside the race modes, and on courses 7 and up, the result goes to the menu loader.
			// Otherwise it returns to the mode menu 41 with backdrop block 0 and the title music.
			if (gameMode != 1 && gameMode != 5) {
				queueState(8, 12);
			} else if (activeRacers < 7) {
				backgroundSprite.setFrame(1);
				try {
					openDataFile("/ssp");
					byte[] data;
					backdropImage = Image.createImage(data = readDataBlock(0), 0, data.length);
				} catch (Exception ignored) {}
				setState(41);
				if (dataChunks[0] == null) {
					loadSound(0);
				}
				startMusic(0, -1);
			} else {
				queueState(8, 12);
			}
			clearKeys();
		}
		drawArrows(-1, 5);
	}

	// Draws a back frame (optionally transformed) and then a front frame at the same spot.
	private static void drawLayered(LevelData sprite, int x, int y, int backFrame, int frontFrame, int transform) {
		if (transform >= 1 && transform <= 7) {
			sprite.drawFrameTransformed(graphics, x, y, backFrame, transform);
		} else {
			sprite.drawAt(graphics, x, y, backFrame);
		}
		sprite.drawAt(graphics, x, y, frontFrame);
	}

	/**
	 * pollCycle returns -1 when key 5 is released. That closes the menu, and yesSelected is set
	 * when the cursor is on the first entry. Key 14 closes without changing it.
	 */
	private static void updateOptionMenu() {
		int choice;
		if ((choice = pollCycle(18, 2, 2, 1, 5)) == -1) {
			yesSelected = menuCursors[18] == 0;
			setState(returnState);
			return;
		}
		if (isKeyDown(14)) {
			setState(returnState);
		}
	}

	private static void drawOptionMenu() {
		graphics.setColor(187, 102, 170);
		graphics.setClip(41, 81, 177, 150);
		graphics.fillRect(41, 81, 177, 150);
		// The cursor sits at y 162 for entry 0 and y 210 for entry 1.
		placeElement(dialogFooters, 30, menuCursors[18] == 0 ? 162 : 210, false);
	}

	// Darkens the whole screen with the translucent rows in gradient.
	private static void drawDimOverlay() {
		graphics.setClip(0, 0, 240, 320);
		for (int row = 0; row < 10; row++) {
			graphics.drawRGB(gradient, 0, 240, 0, row * 32, 240, 32, true);
		}
	}

	/**
	 * Has two modes. With menuIndex2 at -1 the player browses units, and accept on an unlocked
	 * unit opens the purchase box. With 0 the box is open: left or right toggles yes and no,
	 * accept on yes checks the level cap, the balance and ownership (showing message 53 on
	 * failure), and otherwise pays. Any accept saves, and the unit's stats are recomputed every
	 * frame.
	 */
	private static void updateUpgradeMenu() {
		int unused = 0;
		if (menuPage != 0) {
			returnState = currentScreen;
			if (menuPage != 0 && menuPage <= 3) {
				setState(53);
			}
		}
		if (menuIndex2 == -1) {
			int choice = pollCycle(17, 4, 2, 1, 5);
			activeUnit = menuCursors[17];
			if (choice != -1 && !isKeyDown(13)) {
				if (isKeyDown(14)) {
					savedState = currentScreen;
					setState(41);
					if (dataChunks[0] == null) {
						loadSound(0);
					}
					startMusic(0, -1);
					clearKeys();
				}
			} else if ((fontFace & 1 << menuCursors[17]) == 0) {
				returnState = currentScreen;
				setState(53);
			} else {
				menuIndex2 = 0;
			}
		} else if (!isKeyDown(3) && !isKeyDown(4)) {
			if (!isKeyDown(5) && !isKeyDown(13)) {
				if (isKeyDown(14)) {
					menuIndex2 = -1;
				}
			} else {
				if (yesSelected) {
					clearKeys();
					menuIndex2 = -1;
					if (currentStats[activeUnit][3] >= 6) {
						returnState = currentScreen;
						setState(53);
						return;
					}
					if (ammo < costTable[progress[activeUnit] / 10]) {
						returnState = currentScreen;
						setState(53);
						return;
					}
					if (unitStats[menuCursors[17]][0] != 0) {
						returnState = currentScreen;
						setState(53);
					} else {
						// Pays the current level's cost and adds 10. For example, progress 25
						// (level 2) costs 400 and becomes 35.
						ammo -= costTable[progress[activeUnit] / 10];
						progress[activeUnit] += 10;
						// The level (tens digit) is capped at 6.
						if (progress[activeUnit] / 10 > 6) {
							int remainder = progress[activeUnit] % 10;
							progress[activeUnit] = 60 + remainder;
						}
					}
				} else {
					menuIndex2 = -1;
					clearKeys();
				}
				syncRecords(true);
			}
		} else if (yesSelected) {
			yesSelected = false;
		} else {
			yesSelected = true;
		}
		for (int stat = 1; stat < 4; stat++) {
			currentStats[activeUnit][stat] = baseLevels[activeUnit][stat] + progress[activeUnit] / 10;
			if (currentStats[activeUnit][stat] > 6) {
				currentStats[activeUnit][stat] = 6;
			}
		}
		if (currentStats[activeUnit][2] > 6) {
			currentStats[activeUnit][2] = 6;
		}
		if (currentStats[activeUnit][4] > 6) {
			currentStats[activeUnit][4] = 6;
		}
	}

	private static void drawUpgradeMenu() {
		drawMenuHeader();
		drawUnitDetails();
		decoSprite.drawAt(graphics, 14, 220, 8);
		// The slot under the cursor is drawn 14 pixels further right, with frame 5 + slot once the
		// unit's price is 0.
		for (int slot = 0; slot < 4; slot++) {
			if (slot == menuCursors[17]) {
				decoSprite.drawAt(graphics, 186, 240 + slot * 25, 46);
				if (unitStats[menuCursors[17]][0] == 0) {
					overlaySprite.drawAt(graphics, 252, 290 + slot * 25, 5 + slot);
				} else {
					overlaySprite.drawAt(graphics, 252, 290 + slot * 25, 0 + slot);
				}
			} else {
				decoSprite.drawAt(graphics, 172, 240 + slot * 25, 46);
				if (unitStats[slot][0] == 0) {}
				overlaySprite.drawAt(graphics, 238, 290 + slot * 25, 0 + slot);
			}
		}
		if ((fontFace & 1 << menuCursors[17]) > 0) {
			if (menuIndex2 == -1) {
				overlaySprite.drawAt(graphics, 120, 160, 10 + menuCursors[17]);
			} else {
				overlaySprite.drawAt(graphics, 120, 160, 10 + menuCursors[17]);
				decoSprite.drawAt(graphics, 120, 135, 41);
				overlaySprite.drawAt(graphics, 95, 137, 42);
				drawNumber(overlaySprite, 95, 150, 13, costTable[progress[activeUnit] / 10], 31);
				if (!yesSelected) {
					overlaySprite.drawAt(graphics, 95, 150, 44);
				} else {
					overlaySprite.drawAt(graphics, 95, 150, 43);
				}
			}
		} else {
			overlaySprite.drawAt(graphics, 120, 160, 41);
		}
		drawArrows(39, 40);
	}

	// Fills gradient with one translucent black shade (level 0..7).
	private static void buildShade(int level) {
		gradient = null;
		// 7680 = 240 * 32 pixels. For example, level 6, which the loaders use, is black with alpha
		// 0x98.
		gradient = new int[7680];
		int[] shades = {0, 117440512, 838860800, 1275068416, 1694498816, 2130706432, -1744830464, -1325400064};
		for (int index = 0; index < gradient.length; index++) {
			gradient[index] = shades[level];
		}
	}

	/**
	 * Recomputes every unit's stats each frame. Back returns to the mode menu from 55, or to the
	 * mission screen otherwise. Accept passes the same lock, balance and ownership checks as the
	 * message box, then fills the leader, teammate 1 and teammate 3 in turn, one per press. The
	 * last teammate goes on through state 9 to 34.
	 */
	private static void updateUnitSelect() {
		pollCycle(17, 4, 2, 1, 5);
		if (menuPage != 0 && menuPage <= 3) {
			returnState = currentScreen;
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
		if (!isKeyDown(5) && !isKeyDown(13)) {
			if (isKeyDown(14)) {
				decoSprite.setFrame(1);
				if (currentScreen == 55) {
					setState(41);
					return;
				}
				for (int index = 0; index < npcSprites.length; index++) {
					npcSprites[index].setFrame(0);
				}
				backgroundSprite.setFrame(2);
				setState(5);
			}
		} else {
			if ((fontFace & 1 << menuCursors[17]) == 0) {
				returnState = currentScreen;
				setState(53);
				return;
			}
			if (ammo < unitStats[menuCursors[17]][0]) {
				returnState = currentScreen;
				setState(53);
				return;
			}
			if (unitStats[menuCursors[17]][0] != 0) {
				returnState = currentScreen;
				setState(53);
				return;
			}
			if (activeUnit == -1 && unitStats[menuCursors[17]][0] == 0) {
				activeUnit = menuCursors[17];
				counter2 = 0;
				moveCount = 0;
				decoSprite.setFrame(4);
				decoSprite.setFrame(4 + menuCursors[7]);
				if (currentScreen == 55) {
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
						// Each accept press fills only one slot. The second teammate must differ
						// from both the leader and the first teammate.
						return;
					}
				} else if (menuCursors[17] != activeUnit && menuCursors[17] != exitTable[activeRacers][1]) {
					exitTable[activeRacers][3] = menuCursors[17];
					queueState(9, 34);
					return;
				}
			}
		}
	}

	// Sky and ground backdrop; the horizon shifts with level up to 4, fixed from 7 on.
	private static void drawSkyBackground(int level) {
		int clamped;
		// For example, level 2 gives a sky offset of 3 * 44 - 200 = -68 and a ground offset of 215
		// - 3 * 41 = 92.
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


// Game canvas: intro, menus, unit selection, loading steps, race start,
// race update and the pause and confirm dialogs.
	static int scrollOffset;
	static int keyCode;
	static final int[] keyCodes;
	static final int[] keyMasks;
	static int keyState;
	static int keyRepeat;
	static int subState;
	static int unitSelectStep;
	static int timerValue;
	static LevelData effectSprite;
	static int spriteCount;
	static LevelData[] carSprites;
	static LevelData smokeSprite;
	static LevelData sparkSprite;
	static LevelData flagSprite;
	static LevelData numberSprite;
	static LevelData[] opponentSprites;
	static LevelData[] itemSprites;
	static SpriteSheet carSheet;
	static LevelData carSprite;
	static SpriteSheet trackSheet;
	static LevelData iconSprite;
	static int loadProgress;
	static final int[] menuItemCounts;
	static final int[][] positionTable;
	static int[] levelScores;
	static final Font font;
	static final int[] textColors;
	static final int[][] spritePositions;
	static int selectFrame;
	static Image banner;
	static boolean allUnlocked;
	static boolean canSkip;
	/**
	 * The race's time step in 12-bit seconds. updateRace fixes it at 350, and slow motion cuts it
	 * to a quarter.
	 */
	static int frameTime;
	static String splashText;
	static int bonusTarget;
	static int hintTimer;
	static int bonusGoal;
	static int bonusShown;
	static int bannerTimer;
	static Image bannerImage;
	static boolean dimBanner;
	static int pendingBonus;
	static int bonusCountdown;
	static int respawnTimer;
	static int introTimer;
	/**
	 * Slow motion set by startFade: the timer counts down by frameTime, and while it is positive
	 * the frame step is quartered.
	 */
	static int slowMotionTimer;
	static boolean slowMotion;
	static int continueIndex;
	/**
	 * Camera distance (zoom) and trail offset. They are eased toward zoomTargets and offsetTargets
	 * for playerCar.state while cameraBlend runs.
	 */
	static int cameraOffset;
	static int cameraZoom;
	static int shakeAmount;
	static int respawnLateral;
	static int cameraBlend;
	static int[] zoomTargets;
	static int[] offsetTargets;
	static int finishPosition;
	/**
	 * The race-start sequence: the phase (0..7) and the time spent in it.
	 */
	static int startTimer;
	static int startPhase;
	/**
	 * The last section (lap) of a race. Passing it ends the race.
	 */
	static int lastSection;
	static final int[] prizeTable;
	static int menuCols;
	static int menuCursor;
	static int menuFocus;
	static int menuSelected;
	static int menuHover;
	static int menuScroll;
	static int menuOffset;
	static int menuLimit;
	static byte nextTutorial;
	static int menuReturnStep;
	static int finishStep;
	static long lapTime;
	static long[] lapTimes;
	static long[] lapStarts;
	/**
	 * Subtracted from the lap clock so that time spent paused does not count.
	 */
	static long pausedTime;
	static int gameOverTimer;
	static int recordsLoaded;

	private static void drawVersusScreen() {
		clearScreen(vsSprite.backgroundColor);
		placeElement(vsSprite, 120, 160, false);
	}

	private static void updateVersusScreen() {
		// Once the versus animation finishes, the race loader 26 takes over.
		if(vsSprite.finished) {
			decoSprite.setFrame(1);
			setState(26);
		}

	}

	// Draws the banner image as four quadrants that slide together.
	private static void splash8(int levelElapsed) {
		fillColorRect(0, 0, 0, 240, 320);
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
		// The intro draws the banner raised by twice menuHover, framed top and bottom.
		splash8(menuHover << 1);
		decoSprite.drawAt(graphics, 120, 0, 50);
		decoSprite.drawAt(graphics, 120, 320, 51);
		graphics.setClip(0, 185, 240, 60);
		drawArrows(-1, 10);
	}
	private static void updateIntro() {
		// The banner slides in with a growing step. After n frames menuFocus is 3 * n(n + 1) / 2,
		// so it reaches 120 after 9 frames and is pinned at (120, 80). menuHover then counts up to
		// 30.
		if(menuFocus >= 120) {
			menuHover = menuHover >= 30 ? 30 : ++menuHover;
			menuFocus = 120;
			menuSelected = 80;
		} else {
			++menuScroll;
			menuFocus += menuScroll * 3;
			menuSelected += menuScroll * 2;
		}

		// After that, menuCols counts down. 120 frames later menuCursor climbs by 4 a frame and
		// reaches 255 after 64 more frames. Key 13, or reaching 255, resets the intro and opens
		// the mission screen 5.
		if(menuHover >= 30) {
			--menuCols;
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
			backgroundSprite.setFrame(2);
			setState(5);
		}

	}

	private static void drawUnitSelect() {
		if(splashImage != null) {
			splashImage = null;
			splashText = null;
		}

		drawMenuHeader();
		drawUnitDetails();
		decoSprite.drawAt(graphics, 14, 14, 8);

		for(int slot = 0; slot < 4; ++slot) {
			if(slot == menuCursors[17]) {
				decoSprite.drawAt(graphics, 186, 240 + slot * 25, 46);
				if(unitStats[menuCursors[17]][0] == 0) {
					overlaySprite.drawAt(graphics, 252, 290 + slot * 25, 5 + slot);
				} else {
					overlaySprite.drawAt(graphics, 252, 290 + slot * 25, 0 + slot);
				}
			} else {
				decoSprite.drawAt(graphics, 172, 240 + slot * 25, 46);
				if(unitStats[slot][0] == 0) {
					;
				}

				overlaySprite.drawAt(graphics, 238, 290 + slot * 25, 0 + slot);
			}

			overlaySprite.drawAt(graphics, 120, 160, 20 + menuCursors[17]);
		}

		drawArrows(39, 5);
	}

	private static void drawUnitDetails() {
		overlaySprite.drawAt(graphics, 117, 69, 72);
		// Keeps the cursor inside a three-row window starting at menuLimit. For example, limit 0
		// with cursor 3 becomes 1.
		if(menuCursors[17] - menuLimit == 3) {
			menuLimit = menuCursors[17] - 2;
		} else if(menuCursors[17] > menuLimit + 2) {
			menuLimit++;
		} else if(menuCursors[17] < menuLimit) {
			menuLimit = menuCursors[17];
		}

		overlaySprite.drawAt(graphics, 82, 259, 30);
		if((fontFace & 1 << menuCursors[17]) > 0) {

			placeElement(npcSprites[menuCursors[17]], 150, 100, false);
			int temp;
			// each stat is drawn as full pips plus an optional half pip
			for(int i = 1; i < 4; ++i) {
				// Each level is drawn as level / 2 full pips plus a half pip for an odd level. For
				// example, 5 gives 2 full and 1 half.
				for(temp = 0; temp < currentStats[menuCursors[17]][i] >> 1; ++temp) {
					overlaySprite.drawAt(graphics, offsetX[i - 1] + temp * 12, offsetY[i - 1], 55);
				}

				if(currentStats[menuCursors[17]][i] % 2 != 0) {
					overlaySprite.drawAt(graphics, offsetX[i - 1] + (currentStats[menuCursors[17]][i] >> 1) * 12, offsetY[i - 1], 56);
				}
			}

			graphics.setClip(0, 0, 240, 320);
		} else {
			overlaySprite.drawAt(graphics, 120, 160, 41);
		}

		if((currentScreen == 44 || currentScreen == 49) && activeUnit != -1 && npcSprites[activeUnit].frame != 1) {
			npcSprites[activeUnit].setFrame(1);
		}

	}

	private static void drawMenuHeader() {
		drawMenuBackground();
		drawLayered(backgroundSprite, 115, 105, 15, 13, -1);
		drawNumber(overlaySprite, 158, 65, 10, ammo, 31);
	}

	/**
	 * Tiles the backdrop in two passes that cover 2 * (160 / height + 1) rows, scrolling up 2
	 * pixels a frame and starting over at 160. Even rows use anchor 17 (TOP | HCENTER) and odd
	 * rows anchor 20 (TOP | LEFT), so alternate rows are offset by half a tile.
	 */
	private static void drawMenuBackground() {
		graphics.setColor(21406);
		graphics.fillRect(0, 0, 240, 320);
		int i = backdropImage.getWidth();
		int altura = backdropImage.getHeight();

		int linha;
		int coluna;
		for(linha = 0; linha < 160 / altura + 1; ++linha) {
			for(coluna = 0; coluna < 240 / i + 1; ++coluna) {
				graphics.drawImage(backdropImage, coluna * i, linha * altura - menuOffset, linha % 2 == 0 ? 17 : 20);
			}
		}

		for(linha = 160 / altura + 1; linha < (160 / altura + 1 << 1); ++linha) {
			for(coluna = 0; coluna < 240 / i + 1; ++coluna) {
				graphics.drawImage(backdropImage, coluna * i, linha * altura - menuOffset, linha % 2 == 0 ? 17 : 20);
			}
		}

		if(menuOffset < 160) {
			menuOffset += 2;
		} else {
			menuOffset = 0;
		}

		decoSprite.drawAt(graphics, 120, 29, 50);
		decoSprite.drawAt(graphics, 120, 320, 51);
	}

	/**
	 * Three frames: the race data is freed, then backdrop block 3 is loaded, then the loader
	 * reports done.
	 */
	private static boolean loadMenuStep() {
		drawLoading(10);
		System.out.println("s_load_step = " + gcCounter);
		switch(gcCounter) {
			case 0:
			releaseLevel();
			break;
			case 1:
				loadSpriteSheet(3);
				break;
			case 2:
				return true;
		}
		++gcCounter;
		return false;
	}

	/**
	 * The after-race loader, one step per frame. It saves on its first run, frees the race data,
	 * and rebuilds the select, preview, shade, upgrade and versus assets. It reports done when
	 * gcCounter reaches 32.
	 */
	private static boolean loadSelectStep() {
		switch(gcCounter) {
			case 0:
				if(recordsLoaded == 0) {
					recordsLoaded = 1;
					System.out.println("ff");
					syncRecords(true);
				}

				releaseLevel();
				System.gc();
				break;
			case 1:
				selectSheet = new SpriteSheet();
				selectSheet.loadResource("/selp");
				selectSheet.buildFrames(0, 0);
				overlaySprite = new LevelData(-1, -1, 15, 0, selectSheet, true);
				new LevelData(-1, -1, 15, 0, selectSheet, true);
				new LevelData(-1, -1, 15, 0, selectSheet, true);
				new LevelData(-1, -1, 15, 0, selectSheet, true);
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
				frameImages = new Image[12];

				try {
					openDataFile("/trsp");

					for(int index = 0; index < 6; ++index) {
						byte[] data = readDataBlock(index);
						frameImages[index] = Image.createImage(data, 0, data.length);
					}

					closeDataFile();
				} catch (Exception ex) {
					System.out.println("123123");
				}

				buildShade(6);
				System.gc();
				break;
			case 9:
				upgradeSheets = new SpriteSheet[4];
				npcSprites = new LevelData[4];

				for(int unit = 0; unit < npcSprites.length; ++unit) {
					upgradeSheets[unit] = new SpriteSheet();
					upgradeSheets[unit].loadResource("/UC" + unit);
					upgradeSheets[unit].buildFrames(0, 0);
					npcSprites[unit] = new LevelData(-1, -1, 32 + unit, 0, upgradeSheets[unit], true);
				}

				// A first-place finish, or allUnlocked, moves on to the next course (up to 9).
				// saveRaceResult then records it as reached.
				if((battleMode == 1 || allUnlocked) && activeRacers < 9) {
					++activeRacers;
					if(gameMode == 5) {
						nextTutorial = 5;
					} else if(gameMode == 1) {
						nextTutorial = 1;
					}
				}

				syncRecords(true);
				saveRaceResult();
				break;
			case 11:
				loadSpriteSheet(0);
				backgroundSprite.setFrame(3);
				break;
			case 14:
				vsSheet = new SpriteSheet();
				vsSheet.loadResource("/vs");
				vsSheet.buildFrames(0, 0);
				vsSprite = new LevelData(-1, -1, 38, 0, vsSheet, true);
		}

		++gcCounter;
		return gcCounter >= 32;
	}

	/**
	 * The mode menu: upgrades, team select, or exit. Its first frame reloads the records and
	 * starts the title music.
	 */
	private static void updateModeMenu() {
		int optionNum;
		if(needsRedraw) {
			syncRecords(false);
			needsRedraw = false;
			startMusic(0, -1);
		}

		// Shows the ending message once the first choice's unlocked course reaches 6 in mode 5, or
		// 3 in mode 1, while endingStage is still at that step.
		if(gameMode == 5 && endingStage == 1 && menuCursors[23] == 0 && tileMap[5][0] == 6) {
			returnState = currentScreen;
			setState(53);
		} else if(gameMode == 1 && endingStage == 0 && menuCursors[23] == 0 && tileMap[1][0] == 3) {
			returnState = currentScreen;
			setState(53);
		}

		// A first-place finish on courses 0..5, with the course's unit bit not bought, saves;
		// course 1 also sets fontStyle bit 1.
		if(battleMode == 1 && activeRacers < 6 && (fontSize & 1 << activeRacers) == 0) {
			if(activeRacers == 1) {
				fontStyle |= 2;
			}

			syncRecords(true);
		}

		optionNum = pollCycle(14, 3, 2, 1, 5);
		if(isKeyDown(1) || isKeyDown(2)){
			optionNum=menuCursors[14];
		}
		// -1 (key 5 released) or accept acts on the cursor: 0 opens the upgrade screen with no
		// unit chosen, 1 the team screen 55, and 2 the exit confirmation.
		if(optionNum == -1 || isKeyDown(13)) {
			switch(menuCursors[14]) {
				case 0:
					prepareCarSelect();
					activeUnit = -1;
					setState(42);
					return;
				case 1:
					resetTeamActors();
					setState(55);
					return;
				case 2:
					needsRedraw = true;
					setState(60);
					break;
			}
		}

	}

	private static void drawModeMenu() {
		drawMenuBackground();
		graphics.setClip(0, 0, 240, 320);
		drawLayered(backgroundSprite, 120, 160, 15, 13, -1);
		// The cursor moves 26 pixels per entry from y 133.
		drawHudSprite(-9, 133 + 26 * menuCursors[14]);
		overlaySprite.drawAt(graphics, 105, 160, 63);
		drawArrows(-1, 5);
	}

	/**
	 * The mission screen has two choices in menu slot 23. The second choice stays locked until the
	 * first choice's highest course reaches 6 in mode 5, or 3 in mode 1. Back returns to the main
	 * menu. Accept starts unit selection: mode 1 picks the unit here, and mode 5 opens the team
	 * screen 44.
	 */
	private static void updateMissionScreen() {
		drawMenuBackground();
		drawLayered(backgroundSprite, 149, 230, 20, 14, -1);
		drawLayered(backgroundSprite, 149, 156, 20, 14, -1);
		decoSprite.drawAt(graphics, 120, 160, 32);
		overlaySprite.drawAt(graphics, 120, 160, 47);
		overlaySprite.drawAt(graphics, 120, 160, gameMode == 5 ? 48 : 49);
		overlaySprite.drawAt(graphics, 120, 160, 50);
		overlaySprite.drawAt(graphics, 120, 160, 51);
		int state = pollCycle(23, 2, 2, 1, 5);
		if(menuCursors[23] == 0) {
			overlaySprite.drawAt(graphics, 120, 160, 52);
		} else {
			overlaySprite.drawAt(graphics, 120, 160, 53);
		}

		drawHudSprite(50, menuCursors[23] == 0 ? 128 : 198);
		int unlockTrack = gameMode == 5 ? 6 : 3;
		if(tileMap[gameMode][0] < unlockTrack) {
			overlaySprite.drawAt(graphics, 120, 160, 54);
		}
		if(state >= 0 && !isKeyDown(13)) {
			if(isKeyDown(14)) {
				loadSpriteSheet(2);
				loadSplashImage();
				menuOffset = 0;
				setState(12);
			}
		} else {
			if(menuCursors[23] == 1 && tileMap[gameMode][0] < unlockTrack) {
				System.out.println("没开启!");
			} else {
				resetTeamActors();
				loadSpriteSheet(0);
				if(gameMode == 1) {
					handleUnitSelect();
					setState(34);
				} else if(gameMode == 5) {
					setState(44);
				}
			}
		}
		drawArrows(39, 5);
	}

	/**
	 * Sets the leader when none is chosen and the cursor's unit costs nothing. Otherwise it fills
	 * teammate 1 and then teammate 3, which must differ from the leader and from each other. The
	 * last teammate goes on through state 9 to 34.
	 */
	private static void handleUnitSelect() {
		if(activeUnit == -1 && unitStats[menuCursors[17]][0] == 0) {
			activeUnit = menuCursors[17];
			unitSelectStep = 0;
			selectFrame = 0;
			decoSprite.setFrame(4);
			decoSprite.setFrame(4 + menuCursors[7]);
			drawCarSelect();
			setState(34);
		} else if(activeUnit != -1 && (exitTable[activeRacers][1] == -1 || exitTable[activeRacers][3] == -1)) {
			if(exitTable[activeRacers][1] == -1) {
				if(menuCursors[17] != activeUnit) {
					exitTable[activeRacers][1] = menuCursors[17];
				}
			} else if(menuCursors[17] != activeUnit && menuCursors[17] != exitTable[activeRacers][1]) {
				exitTable[activeRacers][3] = menuCursors[17];
				queueState(9, 34);
			}
		}
	}

	private static void updateRace() {
		battleActive = playerCar.section > lastSection;
		// Every race frame advances by the same 350 whatever the real frame time; slow motion cuts
		// it to 87.
		frameTime = 350;
		if(slowMotionTimer > 0) {
			slowMotionTimer -= frameTime;
			if(slowMotionTimer <= 0) {
				needsRedraw = true;
				slowMotion = false;
			} else {
				frameTime /= 4;
				slowMotion = true;
			}
		}
		cellY = slowMotionTimer; bonusFlag = slowMotion; // so the end of slow motion frees fire, items and shake again

		if(introTimer > 0) {
			introTimer -= frameTime;
			if(introTimer <= 0) {
				needsRedraw = true;
			}
		}

		tickCooldown();
		if(bonusCountdown > 0) {
			bonusCountdown -= frameTime;
			if(bonusCountdown <= 0) {
				int t=0;
				int dt=0;
				// Pays the first prizeTable entry at least as large as the pending bonus, or the
				// last entry. For example, 150 pays 200 and adds 50 to counters[13]. prizeTable
				// must be sorted ascending.
				while(pendingBonus > prizeTable[t] && t < prizeTable.length - 1){
					t++;
				}
				prizeMoney += prizeTable[t];
				counters[13] += prizeTable[t] - pendingBonus;
				eventFlags |= 64;
				pendingBonus = 0;
			}
		}

		if(!slowMotion && hintTimer > 0) {
			hintTimer -= frameTime;
		}

		if(shakeAmount > 0) {
			// At 350 per frame this removes 200 * 350 >> 12 = 17 per frame.
			shakeAmount -= 200 * frameTime >> 12;
			shakeAmount = Math.max(shakeAmount, 0);
		}

		updateCamera(frameTime);
		if(dimBanner) {
			dimBanner = false;
		}
		renderFrame();
		if(bannerTimer > 0) {
			bannerTimer -= frameTime;
			resetViewClip();
			int slideX = 0;
			int slideY = 0;
			// The banner box slides in from the top during the first 4096 of its timer and out to
			// the right during the last 4096, by up to 102 and 142 pixels.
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

			int zoomTarget = zoomTargets[playerCar.state];
			// Linear easing toward the state's targets as cameraBlend runs down from 6144. For
			// example, with 3072 left the value sits halfway between where it was and the target.
			cameraZoom = zoomTarget + (cameraZoom - zoomTarget) * cameraBlend / 6144;
			int offsetTarget = offsetTargets[playerCar.state];
			cameraOffset = offsetTarget + (cameraOffset - offsetTarget) * cameraBlend / 6144;
		}

		if(battleActive) {
			if(battleMode == -1) {
				finishPosition = bonusTimer; // the player's rank, frozen once finished (5 = first)
				battleMode = finishPosition == 5 ? 1 : 0;
				startMusic(battleMode == 1 ? 6 : 5, 1);
				cameraTarget.setFrame(battleMode == 1 ? 2 : 3);
				if(battleMode == 1) {
					startFade();
				}
			}

			resetViewClip();
			graphics.setColor(0);
			// After the finish, the car must stop and the finish animation end. finishTimer must
			// then pass 12288, which is 36 frames at 350. Step 0 goes on to step 2 unless mode 11
			// is in use with a first place. Step 2 adds the prize to the balance and starts the
			// after-race loader.
			if(playerCar.velocity == 0 && cameraTarget.finished) {
				if(finishTimer > 12288L || finishTimer > 32768L) {
					switch(finishStep) {
						case 0:
							if(gameMode == 11 && battleMode == 1) {
								effectIndex = findNthStepEnd(activeRacers * 3 + 2);
								++finishStep;
								return;
							}
							finishStep += 2;
							return;
						case 1:
							drawOverlays();
							return;
						case 2:
							if(battleMode == 1) {
								counters[16] = prizeMoney;
							}
							ammo += prizeMoney;
							setState(27);
							gcCounter = 0;
							break;
					}
					return;
				}
				finishTimer += (long)frameTime;
			}
		}
		recordElapsedTime();
		panTo(0, 0);
		if(introTimer <= 0) {
			if(slowMotion) {
				setViewClip(0, 0, 240, 320);
				fillColorRect(0, 0, 0, 240, 30);
				fillColorRect(0, 0, 290, 240, 30);
			} else {
				drawOverlays();
			}
		}

		if(slowMotion && introTimer <= 0) {
			bonusGoal = bonusTarget;
			int spd;
			if((spd = bonusGoal - bonusShown) > 0) {
				// The shown bonus closes the gap in proportion to frameTime over the slow-motion
				// time left, so it arrives about when slow motion ends.
				bonusShown += frameTime * spd / slowMotionTimer;
			}

			if(bonusShown > bonusGoal) {
				bonusShown = bonusGoal;
			}
		}
		needsRedraw = false;
	}

	/**
	 * The lap start is stamped when the car is on segment 0 of a section that has no start yet.
	 * The clock is now - start - pausedTime, and updates stop once the race is over.
	 */
	private static void recordElapsedTime() {
		long var1;
		if(playerCar.section <= lastSection) {
			var1 = System.currentTimeMillis();
			if(playerCar.segment == 0 && lapStarts[playerCar.section] == 0L) {
				lapStarts[playerCar.section] = var1 - pausedTime;
			}

			if(playerCar.section > 0) {
				lapTime = var1 - lapStarts[playerCar.section] - pausedTime;
				lapTimes[playerCar.section] = var1 - lapStarts[playerCar.section] - pausedTime;
				bigTimer = lapTime; // the clock the HUD and the results draw
			}
		}

	}

	private static void updateRetryTimer() {
		// With music on, the timer is set to exactly one step and runs out on this frame. With
		// music off it waits 2048, 6 frames at 350, after a skippable redraw. It then goes through
		// state 9 to the race loader 26.
		if(soundOff > 0) {
			if(needsRedraw && canSkip) {
				needsRedraw = false;
				gameOverTimer = 2048;
			}
		} else {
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
		setViewClip(0, 0, 240, 320);
		graphics.fillRect(0, 0, 240, 320);
		// Shows black until respawnTimer runs out. The car is then reset where it was (section,
		// segment, offset), its hit, ground and fall state is cleared, and the queued race state
		// resumes.
		respawnTimer -= frameTime;
		if(respawnTimer < 0) {
			playerCar.reset(playerCar.section, playerCar.segment, playerCar.offset, 0);
			respawnLateral = playerCar.lateral;
			playerCar.hitLocked = false;
			playerCar.grounded = false;
			playerCar.fallTimer = 0;
			LevelData.flyTimer = 0;
			LevelData.pendingEffect = -1;
			LevelData.clearSchedule();
			enterNextState();
		}

	}

	/**
	 * The race start. The phase machine moves the camera, shows the start text, and waits for the
	 * cannon animation before entering race state 35. Meanwhile the player can rev: holding key 5
	 * or 1 draws playerCar.velocity toward 1.5 times jumpTable[1], and letting go decays it toward
	 * 0.
	 */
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
				// Phase 0 zooms from 1460 down to 660 over 6144, easing as (1 - t)². For example,
				// halfway there (3072) the zoom is 660 + 800 / 4 = 860.
				int ease = 4096 - (startTimer << 12) / 6144;
				int var10 = ease * ease >> 12;
				cameraZoom += 800 * var10 >> 12;
				cameraZoom = Math.max(660, cameraZoom);
				playerCar.state = 0;
				if(startTimer > 6144) {
					++startPhase;
					break;
				}
				if(startTimer > 6144) {
					startPhase += 2;
				}
				break;
			// Phase 1 holds the timer at 0 while the start text waits for accept.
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
				if(startTimer > 2457 && cannonSprites.finished) {
					startTimer = 0;
					++startPhase;
				}
				break;
			case 6:
				playerCar.state = 1;
				if(startTimer > 2457) {
					startTimer = 0;
					++startPhase;
				}
				break;
			case 7:
				playerCar.velocity = 0;
				LevelData.resetHits();
				setState(35);
				eventFlags |= 262144;
				break;
		}

		renderFrame();
		drawOverlays();
		int spd = 0;
		if(startPhase == 1) {
			drawLayered(backgroundSprite, 110, 160, 16, 12, -1);
			graphics.setClip(0, 0, 240, 320);
			if(tutorialMode) {
				for(int line = 0; line < 4; ++line) {
					drawGlyphLine(graphics, 336 + line, 112, 135 + line * 15, 99, 3);
				}
			} else {
				drawGlyphLine(graphics, 298, 120, 150, 99, 3);
				drawGlyphLine(graphics, 301, 120, 185, 99, 3);
				if(!tutorialMode) {
					icon.drawAt(graphics, 120, 160, 57);
				}
			}

			if(isKeyDown(13) || isKeyDown(5)) {
				++startPhase;
			}

			drawArrows(-1, 5);
		}

		if(startPhase > 1) {
			resetViewClip();
			cannonSprites.tick();
			cannonSprites.draw(graphics);
			if(35 == currentScreen) {
				cdLayer.releaseImages();
			}
		}

		int previousVelocity = playerCar.velocity;
		int threshold = playerCar.jumpTable[1];
		int var7;
		// Each frame moves velocity by frameTime * 3 / 4096 of the distance to its target. At 350
		// that is about 26%, and the weight is capped at 1.
		if(keyStates[5] <= 0 && keyStates[1] <= 0) {
			var7 = Math.min(Math.max(frameTime * 3, 0), 4096);
			playerCar.velocity += var7 * -playerCar.velocity >> 12;
		} else {
			if(keyStates[5] == 1 || keyStates[1] == 1) {
				LevelData.schedule(14, 4096, false, 10);
			}

			playerCar.tickTimer(frameTime);
			var7 = Math.min(Math.max(frameTime * 3, 0), 4096);
			playerCar.velocity += var7 * (threshold * 150 / 100 - playerCar.velocity) >> 12;
		}

		// Crossing the rev threshold upward sets event bit 131072, and dropping back below it sets
		// 262144.
		if(previousVelocity < threshold && playerCar.velocity >= threshold) {
			eventFlags |= 131072;
		} else if(previousVelocity >= threshold && playerCar.velocity < threshold) {
			eventFlags |= 262144;
		}

	}

	/**
	 * Two choices: 0 goes back to the pause menu, and 1 acts on the pause entry that opened this
	 * box. Entry 1 restarts through the race loader, 4 finishes through the after-race loader, and
	 * 5 goes to the menu loader 59. The cursor sits at x 60 for 0 and x 0 for 1.
	 */
	private static void updateQuitConfirm() {
		if(needsRedraw) {
			renderFrame();
			drawOverlays();
			startIndex[1] = 0;
			cursorRow[1] = true;
			needsRedraw = false;
		}

		decoSprite.drawAt(graphics, 120, 160, 17);
		cursorRow[1] = false;
		int var1;
		if((var1 = pollCycle(13, 2, 3, 4, 5)) < 0 || isKeyDown(13)) {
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
							gcCounter = 0;
							break;
						case 5:
							setState(59);
					}
			}
		}

		drawHudSprite(60 - menuCursors[13] * 60, 164);
		drawArrows(-1, 5);
	}

	private static void updateMenuExitConfirm() {
		if(needsRedraw) {
			drawModeMenu();
			needsRedraw = false;
		}

		decoSprite.drawAt(graphics, 120, 160, 17);
		cursorRow[1] = false;
		int var1;
		// 0 returns to the mode menu, and 1 goes through the menu loader.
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
		drawArrows(-1, 5);
	}

	/**
	 * Six entries in menu slot 12, cursor at y 127 + 21 * index. 0 continues the race and restarts
	 * its music, 1, 4 and 5 open the quit confirmation, 2 toggles sound, and 3 opens the item help
	 * 15 with the /dj sheet.
	 */
	private static void updatePauseMenu() {
		if(needsRedraw) {
			renderFrame();
			drawOverlays();
			startIndex[0] = 0;
			cursorRow[0] = true;
			needsRedraw = false;
			scrollOffset = 0;
			needsRedraw = false;
			stopMusic();
		}

		drawLayered(backgroundSprite, 120, 170, 19, 18, -1);
		icon.drawAt(graphics, 120, 160, 49);
		if(soundOff == 1) {
			icon.drawAt(graphics, 120, 160, 56);
		} else {
			icon.drawAt(graphics, 120, 160, 53);
		}

		int var6;
		if((var6 = pollCycle(12, 6, 2, 1, 5)) < 0 || isKeyDown(13)) {
			int i=0;
			switch(menuCursors[12]) {
				case 0:
					enterNextState();
					clearKeys();
					// Outside the race modes the music follows the track. Inside them courses 8
					// and 9 take tracks carIds[1] and carIds[2].
					if(gameMode != 1 && gameMode != 5){
						i = trackIndex;
					}else{
						if(activeRacers > 7) {
							i = activeRacers - 7;
						} else {
							i = activeRacers;
						}
					}
					startMusic(carIds[i], -1);
					break;
				case 1:
					setState(29);
					break;
				case 2:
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
					bombSprites = new LevelData(-1, -1, 21, 0, mapSprites, true);
					returnState = currentScreen;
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
		drawArrows(-1, 5);
	}

    static final int[] offsetTable;
    static int stateTimer;
    static int stateStep;
    static SpriteSheet fxSheet;
    static LevelData cursorSprite3;
    static final int[][] trackTable;
    static final int[] speedTable;
    static final int[] accelTable;
    static final int[] brakeTable;
    static final int[][] pathTable;
    static final int[] gripTable;
    static final int[] weightTable;
    static final int[] priceTable;
    static final int[] slotWidth;
    static final int[][] aiLevelMap;
    static final int[] bonusTable;
    static final int[][] rankTable;
    static int raceScore;
    static int raceTime;
    static int lapIndex;
    static int lapTotal;
    static int rankIndex;
    static int resultTimer;
    static boolean resetResultTimer;
    static byte lockedMode;
    static final String[][] itemDescriptions;
    /**
     * Slide offsets for the seven main menu rows, which drawMainMenuSlots eases by 8 pixels a
     * frame.
     */
    static int[] intsP;
    static int menuDirection;
    static SpriteSheet effectSprites;
    static SpriteSheet effectGroups;

    /**
     * Help page 16. It shows glyph rows 44 to 53 at 15-pixel spacing. Back reloads the main menu
     * backdrop and returns to 12.
     */
    private static void drawMainMenuMain() {
        int i;
        if (needsRedraw) {
            clipLeft = 0;
            if (clearSlots) {
                startIndex[0] = 0;
            }
            cursorRow[0] = true;
            needsRedraw = false;
            GameCanvas.setViewClip(0, 0, 240, 320);
        }
        GameCanvas.drawMenuBackground();
        GameCanvas.setViewClip(0, 0, 240, 320);
        for (i = 0; i < 9; ++i) {
            if (44 + clipLeft * 8 + i > 53) continue;
            GameCanvas.drawGlyphLine(graphics, 44 + clipLeft * 8 + i, 120, 37 + i * 15, 99, 3);
        }
        GameCanvas.drawArrows(39, -1);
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
                startIndex[0] = 0;
            }
            cursorRow[0] = true;
            needsRedraw = false;
            GameCanvas.setViewClip(0, 0, 240, 320);
        }
        GameCanvas.drawMenuBackground();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16738539);
        graphics.setFont(GameCanvas.hudFont);
        // Pages 0..2 show rows 12..22, 23..32 and 33..42.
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
                GameCanvas.setViewClip(0, 0, 240, 320);
                graphics.drawString(itemDescriptions[tutorIndex][j], 70, 90 + j * 20, 0);
                if (tutorIndex <= itemDescriptions.length) {
                    GameCanvas.setViewClip(0, 0, 240, 320);
                    graphics.drawString(itemDescriptions[tutorIndex + 1][j], 70, 190 + j * 20, 0);
                }
            }
        }
        bombSprites.drawAt(graphics, 120, 285, 12 + clipLeft);
        GameCanvas.drawArrows(39, 7);
        // Back frees the /dj sheet and returns to the screen that opened the help, reloading the
        // menu backdrop if that screen is the main menu.
        if (GameCanvas.isKeyDown(14)) {
            if (null != mapSprites) {
                mapSprites.release();
                mapSprites = null;
            }
            if (null != bombSprites) {
                bombSprites.release();
                bombSprites = null;
            }
            if (returnState == 12) {
                GameCanvas.loadSpriteSheet(2);
            }
            GameCanvas.enterQueuedState();
        }
        if (GameCanvas.isKeyDown(13) || GameCanvas.isKeyDown(5) || GameCanvas.isKeyDown(5)) {
            // Accept cycles the page through 0..4.
            clipLeft = clipLeft > 3 ? 0 : ++clipLeft;
        }
    }

    /**
     * Two choices in slot 11: 0 turns sound on and starts the title music, and 1 turns it off.
     * Either choice, or back, returns to the main menu.
     */
    private static void drawSettingsMenu() {
        graphics.setClip(0, 0, 240, 320);
        GameCanvas.drawMenuBackground();
        GameCanvas.drawPanel(120, 160, 0);
        GameCanvas.drawArrows(39, 5);
        byte tmpSlot = menuCursors[11];
        int res = GameCanvas.pollCycle(11, 2, 3, 4, 5);
        if (tmpSlot != menuCursors[11]) {
            needsRedraw = true;
        }
        coinSprites.drawAt(graphics, 120, 160, 12 + menuCursors[11]);
        if (res < 0 || GameCanvas.isKeyDown(13)) {
            switch (menuCursors[11]) {
                case 0: {
                    soundOff = 0;
                    GameCanvas.startMusic(0);
                    GameCanvas.loadSpriteSheet(2);
                    GameCanvas.setState(12);
                    break;
                }
                case 1: {
                    soundOff = 1;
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

    /**
     * Two choices in slot 9: 1 opens the promotion screen 21 with backdrop 3, and 0 or back
     * returns to the main menu.
     */
    private static void drawResultMenu() {
        if (needsRedraw && startIndex[1] >= 2) {
            startIndex[1] = 0;
        }
        GameCanvas.drawMenuBackground();
        GameCanvas.drawPanel(120, 160, 0);
        GameCanvas.drawArrows(39, 5);
        byte tmpSlot = menuCursors[9];
        int res = GameCanvas.pollCycle(9, 2, 4, 3, 5);
        if (tmpSlot != menuCursors[9]) {
            needsRedraw = true;
        }
        coinSprites.drawAt(graphics, 120, 160, 11 - menuCursors[9]);
        if (res >= 0 && !GameCanvas.isKeyDown(13)) {
            if (GameCanvas.isKeyDown(14)) {
                GameCanvas.loadSpriteSheet(2);
                GameCanvas.setState(12);
            }
        } else if (menuCursors[9] == 1) {
            GameCanvas.loadSpriteSheet(3);
            GameCanvas.setState(21);
        } else {
            GameCanvas.loadSpriteSheet(2);
            GameCanvas.setState(12);
        }
    }

    private static void moveMainMenuSlot() {
        // Down or right moves to the next of the seven entries and zeroes the offsets. Up or left
        // moves to the previous entry and starts the offsets at -32, so the rows slide back into
        // place.
        if (GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(4)) {
            menuDirection = 1;
            for (int i = 0; i < intsP.length; ++i) {
                intsP[i] = 0;
            }
            if (menuCursors[10] == 6) {
                menuCursors[10] = 0;
            } else {
                byte[] slots = menuCursors;
                slots[10] = (byte)(slots[10] + 1);
            }
            System.out.println(new StringBuffer().append("s_MenuSlot[MENU_SLOT_MAINMENU]").append(menuCursors[10]).toString());
        } else if (GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(3)) {
            menuDirection = -1;
            for (int i = 0; i < intsP.length; ++i) {
                intsP[i] = -32;
            }
            if (menuCursors[10] == 0) {
                menuCursors[10] = 6;
            } else {
                byte[] slots = menuCursors;
                slots[10] = (byte)(slots[10] - 1);
            }
            System.out.println(new StringBuffer().append("s_MenuSlot[MENU_SLOT_MAINMENU]").append(menuCursors[10]).toString());
        }
    }

    private static void drawMainMenuSlots() {
        GameCanvas.fillColorRect(0, 0, 0, 240, 320);
        graphics.drawImage(backdropImage, 120, 160, 3);
        bannerSprite.setClipRect(0, 188, 240, 98);
        for (int i = 0; i < 7; ++i) {
            // Slide the slot offsets towards their resting position
            if (menuDirection > 0) {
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
            // Row i shows entry (i - 1 + cursor) % 7, or (i - 2 + cursor) % 7 after a forward
            // move. For example, with cursor 3 after a backward move, row 1 shows entry 3, drawn
            // large as the selection.
            int newSlot = (i - 1 + 7 + menuCursors[10]) % 7;
            if (menuDirection > 0) {
                newSlot = (i - 2 + 7 + menuCursors[10]) % 7;
            }
            if (menuCursors[10] == newSlot) {
                if (menuDirection > 0) {
                    bannerSprite.drawAt(graphics, 96, 272 + intsP[i], 21);
                    bannerSprite.drawAt(graphics, 96, 272 + intsP[i], 14 + menuCursors[10]);
                    continue;
                }
                bannerSprite.drawAt(graphics, 96, 240 + intsP[i], 21);
                bannerSprite.drawAt(graphics, 96, 240 + intsP[i], 14 + menuCursors[10]);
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

    /**
     * Main menu actions. Entry 0 starts mode 1 and entry 1 mode 5, 2 opens the exit confirmation,
     * 3 the settings, 4 the item help, 5 the help, and 6 the result menu.
     */
    private static void handleStoryMenu() {
        if (needsRedraw) {
            GameCanvas.resetTables(0);
            needsRedraw = false;
            loadStep = 0;
        }
        GameCanvas.moveMainMenuSlot();
        if (GameCanvas.isKeyDown(13) || GameCanvas.isKeyDown(5)) {
            switch (menuCursors[10]) {
                case 0: {
                    backImage = null;
                    gameMode = 1;
                    GameCanvas.computeLevels();
                    try {
                        GameCanvas.openDataFile("/story");
                        byte[] titles = GameCanvas.readDataBlock(0);
                        banner = Image.createImage(titles, 0, titles.length);
                        GameCanvas.closeDataFile();
                    }
                    catch (Exception e) {
                    }
                    GameCanvas.loadSpriteSheet(0);
                    backgroundSprite.setFrame(2);
                    GameCanvas.setState(5);
                    // Only with tutorialMode set does story start also pick unit 1, clear counter2 and
                    // queue the pair (9, 26). It is the tutorial race, run until the records say
                    // it was done (gcDone).
                    tutorialMode = gcDone == 0;
                    if (!tutorialMode) break;
                    activeUnit = 1;
                    counter2 = 0;
                    GameCanvas.queueState(9, 26);
                    break;
                }
                case 1: {
                    backImage = null;
                    if (tutorialMode) {
                        returnState = currentScreen;
                        GameCanvas.setState(53);
                        break;
                    }
                    gameMode = 5;
                    // Mode 5 stays closed until the first mode's highest course reaches 3. In that
                    // case the lock message is shown after 4 is written to mode 5's course entry.
                    if (tileMap[1][menuCursors[0]] < 3) {
                        facing = true;
                        tileMap[gameMode][menuCursors[23]] = 4;
                        returnState = currentScreen;
                        GameCanvas.setState(53);
                        break;
                    }
                    GameCanvas.computeLevels();
                    try {
                        GameCanvas.openDataFile("/story");
                        byte[] titles = GameCanvas.readDataBlock(1);
                        banner = Image.createImage(titles, 0, titles.length);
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
                    GameCanvas.setState(14);
                    break;
                }
                case 4: {
                    GameCanvas.loadSpriteSheet(0);
                    mapSprites = new SpriteSheet();
                    mapSprites.loadResource("/dj");
                    mapSprites.buildFrames(0, 4);
                    bombSprites = new LevelData(-1, -1, 21, 0, mapSprites, true);
                    returnState = currentScreen;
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

    /**
     * The intro animation from /kj. Accept, or the end of the animation, saves, stops the music,
     * and goes through the menu loader.
     */
    private static void drawRaceIntro() {
        GameCanvas.fillColorRect(0, 0, 0, 240, 320);
        GameCanvas.placeElement(cursorSprite2, 120, 160, false);
        GameCanvas.setViewClip(0, 0, 240, 320);
        if (GameCanvas.isKeyDown(13) || cursorSprite2.finished) {
            GameCanvas.syncRecords(true);
            GameCanvas.queueState(8, 12);
            GameCanvas.stopMusic();
        }
        GameCanvas.drawArrows(-1, 10);
    }

    private static void handleTrackSelect() {
        if (needsRedraw) {
            needsRedraw = false;
            startIndex[0] = 0;
        }
        GameCanvas.fillColorRect(0, 0, 0, 240, 320);
        bumpSprite.drawAt(graphics, 120, 160, 43);
        // The cursor sits at y 162 for choice 0 and at 210 for choice 1. The choice is copied into
        // soundOff once the poll returns 2.
        GameCanvas.drawHudSprite(30, startIndex[0] == 0 ? 162 : 210);
        cursorRow[0] = false;
        // With slot 0's cursor, accept (a release of 5 or 13) returns 2 while cursorVisible is
        // set.
        int res = GameCanvas.pollRepeatKey(0, 2, 1, 2, true);
        if (res == 2) {
            soundOff = startIndex[0];
            GameCanvas.setState(11);
            GameCanvas.loadSound(7);
            GameCanvas.startMusic(7, -1);
        }
    }

    private static void updateTitle() {
        GameCanvas.loadAssets();
    }

    /**
     * Blue background with a progress bar of gcCounter out of bar steps.
     */
    private static void drawLoading(int bar) {
        GameCanvas.fillColorRect(21406, 0, 0, 240, 320);
        GameCanvas.drawProgressBar(gcCounter, bar);
    }

    private static void drawCarPreview() {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(-16755810);
        graphics.fillRect(0, 0, 240, 320);
        int index = 0;
        // Mode 1 shows preview images 0..2 and other modes 3..5, so those images must be loaded.
        index = gameMode == 1 ? menuCursors[7] : menuCursors[7] + 3;
        GameCanvas.drawMenuBackground();
        overlaySprite.drawAt(graphics, 120, 160, 88);
        graphics.setColor(16711680);
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(frameImages[index], 120, 35, 17);
    }

    private static void drawCarSelect() {
        GameCanvas.drawCarPreview();
        GameCanvas.drawLayered(backgroundSprite, 120, 235, 15, 13, -1);
        int curMode = menuCursors[7] + (gameMode == 1 ? 0 : 3);
        overlaySprite.drawAt(graphics, 120, 200, 66 + curMode);
        if (buttonEnabled) {
            GameCanvas.placeElement(bumpSprite, 120, 152, false);
            GameCanvas.drawArrows(39, 5);
        }
        graphics.setClip(0, 0, 240, 320);
        // Each mode has two text rows, starting at 391 + 2 * mode.
        GameCanvas.drawGlyphLine(graphics, 391 + (curMode << 1), 120, 216, -1, 17);
        GameCanvas.drawGlyphLine(graphics, 392 + (curMode << 1), 120, 236, -1, 17);
    }

    private static void releaseSprites() {
        for (int i = 0; i < upgradeSheets.length; ++i) {
            if (upgradeSheets[i] != null) {
                upgradeSheets[i].release();
                upgradeSheets[i].pixelIndices = null;
                upgradeSheets[i] = null;
                npcSprites[i] = null;
            }
        }
        // Keep only the images of the selected car
        for (int i = 0; i < frameImages.length; ++i) {
            // Keeps only the preview images at activeRacers and activeRacers + 6.
            if (i == activeRacers || i == activeRacers + 6 || frameImages[i] == null) continue;
            frameImages[i] = null;
        }
        buttonEnabled = false;
    }

    private static void handleStageSelect() {
        // Shows the new-unlock message while endIndex is 1, 2, 4 or 5 and the mode matches
        // lockedMode.
        if (endIndex != 0 && endIndex != 3 && endIndex <= 5 && (byte)gameMode == lockedMode) {
            returnState = currentScreen;
            GameCanvas.setState(53);
        }
        byte pre = menuCursors[7];
        if (buttonEnabled) {
            if (GameCanvas.isKeyDown(4) && menuCursors[7] < 2) {
                byte[] slots = menuCursors;
                slots[7] = (byte)(slots[7] + 1);
                bumpSprite.setFrame(4 + menuCursors[7]);
            } else if (GameCanvas.isKeyDown(3) && menuCursors[7] > 0) {
                byte[] slots = menuCursors;
                slots[7] = (byte)(slots[7] - 1);
                bumpSprite.setFrame(4 + menuCursors[7]);
            }
        }
        if (menuCursors[7] != pre) {
            needsRedraw = true;
        }
        if (GameCanvas.isKeyDown(13) || GameCanvas.isKeyDown(5)) {
            System.out.println(new StringBuffer().append("s_curMaxTrack[MODE_STORY][s_MenuSlot[0]] = ").append(tileMap[1][menuCursors[0]]).toString());
            int selMode = gameMode == 5 ? menuCursors[7] + 3 : menuCursors[7];
            // A course can be chosen up to the highest one reached. Mode 1 maps the cursor to
            // courses 0..2, and other modes to 3..5. The menu sprites are released once, and the
            // race loader follows.
            if (selMode <= tileMap[gameMode][menuCursors[23]]) {
                if (gameMode == 1) {
                    activeRacers = menuCursors[7];
                } else {
                    activeRacers = menuCursors[7] + 3;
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
                returnState = currentScreen;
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
        System.gc();
    }

    /**
     * Raises the highest course reached to activeRacers and records it in endIndex for the unlock
     * message. A first-place finish in mode 1 on the first choice with activeRacers below 4
     * unlocks unit activeRacers + 1. For example, 2 sets bit 3, and menuPage notes a newly
     * unlocked unit for the message box. It then saves.
     */
    private static void saveRaceResult() {
        if (resetResultTimer) {
            resultTimer = 0;
        }
        if (activeRacers > tileMap[gameMode][menuCursors[23]]) {
            tileMap[gameMode][menuCursors[23]] = activeRacers;
            endIndex = activeRacers;
        }
        if (activeRacers < 4 && menuCursors[23] == 0 && gameMode == 1 && battleMode == 1) {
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

    /**
     * The boot loader, one resource per frame. The steps are the records, the sine table, the
     * glyph rows, the glyph sheet and the menu sheets. After step 13 it waits for the boot
     * animation, then plays sound 7 and opens the intro 11.
     */
    private static void loadAssets() {
        if (needsRedraw) {
            splashImage = null;
            needsRedraw = false;
            startIndex[0] = 1;
        }
        GameCanvas.fillColorRect(0, 0, 0, 240, 320);
        GameCanvas.placeElement(focusSprite2, 120, 160, false);
        // Each frame loads one resource while loadStep advances
        switch (loadStep) {
            // Step 0 waits for a key. Key 13 starts music and sets soundOff 0; key 14 sets
            // soundOff 1 and plays no music. Either key starts the loading sequence.
            case 0: {
                graphics.setClip(0, 0, 240, 320);
                if (GameCanvas.isKeyDown(13)) {
                    soundOff = 0;
                    GameCanvas.startMusic(8, 1);
                    loadStep = (byte)(loadStep + 1);
                    focusSprite2.setFrame(1);
                    return;
                }
                if (!GameCanvas.isKeyDown(14)) break;
                soundOff = 1;
                loadStep = (byte)(loadStep + 1);
                focusSprite2.setFrame(1);
                return;
            }
            case 1: {
                GameCanvas.syncRecords(false);
                break;
            }
            case 2: {
                try {
                    // The stream stays in dataStream until step 4 closes it, so no data-file read
                    // may run between these steps.
                    dataStream = new DataInputStream("".getClass().getResourceAsStream("/1_conv"));
                    if (sineTable != null) {
                        sineTable = null;
                    }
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
                    // /cti holds a row count, one length byte per row, and then every row's shorts
                    // in order.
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
                glyphSprites = new SpriteSheet();
                glyphSprites.loadResource("/ct");
                glyphSprites.buildFrames(0, 60);
                glyphSprites.setFade(-16777216, -1, 1);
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
                    playerName = e.getMessage();
                }
                break;
            }
            case 8: {
                currentScreen2 = new SpriteSheet();
                currentScreen2.loadResource("/ht");
                currentScreen2.buildFrames(0, 0);
                bumpSprite = new LevelData(0, 17, -1, currentScreen2, true);
                decoSprite = new LevelData(0, 17, -1, currentScreen2, true);
                modeIndicator = new LevelData(0, 17, -1, currentScreen2, true);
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
                menuFont = new LevelData(-1, 23, 0, keyLayer, true);
                break;
            }
            case 12: {
                cdLayer = new SpriteSheet();
                cdLayer.loadResource("/kj");
                cdLayer.buildFrames(0, 0);
                cursorSprite2 = new LevelData(-1, 45, 0, cdLayer, true);
            }
        }
        // Steps 1..13 advance one per frame. From 14 on, only the end check below runs.
        if (loadStep <= 13 && loadStep != 0) {
            loadStep = (byte)(loadStep + 1);
            return;
        }
        if (focusSprite2.finished && focusSprite2.frame == 1) {
            GameCanvas.loadSound(7);
            GameCanvas.startMusic(7, 1);
            GameCanvas.setState(11);
            lgScreen.release();
            lgScreen.pixelIndices = null;
            focusSprite2 = null;
        }
    }

    /**
     * Three frames: clear the screen, save, then exit through state -1 once the save has finished.
     */
    private static void updateBoot() {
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

    /**
     * Cleanup spread over frames. The first frame releases the effect atlases and jumps endTimer
     * from 0 to 2, and the next three frames do nothing. The race loader's first step runs on the
     * fifth frame. fastMode makes the cleanup start over.
     */
    private static void updateLoadScreen() {
        if (needsRedraw) {
            // fastMode is set for the first frame after a resume, and the cleanup then starts
            // again from endTimer 0.
            if (GameCanvas.fastMode) {
                endTimer = 0;
            }
            // Spread the cleanup over several frames
            if (endTimer == 0) {
                GameCanvas.releaseAtlases();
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
        // Once the stage is built, tutorialMode or any mode other than story goes to state 38, and plain
        // story goes to 4. Music is chosen by carIds[trackIndex].
        if (GameCanvas.runStage()) {
            gcCounter = 0;
            if (tutorialMode || gameMode != 1) {
                GameCanvas.setState(38);
            } else {
                GameCanvas.setState(4);
            }
            GameCanvas.startMusic(carIds[trackIndex], -1);
        }
    }

    /**
     * A shorter loader: step 2 loads the font, step 3 the /ss script, and step 6 positions the
     * script for the course and opens the story scene 4.
     */
    private static void loadSoundData() {
        try {
            if (needsRedraw) {
                gcCounter = 0;
                needsRedraw = false;
            }
            GameCanvas.fillColorRect(0, 0, 0, 240, 320);
            GameCanvas.drawLoading(32);
            switch (gcCounter) {
                case 2: {
                    GameCanvas.loadFontData();
                    break;
                }
                case 3: {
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
            playerName = new StringBuffer().append("").append(gcCounter).toString();
        }
        catch (IOException e) {
            return;
        }
    }

    /**
     * The promotion screen. Accept asks the platform to open a link and closes the app, and back
     * ends the loop and closes it too.
     */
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
            KART6.instance.destroyApp(false);
        } else if (GameCanvas.isKeyDown(14)) {
            GameCanvas.markExit();
            KART6.instance.destroyApp(false);
        }
    }

    /**
     * Exit confirmation. Accept stops the music, asks the platform to open a link and closes the
     * app, falling back to notifyDestroyed if that fails. Back returns to the main menu.
     */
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

    /**
     * Sets race lives. The player gets the unit's hpTable entry. Opponents get their levelTable
     * entry, except that odd-numbered opponents get half their mapped unit's hp on the second
     * choice, or that hp minus 100 (500 with the tables) on the first choice. Courses above 7 have
     * 3 opponents.
     */
    private static void initPlayerCars() {
        playerCar.life = hpTable[activeUnit];
        playerCar.lifeBegin = playerCar.life;
        if (activeRacers > 7) {
            actorCount = 3;
        } else {
            actorCount = 5;
        }
        for (int i = 0; i < actorCount; ++i) {
            GameCanvas.actors[i].life = levelTable[activeRacers][i];
            if (i % 2 == 1) {
                if (menuCursors[23] == 1) {
                    GameCanvas.actors[i].life = hpTable[aiLevelMap[activeRacers][i]] >> 1;
                } else if (menuCursors[23] == 0) {
                    GameCanvas.actors[i].life = hpTable[aiLevelMap[activeRacers][i]] - 100;
                }
            }
            // tutorialMode overrides every actor's life with 400. lifeBegin is copied only after all
            // overrides.
            if (tutorialMode) {
                GameCanvas.actors[i].life = 400;
            }
            GameCanvas.actors[i].lifeBegin = GameCanvas.actors[i].life;
            System.out.println(new StringBuffer().append("s_actorTeammate[i].life_begin  ").append(GameCanvas.actors[i].lifeBegin).toString());
        }
        System.out.println(new StringBuffer().append("s_actorPlayerCar.m_life ").append(playerCar.life).toString());
    }


	static int stepCount;
	static int selection;
	static int lapCount;
	static final int[] primaryTable;
	static final int[] secondaryTable;
	static int lastKey;
	static LevelData menuFont;
	static LevelData gaugeSprite;
	static LevelData[] digitSprites;
	static LevelData logoSprite;
	static LevelData itemPanel;
	/**
	 * Vertical bob. It moves the horizon by half its value and shifts the speed lines.
	 */
	static int bobOffset;
	/**
	 * After drawRoadSegments, the topmost screen row the road covers. The sky and backdrop are
	 * drawn above it.
	 */
	static int clipLimit;
	/**
	 * Five speed lines as {angle, length} pairs. The angles are 410 apart, a fifth of the
	 * 2048-step turn.
	 */
	static int[][] buttonGrid;
	static int buttonRow;
	/**
	 * The start point of each course's minimap dot: an x, y pair per course.
	 */
	static int[] hintIds;
	static boolean hudHidden;
	static int netRetries;
	static boolean netReady;

	static int[][] hintGroups;


	/**
	 * Mirrors fillTrapezoid for the right-hand band. x1 and y1 are the band's outer edge at the
	 * near and far row, x2 and y2 the road's inner edge, y3 and y4 the near and far y, l and r the
	 * window, and rgb and frame the ground and band colours. When the outer edge crosses r, the
	 * starting y is moved to where it crosses, by interpolation.
	 */
	private static void fillRightTrapezoid(int x1, int y1, int x2, int y2, int y3, int y4, int l, int r, int rgb, int frame) {
		int yCut = y3;
		int xEnd;
		int xStart;
		int yEnd;
		if (y1 < x1) {
			if (x1 > r) {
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



		int bgX = bgScrollX;
		int gndX = groundScrollX;
			// fillColorRect leaves the clip at the strip above clipLimit, so both tiles are cut to
			// it and cannot cover the road already drawn.
			fillColorRect(palette2[activeRacers], 0, 0, 240, clipLimit );
			
			// 背景
			graphics.drawImage(bgTile , bgX, 0, 0x4 | 0x10);
			// Each tile is drawn twice, 240 apart, so any scroll value covers the width. For
			// example, scroll 100 draws at 100 and -140.
			graphics.drawImage(bgTile, bgX - 240, 0, 0x4 | 0x10);
			// 地面
			graphics.drawImage(groundTile, gndX, clipLimit, 0x4 | 0x20);
			graphics.drawImage(groundTile, gndX - 240, clipLimit, 0x4 | 0x20);

	}

	/**
	 * One race frame: project the rows, draw the road, then the backdrop above it, then sort the
	 * track items, the opponents and the player into per-row strips and draw them far to near.
	 * Speed lines follow while flying or in states above 1, then the minimap, the item dialogs and
	 * the item panel.
	 */
	private static void renderFrame() {
		projectSegments();
		resetViewClip();
		drawRoadSegments();
		drawBackground();
		if (!buttonPressed) {
			for (int i = 0; i < 32; i++) {
				insertSorted(trackItems[i]);
			}
		}
		
		
		for (int i = 0; i < actorCount; i++) {
			if (actors[i].index >= 0) {
				insertSorted(actors[i]);
			}
		}
		insertSorted(playerCar);
		drawSprites();
		if (LevelData.flyTimer <= 0 && playerCar.state <= 1) {
			// 何もしない
		} else {
			resetViewClip();
			addViewClip(1, 1, 238, 318);
			int rx, ry, x, y, yy, i;
			// Each line runs from radius 20 around (120, 170 + bob) outward along its angle, to a
			// length that shrinks as the bob rises. Lines whose angle lies between 624 and 1416
			// take colour 7, and the others colour 8.
			for (i = 0; i < 5; i++) {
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
			if (playerCar.state > 2) {
				j = frameCounter >> 1 & 7;
				int group[] = hintGroups[j];
				int n = 0;
				while (n < group.length) {
					j = group[n] * 3;
					x = hintOffsets[j] + playerCar.offsetX - playerCar.lean * 15;
					y = hintOffsets[j + 1] + playerCar.offsetY;
					yy = 320 - hintOffsets[j + 2];
					if (y == 120 + 5) {
						rx = x;
					} else {
						// Extends the line from (x, y) away from the point (120, 125) until it
						// reaches row yy.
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
		// A per-course nudge of the minimap image.
		if (activeRacers == 2) {
			x += 4;
			y++;
		} else if (activeRacers == 3) {
			x--;
			y -= 2;
		} else if (activeRacers == 5) {
			y += 2;
		}
		if (!hudHidden && currentScreen == 35) {
			// The minimap appears from section 1 on while the race is still running, with the
			// opponents' dots drawn first and the player's last.
			if (playerCar.section != 0 && battleMode == -1) {
				graphics.drawImage(cannonImage, 10 + x, 80 + y, 0x4 | 0x10);
				for (int e = 0; e < actorCount; e++) {
					if (actors[e].active) {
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

	/**
	 * While not paused, the attack dialog plays whenever the player has a pending attack. Once it
	 * has finished, the first item slot with an item that is not yet shown is marked shown and
	 * selected. The confirm animation then plays while confirmIndex is set, clearing it when done.
	 */
	private static void drawPanels() {
		int i;
		graphics.setClip(0, 0, 240 , 320 );
		graphics.setColor(0x0FFFFFFF);
		if (!paused) {
			if (playerCar.pendingAttack == -1 || dialog.finished) {
			} else {
				placeElement(dialog, 240 / 2, 320 - 70 - 58, true);
			}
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

	/**
	 * The item panel: slots beyond the gameTimer count are drawn empty. Each shown slot triggers
	 * its one-time help, and its item frame is 20 + level. Units 2, 3 and 4 use frame 39 for item
	 * 15. The arrow marks the selected slot.
	 */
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
			if (itemLevels[i] == 7) {
				itemLevels[i] = 8;
			}
			if ((activeUnit == 2 || activeUnit == 4 || activeUnit == 3)
					&& itemLevels[i] == 15) {
				itemPanel.drawAt(graphics, 217, 165 - i * 37, 39);
			} else {
				itemPanel.drawAt(graphics, 217, 165 - i * 37, 20 + itemLevels[i]);
			}
		}
		if (menuIndex != -1 && itemLevels[menuIndex] != 0) {
			placeElement(arrowSprite, 217, 165 - menuIndex * 37, false);
			if ((distance & (1 << 20)) == 0) {
				if (focusSprite.frame != 1) {
					focusSprite.setFrame(1);
				}
			}
		}
		if (dialog.finished) {
			if (!flagArray[0]) {
				playerCar.pendingAttack = -1;
			}
		}
	}

	/**
	 * Turns the direction code into a step for drawActor: 1 left, 2 right, 3 down, 4 up, 5 left
	 * and down, 6 right and up, 7 right and down, 8 left and up. Code 0 draws nothing.
	 */
	private static void moveSprite(LevelData lb, int index) {
		int p = 0;
		int course = activeRacers;
		if (activeRacers > 7) {
			course = activeRacers - 7 - 1;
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
	 * Fixed segment ranges for courses 0..5 give the minimap direction at each segment. Segments
	 * outside every range, 200 or more among them, give 0.
	 */
	private static int directionFor(int i, LevelData lb) {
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

	private static void drawActor(LevelData lb, int index, int x, int y) {
		int dir = activeRacers;
		if (activeRacers > 7) {
			dir = activeRacers - 7 - 1;
		}
		// Segments 0..2 snap the dot to the course's start point, moved left by the segment
		// number.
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
		// The dot moves one pixel in the given direction each time the segment rises past
		// lastSegment. For example, going from segment 10 to 11 while moving right adds 1 to
		// screenX.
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
		// Resetting at segment 0 lets the next lap move the dot again from its start.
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

	/**
	 * Shows each item's help page once per save. Each item checks its bit in distance, returns if
	 * the bit is set, and otherwise sets it, saves and picks the page's first row minus one. For
	 * example, item 8 uses bit 0 and row 243, which updateStoryText shows with portrait 0. Items
	 * 13, 15 and 17 depend on the unit.
	 */
	private static void activateItem(int i) {
		if (currentScreen != 35) {
			return;
		}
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
		// Enters the help state whenever a page row is pending.
		if (helpIndex != 0) {
			setState(49);
			accumulateTime();
		}
	}

	/**
	 * Tutorial script events. Codes 3, 37 and 11 show one-time pages, using bits 8..10. Codes
	 * 100..115 advance countC, place item 4 just ahead of the player, change the ball frame, or
	 * set netRetries to 200 * section + segment + k. Codes 101..103 advance only while the
	 * matching direction key is held. Any other code clears the pending page.
	 */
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
			if (keyStates[3] > 0) {
				countC++;
			} else {
				System.out.println("画左箭头");
			}
			break;
			
		case 102:
			if (keyStates[4] > 0) {
				countC++;
			} else {
				System.out.println("画右箭头");
			}
			break;
			
		case 103:
			if (keyStates[2] > 0) {
				countC++;
				startTime = System.currentTimeMillis();
				ball.setFrame(11);
				netRetries = 200 * playerCar.section ;
				netRetries += playerCar.segment + 20 ;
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
			actors[4].aiTimer = 0;
			netRetries = 200 * playerCar.section ;
			netRetries +=  playerCar.segment + 20 ;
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
		// Outside states 0..2 and 49, each call replaces elapsedTime2 with now - elapsedTime2. A
		// start stamp becomes a duration and a duration becomes a new stamp; for example, a stamp
		// of 1000 read at 4000 gives 3000.
		if (netReady) {
			if (currentScreen <= 2) {
				return;
			}
			if (currentScreen == 49) {
			} else {
				elapsedTime2 = System.currentTimeMillis() - elapsedTime2;
			}
		}
	}
	
	private static void insertSorted(LevelData lb) {
		if (!lb.active) return;
		// The strip is the distance in segments from the camera's first row, wrapping at the
		// segment count.
		int stripe = lb.segment - baseColumn[0];
		if (stripe < 0)
			stripe += header[18];
		// Strips 0..6 take any offset, and strip 7 only offsets before the camera depth. toScreen
		// can still reject the sprite.
		if (stripe < 7 || (stripe == 7 && lb.offset < cameraDepth)) {
			if (!lb.toScreen(stripe))
				return;
			int count = objectCounts[stripe];
			LevelData[] strip = segmentSprites[stripe];
			if (count < strip.length) {
				int i;
				// Keeps each strip in descending offset order, so drawing runs from the farthest
				// sprite to the nearest. For example, {800, 300} plus 500 gives {800, 500, 300}. A
				// strip holds at most 10, and any extra sprites are not drawn.
				for (i = 0; i < count; i++) {
					if (strip[i].offset < lb.offset)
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

	private static void resetTables(int slot) {

		for (int i = 0; i < 10; i++) {
			startIndex[i] = 0;
			cursorRow[i] = false;
		}
		cursorVisible = true;

	}

	

	/**
	 * Reads axisState directly, so the cursor moves when next or prev is released. Such a release
	 * is visible for one frame. For example, with size 4 the cursor goes from 3 to 0 on next.
	 * Releasing active returns -1.
	 */
	private static int pollCycle(int i, int size, int next, int prev, int active) {
		if (axisState[next] < 0)
			menuCursors[i] = (byte) ((menuCursors[i] + 1) % size);
		if (axisState[prev] < 0)
			menuCursors[i] = (byte) ((menuCursors[i] + size - 1) % size);
		if (axisState[active] < 0)
			return -1;
		return menuCursors[i];
		
	}
	
	static boolean cursorVisible;

	/**
	 * Reads keyStates, where a release appears on the frame after it happens. Accept (5 or 13)
	 * returns size while cursorVisible is set. next lowers the slot's cursor and prev raises it,
	 * wrapping only when preserve is set.
	 */
	private static int pollRepeatKey(int slot, int size, int next, int prev, boolean preserve) {
		if (cursorVisible && (keyStates[5] < 0 || keyStates[13] < 0)) {
			return size;
		}
		if (keyStates[next] < 0) {
			if (startIndex[slot] == 0) {
				if (preserve)
					startIndex[slot] = size - 1;
			} else {
				startIndex[slot]--;
			}
			cursorRow[slot] = true;
			return startIndex[slot];
		}
		if (keyStates[prev] < 0) {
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
	 * Soft-key labels: frame size at the bottom left (20, 306) and frame active at the bottom
	 * right (220, 306). A negative frame skips that side.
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
		// Leaves the clip on the filled rectangle, so later drawing is cut to it until the clip is
		// reset.
		setViewClip(leftX, topY, width, height);
		graphics.fillRect(leftX, topY, width, height);
	}
	


    static boolean         noCameraShift;

    /**
     * Draws the road from the nearest row to the farthest. left and width track a visible window
     * that walls narrow, and bottom tracks the lowest row still open. Each row's window goes into
     * clipTops (x) and clipHeights (width), and its lower edge into clipBottoms, for drawSprites.
     * Walls, side bands, ground and road scanlines are drawn with fog, and clipLimit ends as the
     * topmost road row.
     */
    private static void drawRoadSegments() {
        int prevLeftLanes = 0;
        int prevRightLanes = 0;
        int leftEdgeX = 0;
        int rightEdgeX = 0;
        int groupStarted = 0;
        int hasLeftEdge = 0;
        int hasRightEdge = 0;
        int segment = cameraSegment;
        clipLimit = 320;
        int bottom = 320;
        int left = 0;
        int width = 240;
        int right = 240;
        graphics.setColor(16711680);
        resetViewClip();
        for (int row = 0; row < 8; row++) {
            int leftDone = 0;
            int rightDone = 0;
            if (segScreenWidth[row] != 0 && segScreenWidth[row + 1] != 0) {
                clipBottoms[row] = bottom;
                clipTops[row] = left;
                clipHeights[row] = width;
                int nearX = segScreenX[row];
                int nearY = segScreenY[row];
                int nearWidth = segScreenWidth[row];
                int farX = segScreenX[row + 1];
                int farY = segScreenY[row + 1];
                int farWidth = segScreenWidth[row + 1];
                // Closed lanes on each side come from bits 2-3 and 4-5 of the segment's kind.
                int leftLanes = kinds[segment] >> 2 & 3;
                int rightLanes = kinds[segment] >> 4 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearWidth;
                int roadFarWidth;
                if (leftLanes <= 0 && rightLanes <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearWidth = nearWidth;
                    roadFarWidth = farWidth;
                } else if (leftLanes + rightLanes >= layers) {
                    roadNearX = nearX + (nearWidth >> 1);
                    roadFarX = farX + (farWidth >> 1);
                    roadNearWidth = 0;
                    roadFarWidth = 0;
                } else {
                    // For example, a width of 300 over 3 lanes gives 100 per lane. One closed lane
                    // on the left starts the road 100 further right, and each closed lane takes
                    // 100 off the width.
                    int nearLane = nearWidth / layers;
                    int farLane = farWidth / layers;
                    int nearSkip = nearLane * leftLanes;
                    int farSkip = farLane * leftLanes;
                    roadNearX = nearX + nearSkip;
                    roadNearWidth = nearWidth - (nearSkip + nearLane * rightLanes);
                    roadFarX = farX + farSkip;
                    roadFarWidth = farWidth - (farSkip + farLane * rightLanes);
                }
                // A change in closed lanes starts a new group, so the next wall or band reads its
                // edges again.
                if (leftLanes != prevLeftLanes || rightLanes != prevRightLanes) {
                    groupStarted = 0;
                }
                prevLeftLanes = leftLanes;
                prevRightLanes = rightLanes;
                byte flags = pathBytes[segment];
                if (nearY >= 0 && farY <= 320) {
                    int depth;
                    int fog;
                    // fog factor (0..256) grows with the row's distance
                    if ((depth = segZ[row]) > header[7]) {
                        fog = (depth - header[7] << 8) / (8192 - header[7]);
                    } else {
                        fog = 0;
                    }
                    // Type 128 is a wall segment. Bits 0 and 1 say whether the left and right
                    // walls exist, read at the start of each group. The wall fills from the screen
                    // edge to the road and narrows the window.
                    if ((flags & 0xc0) == 128) {
                        if (groupStarted == 0) {
                            hasLeftEdge = (flags & 1) != 0 ? 1 : 0;
                            hasRightEdge = (flags & 2) != 0 ? 1 : 0;
                        }
                        int wallColor = (segment & 1) == 0 ? palette2[16] : palette2[17];
                        int color = blendColor(palette2[4], wallColor, fog);
                        graphics.setColor(color);
                        int fillHeight = clipLimit;
                        if (hasLeftEdge != 0) {
                            int from;
                            int to;
                            if (roadNearX < roadFarX) {
                                from = roadNearX;
                                to = roadFarX;
                            } else {
                                from = roadFarX;
                                to = roadNearX;
                                if (roadNearX > left) {
                                    clipHeights[row] += clipTops[row] - to;
                                    clipTops[row] = to;
                                }
                            }
                            if (to > right) {
                                to = right;
                            }
                            if (to > left) {
                                if (groupStarted == 0 || row == 0) {
                                    from = 0;
                                }
                                if (from < left) {
                                    from = left;
                                }
                                graphics.fillRect(from, 0, to - from, fillHeight);
                                width += left - to;
                                left = to;
                            }
                            leftDone = 1;
                        }
                        if (hasRightEdge != 0) {
                            int to = roadNearX + roadNearWidth;
                            int from;
                            if ((from = roadFarX + roadFarWidth) > to) {
                                int nearEdge = to;
                                to = from;
                                from = nearEdge;
                                if (nearEdge < right) {
                                    clipHeights[row] = from - clipTops[row];
                                }
                            }
                            if (from < left) {
                                from = left;
                            }
                            if (from < right) {
                                if (groupStarted == 0 || row == 0) {
                                    to = 240;
                                }
                                if (to > right) {
                                    to = right;
                                }
                                graphics.fillRect(from, 0, to - from, fillHeight);
                                width = from - left;
                            }
                            rightDone = 1;
                        }
                        groupStarted = 1;
                    }
                    right = left + width;
                    if (nearY < farY) {
                        if (nearY < bottom) {
                            bottom = nearY + 1;
                        }
                        clipBottoms[row] = bottom;
                    } else if (nearY >= farY) {
                        int scanY = nearY;
                        if (nearY >= clipLimit) {
                            scanY = clipLimit - 1;
                        } else if (scanY >= 320) {
                            scanY = -1;
                        }
                        if (farY < 0) {
                            farY = 0;
                        }
                        if (scanY >= farY && clipHeights[row] > 0) {
                            int bandShade = (segment & 1) == 0 ? palette2[5] : palette2[6];
                            int groundColor = blendColor(palette2[3], bandShade, fog);
                            // Type 64 is a side band. Its flags, width and colours come from the
                            // tables indexed by the low 4 bits. The band edges carry over from row
                            // to row within a group.
                            if ((flags & 0xc0) == 64) {
                                int band = flags & 0xf;
                                int bandBase = layerMap[band][segment & 1];
                                int bandColor = blendColor(palette2[4], bandBase, fog);
                                int bandWidth = bandWidths[band];
                                int farScale = rowScale[row + 1];
                                if (groupStarted == 0) {
                                    hasLeftEdge = 0;
                                    hasRightEdge = 0;
                                    byte bandFlag = bandFlags[band];
                                    int nearExtent = bandWidth * rowScale[row] >> 12;
                                    if ((bandFlag & 1) != 0) {
                                        leftEdgeX = roadNearX - nearExtent;
                                        hasLeftEdge = 1;
                                    }
                                    if ((bandFlag & 2) != 0) {
                                        rightEdgeX = roadNearX + roadNearWidth + nearExtent;
                                        hasRightEdge = 1;
                                    }
                                    groupStarted = 1;
                                }
                                int farExtent = bandWidth * farScale >> 12;
                                int innerRight = 0;
                                if (hasLeftEdge != 0) {
                                    int prevEdge = leftEdgeX;
                                    int nextEdge;
                                    leftEdgeX = nextEdge = roadFarX - farExtent;
                                    fillTrapezoid(prevEdge, nextEdge, roadNearX + 4, roadFarX + 4, nearY, segScreenY[row + 1], left, groundColor, bandColor);
                                    leftDone = 1;
                                    innerRight = Math.max(roadNearX, roadFarX);
                                }
                                if (hasRightEdge != 0) {
                                    int prevEdge = rightEdgeX;
                                    int nextEdge;
                                    rightEdgeX = nextEdge = roadFarX + roadFarWidth + farExtent;
                                    fillRightTrapezoid(prevEdge, nextEdge, roadNearX + roadNearWidth - 4, roadFarX + roadFarWidth - 4, nearY, segScreenY[row + 1], innerRight, right, groundColor, bandColor);
                                    rightDone = 1;
                                }
                            }
                            if (leftDone == 0) {
                                int leftEnd = Math.min(Math.max(roadNearX, roadFarX) + 4, right);
                                if (left < leftEnd) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(left, farY, leftEnd - left, nearY - farY);
                                }
                            }
                            if (rightDone == 0) {
                                int rightStart = Math.max(Math.min(roadNearX + roadNearWidth, roadFarX + roadFarWidth) - 4, left);
                                if (right > rightStart) {
                                    graphics.setColor(groundColor);
                                    graphics.fillRect(rightStart, farY, right - rightStart, nearY - farY);
                                }
                            }
                            // 16.16 fixed-point steps per scanline from the near row to the far row
                            int xStep = (farX - nearX << 16) / (segScreenY[row + 1] - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (segScreenY[row + 1] - nearY - 1);
                            int lineX = (nearX << 16) + (scanY - nearY) * xStep;
                            int lineWidth = (nearWidth << 16) + (scanY - nearY) * widthStep;
                            if (leftLanes + rightLanes < layers) {
                                Image[] images = frameGrid[segment & 1];
                                while (scanY >= farY) {
                                    int roadWidth = lineWidth >> 16;
                                    // (roadWidth - 22) >> 3 is the index buildGradientImages used.
                                    // For example, a width of 110 picks image 11.
                                    int imageIndex = roadWidth - 22 >> 3;
                                    int imageWidth = images[imageIndex].getWidth();
                                    // The wider image is centred over the road, and the shares of
                                    // closed lanes are cut from its left and right.
                                    int drawX = (lineX >> 16) - (imageWidth - roadWidth >> 1);
                                    int srcX = spriteStepX[imageIndex] * leftLanes;
                                    int destX = drawX + srcX;
                                    int drawWidth = imageWidth - (srcX + spriteStepX[imageIndex] * rightLanes);
                                    int overLeft;
                                    // Each scanline is cut to the row's window before drawRegion.
                                    if ((overLeft = destX - clipTops[row]) < 0) {
                                        drawWidth += overLeft;
                                        srcX -= overLeft;
                                        destX = clipTops[row];
                                    }
                                    int overRight;
                                    if ((overRight = clipTops[row] + clipHeights[row] - (destX + drawWidth)) < 0) {
                                        drawWidth += overRight;
                                    }
                                    if (drawWidth > 0) {
                                        graphics.drawRegion(images[imageIndex], srcX, 0, drawWidth, 1, 0, destX, scanY, 20);
                                    }
                                    scanY--;
                                    lineX -= xStep;
                                    lineWidth -= widthStep;
                                }
                                clipLimit = scanY + 1;
                            } else {
                                clipLimit = farY;
                            }
                        }
                    }
                }
                if (++segment >= header[18]) {
                    segment = 0;
                }
                // Bit 0x20 ends a group, so the next segment reads its wall or band edges afresh.
                if ((flags & 0x20) != 0) {
                    groupStarted = 0;
                }
            } else if (++segment >= header[18]) {
                segment = 0;
            }
        }
        clipTops[8] = left;
        clipHeights[8] = width;
    }

    /**
     * Steps the player and opponent physics, ranks all racers, updates items and collisions, and
     * moves the camera behind the player. Collisions are tested only while playerCar.grounded is
     * false.
     */
    private static void updateCamera(int delta) {
        playerCar.step(delta);
        playerCar.updateFall(delta);
        for (int n = 0; n < actorCount; n++) {
            actors[n].updateAi(delta);
            actors[n].updateFall(delta);
        }
        // Distances of the player and the five opponent slots. Courses above 7 put -1 in the last
        // two, and those two actors are not read.
        int[] distances = {playerCar.lastDist, actors[0].lastDist, actors[1].lastDist, actors[2].lastDist, activeRacers > 7 ? -1 : actors[3].lastDist, activeRacers > 7 ? -1 : actors[4].lastDist};
        if (!battleActive) {
            sortAscending(distances);
            for (int n = 0; n < actorCount; n++) {
                for (int rank = 0; rank < distances.length; rank++) {
                    // Equal distances match the first equal entry, so tied racers share a rank.
                    if (distances[rank] == actors[n].lastDist) {
                        LevelData.attackTable[n][2] = rank;
                        break;
                    }
                }
            }
            for (int rank = 0; rank < distances.length; rank++) {
                if (distances[rank] == playerCar.lastDist) {
                    bonusTimer = rank;
                    break;
                }
            }
        }
        for (int n = 0; n < 32; n++) {
            trackItems[n].think();
        }
        playerCar.scanEvents();
        if (!playerCar.grounded) {
            for (int n = 0; n < 32; n++) {
                if (trackItems[n].active) {
                    trackItems[n].collidesPlayer();
                    for (int m = 0; m < actorCount; m++) {
                        if (actors[m].active) {
                            trackItems[n].collidesWith(actors[m]);
                        }
                    }
                }
            }
            for (int n = 0; n < actorCount; n++) {
                if (actors[n].active) {
                    actors[n].scanEvents();
                    actors[n].collidesPlayer();
                    for (int m = 0; m < actorCount; m++) {
                        if (m != n) {
                            actors[n].collidesWith(actors[m]);
                        }
                    }
                }
            }
        }
        horizonY = 160 + (bobOffset >> 1);
        cameraShift = 0;
        // Moves cameraLift toward airTime by delta * 5 / 4096 per frame. At 350 that is 1750 /
        // 4096, about 43%.
        cameraLift += Math.min(Math.max(delta * 5, 0), 4096) * (playerCar.airTime - cameraLift) >> 12;
        cameraSegment = playerCar.segment;
        // The camera trails 600 + dragStart behind the car. A negative depth moves it into the
        // previous segment, with the segment number wrapping.
        cameraDepth = playerCar.offset - (600 + dragStart);
        if (cameraDepth < 0) {
            // camera sits in the previous segment
            cameraDepth += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += header[18];
            }
            cameraAngle = (-(curveTable[playerCar.segment] * playerCar.offset) >> 10) + dialogCount;
            cameraLateral = playerCar.lateral;
            cameraLateral -= sineTable[512 - cameraAngle & 0x7ff] << 10 >> 12;
            cameraLateral -= sineTable[512 - (cameraAngle + curveTable[playerCar.segment]) & 0x7ff] * playerCar.offset >> 12;
        } else {
            cameraAngle = (curveTable[playerCar.segment] * (1024 - playerCar.offset) >> 10) + dialogCount;
            cameraLateral = playerCar.lateral - (sineTable[512 - cameraAngle & 0x7ff] * playerCar.offset >> 12);
        }
        if (!noCameraShift) {
            cameraLateral += cameraShift;
        }
        // Same smoothing as cameraLift with weight delta*3/4096, which snaps fully at delta
        // 1366.
        cameraPitch += Math.min(Math.max(delta * 3, 0), 4096) * (heightTable[cameraSegment] - cameraPitch) >> 12;
        int angle = curveBase + (curveTable[playerCar.segment] * playerCar.offset >> 10);
        // Parallax scroll. The angle is divided by a per-layer factor, wrapped at 2048 and mapped
        // to 0..239; for example, 1024 gives 120.
        bgScrollX = 240 * ((angle << 7) / (header[23] + 40) - (dialogCount << 7) / (header[23] + 10) & 0x7ff) >> 11;
        groundScrollX = 240 * ((angle << 7) / (header[24] + 40) - (dialogCount << 7) / (header[24] + 10) & 0x7ff) >> 11;
        updateShake(delta);
    }

    /**
     * Draws rows far to near (7 down to 0), each clipped to the window that drawRoadSegments
     * stored, so nearer rows cover farther ones. Each row draws overhead structures, decorations,
     * buildings and then its strip of sprites.
     */
    private static void drawSprites() {
        int prevLeft = 0;
        int prevRight = 0;
        int prevTop = 0;
        int hasPrev = 0;
        buttonRow = (rowX[3] - rowX[0]) / 10;
        for (int row = 7; row >= 0; row--) {
            resetViewClip();
            setViewClip(clipTops[row] + teamScore, 0, clipHeights[row] + teamScore, clipBottoms[row]);
            int segment = baseColumn[row];
            int x = rowX[row];
            int depth = segZ[row];
            int y = rowY[row];
            int scale = rowScale[row];
            int fog;
            if (depth > header[7]) {
                fog = (depth - header[7] << 8) / (8192 - header[7]);
            } else {
                fog = 0;
            }
            byte flags;
            // Type 192 segments form an overhead structure. Between two such rows the top face and
            // both side faces are filled, and the first row spans the full screen.
            if ((flags = pathBytes[segment]) != 0 && (flags & 0xc0) == 192) {
                int left;
                int right;
                int top;
                if (row == 0) {
                    left = 0;
                    right = 240;
                    top = 0;
                } else {
                    right = (left = segScreenX[row]) + segScreenWidth[row];
                    top = horizonY - ((y + header[10]) * scale >> 12);
                }
                if (hasPrev != 0) {
                    int sideColor;
                    int topColor;
                    if ((segment & 1) == 0) {
                        sideColor = palette2[11];
                        topColor = palette2[13];
                    } else {
                        sideColor = palette2[12];
                        topColor = palette2[14];
                    }
                    if (fog > 0) {
                        sideColor = blendColor(palette2[4], sideColor, fog);
                        topColor = blendColor(palette2[4], topColor, fog);
                    }
                    int bottom = segScreenY[row + 1];
                    graphics.setColor(topColor);
                    fillClippedRect(left, top, right - left, prevTop - top);
                    graphics.setColor(sideColor);
                    fillClippedRect(left, prevTop, prevLeft - left, bottom - prevTop);
                    fillClippedRect(prevRight, prevTop, right - prevRight, bottom - prevTop);
                }
                prevLeft = left;
                prevRight = right;
                prevTop = top;
                hasPrev = 1;
                // Bit 0x10 closes the structure with a front face and side pillars, header[12] /
                // 1024 of the road width wide. Its height follows header[11] against header[10],
                // and the face is not joined to the next row.
                if ((flags & 0x10) != 0) {
                    int sideWidth = (right - left) * header[12] >> 10;
                    int baseY = segScreenY[row];
                    int roofY = top - (baseY - top) * header[11] / header[10];
                    int roofColor = palette2[15];
                    if (fog > 0) {
                        roofColor = blendColor(palette2[4], roofColor, fog);
                    }
                    graphics.setColor(roofColor);
                    fillClippedRect(left - sideWidth, roofY, sideWidth, baseY - roofY);
                    fillClippedRect(right, roofY, sideWidth, baseY - roofY);
                    fillClippedRect(left, roofY, right - left, top - roofY);
                    hasPrev = 0;
                }
            }
            short decoration;
            if (((decoration = segmentParams[segment]) & 0xffff) != 65535 && depth > 500 && row != 0 && row < 15) {
                // Bit 15 mirrors the shape set to the other side of the road, and the low 15 bits
                // name it.
                int mirrored = (decoration & 0x8000) != 0 ? 1 : 0;
                int shapeSet = decoration & 0x7fff;
                int color = 0;
                for (int n = 0; n < counts[shapeSet]; n++) {
                    short[] shape;
                    if ((shape = frameData[shapeSet][n])[0] == 0) {
                        color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
                        if (fog != 0) {
                            color = blendColor(palette2[4], color, fog);
                        }
                    } else if (shape[0] == 1) {
                        int x1;
                        int x0;
                        if (mirrored != 0) {
                            x0 = (x1 = -shape[1] + x) - shape[3];
                        } else {
                            x1 = (x0 = shape[1] + x) + shape[3];
                        }
                        int y0;
                        int y1 = (y0 = shape[2] + y) + shape[4];
                        int screenX0 = 120 + (x0 * scale >> 12);
                        int screenX1 = 120 + (x1 * scale >> 12);
                        int screenY1 = horizonY - (y1 * scale >> 12);
                        int screenY0 = horizonY - (y0 * scale >> 12);
                        graphics.setColor(color);
                        fillClippedRect(screenX0, screenY1, screenX1 - screenX0, screenY0 - screenY1);
                    } else if (shape[0] == 2) {
                        // the top two bits of each y value select a row offset
                        int row0 = row + (shape[2] >> 14);
                        int row1 = row + (shape[4] >> 14);
                        int row2 = row + (shape[6] >> 14);
                        if (row0 < 8 && row1 < 8 && row2 < 8) {
                            int scale0 = rowScale[row0];
                            int scale1 = rowScale[row1];
                            int scale2 = rowScale[row2];
                            if (scale0 != 0 && scale1 != 0 && scale2 != 0) {
                                // The low 13 bits are the height above the row.
                                int y0 = (shape[2] & 0x1fff) + rowY[row0];
                                int y1 = (shape[4] & 0x1fff) + rowY[row1];
                                int y2 = (shape[6] & 0x1fff) + rowY[row2];
                                int x0;
                                int x1;
                                int x2;
                                if (mirrored != 0) {
                                    x0 = -shape[1] + rowX[row0];
                                    x1 = -shape[3] + rowX[row1];
                                    x2 = -shape[5] + rowX[row2];
                                } else {
                                    x0 = shape[1] + rowX[row0];
                                    x1 = shape[3] + rowX[row1];
                                    x2 = shape[5] + rowX[row2];
                                }
                                int screenX0 = 120 + (x0 * scale0 >> 12);
                                int screenX1 = 120 + (x1 * scale1 >> 12);
                                int screenX2 = 120 + (x2 * scale2 >> 12);
                                int screenY0 = horizonY - (y0 * scale0 >> 12);
                                int screenY1 = horizonY - (y1 * scale1 >> 12);
                                int screenY2 = horizonY - (y2 * scale2 >> 12);
                                graphics.setColor(color);
                                drawTriangle(screenX0, screenY0, screenX1, screenY1, screenX2, screenY2);
                            }
                        }
                    } else if (shape[0] == 3) {
                        int row0 = row + (shape[2] >> 14);
                        int row1 = row + (shape[4] >> 14);
                        if (row0 <= 8 && row1 <= 8) {
                            int scale0 = rowScale[row0];
                            int scale1 = rowScale[row1];
                            if (scale0 != 0 && scale1 != 0) {
                                int y0 = (shape[2] & 0x1fff) + rowY[row0];
                                int y1 = (shape[4] & 0x1fff) + rowY[row1];
                                int x0;
                                int x1;
                                if (mirrored != 0) {
                                    x0 = -shape[1] + rowX[row0];
                                    x1 = -shape[3] + rowX[row1];
                                } else {
                                    x0 = shape[1] + rowX[row0];
                                    x1 = shape[3] + rowX[row1];
                                }
                                int screenX0 = 120 + (x0 * scale0 >> 12);
                                int screenX1 = 120 + (x1 * scale1 >> 12);
                                int screenY0 = horizonY - (y0 * scale0 >> 12);
                                int screenY1 = horizonY - (y1 * scale1 >> 12);
                                graphics.setColor(color);
                                graphics.drawLine(screenX0, screenY0, screenX1, screenY1);
                            }
                        }
                    }
                }
            }
            short building;
            if ((building = segmentExtras[segment]) != -1 && depth > 500) {
                if (row >= 7) {
                    continue;
                }
                int mirrored = (building & 0x8000) != 0 ? 1 : 0;
                int type = building & 0x7fff;
                // Buildings stand header[13] beyond the road's edge. Mirrored ones stand on the
                // other side, with their width measured outward.
                int nearOffset = header[8] + header[13];
                short buildingWidth = paletteX[type];
                if (mirrored != 0) {
                    nearOffset = -nearOffset - buildingWidth;
                }
                int farOffset = nearOffset + buildingWidth;
                int frontLeft = 120 + ((x + nearOffset) * scale >> 12);
                int frontRight = 120 + ((x + farOffset) * scale >> 12);
                int frontTop = horizonY - ((y + paletteY[type]) * scale >> 12);
                int frontBottom = horizonY - (y * scale >> 12);
                int backScale = rowScale[row + 1];
                int backY = rowY[row + 1];
                int backTop = horizonY - ((backY + paletteY[type]) * backScale >> 12);
                int backBottom = horizonY - (backY * backScale >> 12);
                int frontColor = blendColor(palette[type], 0, header[25]);
                if (fog != 0) {
                    frontColor = blendColor(palette2[4], frontColor, fog);
                }
                graphics.setColor(frontColor);
                fillClippedRect(frontLeft, frontTop, frontRight - frontLeft, frontBottom - frontTop);
                int backRight = 120 + ((rowX[row + 1] + farOffset) * backScale >> 12);
                int backLeft = 120 + ((rowX[row + 1] + nearOffset) * backScale >> 12);
                // When the far edge sticks out to the right of the near edge, the right side face
                // is visible and drawn lighter (toward white by header[27]). Otherwise the left
                // face is drawn darker (toward black by header[26]).
                if (backRight > frontRight) {
                    int sideColor = blendColor(palette[type], 16777215, header[27]);
                    if (fog != 0) {
                        sideColor = blendColor(palette2[4], sideColor, fog);
                    }
                    graphics.setColor(sideColor);
                    drawTriangle(frontRight, frontTop, backRight, backTop, frontRight, frontBottom);
                    drawTriangle(backRight, backTop, frontRight, frontBottom, backRight, backBottom);
                } else {
                    int sideColor = blendColor(palette[type], 0, header[26]);
                    if (fog != 0) {
                        sideColor = blendColor(palette2[4], sideColor, fog);
                    }
                    graphics.setColor(sideColor);
                    drawTriangle(backLeft, backTop, frontLeft, frontTop, backLeft, backBottom);
                    drawTriangle(frontLeft, frontTop, backLeft, backBottom, frontLeft, frontBottom);
                }
            }
            short marker;
            if ((marker = itemTypes[segment]) >= 0 && depth > 500) {
                Math.min(4096, (600 + dragStart << 12) / depth);
            }
            if (row <= 12) {
                LevelData[] objects = segmentSprites[row];
                short count = objectCounts[row];
                for (int n = 0; n < count; n++) {
                    objects[n].draw(graphics);
                }
            }
        }
        resetViewClip();
    }

    /**
     * The left-hand band between its outer edge line (nearEdge to farEdge) and the road's inner
     * edge. clipX is the window's left limit. When the outer edge starts left of clipX, the
     * triangle starts where the edge crosses it, by interpolation. Then the ground up to the road,
     * the band triangle, and a band-coloured rectangle from clipX to innerX are filled.
     */
    private static void fillTrapezoid(int nearEdge, int farEdge, int nearInner, int farInner, int nearY, int farY, int clipX, int groundColor, int bandColor) {
        int startY = nearY;
        int innerX;
        int cornerY;
        int outerX;
        if (farEdge > nearEdge) {
            if (nearEdge < clipX) {
                startY = farY + (nearY - farY) * (clipX - farEdge) / (nearEdge - farEdge) + 1;
                nearEdge = clipX;
            }
            innerX = nearEdge;
            cornerY = farY;
            outerX = farEdge;
        } else {
            if (farEdge < clipX) {
                farEdge = clipX;
            }
            innerX = farEdge;
            cornerY = nearY;
            outerX = nearEdge;
        }
        int maxInner;
        if ((maxInner = Math.max(nearInner, farInner)) > clipX) {
            if (maxInner > outerX) {
                graphics.setColor(groundColor);
                graphics.fillRect(innerX, farY, maxInner - innerX, nearY - farY);
            }
            graphics.setColor(bandColor);
            if (outerX > clipX) {
                graphics.fillTriangle(nearEdge, startY, farEdge, farY, innerX, cornerY);
            }
            if (innerX > clipX) {
                graphics.fillRect(clipX, farY, innerX - clipX, nearY - farY);
            }
        }
    }

	// The tables' values, and the arrays that the screens index from the first frame on. Karts
	// 0..5 use sheet ids 1..6 (/rac) and 7..12 (/grac); courses are 0..9, stages 0..12.
	static {
		playerCarTypes = new int[] {1, 2, 3, 4, 5, 6};
		rivalCarTypes = new int[] {7, 8, 9, 10, 11, 12};
		angles = new int[6][];
		for (int i = 0; i < 6; i++) {
			angles[i] = new int[] {0, 88, 108, 124};
		}
		baseFrames = new int[] {20, 20, 20, 20, 20, 20};
		speedLevels = new int[] {128, 128, 128, 128, 128, 128};
		sellPrices = new int[] {150, 150, 150, 150, 150, 150};
		buyPrices = new int[] {200, 200, 200, 200, 200, 200};
		insurePrices = new int[] {28, 28, 28, 28, 28, 28};
		// One array is shared by five table names, so writing through any of them changes all
		// five.
		armorValues = stats5Table = ammoValues = stats7Table = stats8Table = new int[] {150, 150, 150, 150, 150, 150};
		stats9Table = new int[] {400, 400, 400, 400, 400, 400};
		distances = new int[] {0, 2, 4, 6, 8, 10, 12};
		levelScale = new int[] {1024};
		stats = new int[10][];
		racerStyles = new int[10][];
		levelTable = new int[10][];
		exitTable = new int[10][];
		for (int i = 0; i < 10; i++) {
			stats[i] = new int[] {0, 1, 2, 3, 4};
			racerStyles[i] = new int[] {0, 1, 2, 3, 4};
			levelTable[i] = new int[] {600, 600, 600, 600, 600};
			exitTable[i] = i < 8 ? new int[] {1, 2, 3, 4, 5} : new int[] {1, 2, 3, 4};
		}
		dropTable = new int[5][];
		for (int i = 0; i < 5; i++) {
			dropTable[i] = new int[] {98, 96, 94, 92, 90, 88};
		}
		hpTable = new int[] {600, 600, 600, 600, 600, 600};
		aiLevelMap = new int[10][5];
		// iconIdsA and iconIdsB are the same array.
		iconIdsA = iconIdsB = new int[] {0, 1, 2, 3, 4, 5, 6};
		iconIdsC = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
		// Course music cycles through tracks 1..4.
		carIds = new int[] {1, 2, 3, 4, 1, 2, 3, 4, 1, 2, 3, 4, 1};
		directionDeltas = new int[] {136, 135, 154, 163, 145, 149, 140, 140, 136, 135};
		baseLevels = new int[6][];
		for (int i = 0; i < 6; i++) {
			baseLevels[i] = new int[] {0, 2, 2, 2};
		}
		// Indexed by level 0..6. A level-6 unit is refused before this is read.
		costTable = new int[] {200, 300, 400, 500, 600, 800, 1000};
		// Must stay ascending for the prize search in updateRace.
		prizeTable = new int[] {50, 100, 200, 300, 500};
		offsetX = new int[] {64, 64, 64};
		offsetY = new int[] {244, 259, 274};
		nameTable = new String[] {"Kart 0", "Kart 1", "Kart 2", "Kart 3", "Kart 4", "Kart 5"};
		descTable = new String[11];
		for (int i = 0; i < 11; i++) {
			descTable[i] = "Item " + i;
		}
		itemDescriptions = new String[][] {{"Item 1"}, {"Item 1"}, {"Item 2"}, {"Item 2"}};
		hudFont = hudFont2 = font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontLineHeight = 12;
		// Read by nothing.
		actorY = colorTable = frameDelays2 = offsetTable = speedTable = accelTable = brakeTable = gripTable = weightTable = priceTable = slotWidth = bonusTable = keyCodes = keyMasks = menuItemCounts = textColors = primaryTable = secondaryTable = rewardTable = new int[0];
		animFrames = frameTable = positionTable = spritePositions = trackTable = pathTable = rankTable = new int[0][];
		labelFont = null;
		fontCharWidth = 0;

		// One entry per state 0..60.
		stateTimes = new long[61];
		colorBuffer = new int[61];
		menuCursors = new byte[24];
		// Highest unlocked track per mode; mode 5 starts at track 3.
		tileMap = new int[][] {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {3, 3}};
		slotBytes = new byte[6];
		intsP = new int[7];
		fadeColors = new int[16];
		trackRecords = new int[7][1];
		trackScores = new int[7];
		trackTimes = new int[7];
		trackRanks = new int[7];
		fontWidths = new short[64];
		header = new int[28];
		palette2 = new int[18];
		actors = new LevelData[5];
		actorList = new LevelData[5];
		sprites = new LevelData[5];
		efaSprites = new LevelData[5];
		cardGroups = new LevelData[5];
		trackItems = new LevelData[32];
		flagArray = new boolean[3];
		itemLevels = new int[3];
		posTable = new int[4];
		posNames = new String[] {"", "", "", ""};
		spriteIds = new int[10];
		pathDirs = new int[10];
		netSent = new long[6];
		netReceived = new long[6];
		// The lap clock: lapTimes/lapStarts are the arrays netSent/netReceived
		// (race load step 1 clears them), and the race ends after section (lap) 3, as the HUD shows.
		lapTimes = netSent;
		lapStarts = netReceived;
		lastSection = 3;
		colors = new byte[6];
		baseStats = new int[6][3];
		lookup = new byte[4];
		hintIds = new int[] {53, 55, 78, 56, 76, 55, 43, 57, 54, 55, 64, 56, 0, 0, 0, 0};
		buttonGrid = new int[][] {{0, 40}, {410, 80}, {819, 40}, {1229, 80}, {1638, 40}};
		hintGroups = new int[8][0];
		hintOffsets = new int[0];
		// Every car state targets zoom 660, the same as the race-start zoom.
		zoomTargets = new int[] {660, 660, 660, 660};
		offsetTargets = new int[4];
		// Column 0 is a unit's price; 0 means owned.
		unitStats = new int[][] {{0}, {800}, {1200}, {1600}};
		// Unlocked units, one bit each (story wins unlock 1..4): a new game has unit 0.
		fontFace = 1;
		currentStats = new int[6][5];
		progress = new int[6];
	}
}
