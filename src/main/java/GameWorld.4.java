import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Game canvas: screen states, menus and drawing helpers.
 */
final class GameWorld extends Canvas implements Runnable, UiLayout, Drawable, MediaMimeTypes
{

	static final byte[] SOLID_FLAGS =
	{
		1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 
		0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
		0, 0, 0, 0, 0
	};
	static final int[] pageStarts;
	static final int[] frameCounters;
	public static byte[][][] mapLayers;
	public static short[] mapTilesB;
	public static int[][] intGrid;
	public static boolean soundEnabled;
	public static boolean actionPressed;
	static boolean paused;
	static byte[] byteBuffer;
	static int camShakeFrames;
	static int cameraStep;
	static int holdKeys;
	static boolean active;
	static boolean busy;
	static int frameTimer;
	static Random random;
	static Graphics screenGraphics;
	public static int coins;
	public static long startTime;
	public static int mode;
	public static boolean dirty;
	static boolean bossPresent;
	static boolean dirty2;
	static int[] enemyX;
	static int[] enemyY;
	static int[] enemyKind;
	static int itemCount;
	static int keyHeld;
	static int keyState;
	static int keyPressedMask;
	static int keyRepeat;
	static int columnCount;
	static int rowCount;
	static byte[] levelBlob;
	static int confirmIndex;
	static byte[] dataA;
	static byte[] dataB;
	static int[] hitPoints;
	static int[] hudValues;
	static int hudIndex;
	static int levelNumber;
	static int[] counters;
	static byte[] saveBuffer;
	static byte[] saveData2;
	static int hintIndex;
	static byte currentMode;
	static int optionBits;
	static int[] bonusPoints;
	public static boolean audioReady;
	static int hpValue;
	static int hudRightValue;
	public static int ambientLight;
	public static int cursorX;
	static int actionTimer;
	static int fadeLevel;
	static byte difficulty2;
	static int transitionState;
	static int pendingAction2;
	static int textId;
	static String currentText;
	static int goalAmount;
	static int goalProgress;
	static int scrollSpeed;
	static Animation background2;
	static int visibleCount;
	static int state;
	static int levelIndex;
	static Actor activeItem;
	public static int currentLevel;
	public static int currentLevel2;
	static int prevState;
	static int prevCursor;
	static int menuLocked;
	static int menuId;
	static String menuTitle;
	static int itemTotal;
	static int[] menuItems;
	static int[] menuValues;
	static int cursorPos;
	static int[] menuParams;
	static Animation font;
	public static Animation[] sprites;
	static int[][] levelTable;

	static final void updateStageInfo()
	{
		int[] ids = new int[]
		{
			17
		};
		switch (state)
		{
			case 0: // '\0'
				loadSprites(ids);
				loadImages(1);
				state = 2;
				break;

			case 1: // '\001'
				updateLoading();
				return;

			case 2: // '\002'
				// On confirm, resets the run's HUD and letterbox values and leaves for screen 11.
				// Otherwise it falls through and draws the stage card.
				if (isReady(coins) && isHeld(0x10020))
				{
					putShort(saveData2, 15, (short) 0);
					hudValues[6] = 0;
					hudValues[7] = 0;
					hudValues[8] = getMaxHealth();
					hudValues[9] = getMaxEnergy();
					actionTimer = 0;
					fadeLevel = 0;
					difficulty2 = 0;
					resetState();
					cursorX = 160;
					ambientLight = 0;
					changeScreen(11);
					Actor.spawnCount = 0;
					break;
				}
				// fall through
			case 111: // 'o'
			{
				drawScreen(1, -1);
				font.setColor(0);
				String title = (new StringBuffer()).append(readString(0, 84)).append(readString(0, 63 + levelIndex)).toString();
				font.drawString(screenGraphics, title, 120, 25, 17);
				font.drawString(screenGraphics, readString(0, 74 + currentLevel), 120, 50, 17);
				sprites[17].drawFrame(screenGraphics, 0, 0, 40, 170, 0, 0, 0);
				sprites[17].drawFrame(screenGraphics, 1 + levelIndex, 0, 190, 170, 0, 0, 0);
				sprites[20].drawFrame(screenGraphics, 13, 0, 120, 130, 0, 0, 0);
				// 0xC0000000 is black at alpha 192. Starting at y 170 with 150 rows, it reaches
				// the bottom edge of the 320-pixel screen.
				fillAlphaRect(screenGraphics, 0, 170, 240, 150, -1073741824);
				font.setColor(2);
				font.drawString(screenGraphics, readString(0, 85), 30, 190, 6);
				font.drawWrappedString(screenGraphics, readString(0, 86 + hintIndex), 30, 210, 20, 180);
				drawStatus();
				break;
			}

			default:
				break;
		}
		System.gc();
	}

