// Stand-in for the game's download server, http://downloads.example/TreasureSeeker/, which cannot be reached here.
// Answers a GET with the file under stubs/downloads/ named by the request's path, and 404 for anything else.
// The launcher reaches it as its HTTP proxy: java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=PORT ...
// Started by stubs/serve.sh PORT, from the project's root.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;

public class DownloadServer {

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			Path file = Path.of("stubs/downloads", exchange.getRequestURI().getPath());
			if (exchange.getRequestMethod().equals("GET") && Files.isRegularFile(file)) {
				byte[] body = Files.readAllBytes(file);
				exchange.getResponseHeaders().set("Content-Type", URLConnection.guessContentTypeFromName(file.toString()));
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
	}
}
