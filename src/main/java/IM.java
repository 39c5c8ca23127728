/*
 * Runs the game's MIDlet lifecycle, its menu flow and its saved data. startApp shows a
 * MissionCanvas and the intro music. Commands and list choices come through commandAction and
 * onMenuSelect, which call setState to set up the shared MenuScreen dialog, set the static mode
 * and start a render thread. That thread's run loop repaints currentScreen every 150 ms until the
 * thread field is cleared or replaced, but its first run only loads assets through initGame.
 * Settings are kept in the "set" record store, saved-game names in "IMM", per-game state in stores
 * named by the caller, and high scores in "IMS".
 */
import com.nokia.mid.ui.FullCanvas;
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class IM extends MIDlet implements Runnable, CommandListener {

    //  the running MIDlet instance
    protected static IM app;
    //  access to the default display
    protected static Display display;
    //  the screen currently shown and repainted
    private FullCanvas currentScreen;
    //  the level game object
    protected static LevelCanvas game;
    //  access to the main canvas object
    protected static MissionCanvas mainScreen;
    //  the intro music
    private static Sound music;
    //  shooting sound effect
    private static Sound gunshotSound;
    //  reveal sound effect
    private static Sound revealSound;
    //  dialog box
    protected static MenuScreen dialog;
    //  whether the game assets have been loaded
    private static boolean initialized = false;
    //  current menu screen identifier
    protected static byte menuState;
    //  previous menu screen identifier
    protected static byte previousState;
    //  settings bit flags (music and sound on/off)
    protected static byte options = 6;
    //  the name of the player
    protected static String playerName = "";
    //  the repaint loop thread
    private volatile Thread thread = null;
    //  shaft columns to move when the room is left
    private static byte columnDelta = 0;

    //  ================================================================
    //  ==================== Texts =====================================
    //  ================================================================

    protected String[] texts = new String[]{
     /*0*/   "Back",
     /*1*/   "Ok",
     /*2*/   "Hi Scores",
     /*3*/   "Resume",
     /*4*/   "Options",
     /*5*/   "Help",
     /*6*/   "Quit",
     /*7*/   "Paused",
     /*8*/   "Start Game",
     /*9*/   "Main Menu",
     /*10*/  "New Game",
     /*11*/  "Continue Game",
     /*12*/  "Music",
     /*13*/  "Sound",
     /*14*/  "Story",
     /*15*/  "Instructions",
     /*16*/  "Controls",
     /*17*/  "About",
     /*18*/  "Enter Name:",
     /*19*/  "Profile",
     /*20*/  "No saved games!",
     /*21*/  "IM",
     /*22*/  "Intro",
     /*23*/  "Please Wait",
     /*24*/  "Game Saved!",
     /*25*/  "MISSION",
     /*26*/  "SUCCESSFULL!",
     /*27*/  "Score: ",
     /*28*/  "Mission Failed!",
     /*29*/  "Security Terminal:",
     /*30*/  "Password",
     /*31*/  "accepted!",
     /*32*/  "required!",
     /*33*/  "Reset lifts",
     /*34*/  "Snooze robots",
     /*35*/  "Logout",
     /*36*/  "Launch imminent",
     /*37*/  "Control room",
     /*38*/  "door",
     /*39*/  "unlocked!",
     /*40*/  "Nuclear launch",
     /*41*/  "aborted",
     /*42*/  "Select",
     /*43*/  "On",
     /*44*/  "Off",
     /*45*/  "Change",
     /*46*/  "No Hi Scores",
     /*47*/  "Zodiac HQ: "
        + "Professor Elvin;"
        + "Atombender has stolen nuclear;"
        + "launch codes enabling him to;"
        + "start a nuclear war. He has;"
        + "hidden these throughout his;"
        + "secret lair and at 18.00;"
        + "hours will launch the first;"
        + "missiles. Your mission is;"
        + "to locate the fragments;"
        + "of the nuclear launch codes;"
        + "and stop the launch. Good;"
        + "luck Agent Alpha 1, the;"
        + "World is counting on you...;;"
        + "Agent Alpha 1:;"
        + "Understood. Agent;"
        + "Alpha 1 Out.;",
    /*48*/  "In 1968 Professor Elevferii"
        + ";Fyodor Ostrov, a brilliant"
        + ";Soviet scientist ridiculed by"
        + ";the Politburo for his ideas"
        + ";on a Cyborg Army, fled his"
        + ";homeland and became largely"
        + ";forgotten. Professor Ostrov,"
        + ";now using the name Professor"
        + ";Elvin Atombender, became the;"
        + " world's first serious hacker,"
        + "; successfully liberating"
        + ";$100,000,000 from various"
        + ";banks. He used his new-found"
        + ";wealth to build a secret lair"
        + ";on an island off Panama, with"
        + ";Cyborg sentries as his only"
        + ";companions."
        + ";;Atombender perfected his"
        + ";hacking skills, culminating in"
        + ";the theft of launch codes from"
        + ";5 of the world's major nuclear"
        + ";missile sites. Global"
        + ";Intelligence had no clues as"
        + ";to who could be behind these"
        + ";thefts. That is, except a small,"
        + ";newly formed intelligence"
        + ";division within the KGB. The"
        + ";Zodiac department had been"
        + ";created to ensure that the"
        + ";smartest minds on the planet"
        + ";were always under some form of"
        + ";surveillance, and they knew"
        + ";that only their former comrade"
        + ";Professor Atombender had the"
        + ";necessary know-how to"
        + "; successfully perform the"
        + "; thefts of the launch codes."
        + ";;The decision was taken at the"
        + ";highest level to send Agent"
        + "; Alpha 1 to Atombender's island,"
        + ";and to take all necessary"
        + "; steps to neutralise the threat."
        + ";",
    /*49*/  "The aim of Impossible Mission"
        + ";is to locate the pieces of 4"
        + ";puzzles, hidden around the"
        + ";underground lair."
        + ";;Hidden pieces can be found by"
        + ";searching items of furniture"
        + ";in the rooms. Different items"
        + ";have varying search times,"
        + ";shown by a search progress bar."
        + ";Press and hold the 'Up' or '2'"
        + ";key when your character is"
        + ";standing next to an item,"
        + ";until search is complete."
        + ";;When the character is standing"
        + ";in a lift shaft room, the PDA"
        + ";can be accessed by pressing '5'."
        + ";You can now view the 4 puzzles"
        + ";- Red, Green, Yellow and Blue"
        + ";- and see how many pieces are"
        + ";still to be located. You can"
        + ";also view your game progress on"
        + ";this screen, and save the game"
        + ";using the disk icon."
        + ";;Various robots will attempt to"
        + ";block your path during the game,"
        + ";and these can either be avoided"
        + ";or shot. If you touch an enemy"
        + ";robot, you will be placed back"
        + ";at the start of the room and"
        + ";lose 10 minutes from the mission"
        + ";time. Beware though, ammunition"
        + ";is in short supply!"
        + ";;Press 2 or Up to access the"
        + ";security terminals. To reset"
        + ";the lifts or put the robots to"
        + ";sleep you will need a pass code."
        + ";Pass codes can be found by"
        + ";searching items of furniture."
        + ";;Sometimes you will encounter a"
        + ";code room - a room with a"
        + ";checker board pattern on the"
        + ";wall. This computer will play"
        + ";sequences of squares which you"
        + ";must then copy by clicking on"
        + ";each square in turn. If you"
        + ";repeat the correct sequence"
        + ";three times, you will earn"
        + ";extra pass codes. You can get"
        + ";one extra pass code each time"
        + ";you visit the code rooms, up to"
        + ";a maximum of five visits."
        + ";;Once all the puzzle pieces have"
        + ";been located, the secret door"
        + ";to Atombender's room will be"
        + ";unlocked, and you must find it"
        + ";to complete the game."
        + ";;Score system:"
        + ";;1 - for each second left"
        + ";100 - for each code or puzzle"
        + ";piece found"
        + ";500 - for completing each puzzle"
        + ";1000 - Mission Complete bonus"
        + ";;Save up to a maximum of 4"
        + ";games. When the next game is"
        + ";saved the oldest saved game will"
        + ";be overwritten."
        + ";",
    /*50*/  "Controls whilst in the lift shaft"
        + ";;2 = Up"
        + ";8 = Down"
        + ";4 = Left"
        + ";6 = Right"
        + ";5 = Activate PDA"
        + ";;Controls whilst in rooms:"
        + ";;Press & hold 2 or Up to"
        + ";search items"
        + ";4 = Left"
        + ";6 = Right"
        + ";5 = Somersault"
        + ";0 = Use Gun/Fire"
        + ";1 = Scroll Left"
        + ";3 = Scroll Right"
        + ";7 = Scroll Up"
        + ";9 = Scroll Down"
        + ";;Controls whilst in PDA,"
        + ";Security Terminal or"
        + ";Code Room:"
        + ";;Arrow keys/Joystick ="
        + ";Right, Left, Up, Down"
        + ";5 = Select"
        + ";In PDA: select 'save'"
        + ";icon & press '5' to"
        + ";save game."
        + ";;To exit PDA: select"
        + ";'X' icon & press '5."
        + ";To exit security terminal:"
        + ";choose 'Log out' & press"
        + ";'5' to exit."
        + ";;To exit checker board in"
        + ";Code Room: press right"
        + ";softkey."
        + ";;",
    /*51*/  "Impossible Mission (R) is"
        + ";an exclusively licensed"
        + ";Trade Mark of Example"
        + ";Licensing Corp."
        + ";;Impossible Mission was"
        + ";created by Sample Studio"
        + ";Corp."
        + ";;Producer (Acme Mobile):"
        + ";Alex Doe, Sam Roe"
        + ";;Contact:"
        + ";help@acmemobile.example"
        + ";;Version: "
    };

    //  ================================================================
    //  ==================== Asset management ==========================
    //  ================================================================

    /**
     * Loads a tone sound resource; returns null on failure.
     */
    protected Sound loadSound(String name) {
        byte[] buffer = new byte[1024];
        try {
            // A missing resource makes getResourceAsStream return null, and the read on the
            // wrapped null stream then throws, which the catch turns into a null result.
            DataInputStream inputStream = new DataInputStream(this.getClass().getResourceAsStream(name));
            // Only one read call is made, so the tone is what that call returns, at most 1024
            // bytes; a read of -1 at end of stream makes the array size negative, which throws and
            // falls to the catch, giving null.
            byte[] tone = new byte[inputStream.read(buffer)];
            System.arraycopy(buffer, 0, tone, 0, tone.length);
            // FORMAT_TONE tells the Nokia sound API that the bytes are a tone sequence, matching
            // the .ott resources this loader is given.
            Sound sound = new Sound(tone, Sound.FORMAT_TONE);
            inputStream.close();
            return sound;
        }
        catch (Exception e) { }
        // Callers keep the null: playSound ignores it, and playGunshot and playReveal try loading
        // again on their next call.
        return  null;
    }

    protected void stopSound(Sound s) {
        // Null-tolerant, so a sound that failed to load can be passed in without a check by the
        // caller.
        if (s != null) {
            s.stop();
        }
    }

    protected void playSound(Sound s, int loops) {
        if (null == s) {
            return;
        }
        // Music is told apart from effects by identity with the static music field, so any Sound
        // object other than that one is treated as an effect.
        if (s == music) {
            // Bit 29 of options gates music and bit 30 gates effects; the constructor fills these
            // bits from the saved settings and saveSettingsAndQuit writes them back.
            if (Sprite.extractBits(options, 29, 1, false) == 1) {
                // Gain is set to the maximum, 255, before every play.
                s.setGain(255);
                s.play(loops);
            }
        } else {
            if (Sprite.extractBits(options, 30, 1, false) == 1) {
                s.setGain(255);
                s.play(loops);
            }
        }
    }
    
    protected void playGunshot() {
        // Loaded lazily, and loaded again on every call while loading keeps failing, because a
        // failed load leaves the field null.
        if (gunshotSound == null) {
            gunshotSound = loadSound("/gunshot_mid.ott");
        }
        playSound(gunshotSound, 1);
    }

    protected void playReveal() {
        // Same lazy loading as playGunshot; initGame may already have filled this field.
        if (revealSound == null) {
            revealSound = loadSound("/reveal2.ott");
        }
        playSound(revealSound, 1);
    }

    //  ================================================================
    //  ==================== MIDlet lifecycle ==========================
    //  ================================================================

    public IM() {
        System.gc();
        // ref to the running MIDlet
        app = this;
        // get display to draw on
        display = Display.getDisplay(this);
        // default options - both on
        byte[] data = new byte[] {1, 1};
        // On a first run there is no "set" store, so opening it without create throws and both
        // flags keep the value 1.
        try {
            RecordStore setStore = RecordStore.openRecordStore("set", false);
            // Record 1 holds two bytes, the music flag then the sound flag, in the order
            // saveSettingsAndQuit writes them.
            data = setStore.getRecord(1);
            setStore.closeRecordStore();
        }
        catch (Exception e) { }
        // Byte 0 goes into bit 29 (music) and byte 1 into bit 30 (effects), the same positions
        // playSound reads.
        options = (byte)Sprite.insertBits(options, 29, 1, data[0]);
        options = (byte)Sprite.insertBits(options, 30, 1, data[1]);
    }

    //  MIDlet execution control
    public void startApp() {
        // getCurrent is null only while nothing has been shown yet, so this branch is the first
        // start; the else branch resumes after pauseApp.
        Displayable sd = display.getCurrent();
        if (sd == null) {
            if (mainScreen == null) {
                // Level 0 is the first screen; an existing canvas is reused through enterLevel
                // instead of being built again.
                mainScreen = new MissionCanvas(0);
            } else {
                mainScreen.enterLevel(0);
            }
            currentScreen = mainScreen;
            if (music == null) {
                // The intro tune is loaded once and played for 10 loops, but only if bit 29 allows
                // music.
                music = loadSound("/im0.ott");
            }
            playSound(music, 10);
            display.setCurrent(currentScreen);
        }
        else {
            // The repaint loop is restarted only when the game's own canvas is the current
            // displayable, the same case in which pauseApp stopped it.
            if (sd == currentScreen) {
                startRenderThread();
            }
            display.setCurrent(sd);
        }
    }

    public void pauseApp() {
        // pauseGame only clears the thread field, so the canvas and game state stay as they are
        // for the resume.
        if (display.getCurrent() == currentScreen) {
            pauseGame();
        }
    }

    public void destroyApp(boolean unconditional) {
        // currentScreen is null only if startApp never ran its first branch, and then there is no
        // repaint loop to stop.
        if (currentScreen != null) {
            pauseGame();
        }
    }

    //  ================================================================
    //  ==================== Game initializer ==========================
    //  ================================================================

    /**
     * load game assets and prepare data
     */
    private synchronized void initGame()  {
        if (!initialized) // don't explicitly execute method more than once
        {
            // The flag is set before the slow loading, so a run call on another thread, which
            // reads the flag without the lock, goes to the repaint loop and does not start a
            // second load.
            initialized = true;
            System.gc();

            // Sounds that playGunshot or playReveal already loaded are not loaded again.
            if (null == revealSound) {
                revealSound = loadSound("/reveal2.ott");
            }
            if (null == gunshotSound) {
                gunshotSound = loadSound("/gunshot_mid.ott");
            }
            // game canvas
            game = new LevelCanvas();
            // When the canvas reports the nokiaKeys layout, texts[50] is replaced, and
            // onMenuSelect shows texts[50] on the Controls help screen.
            if (game.nokiaKeys) {
                // alternative controls help text for this key layout
                texts[50] = "Controls whilst in the lift shaft:;;"
                        + "Arrow keys/Joystick =;"
                        + "Right, Left, Up, Down;"
                        + "5 = Activate PDA;;"
                        + "Controls whilst in rooms:;;"
                        + "Press & hold Up arrow to;"
                        + "search items;"
                        + "Arrow keys/Joystick =;"
                        + "Right, Left, Down;"
                        + "5 = Somersault;"
                        + "6 = Use Gun/Fire;"
                        + "2 = Scroll Left;"
                        + "9 = Scroll Right;"
                        + "8 = Scroll Up;"
                        + "3 = Scroll Down;;"
                        + "Controls whilst in PDA,;"
                        + "Security Terminal or;"
                        + "Code Room:;;"
                        + "Arrow keys/Joystick =;"
                        + "Right, Left, Up, Down;"
                        + "5 = Select;"
                        + "To exit PDA: select;"
                        + "'X' icon & press '5.;"
                        + "To exit security terminal:;"
                        + "choose 'Log out' & press;"
                        + "'5' to exit.;;"
                        + "To exit checker board in;"
                        + "Code Room: press right;"
                        + "softkey.;;";
            }
        }
        System.gc();
    }

    //  ================================================================
    //  ==================== Rendering main loop =======================
    //  ================================================================

    void startThread() {
        // The thread is held only in a local variable, so run's loop test (currentThread ==
        // this.thread) fails at once: the thread runs initGame if assets are not loaded yet and
        // otherwise ends without repainting.
        Thread thread = new Thread(this);
        thread.start();
    }
    
    void returnToMenu() {
        // Assets must be loaded first, or the render thread that setState starts would spend its
        // run on initGame and paint nothing.
        initGame();
        stopSound(music);
        // startApp loads the intro sound again only when this field is null.
        music = null;
        setState((byte) 1);
    }

    void resetScreen() {
        // Hands screen value 111 to the canvas and sets mode 1, the mode commandAction also uses
        // when it removes a dialog.
        mainScreen.changeScreen((byte) 111);
        mode = 1;
    }
    
    void saveSettingsAndQuit() {
        // Two bytes, the music bit then the sound bit, the layout the constructor reads back from
        // record 1.
        byte[] data = new byte[2];
        data[0] = (byte) Sprite.extractBits(options, 29, 1, false);
        data[1] = (byte) Sprite.extractBits(options, 30, 1, false);
        try {
            try {
                // Deleting the store first means the single addRecord below gets record ID 1 in
                // the new store, the ID the constructor reads; if the store is missing, the
                // exception is ignored.
                RecordStore.deleteRecordStore("set");
            } catch (Exception e) {}
            RecordStore rs = RecordStore.openRecordStore("set", true);
            // The record is added only when the store reports more than 2 bytes free; otherwise
            // nothing is written and the app still exits.
            if (rs.getSizeAvailable() > data.length) {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception exception) {}
        // destroyApp stops the repaint loop before notifyDestroyed tells the platform that the
        // MIDlet has ended.
        destroyApp(false);
        notifyDestroyed();
    }

    private void showMessage(String header, String text) {
        if (dialog == null) {
            dialog = new MenuScreen();
        }
        // The dialog gets the action label texts[1] only in state 5, the intro shown after name
        // entry, which commandAction's state-5 branch closes; other messages offer only the Back
        // label texts[0].
        dialog.initMulti(header, text,
                menuState == 5 ? texts[1] : "",
                texts[0]);
        // Mode 2 is set whenever a dialog goes up, and a fresh render thread replaces any running
        // one so the dialog gets painted.
        currentScreen = mainScreen;
        mode = 2;
        startRenderThread();
    }
    
    //  various states
    protected void setState(byte state) {
        // State 9 marks an info screen, so leaving one does not overwrite previousState; for
        // example main menu (1) → help (4) → Story sets 9, then Back calls setState(4) and
        // previousState still holds 1.
        if (menuState != 9) {
            previousState = menuState;
        }
        menuState = state;
        String header = null;
        String[] selectOptions = null;
        // Handled states are 1 main menu, 2 new or continue, 3 name entry, 4 help, 6 options, 7
        // pause and 8 high scores; any other value falls through with a null header and null
        // options into initList.
        switch (state) {
            case 1:
                selectOptions = new String[]{
                    texts[8],
                    texts[2],
                    texts[4],
                    texts[5],
                    texts[6]};
                header = texts[9];
                break;
            case 4:
                selectOptions = new String[]{
                    texts[14],
                    texts[15],
                    texts[16],
                    texts[17]};
                header = texts[5];
                break;
            case 2:
                selectOptions = new String[]{texts[10], texts[11]};
                header = texts[8];
                // Back from this menu always returns to the main menu, whatever state came before
                // it.
                previousState = 1;
                break;
            case 3:
                previousState = 2; // go back to the new/continue menu on pressing 'Back'
                if (dialog == null) {
                    dialog = new MenuScreen();
                }
                // A text-entry dialog; while menuState is 3, commandAction takes the player's name
                // from the label of the command it receives.
                dialog.initText(texts[10], texts[1], texts[0]);
                currentScreen = mainScreen;
                mode = 2;
                startRenderThread();
                return;
            case 6:
                selectOptions = new String[]{
                    texts[12], texts[13]
                };
                if (dialog == null) {
                    dialog = new MenuScreen();
                }
                // initList gets type 1 here and 0 elsewhere; this case changes neither
                // currentScreen nor mode and starts no thread, so the list is painted by whatever
                // repaint loop is already running.
                dialog.initList(
                        texts[4], selectOptions,
                        texts[45], texts[0], (byte) 1);
                return;
            case 7:
                // remember the mode to resume to
                if (mode != 2) {
                    // Mode 2 is skipped so that opening pause over a dialog does not make Resume
                    // go back into dialog mode; onMenuSelect restores savedMode on Resume.
                    savedMode = mode;
                }
                selectOptions = new String[]{
                    texts[3],
                    texts[4],
                    texts[5],
                    texts[6],};
                header = texts[7];
                break;
            case 8:
                // High scores reuse showMessage, so they appear as a multi-line message and not as
                // a selectable list.
                String scores = getSavedGamesText();
                showMessage(texts[2], scores);
                return;
        }
        String actionText = texts[42];
        // Only the new/continue menu (2) and help (4) get a Back label; the main and pause menus
        // get none.
        String cancelArrowText = (state == 2 || state == 4) ? texts[0] : "";
        if (dialog == null) {
            dialog = new MenuScreen();
        }
        // The list is shown with type 0, and onMenuSelect later receives the index of the chosen
        // row.
        dialog.initList(header, selectOptions, actionText, cancelArrowText, (byte) 0);
        currentScreen = mainScreen;
        mode = 2;
        startRenderThread();
    }

    protected void resetGame() {
        // reset player username
        playerName = "";
        // reset progress data
        MissionCanvas.keyBytes = null;
        // keyBytes is dropped so that loadGame allocates a fresh 128-byte array on the next load.
        MissionCanvas.keyCount = 0;
        LevelCanvas.score = 0;
        LevelCanvas.phase = 0;
        LevelCanvas.bonus1Given = LevelCanvas.bonus2Given = LevelCanvas.bonus3Given = LevelCanvas.bonus4Given = false;
        // reset clock
        MissionCanvas.startTime = 0;
        mainScreen.hideTime = 0;
        LevelCanvas.bulbs = 0;
        LevelCanvas.bonusCount = 0;
        // A new game starts with a stock of 24; loadGame overwrites this value from the save.
        LevelCanvas.stock = 24;
        MissionCanvas.slotStops = null;
        MissionCanvas.searchLeft = null;
        MissionCanvas.actorHits = null;
        // One slot per room for 30 rooms, the same count loadGame reads; each row stays null until
        // filled.
        MissionCanvas.slotStops = new byte[30][];
        MissionCanvas.searchLeft = new byte[30][];
        MissionCanvas.actorHits = new byte[30][];

        MissionCanvas.columnIndex = 0;
        MissionCanvas.currentRow = 0;
        MissionCanvas.scrollPos[1] = 0;
        // The player starts at (73, 31); moveLift also uses y 31, with x 25 or 121.
        MissionCanvas.player.setPosition(73, 31);
        MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);
        // cellStates is 6 rows of 17 cells, the same 102 bytes loadGame copies from offset 154.
        for (byte i = 0; i < 6; ++i) {
            for (byte j = 0; j < 17; ++j) {
                MissionCanvas.cellStates[i][j] = 0;
            }
        }
        System.gc();
        // The canvas is re-entered at level 0 only after all statics are reset, so it starts from
        // the cleared values.
        if (mainScreen == null) {
            mainScreen = new MissionCanvas(0);
        } else {
            mainScreen.enterLevel(0);
        }
        currentScreen = mainScreen;
        setState((byte) 1);
    }

    //  selection dispatcher
    protected void onMenuSelect(int selectedIndex) {
        //  main menu
        if (menuState == 1) {
            // Indices follow the list built in setState(1): 0 Start Game → 2, 1 Hi Scores → 8, 2
            // Options → 6, 3 Help → 4, and 4 (texts[6]) → resetScreen.
            switch (selectedIndex) {
                case 0:
                    setState((byte)2);
                    break;
                case 1:
                    setState((byte)8);
                    break;
                case 2:
                    setState((byte)6);
                    break;
                case 3:
                    setState((byte)4);
                    break;
                case 4:
                    resetScreen();
                    break;
            }
        }
        //  saved game list
        else if (menuState == 10) {
            ((MissionCanvas)currentScreen).showMessage(true, "IM" + (selectedIndex + 1));
            // Row i of the saved-game list is passed to the canvas as "IM" plus i+1, so the first
            // row gives "IM1"; mode 1 closes the dialog, and the repaint is forced right away so
            // the message shows before the next loop tick.
            mode = 1;
            startRenderThread();
            currentScreen.repaint();
            currentScreen.serviceRepaints();
        }
        //  profile menu (new game / continue)
        else if (menuState == 2) {
            switch (selectedIndex) {
                case 0:
                    // New Game leads to name entry.
                    setState((byte)3);
                    break;
                case 1:
                    RecordStore store;
                    String[] fileNames;
                    try {
                        // Saved-game names are the odd records 1, 3, 5…, and their count is half
                        // the record total, so 5 records give 2 names, from records 1 and 3; if
                        // the store is missing, the catch shows the no-saved-games message.
                        store = RecordStore.openRecordStore("IMM", false);
                        fileNames = new String[store.getNumRecords() / 2];
                        String item;
                        for (int i = 1; i <= fileNames.length; ++i) {
                            item = new String(store.getRecord(1 + (i - 1) * 2));
                            fileNames[i - 1] = item;
                        }
                        // Back from this list returns to the new/continue menu; menuState is set
                        // to 10 directly, not through setState, so previousState is not
                        // recomputed.
                        previousState = 2;
                        menuState = 10;
                        String actionText = texts[42];
                        String cancelArrowText = texts[0];
                        if (dialog == null) {
                            dialog = new MenuScreen();
                        }
                        dialog.initList(
                                texts[19], fileNames,
                                actionText, cancelArrowText, (byte) 0);
                        currentScreen = IM.mainScreen;
                        mode = 2;
                        startRenderThread();
                        store.closeRecordStore();
                    }
                    catch (Exception e) {
                        showMessage(texts[21], texts[20]);
                    }
                    break;
            }
        }
        else if (menuState == 4) {
            // mark as an info screen, so any command returns to the help menu
            menuState = 9;
            // menuState is already 9 when showMessage runs, so these messages get no action label
            // and any command returns to the help menu.
            switch (selectedIndex)
            {
                case 0:
                    showMessage(texts[14], texts[48]);
                    break;
                case 1:
                    showMessage(texts[15], texts[49]);
                    break;
                case 2:
                    showMessage(texts[16], texts[50]);
                    break;
                case 3:
                    // The About text ends with the MIDlet-Version property from the application
                    // descriptor and a closing ';'.
                    showMessage(texts[17], texts[51] + getAppProperty("MIDlet-Version") + ";");
                    break;
            }
        }
        //  pause menu
        else if (menuState == 7) {
            switch (selectedIndex) {
                case 0:
                    // Resume restores the mode saved when state 7 was entered, which leaves the
                    // dialog; no new render thread is started here.
                    mode = savedMode;
                    break;
                case 1:
                    setState((byte)6);
                    break;
                case 2:
                    setState((byte)4);
                    break;
                case 3:
                    // The last pause entry clears all progress and returns to the main menu.
                    resetGame();
                    break;
            }
        }
    }

    /**
     * Button dispatcher
     */
    public void commandAction(Command command, Displayable s) {
        // Checks run in order and the first match wins: list selection, info screens, options, any
        // EXIT-type command, then name entry and the intro. An EXIT command in state 3 or 5
        // therefore goes back instead of being taken as input.
        if (command == List.SELECT_COMMAND) {
            onMenuSelect(((List)s).getSelectedIndex());
        }
        else if (menuState == 9) {
            // info screens
            setState((byte)4);
        }
        // options screen
        else if (menuState == 6) {
            // Leaving options returns to whichever menu opened them, for example 1 from the main
            // menu or 7 from pause.
            setState(previousState);
        }
        // exit button
        else if (command.getCommandType() == Command.EXIT) {
            setState(previousState);
           // if name entered, go to profile
        }
        else if (menuState == 3) {
            //  get name through textfield
            playerName = command.getLabel();
            // A null or empty label leaves the name screen open, with menuState still 3.
            if (playerName == null || playerName.length() <= 0) {
                return;
            }
            // State 5 marks the intro message; showMessage gives it an action label because of
            // this value.
            menuState = 5;
            previousState = 3;   // go back to 'Enter Name' on pressing 'Back'
            showMessage(texts[22], texts[47]);
        }
        // profile screen
        else if (menuState == 5) {
            // remove dialog box
            mode = 1;
            // A fresh thread replaces the old loop, so the canvas is repainted without the dialog.
            startRenderThread();
        }
    }

    //  ================================================================
    //  ==================== Rendering engine ==========================
    //  ================================================================

    /**
     * Create the rendering thread
     */
    protected void startRenderThread() {
        // Storing the new thread in the volatile field makes any earlier loop end at its next
        // check, because a loop runs only while its thread is the stored one.
        thread = new Thread(this);
        thread.start();
    }

    protected void pauseGame() {
        // Clearing the field ends the repaint loop at its next check; startApp starts a new one.
        thread = null;
    }

    /**
     * Run game loop
     */
    public void run() {
        // Before assets are loaded, a thread reaching here only runs initGame and ends, so a later
        // startRenderThread is needed to start repainting.
        if (!initialized) {
            initGame();
            return;
        }
        // already initialised: repaint the current screen until this thread is replaced
        Thread currentThread = Thread.currentThread();
        try {
            while (currentThread == this.thread) {
                long timeStart = System.currentTimeMillis();
                // isShown skips painting while another displayable is in front, but the loop keeps
                // ticking.
                if (currentScreen != null && currentScreen.isShown()) {
                    currentScreen.repaint();
                    currentScreen.serviceRepaints(); // paint now
                }
                // Frames aim at 150 ms: a paint that takes 40 ms sleeps 110 ms, and one that takes
                // 150 ms or more does not sleep at all.
                long remainder = 150 - (System.currentTimeMillis() - timeStart);
                if (remainder > 0) {
                    try {
                        Thread.sleep(remainder);
                    }
                    catch (Exception e) { }
                }
            }
        }
        catch (Exception e) { }
    }

    //  ================================================================
    //  ==================== Game loop =================================
    //  ================================================================

    private int savedMode = 1;
    //  event-handling modes
    protected static int mode = 1;

    /**
     * Starts play in the given room.
     */
    protected void startLevel(int levelIndex, int columnDelta) {
        // moveLift later adds dir to this stored value and passes the sum to the canvas.
        IM.columnDelta = (byte)columnDelta;
        // initGame normally creates the LevelCanvas; this covers a call that comes before it.
        if (game == null) {
            game = new LevelCanvas();
        }
        game.initLevel(levelIndex);
        // Mode 0 is set only here, right before game.pulse starts play in the room.
        mode = 0;
        game.pulse();
    }
    
    protected void moveLift(int dir, int leftFloor, int rightFloor) {
        // The vertical scroll moves by 96 only when the two floors lie on opposite sides, {0,1}
        // against {2,3}; for example left 1, right 3, dir 1 adds 96, while left 2, right 3 leaves
        // scrollPos[1] unchanged. The sign flips with the order of the pair and with dir.
        if ((leftFloor == 0 || leftFloor == 1) &&
                (rightFloor == 2 || rightFloor == 3)) {
            if (dir == 0) {
                MissionCanvas.scrollPos[1] -= 96;
            } else {
                MissionCanvas.scrollPos[1] += 96;
            }
        } else if ((leftFloor == 2 || leftFloor == 3) &&
                (rightFloor == 0 || rightFloor == 1)) {
            if (dir == 0) {
                MissionCanvas.scrollPos[1] += 96;
            } else {
                MissionCanvas.scrollPos[1] -= 96;
            }
        }
        // The column shift changes by dir itself, so dir 0 keeps it.
        columnDelta += dir;
        MissionCanvas.player.setFrame(MissionCanvas.animationSets[0]);
        // The player enters at x 25 for dir 0 and at x 121 otherwise, always at y 31 and with
        // animation set 0.
        MissionCanvas.player.setPosition(
        dir == 0 ? 25 : 121, 31);
        // The canvas is built, or re-entered, with the summed column shift.
        if (mainScreen == null) {
            mainScreen = new MissionCanvas(columnDelta);
        } else {
            mainScreen.enterLevel(columnDelta);
        }
        currentScreen = mainScreen;
        mode = 1;
    }
    
    //  ===============================================================
    //  ==================== Saving and loading =======================
    //  ===============================================================

    protected void loadGame(String fileName) {
        // The save is record 1 of the named store, a flat byte layout: the name in bytes 0–7, two
        // longs at 8 and 16, byte 24 not read, 128 key bytes at 25–152, the key count at 153, cell
        // states at 154–255, an int at 256, two bytes at 260–261, then per-room data from 262.
        try {
            // get the record store
            RecordStore store = RecordStore.openRecordStore(fileName, false);
            byte[] state = store.getRecord(1);
            store.closeRecordStore();
            byte[] nameBytes = new byte[8];
            // the player name occupies the first 8 bytes
            System.arraycopy(state, 0, nameBytes, 0, 8);
            // The name bytes are decoded with the platform encoding and trimmed, which drops
            // padding such as spaces or zero bytes.
            playerName = new String(nameBytes).trim();
            long timePlayed = MissionCanvas.readLong(state, 8);
            // For example, with 600000 ms played and mark 0, startTime lands 10 minutes before
            // now; a nonzero mark moves it later by that many milliseconds.
            long mark = MissionCanvas.readLong(state, 16);
            // use time played to calculate startTime:
            MissionCanvas.startTime = System.currentTimeMillis() - timePlayed + mark;
            MissionCanvas.elapsedTime = System.currentTimeMillis();

            // An existing keyBytes array is reused; after resetGame it is null, so a fresh
            // 128-byte array is allocated.
            if (MissionCanvas.keyBytes == null) {
                MissionCanvas.keyBytes = new byte[128];
            }
            System.arraycopy(state, 25, MissionCanvas.keyBytes, 0, 128);
            // Masking with 0xff reads the count as 0–255 instead of a signed byte.
            MissionCanvas.keyCount = state[153] & 0xff;
            for (int r = 0; r < 6; r++) {
                // Row r of 17 bytes starts at 154 + 17r, so row 5 starts at 239 and ends at 255,
                // just before the int at 256.
                System.arraycopy(state, 154 + r * 17, MissionCanvas.cellStates[r], 0, 17);
            }
            // stock is stored as a 4-byte int but narrowed to a short here.
            LevelCanvas.stock = (short) MissionCanvas.readInt(state, 256);
            LevelCanvas.bulbs = state[260];
            LevelCanvas.bonusCount = state[261];

            MissionCanvas.searchLeft = new byte[30][];
            MissionCanvas.slotStops = new byte[30][];
            MissionCanvas.actorHits = new byte[30][];
            // per-room data from offset 262: a 4-byte header
            // (unused byte and three lengths) followed by the three arrays
            int offset = 262;
            // Each room takes 4 + p + s + a bytes, so offset moves on by the lengths read; counts
            // 2, 0, 1 move it by 7. Counts are signed bytes, and a count of zero or less leaves
            // that room's array null and reads nothing.
            for (int room = 0; room < 30; ++room) {
                byte roomNumber = state[offset++];
                // read the array lengths
                byte pickupCount = state[offset++];
                byte slotCount = state[offset++];
                byte actorCount = state[offset++];
                if (pickupCount > 0) {
                    MissionCanvas.searchLeft[room] = new byte[pickupCount];
                }
                if (slotCount > 0) {
                    MissionCanvas.slotStops[room] = new byte[slotCount];
                }
                if (actorCount > 0) {
                    MissionCanvas.actorHits[room] = new byte[actorCount];
                }
                for (int i = 0; i < pickupCount; ++i) {
                    MissionCanvas.searchLeft[room][i] = state[offset++];
                }
                for (int i = 0; i < slotCount; ++i) {
                    MissionCanvas.slotStops[room][i] = state[offset++];
                }
                for (int i = 0; i < actorCount; ++i) {
                    MissionCanvas.actorHits[room][i] = state[offset++];
                }
            }
            store = null;
            // force garbage collection
            System.gc();
        }
        catch (Exception ex) { }
        // These steps run even when loading failed, so the canvas is redrawn from whatever state
        // was set; currentScreen must be a MissionCanvas here, or the cast throws outside the try.
        mode = 1;
        ((MissionCanvas)currentScreen).renderBoard();
        ((MissionCanvas) currentScreen).showMessage(false, "");
    }

    /**
     * show all high scores
     */
    private static String getSavedGamesText() {
        // High scores are stored in "IMS" as pairs: the name at odd record 1+2i and the score as a
        // 4-byte int at record 2+2i.
        RecordStore store;
        String[] names = new String[10];
        int[] scores = new int[10];
        String item;
        int size = 0;
        try {
            store = RecordStore.openRecordStore("IMS", false);
            size = store.getNumRecords();
            // A store that exists but holds no records gives the no-scores text.
            if (size <= 0) {
                store.closeRecordStore();
                // no high scores found
                return app.texts[46];
            }
            // The arrays hold 10 entries, the number of pairs saveHighScore keeps.
            for (int i = 0; i < size / 2; ++i) {
                item = new String(store.getRecord(1 + i * 2));
                names[i] = item;
                scores[i] = MissionCanvas.readInt(store.getRecord(1 + i * 2 + 1), 0);
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            // no high scores found
            return app.texts[46];
        }
        // Each entry is the name, three spaces, the score and a ';', the same separator the
        // multi-line texts use; a pair (AAA, 1200) becomes "AAA   1200;".
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < (size / 2); ++i) {
            sb.append(names[i]);
            sb.append("   ");
            sb.append(scores[i]);
            sb.append(";");
        }
        return sb.toString();
    }

    /**
     * The cut-off test below compares only the last stored score, so it needs the stored pairs
     * sorted in descending order, the order this method writes them in.
     */
    protected void saveHighScore() {
        try {
            RecordStore store = RecordStore.openRecordStore("IMS", true);
            // add scores to list
            int size = store.getNumRecords();
            // One extra slot is kept for the new entry, so 3 stored pairs give arrays of 4.
            String[] names = new String[(size / 2) + 1];
            int[] scores = new int[(size / 2) + 1];
            String item;
            int rec;
            for (int i = 0; i < (size / 2); ++i) {
                item = new String(store.getRecord(1 + i * 2));
                names[i] = item;
                rec = MissionCanvas.readInt(store.getRecord(1 + i * 2 + 1), 0);
                scores[i] = rec;
            }
            // previous scores populated.  Now for the new score
            if (names.length > 10) {
                // With ten pairs stored (arrays of 11), a score below the tenth, and lowest, is
                // not saved. For example, with a lowest score of 500, a score of 400 returns
                // without writing, while 600 is sorted in and the old tenth entry drops off.
                if (LevelCanvas.score < scores[(size / 2) - 1]) {
                    store.closeRecordStore();
                    return;
                }
            }
            // The new entry goes into the extra last slot before sorting.
            names[size / 2] = playerName;
            scores[size / 2] = LevelCanvas.score;
            // sort these arrays in descending order
            for (int i = 0; i < names.length - 1; ++i) {
                for (int j = i + 1; j < names.length; ++j) {
                    // An exchange sort that moves higher scores forward; each name moves with its
                    // score.
                    if (scores[i] < scores[j]) {
                        String nTemp = names[i];
                        int temp = scores[i];
                        names[i] = names[j];
                        scores[i] = scores[j];
                        names[j] = nTemp;
                        scores[j] = temp;
                    }
                }
            }
            //  save the top ten scores
            for (int i = 0; i < (10 > names.length ? names.length : 10); ++i) {
                // At most 10 pairs are written, so the eleventh entry after sorting is dropped.
                byte[] data = names[i].getBytes();
                // Existing record IDs are overwritten and missing ones are appended; with 4
                // records stored and a third pair to write, IDs 5 and 6 are added. This relies on
                // addRecord handing out IDs 1, 2, 3… in order in the store this method builds.
                if (size < 1 + i * 2) {
                    // store is empty or doesn't have full record
                    store.addRecord(data, 0, data.length);
                } else {
                    // store has existing full record
                    store.setRecord(1 + i * 2, data, 0, data.length);
                }
                byte[] bytes = new byte[4];
                MissionCanvas.writeInt(bytes, 0, scores[i]);
                if (size < 1 + i * 2 + 1) {
                    // store is empty or doesn't have full record
                    store.addRecord(bytes, 0, 4);
                } else {
                    // store has existing full record
                    store.setRecord(1 + i * 2 + 1, bytes, 0, 4);
                }
            }
            store.closeRecordStore();
        }
        catch (Exception e) {
            // high score saving failure
        }
    }
    
    //  image loader
    protected static Image loadImage(Image img, String url) {
        // An image that is already loaded is returned as is, so callers can pass in their cached
        // field.
        if (img != null) {
            return img;
        }
        Image image = null;
        try {
            // Any failure, such as a missing resource, returns null, so callers must check the
            // result.
            image = Image.createImage(url);
        }
        catch (Exception e)  { }
        return image;
    }

}
