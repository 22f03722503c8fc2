package ca.torrolin.cisri.spark.experiment

import ca.torrolin.cisri.spark.data.Configuration
import org.apache.spark.{SparkContext, SparkConf}
import org.apache.spark.mllib.linalg.Vectors
import org.apache.spark.mllib.stat.Statistics
import org.apache.spark.sql.hive.HiveContext

object Analyze {

  val sumDemandPerUsagePoint =
    """
    SELECT
      usagePointID
    , SUM(demand)
    FROM measures
    GROUP BY usagePointID
    ORDER BY usagePointID DESC"""

  val averageVoltagePerHour =
    """
    SELECT
      hourInDay
    , AVG(voltage)
    FROM measures
    GROUP BY hourInDay
    ORDER BY hourInDay"""

  /**
   * The window is the current row plus up to 3 earlier rows of the same usage point by timePK. It
   * flags a violation only when all of those voltages exceed 125.
   */
  val qosSlidingWindow =
    """
    SELECT
      usagePointID
    , timePK
    , IF(MIN(voltage) OVER (PARTITION BY usagePointID ORDER BY timePK ROWS BETWEEN 3 PRECEDING AND CURRENT ROW) > 125, true, false) AS violation
    FROM measures"""

  val correlationMatrixDataset =
    """
    SELECT
      usagePointPK
    , timePK
    , voltage
    FROM measures
    WHERE linePK = 1 AND year = 2015"""

  /**
   * Voltage must be a float column and usagePointPK a long, or getFloat and getLong throw.
   */
  def computeCorrelationMatrix(input: org.apache.spark.sql.DataFrame) = {
    val dataset = input.select("usagePointPK", "timePK", "voltage")

    // One vector per time key, holding the voltages ordered by usage point
    val pairRDD = dataset.map { r => r(1) -> (r.getLong(0), r.getFloat(2).toDouble) }
    val vectors = pairRDD.groupByKey().map{ case (time, values) =>
      // Tuples sort by usage point first, so position i means the same usage point at every time
      // only if each timePK has exactly one reading per usage point. The result is then an n×n
      // matrix over usage points.
      Vectors.dense(values.toArray.sorted.map( x => x._2 ))
    }

    // calculate the correlation matrix using Pearson's method. Use "spearman" for Spearman's method
    // If a method is not specified, Pearson's method will be used by default.
    Statistics.corr(vectors)
  }

  def main(args: Array[String]) {

    val sc = new SparkContext(new SparkConf().setAppName("Sandbox"))
    val sqlContext = new HiveContext(sc)
    import sqlContext.implicits._

    // Load the star schema
    val measuresFact = sqlContext.read.parquet(Configuration.EXPERIMENT_PATH + "/Measures.parquet")
    val powerSystemResourceDim = sqlContext.read.parquet(Configuration.EXPERIMENT_PATH + "/PowerSystemResource.parquet")
    val timeDim = sqlContext.read.parquet(Configuration.EXPERIMENT_PATH + "/Time.parquet")
    val measures = measuresFact.join(powerSystemResourceDim, "usagePointPK").join(timeDim, "timePK")
    // Registered under this name so the SQL strings above can query it.
    measures.registerTempTable("measures")

    // Demand per usage point
    sqlContext.sql(sumDemandPerUsagePoint).show()

    // Average voltage per hour
    sqlContext.sql(averageVoltagePerHour).show(30)

    // QoS violations detection
    println(sqlContext.sql(qosSlidingWindow).where('violation === true).count())

    // Correlation matrix
    val dataset = measures.where("linePK = 1 AND year = 2015")
    println(computeCorrelationMatrix(dataset).toString())
  }

}
