import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// ======================================
//	   PANTALLA PRINCIPAL				
// ======================================
public class GameScreen extends GameCanvas implements Runnable {
	public static final String[] characterNames = { //nombres de sprites y personajes
			"prota", "aguila", "chaman", "mono", "piranya", "planta", "serpiente", "objetos", "tuto", "bola", "f"
	};

	private static Menu menu;
	public static boolean playerFlag;
	static private long frameStartTime, deadline;
	public static byte pressedKey;

	private static boolean[] flagsArray;

	private static short[] shortArray;
	static public boolean soundOn;

	private static byte phase;
	private static byte mode;
	static public boolean dirty; //pausa
	private static int activeSpriteCount;
	static private long musicTimeLeft;
	private static byte[] stageData;
	public static boolean[] visited;
	public static byte[] saveData; //save
	static private int[] scores;
	private static final int[] widths;
	static public short[] shortsA;
	public static byte[] tiles;
	public static byte[] objects;
	public static byte[] enemies;
	private static int countA;
	private static int countB;
	static public byte[] bytesR;
	static public byte[] bytesT;
	static private int menuIndex;
	static public int cellSize;
	static private int offsetX;
	static private int lives;
	static private int indexH;
	static private int blitHeight;
	private static int overlayAlpha;
	private static int panelY;
	private static int bounceTimer;
	private static int spare;
	private static int cWidth;
	private static int cHeight;
	static private int cDstY;
	private static int bannerX;
	private static int bannerY;
	static public byte[] bytesU;

	// Animation data: frame counts and frame values.
	private static byte[] animTable;

	// Animation slots: target index in bytesR, animation kind, current entry,
	// frame delay and remaining delay.
	private static short[] shortsB;
	private static short[] shortsC;
	private static byte[] bytesAb;
	private static byte[] bytesAc;
	private static byte[] bytesAd;
	// Whether a slot is kept after its animation has wrapped around.
	private static boolean[] slotLocked;

	private static final int[] digitGlyphs;

	private static int[] digitWidths;
	// Items of the current text line: kind, value and width.
	private static int[] intsN;
	private static int[] intsO;
	private static int[] intsP;
	private static int itemTotal;

	// Map node positions.
	public static final short[] curveA;
	public static final short[] curveB;
	public static final byte[] bytesAe;
	private static int menuLeft;
	private static int menuTop;
	private static int dialogX;
	private static int dialogY;
	private static int dialogW;
	private static int dialogH;
	private static int maxLevel;
	private static int currentLevel;
	private static int savedLevel;
	private static int nodeIndex;
	private static int attackCooldown;
	private static int targetY;
	private static int pathIndex;
	private static int prevPathIndex;
	static private int pathStep;
	private static int moveBudget;
	private static int canvasW;
	private static int canvasH;
	private static int camX;
	private static int anchorX;
	private static int nextScene;
	private static byte byteB;
	private static boolean atLastLevel;
	private static Graphics graphics;
	private static boolean flagK;
	private static int stageNumber;
	private static int highestUnlocked;
	private static final int[] statIds;
	private static int[] statValues;
	private static int dashCount;
	private static Image fontImage;
	private static Image bannerImage;
	private static int climbFrames;
	private static boolean musicOn;
	private static int bombTimer;
	private static int healTimer;
	private static int helpY;
	private static int reloadTimer;
	private static int exitX;
	private static int floatTimer;
	private static int burstTimer;
	private static int burstLevel;
	private static int fadeTimer;
	private static int exitDialogX;
	private static int exitDialogY;
	private static int exitDialogW;
	private static int exitDialogH;
	private static int mapOffsetY;
	private static final int lineHeight;
	public static final int bannerHeight;

	private static boolean pendingResume;

	private static final int[] menuLabelsA;

	private static final int[] menuLabelsB;

	private static final int[] listLabels;

	// Index of the current selected element.
	private static int cursorIndex;
	// Items of the current menu.
	private static int[] currentMenu;
	// Drawing offset for the menu items.
	private static int menuX, menuY;
	// Number of items displayed at once.
	private static int jumpCounter;
	public static boolean[] buttonDown;

	private static byte byteC;

	public static final byte[] bytesAf;

	private static int dialogId;
	private static int dialogArg;
	private static int dialogWidth;
	private static int dialogFlags;
	private static boolean dialogChoice;

	private static final int loadStepC;

