import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameWorld extends Canvas
		implements Runnable, UiLayout, GameData, MediaMimeTypes {

	static final byte[] SOLID_FLAGS = { 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0,
			0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

	static final int[] frameCounters;

	public static byte[][] tileMaps[];

	public static int gridData[][];

	static boolean gameStarted;
	static byte imageBuffer[];

	static int frameCounter2;
	static int frameDelay;

	static int animFrame2;

	static boolean firstRun;

	static Graphics graphicsContext;

	static GameWorld instance;

	public static boolean dirty;

	static boolean bossPresent;

	static boolean dirty2;

	static int enemyX[];
	static int enemyY[];
	static int enemyKind[];
	static int itemCount;
	static int keyHeld;
	static int keyState;
	static int keyPressedMask;
	static int keyRepeat;
	static int frameReleased;
	static int columnCount;

	static byte levelBlob[];

	static int scoreTable[];

	static int lives;

	static int confirmIndex;

	static int mapPixelWidth;

	static int mapHeight;

	static byte levelData[];

	static byte dataA[];

	static byte dataB[];

	static int hitPoints[];

	static byte frames[][][];

	static int hudValues[];

	static InputStream resourceStream;

	static int hudTimer;

	static int hudIndex;

	static int resourceSize;

	static int levelNumber;

	static int coins2;

	static int resourceTable[];

	static int counters[];
	static int posY[];

	static byte saveData[];

	static byte saveBuffer[];

	static Actor entities[];

	static boolean bonusActive;
	static int spriteCount;

	static byte saveData2[];

	static byte flag;
	static int hintIndex;
	static byte currentMode;
	static int optionBits;
	static int optionBits2;
	static int inputBits;
	static int difficulty;

	static byte menuData[];
	static int levelCounters[];
	static int statsC[];
	static int deathCounts[];
	static int bonusPoints[];
	static int statsF[];
	static int counterA;
	static int counterB;
	static int counterC;

	static boolean audioReady;

	static SoundManager player;

	static int bestScore;

	static int actionTimer;
	static int coinCount;
	static int fadeLevel;
	static byte difficulty2;
	public static int cameraX2;
	public static int currentLevel;
	public static int lastMode;
	public static int currentLevel2;
	static Animation font;
	public static Animation[] sprites;
	static Animation background3;
	static Image cachedImageB;
	public static Image cachedImageC;

	static final void releaseFrames(int index) {
		clearFrames(index);
	}

	static final void loadFrames(int index, byte[] data) {
		if (data == null) {
			return;
		}

		int pos = 0;
		// Layout is a little-endian 16-bit count, then for each frame a 16-bit length and that
		// many bytes. A zero length leaves that frame null, and a failed copy still advances past
		// its bytes.
		int count = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
		pos += 2;
		frames[index] = new byte[count][];

		for (int i = 0; i < count; i++) {
			int len = (data[pos] & 0xff) | ((data[pos + 1] & 0xff) << 8);
			pos += 2;

			if (len > 0) {
				try {
					frames[index][i] = new byte[len];
					System.arraycopy(data, pos, frames[index][i], 0, len);
				} catch (Exception ex) {
				}
				pos += len;
			}
		}
	}

	static final void clearFrames(int index) {
		frames[index] = (byte[][]) null;
	}

	static final String readString(int frame, int index) {
		String text = null;
		try {
			text = new String(frames[frame][index], 0, frames[frame][index].length,
					"UTF-8");
		} catch (Exception ex) {
		}
		// A missing frame or a failed decode gives a single space, so callers never receive null.
		if (text == null) {
			text = " ";
		}
		return text;
	}

	static final int writeByte(byte[] bytes, int offset, int value) {
		bytes[offset++] = (byte) value;
		return offset;
	}

	static final int writeShort(byte[] bytes, int offset, short value) {
		bytes[offset++] = (byte) (value & 0xff);
		bytes[offset++] = (byte) ((value >>> 8) & 0xff);
		return offset;
	}

	static final int writeInt(byte[] bytes, int offset, int value) {
		bytes[offset++] = (byte) (value & 0xff);
		bytes[offset++] = (byte) ((value >>> 8) & 0xff);
		bytes[offset++] = (byte) ((value >>> 16) & 0xff);
		bytes[offset++] = (byte) ((value >>> 24) & 0xff);
		return offset;
	}

	static final byte readByte(byte[] bytes, int offset) {
		return bytes[offset];
	}

	static final short readShort(byte[] bytes, int offset) {
		// The cast sign-extends, so the bytes FF FF read back as -1.
		return (short) ((bytes[offset++] & 0xff) | ((bytes[offset] & 0xff) << 8));
	}

	static final int readInt(byte[] bytes, int offset) {
		int dword = (bytes[offset++] & 0xff) | ((bytes[offset++] & 0xff) << 8)
				| ((bytes[offset++] & 0xff) << 16)
				| ((bytes[offset] & 0xff) << 24);
		return dword;
	}

	static final void openResource(int index) throws Exception {
		closeResource();

		levelNumber = index;
	}

	static final void closeResource() throws Exception {
		if (null != resourceStream) {
			resourceStream.close();
			resourceStream = null;
		}

		hudTimer = -1;
		hudIndex = 0;
		resourceSize = 0;

		levelNumber = -1;
		coins2 = -1;
		resourceTable = null;
	}

	// Positions the stream at the given entry of the open resource group and
	// returns its size, reopening the pack file when it cannot seek forward.
	static final int seekResource(int offset) throws Exception {
		final byte[] buf = { 0, 0, 0, 0 };
		int count;
		int resourceId;
		int slot;
		int skip;
		int size;

		if (levelNumber >= 0) {
			// segmentTable holds (pack id, slot) pairs. A negative pack id means the entry has no
			// data.
			coins2 = GameData.fileIndex[levelNumber] + offset;
			resourceId = GameData.segmentTable[coins2 * 2 + 0];
			slot = GameData.segmentTable[coins2 * 2 + 1];

			if (resourceId < 0) {
				return -1;
			}

			// The stream only moves forward, so a different pack, or a slot at or before the
			// current position, forces a reopen that leaves the stream at the header end.
			if (resourceId != hudTimer || slot <= hudIndex) {
				if (null != resourceStream) {
					resourceStream.close();

					resourceStream = null;
				}

				final String storageType;
				resourceStream = (storageType = "/" + GameData.resourcePaths[resourceId]).getClass()
						.getResourceAsStream(storageType);
				hudIndex = 0;

				resourceStream.read(buf, 0, 1);
				count = buf[0] & 0xff;

				if (null == resourceTable) {
					resourceTable = new int[100];
				}

				// Header length is one count byte plus four bytes per entry, so with 3 entries
				// slot 0 starts at byte 13. Slot n spans resourceTable[n] to resourceTable[n+1].
				resourceTable[0] = 1 + count * 4;

				for (int i = 0; i < count; i++) {
					resourceStream.read(buf);
					// Pack header offsets are big-endian, unlike the little-endian helpers
					// elsewhere in this class. Each stored value is the absolute end of one entry,
					// and slot 0 starts right after the header.
					resourceTable[i + 1] = ((buf[0]
							& 255) << 24) | ((buf[1] & 255) << 16)
							| ((buf[2] & 255) << 8) | ((buf[3] & 255) << 0);
				}
			}

			// This skip assumes the caller read the whole previous entry, which leaves the stream
			// at resourceTable[hudIndex].
			skip = resourceTable[slot]
					- resourceTable[hudIndex];

			resourceStream.skip(skip);

			size = resourceTable[slot + 1]
					- resourceTable[slot];

			hudTimer = resourceId;
			// hudIndex now names the slot whose start the stream reaches once this entry has been
			// fully read.
			hudIndex = slot + 1;
			resourceSize = size;

			return resourceSize;
		}

		return -1;
	}

	static final byte[] readResource(int index) throws Exception {
		byte[] buf = null;
		seekResource(index);

		if (resourceSize <= 0) {
			return null;
		} else {
			// A resourceSize of zero or less gives null.
			buf = new byte[resourceSize];

			resourceStream.read(buf);

			return buf;
		}
	}

	static final int readUnsignedByte() throws Exception {
		return resourceStream.read();
	}

	static final int readUnsignedShort() throws Exception {
		// Bytes arrive low byte first.
		return (readUnsignedByte() & 0xff)
				| ((readUnsignedByte() & 0xff) << 8);
	}

	static final int readInt32() throws Exception {
		return (readUnsignedByte() & 0xff)
				| ((readUnsignedByte() & 0xff) << 8)
				| ((readUnsignedByte() & 0xff) << 16)
				| ((readUnsignedByte() & 0xff) << 24);
	}

	static final boolean isFlagSet(int flag) {
		return (optionBits & (1 << flag)) != 0;
	}

	static final boolean isFlagClear(int flag) {
		return false;
	}

	static final boolean isBitSet(int bit) {
		return (inputBits & (1 << bit)) != 0;
	}

	static final void setBit(int bit) {
		inputBits |= (1 << bit);
	}

	static final void applyOptions() {
		setOption(currentLevel2, currentLevel);
	}

	static final void setOption(int l, int r) {
		int bit = 0;

		if (0 == r) {
			// Each option l owns two bits starting at bit 4. The low bit records r == 0 and the
			// high bit records r == 7, so for l = 2 these are bits 8 and 9. Bits are only ever set
			// here, never cleared.
			bit = 4 + l * 2;

			inputBits |= (1 << bit);
		} else if (8 == r + 1) {
			bit = 4 + l * 2 + 1;

			inputBits |= (1 << bit);
		}
	}

	static final boolean hasOptionHigh(int flag) {
		return ((inputBits >> (4 + flag * 2)) & 0x3 & 0x2) != 0;
	}

	static final boolean hasOptionLow(int flag) {
		return ((inputBits >> (4 + flag * 2)) & 0x3 & 0x1) != 0;
	}

	static final void resetSave() {
		resetState();

		saveState();

		saveRecord(true);

		currentLevel = 0;

		lastMode = 0;

		currentLevel2 = 0;

		clearInts(hudValues);

		return;
	}

	static final void fillBytes(byte[] buffer, byte value) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = value;
		}
	}

	static final void clearBytes(byte[] buffer) {
		fillBytes(buffer, (byte) 0);
	}

	static final void fillInts(int[] buffer, int value) {
		for (int i = 0; i < buffer.length; i++) {
			buffer[i] = value;
		}
	}

	static final void clearInts(int[] buffer) {
		fillInts(buffer, 0);
	}

	static final void copyBytesFrom(byte[] dest, byte[] src, int pos) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] = readByte(src, pos + 1 * i);
		}
	}

	static final void readIntArray(int[] dest, byte[] src, int pos) {
		for (int i = 0; i < dest.length; i++) {
			dest[i] = readInt(src, pos + 4 * i);
		}
	}

	static final void copyBytesTo(byte[] src, byte[] dest, int pos) {
		for (int i = 0; i < src.length; i++) {
			writeByte(dest, pos + 1 * i, src[i]);
		}
	}

	static final void writeIntArray(int[] src, byte[] dest, int pos) {
		for (int i = 0; i < src.length; i++) {
			writeInt(dest, pos + 4 * i, src[i]);
		}
	}

	static final void resetState() {
		lastMode = 0;

		currentLevel2 = 0;
		flag = 0;
		hintIndex = 0;
		currentMode = 0;
		optionBits = (1 << 0);
		optionBits2 = (1 << 0);
		inputBits = (1 << 0);

		difficulty = 0;
		bestScore = 0;

		actionTimer = 0;
		coinCount = 0;
		fadeLevel = 0;

		clearBytes(menuData);

		difficulty2 = 0;

		clearInts(levelCounters);
		clearInts(statsC);
		clearInts(deathCounts);
		clearInts(bonusPoints);
		clearInts(statsF);

		counterA = 0;
		counterB = 0;
		counterC = 0;

		return;
	}

	static final void loadState() {
		// lastMode is clamped to at most 7 on load.
		lastMode = Math.min(7,
				readByte(saveData2, 14));

		currentLevel2 = readByte(saveData2, 8);
		flag = readByte(saveData2, 63);
		hintIndex = readShort(saveData2, 65);
		currentMode = readByte(saveData2, 66);
		optionBits = readShort(saveData2, 68);
		optionBits2 = readShort(saveData2, 70);
		inputBits = readShort(saveData2, 72);

		difficulty = readShort(saveData2, 22);

		copyBytesFrom(menuData, saveData2, 74);
		readIntArray(levelCounters, saveData2, 82);
		readIntArray(statsC, saveData2, 94);
		readIntArray(deathCounts, saveData2, 106);
		readIntArray(bonusPoints, saveData2, 118);
		readIntArray(statsF, saveData2, 130);
		counterA = readInt(saveData2, 24);
		counterB = readInt(saveData2, 26);
		counterC = readInt(saveData2, 28);

		return;
	}

	static final void saveState() {
		writeByte(saveData2, 14, (byte) lastMode);

		writeByte(saveData2, 8, currentLevel2);
		writeByte(saveData2, 63, flag);
		writeShort(saveData2, 65, (short) hintIndex);
		writeByte(saveData2, 66, currentMode);
		writeShort(saveData2, 68, (short) optionBits);
		writeShort(saveData2, 70, (short) optionBits2);
		// Stored as 16 bits, so only option bits for l up to 5 (bits up to 15) survive a save and
		// load.
		writeShort(saveData2, 72, (short) inputBits);

		writeShort(saveData2, 22, (short) difficulty);

		copyBytesTo(menuData, saveData2, 74);
		writeIntArray(levelCounters, saveData2, 82);
		writeIntArray(statsC, saveData2, 94);
		writeIntArray(deathCounts, saveData2, 106);
		writeIntArray(bonusPoints, saveData2, 118);
		writeIntArray(statsF, saveData2, 130);
		writeInt(saveData2, 24, counterA);
		writeInt(saveData2, 26, counterB);
		writeInt(saveData2, 28, counterC);

		return;
	}

	static final int getOptionValue(int id) {
		switch (id) {
			case 0:
				return extractByte(counterC, 0);
			case 1:
				return extractByte(counterA, 0);
			case 2:
				return extractByte(counterB, 0);
		}
		return 0;
	}

	static final int setOptionValue(int id, int value) {
		switch (id) {
			case 0:
				return counterC = replaceByte(counterC, 0, value);
			case 1:
				return counterA = replaceByte(counterA, 0, value);
			case 2:
				return counterB = replaceByte(counterB, 0, value);
		}
		return 0;
	}

	static final int extractByte(int word, int index) {
		return (word >> (index * 8) & 0xff);
	}

	static final int replaceByte(int orig, int index, int newB) {
		// The mask also clears the top byte. For example, orig 0x12345678, index 0 and newB 0xAB
		// give 0x003456AB.
		orig &= (~(0xff << (index * 8))) & 0xffffff;
		orig |= ((newB & 0xff) << (index * 8));
		return orig;
	}

	public static final void saveRecord(boolean save) {
		// Any record-store failure is silently ignored, so a save can be lost without notice.
		try {
			final RecordStore rs;
			// An empty store holds no save yet. Saving adds the record, which becomes record 1,
			// and loading leaves saveData2 unchanged.
			if (0 >= (rs = RecordStore
					.openRecordStore("/" + "kodhx" + "_cn" + ".rms", true))
					.getNumRecords()) {
				if (save) {
					rs.addRecord(saveData2, 0, 180);
				} else {
					rs.closeRecordStore();

					return;
				}
			} else if (save) {
				rs.setRecord(1, saveData2, 0, 180);
			} else {
				rs.getRecord(1, saveData2, 0);
			}

			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	// Maps a device key code to the game's key bit mask.
	static final int keyCodeToMask(int keyCode) {
		switch (keyCode) {
			// Negative codes are device-specific keys. Digit keys map to 1 << digit, '#' to bit
			// 10, '*' to bit 11, and any other code to 0.
			case -21:
				keyCode = 262144;
				break;
			case -22:
				keyCode = 131072;
				break;
			case -5:
				keyCode = 65536;
				break;
			case -2:
				keyCode = 32768;
				break;
			case -1:
				keyCode = 16384;
				break;
			case -3:
				keyCode = 4096;
				break;
			case -4:
				keyCode = 8192;
				break;

			case '0':
				keyCode = 1;
				break;
			case '1':
				keyCode = 2;
				break;
			case '2':
				keyCode = 4;
				break;
			case '3':
				keyCode = 8;
				break;
			case '4':
				keyCode = 16;
				break;
			case '5':
				keyCode = 32;
				break;
			case '6':
				keyCode = 64;
				break;
			case '7':
				keyCode = 128;
				break;
			case '8':
				keyCode = 256;
				break;
			case '9':
				keyCode = 512;
				break;
			case '*':
				keyCode = 2048;
				break;
			case '#':
				keyCode = 1024;
				break;

			default:
				keyCode = 0;
				break;
		}

		return keyCode;
	}

	public static final void updateInput() {
		// keyHeld holds only the keys pressed since the previous update and is cleared below, so
		// isHeld is a one-frame edge test. columnCount counts frames since the last such press.
		if (keyHeld != 0) {
			columnCount = 0;
		}

		columnCount++;

		// keyRepeat restarts when the set of down keys changes. It reads 0 on the first frame a
		// set is down and rises by one each frame after.
		if (keyPressedMask != keyState) {
			keyRepeat = -1;
		}

		if (keyPressedMask != 0) {
			keyRepeat++;
		}

		keyPressedMask = keyState;

		frameReleased = 0;
		keyHeld = 0;
	}

	public static final void pressKeys(int mask) {
		keyHeld |= mask;
		keyPressedMask |= keyHeld;
		keyState |= keyHeld;
	}

	public static final void releaseKeys(int mask) {
		// A key released before the next update is removed from every mask, including the edge
		// set.
		frameReleased |= mask;
		keyState &= (~frameReleased);
		keyPressedMask &= (~frameReleased);
		keyHeld &= (~frameReleased);
	}

	protected final void keyPressed(int keyCode) {
		pressKeys(keyCodeToMask(keyCode));
	}

	protected final void keyReleased(int keyCode) {
		releaseKeys(keyCodeToMask(keyCode));
	}

	public static final boolean isPressed(int mask) {
		return (keyPressedMask & mask) != 0;
	}

	public static final boolean isHeld(int mask) {
		return (keyHeld & mask) != 0;
	}

	public static final boolean anyHeld() {
		return keyHeld != 0;
	}

	public static final void clearInput() {
		frameReleased = 0;
		keyHeld = 0;
		keyPressedMask = 0;
		keyState = 0;
	}

	public static final void releaseMask(int mask) {
		frameReleased |= mask;
		keyState &= (~frameReleased);
		keyPressedMask &= (~frameReleased);
		keyHeld &= (~frameReleased);
	}

	public static final void updateSprites() {
		if ((!isPlayingB() && !isPlayingA())) {
			return;
		}

		// Particles are set up once per bonusActive run. Levels 2 and 3 use 4 animated actors with
		// a signed sideways speed. Levels 5 to 7 use 20 falling lines whose sideways drift follows
		// the sign of itemCount.
		if (!bonusActive) {
			if (isPlayingA()) {
				spriteCount = 4;
			} else {
				spriteCount = 20;
			}

			for (int i = 0; i < spriteCount; i++) {
				if (isPlayingA()) {
					if (entities[i] == null) {
						entities[i] = new Actor();
						entities[i].kind = 10234;
					}

					entities[i].animation = sprites[23];
					entities[i].setState(i & 1);

					// Start positions are random percentages scaled to the 240 by 320 screen.
					counters[i] = randomRange(0, 100) * 240 / 100;
					posY[i] = randomRange(0, 100) * 320
							/ 100;

					saveData[i] = (byte) randomRange(3, 10);
					saveBuffer[i] = (byte) randomRange(-4, 4);
				} else {
					counters[i] = i * 8;
					posY[i] = randomRange(0, 100) * 320
							/ 100;

					saveData[i] = (byte) (10 + randomRange(0, 8));
					saveBuffer[i] = (byte) (7 + randomRange(0, 6));
				}
			}

			bonusActive = true;
		}

		graphicsContext.setColor(0xffdbdbdb);

		boolean reset;

		for (int i = 0; i < spriteCount; i++) {
			posY[i] += saveData[i];

			if (isPlayingA()) {
				counters[i] -= saveBuffer[i];
			} else if (itemCount > 0) {
				counters[i] += saveBuffer[i] < 0 ? -saveBuffer[i]
						: saveBuffer[i];
			} else {
				counters[i] -= saveBuffer[i] < 0 ? -saveBuffer[i]
						: saveBuffer[i];
			}

			reset = false;

			// These are loops rather than a single add so that any overshoot wraps back into
			// 0..320 vertically and 0..240 horizontally.
			while (posY[i] < 0) {
				reset = true;

				posY[i] += 320;
			}

			while (posY[i] > 320) {
				reset = true;

				posY[i] -= 320;
			}

			while (counters[i] > 240) {
				reset = true;

				counters[i] -= 240;
			}

			while (counters[i] < 0) {
				reset = true;

				counters[i] += 240;
			}

			// In levels 2 and 3, a particle that wrapped picks a fresh speed and animation state.
			if (isPlayingA()) {
				if (reset) {
					saveData[i] = (byte) randomRange(3, 10);
					saveBuffer[i] = (byte) randomRange(-4, 4);

					entities[i].setState(saveBuffer[i] & 1);
				}

				entities[i]
						.playFrame(counters[i], posY[i], 0);
			} else {
				if (itemCount > 0) {
					graphicsContext.drawLine(counters[i], posY[i],
							counters[i] + 7, posY[i] + 13);
				} else {
					graphicsContext.drawLine(counters[i], posY[i],
							counters[i] - 7, posY[i] + 13);
				}
			}
		}
	}

	static final boolean isPlayingA() {
		return currentLevel == 2 || currentLevel == 3;
	}

	static final boolean isPlayingB() {
		return currentLevel == 5 || currentLevel == 6 || currentLevel == 7;
	}

	static final void enableSpawn() {
		bossPresent = true;
	}

	static final void updateEnemies() {
		if (!bossPresent) {
			return;
		}

		dirty2 = true;

		// itemCount counts toward zero, and its sign sets the drift direction for both enemies and
		// particles. On reaching zero it is reloaded from randomRange(300, 500) with a random
		// sign.
		if (itemCount > 0) {
			itemCount--;
		} else if (itemCount < 0) {
			itemCount++;
		}

		while (itemCount == 0) {
			itemCount = randomRange(300, 500);

			if (nextRandom() < 0) {
				itemCount = -itemCount;
			}
		}

		int slot;

		// A slot is free while its coordinates are -1.
		if (enemyX == null) {
			enemyX = new int[10];
			enemyY = new int[10];
			enemyKind = new int[10];

			for (int i = 0; i < 10; i++) {
				enemyX[i] = -1;
				enemyY[i] = -1;
				enemyKind[i] = 0;
			}
		}

		if (dirty2) {
			// About once in 31 frames an enemy spawns into a free slot. It appears 240 to 479
			// pixels from cameraX2, on the side the drift comes from.
			if (nextRandom() % 31 == 0) {
				slot = randomRange(0, 9);

				if (enemyX[slot] == -1) {
					if (itemCount > 0) {
						enemyX[slot] = -(Math.abs(nextRandom() % 240) + 240);
					} else {
						enemyX[slot] = Math.abs(nextRandom() % 240) + 240;
					}

					enemyX[slot] += cameraX2;

					enemyY[slot] = randomRange(240, 320);

					enemyKind[slot] = frameCounters[Math.abs(nextRandom()
							% frameCounters.length)];
				}
			}
		}

		for (int i = 0; i < 10; i++) {
			if (enemyY[i] != -1) {
				if (dirty2) {
					if (itemCount > 0) {
						enemyX[i] += 2;
					} else {
						enemyX[i] -= 2;
					}
				}

				// Enemies are dropped once they are more than 480 pixels past cameraX2 in the
				// drift direction.
				if ((itemCount > 0 && enemyX[i] - cameraX2 > 480)
						|| (itemCount < 0 && enemyX[i] - cameraX2 < -480)) {
					enemyX[i] = -1;
					enemyY[i] = -1;
				} else {
					sprites[24].drawFrame(graphicsContext, enemyKind[i],
							0, enemyX[i] - cameraX2,
							enemyY[i],
							0);
				}
			}
		}
	}

	public final String getLabel(int index) {
		return MediaMimeTypes.mimeTypes[index];
	}

	public final int getFlag(int flagIndex) {
		return SOLID_FLAGS[flagIndex];
	}

	static final void createPlayer() {
		player = new SoundManager(instance);

		try {
			player.initialize(25);
		} catch (Exception ex) {
		}
	}

	static final void playSound(int loop, int index) {
		if (!audioReady) {
			return;
		}

		// Valid indices match the 25 sounds set up in createPlayer.
		if (index < 0 || index >= 25) {
			return;
		}

		player.enqueuePlay(loop,
				index, stageTable[index][1],
				stageTable[index][2],
				stageTable[index][3]);
	}

	static final void playSoundA(int index) {
		playSound(0, index);
	}

	static final void playSoundB(int index) {
		playSound(0, index);
	}

	static final void setVolume(int index) {
		if (player == null) {
			return;
		}
		player.queueStop(index);
	}

	static final void stopSound() {
		if (player == null) {
			return;
		}

		try {
			player.stopAll();
		} catch (Exception ex) {
		}
	}

	static final void pauseSound() {
		if (player == null) {
			return;
		}
		player.queuePause(0);
	}

	static final void resumeSound() {
		if (player != null) {
			player.ensureThread();
		}
	}

	static final void rewindSound() {
		if (player == null) {
			return;
		}

		player.queueResume(0);
	}

	static final void releasePlayer() {
		if (player == null) {
			return;
		}

		try {
			player.release();
		} catch (Exception ex) {
		}
	}

	static final boolean isSoundDone(int index) {
		boolean started;
		// Column 0 of stageTable is the channel. Columns 1 to 3 are passed to enqueuePlay.
		final byte ch = stageTable[index][0];
		started = false;
		try {
			started = player.isStarted(ch);
		} catch (Exception ex) {
		}

		// True only while the channel's current sound is this index and has started.
		return player.getCurrentSound(ch) == index
				&& started;
	}

	// Expands '#' tokens: '1' inserts a text line, '2'/'3' the first level
	// counter, 'A'-'H' line breaks plus a sprite.
	static final String expandTokens(String str) {
		int i;
		String line = new String();

		final char chars[] = str.toCharArray();
		int j = 0;
		for (i = 0, j = 0; i < chars.length; i++) {
			// A '#' in the last position is kept as literal text. j marks where pending literal
			// text begins.
			if ('#' == chars[i] && i + 1 < chars.length) {
				line = new StringBuffer().append(line).append(str.substring(j, i)).toString();

				switch (chars[i + 1]) {
					case 'A':
					case 'B':
					case 'C':
					case 'D':
					case 'E':
					case 'F':
					case 'G':
					case 'H':
						int drawText;
						drawText = chars[i + 1] - 'A';
						// A token at the very start of the string gives one line break, anywhere
						// else four.
						line = new StringBuffer().append(line).append(1 == i + 1 ? "\n" : "\n\n\n\n").toString();
						// Expanding these tokens draws the sprite immediately as a side effect.
						drawSprite(25, UiLayout.order[drawText],
								UiLayout.heights[drawText],
								UiLayout.positions[drawText], 0, 0, 0);
						break;

					case '1':
						line = new StringBuffer().append(line).append(getString(14 + findScoreIndex())).toString();
						break;

					case '2':
					case '3':
						line = new StringBuffer().append(line).append(levelCounters[0]).toString();
						break;
				}

				// Both token characters are consumed, so unknown letters vanish without output.
				j = i + 2;

				i++;
			}
		}
		return new StringBuffer().append(line).append(str.substring(j, i)).toString();
	}

	static final void drawScreen(int textID, int variantID) {
		final Image nullImages[] = { cachedImageB, cachedImageC };
		Image nullImage = (Image) null;

		// Without a background, the screen is cleared to black at 240 by 320. A negative variantID
		// skips the centred title.
		if (background3 != null) {
			background3.setFrame(textID);
			background3.draw(graphicsContext, 0,
					0, 0, 0, 0, 0);
		} else {
			graphicsContext.setColor(0x000000);
			graphicsContext.fillRect(0, 0, 240, 320);
		}

		if (variantID >= 0) {
			font.setFrame(5);
			font.drawText(graphicsContext,
					getString(variantID), 240 / 2, 15,
					3);
		}
	}

}
