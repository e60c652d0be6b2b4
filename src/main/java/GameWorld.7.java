import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

final class GameWorld extends Canvas implements Runnable, UiLayout, Drawable, MediaMimeTypes {
	/**
	 * 25 entries, with only the first seven set.
	 */
	static final byte[] initialUnlocks = { 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	static final int[] priceTable;
	static final int[] scoreThresholds;
	static final int[] layoutValues;
	public static short[] tileIndexes;
	public static int[][] gridData;
	public static boolean musicEnabled;
	static boolean soundEnabled;
	static int pointerX;
	static int pointerY;
	static int pressedKeyCode;
	static boolean running;
	static boolean paintPending;
	static int sleepTime;
	static Graphics graphicsContext;
	public static int frameCounter;
	public static int menuState;
	static boolean initialized;
	static int[] keyMap;
	static int pressedKey;
	static int keyState;
	static int releasedKey;
	static int repeatCounter;
	static int repeatDelay;
	static int idleTicks;
	static byte[] saveBuffer;
	static byte[] loadBuffer;
	static int[] valueCache;
	static int[] enemyState;
	static InputStream resourceStream;
	static int readOffset;
	static int readLength;
	static int bitBuffer;
	static int bitCount;
	static int resourceIndex;
	static byte[] cellBytes;
	static byte dialogOpen;
	static byte animPhase;
	static byte[] recordData;
	static int[] scoreList;
	static int[] coinsList;
	static int[] healthList;
	static int[] energyList;
	static int[] bonusList;
	static int scrollX;
	static int scrollY;
	static int scrollSpeed;
	static boolean sceneDirty;
	static SoundManager assets;
	static Actor activeSprite;
	static int cameraX;
	static int cameraY;
	static int cameraWidth;
	static int cameraHeight;
	static Image bufferImage;
	public static int viewOffsetX;
	public static int viewOffsetY;
	static int firstItemUses;
	public static Actor bossSprite;
	static int pendingItem;
	static int levelIndex;
	static int pendingItemIndex;
	static Actor effectSprite;
	public static int bonusLevel;
	static int pendingState;
	static int nextState;
	static int baseBonus;
	static int[] spacing;
	static Animation font;
	public static Animation[] menuList;
	public static Actor playerSprite;
	static int[][] levelStats;
	static int[][] baseStatsA;
	static int[][] baseStatsB;
	static int[][] baseStatsC;
	static int[][] enemyTable;
	static int[][] bossTable;
	static int[][] bonusTable;
	static int[][] stageCosts;

	/**
	 * One shared effect actor is created on first use and reused afterwards. counter counts the
	 * remaining repeats down, while nextId keeps the requested number. If repeats is 0 or less,
	 * updateEffect never reports the effect finished.
	 */
	static final void spawnEffect(int x, int y, int animationIndex, int state,
			boolean facingLeft, int repeats) {
		if (null == effectSprite) {
			effectSprite = Actor.create(8);
			effectSprite.layer = -1;
			effectSprite.animTick = 0;
			effectSprite.kind = 8;
			effectSprite.depth = 301;
		}
		effectSprite.animation = menuList[animationIndex];
		effectSprite.setState(state);
		effectSprite.posX = x;
		effectSprite.posY = y;
		effectSprite.facingLeft = facingLeft;
		effectSprite.counter = repeats;
		effectSprite.nextId = repeats;
	}

	// Returns true once the effect has finished its repeats or there is nothing to play.
	static final boolean updateEffect() {
		if (null == effectSprite || null == effectSprite.animation)
			return true;
		effectSprite.animation.setVariant(0);
		effectSprite.draw(0, 0);
		// Checked before advancing, so the last frame is still drawn on the call that reports
		// completion.
		if (effectSprite.counter <= 0 && effectSprite.nextId > 0)
			return true;
		effectSprite.advanceFrame();
		if (true == effectSprite.isLastFrame() && effectSprite.nextId > 0)
			effectSprite.counter--;
		return false;
	}

	static final int getEffectType() {
		if (null == effectSprite)
			return -1;
		return effectSprite.state;
	}

	static final int getCell(int column) {
		return getCellValue(column, -1);
	}

	/**
	 * Columns 0 to 2 default to the row after the current upgrade level, which is the next
	 * upgrade. Column 3 defaults to the current stage. Returns -1 when the row is at or past the
	 * limit.
	 */
	static final int getCellValue(int column, int row) {
		switch (column) {
		case 0:
		case 1:
		case 2: {
			int offset = 0;
			if (-1 == row)
				row = getUpgradeLevel(column) + 1;
			break;
		}
		case 3:
			break;
		default:
			return -1;
		}
		// Column 3 reads stageCosts at column + row, so this limit keeps that index inside the
		// table.
		int limit = stageCosts.length - column;
		if (-1 == row)
			row = levelIndex;
		if (row >= limit)
			return -1;
		return lookupCell(column, row, 0);
	}

	/**
	 * Out-of-range lookups return 0 rather than throwing. With shift 0, columns 0, 1 and 2 read
	 * levelStats columns 5, 1 and 3. Column 3 reads stageCosts[3 + row][0], so row 2 gives
	 * stageCosts[5][0].
	 */
	static final int lookupCell(int column, int row, int shift) {
		int[][][] tables = { levelStats, levelStats, levelStats, stageCosts };
		int[] rows = { row, row, row, column + row };
		int[] columns = { 5 - shift, 1 - shift, 3 - shift, shift };
		switch (column) {
		case 0:
		case 1:
		case 2:
		case 3:
			if (rows[column] >= 0 && rows[column] < tables[column].length && columns[column] >= 0
					&& columns[column] < tables[column][rows[column]].length)
				return tables[column][rows[column]][columns[column]];
			return 0;
		default:
			return 0;
		}
	}

	/**
	 * Returns the last index whose threshold is at or below the score, or -1 when the score is
	 * below the first entry. For example, thresholds 0, 100, 500 with score 250 give 1.
	 */
	static final int findScoreIndex() {
		for (int index = 0; index < bonusTable.length; index++) {
			if (scoreList[0] < bonusTable[index][0])
				return index - 1;
		}
		return bonusTable.length - 1;
	}

	// Draws a value and, when the next value is higher, an arrow followed by that value.
	static final void drawNumberPair(int index, int textX, int textY, int nextX,
			int nextY, int arrowX, int arrowY, int value, int nextValue) {
		new String();
		Object object = null;
		font.setVariant(2);
		String text = new StringBuffer().append("").append(value).toString();
		font.drawString(graphicsContext, text, textX, textY, 0);
		if (nextValue > value) {
			drawSprite(20, 17, arrowX, arrowY, 0, 0, 0);
			font.setVariant(2);
			String nextText = new StringBuffer().append("").append(nextValue)
					.toString();
			font.drawString(graphicsContext, nextText, nextX, nextY, 0);
		}
	}

	static final void drawSlots() {
		int count = 0;
		boolean selecting = 53 == getSelectedItem();
		int[] levels = { 0, 0, 0 };
		// Slot 0 shows levelStats column 4, slot 1 column 0 and slot 2 column 2. These are the
		// columns read by getMaxBonus, getMaxHealth and getMaxEnergy.
		int[] columns = { 4, 0, 2 };
		int[] values = { 0, 0, 0 };
		int[] nextValues = { 0, 0, 0 };
		int total = 0;
		drawMenuItems(graphicsContext, true, true, 0, 3);
		int step = spacing[4];
		int offset = 0;
		int rowY = spacing[2];
		for (int slot = 0; slot < 3; slot++)
			levels[slot] = getUpgradeLevel(slot);
		for (int slot = 0; slot < 3; slot++) {
			values[slot] = levelStats[levels[slot]][columns[slot]];
			if (levels[slot] + 1 < levelStats.length)
				nextValues[slot] = levelStats[levels[slot] + 1][columns[slot]];
			else
				nextValues[slot] = -1;
		}
		for (int slot = 0; slot < 3; slot++) {
			drawNumberPair(slot, 140, rowY - 6, 200,
					rowY - 6, 185, rowY + 0, values[slot], nextValues[slot]);
			rowY += step;
		}
		if (true == selecting) {
			drawSprite(20, 20, spacing[1], 158, 0, 0, 0);
			drawSprite(20, 12, 12, 158, 0, 0, 0);
		}
		drawStageInfo(selecting);
	}

	static final void drawStageInfo(boolean selecting) {
		new String();
		Object object = null;
		graphicsContext.setColor(13684944);
		graphicsContext.drawRect(UiLayout.boxBounds[0],
				UiLayout.boxBounds[1], UiLayout.boxBounds[2],
				UiLayout.boxBounds[3]);
		menuList[0].setVariant(levelIndex);
		drawSprite(0, 0, 143, 182, 0, 0, 0);
		if (selecting) {
			drawSprite(20, 10, 105, 157, 0, 0, 0);
			drawSprite(20, 11, 170, 157, 0, 0, 0);
		}
		font.setVariant(selecting ? 0 : 2);
		font.drawString(graphicsContext, getString(53),
				(UiLayout.spriteFrames[9][1] + UiLayout.spriteFrames[9][5]),
				151, 0);
		// The stage count of 16 matches the wrap used when choosing stages.
		String text = new StringBuffer().append(levelIndex + 1).append("/")
				.append(16).toString();
		font.drawString(graphicsContext, text,
				(UiLayout.spriteFrames[9][1] + UiLayout.spriteFrames[9][5]
						+ 37),
				153, 0);
		if (53 == getSelectedItem() && isFlagSet(levelIndex)) {
			drawSprite(20, 19, 156, 126, 0, 0, 0);
			font.setVariant(5);
			if (animPhase == levelIndex) {
				setSoftKeys(-1, 1);
				font.drawString(graphicsContext, getString(163), 10, 224, 6);
			} else
				font.drawString(graphicsContext, getString(164), 10, 224, 6);
		}
	}

	static final void openMenu(int detail) {
		drawMenu(detail, false);
	}

	static final void drawMenu(int detail, boolean scrollable) {
		Graphics graphics = graphicsContext;
		int[] labels = { 8, 9, 10, 11, 12, 13 };
		String[] values = { null, null, null, null, null, null };
		int[][] palettes = { { 5, 0, 0, 0, 0, 0 }, { 5, 4, 4, 4, 4, 4 } };
		int mode = 9 == menuState ? 0 : 1;
		drawFillAlpha(graphicsContext, -1, 48, 240, 130, -1073741824);
		graphics.setColor(16777215);
		graphics.drawRect(-1, 48, 240, 130);
		values[0] = getString(14 + findScoreIndex());
		values[1] = new StringBuffer().append("").append(scoreList[0])
				.toString();
		values[2] = new StringBuffer().append("").append(healthList[0])
				.toString();
		values[3] = new StringBuffer().append("").append(coinsList[0])
				.toString();
		values[4] = new StringBuffer().append("").append(energyList[0])
				.toString();
		values[5] = formatTime(bonusList[0]);
		int rowY = 60;
		int column = 0;
		for (int row = 0; row < labels.length; row++) {
			font.setVariant(0);
			font.drawString(graphicsContext, readString(0, labels[row]), 10, rowY, 20);
			font.setVariant(palettes[mode][row]);
			font.drawString(graphicsContext, values[row], 120, rowY, 20);
			rowY += 20;
		}
		if (0 != mode) {
			int markY = 70;
			for (int index = 0; index < UiLayout.widths.length; index++) {
				drawSprite(20, 15, UiLayout.widths[index], markY, 0, 0, 0);
				markY += 20;
			}
		}
		if (detail >= 0)
			drawDetail(detail, scrollable);
	}

	static final void openDetail(int textId) {
		drawDetail(textId, false);
	}

	// Draws the text box at the bottom; when scrollable, the confirm key pages through the text.
	static final void drawDetail(int textId, boolean scrollable) {
		Graphics graphics = graphicsContext;
		String text = null;
		int[] clip = { 0, 0, 0, 0 };
		int[] spareClip = { 0, 0, 0, 0 };
		Object object = null;
		int left = 0;
		int top = 0;
		drawFillAlpha(graphicsContext, 0, 240, 240, 80, -1073725344);
		graphics.setColor(7829367);
		graphics.drawRect(0, 240, 240, 0);
		drawSprite(19, 8, 199, 320, 0, 0, 0);
		int lines = 0;
		font.setVariant(0);
		switch (textId) {
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
			text = formatText(getString(textId));
			break;
		case 136: {
			int cursor;
			// High option shows text 136 unchanged. Low option shows 138 + cursor - 1, so cursor 1
			// gives 138. Otherwise 137 is shown.
			if (hasOptionHigh(cursor = getMenuCursor()))
				textId = 136;
			else if (hasOptionLow(cursor))
				text = formatText(getString(textId = 138 + (cursor - 1)));
			else
				textId = 137;
			break;
		}
		default:
			break;
		}
		if (textId >= 0) {
			if (null == text)
				text = getString(textId);
			saveClip(graphicsContext, clip);
			// The clip limits the text to the box, and the previous clip is restored afterwards.
			// scrollOffset counts lines, so the text is shifted up by that many line heights.
			graphicsContext.setClip(10, 250,
					138,
					(font.getVisibleLines(58) * font.getLineHeight()));
			lines = font.drawText(graphicsContext, text, 10,
					(250 - font.getLineHeight() * scrollOffset), 20, 138);
			restoreClip(graphicsContext, clip);
		}
		if (true == scrollable) {
			if (isHeld(65568)) {
				// Pages forward by one screen of lines and wraps back to 0 after the last page.
				// The same bits isHeld tested are cleared so the press is not handled again this
				// frame.
				if (scrollOffset + font.getVisibleLines(58) < lines) {
					scrollOffset += font.getVisibleLines(58);
					keyState &= ~0x10020;
				} else
					scrollOffset = 0;
			}
			if (isHeld(131072))
				scrollOffset = 0;
			drawSprite(20, 4, 148, 305, 0, 0, 0);
		}
	}

	/**
	 * Kept across calls and texts; only the confirm key at the end of the text or the back key
	 * resets it.
	 */
	static int scrollOffset;
	static int inputLock;
	static int lastInput;

	static final void drawProgressBar() {
		Graphics graphics = graphicsContext;
		setScreenSize(1, 7);
		int x = 150;
		int y = 190;
		for (int slot = 0; slot < 4; slot++) {
			// Slot 3 always lands on page lastInput, so the selected page is drawn last and
			// leftmost with variant 0; for example lastInput 1 gives pages 2, 3, 0, 1. The added 4
			// keeps the sum non-negative.
			int page = (slot + lastInput + 1 + 4) % 4;
			int frame;
			if (getProgress() >= scoreThresholds[page])
				frame = priceTable[page];
			else
				frame = 0;
			menuList[19].setVariant(3 == slot ? 0 : 1);
			drawSprite(19, frame, x, y, 0, 0, 0);
			x -= 22;
			y += 3;
		}
		menuList[19].setVariant(0);
		drawSprite(20, 10, 18,
				120, 0, 0, 0);
		drawSprite(20, 11, 152,
				120, 0, 0, 0);
		graphics.setColor(0);
		graphics.fillRect(0, 217, 240, 103);
		graphics.setColor(33023);
		graphics.fillRect(0, 217, 240, 1);
	}

	/**
	 * Returns -1 below scoreThresholds[0]. It returns 0, not 4, when value reaches all five
	 * thresholds.
	 */
	static final int findLevel(int value) {
		for (int level = 0; level <= 4; level++) {
			if (value < scoreThresholds[level])
				return level - 1;
		}
		return 0;
	}

	static final void updateGameState() {
		Graphics graphics = graphicsContext;
		int step = 0;
		setSoftKeys(0, 1);
		switch (inputLock) {
		case 0: {
			int[] sprites;
			loadSprites((sprites = (new int[] { 19, 20 })));
			if (isBitSet(1)) {
				startTransition(2);
				inputLock = 19;
			} else
				inputLock = 20;
			setVolume(0);
			playMusic(4);
			break;
		}
		case 1: {
			int[] sprites;
			releaseSprites((sprites = new int[] { 0, 19 }));
			stopSound();
			break;
		}
		case 12: {
			if (isHeld(131072)) {
				startTransition(5);
				inputLock = 16;
				break;
			}
			if (isHeld(327712)) {
				if (getProgress() >= scoreThresholds[lastInput]) {
					startTransition(6);
					inputLock = 13;
					break;
				}
			} else if (isHeld(4112))
				lastInput--;
			else if (isHeld(8256))
				lastInput++;
			if (lastInput < 0)
				lastInput = 3;
			else if (lastInput >= 4)
				lastInput = 0;
			drawProgressBar();
			// lastInput is 0..3 here, so this reads up to scoreThresholds[4]; findLevel relies on
			// the same five entries.
			if (getProgress() >= scoreThresholds[lastInput + 1]) {
				font.setVariant(3);
				font.drawString(graphicsContext, readString(0, 82), 168 - 78,
						198 + 9 + 2, 3);
			}
			font.setVariant(0);
			String pageText = new StringBuffer().append(lastInput + 1)
					.append("/").append(4).toString();
			font.drawString(graphicsContext, pageText, 240 - 5, 192 + 9 + 3,
					24);
			int textId = (getProgress() >= scoreThresholds[lastInput] ? (67
					+ lastInput)
					: 71);
			font.drawText(graphicsContext, readString(0, textId), 10,
					227, 20, 220);
			String priceText = new StringBuffer()
					.append(readString(0, 159))
					.append(enemyTable[lastInput][2]).toString();
			int palette;
			if (getProgress() >= scoreThresholds[lastInput]) {
				palette = 2;
				setSoftKeys(0, 1);
			} else {
				palette = 4;
				setSoftKeys(-1, 1);
			}
			font.setVariant(palette);
			font.drawString(graphicsContext, priceText, 120,
					317 - 5, 33);
			break;
		}
		case 13:
			drawProgressBar();
			font.setVariant(0);
			font.drawString(graphicsContext, readString(0, 73), 120,
					227, 17);
			handleMenuInput();
			if (14 == inputLock)
				return;
			break;
		case 14:
			drawProgressBar();
			setSoftKeys(-1, -1);
			if (true == updateEffect()) {
				effectSprite = null;
				System.gc();
				// Runs once the effect ends: the reward level is set, the stored short at offset
				// 15 is reset, and the game moves to state 10.
				bonusLevel = scoreThresholds[lastInput] + baseBonus;
				writeShort(cellBytes, 15, (short) 0);
				setGameState(10);
			} else if (null != effectSprite
					&& null != effectSprite.animation
					&& (2 == effectSprite.currentFrame)
					&& 0 == effectSprite.contactSide)
				playEffectSound(22);
			break;
		case 15:
			setScreenSize(1, 58);
			drawFillAlpha(graphicsContext, 0, 38, 240, 170,
					-1073741824);
			graphics.setColor(7829367);
			graphics.drawRect(-1, 38, 240, 170);
			setSoftKeys(0, 1);
			if (9 == pendingState) {
				drawSlots();
				if (-1 == pendingItem)
					pendingItemIndex = getMenuCursor();
				openDetail(41 + pendingItemIndex);
				int cost = -1;
				switch (getSelectedItem()) {
				case 53:
					if (isFlagSet(levelIndex))
						break;
					// With the stage flag unset, case 53 falls through into default so its cost is
					// shown the same way as other items. With it set, the break skips the cost
					// display entirely.
					cost = getCellValue(3, levelIndex);
				default:
					// A -1 from the stage lookup, meaning the row is past the table, falls back to
					// the cost of the item under the cursor.
					if (-1 == cost)
						cost = getCell(getMenuCursor());
					font.setVariant(0);
					if (cost > 0) {
						font.drawString(graphicsContext, getString(54), 10,
								218, 6);
						font.drawString(graphicsContext, getString(55), 10,
								231, 6);
						font.drawString(graphicsContext, new StringBuffer()
								.append(getString(156))
								.append(energyList[0]).toString(), 100,
								231, 6);
						int palette;
						if (energyList[0] >= cost)
							palette = 3;
						else
							palette = 4;
						font.setVariant(palette);
						font.drawString(graphicsContext, new StringBuffer()
								.append(getString(156)).append(cost)
								.toString(), 100, 218,
								6);
					} else {
						if (53 != getSelectedItem()) {
							font.setVariant(3);
							font.drawString(graphicsContext, getString(162), 10, 218
									+ 6, 6);
						}
						setSoftKeys(-1, 1);
					}
					break;
				}
				if (-1 != pendingItem) {
					setSoftKeys(-1, -1);
					graphicsContext.setColor(0);
					graphicsContext.fillRect(0, 110, 240, 120);
					graphicsContext.setColor(61688);
					graphicsContext.drawRect(0, 110, 239, 120);
					font.setVariant(2);
					font.drawString(graphicsContext, readString(0, pendingItem),
							120, 150, 17);
					drawBlinkingText(195);
					// The message blocks other menu input until confirmed. Confirming returns the
					// cursor to nextState - 50.
					if (isHeld(65568)) {
						setMenuCursor(nextState - 50);
						pendingItem = -1;
						break;
					}
					break;
				}
				if (53 == getSelectedItem()) {
					if (isHeld(4112))
						levelIndex = (levelIndex - 1 + 16) % 16;
					else if (isHeld(8256))
						levelIndex = (levelIndex + 1) % 16;
					if (isFlagSet(levelIndex)
							&& (byte) levelIndex != animPhase
							&& isHeld(327712)) {
						// Only an unlocked stage that differs from the current choice is stored,
						// at offset 66.
						animPhase = (byte) levelIndex;
						writeByte(cellBytes, 66, (int) animPhase);
					}
				}
				handleMenuInput();
				break;
			}
			handleMenuInput();
			break;
		case 16:
			if (isHeld(131072))
				enterMenu(1);
			else {
				setScreenSize(1, 7);
				openMenu(-1);
				handleMenuInput();
			}
			break;
		case 17:
			setSoftKeys(-1, 1);
			setScreenSize(1, 7);
			drawMenu(pendingItemIndex, true);
			if (isHeld(131072))
				enterMenu(1);
			else if (isHeld(65568)) {
				pendingItemIndex++;
				// levelIndex serves here as the last text id to page through, not as a stage
				// index. Once the pages run out, dialogOpen is stored at offset 63 so case 20
				// takes the other branch next time.
				if (pendingItemIndex > levelIndex) {
					dialogOpen = 1;
					writeByte(cellBytes, 63, (int) dialogOpen);
					startTransition(5);
					inputLock = 16;
				}
			}
			break;
		case 20:
			if (0 == dialogOpen) {
				setScreenMode(6);
				levelIndex += 160;
				inputLock = 18;
			} else {
				if (isBitSet(1))
					pendingItemIndex = 37;
				else
					pendingItemIndex = 35;
				// Both are given the same value, so case 17 shows exactly one page before it ends.
				levelIndex = pendingItemIndex = randomRange(32, pendingItemIndex);
				inputLock = 17;
			}
			break;
		case 18:
			// Stays here until the back key or until pendingItemIndex passes levelIndex, then
			// pages through text 19 to 31 via case 17.
			if (!isHeld(131072) && pendingItemIndex <= levelIndex) {
				setScreenSize(1, -1);
				renderBackdrop();
				drawFrame(graphicsContext, UiLayout.panelBounds[0],
						UiLayout.panelBounds[1],
						UiLayout.panelBounds[2],
						UiLayout.panelBounds[3], 20, 0);
				setSoftKeys(-1, 1);
				break;
			}
			pendingItemIndex = 19;
			levelIndex = 31;
			inputLock = 17;
			messageText = null;
			break;
		case 19:
			setScreenSize(1, 132);
			openDetail(136);
			handleMenuInput();
			break;
		default:
			break;
		}
	}

	static final void updateMenuState() {
		int[] sprites = { 18, 19 };
		switch (inputLock) {
		case 0:
			loadMenu();
			loadSprites(sprites);
			setSoftKeys(-1, -1);
			inputLock = 2;
			break;
		case 1:
			break;
		case 111:
		case 2: {
			graphicsContext.setClip(0, 0, 240, 320);
			setScreenSize(1, -1);
			drawMenu(38, true);
			if (isHeld(327712)) {
				// bonusLevel cycles 0..7. Wrapping to 0 leaves for state 17, and any other value
				// opens the page from findLevel.
				bonusLevel = (bonusLevel + 1) % 8;
				if (0 == bonusLevel)
					setGameState(17);
				else {
					setGameState(9);
					lastInput = findLevel(bonusLevel);
					inputLock = 12;
					setVolume(0);
					playMusic(4);
				}
			}
		}
			break;
		default:
			break;
		}
	}

	static final boolean isBossActive() {
		if (bossSprite != null && false == bossSprite.isRemoved()
				&& bossSprite.nextId == 4)
			return true;
		return false;
	}

	static final boolean isMapActive() {
		if (activeSprite != null && activeSprite.isActive())
			return true;
		return false;
	}

	// Player states whose action costs energy.
	static final boolean isSpecialState() {
		switch (playerSprite.state) {
		case 80:
		case 166:
		case 169:
		case 230:
			return true;
		default:
			return false;
		}
	}

	static final boolean canUseSkill() {
		int cost = 0;
		boolean allowed;
		// Only the states in isSpecialState spend energy; all others are always allowed.
		if (false == isSpecialState())
			allowed = true;
		else
			allowed = enemyState[9] >= (getSkillCost());
		return allowed;
	}

	static final void consumeSkill() {
		if (false == isSpecialState())
			return;
		enemyState[9] -= getSkillCost();
		// Clamped so energy never goes negative, even if the cost changed after canUseSkill.
		if (enemyState[9] < 0)
			enemyState[9] = 0;
	}

	static final void regenerateEnergy() {
		// Energy rises every 12th frame, so a rate of 3 adds 3 per 12 frames, capped at the
		// maximum.
		if (frameCounter % 12 == 0) {
			enemyState[9] += getRegenRate();
			if (enemyState[9] > getMaxEnergy())
				enemyState[9] = getMaxEnergy();
		}
	}

	static final int getMaxHealth() {
		return levelStats[getUpgradeLevel(1)][0];
	}

	static final int getMaxEnergy() {
		return levelStats[getUpgradeLevel(2)][2];
	}

	static final int getMaxBonus() {
		return levelStats[getUpgradeLevel(0)][4];
	}

	static final int getSkillCost() {
		// Indexed by enemyState[4], not by an upgrade level.
		return levelStats[enemyState[4]][9];
	}

	static final int getRegenRate() {
		return levelStats[enemyState[5]][10];
	}

	/**
	 * Clears activeUnit if it points at this sprite. The position is random within columns 4 and 5
	 * for x and columns 2 and 3 for y of the first row. Type 1 reads baseStatsC and type 2 reads
	 * baseStatsB, and any other type knocks back by 0, 0.
	 */
	static final void placeSprite(Actor sprite, int type) {
		if (Actor.activeUnit == sprite)
			Actor.activeUnit = null;
		sprite.phase = 2;
		int x = 0;
		int y = 0;
		switch (type) {
		case 0:
			x = randomRange(baseStatsA[0][4], baseStatsA[0][5]);
			y = randomRange(baseStatsA[0][2], baseStatsA[0][3]);
			break;
		case 1:
			x = randomRange(baseStatsC[0][4], baseStatsC[0][5]);
			y = randomRange(baseStatsC[0][2], baseStatsC[0][3]);
			break;
		case 2:
			x = randomRange(baseStatsB[0][4], baseStatsB[0][5]);
			y = randomRange(baseStatsB[0][2], baseStatsB[0][3]);
			break;
		default:
			break;
		}
		sprite.knockback(x, y);
	}

	static final void applyItemBonus(int item) {
		// Column 1 adds health and column 0 adds energy; both are capped at the current maxima.
		// Uses of item 0 are also counted.
		int healing = bossTable[item][1];
		enemyState[8] += healing;
		if (enemyState[8] > getMaxHealth())
			enemyState[8] = getMaxHealth();
		enemyState[9] += (bossTable[item][0]);
		if (enemyState[9] > getMaxEnergy())
			enemyState[9] = getMaxEnergy();
		if (0 == item)
			firstItemUses++;
	}

	static boolean paused;
	static String messageText;

	/**
	 * The URL is kept in lastError for menu state 19 to use.
	 */
	static final void openLink(int link) {
		paused = true;
		lastError = (getLinkUrl(link));
		menuState = 19;
	}

	static String lastError;

	/**
	 * Blank or null URLs are skipped. Exceptions from the request or the sleep are ignored.
	 */
	static final void openUrl(String url) {
		if (isNotBlank(url))
			try {
				((MIDlet) KoDHX.instance).platformRequest(url);
				Thread.sleep(500L);
			} catch (Exception exception) {
			}
	}

	static final boolean isNotBlank(String s) {
		if (s == null)
			return false;
		if ((s = s.trim()).length() != 0)
			return true;
		return false;
	}

	static final String getLinkUrl(int link) {
		return (link == 1) ? "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel"
				: "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";
	}

	static Player bgmPlayer;

	static final void startMusic() {
		try {
			// If creation fails, bgmPlayer stays null and the next call tries again. A failure in
			// realize or prefetch leaves a non-null player that is not set up again.
			if (bgmPlayer == null) {
				// The leading slash resolves the file from the archive root, independent of the
				// class used.
				InputStream inputstream = "".getClass().getResourceAsStream("/m.mid");
				bgmPlayer = Manager.createPlayer(inputstream,
						"audio/midi");
				bgmPlayer.realize();
				bgmPlayer.prefetch();
			}
		} catch (Exception exception) {
		}
	}
}
