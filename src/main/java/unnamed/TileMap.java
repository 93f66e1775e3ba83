/*
 * Loads a tile map described by an INI resource, holds its tilesets, layers, objects and camera,
 * and draws it. load reads the NAME, SIZE, TILESET, LAYER, EVENT and OBJECT keys, loads each
 * tileset and layer, and passes every record of the binary object file to spriteManager. Only
 * after all of that does it commit the new data to the fields, reset tile animations and prepare
 * the static mapRenderer. render moves the camera into mapRenderer, refills only the stale parts
 * of its wrapping tile buffer and blits it. It then draws layers from index 1 up, tile by tile, in
 * depth passes, calling the Level listener between passes. updateTiles advances animated tiles on
 * a timer, and releaseImages and reloadImages drop and restore tileset images.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 地图类
 */
public final class TileMap extends Bounds {

    /** 图块维度 */
    static final int TILE_SIZE = 16;

    /** 地图图片所在目录 */
    static String mapDir;

    /** 地图名称 */
    public String name;

    /** 地图宽度（图块数） */
    private int tileWidth;

    /** 地图高度（图块数） */
    private int tileHeight;

    /** 摄像机顶点的 x 坐标 */
    public int cameraX;

    /** 摄像机顶点的 y 坐标 */
    public int cameraY;

    /** 摄像机视野的宽度 */
    private int viewWidth;

    /** 摄像机视野的高度 */
    private int viewHeight;

    /** 图块集 */
    private SpriteSheet[] tilesets;

    /** 图层 */
    private TileLayer[] layers;

    /** 对象列表 */
    private FileEntry[] objects;

    /** 地图事件监听器 */
    private Level listener;

    /** 对象管理器 */
    public Level spriteManager;

    /** 地图渲染器 */
    public static MapRenderer mapRenderer;

    /** 图片是否被释放 */
    public boolean imagesReleased;
    
    public TileMap() {
    }

    /**
     * layers is null until a load succeeds and again after unload, so this needs a loaded map.
     */
    public final int getLayerCount() {
        return layers.length;
    }
    
