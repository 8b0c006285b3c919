/*
 * Simulates and draws one racer in fixed point, where positions and velocities are 8.8 pixels and
 * a heading runs 0 to 255 for a full turn. Each frame, update reads the tile under the car and
 * takes steering and thrust from the keys, a recorded input log or map waypoints, depending on
 * kind. It then eases velocity toward the thrust vector, deflects it off walls and other racers,
 * and moves and ranks the car. Cars share the game's racers array and push each other through
 * pushPending. init must run before placeAtStart, because init zeroes the position; the player's
 * car also drives the camera scroll and the zone signs.
 */
import javax.microedition.lcdui.Graphics;

class Car
{
    GameView    game;
    TileMap     map;
    /**
     * Same array object as the game's racers, so every car sees the others' positions, kinds and
     * finish state; it includes this car at selfIndex.
     */
    Car[]       racers;
    /**
     * Progress from computeTrackPosition, 256 per track point; compared between racers to work out
     * place.
     */
    int         trackPos = 0;
    /**
     * Zero for the leader: the count of other active racers with trackPos at least as large, or
     * finishedBefore once this car has finished.
     */
    int         place;
    boolean     active = false;
    boolean     effectsEnabled = false;
    /**
     * 0 reads keys, 1 follows waypoints, 2 and 3 replay inputLog; kind 2 also spawns no particles.
     */
    int         kind;
    int         posX;
    int         posY;
    int         frame;
    /**
     * 0 to 255 for a full turn, masked back to 8 bits after each turn.
     */
    private int heading;
    /**
     * Thrust in 8.8 pixels per frame: refilled by regen up to maxStamina each driving frame, and
     * scaled by heading into the target velocity.
     */
    private int stamina;
    int         speed;
    /**
     * Sprite direction 0..31: heading rounded to the nearest 8 units, so headings 196 to 203 all
     * give 25.
     */
    int         animFrame;
    private int velX;
    private int velY;
    /**
     * Velocity that stamina and heading ask for this frame; velX and velY move toward it by
     * 1/damping of the gap.
     */
    private int targetVelX;
    private int targetVelY;
    private int selfIndex;
    private int cameraX = 0;
    private int cameraY = 0;
    /**
     * Look-ahead scroll target; cameraX and cameraY ease toward it and keep their unclamped values
     * between frames.
     */
    private int cameraTargetX;
    private int cameraTargetY;
    private boolean finished;
    /**
     * game.tick at which tile 20 was reached; compared between racers to count who finished
     * earlier.
     */
    private int finishTick;
    private int finishedBefore;
    /**
     * Set by another car's avoidCars and added to this car's velocity at the start of this car's
     * own next avoidCars call.
     */
    private boolean pushPending;
    private int pushX;
    private int pushY;
    /**
     * True while velocity lags well behind its target; it changes the damping through getDamping
     * and switches turning to recoverTurnStep.
     */
    private boolean recovering;
    private int recoverTimer;
    /**
     * Cleared when a boost pad is taken and set again half way through the boost, so a pad cannot
     * retrigger every frame.
     */
    private boolean canBoost;
    private int boostTimer;
    private int boostDuration;
    /**
     * Starting maxStamina for kind 1 cars, indexed by game.difficulty: 1536, 1664 or 1792 in 8.8.
     */
    static final int[] basePowers = { 24 * 64, 26 * 64, 28 * 64 };
    /**
     * Copy of the last applySettings argument, handed back by exportSettings.
     */
    private int[] settings = new int[3];
    /**
     * maxStamina and regen switch between the base and boost values while a boost lasts.
     */
    private int maxStamina;
    private int basePower;
    private int boostMaxStamina;
    private int regen;
    private int baseRegen;
    private int boostRegen;
    private int turnStep;
    private int recoverTurnStep;
    /**
     * Percent of speed kept when bouncing off a wall.
     */
    private int bouncePct;
    /**
     * Percent of target velocity below which recovery starts; both axes must reach exitRecoverPct
     * again to end it.
     */
    private int enterRecoverPct;
    private int exitRecoverPct;
    /**
     * A parked car takes no input, does not advance frame, and loses a sixteenth of maxStamina
     * each update.
     */
    boolean parked;
    int lastZone;
    /**
     * Frames left to show the zone sign; set to 24 on entering a new zone, otherwise counted down
     * past zero.
     */
    int effectTimer;
    int signType;
    /**
     * Sign position in the 112-pixel view: 56,56 is its centre, moved 16 pixels in one of eight
     * directions for sign types below 16.
     */
    int spriteOffsetX;
    int spriteOffsetY;
    /**
     * Bit flags, OR-ed into one inputLog byte per frame.
     */
    private static byte INPUT_NONE = 0;
    private static byte INPUT_BOOST = 1;
    private static byte INPUT_LEFT = 2;
    private static byte INPUT_RIGHT = 4;
    /**
     * One byte per frame, indexed by frame, so only the first 1000 frames are recorded or
     * replayed.
     */
    private byte[] inputLog = new byte[1000];
    private int waypointIndex = 0;
    /**
     * Current waypoint centre in whole pixels, not 8.8.
     */
    private int waypointX;
    private int waypointY;
    private boolean hasWaypoints;
    
