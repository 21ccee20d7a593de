/*
 * Identifies a station-wide template as the STATION type and names its default station directory
 * "templates".
 */
package com.tridium.template;

class StationTemplate extends StationWideTemplate
{
  @Override
  public TemplateType getTemplateType() { return TemplateType.STATION; }

  @Override
  protected String getDefaultStationDirectoryName() { return "templates"; }
}
