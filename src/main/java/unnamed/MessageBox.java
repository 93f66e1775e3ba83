/*
 * A text box that positions itself with setBounds and formats text with setText. setText strips
 * colour tags into index arrays and cuts the text into fixed-width lines. paint draws one page
 * with per-character colour and can turn pages on a timer, while handleInput turns pages on key input.
 * Past the last page it calls eventTarget.handleEvent with nextSceneId, so setMidlet and setFrame must
 * be called first. lines is static, so all instances share the current text.
 */
package unnamed;

import basic.BeginMidlet;

import javax.microedition.lcdui.Graphics;

public final class MessageBox extends GameScreen2 {

	/**
	 * Every character gets a fixed advance, and lines sit two pixels further apart. These are set
	 * once, when the class loads, from GameView.fontHeight.
	 */
	private static int charWidth = GameView.fontHeight + 1;
	private static int lineHeight = charWidth + 2;
	private int linesPerPage;

	private int textX;
	private int textY;
    private int boxWidth;
	private int boxHeight;
	private int currentLine;
    private static String []lines;
    private int nextSceneId;
    private BeginMidlet eventTarget;

    public int waitFrames;

    private static int textColor = 0xC25C0B;

	private boolean highlight = false;//是否高亮
    /**
     * One span per tag pair of the text, as character offsets into the tag-free text; setText
     * sizes them.
     */
    private int []tagStarts = new int[10];//高亮起点
    private int []tagEnds = new int[10];//高亮终点
    private int []tagColors = new int[10];

    /**
     * Tag indices are counted across the whole text. A page starts at tagOffset and ends at
     * pageEnd, which becomes the next page's tagOffset.
     */
    private byte pageEnd = 0;//当前页结束时的tag标号
    private byte tagCursor = 0;//当前tag
    private byte tagOffset = 0;//上一页结束时的tag标号
    private int charsPerLine = 0;
    public static int messageCode = -1;

    public static boolean autoScroll = false;
    public static boolean autoPlay = false;
    public static int alignMode = 0;
	public MessageBox() {
		// A box first made while the map reloads after a battle (state 3) leaves that load running.
		if (nextState != 3) this.nextState = 1;
	}
	public static int autoFrameCounter = 0;
	public static int autoDelay = 0;
	public final void setFrame(int id) {
    	nextSceneId = id;
    }
	public final void setMidlet(BeginMidlet md) {

		eventTarget = md;

	}
    public final void setBounds(int y, int width, int height) {
    	// x is always 10. Only when autoScroll is on does alignMode override y: -1 pins it to the
    	// top, 0 centres it and 1 puts it at the bottom with a 2-pixel margin.
    	this.textX = 10;
    	this.textY = y;
    	this.boxWidth = width;
    	this.boxHeight = height;
    	if (autoScroll) {
    		switch (alignMode) {
    		case -1:
    			this.textY = 2;
    			return;
    		case 0:
    			this.textY = (GameView.screenHeight - height) >> 1;
    			return;
    		case 1:
    			this.textY = GameView.screenHeight - boxHeight - 2;
    			break;
    		}

    	}
    }

    //标签格式 <red>...</red>，'#' 替换为主角名
	public final void setText(String text) {
    	StringBuffer chars = new StringBuffer(text);
    	// For example, width 200 and charWidth 13 give 15 characters per line. A value of 0 makes
    	// the later division throw.
    	charsPerLine = (boxWidth - 4) / charWidth;

	    tagCursor = 0;
	    tagOffset = 0;
		// room for every tag the text can hold, and an empty slot after the last that paint reads
		tagStarts = new int[text.length() + 1];
		tagEnds = new int[text.length() + 1];
		tagColors = new int[text.length() + 1];
		boolean markerOpen = false;
		for (int i = 0; i < chars.length(); i++) {
		    if (chars.charAt(i) == '<') {
		    	if (!markerOpen) {
				// For "<red>", the name "red" is found and 3 + 2 = 5 characters are deleted, so i
				// now points at the first tagged character. Names other than the four listed
				// colour white.
				String markerName = findTagEnd(chars, i + 1, true);
				if (markerName != null) {
					markerOpen = true;
				    int amount = markerName.length() + 2;
					for (int b = 0; b < amount; b++) {
						chars.deleteCharAt(i);
					}
					tagStarts[tagCursor] = i;

					tagColors[tagCursor] = markerName.equals("red") ? 0xFF0000 :
			  markerName.equals("yellow") ? 0xFFFF00
			: markerName.equals("blue") ? 0xFF
					: markerName.equals("black") ? 0 : 0xFFFFFF;
					tagOffset++;
					// i is already the next character, which the loop's step would skip
					i--;
				}
				}
		    	else {
					// The closing name includes its slash, for example "/red", so 4 + 2 = 6
					// characters are deleted.
					String closingName = findTagEnd(chars, i + 1, false);
					if (closingName != null) {
			    		markerOpen = false;
			    		int sc = closingName.length() + 2;
						for (int b = 0; b < sc; b++) {
							chars.deleteCharAt(i);
						}
						tagEnds[tagCursor] = i;
						tagCursor++;
						i--;
					}
		    	}
			}
		    else if (chars.charAt(i) == '#') {
		    	chars.deleteCharAt(i);
		    	chars.insert(i, BeginMidlet.leaderName);
		    }

		}

		tagCursor = 0;

        // Ceiling division, so 40 characters at 15 per line give 3 lines; empty text gives none.
        // Lines are cut at fixed widths without regard to words.
        int lineCount = chars.toString().length() / charsPerLine;
        if (chars.toString().length() % charsPerLine != 0) lineCount++;

        lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
        	String line = chars.toString().substring(
        	i * charsPerLine, Math.min((i + 1) * charsPerLine, chars.toString().length()));
        	lines[i] = line;
        }

