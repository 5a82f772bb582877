/*
 * Runs one session of a tile-map game. enterStage loads a stage through gameData, sizes the
 * collision cells, places the hero and turns packed tileData cells into Actors in monsterList.
 * findTargetAt resolves hitboxes against actors, drops and per-quarter tile flags. updateFrame
 * advances a state machine kept in slot 0 of counters[1] and keeps at most one sub-screen in
 * entityList, and render draws the map layer while dirtyFlags are set, then that sub-screen or a
 * quest banner. The camera and the coordinate conversions share viewBounds, so a result must be
 * copied before the next call. startNewGame must run before enterStage, which dereferences hero
 * and entities.
 */
package jdev;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.Billing;

/**
 * Its only static members are dirTable, sharedRandom and animFrame, which all instances share.
 */
public final class GameWorld {

	/**
	 * Supplies stage loading, sprite frames, tables, texts, dialogs and persistence. Its
	 * configData entries are read here as the message block (8), the load-error format (9), quest
	 * texts (10 onward) and purchase texts (30).
	 */
	protected GameData gameData;

	/**
	 * Holds the actors that are visible in cameraBounds and have frames, in ascending sortKey
	 * order kept by insertSorted. It is rebuilt from hero and monsterList whenever dirtyFlags bit
	 * 2 is set, and findTargetAt scans it for effects whose state[12] is 1.
	 */
	protected Vector sortedActors;
	protected short[] configData;
	/**
	 * Per-stage map parameters, whatever the name, read after loadStage succeeds. Index 0 is the
	 * map kind, 1, 3 and 4 are bit shifts into tileData cells, 6 to 9 are the projection
	 * coefficients used by the coordinate conversions, and 10 and 11 are the drawn cell width and
	 * height.
	 */
	protected byte[] heroStats;
	/**
	 * Collision cell width and height in pixels; every successful enterStage replaces the 16 by 16
	 * default.
	 */
	protected byte[] tileSize = {16, 16};
	/**
	 * Masks applied after the matching heroStats shift: bitMasks[0] after heroStats[1] gives the
	 * tile flag field, bitMasks[2] after heroStats[3] the sprite field, and bitMasks[3] after
	 * heroStats[4] the actor type.
	 */
	protected int[] bitMasks;
	
	/**
	 * Collision word per tile kind. Bits 0 to 3 mark blocked quarters of a cell, and all four set
	 * means the whole cell is blocked. Bits 4 to 9 and 10 to 15 hold turn offsets stored with a
	 * bias of 31.
	 */
	protected short[] tileFlags;
	/**
	 * Two sprite id lists for the stage. spriteIds[1][0] is the hero sprite, a cell whose sprite
	 * field is n uses spriteIds[1][n - 1], and entry 2 of each list feeds the full-stage sprites
	 * drawn in render.
	 */
	protected short[][] spriteIds;
	protected String[][] labels;
	/**
	 * Its length plus one sizes each stage's flag array in flagGrid, and row 1 is passed to
	 * menu.openList when state 15 is handled.
	 */
	protected int[][] tileValues;
	
	/**
	 * Packed per-cell words indexed [row][column]. Each row is taken to be as long as row 0, whose
	 * length MapGenerator receives as the map width.
	 */
	protected int[][] tileData;
	/**
	 * Multipurpose camera and scratch array. Entries 0 and 1 receive conversion results, 2 to 5
	 * the visible tile range (first column, first row, end column, end row), 6 and 7 the scroll
	 * offset added to map coordinates, 8 and 9 the map extent in pixels used by clampCamera, and
	 * 10 and 11 the map width and height in tiles.
	 */
	protected short[] viewBounds;
	
	/**
	 * Bit 1 asks for a repaint of the map layer and bit 2 for a rebuild of sortedActors. The start
	 * value 127 sets both, so the first frame does everything, and render clears the flags only
	 * when no sub-screen is active.
	 */
	protected byte dirtyFlags = 127;
	/**
	 * On-screen viewport as left, top, right and bottom. It starts as the full screen and bounds
	 * both camera clamping and actor visibility.
	 */
	protected short[] cameraBounds;
	protected short[] lastCameraBounds;
	
	/**
	 * While true, updateFrame does nothing. It starts true, startNewGame clears it and a failed
	 * stage load sets it again.
	 */
	public boolean paused = true;
	
	/**
	 * Holds one flag array per stage, created full of 1s on the first entry without keepState and
	 * reached through getKindLevel. A null entry marks a stage not yet entered, which makes
	 * enterStage choose game state 2 instead of 1.
	 */
	protected byte[][] flagGrid;
	/**
	 * Thirty quests of five bytes each. Byte 0 is the status, which completeQuest moves from 1 to
	 * 2, and bytes 1 to 3 are copied from questTable at a new game. Byte 3 is the target count and
	 * byte 4 the progress shown in the banner.
	 */
	protected byte[][] questState = new byte[30][5];
	
	/**
	 * Entry 0 counts updated frames. Entry 1 holds four 8-bit slots and entry 2 two 16-bit slots,
	 * both accessed through packedState; slot 0 is the game state and slot 2 the current stage id.
	 */
	protected int[] counters = new int[3];
	
	/**
	 * Holds the single open sub-screen at index 0. updateFrame creates it on the first frame of
	 * its state, and enterStage empties the list. render casts the element according to
	 * BaseMenu.activeScreen, so the two must match.
	 */
	Vector entityList = new Vector();
	
	/**
	 * The player actor. startNewGame replaces it and saveGame sets it to null, so frame and stage
	 * methods must not run between those two calls.
	 */
	protected PlayerHud hero;
	protected HudView hud;
	protected MenuManager menu;
	protected EntityManager entities;
	protected MapGenerator mapGen;
	
	/**
	 * Actors built from tileData for the current stage; kept across an entry with keepState,
	 * rebuilt otherwise.
	 */
	protected Vector monsterList;
	
	private Random rng = new Random();
	
	/**
	 * When set, render draws nothing, and the next unpaused updateFrame clears it and calls
	 * gameData.resume.
	 */
	public boolean suspended = false;
	
	/**
	 * Unit step for direction indices 0 to 3 as (x, y) pairs; MapGenerator also receives this
	 * table.
	 */
	static byte[][] dirTable = new byte[][] { { 0, 1 }, { 1, 0 }, { 0, -1 }, { -1, 0 } };
	
	public short screenX;
	
	public short screenY;
	
	public String[] messages;
	
	/**
	 * Current stage id, -1 until the first enterStage. It is assigned before loading, so it
	 * changes even when the load fails.
	 */
	protected byte currentScreen = -1;
	
	protected boolean busy;
	
	protected byte phase;

	protected byte effectTimer;

	protected long lastTickTime;

	protected boolean loading;

	/**
	 * While set, updateFrame stops the HUD from tracking the hero; enterStage clears it.
	 */
	protected boolean pendingExit;
    
    protected byte[] costTable = {30, 15, 20};
	
	/**
	 * Screen requested after a quest completes. completeQuest sets 9 only while this is 0, so an
	 * earlier request is not overwritten; enterStage resets it.
	 */
	protected byte nextScreenId;
	
    protected byte selectedSlot = -1;
	
    protected byte lastSlot = -1;
	
	protected boolean showQuest = false;
	
    protected boolean resumed = false;
	
	protected boolean inSubScreen = false;
	
	/**
	 * While false, findTargetAt returns null without any collision for an entity whose vars[10] is
	 * 11.
	 */
	protected boolean needsRedraw = false;
	/**
	 * Per achievement kind, index 0 is the current tier (0 to 5). Index 1 tells, for kind 7,
	 * whether that tier's stat bonus is applied.
	 */
	protected byte[][] kindLevels;
    
	/**
	 * Highest tier reached per kind; a rise shows the new-ability dialog in updateSkillLevel.
	 */
	protected byte[] maxLevels;
	protected boolean hasBonus;

    /**
     * Together with activeQuest, it lets render draw one quest's progress banner. render clears it
     * once the banner of a finished quest has slid fully.
     */
    public boolean questVisible = false;
    public byte activeQuest = 0;
    /**
     * Vertical offset of the quest banner, grown by 3 per render until 30, so the banner moves for
     * ten frames.
     */
    protected byte questSlideX = 0;
    private byte subStateA = 0;
    private byte subStateB = 0;
    
    /**
     * Tier titles indexed kind * 6 + tier. The entry at kind * 6 is the tier 0 placeholder,
     * followed by five titles; for example, kind 1 at tier 2 reads index 8.
     */
    private String[] skillNames = new String[] {
    		"Chưa thể sử dụng", "Đồ phu", "Trư nhục tiên sinh", "Dã trư sát thủ", "Dã trư hủy diệt giả", "Trư chi thiên địch", "Chưa thể sử dụng",
    		"Truyện kỳ mạo hiểm gia", "Truyện kỳ thú liệp nhân", "Truyện kỳ chiến sĩ", "Truyện kỳ vệ sĩ", "Truyện kỳ ca", "Chưa thể sử dụng",
    		"Bài cốt dũng sĩ", "Khô lâu sát thủ", "Khô lâu chinh phục giả", "Khô lâu cự tinh", "Diệt linh giả", "Chưa thể sử dụng",
    		"Tiểu khang", "Tư sản giai cấp", "Đại phú ông", "Đại phú tiện tiện", "Phú khả địch quốc", "Chưa thể sử dụng",
    		"Tráng đinh", "Võ sĩ", "Kiền tương", "Tướng quân", "Đại nguyên soái", "Chưa thể sử dụng",
    		"Huyết bình", "Dược dũng", "Dược Vương", "Thiên bôi bất túy", "Cửu bệnh thành y", "Chưa thể sử dụng",
    		"Dũng giả", "Dũng sĩ", "Dũng tương", "Anh hùng", "Siêu cấp anh hùng", "Chưa thể sử dụng",
    		"Chính bản anh hùng", "Bạch ngân anh hùng", "Hoàng kim anh hùng", "Bạch kim anh hùng", "Chí tôn anh hùng"
    };
    
    /**
     * Bonus texts laid out like skillNames at kind * 6 + tier; tier 0 maps to an empty string.
     */
    private String[] skillBonuses = new String[] {
    		"", "Heo Rừng: ATK + 2%", "Heo Rừng: ATK + 4%", "Heo Rừng: ATK + 6%", "Heo Rừng: ATK + 8%", "Heo Rừng: ATK + 10%", "",
    		"Địch nhân: ATK + 2%", "Địch nhân: ATK + 4%", "Địch nhân: ATK + 6%", "Địch nhân: ATK + 8%", "Địch nhân: ATK + 20%", "",
    		"Khô lâu: ATK + 2%", "Khô lâu: ATK + 4%", "Khô lâu: ATK + 6%", "Khô lâu: ATK + 8%", "Khô lâu: ATK + 10%", "",
    		"Vàng rơi + 10%", "Vàng rơi + 20%", "Vàng rơi + 30%", "Vàng rơi + 40%", "Vàng rơi + 50%", "",
    		"ATK + 2%", "ATK + 4%", "ATK + 6%", "ATK + 8%", "ATK + 10%", "",
    		"Hiệu quả hồi phục + 10%", "Hiệu quả hồi phục + 30%", "Hiệu quả hồi phục + 50%", "Hiệu quả hồi phục + 70%", "Hiệu quả hồi phục + 90%", "",
    		"EXP + 2%", "EXP + 4%", "EXP + 6%", "EXP + 8%", "EXP + 10%", "",
    		"HP + 2, STR + 2", "HP + 10, STR + 10", "HP + 30, STR + 30", "HP + 40, STR + 40, AGL + 40", "HP + 10, STR + 10, AGL + 10"
    };
    