	private static boolean leftHeld;
	private static boolean rightHeld;
	private static boolean upHeld;
	private static boolean downHeld;
	private static boolean fireHeld;

	/**
	 * Advances the slot's animation by one tick. An entry changes only when the remaining delay
	 * has run out and the frame delay in bytesAc is positive. With a delay of 0 the entry never
	 * moves, which is why isSlotActive treats such a slot as inactive.
	 */
	public static final void updateSlot(int RID) {
		if (shortsC[RID] == -1) {
			return; // Empty slot, nothing to do.
		}

		byte entry = bytesAb[RID];
		short type = shortsC[RID];
		byte nextBlink = bytesAc[RID];
		int timerAD = bytesAd[RID];
		if (timerAD > 0) {
			timerAD--;
		}

		// animTable[type - 1] holds the frame count and the frame values follow from
		// animTable[type]. With 4 frames, entry 3 wraps to 0.
		if (timerAD <= 0 && nextBlink > 0) {
			// Next entry (mod frame-count).
			int nextIndex = (entry + 1) % animTable[type - 1];

			// Remove the slot if necessary.
			if (nextIndex == 0 && !slotLocked[RID]) {
				// Freeing the slot skips updateSlotDigit, so bytesR keeps the last value written.
				shortsC[RID] = -1;
			} else {
				// Set the values for the next entry.
				bytesAd[RID] = bytesAc[RID];
				// The delay is reloaded from bytesAc before the entry changes, so each entry lasts
				// bytesAc ticks.
				bytesAb[RID] = (byte) nextIndex;
				updateSlotDigit(RID);
			}
		} else {
			// The delay is still running, or the slot has no frame delay. The entry stays and
			// bytesR is rewritten.
			bytesAd[RID] = (byte) timerAD;
			bytesAb[RID] = (byte) entry;
			updateSlotDigit(RID);
		}
	}

	/**
	 * Sets whether the given slot is kept after its animation wrapped around.
	 * 
	 * @param RID
	 *            The slot to lock or unlock.
	 * @param setLocked
	 *            Whether to lock it, pass <code>false</code> to
	 *            allow removal.
	 */
	public static final void setSlotLocked(int RID, boolean setLocked) {
		slotLocked[RID] = setLocked;
	}

	public static final boolean isSlotActive(int RID) {
		if (shortsC[RID] == -1) {
			return false;
		}

		// The slot is inactive if it has no frame delay.
		if (bytesAc[RID] == 0) {
			// A slot with zero frame delay never advances in updateSlot.
			return false;
		}

		return true;
	}

	/**
	 * Returns the current entry of the given slot.
	 * 
	 * @param RID
	 *            The slot where the active entry is queried.
	 * @return The active entry, or <code>-1</code> if the slot is free.
	 */
	public static final int getSlotTimer(int RID) {
		if (shortsC[RID] == -1) {
			return -1;
		}
		return bytesAb[RID];
	}

	/**
	 * Sets the active entry of the given slot to <code>mTimer</code>, reduced
	 * modulo the length of the animation. If the given slot is free nothing
	 * happens.
	 * 
	 * @param RID
	 * @param mTimer
	 */
	public static final void setSlotTimer(int RID, int mTimer) {
		short type = shortsC[RID];
		if (type == -1) {
			return;
		}
		// With a frame count of 4, mTimer 6 gives entry 2.
		bytesAb[RID] = (byte) (mTimer % animTable[type - 1]);
		updateSlotDigit(RID);
	}

	/**
	 * Returns the value of the current active entry in the given slot.
	 * 
	 * @param RID
	 *            The slot containing the desired active entry.
	 * @return The value of the active entry, or -1 if the
	 *         slot is not occupied.
	 */
	public static final int getSlotValue(int RID) {
		short type = shortsC[RID];

		if (type == -1) {
			return -1;
		}

		// Frame values start at offset type. With type 10 and entry 2 this reads animTable[12];
		// the frame count sits at animTable[9].
		return animTable[shortsC[RID] + bytesAb[RID]];
	}

	/**
	 * Returns the kind of the given slot, i.e. the offset in
	 * <code>animTable</code> where its data is located.
	 * 
	 * @param RID
	 *            The slot to be queried.
	 * @return The kind of the given slot or <code>-1</code> if it is free.
	 */
	public static final int getSlotKind(int RID) {
		return shortsC[RID];
	}

