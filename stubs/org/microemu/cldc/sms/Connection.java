// Stand-in SMS centre: replaces microemu-jsr-120's org.microemu.cldc.sms.Connection, the class
// MicroEmulator opens for "sms://" (that one sends nothing). Each sent message becomes one line,
// "SMS to <number>: <text>", appended to the file named by the system property sms.out
// (default sms-outbox.txt in the working directory) and printed on standard output.
// Only what SmsSender uses does anything; the rest is what MessageConnection requires.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

	private String address;

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
		address = name;
		return this;
	}

	public Message newMessage(String type) {
		return newMessage(type, address);
	}

	public Message newMessage(String type, String address) {
		if (!TEXT_MESSAGE.equals(type)) {
			throw new IllegalArgumentException("only text messages: " + type);
		}
		SmsTextMessage m = new SmsTextMessage();
		m.setAddress(address);
		return m;
	}

	public void send(Message msg) throws IOException {
		String a = msg.getAddress();
		String line = "SMS to " + a.substring(a.indexOf("//") + 2) + ": " + ((TextMessage) msg).getPayloadText();
		synchronized (Connection.class) {
			Writer w = new OutputStreamWriter(new FileOutputStream(System.getProperty("sms.out", "sms-outbox.txt"), true), "UTF-8");
			try {
				w.write(line + "\n");
			} finally {
				w.close();
			}
		}
		System.out.println(line);
	}

	public int numberOfSegments(Message msg) {
		return 1;
	}

	public Message receive() throws IOException {
		throw new IOException("the SMS stand-in only sends");
	}

	public void setMessageListener(MessageListener l) throws IOException {
		throw new IOException("the SMS stand-in only sends");
	}

	public void close() {
	}
}
