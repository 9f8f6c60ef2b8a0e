package crawler.fetch.impl.http;

import static crawler.fetch.impl.http.TestSite.crawl;
import static crawler.fetch.impl.http.TestSite.props;
import static crawler.fetch.impl.http.TestSite.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebParsingTest {

  @TempDir
  Path data;

  @Test
  void htmlPagesGetTheParsersFieldsInTheServersCharset() throws Exception {
    Charset cyrillic = Charset.forName("ISO-8859-5");
    try (TestSite site = new TestSite()) {
      site.on("/", ex -> send(ex, 200, "text/html; charset=ISO-8859-5",
          "<html><head><meta charset='windows-1251'><title>Тест</title></head><body><p>Привет мир</p></body></html>".getBytes(cyrillic)));
      TestSite.Result result = crawl(data, props("startLinks", List.of(site.url("/"))));
      assertEquals(List.of("Тест"), result.field(site.url("/"), "title"));
      assertTrue(result.field(site.url("/"), "body").get(0).toString().contains("Привет мир"));
      assertEquals(List.of("_system"), result.field(site.url("/"), "parserId_s"));
    }
  }

  @Test
  void archivesAreSplitIntoTheirEntriesUnlessThereIsNoParser() throws Exception {
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      for (String name : List.of("a.txt", "b.txt")) {
        out.putNextEntry(new ZipEntry(name));
        out.write(("text of " + name).getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
    try (TestSite site = new TestSite()) {
      site.on("/files.zip", ex -> send(ex, 200, "application/zip", zip.toByteArray()));
      String url = site.url("/files.zip");
      TestSite.Result result = crawl(data.resolve("parsed"), props("startLinks", List.of(url)));
      assertEquals(Set.of(url + "#/a.txt", url + "#/b.txt"), Set.copyOf(result.ids()));
      assertEquals(List.of("text of b.txt"), result.field(url + "#/b.txt", "body"));
      assertNotNull(result.field(url + "#/a.txt", WebFetcher.RESP_HEADERS_FIELD));

      result = crawl(data.resolve("raw"), props("startLinks", List.of(url)), "parserId", "");
      assertEquals(List.of(url), result.ids());
      assertEquals(List.of("application/zip"), result.field(url, "mimeType"));
    }
  }
}
