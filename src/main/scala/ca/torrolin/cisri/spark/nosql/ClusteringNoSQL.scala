/*
 * Turns raw demand measures into one row per usage point, then clusters those rows with an
 * estimator configured for k clusters. Each of the 13 feature columns is the share of a point's
 * total demand that falls on weekday 1 to 7 (d1 to d7) or in one of six hour bands (h1 to h6).
 * There are two entry paths, one taking an RDD of measure tuples and one taking a DataFrame with
 * usagePointPK, demand, dayInWeek and hourInDay columns. Both build a cached feature DataFrame and
 * pass it to performClustering, which fits, predicts and groups by cluster. main runs the RDD path
 * on generated data and times it.
 */
package ca.torrolin.cisri.spark.nosql

import java.util.Calendar

import ca.torrolin.cisri.spark.data.Data
import ca.torrolin.cisri.spark.experiment.UsagePointClusteringEstimator
import ca.torrolin.cisri.spark.profile.InterpolatedProfileByUsagePoint
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.functions._
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.{DataFrame, GroupedData, SQLContext}
import org.apache.spark.{SparkConf, SparkContext}

object ClusteringNoSQL {

  /**
   * The model is fitted and then applied to the same rows, so every usage point gets a prediction.
   * The input is returned too so the caller can unpersist the cached dataset. The grouping assumes
   * the model's transform adds a "prediction" column.
   */
  def performClustering(datasetNoSQL: DataFrame, k: Int): (DataFrame, DataFrame, GroupedData) = {
    val modelNoSQL = new UsagePointClusteringEstimator()
      .setK(k)
      .fit(datasetNoSQL)

    val clusteredData = modelNoSQL
      .transform(datasetNoSQL)

    val groupedData = clusteredData
      .groupBy("prediction")

    (datasetNoSQL, clusteredData, groupedData)
  }

  def performClustering(sc: SparkContext, sqlContext: SQLContext, measures: RDD[(Int, Any)], k: Int = 10): (DataFrame, DataFrame, GroupedData) = {
    performClustering(
      generateDataset(sc, sqlContext, measures)
      , k)
  }

  /**
   * Routes one measure's demand into its total slot, its weekday slot and its hour-band slot. For
   * example, demand 2.5 on day 3 at hour 14 gives (2.5, 0, 0, 2.5, 0, 0, 0, 0, 0, 0, 0, 2.5, 0,
   * 0). The hour bands are [0,5), [5,9), [9,13), [13,16), [16,20) and [20,24). A day outside 1..7
   * or an hour outside 0..23 counts only toward the total.
   */
  def demandByDaysInWeekAndByHourInDay(demand: Double, dayInWeek: Byte, hourInDay: Byte): (Double, Double, Double, Double, Double, Double, Double, Double, Double, Double, Double, Double, Double, Double) = {
    // total demand
    return (
      demand,
      // d1, d2, d3, d4, d5, d6, d7
      if (dayInWeek == 1) demand else 0.0, if (dayInWeek == 2) demand else 0.0, if (dayInWeek == 3) demand else 0.0, if (dayInWeek == 4) demand else 0.0,
      if (dayInWeek == 5) demand else 0.0, if (dayInWeek == 6) demand else 0.0, if (dayInWeek == 7) demand else 0.0,
      // h1, h2, h3, h4, h5, h6
      if (hourInDay >= 0 && hourInDay < 5) demand else 0.0, if (hourInDay >= 5 && hourInDay < 9) demand else 0.0, if (hourInDay >= 9 && hourInDay < 13) demand else 0.0,
      if (hourInDay >= 13 && hourInDay < 16) demand else 0.0, if (hourInDay >= 16 && hourInDay < 20) demand else 0.0, if (hourInDay >= 20 && hourInDay < 24) demand else 0.0
    )
  }

  def generateDataset(sc: SparkContext, sqlContext: SQLContext, measures: RDD[(Int, Any)]): DataFrame = {
    // The pattern needs a 15-field tuple with a Byte hourInDay at position 10, a Byte dayInWeek at
    // 13 and a Float demand at 14. Any other shape fails with a MatchError when the task runs.
    val datasetDemand = measures
      // Organize data for future (ponderate) average computation
      // usagePointPK -> (..., hourInDay, ..., dayInWeek, demand, ...)
      .mapValues { case (_, _, _, _, _, _, _, _, _, hourInDay: Byte, _, _, dayInWeek: Byte, demand: Float, _) =>
      demandByDaysInWeekAndByHourInDay(demand, dayInWeek, hourInDay)
    }

    // Adds the 14-slot tuples field by field for each usage point, so _1 ends up as total demand
    // and the other fields as per-bucket totals.
    val datasetSum = datasetDemand
      // Reduce by addition
      .reduceByKey { case (x, y) =>
      (x._1 + y._1, x._2 + y._2, x._3 + y._3, x._4 + y._4, x._5 + y._5, x._6 + y._6, x._7 + y._7, x._8 + y._8, x._9 + y._9, x._10 + y._10, x._11 + y._11, x._12 + y._12, x._13 + y._13, x._14 + y._14)
    }

    // Divides each bucket by the total to get shares. For example, a total of 10 with 4 on day 2
    // gives d2 = 0.4. A total of zero gives NaN under Double division.
    val datasetRDD = datasetSum
      // Organize data for clustering
      .map { x => (x._1, x._2._2 / x._2._1, x._2._3 / x._2._1, x._2._4 / x._2._1, x._2._5 / x._2._1, x._2._6 / x._2._1, x._2._7 / x._2._1, x._2._8 / x._2._1, x._2._9 / x._2._1, x._2._10 / x._2._1, x._2._11 / x._2._1, x._2._12 / x._2._1, x._2._13 / x._2._1, x._2._14 / x._2._1)
    }

    // Generate dataset
    val datasetNoSQL = sqlContext.createDataFrame(datasetRDD).toDF("usagePointPK", "d1", "d2", "d3", "d4", "d5", "d6", "d7", "h1", "h2", "h3", "h4", "h5", "h6")
    // Cached because the estimator's fit and the later transform both read this DataFrame.
    datasetNoSQL.cache()

    datasetNoSQL
  }

