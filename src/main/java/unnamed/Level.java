/*
 * Runs the overworld map screen: it loads a tile map, keeps lists of script NPCs, boxes and
 * effects, and moves the player and the following team each frame. Team order lives in route, an
 * array of {kind, index} pairs where kind 0 picks from tks and kind 1 from npcs, and route[0] is
 * the leader that player normally points at. handleInput reads keys, walks the player tile by tile,
 * hands each reached tile to the next member's path, then fires map triggers, script tiles or
 * random encounters, while update moves followers and the camera. Scripts drive the screen through
 * onResult by command name, and TileMap calls back drawLayer and onMapObject.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Almost all state is static, so a new Level shares teams, lists and the map with the previous
 * one; the constructor only repoints instance, which static code such as appendActor uses to reach
 * addRouteEntry.
 */
public final class Level extends GameScreen2 implements ApiHandler{

	
	/**
	 * Null between clearMap and initMap; canWalk, clampCamera, isOutsideView and most commands
	 * dereference it without a check, so they must run only while a map is loaded.
	 */
	public static TileMap mapView;//地图实例
	
	public static Level instance;

	/**
	 * Camera speeds are in thousandths of a pixel per update: clampCamera divides by 1000, so 8000
	 * moves the camera at most 8 pixels per axis per call.
	 */
	public static int cameraSpeedX = 8000;
	public static int cameraSpeedY = 8000;
	/**
	 * Flat draw list rebuilt by rebuildSprites whenever a list or team array changes; drawLayer
	 * re-sorts it by y every frame.
	 */
	private static Entity[] sprites;
	
	/**
	 * Actor steered by the keys; linkActors sets it to route[0]'s actor, and mountTank or
	 * dismountTank swap it when soldier 0 boards or leaves a tank.
	 */
	public static GameMap player;
	private static Vector npcList= new Vector();
	private static Vector boxList= new Vector();//盒子列表
	private static Vector effectList=new Vector();
	/**
	 * Both arrays are indexed by route[i][1]; resetMapState replaces them with empty arrays sized
	 * by tkCount and npcCount.
	 */
	public static Tank[]tks;
	public static Soldier[]npcs	;
	/**
	 * Counts are raised before appendActor or appendTkActor grow the arrays, so a new member's id
	 * is count minus one.
	 */
	public static int npcCount=0;
	public static int tkCount=0;
	/**
	 * Team order as {kind, index} rows; position 0 is the leader, and every follower walks the
	 * tiles of the row before it.
	 */
	public static int[][]route;
	/**
	 * Read by handleInput: 1 waits for key input, 2 walks the player toward its target tile, and 0 (or
	 * any other value) does nothing, which is how scripts freeze walking.
	 */
	private static int moveState;//移动状态
	
	/**
	 * Read by update: 0 leaves the camera alone, 1 follows route[viewActorIndex], 2 centres on
	 * viewTarget, 3 walks through the sites queued in moveHistory.
	 */
	private static int viewMode;//地图镜头模式
	private static NormalNpc viewTarget;//地图镜头要锁定的对象
	private boolean releaseTarget;//镜头到达后是否放开锁定对象
	/**
	 * Script call parked with setWaiting(false) until the camera arrives; update calls
	 * setWaiting(true) on it and clears the field exactly once.
	 */
	private static ApiCall pendingCallback;//待回调

	static int viewActorIndex=0;//镜头跟随的队伍序号，0为主角

	/**
	 * A new map or box script stops the previous one held here first, so at most one of each runs
	 * at a time.
	 */
	private static ApiCall mapScript;//地图触发脚本
	
	private static ApiCall touchScript;

	/**
	 * Filled by stashMoveState, which also zeroes the live values; restoreMoveState copies them back when
	 * a script finishes.
	 */
	static int savedMoveState;//保存的角色移动状态
	
	static int savedViewMode;//保存的地图镜头状态
	

	private static Image boxImage;//盒子图片
	
	/**
	 * Tier of the last box the player bumped; scripts read it back through getBoxId.
	 */
	static int boxId;//开箱子的id
	
	/**
	 * CachedImage entries keyed by image name; loadImage fills it, clearMapObjects empties it on
	 * every map change.
	 */
	private static Vector imageCache=new Vector();//贴图缓存
	
	private static boolean controlEnabled;//玩家是否可以操控
	
	/**
	 * Set whenever an expression icon is assigned; drawLayer clears it once no NPC in npcList
	 * still carries one, which ends the extra loop.
	 */
	private static boolean lookVisible;//是否有表情图标需要绘制
	
	/**
	 * ScriptTile entries checked in handleInput each time the player stops on a tile; a matching name's
	 * script is loaded and run.
	 */
	private static Vector scriptTiles=new Vector();//接触脚本地点
	
	private static ApiBridge apiHandler;
	/**
	 * With 2, every blocked step calls stepTowardBlocked, so walking into a box or NPC starts its
	 * touch script.
	 */
	static int pathMode = 2;//为2时行走受阻会触发前方的盒子或npc
	/**
	 * Ring of 20 camera sites as {tileX, tileY}: setFocusToSite writes at historyTail, update's
	 * mode 3 reads at historyHead, both taken modulo the length. resetMapState allocates it anew;
	 * a Level built by a game load never runs resetMapState and keeps this one.
	 */
	private int[][] moveHistory = new int[20][2];
	int historyHead;
	int historyTail;
	
	public static int playerSpeedX = 4000;
	public static int playerSpeedY = 4000;
	/**
	 * pendingKind and pendingIndex hold the kind and index of the tank offered for towing until
	 * onDialogResult consumes them.
	 */
	private int pendingKind;//待加入队伍的类型
	private int pendingIndex;//待加入队伍的序号
	/**
	 * Names of maps that allow random encounters, taken from the shared encounter database.
	 */
	private String[] enemyLayout;
	/**
	 * While true, handleInput returns at once so the player cannot move until the tow prompt is
	 * answered.
	 */
	private boolean eventPending;//等待牵引选择
	
	public static String mapName;// 地图名字
	
	public int mapNameTimer=0;//地图名字显示时间
	
	String mapNameText;//地图文字
	/**
	 * Tiles walked since the map loaded or the last encounter; initMap and an encounter reset it.
	 */
	static int stepCount = 0; 
	/**
	 * counterStale and lastCounter gate the encounter check so it runs on every second arrival,
	 * never on two arrivals in a row.
	 */
	private boolean counterStale = true;
	int lastCounter; 
	private boolean routeVisible = true; 
	/**
	 * paint raises the tow prompt once waitCounter passes 2, i.e. on the fourth paint after the
	 * request, so the step animation finishes first.
	 */
	private boolean waitingBox = false;//等待弹出牵引选择
	private byte waitCounter =0;//弹出牵引选择前的计时器
	
	/**
	 * An encounter needs touchEnabled, shieldEnabled and idleOk all true; idleOk drops after
	 * bumping a box or NPC and returns after the next plain step.
	 */
	public static boolean touchEnabled = true;
	public static boolean shieldEnabled = true; 
	private static boolean idleOk = true;

	/**
	 * Re-rolled with GameUtil.randomInt(6, 50) on every sixth step; handleInput compares stepCount
	 * against it.
	 */
	private int encounterThreshold = 99; //遇到场景敌人
	
	/**
	 * Cleared by NormalNpc when a held scripted walk reaches its goal; nothing in the code sets it or
	 * reads it.
	 */
	public static boolean routeBlocked=false;

	/**
	 * When set, the next update snaps the team onto each other and relinks paths, then clears it.
	 */
	public static boolean refreshRoute = false;

	/**
	 * Set by the stopOnTeam command; while true, update skips the follower loop so the team stays
	 * put.
	 */
	private boolean teamStopped =false;
	
