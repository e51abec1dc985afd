/*
 * Stand-in for the camera sync server (http://sync.example/ARS/Update), which can't be had here.
 * Written from Dbh's own requests and reads; it keeps the cameras in memory.
 *
 * Run: java stubs/SyncServer.java   (listens on 127.0.0.1:80; sync.example points there through
 * stubs/hosts, handed to the app's JVM as -Djdk.net.hosts.file=stubs/hosts)
 *
 * Request: POST with form field foo = <info id="DEVICE"> holding an <add lat lng lat2 lng2 type/>
 * for each camera added on the device, an <ignore _id/> for each public camera ignored there, and
 * <sync maxId/>, the highest public id the device holds.
 * Answer: <sync> holding an <add lat lng lat2 lng2 _id type/> for each camera above maxId, an
 * <ignore _id/> for each camera reported ignored, and <new qty/>, the number of cameras sent.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SyncServer {
	static class Camera {
		int id;
		String lat, lng, lat2, lng2, type;
		boolean ignored;
	}

	private final List<Camera> cameras = new ArrayList<>();

	public static void main(String[] args) throws IOException {
		SyncServer sync = new SyncServer();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/ARS/Update", sync::handle);
		server.start();
		System.out.println("SyncServer listening on 127.0.0.1:80");
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] answer;
		int code = 200;
		try {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			answer = sync(formField(body, "foo")).getBytes(StandardCharsets.UTF_8);
		} catch (Exception e) {
			code = 400;
			answer = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(code, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private static String formField(String body, String name) {
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
				return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			}
		}
		throw new IllegalArgumentException("no form field " + name);
	}

	synchronized String sync(String request) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)));
		Element info = doc.getDocumentElement();
		NodeList adds = info.getElementsByTagName("add");
		for (int i = 0; i < adds.getLength(); i++) {
			Element add = (Element) adds.item(i);
			Camera c = new Camera();
			c.id = cameras.size() + 1;
			c.lat = add.getAttribute("lat");
			c.lng = add.getAttribute("lng");
			c.lat2 = add.getAttribute("lat2");
			c.lng2 = add.getAttribute("lng2");
			c.type = add.getAttribute("type");
			cameras.add(c);
		}
		NodeList ignores = info.getElementsByTagName("ignore");
		for (int i = 0; i < ignores.getLength(); i++) {
			int id = Integer.parseInt(((Element) ignores.item(i)).getAttribute("_id"));
			if (id >= 1 && id <= cameras.size()) cameras.get(id - 1).ignored = true;
		}
		NodeList syncs = info.getElementsByTagName("sync");
		String maxIdText = syncs.getLength() > 0 ? ((Element) syncs.item(0)).getAttribute("maxId") : "";
		double maxId = maxIdText.isEmpty() ? 0 : Double.parseDouble(maxIdText);

		StringBuilder answer = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<sync>\n");
		int qty = 0;
		for (Camera c : cameras) {
			if (c.id > maxId) {
				answer.append("<add lat=\"").append(c.lat).append("\" lng=\"").append(c.lng)
						.append("\" lat2=\"").append(c.lat2).append("\" lng2=\"").append(c.lng2)
						.append("\" _id=\"").append(c.id).append("\" type=\"").append(c.type).append("\"/>\n");
				qty++;
			}
		}
		for (Camera c : cameras) {
			if (c.ignored) answer.append("<ignore _id=\"").append(c.id).append("\"/>\n");
		}
		answer.append("<new qty=\"").append(qty).append("\"/>\n</sync>\n");
		System.out.println("sync from " + info.getAttribute("id") + ": " + adds.getLength() + " added, "
				+ ignores.getLength() + " ignored, maxId " + maxIdText + ", answered " + qty + " cameras");
		return answer.toString();
	}
}
