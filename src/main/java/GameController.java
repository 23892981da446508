/*
 * Runs a small game on a 128 by 128 pixel screen, one call to updateFrame per frame. updateFrame
 * picks an update routine by screenId (intro, title, laboratory shop, play, pause, scripted end
 * screens), then draws the block fade and switches screens when a fade-in completes. Play builds a
 * tile map from packed bits, spawns enemies or a boss through ScriptRunner, and updateActorLogic
 * moves each actor against the tiles and runs player input, the dash-and-hold attack, enemy AI and
 * boss AI. All state is held in static fields shared by these methods. Progress is written to and
 * read from a 32-byte slot of recordData per game mode.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameController extends GameView implements GameData
{
    /**
     * One flag per screenId. A clear flag makes updateFrame empty the sprite, runner and actor
     * pools, and makes that screen's update call its init routine, which sets the flag again.
     */
    public static boolean[] sceneLoaded = new boolean[16];
    public static boolean inputReset = false;
    /**
     * Chooses the routine updateFrame runs: 1 intro, 2 title, 3 laboratory, 4 play, 5 pause menu,
     * 6 game over, 7 ending, 10 buy screen script, 11 stops the main loop.
     */
    public static int screenId = 0;
    /**
     * Edge in pixels of each fade block. It doubles every frame of a fade-in and halves every
     * frame of a fade-out.
     */
    public static int fadeSize;
    /**
     * Sign gives the fade kind: positive covers the screen and then switches to the screen with
     * that id, negative uncovers it and switches nothing, zero means no fade.
     */
    public static int fadeDirection;
    /**
     * Frames left in the current fade. Play input and the pause key are ignored until it reaches
     * 0.
     */
    public static int fadeTimer;
    public static ScriptRunner mapActor;
    public static ScriptRunner playerRunner;
    public static ScriptRunner bossRunner;
    /**
     * Enemy runner the player's dash has grabbed and is holding. It is cleared by setPlayerState.
     */
    public static ScriptRunner attackTarget = null;
    /**
     * First pool slot of the enemy run found by initStage. enemyEndIndex is one past the last
     * enemy slot.
     */
    public static int firstEnemyIndex;
    public static int enemyEndIndex;
    /**
     * Enemies still to be defeated. The stage is cleared when it reaches 0 with no active boss.
     * spawnEnemy raises it, and each kill lowers it.
     */
    public static int enemyCounter;
    /**
     * Enemy total at stage start. It is 0 on boss stages and feeds the PERFECT bonus and the
     * perfect-chain test.
     */
    public static int enemyCount;
    public static TileMap tileMap;
    public static ToneChannel playerActor;
    public static ToneChannel bossActor;
    /**
     * Set when one throw knocks out every other enemy. It turns the clear message into PERFECT!!
     * and adds a bonus.
     */
    public static boolean perfectFlag;
    public static boolean debugUnlocked = false;
    /**
     * Written as 2 after score, lives or upgrade changes and as 16 at level start.
     */
    public static int cameraMode;
    public static int debugKeyCount = 0;
    /**
     * 0 on normal stages. On every tenth stage it is 1 to 4 and selects the boss script and the AI
     * routine.
     */
    public static int bossIndex;
    /**
     * Current stage. A negative value marks a cleared stage that startLevel turns into the next
     * one.
     */
    public static int stageNumber;
    /**
     * 0 for the story menu and 1 for the survival menu. It is set from menuIndex - 1 in
     * updateTitle.
     */
    public static int gameMode = 0;
    /**
     * 0 outside the tutorial, 1 to 3 for the running tutorial script, and negative once that step
     * is cleared.
     */
    public static int tutorialStep = 0;
    /**
     * Counts down after a stage clear or a death with a continue. At 1 it starts the fade to the
     * next screen.
     */
    public static int clearTimer;
    /**
     * Frames left until the dead player respawns or the game ends.
     */
    public static int deathTimer;
    /**
     * Frames of the stage banner at level start. While it is positive, updateActorLogic does
     * nothing.
     */
    public static int startTimer;
    /**
     * Frames of the white flash after a completed bonus word.
     */
    public static int superBonusTimer;
    /**
     * Treasure rain after a boss: 0 not started, 12 down to 2 banner frames, 1 raining, -1
     * finished.
     */
    public static int rainState;
    /**
     * Frames between rain drops. It drops by one every 32 frames down to 12.
     */
    public static int rainTimer;
    public static int rainSpawned;
    public static int treasureCount;
    public static int rainTick;
    public static int pendingSpawns;
    /**
     * Reset to 0 for each stage. When positive, a death sets clearTimer to 30 instead of waiting
     * for the respawn.
     */
    public static int hasContinue;
    public static String messageText;
    public static int messageTimer;
    public static int lives;
    public static int score;
    public static int reachLevel;
    public static int powerLevel;
    public static int speedLevel;
    public static int respawnCooldown;
    /**
     * Current run speed of the player. It ramps up by 128 per frame from 96 toward a cap set by
     * speedLevel.
     */
    public static int playerSpeed;
    /**
     * Script table index of anim_msg, the floating text spawned by spawnText.
     */
    public static int animMsgIndex;
    /**
     * Index of the item_ptrs table in ScriptRunner.code. spawnActor adds an item number to it.
     */
    public static int itemPtrIndex;
    /**
     * Letters collected toward a bonus word. Slots 0 to 3 are used, 95 marks an empty slot, and
     * saveGame writes all 8 bytes.
     */
    public static byte[] wordLetters = new byte[8];
    /**
     * 0 to 14. At 0 enemies get no AI keys. Higher values make enemies head straight for the
     * player more often.
     */
    public static int aiAggression;
    public static int attackDelayBase;
    public static int attackChance;
    public static int maxValue = 255;
    public static int noIndex;
    /**
     * Index into riseTable or fallTable for the current dash frame.
     */
    public static int attackStep;
    /**
     * Current dash reach in the same 8-units-per-tile scale as posX >> 7. It is 0 when no dash or
     * hold is running.
     */
    public static int attackRange;
    /**
     * 0 while the dash reach grows, 1 while it shrinks, 2 while an enemy is held at a fixed reach.
     */
    public static int attackPhase;
    public static int attackPhaseTimer;
    /**
     * Three 19-step vertical offset patterns for drawWave. One is picked at random on each call.
     */
    public static final byte[][] waveTable = {
        new byte[]{0, 1, 1, 2, 3, 3, 2, 1, 1, 0, -1, -1, -2, -3, -3, -2, -1, -1, 0}, new byte[]{0, 0, 1, 1, 2, 2, 3, 3, 3, 2, 2, 1, 0, -1, -2, -1, 0, 1, 0}, new byte[]{0, -1, -2, -3, -2, -1, 0, 1, 1, 2, 2, 2, 3, 3, 3, 2, 2, 1, 1}
    };
    /**
     * Amplitude multipliers for drawWave, chosen by frame count, so the wave changes height and
     * sign from frame to frame.
     */
    public static final byte[] waveSteps = {2, 3, -2, -3, 2, -1, 3};
    /**
     * Reach factors out of 128 for each rising dash frame. With reachLevel 0 the full reach is 32,
     * and step 0 gives 32 * 64 >> 7 = 16.
     */
    public static final int[] riseTable = {64, 96, 112, 120, 128};
    /**
     * Reach factors out of 128 for the shrinking dash frames. Reaching the end of this table ends
     * the dash.
     */
    public static final int[] fallTable = {112, 96, 64};
    /**
     * Set by updateEntity when moveVertical finds ground under the actor this frame.
     */
    public static boolean landedFlag;
    /**
     * Set by updateEntity when moveHorizontal was stopped by a type 2 tile.
     */
    public static boolean hitWall;
    /**
     * Neighbour mask for each auto-tile index, using the bit layout written in buildLevel.
     * Repeated masks offer random alternatives for the same shape.
     */
    public static final byte[] autoTileMasks = {0, 4, 2, 6, 6, 6, 6, 9, 9, 12, 10, 5, 3, 13, 11, 14, 7, 15, 8, 1, 0};
    /**
     * Top and bottom colours for drawGradient, one pair per world (stageNumber - 1) / 10 % 4.
     */
    public static final int[][] skyGradients = {
        new int[]{16711935, 4456516}, new int[]{255, 68}, new int[]{65280, 17408}, new int[]{16711680, 4456448}
    };
    /**
     * Inclusive range of mob_list types for each world in story mode. For example, world 1 draws
     * types 2 to 4.
     */
    public static final byte[][] spawnTable = {
        new byte[]{0, 2}, new byte[]{2,  4}, new byte[]{4, 6}, new byte[]{0, 7}
    };
    /**
     * First message line shown on the current page of drawMessage.
     */
    public static int pageStartLine;
    /**
     * Line currently being typed out.
     */
    public static int currentLine;
    /**
     * Cut position in the current line. Only text before charPos + 1 is drawn.
     */
    public static int charPos;
    /**
     * Set when a page is fully typed. drawMessage then waits for a key and blinks a cursor.
     */
    public static boolean pageDone;
    /**
     * Id of the message being shown. Any positive value replaces play with the message box until
     * it returns to 0.
     */
    public static int textState;
    public static Sprite titleSprite;
    public static int menuIndex;
    /**
     * True until any key is pressed on the title screen. Only then is the menu shown.
     */
    public static boolean waitingForKey;
    /**
     * Frames during which the shop ignores menu input after a purchase.
     */
    public static int buyCooldown;
    /**
     * Preview item of the shop rows 4 and 5. It is rebuilt while buyCooldown is 0.
     */
    public static ScriptRunner labItem;
    public static Sprite labBackground;
    /**
     * Slot 2 is filled each frame with the current sound label.
     */
    public static String[] titleLabels = {"STORY", "SURVIVAL", null, "EXIT"};
    public static final String[] storyLabels = {"NEW GAME", "CONTINUE", "TUTORIAL ", "BACK"};
    public static final String[] survivalLabels = {"NEW GAME", "CONTINUE", "LABORATORY", "TUTORIAL ", "BACK"};
    /**
     * Indexed by menuIndex: 0 title, 1 story, 2 survival.
     */
    public static final String[][] menuLabelSets = {titleLabels, storyLabels, survivalLabels};
    public static final String letterLabel = "LETTER " + GameData.priceTable[0][4] + " ";
    public static final String randomLabel = "RANDOM " + GameData.priceTable[0][5] + " ";
    /**
     * Shop rows: 0 leaves the shop, 1 to 3 are upgrades filled in when buyDirty is set, 4 and 5
     * are item rows to which updateLabItem appends a frame code.
     */
    public static String[] buyLabels = {"CONTINUE", null, null, null, letterLabel + "  ", randomLabel + "  "};
    /**
     * Asks updateLab to rebuild the upgrade labels with their current prices.
     */
    public static boolean buyDirty;
    public static String[] continueLabels = {"CONTINUE", null, "EXIT"};
    /**
     * Highlighted row of whichever menu is shown. It is shared by the title, shop and pause menus.
     */
    public static int menuCursor;
    /**
     * Opening width of the menu boxes: 12, 24, 48, 96, then 0 once doubling passes 128, which
     * means fully open.
     */
    public static int menuSlide;
    public static Random random = new Random(System.currentTimeMillis());

    public static void fillColorRect(int x, int y, int w, int h, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Under MIDP drawRect spans w + 1 by h + 1 pixels, so the border sits one pixel past the
     * filled area on the right and bottom.
     */
    public static void drawBox(int x, int y, int w, int h, int border, int fill)
    {
        graphics.setColor(fill);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(border);
        graphics.drawRect(x, y, w, h);
    }

    public static void resetInput()
    {
        inputReset = true;
        keyState = 0;
    }

    public static void updateFrame()
    {
        // While paused, nothing is updated or drawn.
        if (paused) return;
        ScriptRunner.graphics = graphics;
        graphics.setClip(0, 0, 128, 128);
        // A screen not yet loaded starts from empty sprite, runner and actor pools before its
        // update runs the init.
        if (!sceneLoaded[screenId])
        {
            Sprite.releaseAll();
            ScriptRunner.clearAll();
            Actor.resetPool();
        }
        switch (screenId)
        {
            case 1:
                updateScreen(screenId, "introScreen");
                break;
            case 2:
                updateTitle();
                break;
            case 3:
                updateLab();
                break;
            case 4:
                updateGame();
                break;
            case 5:
                updatePauseMenu();
                break;
            case 6:
                updateScreen(screenId, "gameOverScreen");
                break;
            case 7:
                updateScreen(screenId, "endingScreen");
                break;
            case 10:
                updateScreen(screenId, "buyScreen");
                break;
            // Screen 11 ends the game: the loop stops and sounds are silenced.
            case 11:
                paused = true;
                looping = false;
                ScriptRunner.stopSounds();
                break;
            default:
                break;
        }
        if (fadeDirection != 0)
        {

            // A fade-in that has reached full 16-pixel blocks keeps the screen black with LOADING
            // until the timer runs out. capFps is cleared meanwhile.
            if (fadeSize >= 16 && fadeDirection > 0)
            {

                capFps = false;
                fillColorRect(0, 0, 128, 128, 0);
                TextRenderer.drawText("LOADING...", 64, 64, 0, Sprite.ALIGN_CENTER);

            }
            else
            {
                // Otherwise the screen is cut into 8 by 8 cells of 16 pixels, and each cell gets a
                // centred black square. For example, fadeSize 4 draws a 4 by 4 square 6 pixels in
                // from each cell edge.
                graphics.setColor(0);
                for (int y = 0; y < 128; y += 16)
                {
                    for (int x = 0; x < 128; x += 16)
                    {
                        int size = min(fadeSize, 16);
                        graphics.fillRect(x + ((16 - size) / 2), y + ((16 - size) / 2), size, size);
                    }

                }

                // Fade-in sizes go 1, 2, 4, 8, 16. Fade-out sizes go 16, 8, 4, 2, 1, 0.
                if (fadeDirection > 0)
                    fadeSize = fadeSize << 1;
                else
                    fadeSize = fadeSize >> 1;
            }
            // Because the 5-frame timer is checked after drawing, a fade lasts six frames. A
            // fade-in switches screens on its sixth frame, with reload, so the screen left behind
            // is rebuilt next time it is shown.
            if (fadeTimer <= 0)
            {
                fadeTimer = 0;
                capFps = true;
                if (fadeDirection > 0)
                    setScreen(fadeDirection, true);
                fadeDirection = 0;
            }
            else
            {
                fadeTimer--;
            }
        }
        // Key bits 0x200000 or 0x400000 pause play only once the fade is done and no message box
        // is open. keyState is cleared so the same press is not read by the menu.
        if (((keyState & 0x200000) != 0 || (keyState & 0x400000) != 0) && screenId == 4 && fadeTimer == 0 && textState == 0)
        {
            keyState = 0;
            screenId = 5;
            initPauseMenu();
        }
    }

    public static void startFadeOut(int screen)
    {
        fadeSize = 16;
        // Only the sign matters here: a negative direction never calls setScreen, so the current
        // screen stays and is uncovered.
        fadeDirection = -screen;
        fadeTimer = 5;
    }

    /**
     * screen is shown once the screen is covered.
     */
    public static void startFadeIn(int screen)
    {
        // Starting at 1, the blocks double on each frame. The covered screen then shows LOADING
        // for two frames before setScreen runs.
        fadeSize = 1;
        fadeDirection = screen;
        fadeTimer = 5;
    }

    public static void setScreen(int screen, boolean reload)
    {
        // The flag of the screen being left is cleared, not that of the new one, so returning to
        // it later runs its init again.
        if (reload)
            sceneLoaded[screenId] = false;
        screenId = screen;
    }

    public static void loadResources()
    {
        // Script data must be loaded before the two name lookups that follow. The intro then
        // starts without a reload.
        ScriptRunner.loadData();
        animMsgIndex = ScriptRunner.indexOfName("anim_msg");
        itemPtrIndex = ScriptRunner.indexOfName("item_ptrs");
        setScreen(1, false);
    }

    public static void initStage()
    {
        firstEnemyIndex = 0;
        enemyEndIndex = 0;
        enemyCounter = 0;
        perfectFlag = false;
        bossRunner = null;
        bossActor = null;
        // Sorting comes first so that the enemy runners sit side by side in the pool. The scan
        // below depends on that order.
        ScriptRunner.sortPool();
        // firstEnemyIndex..enemyEndIndex is taken as one contiguous run of enemies (tags 2..14) in
        // the sorted pool. Every later loop over that range casts each entry to ToneChannel.
        for (int index = 0; index < ScriptRunner.activeCount; index++)
        {
            ScriptRunner runner = ScriptRunner.pool[index];
            // Actors with 8 or fewer attrs are skipped, because syncPrevious writes attrs[7] and
            // attrs[8].
            if (runner.actor != null && runner.actor.attrs.length > 8)
            {
                switch (runner.actor.tag)
                {

                    case 1:
                        playerRunner = runner;
                        playerActor = (ToneChannel)runner.actor;
                        break;

                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                        // The first enemy sets both bounds. Each enemy then moves the end one
                        // further, so enemyEndIndex ends one past the last enemy.
                        if (firstEnemyIndex == 0)
                        {
                            firstEnemyIndex = index;
                            enemyEndIndex = index;
                        }
                        enemyEndIndex++;
                        enemyCounter++;
                        break;

                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        bossRunner = runner;
                        bossActor = (ToneChannel)runner.actor;
                        break;
                }
                // Each counted actor's previous position is set to its current one, so its first
                // movement sweep starts where it stands.
                syncPrevious(runner.actor);
            }
        }

        // On a boss stage every enemy slot starts with flag 0 cleared and both counts at 0.
        // spawnEnemy later sets flag 0 on a free slot and counts it.
        if (bossRunner != null)
        {
            for (int i = firstEnemyIndex; i < enemyEndIndex; i++)
                ((ToneChannel)ScriptRunner.pool[i].actor).setFlag(0, false);

            enemyCount = enemyCounter = 0;
        }
        else
        {
            enemyCount = enemyCounter;
        }
    }

    public static void consumeKeys(int keys)
    {
        // Clearing the bits in the shared keyState and copying it to the player stops a held key
        // from acting again this frame. For example, consumeKeys(16) drops 0x10 so a held attack
        // key does not start a new dash.
        keyState &= ~keys;
        playerActor.keys = keyState;
    }

    public static void applyPickup(ToneChannel mover)
    {
        cameraMode = 2;
        // Tags 38 to 41 raise one stat, capped at 3 (lives at 9). The pickup's name changes only
        // when the raise happens.
        if (mover.tag >= 38 && mover.tag <= 41)
        {
            switch (mover.tag)
            {

                case 38:
                    if (speedLevel < 3)
                    {
                        speedLevel++;
                        mover.name = "SPEED UP";
                    }
                    break;

                case 39:
                    if (reachLevel < 3)
                    {
                        reachLevel++;
                        mover.name = "REACH UP";
                    }
                    break;

                case 40:
                    if (powerLevel < 3)
                    {
                        powerLevel++;
                        mover.name = "POWER UP";
                    }
                    break;

                case 41:
                    if (lives < 9)
                    {
                        lives++;
                        mover.name = "LIFE UP";
                    }
                    break;
            }
        }
        else
        if (mover.tag == 31)
            addLetter(GameData.letterNames[mover.currentFrame - 28].charAt(0));
    }

    /**
     * Returns true when the hit lands. A tag 19 hazard uses that result to free itself.
     */
    public static boolean hurtPlayer(ToneChannel source)
    {
        // It fails while the player is already in state 11, during respawnCooldown after a
        // respawn, and in the first two steps of a dash. With a non-null source the two actors
        // must also collide.
        if (playerActor.phase != 11 && respawnCooldown == 0 && (playerActor.phase != 9 || attackStep >= 2 || attackPhase != 0) && (source == null || collides(playerActor, source)))
        {
            // Even a null source puts the player into state 11 and starts deathTimer, but only a
            // real source costs a life.
            playerRunner.setTarget(11);
            if (source != null)
                lives--;
            deathTimer = 40;
            cameraMode = 2;
            attackRange = 0;
            return true;
        }
        return false;
    }

    public static void setPlayerState(int state)
    {
        // Dropping the reach and the held enemy first means no enemy stays attached to a player
        // who leaves the dash.
        attackRange = 0;
        attackTarget = null;
        playerRunner.setTarget(state);
    }

    public static void drawWave(int from, int to, int y, int height)
    {
        // A new pattern is picked on each call, so the wave flickers from frame to frame.
        byte[] waveData = waveTable[randomInt(3)];
        int stepCount = waveData.length;
        byte stepSize = waveSteps[(frameCount & 0xff) % waveSteps.length];
        // Positions are kept in 1/128 pixel so the steps spread evenly. From 0 to 38 over 19
        // steps, each step is (38 << 7) / 19 = 256, which is 2 pixels.
        int stepWidth = (to - from << 7) / stepCount;
        int currentX = from << 7;

        for (int i = 0; i < stepCount; i++)
        {
            // Upper line: the pattern value times stepSize above or below y.
            graphics.fillRect(currentX >> 7, y + waveData[i] * stepSize, (currentX + stepWidth >> 7) - (currentX >> 7), height);
            // Second line: the pattern shifted by half its length, mirrored in sign and at half
            // amplitude.
            graphics.fillRect(currentX >> 7, y - waveData[(i + stepCount / 2) % stepCount] * stepSize / 2, (currentX + stepWidth >> 7) - (currentX >> 7), height);
            currentX += stepWidth;
        }

    }

    public static void updateDash()
    {
        switch (attackPhase)
        {

        case 0:
            // The full reach is 32 + 24 * reachLevel, and the table scales it out of 128. At
            // reachLevel 1 it is 56, so step 0 gives 28 and step 4 gives 56.
            attackRange = ((32 + 24 * reachLevel) * riseTable[attackStep]) >> 7;
            attackStep++;
            if (attackStep >= riseTable.length)
            {
                attackStep = 0;
                attackPhase = 1;
                attackPhaseTimer = 0;
            }
            break;

        case 1:
            attackRange = ((32 + 24 * reachLevel) * fallTable[attackStep]) >> 7;
            attackStep++;
            if (attackStep >= fallTable.length)
            {
                // The last fallTable frame ends the dash. The player returns to state 3 and the
                // attack key is consumed.
                setPlayerState(3);
                consumeKeys(16);
            }
            break;
        }
        // Reach is converted to screen pixels with the same 96/128 scale that turns posX >> 7 into
        // pixels.
        int rangeScaled = (attackRange * 96) >> 7;
        // Actor.viewX and Actor.viewY hold the horizontal centring offset set in
        // startLevel and the vertical scroll set in updateGame.
        int startX = (((playerActor.posX >> 7) * 96) >> 7) - Actor.viewX;
        int startY = ((((playerActor.posY >> 7) * 96) >> 7) - 11) - Actor.viewY;
        // A flipped player gets the wave drawn to its left, spanning rangeScaled pixels. Otherwise
        // it starts 3 pixels to the right. Both ways it is 3 pixels shorter.
        if (playerActor.flipped)
        {
            startX -= rangeScaled;
            rangeScaled -= 3;
        }
        else
        {
            startX += 3;
            rangeScaled -= 3;
        }
        // The clip is reset to the full screen before the wave is drawn, since earlier drawing may
        // have narrowed it.
        graphics.setClip(0, 0, 128, 128);
        graphics.setColor(100, 200, 250);
        drawWave(startX, startX + rangeScaled, startY, 1);
    }

    public static int tileType(int x, int y)
    {
        // Returns 0 for an empty tile and 1 for other tiles. It returns 2 only for a non-negative
        // value with bit 0x80 set. Movement treats 2 as a wall and moveVertical treats any
        // non-zero tile as ground.
        int tile = tileMap.getTile(x, y);
        if (tile != 0)
        {
            if ((tile & 0x80) != 0)
            {
                if (tile < 0)
                    return 1;
                return 2;
            }
            return 1;
        }
        return 0;
    }

    public static boolean moveHorizontal(Actor actor)
    {
        // Positions use 1024 units per tile. attrs[7] holds last frame's posX, so oldX is the
        // column the actor came from.
        int oldX = actor.attrs[7] / 1024;
        int dir = sign(actor.tileX - oldX);
        int newX;

        // With no column change, only the current column is tested in the row above the feet. An
        // actor found overlapping a type 2 tile is put back at its previous x.
        if (dir == 0)
        {
            if (tileType(actor.tileX, actor.tileY - 1) == 2)
            {
                actor.posX = actor.attrs[7];
                actor.tileX = oldX;
                return true;
            }
        }
        else
        {
            // The sweep tests every column from the old one up to the new one. Going from column 5
            // to 7, it tests columns 5, 6 and 7. The first type 2 tile restores the previous x and
            // reports a block.
            newX = actor.tileX + dir;
            actor.tileX = oldX;
            while (actor.tileX != newX)
            {
                if (tileType(actor.tileX, actor.tileY - 1) == 2)
                {
                    actor.posX = actor.attrs[7];
                    actor.tileX = oldX;
                    return true;
                }
                actor.tileX += dir;
            }
            // The loop stops one step past the current column; this steps back so tileX ends
            // where it began.
            actor.tileX -= dir;
        }
        // An unblocked move becomes the previous position for next frame's sweep.
        actor.attrs[7] = actor.posX;
        return false;
    }

    public static boolean moveVertical(Actor actor)
    {
        // posY grows downward, so a smaller value than last frame means the actor is rising.
        if (actor.posY < actor.attrs[8])
        {
            // A rising player with a type 2 tile four rows above has attrs[1] negated.
            if (actor.tag == 1 && tileType(actor.tileX, actor.tileY - 4) == 2)
                actor.attrs[1] = -actor.attrs[1];
        }
        else
        {
            int endRow = actor.tileY + 1;
            // While falling, each row from last frame's row down to the current one is tested.
            // Going from row 5 to row 7 tests 5, 6 and 7. The first non-empty tile snaps posY to
            // that row and reports a landing.
            for (actor.tileY = actor.attrs[8] / 1024; actor.tileY < endRow; actor.tileY++)
            {
                if (tileType(actor.tileX, actor.tileY) != 0)
                {
                    actor.posY = actor.tileY << 10;
                    actor.attrs[8] = actor.posY;
                    return true;
                }
            }

            // No ground found: the loop left tileY one row too far.
            actor.tileY--;
        }
        actor.attrs[8] = actor.posY;
        return false;
    }

    public static void updateEntity(Actor actor)
    {
        landedFlag = false;
        hitWall = false;
        // A blocked sideways move can still leave the actor inside a type 2 tile. It is then
        // pushed along its row until a column that is not type 2 is found.
        if (moveHorizontal(actor))
        {
            if (tileType(actor.tileX, actor.tileY - 1) == 2)
            {
                // The search runs against the facing: +1 for a flipped actor, -1 otherwise. It
                // turns back at either map edge.
                int dir = ((ToneChannel)actor).flipped ? 1 : -1;
                int newX = actor.tileX;
                int row = actor.tileY - 1;
                do
                {
                    newX += dir;
                    if (newX < 0)
                    {
                        newX = 0;
                        dir = -dir;
                    }
                    else
                    if (newX >= tileMap.width)
                    {
                        newX = tileMap.width - 1;
                        dir = -dir;
                    }
                } while (tileType(newX, row) == 2);
                // row + 1 is the actor's own tileY, so only the column changes.
                setPosition(actor, newX, row + 1);
            }
            hitWall = true;
        }
        landedFlag = moveVertical(actor);
    }

    public static void syncPrevious(Actor actor)
    {
        // Copying the current position makes the next moveHorizontal and moveVertical sweep start
        // here instead of from an old spot.
        actor.attrs[7] = actor.posX;
        actor.attrs[8] = actor.posY;
    }

    public static void setPosition(Actor actor, int x, int y)
    {
        // The column is kept within 1 to width - 1. Tile coordinates become 1024-unit positions,
        // so setPosition(a, 0, 3) gives posX 1024 and posY 3072.
        if (x < 1)
            x = 1;
        else
        if (x > tileMap.width - 1)
            x = tileMap.width - 1;
        actor.posX = x << 10;
        actor.posY = y << 10;
        syncPrevious(actor);
    }

    public static void sortEnemies()
    {
        // attrs[26] is each enemy's horizontal distance to the player. Inactive enemies get
        // Integer.MAX_VALUE so they sort last.
        for (int i = firstEnemyIndex; i < enemyEndIndex; i++)
        {
            ToneChannel mover = (ToneChannel)ScriptRunner.pool[i].actor;
            mover.attrs[26] = mover.active ? abs(playerActor.posX - mover.posX) : 0x7fffffff;
        }

        // An exchange sort of the pool slots inside the enemy range. The range bounds stay the
        // same, so nearest-first scans in findNeighbor and the dash facing hold.
        for (int j = firstEnemyIndex; j < enemyEndIndex - 1; j++)
        {
            ScriptRunner runner = ScriptRunner.pool[j];
            for (int k = j + 1; k < enemyEndIndex; k++)
            {
                ScriptRunner other = ScriptRunner.pool[k];
                if (runner.actor.attrs[26] > other.actor.attrs[26])
                {
                    ScriptRunner.pool[j] = other;
                    ScriptRunner.pool[k] = runner;
                    // After a swap the slot's smaller element is the one further compared.
                    runner = other;
                }
            }

        }

    }

    public static int findBlockingActor(Actor actor)
    {
        for (int i = firstEnemyIndex; i < enemyEndIndex; i++)
        {
            ToneChannel mover = (ToneChannel)ScriptRunner.pool[i].actor;
            // Only a stopped (held) enemy on the same row within two tiles blocks. The result is 2
            // when it is to the right or level, and 1 when to the left.
            if (mover.active && mover.stopped && actor.tileY == mover.tileY && abs(actor.posX - mover.posX) < 2048)
                return mover.posX >= actor.posX ? 2 : 1;
        }

        return 0;
    }

    public static ScriptRunner findNeighbor(ToneChannel mover)
    {
        for (int i = firstEnemyIndex; i < enemyEndIndex; i++)
        {
            ScriptRunner runner = ScriptRunner.pool[i];
            ToneChannel other = (ToneChannel)runner.actor;
            // Returns the first enemy in sorted order within one row and 1.5 tiles that is neither
            // dying (phase above 11) nor the mover itself. An enemy with attrs[25] == 2 counts
            // only when the mover faces it.
            if (other.active && other != mover && other.phase <= 11 && (other.attrs[25] != 2 || mover.posX > other.posX == mover.flipped) && abs(mover.tileY - other.tileY) < 2 && abs(mover.posX - other.posX) < 1536)
                return runner;
        }

        return null;
    }

    public static boolean collides(ToneChannel mover, ToneChannel other)
    {
        // Horizontal reach is (width A + width B) * 56 units. The vertical gap goes to pixels
        // through /89 then *96 >> 7: a gap of 1024 gives 11, then 8. It is checked against the
        // frame height of whichever actor is lower.
        if (abs(mover.posX - other.posX) < (mover.getWidth() + other.getWidth()) * 56)
        {
            int gap = ((mover.posY - other.posY) / 89 * 96) >> 7;
            if (gap > 0)
                return gap < mover.getHeight();
            else
                return -gap < other.getHeight();
        }
        else
        {
            return false;
        }
    }

    public static void addLetter(char c)
    {
        int slot;
        // wordLetters slots hold 95 when empty; the letter goes into the first empty slot.
        for (slot = 0; slot < 4 && wordLetters[slot] != 95; slot++) ;
        // When the stored letter lands in slot 3, the fourth, the word is complete and is checked
        // against each wordList entry character by character.
        wordLetters[slot] = (byte)c;
        if (slot == 3)
        {
            int word;
            for (word = 0; word < GameData.wordList.length; word++)
            {
                boolean matches = true;
                for (int k = 0; k < 4; k++)
                {
                    if (wordLetters[k] == GameData.wordList[word].charAt(k))
                        continue;
                    matches = false;
                    break;
                }

                if (!matches)
                    continue;
                // A match picks one random bonusRewards row: [0] is points and [1] is extra
                // lives. A miss during play gives 500 points instead.
                int reward = randomInt(GameData.bonusRewards.length);
                int extraLives = GameData.bonusRewards[reward][1];
                messageText = "SUPER BONUS!";
                messageTimer = 64;
                superBonusTimer = 16;
                if (screenId == 4)
                {
                    spawnText(null, playerActor.posX - 3072, playerActor.posY, GameData.bonusRewards[reward][0]);
                    spawnText("LIFE +" + extraLives, playerActor.posX + 3072, playerActor.posY, 0);
                }
                lives += extraLives;
                break;
            }

            // The slots are emptied whether or not a word matched, so the next letter starts a new
            // word.
            for (int k = 0; k < 4; k++)
                wordLetters[k] = 95;

            // word equals the list length only when the search found no match.
            if (word == GameData.wordList.length && screenId == 4)
                spawnText(null, playerActor.posX, playerActor.posY, 500);
        }
    }

    public static void spawnText(String text, int x, int y, int points)
    {
        // Nothing to show: no text and no points.
        if (points == 0 && text == null)
            return;
        // The floating text is a new anim_msg runner at the given position.
        ScriptRunner runner = ScriptRunner.allocate(animMsgIndex);
        runner.start(0);
        runner.actor.posX = x;
        runner.actor.posY = y;
        if (text != null)
        {
            runner.actor.name = text;
        }
        else
        {
            int scoreRemainder = score % 10000;
            // In story mode, a gain that carries score past a multiple of 10000 shows LIFE UP and
            // adds a life. For example, 19800 plus 300 gives 9800 + 300 = 10100. A sum of exactly
            // 10000 does not count, and neither does a single gain of 10000 or more.
            if (gameMode == 0 && points < 10000 && scoreRemainder + points > 10000)
            {
                runner.actor.name = "LIFE UP";
                lives++;
            }
            else
            {
                runner.actor.name = "+" + points;
            }
            // The points are scored in either case. Only the shown text differs.
            score += points;
            cameraMode = 2;
        }
    }

    public static void spawnActorText(ToneChannel mover)
    {
        // An actor with a name shows only that name, and its attrs[10] points are not scored.
        spawnText(mover.name, mover.posX, mover.posY, mover.attrs[10]);
    }

    public static void showDamage(Actor actor)
    {
        // A kill by holding drops a group 0 item before the score text.
        createActor(actor.posX, actor.posY, 0);
        spawnActorText((ToneChannel)actor);
    }

    public static ScriptRunner spawnActor(int x, int y, int item)
    {
        // The low 16 bits of the item_ptrs entry give the script to run. Entry 0 is started, then
        // entry 2.
        ScriptRunner runner = ScriptRunner.allocate(ScriptRunner.code[itemPtrIndex + item] & 0xffff);
        runner.start(0);
        runner.start(2);
        runner.actor.posX = x;
        runner.actor.posY = y;
        return runner;
    }

    public static void spawnEnemy()
    {
        // The first inactive enemy slot is reused. It comes in at row 0, at column 20 or 1
        // depending on whether enemyCounter is odd or even.
        for (int i = firstEnemyIndex; i < enemyEndIndex; i++)
        {
            ScriptRunner runner = ScriptRunner.pool[i];
            if (!runner.actor.active)
            {
                setPosition(runner.actor, (enemyCounter & 1) != 0 ? 20 : 1, 0);
                ((ToneChannel)runner.actor).setFlag(0, true);
                runner.setTarget(3);
                break;
            }
        }

        // The count goes up even when no slot was free.
        enemyCounter++;
    }

    public static ScriptRunner createActor(int x, int y, int group)
    {
        // Group 0 items are numbered from 1. Group 1 items follow all of group 0. Group 2 is item
        // 0, a letter.
        int item = 1;
        if (group == 2)
            item = 0;
        if (group == 1)
        {
            // For group == 1 the kind is drawn from 0..1023: up to 350 (about 34%) uses group 1,
            // 351..699 a letter, 700 and up group 0.
            int draw = random.nextInt() & 0x3ff;
            if (draw > 350)
            {
                if (draw < 700)
                {
                    group = 2;
                    item = 0;
                }
                else
                {
                    group = 0;
                }
            }
            else
            {
                item = GameData.itemWeights[0].length + 1;
            }
        }
        // Groups 0 and 1 add a weighted pick from their own itemWeights row.
        if (group < 2)
            item += pickWeighted(GameData.itemWeights[group]);
        ScriptRunner runner = spawnActor(x, y, item);
        if (group == 2)
            ((ToneChannel)runner.actor).currentFrame = (byte)(28 + randomInt(GameData.letterNames.length));
        return runner;
    }

    public static void updateBossAI()
    {
        // attrs[23] is the boss's blink time after a hit. Flag 4 toggles each frame and ends set.
        // No AI runs and the boss cannot hurt the player meanwhile.
        if (bossActor.attrs[23] > 0)
        {
            bossActor.attrs[23]--;
            bossActor.setFlag(4, bossActor.attrs[23] == 0 ? true : toggle);
            return;
        }
        if (bossActor.phase > 11)
            return;
        int state = -1;
        // Boss 1 uses chooseAiMove and bosses 2 to 4 use chooseAiAttack. -1 keeps the current
        // state.
        switch (bossIndex)
        {
            case 1:
                state = chooseAiMove();
                break;
            case 2:
                state = chooseAiAttack();
                break;
            case 3:
                state = chooseAiAttack();
                break;
            case 4:
                state = chooseAiAttack();
                break;
        }
        if (state != -1)
            bossRunner.setTarget(state);
        // Touching the boss hurts the player, except in phase 13.
        if (bossActor.attrs[23] == 0 && bossActor.phase != 13)
            hurtPlayer(bossActor);
    }

    public static int chooseAiMove()
    {
        // A landing test is made on every call, before any phase checks.
        boolean landed = moveVertical(bossActor);
        if (bossActor.phase < 9)
        {
            // Airborne before phase 6 gives state 8. A boss that landed but still has positive
            // attrs[1] goes to state 3.
            if (!landed && bossActor.phase < 6)
                return 8;
            if (landed && bossActor.attrs[1] > 0)
                return 3;
            // Within three columns of the edge it is facing, the boss turns around.
            if (bossActor.tileX < 3 && bossActor.flipped || bossActor.tileX >= tileMap.width - 3 && !bossActor.flipped)
            {
                bossActor.flipped = !bossActor.flipped;
                if (landed)
                    return 3;
            }
            if (bossActor.phase == 3 && landed)
            {
                // On the ground in state 3: draws 0 to 24 face left and 25 to 49 face right, both
                // with state 4. Fewer than 2 enemies gives state 10. In the lowest quarter of the
                // map, a draw below 75 faces left and any other faces right, both with state 6.
                // For example, draw 60 with 3 enemies low on the map gives a left-facing state 6.
                int draw = randomInt(100);
                if (draw < 50)
                    if (draw < 25)
                    {
                        bossActor.flipped = true;
                        return 4;
                    }
                    else
                    {
                        bossActor.flipped = false;
                        return 4;
                    }
                if (enemyCounter < 2)
                    return 10;
                if (bossActor.tileY > (3 * tileMap.height) / 4)
                    if (draw < 75)
                    {
                        bossActor.flipped = true;
                        return 6;
                    }
                    else
                    {
                        bossActor.flipped = false;
                        return 6;
                    }
            }
        }
        else
            if (bossActor.phase == 11)
            {
                // Each time phase 11 is reached, one enemy is spawned and the boss returns to
                // state 3.
                spawnEnemy();
                return 3;
            }
        return -1;
    }

    public static int chooseAiAttack()
    {
        // During phases 4 to 7 the boss is kept inside the map: near the top it gets state 6, near
        // the bottom state 5, and near the side it faces state 9.
        if (bossActor.phase >= 4 && bossActor.phase <= 7)
        {
            if (bossActor.tileY < 2)
                return 6;
            if (bossActor.tileY > tileMap.height - 3)
                return 5;
            if (bossActor.tileX < 5 && bossActor.flipped || bossActor.tileX >= tileMap.width - 5 && !bossActor.flipped)
                return 9;
        }
        else
            if (bossActor.phase == 3)
            {
                // In state 3, a 0 to 15 draw below 4 gives state 4. Draws 8 to 15 with fewer than
                // 3 enemies give state 10. Otherwise a second draw picks state 6 with 5 chances in
                // 8 and state 7 with 3.
                int draw = random.nextInt() & 0xf;
                if (draw < 4)
                    return 4;
                if (draw > 7 && enemyCounter < 3)
                    return 10;
                if ((random.nextInt() & 7) < 5)
                    return 6;
                else
                    return 7;
            }
            else
                if (bossActor.phase == 11)
                {
                    spawnEnemy();
                    return 3;
                }
        return -1;
    }

    public static void updateEnemy(ScriptRunner runner)
    {
        ToneChannel mover = (ToneChannel)runner.actor;
        boolean held = false;
        boolean hurtsPlayer = false;
        // attrs[24] is the enemy's gauge unit. The grab, throw, shake and kill thresholds on
        // attrs[30] are multiples of it.
        int gaugeUnit = mover.attrs[24];
        // Phase 11 is a thrown enemy. It damages the boss, knocks out neighbours and bounces off
        // walls until it dies or stops.
        if (mover.phase == 11)
        {
            if (bossRunner != null && bossActor.active)
            {
                // Bit 4 of attrs[25] makes a thrown enemy dangerous to the player instead of to
                // the boss.
                hurtsPlayer = (mover.attrs[25] & 4) != 0;
                if (hurtsPlayer)
                {
                    hurtPlayer(mover);
                }
                else
                if (collides(bossActor, mover))
                {
                    // attrs[10] is the boss's remaining hits here. At 0 it is reused as the boss's
                    // points: stageNumber / 10 * 500, which is 1000 on stage 20.
                    bossActor.attrs[10]--;
                    if (bossActor.attrs[10] <= 0)
                    {
                        bossRunner.setTarget(13);
                        bossActor.attrs[10] = stageNumber / 10 * 500;
                        spawnActorText(bossActor);
                        // Defeating the boss ends every active enemy, each worth 30 points.
                        for (int j = firstEnemyIndex; j < enemyEndIndex; j++)
                        {
                            ScriptRunner other = ScriptRunner.pool[j];
                            if (other.actor.active)
                            {
                                other.actor.attrs[10] = 30;
                                other.setTarget(13);
                                spawnActorText((ToneChannel)other.actor);
                            }
                        }

                        enemyCounter = 0;
                    }
                    else
                    {
                        enemyCounter--;
                        // A boss hit that is not fatal costs the thrown enemy and starts 24 frames
                        // of boss blinking.
                        bossActor.attrs[23] = 24;
                        bossRunner.setTarget(3);
                        runner.setTarget(13);
                        spawnActorText(mover);
                    }
                    return;
                }
            }
            if (!hurtsPlayer)
            {
                ScriptRunner neighborRunner;
                // At most enemyCounter - 1 neighbours are looked up, each one the nearest found by
                // findNeighbor.
                for (int k = enemyCounter; --k > 0 && (neighborRunner = findNeighbor(mover)) != null; )
                {
                    ToneChannel neighbor = (ToneChannel)neighborRunner.actor;
                    // Two thrown enemies that meet both die, so the counter drops by 2.
                    if (neighbor.phase == 11)
                    {
                        neighborRunner.setTarget(13);
                        runner.setTarget(13);
                        spawnActorText(neighbor);
                        spawnActorText(mover);
                        enemyCounter -= 2;
                        return;
                    }
                    if (neighbor.phase >= 11 || neighborRunner == attackTarget)
                        continue;
                    // Meeting an attrs[25] == 2 enemy turns the thrown one around instead of
                    // knocking it out.
                    if (neighbor.attrs[25] == 2)
                    {
                        mover.flipped = !mover.flipped;
                        return;
                    }
                    // Points double along a chain. attrs[21] is reset to 0 on throw, so knocks
                    // give 25, 50, 100 and so on.
                    neighbor.attrs[10] = 25 << mover.attrs[21];
                    mover.attrs[21]++;
                    ScriptRunner.playSound(1, 1);
                    neighborRunner.setTarget(12);
                    spawnActorText(neighbor);
                    createActor(neighbor.posX, neighbor.posY, 1);
                    enemyCounter--;
                    // Perfect when only the thrower is left and its chain knocked every other
                    // enemy, that is enemyCount - 1 of them.
                    if (enemyCounter == 1 && mover.attrs[21] == enemyCount - 1)
                        perfectFlag = true;
                    // The knocked enemy drops to the thrower's row.
                    neighbor.tileY = mover.tileY;
                    neighbor.posY = mover.tileY << 10;
                }
            }

            // A thrown enemy gets attrs[0] 920. Over an empty tile attrs[1] is 816. On a tile,
            // posY snaps to the row and attrs[1] is 0.
            mover.attrs[0] = 920;
            if (tileType(mover.tileX, mover.tileY) == 0)
            {
                mover.attrs[1] = 816;
            }
            else
            {
                mover.posY = mover.tileY << 10;
                mover.attrs[1] = 0;
            }
            // attrs[29] is the wall side updateActorLogic records when hitWall is set. For a
            // thrown enemy it means a bounce.
            boolean bounced = mover.attrs[29] != 0;
            if (bounced)
            {
                mover.attrs[29] = 0;
                mover.flipped = !mover.flipped;
                ScriptRunner.playSound(0, 1);
            }
            if (bounced)
            {
                // A throw that hurts the player stops after 2 bounces: state 3 and bit 4 cleared.
                if (hurtsPlayer)
                {
                    mover.attrs[28]++;
                    if (mover.attrs[28] >= 2)
                    {
                        runner.setTarget(3);
                        mover.attrs[25] &= ~4;
                    }
                }
                else
                {
                    // Bounces on the bottom row count in attrs[28] and all others in attrs[20].
                    // Two bottom bounces or 8 others kill the enemy. Any other bounce scores 10
                    // and restores attrs[10] to 30.
                    if (mover.tileY >= tileMap.height - 1)
                        mover.attrs[28]++;
                    else
                        mover.attrs[20]++;
                    if (mover.attrs[28] >= 2 || mover.attrs[20] >= 8)
                    {
                        runner.setTarget(13);
                        spawnActorText(mover);
                        enemyCounter--;
                    }
                    else
                    {
                        mover.attrs[10] = 10;
                        spawnActorText(mover);
                        mover.attrs[10] = 30;
                    }
                }
            }
            return;
        }
        if (mover.phase >= 12)
            return;
        if (attackRange > 0)
        {
            int rise = playerActor.posY - mover.posY;
            // The dash reaches an enemy no higher than the player, within 1.5 tiles above it, and
            // on the side the player faces.
            if (rise >= 0 && rise < 1536 && playerActor.flipped == playerActor.posX > mover.posX)
            {
                // Horizontal gap in 8-units-per-tile, less 8, compared with the dash reach.
                int distance = abs(playerActor.posX - mover.posX >> 7) - 8;
                if (distance <= attackRange)
                {
                    if (playerActor.phase == 9)
                    {
                        if (mover.phase < 10)
                        {
                            // Enemies with attrs[25] == 1 cannot be grabbed, and the dash ends at
                            // once.
                            if (mover.attrs[25] != 1)
                            {
                                // Grab: enemy to state 10 with its script run at once, gauge 1,
                                // grace 3840, 15 points, pulled onto the player's row. The player
                                // holds in state 10 with the reach fixed at the enemy's distance.
                                attackTarget = runner;
                                runner.setTarget(10);
                                runner.runScript();
                                mover.attrs[30] = 1;
                                mover.attrs[27] = 3840;
                                mover.attrs[10] = 15;
                                mover.posY = playerActor.posY;
                                mover.tileY = playerActor.tileY;
                                playerRunner.setTarget(10);
                                attackPhase = 2;
                                attackRange = distance + 8;
                                return;
                            }
                            setPlayerState(3);
                        }
                        else
                        if (mover.phase == 10 && (attackTarget == runner || attackTarget == null))
                        {
                            // attrs[30] is the hold gauge measured in attrs[24] units (gaugeUnit).
                            // At 2 * gaugeUnit or more and within 4 units the enemy is thrown;
                            // below that the hold goes on.
                            if (mover.attrs[30] >= gaugeUnit * 2 && distance <= 4)
                            {
                                // Throw: the enemy takes the player's facing, bounce and chain
                                // counts reset, and it flies as state 11 worth 15 points.
                                mover.flipped = playerActor.flipped;
                                mover.attrs[28] = 0;
                                mover.attrs[20] = 0;
                                ScriptRunner.playSound(0, 1);
                                runner.setTarget(11);
                                mover.attrs[10] = 15;
                                mover.attrs[21] = 0;
                                setPlayerState(3);
                            }
                            else
                            {
                                // Not ready to throw: the hold goes on at the enemy's distance.
                                playerRunner.setTarget(10);
                                attackPhase = 2;
                                attackRange = distance + 8;
                                attackTarget = runner;
                            }
                            return;
                        }
                    }
                    else
                    if (playerActor.phase == 10 && attackTarget == runner && mover.phase == 10)
                    {
                        held = true;
                        // Each frame of holding adds 192 + 128 * powerLevel: 192 at level 0, 576
                        // at level 3. Past 4 * gaugeUnit - 2 the enemy is destroyed.
                        mover.attrs[30] += 192 + 128 * powerLevel;
                        // Holding refreshes the grace time, so the gauge does not drain while it
                        // is being filled.
                        mover.attrs[27] = 3840;
                        if (mover.attrs[30] > gaugeUnit * 4 - 2)
                        {
                            enemyCounter--;
                            runner.setTarget(13);
                            showDamage(mover);
                            setPlayerState(3);
                            consumeKeys(16);
                            return;
                        }
                    }
                }
            }
        }
        // An enemy is stopped while its gauge is between 0 and 2 * gaugeUnit; findBlockingActor
        // treats stopped enemies as walls.
        mover.stopped = mover.attrs[30] > 0 && mover.attrs[30] < gaugeUnit * 2;
        if (mover.phase == 10)
        {
            // A held enemy stops moving. With no tile under it, it falls (attrs[1] 768, attrs[3]
            // 28) and the player lets go.
            mover.attrs[0] = 0;
            mover.attrs[2] = 0;
            if (tileType(mover.tileX, mover.tileY) == 0)
            {
                if (playerActor.phase == 10 && attackTarget == runner)
                {
                    playerRunner.setTarget(3);
                    consumeKeys(16);
                }
                mover.attrs[1] = 768;
                mover.attrs[3] = 28;
                mover.moving = true;
            }
            else
            {
                mover.attrs[0] = 0;
                mover.attrs[3] = 0;
                mover.moving = false;
            }
            // Above 3 * gaugeUnit the enemy shakes sideways each frame, except attrs[25] == 2,
            // whose gauge is held at 3 * gaugeUnit.
            if (mover.attrs[30] > gaugeUnit * 3)
                if (mover.attrs[25] == 2)
                    mover.attrs[30] = gaugeUnit * 3;
                else
                    mover.posX += toggle ? -256 : 256;
            // Without a hold this frame, the grace time drops by 96 per frame (40 frames from
            // 3840), then the gauge drops by 96 per frame. Below 0 the enemy breaks free into
            // state 3.
            if (!held)
                if (mover.attrs[27] > 0)
                {
                    mover.attrs[27] -= 96;
                }
                else
                {
                    mover.attrs[30] -= 96;
                    if (mover.attrs[30] < 0)
                    {
                        runner.setTarget(3);
                        return;
                    }
                }
            mover.frameTimer = 0;
            // stepCount is the gauge in whole units, frameTimer reset to 0.
            mover.stepCount = (byte)(mover.attrs[30] / gaugeUnit);
            return;
        }
        // A free enemy touching the player hurts him.
        hurtPlayer(mover);
        // No AI with aggression below 1 or while attrs[1] is non-zero.
        if (aiAggression < 1 || mover.attrs[1] != 0)
        {
            mover.keys = 0;
            return;
        }
        // A held enemy or a wall on one side makes the enemy walk away from it for 8 to 23 frames.
        // Side 1 (blocker to the left) gives key 2 and side 2 gives key 1.
        int side = findBlockingActor(mover);
        if (side == 0)
            side = mover.attrs[29];
        if (side > 0)
        {
            mover.attrs[31] = (random.nextInt() & 0xf) + 8;
            mover.keys = side == 1 ? 2 : 1;
            mover.attrs[29] = 0;
            return;
        }
        if (mover.attrs[31] > 0)
        {
            mover.attrs[31]--;
            return;
        }
        // A decision runs every 2 * attackDelayBase frames. The climb chance is attackChance out
        // of 16, raised by half when the player is higher: attackChance 4 gives 4/16, or 6/16.
        mover.attrs[31] = attackDelayBase * 2;
        int chance = attackChance + (playerActor.posY < mover.posY ? attackChance / 2 : 0);
        if ((random.nextInt() & 0xf) < chance)
        {
            // The climb target is four rows up. Tag 11 gets attrs[5] negated. Tag 12 picks four
            // rows down half the time when the map has room.
            int rowStep = -4;
            int speed = abs(mover.attrs[5]);
            mover.attrs[31] /= 4;
            mover.keys = 0;
            if (mover.tag == 11)
                mover.attrs[5] = -speed;
            else
            if (mover.tag == 12)
                if (randomInt(2) == 0 && mover.tileY + 4 < tileMap.height)
                {
                    rowStep = 4;
                    mover.attrs[5] = speed;
                }
                else
                {
                    mover.attrs[5] = -speed;
                }
            int row = mover.tileY + rowStep;
            // Sharing the player's column or target row makes tags 10 and 4 switch to state 9.
            // Other tags keep their keys.
            if (mover.tileX == playerActor.tileX || row == playerActor.tileY)
            {
                if (mover.tag == 10 || mover.tag == 4)
                {
                    if (mover.phase != 9)
                        runner.setTarget(9);
                    return;
                }
            }
            else
            if (tileType(mover.tileX, row) == 1)
                mover.keys = 4;
            else
            if (tileType(mover.tileX - 1, row) == 1)
                mover.keys = 1024;
            else
            if (tileType(mover.tileX + 1, row) == 1)
                mover.keys = 4096;
            if (mover.keys != 0)
                return;
        }
        // With chance (15 - aiAggression) out of 16, a random step is taken. Key 1 has 6 chances
        // in 8 when the enemy is left of or level with the player, and 2 otherwise.
        if ((random.nextInt() & 0xf) > aiAggression)
        {
            int towardOdds = mover.posX <= playerActor.posX ? 6 : 2;
            mover.keys = (random.nextInt() & 7) < towardOdds ? 1 : 2;
        }
        else
        if (mover.posX <= playerActor.posX)
            mover.keys = 2;
        else
            mover.keys = 1;
    }

    public static int executeOp(ScriptRunner runner, int op, int arg, int arg2)
    {
        // Script callback. It returns 0 for unknown ops, 2 for op 1 and 1 for the others.
        switch (op)
        {
            default:
                return 0;

            case 0:
                // Op 0 fills the tile map from script chunk arg.
                buildLevel(ScriptRunner.readChunk(arg));
                collectGarbage();
                return 1;

            case 1:
                // arg packs two values: low 4 bits set aggression, bits 8 and up set the attack
                // chance.
                aiAggression = arg & 0xf;
                attackChance = arg >> 8;
                attackDelayBase = arg2;
                return 2;

            case 2:
                messageTimer = arg;
                break;
        }
        return 1;
    }

    public static void updateActorLogic(ScriptRunner runner)
    {
        // Nothing moves while the stage banner shows.
        if (startTimer > 0)
            return;
        ToneChannel mover = (ToneChannel)runner.actor;
        if (runner.actor.tag >= 1 && runner.actor.tag < 100)
        {
            // Tile coordinates are refreshed from the 1024-unit positions before any tile test.
            mover.tileX = mover.posX / 1024;
            mover.tileY = mover.posY / 1024;
            if (mover.tag != 1)
            {
                // Tag 19 is freed when it hurts the player.
                if (mover.tag == 19)
                {
                    if (hurtPlayer(mover))
                        runner.free();
                    return;
                }
                // Tag 50 opens message attrs[21] on contact.
                if (mover.tag == 50)
                {
                    if (collides(playerActor, mover))
                    {
                        startMessage(mover.attrs[21]);
                        runner.free();
                    }
                    return;
                }
                if (mover.tag >= 30)
                {
                    // During rain, a pickup falling more than one row below the map ends the rain.
                    // All tag 30 actors go to state 3.
                    if (rainState == 1 && mover.tileY > tileMap.height + 1)
                    {
                        for (int i = 0; i < ScriptRunner.activeCount; i++)
                        {
                            ScriptRunner other = ScriptRunner.pool[i];
                            if (other.actor != null && other.actor.tag == 30)
                                other.setTarget(3);
                        }

                        rainState = -1;
                        return;
                    }
                    if (collides(playerActor, mover))
                    {
                        if (rainState == 1)
                        {
                            treasureCount++;
                            // Every 50th pickup caught in the rain gives a life.
                            if (treasureCount % 50 == 0)
                            {
                                spawnText("LIFE UP", playerActor.posX, playerActor.posY, 0);
                                lives++;
                            }
                        }
                        runner.setTarget(3);
                        applyPickup(mover);
                        // Tag 0 keeps a collected pickup out of this dispatch and out of
                        // countPickups.
                        mover.tag = 0;
                        spawnActorText(mover);
                    }
                    return;
                }
                if (mover.tag >= 20)
                {
                    updateBossAI();
                    return;
                }
                if (mover.phase < 14)
                {
                    updateEntity(mover);
                    // A wall stop records which side was hit in attrs[29]: 1 for a flipped enemy
                    // and 2 otherwise.
                    if (hitWall)
                        mover.attrs[29] = mover.flipped ? 1 : 2;
                }
                updateEnemy(runner);
                // Thrown and dying enemies skip the shared ground movement below, keeping their
                // previous position in step.
                if (mover.phase >= 11)
                {
                    syncPrevious(mover);
                    return;
                }
            }
            else
            {
                if (mover.phase != 11)
                {
                    updateEntity(mover);
                    // Enemies are re-sorted after each player move so that nearest-first searches
                    // stay correct.
                    sortEnemies();
                }
                if (deathTimer > 0)
                {
                    deathTimer--;
                    // deathTimer runs 40 frames after a death. With no lives left the game over
                    // screen follows, and mode 1 clears and saves its record.
                    if (deathTimer == 0)
                    {
                        if (lives <= 0)
                        {
                            startFadeIn(6);
                            if (gameMode == 1)
                            {
                                resetProgress();
                                saveGame();
                            }
                            return;
                        }
                        // Respawn in the bottom middle with 50 blinking frames. Story mode takes
                        // one level off each stat and survival resets all three.
                        playerRunner.setTarget(3);
                        respawnCooldown = 50;
                        setPosition(mover, tileMap.width / 2, tileMap.height - 1);
                        consumeKeys(16);
                        if (gameMode == 0)
                        {
                            speedLevel = max(speedLevel - 1, 0);
                            powerLevel = max(powerLevel - 1, 0);
                            reachLevel = max(reachLevel - 1, 0);
                        }
                        else
                        {
                            reachLevel = 0;
                            powerLevel = 0;
                            speedLevel = 0;
                        }
                    }
                }
                else
                if (respawnCooldown > 0)
                {
                    respawnCooldown--;
                    mover.setFlag(4, respawnCooldown == 0 ? true : toggle);
                }
                if (enemyCounter == 0 && (bossRunner == null || !bossActor.active))
                {
                    // On a boss stage, clearing the enemies starts the treasure rain once. The
                    // stage is cleared only when rainState is -1.
                    if (bossIndex > 0 && rainState != -1)
                    {
                        if (rainState == 0)
                        {
                            rainState = 12;
                            rainTimer = 42;
                            rainTick = 0;
                            rainSpawned = 0;
                            treasureCount = 0;
                        }
                    }
                    else
                    {
                        if (clearTimer == 0)
                        {
                            // A negative sign marks the cleared step or stage for startLevel to
                            // advance.
                            if (tutorialStep > 0)
                                tutorialStep = -tutorialStep;
                            else
                                stageNumber = -stageNumber;
                            // Perfect bonus: 250 + (enemyCount - 3) * 250, which is 750 for 5
                            // enemies.
                            if (perfectFlag)
                                spawnText(null, playerActor.posX, playerActor.posY, 250 + (enemyCount - 3) * 250);
                            clearTimer = 40;
                        }
                        messageText = perfectFlag ? "PERFECT!!" : "STAGE CLEAR!";
                        messageTimer = 4;
                    }
                }
                else if (mover.phase == 11)
                {
                    // A dead player stops here. With a continue, clearTimer 30 leads to the next
                    // screen through updateGame.
                    messageText = "YOU ARE DEAD";
                    messageTimer = 4;
                    if (hasContinue > 0)
                        clearTimer = 30;
                    return;
                }
                if (mover.phase == 9 || mover.phase == 10)
                {
                    updateDash();
                } else
                {
                    attackRange = 0;
                    // While running (phase 4), the player pushes any enemy on the same y within
                    // 920 units and at the throw threshold ahead of it. Both move half the run
                    // speed apart, and the enemy's grace time is refreshed.
                    if (playerActor.phase == 4)
                    {

                        int push = playerActor.attrs[0] / 2;

                        for (int l = firstEnemyIndex; l < enemyEndIndex; l++)
                        {
                            Actor actor = ScriptRunner.pool[l].actor;
                            if (actor.posY == playerActor.posY && abs(actor.posX - playerActor.posX) < 920 && actor.attrs[30] >= actor.attrs[24] * 2)
                                if (playerActor.flipped && actor.posX < playerActor.posX)
                                {
                                    actor.posX -= push;
                                    playerActor.posX += push;
                                    actor.attrs[27] = 3840;
                                }
                                else
                                    if (!playerActor.flipped && actor.posX > playerActor.posX)
                                    {
                                        actor.posX += push;
                                        playerActor.posX -= push;
                                        actor.attrs[27] = 3840;
                                    }
                        }

                    }
                }
                // The player's keys come from the shared input after the consumeKeys calls above.
                mover.keys = keyState;
            }
            if (mover.phase == 7 || mover.phase == 5 || mover.phase == 6)
                if (mover == playerActor)
                {

                    // In the air, the player moves at 8 * (51 + 12 * speedLevel), which is 600 at
                    // level 2. Phase 6 keeps its direction. Otherwise left or right steers and no
                    // key stops sideways motion.
                    mover.attrs[0] = 8 * (51 + speedLevel * 12);
                    if (mover.phase != 6)
                        if ((mover.keys & 1) != 0)
                            mover.flipped = true;
                        else
                            if ((mover.keys & 2) != 0)
                            {
                                mover.flipped = false;
                            }
                            else
                            {
                                mover.attrs[0] = 0;
                            }
                }
                else
                    if (mover.phase == 7)
                        mover.attrs[0] = 0;
            // Without ground, a ground state (below 5) turns into falling (7).
            if (!landedFlag)
            {
                if (mover.phase < 5)
                    runner.setTarget(7);
                return;
            }
            // Landing from a fall, or from phase 5 or 6 while moving down, gives state 3 on the
            // row.
            if (mover.phase == 7 || (mover.phase == 5 || mover.phase == 6) && mover.attrs[1] > 0)
            {
                runner.setTarget(3);
                mover.posY = mover.tileY << 10;
            }
            if (mover.phase < 5)
            {
                // The attack key starts a dash facing the first enemy on the player's row with
                // phase up to 10, the nearest one after sortEnemies.
                if ((mover.keys & 0x10) > 0)
                {
                    setPlayerState(9);
                    attackStep = 0;
                    attackPhase = 0;
                    for (int enemy = firstEnemyIndex; enemy < enemyEndIndex; enemy++)
                    {
                        ToneChannel other = (ToneChannel)ScriptRunner.pool[enemy].actor;
                        if (other.tileY == playerActor.tileY && other.phase <= 10)
                        {
                            playerActor.flipped = other.posX < playerActor.posX;
                            break;
                        }
                    }

                    return;
                }
                // Key 0x400 jumps facing left, 0x1000 facing right (both state 6), and key 4
                // straight up (state 5).
                if ((mover.keys & 0x1404) != 0)
                {
                    if ((mover.keys & 0x400) != 0)
                    {
                        mover.flipped = true;
                        runner.setTarget(6);
                    }
                    else
                    if ((mover.keys & 0x1000) != 0)
                    {
                        mover.flipped = false;
                        runner.setTarget(6);
                    }
                    else
                    {
                        runner.setTarget(5);
                    }
                }
                else
                    if ((mover.keys & 3) != 0)
                    {
                        // Run speed resets to 96 on starting to run or turning, then grows by 128
                        // per frame up to 8 * (51 + 28 * speedLevel). At level 0 attrs[0] goes 96,
                        // 224, 352, 480, then 408 on.
                        if (mover.tag == 1)
                        {
                            boolean wasFlipped = mover.flipped;
                            mover.flipped = (mover.keys & 1) != 0;
                            if (mover.phase != 4 || wasFlipped != mover.flipped)
                            {
                                runner.setTarget(4);
                                playerSpeed = 96;
                            }
                            int topSpeed = 8 * (51 + speedLevel * 28);
                            mover.attrs[0] = playerSpeed;
                            if (playerSpeed < topSpeed)
                                playerSpeed += 128;
                            else
                                playerSpeed = topSpeed;
                        }
                        else
                        if ((mover.keys & 1) != 0)
                        {
                            // For other actors, a key against their facing gives state 8. A key
                            // matching it starts a run from state 3.
                            if (!mover.flipped)
                                runner.setTarget(8);
                            else
                                if (mover.phase == 3)
                                    runner.setTarget(4);
                        }
                        else
                        if ((mover.keys & 2) != 0)
                            if (mover.flipped)
                                runner.setTarget(8);
                            else
                                if (mover.phase == 3)
                                    runner.setTarget(4);
                    }
                    else
                    {
                        runner.setTarget(3);
                    }
            }
            else
                if ((mover.keys & 0x10) == 0 && mover.tag == 1 && mover.phase == 10)
                    setPlayerState(3);
            return;
        }
    }

    public static void loadMap()
    {
        tileMap = (TileMap)mapActor.actor;
    }

    public static void pickMap()
    {
        ScriptRunner.registers[0] = 0;
        // The map script map0 to map3 follows the world in story mode and on boss stages, and is
        // random in survival.
        int map = gameMode == 0 || bossIndex > 0 ? ((stageNumber - 1) / 10) % 4 : randomInt(4);
        mapActor = ScriptRunner.createFor("map" + map);
        loadMap();
    }

    public static void buildLevel(byte[] map)
    {
        mapActor = ScriptRunner.findByTag(100);
        tileMap = (TileMap)mapActor.actor;
        int mapIndex;
        // Layout choice: tutorial uses register 1, bosses layout 9, story stage % 10 - 1 (stage 13
        // gives 2), survival a random one.
        if (tutorialStep > 0)
            mapIndex = ScriptRunner.registers[1];
        else
        if (bossIndex > 0)
            mapIndex = 9;
        else
        if (gameMode == 0)
            mapIndex = stageNumber % 10 - 1;
        else
            mapIndex = randomInt(10);
        // each layout is stored as 506 packed bits, one bit per tile
        int bit = mapIndex * 506;
        for (int tile = 0; tile < tileMap.width * tileMap.height; tile++)
        {
            try
            {
                // Stream bit n is bit (n & 7) of byte n / 8, lowest bit first; bit = 13 reads bit 5
                // of byte 1. An index past the end of map is skipped and leaves that tile as it
                // was.
                tileMap.tiles[tile] = (byte)(map[bit / 8] >>> (bit & 7) & 1);
            }
            catch (Exception exception) { }
            bit++;
        }
        tileMap.tileMask = 127;
        int tileIndex = 0;
        for (int row = 0; row < tileMap.height; row++)
        {
            for (int column = 0; column < tileMap.width; column++)
            {
                if (tileMap.getTileMasked(column, row) > 0)
                {
                    // neighbour mask: 1 above, 8 below, 2 left, 4 right
                    int neighbours = 0;
                    if (tileMap.getTileMasked(column, row - 1) > 0)
                        neighbours |= 1;
                    if (tileMap.getTileMasked(column, row + 1) > 0)
                        neighbours |= 8;
                    if (tileMap.getTileMasked(column - 1, row) > 0)
                        neighbours |= 2;
                    if (tileMap.getTileMasked(column + 1, row) > 0)
                        neighbours |= 4;
                    // Only the inner entries of autoTileMasks are searched; the first one equal to
                    // the neighbour mask gives the tile index. For neighbours = 6 that is index 3.
                    for (int maskIndex = 1; maskIndex < autoTileMasks.length - 1; maskIndex++)
                    {
                        byte mask = autoTileMasks[maskIndex];
                        if (mask != neighbours)
                            continue;
                        int draw = randomRange(1, 3);
                        // Only draw == 1 passes the test, so when the next entry holds the same mask
                        // the index moves on by at most one step, with chance 1/3. For neighbours = 6 the
                        // result is index 3 or 4.
                        while (mask == autoTileMasks[maskIndex + 1] && --draw == 0)
                            maskIndex++;
                        // Tiles with a neighbour above or below (bits 1 or 8) get bit 0x80, the
                        // bit tileType tests.
                        if ((neighbours & 9) != 0)
                            maskIndex |= 0x80;
                        // tileIndex walks row by row, matching the width * height order of tiles.
                        tileMap.tiles[tileIndex] = (byte)maskIndex;
                        break;
                    }

                }
                tileIndex++;
            }

        }

    }

    public static void drawBackground(Graphics g)
    {
        // The sky is drawn only while tutorialStep is non-zero.
        if (tutorialStep == 0)
            return;
        int[] colors = skyGradients[((stageNumber - 1) / 10) % 4];
        // The gradient spans at least the screen and otherwise the map's pixel height.
        drawGradient(g, colors[0], colors[1], Math.max(128, tileMap.sprite.frameHeight * tileMap.height));
    }

    public static void drawGradient(Graphics g, int top, int bottom, int height)
    {
        int bandHeight = height / 16;
        g.setClip(0, 0, 128, height);
        // The low byte goes to the first setColor argument and bits 16 to 23 to the third.
        int r0 = top & 0xff;
        int g0 = top >>> 8 & 0xff;
        int b0 = top >>> 16 & 0xff;
        int r1 = bottom & 0xff;
        int g1 = bottom >>> 8 & 0xff;
        int b1 = bottom >>> 16 & 0xff;
        int bandY = 0;
        for (int step = 0; step < 16; step++)
        {
            // Each of the 16 bands moves step/16 of the way from top to bottom colour, so the last
            // band is 15/16 of the way.
            g.setColor(r0 + ((r1 - r0) * step) / 16, g0 + ((g1 - g0) * step) / 16, b0 + ((b1 - b0) * step) / 16);
            g.fillRect(0, bandY, 128, bandY + bandHeight);
            bandY += bandHeight;
        }

    }

    public static void spawnLevelObjects()
    {
        pickMap();
        int usedTypes = 0;
        int mobList = ScriptRunner.indexOfName("mob_list");
        int typeCount = 0;
        int spacing = (random.nextInt() & 3) + 4;
        int lastType = 0;
        int world = ((stageNumber - 1) / 10) % 4;
        // Enemy count is (stageNumber % 10) / 3 + 3: 3 on stage 1 and 6 on stage 9.
        int enemiesLeft = (stageNumber % 10) / 3 + 3;
        // Tuning by stage: on stage 1, delay 14, chance 2 and aggression 2. On stage 40, 11, 7 and
        // 7.
        attackDelayBase = max(14 - stageNumber / 12, 6);
        attackChance = min(2 + stageNumber / 8, 8);
        aiAggression = min(2 + stageNumber / 8, 14);
        hasContinue = 0;
        pendingSpawns = 0;
        if (bossIndex > 0)
        {
            ScriptRunner.registers[0] = 0;
            bossRunner = ScriptRunner.createFor("boss" + bossIndex);
            bossRunner.start(2);
            bossActor = (ToneChannel)bossRunner.actor;
            // Boss hits are (stageNumber - 1) / 40 + 3, which is 3 on stage 10.
            bossActor.attrs[10] = (stageNumber - 1) / 40 + 3;
            return;
        }
        int tilesSinceLast = 0;
        // Every spacing-th solid tile (spacing 4 to 7) from row 2 to height - 3 gets an enemy. The
        // count carries across rows and each row starts at a random column 0 to 7.
        for (int row = 2; row < tileMap.height - 2; row++)
        {
            for (int column = random.nextInt() & 7; column < tileMap.width - 1; column++)
            {
                if (tileType(column, row) != 1 || ++tilesSinceLast != spacing)
                    continue;
                tilesSinceLast = 0;
                int type;
                if (gameMode == 0)
                    type = randomRange(spawnTable[world][0], spawnTable[world][1]);
                else
                    type = randomInt(8);
                // At most four different types are used. A fifth new type is replaced by the last
                // type added.
                if ((usedTypes & 1 << type) == 0)
                    if (typeCount >= 4)
                    {
                        type = lastType;
                    }
                    else
                    {
                        usedTypes |= 1 << type;
                        typeCount++;
                        lastType = type;
                    }
                ScriptRunner.registers[0] = 0;
                ScriptRunner runner = ScriptRunner.allocate(ScriptRunner.code[mobList + type]);
                runner.start(0);
                runner.start(2);
                setPosition(runner.actor, column, row);
                if (--enemiesLeft == 0)
                    return;
            }

        }

    }

    public static void drawHud(boolean flag)
    {
        int top = 2;
        TextRenderer.drawText("WORD:", 89, top, 1, 0);
        TextRenderer.drawEncodedText(wordLetters, 89, top + 6, 0, 0);
        TextRenderer.setText("XP: ").append(score);
        TextRenderer.layoutAndDraw(7, top, 1, 0);
        TextRenderer.setText("~18 X ").append(lives);
        TextRenderer.layoutAndDraw(7, 115, 0, 0);
        TextRenderer.setText("~12").append(speedLevel).append(" ~19").append(powerLevel).append(" ~06").append(reachLevel);
        TextRenderer.layoutAndDraw(70, 115, 0, 0);
    }

    public static void startLevel()
    {
        bossRunner = null;
        bossActor = null;
        textState = 0;
        if (tutorialStep < 0)
        {
            // A cleared tutorial step moves to the next one. After step 3 the title follows.
            tutorialStep = -tutorialStep + 1;
            if (tutorialStep > 3)
            {
                tutorialStep = 0;
                screenId = 2;
                return;
            }
            resetProgress();
        }
        if (tutorialStep > 0)
        {
            ScriptRunner.run("tutorial" + tutorialStep);
            mapActor = ScriptRunner.findByTag(100);
            loadMap();
            startTimer = 16;
            bossIndex = 0;
        }
        else
        {
            if (stageNumber < 0)
            {
                // The cleared stage advances. Story mode saves on entering stages 6, 11, 16 and so
                // on, and survival on every stage.
                stageNumber = -stageNumber + 1;
                if (gameMode == 0)
                {
                    if (stageNumber > 1 && stageNumber % 5 == 1)
                        saveGame();
                }
                else
                {
                    saveGame();
                }
            }
            bossIndex = 0;
            // Every tenth stage is a boss stage. Bosses cycle 1 to 4: stage 50 gives boss 1.
            if (stageNumber >= 10 && (stageNumber % 10) == 0)
                bossIndex = 1 + ((stageNumber / 10) - 1) % 4;
            spawnLevelObjects();
            startTimer = 16;
        }
        Actor.viewY = 0;
        // Horizontal offset that centres the map's pixel width on the 128-pixel screen.
        Actor.viewX = (tileMap.sprite.frameWidth * tileMap.width - 128) / 2;
        tileMap.buildCache(mapActor);
        TileMap.scrollX = 0;
        // initStage runs after the actors exist so that it finds the player, enemies and boss in
        // the pool.
        initStage();
        sceneLoaded[4] = true;
        clearTimer = 0;
        deathTimer = 0;
        rainState = 0;
        rainTimer = 0;
        rainTick = 0;
        rainSpawned = 0;
        treasureCount = 0;
        cameraMode = 16;
        random.setSeed(System.currentTimeMillis());
        startFadeOut(1);
    }

    public static void updateGame()
    {
        if (!sceneLoaded[4])
            startLevel();
        if (debugUnlocked)
        {
            // Debug keys: 0x40000 raises all three stats, 0x200 skips the stage, 0x100000 adds
            // 10000 score.
            if ((keyState & 0x40000) != 0)
            {
                reachLevel++;
                speedLevel++;
                powerLevel++;
                keyState = 0;
                messageText = "UPGRADE!!!";
                messageTimer = 50;
                cameraMode = 2;
            }
            else
            if ((keyState & 0x200) != 0)
            {
                stageNumber++;
                tutorialStep = 0;
                clearTimer = 2;
                keyState = 0;
            }
            else
            if ((keyState & 0x100000) != 0)
                score += 10000;
        }
        // An open message replaces play. Updates resume once it closes.
        if (textState > 0)
        {
            drawMessage(-4, 10, 6);
            ScriptRunner.needsUpdate = textState == 0;
            if (ScriptRunner.needsUpdate)
                cameraMode = 2;
            return;
        }
        // Scroll follows the player's row: (row - 10) * 10 / 4, kept within 0 to 12. Row 14 gives
        // 10.
        TileMap.scrollY = max(0, (playerActor.posY / 1024 - 10) * 10 / 4);
        TileMap.scrollY = min(TileMap.scrollY, 12);
        Actor.viewY = TileMap.scrollY;
        int height = 32;
        fillColorRect(0, 128 - height, 128, height, 0);
        ScriptRunner.renderAll();
        if (superBonusTimer > 0)
        {
            superBonusTimer--;
            ScriptRunner.needsUpdate = superBonusTimer == 0;
            if (toggle)
                fillColorRect(0, 0, 128, 128, 0xffffff);
        }
        if (startTimer > 0)
        {
            startTimer--;
            if (bossIndex > 0)
                TextRenderer.setText("FINAL STAGE");
            else
                if (tutorialStep != 0)
                    TextRenderer.setText("TUTORIAL ");
                else
                    TextRenderer.setText("STAGE ").append(abs(stageNumber));
            TextRenderer.layoutAndDraw(64, 54, 0, Sprite.ALIGN_CENTER);
        }
        drawHud(true);
        if (messageTimer > 0)
        {
            messageTimer--;
            TextRenderer.setText(messageText);
            TextRenderer.layoutAndDraw(64, 64, 0, Sprite.ALIGN_CENTER);
        }
        if (clearTimer > 1)
        {
            // Above 10 the clear timer always runs down. From 10 it waits until no pickups are
            // left.
            if (clearTimer > 10 || countPickups() == 0)
            {
                clearTimer--;
                // Next screen: story stage 40 or later shows the ending, even survival stages the
                // shop, and otherwise another stage.
                if (clearTimer == 1)
                    if (gameMode == 0 && abs(stageNumber) >= 40)
                        startFadeIn(7);
                    else
                        if (gameMode == 1 && (abs(stageNumber) & 1) == 0)
                            startFadeIn(3);
                        else
                            startFadeIn(4);
            }
        }
        else
            if (rainState > 1)
            {
                TextRenderer.drawText("TREASURE RAIN!!!", 64, 64, 0, Sprite.ALIGN_CENTER);
                rainState--;
            }
            else
                if (rainState == 1)
                {
                    TextRenderer.setText("TREASURE:").append(treasureCount);
                    TextRenderer.layoutAndDraw(6, 8, 0, 0);
                    if ((frameCount & 0x1f) == 0)
                    {
                        rainTimer--;
                        if (rainTimer < 12)
                            rainTimer = 12;
                    }
                    // A drop falls every rainTimer + 2 frames: 44 at the start, down to 14.
                    if (rainTick > rainTimer)
                    {
                        int column = randomRange(2, tileMap.width - 3);
                        if (rainSpawned < (GameData.itemWeights[0].length - 4) * 6)
                            rainSpawned++;
                        ScriptRunner runner = spawnActor(column * 1024, 0, 1 + pickWeighted(GameData.itemWeights[0]));
                        // The drop takes attrs[3] as its attrs[1] and restarts its script from pc
                        // 0.
                        runner.actor.attrs[1] = runner.actor.attrs[3];
                        runner.actor.attrs[3] = 0;
                        runner.pc = 0;
                        rainTick = 0;
                    }
                    else
                    {
                        rainTick++;
                    }
                }
    }

    public static byte[] getMessageLine(int line)
    {
        // The line is decoded into ScriptRunner.strBuf, so each call overwrites the previous
        // line's bytes.
        ScriptRunner.skipBlocks(textState, line);
        return ScriptRunner.strBuf;
    }

    public static void startMessage(int message)
    {
        pageStartLine = 0;
        currentLine = 0;
        charPos = 1;
        textState = message;
        pageDone = false;
    }

    public static void drawMessage(int x, int y, int lines)
    {
        // Box height is that many lines at 6 * 128 / 100: 6 lines give 46.
        drawBox(0, 6, 126, (lines * 6 * 128) / 100, 0xffffff, 0);
        if (textState == 0)
            return;
        // On a finished page, the attack key or 0x600000 turns the page. An empty next line closes
        // the message.
        if (pageDone && ((keyState & 0x10) != 0 || (keyState & 0x600000) != 0))
        {
            keyState = 0;
            pageDone = false;
            charPos = 1;
            currentLine++;
            getMessageLine(currentLine);
            if (ScriptRunner.stringLength == 0)
            {
                textState = 0;
                return;
            }
            pageStartLine = currentLine;
        }
        // The attack key while typing closes the message at once.
        if ((keyState & 0x10) != 0)
        {
            keyState = 0;
            textState = 0;
            return;
        }
        // Lines before currentLine are drawn whole, 7 pixels apart.
        int line = pageStartLine;
        do
        {
            if (line >= currentLine)
                break;
            TextRenderer.drawEncodedText(getMessageLine(line), x, y, 0, 0);
            line++;
            y += 7;
        } while (true);
        byte text[] = getMessageLine(line);
        // The typed line is cut by a 0 byte after charPos. A finished page blinks a 95 cursor
        // there.
        if (pageDone && toggle)
        {
            text[charPos + 1] = 95;
            text[charPos + 2] = 0;
        }
        else
        {
            text[charPos + 1] = 0;
        }
        TextRenderer.drawEncodedText(text, x, y, 0, 0);
        if (pageDone)
            return;
        // Typing shows 1 character per frame, or 4 with keys 0x600000 held.
        charPos += (keyState & 0x600000) == 0 ? 1 : 4;
        if (charPos >= ScriptRunner.stringLength)
        {
            charPos = ScriptRunner.stringLength;
            currentLine++;
            getMessageLine(currentLine);
            // A finished line moves to the next one while the page has room and text remains.
            // Otherwise the page is done and the attack bit is cleared, so the same press does not
            // turn it.
            if (currentLine - pageStartLine < lines && ScriptRunner.stringLength != 0)
            {
                charPos = 1;
            }
            else
            {
                currentLine--;
                keyState &= ~0x10;
                pageDone = true;
            }
        }
    }

    public static int countPickups()
    {
        int count = 0;
        // Counts tags 30 to 49 over the first 44 Actor.pool slots.
        for (int slot = 0; slot < 44; slot++)
        {
            Actor actor = Actor.pool[slot];
            if (actor.tag >= 30 && actor.tag < 50)
                count++;
        }

        return count;
    }

    public static void initTitle()
    {
        ScriptRunner.createFor("titleScreen");
        titleSprite = Sprite.getByName("title_im");
        menuIndex = 0;
        gameMode = 0;
        menuCursor = 0;
        menuSlide = 12;
        sceneLoaded[2] = true;
        startFadeOut(1);
        waitingForKey = true;
    }

    public static void updateTitle()
    {
        if (!sceneLoaded[2])
            initTitle();
        // The sound label is refreshed every frame so a toggle shows at once.
        titleLabels[2] = GameData.soundLabels[flags[0]];
        titleSprite.draw(0, 0, 0);
        if (waitingForKey)
        {
            if (blink)
                TextRenderer.drawText("PRESS ANY KEY!", 64, 64, 0, Sprite.ALIGN_CENTER);
            if (keyState != 0)
            {
                keyState = 0;
                waitingForKey = false;
            }
            return;
        }
        int choice = updateMenu(menuLabelSets[menuIndex], 64, 42, true);
        // Key 0x400000 on the title leaves the game.
        if ((keyState & 0x400000) != 0)
        {
            exitGame();
            return;
        }
        if (choice >= 0)
        {
            // menuIndex 1 gives mode 0 and 2 gives mode 1. The two lists differ from index 2 on
            // because survivalLabels adds LABORATORY.
            gameMode = menuIndex - 1;
            if (menuIndex == 0)
            {
                // Title menu: story list, survival list, sound toggle, exit.
                if (choice == 0)
                {
                    menuIndex = 1;
                    menuCursor = 0;
                }
                else if (choice == 1)
                {
                    menuIndex = 2;
                    menuCursor = 0;
                }
                else if (choice == 2)
                {
                    toggleSound();
                }
                else if (choice == 3)
                {
                    exitGame();
                }
            }
            else
            if (choice == 0)
            {
                // NEW GAME starts fresh progress at stage 1, CONTINUE loads the mode's record, and
                // TUTORIAL starts step 1.
                resetProgress();
                tutorialStep = 0;
                startFadeIn(4);
                return;
            }
            else
            if (choice == 1)
            {
                loadGame();
                startFadeIn(4);
                return;
            }
            else
            if (menuIndex == 1 && choice == 2 || menuIndex == 2 && choice == 3)
            {
                resetProgress();
                tutorialStep = 1;
                startFadeIn(4);
                return;
            }
            else
            if (menuIndex == 1 && choice == 3 || menuIndex == 2 && choice == 4)
            {
                menuIndex = 0;
                menuCursor = 0;
            }
            else
            if (choice == 2 && menuIndex == 2)
            {
                loadGame();
                startFadeIn(3);
                return;
            }
        }
    }

    public static String getPriceText(int level)
    {
        // Levels past the table use its last row. A price of 0 or less adds no text.
        if (level >= GameData.priceTable.length)
            level = GameData.priceTable.length - 1;
        short price = GameData.priceTable[level][0];
        String text = "";
        if (price > 0)
            text = text + " " + price;
        return text;
    }

    public static void initLab()
    {
        ScriptRunner.createFor("labScreen");
        labBackground = Sprite.getByName("lab_bg");
        menuCursor = 0;
        menuSlide = 12;
        buyCooldown = 0;
        labItem = null;
        buyDirty = true;
        sceneLoaded[3] = true;
        startFadeOut(1);
    }

    public static void updateLabItem(int row)
    {
        ToneChannel mover = (ToneChannel)labItem.actor;
        // Each frame, updateLabItem steps the preview actor once more after updateLab's own
        // update.
        mover.update();
        byte frame = mover.currentFrame;
        String text;
        if (row == 4)
        {
            text = letterLabel;
            buyLabels[5] = randomLabel + "  ";
        }
        else
        {
            text = randomLabel;
            buyLabels[4] = letterLabel + "  ";
        }
        // The row shows the item's frame as a two-digit code: frame 7 gives ~07. The other item
        // row is reset to its plain label.
        buyLabels[row] = text + (frame >= 10 ? "~" + frame : "~0" + frame);

    }

    public static void updateLab()
    {
        if (!sceneLoaded[3])
            initLab();
        if (labBackground != null)
            graphics.drawImage(labBackground.image, 0, (128 - labBackground.height) / 2, 20);
        int price;
        switch (menuCursor)
        {
        // Row 0 costs -1, so leaving needs only a score of 0 or more. Purchases need score
        // strictly above the price.
        case 0:
            price = -1;
            break;
        default:
            // Price by cursor from priceTable: upgrade rows are read at the current level, the
            // item rows from row 0.
            price = GameData.priceTable[0][menuCursor];
            break;

        case 1:
            price = GameData.priceTable[speedLevel][0];
            break;

        case 2:
            price = GameData.priceTable[reachLevel][0];
            break;

        case 3:
            price = GameData.priceTable[powerLevel][0];
            break;
        }
        if (buyDirty)
        {
            buyLabels[1] = "SPEED UP" + getPriceText(speedLevel);
            buyLabels[2] = "REACH UP" + getPriceText(reachLevel);
            buyLabels[3] = "POWER UP" + getPriceText(powerLevel);
            buyDirty = false;
        }
        int choice = updateMenu(buyLabels, 64, 25, buyCooldown == 0);
        if (buyCooldown > 0)
        {
            buyCooldown--;
        }
        // On rows 4 and 5 a new preview is built on every frame without cooldown. Row 4 is always
        // a letter and row 5 a random group.
        if (menuCursor == 4 || menuCursor == 5)
        {
            if (buyCooldown == 0)
            {
                if (labItem != null)
                    labItem.free();
                labItem = createActor(0,  15616, menuCursor != 4 ? randomInt(3) : 2);
                ScriptRunner.needsUpdate = false;
            }
            if (labItem != null)
            {
                ToneChannel mover = (ToneChannel)labItem.actor;
                mover.moving = false;
                mover.update();
                updateLabItem(menuCursor);
            }
        }
        drawHud(false);
        if (superBonusTimer > 0)
        {
            superBonusTimer--;
            if (toggle)
            {
                fillColorRect(0, 0, 128, 128, 0xffffff);
            }
            TextRenderer.drawText("SUPER BONUS!", 64, 64, 0, Sprite.ALIGN_CENTER);
        }
        if (buyCooldown == 0 && choice >= 0 && score > price)
        {
            keyState = 0;
            switch (choice)
            {

            case 0:
                startFadeIn(4);
                return;

            // Upgrades bought here go up to 5, above the 3 pickups allow.
            case 1:
                if (speedLevel < 5)
                {
                    buyDirty = true;
                    speedLevel++;
                    break;
                }
                return;

            case 2:
                if (reachLevel < 5)
                {
                    reachLevel++;
                    buyDirty = true;
                    break;
                }
                return;

            case 3:
                if (powerLevel < 5)
                {
                    powerLevel++;
                    buyDirty = true;
                    break;
                }
                return;

            case 4:
            case 5:
                // Buying an item applies it like a pickup and adds its attrs[10] points before the
                // price is taken.
                applyPickup((ToneChannel)labItem.actor);
                score += labItem.actor.attrs[10];
                if (superBonusTimer > 0)
                {
                    buyCooldown = superBonusTimer;
                }
                break;
            }
            // After a purchase, input waits at least 10 frames, or the whole bonus flash.
            buyCooldown = max(buyCooldown, 10);
            score -= price;
        }
    }

    public static void initPauseMenu()
    {
        menuCursor = 0;
        menuSlide = 12;
        sceneLoaded[5] = true;
    }

    public static void updatePauseMenu()
    {
        if (fadeDirection > 0)
            return;
        continueLabels[1] = GameData.soundLabels[flags[0]];
        // Five presses of key 0x100000 in the pause menu unlock the debug keys.
        if ((keyState & 0x100000) != 0)
        {
            debugKeyCount++;
            if (debugKeyCount > 4)
            {
                ScriptRunner.playSound(1, 1);
                debugUnlocked = true;
            }
            keyState = 0;
        }
        switch (updateMenu(continueLabels, 64, 32, true))
        {
        case -1:
            return;
        case 0:
            // Resume leaves sceneLoaded[4] set, so the stage continues as it was.
            screenId = 4;
            return;
        case 1:
            toggleSound();
            break;
        case 2:
            startFadeIn(2);
            // Exit clears the play flag so the next game rebuilds the stage.
            sceneLoaded[4] = false;
            break;
        }
    }

    public static int updateMenu(String[] labels, int x, int y, boolean takeKeys)
    {
        for (int line = 0; line < labels.length; line++)
        {
            if (menuSlide != 0)
            {
                // halfWidth is menuSlide / 2, so the boxes open from the centre over four frames:
                // 12, 24, 48, 96.
                int halfWidth = (128 * menuSlide >> 7) >> 1;
                drawBox(64 - halfWidth, y - 4 - 2, halfWidth * 2, 12, 5735632, 1318229);
            }
            else
            {
                TextRenderer.shaking = menuCursor == line;
                drawBox(6, y - 4 - 2, 116, 12, 5735632, 1318229);
                TextRenderer.drawText(labels[line], x, y, TextRenderer.shaking ? 1 : 0, Sprite.ALIGN_CENTER);
            }
            y += 16;
        }

        if (menuSlide != 0)
        {
            menuSlide += menuSlide;
            if (menuSlide >= 128)
                menuSlide = 0;
        }
        TextRenderer.shaking = false;
        if (takeKeys)
        {
            // The attack key returns the cursor. Keys 4 and 8 move it up and down, wrapping at
            // both ends. Any other frame returns -1.
            if ((keyState & 0x10) != 0)
            {
                keyState = 0;
                return menuCursor;
            }
            if ((keyState & 4) != 0)
            {
                keyState = 0;
                if (--menuCursor < 0)
                    menuCursor = labels.length - 1;
            } else if ((keyState & 8) != 0)
            {
                if (++menuCursor >= labels.length)
                    menuCursor = 0;
                keyState = 0;
            }
        }
        else
        {
            frameCount++;
        }
        return -1;
    }

    public static void loadScreen(int screen, String script)
    {
        ScriptRunner.createFor(script);
        sceneLoaded[screen] = true;
        startFadeOut(1);
        // The intro first blacks out the whole canvas, including any area outside the translated
        // 128-pixel view.
        if (screen == 1)
        {
            Canvas canvas = MainMidlet.engine;
            int x = -graphics.getTranslateX();
            int y = -graphics.getTranslateY();
            int width = canvas.getWidth();
            int height = canvas.getHeight();
            graphics.setColor(0);
            graphics.setClip(x, y, width, height);
            graphics.fillRect(x, y, width, height);
        }
    }

    public static void updateScreen(int screen, String script)
    {
        if (!sceneLoaded[screen])
            loadScreen(screen, script);
        // Screen scripts run while messageTimer, which scripts can set through executeOp op 2, is
        // non-zero.
        if (messageTimer != 0)
            ScriptRunner.updateAll();
        if (fadeTimer > 0)
            return;
        // A negative timer waits for the attack key, and a positive one counts down. Either way
        // the title follows, and the intro first runs initGame.
        if (messageTimer < 0)
        {
            if ((keyState & 0x10) != 0)
            {
                keyState = 0;
                startFadeIn(2);
            }
        }
        else if (messageTimer > 0 && --messageTimer == 0)
        {
            if (screen == 1)
                ScriptRunner.run("initGame");
            keyState = 0;
            startFadeIn(2);
        }
    }

    public static void resetProgress()
    {
        lives = 3;
        score = 0;
        speedLevel = 0;
        powerLevel = 0;
        reachLevel = 0;
        stageNumber = 1;
        // All four word slots are set to 95, the empty marker addLetter looks for.
        wordLetters[3] = 95;
        wordLetters[2] = 95;
        wordLetters[1] = 95;
        wordLetters[0] = 95;
    }

    public static void saveGame()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(32);
        DataOutputStream out = new DataOutputStream(bytes);
        try
        {
            // Record: marker -2, four level bytes, stage as a short, score as an int, then
            // wordLetters: 19 bytes in a 32-byte slot.
            out.writeByte(-2);
            out.writeByte(lives);
            out.writeByte(reachLevel);
            out.writeByte(powerLevel);
            out.writeByte(speedLevel);
            out.writeShort(stageNumber);
            out.writeInt(score);
            out.write(wordLetters);
            out.flush();
            byte[] record = bytes.toByteArray();
            // Each mode has its own 32-byte slot: mode 0 at byte 0 and mode 1 at byte 32. Write
            // errors are ignored.
            System.arraycopy(record, 0, recordData, gameMode * 64 / 2, record.length);
            bytes.close();
            saveRecord();
            if (gameMode == 0)
            {
                messageText = "GAME SAVED";
                messageTimer = 20;
            }
        }
        catch (Exception exception) { }
    }

    public static boolean loadGame()
    {
        loadRecord();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordData, gameMode * 64 / 2, 32));
        tutorialStep = 0;
        try
        {
            // Only a record starting with -2 is used. In story mode only the stage is kept and the
            // rest is fresh progress.
            if (in.readByte() == -2)
            {
                lives = in.readByte();
                reachLevel = in.readByte();
                powerLevel = in.readByte();
                speedLevel = in.readByte();
                stageNumber = in.readShort();
                score = in.readInt();
                in.read(wordLetters);
                if (gameMode == 0)
                {
                    int stage = stageNumber;
                    resetProgress();
                    stageNumber = stage;
                }
                return true;
            }
        }
        catch (Exception exception) { }
        // A missing or unreadable record leaves fresh progress and returns false.
        resetProgress();
        return false;
    }

    public static int sign(int i)
    {
        if (i > 0)
            return 1;
        return i != 0 ? -1 : 0;
    }

    public static int min(int i, int j)
    {
        return i >= j ? j : i;
    }

    public static int max(int i, int j)
    {
        return i <= j ? j : i;
    }

    public static int abs(int i)
    {
        return i >= 0 ? i : -i;
    }

    public static int randomInt(int bound)
    {
        // The absolute value of a random int, taken modulo bound.
        return abs(random.nextInt()) % bound;
    }

    public static int randomRange(int low, int high)
    {
        // Both ends are included: randomRange(1, 3) gives 1, 2 or 3.
        return randomInt((high - low) + 1) + low;
    }

    public static int pickWeighted(short[] weights)
    {
        // Weights are read against a draw of 0 to 1023. With weights 512, 256, 256 a draw of 600
        // gives index 1. A draw past the total gives 0.
        int draw = random.nextInt() & 0x3ff;
        int total = 0;
        for (int index = 0; index < weights.length; index++)
        {
            total += weights[index];
            if (draw < total)
                return index;
        }

        return 0;
    }

    public static void exitGame()
    {
        // Fading to screen 11 stops the main loop when the fade completes.
        startFadeIn(11);
    }

}
