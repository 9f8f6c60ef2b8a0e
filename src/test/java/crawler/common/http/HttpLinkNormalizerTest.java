/*
 * Runs the normalizer's command-line entry on a file of links and checks its printed output line
 * by line.
 */
package crawler.common.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HttpLinkNormalizerTest {

  @Test
  void programPrintsEachLineNormalized(@TempDir Path dir) throws Exception {
    Path links = dir.resolve("links.txt");
    Files.write(links, Arrays.asList(
        "http://example.com:80/a b/page?z=1&a=2&a=1#part",
        "https://example.com:8443/x",
        "javascript:void(0)",
        "#top"));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream stdout = System.out;
    // Standard output is redirected to a UTF-8 buffer and restored in the finally block, so later
    // tests print normally.
    System.setOut(new PrintStream(out, true, "UTF-8"));
    try {
      HttpLinkNormalizer.main(new String[] {links.toString()});
    } finally {
      System.setOut(stdout);
    }
    List<String> lines = Arrays.asList(out.toString(StandardCharsets.UTF_8).split("\\R"));
    // The expected lines show the default port dropped, the space escaped, query parameters sorted
    // by name and then value and placed after the fragment, a non-default port kept, and "null"
    // for script and fragment-only links.
    assertEquals(Arrays.asList(
        "http://example.com/a%20b/page#part?a=1&a=2&z=1",
        "https://example.com:8443/x",
        "null",
        "null"), lines);
  }
}
