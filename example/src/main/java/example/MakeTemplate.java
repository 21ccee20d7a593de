package example;

import java.io.File;

import javax.baja.sys.Sys;

import com.tridium.template.job.BMakeApplicationTemplateJob;

/**
 * Does the host's part for 002_template: makes the folder given as the argument the local
 * station, runs the job as the host's job service would, and prints what it published.
 */
public class MakeTemplate
{
  public static void main(String[] args) throws Exception
  {
    File home = new File(args[0]).getAbsoluteFile();
    Sys.setStation(home.getName(), home);

    BMakeApplicationTemplateJob job = new BMakeApplicationTemplateJob();
    job.run(null);

    System.out.println("templateName    : " + job.getTemplateName());
    System.out.println("templateFileOrd : " + job.getTemplateFileOrd());
  }
}
