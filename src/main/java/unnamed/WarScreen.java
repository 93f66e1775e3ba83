/*
 * Runs the in-game pause menu: a bottom bar of eight commands that slides in from the left, and
 * the boarding, item, part, status, message, save/volume/help, quit and shop screens reached from
 * it. Most screens are entered through state 11: drawBackground moves a card and a bottom panel up
 * the screen until softKeysVisible turns on, and update then swaps in returnState without pushing.
 * Earlier states wait on a ten-deep static stack (pushState, setState with push, popState), so
 * back returns to the previous screen; popping an empty stack sends event 1201 to the midlet.
 * Inventories, money and the party live in the static GameMap and Level data, which the screens
 * read and change in place. loadResources and resetGame must run before the first paint, since
 * drawing reads labelTable and the images and every state change uses stateStack.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * In-game pause menu and its sub-screens (boarding, items, equipment, upgrade, messages, settings,
 * shop). screenState selects what paint, update and handleInput do; 11 is the slide-in transition that
 * hands over to returnState once the panels have arrived.
 */
public final class WarScreen extends GameScreen2
{

    /**
     * Only 0 is ever stored here. While it is 0, drawBackground moves the card and bottom panel
     * upward on each repaint, and every entry path resets it together with panelY and cardY.
     */
    private byte slideState;
    /**
     * 0 while the screen's panel is still growing. Once the panel reaches its full height, paint
     * sets it to targetPhase and only then draws the tab header and the contents. Entry paths
     * reset it to 0.
     */
    private byte animPhase;
    private byte fadeState = 0;
    /**
     * Value that animPhase takes when a panel has finished growing. paint compares animPhase
     * against it to decide whether the contents are drawn yet.
     */
    private byte targetPhase = 2;
    /**
     * Top edge of the bottom panel in drawBackground. Entry paths put it at screenHeight, just off
     * screen, and it rises to three quarters of the screen height.
     */
    private short panelY;
    /**
     * Top edge of the large card in drawBackground. It starts 5 pixels below the screen and rises
     * to 15, and reaching 15 is what ends the slide-in.
     */
    private short cardY;
    /**
     * Current height of the growing box: up to 190 on the part screen (state 4) and up to 67 for
     * the upper box of the status screen (state 5). Each box is drawn centred on its final
     * rectangle, so it opens from its middle.
     */
    private short panelOffset;
    /**
     * Current height of the lower status box in state 5. It grows to 124 alongside panelOffset.
     */
    private short panelHeight;
    /**
     * Y of the tab header. Entry paths set it to -41, and paint raises it by 8 per repaint until
     * it equals slideTarget.
     */
    private short slideOffset;
    /**
     * Left edge of the tab header. The tank side of state 4 draws the header 50 pixels further
     * right.
     */
    private int tabX = 20;
    /**
     * Resting y of the tab header. drawTabHeader draws its red side arrow only when it receives
     * exactly this value, so the arrow appears once the header has stopped.
     */
    private int slideTarget = -12;
    private short panelWidth;
    /**
     * Height of the large card. Each entry path sets its own value (220, 290 or screenHeight - 30)
     * before the slide-in starts.
     */
    private short cardHeight = 220;
    /**
     * drawBackground recomputes this from the screen width on every call, so the initial value
     * only covers paints before the first background.
     */
    private short cardWidth = (short) (GameView.screenWidth - 30);
    /**
     * Grows by one each repaint while a box opens, and the box grows by its square. Entry paths
     * start it at 4, so the first steps add 16, 25, 36 and 49 pixels.
     */
    private short animStep;
    /**
     * Quantity popup of the discard action on the item screen. While it is set, handleInput only
     * adjusts quantity, and paint overlays the popup on top of any screen.
     */
    private boolean popupShown;
    private int dialogAction;
    /**
     * Inventory index that the discard popup and its confirm step remove units from. It is copied
     * from listCursor + listOffset when the popup opens.
     */
    private int dialogIndex;
    /**
     * Units to discard, from 1 to the stack size at dialogIndex; up and down wrap around at both
     * ends. Back in the popup and a finished discard put it back to 1.
     */
    private int quantity = 1;
    /**
     * Target picker of the use action in state 3, listing soldiers or the tanks in tankList. The
     * back key in state 4 also sets it when equipEntryMode is 0.
     */
    private boolean useMenuOpen;
    /**
     * Set after an item has been used so that the target list stays drawn. The next fresh key
     * press is spent on clearing it.
     */
    private boolean actionPending;
    /**
     * Static so that the static pushState and setState can change it. Values: 0 menu bar, 1 text
     * page, 2 boarding list, 3 item list, 4 part slots with upgrade, 5 unit status with the
     * change/remove/upgrade picker, 6 message log, 7 save, volume and help tabs, 8 quit box, 9
     * equipment chooser, 10 shop, 11 slide-in, 12 unit picker.
     */
    public static int screenState;
    /**
     * State that update switches to from state 11 once the slide-in has finished. State 12 also
     * reads it to decide what the chosen unit opens (4 or 5).
     */
    private int returnState;
    /**
     * Every path stores 11 here before switching to it, so it always names the slide-in state.
     */
    private int nextState2;
    /**
     * drawBackground turns this on when the card reaches its place; that both shows the soft-key
     * arrows and lets update leave state 11. Each hand-over and resetFields clear it again.
     */
    private boolean softKeysVisible = false;
    /**
     * Set by the entry paths and cleared by state 11 when it hands over. Both branches there
     * switch to returnState in the same way.
     */
    private boolean stateChanged = false;
    /**
     * Whether drawBackground shows the left and right soft-key arrows once the card has arrived.
     * The message log entry hides both; the other menu entries show both.
     */
    private boolean leftKeyVisible = true;
    private boolean rightKeyVisible = true;
    /**
     * When set, confirming a unit in state 12 goes to the slide-in and pushes state 12; when
     * clear, it pushes returnState directly. Every path shown here that sets it stores true.
     */
    private boolean transitionPending = false;
    /**
     * Highlighted bar command, 0 to 7. Left and right wrap around at both ends.
     */
    private int mainMenuIndex;
    /**
     * Highlighted row of the boarding list; up and down wrap around.
     */
    private int subMenuIndex;
    /**
     * Highlighted row within the visible window of the item list. The highlighted inventory entry
     * is listCursor + listOffset.
     */
    private int listCursor;
    /**
     * Slot row of the status screen, 0 to 2. It is also the slot that the change, remove and
     * upgrade actions work on; state 4 copies slotIndex into it before acting.
     */
    private int partCursor;
    /**
     * Highlighted slot in state 4, 0 to 2. Switching sides resets it to 0.
     */
    private int slotIndex;
    /**
     * Row of the unit picker, 0 to menuCount - 1.
     */
    private int unitCursor;
    /**
     * Number of rows in the unit picker. update recounts it on every tick in state 12.
     */
    private int menuCount = 0;
    /**
     * Highlighted row on the current shop page. The shop entry is itemPage + itemCursor, where
     * itemPage is the first entry shown.
     */
    private int itemCursor;
    private int itemPage;
    /**
     * Confirm/cancel popup. In the shop it buys or sells; on the item screen it completes a
     * discard.
     */
    private boolean itemActionOpen;
    /**
     * Either 0 or 1. It is shared by the confirm/cancel popup and the quit box, where 0 is the
     * first option.
     */
    private int actionCursor;
    /**
     * 0 for a shop list being bought from, 1 for the player's own goods being sold (built by
     * buildCombinedList). It picks the header, the price column and how left and right behave.
     */
    private int itemMode;
    private Item[] items;
    /**
     * Stack sizes parallel to items. It is filled only in sell mode.
     */
    private int[] itemCounts;
    /**
     * In buy mode, the number of units bought (1 to 10). In sell mode the amount sold is
     * itemCounts - purchaseCount + 1, so 1 sells the whole stack and larger values sell fewer.
     * Moving the cursor resets it to 1.
     */
    private int purchaseCount = 1;
    /**
     * Number of leading tanks in tankList that have a main gun, counted when a targetKind 2 prop
     * is chosen. It bounds the target cursor for such props.
     */
    private short commanderCount = 0;
    /**
     * drawMainMenuLabels draws the first two characters of each label stacked in one column, so
     * each label needs at least two characters. handleInput reads the command as index + 1, so
     * order matters.
     */
    private final String[] mainMenuLabels =
    {
        "继续", "乘降", "道具", "改造", "状态", "任务", "设置", "退出"
    };
    /**
     * Laid out into textBox when the settings screen opens. Changing it afterwards has no effect
     * until the next opening.
     */
    public static String helpText = "";
    /**
     * Lines that fit in the text box, as returned by RichText.layout. Together with totalLines it
     * bounds textOffset.
     */
    private short visibleLines;
    private short totalLines;
    /**
     * First shown line of the help text, kept between 0 and totalLines - visibleLines.
     */
    private short textOffset;
    /**
     * popState drops this box, and the settings entry creates a new one when it is missing.
     */
    private RichText textBox;
    /**
     * Text box size derived from the card: card width minus 20 and card height minus 60.
     */
    private int boxWidth;
    private int boxHeight;
    /**
     * Counts paints of the text page. An arrow takes the bright colour and moves 2 pixels when its
     * counter is a multiple of 10, so it flashes one paint in ten.
     */
    private int blinkCounter;
    private int blinkCounter2;
    /**
     * Rows of the boarding list: the all-units row, an optional tow-release row, then one row per
     * listed unit.
     */
    private String[] listItems;
    /**
     * Selects the side that the shared screens show: soldiers and the first inventory
     * (GameMap.effects) when true, tanks and the second inventory (GameMap.buffs) when false.
     */
    private boolean onPlayerSide;
    /**
     * First inventory entry shown in the item list window.
     */
    private int listOffset;
    /**
     * Rows that fit in the list currently shown. The item screen, the shop and the equipment
     * chooser each set it on entry from the font height.
     */
    private int visibleRows;
    /**
     * Panel width of the item and settings screens: the screen width minus 30 pixels on each side.
     */
    private final int panelW = GameView.screenWidth - 60;
    private final int shopWidth = GameView.screenWidth - 60;
    /**
     * Row height of the item list: font height plus 12, so a 16-pixel font gives 28.
     */
    private final int rowHeight = GameView.font.getHeight() + 12;
    /**
     * Use/discard popup of the item list. detailAction 0 means use and 1 means discard.
     */
    private boolean detailOpen;
    private int detailAction;
    /**
     * False when the chosen entry is equipment (kind 1 or 3). Use then shows a refusal, and
     * selectedItem keeps its earlier value.
     */
    private boolean itemUsable;
    private boolean messageShown;
    /**
     * Highlighted target row in the use picker.
     */
    private int subCursor;
    /**
     * drawBackground draws nothing while this is false. Input handlers and running animations set
     * it, and drawBackground clears it once the card has reached its place.
     */
    public boolean needsRedraw;
    /**
     * Draw order in drawBackground: false puts the card under the bottom panel, true puts it on
     * top.
     */
    private boolean fromLeft = false;
    /**
     * Action picker of the status screen (change, remove, upgrade). While it is open, keys move
     * pickIndex and confirm runs applyAction.
     */
    private boolean numberPickOpen;
    /**
     * Row of the action picker. applyAction reads it as 0 change, 1 remove and 2 upgrade; state 4
     * sets 2 directly to go straight to upgrading.
     */
    private int pickIndex;
    /**
     * labelTable[2] indices shown by the action picker, one per row. It is created once as {0, 1,
     * 4}.
     */
    private int[] pickValues;
    /**
     * Earlier states, ten deep. stackTop is the index of the newest entry and is -1 when the stack
     * is empty.
     */
    private static int[] stateStack;
    private static int stackTop;
    /**
     * Candidates of the equipment chooser, grown one at a time by addEquipment. It stays null when
     * nothing matched.
     */
    private Equipment[] equipList;
    /**
     * Row within the chooser window. The candidate is equipScroll + equipCursor.
     */
    private int equipCursor;
    private int equipScroll;
    /**
     * Part currently in the slot being changed. Its values fill partValues, the left side of the
     * comparison.
     */
    private Equipment selectedPart;
    /**
     * Text of the current part's values. prepareParts fills it only while it is null, so it stays
     * fixed while the cursor moves over candidates.
     */
    private String[] partValues;
    /**
     * Text of the highlighted candidate's values, refilled by prepareParts on every cursor move.
     */
    private String[] partLabels;
    /**
     * Per comparison line, the labelTable row (partIconA) and index (partIconB) of the label drawn
     * above the values.
     */
    private int[] partIconA;
    /**
     * Paints since the timed message appeared. The message closes itself after 15 paints, and a
     * key can close it after 5.
     */
    private int messageTimer = 0;
    private int[] partIconB;
    /**
     * Unit whose parts and stats are shown: a Soldier on the player side and a Tank on the other,
     * cast accordingly wherever it is read.
     */
    private GameMap selectedVehicle;
    /**
     * Slots that the status screen lists and that change, remove and upgrade act on. For a tank
     * this is the three-slot view built by trimParts.
     */
    private Equipment[] partSlots;
    /**
     * Tank slots listed in state 4. It is an empty array of three when the soldier has no tank or
     * the status screen is being opened.
     */
    private Equipment[] vehicleParts;
    /**
     * The chosen soldier's equips array, listed on the soldier side of state 4.
     */
    private Equipment[] soldierParts;
    /**
     * Upgrade panel open over state 4 or 5. handleInput then sends keys to handleRepair.
     */
    private boolean repairMode;
    /**
     * labelTable indices (with their rows in slotIconIds) for the upgrade panel rows: the level
     * bar, the stats, the cost and the money.
     */
    private int[] slotIcons;
    private int[] slotIconIds;
    /**
     * Stats before the upgrade, in the order of the panel rows. upgradedValues holds the stats at
     * repairLevel, with the total cost in its last cell.
     */
    private int[] currentValues;
    private int[] upgradedValues;
    /**
     * Level that the upgrade panel would raise the part to. It runs from the part's level + 1 up
     * to 9.
     */
    private byte repairLevel;
    /**
     * Yes/no box over the upgrade panel. confirmYes is the highlighted button and is yes by
     * default.
     */
    private boolean confirmOpen = false;
    private boolean confirmYes = true;
    /**
     * Tab of state 7: 0 save slots, 1 volume, 2 help text.
     */
    public int tabIndex;
    /**
     * Number of tabs in state 7. navigateTab stops at tabCount - 1 rather than wrapping.
     */
    private byte tabCount = 3;
    /**
     * Row of the message log window. The highlighted message is scrollOffset + scrollCursor, where
     * scrollOffset is the first message shown.
     */
    public static int scrollCursor;
    public static int scrollOffset;
    /**
     * The message log is kept as three parallel arrays indexed alike. addMessage, removeMessage
     * and updateMessage keep them in step.
     */
    public static String[] messageTitles;
    public static String[] messageBodies;
    public static int[] messageIds;
    /**
     * Number of messages, kept beside the arrays. The log scrolls within this count.
     */
    public static int messageCount = 0;
    /**
     * Rows that the log shows at once. It is set to 3 on entry.
     */
    public static int visibleMessages;
    /**
     * Row of the save-slot list, and also of the volume list. navigateTab resets it when the tab
     * changes.
     */
    private int archiveCursor;
    /**
     * Two summary strings per save slot. A null first string marks an empty slot.
     */
    private String[][] archiveSlots;
    private static byte archiveSlotCount = 3;
    private String[] settingsItems =
    {
        "大",
        "中",
        "小",
        "关"
    };
    /**
     * Save/load popup over a filled slot. archiveAction 0 saves and 1 loads.
     */
    private boolean archiveOpen;
    private int archiveAction;
    /**
     * Set when back leaves state 4 or 5. The pop lands on state 12, whose next paint draws the
     * menu bar once and then clears this flag.
     */
    private boolean leaveAfterRepair;
    /**
     * Numbers of the stat column on the status screen, with statIcons and statTypes as their
     * labels. When statsReady is false the column is hidden.
     */
    private int[] statValues;
    private int[] statIcons;
    private int[] statTypes;
    private boolean statsReady;
    /**
     * Prop chosen from the item list for use or for reloading. It is set only when the entry is
     * usable.
     */
    private Prop selectedItem;
    /**
     * Stack size of selectedItem when it was chosen. A value of 1 or less means using it empties
     * the entry, so the list cursor steps up.
     */
    private int selectedItemCount;
    /**
     * 0 makes confirm in state 5 reload the highlighted slot from selectedItem. The menu paths set
     * 1, which opens the action picker instead.
     */
    private int equipEntryMode = 0;
    /**
     * Animated sprites of the chosen soldier and its tank, loaded by the unit picker. resetFields
     * drops the tank sprite.
     */
    private Sprite soldierSprite;
    private Sprite tankSprite;
    /**
     * Every drawIcon call draws labelTable[row][index] as text, so the icon arguments throughout
     * this screen select words from this table.
     */
    private static String[][] labelTable;
    /**
     * Six status-effect names passed to drawLabels on the status screen.
     */
    public static String[] statusNames;
    /**
     * Eleven equal cells wide. Every caller passes width / 11 as the cell width, and the cell at
     * offset 10 is the one drawn between a current and a maximum value.
     */
    public static Image numberImage;
    /**
     * Three equal cells: drawDetailPanel shows the middle one for reached levels, the first for
     * empty ones and the last for levels being bought.
     */
    private static Image tileImage;
    /**
     * Two halves side by side. The highlighted slot's button shows the right half and the other
     * buttons show the left half.
     */
    private static Image changeImage;
    /**
     * Two halves stacked. The left soft key shows the lower half and the right soft key shows the
     * upper half.
     */
    public static Image arrowImage;
    /**
     * First line shown of a scrolling info or message text. It advances one line after more than
     * 50 counts of textScrollTimer and wraps back to 0.
     */
    private short textScroll;
    private short textScrollTimer;
    /**
     * Slide-in speed. It grows by one on every background repaint and each step moves by its
     * square; resetFields puts it back to 3.
     */
    private int slideAccel = 3;
    /**
     * Text used by both the timed message and the yes/no box.
     */
    private String messageText = "";
    /**
     * Info text box of the item list and the shop, created on first use.
     */
    private RichText infoBox;
    /**
     * Position of the menu bar: 0, 1 and 2 draw it 80, 40 and 10 percent off the left edge, and 3
     * and above draw it fully in. Input on the bar waits until it passes 3.
     */
    private static short slideStep;
    /**
     * Makes state 7 a load-only save screen: tabs are locked to 0, confirm loads a filled slot at
     * once, and back sends event 1002 instead of popping.
     */
    public boolean autoMode = false;
    /**
     * Locks state 7 on the volume tab. Back then also sends event 1002 instead of popping.
     */
    public boolean autoFight = false;
    /**
     * +1 while the bar slides in and -1 once closing has been asked for. update adds it to
     * slideStep.
     */
    private short stepDirection;
    /**
     * Living tanks of the party in route order, built when a tank-side prop is used. It is null
     * when no tank is alive.
     */
    private Tank[] tankList;

    /**
     * Starts with nextState 1; resetGame must run before paint or handleInput, because it allocates
     * stateStack.
     */
    public WarScreen()
    {
        nextState = 1;
    }

    /**
     * Builds the label and status tables once, then loads the number strip and the soft-key
     * arrows. It must run before any paint, because drawIcon and all digit drawing read these.
     */
    public static void loadResources()
    {
        if (labelTable == null)
        {
            // Row 0 holds stat names, row 1 part and item names, row 2 action names and row 3 tab
            // titles; the indices used all over this class point into these rows.
            labelTable = new String[][]
            {
                {
                    "姓名", "级别", "战车", "血量", "护甲", "攻击", "防御", "命中", "暴击", "状态",
                    "经验", "资金", "范围", "弹量", "装甲", "机动", "回避", "速度"
                }, {
                    "主炮", "副炮", "导弹", "引擎", "强度", "道具", "衣服", "护甲", "武器", "数量"
                }, {
                    "更换", "卸载", "使用", "丢弃", "改造", "费用", "取消", "记录", "音量", "存档",
                    "读档", "帮助", "商店", "物品", "价格", "确定", "任务"
                }, {
                    "人员状态", "战车状态", "人员物品", "战车物品", "人员装备", "战车装备", "攻击速率", "主炮弹量", "导弹数量"
                }
            };
        }
        if (statusNames == null)
        {
            statusNames = new String[]
            {
                "燃烧", "中毒", "腐蚀", "冰冻", "混乱", "电磁"
            };
        }

        // The two images are loaded on every call, unlike the tables, which are built only while
        // null.
        numberImage = ImageLoader.loadImage(numberImage, "/ui/num.png");
        arrowImage = ImageLoader.loadImage(arrowImage, "/ui/selorback.png");
    }

    /**
     * Puts the menu back into its opening state: bar off screen and sliding in, empty state stack,
     * first rows selected and no popup or message showing.
     */
    public final void resetGame()
    {
        screenState = 0;
        slideStep = 0;
        stepDirection = 1;
        stackTop = -1;
        // A fresh ten-entry stack on every reset, with stackTop at -1, so earlier saved states are
        // dropped.
        stateStack = new int[10];
        mainMenuIndex = 0;
        subMenuIndex = 0;
        listCursor = 0;
        partCursor = 0;
        messageShown = false;
        popupShown = false;
        // Slot summaries come from SaveManager only when the array is missing (first use, or after
        // releaseResources); setArchive keeps them current afterwards.
        if (archiveSlots == null)
        {
            archiveSlots = new String[archiveSlotCount][2];
            for (int i = 0; i < archiveSlots.length; i++)
            {
                archiveSlots[i] = SaveManager.loadInfo(i);
            }
        }
    }

    public final void requestRedraw()
    {
        needsRedraw = true;
    }