    // per surface (tiles 10..13): normal damping, recovering damping, recovery time
    private static final int[][] recoveryTable = {
        { 6, 12, 10 }, 
        { 12, 12, 16 }, 
        { 3, 6, 3 }, 
        { 6, 12, 16 } 
    };
    /**
     * One drawSprite transform value per animFrame, so 32 entries cover a full turn.
     */
    private final int[] spriteManipulations = {
        270, 270, 270, 270, 270, 8372, 8372, 8372, 
        180, 180, 180, 180, 180, 8462, 8462, 8462, 
        90, 90, 90, 90, 90, 8192, 8192, 8192, 
        0, 0, 0, 0, 0, 8282, 8282, 8282 
    };

    /**
     * Copies the map and racers references from the game at construction, so the game must have
     * both set first.
     */
    public Car(final GameView aGame) {
        this.game = aGame;
        this.map = aGame.map;
        this.racers = aGame.racers;
    }

    void placeAtStart(final int aStart) {
        // A track point in tiles times 16 gives pixels, and << 8 makes it 8.8: point x 3 gives 48
        // pixels, stored as 12288.
        this.posX = 16 * this.map.pointX[aStart] << 8;
        this.posY = 16 * this.map.pointY[aStart] << 8;
    }

    /**
     * Resets motion and race state for a new race and zeroes the position, so placeAtStart must
     * come after it. Only kind 1 gets its power and handling values here; the other kinds take
     * them from applySettings.
     */
    void init(final int aKind, final int aIndex) {
        this.kind = aKind;
        this.frame = 0;
        this.heading = 192;
        this.stamina = 0;
        this.velX = 0;
        this.velY = 0;
        this.targetVelX = 0;
        this.targetVelY = 0;
        this.speed = 0;
        // Heading 192 gives animFrame (196 & 0xFF) >> 3 = 24.
        this.animFrame = this.heading + 4 & 0xFF;
        this.animFrame >>= 3;
        this.pushPending = false;
        this.active = true;
        this.effectsEnabled = true;
        this.selfIndex = aIndex;
        this.finished = false;
        this.finishedBefore = 0;
        this.recovering = false;
        this.recoverTimer = 0;
        this.canBoost = true;
        this.signType = -1;
        this.lastZone = -1;
        this.effectTimer = 0;
        this.posX = 0;
        this.posY = 0;
        switch (this.kind) {
            case 1: {
                this.parked = false;
                if (0 < this.map.waypointCount) {
                    // Converts the first waypoint pair to the pixel centre of its tile.
                    this.waypointX = 16 * this.map.waypoints[0] + 8;
                    this.waypointY = 16 * this.map.waypoints[1] + 8;
                    this.hasWaypoints = true;
                    this.waypointIndex = 0;
                }
                this.enterRecoverPct = 20;
                this.exitRecoverPct = 20;
                this.turnStep = 8;
                this.recoverTurnStep = 8;
                this.bouncePct = 40;
                // Difficulty 0 gives basePower 1536, baseRegen 24, boostMaxStamina 1920 and
                // boostRegen 30.
                this.basePower = Car.basePowers[this.game.difficulty];
                this.baseRegen = this.basePower / 64;
                this.boostMaxStamina = 125 * this.basePower / 100;
                this.boostRegen = 125 * this.baseRegen / 100;
                this.boostDuration = 30;
                this.maxStamina = this.basePower;
                this.regen = this.baseRegen;
                break;
            }
            case 0:
            case 2:
            case 3: {
                // Parked cars stay still until parked is cleared.
                this.parked = true;
                break;
            }
        }
    }

    void markFinished(final int aIndex, final int aOutcome) {
        // render picks sprite row 1 for any nonzero state, so state 2 switches that racer's
        // sprite.
        this.game.racerStates[aIndex] = 2;
    }