	/**
	 * Requirement texts indexed kind * 6 + tier, so each entry describes what the next tier needs,
	 * and the sixth entry of each group is shown at tier 5. For example, kind 0 at tier 0 reads
	 * index 0, which matches the 3-kill threshold for tier 1 in updateSkillLevel.
	 */
	private String[] skillDescs = new String[] {
			"Giết chết 3 heo rừng", "Giết chết 30 heo rừng", "Giết chết 50 heo rừng", "Giết chết 100 con heo rừng", "Giết chết 200 heo rừng", "Dĩ vi tối cao cấp",
			"Giết chết một truyền kỳ quái vật", "Giết chết 2 truyền kỳ quái vật", "Giết chết 3 truyền kỳ quái vật", "Giết chết 4 truyền kỳ quái vật", "Giết chết 6 truyền kỳ quái vật", "Dĩ vi tối cao cấp",
			"Giết chết 10 khô lâu", "Giết chết 30 khô lâu", "Giết chết 50 một khô lâu", "Giết chết 100 khô lâu", "Giết chết 200 khô lâu", "Dĩ vi tối cao cấp",
			"Nhận 1000 vàng", "Nhận 5000 vàng", "Nhận 10000 vàng", "Nhận 50000 vàng", "Nhận 99999 vàng", "Dĩ vi tối cao cấp",
			"Giết chết 20 quái vật", "Giết chết 50 quái vật", "Giết chết 150 quái vật", "Giết chết 300 quái vật", "Giết chết 400 quái vật", "Dĩ vi tối cao cấp",
			"Hạp dược 10 thứ", "Hạp dược 30 thứ", "Hạp dược 50 thứ", "Hạp dược 70 thứ", "Hạp dược 90 thứ", "Dĩ vi tối cao cấp",
			"Nhân vật lên LV 5", "Nhân vật lên LV 10", "Nhân vật lên LV 20", "Nhân vật lên LV 35", "Nhân vật lên LV 50", "Dĩ vi tối cao cấp",
			"Phát tống 1 điều đoản tín", "Phát tống 4 điều đoản tín", "Phát tống 8 điều đoản tín", "Phát tống 12 điều đoản tín", "Phát tống 16 điều đoản tín", "Dĩ vi tối cao cấp"
	};
	
	/**
	 * Counter behind the kind 4 tiers, with thresholds 20, 50, 150, 300 and 400.
	 */
	protected short levelPoints;
	
    /**
     * boarKills, ghostKills and bossKills drive kinds 0, 1 and 2 in updateSkillLevel; startNewGame
     * zeroes them.
     */
    protected short boarKills;
    protected short ghostKills;
    protected short bossKills;
    /**
     * Counter behind the kind 7 tiers, with thresholds 1, 4, 8, 12 and 16.
     */
    protected short levelPointsCap;
    /**
     * Counter behind the kind 5 tiers, with thresholds 10, 30, 50, 70 and 90.
     */
    protected short beastKills;

    protected byte[] nearestTarget = {-1, -1};
	protected byte[] nearestTargetB = {-1, -1};
	
	/**
	 * A single Spawner built in the constructor. It is updated every play frame and drawn only on
	 * a fixed list of stages.
	 */
	private Spawner[] spawners;
	
	/**
	 * Stage ids 2, 4 and 34, on which render draws one full-stage sprite instead of the tile map.
	 */
	private byte stateIdle = 2;
	private byte stateAttack = 4;
	private byte stateFlee = 34;
	
    /**
     * Shared by all instances; enterStage uses it to pick animFrame, which render passes to the
     * spawner.
     */
    private static Random sharedRandom = new Random();
    private static byte animFrame = 0;
	
    /**
     * Builds empty containers and a full-screen camera. hero, entities, menu and the map arrays
     * stay null until startNewGame and enterStage. stageCount sizes flagGrid, so any stage id
     * passed later must be below it.
     */
    public GameWorld(GameData gameData, int stageCount) {
        this.gameData = gameData;
        
        viewBounds = new short[12];
    	// Only the outer array is created here; both id lists must be assigned before enterStage
    	// reads spriteIds[1].
    	spriteIds = new short[2][];
        cameraBounds = new short[4];
        cameraBounds[0] = 0;
        cameraBounds[1] = 0;
        cameraBounds[2] = GameData.screenWidth;
        cameraBounds[3] = GameData.screenHeight;
        
        lastCameraBounds = new short[4];
        lastCameraBounds[0] = 0;
        lastCameraBounds[1] = 0;
        lastCameraBounds[2] = GameData.screenWidth;
        lastCameraBounds[3] = GameData.screenHeight;
        
        flagGrid = new byte[stageCount][];
        monsterList = new Vector();
        sortedActors = new Vector();
        
        // Splits the message block into lines, then nulls configData[8], so that entry can be
        // split only once.
        messages = GameData.split(this.gameData.configData[8], '\n');
        this.gameData.configData[8] = null;
        
        rng.setSeed(System.currentTimeMillis());
        
        // spawners is always null at this point, so exactly one slot is made, and the loop below
        // fills it with Spawner(0x10, 2, this).
        if(this.spawners == null) {
            spawners = new Spawner[1];
        }
        
        if(this.spawners != null) {
            for(int i = 0; i < this.spawners.length; i++) {
                this.spawners[i] = new Spawner(0x10, 2, this);
            }
        }
        
        // Eight achievement kinds. startNewGame zeroes these arrays and then sets kind 7 to tier
        // 5.
        kindLevels = new byte[8][2];
        maxLevels = new byte[8];
    }

	/**
	 *  Vào cảnh 
	 * @param stageId
	 * @param jumpX
	 * @param jumpY
	 * @param jumpDir
	 * @param keepState
	 */
	public final boolean enterStage(int stageId, int jumpX, int jumpY, int jumpDir, boolean keepState) {
	    // Needs an existing hero, so startNewGame must run first; vars[31] is copied into vars[21]
	    // before anything else. The method returns false and pauses on a failed load, and true
	    // otherwise.
	    hero.vars[21] = hero.vars[31];
	    
	    currentScreen = (byte)stageId;

	    // These stages turn the static entry-walk flag off. On any other stage the flag keeps its
	    // earlier value, and it decides below whether the hero walks in by itself.
	    if(currentScreen == 4 || currentScreen == 6 || currentScreen == 7 || currentScreen == 14 || currentScreen == 18 || currentScreen == 19 || currentScreen == 21 || currentScreen == 24 || currentScreen == 29 || currentScreen == 33 || currentScreen == 34 || currentScreen == 35) {
	        EntityManager.entryWalk = false;
	    }
	    
	    String errorMsg;
	    // On failure, the stage id is formatted into the configData[9] message and shown in a
	    // dialog, and the world pauses; no later state is touched.
	    if(!gameData.loadStage(stageId, this, true)) {
	        errorMsg = new StringBuffer().append(stageId).toString();
	        
	        String description = GameData.format(gameData.configData[9], new String[]{errorMsg});
	        DialogHelper.getInstance(this).show(description, (byte[])null, 0);
	        this.paused = true;
	        return false;

	    } else {
			// Scales the cell width heroStats[10] by map kind so that collision cells fit the
			// drawn grid. For example, kind 3 with a width of 44 gives 44 * 24 / 42 = 25 in
			// integer division. Kind 5 uses the width for both axes, and the other kinds take
			// width and height as given.
			switch (heroStats[0]) {
	        case 2:
	        	tileSize[0] = tileSize[1] = (byte)(heroStats[10] * 24 / 44);
	            break;

	        case 3:
	        	tileSize[0] = tileSize[1] = (byte)(heroStats[10] * 24 / 42);
	            break;

	        case 4:
	        	tileSize[0] = tileSize[1] = (byte)(heroStats[10] * 24 / 33);
	            break;

	        case 5:
	        	tileSize[0] = tileSize[1] = heroStats[10];
	        	break;

	        default:
	        	tileSize[0] = heroStats[10];
	        	tileSize[1] = heroStats[11];
	        }

	        // Stores the stage id in slot 2, which getKindLevel reads for stage -1, so ids must
	        // fit in 8 bits. The next line clears both 16-bit slots in counters[2].
	        packedState(2, stageId, true);
	        counters[2] = 0;
	        
	        // Set hero's position based on jump data
	        if (spriteIds[1].length > 0) {
	            int spriteId = spriteIds[1][0];
	            
	            // A negative jumpX keeps the hero where it is and only swaps in this stage's
	            // frames and attributes. Otherwise the hero is placed at the jump point facing
	            // jumpDir, with animation 11 and autoWalk when the entry walk is on.
	            if (jumpX >= 0) {
	                hero.setup(
	                    jumpX, 
	                    jumpY, 
	                    gameData.spriteFrames[spriteId],
	                    gameData.spriteAttributes[spriteId], 
	                    0, 
	                    spriteId
	                );
	                
	                if(!EntityManager.entryWalk) {
	                    hero.setAnimation(jumpDir, jumpDir, 0);
	                }
	                else {
	                    hero.autoWalk = true;
	                    hero.setAnimation(jumpDir, jumpDir, 11);
	                }
	            }
	            else {
	                hero.frames = gameData.spriteFrames[spriteId];
	                hero.spriteAttributes = gameData.spriteAttributes[spriteId];
	            }
	        }
	        
	        // Clear monster list if not preserving entities
	        if (!keepState) {
	            monsterList.removeAllElements();
	            
	            if (flagGrid[stageId] == null) {
	                flagGrid[stageId] = new byte[tileValues.length + 1];
	                
	                for (int i = 0; i < flagGrid[stageId].length; i++) {
	                    flagGrid[stageId][i] = 1;
	                }
	                
	                packedState(0, 2, true);
	            }
	            else {
	                packedState(0, 1, true);
	            }
	            
	            // Spawn objects based on tileData
	            for (int j = 0; j < tileData.length; j++) {
	                for (int k = 0; k < tileData[j].length; k++) {
	                    // Decodes two fields per cell. For example, with heroStats[3] = 8 and
	                    // bitMasks[2] = 255, a cell of 0x0300 has sprite field 3, which maps to
	                    // spriteIds[1][2]. A cell with both fields 0 gets no actor.
	                    int spriteIndex = tileData[j][k] >> heroStats[3] & bitMasks[2];
	                    int typeIndex = tileData[j][k] >> heroStats[4] & bitMasks[3];
	                    
	                    if (spriteIndex > 0 || typeIndex > 0) {
	                        int attributes = 0;
	                        short[][] spriteFrames = null;
	                        boolean isActiveState = true;
	                        
	                        if (spriteIndex > 0) {
	                            spriteIndex = spriteIds[1][spriteIndex - 1];
	                            
	                            attributes = gameData.spriteAttributes[spriteIndex];
	                            spriteFrames = gameData.spriteFrames[spriteIndex];
	                        }
	                        
	                        // An actor without frames, or whose attribute bits 4 to 9 equal 50, is
	                        // created inactive. It stays in monsterList, but the active checks in
	                        // findTargetAt skip it.
	                        if(spriteFrames == null || ((attributes >> 4) & 63) == 50) {
	                            isActiveState = false;
	                        }
	                        
	                        Actor actor = new Actor(this);
	                        actor.setActive(isActiveState);
	                        // The actor receives its column k and row j, not pixel values.
	                        actor.setup(k, j, spriteFrames, attributes, typeIndex, spriteIndex);
	                        monsterList.addElement(actor);
	                    }
	                }
	            }
	        }
	        
	        // Stage 36 skips the HUD, sub-screen and pool resets and the map generation, so the
	        // earlier effect pool and drops stay.
	        if (currentScreen != 36) {
	            if (hud == null) {
	                hud = new HudView(this);
	            }
	            
	            hud.reset();
	            entityList.removeAllElements();
	            
	            // -1 closes any sub-screen, so render falls back to its banner branch.
	            BaseMenu.activeScreen = -1;
	            hero.stepCounter = 0;
	            busy = false;
	            pendingExit = false;
	            loading = false;
	            nextScreenId = 0;

	            hero.unlockSkill(stageId);

	            entities.drops.removeAllElements();
	            // Each entry gets a fresh pool of ten effects; updateEntities skips those whose
	            // state[3] is -1.
	            entities.monsters = new Vector(10);
	            
	            for(int j = 0; j < 10; j++) {
	                SpriteEffect monster = new SpriteEffect(this);
	                entities.monsters.addElement(monster);
	            }
	            
	            // Needs at least one tileData row. The width is row 0's length and the height is
	            // the row count.
	            mapGen = new MapGenerator(this, (byte)0, (byte)0, (byte)0, (byte)0, dirTable, tileData[0].length, tileData.length);
	            mapGen.build(tileData);
	        }
	        
	        animFrame = (byte)sharedRandom.nextInt(1);
	        return true;
	    }
	}

