package jdev;

import javax.microedition.lcdui.Graphics;

/** The map view: camera, tile layer, actors and effects, screen shake, flash, stage-entry wipe and hints. */
public final class HudView {
    // flat tile colours by graphic index (placeholder art): grass, path, wall, water, tree, floor, sand, roof
    private static final String[] HINTS = {"", "", "", "", "Nhấn 5 để tấn công", "", "Nhấn 1, 3, 7, 9 để dùng kỹ năng"};

    private GameWorld world;
    protected int shakeX;
    protected int shakeY;
    protected int shakeTime;
    protected int scrollX;
    protected int flashCount;
    protected boolean effectsHidden;
    protected byte hintMode;
    protected byte hintId;
    private int hintTime;
    private int transition;
    private short[] tile = new short[2];

    public HudView(GameWorld world) {
        this.world = world;
    }

    /** New stage: clears the effects and puts the camera on the hero. */
    final void reset() {
        shakeX = shakeY = shakeTime = scrollX = flashCount = hintTime = 0;
        hintMode = 0;
        effectsHidden = false;
        // Eight frames of wipe: the count drops before drawing, so on a 320-pixel screen each bar
        // is 140, 120, … 0 pixels tall.
        transition = 8;
        if (world.hero != null) {
            // Skipped while no hero is loaded.
            world.clampCamera(world.hero.stats[0], world.hero.stats[1], false, true);
        }
    }

    /** Each play frame: camera on the hero, shake (a critical hit on the hero), background scroll, hint time. */
    final void track(PlayerHud hero) {
        world.clampCamera(hero.stats[0], hero.stats[1], false, false);
        // A pending shake length is taken once and cleared, so a new hit restarts the count
        // instead of adding to it.
        if (hero.vars[45] > 0) {
            shakeTime = hero.vars[45];
            hero.vars[45] = 0;
        }
        if (shakeTime > 0) {
            shakeTime--;
            // The offset alternates every frame; on the last counted frame it is still ±2, and it
            // is zeroed on the next frame.
            shakeX = shakeTime % 2 == 0 ? 2 : -2;
            shakeY = shakeTime % 2 == 0 ? -1 : 1;
            world.dirtyFlags |= 1;
        } else {
            shakeX = shakeY = 0;
        }
        if (world.currentScreen == 0) {
            // Java's remainder keeps the sign, so scrollX runs 0, -1 … -267 and then wraps to 0.
            scrollX = (scrollX - 1) % 268;
            world.dirtyFlags |= 1;
        }
        // hintTime only advances while a hint is shown, so a hint lasts about 60 frames.
        if (hintMode != 0 && ++hintTime > 60) {
            hintMode = 0;
            hintTime = 0;
            world.dirtyFlags |= 1;
        }
    }

    final void beginFrame(Graphics g) {
        g.setClip(0, 0, GameData.screenWidth, GameData.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
    }

    /** A white flash while flashCount > 0; true = the background is covered. */
    final boolean drawFullScreenEffect(Graphics g) {
        if (flashCount <= 0) {
            return false;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameData.screenWidth, GameData.screenHeight);
        return true;
    }

    /** Stage entry: the map opens from black bars; true = the background is drawn. */
    final boolean drawTransition(Graphics g) {
        if (transition <= 0) {
            return false;
        }
        transition--;
        drawMap(g);
        int h = transition * GameData.screenHeight / 16;
        g.setColor(0);
        g.fillRect(0, 0, GameData.screenWidth, h);
        g.fillRect(0, GameData.screenHeight - h, GameData.screenWidth, h);
        world.dirtyFlags |= 1;
        return true;
    }

    /** The tile layer: each visible tile is the tileset frame of its graphic field. */
    final void drawMap(Graphics g) {
        byte[] header = world.heroStats;
        short[] view = world.viewBounds;
        int tw = header[10];
        int th = header[11];
        short[] tiles = world.gameData.spriteFrames[world.spriteIds[0][0]][0]; // the stage's tileset: a frame per graphic
        for (int y = view[3]; y < view[5]; y++) {
            for (int x = view[2]; x < view[4]; x++) {
                // The graphic index is a bit field of the tile word, at the shift in header[2] and
                // masked by bitMasks[1].
                int graphic = world.tileData[y][x] >> header[2] & world.bitMasks[1];
                world.screenToIso(x, y, tile);
                // Centres the tile frame on its iso point, then adds the view offset and the
                // shake.
                world.gameData.drawSprite(g, tiles, tile[0] - (tw >> 1) + view[6] + shakeX, tile[1] - (th >> 1) + view[7] + shakeY, graphic, -1, null);
            }
        }
    }

    /** Actors in depth order, then the active effects. */
    final void drawLayer(Graphics g) {
        if (shakeTime > 0) {
            g.translate(shakeX, shakeY);
        }
        for (int i = 0; i < world.sortedActors.size(); i++) {
            ((Actor)world.sortedActors.elementAt(i)).draw(g);
        }
        for (int i = 0; i < world.entities.monsters.size(); i++) {
            ((SpriteEffect)world.entities.monsters.elementAt(i)).render(g, world.cameraBounds);
        }
    }

    /** The hint line (the target bar is drawn by PlayerHud.paintHud). */
    final void drawOverlay(Graphics g) {
        // Out-of-range ids draw nothing. The empty entries show no text.
        if (hintMode != 0 && hintId >= 0 && hintId < HINTS.length) {
            GameData.drawOutlinedString(HINTS[hintId], GameData.screenWidth / 2, GameData.screenHeight - 60, g, 0xFFFFFF, 0, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