	/**
	 * Writes the current value of the given slot into <code>bytesR</code>.
	 * 
	 * @param RID
	 */
	public static final void updateSlotDigit(int RID) {
		// Only called for occupied slots, so the -1 from getSlotValue is never written here.
		bytesR[shortsB[RID]] = (byte) getSlotValue(RID);
	}

	public static final void updateAllSlots() {
		// Slots whose target index in shortsB is -1 are skipped. updateSlot also skips slots that
		// are free in shortsC.
		for (int s = 0; s < shortsB.length; s++) {
			short type = shortsB[s];
			if (type != -1) {
				updateSlot(s);
			}
		}
	}

	// Create the arrays used to lay out text lines.
	private static void initItemArrays() {
		intsN = new int[8];
		intsO = new int[8];
		intsP = new int[8];
		digitWidths = new int[10];
	}

	// Compute for each digit the rendering width.
	private static void computeDigitWidths() {
		for (int i = 0; i < 10; ++i) {
			digitWidths[i] = measureRange(digitGlyphs[i]);
		}
	}

	// Clear the items of the current line.
	private static void resetItems() {
		itemTotal = 0;
	}

	// Add a single item to the current line, growing the arrays if needed.
	private static void addItem(int type, int value, int offset) {
		// The three item arrays always grow together, so checking intsN alone is enough. A null
		// intsN gives all three 16 entries.
		if (intsN == null || itemTotal == intsN.length) {
			intsN = growArray(intsN);
			intsO = growArray(intsO);
			intsP = growArray(intsP);
		}
		intsN[itemTotal] = type;
		intsO[itemTotal] = value;
		intsP[itemTotal] = offset;
		++itemTotal;
	}

	// Increase the capacity of the given array by half.
	private static int[] growArray(int[] array) {
		if (array == null) {
			return new int[16];
		}

		final int size = array.length;
		// Grows by half: 8 becomes 12, 12 becomes 18. An array of length 1 would not grow, but
		// these arrays start at 8 or 16.
		int[] tmp = new int[size + (size >> 1)];
		System.arraycopy(array, 0, tmp, 0, size);
		return tmp;
	}

	// Draw the items of the current line. The mode gives the alignment:
	// 0 left, 1 centered, 2 right.
	private static void drawItems(int xraster, int ypos, int mode) {
		if (itemTotal == 0) {
			return;
		}

		final int linewidth = measureItems();
		if (mode == 1) {
			xraster -= linewidth >> 1;
		} else if (mode == 2) {
			xraster -= linewidth;
		}

		for (int i = 0; i < itemTotal; ++i) {
			switch (intsN[i]) {
			case 0:
				drawTextAt(xraster, ypos, intsO[i]);
				break;
			case 1:
				// drawNumber draws right-aligned, so it gets the right edge of the item.
				drawNumber(intsO[i], xraster + intsP[i], ypos);
				break;
			default:
				break;
			}
			xraster += intsP[i];
		}
	}

	// Compute the width of the current line, caching item widths not yet known.
	private static int measureItems() {
		if (itemTotal == 0) {
			return 0;
		}

		int total = 0;

		for (int i = 0; i < itemTotal; ++i) {
			// A width given to addItem that is above 0 is kept, and measuring is skipped. Kind 2
			// is a 5 pixel gap that is never drawn.
			if (intsP[i] <= 0) {
				switch (intsN[i]) {
				case 0:
					intsP[i] = measureRange(intsO[i]);
					break;
				case 1:
					intsP[i] = measureNumber(intsO[i]);
					break;
				case 2:
					intsP[i] = 5;
					break;
				default:
					break;
				}
			}
			total += intsP[i];
		}
		return total;
	}

	// Width of the given number when drawn.
	private static int measureNumber(int number) {
		// The number must not be negative, or digit indexes digitWidths below 0. For 305 the width
		// is that of 5, 0 and 3.
		if (number == 0) {
			return digitWidths[0];
		} else {
			int width = 0;
			do {
				int digit = number % 10; // Get latest digit.
				width += digitWidths[digit];
			} while ((number /= 10) != 0);
			return width;
		}
	}

	// Draw the number right-aligned at the given position, from the last
	// digit to the first.
	private static void drawNumber(int number, int position, int lpos) {
		if (number == 0) {
			drawTextAt(position - digitWidths[0], lpos, digitGlyphs[0]);
		}
		do {
			int digit = number % 10; // Get latest digit.
			drawTextAt(position -= digitWidths[digit], lpos, digitGlyphs[digit]);
			} while ((number /= 10) != 0);
	}