	/**
	 * Tìm mục tiêu dựa trên tọa độ (offsetX, offsetY). Sử dụng offset của entity
	 * để xác định vùng, kiểm tra va chạm tile map. Trả về đối tượng bị chạm,
	 * chính entity khi bị chặn bởi biên bản đồ hoặc tile, hoặc null nếu không
	 * có va chạm.
	 */
	final Actor findTargetAt(int offsetX, int offsetY, Actor entity, boolean forceCheck, SpriteEffect monster, int customDir) {
	    // Returns null when the place is free, entity itself when the hitbox leaves the map or
	    // hits a blocked tile quarter, and otherwise the actor hit; some non-hero hits return hero
	    // instead. offsetX and offsetY are the pixel point that the hitbox offsets are added to.
	    byte offsetLeft;
	    byte offsetTop;
	    byte offsetRight;
	    byte offsetBottom;
	    
	    // Xác định offset dựa trên entity
	    if(monster != null) {
	        offsetLeft = monster.hitBox[0];
	        offsetTop = monster.hitBox[1];
	        offsetRight = monster.hitBox[2];
	        offsetBottom = monster.hitBox[3];
	    }
	    else {
	        offsetLeft = entity.hitBox[0];
	        offsetTop = entity.hitBox[1];
	        offsetRight = entity.hitBox[2];
	        offsetBottom = entity.hitBox[3];
	    }
	    
	    // hitBox holds left, top, right and bottom offsets. For example, offsets (-4, -8, 4, 0) at
	    // (40, 56) give the box (36, 48, 44, 56).
	    short[] targetRect = {
	        (short)(offsetX + offsetLeft), 
	        (short)(offsetY + offsetTop), 
	        (short)(offsetX + offsetRight), 
	        (short)(offsetY + offsetBottom)
	    };
	    

	    int tileX = offsetX / tileSize[0];
	    int tileY = offsetY / tileSize[1];
	    

	    // Effect branch: leaving the map's pixel area (tiles times cell size) blocks. Effects
	    // whose state[12] is not 1 can hit only the hero. Those with state[12] = 1 hit the first
	    // active, framed, non-hero actor in sortedActors, so actors off the camera are never hit.
	    if (monster != null) {
	        if (targetRect[0] < 0 || targetRect[1] < 0 ||
	            targetRect[2] >= viewBounds[10] * tileSize[0] ||
	            targetRect[3] >= viewBounds[11] * tileSize[1]) {
	            return entity;
	        }
	        
	        if(monster.state[12] != 1 && hero.overlaps(targetRect)) {
	            return hero;
	        }
	        
	        if(monster.state[12] == 1) {
	            for(int i = 0; i < sortedActors.size(); i++) {
	                Actor target;
	                if((target = (Actor)sortedActors.elementAt(i)).active && 
	                    target != hero && 
	                    target.overlaps(targetRect)) {
	                    if(target.frames != null) {
	                        return target;
	                    }
	                }
	            }
	        }
	    }
	    else {
	        // Same map-edge test as in the effect branch, applied to the entity's own hitbox.
	        if (targetRect[0] < 0 || targetRect[1] < 0 ||
	            targetRect[2] >= viewBounds[10] * tileSize[0] ||
	            targetRect[3] >= viewBounds[11] * tileSize[1]) {
	            return entity;
	        }
	        
	        // A non-hero mover that touches the hero, or any actor whose attribute kind is 49,
	        // gets hero back, so kind 49 actors count as the hero for blocking.
	        if (entity != hero) {
	            if(hero.overlaps(targetRect)) {
	                return hero;
	            }
	            
	            for(int i = 0; i < monsterList.size(); i++) {
	                Actor target;
	                if(((target = (Actor)monsterList.elementAt(i)).spriteAttributes >> 4 & 63) == 49) {
	                    if(target.overlaps(targetRect)) {
	                        return hero;
	                    }
	                }
	            }
	        }

	        // Only the hero is tested against monsterList. A framed actor is returned, except that
	        // a hero with vars[10] = 11 ignores it while needsRedraw is false. A frameless actor
	        // blocks in most vars[10] states; in states below 2 and in 11, 40 and 14, vars[42] is
	        // first cleared, and the actor blocks only when its act(4, 0) returns true.
	        if (entity == hero) {
	            for(int i = 0; i < monsterList.size(); i++) {
	                Actor target;
	                if((target = (Actor)monsterList.elementAt(i)).active && 
	                    target != hero && 
	                    target.overlaps(targetRect)) {
	                    
	                    if (target.frames != null) {
	                        if(entity.vars[10] == 11 && !needsRedraw) {
	                            return null;
	                        }
	                        
	                        return target;
	                    }

	                    if (entity.vars[10] >= 2 && entity.vars[10] != 11 && 
	                        entity.vars[10] != 40 && entity.vars[10] != 14) {
	                        return target;
	                    }
	                    
	                    entity.vars[42] = 0;
	                    if(target.act(4, 0)) {
	                        return target;
	                    }
	                }
	            }
	            
	            // The hero picks up each drop whose 14 by 14 box around elements 1 and 2 it
	            // overlaps, except while in state 11. A drop is removed only when addItem accepts
	            // it, and i is stepped back so the element that shifts into its place is not
	            // skipped. Each drop array carries id, x, y, kind and a value passed to addItem.
	            for(int i = 0; i < entities.drops.size(); i++) {
	                short[] entityData = (short[])entities.drops.elementAt(i);
	                short[] entityArea = {
	                    (short)(entityData[1] - 7), 
	                    (short)(entityData[2] - 7), 
	                    (short)(entityData[1] + 7), 
	                    (short)(entityData[2] + 7)
	                };
	                
	                if(hero.overlaps(entityArea) && entity.vars[10] != 11 && 
	                    hero.addItem(entityData[0], entityData[3], entityData[4], true)) {
	                    entities.drops.removeElementAt(i);
	                    i--;
	                }
	            }
	        }
	    }

	    // Kiểm tra va chạm tile map
	    if(entity.vars[10] == 11 && !needsRedraw) {
	        return null;
	    }

	    // Tính toán vị trí tương đối trong tile
	    byte halfTileWidth = (byte)(tileSize[0] >> 1);
	    byte halfTileHeight = (byte)(tileSize[1] >> 1);
	    int relativeX = offsetX - (tileX * tileSize[0] + halfTileWidth);
	    int relativeY = offsetY - (tileY * tileSize[1] + halfTileHeight);
	    
	    int startTileX = -1;
	    int startTileY = -1;
	    int startTileXPixels = (tileX - 1) * tileSize[0];
	    int startTileYPixels = (tileY - 1) * tileSize[1];

	    if(relativeX > 0) {
	        startTileX++;
	        startTileXPixels += tileSize[0];
	    }
	    
	    if(relativeY > 0) {
	        startTileY++;
	        startTileYPixels += tileSize[1];
	    }
	    
	    // Pixel offsets of the four quarters, in the order of tileFlags bits 0 to 3: top-left,
	    // top-right, bottom-right and bottom-left.
	    byte[][] tileOffsets = {
	        {0, 0}, 
	        {halfTileWidth, 0}, 
	        {halfTileWidth, halfTileHeight}, 
	        {0, halfTileHeight}
	    };
	    

	    int startTileXTemp = startTileXPixels;
	    int startTileYTemp = startTileYPixels;
	    

	    for(int y = 0; y < 2; y++) {
	        for(int x = 0; x < 2; x++) {
	            int currentTileX;
	            int currentTileY;
	            // Cells outside the map are skipped here; the edge test above already blocks
	            // hitboxes that leave the map.
	            if((currentTileX = tileX + startTileX + x) < 0 ||
	                currentTileX >= viewBounds[10] ||
	                (currentTileY = tileY + startTileY + y) < 0 ||
	                currentTileY >= viewBounds[11]) {
	                continue;
	            }
	            
	            short[] tileBounds = new short[4];
	            tileBounds[0] = (short)(startTileXTemp + x * tileSize[0]);
	            tileBounds[1] = (short)startTileYTemp;
	            tileBounds[2] = (short)(tileBounds[0] + tileSize[0]);
	            tileBounds[3] = (short)(tileBounds[1] + tileSize[1]);
	            
	            if(GameData.intersects(targetRect, tileBounds)) {
	                int tileFlagValue;
	                // The flag field is doubled, so tileFlags is read at 2n - 1, and a field of 0
	                // blocks the whole cell. For example, field 3 reads tileFlags[5].
	                if((tileFlagValue = (tileData[currentTileY][currentTileX] >> heroStats[1] & bitMasks[0]) << 1) < 2) {
	                    return entity;
	                }

	                if((tileFlags[tileFlagValue - 1] & 15) == 15) {
	                    return entity;
	                }

	                // Each blocked quarter is tested as a box inset by 2 pixels on every side. In
	                // a 16-pixel cell an 8 by 8 quarter becomes 4 by 4, so a hitbox can brush past
	                // corners.
	                if((tileFlags[tileFlagValue - 1] & 15) != 0) {
	                    for(int direction = 0; direction < 4; direction++) {
	                        if((tileFlags[tileFlagValue - 1] >> direction & 1) != 0) {
	                            short[] directionalBounds = new short[4];
	                            directionalBounds[0] = (short)(startTileXTemp + x * tileSize[0] + tileOffsets[direction][0] + 2);
	                            directionalBounds[1] = (short)(startTileYTemp + tileOffsets[direction][1] + 2);
	                            directionalBounds[2] = (short)(directionalBounds[0] + halfTileWidth - 4);
	                            directionalBounds[3] = (short)(directionalBounds[1] + halfTileHeight - 4);
	                            
	                            if(GameData.intersects(targetRect, directionalBounds)) {
	                                // When no monster is being moved and vars[13] is 1, a hit
	                                // quarter also turns the hero. The stored offset minus 31 is
	                                // added to the facing vars[9], using the X offset for even
	                                // facings and the Y offset for odd ones, modulo 4. For
	                                // example, facing 2 with an X offset of -1 turns to 1, and any
	                                // negative result becomes 3. No turn happens when both offsets
	                                // are 0.
	                                if(entity.vars[13] == 1 && monster == null) {
	                                    int offsetXDir = (tileFlags[tileFlagValue - 1] >> 4 & 63) - 31;
	                                    int offsetYDir = (tileFlags[tileFlagValue - 1] >> 10 & 63) - 31;
	                                    
	                                    if(offsetXDir != 0 || offsetYDir != 0) {
	                                        if(entity.vars[9] % 2 == 0) {
	                                            hero.turnDirection = (byte)((entity.vars[9] + offsetXDir) % 4);
	                                        } else {
	                                            hero.turnDirection = (byte)((entity.vars[9] + offsetYDir) % 4);
	                                        }

	                                        if(hero.turnDirection < 0) {
	                                            hero.turnDirection = 3;
	                                        }
	                                    }
	                                }
	                                
	                                return entity;
	                            }
	                        }
	                    }
	                }
	            }
	        }
	        
	        // Moves to the block's second row; the column offset comes from x * cell width inside
	        // the loop.
	        startTileYTemp += tileSize[1];
	    }
	    
	    return null;
	}