    /**
     * Takes three choices, each 0 to 2; any other value leaves that group's previous values in
     * place. Order matters: settings[2] sets the base, settings[0] and settings[1] adjust it, and
     * the later regen changes use basePower as already adjusted. Settings {1,1,0} give basePower
     * 2048, then 2016, then 2080, and baseRegen 32, then 32 - 2080/768 = 30. They also give
     * boostDuration 35, boostMaxStamina 2704 and boostRegen 39.
     */
    void applySettings(final int[] aSettings) {
        System.arraycopy(aSettings, 0, this.settings, 0, this.settings.length);
        this.boostDuration = 30;
        switch (aSettings[2]) {
            case 0: {
                this.basePower = 32 * 64;
                this.baseRegen = this.basePower / 64;
                break;
            }
            case 1: {
                this.basePower = 30 * 64;
                this.baseRegen = this.basePower / 32;
                break;
            }
            case 2: {
                this.basePower = 34 * 64;
                this.baseRegen = this.basePower / 96;
                break;
            }
        }
        switch (aSettings[0]) {
            case 0: {
                this.enterRecoverPct = 50;
                this.exitRecoverPct = 50;
                break;
            }
            case 1: {
                this.enterRecoverPct = 20;
                this.exitRecoverPct = 20;
                this.basePower -= 32;
                break;
            }
            case 2: {
                this.enterRecoverPct = 80;
                this.exitRecoverPct = 80;
                this.basePower += 96;
                break;
            }
        }
        switch (aSettings[1]) {
            case 0: {
                this.bouncePct = 50;
                this.turnStep = 6;
                this.recoverTurnStep = 6;
                break;
            }
            case 1: {
                this.bouncePct = 25;
                this.basePower += 64;
                this.baseRegen -= this.basePower / 768;
                this.turnStep = 5;
                this.recoverTurnStep = 5;
                this.boostDuration += 5;
                break;
            }
            case 2: {
                this.bouncePct = 75;
                this.basePower -= 32;
                this.baseRegen += this.basePower / 512;
                this.turnStep = 7;
                this.recoverTurnStep = 7;
                break;
            }
        }
        // Boost limits come from the adjusted base, and the current limits start at base values.
        this.boostMaxStamina = 130 * this.basePower / 100;
        this.boostRegen = 130 * this.baseRegen / 100;
        this.maxStamina = this.basePower;
        this.regen = this.baseRegen;
    }

    /**
     * aInput may be at most 1000 bytes, or arraycopy throws; bytes past its length keep their old
     * contents.
     */
    void loadInputs(final byte[] aInput) {
        System.arraycopy(aInput, 0, this.inputLog, 0, aInput.length);
    }

    /**
     * Copies the first aOutput.length frames; an aOutput longer than 1000 makes arraycopy throw.
     */
    void saveInputs(final byte[] aOutput) {
        System.arraycopy(this.inputLog, 0, aOutput, 0, aOutput.length);
    }

    /**
     * aOutput may hold at most three values.
     */
    void exportSettings(final int[] aOutput) {
        System.arraycopy(this.settings, 0, aOutput, 0, aOutput.length);
    }

    /**
     * Tile 19 refills stamina to boostMaxStamina and raises regen for boostDuration calls. The
     * timer counts down on every call, on the pad or not.
     */
    private void handleBoostPad(final int aTile) {
        if (this.canBoost && 19 == aTile) {
            if (this.game.playerIndex == this.selfIndex) {
                this.game.vibrate(200);
            }
            this.canBoost = false;
            this.maxStamina = this.boostMaxStamina;
            this.regen = this.boostRegen;
            this.boostTimer = this.boostDuration;
            this.stamina = this.maxStamina;
        }
        // With boostDuration 30, the same call drops the timer to 29; canBoost returns once it
        // falls to 14, and base limits return when it reaches 0. After that it keeps falling below
        // zero, which this test ignores.
        if (this.boostTimer-- > 0) {
            if (this.boostTimer < this.boostDuration / 2) {
                this.canBoost = true;
            }
            if (0 == this.boostTimer) {
                this.maxStamina = this.basePower;
                this.regen = this.baseRegen;
            }
        }
    }

    /**
     * Surface drag on tiles 11 and 13: above 80 percent of maxStamina, tile 11 takes a
     * thirty-second off; above 60 percent, tile 13 takes a sixteenth. With maxStamina 2048 that is
     * 64 off above 1638, or 128 off above 1228.
     */
    private void applyTerrainPenalty(final int aTile) {
        switch (aTile) {
            case 11: {
                if (this.stamina > 8 * this.maxStamina / 10) {
                    this.stamina -= this.maxStamina / 32;
                    break;
                }
                break;
            }
            case 13: {
                if (this.stamina > 6 * this.maxStamina / 10) {
                    this.stamina -= this.maxStamina / 16;
                    break;
                }
                break;
            }
        }
    }

