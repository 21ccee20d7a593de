/*
 * Tests the template job against the stubbed Sys. Each test points the static local station at a
 * temporary folder, runs the job with a null context, and then checks the template name and file
 * ord that the job publishes. In the first test the station home holds two files, and the job is
 * expected to zip them with a properties entry into the home's templates folder. In the second
 * test the home folder does not exist, so the run must throw.
 */
package com.tridium.template.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipFile;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BMakeApplicationTemplateJobTest
{
  @Test
  void runSavesTemplateOfLocalStation(@TempDir Path tmp) throws Exception
  {
    Path home = tmp.resolve("plant");
    Files.createDirectories(home.resolve("shared"));
    Files.writeString(home.resolve("config.bog"), "config");
    Files.writeString(home.resolve("shared/px.txt"), "px");
    Sys.setStation("plant", home.toFile());

    // The false passed here is expected back as useMinorVersionOnDeployment in the properties
    // entry.
    BMakeApplicationTemplateJob job = new BMakeApplicationTemplateJob(false);
    job.run(null);

    assertEquals("plant", job.getTemplateName());
    // The ord's text is "file:" followed by a path, so stripping that prefix gives the file to
    // compare and open.
    File file = new File(job.getTemplateFileOrd().toString().substring("file:".length()));
    assertEquals(home.resolve("templates/plant.zip").toFile().getAbsoluteFile(), file);
    try (ZipFile zip = new ZipFile(file))
    {
      assertEquals("config", new String(zip.getInputStream(zip.getEntry("config.bog")).readAllBytes()));
      assertEquals("px", new String(zip.getInputStream(zip.getEntry("shared/px.txt")).readAllBytes()));
      Properties info = new Properties();
      info.load(zip.getInputStream(zip.getEntry("META-INF/template.properties")));
      assertEquals("false", info.getProperty("useMinorVersionOnDeployment"));
      assertEquals("STATION", info.getProperty("type"));
      // The zip must hold exactly three entries: the two station files and the properties entry.
      // Nothing else under the home is packed, including the templates folder that holds the zip.
      assertEquals(3, zip.size());
    }
  }

  @Test
  void missingStationHomeKeepsDefaultOrd(@TempDir Path tmp)
  {
    // The folder is never created.
    Sys.setStation("gone", tmp.resolve("gone").toFile());

    BMakeApplicationTemplateJob job = new BMakeApplicationTemplateJob();
    assertThrows(Exception.class, () -> job.run(null));

    // The name is expected to be set before the run fails, while the ord keeps its default.
    assertEquals("gone", job.getTemplateName());
    assertEquals(BOrd.DEFAULT, job.getTemplateFileOrd());
  }
}