	/**
	 * Dịch điểm (screenX, screenY) đi một khoảng size theo hướng direction trong
	 * dirTable, quy đổi qua ma trận chiếu của bản đồ. Kết quả ghi vào
	 * viewBounds[0..1].
	 */
	final short[] isoToScreen(int screenX, int screenY, int size, int direction) {
	    // Steps size units along dirTable[direction] and maps the step through heroStats[6] to [9]
	    // divided by heroStats[11], one term at a time. For example, with heroStats[6] = 16,
	    // heroStats[7] = 8 and heroStats[11] = 16, direction 1 and size 10 give (+10, -5). The
	    // result is written into the shared viewBounds.
	    int offsetX = size * dirTable[direction][0];
	    int offsetY = size * dirTable[direction][1];
	    
	    int rotatedX = offsetX * heroStats[6] / heroStats[11] + 
	                   offsetY * heroStats[9] / heroStats[11];
	    int rotatedY = offsetY * heroStats[8] / heroStats[11] + 
	                   -offsetX * heroStats[7] / heroStats[11];
	    
	    viewBounds[0] = (short)(screenX + rotatedX);
	    viewBounds[1] = (short)(screenY + rotatedY);
	    
	    return viewBounds;
	}

	/**
	 * Chuyển tọa độ ô (screenX, screenY) sang tọa độ pixel tại tâm ô theo ma
	 * trận chiếu của bản đồ. Kết quả ghi vào output, hoặc viewBounds nếu output
	 * là null.
	 */
	final short[] screenToIso(int screenX, int screenY, short[] output) {
	    // With null output the result goes into viewBounds[0..1]. The X tile is mirrored against
	    // the map width in the Y term, so the last column adds 0 from heroStats[7]. On a plain
	    // grid (heroStats[6] = heroStats[8] = 16, heroStats[7] = heroStats[9] = 0, 16 by 16
	    // cells), tile (2, 3) becomes (40, 56), the cell centre.
	    if(output == null) {
	        output = viewBounds;
	    }
	    
	    int rotatedX = heroStats[6] * screenX + heroStats[9] * screenY;
	    int rotatedY = heroStats[8] * screenY + 
	                   heroStats[7] * (viewBounds[10] - screenX - 1);
	    
	   
	    // Kind 5 maps shift every cell by another half cell width on top of the half-cell centring
	    // below.
	    if(heroStats[0] == 5) {
	        rotatedX += heroStats[10] >> 1;
	    }
	    
	    output[0] = (short)(rotatedX + (heroStats[10] >> 1));
	    output[1] = (short)(rotatedY + (heroStats[11] >> 1));
	    
	    return output;
	}

	/**
	 * Chuyển đổi tọa độ pixel (screenX, screenY) sang tọa độ ô theo ma trận
	 * chiếu của bản đồ. Khi usePixel là false, kết quả được nhân với tileSize;
	 * khi usePixel là true, giá trị âm trả về -1. Kết quả ghi vào viewBounds.
	 */
	final short[] screenToIsoPoint(int screenX, int screenY, short[] output, boolean usePixel) {
	    // Inverts screenToIso by dividing by heroStats[7] * heroStats[9] + heroStats[6] *
	    // heroStats[8]. On the plain grid above, pixel (40, 56) with usePixel true gives row 896 /
	    // 256 = 3 and column 640 / 256 = 2. With usePixel false the numerators are multiplied by
	    // the cell size first, giving 56 and 40.
	    short[] tempResult = viewBounds;
	    
	    int yCoord = screenX * heroStats[7] + screenY * heroStats[6] - 
	                (viewBounds[10] * heroStats[7] * heroStats[6]);
	    
	    if(!usePixel) {
	        yCoord *= tileSize[1];
	    }
	    

	    // Only with usePixel is a negative numerator reported as -1. Otherwise it is divided, and
	    // Java rounds toward zero, so -100 / 256 becomes 0.
	    if(yCoord < 0 && usePixel) {
	        tempResult[1] = -1;
	    }
	    else {
	        tempResult[1] = (short)((yCoord /= heroStats[7] * heroStats[9] + 
	                                        heroStats[6] * heroStats[8]));
	    }
	    
	    // Undoes the extra half-cell shift that screenToIso applies on kind 5 maps.
	    if(heroStats[0] == 5) {
	        screenX -= heroStats[10] >> 1;
	    }
	    
	    int xCoord = screenX * heroStats[8] - screenY * heroStats[9] + 
	                 heroStats[9] * heroStats[7] * viewBounds[10];
	    
	    if(!usePixel) {
	        xCoord *= tileSize[0];
	    }
	    
	    if(xCoord < 0 && usePixel) {
	        tempResult[0] = -1;
	    }
	    else {
	        tempResult[0] = (short)((xCoord /= heroStats[6] * heroStats[8] + 
	                                        heroStats[9] * heroStats[7]));
	    }
	    
	    return tempResult;
	}

	/**
	 * Cập nhật camera viewBounds dựa trên tọa độ mục tiêu (targetX, targetY).
	 * Giới hạn camera trong biên giới, tính toán lại viewport, và xử lý dirty
	 * flag khi camera thay đổi.
	 */
	final boolean clampCamera(int targetX, int targetY, boolean forceUpdate, boolean isFullUpdate) {
	    // The offset first centres the viewport on the target. With a viewport from 0 to 240 and
	    // target x 300, viewBounds[6] = 120 - 300 = -180.
	    short oldViewX = viewBounds[6];
	    short oldViewY = viewBounds[7];
	    
	    viewBounds[6] = (short)((cameraBounds[2] + cameraBounds[0] >> 1) - targetX);
	    // The offset may not exceed the viewport's left edge, so no gap shows left of the map.
	    if(viewBounds[6] > cameraBounds[0]) {
	        viewBounds[6] = cameraBounds[0];
	    }
	    
	    // Stops at the map's right edge: with a 400-pixel map, 240 - (-180) = 420 > 400, so the
	    // offset becomes -160. For a map narrower than the viewport this rule runs last and wins;
	    // a 200-pixel map gives +40.
	    if(cameraBounds[2] - viewBounds[6] > viewBounds[8]) {
	        viewBounds[6] = (short)(cameraBounds[2] - viewBounds[8]);
	    }
	    
	    viewBounds[7] = (short)((cameraBounds[3] + cameraBounds[1] >> 1) - targetY);
	    if(viewBounds[7] > cameraBounds[1]) {
	        viewBounds[7] = cameraBounds[1];
	    }
	    
	    if(cameraBounds[3] - viewBounds[7] > viewBounds[9]) {
	        viewBounds[7] = (short)(cameraBounds[3] - viewBounds[9]);
	    }
	    
	    // The visible range is recomputed only when isFullUpdate is set or the offset moved, and
	    // the return value tells whether that happened.
	    if(isFullUpdate || oldViewX != viewBounds[6] || oldViewY != viewBounds[7]) {
	        // Kinds 0 and 1 get a tile range: the first column rounds down and the end column
	        // rounds up. For example, an offset of -160 with 16-pixel cells gives columns 10 to 25
	        // before clamping to the map. The other kinds always cover the whole map.
	        if(heroStats[0] < 2) {
	            viewBounds[2] = (short)((cameraBounds[0] - viewBounds[6]) / heroStats[10]);
	            viewBounds[4] = (short)((cameraBounds[2] - viewBounds[6] + heroStats[10] - 1) / heroStats[10]);
	            viewBounds[3] = (short)((cameraBounds[1] - viewBounds[7]) / heroStats[11]);
	            viewBounds[5] = (short)((cameraBounds[3] - viewBounds[7] + heroStats[11] - 1) / heroStats[11]);
	            
	            if(viewBounds[2] < 0) {
	                viewBounds[2] = 0;
	            }
	            if(viewBounds[3] < 0) {
	                viewBounds[3] = 0;
	            }
	            if(viewBounds[5] > viewBounds[11]) {
	                viewBounds[5] = viewBounds[11];
	            }
	            if(viewBounds[4] > viewBounds[10]) {
	                viewBounds[4] = viewBounds[10];
	            }
	        }
	        else {
	            short[] shortsTemp = viewBounds;
	            viewBounds[3] = 0;
	            shortsTemp[2] = 0;
	            viewBounds[4] = viewBounds[10];
	            viewBounds[5] = viewBounds[11];
	        }
	        
	        // Bit 1 makes the next update request a repaint of the map layer.
	        dirtyFlags |= 1;
	        return true;
	    }
	    else {
	        return false;
	    }
	}

	/**
	 * Chèn một actor vào danh sách sắp xếp dựa trên chỉ số tuyến tính tính toán
	 * từ vị trí của actor. Sử dụng thuật toán tìm kiếm nhị phân để tìm vị trí
	 * chèn dựa trên attribute heroStats.
	 */
	public final boolean insertSorted(Actor actor) {
	    // Keeps sortedActors ascending by sortKey for the current map kind. An actor off camera or
	    // without frames is not added, and the call returns false. A key equal to the first
	    // element's goes in front of it; other ties go after an equal key.
	    if(actor.isVisible(cameraBounds) && actor.frames != null) {
	        if(sortedActors.size() == 0) {
	            sortedActors.addElement(actor);
	        }
	        else {
	            int linearIndex = actor.sortKey(heroStats[0]);
	            int left = 0;
	            int right = sortedActors.size() - 1;
	            int middle = (left + right) / 2;
	            
	            if(linearIndex <= ((Actor)sortedActors.elementAt(0)).sortKey(heroStats[0])) {
	                sortedActors.insertElementAt(actor, 0);
	            }
	            else if(linearIndex >= ((Actor)sortedActors.elementAt(right)).sortKey(heroStats[0])) {
	                sortedActors.insertElementAt(actor, right + 1);
	            }
	            else {
	                // Binary search that keeps key(left) < key < key(right) until the two are
	                // adjacent, then inserts between them.
	                while(right - left > 1) {
	                    int middleValue = ((Actor)sortedActors.elementAt(middle)).sortKey(heroStats[0]);
	                    
	                    if(linearIndex == middleValue) {
	                        left = middle;
	                        break;
	                    }
	                    
	                    if(linearIndex > middleValue) {
	                        left = middle;
	                    }
	                    else {
	                        right = middle;
	                    }
	                    
	                    middle = (left + right) / 2;
	                }
	                
	                sortedActors.insertElementAt(actor, left + 1);
	                return true;
	            }
	        }
	        return true;
	    }
	    else {
	        return false;
	    }
	}

