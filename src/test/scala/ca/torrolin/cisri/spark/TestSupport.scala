package ca.torrolin.cisri.spark

import java.io.{ByteArrayOutputStream, File}
import java.nio.file.Files

import scala.util.Try

import ca.torrolin.cisri.spark.data.Configuration
import ca.torrolin.cisri.spark.experiment.{MeasureBuilder, PowerSystemResourceDimBuilder, TimeDimBuilder}
import org.apache.spark.sql.functions.when
import org.apache.spark.sql.{SQLContext, SaveMode}
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert._

object TestSupport {

  /** The lines that body printed. */
  def printed(body: => Unit): Seq[String] = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(body)
    out.toString.split("\n").toSeq
  }

  /** Whether a table that show() printed holds this row. */
  def shows(out: Seq[String], cells: Any*): Boolean =
    out.exists(_.replaceAll(" ", "") == cells.mkString("|", "|", "|"))

  /** The rows of printed matrices with n columns. */
  def matrixRows(out: Seq[String], n: Int): Seq[Array[Double]] =
    out.flatMap(line => Try(line.trim.split("\\s+").map(_.toDouble)).toOption).filter(_.length == n)

  def writeFile(path: String, text: String): Unit = {
    Files.createDirectories(new File(path).getParentFile.toPath)
    Files.write(new File(path).toPath, text.getBytes)
  }

  /**
   * Writes the star schema of Generate for line 1, one transformer and nbUsagePoint usage points
   * over January 2015, with 130 V in the four readings of hour 23 and 120 V otherwise: one QoS
   * violation a usage point and day. Its SparkContext is stopped, so the main under test can start
   * its own.
   */
  def writeStarSchema(nbUsagePoint: Int): Unit = {
    val sc = new SparkContext(new SparkConf().setAppName("test"))
    val sqlContext = new SQLContext(sc)
    import sqlContext.implicits._
    val powerSystemResource = new PowerSystemResourceDimBuilder(1, 1, nbUsagePoint).build(sqlContext)
    val time = new TimeDimBuilder().setNbYears(1).build(sqlContext).where('monthInYear === 1)
    val measures = new MeasureBuilder().build(powerSystemResource, time)
      .withColumn("voltage", when('hourInDay === 23, 130f).otherwise(120f))
    powerSystemResource.write.mode(SaveMode.Overwrite).parquet(Configuration.EXPERIMENT_PATH + "/PowerSystemResource.parquet")
    time.write.mode(SaveMode.Overwrite).parquet(Configuration.EXPERIMENT_PATH + "/Time.parquet")
    measures.select("usagePointPK", "timePK", "demand", "voltage")
      .write.mode(SaveMode.Overwrite).parquet(Configuration.EXPERIMENT_PATH + "/Measures.parquet")
    sc.stop()
  }

  /** Checks what Analyze and AnalyzeNoSQL print from writeStarSchema(3). */
  def assertPrintsTheFourAnalyses(out: Seq[String]): Unit = {
    assertTrue(Seq(1, 2, 3).forall(i => out.exists(_.replaceAll(" ", "").startsWith("|UP100100" + i + "|"))))
    assertTrue(shows(out, 23, 130.0) && shows(out, 0, 120.0))
    // 28 days x 3 usage points
    assertTrue(out.contains("84"))
    // the three usage points of line 1 share one voltage curve
    val matrix = matrixRows(out, 3)
    assertEquals(3, matrix.size)
    assertTrue(matrix.flatten.forall(c => math.abs(c - 1) < 1e-9))
  }
}
