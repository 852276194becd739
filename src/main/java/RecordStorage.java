import javax.microedition.rms.RecordStore;

/**
 * Keeps a single-byte record 1 in the store ATM_TB_LY; every failure is swallowed.
 */
public final class RecordStorage 
{
	private static byte[] recordData;

	/**
	 * loadRecord must run first, otherwise recordData is null and the save fails silently.
	 */
	public static void saveRecord()
	{
		RecordStore record = null;
		try
		{
			record = RecordStore.openRecordStore( "ATM_TB_LY", true );
			if(record==null)
				return;
			record.setRecord(1, recordData, 0, recordData.length);
			if(record==null)
				return;
			record.closeRecordStore();
		}
		catch ( Exception _ex )
		{
			return;
		}
	}
	public static void loadRecord()
	{
		RecordStore record = null;
		try
		{
			record = RecordStore.openRecordStore( "ATM_TB_LY", true );
			if(record==null)
				return;
			// On first run this creates record 1 holding one zero byte.
			if(record.getNumRecords()==0)
			{
				recordData = null;
				recordData = new byte[1];// 首次运行时新建只有一个字节的记录
				record.addRecord(recordData, 0, 1);
			}
			else
			{
				recordData = null;
				recordData = record.getRecord(1);
			}
			if(record==null)
				return;
			record.closeRecordStore();
		}
		catch ( Exception _ex )
		{
			return;
		}
	}
	// 只读写第一个字节，offset未使用
	public static byte readByte(int offset)
	{return recordData[0];}
	public static void writeByte(byte data, int offset)
	{recordData[0]	= data;}
};