	/**
	 * Fills a rectangle with a colour that may be translucent. The top byte of argb is alpha: 255
	 * is a plain fillRect, 0 draws nothing, anything else is blended through the shared Animation
	 * pixel buffer. Zero width or height returns before the division by width below.
	 */
	static final void fillAlphaRect(Graphics graphics, int left, int top, int width, int height, int argb)
	{
		if (width == 0 || height == 0)
			return;
		// The unsigned shift keeps alpha in 0..255 even when the top bit is set. The caller's
		// colour is put back so the opaque path leaves no side effect.
		if (argb >>> 24 == 255)
		{
			int prev = graphics.getColor();
			graphics.setColor(argb);
			graphics.fillRect(left, top, width, height);
			graphics.setColor(prev);
			return;
		}
		if (argb >>> 24 > 0)
		{
			int[] buf = Animation.pixelBuffer;

			// Draws in chunks of as many full rows as the buffer holds. For example, a buffer of
			// 4800 ints at width 240 gives 20 rows per chunk, so a 150-row fill takes 7 chunks of
			// 20 and one of 10.
			int bufAvailableRows = buf.length / width;
			int rowsPerFlush;
			if (bufAvailableRows > height)
				rowsPerFlush = height;
			else
				rowsPerFlush = bufAvailableRows;

			// The buffer is filled once and reused for every chunk. Its previous contents are
			// overwritten.
			for (int i = 0; i < width * rowsPerFlush; i++)
				buf[i] = argb;

			int y = top;
			while (y < top + height)
			{
				int flushRows;
				// The last chunk covers only the rows that remain.
				if (height + top - y < rowsPerFlush)
					flushRows = height + top - y;
				else
					flushRows = rowsPerFlush;

				Animation.drawRgb(graphics, buf, 0, width, left, y, width, flushRows, true);
				y += flushRows;
			}
		}
	}

	static final void updateIntro()
	{
		switch (state)
		{
			case 0: // '\0'
				if (1 == menuLocked)
				{
					goalProgress = 0;
					state = 2;
				} else
				{
					state = 3;
				}
				break;

			case 2: // '\002'
				if (goalProgress > 105)
				{
					state = 3;
					break;
				}
				drawBottomBar(goalProgress);
				// Eases the bar in by half the remaining distance, never less than 1. From 0 it
				// goes 52, 78, 91, 98, 101, 103, 104, 105, 106, and it passes 105 on the ninth
				// frame.
				int i = (105 - goalProgress) / 2;
				if (i < 1)
					i = 1;
				goalProgress += i;
				break;

			case 3: // '\003'
				redrawMenu();
				break;
		}
	}

