/*
 * Builds a synthetic star schema: a power-system-resource dimension (lines, transformers, usage
 * points), a quarter-hour time dimension, and a measures fact table with random demand and
 * voltage. main builds both dimensions, writes each as Parquet under the experiment path, then
 * passes the same DataFrames to MeasureBuilder and writes the chosen fact columns. Builder
 * settings go through chainable setters before build.
 */
package ca.torrolin.cisri.spark.experiment

import ca.torrolin.cisri.spark.data.{Configuration, Factors}

import org.apache.spark.SparkConf
import org.apache.spark.SparkContext
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.SaveMode
import org.apache.spark.sql.SQLContext
import org.apache.spark.sql.functions._
import org.apache.spark.sql.hive.HiveContext
import org.apache.spark.sql.types.ByteType
import org.apache.spark.sql.types.FloatType

/**
 * With the defaults, 10 lines, 10 transformers each and 10 usage points each give 1000 rows, and
 * each row keeps its ancestors' keys and IDs.
 */
class PowerSystemResourceDimBuilder(nbLine: Int = 10, nbPowerTransformerPerLine: Int = 10, nbUsagePointPerPowerTransformer: Int = 10) extends Serializable {
  // Child keys are the parent key times 1000 plus the child's index
  def build(sqlContext: SQLContext) = {
    import sqlContext.implicits._
    val linesRDD = sqlContext.sparkContext.parallelize(1 to nbLine)
    val linesPK = linesRDD.toDF("linePK")
    val linesID = linesPK.withColumn("lineID", concat(lit("L"), 'linePK))
    // explode keeps every input column and adds one row per returned key, so line columns repeat
    // on each transformer row.
    val powerTransformersPK = linesID.explode("linePK", "powerTransformerPK")({ linePK: Int ⇒ 1 to nbPowerTransformerPerLine map { linePK * Factors.LineFactor + _ } })
    val powerTransformersID = powerTransformersPK.withColumn("powerTransformerID", concat(lit("T"), 'powerTransformerPK))
    // Widening to Long keeps keys from overflowing Int at three levels; transformer 3005, index
    // 7 gives 3005007.
    val usagePointsPK = powerTransformersID.explode("powerTransformerPK", "usagePointPK")({ powerTransformerPK: Int ⇒ 1 to nbUsagePointPerPowerTransformer map { powerTransformerPK.toLong * Factors.PowerTransformerFactor + _ } })
    val usagePointID = usagePointsPK.withColumn("usagePointID", concat(lit("UP"), 'usagePointPK))
    usagePointID
  }
}

class TimeDimBuilder extends Serializable {
  /**
   * Counts years ending at 2015, so the default 2 gives 2014 and 2015.
   */
  var nbYears = 2
  def setNbYears(nbYears: Int): this.type = {
    this.nbYears = nbYears;
    this
  }
  def build(sqlContext: SQLContext) = {
    import sqlContext.implicits._

    val yearsRDD = sqlContext.sparkContext.parallelize((2015 - nbYears + 1) to 2015)
    val years = yearsRDD.toDF("year").coalesce(1)
    // Each explode ignores its year argument and multiplies the rows: 12 months, 28 days, 24 hours
    // and 4 quarter-hours give 32256 rows per year. Capping days at 28 keeps every date valid.
    val monthsInYear = years.explode("year", "monthInYear")({ year: Int ⇒ (1 to 12).view map { _.toByte } })
    val daysInMonth = monthsInYear.explode("year", "dayInMonth")({ year: Int ⇒ (1 to 28).view map { _.toByte } })
    val hoursInDay = daysInMonth.explode("year", "hourInDay")({ year: Int ⇒ (0 to 23).view map { _.toByte } })
    val minutesInHour = hoursInDay.explode("year", "minuteInHour")({ year: Int ⇒ (0 to 45 by 15).view map { _.toByte } })
    // Seconds since the epoch, parsed from an explicit UTC string such as "2015-01-01 00:15:00
    // UTC".
    val timePK = minutesInHour.withColumn("timePK", unix_timestamp(format_string("%04d-%02d-%02d %02d:%02d:00 UTC", 'year, 'monthInYear, 'dayInMonth, 'hourInDay, 'minuteInHour), "yyyy-MM-dd HH:mm:ss zz"))
    // The weekday of the UTC date, whatever the JVM's time zone
    val dayInWeek = timePK.withColumn("dayInWeek", date_format(format_string("%04d-%02d-%02d", 'year, 'monthInYear, 'dayInMonth), "u").cast(ByteType))
    dayInWeek
  }
}

class MeasureBuilder extends Serializable {
  var randomSeed = 0L
  def setRandomSeed(randomSeed: Long): this.type = { this.randomSeed = randomSeed; this }
  def build(powerSystemResource: DataFrame, time: DataFrame) = {
    import powerSystemResource.sqlContext.implicits._
    // No join condition, so this is a cross join: 1000 usage points times 64512 times give
    // 64512000 rows by default.
    val measures = powerSystemResource.join(time)
    // Normal noise scaled by usagePointPK modulo the factor, which is the child index when it
    // stays below the factor; abs keeps demand non-negative.
    val demand = measures.withColumn("demand", abs(randn(randomSeed) * ('usagePointPK % Factors.PowerTransformerFactor)).cast(FloatType))
    // Noise with spread 2 around 113 plus hourInDay/2.4, so the centre climbs from 113 at hour 0
    // to about 122.6 at hour 23. The seed offset keeps it apart from demand's noise.
    val voltage = demand.withColumn("voltage", (randn(randomSeed + 1) * 2 + ('hourInDay / 2.4) + 113).cast(FloatType))
    voltage
  }
}

object Generate {
  def main(args: Array[String]) {
    val sc = new SparkContext(new SparkConf().setAppName("Sandbox"))
    val sqlContext = new HiveContext(sc)
    val powerSystemResourceDim = new PowerSystemResourceDimBuilder().build(sqlContext)
    powerSystemResourceDim.write.mode(SaveMode.Overwrite).parquet(Configuration.EXPERIMENT_PATH + "/PowerSystemResource.parquet")
    val timeDim = new TimeDimBuilder().build(sqlContext)
    timeDim.write.mode(SaveMode.Overwrite).parquet(Configuration.EXPERIMENT_PATH + "/Time.parquet")
    val measures = new MeasureBuilder().build(powerSystemResourceDim, timeDim)
    // The fact keeps only keys and measures; descriptive columns stay in the dimension files.
    val measuresFact = measures.select("usagePointPK", "timePK", "demand", "voltage")
    measuresFact.write.mode(SaveMode.Overwrite).parquet(Configuration.EXPERIMENT_PATH + "/Measures.parquet")
  }
}
