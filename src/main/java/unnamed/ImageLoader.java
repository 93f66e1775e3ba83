/*
 * Static helpers for loading scripts, config files, images, sprites and tile maps. Sprites are
 * cached by name in a shared table: a cached template is copied for each request and given a
 * freshly loaded image. The whole table is dropped when free memory falls below 50 KB. Most
 * loaders catch failures and return a partly loaded object instead of throwing.
 */
package unnamed;

import basic.BeginMidlet;

import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageLoader {

	// fields for configuration
    public static boolean debugMode = true;
    public static boolean testMode = false;

    public static MenuRefresher game;
    
    // fields for caching
    public static Hashtable spriteCache = new Hashtable();

    // switched on by BeginMidlet at boot; nothing else reads them
    public static boolean cacheEnabled;
    public static boolean cacheReady;

    // set by TileMap.reloadImages, so the next map load redraws the renderer buffer; render clears it
    public static boolean dirty;

    // drops every cached sprite template
    public static final void releaseCache()
    {
        spriteCache.clear();
    }

    public static final void initGame()
    {
        // Replaces any earlier MenuRefresher held in game.
        game = new MenuRefresher();
 
    }

    public final static ApiCall loadScript(final String any, final ApiHandler callback)
    {
    	return BeginMidlet.loadScript(any, callback); 
    }

    public final static IniFile loadConfig(final String any)
    {      
        final IniFile cfg = new IniFile();
        cfg.loadFromResource(any + "");
        return cfg;
    }
    
    public final static InputStream openStream(final String any)
    {
    	// Class.getResourceAsStream is called on String's class, so a name without a leading slash
    	// is resolved against that class's package.
    	return any.getClass().getResourceAsStream(any + "");
    }
    
    // load image from any
   	public final static Image loadImage(Image image, final String any)
    {    		
    	System.out.println("name=" + any);
        try {
            // An image that is already loaded is returned unchanged; on failure a null argument
            // stays null.
            if (image == null) {
            	image = Image.createImage(any + "");
            }
        } catch (Exception e) {   
        	e.printStackTrace();
        	System.out.println("error = " + e.toString());
        }
        return image;
    }

    // load sprite
    public final static Sprite loadSprite(final String any, final Image image)
    {       
        // Returned even if load fails, in which case it stays unloaded.
        Sprite sprite = new Sprite(0,0);
        
        try {  
            sprite.load(any, image);
        } catch (Exception ex) {
            DebugLog.print("Resource getKSprite wrong sprite : " + any );
            ex.printStackTrace(); 
        }
        return sprite;
    }

    // load sprite and its image, the image through the level's image cache
    public final static Sprite loadSprite(final String any, final String path)
    {
        return loadSprite(any, Level.instance.loadImage(path));
    }

    // load sprite from cached in hash table
    public final static Sprite getCachedSprite(final String any, final String path)
    {            
        // Clears the entire cache, not just old entries, when free memory drops under 50 * 1024
        // bytes.
        if (Runtime.getRuntime().freeMemory() < 50 * 1024)
        {
            spriteCache.clear();
        }
        Sprite sprite = null;
        if (spriteCache.containsKey(any))
        {
        	System.out.println("sprite  " + any);
            // Each hit returns a new copy built from the cached sprite, with the image loaded
            // again from path.
            sprite = new Sprite((Sprite)(spriteCache.get(any)));
            sprite.setImage(Level.instance.loadImage(path));
        }
        else
        {
            try {
                sprite = new Sprite(0,0);
                sprite.load(any, Level.instance.loadImage(path));
                spriteCache.put(any, sprite);
            } catch (Exception ex) {
               ex.printStackTrace();            
            }
        }
        return sprite;    
    }

    // remove sprite from hash table by name
    public final static void removeSprite(final Sprite sprite)
    {
        // Hashtable.contains checks values, so this removes the entry only when this exact
        // instance is stored, then deletes it by its name key.
        if (spriteCache.contains(sprite))
        {
            spriteCache.remove(sprite.name);
        }   
    }

    // load tile map and set event listener
    public final static TileMap loadTileMap(final String any, Level listener, Level newInstance)
    {        
        TileMap tileMap = new TileMap();
        try
        {          
            // Listener and sprite manager are set before load so they are in place while the map
            // loads; the map is returned even if loading throws.
            tileMap.setListener(listener);
            tileMap.spriteManager = newInstance;
            tileMap.load(any);
        } catch (Exception ex) {
            DebugLog.print("Resource getKBGX wrong:" + any);
            ex.printStackTrace();        
        }     
        return tileMap;
    }
}
