package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

/**
 * Stand-in for the vendor's web server, on 127.0.0.1: the community notices of
 * /getinfor.php?json=["GUID",start,size] and file downloads under /download/. It reads the
 * request line as the app sends it, JSON unencoded in the query, which a strict URI parser
 * refuses.
 */
public class WebServer {
	private final ServerSocket server;
	private final List<JSONArray> notices = new ArrayList<JSONArray>();
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public WebServer() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				while (!server.isClosed()) {
					try {
						serve(server.accept());
					} catch (IOException e) {
						// closed
					}
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/** host:port of the server, what the app takes as its server address. */
	public String address() {
		return "127.0.0.1:" + server.getLocalPort();
	}

	public synchronized void addNotice(String content, String time, int validDays) {
		notices.add(new JSONArray().put(content).put(time).put(validDays));
	}

	public void putFile(String name, byte[] content) {
		files.put(name, content);
	}

	private void serve(Socket s) throws IOException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
		String[] request = String.valueOf(in.readLine()).split(" ");
		for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
			;
		int code = 404;
		byte[] body = new byte[0];
		String target = request.length > 1 ? request[1] : "";
		if (target.startsWith("/getinfor.php?json=")) {
			try {
				JSONArray ask = new JSONArray(URLDecoder.decode(target.substring("/getinfor.php?json=".length()), "UTF-8"));
				body = notices(ask.getInt(1), ask.getInt(2)).getBytes("UTF-8");
				code = 200;
			} catch (Exception e) {
				code = 400;
			}
		} else if (target.startsWith("/download/") && files.containsKey(target.substring("/download/".length()))) {
			body = files.get(target.substring("/download/".length()));
			code = 200;
		}
		OutputStream out = s.getOutputStream();
		out.write(("HTTP/1.0 " + code + " X\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
		out.write(body);
		out.close();
		s.close();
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

	public void stop() {
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