    /** 加载一个地图文件 */
    public final boolean load(String name) {

        /* 设置地图路径 */
        int index = name.lastIndexOf('/');
        // mapDir is the path up to, not including, the last '/'. "/maps/town.ini" gives "/maps",
        // while "town.ini" or "/town.ini" (index -1 or 0) give an empty string; layer, event and
        // object names are appended to it directly.
        mapDir = null;
        if (index < 1)
            mapDir = "";
        else
            mapDir = name.substring(0, index);

        // Every required key is read and checked before any tileset or layer is loaded; a missing
        // or unparseable key logs and returns false with the instance fields untouched.
        IniFile ini = new IniFile();

        /* 打开 INI 文件 */
        if (!ini.loadFromResource(name)) {
            DebugLog.print("不能打开地图文件:" + name);
            return false;
        }

        /* 名称 */
        String mapName = ini.getProperty("NAME", null);
        if (mapName == null) {
            DebugLog.print("找不到地图名称字段:" + name);
            return false;
        }

        int tileWidth = 0;
        int tileHeight = 0;

        /* 地图大小 */
        String temp = ini.getProperty("SIZE", null);
        if (temp == null) {
            DebugLog.print("找不到地图大小字段:" + name);
            return false;
        }
        else {
            // SIZE holds columns then rows in tiles, such as "40,30"; with a single value
            // tileHeight stays 0.
            String[] sizeArray = GameUtil.split(temp, ',');
            if (sizeArray == null) {
                DebugLog.print("解析地图大小字段出错:" + name);
                return false;
            }

            /* 填充参数 */
            tileWidth = Integer.parseInt(sizeArray[0]);
            if (sizeArray.length > 1)
                tileHeight = Integer.parseInt(sizeArray[1]);
        }

        String[] tilesetsArray;

        /* 加载图块集 */
        temp = ini.getProperty("TILESET", null);
        if (temp == null) {
            DebugLog.print("找不到图块集字段:" + name);
            return false;
        }
        else {
            tilesetsArray = GameUtil.split(temp, ',');
            if (tilesetsArray == null) {
                DebugLog.print("解析图块集字段出错:" + name);
                return false;
            }
        }

        String[] layersArray;

        /* 加载图层 */
        temp = ini.getProperty("LAYER", null);
        if (temp == null) {
            DebugLog.print("找不到图层字段:" + name);
            return false;
        }
        else {
            layersArray = GameUtil.split(temp, ',');
            if (layersArray == null) {
                DebugLog.print("解析图层字段出错:" + name);
                return false;
            }
        }

        String eventFilename;

        /* 加载触点 */
        temp = ini.getProperty("EVENT", null);
        if (temp == null) {
            DebugLog.print("找不到事件字段:" + name);
            return false;
        }
        else {
            eventFilename = temp;
        }
        
        String objectFilename;
        /* 加载对象 */
        temp = ini.getProperty("OBJECT", null);
        if (temp == null) {
            DebugLog.print("找不到事件字段:" + name);
            return false;
        }
        else {
            objectFilename = temp;
        }
        

        /* 生成图块集 */
        SpriteSheet[] tilesets1 = new SpriteSheet[tilesetsArray.length];
        for (int i = 0; i < tilesetsArray.length; i++) {
            // Tileset entries are prefixed with "/tilesets" rather than mapDir, and the first one
            // that fails to load aborts the whole map.
            tilesets1[i] = SpriteSheet.load("/tilesets" + tilesetsArray[i]);
            /* 加载图集错误 */
            if (tilesets1[i] == null) {
                DebugLog.print("不能加载图块集:" + name + "," + "" + "/tilesets" + tilesetsArray[i]);
                return false;
            }
        }

        /* 加载图层 */
        TileLayer[] layers1 = new TileLayer[layersArray.length];
        for (int i = 0; i < layersArray.length; i++) {
            layers1[i] = TileLayer.load(mapDir + layersArray[i]);

            /* 加载图层出错 */
            if (layers1[i] == null) {
                DebugLog.print("不能加载图层:" + name + "," + mapDir + layersArray[i]);
                return false;
            }
        }

        /* 加载对象 */
        FileEntry[] objects1 = FileEntry.load(mapDir + eventFilename);
        
        InputStream is;
        /* 从资源加载对象 */
        if ((is = TileMap.class.getResourceAsStream(mapDir + objectFilename)) != null) {
            // The return false statements inside this try still run the finally block, so the
            // stream is closed on every path.
            try {

                /* 判断文件标识 */
                if (GameUtil.readInt32(is, 0) != 0x424F424A)
                    return false;

                /* 读取版本 */
                if (GameUtil.readUByteChecked(is) != 1)
                    return false;

                /* 读取对象数量 */
                int count = GameUtil.readUInt16(is, 1);

                /* 逐个解析对象 */
                for (int i = 0; i < count; i++) {

                    /* 读取对象类型 */
                    int type = GameUtil.readUByteChecked(is);

                    // Each record is a type byte, a byte d, 16-bit x and y, a string id and a
                    // 32-bit rotate, read in that order and handed straight to spriteManager,
                    // which must already be set.
                    int d = GameUtil.readUByteChecked(is);

                    /* 解析对象位置 */
                    int x = GameUtil.readUInt16(is, 1);

                    int y = GameUtil.readUInt16(is, 1);

                    /* 读取对象编号 */
                    String id = GameUtil.readString(is, 0);

                    /* 读取对象方向 */
                    int rotate = GameUtil.readInt32(is, 1);

                    /* 添加对象 */
                    spriteManager.onMapObject(type, d, x, y, id, rotate);
                }
            }
            catch (IOException ex) {
                // A read error only logs: records read so far have already reached spriteManager,
                // and load still goes on to return true.
                DebugLog.print("对象加载出错:" + name + "," + mapDir + objectFilename);
            }
            finally {
                try {
                    is.close();
                }
                catch (IOException ex2) {
                    ex2.printStackTrace();
                } /* 关闭对象文件 */
            }
        }

        /* 设置地图名称 */
        this.name = mapName;

        /* 设置地图图块数 */
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;

        /* 设置图块集 */
        tilesets = tilesets1;

        /* 设置图层 */
        layers = layers1;

        /* 设置对象 */
        objects = objects1;

        /* 计算地图大小 */
        width = this.tileWidth * TILE_SIZE;
        // Pixel size of the map: 40 x 30 tiles give 640 x 480.
        height = this.tileHeight * TILE_SIZE;

        // Must come after tilesets is assigned, since resetTiles walks this.tilesets.
        resetTiles();

        /* 创建渲染器 */
        if (mapRenderer == null) {
            // mapRenderer is static, so it is built once and reused by later maps until unload
            // clears it.
            initRenderer(this);
        }

        /* 设置渲染器视野为地图大小 */
        mapRenderer.setViewSize(0, 0, Math.min(GameView.screenWidth, getWidth()),
                Math.min(GameView.screenHeight, getHeight()));
      
        /* 更新渲染器 */
        mapRenderer.refresh();

        /* 图片已重新加载时重绘缓冲区 */
        if (ImageLoader.dirty) {
            // If tileset images were reloaded since the last render, the buffer holds stale
            // pixels, so it is cleared to black and the whole cols x rows window at the camera's
            // tile position is refilled.
            mapRenderer.bufferGraphics.setColor(0xFF000000);
            mapRenderer.bufferGraphics.fillRect(0, 0, mapRenderer.buffer.getWidth(),
                    mapRenderer.buffer.getHeight());
            int col = mapRenderer.cameraX / mapRenderer.tileWidth;
            int row = mapRenderer.cameraY / mapRenderer.tileHeight;
            mapRenderer.fillRegion(mapRenderer.bufferGraphics, col, row,
                    col + mapRenderer.cols, row + mapRenderer.rows);
        }
        return true;
    }

