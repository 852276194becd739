// Stand-in for the operator's billing service that OrderClient posts to (the game's purchase
// activation). Plain Java HTTP on 127.0.0.1: each request (OrderClient's POST) gets 200 with
// "hRet=0\r\nstatus=<code>\r\n", the format OrderClient parses. The code is 115 (unpaid:
// 您还没有订购本业务) unless a test calls setStatus; it is never a paid code by default.
// Run: java -cp target/classes billing.BillingServer [port]   (default port 18172)
package billing;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class BillingServer {

	public static final int PORT = 18172;

	private static volatile String status = "115";
	private static HttpServer server;

	public static synchronized void start(int port) throws IOException {
		status = "115";
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				InputStream in = ex.getRequestBody();
				StringBuilder body = new StringBuilder();
				for (int c; (c = in.read()) != -1;) {
					body.append((char) c);
				}
				byte[] answer = ("hRet=0\r\nstatus=" + status + "\r\n").getBytes("US-ASCII");
				System.out.println("billing: " + ex.getRequestMethod() + " " + ex.getRequestURI() + " " + body + " -> status=" + status);
				ex.sendResponseHeaders(200, answer.length);
				OutputStream out = ex.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		server.start();
	}

	public static void setStatus(String code) {
		status = code;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("billing stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/ answering status=" + status);
	}
}