    /**
     * Calls act(mode, deltaTime) on each framed actor in monsterList order and stops at the first
     * that returns true, so the actors after it miss that pass. This class uses modes 0 and 1 for
     * stage setup, -1 for every play frame and 3 when saving.
     */
    public final void tapActors(int mode, int deltaTime) {
        for(int i = 0; i < this.monsterList.size(); ++i) {
            if(((Actor)this.monsterList.elementAt(i)).frames != null && ((Actor)this.monsterList.elementAt(i)).act(mode, deltaTime)) {
                return;
            }
        }

    }

    /**
     * Updates every effect in the entities.monsters pool, skipping those whose state[3] is -1.
     */
    public final void updateEntities() {
        for(int i = 0; i < this.entities.monsters.size(); ++i) {
            if(((SpriteEffect)this.entities.monsters.elementAt(i)).state[3] != -1) {
                ((SpriteEffect)this.entities.monsters.elementAt(i)).update();
            }
        }

    }

	/**
	 * Cập nhật trạng thái trò chơi mỗi frame. Điều khiển logic game, animation, va
	 * chạm, và quản lý các thành phần như menu, hero, monster. Xử lý dirty
	 * flag để tối ưu hóa rendering.
	 */
	final boolean updateFrame(int deltaTime) {
	    // Returns true only while paused and false otherwise. States 4 and 5 can also return false
	    // early, which skips the repaint request at the end.
	    if (paused) {
	        return true;
	    }
	    else {
	        counters[0]++;
	        int gameState = packedState(0, 0, false);
	        
	        if (suspended) {
	            suspended = false;
	            gameData.resume();
	        }
	        
	        // Cases 2, 1 and 3 fall through. A first entry (2) runs menu 0 and actor mode 0; both
	        // 2 and 1 then run menu 1 and actor mode 1 and set both dirty bits; all three end by
	        // selecting state 15.
	        switch(gameState) {
	            case 2:
	                menu.toggle(0, true);
	                tapActors(0, 0);
	                
	            case 1:
	                menu.toggle(1, true);
	                tapActors(1, 0);
	                dirtyFlags |= 3;
	                
	            case 3:
	                packedState(0, 15, true);
	                break;

	            // State 4 is normal play. Each timer counts down by one per frame and stops at 0,
	            // and when boostTimer reaches 0 boostType is cleared as well.
	            case 4:
	                if(hero.overlayTimer > 0) {
	                    hero.overlayTimer--;
	                    if(hero.overlayTimer <= 0) {
	                        hero.overlayTimer = 0;
	                    }
	                }
	                
	                if(hero.boostTimer > 0) {
	                    hero.boostTimer--;
	                    if(hero.boostTimer <= 0) {
	                        hero.boostTimer = 0;
	                        hero.boostType = 0;
	                    }
	                }
	                
	                if(hero.firstBuffTimer > 0) {
	                    hero.firstBuffTimer--;
	                    if(hero.firstBuffTimer <= 0) {
	                        hero.firstBuffTimer = 0;
	                    }
	                }
	                
	                if(hero.secondBuffTimer > 0) {
	                    hero.secondBuffTimer--;
	                    if(hero.secondBuffTimer <= 0) {
	                        hero.secondBuffTimer = 0;
	                    }
	                }
	                
	                if(hero.thirdBuffTimer > 0) {
	                    hero.thirdBuffTimer--;
	                    if(hero.thirdBuffTimer <= 0) {
	                        hero.thirdBuffTimer = 0;
	                    }
	                }
	                
	                if(hero.fourthBuffTimer > 0) {
	                    hero.fourthBuffTimer--;
	                    if(hero.fourthBuffTimer <= 0) {
	                        hero.fourthBuffTimer = 0;
	                    }
	                }
	                
	                if(hero.fifthBuffTimer > 0) {
	                    hero.fifthBuffTimer--;
	                    if(hero.fifthBuffTimer <= 0) {
	                        hero.fifthBuffTimer = 0;
	                    }
	                }
	                
	                if(hero.sixthBuffTimer > 0) {
	                    hero.sixthBuffTimer--;
	                    if(hero.sixthBuffTimer <= 0) {
	                        hero.sixthBuffTimer = 0;
	                    }
	                }
	                
	                if(hero.seventhBuffTimer > 0) {
	                    hero.seventhBuffTimer--;
	                    if(hero.seventhBuffTimer <= 0) {
	                        hero.seventhBuffTimer = 0;
	                    }
	                }
	                
	                if(hero.eighthBuffTimer > 0) {
	                    hero.eighthBuffTimer--;
	                    if(hero.eighthBuffTimer <= 0) {
	                        hero.eighthBuffTimer = 0;
	                    }
	                }
	                
	                if(hero.ninthBuffTimer > 0) {
	                    hero.ninthBuffTimer--;
	                    if(hero.ninthBuffTimer <= 0) {
	                        hero.ninthBuffTimer = 0;
	                    }
	                }
	                
	                // When purchases[3] is 1, the hero uses an item by itself once stats[3] drops
	                // below half of stats[5] (49 of 100 triggers it, 50 does not). It tries stacks
	                // 2, 1 and 0 in that order, one item per frame, and clears quick slot 4 when
	                // the stack shown there runs out.
	                if(gameData.purchases[3] == 1 && hero.stats[3] < hero.stats[5] / 2) {
	                    // Kiểm tra và sử dụng thuốc hồi máu
	                    if(hero.itemStacks[2][2] > 0) {
	                        hero.healFromItem(2);
	                        entities.addItem(2, 8, -1, false);
	                        hero.itemStacks[2][2]--;
	                        
	                        if(hero.itemStacks[2][2] <= 0 && hero.quickSlots[4] == 2) {
	                            hero.quickSlots[4] = -1;
	                        }
	                    }
	                    else if(hero.itemStacks[1][2] > 0) {
	                        hero.healFromItem(1);
	                        entities.addItem(1, 8, -1, false);
	                        hero.itemStacks[1][2]--;
	                        
	                        if(hero.itemStacks[1][2] <= 0 && hero.quickSlots[4] == 1) {
	                            hero.quickSlots[4] = -1;
	                        }
	                    }
	                    else if(hero.itemStacks[0][2] > 0) {
	                        hero.healFromItem(0);
	                        entities.addItem(0, 8, -1, false);
	                        hero.itemStacks[0][2]--;
	                        
	                        if(hero.itemStacks[0][2] <= 0 && hero.quickSlots[4] == 0) {
	                            hero.quickSlots[4] = -1;
	                        }
	                    }
	                }
	                
	                // A true result from the hero's own act ends the frame at once, before the
	                // other actors, effects, spawners and HUD move.
	                if(!hero.act(-1, deltaTime)) {
	                    tapActors(-1, deltaTime);
	                    updateEntities();
	                    
	                    if(spawners != null) {
	                        for(int i = 0; i < spawners.length; i++) {
	                            spawners[i].update();
	                        }
	                    }
	                    
	                    if(!pendingExit) {
	                        hud.track(hero);
	                    }
	                    break;
	                }
	                else {
	                    return false;
	                }
	                
	            case 5:
	                return false;
	                
	            // Sub-screen states 6 to 14 and 16 create their screen once and set
	            // BaseMenu.activeScreen to the state minus 6, so render paints the same screen;
	            // after that the screen is updated every frame.
	            case 6:
	                if(entityList.size() == 0) {
	                    BaseMenu.activeScreen = 0;
	                    KillQuestScreen killQuestScreen = new KillQuestScreen(this);
	                    entityList.addElement(killQuestScreen);
	                }
	                ((KillQuestScreen)entityList.elementAt(0)).update(deltaTime);
	                break;
	                
	            case 7:
	                if(entityList.size() == 0) {
	                    BaseMenu.activeScreen = 1;
	                    CraftScreen craftScreen = new CraftScreen(this);
	                    entityList.addElement(craftScreen);
	                }
	                ((CraftScreen)entityList.elementAt(0)).update(deltaTime);
	                break;
	                
	            case 8:
	                if(entityList.size() == 0) {
	                    BaseMenu.activeScreen = 2;
	                    ShopScreen shopScreen = new ShopScreen(this);
	                    entityList.addElement(shopScreen);
	                }
	                ((ShopScreen)entityList.elementAt(0)).update(deltaTime);
	                break;
	                
	            case 9:
	                if (entityList.size() == 0) {
	                    BaseMenu.activeScreen = 3;
	                    HeroPanel skillScreen = new HeroPanel(this);
	                    entityList.addElement(skillScreen);
	                }
	                ((HeroPanel)entityList.elementAt(0)).update(deltaTime);
	                break;
	                
	            case 10:
	                if (entityList.size() == 0) {
	                    BaseMenu.activeScreen = 4;
	                    MapScreen guildScreen = new MapScreen(this);
	                    entityList.addElement(guildScreen);
	                }
	                ((MapScreen)entityList.elementAt(0)).update(deltaTime);
	                break;
	                
	            case 11:
	                if (entityList.size() == 0) {
	                    BaseMenu.activeScreen = 5;
	                    InventoryScreen inventoryScreen = new InventoryScreen(this);
	                    entityList.addElement(inventoryScreen);
	                }
	                ((InventoryScreen)entityList.elementAt(0)).update(deltaTime);
	                break;
	                
	            case 12:
	                if (entityList.size() == 0) {
	                    BaseMenu.activeScreen = 6;
	                    BagScreen bagScreen = new BagScreen(this);
	                    entityList.addElement(bagScreen);
	                }
	                ((BagScreen)entityList.elementAt(0)).update(deltaTime);
	                break;
	                
	            case 13:
	                if (entityList.size() == 0) {
	                    BaseMenu.activeScreen = 7;
	                    VolumeMenu mailScreen = new VolumeMenu(this);
	                    entityList.addElement(mailScreen);
	                }
	                ((VolumeMenu)entityList.elementAt(0)).update(deltaTime);
	                break;
	                
	            case 14:
	                if (entityList.size() == 0) {
	                    BaseMenu.activeScreen = 8;
	                    FriendScreen friendScreen = new FriendScreen(this);
	                    entityList.addElement(friendScreen);
	                }
	                ((FriendScreen)entityList.elementAt(0)).update(deltaTime);
	                break;
	                
	            // State 15 moves to play state 4 and opens a list built from tileValues[1],
	            // labels[1] and the current stage's flags 1 and 0. On stage 36 it stays at 15 and
	            // does nothing.
	            case 15:
	                if(currentScreen != 36) {
	                    packedState(0, 4, true);
	                    menu.openList(tileValues[1], 12, getKindLevel(-1, 1, 0, false), getKindLevel(-1, 0, 0, false), this.labels[1], (String)null);
	                }
	                break;
	                
	            case 16:
	                if (entityList.size() == 0) {
	                    BaseMenu.activeScreen = 10;
	                    TutorialScreen tutorialScreen = new TutorialScreen(this);
	                    entityList.addElement(tutorialScreen);
	                }
	                ((TutorialScreen)entityList.elementAt(0)).update(deltaTime);
	        }

	        // Bit 2 rebuilds the draw order from scratch: hero first, then every monster, each
	        // kept only when on camera. Any set bit requests a repaint, and render clears the
	        // bits.
	        if(dirtyFlags != 0) {
	            if((dirtyFlags & 2) != 0) {
	                sortedActors.removeAllElements();
	                insertSorted(hero);
	                
	                for(int i = 0; i < monsterList.size(); ++i) {
	                    insertSorted((Actor)monsterList.elementAt(i));
	                }
	            }

	            gameData.requestRepaint();
	        }
	        
	        return false;
	    }
	}