	static final void drawBottomBar(int height)
	{
		drawScreen(0, -1);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 320 - height, 240, height);
		screenGraphics.setColor(0x80ff);
		screenGraphics.fillRect(0, 320 - height, 240, 1);
	}

	static final void showSubmenu(int id)
	{
		menuTitle = null;
		buildMenu(0, id);
	}

	static final void openMenu2(int menu)
	{
		buildMenu(menu, -1);
	}

	static final void buildMenu(int menuType, int menuArg)
	{
		int kind = menuType;
		// The cursor and menu type are saved before the reset, so a cancel can reopen the previous
		// menu with openMenu2(prevState).
		prevCursor = cursorPos;
		prevState = menuLocked;
		resetMenuState();
		switch (menuType)
		{
			case 0: // '\0'
				menuId = menuArg;
				menuTitle = getString(menuId);
				addMenuItem(141);
				addMenuItem(142);
				// The cursor starts on item 142, and a confirm on that item counts as a cancel in
				// handleMenuAction.
				setMenuCursor(1);
				break;

			case 1: // '\001'
				loadImages(0);
				loadImages(1);
				addMenuItem(2);
				addMenuItem(111);
				addMenuItem(166);
				addMenuItem(4);
				break;

			case 2: // '\002'
				addMenuItem(133);
				for (int i = 0; i < 2; i++)
					if (true == isBitSet(i + 1))
						addMenuItem(134 + i);

				break;

			case 3: // '\003'
				addMenuItem(107);
				addMenuItem(108);
				addMenuItem(109);
				addMenuItem(110);
				addMenuItemWithValue(146, audioReady ? 144 : 145);
				addMenuItem(112);
				break;

			case 5: // '\005'
				addMenuItem(59);
				addMenuItem(60);
				break;

			case 6: // '\006'
				visibleCount = pageStarts[levelIndex + 1] - pageStarts[levelIndex];
				// Shows only the entries on this page up to getMenuTarget(). For example, with a
				// page of 3 starting at 0 and a target of 1, 2 items are shown.
				visibleCount = Math.min(visibleCount, getMenuTarget() - pageStarts[levelIndex] + 1);
				for (int j = 0; j < visibleCount; j++)
					addMenuItem(74 + pageStarts[levelIndex] + j);

				break;

			case 7: // '\007'
				addMenuItem(114);
				addMenuItem(115);
				addMenuItem(116);
				break;

			case 8: // '\b'
				addMenuItem(124);
				addMenuItem(125);
				addMenuItem(116);
				break;

			case 9: // '\t'
				addMenuItem(50);
				addMenuItem(51);
				addMenuItem(52);
				addMenuItem(53);
				break;

			case 10: // '\n'
				addMenuItem(0);
				break;

			case 11: // '\013'
				addMenuItemWithValue(146, audioReady ? 144 : 145);
				addMenuItem(147);
				addMenuItem(112);
				addMenuItem(3);
				break;
		}
		// Layout comes from the spriteFrames row for this menu type and replaces the defaults from
		// resetMenuState.
		setMenuParam(0, UiLayout.spriteFrames[kind][0]);
		setMenuParam(1, UiLayout.spriteFrames[kind][1]);
		setMenuParam(2, UiLayout.spriteFrames[kind][2]);
		setMenuParam(3, UiLayout.spriteFrames[kind][3]);
		setMenuParam(4, UiLayout.spriteFrames[kind][4]);
		setMenuParam(5, UiLayout.spriteFrames[kind][5]);
		// Set last. drawMenuFrame and handleMenuAction dispatch on this value, and 0 means a
		// question dialog.
		menuLocked = menuType;
	}

	static final void enterMenu(int menu)
	{
		openMenu2(menu);
		changeScreen(5);
	}

	static final void redrawMenu()
	{
		drawMenuFrame(true);
	}

	static final void drawMenuFrame(boolean drawItems)
	{
		int offsetA = 0;
		int offsetB = 0;
		int offsetC = 0;
		int offsetD = 0;
		int shakeArg = -1;
		int counterA = 0;
		boolean includeSelected = true;
		int applyShake = 1;
		int spacingA = 0;
		int spacingB = 0;
		int selectedIndex = -1;
		boolean confirmed;
		// A menu acts only on a key press: cancel when pendingAction2 is not -1, confirm when
		// transitionState is not -1. Input is cleared so one press acts once. Every other frame
		// just draws and returns.
		if (isHeld(0x20000) && -1 != pendingAction2)
		{
			confirmed = false;
			clearInput();
		} else
		if (isHeld(0x50020) && -1 != transitionState)
		{
			confirmed = true;
			clearInput();
		} else
		{
			if (0 == menuLocked)
			{
				shakeArg = 1;
				switch (menuId)
				{
					case 143: // '\217'
						screenGraphics.setColor(0);
						screenGraphics.fillRect(0, 0, 240, 320);
						shakeArg = -1;
						break;

					case 113: // 'q'
					case 108: // 'l'
					case 109: // 'm'
					case 110: // 'n'
						renderFrame();
						break;

					case 148: // '\224'
						drawScreen(1, -1);
						break;
				}
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 90, 240, 117);
				screenGraphics.setColor(0x80ff);
				screenGraphics.drawRect(-1, 90, 241, 60);
				font.setColor(0);
				font.drawWrappedString(screenGraphics, menuTitle, 120, 120, 3, 220);
			} else
			{
				switch (menuLocked)
				{
					case 1: // '\001'
						drawBottomBar(105);
						break;

					case 2: // '\002'
					case 5: // '\005'
					case 6: // '\006'
						shakeArg = 1;
						break;

					case 3: // '\003'
					case 7: // '\007'
						renderFrame();
						if (3 == menuLocked)
							shakeArg = 1;
						break;

					case 8: // '\b'
						renderFrame();
						break;

					case 9: // '\t'
						includeSelected = false;
						// Menu 9 hides the highlight and stops drawing one item before the last.
						selectedIndex = itemTotal - 1;
						applyShake = 0;
						break;
				}
			}
			moveMenuCursor();
			if (true == drawItems)
				drawMenuItems(screenGraphics, true, includeSelected, 0, selectedIndex);
			if (1 == applyShake)
				setShakeOffset(0, shakeArg);
			return;
		}
		boolean isMenu;
		handleMenuAction(isMenu = 0 == menuLocked, isMenu ? menuId : getSelectedItem(), confirmed);
	}

	static final void handleMenuAction(boolean isMenu, int action, boolean confirmed)
	{
		if (isMenu)
		{
			// In a dialog, action is the dialog id, and confirming on item 142 counts as a cancel.
			if (true == confirmed && 142 == getSelectedItem())
				confirmed = false;
			switch (action)
			{
				case 143: // '\217'
					toggleOption(confirmed);
					break;

				case 148: // '\224'
					if (true == confirmed)
					{
						changeScreen(18);
					} else
					{
						openMenu2(1);
						setMenuCursor(3);
					}
					break;

				case 160: // '\240'
					if (true == confirmed)
					{
						resetSave();
						goalAmount = 1;
					} else
					{
						openMenu2(11);
						setMenuCursor(1);
					}
					break;

				case 110: // 'n'
					if (true == confirmed)
					{
						unloadLevel();
						enterMenu(1);
					} else
					{
						openMenu2(3);
						setMenuCursor(3);
					}
					break;

				case 113: // 'q'
					if (true == confirmed)
					{
						changeScreen(18);
					} else
					{
						openMenu2(3);
						setMenuCursor(6);
					}
					break;

				case 109: // 'm'
					if (true == confirmed)
						enterLevel(false);
					else
					{
						openMenu2(3);
						setMenuCursor(2);
					}
					break;

				case 115: // 's'
				case 125: // '}'
					if (true == confirmed)
						enterLevel(false);
					else
					{
						openMenu2(prevState);
						setMenuCursor(1);
					}
					break;

				case 117: // 'u'
				case 126: // '~'
					if (true == confirmed)
						changeScreen(18);
					else
					{
						openMenu2(prevState);
						setMenuCursor(3);
					}
					break;

				case 116: // 't'
					if (true == confirmed)
					{
						unloadLevel();
						if (8 == prevState)
						{
							// Only when returning from menu 8 does the level advance, wrapping 7
							// to 0.
							currentLevel++;
							currentLevel %= 8;
						}
						enterMenu(1);
					} else
					{
						openMenu2(prevState);
						setMenuCursor(2);
					}
					break;

				case 108: // 'l'
					if (true == confirmed)
						enterLevel(true);
					else
					{
						openMenu2(3);
						setMenuCursor(1);
					}
					break;

				case 158: // '\236'
					int cursor = prevCursor;
					if (true == confirmed)
					{
						// The cost is paid from bonusPoints[0]. Cursor 3 sets option bit
						// goalAmount, and other entries go up one level. A purchase is saved at
						// once. Textid 48 or 49 reports the result, and menu 9 is reopened on the
						// same entry even after a cancel.
						int cost = getCell(cursor);
						if (bonusPoints[0] >= cost)
						{
							bonusPoints[0] -= cost;
							if (3 == prevCursor)
								optionBits |= 1 << goalAmount;
							else
								setOptionValue(cursor, getItemLevel(cursor) + 1);
							textId = 48;
							saveState();
							saveRecord(true);
						} else
						{
							textId = 49;
						}
					}
					openMenu2(9);
					setMenuCursor(cursor);
					break;
			}
			return;
		}
		if (false == confirmed)
		{
			switch (menuLocked)
			{
				case 1: // '\001'
					return;

				case 2: // '\002'
					enterMenu(1);
					break;

				case 5: // '\005'
					enterMenu(1);
					break;

				case 11: // '\013'
					enterMenu(1);
					setMenuCursor(1);
					break;

				case 6: // '\006'
					activeItem = null;
					state = 12;
					break;

				case 9: // '\t'
					openMenu2(5);
					setMenuCursor(1);
					state = 16;
					break;

				case 3: // '\003'
					changeScreen(11);
					break;

				default:
					break;
			}
			return;
		}
		switch (action)
		{
			case 2: // '\002'
				changeScreen(9);
				break;

			case 3: // '\003'
				changeScreen(8);
				break;

			case 4: // '\004'
				showSubmenu(148);
				break;

			case 59: // ';'
			case 60: // '<'
				if (59 == action)
				{
					state = 12;
					levelIndex = findLevel(getMenuTarget());
				} else
				{
					loadSprites(new int[]
							{
							0
					});
					openMenu2(9);
					goalAmount = currentMode;
					textId = -1;
					state = 15;
				}
				break;

			case 166:
				openLink(1);
				break;

			case 74: // 'J'
			case 75: // 'K'
			case 76: // 'L'
			case 77: // 'M'
			case 78: // 'N'
			case 79: // 'O'
			case 80: // 'P'
			case 81: // 'Q'
				activeItem = null;
				stopSound();
				state = 14;
				spawnEffect(95, 130, 19, 5, false, 1);
				break;

			case 107: // 'k'
				changeScreen(11);
				break;

			case 124: // '|'
				unloadLevel();
				// No wrap here. When currentLevel reaches 8, no screen change is made.
				currentLevel++;
				if (currentLevel < 8)
					changeScreen(10);
				break;

			case 147: // '\223'
				showSubmenu(160);
				break;

			case 108: // 'l'
			case 109: // 'm'
			case 110: // 'n'
			case 113: // 'q'
			case 115: // 's'
			case 116: // 't'
			case 117: // 'u'
			case 125: // '}'
			case 126: // '~'
				showSubmenu(action);
				break;

			case 146: // '\222'
				audioReady = !audioReady;
				// Relabels the entry in place, so the cursor stays where it is.
				setMenuItem(getMenuCursor(), 146, audioReady ? 144 : 145);
				stopSound();
				if (audioReady)
					playSoundB(16);
				break;

			case 133: // '\205'
			case 134: // '\206'
			case 135: // '\207'
				// Items 133..135 map to currentLevel2 0..2.
				currentLevel2 = action - 133;
				state = 20;
				break;

			case 112: // 'p'
				changeScreen(7);
				break;

			case 111: // 'o'
				changeScreen(6);
				break;

			case 114: // 'r'
				enterLevel(true);
				break;

			case 53: // '5'
				// Goes on to the upgrade check only when both isFlagSet and isFlagClear are false
				// for goalAmount.
				if (true != isFlagSet(goalAmount))
				{
					if (true == isFlagClear(goalAmount))
						break;
				} else
				{
					break;
				}
				// fall through
			case 50: // '2'
			case 51: // '3'
			case 52: // '4'
				// Action 50..53 selects entry 0..3. An upgrade is offered only while the next
				// level is still inside levelTable.
				if (getItemLevel(action - 50) + 1 < levelTable.length)
					showSubmenu(158);
				break;

			default:
				break;
		}
	}

	static final void toggleOption(boolean audioOn)
	{
		audioReady = audioOn;
		changeScreen(4);
		if (true == audioReady)
		{
			setVolume(0);
			playSoundA(0);
		}
	}

	static final void beginPlay()
	{
		int[] ids = new int[]
		{
			18, 19
		};
		setVolume(0);
		loadSprites(ids);
		loadImages(1);
		goalAmount = 0;
		goalProgress = 0;
		spawnEffect(120, 150, 19, 6, false, 1);
		state = 5;
	}

	static final void resetMenuState()
	{
		itemTotal = 0;
		cursorPos = 0;
		menuParams[0] = 6;
		menuParams[1] = 0;
		menuParams[2] = 0;
		menuParams[3] = 100;
		menuParams[4] = 18;
		menuParams[5] = 8;
	}

	static final void addMenuItem(int id)
	{
		addMenuItemWithValue(id, -1);
	}

	static final void addMenuItemWithValue(int id, int value)
	{
		setMenuItem(itemTotal, id, value);
		itemTotal++;
	}

	static final void setMenuItem(int index, int id, int value)
	{
		menuItems[index] = id;
		menuValues[index] = value;
	}

	static final void setMenuParam(int index, int value)
	{
		switch (index)
		{
			case 0: // '\0'
			case 1: // '\001'
			case 2: // '\002'
			case 3: // '\003'
			case 4: // '\004'
			case 5: // '\005'
				menuParams[index] = value;
				break;
		}
	}

	static final void setMenuCursor(int index)
	{
		// Out-of-range indexes are ignored, so call this only after the items are added.
		if (index >= 0 && index < itemTotal)
			cursorPos = index;
	}

	static final int getMenuCursor()
	{
		return cursorPos;
	}

	static final int getSelectedItem()
	{
		return menuItems[cursorPos];
	}

	static final void drawMenuItems(Graphics graphics, boolean includeAll, boolean includeSelected, int startIndex, int endIndex)
	{
		int[] spare = new int[]
		{
			0, 0, 0, 0
		};
		Object unusedA = null;
		int baseX = -15;
		int offsetY = 0;
		Object unusedB = null;
		int menuX = menuParams[1];
		int menuY = menuParams[2];
		// Bit 0x10 moves items down 10, bit 0x20 moves them up 10, and bit 1 moves the cursor
		// sprites 50 to the left. The same flags are passed as the text anchor.
		if ((menuParams[0] & 0x10) != 0)
			offsetY = 10;
		else
		if ((menuParams[0] & 0x20) != 0)
			offsetY = -10;
		if ((menuParams[0] & 1) != 0)
			baseX -= 50;
		// A negative endIndex draws every item.
		if (endIndex < 0)
			endIndex = itemTotal;
		for (int i = startIndex; i < endIndex; i++)
		{
			int colorIndex;
			if (cursorPos == i)
			{
				if (true == includeSelected)
				{
					drawSprite(20, 20, (menuX + baseX) + 15, menuY + offsetY, 0, 0, 0);
					drawSprite(20, 12, menuX + baseX, menuY + offsetY, 0, 0, 0);
				}
				colorIndex = 0;
			} else
			{
				colorIndex = 2;
			}
			if (166 == menuItems[i])
				colorIndex = cursorPos != i ? 4 : 3;
			if (true == includeAll && cursorPos != i || true == includeSelected && cursorPos == i)
			{
				font.setColor(colorIndex);
				String text = readString(0, menuItems[i]);
				// A value of -1 means no suffix. Otherwise the value's string is appended after a
				// space.
				if (menuValues[i] >= 0)
					text = (new StringBuffer()).append(text).append(" ").append(readString(0, menuValues[i])).toString();
				font.drawString(graphics, text, menuX + menuParams[5], menuY, menuParams[0]);
			}
			menuY += menuParams[4];
		}

	}

	static final void moveMenuCursor()
	{
		int unusedInt = 0;
		int step;
		if (isHeld(0x4004))
			step = -1;
		else
		if (isHeld(0x8100))
			step = 1;
		else
			return;
		// Wraps at both ends, and needs at least one item. For example, 4 items with cursor 0 and
		// step -1 give (0 - 1 + 4) % 4 = 3.
		cursorPos = (cursorPos + step + itemTotal) % itemTotal;
	}

	static final void updateConfirm()
	{
		switch (state)
		{
			case 0: // '\0'
				setShakeOffset(0, 1);
				openMenu2(11);
				state = 2;
				goalAmount = 0;
				return;

			case 1: // '\001'
				return;

			default:
				drawScreen(1, 111);
				// goalAmount works as a flag here. 0 shows the menu, and a nonzero value shows
				// notice 161 until confirm.
				if (0 == goalAmount)
				{
					redrawMenu();
					setShakeOffset(0, 1);
					return;
				}
				font.setColor(2);
				font.drawString(screenGraphics, getString(161), 120, 160, 3);
				drawHint();
				setShakeOffset(-1, -1);
				if (isHeld(0x10020))
				{
					openMenu2(11);
					goalAmount = 0;
				}
				return;
		}
	}

	static final void drawHint()
	{
		drawBlinkingText(295);
	}

	static final void drawBlinkingText(int y)
	{
		if (coins % 8 > 4)
		{
			font.setColor(0);
			font.drawString(screenGraphics, readString(0, 0), 120, y, 17);
		}
	}

	static final void loadResources() throws Exception
	{
		switch (state)
		{
			case 0: // '\0'
				screenGraphics.setClip(0, 0, 240, 320);
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, 240, 320);
				try
				{
					openResource(0);
					background2 = loadSprite(3);
					closeResource();
					background2.setBounds(0, 0, -1, -1);
				}
				catch (Exception exception) { }
				state = 2;
				// A load failure is ignored and the state still advances.
				return;

			case 1: // '\001'
				return;
		}
		screenGraphics.setClip(0, 0, 240, 320);
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, 240, 320);
		Animation.initCache(3);
		Animation.setCacheEntry(0, 150);
		Animation.setCacheEntry(1, 30);
		Animation.setCacheEntry(2, 110);
		Animation.setCacheEntry(3, 0);
		// There are 28 sprite slots. Entries are filled later by loadSprites.
		sprites = new Animation[28];
		screenGraphics.setColor(0);
		background2.draw(screenGraphics, 0, 120, 160, 0, 0, 0);
		changeScreen(2);
	}

	static final String getString(int id)
	{
		// The upper bits pick the string table and the low 9 bits the entry. For example, 661 is
		// table 1, entry 149.
		return readString(id / 512, id & 0x1ff);
	}

	static final void saveClip(Graphics graphics, int[] clip)
	{
		clip[0] = graphics.getClipX();
		clip[1] = graphics.getClipY();
		clip[2] = graphics.getClipWidth();
		clip[3] = graphics.getClipHeight();
	}

	static final void restoreClip(Graphics graphics, int[] clip)
	{
		graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
	}

	static final void setScrollText(int id)
	{
		int[] widths = new int[100];
		textId = id;
		currentText = getString(textId);
		// Total text height in pixels, wrapped at 200. For example, 12 lines at a line height of
		// 16 give 192.
		goalAmount = font.countLines(currentText.toCharArray(), 0, currentText.length(), 200, widths);
		goalAmount *= font.getLineHeight();
		goalProgress = 0;
		scrollSpeed = 1;
	}

	static final void updateScroll()
	{
		// Scroll speed stays within 1..10 pixels per frame.
		if (isHeld(0x4004))
		{
			if (scrollSpeed < 10)
				scrollSpeed++;
		} else
		if (isHeld(0x8100) && scrollSpeed > 1)
			scrollSpeed--;
		goalProgress += scrollSpeed;
	}

	static final void drawScrollText(Graphics graphics, int x, int y, int width, int height, int alignFlags, int fontId)
	{
		int[] savedClip = new int[]
		{
			0, 0, 0, 0
		};
		saveClip(graphics, savedClip);
		graphics.setClip(x, y, width, height);
		font.setColor(fontId);
		if ((alignFlags & 1) != 0)
			x += width / 2;
		// Text starts at the bottom of the clip and rises by goalProgress. The caller's clip is
		// restored afterwards.
		font.drawWrappedString(graphics, currentText, x, (y + height) - goalProgress, alignFlags, width);
		restoreClip(graphics, savedClip);
	}

	/**
	 * Selection detail screen; on confirm, may show a notice before switching screens.
	 */
	public static final void updateSelectScreen()
	{
		int[] ids = new int[]
				{
						19, 20
				};
		int unusedInt = 0;
		switch (state)
		{
			case 0: // '\0'
				loadImages(1);
				loadSprites(ids);
				setShakeOffset(-1, -1);
				state = 2;
				return;

			case 1: // '\001'
				return;

			case 2: // '\002'
			case 111: // 'o'
				drawScreen(1, -1);
				drawDetail(129 + currentLevel2, true);
				if (isHeld(0x10020))
				{
					// The notice appears when option 1 or 2 has its bit set but no low option.
					// Confirming clears only the first such option.
					if (false == hasOptionLow(1) && true == isBitSet(1) || false == hasOptionLow(2) && true == isBitSet(2))
						state = 4;
					else
						state = 5;
				}
				break;

			case 4: // '\004'
			case 113: // 'q'
				drawScreen(1, -1);
				font.setColor(0);
				font.drawWrappedString(screenGraphics, getString(165), 120, 160, 3, 200);
				drawHint();
				setShakeOffset(-1, -1);
				if (isHeld(0x10020))
				{
					if (false == hasOptionLow(1) && true == isBitSet(1))
						setOption(1, 0);
					else
					if (false == hasOptionLow(2) && true == isBitSet(2))
						setOption(2, 0);
					state = 5;
				}
				break;

			case 5: // '\005'
				changeScreen(8);
				break;
		}
	}

	static final void updateLetterbox()
	{
		if (ambientLight != cursorX)
		{
			int delta;
			// Moves the bars toward ambientLight 20 pixels per frame and snaps when closer than
			// 20. For example, 160 to 0 takes 8 frames.
			if ((delta = ambientLight - cursorX) > -20 && delta < 20)
				cursorX = ambientLight;
			else
				cursorX += delta > 0 ? 20 : -20;
		}
		screenGraphics.setClip(0, 0, 240, 320);
		if (cursorX > 0)
		{
			screenGraphics.setColor(0);
			screenGraphics.fillRect(0, 0, 240, cursorX);
			// Equal black bars, each cursorX tall, at the top and bottom.
			screenGraphics.fillRect(0, 320 - cursorX, 240, cursorX);
		}
	}

	/**
	 * Draws a bar from sprites[20]: the background frame, then the fill frame
	 * clipped to value / maxValue of its width.
	 */
	static final void drawProgressBar(Graphics graphics, int dx, int dy, int sx, int sy, int spriteX, int spriteY, int flags, int value, int maxValue)
	{
		Animation bar = sprites[20];
		int[] clip = new int[]
		{
			0, 0, 0, 0
		};
		int[] savedClip = new int[]
		{
			0, 0, 0, 0
		};
		int unusedA = 0;
		int fillWidth = 0;
		saveClip(graphics, savedClip);
		bar.drawFrame(graphics, spriteX, spriteY, dx, dy, flags, 0, 0);
		bar.getFrameBounds(clip, sx, sy, -1, flags);
		// Values over maxValue are clamped first. Any positive value shows at least 1 pixel, and a
		// value of 0 or less draws no fill. For example, a width of 100 with 3 of 7 gives 300 / 7
		// = 42.
		if (value > maxValue)
			value = maxValue;
		if (value > 0)
		{
			fillWidth = ((clip[2] - clip[0]) * value) / maxValue;
			if (fillWidth < 1)
				fillWidth = 1;
		}
		graphics.setClip(dx + clip[0], dy + clip[1], fillWidth, clip[3] - clip[1]);
		bar.drawFrame(graphics, sx, sy, dx, dy, flags, 0, 0);
		restoreClip(graphics, savedClip);
	}
}