  def performDataFrameClustering(sc: SparkContext, sqlContext: SQLContext, usagePoints: DataFrame, k: Int = 10): (DataFrame, DataFrame, GroupedData) = {
    performClustering(
      generateDataset(sc, sqlContext, usagePoints)
      , k)
  }

  /**
   * Uses SQL CASE expressions to fill the same buckets as demandByDaysInWeekAndByHourInDay, then
   * builds each share as a sum of a bucket over the sum of demand within the same group.
   */
  def generateDataset(sc: SparkContext, sqlContext: SQLContext, usagePoints: DataFrame): DataFrame = {
    // Organize data for future (ponderate) average computation
    val datasetValues = usagePoints selectExpr(
      // usage point
      "usagePointPK",
      // demand
      "demand",
      // d1, d2, d3, d4, d5, d6, d7
      "CASE WHEN dayInWeek=1 THEN demand ELSE 0 END AS d1", "CASE WHEN dayInWeek=2 THEN demand ELSE 0 END AS d2", "CASE WHEN dayInWeek=3 THEN demand ELSE 0 END AS d3",
      "CASE WHEN dayInWeek=4 THEN demand ELSE 0 END AS d4", "CASE WHEN dayInWeek=5 THEN demand ELSE 0 END AS d5", "CASE WHEN dayInWeek=6 THEN demand ELSE 0 END AS d6",
      "CASE WHEN dayInWeek=7 THEN demand ELSE 0 END AS d7",
      // h1, h2, h3, h4, h5, h6
      "CASE WHEN hourInDay>=0 AND hourInDay<5 THEN demand ELSE 0 END AS h1", "CASE WHEN hourInDay>=5 AND hourInDay<9 THEN demand ELSE 0 END AS h2",
      "CASE WHEN hourInDay>=9 AND hourInDay<13 THEN demand ELSE 0 END AS h3", "CASE WHEN hourInDay>=13 AND hourInDay<16 THEN demand ELSE 0 END AS h4",
      "CASE WHEN hourInDay>=16 AND hourInDay<20 THEN demand ELSE 0 END AS h5", "CASE WHEN hourInDay>=20 AND hourInDay<24 THEN demand ELSE 0 END AS h6"
      )

    // Reduce by addition
    datasetValues.groupBy("usagePointPK")
      .sum("demand", "d1", "d2", "d3", "d4", "d5", "d6", "d7", "h1", "h2", "h3", "h4", "h5", "h6")

    // Organize data for clustering
    val datasetNoSQL = datasetValues groupBy("usagePointPK") agg(
      sum("d1")/sum("demand") as "d1", sum("d2")/sum("demand") as "d2", sum("d3")/sum("demand") as "d3", sum("d4")/sum("demand") as "d4",
      sum("d5")/sum("demand") as "d5", sum("d6")/sum("demand") as "d6", sum("d7")/sum("demand") as "d7",
      sum("h1")/sum("demand") as "h1", sum("h2")/sum("demand") as "h2", sum("h3")/sum("demand") as "h3", sum("h4")/sum("demand") as "h4",
      sum("h5")/sum("demand") as "h5", sum("h6")/sum("demand") as "h6"
    )
    datasetNoSQL.cache()

    datasetNoSQL
  }

  def main(args: Array[String]) {
    val sc = new SparkContext(new SparkConf().setAppName("Sandbox"))
    val sqlContext = new HiveContext(sc)

    // 200 lines × 10 transformers × 10 usage points gives the 20000 printed as SIZE.
    val nbLine = 200
    val nbPowerTransformerPerLine = 10
    val nbUsagePointPerPowerTransformer = 10
    println("SIZE: " + (nbLine*nbPowerTransformerPerLine*nbUsagePointPerPowerTransformer))
    // Prints a separator and a label with the current time, then returns that time so elapsed
    // durations can be computed.
    def time(str: String) = {val now = Calendar.getInstance().getTime; println("======================================"); println(str + " /// " + now); now}

    val start = time("start")
    val data = Data.generate(sc, sqlContext, new InterpolatedProfileByUsagePoint(), nbLine = nbLine, nbPowerTransformerPerLine = nbPowerTransformerPerLine, nbUsagePointPerPowerTransformer = nbUsagePointPerPowerTransformer)
    time("data")

    val (datasetNoSQL, clusteredData, groupedData) = performClustering(sc, sqlContext, data.measures, k = 3)
    // Shows how many usage points fell into each cluster.
    groupedData.count.show
    time("clusteredData")

    println("======================================")
    println("start /// " + start)
    val end = time("end")
    // Milliseconds are integer-divided by 1000, so the seconds are truncated.
    println("PROCESSING TIME (in seconds) : " + (end.getTime - start.getTime)/1000)

    datasetNoSQL.unpersist()
  }
}
