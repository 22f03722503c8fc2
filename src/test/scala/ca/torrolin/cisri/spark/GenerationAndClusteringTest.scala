/*
 * Checks the dimension builders, Data.generate and its partitioning by line, the profile-driven
 * measures, both clustering paths and both correlation matrices on small generated data. The
 * companion object gives every test one shared SparkContext, a HiveContext over it and a
 * six-usage-point data set. A generated year is 12 months of 28 days, 24 hours and four readings
 * an hour, which makes 32256 times.
 */
package ca.torrolin.cisri.spark

import java.io.File

import ca.torrolin.cisri.spark.data.{Configuration, Data, LinePartitioner}
import ca.torrolin.cisri.spark.experiment.{Analyze, MeasureBuilder, PowerSystemResourceDimBuilder, TimeDimBuilder}
import ca.torrolin.cisri.spark.nosql.{AnalyzeNoSQL, ClusteringNoSQL}
import ca.torrolin.cisri.spark.profile.{DefaultProfile, InterpolatedProfileByUsagePoint, MeasureBuilderByProfile}
import org.apache.commons.io.FileUtils
import org.apache.spark.sql.functions.randn
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.{SparkConf, SparkContext}
import org.junit.Assert._
import org.junit.Test

/** The jobs that take their SparkContext from the caller, on one context. */
object GenerationAndClusteringTest {
  /**
   * Lazy, so the context starts with the first test that uses it and every later test reuses it;
   * no test here stops it.
   */
  lazy val sc = new SparkContext(new SparkConf().setAppName("test"))
  lazy val sqlContext = new HiveContext(sc)
  // usage points 1 to 6 of one transformer: two on each curve of the profile
  lazy val data = Data.generate(sc, sqlContext, new InterpolatedProfileByUsagePoint(), nbYears = 1, nbLine = 1,
    nbPowerTransformerPerLine = 1, nbUsagePointPerPowerTransformer = 6)
}

class GenerationAndClusteringTest {
  import GenerationAndClusteringTest._

  @Test def generateBuildsTheStarSchema(): Unit = {
    val powerSystemResourceDim = new PowerSystemResourceDimBuilder(2, 2, 3).build(sqlContext)
    val timeDim = new TimeDimBuilder().setNbYears(1).build(sqlContext)
    val measuresFact = new MeasureBuilder().build(powerSystemResourceDim, timeDim).select("usagePointPK", "timePK", "demand", "voltage")
    val keys = for (line <- 1 to 2; pt <- 1 to 2; up <- 1 to 3) yield (line * 1000 + pt) * 1000L + up
    assertEquals(keys, powerSystemResourceDim.select("usagePointPK").collect().map(_.getLong(0)).sorted.toSeq)
    assertEquals(12 * 28 * 24 * 4L, timeDim.count())
    // 2015-01-01 00:00 UTC, a Thursday
    assertEquals(Row(1420070400L, 4.toByte), timeDim.where("year = 2015 AND monthInYear = 1 AND dayInMonth = 1 AND hourInDay = 0 AND minuteInHour = 0")
      .select("timePK", "dayInWeek").first())
    // Each of the 12 usage points has one measure at each of the 32256 times.
    assertEquals(12 * 12 * 28 * 24 * 4L, measuresFact.count())
  }

  @Test def dataGenerateKeysMeasuresAndPartitionsThemByLine(): Unit = {
    val data = Data.generate(sc, sqlContext, new DefaultProfile(), nbYears = 1, nbLine = 2, nbPowerTransformerPerLine = 1,
      nbUsagePointPerPowerTransformer = 2)
    assertEquals(Some(new LinePartitioner(2)), data.measures.partitioner)
    val keysByPartition = data.measures.mapPartitionsWithIndex((i, measures) => measures.map(i -> _._1)).distinct().collect().sorted
    assertEquals(Seq(0 -> 1001001, 0 -> 1001002, 1 -> 2001001, 1 -> 2001002), keysByPartition.toSeq)
    // Removed first so that the count below cannot include rows left by an earlier run.
    FileUtils.deleteDirectory(new File(Configuration.EXPERIMENT_PATH + "/Measures.parquet"))
    data.store(sc, sqlContext)
    assertEquals(4 * 12 * 28 * 24 * 4L, sqlContext.read.parquet(Configuration.EXPERIMENT_PATH + "/Measures.parquet").count())
  }

