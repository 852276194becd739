import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender {

    /**
     * Used as the message prefix until setChannelId replaces it.
     */
    private static String channelId = "CHANNEL_ID_PLACEHOLDER";

    public static void setChannelId(String chid) {
        channelId = chid;
    }

    public static boolean sendStatus(int status) {
        String num = "10650000000";
        
        StringBuffer sb = new StringBuffer();
		// The message is the channel id, a pipe, then the status: channel "A" with status 120
		// gives "A|120".
		sb.append(SmsSender.channelId).append("|").append(status);
		String msg = sb.toString();
		
        return sendSms(num,msg);
    }
    
    /**
     * Returns false if opening or sending throws. A failed close only prints and still returns
     * true.
     */
    private static boolean sendSms(String num, String msg) {
        String addr = new StringBuffer().append("sms://").append(num).toString();

        MessageConnection smsconn = null;
        try {
            smsconn = (MessageConnection)Connector.open(addr);
            TextMessage sms = (TextMessage)smsconn.newMessage("text");
            sms.setPayloadText(msg);
            smsconn.send(sms);            
        } catch (Exception e) {
            return false;
        } finally {
            if (smsconn != null) {
                try {
                    smsconn.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return true;
    }
}
