/*
 * Runs one map object per instance. setup places it from a tile and sprite, and when its sprite
 * matches a row of the actors table it loads stats through setLevel and marks it as a monster
 * (vars[13] >= 2); the hero has vars[13] == 1 and NPCs or objects 0. act is the entry point. Each
 * frame it calls update, which routes the hero to heroInput and living monsters to think, then
 * advances the animation and finishes attack and knockback states, ending in die or game over. All
 * state changes go through setAnimation, which resets the frame and strike counters. draw renders
 * the sprite and the damage popups.
 */
package jdev;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** A map object: the hero (PlayerHud), NPCs, monsters, objects and invisible triggers. */
public class Actor {
    protected GameWorld world;
    /**
     * Byte slots used here: 0/1 tile, 5 level, 6 frame, 7 animation row, 9 facing, 10 state, 11
     * second direction, 12 combo step, 13 role, 14..19 equipped rows, 21/31 frame delay, 22/32
     * speed, 39 passive flag.
     */
    protected byte[] vars;
    /**
     * Index 0/1 is the pixel position, 3 current hp, 5 max hp and 20 the hero's food; setLevel
     * fills 5, 10, 11, 9, 12 and 8 from table columns 2, 3, 4, 5, 6 and 12.
     */
    protected short[] stats = new short[21];
    /**
     * One row per skill: [2] cooldown, [3] effect sprite, [5] repeats, [4] a ready counter kept no
     * higher than [2].
     */
    protected byte[][] spells = new byte[17][6];
    protected short[] bonuses = new short[12];
    protected short[][] frames;
    protected int spriteAttributes;
    protected boolean active = true;
    /**
     * Left, top, right and bottom offsets from stats[0..1].
     */
    protected byte[] hitBox = new byte[4];
    protected short width;
    protected short height;
    protected short level; // base crit chance (%)
    protected int name = -1; // row of the actors table, -1 none
    protected boolean done;
    protected Vector hitList = new Vector(); // damage popups: short[3] {damage, frames left, 10|20}
    protected boolean closing;
    protected short barValue1; // HUD buff bars: shield, slowed, critTimer
    protected short barValue2;
    protected short barValue3;
    // hero-only timers (read on world.hero)
    protected byte turnDirection = -1;
    protected boolean autoWalk;
    protected short overlayTimer;
    protected short boostTimer;
    protected byte boostType;
    protected short firstBuffTimer, secondBuffTimer, thirdBuffTimer, fourthBuffTimer, fifthBuffTimer;
    protected short sixthBuffTimer, seventhBuffTimer, eighthBuffTimer, ninthBuffTimer;
    protected short shield;
    protected short slowed;
    protected short critTimer;
    protected short idleTimer; // combo timeout

    protected int type; // script index (tileValues/labels), 0 none
    protected short sight; // px; 0 = never attacks unless provoked
    protected boolean armed; // a trigger fires only after the hero has been off it
    protected boolean casting; // the attack animation is a skill cast (no melee hit)
    /**
     * Set on the first frame of an attack animation so the swing effect spawns once per animation.
     */
    private boolean struck;
    /**
     * Counts update calls up to the frame delay vars[21].
     */
    private byte frameTick;
    private byte comboStep; // vars[12] when the swing started
    /**
     * Update calls since the last setAnimation; it times the knockback and the entry walk.
     */
    private short stateTime;
    /**
     * Frames left before a monster may attack again; think sets it to 20 on each attack.
     */
    private short attackWait;
    /**
     * Reused by every bounds() call, so a returned box is overwritten by the next call.
     */
    private short[] box = new short[4];

    public Actor(GameWorld world) {
        this.world = world;
        vars = new byte[48];
        initialize(false);
    }

    final void initialize(boolean hero) {
        level = 5;
        done = false;
        hitList.removeAllElements();
        if (hero) {
            name = 0;
            // The text table holds two entries per row plus a header pair; a size of 40 gives 19
            // rows, and the loop still stops at 17.
            int rows = world.gameData.textTable.size() / 2 - 1;
            for (int i = 0; i < spells.length && i < rows; i++) {
                loadSkill(i);
                spells[i][4] = spells[i][2]; // ready
            }
            spells[16][1] = 1; // the starting skill (quick slot 1, ammo given at new game)
        }
    }

