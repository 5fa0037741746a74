/*
 * Runs the game's screen flow on one GameCanvas: run loops over frames, and renderFrame dispatches
 * on mode to the title fade, intro, menus, help pages, shop, level select, stats page or a play
 * frame, then flushes the screen. Key events change mode, move cursors and set static held-key
 * flags that keyReleased clears. A shared fade, started by startFade and stepped by updateFade
 * over a tiled 32x32 image, links most page changes, and the main menu and level select accept
 * keys only when fadePhase is 2. Progress lives in a record store as three 3-byte slot summaries
 * plus up to three 65-byte state records. Play frames scroll a byte tile map, build objects and
 * pickups from its marker codes, and run dropped items, rain and effects, many of them sharing the
 * scratch fields loopI, loopJ and tmp.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

public final class HaloCanvas extends GameCanvas implements Runnable {

	public int red;
	public int green;
	public int blue;
	public Effects[] effectSlots;
	public Effects currentParticle;
	public NodePool particlePool;
	public byte particleCount;
	public int rightX;
	public int bottomY;
	public Graphics bufferGraphics;
	public Image tileImage;
	public Image tileSetA;
	public Image tileSetB;
	public Image menuImage;
	public Image borderImage;
	public Image itemSheet;
	public Image hazardImage;
	public int hudX;
	public int hudY;
	public int bgCols;
	public int bgRows;
	public int bgColsWide;
	public int titleX;
	public int titleY;
	public int menuX;
	public int menuY;
	public int menuBottomY;
	public byte slideStep = 3;
	public byte slideTick;
	public byte holdTimer;
	public boolean slideDone;
	public boolean upperDone;
	public int tilesWide;
	public int tilesHigh;
	public int[] pixelBuffer;
	public int itemStep;
	public int cursorX;
	public int cursorY;
	public int menuBaseY;
	public int menuRow;
	public boolean introDone;
	private RecordStore recordStore = null;
	/**
	 * Indexes 0 to 2 hold what summary records 1 to 3 say. loadProgress fills them at startup, and
	 * saveProgress updates the saved slot after writing.
	 */
	public boolean[] slotSaved = new boolean[4];
	public byte[] slotCompletion = new byte[4];
	public byte[] slotLevel = new byte[4];
	public boolean soundOn;
	public boolean dirty;
	/**
	 * levelCleared is indexed by level number minus 1. shopOwned and bonusUnlocked are indexed by
	 * shop item 0 to 7, and bonusOwned by 0 to 3.
	 */
	public boolean[] levelCleared = new boolean[9];
	public boolean[] shopOwned = new boolean[8];
	public boolean[] bonusUnlocked = new boolean[8];
	public boolean[] bonusOwned = new boolean[4];
	public ByteArrayOutputStream byteOut;
	public DataOutputStream dataOut;
	public byte[] savedBytes;
	public boolean saveRequested;
	public ByteArrayInputStream byteIn;
	public DataInputStream dataIn;
	public byte[] readBuffer;
	public String completionText;
	public Image hudImage;
	public boolean savedShown;
	public String scoreText;
	public String coinsStatText;
	public String killsText;
	public String bonusesText;
	public int sceneRows;
	public int sceneCols;
	public int sceneX;
	public int sceneY;
	public int rightEdgeX;
	public int bottomEdgeY;
	public int topOffset;
	public int labelPosX;
	public int labelPosY;
	public int valueX;
	public int valueY;
	public int scrollY;
	public byte scrollCounter;
	public byte scrollTick;
	public int priceX;
	public int cursorItemX;
	public int cursorItemY;
	public Image titleImage;
	public int cursorItemX2;
	public int cursorItemY2;
	public Image shopImage;
	public int bgTilesX;
	public int bgTilesY;
	public boolean titleLocked;
	public boolean menuPending;
	public int labelY = 25;
	public int shownCoins;
	public String coinText = "0";
	public String coinTotalText;
	public byte levelIndex;
	public int tileColStart;
	public int tileRowStart;
	public int tileCol;
	public int rowBase;
	public BaseSprite currentObject;
	public int scrollPos;
	public byte lastState;
	public int tileRowY;
	/**
	 * loopI, loopJ and tmp are shared scratch fields. isPickupOnScreen, isParticleVisible and
	 * addPickup read them, so a method looping on one of them must not call another method that
	 * loops on the same field.
	 */
	public int tmp;
	public int loopI;
	public int loopJ;
	public Image groundImage;
	public Image hillsImage;
	public Image cloudsImage;
	public boolean fadeBegun;
	public boolean fadeReady;
	public boolean restartPending;
	public int bgX2;
	public int bgX;
	public int bgTop;
	public int bgTileW;
	public int bgLimit;
	public byte bgMode;
	/**
	 * Three ints per entry: red, green and blue. buildPalette fills entries 1 to 100, and
	 * drawBackground reads from entry 99 downward.
	 */
	public static int[] paletteTable;
	public int spawnedCount;
	public int tempRoll;
	public boolean onGround;
	public Effects pooledEffect;
	public byte pickupSlots;
	public boolean fadeHalted;
	/**
	 * 0 while a fade ramps and 1 once it has reached 0 or 255; 2 is set when a fade is finished,
	 * or reached by updateFade after a second ramp. It starts at 2 so the menus take keys before
	 * any fade has run.
	 */
	public byte fadePhase = 2;
	public byte fadeHoldTicks;
	public int fadeAlpha;
	public int fadeStep;
	public Image fadeImage;
	public byte fadeTick;
	public boolean cutscene;
	public int scrollMaxX;
	public byte cameraMode;
	public byte scrollTickB;
	public int centerX;
	public Image uiImage;
	public int barX;
	public int barY;
	public int healthBarX;
	public int healthBarY;
	public boolean hpBarPulse;
	public int labelX;
	/**
	 * The coin label slides left to this x, off the left edge of the screen, once its 30-frame
	 * show ends.
	 */
	public int labelTargetX = -60;
	public int labelTimer;
	public byte hpBarStep;
	public byte[] objType;
	public int[] objX;
	public int[] objY;
	public byte objCount;
	public int score;
	public int kills;
	public int rank;
	public int bonusesFound;
	public byte bonusTotal;
	public String rankText;
	public int paletteIndex;
	/**
	 * 30 on screens under 150 pixels high, else 50. It sizes every particle array, which the snow
	 * and the rain loops share.
	 */
	private final int particleMax;
	private int[] particleX;
	private int[] particleY;
	private int[] particleSize;
	private int[] particleSpeed;
	private int[] particleLife;
	private int[] particleDirX;
	private int[] particleVelY;
	public boolean particleVisible;
	public int menuIndex;
	public int menuPrevIndex;
	public static int softKeyLeft;
	public static int softKeyRight;
	public Effect[] sparks;
	public byte sparkCount;
	private HaloMidlet midlet;
	public Player3 hero;
	public BaseSprite[] gameObjects;
	private Graphics canvasGraphics;
	private Image backgroundImage;
	private Image bufferImage;
	private long frameStart;
	private long frameTime;
	public int exitX;
	public int exitY;
	public int exitLeft;
	public int exitFloorY;
	/**
	 * Camera offsets are added to world coordinates to give screen coordinates, so they are 0 or
	 * negative inside the map. cameraX runs from 0 at the map's left edge to minCameraX at its
	 * right edge.
	 */
	public int cameraX;
	public int cameraY;
	public static int screenWidth;
	public static int screenHeight;
	public int bgOffsetX;
	public int bgOffsetY;
	public int bgStepX;
	private int cameraTargetY;
	private int fadeCounter;
	private int healthPercent;
	public int mapWidth;
	public int mapHeight;
	private int mapPixelW;
	private int mapPixelH;
	private int minCameraX;
	private int minCameraY;
	public int viewCols;
	public int viewRows;
	public byte[] mapData;
	public boolean[] itemFrozen;
	public int[] pickupX;
	public int[] pickupY;
	public int[] pickupTick;
	public byte[] pickupType;
	public int[] itemX;
	public int[] itemY;
	public int[] frameSizes;
	public int[] frameOffsets;
	public int[] itemAge;
	public int[] itemBobTick;
	public byte[] itemDX;
	public byte[] itemDY;
	public byte[] itemKind;
	public byte[] itemBounce;
	public byte[] itemBlinkTick;
	public int pickupCount;
	public int spawnCount;
	public int itemTier;
	public int cameraSpeed;
	/**
	 * Screen mode read by renderFrame and keyPressed: 0 title, 1 intro slide, 2 main menu, 3 level
	 * select, 4 purchase page, 5 play, 6 game menu, 9 help menu, 10, 11 and 18 scrolling help
	 * pages, 13 details, 14 save page, 15 slot menu, 16 stats, 17 game over.
	 */
	public byte mode;
	public byte objectCount;
	public static boolean leftHeld;
	public static boolean rightHeld;
	public static boolean upHeld;
	public static boolean downHeld;
	public static boolean fireHeld;
	public static boolean key1Held;
	public static boolean key9Held;
	public boolean pauseRequested;
	public boolean stopRequested;
	public boolean cameraLocked;
	public boolean exitReached;
	public int coins;

	/**
	 * Sets up the canvas in a fixed order. The screen size and particleMax come first, because the
	 * particle arrays are sized from them. Then come the soft keys, help texts, six effect slots
	 * and their pool, the pickup and item slots, and the particle arrays. Next the slot summaries
	 * are read from the record store. The images load last, which also starts the title fade in
	 * mode 0.
	 */
	public HaloCanvas(HaloMidlet midlet) {

		super(false);

		paletteIndex = 99;
		coins = 0;
		this.midlet = midlet;
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		particleMax = screenHeight < 150 ? 30 : 50;
		canvasGraphics = getGraphics();
		canvasGraphics.setColor(0, 0, 0);

		detectSoftKeys();
		TileCollisionUtil.loadHelpTexts();
		TileCollisionUtil.wrapHelpTexts();
		this.effectSlots = new Effects[6];
		// renderEffects and resetEffectFlags loop up to particleCount, so it must match the number
		// of slots created here.
		this.particleCount = (byte) effectSlots.length;
		try {
			for (loopI = this.particleCount; --loopI >= 0;) {
				effectSlots[loopI] = new Effects(this);
			}
		} catch (Exception e) {
		}
		this.particlePool = new NodePool(this.effectSlots);

		// Fixed pickups from the map use 40 slots, and type -1 marks an empty slot. addPickup
		// fills the slots in map-scan order, and updatePickups empties a slot when its pickup is
		// collected.
		this.pickupType = new byte[40];
		this.pickupX = new int[40];
		this.pickupY = new int[40];
		this.pickupTick = new int[40];

		this.pickupSlots = (byte) this.pickupX.length;

		for (loopI = pickupSlots; --loopI >= 0;) {
			this.pickupType[loopI] = -1;
		}
		// Dropped item slots; kind -1 marks a free slot. spawnItems fills free slots and
		// updateItems frees them again.
		this.itemX = new int[20];
		this.itemY = new int[20];
		this.itemDX = new byte[20];
		this.itemDY = new byte[20];
		this.itemKind = new byte[20];
		this.itemBlinkTick = new byte[20];
		this.itemAge = new int[20];
		this.itemBobTick = new int[20];
		for (loopI = itemX.length; --loopI >= 0;) {
			this.itemKind[loopI] = -1;
		}
		this.itemBounce = new byte[20];
		this.itemFrozen = new boolean[20];

		// Frames in itemSheet are square and stacked vertically. Each offset is the previous
		// offset plus the previous size, for example 65 + 18 = 83. Both tables are indexed by
		// pickup type and item kind, so both must stay below 14.
		this.frameOffsets = new int[] { 0, 12, 25, 38, 51, 65, 83, 99, 115,
				131, 147, 163, 179, 195 };

		this.frameSizes = new int[] { 12, 13, 13, 13, 14, 18, 16, 16, 16, 16,
				16, 16, 16, 16 };

		this.objType = new byte[20];
		this.objX = new int[20];
		this.objY = new int[20];

		paletteTable = new int[364];

		// Both allocators run before initSnow here and before any initRain in a level, because
		// initRain writes arrays from both of them.
		this.allocSnow();
		this.initSnow();
		this.allocParticles();
		// Reads the three slot summaries, or creates them in an empty store, before the images
		// load, so the slot menu always has data when it opens.
		this.loadProgress(true);

		this.loadImages();

	}

	/**
	 * Each of the six slots draws its explosion, then gets a chance to spawn, both at
	 * camera-relative positions. The loop runs on loopI, so this must not be called from inside
	 * another loopI loop.
	 */
	public final void renderEffects() {
		for (loopI = particleCount; --loopI >= 0;) {

			currentParticle = effectSlots[loopI];
			currentParticle.renderExplosion(canvasGraphics, this.cameraX,
					this.cameraY);
			currentParticle.trySpawn(this.cameraX, this.cameraY);
		}
	}

	public final void resetEffectFlags() {
		for (loopI = particleCount; --loopI >= 0;) {
			effectSlots[loopI].explosionActive = false;
		}
	}

	/**
	 * Draws soft-key corner pieces along the bottom strip at bottomY. Variant 0 draws both
	 * corners, 1 only the left, 2 only the right, and 3 a right-side pair from rows 27 and 63 of
	 * hudImage at rightX. Transform 2 is Sprite.TRANS_MIRROR, which flips the left piece for the
	 * right corner.
	 */
	private void drawStatusIcons(int variant) {
		switch (variant) {
		case 0:
			canvasGraphics.drawRegion(hudImage, 0, 27, 32, 12, 0, -6,
					this.bottomY, 0);
			canvasGraphics.drawRegion(hudImage, 0, 27, 32, 12, 2,
					this.rightX + 6, this.bottomY, 0);
			canvasGraphics.drawRegion(hudImage, 0, 39, 19, 12, 0, -1,
					this.bottomY, 0);
			canvasGraphics.drawRegion(hudImage, 0, 51, 19, 12, 0,
					this.rightX + 6, this.bottomY, 0);
			return;
		case 1:
			canvasGraphics.drawRegion(hudImage, 0, 27, 32, 12, 0, -6,
					this.bottomY, 0);
			canvasGraphics.drawRegion(hudImage, 0, 39, 19, 12, 0, -1,
					this.bottomY, 0);
			return;
		case 2:
			canvasGraphics.drawRegion(hudImage, 0, 27, 32, 12, 2,
					this.rightX + 6, this.bottomY, 0);
			canvasGraphics.drawRegion(hudImage, 0, 51, 19, 12, 0,
					this.rightX + 6, this.bottomY, 0);
			return;
		case 3:
			canvasGraphics.drawRegion(hudImage, 0, 27, 32, 12, 2, this.rightX,
					this.bottomY, 0);
			canvasGraphics.drawRegion(hudImage, 0, 63, 32, 10, 0, this.rightX,
					bottomY, 0);
		}

	}

	/**
	 * Loads every image by resource number through ResourceLoader, most of them into static fields
	 * of the sprite classes. It then derives the screen layout from the screen size and starts the
	 * title fade. The white fill stays on screen while loading runs.
	 */
	private void loadImages() {
		canvasGraphics.setColor(255, 255, 255);
		canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
		try {
			ResourceLoader.init();
			tileSetA = ResourceLoader.load(32);
			tileSetB = ResourceLoader.load(33);
			groundImage = ResourceLoader.load(0);
			hillsImage = ResourceLoader.load(1);
			cloudsImage = ResourceLoader.load(2);
			Player.image = ResourceLoader.load(31);
			Player3.spriteSheet = ResourceLoader.load(24);
			this.hazardImage = ResourceLoader.load(34);
			Effects.colefImage = ResourceLoader.load(8);
			Effects.effectsImage = ResourceLoader.load(9);
			this.backgroundImage = ResourceLoader.load(30);
			Player2.spriteSheet = ResourceLoader.load(5);
			Creature.sprite = ResourceLoader.load(3);
			HeroSprite.sheet = ResourceLoader.load(6);
			Crawler.spriteImg = ResourceLoader.load(4);
			this.menuImage = ResourceLoader.load(27);
			this.shopImage = ResourceLoader.load(7);
			TileCollisionUtil.fontImage = ResourceLoader.load(23);
			this.itemSheet = ResourceLoader.load(26);
			Patroller.sprite = ResourceLoader.load(14);
			this.titleImage = ResourceLoader.load(25);
			Bird.image = ResourceLoader.load(17);
			this.hudImage = ResourceLoader.load(29);
			Missile.image = ResourceLoader.load(22);
			Goblin.image = ResourceLoader.load(21);
			this.uiImage = ResourceLoader.load(10);
			WalkerEnemy.img = ResourceLoader.load(16);
			Shooter.sheet = ResourceLoader.load(18);
			HomingEnemy.img = ResourceLoader.load(15);
			Flyer.sheet = ResourceLoader.load(12);
			BouncerEnemy.img = ResourceLoader.load(19);
			this.borderImage = ResourceLoader.load(28);
			ShooterEnemy.img = ResourceLoader.load(20);
			Slime.image = ResourceLoader.load(11);
			Crate.image = ResourceLoader.load(13);
			// This 32x32 image is the fade cell. Its pixels are copied into pixelBuffer, recolored
			// by fillPixelBuffer and the reset helpers, and tiled over the screen by updateFade.
			this.bufferImage = Image.createImage(32, 32);
			bufferGraphics = this.bufferImage.getGraphics();
			ResourceLoader.close();

		} catch (Exception _ex) {
		}
		this.rightX = screenWidth - 32;
		this.bottomY = screenHeight - 12;
		this.pixelBuffer = new int[1024];
		this.bufferImage.getRGB(this.pixelBuffer, 0, 32, 0, 0, 32, 32);
		// tilesWide and tilesHigh count 32-pixel fade cells, rounded up so that a partial cell is
		// still covered. A width of 176 gives 5 full cells plus one for the 16-pixel rest, so 6.
		this.tilesWide = screenWidth >> 5;
		this.tilesHigh = screenHeight >> 5;
		if (this.tilesWide << 5 < screenWidth)
			this.tilesWide++;
		if (this.tilesHigh << 5 < screenHeight)
			this.tilesHigh++;
		// The same round-up is done for 128-pixel steps and, below, for 64-pixel and 32-pixel
		// steps. bgCols and bgRows tile the intro's 64x64 backdrop in updateIntroSlide.
		this.bgTilesX = screenWidth >> 7;
		if ((screenWidth & 0x7F) > 0)
			this.bgTilesX++;
		this.bgTilesY = screenHeight >> 7;
		if ((screenHeight & 0x7F) > 0)
			this.bgTilesY++;
		// Additive operators bind tighter than shifts, so this is (screenWidth - 84) / 2, which
		// centers the 84x31 logo drawn in updateTitleFade. The lines below center the 128x115
		// title art and the 105-wide title halves the same way.
		this.hudX = screenWidth - 84 >> 1;
		this.hudY = screenHeight - 31 >> 1;
		this.bgCols = screenWidth >> 6;
		if ((screenWidth & 0x3F) > 0)
			this.bgCols++;
		this.bgRows = screenHeight >> 6;
		if ((screenHeight & 0x3F) > 0)
			this.bgRows++;
		this.bgColsWide = screenWidth - 96 >> 5;
		if ((screenWidth - 96 & 0x1F) > 0)
			this.bgColsWide++;
		this.titleX = screenWidth - 128 >> 1;
		this.titleY = (screenHeight - 115 >> 1) + 8;
		this.menuX = screenWidth - 100 >> 1;
		// The title halves start off screen, the top half above and the bottom half below, and
		// updateIntroSlide moves them together.
		this.menuY = -42;
		this.menuBottomY = screenHeight + 20;
		// menuBaseY centers the menu art in one of three height bands. Only screens 170 or more
		// high set topOffset, which keeps 59 pixels at the top for the title. For example, a
		// 208-high screen and a 90-high menu give ((208 - 59 - 16 - 90) >> 1) + 59 = 80.
		if (screenHeight >= 170) {
			topOffset = 59;
			this.menuBaseY = (screenHeight - topOffset - 16 - this.menuImage.getHeight() >> 1) + topOffset;
		} else if (screenHeight <= 150)
			this.menuBaseY = screenHeight - this.menuImage.getHeight() >> 1;
		else
			this.menuBaseY = screenHeight - 12 - this.menuImage.getHeight() >> 1;
		this.labelX = 10;
		this.hpBarPulse = true;
		this.labelTimer = 0;
		// The title starts with the fade at alpha 255, and updateTitleFade steps it down.
		startFade(0, 255);
		mode = 0;

	}

	/**
	 * Sets the fade color: fills the 32x32 image with it and copies its pixels into pixelBuffer.
	 * updateFade then applies alpha to these pixels on each ramp frame. Callers use it before a
	 * fade that starts at alpha 0.
	 */
	public final void fillPixelBuffer(int r, int g, int bl) {
		this.bufferGraphics.setColor(r, g, bl);
		this.bufferGraphics.fillRect(0, 0, 32, 32);
		this.bufferImage.getRGB(this.pixelBuffer, 0, 32, 0, 0, 32, 32);
	}

	/**
	 * Starts a rising fade in black. updateTitleFade calls it after its 40-frame hold, and a key
	 * in mode 0 calls it to cut the hold short. When this ramp reaches 255, updateTitleFade moves
	 * to mode 1.
	 */
	private void resetFadeBlack() {
		this.fadeCounter = 0;
		startFade(0, 0);
		this.bufferGraphics.setColor(0, 0, 0);
		this.bufferGraphics.fillRect(0, 0, 32, 32);
		this.bufferImage.getRGB(this.pixelBuffer, 0, 32, 0, 0, 32, 32);
	}

	/**
	 * Title sequence in mode 0. The fade from 255 steps down to 0 in 13 frames (255 - 13 * 20
	 * clamps to 0), and fadeCounter then holds for 40 frames. resetFadeBlack then ramps back up,
	 * and at 255 the fade restarts from 255 and mode 1 begins with the title halves back off
	 * screen.
	 */
	private void updateTitleFade() {
		canvasGraphics.drawRegion(this.backgroundImage, 128, 64, 84, 31, 0,
				this.hudX, this.hudY, 0);
		if (fadePhase < 1)
			updateFade();
		if ((fadePhase == 1) && (fadeAlpha <= 0)
				&& (++fadeCounter == 40)) {
			this.resetFadeBlack();
			return;
		}
		if ((fadePhase == 1) && (fadeAlpha >= 255)) {
			startFade(0, 255);
			mode = 1;
			this.menuY = -42;
			this.menuBottomY = screenHeight + 20;
		}
	}

	/**
	 * Intro in mode 1, in three stages. Once fadeAlpha is 50 or less, the title halves close in
	 * until the bottom half sits 21 pixels below the top half, speeding up from 3 to 10 pixels a
	 * frame. After holdTimer passes 40, they slide up together. Once upperDone is set and the fade
	 * has finished, 40 more frames pass, then a white fade runs, and at 255 the main menu opens.
	 */
	private void updateIntroSlide() {
		if ((!slideDone) && (fadeAlpha <= 50)) {
			// Each step moves both halves, so the gap shrinks by twice slideStep. The snap below
			// catches an overshoot: a gap of 25 with step 3 becomes 19 and is reset to 21.
			if (this.menuBottomY - this.menuY > 21) {
				this.menuY += slideStep;
				this.menuBottomY -= slideStep;
				if (slideStep < 10)
					this.slideStep += 1;
			}
			if (this.menuBottomY - this.menuY < 21)
				this.menuBottomY = (this.menuY + 21);
			if (this.menuBottomY - this.menuY == 21) {
				this.slideDone = true;
				this.slideStep = 3;
			}
		} else if (++holdTimer > 40) {
			this.holdTimer = 40;
			// On screens under 150 pixels wide the halves leave through the top, ending at menuY
			// -49 or less. Wider screens park the top half at y 10, which is where drawBackdrop
			// keeps drawing both halves on tall screens.
			if (screenWidth < 150) {
				if (this.menuY > -49) {
					this.menuY -= this.slideStep;
					this.menuBottomY -= this.slideStep;
					if (((++slideTick & 1) == 0) && (slideStep < 10))
						slideStep+=1;
				} else
					upperDone = true;
			} else {
				if (this.menuY > 10) {
					this.menuY -= this.slideStep;
					this.menuBottomY -= this.slideStep;
					if (((++slideTick & 1) == 0) && (slideStep < 10))
						this.slideStep+=1;
				}
				if (this.menuY <= 10) {
					this.menuY = 10;
					this.menuBottomY = (this.menuY + 21);
					this.upperDone = true;
				}
			}
		}
		// The backdrop is redrawn every frame: 64x64 tiles from backgroundImage, then four 54x54
		// corners with transforms 0, 2, 6 and 3 (none, mirror, rotate 270, rotate 180), then the
		// title art, with the two title halves on top.
		for (loopI = this.bgRows; --loopI >= 0;) {
			for (loopJ = this.bgCols; --loopJ >= 0;) {
				canvasGraphics.drawRegion(this.backgroundImage, 128, 0, 64, 64,
						0, loopJ << 6, loopI << 6, 0);
			}
		}
		canvasGraphics.drawRegion(this.backgroundImage, 192, 0, 54, 54, 0, 0, 0,
				0);
		canvasGraphics.drawRegion(this.backgroundImage, 192, 0, 54, 54, 2,
				screenWidth - 48, 0, 0);
		canvasGraphics.drawRegion(this.backgroundImage, 192, 0, 54, 54, 6, 0,
				screenHeight - 48, 0);
		canvasGraphics.drawRegion(this.backgroundImage, 192, 0, 54, 54, 3, screenWidth
				- 48, screenHeight - 48, 0);
		canvasGraphics.drawRegion(this.backgroundImage, 0, 0, 128, 115, 0,
				this.titleX, this.titleY, 0);
		canvasGraphics.drawRegion(this.titleImage, 0, 0, 105, 40, 0, this.menuX,
				this.menuY, 0);
		canvasGraphics.drawRegion(this.titleImage, 0, 40, 105, 23, 0, this.menuX,
				this.menuBottomY, 0);
		if (fadePhase < 1) {
			updateFade();
		}
		// upperDone keeps the countdown from starting before the halves have finished moving.
		if ((fadePhase == 1) && (fadeAlpha <= 0)&&upperDone)
		{
			
			if(++fadeCounter == 40)
			{
				resetFadeWhite();
				return;
			}
		} 
		// backgroundImage is drawn only in modes 0 and 1, so it is dropped here before the menu.
		// startFade(0, 255) leaves a fade for drawMainMenu to finish.
		if ((fadePhase == 1 )&& (fadeAlpha >= 255)) {
			
			startFade(0, 255);
			this.backgroundImage = null;
			Runtime.getRuntime().gc();
			startMainMenu();
		}
	}

	/**
	 * The white counterpart of resetFadeBlack, used at the end of the intro and by a key in mode
	 * 1.
	 */
	private void resetFadeWhite() {
		this.fadeCounter = 0;
		startFade(0, 0);
		this.bufferGraphics.setColor(255, 255, 255);
		this.bufferGraphics.fillRect(0, 0, 32, 32);
		this.bufferImage.getRGB(this.pixelBuffer, 0, 32, 0, 0, 32, 32);
	}

	/**
	 * Opens mode 2. menuImage holds the menu body on its left and 18-pixel highlight rows on its
	 * right, so half its width is the body width used for centering. itemStep is a fifth of its
	 * height, one of the five rows. The back keys of level select, the help menu and the slot menu
	 * also call this, so the cursor returns to row 0 each time.
	 */
	private void startMainMenu() {
		this.mode = 2;
		this.setSceneLayout(false);

		this.menuRow = 0;

		this.cursorX = screenWidth - (this.menuImage.getWidth() >> 1) >> 1;
		this.cursorY = this.menuBaseY;
		this.itemStep = this.menuImage.getHeight() / 5;

		// Puts the title halves at rest for drawBackdrop, where updateIntroSlide parks them on
		// wide screens.
		this.menuY = 10;
		this.menuBottomY = this.menuY + 21;
	}

	/**
	 * The shared backdrop of the menu pages: a black fill, drifting white snow, the title halves
	 * on screens 170 or more high, then the 128x128 panel frame. drawFrameBorder uses sceneX and
	 * sceneY, so the page's enter method must call setSceneLayout first.
	 */
	private void drawBackdrop() {
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
		canvasGraphics.setColor(0, 0, 0);
		canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
		canvasGraphics.setColor(255, 255, 255);
		this.updateSnow();
		if (screenHeight >= 170) {
			canvasGraphics.drawRegion(this.titleImage, 0, 0, 105, 40, 0,
					this.menuX, this.menuY, 0);
			canvasGraphics.drawRegion(this.titleImage, 0, 40, 105, 23, 0,
					this.menuX, this.menuBottomY, 0);
		}
		drawFrameBorder();
	}

	/**
	 * The highlight strip for menuRow is cut from column 89 of menuImage at menuRow * 18 and drawn
	 * at cursorY, which the up and down keys move by itemStep.
	 */
	private void drawMainMenu() {
		drawBackdrop();

		canvasGraphics.drawRegion(this.menuImage, 0, 0, 89, 90, 0, this.cursorX,
				this.menuBaseY, 0);
		canvasGraphics.drawRegion(this.menuImage, 89, this.menuRow * 18, 89, 18,
				0, this.cursorX, this.cursorY, 0);
		drawStatusIcons(1);
		
			// Finishes the fade begun at the end of the intro. Setting fadePhase to 2 is what lets
			// keyPressed accept input in mode 2, and introDone keeps this from running again on
			// later visits.
			if ((!this.introDone)) {
			
				if (fadePhase < 1) {
					this.updateFade();
				} else {
					fadePhase = 2;
					introDone = true;
				}
			}
		
		
	}

	/**
	 * Clears in-memory progress (flags, shop, bonuses and coins) and the per-run state. The record
	 * store is not touched, so saved slots remain. Leaving level select with the right soft key
	 * calls this.
	 */
	private void resetGameData() {
		this.soundOn = false;
		this.dirty = false;
		loopI = this.levelCleared.length;
		while (--loopI >= 0)
			this.levelCleared[loopI] = false;
		loopI = this.shopOwned.length;
		while (--loopI >= 0)
			this.shopOwned[loopI] = false;
		loopI = this.bonusUnlocked.length;
		while (--loopI >= 0)
			this.bonusUnlocked[loopI] = false;
		loopI = this.bonusOwned.length;
		while (--loopI >= 0)
			this.bonusOwned[loopI] = false;
		this.coins = 0;
		this.resetGameState();
	}

	/**
	 * Appends one slot's 3-byte summary (saved flag, completion, level) to dataOut and copies all
	 * of byteOut into savedBytes. Callers must therefore reset byteOut before writing the next
	 * record.
	 */
	private void writeSlotBuffer(int slot) {
		try {
			dataOut.writeBoolean(slotSaved[slot]);
			dataOut.writeByte(slotCompletion[slot]);
			dataOut.writeByte(slotLevel[slot]);
			dataOut.flush();
			savedBytes = byteOut.toByteArray();
		} catch (Exception e) {
			System.out.println("" + e);
		}
	}

	/**
	 * Appends the 65-byte state record: 19 flags, a state byte, four ints, two bytes, three ints,
	 * one byte, two flags, then 8 + 4 bonus flags. readGameState reads the same fields in the same
	 * order, so a change must be made in both methods.
	 */
	private void writeGameState() {
		try {
			dataOut.writeBoolean(soundOn);
			dataOut.writeBoolean(dirty);
			for (loopI = 0; loopI < levelCleared.length; loopI++)
				dataOut.writeBoolean(levelCleared[loopI]);
			for (loopI = 0; loopI < shopOwned.length; loopI++)
				dataOut.writeBoolean(shopOwned[loopI]);
			if ((this.hero.state == 9)
					|| (this.hero.state == 18)||
					(hero.state==10))
				dataOut.writeByte(this.hero.state);
			else
				dataOut.writeByte(0);
			
			dataOut.writeInt(this.hero.x);
			dataOut.writeInt(this.hero.y);
			dataOut.writeInt(this.hero.health);
			dataOut.writeInt(this.coins);
			dataOut.writeByte(this.cameraMode);
			dataOut.writeByte(this.mode);
			dataOut.writeInt(this.cameraX);
			dataOut.writeInt(this.cameraY);
			dataOut.writeInt(this.scrollMaxX);
			dataOut.writeByte(TileCollisionUtil.levelMode);
			dataOut.writeBoolean(this.cutscene);
			dataOut.writeBoolean(this.cameraLocked);
			for (loopI = 0; loopI < bonusUnlocked.length; loopI++)
				dataOut.writeBoolean(bonusUnlocked[loopI]);
			for (loopI = 0; loopI < bonusOwned.length; loopI++)
				dataOut.writeBoolean(bonusOwned[loopI]);
			dataOut.flush();
			savedBytes = byteOut.toByteArray();
		} catch (Exception e) {
			System.out.println("" + e);
		}
	}

	/**
	 * Reads the state record from readBuffer through dataIn, in writeGameState's order. A read
	 * failure is printed, and the fields read up to that point keep their new values.
	 */
	private void readGameState() {
		try {
			soundOn = dataIn.readBoolean();
			dirty = dataIn.readBoolean();
			for (loopI = 0; loopI < levelCleared.length; loopI++)
				levelCleared[loopI] = dataIn.readBoolean();
			for (loopI = 0; loopI < shopOwned.length; loopI++)
				shopOwned[loopI] = dataIn.readBoolean();
			hero.state = dataIn.readByte();
			hero.x = dataIn.readInt();
			hero.y = dataIn.readInt();
			hero.health = dataIn.readInt();
			coins = dataIn.readInt();
			cameraMode = dataIn.readByte();
			mode = dataIn.readByte();

			cameraX = dataIn.readInt();
			cameraY = dataIn.readInt();
			scrollMaxX = dataIn.readInt();
			TileCollisionUtil.levelMode = dataIn.readByte();
			cutscene = dataIn.readBoolean();
			cameraLocked = dataIn.readBoolean();

			for (loopI = 0; loopI < bonusUnlocked.length; loopI++)
				bonusUnlocked[loopI] = dataIn.readBoolean();
			for (loopI = 0; loopI < bonusOwned.length; loopI++)
				bonusOwned[loopI] = dataIn.readBoolean();
		} catch (Exception e) {
			System.out.println("" + e);
		}
	}

	public final void saveProgress(boolean isNew) {
		if (!saveRequested)
			return;
		// isNew saves the automatic slot 0. Otherwise row menuIndex of the save page is slot
		// menuIndex + 1.
		int slot = isNew ? 0 : menuIndex + 1;
		int cleared = 0;
		// Counts cleared levels for the completion value; for example, 4 of 9 gives 4 * 100 / 9 =
		// 44 in integer division.
		for (int i = 0; i < levelCleared.length; i++)
			if (levelCleared[i])
				cleared++;
		// The slot's completion is the share of the nine levels cleared.
		slotCompletion[3] = (byte) (cleared * 100 / levelCleared.length);
		try {
			recordStore = RecordStore.openRecordStore("HaloSword", true);
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			// On the save page menuIndex 0 and 1 stand for slots 1 and 2, hence
			// records menuIndex+2 and menuIndex+5. The isNew branches always write slot 0, records
			// 1 and 4.
			if (!isNew) {
				// A store with 3 records holds only the summaries, so the state records are
				// created here. With 6 records all of them exist and are replaced in place.
				if (recordStore.getNumRecords() == 3) {
					// Index 3 of the level arrays is the working copy for the level being played;
					// startLevel stores the level number in slotLevel[3].
					slotSaved[3] = true;
					writeSlotBuffer(3);
					recordStore.setRecord(menuIndex + 2, savedBytes, 0,
							savedBytes.length);
					// Resetting byteOut keeps the summary bytes out of the state record;
					// savedBytes still holds the summary copy.
					byteOut.reset();

					// These addRecord calls create ids 4, 5 and 6, so setRecord(menuIndex + 5)
					// below has a record to replace. They hold the summary bytes until they are
					// overwritten.
					recordStore.addRecord(savedBytes, 0, savedBytes.length);
					recordStore.addRecord(savedBytes, 0, savedBytes.length);
					recordStore.addRecord(savedBytes, 0, savedBytes.length);

					writeGameState();
					recordStore.setRecord(menuIndex + 5, savedBytes, 0,
							savedBytes.length);
				} else if (recordStore.getNumRecords() == 6) {
					slotSaved[3] = true;
					writeSlotBuffer(3);
					recordStore.setRecord(menuIndex + 2, savedBytes, 0,
							savedBytes.length);
					byteOut.reset();
					writeGameState();
					recordStore.setRecord(menuIndex + 5, savedBytes, 0,
							savedBytes.length);
				}
			} else if (recordStore.getNumRecords() == 3) {
				// Records 4 to 6 are added first so that setRecord(4) below has a target. Slot 0's
				// summary and state then replace records 1 and 4.
				savedBytes = byteOut.toByteArray();

				recordStore.addRecord(savedBytes, 0, savedBytes.length);
				recordStore.addRecord(savedBytes, 0, savedBytes.length);
				recordStore.addRecord(savedBytes, 0, savedBytes.length);

				slotSaved[3] = true;
				writeSlotBuffer(3);
				recordStore.setRecord(1, savedBytes, 0, savedBytes.length);
				byteOut.reset();
				writeGameState();
				recordStore.setRecord(4, savedBytes, 0, savedBytes.length);
			} else if (recordStore.getNumRecords() == 6) {
				slotSaved[3] = true;
				writeSlotBuffer(3);
				recordStore.setRecord(1, savedBytes, 0, savedBytes.length);
				byteOut.reset();
				writeGameState();
				recordStore.setRecord(4, savedBytes, 0, savedBytes.length);
			}

			byteOut.reset();
			byteOut.close();
			dataOut.close();
			recordStore.closeRecordStore();
			// The slot now holds the working copy, so Continue finds it in this run too.
			slotSaved[slot] = true;
			slotCompletion[slot] = slotCompletion[3];
			slotLevel[slot] = slotLevel[3];
		} catch (Exception e) {
			System.out.println("" + e);
		}
	}

	/**
	 * fresh=true runs at startup. An empty store gets three summary records; otherwise the three
	 * summaries are read into slotSaved, slotCompletion and slotLevel. fresh=false resumes slot
	 * menuIndex (0 to 2) from its state record menuIndex+4.
	 */
	private void loadProgress(boolean fresh) {
		try {
			recordStore = RecordStore.openRecordStore("HaloSword", true);
			if (fresh) {
				// An empty store gets the same summary, slot 0's with its saved flag off, as
				// records 1, 2 and 3, so later reads always find three summaries.
				if (recordStore.getNumRecords() < 1) {
					byteOut = new ByteArrayOutputStream();
					dataOut = new DataOutputStream(byteOut);
					loopI = slotSaved.length;
					while (--loopI >= 0)
						slotSaved[loopI] = false;
					writeSlotBuffer(0);
					recordStore.addRecord(savedBytes, 0, savedBytes.length);
					recordStore.addRecord(savedBytes, 0, savedBytes.length);
					recordStore.addRecord(savedBytes, 0, savedBytes.length);
				} else {
					// A 100-byte buffer holds both the 3-byte summaries and the 65-byte state
					// record.
					readBuffer = new byte[100];
					byteIn = new ByteArrayInputStream(readBuffer);
					dataIn = new DataInputStream(byteIn);
					for (loopI = 1; loopI <= 3; loopI++) {
						recordStore.getRecord(loopI, readBuffer, 0);
						slotSaved[loopI - 1] = dataIn.readBoolean();
						// A slot whose flag is false keeps its in-memory completion and level.
						if (slotSaved[loopI - 1]) {
							slotCompletion[loopI - 1] = dataIn.readByte();
							slotLevel[loopI - 1] = dataIn.readByte();
						}
						// Rewinds to byte 0, the stream's default mark, so the next record is also
						// read from its start.
						byteIn.reset();
					}
					byteIn.close();
					dataIn.close();
				}
			} else {
				readBuffer = new byte[100];
				byteIn = new ByteArrayInputStream(readBuffer);
				dataIn = new DataInputStream(byteIn);
				// An unsaved slot does nothing here, and the slot menu stays open.
				if (slotSaved[menuIndex]) {
					// The level is loaded before the state record is read, so the saved hero,
					// camera and shop values overwrite what loading the map set.
					startLevel(slotLevel[menuIndex]);
					recordStore.getRecord(menuIndex + 4, readBuffer, 0);
					readGameState();
					// The mode byte just read is replaced, so a resumed slot always opens in play.
					this.mode = 5;
				}
				byteIn.reset();
				byteIn.close();
				dataIn.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("" + e);
		}
	}

	/**
	 * Opens mode 15 with three slot boxes 24 pixels apart, centered as a 64-pixel row. The cursor
	 * sits 1 pixel left of and 1 pixel below the chosen box.
	 */
	private void enterSlotMenu() {
		this.mode = 15;
		this.setSceneLayout(false);
		this.labelPosX = (screenWidth - 64 >> 1);
		this.labelPosY = (sceneY + 40);
		this.valueY = (this.labelPosY + 27);
		this.valueX = (sceneX + 13);
		this.cursorX = (this.labelPosX - 1);
		this.cursorY = (this.labelPosY + 1);
		this.itemStep = 18;
		this.menuIndex = 0;
		buildCompletionText();
	}

	private void buildCompletionText() {
		// The continue page lists slots 0 to 2; the save page's rows are slots 1 and 2.
		this.completionText = "hoàn thành  "
				+ this.slotCompletion[mode == 15 ? menuIndex : menuIndex + 1] + " $";
	}

	/**
	 * renderFrame redraws this every frame. Label 3 heads the panel and label menuIndex + 16 names
	 * the slot. The second line is the completion text for a saved slot, or label 14 otherwise.
	 */
	private void drawSlotMenu() {
		drawBackdrop();
		TileCollisionUtil.drawLabel(canvasGraphics, this.sceneX + 36, this.sceneY + 16, 3);
		canvasGraphics.drawRegion(this.hudImage, 0, 11, 19, 16, 0,
				this.labelPosX, this.labelPosY, 0);
		canvasGraphics.drawRegion(this.hudImage, 0, 11, 19, 16, 0,
				this.labelPosX + 24, this.labelPosY, 0);
		canvasGraphics.drawRegion(this.hudImage, 0, 11, 19, 16, 0,
				this.labelPosX + 48, this.labelPosY, 0);
		TileCollisionUtil.drawLabel(canvasGraphics, this.valueX, this.valueY, this.menuIndex + 16);
		if (this.slotSaved[this.menuIndex]) {
			TileCollisionUtil.drawText(canvasGraphics, this.completionText, this.valueX,
					this.valueY + 16);
		} else {
			TileCollisionUtil.drawLabel(canvasGraphics, this.valueX, this.valueY + 16,
					14);
		}
		if (this.menuIndex == 0)
			this.cursorX = (this.labelPosX - 1);
		else if (this.menuIndex == 1)
			this.cursorX = (this.labelPosX + 23);
		else if (this.menuIndex == 2) {
			this.cursorX = (this.labelPosX + 47);
		}
		canvasGraphics.drawRegion(this.hudImage, 19, 11, 16, 16, 0, this.cursorX,
				this.cursorY, 0);
		drawStatusIcons(0);
	}

	/**
	 * Opens mode 14 over the frozen play scene. renderFrame has no case for modes 6, 13, 14 and
	 * 17, so these pages are drawn once on entry and again by their redraw methods after each key.
	 */
	private void enterSavePage() {
		this.mode = 14;
		this.setSceneLayout(true);

		this.menuIndex = 0;

		this.labelPosX = (screenWidth - 40 >> 1);
		this.labelPosY = (sceneY + 40);
		this.valueY = (this.labelPosY + 27);
		this.valueX = (sceneX + 13);
		this.cursorX = (this.labelPosX - 1);
		this.cursorY = (this.labelPosY + 1);
		this.itemStep = 18;
		buildCompletionText();

		drawSavePage();
		drawStatusIcons(0);
	}

	/**
	 * The two boxes stand for slots 1 and 2. Labels 17 and 18 are the labels the slot menu shows
	 * for those slots as menuIndex + 16. Label 15 appears after a save until the selection
	 * changes.
	 */
	private void drawSavePage() {
		drawHud();

		TileCollisionUtil.drawLabel(canvasGraphics, this.sceneX + 38, this.sceneY + 16, 2);
		canvasGraphics.drawRegion(this.hudImage, 0, 11, 19, 16, 0,
				this.labelPosX, this.labelPosY, 0);

		canvasGraphics.drawRegion(this.hudImage, 0, 11, 19, 16, 0,
				this.labelPosX + 24, this.labelPosY, 0);

		TileCollisionUtil.drawLabel(canvasGraphics, this.valueX, this.valueY, 
				this.menuIndex == 0 ? 17 : 18);
		if (this.savedShown) {
			TileCollisionUtil.drawLabel(canvasGraphics, this.valueX + 64, this.valueY, 15);
		}
		if (this.slotSaved[(this.menuIndex + 1)]) {
			buildCompletionText();
			TileCollisionUtil.drawText(canvasGraphics, this.completionText, this.valueX,
					this.valueY + 16);
		} else {
			TileCollisionUtil.drawLabel(canvasGraphics, this.valueX, this.valueY + 16,

					14);
		}

		if (this.menuIndex == 0)
			this.cursorX = (this.labelPosX - 1);
		else if (this.menuIndex == 1)
			this.cursorX = (this.labelPosX + 23);
		canvasGraphics.drawRegion(this.hudImage, 19, 11, 16, 16, 0, this.cursorX,
				this.cursorY, 0);
	}

	/**
	 * Clips to the 128x128 panel and fills it with the current color before redrawing. drawHud's
	 * scene repaint therefore stays inside the panel until drawHud resets the clip.
	 */
	private void redrawSavePage() {
		canvasGraphics.setClip(sceneX, sceneY, 128, 128);
		canvasGraphics.fillRect(sceneX, sceneY, 128, 128);
		drawSavePage();
	}

	/**
	 * Opens mode 17 with two rows: row 0 restarts the level and row 1 returns to level select, as
	 * confirmGameOver handles them. runGameFrame checks for this mode right after the hero's
	 * update.
	 */
	public final void enterGameOver() {
		setSceneLayout(true);
		this.labelPosX = (sceneX + 27);
		this.labelPosY = (sceneY + 21);
		this.valueX = (sceneX + 40);
		this.valueY = (sceneY + 55);
		this.cursorX = (this.valueX - 19);
		this.cursorY = (this.valueY - 2);
		this.itemStep = 18;
		this.menuRow = 0;
		this.mode = 17;
		drawGameOver();
		drawStatusIcons(1);
	}

	private void drawGameOver() {
		drawHud();
		TileCollisionUtil.drawLabel(canvasGraphics, this.labelPosX, this.labelPosY, 9);
		TileCollisionUtil.drawLabel(canvasGraphics, this.valueX, this.valueY, 10);
		canvasGraphics.drawRegion(this.hudImage, 0, 0, 15, 11, 0, this.cursorX,
				this.cursorY, 0);
	}

	private void redrawGameOver() {
		canvasGraphics.setClip(sceneX, sceneY, 128, 128);
		canvasGraphics.fillRect(sceneX, sceneY, 128, 128);
		drawGameOver();
		drawStatusIcons(1);
	}

	/**
	 * bonusesFound becomes the percentage of bonusTotal found, so 3 of 6 gives 50. bonusTotal must
	 * be above 0 here; resetGameState sets it to 0 and only loadLevel raises it.
	 */
	private void buildStatsText() {
		// bonusesFound is replaced in place, so this must run only once per finished level.
		bonusesFound = (bonusesFound * 100 / bonusTotal);
		// Rank bands are under 17, 17 to 33, 34 to 50, and 51 or more; for example, rank 20 gets
		// the second text.
		if (rank < 17)
			rankText = ": a";
		else if ((rank >= 17) && (rank < 34))
			rankText = ": b";
		else if ((rank >= 34) && (rank < 51))
			rankText = ": c";
		else
			rankText = ": d";
		scoreText = (": " + score);
		coinsStatText = (": " + coins);
		killsText = (": " + kills);
		bonusesText = (": " + bonusesFound + " $");
	}

	/**
	 * Opens mode 16. Clearing titleLocked lets the first confirm key start the fade that ends the
	 * page.
	 */
	public final void enterStatsPage() {
		setSceneLayout(true);

		labelPosX = sceneX + 40;
		labelPosY = sceneY + 12;

		valueX = sceneX + 18;
		valueY = (sceneY + 37);

		titleLocked = false;
		buildStatsText();
		mode = 16;
	}

	private void drawStatsPage() {
		drawHud();
		drawFrameBorder();
		TileCollisionUtil.drawLabel(canvasGraphics, labelPosX, labelPosY, 7);
		TileCollisionUtil.drawButtonLabel(canvasGraphics, valueX, valueY, 8);
		TileCollisionUtil.drawText(canvasGraphics, scoreText, sceneX + 79, valueY);

		TileCollisionUtil.drawText(canvasGraphics, coinsStatText, sceneX + 79, valueY + 16);

		TileCollisionUtil.drawText(canvasGraphics, killsText, sceneX + 79, valueY + 32);

		TileCollisionUtil.drawText(canvasGraphics, bonusesText, sceneX + 79,

				valueY + 48);
		TileCollisionUtil.drawText(canvasGraphics, rankText, sceneX + 79, valueY + 64);

		drawStatusIcons(1);
		// A confirm key in mode 16 fills the fade buffer with black and starts a fade from 0. At
		// 255 this page restarts the fade from 255 and sets menuPending so level select finishes
		// it. It then clears the run, opens level select and reseeds the snow.
		if (fadePhase < 1) {
			updateFade();
		}
		if ((fadePhase == 1) && (fadeAlpha >= 255)) {
			startFade(0, 255);
			menuPending = true;
			resetGameState();
			enterLevelSelect();
			initSnow();
		}
	}

	/**
	 * Called by the hero once he has risen out of a cleared level: marks the level cleared for
	 * level select, saves the auto slot and shows the summary.
	 */
	public final void finishLevel() {
		// levelIndex is the level number counted from 1, so level 1 marks index 0.
		levelCleared[levelIndex - 1] = true;
		saveProgress(true);
		enterStatsPage();
	}

	/**
	 * Opens mode 6 with four rows: 0 details, 1 save page, 2 no action, and 3 quit to level select
	 * without saving. The cursor arrow sits 19 pixels left of the first row.
	 */
	public final void enterGameMenu() {
		this.mode = 6;
		this.setSceneLayout(true);
		this.labelPosX = (sceneX + 50);
		this.labelPosY = (sceneY + 16);
		this.valueX = (sceneX + 37);
		this.valueY = (sceneY + 44);
		this.cursorX = (this.valueX - 19);
		this.cursorY = (this.valueY - 2);
		this.itemStep = 18;
		this.menuRow = 0;
		drawGameMenu();
		drawStatusIcons(0);
	}

	private void drawGameMenu() {
		drawHud();
		TileCollisionUtil.drawLabel(canvasGraphics, this.labelPosX, this.labelPosY, 4);
		TileCollisionUtil.drawLabel(canvasGraphics, this.valueX, this.valueY, 1);

		canvasGraphics.drawRegion(this.hudImage, 0, 0, 15, 11, 0, this.cursorX,
				this.cursorY, 0);
	}

	private void redrawGameMenu() {
		canvasGraphics.setClip(sceneX, sceneY, 128, 128);
		canvasGraphics.fillRect(sceneX, sceneY, 128, 128);
		drawGameMenu();
	}

	/**
	 * Repaints the frozen play scene under the in-game pages: background, tiles, hero and sword,
	 * and live objects that updateBounds finds on screen. Then it draws the coin label, the health
	 * bar and the panel frame. The object loop runs on tmp, and drawTileMap also uses tmp, so
	 * drawTileMap must stay before the loop.
	 */
	private void drawHud() {

		drawBackground();
		drawTileMap();
		hero.paint(canvasGraphics);
		hero.renderer.paintSword(canvasGraphics);
		for (tmp = objectCount; --tmp >= 0;) {
			currentObject = this.gameObjects[tmp];
			if (currentObject.isAlive()) {
				currentObject.updateBounds(this.cameraX, this.cameraY);
				if (currentObject.isOnScreen(this.cameraX, this.cameraY))
					currentObject.paint(canvasGraphics);
			}
		}
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
		canvasGraphics.setColor(0, 255, 0);
		canvasGraphics.drawRegion(this.uiImage, 168, 1, 8, 10, 0, this.labelX,
				this.labelY - 1, 0);
		TileCollisionUtil.drawText(canvasGraphics, this.coinText, this.labelX + 11,

				this.labelY);
		canvasGraphics.setColor(190, 255, 190);
		// The health bar is hero.health pixels wide: one light row over two dark rows, starting
		// one pixel into the frame. A negative health draws an empty bar.
		canvasGraphics.fillRect(this.healthBarX, this.healthBarY + 1,
				this.hero.health > 0 ? this.hero.health : 0, 1);
		canvasGraphics.setColor(1, 170, 1);
		canvasGraphics.fillRect(this.healthBarX, this.healthBarY + 2,
				this.hero.health > 0 ? this.hero.health : 0, 2);
		canvasGraphics.drawRegion(this.uiImage, 0, 0, 84, 14, 0, this.barX,
				this.barY, 0);
		drawFrameBorder();
	}

	/**
	 * Places the 128x128 panel, 8 pieces of 16 pixels per side, centered across the screen. Its
	 * vertical position depends on the height band. With keepCentered on a screen over 150 high,
	 * it is centered in the space above the 12-pixel soft-key strip. On a 208-high screen this
	 * gives (208 - 59 - 12 - 128) / 2 + 59 = 63 normally, or (208 - 12 - 128) / 2 = 34 centered.
	 */
	private void setSceneLayout(boolean keepCentered) {
		this.sceneRows = 8;
		this.sceneX = (screenWidth - 128 >> 1);
		if (screenHeight >= 170)
			this.sceneY = ((screenHeight - topOffset - 12 - 128 >> 1) + topOffset);
		else if (screenHeight <= 150)
			this.sceneY = (screenHeight - 128 >> 1);
		else {
			this.sceneY = (screenHeight - 12 - (this.sceneRows << 4) >> 1);
		}
		if ((keepCentered) && (screenHeight > 150)) {
			this.sceneY = (screenHeight - 12 - (this.sceneRows << 4) >> 1);
		}
		this.sceneCols = 6;
		// rightEdgeX and bottomEdgeY are where the last 16-pixel piece of each side starts; the
		// six pieces between the corners match sceneCols.
		this.rightEdgeX = (sceneX + 112);

		this.bottomEdgeY = (sceneY + 112);
	}

	/**
	 * The corners use transforms 0, 2, 6 and 3 of one 16x16 piece, each edge uses six copies of a
	 * second piece, and a 96x96 fill covers the inside. fadeCounter holds each edge coordinate, so
	 * this method overwrites the title's hold counter and is only used on pages after the intro.
	 */
	private void drawFrameBorder() {

		canvasGraphics.drawRegion(this.borderImage, 0, 0, 16, 16, 0, sceneX,
				this.sceneY, 0);
		canvasGraphics.drawRegion(this.borderImage, 0, 0, 16, 16, 2,
				this.rightEdgeX, this.sceneY, 0);
		canvasGraphics.drawRegion(this.borderImage, 0, 0, 16, 16, 6, sceneX,
				this.bottomEdgeY, 0);

		canvasGraphics.drawRegion(this.borderImage, 0, 0, 16, 16, 3,

				this.rightEdgeX, this.bottomEdgeY, 0);
		for (loopI = sceneCols; --loopI >= 0;) {
			this.fadeCounter = (sceneX + (loopI + 1 << 4));
			canvasGraphics.drawRegion(this.borderImage, 16, 0, 16, 16, 0,
					this.fadeCounter, this.sceneY, 0);
			canvasGraphics.drawRegion(this.borderImage, 16, 0, 16, 16, 3,
					this.fadeCounter, this.bottomEdgeY, 0);
		}
		for (loopI = sceneCols; --loopI >= 0;) {
			this.fadeCounter = (sceneY + (loopI + 1 << 4));
			canvasGraphics.drawRegion(this.borderImage, 16, 0, 16, 16, 6, sceneX,
					this.fadeCounter, 0);
			canvasGraphics.drawRegion(this.borderImage, 16, 0, 16, 16, 5,
					this.rightEdgeX, this.fadeCounter, 0);
		}
		canvasGraphics.drawRegion(this.borderImage, 0, 16, 96, 96, 0, sceneX + 16,
				sceneY + 16, 0);
	}

	/**
	 * Sets mode and asks for a garbage collection. Its one caller uses it after enterHelpMenu has
	 * already set mode 9.
	 */
	private void setMode(byte newMode) {
		this.mode = newMode;
		Runtime.getRuntime().gc();
	}

	/**
	 * Opens mode 9 with three rows: 0 controls page, 1 story page and 2 author page, chosen with
	 * the fire key or the left soft key.
	 */
	private void enterHelpMenu() {
		this.mode = 9;
		this.setSceneLayout(false);
		this.labelPosX = (screenWidth - (this.menuImage.getWidth() >> 1) >> 1);
		this.labelPosY = (sceneY + 16);
		this.valueY = (this.labelPosY + this.menuImage.getHeight() / 5 + 15);
		this.valueX = (this.labelPosX + 18);
		this.cursorX = (this.valueX - 19);
		this.cursorY = (this.valueY - 2);
		this.itemStep = 18;
		this.menuRow = 0;
	}

	/**
	 * The heading is the 17-pixel strip at row 55 of menuImage's column 89, and label 0 lists the
	 * three rows.
	 */
	private void drawHelpMenu() {
		drawBackdrop();
		
		canvasGraphics.drawRegion(this.menuImage, 89, 55, 89, 17, 0, this.labelPosX,

				this.labelPosY, 0);
		TileCollisionUtil.drawLabel(canvasGraphics, this.valueX, this.valueY, 0);

		canvasGraphics.drawRegion(this.hudImage, 0, 0, 15, 11, 0, this.cursorX,
				this.cursorY, 0);
		drawStatusIcons(0);
	}

	/**
	 * Opens the story page, mode 11, with its text at the panel top. The controls and author pages
	 * call this first and then replace mode, so the order of those calls matters.
	 */
	private void enterHelpPage() {
		this.mode = 11;
		this.setSceneLayout(false);
		this.scrollY = this.sceneY;
		this.scrollCounter = (this.scrollTick = 0);
	}

	/**
	 * Stops upward scrolling once the text is minY pixels above the panel top. The limits 323, 74
	 * and 0 belong to the three help pages.
	 */
	private void clampScrollY(int minY) {
		if (this.scrollY < this.sceneY - minY)
			this.scrollY = (this.sceneY - minY);
	}

	/**
	 * The text waits 30 frames, then rises 1 pixel every third frame until clampScrollY stops it
	 * 323 pixels up. That takes 969 frames, about 37 seconds at 38 ms a frame. A key press zeroes
	 * scrollCounter, so the wait starts over.
	 */
	private void drawStoryPage() {
		drawBackdrop();
		// Clipping to the inside of the frame hides text scrolled past the panel, and the clip is
		// restored before the icons are drawn.
		canvasGraphics.setClip(this.sceneX, this.sceneY + 10, 128, 109);
		TileCollisionUtil.drawHelpText(canvasGraphics, this.sceneX + 12, this.scrollY + 12, 0,
				14);
		if (++this.scrollCounter > 30) {
			this.scrollCounter = 30;
			if (++this.scrollTick % 3 == 0) {
				this.scrollY-=1;
				clampScrollY(323);
			}
		}
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
		drawStatusIcons(2);
	}

	private void enterControlsPage() {
		this.enterHelpPage();
		this.mode = 10;
	}

	/**
	 * The same scroll as the story page, with a limit of 74 pixels and help text block 2.
	 */
	private void drawControlsPage() {
		drawBackdrop();
		canvasGraphics.setClip(sceneX, this.sceneY + 13, 128, 106);
		TileCollisionUtil.drawHelpText(canvasGraphics, this.sceneX + 12, this.scrollY + 12, 2,
				14);
		if (++this.scrollCounter > 30) {
			this.scrollCounter = 30;
			if (++this.scrollTick % 3 == 0) {
				this.scrollY-=1;
				clampScrollY(74);
			}
		}
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);

		drawStatusIcons(2);
	}

	private void enterAuthorPage() {
		this.enterHelpPage();
		this.mode = 18;
	}

	/**
	 * Label 19 scrolls with the text. A limit of 0 keeps the automatic scroll from moving the page
	 * above its start.
	 */
	private void drawAuthorPage() {
		drawBackdrop();
		canvasGraphics.setClip(sceneX, this.sceneY + 13, 128, 109);
		TileCollisionUtil.drawLabel(canvasGraphics, this.sceneX + 35, this.scrollY + 12, 19);

		TileCollisionUtil.drawHelpText(canvasGraphics, this.sceneX + 14, this.scrollY + 31, 1,

				12);
		if (++this.scrollCounter > 30) {
			this.scrollCounter = 30;
			if (++this.scrollTick % 3 == 0) {
				this.scrollY-=1;
				clampScrollY(0);
			}
		}
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);

		drawStatusIcons(2);
	}

	/**
	 * Opens mode 4 from level select. The eight items fill two rows of four cells, 20 pixels
	 * apart, in a 76x35 grid. priceX is 5 pixels inside the panel's right edge.
	 */
	private void enterPurchase() {
		this.mode = 4;
		this.setSceneLayout(false);
		this.menuIndex = 0;
		this.priceX = (this.sceneX + 128 - 5);
		this.menuRow = 0;
		this.labelPosX = (screenWidth - 76 >> 1);
		this.labelPosY = sceneY;
		this.valueY = (this.labelPosY + 25);
		this.valueX = this.labelPosX;
		updateCoinText();
	}

	private void drawPurchase() {
		drawBackdrop();
		TileCollisionUtil.drawLabel(canvasGraphics, this.sceneX + 12, sceneY + 12, 12);
		TileCollisionUtil.drawText(canvasGraphics, this.coinText, this.sceneX + 50,
				sceneY + 12);
		canvasGraphics.drawRegion(this.shopImage, 0, 101, 76, 35, 0,

				this.labelPosX, this.labelPosY + 25, 0);
		// Indexes 0 to 3 use the top row, and 4 to 7 use the row 19 pixels lower. The column is
		// menuIndex mod 4, times 20 pixels.
		if (this.menuIndex < 4) {
			this.valueY = (this.labelPosY + 25);
		} else {
			this.valueY = (this.labelPosY + 25 + 19);
		}
		if ((this.menuIndex == 0) || (this.menuIndex == 4))
			this.valueX = this.labelPosX;
		else if ((this.menuIndex == 1) || (this.menuIndex == 5))
			this.valueX = (this.labelPosX + 20);
		else if ((this.menuIndex == 2) || (this.menuIndex == 6))
			this.valueX = (this.labelPosX + 40);
		else if ((this.menuIndex == 3) || (this.menuIndex == 7)) {
			this.valueX = (this.labelPosX + 60);
		}
		canvasGraphics.drawRegion(this.shopImage, 76, 101, 16, 16, 0, this.valueX,
				this.valueY, 0);

		// Text field 1 of an item is the price that purchaseItem parses. An owned item shows label
		// 5 in its place, drawn 40 pixels further left.
		TileCollisionUtil.drawItemText(canvasGraphics, this.sceneX + 8, this.labelPosY + 13 + 52, menuIndex,
				0);

		if (!shopOwned[menuIndex]) {
			TileCollisionUtil.drawItemText(canvasGraphics, this.priceX, this.labelPosY + 13 + 52,

					this.menuIndex, 1);
		} else {
			TileCollisionUtil.drawLabel(canvasGraphics, this.priceX - 40,
					labelPosY + 13 + 52, 5);
		}
		TileCollisionUtil.drawItemText(canvasGraphics, this.sceneX + 8, this.labelPosY + 13 + 66,
				this.menuIndex, 2);
		TileCollisionUtil.drawItemText(canvasGraphics, this.sceneX + 8, this.labelPosY + 13 + 80,
				this.menuIndex, 3);
		drawStatusIcons(0);
	}

	/**
	 * Opens mode 3 with entry 1 chosen. Entries 1 to 9 are levels in three columns, and entry 10
	 * opens the purchase page. fadeBegun and fadeReady are cleared so that a confirm can start a
	 * new fade.
	 */
	private void enterLevelSelect() {
		this.mode = 3;
		this.setSceneLayout(false);
		this.menuIndex = 1;
		this.menuPrevIndex = 1;
		this.cursorItemX = (screenWidth - 96 >> 1);
		if (screenHeight < 170)
			this.cursorItemY = (screenHeight - 70 - 18 >> 1);
		else
			this.cursorItemY = ((screenHeight - topOffset - 70 - 18 >> 1) + topOffset);
		this.cursorItemY+=8;

		this.labelPosX = (this.sceneX + 40);
		this.labelPosY = (this.sceneY + 13);
		canvasGraphics.setColor(255, 255, 255);
		fadeBegun = false;
		fadeReady = false;
		// A fade left running by play ends here; only the summary's fade-in goes on.
		if (!menuPending)
			fadePhase = 2;
	}

	private void drawLevelSelect() {
		drawBackdrop();
		TileCollisionUtil.drawLabel(canvasGraphics, this.labelPosX, this.labelPosY, 13);
		canvasGraphics.drawRegion(this.shopImage, 0, 0, 94, 78, 0, this.cursorItemX,
				this.cursorItemY, 0);
		// A lock marker is shown while any of levelCleared 0 to 3 or 5 to 8 is unset.
		// checkMenuAdvance uses the same condition to allow entry 5.
		if ((!levelCleared[0]) || (!levelCleared[1]) || (!levelCleared[2])

				|| (!levelCleared[3]) || (!levelCleared[5]) || (!levelCleared[6])
				|| (!levelCleared[7]) || (!levelCleared[8])) {

			canvasGraphics.drawRegion(this.shopImage, 76, 117, 5, 13, 0,
					this.cursorItemX + 28, this.cursorItemY + 39, 0);
		}
		// Entries run across rows of three, and the middle column sits 11 pixels lower than its
		// neighbors; for example, entry 5 is at (x + 17, y + 33). Entry 10 uses a 62x20 marker
		// rotated with transform 5, TRANS_ROT90.
		if ((this.menuIndex == 1) || (this.menuIndex == 4)
				|| (this.menuIndex == 7))
			this.cursorItemX2 = this.cursorItemX;
		else if ((this.menuIndex == 2) || (this.menuIndex == 5)
				|| (this.menuIndex == 8))
			this.cursorItemX2 = (this.cursorItemX + 17);
		else if ((this.menuIndex == 3) || (this.menuIndex == 6)
				|| (this.menuIndex == 9))
			this.cursorItemX2 = (this.cursorItemX + 34);
		else if (this.menuIndex == 10)
			this.cursorItemX2 = (this.cursorItemX + 73);
		if ((this.menuIndex == 1) || (this.menuIndex == 3))
			this.cursorItemY2 = this.cursorItemY;
		else if ((this.menuIndex == 4) || (this.menuIndex == 6))
			this.cursorItemY2 = (this.cursorItemY + 22);
		else if ((this.menuIndex == 7) || (this.menuIndex == 9))
			this.cursorItemY2 = (this.cursorItemY + 44);

		else if (this.menuIndex == 2)
			this.cursorItemY2 = (this.cursorItemY + 11);
		else if (this.menuIndex == 5)
			this.cursorItemY2 = (this.cursorItemY + 33);
		else if (this.menuIndex == 8)
			this.cursorItemY2 = (this.cursorItemY + 55);
		else if (this.menuIndex == 10) {
			this.cursorItemY2 = (this.cursorItemY + 8);
		}
		if (this.menuIndex == 10) {
			canvasGraphics.drawRegion(this.shopImage, 27, 79, 62, 20, 5,
					this.cursorItemX2, this.cursorItemY2, 0);
		} else {

			canvasGraphics.drawRegion(this.shopImage, 0, 78, 27, 23, 0,
					this.cursorItemX2, this.cursorItemY2, 0);
		}

		drawStatusIcons(0);
		// menuPending finishes the fade-in begun on the stats page, then sets fadePhase 2 so keys
		// work again.
		if (this.menuPending) {
			if (fadePhase < 1) {
				this.updateFade();
			} else {
				fadePhase = 2;
				menuPending = false;
			}
		}

		// After a confirm, startFadeIn's black fade runs to 255. The screen is then blacked out, a
		// fade from 255 is started for the level, and restartPending makes runGameFrame finish it.
		// menuIndex is the level number passed to startLevel.
		if (this.fadeReady) {
			if (fadePhase < 1) {
				updateFade();
			}
			if ((fadePhase == 1) && (fadeAlpha >= 255)) {
				canvasGraphics.setColor(0, 0, 0);
				canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
				Runtime.getRuntime().gc();

				startFade(0, 255);
				restartPending = true;
				startLevel(this.menuIndex);

				this.mode = 5;
			}
		}
	}

	/**
	 * Rebuilds the text only when coins have changed since they were last shown, because
	 * drawStatusBar calls this every play frame. shownCoins starts at 0, so a balance of zero
	 * never passes the first test and takes the second branch.
	 */
	private void updateCoinText() {
		if (this.coins != this.shownCoins) {
			this.shownCoins = this.coins;
			this.coinText = (Integer.toString(this.coins) + " vnđ");
		} else if (this.coins == 0)
			this.coinText = "0 vnđ";
	}

	/**
	 * Opens mode 13 over the frozen scene, showing the health percentage, the coin text and the
	 * item grid. Only item 0 can be used here. For example, 30 health of 60 gives 50.
	 */
	private void enterDetails() {
		this.mode = 13;
		this.setSceneLayout(true);
		this.labelPosX = (screenWidth - 76 >> 1);
		this.labelPosY = (sceneY + 36);
		this.valueY = this.labelPosY;
		this.valueX = this.labelPosX;
		this.cursorX = (this.valueX - 10);
		this.cursorY = this.valueY;
		this.itemStep = 18;
		this.healthPercent = (this.hero.health * 100 / this.hero.maxHealth);
		this.coinTotalText = (Integer.toString(this.healthPercent) + " $");
		updateCoinText();
		this.menuIndex = 0;
		this.priceX = (sceneX + 128);
		redrawDetails();
		// The left corner icon appears only when item 0 is chosen and owned, the one case in which
		// usePotion acts.
		if (this.menuIndex == 0) {
			if (shopOwned[menuIndex])
				drawStatusIcons(0);
			else
				drawStatusIcons(2);
		}else drawStatusIcons(2);
	}

	private void redrawDetails() {
		drawHud();
		TileCollisionUtil.drawLabel(canvasGraphics, this.sceneX + 11, sceneY + 11, 11);

		TileCollisionUtil.drawText(canvasGraphics, this.coinTotalText, this.sceneX + 62, sceneY + 11);
		TileCollisionUtil.drawLabel(canvasGraphics, this.sceneX + 11, sceneY + 24, 12);
		TileCollisionUtil.drawText(canvasGraphics, this.coinText, this.sceneX + 45,

				sceneY + 24
				

		);
		canvasGraphics.drawRegion(this.shopImage, 0, 101, 76, 35, 0,

				this.labelPosX, this.labelPosY, 0);
		if (this.menuIndex < 4) {
			this.valueY = this.labelPosY;
		} else {
			this.valueY = (this.labelPosY + 19);
		}
		if ((this.menuIndex == 0) || (this.menuIndex == 4))
			this.valueX = this.labelPosX;
		else if ((this.menuIndex == 1) || (this.menuIndex == 5))
			this.valueX = (this.labelPosX + 20);
		else if ((this.menuIndex == 2) || (this.menuIndex == 6))
			this.valueX = (this.labelPosX + 40);
		else if ((this.menuIndex == 3) || (this.menuIndex == 7)) {
			this.valueX = (this.labelPosX + 60);
		}
		canvasGraphics.drawRegion(this.shopImage, 76, 101, 16, 16, 0, this.valueX,
				this.valueY, 0);
		TileCollisionUtil.drawItemText(canvasGraphics, this.sceneX + 11, sceneY + 76, menuIndex,
				0);
		// An owned item shows its text field 2; an unowned one shows label 6.
		if (this.shopOwned[menuIndex])
			TileCollisionUtil.drawItemText(canvasGraphics, this.sceneX + 11, sceneY + 89, menuIndex,
					2);
		else
			TileCollisionUtil.drawLabel(canvasGraphics, this.sceneX + 11, sceneY + 89, 6);
	}

	/**
	 * Clears the whole screen with the current color, redraws the page, and picks the corner icons
	 * the same way enterDetails does.
	 */
	private void redrawDetailsFull() {
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
		canvasGraphics.fillRect(0, 0, screenWidth, screenHeight);
		redrawDetails();
		if (this.menuIndex == 0) {
			if (this.shopOwned[menuIndex])
				drawStatusIcons(0);
			else
				drawStatusIcons(2);
		}else drawStatusIcons(2);
	}

	/**
	 * slotLevel[3] keeps the level number for the next save, and saveRequested lets saveProgress
	 * run. A cameraSpeed of 0 is treated as unset and starts at 3.
	 */
	private void startLevel(int level) {
		try {
			if (cameraSpeed == 0)
				cameraSpeed = 3;
			slotLevel[3] = (byte) level;
			loadLevel(level);
			this.levelIndex = (byte) level;
			
			// computeLevelBounds needs the map size that loadLevel has just set.
			this.computeLevelBounds();
			// cameraTargetY is the screen y that the vertical follow aims the hero at: half the
			// screen height minus his frame height, plus 10.
			this.cameraTargetY = ((screenHeight >> 1) - this.hero.frameHeight + 10);
			this.centerX = (screenWidth >> 1);
			saveRequested = true;
			Runtime.getRuntime().gc();
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}

	/**
	 * Updates every object, then lets the hero fight the visible ones. The hit flag gates damage.
	 * With hit set, a successful canAttack stores the hero's state in lastState and passes it to
	 * takeHit. With hit clear, it is set again only once the hero's state differs from lastState.
	 * Sparks are painted after all objects.
	 */
	private void updateObjects() {
		for (tmp = objectCount; --tmp >= 0;) {
			currentObject = this.gameObjects[tmp];
			currentObject.update(canvasGraphics, this.cameraX, this.cameraY);
			if (currentObject.visible) {
				this.hero.attack(currentObject);
				if (currentObject.hit) {
					if (this.hero.renderer.canAttack(currentObject)) {
						this.lastState = this.hero.state;
						currentObject.takeHit(this.lastState);
					}
				} else if (this.lastState != this.hero.state)
					currentObject.hit = true;
			}
		}
		for (tmp = sparkCount; --tmp >= 0;) {
			this.sparks[tmp].paint(canvasGraphics, this.cameraX,
					this.cameraY);
		}
	}

	/**
	 * Draws viewRows by viewCols cells from tileRowStart and tileColStart. Codes 0 and up are
	 * 16x16 frames stacked in tileImage at code * 16. Codes -21 to -23 are hazard frames 0 to 2,
	 * and -24 draws hazard frames 3, 5 and 6 across three cells. Other negative codes are markers
	 * or cleared cells and draw nothing. Tiles and hazards are drawn 7 pixels above their cell.
	 */
	private void drawTileMap() {
		for (loopI = this.viewRows; --loopI >= 0;) {
			// rowBase first holds the map row, used for the y position, and then becomes the index
			// of that row's first byte in mapData.
			this.tileRowY = (this.cameraY + ((this.rowBase = (this.tileRowStart + loopI)) << 4));
			this.rowBase *= this.mapWidth;
			for (loopJ = viewCols; --loopJ >= 0;) {
				try {
					// tmp holds the tile code, so this method must not run inside a loop on tmp.
					// An index outside mapData throws, and the empty catch skips that cell.
					if ((tmp = this.mapData[this.rowBase + (this.tileCol = (this.tileColStart + loopJ))]) >= 0) {
						
						canvasGraphics.drawRegion(this.tileImage, 0, tmp << 4,16, 16, 0, this.cameraX + (this.tileCol << 4),
								tmp < 150 ? this.tileRowY - 7 : this.tileRowY, 0);
						
					} else if ((tmp <= -21) && (tmp >= -23)) {
						canvasGraphics.drawRegion(this.hazardImage, 0, -(tmp + 21) << 4, 16,
								16, 0, this.cameraX + (this.tileCol << 4),
								this.tileRowY - 7, 0);
					} else if (tmp == -24) {
						canvasGraphics.drawRegion(this.hazardImage, 0, 48, 16, 16, 0,
								this.cameraX + (this.tileCol << 4),
								this.tileRowY - 7, 0);
						canvasGraphics.drawRegion(this.hazardImage, 0, 80, 16, 16, 0,
								this.cameraX + (this.tileCol << 4) - 16,
								this.tileRowY - 7, 0);
						canvasGraphics.drawRegion(this.hazardImage, 0, 96, 16, 16, 0,
								this.cameraX + (this.tileCol << 4) + 16,
								this.tileRowY - 7, 0);
					}
				} catch (Exception _ex) {
				}
			}
		}
	}

	/**
	 * Draws the sky as 16-pixel bands from the band at bgLimit upward, starting at palette entry
	 * 99 and going 4 entries darker per band. With a base of (117, 166, 186), the lowest band is
	 * (114, 163, 183) and the next (102, 151, 171). The far layer then repeats every bgTileW from
	 * bgX, and the near layer every bgStepX from bgOffsetX, each until past the screen width. In
	 * mode 1 the far layer is mirrored 194x117 clouds and the near layer is plain clouds.
	 */
	private void drawBackground() {
		paletteIndex = 99;

		if (this.paletteIndex > 99)
			this.paletteIndex = 99;
		if (this.paletteIndex < 0)
			this.paletteIndex = 0;
		for (int rowsToDraw = (this.bgLimit >> 4) + 1; --rowsToDraw >= 0;) {
			this.red = paletteTable[(this.paletteIndex * 3)];
			this.green = paletteTable[(this.paletteIndex * 3 + 1)];
			this.blue = paletteTable[(this.paletteIndex * 3 + 2)];
			canvasGraphics.setColor(this.red, this.green, this.blue);
			canvasGraphics.fillRect(0, rowsToDraw << 4, screenWidth, 16);
			canvasGraphics.drawLine(0, (rowsToDraw << 4) + 18, screenWidth,
					(rowsToDraw << 4) + 18);
			this.paletteIndex -= 4;
			if (this.paletteIndex < 0) {
				this.paletteIndex = 0;
			}
		}
		if (this.bgMode == 0) {
			canvasGraphics.drawImage(this.hillsImage, this.bgX, this.bgTop, 0);
		} else {
			canvasGraphics.drawRegion(this.cloudsImage, 0, 0, 194, 117, 2, this.bgX,
					this.bgTop, 0);
		}
		this.bgX2 = (this.bgX + this.bgTileW);
		do {
			if (this.bgMode == 0)
				canvasGraphics
						.drawImage(this.hillsImage, this.bgX2, this.bgTop, 0);
			else {
				canvasGraphics.drawRegion(this.cloudsImage, 0, 0, 194, 117, 2,
						this.bgX2, this.bgTop, 0);
			}
		} while ((this.bgX2 += this.bgTileW) < screenWidth);
		canvasGraphics.drawImage(this.bgMode == 0 ? this.groundImage
				: this.cloudsImage, this.bgOffsetX, this.bgOffsetY, 0);
		this.scrollPos = (this.bgOffsetX + this.bgStepX);
		do {
			canvasGraphics.drawImage(this.bgMode == 0 ? this.groundImage
					: this.cloudsImage, this.scrollPos, this.bgOffsetY, 0);
		} while ((this.scrollPos += this.bgStepX) < screenWidth);
	}

	/**
	 * One play frame, drawn back to front: camera and background, rain in mode 1, tiles, objects
	 * and the hero. Then come dropped items, pickups, pooled effects and the status bar, with any
	 * fade on top. The tile start indices come from the camera after updateCamera has moved it.
	 */
	private void runGameFrame() {
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
		updateCamera(this.hero.x, this.hero.y);
		drawBackground();
		// White is set here for updateRain, whose fillRect uses the current color.
		canvasGraphics.setColor(255, 255, 255);
		if (this.bgMode == 1) {
			updateRain();
		}
		this.tileColStart = (-this.cameraX >> 4);

		this.tileRowStart = (-this.cameraY >> 4);
		drawTileMap();
		
		updateObjects();
		hero.update(canvasGraphics, cameraX, cameraY);
		// The hero's death opens the game-over page during his update; the page, drawn again over
		// his own paint, ends the frame.
		if (this.mode == 17) {
			redrawGameOver();
			return;
		}
	
		canvasGraphics.setClip(0, 0, screenWidth, screenHeight);
		updateItems();
		updatePickups();
		// Walks the effects in use, from particlePool.current along the nextEffect links.
		for (Effects a1 = this.particlePool.current; a1 != null; a1 = a1.nextEffect) {
			a1.render(canvasGraphics, this.cameraX, this.cameraY);
		}
		drawStatusBar();
		if (fadePhase < 2) {
			updateFade();
			// The end of a fade in play, as of a beaten boss's red flash, lets the boss leave.
			exitReached |= fadePhase == 2;
		}

		if (this.mode == 5) {
			drawStatusIcons(3);
		}
		// Once the level's opening fade has reached phase 1, restartPending sets fadePhase to 2 so
		// the fade stops drawing.
		if (restartPending) {
			if (fadePhase < 1) {
				updateFade();
			} else {
				fadePhase = 2;
				restartPending = false;
			}
		}
	}

	/**
	 * Scatters a burst of items at (x, y). itemTier is the bound passed to randomInt when each
	 * item's kind is picked. Kinds 15 and 16 drop one item and the rest drop 1 + randomInt(5). If
	 * fewer slots are free, fewer items appear, without notice.
	 */
	public final void spawnItems(int x, int y, int kind) {

		switch (kind) {
		case 1:
		case 2:
			this.itemTier = 1;
			break;
		case 3:
		case 4:
		case 5:
		case 6:
		case 11:
		case 12:
		case 13:
			this.itemTier = 2;
			break;
		case 7:
		case 8:
		case 9:
			this.itemTier = 3;
			break;
		case 10:
		case 15:
		case 16:
			this.itemTier = 4;
			break;
		default:
			this.itemTier = 2;
		}
		if ((kind == 15) || (kind == 16)) {
			this.spawnCount = 1;
		} else {
			this.spawnCount = (1 + TileCollisionUtil.randomInt(5));
		}
		this.spawnedCount = 0;

		// Free slots are taken from the last index down. Each item gets a horizontal speed of a
		// random size and sign, a bounce height of 4 plus a roll, an upward speed of 3 plus a roll
		// bounded by that height, and a kind rolled under itemTier.
		for (loopI = itemX.length; --loopI >= 0;)
			if (this.itemKind[loopI] == -1) {
				this.itemX[loopI] = x;
				this.itemY[loopI] = y;

				 tempRoll = TileCollisionUtil.randomInt(3);
				this.itemDX[loopI] = ((byte) TileCollisionUtil.randomInt(2) == 0 ? (byte) tempRoll
						: (byte) (-tempRoll));
				this.itemBounce[loopI] = ((byte) (4 + TileCollisionUtil
						.randomInt(5)));
				tempRoll = (TileCollisionUtil.randomInt(this.itemBounce[loopI]) + 3);
				this.itemDY[loopI] = ((byte) tempRoll);
				this.itemKind[loopI] = ((byte) TileCollisionUtil
						.randomInt(this.itemTier));
				if (++this.spawnedCount == this.spawnCount)
					break;
			}
	}

	/**
	 * Moves, bounces, ages, draws and collects dropped items. A positive itemDY moves the item
	 * up, and it loses 1 per frame down to -8.
	 */
	private void updateItems() {

		for (loopI = this.itemX.length; --loopI >= 0;)
			if (this.itemKind[loopI] != -1) {
				if (!this.itemFrozen[loopI]) {
					this.itemY[loopI] -= this.itemDY[loopI];
					this.itemX[loopI] += this.itemDX[loopI];
					// A hit on either side reverses the horizontal speed.
					if (TileCollisionUtil.isBlockedRightByObject(this.itemX[loopI], this.itemY[loopI], loopI))

					{
						this.itemDX[loopI] = ((byte) (-this.itemDX[loopI]));
					} else if (TileCollisionUtil.isBlockedLeftAt(this.itemX[loopI], this.itemY[loopI]))

					{
						this.itemDX[loopI] = ((byte) (-this.itemDX[loopI]));
					}

					if (this.itemDY[loopI] > -8) {
						this.itemDY[loopI]-=1;
					}
					// The result of snapCeilingByIndex serves as the landing test below.
					this.onGround = TileCollisionUtil.snapCeilingByIndex(this.itemX[loopI], this.itemY[loopI], loopI);

					// While the item is rising, a hit reported by snapFloorByIndex stops the rise,
					// and the fall starts on the next frame.
					if ((this.itemDY[loopI] > 0)
							&& (TileCollisionUtil.snapFloorByIndex(
									this.itemX[loopI], this.itemY[loopI],
									loopI))) {

						this.itemDY[loopI] = 0;
					} else
						if((this.itemDY[loopI] <= 0)&& (this.onGround))
							{
												
						// Each landing lowers the next bounce by 2, so a start of 8 gives rises of
						// 6, 4, 2 and 0 before the item freezes. Landing faster than 6 resets the
						// height to 5. On freezing, itemDX becomes the bob step.
						if ((this.itemBounce[loopI] <= 0)) {
							this.itemFrozen[loopI] = true;
							this.itemDX[loopI] = 1;
							continue;
						}
						if (this.itemDY[loopI] < -6) {
							this.itemDY[loopI] = (this.itemBounce[loopI] = 5);
						} else {
							this.itemBounce[loopI] = ((byte) (this.itemBounce[loopI] - 2));
							this.itemDY[loopI] = this.itemBounce[loopI];
						}
					}
				}

				// Items last 150 frames, about 5.7 seconds at 38 ms a frame. From frame 101 they
				// blink, and at frame 151 the slot is freed.
				if (++this.itemAge[loopI] > 100) {

					if (this.itemAge[loopI] > 150) {
						this.itemAge[loopI] = 0;
						this.itemKind[loopI] = -1;
						this.itemFrozen[loopI] = false;
						this.itemBlinkTick[loopI] = 0;
						this.itemBobTick[loopI] = 0;
						continue;
					}
					// blink: drawn only on every second frame once old
					if (++this.itemBlinkTick[loopI] == 2) {
						this.itemBlinkTick[loopI] = 0;
						canvasGraphics.drawRegion(this.itemSheet, 0,
								this.frameOffsets[this.itemKind[loopI]],
								this.frameSizes[this.itemKind[loopI]],
								this.frameSizes[this.itemKind[loopI]], 0,
								this.itemX[loopI] + this.cameraX,
								this.itemY[loopI] + this.cameraY, 0);
					}
				} else {
					canvasGraphics.drawRegion(this.itemSheet, 0,
							this.frameOffsets[this.itemKind[loopI]],
							this.frameSizes[this.itemKind[loopI]],
							this.frameSizes[this.itemKind[loopI]], 0,
							this.itemX[loopI] + this.cameraX,
							this.itemY[loopI] + this.cameraY, 0);
				}
				// A frozen item bobs: every 10 frames it moves by itemDX (1) and the sign flips,
				// so it alternates between two heights one pixel apart.
				if ((this.itemFrozen[loopI])
						&& (++this.itemBobTick[loopI] == 10)) {
					this.itemBobTick[loopI] = 0;

					this.itemY[loopI] -= this.itemDX[loopI];
					this.itemDX[loopI] = ((byte) (-this.itemDX[loopI]));
				}

				// The pickup box is offset by 3 and made 3 pixels smaller than the frame. Kinds 0
				// to 2 add 3, 5 or 10 coins and show the coin label, and kind 3 adds 25 health.
				// The burst effect starts at the item's center, and the slot is freed.
				if (TileCollisionUtil.rectsOverlap(this.hero.x, this.hero.y, this.hero.width,
						this.hero.height, this.itemX[loopI] + 3, this.itemY[loopI] + 3,

						this.frameSizes[this.itemKind[loopI]] - 3,
						this.frameSizes[this.itemKind[loopI]] - 3)) {
					switch (this.itemKind[loopI]) {
					case 0:
						collectCoin(3);
						resetHudPulse();
						break;
					case 1:
						collectCoin(5);
						resetHudPulse();
						break;
					case 2:
						collectCoin(10);
						resetHudPulse();
						break;
					case 3:
						hero.addHealth(25);
					}
					pooledEffect = this.particlePool.acquire();
					pooledEffect.startItem(
							this.itemX[loopI]
									+ (this.frameSizes[this.itemKind[loopI]] >> 1),
							this.itemY[loopI]
									+ (this.frameSizes[this.itemKind[loopI]] >> 1));
					this.itemAge[loopI] = 0;
					this.itemKind[loopI] = -1;
					this.itemFrozen[loopI] = false;
					this.itemBlinkTick[loopI] = 0;
					this.itemBobTick[loopI] = 0;
				}
			}
	}

	/**
	 * Makes drawStatusBar slide the coin label back in from where it is, starting at speed 5, and
	 * hold it for 30 frames.
	 */
	private void resetHudPulse() {
		this.hpBarPulse = true;
		this.labelTimer = 0;
		this.hpBarStep = 5;
	}

	/**
	 * Fixed pickups bob and can be collected even when off screen; only their drawing is skipped.
	 * Type 5 uses a 12x18 frame, while the other types are square.
	 */
	private void updatePickups() {

		for (loopI = this.pickupSlots; --loopI >= 0;)
			if (this.pickupType[loopI] != -1) {
				if (isPickupOnScreen()) {
					if (this.pickupType[loopI] == 5)
						canvasGraphics.drawRegion(this.itemSheet, 0,
								this.frameOffsets[5], 12, 18, 0,
								this.pickupX[loopI] + this.cameraX,
								this.pickupY[loopI] + this.cameraY, 0);
					else {
						canvasGraphics.drawRegion(this.itemSheet, 0,
								this.frameOffsets[this.pickupType[loopI]],
								this.frameSizes[this.pickupType[loopI]],
								this.frameSizes[this.pickupType[loopI]], 0,
								this.pickupX[loopI] + this.cameraX,
								this.pickupY[loopI] + this.cameraY, 0);
					}
				}

				// Every 10 frames the low bit of y flips, moving the pickup 1 pixel between two
				// fixed heights.
				if (++this.pickupTick[loopI] == 10) {
					this.pickupTick[loopI] = 0;
					this.pickupY[loopI] ^= 1;
				}

				if (TileCollisionUtil.rectsOverlap(this.hero.x, this.hero.y, this.hero.width,
						this.hero.height, this.pickupX[loopI] + 3,
						this.pickupY[loopI] + 3,
						this.frameSizes[this.pickupType[loopI]] - 3,
						this.frameSizes[this.pickupType[loopI]] - 3)) {
					// Types 0, 1, 2 and 4 add 3, 5, 10 and 50 coins. Types 3 and 5 add 20 and 68
					// health. Types 6 to 13, the bonus pickups, set bonusUnlocked[type - 6] and
					// count toward bonusesFound.
					switch (this.pickupType[loopI]) {
					case 0:
						collectCoin(3);
						resetHudPulse();
						break;
					case 1:
						collectCoin(5);
						resetHudPulse();
						break;
					case 2:
						collectCoin(10);
						resetHudPulse();
						break;
					case 3:
						hero.addHealth(20);
						break;
					case 4:
						collectCoin(50);
						resetHudPulse();
						break;
					case 5:
						hero.addHealth(68);
						break;
					default:
						this.bonusUnlocked[(this.pickupType[loopI] - 6)] = true;
						this.bonusesFound+=1;
					}
					pooledEffect = this.particlePool.acquire();
					pooledEffect.startItem(
							this.pickupX[loopI]
									+ (this.frameSizes[this.pickupType[loopI]] >> 1),
							this.pickupY[loopI]
									+ (this.frameSizes[this.pickupType[loopI]] >> 1));
					this.pickupType[loopI] = -1;
				}
			}
	}

	/**
	 * Coins and score rise together, and each is capped at 9999 on its own.
	 */
	private void collectCoin(int amount) {
		this.coins += amount;
		this.score += amount;
		if (this.coins > 9999)
			this.coins = 9999;
		if (this.score > 9999)
			score = 9999;
	}

	/**
	 * Tests slot loopI, so it may only be called from the loopI loop in updatePickups. Camera
	 * offsets are negative, so -cameraX and -cameraY are the world coordinates of the view's left
	 * and top edges.
	 */
	private boolean isPickupOnScreen() {
		if ((this.pickupY[loopI] > -this.cameraY + screenHeight)
				|| (this.pickupY[loopI]
						+ this.frameSizes[this.pickupType[loopI]] < -this.cameraY)
				|| (this.pickupX[loopI] > -this.cameraX + screenWidth)
				|| (this.pickupX[loopI]
						+ this.frameSizes[this.pickupType[loopI]] <= -this.cameraX)) {
				return false;
		}
		return true;
	}

	/**
	 * Starts a ramp of 20 per frame from startAlpha: upward from 0, downward from any other value.
	 * Either way, 13 frames reach the far end, since 0 + 13 * 20 = 260 clamps to 255. holdTicks is
	 * how many halted frames updateFade waits before ramping back.
	 */
	public final void startFade(int holdTicks, int startAlpha) {

		fadeHalted = false;
		fadePhase = 0;
		fadeHoldTicks = (byte) holdTicks;
		fadeTick = 0;

		fadeAlpha = startAlpha;
		this.fadeStep = (startAlpha == 0 ? 20 : -20);
	}

	/**
	 * On each ramp frame, applies fadeAlpha to pixelBuffer, rebuilds fadeImage, and tiles it over
	 * tilesWide by tilesHigh cells of 32 pixels. At either end the step reverses, fadePhase goes
	 * up by one and the fade halts, reusing the last image until the hold passes. Callers read
	 * fadePhase and fadeAlpha to detect the end.
	 */
	private void updateFade() {
		if (!fadeHalted) {
			fadeAlpha += fadeStep;
			 
			if (fadeAlpha > 255)
				fadeAlpha = 255;
			if (fadeAlpha < 0)
				fadeAlpha = 0;
			
			TileCollisionUtil.setAlphaAll(
					pixelBuffer, 
					fadeAlpha);
			this.fadeImage = Image.createRGBImage(
					pixelBuffer, 
					32, 
					32, true);
		}
		for (loopI = this.tilesHigh; --loopI >= 0;) {
			for (loopJ = this.tilesWide; --loopJ >= 0;) {
				canvasGraphics.drawImage(this.fadeImage, loopJ << 5, loopI << 5,
						0);
			}
		}
		if (!this.fadeHalted) {
			
			if ((  fadeAlpha >= 255)||(fadeAlpha<=0)) {
				
				fadeStep = -fadeStep;
				fadePhase+=1;
				fadeHalted = true;
			}
		} else if ((fadeHalted) && (++this.fadeTick == fadeHoldTicks)) {
			this.fadeTick = 0;
			this.fadeHalted = false;
		}
	}

	public final void resetHero() {
		this.hero.startRecovery();
	}

	/**
	 * Reaching the exit x while standing exactly at exitFloorY starts the victory state and the
	 * mode 1 camera pan.
	 */
	private void checkLevelEnd(int x, int y) {
		if ((x >= this.exitLeft) && (y == this.exitFloorY)) {

			hero.startVictory();
			this.cameraMode = 1;
			TileCollisionUtil.levelMode = 1;
			this.scrollMaxX = (-exitLeft - 5);
		}
	}

	/**
	 * Applies a rightward camera move. Outside the cutscene it checks for the level end and clamps
	 * at scrollMaxX. In the cutscene the camera is held between minCameraX, the map's right end,
	 * and scrollMaxX. When the camera is not clamped, at speed 3 or more the near layer moves 1
	 * pixel per call and the far layer every other call. At speed 1 or 2 only the near layer
	 * moves, every other call, and at speed 0 or below neither moves.
	 */
	public final void advanceScroll(int x, int y) {

		if (!cutscene) {
			checkLevelEnd(x, y);
			if (this.cameraX < scrollMaxX) {
				this.cameraX = scrollMaxX;
				return;
			}
			if (cameraSpeed >= 3) {
				this.bgOffsetX-=1;
				if (++this.scrollTickB % 2 == 0)
					bgX-=1;
			} else if ((cameraSpeed < 3) && (cameraSpeed > 0)
					&& (++this.scrollTickB % 2 == 0)) {
				this.bgOffsetX-=1;
			}
		} else {
			if (this.cameraX < minCameraX) {
				this.cameraX = minCameraX;
				return;
			}
			if (cameraSpeed >= 3) {
				this.bgOffsetX-=1;
				if (++this.scrollTickB % 2 == 0)
					bgX-=1;
			} else if ((cameraSpeed < 3) && (cameraSpeed > 0)
					&& (++this.scrollTickB % 2 == 0)) {
				this.bgOffsetX-=1;
			}
			if (this.cameraX > scrollMaxX)
				this.cameraX = scrollMaxX;
		}
	}

	/**
	 * The mirror of advanceScroll for leftward moves. Outside the cutscene the camera stops at 0,
	 * the map's left edge. In the cutscene it stops at scrollMaxX, so the view cannot return past
	 * the exit area.
	 */
	public final void retreatScroll() {
		if (!cutscene) {
			if (this.cameraX > 0) {
				this.cameraX = 0;
				return;
			}
			if (cameraSpeed >= 3) {
				this.bgOffsetX+=1;
				if (++this.scrollTickB % 2 == 0)
					bgX+=1;
			} else if ((cameraSpeed < 3) && (cameraSpeed > 0)
					&& (++this.scrollTickB % 2 == 0)) {
				this.bgOffsetX+=1;
			}
		} else {
			if (this.cameraX > scrollMaxX) {
				this.cameraX = scrollMaxX;
				return;
			}
			if (cameraSpeed >= 3) {
				this.bgOffsetX+=1;
				if (++this.scrollTickB % 2 == 0)
					bgX+=1;
			} else if ((cameraSpeed < 3) && (cameraSpeed > 0)) {
				if (++this.scrollTickB % 2 == 0)
					bgOffsetX+=1;
			}
		}
	}

	/**
	 * Moves the camera to follow the hero, whose screen position is worldX and worldY. Facing
	 * right, the speed depends on his distance from centerX. On a 176-wide screen (centerX 88), a
	 * hero at x 50 with right not held gives speed 2, while 88 to 93 gives 3 and 94 or more gives
	 * 5. Facing left mirrors this. cameraMode 1 instead pans right 5 pixels a frame until it
	 * reaches the exit area or the map end, then starts the cutscene.
	 */
	private void updateCamera(int playerX, int playerY) {
		int worldX = playerX + this.cameraX;
		int worldY = playerY + this.cameraY;
		if (this.cameraMode == 0) {
			if (!hero.facingLeft) {
				if (worldX < this.centerX) {
					if (rightHeld) {
						if (worldX >= this.centerX - 50)
							cameraSpeed = 2;
						else
							cameraSpeed = 0;
					} else if ((worldX >= this.centerX - 30)
							&& (worldX < this.centerX))
						cameraSpeed = 3;
					else if ((worldX >= this.centerX - 40)
							&& (worldX < this.centerX - 30))
						cameraSpeed = 2;

					else if ((worldX >= this.centerX - 50)
							&& (worldX < this.centerX - 40))
						cameraSpeed = 1;

					else if ((worldX < this.centerX - 50)
							&& (worldX > this.centerX - 60))
						cameraSpeed = 0;

					else if (worldX < this.centerX - 60) {
						cameraSpeed = -4;
						this.cameraX -= cameraSpeed;
						if (this.cameraX > 0) {
							this.cameraX += cameraSpeed;
							cameraSpeed = 0;
						}
						if (this.cameraX > 0)
							this.cameraX = 0;
					}
				} else if ((worldX >= this.centerX)
						&& (worldX < this.centerX + 6))
					cameraSpeed = 3;
				else if (worldX >= this.centerX + 6)
					cameraSpeed = 5;
				this.cameraX -= cameraSpeed;
				advanceScroll(playerX, playerY);
			} else if (hero.facingLeft) {
				if (worldX > this.centerX) {
					if (leftHeld) {
						if (worldX <= centerX + 25)
							cameraSpeed = 2;
						else
							cameraSpeed = 0;
					} else if ((worldX >= this.centerX)
							&& (worldX < this.centerX + 9))
						cameraSpeed = 3;
					else if ((worldX >= this.centerX + 9)
							&& (worldX < this.centerX + 18))
						cameraSpeed = 2;
					else if ((worldX >= this.centerX + 18)
							&& (worldX < this.centerX + 25))
						cameraSpeed = 1;
					else if (worldX > centerX + 25) {
						cameraSpeed = 0;
					}
				} else if ((worldX <= this.centerX)
						&& (worldX > this.centerX - 6))
					cameraSpeed = 3;
				else if (worldX <= this.centerX - 6)
					cameraSpeed = 5;
				this.cameraX += cameraSpeed;
				this.retreatScroll();
			}
			// The camera moves 5 pixels a frame whenever the hero's screen y is outside the
			// 10-pixel band ending at cameraTargetY, clamped to the map's top and bottom.
			if (worldY > this.cameraTargetY) {
				this.cameraY-=5;
				if (this.cameraY < this.minCameraY)
					this.cameraY = this.minCameraY;
			} else if (worldY < this.cameraTargetY - 10) {
				this.cameraY+=5;
				if (this.cameraY > 0)
					this.cameraY = 0;
			}
		} else if (this.cameraMode == 1) {
			this.cameraX -= 5;
			this.bgOffsetX-=3;
			this.bgX-=1;
			if (this.cameraX <= -this.exitLeft - 16) {
				this.cameraMode = 0;
				this.cutscene = true;
			}
			if (this.cameraX <= this.minCameraX) {

				this.cameraX = this.minCameraX;
				this.scrollMaxX = this.minCameraX;
				this.cameraMode = 0;
				this.cutscene = true;
			}
		}
		// Both layer offsets wrap within one image width, so the repeats in drawBackground always
		// start at or left of 0.
		if (this.bgOffsetX > 0)
			this.bgOffsetX = (-this.bgStepX);
		else if (this.bgOffsetX < -this.bgStepX)
			this.bgOffsetX = 0;
		if (bgX > 0)
			bgX = (-bgTileW);
		else if (bgX < -bgTileW)
			bgX = 0;
		// Hands the hero his screen position for this frame.
		hero.setOffset(playerX + this.cameraX, playerY + this.cameraY);
	}

	/**
	 * Draws the coin label at labelX and the health bar every play frame. While hpBarPulse is set,
	 * the label slides right to x 10, with its step growing by 1 a frame up to 10, and stays there
	 * 30 frames. After that it slides left to labelTargetX. From -60 at step 5 it reaches 10 in
	 * nine frames.
	 */
	private void drawStatusBar() {

		updateCoinText();

		canvasGraphics.drawRegion(this.uiImage, 168, 1, 8, 10, 0, this.labelX,
				this.labelY - 1, 0);
		TileCollisionUtil.drawText(canvasGraphics, this.coinText, this.labelX + 11,

				this.labelY);
		if (this.hpBarPulse) {
			if (this.labelX < 10)
				this.labelX += this.hpBarStep;
			if (this.hpBarStep < 10)
				this.hpBarStep+=1;
			if (this.labelX >= 10) {
				this.labelX = 10;
				if (++this.labelTimer == 30) {
					this.labelTimer = 0;
					this.hpBarPulse = false;
					this.hpBarStep = 3;
				}
			}
		} else {
			if (this.hpBarStep < 10)
				this.hpBarStep+=1;
			if (this.labelX > this.labelTargetX)
				this.labelX -= (this.hpBarStep);
		}

		canvasGraphics.setColor(190, 255, 190);
		canvasGraphics.fillRect(this.healthBarX, this.healthBarY + 1,
				this.hero.health > 0 ? this.hero.health : 0, 1);
		canvasGraphics.setColor(1, 170, 1);
		canvasGraphics.fillRect(this.healthBarX, this.healthBarY + 2,
				this.hero.health > 0 ? this.hero.health : 0, 2);
		canvasGraphics.drawRegion(this.uiImage, 0, 0, 84, 14, 0, this.barX,
				this.barY, 0);
	}

	/**
	 * Records the level size in 16-pixel tiles and hands the canvas to TileCollisionUtil through
	 * bindLevel.
	 */
	private void setMapSize(int height, int width, int extra) {
		this.mapHeight = height;
		this.mapWidth = width;

		TileCollisionUtil.bindLevel(this);
	}

	/**
	 * Clears the per-run counters, pickup slots, object counts and camera; the map, hero and shop
	 * flags are left as they are.
	 */
	private void resetGameState() {
		this.cutscene = false;
		TileCollisionUtil.levelMode = 0;
		this.rank = 0;
		this.rankText = "a";
		bonusTotal = 0;
		this.bonusesFound = 0;
		this.score = 0;
		this.kills = 0;
		this.objectCount = 0;
		this.objCount = 0;
		this.pickupCount = 0;
		// Fixed pickups are cleared because loadLevel adds them from the map scan, starting at
		// pickupCount 0.
		for (loopI = pickupSlots; --loopI >= 0;)
			this.pickupType[loopI] = -1;
		this.cameraX = 0;
		this.cameraY = 0;
		this.cameraMode = 0;
		this.labelX = 10;
		this.hpBarPulse = true;
		this.labelTimer = 0;
		sparkCount = 0;

		Runtime.getRuntime().gc();
	}

	/**
	 * The ground layer sits at the screen bottom and the hills 50 pixels above its top, and the
	 * sky bands stop at the top of the hills.
	 */
	private void setupBackgroundA() {
		bgMode = 0;
		bgStepX = groundImage.getWidth();
		bgTileW = hillsImage.getWidth();
		bgOffsetY = screenHeight - groundImage.getHeight();
		bgTop = bgOffsetY - 50;
		bgLimit = bgTop;
		this.tileImage = this.tileSetA;
	}

	/**
	 * Cloud layers for levels 3 to 9. The sky runs 50 pixels into the far layer, the rain is
	 * reseeded, and tileImage switches along with the background.
	 */
	private void setupBackgroundB() {
		bgMode = 1;
		bgStepX = cloudsImage.getWidth();
		bgTileW = bgStepX;
		bgOffsetY = (screenHeight - this.cloudsImage.getHeight());
		bgTop = (bgOffsetY - 40);
		bgLimit = (bgTop + 50);
		initRain();
		this.tileImage = this.tileSetB;
	}

	/**
	 * Fills entries 100 down to 1 from the current red, green and blue. Entry 100 is the base
	 * color, and each entry below is 3 lower per channel, stopping at 0. red, green and blue are
	 * left at the darkest values.
	 */
	private void buildPalette() {
		for (loopI = 100; loopI > 0; loopI--) {
			paletteTable[(loopI * 3)] = this.red;
			paletteTable[(loopI * 3 + 1)] = this.green;
			paletteTable[(loopI * 3 + 2)] = this.blue;
			if (this.blue > 3) {
				blue -= 3;
			} else {
				this.blue = 0;
			}
			if (this.green > 3) {
				green-=3;
			} else {
				this.green = 0;
			}
			if (this.red > 3) {
				red-=3;
			} else {
				this.red = 0;
			}
		}
	}

	/**
	 * Sets the size, object capacity and backgrounds for each level, then reads the map file and
	 * turns its marker codes into objects, pickups, the exit and the hero. Levels 1 to 3 also set
	 * the sky palette and a 15-entry sparks array. Bonus totals are added up along the way for
	 * buildStatsText.
	 */
	private void loadLevel(int level) {
		try {
			switch (level) {
			case 1:
				setMapSize(30, 165, 16);
				this.gameObjects = new BaseSprite[60];
				this.sparks = new Effect[15];
				// Bonus flags already set in the progress add to bonusesFound up front, matching the
				// pickups the map scan below does not place again.
				if (this.bonusUnlocked[0])
					this.bonusesFound+=1;
				if (this.bonusUnlocked[3])
					this.bonusesFound+=1;

				this.red = 117;
				this.green = 166;
				this.blue = 186;
				buildPalette();
				setupBackgroundA();
				break;
			case 2:
				setMapSize(30, 165, 16);
				this.gameObjects = new BaseSprite[62];
				this.sparks = new Effect[15];
				if (this.bonusOwned[0]) {
					this.bonusesFound+=1;
				}
				this.red = 117;
				this.green = 166;
				this.blue = 186;
				buildPalette();
				setupBackgroundA();
				break;
			case 3:
				setMapSize(48, 107, 16);
				this.gameObjects = new BaseSprite[69];
				this.sparks = new Effect[15];
				if (this.bonusUnlocked[4]) {
					this.bonusesFound+=1;
				}
				this.red = 150;
				this.green = 190;
				this.blue = 220;
				buildPalette();
				setupBackgroundB();
				break;
			case 4:
				setMapSize(14, 50, 16);
				this.gameObjects = new BaseSprite[60];
				if (this.bonusOwned[3]) {
					this.bonusesFound+=1;
				}
				setupBackgroundB();
				break;
			case 5:
				setMapSize(14, 50, 16);
				this.gameObjects = new BaseSprite[20];
				setupBackgroundB();
				if (this.bonusUnlocked[7]) {
					this.bonusesFound+=1;
				}
				break;
			case 6:
				setMapSize(14, 50, 16);
				this.gameObjects = new BaseSprite[20];
				setupBackgroundB();
				if (this.bonusUnlocked[1]) {
					this.bonusesFound+=1;
				}
				if (this.bonusOwned[1]) {
					this.bonusesFound+=1;
				}
				break;
			case 7:
				setMapSize(14, 50, 16);
				this.gameObjects = new BaseSprite[20];
				setupBackgroundB();
				if (this.bonusUnlocked[2]) {
					this.bonusesFound+=1;
				}
				if (this.bonusUnlocked[6]) {
					this.bonusesFound+=1;
				}
				break;
			case 8:
				setMapSize(14, 50, 16);
				this.gameObjects = new BaseSprite[20];
				setupBackgroundB();
				if (this.bonusOwned[2]) {
					this.bonusesFound+=1;
				}
				break;
			case 9:
				setMapSize(14, 50, 16);
				this.gameObjects = new BaseSprite[20];
				setupBackgroundB();
				if (this.bonusUnlocked[5]) {
					this.bonusesFound+=1;
				}
				break;
			}
			
			// The view covers the screen plus two extra 16-pixel cells each way, capped at the map
			// size; a 176x208 screen gives 13 by 15.
			viewCols = ((screenWidth >> 4) + 2);
			viewRows = ((screenHeight >> 4) + 2);
			if (viewCols > this.mapWidth)
				viewCols = this.mapWidth;
			if (viewRows > this.mapHeight)
				viewRows = this.mapHeight;
			String mapName = "map" + level;
			InputStream stream;
			int available;
			// The map file is read whole, sized by available(), as mapHeight rows of mapWidth
			// bytes; for level 1 the scan reads 30 * 165 = 4950 bytes.
			available=(stream = getClass()
					.getResourceAsStream(mapName)).available();
			this.mapData=new byte[available];
			stream.read(this.mapData, 0, available);
			stream.close();
			// The scan runs from the last row and column back to the first. Spawned objects stand
			// on the bottom of their cell, at y = (row + 1) * 16.
			for (int rows = this.mapHeight; --rows >= 0;) {
				this.rowBase = (rows * this.mapWidth);
				for (int cols = this.mapWidth; --cols >= 0;) {
					
					switch (tmp = this.mapData[(this.rowBase+ cols)]
							) {
					// Exit marker. Objects stand on the bottom of their cell, so row r gives y =
					// (r+1)*16. A marker in column 100 gives exitX 1600 and exitLeft 1579.
					// scrollMaxX is the camera offset that puts exitLeft 21 pixels left of the
					// right screen edge.
					case -128:
						exitX = (cols << 4);
						exitY = (rows+1 << 4);
						exitLeft = (exitX - 21);
						scrollMaxX = (-exitLeft + screenWidth - 21);
						exitFloorY = (exitY - 29);

						TileCollisionUtil.wallLimitX = (exitLeft + 21);

						break;
					case -100:
						this.gameObjects[this.objectCount++] = new Crawler(this, cols << 4,
								rows +1 << 4);
						break;
					case -101:
						this.gameObjects[this.objectCount++] = new HeroSprite(this, cols << 4,
								rows +1 << 4);
						break;
					case -102:
						this.gameObjects[this.objectCount++] = new Creature(this, cols << 4,
								rows +1 << 4);
						break;
					case -103:
						this.gameObjects[this.objectCount++] = new Player2(this, cols << 4,
								rows +1 << 4);
						break;
					case -83:
					case -82:
					case -81:
					case -80:
					case -79:
					case -78:
					case -77:
					case -76:
						// Codes -76 to -83 are the eight bonus pickups: -76 is bonus 0 and -83 is
						// bonus 7. A bonus already unlocked is not placed again, but it still
						// counts toward bonusTotal, the divisor in buildStatsText.
						if( !this.bonusUnlocked[-(76 + tmp)]){
							addPickup(cols, rows);
						}
						
						this.bonusTotal++;
						break;
					case -75:
					case -74:
					case -73:
					case -72:
					case -71:
					case -70:
						// Codes -70 to -75 are plain pickups; addPickup turns them into types 0 to
						// 5.
						addPickup(cols, rows);
						break;
					case -25:
						this.gameObjects[this.objectCount++] = new ShooterEnemy(this, cols << 4,
								rows +1 << 4, 2);
						break;
					case -18:
						this.gameObjects[this.objectCount++] = new Crate(this, cols << 4,
								rows +1 << 4, 1);
						break;
					case -17:
						this.gameObjects[this.objectCount++] = new Crate(this, cols << 4,
								rows +1 << 4, 0);
						break;
					case -16:
						this.gameObjects[this.objectCount++] = new Ox(this, cols << 4,
								rows +1 << 4);
						break;
					case -15:
						this.gameObjects[this.objectCount++] = new Goblin(this, cols << 4,
								rows +1 << 4);
						break;
					case -14:
						this.gameObjects[this.objectCount++] = new Shooter(this, cols << 4,
								rows +1 << 4, 0);
						break;
					case -13:
						this.gameObjects[this.objectCount++] = new Shooter(this, cols << 4,
								rows +1 << 4, 2);
						break;
					case -12:
						this.gameObjects[this.objectCount++] = new HomingEnemy(this, cols << 4,
								rows +1 << 4);
						break;
					case -11:
						this.gameObjects[this.objectCount++] = new ShooterEnemy(this, cols << 4,
								rows +1 << 4, 0);
						break;
					case -10:
						this.gameObjects[this.objectCount++] = new BouncerEnemy(this, cols << 4,
								rows +1 << 4);
						break;
					case -9:
						this.gameObjects[this.objectCount++] = new WalkerEnemy(this, cols << 4,
								rows +1 << 4);
						break;
					case -8:
						this.gameObjects[this.objectCount++] = new RocketEnemy(this, cols << 4,
								rows +1 << 4);
						break;
					case -7:
						this.gameObjects[this.objectCount++] = new Missile(this, cols << 4,
								rows +1 << 4);
						break;
					case -6:
						this.gameObjects[this.objectCount++] = new Bird(this, cols << 4,
								rows +1 << 4);
						break;
					case -5:
						this.gameObjects[this.objectCount++] = new Flyer(this, cols << 4,
								rows +1 << 4);
						break;
					case -4:
						this.gameObjects[this.objectCount++] = new Slime(this, cols << 4,
								rows +1 << 4);
						break;
					case -3:
						this.gameObjects[this.objectCount++] = new Patroller(this, cols << 4,
								rows +1 << 4);
						break;
					case -2:
						// The hero is created once and kept across levels; later levels only
						// respawn him at the marker's x for that level.
						if (this.hero == null)
							this.hero = new Player3(this, cols << 4, level);
						else
							this.hero.respawn(cols << 4, level);
						break;
					default:
						// Codes -31 to -69 are stored in the obj tables, with y at the top of the
						// cell, up to 20 entries.
						if ((tmp < -30) && (tmp > -70)) {
							this.objType[this.objCount] = ((byte) tmp);
							this.objX[this.objCount] = (cols << 4);
							this.objY[this.objCount] = (rows << 4);
							this.objCount++;
						}
						break;
					}
				}
			}
			
			// Even levels add one more to bonusTotal; each of them also checks a bonusOwned flag
			// above.
			if ((level == 2) || (level == 4) || (level == 6) || (level == 8)) {
				this.bonusTotal++;
			}
			// The hero gets a copy of exitLeft, and the health bar frame is placed at (10, 10).
			this.hero.exitLeft = exitLeft;
			setHealthBarPos(10, 10);
		} catch (Exception ex) {
			System.out.println(ex + "loadMap error");
		}
	}

	/**
	 * Turns the marker code in tmp into pickup type -(tmp + 70): -70 gives 0, -75 gives 5 and -76
	 * gives 6. The pickup rests 4 pixels above the cell bottom; row 10 with a 12-pixel frame gives
	 * 11 * 16 - 12 - 4 = 160.
	 */
	private void addPickup(int x, int y) {
		this.pickupType[this.pickupCount] = ((byte) (-(tmp + 70)));
		this.pickupX[this.pickupCount] = (x << 4);
		this.pickupY[this.pickupCount] = ((y+1 << 4)
				- this.frameSizes[this.pickupType[this.pickupCount]] - 4);
		this.pickupCount++;
	}

	/**
	 * The bar fill starts 14 pixels right of and 5 pixels below the frame's corner.
	 */
	private void setHealthBarPos(int x, int y) {
		this.barX = x;
		this.barY = y;
		this.healthBarX = (x + 14);
		this.healthBarY = (y + 5);
	}

	/**
	 * minCameraX is the offset that puts the map's right edge at the screen's right edge. Level 1
	 * is 165 * 16 = 2640 pixels wide, so on a 176-wide screen minCameraX is -2464. minCameraY does
	 * the same vertically, with 7 pixels more.
	 */
	private void computeLevelBounds() {
		this.mapPixelW = (this.mapWidth << 4);
		this.mapPixelH = (this.mapHeight << 4);
		this.minCameraX = (-this.mapPixelW + screenWidth);
		this.minCameraY = (-this.mapPixelH + screenHeight + 7);
	}

	/**
	 * Allocates only missing arrays, so a repeated call keeps the current particles.
	 */
	private void allocParticles() {
		if (this.particleLife == null)
			this.particleLife = new int[this.particleMax];
		if (this.particleDirX == null)
			this.particleDirX = new int[this.particleMax];
		if( this.particleVelY == null){
			this.particleVelY=new int[this.particleMax];
		}
	}

	/**
	 * Seeds each rain drop at a random screen position with a life, drift sign, fall speed and
	 * size. It needs the arrays from both allocators.
	 */
	private void initRain() {

		for (loopI = this.particleMax; --loopI >= 0;) {
			particleX[loopI] = TileCollisionUtil.randomInt(screenWidth);
			particleY[loopI] = TileCollisionUtil.randomInt(screenHeight);
			particleLife[loopI] = TileCollisionUtil.randomInt(6);
			particleDirX[loopI] = (TileCollisionUtil.randomInt(2) == 0 ? 1 : -1);
			this.particleVelY[loopI] = (2 + TileCollisionUtil.randomInt(5));
			particleSize[loopI] = (1 + TileCollisionUtil.randomInt(2));
		}
	}

	/**
	 * Drops with an even x flip their drift when their life runs out. Each frame a drop drifts 1
	 * pixel sideways and falls velY / 2 pixels, so 1 pixel at velY 3. A drop that leaves the view
	 * is reborn on the view's top edge at a random x, in world coordinates.
	 */
	private void updateRain() {

		for (loopI = this.particleMax; --loopI >= 0;) {
			if ((particleX[loopI] % 2 == 0) && (--particleLife[loopI] <= 0)) {
				particleLife[loopI] = TileCollisionUtil.randomInt(10);
				particleDirX[loopI] *= -1;
			}
			particleX[loopI] += particleDirX[loopI];
			particleY[loopI] += particleVelY[loopI] / 2;
			this.particleVisible = isParticleVisible();
			if (this.particleVisible)
				canvasGraphics.fillRect(particleX[loopI] + this.cameraX,
						particleY[loopI] + this.cameraY,
						particleSize[loopI], particleSize[loopI]);
			else {
				particleX[loopI] = (TileCollisionUtil.randomInt(screenWidth) - this.cameraX);
				particleY[loopI] = -this.cameraY;
				particleLife[loopI] = TileCollisionUtil.randomInt(6);
				particleDirX[loopI] = (TileCollisionUtil.randomInt(2) == 0 ? 1
						: -1);
				this.particleVelY[loopI] = (3 + TileCollisionUtil.randomInt(5));
				particleSize[loopI] = (1 + TileCollisionUtil.randomInt(2));
			}
		}
	}

	/**
	 * Tests the particle at loopI; a point on an edge of the view counts as outside.
	 */
	private boolean isParticleVisible() {
		if ((this.particleY[loopI] >= -this.cameraY + screenHeight)
				|| (this.particleY[loopI] <= -this.cameraY)
				|| (this.particleX[loopI] >= -this.cameraX + screenWidth)
				|| (this.particleX[loopI] <= -this.cameraX)) {

			return false;
		}
		return true;
	}

	private void allocSnow() {
		if (this.particleX == null)
			this.particleX = new int[this.particleMax];
		if (this.particleY == null)
			this.particleY = new int[this.particleMax];
		if (this.particleSize == null)
			this.particleSize = new int[this.particleMax];
		if (this.particleSpeed == null)
			this.particleSpeed = new int[this.particleMax];
	}

	/**
	 * All flakes start just past the right edge, at random heights, with a leftward speed of -(1 +
	 * roll). Flakes use screen coordinates, so the snow ignores the camera.
	 */
	private void initSnow() {
		for (loopI = this.particleMax; --loopI >= 0;) {
			particleSize[loopI] = (TileCollisionUtil.randomInt(2) + 1);
			particleX[loopI] = (screenWidth + 2);
			particleY[loopI] = (TileCollisionUtil.randomInt(screenHeight));
			this.particleSpeed[loopI] = (-(1 + TileCollisionUtil.randomInt(7)));
		}
	}

	/**
	 * A flake that passes x -2 is reborn at the right edge with a new size, height and speed. The
	 * caller sets the drawing color first.
	 */
	private void updateSnow() {

		for (loopI = this.particleMax; --loopI >= 0;) {
			particleX[loopI] += particleSpeed[loopI];
			if (particleX[loopI] < -2) {
				this.particleSize[loopI] = (TileCollisionUtil.randomInt(2) + 1);
				particleX[loopI] = (screenWidth + 2);
				particleY[loopI] = TileCollisionUtil.randomInt(screenHeight);
				particleSpeed[loopI] = (-(1 + TileCollisionUtil.randomInt(7)));
			}
			canvasGraphics.fillRect(particleX[loopI], particleY[loopI],
					particleSize[loopI], particleSize[loopI]);
		}
	}

	/**
	 * Dispatches one frame on mode and flushes the whole screen. Modes 6, 13, 14 and 17 have no
	 * case here; their pages are drawn by their enter and redraw methods on key presses, and the
	 * flush shows what is already in the buffer.
	 */
	private void renderFrame() {
		switch (mode) {
		case 0:
			updateTitleFade();
			break;
		case 1:
			updateIntroSlide();
			break;
		case 2:
			drawMainMenu();
			break;
		case 3:
			drawLevelSelect();
			break;
		case 4:
			drawPurchase();
			break;
		case 5:
			runGameFrame();
			break;
		case 9:
			drawHelpMenu();
			break;
		case 10:
			drawControlsPage();
			break;
		case 11:
			drawStoryPage();
			break;
		case 15:
			drawSlotMenu();
			break;
		case 16:
			drawStatsPage();
			break;
		case 18:
			drawAuthorPage();
			break;
		}
		flushGraphics(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Frame loop. Each frame is padded with sleep to at least 38 ms, about 26 frames per second. A
	 * slower frame is not made up later.
	 * While the host has paused the MIDlet, no frame is played.
	 */
	public final void run() {
		while (!this.stopRequested) {
			this.frameStart = System.currentTimeMillis();
			
			
			if (!this.pauseRequested)
				renderFrame();
			
			this.frameTime = (System.currentTimeMillis() - this.frameStart);
			try {
				if (this.frameTime < 38L) {
					Thread.sleep(38L - this.frameTime);
				}
			} catch (Exception exception) {
				System.out.println(exception);
			}
		}
	}

	/**
	 * Starts the black fade for a level start only once. fadeBegun blocks repeats until
	 * enterLevelSelect clears it, and fadeReady hands the fade to drawLevelSelect.
	 */
	private void startFadeIn() {
		if (!this.fadeBegun) {
			fillPixelBuffer(0, 0, 0);

			startFade(0, 0);

			this.fadeBegun = true;
			this.fadeReady = true;
		}
	}

	/**
	 * Entries 4 and 6 to 9 cannot be started, and entry 5 needs every levelCleared flag except index
	 * 4. Any other entry starts the fade to black that drawLevelSelect turns into startLevel.
	 */
	private void checkMenuAdvance() {
		if ((this.menuIndex == 4) || (this.menuIndex == 6)
				|| (this.menuIndex == 7) || (this.menuIndex == 8)
				|| (this.menuIndex == 9))
			return;

		if (this.menuIndex == 5) {
			if ((this.levelCleared[0]) && (this.levelCleared[1])
					&& (this.levelCleared[2]) && (this.levelCleared[3])
					&& (this.levelCleared[5]) && (this.levelCleared[6])
					&& (this.levelCleared[7]) && (this.levelCleared[8]))

				startFadeIn();
		} else {
			startFadeIn();
		}
	}

	/**
	 * Row 0 clears the run and reloads the same level straight into play. Row 1 turns saving off
	 * and returns to level select. resetGameState must run first, because loadLevel counts pickups
	 * and objects from 0.
	 */
	private void confirmGameOver() {
		if (this.menuRow == 0) {
			
			resetGameState();
			startLevel(this.levelIndex);
			
			this.mode = 5;
		} else {
			
			this.saveRequested = false;
			resetGameState();
			
			
			enterLevelSelect();
		}
	}

	/**
	 * Item 0 is used up: it is marked as not owned, and health goes back to maxHealth.
	 */
	private void usePotion() {
		if ((this.menuIndex == 0) && (this.shopOwned[0])) {
			this.shopOwned[0] = false;
			hero.health = hero.maxHealth;
			this.healthPercent = 100;
			this.coinTotalText = (Integer.toString(this.healthPercent) + " $");
			redrawDetailsFull();
		}
	}

	/**
	 * Row 3 turns saving off before leaving, so saveProgress does nothing until the next
	 * startLevel.
	 */
	private void confirmGameMenu() {
		if (this.menuRow == 0)
			enterDetails();
		else if (this.menuRow == 1)
			enterSavePage();
		else if (this.menuRow != 2) {
			saveRequested = false;
			resetGameState();
			enterLevelSelect();
		}
	}

	/**
	 * An item can be bought only once, and only after its bonus has been found in a level. Prices
	 * are decimal strings in column 1 of TileCollisionUtil.shopItems. Items 0 to 2 need only the
	 * price, items 3 to 6 also need bonusOwned[index - 3], and item 7 also needs bonusOwned 0, 1
	 * and 2.
	 */
	private void purchaseItem() {
		if ((shopOwned[menuIndex])
				|| (!bonusUnlocked[menuIndex]))
			return;
		switch (menuIndex) {
		case 3:
		case 4:
		case 5:
		case 6:
			if( (coins >= Integer
					.parseInt(TileCollisionUtil.shopItems[menuIndex][1]))&&(bonusOwned[menuIndex-3])){
				this.shopOwned[menuIndex] = true;
				coins -= Integer
						.parseInt(TileCollisionUtil.shopItems[menuIndex][1]);
				updateCoinText();
				
				break;
			}
			break;
			
		case 7:
			// Item 7 is marked owned first and cleared if any of bonusOwned 0 to 2 is missing, and
			// coins are taken only if it stays owned. With 100 coins, a price of 80 and
			// bonusOwned[1] false, it is not bought and coins stay at 100.
			this.shopOwned[menuIndex] = true;
			if (this.coins >= Integer
					.parseInt(TileCollisionUtil.shopItems[menuIndex][1])) {

				for (int i = 0; i < this.bonusOwned.length - 1; i++) {
					if (!this.bonusOwned[i]) {
						this.shopOwned[menuIndex] = false;
					}
				}
				if (this.shopOwned[menuIndex]) {
					coins -= Integer
							.parseInt(TileCollisionUtil.shopItems[menuIndex][1]);
				}
				updateCoinText();
			} else {
				this.shopOwned[menuIndex] = false;
			}
			break;

		default:
			if (this.coins >= Integer
					.parseInt(TileCollisionUtil.shopItems[menuIndex][1])){
				this.shopOwned[menuIndex] = true;
				
				this.coins -= Integer
						.parseInt(TileCollisionUtil.shopItems[menuIndex][1]);
				updateCoinText();
				
			}
			
		}
	}

	/**
	 * Handles one key for the current mode. getGameAction returns the MIDP Canvas constants UP 1,
	 * LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. Soft keys are matched on raw key codes found by
	 * detectSoftKeys.
	 */
	public final void keyPressed(int keyCode) {
	
		int gameAction = getGameAction(keyCode);
		switch (this.mode) {
		case 0:
			// A key during the title hold skips the rest of the 40 frames.
			if ((fadePhase == 1) && (fadeAlpha <= 0)) {
				if ((gameAction == 8) || (keyCode == softKeyLeft)
						|| (keyCode == softKeyRight)) {
					resetFadeBlack();
				}
			}
			break;
		case 1:
			if ((fadePhase == 1) && (fadeAlpha <= 0)) {
				if ((gameAction == 8) || (keyCode == softKeyLeft)
						|| (keyCode == softKeyRight)) {
					resetFadeWhite();
				}
			}
			break;

// main menu
			
		case 2:
			// Menu keys wait for fadePhase 2, which is set once the entry fade has finished.
			if (fadePhase == 2)
				switch (gameAction) {
				case 1:
				case 2:
					// Rows wrap: moving up from row 0 goes to row 4, which is four steps down.
					this.menuRow-=1;
					if (this.menuRow < 0) {
						this.menuRow = 4;
						this.cursorY += (this.itemStep << 2);
					} else {
						this.cursorY -= (this.itemStep);
					}
					break;
				case 6:
				case 5:
					this.menuRow+=1;
					if (this.menuRow > 4) {
						this.menuRow = 0;

						this.cursorY -= (this.itemStep << 2);
					} else {
						this.cursorY += (this.itemStep);

					}
					break;
				case 8:
					switch (this.menuRow) {
					case 0:
						this.enterLevelSelect();
						break;
					case 2:
						break;
					case 1:
						this.enterSlotMenu();
						break;
					case 4:
						this.midlet.destroyApp(true);
						break;
					case 3:
						enterHelpMenu();
						this.setMode((byte) 9);
					}
				}
			break;
// level select
		case 3:
			if (fadePhase == 2)
				switch (gameAction) {
				case 1:
					// Entries 1 to 9 form a 3 by 3 grid, with entry 10 beside the right column. Up
					// and down step by 3 and wrap through entry 10; for example, up from 1 goes to
					// 10, and up again to 9.
					this.menuPrevIndex = this.menuIndex;
					if (this.menuIndex == 1)
						this.menuIndex = 10;
					else if (this.menuIndex == 2)
						this.menuIndex = 7;
					else if (this.menuIndex == 3)
						this.menuIndex = 8;
					else if (this.menuIndex == 10)
						this.menuIndex = 9;
					else this.menuIndex-=3;
					break;
				case 5:
					// Right from the right column goes to 10 and remembers the entry it came from.
					// Right again returns to the left column of a matching row, so 3 goes to 10
					// and then to 4.
					if ((this.menuIndex == 3) || (this.menuIndex == 6)
							|| (this.menuIndex == 9)) {

						this.menuPrevIndex = this.menuIndex;
						this.menuIndex = 10;
					} else if (this.menuIndex == 10) {
						if ((this.menuPrevIndex == 3)
								|| (this.menuPrevIndex == 4)) {
							this.menuIndex = 4;
						} else if ((this.menuPrevIndex == 6)
								|| (this.menuPrevIndex == 7)) {
							this.menuIndex = 7;
						} else if ((this.menuPrevIndex == 9)
								|| (this.menuPrevIndex == 1)) {
							this.menuIndex = 1;
						}

						this.menuPrevIndex = 10;

						break;
					} else {
						this.menuPrevIndex = this.menuIndex;
						this.menuIndex+=1;
					}
					break;
				case 6:
					this.menuPrevIndex = this.menuIndex;
					if (this.menuIndex == 7)
						this.menuIndex = 2;
					else if (this.menuIndex == 8)
						this.menuIndex = 3;
					else if (this.menuIndex == 9)
						this.menuIndex = 10;
					else if (this.menuIndex == 10)
						this.menuIndex = 1;
					else this.menuIndex+=3;
					break;
				case 2:
					// Left mirrors right: from 10 with menuPrevIndex 3 or 4, it goes back to 3.
					if ((this.menuIndex == 1) || (this.menuIndex == 4)
							|| (this.menuIndex == 7)) {

						this.menuPrevIndex = this.menuIndex;
						this.menuIndex = 10;
					} else if (this.menuIndex == 10) {
						if ((menuPrevIndex == 3) || (menuPrevIndex == 4))
							this.menuIndex = 3;
						else if ((menuPrevIndex == 6) || (menuPrevIndex == 7))
							this.menuIndex = 6;
						else if ((menuPrevIndex == 9) || (menuPrevIndex == 1))
							this.menuIndex = 9;
						this.menuPrevIndex = this.menuIndex;

						break;
					} else {
						this.menuPrevIndex = this.menuIndex;
						this.menuIndex-=1;
					}
					break;
				case 8:
					if (this.menuIndex == 10)
						this.enterPurchase();
					else checkMenuAdvance();
					break;
				default:
					if (keyCode == softKeyLeft) {
						if (this.menuIndex == 10)
							this.enterPurchase();
						else checkMenuAdvance();
					} else if (keyCode == softKeyRight) {
						// The right soft key clears in-memory progress before opening the main
						// menu.
						this.resetGameData();
						startMainMenu();
					}
				}
			break;
// purchase
		case 4:
			switch (gameAction) {
			// Up and down undo each other. Up maps 0 to 7, adds 3 to entries 1 to 3, and takes 4
			// from entries 4 to 7; so up from 2 gives 5, and down from 5 gives 2.
			case 1:
				if (this.menuIndex == 0)
					this.menuIndex = 7;
				else if (this.menuIndex < 4)
					this.menuIndex+=3;
				else this.menuIndex-=4;
				break;
			case 2:
				if (this.menuIndex > 0)
					this.menuIndex-=1;
				else this.menuIndex = 7;
				break;
			case 5:
				if (this.menuIndex < 7)
					this.menuIndex+=1;
				else this.menuIndex = 0;
				break;
			case 6:
				if (this.menuIndex == 7)
					this.menuIndex = 0;
				else if (this.menuIndex < 4)
					this.menuIndex+=4;
				else this.menuIndex-=3;
				break;
			case 8:
				purchaseItem();
				break;
			default:
				if (keyCode == softKeyLeft) {
					purchaseItem();
				} else if (keyCode == softKeyRight)
					enterLevelSelect();
			}
			break;
// help menu
		case 9:
			switch (gameAction) {
			case 1:
			case 2:
				this.menuRow-=1;
				if (this.menuRow < 0) {
					this.menuRow = 2;
					this.cursorY += (this.itemStep << 1);
				} else {
					this.cursorY -= (this.itemStep);
				}
				break;
			case 6:
			case 5:
				this.menuRow+=1;
				if (this.menuRow > 2) {
					this.menuRow = 0;
					this.cursorY -= (this.itemStep << 1);
				} else {
					this.cursorY += (this.itemStep);
				}
				break;
			case 8:
			default:
				if ((keyCode == softKeyLeft) || (gameAction == 8)) {
					switch (this.menuRow) {

					case 2:
						enterAuthorPage();
						break;
					case 0:
						enterControlsPage();
						break;
					case 1:
						enterHelpPage();
					}
				} else if (keyCode == softKeyRight) {
					startMainMenu();
				}
			}
			break;
// help pages
		case 10:
		case 11:
		case 18:
			switch (gameAction) {
			case 1:
			case 2:
				// A manual scroll moves 20 pixels and restarts the 30-frame wait. Upward it is
				// capped at the start: any scrollY above sceneY - 13 snaps to sceneY, so sceneY -
				// 30 becomes sceneY - 10 and then sceneY.
				this.scrollCounter = 0;
				this.scrollY += 20;
				if (scrollY + 13 > this.sceneY) {
					this.scrollY = this.sceneY;
					break;
				}

				break;
			case 6:
			case 5:
				this.scrollCounter = 0;
				this.scrollY -= 20;
				// Each page clamps with its own limit, the same one its draw method uses.
				switch (this.mode) {
				case 10:
					clampScrollY(74);
					break;
				case 18:
					clampScrollY(0);
					break;
				case 11:
					clampScrollY(323);
				}
				break;
			case 8:
			default:
				if (keyCode == softKeyRight)
					enterHelpMenu();
			}
			break;
		case 6:
			switch (gameAction) {
			case 1:
			case 2:
				// Rows wrap over four entries, and each move redraws the page because renderFrame
				// does not draw mode 6.
				this.menuRow-=1;
				if (this.menuRow < 0) {
					this.menuRow = 3;

					this.cursorY += (this.itemStep * 3);
				} else {
					this.cursorY -= (this.itemStep);
				}
				redrawGameMenu();
				break;
			case 6:
			case 5:
				this.menuRow+=1;
				if (this.menuRow > 3) {
					this.menuRow = 0;
					this.cursorY -= (this.itemStep * 3);
				} else {
					this.cursorY += (this.itemStep);
				}
				redrawGameMenu();
				break;
			case 8:
				confirmGameMenu();
				break;
			default:
				if (keyCode == softKeyLeft) {
					confirmGameMenu();
				} else {
					// The right soft key resumes play, and the next frame repaints the whole
					// scene.
					if (keyCode == softKeyRight)
						this.mode = 5;
				}
			}
			break;
		case 5:

// game play state

			switch (gameAction) {

			// In play, keys only set held flags, which keyReleased clears.
			case 5:
				rightHeld = true;
				break;
			case 2:
				leftHeld = true;
				break;
			case 6:
				downHeld = true;
				break;
			case 1:
				upHeld = true;
				break;
			case 8:
				fireHeld = true;
				break;
			default:
				// Number keys 1 and 9 (codes 49 and 57) set their own flags. Key 7 (code 55) is
				// caught here, so it never reaches the soft-key test.
				switch (keyCode) {
				case 49:
					key1Held = true;
					break;
				case 55:
					break;
				case 57:
					key9Held = true;
					break;
				default:
					if ((keyCode == softKeyRight) && (hero.state != 17)
							&& (hero.state != 19)
							&& (hero.state != 10))
						enterGameMenu();
				}

			}
			break;
		// details
		case 13:
			switch (gameAction) {
			// Moves follow the purchase page's order and redraw the whole screen each time.
			case 1:
				if (this.menuIndex == 0)
					this.menuIndex = 7;
				else if (this.menuIndex < 4)
					this.menuIndex+=3;
				else this.menuIndex-=4;
				redrawDetailsFull();
				break;
			case 2:
				if (this.menuIndex > 0)
					this.menuIndex-=1;
				else this.menuIndex = 7;
				redrawDetailsFull();
				break;
			case 5:
				if (this.menuIndex < 7)
					this.menuIndex+=1;
				else this.menuIndex = 0;
				redrawDetailsFull();
				break;
			case 6:
				if (this.menuIndex == 7)
					this.menuIndex = 0;
				else if (this.menuIndex < 4)
					this.menuIndex+=4;
				else this.menuIndex-=3;
				redrawDetailsFull();
				break;
			case 8:
				usePotion();
				break;
			default:
				if (keyCode == softKeyLeft) {
					usePotion();
				} else if (keyCode == softKeyRight)
					enterGameMenu();
			}
			break;
		// save
		case 14:
			switch (gameAction) {
			// Left and right both cycle the two save boxes and hide the saved mark.
			case 5:
				if (this.menuIndex < 1)
					this.menuIndex+=1;
				else this.menuIndex = 0;
				this.savedShown = false;
				redrawSavePage();
				break;
			case 2:
				if (this.menuIndex > 0)
					this.menuIndex-=1;
				else this.menuIndex = 1;
				this.savedShown = false;
				redrawSavePage();
				break;
			default:
				if ((keyCode == softKeyLeft) || (gameAction == 8)) {
					// Saves once; savedShown blocks another save until the selection changes.
					if (!this.savedShown) {
						
						saveProgress(false);
						this.slotSaved[(this.menuIndex + 1)] = true;
						this.savedShown = true;
						redrawSavePage();
					}
				} else if (keyCode == softKeyRight) {
					this.savedShown = false;

					enterGameMenu();
				}
			}
			break;
		// slot menu
		case 15:
			switch (gameAction) {
			// Right and down go forward, up and left go back, over three slots with wrap, and the
			// completion text is rebuilt each time.
			case 5:
				if (this.menuIndex < 2)
					this.menuIndex+=1;
				else this.menuIndex = 0;
				buildCompletionText();
				break;
			case 6:
				if (this.menuIndex < 2)
					this.menuIndex+=1;
				else this.menuIndex = 0;
				buildCompletionText();
				break;
			case 1:
			case 2:
				if (this.menuIndex > 0)
					this.menuIndex-=1;
				else this.menuIndex = 2;
				buildCompletionText();
				break;
			case 8:
				this.loadProgress(false);
				break;
			default:
				if (keyCode == softKeyLeft)
					this.loadProgress(false);
				else if (keyCode == softKeyRight) {
					startMainMenu();
				}
			}
			break;
// stats
		case 16:

			// The first confirm starts a black fade from 0. titleLocked makes later presses do
			// nothing until the stats page opens again.
			if ((keyCode == softKeyLeft) || (gameAction == 8)) {

				if (!this.titleLocked) {
					this.fillPixelBuffer(0, 0, 0);
					this.startFade(0, 0);
					titleLocked = true;
				}
			} else if (keyCode == softKeyRight) {
				return;
			}
			break;
		// game over
		case 17:
			switch (gameAction) {
			// Two rows with wrap; only up and down move the cursor.
			case 1:
				this.menuRow-=1;
				if (this.menuRow < 0) {
					this.menuRow = 1;
					this.cursorY += (this.itemStep);
				} else {
					this.cursorY -= (this.itemStep);
				}
				redrawGameOver();
				break;
			case 6:
				this.menuRow+=1;
				if (this.menuRow > 1) {
					this.menuRow = 0;
					this.cursorY -= (this.itemStep);
				} else {
					this.cursorY += (this.itemStep);
				}
				redrawGameOver();
				break;
			case 8:
				confirmGameOver();
				break;
			default:
				if (keyCode == softKeyLeft) {
					confirmGameOver();
				}
			}
		}
	}

	/**
	 * Clears held flags by game action and then by raw code. Both switches run, since one key can
	 * match both.
	 */
	public final void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {

		case 5:
			rightHeld = false;
			break;
		case 2:
			leftHeld = false;
			break;
		case 6:
			downHeld = false;
			break;
		case 1:
			upHeld = false;
			break;
		case 8:
			fireHeld = false;
			break;
		}
		switch (keyCode) {
		case 49:
			key1Held = false;
			break;
		case 57:
			key9Held = false;

		}
	}

	/**
	 * Finds the soft-key codes. Two probes look for vendor classes by name and use that vendor's
	 * codes. Otherwise, key names containing SOFT are checked at -6 and 21. As a last resort every
	 * code from -127 to 126 is tried: a name containing 1 gives the left key and one containing 2
	 * the right. getKeyName throws for an invalid code, and that catch sets -6 and -7.
	 */
	private void detectSoftKeys() {
		softKeyLeft = (softKeyRight = 0);
		try {
			Class.forName("com.siemens.mp.lcdui.Image");
			softKeyLeft = -1;
			softKeyRight = -4;
		} catch (ClassNotFoundException cne1) {
			try {
				Class.forName("com.motorola.phonebook.PhoneBookRecord");
				// Here the name of code -21 decides between the negative and the positive pair of
				// codes.
				if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
					softKeyLeft = -21;
					softKeyRight = -22;
				} else {
					softKeyLeft = 21;
					
					softKeyRight = 22;
				}
			} catch (ClassNotFoundException cne2) {
				boolean key = false;
				try {
					if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
						softKeyLeft = -6;
						softKeyRight = -7;
						key = true;
					}
					if ((key == false)
							&& (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0)) {
						softKeyLeft = 21;
						softKeyRight = 22;
						key = true;
					}
				} catch (Exception _ex) {
				}
				if (!key)
					for (int code = -127; code < 127; code++)
						try {
							if (getKeyName(code).toUpperCase().indexOf("SOFT") >= 0) {
								if (getKeyName(code).indexOf("1") >= 0)
									softKeyLeft = code;
								if (getKeyName(code).indexOf("2") >= 0)
									softKeyRight = code;
							}
						} catch (Exception e) {
							softKeyLeft = -6;
							softKeyRight = -7;
						}
			}
		}
		System.out.println("LSK=" +softKeyLeft+ " RSK=" + softKeyRight);
	}

	/**
	 * run checks this flag at the top of each loop, so the current frame completes first.
	 */
	public final void stopGame() {
		this.stopRequested = true;
	}

	/**
	 * Releases the level the canvas holds once the game has stopped. The frame under way may
	 * still draw a menu, so the images stay.
	 */
	public final void cleanup() {
		gameObjects = null;
		hero = null;
		mapData = null;
		sparks = null;
	}

	/**
	 * While this is set, run keeps looping and sleeping but skips renderFrame.
	 */
	public final void pauseGame() {
		this.pauseRequested = true;
	}

	/**
	 * Adds an Effect at the next sparks index and sets map cell (x, y), taken as column and row,
	 * to -20, a code that drawTileMap draws nothing for. For example, x 5 and y 3 on a 165-wide
	 * map set index 3 * 165 + 5 = 500.
	 */
	public final void spawnEffect(int x, int y, int type) {
		this.sparks[(this.sparkCount++)]=new Effect(this, x, y, type);

		this.mapData[(y * this.mapWidth + x)] = (-20);
	}

}
