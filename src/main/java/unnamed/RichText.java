/*
 * Lays out a message for drawing: layout expands colour tags and placeholders, splits on "/n"
 * markers, wraps each paragraph by pixel width into the static lines array and works out how many
 * lines fit; drawLines then paints a window of those lines. Because lines is shared by every
 * instance, drawLines and getLineCount see whichever layout ran last.
 */
package unnamed;

import basic.BeginMidlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 格式化显示文本，如布局。
 */
public final class RichText
{
	private static int charWidth = GameView.font.stringWidth("我") + 1;
	static int lineHeight = GameView.fontHeight + 0x0001;

	/**
	 * 显示行数，由显示区域高度决定，至少为 1。
	 */
	int visibleLines;
	/**
	 * 换行后的所有语句，每行为一个元素。
	 */
	private static String[] lines;
	private int color = 0x38e819;
	private byte tagCount = 0;
	/**
	 * One slot per colour tag; layout sizes them for each text.
	 */
	private byte[] tagStart = new byte[5];
	private byte[] tagEnd = new byte[5];
	private int[] tagColor = new int[5];

	public final void setColor(int c)
	{
		this.color = c;
	}

	/**
	 * 解析颜色标签与占位符，把文本按宽度换行。
	 *
	 * @param inputText
	 *            输入字符串
	 * @param wrapWidth
	 *            换行宽度
	 * @param areaHeight
	 *            显示区域高度
	 * @return 可显示的行数
	 */
	public final int layout(String inputText, int wrapWidth, int areaHeight,
			int x, int y, String atText, String dollarText)
	{
		lines = null;
		StringBuffer input = new StringBuffer(inputText);
		int i = 0;
		int j = 0;
		int inTag = 0;
		Vector lineItems = new Vector();
		this.tagCount = 0;
		this.tagStart = new byte[inputText.length() + 1];
		this.tagEnd = new byte[inputText.length() + 1];
		this.tagColor = new int[inputText.length() + 1];

		for (i = 0; i < input.length(); ++i)
		{
			String tagName = null;

			// An opening tag is "<name>" closed within ten characters; it is removed and records
			// where its colour starts: red, yellow, blue and black map to their RGB values, any
			// other name to white.
			if (input.charAt(i) == 60) // 开始 <
			{
				if (inTag == 0)
				{
					if ((tagName = findTagEnd(input, i + 1, true)) != null)
					{
						inTag = 1;
						j = tagName.length() + 2;

						for (int k = 0; k < j; ++k)
						{
							input.deleteCharAt(i);
						}

						this.tagStart[this.tagCount] = (byte) i;
						this.tagColor[this.tagCount] = tagName
								.equals("red") ? 16711680
								: (tagName.equals("yellow") ? 16776960
										: (tagName.equals("blue") ? 255
												: (tagName.equals("black") ? 0
														: 16777215)));
						// i is already the next character, which the loop's step would skip
						--i;
					}
				} else if (inTag != 0
						&& (tagName = findTagEnd(input, i + 1, false)) != null)
				{
					// While a tag is open, a '<' whose text ends in "/>" within ten characters
					// closes it, e.g. "</>" (three characters removed); its end position is
					// recorded and the tag counted.
					inTag = 0;
					j = tagName.length() + 2;

					for (int k = 0; k < j; ++k)
					{
						input.deleteCharAt(i);
					}

					this.tagEnd[this.tagCount] = (byte) i;
					++this.tagCount;
					--i;
				}
			} else if (input.charAt(i) == 35)
			{
				// '#' becomes BeginMidlet.leaderName, '@' becomes atText, '$' dollarText and '^' a
				// literal '@'; the loop then moves past position i, so a replacement's first
				// character is not expanded again.
				input.deleteCharAt(i);
				input.insert(i, BeginMidlet.leaderName);
			} else if (input.charAt(i) == 64)
			{
				input.deleteCharAt(i);
				input.insert(i, atText);
			} else if (input.charAt(i) == 36)
			{
				input.deleteCharAt(i);
				input.insert(i, dollarText);
			} else if (input.charAt(i) == 94)
			{
				input.deleteCharAt(i);
				input.insert(i, '@');
			}
		}

		i = j = 0;

		// Splits on the two-character marker "/n" and deletes it: "ab/ncd" gives the paragraphs
		// "ab" and "cd".
		for (int k = 0; k < input.length() - 1; ++k)
		{
			if (input.charAt(k) == 47 && input.charAt(k + 1) == 110)
			{
				lineItems.addElement(input.toString().substring(i, k));
				input.delete(k, k + 2);
				i = k;
				// a marker right after this one now starts at k
				k--;
			}
		}

		lineItems.addElement(input.toString().substring(i, input.length()));
		Vector wrappedLines = wrapLines(wrapWidth, lineItems);
		int lineCount = 0;
		lines = new String[lineCount = wrappedLines.size()];

		for (i = 0; i < lineCount; ++i)
		{
			lines[i] = (String) wrappedLines.elementAt(i);
		}

		// Example: lineHeight 16 and areaHeight 100 give 6 visible lines; an area shorter than one
		// line still gives 1.
		this.visibleLines = areaHeight / lineHeight;
		this.visibleLines = Math.max(this.visibleLines, 1);
		return this.visibleLines;
	}

