/*
 * Runs the counter tags in an embedded Tomcat: start writes JSP pages into a freshly cleared web
 * root, starts the server on a free port, and records that port, which every request made by open
 * and get needs. Tests request pages over HTTP and compare the trimmed body, and many then read
 * the counter file itself through read, which treats it as one 8-byte big-endian long. Counter
 * files persist across tests within a run, so tests that share a file, such as shared.cnt,
 * tolerate either order.
 */
package com.cj.count;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.scan.StandardJarScanner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the tags in a real JSP container, as a web application uses them: each page is requested
 * over HTTP and the counter files are read from the web application root under target/.
 */
public class CounterTagsTest
{
  /**
   * Put in front of every page body, so the x prefix maps to the library's uri.
   */
  private static final String TAGLIB = "<%@ taglib uri=\"urn:com.cj.count\" prefix=\"x\" %>";

  private static File   root;
  private static Tomcat tomcat;
  private static int    port;

  @BeforeClass
  public static void start() throws Exception
  {
    root = new File("target/webapp").getAbsoluteFile();
    // Only the top-level files of an earlier run are deleted, so each counter file starts missing
    // and its first request prints 1.
    if (root.exists())
      for (File f : root.listFiles()) f.delete();
    root.mkdirs();

    // With no data attribute, the page's count lands in page.jsp.cnt in the web root, as the first
    // test checks.
    page("page.jsp",      "<x:counter/>");
    page("a.jsp",         "<x:counter data=\"shared.cnt\"/>");
    page("b.jsp",         "<x:counter data=\"shared.cnt\"/>");
    page("file.jsp",      "<x:counter data=\"${param.file}\"/>");
    // The same value n is printed twice, once as a scripting variable and once through EL.
    page("var.jsp",       "<x:counter data=\"var.cnt\" id=\"n\"/>[<%= n %>][${n}]");
    page("session.jsp",   "<x:counter data=\"session.cnt\" session=\"true\"/>");
    page("readonly.jsp",  "<x:counter data=\"${param.file}\" readOnly=\"true\"/>");
    page("reset.jsp",     "<x:resetCounter cond=\"${param.reset}\"/><x:counter/>");
    page("resetdata.jsp", "<x:resetCounter data=\"shared.cnt\"/>");
    page("resetsess.jsp", "<x:resetCounter session=\"true\" cond=\"${param.reset}\"/>"
                        + "<x:counter data=\"resetsess.cnt\" session=\"true\"/>");

    tomcat = new Tomcat();
    tomcat.setBaseDir(new File("target/tomcat").getAbsolutePath());
    // Port 0 lets the system pick a free port, and the real port is only known after start.
    tomcat.setPort(0);
    Context context = tomcat.addWebapp("", root.getPath());
    // the descriptor is found in target/classes, as it is in the jar
    ((StandardJarScanner) context.getJarScanner()).setScanAllDirectories(true);
    // Creates the default HTTP connector before start, so the server listens and getLocalPort at
    // 64 returns the bound port.
    tomcat.getConnector();
    tomcat.start();
    port = tomcat.getConnector().getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    tomcat.stop();
    tomcat.destroy();
  }

  @Test
  public void pageCounterCountsEachRequestInThePagesFile() throws Exception
  {
    assertEquals("1", get("page.jsp", null));
    assertEquals("2", get("page.jsp", null));
    assertEquals("3", get("page.jsp", null));
    assertEquals(3, read(new File(root, "page.jsp.cnt")));
  }

  @Test
  public void namedCounterIsSharedAndResolvesRelativeAndAbsoluteNames() throws Exception
  {
    assertEquals("1", get("a.jsp", null));
    assertEquals("2", get("b.jsp", null));
    assertEquals(2, read(new File(root, "shared.cnt")));

    // The file is deleted first so its count starts at 1, and its absolute path goes unencoded in
    // the query.
    File absolute = new File("target/absolute.cnt").getAbsoluteFile();
    absolute.delete();
    assertEquals("1", get("file.jsp?file=" + absolute, null));
    assertEquals(1, read(absolute));
  }

