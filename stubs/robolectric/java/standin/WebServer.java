package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * Stand-in for the vendor's web server, on 127.0.0.1 (JDK httpserver): the community notices of
 * /getinfor.php?json=["GUID",start,size] and file downloads under /download/.
 */
public class WebServer {
	private final HttpServer server;
	private final List<JSONArray> notices = new ArrayList<JSONArray>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public WebServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/getinfor.php", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				try {
					String q = ex.getRequestURI().getRawQuery();
					JSONArray ask = new JSONArray(URLDecoder.decode(q.substring(q.indexOf('=') + 1), "UTF-8"));
					send(ex, 200, notices(ask.getInt(1), ask.getInt(2)).getBytes("UTF-8"));
				} catch (Exception e) {
					send(ex, 400, new byte[0]);
				}
			}
		});
		server.createContext("/download/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				byte[] body = files.get(ex.getRequestURI().getPath().substring("/download/".length()));
				send(ex, body == null ? 404 : 200, body == null ? new byte[0] : body);
			}
		});
		server.start();
	}

	/** host:port of the server, what the app takes as its server address. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized void addNotice(String content, String time, int validDays) {
		notices.add(new JSONArray().put(content).put(time).put(validDays));
	}

	public void putFile(String name, byte[] content) {
		files.put(name, content);
	}

	/** Notices from start (0-based), at most size of them, after a [total,start,count] header. */
	private synchronized String notices(int start, int size) {
		JSONArray page = new JSONArray();
		int end = Math.min(notices.size(), start + size);
		page.put(new JSONArray().put(notices.size()).put(start).put(Math.max(0, end - start)));
		for (int i = start; i < end; i++)
			page.put(notices.get(i));
		return new JSONArray().put(0).put(page).toString();
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	public void stop() {
		server.stop(0);
	}
}
