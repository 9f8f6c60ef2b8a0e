/*
 * Runs whole crawls against a local TestSite and checks the documents that come out. It covers the
 * title and body of an HTML page and a PDF, the raw content kept for a malformed XML file, and a
 * zip archive split into one document per entry unless parserId is empty. Each site serves fixed
 * bytes per path, and each crawl writes into a folder under the JUnit temporary directory.
 */
package crawler.fetch.impl.http;

import static crawler.fetch.impl.http.TestSite.crawl;
import static crawler.fetch.impl.http.TestSite.props;
import static crawler.fetch.impl.http.TestSite.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebParsingTest {

  /**
   * JUnit gives each test a fresh directory. The zip test resolves two subfolders of it, so its
   * two crawls don't share a folder.
   */
  @TempDir
  Path data;

  @Test
  void documentsGetTheParsersFieldsAndHtmlPagesTheServersCharset() throws Exception {
    Charset cyrillic = Charset.forName("ISO-8859-5");
    try (TestSite site = new TestSite()) {
      // The page is encoded in ISO-8859-5 and the Content-Type header names that charset, while
      // the meta tag claims windows-1251. Only decoding with the header's charset yields the
      // asserted Cyrillic title and body.
      site.on("/", ex -> send(ex, 200, "text/html; charset=ISO-8859-5",
          "<html><head><meta charset='windows-1251'><title>Тест</title></head><body><p>Привет мир</p></body></html>".getBytes(cyrillic)))
          .on("/doc.pdf", ex -> send(ex, 200, "application/pdf", pdf("Report", "Quarterly figures")))
          .on("/broken.xml", ex -> send(ex, 200, "application/xml", "<a><b>unclosed</a>"));
      TestSite.Result result = crawl(data, props("startLinks", List.of(site.url("/"), site.url("/doc.pdf"), site.url("/broken.xml"))));
      assertEquals(List.of("Тест"), result.field(site.url("/"), "title"));
      assertTrue(result.field(site.url("/"), "body").get(0).toString().contains("Привет мир"));
      // Records _system as the id of the parser that produced the page's fields.
      assertEquals(List.of("_system"), result.field(site.url("/"), "parserId_s"));
      assertEquals(List.of("Report"), result.field(site.url("/doc.pdf"), "title"));
      assertTrue(result.field(site.url("/doc.pdf"), "body").get(0).toString().contains("Quarterly figures"));
      // For the malformed XML only the raw content is checked, and it must come back exactly as
      // served.
      assertEquals("<a><b>unclosed</a>", result.doc(site.url("/broken.xml")).get("content"));
    }
  }

  @Test
  void archivesAreSplitIntoTheirEntriesUnlessThereIsNoParser() throws Exception {
    // Builds the archive in memory with three entries, two of them named b.txt in different
    // folders. The entry ids must therefore keep the folder path to stay distinct.
    ByteArrayOutputStream zip = new ByteArrayOutputStream();
    try (ZipOutputStream out = new ZipOutputStream(zip)) {
      for (String name : List.of("a.txt", "one/b.txt", "two/b.txt")) {
        out.putNextEntry(new ZipEntry(name));
        out.write(("text of " + name).getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
    try (TestSite site = new TestSite()) {
      site.on("/files.zip", ex -> send(ex, 200, "application/zip", zip.toByteArray()));
      String url = site.url("/files.zip");
      TestSite.Result result = crawl(data.resolve("parsed"), props("startLinks", List.of(url)));
      // Each entry becomes its own document, with the archive URL, then #, then the entry path
      // from the root as its id, for example url + "#/one/b.txt". The archive itself is not among
      // the ids.
      assertEquals(Set.of(url + "#/a.txt", url + "#/one/b.txt", url + "#/two/b.txt"), Set.copyOf(result.ids()));
      assertEquals(List.of("text of two/b.txt"), result.field(url + "#/two/b.txt", "body"));
      // Entries still carry the response headers field, although they come from inside one fetched
      // archive.
      assertNotNull(result.field(url + "#/a.txt", WebFetcher.RESP_HEADERS_FIELD));

      // The extra pair sets parserId to the empty string, which turns off the splitting. The
      // archive comes back as one document with its own URL and its mime type.
      result = crawl(data.resolve("raw"), props("startLinks", List.of(url)), "parserId", "");
      assertEquals(List.of(url), result.ids());
      assertEquals(List.of("application/zip"), result.field(url, "mimeType"));
    }
  }

  /**
   * Makes a one-page PDF with the given title in its document information and the given text at
   * 72, 700 in 12-point Helvetica, and returns the saved bytes.
   */
  private static byte[] pdf(String title, String text) throws IOException {
    try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      PDPage page = new PDPage();
      doc.addPage(page);
      doc.getDocumentInformation().setTitle(title);
      try (PDPageContentStream stream = new PDPageContentStream(doc, page)) {
        stream.beginText();
        stream.setFont(PDType1Font.HELVETICA, 12);
        stream.newLineAtOffset(72, 700);
        stream.showText(text);
        stream.endText();
      }
      doc.save(out);
      return out.toByteArray();
    }
  }
}