    /** Reads cooldown, effect sprite and repeats of skill id from the skill table. */
    final void loadSkill(int id) {
        byte[] row = spells[id];
        row[2] = (byte)GameData.lookup(world.gameData.textTable, id, 2, 0, null, false);
        row[3] = (byte)GameData.lookup(world.gameData.textTable, id, 1, 0, null, false);
        row[5] = (byte)GameData.lookup(world.gameData.textTable, id, 8, 0, null, false);
        // A reload can lower the cooldown, so the ready counter is cut down to it.
        if (row[4] > row[2]) {
            row[4] = row[2];
        }
    }

    final void setActive(boolean on) {
        active = on;
    }

    final void setup(int tileX, int tileY, short[][] spriteFrames, int attributes, int typeIndex, int spriteIndex) {
        frames = spriteFrames;
        spriteAttributes = attributes;
        type = typeIndex;
        vars[0] = (byte)tileX;
        vars[1] = (byte)tileY;
        short[] p = world.screenToIso(tileX, tileY, null);
        stats[0] = p[0];
        stats[1] = p[1];
        // Without a sprite the box is half a tile each way: a 32 px tile gives -16..15, so the
        // width is 31.
        int tw = world.heroStats[10] >> 1;
        int th = world.heroStats[11] >> 1;
        hitBox[0] = (byte)-tw;
        hitBox[1] = (byte)-th;
        hitBox[2] = (byte)(tw - 1);
        hitBox[3] = (byte)(th - 1);
        if (frames != null) {
            hitBox[0] = hitBox[1] = -5;
            hitBox[2] = hitBox[3] = 5;
            int code;
            int data;
            if (frames[0].length > 0 && (code = world.gameData.getFrameCode(frames[0][0])) != -1
                    && (data = world.gameData.getFrameData(code & 0x1FFF)) != 0) {
                // Each packed byte is stored with a bias of 128. A raw 0x85 is read as signed
                // -123, and -123 - 128 = -251 wraps as a byte to 5. A raw 0x7B gives -5.
                hitBox[0] = (byte)((byte)(data >>> 24) - 128);
                hitBox[1] = (byte)((byte)(data >> 16) - 128);
                hitBox[2] = (byte)((byte)(data >> 8) - 128);
                hitBox[3] = (byte)((byte)data - 128);
            }
        } else if (type > 0) {
            active = true; // trigger zone
        }
        width = (short)(hitBox[2] - hitBox[0]);
        height = (short)(hitBox[3] - hitBox[1]);
        // The low 4 bits of attributes are the frame delay and bits 10..15 the speed; attributes
        // 0x0C03 gives delay 3 and speed 3. The copies in 31/32 keep the base values.
        vars[21] = vars[31] = (byte)(attributes & 0xF);
        vars[22] = vars[32] = (byte)(attributes >> 10 & 0x3F);
        // A speed of 0 would make step move nothing and divide the entry-walk length by zero, so
        // it becomes 2.
        if (vars[32] == 0) {
            vars[22] = vars[32] = 2;
        }
        closing = false;
        autoWalk = false;
        armed = false; // armed by the hero's first frame away from it
        // The hero keeps its own row 0 and spriteless triggers keep their defaults; rows 1 to
        // size/2 - 2 are searched for this sprite id.
        if (vars[13] != 1 && frames != null) {
            // find the actors row by sprite id
            Vector t = world.gameData.messages;
            for (int r = 1; r <= t.size() / 2 - 2; r++) {
                if (GameData.lookup(t, r, 1, 0, null, false) == spriteIndex) {
                    name = r;
                    setLevel(GameData.lookup(t, r, 11, 0, null, false), 0, false);
                    sight = (short)GameData.lookup(t, r, 13, 0, null, false);
                    if (sight > 0 || stats[11] > 0) {
                        // a monster (NPCs and objects have neither sight nor attack)
                        vars[13] = (byte)(world.monsterList.size() + 2);
                        if (sight == 0) {
                            vars[39] = 1; // passive until hit
                        }
                    }
                    break;
                }
            }
        }
        setAnimation(0, 0, 0);
    }

    /** -1 per frame, 0/1 stage enter, 3 leave, 4 trigger touched by the hero; true = stop. */
    boolean act(int mode, int dt) {
        switch (mode) {
            case -1:
                return update();
            case 0:
            case 1:
                // A zero kind level for this script index means it has been removed, so it stays
                // hidden and marks the map dirty.
                if (type > 0 && world.getKindLevel(-1, type, 0, false) == 0) {
                    // gone for good (killed boss, script)
                    active = false;
                    frames = null;
                    world.dirtyFlags |= 2;
                }
                return false;
            case 4:
                // A trigger fires once per visit: it is disarmed here and heroInput re-arms it
                // only after the hero's box has left it.
                if (!armed || type <= 0) {
                    return false;
                }
                armed = false;
                int stage = world.packedState(2, 0, false);
                world.menu.openList(world.tileValues[type], 4, world.getKindLevel(-1, type, 0, false),
                        world.getKindLevel(-1, 0, 0, false), world.labels[type], null);
                // True when the opened menu changed the stage or left play state 4, so the caller
                // stops this frame.
                return stage != world.packedState(2, 0, false) || world.packedState(0, 0, false) != 4;
        }
        return false;
    }

