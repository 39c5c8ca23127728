/*
 * Runs one room of the game. initLevel unpacks the room's slots, actors and pickups from
 * MissionCanvas map data. Each call to paint first advances the game through updateState, then
 * draws the tiles, pickups, actors, shot effect, player and slots. Key presses arrive through
 * keyPressed and keyReleased and act by changing the byte field state, which updateState and paint
 * read to run walking, jumping, falling, collecting, aiming, shooting, dying, slot moves, the item
 * menu and the time-out. Rooms numbered 30 and up skip the map and show a memory board, where a
 * three-cell sequence must be repeated three times for a reward. Progress that outlives a room
 * sits in static fields here and in MissionCanvas arrays indexed by room, so initLevel must run
 * for a room before paint or the key handlers use it.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class LevelCanvas
{
    /**
     * Images are kept in static fields so they outlive a single room, and initLevel passes each
     * one's current value into IM.loadImage. tileset points at one of the two backgrounds. overlay
     * holds the tile overlay drawn through collisionGrid until the ending swaps in the rocket
     * image.
     */
    private static Image tileset, 
        backgrounds[],
        overlay, 
        spriteSheet, 
        effectSheet, 
        doorImage, 
        slotImage;
    /**
     * One sprite per actor definition, indexed like actorDefs. buildSprites leaves an entry null
     * when that actor's actorHits is below -5.
     */
    private static Sprite actors[];
    private static Sprite effectSprite;

    /**
     * Per slot: [0] is the number of stacked parts, [1] the grid column and [2] the current stop
     * index into this same array. From [3] on come the stop rows in 10-pixel cells, each 5, 10, 15
     * or 20, which is y 50 to 200.
     */
    private byte slotData[][];
    /**
     * Per slot, slotPositions holds [0] x in pixels, [1] the y of the top part in pixels, and [2]
     * the starting stop index (3 to 6) that resetSlots returns to.
     */
    private int slotPositions[][], 
    levelIndex;
    /**
     * Gates pulse: while it is false, pulse does not start the render thread. initLevel sets it
     * false.
     */
    private boolean ready = false;
    /**
     * Set only when the platform property matches the string tested in the constructor. Both key
     * handlers then remap the keypad codes before anything else reads them.
     */
    protected boolean nokiaKeys; 
    /**
     * Images for the memory board in rooms 30 and up, created or loaded on entry and then kept.
     * spriteCache holds one actor image per actor type 0 to 7, and buildSprites fills entries 6
     * and 7 together with the same image.
     */
    private static Image cursorImage,
    checkerLight,
    checkerDark, 
    boardImage,
    spriteCache[] = new Image[8];
    /**
     * Set true on entering a board room. Winning the board sets it false, which pays the reward
     * when the success flash ends and stops key 2 from starting another sequence.
     */
    private boolean awaitingGuess = true;

    /**
     * Shared fonts: the small plain one for score lines and menu entries, the bold medium one for
     * messages and the ammo count.
     */
    protected static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL), 
                          bigFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    /**
     * cursorX and cursorY are the board cursor in pixels, kept within 0..96 and 0..80 and starting
     * at (48, 40). leftFloor and rightFloor are the entry floors (0 to 7) on each side, and
     * rocketY is how far the rocket image has risen. offset[0] and offset[1] are the view scroll
     * added to every map draw; the rest of offset and overlayOffset goes as is to Sprite.drawTiles
     * and Sprite.clampPosition. shownCount through flashFrames drive the memory board. effectFrame
     * is the x of the 16-pixel icon in itemImage. targetY is where a moving slot stops. shotLimit
     * holds first a grid column and then the pixel x where the shot effect ends.
     */
    private int cursorX = 6*8, 
                cursorY = 4*10,
                leftFloor, 
                rightFloor, 
                rocketY = 0, 
                offset[] = {0, 0, 40, 50, 0, 0, 176, 208, 10},
                overlayOffset[] = {0, 0, 8, 10, 0, 0, 176, 208}, 
                shownCount = 0,
                sequence[] = null,
                pickCol = -1,
                pickRow = -1,
                sequenceIndex = 0, 
                lastKey,
                stage = 0, 
                flashFrames = -1,
                effectFrame,
                targetY, 
                shotLimit;
    /**
     * frameData is the 4 by 8 background tile map filled by MissionCanvas.loadMap and used for
     * drawing and view clamping. collisionGrid is indexed [row][column], with rows 10 pixels high
     * and columns 8 wide. A non-zero cell is solid, and the grid also serves as the overlay tile
     * map.
     */
    private byte frameData[][],
                 collisionGrid[][];
    /**
     * Per pickup: [0] is the type (type 0 opens the item menu), [1] the top y in pixels and [2]
     * the x in pixels. Per actor, actorState holds [0] the position along its path in pixels, [1]
     * the direction +1 or -1, and [2] the hit blink countdown from 3.
     */
    private short pickups[][],
                  actorState[][];
    /**
     * Time at which an actor's wait at a path end is over; 0 when it is not waiting.
     */
    private long stunUntil[];
    /**
     * Recomputed while pickups are drawn: true when a pickup of a type above 0 is still in the
     * room.
     */
    protected static boolean pickedUp;
    /**
     * One flag per set of nine cards (1-9, 10-18, 19-27, 28-36), so each set's 500 point bonus is
     * paid once.
     */
    protected static boolean bonus1Given,  
                           bonus2Given, 
                           bonus3Given, 
                           bonus4Given;
   /**
    * Game-wide score: 100 per non-empty find, 500 per completed set, and the seconds left of six
    * hours when the game is finished at the door.
    */
   protected static int score = 0;
   /**
    * Ammunition. Each shot takes one and a find of value 37 adds twelve; scoreText is rebuilt
    * after each change.
    */
   protected static short stock = 24;
   /**
    * paint sets this to 13 once all 36 card values are found, which opens the door in room 6.
    * initLevel keeps 13 and resets any other value to 0.
    */
   protected static int phase = 0;
   /**
    * Cached text of stock, drawn beside the ammo icon.
    */
   private String scoreText = stock + "";
   /**
    * Counts of the two menu currencies, capped at 9. A bulb buys option 0, which puts the slots
    * back on their starting stops; a bonusCount unit buys the actor freeze of option 1.
    */
   protected static byte bulbs = 0, bonusCount = 0;
    /**
     * For the scripted types, animState per actor is [step 1..6, frames left in that step], while
     * type 6 uses [1] as a flag for being under a slot. state is the control state read by paint,
     * updateState and the key handlers. dirX and dirY step the time-out shake and countdown counts
     * respawn frames. dropTimer and dropStep set the sideways step while falling or jumping.
     * targetActor is the actor hit by the current shot, and effectTicks is the number of frames
     * the icon above the player has left.
     */
    private byte animState[][], 
                state = 0,
                selectedSlot,
                pickupIndex,
                selectedOption = -1,
                dirX = -1,
                dirY = -1,
                countdown, 
                dropTimer = -10, dropStep = 0, 
                targetActor, 
                effectTicks = 0;
    /**
     * spawnLeft records whether the player entered at the left edge (x 0) and so respawns there.
     * moveDown is the direction of the current slot move.
     */
    private boolean spawnLeft,
                    moveDown;
    /**
     * Times in milliseconds from System.currentTimeMillis. deadline ends each ending screen and
     * successUntil ends the board flash. blinkUntil times the next sequence reveal, and 0 stops
     * reveals. gameOverAt ends the time-out countdown, selectUntil the highlight of a picked cell,
     * and bonusUntil the all-cards message.
     */
    private long deadline = 0, 
                 successUntil = 0,
                 blinkUntil = 0, 
                 gameOverAt = 0, 
                 selectUntil = 0,
                 bonusUntil = 0;
    /**
     * Per actor, actorDefs holds [0] the type, [1] the row, [2] and [3] the path ends in columns,
     * and [4] the starting column. A type 7 actor with [1] equal to 2 instead runs vertically
     * between rows [2] and [3] at column [4]. actorTimers is the attack timer, -1 when idle.
     * screenPhase selects the ending screens: 2 message, 3 loading, 4 rocket, 5 final score.
     */
    private byte actorDefs[][], 
                 actorTimers[], 
                 screenPhase = 0;
    /**
     * Frame counts for the six script steps of each actor type, indexed [type][step] with step 1
     * to 6; entry 0 is unused. Only types 2 and 4 have scripts: the walk step lasts 10 frames and
     * the two turn steps 1 frame each, and the look step (4) lasts 5 frames for type 2 but 1 for
     * type 4.
     */
    private final byte frameDurations[][] = {{0, 0}, {0, 0},{0, 10, 1, 5, 5, 1, 4}, {0, 0}, {0, 10, 1, 5, 1, 1, 4}, {0, 0}, {0, 0}, {0, 0}};

    /**
     * Starts IM.app's render thread, but only while ready is true.
     */
    public void pulse()
    {
        if (ready)
            IM.app.startRenderThread();
    }

    // Move every slot back to the cell it started in
    private void resetSlots()
    {
        // x is the column times 8, and y is the stop at the starting index times 10. With a
        // starting index of 4 and stops {5, 10, 15}, y becomes 100. The current stop index is set
        // back too, so later moves and the saved slotStops start from there.
        for(int c = 0; c < slotData.length; c++)
        {
            slotPositions[c][0] = (slotData[c][1] * 8);
            slotPositions[c][1] = (slotData[c][slotPositions[c][2]]) * 10;
            slotData[c][2] = (byte)slotPositions[c][2];
        }
    }

    // Place every slot at the cell stored in the mission map
    private void loadSlots()
    {
        // Works like resetSlots but takes the stop index saved in MissionCanvas.slotStops when the
        // player last left this room, so slot moves persist across visits and respawns.
        for(int c = 0; c < slotData.length; c++)
        {
            slotPositions[c][0] = (slotData[c][1] * 8);
            slotPositions[c][1] = (slotData[c][MissionCanvas.slotStops[levelIndex][c]]) * 10;
            slotData[c][2] = MissionCanvas.slotStops[levelIndex][c];
        }
    }

    /**
     * Builds actors, actorState, actorTimers, animState and stunUntil from actorDefs. It is called
     * from initLevel and again on each respawn, so actor positions and timers restart while
     * actorHits carries over.
     */
    private void buildSprites()
    {
        // Frame rectangles packed by Sprite.packInts in the same order as the blink frames in
        // initLevel: x, y, width, height and two offsets. Type 0 has six frames of differing
        // width, all 28 high.
        int actorIndices[][] = { 
            Sprite.packInts(0, 0, 23, 28, 2, 0), 
            Sprite.packInts(23, 0, 16, 28, 6, 0),
            Sprite.packInts(39, 0, 16, 28, 6, 0),
            Sprite.packInts(55, 0, 16, 28, 6, 0), 
            Sprite.packInts(71, 0, 23, 28, 3, 0),
            Sprite.packInts(94, 0, 28, 28, 0, 0)};
        byte actorFrames[] = {0,1,2,3,4,5};
        // Type 1 uses five 28 by 24 frames played through cellsIdx.
        int cells[][] = {Sprite.packInts(0, 0, 28, 24, 0, 0), 
            Sprite.packInts(28, 0, 28, 24, 0, 0),
            Sprite.packInts(56, 0, 28, 24, 0, 0),
            Sprite.packInts(84, 0, 28, 24, 0, 0),
            Sprite.packInts(112, 0, 28, 24, 0, 0)
        };
        byte cellsIdx[][] = {{4, 4,4,3, 2, -3, -4,-4,-4, -3, 2, 3}, {4,3,2,1,0}};
        // Types 2 to 5 share eight 18 by 26 frames, and doorsIdx gives two six-frame sequences
        // over them.
        int doors[][] = {             Sprite.packInts(0, 0, 18, 26, 0, 0), 
            Sprite.packInts(18, 0, 18, 26, 0, 0),
            Sprite.packInts(36, 0, 18, 26, 0, 0),
            Sprite.packInts(54, 0, 18, 26, 0, 0),
            Sprite.packInts(72, 0, 18, 26, 0, 0),
            Sprite.packInts(90, 0, 18, 26, 0, 0),
            Sprite.packInts(108, 0, 18, 26, 0, 0),
            Sprite.packInts(126, 0, 18, 26, 0, 0)
        };
        byte doorsIdx[][] = {{4,5,6,7,6,5},{0,1,2,3,2,1}};
        // Types 6 and 7 show a single 20 by 20 frame.
        int items[][] = {Sprite.packInts(0, 0, 20, 20, 0, 0)};
        byte itemsIdx[][] = {{0},{0}};

        actors = new Sprite[actorDefs.length];

        // Track current actor position and direction
        actorState = new short[actorDefs.length][];

        // Track the actor's attack timer (-1 = idle)
        actorTimers = new byte[actorDefs.length];

        // Track each actors animation step index and duration
        animState = new byte[actorDefs.length][2];

        // Keep track of when the actor turns around after reaching a boundary
        stunUntil = new long[actorDefs.length];
        // Clearing every wait leaves all actors free to move.
        for(int c = 0; c < actorDefs.length; c ++)
            stunUntil[c] = 0;

        // Image resource per actor type, indexed by actorDefs[c][0]. Types 6 and 7 name the same
        // resource.
        String imageNames[] = {"/m", "/n", "/o", "/x", "/y", "/z", "/g", "/g"};

        // Setup all the actors with animations
        for(byte c = 0; c < actorDefs.length; c ++)
        {
            // Only actors whose actorHits is -5 or more get a sprite. paint skips the others with
            // its own < -5 test, so the two thresholds must match.
            if (MissionCanvas.actorHits[levelIndex][c] >= -5)
            {
                // The script starts at step 1 with that step's frame count. Types without a script
                // get 0 here, and type 6 reads this value as its under-a-slot flag, which
                // therefore starts cleared.
                animState[c][0] = 1;
                animState[c][1] = frameDurations[actorDefs[c][0]][animState[c][0]];

                // Each type's image is loaded on first use and then kept across rooms. Loading
                // type 6 or 7 fills both cache entries.
                if (spriteCache[actorDefs[c][0]] == null)
                {
                    spriteCache[actorDefs[c][0]] = IM.loadImage(spriteCache[actorDefs[c][0]], imageNames[actorDefs[c][0]]);
                    if (actorDefs[c][0] == 6)
                        spriteCache[7] = spriteCache[6];
                    else if (actorDefs[c][0] == 7)
                        spriteCache[6] = spriteCache[7];
                }

                // The sprite layout is chosen by type: 0, 1, 2 to 5, or 6 and above.
                if (actorDefs[c][0] == 0)
                    actors[c] = new Sprite(28, spriteCache[actorDefs[c][0]], actorFrames, actorIndices, 0, 0);
                else if (actorDefs[c][0] == 1)
                    actors[c] = new Sprite(28, spriteCache[actorDefs[c][0]], cellsIdx, cells, 0, 0);
                else if (actorDefs[c][0] < 6)
                    actors[c] = new Sprite(18, spriteCache[actorDefs[c][0]], doorsIdx, doors, 0, 0);
                else 
                {
                    // Items are placed at once from their definition (y = row * 10, x = start
                    // column * 8). Other types get their position from actorState in paint.
                    actors[c] = new Sprite(20, spriteCache[actorDefs[c][0]], itemsIdx, items, 0, 0);
                    actors[c].y = actorDefs[c][1] * 10;
                    actors[c].x = actorDefs[c][4] * 8;
                }

                // Track actor position, direction and hit counter
                if (actorDefs[c][0] == 7)
                {
                    // Type 7 starts its path at bound [2] times 8, and the others at their
                    // starting column times 8, so column 12 gives 96. The direction starts at +1
                    // and the blink counter at 0.
                    actorState[c] = new short[] {(short) (actorDefs[c][2] * 8), 1, 0};
                }
                else 
                {
                    actorState[c] = new short[] {(short) (actorDefs[c][4] * 8), 1, 0};
                }

                // Reset actor's attack timer
                actorTimers[c] = -1;
            }
        }
    }

    LevelCanvas()
    {
        nokiaKeys = false;
        // nokiaKeys is set only when the platform property is present and matches this string
        // exactly.
        String expected = "Nokia3650";
        String platform = System.getProperty("microedition.platform");
        if (null != platform)
        if (expected.compareTo(platform) == 0)
            nokiaKeys = true;
    }

    /**
     * Resets every per-room field. For rooms 30 and up it then builds the memory board and
     * returns; otherwise it unpacks the room from MissionCanvas and loads its images. Static
     * images survive and are handed back to IM.loadImage.
     */
    protected void initLevel(int levelIdx)
    {
        levelIndex = levelIdx;
        // The ammo text is rebuilt from the static stock, which carries over between rooms.
        scoreText = stock + "";

        slotData = null;
        slotPositions = null;
        ready = false;
        leftFloor = 0;
        rightFloor = 0;
        spawnLeft = false;
        frameData = null;
        offset = new int[]{0, 0, 40, 50, 0, 0, 176, 208, 10};
        collisionGrid = null;
        overlayOffset = new int[]{0, 0, 8, 10, 0, 0, 176, 208};
        pickups = null;
        actorDefs = null;
        actorState = null;
        actorTimers = null;
        stunUntil = null;
        animState = null;
        
        selectedOption = -1;
        cursorX = 6*8;
        cursorY = 4*10;
        rocketY = 0;
        pickedUp = false;
        dirX = -1;
        dirY = -1;

        freezeUntil = 0;
        menuUntil = 0;
        hintActive = false;
        state = 0;
        lastKey = 0;
        selectedSlot = 0;
        pickupIndex = 0;
        targetY = 0;
        moveDown = false;
        blinkUntil = 0;
        shownCount = 0;
        sequence = null;
        pickCol = -1;
        pickRow = -1;
        selectUntil = 0;
        sequenceIndex = 0;
        stage = 0;
        flashFrames = -1;
        successUntil = 0;
        // phase 13 survives room changes, so the door in room 6 stays open once all cards are
        // found.
        if (phase != 13)
            phase =  0;
        deadline = 0;
        screenPhase = 0;
        countdown = 0;
        cellRow = 0;
        cellCol = 0;
        shotLimit = 0;
        effectFrame = 0;
        dropTimer = -10;
        dropStep = 0;
        targetActor = 0;
        effectTicks = 0;
        gameOverAt = 0;

        // Garbage is collected after the old room's arrays are dropped and before new images load.
        System.gc();

        // Levels from 30 on are bonus rooms with the memory board
        if (levelIdx >= 30)
        {
            // Each visit to a board room allows one new win.
            awaitingGuess = true;
            cursorImage = IM.loadImage(cursorImage, "/cursor.png");
            // Both checker images are 6 by 5 cells of 16 pixels, matching the 96 by 80 board area,
            // and are created only once.
            if (checkerLight == null)
            {
                checkerLight = Image.createImage(16*6, 16*5);
                checkerDark = Image.createImage(16*6, 16*5);
            }

            // The two graphics paint opposite colours into each cell, so checkerDark is the
            // inverse of checkerLight.
            Graphics gDark = checkerLight.getGraphics();
            Graphics gLight = checkerDark.getGraphics();
            // col walks the 5 vertical cells and row the 6 horizontal ones. Cells where col + row
            // is even are white in checkerLight.
            for(int col = 0; col < 5; col ++)
            {
                for(int row = 0; row < 6; row ++)
                {
                    if ((col + row) % 2 == 0)
                    {
                        gDark.setColor(0xffffff);
                        gLight.setColor(0x0);
                    }
                    else
                    {
                        gDark.setColor(0x0);
                        gLight.setColor(0xffffff);
                    }

                    gDark.fillRect(row * 16, col * 16, 16, 16);
                    gLight.fillRect(row * 16, col * 16, 16, 16);
                }
            }

            // The board background is created once but redrawn on every entry, because the exit
            // arrow differs between rooms.
            if (boardImage == null)
                boardImage = Image.createImage(176, 208);

            Graphics g = boardImage.getGraphics();

            // Draw the background and the board frame
            g.setColor(0x222277);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0xaaaaff);
            // Draws a 104 by 88 frame at (36, 103) with the 96 by 80 board area inside it at (40,
            // 107), where the checker images and sequence cells are drawn.
            g.fillRect(36, 103, (16*6)+8, 80+8);
            g.setColor(0xaaaaff);
            g.fillRect(36+4, 107, (16*6), 80);
            g.setFont(bigFont);
            g.setColor(0xffffff);

            // Room 30 shows the exit arrow at the bottom right and other board rooms at the bottom
            // left, matching the side paint lets the player walk out of.
            if (levelIdx == 30)
                g.drawString(">>>", 174, 206, Graphics.BOTTOM|Graphics.RIGHT);
            else
                g.drawString("<<<", 2, 206, Graphics.BOTTOM|Graphics.LEFT);
            g = null;

            // The player stands at y 176, at x 146 in room 30 and at x 0 otherwise.
            MissionCanvas.player.y = 176;
            if (levelIdx == 30)
                MissionCanvas.player.x = 146;
            else
                MissionCanvas.player.x = 0;

            state = 0;
            MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);

            return;
        }

        // Load rest of level
        collisionGrid = MissionCanvas.loadRoom(levelIdx);
        // This call passes no arrays; only its returned descriptor is used, to size the arrays
        // that the second call fills. Descriptor bits: 5-7 left floor, 8-10 right floor, 11-13
        // slot count, 14-17 actor count, 18-21 pickup count.
        int descriptor = MissionCanvas.loadMap(levelIdx, null, null, null, null);

        // The background tile map is 4 by 8 in every room.
        frameData = new byte[4][8];
        short[] slots = new short[Sprite.extractBits(descriptor, 11, 3, false)];
        int[] actors = new int[Sprite.extractBits(descriptor, 14, 4, false)];

        // Each pickup is packed into a single short
        short[] pickups = new short[Sprite.extractBits(descriptor, 18, 4, false)];

        MissionCanvas.loadMap(levelIndex, frameData, slots, actors, pickups);

        // Create the actor array
        actorDefs = new byte[Sprite.extractBits(descriptor, 14, 4, false)][5];
        // Actor bit fields: 0-4 type, 5-9 row, 10-15 and 16-21 the two path bounds, 22-27 starting
        // column.
        for (int b = 0; b < actorDefs.length; b ++)
        {
            // Unpack the bit fields of each actor definition
            actorDefs[b][0] = (byte) Sprite.extractBits(actors[b], 0, 5, false);
            actorDefs[b][1] = (byte) Sprite.extractBits(actors[b], 5, 5, false);
            actorDefs[b][2] = (byte) Sprite.extractBits(actors[b], 10, 6, false);
            actorDefs[b][3] = (byte) Sprite.extractBits(actors[b], 16, 6, false);
            actorDefs[b][4] = (byte) Sprite.extractBits(actors[b], 22, 6, false);
        }

        this.pickups = new short[Sprite.extractBits(descriptor, 18, 4, false)][3];

        // Add the pickup with its position in terms of pixels
        for (int b = 0; b < this.pickups.length; b++)
        {
            // Pickup bit fields: 16-19 type, 20-24 row, 25-30 column. The y subtracts the frame
            // height from frameRects so the pickup's bottom rests on the row line; row 12 with a
            // 20 pixel frame gives y 100.
            this.pickups[b][0] = (short) Sprite.extractBits(pickups[b], 16, 4, false);
            this.pickups[b][1] = (short) (Sprite.extractBits(pickups[b], 20, 5, false) * 10 - MissionCanvas.frameRects[this.pickups[b][0]][2]);
            this.pickups[b][2] = (short) (Sprite.extractBits(pickups[b], 25, 6, false) * 8);
        }

        // Load the coordinates of the slots
        slotData = new byte[Sprite.extractBits(descriptor, 11, 3, false)][];
        slotPositions = new int[slotData.length][3];

        for(int c = 0; c < slots.length; c ++)
        {
            // Create array for each slot with position and stop cells
            slotData[c] = new byte[4 + Sprite.extractBits(slots[c], 26, 2, false)];

            // Set number of stacked parts
            slotData[c][0] = (byte) (1 + Sprite.extractBits(slots[c], 16, 2, false));

            // Grid column the slot is located in
            slotData[c][1] = (byte) Sprite.extractBits(slots[c], 18, 6, false);

            // Current stop index from the mission map
            slotData[c][2] = MissionCanvas.slotStops[levelIndex][c];

            // Starting stop index of the slot
            slotPositions[c][2] = (byte) (3 + Sprite.extractBits(slots[c], 24, 2, false));

            // Stops are appended from index 3 in rising order, so slotData[c][3] is the highest
            // stop on screen and the last entry the lowest. Flag bit 28 adds stop 5 (y 50), bit 29
            // stop 10, bit 30 stop 15 and bit 31 stop 20.
            int index = 3;
            for(int i = 3; i < 7; i++)
            {
                if (1 == Sprite.extractBits(slots[c], 25 + i, 1, false))
                    slotData[c][index++] = (byte) (((i - 3) + 1) * 5);
            }
        }

        // Slots are placed before the actors are built, and both must exist before paint runs
        // moveActor.
        loadSlots();

        // Enable the appropriate actors for this level and create their sprites
        buildSprites();

        // Load the level tileset
        if (backgrounds == null)
            backgrounds = new Image[2];
        // Both backgrounds are loaded. Rooms 20 and up draw with the first and lower rooms with
        // the second.
        backgrounds[0] = IM.loadImage(backgrounds[0], "/f");
        backgrounds[1] = IM.loadImage(backgrounds[1], "/d");
        if (levelIdx >= 20)
            tileset = backgrounds[0];
        else
            tileset = backgrounds[1];

        // Load the tile overlays
        overlay = IM.loadImage(overlay, "/p");
        slotImage = IM.loadImage(slotImage, "/l");

        // Load resources for current level
        effectSheet = IM.loadImage(effectSheet, "/j");

        // Room 6 draws the door image in place of pickups, so it loads no pickup sprite sheet.
        if (levelIdx == 6)
            doorImage = IM.loadImage(doorImage, "/it_door.png");
        else
            spriteSheet = IM.loadImage(spriteSheet, "/i");

        // Build the blink animation (frame X, Y, width, height, xofs, yofs)
        int spr[][] = {
            Sprite.packInts(0, 19, 3, 3, 16, 16),
            Sprite.packInts(6, 15, 8, 8, 12, 12),
            Sprite.packInts(0, 0, 14, 14, 9, 9),
            Sprite.packInts(14, 0, 20, 20, 6, 6),
            Sprite.packInts(34, 0, 26, 26, 3, 3),
            Sprite.packInts(0, 19, 3, 3, 16,16)};

        byte[] frms = {0, 1, 2, 3, 4, 5};

        // effectSprite is shared by the death blink, the shot effect and the time-out screen. It is
        // built once and set to null only for the rocket screen.
        if (effectSprite == null)
            effectSprite = new Sprite(32, IM.loadImage(null, "/k"), frms, spr, -100, -100);

        state = 0;
        MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);

        // The entry floors for the two sides come from the descriptor.
        leftFloor = Sprite.extractBits(descriptor, 5, 3, false);
        rightFloor = Sprite.extractBits(descriptor, 8, 3, false);
        // A player who is not flipped walked in facing right, so starts at the left edge (x 0);
        // otherwise the player starts at x 290. y is (floor + 1) * 50 - 32, so floor 2 gives 118
        // with the feet on the floor line at 150.
        spawnLeft = !MissionCanvas.player.isFlipped();
        if (spawnLeft)
            MissionCanvas.player.setPosition(0, ((leftFloor + 1) * 5 * 10) - 32);
        else
            MissionCanvas.player.setPosition(290, ((rightFloor + 1) * 5 * 10) - 32);
        // Shifts the view by the amount that would put the player at screen position (73, 88),
        // through Sprite.clampPosition against frameData.
        Sprite.clampPosition(73 - MissionCanvas.player.x - offset[0], 88 - MissionCanvas.player.y - offset[1], frameData, offset);
    }

    /**
     * Steps a type 6 actor towards the player. It moves 2 pixels vertically while the player is 4
     * or more pixels above or below, or 3 pixels sideways when the player is level or the vertical
     * way is blocked. It stops at solid cells and slot parts, rides under a slot part it is pushed
     * into, and sets its own actorHits to 0 when it touches another living actor.
     */
    private void moveActor(int c)
    {
        // chk stays true when a vertical step is taken; false means a horizontal step is tried
        // instead.
        boolean chk = true;
        // xDiff is the horizontal distance to the player and yDiff the vertical one. Both are
        // reused below as the actor's candidate x and y.
        int xDiff  = MissionCanvas.player.x + 4 - actors[c].x, yDiff = MissionCanvas.player.y - actors[c].y;

        // Within 3 pixels vertically the actor counts as level with the player and only moves
        // sideways.
        if (yDiff < 4 && yDiff > -4)
        {
            chk = false;
            yDiff = 0;
        }

        // Convert these deltas to absolute values.
        int dirx = -1, diry = -1;
        // dirx and diry are -1 when the player is to the right or below and +1 when left or above.
        // The steps later subtract them, so -1 moves right or down.
        if (xDiff < 0)
        {
            xDiff *= -1;
            dirx = 1;
        }
        if (yDiff < 0)
        {
            yDiff *= -1;
            diry = 1;
        }

        // A flag of 1 means the actor was left under a slot part. The flag is cleared unless a
        // slot is moving (state 10). While the actor overlaps a part, it is put 15 pixels below
        // the part's top and nothing else moves this frame.
        if (animState[c][1] == 1)
        {
            if (state != 10)
            {
                animState[c][1] = 0;
            }

            for (byte b = 0; b < slotPositions.length; b ++)
            {
                for(byte a = 0 ; a < slotData[b][0]; a ++)
                {
                    // The overlap test puts a 20 by 20 actor box against a 24 by 10 slot part,
                    // with parts stacked 50 pixels apart.
                    if ((actors[c].x + 20 >= slotPositions[b][0]) && 
                        (actors[c].x <= slotPositions[b][0] + 24) && 
                        (actors[c].y + 20 >= slotPositions[b][1] +(a*10*5)) && 
                        (actors[c].y <= slotPositions[b][1] + (a * 10 * 5) + 10))
                    {
                        int newY = slotPositions[b][1] + (a * 10 * 5) + 10 + 5;
                        actors[c].setPosition(actors[c].x, newY);
                        return;
                    }
                }
            }
        }

        // Attempt a vertical step
        if (yDiff != 0)
        {
            // From here xDiff and yDiff hold the candidate position. The candidate y is the
            // actor's y plus 2 when diry is -1 (-5/2 truncates to -2) and minus 2 when diry is +1.
            xDiff = actors[c].x;
            yDiff = actors[c].y - diry * 5 / 2;

            // Moving down tests the three cells under the bottom edge at y + 20.
            if (diry < 0)
            {
                // For example, the candidate (80, 52) tests row 7, columns 10 to 12.
                int ypos = (yDiff + 20)/10;
                int xpos = xDiff/8;

                int left = collisionGrid[ypos][xpos];
                int mid = collisionGrid[ypos][xpos + 1];
                int right = collisionGrid[ypos][xpos + 2];

                // With no solid cell in the way, a slot part may still block the step.
                if (left + mid + right <= 0)
                {
                    for (byte b = 0; b < slotPositions.length; b ++)
                    {
                        for(byte a = 0 ; a < slotData[b][0]; a ++)
                        {
                            if ((xDiff + 20 >= slotPositions[b][0]) && 
                                    (xDiff <= slotPositions[b][0] + 24) && 
                                    (yDiff + 20 >= slotPositions[b][1] + (a * 10 * 5)) && 
                                    (yDiff <= slotPositions[b][1] + (a * 10 * 5) + 10))
                            {
                                // Retain the horizontal axis
                                xDiff = slotPositions[b][0] + 2;

                                // An actor coming from below the part's top is put under the part
                                // and flagged; otherwise it lands on top, at the part's top minus
                                // 20.
                                if (yDiff > slotPositions[b][1] + (a * 10 * 5))
                                {
                                    animState[c][1] = 1;
                                    int newY = slotPositions[b][1] + (a * 10 * 5) + 10 + 5;
                                    yDiff = newY;
                                }
                                else
                                    yDiff = slotPositions[b][1] + (a * 10 * 5) - 20;
                            }
                        }
                    }
                }
                else
                {
                    // When blocked, the 20-pixel actor rests on top of the solid row.
                    yDiff= ((ypos) * 10) - 20;
                    chk = false;
                }
            }
            else
            {
                // Moving up tests the row that holds the top edge.
                int ypos = (yDiff)/10;
                int xpos = (xDiff)/8;

                int left = collisionGrid[ypos][xpos];
                int mid = collisionGrid[ypos][xpos + 1];
                int right = collisionGrid[ypos][xpos + 2];

                if (left + mid + right <= 0)
                {
                    for (byte b = 0; b < slotPositions.length; b ++)
                    {
                        for(byte a = 0 ; a < slotData[b][0]; a ++)
                        {
                            if ((xDiff + 20 >= slotPositions[b][0]) && (
                                  xDiff <= slotPositions[b][0] + 24) && (
                                  yDiff + 20 >= slotPositions[b][1] + (a * 10 * 5)) && (
                                  yDiff <= slotPositions[b][1] + (a * 10 * 5) + 10))
                            {
                                // Retain the horizontal axis
                                xDiff = slotPositions[b][0] + 2;

                                if (yDiff > slotPositions[b][1] + (a * 10 * 5))
                                {
                                    animState[c][1] = 1;
                                    int newY = slotPositions[b][1] + (a * 10 * 5) + 10 + 5;
                                    yDiff = newY;
                                }
                                else
                                    yDiff = slotPositions[b][1] + (a * 10 * 5) - 20;
                            }
                        }
                    }
                }
                else
                {
                    // When blocked, the top is placed just under the solid row.
                    yDiff= ((ypos + 1) * 10);
                    chk = false;
                }
            }
        }

        // If the vertical step was blocked or not needed, then do a horizontal step
        if (!chk)
        {
            // The horizontal candidate is 3 pixels right when dirx is -1 and 3 left when it is +1.
            // Any vertical candidate is dropped.
            xDiff = actors[c].x - (dirx * 6)/2;
            yDiff = actors[c].y;

            if (dirx < 0)
            {
                // Moving right tests the column at the right edge (x + 20) over three rows.
                int xpos = (xDiff + 20)/8;
                int ypos = yDiff/10;

                int top = collisionGrid[ypos][xpos];
                int middle = collisionGrid[ypos + 1][xpos];
                int bottom = collisionGrid[ypos + 2][xpos];

                if (top+middle+bottom <= 0)
                {
                    for (byte b = 0; b < slotPositions.length; b ++)
                    {
                        for(byte a = 0 ; a < slotData[b][0]; a ++)
                        {
                            if ((xDiff + 20 >= slotPositions[b][0]) && 
                                (xDiff <= slotPositions[b][0] + 24) && 
                                (yDiff + 20 >= slotPositions[b][1] + (a * 10 * 5)) && 
                                (yDiff <= slotPositions[b][1] + (a * 10 * 5) + 10))
                            {
                                    // A slot part in the way stops the actor with its right edge
                                    // at that column's left side.
                                    xDiff = (xpos * 8) - 20;
                            }
                        }
                    }
                }
                else
                {
                    // When blocked, the right edge rests against the solid column.
                    xDiff = (xpos * 8) - 20;
                    chk = false;
                }
            }
            else
            {
                // Moving left tests the column at the left edge.
                int xpos = xDiff/8;
                int ypos = yDiff/10;

                int top = collisionGrid[ypos][xpos];
                int middle = collisionGrid[ypos + 1][xpos];
                int bottom = collisionGrid[ypos + 2][xpos];

                if (top+middle+bottom <= 0)
                {
                    for (byte b = 0; b < slotPositions.length; b ++)
                    {
                        for(byte a = 0 ; a < slotData[b][0]; a ++)
                        {
                            if ((xDiff + 20 >= slotPositions[b][0]) && 
                                    (xDiff <= slotPositions[b][0] + 24) && 
                                    (yDiff + 20 >= slotPositions[b][1] + (a * 10 * 5)) && 
                                    (yDiff <= slotPositions[b][1] + (a * 10 * 5) + 10))
                            {
                                    xDiff = (xpos + 1) * 8;
                            }
                        }
                    }
                }
                else
                {
                    // When blocked, the left edge sits just right of the solid column.
                    xDiff = (xpos + 1) * 8;
                    chk = false;
                }
            }
        }

        // The final candidate is applied even when a step was blocked; it is then the corrected
        // position.
        actors[c].setPosition(xDiff, yDiff);

        for (int b = 0; b < actorDefs.length; b ++)
        {
            if (b != c)
            {
                // Only living actors (actorHits above 0) of types below 6 count. Setting this actor
                // to 0 starts its removal blink in paint.
                if (MissionCanvas.actorHits[levelIndex][b] > 0)
                {
                    // Remove this actor when it touches another living actor
                    if (actorDefs[b][0] < 6)
                    {
                        if (actors[c].collidesWith(actors[b]))
                        {
                            MissionCanvas.actorHits[levelIndex][c] = 0;
                            break;
                        }
                    }
                }
            }
        }
    }

    /*
     * Move an actor within its bounds, waiting at the boundaries and then turning
     * the sprite around
     */
    private void updateActor(byte actorIdx)
    {
        // Ignore if stalled from frozen state
        if (freezeUntil >= System.currentTimeMillis())
            return;

        // Ignore while waiting at a boundary
        if (stunUntil[actorIdx] > System.currentTimeMillis())
            return;
        else if (stunUntil[actorIdx] > 0)
        {
            // Reset direction
            actorState[actorIdx][1] *= -1;

            // Reset sprite orientation
            actors[actorIdx].setFlipped(!actors[actorIdx].isFlipped());
            // Clearing the wait lets the next boundary hit start a new 700 ms wait.
            stunUntil[actorIdx] = 0;
        }

        // Pixels per call: 2, doubled for type 3 when flipped and tripled for type 7.
        int multi = 2;
        if ( (actorDefs[actorIdx][0] == 3) && (actors[actorIdx].isFlipped()))
            multi *= 2;
        else if (actorDefs[actorIdx][0] == 7)
            multi *= 3;

        actorState[actorIdx][0] += (actorState[actorIdx][1] * multi);

        // Type 6 moves by moveActor and is removed outright once it reaches y 200: -10 is below
        // the blink range, so no removal blink plays.
        if (actorDefs[actorIdx][0] == 6)
        {
            moveActor(actorIdx);

            if (actors[actorIdx].y >= 200)
                MissionCanvas.actorHits[levelIndex][actorIdx] = -10;
        }
        else if ((actorDefs[actorIdx][0] == 7) && (actorDefs[actorIdx][1] == 2))
        {
            // A vertical type 7 bounces at once between rows [2] and [3] in 10-pixel units,
            // keeping its 20-pixel height inside the lower end. It does not wait at either end.
            if (actorState[actorIdx][0] > (actorDefs[actorIdx][3] * 10) - 20)
            {
                actorState[actorIdx][0] = (short) ((actorDefs[actorIdx][3] * 10) - 20);
                actorState[actorIdx][1] *= -1;
            }
            else if (actorState[actorIdx][0] < (actorDefs[actorIdx][2] * 10))
            {
                actorState[actorIdx][0] = (short) (actorDefs[actorIdx][2] * 10);
                actorState[actorIdx][1] *= -1;
            }
        }
        else
        {
            // And if it reaches a boundary, then wait before turning around
            if (actorState[actorIdx][0] > (actorDefs[actorIdx][3] * 8 + 8) - 20)
            {
                // The upper bound is [3] * 8 + 8 - 20, so a 20-pixel sprite ends inside column
                // [3]; bounds 5 and 15 give a path from 40 to 108.
                actorState[actorIdx][0] = (short) ((actorDefs[actorIdx][3] * 8 + 8) - 20);
                // The actor waits 700 ms at the end and turns on the first call after the wait.
                stunUntil[actorIdx] = System.currentTimeMillis() + 700;
            }
            else if (actorState[actorIdx][0] < (actorDefs[actorIdx][2] * 8))
            {
                actorState[actorIdx][0] = (short) (actorDefs[actorIdx][2] * 8);
                stunUntil[actorIdx] = System.currentTimeMillis() + 700;
            }
        }
    }

    /**
     * True when every card value 1 to 36 is among the first keyCount entries of
     * MissionCanvas.keyBytes. paint uses it to start the ending.
     */
    private boolean collectedAll()
    {
        for(int card = 1; card <= 36; card ++)
        {
            boolean found = false;
            for (int key = 0; key < MissionCanvas.keyCount; key ++)
            {
                if (card == MissionCanvas.keyBytes[key])
                {
                    found = true;
                    break;
                }
            }

            if (!found)
                return false;
        }

        return true;
    }

    /**
     * Runs one frame. It shows either an ending screen, the memory board, the time-out blink
     * screen, or the room, where updateState advances the game before anything is drawn.
     */
    public synchronized void paint(Graphics g)
    {
        // Rocket launch screen
        if (screenPhase == 4)
        {
            // overlay now holds the rocket image, drawn bottom-centred and raised 4 pixels per
            // frame. The final screen follows once deadline, set 5 s after loading, has passed.
            g.setColor(0x0);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(overlay, 88, 208+rocketY, Graphics.HCENTER|Graphics.BOTTOM);
            if (deadline < System.currentTimeMillis())
                screenPhase = 5;
            rocketY -= 4;
            return;
        }
        // Final screen with the score
        else if (screenPhase == 5)
        {
            // A key press on this screen saves the high score and resets the game.
            g.setColor(0x0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(0x00ffffff);
            g.setFont(bigFont);
            g.drawString(IM.app.texts[25], 88, 94, Graphics.BOTTOM|Graphics.HCENTER);
            g.drawString(IM.app.texts[26], 88, 114, Graphics.BOTTOM|Graphics.HCENTER);
            g.setFont(smallFont);
            g.drawString(IM.app.texts[27]+score, 88, 64, Graphics.BOTTOM|Graphics.HCENTER);

            return;
        }

        // Here freeze means the player is hidden, which happens while leaving the room (state 14).
        boolean freeze = false;
        if (levelIndex >= 30)
        {
            // Draw the bonus room background
            g.drawImage(boardImage, 0, 0, Graphics.TOP|Graphics.LEFT);

            // flashFrames counts frames once a win sets it to 0. While it is -1, -1 % 6 is -1 and
            // the dark board is drawn.
            if (flashFrames >= 0)
                flashFrames ++;
            // Frames 3 to 5 of every 6 show the inverted board, so it flashes. The first such
            // frame after successUntil ends the flash and pays the reward once, because
            // flashFrames goes back to -1.
            if ((flashFrames % 6) > 2)
            {
                // Flash the board while the success time lasts
                if (successUntil > System.currentTimeMillis())
                    g.drawImage(checkerLight, 36+4, 107, Graphics.TOP|Graphics.LEFT);
                else
                {
                    flashFrames = -1;

                    state = 0;
                    MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);

                    // Give reward for success
                    if (!awaitingGuess)
                    {
                        // The clock picks the reward: under 50 ms into each 100 ms gives a bulb
                        // (icon 30), otherwise a bonus unit (icon 15). Either icon shows for 7
                        // frames.
                        if ((System.currentTimeMillis()%100) < 50)
                        {
                            bulbs ++;
                            if (bulbs > 9)
                                bulbs = 9;

                            effectFrame = 30;
                            effectTicks = 7;
                        }
                        else
                        {
                            bonusCount ++;
                            if (bonusCount > 9)
                                bonusCount = 9;

                            effectFrame = 15;
                            effectTicks = 7;
                        }
                    }
                }
            } 
            else 
                g.drawImage(checkerDark, 36+4, 107, Graphics.TOP|Graphics.LEFT);

            // In a board room, state 11 is the memory game.
            if (state == 11)
            {
                // Reveal the next cell of the sequence
                if (blinkUntil < System.currentTimeMillis())
                {
                    // Every 700 ms one more cell of the sequence is shown. Key 2 sets shownCount
                    // to 1, so all three cells are visible after 1400 ms. A blinkUntil of 0 halts
                    // the reveal.
                    if (blinkUntil != 0)
                    {
                        blinkUntil = System.currentTimeMillis() + 700;
                        if (shownCount < sequence.length)
                            shownCount ++;
                    }
                }

                // Highlight the shown part of the sequence
                g.setColor(0x007700);
                // A cell value is column * 6 + row; value 9 is column 1, row 3, drawn at (56,
                // 155).
                for(int b = 0; b < shownCount; b ++)
                    g.fillRect(36+4+((sequence[b]/6)*16), 107+((sequence[b]%6)*16), 16, 16);

                // Move the cursor while a key is held
                switch (lastKey)
                {
                    // Held keys 2, 4, 6 and 8 move the cursor 4 pixels per frame. From x 48,
                    // holding 6 reaches the 96 limit in 12 frames.
                    case 50:
                        cursorY -= 4;
                        if (cursorY < 0)
                            cursorY = 0;
                        break;
                    case 52:
                        cursorX -= 4;
                        if (cursorX < 0)
                            cursorX = 0;
                        break;
                    case 54:
                        cursorX += 4;

                        if (cursorX > 16*6)
                            cursorX = 16*6;
                        break;
                    case 56:
                        cursorY += 4;

                        if (cursorY > 16*5)
                            cursorY = 16*5;
                        break;
                }

                // For 400 ms after a pick the picked cell is shaded and the reveal is halted.
                if (selectUntil > System.currentTimeMillis())
                {
                    g.setColor(0xaa8888);
                    if (flashFrames < 0)
                    {
                        blinkUntil = 0;

                        // Render over currently selected tile
                        g.fillRect(36+4+(pickCol * 16), 107+(pickRow*16), 16, 16);
                    }
                }

                // Show cursor if the sequence has finished playing and user hasn't won the game
                if ((flashFrames < 0) && shownCount == sequence.length)
                    g.drawImage(cursorImage, 36+cursorX, 103+cursorY, Graphics.TOP|Graphics.LEFT);

                // A wrong pick restarts the game
                if (sequenceIndex > 0)
                {
                    // Each frame compares the latest pick with the sequence entry at that
                    // position, taking the column from value / 6 and the row from value % 6.
                    if ( (sequence[sequenceIndex - 1]/6 != pickCol) || (sequence[sequenceIndex - 1]%6 != pickRow))
                    {
                        sequenceIndex = 0;
                        shownCount = 0;
                        stage = 0;

                        // Reset board
                        state = 0;
                        MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);
                    }
                }

                // Check if correct sequence has been completed
                if (sequenceIndex == sequence.length)
                {
                    sequenceIndex = 0;
                    stage ++;
                }

                // Success
                if (stage == 3)
                {
                    // Three correct repeats win. flashFrames goes from -1 to 0 to start the flash,
                    // and awaitingGuess is cleared so the reward is paid when the flash ends.
                    flashFrames ++;
                    shownCount = 0;
                    stage = 0;
                    successUntil = System.currentTimeMillis() + 5000;
                    awaitingGuess = false;
                }
            }
            else if (state == 1)
            {
                // Walk through the room
                int nextX = MissionCanvas.player.x + (6 * (MissionCanvas.player.isFlipped() ? -1 : 1));
                // Room 30 is left by walking right past x 146 and other board rooms by walking
                // left past x 0. Returning early skips drawing the player that frame.
                if (levelIndex == 30)
                {
                    if (nextX > 146)
                    {
                        IM.app.moveLift(0, 0, 0);
                        return;
                    }  
                    else if (nextX >= 0)
                    {
                        MissionCanvas.player.x = nextX;
                    }
                }
                else
                {
                    if (nextX < 0)
                    {
                        IM.app.moveLift(-1, 0, 0);
                        return;
                    } 
                    else if (nextX < 146)
                    {
                        MissionCanvas.player.x = nextX;
                    }
                }

                MissionCanvas.player.next();
            }

            if (state == 14)
                freeze = true;

            if (!freeze)
                MissionCanvas.player.paint(g, offset[0], offset[1]);
            // The found-item icon shows for effectTicks frames: a 16 by 16 image from itemImage at
            // x effectFrame, just above the player's head.
            if (effectTicks > 0)
            {
                effectTicks --;
                Sprite.drawClipped(g, MissionCanvas.itemImage, false, effectFrame, 0, 16, 16, offset[0]+MissionCanvas.player.x + 5, offset[1] + MissionCanvas.player.y - 16);
            }

            return;
        }

        // Handle the time out state
        if (state == 12)
        {
            // Before gameOverAt the room is still drawn, with the countdown window added after the
            // try block. After gameOverAt, this blink screen replaces the room.
            if (gameOverAt < System.currentTimeMillis())
            {
                g.setColor(0x0);
                g.fillRect(0, 0, 176, 208);

                // Draw the blink animation at fixed spots
                effectSprite.setPosition(0, 0);
                // effectSprite steps one frame between each of the 12 spots, so the spots blink out
                // of step with each other.
                effectSprite.next();
                effectSprite.paint(g, 1, 1);
                effectSprite.next();
                effectSprite.paint(g, 65, 17);
                effectSprite.next();
                effectSprite.paint(g, 137, 19);
                effectSprite.next();
                effectSprite.paint(g, 24, 40);
                effectSprite.next();
                effectSprite.paint(g, 100, 57);
                effectSprite.next();
                effectSprite.paint(g, 33, 76);
                effectSprite.next();
                effectSprite.paint(g, 121, 90);
                effectSprite.next();
                effectSprite.paint(g, 9, 128);
                effectSprite.next();
                effectSprite.paint(g, 55, 131);
                effectSprite.next();
                effectSprite.paint(g, 121, 148);
                effectSprite.next();
                effectSprite.paint(g, 25, 177);
                effectSprite.next();
                effectSprite.paint(g, 88, 175);
                effectSprite.next();

                // The message and score appear 3 s after gameOverAt. After the same delay,
                // keyPressed accepts a key to restart.
                if (System.currentTimeMillis() - gameOverAt > 3000)
                {
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0x00ff0000);
                    g.setFont(bigFont);
                    g.drawString(IM.app.texts[28], 88, 104, Graphics.BOTTOM|Graphics.HCENTER);
                    g.setFont(smallFont);
                    g.drawString(IM.app.texts[27]+score, 88, 64, Graphics.BOTTOM|Graphics.HCENTER);
                }

                return;
            }
        }
        else if (overlay == null)
            return;
        // An exception in here ends drawing for this frame, but the time-out and ending checks
        // after the block still run.
        try
        {
            // Game logic advances once per painted frame, before the frame is drawn.
            updateState();

            // The overlay scrolls with the background.
            overlayOffset[0] = offset[0];
            overlayOffset[1] = offset[1];

            g.setColor(0x0);

            // In a normal room, state 11 is the item menu, drawn over a black screen with the room
            // number counted from 1.
            if (state == 11)
            {
                g.fillRect(0, 0, 176, 208);
          
                // Render the item menu
                g.setColor(0xffffff);
                g.setFont(smallFont);
                g.drawString(IM.app.texts[29]+(1+levelIndex), 88, 20, Graphics.TOP | Graphics.HCENTER);

                // For 1 s after a purchase the result is shown instead of the options; hintActive
                // picks the text for a successful or failed buy.
                if (menuUntil > System.currentTimeMillis())
                {
                    g.setFont(bigFont);
                    g.drawString(IM.app.texts[30], 88, 60,  Graphics.TOP | Graphics.HCENTER);
                    if (hintActive)
                        g.drawString(IM.app.texts[31], 88, 80, Graphics.TOP | Graphics.HCENTER);
                    else
                        g.drawString(IM.app.texts[32], 88, 80, Graphics.TOP | Graphics.HCENTER);
                }
                else
                {
                    g.setFont(smallFont);
                    g.drawString(IM.app.texts[33], 88, 50, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(IM.app.texts[34], 88, 70, Graphics.TOP | Graphics.HCENTER);
                    g.drawString(IM.app.texts[35], 88, 90, Graphics.TOP | Graphics.HCENTER);

                    // A red pointer sits left of the chosen option, centred at y 57 + option * 20,
                    // in line with the option rows at 50, 70 and 90.
                    DirectUtils.getDirectGraphics(g).drawTriangle(10, 55 + (selectedOption * 20) - 5+2, 16, 55+(selectedOption * 20)+2, 10, 55 + (selectedOption*20) + 5+2, 0xffff0000);
                }

                return;
            }

            // Clear the bottom line
            g.fillRect(0, 198, 176, 10);

            // Draw tileset background
            Sprite.drawTiles(g, tileset, frameData, offset);

            // Draw tileset overlay
            Sprite.drawTiles(g, overlay, collisionGrid, overlayOffset);

            // Restore graphics clipping boundaries
            g.setClip(0, 0, 176, 208);

            // Draw all pickups on board
            pickedUp = false;
            // Room 6 shows the door at map position (133, 165): the frame at x 54 in doorImage
            // once phase is 13, else the frame at x 0.
            if (levelIndex == 6)
            {
                if (phase == 13)
                    Sprite.drawClipped(g, doorImage, false, 54, 0, 54, 35, 133 + offset[0], 165 + offset[1]);
                else
                    Sprite.drawClipped(g, doorImage, false, 0, 0, 54, 35, 133 + offset[0], 165 + offset[1]);
            }
            else
            {
                for(byte a = 0; a < pickups.length; a ++)
                {
                    // searchLeft above 0 means the pickup is still in the room.
                    if (MissionCanvas.searchLeft[levelIndex][a] > 0)
                    {
                        if (pickups[a][0] > 0)
                            pickedUp = true;

                        // frameRects for each type gives the source x, width and height in
                        // spriteSheet.
                        Sprite.drawClipped(g, spriteSheet, false, MissionCanvas.frameRects[pickups[a][0]][0], 0, MissionCanvas.frameRects[pickups[a][0]][1], MissionCanvas.frameRects[pickups[a][0]][2], pickups[a][2] + offset[0], pickups[a][1] + offset[1]);
    
                        // Restore graphics clipping boundaries
                        g.setClip(0, 0, 176, 208);

                        if (state == 3)
                        {
                            if (pickupIndex == a)
                            {
                                // Show the progress bar for the current pickup
                                g.setColor(0x308f8f);

                                // The bar width is the remaining searchLeft, which shrinks by 3 each
                                // frame.
                                g.fillRect(pickups[a][2] + offset[0], MissionCanvas.player.y + offset[1] - 4 - 2, MissionCanvas.searchLeft[levelIndex][a], 4);
                            }
                        }
                    }
                }
            }

            // Draw all actors
            int length = actorDefs.length;
            // actorHits for an actor is its hit count while above 0. From 0 down to -5 it counts
            // the removal blink, and below -5 the actor is gone. buildSprites leaves actors[c]
            // null in that last case, so the -5 test below has to run before any use of actors[c].
            for(byte c = 0; c < length; c++)
            {
                // Ignore actors that are removed
                if (MissionCanvas.actorHits[levelIndex][c] < -5)
                    continue;

                // Actor logic, removal blinks and attacks run only while the player is not dying,
                // not waiting to respawn, not at the end message and not timed out. Otherwise
                // actors are drawn where they stand.
                if ((state != 7) && (state != 9) && (screenPhase != 2) && (state != 12))
                {
                    if (MissionCanvas.actorHits[levelIndex][c] <= 0)
                    {
                        // Play the blink animation where the actor was removed
                        effectSprite.setPosition(actors[c].x - 2, actors[c].y);

                        // The value drops by one each frame, so an actor that reaches 0 shows six
                        // blink frames (0 to -5), one pass of the six-frame effectSprite. After that
                        // it is skipped for good.
                        MissionCanvas.actorHits[levelIndex][c] --;
                        effectSprite.next();
                        // When the six-frame effect wraps back to frame 0, it is parked off
                        // screen.
                        if (0 == effectSprite.index)
                            effectSprite.x = -100;

                        continue;
                    }
                    else
                    {
                        // Unless frozen, positions come from actorState. A vertical type 7 is
                        // placed at x = [4] * 8 and any other type 7 at y = [4] * 10 - 10. Types 0
                        // to 5 stand with their feet on row [1]. Type 6 keeps the position
                        // moveActor gave it.
                        if (freezeUntil <= System.currentTimeMillis())
                        {
                            if (actorDefs[c][0] == 7)
                            {
                                if (actorDefs[c][1] == 2)
                                    actors[c].setPosition(actorDefs[c][4] * 8, actorState[c][0]);
                                else
                                    actors[c].setPosition(actorState[c][0], (actorDefs[c][4] * 10) - 10);
                            }
                            else if (actorDefs[c][0] != 6)
                                actors[c].setPosition(actorState[c][0], (actorDefs[c][1] * 10) - actors[c].clipHeight);
                        }
                    }
                }

                // Hit blink: actorState[c][2] is set to 3 on a hit and counts down, so the actor
                // is hidden at 3 and 1 and drawn at 2 and 0.
                if ((actorState[c][2] == 0) || (actorState[c][2] == 2))
                    actors[c].paint(g, offset[0], offset[1]);

                if ((state != 7) && (state != 9) && (screenPhase != 2) && (state != 12))
                {
                    if (actorState[c][2] > 0)
                        actorState[c][2] --;

                    // Type 1 does not move. It starts an attack when its animation reaches frame 1
                    // or 7.
                    if (actorDefs[c][0] == 1)
                    {
                        // Start the attack on frame 1 or 7 of the animation
                        if ((actorTimers[c] < 0) && ((actors[c].index==1) || (actors[c].index == 7)))
                            actorTimers[c] = 10;
                        else if (actorTimers[c] < 0)
                        {
                            if ((actorDefs[c][0] == 2) || (actorDefs[c][0] == 4))
                            {
                                if (freezeUntil <= System.currentTimeMillis())
                                    actors[c].next();
                            }
                            else
                            {
                                if (freezeUntil <= System.currentTimeMillis())
                                    actors[c].reset();
                            }
                        }
                    }
                    else if (actorDefs[c][0] == 5) 
                    {
                        // Type 5 acts only once its timer has run down to -10. After an attack
                        // ends at -1 it waits 9 frames, counted down in the branch below, and the
                        // same wait applies from its starting value.
                        if (actorTimers[c] <= -10)
                        {
                            // Attack when the player is close behind
                            if ((freezeUntil <= System.currentTimeMillis()) && MissionCanvas.player.intersects(actors[c].x - 36, actors[c].y, 36, actors[c].clipHeight))
                            {
                                actors[c].setIndex((byte)3);
                                actorTimers[c] = 10;
                            }

                            if (freezeUntil <= System.currentTimeMillis())
                            {
                                // Attack when the player is close in front, else keep moving
                                if (MissionCanvas.player.intersects(actors[c].x + actors[c].clipWidth, actors[c].y, 36, actors[c].clipHeight))
                                {
                                    actors[c].setIndex((byte)3);
                                    actorTimers[c] = 10;
                                }
                                else
                                    updateActor(c);
                            }

                            if (freezeUntil <= System.currentTimeMillis())
                                actors[c].next();
                        }
                        else if (actorTimers[c] <= 0)
                            actorTimers[c] --;
                    }
                    else if ((actorDefs[c][0] != 4) && (actorDefs[c][0] != 2))
                    {
                        // Types 0, 3, 6 and 7 animate on every unfrozen frame, and types above 1
                        // also move.
                        if (actorDefs[c][0] > 1)
                            updateActor(c);

                        if (freezeUntil <= System.currentTimeMillis())
                            actors[c].next();
                    }
                    else if (actorTimers[c] < 0)
                    {
                        // Run the behaviour step of the animation sequence
                        if (animState[c][0] == 1)
                            updateActor(c);
                        else if ((animState[c][0] == 2) || (animState[c][0] == 5))
                            actors[c].setFlipped(!actors[c].isFlipped());

                        // Step 4 is the attack step. Type 4 always attacks; type 2 attacks only if
                        // the player is within 56 pixels in the direction it faces. The actor does
                        // not animate during this step.
                        if (animState[c][0] == 4)
                        {
                            if (actorDefs[c][0] == 4)
                            {
                                actors[c].setIndex((byte)3);
                                actorTimers[c] = 10;
                            }
                            else
                            {
                                if (actors[c].isFlipped())
                                {
                                    if ((freezeUntil <= System.currentTimeMillis()) && MissionCanvas.player.intersects(actors[c].x - 56, actors[c].y, 56, actors[c].clipHeight))
                                    {
                                        actors[c].setIndex((byte)3);
                                        actorTimers[c] = 10;
                                    }
                                }
                                else
                                {
                                    if ((freezeUntil <= System.currentTimeMillis()) && MissionCanvas.player.intersects(actors[c].x + actors[c].clipWidth, actors[c].y, 56, actors[c].clipHeight))
                                    {
                                        actors[c].setIndex((byte)3);
                                        actorTimers[c] = 10;
                                    }
                                }
                            }
                        }
                        else
                            if (freezeUntil <= System.currentTimeMillis())
                                actors[c].next();

                        // Each step lasts its frameDurations count, then the next step begins,
                        // with step 6 wrapping to 1. For type 2 that means walk 10 frames, turn,
                        // animate 5, look for the player 5, turn, and animate 4.
                        animState[c][1] --;
                        if (animState[c][1] <= 0)
                        {
                            animState[c][0] ++;
                            if (animState[c][0] > 6)
                                animState[c][0] = 1;

                            animState[c][1] = frameDurations[actorDefs[c][0]][animState[c][0]];
                        }
                    }
    
                    // freeze is reused to record whether this actor's strike hit the player.
                    freeze = false;
                    if (actorTimers[c] >= 0)
                    {
                        // When the timer reaches 0 the attack ends: types 2 and 4 step their
                        // animation on, and the others go back to their first frame.
                        if (actorTimers[c] == 0)
                        {
                            if ((actorDefs[c][0] == 2) || (actorDefs[c][0] == 4))
                            {
                                if (freezeUntil <= System.currentTimeMillis())
                                    actors[c].next();
                            }
                            else
                            {
                                if (freezeUntil <= System.currentTimeMillis())
                                    actors[c].reset();
                            }
                        }
                        else
                        {
                            // The strike of type 1 is drawn 8 pixels lower and 10 pixels high
                            // instead of 12.
                            int offsetter = 0;
                            if (actorDefs[c][0] == 1)
                                offsetter = 8;
    
                            // The strike is clipped to 24 pixels beside the actor on the side it
                            // faces. effectSheet is anchored BOTTOM|RIGHT (40) when flipped and
                            // BOTTOM|LEFT (36) otherwise. It is shifted up 12 pixels on odd timer
                            // values, so two strips alternate.
                            if (actors[c].isFlipped())
                            {
                                g.setClip(actorState[c][0] + offset[0]-24 + 1, 3 + actorDefs[c][1] * 10 + offset[1] - actors[c].clipHeight + offsetter, 24, offsetter == 0 ? 12 : 10);

                                if (freezeUntil <= System.currentTimeMillis())
                                    g.drawImage(effectSheet, actorState[c][0] + offset[0], actorDefs[c][1] * 10 + offset[1] - ((actorTimers[c] % 2) * 12) + offsetter, 40);

                                // Check whether the attack hits the player
                                freeze = MissionCanvas.player.intersects(actorState[c][0]-24 + 1, actorDefs[c][1] * 10 - actors[c].clipHeight, 24, 12);
                            }
                            else
                            {
                                g.setClip(actorState[c][0] + offset[0] + actors[c].clipWidth, 3 + actorDefs[c][1] * 10 + offset[1] - actors[c].clipHeight + offsetter, 24, offsetter == 0 ? 12 : 10);

                                if (freezeUntil <= System.currentTimeMillis())
                                    g.drawImage(effectSheet, actorState[c][0] + offset[0] + actors[c].clipWidth, actorDefs[c][1] * 10 + offset[1] - ((actorTimers[c] % 2) * 12) + offsetter, 36);

                                // Check whether the attack hits the player
                                freeze = MissionCanvas.player.intersects(actorState[c][0] + actors[c].clipWidth, actorDefs[c][1] * 10 - actors[c].clipHeight, 24, 12);
                            }
                        }
            
                        // A timer of 10 thus gives 10 strike frames before the end frame at 0.
                        actorTimers[c] --;
                    }

                    // The player dies when hit by an attack or when touching the actor
                    if (freezeUntil <= System.currentTimeMillis())
                    {
                        // Touching an actor or being struck kills the player, except while a slot
                        // is moving, the player is already dying or waiting to respawn, or the
                        // player is leaving. The touch box is 5 pixels wide at x + 10 and covers
                        // the actor's lower half.
                        if ((state != 10) && (state != 7) && (state != 9) && (state != 14))
                        {
                            if (freeze || MissionCanvas.player.intersects(actors[c].x + 10, actors[c].y + (actors[c].clipHeight / 2), 5, actors[c].clipHeight / 2))
                            {
                                // Initiate the dying animation
                                dropStep = 0;
                                dropTimer = -10;
                                state = 7;
                                MissionCanvas.player.setFrame(MissionCanvas.animationSets[7]);

                                // Reset y to be on a solid surface
                                if (MissionCanvas.player.y <= 18)
                                    MissionCanvas.player.y = 18;
                                else if (MissionCanvas.player.y <= 68)
                                    MissionCanvas.player.y = 68;
                                else if (MissionCanvas.player.y <= 118)
                                    MissionCanvas.player.y = 118;
                                else if (MissionCanvas.player.y <= 168)
                                    MissionCanvas.player.y = 168;
                            }
                        }
                    }
                }
            }

            // Move the shot effect until it reaches its end point
            effectSprite.paint(g, offset[0], offset[1]);
            // The effect moves 50 pixels per frame until it passes shotLimit. With both x and
            // the limit at -100, every later move passes the limit again, so the effect stays
            // parked off screen.
            if (MissionCanvas.player.isFlipped())
            {
                // Facing left, the effect moves left 50 pixels per frame until it is at or past
                // shotLimit.
                effectSprite.x -= 50;
                if (shotLimit >= effectSprite.x)
                {
                    effectSprite.x = -100;
                    shotLimit = -100;
                }
            }
            else
            {
                effectSprite.x += 50;
                if (shotLimit <= effectSprite.x)
                {
                    effectSprite.x = -100;
                    shotLimit = -100;
                }
            }

            freeze = false;
            if (state == 14)
                freeze = true;

            // Draw the player
            if (!freeze)
                MissionCanvas.player.paint(g, offset[0], offset[1]);

            // Restore graphics clipping boundaries
            g.setClip(0, 0, 176, 208);

            // Render every part of each slot
            for(byte c = 0; c < slotPositions.length; c ++)
            {
                // Slots are drawn after the player, so they cover the player's sprite where they
                // overlap.
                for(byte d = 0 ; d < slotData[c][0]; d ++)
                {
                    g.setClip(0, 0, 176, 208);
                    g.drawImage(slotImage, slotPositions[c][0] + offset[0], (slotPositions[c][1] + (d * 10 * 5)) + offset[1], Graphics.TOP|Graphics.LEFT);
                }
            }

            // Draw the ammo icon
            Sprite.drawClipped(g, MissionCanvas.itemImage, false, 0, 0, 16, 16, 0, 0);

            g.setClip(0, 0, 176, 208);
            g.setColor(0xffffff);
            g.setFont(bigFont);
            // Ammo of zero or less shows as 0.
            if (stock > 0)
                g.drawString(scoreText, 19, 0, Graphics.TOP|Graphics.LEFT);
            else
                g.drawString("0", 19, 0, Graphics.TOP|Graphics.LEFT);

            if (effectTicks > 0)
            {
                effectTicks --;
                Sprite.drawClipped(g, MissionCanvas.itemImage, false, effectFrame, 0, 16, 16, offset[0]+MissionCanvas.player.x + 5, offset[1] + MissionCanvas.player.y - 16);
            }
        }
        catch(Exception e)
        {
        }

        // Render the countdown window when the time is over
        if (state == 12)
        {
            g.setColor(0xffffff);
            g.fillRect(30-3, 79, 120, 40);
            g.setColor(0x00ff0000);
            // Whole seconds left, rounded up by the 1 +: 9000 ms gives 10 and 500 ms gives 1.
            int secs = (int) (1 + ((gameOverAt - System.currentTimeMillis())/1000));

            g.setFont(bigFont);
            g.drawString(IM.app.texts[36], 88, 94, Graphics.BASELINE|Graphics.HCENTER);
            g.drawString(""+secs, 88, 111, Graphics.BASELINE|Graphics.HCENTER);

            // Shake the view
            offset[0] += dirX * 3;
            offset[1] += dirY * 3;

            // The shake directions cycle through (-1,-1), (1,1), (1,-1) and (-1,1). offset moves 3
            // pixels on each axis per frame and returns to its start every 4 frames.
            if (dirX == -1)
            {
                if (dirY == -1)
                {
                    dirY = 1;
                    dirX = 1;
                }
                else
                    dirY = -1;
            }
            else
            {
                if (dirY == -1)
                {
                    dirX = -1;
                    dirY = 1;
                }
                else
                    dirY = -1;
            }
        }
        // Render the achievement and the rocket images if all cards collected
        else if ((phase == 13) || collectedAll())
        {
            // The first frame with all cards found sets phase 13 and starts the 3 s message. After
            // that, only screenPhase advances the ending; keyPressed sets it at the door in room
            // 6.
            if ((bonusUntil <= 0) && (phase != 13))
            {
                phase = 13;

                bonusUntil = System.currentTimeMillis() + 3000;
            }
            else if (bonusUntil > System.currentTimeMillis())
            {
                g.setColor(0x00ffffff);
                g.setFont(bigFont);
                g.drawString(IM.app.texts[37], 88, 94, Graphics.BOTTOM|Graphics.HCENTER);
                g.drawString(IM.app.texts[38], 88, 104, Graphics.BASELINE|Graphics.HCENTER);
                g.drawString(IM.app.texts[39], 88, 114, Graphics.TOP|Graphics.HCENTER);
            }
            else
            {
                if (screenPhase == 2)
                {
                    g.setColor(0x00ff0000);
                    g.setFont(bigFont);
                    g.drawString(IM.app.texts[40], 88, 94, Graphics.BOTTOM|Graphics.HCENTER);
                    g.drawString(IM.app.texts[41], 88, 114, Graphics.BOTTOM|Graphics.HCENTER);

                    // After the 3 s message, the next phase frees the room images.
                    if (deadline < System.currentTimeMillis())
                    {
                        screenPhase = 3;
                        deadline  = System.currentTimeMillis() + 3000;
                    }
                }
                // Free the level images and load the rocket
                else if (screenPhase == 3)
                {
                    // effectSprite is dropped here, and initLevel rebuilds it if another room is
                    // loaded. overlay then receives the rocket image for the 5 s rocket screen.
                    tileset = null;
                    overlay = null;
                    effectSprite = null;
                    overlay = null;
                    overlay = IM.loadImage(overlay, "/rocket.png");
                    screenPhase = 4;
                    deadline = System.currentTimeMillis() + 5000;
                }
            }
        }
    }

    /**
     * Clears the held key and ends walking or collecting; releases in busy states are ignored.
     */
    public void keyReleased(int key)
    {
        lastKey = 0;

        if (levelIndex >= 30)
        {
            if (state == 11)
                return;
        }

        // Releases are ignored while jumping, moving a slot, falling, dying, waiting to respawn,
        // in the menu or timed out.
        if (state == 11 || state == 2 || state == 8 || state == 7 || state == 9 || state == 10 || state == 12)
            return;

        // Remap the keypad for the Nokia 3650 layout
        if (nokiaKeys)
        {
            // This table must match the one in keyPressed. Keys 0, 1, 4 and 7 are disabled (-666),
            // while 2, 3, 6, 8 and 9 act as 1, 7, 0, 9 and 3.
            switch (key)
            {
                case 48:
                case 49:
                case 52:
                case 55:
                    key = -666;
                    break;
                case 50:
                    key = 49;
                    break;
                case 51:
                    key = 55;
                    break;
                case 54:
                    key = 48;
                    break;
                case 56:
                    key = 57;
                    break;
                case 57:
                    key = 51;
                    break;
            }
        }
        // Map the arrow keys to 6, 4, 8 and 2
        switch (key)
        {
            case -4:
                key = 54;
                break;
            case -3:
                key = 52;
                break;
            case -2:
                key = 56;
                break;
            case -1:
                key = 50;
                break;
        }

        // Stop walking when a direction key is released
        if ((key == 52) || (key == 54) || (state == 3))
        {
            // Releasing any key while collecting also stops collecting. The part of searchLeft
            // already used up is kept.
            state = 0;
            MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);
        }
    }

    /**
     * Maps the key and records it as held, then acts by state: restart after the end, the door in
     * room 6, the memory board, key -7, the item menu, and finally walking, aiming, shooting,
     * collecting, slot moves and jumping.
     */
    public void keyPressed(int key)
    {
        // Remap the keypad for the Nokia 3650 layout
        if (nokiaKeys)
        {
            switch (key)
            {
                case 48:
                case 49:
                case 52:
                case 55:
                    key = -666;
                    break;
                case 50:
                    key = 49;
                    break;
                case 51:
                    key = 55;
                    break;
                case 54:
                    key = 48;
                    break;
                case 56:
                    key = 57;
                    break;
                case 57:
                    key = 51;
                    break;
            }
        }
        // Map the arrow keys to 6, 4, 8 and 2
        switch (key)
        {
            case -4:
                key = 54;
                break;
            case -3:
                key = 52;
                break;
            case -2:
                key = 56;
                break;
            case -1:
                key = 50;
                break;
        }

        // Held keys drive the board cursor and the map look in updateState until keyReleased
        // clears this.
        lastKey = key;

        // On the final screen, or 3 s into the time-out screen, any key saves the high score and
        // starts over.
        if ((screenPhase == 5) || (state == 12) && (System.currentTimeMillis() - gameOverAt > 3000))
        {
               IM.app.saveHighScore();

               IM.app.resetGame();
               LevelCanvas.phase = 0;
               return;
        }

        if ((state == 2) || (state == 12))
            return;

        // In room 6, after all cards are found, key 2 starts the ending only within the door's
        // span (x 134 to 186); elsewhere the key does nothing.
        if ((levelIndex == 6) && (phase == 13) && (key == 50))
        {
            // Check that player is central to the door
            if (key == 50 && (MissionCanvas.player.x > 133) && (MissionCanvas.player.x < 187))
            {
                screenPhase = 2;
                // The bonus is the seconds left of the six hour limit: finishing after 2 hours
                // (7200 s) adds 14400.
                score += (21600 - (System.currentTimeMillis() - MissionCanvas.startTime)/1000);
                deadline = System.currentTimeMillis() + 3000;
            }

            return;
        }

        if (levelIndex >= 30)
        {
            if (state == 11)
            {
                // Key -7 leaves the board.
                if (key == -7)
                {
                    state = 0;
                    MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);
                    return;
                } 
                // Pick the cell under the cursor
                else if (key == 53)
                {
                    // The picked cell is the cursor position in 16 pixel cells: (40, 50) picks
                    // column 2, row 3.
                    pickCol = cursorX / 16;
                    pickRow = cursorY / 16;
                    sequenceIndex ++;
                    selectUntil = System.currentTimeMillis() + 400;
                    return;
                }
            }
            // Start a new sequence
            else if (key == 50)
            {
                if (!awaitingGuess)
                    return;

                // A new sequence, seeded from the clock, has one cell in each of columns 0, 1 and
                // 2, each in row 0 to 4. The % 5 results are made non-negative, and 6 and 12 are
                // added to encode the column.
                blinkUntil = System.currentTimeMillis() + 700;
                Random rand = new Random(System.currentTimeMillis());
                sequence = new int[3];
                sequence[0] = (rand.nextInt() % 5);
                sequence[1] = (rand.nextInt() % 5);
                sequence[2] = (rand.nextInt() % 5);

                if (sequence[0] < 0)
                    sequence[0] *= -1;
                if (sequence[1] < 0)
                    sequence[1] *= -1;
                if (sequence[2] < 0)
                    sequence[2] *= -1;

                sequence[1] += 6;
                sequence[2] += 12;

                sequenceIndex = 0;
                stage = 0;
                flashFrames = -1;
                // The first cell shows at once, and the rest follow every 700 ms.
                shownCount = 1;

                state = 11;
                MissionCanvas.player.setFrame(MissionCanvas.animationSets[3]);
            }
        }

        // Outside the menu, key -7 hands over to IM.app.setState(7) after a garbage collection.
        if (key == -7 && (state != 11))
        {
            System.gc();

            IM.app.setState((byte) 7);
            return;
        }

        if (state == 12)
            return;

        // Keys are ignored while a slot moves, while falling and while waiting to respawn.
        if ((state == 10) || (state == 8) || (state == 9))
            return;

        // Handle the item menu selection
        if (state == 11)
        {
            // Keys 2 and 8 move the menu choice within 0 to 2.
            if (key == 50)
            {
                selectedOption --;
                if (selectedOption < 0)
                    selectedOption = 0;
            }
            else if (key == 56)
            {
                selectedOption ++;
                if (selectedOption > 2)
                    selectedOption = 2;
            }
            else if ((key == 53) || (key == -6))
            {
                menuUntil = 0;

                // Option 2 closes the menu. A freeze bought earlier (freezeUntil -100) starts now
                // and lasts 10 s.
                if (selectedOption == 2)
                {
                    // Start the freeze for 10 seconds if it was bought
                    if (freezeUntil == -100)
                        freezeUntil = System.currentTimeMillis() + 10 * 1000;

                    state = 0;
                    MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);
                }
                else if (selectedOption == 0)
                {
                    // Option 0 spends a bulb to put every slot back on its starting stop.
                    if (bulbs > 0)
                    {
                        bulbs --;
                        resetSlots();
                        hintActive = true;
                    }
                    else
                        hintActive = false;

                    menuUntil = System.currentTimeMillis() + 1000;
                }
                // Handle freeze
                else
                {
                    // Option 1 spends a bonus unit to mark a freeze as bought. The freeze starts
                    // only when the menu is closed through option 2.
                    if (bonusCount > 0)
                    {
                        bonusCount --;
                        freezeUntil = -100;
                        hintActive = true;
                    }
                    else
                        hintActive = false;

                    menuUntil = System.currentTimeMillis() + 1000;
                }
            }

            return;
        }

        switch (key)
        {
            // Aim, or shoot when already aiming
            case 48:
                // Key 0 first raises the weapon (state 4, which updateState turns into 5), then
                // shoots from state 5 while ammo lasts.
                if (levelIndex < 30)
                {
                    if (state == 0)
                    {
                        state = 4;
                        MissionCanvas.player.setFrame(MissionCanvas.animationSets[4]);
                        break;
                    }
                    // The shot uses its ammo at once and refreshes the text. updateState resolves
                    // the hit on the first animation frame.
                    if ((state == 5) && (stock > 0))
                    {
                        state = 6;
                        MissionCanvas.player.setFrame(MissionCanvas.animationSets[6]);
                        stock --;
                        scoreText = stock + "";

                        IM.app.playGunshot();
                    }
                }
                break;
            case 50:
                // Key 2 at a type 0 pickup opens the item menu. At any other pickup it starts
                // collecting from idle or aimed.
                pickupIndex = findPickup();
                if ((pickupIndex >= 0) && (pickups[pickupIndex][0] == 0))
                {
                    // Opening the menu selects option 0 and clears freezeUntil. This ends a
                    // running freeze and any bought freeze not yet started.
                    selectedOption = 0;

                    // Show the item menu
                    freezeUntil = 0;
                    state = 11;
                    MissionCanvas.player.setFrame(MissionCanvas.animationSets[3]);
                    break;
                }
                else if (pickupIndex >= 0)
                {
                    if ((state == 0) || (state == 5))
                    {
                        state = 3;
                        MissionCanvas.player.setFrame(MissionCanvas.animationSets[3]);
                        break;
                    }
                }
                // Otherwise move a slot like key 8 does
            case 56:
                if (levelIndex < 30)
                {
                    // findSlot uses the cell that updateState last left in cellRow and cellCol.
                    selectedSlot = findSlot();
                    if ((selectedSlot >= 0) && ((state == 0) || (state == 5)))
                    {
                        // max is the highest stop and min the lowest stop the top part may take
                        // while all parts stay on stops; stops {5, 10, 15} with 2 parts give max 5
                        // and min 10. val is the top part's current row.
                        byte max = slotData[selectedSlot][3];
                        byte min = (byte) (slotData[selectedSlot][slotData[selectedSlot].length - 1] - ((slotData[selectedSlot][0] - 1) * 5));
                        byte val = (byte) (slotPositions[selectedSlot][1]/10);
    
                        // Moving up picks the nearest stop above, scanning from the lowest entry:
                        // at y 100 it skips 150 and 100 and takes 50.
                        if ((50 == key) && (val > max))
                        {
                            // Find the next stop above the slot
                            for(int b = slotData[selectedSlot].length - 1; b >= 3; b --)
                            {
                                if (slotData[selectedSlot][b] * 10 < slotPositions[selectedSlot][1])
                                {
                                    targetY = slotData[selectedSlot][b] * 10;
                                    break;
                                }
                            }
                            moveDown = false;
    
                            // The stop index follows the move so it can be saved to slotStops when
                            // the player leaves.
                            slotData[selectedSlot][2]--;
    
                            // State 10 lets updateState move the slot and the player 5 pixels per
                            // frame.
                            state = 10;
                            MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);
                            break;
                        }
                        else if ((56 == key) && (val < min))
                        {
                            // Find the next stop below the slot
                            for(int b = 3; b < slotData[selectedSlot].length; b ++)
                            {
                                if (slotData[selectedSlot][b] * 10 > slotPositions[selectedSlot][1])
                                {
                                    targetY = slotData[selectedSlot][b] * 10;
                                    break;
                                }
                            }
                            moveDown = true;
    
                            slotData[selectedSlot][2]++;
    
                            state = 10;
                            MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);
                        }
                    }
                }
                break;
            case 52:
            case 54:
                // Walking starts only from idle or aimed. Key 4 faces left by flipping the player.
                if ((state != 0) && (state != 5))
                    break;
                MissionCanvas.player.setFlipped(key == 52);
                state = 1;
                MissionCanvas.player.setFrame(MissionCanvas.animationSets[1]);
                break;
            // Jump
            case 53:
                // Jumping is not possible in board rooms.
                if ((levelIndex < 30) && ((state == 0) || (state == 5)))
                {
                    state = 2;
                    MissionCanvas.player.setFrame(MissionCanvas.animationSets[2]);
                }
                break;
            default:
                break;
        }
    }

    // Determine the pickup the player stands at, if any
    private byte findPickup()
    {
        int length = pickups.length;
        // This tests a 19 x 23 pixel area at the pickup's top-left. Only pickups whose searchLeft is
        // above 0 are still present.
        for(byte b = 0; b < length; b ++)
            if (MissionCanvas.searchLeft[levelIndex][b] > 0)
                if (MissionCanvas.player.intersects(pickups[b][2], pickups[b][1], 19, 23))
                    return b;

        return -1;
    }

    // Determine the slot the player stands on, if any
    private byte findSlot()
    {
        // A slot matches when one of its parts has its top exactly on the player's feet row and
        // its x lies between (cellCol - 1) * 8 and cellCol * 8. Player x 96 gives cellCol 13, so
        // slot x must be 96 to 104.
        int slotLength = slotPositions.length;
        for(byte b = 0; b < slotLength; b ++)
            for(byte a = 0 ; a < slotData[b][0]; a ++)
                if ((cellRow * 10 == slotPositions[b][1] + (a * 10 * 5)) && (cellCol * 8 >= slotPositions[b][0]) && ((cellCol-1) * 8 <= slotPositions[b][0]))
                    return b;

        return -1;
    }

    // Find out if the set is complete
    private boolean isSetComplete(int set)
    {
        // Set n covers values (n-1)*9+1 to n*9; for example, set 2 checks 10 to 18.
        for(int c = (set - 1) * 9 + 1; c <= set * 9; c ++)
        {
            boolean found = false;
            // The piece just found counts too: keyCount moves past it after this check.
            for (int key = 0; key <= MissionCanvas.keyCount; key ++)
            {
                if (c == MissionCanvas.keyBytes[key])
                {
                    found = true;
                    break;
                }
            }

            if (!found)
                return false;
        }

        return true;
    }

    /**
     * The grid cell under the player's feet, set by updateState. While the player moves sideways,
     * updateState shifts the values to the cell ahead on the row above, and findSlot reads
     * whatever was left.
     */
    private int 
        cellRow, 
        cellCol;
    /**
     * freezeUntil is the time until which actors stand still. The value -100 marks a bought freeze
     * not yet started, which still counts as unfrozen. menuUntil ends the purchase message.
     */
    private long freezeUntil = 0, 
                 menuUntil = 0;
    /**
     * Whether the last purchase went through; it chooses the menu message.
     */
    private boolean hintActive = false;

    /**
     * Advances the game one frame according to state. Many states return early, so the falling,
     * walking and view code at the end runs only for the others.
     */
    private void updateState()
    {
        // State 13 halts all updates.
        if (state == 13)
            return;

        // Check if the play time of six hours is used up
        if (MissionCanvas.startTime + (6 * 60 * 60 * 1000) + 10 < System.currentTimeMillis())
        {
            // The game ends six hours (plus 10 ms) after MissionCanvas.startTime. gameOverAt is
            // set only on entering state 12, which gives a 9 s countdown.
            if (state != 12)
                gameOverAt = System.currentTimeMillis() + 9000;

            state = 12;
            return;
        }

        if (state == 9)
        {
            // Respawn waits 12 frames after the death animation and 2 frames after falling off the
            // bottom.
            countdown --;
            if (countdown <= 0)
            {
                // Put the character back at the level entry
                MissionCanvas.player.setFlipped(!spawnLeft);
                // The player respawns facing into the room, on the side they entered from.
                if (spawnLeft)
                    MissionCanvas.player.setPosition(0, ((leftFloor + 1) * 5 * 10) - 32);
                else
                    MissionCanvas.player.setPosition(290, ((rightFloor + 1) * 5 * 10) - 32);

                // On respawn the slots go back to their saved stops and the actors are rebuilt.
                // actorHits keeps hit and removed actors as they were.
                loadSlots();

                buildSprites();

                state = 0;
                MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);

                Sprite.clampPosition(73 - MissionCanvas.player.x - offset[0], 88 - MissionCanvas.player.y - offset[1], frameData, offset);
            }

            return;
        }
        else if (state == 3)
        {
            // Collecting takes searchLeft / 3 frames of holding the key. The reduced value is kept,
            // so releasing part way leaves only the rest for later.
            MissionCanvas.searchLeft[levelIndex][pickupIndex] -= 3;
            // keyBytes[keyCount] is what this search yields: 1 to 36 are cards with one icon per
            // set of nine, 37 is 12 ammo, 38 a bonus unit, 39 a bulb, and 0 nothing. keyCount
            // advances in every case.
            if (MissionCanvas.searchLeft[levelIndex][pickupIndex] <= 0)
            {
                if ((MissionCanvas.keyBytes[MissionCanvas.keyCount] != 0) && (MissionCanvas.keyBytes[MissionCanvas.keyCount] <= 9))
                    effectFrame = 45;
                else if (MissionCanvas.keyBytes[MissionCanvas.keyCount] <= 18)
                    effectFrame = 60;
                else if (MissionCanvas.keyBytes[MissionCanvas.keyCount] <= 27)
                    effectFrame = 75;
                else if (MissionCanvas.keyBytes[MissionCanvas.keyCount] <= 36)
                    effectFrame = 90;
                else if (MissionCanvas.keyBytes[MissionCanvas.keyCount] == 37)
                {
                    // 12 gun shots
                    stock += 12;
                    scoreText = stock + "";
                    effectFrame = 0;
                }
                else if (MissionCanvas.keyBytes[MissionCanvas.keyCount] == 38)
                {
                    bonusCount ++;
                    if (bonusCount > 9)
                        bonusCount = 9;
                    effectFrame = 15;
                }
                else if (MissionCanvas.keyBytes[MissionCanvas.keyCount] == 39)
                {
                    bulbs ++;
                    if (bulbs > 9)
                        bulbs = 9;
                    effectFrame = 30;
                }

                // Any non-zero find shows its icon for 7 frames and scores 100. The else-if chain
                // completes at most one set per find.
                if (MissionCanvas.keyBytes[MissionCanvas.keyCount] != 0)
                {
                    effectTicks = 7;
                    score += 100;

                    IM.app.playReveal();

                    // Give bonus score for a completed set
                    if ((!bonus1Given) && isSetComplete(1))
                    {
                        score += 500;
                        bonus1Given = true;
                    }
                    else if ((!bonus2Given) && isSetComplete(2))
                    {
                        score += 500;
                        bonus2Given = true;
                    }
                    else if ((!bonus3Given) && isSetComplete(3))
                    {
                        score += 500;
                        bonus3Given = true;
                    }
                    else if ((!bonus4Given) && isSetComplete(4))
                    {
                        score += 500;
                        bonus4Given = true;
                    }
                }
                MissionCanvas.keyCount ++;
                state = 0;
                MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);
            }
        }
        else if (state == 7)
        {
            // The death animation plays to its last frame before the respawn countdown starts.
            MissionCanvas.player.next();
            if (MissionCanvas.player.index >= MissionCanvas.animationSets[7][0].length - 1)
            {
                state = 9;
                countdown = 12;
            }
            return;
        }
        else if (state == 4)
        {
            // Aiming becomes aimed at the end of the raise animation.
            MissionCanvas.player.next();
            if (MissionCanvas.player.index >= MissionCanvas.animationSets[4][0].length - 1)
            {
                state = 5;
                MissionCanvas.player.setFrame(MissionCanvas.animationSets[5]);
            }

            return;
        }
        else if (state == 6)
        {
            // The shot is resolved only on the first frame of the shooting animation.
            if (MissionCanvas.player.index == 0)
            {
                // Find the horizontal extent of the shot
                if (MissionCanvas.player.isFlipped())
                {
                    // Facing left, shotLimit starts at column 0 and takes the nearest solid column
                    // on the row above the feet, scanning left from cellCol - 1.
                    shotLimit = 0;
                    // shotLimit becomes the nearest solid column to the left on the row above
                    // the feet, or 0 if there is none.
                    for(byte x = (byte) (cellCol - 1); x >= 0; x --)
                    {
                        if (collisionGrid[cellRow - 1][x] != 0)
                        {
                            shotLimit = x;
                            break;
                        }
                    }

                    // The shot effect starts 30 pixels ahead of the player.
                    effectSprite.setPosition(MissionCanvas.player.x - 30, MissionCanvas.player.y - 5);

                    // Find the closest actor in the same row, left of the player
                    targetActor = -1;
                    short closest = -1;
                    for(byte b = 0; b < actorDefs.length; b ++)
                    {
                        if (MissionCanvas.actorHits[levelIndex][b] > 0)
                        {
                            if (actorDefs[b][1] == cellRow)
                            {
                                // An actor's column is its path position / 8, so an actor at 100
                                // is in column 12.
                                byte val = (byte) (actorState[b][0]/8);
    
                                // Only actors between the character and shotLimit count. On this
                                // side a larger column is closer, so a target already found at or
                                // right of val is kept.
                                for(byte x = (byte) (cellCol - 1); x >= shotLimit; x --)
                                {
                                    if (val == x)
                                    {
                                        if ((closest >= 0) && (closest >= val))
                                            break;
    
                                        targetActor = b;
                                        closest = val;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Items in the line of fire take the shot
                    for(byte b = 0 ; b < actorDefs.length; b ++)
                    {
                        // An actor of type above 5 inside the shot's pixel span takes the hit
                        // instead of the actor found above.
                        if (actorDefs[b][0] > 5)
                            if (MissionCanvas.actorHits[levelIndex][b] > 0)
                                if (actors[b].intersects(shotLimit * 8, MissionCanvas.player.y, MissionCanvas.player.x - shotLimit * 8, MissionCanvas.player.clipHeight))
                                {
                                    targetActor = b;
                                    break;
                                }
                    }
                }
                else
                {
                    // Facing right, the limit defaults to column 39 and the scan starts two
                    // columns past cellCol.
                    shotLimit = 39;
                    for(byte x = (byte) (cellCol + 2); x < 40; x ++)
                    {
                        if (collisionGrid[cellRow - 1][x] != 0)
                        {
                            shotLimit = x;
                            break;
                        }
                    }

                    effectSprite.setPosition(MissionCanvas.player.x + 30, MissionCanvas.player.y - 5);

                    // Find the closest actor in the same row, right of the player
                    targetActor = -1;
                    short closest = -1;
                    for(byte b = 0; b < actorDefs.length; b ++)
                    {
                        if (MissionCanvas.actorHits[levelIndex][b] > 0)
                        {
                            if (actorDefs[b][1] == cellRow)
                            {
                                byte val = (byte) (actorState[b][0]/8);
    
                                for(byte x = (byte) (cellCol + 2); x < shotLimit; x ++)
                                    if (val == x)
                                    {
                                        // On this side the smaller column is closer, so a target
                                        // already found at or left of val is kept.
                                        if ((closest >= 0) && (closest <= val))
                                            break;
    
                                        targetActor = b;
                                        closest = val;
                                        break;
                                    }
                            }
                        }
                    }

                    // Items in the line of fire take the shot
                    for(byte b = 0 ; b < actorDefs.length; b ++)
                        if (actorDefs[b][0] > 5)
                            if (MissionCanvas.actorHits[levelIndex][b] > 0)
                                if (actors[b].intersects(MissionCanvas.player.x + 30, MissionCanvas.player.y, shotLimit * 8 - MissionCanvas.player.x - 30, MissionCanvas.player.clipHeight))
                                {
                                    targetActor = b;
                                    break;
                                }
                }

                // Restarts the effect's animation for the new shot.
                effectSprite.setIndex((byte) 0);
                // A hit costs the target one actorHits and starts its blink. The effect stops 4
                // pixels before the actor.
                if (targetActor >= 0)
                {
                    MissionCanvas.actorHits[levelIndex][targetActor] --;

                    // Let the hit actor blink
                    actorState[targetActor][2] = 3;

                    // shotLimit now holds the pixel x where the shot effect stops.
                    shotLimit = (actorState[targetActor][0] - 4);
                }
                else
                {
                    // Without a hit, the column becomes pixels: a wall at column 5 gives 36.
                    shotLimit *= 8;
                    shotLimit -= 4;
                }
            }

            // After the shooting animation the player is back to aimed.
            MissionCanvas.player.next();
            if (MissionCanvas.player.index >= MissionCanvas.animationSets[6][0].length - 1)
            {
                state = 5;
                MissionCanvas.player.setFrame(MissionCanvas.animationSets[5]);
            }

            return;
        }
        else if (state == 10)
        {
            // Move the slot and the player on it towards the target stop
            int step = moveDown ? 5 : -5;
            // moveDown true adds 5, which moves the slot down the screen. Stops are multiples of 50
            // pixels and slots move in steps of 5, so targetY is met exactly.
            slotPositions[selectedSlot][1] += step;
            MissionCanvas.player.y += step;

            // Reaching the target stop ends the move.
            if (slotPositions[selectedSlot][1] == targetY)
                state = 0;

            // The view follows the player as the slot carries them.
            Sprite.clampPosition(73 - MissionCanvas.player.x - offset[0], 88 - MissionCanvas.player.y - offset[1], frameData, offset);

            return;
        }

        // The feet cell is (y + 32) / 10 for the row and x / 8 + 1 for the column, so y 118 and x
        // 100 give row 15, column 13.
        cellRow = (MissionCanvas.player.y + 32)/10;
        cellCol = (MissionCanvas.player.x/8)+1;

        // Outside a jump, a fall starts or continues when nothing solid is under the feet and
        // there is no slot. The test reads cellCol, plus cellCol + 1 when below column 38.
        if (state != 2)
        {
            // Handle fall from edges
            int edge = collisionGrid[cellRow][cellCol];
            if (cellCol < 38)
                edge += collisionGrid[cellRow][cellCol + 1];

            if ((0 == edge) && (findSlot() < 0))
            {
                state = 8;
                byte[][] animSet = {{3}, {28}};
                MissionCanvas.player.setFrame(animSet);
                MissionCanvas.player.y += 10;
                // The player falls 10 pixels per frame. Once the player's bottom passes 205, this
                // counts as a death with a 2 frame respawn countdown.
                if (MissionCanvas.player.y + MissionCanvas.player.clipHeight > 205)
                {
                    dropTimer = -10;
                    state = 9;
                    countdown = 2;
                    return;
                }
                else if (dropTimer == -10)
                    dropTimer = 7;

                // dropTimer gives a sideways drift on leaving an edge. It is set to 7 and at once
                // cut by 2, so it drives moves of 5, 3 and 1 pixels, then stops at -1.
                if (dropTimer > 0)
                    dropTimer -= 2;
            }
            else if (state == 8)
            {
                // While falling, ground or a slot back under the feet ends the fall.
                dropTimer = -10;

                if ((edge != 0) || (findSlot() >= 0))
                {
                    state = 0;
                    MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);
                }
            }
        }

        // Move horizontally while walking, jumping or drifting at the start of a fall
        if ((state == 1) || (state == 2) || (dropTimer > 0))
        {
            // Walking, jumping and drift all step the animation and move the player sideways.
            MissionCanvas.player.next();

            // Step size is the drift value if drifting, else 6, or 7 during a jump after its first
            // frame.
            byte dir = (byte) (dropTimer < 0 ? 6 + dropStep : dropTimer);
            if (MissionCanvas.player.isFlipped())
            {
                dir *= -1;
                cellCol --;
            } else
                cellCol += 2;

            if (cellCol > 39)
                cellCol = 39;

            // Prevent walking through solid walls
            cellRow -= 1;
            // The wall test reads the column just ahead on the row above the feet. A solid cell
            // stops the move.
            if (collisionGrid[cellRow][cellCol] == 0)
                MissionCanvas.player.move(dir, 0);

            if (state == 2)
            {
                // The jump rises by half the animation length minus the frame index: with 10
                // frames it goes up 5 at frame 0, not at all at frame 5, and down 4 at frame 9.
                MissionCanvas.player.y -= (MissionCanvas.animationSets[2][0].length / 2) - MissionCanvas.player.index;

                dropStep = 1;

                // The jump ends on its last animation frame.
                if (MissionCanvas.player.index >= MissionCanvas.animationSets[2][0].length - 1)
                {
                    dropStep = 0;
                    state = 0;
                    MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);
                }
            }

            // Leave the level at either side
            if (MissionCanvas.player.x < 0)
            {
                // Store the slot changes in the primary map array
                for(byte c = 0; c < slotData.length; c ++)
                    MissionCanvas.slotStops[levelIndex][c] = slotData[c][2];

                // State 14 hides the player while IM.app.moveLift changes rooms. The slot stops
                // are saved first so loadSlots restores them on return.
                state = 14;
                if (spawnLeft)
                    IM.app.moveLift(-1, 0, 0);
                else
                    IM.app.moveLift(-1, leftFloor, rightFloor);
            }
            else if (MissionCanvas.player.x > 305)
            {
                // Store the slot changes in the primary map array
                for(byte c = 0; c < slotData.length; c ++)
                    MissionCanvas.slotStops[levelIndex][c] = slotData[c][2];

                state = 14;
                if (spawnLeft)
                    IM.app.moveLift(0, leftFloor, rightFloor);
                else
                    IM.app.moveLift(0, 0, 0);
            }
        }

        // While walking, jumping or falling, the view follows the player. When idle or aimed,
        // holding 1, 3, 7 or 9 scrolls the view each frame by 16 pixels sideways or 10 pixels up
        // or down.
        if ((state != 1) && (state != 2) && (state != 8))
        {
            if (state == 0 || state == 5)
            {
                // Look through the map
                switch (lastKey)
                {
                    case 49:
                        Sprite.clampPosition(16, 0, frameData, offset);
                        break;
                    case 51:
                        Sprite.clampPosition(-16, 0, frameData, offset);
                        break;
                    case 55:
                        Sprite.clampPosition(0, -10, frameData, offset);
                        break;
                    case 57:
                        Sprite.clampPosition(0, 10, frameData, offset);
                        break;
                }
            }
        }
        else
            // Keep the view centred on the character while walking and falling
            Sprite.clampPosition(73 - MissionCanvas.player.x - offset[0], 88 - MissionCanvas.player.y - offset[1], frameData, offset);
    }
}
