import javax.microedition.lcdui.Canvas;

public final class GameCanvas
	extends Canvas
	implements Runnable
{

	private static int[] ROW_OFFSETS_A = { 0, 3 };
	private static int[] ROW_OFFSETS_B = {0, 2, 4, 6,  8,  10, 24, 32, 34, 36, 38, 40};
	private static String statusText;
	private static int frameCounter;
	private static boolean running;
	private static boolean ready;
	private static byte menuIndex;
	private static short[] shortBuffer;
	private static byte[] byteBuffer;
	private static long timestamp;
	private static short dataOffset;
	private static short dataLength;
	private static boolean loaded;
	private static byte cursorIndex;
	private static byte cursorCount;
	private static byte[][] byteTables;
	private static int[] intTable;
	private static boolean initialized = false;
	private static byte stepIndex = 0;
	public static long elapsedTime;
	public static int screenWidth;
	public static int screenHeight;
	static int viewLeft;
	static int viewTop;
	static int viewRight;
	static int viewBottom;
	static int viewStep;
	public static int gameState;
	static boolean stateChanged;
	static int stageIndex;
	static int subState;
	static long lastTickTime;
	private static boolean levelLoaded;
	static boolean[] activeFlags;
	static int activeCount;
	static Unit[] activeObjects;
	static int cursorY;
	static Unit[] pickups;
	static int coinCount2;
	static Unit[] coins;
	static int enemyCount;
	static Unit[] enemies;
	static int doorCount;
	static Unit[] doors;
	static int enemyTotal;
	static Unit[] enemies2;
	static int bulletTotal;
	static Unit[] bullets;
	static int platformCount;
	static Unit[] platforms;
	static int heightStat;
	static Unit[] sceneTableI;
	static int conveyorCount;
	static Unit[] conveyors;
	static int exitCount;
	static Unit[] exits;
	private static int regionCount;
	private static int[] regionIndices;
	private static int regionMaxX;
	private static int regionMaxY;
	static Unit player;
	static int cameraX;
	static int cameraY;
	static int cameraMaxX;
	static int cameraMaxY;
	static SpriteSet[] sprites;
	static byte[] levelData;
	private static short frameDelay;
	static int gameMode;
	static int countdown;
	private static int[] sceneParams;

	/**
	 * Removes obj from activeObjects by shifting later entries down, keeping order and nulling the
	 * freed last slot, then also removes it from the per-type lists it belongs to; returns false
	 * and changes nothing when obj is not active.
	 */
	static boolean removeObject(Unit obj) {
		for (int i = 0; i < activeCount; i++) {
			if (activeObjects[i] == obj) {
				// The outer index i is reused by the inner loops; this is only correct because
				// every path after a match ends in return true.
				for (i = i + 1; i < activeCount; i++) {
					activeObjects[i - 1] = activeObjects[i];
				}
				activeCount--;
				activeObjects[activeCount] = null;
				// Types 50 and 250..252 may be the current object, be followed by a type-116 unit
				// or sit in pickups, so all three references are cleared.
				if (obj.typeCode == 50 || obj.typeCode == 250 || obj.typeCode == 251 || obj.typeCode == 252) {
					Unit posBoost = obj;
					if (Unit.currentObj != null && Unit.currentObj == posBoost) {
						Unit.currentObj = null;
					}
					for (i = 0; i < enemyTotal; i++) {
						if (enemies2[i].typeCode == 116 && posBoost == enemies2[i].follower) {
							enemies2[i].follower = null;
						}
					}
					for (i = 0; i < cursorY; i++) {
						if (pickups[i] == posBoost) {
							for (i = i + 1; i < cursorY; i++) {
								pickups[i - 1] = pickups[i];
							}
							cursorY--;
							pickups[cursorY] = null;
							break;
						}
					}
				}
				if (obj.typeCode == 60) {
					Unit posBoost = obj;
					for (i = 0; i < coinCount2; i++) {
						if (coins[i] == posBoost) {
							for (i = i + 1; i < coinCount2; i++) {
								coins[i - 1] = coins[i];
							}
							coinCount2--;
							coins[coinCount2] = null;
							break;
						}
					}
				}
				if (obj.typeCode >= 98 && obj.typeCode <= 120) {
					Unit posBoost = obj;
					for (i = 0; i < enemyTotal; i++) {
						if (enemies2[i] == posBoost) {
							for (i = i + 1; i < enemyTotal; i++) {
								enemies2[i - 1] = enemies2[i];
							}
							enemyTotal--;
							enemies2[enemyTotal] = null;
							break;
						}
					}
				}
				if (obj.typeCode == 125) {
					// Type 125 is given its final value before it leaves the lists; the trail is
					// painted unless gameState is 101.
					obj.setValue(15 + obj.stats[2]);
					if (gameState != 101) {
						if (obj.stats[2] == 8) {
							obj.paintTrailLength(0, (byte) 7);
							obj.paintTrailLength(9, (byte) 0);
						} else {
							obj.paintTrailLength(0, (byte) 0);
						}
					}
				}
				if (obj.typeCode == 11 || obj.typeCode == 31) {
					Unit posBoost = obj;
					for (i = 0; i < enemyTotal; i++) {
						if (posBoost.typeCode == 31 && enemies2[i].typeCode == 116 && posBoost == enemies2[i].follower) {
							enemies2[i].follower = null;
						}
					}
					for (i = 0; i < enemyCount; i++) {
						if (enemies[i] == posBoost) {
							for (i = i + 1; i < enemyCount; i++) {
								enemies[i - 1] = enemies[i];
							}
							enemyCount--;
							enemies[enemyCount] = null;
							break;
						}
					}
				}
				if (obj.typeCode == 12) {
					Unit posBoost = obj;
					for (i = 0; i < doorCount; i++) {
						if (doors[i] == posBoost) {
							for (i = i + 1; i < doorCount; i++) {
								doors[i - 1] = doors[i];
							}
							doorCount--;
							doors[doorCount] = null;
							break;
						}
					}
				}
				if (obj.typeCode == 123) {
					// removeFromList works on a copy of the count, so the caller decrements its
					// own counter; here it does so even when obj was not found.
					removeFromList(obj, bullets, bulletTotal);
					bulletTotal--;
				}
				if (obj.typeCode == 122) {
					removeFromList(obj, platforms, platformCount);
					platformCount--;
				}
				if (obj.typeCode == 125) {
					// only some of these objects were put into the list when loaded
					if (removeFromList(obj, sceneTableI, heightStat)) {
						heightStat--;
					}
				}
				if (obj.typeCode == 126) {
					removeFromList(obj, conveyors, conveyorCount);
					conveyorCount--;
				}
				if (obj.typeCode == 121) {
					removeFromList(obj, exits, exitCount);
					exitCount--;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Shifts later entries down to keep order and nulls the old last slot; returns whether obj was
	 * found. The count argument is a copy, so the caller's counter is never changed here.
	 */
	private static boolean removeFromList(Unit obj, Unit[] list, int count) {
		for (int i = 0; i < count; i++) {
			if (list[i] == obj) {
				for (i = i + 1; i < count; i++) {
					list[i - 1] = list[i];
				}
				count--;
				list[count] = null;
				return true;
			}
		}
		return false;
	}

	// Reads the object table of levelData. Without spawnObjects only the used
	// sprite layers are marked and loaded; with it the objects are created.
	// Tile positions are shifted into fixed point by << 10.
	private static void loadLevel(boolean spawnObjects) {
		// Record layout read below, after the object count at byte 6: type byte, x and y as
		// little-endian shorts (y stored 4 higher), then for types outside 98..120 four more bytes
		// (subtype, layer, an unused byte, sprite index) before the type-specific fields.
		short objType, WINDOWS_List_Ptr, WINDOWS_PART;

		int pos1 = 2;
		pos1 += 4;
		short oc = readUnsignedByte(levelData, 6);
		pos1 += 1;
		Unit obj = null;

		Unit.lastCell = 0;

		if (!spawnObjects) {
			for (int i = 0; i < 48; i++) {
				activeFlags[i] = false;
			}
		}
		// In both modes every case must advance pos1 by exactly the same number of bytes, so
		// fields are read before the spawnObjects check; a case that skips a read desynchronises
		// every later record and Unit.loadLevels.
		for (int oidx = 0; oidx < oc; oidx++) {
			objType = readUnsignedByte(levelData, pos1++);
			WINDOWS_List_Ptr = readShortLE(levelData, pos1);
			pos1 += 2;
			WINDOWS_PART = (short) (readShortLE(levelData, pos1) - 4);

			pos1 += 2;
			short subtype, layer, sprIx = 0;
			if (objType >= 98 && objType <= 120) {
				subtype = 0;
				layer = -1;
			} else {
				subtype = readUnsignedByte(levelData, pos1);
				pos1++;
				layer = readUnsignedByte(levelData, pos1);
				pos1++;
				pos1++;

				sprIx = readUnsignedByte(levelData, pos1);
				pos1++;

				// Layer must be below 48, the size of the range cleared above and scanned at the
				// end; types 98..120 carry no layer and mark nothing.
				activeFlags[layer] = true;
			}
			switch (objType) {
				case 0:
					if (!spawnObjects) {
						// Matches the two bytes read when spawning: the flag byte and the initial
						// state.
						pos1 += 2;
						break;
					}
					// Tile coordinates become fixed point with 10 fractional bits, e.g. x 5 gives
					// 5 << 10 = 5120.
					Unit.player = player = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					if (gameMode != 2) {
						player.findBorderY();
					}
					// Places the player at three quarters of the screen width and mid-height of
					// the area above the bottom 20 pixels; with width 240 that is 180 << 10 left
					// of the player.
					cameraX = player.posX - ((3 * screenWidth / 4) << 10);
					cameraY = player.posY - (((screenHeight - 20) / 2) << 10);
					if (cameraX < 0) {
						cameraX = 0;
					}
					if (cameraX > cameraMaxX) {
						cameraX = cameraMaxX;
					}
					if (cameraY < 0) {
						cameraY = 0;
					}
					if (cameraY > cameraMaxY) {
						cameraY = cameraMaxY;
					}
					// Drops the fractional bits so the camera starts on a whole pixel (1024
					// units).
					cameraY &= ~0x3ff;
					addActor(player);
					if (levelData[pos1++] == 1) {
						player.flags |= 1;
					}

					Unit.action = 0;
					player.setState(readUnsignedByte(levelData, pos1++));

					Unit.grabbedSprite = null;
					break;

				case 12:
				case 128:
				case 201:
					if (!spawnObjects) break;

					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.setValue(subtype);
					addActor(obj);
					break;

				case 25:
					short catState3 = readUnsignedByte(levelData, pos1);
					pos1++;
					if (!spawnObjects) {
						break;
					}
					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.findBorderY();
					obj.stats[6] = catState3;
					addActor(obj);
					break;

				case 31:
					short catMode1 = readUnsignedByte(levelData, pos1);
					pos1++;
					short catCat1 = readUnsignedByte(levelData, pos1);
					pos1++;
					short catBandas1 = readUnsignedByte(levelData, pos1);
					pos1++;
					if (!spawnObjects) {
						break;
					}
					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.stats[3] = catCat1;
					obj.stats[6] = catBandas1;
					if (catCat1 == 3) {
						Unit.kindIndex++;
					}
					obj.stats[5] = catMode1;
					obj.findBorderY();
					obj.setValue(subtype + catMode1);
					addActor(obj);
					break;

				case 50:
					short catMode = readUnsignedByte(levelData, pos1);
					pos1++;
					// catMode indexes Unit.thresholds below, so values above 5 are clamped to 5.
					if (catMode > 5) {
						catMode = 5;
					}
					short catAction = readUnsignedByte(levelData, pos1);
					pos1++;
					short catCat = readUnsignedByte(levelData, pos1);
					pos1++;
					short catBandas = readUnsignedByte(levelData, pos1);
					pos1++;
					short catBoss = readUnsignedByte(levelData, pos1);
					pos1++;
					short catSkin = readShortLE(levelData, pos1);
					pos1 += 2;
					short catLevel = readShortLE(levelData, pos1);
					pos1 += 2;
					byte entry = (byte) readUnsignedByte(levelData, pos1);
					pos1++;

					if (!spawnObjects) {
						break;
					}
					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.stats[1] = catMode;
					obj.findBorderY();
					obj.facing = (byte) (entry + 1);
					obj.setState2(1);
					obj.stats[5] = obj.posX;
					// catAction counts 8-pixel steps, e.g. 3 gives posX + 24 << 10 = posX + 24576.
					obj.stats[6] = obj.posX + (catAction << 3 << 10);
					obj.stats[7] = catCat * 6;
					obj.stats[8] = catBandas * 6;
					obj.stats[9] = obj.posY;
					obj.stats[11] = catBoss;
					obj.stats[12] = catSkin;
					obj.stats[17] = catLevel;
					obj.extendRange();
					obj.stats[2] = Unit.thresholds[catMode];
					// Only the first type-50 object with mode 5 becomes the focus unit.
					if (Unit.focusUnit == null && catMode == 5) {
						Unit.focusUnit = obj;
					}
					obj.stats[16] = obj.stats[2];
					addActor(obj);
					break;

				case 51:
					byte macacoFacing = (byte) readUnsignedByte(levelData, pos1);
					pos1++;
					if (!spawnObjects) break;

					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.setValue(subtype);
					obj.facing = (byte) (macacoFacing + 1);
					addActor(obj);
					break;

				case 99:
				case 100:
				case 102:
				case 106:
				case 108:
				case 109:
				case 111:
				case 115:
				case 116:
				case 118:
				case 119:
				case 120:
					if (spawnObjects) {
						short extentX = readUnsignedByte(levelData, pos1);
						pos1++;
						short extentY = readUnsignedByte(levelData, pos1);
						pos1++;
						if (objType == 111) {
							Unit.lastCell++;
							// This break leaves the outer switch, so type 111 creates no object
							// and only counts a cell.
							break;
						}
						obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, -1, sprIx);
						obj.stats[1] = extentX;
						obj.stats[2] = extentY;
						switch (objType) {
							case 99:
								regionIndices[regionCount] = oidx;
								regionCount++;
								if (regionMaxX < (WINDOWS_List_Ptr + extentX) << 10) {
									regionMaxX = (WINDOWS_List_Ptr + extentX) << 10;
								}
								if (regionMaxY < (WINDOWS_PART + extentY) << 10) {
									regionMaxY = (WINDOWS_PART + extentY) << 10;
								}
								break;
							case 102:
								obj.stats[3] = readUnsignedByte(levelData, pos1++);
								break;
							case 106:
								obj.stats[3] = readUnsignedByte(levelData, pos1++);
								break;
							case 109:
								// Type 109 reads its parameter as a signed byte, unlike its
								// neighbours.
								obj.stats[3] = levelData[pos1++];
								break;
							case 115:
								obj.stats[3] = readUnsignedByte(levelData, pos1++);
								break;
							case 116:
								obj.stats[3] = readShortLE(levelData, pos1);
								pos1 += 2;
								obj.stats[4] = readUnsignedByte(levelData, pos1++);
								obj.stats[5] = readShortLE(levelData, pos1);
								pos1 += 2;
								obj.stats[6] = readShortLE(levelData, pos1);
								pos1 += 2;
								obj.stats[7] = readShortLE(levelData, pos1);
								pos1 += 2;
								obj.stats[13] = readUnsignedByte(levelData, pos1++);
								obj.stats[8] = readUnsignedByte(levelData, pos1++);
								obj.stats[9] = readUnsignedByte(levelData, pos1++);
								obj.stats[10] = readUnsignedByte(levelData, pos1++);
								obj.stats[12] = readUnsignedByte(levelData, pos1++);
								obj.stats[11] = readUnsignedByte(levelData, pos1++);
								obj.stats[14] = readUnsignedByte(levelData, pos1++);
								obj.stats[15] = readUnsignedByte(levelData, pos1++);
								obj.stats[16] = readUnsignedByte(levelData, pos1++);
								obj.stats[13] *= 6;
								obj.stats[15] *= 6;
								break;
							case 120:
								obj.stats[4] = readUnsignedByte(levelData, pos1++);
								break;
							default:
								break;
						}
						addActor(obj);
						break;
					}
					// skip the parameters of the object without creating it
					pos1 += 2;
					switch (objType) {
						case 102:
						case 106:
						case 109:
						case 115:
						case 120:
							pos1++;
							break;
						case 116:
							// Type 116 has 18 more bytes: four shorts (8 bytes) and ten single
							// bytes.
							pos1 += 18;
							break;
						default:
							break;
					}
					break;

				case 117:
					short moveMode = readUnsignedByte(levelData, pos1++);
					short moveSpeed = readUnsignedByte(levelData, pos1++);
					short moveRange = readUnsignedByte(levelData, pos1++);
					short moveDelay = readShortLE(levelData, pos1);
					pos1 += 2;
					short moveMinX = readShortLE(levelData, pos1);
					pos1 += 2;
					short moveMaxX = readShortLE(levelData, pos1);
					pos1 += 2;
					short movePeriod = readShortLE(levelData, pos1);
					pos1 += 2;
					short moveFlags = readUnsignedByte(levelData, pos1++);
					if (!spawnObjects) break;

					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, -1, sprIx);
					obj.stats[1] = moveMode;
					obj.stats[2] = moveSpeed;
					obj.stats[3] = moveRange;
					obj.stats[7] = moveDelay;
					obj.stats[4] = moveMinX;
					obj.stats[5] = moveMaxX;
					obj.stats[6] = movePeriod;
					obj.stats[8] = moveFlags;
					obj.setMotionState(0);
					addActor(obj);
					break;

				case 121:
					short exitBase = readUnsignedByte(levelData, pos1++);
					short exitStep = readUnsignedByte(levelData, pos1++);
					short exitKind = readUnsignedByte(levelData, pos1++);
					short exitTarget = readShortLE(levelData, pos1);
					pos1 += 2;
					short exitMode = readUnsignedByte(levelData, pos1++);
					if (!spawnObjects) {
						break;
					}
					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.stats[1] = exitBase;
					obj.stats[3] = exitStep;
					obj.stats[4] = exitKind;
					obj.stats[6] = exitTarget;
					obj.stats[2] = exitMode;
					obj.stats[12] = 0;
					// For example base 2 and step 3 give 2 + 18 = 20; stats[10] is 1 only when
					// this sum is 0.
					obj.stats[7] = exitBase + (exitStep * 6);
					obj.stats[10] = (obj.stats[7] == 0) ? 1:0;
					obj.applyAnimState(0);
					exits[exitCount++] = obj;
					addActor(obj);
					break;

				case 122:
					short platType = readUnsignedByte(levelData, pos1++);
					short platTrigger = readShortLE(levelData, pos1);
					pos1 += 2;
					short platState = readUnsignedByte(levelData, pos1++);
					short platBehavior = readUnsignedByte(levelData, pos1++);
					if (!spawnObjects) break;
					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.snapXLeft();
					obj.snapYDown();
					obj.stats[1] = platState;
					obj.stats[2] = platTrigger;
					obj.stats[3] = platType;
					obj.stats[4] = platBehavior;
					obj.stats[7] = subtype;
					// Raises the platform by 4096 units, i.e. 4 pixels.
					obj.posY -= 4096;
					// A state of 1 becomes 2, larger states are multiplied by 6, and 0 stores -500
					// in stats[9].
					if (platState > 0) {
						if (obj.stats[1] == 1) {
							obj.stats[1] = 2;
							obj.stats[9] = 2;
						} else {
							obj.stats[9] = platState * 6;
							obj.stats[1] = platState * 6;
						}
					} else {
						obj.stats[9] = -500;
					}
					if (platBehavior == 1) {
						obj.enterState(1);
					} else {
						obj.enterState(2);
					}
					addActor(obj);
					platforms[platformCount++] = obj;
					break;

				case 123:
					short w = readUnsignedByte(levelData, pos1++);
					short wl = readShortLE(levelData, pos1);
					pos1 += 2;
					short w2 = readUnsignedByte(levelData, pos1++);
					short w3 = readUnsignedByte(levelData, pos1++);
					if (!spawnObjects) break;

					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.stats[5] = w == 0 ? 0 : 1;
					obj.stats[7] = 1;
					obj.stats[1] = wl;
					obj.stats[3] = w2;
					obj.stats[4] = w3;
					if (obj.stats[5] == 1) {
						obj.startAction(1);
					} else {
						obj.startAction(2);
					}
					addActor(obj);
					bullets[bulletTotal++] = obj;
					break;

				case 125:
					short trapListed = readUnsignedByte(levelData, pos1++);

					short trapBehavior = readUnsignedByte(levelData, pos1++);
					short trapTrigger = readUnsignedByte(levelData, pos1++);
					short trapCooldown = readUnsignedByte(levelData, pos1++);

					if (!spawnObjects) break;

					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.stats[3] = trapListed;
					obj.stats[1] = trapTrigger;

					obj.stats[2] = trapBehavior;
					obj.stats[4] = trapCooldown;

					if (obj.stats[2] == 8) {
						// Snaps left when x falls in 0..4 of its 8-cell group and right for 5..7.
						if ( WINDOWS_List_Ptr % 8 <= 4) {
							obj.snapXLeft();
						} else if (WINDOWS_List_Ptr % 8 > 4) {
							obj.snapXRight();
						}
					}

					if (trapTrigger > 0) {
						obj.stats[5] = trapTrigger * 6;
					} else {
						obj.stats[5] = -500;
					}
					obj.setStateLoop(1);
					addActor(obj);

					// Only objects flagged here enter sceneTableI, which is why removeObject
					// decrements heightStat only on a successful removal.
					if (trapListed == 1) {
						sceneTableI[heightStat++] = obj;
					}
					break;

				case 126:
					short beltSpeed = readUnsignedByte(levelData, pos1++);
					short beltWidth = readUnsignedByte(levelData, pos1++);
					short beltAnim = readUnsignedByte(levelData, pos1++);
					if (!spawnObjects) {
						break;
					}
					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.findBorderY();
					obj.snapXLeft();
					obj.stats[1] = beltSpeed;
					obj.stats[2] = beltWidth;
					obj.stats[3] = beltAnim;
					obj.updateVisibility(0);
					addActor(obj);
					conveyors[conveyorCount++] = obj;
					break;

				case 203:
					if (!spawnObjects) {
						pos1++;
						pos1++;
						break;
					}
					pos1 += 2;
					gameMode = 1;
					// 15 * 60 = 900.
					countdown = 15 * 60;
					break;

				case 250:
					short boostTrigger = readUnsignedByte(levelData, pos1++);
					byte boostEffect = (byte) readUnsignedByte(levelData, pos1++);
					short boostStrength = readUnsignedByte(levelData, pos1++);
					if (!spawnObjects) break;
					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.stats[1] = boostTrigger;
					obj.stats[2] = WINDOWS_PART << 10;
					// The trigger counts 8-unit steps: x 10 with trigger 2 gives (10 + 16) << 10 =
					// 26624.
					obj.stats[3] = (WINDOWS_List_Ptr + (boostTrigger << 3)) << 10;
					obj.stats[4] = WINDOWS_List_Ptr << 10;
					obj.stats[8] = boostStrength;
					obj.facing = (byte) (boostEffect + 1);
					obj.setCharged(1);
					addActor(obj);
					break;

				case 252:
					short composite = readUnsignedByte(levelData, pos1++);
					short arrowSpeed = readUnsignedByte(levelData, pos1++);
					short effect = readUnsignedByte(levelData, pos1++);
					if (!spawnObjects) break;
					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.stats[2] = composite;
					obj.stats[3] = (WINDOWS_List_Ptr + (composite << 3)) << 10;
					obj.stats[4] = WINDOWS_List_Ptr << 10;
					obj.stats[5] = arrowSpeed;
					obj.stats[6] = effect;
					obj.setLinked(0);
					addActor(obj);
					break;

				case 253:
					if (!spawnObjects) break;
					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.setValue(subtype);
					obj.stats[2] = 1;
					obj.setStatus(0);
					addActor(obj);
					break;

				default:
					if (!spawnObjects) {
						break;
					}
					obj = new Unit(objType, WINDOWS_List_Ptr << 10, WINDOWS_PART << 10, layer, sprIx);
					obj.setValue(subtype);
					markSpriteTiles(obj);
					addActor(obj);
					break;
			}
		}
		// Receives the offset just past the object table, so it depends on every case above
		// consuming its exact record length.
		Unit.loadLevels(spawnObjects, pos1);

		// Without spawning, layers 3, 27, 36 and 43 (and 44 when frameDelay is 1) are always
		// forced on, then every flagged layer without a loaded sprite is loaded.
		if (!spawnObjects) {
			if (frameDelay == 1) {
				activeFlags[44] = true;
			}
			activeFlags[3] = true;

			activeFlags[27] = true;
			activeFlags[36] = true;
			activeFlags[43] = true;
			showText("s", 40, ROW_OFFSETS_B);
			for (int i = 0; i < 48; i++) {
				if (activeFlags[i] && sprites[i] == null) {
					loadSprite(sceneParams[i], i, true, false, 0);
				}
			}
			refreshScreen();
		}
	}

}
