/*
 * Draws a staggered tile map into six static 135x200 off-screen images, laid out three across and
 * two down, then copies them to the screen. Each map column holds two tile slots, and the second
 * is drawn half a tile right and down, so tiles has twice as many columns as the map.
 * renderBuffers must run after the tiles are filled and before paint, because paint only copies
 * the images. Every TileMap shares these images, so rendering one map replaces what another would
 * paint.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图块地图类
 * 管理游戏场景的图块层，处理图块渲染和视口滚动
 */
public final class TileMap {

	/** 图块数据二维数组 */
	private byte[][] tiles;
	/** 图块集图片 */
	private Image tileset;
	/** 地图列数 */
	private int columns;
	/** 地图行数 */
	private int rows;
	/** 每行图块数量（从图块集图片计算得出） */
	private int tilesPerRow;
	/** 图块宽度（像素） */
	private int tileWidth;
	/** 图块高度（像素） */
	private int tileHeight;
	/** 水平滚动偏移 */
	private int scrollX;
	/** 垂直滚动偏移 */
	private int scrollY;
	/** 视口宽度 */
	private int viewWidth;
	/** 视口高度 */
	private int viewHeight;
	
	/** 预渲染的地图缓冲（3列x2行，每块135x200） */
	private static Image[] buffers = new Image[6];
	
	static {
		for ( int i = 0; i < 6; i++ )
		{
			buffers[i] = Image.createImage( 135, 200 );
		}
	}

	/**
	 * 默认构造函数
	 */
	public TileMap() {}

	/**
	 * 构造函数
	 *
	 * @param cols    地图列数
	 * @param rws     地图行数
	 * @param tileset 图块集图片
	 * @param tileW   图块宽度（像素）
	 * @param tileH   图块高度（像素）
	 */
	public TileMap(int cols, int rws, Image tileset, int tileW, int tileH) {
		this.columns = cols;
		this.rows = rws;
		// Slot 2c is the plain tile of map column c, and slot 2c+1 is its half-offset neighbour.
		this.tiles = new byte[cols << 1][rws];
		this.tileset = tileset;
		this.tilesPerRow = tileset.getWidth() / tileW;
		this.tileWidth = tileW;
		this.tileHeight = tileH;
		this.scrollX = 0;
		this.scrollY = 0;
		this.viewWidth = 176;
		this.viewHeight = 208;
	}
	
	public void setTile(int x,int y,int value)
	{
		// The value is stored as a byte; drawMap reads it back unsigned, so values up to 255 work.
		tiles[x][y] = ( byte ) value;
	}
	
	public void release(){
		tileset = null;
		tiles = null;
	}

	
	/**
	 * Skips tiles wholly outside the 176x208 screen in absolute coordinates. It then clips to the
	 * tile cell and shifts the tileset so that source cell (a,b) lands at (x,y).
	 */
	private void drawTile( Image img, Graphics g, int x, int y, int a, int b, int w, int h) {
		int aLeft = g.getTranslateX() + x, aTop = g.getTranslateY() + y;
		if (aLeft > 176 || aTop > 208) return;
		if (aLeft < 0 && aLeft + w < 0) return;
		if (aTop < 0 && aTop + h < 0) return;
		g.setClip( x, y, w, h );
		g.drawImage( img, x - a, y - b, Graphics.TOP | Graphics.LEFT );
	}
	
	public void renderBuffers() {
		Graphics g = null;
		for ( int i = 0; i < 6; i++ )
		{
			g = buffers[i].getGraphics();
			// Subtracting the current translation makes the offset absolute: buffer i=4 (column 1,
			// row 1) shows map pixels starting at (135,200).
			g.translate( -( ( i % 3 ) * 135 ) - g.getTranslateX(),
					-( ( i / 3 ) * 200 ) - g.getTranslateY() );
			// drawMap derives its tile range from this clip, so the clip must be set first.
			g.setClip( ( i % 3 ) * 135, ( i / 3 ) * 200, 176, 208 );
			drawMap( g );			
		}		
	}
	public void setScroll( int x, int y, int width, int height )
	{
		scrollX = x;
		scrollY = y;
		viewWidth = width;
		viewHeight = height;
	}

	/**
	 * 绘制预渲染的地图缓冲
	 *
	 * @param g 图形上下文
	 */
	public void paint(Graphics g) {
		if (this.tiles == null) return;
		Rect screenRect = new Rect( g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight() );
		for ( int i = 0; i < 6; i++ )
		{
			if ( screenRect.intersects( ( ( i % 3 ) * 135 ), ( ( i / 3 ) * 200 ), 135, 200 ) )
			{
				g.drawImage( buffers[i], ( i % 3 ) * 135, ( i / 3 ) * 200, Graphics.TOP | Graphics.LEFT );
			}
		}
	}

	public void drawMap( Graphics g )
	{
		if ( this.tiles == null ) return;
		int halfWidth = tileWidth / 2;
		int halfHeight = tileHeight / 2;
		int startX, startY;
		// The range is widened by one tile before the clip and two beyond it, so half-offset tiles
		// reaching into the clip are included.
		startX = ( g.getClipX() / tileWidth );
		int endX = ( ( g.getClipX() + g.getClipWidth() ) / tileWidth ) + 2;
		startY = ( g.getClipY() / tileHeight );
		int endY = ( ( g.getClipY() + g.getClipHeight() ) / tileHeight ) + 2;

		for ( int y = startY - 1; y < endY; y++ )
		{
			if ( y < 0 || y >= tiles[0].length ) continue;
			// 每列两个图块：第二个向右下偏移半个图块
			for ( int x = ( startX - 1 ) << 1; x < ( endX << 1 ); x++ )
			{
				if ( x < 0 || x >= tiles.length ) continue;
				int singleX = ( x >> 1 ) * tileWidth;
				int tileIndex = 0;
				int singleRow = 0;
				int singleY = y * tileHeight;
				// Stored values are 1-based tileset indices read unsigned; with four tiles per
				// tileset row, value 6 becomes index 5, row 1, column 1.
				tileIndex = tiles[x][y] & 0xFF;
				--tileIndex;
				singleRow = tileIndex / tilesPerRow;
				int singleCol=tileIndex % tilesPerRow;
				int tile = singleCol * tileWidth;
				int imgY = singleRow * tileHeight;
				drawTile( tileset, g, singleX, singleY, tile, imgY, tileWidth, tileHeight );
				// Each pass consumes two slots, so x is even at the top of every pass and x+1
				// stays within the even-length array.
				x++;

				singleX += halfWidth;
				singleY += halfHeight;
				tileIndex = tiles[x][y] & 0xFF;
				--tileIndex;
				singleRow = tileIndex / tilesPerRow;
				int singleCol_ts = tileIndex % tilesPerRow;
				tile = singleCol_ts * tileWidth;
				imgY = singleRow * tileHeight;
				drawTile( tileset, g, singleX, singleY, tile, imgY, tileWidth, tileHeight );
			}
		}
	}
}