	/**
	 * Position in this array is the id that getMapId returns to scripts.
	 */
	private String[] mapNames = new String [] { //地图名字数组
			"dawu", "dawu2", "mingduo", "kalande", "andawu",
			"najidawu", "mingduodw", "kalandw", "najiacun", "shmcun",
			"shmxw", 
			};
    
	
    /**
     * The encounter database sits in a static loader on BattleScene, so it is read from disk only
     * once; later instances reuse it.
     */
    public Level(){
    	instance = this; //将场景地图单例设成本身
		
		// enemyLayout is an instance field and starts null, so every new Level takes the name list
		// again from the shared loader.
		if(enemyLayout == null) //加载遇敌地图列表
		{
			if(BattleScene.enemyLayoutDb == null){
				try {
					BattleScene.enemyLayoutDb = Database.open("/data/EnemyLayout.db");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			enemyLayout = (String[])BattleScene.enemyLayoutDb.getColumn(1);
		}
	}
    
    /**
     * Replaces the team arrays with empty ones of the recorded sizes and drops route, so every
     * member must be rebuilt afterwards; with a count of 0 the old array is kept. The flag is
     * never read.
     */
    public final void resetMapState(boolean ignored){ //重置地图状态
        viewMode=0;
        if(npcCount>0){
        	npcs=new Soldier[npcCount];
        }

        if(tkCount>0){
        	tks=new Tank[tkCount];
        }
		moveHistory=new int[20][2]; 
        route=null;
    }

    //移除脚本地点
	private static void removeScriptTile(String scriptPath) {
		int size = scriptTiles.size();
		for (int i = size - 1; i >= 0; i--) {
			ScriptTile st = (ScriptTile) scriptTiles.elementAt(i);
			if(st.name.equals(scriptPath))
				scriptTiles.removeElementAt(i);
		}

	}
	
	//移除图片
	public static void removeImage(Image image){
		int size=imageCache.size();
		CachedImage ci=null;
		for(int i=0;i<size;i++){
			ci=(CachedImage)imageCache.elementAt(i);
			if(ci.image==image){
				imageCache.removeElementAt(i);
				return;
			}
		}
	}
	
	//拿图片
    public final Image loadImage(String imageName){
    	System.out.println("imageName ="+imageName);
    	
    	if(hasImage(imageName)){
    		CachedImage ci=null;
    		int size=imageCache.size();
    		for(int i=size-1;i>=0;i--){
    			ci=(CachedImage)imageCache.elementAt(i);
    			if(ci.name.equals(imageName)){
    				return ci.image;
    			}
    		}
    		DebugLog.print("getNpcImage wrong:"+imageName);
    		return null;
    	}else{
    		CachedImage ci=new CachedImage(this, null);
    		ci.name=imageName;
    		ci.image=ImageLoader.loadImage(ci.image, imageName);
    		imageCache.addElement(ci);
    		return ci.image;
    	}
    }
    
    //判断是否有图片名字
    private static boolean hasImage(String imageName){
    	CachedImage ci=null;
    	int size=imageCache.size();
    	for(int i=size-1;i>=0;i--){
			ci=(CachedImage)imageCache.elementAt(i);
			if(ci.name.equals(imageName)){
    			return true;
    		}
		}
    	return false;
    }

    //恢复保存的移动与镜头状态
    public static void restoreMoveState(){
		moveState=savedMoveState;
		viewMode=savedViewMode;
    }

    //保存移动与镜头状态并清零
    private static void stashMoveState(){
		savedMoveState=moveState;
		moveState=0;
		savedViewMode=viewMode;
		viewMode=0;
    }
    
    //添加npc
	public static void addNpc(NormalNpc npc){
    	npcList.addElement(npc);
    	rebuildSprites();
    }
    
    //按id移除npc
	private static void removeNpcById(int npcId) {
		int size = npcList.size();
		NormalNpc npc = null;

		for (int i = size - 1; i >= 0; i--) {
			npc = (NormalNpc) npcList.elementAt(i);
			if (npc.kind == npcId) {
				npc.frames.release();
				npcList.removeElementAt(i);
			}
		}
	}

	//按id查找npc
	public static NormalNpc findNpc(int npcId) {
		int size = npcList.size();

		NormalNpc npc = null;
		for (int i = size - 1; i >= 0; i--) {
			npc = (NormalNpc) npcList.elementAt(i);

			if (npc.kind == npcId){
				return npc;
			}
		}
		return null;
	}
    
    //重建绘制用的对象列表：npc、盒子、角色、坦克
	public static void rebuildSprites() {
		int nc = npcList.size();
		int bc = boxList.size();
		int ac = 0;
		int tc = 0;
		if (npcs != null) {
			ac = npcs.length;
		}
		if (tks != null) {
			tc = tks.length;
		}
		int n = 0 + nc + bc + ac + tc;
		sprites = new Entity[n];
		for (int i = 0; i < nc; i++) {
			sprites[i] = (Entity) npcList.elementAt(i);
		}
		for (int i = 0; i < bc; i++) {
			sprites[i + nc] = (Entity) boxList.elementAt(i);
		}
		for (int i = 0; i < tc; i++) {
			sprites[i + nc + bc + ac] = tks[i];
		}
		for (int i = 0; i < ac; i++) {
			sprites[i + nc + bc] = npcs[i];
		}
	}
    
    //初始化地图
    public final void initMap(String mapName) {
    	System.out.println("initBGX :"+mapName);
		
		if(mapView!=null){
			mapView.unload();
			TileMap.mapRenderer=null;
			mapView=null;
		}
		// This screen is passed twice, serving as both callback targets, so drawing and object
		// creation come back through drawLayer and onMapObject.
		mapView=ImageLoader.loadTileMap(mapName, this, this);
		mapView.setViewSize(GameView.screenWidth,GameView.screenHeight);
		rebuildSprites();
		stepCount = 0;
	}
    
    //绘画地图
    public final void paint(Graphics g){
		
		if(mapView != null)
			mapView.render(g);
		// The prompt opens on the fourth paint after handleInput sets waitingBox; inputEnabled stays
		// false until onDialogResult answers it.
		if(eventPending){
			if(waitingBox){
				if(waitCounter++>2){
					BeginMidlet.getInstance().showSelectDialog("牵引,不牵引",true,0);
					inputEnabled=false;
					waitingBox=false;
					waitCounter=0;
				}
			}
		}
		// mapNameTimer counts frames, so a value of 60 shows the banner for 60 paints.
		if(mapNameTimer>0){
			int width=GameView.screenWidth-40;
			int height=GameView.font.getHeight()+6;
			WarScreen.drawFrame(g, 20, 5, width, height, 0x164915);
			g.setColor(0xffff00);
			g.drawString(mapNameText,GameView.screenWidth/2,8, Graphics.HCENTER|Graphics.TOP);
			mapNameTimer--;
		}
    }
    /**
     *判断是否画面外
     */
    private static boolean isOutsideView(int x,int y){
		if(x<mapView.cameraX||x>mapView.cameraX+GameView.screenWidth+16){
			return true;
		}
		if(y<mapView.cameraY||y>mapView.cameraY+GameView.screenHeight+32){
			return true;
		}
		return false;
	}

    //刷新队伍跟随、地图镜头与地图
    public final void update(){
		if (!teamStopped) {
			int kd, ko; 
			// Starts at 1 because route[0] is the player, moved by handleInput; a member whose
			// isSkillReady is false stops instead of stepping.
			for (int i = 1; route != null && i < route.length; i++) {
				kd = route[i][0];
				ko = route[i][1];
				switch (kd) {
				case 0:
					if (tks[ko] != null && tks[ko].hasHistory()) {					
							followStep(tks[ko], i);
					} else if (tks[ko] != null && !tks[ko].hasHistory()) {
						tks[ko].stopMoving();
					}
					break;
				case 1:
					if (npcs[ko] != null && npcs[ko].hasHistory()) {					
							followStep(npcs[ko], i);
					} else if (npcs[ko] != null && !npcs[ko].hasHistory()) {
						npcs[ko].stopMoving();
					}
					break;					
				}
			}
		}
		// A dead zone of ±16 pixels in x (centred 8 pixels right of screen centre) and ±24 in y
		// releases a waiting script without moving. Example: screenWidth 240 and cameraX 0 give a
		// window of 112 < rx < 144.
		if (viewMode == 1) {
			//镜头跟随队伍角色
			int rx, ry;
			rx = ry = 0;
			if(player != null){
				int kind = route[viewActorIndex][0];
				int kobe = route[viewActorIndex][1];
				if (kind == 0) {
					rx = tks[kobe].getX();
					ry = tks[kobe].getY();
				} else if (kind == 1) {
					rx = npcs[kobe].getX();
					ry = npcs[kobe].getY();
				}
				if (rx > (mapView.cameraX + GameView.screenWidth / 2 + 8
						- 16) && rx < (mapView.cameraX + GameView.screenWidth / 2 + 8
						+ 16) && ry > (mapView.cameraY + GameView.screenHeight / 2
								- 16 - 8) && ry < (mapView.cameraY + GameView.screenHeight / 2
										+ 16 + 8)) {
					 // Inside the dead zone the camera does not scroll, so the waiting script is
					 // released here.
					 if(pendingCallback!=null){
						pendingCallback.setWaiting(true);
						pendingCallback=null;
					}
				}else{
					// clampCamera moves one step and returns the clamped target; the callback is
					// released only when the camera already stands on it.
					int[] camera =
			                clampCamera(rx - (GameView.screenWidth /2),
			                		ry - (GameView.screenHeight /2));	
					int newtx = camera[0];
					int newty = camera[1];	
					int xx = Math.max(newtx, 0);
					int yy = Math.max(newty, 0);
					if(mapView.cameraX==xx&&mapView.cameraY==yy&&pendingCallback!=null){
						pendingCallback.setWaiting(true);
						pendingCallback=null;
					}
				}
			}
		} else if (viewMode == 2) {
			//镜头锁定npc
	        if (viewTarget != null) {
	            int[] cxy =clampCamera(viewTarget.getX()-GameView.screenWidth/2,viewTarget.getY()-GameView.screenHeight/2);
	        	int tx=cxy[0];
	            int ty=cxy[1];
	            if(mapView.cameraX == tx && mapView.cameraY == ty){
	                if(pendingCallback!=null){
	                    pendingCallback.setWaiting(true);
	                    pendingCallback=null;
	                }
	                // A temporary target made by setViewToNpc with id -1 is dropped once reached,
	                // so the camera stops tracking it.
	                if(releaseTarget){
	                    viewTarget=null;
	                }
	            }
	        }
		} else if (viewMode == 3) {
			//镜头依次移动到记录的地点
			int[] site = historyHead < historyTail ? moveHistory[historyHead % moveHistory.length] : null;
			if (site != null) {
				int tx = site[0] << 4;
				int ty = site[1] << 4;
				clampCamera(tx, ty);
				boolean reached;
				if (mapView.cameraX == tx) {
					reached = mapView.cameraY == ty
							|| site[1] + mapView.getViewHeight() / 16 >= mapView.getTileHeight()
							|| site[0] < 0;
				} else {
					reached = mapView.cameraY == ty
							&& (site[0] + mapView.getViewWidth() / 16 >= mapView.getTileWidth() || site[1] < 0);
				}
				if (reached && historyHead < historyTail) {
					historyHead++;
				}
			} else {
				// Queue drained: the ring restarts at 0 and ApiCall.lockCamera, set by a blocking
				// setFocusToSite, is released.
				viewMode = 0;
				historyHead = 0;
				historyTail = 0;
				ApiCall.lockCamera = false;
			}
		}

		// Tanks outside the team still finish walking to their own target; passing route.length
		// means followStep never hands them to a successor.
		for (int i = 0; tks != null && i < tks.length; i++)
			if(tks[i]!=null && !tks[i].following){
				followStep(tks[i],route.length);
			}
		
		if(refreshRoute) {
			linkTeamPos();
			linkActors();
			refreshRoute = false;
		}
		
		if(mapView != null) {
			mapView.updateTiles();
		}
		if(player != null) 
			player.update();
	}
    
    // applied camera position
    private static int[] clampCamera( int posx, int posy ) {
    	int[]clampXY=new int[2];
		int xx = Math.max(posx, 0);
		int yy = Math.max(posy, 0);

		int toXX=Math.min(
				xx,
				(mapView.getTileWidth()<<4) - GameView.screenWidth
				);
		int toYY=Math.min(
				yy,
				(mapView.getTileHeight()<<4) - GameView.screenHeight
				);

		if (mapView.cameraY < toYY) {
			mapView.scrollBy(0,Math.min(cameraSpeedY / 1000, toYY - mapView.cameraY));
		}
		else if (mapView.cameraY > toYY) {
			mapView.scrollBy(0,Math.max(-cameraSpeedY/1000, toYY - mapView.cameraY));
		}
		if (mapView.cameraX < toXX) {
			mapView.scrollBy(Math.min(cameraSpeedX / 1000, toXX - mapView.cameraX),0);
		}
		else if (mapView.cameraX > toXX) {
			mapView.scrollBy(Math.max(-cameraSpeedX / 1000, toXX - mapView.cameraX), 0);
		}
		clampXY[0]=toXX;
		clampXY[1]=toYY;
		return clampXY;
    }
    
    //移动左
    private void moveLeft(){
        int tx = player.getTileX() - 1;
        int ty = player.getTileY();
        if(canWalk(tx, ty)){
            player.setTargetTile(tx, ty);
            player.setAction(5);
            moveState=2;
        }else{
        	// An NPC or box never slides the player; it faces the object and may trigger it.
        	if(!noNpcAt(tx,ty)||!noBoxAt(tx,ty)){
        		player.setAction(5);
        		player.stopMoving();
        		if(pathMode == 2)stepTowardBlocked();
        		return;
        	}
            if(canWalk(tx, ty + 1 ) && canWalk(tx + 1, ty + 1 )){
                moveDown();
            }else if(canWalk(tx, ty - 1) && canWalk(tx + 1, ty - 1)){
                moveUp();
            }else{
                player.setAction(5);
                player.stopMoving();
                if(pathMode == 2)stepTowardBlocked();
            }
        }
        
    }
    
    //移动右
    private void moveRight(){
        // Mirror of moveLeft: the corner tests use tx - 1, the player's own column.
        int tx = player.getTileX() + 1;
        int ty = player.getTileY();
        if(canWalk(tx, ty)){
            player.setTargetTile(tx, ty);
            player.setAction(7);
            moveState=2;
        }else{
        	if(!noNpcAt(tx,ty)||!noBoxAt(tx,ty)){
        		player.setAction(7);
        		player.stopMoving();
        		if(pathMode == 2)stepTowardBlocked();
        		return;
        	}
            if(canWalk(tx, ty + 1) && canWalk(tx - 1, ty + 1)){
                moveDown();
            }else if(canWalk(tx, ty - 1) && canWalk(tx - 1, ty - 1)){
                moveUp();
            }else{
                player.setAction(7);
                player.stopMoving();
                if(pathMode == 2)stepTowardBlocked();
            }
        }
    }
    
    //移动上
    final void moveUp(){
        // Corner tests look one tile sideways on the target row and on the player's row, then hand
        // the step to moveLeft or moveRight.
        int tx = player.getTileX();
        int ty = player.getTileY() - 1;
        if(canWalk(tx, ty)){
            player.setTargetTile(tx, ty);
            player.setAction(6);
            moveState=2;
        }else{
        	if(!noNpcAt(tx,ty)||!noBoxAt(tx,ty)){
        		player.setAction(6);
        		player.stopMoving();
        		if(pathMode == 2)stepTowardBlocked();
        		return;
        	}
            if(canWalk(tx - 1, ty) && canWalk(tx - 1, ty + 1)){
                moveLeft();
            }else if(canWalk(tx + 1, ty) && canWalk(tx + 1, ty + 1)){
                moveRight();
            }else{
                player.setAction(6);
                player.stopMoving();
                if(pathMode == 2)stepTowardBlocked();
            }
        }
    }
    
    //移动下
    private void moveDown(){
        // Like moveUp, but the sideways tests use the target row and ty - 1, the player's current
        // row.
        int tx = player.getTileX();
        int ty = player.getTileY() + 1;
        if(canWalk(tx, ty)){
            player.setTargetTile(tx, ty);
            player.setAction(4);
            moveState=2;
        }else{
        	if(!noNpcAt(tx,ty)||!noBoxAt(tx,ty)){
        		player.setAction(4);
        		player.stopMoving();
        		if(pathMode == 2)stepTowardBlocked();
        		return;
        	}
            if(canWalk(tx - 1, ty) && canWalk(tx - 1, ty - 1)){
                moveLeft();
            }else if(canWalk(tx + 1, ty) && canWalk(tx + 1, ty - 1)){
                moveRight();
            }else{
                player.setAction(4);
                player.stopMoving();
                if(pathMode == 2)stepTowardBlocked();
            }
        }
    }
    
    //判断是否可以继续行走
	public static boolean canWalk(int x, int y) {
		boolean walkable = false;
		if (x >= 0 && x < mapView.getTileWidth() && y >= 0
				&& y < mapView.getTileHeight()) {
			if(player.clipMode == 1) return true;
			walkable = isPassable(x, y) && noBoxAt(x, y) && noNpcAt(x, y);
		}
		return walkable;
	}
    
	//判断该格是否没有npc
	private static boolean noNpcAt(int x, int y) {
		int npcCount = npcList.size();
		NormalNpc npc = null;
		for (int i = npcCount - 1; i >= 0; i--) {
			npc = (NormalNpc) npcList.elementAt(i);
			if (npc.getTileX() == x && npc.getTileY() == y)
				return false; // is blocked
		}
		return true;
	}
    
	//判断该格是否没有盒子
	private static boolean noBoxAt(int x, int y) {
		int boxCount = boxList.size();
		Unit box = null;
		for (int i = boxCount - 1; i >= 0; i--) {
			box = (Unit) boxList.elementAt(i);
			if (box.getTileX() == x && box.getTileY() == y)
				return false; // has box
		}
		return true;
	}
 
	//判断该格的地图层是否允许队伍通行
	private static boolean isPassable(int x, int y) {
		int passType = Integer.MAX_VALUE;
		int layers = mapView.getLayerCount();
		TileMap2 tile = null;

		for (int i = 0; i < layers; i++) {
			tile = mapView.getTile(i, x, y);
			if (tile != null) {
				passType = tile.passType & 0xFF;
				if (tile.walkable == 0) {
					return false;
				}
				if (passType != 0 && route != null) {
					for (int j = 0; j < route.length; j++) {
						switch (route[j][0]) {
						case 0:
							if (tks[route[j][1]].moveMode == 1 && passType != 3)
								return false;
							if (passType != 2) {
								MessageBox.autoDelay = 50;
								MessageBox.autoFrameCounter = 0;
								MessageBox.autoScroll = true;
								MessageBox.alignMode = 0;
								BeginMidlet.getInstance().showMessage("请断开牵引或下坦克才能通行");
								return false;
							}
							break;
						case 1:
							if (npcs[route[j][1]].moveMode == 1
									&& passType != 3)
								return false;
							if (passType != 1)
								return false;
							break;
						}
					}

				}
				if (ImageLoader.debugMode&&tile.getHeight()>0){
					return false;
				}
			}
		}
		return true;
	}
     
    //按键运用
    private void handleKeys(){
    	if(player == null) return;
    	 if (KeyState.isHeld(32800) && canAutoMove()) {
             moveLeft();
    		 return;
         }
    	 
    	 if (KeyState.isHeld(65664) && canAutoMove()) {
             moveRight();
             return;
         }
    	 
    	 if (KeyState.isHeld(8200) && canAutoMove()) {
             moveUp();
             return;
         }
    	 
    	 if (KeyState.isHeld(16896) && canAutoMove()) {
             moveDown();
             return;
         }
    	 
         if (!KeyState.isPressed(2048) && !KeyState.isPressed(1024) && !KeyState.isPressed(4096)) {
        	if (KeyState.isPressed(262144)) {
 				// The event code goes to the midlet, which handles it; this screen returns without
 				// moving.
 				midlet.handleEvent(1701, 0, 0);
				return;
 			}
        	if (!KeyState.isPressed(524288)) {
        		if (KeyState.isPressed(256)) {
        			midlet.handleEvent(1701, 6, 0);
        			BeginMidlet.world.drawable = false;
        			WarScreen.scrollCursor = 0;    
        			WarScreen.scrollOffset = 0;
        			WarScreen.visibleMessages = 3;	
        			return;
        		}
        		// Flips routeVisible and calls WarScreen.applyEntry for members whose kind equals
        		// 0 when now visible, or 1 when now hidden.
        		if (KeyState.isPressed(4)) {
        			routeVisible = !routeVisible;
        			int disvis = routeVisible ? 0 : 1;
        			for (int i = 0; i < route.length; i++) {
        				if (route[i][0] == disvis) 
        					WarScreen.applyEntry(
        							route[i][0], route[i][1], i);
        			}
        			return;
        		}
        		// No movement key this frame, so a player standing on its target stops its walking
        		// animation.
        		if(isAtTarget(player)){
        			player.stopMoving();
        		}
        	}
         }
    }
    
    //队伍中的坦克全部下车
    private static void dismountAll() {
		if (tks != null) {
			for (int i = 0; i < route.length; i++) {
				if (route[i][0] == 0
						 && tks[route[i][1]] != null &&
						!tks[route[i][1]].defeated) {
					Tank tk = tks[route[i][1]];
					if(tk.driverIndex != -1 && npcs[tk.driverIndex] != null 
							&& !npcs[tk.driverIndex].dead)
						dismountTank(route[i][1], tk.driverIndex, i, true);
					
				}
			}
		}
    }

	//断开队伍中无人驾驶（被牵引）的坦克
	public static void cutTow() {
		Tank tk;
		int mod, kobe;
		int[][] olda;
		for (int i = route.length - 1; i >= 0; i--) {
			mod = route[i][0];
			kobe = route[i][1];
			if (mod == 0) {
				tk = tks[kobe];
				if (tk.driverIndex == -1) {
					tks[kobe].inTeam = false;
					tks[kobe].following = false;
					tks[kobe].stopMoving();
					tks[kobe].setPosition(tks[kobe].getTargetX(), tks[kobe]
					        						.getTargetY());
					tks[kobe].setTile(tks[kobe].getTargetTileX(),
							tks[kobe].getTargetTileY());
					olda = route;
					route=null;
					route = new int[olda.length - 1][2];
					// i equals the shortened length exactly when the removed row was the last one.
					if (i == route.length) {
						System
								.arraycopy(olda, 0, route, 0,
										olda.length - 1);
					} else {
						System
								.arraycopy(olda, 0, route, 0, i);
						System.arraycopy(olda, i + 1, route, i,
								olda.length - 1 - i);
					}
				}
			}
		}
    }

	/**dismountTank
	 *下坦克
	*/
	public static boolean dismountTank(int tkIndex,
			int npcIndex, int routeIndex,  boolean swapSprite) {
		if (tkIndex == -1 || npcIndex == -1)
			return false;
		tks[tkIndex].driverIndex = -1;
		npcs[npcIndex].visible = true;
		npcs[npcIndex].setPosition(tks[tkIndex].getX(),tks[tkIndex].getY());
		// Inverts the placement formula (tile<<4)+8 and (tile+1)<<4. Example: pixel (168, 96)
		// gives tile (10, 5).
		npcs[npcIndex].setTile((tks[tkIndex].getX() - 8) / 16,
				tks[tkIndex].getY() / 16 - 1);
		npcs[npcIndex].actionIndex = -1;
 		npcs[npcIndex].setAnimation(tks[tkIndex].getAnimation(),
				tks[tkIndex].frameIndex, tks[tkIndex].animTick);
		npcs[npcIndex].setTargetPosition(tks[tkIndex].getTargetX(),tks[tkIndex].getTargetY());
		npcs[npcIndex].setTargetTile(tks[tkIndex].getTargetTileX(), tks[tkIndex].getTargetTileY());
		npcs[npcIndex].setSpeed(tks[tkIndex].getSpeedX(), tks[tkIndex].getSpeedY());
        npcs[npcIndex].life = tks[tkIndex].life;
        npcs[npcIndex].lifeMax = tks[tkIndex].lifeMax;
        npcs[npcIndex].following = true;
        tks[tkIndex].following = false;
		tks[tkIndex].inTeam = false;
		route[routeIndex][0] = 1;//0为车，1为人
        route[routeIndex][1] = npcIndex;

        npcs[npcIndex].label = tks[tkIndex].label;
		//坦克的坐标属性修改为下车的地图坐标
        tks[tkIndex].setTargetPosition(tks[tkIndex].getX(),tks[tkIndex].getY());
        tks[tkIndex].setTargetTile(tks[tkIndex].getTileX(),
				tks[tkIndex].getTileY());
		if (swapSprite) {
			npcs[npcIndex].frames = ImageLoader
					.getCachedSprite(Actor.soldierSprites[npcs[npcIndex].typeIndex],
							Actor.soldierPngs[npcs[npcIndex].typeIndex]);
			npcs[npcIndex].setAction(tks[tkIndex].facing);
		}
		tks[tkIndex].stopMoving();
		// Soldier 0 is the leader, so player must follow the body it now walks in.
		if (npcIndex==0) {			
			player = routeActor(1, npcIndex); //角色	
		}
		return true;
	}
    
	//上坦克
	public static boolean mountTank(int npcIndex, int routeIndex,
			 boolean swapSprite) {
		int tx = npcs[npcIndex].getX();
		int ty = npcs[npcIndex].getY();
		int ox, oy;
		ox = oy = 0;
		int tkIndex = -1;
		if (tks != null) {
			for (int i = 0; i < tks.length; i++) {
				if (tks[i] != null) {
					ox = tks[i].getX();
					oy = tks[i].getY();
					// Exact pixel equality, so the soldier must stand precisely on the tank's tile
					// anchor.
					if (tks[i].label.equals(mapView.name)
							&& tx == ox && ty == oy && tks[i].driverIndex == -1) {
						tkIndex = i; break;
					}
				}
			}

		}
		//如果有坦克
		if ((tkIndex != -1) && (tks[tkIndex] != null && !tks[tkIndex].defeated)) {		
			tks[tkIndex].driverIndex = npcIndex;
			
			npcs[npcIndex].actionIndex = tkIndex;

			tks[tkIndex].setAnimation(npcs[npcIndex].getAnimation(),
					npcs[npcIndex].frameIndex, npcs[npcIndex].animTick);
			
			tks[tkIndex].setTargetPosition(npcs[npcIndex].getTargetX(),
					npcs[npcIndex].getTargetY());

			tks[tkIndex].setTargetTile(npcs[npcIndex].getTargetTileX(),
					npcs[npcIndex].getTargetTileY());

			tks[tkIndex].setSpeed(npcs[npcIndex].getSpeedX(),
					npcs[npcIndex].getSpeedY());
			
			//属性的继承
			tks[tkIndex].life = npcs[npcIndex].life;
			tks[tkIndex].lifeMax = npcs[npcIndex].lifeMax;
			
			tks[tkIndex].following = true;
			tks[tkIndex].inTeam = true;
			npcs[npcIndex].inTeam = true;
			npcs[npcIndex].visible = false;
			npcs[npcIndex].following = false; //下车会复原

			// With swapSprite the soldier's sprite is freed; dismountTank with swapSprite true loads it again.
			if (swapSprite) {
				npcs[npcIndex].frames.release();
				npcs[npcIndex].frames = null;
			}
			tks[tkIndex].label = mapView.name;
			route[routeIndex][0] = 0;
			route[routeIndex][1] = tkIndex;
			
            if (npcIndex==0) {
				player = routeActor(0, tkIndex); //角色	
			}
			return true;
		}
		return false;
	}
    
    //触发前方受阻处的盒子或npc
	private void stepTowardBlocked() {
        if(player.moveMode == 1)return;
		int tx, ty; 
        switch(player.facing){ 
		    case 0:
		        tx = player.getTileX(); 
		        ty = player.getTileY() + 1; 
		        break; 
		    case 1:
		        tx = player.getTileX() - 1; 
		        ty = player.getTileY(); 
		        break;
		    case 2:
		        tx = player.getTileX(); 
		        ty = player.getTileY() - 1; 
		        break; 
		    case 3:
		        tx = player.getTileX() + 1;
		        ty = player.getTileY(); 
		        break;
		    default:
		        return;
        } 
		int boxCount, npcCount; 
		boxCount = boxList.size(); 
		Unit box;
		// Boxes are checked before NPCs; an opened box swallows the bump without running anything.
		if(!noBoxAt(tx,ty)){//前方是未打开的盒子时执行盒子脚本
			for(int i = boxCount-1;i>=0;i--){ 
		        box = (Unit)boxList.elementAt(i); 
		        if(box.getTileX() == tx && box.getTileY() == ty){
		        	if(!ActorRegistry.isOpened(box.tier)){
		        		if(touchScript!=null){
		        			BeginMidlet.stopScript(touchScript);
		        		}
		        		if((touchScript=ImageLoader.loadScript(box.scriptName, this))!=null){
		        			// Movement and camera are stashed and zeroed before the script runs,
		        			// so the player cannot walk away mid-script.
		        			stashMoveState();
		        			boxId=box.tier;
			        		touchScript.start("touch");
		        		}
		        	}
		        	break;
		        }
			} 			
	        idleOk=false;
	        return;
	    }
		npcCount = npcList.size(); 
		NormalNpc npc;
		if(!noNpcAt(tx,ty)){
	        for(int i = npcCount-1;i>=0;i--){ 
		        npc = (NormalNpc)npcList.elementAt(i); 
		        if(npc.getTileX() == tx && npc.getTileY() == ty){ 
		        	stashMoveState();
		        	// NormalNpc.playerDir lets the touched NPC see which way the player faces.
		        	NormalNpc.playerDir=player.facing;
		        	npc.say("touch");
		            break;
		        }
		    }
	        idleOk=false;
		    return;
		}    
    }

	//判断角色是否已到达目标像素位置
	private static boolean isAtTarget(GameMap actor) {
		if (actor.getX() == actor.getTargetX() && actor.getY() == actor.getTargetY()) {
			return true;
		}
		return false;
	}

	//队伍成员向目标移动一步，到达后把经过的格子交给下一个成员
	private void followStep(GameMap actor, int index) {
		if (actor.getX() < actor.getTargetX()) {
			actor.setPosition(Math.min(actor.getX() + actor.getSpeedX() / 1000, actor.getTargetX()), actor.getY());
			actor.setAction(7);
		} else if (actor.getX() > actor.getTargetX()) {
			actor.setPosition(Math.max(actor.getX() - actor.getSpeedX() / 1000, actor.getTargetX()), actor.getY());
			actor.setAction(5);
		}
		if (actor.getY() < actor.getTargetY()) {
			int yy = Math.min(actor.getTargetY(), actor.getY() + actor.getSpeedY() / 1000);
			actor.setPosition(actor.getX(), yy);
			actor.setAction(4);
		} else if (actor.getY() > actor.getTargetY()) {
			int yy = Math.max(actor.getTargetY(), actor.getY() - actor.getSpeedY() / 1000);
			actor.setPosition(actor.getX(), yy);
			actor.setAction(6);
		}
		if (isAtTarget(actor)) {
			actor.setPosition(actor.getTargetX(), actor.getTargetY());
			actor.setTile(actor.getTargetTileX(), actor.getTargetTileY());
			// Actors that stopped following halt here and never pass breadcrumbs on.
			if (!actor.following) {
				actor.stopMoving();
				return;
			}
			int tileX = actor.getTargetTileX();
			int tileY = actor.getTargetTileY();
			int[] next = actor.nextPathPoint();
			if (next != null) {
				actor.setTargetTile(next[0], next[1]);
				// The last member has no successor to hand a tile to.
				if (index < route.length - 1) {
					routeActor(route[index + 1][0], route[index + 1][1]).addPathPoint(tileX, tileY);
				}
			}
		}
	}

	//牵引选择的结果，0为牵引
	public final void onDialogResult(int choice) {
		if (choice == 0) {
			addRouteEntry(pendingKind, pendingIndex);
			rebuildSprites();
		}
		eventPending = false;
		inputEnabled = true;
	}
    
	/**
	 * Any team tank whose equips[3] is present with status 2 blocks direction keys; teams without
	 * tanks always pass.
	 */
	private static boolean canAutoMove(){
		if (route != null) {
			int kd = -1;
			Tank tk = null;
			Equipment[] eq = null;
			for (int i = 0; i < route.length; i++) {
				kd = route[i][0];
				if (kd == 0) {
					tk = tks[route[i][1]];
					eq = tk.equipment;
					if (eq[3] != null && eq[3].status == 2)
						return false;
				}
			}

		}
		return true;
	}

    //处理玩家的按键、行走、地图触发与遇敌
    public final void handleInput(){
    	if (eventPending) return;
        switch(moveState){
        case 1:
            if(controlEnabled){
                handleKeys();
                return;
            }
            break;
        case 2:
    		if (player.getX() < player.getTargetX()) {
    			int xx = Math
    					.min(
    							player.getX()
    									+ player.getSpeedX()/1000,
    							player.getTargetX());
    			player.setPosition(xx, player.getY());
    		} else if (player.getX() > player.getTargetX()) {
    			int xx = Math
    					.max(
    							player.getX()
    									- player.getSpeedX()/1000,
    							player.getTargetX());
    			player.setPosition(xx, player.getY());
    		}
    
    		// check for y direction
    		if (player.getY() < player.getTargetY()) {
    			int yy = Math
    					.min(
    							player.getTargetY(),
    							player.getY()
    									+ player.getSpeedY()/1000);
    			player.setPosition(player.getX(), yy);
    		} else if (player.getY() > player.getTargetY()) {
    			int yy = Math
    					.max(
    							player.getTargetY(),
    							player.getY()
    									- player.getSpeedY()/1000);
    			player.setPosition(player.getX(), yy);
    		}
    			
    		
    		// On arrival the tank check uses target x with current y; a defeated, uncrewed tank
    		// outside the team on this map under the player triggers the tow prompt, and the last
    		// match wins.
    		if(isAtTarget(player)){
				int x = player.getTargetX();
				int y = player.getY();
				int[] processing = null;
				if (tks != null) {
					for (int i = 0; i < tks.length; i++) {
						//脚下有可牵引的坦克
						if (tks[i] != null && tks[i].label.equals(mapView.name)&&
								tks[i].getX() == x &&
									tks[i].getY() == y &&
									tks[i].defeated
									&& !tks[i].inTeam) {
							processing = new int[2];
							processing[0] = 0;
							processing[1] = i;
						}

					}
				}
				
				if (processing != null) {
					eventPending = true;
					this.waitingBox = true;
					this.waitCounter = 0;
					pendingKind = processing[0];
					pendingIndex = processing[1];
				}
				stepCount++;
    			
    			player.setPosition(player.getTargetX(), player.getTargetY());
				player.setTile(player.getTargetTileX(), player.getTargetTileY());
				// Hands the tile the leader just reached to route[1], the same relay followStep
				// runs for later members.
				if (route.length > 1) {
					int kd = route[0][0];
					int ko = route[0][1];
					GameMap head = routeActor(kd, ko);
					kd = route[1][0];
					ko = route[1][1];
					GameMap body = routeActor(kd, ko);
					if (body != null && head != null) {
						body.addPathPoint(head.getTargetTileX(), head.getTargetTileY());
					}
				}
        	
                // Back to state 1, so the next frame reads keys again unless a trigger below
                // returns first.
                moveState = 1;
                boolean triggered = false;
                int tx, ty; 
				tx = player.getTileX();
				ty = player.getTileY();
				// Map objects outrank script tiles; a match on either stops the player and
				// replaces any running map script.
				FileEntry trigger = mapView.findObject(
						tx, ty); 
				if (trigger != null)
					triggered = true;
				if(!triggered){
					int size=scriptTiles.size();
					ScriptTile point;
					for(int i=size-1;i>=0;i--){
						point=(ScriptTile)scriptTiles.elementAt(i);
						if(point.x==tx&&point.y==ty){
							triggered=true;
							break;
						}
					}
				}
				if(triggered){
					player.stopMoving();
					int tileX=player.getTargetTileX();
					int tileY=player.getTargetTileY();
					if(mapScript!=null){
        				BeginMidlet.stopScript(mapScript);
        				mapScript=null;
        			}
        			if((trigger = mapView.findObject(
							tileX, tileY))!=null){
        				mapScript=ImageLoader.loadScript(trigger.path, this);
        			}
        			if(mapScript!=null){
        				stashMoveState();
                		mapScript.start("main");
            		}else{
            			int size=scriptTiles.size();
    					ScriptTile point;
    					for(int i=size-1;i>=0;i--){
    						point=(ScriptTile)scriptTiles.elementAt(i);
    						if(point.x==tileX&&point.y==tileY){
    							if((mapScript=ImageLoader.loadScript(point.name, this))!=null){
    								stashMoveState();
    								mapScript.start("main");
    							}
            					break;
            				}
            			}
            		}
            		return;
	            }
                boolean stop=false;
    			// Runs only while the screen is updatable and the map name is in enemyLayout. It
    			// fires when stepCount reaches encounterThreshold above 6, or at 36 whatever the
    			// threshold. Example: threshold 10 rolled at step 6 fires at step 10 if that
    			// arrival is checked; a threshold of 50 still fires at 36.
    			if(updatable&&enemyLayout!=null){
                	for(int i=0;i<enemyLayout.length;i++){
                		if(mapView.name.equals(enemyLayout[i])){
                			// A stale flag records the current count and skips the check; the next
                			// arrival sees a changed count, checks, and marks stale again.
                			if(this.counterStale)
                				lastCounter = stepCount; 
                			this.counterStale=false; 
                			if(stepCount!=lastCounter){
                				this.counterStale=true;
                				if(stepCount % 6 == 0)encounterThreshold=GameUtil.randomInt(6,50);
                				if((shieldEnabled&&idleOk&&touchEnabled)
                				  &&((stepCount>=encounterThreshold&&stepCount>6)||(stepCount>=36)))
                				{
									// Battle settings are written to static BattleScene fields
									// before the event, so the battle reads them when it starts.
									BattleScene.stageFlags = 1;
									BattleScene.randomMode=true;
									BattleScene.canBoard=true;
									BattleScene.canEscape=true;
									BattleScene.stageNumber=0;
									stepCount = 0;
									midlet.handleEvent(1601, 0, 0);
                					stop=true;
                					break;
                				}
                			}
                		}
                	}
                }
                if (stop) {
					player.stopMoving();
					return;
				}
				// A plain step re-arms encounters and reads keys in the same frame, so walking
				// continues without a one-frame pause.
				idleOk=true;
				handleKeys();
			}
    		break;
        default:
        	break;
        }
    }
    /**
     * Only advances progress; nothing else moves while loading.
     */
    public final void updateLoading(){
		progress++;
    }

    //重新计算队伍中每个成员跟随前一个成员的路径
	public final void linkActors() {
		for (int i = 1; route != null && i < route.length; i++) {
			GameMap leader = routeActor(route[i - 1][0], route[i - 1][1]);
			if (i - 1 == 0) {
				player = leader;
			}
			GameMap follower = routeActor(route[i][0], route[i][1]);
			follower.clearPath();
			if (follower.getTileX() != leader.getTileX()) {
				if (follower.getTileX() < leader.getTileX()) {
					for (int x = follower.getTileX() + 1; x <= leader.getTileX(); x++) {
						follower.addPathPoint(x, follower.getTileY());
					}
				} else {
					for (int x = follower.getTileX() - 1; x >= leader.getTileX(); x--) {
						follower.addPathPoint(x, follower.getTileY());
					}
				}
			} else if (follower.getTileY() != leader.getTileY()) {
				if (follower.getTileY() < leader.getTileY()) {
					for (int y = follower.getTileY() + 1; y <= leader.getTileY(); y++) {
						follower.addPathPoint(follower.getTileX(), y);
					}
				} else {
					for (int y = follower.getTileY() - 1; y >= leader.getTileY(); y--) {
						follower.addPathPoint(follower.getTileX(), y);
					}
				}
			} else if (follower.getTileY() == leader.getTileY() && follower.getTileX() == leader.getTileX()) {
				// Same tile: the follower queues its own tile so nextPathPoint still yields a
				// target.
				follower.addPathPoint(follower.getTileX(), follower.getTileY());
			}
			follower.setSpeed(playerSpeedX, playerSpeedY);
			leader.setSpeed(playerSpeedX, playerSpeedY);
			int[] next = follower.nextPathPoint();
			if (next != null) {
				follower.setTargetTile(next[0], next[1]);
			}
			follower.following = true;
			leader.following = true;
		}
	}

	//按队伍类型取角色，0为坦克，1为人
	private static GameMap routeActor(int kind, int index) {
		switch (kind) {
		case 0:
			return tks[index];
		case 1:
			return npcs[index];
		default:
			return null;
		}
	}

	//地图分层绘制回调：绘制表情图标、特效与排序后的精灵
	public final void drawLayer(Graphics g, int kind, int depth, int count, TileMap map) {
		if (kind == -1 && depth == -1 && count == -1) {
			if (npcs != null) {
				int length = npcs.length;
				for (int i = 0; i < length; i++) {
					if (npcs[i].lookSprite != null) {
						npcs[i].drawLook(g, npcs[i].getX() - mapView.cameraX, npcs[i].getY() - mapView.cameraY);
					}
				}
			}
			if (tks != null) {
				int length = tks.length;
				for (int i = 0; i < length; i++) {
					if (tks[i].lookSprite != null) {
						tks[i].drawLook(g, tks[i].getX() - mapView.cameraX, tks[i].getY() - mapView.cameraY);
					}
				}
			}
			if (lookVisible) {
				boolean none = true;
				for (int i = npcList.size() - 1; i >= 0; i--) {
					NormalNpc npc = (NormalNpc) npcList.elementAt(i);
					if (npc.lookSprite != null) {
						npc.drawLook(g, npc.getX() - mapView.cameraX, npc.getY() - mapView.cameraY);
						none = false;
					}
				}
				if (none) {
					lookVisible = false;
				}
			}
			return;
		}
		if (kind == 1 && count > 0 || kind == 1 && count == -1 && depth <= 0
				|| kind == 100 && depth == 100 && count == 100) {
			for (int i = effectList.size() - 1; i >= 0; i--) {
				Sprite effect = (Sprite) effectList.elementAt(i);
				if (!isOutsideView(effect.getX(), effect.getY())) {
					effect.nextFrame();
					effect.draw(g, effect.getX() - mapView.cameraX, effect.getY() - mapView.cameraY);
				}
			}
			if (sprites != null) {
				// Ascending y, so sprites lower on screen are drawn later and overlap the ones
				// above them.
				GameUtil.sort(sprites, 0, sprites.length - 1, false, 0, this);
				int length = sprites.length;
				for (int i = 0; i < length; i++) {
					if (sprites[i] != null && sprites[i].visible
							&& (!(sprites[i] instanceof Tank) || map.name.equals(sprites[i].label))) {
						sprites[i].update();
						if (!isOutsideView(sprites[i].getX(), sprites[i].getY())) {
							Entity sprite = sprites[i];
							int dx = sprite.getX() - map.cameraX;
							int dy = sprite.getY() - map.cameraY;
							if (sprite.frames != null && sprite.visible) {
								sprite.frames.draw(g, dx, dy);
							}
						}
					}
				}
			}
		}
	}

	//地图对象创建回调：1为脚本npc，4为特效
	public final boolean onMapObject(int type, int param, int x, int y, String name, int extra) {
		if (apiHandler == null) {
			apiHandler = new ApiBridge();
		}
		switch (type) {
		case 1: {
			int tx = x / 16;
			int ty = y / 16;
			NormalNpc npc = new NormalNpc();
			npc.setId(1000, 0);
			npc.setTile(tx, ty);
			// + binds tighter than <<, so ty + 1 << 4 is (ty + 1) * 16. Example: ty 5 gives 96,
			// the bottom edge of tile 5.
			npc.setPosition((tx << 4) + 8, ty + 1 << 4);
			npc.scriptHost = ImageLoader.loadScript("" + name, npc);
			npc.say("main");
			break;
		}
		case 4: {
			System.out.println("1111111111111111111");
			int tx = x / 16;
			int ty = y / 16;
			Sprite effect = ImageLoader.getCachedSprite(name + ".sprite", name + ".png");
			effect.setPosition(tx << 4, ty << 4);
			effect.setFrame(param);
			effectList.addElement(effect);
			break;
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * Takes the removed member's row (kind 0 tank, 1 soldier) out of route, and moves the rows and
	 * the drivers' seats that pointed past it down by one.
	 */
	private static void dropRouteRow(int kind, int index) {
		int kept = 0;
		for (int i = 0; route != null && i < route.length; i++) {
			if (route[i][0] != kind || route[i][1] != index) {
				route[kept][0] = route[i][0];
				route[kept][1] = route[i][1] - (route[i][0] == kind && route[i][1] > index ? 1 : 0);
				kept++;
			}
		}
		int[][] rows = route;
		route = new int[kept][2];
		System.arraycopy(rows, 0, route, 0, kept);
		for (int i = 0; kind == 1 && tks != null && i < tks.length; i++) {
			if (tks[i] != null && tks[i].driverIndex > index) {
				tks[i].driverIndex--;
			}
		}
		for (int i = 0; kind == 0 && npcs != null && i < npcs.length; i++) {
			if (npcs[i].actionIndex > index) {
				npcs[i].actionIndex--;
			}
		}
	}

	//加入队伍
	final void addRouteEntry(int ktype,int kobe){
		if(route == null){ 
			route = new int[1][2]; 
			route[0][0] = ktype;
			route[0][1] = kobe;
		} else { 
		int[][] temp = route; 
		route = new int[route.length + 1][2]; 
		System.arraycopy(temp, 0, route, 0, temp.length);
		route[temp.length][0] = ktype;
		route[temp.length][1] = kobe; 
		} 
		Tank tk;
		NormalNpc npc;
		switch (ktype) {
		case 0:
			tk = tks[kobe];
			tk.inTeam = true;
			break;
		case 1:
			npc = npcs[kobe];
			npc.inTeam = true;
			break;
		}
		linkActors();
	}
	
	/**
	 * Script command dispatcher. Each branch reads its arguments with
	 * caller.readInt/readString/readBoolean in a fixed order, so changing the order of reads
	 * changes which value lands where. Results go back through returnInt/returnBoolean, and
	 * branches that call setWaiting(false) leave the script waiting until something releases it.
	 */
	public final void onResult(ApiCall caller, String args){
		System.out.println("mapDraw callApi:"+args);
		
		// The argument is a route position; only a visible, not defeated soldier there tries to
		// board.
		if (args.equals("upCar")) {
			int a = caller.readInt();
			if (npcs != null) {
				if (route[a][0] == 1 && npcs[route[a][1]] != null) {
					if (npcs[route[a][1]].visible && !npcs[route[a][1]].dead) {
						mountTank(route[a][1],
								a, true);
						
					}
				}
			}
		} else if (args.equals("downCar")) {
			int a = caller.readInt();
			int npcIndex = 0;
			if (tks != null) {
				if (route[a][0] == 0 && tks[route[a][1]] != null) {
					Tank tk = tks[route[a][1]];
					npcIndex = tk.driverIndex;
					if (npcIndex != -1 && npcs[npcIndex] != null 
							&& !npcs[npcIndex].dead) {
						dismountTank(route[a][1],
								npcIndex, a, true);
					}
				}
			}
		} else if (args.equals("downAllCar")) {
			dismountAll();
		} else if (args.equals("isUpCar")) {
			boolean rlt = false;
			int a = caller.readInt();
			int kd = -1;
			if (a >= 0) {
				kd = route[a][0];
				if (kd == 0) {
					rlt = true;
				}
			} else {
				for(int i = 0; route != null && i < route.length; i++){
					kd = route[i][0];
					if (kd == 0) {
						rlt = true;
					} else if(kd == 1) {
					    rlt = false;
					    break;
					}
				}
			}
			caller.returnBoolean(rlt);
		} else if (args.equals("getNpcPosition")) {
			// The id range picks the source: below 100 a map NPC, 120 and up a tank, 100..119 a
			// team soldier. A soldier inside a tank reports the tank's direction.
			int i = caller.readInt();
			if (i < 100) {
				NormalNpc npc = findNpc(i);
				caller.returnInt(npc.getDirectionIndex());
			} else if (i >= 120) {
				int actorIndex = Actor.tankIndex(i);
				caller.returnInt(tks[actorIndex].getDirectionIndex());
			} else {
				int actorIndex = Actor.soldierIndex(i);
				if (npcs[actorIndex].actionIndex != -1) {
					caller.returnInt(tks[npcs[actorIndex].actionIndex].getDirectionIndex());
				} else {
					caller.returnInt(npcs[actorIndex].getDirectionIndex());
				}
			}
		} else if (args.equals("linkTeamPos")) {
			linkTeamPos();
			linkActors();
		} else if (args.equals("getMapID")) {
			String currentMap = mapView.name;
			// Unknown map names give -1.
			int id = getMapId(currentMap);
			caller.returnInt(id);
		} else if (args.equals("w")) {
			// Second argument 0 scans the draw list for a matching map NPC of npcType 0; 1 and 2
			// only test whether the id exists in the soldier or tank table.
			int i = caller.readInt();
			int t = caller.readInt();
			boolean rlt = false;
			switch (t) {
			case 0:
					for (int j = 0; j < sprites.length; j++) {
						if (((NormalNpc) sprites[j]).kind == i && ((NormalNpc) sprites[j]).npcType == 0) {
							rlt = true;
							break;
						}
					}
				
				break;
			case 1:
					for (int j = 0; j < Actor.soldierIds.length; j++) {
						if (i == Actor.soldierIds[j]) {
							rlt = true;
							break;
						}
					}
				
				break;
			case 2:
					for (int j = 0; j < Actor.tankIds.length; j++) {
						if (i == Actor.tankIds[j]) {
							rlt = true;
							break;
						}
					}
				break;
			}
			caller.returnBoolean(rlt);
		} else if (args.equals("sayAt")) {
			// Turns on automatic scrolling, then reuses say with the same arguments.
			MessageBox.autoScroll = true;
			MessageBox.autoPlay = true;
			MessageBox.autoDelay=0;
			MessageBox.autoFrameCounter=0;
			onResult(caller, "say");
			return;
		} else if (args.equals("say")) {
			// Arguments: placement, look (-1 for none), text, speaker. Speakers below 100 are map
			// NPCs and others team soldiers; a soldier in a tank has its icon drawn on the tank,
			// whose id becomes MessageBox.messageCode. The script stays blocked until
			// BeginMidlet.scriptBegin is released after the message.
			int placement = caller.readInt();
			MessageBox.alignMode = placement;
			int l = caller.readInt();
			String message = caller.readString();
			int speaker = caller.readInt();
			MessageBox.messageCode = speaker;
			if (speaker < 100) {
				if (speaker > 0 && l > -1) {
					NormalNpc npc = findNpc(speaker);
					if (npc == null) {
						DebugLog
								.print("setNpcLook id wrong:"
										+ speaker);
						return;
					}
					lookVisible = true;
					npc.lookSprite = ImageLoader.getCachedSprite("/role/look.sprite",
							"/role/look.png");
					npc.setLookAction(l);
				}
				MessageBox.autoScroll = false;
				BeginMidlet.scriptBegin = caller;
				caller.setWaiting(false);
				BeginMidlet.getInstance().showMessage(message);
			} else {
				int i = 0;
				i = Actor.soldierIndex(speaker);
				if (i != -1 && l > -1) {
					lookVisible = true;
					if (npcs[i].actionIndex == -1) {
						npcs[i].lookSprite = ImageLoader
								.getCachedSprite("/role/look.sprite",
										"/role/look.png");
						npcs[i].setLookAction(l);
					} else {
						lookVisible = true;
						MessageBox.messageCode = tks[npcs[i].actionIndex].getExp();
						tks[npcs[i].actionIndex].lookSprite = ImageLoader
								.getCachedSprite("/role/look.sprite",
										"/role/look.png");
						tks[npcs[i].actionIndex].setLookAction(l);
					}
				}
				BeginMidlet.scriptBegin = caller;
				caller.setWaiting(false);
				BeginMidlet.getInstance().showMessage(message);
			}
		} else if (args.equals("delNpc")) {
			int i = caller.readInt();
			int t = caller.readInt();
			switch (t) {
			case 0:
					// Type 0 removes map NPCs by kind; types 1 and 2 remove a team soldier or tank
					// whose getExp equals the argument.
					removeNpcById(i);
					rebuildSprites();
				break;
			case 1:
					for (int j = 0; j < npcs.length; j++) {
						if (i == npcs[j].getExp()) {
							int index = j;
							// The last soldier removed empties npcs entirely; otherwise npcs
							// shrinks by one, and player follows npcs[0] when the leader row is a
							// soldier. Either way route loses the soldier's row.
							dropRouteRow(1, index);
							if (npcs.length <= 1) {
								npcs = null;
							} else {
								Soldier[] soldier = npcs;
								npcs = new Soldier[soldier.length - 1];
			
								if (index == 0) {
									System.arraycopy(soldier, index + 1, npcs, 0, soldier.length - 1);
									if (route[0][0] == 1) {
										player = npcs[0];
									}
								} else if (index == soldier.length - 1) {
									System.arraycopy(soldier, 0, npcs, 0, soldier.length - 1);
								} else {
									System.arraycopy(soldier, 0, npcs, 0, index);
									System.arraycopy(soldier, index + 1, npcs, index, soldier.length - index - 1);
									if (route[0][0] == 1) {
										player = npcs[0];
									}
								}
							}
							if(npcCount > 0) npcCount--;
							rebuildSprites();
							break;
						}
					}
				break;
			case 2:
					for (int j = 0; j < tks.length; j++) {
						if (i == tks[j].getExp()) {
							int index = j;
							Tank[] tank = tks;
							// The tank's frames and resources are freed before the array is
							// compacted around the removed slot.
							tks[index].frames.release();
							tks[index].releaseEquipment();
							tks[index] = null;
							if(tkCount > 0) tkCount--;
							dropRouteRow(0, index);
			
							if (tank.length == 1) {
								tks = null;
							} else {
								tks = new Tank[tank.length - 1]; 

								if (index == 0) {
									System.arraycopy(tank, index + 1, tks,
											0, tank.length - 1);
								} else if (index == tank.length - 1) {
									System.arraycopy(tank, 0, tks, 0,
											tank.length - 1);
								} else {
									System.arraycopy(tank, 0, tks, 0, index);
									System.arraycopy(tank, index + 1, tks,
											index, tank.length - index - 1);
								}
							}
							rebuildSprites();
							break;
						}
					}
					break;
			}
		} else if (args.equals("hideNpc")) {
			// A first argument of true hides (hide is 0, visible false) and false shows.
			int hide = caller.readBoolean() ? 0 : 1;
			int i = caller.readInt();
			int t = caller.readInt();
			switch (t) {
				case 0:
						int size = npcList.size();
						for (int j = 0; j < size; j++) {
							NormalNpc npc = (NormalNpc) npcList.elementAt(j);
								if (npc.kind == i && npc.npcType == 0) {
									npc.visible = hide == 0 ? false : true;
									break;
								}
						}
					break;
				case 1://找到队伍中的人，注意车上的人的设置
						int kd, ko;
						kd = ko = 0;
						Tank tk = null;
						for (int j = 0; route != null && j < route.length; j++) {
							kd = route[j][0];
							ko = route[j][1];
							switch (kd) {
							case 0://找到队伍中坦克
								tk = tks[ko];
								// A crewed tank is hidden only when its crew's getExp matches; an
								// uncrewed tank in the team is always affected.
								if (tk.driverIndex != -1) {
									if (npcs[tk.driverIndex].getExp() == i) {
										tks[ko].visible = hide == 0 ? false : true;
									}
								} else {
									tks[ko].visible = hide == 0 ? false : true;
								}
								break;
							case 1:
								if (npcs[ko].getExp() == i) {
									npcs[ko].visible = hide == 0 ? false : true;
								}
								break;
							}
						}
					break;
				case 2:
						for (int j = 0; tks != null && j < tks.length; j++) {
							if (tks[j].getExp() == i) {
								tks[j].visible = hide == 0 ? false : true;
								break;
							}
						}
					break;
			}
		} else if (args.equals("getGoodsNum")) {
			int id = caller.readInt();
			int t = caller.readInt();
			int count = 0;
			// Kinds 0 and 1 count plain items, 2 and 3 count supports.
			switch (t) {
				case 0:
				case 1:
						count = GameMap.getEffectCount(id);
					break;
				case 2:
				case 3:
						count = GameMap.getBuffCount(id);
					break;
			}
			caller.returnInt(count);
		} else if (args.equals("addGoods")) {
			// A blocking call keeps the script waiting until the reward message is dismissed.
			boolean blocking = caller.readBoolean();
			if (blocking) {
				BeginMidlet.scriptBegin = caller;
				caller.setWaiting(false);
			}
			int count = caller.readInt();
			int id = caller.readInt();
			int kind = caller.readInt();
			showReward(kind, id, count, (short) 0, blocking);
		} else if (args.equals("delGoods")) {
			int i = caller.readInt();
			int t = caller.readInt();
			int appoint = caller.readInt();
			// Finds the last slot with the id whose count is at least the requested amount, then
			// calls remove that many times; nothing is removed when no slot qualifies.
			int itemIndex = -1;
			switch (appoint) {
				case 0:
				case 1:
						for (int j = 0; j < GameMap.effects.length; j++) {
							if (GameMap.effects[j] != null
									&& GameMap.effects[j].index == t
									&& GameMap.effectCounts[j] >= i) {
								itemIndex = j;
							}
						}
						if (itemIndex != -1)
							for (int j = 0; j < i; j++) {
								GameMap.removeEffect(itemIndex);
							}
					break;
				case 2:
				case 3:
						for (int j = 0; j < GameMap.buffs.length; j++) {
							if (GameMap.buffs[j] != null
									&& GameMap.buffs[j].index == t
									&& GameMap.buffCounts[j] >= i) {
								itemIndex = j;
							}
						}
						if (itemIndex != -1) {
							for (int j = 0; j < i; j++) {
								GameMap.removeBuff(itemIndex);
							}
						}
					break;
			}
		} else if (args.equals("clearGoods")) {
			// The inventory restarts as four empty 45-slot arrays with both totals at zero.
			GameMap.effectTotal = GameMap.buffTotal = 0;
			GameMap.effects = null;
			GameMap.effectCounts = null;
			GameMap.buffs = null;
			GameMap.buffCounts = null;
			GameMap.effects = new Item[45];
			GameMap.effectCounts = new int[45];
			GameMap.buffs = new Item[45];
			GameMap.buffCounts = new int[45];
			
		} else if(args.equals("showMapName")){
			// The banner lasts this many paints.
			mapNameTimer=caller.readInt();
			mapNameText=caller.readString();
		} else if (args.equals("appendTkActor")) {
			int y = caller.readInt();
			int x = caller.readInt();
			int id = caller.readInt();
			// The count rises first, so the new tank's id is tkCount - 1 and its slot is the end
			// of the grown array.
			tkCount++;
			int index = indexOf(id,
					Actor.tankIds);
			if (tks != null) {
				Tank tk = new Tank(1);
				tk.setId(tkCount - 1, 2);
				tk.setExp(Actor.tankIds[index]);
				tk.loadAttributes();
				tk.frames = ImageLoader.getCachedSprite(
						Actor.tankSprites[index],
						Actor.tankPngs[index]);

				tk.label = mapView.name;
				tk.setPosition((x << 4) + 8, y + 1 << 4);
				tk.typeIndex = index;
				tk.setTargetTile(x, y);
				Tank[] tank = tks;
				tks = new Tank[tank.length + 1];
				System.arraycopy(tank, 0, tks, 0, tank.length);
				tks[tank.length] = null;
				tks[tank.length] = tk;

				rebuildSprites();
			} else {
				tks = new Tank[tkCount];
				tks[0] = new Tank(1);
				tks[0].setId(0, 2);
				tks[0].setExp(Actor.tankIds[index]);
				tks[0].loadAttributes();
				tks[0].frames = ImageLoader.getCachedSprite(
						Actor.tankSprites[index],
						Actor.tankPngs[index]);

				tks[0].label = mapView.name;
				tks[0].setPosition((x << 4) + 8, y + 1 << 4);
				tks[0].setTile(x, y);
				tks[0].setTargetTile(x, y);
				tks[0].typeIndex = index;
				rebuildSprites();
			}
		} else if (args.equals("moveDrTKTo")) {
			onResult(caller, "moveTKTo");
		} else if (args.equals("moveTKTo")) {
			int y = caller.readInt();
			int x = caller.readInt();
			String label = caller.readString();
				// Parks every tank not following in a row on tile row y, one column per array
				// slot. Example: x 4 puts tanks 0, 1, 2 on columns 4, 5, 6.
				for (int i = 0; i < tks.length; i++) {
					if (!tks[i].following) {
						tks[i].label = label;
						tks[i].setTile(x + i, y);
						tks[i].setPosition((x << 4) + 8 + (i << 4), y + 1 << 4);
						tks[i].setTargetTile(x + i, y);
					} 
			}
		} else if (args.equals("appendActor")) {
			int type = caller.readInt();
			// The first soldier creates npcs, becomes route[0] and the player; later soldiers
			// start on the previous soldier's tile and are linked into the team.
			npcCount++;
			int index = indexOf(type, Actor.soldierIds);
			if (npcs != null) {
				Soldier npc = new Soldier(Actor.soldierIds[index]);
				npc.setId(npcCount - 1, 1);
				npc.setExp(Actor.soldierIds[index]);
				npc.loadAttributes();
				npc.frames = ImageLoader.getCachedSprite(
						Actor.soldierSprites[index],
						Actor.soldierPngs[index]);
		
				npc.label = mapView.name;
				Soldier[] npns = npcs;
				npcs = new Soldier[npns.length + 1];
				System.arraycopy(npns, 0, npcs, 0, npns.length);
				npcs[npns.length] = null;
				npcs[npns.length] = npc;
				instance.addRouteEntry(1, npc.kind);

				npcs[npcCount - 1].following = true;
				npcs[npcCount - 1].setPosition(npcs[npcCount - 1 - 1].getX(),
						npcs[npcCount - 1 - 1].getY());
			
				npcs[npcCount - 1].setTile(npcs[npcCount - 1 - 1].getTileX(),
						npcs[npcCount - 1 - 1].getTileY());
				npcs[npcCount - 1].typeIndex = index;
				rebuildSprites();
				linkActors();
			} else {
				npcs = new Soldier[npcCount];
				
				npcs[0] = new Soldier(Actor.soldierIds[index]);
				npcs[0].setId(0, 1);
				npcs[0].setExp(Actor.soldierIds[index]);
				npcs[0].loadAttributes();
				npcs[0].frames = ImageLoader.getCachedSprite(
						Actor.soldierSprites[index],
						Actor.soldierPngs[index]);
		
				npcs[0].following = true;
				npcs[0].label = mapView.name;
				npcs[0].typeIndex = index;
				if(BeginMidlet.leaderName != null)
					npcs[0].title = BeginMidlet.leaderName.toString();
				Level.instance.addRouteEntry(1, 0);
				
				player = npcs[0];
				rebuildSprites();
			}
		} else if (args.equals("setFocusToSite")) {
			viewMode = 3;
			// Converts a target tile into a camera-origin tile that centres it, clamps it inside
			// the map, and queues it in moveHistory. Example: camera (0,0) on a 240x320 screen
			// centres tile (7,10), so target (20,12) queues origin (13,2).
			int xt = (mapView.cameraX + (GameView.screenWidth >> 1))
					/ 16;
			int yt = (mapView.cameraY + (GameView.screenHeight >> 1))
					/ 16;
			boolean blocking = caller.readBoolean();
			int y = caller.readInt();
			int x = caller.readInt();
			// A blocking request sets ApiCall.lockCamera, which update's mode 3 releases once the
			// queue is empty.
			if (blocking)
				ApiCall.lockCamera = true;
			int xd = x - xt;
			int yd = y - yt;
			int a = mapView.cameraX / 16 + xd;
			int b = mapView.cameraY / 16 + yd;
			if (a < 0) {
				a = 0;
			} else if ((a + (mapView.getViewWidth() / 16)) > mapView
					.getTileWidth()) {
				a = mapView.getTileWidth()
						- (mapView.getViewWidth() / 16);
			}
	
			if (b < 0) {
				b = 0;
			} else if ((b + (mapView.getViewHeight() / 16)) > mapView
					.getTileHeight()) {
				b = mapView.getTileHeight()
						- (mapView.getViewHeight() / 16);
			}
			moveHistory[historyTail % moveHistory.length][0] = a;
			moveHistory[historyTail % moveHistory.length][1] = b;
			historyTail++;
		} else if (args.equals("setWindowPosition")) {
			int py = caller.readInt();
			int px = caller.readInt();
			// Arguments arrive y first; the camera jumps at once, with no scroll.
			if(mapView != null)
				mapView.setCamera(px, py);
		} else if (args.equals("addBox")) {
			// A closed box touched later runs the script named by label; its state follows
			// ActorRegistry, so boxes opened earlier load as open.
			boxImage = loadImage("/role/box.png");
			int y = caller.readInt();
			int x = caller.readInt();
			String label = caller.readString();
			int tier = caller.readInt();
			Unit boxNpc = new Unit(tier);
			boxNpc.setTile(x, y);
			boxNpc.setPosition((x << 4) + 8, y + 1 << 4);
			boxNpc.frames = ImageLoader.loadSprite("/role/box.sprite",
					boxImage);
			boxNpc.scriptName = "" + label;
			if (ActorRegistry.isOpened(tier)) {
				boxNpc.setState(1);
			} else {
				boxNpc.setState(0);
			}
			boxList.addElement(boxNpc);
			rebuildSprites();
		} else if (args.equals("openBox")) {
			int appoint = caller.readInt();
			// The registry is updated even when no box sprite with that tier is on this map.
			ActorRegistry.open(appoint);
			for (int i = boxList.size() - 1; i >= 0; i--) {
				Unit box = (Unit) boxList.elementAt(i);
				if (box.tier == appoint) {
					box.setState(1);
					return;
				}
			}
			DebugLog.print("openBox :" + appoint + "没有找到");
		} else if (args.equals("closeBox")) {
			int appoint = caller.readInt();
			ActorRegistry.close(appoint);
			for (int i = boxList.size() - 1; i >= 0; i--) {
				Unit box = (Unit) boxList.elementAt(i);
				if (box.tier == appoint) {
					box.setState(0);
					return;
				}
			}
			DebugLog.print("openBox :" + appoint + "没有找到");
		} else if (args.equals("setMapView")) {
			int y = caller.readInt();
			int x = caller.readInt();
			// Centres the camera on the tile centre, clamping only the bottom edge; viewMode 0
			// stops update from pulling the camera back.
			int xx = x * 16 + 8 - GameView.screenWidth / 2;
			int yy = y * 16 + 8 - GameView.screenHeight / 2;
			yy = Math.min(yy, (mapView.getTileHeight() << 4)
					- GameView.screenHeight);
			mapView.setCamera(xx, yy);
			viewMode = 0;
		} else if (args.equals("addNpc")) {
			int y = caller.readInt();
			int x = caller.readInt();
			String label = caller.readString();
			int id = caller.readInt();
			// The caller stays blocked while the new NPC's own script runs; the NPC keeps it in
			// callback.
			caller.setWaiting(false); // this will be asynchronous
			NormalNpc npc = new NormalNpc();
			npc.setId(id, 0);
			npc.setTile(x, y);
			npc.setPosition((x << 4) + 8, y + 1 << 4);
			npc.activeCall = caller;
			npc.scriptHost = ImageLoader.loadScript("" + label,
					npc);
			npc.say("main");
		} else if (args.equals("getBoxId")) {
			caller.returnInt(boxId);
		} else if (args.equals("setViewToNpc")) {
			boolean blocking = caller.readBoolean();
			boolean temporary = false;
			NormalNpc npc = null;
			int id = caller.readInt();
			// An id of -1 centres on a bare tile through a throwaway NPC, and releaseTarget drops it
			// once reached.
			if (id == -1) {
				temporary = true;
				int y = caller.readInt();
				int x = caller.readInt();
				npc = new NormalNpc();
				npc.setTile(x, y);
				npc.setPosition((x << 4) + 8, y + 1 << 4);
			} else {
				npc = findNpc(id);
				if (npc == null) {
					DebugLog.print("setViewToNpc id 错误：" + id);
					return;
				}
			}
			viewTarget = npc;
			releaseTarget = temporary;
			viewMode = 2;
			if (!blocking) {
				pendingCallback = null;
				return;
			}
			// Blocking: the caller waits in pendingCallback until update sees the camera arrive.
			pendingCallback = caller;
			caller.setWaiting(false);
		} else if (args.equals("setViewToActor")) {
			int i = caller.readInt();
			viewMode = 1;
			viewActorIndex = i;
		} else if (args.equals("setViewToPlayer")) {
			boolean blocking = caller.readBoolean();
			viewMode = 1;
			viewActorIndex = 0;
			if (!blocking) {
				pendingCallback = null;
				return;
			}
			pendingCallback = caller;
			caller.setWaiting(false);
		} else if (args.equals("setActorAction")) {
			int i = caller.readInt();
			// The argument is a route position; the member's own onResult reads the rest of the
			// arguments.
			if (i < 0 || i >= route.length) {
				DebugLog.print("setActorAction index1 :" + i);
				DebugLog.print("setActorAction wrong:" + i);
				return;
			}
			int index = route[i][1];
			if (route[i][0] != 0) {
				if (route[i][0] == 1) {
					npcs[index].onResult(caller, "setAction");
				}
			} else {
				tks[index].onResult(caller, "setAction");
			}
		} else if (args.equals("setNpcAction")) {
			int index = caller.readInt();
			NormalNpc npc = findNpc(index);
			if (npc == null) {
				DebugLog.print("setNpc id :" + index);
				DebugLog.print("setNpcAction wrong:" + index);
				return;
			}
			npc.onResult(caller, "setAction");
		} else if (args.equals("setControl")) {
			boolean controlled = caller.readBoolean();
			// Enabling restores key walking and leader tracking. Disabling only stops key
			// handling; moveState keeps its value.
			if (controlled) {
				controlEnabled = true;
				moveState = 1;
				viewMode = 1;
				viewActorIndex = 0;
				return;
			}
			controlEnabled = false;
		} else if (args.equals("loadMap")) {
			mapName = caller.readString();
			// Packed builds drop a leading "/map". Team members are relabelled with the new map
			// name, so tanks draw and can be boarded there. drawable stays false until
			// setMapShow.
			if (Source.packed && mapName.startsWith("/map"))
				mapName = mapName.substring(4, mapName.length());
			clearMapObjects();
			initMap("" + mapName);
			if (route != null) {
				int l = route.length;
				int kd, kobe;
				kd = kobe = 0;
				for (int i = 0; i < l; i++) {
					kd = route[i][0];
					kobe = route[i][1];
					switch (kd) {
					case 0:
						tks[kobe].label = mapView.name;
						break;
					case 1:
						npcs[kobe].label = mapView.name;
						break;
					}
				}
			}
			drawable=false;
		} else if(args.equals("setMapShow")){
			drawable=true;
			updatable=true;
		} else if (args.equals("setNpcTo")) {
			int y = caller.readInt();
			int x = caller.readInt();
			int id = caller.readInt();
			NormalNpc npc;
			npc = findNpc(id);	

			npc.setTile(x, y);
            npc.setTargetTile(x, y);
			npc.setPosition((x << 4) + 8, y + 1 << 4);		
		} else if(args.equals("setActorTo")) {
			
			int y = caller.readInt();
			int x = caller.readInt();
			int kobe = caller.readInt();
			// The argument is a route position; positions past the end are ignored.
			if (kobe >= route.length)
				return;
			switch (route[kobe][0]) {
			case 0:
				tks[route[kobe][1]].placeAtTile(x, y);
				break;
			case 1:
				npcs[route[kobe][1]].placeAtTile(x, y);
				break;
			}
		} else if(args.equals("setPlayerTo")){
			int y = caller.readInt();
			int x = caller.readInt();
			if (player != null) {
				player.setTile(x, y);
                player.setTargetTile(x, y);
				player.setPosition((x << 4) + 8, y + 1 << 4);
			}
		} else if (args.equals("setPlayerAction")) {
			int i = caller.readInt();
			player.setAction(i);
		} else if(args.equals("setActorRoute")) {
			int i = caller.readInt();
			boolean b = caller.readBoolean();
			String  s = caller.readString();
			if (i < 0 || i >= route.length) {
				DebugLog.print("setActorAction index1 :" + i);
				DebugLog.print("setActorAction wrong:" + i);
				return;
			}
			int index = i;
			if (route[index][0] != 0) {
				if (route[index][0] == 1) {
					// The leader walks scripted routes at half speed, matching applyTeamRoute.
					if(i == 0) {
						player.setSpeed(playerSpeedX/2,playerSpeedY/2);
					}
					npcs[route[index][1]].setRoute(b, s, caller);
					
				}
			} else {
				tks[route[index][1]].setRoute(b, s, caller);
			}
		} else if(args.equals("setTKRoute")){
			int dbid = caller.readInt();
			boolean pause = caller.readBoolean();
			String path = caller.readString();
			tks[Actor.tankIndex(dbid)].setRoute(pause, path, caller);
		} else if (args.equals("setPlayerRoute")) {
			player.onResult(caller, "setRoute");
		} else if (args.equals("setTeamRoute")) {
			boolean pause = caller.readBoolean();
			String s = caller.readString();
			// -1 is passed as startFrom, which applyTeamRoute does not read.
			applyTeamRoute(pause, s, -1, caller);
		} else if(args.equals("setNpcLook")){
			int look=caller.readInt();
			NormalNpc npc;
			int i=caller.readInt();
			npc = findNpc(i);
			if(npc == null){
				DebugLog.print("setNpcLook id wrong:"+i);
				return;
			}
			lookVisible=true;
			npc.lookSprite=ImageLoader.getCachedSprite("/role/look.sprite",
					"/role/look.png");
			npc.setLookAction(look);
		}else if(args.equals("closeNpcLook")){	
			NormalNpc npc;
			int i=caller.readInt();
			npc = findNpc(i);
			if(npc == null){
				DebugLog.print("closeNpcLook id wrong:"+i);
				return;
			}
			npc.lookSprite=null;
		}else if(args.equals("setActorLook")){	
			int look=caller.readInt();
			int key=caller.readInt();
			int index=route[key][1];
			if (index >= 0 && index < (route[key][0] == 0 ? tks.length : npcs.length)) {
				if (route[key][0] == 0) {
					tks[index].lookSprite=ImageLoader.getCachedSprite("/role/look.sprite",
							"/role/look.png");
					tks[index].setLookAction(look);
				}else if(route[key][0]== 1) {
					npcs[index].lookSprite=ImageLoader.getCachedSprite("/role/look.sprite",
							"/role/look.png");
					npcs[index].setLookAction(look);
				}
			}
		}else if(args.equals("closeActorLook")){	
			int key=caller.readInt();
			int index=route[key][1];
			if (index >= 0 && index < (route[key][0] == 0 ? tks.length : npcs.length)) {
				if (route[key][0] == 0) {
					tks[index].lookSprite=null;
				}else if(route[key][0]== 1) {
					npcs[index].lookSprite=null;
				}
			}
		}else if(args.equals("addScriptTile")){
			int y=caller.readInt();
			int x=caller.readInt();
			String name=caller.readString();
			ScriptTile sp=new ScriptTile(this,""+name,x,y);
			scriptTiles.addElement(sp);
		}else if(args.equals("delectScriptTile")){
			String name=caller.readString();
			removeScriptTile(""+name);
		}else if (args.equals("setActorDispose")) {
			// Twelve ints arrive in this order. The first member walks by its offset; the second
			// and third walk to offsets from the first one's destination. The third gets collision
			// true only when no second member was given.
			int secondTime = caller.readInt();
			int thirdTime = caller.readInt();
			int firstTime = caller.readInt();
			int secondDy = caller.readInt();
			int secondDx = caller.readInt();
			int thirdDy = caller.readInt();
			int thirdDx = caller.readInt();
			int firstDy = caller.readInt();
			int firstDx = caller.readInt();
			int secondIndex = caller.readInt();
			int thirdIndex = caller.readInt();
			int firstIndex = caller.readInt();
			int key = route[firstIndex][1];
			int x = 0;
			int y = 0;
			if (route[firstIndex][0] == 0) {
				x = tks[key].getTileX() + firstDx;
				y = tks[key].getTileY() + firstDy;
				tks[key].walkTo(x, y, false, firstTime, caller);
			} else if(route[firstIndex][0] == 1) {
				x = npcs[key].getTileX() + firstDx;
				y = npcs[key].getTileY() + firstDy;
				npcs[key].walkTo(x, y, false, firstTime, caller);
			}
			boolean dcollide = true;
			if (secondIndex >= 0 && secondIndex < route.length) {
				int sx = x + secondDx;
				int sy = y + secondDy;
				int kobe = route[secondIndex][1];
				if (route[secondIndex][0] == 0) {
					tks[kobe].walkTo(sx, sy, true, secondTime, caller);
				} else if (route[secondIndex][0] == 1) {
					npcs[kobe].walkTo(sx, sy, true, secondTime, caller);
				}
				dcollide = false;
			} 
			if (thirdIndex >= 0 && thirdIndex < route.length) {
				int tx = x + thirdDx;
				int ty = y + thirdDy;
				int kobe = route[thirdIndex][1];
				if (route[thirdIndex][0] == 0) {
					tks[kobe].walkTo(tx, ty, dcollide, thirdTime, caller);
				} else if (route[thirdIndex][0] == 1) {
					npcs[kobe].walkTo(tx, ty, dcollide, thirdTime, caller);
				}
			} 
		}else if (args.equals("setNpcSpeed")) {
			int i = caller.readInt();
			NormalNpc npc;
			npc = findNpc(i);
			if (npc == null) {
				DebugLog.print("setNpcSpeed id wrong:" + i);
				return;
			}
			npc.onResult(caller, "setSpeed");
		} else if (args.equals("setPlayerSpeed")) {
			// Arguments arrive y first. Every follower and the player get the new speed, and
			// linkActors later reapplies it.
			int dy = caller.readInt();
			playerSpeedX = caller.readInt();
			playerSpeedY = dy;
			int kd;
			for (int i = 1; route != null && i < route.length; i++) {
				kd = route[i][0];
				switch (kd) {
				case 0:
					tks[route[i][1]].setSpeed(playerSpeedX, playerSpeedY);
					break;
				case 1:
					npcs[route[i][1]].setSpeed(playerSpeedX, playerSpeedY);
					break;
				}
			}
			player.setSpeed(playerSpeedX, playerSpeedY);
	
		} else if (args.equals("setCameraSpeed")) {
			int dy = caller.readInt();
			cameraSpeedX = caller.readInt();
			cameraSpeedY = dy;
		} else if (args.equals("onTeam")) {
			linkActors();		
		} else if (args.equals("stopOnTeam")) {
			boolean pause = caller.readBoolean();
			teamStopped = pause;
		} else if (args.equals("clearMemory")) {
			BeginMidlet.startScript(caller);
			clearMap();
			GameView.loading = true;
		} else if (args.equals("isHasSpace")) {
			int width = caller.readInt();
			boolean rlt = GameMap.canAddEffect(width);
			caller.returnBoolean(rlt);
		} else if (args.equals("enterShop")) {
			int type = caller.readInt();
			int shopId = caller.readInt();
			int template=caller.readInt();
			BeginMidlet.appFunc.loadItemList(template,shopId, type);
		} else if (args.equals("saleGoods")) {
			BeginMidlet.appFunc.loadItemList(-100, 0, 0);
		} else if (args.equals("isEquipment")) {
			// host true searches tanks, false soldiers, matching by id; names are compared
			// trimmed.
			boolean host = caller.readBoolean();
			String name = caller.readString();
			int id = caller.readInt();
			String newS = name.trim();
			Tank tk;
			Soldier npc;
			Equipment[] eq = null;
			if (host) {
				if (tks != null) {
					for (int j = 0; j < tks.length; j++) {
						if (tks[j].getExp() == id) {
							tk = tks[j];
							eq = tk.equipment;
							for (int i = 0; i < eq.length; i++) {
								if (eq[i] != null) {
									if (eq[i].itemName.trim()
											.equals(newS)) {
										caller.returnBoolean(true);
										return;
									}
								}
							}
						}												
					}
				} 
			} else {
				if (npcs != null) {
					for (int j = 0; j < npcs.length; j++) {
						if (npcs[j].getExp() == id) {
							npc = npcs[j];
							eq = npc.equips;
							for (int i = 0; i < eq.length; i++) {
								if (eq[i] != null) {
									if (eq[i].itemName.trim()
											.equals(newS)) {
										caller.returnBoolean(true);
										return;
									}
								}
							}
						}
					}
				}
			}
			caller.returnBoolean(false);
		} else if (args.equals("getEquipmentLv")) {
			boolean host = caller.readBoolean();
			String name = caller.readString();
			int id = caller.readInt();
			String newS = name.trim();
			Tank tk;
			Soldier npc;
			Equipment[] eq = null;
			if (host) {
				if (tks != null) {
					for (int j = 0; j < tks.length; j++) {
						if (tks[j].getExp() == id) {
							tk = tks[j];
							eq = tk.equipment;
							for (int i = 0; i < eq.length; i++) {
								if (eq[i] != null) {
									if (eq[i].itemName.trim()
											.equals(newS)) {
										caller.returnInt(eq[i].level);
										return;
									}
								}
							}
						}												
					}
				} 
			} else {
				if (npcs != null) {
					for (int j = 0; j < npcs.length; j++) {
						if (npcs[j].getExp() == id) {
							npc = npcs[j];
							eq = npc.equips;
							for (int i = 0; i < eq.length; i++) {
								if (eq[i] != null) {
									if (eq[i].itemName.trim()
											.equals(newS)) {
										caller.returnInt(eq[i].level);
										return;
									}
								}
							}
						}
					}
				}
			}
			// Not found answers with a boolean false, not an int.
			caller.returnBoolean(false);
		} else if (args.equals("isHaveEquip")) {
			boolean host = caller.readBoolean();
			int part = caller.readInt();
			Tank tk;
			Soldier npc;
			Equipment[] eq = null;
			if (host) {
				if (tks != null) {
					for (int j = 0; j < tks.length; j++) {
						tk = tks[j];
						eq = tk.equipment;
						// Tank parts 5..8 map to slots 0..3 and soldier parts 1, 3, 4 to slots
						// 0..2; any team array member with that slot filled answers true.
						switch (part) {
						case 5:
							if(eq[0] != null) {
								caller.returnBoolean(true);
								return;
							}
							break;
						case 6:
							if(eq[1] != null) {
								caller.returnBoolean(true);
								return;
							}
							break;
						case 7:
							if(eq[2] != null) {
								caller.returnBoolean(true);
								return;
							}
							break;
						case 8:
							if(eq[3] != null) {
								caller.returnBoolean(true);
								return;
							}
							break;
						}									
					}
				} 
			} else {
				if (npcs != null) {
					for (int j = 0; j < npcs.length; j++) {
						npc = npcs[j];
						eq = npc.equips;
						switch (part) {
						case 1:
							if(eq[0] != null) {
								caller.returnBoolean(true);
								return;
							}
							break;
						case 3:
							if(eq[1] != null) {
								caller.returnBoolean(true);
								return;
							}
							break;
						case 4:
							if(eq[2] != null) {
								caller.returnBoolean(true);
								return;
							}
							break;
						}	
					}
				}
			}
			caller.returnBoolean(false);
		} else if (args.equals("hideAllActor")) {
			boolean hide = caller.readBoolean();
			if (!hide) {
				for (int i = 0; i < route.length; i++) {
					switch (route[i][0]) {
					case 0:
						tks[route[i][1]].visible = true;
						break;
					case 1:
						npcs[route[i][1]].visible = true;
						break;
					}
				}
			} else {
				for (int i = 0; i < route.length; i++) {
					switch (route[i][0]) {
					case 0:
						tks[route[i][1]].visible = false;
						break;
					case 1:
						npcs[route[i][1]].visible = false;
						break;
					}
				}
			}

		} else if (args.equals("cutTow")) {
			cutTow();
		} else if (args.equals("upDateShield")) {
		} else if(args.equals("alterShield")){
			shieldEnabled = caller.readBoolean();
		} else if(args.equals("getMoveTKCost")) {
			int ct = 0;
			for(int i = 0; tks != null && i < tks.length; i++) {
					if(!tks[i].following)
						ct++;			
			}
			// 200 per tank left outside the team. Example: three parked tanks give 600.
			caller.returnInt(ct * 200);
		} else if(args.equals("touchEnemy")) {
			touchEnabled = caller.readBoolean();
		} else if(args.equals("isHaveGoods")){
			// True if any item, support, or child equipment on a team member exists.
			if(GameMap.effects!= null) {
				for(int i = 0; i < GameMap.effects.length; i++) {
					if(GameMap.effects[i] != null) {
						caller.returnBoolean(true);
						return;
					}
				}
				if(GameMap.buffs != null) {
					for(int i = 0; i < GameMap.buffs.length; i++) {
						if(GameMap.buffs[i] != null) {
							caller.returnBoolean(true);
							return;
						}
					}
				}
				GameMap[] team;
				Equipment[] child;
				for(int i = 0; i < route.length; i++) {
					team = route[i][0] == 0 ? (GameMap[]) tks : (GameMap[]) npcs;
					child = team[route[i][1]].getChildren();
					if(child != null) {
						for(int j = 0; child != null && j < child.length; j++) {
							if(child[j] != null) {
								caller.returnBoolean(true);
								return;
							}
						}
					}
				}
				caller.returnBoolean(false);
			}
		} else if(args.equals("isMaxLv")) {
			// hasUpgradable is true when some equipped piece is not at level 9.
			caller.returnBoolean(hasUpgradable());
		} else if(args.equals("updateLv")){
			short s = (short)caller.readInt();
			updateLevel(s);
		}
    }
    
	/**
	 * Returns -1 when the id is absent, which callers use as an array index without checking.
	 */
	private static int indexOf(int dbId, int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			if (dbId == ids[i]) {
				return i;
			}
		}
		System.out.println("没有找到该dbid=" + dbId);
		return -1;
	}

    /**
     * Only key 0 compares; with order false a smaller y sorts first, which drawLayer relies on.
     */
    public final int compare  (
    		Object lhs, Object rhs, int key, boolean order ){
    	if (key == 0) {
			Entity left = (Entity) lhs;
			Entity right = (Entity) rhs;
			if (left.getY() < right.getY()) {
				return order ? 1 : -1;
			}
			if (left.getY() > right.getY()) {
				return order ? -1 : 1;
			}
		}
    	return 0;
    }

    /**
     * Clears the sprite and image caches, the map's NPCs, boxes, effects and script tiles, and
     * drops the draw list. The map and touch scripts are only forgotten here, not stopped. The
     * team arrays are kept.
     */
    private static void clearMapObjects()	{
        if( ImageLoader.spriteCache!=null){
        	ImageLoader.spriteCache.clear();
        }
        
        imageCache.removeAllElements();
        
        NormalNpc npc;
		for (int i = 0; npcList != null && i < npcList.size(); i++) {
			npc = (NormalNpc) npcList.elementAt(i);
			npc.frames = null;
		}
		npcList.removeAllElements();
		
		boxList.removeAllElements();
		effectList.removeAllElements();
		scriptTiles.removeAllElements();
		
		if(sprites != null) {
			for (int i = 0; i < sprites.length; i++) {
				sprites[i] = null;
			}
			sprites = null;
		}
        mapScript = null;
        touchScript = null;
    }
    
    /**
     * Clears per-map state and the map itself, then calls System.gc to free image memory before
     * the next map loads.
     */
    public static void clearMap(){
		moveState=0;
		if(mapView!=null){
			mapView.unload();
		}
		mapView=null;
        clearMapObjects();
		viewTarget=null;	
		boxImage=null;		
		System.gc();
	}
    
    /**
     * Drops the whole team, route, counts, inventory and gold; the map is left alone.
     */
    public static void clearAll(){
    	if(route != null){
    	for(int i = 0; i < route.length; i++){
    		route[i] = null;
    	}
    	}
    	route = null;
    	if(npcs != null){
    	for(int i = 0; i < npcs.length; i++){
    		npcs[i] = null;
    	}
    	}
    	npcs = null;
    	if(tks != null){
    	for(int i = 0; i < tks.length; i++){
    		tks[i] = null;
    	}
    	}
    	tks = null;
    	npcCount = tkCount = 0;
    	
    	GameMap.clearEffects();
    	
    	GameMap.money = 0;
    }

	//按地图名字取地图序号，找不到返回-1
	private int getMapId(String name) {
		int id = -1;
		int length = mapNames.length;
		for (int i = 0; i < length; i++) {
			if (name.equals(mapNames[i])) {
				id = i;
				break;
			}
		}
		return id;
	}

    //队伍成员对齐到前一个成员的位置
	public static void linkTeamPos() {
		if (route != null && route.length > 1) {
			int kd, pre, kobe, pgn;
			NormalNpc npc = null;
			for (int i = 1; route != null && i < route.length; i++) {
				kd = route[i][0];
				pre = route[i - 1][0];
				kobe = route[i][1];
				pgn = route[i - 1][1];
				if (pre == 0) {
					npc = tks[pgn];
				} else {
					npc = npcs[pgn];
				}
				switch (kd) {
				case 0:
					tks[kobe].setPosition(npc.getX(), npc.getY());
					tks[kobe].setTile(npc.getTileX(), npc.getTileY());
					tks[kobe].setTile(npc.getTileX(), npc.getTileY());
					tks[kobe].lastX = npc.lastX;
					tks[kobe].lastY = npc.lastY;
					break;
				case 1:
					npcs[kobe].setPosition(npc.getX(), npc.getY());
					npcs[kobe].setTile(npc.getTileX(), npc.getTileY());
					npcs[kobe].lastX = npc.lastX;
					npcs[kobe].lastY = npc.lastY;
					break;
				}
			}
		}
	}
	
	/**
	 * One-step route token from (x,y) toward (x2,y2); an x difference wins over y, and equal tiles
	 * give "".
	 */
	private static String directionName(int x, int y, int x2, int y2) {
		int dsx, dsy;
		dsx = x2 - x;
		dsy = y2 - y;
		if (dsx != 0) {
			return dsx > 0 ? "R1" : "L1";
		} else if (dsy != 0) {
			return dsy > 0 ? "D1" : "U1";
		} else
			return "";
	}
	
    /**
     * Treats the last character as a step count. Above 1 it decrements; at 1 it drops the final
     * two characters. Example: "R1U3" gives "R1U2", "R1U1" gives "R1", "U1" gives "". A non-digit
     * last character makes Integer.valueOf throw.
     */
    private static String decrementName(String oldS){
        System.out.println(" oldS   "+oldS);
        String newS="";
        StringBuffer s=new StringBuffer(oldS);
        int l=oldS.length();
        if(l<2){
            return "";
        }
        int num=Integer.valueOf(String.valueOf(s.charAt(l-1))).intValue();
        if(num>1){
            s=s.deleteCharAt(s.length()-1);
            num--;
            newS=s.append(String.valueOf(num)).toString();
        }else{
            if(oldS.length()>2){
                s.setLength(l-2);
                newS=s.toString();
            }else{
                newS="";
            }
        }
        return newS;
    }
    
	/**
	 * The leader gets text. Each follower gets a token stepping onto the previous member's tile,
	 * then the previous route with its last count lowered by one. Example: leader "U1R3" with a
	 * follower one tile left gives "R1U1R2". Only the leader reports to caller, and a skipped
	 * empty entry leaves px, py at the last walker.
	 */
	private void applyTeamRoute( boolean relative,
			String text, int startFrom, ApiCall caller) {
		String[] cps = new String[route.length];
		cps[0] = text;
		int kd;
		int px = 0;
		int py = 0;
		int l = route.length;
		player.setSpeed(playerSpeedX/2,playerSpeedY/2);
		for (int i = 0; i < l; i++) {
			kd = route[i][0];
			if (kd == 0) {
				int x = tks[route[i][1]].getTileX();
				int y = tks[route[i][1]].getTileY();
				if (i != 0) {
					// The token is added only when the previous route is longer than one step, so
					// a one-step leader gives followers no approach step.
					cps[i] = (cps[i - 1].length() > 2?directionName(x,y,px,py):"") +
				                 decrementName(cps[i-1]);
				}
				if (cps[i] == null || cps[i].length() == 0) {
					continue;
				}
				tks[route[i][1]].setRoute(relative,
						cps[i], i == 0 ? caller : null);
				px = x;
				py = y;
			} else if (kd == 1) {
				int x = npcs[route[i][1]].getTileX();
				int y = npcs[route[i][1]].getTileY();
				if (i != 0) {
					cps[i] = (cps[i - 1].length() > 2?directionName(x,y,px,py):"") +
                    	decrementName(cps[i-1]);
					System.out.println("11"+" ="+ (cps[i - 1].length() > 2?directionName(x,y,px,py):""));
				}
				if (cps[i] == null || cps[i].length() == 0) {
					continue;
				}
				npcs[route[i][1]].setRoute(relative,
						cps[i], i == 0 ? caller : null);
				px = x;
				py = y;
			}
		}
	}
    
    
    /**
     * Checks every team member and each tank's crew, returning true on the first equipped piece
     * whose level is not 9.
     */
    static boolean hasUpgradable  (){
    	int kd, kobe;
    	kd = kobe = 0;
    	Equipment[] eq = null;
    	for(int i = 0; i < route.length; i++){
    		kd = route[i][0];
			kobe = route[i][1];
			switch (kd) {
			case 0:
				eq = tks[kobe].equipment;
				for (int j = 0; j < eq.length; j++) {
					if (eq[j] != null && eq[j].level != 9) {
						return true;
					}
				}
				int  s = tks[kobe].driverIndex;
				if(s != -1) {
					eq = npcs[s].equips;
					for (int j = 0; j < eq.length; j++) {
						if (eq[j] != null && eq[j].level != 9) {
							return true;
						}
					}
				}
				break;
			case 1:
				eq = npcs[kobe].equips;
				for (int j = 0; j < eq.length; j++) {
					if (eq[j] != null && eq[j].level != 9) {
						return true;
					}
				}
		 	break;
			}
    	}
    	return false;
    }

    /**
     * Applies the level step to every team member's equipment and to each tank's crew.
     */
    private void updateLevel  ( short step ){
	    int kd, kobe;
	    kd = kobe = 0;
	    Equipment[] eq;
	    for(int i = 0; i < route.length; i++){
	    	kd = route[i][0];
	    	kobe = route[i][1];
	    	switch (kd) {
	    	case 0:
	    		eq = tks[kobe].equipment;
	    		applyLevelTo(eq, false, step, tks[kobe]);
	    		int s = tks[kobe].driverIndex;
	    		if(s != -1) {
	    			eq = npcs[s].equips;
	    			applyLevelTo(eq, true, step, npcs[s]);
	    		}
	    		break;
	    	case 1:
	    		eq = npcs[kobe].equips;
	    		applyLevelTo(eq, true, step, npcs[kobe]);
	    		break;
	    	}
    	}
    }

    /**
     * For each piece below level 9 it calls adjustLevel(true, level + step), copies the piece into
     * a new Equipment, calls adjustLevel(false, step), and hands the copy to
     * GameMap.applyEquipment for the host.
     */
    private static void applyLevelTo  (
    		Equipment[] eq, boolean isNpc, short step, GameMap host){
    	for (int j = 0; eq != null && j < eq.length; j++) {
    		if (eq[j] != null ) {
    			if(eq[j].level < 9){
    				eq[j].applyUpgrade(true, (short)(eq[j].level + step));
            		Equipment copy = new  Equipment();
            		eq[j].copyTo(copy);
            		eq[j].applyUpgrade( false, step);
            		GameMap.applyEffect(copy, false, isNpc, host, -1);
    			}
    		} 
    	}
    }
    
    /**
     * Writes the play time to "jb2_time"+slot and the game state to "jb2_game"+slot, then updates
     * the slot summary. A null info loads the three slot summaries first. The field order in the
     * game record must match the loader's read order.
     */
    public static void saveMap(String [][]info,int index){
    	int hour,minute;
    	if(info==null){
    		info=new String[3][2];
    		for(int i=0;i<info.length;i++){
    			info[i]=SaveManager.loadInfo(i);
    		}
    	}
    	// timeMil is divided as milliseconds. Example: 5,400,000 gives 1 hour and 30 minutes.
    	long timeMil = (GameView.lastTick + GameView.frameCount)* 63L;
    	hour = (int) (timeMil / 3600000L);
    	minute = (int) (timeMil % 3600000L / 60000L); 
    	
    	info[index][0]="主角名       "+npcs[0].title;
    	info[index][1]=hour+"小时"+minute+"分钟";
    	long time = GameView.lastTick + GameView.frameCount;
    	byte slot = (byte) index;
    	try {
    		SaveManager.recordStore = new RecordStore();
    		RecordStore.delete("jb2_time" + slot);
    		SaveManager.recordStore.open("jb2_time" + slot, 6);
    		RecordStore timeFile = SaveManager.recordStore;
    		//高位在前写入游戏时间
    		timeFile.writeByte((int) (time >>> 56) & 0xff);
    		timeFile.writeByte((int) (time >>> 48) & 0xff);
    		timeFile.writeByte((int) (time >>> 40) & 0xff);
    		timeFile.writeByte((int) (time >>> 32) & 0xff);
    		timeFile.writeByte((int) (time >>> 24) & 0xff);
    		timeFile.writeByte((int) (time >>> 16) & 0xff);
    		timeFile.writeByte((int) (time >>> 8) & 0xff);
    		timeFile.writeByte((int) time & 0xff);
    		SaveManager.recordStore.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
    	SaveManager.recordStore = null;

		SaveManager.saveInfo(info[index],index);
		String name="jb2_game"+index;
		SaveManager.recordStore = new RecordStore();
		RecordStore.delete(name);
	    SaveManager.recordStore.open(name, 6);
	    RecordStore record = SaveManager.recordStore;
		try {
			ActorRegistry.save(record);
			record.writeString(mapName);		
			record.writeString(ScriptContext.loadMapScriptName);
			System.out.println("KScriptObjXTempManager.getLoadMapScriptName()="+ScriptContext.loadMapScriptName);
			
			record.writeInt(mapView.cameraX);
			record.writeInt(mapView.cameraY);
			record.writeInt(cameraSpeedX);
			record.writeInt(cameraSpeedY);
			
			record.writeInt(TileMap.mapRenderer.offsetX);
			record.writeInt(TileMap.mapRenderer.offsetY);
			record.writeInt(NormalNpc.playerDir);
			record.writeInt(GameMap.money);
			record.writeInt(npcCount);
			record.writeInt(tkCount);
			record.writeBoolean(touchEnabled);
			SaveManager.writeActors(record);
			SaveManager.writeTanks(record);
			SaveManager.writeItems(record);
			SaveManager.writeSpeed(record);
			SaveManager.writeShield(record);
			SaveManager.writeMessages(record);
		} catch (Exception e) {
			DebugLog.print("saveMap wrong");
			e.printStackTrace();
		}
		SaveManager.recordStore.close();
		SaveManager.recordStore = null;
		
        if (BeginMidlet.appFunc != null){
			BeginMidlet.appFunc.setArchive(info[index], index);
        }
	}

    /**
     * Kinds 0 and 2 create a Prop, 1 and 3 an Equipment. The same object is added count times, and
     * a message event with name and count follows when message is true.
     */
    private static void showReward  (
            int kind, int id, int count, short step, boolean message ){
   	String name = "";
    switch (kind) {
    case 0:
    case 2:
    Prop tempo1 = new Prop(id);
    tempo1.kind = kind;
    tempo1.load();
    name = tempo1.itemName;
    for (int i = 0; i < count; i++) {
    	GameMap.addEffectEntry(tempo1);
    }
    break;
    case 1:
    case 3:
    Equipment tempo2 = new Equipment(id);
    tempo2.kind = kind;
    tempo2.load();
    name = tempo2.itemName;
    for (int i = 0; i < count; i++) {
    	GameMap.addEffectEntry(tempo2);
    }
	break;
    }
    if (message) {
    BeginMidlet.getInstance().showTimedMessage(60, 0, new StringBuffer().append("获得：").append(name).append("X").append(count).toString());
    }
}

	/**
	 * repairAllTK, after the team's tanks have their armour back: also mends what a fight leaves
	 * on them, the status flags (burning, corrosion, EMP) and broken parts (a broken engine,
	 * status 2, stops the team in canAutoMove).
	 */
	public static void repairAll() {
		for (int i = 0; i < route.length; i++) {
			if (route[i][0] == 0) {
				Tank tk = tks[route[i][1]];
				tk.flags = 0;
				for (int j = 0; j < tk.equipment.length; j++) {
					if (tk.equipment[j] != null) {
						tk.equipment[j].status = 0;
					}
				}
			}
		}
	}
}
