package net.lorletix.login.lib.mariadb.util.constants;

/** Catalog term option value */
public enum CatalogTerm {
  /** Use catalog, as database, when having to access catalog. */
  UseCatalog,
  /** Use catalog, as schema, when having to access catalog. */
  UseSchema
}
