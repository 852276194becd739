import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frame-based sprite read from a binary stream. Each frame is a list of 4-byte subframes, and each
 * subframe draws one source rectangle of image.
 */
public final class Sprite
{
	private boolean clipEnabled;
	private short[] sourceRects;
    public short[] frameBoxes; // 每帧两个框：[0]~[3]在标志0x80时读入，[4]~[7]在标志0x40时读入
	private byte[] frameCounts;
	private short[] frameStarts;
	private byte[] frameData;
	public byte[] groupSizes;
	public byte[][] groupData;
	public byte[] groupFlags;
	public short[] boxes;
	public Image	image;
    
    public static int[]  sizes;
    public static long[]    stageGroupMasks;
     public int   version;
    
	public Sprite()
	{
	}

	public final void load( DataInputStream in )
	{
        int numFrames;
        int numGroups;
        int numBoxes;
		int numRects;
        
		// Field order is fixed: version int, an unused count, source rectangles, frames, groups,
		// then boxes.
		version = GameCanvas.readInt( in );
        GameCanvas.readUnsignedShort( in );// 此数量未使用
        numRects = GameCanvas.readUnsignedShort( in );//边读边用函数返回格式信息数量
        sourceRects = new short[ ( numRects * 4 ) ];//每项4个值：源区域x、y、宽、高
        clipEnabled = false;
        for ( int i = 0; i < numRects; i++ )
		{
			for ( int j = 0; j < 4; j++ )
            {
                sourceRects[ i * 4 + j ] =  GameCanvas.readShort( in );
            }       
		}
       
		numFrames = GameCanvas.readUnsignedShort( in );//帧数量
        this.frameBoxes = new short[ numFrames * 8 ];
        
        frameCounts = new byte[numFrames];//记录每帧由几组数据组成
        frameStarts = new short[numFrames];//记录在frameData中的开始索引数值
        // Counts subframes, not bytes, and the byte offset is frameStart times 4. E.g. frames of 2
        // and 3 subframes start at 0 and 2, bytes 0 and 8.
        short frameStart = 0;
        
        // Sized from the stored total subframe count, so the per-frame counts must add up to it.
        frameData = new byte[GameCanvas.readUnsignedShort(in) << 2];//每组数据4个字节

		for ( int i = 0; i < numFrames; i++ )
		{
            int boxFlags = GameCanvas.readUnsignedByte(in);
			int numSubframes = GameCanvas.readUnsignedByte(in);//每帧数据长度
            // Stored as a byte, so a frame must hold at most 127 subframes to read back positive.
            frameCounts[i] = (byte)numSubframes;//相应帧号位置存放数据数量
            frameStarts[i] = frameStart;
            int offset = frameStart << 2; 
			frameStart += numSubframes;
			for (int j = numSubframes << 2; --j >= 0;)
            {
                frameData[offset++] = GameCanvas.readByte(in);//帧号对应的数据组中字节的值
            }
            // Boxes whose flag is absent stay 0.
            if((boxFlags & 0x80) !=0){//0x80 = 128
                this.frameBoxes[i<<3] = GameCanvas.readByte(in);
                this.frameBoxes[(i<<3)+1] = GameCanvas.readByte(in);
                this.frameBoxes[(i<<3)+2] = GameCanvas.readByte(in);
                this.frameBoxes[(i<<3)+3] = GameCanvas.readByte(in);
            }
            if((boxFlags & 0x40) !=0){//0x40 = 64
                this.frameBoxes[(i<<3)+4] = GameCanvas.readByte(in);
                this.frameBoxes[(i<<3)+5] = GameCanvas.readByte(in);
                this.frameBoxes[(i<<3)+6] = GameCanvas.readByte(in);
                this.frameBoxes[(i<<3)+7] = GameCanvas.readByte(in);
            }
		}
       
		numGroups = GameCanvas.readUnsignedShort(in);
        
		groupSizes = new byte[ numGroups ];//序列帧组数量
		groupData = new byte[ numGroups ][];
		groupFlags = new byte[ numGroups ];//序列帧组分类
		for ( int i = 0; i < numGroups; i++ )
		{
			int numSteps = GameCanvas.readUnsignedByte(in);//由组号决定的相应组数据量
			groupSizes[ i ] = (byte) numSteps;
			// Two bytes per step.
			groupData[ i ] = new byte[ numSteps << 1 ];
            GameCanvas.readBytes(in, groupData[i], 0, numSteps << 1);//从输入流读取相应字节到groupData[i]
			groupFlags[ i ] = (byte) GameCanvas.readUnsignedByte(in);//组号对应值
		}
        numBoxes = GameCanvas.readUnsignedByte(in);//边读边得数量
		// The stream stores one less than the box count: 0 means one box, and 3 means four boxes
		// and 16 shorts.
		numBoxes++;
		boxes = new short[ numBoxes << 2 ];//每组数据4项
		for ( int i = 0; i < numBoxes; i++ )
		{	
			boxes[ i << 2 ] = GameCanvas.readShort(in);//逐组读入
			boxes[ ( i << 2 ) + 1 ] = GameCanvas.readShort( in );
			boxes[ ( i << 2 ) + 2 ] = GameCanvas.readShort( in );
			boxes[ ( i << 2 ) + 3 ] = GameCanvas.readShort( in );
		}
	}
	
