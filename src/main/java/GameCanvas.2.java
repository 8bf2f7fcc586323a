import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏画布类。
 */
public final class GameCanvas extends Canvas implements Runnable {

	static int counter;

	static int clipLeft;

	static int cursorIndex;

	static int gameMode;

	static final int[] frameDelays2;

	static final int[] colorTable;
	static int lives;
	static int cursorY;
	static int[][] tileMap;
	static SpriteSheet mapSprites;
	static LevelData bombSprites;
	static SpriteSheet bgLayer;
	static SpriteSheet cursorSprites;
	static SpriteSheet buttonSprites;
	static LevelData bumpSprite;
	static LevelData ball;
	static SpriteSheet menuSprites;
	static LevelData cursorSprite;
	static Font hudFont;
	static int actorCount;
	static LevelData icon;
	static LevelData focusSprite;
	static LevelData sprites[];
	static int[] progress;
	static final int[][] baseLevels;
	static int[][] currentStats;
	static final int distances[];
	static int coins;
	static Image frameImages[];
	static Image backdropImage;
	static boolean dialogOpen;
	static int dialogCount;
	static int dialogIndex;
	static byte lookup[];
	static final int[] levelScale;
	static int baseScale;
	static int accel;
	static Graphics graphics;
	static int battleMode;
	static int ammo;
	static int[] gridOffsets;
	static byte gridCells[][];
	static Image gridTiles[][];
	static int cellY;
	static boolean bonusFlag;
	static int header[];
	static int rgbBuffer[];
	static Image partImages[];
	static Image frameGrid[][];
	static byte layers;
	static int pitch;
	static int layerCount;
	static int layerMask;
	static int curveTable[];
	static int heightTable[];
	static byte kinds[];
	static int cursor;
	static int layerIndex;
	static boolean layerVisible;
	static byte counts[];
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
	static short delays[];
	static short itemTypes[];
	static int pathCosts[];
	static int pathDirs[];
	static byte pathBytes[];
	static short segmentParams[];
	static short segmentExtras[];
	static int palette[];
	static short paletteX[];
	static short paletteY[];
	static int laneX[];
	static int laneY[];
	static int laneDelay[];
	static LevelData actors[];
	static int[][] cache;
	static boolean busy;
	static int blinkTimer;
	static int expPoints;
	static final int[][] angles;
	static final int[] baseFrames;
	static final int[] frameDelays;
	static final int[] sellPrices;
	static final int[] buyPrices;
	static final int[] insurePrices;
	static final int[] armorValues;
	static final int[] stats5Table;
	static final int[] ammoValues;
	static final int[] stats7Table;
	static final int[] stats8Table;
	static final int[] stats9Table;

	static int[] palette2;
	static int distance;

	static int activeUnit;
	static int endingStage;

	static boolean keepRacers;
	static int startCounter;
	static int gcDone;
	static byte fontStyle;
	static byte fontSize;
	static short fontFace;
	static byte slotBytes[];
	static int activeRacers;

	static DataInputStream dataStream;