  @Test def measureBuilderByProfileFollowsTheProfile(): Unit = {
    val profile = new InterpolatedProfileByUsagePoint()
    val time = new TimeDimBuilder().setNbYears(1).build(sqlContext).where("monthInYear = 1 AND dayInMonth = 1")
    val powerSystemResource = new PowerSystemResourceDimBuilder(1, 1, 3).build(sqlContext)
    val measures = new MeasureBuilderByProfile(profile).build(powerSystemResource, time)
    val rows = measures.select("usagePointPK", "dayInWeek", "hourInDay", "demand", "voltage").collect()
    // the normal draws of each row, one for the demand and another for the voltage
    val draws = powerSystemResource.join(time).select(randn(0L), randn(1L)).collect()
    // 1 January alone is 96 times, and three usage points give 288 rows.
    assertEquals(3 * 96, rows.length)
    // Rows and draws are paired by position, so this holds only if the measures come in the join's
    // order with noise equal to randn seeded 0 for demand and 1 for voltage.
    rows.zip(draws).foreach { case (Row(pk: Long, day: Byte, hour: Byte, demand: Float, voltage: Float), Row(d: Double, v: Double)) =>
      assertEquals(profile.demandAtDayAndHour(pk, day, hour, d.toFloat), demand, 1e-3f)
      assertEquals(profile.voltageAtDayAndHour(pk, day, hour, v.toFloat), voltage, 1e-3f)
    }
  }

  @Test def interpolatedProfileInterpolatesTheCurveOfEachUsagePoint(): Unit = {
    val profile = new InterpolatedProfileByUsagePoint()
    // index 1, as index 4, follows the curve that goes from 1 at 6h to 5 at 8h
    assertEquals(3f, profile.demandAtDayAndHour(1001001L, 1, 7, 0f), 1e-6f)
    // 4 mod 3 is also 1, so the result is 3 plus the 0.5 noise.
    assertEquals(3.5f, profile.demandAtDayAndHour(2003004L, 1, 7, 0.5f), 1e-6f)
    // 3 − 4 = −1 is clamped to exactly 0.
    assertEquals(0f, profile.demandAtDayAndHour(1001001L, 1, 7, -4f), 0f)
  }

  /**
   * Maps each cluster to the curves of its usage points, with key mod 1000 mod 3 as the curve
   * index, and asserts three clusters with one curve each.
   */
  def assertOneCurveACluster(clusteredData: DataFrame): Unit = {
    val curvesByCluster = clusteredData.select("usagePointPK", "prediction").collect()
      .groupBy(_.getInt(1)).mapValues(_.map(_.getInt(0) % 1000 % 3).toSet)
    assertEquals(3, curvesByCluster.size)
    assertTrue(curvesByCluster.values.forall(_.size == 1))
  }

  @Test def clusteringNoSQLSeparatesTheCurves(): Unit = {
    val (_, clusteredData, groupedData) = ClusteringNoSQL.performClustering(sc, sqlContext, data.measures, k = 3)
    assertOneCurveACluster(clusteredData)
    // The group sizes must add up to the six usage points, each counted once.
    assertEquals(6L, groupedData.count().collect().map(_.getLong(1)).sum)
  }

  @Test def dataFrameClusteringSeparatesTheCurves(): Unit = {
    assertOneCurveACluster(ClusteringNoSQL.performDataFrameClustering(sc, sqlContext, data.usagePoints, k = 3)._2)
  }

  @Test def correlationMatrixIsOverUsagePointsInKeyOrder(): Unit = {
    import sqlContext.implicits._
    // usage point 2 doubles point 1 and point 3 is its opposite; the rows of a time come unordered
    val rows = for (time <- 1L to 4L; pk <- Seq(3L, 1L, 2L)) yield (pk, time, (if (pk == 3) -time else pk * time).toFloat)
    val input = sc.parallelize(rows).toDF("usagePointPK", "timePK", "voltage")
    // Points 1 and 2 rise together and point 3 falls, so in key order 1, 2, 3 an entry is −1
    // exactly when one of the pair is point 3; the matrix is symmetric, so the element order does
    // not matter.
    val expected = Array(1.0, 1.0, -1.0, 1.0, 1.0, -1.0, -1.0, -1.0, 1.0)
    assertArrayEquals(expected, Analyze.computeCorrelationMatrix(input).toArray, 1e-9)
    assertArrayEquals(expected, AnalyzeNoSQL.computeCorrelationMatrix(input).toArray, 1e-9)
  }
}
