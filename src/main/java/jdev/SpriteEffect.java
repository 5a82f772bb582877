/*
 * Runs one spell or projectile effect in the game world. start() sets the effect up from a casting
 * actor, an action and a sprite, and picks its kind, base damage and range. update() runs once per
 * tick. It steps the animation, then either tests the current frame's hit rectangle against the
 * sorted actors (stationary effects, vars[2] == 0) or moves the effect one step and asks the world
 * what lies at the new point. Hits go through attackTarget(), which filters victims, then through
 * applyDamage(), which works out crits and resistances, subtracts health and refreshes the hero's
 * target panel. state[3] == -1 marks the effect finished; update() and render() both check it, and
 * start() must run first because it supplies the frames.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

public final class SpriteEffect {
    /**
     * Byte slots: [0],[1] tile of the position, [2] step size from the flags, [3] current
     * animation or -1 when finished, [4] effect kind, [5] frame within the animation, [8]
     * animation as passed to start (also the dirTable and isoToScreen direction), [12] side of the
     * caster, [13] hit stamp, [14] whether overlap checks run.
     */
    protected byte[] state;
    /**
     * Short slots: [0],[1] screen position, [2] flight range (0 means the effect stays in place),
     * [3] distance flown so far, [4] base damage.
     */
    protected short[] vars;
    /**
     * One row per animation, each entry a frame id that loadFrame passes to getFrameCode.
     */
    private short[][] frames;
    /**
     * Low four bits set the frame period; bits 10-15 set the step size.
     */
    private int flags;
    private GameWorld game;
    /**
     * Actor the effect was started for; its spells row, stat range and position feed damage and
     * hit direction, and it acts as the side that cannot be hit.
     */
    private Actor target;
    /**
     * Hit rectangle of the current frame, relative to vars[0],[1]; refilled by loadFrame mode 1.
     */
    private byte[] hitOffsets;
    protected byte[] hitBox;
    /**
     * Counts updates between frame advances; frameDelay is the per-frame multiplier read from the
     * frame code.
     */
    private byte frameTick;
    private byte frameDelay;

    public SpriteEffect(GameWorld game) {
        this.game = game;
        this.state = new byte[15];
        // Starting at animation -1 makes a fresh effect inert: update() returns at once and
        // render() draws nothing until start() runs.
        this.state[3] = -1;
        this.frameDelay = 1;
        this.hitOffsets = new byte[4];
        this.hitBox = new byte[4];
        this.vars = new short[5];
    }

    final void start(int screenX, int screenY, short[][] spriteFrames, int spriteFlags, int spriteType, int animation, int action, Actor target, int index) {
        this.flags = spriteFlags;
        this.frames = spriteFrames;
        this.target = target;
        vars[3] = 0;
        this.vars[0] = (short)screenX;
        this.vars[1] = (short)screenY;
        if (this.target != null) {
            // Copies the second entry of the caster's spells row for this action.
            this.state[10] = this.target.spells[action][1];
        }
        // Step size is bits 10-15, e.g. flags 0x1403 gives (0x1403 >> 10) & 0x3F = 5, while the
        // low nibble 3 is the frame period used in update().
        this.state[2] = (byte)(this.flags >> 10 & 0x3F);
        this.state[8] = this.state[3] = (byte)animation;
        // Action 80 forces kind 80 whatever spriteType says; case 80 below then clears state[14],
        // so this kind never runs overlap checks.
        if (action == 80) {
            this.state[4] = 80;
        } else {
            this.state[4] = (byte)spriteType;
        }
        this.state[5] = 0;
        this.state[6] = 0;
        this.state[9] = 1;
        this.state[7] = 0;
        this.state[11] = 0;
        this.state[12] = 0;
        this.frameTick = 0;
        this.frameDelay = 1;
        this.hitBox[0] = 0;
        this.hitBox[1] = 0;
        this.hitBox[2] = 0;
        this.hitBox[3] = 0;
        this.state[13] = (byte)index;
        this.state[14] = 1;
        this.vars[4] = 0;
        // Mode 2 fills hitBox from frame 0 of animation 0, and like every mode also clears
        // hitOffsets and resets frameDelay.
        this.loadFrame(0, 0, 2);
        // Remembers the caster's side; update() skips actors whose vars[13] == 1 test matches, so
        // an effect does not hit its own side.
        if (this.target != null && this.target.vars[13] == 1) {
            this.state[12] = 1;
        }
        TextUtil.lookup(this.game.gameData.textTable, action, 2, 0, null, false);
        // Kinds 21, 22, 23 and 25 read target.stats and so need a non-null target. Their damage is
        // stats[10] plus randomInt(stats[11] - stats[10] + 1), and kinds 21 and 23 scale it by
        // 3/2, e.g. a roll of 10 becomes 15.
        switch (this.state[4]) {
            case 25: {
                this.vars[4] = (short)(this.target.stats[10] + this.game.randomInt(this.target.stats[11] - this.target.stats[10] + 1));
                this.vars[2] = 0;
                this.state[7] = 0;
                this.state[3] = 0;
                this.state[11] = 0;
                break;
            }
            // Kind 22 is the only kind here given a range (72), so it flies. It starts half the
            // caster's size along the direction, e.g. width 20 with a dirTable x of 1 gives +10,
            // and odd directions are lifted by a third of the height.
            case 22: {
                this.vars[4] = (short)(this.target.stats[10] + this.game.randomInt(this.target.stats[11] - this.target.stats[10] + 1));
                this.vars[2] = 72;
                this.state[7] = 0;
                if (this.state[8] % 2 != 0) {
                    this.vars[1] -= this.target.height / 3;
                }
                this.vars[0] += GameWorld.dirTable[this.state[8]][0] * this.target.width / 2;
                if (this.state[8] != 0) {
                    this.vars[1] += GameWorld.dirTable[this.state[8]][1] * this.target.height / 2;
                }
                this.state[3] = 0;
                this.state[11] = 1;
                break;
            }
            case 21: {
                this.vars[2] = 0;
                this.state[7] = 0;
                this.state[3] = 0;
                this.state[11] = 0;
                this.vars[4] = (short)((this.target.stats[10] + this.game.randomInt(this.target.stats[11] - this.target.stats[10] + 1)) * 3 / 2);
                break;
            }
            case 23: {
                this.vars[2] = 0;
                this.state[7] = 0;
                this.state[3] = 0;
                this.state[11] = 0;
                this.vars[4] = (short)((this.target.stats[10] + this.game.randomInt(this.target.stats[11] - this.target.stats[10] + 1)) * 3 / 2);
                break;
            }
            case 80: {
                this.vars[2] = 0;
                this.state[7] = 0;
                this.state[14] = 0;
                break;
            }
            // Kind 27 damage comes from the hero: 300 + spells[9][1]*40 + stats[20]*5, e.g. 2 and
            // 10 give 300 + 80 + 50 = 430.
            case 27: {
                this.vars[2] = 0;
                this.state[7] = 0;
                this.state[11] = 0;
                this.vars[4] = (short)(300 + this.game.hero.spells[9][1] * 40 + this.game.hero.stats[20] * 5);
            }
        }
        // Stores the tile under the starting point as two bytes.
        short[] arrs = this.game.screenToIsoPoint(this.vars[0], this.vars[1], null, true);
        this.state[0] = (byte)arrs[0];
        this.state[1] = (byte)arrs[1];
    }

    final void update() {
        int endOfAnim = 0;
        // A finished effect drops its caster reference and raises dirty bit 2 each time it is
        // polled.
        if (this.state[3] == -1) {
            this.target = null;
            this.game.dirtyFlags |= 2;
            return;
        }
        if (this.state[3] >= 0 && this.frames != null) {
            this.frameTick = (byte)(this.frameTick + 1);
            // Wraps the counter at 126 to keep it within byte range.
            this.frameTick = (byte)(this.frameTick % 126);
            int n = this.flags & 0xF;
            // Advances on every update when the period is below 2; otherwise it waits until the
            // counter hits a multiple of period*frameDelay, e.g. period 3 with delay 2 means every
            // 6 updates.
            if (n < 2 || this.frameTick % (n * this.frameDelay) == 0) {
                this.frameTick = 0;
                int n2 = this.frames[this.state[3]].length;
                // Wrapping back to frame 0 signals that the animation has played through.
                if (this.state[5] + 1 < n2) {
                    this.state[5]++;
                } else {
                    this.state[5] = 0;
                    endOfAnim = 1;
                }
                // Mode 0 reloads frameDelay from the new frame's code.
                this.loadFrame(this.state[3], this.state[5], 0);
                this.game.dirtyFlags |= 1;
            }
        }
        // When the last animation is flagged by state[7] == 1, the effect only ends once that
        // animation wraps, and it skips all hit logic.
        if (this.state[3] == this.frames.length - 1 && this.state[7] == 1) {
            if (endOfAnim != 0) {
                this.game.dirtyFlags |= 2;
                this.state[3] = -1;
            }
            return;
        }
        if (this.vars[2] == 0) {
            int n;
            // At the end of a stationary animation the caster may have repeats left in vars[42].
            // Each repeat decrements it and spawns the next effect at the caster, using the spell
            // chosen by vars[44]. Clearing done on every actor lets the next effect hit them
            // again.
            if (endOfAnim != 0) {
                if (this.target != null && this.target.vars[42] > 0) {
                    Actor baseHud = this.target;
                    baseHud.vars[42] = (byte)(baseHud.vars[42] - 1);
                    this.game.entities.spawnEffect(this.target.stats[0], this.target.stats[1], this.target.vars[9], this.target.spells[this.target.vars[44]][3], 1, this.target);
                }
                for (n = 0; n < this.game.sortedActors.size(); ++n) {
                    Actor baseHud = (Actor)this.game.sortedActors.elementAt(n);
                    baseHud.done = false;
                }
                this.game.dirtyFlags |= 2;
                this.state[3] = -1;
                return;
            }
            // Particular frames of kinds 13 and 11 switch the HUD into hint mode with a fixed hint
            // id.
            if (this.state[4] == 13 && this.state[5] == 7) {
                this.game.hud.hintMode = 1;
                this.game.hud.hintId = 4;
            } else if (this.state[4] == 11 && this.state[5] == 1) {
                this.game.hud.hintMode = 1;
                this.game.hud.hintId = 6;
            }
            // only frames flagged as hitting check for overlaps
            if (this.state[4] == 80 || this.state[14] != 1 || (this.loadFrame(this.state[3], this.state[5], 1) >> 1 & 1) != 1) {
                return;
            }
            // The hit rectangle is moved to the effect's position, e.g. offsets -8,-4,8,4 at
            // (100,50) give (92,46)-(108,54).
            short[] arrs = new short[]{(short)(this.hitOffsets[0] + this.vars[0]), (short)(this.hitOffsets[1] + this.vars[1]), (short)(this.hitOffsets[2] + this.vars[0]), (short)(this.hitOffsets[3] + this.vars[1])};
            for (n = 0; n < this.game.sortedActors.size(); ++n) {
                Actor baseHud = (Actor)this.game.sortedActors.elementAt(n);
                // Skips actors that are inactive, dead, on the caster's side, already stamped with
                // this hit index, outside the rectangle or without frames. The stamp below keeps a
                // victim from being hit again on later frames.
                if (!baseHud.active || baseHud.isDead(true) || (baseHud.vars[13] == 1 ? 1 : 0) == this.state[12] || baseHud.vars[41] == this.state[13] || !baseHud.overlaps(arrs) || baseHud.frames == null) continue;
                this.attackTarget(baseHud, this.target);
                baseHud.vars[41] = this.state[13];
            }
        } else {
            // A flying effect ends once the distance flown reaches its range, e.g. range 72 with
            // step 6 lasts 12 steps.
            if (this.vars[3] >= this.vars[2]) {
                this.state[3] = -1;
                return;
            }
            // Projects the next point from the current position, the step size and the direction.
            short[] arrs = this.game.isoToScreen(this.vars[0], this.vars[1], this.state[2], this.state[8]);
            short s = arrs[0];
            short s2 = arrs[1];
            // Finding another actor at that point damages it; kinds 22 and 25 end through the
            // fallthrough in attackTarget. Finding the caster itself ends the effect.
            Actor baseHud = this.game.findTargetAt(s, s2, this.target, true, this, 3);
            if (baseHud != null && baseHud != this.target) {
                this.attackTarget(baseHud, this.target);
            } else if (baseHud != null) {
                this.state[3] = -1;
            }
            // The effect moves only when the path is clear, adding one step to the distance and
            // refreshing its tile.
            if (baseHud == null) {
                this.vars[0] = s;
                this.vars[1] = s2;
                this.vars[3] += this.state[2]; // distance flown, ends the flight at its range vars[2]
                short[] arrs2 = this.game.screenToIsoPoint(this.vars[0], this.vars[1], null, true);
                this.state[0] = (byte)arrs2[0];
                this.state[1] = (byte)arrs2[1];
                this.game.dirtyFlags |= 2;
            }
        }
    }

    /**
     * baseHud is the victim and baseHud2 the attacker handed on to applyDamage. Returns early when
     * the hero has a shield up, when the victim's vars[10] is one of the listed values (14 only
     * excludes non-hero actors), or when done is already set.
     */
    private void attackTarget(Actor baseHud, Actor baseHud2) {
        if (baseHud != null) {
            if (this.game.hero.shield > 0 && baseHud == this.game.hero) {
                return;
            }
            if (baseHud.vars[10] == 16 || baseHud.vars[10] == 17 || baseHud.vars[10] == 19 || baseHud.vars[10] == 18 || baseHud.vars[10] == 22 || baseHud.vars[10] == 23 || baseHud.vars[10] == 26 || baseHud.vars[10] == 14 && baseHud != this.game.hero || baseHud.vars[10] == 11 || baseHud.vars[10] == 36 || baseHud.vars[10] == 43 || baseHud.vars[10] == 37 || baseHud.vars[10] == 39 || baseHud.vars[10] == 26) {
                return;
            }
            if (baseHud.done) {
                return;
            }
            byte[] arrby = new byte[5];
            // computeHit fills five bytes from the caster's position; byte 4 becomes the victim's
            // reaction animation in applyDamage.
            baseHud.computeHit(arrby, this.target.stats[0], this.target.stats[1]);
            switch (this.state[4]) {
                // Kinds 21 and 23 keep going after a hit, so they can hit several actors.
                case 21:
                case 23: {
                    this.applyDamage(baseHud, arrby[4], (short)0, baseHud2);
                    break;
                }
                // No break here: kinds 22 and 25 fall into case 80 and end after one hit, while
                // kind 80 itself ends without dealing damage.
                case 22:
                case 25: {
                    this.applyDamage(baseHud, arrby[4], (short)0, baseHud2);
                }
                case 80: {
                    this.state[3] = -1;
                    break;
                }
                // Marking done stops attackTarget from hitting the same victim twice until
                // update() clears it.
                case 27: {
                    baseHud.done = true;
                    this.applyDamage(baseHud, arrby[4], (short)1, baseHud2);
                    this.state[3] = -1;
                    break;
                }
            }
        }
    }

    final void render(Graphics g, short[] arrs) {
        if (this.state[3] < 0) {
            return;
        }
        // Screen position is shifted by the view offsets held in viewBounds[6] and [7].
        int n = this.vars[0] + this.game.viewBounds[6];
        int n2 = this.vars[1] + this.game.viewBounds[7];
        // Math.min keeps the frame index within the current animation.
        this.game.gameData.drawSprite(g, this.frames[this.state[3]], n, n2, Math.min(this.state[5], this.frames[this.state[3]].length - 1), -1, arrs);
    }

    /**
     * n is the animation, n2 the frame and n3 the mode. Returns 1, 2 or 4 when mode 0, 1 or 2
     * succeeds and 0 otherwise; update() tests bit 1 of the mode-1 result. hitOffsets and
     * frameDelay are reset first, so the previous frame's values never carry over, even when the
     * frame code is -1.
     */
    private int loadFrame(int n, int n2, int n3) {
        int data = 0;
        byte by = 0;
        this.hitOffsets[3] = 0;
        this.hitOffsets[2] = 0;
        this.hitOffsets[1] = 0;
        this.hitOffsets[0] = 0;
        this.frameDelay = 1;
        if ((n = this.game.gameData.getFrameCode(this.frames[n][n2])) != -1) {
            switch (n3) {
                case 0: {
                    // Delay is bits 26-29 of the frame code.
                    this.frameDelay = (byte)(n >> 26 & 0xF);
                    by = 1;
                    break;
                }
                case 1: {
                    // four packed bytes, each stored with a +128 bias
                    if ((data = this.game.gameData.getFrameData(n >> 13 & 0x1FFF)) != 0) {
                        // Removing the bias gives the signed offset, e.g. 0x78 gives 120 - 128 =
                        // -8 and 0x88 gives -120 - 128, which wraps as a byte to 8.
                        this.hitOffsets[0] = (byte)((byte)(data >>> 24) - 128);
                        this.hitOffsets[1] = (byte)((byte)(data >> 16) - 128);
                        this.hitOffsets[2] = (byte)((byte)(data >> 8) - 128);
                        this.hitOffsets[3] = (byte)((byte)data - 128);
                        by = 2;
                        break;
                    }
                    by = 0;
                    break;
                }
                case 2: {
                    // Mode 2 reads the data index from bits 0-12 rather than 13-25 and fills
                    // hitBox instead of hitOffsets.
                    if ((data = this.game.gameData.getFrameData(n & 0x1FFF)) != 0) {
                        this.hitBox[0] = (byte)((byte)(data >>> 24) - 128);
                        this.hitBox[1] = (byte)((byte)(data >> 16) - 128);
                        this.hitBox[2] = (byte)((byte)(data >> 8) - 128);
                        this.hitBox[3] = (byte)((byte)data - 128);
                        by = 4;
                        break;
                    }
                    by = 0;
                }
            }
        }
        return by;
    }

    /**
     * baseHud takes the hit and baseHud2 dealt it; by is the reaction animation, and s == 1 skips
     * the percentage reduction on the hero-attacker path. n is the damage multiplier in tenths.
     */
    private void applyDamage(Actor baseHud, byte by, short s, Actor baseHud2) {
        int n = 10;
        baseHud.vars[41] = this.target.vars[13];
        int n2 = 0;
        int n3 = this.game.randomInt(100);
        // An equipment value that is a positive multiple of 3 adds crit chance, e.g. 6 gives (6/3
        // + 1)*5 = 15.
        if (baseHud != this.game.hero && this.game.hero.equipment[0][4] % 3 == 0 && this.game.hero.equipment[0][4] > 0) {
            n2 = (this.game.hero.equipment[0][4] / 3 + 1) * 5;
        }
        // critical hit doubles the damage
        if (n3 < baseHud2.level + baseHud2.stats[8] / 20 + baseHud2.bonuses[0] + n2) {
            n = 20;
        }
        if (baseHud2 != this.game.hero) {
            // Example for a non-hero attacker: base 100, stats[9] 50 and stats[8]+stats[12] of 200
            // give 90 - 90*200/1000 = 72. The hero's spells[0][1] percent then reduces this, and
            // it is halved while the hero is slowed.
            baseHud.stats[13] = (short)(this.vars[4] - baseHud.stats[9] / 5 - (this.vars[4] - baseHud.stats[9] / 5) * (baseHud.stats[8] + baseHud.stats[12]) / 1000);
            baseHud.stats[13] -= baseHud.stats[13] * this.game.hero.spells[0][1] / 100;
            if (this.game.hero.slowed > 0) {
                baseHud.stats[13] /= 2;
            }
        } else {
            if (s != 1) {
                baseHud.stats[13] = (short)(this.vars[4] - this.vars[4] * baseHud.stats[12] / 100);
            } else {
                baseHud.stats[13] = this.vars[4];
            }
            // The hero's spells[4][1] adds that percentage, an active crit timer adds a fifth, and
            // an equipment value of the form 3k+1 adds (k+2)*5 percent.
            baseHud.stats[13] += baseHud.stats[13] * this.game.hero.spells[4][1] / 100;
            if (this.game.hero.critTimer > 0) {
                baseHud.stats[13] = (short)(baseHud.stats[13] * 6 / 5);
            }
            if (this.game.hero.equipment[0][4] % 3 == 1) {
                baseHud.stats[13] += baseHud.stats[13] * (this.game.hero.equipment[0][4] / 3 + 2) * 5 / 100;
            }
            // Victim kind is bits 4-9 of spriteAttributes. Each enabled kindLevels row adds twice
            // its percentage to matching kinds, e.g. 100 damage at level 10 gains 20; row 4
            // applies to every kind.
            if (this.game.kindLevels[0][1] == 1 && ((baseHud.spriteAttributes >> 4 & 0x3F) >= 4 && (baseHud.spriteAttributes >> 4 & 0x3F) <= 8 || (baseHud.spriteAttributes >> 4 & 0x3F) == 12)) {
                baseHud.stats[13] += (baseHud.stats[13] << 1) * this.game.kindLevels[0][0] / 100;
            }
            if (this.game.kindLevels[1][1] == 1 && ((baseHud.spriteAttributes >> 4 & 0x3F) == 13 || (baseHud.spriteAttributes >> 4 & 0x3F) == 14 || (baseHud.spriteAttributes >> 4 & 0x3F) == 15)) {
                baseHud.stats[13] += (baseHud.stats[13] << 1) * this.game.kindLevels[1][0] / 100;
            }
            if (this.game.kindLevels[2][1] == 1 && ((baseHud.spriteAttributes >> 4 & 0x3F) == 9 || (baseHud.spriteAttributes >> 4 & 0x3F) == 10)) {
                baseHud.stats[13] += (baseHud.stats[13] << 1) * this.game.kindLevels[2][0] / 100;
            }
            if (this.game.kindLevels[4][1] == 1) {
                baseHud.stats[13] += (baseHud.stats[13] << 1) * this.game.kindLevels[4][0] / 100;
            }
        }
        // Applies the multiplier: 10 leaves damage unchanged and a crit's 20 doubles it, e.g. 72
        // becomes 144.
        baseHud.stats[13] = (short)(baseHud.stats[13] * n / 10);
        // The queued hit holds the damage, the length of the hit or crit animation, and the
        // multiplier.
        short[] arrs = new short[]{baseHud.stats[13], n > 10 ? (short)((short[])this.game.gameData.critHitAnims.elementAt(1)).length : (short)((short[])this.game.gameData.hitAnims.elementAt(1)).length, (short)n};
        baseHud.hitList.addElement(arrs);
        if (baseHud.vars[10] == 11) {
            baseHud.vars[21] = baseHud.vars[31];
            baseHud.vars[22] = baseHud.vars[32];
        }
        if (baseHud != this.game.hero) {
            this.game.hero.badgeCount++;
            this.game.hero.idleTimer = 20;
        }
        // Victims with vars[10] from 31 to 34 skip the hit reaction and keep their repeat counter.
        if (baseHud.vars[10] != 31 && baseHud.vars[10] != 32 && baseHud.vars[10] != 33 && baseHud.vars[10] != 34) {
            baseHud.setAnimation(by, by, 8);
            baseHud.vars[42] = 0;
        }
        if (baseHud.vars[39] == 1) {
            baseHud.vars[39] = 2;
        }
        // Health is clamped at zero, and a victim brought to zero still plays the reaction
        // animation.
        baseHud.stats[3] = (short)(baseHud.stats[3] - baseHud.stats[13]);
        if (baseHud.stats[3] <= 0) {
            baseHud.stats[3] = 0;
            baseHud.vars[42] = 0;
            baseHud.setAnimation(by, by, 8);
        }
        if (n > 10) {
            baseHud.vars[43] = 6;
            baseHud.vars[45] = 4;
        } else {
            baseHud.vars[43] = 5;
            baseHud.vars[45] = 0;
        }
        // Victims with vars[13] above 1 feed the hero's target panel. The first hit while the
        // world is not busy claims the panel and looks up the name; later hits on the same victim
        // refresh its health and the timer.
        if (baseHud.vars[13] > 1) {
            if (!this.game.busy) {
                this.game.busy = true;
                this.game.hero.pendingTimer = 30;
                this.game.hero.targetInfo[0] = baseHud.stats[5];
                this.game.hero.targetInfo[1] = baseHud.stats[3];
                this.game.hero.targetInfo[2] = baseHud.vars[5];
                this.game.hero.targetInfo[3] = baseHud.vars[13];
                this.game.hero.targetInfo[4] = baseHud.vars[24];
                String[] arrstring = new String[]{""};
                TextUtil.lookup(this.game.gameData.messages, baseHud.name, 0, 0, arrstring, false);
                this.game.hero.effectLabel = arrstring[0];
            } else if (baseHud.vars[13] == this.game.hero.targetInfo[3]) {
                this.game.hero.pendingTimer = 30;
                this.game.hero.targetInfo[1] = baseHud.stats[3];
            }
        }
    }
}