	/**
	* Enters the world map at the given level.
	*
	* @param current The level the player is at.
	* @param nextLevel The highest level that can be chosen.
	*/
	private static void enterLevel(int current ,int nextLevel) {
		bannerImage = loadSprite(36);
		setFrame((byte) 0);
		loadSegments((byte) 0);
		byteB = 0;
		currentLevel = current;
		maxLevel = nextLevel;
		// atLastLevel is set only when highestUnlocked is 8. It allows the extra level 9 and draws
		// every map node.
		atLastLevel = highestUnlocked == 8;
		// On a return from a stage, the player walks to the newest level. Without the last level
		// it steps back one level and walks forward with byteB 3. With it, the current level is
		// kept in savedLevel and the walk to node bytesAe[9] runs with byteB 4.
		if (flagK) {
			if (!atLastLevel) {
				--currentLevel;
				byteB = 3;
			} else {
				savedLevel = currentLevel;
				currentLevel = 8;
				byteB = 4;
			}
			moveBudget = 1;
			pathStep = 0;
			flagK = false;
		}
		// Level 8 is kept only for the byteB 4 walk; otherwise it becomes 9.
		if (currentLevel == 8 && byteB != 4) {
			++currentLevel;
		}

		nodeIndex = bytesAe[currentLevel];
		pathIndex = nodeIndex;
		prevPathIndex = nodeIndex;
		attackCooldown = curveA[nodeIndex];
		targetY = curveB[nodeIndex];
		selectEntry(0);

		climbFrames = 0;
	}

	/**
	* Releases the map image.
	*/
	private static void releaseBannerImage() {
		bannerImage = null;
		System.gc();
	}

	private static final void resetPath() {
		attackCooldown = curveA[nodeIndex];
		targetY = curveB[nodeIndex];
		pathStep = 0;
		byteB = 0;
	}

	/**
	* Handles input on the world map and moves the player between levels.
	*/
	private static void updateMenuInput() {
		if (byteB == 0) {
			if (pressedKey == 20) {
				return;
			}

			int delta = 0;
			// 2 and 3 are the two directions; 20 means neither key is held.
			int desiredNode = upHeld ? 2 : downHeld ? 3 : 20;

			// From the fourth level on, the directions are swapped.
			if (currentLevel >= 3) {
				if (desiredNode == 3) {
					desiredNode = 2;
				} else if (desiredNode == 2) {
					desiredNode = 3;
				}
			}

			// Decide between a move back (0), forward (1) or no move at all.
			int moveAction = -1;
			// Besides up and down, right steps back on levels 3 and 7 and left steps forward on
			// levels 2 and 6.
			if ((desiredNode == 2 &&
					currentLevel > 0) ||
					(rightHeld && (currentLevel == 3 ||
							currentLevel == 7))) {
				moveAction = 0;
			} else if ((desiredNode == 3 &&
					currentLevel < maxLevel) ||
					(leftHeld && (currentLevel == 2 ||
							currentLevel == 6))) {
				moveAction = 1;
			}

			if (moveAction == 1) {
				// There is no forward step from level 7 on. Such a press does nothing this frame.
				if (currentLevel < 7) {
					++currentLevel;
					moveBudget = 1;
					pathStep = 0;
					byteB = 2;
					return;
				}
			} else {
				if (moveAction == 0 && currentLevel > 0) {
					--currentLevel;
					moveBudget = 1;
					pathStep = 0;
					byteB = 1;
					return;
				}
				// Walking back from level 9 sets level 8, which becomes level 6 on arrival.
				if (leftHeld && currentLevel == 9) {
					currentLevel = 8;
					moveBudget = 1;
					pathStep = 0;
					byteB = 1;
					return;
				}
				if (rightHeld && currentLevel == 6 && atLastLevel) {
					// Walk to the extra level.
					nodeIndex = bytesAe[8];
					pathIndex = nodeIndex;
					currentLevel = 9;
					moveBudget = 1;
					pathStep = 0;
					byteB = 2;
					return;
				}
				// Level 9 plays stage 8.
				if (fireHeld) {
					stageNumber = currentLevel;
					if (stageNumber == 9) {
						stageNumber--;
					}
					releaseBannerImage();
					openLevelSelect();
					return;
				}
				if (pressedKey == 17 || pressedKey == 18) {
					startMenu(listLabels, 0, menuLeft, menuTop, listLabels.length);
					byteB = 5;
					return;
				}
			}
		} else if (byteB == 1 || byteB == 2 || byteB == 3 || byteB == 4) {
			// Move only every second frame.
			if (climbFrames == 1) {
				climbFrames = 0;
				return;
			}
			++climbFrames;

			// A byteB 3 walk ends at the node of maxLevel, a byteB 4 walk at node bytesAe[9], and
			// the others at the node of currentLevel.
			byte level = (byteB != 3 ? bytesAe[currentLevel] : bytesAe[maxLevel]);
			if (byteB == 4) {
				level = bytesAe[9];
			}

			// This runs every moving frame from the start node, so moveBudget grows until the
			// target is in reach.
			boolean canPath = canMoveBetween(nodeIndex, level);

			if (pathIndex != level) {
				prevPathIndex = pathIndex;
				if (byteB == 1) {
					--pathIndex;
				} else {
					++pathIndex;
				}

				// Advance the walking animation.
				++pathStep;
				// animTable[70] holds the number of walking frames, and the frames follow from
				// animTable[71].
				if (pathStep >= animTable[70]) {
					pathStep = 0;
				}
			}

			// Arrival needs both: the traced line fits the budget, and pathIndex has reached the
			// target node.
			if (canPath && level == pathIndex) {
				if (byteB == 3) {
					++currentLevel;
				}
				else if (currentLevel == 8) {
					currentLevel = 6;
				}
				// savedLevel must stay -1 except during a byteB 4 walk. Otherwise every arrival
				// jumps to it.
				if (savedLevel != -1) {
					currentLevel = savedLevel;
					savedLevel = -1;
				}

				nodeIndex = bytesAe[currentLevel];
				pathIndex = nodeIndex;
				resetPath();
			}
		} else if (byteB == 5) { //main menu
			moveMenuCursor();
		}
	}