  @Test
  public void idStoresTheCountInAStringVariableInsteadOfPrinting() throws Exception
  {
    assertEquals("[1][1]", get("var.jsp", null));
    assertEquals("[2][2]", get("var.jsp", null));
  }

  @Test
  public void sessionCountsOnlyTheFirstRequestOfEachSession() throws Exception
  {
    // One array shared across calls keeps the session cookie, while the fresh array at 109 starts
    // a new session, so that request writes 2.
    String[] cookie = new String[1];
    assertEquals("1", get("session.jsp", cookie));
    assertEquals("1", get("session.jsp", cookie));
    assertEquals("2", get("session.jsp", new String[1]));
  }

  @Test
  public void readOnlyShowsTheCountWithoutWriting() throws Exception
  {
    File file = new File(root, "readonly.cnt");
    // Seeds 41 in the same 8-byte long layout that read decodes.
    Files.write(file.toPath(), ByteBuffer.allocate(8).putLong(41).array());
    assertEquals("41", get("readonly.jsp?file=readonly.cnt", null));
    assertEquals("41", get("readonly.jsp?file=readonly.cnt", null));
    assertEquals(41, read(file));

    // A missing file shows 0, and readOnly keeps it from being created.
    assertEquals("0", get("readonly.jsp?file=missing.cnt", null));
    assertFalse(new File(root, "missing.cnt").exists());
  }

  @Test
  public void resetDeletesTheFileUnlessCondIsFalse() throws Exception
  {
    assertEquals("1", get("reset.jsp?reset=false", null));
    assertEquals("2", get("reset.jsp?reset=false", null));
    // resetCounter runs before counter in the page, so reset=true deletes the file and the count
    // restarts at 1.
    assertEquals("1", get("reset.jsp?reset=true", null));

    get("a.jsp", null);
    get("resetdata.jsp", null);
    assertFalse(new File(root, "shared.cnt").exists());
  }

  @Test
  public void sessionResetLetsTheSameSessionCountAgain() throws Exception
  {
    String[] cookie = new String[1];
    assertEquals("1", get("resetsess.jsp?reset=false", cookie));
    assertEquals("1", get("resetsess.jsp?reset=false", cookie));
    // After the reset, the same session counts again, taking the file from 1 to 2.
    assertEquals("2", get("resetsess.jsp?reset=true", cookie));
  }

  @Test
  public void unreadableFileFailsThePageAndIsLeftAsItIs() throws Exception
  {
    File file = new File(root, "empty.cnt");
    file.createNewFile();
    // open is used instead of get because get asserts status 200.
    HttpURLConnection connection = open("file.jsp?file=empty.cnt", null);
    assertEquals(500, connection.getResponseCode());
    // A zero-length file holds no 8-byte count, so the page fails and the file stays empty.
    assertEquals(0, file.length());
  }

  private static void page(String name, String body) throws IOException
  {
    Files.write(new File(root, name).toPath(), (TAGLIB + body).getBytes(StandardCharsets.UTF_8));
  }

  private static long read(File file) throws IOException
  {
    // ByteBuffer is big-endian by default, and a file shorter than 8 bytes throws
    // BufferUnderflowException.
    return ByteBuffer.wrap(Files.readAllBytes(file.toPath())).getLong();
  }

  // cookie holds the session cookie between requests of one client; null for none
  private static HttpURLConnection open(String path, String[] cookie) throws IOException
  {
    HttpURLConnection connection =
        (HttpURLConnection) new URL("http://localhost:" + port + "/" + path).openConnection();
    // A null array or an empty slot sends no Cookie header.
    if (cookie != null && cookie[0] != null)
      connection.setRequestProperty("Cookie", cookie[0]);
    return connection;
  }

  private static String get(String path, String[] cookie) throws IOException
  {
    HttpURLConnection connection = open(path, cookie);
    assertEquals(200, connection.getResponseCode());
    String set = connection.getHeaderField("Set-Cookie");
    if (cookie != null && set != null)
      cookie[0] = set.split(";")[0];
    try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8"))
    {
      // The \A delimiter makes the whole body one token, and an empty body returns the empty
      // string.
      return s.useDelimiter("\\A").hasNext() ? s.next().trim() : "";
    }
  }
}
