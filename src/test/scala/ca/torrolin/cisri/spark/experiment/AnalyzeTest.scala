/*
 * Runs Analyze.main on a fresh three-usage-point star schema and checks its four printed analyses.
 */
package ca.torrolin.cisri.spark.experiment

import ca.torrolin.cisri.spark.TestSupport._
import org.junit.Test

class AnalyzeTest {

  @Test def printsTheFourAnalyses(): Unit = {
    writeStarSchema(3)
    assertPrintsTheFourAnalyses(printed(Analyze.main(Array())))
  }
}
