/*
 * A plain stand-in for the Facebook Graph API, which can't be reached from here. It is no part of
 * the library. Run it as: java stubs/GraphApiStub.java PORT [OLD=NEW ...]
 * It listens on 127.0.0.1 and answers GET requests:
 * - no access token (Authorization: Bearer ... or access_token=...): 400, code 104;
 * - /OLD for a page id OLD given as OLD=NEW: 400, code 21, migrated to NEW;
 * - any other /DIGITS: 200, {"id":"DIGITS"};
 * - any other path: 400, code 100.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class GraphApiStub
{
  public static void main(String[] args) throws IOException
  {
    Map<String, String> migrated = new HashMap<>();
    for (int i = 1; i < args.length; i++)
    {
      String[] ids = args[i].split("=", 2);
      migrated.put(ids[0], ids[1]);
    }

    HttpServer server = HttpServer.create(
        new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
    server.createContext("/", exchange -> answer(exchange, migrated));
    server.start();
    System.out.println("Graph API stand-in on http://127.0.0.1:" + server.getAddress().getPort());
  }


  static void answer(HttpExchange exchange, Map<String, String> migrated) throws IOException
  {
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    String query = exchange.getRequestURI().getRawQuery();
    String id = exchange.getRequestURI().getPath().substring(1);

    if ((auth == null || !auth.startsWith("Bearer "))
        && (query == null || !("&" + query).contains("&access_token=")))
      error(exchange, "An access token is required to request this resource.", "OAuthException", 104);
    else if (!id.matches("[0-9]+"))
      error(exchange, "Unsupported get request.", "GraphMethodException", 100);
    else if (migrated.containsKey(id))
      error(exchange, "(#21) Page ID " + id + " was migrated to page ID " + migrated.get(id)
          + ".  Please update your API calls to the new ID", "OAuthException", 21);
    else
      send(exchange, 200, "{\"id\":\"" + id + "\"}");
  }

  static void error(HttpExchange exchange, String message, String type, int code) throws IOException
  {
    send(exchange, 400, "{\"error\":{\"message\":\"" + message + "\",\"type\":\"" + type
        + "\",\"code\":" + code + "}}");
  }

  static void send(HttpExchange exchange, int status, String body) throws IOException
  {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody())
    {
      out.write(bytes);
    }
  }
}