    /**
     * Sizes the buffer one tile larger than the screen needs in each direction, rounding partial
     * tiles up. A 240-wide screen with 16-pixel tiles gives 15 + 1 = 16 columns (256 px); a
     * 180-wide one gives 11, plus 1 for the remainder, plus 1, for 13 columns (208 px).
     */
    private static void initRenderer(TileMap map) {

        map.mapRenderer = new MapRenderer(map);

        map.mapRenderer.setViewSize(0, 0, Math.min(GameView.screenWidth, map.getWidth()),
                Math.min(GameView.screenHeight, map.getHeight()));

        /* 设置渲染缓冲区大小 */
        map.mapRenderer.cols = GameView.screenWidth / map.mapRenderer.tileWidth;
        if (GameView.screenWidth % map.mapRenderer.tileWidth != 0)
            map.mapRenderer.cols++;
        map.mapRenderer.cols++;

        map.mapRenderer.rows = GameView.screenHeight / map.mapRenderer.tileHeight;
        if (GameView.screenHeight % map.mapRenderer.tileHeight != 0)
            map.mapRenderer.rows++;
        map.mapRenderer.rows++;

        /* 设置缓冲区大小 */
        map.mapRenderer.bufferWidth = map.mapRenderer.cols * map.mapRenderer.tileWidth;
        map.mapRenderer.bufferHeight = map.mapRenderer.rows * map.mapRenderer.tileHeight;

        /* 创建图形缓冲区 */
        map.mapRenderer.buffer = Image.createImage(map.mapRenderer.bufferWidth,
                map.mapRenderer.bufferHeight);
        // fillRegion calls in load and render draw into this Graphics.
        map.mapRenderer.bufferGraphics = map.mapRenderer.buffer.getGraphics();
    }

