/*
 * Builds synthetic metering data for a grid of lines, power transformers and usage points, and
 * stores it as parquet. Data.generate numbers every usage point from 1, derives its line,
 * transformer and usage point, and packs them into one Int key. It partitions the keyed rows by
 * line with LinePartitioner. Each usage point then expands into quarter-hour readings whose demand
 * and voltage come from the given Profile. The readings are returned both as a keyed RDD and as a
 * DataFrame of UsagePoint rows, and only the DataFrame is written by store.
 */
package ca.torrolin.cisri.spark.data

import ca.torrolin.cisri.spark.profile._
import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.joda.time.{DateTimeZone, DateTime}
import org.apache.spark.SparkContext._
import org.apache.spark._

import scala.collection.mutable
import scala.util.Random

/**
 * Multipliers that pack line and transformer numbers into one Int; the getPartition decoding holds
 * only while each packed field stays below its factor.
 */
object Factors {
  val LineFactor = 1000
  val PowerTransformerFactor = 1000
}

class LinePartitioner(numParts: Int) extends Partitioner {
  override def numPartitions: Int = numParts

  /**
   * Keys are (1000*line + pt)*1000 + up, so dividing by 1,000,000 recovers the line while pt and
   * up stay below 1000. For example, 2003004 gives 2, which becomes partition 1. Each line gets
   * its own partition when numParts equals nbLine.
   */
  override def getPartition(key: Any): Int = {
    val k = key.asInstanceOf[Int]
    ((k / (Factors.LineFactor * Factors.PowerTransformerFactor)) - 1)  % numPartitions
  }

  /**
   * Instances with the same partition count compare equal, so Spark can treat two such
   * partitionings as the same one.
   */
  override def equals(other: Any): Boolean = other match {
    case h: LinePartitioner =>
      h.numPartitions == numPartitions
    case _ =>
      false
  }
}

case class Data(measures: RDD[(Int,Any)], usagePoints: DataFrame) {

  def store(sc: SparkContext, sqlContext: SQLContext) = {
    usagePoints.write.parquet(Configuration.EXPERIMENT_PATH + "/Measures.parquet")
  }

}

object Data {

  def generate(sc: SparkContext,
               sqlContext: SQLContext,
               profile: Profile = new InterpolatedProfileByUsagePoint(),
               nbYears: Int = 2,
               nbLine: Int = 10,
               nbPowerTransformerPerLine: Int = 10,
               nbUsagePointPerPowerTransformer: Int = 10): Data = {

    def line(i: Int) = ((i - 1) / (nbPowerTransformerPerLine * nbUsagePointPerPowerTransformer)) + 1
    def powerTransformer(i: Int) = (((i -1)/ nbUsagePointPerPowerTransformer) % nbPowerTransformerPerLine ) + 1
    def usagePoint(i: Int) = ((i - 1) % nbUsagePointPerPowerTransformer) + 1

    // Composite key encoding the line, power transformer and usage point
    def key(i:Int) = (((Factors.LineFactor * line(i)) + powerTransformer(i)) * Factors.PowerTransformerFactor ) + usagePoint(i)

    // Joda numbers Monday as 1 and Sunday as 7. This maps Monday (1) to 7 and Tuesday (2) to 1,
    // keeping the result within 1..7.
    def dayOfWeekRotation(day: Int) = (day + 5) % 7 + 1

    // Indices start at 1 because the formulas above subtract 1 to get 1-based numbers.
    val linesRDD = sqlContext.sparkContext.parallelize((1 to (nbLine * nbPowerTransformerPerLine * nbUsagePointPerPowerTransformer)))
    val linesKey = linesRDD.map(i => {
      // The transformer value is offset by PowerTransformerFactor, so transformer 3 is stored as
      // 1003 and labelled "T1003".
      val usagePointPK = key(i)
      (usagePointPK, (line(i), "L" + line(i), Factors.PowerTransformerFactor + powerTransformer(i),
        "T" +(Factors.PowerTransformerFactor + powerTransformer(i)), usagePointPK, "UP"+usagePointPK))
    })

    val lines = linesKey.partitionBy(new LinePartitioner(nbLine))

    val measures = lines.flatMapValues(v => {
      // Days run only to 28, so every month is valid. Each year yields 12*28*24*4 = 32256 readings
      // per usage point.
      val elements = mutable.MutableList[Any]()

      ((2015-nbYears+1) to 2015).foreach(year => (1 to 12).foreach(monthInYear => (1 to 28).foreach(dayInMonth => (0 to 23).foreach(hourInDay => (0 to 45 by 15).foreach(minuteInHour => {

        val time = new DateTime(year, monthInYear, dayInMonth, hourInDay, minuteInHour, DateTimeZone.UTC)
        val dayInWeek = dayOfWeekRotation(time.getDayOfWeek)

        // A fresh random float goes to the profile for each reading, so demand and voltage differ
        // between runs.
        elements += ((v._1, v._2, v._3, v._4, v._5, v._6, year, monthInYear.toByte,
          dayInMonth.toByte, hourInDay.toByte, minuteInHour.toByte, time.getMillis(),
          dayInWeek.toByte,
          profile.demandAtDayAndHour(v._5, dayInWeek, hourInDay, Random.nextFloat()), profile.voltageAtDayAndHour(v._5, dayInWeek, hourInDay, Random.nextFloat())))
      })))))

      elements
    } )

    // The tuple's runtime types must match these patterns exactly, or the map throws a MatchError.
    val structMeasures = measures.values.map({ case (line: Integer, lineStr: String, pt: Integer, ptStr: String, usagePointPK: Integer, usagePointPKStr: String, year: Integer, monthInYear: Byte, dayInMonth: Byte, hourInDay: Byte, minuteInHour: Byte, epoch: Long, dayInWeek: Byte, demand: Float, voltage: Float) => UsagePoint(line, lineStr, pt, ptStr, usagePointPK, usagePointPKStr, year, monthInYear, dayInMonth, hourInDay, minuteInHour, epoch, dayInWeek, demand, voltage) })
    // The DataFrame schema is inferred from the UsagePoint case class fields.
    val usagePoints = sqlContext.createDataFrame(structMeasures)

    return Data(measures, usagePoints)
  }
}

case class UsagePoint(line: Integer, lineStr: String, pt: Integer, ptStr: String, usagePointPK: Integer, usagePointPKStr: String, year: Integer, monthInYear: Byte, dayInMonth: Byte, hourInDay: Byte, minuteInHour: Byte, epoch: Long,
                      dayInWeek: Byte, demand: Float, voltage: Float)
