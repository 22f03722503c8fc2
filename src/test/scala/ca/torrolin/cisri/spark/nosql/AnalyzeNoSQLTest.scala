/*
 * Runs AnalyzeNoSQL.main on a fresh three-usage-point star schema and expects the same four
 * analyses as Analyze.
 */
package ca.torrolin.cisri.spark.nosql

import ca.torrolin.cisri.spark.TestSupport._
import org.junit.Test

class AnalyzeNoSQLTest {

  @Test def printsTheFourAnalyses(): Unit = {
    writeStarSchema(3)
    assertPrintsTheFourAnalyses(printed(AnalyzeNoSQL.main(Array())))
  }
}
