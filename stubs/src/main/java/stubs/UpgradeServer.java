package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the engine's upgrade server (not part of the project): offers one library file at
 * one version on 127.0.0.1. GET /upgrade answers "version=..&url=..&md5=.." (the md5 of the file
 * as it was at the start); GET /lib serves the file's bytes as they are now.
 */
public final class UpgradeServer {

	private final HttpServer server;

	public UpgradeServer(File library, String version) throws IOException {
		String md5 = md5(Files.readAllBytes(library.toPath()));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/upgrade", exchange -> {
			String answer = "version=" + version + "&url=http://127.0.0.1:" + getPort() + "/lib&md5=" + md5;
			reply(exchange.getResponseBody(), exchange, answer.getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/lib", exchange -> reply(exchange.getResponseBody(), exchange,
				Files.readAllBytes(library.toPath())));
		server.start();
	}

	private static void reply(OutputStream out, com.sun.net.httpserver.HttpExchange exchange, byte[] body)
			throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		out.write(body);
		exchange.close();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