    /**
     * True whenever the game state is anything other than play state 4.
     */
    protected final boolean canMove() {
        int state = this.packedState(0, 0, false);
        return state != 4;
    }

	/**
	 * Resets the session in the order the calls need. Stage flags are dropped so every stage
	 * counts as a first entry, state 15 is selected, and initSubsystems creates menu and entities
	 * before the new hero and menu.toggle use them. The method returns true.
	 */
	final boolean startNewGame() {
	    // Khởi tạo các trạng thái game
	    for (int i = 0; i < flagGrid.length; i++) {
	        flagGrid[i] = null;
	    }
	    
	    for (int i = 0; i < counters.length; i++) {
	        counters[i] = 0;
	    }
	    
	    paused = false;
	    packedState(0, 15, true);
	    initSubsystems();

	    hero = new PlayerHud(this);
	    menu.toggle(0, false);
	    hero.resetState();

	    // Each quest i takes columns 1 to 3 from the questTable row whose column 0 equals i. Rows
	    // j run from 0 to size / 2 - 2; when several rows match, the last one wins, and a quest
	    // with no matching row is left untouched.
	    for (int i = 0; i < questState.length; i++) {
	        for (int j = 0; j <= gameData.questTable.size() / 2 - 2; j++) {
	            int questId;
	            if ((questId = GameData.lookup(gameData.questTable, j, 0, 0, (String[]) null, false)) == i) {
	                questState[i][0] = 0;
	                questState[i][1] = (byte) GameData.lookup(gameData.questTable, j, 1, 0, (String[]) null, false);
	                questState[i][2] = (byte) GameData.lookup(gameData.questTable, j, 2, 0, (String[]) null, false);
	                questState[i][3] = (byte) GameData.lookup(gameData.questTable, j, 3, 0, (String[]) null, false);
	                questState[i][4] = 0;

	            }
	        }
	    }
	    
	    // Clears stored records 9 to 11, then zeroes the in-memory record counters.
	    gameData.clearRecord(9);
	    gameData.clearRecord(10);
	    gameData.clearRecord(11);
	    
	    for (int i = 0; i < gameData.records.length; i++) {
	        gameData.records[i] = 0;
	    }
	    
	    levelPoints = 0;
	    boarKills = 0;
	    ghostKills = 0;
	    bossKills = 0;
	    beastKills = 0;
	    
	    // Thiết lập trạng thái skill
	    for (int i = 0; i < 8; i++) {
	        maxLevels[i] = 0;
	        for (int j = 0; j < 2; j++) {
	            kindLevels[i][j] = 0;
	        }
	    }
	    
	    // Kind 7 starts at tier 5 with its bonus flag at 0, while every other kind starts at tier
	    // 0.
	    kindLevels[7][0] = 5;
	    
	    // Thiết lập hero và items
	    hero.encounterState = 30001;
	    hero.addItem(94, 6, 10, false);
	    hero.addItem(97, 6, 3, false);
	    hero.addItem(127, 6, 3, false);
	    
	    gameData.loadSprite(9, 9);
	    gameData.loadSprite(14, 14);
	    gameData.commit(true);
	    
	    return true;
	}

	/**
	 * Replaces menu and entities with new instances and ties the MessageCanvas singleton to this
	 * world; startNewGame calls it before building the hero.
	 */
	final void initSubsystems() {
	    menu = new MenuManager(this);
	    entities = new EntityManager(this);
	    MessageCanvas.getInstance(this.gameData, this);
	    this.subStateA = 0;
	    this.subStateB = 0;
	}

	/**
	 * Acts only when the player confirms text 6, and returns false otherwise. Menu 3 is toggled
	 * off and on and the actors get mode 3 before gameData.leaveGame; then hud and hero are
	 * dropped and control returns to the menu. hero is null afterwards, and a new one comes from
	 * startNewGame.
	 */
	final boolean saveGame() {
	    if (DialogHelper.getInstance(this).confirm(gameData.getText(6, -1), 0)) {

	        menu.toggle(3, false);
	        menu.toggle(3, true);
	        tapActors(3, 0);
	        gameData.leaveGame(this);
	        
	        if (hud != null) {
	            hud = null;
	        }
	        
	        DialogHelper.getInstance(this).close();
	        hero = null;
	        gameData.returnToMenu();
	        System.gc();
	        
	        return true;
	    }
	    else {
	        return false;
	    }
	}

    /**
     * Takes the absolute value of the next int and reduces it modulo limit when limit is positive;
     * for example, 17 with limit 6 gives 5. A limit of 0 or less returns the unreduced value.
     */
    protected final int randomInt(int limit) {
        int number = Math.abs(rng.nextInt());
        if (limit > 0) {
            number %= limit;
        }
        
        return number;
    }
	
