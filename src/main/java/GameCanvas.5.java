import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nearly all state is static, so input and loading steps act on one shared game whichever instance
 * receives the events.
 */
public final class GameCanvas extends FullCanvas
    implements Runnable {
	private static Image trainingBackImage;
	private static String[] resourceNames;
	static final int mapSize;
	public static Image[] images;
	public static Image bgImage;
	static Sprite[] spriteObjects;
	static byte[] tileData;
	static int[] frameTable;
	static short[] pageInfo;
	private static int entryCount;
	static short[] colOffsets;
	private static int groupCount;
	private static short[] groupIds;
	private static byte[] groupSizes;
	private static short[][] groupShortTable;
	static byte[][][] tileData2;
	static int lives;
	static int selectedIndex;
	static int levelIndex;
	private static int pendingAction;
	private static Frame currentScene;
	private static boolean sceneChanged;
	static int offsetX;
	static int offsetY;
	private static short[] playerStats;
	private static int pageCount;
	static int[] offsets;
	private static int animationId;
	private static short[] tileFlags;
	private static int pendingCount;
	static int tickCount;
	static int elapsedTicks;
	private Image bgImage2;
	public static int bgWidth;
	private static int bgHeight;
	private Image hpFrontImage;
	private Image hpBackImage;
	private int hpBackWidth;
	private Image tpImage;
	private int tpWidth;
	private static Image badgeImage;
	private Image winIconImage;
	private static int winIconFrameWidth;
	static boolean drawingHud;
	static int playerSide;
	static int clientSlot;
	static boolean[] keyHeld;
	static int count;
	private Image dialogImage;
	static boolean battleOver;
	static boolean inputLocked;
	static boolean frameDone;
	static short levelMapA[][];
	static short levelMapB[][];
	static int currentMap;
	static boolean levelReady;
	static boolean[] buttonStates;
	static short cameraX;
	static short cameraY;
	static boolean promptVisible;
	static int promptTimer;
	static int dialogIndex;
	static boolean sceneReady;
	static int anim;
	private static Frame playerEntity;
	static short[][] levelEntries;
	static int levelStride;
	private static int levelLoadStep;
	static int screenState;
	private static int backTarget;
	private static int justHeld;
	private static int justPressed;
	private static int justReleased;
	private static int prevKeys;
	private static int newKeys;
	private static int newKeysLatched;
	private static int pendingKeys;
	private static int holdFrames;
	private static int keyState;
	private static int[] keyQueue;
	private static int queueTail;
	private static int queueHead;
	private static final int[][] buttonRects;
	private static byte[] scriptData;
	private static int scriptCount;
	public static String[] menuItems;
	private static byte[] entryTypes;
	private static String[] dialogStrings;
	private static String[] menuStrings;
	private static DataInputStream loader;
	private static int loadStage;
	private static Image waitImage;
	private static int storyLevelCount;
	private static int lastKey;
	private static int lastKeyRaw;

	/** 标志 16 未设置时返回 true。 */
	private static boolean isIdle() {
		return !hasFlag(16);
	}

	/**
	 * 处理右软键（掩码 131072）：未设标志 16 时切到状态 11；
	 * 设了标志 16 时，刚按下切到状态 77，按住切到状态 78。
	 */
	private static void updateTransitions() {
		if (isKeyDown(131072) && !hasFlag(16)) {
			// backTarget is saved before switching so the previous state can be resumed.
			backTarget = screenState;
			setState(11);
			GameData.timeout = 100;
		}
		if (hasFlag(16)) {
			if (isKeyDown(131072)) {
				backTarget = screenState;
				setState(77);
				// Returning keeps the held check below from overriding state 77 in the same call.
				return;
			}
			if (isHeld(Frame.MAIN, 131072)) {
				backTarget = screenState;
				setState(78);
			}
		}
	}

	/**
	 * 按 loadStage 分阶段读取 /a.bin 中的精灵条目：阶段 5 读取条目表，
	 * 阶段 10 读取或共享精灵数据，阶段 15 关闭输入流。
	 */
	private static void loadEntries() {
		try {
			// Stages must run in order 5, 10, 15 on separate calls; loader stays open between them
			// and stage 10 reads on from where stage 5 stopped.
			if (loadStage == 5) {
				loader = new DataInputStream("/a.bin".getClass().getResourceAsStream("/a.bin"));
				entryCount = loader.readUnsignedShort();
				entryTypes = new byte[entryCount];
				Sprite.ids = new long[entryCount];
				for (int i = 0; i < entryCount; i++) {
					entryTypes[i] = loader.readByte();
					Sprite.ids[i] = loader.readLong();
				}
				spriteObjects = new Sprite[entryCount];
				Sprite.sizes = new int[entryCount];
			} else if (loadStage == 10) {
				for (int i = 0; i < entryCount; i++) {
					// The type byte is sign-extended, so this tests bit 7. Such an entry shares
					// the sprite of entry (type & 0x7F), e.g. 0x83 reuses entry 3, which must come
					// earlier to be already loaded.
					if ((entryTypes[i] & 0xFFFFFF80) != 0) {
						spriteObjects[i] = spriteObjects[entryTypes[i] & 0x7F];
						Sprite.sizes[i] = loader.readInt();
					} else {
						loader.readUnsignedShort();
						Sprite sprite = new Sprite();
						spriteObjects[i] = sprite;
						sprite.load(loader);
						Sprite.sizes[i] = sprite.version;
					}
				}
			} else if (loadStage == 15) {
				loader.close();
				loader = null;
			} else if (loadStage == 16 || loadStage == 25) {
			}
		} catch (Exception exception) {
			showException("CGame LoadingLogoRes", exception);
		}
	}

	static void clearKeyMasks() {
		justPressed = 0;
		justHeld = 0;
		justReleased = 0;
	}

	static void addPressedBits(int mask) {
		justPressed |= mask;
	}

	/** 将掩码并入 justHeld。 */
	static void addHeldBits(int mask) {
		justHeld |= mask;
	}

	/** 将掩码并入 justReleased。 */
	static void addReleasedBits(int mask) {
		justReleased |= mask;
	}

	/** 检查按键掩码：ALT 使用连按标记，其余使用 justPressed。 */
	static boolean isPressed(Frame context, int mask) {
		// While battleOver is set, all three checks report no input.
		if (battleOver) {
			return false;
		}
		// ALT reads the queue-driven state from updateKeyState; other contexts read the masks
		// built by the add*Bits methods and cleared by clearKeyMasks.
		if (context == Frame.ALT) {
			return (newKeysLatched & mask) != 0;
		}
		return (justPressed & mask) != 0;
	}

	/** 检查按键掩码：ALT 使用本帧刚按下的键，其余使用 justHeld。 */
	static boolean isHeld(Frame context, int mask) {
		if (battleOver) {
			return false;
		}
		if (context == Frame.ALT) {
			return (newKeys & mask) != 0;
		}
		return (justHeld & mask) != 0;
	}

	/** 检查按键掩码：ALT 使用当前按住的键，其余使用 justReleased。 */
	static boolean isReleased(Frame context, int mask) {
		if (battleOver) {
			return false;
		}
		if (context == Frame.ALT) {
			return (prevKeys & mask) != 0;
		}
		return (justReleased & mask) != 0;
	}

	/** 重置输入状态和临时键状态。 */
	private static void resetKeyState() {
		prevKeys = 0;
		newKeys = 0;
		newKeysLatched = 0;
		pendingKeys = 0;
		holdFrames = 0;
		keyState = 0;

		// 清空输入队列。
		for (int i = 0; i < 6; i++) {
			keyQueue[i] = 0;
		}
		queueHead = 0;
		queueTail = 0;
	}

	/** 将一个状态掩码加入键队列，队列已满时返回 false。 */
	private static boolean enqueueKey(int state) {
		// One slot always stays empty to tell full from empty, so at most 5 snapshots wait.
		if ((queueTail + 1) % 6 == queueHead) {
			return false;
		}

		keyQueue[queueTail] = state;
		queueTail = (queueTail + 1) % 6;
		return true;
	}

	/**
	 * 处理输入队列中的一个周期：取出下一个键状态，计算刚按下的键，
	 * 并检测同一键的连按。
	 */
	private static void updateKeyState() {
		// With the queue empty the live keyState is reused, so a held key keeps its bits every
		// cycle without new events.
		int current = (queueTail == queueHead) ? keyState : keyQueue[queueHead];
		if (queueTail != queueHead) {
			queueHead = (queueHead + 1) % 6;
		}

		// 计算本帧刚按下的键，并记录当前按住的键
		newKeys = current & ~prevKeys;
		prevKeys = current;
		holdFrames++;

		if (newKeys != 0) {
			// A press is a double press only when the same mask was pending and fewer than 4
			// cycles passed: press, release, press again two cycles later gives holdFrames 2 and
			// latches.
			if (pendingKeys == 0 || holdFrames >= 4 || pendingKeys != newKeys) {
				// 首次按下或换了键，记下该键并重新计时
				holdFrames = 0;
				newKeysLatched = 0;
				pendingKeys = newKeys;
			} else {
				// 4 帧内再次按下同一键，记为连按
				newKeysLatched = newKeys;
				// Clearing pendingKeys makes a third quick press start a new pair instead of
				// latching again.
				pendingKeys = 0;
			}
		} else if (newKeysLatched != 0) {
			// 本帧没有新按键时清除连按标记
			newKeysLatched = 0;
		}
	}

	/** 本帧是否有新按下的键。 */
	private static boolean hasNewKeys() {
		return !(newKeys == 0);
	}

	/**
	 * 检查给定掩码对应的键是否刚按下。
	 */
	static boolean isKeyDown(int mask) {
		return ((newKeys & mask) != 0);
	}

	/** 处理按键按下事件。 */
	protected final void keyPressed(int keyCode) {
		lastKey = lastKeyRaw = keyCode;

		int mask = keyCodeToMask(keyCode);
		// keyState changes before queuing, so it holds the latest state even when enqueueKey drops
		// the snapshot.
		enqueueKey(keyState |= mask);
	}

	/** 处理按键松开事件。 */
	protected final void keyReleased(int keyCode) {
		lastKey = lastKeyRaw = 268435455;

		enqueueKey(keyState &= ~keyCodeToMask(keyCode));
	}

	/** 判断给定点是否位于指定矩形内。 */
	private static boolean isInsideRect(int px, int py, int x, int y, int w, int h) {
		// Edges are exclusive: with x 0 and w 40, only px 1 to 39 hit.
		return px > x && px < (x + w) && py > y && py < (y + h);
	}

	/** 返回触点所在按钮的下标，未命中返回 -1。 */
	private int findButton(int px, int py) {
		int result = -1;
		// The first matching rectangle wins, so overlaps resolve to the lower index.
		for (int i = 0; i < buttonRects.length; i++) {
			if (isInsideRect(px, py, buttonRects[i][0], buttonRects[i][1], buttonRects[i][2], buttonRects[i][3])) {
				result = i;
				break;
			}
		}

		return result;
	}

	/**
	 * 将触屏按下转换为对应的按键按下。
	 */
	public final void pointerPressed(int px, int py) {
		// Each tap starts from a cleared queue and keyState, dropping any keys still held.
		resetKeyState();

		// On these screens a tap anywhere acts as the right soft key.
		if (screenState == 1 || screenState == 9 || screenState == 98) {
			keyPressed(-7);
			return;
		}

		if (screenState == 10) {
			switch (findButton(px, py)) {
				case 0:
					keyPressed(-6);
					break;
				case 1:
					keyPressed(-7);
					break;
				case 2:
					keyPressed(49);
					break;
				case 3:
					keyPressed(55);
					break;
				case 4:
					keyPressed(48);
					break;
				case 5:
					keyPressed(57);
					break;
				case 6:
					keyPressed(51);
					break;

				default:
					break;
			}
		} else {
			if (screenState == 7) {
				switch (findButton(px, py)) {
					case 0:
						keyPressed(-6);
						break;
					case 1:
						keyPressed(-7);
						break;

					default:
						break;
				}

				// Rectangle 7 is tested on its own, so a tap inside it and inside rectangle 0 or 1
				// presses both keys.
				if (isInsideRect(px, py, buttonRects[7][0], buttonRects[7][1], buttonRects[7][2],
						buttonRects[7][3])) {
					keyPressed(-5);
				}

				return;
			}

			// Fixed pixel zones, not taken from buttonRects; edges are exclusive.
			if (px > 0 && px < 40 && py > 188 && py < 208) {
				keyPressed(-6);
				return;
			}

			if (px > 136 && px < 176 && py > 188 && py < 208) {
				keyPressed(-7);
				return;
			}
		}

	}

	/** 将触屏松开转换为对应的按键松开。 */
	public final void pointerReleased(int px, int py) {
		// Code 0 maps to no bits, so this only queues the current state again and resets lastKey.
		keyReleased(0);

		// Only screen 10 releases the tapped key; elsewhere its bits stay in keyState until the
		// next tap calls resetKeyState.
		if (screenState == 10) {
			switch (findButton(px, py)) {
				case 0:
					keyReleased(-6);
					break;
				case 1:
					keyReleased(-7);
					break;
				case 2:
					keyReleased(49);
					break;
				case 3:
					keyReleased(55);
					break;
				case 4:
					keyReleased(48);
					break;
				case 5:
					keyReleased(57);
					break;
				case 6:
					keyReleased(51);
					break;

				default:
					break;
			}
		}

	}

	/** 将设备键码转换为统一位掩码。 */
	private static int keyCodeToMask(int keyCode) {
		// Negative codes and their positive aliases share a bit; codes 48..57 ('0'..'9') map to 16
		// through 8192, doubling per digit. Unknown codes give 0 and leave keyState unchanged.
		switch (keyCode) {
			case -22:
			case -7:
			case 22:
				return 131072;
			case -21:
			case -6:
			case 21:
				return 65536;
			case -5:
			case 20:
				return 1048576;
			case -4:
			case 5:
				return 8;
			case -3:
			case 2:
				return 4;
			case -2:
			case 6:
				return 2;
			case -1:
			case 1:
				return 1;
			case 35:
				return 32768;
			case 42:
				return 16384;
			case 48:
				return 16;
			case 49:
				return 32;
			case 50:
				return 64;
			case 51:
				return 128;
			case 52:
				return 256;
			case 53:
				return 512;
			case 54:
				return 1024;
			case 55:
				return 2048;
			case 56:
				return 4096;
			case 57:
				return 8192;
			default:
				return 0;
		}
	}

	/**
	 * 从 /c.bin 读取偏移表，再把指定下标的关卡数据块读入 tileData。
	 */
	private static void loadLevelData(int levelIndex) throws IOException {
		DataInputStream stream = new DataInputStream("/c.bin".getClass().getResourceAsStream("/c.bin"));

		// The file opens with scriptCount 4-byte entries; entry i is the end of block i measured
		// from just after the table, and block 0 starts at 0. With entries 100 and 250, level 1
		// skips 100 bytes and reads 150.
		scriptData = new byte[(scriptCount = stream.readUnsignedShort()) << 2];
		stream.readFully(scriptData, 0, (scriptCount << 2));

		int startOffset = 0;
		if (levelIndex > 0) {
			startOffset = readBigEndian(scriptData, (levelIndex - 1) << 2, 4);
		}

		stream.skip(startOffset);
		int startOffset2 = 0;
		if (levelIndex > 0) {
			startOffset2 = readBigEndian(scriptData, (levelIndex - 1) << 2, 4);
		}

		tileData = new byte[(readBigEndian(scriptData, (levelIndex) << 2, 4) - startOffset2)];
		stream.readFully(tileData, 0, tileData.length);
		stream.close();
		System.gc();
	}

	/**
	 * 解析已加载的关卡块，填充页表和分组数据。
	 */
	private static void parseLevelData() {
		frameTable = new int[pageCount = readBigEndian(tileData, 0, 2)];

		int position = 0 + 2;
		pageInfo = new short[pageCount << 2];
		offsets = new int[pageCount];

		for (int idx = 0; idx < pageCount; idx++) {
			frameTable[idx] = position;
			// Only the low 16 bits survive the cast, sign-extended: 0x00018000 becomes -32768.
			offsets[idx] = (short) readBigEndian(tileData, position + 4, 4);
			// These field offsets work out to 14, 16, 18 and 20 bytes into the page record.
			pageInfo[(idx << 2)] = (short) readBigEndian(tileData, position + 10 + 3 + 1, 2);
			pageInfo[(idx << 2) + 1] = (short) readBigEndian(tileData, position + 12 + 3 + 1, 2);
			pageInfo[(idx << 2) + 2] = (short) readBigEndian(tileData, position + 14 + 3 + 1, 2);
			pageInfo[(idx << 2) + 3] = (short) readBigEndian(tileData, position + 16 + 3 + 1, 2);
			// A record is a 2-byte length L plus 6 more bytes, so L = 20 advances 26 bytes.
			position += 6 + readBigEndian(tileData, position, 2);
		}

		// Group, sub-entry and length counts are read as signed bytes, so they must stay within
		// 0..127.
		groupCount = tileData[position];
		if (groupCount != 0) {
			position++;
			groupIds = new short[groupCount];
			groupSizes = new byte[groupCount];
			groupShortTable = new short[groupCount][];
			tileData2 = new byte[groupCount][][];

			for (int groupIdx = 0; groupIdx < groupCount; groupIdx++) {
				groupIds[groupIdx] = readShort(tileData, position);
				position += 2;

				int subCount = tileData[position];
				position++;
				groupSizes[groupIdx] = (byte) subCount;
				groupShortTable[groupIdx] = new short[subCount];
				tileData2[groupIdx] = new byte[subCount][];

				for (int subIdx = 0; subIdx < subCount; subIdx++) {
					groupShortTable[groupIdx][subIdx] = readShort(tileData, position);
					position += 2;

					int dataLen = tileData[position];
					position++;
					// Each length unit is 8 bytes; a length of 3 copies 24 bytes.
					tileData2[groupIdx][subIdx] = new byte[dataLen << 3];
					System.arraycopy(tileData, position, tileData2[groupIdx][subIdx], 0,
							tileData2[groupIdx][subIdx].length);
					position += tileData2[groupIdx][subIdx].length;
				}
			}
		}

	}

	/**
	 * 以大端序读取有符号 16 位值。
	 */
	private static short readShort(byte[] data, int offset) {
		// The high byte keeps its sign and the low byte is masked: 0xFF 0x80 gives -128.
		return (short) ((data[offset] << 8) + (data[offset + 1] & 0xff));
	}

	/**
	 * 从 /s.bin 读取全部字符串。
	 */
	private static void loadStrings() {
		// Errors are only printed, so menuItems may be left partly filled and Frame.reset skipped.
		try {
			DataInputStream stream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));

			menuItems = new String[stream.readUnsignedShort()];
			for (int i = 0; i < menuItems.length; i++) {
				menuItems[i] = stream.readUTF();
			}

			stream.close();
			Frame.reset();
		} catch (Exception exception) {
			exception.printStackTrace();
		}

	}

	/** 下标是否在 0 到 5 之间。 */
	private static boolean isPlayerIndex(int index) {
		return index >= 0 && index <= 5;
	}

	/** 分步加载关卡资源，返回当前加载步骤。 */
	private int updateLoading() {
		try {
			// One step runs per call and the step reached is returned, so loading is spread over
			// many calls.
			if (levelLoadStep < 1) {
				// Flag 1024 overrides this choice below with values from the levelDefs row.
				if (hasFlag(8) || hasFlag(32)) {
					animationId = playerSide;
				} else {
					animationId = clientSlot;
				}
				System.out.println("server_animation_id=" + playerSide);
				System.out.println("client_animation_id=" + clientSlot);
				Frame.paused = false;
				levelLoadStep = 1;
				if (hasFlag(1024)) {
					playerSide = GameData.levelDefs[storyLevelCount][0];
					clientSlot = GameData.levelDefs[storyLevelCount][1];
					animationId = GameData.levelDefs[storyLevelCount][2];
					Frame.mode = GameData.levelDefs[storyLevelCount][3];
					// storyLevelCount advances once per load, so the next story load uses the next
					// levelDefs row.
					storyLevelCount++;
					System.out.println("s_juqing_LevelCount=" + storyLevelCount);
					Frame.flag = 0;
					waitImage = loadImage("/speakwait.img");
				}
			} else if (levelLoadStep < 2) {
				resetLevel(true);
				levelLoadStep = 2;
			} else if (levelLoadStep < 3) {
				try {
					bgImage2 = Image.createImage("/bg_1.img");
				} catch (IOException exception) {
				}
				// bgWidth is four times the image width, e.g. 64 becomes 256.
				bgWidth = bgImage2.getWidth() << 2;
				bgHeight = bgImage2.getHeight();
				levelLoadStep = 3;
			} else if (levelLoadStep < (3 + images.length)) {
				int index = levelLoadStep - 3;
				if (isPlayerIndex(index)) {
					ensureImageLoaded(index, true);
				} else if (isTileInView(index)) {
					ensureImageLoaded(index, true);
				} else if (index == 14 || index == 12 || index == 15) {
					ensureImageLoaded(index, true);
				} else if (index == 11 && hasFlag(1)) {
					ensureImageLoaded(index, true);
				} else if (hasFlag(8) || hasFlag(32)) {
					ensureImageLoaded(index, false);
				} else {
					ensureImageLoaded(index, false);
				}

				levelLoadStep++;
			} else if (levelLoadStep < 68) {
				if (playerSide == clientSlot) {
					bgImage = Image.createImage(resourceNames[playerSide]);
				}

				levelLoadStep = 68;
			} else if (levelLoadStep == 68) {
				try {
					hpFrontImage = Image.createImage("/Hp01.img");
					hpBackImage = Image.createImage("/Hp02.img");
					hpBackWidth = hpBackImage.getWidth();
					tpImage = Image.createImage("/Tp.img");
					tpWidth = tpImage.getWidth();
					winIconImage = Image.createImage("/winicon.img");
					// The strip holds six frames side by side; 120 px wide gives 20 per frame.
					winIconFrameWidth = winIconImage.getWidth() / 6;
					badgeImage = Image.createImage("/menu.img");
					dialogImage = Image.createImage("/duihuastr.img");
				} catch (IOException exception) {
				}
				levelLoadStep = 69;
			} else if (levelLoadStep == 69) {
				levelLoadStep = 70;
			} else if (levelLoadStep == 70) {
				levelLoadStep = 71;
			} else if (levelLoadStep == 71) {
				// Story levels use animationId as the block index directly; others map it through
				// levelLoadSequence.
				if(hasFlag(1024))
					loadLevelData(animationId);
				else
					loadLevelData(GameData.levelLoadSequence[animationId]);
				levelLoadStep = 72;
			} else if (levelLoadStep == 72) {
				levelLoadStep = 73;
			} else if (levelLoadStep == 73) {
				levelLoadStep = 80;
			} else if (levelLoadStep == 80) {
				levelLoadStep = 90;
			} else if (levelLoadStep == 90) {
				levelLoadStep++;
			} else if (levelLoadStep < 99) {
				levelLoadStep++;
			} else if (levelLoadStep == 99) {
				// parseLevelData sets pageCount, which the tileFlags allocation needs, so it must
				// run first.
				parseLevelData();
				tileFlags = new short[pageCount];
				resetGame();
				levelLoadStep++;
			} else if (levelLoadStep == 100) {
				Frame.clear();
				initLayout();
				initHud();
				resetCounters();
				if (hasFlag(1)) {
					trainingBackImage = loadImage("/helpTrainingBack.img");
					elapsedTicks = 0;
					spriteObjects[11].image = images[11];
					anim = 0;
					setStage(2);
					sceneReady = false;
					// Rows are grouped per side, levelStride rows each: stride 4, side 2, anim 0
					// selects row 8.
					short[] entry = levelEntries[anim + (playerSide * levelStride)];
					short entryHead = entry[0];
					playerEntity = Frame.createEntity(11, entry[2], 0, 15360, false);
					Frame.slots[4] = (short) Frame.slotValue;
					Frame.slots[5] = (short) Frame.slotValue;
				}
				if (hasFlag(4)) {
					switch (dialogIndex) {
						case 0:
							elapsedTicks = 0;
							Frame.mode = 0;
							break;
						case 1:
							elapsedTicks = 0;
							Frame.mode = 0;
							break;
						case 2:
							elapsedTicks = 0;
							Frame.mode = 1;
							break;
						case 3:
							elapsedTicks = 0;
							Frame.mode = 1;
							break;
						case 4:
							elapsedTicks = 0;
							Frame.mode = 2;
							break;
						case 5:
							elapsedTicks = 0;
							Frame.mode = 2;
							break;

					}
				} else if (hasFlag(512)) {
					elapsedTicks = 2;
					Frame.mode = 0;
				}
				if (hasFlag(128)) {
					Frame.slots[4] = (short) Frame.slotValue;
					Frame.slots[5] = (short) Frame.slotValue;
				}
				updateGame();
				if(hasFlag(1))
				setState(107);
				else {
				hasFlag(4);
				setState(61);
				}
			}
			System.gc();
		} catch (Exception ex) {
			showException("CGame LoadLevel", ex);
		}
		return levelLoadStep;
	}

	/** 从 menuItems 中取出下标 1360 起的 50 条字符串。 */
	private static void loadMenuStrings() {
		try {
			menuStrings = null;
			menuStrings = new String[50];
			for (short i = 0; i < menuStrings.length; i++) {
				// Strings are moved out and their slots nulled, so a second call copies nulls;
				// this range ends just below the dialog range at 1410.
				menuStrings[i] = menuItems[i + 1360];
				menuItems[i + 1360] = null;
			}

		} catch (Exception exception) {
		}
		System.gc();
	}

	/** 从 menuItems 中取出下标 1410 起的 72 条字符串。 */
	private static void loadDialogStrings() {
		try {
			dialogStrings = null;
			dialogStrings = new String[72];
			for (short i = 0; i < dialogStrings.length; i++) {
				// drawDialogText subtracts 1410 to index this array, so entries must cover
				// 1410..1481.
				dialogStrings[i] = menuItems[i + 1410];
				menuItems[i + 1410] = null;
			}

		} catch (Exception exception) {
		}
		System.gc();
	}

	/**
	 * 按最大宽度自动换行绘制文本，行高固定为 20，返回最后一行之下的 y 坐标。
	 */
	private static int drawWrappedText(String text, Graphics g, int x, int yStart, int maxWidth, int anchor, int color) {
		String remainingText = text;
		int currentY = yStart;
		
		g.setColor(color);
		
		while (true) {
			// 获取当前字体
			Font font = g.getFont();
			int charWidth = 0;
			int breakIndex = 0;
			
			// 分析单行文本宽度
			for (int i = 0; i < remainingText.length(); i++) {
				char c = remainingText.charAt(i);
				if (c == '\n') {
					breakIndex = i + 1; // 包含换行符
					break;              // 遇到换行符立即停止
				}
				charWidth += font.charWidth(c);
				if (charWidth > maxWidth) {
					// The line breaks before the overflowing character: with maxWidth 30 and 12 px
					// characters, width reaches 36 at the third, so two are drawn.
					breakIndex = i; // 这一行放不下了，在这里断开
					break;
				}
			}
			
			// 如果既没超宽，也没换行符（说明文本结束了）
			if (breakIndex == 0) {
				// Also reached when the first character alone is wider than maxWidth, which draws
				// the rest on one line; empty text still draws one line and returns yStart + 20.
				g.drawString(remainingText, x, currentY, anchor);
				currentY += 20;
				break; // 绘制完毕，跳出循环
			}
			
			// 1. 绘制出当前测算出宽度的这部分文字
				// 如果遇到了\n，绘制时把它刨除，避免画出不可见字符
				String lineToDraw = "";
				if (remainingText.charAt(breakIndex - 1) == '\n') {
					lineToDraw = remainingText.substring(0, breakIndex - 1);
				} else {
					lineToDraw = remainingText.substring(0, breakIndex);
				}
			g.drawString(lineToDraw, x, currentY, anchor);
			
			// 2. 截去已经绘制的部分，保留剩余文字
			remainingText = remainingText.substring(breakIndex, remainingText.length());
			
			// 3. y 坐标移到下一行，继续下一轮循环
			currentY += 20;
		}
		
		return currentY;
	}

	/**
	 * index must be within 1360..1409 and loadMenuStrings must have run.
	 */
	private static int drawMenuText(int index, Graphics g, int x, int y, int maxWidth, int anchor, int color) {
		// 直接复用通用方法
		return drawWrappedText(menuStrings[index - 1360], g, x, y, maxWidth, anchor, color);
	}

	/**
	 * 17 is Graphics.TOP | Graphics.HCENTER; the anchor argument is not used.
	 */
	private static int drawDialogText(int index, Graphics g, int x, int y, int maxWidth, int anchor, int color) {
		// 直接复用通用方法，锚点固定为 17
		return drawWrappedText(dialogStrings[index - 1410], g, x, y, maxWidth, 17, color);
	}

	/**
	 * 释放上一关的数据，并重置输入、实体和场景状态。
	 */
	private static void resetLevel(boolean reset) {
		offsets = null;
		tileFlags = null;
		groupIds = null;
		groupSizes = null;
		groupShortTable = null;
		tileData2 = null;
		lives = -1;
		selectedIndex = -1;
		pendingAction = -1;
		sceneChanged = false;
		Frame.ALT = null;
		Frame.MAIN = null;
		resetKeyState();
		clearKeyMasks();
		resetSprites();
		pendingCount = 0;
		lives = -1;
		selectedIndex = -1;
		pendingAction = -1;
		currentScene = null;
		sceneChanged = false;
		resetScroll();
		// playerStats must already hold at least 4 entries.
		playerStats[0] = 0;
		playerStats[1] = 0;
		playerStats[2] = 0;
		playerStats[3] = 0;
		if (Frame.spriteList != null) {
			Frame.spriteList.removeAllElements();
		}

		Frame.spriteList = null;
		if (Frame.effectList != null) {
			Frame.effectList.removeAllElements();
		}

		Frame.effectList = null;
		System.gc();
		tileData = null;
		System.gc();
	}
}
