/*
 * Runs Clustering.main on ten usage points and checks that the printed cluster sizes add up to
 * ten.
 */
package ca.torrolin.cisri.spark.experiment

import ca.torrolin.cisri.spark.TestSupport._
import org.junit.Assert._
import org.junit.Test

class ClusteringTest {

  @Test def showsTheSizeOfEachCluster(): Unit = {
    writeStarSchema(10)
    val sizes = printed(Clustering.main(Array())).map(_.replaceAll(" ", "")).collect {
      // Keeps only rows with two numeric cells and takes the second one as a cluster size.
      case line if line.matches("\\|\\d+\\|\\d+\\|") => line.split("\\|")(2).toInt
    }
    assertTrue(sizes.nonEmpty)
    assertEquals(10, sizes.sum)
  }
}
