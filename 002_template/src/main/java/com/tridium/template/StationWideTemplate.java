package com.tridium.template;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.baja.naming.BOrd;

/**
 * A template of the whole station home, saved as a zip in a folder of the station.
 */
abstract class StationWideTemplate extends NiagaraTemplate
{
  /**
   * The folder of the station home that templates are saved in.
   */
  protected abstract String getDefaultStationDirectoryName();

  /**
   * Write {@code <station home>/<folder>/<name>.zip}, holding every file of the station home but
   * that folder, and an entry that describes the template.
   */
  @Override
  public BOrd save() throws IOException
  {
    File dir = new File(stationHome, getDefaultStationDirectoryName());
    if (!dir.mkdir() && !dir.isDirectory())
      throw new IOException("Cannot make template folder: " + dir.getAbsolutePath());

    Path home = stationHome.toPath();
    List<Path> files;
    try (Stream<Path> walk = Files.walk(home))
    {
      files = walk.filter(Files::isRegularFile)
                  .filter(p -> !p.startsWith(dir.toPath()))
                  .sorted()
                  .collect(Collectors.toList());
    }

    File file = new File(dir, name + ".zip");
    try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(file.toPath())))
    {
      for (Path p : files)
      {
        zip.putNextEntry(new ZipEntry(home.relativize(p).toString().replace(File.separatorChar, '/')));
        Files.copy(p, zip);
        zip.closeEntry();
      }

      Properties info = new Properties();
      info.setProperty("name", name);
      info.setProperty("type", getTemplateType().name());
      info.setProperty("useMinorVersionOnDeployment", String.valueOf(useMinorVersionOnDeployment));
      zip.putNextEntry(new ZipEntry(INFO_ENTRY));
      info.store(zip, null);
      zip.closeEntry();
    }
    return BOrd.make("file:" + file.getAbsolutePath());
  }

  static final String INFO_ENTRY = "META-INF/template.properties";
}
