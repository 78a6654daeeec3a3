package com.raldefen.common.sfdc.model;

/**
 * Kind of sobject, as SobjectSummary derives it from the name.
 */
public enum ObjectType {
  tag, history, feed, localization, data_category, stats, knowledge_article, sharing,
  custom_settings, custom_data, custom_metadata, metadata, standard_data
}
