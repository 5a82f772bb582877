package jdev;

/** The stage's walkable tiles and a distance field towards a goal tile, for the monsters' chase. */
public final class MapGenerator {
    private GameWorld world;
    private byte[][] dirs;
    private int cols;
    private int rows;
    private boolean[][] walkable;
    private short[][] distance;
    private int goalX = -1;
    private int goalY = -1;

    /** The four bytes (always 0) are an unused start/goal pair; dirs = GameWorld.dirTable. */
    public MapGenerator(GameWorld world, byte startX, byte startY, byte endX, byte endY, byte[][] dirs, int cols, int rows) {
        this.world = world;
        this.dirs = dirs;
        this.cols = cols;
        this.rows = rows;
        walkable = new boolean[rows][cols];
        distance = new short[rows][cols];
    }

    /** A tile is walkable when its collision value is a tile flag that is not solid (as in findTargetAt). */
    final void build(int[][] tileData) {
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // The value is doubled to index tileFlags at c - 1. A raw value of 0 gives c = 0,
                // so it is never walkable.
                int c = (tileData[y][x] >> world.heroStats[1] & world.bitMasks[0]) << 1;
                walkable[y][x] = c >= 2 && (world.tileFlags[c - 1] & 15) != 15;
            }
        }
        // The new walkable grid invalidates any cached distance field.
        goalX = goalY = -1;
    }

    /** Direction (dirTable index) of the next tile on a shortest walk from x,y to gx,gy; -1 none. */
    final int dirTo(int x, int y, int gx, int gy) {
        if (gx < 0 || gy < 0 || gx >= cols || gy >= rows || x < 0 || y < 0 || x >= cols || y >= rows) {
            return -1;
        }
        // The field is cached for one goal and reused until the goal changes.
        if (gx != goalX || gy != goalY) {
            // breadth-first fill from the goal
            goalX = gx;
            goalY = gy;
            for (int j = 0; j < rows; j++) {
                for (int i = 0; i < cols; i++) {
                    distance[j][i] = -1;
                }
            }
            // Each tile is enqueued at most once, because its distance is set before it is queued.
            // So rows*cols slots are enough.
            int[] queue = new int[rows * cols];
            int head = 0;
            int tail = 0;
            // The goal is seeded even if it is not walkable itself.
            distance[gy][gx] = 0;
            queue[tail++] = gy * cols + gx;
            while (head < tail) {
                int cx = queue[head] % cols;
                int cy = queue[head++] / cols;
                // Only the first four dirTable entries are used.
                for (int d = 0; d < 4; d++) {
                    int nx = cx + dirs[d][0];
                    int ny = cy + dirs[d][1];
                    if (nx >= 0 && ny >= 0 && nx < cols && ny < rows && walkable[ny][nx] && distance[ny][nx] < 0) {
                        distance[ny][nx] = (short)(distance[cy][cx] + 1);
                        queue[tail++] = ny * cols + nx;
                    }
                }
            }
        }
        int best = -1;
        // From an unreachable tile, any reachable neighbour is accepted.
        int bestDistance = distance[y][x] < 0 ? Short.MAX_VALUE : distance[y][x];
        for (int d = 0; d < 4; d++) {
            int nx = x + dirs[d][0];
            int ny = y + dirs[d][1];
            // A strict < keeps the lowest direction index on ties. On the goal itself nothing is
            // smaller, so the result is -1.
            if (nx >= 0 && ny >= 0 && nx < cols && ny < rows && distance[ny][nx] >= 0 && distance[ny][nx] < bestDistance) {
                best = d;
                bestDistance = distance[ny][nx];
            }
        }
        return best;
    }
}