	// Draw the world map, its nodes, the player and the level information.
	private static void drawMap() {
		if (byteB == 5) {
			drawRoundBox(dialogX, dialogY, dialogW, dialogH);
			drawMenuList();
			return;
		}

		// Height of the map area below the banner.
		final int r = 220 - bannerHeight;

		int gy = mapOffsetY;
		int clipTop = bannerHeight;
		if (bannerImage.getHeight() < r) {
			// A short map leaves a black area above it; the text is centred in it.
			gy = ((clipTop = 220 - bannerImage.getHeight()) >> 1) - lineHeight;
		}

		// Top left corner of the visible part of the map.
		int sx = attackCooldown - (88);
		int sy = targetY - (r >> 1);
		
		if (sx < 0) {
			sx = 0;
		}

		int ww2 = (bannerImage.getWidth()) - sx;
		if (ww2 < 176) {
			// The right clamp runs after the left one. A map narrower than 176 therefore ends with
			// a negative sx, aligned right.
			sx -= 176 - ww2;
		}

		if (sy < 0) {
			sy = 0;
		}
		int hh2 = (bannerImage.getHeight()) - sy;
		if (hh2 < r) {
			sy -= r - hh2;
		}

		graphics.setColor(0x000000);
		// Blacks out the banner and any empty band above a short map. The clip then keeps the map
		// below the banner.
		graphics.fillRect(0, 0, 176, clipTop);
		graphics.setClip(0, bannerHeight, 176, r);
		graphics.drawImage(bannerImage, -sx, bannerHeight - sy, Graphics.TOP | Graphics.LEFT);	

		// Draw the nodes up to the last one that can be reached.
		int drawnTo;
		if (byteB == 3 || byteB == 4) {
			drawnTo = pathIndex;
		}
		else if (atLastLevel) {
			drawnTo = curveA.length - 1;
		} else {
			drawnTo = bytesAe[maxLevel];
		}
		final int nodeWidth = 6;

		for (int i = 0; i <= drawnTo; i++) {
			int x = curveA[i] - sx;
			int y = curveB[i] - sy + bannerHeight;
			// Nodes left of the view or above the map area are skipped, not clipped.
			if (x >= 0 && y >= bannerHeight) {
				x -= (nodeWidth >> 1);
				y -= (nodeWidth >> 1);
				graphics.setColor(0x554030);
				graphics.fillArc(x, y, nodeWidth, nodeWidth, 0, 360);
				graphics.setColor(0x735B3E);
				graphics.drawArc(x, y, nodeWidth, nodeWidth, 0, 360);
			}
		}

		if (byteB == 4) {
			return;
		}

		// Player frame: standing, or walking while moving.
		byte ebrick = animTable[4];

		if (byteB != 0) {
			ebrick = animTable[71 + pathStep];
		}

		// Mirror the player unless walking to the left.
		int flip = 8192;

		// The flip is 0 only when the last step went to a smaller x.
		if (curveA[pathIndex] < curveA[prevPathIndex]) {
			flip = 0;
		}

		int dxFinal = curveA[pathIndex] - sx;
		int dyFinal = curveB[pathIndex] - sy + bannerHeight;
		setSegmentFrame((byte) 0, (byte) 0);
		drawSegment(dxFinal, dyFinal, ebrick, flip);

		int xStat = camX;
		int yStat = gy;

		// Level whose information is shown.
		int lvl = currentLevel;

		// While walking, currentLevel already holds the destination, so the level being left is
		// shown.
		if (byteB == 1 || byteB == 2) {
			if (atLastLevel && lvl == 9) {
				lvl = 6;
			} else if (atLastLevel && lvl == 8) {
				lvl = 9;
			} else if (byteB == 1) {
				lvl++;
			} else if (byteB == 2) {
				lvl--;
			}
		}

		graphics.setClip(0, 0, 176, 220);
		int y = yStat;
		if (lvl > 0) {
			drawTextAt(xStat - 40, y, 332);
		}
		// Half of statValues[lvl] is subtracted to centre statIds[lvl] on xStat.
		drawTextAt(xStat - (statValues[lvl] >> 1), y, statIds[lvl]);
		if (lvl < maxLevel || (lvl == maxLevel && atLastLevel)) {
			drawTextAt(xStat + 40 - dashCount, y, 334);
		}
		y += lineHeight;

		if (lvl == 9) {
			drawTextAt(exitX, y, 217);
		} else {
			if (levelItemsTotal(lvl) == 0) {
				drawTextAt(reloadTimer, y, 201);
			} else {
				// The item line is only rebuilt for the current level. Other levels redraw the
				// last line built.
				if (lvl == currentLevel) {
					resetItems();

					addItem(1, levelItemsCollected(lvl), 0);
					addItem(0, 341, healTimer);
					addItem(1, levelItemsTotal(lvl), 0);
					addItem(2, 0, 0);
					addItem(0, 336, helpY);
				}
				drawItems(canvasW >> 1, y, 1);
			}
		}
	}