    /** 
     * 复位地图动画
     */
    private void resetTiles() {
        /* 复位所有动画 */
        SpriteSheet tileset;
        TileMap2 tile;
        // Only animated tiles (non-zero cell count) are rewound, and tickStamp -1 makes
        // updateTiles restart their timer. order is reset to the identity for every slot.
        for (int i = 0; i < tilesets.length; i++) {

            /* 获取图块集 */
            tileset = tilesets[i];

            for (int j = 0; j < tileset.frames.length; j++) {

                /* 获取图块 */
                tile = tileset.frames[j];

                /* 必须是动画 */
                if (tile.getCellCount() != 0) {
                    tile.cursor = 0;
                    tile.tickStamp = -1;
                }

                /* 重置顺序 */
                tileset.order[j] = j;
            }
        }
    }

    /**
     * 更新图块动画
     */
    public final void updateTiles() {
        // Returns at once before a map is loaded or after unload.
        if (this.tilesets == null) {
            return;
        }
        /* 判断是否可以更新动画 */
        SpriteSheet spriteSheet;
        TileMap2 tile;
        for (int i = 0; i < tilesets.length; i++) {

            /* 获取图块集 */
            spriteSheet = tilesets[i];

            for (int j = 0; j < spriteSheet.frames.length; j++) {
                tile = spriteSheet.frames[j];

                if (tile.getCellCount() == 0) {
                    continue;
                }

                // A tickStamp of -1 starts the animation: the cursor goes to 0 and the first step
                // is scheduled one delay ahead.
                if (tile.tickStamp == -1) {
                    tile.cursor = 0;
                    tile.tickStamp = GameUtil.currentTime() + tile.getDelay();
                    spriteSheet.order[j] = tile.getCursorFrame();
                }
                else if (GameUtil.currentTime() >= tile.tickStamp) {
                    // The cursor wraps, so with 3 cells cursor 2 becomes 0. The next deadline is
                    // measured from now, not from the old stamp, so a late frame never triggers
                    // several catch-up steps.
                    tile.cursor = (tile.cursor + 1) % tile.getCellCount();
                    tile.tickStamp = GameUtil.currentTime() + tile.getDelay();
                    // order[j] records the frame the cursor now points at for slot j.
                    spriteSheet.order[j] = tile.getCursorFrame();
                }
            }
        }
    }

