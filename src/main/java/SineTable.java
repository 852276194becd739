import java.util.Hashtable;

/**
 * Angles that are not stored, such as "4", return null from get.
 */
public final class SineTable 
{
	// 角度(0~90，步长3)的字符串到正弦值*100000的映射，由Main填充
	static Hashtable sineTable;
};