    /**
     * Enters recovery when a moving axis falls below enterRecoverPct of its target, as after a
     * bounce or a sharp turn, and sets the hold time by tile. With 20 percent and targetVelX 1000,
     * a velX of 150 enters. To leave, the timer must be spent and both axes must be back at
     * exitRecoverPct; an axis with zero target always passes.
     */
    private void updateRecovery(final int aTile) {
        if (this.recovering) {
            if (this.recoverTimer > 0) {
                --this.recoverTimer;
            }
            else if (Math.abs(this.velX) >= this.exitRecoverPct * Math.abs(this.targetVelX) / 100 && Math.abs(this.velY) >= this.exitRecoverPct * Math.abs(this.targetVelY) / 100) {
                this.recovering = false;
            }
        }
        else if ((0 != this.velX && Math.abs(this.velX) < this.enterRecoverPct * Math.abs(this.targetVelX) / 100) || (0 != this.velY && Math.abs(this.velY) < this.enterRecoverPct * Math.abs(this.targetVelY) / 100)) {
            this.recovering = true;
            switch (aTile) {
                case 12: {
                    this.recoverTimer = Car.recoveryTable[2][2];
                    break;
                }
                case 11: {
                    this.recoverTimer = Car.recoveryTable[1][2];
                    break;
                }
                case 10: {
                    this.recoverTimer = Car.recoveryTable[0][2];
                    break;
                }
                case 13: {
                    this.recoverTimer = Car.recoveryTable[3][2];
                    break;
                }
                default: {
                    this.recoverTimer = Car.recoveryTable[3][2];
                    break;
                }
            }
        }
    }

