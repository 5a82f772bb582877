/*
 * Keeps a fixed set of particle positions in screen pixels: update moves each one down and left,
 * sending it back to the top at a random x when it leaves the screen, and draw paints each as a
 * small light-blue rectangle.
 */
package jdev;

import javax.microedition.lcdui.Graphics;

/** Weather: particles falling over the screen (drawn only on the outdoor stages). */
public final class Spawner {
    private GameWorld world;
    private short[] x;
    private short[] y;
    private int speed;

    public Spawner(int count, int speed, GameWorld world) {
        this.world = world;
        this.speed = speed;
        x = new short[count];
        y = new short[count];
        for (int i = 0; i < count; i++) {
            x[i] = (short)world.randomInt(GameData.screenWidth);
            y[i] = (short)world.randomInt(GameData.screenHeight);
        }
    }

    final void update() {
        for (int i = 0; i < x.length; i++) {
            // Each particle falls speed plus 0-2 pixels and drifts 0 or 1 pixel left; with speed
            // 2, particle 5 falls 4 and drifts 1.
            y[i] += speed + i % 3;
            x[i] -= i % 2;
            // Leaving by the bottom or the left edge respawns the particle at y 0.
            if (y[i] >= GameData.screenHeight || x[i] < 0) {
                x[i] = (short)world.randomInt(GameData.screenWidth);
                y[i] = 0;
            }
        }
    }

    final void draw(Graphics g, byte frame) {
        g.setColor(0xD0E0FF);
        for (int i = 0; i < x.length; i++) {
            g.fillRect(x[i], y[i], 1 + frame, 2 + i % 3);
        }
    }
}