    /** 绘制地图 */
    public final void render(Graphics g) {
        // Resets the flag that reloadImages sets and load checks.
        ImageLoader.dirty = false;
        
        // When the map is smaller than the screen in either direction, the screen is cleared to
        // black first so uncovered parts do not show the previous frame.
        if (getWidth() < GameView.screenWidth ||
                getHeight() < GameView.screenHeight) {
            g.setColor(0x000000);
            g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        }
        Level listener = this.listener;

        int x = 0;

        int y = 0;

        int screenWidth = viewWidth;

        int screenHeight = viewHeight;

        /*
         * 计算有效区域
         */
        int startColumn = cameraX / TileMap.TILE_SIZE;
        // Visible range in tiles, clamped into the map: with cameraX 37 and viewWidth 240, columns
        // 2 to 17 are visited.
        int startRow = cameraY / TileMap.TILE_SIZE;
        int endColumn = (cameraX + viewWidth) / TILE_SIZE;
        int endRow = (cameraY + viewHeight) / TILE_SIZE;

        /*
         * 确保有效范围在地图内
         */
        startColumn = Math.min(tileWidth - 1, Math.max(0, startColumn));
        endColumn = Math.min(tileWidth - 1, Math.max(0, endColumn));
        startRow = Math.min(tileHeight - 1, Math.max(0, startRow));
        endRow = Math.min(tileHeight - 1, Math.max(0, endRow));

        /*
         * 获取绘制区域
         */
        int rx0 = g.getClipX();
        int ry0 = g.getClipY();
        int rw0 = g.getClipWidth();
        int rh0 = g.getClipHeight();

        /*
         * 计算偏移量
         */
        int dx = x + (startColumn << 4) - cameraX;
        // Screen position of the first visited tile: startColumn 2 with cameraX 37 gives 32 - 37 =
        // -5, so drawing starts 5 px left of the edge; the shift by 4 is the multiply by
        // TILE_SIZE.
        int dy = y + (startRow << 4) - cameraY;

        /*
         * 设置剪辑以绘制地图
         */
        g.clipRect(x, y, screenWidth, screenHeight);

        // Rebuilds the static renderer if unload has cleared it.
        if (mapRenderer == null) {
            initRenderer(this);
        }

        /* 使用快速渲染 */
        if (mapRenderer != null) {
            /* 设置摄像机位置 */
            mapRenderer.cameraX = cameraX;
            mapRenderer.cameraY = cameraY;

            /* 获取行列数 */
            int curTileX = mapRenderer.cameraX / mapRenderer.tileWidth;
            int curTileY = mapRenderer.cameraY / mapRenderer.tileHeight;
            int lastTileX = mapRenderer.lastCameraX / mapRenderer.tileWidth;
            int lastTileY = mapRenderer.lastCameraY / mapRenderer.tileHeight;

            // The do/while(false) lets the unchanged case break out before the bookkeeping at the
            // end of the block.
            do {
                /* 位置没有发生变化，不需要更新 */
                if (curTileX == mapRenderer.lastTileX &&
                        curTileY == mapRenderer.lastTileY) {

                    /* 更新摄像机位置设置 */
                    mapRenderer.lastCameraX = mapRenderer.cameraX;
                    // Same tile position as last time: the buffer already holds this window, so
                    // only the pixel camera is recorded.
                    mapRenderer.lastCameraY = mapRenderer.cameraY;
                    break;
                }

                /* 位置发生变化，更新位置 */
                else if ((mapRenderer.lastTileX != -1 || mapRenderer.lastTileY != -1) &&
                        (Math.abs(curTileX - lastTileX) < mapRenderer.cols &&
                                Math.abs(curTileY - lastTileY) < mapRenderer.rows)) {
                    // Incremental path, taken when something was drawn before and the move is
                    // smaller than the buffer in both directions. minX and minY take the smaller
                    // of the old and new tile positions, and minX2 and minY2 the larger; only the
                    // newly exposed columns and rows are refilled.
                    int minX, minY;
                    if (mapRenderer.cameraX >= mapRenderer.lastCameraX)
                        minX = lastTileX;
                    else
                        minX = curTileX;

                    if (mapRenderer.cameraY >= mapRenderer.lastCameraY)
                        minY = lastTileY;
                    else
                        minY = curTileY;

                    /* 计算左右边缘 */
                    int minX2 = curTileX + lastTileX - minX;
                    int minY2 = curTileY + lastTileY - minY;
                    int maxX;
                    // The column strip starts one buffer width past the old left for a move right,
                    // or at the new left for a move left. With lastTileX 10, curTileX 12 and cols
                    // 16, fillRegion gets columns 26 and 28.
                    if (mapRenderer.lastCameraX >= mapRenderer.cameraX)
                        maxX = minX;
                    else
                        maxX = minX + mapRenderer.cols;

                    int maxX2 = maxX + minX2 - minX;
                    // When the tile column is unchanged the strip is empty; it becomes one column
                    // wide on the side the camera moved, or stays empty if X did not move.
                    if (maxX == maxX2) {
                        if (mapRenderer.cameraX > mapRenderer.lastCameraX)
                            maxX--;
                        else if (mapRenderer.cameraX < mapRenderer.lastCameraX)
                            maxX2++;
                    }
                    int fillY;

                    /* 计算顶边 */
                    if (mapRenderer.lastCameraY <= mapRenderer.cameraY)
                        fillY = minY2;
                    else
                        fillY = minY;

                    /* 计算底边 */
                    int maxY = fillY + mapRenderer.rows;
                    mapRenderer.fillRegion(mapRenderer.bufferGraphics, maxX, fillY, maxX2, maxY);

                    /* 计算左右边缘 */
                    int minX3 = minX2;
                    int minY3 = minY;
                    int maxX3 = minX + mapRenderer.cols;
                    // The row strip takes the columns the column strip did not. A move down
                    // exposes rows last + rows to cur + rows; with lastTileY 5, curTileY 6 and
                    // rows 12 that is 17 to 18. A move up exposes cur to last.
                    if (mapRenderer.lastCameraY < mapRenderer.cameraY)
                        maxY = minY2 + mapRenderer.rows;
                    else
                        maxY = minY2;

                    int maxY3 = maxY;
                    if (mapRenderer.lastCameraY < mapRenderer.cameraY)
                        minY3 += mapRenderer.rows;

                    /* 重画边缘 */
                    if (minY3 == maxY3) {
                        if (mapRenderer.cameraY > mapRenderer.lastCameraY)
                            minY3--;
                        else if (mapRenderer.cameraY < mapRenderer.lastCameraY)
                            maxY3++;
                    }
                    /* 画出上面和下面 */
                    mapRenderer.fillRegion(mapRenderer.bufferGraphics, minX3, minY3, maxX3, maxY3);
                }

                /* 首次绘制或移动过远，重绘整个缓冲区 */
                else {
                    // On the first draw (both last tile values -1) or a jump of a full buffer or
                    // more, every cell is stale, so the whole cols x rows window is refilled.
                    mapRenderer.fillRegion(mapRenderer.bufferGraphics, curTileX, curTileY,
                            curTileX + mapRenderer.cols, curTileY + mapRenderer.rows);
                }

                /* 更新位置和设置 */
                mapRenderer.lastTileX = curTileX;
                mapRenderer.lastTileY = curTileY;
                mapRenderer.lastCameraX = mapRenderer.cameraX;
                mapRenderer.lastCameraY = mapRenderer.cameraY;
            }
            while (false);

            /* 计算缓冲区偏移 */
            int offX = mapRenderer.cameraX % mapRenderer.bufferWidth;
            int offY = mapRenderer.cameraY % mapRenderer.bufferHeight;
            int bufW0 = mapRenderer.bufferWidth - offX;
            int bufW1 = mapRenderer.bufferWidth - bufW0;
            int bufH0 = mapRenderer.bufferHeight - offY;
            int bufH1 = mapRenderer.bufferHeight - bufH0;

            mapRenderer.drawRegion(g, 0, 0, bufW0, bufH0, -offX, -offY);
            mapRenderer.drawRegion(g, bufW0, 0, bufW1, bufH0, bufW0, -offY);
            mapRenderer.drawRegion(g, 0, bufH0, bufW0, bufH1, -offX, bufH0);
            mapRenderer.drawRegion(g, bufW0, bufH0, bufW1, bufH1, bufW0, bufH0);

            /* 取消剪辑 */
            g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        }

        /* 按照顺序绘制地图图块 */
        int depth = 0;
        if (layers != null) {
            // Each layer is drawn in repeated passes over the visible range. A pass draws the
            // tiles whose height equals depth and notes the smallest greater height, which sets
            // the next pass's depth. Starting from depth 0, heights 0, 2, 2 and 5 give passes at
            // 0, 2 and 5.
            for (int indexOfLayer = 1; indexOfLayer < layers.length; indexOfLayer++) {

                /* 获取图层 */
                TileLayer layer = getLayer(indexOfLayer);

                /* 获取图层大小 */
                int layerWidth = layer.unitWidth;
                int layerHeight = layer.unitHeight;

                int lastDepth = -1;
                int nextDepth;
                // Before each pass the listener gets the layer, the previous pass depth (-1 for
                // the first) and the depth about to be drawn. After the layer it gets -1 as the
                // next depth, and after all layers (-1, -1, -1).
                do {
                    /* 发送绘制前函数 */
                    if (listener != null)
                        listener.drawLayer(g, indexOfLayer, lastDepth, depth, this);

                    nextDepth = -1;
                    int dstX = dx;
                    int dstY = dy;

                    /* 绘制各个绘图单元 */
                    for (int cellY = startRow; cellY <= endRow; cellY++) {
                        for (int cellX = startColumn; cellX <= endColumn; cellX++) {

                            /* 获取图块编号 */
                            int cellIndex = layer.getCell(cellX, cellY);

                            /*
                             * 获取该单元格的精灵帧索引, 必须 > 0
                             */
                            int tilesetIdx = cellIndex >> 12 & 0x0F;
                            // Cell bits: 12-15 hold the tileset number plus one (0 means empty),
                            // 9-11 the transform, and 0-8 the frame number plus one. Cell 0x2A05
                            // decodes to tilesets[1], transform 5, frame 4.
                            if (tilesetIdx != 0) {
                                /*
                                 * 获取图块集
                                 */
                                SpriteSheet tileset = getTileset(tilesetIdx - 1);
                                if (tileset != null) {
                                    /*
                                     * 获取帧索引
                                     * 必须 >= 0
                                     */
                                    int frameIdx = (cellIndex & 0x01ff) - 1;

                                    /*
                                     * 获取转换
                                     */
                                    int transform = cellIndex >> 9 & 0x07;

                                    /*
                                     * 确保帧索引在图集范围内
                                     */
                                    TileMap2 tile;

                                    if ((tile = tileset.getFrame(frameIdx)) != null) {
                                        // getHeight serves as the tile's draw depth in these
                                        // passes.
                                        int orderOfDepth = tile.getHeight();

                                        /* 绘制在该层的图块 */
                                        if (orderOfDepth == depth) {

                                            tileset.draw(g, dstX, dstY, frameIdx, transform);
                                        }
                                        else if (orderOfDepth > depth) {
                                            if (nextDepth == -1 || nextDepth > orderOfDepth)
                                                nextDepth = orderOfDepth;
                                        }
                                    }
                                }
                            }
                            // The position advances for every visited cell, drawn or empty, so
                            // columns stay aligned.
                            dstX += layerWidth;
                        }
                        dstY += layerHeight;
                        dstX = dx;
                    }
                    lastDepth = depth;
                    depth = nextDepth;
                }
                /*
                 * 是否找到绘制在更具有深度的地方
                 */
                while (nextDepth != -1);

                /* 发送图层绘制完成函数 */
                if (listener != null)
                    listener.drawLayer(g, indexOfLayer, lastDepth, -1, this);
            }

            if (listener != null)
                listener.drawLayer(g, -1, -1, -1, this);
        }



    }

