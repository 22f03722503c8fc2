package ca.torrolin.cisri.spark.profile

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.randn

/**
 * generate demand and voltage measure for all usage points of a power system resource in a week
 * according a profile.
 *
 * @param profile, generation profile
 */
class MeasureBuilderByProfile(profile: Profile = new DefaultProfile) extends Serializable {
  /**
   * A fixed seed makes the randn noise repeat across runs, as long as the data and its
   * partitioning stay the same.
   */
  val randomSeed = 0L

  import org.apache.spark.sql.functions

  /**
   * The profile is captured in this closure and shipped to executors, so it must stay
   * serializable.
   */
  val demandAtDayAndHourUDF = functions.udf((usagePointPK: Long, dayInWeek: Int, hourInDay:Int, rndValue:Float) =>
    (profile.demandAtDayAndHour(usagePointPK, dayInWeek, hourInDay, rndValue)))

  val voltageAtDayAndHourUDF = functions.udf((usagePointPK: Long, dayInWeek: Int, hourInDay:Int, rndValue:Float) =>
    (profile.voltageAtDayAndHour(usagePointPK, dayInWeek, hourInDay, rndValue)))

  /**
   * generate demand and voltage measure for all usage points of a power system resource in a week
   *
   * @param powerSystemResource : usage point of a power system resource, <usagePointPK: long, mRID:String>
   *
   * @param time: day of week and hour of day <dayInWeek, hourInDay:Int>
   *
   * @return DataFrame[usagePointPK: long, mRID:String, dayInWeek:Int, hourInDay:Int, demand:Float, voltage:Float]
   */
  def build(powerSystemResource:DataFrame, time: DataFrame): DataFrame = {

    // No join condition, so every usage point is paired with every time row: 100 points × 168
    // hours gives 16,800 rows.
    val join = powerSystemResource.join(time)
    val demand = join.withColumn("demand", demandAtDayAndHourUDF(join("usagePointPK"), join("dayInWeek"), join("hourInDay"), randn(randomSeed)))

    demand.withColumn("voltage", voltageAtDayAndHourUDF(join("usagePointPK"), join("dayInWeek"), join("hourInDay"), randn(randomSeed + 1)))

  }
}
