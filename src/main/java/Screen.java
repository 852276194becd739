/**
 * Only the height is kept here; Sprite uses 176 for the width directly.
 */
public final class Screen 
{
	// 游戏屏幕高度
	public static final int 	HEIGHT	= 208;
};
