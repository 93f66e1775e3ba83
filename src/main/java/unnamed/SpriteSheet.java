/*
 * Loads a sprite sheet from a binary description plus a PNG of the same base name and draws single
 * cells from it. load checks the header, reads the cell size and grid columns, then one frame
 * record per frame into TileMap2 objects; a failed check or an IOException gives null. draw maps a
 * frame number through order, which starts as the identity, to a grid cell and draws only that
 * cell.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	Image image;
	public String name;
	/**
	 * 图片的物理格的宽度
	 */
	private int frameWidth;
	/**
	 * 图片的物理格的高度
	 */
	private int frameHeight;
	/**
	 * 图片每行的格数
	 */
	private int columns;
	TileMap2[] frames;
	/**
	 * Maps a requested frame number to a cell index; initially order[i] == i.
	 */
	int[] order;

	private SpriteSheet(Image image, int frameWidth, int frameHeight, int columns,
			int rows,TileMap2[] frames)
	{
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.columns = columns;
		this.frames = frames;
		order = new int[frames.length];
		initOrder();
	}
	public static SpriteSheet load(String fileName)
	{
		// A missing description returns null before the image is loaded; on every later path the
		// finally block closes the stream.
		InputStream in = SpriteSheet.class.getResourceAsStream(fileName);
		if (in == null) return null;

		try
		{
			Image image = Image.createImage(fileName + ".png");

			if (image == null) return null;
			// The header must hold the expected tag and format version 1, else null.
			if (GameUtil.readInt32(in, 0) != 0x42534554) return null;
			if (GameUtil.readByteChecked(in) != 1) return null;

			int width = GameUtil.readUInt16(in, 1);
			int height = GameUtil.readUInt16(in, 1);
			int columns = GameUtil.readUInt16(in, 1);
			int rows = GameUtil.readUInt16(in, 1);

			int numFrames = GameUtil.readInt32(in, 1);

			TileMap2[] frames = new TileMap2[numFrames];

			for (int i = 0; i < numFrames; ++i)
			{
				// Each frame record is six values read by readByteChecked (x, y, w, h, anchor,
				// subframe count), followed by that many readInt32 values.
				int x = GameUtil.readByteChecked(in);
				int y = GameUtil.readByteChecked(in);
				int w = GameUtil.readByteChecked(in);
				int h = GameUtil.readByteChecked(in);
				int anchor = GameUtil.readByteChecked(in);

				int numSubframes = GameUtil.readByteChecked(in);
				int[] sub_columns;
				if (numSubframes == 0) sub_columns = null;
				else
				{
					sub_columns = new int[numSubframes];

					for (int j = 0; j < numSubframes; ++j)
					{
						sub_columns[j] = GameUtil.readInt32(in, 1);
					}
				}

				frames[i] = new TileMap2(x, y, w, h, anchor, sub_columns);
			}

			SpriteSheet spriteSheet = new SpriteSheet(image, width, height, columns, rows,frames);
			spriteSheet.name = fileName;

			return spriteSheet;
		} catch (IOException e)
		{
			e.printStackTrace();
		} finally
		{
			try
			{
				in.close();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}
	private void initOrder()
	{
		// init frame order
		for (int i = 0; i < order.length; ++i)
			order[i] = i;
	}

	/**
	 * 返回指定下标的帧，越界时返回 null。
	 */
	public final TileMap2 getFrame(int index)
	{
		if (frames == null) return null;
		if (index >= 0 && index < frames.length) return frames[index];

		return null;
	}

	/**
	 * 在指定位置绘制一帧，帧号超出范围时不绘制。
	 */
	public final void draw(Graphics g, int ref_x, int ref_y, int frame,
			int transform)
	{
		if (image == null) return;
		if (frame > order.length - 1) return;

		frame = order[frame];

		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();

		// Cells run left to right, then down: with 4 columns and 16x24 cells, frame 6 is at (32,
		// 24).
		int x = frame % columns * frameWidth;
		int y = frame / columns * frameHeight;

		// Narrows the clip to the cell's destination rectangle; the caller's saved clip is put
		// back after drawing.
		g.clipRect(ref_x, ref_y, frameWidth, frameHeight);

		g.drawRegion(image, x, y, frameWidth, frameHeight, transform,
				ref_x, ref_y, Graphics.TOP | Graphics.LEFT);

		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}
}