    private boolean update() {
        if (vars[13] == 1) {
            if (heroInput()) {
                return true;
            }
        } else if (vars[13] == 0) {
            // Holding hp at its maximum each frame keeps NPCs alive.
            stats[3] = stats[5]; // NPCs cannot be killed (a projectile may still hit one)
        } else if (stats[3] > 0 && (vars[10] == 0 || vars[10] == 1)) {
            think();
        }
        if (frames == null) {
            return false;
        }
        boolean end = false;
        // A delay of 3 moves the frame every third call; a delay below 1 counts as 1.
        if (++frameTick >= (vars[21] < 1 ? 1 : vars[21])) {
            frameTick = 0;
            world.dirtyFlags |= 1;
            // Past the last frame the animation loops to 0 and sets end, which closes attack and
            // knockback states below.
            if (vars[6] + 1 < frames[vars[7]].length) {
                vars[6]++;
            } else {
                vars[6] = 0;
                end = true;
            }
        }
        stateTime++;
        if (vars[10] == 3) {
            if (!struck && !casting) {
                // the swing: an effect that plays this attack animation and hits with its attack boxes
                struck = true;
                comboStep = vars[12];
                vars[42] = 0;
                world.entities.spawnEffect(stats[0], stats[1], vars[9], (byte)-1, 1, this);
            }
            if (end) {
                // the combo went on (PlayerHud.updateTick): the next hit, else stand
                setAnimation(vars[9], vars[11], struck && vars[12] != comboStep ? 3 : 0);
            }
        } else if (vars[10] == 8) {
            if (stateTime <= 4) {
                // stateTime is already 1 on the first call after setAnimation, so frames 1..4 push
                // 2 px each away from the facing direction, 8 px in all.
                step((vars[9] + 2) % 4, 2); // knocked back
            }
            if (end) {
                // Death is only handled after the hit animation ends; the hero's death ends the
                // game instead.
                if (stats[3] <= 0) {
                    if (vars[13] == 1) {
                        ((PlayerHud)this).triggerGameOver();
                        return true;
                    }
                    die();
                    return false;
                }
                setAnimation(vars[9], vars[11], 0);
            }
        }
        return false;
    }

    /** The hero's keys, movement and timers; true = the frame must stop (stage or screen changed). */
    private boolean heroInput() {
        PlayerHud me = (PlayerHud)this;
        GameData gd = world.gameData;
        // A fresh press of 5 or fire during an attack queues the next combo hit.
        if (gd.fresh && vars[10] == 3 && (gd.heldKey == Canvas.KEY_NUM5 || gd.heldKey == -5)) {
            me.turnPending = true; // pressed again while attacking: the next hit of the combo
        }
        // On release, updateTick gets key 0 and whether the released key was a walk key.
        if (gd.released && !gd.fresh) {
            int k = gd.heldKey;
            gd.heldKey = 0;
            gd.released = false;
            me.updateTick(0, isWalkKey(k));
        } else {
            // held: walking and attacking go on; other keys act once per press
            int k = gd.heldKey;
            // Held keys repeat only for walking and attacking; any other key reaches updateTick
            // just on the frame it was first pressed.
            me.updateTick(gd.fresh || isWalkKey(k) || k == -5 || k == Canvas.KEY_NUM5 ? k : 0, false);
            gd.fresh = false;
        }
        // updateTick can replace the hero or leave play state 4, and then this object must stop.
        if (world.hero != this || world.packedState(0, 0, false) != 4) {
            return true;
        }
        if (vars[10] == 11) {
            // entry walk: one tile, then stand
            if (autoWalk && stateTime < world.tileSize[0] / vars[32]) {
                closing = false;
            } else {
                autoWalk = false;
                setAnimation(vars[9], vars[9], 0);
            }
        }
        if (vars[10] == 1 || vars[10] == 11) {
            me.updatePosition();
            // A queued turn is consumed once; it is cleared before and after the step.
            if (turnDirection >= 0) {
                byte d = turnDirection;
                turnDirection = -1;
                step(d, vars[22]); // slide round a corner
                turnDirection = -1;
            }
            if (world.hero != this || world.packedState(0, 0, false) != 4) {
                return true;
            }
        }
        for (int i = 0; i < world.monsterList.size(); i++) {
            Actor a = (Actor)world.monsterList.elementAt(i);
            // Spriteless triggers re-arm once the hero's box no longer overlaps them.
            if (a.frames == null && !a.armed && !a.overlaps(bounds())) {
                a.armed = true;
            }
        }
        // When the combo timeout runs out, the combo count is reset.
        if (idleTimer > 0 && --idleTimer == 0) {
            me.badgeCount = 0;
        }
        // Each buff timer counts down to 0 and is mirrored into a bar value for the HUD.
        barValue1 = shield > 0 ? --shield : 0;
        barValue2 = slowed > 0 ? --slowed : 0;
        barValue3 = critTimer > 0 ? --critTimer : 0;
        return false;
    }

