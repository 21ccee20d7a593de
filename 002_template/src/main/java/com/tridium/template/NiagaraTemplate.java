package com.tridium.template;

import java.io.File;
import java.io.IOException;

import javax.baja.naming.BOrd;
import javax.baja.sys.Sys;

/**
 * A template made of a station, saved as a file that the station can later be deployed from.
 */
public abstract class NiagaraTemplate
{
  /**
   * Make an application template of the local station.
   */
  public static NiagaraTemplate createApplicationFromLocalStation()
  {
    NiagaraTemplate template = new StationTemplate();
    template.name = Sys.getStationName();
    template.stationHome = Sys.getStationHome();
    return template;
  }

  public String getName() { return name; }

  public void setUseMinorVersionOnDeployment(boolean useMinorVersionOnDeployment)
  {
    this.useMinorVersionOnDeployment = useMinorVersionOnDeployment;
  }

  public abstract TemplateType getTemplateType();

  /**
   * Write the template file and return a file ord that names it.
   */
  public abstract BOrd save() throws IOException;

  protected String name;
  protected File stationHome;
  protected boolean useMinorVersionOnDeployment;
}