	/**
	 * Layout with "0" in place of '@' and '$'.
	 */
	public final int layout(String inputText, int wrapWidth, int areaHeight,
			int x, int y)
	{
		return layout(inputText, wrapWidth, areaHeight, x, y, "0", "0");
	}

	/**
	 * Wraps each paragraph greedily: a line grows while the space left after it is at least one
	 * "我" wide. With width 50 and 12-pixel characters it stops at 4 characters (48 px used, 2
	 * left). An empty paragraph produces no line.
	 */
	private static Vector wrapLines(int width, Vector tokens)
	{
		Vector lines = new Vector();

		int i = 0;
		int j = 0;

		for (int k = 0; k < tokens.size(); ++k)
		{
			String input;

			// 按水平宽度把每个以 /n 分出的段落拆成多行
			for (input = (String) tokens.elementAt(k); j < input
					.length();)
			{
				while (width
						- GameView.font.stringWidth(input.substring(i, j)) >= GameView.font
						.stringWidth("我"))
				{
					++j;
					if (j >= input.length())
					{
						lines.addElement(input.substring(i, j));
						break;
					}
				}

				if (j >= input.length())
				{
					break;
				}

				lines.addElement(input.substring(i, j));
				i = j;
				// j moves one past i so the next line starts with at least one character; if that
				// reaches the end, the one-character tail is added here.
				++j;
				if (j == input.length()
						&& !input.substring(i, j).equals(""))
				{
					lines.addElement(input.substring(i, j));
				}
			}

			j = 0;
			i = 0;
		}

		return lines;
	}

	/**
	 * Valid only after layout has filled lines.
	 */
	public static int getLineCount()
	{
		return lines.length;
	}

	/**
	 * Returns the text between '<' and '>' or null; a closing tag also needs '/' right before '>'.
	 */
	private static String findTagEnd(StringBuffer input, int tagStart,
			boolean opening)
	{
		for (int i = tagStart; i < Math.min(tagStart + 10, input.length()); i++)
        {
            if (input.charAt(i) == '>')
            {
                if (opening)
                {
                    return input.toString().substring(tagStart, i);
                } else if (input.charAt(i - 1) == '/')
                {
                    return input.toString().substring(tagStart, i);
                }
            }
        }

		return null;
	}

	/**
	 * 从 startLine 开始绘制最多 visibleLines 行文本。
	 */
	public final void drawLines(Graphics g, int x0, int y0, int startLine)
	{
		g.setColor(this.color);

		int lineCount = Math.min(startLine + this.visibleLines,
				lines.length);
		this.tagCount = 0;

		for (int i = startLine; i < lineCount; i++)
		{
            int x = 0x0007 + x0;
            int y = 0x0007 + y0 + (i - startLine) * lineHeight;

			String lineText = lines[i];
			g.drawString(lineText, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

}
