/*
 * Runs as a job that builds an application template from the local station, saves it and publishes
 * the result through two read-only properties. The constructor fixes whether minor versions are
 * used on deployment, and run applies that flag to the new template before saving it. Run then
 * records the template's name and the ord returned by save, so callers can read both from the job.
 */
package com.tridium.template.job;

import com.tridium.template.NiagaraTemplate;

import javax.baja.job.BSimpleJob;
import javax.baja.naming.BOrd;
import javax.baja.nre.annotations.NiagaraProperties;
import javax.baja.nre.annotations.NiagaraProperty;
import javax.baja.nre.annotations.NiagaraType;
import javax.baja.sys.Context;
import javax.baja.sys.Flags;
import javax.baja.sys.Property;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/**
 * BMakeApplicationTemplateJob is used to make an application template for the local station.
 */
@NiagaraType
@NiagaraProperties({
  @NiagaraProperty(
    name = "templateFileOrd",
    type = "baja:Ord",
    defaultValue = "BOrd.DEFAULT",
    flags = Flags.READONLY
  ),
  @NiagaraProperty(
    name = "templateName",
    type = "String",
    defaultValue = "",
    flags = Flags.READONLY
  )
})
public class BMakeApplicationTemplateJob
  extends BSimpleJob
{
  /*
  * /@class
  * properties
  * /@property baja:Ord templateFileOrd
  */
  public static final Property templateFileOrd = newProperty(Flags.READONLY, BOrd.DEFAULT, null);

  public BOrd getTemplateFileOrd() { return (BOrd)get(templateFileOrd); }
  public void setTemplateFileOrd(BOrd v) { set(templateFileOrd, v, null); }

  /*
  * /@class
  * properties
  * /@property String templateName
  */
  public static final Property templateName = newProperty(Flags.READONLY, "", null);

  public String getTemplateName() { return getString(templateName); }
  public void setTemplateName(String v) { setString(templateName, v, null); }

    @Override
  public Type getType()
  {
    return TYPE;
  }
  public static final Type TYPE = Sys.loadType(BMakeApplicationTemplateJob.class);

  // Fixed at construction and copied into each template that run creates; the no-argument
  // constructor sets it to true.
  private final boolean useMinorVersionOnDeployment;

  public BMakeApplicationTemplateJob()
  {
    this(true);
  }

  public BMakeApplicationTemplateJob(boolean useMinorVersionOnDeployment)
  {
    this.useMinorVersionOnDeployment = useMinorVersionOnDeployment;
  }

  public void run(Context cx)
    throws Exception
  {
    NiagaraTemplate template = NiagaraTemplate.createApplicationFromLocalStation();
    // Applied before save is called, so the flag is already set on the template when it is saved.
    template.setUseMinorVersionOnDeployment(useMinorVersionOnDeployment);
    setTemplateName(template.getName());
    // The ord returned by save becomes the job's templateFileOrd; until this line runs, the
    // property holds BOrd.DEFAULT.
    setTemplateFileOrd(template.save());
  }
}