	/**
	 * Moves the player along the line between the given nodes.
	 * 
	 * @param t1
	 *            Node to start from.
	 * @param t2
	 *            Target node.
	 * @return <code>true</code> if the target is reached within the
	 *         current move budget.
	 */
	private static final boolean canMoveBetween(int t1, int t2) {
		// traceLine writes the point reached into seed.
		int[] seed = new int[] { 0, 0 };
		int cDistance = traceLine(seed, curveA[t1], curveB[t1], curveA[t2],
				curveB[t2], moveBudget);
		// The stored position changes only once the returned distance is below the budget, which
		// grows by 10 per failed call. A distance of 35 is reached on the fifth call, with budget
		// 41.
		if (cDistance < moveBudget) {
			attackCooldown = seed[0];
			targetY = seed[1];
			return true;
		}
		moveBudget += 10;
		return false;
	}

	// Move the menu cursor, or run the selected entry.
	private static void moveMenuCursor() {
		// Key 1 moves forward and key 0 back, wrapping at both ends. Wrapping returns without
		// running the entry.
		if (pressedKey == 1) {
			cursorIndex++;
			if (cursorIndex >= currentMenu.length) {
				cursorIndex = 0;
				return;
			}
		} else if (pressedKey == 0) {
			cursorIndex--;
			if (cursorIndex < 0) {
				cursorIndex = currentMenu.length - 1;
				return;
			}
		} else if ((pressedKey == 4 ||
				pressedKey == 17 ||
				pressedKey == 18)) {
			handleAction();
		}
	}

