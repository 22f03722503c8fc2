/*
 * Groups usage points into clusters by when their electricity demand falls. extractFeatures turns
 * joined measure rows into one row per usage point. Each row holds the share of that point's total
 * demand falling on each of seven weekdays (d1–d7) and six hour-of-day buckets (h1–h6).
 * UsagePointClusteringEstimator assembles those thirteen columns into a vector and fits KMeans in
 * a two-stage pipeline. main loads measures with the time dimension, builds the features, fits the
 * model and prints how many usage points land in each cluster.
 */
package ca.torrolin.cisri.spark.experiment

import ca.torrolin.cisri.spark.data.Configuration
import org.apache.spark.ml.clustering.KMeans
import org.apache.spark.ml.feature.VectorAssembler
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.{PipelineModel, Pipeline}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.{SparkContext, SparkConf}

class UsagePointClusteringEstimator {

  /**
   * Mutable defaults are read only when fit runs, so setters must be called before fit to take
   * effect.
   */
  var k = 10
  var maxIter = 20

  /**
   * Returns this so settings can be chained before fit.
   */
  def setK(k: Int): this.type = {
    this.k = k
    this
  }

  def setMaxIter(maxIter: Int): this.type = {
    this.maxIter = maxIter
    this
  }

  /**
   * Expects the columns produced by extractFeatures, d1–d7 and h1–h6; VectorAssembler packs them
   * into "features", which KMeans reads.
   */
  def fit(features: DataFrame): PipelineModel = {

    // Prepare the feature vectors
    val assembler = new VectorAssembler()
      .setInputCols(Array("d1", "d2", "d3", "d4", "d5", "d6", "d7", "h1", "h2", "h3", "h4", "h5", "h6"))
      .setOutputCol("features")

    // Setup the Estimator
    val estimator = new KMeans()
    // Passed to pipeline.fit, so these values override the KMeans defaults for this fit.
    val paramMap = ParamMap(estimator.k -> k, estimator.maxIter -> maxIter)

    // Assemble pipeline
    val pipeline = new Pipeline().setStages(Array(assembler, estimator))

    // Fit the model
    pipeline.fit(features, paramMap)
  }

}

object Clustering {

  def extractFeatures(dataset: DataFrame): DataFrame = {
    // Any temp table already named "measures" in this context is replaced; both queries below read
    // it.
    dataset.registerTempTable("measures")
    val sqlContext = dataset.sqlContext

    // Demand share per weekday, e.g. demand 30 on day 1 and 70 on day 3 gives d1=0.3, d3=0.7,
    // other days 0.
    val demandDayInWeek = sqlContext.sql(
      """
      SELECT
        usagePointPK
      , SUM(d1) / SUM(demand) AS d1
      , SUM(d2) / SUM(demand) AS d2
      , SUM(d3) / SUM(demand) AS d3
      , SUM(d4) / SUM(demand) AS d4
      , SUM(d5) / SUM(demand) AS d5
      , SUM(d6) / SUM(demand) AS d6
      , SUM(d7) / SUM(demand) AS d7
      FROM (
        SELECT
          usagePointPK
        , demand
        , CASE WHEN dayInWeek=1 THEN demand ELSE 0 END AS d1
        , CASE WHEN dayInWeek=2 THEN demand ELSE 0 END AS d2
        , CASE WHEN dayInWeek=3 THEN demand ELSE 0 END AS d3
        , CASE WHEN dayInWeek=4 THEN demand ELSE 0 END AS d4
        , CASE WHEN dayInWeek=5 THEN demand ELSE 0 END AS d5
        , CASE WHEN dayInWeek=6 THEN demand ELSE 0 END AS d6
        , CASE WHEN dayInWeek=7 THEN demand ELSE 0 END AS d7
        FROM measures
      ) AS x
      GROUP BY usagePointPK
    """)

    // Buckets are uneven: hours 0–4, 5–8, 9–12, 13–15, 16–19, 20–23. Demand at an hour outside
    // 0–23 counts only in the denominator, so the shares then sum below 1.
    val demandHourInDay = sqlContext.sql(
      """
      SELECT
        usagePointPK
      , SUM(h1) / SUM(demand) AS h1
      , SUM(h2) / SUM(demand) AS h2
      , SUM(h3) / SUM(demand) AS h3
      , SUM(h4) / SUM(demand) AS h4
      , SUM(h5) / SUM(demand) AS h5
      , SUM(h6) / SUM(demand) AS h6
      FROM (
        SELECT
          usagePointPK
        , demand
        , CASE WHEN hourInDay>=0 AND hourInDay<5 THEN demand ELSE 0 END AS h1
        , CASE WHEN hourInDay>=5 AND hourInDay<9 THEN demand ELSE 0 END AS h2
        , CASE WHEN hourInDay>=9 AND hourInDay<13 THEN demand ELSE 0 END AS h3
        , CASE WHEN hourInDay>=13 AND hourInDay<16 THEN demand ELSE 0 END AS h4
        , CASE WHEN hourInDay>=16 AND hourInDay<20 THEN demand ELSE 0 END AS h5
        , CASE WHEN hourInDay>=20 AND hourInDay<24 THEN demand ELSE 0 END AS h6
        FROM measures
      ) AS x
      GROUP BY usagePointPK
    """)

    // Inner join keeps only usage points present in both results; caching helps because main uses
    // the result for both fitting and transforming.
    demandDayInWeek.join(demandHourInDay, "usagePointPK").cache()
  }

  def main(args: Array[String]) {

    val sc = new SparkContext(new SparkConf().setAppName("Sandbox"))
    val sqlContext = new HiveContext(sc)

    // Load the star schema
    val measuresFact = sqlContext.read.parquet(Configuration.EXPERIMENT_PATH + "/Measures.parquet")
    val timeDim = sqlContext.read.parquet(Configuration.EXPERIMENT_PATH + "/Time.parquet")
    // Only the time dimension is joined, since the features need just dayInWeek and hourInDay.
    val measures = measuresFact.join(timeDim, "timePK")
    val dataset = extractFeatures(measures)

    val model = new UsagePointClusteringEstimator().fit(dataset)
    // Counts usage points per predicted cluster index.
    model.transform(dataset).select("usagePointPK", "prediction").groupBy("prediction").count().show()
  }

}