    /** 查找某点的对象 */
    public final FileEntry findObject(int x, int y) {

        // Scans from the end, so when several objects share a position the last one in the list
        // wins.
        for (int i = objects.length - 1; i >= 0; i--) {
            FileEntry mapObject;

            if (i < 0 || i > objects.length)
                mapObject = null;
            else
                mapObject = objects[i];

            if (mapObject.posX == x && mapObject.posY == y)
                return mapObject;
        }
        return null;
    }

    /** 获取地图宽度（图块数） */
    public final int getTileWidth() {
        return tileWidth;
    }

    /** 获取地图高度（图块数） */
    public final int getTileHeight() {
        return tileHeight;
    }

    /** 设置事件监听器 */
    public final void setListener(Level listener) {
        this.listener = listener;
    }

    /** 获取图层 */
    public final TileLayer getLayer(int index) {
        if (index < 0 || index > layers.length)
            throw new IndexOutOfBoundsException();
        return layers[index];
    }

    /** 获取图块集 */
    public final SpriteSheet getTileset(int index) {
        // Returns null rather than throwing when no tilesets are loaded or the index is past the
        // end.
        if (tilesets == null || index > tilesets.length - 1)
            return null;
        return tilesets[index];
    }

    /** 获取图块 */
    public final TileMap2 getTile(int layerIndex, int col, int row) {
        /* 图层索引必须有效 */
        if (layerIndex < 0 || layerIndex > layers.length)
            throw new IndexOutOfBoundsException();

        /* 图层 */
        TileLayer layer;

        /* 单元格 */
        int cell;

        /* 图块集索引 */
        int tilesetIndex;

        /* 帧索引 */
        int frameIndex;

        layer = layers[layerIndex];

        /* 读取单元格 */
        cell = layer.getCell(col, row);

        /* 获取图块集索引 */
        tilesetIndex = (cell >> 12 & 0xF) - 1;
        // Uses the same cell layout as render: a zero tileset or frame field gives null.
        if (tilesetIndex >= 0) {
            /* 获取图块集 */
            SpriteSheet tileset = getTileset(tilesetIndex);
            if (tileset == null)
                return null;

            /*
             * 再次读取单元格并获取帧索引
             */
            frameIndex = (cell = layer.getCell(col, row)) & 0x01FF;
            frameIndex--;

            if (frameIndex >= 0)
                return tileset.getFrame(frameIndex);
        }

        return null;
    }

