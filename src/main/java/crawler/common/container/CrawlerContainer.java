package crawler.common.container;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The datasource's own folder: its credentials file, crawl DB and checkpoint.
 */
public class CrawlerContainer {

  private final File dir;

  public CrawlerContainer(File dir) {
    this.dir = dir;
  }

  public File getDir() {
    return dir;
  }

  public boolean resourceExists(String name) {
    // True only for a regular file; a directory of that name counts as absent.
    return new File(dir, name).isFile();
  }

  public byte[] readResource(String name) throws IOException {
    // Reads the whole file into memory. A missing file throws NoSuchFileException, which is an
    // IOException.
    return Files.readAllBytes(new File(dir, name).toPath());
  }
}