	// Draw the visible part of the current menu and the cursor.
	private static void drawMenuList() {
		int dy = menuY;
		int textOffset = 16 + 4;
		int dx = menuX + textOffset;
		int start = 0;
		int end;

		// Keep the selected entry in the middle of the visible entries.
		if (jumpCounter < currentMenu.length) {
			// Keeps the cursor in the middle of the visible window.
			start = cursorIndex - (jumpCounter >> 1);
			if (start < 0) {
				start = 0;
			}
		}
		end = start + jumpCounter - 1;
		// A window past the end is moved back by one entry only. With 5 entries, 3 shown and
		// cursor 4, rows 2 to 4 are shown.
		if (end >= currentMenu.length) {
			--start;
			--end;
		}
		for (int i = start; i <= end; ++i) {
			// Entry 85 shows label 79 with text 0 or 4 depending on dirty.
			if (currentMenu[i] == 85) {
				drawTextAt(dx, dy, 79);
				if (dirty) {
					drawTextAt(dx + 5 + bombTimer, dy, 0);
				} else {
					drawTextAt(dx + 5 + bombTimer, dy, 4);
				}
			} else {
				drawTextAt(dx, dy, currentMenu[i]);
			}
			if (currentMenu[i] == 899) {
				// The toggle state is indexed by the entry's position in the menu, not its id.
				drawTextAt(dx + 10 + measureRange(899), dy,
						buttonDown[i] ? 0 : 4);
			}
			dy += lineHeight;
		}

		// Show arrows if not all entries are visible.
		if (currentMenu == menuLabelsA || currentMenu == menuLabelsB) {
			if (start > 0) {
				drawSmallArrow(82, menuY - mapOffsetY - 7, 0);
			}
			if (end < currentMenu.length - 1) {
				drawSmallArrow(82, dy + mapOffsetY, 1);
			}
		}

		// Draw the cursor in front of the selected entry.
		dy = menuY + ((cursorIndex) - start) * (lineHeight);
		drawArrow(menuX, dy);
	}

	// Run the selected menu entry.
	private static void handleAction() {
		switch (currentMenu[cursorIndex]) {
		case 22:
			if (saveData[0] != -1) {
				nextScene = 17;
				musicOn = false;
				climbFrames = 0;
				bannerImage = null;
				System.gc();
				return;
			}
			break;
		case 28:
			cursorIndex = 0;
			nextScene = 12;
			pendingResume = true;
			return;
		case 33:
			cursorIndex = 0;
			nextScene = 18;
			pendingResume = true;
			return;
		case 38:
			playerFlag = false;
			return;
		case 72:
			break;
		case 85:
			togglePause();
			return;
		case 94:
			if (currentMenu != listLabels) {
				setActive(true);
				nextScene = 2; //game
				return;
			}
			resetPath();
			nextScene = 11;
			return;
		case 101:
			setDirty(false);
			setActive(true);
			nextScene = 2; //game
			return;
		case 115:
			openOptions();
			return;
		case 126:
			if (nextScene == 11) {
				releaseBannerImage();
				showLoadScreen();
				return;
			}
			returnToMenu();
			return;
		case 139:
			stageNumber = currentLevel;
			if (stageNumber == 9) {
				stageNumber--;
			}
			releaseBannerImage();
			openLevelSelect();
			return;
		case 899:
			buttonDown[cursorIndex] = !buttonDown[cursorIndex];
			return;
		case 908:
			openSubmenu(0, 8);
			return;
		case 917:
			openSubmenu(0, 7);
			return;
		case 926:
			// Falls through to the return below.
			runStepC();
		default:
			return;
		}
		// Entry 72, or entry 22 without a save.
		bannerImage = null;
		System.gc();
		startTransition();
	}

	private static void startMenu(int[] ids, int current, int xOffset,
			int yOffset, int entriesToDraw) {
		currentMenu = ids;
		cursorIndex = current;
		menuX = xOffset;
		menuY = yOffset;
		jumpCounter = entriesToDraw;
		// Opening a menu always deactivates the game with setActive(false).
		setActive(false);
	}

	private static void handleUp() {
		moveMenuCursor();
	}

	private static void handleBack() {
		fillScreen(0x000000);
		drawMenuList();
	}

	private static void handleDown() {
		moveMenuCursor();
	}

	private static void drawPauseDialog() {
		drawRoundBox(floatTimer, burstTimer, burstLevel, fadeTimer);
		drawMenuList();
	}

	private static void handleSelect() {
		// Key 15 goes straight back to the game.
		if (pressedKey == 15) {
			setActive(true);
			nextScene = 2; //game screen
			return;
		}
		moveMenuCursor();
	}

	private static void drawExitDialog() {
		drawRoundBox(exitDialogX, exitDialogY, exitDialogW, exitDialogH);
		drawMenuList();
	}