    /** 设置摄像机位置 */
    public final void setCamera(int x, int y) {
        /* 设置左边界 */
        if (x < 0) {
            cameraX = 0;
        }
        else if (x + viewWidth > width) {
            // Clamped so the view stays inside the map: width 320 and viewWidth 240 turn x 100
            // into 80, and a map narrower than the view pins the camera at 0.
            cameraX = width - viewWidth;
            if (cameraX < 0)
                cameraX = 0;
        }
        else {
            cameraX = x;
        }

        /* 设置顶点 */
        if (y < 0) {
            cameraY = 0;
        }
        else if (y + viewHeight > height) {
            // The vertical clamp works the same way against height and viewHeight.
            cameraY = height - viewHeight;
            if (cameraY < 0)
                cameraY = 0;
        }
        else {
            cameraY = y;
        }
    }

    /** 设置视野大小 */
    public final void setViewSize(int w, int h) {
        /* 确保宽度有效 */
        if (w < 0) {
            // Negative sizes become 0; no upper limit against the map is applied here.
            viewWidth = 0;
        }
        else {
            viewWidth = w;
        }

        /* 确保高度有效 */
        if (h < 0) {
            viewHeight = 0;
        }
        else {
            viewHeight = h;
        }
    }

    /** 滚动摄像机 */
    public final void scrollBy(int xDelta, int yDelta) {
        // Goes through setCamera, so scrolling past an edge stops at it.
        setCamera(cameraX + xDelta, cameraY + yDelta);
    }

