import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * <p>Title: 订购类</p>
 */
public final class OrderClient implements Runnable{
    /**
     * Defaults to true. run sets it true only for status 1300 or 1301 and false for every other
     * outcome.
     */
    public static  boolean activated=true;  //游戏是否激活
    private GameCanvas owner;
    private int responseCode=0;
    private String result="";

    public OrderClient(GameCanvas owner) {
        this.owner = owner;
    }

    public final void start2() {
        new Thread(this).start();
    }

    private String params="";

    private static int parseCode(String str)
    {
        int code=0;
        Integer intObj=Integer.valueOf(str);
        code=intObj.intValue();
        return code;
    }

    public final String getResult() {
        return result;
    }

    /**
     * Builds name=value pairs joined by &, e.g. a=1 then b=2 gives a=1&b=2. Values are appended as
     * given, and clearParams must run before the instance is reused.
     */
    public final void addParam(String name,String value) {
        if(!params.equals(""))
            params+="&";
        params+=name+"="+value;
    }
    
    public final void clearParams() {
    	this.params	= "";
    }

    /**
     * Synchronized, so two threads started on the same instance send one after another. It always
     * ends with GameCanvas.showMessage, whatever happened.
     */
    public final synchronized void run() {


	this.result = "";

	HttpConnection con = null;
	DataOutputStream dos = null;
	InputStream is = null;

	try 
	{
		//发送请求
		String addr = Main.instance.getAppProperty("Order-URL");
		// The Order-URL application property wins; the fixed address is used only when it is
		// absent.
		if (addr == null) addr = "http://10.0.0.172:80/bizcontrol/OrderSingleGame";
		con = (HttpConnection)Connector.open(addr);

		//设置请求头内容
                con.setRequestMethod("POST");
		con.setRequestProperty("X-Online-Host","gmp.i139.cn");
		con.setRequestProperty("Accept","*/*");
		con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");

		//请求参数
		byte[] postData = this.params.toString().getBytes();
		// Content-Length is the byte count in the platform default encoding, matching the bytes
		// written below.
		con.setRequestProperty("Content-Length",Integer.toString(postData.length));

                //接送参数
		dos = con.openDataOutputStream();
		dos.write(postData);
		dos.close();

        //返回结果
		this.responseCode = con.getResponseCode();	

		// A non-200 reply sets result to "1" and an exception sets "2". A 200 reply with unknown
		// length leaves it empty.
		if (this.responseCode == HttpConnection.HTTP_OK) {
			is = con.openInputStream();
			int len = (int)con.getLength();
			if (len > 0) 
			{
				byte[] data = new byte[len];
				is.read(data);
				this.result = new String(data);
			}
		} else { //如果连接失败，结果置为1，表示获取结果失败！
			this.result = "1";
		}
	} catch (Exception e) {
             System.out.println("error"+e.getMessage());
		this.responseCode = -1;
		this.result = "2";
	}finally {
		try {
			if (con != null)
			con.close();
			if (dos != null)
			dos.close();
			if (is != null)
			is.close();
		} catch (Exception e) {}
	}
	
	try {
		String str = this.result;
		str = str.substring(str.indexOf("hRet=")+"hRet=".length());

		String status=""; //订购业务状态码
		// The status is the text after "status=" up to the first carriage return. The "1", "2" or
		// empty results have no such line, so the substring throws and the catch below reports it.
		str = result.substring(result.indexOf("status=")+"status=".length());
		status = str.substring(0,str.indexOf("\r"));

		//订购业务成功的状态码为1300或1301
		status=status.trim();

		if(status.trim().equals("1300")) {
			this.result="您已购买成功，本次激活扣费8元,请继续游戏。（状态码："+"1300）";
			activated=true;
		}else if (status.trim().equals("1301")){
			this.result="激活成功，本次激活不扣费，请继续游戏。（状态码："+"1301）";
			activated=true;
		}else if(status.trim().equals("1312")){
			this.result="用户请求消费业务所属的套餐不存在订购关系（状态码："+"1312）";
			activated=false;
		}else if(status.trim().equals("1316")){
			this.result="用户不存在该套餐订购关系（状态码："+"1316）";
			activated=false;
		}else if(status.trim().equals("115")){
			this.result="您还没有订购本业务，请先订购（状态码："+"115）";
			activated=false;
		} else if (status.trim().equals("118")){
			this.result = "您已经订购本业务（状态码：" + "118）";
			activated=false;
		}else if(status.trim().equals("139")){
			this.result="您的手机号码无法使用本业务（状态码："+"139）";
			activated=false;
		}else if(status.trim().equals("140")){
			this.result="您没有点播本业务（状态码："+"140）";
			activated=false;
		}else if(status.trim().equals("141")){
			this.result="您的手机号码无法使用本业务（状态码："+"141）";
			activated=false;
		}else if(status.trim().equals("1832")){
			this.result="此业务未上线，敬请期待（状态码："+"1832）";
			activated=false;
		}else if(status.trim().equals("1836")){
			this.result="此业务代测试（状态码："+"1836）";
			activated=false;
		}else if(status.trim().equals("1874")){
			this.result="您的手机号码无法使用本业务（状态码："+"1874）";
			activated=false;
		}else if(status.trim().equals("1875")){
			this.result="无法获取您的手机号，请稍候再试（状态码："+"1875）";
			activated=false;
		}else if(status.trim().equals("1877")){
			this.result="请使用手机访问（状态码："+"1877）";
			activated=false;
		}else if(parseCode(status)>=9000){
			this.result="系统繁忙,现在无法使用,请您稍后再试（状态码："+parseCode(status)+"）";
			activated=false;
		}else
        {
			result="激活失败（状态码："+status+"），请返回重试";
			activated=false;
		}
	} 
    catch (Exception ex) 
    {
            result = "请确认您已经正确地配置了手机的上网方式";
            activated=false;
    }

	GameCanvas.showMessage();
    }
}