    /**
     * Draws the screen that screenState names, then the overlays in fixed order: the discard
     * quantity popup, the yes/no box and the timed message, so a later one covers an earlier one.
     */
    public final void paint(Graphics graphics)
    {
        switch (screenState)
        {
            // Boarding list drawn just above the bar. It is six wide characters wide with one row
            // per listItems entry, then falls through so the bar is drawn too.
            case 2:
            {
                int width = GameView.font.stringWidth("啊啊啊啊啊啊");
                int height = (GameView.font.getHeight() + 2) * listItems.length + 8;
                // The box ends 71 pixels above the bottom (50 of bar plus 21). Example: height
                // 320, font 16, 3 rows gives height 18 * 3 + 8 = 62 and top 320 - 62 - 71 = 187.
                int top = GameView.screenHeight - height - 50 - 21;
                fillRoundBox(graphics, 27, top, width, height);
                top += 4;
                for (int i = 0; i < listItems.length; i++)
                {
                    if (i == subMenuIndex)
                    {
                        drawGradientFrame(graphics, 31, top + i * (GameView.font.getHeight() + 2) - 1, width - 8, GameView.font.getHeight() + 2);
                        graphics.setColor(0xFFFFFF);
                    }
                    else
                    {
                        graphics.setColor(0x38E900);
                    }
                    // Each name is centred in the box from its own string width.
                    graphics.drawString(listItems[i], 27 + (width - GameView.font.stringWidth(listItems[i])) / 2, top + i * (GameView.font.getHeight() + 2), 0);
                }
            }
            // falls through: the menu bar stays visible under the boarding list
            case 0:
                drawMainMenuLabels(graphics);
                // Clears BeginMidlet.world.drawable on every paint of the bar. update and popState
                // set it again when the bar closes.
                BeginMidlet.world.drawable = false;
                break;
            case 1:
                // Plain text page, drawn the same way as the help tab of state 7.
                drawTextPage(graphics);
                break;
            // Item list. A box grows to full height first; the header then slides down, and the
            // rows and info text appear.
            case 3:
            {
                drawBackground(graphics);
                if (animPhase == 0)
                {
                    // Height grows by animStep squared per paint up to 175. From animStep 4 it
                    // reads 16, 41, 77, 126 and then 175.
                    panelWidth = (short) Math.min(panelWidth + animStep * animStep, 175);
                    animStep++;
                }
                // Once the panel is full height, animPhase becomes targetPhase and the contents
                // below start drawing.
                if (panelWidth == 175)
                {
                    animPhase = targetPhase;
                }
                fillRoundBox(graphics, 30, 51, panelW, panelWidth);
                if (animPhase == targetPhase)
                {
                    // Header drops 8 pixels per paint from -41: -33, -25, -17, then -12. Until it
                    // arrives, needsRedraw keeps the background repainting.
                    slideOffset = (short) Math.min(slideOffset + 8, slideTarget);
                    if (slideOffset < slideTarget)
                    {
                        needsRedraw = true;
                    }
                    int side = 0;
                    Item[] inventory = null;
                    int[] counts = null;
                    int total = 0;
                    // Reads the first inventory on the player side and the second otherwise. When
                    // the chosen one is null, inventory stays null and total 0, so the loop draws
                    // no rows.
                    if (onPlayerSide)
                    {
                        if (GameMap.effects != null)
                        {
                            side = 0;
                            inventory = GameMap.effects;
                            total = GameMap.effectTotal;
                            counts = GameMap.effectCounts;
                        }
                    }
                    else if (GameMap.buffs != null)
                    {
                        side = 1;
                        inventory = GameMap.buffs;
                        total = GameMap.buffTotal;
                        counts = GameMap.buffCounts;
                    }
                    // Tab labels 2 and 3 of row 3; side decides which of the two is drawn, with an
                    // arrow pointing at the other.
                    drawTabHeader(graphics, 3, 2, 3, side, tabX, slideOffset);
                    int rowY = 0;
                    // Visible window: entries listOffset up to listOffset + visibleRows - 1, cut
                    // off at total.
                    for (int i = listOffset; i < listOffset + visibleRows && i < total; i++)
                    {
                        // Null entries take no row, because rowY only advances for drawn entries.
                        if (inventory[i] != null)
                        {
                            int color;
                            // The highlighted row is the one at listCursor + listOffset; it gets
                            // the gradient frame and brighter text.
                            if (i == listCursor + listOffset)
                            {
                                drawGradientFrame(graphics, 35, rowY + 56, panelW - 10, rowHeight);
                                color = 0x95FFFF;
                            }
                            else
                            {
                                color = 0x29ACC0;
                            }
                            Item item = inventory[i];
                            int count = counts[i];
                            int textY = rowY + 58 + 6;
                            // Count column starts three quarters of the way across the panel;
                            // names start one label width plus 10 pixels from the icon.
                            int countX = 45 + panelW * 3 / 4;
                            // Kinds 0 and 2 are props loaded by loadItemList; kinds 1 and 3 are
                            // Equipment, so the cast is needed to read partType for the label.
                            switch (item.kind)
                            {
                                case 0:
                                case 2:
                                {
                                    drawIcon(graphics, 1, 5, 45, textY);
                                    int nameX = 45 + (GameView.font.stringWidth(labelTable[1][0]) + 10);
                                    graphics.setColor(color);
                                    graphics.drawString(item.itemName, nameX, textY, 0);
                                    graphics.drawString(new StringBuffer().append("").append(count).toString(), countX, textY, 0);
                                    break;
                                }
                                case 1:
                                case 3:
                                {
                                    // partType picks the row-1 label: 1 index 8, 3 index 6, 4
                                    // index 7, 5 index 0, 6 index 1, 7 index 2, 8 index 3; other
                                    // types draw no label.
                                    switch (((Equipment) item).partType)
                                    {
                                        case 1:
                                            drawIcon(graphics, 1, 8, 45, textY);
                                            break;
                                        case 3:
                                            drawIcon(graphics, 1, 6, 45, textY);
                                            break;
                                        case 4:
                                            drawIcon(graphics, 1, 7, 45, textY);
                                            break;
                                        case 5:
                                            drawIcon(graphics, 1, 0, 45, textY);
                                            break;
                                        case 6:
                                            drawIcon(graphics, 1, 1, 45, textY);
                                            break;
                                        case 7:
                                            drawIcon(graphics, 1, 2, 45, textY);
                                            break;
                                        case 8:
                                            drawIcon(graphics, 1, 3, 45, textY);
                                            break;
                                        default:
                                            break;
                                    }
                                    int nameX = 45 + (GameView.font.stringWidth(labelTable[1][0]) + 10);
                                    graphics.setColor(color);
                                    graphics.drawString(item.itemName, nameX, textY, 0);
                                    graphics.drawString(new StringBuffer().append("").append(count).toString(), countX, textY, 0);
                                    break;
                                }
                                default:
                                    break;
                            }
                            graphics.setColor(0x95FFFF);
                            if (infoBox == null)
                            {
                                infoBox = new RichText();
                            }
                            infoBox.setColor(0x95FFFF);
                            // The info box shows the highlighted entry's text, two lines high and
                            // nearly the screen's width, at y 255.
                            infoBox.layout(inventory[listCursor + listOffset].infoText, GameView.screenWidth - 20, GameView.font.getHeight() + 5 << 1, 0, 0);
                            int lineCount = RichText.getLineCount();
                            infoBox.drawLines(graphics, 13, 255, textScroll);
                            // Text longer than two lines scrolls one line after more than 50
                            // counts and wraps once the last two lines were shown. With 5 lines
                            // textScroll runs 0, 1, 2, 3, then back to 0.
                            if (lineCount > 2 && textScrollTimer++ > 50)
                            {
                                textScroll++;
                                needsRedraw = true;
                                textScrollTimer = 0;
                                if (textScroll + 2 > lineCount)
                                {
                                    textScroll = 0;
                                }
                            }
                            // Rows are rowHeight plus 2 pixels apart.
                            rowY += rowHeight + 2;
                        }
                    }
                    // The use/discard popup takes precedence over the target list; only one of the
                    // two is drawn at a time.
                    if (detailOpen)
                    {
                        drawDetailMenu(graphics);
                    }
                    else if (useMenuOpen)
                    {
                        drawTabList(graphics);
                    }
                    // After a use, the target list stays drawn until the next key clears
                    // actionPending.
                    if (actionPending)
                    {
                        drawTabList(graphics);
                    }
                }
                // Drawn even before the contents appear, so the discard confirm popup is never
                // hidden by the grow animation.
                if (itemActionOpen)
                {
                    drawPopupMenu(graphics);
                }
                break;
            }
            // Part screen. A centred box grows to 190 pixels, then the money box, the tab and the
            // three part rows of the current side appear.
            case 4:
            {
                drawBackground(graphics);
                int left = (GameView.screenWidth - panelW) / 2;
                if (animPhase == 0)
                {
                    // Grows in the same way: 16, 41, 77, 126, then exactly 190.
                    panelOffset = (short) Math.min(panelOffset + animStep * animStep, 190);
                    animStep++;
                }
                if (panelOffset == 190)
                {
                    animPhase = targetPhase;
                }
                // The box's top moves up by half the growth, so it opens from its middle line at y
                // 125.
                fillRoundBox(graphics, left, 30 + (190 - panelOffset) / 2, panelW, panelOffset);
                // The money box is 96 pixels wide, centred and 225 down; the fills that follow
                // draw its two-colour bracket.
                int moneyX = (GameView.screenWidth - 96) / 2;
                if (animPhase == targetPhase)
                {
                    slideOffset = (short) Math.min(slideOffset + 8, slideTarget);
                    if (slideOffset < slideTarget)
                    {
                        needsRedraw = true;
                    }
                    graphics.setColor(0x1D0C36);
                    graphics.fillRect(moneyX - 10, 220, 4, 225 + (GameView.font.getHeight() + 6) / 2 - 220);
                    graphics.fillRect(moneyX + 96 + 6, 220, 4, 225 + (GameView.font.getHeight() + 6) / 2 - 220);
                    graphics.fillRect(moneyX - 10, 225 + (GameView.font.getHeight() + 6) / 2, 10, 1);
                    graphics.fillRect(moneyX + 96, 225 + (GameView.font.getHeight() + 6) / 2, 10, 1);
                    graphics.fillRect(moneyX - 10, 225 + (GameView.font.getHeight() + 6) / 2 - 3, 10, 1);
                    graphics.fillRect(moneyX + 96, 225 + (GameView.font.getHeight() + 6) / 2 - 3, 6, 1);
                    graphics.setColor(0x2F5515);
                    graphics.fillRect(moneyX - 9, 221, 2, 225 + (GameView.font.getHeight() + 6) / 2 - 220 - 2);
                    graphics.fillRect(moneyX + 96 + 7, 221, 2, 225 + (GameView.font.getHeight() + 6) / 2 - 220 - 2);
                    graphics.fillRect(moneyX - 9, 225 + (GameView.font.getHeight() + 6) / 2 - 2, 9, 2);
                    graphics.fillRect(moneyX + 96, 225 + (GameView.font.getHeight() + 6) / 2 - 2, 9, 2);
                    fillRoundBox(graphics, moneyX, 225, 96, GameView.font.getHeight() + 6);
                    // Label 11 of row 0 precedes the money digits.
                    drawIcon(graphics, 0, 11, moneyX + 5, 228);
                    graphics.setColor(0x3D5015);
                    graphics.fillRect(moneyX + 5 + GameView.font.stringWidth(labelTable[0][0]) + 1, 230,
                        96 - (5 + GameView.font.stringWidth(labelTable[0][0]) + 3), GameView.font.getHeight() - 3);
                    GameUtil.drawDigits(graphics, numberImage, GameMap.money, moneyX + 5 + GameView.font.stringWidth(labelTable[0][0]) + 3, 232, numberImage.getWidth() / 11);
                    // Both sides use label 4 of row 2 as their tab; the tank side moves it 50
                    // pixels right and lists vehicleParts.
                    if (onPlayerSide)
                    {
                        drawTabHeader(graphics, 2, 4, 4, 0, tabX, slideOffset);
                        drawPartRows(graphics, left + 20, 70, soldierParts);
                    }
                    else
                    {
                        drawTabHeader(graphics, 2, 4, 4, 1, tabX + 50, slideOffset);
                        drawPartRows(graphics, left + 20, 70, vehicleParts);
                    }
                }
                // The upgrade panel draws over the part rows unless the action picker is open.
                if (!numberPickOpen && repairMode)
                {
                    drawDetailPanel(graphics);
                }
                break;
            }
            // Status screen. Two boxes grow, then the unit's sprite, name, health, three slots and
            // stat column appear.
            case 5:
            {
                drawBackground(graphics);
                int width = GameView.screenWidth - 60;
                int left = (GameView.screenWidth - width) / 2;
                if (animPhase == 0)
                {
                    // Upper box grows 16, 41, 67 and lower box 16, 41, 77, 124. animPhase changes
                    // only when both have stopped.
                    panelOffset = (short) Math.min(panelOffset + animStep * animStep, 67);
                    panelHeight = (short) Math.min(panelHeight + animStep * animStep, 124);
                    animStep++;
                }
                if (panelOffset == 67 && panelHeight == 124)
                {
                    animPhase = targetPhase;
                }
                // Both boxes open from their middles: y is shifted by half the height still to
                // grow.
                fillRoundBox(graphics, left, 35 + (67 - panelOffset) / 2, width, panelOffset);
                fillRoundBox(graphics, left, 107 + (124 - panelHeight) / 2, width, panelHeight);
                if (animPhase == targetPhase)
                {
                    slideOffset = (short) Math.min(slideOffset + 8, slideTarget);
                    if (slideOffset < slideTarget)
                    {
                        needsRedraw = true;
                    }
                    if (onPlayerSide)
                    {
                        // Soldier side shows hp3 over maxHp3 and the soldier sprite; the tank
                        // branch below shows hp2 over maxHp2 and the tank sprite.
                        Soldier soldier = (Soldier) selectedVehicle;
                        int spriteX = left + soldierSprite.getWidth() / 2 + 12;
                        int spriteY = 102 - GameView.font.getHeight() - 6;
                        drawTabHeader(graphics, 3, 0, 1, 0, tabX, slideOffset);
                        soldierSprite.draw(graphics, spriteX, spriteY);
                        soldierSprite.nextFrame();
                        // Status effect names are drawn next to the sprite by the unit itself.
                        selectedVehicle.drawLabels(graphics, statusNames, left + 5, spriteY + 3);
                        int valueX = 90 + GameView.font.stringWidth(labelTable[0][0]) + 5;
                        drawIcon(graphics, 0, 0, 90, 45);
                        graphics.setColor(0x95FFFF);
                        graphics.drawString(soldier.title, valueX, 42, 0);
                        int rowY = 42 + (GameView.font.getHeight() + 2);
                        drawIcon(graphics, 0, 3, 90, rowY);
                        valueX += 5;
                        // drawDigits returns the width it drew, so the separator cell and the
                        // maximum follow right after the current value.
                        int slashX = valueX + GameUtil.drawDigits(graphics, numberImage, soldier.hp3, valueX, rowY + 5, numberImage.getWidth() / 11);
                        GameUtil.drawClippedImage(graphics, numberImage, slashX + 1, rowY + 5, numberImage.getWidth() / 11 * 10, 0, numberImage.getWidth() / 11, 7);
                        int maxX = slashX + (numberImage.getWidth() / 11 + 2);
                        GameUtil.drawDigits(graphics, numberImage, soldier.maxHp3, maxX, rowY + 5, numberImage.getWidth() / 11);
                    }
                    else
                    {
                        Tank tank = (Tank) selectedVehicle;
                        int spriteX = left + tankSprite.getWidth() / 2 + 3;
                        int spriteY = 102 - GameView.font.getHeight() - 6;
                        drawTabHeader(graphics, 3, 0, 1, 1, tabX, slideOffset);
                        tankSprite.draw(graphics, spriteX, spriteY);
                        tankSprite.nextFrame();
                        selectedVehicle.drawLabels(graphics, statusNames, left + 5, spriteY + 3);
                        int valueX = 90 + GameView.font.stringWidth(labelTable[0][0]) + 5;
                        drawIcon(graphics, 0, 2, 90, 45);
                        graphics.setColor(0x95FFFF);
                        graphics.drawString(tank.title, valueX, 42, 0);
                        int rowY = 42 + GameView.font.getHeight();
                        drawIcon(graphics, 0, 4, 90, rowY);
                        valueX += 5;
                        int slashX = valueX + GameUtil.drawDigits(graphics, numberImage, tank.hp2, valueX, rowY + 5, numberImage.getWidth() / 11);
                        GameUtil.drawClippedImage(graphics, numberImage, slashX + 1, rowY + 5, numberImage.getWidth() / 11 * 10, 0, numberImage.getWidth() / 11, 7);
                        int maxX = slashX + (numberImage.getWidth() / 11 + 2);
                        GameUtil.drawDigits(graphics, numberImage, tank.maxHp2, maxX, rowY + 5, numberImage.getWidth() / 11);
                    }
                    // Slot rows start at y 122 and the stat column at three quarters of the screen
                    // height plus 15.
                    drawSlotRows(graphics, left + 13, 122);
                    drawPartColumn(graphics, GameView.screenHeight * 3 / 4 + 15);
                }
                // The picker wins over the upgrade panel; the break skips drawDetailPanel.
                if (numberPickOpen)
                {
                    drawActionPicker(graphics);
                    break;
                }
                if (repairMode)
                {
                    drawDetailPanel(graphics);
                }
                break;
            }
            case 6:
                drawMessageList(graphics);
                break;
            // Save, volume and help tabs. The header depends on autoMode, autoFight and tabIndex;
            // the body only on tabIndex.
            case 7:
            {
                drawBackground(graphics);
                slideOffset = (short) Math.min(slideOffset + 8, slideTarget);
                if (slideOffset < slideTarget)
                {
                    needsRedraw = true;
                }
                // autoMode shows label 7 with no right tab, and autoFight shows label 8 alone.
                // Otherwise tab 0 shows labels 7 and 8, and tabs 1 and 2 show labels 8 and 11 with
                // the arrow on the other side.
                if (autoMode)
                {
                    drawTabHeader(graphics, 2, 7, -1, tabIndex, tabX, slideOffset);
                }
                else if (autoFight)
                {
                    drawTabHeader(graphics, 2, 8, -1, 0, tabX, slideOffset);
                }
                else
                {
                    switch (tabIndex)
                    {
                        case 0:
                            drawTabHeader(graphics, 2, 7, 8, tabIndex, tabX, slideOffset);
                            break;
                        case 1:
                            drawTabHeader(graphics, 2, 8, 11, 0, tabX, slideOffset);
                            break;
                        case 2:
                            drawTabHeader(graphics, 2, 8, 11, 1, tabX, slideOffset);
                            break;
                        default:
                            break;
                    }
                }
                // Tab 0 lists the save slots, tab 1 the volume options and tab 2 the help text.
                switch (tabIndex)
                {
                    case 0:
                        drawArchiveSlots(graphics);
                        if (archiveOpen)
                        {
                            drawActionMenu(graphics);
                        }
                        break;
                    case 1:
                        drawSettings(graphics);
                        break;
                    case 2:
                        drawTextPage(graphics);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 8:
                drawConfirmBox(graphics);
                break;
            case 9:
                drawEquipList(graphics);
                break;
            // Shop. Header, item table, money and the info text of the highlighted entry; the
            // confirm/cancel popup draws on top.
            case 10:
            {
                drawBackground(graphics);
                slideOffset = (short) Math.min(slideOffset + 8, slideTarget);
                if (slideOffset < slideTarget)
                {
                    needsRedraw = true;
                }
                // Header is label 12 of row 2 when buying and label 5 of row 1 when selling.
                if (itemMode == 0)
                {
                    drawTabHeader(graphics, 2, 12, -1, 0, tabX, slideOffset);
                }
                else
                {
                    drawTabHeader(graphics, 1, 5, -1, 0, tabX, slideOffset);
                }
                drawItemList(graphics, 52);
                int moneyX = (GameView.screenWidth >> 1) + 20;
                drawIcon(graphics, 0, 11, moneyX, 214);
                int digitsX = moneyX + (GameView.font.stringWidth(labelTable[0][0]) + 5);
                GameUtil.drawDigits(graphics, numberImage, GameMap.money, digitsX, 219, numberImage.getWidth() / 11);
                // The info box is 200 wide and centred, and it is only drawn when the list has a
                // highlighted entry with text.
                int boxLeft = GameView.screenWidth - 200 >> 1;
                if (items != null && items.length != 0 && items[itemPage + itemCursor] != null
                    && items[itemPage + itemCursor].infoText != null)
                {
                    int textX = boxLeft + 10;
                    int textY = 244 + 10;
                    if (infoBox == null)
                    {
                        infoBox = new RichText();
                    }
                    infoBox.setColor(0x38E900);
                    infoBox.layout(items[itemPage + itemCursor].infoText, 200, GameView.font.getHeight() + 5 << 1, 0, 0);
                    infoBox.drawLines(graphics, textX - 7, textY - 7, 0);
                }
                if (itemActionOpen)
                {
                    drawPopupMenu(graphics);
                }
                break;
            }
            // Only the background: its slide-in runs inside drawBackground until softKeysVisible
            // lets update move on.
            case 11:
                drawBackground(graphics);
                break;
            // Unit picker, hidden while the yes/no box is up. After a back from states 4 or 5 it
            // also draws the bar once.
            case 12:
                if (!confirmOpen)
                {
                    drawUnitList(graphics);
                    if (leaveAfterRepair)
                    {
                        drawMainMenuLabels(graphics);
                        leaveAfterRepair = false;
                        BeginMidlet.world.drawable = false;
                    }
                }
                break;
            default:
                break;
        }
        // Discard quantity popup: the count label, the two-digit quantity and small markers under
        // it.
        if (popupShown)
        {
            int left = GameView.screenWidth - 98 >> 1;
            int top = GameView.screenHeight - 38 >> 1;
            graphics.setColor(0);
            graphics.fillRect(left, top, 98, 38);
            graphics.setColor(0x2B48);
            graphics.fillRect(left + 2, top + 2, 94, 34);
            drawIcon(graphics, 1, 9, left + 12, top + 12);
            int textX = left + 62;
            int textY = top + (38 - GameView.font.getHeight() >> 1);
            graphics.setColor(0x95FFFF);
            // Values below 10 get a leading zero: 7 shows as 07, 12 as 12.
            if (quantity < 10)
            {
                graphics.drawString(new StringBuffer().append("0").append(quantity).toString(), textX, textY + 1, 0);
            }
            else
            {
                graphics.drawString(new StringBuffer().append("").append(quantity).toString(), textX, textY + 1, 0);
            }
            GameUtil.drawStepLine(graphics, textX, textY + GameView.font.getHeight(), textX + 7, textY + GameView.font.getHeight(), textX + 4, textY + GameView.font.getHeight() + 4);
            GameUtil.drawStepLine(graphics, textX, textY + GameView.font.getHeight() + 4, textX, textY + GameView.font.getHeight() + 4, textX + 4, textY + GameView.font.getHeight());
        }
        // Yes/no box sized to messageText plus 20 pixels, two text rows high, with the buttons
        // right-aligned in the lower row.
        if (confirmOpen)
        {
            int width = GameView.font.stringWidth(messageText) + 20;
            int height = GameView.font.getHeight() + 10 << 1;
            int left = GameView.screenWidth - width >> 1;
            int top = GameView.screenHeight - height >> 1;
            int buttonWidth = GameView.font.stringWidth("确定") + 8;
            fillRoundBox(graphics, left, top, width, height);
            graphics.setColor(0x95FFFF);
            graphics.drawString(messageText, left + (width - GameView.font.stringWidth(messageText) >> 1), top + 5, 0);
            // The chosen button is yellow and drawn one pixel higher than the other.
            if (confirmYes)
            {
                graphics.setColor(0xFFFF00);
                graphics.drawString("确定", left + width - ((buttonWidth << 1) + 11), top + GameView.font.getHeight() + 14, 0);
                graphics.setColor(0xFFFFFF);
                graphics.drawString("取消", left + width - (buttonWidth + 5), top + GameView.font.getHeight() + 15, 0);
            }
            else
            {
                graphics.setColor(0xFFFFFF);
                graphics.drawString("确定", left + width - ((buttonWidth << 1) + 10), top + GameView.font.getHeight() + 15, 0);
                graphics.setColor(0xFFFF00);
                graphics.drawString("取消", left + width - (buttonWidth + 6), top + GameView.font.getHeight() + 14, 0);
            }
        }
        // Timed message: messageTimer grows on each paint and the box closes once it exceeds 15,
        // so it lasts 16 paints unless a key closes it.
        if (messageShown)
        {
            messageTimer++;
            int width = GameView.font.stringWidth(messageText) + 20;
            int height = GameView.font.getHeight() + 10;
            int left = GameView.screenWidth - width >> 1;
            int top = GameView.screenHeight - height >> 1;
            drawFrame(graphics, left, top, width, height, 0x164915);
            left += 3;
            top += 3;
            graphics.setColor(0x95FFFF);
            graphics.drawString(messageText, left + (width - GameView.font.stringWidth(messageText) >> 1), top + (height - GameView.font.getHeight() >> 1), 0);
            if (messageTimer > 15)
            {
                messageShown = false;
                messageTimer = 0;
            }
        }
    }

    /**
     * Scrollable text page with blinking up and down arrows. They show only when more text lies
     * above (textOffset > 0) or below (textOffset + visibleLines < totalLines).
     */
    private void drawTextPage(Graphics graphics)
    {
        drawBackground(graphics);
        // The text starts textOffset lines down, at y 50, centred on boxWidth.
        textBox.drawLines(graphics, (GameView.screenWidth - boxWidth >> 1) - 7, 50, textOffset);
        if (textOffset > 0)
        {
            short arrowX;
            int arrowY;
            if (blinkCounter % 10 != 0)
            {
                graphics.setColor(0x2092A4);
                arrowX = (short) (GameView.screenWidth * 3 / 4);
                arrowY = 43;
            }
            else
            {
                graphics.setColor(0x95FFFF);
                arrowX = (short) (GameView.screenWidth * 3 / 4);
                arrowY = 41;
            }
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            GameUtil.drawStepLine(graphics, arrowX + 4, arrowY, arrowX, arrowY + 4, arrowX + 7, arrowY + 4);
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            needsRedraw = true;
        }
        if (textOffset + visibleLines < totalLines)
        {
            short arrowX;
            short arrowY;
            if (blinkCounter2 % 10 != 0)
            {
                graphics.setColor(0x2092A4);
                arrowX = (short) (GameView.screenWidth * 3 / 4);
                arrowY = (short) (GameView.screenHeight - 30);
            }
            else
            {
                graphics.setColor(0x95FFFF);
                arrowX = (short) (GameView.screenWidth * 3 / 4);
                arrowY = (short) (GameView.screenHeight - 32);
            }
            // The down arrow is clipped to its own 7-by-4 box.
            graphics.setClip(arrowX, arrowY, 7, 4);
            GameUtil.drawStepLine(graphics, arrowX, arrowY, arrowX + 7, arrowY, arrowX + 3, arrowY + 4);
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            needsRedraw = true;
        }
        // Both counters advance on every paint, which makes the visible arrows blink.
        blinkCounter++;
        blinkCounter2++;
    }

    /**
     * Quit box: a question row and two options, yes then no, where actionCursor 0 is yes. Its
     * width fits the question plus one character on either side.
     */
    private void drawConfirmBox(Graphics graphics)
    {
        String[] options =
        {
            "是", "否"
        };
        int width = GameView.font.stringWidth("是是否确定退出否");
        int height = (GameView.font.getHeight() + 6) * 3;
        int left = GameView.screenWidth - width >> 1;
        int top = GameView.screenHeight - height >> 1;
        fillRoundBox(graphics, left, top, width, height);
        graphics.setColor(0x37EB1A);
        graphics.drawString("是否确定退出", left + GameView.font.stringWidth("是"), top + 4, 0);

        for (int i = 0; i < options.length; i++)
        {
            if (i == actionCursor)
            {
                // The highlight sits on row actionCursor + 1, below the question.
                drawGradientFrame(graphics, left + 2, top + (GameView.font.getHeight() + 4) * (1 + actionCursor), width - 4, GameView.font.getHeight() + 4);
                graphics.setColor(0xFFE400);
            }
            else
            {
                graphics.setColor(0);
            }
            // Anchor 17 centres each option on the screen's middle.
            graphics.drawString(options[i], GameView.screenWidth >> 1, top + (GameView.font.getHeight() + 4) * (i + 1) + 2, 17);
        }
    }

    /**
     * Confirm/cancel popup (labels 15 and 6 of row 2), 76 by 55 and centred; rows are 23 apart and
     * the highlight follows actionCursor.
     */
    private void drawPopupMenu(Graphics graphics)
    {
        int left = GameView.screenWidth - 76 >> 1;
        int top = GameView.screenHeight - 55 >> 1;
        graphics.setColor(0);
        graphics.fillRect(left, top, 76, 55);
        graphics.setColor(0x169E15);
        graphics.fillRect(left + 2, top + 2, 72, 51);
        graphics.setColor(0x2F5515);
        graphics.fillRect(left + 4, top + 4, 68, 47);
        drawGradientFrame(graphics, left + 4, top + 4 + actionCursor * 23, 68, 23);
        drawIcon(graphics, 2, 15, left + (76 - GameView.font.stringWidth(labelTable[2][0]) >> 1), top + 8);
        drawIcon(graphics, 2, 6, left + (76 - GameView.font.stringWidth(labelTable[2][0]) >> 1), top + 8 + 23);
    }

    /**
     * Shop table with columns for name, price and count. Only the highlighted row reflects
     * purchaseCount; the other rows show unit values.
     */
    private int drawItemList(Graphics graphics, int startY)
    {
        int left = GameView.screenWidth - shopWidth >> 1;
        drawFrame(graphics, left, 52, shopWidth, 160, 0x164915);
        drawIcon(graphics, 2, 13, left + 15, 57);
        drawIcon(graphics, 2, 14, left + shopWidth / 2 - 10, 57);
        drawIcon(graphics, 1, 9, left + shopWidth - GameView.font.stringWidth(labelTable[2][0]) - 20, 57);
        int rowTop = 57 + (GameView.font.getHeight() + 2);
        graphics.setColor(0x38E900);
        graphics.fillRect(left + 3, rowTop, shopWidth - 6, 2);
        rowTop += 5;
        int nameX = left + 15;
        int midX = left + shopWidth / 2 - 10;
        int rightX = left + shopWidth - GameView.font.stringWidth(labelTable[2][0]) - 10;
        int rowH = GameView.font.getHeight() + 6;

        // An empty or missing list leaves the table with its header only.
        if (items != null && items.length != 0)
        {
            for (int index = itemPage; index < itemPage + visibleRows && index < items.length; index++)
            {
                if (items[index] != null)
                {
                    if (index == itemPage + itemCursor)
                    {
                        drawGradientFrame(graphics, left + 6, rowTop, shopWidth - 12, rowH);
                        graphics.setColor(0xFFFFFF);
                    }
                    else
                    {
                        graphics.setColor(0x38E900);
                    }
                    graphics.drawString(items[index].itemName, nameX, rowTop + 4, 0);

                    if (index == itemPage + itemCursor)
                    {
                        // Buying shows price times purchaseCount and purchaseCount. Selling shows
                        // the units that would be sold and their value, using count as the money
                        // each unit fetches.
                        if (itemMode == 0)
                        {
                            graphics.drawString(new StringBuffer().append(items[index].price * purchaseCount).append("").toString(), midX, rowTop + 4, 0);
                            graphics.drawString(new StringBuffer().append(purchaseCount).append("").toString(), rightX, rowTop + 4, 0);
                        }
                        else if (itemMode == 1)
                        {
                            // Units sold: for a stack of 5 with purchaseCount 2 this is 4, and at
                            // count 30 the value shown is 120. A count of 0 shows two dashes
                            // instead of a value.
                            int qty = itemCounts[index] - purchaseCount + 1;
                            if (items[index].count == 0)
                            {
                                graphics.drawString("--", midX, rowTop + 4, 0);
                            }
                            else
                            {
                                graphics.drawString(new StringBuffer().append(items[index].count * qty).append("").toString(), midX, rowTop + 4, 0);
                            }
                            graphics.drawString(new StringBuffer().append(qty).append("").toString(), rightX, rowTop + 4, 0);
                        }
                    }
                    else if (itemMode == 0)
                    {
                        // Rows that are not highlighted show the unit price and 1 when buying, or
                        // the whole stack and its value when selling.
                        graphics.drawString(new StringBuffer().append(items[index].price).append("").toString(), midX, rowTop + 4, 0);
                        graphics.drawString("1", rightX, rowTop + 4, 0);
                    }
                    else if (itemMode == 1)
                    {
                        if (items[index].count == 0)
                        {
                            graphics.drawString("--", midX, rowTop + 4, 0);
                        }
                        else
                        {
                            graphics.drawString(new StringBuffer().append(items[index].count * itemCounts[index]).append("").toString(), midX, rowTop + 4, 0);
                        }
                        graphics.drawString(new StringBuffer().append(itemCounts[index]).append("").toString(), rightX, rowTop + 4, 0);
                    }
                    rowTop += rowH;
                }
            }
        }
        return 160;
    }

    /**
     * Message log: up to visibleMessages boxes 68 pixels tall from y 40, starting at scrollOffset,
     * with the highlighted message's body at y 252.
     */
    private void drawMessageList(Graphics graphics)
    {
        drawBackground(graphics);
        slideOffset = (short) Math.min(slideOffset + 8, slideTarget);
        if (slideOffset < slideTarget)
        {
            needsRedraw = true;
        }
        drawTabHeader(graphics, 2, 16, -1, 0, tabX, slideOffset);
        int width = GameView.screenWidth - 50;
        int left = GameView.screenWidth - width >> 1;
        int y = 40;

        // Boxes are drawn for every window row, but titles only for rows that have a message.
        for (int index = scrollOffset; index < scrollOffset + visibleMessages; index++)
        {
            int color;
            if (index == scrollOffset + scrollCursor)
            {
                drawGradientFrame(graphics, left, y, width, 68);
                color = 0xFFFFFF;
            }
            else
            {
                color = 0x38E900;
            }
            fillRoundBox(graphics, left + 6, y + 6, width - 12, 56);
            graphics.setColor(color);
            if (messageTitles != null && index < messageTitles.length)
            {
                // Title is centred horizontally and placed to fit two text lines in the box.
                int titleY = y + (68 - (GameView.font.getHeight() << 1) >> 1);
                graphics.drawString(messageTitles[index], GameView.screenWidth / 2, titleY, 17);

                // the selected message shows its body, scrolling two lines at a time when long
                if (messageBodies != null && messageBodies[index] != null && index == scrollOffset + scrollCursor)
                {
                    // One line is enough when the body plus one wide character fits between x 15
                    // and the screen's right edge.
                    if (15 + GameView.font.stringWidth(new StringBuffer().append(messageBodies[index]).append("我").toString())
                        < GameView.screenWidth)
                    {
                        graphics.drawString(messageBodies[index], 15, 252, 0);
                    }
                    else
                    {
                        // Characters per line come from the width of one wide character. Example:
                        // screen 240 and character 12 give (240 - 20) / 12 = 18; a 40-character
                        // body then needs 3 lines.
                        int charsPerLine = (GameView.screenWidth - 15 - 5) / GameView.font.stringWidth("我");
                        int lines = messageBodies[index].length() / charsPerLine;
                        if (messageBodies[index].length() % charsPerLine != 0)
                        {
                            lines++;
                        }
                        // Up to two lines are shown whole; longer bodies show a two-line window
                        // that scrolls on its own.
                        if (lines <= 2)
                        {
                            for (int line = 0; line < lines; line++)
                            {
                                graphics.drawString(messageBodies[index].substring(line * charsPerLine, Math.min((line + 1) * charsPerLine, messageBodies[index].length())), 15, 252 + line * (GameView.font.getHeight() + 2), 0);
                            }
                        }
                        else
                        {
                            for (int line = textScroll; line < 2 + textScroll; line++)
                            {
                                graphics.drawString(messageBodies[index].substring(line * charsPerLine, Math.min((line + 1) * charsPerLine, messageBodies[index].length())), 15, 252 + (line - textScroll) * (GameView.font.getHeight() + 2), 0);
                            }
                            if (textScrollTimer++ > 50)
                            {
                                textScroll++;
                                needsRedraw = true;
                                textScrollTimer = 0;
                                if (textScroll + 2 > lines)
                                {
                                    textScroll = 0;
                                }
                            }
                        }
                    }
                }
            }
            y += 68;
        }
    }

    /**
     * Save/load popup (labels 9 and 10 of row 2) over a filled slot, with the highlight on
     * archiveAction.
     */
    private void drawActionMenu(Graphics graphics)
    {
        int left = GameView.screenWidth - 76 >> 1;
        int top = GameView.screenHeight - 55 >> 1;
        fillRoundBox(graphics, left, top - 2, 76, 59);
        int[] icons =
        {
            9, 10
        };
        for (int i = 0; i < 2; i++)
        {
            if (i == archiveAction)
            {
                drawGradientFrame(graphics, left + 5, top, 66, 27);
            }
            // Each label is centred from the width of the first row-2 label, and rows are 27
            // apart.
            drawIcon(graphics, 2, icons[i], left + (76 - GameView.font.stringWidth(labelTable[2][0]) >> 1), top + 6);
            top += 27;
        }
    }

    /**
     * Save slots as 74-pixel boxes from y 59. An empty slot shows its default name; a filled one
     * shows its two summary lines.
     */
    private void drawArchiveSlots(Graphics graphics)
    {
        int width = GameView.screenWidth - 50;
        int y = 59;
        int left = GameView.screenWidth - width >> 1;
        String[] labels =
        {
            "存档一", "存档二", "存档三"
        };

        for (int i = 0; i < archiveSlots.length; i++)
        {
            int color;
            if (i == archiveCursor)
            {
                drawGradientFrame(graphics, left, y, width, 74);
                color = 0xFFFFFF;
            }
            else
            {
                color = 0x38E900;
            }
            fillRoundBox(graphics, left + 6, y + 6, width - 12, 62);
            graphics.setColor(color);
            // A null title marks an empty slot.
            if (archiveSlots[i][0] == null)
            {
                graphics.drawString(labels[i], left + (width - GameView.font.stringWidth(labels[i]) >> 1), y + (74 - GameView.font.getHeight() >> 1), 0);
            }
            else
            {
                int titleX = GameView.screenWidth >> 1;
                int titleY = y + (74 - (GameView.font.getHeight() << 1) >> 1);
                graphics.drawString(archiveSlots[i][0], titleX, titleY, 17);
                graphics.drawString(archiveSlots[i][1], titleX, titleY + GameView.font.getHeight(), 17);
            }
            y += 74;
        }
    }

    /**
     * Volume options. Their order matches the volume levels 100, 50, 20 and 0 in the handleInput
     * handler, so archiveCursor is shared with the archive tab.
     */
    private void drawSettings(Graphics graphics)
    {
        int itemHeight = GameView.font.getHeight() + 10;
        fillRoundBox(graphics, 30, 51, panelW, 225);

        for (int i = 0; settingsItems != null && i < settingsItems.length; i++)
        {
            int color;
            if (archiveCursor == i)
            {
                // Each option is a 60-wide box centred in the panel from y 91, itemHeight + 10
                // apart; the highlight frame sits 3 pixels around it.
                drawGradientFrame(graphics, 30 + (panelW - 60) / 2 - 3, 88 + (itemHeight + 10) * i, 66, itemHeight + 6);
                color = 0xFFE400;
            }
            else
            {
                color = 0x38E819;
            }
            drawBorder(graphics, 30 + (panelW - 60) / 2, 91 + (itemHeight + 10) * i, 60, itemHeight);
            graphics.setColor(color);
            graphics.drawString(settingsItems[i], GameView.screenWidth >> 1, 91 + (itemHeight + 10) * i + 5, 17);
        }
    }

    /**
     * Screen frame, large card and bottom panel, plus the slide-in animation. It returns at once
     * while needsRedraw is false, so screens that call it first draw their own parts on top.
     */
    private void drawBackground(Graphics graphics)
    {
        if (!needsRedraw)
        {
            return;
        }
        // Clears the whole screen to black and draws the outer frame first.
        drawPanelFrame(graphics);
        int screenWidth = GameView.screenWidth;
        int bottomHeight = GameView.screenHeight / 4;
        cardWidth = (short) (GameView.screenWidth - 30);
        int cardX = (GameView.screenWidth - cardWidth) / 2;
        // slide the card and the bottom panel in, accelerating each frame
        if (slideState == 0)
        {
            // Each repaint moves by the square of a growing step. With height 320 and slideAccel 3
            // the panel goes 304, 279, 243, 240 while the card reaches 15 on the fifth repaint;
            // the sixth repaint sees it there.
            slideAccel++;
            if (panelY > GameView.screenHeight * 3 / 4)
            {
                panelY = (short) Math.max(panelY - slideAccel * slideAccel, GameView.screenHeight * 3 / 4);
                // While the panel is still rising the card moves by the same step here and again
                // below, so it moves twice as far and overtakes the panel.
                cardY -= slideAccel * slideAccel;
            }
            if (cardY > 15)
            {
                cardY = (short) Math.max(cardY - slideAccel * slideAccel, 15);
            }
            else
            {
                // Once the card is at 15 the soft keys show, which is what state 11 waits for.
                // needsRedraw drops, so later paints skip the background until something sets it
                // again.
                softKeysVisible = true;
                needsRedraw = false;
            }
        }

        // The card goes under the bottom panel unless fromLeft is set, in which case it goes on
        // top.
        if (!fromLeft)
        {
            drawPanel(graphics, cardX, cardY, cardWidth, cardHeight);
        }
        drawPanel(graphics, 0, panelY, screenWidth, bottomHeight);
        if (fromLeft)
        {
            drawPanel(graphics, cardX, cardY, cardWidth, cardHeight);
        }
        if (softKeysVisible)
        {
            if (leftKeyVisible)
            {
                // Each soft-key arrow is clipped to half the image height; the left one anchors
                // bottom-left and the right one top-right.
                graphics.setClip(3, GameView.screenHeight - arrowImage.getHeight() / 2 - 3, arrowImage.getWidth(), arrowImage.getHeight() / 2);
                graphics.drawImage(arrowImage, 3, GameView.screenHeight - 3, 36);
            }
            if (rightKeyVisible)
            {
                graphics.setClip(GameView.screenWidth - arrowImage.getWidth() - 3, GameView.screenHeight - arrowImage.getHeight() / 2 - 3, arrowImage.getWidth(),
                    arrowImage.getHeight() / 2);
                graphics.drawImage(arrowImage, GameView.screenWidth - 3, GameView.screenHeight - arrowImage.getHeight() / 2 - 3, 24);
            }
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        }
    }

    /**
     * Stat column of the status screen: a label then digits for each stat. It draws nothing until
     * loadSlotStats has marked the stats ready.
     */
    private void drawPartColumn(Graphics graphics, int y)
    {
        if (!statsReady)
        {
            return;
        }
        // Six places in two rows of three, 55 pixels apart and 19 pixels between rows; statValues
        // has at most five entries, so the last place stays empty.
        int centerX = GameView.screenWidth - 170 >> 1;
        int[] xOffsets =
        {
            centerX + 15, centerX + 15 + 55, centerX + 15 + 110, centerX + 15,
            centerX + 15 + 55, centerX + 15 + 110
        };
        int[] yOffsets =
        {
            y + 8, y + 8, y + 8, y + 27,
            y + 27, y + 27
        };
        for (int i = 0; i < statValues.length; i++)
        {
            drawIcon(graphics, statTypes[i], statIcons[i], xOffsets[i], yOffsets[i]);
            GameUtil.drawDigits(graphics, numberImage, statValues[i],
                xOffsets[i] + GameView.font.stringWidth(labelTable[0][0]),
                yOffsets[i] + 4, numberImage.getWidth() / 11);
        }
    }

    /**
     * Three part rows on the part screen, each with its label, a name box and a change button. The
     * soldier side uses labels 8, 6 and 7 of row 1 and the tank side uses 0, 1 and 3.
     */
    private void drawPartRows(Graphics graphics, int x, int y, Equipment[] parts)
    {
        if (changeImage == null)
        {
            changeImage = ImageLoader.loadImage(changeImage, "/ui/change.png");
        }

        int[] icons;
        if (onPlayerSide)
        {
            icons = new int[]
            {
                8, 6, 7
            };
        }
        else
        {
            icons = new int[]
            {
                0, 1, 3
            };
        }
        // The name box starts one label width plus 5 to the right of the label.
        int iconX = x;
        int boxX = x + (GameView.font.stringWidth(labelTable[1][0]) + 5);
        // The button is half of changeImage wide plus 6 pixels of border.
        int buttonWidth = changeImage.getWidth() / 2 + 6;
        int buttonHeight = GameView.font.getHeight() + 6;

        for (int i = 0; i < parts.length; i++)
        {
            drawIcon(graphics, 1, icons[i], iconX, y + 5);
            if (i == slotIndex)
            {
                // The highlight frame wraps the name box of the row at slotIndex.
                drawGradientFrame(graphics, boxX - 2, y - 2, 85, GameView.font.getHeight() + 5 + 6);
            }
            drawBorder(graphics, boxX + 80 + 5, y, buttonWidth, buttonHeight);
            graphics.setClip(boxX + 80 + 5 + 3, y + 2, buttonWidth - 6, buttonHeight - 4);
            if (i == slotIndex)
            {
                graphics.drawImage(changeImage, boxX + 80 + 5 + 3 - changeImage.getWidth() / 2, y + 4, 0);
            }
            else
            {
                graphics.drawImage(changeImage, boxX + 80 + 5 + 3, y + 4, 0);
            }
            graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

            // Name boxes are 80 wide; an empty slot leaves its box blank.
            drawBorder(graphics, boxX, y, 80, GameView.font.getHeight() + 6);
            if (parts[i] != null)
            {
                graphics.setColor(0x38EA1A);
                // Name and level are joined and centred 43 pixels into the box (anchor 17).
                graphics.drawString(new StringBuffer().append(parts[i].itemName).append(parts[i].level).toString(), boxX + 3 + 40,
                    y + 3, 17);
            }
            y += GameView.font.getHeight() + 15;
        }
    }

    /**
     * Slot rows of the status screen, labelled the same way as drawPartRows but highlighted at
     * partCursor and 93 pixels wide.
     */
    private void drawSlotRows(Graphics graphics, int x, int y)
    {
        int[] icons;
        if (onPlayerSide)
        {
            icons = new int[]
            {
                8, 6, 7
            };
        }
        else
        {
            icons = new int[]
            {
                0, 1, 3
            };
        }
        for (int i = 0; i < partSlots.length; i++)
        {
            if (i == partCursor)
            {
                drawGradientFrame(graphics, x + GameView.font.stringWidth(labelTable[0][0]) + 25 - 3, y - 3 - 9, 99, GameView.font.getHeight() + 6 + 6);
            }
            drawIcon(graphics, 1, icons[i], x + 10, y);
            drawBorder(graphics, x + GameView.font.stringWidth(labelTable[0][0]) + 25, y - 9, 93, GameView.font.getHeight() + 6);
            if (partSlots[i] != null)
            {
                graphics.setColor(0x38EA1A);
                graphics.drawString(new StringBuffer().append(partSlots[i].itemName).append(partSlots[i].level).toString(),
                    x + GameView.font.stringWidth(labelTable[0][0]) + 25 + 46, y + 3 - 9, 17);
            }
            y += GameView.font.getHeight() + 10;
        }
    }

    /**
     * Upgrade panel. Row 0 is the level bar, the next rows compare current and upgraded stats,
     * then come the total cost and the money held.
     */
    private void drawDetailPanel(Graphics graphics)
    {
        // One row per slotIcons entry plus one spare. Example: 6 labels and font 16 give 7 * 18 +
        // 15 = 141 pixels.
        int height = (slotIcons.length + 1) * (GameView.font.getHeight() + 2) + 15;
        int x = GameView.screenWidth - 190 >> 1;
        int y = GameView.screenHeight - height >> 1;

        fillRoundBox(graphics, x, y, 190, height);
        x += 10;
        y += 10;

        for (int i = 0; i < slotIcons.length; i++)
        {
            if (i == 0)
            {
                drawIcon(graphics, slotIconIds[0], slotIcons[0],
                    x + (95 - GameView.font.stringWidth(labelTable[0][0])), y);
            }
            else
            {
                drawIcon(graphics, slotIconIds[i], slotIcons[i], x, y);
            }
            if (i == 0)
            {
                // level bar: reached levels, empty levels and the levels being bought
                y += GameView.font.getHeight() + 4;
                // Ten tiles for levels 0 to 9. At level 3 with repairLevel 5, tiles 0-3 show as
                // reached, 4-5 as being bought and 6-9 as empty.
                int level = partSlots[partCursor].level;
                int tileY = y;
                int tileX = x;
                if (tileImage == null)
                {
                    tileImage = ImageLoader.loadImage(tileImage, "/ui/tile.png");
                }
                // Red left-pointing marker before the bar, clipped to its 6-by-12 box.
                graphics.setClip(tileX - 6, tileY, 6, 12);
                graphics.setColor(0xA50000);
                GameUtil.drawStepLine(graphics, tileX - 6, tileY + 6, tileX - 6 + 6, tileY, tileX - 6 + 6, tileY + 12);
                tileX += 9;
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
                drawBorder(graphics, tileX - 5, tileY - 4, (tileImage.getWidth() / 3 + 2) * 10 + 8, 20);
                for (int step = 0; step <= 9; step++)
                {
                    if (step <= level)
                    {
                        graphics.setClip(tileX, tileY, tileImage.getWidth() / 3, tileImage.getHeight());
                        graphics.drawImage(tileImage, tileX - tileImage.getWidth() / 3, tileY, 0);
                    }
                    else
                    {
                        graphics.setClip(tileX, tileY, tileImage.getWidth() / 3, tileImage.getHeight());
                        graphics.drawImage(tileImage, tileX, tileY, 0);
                    }
                    if (step > level && step <= repairLevel)
                    {
                        graphics.setClip(tileX, tileY, tileImage.getWidth() / 3, tileImage.getHeight());
                        graphics.drawImage(tileImage, tileX - (tileImage.getWidth() << 1) / 3, tileY, 0);
                    }
                    tileX += tileImage.getWidth() / 3 + 2;
                }
                graphics.setClip(tileX + 6, tileY, 6, 12);
                graphics.setColor(0xA50000);
                GameUtil.drawStepLine(graphics, tileX + 6, tileY, tileX + 6, tileY + 12, tileX + 6 + 6, tileY + 6);
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            }
            else if (i - 1 < currentValues.length - 1)
            {
                // Stat rows show the current value, a small arrow, then the upgraded value in
                // green.
                int valueX = x + 80;
                int valueWidth = GameView.font.stringWidth(new StringBuffer().append("").append(currentValues[i - 1]).toString());
                graphics.setColor(0x95FFFF);
                graphics.drawString(new StringBuffer().append("").append(currentValues[i - 1]).toString(), valueX, y + 3, 0);
                int arrowX = valueX + (valueWidth + 5);
                GameUtil.drawStepLine(graphics, arrowX, y + 3, arrowX, y + 3 + 7, arrowX + 4, y + 3 + 4);
                arrowX += 9;
                graphics.setColor(0xFF00);
                graphics.drawString(new StringBuffer().append("").append(upgradedValues[i - 1]).toString(), arrowX, y + 3, 0);
            }
            else if (i - 1 == currentValues.length - 1)
            {
                // Cost row: the last cell of upgradedValues, which buildSlotArrays fills with the
                // summed price.
                int valueX = x + 80;
                graphics.setColor(0x95FFFF);
                graphics.drawString(new StringBuffer().append("").append(upgradedValues[i - 1]).toString(), valueX, y + 3, 0);
            }
            else
            {
                // Last row: the money currently held.
                GameUtil.drawDigits(graphics, numberImage, GameMap.money, x + 80, y + 4, numberImage.getWidth() / 11);
            }
            y += GameView.font.getHeight() + 2;
        }
    }

    /**
     * Equipment chooser. Candidate names are in the left column and the comparison of the current
     * part with the highlighted candidate is on the right.
     */
    private void drawEquipList(Graphics graphics)
    {
        drawPanelFrame(graphics);
        drawPanel(graphics, GameView.screenWidth - 208 >> 1, 16, 208, GameView.screenHeight - 16 - 5);
        int side = 0;
        if (!onPlayerSide)
        {
            side = 1;
        }
        int y = 53;
        fillRoundBox(graphics, 24, 53, 106, 232);
        fillRoundBox(graphics, 130, 53, 86, 232);
        y += 10;
        // The header is drawn at slideTarget directly, so it appears without sliding and with its
        // arrow.
        drawTabHeader(graphics, 3, 4, 5, side, tabX, slideTarget);
        if (equipList != null)
        {
            for (int i = equipScroll; i < equipScroll + visibleRows && i < equipList.length; i++)
            {
                // The highlight frame has a fixed width taken from a sample label, while the names
                // themselves are centred from their own widths.
                int itemWidth = GameView.font.stringWidth("穿甲炮L1");
                int frameX = 24 + (106 - itemWidth >> 1);
                int textX = 24 + (106
                    - GameView.font.stringWidth(new StringBuffer().append(equipList[i].itemName).append(equipList[i].level).toString()) >> 1);
                int color;
                if (i == equipScroll + equipCursor)
                {
                    drawGradientFrame(graphics, frameX - 6, y, itemWidth + 12, GameView.font.getHeight() + 10);
                    color = 0x38EA1A;
                }
                else
                {
                    color = 0;
                }
                graphics.setColor(color);
                graphics.drawString(new StringBuffer().append(equipList[i].itemName).append(equipList[i].level).toString(), textX, y + 7, 0);
                y += GameView.font.getHeight() + 10;
            }
            // The comparison is drawn only when there are candidates.
            drawStatCompare(graphics, 140, 58);
        }
        // The soft-key arrows are drawn here without the card, since this screen skips
        // drawBackground.
        graphics.setClip(3, GameView.screenHeight - arrowImage.getHeight() / 2 - 3, arrowImage.getWidth(), arrowImage.getHeight() / 2);
        graphics.drawImage(arrowImage, 3, GameView.screenHeight - 3, 36);
        graphics.setClip(GameView.screenWidth - arrowImage.getWidth() - 3, GameView.screenHeight - arrowImage.getHeight() / 2 - 3, arrowImage.getWidth(),
            arrowImage.getHeight() / 2);
        graphics.drawImage(arrowImage, GameView.screenWidth - 3, GameView.screenHeight - arrowImage.getHeight() / 2 - 3, 24);
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * One comparison line per entry of partIconA: a label, the current value (partValues, or 0
     * when null), an arrow, and the candidate value in green.
     */
    private void drawStatCompare(Graphics graphics, int x, int y)
    {
        for (int i = 0; i < partIconA.length; i++)
        {
            drawIcon(graphics, partIconA[i], partIconB[i], 140, y);
            int valueY = y + (GameView.font.getHeight() + 2);
            graphics.setColor(0x95FFFF);
            int arrowX;
            if (partValues[i] == null)
            {
                arrowX = GameView.font.stringWidth("0") + 2;
                graphics.drawString("0", 140, valueY, 0);
            }
            else
            {
                arrowX = GameView.font.stringWidth(new StringBuffer().append("").append(partValues[i]).toString()) + 2;
                graphics.drawString(partValues[i], 140, valueY, 0);
            }
            GameUtil.drawStepLine(graphics, arrowX + 140, valueY + 2, arrowX + 140, valueY + 2 + 7, arrowX + 140 + 4, valueY + 2 + 4);
            graphics.setColor(0xFF00);
            graphics.drawString(partLabels[i], arrowX + 140 + 4 + 2, valueY, 0);
            y = valueY + (GameView.font.getHeight() + 2);
        }
    }

    /**
     * Unit picker for the equipment and status screens. A driverless (towed) tank gets no row;
     * the rows below it move up, so row unitCursor is party entry listedEntry(unitCursor).
     */
    private void drawUnitList(Graphics graphics)
    {
        int width = GameView.font.stringWidth("啊啊啊啊啊");
        int height = (GameView.font.getHeight() + 4) * menuCount + 12;
        int left = GameView.screenWidth - width >> 1;
        int top = GameView.screenHeight - height >> 1;
        drawPanel(graphics, left + 1, top, width - 1, height);
        top += 8;
        // The row to highlight is the party entry that unitCursor maps to.
        int selected = listedEntry(unitCursor);
        for (int i = 0; i < Level.route.length; i++)
        {
            if (i == selected)
            {
                drawGradientFrame(graphics, left + 6, top + i * (GameView.font.getHeight() + 4) - 2, width - 9, GameView.font.getHeight() + 4);
                graphics.setColor(0xFFFFFF);
            }
            else
            {
                graphics.setColor(0x38E900);
            }
            int soldierIndex;
            if (Level.route[i][0] == 0)
            {
                // tanks without a driver are not listed
                if ((soldierIndex = Level.tks[Level.route[i][1]].driverIndex) == -1)
                {
                    // Later entries still draw at top + i * rowHeight, so moving top up one row
                    // closes the gap left by a skipped tank.
                    top -= GameView.font.getHeight() + 4;
                    continue;
                }
            }
            else
            {
                soldierIndex = Level.route[i][1];
            }
            graphics.drawString(Level.npcs[soldierIndex].title, left + (width - GameView.font.stringWidth(Level.npcs[soldierIndex].title)) / 2,
                top + i * (GameView.font.getHeight() + 4), 0);
        }
    }

    /**
     * Action picker: 25-pixel rows, each showing the row-2 label pickValues[i], highlighted at
     * pickIndex.
     */
    private void drawActionPicker(Graphics graphics)
    {
        int height = pickValues.length * 25 + 8;
        int left = GameView.screenWidth - 78 >> 1;
        int top = GameView.screenHeight - height >> 1;
        graphics.setColor(0);
        graphics.fillRect(left, top, 78, height);
        graphics.setColor(0x2F5515);
        graphics.fillRect(left + 2, top + 2, 74, height - 4);
        int itemY = top + 2;
        for (int i = 0; i < pickValues.length; i++)
        {
            if (i == pickIndex)
            {
                drawGradientFrame(graphics, left + 2, itemY, 74, 25);
            }
            drawIcon(graphics, 2, pickValues[i], left + (78 - GameView.font.stringWidth(labelTable[2][0]) >> 1), itemY + 5);
            itemY += 25;
        }
    }

    /**
     * Target list for using an item: soldiers, all alive tanks, or (targetKind 2) only the leading
     * tanks that have a main gun. This must stay the same rule as commanderCount in handleInput.
     */
    private void drawTabList(Graphics graphics)
    {
        int width = panelW;
        int left = GameView.screenWidth - width >> 1;
        graphics.setColor(0);
        graphics.fillRect(left, 51, width, 175);
        graphics.setColor(0x169E15);
        graphics.fillRect(left + 2, 53, width - 4, 171);
        graphics.setColor(0x2F5515);
        graphics.fillRect(left + 4, 55, width - 8, 167);
        int rowWidth = panelW - 6;

        if (onPlayerSide)
        {
            // One 47-pixel row per soldier, from y 55.
            for (int i = 0; i < Level.npcs.length; i++)
            {
                if (subCursor == i)
                {
                    drawGradientFrame(graphics, left + 4, 51 + i * 47 + 4, rowWidth, 47);
                }
                drawPartItem(graphics, 1, i, left + 4, 51 + i * 47 + 4);
            }
            return;
        }
        switch (selectedItem.targetKind)
        {
            case 1:
                for (int i = 0; i < tankList.length; i++)
                {
                    if (subCursor == i)
                    {
                        drawGradientFrame(graphics, left + 4, 51 + i * 47 + 4, rowWidth, 47);
                    }
                    drawPartItem(graphics, 0, i, left + 4, 51 + i * 47 + 4);
                }
                break;
            case 2:
                for (int i = 0; i < tankList.length && tankList[i].equipment[0] != null; i++)
                {
                    if (subCursor == i)
                    {
                        drawGradientFrame(graphics, left + 4, 51 + i * 47 + 4, rowWidth, 47);
                    }
                    drawPartItem(graphics, 2, i, left + 4, 51 + i * 47 + 4);
                }
                return;
            default:
                break;
        }
    }

    /**
     * One target row: kind 0 is a tank's armour, kind 1 a soldier's health and kind 2 a tank's
     * main-gun ammo, each drawn as current, separator cell and maximum.
     */
    private void drawPartItem(Graphics graphics, int kind, int index, int x, int y)
    {
        x += 56;
        int digitWidth = numberImage.getWidth() / 11;

        switch (kind)
        {
            case 0:
            {
                drawIcon(graphics, 0, 2, x, y + 2);
                graphics.setColor(0x95FFFF);
                graphics.drawString(tankList[index].title, x + (GameView.font.stringWidth(labelTable[0][0]) + 2), y + 2, 0);
                y += 19;
                drawIcon(graphics, 0, 4, x, y);
                // The width returned by drawDigits places the separator and the maximum.
                int width = GameUtil.drawDigits(graphics, numberImage, tankList[index].hp2, x + GameView.font.stringWidth(labelTable[0][0]), y + 5, digitWidth);
                GameUtil.drawClippedImage(graphics, numberImage, x + GameView.font.stringWidth(labelTable[0][0]) + width + 1, y + 5, digitWidth * 10, 0, digitWidth, 7);
                GameUtil.drawDigits(graphics, numberImage, tankList[index].maxHp2, x + GameView.font.stringWidth(labelTable[0][0]) + width + digitWidth + 2, y + 5, digitWidth);
                return;
            }
            case 1:
            {
                drawIcon(graphics, 0, 0, x, y + 2);
                graphics.setColor(0x95FFFF);
                graphics.drawString(Level.npcs[index].title, x + (GameView.font.stringWidth(labelTable[0][0]) + 2), y + 2, 0);
                y += 19;
                drawIcon(graphics, 0, 3, x, y);
                int width = GameUtil.drawDigits(graphics, numberImage, Level.npcs[index].hp3, x + GameView.font.stringWidth(labelTable[0][0]), y + 5, digitWidth);
                GameUtil.drawClippedImage(graphics, numberImage, x + GameView.font.stringWidth(labelTable[0][0]) + width + 1, y + 5, digitWidth * 10, 0, digitWidth, 7);
                GameUtil.drawDigits(graphics, numberImage, Level.npcs[index].maxHp3, x + GameView.font.stringWidth(labelTable[0][0]) + width + digitWidth + 2, y + 5, digitWidth);
                return;
            }
            case 2:
            {
                Equipment mainGun = tankList[index].equipment[0];
                drawIcon(graphics, 0, 2, x, y + 2);
                graphics.setColor(0x95FFFF);
                graphics.drawString(tankList[index].title, x + (GameView.font.stringWidth(labelTable[0][0]) + 2), y + 2, 0);
                y += 19;
                drawIcon(graphics, 0, 13, x, y);
                // Ammo is stat 1 of the gun's current stats over stat 1 of its base stats.
                int width = GameUtil.drawDigits(graphics, numberImage, mainGun.getStats()[1], x + GameView.font.stringWidth(labelTable[0][0]), y + 5, digitWidth);
                GameUtil.drawClippedImage(graphics, numberImage, x + GameView.font.stringWidth(labelTable[0][0]) + width + 1, y + 5, digitWidth * 10, 0, digitWidth, 7);
                GameUtil.drawDigits(graphics, numberImage, mainGun.getBaseStats()[1], x + GameView.font.stringWidth(labelTable[0][0]) + width + digitWidth + 2, y + 5, digitWidth);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Use/discard popup (labels 2 and 3 of row 2), with rows at top + 6 and top + 30 and the
     * highlight on detailAction.
     */
    private void drawDetailMenu(Graphics graphics)
    {
        int left = GameView.screenWidth - 80 >> 1;
        int top = GameView.screenHeight - 60 >> 1;
        graphics.setColor(0);
        graphics.fillRect(left, top, 80, 60);
        graphics.setColor(0x169E15);
        graphics.fillRect(left + 1, top + 1, 78, 58);
        graphics.setColor(0x2F5515);
        graphics.fillRect(left + 3, top + 3, 74, 54);
        int[] itemYPositions =
        {
            top + 6, top + 30
        };
        int[] icons =
        {
            2, 3
        };
        for (int i = 0; i < icons.length; i++)
        {
            if (i == detailAction)
            {
                drawGradientFrame(graphics, left + 6, itemYPositions[i], 68, 25);
            }
            drawIcon(graphics, 2, icons[i], left + (80 - GameView.font.stringWidth(labelTable[2][0]) >> 1), itemYPositions[i] + 3);
        }
    }

    /**
     * Filled rectangle with three nested outlines. drawRect covers width + 1 pixels, so the outer
     * line extends one pixel past the fill.
     */
    static void drawFrame(Graphics graphics, int x, int y, int width, int height, int color)
    {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(0x169E15);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0x167915);
        graphics.drawRect(x + 2, y + 2, width - 4, height - 4);
    }

    /**
     * Clears the whole screen to black, then draws five nested outlines and two dots in the top
     * corners.
     */
    private static void drawPanelFrame(Graphics g)
    {
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        g.setColor(0x000000);
        g.fillRect(0, 0, GameView.screenWidth, GameView.screenHeight);
        g.setColor(0x272626);
        g.drawRect(0, 0, GameView.screenWidth - 1, GameView.screenHeight - 1);
        g.setColor(0x2F5515);
        g.drawRect(1, 1, GameView.screenWidth - 3, GameView.screenHeight - 3);
        g.setColor(0x6FA41A);
        g.drawRect(2, 2, GameView.screenWidth - 5, GameView.screenHeight - 5);
        g.setColor(0x233B11);
        g.drawRect(3, 3, GameView.screenWidth - 7, GameView.screenHeight - 7);
        g.setColor(0x1117);
        g.drawRect(4, 4, GameView.screenWidth - 9, GameView.screenHeight - 9);
        g.setColor(0x233B11);
        g.fillArc(8, 8, 8, 8, 0, 360);
        g.setColor(0x233B11);
        g.fillArc(GameView.screenWidth - 16, 8, 8, 8, 0, 360);
    }

    /**
     * One tab card at x (side 0, left label) or at x + tabWidth - 7 (side 1, right label), with a
     * red arrow toward the other tab. A negative label means no tab on that side.
     */
    private void drawTabHeader(Graphics graphics, int labelRow, int leftLabel,
        int rightLabel, int side, int x, int y)
    {
        int tabWidth = GameView.font.stringWidth("人员装备") + 6;
        int height = GameView.font.getHeight();
        int leftTextX = x + 7;
        int rightTextX = x + tabWidth;

        if (side == 0)
        {
            if (leftLabel >= 0)
            {
                drawCardFrame(graphics, x, y + 12, tabWidth, height);
                drawIcon(graphics, labelRow, leftLabel, leftTextX, y + 12 + 8);
            }
            // On the left side the arrow needs both labels; on the right side it is drawn whenever
            // the header is at rest.
            if (y == slideTarget && leftLabel >= 0 && rightLabel >= 0)
            {
                graphics.setClip(x + tabWidth + 7, y + 12 + 9, 6, 12);
                graphics.setColor(0xA50000);
                GameUtil.drawStepLine(graphics, x + tabWidth + 7, y + 12 + 9, x + tabWidth + 7, y + 12 + 9 + 12, x + tabWidth + 7 + 6, y + 12 + 9 + 6);
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            }
        }
        else
        {
            if (rightLabel >= 0)
            {
                drawCardFrame(graphics, rightTextX - 7, y + 12, GameView.font.stringWidth("人员装备") + 6, GameView.font.getHeight());
                drawIcon(graphics, labelRow, rightLabel, rightTextX, y + 12 + 8);
            }
            if (y == slideTarget)
            {
                graphics.setClip(rightTextX - 14, y + 12 + 9, 6, 12);
                graphics.setColor(0xA50000);
                GameUtil.drawStepLine(graphics, rightTextX - 14, y + 12 + 9 + 6, rightTextX - 14 + 6, y + 12 + 9, rightTextX - 14 + 6, y + 12 + 9 + 12);
                graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
            }
        }
    }

    /**
     * Card-shaped tab: three rounded or square outlines 22 pixels wide, with a bordered box beside
     * them holding the label.
     */
    private static void drawCardFrame(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        graphics.setColor(0x1D0C36);
        graphics.drawRoundRect(x, y, 22, height + 14, 4, 4);
        graphics.setColor(0x6FA41A);
        graphics.drawRoundRect(x + 1, y + 1, 21, height + 12, 4, 4);
        graphics.setColor(0x1D0C36);
        graphics.drawRect(x + 2, y + 2, 21, height + 10);
        drawBorder(graphics, x + 4, y + 4, width, height + 6);
    }

    /**
     * Draws a label as text, not an image; anchor 20 is top-left.
     */
    private static void drawIcon(Graphics graphics, int row, int index, int x, int y)
    {
        graphics.setColor(0xFFFFFF);
        graphics.drawString(labelTable[row][index], x, y, 20);
    }

    /**
     * Menu bar: one column per command, each with its first two characters stacked, sliding in
     * from the left by slideStep. The bar is one column wider than the commands.
     */
    private void drawMainMenuLabels(Graphics graphics)
    {
        int count = mainMenuLabels.length;
        int width = (GameView.font.stringWidth("我") + 4) * (count + 1);
        int panelX;
        // the menu bar slides in from the left in three steps
        switch (slideStep)
        {
            case 0:
                // Example with character width 12: width (12 + 4) * 9 = 144, so steps 0, 1 and 2
                // put the bar at x -115, -57 and -14.
                panelX = (-width << 3) / 10;
                break;
            case 1:
                panelX = (-width << 2) / 10;
                break;
            case 2:
                panelX = -width / 10;
                break;
            default:
                panelX = 0;
                break;
        }
        int panelY = GameView.screenHeight - 50 - 20;
        drawPanel(graphics, panelX, panelY, width, 50);
        panelX += 10;

        // The two stacked characters are centred vertically in the 50-pixel bar.
        int textY = panelY + (50 - (GameView.font.getHeight() << 1) >> 1);
        int charWidth = GameView.font.stringWidth("我");

        // Each column sits at panelX + i * (charWidth + 4); the highlighted one gets a frame 4
        // pixels larger on each side.
        for (int i = count - 1; i >= 0; i--)
        {
            int textX = panelX + i * (charWidth + 4);
            if (i == mainMenuIndex)
            {
                drawGradientFrame(graphics, textX - 4, textY - 4, charWidth + 8, (GameView.font.getHeight() << 1) + 8);
                graphics.setColor(0xFFFFFF);
            }
            else
            {
                graphics.setColor(0x38E900);
            }
            char[] chars = mainMenuLabels[i].toCharArray();
            graphics.drawChar(chars[0], textX, textY, 20);
            graphics.drawChar(chars[1], textX, textY + GameView.font.getHeight(), 20);
        }
    }

    /**
     * Highlight: four nested fills from the bright outer colour to a dark centre, one pixel larger
     * than w by h. The clip is reset first so no earlier clip cuts it.
     */
    public static void drawGradientFrame(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
        g.setColor(0xFFF600);
        g.fillRect(x, y, w + 1, h + 1);
        g.setColor(0xE69A06);
        g.fillRect(x + 1, y + 1, w - 1, h - 1);
        g.setColor(0xC25C0B);
        g.fillRect(x + 2, y + 2, w - 3, h - 3);
        g.setColor(0x9D4F11);
        g.fillRect(x + 3, y + 3, w - 5, h - 5);
    }

    /**
     * Bevelled panel clipped to its own box: nested outlines, with the top and bottom edges filled
     * again 12 pixels in from each end. The full clip is restored afterwards.
     */
    private static void drawPanel(Graphics g, int x, int y, int w, int h)
    {
        g.setClip(x, y, w, h);
        g.setColor(0x272626);g.fillRect(x, y, w, h);
        g.setColor(0x1117);g.drawRect(x, y, w - 1, h - 1);
        g.setColor(0x272626);g.fillRect(x + 12, y, w - 24, 1);g.fillRect(x + 12, y + h - 1, w - 24, 1);
        g.setColor(0x2F5515);g.drawRect(x + 1, y + 1, w - 3, h - 3);
        g.setColor(0x1117);g.fillRect(x + 12, y + 1, w - 24, 1);g.fillRect(x + 12, y + h - 2, w - 24, 1);
        g.setColor(0x6FA41A);g.drawRect(x + 2, y + 2, w - 5, h - 5);
        g.setColor(0x2F5515);g.fillRect(x + 12, y + 2, w - 24, 1);g.fillRect(x + 12, y + h - 3, w - 24, 1);
        g.setColor(0x2F5515);g.drawRect(x + 3, y + 3, w - 7, h - 7);
        g.setColor(0x6FA41A);g.fillRect(x + 12, y + 3, w - 24, 1);g.fillRect(x + 12, y + h - 4, w - 24, 1);
        g.setColor(0x282828);g.drawRect(x + 4, y + 4, w - 9, h - 9);
        g.setColor(0x2F5515);g.fillRect(x + 12, y + 4, w - 24, 1);g.fillRect(x + 12, y + h - 5, w - 24, 1);
        g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * Rounded box of three nested fills, clipped to its own rectangle; the full clip is restored
     * afterwards.
     */
    public static void fillRoundBox(Graphics graphics,
        int x, int y, int width, int height)
    {
        graphics.setClip(x, y, width, height);
        graphics.setColor(0x1D0C36);
        graphics.fillRoundRect(x, y, width, height, 3, 3);
        graphics.setColor(0x6FA41A);
        graphics.fillRoundRect(x + 1, y + 1, width - 2, height - 2, 2, 2);
        graphics.setColor(0x2F5515);
        graphics.fillRoundRect(x + 2, y + 2, width - 4, height - 4, 1, 1);
        graphics.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    }

    /**
     * Rounded border with a dark fill; used for name boxes, buttons and tabs.
     */
    private static void drawBorder(Graphics graphics, int x, int y, int width, int height)
    {
        graphics.setColor(0x1D0C36);
        graphics.drawRoundRect(x - 1, y - 1, width + 2, height + 2, 5, 5);
        graphics.setColor(0x6FA41A);
        graphics.drawRoundRect(x, y, width, height, 5, 5);
        graphics.setColor(0);
        graphics.drawRoundRect(x + 1, y + 1, width - 2, height - 2, 5, 5);
        graphics.setColor(0x1B1A1A);
        graphics.fillRect(x + 2, y + 2, width - 2, height - 2);
    }

    /**
     * Starts the slide-in toward state: the current state is pushed, state 11 takes over, and
     * update switches to state once drawBackground has brought the card in.
     */
    private void enterMode(boolean fromLeft, int state, boolean showLeftKey, boolean showRightKey)
    {
        this.transitionPending = true;
        this.nextState2 = 11;
        this.stateChanged = true;
        this.slideOffset = (short) -41;
        this.animPhase = (byte) 0;
        this.fromLeft = fromLeft;
        this.cardHeight = (short) (GameView.screenHeight - 30);
        this.returnState = state;
        this.slideState = (byte) 0;
        this.panelY = (short) GameView.screenHeight;
        this.cardY = (short) (GameView.screenHeight + 5);
        // The push happens here, and state 11 later hands over without pushing, so back from the
        // target returns to the state that was current before the entry.
        setState(this.nextState2, true);
        this.leftKeyVisible = showLeftKey;
        this.rightKeyVisible = showRightKey;
    }

    /**
     * Puts the save screen back to its first tab and first slot with the popup closed.
     */
    public final void resetArchive()
    {
        this.tabIndex = 0;
        this.archiveCursor = 0;
        this.archiveOpen = false;
        this.archiveAction = 0;
        this.needsRedraw = true;
    }

    /**
     * Fills items from one of three sources and opens the shop. Ids above 1000 list every prop of
     * a category from the root (1001) or chapter (1002) table; ids 0 to 1000 use row listId of the
     * shop table; negative ids list the party's own goods for selling.
     */
    public final void loadItemList(int listId, int category, int sellMode)
    {
        if (listId > 1000)
        {
            int kind = 0;
            short[] categories = null;
            short[] ids = null;
            int dbIndex = 0;

            if (listId == 1001)
            {
                Prop.openRootDb();
                kind = 0;
                // The category sits in column 6 of the root table and column 5 of the chapter
                // table; column 0 holds the ids.
                categories = (short[]) Prop.rootPropDb.getColumn(6);
                ids = (short[]) Prop.rootPropDb.getColumn(0);
                dbIndex = 1;
            }
            else if (listId == 1002)
            {
                Prop.openChapterDb();
                kind = 2;
                categories = (short[]) Prop.chapterPropDb.getColumn(5);
                ids = (short[]) Prop.chapterPropDb.getColumn(0);
                dbIndex = 0;
            }

            this.items = null;
            int itemCount;
            switch (dbIndex)
            {
                case 0:
                    itemCount = Prop.chapterPropDb.getRowCount();
                    break;
                case 1:
                    itemCount = Prop.rootPropDb.getRowCount();
                    break;
                default:
                    itemCount = 0;
                    break;
            }

            // Sized for every row of the table, then trimmed to the matches below.
            this.items = new Item[itemCount];
            int hitCount = 0;

            // Every prop whose category equals the requested one is loaded; its kind records which
            // table it came from (0 root, 2 chapter).
            for (int i = 0; i < ids.length; i++)
            {
                if (categories[i] == category)
                {
                    Prop prop = new Prop(ids[i]);
                    prop.kind = kind;
                    prop.load();
                    this.items[hitCount] = prop;
                    hitCount++;
                }
            }

            // The list is cut down to the hitCount props actually found.
            Item[] oldItems = this.items;
            this.items = new Item[hitCount];
            System.arraycopy(oldItems, 0, this.items, 0, hitCount);
            Prop.closeDb(0);
            Prop.closeDb(1);
            itemMode = 0;
        }
        else if (listId <= 1000 && listId >= 0)
        {
            if (sellMode == 0)
            {
                Database shopDb = null;
                try
                {
                    shopDb = Database.open("/data/shop.db");
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
                // Column 1 of the shop row names the prop table (2 root, 3 chapter); the fields
                // from index 2 on are prop ids, where 0 marks an empty place.
                String[] row = shopDb.getRow(new StringBuffer().append("").append(listId).toString());
                int dbType = Integer.parseInt(row[1]);
                shopDb.close();
                int kind = 0;

                switch (dbType)
                {
                    case 2:
                        Prop.openRootDb();
                        kind = 0;
                        break;
                    case 3:
                        Prop.openChapterDb();
                        kind = 2;
                        break;
                    default:
                        break;
                }

                this.items = null;
                this.items = new Item[row.length - 2];
                int hitCount = 0;
                for (int i = 2; i < row.length; i++)
                {
                    int propId;
                    if ((propId = Integer.parseInt(row[i])) != 0)
                    {
                        Prop prop = new Prop(propId);
                        prop.kind = kind;
                        prop.load();
                        // Packed by hitCount, so a zero id between real ones loses no item.
                        this.items[hitCount] = prop;
                        hitCount++;
                    }
                }

                Item[] oldItems = this.items;
                this.items = new Item[hitCount];
                System.arraycopy(oldItems, 0, this.items, 0, hitCount);
                Prop.closeDb(0);
                Prop.closeDb(1);
                itemMode = 0;
            }
            else
            {
                // A non-zero sellMode lists equipment from the same shop row instead of props.
                this.loadEquipmentList(listId);
                itemMode = 0;
            }
        }
        else if (listId < 0)
        {
            // Negative ids list the party's own goods and switch the table to sell mode.
            this.buildCombinedList();
            itemMode = 1;
        }

        this.midlet.handleEvent(1701, 0, 0);
        this.purchaseCount = 1;
        // Both this push and setState(11, true) below push, so the stack gains the caller's state
        // and 10; back in state 10 therefore pops three times.
        pushState(10);
        BeginMidlet.world.drawable = false;
        this.itemCursor = 0;
        this.itemPage = 0;
        this.actionCursor = 0;
        this.itemActionOpen = false;
        this.transitionPending = true;
        this.nextState2 = 11;
        this.stateChanged = true;
        this.slideOffset = (short) -41;
        this.animPhase = (byte) 0;
        this.fromLeft = false;
        this.cardHeight = 290;
        this.returnState = 10;
        this.slideState = (byte) 0;
        this.panelY = (short) GameView.screenHeight;
        this.cardY = (short) (GameView.screenHeight + 5);
        setState(this.nextState2, true);
        // Rows that fit in 135 pixels: a 16-pixel font gives 135 / 22 = 6.
        this.visibleRows = 135 / (GameView.font.getHeight() + 6);
        this.needsRedraw = true;
    }

    /**
     * Loads the equipment listed in one shop row. Column 1 picks the table (0 opens table 1 as
     * kind 1, 1 opens table 0 as kind 3), and the ids from index 2 on are loaded; 0 marks an empty
     * place.
     */
    private void loadEquipmentList(int listId)
    {
        Database shopDb = null;
        try
        {
            shopDb = Database.open("/data/shop.db");
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        String[] entry = shopDb.getRow(new StringBuffer().append("").append(listId).toString());
        int listType = Integer.parseInt(entry[1]);
        shopDb.close();
        int kind = 0;
        switch (listType)
        {
            case 0:
                Equipment.openDb(1);
                kind = 1;
                break;
            case 1:
                Equipment.openDb(0);
                kind = 3;
                break;
            default:
                break;
        }

        this.items = null;
        this.items = new Item[entry.length - 2];
        int written = 0;
        // Non-zero ids are packed from index 0, then the array is trimmed to the count written.
        for (int i = 2; i < entry.length; i++)
        {
            int equipmentId;
            if ((equipmentId = Integer.parseInt(entry[i])) != 0)
            {
                Equipment equipment = new Equipment(equipmentId);
                equipment.kind = kind;
                equipment.load();
                this.items[written] = equipment;
                written++;
            }
        }

        Item[] trimmed = this.items;
        this.items = new Item[written];
        System.arraycopy(trimmed, 0, this.items, 0, written);
        Equipment.closeDb();
    }

    /**
     * Collects the entries of both inventories that are present and have a non-zero count, first
     * inventory first, with their stack sizes in itemCounts. Example: two such entries in the
     * first and three in the second give five, in that order.
     */
    private void buildCombinedList()
    {
        this.items = null;
        this.itemCounts = null;
        this.items = new Item[Math.max(GameMap.effects.length, GameMap.buffs.length)];
        this.itemCounts = new int[Math.max(GameMap.effectCounts.length, GameMap.buffCounts.length)];

        int resultCount = 0;
        // First pass: matching entries of the first inventory fill the arrays from index 0 and are
        // copied out.
        for (int i = 0; i < GameMap.effects.length; i++)
        {
            if (GameMap.effects[i] != null && GameMap.effects[i].count != 0)
            {
                this.items[resultCount] = GameMap.effects[i];
                this.itemCounts[resultCount] = GameMap.effectCounts[i];
                resultCount++;
            }
        }

        Item[] firstCopy = new Item[resultCount];
        int[] firstCounts = new int[resultCount];
        System.arraycopy(this.items, 0, firstCopy, 0, resultCount);
        System.arraycopy(this.itemCounts, 0, firstCounts, 0, resultCount);

        // Second pass: resultCount - firstCopy.length starts at 0, so the second inventory's
        // entries refill the same arrays from index 0.
        for (int i = 0; i < GameMap.buffs.length; i++)
        {
            if (GameMap.buffs[i] != null && GameMap.buffs[i].count != 0)
            {
                this.items[resultCount - firstCopy.length] = GameMap.buffs[i];
                this.itemCounts[resultCount - firstCounts.length] = GameMap.buffCounts[i];
                resultCount++;
            }
        }

        int secondCount = resultCount - firstCopy.length;
        int secondCountsLength = resultCount - firstCounts.length;
        Item[] secondCopy = new Item[secondCount];
        int[] secondCounts = new int[secondCountsLength];
        System.arraycopy(this.items, 0, secondCopy, 0, secondCount);
        System.arraycopy(this.itemCounts, 0, secondCounts, 0, secondCountsLength);

        // The two copies are joined, first inventory first, and itemCounts is joined the same way.
        this.items = new Item[resultCount];
        System.arraycopy(firstCopy, 0, this.items, 0, firstCopy.length);
        System.arraycopy(secondCopy, 0, this.items, firstCopy.length, secondCopy.length);

        this.itemCounts = new int[resultCount];
        System.arraycopy(firstCounts, 0, this.itemCounts, 0, firstCounts.length);
        System.arraycopy(secondCounts, 0, this.itemCounts, firstCounts.length, secondCounts.length);
        System.out.println(new StringBuffer().append("             ").append(this.items.length).toString());
    }

    /**
     * Moves between the state-7 tabs without wrapping. autoMode keeps tab 0 and autoFight keeps
     * tab 1 whatever the key.
     */
    private void navigateTab(boolean forward)
    {
        if (autoMode)
        {
            tabIndex = 0;
            return;
        }
        if (autoFight)
        {
            tabIndex = 1;
            return;
        }
        if (forward)
        {
            if (tabIndex < tabCount - 1)
            {
                tabIndex++;
            }
        }
        else if (tabIndex > 0)
        {
            tabIndex--;
        }
        // Entering the help tab starts its text at the top; any tab change resets the shared row
        // cursor.
        if (tabIndex == 2)
        {
            textOffset = 0;
        }
        archiveCursor = 0;
        needsRedraw = true;
    }

    /**
     * Saves the current state and switches to the new one. stackTop starts at -1, so the first
     * push writes index 0.
     */
    private static void pushState(int state)
    {
        stackTop++;
        stateStack[stackTop] = screenState;
        screenState = state;
    }

    /**
     * Switches state and saves the old one only when push is set; state 11 hands over with push
     * false so that the slide-in leaves no entry behind.
     */
    private static void setState(int state, boolean push)
    {
        if (push)
        {
            stackTop++;
            stateStack[stackTop] = screenState;
        }
        screenState = state;
    }

    /**
     * Returns to the newest saved state. It closes an open equipment table and drops the help box
     * first; with nothing saved it sends event 1201 to the midlet instead.
     */
    private void popState()
    {
        if (Equipment.database != null)
        {
            Equipment.closeDb();
        }
        if (textBox != null)
        {
            textBox = null;
        }
        if (stackTop < 0)
        {
            midlet.handleEvent(1201, 0, 0);
        }
        else
        {
            screenState = stateStack[stackTop];
            stackTop--;
            // Coming back to the bar lets the world draw again.
            if (screenState == 0)
            {
                BeginMidlet.world.drawable = true;
            }
        }
        needsRedraw = true;
    }

    /**
     * Rewinds the slide and grow animations for the next screen, and drops the tank sprite and the
     * part arrays. The back keys of the slide-in screens call it before popState.
     */
    private void resetFields()
    {
        softKeysVisible = false;
        transitionPending = true;
        nextState2 = 11;
        stateChanged = true;
        panelOffset = 0;
        panelHeight = 0;
        slideOffset = (short) -41;
        animPhase = 0;
        vehicleParts = null;
        partSlots = null;
        tankSprite = null;
        panelWidth = 0;
        animStep = 4;
        slideAccel = 3;
    }

    /**
     * Moves down one entry. When the list overflows the window, the cursor walks to the last
     * visible row and then the window scrolls; otherwise it stops at the last entry. With 3 rows
     * and 5 entries: cursor 0, 1, 2, then offset 1, 2.
     */
    private void advanceCursor(int total)
    {
        if (visibleRows < total)
        {
            if (listCursor < visibleRows - 1)
            {
                listCursor++;
                return;
            }
            if (listOffset < total - visibleRows)
            {
                listOffset++;
                return;
            }
        }
        else if (listCursor < total - 1)
        {
            listCursor++;
        }
    }

    /**
     * Per-tick work: the bar's slide on state 0, the hand-over from state 11, and the row count of
     * the unit picker.
     */
    public final void update()
    {
        switch (screenState)
        {
            case 0:
                // Closing: slideStep falls by one per tick with the world drawable, and at 0 the
                // bar's own state is popped (an empty stack sends event 1201).
                if (stepDirection < 0)
                {
                    slideStep += stepDirection;
                    BeginMidlet.world.drawable = true;
                    if (slideStep <= 0)
                    {
                        popState();
                        return;
                    }
                    break;
                }
                // Opening: slideStep climbs 0, 1, 2, 3, 4 and stops once it passes 3, which also
                // unlocks input on the bar.
                if (slideStep <= 3)
                {
                    slideStep += stepDirection;
                    return;
                }
                break;
            case 2:
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                return;
            case 7:
                return;
            // Hands over to returnState once the card has arrived. The switch does not push, so 11
            // never appears on the stack.
            case 11:
                if (softKeysVisible)
                {
                    if (stateChanged)
                    {
                        stateChanged = false;
                        softKeysVisible = false;
                        setState(returnState, false);
                        return;
                    }
                    softKeysVisible = false;
                    setState(returnState, false);
                    return;
                }
                break;
            case 12:
                // Counts soldiers plus tanks that have a driver, the same rule drawUnitList uses
                // to skip rows.
                menuCount = 0;
                for (int i = 0; i < Level.route.length; i++)
                {
                    if (Level.route[i][0] == 0 && Level.tks[Level.route[i][1]].driverIndex != -1)
                    {
                        menuCount++;
                    }
                    else if (Level.route[i][0] == 1)
                    {
                        menuCount++;
                    }
                }
                break;
            default:
                break;
        }
    }

    // key masks: 8200 up, 16896 down, 32800 left, 65664 right, 393280 confirm, 524288 back
    public final void handleInput()
    {
        // Only a fresh press acts here: 0 means no key, and 1 is what this class stores to mark a
        // press as used.
        if (KeyState.pressedKeys != 0 && KeyState.pressedKeys != 1)
        {
            // A timed message swallows keys. After 5 paints a key closes it, except the
            // money-short message, which only closes on its timer.
            if (messageShown)
            {
                if (messageTimer > 5 && !messageText.equals("金钱不够"))
                {
                    messageShown = false;
                    KeyState.pressedKeys = 0;
                }
                return;
            }
            // The discard quantity popup takes the keys while open. Its limit is the stack size at
            // dialogIndex on the current side.
            if (popupShown)
            {
                int maxQuantity;
                if (onPlayerSide)
                {
                    maxQuantity = GameMap.effectCounts[dialogIndex];
                }
                else
                {
                    maxQuantity = GameMap.buffCounts[dialogIndex];
                }
                // Down lowers the quantity and wraps to the limit from 1; up raises it and wraps
                // to 1 past the limit. With a stack of 3, down from 1 gives 3.
                if (KeyState.isPressed(16896))
                {
                    if (quantity > 1)
                    {
                        quantity--;
                        return;
                    }
                    quantity = maxQuantity;
                    return;
                }
                if (KeyState.isPressed(8200))
                {
                    if (quantity < maxQuantity)
                    {
                        quantity++;
                        return;
                    }
                    quantity = 1;
                    return;
                }
                if (KeyState.isPressed(524288))
                {
                    popupShown = false;
                    quantity = 1;
                    return;
                }
                // Confirm moves on to the confirm/cancel popup, which performs the discard.
                if (KeyState.isPressed(393280))
                {
                    popupShown = false;
                    itemActionOpen = true;
                }
                return;
            }
            screen: switch (screenState)
            {
                case 0:
                {
                    // The bar ignores keys until it has fully slid in.
                    if (slideStep > 3)
                    {
                        if (KeyState.isPressed(65664))
                        {
                            if (mainMenuIndex < mainMenuLabels.length - 1)
                            {
                                mainMenuIndex++;
                                break;
                            }
                            mainMenuIndex = 0;
                            break;
                        }
                        if (KeyState.isPressed(32800))
                        {
                            if (mainMenuIndex > 0)
                            {
                                mainMenuIndex--;
                                break;
                            }
                            mainMenuIndex = mainMenuLabels.length - 1;
                            break;
                        }
                        if (KeyState.isPressed(393280))
                        {
                            // Commands are numbered from 1 at the left. Command 1 only starts the
                            // bar's closing slide.
                            switch (mainMenuIndex + 1)
                            {
                                case 1:
                                    stepDirection = -1;
                                    break;
                                case 2:
                                {
                                    // Boarding list. Tanks without a driver get no row, and if any
                                    // exist, a tow-release row follows the all-units row.
                                    pushState(2);
                                    subMenuIndex = 0;
                                    listItems = null;
                                    // Example: route of two tanks, one driverless, and three
                                    // soldiers gives towedCount 1 and 5 - 1 + 2 = 6 rows, with
                                    // units from row 2. Without towed tanks there are 5 + 1 rows,
                                    // with units from row 1.
                                    byte towedCount = 0;
                                    int firstUnitRow = 0;
                                    for (int i = 0; i < Level.route.length; i++)
                                    {
                                        if (Level.route[i][0] == 0 && Level.tks[Level.route[i][1]].driverIndex == -1)
                                        {
                                            towedCount++;
                                            firstUnitRow = 2;
                                        }
                                    }
                                    if (towedCount != 0)
                                    {
                                        listItems = new String[Level.route.length - towedCount + 2];
                                        listItems[1] = "断开牵引";
                                    }
                                    if (listItems == null)
                                    {
                                        listItems = new String[Level.route.length + 1];
                                        firstUnitRow = 1;
                                    }
                                    // Rows are filled in route order, skipping driverless tanks,
                                    // so row r corresponds to listedEntry(r - firstUnitRow).
                                    byte row = 0;
                                    listItems[0] = "全体乘降";
                                    for (int i = 0; i < Level.route.length; i++)
                                    {
                                        switch (Level.route[i][0])
                                        {
                                            case 0:
                                                if (Level.tks[Level.route[i][1]].driverIndex != -1)
                                                {
                                                    listItems[row + firstUnitRow] = Level.tks[Level.route[i][1]].title;
                                                    row++;
                                                }
                                                break;
                                            case 1:
                                                listItems[row + firstUnitRow] = Level.npcs[Level.route[i][1]].title;
                                                row++;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                }
                                // Item screen set up inline: a 175-pixel box grows from 0 and the
                                // list opens on the player side at the first entry.
                                case 3:
                                    transitionPending = true;
                                    nextState2 = 11;
                                    stateChanged = true;
                                    panelWidth = 0;
                                    animStep = 4;
                                    slideOffset = (short) -41;
                                    animPhase = (byte) 0;
                                    fromLeft = false;
                                    cardHeight = 290;
                                    returnState = 3;
                                    slideState = (byte) 0;
                                    panelY = (short) GameView.screenHeight;
                                    cardY = (short) (GameView.screenHeight + 5);
                                    leftKeyVisible = true;
                                    rightKeyVisible = true;
                                    // Rows that fit in 175 pixels: with rowHeight 28 this gives
                                    // 175 / 32 = 5.
                                    visibleRows = 175 / (rowHeight + 4);
                                    listOffset = 0;
                                    onPlayerSide = true;
                                    listCursor = 0;
                                    detailOpen = false;
                                    needsRedraw = true;
                                    textScroll = 0;
                                    textScrollTimer = 0;
                                    setState(nextState2, true);
                                    break;
                                // Part screen: the unit picker opens first, and the slide-in to
                                // state 4 starts only when a unit is confirmed there.
                                case 4:
                                    pushState(12);
                                    unitCursor = 0;
                                    onPlayerSide = true;
                                    repairMode = false;
                                    numberPickOpen = false;
                                    returnState = 4;
                                    equipEntryMode = 1;
                                    partCursor = 0;
                                    transitionPending = true;
                                    nextState2 = 11;
                                    stateChanged = true;
                                    panelOffset = 0;
                                    animStep = 4;
                                    panelHeight = 0;
                                    slideOffset = (short) -41;
                                    animPhase = (byte) 0;
                                    fromLeft = true;
                                    cardHeight = 290;
                                    leftKeyVisible = true;
                                    rightKeyVisible = true;
                                    break;
                                // Status screen: same route through the unit picker, with
                                // returnState 5 and a shorter card.
                                case 5:
                                    pushState(12);
                                    unitCursor = 0;
                                    returnState = 5;
                                    transitionPending = true;
                                    repairMode = false;
                                    numberPickOpen = false;
                                    nextState2 = 11;
                                    stateChanged = true;
                                    panelOffset = 0;
                                    panelHeight = 0;
                                    animStep = 4;
                                    slideOffset = (short) -41;
                                    animPhase = (byte) 0;
                                    equipEntryMode = 1;
                                    partCursor = 0;
                                    onPlayerSide = true;
                                    fromLeft = false;
                                    cardHeight = 220;
                                    leftKeyVisible = true;
                                    rightKeyVisible = true;
                                    break;
                                // Message log opens through the slide-in with both soft keys
                                // hidden, three rows and the first message highlighted.
                                case 6:
                                    enterMode(false, 6, false, false);
                                    textScroll = 0;
                                    textScrollTimer = 0;
                                    scrollCursor = 0;
                                    scrollOffset = 0;
                                    visibleMessages = 3;
                                    break;
                                // Settings screen: save tab first, and the help text is laid out
                                // now for the help tab.
                                case 7:
                                    enterMode(true, 7, true, true);
                                    tabIndex = 0;
                                    archiveCursor = 0;
                                    archiveOpen = false;
                                    archiveAction = 0;
                                    if (textBox == null)
                                    {
                                        textBox = new RichText();
                                    }
                                    // Help text is laid out once here. totalLines and
                                    // visibleLines bound the scrolling in
                                    // handleTextPageInput.
                                    boxWidth = cardWidth - 20;
                                    boxHeight = cardHeight - 60;
                                    visibleLines = (short) textBox.layout(helpText, boxWidth, boxHeight, 0, 0);
                                    totalLines = (short) RichText.getLineCount();
                                    textOffset = 0;
                                    break;
                                // The quit box replaces the bar without a push; its no option
                                // returns to 0 directly.
                                case 8:
                                    screenState = 8;
                                    break;
                                default:
                                    break;
                            }
                            needsRedraw = true;
                            break;
                        }
                        // Back starts the bar's closing slide, like command 1.
                        if (KeyState.isPressed(524288))
                        {
                            stepDirection = -1;
                        }
                    }
                    return;
                }
                case 1:
                    handleTextPageInput();
                    break;
                // Boarding list: up and down wrap around, confirm boards or leaves, and back pops.
                case 2:
                {
                    if (KeyState.isPressed(16896))
                    {
                        if (subMenuIndex < listItems.length - 1)
                        {
                            subMenuIndex++;
                            break;
                        }
                        subMenuIndex = 0;
                        break;
                    }
                    if (KeyState.isPressed(8200))
                    {
                        if (subMenuIndex > 0)
                        {
                            subMenuIndex--;
                            break;
                        }
                        subMenuIndex = listItems.length - 1;
                        break;
                    }
                    if (KeyState.isPressed(393280))
                    {
                        // The tow row is detected by its label text, which decides how the other
                        // rows map to route entries.
                        boolean hasTowOption = false;
                        for (int i = 0; i < listItems.length; i++)
                        {
                            if (listItems[i].equals("断开牵引"))
                            {
                                hasTowOption = true;
                            }
                        }
                        // Row 0 applies every entry, row 1 with towing releases the tow, and the
                        // other rows apply their own entry (listedEntry skips driverless tanks).
                        if (subMenuIndex == 0)
                        {
                            for (int i = 0; i < Level.route.length; i++)
                            {
                                applyEntry(Level.route[i][0], Level.route[i][1], i);
                            }
                        }
                        else if (hasTowOption && subMenuIndex == 1)
                        {
                            Level.cutTow();
                        }
                        else if (hasTowOption)
                        {
                            int entry = listedEntry(subMenuIndex - 2);
                            applyEntry(Level.route[entry][0], Level.route[entry][1], entry);
                        }
                        else
                        {
                            applyEntry(Level.route[subMenuIndex - 1][0], Level.route[subMenuIndex - 1][1], subMenuIndex - 1);
                        }
                        // After boarding, event 1201 goes to the midlet, the same event popState
                        // sends on an empty stack.
                        midlet.handleEvent(1201, 0, 0);
                        break;
                    }
                    if (KeyState.isPressed(524288))
                    {
                        popState();
                    }
                    return;
                }
                // Item screen. Keys go to the first open layer: discard confirm popup, use/discard
                // popup, target picker, the overlay left after a use, and finally the list.
                case 3:
                {
                    if (itemActionOpen)
                    {
                        // Confirm on 0 performs the discard; cancel or back close the popup; other
                        // keys are marked used.
                        if (!KeyState.isPressed(16896) && !KeyState.isPressed(8200))
                        {
                            if (KeyState.isPressed(393280))
                            {
                                switch (actionCursor)
                                {
                                    case 0:
                                    {
                                        int available;
                                        if (onPlayerSide)
                                        {
                                            available = GameMap.effectCounts[dialogIndex];
                                        }
                                        else
                                        {
                                            available = GameMap.buffCounts[dialogIndex];
                                        }
                                        // Removes quantity units one at a time, stopping once the
                                        // entry is gone.
                                        if (onPlayerSide)
                                        {
                                            for (int i = 0; i < quantity; i++)
                                            {
                                                if (GameMap.effects[dialogIndex] != null)
                                                {
                                                    GameMap.removeEffect(dialogIndex);
                                                }
                                            }
                                        }
                                        else
                                        {
                                            for (int i = 0; i < quantity; i++)
                                            {
                                                if (GameMap.buffs[dialogIndex] != null)
                                                {
                                                    GameMap.removeBuff(dialogIndex);
                                                }
                                            }
                                        }
                                        itemActionOpen = false;
                                        // If fewer units were discarded than the stack held, the
                                        // entry remains and the cursor stays where it is.
                                        if (quantity < available)
                                        {
                                            quantity = 1;
                                            break;
                                        }
                                        // The whole stack is gone, so the cursor steps up one row,
                                        // or the window scrolls back, or both reset at the top.
                                        if (listCursor > 0)
                                        {
                                            listCursor--;
                                        }
                                        else if (listOffset > 0)
                                        {
                                            listOffset--;
                                            // the list scrolls back one row and the cursor stays
                                            // on the top row, the entry before the removed one
                                            listCursor = 0;
                                        }
                                        else
                                        {
                                            listOffset = 0;
                                            listCursor = 0;
                                        }
                                        quantity = 1;
                                        needsRedraw = true;
                                        return;
                                    }
                                    case 1:
                                        itemActionOpen = false;
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }
                            if (KeyState.isPressed(524288))
                            {
                                itemActionOpen = false;
                                return;
                            }
                            // Any other key is consumed without effect.
                            KeyState.pressedKeys = 0;
                            return;
                        }
                        // Up or down toggles between confirm and cancel.
                        actionCursor = actionCursor == 0 ? 1 : 0;
                        return;
                    }
                    if (detailOpen)
                    {
                        if (!KeyState.isPressed(16896) && !KeyState.isPressed(8200))
                        {
                            detail:
                            {
                                if (KeyState.isPressed(524288))
                                {
                                    detailOpen = false;
                                }
                                else
                                {
                                    if (!KeyState.isPressed(393280))
                                    {
                                        return;
                                    }
                                    // selectedItem and its stack size are taken only for usable
                                    // entries, so equipment leaves the earlier selection in place.
                                    if (itemUsable)
                                    {
                                        if (onPlayerSide)
                                        {
                                            selectedItem = (Prop) GameMap.effects[listCursor + listOffset];
                                            selectedItemCount = GameMap.effectCounts[listCursor + listOffset];
                                        }
                                        else
                                        {
                                            selectedItem = (Prop) GameMap.buffs[listCursor + listOffset];
                                            selectedItemCount = GameMap.buffCounts[listCursor + listOffset];
                                        }
                                    }
                                    if (detailAction == 1)
                                    {
                                        // Stock 5 marks a prop that cannot be discarded. Other
                                        // entries, equipment included, go to the quantity popup.
                                        if (itemUsable && selectedItem.stock == 5)
                                        {
                                            messageText = "该道具不可丢弃";
                                            messageShown = true;
                                        }
                                        else
                                        {
                                            dialogAction = 0;
                                            dialogIndex = listCursor + listOffset;
                                            popupShown = true;
                                            detailOpen = false;
                                        }
                                    }
                                    else if (itemUsable)
                                    {
                                        // Tank-side props need a target: the living tanks of the
                                        // route are gathered into tankList, and with none a
                                        // message is shown instead.
                                        if (!onPlayerSide)
                                        {
                                            tankList = new Tank[Level.route.length];
                                            short found = 0;
                                            for (int i = 0; i < Level.route.length; i++)
                                            {
                                                switch (Level.route[i][0])
                                                {
                                                    case 0:
                                                        if (!Level.tks[Level.route[i][1]].defeated)
                                                        {
                                                            tankList[found] = Level.tks[Level.route[i][1]];
                                                            found++;
                                                        }
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            if (found > 0)
                                            {
                                                Tank[] aliveTanks = new Tank[found];
                                                System.arraycopy(tankList, 0, aliveTanks, 0, found);
                                                tankList = aliveTanks;
                                            }
                                            else
                                            {
                                                tankList = null;
                                            }
                                            if (tankList == null)
                                            {
                                                messageText = "暂时无战车";
                                                messageShown = true;
                                                break detail;
                                            }
                                            // For targetKind 2, the leading tanks that have a main
                                            // gun are counted; if there are none, the prop cannot
                                            // be used.
                                            if (selectedItem.targetKind == 2)
                                            {
                                                commanderCount = 0;
                                                for (int i = 0; i < tankList.length && tankList[i].equipment[0] != null; i++)
                                                {
                                                    commanderCount++;
                                                }
                                                if (commanderCount == 0)
                                                {
                                                    messageText = "战车无主炮可用";
                                                    messageShown = true;
                                                    break detail;
                                                }
                                            }
                                        }
                                        // Only stock 0 or 1 can be used; the target picker then
                                        // opens at its first row.
                                        if (selectedItem.stock != 1 && selectedItem.stock != 0)
                                        {
                                            messageText = "该道具不可使用";
                                            messageShown = true;
                                        }
                                        else
                                        {
                                            useMenuOpen = true;
                                            subCursor = 0;
                                            detailOpen = false;
                                        }
                                    }
                                    else
                                    {
                                        messageText = "道具栏不可使用装备";
                                        messageShown = true;
                                    }
                                }
                            }
                            // break detail jumps here, so every outcome repaints.
                            needsRedraw = true;
                            break;
                        }
                        // Up or down toggles between use and discard.
                        detailAction = detailAction == 0 ? 1 : 0;
                    }
                    else if (useMenuOpen)
                    {
                        // The target cursor stops at the last soldier, the last living tank, or
                        // for targetKind 2 the last counted tank with a main gun.
                        if (KeyState.isPressed(16896))
                        {
                            if (onPlayerSide)
                            {
                                if (subCursor >= Level.npcs.length - 1)
                                {
                                    break;
                                }
                                subCursor++;
                            }
                            else if (tankList != null && selectedItem.targetKind != 2)
                            {
                                if (subCursor >= tankList.length - 1)
                                {
                                    break;
                                }
                                subCursor++;
                            }
                            else
                            {
                                if (tankList == null || subCursor >= commanderCount - 1)
                                {
                                    break;
                                }
                                subCursor++;
                            }
                        }
                        else if (KeyState.isPressed(8200))
                        {
                            if (subCursor <= 0)
                            {
                                break;
                            }
                            subCursor--;
                        }
                        else
                        {
                            if (!KeyState.isPressed(393280))
                            {
                                if (KeyState.isPressed(524288))
                                {
                                    useMenuOpen = false;
                                    needsRedraw = true;
                                }
                                break;
                            }
                            // targetKind 0 works on soldiers, 1 on tanks and 2 on tank main guns;
                            // afterwards one unit is consumed.
                            switch (selectedItem.targetKind)
                            {
                                case 0:
                                    switch (selectedItem.stock)
                                    {
                                        case 0:
                                            // Stock 0 with subAction 0 heals one living soldier
                                            // who is below maximum; subAction 1 applies without
                                            // that check; anything else reports a full status.
                                            if (selectedItem.subAction == 0 && Level.npcs[subCursor].hp3 < Level.npcs[subCursor].maxHp3)
                                            {
                                                if (!Level.npcs[subCursor].dead)
                                                {
                                                    Prop.applyEffect(Level.npcs[subCursor], selectedItem);
                                                    messageText = new StringBuffer()
                                                        .append("单体恢复血量  ")
                                                        .append(selectedItem.amount).toString();
                                                    messageShown = true;
                                                    break;
                                                }
                                                messageText = "死亡角色无法使用道具  ";
                                                messageShown = true;
                                                needsRedraw = true;
                                                // break screen skips consumption, so a refused use
                                                // keeps the prop.
                                                break screen;
                                            }
                                            if (selectedItem.subAction == 1)
                                            {
                                                Prop.applyEffect(Level.npcs[subCursor], selectedItem);
                                                messageText = new StringBuffer()
                                                    .append("全体恢复血量  ")
                                                    .append(selectedItem.amount).toString();
                                                messageShown = true;
                                                break;
                                            }
                                            messageText = "状态已满";
                                            messageShown = true;
                                            break screen;
                                        case 1:
                                            Prop.applyEffect(Level.npcs[subCursor], selectedItem);
                                            messageText = new StringBuffer().append("消耗一个")
                                                .append(selectedItem.itemName).toString();
                                            messageShown = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch (selectedItem.stock)
                                    {
                                        case 0:
                                            // tankList holds only tanks that are not defeated, so
                                            // only the armour check is needed here.
                                            if (selectedItem.subAction == 0 && tankList[subCursor].hp2 < tankList[subCursor].maxHp2)
                                            {
                                                Prop.applyItem(tankList[subCursor], selectedItem);
                                                messageText = new StringBuffer()
                                                    .append("单体恢复装甲")
                                                    .append(selectedItem.amount).toString();
                                                messageShown = true;
                                                break;
                                            }
                                            if (selectedItem.subAction == 1)
                                            {
                                                Prop.applyItem(tankList[subCursor], selectedItem);
                                                messageText = new StringBuffer()
                                                    .append("全体恢复装甲")
                                                    .append(selectedItem.amount).toString();
                                                messageShown = true;
                                                break;
                                            }
                                            messageText = "状态已满";
                                            messageShown = true;
                                            break screen;
                                        case 1:
                                            Prop.applyItem(tankList[subCursor], selectedItem);
                                            messageText = new StringBuffer().append("消耗一个")
                                                .append(selectedItem.itemName).toString();
                                            messageShown = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                {
                                    // subAction 1 applies directly; other values also make that
                                    // tank and its slots the selection before applying.
                                    if (selectedItem.subAction == 1)
                                    {
                                        Prop.applyItem(tankList[subCursor], selectedItem);
                                        messageText = new StringBuffer()
                                            .append("恢复主炮弹量  ")
                                            .append(selectedItem.amount).toString();
                                        messageShown = true;
                                        break;
                                    }
                                    selectedVehicle = tankList[subCursor];
                                    partSlots = tankList[subCursor].equipment;
                                    Prop.applyItem(tankList[subCursor], selectedItem);
                                    messageText = new StringBuffer()
                                        .append("恢复所有主炮弹量  ")
                                        .append(selectedItem.amount).toString();
                                    messageShown = true;
                                    break;
                                }
                                default:
                                    break;
                            }
                            // One unit is removed from the entry under the list cursor, on the
                            // current side.
                            consumeSelected();
                            // When that was the last unit, the cursor steps up, as it does for a
                            // discard.
                            if (selectedItemCount <= 1)
                            {
                                if (listCursor > 0)
                                {
                                    listCursor--;
                                }
                                else if (listOffset > 0)
                                {
                                    listOffset--;
                                    listCursor = 0;
                                }
                                else
                                {
                                    listCursor = 0;
                                }
                            }
                            useMenuOpen = false;
                            actionPending = true;
                            needsRedraw = true;
                        }
                    }
                    else
                    {
                        // handleInput only gets here on a fresh press, so this marks it as used by
                        // storing 1 and closes the overlay.
                        if (actionPending)
                        {
                            boolean released;
                            if (KeyState.pressedKeys != 1 && KeyState.pressedKeys != 0)
                            {
                                KeyState.pressedKeys = 1;
                                released = true;
                            }
                            else
                            {
                                released = false;
                            }
                            if (released)
                            {
                                actionPending = false;
                                needsRedraw = true;
                            }
                            break;
                        }
                        // Down moves through the current side's inventory and restarts the info
                        // text scroll.
                        if (KeyState.isPressed(16896))
                        {
                            if (onPlayerSide)
                            {
                                advanceCursor(GameMap.effectTotal);
                            }
                            else
                            {
                                advanceCursor(GameMap.buffTotal);
                            }
                            textScroll = 0;
                            textScrollTimer = 0;
                            needsRedraw = true;
                            break;
                        }
                        // Up scrolls the window before moving the cursor, so either way the
                        // highlighted entry moves up by one.
                        if (KeyState.isPressed(8200))
                        {
                            if (listOffset > 0)
                            {
                                listOffset--;
                            }
                            else if (listCursor > 0)
                            {
                                listCursor--;
                            }
                            textScroll = 0;
                            textScrollTimer = 0;
                            needsRedraw = true;
                            break;
                        }
                        // Left or right switches sides and starts at the top of the other
                        // inventory.
                        if (KeyState.isPressed(32800) || KeyState.isPressed(65664))
                        {
                            onPlayerSide = !onPlayerSide;
                            listCursor = 0;
                            listOffset = 0;
                            needsRedraw = true;
                            break;
                        }
                        if (KeyState.isPressed(524288))
                        {
                            resetFields();
                            popState();
                            break;
                        }
                        // Confirm opens the use/discard popup. An empty inventory (first place
                        // empty) is ignored, and equipment (kind 1 or 3) is marked unusable.
                        if (KeyState.isPressed(393280))
                        {
                            if (onPlayerSide)
                            {
                                if (GameMap.effects == null || GameMap.effects[0] == null)
                                {
                                    break;
                                }
                                if (GameMap.effects[listCursor + listOffset].kind != 3 && GameMap.effects[listCursor + listOffset].kind != 1)
                                {
                                    itemUsable = true;
                                }
                                else
                                {
                                    itemUsable = false;
                                }
                            }
                            else
                            {
                                if (GameMap.buffs == null || GameMap.buffs[0] == null)
                                {
                                    break;
                                }
                                if (GameMap.buffs[listCursor + listOffset].kind != 3 && GameMap.buffs[listCursor + listOffset].kind != 1)
                                {
                                    itemUsable = true;
                                }
                                else
                                {
                                    itemUsable = false;
                                }
                            }
                            detailAction = 0;
                            detailOpen = true;
                            needsRedraw = true;
                        }
                    }
                    return;
                }
                // Part screen: up and down pick a slot, left and right switch sides, confirm opens
                // the upgrade panel, and back leaves.
                case 4:
                {
                    if (repairMode)
                    {
                        handleRepair();
                        break;
                    }
                    if (KeyState.isPressed(16896))
                    {
                        if (slotIndex < 2)
                        {
                            slotIndex++;
                            break;
                        }
                    }
                    else if (KeyState.isPressed(8200))
                    {
                        if (slotIndex > 0)
                        {
                            slotIndex--;
                            break;
                        }
                    }
                    else
                    {
                        // Back with equipEntryMode 0 reopens the target picker. Otherwise the
                        // world draws again and state 12 redraws the bar.
                        if (KeyState.isPressed(524288))
                        {
                            if (equipEntryMode == 0)
                            {
                                useMenuOpen = true;
                            }
                            else
                            {
                                BeginMidlet.world.drawable = true;
                                leaveAfterRepair = true;
                            }
                            resetFields();
                            popState();
                            break;
                        }
                        // Left returns to the soldier side; a selected tank is replaced by its
                        // driver.
                        if (KeyState.isPressed(32800))
                        {
                            slotIndex = 0;
                            if (!onPlayerSide)
                            {
                                partCursor = slotIndex;
                                onPlayerSide = true;
                                if (selectedVehicle.unitType.equals("tank"))
                                {
                                    Tank tank = (Tank) selectedVehicle;
                                    selectedVehicle = Level.npcs[tank.driverIndex];
                                }
                                partSlots = soldierParts;
                                needsRedraw = true;
                                break;
                            }
                        }
                        else if (KeyState.isPressed(65664))
                        {
                            // Right moves to the tank side. A soldier with a tank (actionIndex not
                            // -1) hands the selection to that tank; without one the soldier stays
                            // selected.
                            slotIndex = 0;
                            if (onPlayerSide)
                            {
                                partCursor = slotIndex;
                                onPlayerSide = false;
                                if (selectedVehicle.unitType.equals("soldier"))
                                {
                                    Soldier soldier = (Soldier) selectedVehicle;
                                    if (soldier.actionIndex != -1)
                                    {
                                        selectedVehicle = Level.tks[soldier.actionIndex];
                                    }
                                }
                                partSlots = vehicleParts;
                                needsRedraw = true;
                                break;
                            }
                        }
                        else if (KeyState.isPressed(393280))
                        {
                            // Confirm goes straight to the upgrade action for the highlighted
                            // slot.
                            partCursor = slotIndex;
                            pickIndex = 2;
                            applyAction();
                        }
                    }
                    return;
                }
                // Status screen. With the picker open, keys move pickIndex and confirm applies the
                // action; otherwise the upgrade panel, side switches, slot moves, back and confirm
                // are handled.
                case 5:
                {
                    if (numberPickOpen)
                    {
                        if (KeyState.isPressed(16896))
                        {
                            if (pickIndex >= pickValues.length - 1)
                            {
                                break;
                            }
                            pickIndex++;
                        }
                        else if (KeyState.isPressed(8200))
                        {
                            if (pickIndex <= 0)
                            {
                                break;
                            }
                            pickIndex--;
                        }
                        else
                        {
                            // Back closes the picker; confirm applies the highlighted action,
                            // which also closes it.
                            if (!KeyState.isPressed(524288))
                            {
                                if (KeyState.isPressed(393280))
                                {
                                    applyAction();
                                }
                                break;
                            }
                            numberPickOpen = false;
                            needsRedraw = true;
                        }
                    }
                    else
                    {
                        if (repairMode)
                        {
                            handleRepair();
                            break;
                        }
                        if (KeyState.isPressed(32800))
                        {
                            if (!onPlayerSide)
                            {
                                partCursor = 0;
                                Tank tank = (Tank) selectedVehicle;
                                // A tank without a driver stays on the tank side.
                                if (tank.driverIndex != -1)
                                {
                                    selectedVehicle = Level.npcs[tank.driverIndex];
                                    partSlots = Level.npcs[tank.driverIndex].equips;
                                    onPlayerSide = true;
                                    loadSlotStats();
                                    needsRedraw = true;
                                }
                                break;
                            }
                        }
                        else if (KeyState.isPressed(65664))
                        {
                            if (onPlayerSide)
                            {
                                partCursor = 0;
                                Soldier soldier = (Soldier) selectedVehicle;
                                if (soldier.actionIndex != -1)
                                {
                                    selectedVehicle = Level.tks[soldier.actionIndex];
                                    partSlots = Level.tks[soldier.actionIndex].equipment;
                                    // The tank's slots are cut to the three shown (main gun, sub
                                    // gun, engine).
                                    partSlots = trimParts(partSlots);
                                    onPlayerSide = false;
                                    loadSlotStats();
                                    needsRedraw = true;
                                }
                                break;
                            }
                        }
                        else if (KeyState.isPressed(16896))
                        {
                            // Each slot move refreshes the stat column for the new slot.
                            if (partCursor < partSlots.length - 1)
                            {
                                partCursor++;
                                loadSlotStats();
                                needsRedraw = true;
                                break;
                            }
                        }
                        else if (KeyState.isPressed(8200))
                        {
                            if (partCursor > 0)
                            {
                                partCursor--;
                                loadSlotStats();
                                needsRedraw = true;
                                break;
                            }
                        }
                        else
                        {
                            // Back leaves the status screen the same way as the part screen.
                            if (KeyState.isPressed(524288))
                            {
                                BeginMidlet.world.drawable = true;
                                leaveAfterRepair = true;
                                resetFields();
                                popState();
                                break;
                            }
                            if (KeyState.isPressed(393280))
                            {
                                switch (equipEntryMode)
                                {
                                    case 0:
                                    {
                                        // Reloading needs partType 5. The prop is applied and
                                        // consumed like a use, and the previous screen returns.
                                        if (partSlots[partCursor].partType == 5)
                                        {
                                            Prop.reloadEquipment(partSlots[partCursor], selectedItem);
                                            consumeSelected();
                                            if (selectedItemCount <= 1)
                                            {
                                                if (listCursor > 0)
                                                {
                                                    listCursor--;
                                                }
                                                else if (listOffset > 0)
                                                {
                                                    listOffset--;
                                                    listCursor = 0;
                                                }
                                                else
                                                {
                                                    listCursor = 0;
                                                }
                                            }
                                            popState();
                                            break screen;
                                        }
                                        messageText = "该装备无弹药要求";
                                        messageShown = true;
                                        break screen;
                                    }
                                    // Otherwise the action picker opens at its first row.
                                    case 1:
                                        if (pickValues == null)
                                        {
                                            pickValues = new int[]
                                            {
                                                0, 1, 4
                                            };
                                        }
                                        pickIndex = 0;
                                        numberPickOpen = true;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }
                    return;
                }
                // Message log: up and down move through the messages and restart the body scroll,
                // and back leaves.
                case 6:
                {
                    // Left and right do nothing in the log.
                    if (!KeyState.isPressed(32800) && !KeyState.isPressed(65664))
                    {
                        if (KeyState.isPressed(524288))
                        {
                            resetFields();
                            popState();
                            break;
                        }
                        // Same rule as advanceCursor. With 5 messages and 3 rows: cursor 0, 1, 2,
                        // then offset 1, 2.
                        if (KeyState.isPressed(16896))
                        {
                            if (visibleMessages < messageCount)
                            {
                                if (scrollCursor < visibleMessages - 1)
                                {
                                    scrollCursor++;
                                }
                                else if (scrollOffset < messageCount - visibleMessages)
                                {
                                    scrollOffset++;
                                }
                            }
                            else if (scrollCursor < messageCount - 1)
                            {
                                scrollCursor++;
                            }
                            textScrollTimer = 0;
                            textScroll = 0;
                            needsRedraw = true;
                            break;
                        }
                        if (KeyState.isPressed(8200))
                        {
                            if (scrollCursor > 0)
                            {
                                scrollCursor--;
                            }
                            else if (scrollOffset > 0)
                            {
                                scrollOffset--;
                            }
                            textScrollTimer = 0;
                            textScroll = 0;
                            needsRedraw = true;
                        }
                    }
                    return;
                }
                // Settings screen. The save/load popup, when open, takes the keys; otherwise left
                // and right change tab and the tab's own keys follow.
                case 7:
                {
                    if (archiveOpen)
                    {
                        if (!KeyState.isPressed(16896) && !KeyState.isPressed(8200))
                        {
                            if (!KeyState.isPressed(393280))
                            {
                                if (KeyState.isPressed(524288))
                                {
                                    archiveOpen = false;
                                    needsRedraw = true;
                                }
                                break;
                            }
                            // Save writes the slot through Level.saveMap. Load sets nextState 3
                            // and loadStep 0, then sends event 1801 with the slot number.
                            switch (archiveAction)
                            {
                                case 0:
                                    Level.saveMap(archiveSlots, archiveCursor);
                                    break;
                                case 1:
                                    nextState = 3;
                                    BeginMidlet.loadStep = 0;
                                    midlet.handleEvent(1801, archiveCursor, 0);
                                    break;
                                default:
                                    break;
                            }
                            needsRedraw = true;
                            resetFields();
                            archiveOpen = false;
                        }
                        else
                        {
                            archiveAction = archiveAction == 0 ? 1 : 0;
                        }
                    }
                    else
                    {
                        if (KeyState.isPressed(32800))
                        {
                            navigateTab(false);
                            break;
                        }
                        if (KeyState.isPressed(65664))
                        {
                            navigateTab(true);
                        }
                        else if (KeyState.isPressed(524288))
                        {
                            // Back pops normally. In the locked modes it sends event 1002 instead,
                            // and autoMode is cleared.
                            resetFields();
                            if (!autoMode && !autoFight)
                            {
                                popState();
                                break;
                            }
                            midlet.handleEvent(1002, 0, 0);
                            autoMode = false;
                            return;
                        }
                        switch (tabIndex)
                        {
                            case 0:
                            {
                                if (KeyState.isPressed(16896))
                                {
                                    if (archiveCursor < archiveSlotCount - 1)
                                    {
                                        archiveCursor++;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                if (KeyState.isPressed(8200))
                                {
                                    if (archiveCursor > 0)
                                    {
                                        archiveCursor--;
                                    }
                                    needsRedraw = true;
                                    break;
                                }
                                // In autoMode confirm loads a filled slot at once. Otherwise a
                                // filled slot opens the save/load popup and an empty slot is saved
                                // to straight away.
                                if (KeyState.isPressed(393280))
                                {
                                    if (autoMode)
                                    {
                                        if (archiveSlots[archiveCursor][0] != null)
                                        {
                                            nextState = 3;
                                            BeginMidlet.loadStep = 0;
                                            resetFields();
                                            midlet.handleEvent(1801, archiveCursor, 0);
                                            archiveOpen = false;
                                            break screen;
                                        }
                                        messageText = "没有存档";
                                        messageShown = true;
                                        break;
                                    }
                                    if (archiveSlots[archiveCursor][0] != null)
                                    {
                                        archiveOpen = true;
                                        needsRedraw = true;
                                        archiveAction = 0;
                                        break;
                                    }
                                    Level.saveMap(archiveSlots, archiveCursor);
                                    needsRedraw = true;
                                    resetFields();
                                }
                                break screen;
                            }
                            // Volume list: the cursor stays within the four options, and confirm
                            // applies the highlighted level and shows a saved message.
                            case 1:
                            {
                                if (KeyState.isPressed(8200))
                                {
                                    if (archiveCursor > 0)
                                    {
                                        archiveCursor--;
                                        break;
                                    }
                                    break screen;
                                }
                                if (KeyState.isPressed(16896))
                                {
                                    if (archiveCursor < settingsItems.length - 1)
                                    {
                                        archiveCursor++;
                                        break;
                                    }
                                    break screen;
                                }
                                if (KeyState.isPressed(393280))
                                {
                                    switch (archiveCursor)
                                    {
                                        case 0:
                                            MusicPlayer.setVolume(100);
                                            break;
                                        case 1:
                                            MusicPlayer.setVolume(50);
                                            break;
                                        case 2:
                                            MusicPlayer.setVolume(20);
                                            break;
                                        case 3:
                                            MusicPlayer.setVolume(0);
                                            break;
                                        default:
                                            break;
                                    }
                                    messageText = "设置已保存";
                                    messageShown = true;
                                }
                                break screen;
                            }
                            // The help tab scrolls with the same handler as the text page.
                            case 2:
                                handleTextPageInput();
                                break;
                            default:
                                break;
                        }
                    }
                    return;
                }
                // Quit box: up or down toggles yes and no.
                case 8:
                {
                    if (!KeyState.isPressed(16896) && !KeyState.isPressed(8200))
                    {
                        if (KeyState.isPressed(393280))
                        {
                            switch (actionCursor)
                            {
                                // Yes releases this screen's resources and sends event 1002.
                                case 0:
                                    releaseResources();
                                    midlet.handleEvent(1002, 0, 0);
                                    break screen;
                                // No goes back to the bar directly; nothing was pushed when the
                                // box opened.
                                case 1:
                                    screenState = 0;
                                    actionCursor = 0;
                                    BeginMidlet.world.drawable = true;
                                    needsRedraw = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                        return;
                    }
                    actionCursor = actionCursor == 0 ? 1 : 0;
                    break;
                }
                // Equipment chooser: back pops; with candidates, up and down move and refresh the
                // comparison, and confirm fits the candidate.
                case 9:
                {
                    if (KeyState.isPressed(524288))
                    {
                        popState();
                        needsRedraw = true;
                    }
                    if (equipList == null)
                    {
                        KeyState.pressedKeys = 0;
                        break;
                    }
                    if (KeyState.isPressed(16896))
                    {
                        if (equipList.length > visibleRows)
                        {
                            if (equipCursor < visibleRows - 1)
                            {
                                equipCursor++;
                            }
                            else if (equipScroll < equipList.length - visibleRows)
                            {
                                equipScroll++;
                            }
                        }
                        else if (equipCursor < equipList.length - 1)
                        {
                            equipCursor++;
                        }
                        // Every move refreshes the right column for the new candidate.
                        prepareParts(equipList[equipCursor + equipScroll]);
                        break;
                    }
                    if (KeyState.isPressed(8200))
                    {
                        if (equipCursor > 0)
                        {
                            equipCursor--;
                        }
                        else if (equipScroll > 0)
                        {
                            equipScroll--;
                        }
                        prepareParts(equipList[equipCursor + equipScroll]);
                        break;
                    }
                    // Fits the candidate with replace true, re-reads the tank's slots, refreshes
                    // the stat column and returns to the status screen.
                    if (KeyState.isPressed(393280))
                    {
                        applyPart(equipList[equipCursor + equipScroll], true);
                        refreshParts();
                        loadSlotStats();
                        popState();
                        needsRedraw = true;
                    }
                    return;
                }
                // Shop. With the popup open, up or down toggle and confirm buys or sells;
                // otherwise the keys move through the list, change the amount or leave.
                case 10:
                {
                    if (itemActionOpen)
                    {
                        if (!KeyState.isPressed(16896) && !KeyState.isPressed(8200))
                        {
                            if (!KeyState.isPressed(393280))
                            {
                                if (KeyState.isPressed(524288))
                                {
                                    itemActionOpen = false;
                                    actionCursor = 0;
                                }
                                break;
                            }
                            switch (actionCursor)
                            {
                                case 0:
                                    if (itemMode == 0)
                                    {
                                        buyItem();
                                        break screen;
                                    }
                                    if (itemMode == 1)
                                    {
                                        sellItem();
                                        break screen;
                                    }
                                    break;
                                case 1:
                                    itemActionOpen = false;
                                    actionCursor = 0;
                                    break;
                                default:
                                    break;
                            }
                        }
                        else
                        {
                            actionCursor = actionCursor == 0 ? 1 : 0;
                        }
                    }
                    else
                    {
                        // Moving resets the amount to 1 so it applies to the new entry only.
                        if (KeyState.isPressed(16896))
                        {
                            purchaseCount = 1;
                            // A short list only moves the cursor. A longer one walks the cursor to
                            // the last visible row and then pages: with 8 items and 6 rows, the
                            // cursor goes 0 to 5, then itemPage 1 and 2.
                            if (items.length <= visibleRows && itemPage == 0)
                            {
                                if (itemCursor < items.length - 1)
                                {
                                    itemCursor++;
                                }
                            }
                            else if (itemCursor + itemPage < items.length - 1 && itemCursor < visibleRows - 1)
                            {
                                itemCursor++;
                            }
                            else if (itemPage < items.length - visibleRows)
                            {
                                itemPage++;
                            }
                            System.out.println(new StringBuffer().append("             ").append(items.length)
                                .toString());
                            needsRedraw = true;
                            break;
                        }
                        if (KeyState.isPressed(8200))
                        {
                            purchaseCount = 1;
                            if (itemCursor > 0)
                            {
                                itemCursor--;
                            }
                            else if (itemPage > 0)
                            {
                                itemPage--;
                            }
                            needsRedraw = true;
                            break;
                        }
                        // Three pops undo the two pushes made by loadItemList and return past the
                        // state that opened the shop.
                        if (KeyState.isPressed(524288))
                        {
                            resetFields();
                            popState();
                            popState();
                            popState();
                            break;
                        }
                        // Confirm opens the popup only when the list has entries.
                        if (KeyState.isPressed(393280))
                        {
                            if (items != null && items.length != 0)
                            {
                                itemActionOpen = true;
                                break;
                            }
                        }
                        else if (KeyState.isPressed(32800))
                        {
                            // Buying: left lowers the amount, not below 1.
                            switch (itemMode)
                            {
                                case 0:
                                    if (purchaseCount > 1)
                                    {
                                        purchaseCount--;
                                        break;
                                    }
                                    if (purchaseCount <= 1)
                                    {
                                        purchaseCount = 1;
                                        break;
                                    }
                                    break screen;
                                case 1:
                                    if (items != null && items.length != 0 && items[itemCursor + itemPage].count != 0)
                                    {
                                        // Selling: left raises purchaseCount, selling one fewer,
                                        // while at least 2 would still be sold. With a stack of 5
                                        // this goes from selling 5 down to selling 1. Entries with
                                        // count 0 do not change.
                                        if (itemCounts[itemCursor + itemPage] - purchaseCount + 1 >= 2)
                                        {
                                            purchaseCount++;
                                            break;
                                        }
                                        if (itemCounts[itemCursor + itemPage] - purchaseCount + 1 < 1)
                                        {
                                            purchaseCount = itemCounts[itemCursor + itemPage];
                                        }
                                    }
                                    break screen;
                                default:
                                    break screen;
                            }
                        }
                        else if (KeyState.isPressed(65664))
                        {
                            // Buying: right raises the amount up to 10.
                            switch (itemMode)
                            {
                                case 0:
                                    if (purchaseCount < 10)
                                    {
                                        purchaseCount++;
                                        break;
                                    }
                                    if (purchaseCount >= 10)
                                    {
                                        purchaseCount = 10;
                                        break;
                                    }
                                    break screen;
                                case 1:
                                    if (items != null && items.length != 0 && items[itemCursor + itemPage].count != 0)
                                    {
                                        // Selling: right lowers purchaseCount, selling one more,
                                        // down to 1, which sells the whole stack.
                                        if (purchaseCount <= itemCounts[itemCursor + itemPage] + 1 && purchaseCount > 1)
                                        {
                                            purchaseCount--;
                                            break;
                                        }
                                        if (purchaseCount <= 1)
                                        {
                                            purchaseCount = 1;
                                        }
                                    }
                                    break screen;
                                default:
                                    break screen;
                            }
                        }
                        else
                        {
                            // Other keys are consumed.
                            KeyState.pressedKeys = 0;
                        }
                    }
                    return;
                }
                // Unit picker: up and down within menuCount, confirm opens the status or part
                // screen for that unit, and back pops.
                case 12:
                {
                    if (KeyState.isPressed(16896))
                    {
                        if (unitCursor < menuCount - 1)
                        {
                            unitCursor++;
                            break;
                        }
                    }
                    else if (KeyState.isPressed(8200))
                    {
                        if (unitCursor > 0)
                        {
                            unitCursor--;
                            break;
                        }
                    }
                    else
                    {
                        if (KeyState.isPressed(393280))
                        {
                            // The highlighted unit is always the soldier at unitCursor: party
                            // entries keep soldier order and the towed tanks have no row.
                            selectedVehicle = Level.npcs[unitCursor];
                            Soldier soldier = (Soldier) selectedVehicle;
                            soldierParts = partSlots = soldier.equips;
                            onPlayerSide = true;
                            // The status and part screens need the soldier's slots, sprites and,
                            // if the soldier has a tank, the tank's sprite.
                            if (returnState == 5 || returnState == 4)
                            {
                                slotIndex = 0;
                                partCursor = 0;
                                int tankIndex = Level.npcs[unitCursor].actionIndex;
                                // The sprite is chosen by the soldier's typeIndex from the Actor
                                // tables.
                                soldierSprite = ImageLoader.loadSprite(Actor.soldierSprites[Level.npcs[unitCursor].typeIndex], Actor.soldierPngs[Level.npcs[unitCursor].typeIndex]);
                                if (tankIndex != -1)
                                {
                                    tankSprite = ImageLoader.loadSprite(Actor.tankSprites[Level.tks[tankIndex].typeIndex], Actor.tankPngs[Level.tks[tankIndex].typeIndex]);
                                }
                                if (returnState == 5)
                                {
                                    loadSlotStats();
                                }
                                // vehicleParts stays an empty array of three unless the part
                                // screen is opening for a soldier with a tank.
                                vehicleParts = new Equipment[3];
                                if (returnState == 4 && tankIndex != -1)
                                {
                                    vehicleParts = trimParts(Level.tks[tankIndex].equipment);
                                }
                            }
                            // Goes through the slide-in, pushing state 12 so that back from the
                            // target returns to this picker.
                            if (transitionPending)
                            {
                                setState(nextState2, true);
                                slideState = (byte) 0;
                                panelY = (short) GameView.screenHeight;
                                cardY = (short) (GameView.screenHeight + 5);
                            }
                            else
                            {
                                pushState(returnState);
                            }
                            needsRedraw = true;
                            break;
                        }
                        if (KeyState.isPressed(524288))
                        {
                            popState();
                        }
                    }
                    return;
                }
                default:
                    break;
            }
            return;
        }
        // Reached with no fresh press; it clears Level.instance.drawable.
        Level.instance.drawable = false;
    }

    /**
     * Help/status text: back closes it, and up/down scroll one line within 0..totalLines-visibleLines.
     */
    private void handleTextPageInput()
    {
        // Back also restarts the arrow blinking for the next opening.
        if (KeyState.isPressed(524288))
        {
            resetFields();
            popState();
            blinkCounter = 0;
            blinkCounter2 = 0;
            return;
        }
        if (KeyState.isPressed(16896))
        {
            if (textOffset + visibleLines < totalLines)
            {
                textOffset++;
                needsRedraw = true;
                return;
            }
        }
        else if (KeyState.isPressed(8200))
        {
            if (textOffset > 0)
            {
                textOffset--;
                needsRedraw = true;
                return;
            }
        }
        else
        {
            // Other keys are consumed without effect.
            KeyState.pressedKeys = 0;
        }
    }

    /**
     * Buys purchaseCount units of the highlighted entry. Entries with a non-zero buyLock do
     * nothing, and a refusal leaves the money unchanged.
     */
    private void buyItem()
    {
        Item item;
        if ((item = items[itemCursor + itemPage]).buyLock == 0)
        {
            // The whole order must be affordable. Example: price 120 and purchaseCount 3 need 360.
            if (GameMap.money < item.price * purchaseCount)
            {
                messageText = "金钱不够";
                messageShown = true;
                itemActionOpen = false;
                actionCursor = 0;
                return;
            }
            // Room is checked once for the item's kind, then every unit is added.
            if (!GameMap.canAddEffect(item.kind))
            {
                messageText = "物品已满";
                messageShown = true;
                itemActionOpen = false;
                actionCursor = 0;
                return;
            }
            // Money is only taken after all units have been added.
            for (int i = 0; i < purchaseCount; i++)
            {
                GameMap.addEffectEntry(item);
            }
            GameMap.money -= item.price * purchaseCount;
            messageText = "购买成功";
            messageShown = true;
            itemActionOpen = false;
            needsRedraw = true;
            actionCursor = 0;
        }
    }

    /**
     * Sells part or all of the highlighted stack. Entries with count 0 cannot be sold, and nothing
     * is sold once money has reached 9999999.
     */
    private void sellItem()
    {
        Item item;
        if ((item = items[itemCursor + itemPage]).count != 0)
        {
            if (GameMap.money >= 9999999)
            {
                messageText = "金币已达上限无法出售";
                messageShown = true;
                itemActionOpen = false;
                actionCursor = 0;
                return;
            }
            // One inventory entry is removed per unit sold: itemCounts - purchaseCount + 1 units.
            for (int i = 0; i < itemCounts[itemCursor + itemPage] - purchaseCount + 1; i++)
            {
                GameMap.removeEffectEntry(item);
            }
            // Example: count 30, a stack of 5 and purchaseCount 2 sell 4 units for 120.
            GameMap.money += item.count * (itemCounts[itemCursor + itemPage] - purchaseCount + 1);
            // The list is rebuilt, so indices can shift after a sale.
            buildCombinedList();
            messageText = "出售成功";
            messageShown = true;
            itemActionOpen = false;
            needsRedraw = true;
            actionCursor = 0;
            if (purchaseCount != 1)
            {
                // the rest of the stack stays listed: its quantity starts again at all of it
                purchaseCount = 1;
                return;
            }
            // The whole stack was sold and its row is gone, so the cursor steps up, or the page
            // scrolls back.
            if (itemCursor > 0)
            {
                itemCursor--;
                return;
            }
            if (itemPage > 0)
            {
                itemPage--;
                return;
            }
            itemPage = 0;
            return;
        }
        messageText = "该物品不可以出售";
        messageShown = true;
        itemActionOpen = false;
        actionCursor = 0;
    }

    /**
     * Fills the stat column for the slot at partCursor: chosen stats by part type with the level
     * last, plus their label indices.
     */
    private void loadSlotStats()
    {
        statValues = null;
        statIcons = null;
        statTypes = null;
        // An empty slot hides the column.
        if (partSlots[partCursor] == null)
        {
            statsReady = false;
            return;
        }
        int[] stats = partSlots[partCursor].getStats();
        switch (partSlots[partCursor].partType)
        {
            // Types 1, 3 and 4 take their first stats in order; 5 to 7 take stats 0, 1, 3 and 4; 8
            // takes 0, 1 and 4; every type ends with the level.
            case 1:
                statValues = new int[5];
                for (int i = 0; i < statValues.length - 1; i++)
                {
                    statValues[i] = stats[i];
                }
                statValues[4] = partSlots[partCursor].level;
                if (statIcons == null)
                {
                    statIcons = new int[]
                    {
                        5, 7, 17, 12, 1
                    };
                    statTypes = new int[]
                    {
                        0, 0, 0, 0, 0
                    };
                }
                break;
            case 3:
            case 4:
                statValues = new int[4];
                for (int i = 0; i < statValues.length - 1; i++)
                {
                    statValues[i] = stats[i];
                }
                statValues[3] = partSlots[partCursor].level;
                if (statIcons == null)
                {
                    statIcons = new int[]
                    {
                        3, 6, 16, 1
                    };
                    statTypes = new int[]
                    {
                        0, 0, 0, 0
                    };
                }
                break;
            case 5:
            case 6:
            case 7:
                statValues = new int[5];
                statValues[0] = stats[0];
                statValues[1] = stats[1];
                statValues[2] = stats[3];
                statValues[3] = stats[4];
                statValues[4] = partSlots[partCursor].level;
                if (statIcons == null)
                {
                    statIcons = new int[]
                    {
                        5, 13, 7, 12, 1
                    };
                    statTypes = new int[]
                    {
                        0, 0, 0, 0, 0
                    };
                }
                break;
            case 8:
                statValues = new int[4];
                for (int i = 0; i < statValues.length - 2; i++)
                {
                    statValues[i] = stats[i];
                }
                statValues[2] = stats[4];
                statValues[3] = partSlots[partCursor].level;
                if (statIcons == null)
                {
                    statIcons = new int[]
                    {
                        4, 6, 17, 1
                    };
                    statTypes = new int[]
                    {
                        0, 0, 0, 0
                    };
                }
                break;
            default:
                break;
        }
        // Also reached with an unknown part type; statValues then stays null.
        statsReady = true;
    }

    /**
     * Keys of the upgrade panel: left and right change repairLevel, confirm asks for a yes/no,
     * back closes. While the yes/no box is up, left and right choose the button.
     */
    private void handleRepair()
    {
        if (confirmOpen)
        {
            if (KeyState.isPressed(32800))
            {
                confirmYes = true;
                return;
            }
            if (KeyState.isPressed(65664))
            {
                confirmYes = false;
                return;
            }
            if (KeyState.isPressed(393280))
            {
                if (confirmYes)
                {
                    // The slot's part is raised to repairLevel and copied into a new Equipment,
                    // and the original is then called with false at the same level; the copy is
                    // fitted with replace false and takes the slot.
                    partSlots[partCursor].applyUpgrade(true, (short) repairLevel);
                    Equipment upgraded = new Equipment();
                    partSlots[partCursor].copyTo(upgraded);
                    partSlots[partCursor].applyUpgrade(false, (short) repairLevel);
                    applyPart(upgraded, false);
                    partSlots[partCursor] = upgraded;
                    // The total cost from the last cell of upgradedValues is paid.
                    GameMap.money -= upgradedValues[upgradedValues.length - 1];
                    buildSlotArrays();
                    // After an upgrade the action picker shows again and the panel closes.
                    numberPickOpen = true;
                    repairMode = false;
                    needsRedraw = true;
                    loadSlotStats();
                }
                confirmOpen = false;
            }
            return;
        }
        // Right raises the target level up to 9 and recomputes cost and stats.
        if (KeyState.isPressed(65664))
        {
            if (repairLevel < 9)
            {
                repairLevel++;
            }
            buildSlotArrays();
            return;
        }
        // Left lowers it, but not below level + 1. At level 3 the range is 4 to 9.
        if (KeyState.isPressed(32800))
        {
            if (repairLevel > partSlots[partCursor].level + 1)
            {
                repairLevel--;
            }
            buildSlotArrays();
            return;
        }
        if (KeyState.isPressed(393280))
        {
            // Money must exceed the cost, not just equal it, and the part must be below level 9,
            // before the yes/no box opens.
            if (GameMap.money > upgradedValues[upgradedValues.length - 1] && partSlots[partCursor].level < 9)
            {
                messageText = "是否确定改造该装备";
                confirmOpen = true;
                return;
            }
            if (GameMap.money <= upgradedValues[upgradedValues.length - 1])
            {
                messageText = "金钱不够";
                messageShown = true;
                return;
            }
        }
        else if (KeyState.isPressed(524288))
        {
            // Back closes the panel and restores the plain stat column.
            repairMode = false;
            needsRedraw = true;
            loadSlotStats();
        }
    }

    /**
     * Fits a part through the setter that matches its partType: soldier types 1, 3 and 4, tank
     * types 5 to 8. Types that do not fit the current side are ignored.
     */
    private void applyPart(Equipment part, boolean replace)
    {
        if (onPlayerSide)
        {
            Soldier soldier = (Soldier) this.selectedVehicle;
            switch (part.partType)
            {
                case 1:
                    soldier.setWeapon(part, replace);
                    return;
                case 3:
                    soldier.setArmor(part, replace);
                    return;
                case 4:
                    soldier.setAccessory(part, replace);
                    break;
                default:
                    break;
            }
            return;
        }
        Tank tank = (Tank) this.selectedVehicle;
        switch (part.partType)
        {
            case 5:
                tank.setWeapon(part, replace);
                return;
            case 6:
                tank.setShield(part, replace);
                return;
            case 7:
                tank.setAccessory(part, replace);
                return;
            case 8:
                tank.setArmor(part, replace);
                break;
            default:
                break;
        }
    }

    /**
     * Prepares the comparison for a candidate. The label arrays and the current part's values are
     * built only while null, and the candidate's values are refilled on every call.
     */
    private void prepareParts(Equipment part)
    {
        switch (part.partType)
        {
            case 1:
                if (partLabels == null)
                {
                    partLabels = new String[4];
                }
                if (partValues == null)
                {
                    partValues = new String[4];
                    fillPartText(partValues, selectedPart);
                    partIconA = new int[]
                    {
                        0, 0, 3, 0
                    };
                    partIconB = new int[]
                    {
                        5, 7, 6, 1
                    };
                }
                break;
            case 3:
            case 4:
                if (partLabels == null)
                {
                    partLabels = new String[4];
                }
                if (partValues == null)
                {
                    partValues = new String[4];
                    fillPartText(partValues, selectedPart);
                    partIconA = new int[]
                    {
                        0, 0, 0, 0
                    };
                    partIconB = new int[]
                    {
                        3, 6, 16, 1
                    };
                }
                break;
            case 5:
                if (partLabels == null)
                {
                    partLabels = new String[5];
                }
                if (partValues == null)
                {
                    partValues = new String[5];
                    fillPartText(partValues, selectedPart);
                    partIconA = new int[]
                    {
                        0, 0, 0, 0
                    };
                    partIconB = new int[]
                    {
                        5, 13, 7, 12
                    };
                }
                break;
            case 6:
            case 7:
                if (partLabels == null)
                {
                    partLabels = new String[4];
                }
                if (partValues == null)
                {
                    partValues = new String[4];
                    fillPartText(partValues, selectedPart);
                    partIconA = new int[]
                    {
                        0, 0, 0, 0
                    };
                    partIconB = new int[]
                    {
                        5, 7, 12, 1
                    };
                }
                break;
            case 8:
                if (partLabels == null)
                {
                    partLabels = new String[4];
                }
                if (partValues == null)
                {
                    partValues = new String[4];
                    fillPartText(partValues, selectedPart);
                    partIconA = new int[]
                    {
                        0, 0, 3, 0
                    };
                    partIconB = new int[]
                    {
                        4, 6, 6, 1
                    };
                }
                break;
            default:
                break;
        }
        // The candidate's values are refreshed every time, whatever its type.
        fillPartText(partLabels, part);
    }

    /**
     * Writes a part's values as text into textArray, one per comparison line, with the level in
     * the last cell. A null part leaves the array untouched.
     */
    private void fillPartText(String[] textArray, Equipment part)
    {
        if (part == null)
        {
            return;
        }
        int[] stats = part.getStats();
        switch (part.partType)
        {
            // Main guns (partType 5): stats 0 and 1, then stat 3, then stat 4 shown as a digit;
            // the last cell is left as it was.
            case 5:
                for (int i = 0; i < textArray.length - 1; i++)
                {
                    if (i < 2)
                    {
                        textArray[i] = new StringBuffer().append("").append(stats[i]).toString();
                    }
                    else if (isSpecialRow(part.partType, i))
                    {
                        switch (stats[i + 1])
                        {
                            case 0:
                                textArray[i] = "0";
                                break;
                            case 1:
                                textArray[i] = "1";
                                break;
                            case 2:
                                textArray[i] = "0";
                                break;
                            default:
                                break;
                        }
                    }
                    else
                    {
                        textArray[i] = new StringBuffer().append("").append(stats[i + 1]).toString();
                    }
                }
                break;
            // Types 6 and 7: stat 0, then stat 3, then stat 4 shown as one of three range words.
            case 6:
            case 7:
                for (int i = 0; i < textArray.length - 1; i++)
                {
                    if (i == 0)
                    {
                        textArray[i] = new StringBuffer().append("").append(stats[i]).toString();
                    }
                    else if (isSpecialRow(part.partType, i))
                    {
                        switch (stats[i + 2])
                        {
                            case 0:
                                textArray[i] = "单体";
                                break;
                            case 1:
                                textArray[i] = "群体";
                                break;
                            case 2:
                                textArray[i] = "单群";
                                break;
                            default:
                                break;
                        }
                    }
                    else
                    {
                        textArray[i] = new StringBuffer().append("").append(stats[i + 2]).toString();
                    }
                }
                break;
            // Type 8: stats 0 and 1, then stat 5.
            case 8:
                for (int i = 0; i < textArray.length - 1; i++)
                {
                    if (i < 2)
                    {
                        textArray[i] = new StringBuffer().append("").append(stats[i]).toString();
                    }
                    else
                    {
                        textArray[i] = new StringBuffer().append("").append(stats[i + 3]).toString();
                    }
                }
                break;
            default:
                // Other types copy stats in order, using stat i + 1 on their special row.
                for (int i = 0; i < textArray.length - 1; i++)
                {
                    if (isSpecialRow(part.partType, i))
                    {
                        textArray[i] = new StringBuffer().append("").append(stats[i + 1]).toString();
                    }
                    else
                    {
                        textArray[i] = new StringBuffer().append("").append(stats[i]).toString();
                    }
                }
                break;
        }
        if (part.partType != 5)
        {
            textArray[textArray.length - 1] = new StringBuffer().append("").append(part.level).toString();
        }
    }

    /**
     * True for the row whose stat is shown specially: row 3 for types 1 and 5, and row 2 for types
     * 6 and 7.
     */
    private static boolean isSpecialRow(int partType, int index)
    {
        switch (partType)
        {
            case 1:
                if (index == 3)
                {
                    return true;
                }
                break;
            case 5:
                if (index == 3)
                {
                    return true;
                }
                break;
            case 6:
            case 7:
                if (index == 2)
                {
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    // a tank has four part slots; the screens show main gun, sub gun and engine
    private static Equipment[] trimParts(Equipment[] equipment)
    {
        // The three slots hold the same Equipment objects as the tank's array.
        Equipment[] result = new Equipment[3];
        result[0] = equipment[0];
        result[1] = equipment[1];
        result[2] = equipment[3];
        return result;
    }

    /**
     * Removes one unit of the entry under the list cursor from the current side's inventory.
     */
    private void consumeSelected()
    {
        if (onPlayerSide)
        {
            GameMap.removeEffect(listCursor + listOffset);
            return;
        }
        GameMap.removeBuff(listCursor + listOffset);
    }

    /**
     * Runs the picker action for the slot at partCursor: 0 opens the equipment chooser, 1 removes
     * the part, and 2 opens the upgrade panel.
     */
    private void applyAction()
    {
        int partType = 0;
        switch (pickIndex)
        {
            case 0:
            {
                // The slot row maps to a part type: soldier rows give 1, 3 and 4, tank rows give
                // 5, 6 and 8.
                if (onPlayerSide)
                {
                    switch (partCursor)
                    {
                        case 0:
                            partType = 1;
                            break;
                        case 1:
                            partType = 3;
                            break;
                        case 2:
                            partType = 4;
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    switch (partCursor)
                    {
                        case 0:
                            partType = 5;
                            break;
                        case 1:
                            partType = 6;
                            break;
                        case 2:
                            partType = 8;
                            break;
                        default:
                            break;
                    }
                }
                boolean found = false;
                Item[] inventory;
                // Checks first that the current side's inventory holds equipment of that type, so
                // an empty chooser never opens.
                if ((inventory = onPlayerSide ? GameMap.effects : GameMap.buffs) != null && inventory.length != 0)
                {
                    for (int i = 0; i < inventory.length; i++)
                    {
                        if (inventory[i] != null && (inventory[i].kind == 3 || inventory[i].kind == 1) && ((Equipment) inventory[i]).partType == partType)
                        {
                            found = true;
                            break;
                        }
                    }
                }
                // The chooser lists matching equipment of the side's kind (1 soldier, 3 tank) and
                // compares each with the part now in the slot.
                if (found)
                {
                    pushState(9);
                    equipCursor = 0;
                    equipScroll = 0;
                    partValues = null;
                    partLabels = null;
                    selectedPart = partSlots[partCursor];
                    equipList = null;
                    if (onPlayerSide)
                    {
                        for (int i = 0; i < GameMap.effects.length; i++)
                        {
                            if (GameMap.effects[i] != null && GameMap.effects[i].kind == 1 && ((Equipment) GameMap.effects[i]).partType == partType)
                            {
                                addEquipment((Equipment) GameMap.effects[i]);
                            }
                        }
                    }
                    else
                    {
                        for (int i = 0; i < GameMap.buffs.length; i++)
                        {
                            if (GameMap.buffs[i] != null && GameMap.buffs[i].kind == 3 && ((Equipment) GameMap.buffs[i]).partType == partType)
                            {
                                addEquipment((Equipment) GameMap.buffs[i]);
                            }
                        }
                    }
                    if (equipList != null)
                    {
                        // Rows that fit in 222 pixels: a 16-pixel font gives 222 / 26 = 8.
                        visibleRows = 222 / (GameView.font.getHeight() + 10);
                        prepareParts(equipList[0]);
                    }
                    needsRedraw = true;
                    break;
                }
                // Nothing matched, so a message is shown and the picker stays open.
                messageText = "无符合要求的装备";
                messageShown = true;
                return;
            }
            case 1:
            {
                if (onPlayerSide)
                {
                    Soldier soldier = (Soldier) selectedVehicle;
                    switch (partCursor)
                    {
                        case 0:
                            soldier.setWeapon(null, true);
                            break;
                        case 1:
                            soldier.setArmor(null, true);
                            break;
                        case 2:
                            soldier.setAccessory(null, true);
                            break;
                        default:
                            break;
                    }
                }
                else
                {
                    Tank tank = (Tank) selectedVehicle;
                    switch (partCursor)
                    {
                        case 0:
                            tank.setWeapon(null, true);
                            break;
                        case 1:
                            tank.setShield(null, true);
                            break;
                        case 2:
                            // A tank's engine cannot be removed; a message is shown instead.
                            messageText = "战车引擎不可卸载";
                            messageShown = true;
                            break;
                        default:
                            break;
                    }
                }
                // Slots, stats and the screen are refreshed after a removal.
                refreshParts();
                loadSlotStats();
                needsRedraw = true;
                break;
            }
            case 2:
                if (partSlots[partCursor] != null)
                {
                    repairMode = true;
                    // The upgrade panel starts one level above the part; an empty slot opens
                    // nothing.
                    repairLevel = (byte) (partSlots[partCursor].level + 1);
                    buildSlotArrays();
                }
                loadSlotStats();
                break;
            default:
                break;
        }
        // Every action closes the picker, except a failed change, which returns earlier.
        numberPickOpen = false;
    }

    /**
     * After a change on the tank side, the slots are re-read from the tank and trimmed to the
     * three shown.
     */
    private void refreshParts()
    {
        if (!onPlayerSide)
        {
            partSlots = selectedVehicle.getChildren();
            partSlots = trimParts(partSlots);
        }
    }

    /**
     * Rebuilds the upgrade panel's arrays for the slot at partCursor and repairLevel: current
     * stats, stats at the target level, and the summed cost in the last upgraded cell.
     */
    private void buildSlotArrays()
    {
        upgradedValues = null;
        currentValues = null;
        slotIcons = null;
        slotIconIds = null;
        // The array sizes and labels depend on the part type; each array has one cell more than
        // the panel's stat rows.
        switch (partSlots[partCursor].partType)
        {
            case 1:
                currentValues = new int[4];
                upgradedValues = new int[4];
                if (slotIcons == null)
                {
                    slotIcons = new int[]
                    {
                        4, 5, 7, 6, 5, 11
                    };
                    slotIconIds = new int[]
                    {
                        2, 0, 0, 3, 2, 0
                    };
                }
                break;
            case 3:
            case 4:
                currentValues = new int[4];
                upgradedValues = new int[4];
                if (slotIcons == null)
                {
                    slotIcons = new int[]
                    {
                        4, 3, 6, 16, 5, 11
                    };
                    slotIconIds = new int[]
                    {
                        2, 0, 0, 0, 2, 0
                    };
                }
                break;
            case 5:
            case 6:
            case 7:
                currentValues = new int[5];
                upgradedValues = new int[5];
                if (slotIcons == null)
                {
                    slotIcons = new int[]
                    {
                        4, 5, 13, 4, 7, 5, 11
                    };
                    slotIconIds = new int[]
                    {
                        2, 0, 0, 1, 0, 2, 0
                    };
                }
                break;
            case 8:
                currentValues = new int[6];
                upgradedValues = new int[6];
                if (slotIcons == null)
                {
                    slotIcons = new int[]
                    {
                        4, 4, 6, 4, 15, 6, 5, 11
                    };
                    slotIconIds = new int[]
                    {
                        2, 0, 0, 1, 0, 3, 2, 0
                    };
                }
                break;
            default:
                break;
        }

        int[] current = currentValues;
        int[] upgraded = upgradedValues;
        // Current values come from the base stats and upgraded values from the stats at
        // repairLevel.
        int[] baseStats = partSlots[partCursor].getBaseStats();
        int[] levelStats = partSlots[partCursor].getStatsAtLevel(repairLevel);

        // the last upgraded value is the total cost of every level bought
        for (int level = partSlots[partCursor].level; level < repairLevel; level++)
        {
            // Each level bought adds the last stat of that level. At level 3 with repairLevel 5,
            // levels 4 and 5 are added; the array is new on each call, so the sum starts at 0.
            int[] stepStats = partSlots[partCursor].getStatsAtLevel(level + 1);
            if (partSlots[partCursor].level < 9)
            {
                upgraded[upgraded.length - 1] += stepStats[levelStats.length - 1];
            }
        }

        switch (partSlots[partCursor].partType)
        {
            case 1:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                for (int i = 0; i < current.length - 1; i++)
                {
                    current[i] = baseStats[i];
                    upgraded[i] = levelStats[i];
                }
                if (partSlots[partCursor].level < 9)
                {
                    current[current.length - 1] = baseStats[baseStats.length - 1];
                }
                break;
            // Type 8 skips stat 3. Example with 6 cells: 0, 1 and 2 come from stats 0 to 2, and 3
            // and 4 from stats 4 and 5.
            case 8:
                for (int i = 0; i < current.length - 1; i++)
                {
                    if (i < 3)
                    {
                        current[i] = baseStats[i];
                        upgraded[i] = levelStats[i];
                    }
                    else
                    {
                        current[i] = baseStats[i + 1];
                        upgraded[i] = levelStats[i + 1];
                    }
                }
                if (partSlots[partCursor].level < 9)
                {
                    current[current.length - 1] = baseStats[baseStats.length - 1];
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Appends one candidate, copying the list into an array one longer each time.
     */
    private void addEquipment(Equipment equipment)
    {
        if (this.equipList == null)
        {
            this.equipList = new Equipment[1];
            this.equipList[0] = equipment;
            return;
        }
        Equipment[] oldList = this.equipList;
        this.equipList = new Equipment[oldList.length + 1];
        System.arraycopy(oldList, 0, this.equipList, 0, oldList.length);
        this.equipList[this.equipList.length - 1] = equipment;
    }

    /**
     * The party entry shown on a row of the lists that leave out driverless (towed) tanks.
     */
    private static int listedEntry(int row)
    {
        // Only listed entries count down row, because the && stops before row-- for a driverless
        // tank. Route [driverless tank, soldier, manned tank]: row 0 gives 1, row 1 gives 2, and
        // rows past the end give -1.
        for (int i = 0; i < Level.route.length; i++)
        {
            if ((Level.route[i][0] == 1 || Level.tks[Level.route[i][1]].driverIndex != -1) && row-- == 0)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Boards or unboards one route entry: a manned, undefeated tank calls Level.dismountTank with
     * its driver, and a living soldier calls Level.mountTank. Other entries are ignored.
     */
    public static void applyEntry(int entryType, int entryIndex, int targetIndex)
    {
        switch (entryType)
        {
            case 0:
            {
                Tank tank;
                if ((tank = Level.tks[entryIndex]).driverIndex != -1 && !Level.tks[entryIndex].defeated)
                {
                    Level.dismountTank(entryIndex, Level.tks[entryIndex].driverIndex, targetIndex, true);
                    return;
                }
                break;
            }
            case 1:
                if (!Level.npcs[entryIndex].dead)
                {
                    Level.mountTank(entryIndex, targetIndex, true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Drops this screen's tables, arrays, stack and images. loadResources and resetGame must run
     * again before the menu is used.
     */
    private void releaseResources()
    {
        if (labelTable != null)
        {
            for (int i = 0; i < labelTable.length; i++)
            {
                labelTable[i] = null;
            }
            labelTable = null;
        }
        statusNames = null;
        archiveSlots = null;
        selectedPart = null;
        equipList = null;
        stateStack = null;
        textBox = null;
        partSlots = null;
        vehicleParts = null;
        soldierParts = null;
        items = null;
        itemCounts = null;
        tileImage = null;
        numberImage = null;
        changeImage = null;
    }

    public final void updateLoading()
    {
    }

    /**
     * Id 0 starts a new log holding only this message; messageCount is raised only if it was 0.
     * Any other id appends, so the arrays must already exist, as a call with id 0 creates them.
     * Duplicate ids are kept.
     */
    public static void addMessage(int id, String title, String body)
    {
        if (id == 0)
        {
            messageTitles = new String[1];
            messageIds = new int[1];
            messageBodies = new String[1];
            messageTitles[0] = title;
            messageIds[0] = id;
            messageBodies[0] = body;
            if (messageCount == 0)
            {
                messageCount++;
                return;
            }
        }
        else
        {
            // Each array is copied into one one longer, and the new message goes at the end.
            int[] oldIds = messageIds;
            messageIds = new int[oldIds.length + 1];
            System.arraycopy(oldIds, 0, messageIds, 0, oldIds.length);
            messageIds[oldIds.length] = id;
            String[] oldTitles = messageTitles;
            messageTitles = new String[oldTitles.length + 1];
            System.arraycopy(oldTitles, 0, messageTitles, 0, oldTitles.length);
            messageTitles[oldTitles.length] = title;
            String[] oldBodies = messageBodies;
            messageBodies = new String[oldBodies.length + 1];
            System.arraycopy(oldBodies, 0, messageBodies, 0, oldBodies.length);
            messageBodies[oldBodies.length] = body;
            messageCount++;
        }
    }

    /**
     * Removes the first entry with this id. Removing the only entry leaves an empty log.
     */
    public static void removeMessage(int id)
    {
        // An id that is not in the log changes nothing.
        for (int i = 0; i < messageIds.length; i++)
        {
            if (messageIds[i] != id)
            {
                continue;
            }
            int removedIndex = i;
            // Copies around the removed index. For 4 messages and index 2, entries 0 and 1 then 3
            // are kept.
            if (messageTitles.length > 1)
            {
                String[] oldTitles = messageTitles;
                int[] oldIds = messageIds;
                String[] oldBodies = messageBodies;
                messageTitles = new String[oldTitles.length - 1];
                messageIds = new int[oldIds.length - 1];
                messageBodies = new String[messageBodies.length - 1];
                if (removedIndex == 0)
                {
                    System.arraycopy(oldTitles, 1, messageTitles, 0, oldTitles.length - 1);
                    System.arraycopy(oldIds, 1, messageIds, 0, oldIds.length - 1);
                    System.arraycopy(oldBodies, 1, messageBodies, 0, oldBodies.length - 1);
                }
                else if (removedIndex == oldTitles.length - 1)
                {
                    System.arraycopy(oldTitles, 0, messageTitles, 0, oldTitles.length - 1);
                    System.arraycopy(oldIds, 0, messageIds, 0, oldIds.length - 1);
                    System.arraycopy(oldBodies, 0, messageBodies, 0, oldBodies.length - 1);
                }
                else
                {
                    System.arraycopy(oldTitles, 0, messageTitles, 0, removedIndex);
                    System.arraycopy(oldTitles, removedIndex + 1, messageTitles, removedIndex, oldIds.length - removedIndex - 1);
                    System.arraycopy(oldIds, 0, messageIds, 0, removedIndex);
                    System.arraycopy(oldIds, removedIndex + 1, messageIds, removedIndex, oldIds.length - removedIndex - 1);
                    System.arraycopy(oldBodies, 0, messageBodies, 0, removedIndex);
                    System.arraycopy(oldBodies, removedIndex + 1, messageBodies, removedIndex, oldBodies.length - removedIndex - 1);
                }
                // The count never drops below 0.
                if (messageCount > 0)
                {
                    messageCount--;
                }
                return;
            }
            // The only entry was removed, so all three arrays are replaced by empty ones.
            messageTitles = new String[0];
            messageIds = new int[0];
            messageBodies = new String[0];
            messageCount = 0;
            break;
        }
    }

    /**
     * Replaces the title and body of the first message with this id; an unknown id changes
     * nothing.
     */
    public static void updateMessage(int id, String title, String body)
    {
        for (int i = 0; i < messageIds.length; i++)
        {
            if (messageIds[i] == id)
            {
                messageTitles[i] = title;
                messageBodies[i] = body;
                return;
            }
        }
    }

    /**
     * Starts a slide-in to state on the 290-pixel card, like enterMode but without pushing. Back
     * from that state therefore returns to whatever was saved before the current one.
     */
    public final void enterSubState(int state, boolean fromLeft)
    {
        transitionPending = true;
        nextState2 = 11;
        stateChanged = true;
        slideOffset = (short) -41;
        animPhase = 0;
        this.fromLeft = fromLeft;
        cardHeight = 290;
        returnState = state;
        slideState = 0;
        panelY = (short) GameView.screenHeight;
        cardY = (short) (GameView.screenHeight + 5);
        softKeysVisible = false;
        textScroll = 0;
        textScrollTimer = 0;
        // push is false, so the current state is replaced rather than saved.
        setState(nextState2, false);
    }

    /**
     * Stores one slot's summary when the slots are loaded. Before resetGame has created them, the
     * call is ignored.
     */
    public final void setArchive(String[] archive, int slot)
    {
        if (this.archiveSlots != null)
        {
            archiveSlots[slot] = archive;
        }
    }
}