    private static boolean isWalkKey(int k) {
        // Codes -1..-4 are the arrow keys, and 2, 4, 6 and 8 the numeric walk keys.
        return (k <= -1 && k >= -4) || k == Canvas.KEY_NUM2 || k == Canvas.KEY_NUM4 || k == Canvas.KEY_NUM6 || k == Canvas.KEY_NUM8;
    }

    /** Monster AI: chase the hero in sight and hit it when near. */
    private void think() {
        PlayerHud h = world.hero;
        // A passive monster with flag value 2 chases within 160 px; any other monster with zero
        // sight never acts.
        int range = vars[39] == 2 && sight == 0 ? 160 : sight;
        if (attackWait > 0) {
            attackWait--;
        }
        if (h == null || range == 0 || h.stats[3] <= 0) {
            return;
        }
        int dx = h.stats[0] - stats[0];
        int dy = h.stats[1] - stats[1];
        // Distance is Manhattan: dx 100 and dy 70 is 170, out of range for sight 160, so the
        // monster stands.
        if (Math.abs(dx) + Math.abs(dy) > range) {
            if (vars[10] != 0) {
                setAnimation(vars[9], vars[11], 0);
            }
            return;
        }
        // Facing 0 is +y, 1 +x, 2 -y and 3 -x; dx -30 with dy 10 gives 3.
        int dir = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2);
        // Attack reach is half the summed widths plus 6 on each axis: two 10 px boxes hit within
        // 16 px.
        if (Math.abs(dx) <= (width + h.width) / 2 + 6 && Math.abs(dy) <= (height + h.height) / 2 + 6) {
            if (attackWait == 0) {
                attackWait = 20;
                vars[42] = 0;
                setAnimation(dir, dir, 3);
            } else if (vars[10] != 0 || vars[9] != dir) {
                setAnimation(dir, dir, 0);
            }
            return;
        }
        // Uses the map's route direction to the hero's tile, or faces straight at the hero when
        // there is none.
        int d = world.mapGen.dirTo(vars[0], vars[1], h.vars[0], h.vars[1]);
        if (d < 0) {
            d = dir;
        }
        int moved = step(d, vars[22]) ? d : -1;
        // When blocked, it first slides toward the tile centre across its path by at most its
        // speed, then tries the straight direction.
        if (moved < 0) {
            // blocked: line up with the tile centre, or go straight at the hero
            short[] c = world.screenToIso(vars[0], vars[1], new short[2]);
            int off = d % 2 == 0 ? c[0] - stats[0] : c[1] - stats[1];
            int side = d % 2 == 0 ? (off > 0 ? 1 : 3) : (off > 0 ? 0 : 2);
            if (off != 0 && step(side, Math.min(Math.abs(off), vars[22]))) {
                moved = d;
            } else if (d != dir && step(dir, vars[22])) {
                moved = dir;
            }
        }
        if (moved < 0) {
            if (vars[10] != 0) {
                setAnimation(vars[9], vars[11], 0);
            }
        } else if (vars[10] != 1 || vars[9] != moved) {
            setAnimation(moved, moved, 1);
        }
    }

    /** Moves size px in dir unless something is in the way. */
    private boolean step(int dir, int size) {
        // A move is refused when findTargetAt finds anything at the new point; otherwise the tile
        // is recomputed from the new position.
        short[] p = world.isoToScreen(stats[0], stats[1], size, dir);
        short x = p[0];
        short y = p[1];
        if (world.findTargetAt(x, y, this, true, null, 3) != null) {
            return false;
        }
        stats[0] = x;
        stats[1] = y;
        p = world.screenToIsoPoint(x, y, null, true);
        vars[0] = (byte)p[0];
        vars[1] = (byte)p[1];
        world.dirtyFlags |= 2;
        return true;
    }

    /** A dead monster: rewards, kill counters, kill quests, drops; then it leaves the map. */
    private void die() {
        Vector t = world.gameData.messages;
        PlayerHud h = world.hero;
        active = false;
        // The experience reward comes from column 7 of the actor's row.
        h.addExperience(GameData.lookup(t, name, 7, 0, null, false), false);
        world.updateSkillLevel(6, true);
        world.levelPoints++;
        world.updateSkillLevel(4, true);
        // Bits 4..9 of the sprite attributes pick which kill counter grows.
        int kind = spriteAttributes >> 4 & 63;
        if (kind >= 4 && kind <= 8 || kind == 12) {
            world.boarKills++;
            world.updateSkillLevel(0, true);
        } else if (kind >= 13 && kind <= 15) {
            world.ghostKills++;
            world.updateSkillLevel(1, true);
        } else if (kind == 9 || kind == 10) {
            world.bossKills++;
            world.updateSkillLevel(2, true);
        }
        for (int q = 0; q < world.questState.length; q++) {
            byte[] s = world.questState[q];
            // Counts this kill toward each quest whose bytes 0 and 1 are 1 and 2, whose byte 2 is
            // this actor's row, and whose progress (byte 4) is below its goal (byte 3).
            if (s[0] == 1 && s[1] == 2 && s[2] == name && s[4] < s[3]) {
                s[4]++;
                world.activeQuest = (byte)q;
                world.questVisible = true;
                world.questSlideX = 0;
                world.completeQuest(q);
            }
        }
        int gold = GameData.lookup(t, name, 8, 0, null, false);
        int material = GameData.lookup(t, name, 9, 0, null, false);
        int item = GameData.lookup(t, name, 10, 0, null, false);
        // Drops are {id, x, y, kind, amount}: gold 6 px left, material 6 px right, item 6 px
        // below; item ids from 94 up use kind 6.
        if (gold > 0) {
            world.entities.drops.addElement(new short[]{(short)gold, (short)(stats[0] - 6), stats[1], 4, (short)gold});
        }
        if (material >= 0) {
            world.entities.drops.addElement(new short[]{(short)material, (short)(stats[0] + 6), stats[1], 5, 1});
        }
        if (item >= 0) {
            world.entities.drops.addElement(new short[]{(short)item, stats[0], (short)(stats[1] + 6), (short)(item >= 94 ? 6 : 0), 1});
        }
        if (type > 0) {
            world.getKindLevel(-1, type, 0, true);
        }
        world.monsterList.removeElement(this);
        world.dirtyFlags |= 2;
    }

    private short[] bounds() {
        box[0] = (short)(stats[0] + hitBox[0]);
        box[1] = (short)(stats[1] + hitBox[1]);
        box[2] = (short)(stats[0] + hitBox[2]);
        box[3] = (short)(stats[1] + hitBox[3]);
        return box;
    }

    final boolean overlaps(short[] rect) {
        return GameData.intersects(bounds(), rect);
    }

    final boolean isVisible(short[] camera) {
        // Visible when a box 96 px wide, from 64 px above to 32 px below the view position, meets
        // the camera.
        int x = stats[0] + world.viewBounds[6];
        int y = stats[1] + world.viewBounds[7];
        return GameData.intersects(new short[]{(short)(x - 48), (short)(y - 64), (short)(x + 48), (short)(y + 32)}, camera);
    }

    final int sortKey(int projection) {
        // Depth order is by y only; projection is not used.
        return stats[1];
    }

    /** out[4] = the direction that faces the attacker at (ax, ay). */
    final void computeHit(byte[] out, short ax, short ay) {
        int dx = ax - stats[0];
        int dy = ay - stats[1];
        out[4] = (byte)(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? 1 : 3) : (dy > 0 ? 0 : 2));
    }

    /** hp gone; with hitTest also true for what cannot be hit (NPCs, objects: vars[13] == 0). */
    final boolean isDead(boolean hitTest) {
        return stats[3] <= 0 || hitTest && vars[13] == 0;
    }

    final void setAnimation(int dir, int dir2, int state) {
        vars[9] = (byte)dir;
        vars[11] = (byte)dir2;
        vars[10] = (byte)state;
        // Walk and entry walk use group 1, attack 2, hit 3 and the rest 0. An attack facing 1 uses
        // row 9; a missing row falls back to the standing row for dir2, or else row 0.
        int group = state == 1 || state == 11 ? 1 : state == 3 ? 2 : state == 8 ? 3 : 0;
        int anim = group * 4 + dir2;
        if (frames != null && (anim >= frames.length || frames[anim] == null || frames[anim].length == 0)) {
            anim = dir2 < frames.length && frames[dir2] != null && frames[dir2].length > 0 ? dir2 : 0;
        }
        vars[7] = (byte)anim;
        vars[6] = 0;
        frameTick = 0;
        stateTime = 0;
        struck = false;
        casting = false;
        // closing survives only into the entry walk (state 11).
        if (state != 11) {
            closing = false;
        }
        world.dirtyFlags |= 1;
    }

    /**
     * Stats for a level from the actors row: absolute (add false) or by adding the change since the
     * current level (add true, keeps equipment and title bonuses). The hero's row 0 grows 20% a level.
     * refill 1 (or absolute) fills hp.
     */
    final void setLevel(int lv, int refill, boolean add) {
        if (name >= 0) {
            Vector t = world.gameData.messages;
            byte[] cols = {2, 5, 3, 10, 4, 11, 5, 9, 6, 12, 12, 8}; // column, stats index
            for (int i = 0; i < cols.length; i += 2) {
                int base = GameData.lookup(t, name, cols[i], 0, null, false);
                // Only the hero grows, by base/5 a level except for column 6: base 50 at level 3
                // gives 50 + 10 * 2 = 70.
                int grow = vars[13] == 1 && cols[i] != 6 ? base / 5 : 0;
                int now = base + grow * (lv - 1);
                if (add) {
                    // With add, only the change from the old level vars[5] is added: from 3 to 4
                    // that is +10. vars[5] is set after the loop so this still reads the old
                    // level.
                    stats[cols[i + 1]] += now - (base + grow * (vars[5] - 1));
                } else {
                    stats[cols[i + 1]] = (short)now;
                }
            }
            if (refill == 1 || !add) {
                stats[3] = stats[5];
            }
            if (vars[13] == 1 && !add) {
                stats[20] = 100; // food
            }
        }
        vars[5] = (byte)lv;
    }

    /** Draws the sprite (and the hero's weapon/armour looks) and the damage popups. */
    final void draw(Graphics g) {
        if (frames == null) {
            return;
        }
        GameData gd = world.gameData;
        int x = stats[0] + world.viewBounds[6];
        int y = stats[1] + world.viewBounds[7];
        gd.drawSprite(g, frames[vars[7]], x, y, vars[6], -1, null);
        if (vars[13] == 1) {
            drawLook(g, gd.records[14], x, y);
            drawLook(g, gd.records[9], x, y);
        }
        for (int i = hitList.size() - 1; i >= 0; i--) {
            short[] hit = (short[])hitList.elementAt(i);
            String s = String.valueOf(hit[0]);
            // Criticals (tag above 10) use 13 px digits and style 7, normal hits 5 px and style 6.
            int adv = hit[2] > 10 ? 13 : 5;
            short[] spark = (short[])(hit[2] > 10 ? gd.critHitAnims : gd.hitAnims).elementAt(1);
            // hit[1] counts down, so it picks the spark frame from the end and moves the number 2
            // px higher each frame.
            gd.drawSprite(g, spark, x, y + (hitBox[1] + hitBox[3]) / 2, spark.length - hit[1], -1, null);
            gd.drawNumber(g, x - s.length() * adv / 2, y + hitBox[1] - 12 + hit[1] * 2, s, false, null, hit[2] > 10 ? 7 : 6, adv);
            if (--hit[1] <= 0) {
                hitList.removeElementAt(i);
            }
            world.dirtyFlags |= 1;
        }
    }

    private void drawLook(Graphics g, int id, int x, int y) {
        short[][] look;
        GameData gd = world.gameData;
        if (id > 0 && id < gd.spriteFrames.length && (look = gd.spriteFrames[id]) != null
                && vars[7] < look.length && look[vars[7]] != null && look[vars[7]].length > 0) {
            // The equipment sprite follows the body's animation row, and its frame is clamped to
            // its own length.
            gd.drawSprite(g, look[vars[7]], x, y, Math.min(vars[6], look[vars[7]].length - 1), -1, null);
        }
    }
}
