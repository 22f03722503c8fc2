/*
 * Holds the base directory for the experiment's Parquet input files.
 */
package ca.torrolin.cisri.spark.data

object Configuration {
  val EXPERIMENT_PATH = "./experiment"
}