    /**
     * Returns the divisor for the velocity approach in update: higher values change velocity more
     * slowly. Tile 12 normally gives 3, so a gap of 900 closes by 300 in one frame. Tiles other
     * than 10 to 13 use tile 13's values.
     */
    private int getDamping(final int aTile) {
        int result;
        if (this.recovering) {
            switch (aTile) {
                case 12: {
                    result = Car.recoveryTable[2][1];
                    break;
                }
                case 11: {
                    result = Car.recoveryTable[1][1];
                    break;
                }
                case 10: {
                    result = Car.recoveryTable[0][1];
                    break;
                }
                case 13: {
                    result = Car.recoveryTable[3][1];
                    break;
                }
                default: {
                    result = Car.recoveryTable[3][1];
                    break;
                }
            }
        }
        else {
            switch (aTile) {
                case 12: {
                    result = Car.recoveryTable[2][0];
                    break;
                }
                case 11: {
                    result = Car.recoveryTable[1][0];
                    break;
                }
                case 10: {
                    result = Car.recoveryTable[0][0];
                    break;
                }
                case 13: {
                    result = Car.recoveryTable[3][0];
                    break;
                }
                default: {
                    result = Car.recoveryTable[3][0];
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Probes the tile reached by moving along x alone, then along y alone, from the current
     * position; the returned tile is the y probe's.
     */
    private int bounceOffWalls() {
        int bounced = 0;
        int velXFromX = 0;
        int velYFromX = 0;
        final int bounceX = this.bouncePct * this.velX / 100;
        final int bounceY = this.bouncePct * this.velY / 100;
        int coveredTile = this.map.tileType(this.posX + this.velX >> 8, this.posY >> 8);
        switch (coveredTile) {
            case 34: {
                velYFromX = bounceX;
                bounced = 1;
                break;
            }
            case 33: {
                velYFromX = -bounceX;
                bounced = 1;
                break;
            }
            case 32: {
                velYFromX = bounceX;
                bounced = 1;
                break;
            }
            case 31: {
                velYFromX = -bounceX;
                bounced = 1;
                break;
            }
            case 30: {
                velXFromX = -bounceX;
                bounced = 1;
                break;
            }
            default: {
                velXFromX = this.velX;
                break;
            }
        }
        coveredTile = this.map.tileType(this.posX >> 8, this.posY + this.velY >> 8);
        int velXFromY = 0;
        int velYFromY = 0;
        switch (coveredTile) {
            case 34: {
                velXFromY = bounceY;
                bounced = 1;
                break;
            }
            case 33: {
                velXFromY = -bounceY;
                bounced = 1;
                break;
            }
            case 32: {
                velXFromY = bounceY;
                bounced = 1;
                break;
            }
            case 31: {
                velXFromY = -bounceY;
                bounced = 1;
                break;
            }
            case 30: {
                velYFromY = -bounceY;
                bounced = 1;
                break;
            }
            default: {
                velYFromY = this.velY;
                break;
            }
        }
        // When neither axis alone hits a wall but the diagonal move does, as at a corner, both
        // axes reverse by bouncePct.
        if (0 == bounced && this.isBlocked()) {
            velXFromX = -bounceX;
            velYFromY = -bounceY;
            bounced = 1;
        }
        // A wall of type 31 to 34 on the x probe moves the damped x speed into velY and leaves
        // velX at zero. A hit on the y probe does the same into velX. Type 30 reverses that axis
        // by bouncePct percent: bouncePct 40 and velX 500 give -200.
        this.velX = velXFromX + velXFromY;
        this.velY = velYFromX + velYFromY;
        if (this.game.playerIndex == this.selfIndex && 0 != bounced) {
            this.game.vibrate(200);
        }
        return coveredTile;
    }

    // Pushes this car and the first racer within 12 pixels apart; ghost cars (kinds 2 and 3) take no part.
    private void avoidCars() {
        if (2 != this.kind && 3 != this.kind) {
            // A push left by another car is applied before this car looks for its own contact.
            if (this.pushPending) {
                this.pushPending = false;
                this.velX += this.pushX;
                this.velY += this.pushY;
                if (this.game.playerIndex == this.selfIndex) {
                    this.game.vibrate(200);
                }
            }
            for (int i = 0; i < this.racers.length; ++i) {
                if (this.racers[i].active && i != this.selfIndex && 2 != this.racers[i].kind && 3 != this.racers[i].kind) {
                    // Measures from this car's next position to the other car's current one.
                    final int dx = this.racers[i].posX - (this.posX + this.velX);
                    final int dy = this.racers[i].posY - (this.posY + this.velY);
                    final long dx2 = (long)dx * dx;
                    final long dy2 = (long)dy * dy;
                    final long dist2 = dx2 + dy2;
                    // 9437184 is 3072 squared, which is 12 pixels in 8.8; zero distance is skipped
                    // because it would divide by zero.
                    if (dist2 > 0L && dist2 < 9437184L) {
                        // dx2 / dist2 runs from 0 to 1, so the push depends only on the direction
                        // between the cars, not on how close they are.
                        final int repelX = this.game.sqrt(dx2 * 131072L / dist2) >> 8;
                        final int repelY = this.game.sqrt(dy2 * 131072L / dist2) >> 8;
                        // Moves this car away from the other and leaves the opposite push for it,
                        // applied in its next avoidCars call.
                        this.velX += (dx < 0) ? repelX : -repelX;
                        this.velY += (dy < 0) ? repelY : -repelY;
                        this.racers[i].pushPending = true;
                        this.racers[i].pushX = (dx < 0) ? -repelX : repelX;
                        this.racers[i].pushY = (dy < 0) ? -repelY : repelY;
                        if (this.game.playerIndex == this.selfIndex) {
                            this.game.vibrate(200);
                        }
                        // Only the first racer in contact is handled each frame.
                        return;
                    }
                }
            }
        }
    }

    /**
     * Checks the tile at the diagonal next position; types 30 to 34 count as wall.
     */
    private boolean isBlocked() {
        boolean blocked = false;
        switch (this.map.tileType(this.posX + this.velX >> 8, this.posY + this.velY >> 8)) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 34: {
                blocked = true;
                break;
            }
        }
        return blocked;
    }

    /**
     * Applies the same steps as recordInput in the same order, so the same log and settings give
     * the same stamina and heading each frame.
     */
    private void replayInput() {
        this.stamina += this.regen;
        if (this.stamina > this.maxStamina) {
            this.stamina = this.maxStamina;
        }
        // Past the end of the log the car drives on with no input.
        if (this.frame >= this.inputLog.length) {
            return;
        }
        // A frame flagged INPUT_BOOST takes a tenth of maxStamina after the regen: with 2048 and
        // regen 32, stamina falls by 172 that frame.
        if (0 != (this.inputLog[this.frame] & Car.INPUT_BOOST)) {
            this.stamina -= this.maxStamina / 10;
            if (this.stamina < 0) {
                this.stamina = 0;
            }
        }
        // Left wins when both turn flags are set, matching recordInput.
        if (0 != (this.inputLog[this.frame] & Car.INPUT_LEFT)) {
            if (this.recovering) {
                // Adding 256 before masking keeps the result in 0..255: heading 3 with step 6
                // gives 253.
                this.heading = this.heading - this.recoverTurnStep + 256 & 0xFF;
            }
            else {
                this.heading = this.heading - this.turnStep + 256 & 0xFF;
            }
        }
        else if (0 != (this.inputLog[this.frame] & Car.INPUT_RIGHT)) {
            if (this.recovering) {
                this.heading = this.heading + this.recoverTurnStep & 0xFF;
            }
            else {
                this.heading = this.heading + this.turnStep & 0xFF;
            }
        }
    }

    /**
     * Reads BaseCanvas.keyState, applies it, and logs it as flags for this frame so replayInput
     * can reproduce the run.
     */
    private void recordInput() {
        boolean canStore = false;
        if (this.frame < this.inputLog.length) {
            canStore = true;
        }
        if (canStore) {
            // The byte is cleared first because it may still hold a loaded or earlier run.
            this.inputLog[this.frame] = Car.INPUT_NONE;
        }
        this.stamina += this.regen;
        if (this.stamina > this.maxStamina) {
            this.stamina = this.maxStamina;
        }
        // Key bit 0x100 is logged as INPUT_BOOST, 0x40 as INPUT_LEFT and 0x80 as INPUT_RIGHT.
        if (0 != (BaseCanvas.keyState & 0x100)) {
            if (canStore) {
                this.inputLog[this.frame] |= Car.INPUT_BOOST;
            }
            this.stamina -= this.maxStamina / 10;
            if (this.stamina < 0) {
                this.stamina = 0;
            }
        }
        if (0 != (BaseCanvas.keyState & 0x40)) {
            if (canStore) {
                this.inputLog[this.frame] |= Car.INPUT_LEFT;
            }
            if (this.recovering) {
                this.heading = this.heading - this.recoverTurnStep + 256 & 0xFF;
            }
            else {
                this.heading = this.heading - this.turnStep + 256 & 0xFF;
            }
        }
        else if (0 != (BaseCanvas.keyState & 0x80)) {
            if (canStore) {
                this.inputLog[this.frame] |= Car.INPUT_RIGHT;
            }
            if (this.recovering) {
                this.heading = this.heading + this.recoverTurnStep & 0xFF;
            }
            else {
                this.heading = this.heading + this.turnStep & 0xFF;
            }
        }
    }

    /**
     * With no waypoints left, or after finishing, stamina is zeroed on each call, so the car slows
     * to a stop.
     */
    private void followWaypoints() {
        if (!this.hasWaypoints || this.finished) {
            this.stamina = 0;
            return;
        }
        this.stamina += this.regen;
        if (this.stamina > this.maxStamina) {
            this.stamina = this.maxStamina;
        }
        // Arrival is a 48-pixel square around the waypoint. Reaching the last one clears
        // hasWaypoints, and the next call zeroes stamina.
        if (this.waypointX - 24 < this.posX >> 8 && this.posX >> 8 < this.waypointX + 24 && this.waypointY - 24 < this.posY >> 8 && this.posY >> 8 < this.waypointY + 24) {
            ++this.waypointIndex;
            if (this.waypointIndex < this.map.waypointCount) {
                // waypoints holds tile x,y pairs, and 16 * t + 8 is the pixel centre of that
                // tile.
                this.waypointX = 16 * this.map.waypoints[2 * this.waypointIndex] + 8;
                this.waypointY = 16 * this.map.waypoints[2 * this.waypointIndex + 1] + 8;
            }
            else {
                this.hasWaypoints = false;
            }
        }
        final int dx = (this.waypointX << 8) - this.posX;
        final int dy = (this.waypointY << 8) - this.posY;
        final int targetAngle = this.game.angleTo(dx, dy);
        // Turns by at most turnStep toward targetAngle the shorter way round the 256-unit circle,
        // stopping on the target rather than passing it. From heading 10 to target 250 the gap is
        // 240, more than 128, so it turns down: 10 - 8 + 256 = 258, which is not below 250, and is
        // masked to 2.
        if (this.heading < targetAngle) {
            if (targetAngle - this.heading > 128) {
                this.heading = this.heading - this.turnStep + 256;
                if (this.heading < targetAngle) {
                    this.heading = targetAngle;
                }
                this.heading &= 0xFF;
            }
            else {
                this.heading += this.turnStep;
                if (this.heading > targetAngle) {
                    this.heading = targetAngle;
                }
            }
        }
        else if (this.heading - targetAngle > 128) {
            this.heading = this.heading + this.turnStep - 256;
            if (this.heading > targetAngle) {
                this.heading = targetAngle;
            }
            this.heading &= 0xFF;
        }
        else {
            this.heading -= this.turnStep;
            if (this.heading < targetAngle) {
                this.heading = targetAngle;
            }
        }
    }

    boolean isFinished() {
        return this.finished;
    }

    int getFinishedBefore() {
        return this.finishedBefore;
    }

    // Progress along the track in 8.8 fixed point, interpolated between the nearest track points.
    private int computeTrackPosition() {
        final int trackX = (this.posX >> 8) / 16;
        final int trackY = (this.posY >> 8) / 16;
        final short[] xPoints = this.game.trackXs[this.game.trackIndex];
        final short[] yPoints = this.game.trackYs[this.game.trackIndex];
        int closest = 0;
        int closestDist = 100000;
        // Finds the nearest track point by tile Manhattan distance; on a tie the earlier point
        // wins.
        for (int i = 0; i < xPoints.length; ++i) {
            final int dist = Math.abs(trackX - xPoints[i]) + Math.abs(trackY - yPoints[i]);
            if (closestDist > dist) {
                closestDist = dist;
                closest = i;
            }
        }
        int position = closest << 8;
        int prevDist = Integer.MAX_VALUE;
        if (0 < closest) {
            final int prevIdx = closest - 1;
            prevDist = Math.abs(trackX - xPoints[prevIdx]) + Math.abs(trackY - yPoints[prevIdx]);
        }
        int nextDist = Integer.MAX_VALUE;
        if (closest < xPoints.length - 1) {
            final int nextIdx = closest + 1;
            nextDist = Math.abs(trackX - xPoints[nextIdx]) + Math.abs(trackY - yPoints[nextIdx]);
        }
        // Shifts toward whichever neighbour is nearer. With closest point 5 at distance 1 and the
        // previous point at 2, position is 1280 - 256/3 = 1195. The first point has no previous,
        // so it always shifts forward; the last point always shifts back.
        if (prevDist < nextDist) {
            position -= (closestDist << 8) / (prevDist + closestDist);
        }
        else {
            position += (closestDist << 8) / (nextDist + closestDist);
        }
        return position;
    }

    /**
     * Only the player's car moves the view. It aims 56 pixels, half the 112-pixel view, before a
     * point ahead of the car by three target and four current velocities, and eases a fifth of the
     * gap per frame: cameraX 100 toward 150 becomes 110. cameraReset snaps the camera once and is
     * then cleared.
     */
    void updateCamera() {
        if (this.game.playerIndex != this.selfIndex) {
            return;
        }
        this.cameraTargetX = (this.posX + 3 * this.targetVelX + 4 * this.velX >> 8) - 56;
        this.cameraTargetY = (this.posY + 3 * this.targetVelY + 4 * this.velY >> 8) - 56;
        if (this.game.cameraReset) {
            this.game.cameraReset = false;
            this.cameraX = this.cameraTargetX;
            this.cameraY = this.cameraTargetY;
        }
        else {
            this.cameraX += (this.cameraTargetX - this.cameraX) / 5;
            this.cameraY += (this.cameraTargetY - this.cameraY) / 5;
        }
        // Clamping applies only to the scroll passed on, keeping the car between 8 and 104 pixels
        // into the view; cameraX and cameraY keep easing from their own values.
        int scrollX = this.cameraX;
        int scrollY = this.cameraY;
        final int diffX = (this.posX >> 8) - scrollX;
        final int diffY = (this.posY >> 8) - scrollY;
        if (diffY < 0) {
            scrollY = (this.posY >> 8) - 8;
        }
        if (diffY > 104) {
            scrollY = (this.posY >> 8) - 104;
        }
        if (diffX < 0) {
            scrollX = (this.posX >> 8) - 8;
        }
        if (diffX > 104) {
            scrollX = (this.posX >> 8) - 104;
        }
        this.map.setScroll(scrollX, scrollY);
    }

    /**
     * A sign shows only when the player enters a zone whose type is not -1 and which differs from
     * lastZone. Zones of type -1 leave lastZone unchanged, so returning to the same zone shows
     * nothing.
     */
    private void updateZoneSign() {
        if (this.game.playerIndex == this.selfIndex) {
            final int zone = this.map.findZone(this.posX >> 8, this.posY >> 8);
            final int zoneType = this.map.zoneType(zone);
            if (-1 != zoneType && zone != this.lastZone) {
                this.signType = zoneType;
                this.lastZone = zone;
                this.effectTimer = 24;
                this.spriteOffsetX = 56;
                this.spriteOffsetY = 56;
                if (16 > this.signType) {
                    // (type & 7) << 5 picks one of eight directions 32 units apart.
                    final int offset = (this.signType & 0x7) << 5;
                    this.spriteOffsetX += this.game.cosScale(16, offset);
                    this.spriteOffsetY += this.game.sinScale(16, offset);
                }
            }
            else {
                --this.effectTimer;
            }
        }
        else {
            this.signType = -1;
            this.effectTimer = 0;
            this.lastZone = -1;
        }
    }

    int getSpeedRatio() {
        // 256 means speed equal to maxStamina, which must be nonzero. speed is in whole pixels
        // and maxStamina in 8.8, so speed is shifted by 8 more.
        return (this.speed << 16) / this.maxStamina;
    }

    /**
     * Runs one frame in a fixed order: boost pad, input or drive-off, finish check, terrain drag,
     * target velocity, recovery, damping, walls, other cars and a final wall stop. Then it moves
     * the car, ranks it, spawns particles and updates the camera and sign. The tile used
     * throughout is the one under the car before it moves.
     */
    void update() {
        final int tile = this.map.tileType(this.posX >> 8, this.posY >> 8);
        this.handleBoostPad(tile);
        // handleBoostPad above still runs after the car has finished.
        if (!this.finished) {
            if (!this.parked) {
                switch (this.kind) {
                    case 0: {
                        this.recordInput();
                        break;
                    }
                    case 1: {
                        this.followWaypoints();
                        break;
                    }
                    case 2:
                    case 3: {
                        this.replayInput();
                        break;
                    }
                }
                ++this.frame;
            }
            else {
                // frame is not advanced while parked, so a replay stays aligned with driving
                // frames only.
                this.stamina -= this.maxStamina / 16;
                if (this.stamina < 0) {
                    this.stamina = 0;
                }
            }
            // finishedBefore counts racers that finished at an earlier tick; racers finishing on
            // the same tick do not count each other, so they share a place.
            if (20 == tile) {
                this.finished = true;
                this.finishTick = this.game.tick;
                for (int i = 0; i < this.racers.length; ++i) {
                    if (this.racers[i].active && this.racers[i] != this && this.racers[i].finished && this.racers[i].finishTick < this.finishTick) {
                        ++this.finishedBefore;
                    }
                }
            }
        }
        else {
            // A finished car has no thrust and coasts to a stop.
            this.stamina = 0;
        }
        this.applyTerrainPenalty(tile);
        this.targetVelX = this.game.cosScale(this.stamina, this.heading);
        this.targetVelY = this.game.sinScale(this.stamina, this.heading);
        this.updateRecovery(tile);
        final int damping = this.getDamping(tile);
        // Uses integer division: with damping 6, target 1000 and velX 0, velX becomes 166; a gap
        // smaller than the divisor is never closed.
        this.velX += (this.targetVelX - this.velX) / damping;
        this.velY += (this.targetVelY - this.velY) / damping;
        this.bounceOffWalls();
        this.avoidCars();
        // If the next position is still a wall after the bounce and push, the car stays put this
        // frame.
        if (this.isBlocked()) {
            this.velX = 0;
            this.velY = 0;
        }
        this.posX += this.velX;
        this.posY += this.velY;
        // Shifting the sum of squared 8.8 components by 16 gives it in whole-pixel squares.
        this.speed = this.game.sqrt(this.velX * this.velX + this.velY * this.velY >> 16);
        this.animFrame = this.heading + 4 & 0xFF;
        this.animFrame >>= 3;
        this.trackPos = this.computeTrackPosition();
        if (!this.finished) {
            // The leader gets 0. An equal trackPos counts the other car as ahead, so two tied cars
            // both rank one place lower.
            this.place = 0;
            for (int i = 0; i < this.racers.length; ++i) {
                if (this.racers[i].active && this.racers[i] != this && this.trackPos <= this.racers[i].trackPos) {
                    ++this.place;
                }
            }
        }
        else {
            this.place = this.finishedBefore;
        }
        // Recovering cars spawn on even recoverTimer values, which means every frame once the
        // timer has reached 0; other cars spawn every fourth tick. Tiles other than 10 to 13 spawn
        // nothing.
        if (this.effectsEnabled && 2 != this.kind && (this.recovering || 0 != this.targetVelX || 0 != this.targetVelY)) {
            int particleType = -1;
            switch (tile) {
                case 12: {
                    particleType = 0;
                    break;
                }
                case 11: {
                    particleType = 2;
                    break;
                }
                case 10: {
                    particleType = 1;
                    break;
                }
                case 13: {
                    particleType = 3;
                    break;
                }
            }
            if (0 <= particleType) {
                if (this.recovering) {
                    if (0 == (this.recoverTimer & 0x1)) {
                        ProjectilePool.spawn(particleType, this.posX >> 8, this.posY >> 8);
                    }
                }
                else if (0 == this.game.tick % 4) {
                    ProjectilePool.spawn(particleType, this.posX >> 8, this.posY >> 8);
                }
            }
        }
        this.updateCamera();
        this.updateZoneSign();
    }

    /**
     * Draws a 16x16 frame centred on the car. Directions 5, 6 and 7 of each eighth fold back onto
     * columns 3, 2 and 1, so five columns plus the transform from spriteManipulations cover a full
     * turn. The row is 0 while racerStates for this car is 0, and 1 otherwise.
     */
    void render(final Graphics aGfx) {
        final int drawX = (this.posX >> 8) - this.map.getScrollX() - 8;
        final int drawY = (this.posY >> 8) - this.map.getScrollY() - 8;
        int spriteDir = this.animFrame & 0x7;
        if (4 < spriteDir) {
            spriteDir = 4 - (spriteDir - 4);
        }
        final int spriteRow = (0 == this.game.racerStates[this.selfIndex]) ? 0 : 1;
        this.game.setClipArea(0, 0, 112, 112);
        this.game.drawSprite(aGfx, this.game.carImages[0], 0 + 16 * spriteDir, 40 + 16 * spriteRow, 16, 16, this.spriteManipulations[this.animFrame], drawX, drawY);
    }
}