	// Scroll the text pages, or leave them.
	private static final void handleLevelMenu() {
		// climbFrames is 1 only while updateOptionsMenu found more text after the page shown.
		if (pressedKey == 1 && climbFrames == 1) {
			cursorIndex++;
			pendingResume = true;
			return;
		}
		if (pressedKey == 0 && cursorIndex > 0) {
			cursorIndex--;
			pendingResume = true;
			return;
		}
		if (pressedKey == 4 || pressedKey == 17 ||
				pressedKey == 18) {
			nextScene = 0;
			cursorIndex = 0;
		}
	}

	// Redraw the text page if needed.
	private static final void updateOptionsMenu() {
		if (!pendingResume) {
			return;
		}

		drawRoundBox(10, 10, 156, 200);

		int indexes = 1075;
		int strings = 1523;

		if (nextScene == 18) {
			indexes = 939;
			strings = 1073;
		}
		setDefaultFrame((byte) 10, (byte) 0);
		// climbFrames is reused here as a flag for more pages: 0 when drawSpriteParts returns
		// true, else 1.
		climbFrames = (byte) (drawSpriteParts(20, 27, 136, 166,
				indexes, strings, cursorIndex) ? 0 : 1);

		if (cursorIndex > 0) {
			drawSmallArrow(82, 13, 0);
		}
		if (climbFrames == 1) {
			drawSmallArrow(82, 200, 1);
		}
		pendingResume = false;
}

	private static final void drawRoundBox(int x, int y, int w, int h) {
		graphics.setColor(0x000000);
		graphics.fillRoundRect(x, y, w, h, 16, 16);
		graphics.setColor(0xD3C564);
		graphics.drawRoundRect(x, y, w, h, 16, 16);
	}

	private static void togglePause() {
		if (dirty) {
			dirty = false;
			deselectEntry();
		} else {
			dirty = true;
			// An entry is selected only in scenes 0 and 11.
			if (nextScene == 0 || nextScene == 11) {
				selectEntry(0);
			}
		}
	}

	private static void fillScreen(int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, canvasW, canvasH);

		if (bannerImage == null) {
			return;
		}

		graphics.drawImage(bannerImage, camX, anchorX,
				Graphics.VCENTER | Graphics.HCENTER);
	}

	// Draw an on/off choice with the cursor in front of the selected option.
	private static void drawSelector(int borderLeft, int borderRight, int y) {
		final int optionOffset = 4;
		final int arrowWidth = 16;

		drawTextAt(borderLeft + optionOffset + arrowWidth, y, 0);
		drawTextAt(borderRight, y, 4);
		int ttmp;
		if (musicOn) {
			ttmp = borderLeft;
		} else {
			ttmp = borderRight - arrowWidth - optionOffset;
		}
		drawArrow(ttmp, y);
	}

	private static void drawArrow(int x, int y) {
		// The clip stays limited to the arrow; callers reset it before drawing elsewhere.
		graphics.setClip(x, y, 16, 13);
		graphics.drawImage(fontImage, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// Draw the small up (0) or down arrow.
	private static final void drawSmallArrow(int x, int y, int type) {
		graphics.setClip(x, y, 11, 7);
		// The small arrows sit 16 pixels into fontImage, after the 16 wide cursor. The down arrow
		// is 6 rows lower.
		graphics.drawImage(fontImage, x - 16, y - ((type == 0) ? 0 : 6),
				Graphics.TOP | Graphics.LEFT);
		graphics.setClip(0, 0, 176, 220);
	}

	// Track the key sequence in bytesAf; when completed, toggle entry 2.
	private static final void checkCheatCode() {
		if (pressedKey == 20) {
			return;
		}

		// byteC counts the keys matched so far. A wrong key restarts the sequence without being
		// matched against its first entry.
		if (bytesAf[byteC] == pressedKey) {
			if (++byteC == bytesAf.length) {
				// A completed sequence toggles entry 2 and starts counting again from 0.
				buttonDown[2] = !buttonDown[2];
			} else {
				return;
			}
		}
		byteC = 0;
	}

	private static final void startFade(int from, int to, int duration) {
		dialogId = from;
		dialogArg = to;
		dialogWidth = duration;
		dialogFlags = 0;
	}

	private static final void stepFade(int amount) {
		// dialogFlags never drops below 0. It grows only while dialogChoice is set, with no upper
		// limit.
		if (amount == 0 && dialogFlags > 0) {
			--dialogFlags;
		} else if (amount == 1 && dialogChoice) {
			++dialogFlags;
		}
	}

}