       	linesPerPage = boxHeight / lineHeight;
       	linesPerPage = Math.max(linesPerPage, 1);//至少显示一行

    	currentLine = 0;
    	tagOffset = 0;
    }
	private static String findTagEnd(StringBuffer spec, int pos, boolean opening) {
		// Looks at most ten characters past pos for '>' and returns the text between. Both
		// branches return the same substring. A '<' with no '>' in range is left as plain text.
		for (int i = pos; i < Math.min(pos + 10, spec.length()); i++) {
			if (spec.charAt(i) == '>') {
				if (!opening && spec.charAt(i - 1) == '/') {
					return spec.toString().substring(pos, i);
				}
				return spec.toString().substring(pos, i);
			}
		}
		return null;
	}


    public final void paint(Graphics g) {
    // Tag offsets are compared with the absolute position i * charsPerLine + b. tagCursor restarts
    // at 0 every frame and is added to the page's tagOffset.
    g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);
    WarScreen.fillRoundBox(g, textX, textY, boxWidth, boxHeight);
    g.setClip(0, 0, GameView.screenWidth, GameView.screenHeight);

    g.setColor(textColor);
    this.tagCursor = 0;
    int maxLine = Math.min(currentLine + linesPerPage, lines.length);
    for (int i = currentLine; i < maxLine; i++) {
        char []spans = lines[i].toCharArray();
        int x = textX + 10;
        int y = textY + 7 + (i - currentLine) * lineHeight;
        for (int b = 0; b < spans.length; b++) {
        	if (tagStarts[tagCursor + tagOffset] == i * charsPerLine + b) {
                  highlight = true;
        	}
        	if (tagEnds[tagCursor + tagOffset] == i * charsPerLine + b) {

        		  highlight = false;
                  tagCursor++;

        	}
        	if (highlight) {
        		g.setColor(tagColors[tagCursor + tagOffset]);
        		g.drawChar(spans[b],x + b * charWidth, y, Graphics.TOP | Graphics.LEFT);
        	}
        	else {
        		  g.setColor(textColor);
        		g.drawChar(spans[b], x + b * charWidth, y, Graphics.TOP | Graphics.LEFT);
        	}
        }
     	// The tag index reached on the last drawn line is kept as pageEnd for the next page.
     	if (i == maxLine - 1) {
     		highlight = false;
     		pageEnd = (byte) (tagCursor + tagOffset);
     	}

    }

    //自动翻页
    if (autoDelay > 0 && autoScroll) {
        ++autoFrameCounter;
        if (autoFrameCounter >= autoDelay) {
    		   if (currentLine + linesPerPage >= lines.length) {
               eventTarget.handleEvent(nextSceneId, 0, 0);
               autoScroll = false;
    		   }
    		   else {
    		  currentLine += linesPerPage;
              currentLine = Math.min(currentLine, lines.length - 1);
    		   tagOffset = pageEnd;
    		   }
           autoFrameCounter = 0;
    	   }
    	}
    }

    public final void update() {
    }

    public final void handleInput() {
        // While waitFrames is positive, each call discards input and counts down.
        if (waitFrames > 0) {
           --waitFrames;
           KeyState.pressedKeys = 0;
           return;
        }


    	// Only these five key masks turn the page; any other input is discarded.
    	if (!KeyState.isPressed(131136)
    			&& !KeyState.isPressed(16896)
    			&& !KeyState.isPressed(8200)
    			&& !KeyState.isPressed(32800)
    			&& !KeyState.isPressed(65664)) {
    		KeyState.pressedKeys = 0;
    		return;
    	}
    	if (currentLine + linesPerPage >= lines.length) {
    		 eventTarget.handleEvent(nextSceneId, 0, 0);
    	}
    	else {

        currentLine += linesPerPage;
        currentLine = Math.min(currentLine, lines.length - 1);
        tagOffset = pageEnd;
    	}
    }
    public final void updateLoading() {}
}