    final void render(Graphics g) {
        // Nothing is drawn while suspended, and dirtyFlags stay set for a later call.
        if (suspended) {
            return;
        }
        
        // The map layer is drawn only while a dirty bit is set, inSubScreen is false and hud
        // exists; hud is null after saveGame.
        if((dirtyFlags & 3) != 0 && !inSubScreen && hud != null) {
            hud.beginFrame(g);
            
            
            // A full-screen effect or a transition replaces the map for this frame.
            if(hud.drawFullScreenEffect(g) || hud.drawTransition(g)) {
                // Khi trạng thái không khả dụng, bỏ qua
            } else if(stateIdle == currentScreen || stateAttack == currentScreen || stateFlee == currentScreen) {
                // Xử lý camera khi hỗ trợ, vẽ sprite trực tiếp
                short camX = viewBounds[6];
                // Stages 2, 4 and 34 draw frame 0 of sprite spriteIds[1][2] at the camera offset
                // plus shake instead of the tile map. Bit 1 is set again, so these stages repaint
                // every frame. A drawing failure is printed and the frame goes on.
                short camY = viewBounds[7];
                
                try {
                    gameData.drawSprite(g, gameData.spriteFrames[spriteIds[1][2]][0], camX + hud.shakeX, camY + hud.shakeY, 0, -1, (short[])null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                dirtyFlags |= 1;
            } else {
                // Render HUD chuẩn
                hud.drawMap(g);
            }

            // Vẽ vật phẩm rơi trên bản đồ
            for(int i = 0; i < entities.drops.size(); i++) {
                // Drop icon: kind 4 keeps icon 20, kind 5 takes skill table column 2 minus 1, and
                // other kinds take item table column 1 minus 1. Each icon is drawn 8 pixels up and
                // left of its map position plus the camera offset, clipped to cameraBounds.
                short[] meteorData = (short[])entities.drops.elementAt(i);
                byte spriteIndex = 20;
                
                if(meteorData[3] == 4) {
                    // Không cần tìm tên hiệu ứng, dùng giá trị cố định
                } else if(meteorData[3] == 5) {
                    spriteIndex = (byte)(GameData.lookup(gameData.skillTable, meteorData[0], 2, 0, (String[])null, false) - 1);
                } else {
                    spriteIndex = (byte)(GameData.lookup(gameData.itemTable, meteorData[0], 1, 0, (String[])null, false) - 1);
                }
                
                gameData.drawSprite(g, gameData.iconSheet, meteorData[1] + viewBounds[6] - 8, meteorData[2] + viewBounds[7] - 8, 9, (int)spriteIndex, cameraBounds);
            }
            
            // Stage 0 draws frame 0 of spriteIds[0][2] twice, 268 pixels apart at mid-height,
            // scrolled by hud.scrollX.
            if(currentScreen == 0 && 0 < gameData.spriteFrames[spriteIds[0][2]].length) {
                gameData.drawSprite(g, gameData.spriteFrames[spriteIds[0][2]][0], 268 + hud.scrollX, GameData.screenHeight / 2, 0, -1, (short[])null);
                gameData.drawSprite(g, gameData.spriteFrames[spriteIds[0][2]][0], 536 + hud.scrollX, GameData.screenHeight / 2, 0, -1, (short[])null);
            }
            
            hud.drawLayer(g);
            // flashCount counts down once per drawn map frame.
            if(hud.flashCount > 0) {
                --hud.flashCount;
            }
            
            // While a shake runs, translates back by the shake offset so the layers drawn after
            // this point are not shaken.
            if(hud.shakeTime > 0) {
                g.translate(-hud.shakeX, -hud.shakeY);
            }
            
            // Spawner effects appear only on the listed stages, and not while hud hides effects.
            if(spawners != null && !hud.effectsHidden && (currentScreen == 8 || currentScreen == 9 || currentScreen == 14 || currentScreen == 15 || currentScreen == 16 || currentScreen == 20
                    || currentScreen == 21 || currentScreen == 25 || currentScreen == 26 || currentScreen == 27)) {
                spawners[0].draw(g, animFrame);
            }
            hero.paintHud(g);
            
            if(hero.overlayTimer > 0) {
                // The overlay icon is drawn at the screen centre, but on stages 0 and 4 the timer
                // is cancelled instead.
                if(currentScreen != 4 && currentScreen != 0) {
                    gameData.drawSprite(g, gameData.iconSheet, GameData.screenWidth / 2, GameData.screenHeight / 2, 19, -1, (short[])null);
                } else {
                    hero.overlayTimer = 0;
                }
            }
            
            hud.drawOverlay(g);
        }
        
        // While a sub-screen is open, its paint runs on every call. dirtyFlags are not cleared on
        // this branch, so the map layer keeps being redrawn beneath it. An empty entityList
        // returns without painting.
        if(BaseMenu.activeScreen != -1) {
            if(entityList == null || entityList.size() == 0) {
                return;
            }
            
            inSubScreen = false;
            
            // The cases follow the state minus 6 numbering set in updateFrame; index 9 draws
            // nothing.
            switch(BaseMenu.activeScreen) {
                case 0:
                    ((KillQuestScreen)entityList.elementAt(0)).paint(g);
                    break;
                    
                case 1:
                    ((CraftScreen)entityList.elementAt(0)).paint(g);
                    break;
                    
                case 2:
                    ((ShopScreen)entityList.elementAt(0)).paint(g);
                    break;
                    
                case 3:
                    ((HeroPanel)entityList.elementAt(0)).paint(g);
                    break;
                    
                case 4:
                    ((MapScreen)entityList.elementAt(0)).paint(g);
                    break;
                    
                case 5:
                    ((InventoryScreen)entityList.elementAt(0)).paint(g);
                    break;
                    
                case 6:
                    ((BagScreen)entityList.elementAt(0)).paint(g);
                    break;
                    
                case 7:
                    ((VolumeMenu)entityList.elementAt(0)).paint(g);
                    break;
                    
                case 8:
                    ((FriendScreen)entityList.elementAt(0)).paint(g);
                    break;
                    
                case 9:
                default:
                    break;
                    
                case 10:
                    ((TutorialScreen)entityList.elementAt(0)).paint(g);
            }
        } else {
            // The banner needs an active quest whose byte 1 is 2. Its text is the first line of
            // configData[10 + quest] followed by progress and target, such as "   3/10".
            if(activeQuest != -1 && questState[activeQuest][1] == 2 && questVisible) {
                byte questStage = activeQuest;
                
                String[] questDescriptions = GameData.split(gameData.configData[questStage + 10], '\n');
                questDescriptions[0] = new StringBuffer(String.valueOf(questDescriptions[0])).append("   ").append(questState[questStage][4]).append("/").append(questState[questStage][3]).toString();
                
                // When progress equals the target, a completion line replaces the text, and
                // questVisible is cleared once the slide has finished.
                if(questState[questStage][4] == questState[questStage][3]) {
                    questDescriptions[0] = "Nhiệm vụ hoàn thành";
                    
                    if(questSlideX == 30) {
                        questVisible = false;
                    }
                }
                
                // The banner is drawn only while sliding, so after ten frames of 3 pixels it
                // stops, even for an unfinished quest.
                if(questSlideX < 30) {
                    GameData.drawOutlinedString(questDescriptions[0], 20, 120 + questSlideX, g, 5912108, 13669736, 20);
                    questSlideX += 3;
                }
            }
            
            // The dirty bits are cleared only here, when no sub-screen is open, so a frame that
            // marks nothing leaves the screen as it is.
            dirtyFlags = 0;
        }
    }
	
    // Đọc hoặc ghi cờ tại vị trí index của màn stage (stage < 0: màn hiện tại); trả về 7 nếu không hợp lệ
    final byte getKindLevel(int stage, int index, int value, boolean write) {
        // For example, a stage never entered has no flag array, so reading it gives 7; a
        // successful write returns 0. Flags start at 1 when a stage is first entered.
        byte result = 0;
        
        if(stage < 0) {
            stage = packedState(2, 0, false);
        }
        
        byte[] flags;
        if((flags = this.flagGrid[stage]) == null) {
            return 7;
        }
        
        if(index >= 0 && index < flags.length) {
            if(flags == null) {
                result = 0;
            } else if(write) {
                flags[index] = (byte)value;
                result = 0;
            } else {
                result = flags[index];
            }
        } else {
            result = 7;
        }
        
        return result;
    }

    // Đọc hoặc ghi giá trị đóng gói: slot < 4 dùng 8 bit trong counters[1], còn lại dùng 16 bit trong counters[2]
    final int packedState(int slot, int value, boolean write) {
        // For example, writing 15 to slot 0 and then 7 to slot 2 leaves counters[1] = 0x0007000F,
        // and reading slot 2 gives 7. A value must fit the slot width of 255 or 65535, or it
        // spills into the next slot.
        int result = 0;
        
        if(write) {
            if(slot < 4) {
                int shift = slot << 3;
                // -1 ^ (255 << shift) is a mask that clears only this slot before the new value is
                // ORed in.
                this.counters[1] &= -1 ^ 255 << shift;
                this.counters[1] |= value << shift;
            } else {
                // Java masks int shift counts to five bits, so slot 4 (shift 64) uses the low 16
                // bits and slot 5 (shift 80) the high 16 bits.
                int shift = slot << 4;
                this.counters[2] &= -1 ^ '\uffff' << shift;
                this.counters[2] |= value << shift;
            }
        } else if(slot < 4) {
            // The & 255 also removes the sign bits that >> copies down from slot 3.
            result = this.counters[1] >> (slot << 3) & 255;
        } else {
            result = this.counters[2] >> (slot << 4) & '\uffff';
        }
        
        return result;
    }

    /**
     * With fromList, reads byte 2 of the first bag entry whose byte 0 equals skillId, or 0 if
     * there is none. With countEquipped, it adds 1 when any of hero.vars[14] to [19] holds skillId
     * + 1, even without a bag entry. Without fromList, it returns byte 2 of itemStacks[skillId].
     */
    final byte getSkillLevel(int skillId, boolean fromList, boolean countEquipped) {
        byte result = 0;
        
        if(fromList) {
            for(int i = 0; i < hero.bag.size(); ++i) {
                byte[] entry = (byte[])hero.bag.elementAt(i);
                if(skillId == entry[0]) {
                    result = entry[2];
                    break;
                }
            }
            
            if(countEquipped) {
                for(int i = 0; i < 6; ++i) {
                    if(skillId == hero.vars[i + 14] - 1) {
                        return (byte)(result + 1);
                    }
                }
                return result;
            }
        } else {
            result = hero.itemStacks[skillId][2];
        }
        
        return result;
    }

    /**
     * Item ids start at 1: id n reads column 6 of item table row n - 1, and 0 or a negative id
     * gives -1.
     */
    final byte getItemGrade(short itemId) {
        if(itemId <= 0) {
            return -1;
        } else {
            byte result;
            return result = (byte)GameData.lookup(gameData.itemTable, itemId - 1, 6, 0, (String[])null, false);
        }
    }

    /**
     * Moves an active quest (status 1) to completed (status 2) once its progress reaches the
     * target, and leaves quests in other states alone. It requests screen 9 unless another screen
     * is already pending.
     */
    final void completeQuest(int questIndex) {
        if(questState[questIndex][0] == 1 && questState[questIndex][4] >= questState[questIndex][3]) {
            questState[questIndex][0] = 2;
            
            if(nextScreenId == 0) {
                nextScreenId = 9;
            }
        }
    }

    /**
     * Title of the current tier; for example, kind 2 at tier 3 reads index 15.
     */
    final String getSkillName(int skillType) {
        int index = skillType * 6 + kindLevels[skillType][0];
        return skillNames[index];
    }

    /**
     * Reads the same table one entry further, which is the title of the next tier.
     */
    final String getSkillDesc(int skillType) {
        int index = skillType * 6 + kindLevels[skillType][0] + 1;
        return skillNames[index];
    }

    /**
     * Bonus text of the current tier, empty at tier 0.
     */
    final String getSkillBonus(int skillType) {
        int index = skillType * 6 + kindLevels[skillType][0];
        return skillBonuses[index];
    }

    /**
     * Bonus text of the next tier.
     */
    final String getSkillBonusDesc(int skillType) {
        int index = skillType * 6 + kindLevels[skillType][0] + 1;
        return skillBonuses[index];
    }

    /**
     * Requirement text for reaching the next tier.
     */
    final String getSkillReward(int skillType) {
        int index = skillType * 6 + kindLevels[skillType][0];
        return skillDescs[index];
    }

    /**
     * Sets the tier of kind skillType from its counter, and shows a dialog when d is true and the
     * best tier so far rises. Below the lowest threshold the tier is left as it was. For example,
     * boarKills = 45 gives tier 2, since 45 is at least 30 but below 50.
     */
    final void updateSkillLevel(int skillType, boolean d) {
        byte result = 0;
        
        switch(skillType) {
            case 0: // Kỹ năng loại 0
                if(boarKills >= 200) {
                    kindLevels[skillType][0] = 5;
                }
                else if(boarKills >= 100) {
                    kindLevels[skillType][0] = 4;
                }
                else if(boarKills >= 50) {
                    kindLevels[skillType][0] = 3;
                }
                else if(boarKills >= 30) {
                    kindLevels[skillType][0] = 2;
                }
                else if(boarKills >= 3) {
                    kindLevels[skillType][0] = 1;
                }
                
                // Kind 0 skips the dialog when the new best tier is 1.
                if(kindLevels[skillType][0] > maxLevels[skillType]) {
                    maxLevels[skillType] = kindLevels[skillType][0];
                    if(d && maxLevels[skillType] != 1) {
                        DialogHelper.getInstance(this).show("Đạt được khả năng mới", (byte[])null, 2);
                    }
                }
                break;
                
            case 1: // Kỹ năng loại 1
                if(ghostKills >= 6) {
                    kindLevels[skillType][0] = 5;
                }
                else if(ghostKills >= 4) {
                    kindLevels[skillType][0] = 4;
                }
                else if(ghostKills >= 3) {
                    kindLevels[skillType][0] = 3;
                }
                else if(ghostKills >= 2) {
                    kindLevels[skillType][0] = 2;
                }
                else if(ghostKills > 0) {
                    kindLevels[skillType][0] = 1;
                }
                
                if(kindLevels[skillType][0] > maxLevels[skillType]) {
                    maxLevels[skillType] = kindLevels[skillType][0];
                    if(d) {
                        DialogHelper.getInstance(this).show("Đạt được khả năng mới", (byte[])null, 2);
                    }
                }
                break;
                
            case 2: // Kỹ năng loại 2
                if(bossKills >= 200) {
                    kindLevels[skillType][0] = 5;
                }
                else if(bossKills >= 100) {
                    kindLevels[skillType][0] = 4;
                }
                else if(bossKills >= 50) {
                    kindLevels[skillType][0] = 3;
                }
                else if(bossKills >= 30) {
                    kindLevels[skillType][0] = 2;
                }
                else if(bossKills >= 10) {
                    kindLevels[skillType][0] = 1;
                }
                
                if(kindLevels[skillType][0] > maxLevels[skillType]) {
                    maxLevels[skillType] = kindLevels[skillType][0];
                    if(d) {
                        DialogHelper.getInstance(this).show("Đạt được khả năng mới", (byte[])null, 2);
                    }
                }
                break;
                
            case 3: // Kỹ năng loại 3
                // Gold can only raise this tier; a lower result is ignored.
                if(hero.gold >= 99999) {
                    result = 5;
                }
                else if(hero.gold >= 50000) {
                    result = 4;
                }
                else if(hero.gold >= 10000) {
                    result = 3;
                }
                else if(hero.gold >= 5000) {
                    result = 2;
                }
                else if(hero.gold >= 1000) {
                    result = 1;
                }
                
                if(result > kindLevels[skillType][0]) {
                    kindLevels[skillType][0] = result;
                }
                
                if(kindLevels[skillType][0] > maxLevels[skillType]) {
                    maxLevels[skillType] = kindLevels[skillType][0];
                    if(d) {
                        DialogHelper.getInstance(this).show("Đạt được khả năng mới", (byte[])null, 2);
                    }
                }
                break;
                
            case 4: // Kỹ năng loại 4
                if(levelPoints >= 400) {
                    kindLevels[skillType][0] = 5;
                }
                else if(levelPoints >= 300) {
                    kindLevels[skillType][0] = 4;
                }
                else if(levelPoints >= 150) {
                    kindLevels[skillType][0] = 3;
                }
                else if(levelPoints >= 50) {
                    kindLevels[skillType][0] = 2;
                }
                else if(levelPoints >= 20) {
                    kindLevels[skillType][0] = 1;
                }
                
                if(kindLevels[skillType][0] > maxLevels[skillType]) {
                    maxLevels[skillType] = kindLevels[skillType][0];
                    if(d) {
                        DialogHelper.getInstance(this).show("Đạt được khả năng mới", (byte[])null, 2);
                    }
                }
                break;
                
            case 5: // Kỹ năng loại 5
                if(beastKills >= 90) {
                    kindLevels[skillType][0] = 5;
                }
                else if(beastKills >= 70) {
                    kindLevels[skillType][0] = 4;
                }
                else if(beastKills >= 50) {
                    kindLevels[skillType][0] = 3;
                }
                else if(beastKills >= 30) {
                    kindLevels[skillType][0] = 2;
                }
                else if(beastKills >= 10) {
                    kindLevels[skillType][0] = 1;
                }
                
                if(kindLevels[skillType][0] > maxLevels[skillType]) {
                    maxLevels[skillType] = kindLevels[skillType][0];
                    if(d) {
                        DialogHelper.getInstance(this).show("Đạt được khả năng mới", (byte[])null, 2);
                    }
                }
                break;
                
            case 6: // Kỹ năng loại 6
                // Driven by hero.vars[5], with thresholds 5, 10, 20, 35 and 50.
                if(hero.vars[5] >= 50) {
                    kindLevels[skillType][0] = 5;
                }
                else if(hero.vars[5] >= 35) {
                    kindLevels[skillType][0] = 4;
                }
                else if(hero.vars[5] >= 20) {
                    kindLevels[skillType][0] = 3;
                }
                else if(hero.vars[5] >= 10) {
                    kindLevels[skillType][0] = 2;
                }
                else if(hero.vars[5] >= 5) {
                    kindLevels[skillType][0] = 1;
                }
                
                if(kindLevels[skillType][0] > maxLevels[skillType]) {
                    maxLevels[skillType] = kindLevels[skillType][0];
                    if(d) {
                        DialogHelper.getInstance(this).show("Đạt được khả năng mới", (byte[])null, 2);
                    }
                }
                break;
                
            case 7: // Kỹ năng loại 7
                // While the kind 7 bonus is applied (index 1 is 1), the old tier's bonus is
                // removed before the new tier's is added, so the stats follow the tier change.
                // Tier 1 is set without this swap.
                if(levelPointsCap >= 16) {
                    if(kindLevels[skillType][1] == 1) {
                        this.applySkillBonus(kindLevels[skillType][0], -1);
                        kindLevels[skillType][0] = 5;
                        this.applySkillBonus(kindLevels[skillType][0], 1);
                    }
                    
                    kindLevels[skillType][0] = 5;
                }
                else if(levelPointsCap >= 12) {
                    if(kindLevels[skillType][1] == 1) {
                        this.applySkillBonus(kindLevels[skillType][0], -1);
                        kindLevels[skillType][0] = 4;
                        this.applySkillBonus(kindLevels[skillType][0], 1);
                    }
                    
                    kindLevels[skillType][0] = 4;
                }
                else if(levelPointsCap >= 8) {
                    if(kindLevels[skillType][1] == 1) {
                        this.applySkillBonus(kindLevels[skillType][0], -1);
                        kindLevels[skillType][0] = 3;
                        this.applySkillBonus(kindLevels[skillType][0], 1);
                    }
                    
                    kindLevels[skillType][0] = 3;
                }
                else if(levelPointsCap >= 4) {
                    if(kindLevels[skillType][1] == 1) {
                        this.applySkillBonus(kindLevels[skillType][0], -1);
                        kindLevels[skillType][0] = 2;
                        this.applySkillBonus(kindLevels[skillType][0], 1);
                    }
                    
                    kindLevels[skillType][0] = 2;
                }
                else if(levelPointsCap > 0) {
                    kindLevels[skillType][0] = 1;
                }
                
                if(kindLevels[skillType][0] > maxLevels[skillType]) {
                    maxLevels[skillType] = kindLevels[skillType][0];
                    if(d) {
                        DialogHelper.getInstance(this).show("Đạt được khả năng mới", (byte[])null, 2);
                    }
                }
        }
    }

    /**
     * Adds the stat bonus of one kind 7 tier when multiplier is 1 and removes it when multiplier
     * is -1. For example, moving from tier 2 to tier 3 nets +20 on stats[7] and stats[9] and +60
     * on stats[5]. Tiers outside 1 to 5 change nothing.
     */
    final void applySkillBonus(int skillLevel, int multiplier) {
        switch(skillLevel) {
            case 1:
                hero.stats[7] += 2 * multiplier;
                hero.stats[9] += 2 * multiplier;
                hero.stats[5] += 6 * multiplier;
                return;
                
            case 2:
                hero.stats[7] += 10 * multiplier;
                hero.stats[9] += 10 * multiplier;
                hero.stats[5] += 30 * multiplier;
                return;
                
            case 3:
                hero.stats[7] += 30 * multiplier;
                hero.stats[9] += 30 * multiplier;
                hero.stats[5] += 90 * multiplier;
                return;
                
            case 4:
                hero.stats[7] += 40 * multiplier;
                hero.stats[8] += 40 * multiplier;
                hero.stats[9] += 40 * multiplier;
                hero.stats[5] += 120 * multiplier;
                return;
                
            // Tier 5 then falls into the empty default, which has no further effect.
            case 5:
                hero.stats[7] += 30 * multiplier;
                hero.stats[8] += 30 * multiplier;
                hero.stats[9] += 30 * multiplier;
                hero.stats[5] += 90 * multiplier;
            default:
        }
    }

    final boolean showPurchaseDialog(int dialogType, int quantity, int messageType) {
        gameData.prepareDialog(-1, 0);
        // The price uses integer arithmetic, unitPrice * quantity / 10; for example, 20 * 5 / 10 =
        // 10.
        int price = Billing.unitPrice * quantity / 10;
        String quantityStr = Integer.toString(price);

        // Line dialogType of the configData[30] block, which must exist.
        String[] dialogMessages = GameData.split(gameData.configData[30], '\n');
        String dialogMessage = dialogMessages[dialogType];

        // Several dialog types append a progress text built from one smsSent counter and the
        // number of messages still needed: 2 for most types, 3 for type 17 and 4 for type 18. Type
        // 7 also adds purchases[2].
        if(dialogType == 7) {
            dialogMessage = new StringBuffer(String.valueOf(dialogMessage)).append("您已发送").append(gameData.smsSent[7]).append("条短信，还需发送").append(2 - gameData.smsSent[7]).append("条短信。您已购买过").append(gameData.purchases[2]).append("Thứ kinh hỉ thăng cấp.").toString();
        } else if(dialogType == 0) {
            dialogMessage = new StringBuffer(String.valueOf(dialogMessage)).append("您已发送").append(gameData.smsSent[2]).append("条短信，还需发送").append(2 - gameData.smsSent[2]).append("Điều đoản tín.").toString();
        } else if(dialogType == 2) {
            dialogMessage = new StringBuffer(String.valueOf(dialogMessage)).append("您已发送").append(gameData.smsSent[0]).append("条短信，还需发送").append(2 - gameData.smsSent[0]).append("Điều đoản tín.").toString();
        } else if(dialogType == 6) {
            dialogMessage = new StringBuffer(String.valueOf(dialogMessage)).append("您已发送").append(gameData.smsSent[3]).append("条短信，还需发送").append(2 - gameData.smsSent[3]).append("Điều đoản tín.").toString();
        } else if(dialogType == 8) {
            dialogMessage = new StringBuffer(String.valueOf(dialogMessage)).append("您已发送").append(gameData.smsSent[1]).append("条短信，还需发送").append(2 - gameData.smsSent[1]).append("Điều đoản tín.").toString();
        } else if(dialogType == 17) {
            dialogMessage = new StringBuffer(String.valueOf(dialogMessage)).append("您已发送").append(gameData.smsSent[4]).append("条短信，还需发送").append(3 - gameData.smsSent[4]).append("Điều đoản tín.").toString();
        } else if(dialogType == 18) {
            dialogMessage = new StringBuffer(String.valueOf(dialogMessage)).append("您已发送").append(gameData.smsSent[5]).append("条短信，还需发送").append(4 - gameData.smsSent[5]).append("Điều đoản tín.").toString();
        } else if(dialogType == 11) {
            dialogMessage = new StringBuffer(String.valueOf(dialogMessage)).append("您已发送").append(gameData.smsSent[8]).append("条短信，还需发送").append(2 - gameData.smsSent[8]).append("Điều đoản tín.").toString();
        } else if(dialogType == 13) {
            dialogMessage = new StringBuffer(String.valueOf(dialogMessage)).append("您已发送").append(gameData.smsSent[9]).append("条短信，还需发送").append(2 - gameData.smsSent[9]).append("Điều đoản tín.").toString();
        } else if(dialogType == 15) {
            dialogMessage = new StringBuffer(String.valueOf(dialogMessage)).append("您已发送").append(gameData.smsSent[10]).append("条短信，还需发送").append(2 - gameData.smsSent[10]).append("Điều đoản tín.").toString();
        } else if(dialogType == 16) {
            dialogMessage = new StringBuffer(String.valueOf(dialogMessage)).append("您已发送").append(gameData.smsSent[11]).append("条短信，还需发送").append(2 - gameData.smsSent[11]).append("Điều đoản tín.").toString();
        }
        
        // Fills the [TOTAL_PRICE] and [PRICE] placeholders, then appends a fixed notice.
        dialogMessage = replaceAll(dialogMessage, "[TOTAL_PRICE]", quantityStr);
        dialogMessage = replaceAll(dialogMessage, "[PRICE]", Billing.priceLabel(false));
        dialogMessage = new StringBuffer(String.valueOf(dialogMessage)).append("您将选择使用由示例公司提供的手机游戏业务，信息费1元/条，继续点播开始享受服务，点击返回则不扣费。客服电话：02100000000。").toString();
        
        // Hands the text, the Billing service number and the service code to MessageCanvas, and
        // returns its result unchanged.
        String confirmMessage = Billing.serviceCode;
        boolean setting = MessageCanvas.getInstance(gameData, this).sendMessage(0, Billing.serviceNumber, confirmMessage, dialogMessage, quantity, messageType);
        return setting;
    }

	/**
	 * Replaces each occurrence of oldStr from left to right without rescanning the inserted text.
	 * For example, "a[X]b" with "[X]" replaced by "1" appends "a" and "1", keeps "b" as the
	 * remainder and returns "a1b".
	 */
	private static String replaceAll(String str, String oldStr, String newStr) {
		String outString = str;
		String remainder = str;
		// Compares references: when both arguments are the same String object, str comes back as
		// it is, but equal yet distinct strings still go through the loop.
		if (oldStr != newStr) {
			int iIndexAt = remainder.indexOf(oldStr);
			String replacestring;
			for (replacestring = ""; iIndexAt >= 0; iIndexAt = remainder
					.indexOf(oldStr)) {
				String prefix = remainder.substring(0, iIndexAt);
				replacestring += prefix;
				replacestring += newStr;
				iIndexAt += oldStr.length();
				// Once the index after a match reaches the length of str, the remainder is emptied
				// and scanning ends.
				if (iIndexAt >= str.length()) {
					remainder = remainder.substring(0, 0);
					break;
				}
				remainder = remainder.substring(iIndexAt);
			}
			outString = replacestring + remainder;
		}
		return outString;
	}

}