    /** 获取摄像机视宽 */
    public final int getViewWidth() {
        return viewWidth;
    }

    /** 获取摄像机视高 */
    public final int getViewHeight() {
        return viewHeight;
    }

    /** 卸载地图 */
    public final void unload() {
        // Clearing the static mapRenderer below makes the next load or render build a new one
        // sized from that map.
        int nTileset;

        /* 销毁渲染器 */
        mapRenderer = null;

        if (tilesets != null) {
            nTileset = tilesets.length;
            for (int i = 0; i < nTileset; i++) {
                tilesets[i].image = null;
            }
        }

        // After this, getLayerCount, getLayer and findObject need another successful load, while
        // updateTiles returns early and getTileset gives null.
        tilesets = null;
        layers = null;
        objects = null;
    }

    /** 释放图片 */
    public final void releaseImages() {
        if (tilesets != null) {
            int nTileset = tilesets.length;
            for (int i = 0; i < nTileset; i++) {
                tilesets[i].image = null;
            }
            // Set only when there were tilesets whose images could be dropped.
            imagesReleased = true;
        }
    }

    /** 重新加载图片 */
    public final void reloadImages() {
        if (tilesets != null) {
            int nTileset = tilesets.length;
            for (int i = 0; i < nTileset; i++) {
                // Only images that are currently null are reloaded, each from the tileset's name
                // plus ".png".
                if (tilesets[i].image != null)
                    continue;
                SpriteSheet tile = tilesets[i];

                tile.image = ImageLoader.loadImage(tile.image, tile.name + ".png");
            }

            imagesReleased = false;
            // Tells load that the renderer's buffer was drawn with the old images so it repaints
            // it; render clears the flag.
            ImageLoader.dirty = true;
        }
    }
}
