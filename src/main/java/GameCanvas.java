/*
 * Runs a top-down shooter on a FullCanvas. A background thread ticks about every 100 ms and calls
 * repaint, and paint then does both the game logic and the drawing for whichever screen
 * screenState names: logo, menu, text pages, story, play, bomb shake, hostage dialogue, win or
 * lose. A gameplay frame scrolls the view or walks the player, tests shot hits, draws ground
 * tiles, advances a per-level script of barriers, soldier moves and zombie waves, then draws
 * sprites sorted against the player, overlay tiles, speech and the HUD. keyPressed and keyReleased
 * run on the event thread and only set flags, facing and screenState for the next paint to act on.
 * Level grids come from resource files into static byte arrays, and the enemy, bullet, hostage and
 * shop objects share state with this canvas through its public fields.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Screen size in pixels, used to clear and centre the logo, pause and text screens and to set
     * the right-hand scroll stop.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Tiles drawn per frame from the tile origin. 12 columns of 16 pixels span 192, so the
     * 176-pixel screen stays covered when the map is shifted up to 16 pixels left, and 15 rows
     * span 240 against the 208-pixel height. updateCamera's far-edge limits 45 - viewCols and 45 -
     * viewRows keep origin plus window inside a 45-tile grid.
     */
    public static int viewCols = 12;
    public static int viewRows = 15;
    /**
     * Size of one map tile and of one cell in the map image. updateCamera also uses tileHeight for
     * horizontal tile steps, which only works while both values are 16.
     */
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    /**
     * Pixels moved per frame while a direction is held, whether the player walks or the map
     * scrolls.
     */
    public static int scrollStep = 6;
    /**
     * Sub-tile pixel offset of the drawn map, kept between -16 and 0. A scroll that carries it
     * past either end moves the tile origin by one tile and adds or subtracts 16 so the picture
     * does not jump. For example, a shift of -4 scrolled up by 6 becomes 2, so tileOriginY drops
     * by one and the shift becomes 2 - 16 = -14.
     */
    public static int mapShiftX = 0;
    public static int mapShiftY = 0;
    /**
     * Map tile drawn at the view's top-left corner. Together with the shift it maps screen pixels
     * to map tiles for the collision probes and the zombie spawn positions.
     */
    public int tileOriginX;
    public int tileOriginY;
    /**
     * Edge values for the scroll thresholds. At the top and left edges yThreshold and
     * xLowThreshold become half of these, 20 and 15; at the bottom and right edges the high
     * thresholds become 220 - 40 = 180 and 176 - 30 = 146.
     */
    public static int scrollLimitY = 40;
    public static int scrollLimitX = 30;
    /**
     * Screen positions past which a held direction scrolls the map instead of moving the player:
     * above y 70, below y 80, left of x 70 or right of x 90. Each switches to its edge value once
     * the map cannot scroll further that way, and returns to its default when the player next
     * walks that way without scrolling.
     */
    public int yThreshold = 70;
    public int yHighThreshold = 80;
    public int xLowThreshold = 70;
    public int xHighThreshold = 90;
    /**
     * Index of the next barrier in the level script, 0 to 6. It reaches 7 once the last barrier
     * has opened, after which no barrier is drawn and every barrier's collision tiles stay
     * cleared.
     */
    public int phase;
    /**
     * Relative moves of the barrier anchor for level 0: entry n is added to the anchor when phase
     * becomes n. The first is applied in initLevel and puts barrier 0 at (48, 16) before the
     * camera offset is added.
     */
    public int[] stage0OffsetX = {48, -96, 352, 128, 112, -304, 128};
    public int[] stage0OffsetY = {16, -240, -80, 16, 64, 240, 128};
    /**
     * The same per-phase anchor moves for levels 1 and 2, filled in by the constructor; only
     * indices 0 to 6 are read, because setAnchor is only called while phase is below 7.
     */
    public int[] stage1OffsetX;
    public int[] stage1OffsetY;
    public int[] stage2OffsetX;
    public int[] stage2OffsetY;
    /**
     * Barrier position on screen without scrolling. The barrier is drawn at anchor plus camera, so
     * scrolling only needs to change the camera, while setAnchor moves it to the next barrier.
     */
    public int anchorX;
    public int anchorY;
    /**
     * Total pixels the world has been shifted by scrolling since the level began. It moves with
     * every scroll step, is taken back with the step when an edge undoes it, and is added to the
     * anchor when the barrier is drawn.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Barrier opening animation: moving starts it, and moveFrame counts frames until it passes 32,
     * when phase advances and both are reset.
     */
    public boolean moving;
    public int moveFrame;
    /**
     * Progress counters for the level script: stepIndex is raised by each zombie wave and
     * pathIndex by each soldier move, and the advanceStage methods compare both with phase to pick
     * the next checkpoint.
     */
    public int stepIndex;
    public int pathIndex;
    /**
     * Pickup state. A pickup is drawn and collectable only while its Active flag is set; its
     * position comes from the set...Pickup methods and moves with the map during scrolling, and
     * its frame toggles between 0 and 1 for a one-pixel jitter.
     */
    public boolean healthPickupActive;
    public boolean bombPickupActive;
    public boolean magicPickupActive;
    public int healthPickupX;
    public int healthPickupY;
    public int healthPickupFrame;
    public int bombPickupX;
    public int bombPickupY;
    public int bombPickupFrame;
    public int magicPickupX;
    public int magicPickupY;
    public int magicPickupFrame;
    /**
     * Soldier paths for level 0, with the 1 and 2 suffixes for levels 1 and 2. Entry 0 is the
     * absolute spawn used by initLevel; every later entry is added to the soldier's current screen
     * position when the advanceSoldiers methods reach that index, so those values are relative
     * steps in pixels.
     */
    public int[] soldierAPathX;
    public int[] soldierAPathY;
    public int[] soldierBPathX;
    public int[] soldierBPathY;
    public int[] soldierAPathX1;
    public int[] soldierAPathY1;
    public int[] soldierBPathX1;
    public int[] soldierBPathY1;
    public int[] soldierAPathX2;
    public int[] soldierAPathY2;
    public int[] soldierBPathX2;
    public int[] soldierBPathY2;
    /**
     * Zombie wave spawns as map tile coordinates indexed by stepIndex. The advanceZombies methods
     * turn them into screen pixels as tile * 16 - tileOrigin * 16 + mapShift; for example, tile x
     * 20 with tileOriginX 6 and no shift gives 320 - 96 = 224.
     */
    public int[] zombieAStepX;
    public int[] zombieAStepY;
    public int[] zombieBStepX;
    public int[] zombieBStepY;
    public int[] zombieAStepX1;
    public int[] zombieAStepY1;
    public int[] zombieBStepX1;
    public int[] zombieBStepY1;
    public int[] zombieAStepX2;
    public int[] zombieAStepY2;
    public int[] zombieBStepX2;
    public int[] zombieBStepY2;
    /**
     * Loop thread and its flags: run waits while paused only before entering its loop, and keeps
     * looping while running, which initLevel sets to true.
     */
    public Thread gameThread;
    public boolean paused;
    public boolean running;
    /**
     * frameCounter counts loop passes and wraps at 50000; the logo timing and the menu hand's
     * wiggle read it. gameTicks counts gameplay frames only, and 0 means no game is under way,
     * which changes the menu layout, what the first two menu entries do and the ammo reset in
     * initLevel.
     */
    public int frameCounter;
    public int gameTicks;
    /**
     * Current screen: -1 logo, 0 menu, 3 help, 4 credits, 5 story, 6 gameplay, 7 pause text, 8
     * bomb shake, 9 win, 10 lose, 11 hostage dialogue. paint draws by it and keyPressed reads keys
     * by it.
     */
    public int screenState;
    /**
     * Levels 0 to 2 are playable; 3 only shows the closing story.
     */
    public int levelIndex;
    public int winFrames;
    public int loseFrames;
    /**
     * While nonzero, the menu ignores every key.
     */
    public int menuLocked;
    public Image mapLevel1Image;
    public Image mapLevel2Image;
    public Image mapLevel3Image;
    public Image bulletImage0;
    public Image bulletImage1;
    public Image manImage;
    public Image manEatImage;
    public Image bossImage1;
    public Image bossImage2;
    public Image bossImage3;
    public Image enemyRedImage;
    public Image enemyYellowImage;
    public Image winOverImage;
    public Image gunImage;
    public Image doorImage;
    public Image bombImage;
    public Image bloodBarImage;
    public Image magicImage;
    public Image magicIconImage;
    public Image peopleImage;
    /**
     * Speech state. messageActive shows a player remark taken from shootMessages through
     * drawSpeech. Hostage dialogue instead walks messages in order, with messageTypes choosing the
     * speaker: 0 above the player, 1 above the hostage. messageBuffer holds the text currently
     * shown by either.
     */
    public boolean messageActive;
    public StringBuffer messageBuffer;
    public String[] messages;
    public String[] shootMessages;
    public int[] messageTypes;
    public int messageIndex;
    /**
     * Four hostages per level, placed by map tile from this level's row of hostageSpawnX and
     * hostageSpawnY. The level is won once all four are opened and the boss is finished.
     */
    public Gate[] hostages;
    public int[][] hostageSpawnX;
    public int[][] hostageSpawnY;
    /**
     * Facing, named by keypad digit: 2 up, 4 left, 6 right, 8 down, as the cases in updateCamera
     * show.
     */
    public int playerDir;
    /**
     * First field of the save record, read when loading.
     */
    public int savedLevel;
    /**
     * Position in walkFrames, advanced once per frame while walking and wrapped at 4.
     */
    public int walkFrame;
    /**
     * Level grids indexed [row][col]. A ground or overlay byte n is cell n - 1 of the level's map
     * image, and 0 draws nothing; any non-zero collision byte blocks movement. They are static and
     * replaced on every level load.
     */
    public static byte[][] groundMap;
    public static byte[][] overlayMap;
    public static byte[][] collisionMap;
    /**
     * Size of the last grid read. Each loader overwrites both, so after initLevel they describe
     * the collision grid.
     */
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Player shots, driven as a chain of four in drawPlayerShots; their active, frame, exploding
     * and hit fields are read and set here.
     */
    public Bullet[] playerShots;
    public int bulletAnim;
    /**
     * Enemies of the current level, rebuilt by initLevel. Two soldiers follow the path tables, two
     * zombies come in waves from the step tables, and the boss appears at the script's last
     * checkpoint.
     */
    public Enemy soldierA;
    public Enemy soldierB;
    public Monster zombieA;
    public Monster zombieB;
    public Boss boss;
    /**
     * Top-left corner of the 30-by-39 player sprite in screen pixels; the collision probes and
     * speech positions are measured from this corner.
     */
    public int playerY;
    public int playerX;
    /**
     * True while a direction key is down; any key release clears it.
     */
    public boolean dpadHeld;
    /**
     * While set, drawPlayer shows the hurt pose for one frame and then clears it.
     */
    public boolean playerHurt;
    /**
     * Magic effect started by key 3: magicTimer counts the frames it is drawn and ends it after
     * 81, and magicFrame cycles its three sprite frames.
     */
    public boolean magicActive;
    public int magicFrame;
    public int magicTimer;
    /**
     * Charges of magic (downAmmo, key 3) and bombs (rightAmmo, key 1), shown on the HUD. Pickups
     * only add to a count while it is below 9.
     */
    public int downAmmo;
    public int rightAmmo;
    /**
     * Player health, drawn as a bar this many pixels wide. Pickups cap it at 99; at 5 or less the
     * HUD sets it to 0 and starts the death animation.
     */
    public int health;
    /**
     * Toggled by key 5 or -5. While set, the shot chain keeps firing and the muzzle flash is
     * drawn.
     */
    public boolean autoFire;
    /**
     * Set when health runs out. drawPlayer then shows the death animation instead of the player,
     * and direction keys no longer start walking.
     */
    public boolean playerDying;
    public int deathFrame;
    /**
     * Cells per row in the map image, used to split a tile byte into a sheet column and row.
     */
    public int tileColumns;
    /**
     * Graphics of the paint in progress. paint stores it before anything else, because the drawing
     * helpers use this field rather than a parameter; it is only meaningful during paint.
     */
    public Graphics g;
    /**
     * Vertical scroll of the story text, lowered by 3 each story frame and reset by initLevel and
     * nextLevel.
     */
    public int introScroll;
    /**
     * First help line shown. menuCursor is the chosen menu entry, 0 to 4.
     */
    public int helpScroll;
    public int menuCursor;
    /**
     * Set once the logo has been shown past frame 20; from then on a key skips to the menu.
     */
    public boolean logoDone;
    /**
     * Logo splash images, set to null once they are no longer drawn.
     */
    public Image mboxImage;
    public Image logoImage;
    public Image menuImage;
    public Image handImage;
    /**
     * Death explosion tables, 20 entries each: four bursts of five frames, every burst at its own
     * offset from the player and cycling sheet frames 0 to 4.
     */
    public int[] explosionOffsetX;
    public int[] explosionOffsetY;
    public int[] explosionFrames;
    /**
     * shakeIndex steps through shakeOffsets during a bomb; bombIndex and bombFrame choose which of
     * four explosions is shown and its frame.
     */
    public int shakeIndex;
    public int bombFrame;
    public int bombIndex;
    /**
     * Alternating 0 and 1 to flash the bomb icon during the bomb screen and the magic icon while
     * magic is active.
     */
    public int hudFlash;
    public int ammoFlash;
    /**
     * Sideways shake for the bomb, one entry per frame. Entries come in pairs of equal size and
     * opposite sign that grow to 7 and shrink back, so the 36 entries sum to 0 and the map,
     * barrier, player and hostages end where they began.
     */
    public int[] shakeOffsets;
    /**
     * Sheet columns for the four-step walk cycle, so column 2 appears on every other step.
     */
    public static int[] walkFrames = {0, 2, 1, 2};
    private String[] helpTexts;
    public String[] creditTexts;
    /**
     * Owning MIDlet, also handed to the ShopCanvas.
     */
    public start midlet;
    /**
     * Shop screen. Its coins decide canPlay in loadMap, its upgradeTier scales starting health in
     * initLevel, and its page and show are used to open it on death, on key -6 and when play is
     * locked.
     */
    public ShopCanvas sound;
    /**
     * False when the level's grid number exceeds the shop's coins; gameplay keys then only open
     * the shop.
     */
    public boolean canPlay;
    /**
     * Typewriter reveal: msgWidth and msgWidth2 are the clip widths of the first and second text
     * lines, grown by one character width per frame. msgType picks the dialogue speaker and
     * msgTimer times the current line or remark.
     */
    public int msgWidth;
    public int msgWidth2;
    public int msgType;
    public int msgTimer;

    /**
     * Builds the data tables, creates the shop, loads every image, sets up level 0 and starts the
     * loop thread, in that order.
     */
    public GameCanvas(start mainMidlet) {
        stage1OffsetX = new int[]{272, -256, 160, 160, 288, 16, -224, 0};
        stage1OffsetY = new int[]{192, 128, 320, -48, 0, -272, -80, 0};
        stage2OffsetX = new int[]{-192, 272, -352, -160, -32, 224, 96};
        stage2OffsetY = new int[]{112, -160, 0, 112, -416, 16, 96};
        soldierAPathX = new int[]{32, 32, -144, 272, 98, 208, -48, -96, -128};
        soldierAPathY = new int[]{65, -160, -96, -176, 128, -144, 336, -96, 240};
        soldierBPathX = new int[]{110, -48, 32, 96, 288, 64, 16, -160, -96};
        soldierBPathY = new int[]{65, -128, -112, -224, 144, -128, 320, -80, 240};
        soldierAPathX1 = new int[]{272, -64, -96, 112, 352, -64, -128, -128};
        soldierAPathY1 = new int[]{112, 160, 224, 0, 160, -128, -240, 240};
        soldierBPathX1 = new int[]{304, -64, -128, 240, 320, 0, -160, -96};
        soldierBPathY1 = new int[]{112, 176, 256, 96, 0, -224, -144, 240};
        soldierAPathX2 = new int[]{32, -224, 16, 192, -496, 16, 16, -32, 128};
        soldierAPathY2 = new int[]{176, -16, -112, -224, 336, -176, -96, -208, 128};
        soldierBPathX2 = new int[]{64, -144, -64, 160, -272, -80, -16, -128, 240};
        soldierBPathY2 = new int[]{176, -64, -64, -176, 288, -128, -128, -112, -16};
        zombieAStepX = new int[]{0, 20, 3, 36, 35, 34, 25, 23, 0};
        zombieAStepY = new int[]{0, 22, 6, 9, 22, 21, 26, 40, 0};
        zombieBStepX = new int[]{0, 15, 6, 33, 41, 34, 20, 23, 0};
        zombieBStepY = new int[]{0, 19, 8, 5, 24, 27, 28, 40, 0};
        zombieAStepX1 = new int[]{6, 2, 1, 4, 12, 21, 28, 32, 40, 0};
        zombieAStepY1 = new int[]{5, 12, 23, 35, 31, 28, 38, 28, 10, 0};
        zombieBStepX1 = new int[]{12, 9, 3, 7, 17, 27, 37, 40, 42, 0};
        zombieBStepY1 = new int[]{5, 19, 24, 41, 36, 24, 41, 22, 11, 0};
        zombieAStepX2 = new int[]{28, 32, 21, 15, 4, 6, 4, 15, 11, 0};
        zombieAStepY2 = new int[]{41, 29, 23, 36, 41, 25, 12, 4, 11, 0};
        zombieBStepX2 = new int[]{34, 40, 28, 16, 8, 8, 7, 17, 24, 0};
        zombieBStepY2 = new int[]{36, 28, 21, 30, 41, 25, 18, 5, 17, 0};
        helpTexts = new String[]{"", "游戏说明", "反恐英豪", "在这款垂直45度纵版过", "关游戏，玩家需要有勇", "气穿越一个又一个精心", "设计的巧妙陷阱，打倒", "一个又一个出现在眼前", "的敌人，并救出人质", "", "", "按键控制", "", "方向键及2468：", "控制人物移动。", "中间键或5键：", "切换攻击状态。", "在人质附近按", "0键触发对话。", "1键：爆雷", "3键：无敌", ""};
        // Start on the logo screen.
        screenState = -1;
        levelIndex = 0;
        menuLocked = 0;
        messageBuffer = new StringBuffer("");
        messages = new String[]{"你是来救我的吗？", "没错，跟我走吧！", "终于等到你来了！", "我是不会抛弃你的！"};
        shootMessages = new String[]{"冲啊！别给敌人留面子！", "来啊！向我开炮！", "炸死你们！", "啊！我又中枪了！注意隐蔽！", "我不行了，呼唤急救箱", "加血啦！", "千好万好不如一颗手雷好！", "防弹衣在手，天下我有！", "", ""};
        messageTypes = new int[]{1, 0, 1, 0};
        hostageSpawnX = new int[][]{{6, 23, 33, 40}, {17, 26, 39, 34}, {35, 5, 22, 38}};
        hostageSpawnY = new int[][]{{27, 4, 5, 39}, {20, 27, 25, 11}, {21, 38, 5, 12}};
        playerY = 0;
        playerX = 0;
        tileColumns = 12;
        g = null;
        explosionOffsetX = new int[]{-5, -5, -5, -5, -5, 10, 10, 10, 10, 10, 3, 3, 3, 3, 3, 0, 0, 0, 0, 0};
        explosionOffsetY = new int[]{-5, -5, -5, -5, -5, 5, 5, 5, 5, 5, 15, 15, 15, 15, 15, 0, 0, 0, 0, 0};
        explosionFrames = new int[]{0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4};
        shakeOffsets = new int[]{-1, 1, -2, 2, -3, 3, -4, 4, -5, 5, -6, 6, -7, 7, -7, 7, -7, 7, -7, 7, -7, 7, -7, 7, -6, 6, -5, 5, -4, 4, -3, 3, -2, 2, -1, 1};
        creditTexts = new String[]{"示例互动", "娱乐工作室", "DEMOGAME出品", "更多好游戏请登陆:", "www.demogame.example"};
        midlet = mainMidlet;
        // The shop has to exist before initLevel, which reads its upgradeTier and, through
        // loadMap, its coins.
        sound = new ShopCanvas(midlet, midlet.display);
        loadImages();
        loadMapImages();
        // initLevel also sets running to true, which the thread tests as soon as it starts on the
        // next lines.
        initLevel();
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Loads the images used on every level. All loads share one try block, so a failure leaves
     * that image and all later ones null, with nothing reported.
     */
    private void loadImages() {
        try {
            mboxImage = Image.createImage("/res/mbox.png");
            logoImage = Image.createImage("/res/logo2.png");
            magicIconImage = Image.createImage("/res/showmagic.png");
            bloodBarImage = Image.createImage("/res/bloodin.png");
            magicImage = Image.createImage("/res/magic.png");
            Image.createImage("/res/blood.png");
            menuImage = Image.createImage("/res/menu.png");
            handImage = Image.createImage("/res/hand.png");
            bulletImage0 = Image.createImage("/res/abullet0.png");
            bulletImage1 = Image.createImage("/res/abullet1.png");
            manImage = Image.createImage("/res/man.png");
            manEatImage = Image.createImage("/res/maneat.png");
            enemyRedImage = Image.createImage("/res/enemyred.png");
            enemyYellowImage = Image.createImage("/res/enemyyel.png");
            gunImage = Image.createImage("/res/enemygun.png");
            bombImage = Image.createImage("/res/bomb.png");
            winOverImage = Image.createImage("/res/winover.png");
            peopleImage = Image.createImage("/res/people.png");
        } catch (Exception exception) {
        }
    }

    /**
     * Keeps only the current level's map sheet and boss image, setting the other levels' fields to
     * null so their memory can be released; level 0 also loads the door image drawn at its last
     * barrier. For level 3 nothing is loaded or cleared.
     */
    private void loadMapImages() {
        try {
            if (levelIndex == 0) {
                mapLevel3Image = null;
                bossImage3 = null;
                mapLevel2Image = null;
                bossImage2 = null;
                mapLevel1Image = Image.createImage("/res/map1.png");
                bossImage1 = Image.createImage("/res/boss.png");
                doorImage = Image.createImage("/res/door.png");
            } else if (levelIndex == 1) {
                mapLevel1Image = null;
                bossImage1 = null;
                mapLevel3Image = null;
                bossImage3 = null;
                mapLevel2Image = Image.createImage("/res/map2.png");
                bossImage2 = Image.createImage("/res/boss1.png");
            } else if (levelIndex == 2) {
                mapLevel2Image = null;
                bossImage2 = null;
                mapLevel1Image = null;
                bossImage1 = null;
                mapLevel3Image = Image.createImage("/res/map3.png");
                bossImage3 = Image.createImage("/res/boss2.png");
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Level 3 is the ending; only drawStory has content for it, so it builds no level and only
     * restarts the story's scroll.
     */
    public final void nextLevel() {
        // Capped at 3, so further calls stay on the ending.
        if (levelIndex < 3) {
            levelIndex++;
        }
        // Runs before the level 3 test; for level 3 it changes nothing.
        loadMapImages();
        if (levelIndex == 3) {
            // The per-level tables read by initLevel only have rows for levels 0 to 2, so the
            // ending stops here with just the story scroll restarted.
            introScroll = 0;
            return;
        }
        initLevel();
    }

    /**
     * Resets everything for levelIndex: ammo, health, pickups, script counters, player position
     * and facing, tile origin, scroll state, shots, enemies, grids, barrier anchor and hostages.
     * It needs levelIndex between 0 and 2 and the shop already created.
     */
    private void initLevel() {
        introScroll = 0;
        playerDying = false;
        // Ammo: level 0 starts empty, levels 1 and 2 add one of each to what was carried over, and
        // a fresh start with gameTicks 0 empties both. For example, finishing level 0 with 2 bombs
        // starts level 1 with 3.
        if (levelIndex == 0) {
            rightAmmo = 0;
            downAmmo = 0;
        }
        if (levelIndex == 1 || levelIndex == 2) {
            rightAmmo++;
            downAmmo++;
        }
        if (gameTicks == 0) {
            rightAmmo = 0;
            downAmmo = 0;
        }
        // Starting health is 50 per shop upgrade tier, and the tier then falls back to 1, so a
        // purchase only affects the next level started; tier 1 gives 50 of the 99 that pickups
        // allow.
        health = 50 * sound.upgradeTier;
        sound.upgradeTier = 1;
        autoFire = false;
        healthPickupActive = false;
        magicPickupActive = false;
        bombPickupActive = false;
        phase = 0;
        stepIndex = 0;
        moving = false;
        pathIndex = 0;
        magicActive = false;
        ammoFlash = 0;
        hudFlash = 0;
        // Start position, facing and tile origin per level. Level 0 starts at origin (6, 30),
        // which is the lowest origin a 45-row map allows, facing up.
        if (levelIndex == 0) {
            playerDir = 2;
            playerX = 65;
            playerY = 159;
            tileOriginX = 6;
            tileOriginY = 30;
        } else if (levelIndex == 1) {
            playerDir = 6;
            playerX = 15;
            playerY = 59;
            tileOriginX = 0;
            tileOriginY = 0;
        } else if (levelIndex == 2) {
            playerDir = 2;
            playerX = 111;
            playerY = 170;
            tileOriginX = 33;
            tileOriginY = 30;
        }
        // A level starts unscrolled, so anchor and camera start at 0 and the first setAnchor below
        // counts from the screen origin.
        mapShiftX = 0;
        mapShiftY = 0;
        cameraX = 0;
        cameraY = 0;
        anchorX = 0;
        anchorY = 0;
        running = true;
        // Five slots are allocated and four filled; every loop over the shots stops at index 3, so
        // slot 4 stays null.
        playerShots = new Bullet[5];
        for (int i = 0; i < 4; i++) {
            playerShots[i] = new Bullet(this, playerX, playerY);
            playerShots[i].active = false;
        }
        // Enemies per level, with spawn positions in screen pixels. Hit points rise with the
        // level: zombies 8, 11 and 15, soldiers 8 and 11 in levels 1 and 2, boss 50, 70 and 90.
        if (levelIndex == 0) {
            zombieA = new Monster(this, 150, -64);
            zombieA.sheetRow = 2;
            zombieA.hitPoints = 8;
            zombieA.facingRight = true;
            zombieB = new Monster(this, 214, -256);
            zombieB.sheetRow = 0;
            zombieB.hitPoints = 8;
            zombieB.facingRight = false;
            // Soldiers spawn at entry 0 of their path tables, which is used as an absolute
            // position.
            soldierA = new Enemy(this, soldierAPathX[pathIndex], soldierAPathY[pathIndex]);
            soldierB = new Enemy(this, soldierBPathX[pathIndex], soldierBPathY[pathIndex]);
            soldierA.variant = true;
            boss = new Boss(this, 44, 66);
            boss.hitPoints = 50;
        } else if (levelIndex == 1) {
            zombieA = new Monster(this, 96, 40);
            zombieA.hitPoints = 11;
            zombieA.sheetRow = 0;
            zombieA.active = true;
            zombieA.facingRight = true;
            zombieB = new Monster(this, 192, 40);
            zombieB.hitPoints = 11;
            zombieB.active = true;
            zombieB.sheetRow = 0;
            zombieB.facingRight = false;
            soldierA = new Enemy(this, soldierAPathX1[pathIndex], soldierAPathY1[pathIndex]);
            soldierA.hitPoints = 8;
            soldierA.variant = true;
            soldierB = new Enemy(this, soldierBPathX1[pathIndex], soldierBPathY1[pathIndex]);
            soldierB.hitPoints = 8;
            boss = new Boss(this, 44, 66);
            boss.hitPoints = 70;
        } else if (levelIndex == 2) {
            zombieA = new Monster(this, 16, 64);
            zombieA.hitPoints = 15;
            zombieA.sheetRow = 0;
            zombieA.facingRight = true;
            zombieA.active = true;
            zombieB = new Monster(this, -80, 160);
            zombieB.hitPoints = 15;
            zombieB.sheetRow = 3;
            zombieB.facingRight = false;
            zombieB.active = true;
            soldierA = new Enemy(this, soldierAPathX2[pathIndex], soldierAPathY2[pathIndex]);
            soldierA.hitPoints = 11;
            soldierB = new Enemy(this, soldierBPathX2[pathIndex], soldierBPathY2[pathIndex]);
            soldierB.hitPoints = 11;
            soldierA.variant = true;
            boss = new Boss(this, 44, 66);
            boss.hitPoints = 90;
        }
        // Both soldiers start live and appearing. The first script checkpoint needs them both
        // gone, so every level opens with this fight.
        soldierA.active = true;
        soldierB.active = true;
        soldierA.appearing = true;
        soldierB.appearing = true;
        // Grid resources per level are numbered n, nn and nnn for ground, overlay and collision.
        // After loading, barrier 0 is placed from the first anchor offset.
        if (levelIndex == 0) {
            loadMap(1);
            loadOverlay(11);
            loadCollision(111);
            setAnchor(anchorX + stage0OffsetX[phase], anchorY + stage0OffsetY[phase]);
        } else if (levelIndex == 1) {
            loadMap(2);
            loadOverlay(22);
            loadCollision(222);
            setAnchor(anchorX + stage1OffsetX[phase], anchorY + stage1OffsetY[phase]);
        } else if (levelIndex == 2) {
            loadMap(3);
            loadOverlay(33);
            loadCollision(333);
            setAnchor(anchorX + stage2OffsetX[phase], anchorY + stage2OffsetY[phase]);
        }
        // Fresh hostages, placed by map tile from this level's row of the spawn tables.
        hostages = new Gate[4];
        for (int i = 0; i < 4; i++) {
            hostages[i] = new Gate(this);
            hostages[i].reset();
            hostages[i].setTile(hostageSpawnX[levelIndex][i], hostageSpawnY[levelIndex][i]);
        }
    }

    /**
     * Runs one frame. The per-screen methods both advance state and draw, so every game change
     * happens at the repaint rate set by run.
     */
    public final void paint(Graphics graphics) {
        // Stored first because the drawing helpers use the field.
        this.g = graphics;
        switch (screenState) {
            case -1:
                clearWhite(graphics);
                drawLogo(graphics);
                break;
            case 0:
                drawMenu(graphics);
                break;
            case 3:
                drawTextScreen(helpTexts, helpScroll);
                break;
            case 4:
                drawTextScreen(creditTexts, 0);
                break;
            case 5:
                drawStory(graphics);
                break;
            case 6:
                drawGameplay(graphics);
                break;
            case 7:
                // Anchor 17 is TOP|HCENTER, centring both lines horizontally on the screen.
                graphics.setColor(250, 200, 0);
                graphics.drawString("暂停游戏", screenWidth / 2, screenHeight / 2, 17);
                graphics.drawString("按右软键返回游戏", screenWidth / 2, screenHeight / 2 + 18, 17);
                break;
            case 8:
                drawBombScene(graphics);
                break;
            case 9:
                drawWin(graphics);
                break;
            case 10:
                drawLose(graphics);
                break;
            case 11:
                // The frozen scene is drawn first and the dialogue text on top of it.
                drawDialogueScene(graphics);
                drawMessage(graphics);
                break;
        }
    }

    /**
     * Shows the victory banner for 31 frames, then moves to the next level and its story, which
     * after level 2 is the ending.
     */
    private void drawWin(Graphics graphics) {
        winFrames++;
        // The 150-by-30 clip shows the top 30 rows of the banner sheet.
        graphics.setClip(13, 55, 150, 30);
        graphics.drawImage(winOverImage, 13, 55, 0);
        if (winFrames > 30) {
            winFrames = 0;
            nextLevel();
            screenState = 5;
            if (levelIndex == 3) {
                screenState = 5;
            }
        }
    }

    private void drawLose(Graphics graphics) {
        loseFrames++;
        graphics.setClip(13, 55, 150, 30);
        // Same clip as the win screen, but with the sheet drawn 30 pixels higher it shows sheet
        // rows 30 to 59, the second banner.
        graphics.drawImage(winOverImage, 13, 25, 0);
        // After 34 frames the game goes back to level 0 and the menu. gameTicks 0 gives the menu
        // its new-game layout and makes the next initLevel empty the ammo.
        if (loseFrames > 33) {
            loseFrames = 0;
            levelIndex = 0;
            initLevel();
            loadMapImages();
            gameTicks = 0;
            screenState = 0;
        }
    }

    /**
     * Restart from level 0 at its story; callers that want the menu instead set screenState again
     * afterwards.
     */
    private void resetGame() {
        levelIndex = 0;
        loadMapImages();
        initLevel();
        screenState = 5;
    }

    /**
     * Bomb effect lasting 36 frames. The scene is redrawn without scrolling, hit tests or script
     * steps while the map, barrier anchor, player and hostages are shaken sideways, and enemies
     * are drawn here from their own fields with the shake added rather than through their draw
     * methods. The 36th frame deals the damage and returns to play.
     */
    private void drawBombScene(Graphics graphics) {
        // These positions are shifted in place each frame; since the offsets sum to 0, they end
        // where they started.
        mapShiftX -= shakeOffsets[shakeIndex];
        anchorX -= shakeOffsets[shakeIndex];
        if (levelIndex == 0) {
            drawMapLayer(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        }
        if (levelIndex == 1) {
            drawMapLayer2(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        }
        if (levelIndex == 2) {
            drawMapLayer3(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        }
        playerX -= shakeOffsets[shakeIndex];
        for (int i = 0; i < 4; i++) {
            hostages[i].pixelX -= shakeOffsets[shakeIndex];
        }
        updateHostages();
        drawPlayer();
        if (soldierA.active) {
            // Soldier sprite in two parts: a 16-by-16 upper cell chosen by direction, then a
            // 32-by-16 lower cell from sheet x 128.
            graphics.setClip(soldierA.x - shakeOffsets[shakeIndex], soldierA.y, 16, 16);
            graphics.drawImage(gunImage, soldierA.x - shakeOffsets[shakeIndex] - (soldierA.direction * 16), soldierA.y, 0);
            graphics.setClip(soldierA.x - shakeOffsets[shakeIndex], soldierA.y + 16, 32, 16);
            graphics.drawImage(gunImage, soldierA.x - shakeOffsets[shakeIndex] - 128, soldierA.y + 16, 0);
        }
        if (soldierB.active) {
            graphics.setClip(soldierB.x - shakeOffsets[shakeIndex], soldierB.y, 16, 16);
            graphics.drawImage(gunImage, soldierB.x - shakeOffsets[shakeIndex] - (soldierB.direction * 16), soldierB.y, 0);
            graphics.setClip(soldierB.x - shakeOffsets[shakeIndex], soldierB.y + 16, 32, 16);
            graphics.drawImage(gunImage, soldierB.x - shakeOffsets[shakeIndex] - 128, soldierB.y + 16, 0);
        }
        if (zombieA.active) {
            // Zombies use 30-by-40 cells from the red sheet when facing right and the yellow one
            // otherwise, with sheetRow choosing the row.
            graphics.setClip(zombieA.posX - shakeOffsets[shakeIndex], zombieA.posY, 30, 40);
            if (zombieA.facingRight) {
                graphics.drawImage(enemyRedImage, zombieA.posX - shakeOffsets[shakeIndex] - (zombieA.frame * 30), zombieA.posY - (zombieA.sheetRow * 40), 0);
            } else {
                graphics.drawImage(enemyYellowImage, zombieA.posX - shakeOffsets[shakeIndex] - (zombieA.frame * 30), zombieA.posY - (zombieA.sheetRow * 40), 0);
            }
        }
        if (zombieB.active) {
            graphics.setClip(zombieB.posX - shakeOffsets[shakeIndex], zombieB.posY, 30, 40);
            if (zombieB.facingRight) {
                graphics.drawImage(enemyRedImage, zombieB.posX - shakeOffsets[shakeIndex] - (zombieB.frame * 30), zombieB.posY - (zombieB.sheetRow * 40), 0);
            } else {
                graphics.drawImage(enemyYellowImage, zombieB.posX - shakeOffsets[shakeIndex] - (zombieB.frame * 30), zombieB.posY - (zombieB.sheetRow * 40), 0);
            }
        }
        if (boss.active) {
            graphics.setClip(boss.posX - shakeOffsets[shakeIndex], boss.posY, 36, 30);
            if (levelIndex == 0) {
                graphics.drawImage(bossImage1, boss.posX - shakeOffsets[shakeIndex] - (boss.frameCol * 36), boss.posY - (boss.frameRow * 30), 0);
            }
            if (levelIndex == 1) {
                graphics.drawImage(bossImage2, boss.posX - shakeOffsets[shakeIndex] - (boss.frameCol * 36), boss.posY - (boss.frameRow * 30), 0);
            }
            if (levelIndex == 2) {
                graphics.drawImage(bossImage3, boss.posX - shakeOffsets[shakeIndex] - (boss.frameCol * 36), boss.posY - (boss.frameRow * 30), 0);
            }
        }
        drawPlayerShots(graphics);
        if (levelIndex == 0) {
            drawOverlay1(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        }
        if (levelIndex == 1) {
            drawOverlay2(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        }
        if (levelIndex == 2) {
            drawOverlay3(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        }
        // On the 36th frame every enemy loses 10 hit points and its shots are cancelled. A target
        // only dies when the result is below 0, so exactly 10 points survive: a level 0 zombie
        // with 8 drops to -2 and dies, while one with 10 would stay at 0. The boss only loses
        // points while it is active.
        shakeIndex++;
        if (shakeIndex == 36) {
            soldierA.armed = false;
            soldierB.armed = false;
            soldierA.hitPoints -= 10;
            if (soldierA.hitPoints < 0) {
                soldierA.dropping = true;
            }
            soldierB.hitPoints -= 10;
            if (soldierB.hitPoints < 0) {
                soldierB.dropping = true;
            }
            zombieA.bulletActive = false;
            zombieB.bulletActive = false;
            zombieA.hitPoints -= 10;
            if (zombieA.hitPoints < 0) {
                zombieA.dying = true;
            }
            zombieB.hitPoints -= 10;
            if (zombieB.hitPoints < 0) {
                zombieB.dying = true;
            }
            boss.shotAActive = false;
            boss.shotBActive = false;
            boss.shotCActive = false;
            if (boss.active) {
                boss.hitPoints -= 10;
            }
            if (boss.hitPoints < 0) {
                boss.dying = true;
            }
            // Back to normal play, with shakeIndex reset for the next bomb.
            screenState = 6;
            shakeIndex = 0;
        }
        // Explosions, speech and HUD are drawn last so they stay above the shaken scene.
        drawBombs(graphics);
        drawSpeech(graphics);
        drawHud(graphics);
    }

    /**
     * Plays four explosions in turn at fixed screen spots, three frames each, with bombFrame 0 to
     * 2 picking a 40-pixel-high cell. The blocks are plain ifs, so when one explosion finishes in
     * a call, the next already draws its first frame in that same call; after the fourth, the
     * cycle restarts at the first on the next call.
     */
    private void drawBombs(Graphics graphics) {
        if (bombIndex == 0) {
            graphics.setClip(13, 33, 50, 40);
            graphics.drawImage(bombImage, 13, 33 - (bombFrame * 40), 0);
            bombFrame++;
            if (bombFrame > 2) {
                bombIndex = 1;
                bombFrame = 0;
            }
        }
        if (bombIndex == 1) {
            graphics.setClip(88, 88, 50, 40);
            graphics.drawImage(bombImage, 88, 88 - (bombFrame * 40), 0);
            bombFrame++;
            if (bombFrame > 2) {
                bombIndex = 2;
                bombFrame = 0;
            }
        }
        if (bombIndex == 2) {
            graphics.setClip(128, 18, 50, 40);
            graphics.drawImage(bombImage, 128, 18 - (bombFrame * 40), 0);
            bombFrame++;
            if (bombFrame > 2) {
                bombIndex = 3;
                bombFrame = 0;
            }
        }
        if (bombIndex == 3) {
            graphics.setClip(38, 118, 50, 40);
            graphics.drawImage(bombImage, 38, 118 - (bombFrame * 40), 0);
            bombFrame++;
            if (bombFrame > 2) {
                bombIndex = 0;
                bombFrame = 0;
            }
        }
    }

    /**
     * One gameplay frame, drawn from the bottom layer up.
     */
    private void drawGameplay(Graphics graphics) {
        // Movement and scrolling come first, so everything drawn this frame uses the positions
        // after the scroll.
        updateCamera();
        // Hit tests run before any sprite or shot is drawn this frame.
        checkHits();
        // Ground tiles, which also draw some phases' barriers and clear passed barriers' collision
        // tiles, then the level script, which may start a barrier, a soldier move, a zombie wave
        // or the boss.
        if (levelIndex == 0) {
            drawMapLayer(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
            advanceStage0();
        } else if (levelIndex == 1) {
            drawMapLayer2(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
            advanceStage1();
        } else if (levelIndex == 2) {
            drawMapLayer3(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
            advanceStage2();
        }
        drawPickups(graphics);
        drawBoss(graphics);
        // Hostages are drawn, and the win test runs, before the depth-sorted sprites.
        updateHostages();
        // Sprites higher on screen than the player are drawn before the player and the rest after,
        // so lower sprites overlap higher ones.
        drawZombiesBehind(graphics);
        drawSoldiersBehind(graphics);
        drawPlayer();
        drawSoldiersFront(graphics);
        drawZombiesFront(graphics);
        drawPlayerShots(graphics);
        // Overlay tiles go over all sprites; in some phases they also carry the barrier.
        if (levelIndex == 0) {
            drawOverlay1(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        } else if (levelIndex == 1) {
            drawOverlay2(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        } else if (levelIndex == 2) {
            drawOverlay3(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        }
        drawSpeech(graphics);
        drawHud(graphics);
        // Full-screen clip for the label at the bottom-left corner (anchor 36 is BOTTOM|LEFT at y
        // 208) for key -6, which opens the shop's page 2.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString("购买", 0, 208, 36);
    }

    /**
     * Runs the dialogue for each triggered hostage. A line stays for 21 frames; then the next
     * entry of messages is loaded with its speaker, and after the last entry play resumes, the
     * counter resets and the hostage is opened.
     */
    private void drawMessage(Graphics graphics) {
        Font font;
        int charWidth;
        for (int i = 0; i < 4; i++) {
            if (hostages[i].triggered) {
                // Checked before msgTimer is raised below, so the switch happens on the frame the
                // timer has reached 21.
                if (msgTimer > 20) {
                    if (messageIndex > messages.length - 1) {
                        screenState = 6;
                        messageIndex = 0;
                        messageActive = false;
                        hostages[i].open();
                    } else {
                        messageBuffer.delete(0, messageBuffer.length());
                        messageBuffer.append(messages[messageIndex]);
                        msgType = messageTypes[messageIndex];
                        msgWidth = 0;
                        msgTimer = 0;
                        msgWidth2 = 0;
                        messageIndex++;
                    }
                }
                // Every character is assumed to be as wide as one full-width character.
                font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                charWidth = font.charWidth('一');
                // Speaker 0 talks above the player in yellow and speaker 1 above the hostage in
                // cyan; from frame 17 the text flashes white on even frames. The text is centred
                // over the 30-pixel sprite: 8 characters 12 pixels wide start at x - 48 + 15.
                if (msgType == 0) {
                    graphics.setColor(250, 200, 0);
                    if (msgTimer > 16 && msgTimer % 2 == 0) {
                        graphics.setColor(255, 255, 255);
                    }
                    graphics.setClip(playerX - (messageBuffer.length() * charWidth / 2) + 15, playerY - 20, msgWidth, font.getHeight());
                    graphics.drawString(messageBuffer.toString(), playerX - (messageBuffer.length() * charWidth / 2) + 15, playerY - 20, 0);
                } else if (msgType == 1) {
                    graphics.setColor(0, 200, 250);
                    if (msgTimer > 16 && msgTimer % 2 == 0) {
                        graphics.setColor(255, 255, 255);
                    }
                    if (hostages[i].triggered) {
                        graphics.setClip(hostages[i].pixelX - (messageBuffer.length() * charWidth / 2) + 15, hostages[i].pixelY - 20, msgWidth, font.getHeight());
                        graphics.drawString(messageBuffer.toString(), hostages[i].pixelX - (messageBuffer.length() * charWidth / 2) + 15, hostages[i].pixelY - 20, 0);
                    }
                }
                // One more character is revealed per frame until the clip is two characters wider
                // than the text.
                if (msgWidth < (messageBuffer.length() + 2) * charWidth) {
                    msgWidth += charWidth;
                }
                msgTimer++;
            }
        }
    }

    /**
     * Frozen backdrop for hostage dialogue: the gameplay layers without scrolling, hit tests,
     * script steps, shots or muzzle flash, and with enemies drawn from their fields rather than
     * through their draw methods, so the map and enemies stay still while talking.
     */
    private void drawDialogueScene(Graphics graphics) {
        if (levelIndex == 0) {
            drawMapLayer(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        }
        if (levelIndex == 1) {
            drawMapLayer2(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        }
        if (levelIndex == 2) {
            drawMapLayer3(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        }
        drawPickups(graphics);
        updateHostages();
        drawPlayer();
        if (soldierA.active) {
            graphics.setClip(soldierA.x, soldierA.y, 16, 16);
            graphics.drawImage(gunImage, soldierA.x - (soldierA.direction * 16), soldierA.y, 0);
            graphics.setClip(soldierA.x, soldierA.y + 16, 32, 16);
            graphics.drawImage(gunImage, soldierA.x - 128, soldierA.y + 16, 0);
        }
        if (soldierB.active) {
            graphics.setClip(soldierB.x, soldierB.y, 16, 16);
            graphics.drawImage(gunImage, soldierB.x - (soldierB.direction * 16), soldierB.y, 0);
            graphics.setClip(soldierB.x, soldierB.y + 16, 32, 16);
            graphics.drawImage(gunImage, soldierB.x - 128, soldierB.y + 16, 0);
        }
        if (zombieA.active) {
            graphics.setClip(zombieA.posX, zombieA.posY, 30, 39);
            if (zombieA.facingRight) {
                // The zombie's frame is mapped through walkFrames to a sheet column, and rows are
                // 39 pixels high here.
                graphics.drawImage(enemyRedImage, zombieA.posX - (walkFrames[zombieA.frame] * 30), zombieA.posY - (zombieA.sheetRow * 39), 0);
            } else {
                graphics.drawImage(enemyYellowImage, zombieA.posX - (walkFrames[zombieA.frame] * 30), zombieA.posY - (zombieA.sheetRow * 39), 0);
            }
        }
        if (zombieB.active) {
            graphics.setClip(zombieB.posX, zombieB.posY, 30, 39);
            if (zombieB.facingRight) {
                graphics.drawImage(enemyRedImage, zombieB.posX - (walkFrames[zombieB.frame] * 30), zombieB.posY - (zombieB.sheetRow * 39), 0);
            } else {
                graphics.drawImage(enemyYellowImage, zombieB.posX - (walkFrames[zombieB.frame] * 30), zombieB.posY - (zombieB.sheetRow * 39), 0);
            }
        }
        if (boss.active) {
            graphics.setClip(boss.posX, boss.posY, 36, 30);
            if (levelIndex == 0) {
                graphics.drawImage(bossImage1, boss.posX - (boss.frameCol * 36), boss.posY - (boss.frameRow * 30), 0);
            }
            if (levelIndex == 1) {
                graphics.drawImage(bossImage2, boss.posX - (boss.frameCol * 36), boss.posY - (boss.frameRow * 30), 0);
            }
            if (levelIndex == 2) {
                graphics.drawImage(bossImage3, boss.posX - (boss.frameCol * 36), boss.posY - (boss.frameRow * 30), 0);
            }
        }
        if (levelIndex == 0) {
            drawOverlay1(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        }
        if (levelIndex == 1) {
            drawOverlay2(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        }
        if (levelIndex == 2) {
            drawOverlay3(tileOriginX, tileOriginY, mapShiftX, mapShiftY);
        }
        drawSpeech(graphics);
        drawHud(graphics);
    }

    /**
     * Draws all four hostages, then ends the level with the win screen once the boss is finished
     * and all four are opened. It runs in gameplay, bomb and dialogue frames, so the win can start
     * from any of them.
     */
    private void updateHostages() {
        for (int i = 0; i < 4; i++) {
            hostages[i].draw();
        }
        if (boss.finished && hostages[0].opened && hostages[1].opened && hostages[2].opened && hostages[3].opened) {
            screenState = 9;
        }
    }

    /**
     * Shows shootMessages[index] above the player through drawSpeech. Every hostage's triggered
     * flag is cleared first, which stops drawMessage from showing hostage dialogue. Indices used
     * here are 0 when play starts, 1 for magic, 2 for a bomb, 5 for health, 6 for a bomb pickup
     * and 7 for a magic pickup.
     */
    public final void showMessage(int index) {
        for (int i = 0; i < 4; i++) {
            hostages[i].triggered = false;
        }
        messageActive = true;
        messageBuffer.delete(0, messageBuffer.length());
        messageBuffer.append(shootMessages[index]);
        msgWidth = 0;
        msgTimer = 0;
        msgWidth2 = 0;
    }

    private void drawSpeech(Graphics graphics) {
        if (messageActive) {
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            int charWidth = font.charWidth('一');
            graphics.setColor(250, 200, 0);
            if (msgTimer > 24 && msgTimer % 2 == 0) {
                graphics.setColor(255, 255, 255);
            }
            if (messageBuffer.length() > 5) {
                graphics.setClip(playerX - ((messageBuffer.length() / 2 * charWidth) / 2) + 15, playerY - 40, msgWidth, font.getHeight());
                graphics.drawString(messageBuffer.toString().substring(0, messageBuffer.length() / 2), playerX - ((messageBuffer.length() / 2 * charWidth) / 2) + 15, playerY - 40, 0);
                graphics.setClip(playerX - ((messageBuffer.length() / 2 * charWidth) / 2) + 15, playerY - 20, msgWidth2, font.getHeight());
                graphics.drawString(messageBuffer.toString().substring(messageBuffer.length() / 2, messageBuffer.length()), playerX - ((messageBuffer.length() / 2 * charWidth) / 2) + 15, playerY - 20, 0);
                if (msgWidth < ((messageBuffer.length() + 4) / 2) * charWidth) {
                    msgWidth += charWidth;
                } else if (msgWidth2 < ((messageBuffer.length() + 4) / 2) * charWidth) {
                    msgWidth2 += charWidth;
                }
            } else {
                graphics.setClip(playerX - (messageBuffer.length() * charWidth / 2) + 15, playerY - 20, msgWidth, font.getHeight());
                graphics.drawString(messageBuffer.toString(), playerX - (messageBuffer.length() * charWidth / 2) + 15, playerY - 20, 0);
                if (msgWidth < (messageBuffer.length() + 2) * charWidth) {
                    msgWidth += charWidth;
                }
            }
            msgTimer++;
            if (msgTimer > 30) {
                msgTimer = 0;
                messageActive = false;
            }
        }
    }

    /**
     * Only moves the health pickup; it is drawn once healthPickupActive is set. The two setters
     * below work the same way for the bomb and magic pickups.
     */
    public final void setHealthPickup(int posX, int posY) {
        healthPickupX = posX;
        healthPickupY = posY;
    }

    public final void setBombPickup(int posX, int posY) {
        bombPickupX = posX;
        bombPickupY = posY;
    }

    public final void setMagicPickup(int posX, int posY) {
        magicPickupX = posX;
        magicPickupY = posY;
    }

    /**
     * Three pickups sharing one 16-pixel sheet: health at sheet column 2 (x - 32), magic at
     * column 1 (x - 16) and bomb at column 0.
     */
    private void drawPickups(Graphics graphics) {
        // Each frame jitters the pickup by one pixel, then collects it if the player's 30-by-40
        // box touches its 16-by-16 box.
        if (healthPickupActive) {
            healthPickupFrame++;
            if (healthPickupFrame > 1) {
                healthPickupFrame = 0;
            }
            graphics.setClip(healthPickupX + healthPickupFrame, healthPickupY + healthPickupFrame, 16, 16);
            graphics.drawImage(manEatImage, (healthPickupX - 32) + healthPickupFrame, healthPickupY + healthPickupFrame, 0);
            if (rectsOverlap(playerX, playerY, 30, 40, healthPickupX, healthPickupY, 16, 16)) {
                healthPickupActive = false;
                // Health rises by 20, capped at 99.
                health += 20;
                if (health > 99) {
                    health = 99;
                }
                showMessage(5);
            }
        }
        if (bombPickupActive) {
            bombPickupFrame++;
            if (bombPickupFrame > 1) {
                bombPickupFrame = 0;
            }
            graphics.setClip(bombPickupX + bombPickupFrame, bombPickupY + bombPickupFrame, 16, 16);
            graphics.drawImage(manEatImage, bombPickupX + bombPickupFrame, bombPickupY + bombPickupFrame, 0);
            if (rectsOverlap(playerX, playerY, 30, 40, bombPickupX, bombPickupY, 16, 16)) {
                bombPickupActive = false;
                // At 9 bombs the pickup is still used up, but it adds nothing and shows no remark;
                // the magic pickup below works the same way.
                if (rightAmmo < 9) {
                    rightAmmo++;
                    showMessage(6);
                }
            }
        }
        if (magicPickupActive) {
            magicPickupFrame++;
            if (magicPickupFrame > 1) {
                magicPickupFrame = 0;
            }
            graphics.setClip(magicPickupX + magicPickupFrame, magicPickupY + magicPickupFrame, 16, 16);
            graphics.drawImage(manEatImage, (magicPickupX - 16) + magicPickupFrame, magicPickupY + magicPickupFrame, 0);
            if (rectsOverlap(playerX, playerY, 30, 40, magicPickupX, magicPickupY, 16, 16)) {
                magicPickupActive = false;
                if (downAmmo < 9) {
                    downAmmo++;
                    showMessage(7);
                }
            }
        }
    }

    /**
     * Draws the health bar and the bomb and magic counts. It also starts death: health of 5 or
     * less is set to 0, the death animation begins and the shop opens on page 1.
     */
    private void drawHud(Graphics graphics) {
        if (health <= 5) {
            health = 0;
        }
        graphics.setColor(250, 200, 0);
        // Empty bar first, sheet rows 0 to 9 over 99 pixels. Then the full bar, sheet rows 10 to
        // 19 (image at y -5 under a clip at y 5), clipped to health pixels, so 50 health fills 50
        // of the 99.
        graphics.setClip(10, 5, 99, 10);
        graphics.drawImage(bloodBarImage, 10, 5, 0);
        graphics.setClip(10, 5, health, 10);
        graphics.drawImage(bloodBarImage, 10, -5, 0);
        // Bomb icon from sheet cell (0, 0); during the bomb screen it alternates with the cell at
        // x 16.
        graphics.setClip(130, 5, 16, 16);
        graphics.drawImage(magicIconImage, 130, 5, 0);
        if (screenState == 8) {
            hudFlash++;
            if (hudFlash > 1) {
                hudFlash = 0;
            }
            graphics.setClip(130, 5, 16, 16);
            graphics.drawImage(magicIconImage, 130 - (hudFlash * 16), 5, 0);
        }
        graphics.setClip(150, 10, 36, 16);
        // Each count is drawn as " X n" beside its icon.
        graphics.drawString(new StringBuffer(" X ").append(rightAmmo).toString(), 150, 10, 0);
        // Magic icon from sheet rows 16 to 31 (clip at y 32, image at y 16), alternating columns
        // while magic is active.
        graphics.setClip(130, 32, 16, 16);
        graphics.drawImage(magicIconImage, 130, 16, 0);
        if (magicActive) {
            ammoFlash++;
            if (ammoFlash > 1) {
                ammoFlash = 0;
            }
            graphics.setClip(130, 32, 16, 16);
            graphics.drawImage(magicIconImage, 130 - (ammoFlash * 16), 16, 0);
        }
        graphics.setClip(150, 30, 36, 16);
        graphics.drawString(new StringBuffer(" X ").append(downAmmo).toString(), 150, 30, 0);
        if (health <= 5) {
            playerDying = true;
            sound.page = 1;
            sound.show();
        }
    }

    private void setAnchor(int posX, int posY) {
        anchorX = posX;
        anchorY = posY;
    }

    /**
     * Draws level 0's barrier for the current phase and runs its opening. Closed, barriers 0 to 5
     * are a 64-by-32 patch from the map sheet at (128, 64), and barrier 6 is the 16-by-64 door
     * image. Opening, the patch splits into two halves that each lose a pixel of width per frame
     * and slide apart: at moveFrame 10 the left half is 22 wide and the right starts 42 pixels
     * from the anchor. The door halves shrink 4 pixels per frame, so it opens in 9 frames instead
     * of 33.
     */
    private void animateStage0() {
        if (moving) {
            if (phase == 6) {
                moveFrame += 4;
            } else {
                moveFrame++;
            }
            // On the 33rd frame the next barrier's anchor is applied, so in this same call it is
            // drawn whole at its new place with moveFrame back at 0.
            if (moveFrame > 32) {
                phase++;
                if (phase < 7) {
                    setAnchor(anchorX + stage0OffsetX[phase], anchorY + stage0OffsetY[phase]);
                }
                moving = false;
                moveFrame = 0;
            }
            if (phase < 7) {
                if (phase == 6) {
                    drawImageAt(anchorX + cameraX, anchorY + cameraY, tileWidth, tileHeight * 2 - moveFrame, 0, 0 + moveFrame, doorImage);
                    drawImageAt(anchorX + cameraX, anchorY + cameraY + tileWidth * 2 + moveFrame, tileWidth, tileHeight * 2 - moveFrame, 0, 0, doorImage);
                } else {
                    drawImageAt(anchorX + cameraX, anchorY + cameraY, tileWidth * 2 - moveFrame, tileHeight * 2, tileWidth * 8 + moveFrame, tileHeight * 4, mapLevel1Image);
                    drawImageAt(anchorX + cameraX + tileWidth * 2 + moveFrame, anchorY + cameraY, tileWidth * 2 - moveFrame, tileHeight * 2, tileWidth * 8 + tileWidth * 2, tileHeight * 4, mapLevel1Image);
                }
            }
        } else if (phase < 7) {
            if (phase == 6) {
                drawImageAt(anchorX + cameraX, anchorY + cameraY, 16, 64, 0, 0, doorImage);
            } else {
                drawImageAt(anchorX + cameraX, anchorY + cameraY, tileWidth * 4, tileHeight * 2, tileWidth * 8, tileHeight * 4, mapLevel1Image);
            }
        }
    }

    /**
     * Level 1's barrier: the same 64-by-32 patch from its own sheet, splitting over 33 frames,
     * with no door case.
     */
    private void animateStage1() {
        if (moving) {
            moveFrame++;
            if (moveFrame > 32) {
                phase++;
                if (phase < 7) {
                    setAnchor(anchorX + stage1OffsetX[phase], anchorY + stage1OffsetY[phase]);
                }
                moving = false;
                moveFrame = 0;
            }
            if (phase < 7) {
                drawImageAt(anchorX + cameraX, anchorY + cameraY, tileWidth * 2 - moveFrame, tileHeight * 2, tileWidth * 8 + moveFrame, tileHeight * 4, mapLevel2Image);
                drawImageAt(anchorX + cameraX + tileWidth * 2 + moveFrame, anchorY + cameraY, tileWidth * 2 - moveFrame, tileHeight * 2, tileWidth * 8 + tileWidth * 2, tileHeight * 4, mapLevel2Image);
            }
        } else if (phase < 7) {
            drawImageAt(anchorX + cameraX, anchorY + cameraY, tileWidth * 4, tileHeight * 2, tileWidth * 8, tileHeight * 4, mapLevel2Image);
        }
    }

    /**
     * Level 2's barrier, drawn as for level 1 from the level 2 sheet.
     */
    private void animateStage2() {
        if (moving) {
            moveFrame++;
            if (moveFrame > 32) {
                phase++;
                if (phase < 7) {
                    setAnchor(anchorX + stage2OffsetX[phase], anchorY + stage2OffsetY[phase]);
                }
                moving = false;
                moveFrame = 0;
            }
            if (phase < 7) {
                drawImageAt(anchorX + cameraX, anchorY + cameraY, tileWidth * 2 - moveFrame, tileHeight * 2, tileWidth * 8 + moveFrame, tileHeight * 4, mapLevel3Image);
                drawImageAt(anchorX + cameraX + tileWidth * 2 + moveFrame, anchorY + cameraY, tileWidth * 2 - moveFrame, tileHeight * 2, tileWidth * 8 + tileWidth * 2, tileHeight * 4, mapLevel3Image);
            }
        } else if (phase < 7) {
            drawImageAt(anchorX + cameraX, anchorY + cameraY, tileWidth * 4, tileHeight * 2, tileWidth * 8, tileHeight * 4, mapLevel3Image);
        }
    }

    /**
     * Black page of centred lines from startIndex, with a fixed bottom bar holding the back label
     * for key -7.
     */
    private void drawTextScreen(String[] lines, int startIndex) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        int fontHeight = font.getHeight();
        // Rows that fit. The loop draws one line more than this and the bottom bar covers the
        // overflow; with a 16-pixel font that is 13 rows and 14 lines drawn.
        int visibleRows = screenHeight / fontHeight;
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(250, 200, 0);
        // An out-of-range start goes back to the top.
        if (startIndex < 0) {
            startIndex = 0;
        }
        if (startIndex > lines.length) {
            startIndex = 0;
        }
        for (int i = startIndex; i < lines.length && (i - startIndex) <= visibleRows; i++) {
            // Centred on half the screen width. Anchor 20 is TOP|LEFT.
            g.drawString(lines[i], screenWidth / 2 - font.stringWidth(lines[i]) / 2, (i - startIndex) * fontHeight, 20);
        }
        g.setColor(0);
        g.fillRect(0, screenHeight - 23, screenWidth, 23);
        g.setColor(250, 200, 0);
        g.drawString("返回", 145, screenHeight - 20, 20);
    }

    /**
     * Story screen for levelIndex, 3 being the ending. Text scrolls up 3 pixels per frame behind a
     * black band from y 180 that holds the skip label. Once the scroll passes the level's limit
     * the game starts, or after the ending it resets to level 0 and the menu; key -6 in keyPressed
     * gives the same result early.
     */
    private void drawStory(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font);
        introScroll -= 3;
        if (levelIndex == 0) {
            graphics.setColor(250, 200, 0);
            // The title sits further right and 50 pixels above the body, whose lines follow 20
            // pixels apart from y 185.
            graphics.drawString("杀入重围", 50, 135 + introScroll, 0);
            graphics.drawString("从各方面得到的情", 30, 185 + introScroll, 0);
            graphics.drawString("报分析，恐怖分子", 30, 205 + introScroll, 0);
            graphics.drawString("们正在策划一次极", 30, 225 + introScroll, 0);
            graphics.drawString("大的恐怖活动，可", 30, 245 + introScroll, 0);
            graphics.drawString("惜的是，警方未能", 30, 265 + introScroll, 0);
            graphics.drawString("完全掌握他们的行", 30, 285 + introScroll, 0);
            graphics.drawString("踪，他们还劫持到", 30, 305 + introScroll, 0);
            graphics.drawString("很多女性人质，并", 30, 325 + introScroll, 0);
            graphics.drawString("占领了市郊的一座", 30, 345 + introScroll, 0);
            graphics.drawString("仓库。反恐特警们", 30, 365 + introScroll, 0);
            graphics.drawString("得到命令，马上前", 30, 385 + introScroll, 0);
            graphics.drawString("往营救……", 30, 405 + introScroll, 0);
        }
        if (levelIndex == 1) {
            graphics.setColor(250, 200, 0);
            graphics.drawString("深入虎穴", 50, 135 + introScroll, 0);
            graphics.drawString("一波未平，一波又", 30, 185 + introScroll, 0);
            graphics.drawString("起。仓库事件带给", 30, 205 + introScroll, 0);
            graphics.drawString("市民们的恐惧心理", 30, 225 + introScroll, 0);
            graphics.drawString("还没完全消除，恐", 30, 245 + introScroll, 0);
            graphics.drawString("怖分子们再次劫持", 30, 265 + introScroll, 0);
            graphics.drawString("了多名女子，并把", 30, 285 + introScroll, 0);
            graphics.drawString("她们藏匿在市郊一", 30, 305 + introScroll, 0);
            graphics.drawString("座烂尾楼里。反恐", 30, 325 + introScroll, 0);
            graphics.drawString("特警队的情报网很", 30, 345 + introScroll, 0);
            graphics.drawString("快获得了这一消息", 30, 365 + introScroll, 0);
            graphics.drawString("，特警们再次赶往", 30, 385 + introScroll, 0);
            graphics.drawString("出事地点……", 30, 405 + introScroll, 0);
        }
        if (levelIndex == 2) {
            graphics.setColor(250, 200, 0);
            graphics.drawString("绝地反击", 50, 135 + introScroll, 0);
            graphics.drawString("当人们都在庆祝特", 30, 185 + introScroll, 0);
            graphics.drawString("警队的胜利之时，", 30, 205 + introScroll, 0);
            graphics.drawString("谁也不知道，原来", 30, 225 + introScroll, 0);
            graphics.drawString("大家都中了恐怖分", 30, 245 + introScroll, 0);
            graphics.drawString("子转移视线的计。", 30, 265 + introScroll, 0);
            graphics.drawString("恐怖分子实际上暗", 30, 285 + introScroll, 0);
            graphics.drawString("中在一个科研所内", 30, 305 + introScroll, 0);
            graphics.drawString("秘密研制一种生化", 30, 325 + introScroll, 0);
            graphics.drawString("武器，研究工作已", 30, 345 + introScroll, 0);
            graphics.drawString("经接近完成了。当", 30, 365 + introScroll, 0);
            graphics.drawString("然，科研所内女性", 30, 385 + introScroll, 0);
            graphics.drawString("人质也是少不了的", 30, 405 + introScroll, 0);
            graphics.drawString("(又是女性人质，", 30, 425 + introScroll, 0);
            graphics.drawString("汗)。事不宜迟！", 30, 445 + introScroll, 0);
            graphics.drawString("特警队立刻出发，", 30, 465 + introScroll, 0);
            graphics.drawString("最终的决战开始了", 30, 485 + introScroll, 0);
            graphics.drawString("……", 30, 505 + introScroll, 0);
        }
        if (levelIndex == 3) {
            graphics.setColor(250, 200, 0);
            graphics.drawString("定静思痛", 50, 135 + introScroll, 0);
            graphics.drawString("终于，一切结束了", 30, 185 + introScroll, 0);
            graphics.drawString("。不再有生化武器", 30, 205 + introScroll, 0);
            graphics.drawString("，不再有恐怖分子", 30, 225 + introScroll, 0);
            graphics.drawString("，不再有女性人质", 30, 245 + introScroll, 0);
            graphics.drawString("(!)，特警队员们", 30, 265 + introScroll, 0);
            graphics.drawString("用他们的鲜血换来", 30, 285 + introScroll, 0);
            graphics.drawString("了城市的和平。", 30, 305 + introScroll, 0);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 180, screenWidth, 50);
        graphics.setColor(135, 180, 130);
        graphics.drawString("跳过", 10, 185, 0);
        // Scroll limits: 260 for the ending, 450 for level 2's longer text and 320 otherwise. At 3
        // pixels per frame the default ends after 107 frames, when the scroll reaches -321.
        if (levelIndex == 3) {
            if (introScroll >= -260) {
                screenState = 5;
                return;
            } else {
                screenState = 6;
                if (levelIndex == 3) {
                    // Ending done: restart at level 0 and show the menu in its new-game layout.
                    resetGame();
                    gameTicks = 0;
                    screenState = 0;
                    return;
                }
            }
        } else {
            if (levelIndex == 2) {
                if (introScroll >= -450) {
                    screenState = 5;
                    return;
                }
            } else {
                if (introScroll >= -320) {
                    screenState = 5;
                    return;
                }
            }
            // Story done: start play with the opening remark.
            screenState = 6;
            showMessage(0);
            if (levelIndex == 3) {
                resetGame();
                gameTicks = 0;
                screenState = 0;
                return;
            }
        }
    }

    private static void clearWhite(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Logo sequence timed by frameCounter: the first image for 11 frames, then the second with the
     * first set to null; after frame 20 a key may skip, and after frame 30 the menu opens by
     * itself. Anchor 3 is HCENTER|VCENTER, centring each image on the screen.
     */
    private void drawLogo(Graphics graphics) {
        try {
            if (frameCounter < 11) {
                graphics.drawImage(mboxImage, screenWidth / 2, screenHeight / 2, 3);
            }
            if (frameCounter >= 11) {
                mboxImage = null;
                graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, 3);
            }
            if (frameCounter > 20) {
                logoDone = true;
            }
            if (frameCounter > 30) {
                screenState = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Menu whose entries are 95-by-22 cells of one image. Each is shown by clipping at its slot,
     * 30 pixels apart, and placing the image so that sheet row 22 * n lines up. Before a game the
     * five slots show sheet rows 0, 22, 44, 66 and 88; during one the first two slots show rows
     * 110 and 132 instead, and the last three keep 44, 66 and 88.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        if (gameTicks == 0) {
            for (int i = 0; i < 5; i++) {
                graphics.setClip(52, 43 + i * 30, 95, 22);
                graphics.drawImage(menuImage, 52, 43 + i * 8, 0);
            }
        } else {
            for (int i = 0; i < 2; i++) {
                graphics.setClip(52, 43 + i * 30, 95, 22);
                graphics.drawImage(menuImage, 52, (43 + i * 8) - 110, 0);
            }
            for (int i = 0; i < 3; i++) {
                graphics.setClip(52, (43 + i * 30) + 60, 95, 22);
                graphics.drawImage(menuImage, 52, ((43 + i * 8) - 44) + 60, 0);
            }
        }
        // The hand pointer sits beside the chosen slot and shifts 3 pixels on alternate frames.
        if (frameCounter % 2 == 0) {
            graphics.setClip(screenWidth / 2 - 73, 45 + 30 * menuCursor, 30, 18);
            graphics.drawImage(handImage, screenWidth / 2 - 73, 45 + 30 * menuCursor, 0);
        } else {
            graphics.setClip(screenWidth / 2 - 70, 45 + 30 * menuCursor, 30, 18);
            graphics.drawImage(handImage, screenWidth / 2 - 70, 45 + 30 * menuCursor, 0);
        }
    }

    /**
     * Handles a held direction once per gameplay frame. Near the middle of the screen the player
     * walks; past a threshold the player stays put and the map scrolls instead, with every world
     * object shifted by the same step. When the map reaches an edge, the scroll stops exactly at
     * the map, the threshold takes its edge value and the player walks from there.
     */
    private void updateCamera() {
        // Screen clamps: no higher than y 20 at the map's top, no lower than 174 anywhere, and no
        // further left than x 10 at the map's left edge.
        if (tileOriginY == 0 && playerY < 20) {
            playerY = 20;
        }
        if (playerY > 174) {
            playerY = 174;
        }
        if (tileOriginX == 0 && playerX < 10) {
            playerX = 10;
        }
        if (dpadHeld) {
            switch (playerDir) {
                case 2:
                    if (playerY < yThreshold) {
                        if (canMoveUp() && tileOriginY >= 0) {
                            // Once yThreshold holds the edge value, the key does nothing while the
                            // player is above it.
                            if (yThreshold == scrollLimitY / 2) {
                                return;
                            }
                            // Scroll step: the map offset, camera, enemies and their shots,
                            // pickups, boss shots, hostages and live player shots all move by
                            // scrollStep together. A new on-screen object has to be added to all
                            // eight shift blocks in this method, or it will drift against the map.
                            mapShiftY += scrollStep;
                            zombieA.posY += scrollStep;
                            zombieA.bulletY += scrollStep;
                            zombieB.posY += scrollStep;
                            zombieB.bulletY += scrollStep;
                            cameraY += scrollStep;
                            soldierA.y += scrollStep;
                            soldierB.y += scrollStep;
                            soldierA.bulletY += scrollStep;
                            soldierB.bulletY += scrollStep;
                            healthPickupY += scrollStep;
                            bombPickupY += scrollStep;
                            magicPickupY += scrollStep;
                            boss.posY += scrollStep;
                            boss.shotAY += scrollStep;
                            boss.shotBY += scrollStep;
                            boss.shotCY += scrollStep;
                            for (int i = 0; i < 4; i++) {
                                hostages[i].pixelY += scrollStep;
                            }
                            for (int i = 0; i < 4; i++) {
                                if (playerShots[i].active) {
                                    playerShots[i].y += scrollStep;
                                }
                            }
                            // The offset crossed 0. Below the top row, one tile is pulled in: the
                            // origin moves up a row and the offset drops by 16, leaving the
                            // picture where it was. At the top row, live shots are always moved
                            // back and the other objects are moved back unless the offset landed
                            // exactly on 0; the overshoot goes to the player, the offset is pinned
                            // at 0 and the threshold takes its edge value.
                            if (mapShiftY >= 0) {
                                if (tileOriginY == 0) {
                                    for (int i = 0; i < 4; i++) {
                                        if (playerShots[i].active) {
                                            playerShots[i].y -= scrollStep;
                                        }
                                    }
                                    if (mapShiftY != 0) {
                                        zombieA.posY -= scrollStep;
                                        zombieA.bulletY -= scrollStep;
                                        zombieB.posY -= scrollStep;
                                        zombieB.bulletY -= scrollStep;
                                        soldierA.y -= scrollStep;
                                        soldierB.y -= scrollStep;
                                        soldierA.bulletY -= scrollStep;
                                        soldierB.bulletY -= scrollStep;
                                        healthPickupY -= scrollStep;
                                        bombPickupY -= scrollStep;
                                        magicPickupY -= scrollStep;
                                        cameraY -= scrollStep;
                                        boss.posY -= scrollStep;
                                        boss.shotAY -= scrollStep;
                                        boss.shotBY -= scrollStep;
                                        boss.shotCY -= scrollStep;
                                        for (int j = 0; j < 4; j++) {
                                            hostages[j].pixelY -= scrollStep;
                                        }
                                    }
                                    playerY -= mapShiftY;
                                    mapShiftY = 0;
                                    yThreshold = scrollLimitY / 2;
                                    return;
                                } else {
                                    tileOriginY--;
                                    mapShiftY -= tileHeight;
                                    return;
                                }
                            }
                            return;
                        }
                        return;
                    } else if (canMoveUp()) {
                        yThreshold = 70;
                        playerY -= scrollStep;
                        return;
                    } else {
                        yThreshold = 70;
                        return;
                    }
                case 4:
                    // Left: the same as the up case on the x axis, with the left edge at
                    // tileOriginX 0.
                    if (playerX < xLowThreshold) {
                        if (canMoveLeft()) {
                            if (xLowThreshold == scrollLimitX / 2) {
                                return;
                            }
                            mapShiftX += scrollStep;
                            zombieA.posX += scrollStep;
                            zombieA.bulletX += scrollStep;
                            zombieB.posX += scrollStep;
                            zombieB.bulletX += scrollStep;
                            cameraX += scrollStep;
                            soldierA.x += scrollStep;
                            soldierB.x += scrollStep;
                            soldierA.bulletX += scrollStep;
                            soldierB.bulletX += scrollStep;
                            healthPickupX += scrollStep;
                            bombPickupX += scrollStep;
                            magicPickupX += scrollStep;
                            boss.posX += scrollStep;
                            boss.shotAX += scrollStep;
                            boss.shotBX += scrollStep;
                            boss.shotCX += scrollStep;
                            for (int i = 0; i < 4; i++) {
                                hostages[i].pixelX += scrollStep;
                            }
                            for (int i = 0; i < 4; i++) {
                                if (playerShots[i].active) {
                                    playerShots[i].x += scrollStep;
                                }
                            }
                            if (mapShiftX >= 0) {
                                if (tileOriginX == 0) {
                                    for (int i = 0; i < 4; i++) {
                                        if (playerShots[i].active) {
                                            playerShots[i].x -= scrollStep;
                                        }
                                    }
                                    if (mapShiftX != 0) {
                                        zombieA.posX -= scrollStep;
                                        zombieA.bulletX -= scrollStep;
                                        zombieB.posX -= scrollStep;
                                        zombieB.bulletX -= scrollStep;
                                        cameraX -= scrollStep;
                                        soldierA.x -= scrollStep;
                                        soldierB.x -= scrollStep;
                                        soldierA.bulletX -= scrollStep;
                                        soldierB.bulletX -= scrollStep;
                                        healthPickupX -= scrollStep;
                                        bombPickupX -= scrollStep;
                                        magicPickupX -= scrollStep;
                                        boss.posX -= scrollStep;
                                        boss.shotAX -= scrollStep;
                                        boss.shotBX -= scrollStep;
                                        boss.shotCX -= scrollStep;
                                        for (int j = 0; j < 4; j++) {
                                            hostages[j].pixelX -= scrollStep;
                                        }
                                    }
                                    playerX -= mapShiftX;
                                    mapShiftX = 0;
                                    xLowThreshold = scrollLimitX / 2;
                                    return;
                                } else {
                                    tileOriginX--;
                                    mapShiftX -= tileHeight;
                                    return;
                                }
                            }
                            return;
                        }
                        return;
                    } else if (canMoveLeft()) {
                        xLowThreshold = 70;
                        playerX -= scrollStep;
                        return;
                    } else {
                        xLowThreshold = 70;
                        return;
                    }
                case 6:
                    // Right: the offset runs toward -16 and each crossing pulls in the next
                    // column. At the last origin, 45 - 12 = 33, the offset is pinned at -16, so
                    // the right edge of column 44 lands at -16 + 12 * 16 = 176, the screen edge.
                    if (playerX > xHighThreshold) {
                        if (canMoveRight()) {
                            // screenWidth - scrollLimitX = 146 is the right-edge stop threshold, set
                            // once the last map column is reached.
                            if (xHighThreshold == screenWidth - scrollLimitX) {
                                return;
                            }
                            mapShiftX -= scrollStep;
                            zombieA.posX -= scrollStep;
                            zombieA.bulletX -= scrollStep;
                            zombieB.posX -= scrollStep;
                            zombieB.bulletX -= scrollStep;
                            cameraX -= scrollStep;
                            soldierA.x -= scrollStep;
                            soldierB.x -= scrollStep;
                            soldierA.bulletX -= scrollStep;
                            soldierB.bulletX -= scrollStep;
                            healthPickupX -= scrollStep;
                            bombPickupX -= scrollStep;
                            magicPickupX -= scrollStep;
                            boss.posX -= scrollStep;
                            boss.shotAX -= scrollStep;
                            boss.shotBX -= scrollStep;
                            boss.shotCX -= scrollStep;
                            for (int i = 0; i < 4; i++) {
                                hostages[i].pixelX -= scrollStep;
                            }
                            for (int i = 0; i < 4; i++) {
                                if (playerShots[i].active) {
                                    playerShots[i].x -= scrollStep;
                                }
                            }
                            if (mapShiftX <= -tileHeight) {
                                if (tileOriginX == 45 - viewCols) {
                                    for (int i = 0; i < 4; i++) {
                                        if (playerShots[i].active) {
                                            playerShots[i].x += scrollStep;
                                        }
                                    }
                                    if (mapShiftX != -tileHeight) {
                                        zombieA.posX += scrollStep;
                                        zombieA.bulletX += scrollStep;
                                        zombieB.posX += scrollStep;
                                        zombieB.bulletX += scrollStep;
                                        cameraX += scrollStep;
                                        soldierA.x += scrollStep;
                                        soldierB.x += scrollStep;
                                        soldierA.bulletX += scrollStep;
                                        soldierB.bulletX += scrollStep;
                                        healthPickupX += scrollStep;
                                        bombPickupX += scrollStep;
                                        magicPickupX += scrollStep;
                                        boss.posX += scrollStep;
                                        boss.shotAX += scrollStep;
                                        boss.shotBX += scrollStep;
                                        boss.shotCX += scrollStep;
                                        for (int j = 0; j < 4; j++) {
                                            hostages[j].pixelX += scrollStep;
                                        }
                                    }
                                    // The overshoot past -16 goes to the player: from -14 a step
                                    // makes -20, so playerX gains 20 - 16 = 4 and the offset
                                    // becomes -16.
                                    playerX = playerX - mapShiftX - tileHeight;
                                    mapShiftX = -tileHeight;
                                    xHighThreshold = screenWidth - scrollLimitX;
                                    return;
                                } else {
                                    tileOriginX++;
                                    mapShiftX += tileHeight;
                                    return;
                                }
                            }
                            return;
                        }
                        return;
                    } else if (canMoveRight()) {
                        xHighThreshold = 90;
                        playerX += scrollStep;
                        return;
                    } else {
                        xHighThreshold = 90;
                        return;
                    }
                case 8:
                    // Down: the same as right on the y axis. The last origin is 45 - 15 = 30 and
                    // the edge threshold 220 - 40 = 180, which lies below the 174 clamp, so at
                    // that edge the player walks down to 174.
                    if (playerY > yHighThreshold) {
                        if (canMoveDown()) {
                            if (yHighThreshold == 220 - scrollLimitY) {
                                return;
                            }
                            mapShiftY -= scrollStep;
                            zombieA.posY -= scrollStep;
                            zombieA.bulletY -= scrollStep;
                            zombieB.posY -= scrollStep;
                            zombieB.bulletY -= scrollStep;
                            cameraY -= scrollStep;
                            soldierA.y -= scrollStep;
                            soldierB.y -= scrollStep;
                            soldierA.bulletY -= scrollStep;
                            soldierB.bulletY -= scrollStep;
                            healthPickupY -= scrollStep;
                            bombPickupY -= scrollStep;
                            magicPickupY -= scrollStep;
                            boss.posY -= scrollStep;
                            boss.shotAY -= scrollStep;
                            boss.shotBY -= scrollStep;
                            boss.shotCY -= scrollStep;
                            for (int i = 0; i < 4; i++) {
                                hostages[i].pixelY -= scrollStep;
                            }
                            for (int i = 0; i < 4; i++) {
                                if (playerShots[i].active) {
                                    playerShots[i].y -= scrollStep;
                                }
                            }
                            if (mapShiftY <= -tileHeight) {
                                if (tileOriginY == 45 - viewRows) {
                                    for (int i = 0; i < 4; i++) {
                                        if (playerShots[i].active) {
                                            playerShots[i].y += scrollStep;
                                        }
                                    }
                                    if (mapShiftY != -tileHeight) {
                                        zombieA.posY += scrollStep;
                                        zombieA.bulletY += scrollStep;
                                        zombieB.posY += scrollStep;
                                        zombieB.bulletY += scrollStep;
                                        soldierA.y += scrollStep;
                                        soldierB.y += scrollStep;
                                        soldierA.bulletY += scrollStep;
                                        soldierB.bulletY += scrollStep;
                                        healthPickupY += scrollStep;
                                        bombPickupY += scrollStep;
                                        magicPickupY += scrollStep;
                                        cameraY += scrollStep;
                                        boss.posY += scrollStep;
                                        boss.shotAY += scrollStep;
                                        boss.shotBY += scrollStep;
                                        boss.shotCY += scrollStep;
                                        for (int j = 0; j < 4; j++) {
                                            hostages[j].pixelY += scrollStep;
                                        }
                                    }
                                    playerY = playerY - mapShiftY - tileHeight;
                                    mapShiftY = -tileHeight;
                                    yHighThreshold = 220 - scrollLimitY;
                                    return;
                                } else {
                                    tileOriginY++;
                                    mapShiftY += tileHeight;
                                    return;
                                }
                            }
                            return;
                        }
                        return;
                    } else if (canMoveDown()) {
                        yHighThreshold = 80;
                        playerY += scrollStep;
                        return;
                    } else {
                        yHighThreshold = 80;
                        return;
                    }
                default:
                    return;
            }
        }
    }

    private void drawBoss(Graphics graphics) {
        boss.draw(graphics);
    }

    /**
     * Depth sort: zombies whose top is above the player's are drawn before the player, the rest
     * after by drawZombiesFront, so each is drawn once per frame.
     */
    private void drawZombiesBehind(Graphics graphics) {
        if (zombieA.posY < playerY) {
            zombieA.draw(graphics);
        }
        if (zombieB.posY < playerY) {
            zombieB.draw(graphics);
        }
    }

    private void drawZombiesFront(Graphics graphics) {
        if (zombieA.posY >= playerY) {
            zombieA.draw(graphics);
        }
        if (zombieB.posY >= playerY) {
            zombieB.draw(graphics);
        }
    }

    /**
     * Soldiers are sorted by their bottom edge, 32 below their top, against the player's, 40
     * below, because their boxes differ in height.
     */
    private void drawSoldiersBehind(Graphics graphics) {
        if (soldierA.y + 32 < playerY + 40) {
            soldierA.paint(graphics);
        }
        if (soldierB.y + 32 < playerY + 40) {
            soldierB.paint(graphics);
        }
    }

    private void drawSoldiersFront(Graphics graphics) {
        if (soldierA.y + 32 >= playerY + 40) {
            soldierA.paint(graphics);
        }
        if (soldierB.y + 32 >= playerY + 40) {
            soldierB.paint(graphics);
        }
    }

    /**
     * Magic overlay on the player: three 30-by-40 frames in turn. drawPlayer only calls it in
     * frames showing a standing or walking pose, so the 81-frame duration counts only those
     * frames.
     */
    private void drawMagic() {
        magicFrame++;
        if (magicFrame > 2) {
            magicFrame = 0;
        }
        drawClipped(playerX, playerY, magicImage, magicFrame * 30, 0, 30, 40);
        magicTimer++;
        if (magicTimer > 80) {
            magicTimer = 0;
            magicActive = false;
        }
    }

    /**
     * Player sprite by facing and state. The hurt pose wins and lasts one frame, a held direction
     * advances the walk cycle once per frame, and magic is drawn over the standing or walking
     * pose.
     */
    private void drawPlayer() {
        if (playerDying) {
            drawPlayerDeath();
            return;
        }
        // Player sheet rows are 39 pixels high: row 0 faces 8, 39 faces 4, 78 faces 2 and 117
        // faces 6. Column 60 is standing, column 90 is the hurt pose, and walking uses
        // walkFrames.
        switch (playerDir) {
            case 2:
                if (playerHurt) {
                    drawClipped(playerX, playerY, manImage, 90, 78, 30, 39);
                    playerHurt = false;
                } else if (dpadHeld) {
                    walkFrame++;
                    if (walkFrame == 4) {
                        walkFrame = 0;
                    }
                    drawClipped(playerX, playerY, manImage, walkFrames[walkFrame] * 30, 78, 30, 39);
                    if (magicActive) {
                        drawMagic();
                        return;
                    }
                } else {
                    drawClipped(playerX, playerY, manImage, 60, 78, 30, 39);
                    if (magicActive) {
                        drawMagic();
                        return;
                    }
                }
                break;
            case 4:
                if (playerHurt) {
                    drawClipped(playerX, playerY, manImage, 90, 39, 30, 39);
                    playerHurt = false;
                } else if (dpadHeld) {
                    walkFrame++;
                    if (walkFrame == 4) {
                        walkFrame = 0;
                    }
                    drawClipped(playerX, playerY, manImage, walkFrames[walkFrame] * 30, 39, 30, 39);
                    if (magicActive) {
                        drawMagic();
                    }
                } else {
                    drawClipped(playerX, playerY, manImage, 60, 39, 30, 39);
                    if (magicActive) {
                        drawMagic();
                    }
                }
                break;
            case 6:
                if (playerHurt) {
                    drawClipped(playerX, playerY, manImage, 90, 117, 30, 39);
                    playerHurt = false;
                } else if (dpadHeld) {
                    walkFrame++;
                    if (walkFrame == 4) {
                        walkFrame = 0;
                    }
                    drawClipped(playerX, playerY, manImage, walkFrames[walkFrame] * 30, 117, 30, 39);
                    if (magicActive) {
                        drawMagic();
                    }
                } else {
                    drawClipped(playerX, playerY, manImage, 60, 117, 30, 39);
                    if (magicActive) {
                        drawMagic();
                    }
                }
                break;
            case 8:
                if (playerHurt) {
                    drawClipped(playerX, playerY, manImage, 90, 0, 30, 39);
                    playerHurt = false;
                } else if (dpadHeld) {
                    walkFrame++;
                    if (walkFrame == 4) {
                        walkFrame = 0;
                    }
                    drawClipped(playerX, playerY, manImage, walkFrames[walkFrame] * 30, 0, 30, 39);
                    if (magicActive) {
                        drawMagic();
                    }
                } else {
                    drawClipped(playerX, playerY, manImage, 60, 0, 30, 39);
                    if (magicActive) {
                        drawMagic();
                    }
                }
                break;
        }
    }

    /**
     * Defeat animation. deathFrame is incremented before use, so indices 1..19 of the 20-entry
     * tables are read. At 19 it ends and the lose screen follows.
     */
    private void drawPlayerDeath() {
        // Each facing uses one fixed sheet cell for the whole death animation.
        switch (playerDir) {
            case 2:
                drawClipped(playerX, playerY, manImage, 0, 78, 30, 39);
                break;
            case 4:
                drawClipped(playerX, playerY, manImage, 60, 117, 30, 39);
                break;
            case 6:
                drawClipped(playerX, playerY, manImage, 60, 0, 30, 39);
                break;
            case 8:
                drawClipped(playerX, playerY, manImage, 0, 39, 30, 39);
                break;
        }
        // Explosion cell of 20 by 20 from the bullet sheet. At deathFrame 6 the burst sits 10
        // right and 5 + 3 down from the player's corner and shows frame 1, sheet x 20 to 39.
        deathFrame++;
        g.setClip(playerX + explosionOffsetX[deathFrame], playerY + 3 + explosionOffsetY[deathFrame], 20, 20);
        g.drawImage(bulletImage1, playerX + explosionOffsetX[deathFrame] - (explosionFrames[deathFrame] * 20), playerY + 3 + explosionOffsetY[deathFrame], 0);
        // After the 19th frame the lose screen takes over.
        if (deathFrame == 19) {
            deathFrame = 0;
            playerDying = false;
            screenState = 10;
        }
    }

    /**
     * Runs the four-shot chain. Shot 0 starts when auto fire is on and it is idle at frame 0, and
     * stops at frame 10 once auto fire is off. Shot 1 starts when shot 0 reaches frame 4, shots 2
     * and 3 when their predecessor reaches frame 3, and each stops at frame 10 once its
     * predecessor is inactive, so turning auto fire off stops the shots one after another.
     */
    private void drawPlayerShots(Graphics graphics) {
        if (autoFire && !playerShots[0].active && playerShots[0].frame == 0) {
            playerShots[0].active = true;
        }
        if (!autoFire && playerShots[0].active && playerShots[0].frame == 10) {
            playerShots[0].active = false;
        }
        playerShots[0].draw(graphics);
        // each shot starts the next once it has travelled a few frames
        if (playerShots[0].frame == 4) {
            playerShots[1].active = true;
        }
        if (playerShots[1].frame == 3) {
            playerShots[2].active = true;
        }
        if (playerShots[2].frame == 3) {
            playerShots[3].active = true;
        }
        if (!playerShots[0].active && playerShots[1].frame == 10) {
            playerShots[1].active = false;
        }
        if (!playerShots[1].active && playerShots[2].frame == 10) {
            playerShots[2].active = false;
        }
        if (!playerShots[2].active && playerShots[3].frame == 10) {
            playerShots[3].active = false;
        }
        playerShots[1].draw(graphics);
        playerShots[2].draw(graphics);
        playerShots[3].draw(graphics);
        if (autoFire) {
            drawMuzzleFlash(graphics);
        }
    }

    /**
     * Flags hits for shots that are active and exploding, testing an 8-by-8 shot box against
     * 16-by-32 soldiers, 20-by-20 zombies and a 36-by-20 boss. The soldier tests are chained, so a
     * shot flags at most one soldier per frame and soldierB is chosen when both overlap; zombies
     * and the boss are tested separately, so one shot can flag several of them.
     */
    private void checkHits() {
        for (int i = 0; i < 4; i++) {
            if (playerShots[i].active) {
                if (soldierB.active && playerShots[i].exploding && rectsOverlap(playerShots[i].x, playerShots[i].y, 8, 8, soldierB.x, soldierB.y, 16, 32)) {
                    soldierB.hit = true;
                    playerShots[i].hit = true;
                } else if (soldierA.active && playerShots[i].exploding && rectsOverlap(playerShots[i].x, playerShots[i].y, 8, 8, soldierA.x, soldierA.y, 16, 32)) {
                    soldierA.hit = true;
                    playerShots[i].hit = true;
                }
                if (zombieA.active && playerShots[i].exploding && rectsOverlap(playerShots[i].x, playerShots[i].y, 8, 8, zombieA.posX, zombieA.posY, 20, 20)) {
                    zombieA.hit = true;
                    playerShots[i].hit = true;
                }
                if (zombieB.active && playerShots[i].exploding && rectsOverlap(playerShots[i].x, playerShots[i].y, 8, 8, zombieB.posX, zombieB.posY, 20, 20)) {
                    zombieB.hit = true;
                    playerShots[i].hit = true;
                }
                if (boss.active && playerShots[i].exploding && rectsOverlap(playerShots[i].x, playerShots[i].y, 8, 8, boss.posX, boss.posY, 36, 20)) {
                    boss.hitFlash = true;
                    playerShots[i].hit = true;
                }
            }
        }
    }

    /**
     * Level 0 script. Each test is a checkpoint given by phase, pathIndex and stepIndex, plus the
     * previous enemies being gone (inactive and not entering). A checkpoint may open the barrier,
     * move the soldiers on, send the next zombie wave or place the boss, and since those calls
     * raise pathIndex or stepIndex, each checkpoint fires once. At the start, the first test sets
     * moving and raises both counters to 1, and nothing else matches until the barrier opens and
     * phase becomes 1.
     */
    private void advanceStage0() {
        if (phase == 0 && pathIndex == 0 && !soldierB.active && !soldierA.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers();
            advanceZombies();
        }
        if (phase == 1 && pathIndex == 0 && !soldierB.active && !soldierA.active && !zombieB.entering && !zombieA.entering) {
            advanceSoldiers();
        }
        if (phase == 1 && pathIndex == 1 && !soldierB.active && !soldierA.active && !zombieB.entering && !zombieA.entering) {
            advanceSoldiers();
        }
        if (phase == 1 && pathIndex == 2 && !soldierB.active && !soldierA.active && stepIndex == 1 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers();
            advanceZombies();
        }
        if (phase == 2 && pathIndex == 3 && !soldierB.active && !soldierA.active && stepIndex == 2 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers();
        }
        if (phase == 3 && pathIndex == 4 && !soldierB.active && !soldierA.active && stepIndex == 2 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers();
            advanceZombies();
        }
        if (phase == 4 && pathIndex == 5 && !soldierB.active && !soldierA.active && stepIndex == 3 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers();
            advanceZombies();
        }
        if (phase == 5 && pathIndex == 6 && stepIndex == 4 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            advanceZombies();
        }
        if (phase == 5 && pathIndex == 6 && stepIndex == 5 && !soldierB.active && !soldierA.active && !zombieB.entering && !zombieA.entering) {
            advanceSoldiers();
        }
        if (phase == 5 && pathIndex == 7 && stepIndex == 5 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            advanceZombies();
        }
        if (phase == 5 && pathIndex == 7 && !soldierB.active && !soldierA.active && stepIndex == 6 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers();
            advanceZombies();
        }
        // The last checkpoint opens the door and brings in the boss; the win then waits on the
        // boss and hostages in updateHostages.
        if (phase == 6 && pathIndex == 8 && !soldierB.active && !soldierA.active && stepIndex == 7 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            placeBoss();
        }
    }

    /**
     * Level 1 script, on the same scheme as advanceStage0 with level 1's movers.
     */
    private void advanceStage1() {
        if (phase == 0 && pathIndex == 0 && !soldierB.active && !soldierA.active && stepIndex == 0 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers2();
            advanceZombies2();
        }
        if (phase == 1 && stepIndex == 1 && !zombieA.active && !zombieB.active && pathIndex == 1 && !soldierB.active && !soldierA.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers2();
            advanceZombies2();
        }
        if (phase == 2 && stepIndex == 2 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            advanceZombies2();
        }
        if (phase == 2 && stepIndex == 3 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering && pathIndex == 2 && !soldierB.active && !soldierA.active) {
            moving = true;
            advanceSoldiers2();
            advanceZombies2();
        }
        if (phase == 3 && stepIndex == 4 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering && pathIndex == 3 && !soldierB.active && !soldierA.active) {
            moving = true;
            advanceZombies2();
        }
        if (phase == 4 && stepIndex == 5 && !zombieA.active && !zombieB.active && pathIndex == 3 && !soldierB.active && !soldierA.active && !zombieB.entering && !zombieA.entering) {
            advanceSoldiers2();
            advanceZombies2();
        }
        if (phase == 4 && stepIndex == 6 && !zombieA.active && !zombieB.active && pathIndex == 4 && !soldierB.active && !soldierA.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers2();
            advanceZombies2();
        }
        if (phase == 5 && stepIndex == 7 && !zombieA.active && !zombieB.active && pathIndex == 5 && !soldierB.active && !soldierA.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceZombies2();
            advanceSoldiers2();
        }
        if (phase == 6 && stepIndex == 8 && !zombieA.active && !zombieB.active && pathIndex == 6 && !soldierB.active && !soldierA.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            placeBoss();
        }
    }

    /**
     * Level 2 script, on the same scheme; its first checkpoint and the one at phase 4, pathIndex 6
     * only wait for the soldiers.
     */
    private void advanceStage2() {
        if (phase == 0 && pathIndex == 0 && !soldierB.active && !soldierA.active && stepIndex == 0) {
            advanceSoldiers3();
        }
        if (phase == 0 && pathIndex == 1 && !soldierB.active && !soldierA.active && stepIndex == 0 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers3();
            advanceZombies3();
        }
        if (phase == 1 && pathIndex == 2 && !soldierB.active && !soldierA.active && stepIndex == 1 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers3();
            advanceZombies3();
        }
        if (phase == 2 && pathIndex == 2 && !soldierB.active && !soldierA.active && stepIndex == 1 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers3();
            advanceZombies3();
        }
        if (phase == 2 && pathIndex == 3 && !soldierB.active && !soldierA.active && stepIndex == 2 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers3();
            advanceZombies3();
        }
        if (phase == 3 && pathIndex == 4 && stepIndex == 3 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            advanceZombies3();
        }
        if (phase == 3 && pathIndex == 4 && !soldierB.active && !soldierA.active && stepIndex == 4 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers3();
            advanceZombies3();
        }
        if (phase == 4 && pathIndex == 5 && !soldierB.active && !soldierA.active && stepIndex == 5 && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            advanceSoldiers3();
            advanceZombies3();
        }
        if (phase == 4 && pathIndex == 6 && stepIndex == 6 && !soldierB.active && !soldierA.active) {
            advanceSoldiers3();
        }
        if (phase == 4 && pathIndex == 7 && stepIndex == 6 && !soldierB.active && !soldierA.active && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceZombies3();
        }
        if (phase == 5 && pathIndex == 7 && stepIndex == 7 && !soldierB.active && !soldierA.active && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            advanceSoldiers3();
            advanceZombies3();
        }
        if (phase == 6 && pathIndex == 8 && stepIndex == 8 && !soldierB.active && !soldierA.active && !zombieA.active && !zombieB.active && !zombieB.entering && !zombieA.entering) {
            moving = true;
            placeBoss();
        }
    }

    /**
     * Puts the boss at a fixed offset from soldier A. Soldier A's position already follows every
     * scroll, so no scroll correction is needed here.
     */
    private void placeBoss() {
        if (levelIndex == 0) {
            boss.setPosition(soldierA.x + 224, soldierA.y - 48);
        }
        if (levelIndex == 1) {
            boss.setPosition(soldierA.x + 160, soldierA.y - 240);
        }
        if (levelIndex == 2) {
            boss.setPosition(soldierA.x + 448, soldierA.y - 224);
        }
        boss.active = true;
    }

    /**
     * Sends the next level 0 zombie wave once both zombies are gone: raises stepIndex, starts both
     * entrances, picks each sprite row for the new step and places both from the step tables in
     * screen pixels.
     */
    private void advanceZombies() {
        if (!zombieB.active && !zombieA.active && !zombieB.entering && !zombieA.entering) {
            stepIndex++;
            zombieB.startEntrance();
            zombieA.startEntrance();
            if (stepIndex == 2) {
                zombieA.sheetRow = 0;
                zombieB.sheetRow = 0;
            }
            if (stepIndex == 3) {
                zombieB.sheetRow = 0;
                zombieA.sheetRow = 3;
            }
            if (stepIndex == 4) {
                zombieB.sheetRow = 2;
                zombieA.sheetRow = 3;
            }
            if (stepIndex == 5) {
                zombieA.sheetRow = 0;
                zombieB.sheetRow = 1;
            }
            if (stepIndex == 6) {
                zombieB.sheetRow = 3;
                zombieA.sheetRow = 2;
            }
            if (stepIndex == 7) {
                zombieB.sheetRow = 2;
                zombieA.sheetRow = 1;
            }
            // Step 1 with origin (6, 30) and no shift puts zombie A at (20 * 16 - 96, 22 * 16 -
            // 480) = (224, -128), above the screen until it is scrolled into view.
            zombieA.setPosition(zombieAStepX[stepIndex] * 16 - tileOriginX * 16 + mapShiftX, zombieAStepY[stepIndex] * 16 - tileOriginY * 16 + mapShiftY);
            zombieB.setPosition(zombieBStepX[stepIndex] * 16 - tileOriginX * 16 + mapShiftX, zombieBStepY[stepIndex] * 16 - tileOriginY * 16 + mapShiftY);
        }
    }

    /**
     * Level 1 wave, as advanceZombies with the level 1 tables; here the sprite rows are set after
     * placing.
     */
    private void advanceZombies2() {
        if (!zombieB.active && !zombieA.active && !zombieB.entering && !zombieA.entering) {
            stepIndex++;
            zombieB.startEntrance();
            zombieA.startEntrance();
            zombieA.setPosition(zombieAStepX1[stepIndex] * 16 - tileOriginX * 16 + mapShiftX, zombieAStepY1[stepIndex] * 16 - tileOriginY * 16 + mapShiftY);
            zombieB.setPosition(zombieBStepX1[stepIndex] * 16 - tileOriginX * 16 + mapShiftX, zombieBStepY1[stepIndex] * 16 - tileOriginY * 16 + mapShiftY);
            if (stepIndex == 0) {
                zombieA.sheetRow = 0;
                zombieB.sheetRow = 0;
            }
            if (stepIndex == 1) {
                zombieA.sheetRow = 0;
                zombieB.sheetRow = 0;
            }
            if (stepIndex == 2) {
                zombieA.sheetRow = 0;
                zombieB.sheetRow = 0;
            }
            if (stepIndex == 3) {
                zombieA.sheetRow = 0;
                zombieB.sheetRow = 3;
            }
            if (stepIndex == 4) {
                zombieB.sheetRow = 0;
                zombieA.sheetRow = 0;
            }
            if (stepIndex == 5) {
                zombieA.sheetRow = 0;
                zombieB.sheetRow = 0;
            }
            if (stepIndex == 6) {
                zombieB.sheetRow = 1;
                zombieA.sheetRow = 2;
            }
            if (stepIndex == 7) {
                zombieB.sheetRow = 1;
                zombieA.sheetRow = 0;
            }
            if (stepIndex == 8) {
                zombieB.sheetRow = 0;
                zombieA.sheetRow = 0;
            }
        }
    }

    /**
     * Level 2 wave, using the level 2 tables; its guard only checks that both zombies are
     * inactive.
     */
    private void advanceZombies3() {
        if (!zombieB.active && !zombieA.active) {
            stepIndex++;
            zombieB.startEntrance();
            zombieA.startEntrance();
            zombieA.setPosition(zombieAStepX2[stepIndex] * 16 - tileOriginX * 16 + mapShiftX, zombieAStepY2[stepIndex] * 16 - tileOriginY * 16 + mapShiftY);
            zombieB.setPosition(zombieBStepX2[stepIndex] * 16 - tileOriginX * 16 + mapShiftX, zombieBStepY2[stepIndex] * 16 - tileOriginY * 16 + mapShiftY);
            if (stepIndex == 0) {
                zombieA.sheetRow = 3;
                zombieB.sheetRow = 0;
            }
            if (stepIndex == 1) {
                zombieA.sheetRow = 1;
                zombieB.sheetRow = 1;
            }
            if (stepIndex == 2) {
                zombieA.sheetRow = 3;
                zombieB.sheetRow = 3;
            }
            if (stepIndex == 3) {
                zombieA.sheetRow = 0;
                zombieB.sheetRow = 0;
            }
            if (stepIndex == 4) {
                zombieA.sheetRow = 2;
                zombieB.sheetRow = 2;
            }
            if (stepIndex == 5) {
                zombieA.sheetRow = 0;
                zombieB.sheetRow = 0;
            }
            if (stepIndex == 6) {
                zombieB.sheetRow = 0;
                zombieA.sheetRow = 0;
            }
            if (stepIndex == 7) {
                zombieB.sheetRow = 3;
                zombieA.sheetRow = 3;
            }
            if (stepIndex == 8) {
                zombieB.sheetRow = 2;
                zombieA.sheetRow = 0;
            }
            if (stepIndex == 8) {
                zombieB.sheetRow = 1;
                zombieA.sheetRow = 0;
            }
        }
    }

    /**
     * Moves both level 0 soldiers to their next path entry once both are down: raises pathIndex,
     * clears dropping, adds the relative step to each position, resets them and places them by
     * direction. Past entry 8 the index is pinned at 8 and both stay inactive, so later
     * checkpoints see them gone.
     */
    private void advanceSoldiers() {
        if (!soldierB.active && !soldierA.active) {
            pathIndex++;
            soldierA.dropping = false;
            soldierB.dropping = false;
            if (pathIndex < 9) {
                soldierB.setPosition(soldierB.x + soldierBPathX[pathIndex], soldierB.y + soldierBPathY[pathIndex]);
                soldierA.setPosition(soldierA.x + soldierAPathX[pathIndex], soldierA.y + soldierAPathY[pathIndex]);
            }
            soldierB.reset();
            soldierA.reset();
            soldierA.placeByDirection();
            soldierB.placeByDirection();
            if (pathIndex > 8) {
                pathIndex = 8;
                soldierA.active = false;
                soldierB.active = false;
            }
        }
    }

    /**
     * Level 1 soldier move, following the same steps as advanceSoldiers.
     */
    private void advanceSoldiers2() {
        if (!soldierB.active && !soldierA.active) {
            pathIndex++;
            soldierA.dropping = false;
            soldierB.dropping = false;
            // The level 1 path arrays soldierAPathX1/Y1 and soldierBPathX1/Y1 have only 8 entries,
            // so pathIndex 8 must not be reached here.
            if (pathIndex < 9) {
                soldierB.setPosition(soldierB.x + soldierBPathX1[pathIndex], soldierB.y + soldierBPathY1[pathIndex]);
                soldierA.setPosition(soldierA.x + soldierAPathX1[pathIndex], soldierA.y + soldierAPathY1[pathIndex]);
            }
            soldierB.reset();
            soldierA.reset();
            soldierA.placeByDirection();
            soldierB.placeByDirection();
            if (pathIndex > 8) {
                pathIndex = 8;
                soldierA.active = false;
                soldierB.active = false;
            }
        }
    }

    /**
     * Level 2 soldier move, following the same steps with the level 2 path tables.
     */
    private void advanceSoldiers3() {
        if (!soldierB.active && !soldierA.active) {
            pathIndex++;
            soldierA.dropping = false;
            soldierB.dropping = false;
            if (pathIndex < 9) {
                soldierB.setPosition(soldierB.x + soldierBPathX2[pathIndex], soldierB.y + soldierBPathY2[pathIndex]);
                soldierA.setPosition(soldierA.x + soldierAPathX2[pathIndex], soldierA.y + soldierAPathY2[pathIndex]);
            }
            soldierB.reset();
            soldierA.reset();
            soldierA.placeByDirection();
            soldierB.placeByDirection();
            if (pathIndex > 8) {
                pathIndex = 8;
                soldierA.active = false;
                soldierB.active = false;
            }
        }
    }

    /**
     * Flashing 8-by-8 muzzle cell from the bullet sheet's second column, alternating sheet rows 0
     * and 8 each frame, placed at the gun for the current facing.
     */
    private void drawMuzzleFlash(Graphics graphics) {
        bulletAnim++;
        if (bulletAnim > 1) {
            bulletAnim = 0;
        }
        switch (playerDir) {
            case 2:
                graphics.setClip(playerX + 15, playerY - 5, 8, 8);
                graphics.drawImage(bulletImage0, (playerX + 15) - 8, (playerY - 5) - bulletAnim * 8, 0);
                break;
            case 4:
                graphics.setClip(playerX - 5, playerY + 8, 8, 8);
                graphics.drawImage(bulletImage0, (playerX - 5) - 8, (playerY + 8) - bulletAnim * 8, 0);
                break;
            default:
                break;
            case 6:
                graphics.setClip(playerX + 25, playerY + 8, 8, 8);
                graphics.drawImage(bulletImage0, (playerX + 25) - 8, (playerY + 8) - bulletAnim * 8, 0);
                break;
            case 8:
                graphics.setClip(playerX + 17, playerY + 20, 8, 8);
                graphics.drawImage(bulletImage0, (playerX + 17) - 8, (playerY + 20) - bulletAnim * 8, 0);
                break;
        }
    }

    /**
     * Draws level 0's ground for the 12-by-15 tile window at the origin, offset by the sub-tile
     * shift, then the barrier for phases 0, 1, 3 and 6, then the collision clearing for passed
     * barriers. Tile byte n above 0 is sheet cell n - 1: for n = 27 with 12 cells per row that is
     * column 2, row 2, source (32, 32).
     */
    private void drawMapLayer(int tileStartX, int tileStartY, int offsetX, int offsetY) {
        int destCol = 0;
        for (int row = tileStartY; row < tileStartY + viewRows; row++) {
            int destRow = 0;
            for (int col = tileStartX; col < tileStartX + viewCols; col++) {
                int index = ((groundMap[row][col]) - 1) % tileColumns;
                int tileRow = ((groundMap[row][col]) - 1) / tileColumns;
                if (groundMap[row][col] != 0) {
                    drawImageAt(offsetX + tileWidth * destRow, offsetY + tileHeight * destCol, tileWidth, tileHeight, index * tileWidth, tileHeight * tileRow, mapLevel1Image);
                }
                destRow++;
            }
            destCol++;
        }
        // The other phases draw their barrier in drawOverlay1, so each phase draws exactly one
        // barrier per frame, either under or over the sprites.
        if (phase == 0 || phase == 1 || phase == 3 || phase == 6) {
            animateStage0();
        }
        // Every barrier below phase has opened, so its tiles in the collision grid are cleared to
        // let the player through. Rewriting them each frame changes nothing after the first time,
        // and initLevel reloads the grid for the next level.
        if (phase > 0) {
            collisionMap[32][9] = 0;
            collisionMap[32][10] = 0;
            collisionMap[32][11] = 0;
            collisionMap[32][12] = 0;
            if (phase > 1) {
                collisionMap[17][3] = 0;
                collisionMap[17][4] = 0;
                collisionMap[17][5] = 0;
                collisionMap[17][6] = 0;
            }
            if (phase > 2) {
                collisionMap[12][25] = 0;
                collisionMap[12][26] = 0;
                collisionMap[12][27] = 0;
                collisionMap[12][28] = 0;
            }
            if (phase > 3) {
                collisionMap[13][33] = 0;
                collisionMap[13][34] = 0;
                collisionMap[13][35] = 0;
                collisionMap[13][36] = 0;
            }
            if (phase > 4) {
                collisionMap[17][40] = 0;
                collisionMap[17][41] = 0;
                collisionMap[17][42] = 0;
                collisionMap[17][43] = 0;
            }
            if (phase > 5) {
                collisionMap[32][21] = 0;
                collisionMap[32][22] = 0;
                collisionMap[32][23] = 0;
                collisionMap[32][24] = 0;
            }
            if (phase > 6) {
                // The last barrier is the vertical door, so its cleared tiles run down one column.
                collisionMap[41][29] = 0;
                collisionMap[42][29] = 0;
                collisionMap[43][29] = 0;
            }
        }
    }

    /**
     * Level 1 ground, with the same tile loop on the level 1 sheet; collision is cleared before
     * the barrier is drawn, and phases 2 to 6 draw the barrier under the sprites.
     */
    private void drawMapLayer2(int tileStartX, int tileStartY, int offsetX, int offsetY) {
        int destCol = 0;
        for (int row = tileStartY; row < tileStartY + viewRows; row++) {
            int destRow = 0;
            for (int col = tileStartX; col < tileStartX + viewCols; col++) {
                int index = ((groundMap[row][col]) - 1) % tileColumns;
                int tileRow = ((groundMap[row][col]) - 1) / tileColumns;
                if (groundMap[row][col] != 0) {
                    drawImageAt(offsetX + tileWidth * destRow, offsetY + tileHeight * destCol, tileWidth, tileHeight, index * tileWidth, tileHeight * tileRow, mapLevel2Image);
                }
                destRow++;
            }
            destCol++;
        }
        if (phase > 0) {
            collisionMap[13][17] = 0;
            collisionMap[13][18] = 0;
            collisionMap[13][19] = 0;
            collisionMap[13][20] = 0;
            if (phase > 1) {
                collisionMap[21][1] = 0;
                collisionMap[21][2] = 0;
                collisionMap[21][3] = 0;
                collisionMap[21][4] = 0;
            }
            if (phase > 2) {
                collisionMap[41][11] = 0;
                collisionMap[41][12] = 0;
                collisionMap[41][13] = 0;
                collisionMap[41][14] = 0;
            }
            if (phase > 3) {
                collisionMap[38][21] = 0;
                collisionMap[38][22] = 0;
                collisionMap[38][23] = 0;
                collisionMap[38][24] = 0;
            }
            if (phase > 4) {
                collisionMap[38][39] = 0;
                collisionMap[38][40] = 0;
                collisionMap[38][41] = 0;
                collisionMap[38][42] = 0;
            }
            if (phase > 5) {
                collisionMap[21][40] = 0;
                collisionMap[21][41] = 0;
                collisionMap[21][42] = 0;
                collisionMap[21][43] = 0;
            }
            if (phase > 6) {
                collisionMap[16][26] = 0;
                collisionMap[16][27] = 0;
                collisionMap[16][28] = 0;
                collisionMap[16][29] = 0;
            }
        }
        // Phases 0 and 1 draw their barrier in drawOverlay2 instead.
        if (phase == 2 || phase == 3 || phase == 4 || phase == 5 || phase == 6) {
            animateStage1();
        }
    }

    /**
     * Level 2 ground; the barrier is drawn under the sprites for phases 0, 1, 3, 4 and 6, and over
     * them in drawOverlay3 for phases 2 and 5.
     */
    private void drawMapLayer3(int tileStartX, int tileStartY, int offsetX, int offsetY) {
        int destCol = 0;
        for (int row = tileStartY; row < tileStartY + viewRows; row++) {
            int destRow = 0;
            for (int col = tileStartX; col < tileStartX + viewCols; col++) {
                int index = ((groundMap[row][col]) - 1) % tileColumns;
                int tileRow = ((groundMap[row][col]) - 1) / tileColumns;
                if (groundMap[row][col] != 0) {
                    drawImageAt(offsetX + tileWidth * destRow, offsetY + tileHeight * destCol, tileWidth, tileHeight, index * tileWidth, tileHeight * tileRow, mapLevel3Image);
                }
                destRow++;
            }
            destCol++;
        }
        if (phase == 0 || phase == 1 || phase == 3 || phase == 4 || phase == 6) {
            animateStage2();
        }
        if (phase > 0) {
            collisionMap[38][21] = 0;
            collisionMap[38][22] = 0;
            collisionMap[38][23] = 0;
            collisionMap[38][24] = 0;
            if (phase > 1) {
                collisionMap[28][38] = 0;
                collisionMap[28][39] = 0;
                collisionMap[28][40] = 0;
                collisionMap[28][41] = 0;
            }
            if (phase > 2) {
                collisionMap[28][16] = 0;
                collisionMap[28][17] = 0;
                collisionMap[28][18] = 0;
                collisionMap[28][19] = 0;
            }
            if (phase > 3) {
                collisionMap[35][6] = 0;
                collisionMap[35][7] = 0;
                collisionMap[35][8] = 0;
                collisionMap[35][9] = 0;
            }
            if (phase > 4) {
                collisionMap[9][4] = 0;
                collisionMap[9][5] = 0;
                collisionMap[9][6] = 0;
                collisionMap[9][7] = 0;
            }
            if (phase > 5) {
                collisionMap[10][18] = 0;
                collisionMap[10][19] = 0;
                collisionMap[10][20] = 0;
                collisionMap[10][21] = 0;
            }
            if (phase > 6) {
                collisionMap[16][24] = 0;
                collisionMap[16][25] = 0;
                collisionMap[16][26] = 0;
                collisionMap[16][27] = 0;
            }
        }
    }

    /**
     * Overlay tiles for level 0, drawn after the sprites so they cover them; phases 2, 4 and 5
     * draw their barrier here first.
     */
    private void drawOverlay1(int tileStartX, int tileStartY, int offsetX, int offsetY) {
        if (phase == 2 || phase == 4 || phase == 5) {
            animateStage0();
        }
        int destCol = 0;
        for (int row = tileStartY; row < tileStartY + viewRows; row++) {
            int destRow = 0;
            for (int col = tileStartX; col < tileStartX + viewCols; col++) {
                int index = ((overlayMap[row][col]) - 1) % tileColumns;
                int tileRow = ((overlayMap[row][col]) - 1) / tileColumns;
                if (overlayMap[row][col] != 0) {
                    drawImageAt(offsetX + tileWidth * destRow, offsetY + tileHeight * destCol, tileWidth, tileHeight, index * tileWidth, tileHeight * tileRow, mapLevel1Image);
                }
                destRow++;
            }
            destCol++;
        }
    }

    /**
     * Level 1 overlay; phases 0 and 1 draw their barrier here.
     */
    private void drawOverlay2(int tileStartX, int tileStartY, int offsetX, int offsetY) {
        if (phase == 0 || phase == 1) {
            animateStage1();
        }
        int destCol = 0;
        for (int row = tileStartY; row < tileStartY + viewRows; row++) {
            int destRow = 0;
            for (int col = tileStartX; col < tileStartX + viewCols; col++) {
                int index = ((overlayMap[row][col]) - 1) % tileColumns;
                int tileRow = ((overlayMap[row][col]) - 1) / tileColumns;
                if (overlayMap[row][col] != 0) {
                    drawImageAt(offsetX + tileWidth * destRow, offsetY + tileHeight * destCol, tileWidth, tileHeight, index * tileWidth, tileHeight * tileRow, mapLevel2Image);
                }
                destRow++;
            }
            destCol++;
        }
    }

    /**
     * Level 2 overlay; phases 2 and 5 draw their barrier here.
     */
    private void drawOverlay3(int tileStartX, int tileStartY, int offsetX, int offsetY) {
        if (phase == 2 || phase == 5) {
            animateStage2();
        }
        int destCol = 0;
        for (int row = tileStartY; row < tileStartY + viewRows; row++) {
            int destRow = 0;
            for (int col = tileStartX; col < tileStartX + viewCols; col++) {
                int index = ((overlayMap[row][col]) - 1) % tileColumns;
                int tileRow = ((overlayMap[row][col]) - 1) / tileColumns;
                if (overlayMap[row][col] != 0) {
                    drawImageAt(offsetX + tileWidth * destRow, offsetY + tileHeight * destCol, tileWidth, tileHeight, index * tileWidth, tileHeight * tileRow, mapLevel3Image);
                }
                destRow++;
            }
            destCol++;
        }
    }

    /**
     * Key handling by screen. Digit keys arrive as their character codes, 48 for 0 up to 57 for 9,
     * and each negative code used here shares a case with a digit; this method only sets state for
     * the next paint to act on.
     */
    public final void keyPressed(int keyCode) {
        switch (screenState) {
            case -1:
                if (logoDone) {
                    screenState = 0;
                    return;
                }
                return;
            case 0:
                if (menuLocked != 0) {
                    return;
                }
                // Key -2 or 8 moves the hand down and -1 or 2 moves it up, both wrapping over the
                // five entries; -5 or -6 chooses.
                if (keyCode == -2 || keyCode == 56) {
                    menuCursor++;
                    if (menuCursor > 4) {
                        menuCursor = 0;
                    }
                }
                if (keyCode == -1 || keyCode == 50) {
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor = 4;
                    }
                }
                if (keyCode != -5 && keyCode != -6) {
                    return;
                }
                switch (menuCursor) {
                    case 0:
                        if (logoImage != null) {
                            logoImage = null;
                        }
                        // Entry 0 starts a new game when none is under way and otherwise resumes
                        // the paused one.
                        if (gameTicks == 0) {
                            initLevel();
                            screenState = 5;
                            return;
                        } else {
                            screenState = 6;
                            paused = false;
                            return;
                        }
                    case 1:
                        // Entry 1 restarts during a game. Before one it loads the save record
                        // "game", whose "#"-separated fields are a saved level value, the level,
                        // health, bombs and magic charges.
                        if (gameTicks != 0) {
                            if (logoImage != null) {
                                logoImage = null;
                            }
                            resetGame();
                            screenState = 5;
                            return;
                        }
                        String[] parts = SaveData.split(SaveData.load("game"), "#");
                        if (parts.length > 2) {
                            savedLevel = Integer.parseInt(parts[0]);
                            levelIndex = Integer.parseInt(parts[1]);
                            health = Integer.parseInt(parts[2]);
                            // initLevel runs before the counts are restored, because with
                            // gameTicks 0 it empties them; health is then set to 99 whatever was
                            // saved.
                            initLevel();
                            loadMapImages();
                            screenState = 6;
                            health = 99;
                            rightAmmo = Integer.parseInt(parts[3]);
                            downAmmo = Integer.parseInt(parts[4]);
                            System.out.println(" else if (GameMenu.menuIndex == 1) {");
                            return;
                        }
                        // No save: start the current level from its story.
                        initLevel();
                        loadMapImages();
                        screenState = 5;
                        return;
                    case 2:
                        screenState = 3;
                        return;
                    case 3:
                        screenState = 4;
                        return;
                    case 4:
                        // Entry 4 quits through the MIDlet.
                        start.instance.quit();
                        return;
                    default:
                        return;
                }
            case 3:
                if (keyCode == -7) {
                    screenState = 0;
                    return;
                }
                // Help scrolls one line per key, stopping at 0 going up and wrapping to the top
                // past the last line.
                if (keyCode == -1 || keyCode == 50) {
                    helpScroll--;
                    if (helpScroll <= 0) {
                        helpScroll = 0;
                        return;
                    }
                    return;
                } else {
                    if (keyCode == -2 || keyCode == 56) {
                        helpScroll++;
                        if (helpScroll > helpTexts.length - 1) {
                            helpScroll = 0;
                            return;
                        }
                        return;
                    }
                    return;
                }
            case 4:
                if (keyCode == -7) {
                    screenState = 0;
                    return;
                }
                return;
            case 5:
                // Skips the story with the same outcome as the story scrolling to its end.
                if (keyCode == -6) {
                    screenState = 6;
                    showMessage(0);
                    if (levelIndex == 3) {
                        resetGame();
                        gameTicks = 0;
                        screenState = 0;
                        return;
                    }
                    return;
                }
                return;
            case 6:
                // While the level is locked by the coin check, every key opens the shop instead.
                if (!canPlay) {
                    sound.show();
                    sound.page = 0;
                    return;
                }
                // The soft keys act here and then fall into the key switch, where no case matches
                // them.
                if (keyCode == -7) {
                    screenState = 0;
                    paused = true;
                } else if (keyCode == -6) {
                    sound.show();
                    sound.page = 2;
                }
                switch (keyCode) {
                    // Direction keys set the facing even while dying, but only start walking while
                    // alive.
                    case -4:
                    case 54:
                        playerDir = 6;
                        if (!playerDying) {
                            dpadHeld = true;
                            return;
                        } else {
                            return;
                        }
                    case -3:
                    case 52:
                        playerDir = 4;
                        if (!playerDying) {
                            dpadHeld = true;
                            return;
                        } else {
                            return;
                        }
                    case -2:
                    case 56:
                        playerDir = 8;
                        if (!playerDying) {
                            dpadHeld = true;
                            return;
                        } else {
                            return;
                        }
                    case -1:
                    case 50:
                        playerDir = 2;
                        if (!playerDying) {
                            dpadHeld = true;
                            return;
                        } else {
                            return;
                        }
                    // Key 0 talks to a visible, idle hostage within 25 pixels across and 35
                    // vertically of the player: it loads the next dialogue line and its speaker,
                    // hides any remark and switches to the dialogue screen. If that line was the
                    // last one, the counter wraps to 0 and the hostage is hidden.
                    case 48:
                        for (int i = 0; i < 4; i++) {
                            if (hostages[i].visible && !hostages[i].triggered && Math.abs(hostages[i].pixelY - playerY) <= 35 && Math.abs(playerX - hostages[i].pixelX) <= 25) {
                                System.out.println(new StringBuffer("i:").append(i).toString());
                                hostages[i].triggered = true;
                                messageActive = false;
                                messageBuffer.delete(0, messageBuffer.length());
                                messageBuffer.append(messages[messageIndex]);
                                msgType = messageTypes[messageIndex];
                                messageIndex++;
                                if (messageIndex > messages.length - 1) {
                                    messageIndex = 0;
                                    hostages[i].visible = false;
                                }
                                msgWidth = 0;
                                msgTimer = 0;
                                screenState = 11;
                            }
                        }
                        return;
                    // Key 1 spends a bomb and starts the 36-frame bomb screen.
                    case 49:
                        if (rightAmmo <= 0) {
                            return;
                        }
                        rightAmmo--;
                        screenState = 8;
                        showMessage(2);
                        return;
                    // Key 3 spends a magic charge, unless magic is already running.
                    case 51:
                        if (magicActive || downAmmo <= 0) {
                            return;
                        }
                        magicActive = true;
                        downAmmo--;
                        showMessage(1);
                        return;
                    case -5:
                    case 53:
                        autoFire = !autoFire;
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * Any key release stops walking, including keys that are not directions.
     */
    public final void keyReleased(int keyCode) {
        dpadHeld = false;
    }

    /**
     * Leaving the screen during play returns to the menu paused, where entry 0 resumes.
     */
    public final void hideNotify() {
        if (screenState == 6) {
            screenState = 0;
            paused = true;
            System.out.println("hideNotify:");
        }
    }

    /**
     * Reads the ground grid for level number id and decides canPlay from the shop's coins. The
     * resource is a width byte, a height byte read as unsigned, then height times width bytes row
     * by row. A read error ends the load quietly, and true is returned either way.
     */
    private boolean loadMap(int id) {
        if (id > sound.coins) {
            canPlay = false;
        } else {
            canPlay = true;
        }
        groundMap = null;
        // For id 1 the path is /res/data/1.data; the overlay and collision loaders use 11 and 111
        // for the same level.
        String path = new StringBuffer("/res/data/").append(String.valueOf(id)).append(".data").toString();
        InputStream stream = getClass().getResourceAsStream(path);
        DataInputStream data = new DataInputStream(stream);
        try {
            // Width is read as a signed byte, so it must be 127 or less; height goes through
            // toUnsigned.
            mapWidth = data.readByte();
            mapHeight = toUnsigned(data.readByte());
            groundMap = new byte[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    groundMap[row][col] = data.readByte();
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        } finally {
            try {
                data.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same format and steps as loadMap, filling the overlay grid.
     */
    private boolean loadOverlay(int id) {
        overlayMap = null;
        String path = new StringBuffer("/res/data/").append(String.valueOf(id)).append(".data").toString();
        InputStream stream = getClass().getResourceAsStream(path);
        DataInputStream data = new DataInputStream(stream);
        try {
            mapWidth = data.readByte();
            mapHeight = toUnsigned(data.readByte());
            overlayMap = new byte[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    overlayMap[row][col] = data.readByte();
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        } finally {
            try {
                data.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same format again for the collision grid; being loaded last, its size is what mapWidth and
     * mapHeight keep.
     */
    private boolean loadCollision(int id) {
        collisionMap = null;
        String path = new StringBuffer("/res/data/").append(String.valueOf(id)).append(".data").toString();
        InputStream stream = getClass().getResourceAsStream(path);
        DataInputStream data = new DataInputStream(stream);
        try {
            mapWidth = data.readByte();
            mapHeight = toUnsigned(data.readByte());
            collisionMap = new byte[mapHeight][mapWidth];
            for (int row = 0; row < mapHeight; row++) {
                for (int col = 0; col < mapWidth; col++) {
                    collisionMap[row][col] = data.readByte();
                }
            }
            return true;
        } catch (Exception e) {
            return true;
        } finally {
            try {
                data.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Turns a byte into 0 to 255: -56 becomes 200.
     */
    private static int toUnsigned(byte value) {
        int result = value;
        if (value < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * Draws one sheet cell: clips to the width-by-height rectangle at (x, y) and draws the whole
     * image shifted so sheet point (offsetX, offsetY) lands at (x, y); anchor 20 is TOP|LEFT. The
     * clip stays set on g afterwards.
     */
    private void drawClipped(int x, int y, Image image, int offsetX, int offsetY, int width, int height) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - offsetX, y - offsetY, 20);
    }

    /**
     * Same as drawClipped with the arguments ordered destination, size, source, image; it is
     * public so other classes can draw through it.
     */
    public final void drawImageAt(int x, int y, int width, int height, int offsetX, int offsetY, Image image) {
        g.setClip(x, y, width, height);
        g.drawImage(image, x - offsetX, y - offsetY, 20);
    }

    /**
     * Axis-aligned box test with inclusive edges, so boxes that only touch count: (0, 0, 10, 10)
     * and (10, 0, 5, 5) overlap because 10 <= 10.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        int xOverlap = 0;
        int yOverlap = 0;
        if (x2 <= x1 + w1 && x2 + w2 >= x1) {
            xOverlap++;
        }
        if (y2 <= y1 + h1 && y2 + h2 >= y1) {
            yOverlap++;
        }
        return xOverlap > 0 && yOverlap > 0;
    }

    /**
     * True unless the collision tile under a point 22 down and 14 across from the player's corner
     * is solid. Screen to map is: subtract the shift, divide by 16, add the origin; for playerY
     * 100, mapShiftY -4 and tileOriginY 30 the row is 30 + 126 / 16 = 37. Rows outside 0 to 43
     * count as open.
     */
    private boolean canMoveUp() {
        int row = tileOriginY + (playerY - mapShiftY + 22) / 16;
        if (row >= 0 && row < 44 && collisionMap[tileOriginY + (playerY - mapShiftY + 22) / 16][tileOriginX + (playerX - mapShiftX + 14) / 16] != 0) {
            return false;
        }
        return true;
    }

    /**
     * Same rule as canMoveUp, probed at +43, just below the sprite's feet.
     */
    private boolean canMoveDown() {
        int row = tileOriginY + (playerY - mapShiftY + 43) / 16;
        if (row >= 0 && row <= 44 && collisionMap[tileOriginY + (playerY - mapShiftY + 43) / 16][tileOriginX + (playerX - mapShiftX + 14) / 16] != 0) {
            return false;
        }
        return true;
    }

    /**
     * Left probe at foot level, y + 32, and 4 pixels in from the sprite's left edge.
     */
    private boolean canMoveLeft() {
        if (collisionMap[tileOriginY + (playerY - mapShiftY + 32) / 16][tileOriginX + (playerX - mapShiftX + 4) / 16] != 0) {
            return false;
        }
        return true;
    }

    /**
     * Right probe at foot level, 24 pixels across from the sprite's left edge.
     */
    private boolean canMoveRight() {
        if (collisionMap[tileOriginY + (playerY - mapShiftY + 32) / 16][tileOriginX + (playerX - mapShiftX + 24) / 16] != 0) {
            return false;
        }
        return true;
    }

    /**
     * Game loop. The wait for paused applies only before the loop starts. Each pass counts frames
     * and repaints the game, or while the shop is open repaints the shop and leaves the counters
     * frozen. Passes are padded to at least 100 ms, so the game runs at up to about 10 frames per
     * second, and a slower pass is not padded.
     */
    public final void run() {
        while (paused) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }
        while (running) {
            long startTime = System.currentTimeMillis();
            if (!ShopCanvas.shopOpen) {
                // frameCounter wraps at 50000; the logo reads only its first 31 values and the
                // menu only its parity.
                if (frameCounter < 50000) {
                    frameCounter++;
                } else {
                    frameCounter = 0;
                }
                // Only gameplay frames count, so gameTicks stays 0 until play has run at least one
                // frame.
                if (screenState == 6) {
                    gameTicks++;
                }
                // repaint only queues a paint; the frame's logic runs when the platform calls
                // paint.
                repaint();
            } else {
                sound.repaint();
            }
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 100L) {
                try {
                    Thread.yield();
                    Thread.sleep(100 - elapsed);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
