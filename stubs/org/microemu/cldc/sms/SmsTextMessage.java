// Stand-in SMS centre: the text message that org.microemu.cldc.sms.Connection (the stand-in for
// microemu-jsr-120's SMS connection) hands out and sends.
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

class SmsTextMessage implements TextMessage {

	private String address;
	private String text;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Date getTimestamp() {
		return null;
	}

	public String getPayloadText() {
		return text;
	}

	public void setPayloadText(String text) {
		this.text = text;
	}
}
