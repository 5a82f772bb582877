package jdev;

import java.util.Vector;

/** Drops on the map, the pool of attack effects, bag space and the hero's actions. */
public final class EntityManager {
    /** the hero walks in at the next stage entry (set by the stage-exit script) */
    static boolean entryWalk;

    private GameWorld world;
    protected Vector drops = new Vector(); // short[5] {id, x, y, type 4 gold/5 material/6 stackable/0 equipment, count}
    protected Vector monsters = new Vector(10); // pooled SpriteEffects
    private byte swing;

    public EntityManager(GameWorld world) {
        this.world = world;
    }

    /** The skill table's kind: 1 = passive skill (cannot go on a quick slot). */
    static int getSkillKind(byte skillId) {
        return GameData.lookup(CatMID.gameData.textTable, skillId, 4, 0, null, false);
    }

    /**
     * Bag space for a change of delta: category <= 7 is an equipment piece (id = item row), else a stack
     * (id = itemStacks index). A new piece or a new stack needs a free place; a removal always fits.
     */
    final boolean addItem(int id, int category, int delta, boolean flag) {
        PlayerHud hero = world.hero;
        // A removal, or an addition to a stack the hero already holds, needs no new place.
        if (delta < 0 || category > 7 && hero.itemStacks[id][2] > 0) {
            return true;
        }
        // Places used = bag pieces plus every non-empty stack. This count must stay below
        // itemTypeCount.
        int used = hero.bag.size();
        for (int i = 0; i < hero.itemStacks.length; i++) {
            if (hero.itemStacks[i][2] > 0) {
                used++;
            }
        }
        return used < hero.itemTypeCount;
    }

    /** Casts a skill row {_, level, cooldown, effect sprite, progress, repeats}; the caller pays for it. */
    final boolean castSpell(Actor caster, byte[] skillRow, byte dir) {
        // Refused when the skill is unlearned or still cooling down (progress below cooldown), or
        // when the caster's state is anything other than 0 or 1.
        if (skillRow[1] == 0 || skillRow[4] < skillRow[2] || caster.vars[10] != 0 && caster.vars[10] != 1) {
            return false;
        }
        // The row's index becomes the action carried by the effects. Passive skills are refused
        // here even after the earlier checks pass.
        for (int i = 0; i < caster.spells.length; i++) {
            if (caster.spells[i] == skillRow) {
                if (getSkillKind((byte)i) == 1) {
                    return false;
                }
                caster.vars[44] = (byte)i;
            }
        }
        caster.setAnimation(dir, dir, 3);
        caster.casting = true;
        caster.vars[42] = skillRow[5];
        spawnEffect(caster.stats[0], caster.stats[1], dir, skillRow[3], 1, caster);
        return true;
    }

    /** Talks to the NPC a tile in front of the hero (its script, event 5). */
    final void performAction(byte dir) {
        PlayerHud hero = world.hero;
        short[] p = world.isoToScreen(hero.stats[0], hero.stats[1], world.tileSize[0], dir);
        // An 8 by 8 box around the point one tile ahead of the hero.
        short[] spot = {(short)(p[0] - 4), (short)(p[1] - 4), (short)(p[0] + 4), (short)(p[1] + 4)};
        for (int i = 0; i < world.monsterList.size(); i++) {
            Actor npc = (Actor)world.monsterList.elementAt(i);
            if (npc.type > 0 && npc.frames != null && npc.active && npc.vars[13] == 0 && npc.overlaps(spot)) {
                String[] name = {null};
                if (npc.name >= 0) {
                    GameData.lookup(world.gameData.messages, npc.name, 0, 0, name, false);
                }
                // (dir + 2) % 4 is the opposite direction, so the NPC turns to face the hero.
                npc.setAnimation((dir + 2) % 4, (dir + 2) % 4, 0);
                world.menu.openList(world.tileValues[npc.type], 5, world.getKindLevel(-1, npc.type, 0, false),
                        world.getKindLevel(-1, 0, 0, false), world.labels[npc.type], name[0]);
                return;
            }
        }
    }

    /**
     * Starts n free pooled effects of sprite `effect` at x, y facing dir, owned by owner. Effect -1 is the
     * owner's melee swing: its current attack animation as a plain hit (kind 25), hitting with the attack
     * boxes of those frames.
     */
    final void spawnEffect(short x, short y, byte dir, byte effect, int n, Actor owner) {
        GameData gd = world.gameData;
        short[][] anims;
        int attributes;
        if (effect < 0) {
            anims = new short[][]{owner.frames[owner.vars[7]]};
            // Replaces the 6-bit kind field in bits 4..9 with 25 and keeps all other bits.
            attributes = owner.spriteAttributes & ~(63 << 4) | 25 << 4;
        } else if (effect < gd.spriteFrames.length && gd.spriteFrames[effect] != null) {
            anims = gd.spriteFrames[effect];
            attributes = gd.spriteAttributes[effect];
        } else {
            return;
        }
        int action = 80; // no owner: harmless
        if (owner != null) {
            // An out-of-range skill index falls back to action 0.
            action = owner.vars[44] >= 0 && owner.vars[44] < owner.spells.length ? owner.vars[44] : 0;
        }
        for (int i = 0; i < monsters.size() && n > 0; i++) {
            SpriteEffect e = (SpriteEffect)monsters.elementAt(i);
            // state[3] == -1 marks a free pooled effect. When too few are free, fewer than n
            // start.
            if (e.state[3] == -1) {
                // Ids cycle 1..127 and never reach 0; after 127 comes 127 % 127 + 1 = 1.
                swing = (byte)(swing % 127 + 1); // new id: one swing hits each actor once
                e.start(x, y, anims, attributes, attributes >> 4 & 63, dir, action, owner, swing);
                world.dirtyFlags |= 1;
                n--;
            }
        }
    }

    /** Before and after a quick-slot or level change: reloads the skill's table values. */
    final void refreshSkill(int skillId) {
        if (skillId >= 0 && skillId < 17 && world.hero != null) {
            world.hero.loadSkill(skillId);
        }
    }
}