	public final void paint( int frameNum, int dstX, int dstY, boolean isReversed, boolean flipY )
	{
		int dataEnd;
		int subframeCounter;
		byte[] frameData = this.frameData;

        int rectIndex;
		
		// frameNum must lie in 0 to numFrames-1.
		subframeCounter = dataEnd = frameStarts[ frameNum ] << 2;//[frameNum]保存开始索引数值 
		dataEnd += frameCounts[ frameNum ] << 2;//总数量为开始值加此帧数据长度
		for ( ; subframeCounter < dataEnd; subframeCounter += 4 )//每次跳4个
		{
			int srcX;
			int srcY;
			int w;
			int h;
			int transform;
			
			// Subframe bytes are the rect index (unsigned), the transform in the top two bits of
			// the next byte, then signed x and y offsets.
			transform = ( frameData[ subframeCounter + 1 ] & 255 ) >> 6;//取得转换法则
			rectIndex = ( frameData[ subframeCounter ] & 255 ) << 2;//char符号数据转化到int数据并*4
			srcX = sourceRects[ rectIndex ];//源区域坐标与尺寸
			srcY = sourceRects[ rectIndex + 1 ];
			w = sourceRects[ rectIndex + 2 ];
			h = sourceRects[ rectIndex + 3 ];
			
			int x = dstX;
			int y = dstY;
			
			// Mirroring negates the offset and toggles the flip bit, and the width shift below
			// keeps the image on the mirrored side. E.g. dstX 100, offset 10, w 20: normal draws
			// 110 to 130, while reversed gives x 90, then 70, drawing 70 to 90.
			if (isReversed ) 
            {
                x -= frameData[ subframeCounter + 2 ];
                transform ^= 2;//水平镜像翻转
            } 
            else
                x += frameData[subframeCounter + 2];

			if (flipY)//在flipY的情况下上下镜像翻转
            {
                y -= frameData[subframeCounter + 3];
                transform ^= 1;//垂直翻转
            }
            else
                y += frameData[subframeCounter + 3];
			
			if ((transform & 2) != 0)//左点确定
				x -= w;
			
			if ((transform & 1) != 0)//上点的确定
				y -= h;
			int x1 = x;
			int y1 = y;
			
			int x2 = x + w;
			int y2 = y + h;
            
			// Only the right and bottom edges are clamped to the 176 by Screen.HEIGHT screen;
			// drawRegion still gets the unclipped x and y.
			if (x2 > 176)
				x2 = 176;
			
			if (y2 > Screen.HEIGHT)
				y2	= Screen.HEIGHT;
			
			if ((x2 > 0)
				&& (y2 > 0) 
				&& (x2 - x1 > 0) 
				&& (y2 - y1) > 0) 
			{
                GameCanvas.graphicsContext.setClip(x1, y1, x2 - x1, y2 - y1);
				GameCanvas.drawRegion( image,
						srcX, srcY, w, h,
						transform, x, y, Graphics.TOP | Graphics.LEFT );
			}
            // Reset to the full screen after every subframe so later drawing is not left clipped.
            GameCanvas.graphicsContext.setClip(0,0,176,Screen.HEIGHT);
		}
		return;
	}
};