	/**
	 * 记录存档：保存或读取
	 * 
	 * @param save
	 *            true 保存，false 读取
	 * @return 是否保存成功或者读取成功
	 */
	private static boolean syncRecords(boolean save) {
		// Save layout: each multi-byte value is written low byte first, and load reads it back
		// high byte first. For example, coins 300 (0x12C) is stored as data[12]=0x2C,
		// data[13]=0x01, data[14]=0, data[15]=0. Save and load must keep the same offsets.
		RecordStore store = null;
		RecordEnumeration enumeration = null;
		busy = true;

		byte[] data = new byte[41];
		try {
			store = RecordStore.openRecordStore("KART6", true);
			enumeration = store.enumerateRecords(null, null,
					false);
		} catch (Exception openError) {
			Exception error = openError;
			error.printStackTrace();
		}
		try {
			if (save) {
				System.out.println("存档");
				data[1] = fontStyle;
				data[3] = fontSize;
				for (int i = 0; i < 2; i++) {
					data[(5 + i)] = ((byte) (fontFace >> i * 8 & 0xFF));
				}
				for (int i = 0; i < 4; i++) {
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
					data[(21 + i)] = slotBytes[i];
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
				// Only the first enumerated record is ever overwritten. A new store gets exactly
				// one record, so that one record holds the whole save.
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
				// With an empty store, nextRecordId throws InvalidRecordIDException, which is a
				// RecordStoreException, so the load returns false.
				fontStyle = (record = store
						.getRecord(enumeration.nextRecordId()))[1];
				fontSize = record[3];
				// A zero stored font field is read as 1, so these fields never come back as 0.
				if (fontStyle == 0) {
					fontStyle = 1;
				}
				if (fontSize == 0) {
					fontSize = 1;
				}
				fontFace = 0;
				for (int i = 0; i < 2; i++) {
					fontFace <<= 8;
					fontFace += (record[6 - i] & 0xFF);
				}
				ammo = 0;
				for (int i = 0; i < 4; i++) {
					ammo <<= 8;
					ammo += (record[9 - i] & 0xFF);
				}
				// Ammo is clamped to 0..999999; coins are only capped from above, at 9999.
				if (ammo < 0) {
					ammo = 0;
				}
				if (ammo > 999999) {
					ammo = 999999;
				}
				for (int i = 0; i < 4; i++) {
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
				for (int i = 0; i < 6; i++) {
					slotBytes[i] = record[(21 + i)];
				}
				// This tests the keepRacers value already in memory, because the stored keepRacers
				// is only read further down.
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
			// Runs on every path, including the false return: it releases the enumeration and the
			// store, then clears busy.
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
		cellY = 12288;
		bonusFlag = true;
		setFadeParams(12288 * 1 / 5, 1, 2, 4);
	}

	/**
	 * 有未完成的角色时绘制提示图标，并递减闪烁计时
	 */
	private static void drawBanner() {
		// actors and sprites are indexed in parallel up to actorCount. The first actor with life 0
		// whose sprite is not finished raises the banner.
		int banner = -1;
		for (int index = 0; index < actorCount; ++index) {
			LevelData sprite = actors[index];
			if (sprite.life == 0 && !sprites[index].finished) {
				banner = index;
				break;
			}
		}
		if (blinkTimer >= 0 && banner != -1) {
			bumpSprite.drawParts(graphics, 120, 160, 12, 6);
			// Icon priority: expPoints 2, then expPoints 1, then battleMode 1, else the default
			// frame.
			if (expPoints == 2) {
				icon.drawAt(graphics, 120, 160, 162);
			} else if (expPoints == 1) {
				icon.drawAt(graphics, 120, 160, 163);
			} else if (battleMode == 1) {
				icon.drawAt(graphics, 120, 160, 164);
			} else {
				icon.drawAt(graphics, 120, 160, 161);
			}
			// blinkTimer counts down while it is non-negative. Once it goes negative, or no banner
			// is needed, the next call puts it back to 0.
			--blinkTimer;
		} else {
			blinkTimer = 0;
		}
	}

	/**
	 * 按类型初始化精灵参数
	 */
	private static void initSprite(int index, LevelData sprite) {
		// Friction and the move table are fixed point, with 12 and 11 fraction bits. moveTable[0]
		// is the bare angle. Entries 1-3 add the distance bonus picked by column 3 of the active
		// unit's stats.
		try {
			sprite.reset(0, 0, 0, 0);
			sprite.friction = baseFrames[index] << 12;
			sprite.speed = changeFixedPoint(frameDelays[index], 8);
			int distance;
			for (distance = 0; distance < 4; ++distance) {
				int value;
				if (distance == 0) {
					value = angles[index][0];
				} else {
					value = angles[index][distance]
							+ distances[currentStats[activeUnit][3]];
				}
				sprite.moveTable[distance] = value << 11;
			}
			sprite.jumpTable = new int[8];
			sprite.jumpTable[0] = 0;
			for (distance = 0; distance < 7; ++distance) {
				// Entry k is k*50*4096*10/36, so k=1 gives 56888. Entry 0 stays 0.
				sprite.jumpTable[distance + 1] = ((distance + 1) * 50 << 12) * 10 / 36;
			}
			sprite.stats = new short[12];
			sprite.stats[0] = (short) (sellPrices[index] * 10 << 0);
			sprite.stats[1] = (short) (buyPrices[index] * 10 << 0);
			sprite.stats[2] = (short) (insurePrices[index] * 100);
			// stats[2] doubles as maxSpeed. stats[3] is never set and stays 0.
			sprite.maxSpeed = sprite.stats[2];
			sprite.stats[4] = (short) armorValues[index];
			sprite.stats[5] = (short) stats5Table[index];
			sprite.stats[6] = (short) ammoValues[index];
			sprite.stats[7] = (short) stats7Table[index];
			sprite.stats[8] = (short) stats8Table[index];
			sprite.stats[9] = (short) stats9Table[index];
			sprite.stats[10] = 0;
			sprite.stats[11] = 0;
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
			// The reads below must keep this exact order, because each table follows the previous
			// one in the stream: RGB triples, header shorts, frame blocks, then the per-segment
			// tables sized by header[18].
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
			// With 3 layers, for example, header[8]=30 gives a pitch of 20.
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
						// Type 0 stores three bytes, types 1 and 3 four shorts, and type 2 six
						// shorts. Any other type reads nothing and leaves the entry null.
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
				bandWidths = new int[header[15]];
				bandFlags = new byte[header[15]];
				layerMap = new int[header[15]][2];
			}
			delays = new short[header[18]];
			layerIndex = actorCount;
			LevelData.attackTable = new int[layerIndex + 1][];
			for (index = 0; index < layerIndex + 1; ++index) {
				LevelData.attackTable[index] = new int[3];
			}
			for (index = 0; index < layerIndex + 1; index++) 
			{
				// Entry 1 is 30 (first three indices) or 20, scaled by cursorIndex/128. With
				// cursorIndex=128 it gives 30 or 20. Entry 0 starts equal to it, and entry 2 holds
				// the entry's own index.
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
				for (index = 0; index < header[14]; ++index) {
					// The red byte is not masked, but its sign-extended bits land only in the
					// alpha byte, which is already 0xFF.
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
			// Entries equal to -2 are free slots. This method never resets pathCosts or pathDirs,
			// so ids pile up across calls, and an id is dropped when no slot is free.
			for (index = 0; index < header[18]; ++index) {
				itemTypes[index] = ((short) dataStream.readByte());
				delays[index] = dataStream.readShort();
				if (itemTypes[index] == -1) {
					continue;
				}
				// 登记到第一个空位（-2），已存在则跳过
				for (int i2 = 0; i2 < pathCosts.length; ++i2) {
					if (pathCosts[i2] == itemTypes[index]) {
						break;
					}
					if (pathCosts[i2] == -2) {
						pathCosts[i2] = itemTypes[index];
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
				// Stored offsets are shifted by 250, down for A and up for B.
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
			closeDataFile();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 把两张部件图转换成渐变行图像
	 */
	private static void buildPreviews() {
		for (int level = 0; level < 2; level++) {
			partImages[level].getRGB(rgbBuffer, 0, 64, 0, 0, 64, 22);
			// The part image is dropped before building, to free memory. Widths 22..598 in steps
			// of 8 give 73 row images, so frameGrid[level] needs at least 73 slots.
			partImages[level] = null;
			System.gc();
			buildGradientImages(rgbBuffer, frameGrid[level], 22, 600,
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
				// The blend rises from 0 at the edge to 256 at the far width (to, or from),
				// tinting only outside lowEdge..highEdge.
				blend = (width - highEdge << 8) / (to - highEdge);
				tint = colorA;
			} else if (width <= lowEdge) {
				blend = (width - lowEdge << 8) / (from - lowEdge);
				tint = colorB;
			}
			int step;
			// Example: width 100, period 50 gives step 2560, row 2560*21/50=1075, and 1075%22=19.
			int row = (step = 256000 / width) * (64 - 43) / period;
			row %= 64 - 42;
			// gridOffsets must hold at least width ints, so 600.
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
		// 8.8 fixed-point step. Half the width spans the 64-pixel source row, since
		// (width/2)*(32768/width) is about 64<<8, and the other half mirrors it. For width 64 the
		// step is 512, two source pixels per column.
		int step = 128 << 8;
		step /= width;
		for (int y = 0; y < length; ++y) {
			int rowInt;
			int pos = 64 * ((rowInt = row + y) % (64 - 42)) << 8;
			int idx = y * width;
			for (int x = 0; x < width >> 1; ++x) {
				int c = src[pos >> 8];
				int npos;
				// The last pixel of a source row is not blended with the next one, so the
				// following row never bleeds in.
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
		// l is the weight of s1, from 0 to 256, and alpha is always forced to 0xFF. Example:
		// s1=0xFF0000, s2=0, l=128 gives red 0x7F.
		int mask = 16711680;
		int result = -16777216;
		if (l <= 0) {
			return s2;
		}
		if (l >= 256) {
			return s1;
		}
		for (int i = 0; i < 3; ++i) {
			// The sum can reach 0xFF000000 and go negative. The arithmetic shift plus the channel
			// mask still leave the right byte.
			result |= (s1 & mask) * l + (s2 & mask) * (256 - l) >> 8 & mask;
			mask >>= 8;
		}
		return result;
	}

	/**
	 * @return 返回数据
	 */
	private static int readValue(DataInputStream in, int length) {
		// length is a type code, not a size: 0 byte, 1 short, 2 int, 3 unsigned byte, anything
		// else unsigned short. Errors return 0.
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
			// A single read call is made; bytes it does not fill stay 0.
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
			// Id 255 marks the end of the blocks.
			if ((id = readValue(in, 3)) == 255) {
				return false;
			}
			int i = 0;
			LevelData.boxData[id] = readShorts(in,
					readValue(in, 4) << 2);
			LevelData.frameOffsets[id] = new short[readValue(in, 3) + 1];
			i = 0;
			for (int j = 1; j <= LevelData.frameOffsets[id].length - 1; ++j) {
				// Offsets are cumulative, at 4 shorts per part. Counts 2 and 3 give offsets 0, 8,
				// 20, and then 20 shorts are read.
				LevelData.frameOffsets[id][j] = ((short) (i += readValue(in, 3) * 4));
			}
			LevelData.frameParts[id] = readShorts(in, i);
			System.gc();
			LevelData.moduleOffsets[id] = new short[readValue(in, 3) + 1];
			i = 0;
			for (int j = 1; j <= LevelData.moduleOffsets[id].length - 1; ++j) {
				LevelData.moduleOffsets[id][j] = ((short) (i += readValue(in, 3)));
			}
			// Indices and flags take i bytes each, and positions take 2*i bytes.
			LevelData.moduleIndices[id] = readBytes(in, i);
			LevelData.moduleFlags[id] = readBytes(in, i);
			LevelData.modulePositions[id] = readBytes(in, i << 1);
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
		for (int row = 0; row < 6; row++) {
			// Only columns 1-3 change. Each 10 progress adds one level; for example, base 2 with
			// progress 25 gives 4, and no level goes above 6.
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
		// Cleared first, so a failed load leaves backdropImage null.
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
}
