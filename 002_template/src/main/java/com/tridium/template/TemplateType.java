package com.tridium.template;

/**
 * The kinds of template.
 */
public enum TemplateType
{
  STATION
}
